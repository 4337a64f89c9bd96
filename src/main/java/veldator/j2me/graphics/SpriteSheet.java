/*
 * Decodes a packed animation sheet from a byte array and draws its frames through Nokia
 * DirectGraphics. The header picks one of three layouts: a composite layout that loads named child
 * sheets and draws each frame as a group of child frames, an image layout that assembles one Image
 * (or raw byte array) per cell from shared byte blocks, and a palette layout that keeps run-length
 * cell data and decodes it into a shared 16-bit pixel cache on first draw. Outside the composite
 * layout a frame is a list of 4-byte tiles that place cells with an offset and transform, and an
 * action is a timed list of frames. drawFrame turns elapsed time into a frame through
 * findFrameIndex, drawFrameBody positions each tile, and paint draws the cell. The clamped and
 * lastIndex draw state, the pixel cache and its slot tables are shared by all calls on one sheet.
 */
package veldator.j2me.graphics;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.veldator.j2me.util.ResourceLoader;

public final class SpriteSheet
{

    // sprite sheet
    public byte level = 0;
    /**
     * Number of high bits in each run byte that hold the run length; the remaining low bits hold
     * the palette index. With bitShift 3 a byte splits into a 3-bit length and a 5-bit index.
     */
    public int bitShift;
    public int columns;
    /**
     * Copies of each palette entry, 2 to the power bitShift, or 1 when bitShift is 0; lookups read
     * the first copy of each group.
     */
    public int replication;
    public byte levelCount;
    /**
     * 16-bit colours, one block of columns * replication entries per level, blocks in level order.
     */
    short[] palette;
    /**
     * Run-length bytes for all cells; runOffsets[c] to runOffsets[c + 1] is the range of cell c,
     * so equal neighbours mean an empty cell.
     */
    byte[] runData;
    int[] runOffsets;
    int indexMask;
    byte indexShift;

    // for crc32
    private static int[] crcTable;
    /**
     * Pixel capacity of pixelBuffer: the largest cell area, or the maxArea given to the
     * constructor if that is larger.
     */
    public int bufferSize;
    /**
     * Shared decode cache; each decoded cell occupies width * height consecutive entries starting
     * at its cached position.
     */
    short pixelBuffer[] = null;
    private short drawBuffer[];
    /**
     * Width and height of each cell as two unsigned 16-bit values, at index cell * 2 and cell * 2
     * + 1.
     */
    short[] bounds = null;
    public int frameCount;
    public Image[] images;
    /**
     * Start of a cell's untransformed pixels in pixelBuffer, per level and cell at frameCount *
     * level + cell; -1 marks a slot not yet decoded.
     */
    int[] cachedPositions;
    /**
     * Like cachedPositions but for a transformed decoding; cachedTransforms holds the transform it
     * was built with, since a slot serves one transform at a time.
     */
    int[] cachedPositionsRotated;
    short[] cachedTransforms;

    // common frame tables
    public short[] frameOffsets;

    /**
     * Position in the action's timeline reached by the last findFrameIndex call; drawFrame returns
     * it.
     */
    int lastIndex;
    /**
     * Four bytes per tile; frame f owns bytes frameOffsets[f] up to frameOffsets[f + 1].
     */
    public byte[] frameData;
    public short[][] clipBoxes;
    public short[][] hitBoxes;

    // groups index to sub sprite
    private SpriteSheet[] subSprites;
    private String[] names;
    private byte subSpriteCount;
    /**
     * Number of child frames in each group; groupStarts gives where a group's members begin in
     * subIndices and subOffsets.
     */
    private byte[] groupSizes;
    /**
     * Child sheet index and child frame number of each group member, stored at the same position
     * in the two arrays.
     */
    private byte[] subIndices;
    private short[] subOffsets;

    // group index to frame
    private byte groupCount;
    /**
     * Number of timed entries per action in the composite layout; entries holds them as (duration,
     * group) pairs and entryStarts gives each action's first pair.
     */
    private byte[] entrySizes;
    private short[] entries;
    private byte[] entryStarts;
    private byte[] groupStarts;

    /**
     * Pairs of (frame number, duration) for every action; pixelOffsets[a] to pixelOffsets[a + 1]
     * bounds action a, in bytes.
     */
    public byte[] pixelIndices;
    /**
     * Sum of durations of each action, the length of one cycle in units of elapsed / 10.
     */
    public int[] frameTotals;
    public short entryCount;
    public short[] pixelOffsets;

    // state to draw
    boolean clamped;
    private byte flags;
    private int format;
    /**
     * End of the highest decoded cell in pixelBuffer; new cells are appended here.
     */
    int bufferUsed;

    private boolean debugOutline;

    public long prepareTime;
    public long translateTime;
    public long drawTime;
    private boolean forceAlpha;
    private int alphaValue;


    /**
     * Running estimate of bytes held by all sheets, shared by every instance.
     */
    public static int totalBytes;
    public static int frameTick;

    /**
     * Estimate for this sheet only, from array sizes; it is added to totalBytes once loading ends.
     */
    private int memoryBytes;
    public static byte[][] rawFrames;


    public boolean useImages;

    /**
     * Passes maxArea -1 so the pixel cache ends up sized to the largest cell of the sheet.
     */
    public SpriteSheet(byte data[], int level, boolean useImages)
    {
        this(data, level, -1, true, useImages, false, 0);
    }

    /**
     * Used for child sheets of a composite sheet; images stay off, so an image-layout child keeps
     * raw bytes.
     */
    private SpriteSheet(byte data[], int level, int maxArea, boolean flag)
    {
        this(data, level, maxArea, flag, false, false, 0);
    }

