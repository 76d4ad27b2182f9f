import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Map-placed actor built from a short record: data[0] is the kind, data[1] and data[2] the origin.
 * Extra fields depend on the kind. Flag 256 means the actor needs a redraw.
 */
public class SpriteActor {

	public  int			kind 		= 0;
	public  int 		serial 		= 0;
	public  int 		originX 	= 0;
	public  int 		originY 	= 0;
	public  int 		effectFrame = -1;
	public  int 		moveMode 	= 0;
	public  Sprite 		sprite;
	public  Vector		events 		= null;
	public  int			timer 		= 0;
	public  int			speed 		= 10;
	public  boolean	 	active 		= false;
	public  int    		animIndex   = -1;
	private int    		animFrame   = -1;
	private int    		frameDelay  = 0;
	private int    		frameTick   = -1;
	private int    		flags 	    = 0;
	private int    		fillColor 	= 0;
	private int         width       = 0;
	private int			height		= 0;
	public int			currentX    = 0;
	public int			currentY    = 0;
	private static int	instanceCount = 0;
	public int			tileId	    = 0;
	public int			tileCount   = 0;
	public int			loopMode	= 0;
	public int			extraParam	= 0;

	 public SpriteActor( short[] data ) {
			super();
			kind   = data[ 0 ];
			// Taken from a static counter, so each instance made in one run gets a distinct
			// serial.
			serial = instanceCount ++;
			originX  = data[ 1 ];
			originY  = data[ 2 ];
			currentX = originX;
			currentY = originY;
			switch ( kind ) {
			case 1:
				GameLogic.selectSprite(2);
				sprite = GameLogic.sprites[2];
				break;
			case 7:
				GameLogic.selectSprite(1);
				sprite = GameLogic.sprites[1];
				break;
			case 8:
				GameLogic.selectSprite(3);
				sprite = GameLogic.sprites[3];
				break;
			case 10:
				GameLogic.selectSprite(4);
				sprite = GameLogic.sprites[4];
				break;
			case 15:
				tileId	  = data[ 3 ];
				tileCount = data[ 4 ];
				BitmapText.startScroll(BitmapText.getText(tileCount), tileId, originX, originY);
				GameLogic.selectSprite(3);
				sprite = GameLogic.sprites[3];
				break;
			case 50:
				extraParam = data [ 3 ];
				break;
			// Runs after currentX/currentY were copied from data[1] and data[2], so they may
			// differ from this origin. update() then moves the actor toward the new origin.
			case 100:
				originX = data [ 2 ];
				originY = data [ 3 ];
				width   = data [ 4 ];
				height  = data [ 5 ];
				fillColor = 0;
				break;
			case 101:
				break;
			case 131:
				GameLogic.selectSprite(6);
				sprite = GameLogic.sprites[6];
				int animIdx = 14;
				// Values outside 0 to 5 keep the default animation set just above.
				switch ( data [ 3 ] ) {
					case 0: animIdx = 14;break;
					case 1: animIdx = 15;break;
					case 2: animIdx = 16;break;
					case 3: animIdx = 18;break;
					case 4: animIdx = 17;break;
					case 5: animIdx = 19;break;
				};
				setAnimation(animIdx, -1);
				loopMode = 1;
				break;
			case 132:
				GameLogic.selectSprite(6);
				sprite = GameLogic.sprites[6];
				animIdx = 1;
				// Values outside 0 to 5 keep the default animation set just above.
				switch ( data [ 3 ] ) {
					case 0: animIdx = 1;break;
					case 1: animIdx = 4;break;
					case 2: animIdx = 3;break;
					case 3: animIdx = 2;break;
					case 4: animIdx = 6;break;
					case 5: animIdx = 5;break;
				};
				setAnimation(animIdx, 0);
				loopMode = 0;
				break;
			case 133:
				GameLogic.selectSprite(6);
				sprite = GameLogic.sprites[6];
				setAnimation(21, -1);
				loopMode = 1;
				break;
			case 134:
				GameLogic.selectSprite(6);
				sprite = GameLogic.sprites[6];
				setAnimation(20, -1);
				loopMode = 1;
				break;
			case 129:
				GameLogic.selectSprite(7);
				sprite = GameLogic.sprites[7];
				setAnimation(2, -1);
				loopMode = 1;
				break;
			case 128:
				GameLogic.selectSprite(8);
				sprite = GameLogic.sprites[8];
				setAnimation(0, -1);
				loopMode = 0;
				break;
			case 127:
				GameLogic.selectSprite(7);
				sprite = GameLogic.sprites[7];
				setAnimation(8, -1);
				loopMode = 2;
				break;
			case 126:
				GameLogic.selectSprite(7);
				sprite = GameLogic.sprites[7];
				setAnimation(9, -1);
				loopMode = 1;
				break;
			case 130:
				GameLogic.selectSprite(6);
				sprite = GameLogic.sprites[6];
				setAnimation(7, -1);
				loopMode = 1;
				break;
			case 110:
				GameLogic.selectSprite(6);
				sprite = GameLogic.sprites[6];
				setAnimation(8, -1);
				loopMode = 1;
				break;
			case 999:
				loopMode = 0;
				break;
			case 103:
				GameLogic.selectSprite(6);
				sprite = GameLogic.sprites[6];
				setAnimation(0, -1);
				loopMode = 1;
				break;
			case 112:
				GameLogic.selectSprite(6);
				sprite = GameLogic.sprites[6];
				setAnimation(9, -1);
				loopMode = 2;
				break;
			case 102:
				GameLogic.selectSprite(5);
				sprite = GameLogic.sprites[ 5 ];
				setAnimation( 0, -1 );
				loopMode = 0;
				break;
			case 114:
				GameLogic.selectSprite(6);
				sprite = GameLogic.sprites[6];
				setAnimation(12, 10);
				loopMode = 0;
				break;
			case 117:
				GameLogic.selectSprite(6);
				sprite = GameLogic.sprites[6];
				setAnimation(13, 1);
				loopMode = 0;
				break;
			case 115:
				GameLogic.selectSprite(6);
				sprite = GameLogic.sprites[6];
				setAnimation(11, 0);
				loopMode = 1;
				break;
			default :
				GameLogic.selectSprite(6);
				sprite = GameLogic.sprites[6];
				// Plays animation 0 once more before stopping (see stepAnimation); loopMode stays
				// 0.
				setAnimation( 0, 1 );
				break;
			}
			// 256 marks the actor as needing a redraw
			addFlags ( 256 );
		}
		
