/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui.DirectGraphics), which no registry serves:
 * only the members the game calls, drawing through MIDP 2.0 drawRegion.
 * Manipulation codes: FLIP_HORIZONTAL 8192, FLIP_VERTICAL 16384 and counter-clockwise
 * rotations 90, 180, 270, added together; pixels are 4444 ARGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;

    // MIDP transform for {not mirrored, mirrored} x clockwise rotation 0, 90, 180, 270
    private static final int[][] TRANSFORMS = {
            {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270},
            {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270}};

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    static int toTransform(int manipulation) {
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        int counterClockwise = manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL);
        // a vertical flip is a horizontal one turned by 180 degrees
        int clockwise = (360 - counterClockwise % 360 + (flipV ? 180 : 0)) % 360;
        return TRANSFORMS[flipH ^ flipV ? 1 : 0][clockwise / 90];
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), toTransform(manipulation), x, y, anchor);
    }

    /**
     * format is ignored and every pixel is read as 4444 ARGB, unlike Nokia's class, which also
     * takes other short formats.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                           int x, int y, int width, int height, int manipulation, int format) {
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int a = transparency ? (p >> 12 & 0xF) * 0x11 : 0xFF;
                rgb[row * width + col] = a << 24 | (p >> 8 & 0xF) * 0x110000 | (p >> 4 & 0xF) * 0x1100 | (p & 0xF) * 0x11;
            }
        }
        // through an image, so that the clip, the translation and the alpha apply
        g.drawRegion(Image.createRGBImage(rgb, width, height, true), 0, 0, width, height,
                toTransform(manipulation), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
