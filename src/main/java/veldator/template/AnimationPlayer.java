/*
 * Plays a scripted cutscene from a PageData template, where each track drives one actor through a
 * list of timed keyframes. update converts real time into 70 ms ticks, steps each track's keyframe
 * index forward, and rebuilds a rasterized path between the current and next keyframe.
 * applyKeyframe picks a point on that path, and paint draws the actor there. Text queued by
 * keyframes is shown through DialogScreen between those steps. A skip choice or key bit jumps
 * every actor to its final keyframe state.
 */
package veldator.template;

import javax.microedition.lcdui.Graphics;

import com.nokia.mid.ui.DirectGraphics;

/**
 * Sequentially updates all animation tracks, applying keyframes, handling dialog prompts,
 * and allowing skip/end conditions. Maintains camera follow for tracks targeting the world map.
 */
public final class AnimationPlayer {

    // --- State ---
    public int tick;
    /**
     * Length of the cutscene in ticks, taken from template.count; update returns false once tick
     * reaches it.
     */
    public int duration;
    public PageData template;
    public boolean paused;
    /**
     * pausedTotal builds up pause spans so they are subtracted from elapsed time; startTime is -1
     * until the first update call.
     */
    public long startTime, pauseTime, pausedTotal;

    // Per-track motion tracking
    public byte[] keyIndex;          // current interpolation source index per track
    public short[] pointIndex;       // current path index within track’s precalculated path
    public short[][][] paths;        // precalculated interpolation points per segment
    public int[] steps;              // path points per tick for each track
    public int[] segmentDurations;   // each segment’s duration

    // Value trackers + pending UI elements
    private int pendingTextIndex = -1;     // text queued by the camera track
    private int pendingDialogIndex = -1;   // text queued by the other tracks
    private int textX = -1, textY = -1;    // values passed along with the queued text

    /**
     * Passed through to DialogScreen.show so the dialog can draw on the canvas.
     */
    MainCanvas host;

    public AnimationPlayer(PageData data, int level, MainCanvas host) {
        this.host = host;
        template = data;
        this.startTime = -1;
        duration = template.count;
        tick = -1;

        // Allocate per-track state
        steps = new int[template.items.length];
        paths = new short[template.items.length][][];
        keyIndex = new byte[template.items.length];
        pointIndex = new short[template.items.length];
        segmentDurations = new int[template.items.length];

        // -1 marks a track whose first keyframe time has not been reached; applyKeyframe and paint
        // skip such tracks.
        for (int i = 0; i < keyIndex.length; i++) keyIndex[i] = -1;
        pausedTotal = 0;
    }

    // ---------------- Update Logic ----------------

