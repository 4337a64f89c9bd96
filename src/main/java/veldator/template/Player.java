/*
 * Runs a boss for actors of type 18 as a state machine with states 0 to 14. attach sets fillAmount
 * and enters state 0, and update calls updateBoss, which dispatches to one handler per state.
 * Handlers switch through setBossState, which applies each state's group, extents and offsets and
 * saves the outgoing state in speed. onAttacked forces state 10, whose handler resumes the saved
 * state, or moves to defeat state 11 once fillAmount is gone. State 14 spawns projectiles into
 * four slots held in slotUsed, slotX and slotY.
 */
package veldator.template;

import javax.microedition.lcdui.Graphics;

public final class Player extends Enemy{

	public int capacity;
	/**
	 * Actor id taken from points[0]; updateDefeat releases that actor if its type is 0.
	 */
	private int targetId;
	/**
	 * Streak counter for startSkill: the high nibble counts consecutive moves to state 7 and the
	 * low nibble counts consecutive moves to state 12.
	 */
	byte phase = 0;
	/**
	 * Per-slot flags that make spawnProjectile use all four slots before any slot repeats.
	 */
	private boolean[] slotUsed = new boolean[4];
	private short[] slotX = new short[4];
	private short[] slotY = new short[4];


	public Player( int id){
		super( id);
	}


	/**
	 * Only type 18 gets set up: fillAmount starts at 40000, hits use attack id 100, and the
	 * machine enters state 0.
	 */
	final void attach( long time, AnimationPlayer2 ae){
		super.attach( time, ae);


		switch( type){
		case 18:
			capacity = 40000;
		fillAmount = 40000;
			attackId = 100;
			active = !isSolid;
			setBossState( 0, time);
			targetId = points[ 0];
			break;
		}
	}


	public final void update( long time){

		switch( type){
		case 18:
			updateBoss( time);
			break;
		}
	}


	final void draw( Graphics g, long time, int cx, int cy){

		super.draw( g, time, cx, cy);

	}


	/**
	 * Saving the outgoing state in speed is what lets state 10 later resume whatever the hit
	 * interrupted.
	 */
	private void setBossState( int state, long time){

		speed = this.state;
		this.state = state;
		setIndexAndTime( state, time);
		switch( this.state){
		case 0:
			setPosY( Sprite.getActiveSource().getPosY() - 60);
			setGroup( 1, true);
			setExtentX( 0);
			setExtentY( 0);
			setOffsetX( 0);
			break;
		case 1:
			setGroup( 2, true);
			setExtentX( 0);
			setExtentY( 0);
			setOffsetX( 0);
			break;
		case 2:
			setGroup( 3, true);
			setExtentX( 0);
			setExtentY( 32);
			setOffsetX( 0);
			break;
		case 3:
			setGroup( 4, false);
			setExtentX( 0);
			setExtentY( 0);
			setOffsetX( 0);
			break;
		case 4:
			setGroup( 5, false);
			setExtentX( 0);
			setExtentY( 0);
			setOffsetX( 0);
			break;
		case 5:
			setGroup( 6, true);
			setExtentX( 0);
			setExtentY( 0);
			setOffsetX( 0);
			break;
		case 6:
			setGroup( 0, true);
			setExtentX( 0);
			setExtentY( -32);
			setOffsetX( 0);
			break;
		case 7:
			setPosX( Sprite.getActiveSource().getPosX());
			setGroup( 8, false);
			setExtentX( 0);
			setExtentY( 0);
			setOffsetX( 0);
			break;
		case 8:
			setGroup( 9, false);
			setExtentX( 0);
			setExtentY( 0);
			setOffsetX( 0);
			break;
		case 9:
			setGroup( 10, false);
			setExtentX( 0);
			setExtentY( 0);
			setOffsetX( 0);
			break;
		case 10:
			setGroup( 12, false);
			setExtentX( 0);
			setExtentY( 0);
			setOffsetX( 0);
			break;
		case 11:
			setGroup( 13, false);
			setExtentX( 0);
			setExtentY( 0);
			setOffsetX( 0);
			break;
		case 12:
			setGroup( 0, true);
			// The entry y is kept in lastTargetX; updateCooldown leaves once y has dropped more
			// than 40 below it.
			lastTargetX = getPosY();
			setPosX( Sprite.getActiveSource().getPosX());
			setExtentX( 0);
			setExtentY( -16);
			setOffsetX( 0);
			break;
		case 13:
			setGroup( 7, true);
			setExtentX( 0);
			setExtentY( 0);
			setOffsetX( 0);
			break;
		case 14:
			// Clearing tick and the slots here makes the first barrage update spawn immediately.
			resetSlots();
			setIndexAndTime( state, time);
			break;
		}
	}


