/*
 * Loads bundled files from the jar root, as raw bytes or as an image; both return null instead of
 * throwing. The shared instance is made on its first use.
 */
package z.veldator.j2me.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// the files bundled with the game
public final class ResourceLoader {

	private static ResourceLoader instance;

	public static ResourceLoader getInstance() {
		if (instance == null) {
			instance = new ResourceLoader();
		}
		return instance;
	}

	public byte[] loadBytes(String name) {
		// The leading slash makes the name absolute, from the jar root, rather than relative to
		// this class's package.
		InputStream in = getClass().getResourceAsStream("/" + name);
		if (in == null) {
			System.out.println("missing resource: " + name);
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			// Copies 4096-byte chunks until read returns -1; the finally closes the stream even
			// after an error and ignores a failing close.
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	public static Image loadImage(String name) {
		try {
			return Image.createImage("/" + name);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