    /**
     * Advances animation tracks based on current real time.
     * Handles dialog triggers, user input, and ends playback at duration or early cancel.
     */
    public final boolean update(long realTime) {
        // Set on every call, even while paused, so the world camera stays under cutscene control.
        GameWorld.freezeCamera = true;
        // Returning true while paused keeps the cutscene alive without advancing time.
        if (paused) return true;

        if (startTime == -1) startTime = realTime;
        // Example: 1400 ms after start with no pauses gives tick 20; the division truncates toward
        // zero.
        tick = (int) ((realTime - (startTime + pausedTotal)) / 70L); // 70ms/tick

        // === Process all tracks ===
        for (int track = 0; track < template.items.length; track++) {
            InputState[] frames = template.items[track].parts;
            byte curIdx;
            // Several keyframes can be passed in one call if a frame was slow. The loop keeps
            // going while the next keyframe's start (getMaximum) is at or before tick.
            while ((curIdx = keyIndex[track]) < frames.length - 1 && tick >= frames[curIdx + 1].getMaximum()) {

                keyIndex[track]++;
                byte idx = keyIndex[track];

                // Queue dialog/text from specific tracks
                if (template.items[track].actorType == 0) {
                    pendingTextIndex = frames[idx].getTextIndex();
                    textX = frames[idx].getAnchor();
                } else {
                    pendingDialogIndex = frames[idx].getTextIndex();
                    textX = frames[idx].getAnchor();
                    textY = frames[idx].getMinimum();
                }

                // Path for movement tracks
                if (idx < frames.length - 1) {
                    // The path holds the cells between this keyframe's (count, offset) point and
                    // the next one's. segmentDurations spans the two start ticks. Example: 31
                    // points over 10 ticks gives steps 3 by integer division.
                    paths[track] = LineRaster.lineCells(frames[idx].getCount(), frames[idx].getOffset(),
                                                        frames[idx + 1].getCount(), frames[idx + 1].getOffset());
                    segmentDurations[track] = frames[idx + 1].getMaximum() - frames[idx].getMaximum();
                    steps[track] = paths[track].length / (frames[idx + 1].getMaximum() - frames[idx].getMaximum());
                } else {
                    // Last frame → static
                    paths[track] = new short[1][2];
                    paths[track][0][0] = (short) frames[idx].getCount();
                    paths[track][0][1] = (short) frames[idx].getOffset();
                    steps[track] = 0;
                }

                // Each new segment restarts at its first point until applyKeyframe recomputes the
                // index.
                pointIndex[track] = 0;

                InputState frame = frames[idx];
                Sprite target = GameWorld.findActor(template.items[track].actorId);

                if (frame.isDeactivateActor()) target.active = false;
                if (frame.isPlaceActor()) {
                    int oldX = target.getPosX(), oldY = target.getPosY();
                    // posX and posY are stored in fixed point via GeoUtil.toFixed. The collision
                    // rect is moved by the whole-unit difference from the old position.
                    target.posX = GeoUtil.toFixed(frame.getCount());
                    target.posY = GeoUtil.toFixed(frame.getOffset());
                    GeoUtil.translate(target.rect, frame.getCount() - oldX, frame.getOffset() - oldY);
                }
                // Stopping at a text-bearing keyframe lets its dialog appear before any later
                // keyframes of this track are applied. The remaining keyframes are handled on the
                // next call.
                if (frame.getTextIndex() > 0) break;
            }
            applyKeyframe(template.items[track], track);
        }

        // === Dialog Overlays ===
        int userChoice = 2;
        // If both kinds of text are queued, both dialogs show in turn, and the second one's return
        // value decides userChoice.
        if (pendingTextIndex > 0) {
            // paused is set only while the dialog call runs, and resume clears it afterwards.
            pause(realTime);
            userChoice = DialogScreen.show(8, 4,
                MainCanvas.texts[pendingTextIndex].toCharArray(),
                "".toCharArray(), MainCanvas.font, host, 17, textX, textY);
            resume(realTime);
            pendingTextIndex = -1;
        }
        if (pendingDialogIndex > 0) {
            pause(realTime);
            userChoice = DialogScreen.show(8, 4,
                MainCanvas.texts[pendingDialogIndex].toCharArray(),
                "".toCharArray(), MainCanvas.font, host, 17, textX, textY);
            resume(realTime);

            // The x and y values are cleared only after the other-track dialog; the camera-track
            // branch leaves them set.
            textX = textY = pendingDialogIndex = -1;
        }

        // === End conditions ===
        if (userChoice == 3 || (GameWorld.keyState & 0x4000) != 0) {
            // Immediate skip to end state
            for (int track = 0; track < template.items.length; track++) {
                for (int k = 0; k < template.items[track].parts.length; k++) {
                    InputState kf;
                    if ((kf = template.items[track].parts[k]).isDeactivateActor()) {
                        GameWorld.findActor(template.items[track].actorId).active = false;
                    } else if (kf.isPlaceActor()) {
                        Sprite s = GameWorld.findActor(template.items[track].actorId);
                        int ox = s.getPosX(), oy = s.getPosY();
                        s.posX = GeoUtil.toFixed(kf.getCount());
                        s.posY = GeoUtil.toFixed(kf.getOffset());
                        GeoUtil.translate(s.rect, kf.getCount() - ox, kf.getOffset() - oy);
                    }
                }
            }
            // The camera is handed back to the world, and the tile cache is rebuilt with the force
            // flag for the new position.
            GameWorld.followTarget(false);
            GameWorld.tileMap.updateCache(GameWorld.cameraX, GameWorld.cameraY, true);
            return false;
        }

        // Returns true while the cutscene should keep running.
        return tick < duration;
    }

