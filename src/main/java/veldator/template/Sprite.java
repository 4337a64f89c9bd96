/*
 * Models a placed game object whose world position is held in fixed point and whose body and hit
 * boxes come from the owning AnimationPlayer2 for the current frame, mirrored by facing and
 * translated to world pixels. Box queries write into the shared static arrays clipBox and hitBox,
 * so a caller that needs two boxes at once must copy the first before asking for the second. Tile
 * collision works on the map's collision bytes: scanCollisions reports blocked sides and ledge
 * points through static fields, while clampRect and scanSteps compute a push-out shift in mx and
 * my that nudge and resolveOverlap add to the position. A separate activation path, fed by the
 * trigger rectangle from readFrom, moves objects between idle, pending and active as they come
 * into view or are touched.
 */
package veldator.template;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.nokia.mid.ui.DirectGraphics;

public class Sprite {
    public AnimationPlayer2 owner;
    /**
     * Type code compared against fixed values in getBoundsAt, updateFollow and updateActivate;
     * type 1 must be a PlayerCharacter because getBoundsAt casts to it.
     */
    int type;
    /**
     * World position in fixed point; getPosX and getPosY convert it to pixels, and setPosX clamps
     * it to the map width.
     */
    int posX;
    int posY;
    /**
     * Its sign follows facing, because setExtentX negates it when the sprite faces left.
     */
    int extentX;
    int extentY;
    int offsetY;
    int offsetX;
    int fillAmount;
    int frame;
    int group;
    boolean mirrored;
    int index;
    int speed;
    /**
     * Bit 0 marks facing left (getDirection returns -1), bit 1 asks for a vertical flip when
     * drawing, bit 2 is copied into locked and bit 4 into isSolid by readFrom.
     */
    byte flags;
    public int state = 0;
    protected long startTime;
    protected short id = -1;
    public boolean active = false;
    public boolean done = false;
    public int target = -1;
    public Sprite parent = null;
    /**
     * Time that must pass after startTime before a pending sprite turns active in updateActivate.
     */
    public long delay = -1L;
    public boolean pending = false;
    public boolean locked = false;
    public int colour = 0;

    public short[] bounds = new short[4]; // x,y of top left, x,y of bottom right

    /**
     * Trigger rectangle in world pixels (left, top, right, bottom), built by readFrom from offsets
     * relative to the read position; returned as-is for any bufferId other than 0 or 1.
     */
    short[] rect;
    public short[] points;
    boolean isSolid = false;
    boolean persistent = false;

    /**
     * Results of the last scanCollisions call, cleared at its start; blockedLeft means a set tile
     * or the map edge ahead in the facing direction and blockedRight the same behind, so they are
     * relative to facing, not to screen sides.
     */
    static boolean blockedLeft;
    static boolean blockedRight;
    static boolean blockedUp;
    static boolean blockedDown;
    /**
     * Set tiles in the row below: atLeftEdge under the front column, atRightEdge under the back
     * column, atCentre under the column holding the box's midpoint.
     */
    static boolean atCentre;
    static boolean atLeftEdge;
    static boolean atRightEdge;
    /**
     * hitFlag with hitX and hitY marks a solid tile ahead or overhead; hitSide with edgeX, edgeY
     * and edgeDir marks one underfoot; all coordinates are fixed point.
     */
    static boolean hitFlag;
    static int hitX;
    static int hitY;
    static boolean hitSide;
    static int edgeX;
    static int edgeY;
    static int edgeDir;
    /**
     * Sprite that resolveOverlap works on; moveToStart also sets it.
     */
    static Sprite current;

    public Sprite() {

    }

    /**
     * The argument becomes the type code, not the id field that getId reads.
     */
    public Sprite(int id) {
        type = id;

    }

    void attach(long time, AnimationPlayer2 player) {
        owner = player;
    }

    public void update(long time) {
    }

    public final int getId() {
        return id;
    }

    public final void setId(int id) {
        // Narrowed to short, so values outside the short range wrap.
        this.id = (short) id;
    }

    public final void setIndexAndTime(int idx, long time) {
        index = idx;
        startTime = time;
    }

    public final int getPosX() {
        return GeoUtil.fromFixed(posX);
    }

    public final int getPosY() {
        return GeoUtil.fromFixed(posY);
    }

    /**
     * Values above the map's pixel width become pixelWidth - 1 and negatives become 0; exactly
     * pixelWidth passes, since the test is strictly greater. setPosY has no clamp.
     */
    public final void setPosX(int x) {
        posX = GeoUtil.toFixed(x);

        if (posX > GeoUtil.toFixed(GameWorld.getTileMap().pixelWidth)) {
            posX = GeoUtil.toFixed(GameWorld.getTileMap().pixelWidth - 1);
        }

        if (posX < 0) {
            posX = 0;
        }

    }

    public final void setPosY(int y) {
        posY = GeoUtil.toFixed(y);
    }

    public final void setGroup(int group, boolean invert) {
        this.group = group;
        mirrored = invert;
    }

