/*
 * Runs one enemy sprite: drawing, per-tick behaviour and reactions to hits. attach reads
 * per-instance settings from points into patrol bounds, health (fillAmount), attack weights and
 * timings. update sends kind 5 to updateState, a small fixed cycle, and kinds 2 to 4 to updateAll,
 * which runs the handler for the current state index, then applies the pending frame group and
 * velocity. setState is the one place a transition sets velocities and animation group, and it
 * keeps the previous index in speed. onAttacked feeds onHit and onDamage, which arm the hit-effect
 * and damage-number animations drawn by draw, so setSprites must be called before draw or any hit.
 */
package veldator.template;

import javax.microedition.lcdui.Graphics;

import com.nokia.mid.ui.DirectGraphics;

public class Enemy extends Sprite  {
    /**
     * Plays the hit effect; the frame is hitValue, and its clock restarts in onHit.
     */
    private  AnimationPlayer2 bodySprite = null;
    /**
     * Plays the damage digits: frames 0–9 are plain digits and frames 10–19 are used while
     * bonusAvailable is set.
     */
    private  AnimationPlayer2 countSprite = null;

    public final void setSprites(AnimationPlayer2 body, AnimationPlayer2 count) {
        bodySprite = body;
        countSprite = count;
    }

    // Draws the enemy and hit effect
    void draw(Graphics graphics, long frameTime, int cameraX, int cameraY) {
        // Apply variant-based color tinting
        switch (type) {
            // Kinds 2 and 3 take their tint from variant, but only for variants 0 to 2; variant 3
            // keeps whatever colour it already had.
            case 2:
            case 3:
                switch (variant) {
                    case 0: case 1: case 2: colour = variant; break;
                }
                break;
            default:
                switch (type) {
                    case 5:
                        // Kind 5 is not drawn in updateState's states 0 and 4, the steps before it
                        // enters and after it has left the view.
                        if (index == 0 || index == 4) return; // skip drawing certain states
                        break;
                }
        }

        // Hidden on every other draw while blinking
        if (blinkCount > 0 && (blinkCount-- + blinkPhase) % 2 == 0) return;

        // Draw base sprite
        super.draw(graphics, frameTime, cameraX, cameraY);

        // Entries 1 and 3 of bounds buffer 0 give the vertical offset for the effect: half their
        // difference, so 40 and 0 give 20.
        short[] hitbox = getBoundsBuffer(0, frameTime);

        // Draw hit effect sprite if active
        if (flagged) {
            // The effect is drawn unflipped while isBehind reports the player behind, and mirrored
            // horizontally otherwise.
            if (isBehind(getActiveSource())) {
                bodySprite.draw(graphics, hitValue, frameTime,
                        getPosX() - cameraX,
                        getPosY() - cameraY + ((hitbox[1] - hitbox[3]) >> 1), 0,
                        false);
            } else {
                bodySprite.draw(graphics, hitValue, frameTime,
                        getPosX() - cameraX,
                        getPosY() - cameraY + ((hitbox[1] - hitbox[3]) >> 1),
                        DirectGraphics.FLIP_HORIZONTAL,
                        false);
            }
        }

        // Digits are drawn after the effect, so they sit on top of it.
        drawDigits(graphics, frameTime, cameraX, cameraY);

        // Reset flag after effect is finished
        if (bodySprite.isFrameExpired(hitValue, frameTime)) {
            // flagged is cleared only once the effect's frame has expired, and only then can onHit
            // arm a new effect; hits before that leave hitValue unchanged.
            flagged = false;
        }
    }

    // Draws animated damage numbers
    final void drawDigits(Graphics graphics, long frameTime, int cameraX, int cameraY) {
        int value = damage;
        // Stays -1 when nothing is drawn, which skips the expiry check at the end.
        int digit = -1; // first digit, used for effect timing
        int tens = 0;
        int offset = 15;

        // Reset animation if damage value changed since last frame
        if (lastDamage != damage) {
            // Any change of damage since the last draw restarts the digit clock, so a second hit
            // during display restarts the numbers.
            countSprite.resetStartTime();
        }

        // Updated on every call, so a change is seen only on the first draw after it.
        lastDamage = damage;

        if (showDamage && damage > 0) {

            // Bonus digits use the second set of ten frames and wider 20-pixel spacing instead of
            // 15.
            if (bonusAvailable) {
                tens = 10;
                offset = 20;
            }

            short[] box = getBoundsBuffer(0, frameTime);
            // damage is positive here, so the string has no sign; 340 gives "340", drawn at x
            // offsets 0, 15 and 30 with frames 3, 4 and 0.
            String output = "" + value; // convert int to string
            // With "340" this is 3, the frame whose expiry ends the display.
            digit = output.charAt(0) - '0'; // extract first digit for effect timing

            // Draw each digit of the damage value
            for (int i = 0; i < output.length(); i++) {
                // The y offset is the full difference of entries 1 and 3, twice the hit effect's
                // offset.
                countSprite.draw(
                    graphics,
                    (output.charAt(i) - '0') + tens, // digit frame index
                    frameTime,
                    getPosX() - cameraX + i * offset, // X offset
                    getPosY() - cameraY + (box[1] - box[3]), // Y offset
                    0,
                    false
                );
            }
        }

        // Stop showing digits once their animation finishes
        if (digit > 0 && countSprite.isFrameExpired(digit, frameTime)) {
            // The first digit of a positive number is 1 to 9, so this check runs on every draw
            // that showed digits.
            countSprite.resetStartTime();
            // Clearing this lets onDamage start the digits again on the next hit.
            showDamage = false;
        }
    }


