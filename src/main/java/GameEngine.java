import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * GameEngine class implements key handling and the main loop used by the
 * game engine.
 *
 */
public abstract class GameEngine extends GameCanvas
                                 implements Runnable, GameState
{
	private static int keyState;
	private static int releasedKeys;
	private static int extraKeyState;

	private static long holdUntil;

	public static short screenWidth;
	public static short screenHeight;

	// Set before the constructor runs too: GameCanvas's constructor sizes its buffer from
	// getWidth and getHeight, which report these.
	static {
		screenWidth = 240;
		screenHeight = 320;
	}

	private static boolean running;
	private Display display;
	public  static MIDlet midlet;

	private static GameState currentScene;
	public  static boolean paused = false;
	private boolean overlayMode;

	public static boolean exitRequested = false;

	public int lastKeyMask;

	/**
	 * GameEngine constructor sets up initial parameters
	 *
	 */
	public GameEngine( MIDlet game )
	{
		// Passing false keeps the normal keyPressed and keyReleased callbacks, which this class
		// relies on.
		super( false );
		setFullScreenMode( true );

		// The fixed size is also what getWidth and getHeight report, whatever the real display is.
		screenWidth = 240;
		screenHeight = 320;

		running = true;

		midlet = game;
		display = Display.getDisplay ( game );
		currentScene = this;
	}

	/**
	 * The main method and the core of game
	 * Updates game logic in tight loop and repaints game screen
	 */
	public void run()
	{
		init();

		while( running ) {
			try {
				// An exception in one frame is dropped and the loop goes on with the next frame.
				currentScene.update();
				repaint();
				serviceRepaints();

				// Runs after the frame, so a key pressed and released within one frame is still
				// seen by that frame's update.
				updateKeyState( 0, 0, 3 );
			}
			catch( Exception e ) {}
		}
		cleanup();
		midlet.notifyDestroyed();
	}


	/**
	 * Updates game logic
	 * This method should be implemented by sub-classes
	 */
	abstract public void update();

	/**
	 * Renders graphics
	 * This method should be implemented by sub-classes
	 */
	abstract public void render( Graphics g );

	/**
	 * Initializes game
	 * This method should be implemented by sub-classes
	 */
	abstract public void init();

	/**
	 * Receives keyPressed events from system (MIDP API) and tries to take
	 * appropriate action depending on current display
	 * @param keyCode Key code for pressed key
	 */
	public final void keyPressed( int keyCode )
	{
		int gameKey = 0;
		try {
			switch ( keyCode ) {
				// Masks for the two soft keys, matching the key values used for -6 and -7 in
				// updateKeyState.
				case -6: lastKeyMask = 1048576; break;
				case -7: lastKeyMask = 2097152; break;
			}
			gameKey = getGameAction( keyCode );
		}
		catch ( Exception ex ) { }
		updateKeyState( keyCode, gameKey, 1 );
	}

	/**
	 * Receives keyReleased events from system (MIDP API) and tries to take
	 * appropriate action depending on current display
	 * @param keyCode Key code for released key
	 */
	public final void keyReleased( int keyCode )
	{
		// Any release clears the soft-key mask, whichever key was let go.
		lastKeyMask = -999;
		
		int gameKey = 0;
		try {
			gameKey = getGameAction( keyCode );
		}
		catch ( Exception ex ) { }

		updateKeyState( keyCode, gameKey, 2 );
	}

	/**
	 * Updates the key bit masks; state 1 is a press, 2 a release and
	 * 3 clears the keys released since the last frame
	 */
	private final synchronized void updateKeyState( int keyCode, int gameKey, int state )
	{
		int key = 0;
		int extraKey = 0;

		switch ( keyCode ) {
			case Canvas.KEY_STAR:
				key = 1024;
				extraKey |= GameCanvas.GAME_C_PRESSED;
				break;
			case Canvas.KEY_POUND:
				key = 2048;
				extraKey |= GameCanvas.GAME_D_PRESSED;
				break;

			// shortcut keys
			case Canvas.KEY_NUM0: key = 1; break;
			case Canvas.KEY_NUM1: key = 2; break;
			case Canvas.KEY_NUM2: key = 4; extraKey |= GameCanvas.UP_PRESSED; break;
			case Canvas.KEY_NUM3: key = 8; break;
			case Canvas.KEY_NUM4: key = 16; extraKey |= GameCanvas.LEFT_PRESSED; break;
			case Canvas.KEY_NUM5: key = 32; extraKey |= GameCanvas.FIRE_PRESSED; break;
			case Canvas.KEY_NUM6: key = 64; extraKey |= GameCanvas.RIGHT_PRESSED; break;
			case Canvas.KEY_NUM7: key = 128; break;
			case Canvas.KEY_NUM8: key = 256; extraKey |= GameCanvas.DOWN_PRESSED; break;
			case Canvas.KEY_NUM9: key = 512; break;

			case -8: key = 524288; break;
			case -7: key = 2097152; break;
			case -6: key = 1048576; break;
		}

		// A game action counts only when the key code has no direct mapping, so digit keys never
		// double as directions.
		if ( key == 0 && gameKey != 0 ) {
			switch ( gameKey ) {
				case Canvas.UP:		key = 8192; extraKey |= GameCanvas.UP_PRESSED; break;
				case Canvas.DOWN:	key = 32768; extraKey |= GameCanvas.DOWN_PRESSED; break;
				case Canvas.LEFT:	key = 4096; extraKey |= GameCanvas.LEFT_PRESSED; break;
				case Canvas.RIGHT:	key = 16384; extraKey |= GameCanvas.RIGHT_PRESSED; break;
				case Canvas.FIRE:	key = 65536; extraKey |= GameCanvas.FIRE_PRESSED; break;
				case Canvas.GAME_A: key = 131072; extraKey |= GameCanvas.GAME_A_PRESSED; break;
				case Canvas.GAME_B: key = 262144; extraKey |= GameCanvas.GAME_B_PRESSED; break;
				case Canvas.GAME_C: extraKey |= GameCanvas.GAME_C_PRESSED; break;
				case Canvas.GAME_D: extraKey |= GameCanvas.GAME_D_PRESSED; break;
			}
		}

		switch ( state ) {
			case 1:
				keyState |= key;
				if ( extraKey != 0 ) extraKeyState |= extraKey;
				break;
			case 2:
				// A release only queues the bit; keyState keeps it until the end-of-frame clear in
				// state 3, while extraKeyState drops it at once.
				releasedKeys |= key;
				if ( extraKey != 0 ) extraKeyState &= ~extraKey;
				break;
			case 3:
				keyState &= ~releasedKeys;
				releasedKeys = 0;
				break;
		}
	}

	/**
	 * The keys held now as GameCanvas key-state bits (FIRE or 5 is FIRE_PRESSED, * GAME_C_PRESSED,
	 * # GAME_D_PRESSED), as updateKeyState keeps them; the race reads these
	 */
	public int getKeyStates()
	{
		return extraKeyState;
	}

	public final int getWidth()
	{
		return screenWidth;
	}

	public final int getHeight()
	{
		return screenHeight;
	}

	public final static boolean keys( int key, int holdTime )
	{
		if ( holdUntil != 0 ) {
			// Subtracting and testing for a negative result compares the two times without relying
			// on a direct less-than.
			if ( System.currentTimeMillis() - holdUntil < 0 ) return false;
			holdUntil = 0;
		}

		if ( ( keyState & key ) != 0 ) {
			// A holdTime of 1 clears every pressed key and turns into a 50 ms hold.
			if ( holdTime == 1 ) {
				keyState = 0;
				holdTime = 50;
			}
			if ( holdTime > 0 ) {
				holdUntil = System.currentTimeMillis() + holdTime;
			}
			return true;
		}
		return false;
	}

	public void paint( Graphics g )
	{
		// When another scene is current, this canvas draws below it only in overlay mode.
		if ( currentScene == this ) {
			render( g );
		} else {
			if ( overlayMode ) render( g );
			currentScene.render( g );
		}
	}

	public void stop()
	{
		running = false;
	}

	public void cleanup()
	{
	}
}