    /**
     * Restarts the owner's animation timing before switching, so the new frame plays from its
     * start.
     */
    public void setFrame(int index, boolean mirror) {
        owner.resetStartTime();
        frame = index;
        mirrored = mirror;
    }

    /**
     * Returns the owner's isFrameExpired answer for the current frame.
     */
    protected final boolean isInFrame(long time) {
        return owner.isFrameExpired(frame, time);
    }

    public final short[] getBounds(long time) {
        return owner.getFrameData(time, frame, mirrored);
    }

    public final short[] getBoundsFor(long time, int frame) {
        return owner.getFrameData(time, frame, mirrored);
    }

    /**
     * Picks the frame-buffer box used as the hit box. For type 1 the PlayerCharacter's spriteSet
     * is used: frames 16 to 18 map to buffers 1 to 3 (frame 17 gives 2), frames of 19 or more give
     * null, and frames below 16 use buffer 0.
     */
    public final short[] getBoundsAt(long time) {
        short[] result = null;
        if (type == 1) {
            PlayerCharacter p = (PlayerCharacter) this;
            int i = frame - 16;
            if (i >= 0) {
                i++;
                if (i > 3) {
                    return null;
                }
                result = p.spriteSet.getFrameBuffer(time, i, mirrored);
            } else {
                result = p.spriteSet.getFrameBuffer(time, 0, mirrored);
            }
        } else {
            result = owner.getFrameBuffer(time, frame, mirrored);
        }
        return result;
    }

    /**
     * Shared result arrays: every getBoundsBuffer(0) or getBoundsCopy call overwrites clipBox and
     * every getBoundsBuffer(1) overwrites hitBox, so a returned box holds only until the next such
     * call.
     */
    public static short[] clipBox = new short[4];
    public static short[] hitBox = new short[4];

    /**
     * Same steps as getBoundsBuffer(0), but for a chosen frame instead of the current one.
     */
    public final short[] getBoundsCopy(int node, long time) {
        short[] box = null;
        box = getBoundsFor(time, node);
        if (box == null) {
            // With no frame data, the previous contents are kept but collapsed to zero width,
            // since left is set equal to right.
            clipBox[0] = clipBox[2];
        } else {
            System.arraycopy(box, 0, clipBox, 0, 4);
        }

        box = clipBox;
        // Frame boxes are stored for a right-facing sprite; facing left negates and swaps the x
        // edges, so left -4, right 10 becomes left -10, right 4.
        if (getDirection() < 0) {
            short i = box[0];
            box[0] = (short) -box[2];
            box[2] = (short) -i;
        }

        GeoUtil.translate(box, GeoUtil.fromFixed(posX), GeoUtil.fromFixed(posY));
        return box;
    }

    /**
     * Returns the body box for bufferId 0, the hit box for 1 and the rect trigger area for
     * anything else; boxes 0 and 1 are the shared static arrays, never null, and already in world
     * pixels.
     */
    public final short[] getBoundsBuffer(int bufferId, long time) {
        short[] box = null;
        if (bufferId == 0) {
            box = getBounds(time);
            if (box == null) {
                clipBox[0] = clipBox[2];
            } else {
                System.arraycopy(box, 0, clipBox, 0, 4);
            }

            box = clipBox;
            if (getDirection() < 0) {
                short i = box[0];
                box[0] = (short) -box[2];
                box[2] = (short) -i;
            }

            GeoUtil.translate(box, GeoUtil.fromFixed(posX), GeoUtil.fromFixed(posY));
            return box;
        }
        if (bufferId == 1) {
            box = getBoundsAt(time);
            if (box == null) {
                hitBox[0] = hitBox[2];
            } else {
                System.arraycopy(box, 0, hitBox, 0, 4);
            }

            box = hitBox;
            if (getDirection() < 0) {
                short i = box[0];
                box[0] = (short) -box[2];
                box[2] = (short) -i;
            }

            GeoUtil.translate(box, GeoUtil.fromFixed(posX), GeoUtil.fromFixed(posY));
            return box;
        } else {
            // Points bounds at rect rather than copying it, so changes to the result change rect.
            bounds = rect;
            return bounds;
        }
    }

    /**
     * The horizontal offset is taken in the facing direction, so a positive value moves forward;
     * unmoveBy subtracts the same amounts to undo it.
     */
    public final void moveBy(int offsetX, int offsetY) {
        setPosX(getPosX() + (getDirection() > 0 ? offsetX : -offsetX));
        setPosY(getPosY() + offsetY);
    }

    public final void unmoveBy(int offX, int offY) {
        setPosX(getPosX() - (getDirection() > 0 ? offX : -offX));
        setPosY(getPosY() - offY);
    }

    final void setOffsetX(int x) {
        offsetX = GeoUtil.toFixed(x);
    }

    final void setOffsetY(int y) {
        offsetY = GeoUtil.toFixed(y);
    }

