/*
 * Builds one placed object from a short array whose first entry picks its kind, and then moves,
 * animates and draws it. The constructor loads a shared sprite slot from Game and starts an
 * animation, or sets up a filled rectangle or a text scroll. Each tick, update() slides the
 * position toward destX/destY and steps the animation, which sends the frame bounds to
 * Game.setViewport; render() then draws the actor. The flags bitmask links these steps: stepping
 * and movement set 256, render clears it after a one-shot draw, 16 pauses stepping and 64 hides
 * the actor. The whole mask is also passed to the sprite paint calls.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class SpriteActor {

	/**
	 * Taken from data[0]; it picks the sprite slot and setup in the constructor and the draw
	 * branch in render.
	 */
	public  int			kind 		= 0;
	/**
	 * Taken from the static instanceCount, so actors are numbered in creation order from 0.
	 */
	public  int 		serial 		= 0;
	/**
	 * The origin the actor rests at. moveTowardTarget moves posX/posY toward it, and stepAnimation
	 * measures the frame bounds from it rather than from posX/posY.
	 */
	public  int 		destX 	= 0;
	public  int 		destY 	= 0;
	/**
	 * When 0 or more, render forces this sprite frame before drawing.
	 */
	public  int 		effectFrame = -1;
	/**
	 * Picks the axis and direction for moveTowardTarget: 0 lowers posY, 1 raises posY, 2 lowers
	 * posX and 3 raises posX.
	 */
	public  int 		moveMode 	= 0;
	public  Sprite 		sprite;
	public  Vector		events 		= null;
	public  int			timer 		= 0;
	public  int			speed 		= 10;
	public  boolean	 	active 		= false;
	/**
	 * -1 means no animation is selected; render then uses the single-frame branch.
	 */
	public  int    		animIndex   = -1;
	private int    		animFrame   = -1;
	private int    		playsLeft  = 0;
	/**
	 * While -1, update does not step the animation and render skips drawSequence; setAnimation
	 * sets it to 0.
	 */
	private int    		frameTick   = -1;
	private int    		flags 	    = 0;
	private int    		fillColor 	= 0;
	private int         width       = 0;
	private int			height		= 0;
	public int			posX    = 0;
	public int			posY    = 0;
	private static int	instanceCount = 0;
	public int			scrollHeight	    = 0;
	public int			textId   = 0;
	public int			passMode	= 0;
	public int			variant	= 0;

	 public SpriteActor( short[] data ) {
			super();
			kind   = data[ 0 ];
			serial = instanceCount ++;
			destX  = data[ 1 ];
			destY  = data[ 2 ];
			// The actor starts at rest on its origin; only kind 100 below changes the origin
			// afterward.
			posX = destX;
			posY = destY;
			switch ( kind ) {
			case 1:
				Game.loadSprite(2);
				sprite = Game.sprites[2];
				break;
			case 7:
				Game.loadSprite(1);
				sprite = Game.sprites[1];
				break;
			case 8:
				Game.loadSprite(3);
				sprite = Game.sprites[3];
				break;
			case 10:
				Game.loadSprite(4);
				sprite = Game.sprites[4];
				break;
			case 15:
				// Kind 15 reads two more entries and starts the text scroll before its sprite is
				// loaded.
				scrollHeight	  = data[ 3 ];
				textId = data[ 4 ];
				Renderer.startScroll(Renderer.getText(textId), scrollHeight, destX, destY);
				Game.loadSprite(3);
				sprite = Game.sprites[3];
				break;
			case 50:
				variant = data [ 3 ];
				break;
			// Runs after posX/posY were copied from data[1] and data[2], so they may
			// differ from this origin. update() then moves the actor toward the new origin.
			case 100:
				destX = data [ 2 ];
				destY = data [ 3 ];
				width   = data [ 4 ];
				height  = data [ 5 ];
				fillColor = 0;
				break;
			case 101:
				break;
			case 131:
				Game.loadSprite(6);
				sprite = Game.sprites[6];
				int animIdx = 14;
				// data[3] picks one of six animations, and any other value keeps 14. Example:
				// data[3] 3 gives 18.
				switch ( data [ 3 ] ) {
					case 0: animIdx = 14;break;
					case 1: animIdx = 15;break;
					case 2: animIdx = 16;break;
					case 3: animIdx = 18;break;
					case 4: animIdx = 17;break;
					case 5: animIdx = 19;break;
				};
				// Passing -1 loops the animation forever.
				setAnimation(animIdx, -1);
				passMode = 1;
				break;
			case 132:
				Game.loadSprite(6);
				sprite = Game.sprites[6];
				animIdx = 1;
				switch ( data [ 3 ] ) {
					case 0: animIdx = 1;break;
					case 1: animIdx = 4;break;
					case 2: animIdx = 3;break;
					case 3: animIdx = 2;break;
					case 4: animIdx = 6;break;
					case 5: animIdx = 5;break;
				};
				// With plays 0, stepAnimation never advances the frame, so frame 0 is held.
				setAnimation(animIdx, 0);
				passMode = 0;
				break;
			case 133:
				Game.loadSprite(6);
				sprite = Game.sprites[6];
				setAnimation(21, -1);
				passMode = 1;
				break;
			case 134:
				Game.loadSprite(6);
				sprite = Game.sprites[6];
				setAnimation(20, -1);
				passMode = 1;
				break;
			case 129:
				Game.loadSprite(7);
				sprite = Game.sprites[7];
				setAnimation(2, -1);
				passMode = 1;
				break;
			case 128:
				Game.loadSprite(8);
				sprite = Game.sprites[8];
				setAnimation(0, -1);
				passMode = 0;
				break;
			case 127:
				Game.loadSprite(7);
				sprite = Game.sprites[7];
				setAnimation(8, -1);
				passMode = 2;
				break;
			case 126:
				Game.loadSprite(7);
				sprite = Game.sprites[7];
				setAnimation(9, -1);
				passMode = 1;
				break;
			case 130:
				Game.loadSprite(6);
				sprite = Game.sprites[6];
				setAnimation(7, -1);
				passMode = 1;
				break;
			case 110:
				Game.loadSprite(6);
				sprite = Game.sprites[6];
				setAnimation(8, -1);
				passMode = 1;
				break;
			case 999:
				passMode = 0;
				break;
			case 103:
				Game.loadSprite(6);
				sprite = Game.sprites[6];
				setAnimation(0, -1);
				passMode = 1;
				break;
			case 112:
				Game.loadSprite(6);
				sprite = Game.sprites[6];
				setAnimation(9, -1);
				passMode = 2;
				break;
			case 102:
				Game.loadSprite(5);
				sprite = Game.sprites[ 5 ];
				setAnimation( 0, -1 );
				passMode = 0;
				break;
			case 114:
				Game.loadSprite(6);
				sprite = Game.sprites[6];
				// Ten full plays: each finished play takes one from playsLeft, and stepping stops
				// at 0.
				setAnimation(12, 10);
				passMode = 0;
				break;
			case 117:
				Game.loadSprite(6);
				sprite = Game.sprites[6];
				setAnimation(13, 1);
				passMode = 0;
				break;
			case 115:
				Game.loadSprite(6);
				sprite = Game.sprites[6];
				setAnimation(11, 0);
				passMode = 1;
				break;
			default :
				Game.loadSprite(6);
				sprite = Game.sprites[6];
				// Plays animation 0 once more before stopping (see stepAnimation); passMode stays
				// 0.
				setAnimation( 0, 1 );
				break;
			}
			// 256 marks the actor as needing a redraw
			addFlags ( 256 );
		}
		
		/**
		 * The parameters are the view offset subtracted from the actor's position. Nothing is drawn
		 * unless flag 256 is set.
		 */
		public void render( Graphics g, int viewX, int viewY ) {
			// 64 hides the actor
			if ( hasFlags ( 64 ) ) return;
			if ( !hasFlags( 256 ) ) return;
			// Sets the clip to a 176 by 220 area before each draw.
			g.setClip(0, 0, 176, 220);
			switch ( kind ) {
			case 100:
				Renderer.setClipRect(g, posX-viewX, posY-viewY, width, height);
				g.setColor(fillColor);
				g.fillRect(posX-viewX, posY-viewY, width, height);
				clearFlags( 256 );
				return;
			}
				
			switch ( kind ) {
			case 15:
				Renderer.setFont(0);
				// Flag 256 is never cleared for kind 15, so the scroll is updated on every call
				// and drawn only while updateScroll returns true.
				if ( Renderer.updateScroll() )
					Renderer.drawScroll( g, sprite, 0);
				return;
			}
			
			if ( sprite == null ) return;
			if ( effectFrame >= 0)
				sprite.setFrame(effectFrame);
			
			// While an animation is being stepped, flag 256 stays set, so the actor redraws on
			// every call; the still branches below clear it after one draw.
			if ( frameTick >= 0 ) {
				drawSequence( g, posX-viewX, posY-viewY );
			}
			else if ( animIndex >= 0 ) {
				drawIndexed( g, posX-viewX, posY-viewY );
				clearFlags( 256 );
			}
			else if ( animFrame >= 0 ) {
				drawFrame( g, posX-viewX, posY-viewY  );
				clearFlags( 256 );
			}
		}

		private void drawSequence ( Graphics g, int originX, int originY ) {
			if ( sprite != null )
				sprite.paintSequence( g, animIndex, animFrame, originX, originY, flags, 0, 0 );
		}
		
		private void drawFrame ( Graphics g, int originX, int originY ) {
			if ( sprite != null )
				sprite.paintFrame( g, animFrame, originX, originY, flags, 0, 0,
						false );
		}

		private void drawIndexed ( Graphics g, int originX, int originY ) {
			if ( sprite != null )
				sprite.paintIndexed( g, animIndex, originX, originY, flags );
		}

		public void update () {
			switch (kind){
			default:
				// This sits in the default case, so every kind runs it; kind 102 moves at
				// Game.moveSpeed and all others at Game.slowSpeed.
				if ( kind == 102)
					moveTowardTarget ( Game.moveSpeed );
				else
					moveTowardTarget ( Game.slowSpeed );
				// 16 pauses the animation
				if ( !hasFlags( 16 ) )
					if ( sprite != null && frameTick >= 0 )
						stepAnimation ();
				return;
			}
		}
				
		/**
		 * playsLeft counts the plays left. -1 loops forever, 0 stops on the current frame, and
		 * above 0 each finished play uses one up. Bounds are passed on even when sprite is null;
		 * the array is then all zeros.
		 */
		public  void stepAnimation () {
			// Example with 2 frames of duration 2 and playsLeft 1, starting at frame 0, tick 0:
			// calls move to tick 1, then frame 1 tick 0, then frame 1 tick 1. The next call finds
			// it done and drops playsLeft to 0. The call after that sets animFrame back to 0,
			// where it stays.
			if ( isAnimationDone () )
				if ( playsLeft >= 0 )
					if ( playsLeft == 0 )
						animFrame = 0;
					else
						playsLeft --;

			if ( playsLeft != 0 ) {
				frameTick ++;

				// frameTick reaches 0 here only if stepping began from -1, which advances the
				// frame at once.
				if ( frameTick == 0
						|| frameTick == sprite.getFrameDuration( animIndex, animFrame ) ) {
					animFrame ++;
					frameTick = 0;
				}

				// Wraps past the last frame, so a looping animation restarts at frame 0.
				if ( animFrame >= sprite.getFrameCount( animIndex ) )
					animFrame = 0;
			}
			// The bounds come from destX/destY, so while the actor slides they show where it will
			// rest.
			int[] r = new int[ 4 ];
			if ( sprite != null ) {
				sprite.getBounds( r, animIndex, animFrame, destX, destY, flags );
			}
			Game.setViewport( r );
			this.addFlags(256);
		}

		public  void setAnimation ( int index, int plays ) {

			if ( sprite == null || sprite.animations == null ) return;

			if ( this.animIndex >= sprite.animations.length )
				return;

			// Calling again with the same index and plays does not restart the animation.
			if ( index != this.animIndex || this.playsLeft != plays ) {
				this.animIndex  = index;
				this.playsLeft = plays;
				this.animFrame  = 0;
				this.frameTick  = 0;
			}
		}

		/**
		 * True on the last tick of the last frame. Example: 4 frames of duration 3 are done at
		 * animFrame 3, frameTick 2. Looping forever (playsLeft < 0) is never done.
		 */
		public  boolean isAnimationDone () {
			if ( animIndex <= -1 )
				return true;
			if ( animFrame != sprite.getFrameCount( animIndex ) - 1 )
				return false;
			if ( playsLeft < 0 )
				return false;
			int duration = sprite.getFrameDuration( animIndex, animFrame );
			// A zero duration counts as done on any tick.
			return duration == 0 || ( frameTick == duration - 1 );
		}

		public  boolean isStopped () {
			// True once the last frame has finished and no plays remain; a looping animation never
			// stops.
			return isAnimationDone () && playsLeft == 0;
		}

		public  void resetToFrame ( int frame ) {
			// Switches to a still frame: frameTick -1 stops stepping in update, and animIndex -1
			// makes render use drawFrame and makes isAnimationDone return true.
			frameTick   = -1;
			this.animFrame    = frame;
			animIndex   = -1;
			playsLeft  = 0;
		}
		
		public void addFlags ( int flag ){
			flags |= flag;
		}
		
		public void clearFlags ( int flag ){
			flags &= (~flag);
		}
		
		public boolean hasFlags ( int flag ){
			return (( flags & flag ) != 0 );
		}
		
		public void setFillColor ( int color ){
			fillColor = color;
		}
		
		public void setMoveMode ( int mode ){
			moveMode = mode;
		}

		
		/**
		 * Slides the current position back toward the origin along one axis and clamps it so it
		 * never overshoots. Example: posY 50, destY 40, speed 15 in mode 0 gives 40. Modes
		 * other than 0 to 3 leave the position unchanged but still mark a redraw.
		 */
		public void moveTowardTarget ( int speed ){
			// Once the actor is at its origin, it returns without setting flag 256.
			if ( destX == posX && destY == posY )
				return;
			
			switch ( moveMode ) {
			case 0:
				// An actor on the far side of the origin snaps there in one call. Example: posY
				// 30, destY 40, speed 15 gives 15, which is clamped to 40.
				posY -= speed;
				if ( posY < destY ) posY = destY;
				posX  = destX;
				break;
			case 1:
				posY += speed;
				if ( posY > destY ) posY = destY;
				posX  = destX;
				break;
			case 2:
				posX -= speed;
				if ( posX < destX ) posX = destX;
				posY  = destY;
				break;
			case 3:
				posX += speed;
				if ( posX > destX ) posX = destX;
				posY  = destY;
				break;
			}
			addFlags( 256 );
		}
		
		public boolean isAnimating (){
			// playsLeft -1 counts as animating, so a looping animation stays animating unless flag
			// 16 pauses it.
			return ( playsLeft != 0 && !hasFlags( 16 )  );
		}
}
