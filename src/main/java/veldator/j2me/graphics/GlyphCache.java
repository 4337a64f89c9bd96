/*
 * Turns 24-byte glyph bitmaps into 14x14 ARGB pixels and draws them, optionally through a
 * fixed-size ring of prebuilt images. Each pixel row takes its color from the selected palette,
 * and a one-pixel outline is added around set pixels. Cache entries are keyed by glyph index and
 * palette index, so changing the style leaves old images in place but stops them from matching.
 * drawGlyph treats y as the baseline and skips glyphs wholly outside the clip.
 */
package veldator.j2me.graphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GlyphCache {
   /**
    * Four palettes of 12 colors, one color per glyph row; setStyle picks one by style number.
    */
   static final int[][] PALETTES = new int[][]{{-256, -67072, -133632, -134656, -267776, -335104, -402176, -470272, -670720, -738304, -739584, -806399}, {-1, -327937, -590337, -852737, -1377281, -1836545, -2230273, -2886401, -3870209, -4395009, -4723201, -6430731}, {-34048, -100864, -167168, -168192, -301056, -368128, -435456, -503296, -703232, -770816, -772096, -844286}, {-21437, -21437, -21437, -21437, -21437, -21437, -21437, -21437, -21437, -21437, -21437, -21437}};
   int paletteIndex = 0;
   int[] paletteColors;
   int inkColor;
   int outlineColor;
   boolean colored;
   boolean outlined;
   /**
    * Picks bits from most to least significant, so the leftmost pixel of a row is bit 7.
    */
   public static final int[] BIT_MASKS = new int[]{128, 64, 32, 16, 8, 4, 2, 1};
   public static byte[][] glyphData;
   public static boolean cacheEnabled;
   /**
    * Parallel arrays indexed by cache slot: the image, the glyph index it shows and the palette it
    * was built with.
    */
   public Image[] images;
   public short[] glyphIds;
   public short[] glyphPalettes;
   /**
    * Next slot to overwrite; it wraps to 0, so the oldest-filled entry is replaced first.
    */
   public int nextSlot;
   public int capacity;
   public int colorMask;

   GlyphCache(byte[][] glyphs, int slots, boolean enableCache) {
      this.paletteColors = PALETTES[this.paletteIndex];
      this.inkColor = -1;
      this.outlineColor = -16772282;
      this.colored = true;
      this.outlined = true;
      this.nextSlot = 0;
      this.capacity = 80;
      this.colorMask = 0;
      glyphData = glyphs;
      this.capacity = slots;
      // Runs after capacity is set, because enabling the cache sizes its arrays from capacity.
      this.setCacheEnabled(enableCache);
   }

   private void setCacheEnabled(boolean enabled) {
      cacheEnabled = enabled;
      if(!cacheEnabled) {
         this.glyphIds = null;
         this.images = null;
         System.gc();
      } else {
         this.glyphIds = null;
         this.images = null;
         this.glyphPalettes = null;
         this.nextSlot = 0;
         this.glyphIds = new short[this.capacity];
         this.glyphPalettes = new short[this.capacity];
         this.images = new Image[this.capacity];

         // Prefills the cache with glyphs 0 to capacity-1; indices past the glyph count are
         // ignored by cacheGlyph.
         for(int i = 0; i < this.capacity; ++i) {
            this.cacheGlyph(i);
         }

      }
   }

   private void cacheGlyph(int glyph) {
      if(glyph < 0 | glyph >= glyphData.length) {
         return;
      }
      // Wraps the ring; this check comes before writing, so nextSlot may equal the length after
      // the last fill.
      if(this.nextSlot > this.images.length - 1) {
         this.nextSlot = 0;
      }
      this.glyphIds[this.nextSlot] = (short)glyph;
      this.images[this.nextSlot] = null;
      int[] pixels = this.decodeGlyph(glyphData[glyph]);
      this.images[this.nextSlot] = Image.createRGBImage(pixels, 14, 14, true);
      this.glyphPalettes[this.nextSlot] = (short)this.paletteIndex;
      ++this.nextSlot;
   }

   /**
    * Linear scan over all slots; a hit needs both the glyph index and the current palette to
    * match.
    */
   private boolean drawCached(int glyph, Graphics graphics, int x, int y) {
      if(glyph < 0 | glyph >= glyphData.length) {
         return false;
      }
      for(int i = 0; i < this.images.length; ++i) {
         if(glyph == this.glyphIds[i] && this.glyphPalettes[i] == this.paletteIndex) {
            graphics.drawImage(this.images[i], x, y, Graphics.TOP | Graphics.LEFT);
            return true;
         }
      }
      return false;
   }

   public final void drawGlyph(int glyph, Graphics graphics, int x, int y) {
      // Culls glyphs whose 14x14 box, spanning y-14 to y, lies fully left, right, above or below
      // the clip rectangle.
      if(x < graphics.getClipX() - 14) {
         return;
      }
      if(x > graphics.getClipX() + graphics.getClipWidth()) {
         return;
      }
      if(y < graphics.getClipY() - 14) {
         return;
      }
      if(y - 14 > graphics.getClipY() + graphics.getClipHeight()) {
         return;
      }
      if(cacheEnabled) {
         // Cached images are drawn from their top-left corner, so the baseline is turned into the
         // glyph's top edge here.
         y -= 14;
         if(!this.drawCached(glyph, graphics, x, y)) {
            // On a miss the glyph is built into the next slot and the lookup is retried; an
            // out-of-range glyph draws nothing.
            this.cacheGlyph(glyph);
            this.drawCached(glyph, graphics, x, y);
            return;
         }
      } else {
         this.renderGlyph(glyphData[glyph], graphics, x, y);
      }
   }

   private void renderGlyph(byte[] rows, Graphics graphics, int x, int y) {
      int[] pixels = this.decodeGlyph(rows);
      // The color mask is applied only on this uncached path, ANDing every ARGB value, alpha
      // included.
      if(this.colorMask != 0) {
         int[] masked = new int[196];

         for(int i = 0; i < masked.length; ++i) {
            masked[i] = pixels[i] & this.colorMask;
         }

         pixels = masked;
      }

      graphics.drawRGB(pixels, 0, 14, x, y - 14, 14, 14, true);
   }

   // 12x12 bitmap (2 bytes per row) into a 14x14 ARGB buffer with a 1 pixel border for the outline
   private int[] decodeGlyph(byte[] rows) {
      int[] pixels = new int[196];
      // Starts at 14 to leave the top row blank; each row adds one blank column, 8 bits from the
      // first byte, the top 4 bits of the second, then one blank column.
      int pos = 14;

      for(int row = 0; row < 12; ++row) {
         ++pos;

         for(int bit = 0; bit < 8; ++bit) {
            pixels[pos] = (rows[row * 2] & BIT_MASKS[bit]) == BIT_MASKS[bit]?(this.colored?this.paletteColors[row]:this.inkColor):0;
            ++pos;
         }

         for(int bit = 0; bit < 4; ++bit) {
            pixels[pos] = (rows[row * 2 + 1] & BIT_MASKS[bit]) == BIT_MASKS[bit]?(this.colored?this.paletteColors[row]:this.inkColor):0;
            ++pos;
         }

         ++pos;
      }

      if(!this.outlined) {
         return pixels;
      } else {
         for(int i = 0; i < pixels.length; ++i) {
            // Outline pixels are not treated as ink, so the single forward pass never grows the
            // outline from pixels it has just written.
            if(pixels[i] != 0 && pixels[i] != this.outlineColor) {
               // The blank border around the 12x12 bitmap keeps each neighbor inside the buffer
               // and in the same row.
               if(i - 14 >= 0 && pixels[i - 14] == 0) {
                  pixels[i - 14] = this.outlineColor;
               }

               if(i - 1 >= 0 && pixels[i - 1] == 0) {
                  pixels[i - 1] = this.outlineColor;
               }

               if(i + 14 < pixels.length && pixels[i + 14] == 0) {
                  pixels[i + 14] = this.outlineColor;
               }

               if(i + 1 < pixels.length && pixels[i + 1] == 0) {
                  pixels[i + 1] = this.outlineColor;
               }
            }
         }

         return pixels;
      }
   }

   public final void setStyle(int style) {
      switch(style) {
      case 0:
         this.outlineColor = -16772282;
         break;
      case 1:
         this.outlineColor = -16772282;
         break;
      case 2:
         this.outlineColor = -16772282;
         break;
      case 3:
         // Only style 3 has a different outline color; styles 0 to 2 share one, so the palette
         // index alone is enough to key cache entries.
         this.outlineColor = -9552640;
      }

      // Cached images built under another palette stay in their slots but no longer match in
      // drawCached.
      this.paletteIndex = style;
      this.paletteColors = PALETTES[this.paletteIndex];
   }
}