    void setExtentX(int x) {
        int fixed = GeoUtil.toFixed(x);
        extentX = getDirection() < 0 ? -fixed : fixed;
    }

    final int getExtentX() {
        return GeoUtil.fromFixed(extentX);
    }

    final int getExtentY() {
        return GeoUtil.fromFixed(extentY);
    }

    final void setExtentY(int y) {
        extentY = GeoUtil.toFixed(y);
    }

    public final void applyGroupValue(int value) {
        owner.animation.setLevel(value);
    }

    /**
     * Negative x faces left, positive faces right, and zero leaves the facing unchanged.
     */
    final void setFlip(int x) {
        if (x < 0) {
            flags |= 1;
        } else if (x > 0) {
            flags &= ~1;
        }
    }

    /**
     * Turns to face s; equal x keeps the current facing.
     */
    final void alignDirection(Sprite s) {
        setFlip(s.posX - posX);
    }

    final int getDirection() {
        return (flags & 1) == 0 ? 1 : -1;
    }

    /**
     * True when dx and the direction have opposite signs, meaning s lies on the side this sprite
     * faces; with equal x it is true only when facing left, since 0 ^ -1 is negative.
     */
    final boolean isBehind(Sprite s) {
        int dx = posX - s.posX;
        return (dx ^ getDirection()) < 0;
    }

    final boolean isLeftOf(Sprite s) {
        return posX - s.posX < 0;
    }

    /**
     * Gap in pixels between the facing edges of the two body boxes; the other box is copied first
     * because both calls fill clipBox. Example: an own box spanning 10 to 30, left of another box
     * spanning 50 to 70, gives 50 - 30 = 20.
     */
    final int distanceTo(Sprite s, long time) {
        int dif;
        short[] otherBox = new short[4]; // 0 - left, 1 - top, 2 - right, 3 - bottom

        System.arraycopy(s.getBoundsBuffer(0, time), 0, otherBox, 0, 4);

        short[] ownBox = getBoundsBuffer(0, time);

        if (posX < s.posX) {
            dif = otherBox[0] - ownBox[2];
        } else {
            dif = ownBox[0] - otherBox[2];
        }

        return Math.abs(dif);
    }

    /**
     * Checks the hit box against the active source's body; hitBox and clipBox are different
     * arrays, so no copy is needed here.
     */
    final boolean isAligned(long time) {
        short[] current = getBoundsBuffer(1, time);
        short[] base = getActiveSource().getBoundsBuffer(0, time);
        return GeoUtil.intersects(base, current);
    }

    final boolean touches(Sprite s, long time) {
        short[] curr = new short[4];

        // Copied because s.getBoundsBuffer(0) below overwrites clipBox.
        System.arraycopy(getBoundsBuffer(0, time), 0, curr, 0, 4);

        short[] base = s.getBoundsBuffer(0, time);

        return GeoUtil.intersects(base, curr);
    }

    /**
     * Reads the frame byte, the flags byte, the point count byte, the x and y shorts, four rect
     * offsets from the position, then the points. setPosX runs before rect is built, so rect is
     * relative to the clamped x.
     */
    public final void readFrom(DataInputStream in) throws Exception {
        frame = in.readByte();
        flags = in.readByte();
        isSolid = (flags & 0x10) != 0;
        locked = (flags & 4) != 0;

        // Signed byte, so a count above 127 reads negative and the array allocation below throws.
        byte pointCount = in.readByte();
        setPosX(in.readShort());
        setPosY(in.readShort());

        rect = new short[4];
        rect[0] = (short) (getPosX() + in.readShort());
        rect[1] = (short) (getPosY() + in.readShort());
        rect[2] = (short) (getPosX() + in.readShort());
        rect[3] = (short) (getPosY() + in.readShort());

        points = new short[pointCount];
        for (int i = 0; i < pointCount; i++) {
            points[i] = in.readShort();
        }

    }

    /**
     * Maps flag bit 0 to a horizontal flip and bit 1 to a vertical flip; with flags 3 both are set
     * and the result stays 0, because only the two single-axis cases assign a value.
     */
    final int getRenderFlags() {
        int result = 0;
        int currentFlags = flags & 7;
        int shiftedX = (currentFlags & 1) << 1;
        int shiftedY = (currentFlags & 2) >> 1;
        boolean flipX = (shiftedX & 2) != 0;
        boolean flipY = (shiftedY & 1) != 0;
        if (flipX || flipY) {
            if (flipX && !flipY) {
                result = DirectGraphics.FLIP_HORIZONTAL;
            } else if (!flipX && flipY) {
                result = DirectGraphics.FLIP_VERTICAL;
            }
        }
        return result;
    }

