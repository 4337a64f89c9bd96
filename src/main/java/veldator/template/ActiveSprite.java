/*
 * ActiveSprite runs level objects whose behaviour is picked by the integer type. The objects
 * include moving hazards, breakable objects, tile blocks that open and close, hint zones, stage
 * gates and camera triggers. attach unpacks the type's parameters from points into fields. Each
 * tick, update sends the sprite to a per-type routine that steps a small state machine held in
 * index (and phase for types 7 and 12), moves the sprite and damages the player or nearby enemies.
 * draw hides the sprite or adds overlays by type. checkEnter and checkLeave switch active on and
 * off as the sprite enters or leaves the view, and several routines reach through parent to unlock
 * or reset a linked sprite.
 */
package veldator.template;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ActiveSprite extends Sprite {

	/**
	 * Index into MainCanvas.texts for the hint of types 17 and 32. attach stores params[1] + 1, so
	 * a parameter of -1 gives 0, which updateTalk treats as no hint.
	 */
	private int hintIndex;

	/**
	 * Stage-gate code of two decimal digits, row then column, both 1-based. For example 23 unlocks
	 * card (1, 2), and a parameter of -1 becomes 11, which is card (0, 0).
	 */
	public byte cellCode;

	MainCanvas canvas;

	/**
	 * Defaults to 10; attach overwrites it for types 21, 22 and 23.
	 */
	public int damage = 10;

	/**
	 * Copied into GameWorld.cameraAccel when a type-35 trigger in frame 2 fires.
	 */
	private int cameraAccel;

	/**
	 * Starting velocity of a type-6 wanderer, restored each time it resumes after resting.
	 */
	private int homeX, homeY;

	boolean movingForward;

	/**
	 * For the linear movers these are absolute position limits. For type 21 they are angle limits.
	 */
	int rangeMin;
	int rangeMax;

	/**
	 * Pivot of the type-21 orbit, taken from the sprite's position at attach.
	 */
	int centerX, centerY;
	int angle;
	int angleStep;

	int pointCount;

	/**
	 * Radii of the orbit chain points: 7, 14, 21 and so on.
	 */
	int[] radii;

	int[] pointXs;

	int[] pointYs;

	/**
	 * 0 makes a type-7/12 object breakable; 1 makes a type-7 object that starts in frame 3 act as
	 * a pickup.
	 */
	private int phase;

	public ActiveSprite(int type, MainCanvas mainCanvas) {
		super(type);
		canvas = mainCanvas;
		persistent = true;
	}

	/**
	 * The meaning of each points entry depends on type, so every case reads its own layout. The
	 * base attach runs first so that points and the position are already set.
	 */
	final void attach(long time, AnimationPlayer2 anim) {

		super.attach(time, anim);
		short[] params = points;
		switch (type) {
		case 6:
			// A first parameter of 1 selects vertical motion. params[1] is the speed, and
			// params[2] and params[3] are the distances allowed below and above the current
			// position. For example, posY 100 with {1, 3, 20, 40} moves at 3 between 80 and 140.
			if (params[0] == 1) {
				movingForward = false;
				homeX = 0;
				homeY = params[1];
				setExtentY(params[1]);
				setExtentX(0);
				rangeMin = getPosY() - params[2];
				rangeMax = getPosY() + params[3];
			} else {
				homeX = params[1];
				homeY = 0;
				setExtentX(params[1]);
				setExtentY(0);
				movingForward = true;
				rangeMin = getPosX() - params[2];
				rangeMax = getPosX() + params[3];
			}
			// Starts the wanderer in its moving state 1.
			setIndexAndTime(1, time);
			setFrame(1, true);
			break;
		case 7:
		case 12:
			fillAmount = 100;
			index = 0;
			phase = 0;
			if ((type == 7) && (frame == 3)) {
				phase = 1;
			}
			if (type == 7) {
				target = params[0];
			}
			break;
		case 17:
		case 32:
			index = 0;
			hintIndex = params[1] + 1;
			break;
		case 19:
			if (params[0] == -1) {
				cellCode = 11;
			} else {
				cellCode = (byte) (params[0] & 0xff);
			}
			index = 0;
			break;
		case 21:
			frame = 2;
			centerX = getPosX();
			centerY = getPosY();

			movingForward = true;

			// The swing starts at the upper angle limit with movingForward true, so the angle
			// first decreases.
			rangeMax = params[3];
			rangeMin = params[2];
			angle = rangeMax;

			pointCount = params[0];
			angleStep = params[1];

			radii = new int[pointCount];
			pointXs = new int[pointCount];
			pointYs = new int[pointCount];

			for (int i = 0; i < pointCount; i++) {
				// With pointCount 3 the radii are 7, 14 and 21, and updateOrbit places the sprite
				// itself at 28.
				radii[i] = 7 * (i + 1);
			}
			damage = params[4];

			break;
		case 22:
			if (params[0] == 1) {
				movingForward = false;

				setExtentY(params[1]);
				setExtentX(0);
				rangeMin = getPosY() - params[2];
				rangeMax = getPosY() + params[3];
			} else {
				setExtentX(params[1]);
				setExtentY(0);
				movingForward = true;
				rangeMin = getPosX() - params[2];
				rangeMax = getPosX() + params[3];
			}
			damage = params[4];

			break;
		case 23:
			active = false;
			target = params[0];
			delay = params[1];
			damage = params[2];
			break;
		case 24:
			active = false;
			delay = params[0];
			index = 0;
			setFrame(0, true);
			// group keeps the closed frame so updatePatrol can restore it. fillTiles then marks
			// the sprite's bounds at the start, with the flag true as used when a block closes.
			group = frame;
			fillTiles(getBoundsBuffer(0, 0L), 64, true);
			break;
		case 25:
		case 26:
			setFrame(0, true);
			target = params[0];
			break;
		case 27:
			active = false;
			delay = params[0];
			index = 0;
			group = frame;
			fillTiles(getBoundsBuffer(0, time), 64, true);
			break;
		case 29:
			setExtentX(params[1]);
			setExtentY(0);
			movingForward = true;
			rangeMin = getPosX() - params[2];
			rangeMax = getPosX() + params[3];
			// A non-positive parameter gives the default of 200 hit points.
			fillAmount = params[0] > 0 ? params[0] : 200;
			setIndexAndTime(1, time);
			setFrame(0, true);
			break;
		case 35:
			cameraAccel = params[0];
			break;
		case 36:
			target = params[0];
			break;
		}
	}

	public final void update(long time) {
		PlayerCharacter playerCharacter = getActiveSource();

		switch (type) {
		case 6:
			updateWander(time);
			break;
		case 7:
		case 12:
			updateDetect(time, playerCharacter);
			break;
		case 14:
			updateNext(time, playerCharacter);
			break;
		case 15:
			checkGoal(time);
			break;
		case 17:
		case 32:
			updateTalk(time);
			break;
		case 19:
			updateStageGate(time, playerCharacter);
			break;
		case 21:
			updateOrbit(time);
			break;
		case 22:
			updateBounce(time);
			break;
		case 23:
			updateTimed(time);
			break;
		case 24:
			updateTrigger(time);
			break;
		case 25:
			handleState(time, 0);
			break;
		case 26:
			handleState(time, 1);
			break;
		case 27:
			updatePatrol(time);
			break;
		case 29:
			updateChase(time);
			break;
		case 35:
			// Frame 2 switches the camera to follow at the player's height and sets done, so it
			// fires only once. Any other frame resets cameraMode to 0 on each touch.
			if (Sprite.touchesArea(time, playerCharacter, this)) {
				if (frame == 2) {
					GameWorld.cameraMode = 2;
					GameWorld.setViewTarget(GameWorld.targetX,
							playerCharacter.getPosY());
					GameWorld.followTarget(true);
					GameWorld.cameraVelocityY = GeoUtil
							.toFixed(GameWorld.cameraY);
					GameWorld.cameraAccel = cameraAccel;
					done = true;
				} else {
					GameWorld.cameraMode = 0;

				}
			}
			break;
		case 36:
			releaseParent(time);
			break;
		}

	}

	/**
	 * Type 36: once isInFrame reports true, it frees the parent, turns the parent toward the
	 * player and retires itself.
	 */
	private void releaseParent(long time) {
		if (isInFrame(time)) {
			if (parent != null) {
				parent.locked = false;
				parent.alignDirection(getActiveSource());
			}
			active = false;
			done = true;
		}
	}

	/**
	 * i is 0 for type 25 and 1 for type 26. In state 0 the sprite waits for a hit while activeMode
	 * is 0 and the line from its mid-height to the player's mid-height is clear. State 1 waits for
	 * the animation, then holds frame 2. Only type 25 also moves an idle parent to its state 1
	 * with the next frame.
	 */
	private void handleState(long t, int i) {
		switch (index) {
		case 0:
			if ((PlayerCharacter.activeMode == 0)
					&& ((Sprite.hits(t, getActiveSource(), this)))) {

				short[] a = getBoundsBuffer(0, t);
				int midY = (a[1] + a[3]) >> 1;

				short[] b = getActiveSource().getBoundsBuffer(0, t);
				int playerMidY = (b[1] + b[3]) >> 1;
				if (GameWorld.isPathClear(getPosX(), midY, getActiveSource()
						.getPosX(), playerMidY)) {
					index = 1;
					setFrame(1, false);
				}
			}

			break;
		case 1:
			if (isInFrame(t)) {
				index = 2;
				setFrame(2, true);

				if (parent == null) {
					return;
				}
				ActiveSprite parentSprite = (ActiveSprite) parent;
				if ((i == 0) && (parentSprite.index == 0)) {

					parentSprite.index = 1;
					parentSprite.frame = parentSprite.frame + 1;
					parentSprite.setFrame(parentSprite.frame, false);
				}
			}
			break;
		}
	}

	/**
	 * Type 27 block. Nothing here leaves state 0; handleState sets a parent's index to 1. State 1
	 * opens the tiles after the animation. State 2 waits delay milliseconds, then plays the
	 * closing frame. State 3 closes the tiles and resets the parent.
	 */
	private void updatePatrol(long time) {

		switch (index) {
		case 0:
			break;
		case 1:
			if (isInFrame(time)) {
				Sprite.fillTiles(getBoundsCopy(group, time), 64,
						false);

				index = 2;
				startTime = time;
			}
			break;
		case 2:
			if ((time - startTime) > delay) {
				index = 3;
				frame = frame + 1;
				setFrame(frame, false);
			}
			break;
		case 3:
			if (isInFrame(time)) {
				index = 0;

				// push the player out of the closing block
				while (touches(getActiveSource(), time)) {
					// Each step moves the player 4 units, in fixed point, the way the player
					// faces, until they no longer touch the block.
					getActiveSource().posX += (getActiveSource().getDirection() > 0 ? GeoUtil
							.toFixed(4)
							: -GeoUtil.toFixed(4));
				}

				Sprite.fillTiles(getBoundsCopy(group, time), 64,
						true);

				// group is the frame saved at attach, so the block returns to its closed look.
				setFrame(group, false);

				Sprite parentSprite = (ActiveSprite) parent;
				parentSprite.index = 0;
				parentSprite.setFrame(0, true);
			}
			break;
		}
	}

	/**
	 * Type 24: state 0 arms when the player overlaps rect and opens the tiles after delay. State 1
	 * waits out the opening animation. State 2 keeps the block open until the player has stayed
	 * clear long enough.
	 */
	private void updateTrigger(long time) {

		switch (index) {
		case 0:

			if (!pending) {

				if (Sprite.overlaps(getActiveSource(), rect, time)) {
					pending = true;
					startTime = time;
				}
			}

			if (pending && ((time - startTime) >= delay)) {

				Sprite.fillTiles(getBoundsCopy(group, 0L), 64, false);

				index = 1;
				frame = frame + 1;
				setFrame(frame, false);
			}

			break;
		case 1:
			if (isInFrame(time)) {
				index = 2;
				startTime = time;
				setFrame(0, true);
			}
			break;
		case 2:
			if (touches(getActiveSource(), time)) {
				// Touching sets the timer 2000 ms back, so the 3000 ms check needs 1000 ms without
				// contact. For example, the last touch at t = 5000 lets the block close after t =
				// 6000.
				startTime = (time - 2000L);
				break;
			}
			if (((time - startTime) > 3000L)
					&& !touches(getActiveSource(), time)) {

				pending = false;
				index = 0;

				setFrame(0, true);

				Sprite.fillTiles(getBoundsBuffer(0, 0L), 64, true);
			}
			break;
		}
	}

	/**
	 * Type 22: each extent is reversed before moving if the next step would reach a limit. For
	 * example, posX 100, extentX 3 and rangeMax 102 flip to -3. Player damage is skipped while the
	 * player's index is 17.
	 */
	private void updateBounce(long time) {
		if (getExtentX() == 0) {
			if (getExtentY() > 0 && (getPosY() + getExtentY()) >= rangeMax) {
				setExtentY(-getExtentY());
			}

			if (getExtentY() < 0 && (getPosY() + getExtentY()) <= rangeMin) {
				setExtentY(-getExtentY());
			}
		} else {
			if (getExtentX() > 0 && (getPosX() + getExtentX()) >= rangeMax) {
				setExtentX(-getExtentX());
			}

			if (getExtentX() < 0 && (getPosX() + getExtentX()) <= rangeMin) {
				setExtentX(-getExtentX());
			}
		}

		if (getActiveSource().index != 17
				&& isAligned(time)) {
			getActiveSource().takeDamage(damage, time);
		}

		hurtOthers(time);
		posX += extentX;
		posY += extentY;
		// The horizontal velocity then grows by offsetY and the vertical one by offsetX.
		extentX += offsetY;
		extentY += offsetX;
	}

	/**
	 * Type 29: state 4 is its defeat, which shows frame 3 once frame 2 has played. Otherwise it
	 * paces horizontally, deals 10 damage on contact and loses the player's attackDamage per hit.
	 * It goes to state 3 while it has points left and to state 4 when they run out.
	 */
	private void updateChase(long time) {

		if (index == 4) {

			if (isInFrame(time) && frame == 2) {
				setFrame(3, false);
			}
		} else {
			if (getExtentX() > 0 && (getPosX() + getExtentX()) >= rangeMax) {
				setFlip(-1);
				extentX = -extentX;
			}

			if (getExtentX() < 0 && (getPosX() + getExtentX()) <= rangeMin) {
				setFlip(1);
				extentX = -extentX;
			}

			if (touches(getActiveSource(), time)) {
				getActiveSource().takeDamage(10, time);
			}

			if ((PlayerCharacter.activeMode == 0)
					&& ((Sprite.hits(time, getActiveSource(), this)))) {
				reduceCounter();
				if (fillAmount > 0) {
					setIndexAndTime(3, time);
					setFrame(1, false);
				} else {
					setIndexAndTime(4, time);
					setFrame(2, false);
				}
			}

			if (index == 3 && isInFrame(time)) {
				setFrame(0, true);
			}

			posX += extentX;
			extentX += offsetY;
		}
	}

	/**
	 * Type 6 moves in state 1. On contact with a clear line of sight it stops, faces the player
	 * and enters state 2. When its owner reports frame 2 has expired, the player loses half of
	 * maxHealth, for example 50 of 100. After 1000 ms of rest in state 0 it resumes with the home
	 * velocity.
	 */
	private void updateWander(long time) {
		if (index == 1) {
			if (getExtentX() == 0) {
				if (getExtentY() > 0
						&& (getPosY() + getExtentY()) >= rangeMax) {
					setExtentY(-getExtentY());
				}

				if (getExtentY() < 0
						&& (getPosY() + getExtentY()) <= rangeMin) {
					setExtentY(-getExtentY());
				}
			} else {
				if (getExtentX() > 0
						&& (getPosX() + getExtentX()) >= rangeMax) {
					setFlip(-1);
					extentX = -extentX;
				}
				if (getExtentX() < 0
						&& (getPosX() + getExtentX()) <= rangeMin) {
					setFlip(1);
					extentX = -extentX;
				}
			}

			short[] a = getBoundsBuffer(0, time);
			int midY = (a[1] + a[3]) >> 1;

			short[] b = getActiveSource().getBoundsBuffer(0, time);
			int playerMidY = (b[1] + b[3]) >> 1;

			if (touches(getActiveSource(), time)
					&& GameWorld.isPathClear(getPosX(), midY,
							getActiveSource().getPosX(), playerMidY)) {
				setIndexAndTime(2, time);
				setFrame(2, false);

				alignDirection(getActiveSource());

				setExtentX(0);
				setExtentY(0);
			}
		} else if (index == 2) {
			if (owner.isFrameExpired(2, time)) {
				getActiveSource().takeDamage(PlayerCharacter.maxHealth >> 1,
						time);
				setIndexAndTime(0, time);
				setFrame(0, false);
			}

		} else if (index == 0 && (time - startTime) > 1000L) {
			setIndexAndTime(1, time);
			setFrame(1, true);

			setExtentX(homeX);

			setExtentY(homeY);
		}
		posX += extentX;
		posY += extentY;
		extentX += offsetY;
		extentY += offsetX;
	}

	/**
	 * Activates when rect meets the view or GameWorld reports the sprite visible. Sprites that are
	 * already active or done are ignored.
	 */
	public final void checkEnter(long time) {
		if (active || done) {
			return;
		}

		if (GeoUtil.intersects(GameWorld.getViewBounds(), rect)
				|| GameWorld.isVisible(this, time)) {
			active = true;
		}

	}

	/**
	 * Deactivates only when both visibility tests fail, the same pair that checkEnter uses.
	 */
	public final void checkLeave(long time) {
		if (done || !active) {
			return;
		}
		if (!GeoUtil.intersects(GameWorld.getViewBounds(), rect)
				&& !GameWorld.isVisible(this, time)) {
			active = false;
		}
	}

	/**
	 * Every element of getList is cast to Enemy. Only living, active enemies of types 2, 3 and 4
	 * can be hit.
	 */
	private void hurtOthers(long time) {
		Vector vector = getList();

		for (int i = 0; i < vector.size(); i++) {
			Enemy other = (Enemy) vector.elementAt(i);

			if ((other.type == 2 || other.type == 4 || other.type == 3)
					&& other.active && !other.done && other.fillAmount > 0) {

				// the bounds calls prepare the shared scratch buffers compared below
				getBoundsBuffer(1, time);
				other.getBoundsBuffer(0, time);

				if (GeoUtil.intersects(Sprite.clipBox, Sprite.hitBox)) {
					other.onAttacked(100, other.fillAmount, 0, time);
				}
			}
		}
	}

	private void updateTimed(long time) {

		if (getActiveSource().index != 17
				&& isAligned(time)) {
			// The 2000 ms recovery is set before the damage so that it applies to this hit.
			getActiveSource().setRecoveryTime(2000L);
			getActiveSource().takeDamage(damage, time);
		}

		hurtOthers(time);
	}

	/**
	 * When rangeMin equals rangeMax mod 360, for example 0 and 360, the angle turns one way and
	 * wraps to rangeMin. Otherwise it swings back and forth, reversing once it passes a limit.
	 */
	private void updateOrbit(long time) {

		if (rangeMin == (rangeMax % 360)) {
			angle += angleStep;

			if (angle > rangeMax) {
				angle = rangeMin;
			} else if (angle < rangeMin) {
				angle += 360;
			}
		} else {
			if (movingForward) {
				angle -= angleStep;

				if (angle < rangeMin) {
					movingForward = false;
				}
			} else {
				angle += angleStep;

				if (angle > rangeMax) {
					movingForward = true;
				}

			}
		}

		for (int i = 0; i < pointCount; i++) {
			// Positions are worked in 16.16 fixed point: the center is shifted left 16, the radius
			// times cos or sin is added and the sum is shifted back.
			pointXs[i] = ((((centerX << 16) + radii[i] * GeoUtil.cos(angle)) >> 16));
			pointYs[i] = ((((centerY << 16) + radii[i] * GeoUtil.sin(angle)) >> 16));
		}

		// The sprite sits 7 units beyond the last chain point.
		setPosX((((centerX << 16) + (radii[pointCount - 1] + 7)
				* GeoUtil.cos(angle)) >> 16));
		setPosY((((centerY << 16) + (radii[pointCount - 1] + 7)
				* GeoUtil.sin(angle)) >> 16));

		if (isAligned(time)) {
			getActiveSource().takeDamage(damage, time);
		}

		hurtOthers(time);
	}

	private void updateStageGate(long time, Sprite sprite) {
		short[] a = new short[4];
		// The player's bounds are copied before this sprite's own getBoundsBuffer call, which may
		// reuse the same buffer.
		System.arraycopy(sprite.getBoundsBuffer(0, time), 0, a, 0, 4);
		short[] b = getBoundsBuffer(0, time);

		switch (index) {
		case 0:
			// The card is awarded on the tick after contact, in state 1.
			if (GeoUtil.intersects(a, b)) {
				index = 1;
			}
			break;
		case 1:
			// cellCode holds row and column as two decimal digits, both 1-based
			MainCanvas.unlockCard(cellCode / 10 - 1, cellCode % 10 - 1);
			MainCanvas.currentArea = cellCode / 10 - 1;
			GameWorld.resetKeys();
			MainCanvas.subState = 10;
			done = true;
			PlayerCharacter.cardsFound++;
			PlayerCharacter.lastCardSet = cellCode / 10 - 1;
			break;
		}
	}

	/**
	 * Types 17 and 32 use bounds variant 2 as their zone. Type 32 sets pending while the player is
	 * inside and becomes done once the player leaves, so it shows only once.
	 */
	private void updateTalk(long time) {
		if (type == 32 && done) {
			return;
		}

		short[] a = new short[4];
		System.arraycopy(getBoundsBuffer(2, time), 0, a, 0, 4);
		short[] b = getActiveSource().getBoundsBuffer(0, time);

		if (GeoUtil.intersects(a, b)) {
			if (type == 32) {
				pending = true;
			}
		} else if (pending) {
			done = true;
		}

		if (hintIndex <= 0) {
			return;
		}

		if (GeoUtil.intersects(a, b)) {
			MainCanvas.popupActive = true;
			DialogScreen messageBox;
			// A new DialogScreen is built unless the popup already holds this text.
			if (MainCanvas.popup == null) {
				messageBox = new DialogScreen(7, 7,
						MainCanvas.texts[hintIndex].toCharArray(), new char[0],
						MainCanvas.font, canvas, 1);
			} else {
				// the same hint is already on screen
				if (MainCanvas.texts[hintIndex].equals(new String(
						MainCanvas.popup.text))) {
					return;
				}
				messageBox = new DialogScreen(7, 7,
						MainCanvas.texts[hintIndex].toCharArray(), new char[0],
						MainCanvas.font, canvas, 1);
			}
			MainCanvas.popup = messageBox;
		}
	}

	private void checkGoal(long time) {
		short[] bounds = getActiveSource().getBoundsBuffer(0, time);
		if (GeoUtil.intersects(bounds, rect)) {
			GameWorld.levelFinished = true;
			GameWorld.resetKeys();
		}
	}

	/**
	 * A type-7 object within a Manhattan distance of 50 becomes the player's nearbyObject unless a
	 * nearer one is held. For example, dx 20 and dy 15 give 35.
	 */
	private void updateDetect(long time, PlayerCharacter player) {
		int i;
		if ((type == 7)
				&& ((i = (Math.abs(getPosX() - player.getPosX()) + Math
						.abs(getPosY() - player.getPosY()))) < 50)) {
			if ((player.nearbyObject == null)
					|| (i < (Math.abs(player.nearbyObject.getPosX()
							- player.getPosX()) + Math.abs(player.nearbyObject
							.getPosY()
							- player.getPosY())))) {
				player.nearbyObject = this;
			}
		}

		switch (phase) {
		case 0:
			switch (index) {
			case 0:
				// For types 7 and 12 a hit counts only while activeMode is nonzero.
				if (((type == 8) ^ (PlayerCharacter.activeMode != 0))
						&& Sprite.hits(time, player, this)) {
					reduceCounter();
					updateAttack(time);
				}

				break;
			case 1:
				if (isInFrame(time)) {
					setFrame(0, false);
					index = 0;
				}

				break;
			case 2:
				if (isInFrame(time)) {

					// A type-7 object frees its parent only after its break animation ends.
					if (type == 7 && parent != null) {
						parent.locked = false;

					}
					active = false;
					done = true;
				}
				break;
			}
			break;
		case 1: {
			// acts as a health pickup
			short[] b = new short[4];
			System.arraycopy(getBoundsBuffer(0, time), 0, b, 0, 4);

			short[] a = getActiveSource().getBoundsBuffer(0, time);

			if (GeoUtil.intersects(a, b)) {
				// For example, health 90 with maxHealth 100 is capped at 100.
				PlayerCharacter.health += 30;

				if (PlayerCharacter.health > PlayerCharacter.maxHealth) {
					PlayerCharacter.health = PlayerCharacter.maxHealth;
				}

				active = false;
				done = true;
			}

			break;
		}
		}
	}

	/**
	 * Once the points reach zero, type 8 opens its tiles. Types 7 and 12 scatter debris and break
	 * only when they have no parent. Every cleared type then moves to state 2; otherwise it plays
	 * the hurt frame in state 1.
	 */
	private void updateAttack(long time) {
		if (isClear()) {

			switch (type) {
			case 8:
				Sprite.fillTiles(getBoundsBuffer(0, time), 64, false);

				setFrame(2, false);

				break;
			case 7:
			case 12:
				if (parent == null) {
					Debris.spawnDebris(time, this, 1001, 5);
					setFrame(2, false);
				}
				break;
			}

			index = 2;
		} else {

			setFrame(1, false);
			index = 1;
		}
	}

	/**
	 * Type 14: from frame 6 it plays frame 7 in state 1 before frame 8; other frames step straight
	 * to state 2. Once the player leaves and the animation ends, frame 8 returns to 6 and any
	 * other frame steps back by one.
	 */
	private void updateNext(long time, Sprite sprite) {

		switch (index) {
		case 0:
			if (Sprite.touchesArea(time, sprite, this)) {
				if (frame == 6) {
					setIndexAndTime(1, time);
					setFrame(frame + 1, false);
				} else {
					setIndexAndTime(2, time);
					setFrame(frame + 1, true);
				}
				break;
			} else {
				break;
			}
		case 1:
			if (isInFrame(time)) {
				setIndexAndTime(2, time);
				setFrame(frame + 1, true);
			}
			break;
		case 2:
			if (!Sprite.touchesArea(time, sprite, this) && isInFrame(time)) {
				setIndexAndTime(0, time);
				int frameTemp;

				if (frame == 8) {
					frameTemp = frame - 2;
				} else {
					frameTemp = frame - 1;
				}

				setFrame(frameTemp, true);
			}
			break;
		}
	}

	final void draw(Graphics g, long time, int clipX, int clipY) {

		if (type == 35) {
			return;
		}

		// Type-24 blocks are hidden while open, in state 2.
		if ((type == 24) && (index == 2)) {
			return;
		}

		if (type == 19 && index == 1) {
			return;
		}

		// Unless locked, a type-32 hint is drawn only while the player stands in its zone and it
		// is not done.
		if (type == 32 && !locked) {

			if (done)
				return;

			short[] a = new short[4];
			System.arraycopy(this.getBoundsBuffer(2, time), 0, a, 0, 4);

			if (!GeoUtil.intersects(a, this.getActiveSource().getBoundsBuffer(
					0, time))) {
				return;
			}
		}

		super.draw(g, time, clipX, clipY);

		switch (type) {
		case 7:
		case 8:
		case 12:
			// Frame 3 marks the pickup form of the object, which has no bar.
			if ((frame != 3) && (fillAmount > 0)) {
				drawBar(g, clipX, clipY, -15, -37, 30, 5, 100);
			}
			break;
		case 21:
			// The owner's frame 0 is drawn at the pivot and frame 1 at each chain point.
			owner.draw(g, 0, time, centerX - clipX, centerY - clipY, 0, true);

			for (int i = 0; i < pointCount; i++) {
				owner.draw(g, 1, time, pointXs[i] - clipX, pointYs[i] - clipY,
						0, true);
			}

			break;
		}
	}

	private boolean isClear() {
		return fillAmount <= 0;
	}

	private void reduceCounter() {
		switch (type) {
		case 7:
		case 8:
		case 12:
			// Types 7, 8 and 12 lose GeoUtil.random(30, 50); type 29 loses the player's
			// attackDamage. Other types are left unchanged.
			fillAmount -= GeoUtil.random(30, 50);
			break;
		case 29:
			fillAmount -= getActiveSource().attackDamage;
			break;

		}
	}
}