    /**
     * Set by onFlag.
     */
    boolean hitPending = false;
    /**
     * True while the hit effect plays; onHit ignores new hits until draw clears it.
     */
    boolean flagged = false;
    /**
     * True while damage digits are shown; set by onDamage and cleared by drawDigits.
     */
    boolean showDamage = false;
    /** Current hit effect frame index */
    int hitValue = 0;
    /**
     * Set by states 7 and 10 and cleared by state 11; while set, onAttacked does not force state
     * 2.
     */
    public boolean knockedDown = false;

    /**
     * The last amount given to onDamage; lastDamage is the value seen by the previous drawDigits
     * call.
     */
    private int damage  = 0;
    private int lastDamage = 0;
    /**
     * Patrol limits: spawn x minus points[2] and spawn x plus points[3].
     */
    private int lowerBound;
    private int upperBound;
    /**
     * Direction of the current patrol leg, toggled each time a leg ends.
     */
    private boolean headingLeft = true;
    /**
     * Milliseconds spent idle before switching to patrol; attach sets 2000.
     */
    protected long stateTimer;
    public int variant = 0;
    /**
     * Four weights read by chooseAttack; attach fills only entries 1 and 3 from points.
     */
    public byte[] attackWeights;
    /**
     * Passed to takeDamage for melee hits and copied into projectile damage.
     */
    protected int attackId;
    /**
     * isTargetInRange uses detectRange when the player is behind and attackRange otherwise.
     */
    private int detectRange;
    private int attackRange;
    /**
     * Milliseconds to wait in state 28 (kinds 2/3) or offscreen in state 4 (kind 5).
     */
    private int waitTime;
    /**
     * Passed to GeoUtil.chance to choose state 28 over state 5 when the target is seen.
     */
    private int chanceRoll;
    /**
     * Y position restored when kind 5 returns to state 0.
     */
    private int snapY;
    /**
     * Damage gathered toward the 800 threshold in onAttacked.
     */
    private int comboA = 0;
    /**
     * Time the combo threshold was crossed; starts the 300 ms window in updateAll.
     */
    private long lastHitTime;
    private boolean comboActive = false;
    /**
     * Attack index 0–3 picked by chooseAttack; -1 until the first pick.
     */
    private byte chosenAttack = -1;
    /**
     * Makes startSkill run only once, the first time health reaches zero.
     */
    private boolean summoned = false;
    /**
     * Player x captured when attack 2 starts; updateAttack ends the dash within 36 px of it.
     */
    public int lastTargetX = 0;
    /**
     * Start time of state 30; updateAll leaves the state 3000 ms after it.
     */
    private long stateStartTime;
    /**
     * Time of the most recent setState call; state 31 ends 3000 ms after it.
     */
    private long lastStateTime;
    /**
     * Copied from the player on each hit; picks the bonus digit frames and spacing.
     */
    private boolean bonusAvailable = false;
    /**
     * Updates spent in the current state; updateAll resets it on every state change.
     */
    int tick = 0;
    /**
     * Blink settings from setBlink, used by draw to hide alternate frames.
     */
    private int blinkPhase;
    private int blinkCount;

    public Enemy(int kind) {
        super(kind);
    }

    /**
     * Runs once when the enemy is placed, reading its settings from points by fixed index.
     */
    void attach(long now, AnimationPlayer2 sprite) {
        super.attach(now, sprite);
        // Saved before moveToStart may move the enemy, and read again after it.
        snapY = getPosY();

        switch (type) {
            case 2:
            case 3:
                // Movement bounds
                setFlip(-1);
                setIndexAndTime(0, now);

                // -1 means no range on that side; spawn x 200 with points[2]=40 and points[3]=-1
                // gives bounds 160 to 200.
                if (points[2] == -1) points[2] = 0;
                if (points[3] == -1) points[3] = 0;

                lowerBound = getPosX() - points[2];
                upperBound = getPosX() + points[3];

                stateTimer = 2000;

                target = points[0];


                // Entries 0 and 2 stay 0, so with non-negative weights chooseAttack picks 1 or 3,
                // or 0 when both are zero.
                attackWeights = new byte[4];
                attackWeights[1] = (byte) points[6];
                attackWeights[3] = (byte) points[8];


                // fillAmount is health, reduced by onDamage; a negative setting falls back to 700.
                fillAmount = points[9];
                if(fillAmount < 0){
                fillAmount = 700;
                }


                variant = points[10];

                attackId = points[11];


                if (variant == -1){

                    variant = 0;
                }


                // Adjust detection based on variant
                switch (variant) {
                    case 0:
                        detectRange = 120; attackRange = 0; waitTime = 500;
                        chanceRoll = 50;
                    break;
                    case 1:
                        detectRange = 120;
                        attackRange = 48;
                        waitTime = 400; chanceRoll = 30;
                    case 2:
                    case 3:
                        detectRange = 120;
                        attackRange = 48;
                        waitTime = 400; chanceRoll = 30;
                    break;
                }

                // For frame groups 0, 1 and 11 the enemy moves to its start point and snapY is
                // taken again.
                if ((this.frame == 11) || (this.frame == 1) || (this.frame == 0)) {
                    moveToStart(now);
                    snapY = getPosY();
                }
            break;

            case 5:
                // Kind 5 starts inactive with 300 health, a wait from points[2], and a 12 px range
                // for dropping its projectile.
                active = false;
                fillAmount = 300;
                target = points[0];
                waitTime = points[2];
                attackId = points[3];
                detectRange = 192;
                attackRange = 12;
                index=0;
                setFrame(0, true);
            break;
        }
    }