    private SpriteSheet(byte data[], int level, int maxArea, boolean flag, boolean useImages, boolean forceAlpha, int alphaValue)
    {
        this.forceAlpha = forceAlpha;
        this.alphaValue = alphaValue;
        this.useImages = useImages;
        DataInputStream is;

        try
        {
            // Set before the tables are read, because the image layout loads only this level's
            // data block.
            this.level = (byte) level;
            is = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
            // The first header byte is read and discarded; the next two give the layout and the
            // flag bits tested by hasClipBoxes and hasHitBoxes.
            is.readByte();
            format = is.readByte();
            flags = is.readByte();
            // Format 5 is the composite layout; every other value reads frame tables, and
            // readLevels then splits negative formats (images) from the rest (palette runs).
            if (format == 5)
            {
                readSubSprites(is);
            }
            else
            {
                readFrameTables(maxArea, is);
            }
        }
        catch (Exception e)
        {
            // Any exception while reading is printed and rethrown as a RuntimeException carrying
            // its message, so no partly built sheet is returned.
            e.printStackTrace();
            throw new RuntimeException(e.toString());
        }
    }

    private void readFrameTables(int maxArea, DataInputStream is) throws IOException
    {
        // An optional header block, skipped by skipHeader.
        boolean hasHeader = is.readBoolean();
        if (hasHeader)
        {
            skipHeader(is);
        }

        // This count is the number of cells: readLevels gives each one a size, a run range and one
        // cache slot per level.
        frameCount = is.readShort();
        // Negative from the public constructor, so readLevels raises it to the largest cell area.
        bufferSize = maxArea;
        readLevels(is, frameCount);
        // common frame tables
        short len1 = is.readShort();
        frameOffsets = new short[len1 + 1];
        frameOffsets[0] = 0;
        int i;
        for (i = 0; i < len1; ++i)
        {
            // Each stored value is the end of a frame counted in 4-byte tiles, not a length;
            // values 2 and 5 give frameOffsets {0, 8, 20}, so frame 1 holds tiles at bytes 8, 12
            // and 16.
            frameOffsets[i + 1] = (short) (is.readShort() * 4);
        }

        // The last end offset is the total size of the tile data.
        frameData = new byte[frameOffsets[i]];
        is.read(frameData);

        entryCount = is.readShort();
        pixelOffsets = new short[entryCount + 1];
        pixelOffsets[0] = 0;
        int j;
        for (j = 0; j < entryCount; ++j)
        {
            // Same scheme with 2-byte pairs: stored ends 3 and 4 give {0, 6, 8}.
            pixelOffsets[j + 1] = (short) (is.readShort() * 2);
        }

        pixelIndices = new byte[pixelOffsets[j]];
        is.read(pixelIndices);
        frameTotals = new int[pixelOffsets.length - 1];
        for (int k = 0; k < frameTotals.length; ++k)
        {
            frameTotals[k] = 0;
            // f is the number of pairs in action k; the second byte of each pair is its duration,
            // read unsigned. Pairs (3, 10) and (4, 20) give a total of 30.
            int f = (pixelOffsets[k + 1] - pixelOffsets[k]) / 2;
            for (int l = 0; l < f; ++l)
            {
                frameTotals[k] += pixelIndices[pixelOffsets[k] + l * 2 + 1] & 255;
            }
        }

        short a;
        if (hasClipBoxes())
        {
            // One box per frame, stored as left, top, right, bottom: x 3, y 4, width 10, height 6
            // becomes {3, 4, 13, 10}. Clip boxes precede hit boxes in the data, each present only
            // when its flag bit is set.
            clipBoxes = new short[len1][4];
            for (a = 0; a < len1; ++a)
            {
                clipBoxes[a][0] = is.readShort();
                clipBoxes[a][1] = is.readShort();
                clipBoxes[a][2] = (short) (is.readShort() + clipBoxes[a][0]);
                clipBoxes[a][3] = (short) (is.readShort() + clipBoxes[a][1]);
            }

        }
        if (hasHitBoxes())
        {
            hitBoxes = new short[len1][4];
            for (a = 0; a < len1; ++a)
            {
                hitBoxes[a][0] = is.readShort();
                hitBoxes[a][1] = is.readShort();
                hitBoxes[a][2] = (short) (is.readShort() + hitBoxes[a][0]);
                hitBoxes[a][3] = (short) (is.readShort() + hitBoxes[a][1]);
            }
        }
        System.gc();
    }

    /**
     * Ignores levels at or above levelCount. In the palette layout the level picks the palette
     * block and cache slots, so switching needs no cache clear; the image layout loaded only the
     * level given at construction.
     */
    public final void setLevel(int level)
    {
        if (level >= levelCount)
        {
            return;
        }
        this.level = (byte) level;
    }

    /**
     * Unsigned width of cell i from bounds.
     */
    private int getCellWidth(int i)
    {
        return readUnsignedShort(bounds, i << 1);
    }


    /**
     * Spans the tiles of a frame horizontally: tiles at x -4 width 8 and x 2 width 10 give min -4,
     * max 12, width 16.
     */
    public final int getFrameWidth(int frameIndex)
    {
        int j = 0x7fffffff;
        int k = 0x80000000;
        int l = frameOffsets[frameIndex];
        while (l < frameOffsets[frameIndex + 1])
        {
            byte a[] = getTileBytes(l);
            short o = getTileX(a);
            short q = getTileIndex(a);
            int r = getCellWidth(q);
            j = Math.min(j, o);
            k = Math.max(k, o + r);
            l += 4;
        }
        return k - j;
    }

