/*
 * Debris pieces are short-lived effect sprites whose behaviour depends on their type. Types 1000,
 * 1002 and 1003 fly until they hit the active source sprite or stop, dealing damage on a hit. Type
 * 1001 is a heart image that bursts out from an attacker, slows down, then homes in on the active
 * source and gives it experience. Each update runs the type's state machine, keyed by index, then
 * moves the piece by its extents and adds the offsets to those extents. attach sets the first
 * frame and resets index, and a finished piece sets done.
 */
package veldator.template;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Debris 
    extends Sprite {

    /**
     * Used only by draw for type 1001; the other types draw their inherited sprite frames.
     */
    public Image image = null;
    /**
     * Damage dealt only by updateGrounded for type 1002; the other damaging paths use fixed
     * amounts of 10 and 60.
     */
    public int damage = 10;

    /**
     * Passed to moveTowards while homing and raised by 3 each homing tick, so from 1 it reads 4,
     * 7, 10 and so on.
     */
    private int angle = 1;

    /**
     * Runs the three states of type 1001: burst until slow, stop, then home in.
     */
    private void updateAiming(long time) {
        switch (index) {
            case 0:
                // Because update decrements the extents after this check, a piece launched with
                // extentX 8 and offsetY -1 sees 8, 7, ... 2 and switches on the seventh tick.
                if (Math.abs(getExtentY()) <= 2
                        || Math.abs(getExtentX()) <= 2) {
                    setIndexAndTime(1, time);
                }
                break;

            case 1:
                // Zeroes both velocities and their decay so that homing starts from rest.
                setOffsetY(0);
                setOffsetX(0);
                setExtentX(0);
                setExtentY(0);
                setIndexAndTime(2, time);
                break;

            case 2: {
                short[] rect =
                        Sprite.getActiveSource().getBoundsBuffer(0, time);
                int sx = Sprite.getActiveSource().getPosX();
                int sy = Sprite.getActiveSource().getPosY();
                // Shifting binds looser than subtraction, so this is half the bounds height:
                // rect[1] 10 and rect[3] 40 give 15. The target point is then raised to the
                // source's vertical middle.
                int halfHeight = Math.abs(rect[3] - rect[1] >> 1);
                sy -= halfHeight;
                angle += 3;
                int tx = Sprite.getActiveSource().owner.getFrameWidth(
                        Sprite.getActiveSource().frame, time,
                        Sprite.getActiveSource().mirrored);
                int ty = Sprite.getActiveSource().owner.getFrameHeight(
                        Sprite.getActiveSource().frame, time,
                        Sprite.getActiveSource().mirrored);

                boolean isReached = moveTowards(sx, sy, angle, ty, tx, true);
                // The piece ends only when moveTowards reports the target reached, and it grants 8
                // experience once.
                if (isReached) {
                    Sprite.getActiveSource().addExperience(8);
                    done = true;
                }
            } break;
        }
    }

    public Debris(int type) {
        super(type);
    }

    /**
     * Only kind 1001 creates pieces; any other kind spawns nothing. count pieces are made, each
     * with its own random burst.
     */
    public static void spawnDebris(
            long time, Sprite attk, int dkind, int count) {
        switch (dkind) {
            case 1001:
                for (int i = 0; i < count; ++i) {
                    Debris debris = new Debris(dkind);
                    debris.attach(time, null);
                    debris.image = GameWorld.heartImage;
                    short[] srcBounds = attk.getBoundsBuffer(0, time);
                    debris.setPosX(srcBounds[0]);
                    debris.setPosY(srcBounds[1]);

                    // Each offset gets the opposite sign to its velocity, so the velocity shrinks
                    // toward zero; update adds offsetY to extentX and offsetX to extentY.
                    int mag = GeoUtil.random(0, 100);
                    if (mag > 50) {
                        debris.setExtentX(GeoUtil.random(6, 12));
                        debris.setOffsetY(-1);
                    } else {
                        debris.setExtentX(-GeoUtil.random(6, 12));
                        debris.setOffsetY(1);
                    }

                    mag = GeoUtil.random(0, 100);
                    if (mag > 50) {
                        debris.setExtentY(GeoUtil.random(6, 12));
                        debris.setOffsetX(-1);
                    } else {
                        debris.setExtentY(-GeoUtil.random(6, 12));
                        debris.setOffsetX(1);
                    }

                    GameWorld.effects.addElement(debris);
                }

            default:
                break;
        }
    }

    @Override
    public final void update(long time) {
        // Type 1002 also runs updateIdle in the same tick, so updateIdle sees any index that
        // updateGrounded has just advanced.
        switch (this.type) {
            case 1000:
                updateJumping(time);
                break;

            case 1001:
                updateAiming(time);
                break;

            case 1002:
                updateGrounded(time);
                // falls through to the idle update
            case 1003:
                updateIdle(time);
                break;
        }

        if (this.extentX != 0
                || this.extentY != 0) {
            // Type 1001 moves straight by its extents without going through nudge.
            if (this.type == 1001) {
                this.posX += this.extentX;
                this.posY += this.extentY;
            } else {
                nudge(this.extentX, this.extentY, time);
            }
        }

        // The axes are crossed: offsetY decays extentX and offsetX decays extentY, matching how
        // spawnDebris pairs them.
        this.extentX += this.offsetY;
        this.extentY += this.offsetX;
    }

    private void updateGrounded(long time) {
        switch (index) {
            case 0:
                // On a hit the piece deals its damage field and freezes on frame 3. Landing
                // (blockedDown) freezes it the same way but deals no damage. Leaving view ends it
                // at once.
                if (isAligned(time)) {
                    int dmg = this.damage;
                    Sprite.getActiveSource().takeDamage(dmg, time);
                    index++;
                    setExtentY(0);
                    setExtentX(0);
                    setOffsetX(0);
                    setFrame(3, false);
                } else {
                    snapToTile(time);
                    if (blockedDown) {
                        index++;
                        setExtentY(0);
                        setExtentX(0);
                        setOffsetX(0);
                        setFrame(3, false);
                    } else if (!GameWorld.isVisible(this, time)) {
                        done = true;
                    }
                }
                break;

            case 1:
                // After it freezes, the piece lasts until isInFrame reports true.
                if (isInFrame(time)) {
                    done = true;
                }
                break;
        }
    }

    private void updateJumping(long time) {
        switch (index) {
            case 0:
                if (isAligned(time)) {
                    // A hit deals a fixed 10 and ends the piece at once. A left-side block or
                    // leaving view also ends it.
                    int dmg = 10;
                    Sprite.getActiveSource().takeDamage(dmg, time);
                    done = true;
                } else {
                    snapToTile(time);
                    if (blockedLeft) {
                        done = true;
                    } else if (!GameWorld.isVisible(this, time)) {
                        done = true;
                    }
                }
                break;
        }
    }

    private void updateIdle(long time) {
        // Overlap is resolved every tick before the state checks, for both type 1003 and type
        // 1002.
        resolveOverlap(this, time);

        switch (index) {
            case 0:
                if (isAligned(time)) {
                    // A hit deals 60 and shakes the camera for 500. A landing shakes the camera
                    // the same way without damage, and both switch to frame 14.
                    int dmg = 60;
                    Sprite.getActiveSource().takeDamage(dmg, time);
                    GameWorld.setCameraShake(500L);
                    index++;

                    setOffsetX(0);
                    setExtentY(0);
                    setFrame(14, true);
                } else if (blockedDown) {
                    setOffsetX(0);
                    setExtentY(0);
                    index++;

                    GameWorld.setCameraShake(500L);
                    setFrame(14, true);
                } else if (!GameWorld.isVisible(this, time)) {
                    done = true;
                }
                break;

            case 1:
                if (isInFrame(time)) {
                    done = true;
                }
                break;
        }
    }

    @Override
    final void attach(long time, AnimationPlayer2 evt) {
        super.attach(time, evt);

        switch (this.type) {
            case 1000:
                setFrame(0, true);
                index = 0;
                break;

            case 1002:
                setFrame(2, true);
                index = 0;
                break;

            case 1003:
                setFrame(11, true);
                index = 0;
                break;

            case 1001:
                index = 0;
                break;
        }
    }

    @Override
    final void draw(
            Graphics g, long time, int originX, int originY) {
        if (type == 1001) {
            // Anchor 0 is treated by MIDP as TOP|LEFT, so the image's corner sits at the position
            // relative to the view origin.
            g.drawImage(
                image,
                getPosX() - originX,
                getPosY() - originY,
                0);
        } else {
            super.draw(g, time, originX, originY);
        }
    }
}