    /**
     * Kinds other than 2 to 5 are not updated here.
     */
    public void update(long now) {

        switch (type) {
            case 5:
                updateState(now);
            break;

            case 2:
            case 3:
            case 4:
                updateAll(now);
            break;
        }
    }

    public final void updateState(long now) {
        // group starts as the current frame; handlers may change it, and the end applies only a
        // real change.
        group = frame;

        switch (index) {
            case 0:
                // On overlapping the trigger rect it faces the player, gets speed 12 and is placed
                // 40 px outside the view on its own side; view x bounds 100..340 with the enemy
                // right of the player give x 380.
                if (overlaps(getActiveSource(), rect, now)) {
                    alignDirection(getActiveSource());
                    setExtentX(12);
                    short[] bounds = GameWorld.getViewBounds();

                    if (getPosX() > getActiveSource().getPosX()) {
                        setPosX(bounds[2] + 40);
                    }
                    if (getPosX() < getActiveSource().getPosX()) {
                        setPosX(bounds[0] - 40);
                    }
                    index = 1;
                    setGroup(0, true);
                    break;
                }
                // Without a trigger, an active enemy is deactivated once it is out of view.
                if (active&&!GameWorld.isVisible(this, now)) {
                    active = false;
                }
            break;

            case 1:
                // Drops one 1002 projectile when the horizontal gap falls under attackRange (12),
                // then moves on.
                int distanceX = getActiveSource().getPosX() - getPosX();
                if (Math.abs(distanceX) < attackRange) {
                    index = 2;
                    spawnProjectile(now, 1002);
                }
            break;

            case 2:
                // One-tick step: keep speed 12 and switch to group 1.
                setExtentX(12);
                index = 3;
                setGroup(1, true);
                break;

            case 3:
                // Once out of view it stops and enters state 4; it stays active only while it
                // still overlaps the trigger.
                if (!GameWorld.isVisible(this, now)) {
                    setExtentX(0);
                    setExtentY(0);
                    setOffsetX(0);
                    setIndexAndTime(4, now);
                    if (!overlaps(getActiveSource(), rect, now)) {
                        active = false;
                    }
                }
            break;

            case 4:
                // After waitTime ms it goes back to snapY and state 0, ready to trigger again.
                if (now - startTime > waitTime) {
                    setPosY(snapY);
                    index = 0;
                    setGroup(0, true);
                }
            break;
        }

        if (group != frame) {
            setFrame(group, mirrored);
        }

        // Position moves by the extents each tick; then offsetY feeds extentX and offsetX feeds
        // extentY, so extentY -12 with offsetX 4 gives steps -12, -8, -4, 0, 4.
        if ((extentX != 0) || (extentY != 0)) {
            posX += extentX;
            posY += extentY;
        }
        extentX += offsetY;
        extentY += offsetX;
    }

    // Picks the next attack from the weighted table
    private void chooseAttack() {
        // Entries equal to -1 are left out of the total and the scan.
        int total = 0;
        for (int i = 0; i < 4; i++) {
            if (attackWeights[i] != -1) {
                total += attackWeights[i];
            }
        }
        if (total == 0) {
            chosenAttack = 0;
            return;
        }
        // Weights 0,3,0,1 give total 4: rolls 1–3 pick attack 1 and roll 4 picks attack 3.
        int roll = GeoUtil.random(1, total);
        int sum = 0;
        for (int i = 0; i < 4; i++) {
            if (attackWeights[i] != -1) {
                sum += attackWeights[i];
                if (roll <= sum) {
                    chosenAttack = (byte) i;
                    return;
                }
            }
        }
    }