    /**
     * Same span on the vertical axis, using each tile's y and cell height.
     */
    public final int getFrameHeight(int frameIndex)
    {
        int j = 0x7fffffff;
        int k = 0x80000000;
        int l = frameOffsets[frameIndex];
        while (l < frameOffsets[frameIndex + 1])
        {
            byte a[] = getTileBytes(l);
            short o = getTileY(a);
            short q = getTileIndex(a);
            int r = getCellHeight(q);
            j = Math.min(j, o);
            k = Math.max(k, o + r);
            l += 4;
        }
        return k - j;
    }

    /**
     * Skips 4 bytes, then a count n followed by n pairs of 16-bit values.
     */
    private static void skipHeader(DataInputStream is) throws IOException
    {
        is.skipBytes(4);
        int i = is.readInt();
        is.skipBytes(i * 2 * 2);
    }

    /**
     * Big-endian 16-bit read: {0x01, 0x2C} gives 300.
     */
    private static short readShortBE(byte p[], int off)
    {
        return (short) ((p[off] & 0xff) << 8 | p[off + 1] & 0xff);
    }

    /**
     * Builds a 10-bit signed value: bits 0-1 of the high byte are the top bits and bit 1 is the
     * sign. When set, XOR with 0xfc (& binds before ^) fills bits 2-7, so high 0x03 low 0xF6 gives
     * 0xFFF6, which is -10; high 0x01 low 0x05 gives 261.
     */
    private static short readPackedShort(byte a[], int start)
    {
        byte sign = (byte) (a[start + 1] & 2);
        int signMask = sign != 0 ? 0xffffffff : 0;
        int highByte = a[start + 1] ^ signMask & 0xfc;
        return (short) ((highByte << 8 & 0xff00) | (a[start] & 0xff));
    }

    /**
     * levelCount here is the cell count passed in, while this.levelCount is the number of levels
     * read from the stream; both are used below.
     */
    private void readLevels(DataInputStream dataInputStream, int levelCount) throws IOException
    {
        memoryBytes = 0;
        int byteCount;
        // Image layout: cell sizes, then equal-sized level blocks of which only the current level
        // is kept, then a shared prefix and suffix; each cell becomes prefix + level block + its
        // own body + suffix.
        if (this.format < 0)
        {
            this.bounds = new short[levelCount << 2];

            for (int j = 0; j < levelCount; ++j)
            {
                readCellSize(dataInputStream, j);

            }

            this.levelCount = (byte) dataInputStream.read();
            byte[] levelData = new byte[byteCount = dataInputStream.readInt()];

            for (int m = 0; m < this.levelCount; ++m)
            {
                if (m == this.level)
                {
                    dataInputStream.read(levelData);
                    // Skips the remaining blocks so the stream ends up past all levels whichever
                    // level was kept.
                    dataInputStream.skip((this.levelCount - m - 1) * byteCount);
                    break;
                }

                dataInputStream.skip(byteCount);
            }

            byte[] preData = new byte[dataInputStream.readInt()];
            dataInputStream.read(preData);
            byte[] postData = new byte[dataInputStream.readInt()];
            dataInputStream.read(postData);
            // The extra int read here is room for a per-cell body, so every body must be no longer
            // than it.
            byte[] buffer = new byte[dataInputStream.readInt() + preData.length + levelData.length + postData.length];
            System.arraycopy(preData, 0, buffer, 0, preData.length);
            System.arraycopy(levelData, 0, buffer, preData.length, levelData.length);
            if (useImages)
            {
                // One Image per cell, all assembled in a single reused buffer; each cell's body
                // and suffix overwrite the previous cell's.
                images = new Image[levelCount];
                int n = 0;
                while (n < levelCount)
                {
                    int e = n << 1;
                    this.images[n] = createLevelImage(dataInputStream, buffer,
                            preData, levelData, postData, readUnsignedShort(bounds, e), readUnsignedShort(bounds, e + 1));
                    // 2 bytes per pixel plus a fixed 32 bytes per image, an estimate only.
                    memoryBytes += images[n].getWidth() * images[n].getHeight() * 2 + 8 * 4;
                    ++n;
                }
            }
            else
            {
                // Same assembled bytes kept raw, without building Image objects.
                rawFrames = new byte[levelCount][];
                int n = 0;
                while (n < levelCount)
                {
                    int e = n << 1;
                    rawFrames[n] = buildLevelBytes(dataInputStream, buffer, preData, levelData, postData,
                            readUnsignedShort(bounds, e), readUnsignedShort(bounds, e + 1));
                    ++n;
                }
            }
        }
        else
        {
            // Palette layout: runs are decoded lazily into pixelBuffer on first draw, so here only
            // sizes, palettes and run bytes are stored.
            int maxArea = 0;
            bounds = new short[levelCount << 1];
            memoryBytes += bounds.length * 2;
            for (int j = 0; j < levelCount; ++j)
            {
                readCellSize(dataInputStream, j);

                // Tracks the largest cell area; cells 20x30 and 40x10 give 600, which sizes the
                // shared pixel buffer.
                int k = (0xffff & bounds[j << 1]) * (0xffff & bounds[(j << 1) + 1]);
                maxArea = k > maxArea ? k : maxArea;
            }

            this.levelCount = dataInputStream.readByte();
            columns = dataInputStream.readByte() & 255;
            bitShift = dataInputStream.readByte() & 255;
            // 2 << (bitShift - 1) is 2 to the power bitShift, so bitShift 2 gives 4. Zero is
            // special-cased because Java masks a shift by -1 to 31.
            replication = bitShift == 0 ? 1 : 2 << bitShift - 1;
            byte[] paletteData = new byte[this.levelCount * columns * 2];
            dataInputStream.read(paletteData);
            memoryBytes += paletteData.length;
            palette = new short[this.levelCount * columns * replication];
            memoryBytes += palette.length * 2 * 2;
            for (int l = 0; l < this.levelCount; ++l)
            {
                int o = l * columns * 2;
                for (int m = 0; m < columns; ++m)
                {
                    short pixel = readShortBE(paletteData, o);
                    if (forceAlpha)
                    {
                        // 调整为强制透明
                        pixel = (short) ((pixel & 0x0f) << 12 | alphaValue & 0x0fff);
                    }
                    for (int k = 0; k < replication; ++k)
                    {
                        // Entry m of level l fills positions replication * m to replication * m +
                        // replication - 1 within that level's block.
                        palette[replication * columns * l + (replication * m + k)] = pixel;
                    }

                    o += 2;
                }

            }
            int runDataLength = dataInputStream.readInt();
            runOffsets = new int[levelCount + 1];
            memoryBytes += runOffsets.length * 2 * 2;
            for (int j = 0; j < levelCount; ++j)
            {
                // Each stored offset is a cell's start in runData; the total length closes the
                // last cell's range.
                runOffsets[j] = dataInputStream.readInt();
            }

            runOffsets[levelCount] = runDataLength;
            runData = new byte[runDataLength];
            memoryBytes += runData.length;
            for (int k = 0; k < runDataLength; ++k)
            {
                runData[k] = dataInputStream.readByte();
            }

            // Index takes the low 8 - bitShift bits and length the top bitShift bits. With
            // bitShift 3, byte 106 (binary 011 01010) yields index 10 and run length 3 + 1 = 4.
            indexShift = (byte) (8 - bitShift);
            indexMask = 255 >>> bitShift;
            // Never smaller than the largest cell, so any single cell fits after a cache clear.
            bufferSize = maxArea > bufferSize ? maxArea : bufferSize;
            pixelBuffer = new short[bufferSize];
            memoryBytes += bufferSize * 2 * 2;
            // Slots for every cell at every level.
            int k = levelCount * this.levelCount;
            cachedPositions = new int[k << 1];
            cachedPositionsRotated = new int[k << 1];
            cachedTransforms = new short[k << 1];
            memoryBytes += (cachedPositions.length + cachedPositionsRotated.length) * 4 + cachedTransforms.length * 2;
            // Marks every slot empty and the buffer unused before the first draw.
            clearCache();
            System.gc();
        }
        totalBytes += memoryBytes;
        System.out.println("" + memoryBytes + " Total:" + totalBytes);
    }

