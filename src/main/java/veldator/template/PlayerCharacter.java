/*
 * Drives a controllable character through three input schemes chosen by the static activeMode.
 * Modes 0 and 1 each run their own state machine (setState with updateState, and changeState with
 * updateActive), while mode 2 runs free movement with a stamina drain through updateInput.
 * updateWithEntities is the per-update entry point: it dispatches on the mode, handles body
 * contact with entities, applies velocities and steers the camera. draw and renderScore paint the
 * body, its weapon overlay, a level-up transition and the combo counter. Health, energy, level and
 * the derived combat stats are static, so every PlayerCharacter instance, including the two actors
 * swapped by trySwapPlayer, reads and writes the same values.
 */
package veldator.template;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Both state tables store the new state in index and the one before it in speed, which
 * updateLanding, updateGrounded and updateAttack read to choose a follow-up.
 */
public final class PlayerCharacter extends Sprite {
    /**
     * Digit sheet for renderScore: frames 10 to 19 hold the digits 0 to 9, and frame 20 is drawn
     * after them at a fixed spot.
     */
    private AnimationPlayer2 scoreDigits;
    /**
     * Overlay animation drawn by renderEffect over body frames 16 to 18; setFrame restarts it so
     * it stays in step with the body.
     */
    public AnimationPlayer2 spriteSet;
    /**
     * Hits banked in the current chain; updateCombo adds pendingHits at the end of each confirmed
     * swing, and renderScore shows the count once it reaches 2.
     */
    int comboCount;
    /**
     * Best comboCount since attach, shared by every instance.
     */
    public static int maxCombo = 0;
    /**
     * Highest number of enemies hit in a single update of the current swing, not a running total.
     */
    int pendingHits;
    /**
     * comboCount at the previous renderScore, so the digit animation restarts only when the count
     * changes.
     */
    private int lastDrawnCombo;
    /**
     * Damage passed to each enemy hit; rollSpecial rolls it anew whenever setState enters state 16
     * or state 11.
     */
    public int attackDamage;
    /**
     * True in the airborne and knockback states 6, 9, 19 and 21 of both tables; updateGrounded and
     * updateGuardState use it to choose between state 21 and a normal landing.
     */
    private boolean stunned = false;
    /**
     * Selects the update path: 0 uses updateState, 1 uses updateActive and 2 uses updateInput;
     * trySwapPlayer flips it between 0 and 1.
     */
    public static int activeMode = 0;
    public static int cardsFound = 0;
    public static int lastCardSet = 0;
    /**
     * Shared by all instances; applyDefense, updateEnergy, updateStamina and the bottom-edge check
     * in updateWithEntities lower it, and applyLevelStats(true) refills it to maxHealth.
     */
    static int health;
    /**
     * Stays -1 until attach finds a positive points[0] or applyLevelStats(true) copies maxEnergy
     * into it; updateEnergy keeps it between 0 and maxEnergy.
     */
    public static int energy = -1;
    /**
     * The mode in which energy refills; while activeMode differs from it, updateEnergy drains
     * energy.
     */
    public static int targetMode = -1;
    public static int maxEnergy = 0;
    /**
     * Once energy is empty in the draining mode, a tenth of this value is taken from health on
     * each update.
     */
    public static int energyDrain = 0;
    /**
     * Time of the last failed swap attempt, or -1 for none; draw shows the button sprite for 400
     * ms after it.
     */
    static long flashStartTime = -1L;
    /**
     * Accumulated through addElapsedTime and reset to 0 by attach.
     */
    private static long elapsedTime = 0L;
    /**
     * Targets the camera centres between; updateWithEntities clears them after every camera
     * update.
     */
    public Sprite leftTarget = null;
    public Sprite rightTarget = null;
    public ActiveSprite nearbyObject = null;
    public static boolean defeated = false;
    private int cameraOffsetY = 0;
    public static Sprite cameraFocus = null;
    /**
     * Next combo animation offset: setState(16) uses group 16 + comboStep and then increments it,
     * so a chain runs steps 1, 2, 3 before updateCombo wraps them.
     */
    public int comboStep = 0;
    /**
     * Set when key code 512 is seen during a swing; together with hitConfirmed it makes the swing
     * chain into the next one.
     */
    public boolean finishPending = false;
    /**
     * Horizontal shift that grows by 8 per update in the facing direction during a combo; canHit
     * and renderEffect apply it on frame 21, and a chained swing resets it to 0.
     */
    public int swingOffset;
    public boolean inAttack = false;
    /**
     * True once the current swing has hit, or on steps 1, 4 and 5 whenever an enemy was checked;
     * state 0 keeps it so updateIdle can time the chain out.
     */
    private boolean hitConfirmed = false;
    /**
     * Time the last swing finished; updateIdle drops the chain 800 ms after it.
     */
    private long lastTime;
    /**
     * Both hold fixed-point values made by GeoUtil.toFixed; updateStamina refills and drains
     * stamina against maxStamina.
     */
    private int maxStamina;
    private int stamina;
    /**
     * Start of the invulnerability window opened by takeDamage, restart or a stamina death.
     */
    private long stunStartTime = 0L;
    /**
     * While true, takeDamage ignores hits; updateWithEntities clears it once recoveryTime has
     * passed since stunStartTime.
     */
    private boolean inRecovery = false;
    private long recoveryTime = 1500L;
    /**
     * Set by restart so draw skips some frames; cleared together with inRecovery.
     */
    private boolean blinking = false;
    /**
     * True when rollSpecial chose the doubled hit for the current swing.
     */
    boolean specialReady = false;
    /**
     * Derived from level by applyLevelStats; the worked example there shows the values.
     */
    public static int maxHealth;
    public static int baseAttack;
    public static int defense;
    public static int specialChance;
    public static int level = 0;
    public static int experience = 0;
    public static int difficulty = 0;
    /**
     * Difficulty-dependent extras that rollSpecial adds to baseAttack and specialChance.
     */
    public static int attackBonus = 20;
    public static int specialBonus = 0;
    /**
     * Set when levelUp happens during a mode-0 combo; the next setState to any state other than 16
     * starts the transition instead.
     */
    boolean levelUpPending = false;
    /**
     * While true, setState accepts only state 23, changeState accepts only state 24, and draw
     * blacks out the screen.
     */
    boolean transitioning = false;
    AnimationPlayer2 transitionSprite = null;
    /**
     * Clock for the transition animation, advanced by 80 on each draw.
     */
    private int transitionTimer;

    /**
     * Prepares the character for a stage: points supplies the energy setup when its first value is
     * positive, and level, difficulty and experience are reloaded from the stage, coins and score
     * kept by MainCanvas.
     */
    final void attach(long now, AnimationPlayer2 sprite) {
        super.attach(now, sprite);
        flashStartTime = -1L;
        // With no positive points[0], energy, maxEnergy and energyDrain keep whatever values they
        // already had.
        if (points[0] > 0) {
            energy = points[0];
            maxEnergy = energy;
            energyDrain = points[1];
        }

        level = MainCanvas.getStage();
        difficulty = MainCanvas.getCoins();
        experience = MainCanvas.getScore();
        // Refills health, energy and stamina, because updateStats passes true.
        updateStats();
        cardsFound = 0;
        maxCombo = 0;
        setElapsedTime(0L);
        active = true;
        startTime = Long.MAX_VALUE;
        // group and frame are made equal so the sync in updateWithEntities does not call setFrame
        // again at once.
        group = frame;
        setFrame(frame, true);
        // resolveOverlap seats the body against the tiles at its starting position.
        resolveOverlap(this, now);
        lastCardSet = -1;
    }

    /**
     * Stamina starts at 100 whole units stored in fixed point; applyLevelStats later refills it
     * from maxStamina.
     */
    public PlayerCharacter(int type) {
        super(type);
        scoreDigits = null;
        spriteSet = null;
        comboCount = 0;
        pendingHits = 0;
        lastDrawnCombo = 0;
        maxStamina = GeoUtil.toFixed(100);
        stamina = GeoUtil.toFixed(100);
        transitionSprite = null;
    }

    private static void setElapsedTime(long value) {
        elapsedTime = value;
    }

    public static final long getElapsedTime() {
        return elapsedTime;
    }

    /**
     * Adds as a plain long, with no bound.
     */
    public static final void addElapsedTime(long delta) {
        elapsedTime = elapsedTime + delta;
    }

    public final void setSprites(AnimationPlayer2 scoreDigits, AnimationPlayer2 spriteSet, AnimationPlayer2 transitionSprite) {
        this.scoreDigits = scoreDigits;
        this.spriteSet = spriteSet;
        this.transitionSprite = transitionSprite;
    }

    /**
     * Converts whole units to fixed point and signs the result by facing, so setExtentX(9) while
     * facing left stores -toFixed(9); every call in this class passes 0 or a positive amount.
     */
    final void setExtentX(int amount) {
        int scaled = GeoUtil.toFixed(amount);
        if (getDirection() < 0) {
            extentX = -scaled;
        } else {
            extentX = scaled;
        }
    }