    /**
     * Sets the animation level from colour before drawing at the camera-relative position; while
     * MainCanvas.started is true it also outlines the body box in green and the hit box in red and
     * prints the id.
     */
    void draw(Graphics g, long time, int cameraX, int cameraY) {
        applyGroupValue(colour);
        int renderFlags = getRenderFlags();

        owner.draw(g, frame, time, getPosX() - cameraX, getPosY() - cameraY, renderFlags, mirrored);

        if (MainCanvas.started) {
            short[] bufferA = getBoundsBuffer(0, time);
            if (bufferA != null) {
                g.setColor(0xff00);   // green
                int w = bufferA[2] - bufferA[0];
                int h = bufferA[3] - bufferA[1];
                g.drawRect(bufferA[0] - cameraX, bufferA[1] - cameraY, w, h);
            }

            short[] bufferB = getBoundsBuffer(1, time);
            if (bufferB != null) {
                g.setColor(0xff0000);   // red
                int w = bufferB[2] - bufferB[0];
                int h = bufferB[3] - bufferB[1];
                g.drawRect(bufferB[0] - cameraX, bufferB[1] - cameraY, w, h);
                g.drawString("id:" + getId(), getPosX() - cameraX, getPosY() - cameraY, 0);
            }
        }
    }

    /**
     * Probes the tile cells bordering rect, treating direction > 0 as facing right, and writes
     * only to the static result fields; rows and columns are both divided by tileWidth here.
     */
    static void scanCollisions(short[] rect, int direction) {
        if (rect == null) {
            return;
        }
        TileMap map = GameWorld.getTileMap();

        blockedLeft = blockedRight = false;
        blockedUp = blockedDown = atCentre = false;
        atLeftEdge = atRightEdge = false;
        hitSide = false;
        hitFlag = false;

        // A bottom edge outside 1 to pixelHeight - 2 ends the scan right after the flags are
        // cleared, so nothing is reported at the map's top and bottom.
        if (rect[3] >= map.pixelHeight - 1 || rect[3] < 1) {
            return;
        }

        // Keeps topOut from going below row 0; this changes the caller's array, which is usually
        // clipBox.
        if (rect[1] < 1) {
            rect[1] = 1;
        }

        // Map edges count as blocked: the left edge blocks behind when facing right and ahead when
        // facing left, and the right edge the reverse.
        if (rect[0] <= 1) {
            if (direction > 0) {
                blockedRight = true;
            } else {
                blockedLeft = true;
            }
        }

        if (rect[2] >= map.pixelWidth - 2) {
            if (direction < 0) {
                blockedRight = true;
            } else {
                blockedLeft = true;
            }
        }

        int left = rect[0] / map.tileWidth;
        int right = rect[2] / map.tileWidth;
        int top = rect[1] / map.tileWidth;
        int bottom = rect[3] / map.tileWidth;
        // Column of the box's midpoint: with tileWidth 16 and x from 20 to 60, 80 / 32 gives
        // column 2.
        int centre = (rect[0] + rect[2]) / (map.tileWidth << 1);
        // Tile indices of the pixel just outside each edge; each equals the inner index unless the
        // edge lies on a tile boundary.
        int leftOut = (rect[0] - 1) / map.tileWidth;
        int rightOut = (rect[2] + 1) / map.tileWidth;
        int topOut = (rect[1] - 1) / map.tileWidth;
        int bottomOut = (rect[3] + 1) / map.tileWidth;

        int front = 0, back = 0, frontOut = 0, backOut = 0, frontEdge = 0;

        if (direction > 0) {
            front = right;
            back = left;
            frontOut = rightOut;
            backOut = leftOut;
            // Far pixel within the front column, used for hitX: tileWidth - 1 when facing right, 0
            // when facing left.
            frontEdge = map.tileWidth - 1;
        } else {
            front = left;
            back = right;
            frontOut = leftOut;
            backOut = rightOut;
            // already 0
        }

        int topRow = top * map.mapCols;
        int bottomRow = bottom * map.mapCols;

        int i = topRow + frontOut;
        byte tile;
        byte[] collision = map.collision;

        // column just ahead of the rectangle
        for (int j = top - 1; j != bottom; i += map.mapCols) {
            // Reads rows top to bottom inclusive: j starts one row above and is incremented after
            // each read, while i advances one map row per pass.
            tile = collision[i];
            j++;

            if (isSolidTile(tile)) {
                hitFlag = true;
                // hitY is the pixel just above the solid row and hitX the far pixel of the front
                // column, both in fixed point.
                hitY = GeoUtil.toFixed(j * map.tileHeight - 1);
                hitX = GeoUtil.toFixed(front * map.tileWidth + frontEdge);
            }

            if (isSet(tile)) {
                blockedLeft = true;
            }
        }

        // row under the rectangle, walked from front to back
        i = bottomRow + front;

        // Probes the row under the box only when the bottom edge is a tile's last pixel: with
        // tileWidth 16, a bottom of 31 gives bottomOut 2 > 1 and row 2 is read, while a bottom of
        // 30 leaves row 1, the box's own bottom row.
        if (bottomOut > bottom) {
            i += map.mapCols;
        }

        // j starts one step past front and is moved back before each read, so columns front
        // through back are read inclusive, with i kept on column j.
        for (int j = front + direction; j != back; i -= direction) {
            j -= direction;

            tile = collision[i];
            if (isSolidTile(tile)) {
                hitSide = true;
                // Ledge direction: if the next cell ahead is empty the edge points back
                // (-direction), otherwise forward; edgeX then lands one pixel left of column j or
                // on the first pixel past its right side.
                edgeDir = collision[i + direction] == 0 ? -direction : direction;
                edgeY = GeoUtil.toFixed(bottomOut * map.tileHeight - 1);
                int edge = GeoUtil.toFixed(edgeDir > 0 ? -1 : map.tileWidth);
                edgeX = GeoUtil.toFixed(j * map.tileWidth) + edge;
            }
            if (isSet(tile)) {
                blockedDown = true;
                if (j == front) {
                    atLeftEdge = true;
                }
                if (j == back) {
                    atRightEdge = true;
                }
                if (j == centre) {
                    atCentre = true; // middle
                }
            }
        }

        // column just behind the rectangle
        i = topRow + backOut;

        // Same inclusive row walk as for the front column, here on the column behind.
        for (int j = top - 1; j != bottom; i += map.mapCols) {
            j++;
            tile = collision[i];

            if (isSet(tile)) {
                blockedRight = true;
            }
        }

        // row above the rectangle, walked from front to back
        i = topRow + front;
        // The row above is read only when the top edge is a tile's first pixel; otherwise the
        // box's own top row is read.
        if (topOut < top) {
            i -= map.mapCols;
        }

        for (int j = front + direction; j != back; i -= direction) {
            j -= direction;
            tile = collision[i];
            // Needs both the cell and its neighbour ahead to be solid; j != back skips the last
            // column.
            if (isSolidTile(tile) && isSolidTile(collision[i + direction]) && j != back) {
                hitFlag = true;
                hitY = GeoUtil.toFixed(topOut * map.tileHeight - 1);
                hitX = GeoUtil.toFixed(j * map.tileWidth + (direction > 0 ? -1 : map.tileWidth));
            }

            if (isSet(tile)) {
                blockedUp = true;
            }
        }
    }