    /**
     * Applies movement interpolation for a track, updates camera for map-focused tracks,
     * and advances pointIndex within segment.
     */
    private void applyKeyframe(FrameSet track, int index) {
        // The track has not reached its first keyframe yet, so there is nothing to apply.
        if (keyIndex[index] == -1) return;

        // Interpolate point index
        if (keyIndex[index] == track.parts.length - 1) {
            pointIndex[index] = 0;
        } else {
            // Linear position along the segment. Example: the segment starts at tick 10 and lasts
            // 20 ticks over a 41-point path, so at tick 20 the index is 10*40/20 = 20.
            pointIndex[index] = (short) ((tick - track.parts[keyIndex[index]].getMaximum()) *
                                         (paths[index].length - 1) / segmentDurations[index]);
        }

        // Camera-follow logic (for map view)
        if (track.actorType == 0) {
            // The view origin is placed 88 and 104 units up and left of the path point before
            // clamping.
            GameWorld.cameraX = paths[index][pointIndex[index]][0] - 88;
            GameWorld.cameraY = paths[index][pointIndex[index]][1] - 104;

            // Apply bounds clamps
            GameWorld.cameraX = GameWorld.cameraX < GameWorld.mapMinX ? GameWorld.mapMinX : GameWorld.cameraX;
            GameWorld.cameraX = GameWorld.cameraX > GameWorld.mapWidth ? GameWorld.mapWidth : GameWorld.cameraX;
            GameWorld.cameraY = GameWorld.cameraY + GameWorld.viewHeight > GameWorld.mapHeight
                ? GameWorld.mapHeight - GameWorld.viewHeight : GameWorld.cameraY;

            // The second set of clamps bounds both axes to mapMin plus map size minus view size.
            // It runs after the first set, so it decides the final camera value.
            if (GameWorld.cameraX < GameWorld.mapMinX) GameWorld.cameraX = GameWorld.mapMinX;
            if (GameWorld.cameraX + GameWorld.viewWidth > GameWorld.mapMinX + GameWorld.mapWidth)
                GameWorld.cameraX = GameWorld.mapMinX + GameWorld.mapWidth - GameWorld.viewWidth;
            if (GameWorld.cameraY < GameWorld.mapMinY) GameWorld.cameraY = GameWorld.mapMinY;
            if (GameWorld.cameraY + GameWorld.viewHeight > GameWorld.mapMinY + GameWorld.mapHeight)
                GameWorld.cameraY = GameWorld.mapMinY + GameWorld.mapHeight - GameWorld.viewHeight;

            // The force flag is true only on tick 0, so the first frame rebuilds the whole cache.
            GameWorld.tileMap.updateCache(GameWorld.cameraX, GameWorld.cameraY, tick == 0);
        }
    }

    // ---------------- Rendering ----------------

    public final void paint(Graphics g, int camX, int camY, long time) {
        for (int track = 0; track < template.items.length; track++) {
            InputState[] frames = template.items[track].parts;
            FrameSet trackRef;
            byte idx;
            // Camera tracks have no sprite to draw, and tracks without a started keyframe or a
            // cell are skipped.
            if ((trackRef = template.items[track]).actorType == 0 ||
                (idx = keyIndex[track]) <= -1 || template.cells[track] == null) continue;

            int drawX = paths[track][pointIndex[track]][0] - camX;
            int drawY = paths[track][pointIndex[track]][1] - camY;

            boolean isMap = (MainCanvas.subState == 0);
            boolean visible = !frames[idx].isHidden();

            if (visible) {
                Sprite sprite = GameWorld.findActor(trackRef.actorId);
                InputState frame = trackRef.parts[idx];

                // Type 1 sprites draw themselves at their own position. They are moved to the path
                // point for the draw and then put back, so their world position does not change.
                if (sprite.type == 1) {
                    int frameId = frame.getSpriteFrame();
                    // lastIndex is one value shared by all tracks. setFrame runs only when the
                    // frame id differs from the last one set by any track.
                    if (lastIndex != frameId) {
                        sprite.setFrame(frameId, isMap);
                        lastIndex = frameId;
                    }
                    sprite.setFlip(frame.isMirrored() ? -1 : 1);

                    int oldX = sprite.getPosX(), oldY = sprite.getPosY();
                    sprite.setPosX(paths[track][pointIndex[track]][0]);
                    sprite.setPosY(paths[track][pointIndex[track]][1]);

                    sprite.draw(g, time, camX, camY);

                    sprite.setPosX(oldX);
                    sprite.setPosY(oldY);
                } else if (sprite.type == 35) {
                    // Type 35 is always drawn at the fixed screen point 88, 208, whatever its path
                    // position.
                    template.cells[track].draw(g, frame.getSpriteFrame(), time, 88, 208, 0, true);
                } else {
                    if (sprite.type == 2) {
                        Enemy e = (Enemy) sprite;
                        // Enemy sprites pick the cell animation level from their variant before
                        // drawing.
                        template.cells[track].animation.setLevel(e.variant);
                    }
                    template.cells[track].draw(g, frame.getSpriteFrame(), time, drawX, drawY,
                        frame.isMirrored() ? DirectGraphics.FLIP_HORIZONTAL : 0, isMap);
                }
            }
        }

        // Icon overlay, drawn only while subState is 0
        if (MainCanvas.subState == 0)
            MainCanvas.drawCardIcons(g, 16);
    }

    // ---------------- UI Helpers ----------------
    private void pause(long t) {
        // Records when the pause began; resume adds the span since then to pausedTotal.
        pauseTime = t;
        paused = true;
    }

    private void resume(long t) {
        // Must follow a matching pause call, otherwise the stale pauseTime would be added in.
        pausedTotal += t - pauseTime;
        paused = false;
    }

    // ---------------- State ----------------
    int lastIndex = -1;
}