    public final boolean isTargetInRange(long now) {
        PlayerCharacter target = getActiveSource();
        // A player in state 17 is never in range.
        if (target != null && target.index != 17) {
            switch (type) {
                case 2:
                case 3:
                case 4:
                    // Player states 6, 9 and 19 are also out of range for kinds 2 to 4.
                    switch (target.index) {
                        case 6:
                        case 9:
                        case 19:
                            return false;
                    }
                         // Needs under 10 px of vertical gap and a distance within the range for
                         // the player's side, then a clear path between the y entries 1 of both
                         // bounds buffers.
                         if(Math.abs(target.getPosY() - getPosY()) < 10 &&
                                 (distanceTo(target, now) <= (isBehind(target) ? detectRange : attackRange))){

                            short[] targetRect = getBoundsBuffer(0, now);
                            short myStart = targetRect[1];
                            targetRect = target.getBoundsBuffer(0, now);
                            short targetStart = targetRect[1];
                            if (GameWorld.isPathClear(getPosX(), myStart, target.getPosX(), targetStart)) {
                                return true;
                            }
                        }
                break;

            case 5:
                // Kind 5 needs distance under 192 and the player's y more than 60 greater than its
                // own.
                if(distanceTo(target, now)<detectRange&&target.getPosY()-getPosY()>60){
                    return true;
                }

            break;
        }
        }
        return false;
    }


    final void updateIdle(long now) {
        // Separates overlapping sprites before checking for the target.
        Sprite.resolveOverlap(this, now);
        if (isBehind(getActiveSource())) {
            // When the player is behind, this edge-flag combination keeps it idle without looking
            // for the target.
            if ((!Sprite.atLeftEdge && Sprite.atRightEdge || Sprite.blockedLeft)) return;
        }
            if (isTargetInRange(now)) {

                // Seeing the target leads to state 28 (wait) or directly to state 5 (chase).
                setState(GeoUtil.chance(chanceRoll) ? 28 : 5, now);
                return;
            }
            // After stateTimer ms idle (2000 by default) it starts patrolling.
            if (now - startTime <= stateTimer) return;
                setState(1, now);

    }


    final void updatePatrol(long now) {
        if (isTargetInRange(now)) {
            setState(GeoUtil.chance(chanceRoll) ? 28 : 5, now);
            return;
        }
        // A span of 3 px or less is too small to walk; bounds 200..202 with x 201 snap x to 200.
        if (Math.abs(upperBound - lowerBound) <= 3
                && upperBound < getPosX() + 3 && lowerBound > getPosX() - 3) {
            setPosX(lowerBound);
        }
        // If it is outside a bound and still moving outward, it turns back at speed 3.
        if (getPosX() < lowerBound && getDirection() < 0) {
            setFlip(-getDirection());
            setExtentX(3);
            return;
        }
        if (getPosX() > upperBound && getDirection() > 0) {
            setFlip(-getDirection());
            setExtentX(3);
            return;
        }
        // Left leg: snapToTile refreshes the static edge flags, and the leg ends when the next
        // step would pass lowerBound or the flags block it, then it idles.
        if (headingLeft && getPosX() >= lowerBound) {
            setFlip(-1);
            setGroup(1, true);
            setExtentX(3);
            snapToTile(now);
            if (getPosX() - 3 < lowerBound || !Sprite.atLeftEdge || Sprite.blockedLeft) {
                headingLeft = !headingLeft;
                setState(0, now);
            }
            return;
        }
        // Right leg, the mirror of the left leg, checking the same edge flags.
        if (!headingLeft && getPosX() <= upperBound) {
            setFlip(1);
            setGroup(1, true);
            setExtentX(3);
            snapToTile(now);
            if (getPosX() + 3 > upperBound || !Sprite.atLeftEdge || Sprite.blockedLeft) {
                headingLeft = !headingLeft;
                setExtentX(0);
                setState(0, now);
            }
        }
    }


    final void updateAttack(long now) {
        switch (type) {
            case 2:
            case 3:

                switch (chosenAttack) {

                    // Attacks 0 and 1 hurt the player while isAligned holds; when isInFrame
                    // reports true, variant 3 goes to state 30 and others to state 9 with the
                    // combo cleared.
                    case 0:
                    case 1:
                        if (isAligned(now)) {
                            getActiveSource().takeDamage(attackId, now);
                        }
                        if (isInFrame(now)) {
                            if (variant == 3) {
                                setState(30, now);
                                return;
                            }
                            setState(9, now);
                            comboA = 0;
                            comboActive = false;
                        }
                        break;
                    // Attack 2 is a dash that deals damage only once it has reached group 15.
                    case 2:
                        if (frame == 15) {
                            if (isAligned(now)) {
                                getActiveSource().takeDamage(attackId, now);
                            }
                            if (isInFrame(now)) {
                                if (variant == 3) {
                                    setState(30, now);
                                    return;
                                }
                                setState(9, now);
                                comboA = 0;
                                comboActive = false;
                                return;
                            }
                        }
                        // Within 36 px of the captured or current player x the dash stops and
                        // switches to group 15.
                        if (Math.abs(getPosX() - lastTargetX) < 36
                            || Math.abs(getPosX() - getActiveSource().getPosX()) < 36) {
                            setExtentX(0);
                            if (frame != 15) {
                                setGroup(15, false);
                            }
                        }
                        break;
                    case 3:
                        // tick is 0 on the first update in this state, so the 1000 projectile
                        // spawns on the second update.
                        if (tick == 1) {
                            spawnProjectile(now, 1000);
                        }
                        tick++;
                        if (isInFrame(now)) {
                            setState(0, now);
                            comboA = 0;
                            comboActive = false;
                        }
                break;
            }
        }
    }