    /**
     * True for 4, with or without bit 0x40.
     */
    private static boolean isSolidTile(byte b) {
        return (b & ~0x40) == 4;
    }

    public static boolean isSet(byte tile) {
        return tile != 0;
    }

    public final void snapToTile(long time) {
        scanCollisions(getBoundsBuffer(0, time), getDirection());
    }

    public static void setCurrent(Sprite s) {
        current = s;
    }

    /**
     * Pushes the sprite out of set tiles using an origin point from clampRect's null path, snaps
     * each shifted axis by clearing its low eight bits, then refreshes the static scan flags for
     * the new box. Always returns 0.
     */
    public static int resolveOverlap(Sprite sprite, long time) {
        setCurrent(sprite);
        clampRect(null, current.getBoundsBuffer(0, time), true);
        if (mx != 0) {
            current.posX += mx;
            current.posX &= ~0xFF;
        }
        if (my != 0) {
            current.posY += my;
            current.posY &= ~0xFF;
        }

        short[] rect = current.getBoundsBuffer(0, time);
        current.getBoundsBuffer(0, time);
        scanCollisions(rect, current.getDirection());

        return 0;
    }

    /**
     * Out-of-map cells return 100, so clampRect's == 1 test treats them as not matching.
     */
    static byte tileAt(int x, int y) {
        TileMap map = GameWorld.getTileMap();
        if (x < 0 || x >= map.mapCols || y < 0 || y >= map.mapRows) {
            return 100;
        }

        return map.collision[map.mapCols * y + x];
    }

    static short[] originBox = new short[4];
    static short[] movedBox = new short[4];
    static int mx;
    static int my;
    // grid walk used by scanSteps: step between lines, step within a line, line count, line length, start index
    static int direction;
    static int steps;
    static int stride;
    static int gridOffset;
    static int gridExtent;