    /**
     * Packs width and height into 3 bytes as 12 bits each: the high nibble of byte 0 tops the
     * width, the low nibble tops the height. Bytes 0x12 0x34 0x56 give width 0x134 (308) and
     * height 0x256 (598).
     */
    private void readCellSize(DataInputStream dataInputStream, int cellIndex) throws IOException
    {
        byte[] sizeData = new byte[3];
        dataInputStream.read(sizeData, 0, 3);
        byte widthHigh = (byte) (sizeData[0] >> 4 & 15);
        byte heightHigh = (byte) (sizeData[0] & 15);
        short cellWidth = readShortBE(new byte[]{widthHigh, sizeData[1]}, 0);
        short cellHeight = readShortBE(new byte[]{heightHigh, sizeData[2]}, 0);
        bounds[cellIndex << 1] = cellWidth;
        bounds[(cellIndex << 1) + 1] = cellHeight;
    }

    /**
     * Reads the cell's body length and body into buffer after prefix and level block, appends the
     * suffix, writes the cell width and height as big-endian ints at offsets 16 and 20, and stores
     * the CRC-32 of bytes 12 to 28 at offset 29. Returns a trimmed copy of the assembled bytes.
     */
    private static byte[] buildLevelBytes(DataInputStream dataInputStream, byte[] buffer, byte[] preData,
                                          byte[] levelData, byte[] postData, int width, int height)
            throws IOException
    {


        int imgDataLen = preData.length + levelData.length;
        int j = dataInputStream.readInt();
        dataInputStream.read(buffer, imgDataLen, j);
        System.arraycopy(postData, 0, buffer, imgDataLen + j, postData.length);
        writeIntBE(width, buffer, 16);
        writeIntBE(height, buffer, 20);
        writeIntBE((int) crc32(buffer, 12, 17), buffer, 29);
        byte[] levelBytes;
        System.arraycopy(buffer, 0, levelBytes = new byte[imgDataLen + j + postData.length], 0, levelBytes.length);
        return levelBytes;
    }

    /**
     * Assembles the same bytes as buildLevelBytes and decodes them straight into an Image.
     */
    private static Image createLevelImage(DataInputStream dataInputStream, byte[] buffer, byte[] preData,
                                          byte[] levelData, byte[] postData, int width, int height)
            throws IOException
    {


        int imgDataLen = preData.length + levelData.length;
        int j = dataInputStream.readInt();
        dataInputStream.read(buffer, imgDataLen, j);
        System.arraycopy(postData, 0, buffer, imgDataLen + j, postData.length);
        writeIntBE(width, buffer, 16);
        writeIntBE(height, buffer, 20);
        writeIntBE((int) crc32(buffer, 12, 17), buffer, 29);
        return Image.createImage(buffer, 0, imgDataLen + j + postData.length);
    }


