/*
 * Loads a bitmap font from a byte array, keeps its characters sorted so glyphs can be found by
 * binary search, and lays out and draws text through a GlyphCache. The character table and glyph
 * rows are static, so loading another font replaces them for every instance. Text is measured with
 * fixed advances: 12 for a space, 14 for characters at or above U+4E00, 7 for other known
 * characters and 0 for unknown ones. wrapText splits text into {first, last, width} line records,
 * which drawWrappedText and drawAlignedLines then place using the anchor bits.
 */
package veldator.j2me.graphics;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {

	public GlyphCache cache;

	/**
	 * Holds 24 bytes per glyph and stays index-aligned with chars, so any reordering must move
	 * both arrays together.
	 */
	public static byte[][] glyphData;

	private static char[] chars;

	public static BitmapFont load(byte[] dat) {
		// Builds the font with glyph caching on and 80 cache slots.
		return create(dat, true, 80);
	}

	private static BitmapFont create(byte[] dat, boolean cacheEnabled, int capacity) {
		final BitmapFont font = new BitmapFont();
		try {
			final DataInputStream stream;
			(stream = new DataInputStream(new ByteArrayInputStream(dat))).readByte();
			stream.skipBytes(4);
			final int count = stream.readInt();
			chars = new char[count];
			glyphData = new byte[count][24];
			for (int i = 0; i < count; i++) {
				chars[i] = stream.readChar();
			}
			for (int i = 0; i < count; i++) {
				for (int j = 0; j < 24; j++) {
					glyphData[i][j] = stream.readByte();
				}
			}
			// Must run before any lookup, because findGlyph binary-searches chars and the returned
			// index also selects the glyph row.
			sortGlyphs();
			font.cache = new GlyphCache(glyphData, capacity, cacheEnabled);
		} catch (Exception e) {
			// Errors are only printed, so the returned font may have a null cache or partly filled
			// tables.
			e.printStackTrace();
		}
		return font;
	}

	public static int getHeight() {
		// A glyph cell is 14 pixels tall; getSpacing adds 5 between lines, giving the line pitch
		// of 19.
		return 12 + 2;
	}

	public static int getSpacing() {
		return 5;
	}

	// sorts the characters (and their glyphs) so findGlyph can binary search
	private static void sortGlyphs() {
		quickSort(0, chars.length - 1);
	}

	/**
	 * Hoare-style partitioning around the middle character, swapping glyph rows along with
	 * characters so index i keeps naming the same glyph.
	 */
	private static void quickSort(final int low, final int high) {
		int left = low;
		int right = high;
		final char pivot = chars[(low + high) / 2];
		while (true) {
			while (chars[left] < pivot && left < high) {
				++left;
			}
			while (pivot < chars[right] && right > low) {
				--right;
			}
			if (left <= right) {
				final char tmpChar = chars[left];
				final byte[] tmpGlyph = glyphData[left];
				chars[left] = chars[right];
				glyphData[left] = glyphData[right];
				chars[right] = tmpChar;
				glyphData[right] = tmpGlyph;
				++left;
				--right;
			}
			if (left > right) {
				break;
			}
		}
		if (low < right) {
			quickSort(low, right);
		}
		if (left < high) {
			quickSort(left, high);
		}
	}

	// text drawing; anchor bits follow Graphics (TOP 0x10, BOTTOM 0x20, VCENTER 2, RIGHT 8, HCENTER 1)

	public final void setStyle(final int style) {
		this.cache.setStyle(style);
	}

	public final short[][] drawWrappedText(final Graphics graphics, final String s, final int x, final int y,
			final int width, final int height, final int anchor) {
		return this.drawWrappedText(graphics, s.toCharArray(), x, y, width, height, anchor);
	}

	public final short[][] drawWrappedText(final Graphics graphics, final char[] text, final int x, final int y,
			final int width, final int height, final int anchor) {
		final short[][] wrapText = this.wrapText(text, width);
		this.drawTextBox(graphics, text, x, y, width, height, anchor, wrapText);
		return wrapText;
	}

	public final int drawText(final Graphics graphics, final String s, int x, int y, int anchor) {
		return this.drawTextLine(graphics, s.toCharArray(), x, y, anchor);
	}

	private int drawTextLine(final Graphics graphics, final char[] text, int x, int y, final int anchor) {
		// y is the baseline, since GlyphCache draws each glyph 14 pixels above it; TOP adds 14, so
		// the glyph tops land on the given y.
		int width = 0;
		if ((anchor & Graphics.TOP) != 0x0) {
			y += 14;
		} else if ((anchor & Graphics.BOTTOM) != 0x0) {
			y += -5;
		} else if ((anchor & Graphics.VCENTER) != 0x0) {
			y += 7;
		}
		if ((anchor & Graphics.RIGHT) != 0x0) {
			width = this.measureText(text);
			x -= width;
		} else if ((anchor & Graphics.HCENTER) != 0x0) {
			width = this.measureText(text);
			x += -width / 2;
		}
		// Left-anchored text was never measured, so its width is summed while drawing; for right
		// or centered text the width was measured earlier and only x advances.
		if (width == 0) {
			for (int length = text.length, i = 0; i < length; ++i) {
				width = width + this.drawChar(graphics, text[i], x + width, y) + 0;
			}
		} else {
			for (int length = text.length, i = 0; i < length; ++i) {
				x = x + this.drawChar(graphics, text[i], x, y) + 0;
			}
		}
		return width;
	}

	public final void drawAlignedLines(final Graphics graphics, final char[] text, final short[][] lines, int x,
			int y, final int width, final int anchor, final int start, final int count) {
		// Draws lines start to start+count-1, capped at the line count; y is the first line's
		// baseline, and vertical anchor bits are ignored here.
		int length = start + count;
		if (length > lines.length) {
			length = lines.length;
		}
		if ((anchor & Graphics.RIGHT) != 0x0) {
			x += width;
		} else if ((anchor & Graphics.HCENTER) != 0x0) {
			x += width / 2;
		}
		for (int i = start; i < length; ++i) {
			if (lines[i][2] != 0) {
				this.drawLineRange(graphics, text, x, y, anchor, lines[i]);
			}
			y = y + 5 + 14;
		}
	}

	private short[][] drawTextBox(final Graphics graphics, final char[] text, int x, int y, final int width,
			final int height, final int anchor, final short[][] lines) {
		// Only as many lines as whole 14-pixel rows fit in height are drawn.
		int length = height / 14;
		if (lines.length < length) {
			length = lines.length;
		}
		// A single line takes 14 pixels; otherwise each line takes the 19-pixel pitch, e.g. 3
		// lines give 57.
		final int blockHeight = (length == 1) ? (length * 14) : (length * 19);
		if ((anchor & Graphics.BOTTOM) != 0x0) {
			y -= blockHeight;
		} else if ((anchor & Graphics.VCENTER) != 0x0) {
			y += 14 + ((height - blockHeight) >> 1);
		} else {
			y += 14;
		}
		if ((anchor & Graphics.RIGHT) != 0x0) {
			x += width;
		} else if ((anchor & Graphics.HCENTER) != 0x0) {
			x += width / 2;
		}
		for (int i = 0; i < length; ++i) {
			// Lines of zero width are skipped but still move y down, so blank lines keep their
			// space.
			if (lines[i][2] != 0) {
				this.drawLineRange(graphics, text, x, y, anchor, lines[i]);
			}
			y = y + 5 + 14;
		}
		return lines;
	}

	/**
	 * With x at the right edge or center, the line's stored pixel width shifts it left by all or
	 * half of that width.
	 */
	private void drawLineRange(final Graphics graphics, final char[] text, int x, final int y, final int anchor,
			final short[] line) {
		if ((anchor & Graphics.RIGHT) != 0x0) {
			x -= line[2];
		} else if ((anchor & Graphics.HCENTER) != 0x0) {
			x -= line[2] / 2;
		}
		// The range is inclusive of line[1].
		for (int i = line[0]; i < line[1] + 1; ++i) {
			x = x + this.drawChar(graphics, text[i], x, y) + 0;
		}
	}

	private int drawChar(final Graphics graphics, final char c, final int x, final int y) {
		if (c == ' ') {
			return 3 * 4;
		}
		final int glyph = findGlyph(c, 0, chars.length - 1);
		if (glyph == -1) {
			return 0;
		}
		this.cache.drawGlyph(glyph, graphics, x, y);
		// Characters from U+4E00 up are treated as full-width and advance 14 pixels.
		if (c >= '\u4e00') {
			return 14;
		}
		return 7;
	}

	// each line is {first index, last index, pixel width}
	public final short[][] wrapText(final char[] text, int maxWidth) {
		// Widths of 14 or less are raised to 15 so each line can take at least one character.
		if (maxWidth <= 14) {
			maxWidth = 15;
		}
		final Vector vector = new Vector();
		int index = 0;
		short[] line = new short[3];
		line[0] = 0;
		line[1] = 0;
		line[2] = 0;
		int lastIndex = 0;
		int lastWidth = 0;
		while (index < text.length) {
			int lineWidth = 0;
			int spaceIndex = 0;
			int spaceWidth = 0;
			// A character is added while the width is still below maxWidth - 14, so a line can
			// reach maxWidth but not pass it with a 14-pixel character.
			while (lineWidth < maxWidth - 14 - 0) {
				if (index >= text.length) {
					break;
				}
				final char c = text[index];
				// A newline is consumed and ends the line; it falls inside the recorded range but
				// adds nothing to the width.
				if (c == '\n') {
					++index;
					break;
				}
				if (c == ' ') {
					spaceIndex = index;
					spaceWidth = lineWidth;
				}
				lineWidth += charWidth(text[index]) + 0;
				++index;
			}
			// Breaks at the last space when text continues, e.g. maxWidth 40 and "ab cd" gives
			// {0,1,14} then {3,4,14}; a space at width 0 is not a break point.
			if (spaceWidth != 0 && index < text.length && text[index] != '\n') {
				index = spaceIndex;
				lineWidth = spaceWidth;
			}
			lastIndex = index - 1;
			lastWidth = lineWidth;
			line[1] = (short) lastIndex;
			line[2] = (short) lastWidth;
			vector.addElement(line);
			// Skips the space the line broke at, so the next line does not start with it.
			if (spaceWidth != 0 && index < text.length && text[index] != '\n') {
				++index;
			}
			line = new short[3];
			line[0] = (short) index;
			line[1] = (short) index;
			line[2] = 0;
		}
		final short[][] result = new short[vector.size()][];
		for (int i = 0; i < vector.size(); ++i) {
			final short[] entry = (short[]) vector.elementAt(i);
			result[i] = new short[3];
			result[i][0] = entry[0];
			result[i][1] = entry[1];
			result[i][2] = entry[2];
		}
		return result;
	}

	public final int measureText(final char[] text) {
		if (text.length < 1) {
			return 0;
		}
		// Uses the same advances as drawChar, so measured widths match what drawing will advance.
		int width = 0 + charWidth(text[0]);
		for (int i = 1; i < text.length; ++i) {
			width = width + charWidth(text[i]) + 0;
		}
		return width;
	}

	private static int charWidth(final char c) {
		if (c == ' ') {
			return 3 * 4;
		}
		if (findGlyph(c, 0, chars.length - 1) < 0) {
			return 0;
		}
		if (c >= '\u4e00') {
			return 14;
		}
		return 7;
	}

	/**
	 * Recursive binary search over the sorted chars; returns -1 if absent, and with duplicate
	 * characters any matching index may be returned.
	 */
	private static int findGlyph(final char c, final int low, final int high) {
		if (high < low) {
			return -1;
		}
		final int mid = (low + high) / 2;
		if (chars[mid] == c) {
			return mid;
		}
		if (c < chars[mid]) {
			return findGlyph(c, low, mid - 1);
		}
		return findGlyph(c, mid + 1, high);
	}
}