	/**
	 * Does nothing until 2000 has passed since startTime. After that, a coin flip picks state 7 or
	 * state 12, and no state is picked more than three times in a row.
	 */
	private void startSkill( long time){

		if( time - startTime > 2000){
			// Trace from phase 0 with this branch taken every time: phase goes 0x10, 0x20, 0x30
			// over three moves to state 7. The high nibble is then 3, so state 12 is forced and
			// phase restarts at 1. The else branch mirrors this for state 12 using the low nibble.
			if( GeoUtil.random( 0, 100) <= 50){
				phase = (byte)( ( phase & 0xf0) >> 4);
				if( phase == 3){
					phase = 0;
					phase++;
					setBossState( 12, time);
					return;
				}
			} else{
				phase = (byte)( phase & 0xf);
				if( phase != 3){
					setBossState( 12, time);
					phase++;
					return;
				}
				phase = 0;
				phase = (byte)( ( phase & 0xf0) >> 4);
			}
			phase++;
			phase = (byte)( ( phase & 0xf) << 4);
			setBossState( 7, time);
		}
	}


	private void updateCooldown( long time){


		if( lastTargetX - ( getPosY()) > 40){
			setBossState( 1, time);
		}
	}


	private void updateCharge( long time){

		if( time - startTime > 1000){
			setBossState( 2, time);
		}
	}


	/**
	 * Damages the active source while isAligned holds. Once atCentre, atLeftEdge or atRightEdge is
	 * set after resolveOverlap, it moves to state 3 facing the source.
	 */
	private void updateStrike( long time){


		if( isAligned( time)){
			Sprite.getActiveSource().takeDamage( attackId, time);
		}
		Sprite.resolveOverlap( this, time);
		if( Sprite.atCentre || Sprite.atLeftEdge || Sprite.atRightEdge){
			setBossState( 3, time);
			alignDirection( Sprite.getActiveSource());
		}

	}


	private void updateRetreat( long time){


		if( isAligned( time)){
			Sprite.getActiveSource().takeDamage( attackId, time);
		}
		if( isInFrame( time)){
			delay = time;
			setBossState( 4, time);
			alignDirection( Sprite.getActiveSource());
		}

	}


	private void updateStagger( long time){


		// Leaves on isInFrame or 2000 after the delay stamped on entry, whichever comes first.
		if( isInFrame( time) || ( time - delay) > 2000){
			setBossState( 5, time);
		}

	}


	private void updateGuard( long time){


		if( isAligned( time)){
			Sprite.getActiveSource().takeDamage( attackId, time);
		}
		if( isInFrame( time)){
			delay = time;
			setBossState( 13, time);
		}

	}


	private void updateGuardRecover( long time){

		if( isInFrame( time) || ( time - delay) > 2000){
			setBossState( 6, time);
		}
	}


	private void updateReposition( long time){

		// Waits until the boss bottom (y plus extentY) is more than 100 above the source.
		if( Sprite.getActiveSource().getPosY() - ( getPosY() + getExtentY()) > 100){
			setPosY( Sprite.getActiveSource().getPosY() - 100);
			setBossState( 0, time);
			// setBossState(0) itself places the boss 60 above the source, so y is set back to 100
			// above after the switch.
			setPosY( Sprite.getActiveSource().getPosY() - 100);

		}
	}


	private void updateIdleWait( long time){
		if( isInFrame( time)){
			setBossState( 8, time);
		}
	}


	private void updateFinish( long time){
		if( isInFrame( time)){
			setBossState( 14, time);
		}
	}


	private void updateBarrage( long time){

		// Spawns a projectile on every tenth update, counting from tick 0; the barrage ends 6000
		// after startTime.
		if( tick % 10 == 0){

			spawnProjectile( time, 1003);
		}
		tick++;
		if( time - startTime > 6000){
			setBossState( 9, time);
		}

	}