    final void updateRecover(long now) {
        // Leaves recovery at once if the edge flags from snapToTile show no centre support or a
        // block on the right.
        snapToTile(now);
        if (!Sprite.atCentre || Sprite.blockedRight) {
            setIndexAndTime(2, 0);
            setState(0, now);
            return;
        }
        // Once the player is no longer behind, it turns to face them and idles.
        if (!isBehind(getActiveSource())) {
            alignDirection(getActiveSource());
            setState(0, now);
            return;
        }
        if (now - startTime > 1000) {
            setState(0, now);
        }
    }


    final void updateChase(long now) {
        PlayerCharacter target = getActiveSource();
        // Losing the target ends the chase.
        if (!isTargetInRange(now)) {
            setState(0, now);
            return;
        }


        switch (type) {
            case 2:
            case 3:
            // Each attack has a distance band: too far moves toward with group 1, too close backs
            // off with group 13, and inside the band it starts the attack in state 4.
            switch (chosenAttack) {
                        case 0:
                        if (distanceTo(target, now) > 12) {
                            if (frame != 1) {
                                setGroup(1, true);
                            }
                            // Only the sign of extentX changes; its size stays the one set on
                            // entering the state.
                            setExtentX(Math.abs(getExtentX()));
                        } else {
                            if (distanceTo(target, now) < 0) {
                                if (frame != 13) {
                                    setGroup(13, true);
                                }
                                setExtentX(-Math.abs(getExtentX()));
                            } else {
                                setState(4, now);
                            }
                        }
                        break;
                        case 1:
                           if (distanceTo(target, now) > 12) {
                            if (frame != 1) {
                                setGroup(1, true);
                            }
                            setExtentX(Math.abs(getExtentX()));
                        } else {
                            if (distanceTo(target, now) < 0) {
                                if (frame != 13) {
                                    setGroup(13, true);
                                }
                                setExtentX(-Math.abs(getExtentX()));
                            } else {
                                setState(4, now);
                            }
                        }

                        break;

                        case 2:
                        if (distanceTo(target, now) > 72) {
                            if (frame != 1) {
                                setGroup(1, true);
                            }
                            setExtentX(Math.abs(getExtentX()));
                        } else {
                            if (distanceTo(target, now) < 36) {
                                if (frame != 13) {
                                    setGroup(13, true);
                                }
                                setExtentX(-Math.abs(getExtentX()));
                            } else {
                                // Attack 2 starts only when the distance is above 56 and at most
                                // 72; from 36 to 56 the current motion carries on.
                                if (distanceTo(target, now) > 56 && distanceTo(target, now) < 88) {
                                    setState(4, now);
                                }
                            }
                        }
                        break;

                        case 3:
                        // Attack 3 starts only between 48 and 60 px.
                        if (distanceTo(target, now) > 60) {
                            if (frame != 1) {
                                setGroup(1, true);
                            }
                            setExtentX(Math.abs(getExtentX()));
                        } else {
                            if (distanceTo(target, now) < 48) {
                                if (frame != 13) {
                                    setGroup(13, true);
                                }
                                setExtentX(-Math.abs(getExtentX()));
                            } else {
                                setState(4, now);
                            }
                        }
                        break;
            }
            break;
        }

        alignDirection(target);
        snapToTile(now);
        // After facing the target and snapping, it stops chasing when the edge flags block the
        // current motion: atLeftEdge is checked when not moving away, atRightEdge when moving
        // away.
        if ((!Sprite.atLeftEdge && !isMovingAway())||
                (!Sprite.atRightEdge && isMovingAway())
                || Sprite.blockedLeft
                || Sprite.blockedRight) {
            setState(0, now);
        }

    }

     private boolean isMovingAway() {
        // True when speed and facing have opposite signs: extentX -3 facing +1 gives -3, so moving
        // away.
        return (getExtentX() * getDirection() < 0);
    }