    // pushes rect2 out of solid tiles; the resulting shift is left in mx/my (fixed point)
    static void clampRect(short[] rect, short[] rect2, boolean enableClamp) {
        // rect is where the box came from, reduced to a point or small range of tiles; rect2 is
        // where it is now and is changed in place by the map-edge clamp.
        TileMap map = GameWorld.getTileMap();

        if (rect2 == null) {
            return;
        }

        // With no origin, a point is chosen from the tiles at rect2's top corners: if both equal 1
        // or neither does, the centre is used; if only the left does, the top-right corner; if
        // only the right does, the top-left corner.
        if (rect == null) {
            rect = originBox;
            boolean leftSolid = tileAt(rect2[0] / map.tileWidth, rect2[1] / map.tileHeight) == 1;
            boolean rightSolid = tileAt(rect2[2] / map.tileWidth, rect2[1] / map.tileHeight) == 1;
            if (leftSolid == rightSolid) {
                short midX = (short) ((rect2[0] + rect2[2]) / 2);
                rect[0] = midX;
                rect[2] = midX;
                short midY = (short) ((rect2[1] + rect2[3]) / 2);
                rect[1] = midY;
                rect[3] = midY;
            } else {
                if (leftSolid) {
                    short edgeX = rect2[2];
                    rect[2] = edgeX;
                    rect[0] = edgeX;
                    short topY = rect2[1];
                    rect[1] = topY;
                    rect[3] = topY;
                } else {
                    short edgeX = rect2[0];
                    rect[2] = edgeX;
                    rect[0] = edgeX;
                    short topY = rect2[1];
                    rect[1] = topY;
                    rect[3] = topY;
                }
            }
        }

        mx = 0;
        my = 0;
        int width = map.pixelWidth;
        // Keeps the box off the map sides, in pixels: left -3, right 13 gives mx 4, left 0, right
        // 17; with width 320, a right of 325 gives mx -7 and right 318.
        if (rect2[0] < 1) {
            mx += 1 - rect2[0];
            rect2[0] = 0;
            rect2[2] += mx;
        } else if (rect2[2] >= width - 1) {
            mx += width - 2 - rect2[2];
            rect2[2] = (short) (width - 2);
            rect2[0] += mx;
        }

        boolean canClampTop = true;
        boolean canClampBottom = true;
        int rows = map.mapRows;
        int cols = map.mapCols;
        int left = rect[0] / map.tileWidth;
        int right = rect[2] / map.tileWidth;
        int top = rect[1] / map.tileHeight;
        int bottom = rect[3] / map.tileHeight;

        // Origin rows outside the map are clamped and turn off the vertical push on that side.
        if (top < 0) {
            canClampTop = false;
            top = 0;
        }
        if (bottom >= rows) {
            canClampBottom = false;
            bottom = rows - 1;
        }
        if (top > bottom) {
            return;
        }

        int srcLeft = rect2[0] / map.tileWidth;
        int srcRight = rect2[2] / map.tileWidth;
        int srcTop = rect2[1] / map.tileHeight;
        int srcBottom = rect2[3] / map.tileHeight;

        if (srcTop < 0) {
            srcTop = 0;
        }

        if (srcBottom >= rows) {
            srcBottom = rows - 1;
        }

        // The box reaches columns left of the origin: scanSteps walks stride columns leftward from
        // column left, each spanning origin rows top to bottom, and returns how many are clear.
        // With tileWidth 16, left 5, srcLeft 2, column 4 clear and column 3 set: free is 1, target
        // is 64, and a box whose left is 40 adds 24 to mx.
        if (srcLeft < left) {
            direction = -1;
            steps = cols;
            stride = left - srcLeft;
            gridOffset = bottom - top + 1;
            gridExtent = top * cols + left;
            int free = scanSteps();
            if (free < stride) {
                int target = (left - free) * map.tileWidth;
                mx += target - rect2[0];
                // Moves the column range to where the box now sits, so the vertical checks use the
                // pushed columns.
                if (enableClamp) {
                    srcRight += stride - free;
                    srcLeft = left - free;
                }
            }
        }

        if (srcRight > right) {
            direction = 1;
            steps = cols;
            stride = srcRight - right;
            gridOffset = bottom - top + 1;
            gridExtent = top * cols + right;
            int free = scanSteps();
            if (free < stride) {
                // Last pixel of the last clear column, so the right edge sits flush against the
                // set tile.
                int target = (right + free) * map.tileWidth + map.tileWidth - 1;
                mx += target - rect2[2];
                if (enableClamp) {
                    srcLeft -= stride - free;
                    srcRight = right + free;
                }
            }
        }

        // Vertical walks use -cols or cols as the line step to move one row at a time, and step 1
        // along a row across the box's columns srcLeft to srcRight.
        if (srcTop < top && canClampTop) {
            direction = -cols;
            steps = 1;
            stride = top - srcTop;
            gridOffset = srcRight - srcLeft + 1;
            gridExtent = top * cols + srcLeft;
            int free = scanSteps();
            if (free < stride) {
                int target = (top - free) * map.tileHeight;
                my += target - rect2[1];
            }
        }

        if (srcBottom > bottom && canClampBottom) {
            direction = cols;
            steps = 1;
            stride = srcBottom - bottom;
            gridOffset = srcRight - srcLeft + 1;
            gridExtent = bottom * cols + srcLeft;
            int free = scanSteps();
            if (free < stride) {
                int target = (bottom + free) * map.tileHeight + map.tileHeight - 1;
                my += target - rect2[3];
            }
        }

        // Both shifts were gathered in pixels and leave here in fixed point.
        mx = GeoUtil.toFixed(mx);
        my = GeoUtil.toFixed(my);
    }

