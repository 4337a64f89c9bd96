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

	public final int draw(Graphics g, int frame, long currentTime, int x, int y, int anchor, boolean mirror) {
		if (-1L == startTime) {
			startTime = currentTime;
		}

		return animation.drawFrame(g, frame, currentTime - startTime, x, y, anchor, mirror);
	}

	public final void resetStartTime() {
		startTime = -1L;
	}

	public final int getFrame(int frame, long currentTime, boolean mirror) {
		return animation.getFrameWidth(animation.getPixelIndex(frame, startTime == -1L ? 0L : currentTime - startTime, mirror));
	}

	public final int getFrameFlag(int frameID, long currentTime, boolean mirror) {
		return animation.getFrameHeight(animation.getPixelIndex(frameID, startTime == -1L ? 0L : currentTime - startTime, mirror));
	}

	public final short[] getFrameData(long currentTime, int frameId, boolean mirror) {
		int frameIndex;
		if (!animation.hasClipBoxes()) {
			return null;
		}

		if (startTime == -1L) {
			if ((frameIndex = animation.getPixelIndex(frameId, 0L, mirror)) >= 0) {
				return animation.clipBoxes[frameIndex];
			}

			return animation.clipBoxes[0];
		}

		if ((frameIndex = animation.getPixelIndex(frameId, currentTime - startTime, mirror)) >= 0) {
			return animation.clipBoxes[frameIndex];
		}

		return animation.clipBoxes[0];
	}

	public final short[] getFrameBuffer(long currentTime, int actionId, boolean mirror) {
		int frameId;
		if (!animation.hasHitBoxes()) {
			return null;
		}

		if (startTime == -1L) {
			frameId = animation.getPixelIndex(actionId, 0L, mirror);
		} else {
			frameId = animation.getPixelIndex(actionId, currentTime - startTime, mirror);
		}

		if (frameId < 0) {
			return new short[4];
		}

		return animation.hitBoxes[frameId];
	}

	public final boolean isFrameExpired(int actionId, long currentTime) {
		if (startTime == -1L) {
			return false;
		}
		// elapsed time is compared in units of 10 ms
		if ((currentTime - startTime) / 10L >= animation.frameTotals[actionId]) {
			return true;
		}

		return false;
	}
}