		/**
		 * The parameters shadow the origin fields: they are the view offset subtracted from the
		 * actor's position. Nothing is drawn unless flag 256 is set.
		 */
		public void render( Graphics g, int originX, int originY ) {
			// 64 hides the actor
			if ( hasFlags ( 64 ) ) return;
			if ( !hasFlags( 256 ) ) return;
			int ox = this.originX;
			int oy = this.originY;
			// Either way ox ends up equal to currentX, and oy to currentY.
			if (currentX != this.originX) ox = currentX;
			if (currentY != this.originY) oy = currentY;
			// Resets the clip on every draw so no clip from an earlier draw carries over.
			g.setClip(0, 0, 176, 220);
			switch ( kind ) {
			case 100:
				BitmapText.setClipRect(g, ox-originX, oy-originY, width, height);
				g.setColor(fillColor);
				g.fillRect(ox-originX, oy-originY, width, height);
				clearFlags( 256 );
				return;
			}
				
			// Kind 15 never clears flag 256, so it is drawn on every call.
			switch ( kind ) {
			case 15:
				BitmapText.setFont(0);
				if ( BitmapText.updateScroll() )
					BitmapText.drawScroll( g, sprite, 0);
				return;
			}
			
			if ( sprite == null ) return;
			if ( effectFrame >= 0)
				sprite.setFrame(effectFrame);
			
			// Sequence mode keeps flag 256 set, and stepAnimation sets it again each tick.
			if ( frameTick >= 0 ) {
				drawSequence( g, ox-originX, oy-originY );
			}
			else if ( animIndex >= 0 ) {
				drawIndexed( g, ox-originX, oy-originY );
				clearFlags( 256 );
			}
			else if ( animFrame >= 0 ) {
				drawFrame( g, ox-originX, oy-originY  );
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
				if ( kind == 102)
					moveTowardTarget ( GameLogic.slowSpeed );
				else
					moveTowardTarget ( GameLogic.fastSpeed );
				// 16 pauses the animation
				if ( !hasFlags( 16 ) )
					if ( sprite != null && frameTick >= 0 )
						stepAnimation ();
				return;
			}
		}
				