    // counts the lines that can be crossed before one of them holds a set tile
    static int scanSteps() {
        // Each outer pass moves to the next line; the inner loop stops at the first set cell or
        // after gridOffset cells. Stopping early means that line is blocked, so the count of clear
        // lines before it is returned; if all stride lines are clear, stride is returned.
        int pos = gridExtent;
        int curLen;
        int offX = 0;
        TileMap map = GameWorld.getTileMap();
        byte[] collision = map.collision;
        int cell;
        while (offX < stride) {
            pos += direction;
            cell = pos;
            curLen = 0;
            while (true) {
                curLen++;
                if (curLen > gridOffset || isSet(collision[cell])) {
                    break;
                }
                cell += steps;
            }
            if (curLen <= gridOffset) {
                return offX;
            }
            offX++;
        }

        return offX;
    }

    /**
     * Sets or clears mask bits on every tile the bounds cover, after shifting by half a tile so
     * the edges round to the nearest boundary. With tileWidth 16, x from 20 to 40 becomes 28 to
     * 48, that is columns 1 and 2, since the right and bottom indices are excluded. bounds is
     * changed in place.
     */
    static void fillTiles(short[] bounds, int mask, boolean set) {
        TileMap map = GameWorld.getTileMap();
        GeoUtil.translate(bounds, map.tileWidth / 2, map.tileHeight / 2);

        bounds[0] /= map.tileWidth;
        bounds[2] /= map.tileWidth;
        bounds[1] /= map.tileHeight;
        bounds[3] /= map.tileHeight;

        int rowStart = map.mapCols * bounds[1] + bounds[0];

        if (!set) {
            // Inverts every bit, so the AND below clears exactly the mask bits.
            mask ^= 0xFFFFFFFF;
        }

        byte[] collision = map.collision;
        for (int y = bounds[1]; y < bounds[3]; y++) {
            int pos = rowStart;
            for (int x = bounds[0]; x < bounds[2]; x++) {
                if (set) {
                    collision[pos] |= mask;
                } else {
                    collision[pos] &= mask;
                }
                pos++;
            }
            rowStart += map.mapCols;
        }
    }

    /**
     * dx and dy are in fixed point and are added without the map-width clamp of setPosX; the old
     * box is shrunk to its centre point and the new box is pushed out of set tiles by clampRect.
     */
    final void nudge(int dx, int dy, long time) {
        getBoundsBuffer(0, time);
        // Copied at once, since the next getBoundsBuffer call overwrites clipBox.
        System.arraycopy(clipBox, 0, originBox, 0, 4);
        posX += dx;
        posY += dy;
        getBoundsBuffer(0, time);
        System.arraycopy(clipBox, 0, movedBox, 0, 4);

        originBox[0] = originBox[2] = (short) ((originBox[0] + originBox[2]) / 2);
        originBox[1] = originBox[3] = (short) ((originBox[1] + originBox[3]) / 2);
        clampRect(originBox, movedBox, true);
        // Only an axis that was shifted gets snapped, by clearing its low eight bits.
        if (mx != 0) {
            posX += mx;
            posX &= ~0xFF;
        }

        if (my != 0) {
            posY += my;
            posY &= ~0xFF;
        }
    }

    final void moveToStart(long time) {
        setCurrent(this);
        // Shifts the sprite 12 pixels down, converted to fixed point, then lets the push-out
        // settle it.
        nudge(0, GeoUtil.toFixed(12), time);
    }

    /**
     * Compares first's hit box with second's body box; the two live in separate arrays, so both
     * stay valid.
     */
    public static boolean hits(long time, Sprite first, Sprite second) {
        short[] ra = first.getBoundsBuffer(1, time);
        short[] rb = second.getBoundsBuffer(0, time);

        return GeoUtil.intersects(ra, rb);
    }

    /**
     * Compares first's body box with second's trigger rect.
     */
    public static boolean touchesArea(long time, Sprite first, Sprite second) {
        short[] ra = first.getBoundsBuffer(0, time);
        short[] rb = second.getBoundsBuffer(2, time);

        return GeoUtil.intersects(ra, rb);
    }

    public static Vector getList() {
        return GameWorld.actors;
    }

    /**
     * Modes 0 and 2 give playerActor, mode 1 gives secondaryActor, and any other mode gives null,
     * which isAligned and updateActivate dereference.
     */
    public static PlayerCharacter getActiveSource() {
        if (PlayerCharacter.activeMode == 0) {
            return GameWorld.playerActor;
        }
        if (PlayerCharacter.activeMode == 1) {
            return GameWorld.secondaryActor;
        }
        if (PlayerCharacter.activeMode == 2) {
            return GameWorld.playerActor;
        }
        return null;
    }

    /**
     * Draws two black outlines, the outer one a pixel larger on each side, and fills the inside in
     * green in the ratio fillAmount / totalfill; with w 21, fillAmount 5 and totalfill 10 the fill
     * is 10 pixels wide. A totalfill of 0 throws ArithmeticException.
     */
    final void drawBar(Graphics g, int cameraX, int cameraY, int x, int y, int w, int h, int totalfill) {
        g.setColor(0);
        g.drawRect((getPosX() - cameraX) + x, (getPosY() + y) - cameraY, w, h);
        g.drawRect((getPosX() - 1 - cameraX) + x, (getPosY() + y - 1) - cameraY, w + 2, h + 2);
        g.setColor(0xff00);
        g.fillRect((getPosX() + 1 - cameraX) + x, (getPosY() + y + 1) - cameraY, fillAmount * (w - 1) / totalfill, h - 1);
    }