    private static boolean isKey(int key) {
        if (GameWorld.touchKey == key) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs once per update in modes 0 and 1, before the state handler, and does nothing during a
     * level-up transition.
     */
    private void updateEnergy() {
        if (isTransitioning()) {
            return;
        }

        // Energy drains while the other character is in play and refills otherwise
        boolean draining;
        if (activeMode != targetMode) {
            draining = true;
            if (energy > 0) {
                // The drain of 80 per update against a refill of 20 empties a full bar four times
                // faster than it refills.
                energy = energy - 80;
            }
            if (energy < 0) {
                energy = 0;
            }
        } else {
            draining = false;
            if (energy < maxEnergy) {
                energy = energy + 20;
            }
            if (energy > maxEnergy) {
                energy = maxEnergy;
            }
        }

        // Tells GameWorld whether draining is on; in mode 2, updateStamina writes the same flag
        // instead.
        GameWorld.mirrored = draining;
        // Example: energyDrain 50 costs 5 health per update; health stops at 1 and defeated is
        // raised, so the idle handlers keep retrying a swap until one succeeds.
        if (health >= 1 && energy <= 0 && activeMode != targetMode) {
            health -= energyDrain / 10;
            GameWorld.flashing = true;
            if (health <= 1) {
                health = 1;
                GameWorld.flashing = false;
                if (!defeated) {
                    defeated = true;
                }
            }
        }
    }

    public final void updateWithEntities(long now, Vector entities) {
        if (MainCanvas.cheatToggles[0]) {
            // With the first cheat toggle on, each held key moves the raw position by 5120
            // directly, with no collision checks, and nothing else runs.
            switch (GameWorld.touchKey) {
                case 64:
                    posY -= 5120;
                    break;
                case 256:
                    posX -= 5120;
                    break;
                case 1024:
                    posX += 5120;
                    break;
                case 4096:
                    posY += 5120;
                    break;
                default:
                    break;
            }

            updateCamera(now);
            return;
        }

        // Ends the invulnerability window and restores the default 1500 ms, so a longer window set
        // by restart applies only once.
        if (inRecovery && now - stunStartTime > recoveryTime) {
            inRecovery = false;
            blinking = false;
            setRecoveryTime(1500L);
        }

        switch (activeMode) {
            case 0:
                updateEnergy();
                updateState(now, entities);
                break;
            case 1:
                updateEnergy();
                updateActive(now, entities);
                break;
            case 2:
                updateInput(now);
                break;
            default:
                break;
        }

        // State handlers change group; the frame is switched here once per update, so several
        // group changes in one update cost a single setFrame.
        if (group != frame) {
            setFrame(group, mirrored);
        }

        boolean hit = false;
        Sprite hitTarget;
        if ((hitTarget = findHitTarget(now, entities)) != null) {
            // A touching target pushes the player 2048 raw units away from it unless the blocked
            // flag for that side is set; a type 4 enemy in index 4 counts as touching but gives no
            // push-back.
            if (hitTarget.type != 4 || hitTarget.index != 4) {
                snapToTile(now);
                if (hitTarget.posX - posX >= 0) {
                    if (getDirection() > 0 && !Sprite.blockedRight || getDirection() < 0 && !Sprite.blockedLeft) {
                        posX = posX + (-2048);
                    }
                } else if (getDirection() < 0 && !Sprite.blockedRight || getDirection() > 0 && !Sprite.blockedLeft) {
                    posX = posX + 2048;
                }
            }

            hit = true;
        }

        if (extentX != 0 || extentY != 0) {
            // While touching a target, horizontal velocity is suppressed for this update but
            // vertical motion continues.
            nudge(hit ? 0 : extentX, extentY, now);
            // In buffered view the player may not pass the right edge of the view, 176 past
            // cameraX.
            if (GameWorld.useBuffer && getPosX() > GameWorld.cameraX + 176) {
                posX = GeoUtil.toFixed(GameWorld.cameraX + 176);
            }
        }

        // offsetX accelerates the vertical velocity and offsetY the horizontal one, so a launch
        // with a negative extentY and a positive offsetX slows and then turns downward.
        if (offsetX != 0 || offsetY != 0) {
            extentY = extentY + offsetX;
            extentX = extentX + offsetY;
        }

        updateCamera(now);
        // Cleared after the camera has used them, so whatever sets them must do so again before
        // the next camera update.
        leftTarget = null;
        rightTarget = null;
        nearbyObject = null;
        // In camera mode 2 the bottom of the view, cameraY + 208, is a hazard; bounds hold left,
        // top, right and bottom.
        if (GameWorld.cameraMode == 2) {
            short bounds[];
            // Straddling the edge costs 10 health per update; the damage flash restarts only when
            // the previous one ended more than 500 ms ago.
            if ((bounds = getBoundsBuffer(0, now))[3] > GameWorld.cameraY + 208 && bounds[1] < GameWorld.cameraY + 208) {
                health -= 10;
                if (GameWorld.damageFlashUntil < GameWorld.time - 500L) {
                    GameWorld.setDamageFlash(170L);
                }

                // Dropping below zero is routed through takeDamage so the knockback states start.
                if (health < 0) {
                    takeDamage(1, now);
                }
            }

            // Falling fully below the edge deals maxHealth * 7 before defense, which is still more
            // than a full bar at the 85 cap, unless takeDamage ignores it during recovery.
            if (bounds[1] > GameWorld.cameraY + 208) {
                takeDamage(maxHealth * 7, now);
            }
        }
    }

    /**
     * Used by startTransition to place the view before GameWorld.followTarget(false) is called;
     * the time passed is 0.
     */
    private void refreshCamera() {
        updateCamera(0L);
    }

    /**
     * Sets the GameWorld view target from, in priority order, cameraFocus, the player alone with a
     * look-ahead, or the midpoint with a tracked target; with freezeCamera set it instead keeps
     * the player inside the fixed view.
     */
    private void updateCamera(long now) {
        // Transition state 23 ignores cameraFocus, so the view stays on the player.
        if (cameraFocus != null && index != 23) {
            GameWorld.setViewTarget(cameraFocus.getPosX() - -22, cameraFocus.getPosY() - 52);
            return;
        }

        short targetY;
        // In mode-0 state 17 the bottom of the box is used in place of the position for the
        // height.
        if (activeMode == 0 && index == 17) {
            short bounds[] = getBoundsBuffer(0, now);
            targetY = bounds[3];
        } else {
            targetY = (short) getPosY();
        }

        if (!GameWorld.freezeCamera) {
            if (leftTarget == null && rightTarget == null || index == 23) {
                if (GameWorld.useBuffer) {
                    int offset = -20;
                    if (getDirection() < 0) {
                        offset = 20;
                    }

                    // Vertical speed above 256 raw units pushes the view offset along with it;
                    // slower motion lets the offset decay by 5 per update, for example 12, 7, 2
                    // and then 0.
                    if (Math.abs(extentY) > 256) {
                        cameraOffsetY += GeoUtil.fromFixed(extentY);
                    } else if (Math.abs(cameraOffsetY) <= 5) {
                        cameraOffsetY = 0;
                    } else {
                        cameraOffsetY = cameraOffsetY - (cameraOffsetY > 0 ? 5 : -5);
                    }

                    // Clamped so the vertical look-ahead stays within 35 either way.
                    if (cameraOffsetY > 35) {
                        cameraOffsetY = 35;
                    } else if (cameraOffsetY < -35) {
                        cameraOffsetY = -35;
                    }

                    GameWorld.setViewTarget(getPosX() - offset, getPosY() + cameraOffsetY);
                    return;
                }

                // Without buffering, the view looks 22 ahead in the facing direction and 52 above
                // the reference height.
                int offset = -22;
                if (getDirection() < 0) {
                    offset = 22;
                }

                GameWorld.setViewTarget(getPosX() - offset, targetY - 52);
                return;
            }

            // Centre the view between the player and the tracked target
            int targetX;
            if (leftTarget == null) {
                // The shift right by 9 both halves the sum of the two raw positions and scales it
                // down; when both targets are set, the view stays on the player alone.
                targetX = rightTarget.posX + posX >> 9;
            } else if (rightTarget == null) {
                targetX = leftTarget.posX + posX >> 9;
            } else {
                targetX = GeoUtil.fromFixed(posX);
            }

            int viewY;
            if (GameWorld.useBuffer) {
                viewY = getPosY();
            } else {
                viewY = targetY - 52;
            }

            GameWorld.setViewTarget(targetX, viewY);
            return;
        }

        // With the camera frozen, the player is clamped into the 176-wide view instead.
        if (getPosX() < GameWorld.cameraX) {
            setPosX(GameWorld.cameraX);
        }

        if (getPosX() > GameWorld.cameraX + 176) {
            setPosX(GameWorld.cameraX + 176);
        }
    }

    /**
     * State table for modes 0 and 2: records the previous index in speed, clears the per-swing
     * flags, then sets the animation group, velocities and acceleration for newIndex. Indices not
     * listed still change index and clear those flags, but set nothing else.
     */
    private void setState(int newIndex, long now) {
        // A level-up deferred during a combo fires on the first request for any other state, and
        // that request is dropped.
        if (levelUpPending && newIndex != 16) {
            levelUpPending = false;
            startTransition();
            return;
        }

        // During a transition only state 23 gets through, so handlers cannot cut the animation
        // short.
        if (isTransitioning() && newIndex != 23) {
            return;
        }

        speed = index;
        index = newIndex;
        boolean oldHitConfirmed = hitConfirmed;
        hitConfirmed = false;
        specialReady = false;
        switch (newIndex) {
            default:
                return;

            case 0:
                stunned = false;
                // Idle restores the previous hitConfirmed, so a chain can still be continued or
                // timed out from idle.
                setIndexAndTime(newIndex, now);
                hitConfirmed = oldHitConfirmed;
                // Mode 2 uses other groups for states 0, 1, 11, 14 and 15; here it also clears the
                // horizontal acceleration.
                if (activeMode == 2) {
                    setGroup(1, true);
                    setOffsetY(0);
                } else {
                    setGroup(0, true);
                }

                setExtentX(0);
                setExtentY(0);
                setOffsetX(0);
                break;

            case 1:
                stunned = false;
                comboCount = 0;
                hitConfirmed = false;
                setIndexAndTime(newIndex, now);
                if (activeMode == 2) {
                    setGroup(0, true);
                    setExtentX(0);
                } else {
                    setGroup(1, true);
                    // Walking sets 9 units forward through setExtentX; in mode 2, movement comes
                    // from updateDirectionalInput instead.
                    setExtentX(9);
                }

                setExtentY(0);
                setOffsetX(0);
                break;

            case 16:
                stunned = false;
                // Each swing rerolls damage and picks the next combo group before comboStep
                // advances.
                rollSpecial();
                hitConfirmed = false;
                pendingHits = 0;
                setGroup(16 + comboStep, false);
                comboStep++;
                setExtentX(0);
                setExtentY(0);
                setOffsetX(0);
                break;

            case 15:
                if (activeMode == 2) {
                    setGroup(4, false);
                } else {
                    setGroup(15, false);
                }

                setExtentX(0);
                setExtentY(0);
                setOffsetX(0);
                break;

            case 17:
                setGroup(10, false);
                setExtentX(0);
                setExtentY(0);
                setOffsetX(0);
                break;

            case 18:
                setGroup(9, false);
                setExtentX(0);
                setOffsetX(0);
                break;

            case 5:
                stunned = false;
                // The key is consumed so the same press cannot enter state 5 again while it waits
                // to launch into state 6.
                GameWorld.touchKey = -1;
                setGroup(4, false);
                setExtentX(0);
                setExtentY(0);
                setOffsetX(0);
                break;

            case 6:
                // Launch: negative vertical velocity of 14, forward velocity of 6 and a vertical
                // acceleration of 2 pulling it back; updateJump watches for the turn.
                stunned = true;
                setGroup(5, false);
                setOffsetX(2);
                setExtentX(6);
                setExtentY(-14);
                break;

            case 20:
                setGroup(11, false);
                setExtentX(0);
                setExtentY(0);
                setOffsetX(0);
                break;

            case 19:
                stunned = true;
                setGroup(6, true);
                setExtentX(0);
                setOffsetX(2);
                break;

            case 10:
                stunned = false;
                setGroup(8, false);
                offsetX = 0;
                setExtentX(0);
                setExtentY(0);
                setOffsetX(0);
                break;

            case 9:
                stunned = true;
                setGroup(6, true);
                break;

            case 21:
                stunned = true;
                setGroup(6, true);
                setExtentX(0);
                setExtentY(0);
                setOffsetX(2);
                break;

            case 22:
                setGroup(2, false);
                break;

            case 3:
                stunned = false;
                setGroup(2, false);
                setExtentX(0);
                setExtentY(0);
                setOffsetX(0);
                break;

            case 14:
                // Taking a hit flashes the screen and drops the combo chain.
                GameWorld.setDamageFlash(170L);
                hitConfirmed = false;
                comboCount = 0;
                if (activeMode == 2) {
                    setGroup(3, false);
                } else {
                    setGroup(14, false);
                }

                setExtentX(0);
                break;

            case 11:
                stunned = false;
                rollSpecial();
                hitConfirmed = false;
                GameWorld.resetKeys();
                // State 11 starts a fresh chain at step 0 with a new damage roll and clears the
                // held keys.
                comboStep = 0;
                pendingHits = 0;
                if (activeMode == 2) {
                    setGroup(5, false);
                } else {
                    setGroup(16, false);
                }

                setExtentX(0);
                setExtentY(0);
                setOffsetX(0);
                break;

            case 4:
                GameWorld.resetKeys();
                stunned = false;
                setGroup(3, true);
                setExtentX(12);
                setExtentY(0);
                setOffsetX(0);
                break;

            // Transition pose: the group depends on the mode, and all motion stops.
            case 23:
                setIndexAndTime(newIndex, now);
                if (activeMode == 0) {
                    setGroup(19, true);
                } else if (activeMode == 2) {
                    setGroup(1, true);
                } else {
                    setGroup(0, true);
                }
                setExtentX(0);
                setOffsetY(0);

                setExtentY(0);
                setOffsetX(0);
                break;
        }
    }

    /**
     * Mode-0 dispatcher: runs the handler for the current index; states not listed do nothing per
     * update.
     */
    private void updateState(long now, Vector entities) {
        switch (index) {
            case 0:
                updateIdle(now);
                break;

            case 1:
                updateWalk(now);
                break;

            case 3:
                updateGuard(now);
                break;

            case 4:
                updateDash(now);
                break;

            case 5:
                updateStun(now);
                break;

            case 6:
                updateJump(now);
                break;

            case 9:
                updateFall(now);
                break;

            case 10:
                updateBlock(now);
                break;

            case 14:
                updateGrounded(now);
                break;

            case 21:
                updateRecover(now);
                break;

            case 15:
                updateSpecial(now);
                break;

            case 16:
                updateCombo(now, entities);
                break;

            case 17:
                updateAttack(now, entities);
                break;

            case 18:
                updateWait(now);
                break;

            case 19:
                updateLanding(now);
                break;

            case 20:
                updateStopped(now);
                break;

            default:
                break;
        }
    }

    /**
     * Holds state 19 until the footing flags allow landing; after coming from state 17, atLeftEdge
     * alone is not enough. Then the body is recentred and lands in state 10.
     */
    private void updateLanding(long now) {
        resolveOverlap(this, now);
        if (!atCentre && (speed == 17 || !atLeftEdge) && !atRightEdge) {
            return;
        }

        if (!atCentre) {
            // Moves half the box width forward so the body sits over the footing the probe found.
            moveByWidth(now, true);
        }

        offsetX = 0;
        setExtentY(0);
        setState(10, now);
    }

    /**
     * State 21 ends only on ground contact, then lands through state 10.
     */
    private void updateRecover(long now) {
        resolveOverlap(this, now);
        if (blockedDown) {
            offsetX = 0;
            setExtentY(0);
            setState(10, now);
        }
    }

    private void updateWait(long now) {
        if (isInFrame(now)) {
            setState(0, now);
        }
    }

    private void updateStopped(long now) {
        if (isInFrame(now)) {
            setState(17, now);
        }
    }

    /**
     * True when a live enemy is within 176 horizontally and one tile height vertically, has a
     * clear path and lies on the facing side, or when a live type 21, 22 or 23 sprite in
     * GameWorld.enemies is within 44 horizontally and four tile heights vertically. Every element
     * of entities must be an Enemy.
     */
    private boolean isNearbyTarget(Vector entities) {
        for (int i = 0; i < entities.size(); i++) {
            Enemy enemy;
            if ((enemy = (Enemy) entities.elementAt(i)).active && !enemy.done && enemy.fillAmount >= 0 && Math.abs(enemy.getPosX() - getPosX()) < 176) {
                int maxDy = GeoUtil.toFixed(GameWorld.getTileMap().tileHeight);
                // The cheap distance checks run before isPathClear, which takes whole coordinates.
                if (Math.abs(enemy.posY - posY) < maxDy && GameWorld.isPathClear(GeoUtil.fromFixed(enemy.posX), GeoUtil.fromFixed(enemy.posY), GeoUtil.fromFixed(posX), GeoUtil.fromFixed(posY)) && (enemy.posX > posX && getDirection() > 0 || enemy.posX < posX && getDirection() < 0)) {
                    return true;
                }
            }
        }

        for (int i = 0; i < GameWorld.enemies.size(); i++) {
            ActiveSprite npc;
            if (((npc = (ActiveSprite) GameWorld.enemies.elementAt(i)).type == 21 || npc.type == 22 || npc.type == 23) && npc.active && !npc.done && Math.abs(npc.getPosX() - getPosX()) < 44) {
                int maxDy = GeoUtil.toFixed(GameWorld.getTileMap().tileHeight << 2);
                if (Math.abs(npc.posY - posY) < maxDy) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * State 17 holds while isInFrame is true, a target is near, or it was entered from state 20;
     * otherwise it moves to 18.
     */
    private void updateAttack(long now, Vector entities) {
        if (!isInFrame(now) && !isNearbyTarget(entities) && speed != 20) {
            setState(18, now);
            return;
        }

        switch (GameWorld.touchKey) {
            default:
                break;

            case 4096:
                // Key 4096 leaves the state: the body drops by its height and moves back by half
                // its width before entering 19; takeDamage and updateAttackState use the same
                // shift.
                short bounds[] = getBoundsBuffer(0, now);
                posY += GeoUtil.toFixed(bounds[3] - bounds[1]);
                if (getDirection() > 0) {
                    posX -= GeoUtil.toFixed(bounds[2] - bounds[0] >> 1);
                } else {
                    posX += GeoUtil.toFixed(bounds[2] - bounds[0] >> 1);
                }

                setState(19, now);
                break;

            case 64:
                setState(18, now);
                break;
        }
    }

    /**
     * Hurt state 14: once isInFrame, it picks the follow-up from health, stunned and footing. Held
     * keys are cleared on every update, so presses made during knockback are dropped.
     */
    private void updateGrounded(long now) {
        resolveOverlap(this, now);
        if (isInFrame(now)) {
            if (activeMode == 0) {
                moveBy(-5, 5);
                snapToTile(now);
                unmoveBy(-5, 5);
                if (health > 0) {
                    if (!stunned) {
                        if (!atCentre) {
                            moveByWidth(now, atRightEdge);
                            setState(19, now);
                            return;
                        }

                        // A hit taken in state 3 or 4 returns to state 3; any other state returns
                        // to idle.
                        if (speed == 3 || speed == 4) {
                            setState(3, now);
                        } else {
                            setState(0, now);
                        }
                    } else {
                        setState(21, now);
                    }
                } else if (stunned || !atCentre) {
                    setState(21, now);
                } else {
                    // With no health left, solid footing plays state 15, while an airborne or
                    // stunned body first goes through 21 until it lands.
                    setState(15, now);
                }
            } else if (activeMode == 2) {
                if (health > 0) {
                    setState(0, now);
                } else {
                    setState(15, now);
                }
            }
        }

        GameWorld.resetKeys();
    }

    /**
     * Marks the sprite done when state 15 finishes, which also ends isDying.
     */
    private void updateSpecial(long now) {
        if (isInFrame(now)) {
            done = true;
        }
    }

    /**
     * Hit test for one enemy: box 1 of the player against box 0 of the enemy. Types 2 to 4 can be
     * hit unless in index 3, 10, 11 or 27; type 18 only in index 4, 10 or 13; every other type
     * never.
     */
    private boolean canHit(long now, Enemy enemy) {
        short playerBox[] = getBoundsBuffer(1, now);
        // On frame 21, hitBox moves by swingOffset before the test, so the reach follows the
        // swing.
        if (frame == 21) {
            GeoUtil.translate(hitBox, swingOffset, 0);
        }
        short targetBox[] = enemy.getBoundsBuffer(0, now);
        switch (enemy.type) {
            default:
                break;

            case 2:
            case 3:
            case 4:
                if (GeoUtil.intersects(playerBox, targetBox) && enemy.index != 11 && enemy.index != 27 && enemy.index != 10 && enemy.index != 3) {
                    return true;
                }
                break;

            case 18:
                if (GeoUtil.intersects(playerBox, targetBox) && (enemy.index == 4 || enemy.index == 13 || enemy.index == 10)) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Runs each update of a combo swing: applies hits, tracks whether the swing may chain and
     * advances swingOffset. At the end of the swing it either chains into the next step or drops
     * to idle with the chain cleared.
     */
    private void updateCombo(long now, Vector entities) {
        if (!entities.isEmpty()) {
            int hits = 0;
            for (int i = 0; i < entities.size(); i++) {
                Enemy enemy;
                if ((enemy = (Enemy) entities.elementAt(i)).active && !enemy.done) {
                    if (canHit(now, enemy)) {
                        hitConfirmed = true;
                        // An overlapping enemy is hit on every update of the swing, and onAttacked
                        // receives the damage and the step.
                        enemy.onAttacked(0, attackDamage, comboStep, now);
                        // Enemies in index 29 take the hit but do not add to the combo count.
                        if (enemy.index != 29) {
                            hits++;
                        }
                    } else if (comboStep == 4 || comboStep == 5 || comboStep == 1) {
                        hitConfirmed = true;
                    }

                    // Steps 4 and 5 force key 512, so they chain without input.
                    if (comboStep == 4 || comboStep == 5) {
                        GameWorld.touchKey = 512;
                    }
                }
            }

            // Example: hitting 2 enemies in one update and 1 in the next leaves pendingHits at 2,
            // so the swing adds 2 to comboCount.
            if (hits > pendingHits) {
                pendingHits = hits;
            }
        }

        if (GameWorld.touchKey == 512) {
            finishPending = true;
        }

        if (getDirection() < 0) {
            swingOffset -= 8;
        } else {
            swingOffset += 8;
        }

        if (isInFrame(now)) {
            lastTime = now;
            if (hitConfirmed && finishPending) {
                comboCount += pendingHits;
                // Example: steps run 1, 2, 3 with groups 16, 17, 18; after step 3, comboStep is
                // reset here and setState(16) begins again at group 16.
                if (comboStep >= 3) {
                    inAttack = false;
                    comboStep = 0;
                }

                swingOffset = 0;
                setState(16, now);
                finishPending = false;
                GameWorld.resetKeys();
            } else {
                comboCount = 0;
                pendingHits = 0;
                comboStep = 0;
                inAttack = false;
                setState(0, now);
                GameWorld.resetKeys();
                finishPending = false;
            }
        } else if (GameWorld.touchKey == 64 || GameWorld.touchKey == 256 || GameWorld.touchKey == 1024 || GameWorld.touchKey == 4096) {
            setState(0, now);
            inAttack = false;
        }

        if (maxCombo < comboCount) {
            maxCombo = comboCount;
        }
    }

    /**
     * Mode-1 states 19 and 21 wait for ground contact, recentre and land in state 10.
     */
    private void updateStance(long now) {
        resolveOverlap(this, now);
        if (blockedDown) {
            if (!atCentre) {
                moveByWidth(now, true);
            }

            setOffsetX(0);
            setExtentY(0);
            changeState(10, now);
        }
    }

    /**
     * Landing state 10 in mode 0 goes to idle, or to state 15 when health is gone.
     */
    private void updateBlock(long now) {
        resolveOverlap(this, now);
        if (isInFrame(now)) {
            if (health > 0) {
                setState(0, now);
            } else {
                setState(15, now);
            }
        }
    }

    /**
     * The state 5 wind-up launches into state 6 once isInFrame returns true.
     */
    private void updateStun(long now) {
        if (isInFrame(now)) {
            setState(6, now);
        }
    }

    /**
     * Rising part of the launch: a head contact without blockedLeft reverses vertical velocity;
     * once velocity turns positive, the state moves to 9 and the body shifts down by half its
     * height.
     */
    private void updateJump(long now) {
        snapToTile(now);
        short bounds[] = getBoundsBuffer(0, now);
        if (blockedUp && !Sprite.blockedLeft) {
            setExtentY(-getExtentY());
            setState(9, now);
            return;
        }
        if (getExtentY() > 0) {
            setState(9, now);
            posY += GeoUtil.toFixed(bounds[3] - bounds[1]) >> 1;
        }
    }

    /**
     * Moves half the box width forward when flag is true and backward otherwise, relative to
     * facing.
     */
    private void moveByWidth(long now, boolean flag) {
        short bounds[] = getBoundsBuffer(0, now);
        int halfWidth = GeoUtil.toFixed(bounds[2] - bounds[0] >> 1);
        if (flag) {
            if (getDirection() > 0) {
                posX += halfWidth;
            } else {
                posX -= halfWidth;
            }
        } else if (getDirection() < 0) {
            posX += halfWidth;
        } else {
            posX -= halfWidth;
        }
    }

    /**
     * Falling state 9, checked in this order: a head contact goes to 19; a hitFlag snaps to
     * Sprite.hitX and Sprite.hitY and enters 17; ground contact recentres and lands in 10.
     */
    private void updateFall(long now) {
        snapToTile(now);
        if (blockedUp) {
            setState(19, now);
        } else if (hitFlag) {
            posX = Sprite.hitX;
            posY = Sprite.hitY;
            offsetX = 0;
            setState(17, now);
        } else if (blockedDown) {
            if (!atCentre) {
                moveByWidth(now, true);
            }

            setOffsetX(0);
            setExtentY(0);
            setState(10, now);
        }
    }

    /**
     * State 4: with atLeftEdge or atCentre it waits for isInFrame and then enters 3; otherwise it
     * steps one tile forward, using tileHeight as the distance, and falls through 19.
     */
    private void updateDash(long now) {
        moveBy(0, 5);
        snapToTile(now);
        unmoveBy(0, 5);
        if (atLeftEdge || atCentre) {
            if (isInFrame(now)) {
                setState(3, now);
            }
        } else {
            int step = getDirection() >= 0 ? GameWorld.getTileMap().tileHeight : -GameWorld.getTileMap().tileHeight;
            setPosX(getPosX() + step);
            setState(19, now);
        }
    }

    /**
     * State 3: without footing it moves 20 forward and half a width more when blockedDown, then
     * falls. Keys 1024 and 256 turn or enter state 4.
     */
    private void updateGuard(long now) {
        moveBy(0, 5);
        snapToTile(now);
        unmoveBy(0, 5);
        if (!atCentre) {
            if (blockedDown) {
                int step = getDirection() >= 0 ? 20 : -20;
                setPosX(getPosX() + step);
            }

            if (blockedDown) {
                moveByWidth(now, true);
            }

            setState(19, now);
            return;
        }

        switch (GameWorld.touchKey) {
            default:
                break;

            case 1024:
                if (getDirection() < 0) {
                    setFlip(1);
                } else {
                    setState(4, now);
                }
                break;

            case 256:
                if (getDirection() > 0) {
                    setFlip(-1);
                } else {
                    setState(4, now);
                }
                break;

            case 64:
                GameWorld.resetKeys();
                // Returns to idle only if the collision scan over a copy of box 0 leaves blockedUp
                // clear.
                scanCollisions(getBoundsCopy(0, now), getDirection());
                if (!blockedUp) {
                    setState(0, now);
                }
                break;
        }
    }

    /**
     * Walking: key 64 enters state 5 whichever way the body faces. Releasing the forward key
     * returns to idle, yet the ground probe still runs this update and may replace that with a
     * fall.
     */
    private void updateWalk(long now) {
        if (GameWorld.touchKey == 64 && getDirection() > 0) {
            setState(5, now);
            return;
        }

        if (GameWorld.touchKey == 64 && getDirection() < 0) {
            setState(5, now);
            return;
        }

        if (!isKey(1024) && getDirection() > 0 || !isKey(256) && getDirection() < 0) {
            setState(0, now);
        }
        // moveBy and unmoveBy with the same arguments bracket snapToTile, so the footing flags are
        // refreshed around a temporary 5-unit offset.
        moveBy(0, 5);
        snapToTile(now);
        unmoveBy(0, 5);
        // With no footing flag at all, the body steps one tile forward and falls through 19.
        if (!atRightEdge && !atLeftEdge && !atCentre) {
            int step = getDirection() >= 0 ? GameWorld.getTileMap().tileHeight : -GameWorld.getTileMap().tileHeight;
            setPosX(getPosX() + step);
            setState(19, now);
        }
    }

    /**
     * Mode-0 idle: retries a swap after defeat, drops a stale chain, checks footing, then reacts
     * to one key code.
     */
    private void updateIdle(long now) {
        if (defeated) {
            defeated = !trySwapPlayer(now);
        }

        // 800 ms after the last swing ended with no new one, the chain and the combo count reset.
        if (now - lastTime > 800L && hitConfirmed) {
            lastTime = now;
            comboCount = 0;
            hitConfirmed = false;
        }
        moveBy(0, 5);
        snapToTile(now);
        unmoveBy(0, 5);
        if (!atCentre) {
            if (blockedDown) {
                moveByWidth(now, true);
            }

            setState(19, now);
            return;
        }

        switch (GameWorld.touchKey) {
            default:
                break;

            case 16:
                // A failed swap shows the button sprite for 400 ms from now; a successful one
                // hides it.
                if (!trySwapPlayer(now)) {
                    flashStartTime = now;
                } else {
                    flashStartTime = -1L;
                }
                GameWorld.resetKeys();
                break;

            case 512:
                comboStep = 0;
                // Key 512 starts a combo from step 0.
                setState(16, now);
                break;

            case 4096:
                // Key 4096 next to a side edge snaps to edgeX and edgeY facing edgeDir and enters
                // state 20; otherwise it enters state 3.
                if (hitSide) {
                    setFlip(edgeDir);
                    posX = edgeX;
                    posY = edgeY;
                    offsetX = 0;
                    setState(20, now);
                } else {
                    setState(3, now);
                }
                break;

            // A press against the facing direction only turns the body; a press in the facing
            // direction starts walking.
            case 1024:
                if (getDirection() < 0) {
                    setFlip(1);
                } else {
                    setState(1, now);
                }
                break;

            case 256:
                if (getDirection() > 0) {
                    setFlip(-1);
                } else {
                    setState(1, now);
                }
                break;

            case 64:
                if (getDirection() > 0 && GameWorld.touchKey == 32 || getDirection() < 0 && GameWorld.touchKey == 128) {
                    return;
                }

                setState(5, now);
                break;
        }
    }

    /**
     * Mode-2 dispatcher; updateStamina runs after the handler on every update, whatever the state.
     */
    private void updateInput(long now) {
        switch (index) {
            case 0:
                updateNeutral(now);
                break;

            case 1:
                updateDirectionalInput(now);
                break;

            case 11:
                if (isInFrame(now)) {
                    setState(0, now);
                }
                resolveOverlap(this, now);
                break;

            case 14:
                updateGrounded(now);
                break;

            case 15:
                updateSpecial(now);
                break;

            case 22:
                updateBounce(now);
                break;

            default:
                break;
        }

        updateStamina(now);
    }

    /**
     * Turnaround state 22: once owner.isFrameExpired(2, now) is true, the body flips, goes idle
     * and runs the neutral handler at once, so input is read in the same update.
     */
    private void updateBounce(long now) {
        if (owner.isFrameExpired(2, now)) {
            setFlip(-getDirection());
            setState(0, now);
            updateNeutral(now);
        }
    }

    /**
     * Mode-2 movement reads at most one direction key per update, in the order 1024, 256, 64,
     * 4096. It sets an acceleration of 512 horizontally or 256 vertically; with no key and both
     * speeds under 768, the body stops dead.
     */
    private void updateDirectionalInput(long now) {
        // Key bit 0x200, the 512 code, leaves movement for state 11.
        if ((GameWorld.keyState & 0x200) != 0) {
            setState(11, now);
            return;
        }

        boolean horizontal = false;
        boolean vertical = false;
        if (isKey(1024)) {
            horizontal = true;
            offsetY = 512;
        } else if (isKey(256)) {
            horizontal = true;
            offsetY = -512;
        } else if (isKey(64)) {
            vertical = true;
            offsetX = -256;
        } else if (isKey(4096)) {
            vertical = true;
            offsetX = 256;
        } else if (Math.abs(extentX) < 768 && Math.abs(extentY) < 768) {
            setState(0, now);
            offsetX = 0;
            offsetY = 0;
            extentY = 0;
            extentX = 0;
            return;
        }

        // Clamp the pressed axis, otherwise decelerate it towards rest
        if (horizontal) {
            // Horizontal speed is capped at 2560 and vertical speed at 1280, and acceleration
            // stops once the cap is reached.
            if (Math.abs(extentX) > 2560) {
                extentX = extentX <= 0 ? -2560 : 2560;
                offsetY = 0;
            }
        } else if (extentX > 768) {
            offsetY = -128;
        } else if (extentX < -768) {
            offsetY = 128;
        } else {
            offsetY = 0;
            extentX = 0;
        }
        if (vertical) {
            if (Math.abs(extentY) > 1280) {
                extentY = extentY <= 0 ? -1280 : 1280;
                offsetX = 0;
            }
        } else if (extentY > 768) {
            offsetX = -64;
        } else if (extentY < -768) {
            offsetX = 64;
        } else {
            offsetX = 0;
            extentY = 0;
        }
        // Moving against the facing direction starts turnaround state 22.
        if (extentX < 0 && getDirection() > 0 || extentX > 0 && getDirection() < 0) {
            setState(22, now);
        }

        resolveOverlap(this, now);
        if (blockedLeft) {
            // Slide around a wall corner by checking the tiles above and below the contact point
            short[] b = getBoundsCopy(frame, now);
            TileMap map = GameWorld.getTileMap();
            int midY = (b[1] + b[3]) / 2;
            int col = 0;
            if (getDirection() > 0) {
                col = (b[2] + 1) / map.tileWidth;
            } else {
                col = (b[0] - 1) / map.tileWidth;
            }
            int row = midY / map.tileHeight;
            // Reads the collision cells above and below the contact tile; row must be at least 1
            // and below the last row for these indexes to stay inside the map.
            byte above = map.collision[(row - 1) * map.mapCols + col];
            byte below = map.collision[(row + 1) * map.mapCols + col];
            boolean aboveSolid = isSet(above);
            boolean belowSolid = isSet(below);
            // When exactly one of the two cells is solid, a vertical velocity of 3 steers toward
            // the open side; when both or neither are solid, velocity is unchanged.
            if (aboveSolid && !belowSolid) {
                extentY = GeoUtil.toFixed(3);
            } else if (!aboveSolid && belowSolid) {
                extentY = GeoUtil.toFixed(-3);
            }
        }
    }

    /**
     * Mode-2 neutral: 0x1540 is the union of the movement codes 64, 256, 1024 and 4096, so any of
     * them starts state 1, and a left or right bit also sets facing.
     */
    private void updateNeutral(long now) {
        if ((GameWorld.keyState & 0x1540) != 0) {
            setState(1, now);
            if ((GameWorld.keyState & 0x100) != 0) {
                setFlip(-1);
            } else if ((GameWorld.keyState & 0x400) != 0) {
                setFlip(1);
            }

            extentY = 0;
            return;
        }

        if ((GameWorld.keyState & 0x200) != 0) {
            setState(11, now);
            resolveOverlap(this, now);
            return;
        } else {
            // With no input, a fixed vertical velocity of 256 is applied.
            extentY = 256;
            resolveOverlap(this, now);
            return;
        }
    }

    /**
     * Swaps control between the two actors. It refuses while the refilling mode is active and
     * energy is under 2000. Otherwise the other actor is placed at this position and facing, and
     * the swap happens only if that actor fits without blocking and this body has all three
     * footing flags.
     */
    private boolean trySwapPlayer(long now) {
        if (activeMode == targetMode && energy < 2000) {
            return false;
        }

        if (activeMode == 0) {
            if (GameWorld.secondaryActor == null) {
                return false;
            }

            GameWorld.secondaryActor.setPosX(getPosX());
            GameWorld.secondaryActor.setPosY(getPosY());
            GameWorld.secondaryActor.setFlip(GameWorld.playerActor.getDirection());
            // The blockedLeft, blockedRight and blockedUp flags read next come from this overlap
            // test on the other actor.
            Sprite.resolveOverlap(GameWorld.secondaryActor, now);
            if (!blockedLeft && !blockedRight && !blockedUp) {
                moveBy(0, 5);
                snapToTile(now);
                unmoveBy(0, 5);
                if (atCentre && atLeftEdge && atRightEdge) {
                    // Changing the static activeMode switches every instance to the mode-1 table
                    // from the next update.
                    activeMode = 1;
                    GameWorld.setFrame(2);
                    GameWorld.secondaryActor.changeState(22, now);
                    GameWorld.secondaryActor.setFrame(10, false);
                    // Arriving in the refilling mode stops GameWorld.flashing at once.
                    if (targetMode == activeMode) {
                        GameWorld.flashing = false;
                    }
                    return true;
                }
                return false;
            }
            return false;
        }

        if (activeMode != 1) {
            return false;
        }

        if (GameWorld.playerActor == null) {
            return false;
        }

        GameWorld.playerActor.setPosX(getPosX());
        GameWorld.playerActor.setPosY(getPosY());
        GameWorld.playerActor.setFlip(GameWorld.secondaryActor.getDirection());
        Sprite.resolveOverlap(GameWorld.playerActor, now);
        if (!blockedLeft && !blockedRight && !blockedUp) {
            moveBy(0, 5);
            snapToTile(now);
            unmoveBy(0, 5);
            if (atCentre && atLeftEdge && atRightEdge) {
                GameWorld.setFrame(3);
                activeMode = 0;
                GameWorld.playerActor.setState(0, now);
                if (targetMode == activeMode) {
                    GameWorld.flashing = false;
                }
                return true;
            }
            return false;
        }
        return false;
    }

    public final void setRecoveryTime(long value) {
        recoveryTime = value;
    }

    /**
     * Applies a hit. It returns false and ignores the hit in state 21 of modes 0 and 1, or during
     * recovery. Otherwise it opens a recovery window, lowers health through applyDefense and picks
     * a knockback by mode, state and frame. A true result means damage was applied even if the
     * pose did not change.
     */
    final boolean takeDamage(int amount, long now) {
        if (activeMode == 0 && index == 21 || activeMode == 1 && index == 21) {
            return false;
        }

        if (inRecovery) {
            return false;
        }

        inRecovery = true;
        stunStartTime = now;
        inAttack = false;
        applyDefense(amount);
        if (activeMode == 0) {
            // Frames 14 and 15 already show a hit, so only health changes.
            if (frame == 14 || frame == 15) {
                return true;
            }

            // A hit in state 17, 18 or 20 drops the body by its height and back by half its width
            // into state 21.
            if (index == 17 || index == 20 || index == 18) {
                short bounds[] = getBoundsBuffer(0, now);
                posY += GeoUtil.toFixed(bounds[3] - bounds[1]);
                if (getDirection() > 0) {
                    posX -= GeoUtil.toFixed(bounds[2] - bounds[0] >> 1);
                } else {
                    posX += GeoUtil.toFixed(bounds[2] - bounds[0] >> 1);
                }

                setState(21, now);
                setFrame(6, false);
            } else {
                setState(14, now);
                setFrame(14, false);
            }
        } else if (activeMode == 1) {
            if (frame == 8 || frame == 9) {
                return true;
            }

            setFrame(8, false);
            changeState(14, now);
        } else if (activeMode == 2) {
            setFrame(3, false);
            setState(14, now);
        }
        return true;
    }

    /**
     * Mode-1 state table: like setState, but with its own groups and launch values, and colour
     * reset to 0 except in hurt state 14, which sets it to 1. During a transition only state 24
     * gets through.
     */
    private void changeState(int newIndex, long now) {
        if (isTransitioning() && newIndex != 24) {
            return;
        }

        speed = index;
        index = newIndex;
        colour = 0;
        switch (newIndex) {
            default:
                return;

            case 0:
                stunned = false;
                setIndexAndTime(newIndex, now);
                setGroup(0, true);
                setExtentX(0);
                setExtentY(0);
                setOffsetX(0);
                break;

            case 1:
                stunned = false;
                setGroup(1, true);
                setIndexAndTime(newIndex, now);
                setExtentX(9);
                setExtentY(0);
                setOffsetX(0);
                break;

            case 15:
                setGroup(9, false);
                setExtentX(0);
                setExtentY(0);
                setOffsetX(0);
                break;

            case 17:
                setGroup(7, false);
                setExtentX(0);
                setExtentY(0);
                setOffsetX(0);
                break;

            case 18:
                setGroup(7, false);
                setExtentX(0);
                setOffsetX(0);
                break;

            case 5:
                stunned = false;
                GameWorld.touchKey = -1;
                setGroup(2, false);
                setExtentX(0);
                setExtentY(0);
                setOffsetX(0);
                break;

            case 6:
                setOffsetX(2);
                // The mode-1 launch is stronger than the mode-0 one: extentY -19 and extentX 7
                // against -14 and 6.
                setExtentX(7);
                setExtentY(-19);
                stunned = true;
                setGroup(3, true);
                break;

            case 9:
                stunned = true;
                setGroup(4, true);
                break;

            case 21:
                stunned = true;
                setGroup(4, true);
                setExtentX(0);
                setExtentY(0);
                setOffsetX(2);
                break;

            case 20:
                setGroup(7, false);
                setExtentX(0);
                setExtentY(0);
                setOffsetX(0);
                break;

            case 19:
                stunned = true;
                setGroup(4, true);
                setExtentX(0);
                setOffsetX(2);
                break;

            case 22:
                stunned = false;
                setGroup(10, false);
                setExtentX(0);
                setExtentY(0);
                setOffsetX(0);
                break;

            case 10:
                stunned = false;
                setGroup(6, false);
                offsetX = 0;
                setExtentX(0);
                setExtentY(0);
                setOffsetX(0);
                break;

            case 11:
                stunned = false;
                setGroup(11, false);
                setExtentX(0);
                setExtentY(0);
                setOffsetX(0);
                break;

            case 14:
                GameWorld.setDamageFlash(170L);
                colour = 1;
                setGroup(8, false);
                setExtentX(0);
                break;

            case 24:
                setIndexAndTime(newIndex, now);
                setGroup(0, true);
                setExtentX(0);
                setOffsetY(0);
                setExtentY(0);
                setOffsetX(0);
                break;
        }
    }

    /**
     * Mode-1 dispatcher; states 19 and 21 share updateStance.
     */
    private void updateActive(long now, Vector entities) {
        switch (index) {
            case 0:
                updateIdleState(now);
                break;

            case 11:
                updateStunState(now);
                break;

            case 1:
                updateWalkState(now);
                break;

            case 10:
                updateRunState(now);
                break;

            case 22:
                updateBlockState(now);
                break;

            case 14:
                updateGuardState(now);
                break;

            case 5:
                updateHitState(now);
                break;

            case 21:
                updateStance(now);
                break;

            case 9:
                updateJumpState(now);
                break;

            case 19:
                updateStance(now);
                break;

            case 6:
                updateFallState(now);
                break;

            case 18:
                updateCrouch(now);
                break;

            case 17:
                updateAttackState(now);
                break;

            case 20:
                updateSpecialState(now);
                break;

            case 15:
                updateSpecial(now);
                break;

            default:
                break;
        }
    }

    /**
     * Same walking rules as updateWalk, applied through changeState.
     */
    private void updateWalkState(long now) {
        if (getDirection() > 0 && GameWorld.touchKey == 64) {
            changeState(5, now);
            return;
        }

        if (getDirection() < 0 && GameWorld.touchKey == 64) {
            changeState(5, now);
            return;
        }

        if (!isKey(1024) && getDirection() > 0 || !isKey(256) && getDirection() < 0) {
            changeState(0, now);
        }
        moveBy(0, 5);
        snapToTile(now);
        unmoveBy(0, 5);
        if (!atRightEdge && !atLeftEdge && !atCentre) {
            int step = getDirection() >= 0 ? GameWorld.getTileMap().tileHeight : -GameWorld.getTileMap().tileHeight;
            setPosX(getPosX() + step);
            changeState(19, now);
        }
    }

    private void updateBlockState(long now) {
        if (isInFrame(now)) {
            changeState(0, now);
        }
    }

    /**
     * Mode-1 idle: like updateIdle but without the combo timeout or the edge drop, and key 512
     * enters state 11.
     */
    private void updateIdleState(long now) {
        if (defeated) {
            defeated = !trySwapPlayer(now);
        }
        moveBy(0, 5);
        snapToTile(now);
        unmoveBy(0, 5);
        if (!atCentre) {
            if (blockedDown) {
                moveByWidth(now, true);
            }

            changeState(19, now);
            return;
        }

        switch (GameWorld.touchKey) {
            default:
                break;

            case 16:
                if (!trySwapPlayer(now)) {
                    flashStartTime = now;
                } else {
                    flashStartTime = -1L;
                }
                GameWorld.resetKeys();
                break;

            case 512:
                changeState(11, now);
                break;

            case 1024:
                if (getDirection() < 0) {
                    setFlip(1);
                } else {
                    changeState(1, now);
                }
                break;

            case 256:
                if (getDirection() > 0) {
                    setFlip(-1);
                } else {
                    changeState(1, now);
                }
                break;

            case 64:
                if (getDirection() > 0 && GameWorld.touchKey == 32 || getDirection() < 0 && GameWorld.touchKey == 128) {
                    return;
                }

                changeState(5, now);
                break;
        }
    }

    private void updateHitState(long now) {
        if (isInFrame(now)) {
            changeState(6, now);
        }
    }

    /**
     * Mode-1 launch state 6: a head contact without blockedLeft reverses velocity; once vertical
     * velocity is zero or positive, it enters 9.
     */
    private void updateFallState(long now) {
        snapToTile(now);
        if (blockedUp && !Sprite.blockedLeft) {
            setExtentY(-getExtentY());
            changeState(9, now);
            return;
        }

        if (getExtentY() >= 0) {
            changeState(9, now);
        }
    }

    /**
     * Mode-1 state 9: a head contact sets a downward velocity of 2 and enters 19, while ground
     * contact recentres and lands in 10.
     */
    private void updateJumpState(long now) {
        snapToTile(now);
        if (blockedUp) {
            setExtentY(2);
            changeState(19, now);
        } else if (blockedDown) {
            if (!atCentre) {
                moveByWidth(now, true);
            }

            setOffsetX(0);
            setExtentY(0);
            changeState(10, now);
        }
    }

    private void updateRunState(long now) {
        resolveOverlap(this, now);
        if (isInFrame(now)) {
            if (health > 0) {
                changeState(0, now);
            } else {
                changeState(15, now);
            }
        }
    }

    /**
     * Mode-1 hurt state 14: the same choice as updateGrounded, except that a living, steady body
     * with footing always returns to idle.
     */
    private void updateGuardState(long now) {
        resolveOverlap(this, now);
        if (isInFrame(now)) {
            if (health > 0) {
                if (!stunned) {
                    if (!atCentre) {
                        moveByWidth(now, atRightEdge);
                        changeState(19, now);
                        return;
                    }

                    changeState(0, now);
                } else {
                    changeState(21, now);
                }
            } else if (stunned || !atCentre) {
                changeState(21, now);
            } else {
                changeState(15, now);
            }
        }
    }

    private void updateStunState(long now) {
        if (isInFrame(now)) {
            changeState(0, now);
        }
    }

    /**
     * Mode-1 state 17: unlike mode 0, it leaves for 18 as soon as isInFrame is false, with no
     * nearby-target check.
     */
    private void updateAttackState(long now) {
        if (!isInFrame(now)) {
            changeState(18, now);
        } else {
            switch (GameWorld.touchKey) {
                default:
                    break;

                case 4096:
                    short bounds[] = getBoundsBuffer(0, now);
                    posY += GeoUtil.toFixed(bounds[3] - bounds[1]);
                    if (getDirection() > 0) {
                        posX -= GeoUtil.toFixed(bounds[2] - bounds[0] >> 1);
                    } else {
                        posX += GeoUtil.toFixed(bounds[2] - bounds[0] >> 1);
                    }

                    changeState(19, now);
                    break;

                case 64:
                    changeState(18, now);
                    break;
            }
        }
    }

    private void updateCrouch(long now) {
        if (isInFrame(now)) {
            changeState(0, now);
        }
    }

    private void updateSpecialState(long now) {
        if (isInFrame(now)) {
            changeState(17, now);
        }
    }

    /**
     * Returns the first live entity, in list order, of type 2, 3, 4, 8 or 18 with a fillAmount
     * that is not negative, whose box 0 overlaps the player's; mode-0 state 17 returns none.
     */
    private Sprite findHitTarget(long now, Vector entities) {
        if (activeMode == 0 && index == 17) {
            return null;
        }

        // The player's box is copied into its own array so it stays intact while each target's box
        // is fetched.
        short playerBox[] = new short[4];
        System.arraycopy(getBoundsBuffer(0, now), 0, playerBox, 0, 4);
        for (int i = 0; i < entities.size(); i++) {
            Sprite target;
            if (((target = (Sprite) entities.elementAt(i)).type == 8 || target.type == 2 || target.type == 3 || target.type == 4 || target.type == 18) && target.active && !target.done && target.fillAmount >= 0) {
                short targetBox[] = target.getBoundsBuffer(0, now);
                if (GeoUtil.intersects(targetBox, playerBox)) {
                    return target;
                }
            }
        }

        return null;
    }

    /**
     * Restarts the overlay animation with every frame change.
     */
    public final void setFrame(int frameIndex, boolean flag) {
        super.setFrame(frameIndex, flag);
        if (spriteSet != null) {
            spriteSet.resetStartTime();
        }
    }

    /**
     * Draw order: a black screen during a transition, the overlay before the body on frame 19 and
     * after it otherwise, the swap-failure button for 400 ms, then the transition effects.
     */
    final void draw(Graphics graphics, long now, int dx, int dy) {
        if (transitioning) {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
        }

        // While blinking, ticks with frameTick % 6 equal to 4 or 5 are skipped, so the sprite
        // shows two thirds of the time.
        if (blinking && MainCanvas.frameTick % 6 > 3) {
            return;
        }

        int flags = getRenderFlags();
        boolean hasOverlay = frame == 19;
        if (hasOverlay && !transitioning) {
            renderEffect(graphics, now, dx, dy, flags);
        }
        super.draw(graphics, now, dx, dy);
        if (now - flashStartTime < 400L && flashStartTime != -1L) {
            GameWorld.buttonSprite.draw(graphics, 10, now, getPosX() - dx, getPosY() - dy, flags, mirrored);
        }
        renderTransition(graphics, now, getPosX() - dx, getPosY() - dy);
        if (!hasOverlay) {
            renderEffect(graphics, now, dx, dy, flags);
        }
    }

    /**
     * Mode 0 only: picks the overlay palette from difficulty, where 1 gives 0, 2 gives 1 and any
     * other value gives 2.
     */
    private void renderEffect(Graphics graphics, long now, int dx, int dy, int flags) {
        if (activeMode != 0) {
            return;
        }

        int paletteIndex = 2;
        if (difficulty == 1) {
            paletteIndex = 0;
        } else if (difficulty == 2) {
            paletteIndex = 1;
        }

        if (frame == 21) {
            dx -= swingOffset;
        }

        this.spriteSet.animation.setLevel(paletteIndex);
        // Copies owner's start time so the overlay plays in step with the body.
        spriteSet.startTime = owner.startTime;
        // Attack frames 16 and up carry a weapon overlay
        int effectFrame;
        if ((effectFrame = frame - 16) < 0) {
            return;
        }

        // Example: frame 16 draws overlay frame 1 and frame 18 draws overlay frame 3; frames past
        // 18 draw nothing.
        if (++effectFrame > 3) {
            return;
        }

        this.spriteSet.draw(graphics, effectFrame, now, getPosX() - dx, getPosY() - dy, flags, mirrored);
    }

    /**
     * Draws the combo count at the top right once it is at least 2, with digits placed from right
     * to left.
     */
    final void renderScore(Graphics graphics, long now) {
        if (comboCount < 2) {
            return;
        }

        if (lastDrawnCombo != comboCount) {
            scoreDigits.resetStartTime();
        }
        lastDrawnCombo = comboCount;
        String digits = (new StringBuffer()).append("").append(comboCount).toString();
        int yBase = 0;
        for (int i = 0; i < digits.length(); i++) {
            // Example: a count of 12 draws frame 12 for the 2 at x 139 and frame 11 for the 1 at x
            // 122, both at y 52.
            int digitFrame = (digits.charAt(digits.length() - 1 - i) - 48) + 10;
            int x = 176 - (i + 1) * 17 - 20;
            int y = yBase + 52;
            scoreDigits.draw(graphics, digitFrame, now, x, y, 0, false);
        }

        scoreDigits.draw(graphics, 20, now, 161, 52, 0, false);
    }

    // health is gone and the death animation has not ended yet
    public final boolean isDying() {
        return health <= 0 && !done;
    }

    public final boolean isSpecialReady() {
        return specialReady;
    }

    /**
     * Example: baseAttack 14 plus attackBonus 24 gives 38; a roll below the special chance doubles
     * it to 76, otherwise it becomes GeoUtil.random(19, 57).
     */
    private void rollSpecial() {
        specialReady = false;
        attackDamage = baseAttack + attackBonus;
        int roll;
        if ((roll = GeoUtil.random(0, 100)) < specialChance + specialBonus) {
            specialReady = true;
            attackDamage += attackDamage;
        } else {
            int half = attackDamage >> 1;
            int high = attackDamage + half;
            attackDamage = GeoUtil.random(half, high);
        }
    }

    /**
     * Defense is capped at 85 percent. Example: defense 20 turns a 50-point hit into 80 * 50 / 100
     * = 40. The second cheat toggle skips damage entirely.
     */
    private static void applyDefense(int amount) {
        if (MainCanvas.cheatToggles[1]) {
            return;
        }

        int appliedDefense = defense > 85 ? 85 : defense;
        amount = (100 - appliedDefense) * amount / 100;
        health -= amount;
        System.out.println((new StringBuffer()).append("Player.Calculate_Be_Hurt():").append(amount).toString());
    }

    /**
     * In camera mode 2 the run ends and the results show. Otherwise the character revives in place
     * with full stats, returns to idle in its mode's table and blinks through a 3000 ms recovery.
     */
    public final void restart(long now) {
        GameWorld.resetKeys();
        if (GameWorld.cameraMode == 2) {
            Mid.instance.endRun();
            Mid.instance.showResults();
        } else {
            blinking = true;
            inRecovery = true;
            flashStartTime = -1L;
            done = false;
            applyLevelStats(true);
            if (activeMode == 0) {
                setState(0, now);
            } else if (activeMode == 1) {
                changeState(0, now);
            } else if (activeMode == 2) {
                setState(0, now);
            }
            stunStartTime = now;
            setRecoveryTime(3000L);
        }
    }

    private void updateStats() {
        applyLevelStats(true);
    }

    /**
     * Example at level 4: baseAttack 14, defense 5 + 12 / 4 = 8, specialChance 9, maxHealth 100 +
     * 80 + 3 * 3 = 189; maxHealth is computed from defense before the 85 cap.
     */
    private void applyLevelStats(boolean resetHealth) {
        baseAttack = 10 + level;
        defense = 5 + level * 3 / 4;
        specialChance = 5 + level;
        maxHealth = 100 + level * 20 + (defense - 5) * 3;
        if (specialChance > 100) {
            specialChance = 100;
        }

        if (defense > 85) {
            defense = 85;
        }

        // Refills energy, stamina and health and stops GameWorld.flashing; setDifficulty passes
        // false to keep the current values.
        if (resetHealth) {
            energy = maxEnergy;
            GameWorld.flashing = false;
            resetStamina(GeoUtil.fromFixed(maxStamina));
            health = maxHealth;
        }

        // Example at level 4: difficulty 0 gives attackBonus 24; 1 gives 40 + 4 + 2 = 46 with
        // specialBonus 7; 2 gives 88 with 15. Any other value keeps the previous bonuses.
        switch (difficulty) {
            default:
                break;

            case 0:
                attackBonus = 20 + level;
                specialBonus = 0;
                break;

            case 1:
                attackBonus = 40 + level + (level >> 1);
                specialBonus = 7;
                break;

            case 2:
                attackBonus = 80 + (level << 1);
                specialBonus = 15;
                break;
        }
        if (defense > 85) {
            defense = 85;
        }

        if (specialChance > 100) {
            specialChance = 100;
        }
    }

    /**
     * Example: level 4 needs 220.
     */
    public static int getMaxExperience() {
        return 100 + level * 30;
    }

    /**
     * At most one level per call. Example at level 0 with 90 experience: adding 30 gives 120,
     * levels up and keeps 20. A surplus larger than the next threshold stays until the next call.
     */
    public final void addExperience(int amount) {
        experience += amount;
        int max = getMaxExperience();
        if (experience >= max) {
            experience -= max;
            levelUp();
        }
        MainCanvas.setScore(experience);
    }

    /**
     * Level is capped at 255 and saved to MainCanvas, and stats refresh with full health; a
     * level-up mid-combo in mode 0 waits for the next state change.
     */
    public final void levelUp() {
        level++;
        if (level > 255) {
            level = 255;
        }

        MainCanvas.setStage(level);
        updateStats();
        if (index == 16 && activeMode == 0) {
            levelUpPending = true;
        } else {
            startTransition();
        }
    }

    public final boolean isTransitioning() {
        return transitioning;
    }

    /**
     * Clears the deferred flag and starts the transition at most once: it restarts the animation,
     * enters state 24 in mode 1 or 23 otherwise, places the camera and calls followTarget(false).
     */
    private void startTransition() {
        levelUpPending = false;
        if (transitioning) {
            return;
        }

        // transitioning is set before the state change; setState and changeState let 23 and 24
        // through even so.
        beginTransition();
        transitionSprite.resetStartTime();
        if (activeMode == 1) {
            changeState(24, GameWorld.getTime());
        } else {
            setState(23, GameWorld.getTime());
        }
        refreshCamera();
        GameWorld.followTarget(false);
    }

    private void beginTransition() {
        transitioning = true;
        transitionTimer = 0;
    }

    /**
     * Called from draw on every frame while transitioning; transitionTimer advances by 80 per
     * draw, so the effect runs on draw count rather than on now.
     */
    private void renderTransition(Graphics graphics, long now, int dx, int dy) {
        if (!transitioning) {
            return;
        }

        transitionTimer += 80;
        int frameHeight = transitionSprite.getFrameHeight(0, transitionTimer, false);
        int drawResult = 0;
        // Alternate between a strong and a faint white tint
        int tint = (transitionTimer / 80 % 5) < 3 ? 0xccffffff : 0x33ffffff;
        // Tiles the transition frame down the 208-high screen, strong for three draws and faint
        // for two; the result of the last draw tells whether the animation has ended.
        for (int i = 0; i < 208; i += frameHeight) {
            drawResult = transitionSprite.animation.drawFrameAlpha(graphics, 0, transitionTimer, dx, i + frameHeight, 0, false, tint);
        }

        int duration = GameWorld.lvlupSprite.frameTotals[0] * 10;
        // Example with a duration of 1000: at timer 80, remaining caps to 1000 and alpha is 255;
        // at timer 800, remaining is 500 and alpha is 127.
        if (transitionTimer <= duration) {
            int y = dy - owner.getFrameHeight(frame, 0L, false) - 2;
            int remaining = duration - transitionTimer + 300;
            if (remaining > duration) {
                remaining = duration;
            }
            // Fade the level-up label out over its duration
            int alpha = 255 * remaining / duration;
            int col = (alpha & 0xff) << 24 | 0xffffff;
            GameWorld.lvlupSprite.drawFrameAlpha(graphics, 0, transitionTimer, dx, y, 0, false, col);
        }

        // A negative draw result ends the transition and returns to idle through the mode's table.
        if (drawResult < 0) {
            transitioning = false;
            if (activeMode == 1) {
                changeState(0, now);
            } else {
                setState(0, now);
            }
        }
    }

    /**
     * Stores the new difficulty in MainCanvas, where attach reads it back, and recomputes the
     * bonuses without refilling.
     */
    public final void setDifficulty(int newDifficulty) {
        if (newDifficulty == difficulty) {
            return;
        }

        MainCanvas.setCoins(newDifficulty);
        difficulty = newDifficulty;
        applyLevelStats(false);
    }

    public final int getStamina() {
        return stamina;
    }

    public final int getMaxStamina() {
        return maxStamina;
    }

    /**
     * Takes whole units and stores both values in fixed point, so stamina refills to full.
     */
    private void resetStamina(int amount) {
        maxStamina = GeoUtil.toFixed(amount);
        stamina = GeoUtil.toFixed(amount);
    }

    /**
     * Mode 2 only, once per update, and skipped while GameWorld.pendingSpawn is set. Overlapping
     * any type 34 sprite refills 160 per update up to maxStamina; otherwise stamina drains.
     */
    private void updateStamina(long now) {
        if (GameWorld.pendingSpawn != -1) {
            return;
        }

        boolean onStamp = false;
        for (int i = 0; i < GameWorld.enemies.size(); i++) {
            ActiveSprite hit;
            if ((hit = (ActiveSprite) GameWorld.enemies.elementAt(i)).type == 34) {
                short playerBox[] = new short[4];
                System.arraycopy(getBoundsBuffer(0, now), 0, playerBox, 0, 4);
                short targetBox[] = hit.getBoundsBuffer(0, now);
                if (GeoUtil.intersects(playerBox, targetBox)) {
                    onStamp = true;
                }
            }
        }

        if (onStamp) {
            stamina += 160;
            if (stamina > maxStamina) {
                stamina = maxStamina;
            }

            GameWorld.mirrored = false;
            GameWorld.flashing = false;
        } else {
            // Once stamina runs out, health drains every update
            if (stamina < 0) {
                int damage;
                // Example: maxHealth 189 costs 4 per update; below 40 it still costs at least 1.
                if ((damage = maxHealth / 40) == 0) {
                    damage = 1;
                }

                health -= damage;
                if (health < 0) {
                    // Health below zero starts state 15 and a recovery window, so takeDamage
                    // ignores further hits.
                    setState(15, now);
                    GameWorld.flashing = false;
                    inRecovery = true;
                    stunStartTime = now;
                } else {
                    GameWorld.flashing = true;
                }
            } else {
                GameWorld.flashing = false;
                // Drains toFixed(80) / 400 per update.
                stamina -= GeoUtil.toFixed(80) / 400;
            }

            GameWorld.mirrored = true;
        }
    }
}