    /**
     * Builds a Debris by id and adds it to GameWorld.effects; other ids add nothing.
     */
    private void spawnProjectile(long now, int debrisId) {
        Debris effect;
        switch (debrisId) {
            // Id 1000 starts at entry 0 of the bounds buffer, halfway between entries 1 and 3, and
            // moves at 15 horizontally.
            case 1000:
                effect = new Debris(debrisId);
                effect.attach(now, new AnimationPlayer2(GameWorld.weaponSprites[0]));
                short[] bounds = getBoundsBuffer(0, now);
                effect.setPosX(bounds[0]);
                effect.setPosY((bounds[1] + bounds[3]) >> 1);
                effect.alignDirection(getActiveSource());
                effect.setExtentX(15);
                effect.setExtentY(0);
            break;

            case 1002:
                // Id 1002 uses the owner's animation and carries attackId as its damage.
                effect = new Debris(debrisId);
                effect.attach(now, new AnimationPlayer2(owner.animation));
                effect.damage = this.attackId;

                bounds = getBoundsBuffer(0, now);
                // Random offset from 0 to twice attackRange (0–24 px for kind 5), made negative
                // when the enemy is at or right of the player, so it lands on the player's side.
                int distance = GeoUtil.random(0, attackRange * 2);
                if (getPosX() >= getActiveSource().getPosX()) {
                    distance = -distance;
                }
                effect.setPosX(getPosX() + distance);
                effect.setPosY(bounds[3]);
                effect.alignDirection(getActiveSource());
                // Starts at entry 3 of the bounds buffer and moves 8 per tick vertically.
                effect.setExtentY(8);
            break;

            default:
                return;
        }
        GameWorld.effects.addElement(effect);
    }


    final void updateWait(long now) {
        // State 28 ends after waitTime ms, and chasing begins.
        if (now - startTime > waitTime) {
            setState(5, now);
        }
    }


    final void updateAlert(long now) {
        // Zero health sends it straight to the knockback state 10.
        if (fillAmount <= 0) {
            setState(10, now);
            return;
        }
        if (isInFrame(now)) {
            alignDirection(getActiveSource());
            // When isInFrame reports true it faces the player; variant 3 then enters state 30 and
            // the others state 0.
            setState(variant == 3 ? 30 : 0, now);
        }
    }


    final void updateFlinch(long now) {
        snapToTile(now);

        // State 10 changes to 27 once the enemy is blocked from below.
        if (Sprite.blockedDown) {
            setState(27, now);

        }
    }


    final void updateDodge(long now) {
        snapToTile(now);

        // State 7 moves to 8 once vertical speed turns positive or it is blocked above.
        if (extentY > 0 || Sprite.blockedUp) {
            setState(8, now);

        }
    }


    final void updateBlock(long now) {

        snapToTile(now);

        // Hitting something above cancels upward speed.
        if (Sprite.blockedUp && extentY < 0) {
            setExtentY(0);
        }

        // Blocked below while centred, it goes to state 27.
        if (Sprite.blockedDown && Sprite.atCentre) {
            setState(27, now);

        }
    }


    final void updateJump(long now) {


        // State 27 moves to 11 once isInFrame reports true and the enemy is blocked below.
        if (isInFrame(now)) {
            snapToTile(now);
            if (Sprite.blockedDown) {
               setState(11, now);
            }
        }
    }


    final void updateEvade(long now) {
        Sprite.resolveOverlap(this, now);
        if (isInFrame(now)) {
            // State 11 leads to the death state 3 at zero health, otherwise to state 12.
            setState(fillAmount <= 0 ? 3 : 12, now);
        }
    }


    final void updateRest(long now) {

        if (isInFrame(now)) {

            setState(0, now);
        }
    }

    private void startSkill(long now) {

        // Spawns debris 1001 with an amount that rises by variant: GeoUtil.random(2,3), (3,5),
        // (5,8), (6,8); any other variant passes 0.
        switch (type) {
            case 2:
            case 3:
            int kind = 0;

            if(variant==0){
                kind = GeoUtil.random(2, 3);
            }else if(variant==1){
                kind = GeoUtil.random(3, 5);
            }else if(variant==2){
                kind = GeoUtil.random(5, 8);
            }else if(variant==3){
                kind = GeoUtil.random(6, 8);
            }



                Debris.spawnDebris(now, this, 1001, kind);
            break;
        }
    }

    final void updateDeath(long now) {
        if (isInFrame(now)) {
            // done is set once isInFrame reports true in the death state.
            done = true;

        }
    }

    // Registers this enemy as the player's nearest target on its side
    final void claimTarget() {
        // The view check uses positions converted by GeoUtil.fromFixed; the distances below use
        // raw posX and posY.
        int x = GeoUtil.fromFixed(posX);
        int y = GeoUtil.fromFixed(posY);
        if (x >= GameWorld.viewBounds[0] && x <= GameWorld.viewBounds[2]
                && y >= GameWorld.viewBounds[1] && y <= GameWorld.viewBounds[3]) {
            PlayerCharacter player = getActiveSource();
            // The player has one slot per side; this enemy takes the left slot when its posX is
            // smaller than the player's.
            Sprite current = posX < player.posX ? player.leftTarget : player.rightTarget;
            // The holder stays when it is at least as close as this enemy, so ties keep the
            // current holder.
            if (current != null
                    && GeoUtil.length(player.posX - current.posX, player.posY - current.posY)
                    <= GeoUtil.length(player.posX - posX, player.posY - posY)) {
                return;
            }
            if (posX < player.posX) {
                player.leftTarget = this;
                return;
            }
            player.rightTarget = this;
        }
    }