		/**
		 * frameDelay counts the plays left. -1 loops forever, 0 stops on the current frame, and
		 * above 0 each finished play uses one up. Bounds are passed on even when sprite is null;
		 * the array is then all zeros.
		 */
		public  void stepAnimation () {
			if ( isAnimationDone () )
				if ( frameDelay >= 0 )
					if ( frameDelay == 0 )
						animFrame = 0;
					else
						frameDelay --;

			if ( frameDelay != 0 ) {
				frameTick ++;

				// frameTick restarts after a frame's duration. Frames wrap to 0 past the last one.
				if ( frameTick == 0
						|| frameTick == sprite.getFrameDuration( animIndex, animFrame ) ) {
					animFrame ++;
					frameTick = 0;
				}

				if ( animFrame >= sprite.getFrameCount( animIndex ) )
					animFrame = 0;
			}
			int[] r = new int[ 4 ];
			if ( sprite != null ) {
				sprite.getBounds( r, animIndex, animFrame, originX, originY, flags );
			}
			GameLogic.applyBounds( r );
			this.addFlags(256);
		}

		public  void setAnimation ( int index, int looping ) {

			if ( sprite == null || sprite.animations == null ) return;

			if ( this.animIndex >= sprite.animations.length )
				return;

			// Calling again with the same index and looping does not restart the animation.
			if ( index != this.animIndex || this.frameDelay != looping ) {
				this.animIndex  = index;
				this.frameDelay = looping;
				this.animFrame  = 0;
				this.frameTick  = 0;
			}
		}

		/**
		 * True on the last tick of the last frame. Example: 4 frames of duration 3 are done at
		 * animFrame 3, frameTick 2. Looping forever (frameDelay < 0) is never done.
		 */
		public  boolean isAnimationDone () {
			if ( animIndex <= -1 )
				return true;
			if ( animFrame != sprite.getFrameCount( animIndex ) - 1 )
				return false;
			if ( frameDelay < 0 )
				return false;
			int duration = sprite.getFrameDuration( animIndex, animFrame );
			return duration == 0 || ( frameTick == duration - 1 );
		}

		public  boolean isStopped () {
			return isAnimationDone () && frameDelay == 0;
		}

		/**
		 * frameTick -1 and animIndex -1 make render take the single-frame drawFrame path, and
		 * update stops stepping.
		 */
		public  void resetToFrame ( int frame ) {
			frameTick   = -1;
			this.animFrame    = frame;
			animIndex   = -1;
			frameDelay  = 0;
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
		
		public void setMoveMode ( int mm ){
			moveMode = mm;
		}

		
		/**
		 * Slides the current position back toward the origin along one axis and clamps it so it
		 * never overshoots. Example: currentY 50, originY 40, speed 15 in mode 0 gives 40. Modes
		 * other than 0 to 3 leave the position unchanged but still mark a redraw.
		 */
		public void moveTowardTarget ( int speed ){
			if ( originX == currentX && originY == currentY )
				return;
			
			switch ( moveMode ) {
			case 0:
				currentY -= speed;
				if ( currentY < originY ) currentY = originY;
				currentX  = originX;
				break;
			case 1:
				currentY += speed;
				if ( currentY > originY ) currentY = originY;
				currentX  = originX;
				break;
			case 2:
				currentX -= speed;
				if ( currentX < originX ) currentX = originX;
				currentY  = originY;
				break;
			case 3:
				currentX += speed;
				if ( currentX > originX ) currentX = originX;
				currentY  = originY;
				break;
			}
			addFlags( 256 );
		}
		
		public boolean isAnimating (){
			return ( frameDelay != 0 && !hasFlags( 16 )  );
		}
}