	private void updateHold( long time){
		if( isInFrame( time)){
			setBossState( 0, time);
		}
	}


	private void updateDecide( long time){


		if( isInFrame( time) || ( time - delay) > 2000){
			// speed holds the state that was running when onAttacked entered state 10.
			setBossState( fillAmount <= 0? 11: speed, time);
		}

	}


	private void updateDefeat( long time){
		if( isInFrame( time)){
			done = true;
			Sprite target;
			if( targetId >= 0 && ( target = GameWorld.findActor( targetId)).type == 0){
				MainCanvas.game.releaseMatching( target);
			}
		}
	}


	private void updateBoss( long time){
		// Seeding group with the current frame means setFrame runs only if a handler changed group
		// during this update.
		group = frame;
		if( fillAmount > 0){
			claimTarget();
		}
		switch( state){
		case 0:
			startSkill( time);
			break;
		case 1:
			updateCharge( time);
			break;
		case 2:
			updateStrike( time);
			break;
		case 3:
			updateRetreat( time);
			break;
		case 4:
			updateStagger( time);
			break;
		case 5:
			updateGuard( time);
			break;
		case 6:
			updateReposition( time);
			break;
		case 7:
			updateIdleWait( time);
			break;
		case 8:
			updateFinish( time);
			break;
		case 9:
			updateHold( time);
			break;
		case 10:
			updateDecide( time);
			break;
		case 11:
			updateDefeat( time);
			break;
		case 12:
			updateCooldown( time);
			break;
		case 13:
			updateGuardRecover( time);
			break;
		case 14:
			updateBarrage( time);
			break;
		}
		if( group != frame){
			setFrame( group, mirrored);
		}
		// nudge uses the extents before the offsets are added, so an offset change first moves the
		// boss on the next update.
		if( extentX != 0 || extentY != 0){
			nudge( extentX, extentY, time);
		}
		extentX += offsetY;
		extentY += offsetX;

	}


	/**
	 * Splits the view width, minus 40 on each side, into four equal bands and places a slot at
	 * each band's centre, at y v[1] plus 40. With v[0] at 0 and v[2] at 176, interval is 24 and
	 * the slots sit at x 52, 76, 100 and 124.
	 */
	private void resetSlots(){
		tick = 0;
		short[] v = GameWorld.getViewBounds();
		int interval = ( v[ 2] - v[ 0] - 80) / 4;
		int x = v[ 0] + 40 + interval / 2;
		for( int i = 0; i < 4; i++){
			slotUsed[ i] = false;
			slotX[ i] = (short)( x + i * interval);
			slotY[ i] = (short)( v[ 1] + 40 );
		}
	}


	/**
	 * If the random slot is taken, the loop picks the highest free index. If no slot is free, all
	 * flags are cleared and the random slot is reused.
	 */
	private void spawnProjectile( long time, int debrisId){

		int slot = GeoUtil.random( 0, 3);
		if( slotUsed[ slot]){
			boolean found = false;
			for( int i = 0; i < 4; i++){
				if( !slotUsed[ i]){
					slot = i;
					found = true;
				}
			}
			if( !found){
				for( int i = 0; i < 4; i++){
					slotUsed[ i] = false;
				}
			}
		}
		slotUsed[ slot] = true;
		Debris d = new Debris( debrisId);
		d.attach( time, new AnimationPlayer2( owner.animation));
		d.setPosX( slotX[ slot]);
		d.setPosY( slotY[ slot]);
		d.setOffsetX( 2);
		d.setExtentY( 2);
		GameWorld.effects.addElement( d);

	}


	/**
	 * Always returns true. Entering state 10 only when not already there means repeated hits keep
	 * speed pointing at the state before the first hit. Group 12 is shown at once rather than
	 * waiting for updateBoss.
	 */
	public final boolean onAttacked( int kind, int power, int flag, long time){
		if( type == 18){
			onHit( 0);
			onFlag( flag);
			onDamage( power);
			if( state != 10){
				setBossState( 10, time);
				group = 12;
				setFrame( group, false);
			}

		}
		return true;
	}
}
