/*
 * Plays one action of a sprite sheet against a caller-supplied clock, keeping only the time of the
 * first draw so later calls measure elapsed time from it. Size, clip-box and hit-box queries use
 * that same elapsed time, or zero before the first draw, and resetStartTime makes the next draw
 * restart the timeline.
 */
package veldator.template;

import javax.microedition.lcdui.Graphics;
import veldator.j2me.graphics.SpriteSheet;

public final class AnimationPlayer2 {

	public SpriteSheet animation;
	// -1 until the first draw sets it
	public long startTime;

	public AnimationPlayer2(SpriteSheet animation) {
		this.animation = animation;
		startTime = -1L;
	}

	/**
	 * The elapsed time passed to drawFrame is zero on the first call after construction or a
	 * reset.
	 */
	public final int draw(Graphics g, int action, long currentTime, int x, int y, int transform, boolean loop) {
		if (-1L == startTime) {
			startTime = currentTime;
		}

		return animation.drawFrame(g, action, currentTime - startTime, x, y, transform, loop);
	}

	public final void resetStartTime() {
		startTime = -1L;
	}

	public final int getFrameWidth(int action, long currentTime, boolean loop) {
		return animation.getFrameWidth(animation.getPixelIndex(action, startTime == -1L ? 0L : currentTime - startTime, loop));
	}

	public final int getFrameHeight(int action, long currentTime, boolean loop) {
		return animation.getFrameHeight(animation.getPixelIndex(action, startTime == -1L ? 0L : currentTime - startTime, loop));
	}

	public final short[] getFrameData(long currentTime, int action, boolean loop) {
		int frameIndex;
		if (!animation.hasClipBoxes()) {
			return null;
		}

		if (startTime == -1L) {
			if ((frameIndex = animation.getPixelIndex(action, 0L, loop)) >= 0) {
				return animation.clipBoxes[frameIndex];
			}

			// A negative frame index falls back to the sheet's first clip box rather than indexing
			// out of range.
			return animation.clipBoxes[0];
		}

		if ((frameIndex = animation.getPixelIndex(action, currentTime - startTime, loop)) >= 0) {
			return animation.clipBoxes[frameIndex];
		}

		return animation.clipBoxes[0];
	}

	public final short[] getFrameBuffer(long currentTime, int action, boolean loop) {
		int frameIndex;
		if (!animation.hasHitBoxes()) {
			return null;
		}

		if (startTime == -1L) {
			frameIndex = animation.getPixelIndex(action, 0L, loop);
		} else {
			frameIndex = animation.getPixelIndex(action, currentTime - startTime, loop);
		}

		if (frameIndex < 0) {
			// A negative frame index gives a fresh zeroed four-element array, unlike the clip-box
			// query, which reuses entry 0.
			return new short[4];
		}

		return animation.hitBoxes[frameIndex];
	}

	public final boolean isFrameExpired(int action, long currentTime) {
		// Before the first draw nothing has played, so the action never counts as expired.
		if (startTime == -1L) {
			return false;
		}
		// elapsed time is compared in units of 10 ms
		if ((currentTime - startTime) / 10L >= animation.frameTotals[action]) {
			return true;
		}

		return false;
	}
}