    /**
     * Phase 0 with count 5 checks the sums 5,4,3,2,1, so draw is hidden on the second and fourth
     * calls.
     */
    final void setBlink(int phase, int count) {
        blinkPhase = phase;
        blinkCount = count;
    }

    final void setState(int newIndex, long now) {
        // The previous state is kept in speed; states 27 and 30 read it to vary their entry.
        speed = this.index;
        this.index = newIndex;
        this.lastStateTime = now;
        switch (this.index) {
            // State 0 stops all motion and velocity change before going idle.
            case 0:
                setExtentX(0);
                setExtentY(0);
                setOffsetX(0);
                if (type == 2 || type == 3) {
                    setGroup(0, true);
                }
                setIndexAndTime(0, now);
                return;
            case 1:
                if (type == 2 || type == 3) {
                    setExtentX(3);
                    setGroup(1, true);
                }
                setIndexAndTime(1, now);
                return;
            // Only kinds 2 and 3 switch to group 2; other kinds show their current group again.
            case 2:
                if (type == 2 || type == 3) {
                    if (isBehind(getActiveSource())) {}
                    this.group = 2;
                }
                setExtentX(0);
                setFrame(this.group, false);
                return;
            case 3:
                setExtentX(0);
                setOffsetX(0);
                setExtentY(0);
                if (type == 2 || type == 3) {
                    setGroup(4, false);
                }
                setFrame(this.group, mirrored);
                return;
            case 4:
                // State 4 picks the animation group for chosenAttack; attack 2 also records the
                // player's x for the dash stop test.
                switch (type) {
                    case 2:
                    case 3:
                        switch (chosenAttack) {
                            case 0:
                                setExtentX(0);
                                setGroup(5, false);
                                break;
                            case 1:
                                setExtentX(0);
                                setGroup(12, false);
                                break;
                            case 2:
                                lastTargetX = getActiveSource().getPosX();
                                setExtentX(8);
                                setGroup(14, true);
                                break;
                            case 3:
                                setExtentX(0);
                                setGroup(16, false);
                                break;
                            default:
                                return;
                        }
                        break;
                }
                return;
            case 5:
                // Every entry to chase picks a new attack for kinds 2 and 3.
                alignDirection(getActiveSource());
                setExtentY(0);
                setOffsetX(0);
                if (type != 2 && type != 3) {
                    return;
                }
                chooseAttack();
                this.group = 1;
                setFrame(this.group, true);
                setExtentX(3);
                return;
            case 7:
                // Thrown up at -10 with offsetX 2 pulling it down by 2 each tick, facing
                // unmirrored.
                knockedDown = true;
                this.group = 6;
                setOffsetX(2);
                setExtentY(-10);
                mirrored = false;
                setFrame(this.group, mirrored);
                return;
            case 8:
                setExtentX(0);
                setGroup(7, true);
                return;
            case 9:
                setIndexAndTime(9, now);
                if (type != 2 && type != 3) {
                    return;
                }
                setGroup(13, true);
                setExtentX(-3);
                return;
            case 10:
                // Knockback: horizontal speed from GeoUtil.random(6), made negative when
                // isLeftOf(player) is true, with -12 vertical speed and 4 per-tick pull; kinds 2
                // and 3 also blink for 5 draws.
                knockedDown = true;
                if (type == 2 || type == 3) {
                    setGroup(10, false);
                    setBlink(0, 5);
                }
                extentX = isLeftOf(getActiveSource()) ? -GeoUtil.random(6) : GeoUtil.random(6);
                setExtentY(-12);
                setOffsetX(4);
                return;
            case 11:
                knockedDown = false;
                setExtentX(0);
                setOffsetX(0);
                setExtentY(0);
                if (type != 2 && type != 3) {
                    return;
                }
                setGroup(8, false);
                return;
            case 12:
                setGroup(9, false);
                return;
            case 27:
                // A 500 ms camera shake; when coming from state 10 the horizontal speed becomes
                // GeoUtil.random(2) with its old sign, and it bounces at -8.
                GameWorld.setCameraShake(500L);
                if (speed == 10) {
                    extentX = extentX < 0 ? -GeoUtil.random(2) : GeoUtil.random(2);
                }
                setOffsetX(2);
                setExtentY(-8);
                if (type != 2 && type != 3) {
                    return;
                }
                setGroup(8, false);
                return;
            case 28:
                setExtentX(0);
                setOffsetX(0);
                setExtentY(0);
                setIndexAndTime(28, now);
                if (type == 2 || type == 3) {
                    setGroup(0, true);
                }
                alignDirection(getActiveSource());
                return;
            // State 29 continues into 31 so that it also stops horizontal motion.
            case 29:
                this.group = 17;
                setFrame(this.group, false);
                // falls through
            case 31:
                setExtentX(0);
                return;
            case 30:
                // Coming from state 2 it shows group 0, otherwise group 18.
                if (speed == 2) {
                    this.group = 0;
                    setFrame(this.group, true);
                } else {
                    this.group = 18;
                    setFrame(this.group, false);
                }
                setExtentX(0);
                // Resetting only when over 4500 ms old means the timer restarts on entry, since
                // updateAll sets it to 0 on leaving.
                if (now - stateStartTime > 4500L) {
                    stateStartTime = now;
                }
                return;
            default:
                return;
        }
    }