    /**
     * Moves in pixels toward (ox, oy): the longer axis moves by speed and the shorter by a
     * proportional amount, at least 1 unless ignoreStep is set; dx 30, dy 10 and speed 6 give
     * steps of 6 and 2. An axis within half its halt margin stops unless ignoreStep is set, and
     * the result uses distances from before the step.
     */
    protected final boolean moveTowards(int ox, int oy, int speed, int haltMarginDX, int haltMarginDY, boolean ignoreStep) {
        // These locals hide the static mx and my.
        int mx = speed;
        int my = speed;
        int dx = ox - getPosX();
        int dy = oy - getPosY();
        int adx = Math.abs(dx);
        int ady = Math.abs(dy);
        if (ady == 0 && adx == 0) {
            return true;
        }
        if (ady > adx) {
            mx = speed * adx / ady;
            if (!ignoreStep && mx == 0) {
                mx = 1;
            }
        } else if (ady < adx) {
            my = speed * ady / adx;
            if (!ignoreStep && my == 0) {
                my = 1;
            }
        }
        boolean haltX = false;
        boolean haltY = false;
        if (ox - (haltMarginDX >> 1) <= getPosX() && ox + (haltMarginDX >> 1) >= getPosX()) {
            haltX = true;
        }

        if (oy - (haltMarginDY >> 1) <= getPosY() && oy + (haltMarginDY >> 1) >= getPosY()) {
            haltY = true;
        }
        if ((!haltX || ignoreStep) && dx != 0) {
            // The last step lands exactly on the target instead of overshooting it.
            if (Math.abs(dx) <= mx) {
                setPosX(ox);
            } else {
                setPosX(getPosX() + (dx > 0 ? mx : -mx));
            }
        }
        if ((!haltY || ignoreStep) && dy != 0) {
            if (Math.abs(dy) <= my) {
                setPosY(oy);
            } else {
                setPosY(getPosY() + (dy > 0 ? my : -my));
            }
        }
        if (haltX && haltY) {
            return true;
        }
        if (dy == 0 && dx == 0) {
            return true;
        }
        return false;
    }

    public static boolean overlaps(Sprite sprite, short[] r, long time) {
        short[] ra = sprite.getBoundsBuffer(0, time);

        return GeoUtil.intersects(ra, r);
    }

    /**
     * Type 5 is left alone; an active sprite whose rect still meets the view stays active,
     * otherwise it turns off once GameWorld.isVisible reports it not visible.
     */
    public final void updateFollow(long time) {
        if (type == 5) {
            return;
        }
        if ((!done) && (active) && (!pending)) {
            if (GeoUtil.intersects(GameWorld.getViewBounds(), rect)) {
                return;
            }
            if (!GameWorld.isVisible(this, time)) {
                active = false;
            }
        }
    }

    /**
     * Activation applies only to sprites that are idle, not done and not solid; locked ones go on
     * only when they are type 36.
     */
    public final void updateActivate(long time) {
        if (!active && !done && !isSolid) {
            if (locked) {
                if (type != 36) {
                    return;
                }
            }
            Sprite s;
            short[] bounds;

            // A pending sprite turns active once delay has passed since startTime, and returns
            // either way.
            if (pending) {
                if (time - startTime >= delay) {
                    active = true;
                    pending = false;
                }
                return;
            }

            // Types 5 and 36 trigger when the active source's body overlaps rect: type 36 unlocks
            // and activates at once, while type 5 starts a timer.
            if (type == 5 || type == 36) {
                bounds = getActiveSource().getBoundsBuffer(0, time);
                boolean activates = GeoUtil.intersects(bounds, rect);
                if (!activates) {
                    return;
                }
                if (type == 36) {
                    locked = false;
                    active = true;
                    return;
                } else {
                    pending = true;
                    startTime = time;
                }

            } else {

                // Other types trigger when rect meets the view or the sprite is visible; types 23,
                // 2, 3 and 4 go through the delay (type 5 cannot reach here), and the rest
                // activate at once without touching their parents.
                if (GeoUtil.intersects(GameWorld.getViewBounds(), rect) || GameWorld.isVisible(this, time)) {
                    if (type == 23 || type == 2 || type == 3 || type == 4 || type == 5) {
                        pending = true;
                        startTime = time;
                    } else {
                        active = true;
                        return;
                    }
                } else {
                    return;
                }
            }

            // Each ancestor that is idle, not pending and not done becomes pending with the same
            // start time; busy ancestors are skipped, but the walk continues up the chain.
            s = this;
            while (s.parent != null) {
                if ((s = s.parent) != null && (s).done == false && (s).pending == false && (s).active == false) {
                    s.pending = true;
                    s.startTime = time;
                }
            }
        }
    }

}