    /**
     * Big-endian: 0x01020304 becomes bytes 01 02 03 04.
     */
    private static void writeIntBE(int value, byte targetBytes[], int offset)
    {
        targetBytes[offset] = (byte) ((value & ~16777215) >> 24);
        targetBytes[offset + 1] = (byte) ((value & 16711680) >> 16);
        targetBytes[offset + 2] = (byte) ((value & 65280) >> 8);
        targetBytes[offset + 3] = (byte) (value & 255);
    }

    /**
     * Standard CRC-32 (reflected polynomial 0xEDB88320, initial all ones, final inversion); the
     * 256-entry table is built on the first call and shared by all sheets. The result is returned
     * unsigned in a long.
     */
    private static long crc32(byte data[], int offset, int len)
    {
        if (crcTable == null)
        {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++)
            {
                int c = n;
                for (int k = 8; --k >= 0;)
                {
                    if ((c & 1) != 0)
                    {
                        c = 0xedb88320 ^ (c >>> 1);
                    }
                    else
                    {
                        c = c >>> 1;
                    }
                }
                crcTable[n] = c;
            }
        }

        int crc = 0xffffffff;
        while (--len >= 0)
        {
            crc = crcTable[(crc ^ data[offset++]) & 0xff] ^ (crc >>> 8);
        }
        return ~crc & 0xffffffffL;
    }

    /**
     * Composite layout: names of child sheets, then groups of child frames, then per-action
     * timelines of (duration, group) pairs. Each group draws all its child frames at the same
     * position.
     */
    private void readSubSprites(DataInputStream is)
    {
        try
        {
            int i;
            subSpriteCount = is.readByte();
            names = new String[subSpriteCount];
            subSprites = new SpriteSheet[subSpriteCount];
            char[] name;
            byte nameSize;

            for (i = 0; i < subSpriteCount; ++i)
            {
                // Names are stored as a byte length followed by that many 16-bit chars.
                nameSize = is.readByte();
                name = new char[nameSize];
                for (int j = 0; j < nameSize; ++j)
                {
                    name[j] = is.readChar();
                }
                names[i] = new String(name);
                // Each child is loaded by name through ResourceLoader and built at level 0 with a
                // pixel buffer of at least 10000 entries; a child can itself be composite.
                subSprites[i] = new SpriteSheet(ResourceLoader.getInstance().loadBytes(names[i]), 0, 10000, true);
            }

            groupCount = is.readByte();
            groupSizes = new byte[groupCount];
            is.read(groupSizes);
            int total = 0;
            for (i = 0; i < groupCount; ++i)
            {
                // total is the member count over all groups, members being stored group by group.
                total += groupSizes[i];
            }


            subIndices = new byte[total];
            subOffsets = new short[total];
            for (i = 0; i < total; ++i)
            {
                subIndices[i] = is.readByte();
                subOffsets[i] = is.readShort();
            }


            // In this layout entryCount counts actions, not frame pairs.
            entryCount = is.readByte();
            entrySizes = new byte[entryCount];
            is.read(entrySizes);
            int l = 0;
            for (i = 0; i < entryCount; ++i)
            {
                l += entrySizes[i];
            }


            entries = new short[l * 2];
            for (i = 0; i < l; ++i)
            {
                entries[i * 2] = is.readShort();
                entries[i * 2 + 1] = is.readShort();
            }


            groupStarts = new byte[groupCount];
            for (i = 0; i < groupCount; ++i)
            {
                // Running start of each group: sizes 2, 3, 1 give starts 0, 2, 5.
                groupStarts[i] = (byte) (i == 0 ? 0 : groupStarts[i - 1] + groupSizes[i - 1]);
            }


            frameTotals = new int[entryCount];


            entryStarts = new byte[entryCount];

            int n = 0;
            for (i = 0; i < entryCount; ++i)
            {
                int sum = 0;

                for (int j = 0; j < entrySizes[i]; ++j)
                {
                    // n walks all pairs across actions in order, summing only the duration half of
                    // each pair.
                    sum += entries[(n++) * 2];
                }

                frameTotals[i] = sum;
                entryStarts[i] = i == 0 ? 0 : (byte) (entrySizes[i - 1] + entryStarts[i - 1]);
            }
            System.gc();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Returns -1 when the action has no duration, or when a non-looping action has run past its
     * end; in that second case the last frame is still drawn first. Otherwise returns lastIndex.
     */
    public final int drawFrame(Graphics graphics, int action, long elapsed, int x, int y, int transform, boolean loop)
    {
        int i = findFrameIndex(action, elapsed, loop);
        if (i < 0)
            return -1;
        if (format == 5)
            drawFrameBody(graphics, i, x, y, transform);
        else
        {
            // In frame-table sheets findFrameIndex gives a byte offset into pixelIndices, and the
            // byte there is the frame number.
            drawFrameBody(graphics, pixelIndices[i] & 0xFF, x, y, transform);
        }
        if (clamped)
        {
            return -1;
        }
        return lastIndex;
    }

    /**
     * Follows the same steps and return rules as drawFrame.
     */
    public final int drawFrameAlpha(Graphics graphics, int action, long elapsed, int x, int y, int transform, boolean loop, int alpha)
    {
        int i = findFrameIndex(action, elapsed, loop);
        if (i < 0)
            return -1;

        if (format == 5)
            drawFrameBody(graphics, i, x, y, transform);
        else
        {
            drawFrameBody(graphics, pixelIndices[i] & 0xFF, x, y, transform);
        }
        if (clamped)
        {
            return -1;
        }
        return lastIndex;
    }

    /**
     * The walk adds durations until they reach elapsed, stopping on the frame whose span contains
     * it: durations 10 and 20 with elapsed 150 become 15, which passes the first frame (sum 10)
     * and stops in the second (sum 30), so j is 1. Elapsed 0 or 10 stays on frame 0.
     */
    private int findFrameIndex(int action, long elapsed, boolean loop)
    {
        clamped = false;
        elapsed /= 10L;
        if (frameTotals[action] == 0)
        {
            return -1;
        }
        // Looping wraps time into one cycle; otherwise time past the end is pinned to the total,
        // which the walk maps to the final frame, and clamped tells callers the action is over.
        if (loop)
            elapsed %= frameTotals[action];
        else if (elapsed >= frameTotals[action])
        {
            elapsed = frameTotals[action];
            clamped = true;
        }
        int i = 0;
        int j = 0;
        if (format == 5)
        {
            j = entryStarts[action];
        }
        while (i < elapsed)
        {
            if (format == 5)
                i += entries[j * 2];
            else
            {
                i += pixelIndices[pixelOffsets[action] + j * 2 + 1] & 0xFF;
            }
            if (i < elapsed)
                j++;
        }
        lastIndex = j;

        // Composite sheets get the group number; frame-table sheets get the offset of the chosen
        // pair in pixelIndices.
        if (format == 5)
        {
            return entries[j * 2 + 1];
        }
        return pixelOffsets[action] + j * 2;
    }

    /**
     * Frame number for the chosen time in frame-table sheets, or -1 under the same zero-duration
     * rule.
     */
    public final int getPixelIndex(int action, long elapsed, boolean loop)
    {
        int i = findFrameIndex(action, elapsed, loop);
        if (i < 0)
            return -1;
        return pixelIndices[i] & 0xFF;
    }

    /**
     * index is a group in the composite layout and a frame number otherwise.
     */
    private void drawFrameBody(Graphics graphics, int index, int x, int y, int transform)
    {
        int i;
        if (format == 5)
        {
            int groupStart = groupStarts[index];
            for (i = 0; i < groupSizes[index]; i++)
            {
                int subFrame = subOffsets[groupStart + i];
                byte subIndex = subIndices[groupStart + i];
                // Each child draws its own frame at the same anchor with the same transform, so
                // member positions come from the child's own tile data.
                subSprites[subIndex].drawFrameBody(graphics, subFrame, x, y, transform);
            }

            return;
        }
        System.currentTimeMillis();

        // Each 4-byte tile places one cell.
        for (i = frameOffsets[index]; i < frameOffsets[index + 1]; i += 4)
        {
            byte[] spriteBytes = getTileBytes(i);
            short cellIndex = getTileIndex(spriteBytes);
            int cellLeft = getTileX(spriteBytes);
            int cellTop = getTileY(spriteBytes);
            int cellWidth = getCellWidth(cellIndex);
            // Offsets mirror the tile around the frame origin for flipped or turned frames; with a
            // horizontal flip a tile at x 5 width 10 moves to -15, covering -15 to -5.
            int offsetX = computeTransformShift(transform, cellWidth, cellLeft);
            int cellHeight = getCellHeight(cellIndex);
            int offsetY = computeTransformOffset(transform, cellHeight, cellTop, getFrameHeight(index));
            int cellTransform = getTileTransform(i);
            // Quarter-turn frame transforms swap the two axes.
            if (transform == 90 || transform == 270 || transform == 8282 || transform == 8462)
            {
                int t = offsetX;
                offsetX = offsetY;
                offsetY = t;
            }
            // A quarter-turned cell keeps its center but swaps width and height: offset (0, 0) for
            // a 10x4 cell has center (5, 2) and becomes (3, -3).
            if (cellTransform == 90 || cellTransform == 270 || cellTransform == 8282 || cellTransform == 8462)
            {
                int centerX = offsetX + cellWidth / 2;
                int centerY = offsetY + cellHeight / 2;
                offsetX = centerX - cellHeight / 2;
                offsetY = centerY - cellWidth / 2;
            }
            else if (cellTransform == 180)
            {
                // A half-turned cell with odd width or height is shifted back one pixel on that
                // axis.
                if (cellWidth % 2 != 0)
                    offsetX--;
                if (cellHeight % 2 != 0)
                    offsetY--;
            }
            // The tile's transform is combined with the frame's by XOR of their codes before
            // painting.
            paint(graphics, cellIndex, x + offsetX, y + offsetY, transform ^ cellTransform);
        }
        System.currentTimeMillis();

    }

    /**
     * Copies the tile so the decoders below work on a 4-byte array indexed from 0.
     */
    private byte[] getTileBytes(int tAddr)
    {
        byte[] tb = new byte[4];
        System.arraycopy(frameData, tAddr, tb, 0, 4);
        return tb;
    }

    /**
     * Byte 0 bits 3-4 are the top two bits of y and byte 3 its low byte, decoded as a 10-bit
     * signed value.
     */
    private static short getTileY(byte[] tb)
    {
        byte shifted = ((byte) (tb[0] >> 3));
        byte highBits = (byte) (0x03 & shifted);
        return readPackedShort(new byte[]
                { tb[3], highBits, }, 0);
    }

    /**
     * Byte 0 bits 5-6 and byte 2 give x the same way.
     */
    private static short getTileX(byte[] tb)
    {
        byte shifted = ((byte) (tb[0] >> 5));
        byte highBits = (byte) (0x03 & shifted);
        return readPackedShort(new byte[]
                { tb[2], highBits, }, 0);
    }

    /**
     * The low three bits of byte 0 select the tile transform.
     */
    private int getTileTransform(int tAddr)
    {
        int transform = 0x07 & frameData[tAddr];
        return decodeTransform(transform);
    }

    /**
     * Maps a 3-bit tile code to the transform values used throughout this class; 0 and any value
     * outside 1 to 7 mean no transform.
     */
    public static int decodeTransform(int transform)
    {
        int result;
        switch (transform)
        {
        case 7:
            result = 8282;
            break;
        case 3:
            result = 180;
            break;
        case 5:
            result = 90;
            break;
        case 4:
            result = 8462;
            break;
        case 6:
            result = 270;
            break;
        case 2:
            result = DirectGraphics.FLIP_HORIZONTAL;
            break;
        case 1:
            result = DirectGraphics.FLIP_VERTICAL;
            break;
        case 0:
        default:
            result = 0;
            break;
        }
        return result;
    }

    /**
     * Byte 0 bit 7 is the ninth bit of the cell index and byte 1 the low eight, so indices run 0
     * to 511.
     */
    private static short getTileIndex(byte[] tb)
    {
        byte highBit = (byte) (0x01 & ((byte) (tb[0] >>> 7)));

        return readShortBE(new byte[]
                { highBit, tb[1], }, 0);
    }

    /**
     * Vertical offset of a tile under the frame transform, where size is the cell height and b the
     * frame height; with a vertical flip a tile at y 2 height 6 moves to -8.
     */
    private static int computeTransformOffset(int transform, int size, int a, int b)
    {
        int result = a;

        if (transform == 90)
        {
            result = a - b;
        }
        else if (transform == DirectGraphics.FLIP_VERTICAL)
        {
            result = -a - size;
        }
        else if (transform == 180)
        {
            result = -a - size;
        }
        else if (transform == 270)
        {
            result = -a + b - size;
        }
        else if (transform == 8282)
        {
            result = -a - size;
        }
        return result;
    }

    /**
     * Horizontal counterpart without a frame-size term: the listed transforms mirror x to -a -
     * size.
     */
    private static int computeTransformShift(int transform, int size, int a)
    {

        int shift = a;
        if (transform == DirectGraphics.FLIP_HORIZONTAL || transform == 180 || transform == 270 || transform == 8282)
        {
            shift = -a - size;
        }
        return shift;
    }

    /**
     * Draws one cell at (x, y): prebuilt images for negative formats, decoded palette pixels
     * otherwise.
     */
    public final void paint(Graphics graphics, int cellIndex, int x, int y, int transform)
    {
        // draw a cell on the sprite sheet
        if (format < 0)
            drawImageFrame(graphics, cellIndex, x, y, transform);
        else
            drawPixelFrame(graphics, cellIndex, x, y, transform);
        if (debugOutline)
        {
            graphics.setColor(255);
            int a = 98;
            int b = 114;
            if (transform == 90 || transform == DirectGraphics.FLIP_HORIZONTAL)
                a = 68;
            else if (transform == 180 || transform == 8282)
            {
                a = 68;
                b = 84;
            }
            else if (transform == 270 || transform == DirectGraphics.FLIP_VERTICAL)
                b = 84;
            graphics.drawRect(a, b, 20, 20);
            graphics.setClip(a, b, 20, 20);
            if (format < 0)
                drawImageFrame(graphics, cellIndex, x, y, transform);
            else
                drawPixelFrame(graphics, cellIndex, x, y, transform);
        }
    }

    /**
     * DirectGraphics applies the transform at draw time, so images are stored only untransformed.
     */
    private void drawImageFrame(Graphics graphics, int cellIndex, int x, int y, int transform)
    {
        DirectGraphics d = DirectUtils.getDirectGraphics(graphics);
        d.drawImage(this.images[cellIndex], x, y, Graphics.TOP | Graphics.LEFT, transform);
    }

    /**
     * @param cellIndex
     *            the cell index
     */
    private void drawPixelFrame(Graphics g, int cellIndex, int x, int y, int transform)
    {
        // A cell with an empty run range draws nothing.
        if (runOffsets[cellIndex] == runOffsets[cellIndex + 1])
            return;
        long pc = System.currentTimeMillis();
        int idx = cellIndex << 1;
        short w = bounds[idx];
        short h = bounds[idx + 1];
        int c = -1;
        // Slot index for the current level; each level has its own decoded copy since palettes
        // differ.
        int i = frameCount * level;
        short o = 0;
        // Untransformed draws use their own slot table, so alternating between no transform and
        // one transform does not force a redecode.
        if (transform == 0)
        {
            c = cachedPositions[i + cellIndex];
        }
        else
        {
            c = cachedPositionsRotated[i + cellIndex];
            o = cachedTransforms[i + cellIndex];
        }
        // Decodes again when the slot is empty or holds another transform; an existing slot is
        // reused in place since the pixel count is the same.
        if ((c == -1) || (o != transform))
        {
            c = buildFrameCache(cellIndex, w, h, transform, c);
        }
        prepareTime += System.currentTimeMillis() - pc;
        long t1 = System.currentTimeMillis();
        drawBuffer = pixelBuffer;
        boolean translated = false;
        int k = 0;
        int l = 0;
        // drawPixels is always given non-negative coordinates here: the origin is moved by the
        // negative position and moved back after drawing.
        if (x < 0 || y < 0)
        {
            translated = true;
            k = x;
            l = y;
            x = 0;
            y = 0;
            g.translate(k, l);
        }
        translateTime += System.currentTimeMillis() - t1;
        long t2 = System.currentTimeMillis();
        // A decoded quarter-turn cell is h pixels wide, so scan length and size are swapped to
        // match.
        if (transform == 90 || transform == 270 || transform == 8282 || transform == 8462)
        {
            short t = w;
            w = h;
            h = t;
        }
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // Scan length equals the width since decoded cells are packed row by row; 4444 is the
        // DirectGraphics 16-bit ARGB type matching the palette entries, and true enables
        // transparency.
        dg.drawPixels(drawBuffer, true, c, w, x, y, w, h, 0, 4444);
        if (translated)
        {
            g.translate(-k, -l);
        }
        drawTime += System.currentTimeMillis() - t2;
    }

    /**
     * Decodes a cell's runs at a reused or appended position and returns its start. When the cell
     * does not fit after that position the whole cache is dropped and decoding starts at 0, which
     * empties every other slot.
     */
    private int buildFrameCache(int cellIndex, int width, int height, int transform, int cachedPosition)
    {
        int i = cachedPosition == -1 ? bufferUsed : cachedPosition;

        if (bufferSize - (i + width * height) < 0)
        {
            clearCache();
            i = 0;
        }
        int pos = frameCount * level + cellIndex;

        if (transform == 0)
        {
            cachedPositions[pos] = i;
        }
        else
        {
            cachedPositionsRotated[pos] = i;
            cachedTransforms[pos] = (short) transform;
        }
        int h = i;
        for (int m = runOffsets[cellIndex]; m < runOffsets[cellIndex + 1]; ++m)
        {
            // Each run byte gives a palette index and a length; that many pixels get the colour,
            // placed by mapPixelIndex so the buffer holds the already transformed cell.
            int n = runData[m] & indexMask;
            int o = ((runData[m] & 255) >>> indexShift) + 1;
            short a = palette[level * replication * columns + n * replication];
            for (int p = 0; p < o; ++p)
            {
                int j = mapPixelIndex(h, i, width, height, transform);
                pixelBuffer[j] = a;
                i++;
            }

        }

        // A rebuilt slot lower in the buffer leaves bufferUsed unchanged.
        if (i > bufferUsed)
            bufferUsed = i;
        return h;
    }

    /**
     * Rotate a pixel.
     *
     * @param spriteAddress
     *            the address of the first pixel
     * @param srcOffset
     *            source pixel offset
     * @param width
     *            width of the sprite
     * @param height
     *            height of the sprite
     * @param transform
     *            transform
     * @return new source pixel offset
     */
    private static int mapPixelIndex(int spriteAddress, int srcOffset, int width, int height, int transform)
    {
        int new_x = 0;
        int new_y = 0;
        int result;
        if (transform == 0)
        {
            // nothing to do
            result = srcOffset;
        }
        else
        {

            // Converts the linear source position to (x, y) in a width-wide grid and returns the
            // target position; quarter turns write into a grid height wide. With width 3, height 2
            // and a 90 turn, source (2, 0) goes to (1, 2), offset 2 * 2 + 1 = 5.
            int src_x = (srcOffset - spriteAddress) % width;
            int src_y = (srcOffset - spriteAddress) / width;
            int pitch = width;
            switch (transform)
            {
            case DirectGraphics.FLIP_VERTICAL:
            {
                new_x = src_x;
                new_y = height - src_y - 1;
                break;
            }
            case DirectGraphics.FLIP_HORIZONTAL:
            {
                new_x = width - src_x - 1;
                new_y = src_y;
                break;
            }
            case 180:
            {
                new_x = width - src_x - 1;
                new_y = height - src_y - 1;
                break;
            }
            case 90:
            {

                new_x = height - src_y - 1;
                new_y = src_x;
                pitch = height;
                break;
            }
            case 270:
            {
                new_x = src_y;
                new_y = width - src_x - 1;
                pitch = height;
                break;
            }
            case 8462:
            {
                new_x = src_y;
                new_y = src_x;
                pitch = height;
                break;
            }
            case 8282:
            {

                new_x = height - src_y - 1;
                new_y = width - src_x - 1;
                pitch = height;
                break;
            }
            default:
            {
                System.err.println("unknown tranform");
                break;
            }
            }
            result = spriteAddress + new_y * pitch + new_x;
        }
        return result;
    }

    private int getCellHeight(int i)
    {
        return readUnsignedShort(bounds, (i << 1) + 1);
    }

    private static int readUnsignedShort(short a[], int p)
    {
        return (0xffff & a[p]);
    }

    /**
     * -1 in every slot table marks it empty; bufferUsed 0 makes the next decode start at the
     * buffer start.
     */
    private void clearCache()
    {
        int l = cachedPositions.length;
        for (int i = 0; i < l; i++)
        {
            cachedPositions[i] = -1;
            cachedPositionsRotated[i] = -1;
            cachedTransforms[i] = -1;
        }
        bufferUsed = 0;
    }

    // / clip data is included
    public final boolean hasClipBoxes()
    {
        // Bit 0 of the header flags.
        if ((flags & 0x01) != 0)
        {
            return true;
        }
        return false;
    }

    // / hit data is included
    public final boolean hasHitBoxes()
    {
        // Bit 1 of the header flags.
        if ((flags & 0x02) != 0)
        {
            return true;
        }
        return false;
    }
}