    public final void onDamage(int value) {

        // Health can go below zero; updateAll and other handlers treat anything at or below 0 as
        // dead.
        fillAmount -= value;

        damage = value;

        bonusAvailable = false;

        // The bonus look mirrors the player's isSpecialReady at the moment of this hit.
        bonusAvailable = Sprite.getActiveSource().isSpecialReady();


        // Starts the digits only when they are not showing; a hit during display changes damage
        // instead, which drawDigits turns into a restart.
        if(damage > 0 && !showDamage){
            showDamage = true;
            countSprite.resetStartTime();
        }
    }


    public final void onHit(int type) {

        // The first hit picks the effect frame; later hits wait until draw clears flagged.
        if (!flagged) {
            hitValue = type;
            flagged = true;
            bodySprite.resetStartTime();
        }
    }

    public final void onFlag(int type) {
        if (!hitPending) {
            hitPending = true;
        }
    }


    public final void updateAll(long now) {
        // Compared at the end to reset tick on any state change.
        int oldIndex = index;
        group = frame;

        // Combo damage window expires after 300 ms
        if (comboActive && now - lastHitTime > 300) {
            comboA = 0;
            comboActive = false;
        }


        // Only a living enemy with the player in range competes for the player's target slots.
        if (fillAmount > 0) {
            if (isTargetInRange(now)) {
                claimTarget();
            }
        }

        // Runs startSkill once, on the first update with zero health.
        if(fillAmount<=0&&!summoned){
            summoned = true;
            startSkill(now);
        }

        // State indexes without a case here, such as 6 or 13 to 26, do nothing this tick.
        switch (index) {
            case 0:
                updateIdle(now);
            break;

            case 1:
                updatePatrol(now);
            break;

            case 2:
                updateAlert(now);
            break;

            case 3:
                updateDeath(now);
            break;

            case 4:
                updateAttack(now);
            break;

            case 5:
                updateChase(now);
            break;

            case 7:
                updateDodge(now);
            break;

            case 8:
                updateBlock(now);
            break;

            case 9:
                updateRecover(now);
            break;

            case 10:
                updateFlinch(now);
            break;

            case 11:
                updateEvade(now);
            break;

            case 12:
                updateRest(now);
            break;

            case 27:
                updateJump(now);
            break;

            case 28:
                updateWait(now);
            break;

            case 29:
                 if(isInFrame(now)){
                  setState(0, now);
              }
            break;

            case 30:
                // State 30 lasts 3000 ms from stateStartTime; clearing it makes the next
                // setState(30) restart the timer.
                if(now - stateStartTime > 3000){
                    setState(0, now);
                    stateStartTime = 0;
                }
            break;

            case 31:
                // State 31 ends 3000 ms after the last setState call.
                if(now - lastStateTime > 3000){
                    setState(0, now);
                }
            break;
        }

        if(oldIndex != index){
        tick = 0;
    }

        if (group != frame) {
            setFrame(group, mirrored);
        }

         if ((extentX != 0) || (extentY != 0)) {
            // Unlike updateState, movement here goes through nudge; the same crossed
            // offset-to-extent update follows.
            nudge(this.extentX, this.extentY, now);
         }
         extentX += offsetY;
         extentY += offsetX;
    }

    public boolean onAttacked(int kind, int amount, int extra, long now) {
        // Damage doubles while the player's special is ready and gains half again when the player
        // is not behind: 100 becomes 200, then 300.
        if (getActiveSource().specialReady) {
            amount <<= 1;
        }
        if (!isBehind(getActiveSource())) {
            amount += amount >> 1;
        }
        // Only kinds 2 to 4 react; every kind gets true back.
        if (type == 2 || type == 4 || type == 3) {
            onHit(0);
            onDamage(amount);
            // Kind 100 hits skip combo counting.
            if (kind != 100) {
                if (!comboActive) {
                    // Enough combo damage knocks the enemy into a counter state
                    comboA += amount;
                    // Over 800 combo damage opens the 300 ms window and, if still alive, sends the
                    // enemy into chase.
                    if (comboA > 800) {
                        comboA = 0;
                        comboActive = true;
                        this.lastHitTime = now;
                        if (fillAmount > 0) {
                            setState(5, now);
                            return true;
                        }
                    }
                } else if (fillAmount > 0) {
                    // While the window is open, hits to a living enemy return here and skip the
                    // stagger below.
                    return true;
                }
            }
            // Kind 0 and 100 hits stagger the enemy into state 2 unless it is knocked down or
            // already in state 2.
            if ((kind == 0 || kind == 100) && !knockedDown && index != 2) {
                setState(2, now);
            }
        }
        return true;
    }
}
