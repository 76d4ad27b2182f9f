/*
 * Runs a fixed 360x640 game screen as a numbered state machine. paintFrame runs each frame: it
 * first shows a tap-or-key start prompt, then calls updateCurrentState to advance the current
 * state and renderScreen to draw it. Most states run their setup once, when stateStep is 0 (fresh
 * entry) or 512 (resumed), then set it to 513 so later frames only update. setState and
 * returnToPreviousState switch states, while leaveState frees what the old state held. Menu
 * callbacks read ScreenRenderer.selectedIndex to pick the next state, the bit sets stateFlags and
 * redrawFlags link each screen's start, draw and update methods, and loadRecord keeps progress in
 * a 16-byte record.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The main Canvas for Jewel Star.
 */
public class JewelStarCanvas extends BaseCanvas
{
	/**
	 * Fixes the logical screen size before any instance exists; the literal 360, 640, 180 and 320
	 * used throughout the class are this size and its centre.
	 */
	static
	{
		setScreenWidth(360);
		setScreenHeight(640);
	}

	/** True if the target platform supports pointer events. */
	private static boolean hasPointers = false;

	/** Frames during which pressed keys are cleared again. */
	public static int cooldownFrames = 0;

	/** True if showNotify should be called again in paintFrame(). */
	private static boolean needsNotify = false;

	// Flags of the active screens:
	/** Bit set of the screens whose resources are currently active. */
	public static int stateFlags = 0;
	/** Flag indicating whether the splash screen is active. */
	public static int flagSplash = 1;
	/** Flag indicating whether the about screen is active. */
	public static int flagAbout = 2;
	/** Flag indicating whether the gameplay is active. */
	public static int flagGameplay = 4;
	/** Flag indicating whether the loading screen is active. */
	public static int flagTransition = 8;
	/** Flag indicating whether the title image is active. */
	public static int flagHelpImage = 16;
	/** Flag indicating whether the info screen is active. */
	public static int flagInfoScreen = 32;

	/**
	 * Further power-of-two bits, so each one stays distinct when OR-ed into stateFlags.
	 */
	public static int flagUnused64 = 64;
	public static int flagUnused128 = 128;
	public static int flagUnused256 = 256;

	/** Bits of screen parts that have to be redrawn. */
	public static int redrawFlags = 0;
	
	public static final int keyCodeMap[] = { 16, 7, 8, 9, 17 };

	public static int pendingAction = 0;

	/** State before the most recent state transition. */
	private static int previousState = 0;

	/** Timer for the current state. */
	private static int stateTimer = 0;

	/** Step number for current state code. */
	private static int stateStep = 0;

	/** System time when the splash screen was shown. */
	private static long splashStartTime = 0L;
	/** Sprite for the splash screen. */
	private static SpriteLayer splashSprite = null;

	/** Sprite for the splash screen background. */
	private static SpriteLayer splashBackground = null;

	/** Sprites for the loading screens. */
	private static SpriteLayer[] loadingSprites = new SpriteLayer[2];

	/** Load phase used while no loading is in progress. */
	private static int defaultLoadMode = 0;

	/** The current load phase. */
	private static int loadPhase = defaultLoadMode;

	/** The progress percentage of the loading process. */
	private static int loadProgress = 0;

	/** The next state to enter, after the loading process is completed. */
	private static int loadNextState = 0;

	/** The translations for 'Loading' text in various languages. */
	private static String[] loadingTexts = { "LADEN", "LOADING", "CHARGEMENT", "CARGANDO", "A CARREGAR" };

	/** Image displayed on the title screen. */
	private static Image helpImage = null;

	private static Image helpImageBackup = null;

	public static int selectedItem = 0;

	/* Menu entries of the menu screens */
	private static final int[] leftPanelLayout = { 4, 5, 6, 8, 9 };
	private static final int[] rightPanelLayout = { 23, 22 };
	/**
	 * State 4 uses gameLayoutWithTimer instead of gameLayoutPlain when MenuController is enabled
	 * and in mode 1; the two differ only by the extra -444 entry.
	 */
	public static final int[] gameLayoutWithTimer = { 15, 20, -444, 1 };
	public static final int[] gameLayoutPlain = { 15, 20, 1 };
	/**
	 * Menu entries for the options state 6.
	 */
	public static int[] gameLayoutC = { 12, 3, 2, 25 };
	public static final int[] titleLayoutA = { 22, 23 };
	/**
	 * Entries of the state 8 menu, the only layout passed to setupMenu with true as its last
	 * argument.
	 */
	public static final int[] titleLayoutB = { 24, 47, 2, 10 };
	private static final int[] layoutI = { 31, 29 };
	/** Menu entries when a saved level exists. */
	private static final int[] layoutJ = { 29, 31 };
	/** Menu entries when no saved level exists. */
	private static final int[] layoutK = { 29 };
	/**
	 * layoutL is shown in state 15 and layoutM in state 16.
	 */
	private static final int[] layoutL = { 23, 22 };
	private static final int[] layoutM = { 23, 22 };

	/* Other static variables */
	public static boolean soundEnabled = false;
	/**
	 * Index into loadingTexts and languageCode, 0 to 4; loadRecord sets -1 when no saved record
	 * exists, which sends the splash to the language menu (state 1) instead of state 2.
	 */
	public static int selectedLanguage = 1;
	/**
	 * After prepareLayout these hold the width and height of frame 6 of panelSheet, the size of
	 * one soft-key button. rightPanelX and boardBottomY are then the left edge of the right button
	 * and the top of both buttons. Before that, the zero offsets give 360 and 640.
	 */
	public static int boardOffsetX = 0;
	public static int boardOffsetY = 0;
	private static int rightPanelX = 360 - boardOffsetX;
	public static int boardBottomY = 640 - boardOffsetY;
	/**
	 * needsLayoutRefresh asks drawSoftKeys to repaint the buttons and is cleared there.
	 * layoutReady stays false until prepareLayout first runs, and handleBackKeys ignores all input
	 * until then.
	 */
	public static boolean needsLayoutRefresh = true;
	private static boolean layoutReady = false;
	/**
	 * Button kind shown on each side, 0 to 3, or -1 for no button; drawSoftKeys chooses them and
	 * pickButtonFrame turns them into sheet frames.
	 */
	private static int leftSide = -1;
	private static int rightSide = -1;
	/**
	 * Set by handlePointerRegions while the pointer is down on a button, so that the pressed frame
	 * is drawn.
	 */
	private static boolean leftPressed = false;
	private static boolean rightPressed = false;
	private static SpriteSheet panelSheet = null;
	private static boolean leftHeld = false;
	private static boolean rightHeld = false;
	private static String infoText = null;
	private static String aboutText = null;
	
	/**
	 * Size of the uncovered window during the level intro, grown each update until it covers the
	 * screen.
	 */
	private static int panelWidth;
	private static int panelHeight;
	/**
	 * introCounter counts the rendered frames the intro waits before growing (41 of them).
	 * wipeOffset is the width of each wipe strip and grows by 2 per drawn frame.
	 */
	private static int introCounter;
	private static int wipeOffset;
	public static SpriteLayer[] demoSprites;
	public static boolean demoActive = false;
	public static boolean demoReady = false;
	public static int levelCounter = 0;
	/**
	 * Read from byte 15 of the record; a value above 0 offers the two-entry play menu (layoutJ)
	 * and leads to state 16.
	 */
	public static int bestLevel = -1;
	/**
	 * Totals of finished levels only: updateLevelResult adds a level's values when moving to the
	 * next level, and the results screen adds the current level on top.
	 */
	public static int totalCollected = 0;
	public static int totalTime = 0;
	/**
	 * Size of frame 0 of LevelManager sheet 10, cached whenever that sheet is loaded here.
	 */
	public static int resultWidth = 0;
	public static int resultHeight = 0;
	/**
	 * lastActionTime is refreshed every update while a level is in progress, so after the level
	 * ends it marks the end time for the 3-second delays. lastProgressTime is refreshed on key
	 * input and drives the 15-second auto pause.
	 */
	static long lastActionTime = 0L;
	static long lastProgressTime = 0L;
	private static int playCount = 0;
	private static int introDelay = 35;
	private static boolean hadActivity = false;
	/**
	 * Shared by saving and loading; its byte layout is described in loadRecord.
	 */
	static byte[] saveBuffer = new byte[16];
	/**
	 * Key code produced by the previous updateCursorKeys call, or -99 for none; used to spot a
	 * drag into another zone.
	 */
	public static int lastCursorZone = -1;
	/**
	 * Plays the animation of state 20; created when that state is set up and dropped in
	 * leaveState.
	 */
	public static SoundPlayer introSprite = null;

	/** Initializes the state machine. */
	public void initialize()
	{
		// Rebuilds the key map after base initialization. The first argument of each call is a
		// code as filterKey passes it on: digits 1-9 as '1'-'9' (49-57), '#' and '*', D-pad keys
		// as MIDP game actions (UP=1, DOWN=6, LEFT=2, RIGHT=5, FIRE=8) and soft keys as -6/-7. The
		// second argument is the number isKeyPressed checks, so 18 and 19 are the two soft keys
		// tested in handleBackKeys.
		super.initialize();
		clearKeyMap();

		mapKey(false, 49, 7);
		mapKey(false, 50, 8);
		mapKey(false, 51, 9);
		mapKey(false, 52, 10);
		mapKey(false, 53, 11);
		mapKey(false, 54, 12);
		mapKey(false, 55, 13);
		mapKey(false, 56, 14);
		mapKey(false, 57, 15);
		mapKey(false, 35, 17);
		mapKey(false, 42, 16);

		mapKey(false, 1, 1);
		mapKey(false, 6, 2);
		mapKey(false, 2, 3);
		mapKey(false, 5, 4);
		mapKey(false, 8, 5);

		mapKey(false, -6, 18);
		mapKey(false, -7, 19);

		// Fifteen frames per second drive the frame-counted animations; the splash and gameplay
		// delays use the wall clock instead.
		setFrameRate(15);
		setTimerInterval(1000);
	}

	/**
	 * Turns raw key codes into device-independent values before the base class sees them. The two
	 * soft-key codes and the digit, '#' and '*' codes pass unchanged, and D-pad keys become their
	 * game action. A device code whose getGameAction is UP therefore arrives as 1 and matches the
	 * key map built in initialize.
	 */
	private final int filterKey(int keyCode, int softLeft, int softRight)
	{
		// Tested before getGameAction so that -6 and -7 always reach the key map unchanged.
		if (keyCode == softLeft || keyCode == softRight)
		{
			return keyCode; // These are only soft keys
		}
		
		// getGameAction throws IllegalArgumentException for a code that is not a valid key; the
		// catch lets such codes fall through to the final return unchanged.
		try
		{
			// Return numeric and special keys unchanged
			switch (keyCode)
			{
			case KEY_NUM0:
			case KEY_NUM1:
			case KEY_NUM2:
			case KEY_NUM3:
			case KEY_NUM4:
			case KEY_NUM5:
			case KEY_NUM6:
			case KEY_NUM7:
			case KEY_NUM8:
			case KEY_NUM9:
			case '#':
			case '*':
				return keyCode;
			}

			// Return architecture-independent action for D-pad keys
			int action = getGameAction(keyCode);
			switch (action)
			{
			case UP:
			case DOWN:
			case LEFT:
			case RIGHT:
			case FIRE:
				return action;
			}
		}
		catch (Exception e)
		{
			// Return unknown key code
		}

		// Return original key code
		return keyCode;
	}

	public JewelStarCanvas(Object java_user, Object java_system)
	{
		super(java_user, java_system);
		// Cached once and used by the start prompt, the title label and the info text to choose
		// the tap-worded texts.
		hasPointers = hasPointerEvents();
	}

	public void destroyScreen()
	{
		// After base teardown, resets the menu controller and drops pending keys so that no input
		// survives into the next screen.
		super.destroyScreen();
		MenuController.reset();
		clearKeys();
	}

	public void updateFrame()
	{
		// Unlike paintFrame, this forces a screen that was already set up to rebuild. It blanks
		// the buffer, plays the state's sound or requests a redraw, and blocks input for five
		// frames.
		super.updateFrame();

		// stateStep 513 means set up. Forcing it back to 512 makes most states rerun their setup
		// branch (which tests for 0 or 512) on the next update, so menus and layout are rebuilt as
		// a resume.
		if (stateStep >= 512)
		{
			TextRenderer.fillBackground(screenGraphics, 0, 0, 360, 640);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 360, 640);
			stateStep = 512;
		}

		clearKeys();
		// Gameplay is not resumed here: it goes to the pause state 8, and leaveState keeps the
		// level loaded because the next state is 8.
		if (currentState == 10)
		{
			setState(8);
		}

		switch (currentState)
		{
		case 0:
			if (splashSprite != null && splashBackground != null)
			{
				splashSprite.setAlpha(256);
				splashBackground.setAlpha(256);
			}
			break;

		case 3:
			// Bit 4 makes drawTitle paint the title image again; the case then falls through to
			// play the menu sound like states 4, 6, 7 and 11.
			redrawFlags |= (1 << 4);
			// Go through...

		case 4:
		case 6:
		case 7:
		case 11:
			playSoundEffect(1, 0);
			break;

		case 10:
			setState(8);
			LevelManager.pause();
			break;

		default:
			break;
		}

		// Perform key reset
		MenuController.reset();

		// Clear key input during the next frames
		cooldownFrames = 5;
	}

	public void keyPressed(int keyCode)
	{
		// All three key callbacks pass -6 and -7 as the soft-key codes so those keys bypass
		// getGameAction.
		super.keyPressed(filterKey(keyCode, -6, -7));
	}

	public void keyRepeated(int keyCode)
	{
		super.keyRepeated(filterKey(keyCode, -6, -7));
	}

	public void keyReleased(int keyCode)
	{
		super.keyReleased(filterKey(keyCode, -6, -7));
	}

	/**
	 * Until TextRenderer reports ready, each frame draws a black screen with the start prompt
	 * (text 35, or 36 on pointer devices), loading font 3 and language 1 on demand. Sounds stay
	 * stopped and the method returns until a tap is released or a key is pressed. After that, the
	 * current state is updated and drawn.
	 */
	public void paintFrame()
	{
		// Show the start text until the screen is tapped or a key is pressed.
		if (currentState != -1 && !TextRenderer.isReady(instance))
		{
			// Stays set while the prompt is shown, so that the first frame after it calls
			// showNotify once and starts the state's sound.
			needsNotify = true;
			screenGraphics.setClip(0, 0, getWidth(), getHeight());
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, getWidth(), getHeight());
			if (!TextRenderer.isFontLoaded(3))
			{
				TextRenderer.loadFont(3);
			}
			if (!TextRenderer.isLanguageLoaded())
			{
				TextRenderer.loadLanguage(1);
			}
			TextRenderer.setFont(3);
			int tappedKey = 35;
			if (hasPointers)
			{
				tappedKey = 36;
			}
			TextRenderer.drawText(TextRenderer.getText(tappedKey), screenGraphics, getWidth(), getWidth() / 2, getHeight() / 2, 3);

			if (!isPointerReleasedIn(0, 0, getWidth(), getHeight()) && !isAnyKeyPressed())
			{
				SoundPlayer.stopAll();
				return;
			}
			// With currentState at -1 the prompt branch is skipped on later frames, and -1 reaches
			// only the default cases of updateCurrentState and renderScreen.
			currentState = -1;
		}
		if (needsNotify)
		{
			needsNotify = false;
			showNotify();
			// Gameplay (10) gets sound 2 and the menu-like states sound 1; other states stay
			// silent.
			switch (currentState)
			{
			case 1:
			case 3:
			case 4:
			case 6:
			case 7:
			case 11:
				playSoundEffect(1, 0);
				break;

			case 10:
				playSoundEffect(2, 0);
				break;

			default:
				break;
			}
		}

		updateCurrentState();
		// Setup branches set stateStep to 513 in the same update, so a state is drawn from its
		// first frame; a state that never sets it, such as 5, draws nothing.
		if (stateStep >= 512)
		{
			renderScreen(screenGraphics);
		}
	}

	/**
	 * Draws the current state only, with no state changes except through the level-result check in
	 * state 10. The two numbers passed to drawSoftKeys are button kinds, -1 meaning none.
	 */
	static final void renderScreen(Graphics g)
	{
		switch (currentState)
		{
		case 0:
			drawSplash(g);
			break;

		case 1:
			ScreenRenderer.drawMenu(g);
			TextRenderer.setFont(3);
			TextRenderer.fillBackground(g, 0, 0, 360, TextRenderer.getLineHeight() * 2);
			TextRenderer.drawText(TextRenderer.getText(27), g, 360, 180, 5, 17);

			// The extra button appears only when the language menu was opened from options,
			// matching handleBackKeys, which returns from state 1 only in that case.
			if (previousState == 6)
				drawSoftKeys(g, 0, 1);
			else
				drawSoftKeys(g, 0, -1);
			break;

		case 2:
			ScreenRenderer.drawMenu(g);
			TextRenderer.setFont(3);
			TextRenderer.fillBackground(g, 0, 0, 360, TextRenderer.getLineHeight() * 2);
			TextRenderer.drawText(TextRenderer.getText(28), g, 360, 180, TextRenderer.getLineHeight(), 3);
			drawSoftKeys(g, 0, -1);
			break;

		case 3:
			drawTitle(g);
			break;

		case 4:
			ScreenRenderer.drawMenu(g);
			drawSoftKeys(g, 0, -1);
			break;

		case 6:
		case 17:
			ScreenRenderer.drawMenu(g);
			drawSoftKeys(g, 0, 1);
			break;

		case 7:
			drawInfoScreen(g);
			break;

		case 8:
			ScreenRenderer.drawMenu(g);
			break;

		case 9:
			drawLoading(g);
			drawSoftKeys(g, -1, -1);
			break;

		case 10:
			drawGameplayHud(g);
			// A cleared level shows button kind 0 instead of kind 2, since the left soft key then
			// leads on to the result wipe.
			if (LevelManager.isLevelCleared())
				drawSoftKeys(g, -1, 0);
			else
				drawSoftKeys(g, -1, 2);
			break;

		case 11:
			drawAboutScreen(g);
			break;

		case 13:
			ScreenRenderer.drawMenu(g);
			drawSoftKeys(g, 0, 1);
			break;

		case 14:
			drawDemoSprites(g);
			drawSoftKeys(g, -1, 3);
			break;

		case 15:
			ScreenRenderer.drawMenu(g);
			TextRenderer.setFont(3);
			TextRenderer.fillBackground(g, 0, 0, 360, 640);
			TextRenderer.drawText(TextRenderer.getText(37), g, 360, 180, TextRenderer.getLineHeight(), 17);

			drawSoftKeys(g, 0, 1);
			break;

		case 16:
			ScreenRenderer.drawMenu(g);
			TextRenderer.setFont(3);
			TextRenderer.fillBackground(g, 0, 0, 360, 640);
			TextRenderer.drawText(TextRenderer.getText(40), g, 360, 180, TextRenderer.getLineHeight(), 17);

			drawSoftKeys(g, 0, 1);
			break;

		case 18:
			drawLevelIntro(g);
			break;
			
		case 19:
			drawWipe(g);
			break;
			
		case 20:
			drawIntroSplash(g);
			break;

		case 21:
			drawResultsScreen(g);
			break;

		case 22:
			MenuController.draw(g);

			if (MenuController.getDepth() == 0)
				drawSoftKeys(g, 0, 1);
			else
				drawSoftKeys(g, 1, -1);
			// Set every frame because MenuController.draw paints over the button area, so the
			// buttons are repainted each frame.
			needsLayoutRefresh = true;
			break;

		default:
			break;
		}
	}

	/**
	 * Calls each state's setup, when needed, and its update once per frame, then advances the
	 * sound player. The cooldown from updateFrame is spent first, so input in those frames never
	 * reaches the state code.
	 */
	static final void updateCurrentState()
	{
		if (cooldownFrames > 0)
		{
			// Clear previous key to prevent repeat of key press
			clearKeys();
			cooldownFrames--;
		}

		// Do the actions that are specific to the current state:
		switch (currentState)
		{
		case 0:
			// The splash sets itself up only on a fresh entry; a resumed splash keeps its sprites
			// and start time.
			if (stateStep == 0)
			{
				stateStep = 513;
				startSplash();
			}
			updateSplash();
			break;

		case 1:
			if (stateStep == 0 || stateStep == 512)
			{
				stateStep = 513;
				stopSplash();
				ScreenRenderer.setupMenu(0, 0, 360, 640, leftPanelLayout, false);
				prepareLayout();
			}
			ScreenRenderer.updateMenu();
			handleBackKeys();
			break;

		case 2:
			if (stateStep == 0 || stateStep == 512)
			{
				stateStep = 513;
				ScreenRenderer.setupMenu(0, 0, 360, 640, rightPanelLayout, false);
				prepareLayout();
			}
			ScreenRenderer.updateMenu();
			handleBackKeys();
			break;

		case 3:
			if (stateStep == 0 || stateStep == 512)
			{
				stateStep = 513;
				drawTitle(screenGraphics);
			}
			updateHelpImage();
			break;

		case 4:
			if (stateStep == 0 || stateStep == 512)
			{
				stateStep = 513;
				// Mode 1 of an enabled MenuController selects the layout with the extra entry.
				if (MenuController.isEnabled() && MenuController.getMode() == 1)
				{
					ScreenRenderer.setupMenu(0, 0, 360, 640, gameLayoutWithTimer, false);
				}
				else
				{
					ScreenRenderer.setupMenu(0, 0, 360, 640, gameLayoutPlain, false);
				}
				prepareLayout();
			}
			ScreenRenderer.updateMenu();

			handleBackKeys();
			break;

		case 5:
			// State 5 is left at once for -1, which no case handles.
			currentState = -1;
			break;

		case 6:
			if (stateStep == 0 || stateStep == 512)
			{
				stateStep = 513;
				ScreenRenderer.setupMenu(0, 0, 360, 640, gameLayoutC, false);
				prepareLayout();
			}
			ScreenRenderer.updateMenu();
			handleBackKeys();
			break;

		case 7:
			if (stateStep == 0 || stateStep == 512)
			{
				stateStep = 513;
				startInfoScreen();
			}

			updateInfoScreen();
			break;

		case 8:
			if (stateStep == 0 || stateStep == 512)
			{
				stateStep = 513;
				ScreenRenderer.setupMenu(0, 0, 360, 640, titleLayoutB, true);
			}
			ScreenRenderer.updateMenu();
			break;

		case 9:
			if (stateStep == 0 || stateStep == 512)
			{
				stateStep = 513;
			}
			updateLoading();
			break;

		case 10:
			// A fresh start only sets the gameplay flag, while a resume (512) also calls
			// LevelManager.resumeGameplay. Both restart the idle clock, so the 15-second auto
			// pause counts from entry.
			if (stateStep == 0)
			{
				stateStep = 513;
				startGameplay();
				prepareLayout();
				lastProgressTime = System.currentTimeMillis();
			}
			else if (stateStep == 512)
			{
				stateStep = 513;
				stateFlags |= flagGameplay;
				setGameplayFlag();
				LevelManager.resumeGameplay();
				prepareLayout();
				lastProgressTime = System.currentTimeMillis();
			}
			// Soft keys are handled before the level update, so a pause or result request takes
			// effect before the level advances in that frame.
			handleBackKeys();
			updateGameplay();
			break;

		case 11:
			if (stateStep == 0 || stateStep == 512)
			{
				stateStep = 513;
				startAboutScreen();
			}
			updateAboutScreen();
			break;

		case 13:
			if (stateStep == 0 || stateStep == 512)
			{
				stateStep = 513;
				int[] layout;
				// Reloads the record to refresh bestLevel; a saved level above 0 offers both
				// entries (layoutJ), otherwise only the first (layoutK).
				loadRecord(false);
				if (bestLevel > 0)
					layout = layoutJ;
				else
					layout = layoutK;
				ScreenRenderer.setupMenu(0, 0, 360, 640, layout, false);
				prepareLayout();
			}
			ScreenRenderer.updateMenu();
			handleBackKeys();
			break;

		case 14:
			if (stateStep == 0 || stateStep == 512)
			{
				stateStep = 513;
				startDemoSprites();
			}
			updateDemoSprites();
			handleBackKeys();
			break;

		case 15:
		{
			if (stateStep == 0 || stateStep == 512)
			{
				stateStep = 513;
				ScreenRenderer.setupMenu(0, 0, 360, 640, layoutL, false);
				prepareLayout();
			}
			ScreenRenderer.updateMenu();
			handleBackKeys();
			break;
		}

		case 16:
		{
			if (stateStep == 0 || stateStep == 512)
			{
				stateStep = 513;
				ScreenRenderer.setupMenu(0, 0, 360, 640, layoutM, false);
				prepareLayout();
			}
			ScreenRenderer.updateMenu();
			handleBackKeys();
			break;
		}

		case 18:
		{
			if (stateStep == 0 || stateStep == 512)
			{
				stateStep = 513;
				startLevelIntro();
			}
			updateLevelIntro();
			break;
		}

		case 19:
		{
			if (stateStep == 0 || stateStep == 512)
			{
				stateStep = 513;
				startLevelResult();
			}
			updateLevelResult();
			break;
		}

		case 20:
		{
			// Set up only on a fresh entry: entry 5 of package "/1" becomes the animation sheet,
			// centred on the screen. Soft keys are accepted only after the animation has finished.
			if (stateStep == 0){

				openPackage("/1");

				SpriteSheet splashSheet = new SpriteSheet();
				splashSheet.load(readPackageEntry(5), 0);

				closePackage();
				
				introSprite = new SoundPlayer();
				introSprite.setSheet(splashSheet);
				introSprite.setPosition(180, 320);
				introSprite.start(3, 1);
				stateStep = 513;
			}
			if (introSprite.isFinished())
				handleBackKeys();
			
			break;
		}
		case 21:
		{
			if (stateStep == 0){
				
				// Both sheets are released again in leaveState; frame 0 of sheet 10 gives the
				// panel size drawResultsScreen centres.
				LevelManager.loadSheet(3);	// Background
				LevelManager.loadSheet(10);
				resultWidth = LevelManager.sheets[10].getFrameWidth(0);
				resultHeight = LevelManager.sheets[10].getFrameHeight(0);
				stateStep = 513;
			}
			handleBackKeys();
			break;
		}
		case 22:
			if (stateStep == 0 || stateStep == 512)
			{
				stateStep = 513;
				MenuController.start();
				needsLayoutRefresh = true;
			}
			MenuController.update();
			break;

		default:
			break;
		}

		// Update sound player frame.
		SoundPlayer.update();
	}

	/**
	 * Calls leaveState while currentState still holds the old state, so cleanup can see both the
	 * old and the new state. It then records previousState and resets stateStep to 0 so the new
	 * state sets itself up. A caller that wants a resume or no setup sets stateStep after this
	 * call returns.
	 */
	public static final void setState(int state)
	{
		clearKeys();
		clearPointer();

		leaveState(state);

		// Set next state and reset timer
		stateStep = 0;
		previousState = currentState;
		currentState = state;
		stateTimer = 0;

		switch (currentState)
		{
		case 4:
			playSoundEffect(1, 0);
			break;

		case 8:
			SoundPlayer.stopAll();
			break;

		case 10:
			playSoundEffect(2, 0);
			// Runs on every entry into gameplay, resumes from pause included.
			LevelManager.enterGameplay();
			break;

		default:
			break;
		}
	}

	/**
	 * Goes back one level: options always go back to the main menu 4. While a game is running
	 * (flagGameplay), info goes back to the pause menu 8 and the pause menu goes back to gameplay
	 * 10. Example: leaving info opened from the pause menu rebuilds the pause menu, because
	 * stateStep 512 makes its setup rerun as a resume.
	 */
	private static final void returnToPreviousState()
	{
		int resumeStep = 512;

		// Correct previous state back to the menu
		if (currentState == 6)
		{
			previousState = 4;
		}

		// Return to pause while a game is running
		if (currentState == 7 && (stateFlags & flagGameplay) != 0)
		{
			previousState = 8;
		}

		// Return to gameplay while a game is running
		if (currentState == 8 && (stateFlags & flagGameplay) != 0)
		{
			previousState = 10;
		}

		setState(previousState);

		stateStep = resumeStep;
	}

	/**
	 * Frees what the state being left holds, with some steps depending on the next state, then
	 * clears the ScreenRenderer menu when the next state is the level intro or gameplay.
	 */
	private static final void leaveState(int nextState)
	{
		// Do the actions that are specific to the current state:
		switch (currentState)
		{
		case 0:
		{
			stopSplash();
			// A missing record sets selectedLanguage to -1, so loading ends in the language menu
			// (1) instead of state 2. Phase 1 is the first load of fonts, sounds and menus.
			int loadNext = 2;
			loadRecord(false);
			if (selectedLanguage == -1)
			{
				loadNext = 1;
			}
			startLoading(loadNext, 1);
			break;
		}
		case 3:
			stopHelpImage();
			break;

		case 7:
		case 11:
			TextRenderer.clearTextLayout();
			break;

		case 8:
		case 14:
			helpImage = null;
			// Only a move to the main menu 4 unloads the level and clears the gameplay flag;
			// resuming or opening info keeps the game.
			if (nextState == 4)
			{
				LevelManager.unloadLevel();
				stopGameplay();
			}
			break;

		case 10:
			// Pausing (8) and the result wipe (19) keep the level loaded; every other move
			// discards it.
			if (nextState != 8 && nextState != 19)
			{
				LevelManager.unloadLevel();
			}
			break;

		case 18:
		{
			requestGc();
			break;
		}

		case 19:
		{
			onWipeEnd();
			// Leaving the wipe for the main menu discards the level; going on to the intro or
			// loading keeps LevelManager's state.
			if (nextState == 4){
				LevelManager.unloadLevel();
			}
			break;
		}

		case 20:
			introSprite = null;
			break;
			
		case 21:
		{
			LevelManager.unloadSheet(3);	// Background
			LevelManager.unloadSheet(10);
			break;
		}

		default:
			break;
		}

		switch (nextState)
		{
		case 18:
		case 10:
		{
			ScreenRenderer.clearMenu();
			break;
		}

		default:
			break;
		}
	}

	/* Splash screen methods */

	/**
	 * Starts the splash screen.
	 */
	private static final void startSplash()
	{
		// Get clock time when viewing the splash screen.
		splashStartTime = System.currentTimeMillis();

		// Load splash sprite image.
		SpriteSheet splashSheet = new SpriteSheet();
		// Entry 0 of package "/1" holds the splash image.
		openPackage("/1");
		splashSheet.load(readPackageEntry(0), 0);
		closePackage();
		splashSheet.setPivot(0, 0);

		// Load splash sprite.
		short[] spriteData = { 101, 9999, 0, 0 };
		splashSprite = new SpriteLayer(spriteData);
		splashSprite.sheet = splashSheet;

		// Centred horizontally and placed a third of the way down: a 200x90 frame lands at x 80, y
		// 183.
		splashSprite.x = (short) ((360 - splashSheet.getFrameWidth(0)) / 2);
		splashSprite.y = (short) ((640 - splashSheet.getFrameHeight(0)) / 3);

		splashSprite.play(0, 1);

		// Create a page to fill the background.
		short[] spriteDataB = { 100, 9999, 0, 0, 360, 640 };
		// A full-screen white page drawn under the splash image.
		splashBackground = new SpriteLayer(spriteDataB);
		splashBackground.setColor(0x00FFFFFF);
		splashBackground.setAlpha(256);

		// Set state flag.
		stateFlags |= flagSplash;
	}

	/**
	 * Stops the splash screen.
	 */
	private static final void stopSplash()
	{
		// Remove state flag.
		stateFlags &= ~flagSplash;
		splashSprite = null;
		splashBackground = null;
		// Also releases TextRenderer's cached images.
		TextRenderer.releaseImages();
	}

	/**
	 * Draws the splash screen. If the splash screen state is not active this
	 * method will do nothing.
	 * 
	 * @param graphics The graphics context to draw in.
	 */
	private static final void drawSplash(Graphics graphics)
	{
		// The flag guard skips drawing once stopSplash has dropped the sprites.
		if ((stateFlags & flagSplash) == 0)
		{
			return;
		}

		// Draw background.
		splashBackground.draw(screenGraphics, 0, 0);

		// Draw symbol sprite.
		splashSprite.draw(screenGraphics, 0, 0);
	}

	/**
	 * Updates the splash screen and enters the loading state after three
	 * seconds.
	 */
	private static final void updateSplash()
	{
		if ((stateFlags & flagSplash) == 0)
		{
			return;
		}

		splashBackground.update();
		splashSprite.update();
		// Uses the wall clock, so the splash lasts three seconds at any frame rate. setState(9)
		// runs leaveState(0), which calls startLoading, so the loading screen is configured during
		// this transition.
		if (System.currentTimeMillis() >= splashStartTime + 3000L)
		{
			setState(9); // Loading
		}
	}

	/* Loading methods */

	/**
	 * Starts the loading screen.
	 * 
	 * @param loadNext The state to enter when loading is complete.
	 * @param phase The load phase to perform.
	 */
	private static final void startLoading(int loadNext, int phase)
	{
		// Sprites are prepared before the phase is set, and progress restarts at 0 for every load.
		loadNextState = loadNext;
		initLoadingSprites();
		loadPhase = phase;
		loadProgress = 0;

		// Set state flag and force the loading text to be drawn.
		stateFlags |= flagTransition;
		redrawFlags |= (1 << 3);
	}

	/**
	 * Stops the loading screen and releases its sprites.
	 */
	private static final void stopLoading()
	{
		// Releases the sheets and nulls both sprites, so the next initLoadingSprites creates new
		// ones.
		stateFlags &= ~flagTransition;
		loadPhase = defaultLoadMode;
		for (int idx = 0; idx < loadingSprites.length; idx++)
		{
			loadingSprites[idx].sheet.release();
			loadingSprites[idx] = null;
		}
		TextRenderer.releaseImages();
	}

	/**
	 * Loads all resource needed for the loading screen. This method has to be
	 * called once after entering the loading state.
	 */
	private static final void initLoadingSprites()
	{
		// Existing sprites are reused; either way the animation is restarted and the sprite
		// centred on its frame 0 size, with the centred position kept as its base.
		if (loadingSprites[1] == null)
		{
			short[] spriteData = { 7, 0, 0 };
			loadingSprites[1] = new SpriteLayer(spriteData);
		}
		loadingSprites[1].setSequence(0);
		loadingSprites[1].play(0, 1);
		loadingSprites[1].x = (short) (180 - loadingSprites[1].sheet.getFrameWidth(0) / 2);
		loadingSprites[1].y = (short) ((640 - loadingSprites[1].sheet.getFrameHeight(0)) / 2);
		loadingSprites[1].baseX = loadingSprites[1].x;
		loadingSprites[1].baseY = loadingSprites[1].y;
		loadingSprites[1].setAlpha(256);

		if (loadingSprites[0] == null)
		{
			short[] spriteData = { 8, 0, 0 };
			loadingSprites[0] = new SpriteLayer(spriteData);
		}
		loadingSprites[0].setSequence(0);
		loadingSprites[0].setAlpha(256);
	}

	/**
	 * Draws the loading screen sprites and the text 'Loading'. If the loading
	 * screen state is not active this method will do nothing.
	 * 
	 * @param graphics The graphics context to draw in.
	 */
	private static final void drawLoading(Graphics graphics)
	{
		// Skips drawing once stopLoading has cleared the flag and dropped the sprites.
		if ((stateFlags & flagTransition) == 0)
		{
			return;
		}

		for (int idx = 0; idx < loadingSprites.length; idx++)
		{
			loadingSprites[idx].draw(graphics, 0, 0);
		}

		if ((redrawFlags & (1 << 3)) != 0)
		{
			String loadingText = "Loading";
			TextRenderer.setFont(3);
			// Without a language, font 3 and the literal "Loading" are used; otherwise font 0 and
			// the translation for the index, for example 2 gives "CHARGEMENT".
			if (selectedLanguage != -1)
			{
				TextRenderer.setFont(0);
				loadingText = loadingTexts[selectedLanguage];
			}
			TextRenderer.drawText(loadingText, graphics, 360, 180, 106, 17);

			redrawFlags &= ~(1 << 3);
		}

	}

	/**
	 * Updates the loading process. This method is only called if the loading
	 * screen state is active.
	 */
	private static final void updateLoading()
	{
		// Each call performs one step of the current phase, so loading is spread over several
		// frames with the screen drawn between them.
		if ((stateFlags & flagTransition) == 0)
		{
			return;
		}

		switch (loadPhase)
		{

		// Phase 1 takes four calls: 0 to 20 (fonts), 20 to 30 (language), 30 to 50 (sounds) and 50
		// to 70 (font 2 and title image). The separate if below then turns 70 into 100 in that
		// same fourth call.
		case 1:
			if (0 <= loadProgress && loadProgress < 20)
			{
				// Load fonts
				if (!TextRenderer.isFontLoaded(0))
				{
					TextRenderer.loadFont(0);
				}
				if (!TextRenderer.isFontLoaded(1))
				{
					TextRenderer.loadFont(1);
				}
				if (!TextRenderer.isFontLoaded(3))
				{
					TextRenderer.loadFont(3);
				}
				loadProgress += 20;
			}
			else if (20 <= loadProgress && loadProgress < 30)
			{
				// Load the language
				if (selectedLanguage != -1)
				{
					TextRenderer.loadLanguage(selectedLanguage);
				}
				else
				{
					TextRenderer.loadLanguage(1);
				}
				loadProgress += 10;
			}
			else if (30 <= loadProgress && loadProgress < 40)
			{
				// Load Sounds
				try
				{
					// A failure while loading sounds is only printed; progress still advances, so
					// loading never stops on it.
					setPackageMode(true);
					openSoundPackage("/0");
					SoundPlayer.setSlotCount(3);
					SoundPlayer.load("/15", 0);
					SoundPlayer.load("/15", 1);
					SoundPlayer.load("/15", 2);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				loadProgress += 20;
			}
			else if (40 <= loadProgress && loadProgress < 60)
			{
				if (!TextRenderer.isFontLoaded(2))
				{
					TextRenderer.loadFont(2);
				}
				startHelpImage();
				loadProgress += 20;
			}
			// A plain if, not part of the chain above, so it runs in the same call that reached
			// 70.
			if (60 <= loadProgress && loadProgress < 100)
			{
				// Start menu processing
				MenuController.init(owner, new MenuScreen(), 360, 640, true);
				if (MenuController.isEnabled())
				{
					// With selectedLanguage still -1, languageCode falls back to "EN".
					MenuController.setLanguage(languageCode(selectedLanguage));
				}
				loadProgress = 100;
			}
			break;

		case 4:
			// Phase 4 takes ten calls: progress 0, 10, ..., 90 call loadStep 0 to 9 in order, and
			// the last call reaches 100.
			if (loadProgress == 0)
			{
				LevelManager.loadStep(0);
			}
			else if (loadProgress >= 10 && loadProgress < 20)
			{
				LevelManager.loadStep(1);
			}
			else if (loadProgress >= 20 && loadProgress < 30)
			{
				LevelManager.loadStep(2);
			}
			else if (loadProgress >= 30 && loadProgress < 40)
			{
				LevelManager.loadStep(3);
			}
			else if (loadProgress >= 40 && loadProgress < 50)
			{
				LevelManager.loadStep(4);
			}
			else if (loadProgress >= 50 && loadProgress < 60)
			{
				LevelManager.loadStep(5);
			}
			else if (loadProgress >= 60 && loadProgress < 70)
			{
				LevelManager.loadStep(6);
			}
			else if (loadProgress >= 70 && loadProgress < 80)
			{
				LevelManager.loadStep(7);
			}
			else if (loadProgress >= 80 && loadProgress < 90)
			{
				LevelManager.loadStep(8);
			}
			else if (loadProgress >= 90 && loadProgress < 100)
			{
				LevelManager.loadStep(9);
			}
			loadProgress += 10;
			break;

		default:
			break;
		}

		// Change state if loading is done.
		if (loadProgress >= 100 && loadingSprites[1] != null && loadingSprites[1].isDone())
		{
			setState(loadNextState);
			stopLoading();
			
			return;
		}

		for (int idx = 0; idx < loadingSprites.length; idx++)
		{
			loadingSprites[idx].update();
		}
		loadingSprites[0].setAlpha(256);

		// Force the loading label to be painted again.
		redrawFlags |= (1 << 3);
	}

	/* Title methods */

	/**
	 * Loads the title image into the helpImage field and adds the
	 * corresponding state flag.
	 */
	private static final void startHelpImage()
	{
		// Sets the flag and bit 4 so the title image is drawn on the first title frame.
		helpImage = TextRenderer.loadImage("/13", 1);

		TextRenderer.preloadImages(10, 0, 1);

		stateFlags |= flagHelpImage;
		redrawFlags |= (1 << 4);
	}

	/**
	 * Removes the currently loaded title image from memory and removes the
	 * corresponding state flag.
	 */
	private static final void stopHelpImage()
	{
		// Also drops helpImageBackup and releases TextRenderer's cached images.
		stateFlags &= ~flagHelpImage;
		helpImage = null;
		helpImageBackup = null;
		TextRenderer.releaseImages();
	}

	/**
	 * Draws the title image if it is flagged for redraw and a label
	 * describing the title screen interaction.
	 * 
	 * @param graphics The graphics context to draw in.
	 */
	private static final void drawTitle(Graphics graphics)
	{
		if ((stateFlags & flagHelpImage) == 0)
		{
			return;
		}

		// The background is cleared each frame, but the image is drawn only while bit 4 is set,
		// and the bit is always cleared afterwards.
		TextRenderer.fillBackground(graphics, 0, 0, 360, 640);

		// Draw title image if re-draw is requested.
		if ((redrawFlags & (1 << 4)) != 0)
		{
			// Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen centre.
			graphics.drawImage(helpImage, 180, 320, 3);
		}
		redrawFlags &= ~(1 << 4);

		// Draw text depending on whether pointer events are supported.
		String tapString = TextRenderer.texts[18];
		if (hasPointers)
		{
			tapString = TextRenderer.texts[19];
		}

		// Anchor 33 is BOTTOM | HCENTER, placing the label's bottom just above the screen's lower
		// edge.
		TextRenderer.drawLabel(graphics, tapString, 360, 180, 640 - TextRenderer.getFontHeight(0) / 8, 33);
	}

	/**
	 * Handles user interaction with the title image.
	 */
	private static final void updateHelpImage()
	{
		if ((stateFlags & flagHelpImage) == 0)
		{
			return;
		}

		// Any press or release leaves the title: to MenuController's state 22 in mode 0, otherwise
		// to the main menu 4. Keys and pointer are then cleared so the same input does not select
		// a menu item.
		if (isAnyKeyPressed() || isAnyKeyReleased())
		{
			if (MenuController.isEnabled() && MenuController.getMode() == 0)
				setState(22);
			else
				setState(4);
			clearKeys();
			clearPointer();
		}
	}

	public static final void startGameFlow()
	{
		// && binds tighter than ||, so mode 2 reaches onNewGame whether or not isEnabled returns
		// true. Otherwise entry 0 opens the play menu 13, entry 1 the options 6 and entry 2 state
		// 15.
		if (MenuController.isEnabled() && MenuController.getMode() == 1 || MenuController.getMode() == 2)
			onNewGame();
		else
		{
			switch (ScreenRenderer.selectedIndex)
			{
			case 0:
				setState(13);
				SoundPlayer.stopAll();
				break;
			case 1:
				setState(6);
				break;
			case 2:
				setState(15);
				break;
			default:
				break;
			}
		}
	}


	public static final void onNewGame()
	{
		// Entry 2 falls through into case 3 unless MenuController is enabled in mode 1; there mode
		// 2 leads to state 22 and anything else to state 15. Example: entry 2 with an enabled
		// controller in mode 2 reaches state 22 through the fall-through.
		switch (ScreenRenderer.selectedIndex)
		{
		case 0:
			setState(13);
			SoundPlayer.stopAll();
			break;
		case 1:
			setState(6);
			break;
		case 2:
			if (MenuController.isEnabled() && MenuController.getMode() == 1)
			{
				setState(22);
				break;
			}
		case 3:
			if (MenuController.isEnabled() && MenuController.getMode() == 2)
				setState(22);
			else
				setState(15);
			break;
		default:
			break;
		}
	}

	public static final void playSoundEffect(int soundId, int delta)
	{
		// Every sound effect goes through this check, so no effect plays while sound is off; all
		// use player slot 0.
		if (soundEnabled)
		{
			SoundPlayer.play(0, soundId, delta, 100, 1);
		}
	}

	public static final void onSoundOption()
	{
		// Entry 0 turns sound off and entry 1 on, and both go to the title state. Setting
		// stateStep to 513 after setState skips state 3's setup branch, while rendering still
		// happens because 513 is at least 512.
		switch (ScreenRenderer.selectedIndex)
		{
		case 0:
			soundEnabled = false;
			setState(3);
			stateStep = 513;
			break;
		case 1:
			soundEnabled = true;
			setState(3);
			stateStep = 513;
			// Played after the flag is set, so the confirmation sound can be heard.
			playSoundEffect(1, 0);
			break;
		default:
			break;
		}
	}

	public static final void onOptionsSelect()
	{
		switch (ScreenRenderer.selectedIndex)
		{
		case 0:
			// Toggling asks ScreenRenderer for a redraw so the option shows its new value; turning
			// sound off also stops all playing sounds.
			soundEnabled = !soundEnabled;
			if (soundEnabled)
			{
				playSoundEffect(1, 0);
			}

			else
			{
				SoundPlayer.stopAll();
			}
			ScreenRenderer.needsRedraw = true;
			break;
		case 1:
			// The language menu is entered with previousState 6, which decides its soft keys and
			// lets the back key return here.
			setState(1);
			break;
		case 2:
			setState(7);
			break;
		case 3:
			setState(11);
			break;
		default:
			break;
		}
	}

	public static final void onLevelSelect()
	{
		// Stores the chosen entry as the language, saves it with loadRecord(true) and loads its
		// texts. previousState is tested before setState, which would overwrite it.
		selectedLanguage = ScreenRenderer.selectedIndex;
		loadRecord(true);
		TextRenderer.loadLanguage(selectedLanguage);
		if (previousState == 6)
		{
			setState(6);
		}
		else{
			setState(2);
		}
		if (MenuController.isEnabled())
		{
			MenuController.setLanguage(languageCode(selectedLanguage));
		}
		
	}

	public static final void onMenuTwo()
	{
		switch (ScreenRenderer.selectedIndex)
		{
		// Entry 0 restarts gameplay with stateStep 0, so the fresh-start branch sets the flag
		// again. Entry 1 runs the result wipe, 2 opens info and 3 goes to the main menu, where
		// leaveState unloads the level if the current state is 8 or 14.
		case 0:
			stateFlags &= ~flagGameplay;
			setState(10);
			break;
		case 1:
			setState(19);
			break;
		case 2:
			setState(7);
			break;
		case 3:
			setState(4);
			break;
		default:
			break;
		}
	}

	public static final void onContinue()
	{
		// Entry 0 asks for confirmation in state 16 when a saved level above 0 exists; otherwise
		// it starts level 1 at once. Entry 1 continues at the saved level. startLoading runs
		// before setState(9), and leaving state 13 undoes nothing, so the loading setup stays in
		// place.
		if (ScreenRenderer.selectedIndex == 0)
		{
			if (bestLevel > 0)
			{
				setState(16);
			}
			else
			{
				LevelManager.selectLevel(0); // Level 1.
				// Saves straight after selecting level 0, so the record's level byte then points
				// at level 1.
				loadRecord(true);
				startLoading(18, 4);
				setState(9);
			}
		}
		else if (ScreenRenderer.selectedIndex == 1)
		{
			LevelManager.selectLevel(bestLevel);
			startLoading(18, 4);
			setState(9);
		}
	}
	
	public static final void onMenuThree()
	{
		switch (ScreenRenderer.selectedIndex)
		{
		case 0:
			stateFlags &= ~flagGameplay;
			setState(10);
			break;
		case 1:
			setState(4);
			break;
		default:
			break;
		}
	}

	public static final void onPlayChoice()
	{
		switch (ScreenRenderer.selectedIndex)
		{
		case 0:
			// Entry 0 returns to the previous screen; entry 1 starts again from level 1, saving
			// the record first as in onContinue.
			returnToPreviousState();
			break;
		case 1:
			LevelManager.selectLevel(0); // Level 1.
			loadRecord(true);
			startLoading(18, 4);
			setState(9);
			break;
		default:
			break;
		}
	}

	public static final void onResultChoice()
	{
		switch (ScreenRenderer.selectedIndex)
		{
		case 0:
			returnToPreviousState();
			break;
		case 1:
			// Entry 1 leads to state 5, which immediately sets currentState to -1.
			setState(5);
			break;
		default:
			break;
		}
	}

	public static final void onNoopA()
	{
	}

	public static final void onNoopB()
	{
	}

	private static final void prepareLayout()
	{
		// The panel sheet is loaded once, from entry 4 of package "/1". Button size comes from its
		// frame 6: a 60x40 frame puts the right button at x 300 and both buttons at y 600.
		if (panelSheet == null)
		{
			panelSheet = new SpriteSheet();
			openPackage("/1");
			panelSheet.load(readPackageEntry(4), 0);
			closePackage();
		}

		boardOffsetX = panelSheet.getFrameWidth(6);
		boardOffsetY = panelSheet.getFrameHeight(6);
		rightPanelX = 360 - boardOffsetX;
		boardBottomY = 640 - boardOffsetY;

		needsLayoutRefresh = true;
		layoutReady = true;
	}

	/**
	 * Returns the frame of the soft key panel to draw for the given side and
	 * pressed state.
	 */
	private static final int pickButtonFrame(boolean leftButton, boolean pressed)
	{
		// Kinds 0 to 2 use the same frames on both sides, kind 3 uses 6/7 on the left and 8/9 on
		// the right, and the pressed frame is the lower number of each pair. Any other kind gives
		// frame 0.
		if (leftButton)
		{
			// Frame of the left button
			switch (leftSide)
			{
			case 0:
				return (pressed ? 2 : 3);

			case 1:
				return (pressed ? 4 : 5);

			case 2:
				return (pressed ? 0 : 1);

			case 3:
				return (pressed ? 6 : 7);

			default:
				break;
			}
		}
		else
		{
			// Frame of the right button
			switch (rightSide)
			{
			case 0:
				return (pressed ? 2 : 3);

			case 1:
				return (pressed ? 4 : 5);

			case 2:
				return (pressed ? 0 : 1);

			case 3:
				return (pressed ? 8 : 9);

			default:
				break;
			}
		}
		return 0;
	}

	private static final void drawSoftKeys(Graphics g, int left, int right)
	{
		// Reorders the requested kinds so that, in these combinations, kinds 0 and 2 land on the
		// left and kind 1 on the right. Example: (1, -1) is swapped to left -1, right 1; (-1, 2)
		// becomes left 2, right -1; (0, 1) and (0, -1) stay as given. Any other pair, such as (-1,
		// 3), is used unchanged.
		if (((left == 1 || left == -1 || left == 2) && (right == 0 || right == -1 || right == 2))
				|| ((left == 0 || left == -1 || left == 2) && (right == 1 || right == -1 || right == 2)))
		{
			if (left == 1 || right == 2 || right == 0)
			{
				// Switch the soft keys
				leftSide = right;
				rightSide = left;
			}
			else
			{
				leftSide = left;
				rightSide = right;
			}

		}
		else
		{
			leftSide = left;
			rightSide = right;
		}

		// Draw only if a redraw is pending and the layout is prepared
		if (needsLayoutRefresh && layoutReady)
		{
			needsLayoutRefresh = false;

			TextRenderer.setFont(0);

			// Draw the left button icon if defined
			if (leftSide != -1)
			{
				TextRenderer.fillBackground(g, 0, boardBottomY, boardOffsetX, boardOffsetY);
				int frame = pickButtonFrame(true, leftPressed);
				panelSheet.drawFrame(g, frame, 0, boardBottomY, 0);
			}

			// Draw the right button icon if defined
			if (rightSide != -1)
			{
				TextRenderer.fillBackground(g, rightPanelX, boardBottomY, boardOffsetX, boardOffsetY);
				int frame = pickButtonFrame(false, rightPressed);
				panelSheet.drawFrame(g, frame, rightPanelX, boardBottomY, 0);
			}
		}
	}

	/**
	 * Handles soft key input depending on the current state.
	 */
	private static final void handleBackKeys()
	{
		// Input is ignored until prepareLayout has set the button geometry.
		if (!layoutReady)
		{
			return;
		}
		
		// Pointer taps on the buttons are turned into soft-key releases before the keys are read.
		handlePointerRegions();

		// Key 19 is the -7 soft key and acts as back. Options, info and about return to the
		// previous screen, most menus go to the main menu 4 and the confirmation 16 goes to the
		// play menu 13. Keys are cleared afterwards so one press acts once.
		if (isKeyPressed(19))
		{
			switch (currentState)
			{
			case 1:
				if (previousState == 6)
					returnToPreviousState();
				break;
			case 17:
			case 14:
			case 15:
			case 13:
				setState(4);
				break;

			case 16:
				setState(13);
				break;

			case 6:
				returnToPreviousState();
				break;

			case 7:
				returnToPreviousState();
				break;

			case 11:
				returnToPreviousState();
				break;

			default:
				break;
			}
			clearKeys();
		}

		// Perform the action assigned to the left soft key, if any.
		else if (isKeyPressed(18))
		{
			// Key 18 is the -6 soft key. In menu states it selects the current entry through
			// ScreenRenderer.selectPressed. In gameplay it pauses a running level or starts the
			// result wipe for a cleared one, and the end screens 20 and 21 go back to the main
			// menu.
			switch (currentState)
			{

			case 2:
			case 1:
			case 6:
			case 4:
			case 13:
			case 15:
			case 16:
			case 17:
				ScreenRenderer.selectPressed = true;
				break;

			case 10:
				if (!LevelManager.isLevelCleared())
					setState(8);
				else
				{
					setState(19);
				}
				break;

			case 14:
				// In state 14 the action depends on LevelManager.mode: mode 3 returns to the main
				// menu, and mode 2 starts level 1 with loading that leads straight into gameplay.
				if (LevelManager.mode == 3){
					setState(4);
				}
				else if (LevelManager.mode == 2){
					if (LevelManager.levelIndex >= 0){
						LevelManager.selectLevel(0); // Level 1.
						loadRecord(true);
						startLoading(10, 4);
						setState(9);
					}
				}
				break;
				
			case 20:
				setState(4);
				break;
				
			case 21:
				setState(4);
				break;

			default:
				break;
			}
			clearKeys();
		}
	}
	
	/**
	 * Handles pointer interaction with graphical soft keys.
	 */
	private static final void handlePointerRegions()
	{
		// The left button is tested first, and a press on it returns at once, so the right button
		// is not checked in that frame. Each call also requests a button repaint so the pressed
		// frames show at once.
		if (leftSide != -1)
		{
			if (isPointerPressedIn(0, boardBottomY, boardOffsetX, boardOffsetY))
			{
				leftPressed = true;
				rightPressed = false;
				needsLayoutRefresh  = true;
				return;
			}

			leftPressed = false;
			rightPressed = false;
			needsLayoutRefresh  = true;

			if (isPointerReleasedIn(0, boardBottomY, boardOffsetX, boardOffsetY))
			{
				leftPressed = false;
				rightPressed = false;
				needsLayoutRefresh  = true;
				// A release on the left button is fed in as soft key -6 (key 18 after mapping),
				// and the pointer is cleared so the tap counts once.
				instance.keyReleased(-6);
				
				clearPointer();
				return;
			}

		}
		if (rightSide != -1)
		{
			if (isPointerPressedIn(rightPanelX, boardBottomY, boardOffsetX, boardOffsetY))
			{
				leftPressed = false;
				rightPressed = true;
				needsLayoutRefresh  = true;
			}
			else
			{
				leftPressed = false;
				rightPressed = false;
				needsLayoutRefresh  = true;
			}

			if (isPointerReleasedIn(rightPanelX, boardBottomY, boardOffsetX, boardOffsetY))
			{
				leftPressed = false;
				rightPressed = false;
				needsLayoutRefresh  = true;
				// A release on the right button is fed in as soft key -7, key 19, the back key.
				instance.keyReleased(-7);
				
				clearPointer();
				return;
			}

		}
	}

	/**
	 * Starts the info screen.
	 */
	private static final void startInfoScreen()
	{
		stateFlags |= flagInfoScreen;
		redrawFlags |= (1<<5);
		// Text 2 is the heading and text 33 the body, replaced by text 34 on pointer devices. The
		// body is laid out before the first draw.
		if (previousState == 8){
			aboutText = TextRenderer.texts[2];
			infoText = TextRenderer.texts[33];
		}
		else{
			aboutText = TextRenderer.texts[2];
			infoText = TextRenderer.texts[33];
		}
		if (hasPointers)
			infoText = TextRenderer.texts[34];
		TextRenderer.layoutText(infoText, 426);
		prepareLayout();
	}

	private static final void drawInfoScreen(Graphics g)
	{
		if ((stateFlags & flagInfoScreen) == 0)
		{
			return;
		}
		// The background, frame 0 of LevelManager sheet 3, is drawn only while bit 5 is set; the
		// text is drawn every frame. Sheet 3 therefore has to be loaded whenever this screen is
		// shown.
		if ((redrawFlags & (1<<5)) != 0)
		{
			LevelManager.sheets[3].drawFrame(g, 0 ,0, 0, 0);
			redrawFlags &= ~(1<<5);
		}

		// Draw help text.
		TextRenderer.setFont(0);
		TextRenderer.drawText(aboutText, g, 360, 180, 5, 17);
		if (TextRenderer.hasTextLayout())
		{
			TextRenderer.drawTextLayout(g, LevelManager.sheets[3], 0);
		}
		drawSoftKeys(g, 1, -1);
	}

	private static final void updateInfoScreen()
	{
		// Abort if the info screen is not flagged active.
		if ((stateFlags & flagInfoScreen) == 0)
		{
			return;
		}
		// Handle input
		handleBackKeys();
	}

	/**
	 * Starts the about screen.
	 */
	private static final void startAboutScreen()
	{
		stateFlags |= flagAbout;
		redrawFlags |= (1<<1);
		prepareLayout();
		// The version placeholder "{_V_}" in text 26 is filled from the MIDlet-Version application
		// property before layout.
		TextRenderer.layoutText(TextRenderer.replace(TextRenderer.getText(26), "{_V_}", BeetleJuGoldMIDlet.midlet.getAppProperty("MIDlet-Version")), 426);
	}

	/**
	 * Draws the about screen.
	 * 
	 * @param graphics The graphics context to draw in.
	 */
	private static final void drawAboutScreen(Graphics graphics)
	{
		// Abort if the about screen is not flagged active.
		if ((stateFlags & flagAbout) == 0)
		{
			return;
		}

		// Like the info screen, the sheet 3 background is drawn once per request (bit 1) and the
		// heading (text 25) every frame.
		if ((redrawFlags & (1<<1)) != 0)
		{
			LevelManager.sheets[3].drawFrame(graphics, 0 ,0, 0, 0);
			redrawFlags &= ~(1<<1);
		}

		// Draw about text.
		TextRenderer.setFont(0);
		TextRenderer.drawText(TextRenderer.getText(25), graphics, 360, 180, 5, 17);
		if (TextRenderer.hasTextLayout())
		{
			TextRenderer.setLayoutText(TextRenderer.getText(26));
			TextRenderer.drawTextLayout(graphics, LevelManager.sheets[3], 0);
		}

		drawSoftKeys(graphics, 1, -1);
	}

	private static final void updateAboutScreen()
	{
		// Abort if the about screen is not flagged active.
		if ((stateFlags & flagAbout) == 0)
		{
			return;
		}
		// Handle input
		handleBackKeys();
	}

	/**
	 * Draws the level once into the screen buffer and blacks out everything outside a centred
	 * window the size of the board. Example: a 300x400 board leaves black bars 120 pixels tall
	 * above and below and 30 pixels wide at the sides. The "level N" text shows levelIndex plus 1.
	 */
	public static void startLevelIntro()
	{
		needsLayoutRefresh = true;
		panelWidth = LevelManager.boardWidth;
		panelHeight = LevelManager.boardHeight;
		LevelManager.draw(screenGraphics, false);
		screenGraphics.setClip(0, 0, 360, 640);
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 360, (640 - panelHeight)/2);
		screenGraphics.fillRect(0, (640 + panelHeight)/2, 360, (640 - panelHeight)/2);
		screenGraphics.fillRect(0, 0, (360 - panelWidth)/2, 640);
		screenGraphics.fillRect((360 + panelWidth)/2, 0, (360 - panelWidth)/2, 640);
		TextRenderer.setFont(3);
		TextRenderer.drawText(TextRenderer.getText(42) + " " + (LevelManager.levelIndex+1), screenGraphics, 360, 180, TextRenderer.getLineHeight(), 17);
		introCounter = 0;
	}
	
	public static void updateLevelIntro()
	{
		// Waits until drawLevelIntro has counted past 40 frames. The window then grows by 36x64
		// per update, a tenth of the screen each step, and gameplay starts once it is at least 360
		// wide: a 300-wide board needs two steps (336, then 372).
		if (introCounter <= 40){
			return;
		}
		panelWidth += 36;
		panelHeight += 64;
		if (panelWidth >= 360)
			setState(10);
	}
	
	public static void drawLevelIntro(Graphics graphics)
	{
		// During the wait the counter advances once per rendered frame, and the picture from
		// startLevelIntro stays on screen.
		if (introCounter <= 40){
			introCounter++;
			return;
		}
		LevelManager.draw(screenGraphics, false);
		screenGraphics.setClip(0, 0, 360, 640);
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 360, (640 - panelHeight)/2);
		screenGraphics.fillRect(0, (640 + panelHeight)/2, 360, (640 - panelHeight)/2);
		screenGraphics.fillRect(0, 0, (360 - panelWidth)/2, 640);
		screenGraphics.fillRect((360 + panelWidth)/2, 0, (360 - panelWidth)/2, 640);
		TextRenderer.setFont(3);
		TextRenderer.drawText(TextRenderer.getText(42) + " " + (LevelManager.levelIndex+1), screenGraphics, 360, 180, TextRenderer.getLineHeight(), 17);
	}
	
	public static void requestGc()
	{
		// Called when leaving the level intro, after the intro's drawing is done.
		System.gc();
	}
	
	public static void startLevelResult()
	{
		needsLayoutRefresh = true;
		wipeOffset = 0;
		// Draws the level once as the picture the wipe then covers.
		LevelManager.draw(screenGraphics, true);
	}
	
	public static void updateLevelResult()
	{
		needsLayoutRefresh = true;
		// Acts once the wipe strips are wider than 36 pixels, which takes 19 drawn frames at 2
		// pixels each. A failed level restarts unless the game is over. A cleared level loads the
		// next one, or shows the results 21 after the last one. Game over leads to state 20. When
		// neither outcome holds, such as a level left through onMenuTwo, the level restarts.
		if (wipeOffset > 36){
			if (LevelManager.isLevelFailed() && !LevelManager.isGameOver()){
				LevelManager.restartLevel();
				setState(18);
			}
			else if (LevelManager.isLevelCleared()){
				if (LevelManager.levelIndex+1 < LevelManager.levels.length){
					LevelManager.selectLevel(LevelManager.levelIndex+1);
					// The current score becomes the next level's baseline, so the HUD shows only
					// points gained in that level. The level's collected count and time go into
					// the totals, which the record then saves with the new level index.
					LevelManager.startScore = LevelManager.score;
					totalCollected += LevelManager.collected;
					totalTime += LevelManager.elapsedSeconds;
					loadRecord(true);
					startLoading(18, 4);
					setState(9);
				}
				else{
					setState(21);
				}
			}
			else if (LevelManager.isGameOver()){
				setState(20);
			}
			else{
				LevelManager.restartLevel();
				setState(18);
			}
		}
	}
	
	public static void drawWipe(Graphics aGraphics)
	{
		// Draws 10 black strips starting every 36 pixels, each wipeOffset wide, so at 36 the whole
		// 360-pixel width is black.
		int chunk = 36;
		aGraphics.setColor(0);
		for (int i = 0; i < 10; i++){
			aGraphics.fillRect(i*chunk, 0, wipeOffset, 640);
		}
		
		wipeOffset += 2;
	}
	
	public static void onWipeEnd()
	{
	}

	public static void startDemoSprites()
	{
		demoSprites = new SpriteLayer[1];
		
		// Built from the same sprite data as loadingSprites[0].
		short[] bgSpriteData = {8, 0, 0};
		demoSprites[0] = new SpriteLayer(bgSpriteData);
		demoSprites[0].setSequence(0);
		demoSprites[0].setAlpha(256);
	}
	
	public static void updateDemoSprites()
	{
		for (int idx = 0; idx < demoSprites.length; idx++)
		{
			if (demoSprites[idx] != null){
				demoSprites[idx].update();
			}
		}
	}
	
	public static void drawDemoSprites(Graphics g)
	{
		for (int idx = 0; idx < demoSprites.length; idx++)
		{
			if (demoSprites[idx] != null){
				demoSprites[idx].draw(g, 0, 0);
			}
		}
	}
	
	private static final void startGameplay()
	{
	  stateFlags |= flagGameplay;
	}
	
	private static final void stopGameplay()
	{
	  stateFlags &= ~flagGameplay;
	  TextRenderer.releaseImages();
	}
	
	private static final void setGameplayFlag()
	{
	  stateFlags |= flagGameplay;
	}
	
	/**
	 * Draws the level, then either the failure text (41) or, for a cleared level, text 43 for
	 * three seconds after the last update of the running level. After those three seconds it shows
	 * a centred result panel.
	 */
	private static final void drawGameplayHud(Graphics g)
	{
		if ((stateFlags & flagGameplay) == 0)
		{
			return;
		}
		LevelManager.draw(g, true);
		
		if (LevelManager.isLevelFailed())
		{
			TextRenderer.setFont(3);
			TextRenderer.drawText(TextRenderer.getText(41), g, 360, 180, 320, 3);
		}
		else
		{
			if (LevelManager.isLevelCleared())
			{
				if (System.currentTimeMillis() - lastActionTime <= 3000L){
					TextRenderer.setFont(3);
					TextRenderer.drawText(TextRenderer.getText(43), g, 360, 180, 320, 3);

				}
				else{
					// Sheet 10 is loaded on first use and its frame 0 size cached for this panel
					// and the results screen.
					if (LevelManager.sheets[10] == null){
						LevelManager.loadSheet(10);
						resultWidth = LevelManager.sheets[10].getFrameWidth(0);
						resultHeight = LevelManager.sheets[10].getFrameHeight(0);
					}

					SpriteSheet stars = LevelManager.sheets[10];
					int width = resultWidth;
					int height = resultHeight;
					int panelX = (360 - width)/2;
					int panelY = (640 - height)/2;

					stars.drawFrame(g, 0, panelX, panelY, 0);
					stars.drawFrame(g, 1, panelX + width/2, panelY + height/2, 0);

					TextRenderer.setFont(3);
					// French (index 2) gets a space before each colon. The time is shown as mm:ss:
					// 125 seconds gives "02:05". The score is counted from startScore, so only
					// this level's points appear.
					TextRenderer.drawText(TextRenderer.getText(44) + (selectedLanguage == 2 ? " " : "") + ": " + (LevelManager.score - LevelManager.startScore), g, width, panelX+width/10, panelY+height/10, 0);
					TextRenderer.drawText(TextRenderer.getText(45) + (selectedLanguage == 2 ? " " : "") + ": " + (LevelManager.elapsedSeconds/60 < 10 ? "0":"") + (LevelManager.elapsedSeconds/60) + ":" + (LevelManager.elapsedSeconds%60 < 10 ? "0":"") + (LevelManager.elapsedSeconds%60), g, width, panelX+width/10, panelY+height/10 + TextRenderer.getLineHeight(), 0);
					TextRenderer.drawText(TextRenderer.getText(46) + (selectedLanguage == 2 ? " " : "") + ": " + "\n" + LevelManager.collected + " / " + LevelManager.collectTarget, g, width, panelX+width/10, panelY+height/8 + 2*TextRenderer.getLineHeight(), 0);
				}
			}
		}

	}
	
	private static final void updateGameplay()
	{
		// Runs before the flag check, so pointer input becomes key presses even when no game is
		// flagged.
		updateCursorKeys();
		if ((stateFlags & flagGameplay) == 0)
		{
			return;
		}

	  // While the level is running, each update advances it and refreshes lastActionTime; 15
	  // seconds without a pressed key pauses the game. Once the level has ended, a failed level
	  // goes to the result wipe after three seconds. A cleared level waits for the left soft key
	  // instead.
	  if (!LevelManager.isLevelFailed() && !LevelManager.isLevelCleared())
	  {
	    LevelManager.update();
	    lastActionTime = System.currentTimeMillis();
	    if (getPressedKey() >= 0)
	    	lastProgressTime = System.currentTimeMillis();
	    // Pause after 15 seconds without input
	    if (System.currentTimeMillis() - lastProgressTime > 15000L)
	    {
	    	setState(8);
	    }
	  }
	  else if (System.currentTimeMillis() - lastActionTime > 3000L && !LevelManager.isLevelCleared())
	  {
		  setState(19);
	  }
	}
	
	public static void loadRecord(boolean isSave)
	{
		// Saving fills saveBuffer and writes it; loading reads the record into saveBuffer and then
		// into the fields. Store errors are ignored. After a failed load, the fields are still
		// read from whatever the buffer already holds.
		if (isSave){
			// Record layout, 16 bytes: 0 sound, 1 language, 2-5 startScore, 6-9 totalCollected, 10-13
			// totalTime, 14 savedFlags, 15 levelIndex. The int offsets rely on writeInt using
			// four bytes.
			writeByte(saveBuffer, 0, (byte) (soundEnabled ? 1 : 0));
			writeByte(saveBuffer, 1, (byte) (selectedLanguage));
			writeInt(saveBuffer, 2, LevelManager.startScore);
			writeInt(saveBuffer, 6, totalCollected);
			writeInt(saveBuffer, 10, totalTime);
			writeByte(saveBuffer, 14, (byte) (LevelManager.savedFlags));
			writeByte(saveBuffer, 15, (byte) (LevelManager.levelIndex));
		}
		
		try{
			/*
			 * Open the record store or create it.
			 */
			RecordStore rs = RecordStore.openRecordStore("/jewel_star.sav", true);
			/*
			 * Either create the record or use the existing one.
			 */
			int rCount = rs.getNumRecords();
			if (rCount <= 0)
			{
				// Loading with no record closes the store, marks the language as unchosen with -1
				// and leaves every other field unchanged.
				if (!isSave){
					rs.closeRecordStore();
					selectedLanguage = -1;
					return;
				}
				rs.addRecord(saveBuffer, 0, saveBuffer.length);
			}
			else
			{
				if (isSave)
					rs.setRecord(1, saveBuffer, 0, saveBuffer.length);
				else
					rs.getRecord(1, saveBuffer, 0);
			}
			rs.closeRecordStore();
			rs = null;
		}
		catch (Exception ex)
		{
		}
		
		if (!isSave){
			selectedLanguage = readByte(saveBuffer, 1);
			LevelManager.startScore = readInt(saveBuffer, 2);
			LevelManager.savedFlags = readByte(saveBuffer, 14);
			bestLevel = readByte(saveBuffer, 15);
			totalCollected = readInt(saveBuffer, 6);
			totalTime = readInt(saveBuffer, 10);
		}
	}
	
	/**
	 * Gets the language code (key) for the passed language index.
	 * 
	 * @param languageIndex The index of the supported language for which to get the key.
	 */
	public static final String languageCode(int languageIndex)
	{
		// Uses the same order as loadingTexts; -1 and any other index fall back to "EN".
		switch (languageIndex)
		{
		case 0:
			return "DE";

		case 1:
			return "EN";

		case 2:
			return "FR";

		case 3:
			return "SP";

		case 4:
			return "PT";

		default:
			return "EN"; // English if the passed language is not supported.
		}
	}
	
	/**
	 * Translates the pointer position relative to the screen centre into
	 * direction and fire key events.
	 */
	public static void updateCursorKeys()
	{
		// Turns the pointer position into MIDP game action codes (1 UP, 6 DOWN, 2 LEFT, 5 RIGHT, 8
		// FIRE) and presses them on the canvas. The vertical offset is dy = 320 - pointerY,
		// positive above the centre, and dx = pointerX - 180, with 1 standing in for 0 so the
		// division is defined.
		int middlePoint = 180;
		int centered = 320;
		if (pointerY >= 0 && pointerX >= 0)
		{
			int slope = (640 - pointerY - centered) / (pointerX - middlePoint != 0 ? pointerX - middlePoint : 1);
			int product = (640 - pointerY - centered) * (pointerX - middlePoint != 0 ? pointerX - middlePoint : 1);

			int caseValue = -99; // No key
			if (pointerY <= centered){
				caseValue = 1; // Up
			}
			else if (pointerY > centered && pointerY < 480){
				caseValue = 6; // Down
			}
			// An integer slope of 0 means |dy| < |dx|, so the touch is taken as horizontal, and
			// the sign of dy*dx picks the side. Example: (300, 300) gives dy 20, dx 120, product
			// above 0 above the centre, so RIGHT (5). Example: (60, 400) gives dy -80, dx -120,
			// product above 0 below the centre, so LEFT (2).
			if (Math.abs(slope) < 1 && product >= 0){
				caseValue = (caseValue == 1) ? 5 : 2;
			}
			else if (Math.abs(slope) < 1 && product < 0){
				caseValue = (caseValue == 1) ? 2 : 5;
			}
			
			// A touch in the bottom-left corner at the pause button's size overrides the direction
			// with FIRE. Below y 480 a mostly vertical touch gives no key.
			if (pointerY >= boardBottomY - LevelManager.pauseButtonHeight && pointerX <= 10 + LevelManager.pauseButtonWidth){
				caseValue = 8; // Fire
			}
			
			if (caseValue != -99)
				BeetleJuGoldMIDlet.canvas.keyPressed(caseValue);
			// On release the pointer is cleared. FIRE is released as a key so its action
			// completes, while a direction just has its keys cleared.
			if (pointerReleased){
				clearPointer();
				if (caseValue == 8)
					BeetleJuGoldMIDlet.canvas.keyReleased(caseValue);
				else
					clearKeys();
			}
			
			// Dragging into another zone clears the held key, so the old direction does not keep
			// repeating.
			if (pointerDragged && lastCursorZone != caseValue)
			{
				// Clear previous key to prevent repeat of key press
				clearKeys();
			}
			lastCursorZone = caseValue;
		}
	}
	
	public static void drawIntroSplash(Graphics aGraphics)
	{
		// While the animation runs, each frame clears the screen, steps and renders it and draws
		// text 48. After it finishes only the buttons are drawn, so the last picture stays.
		if (!introSprite.isFinished()){
			aGraphics.setColor(0);
			aGraphics.setClip(0, 0, 360, 640);
			aGraphics.fillRect(0, 0, 360, 640);
			introSprite.step();
			
			TextRenderer.setFont(0);
			TextRenderer.drawText(TextRenderer.getText(48), aGraphics, 360, 180, 160, 3);
			
			needsLayoutRefresh = true;
			introSprite.render();
		}
		drawSoftKeys(aGraphics, 0, -1);
	}

	
	/**
	 * Shows game totals: the last level's values are not yet in totalTime and totalCollected, so
	 * they are added here. Example: totalTime 300 plus 65 seconds shows "06:05". The score shown
	 * is the full LevelManager.score, not the per-level difference.
	 */
	public static void drawResultsScreen(Graphics aGraphics)
	{
		aGraphics.setClip(0, 0, 360, 640);
		LevelManager.sheets[3].drawFrame(aGraphics, 0 ,0, 0, 0);

		SpriteSheet stars = LevelManager.sheets[10];
		int width = resultWidth;
		int height = resultHeight;
		int panelX = (360 - width)/2;
		// The panel is centred horizontally and its bottom sits on boardBottomY, just above the
		// soft-key buttons.
		int panelY = boardBottomY - height;

		stars.drawFrame(aGraphics, 0, panelX, panelY, 0);
		stars.drawFrame(aGraphics, 1, panelX + width/2, panelY + height/2, 0);

		TextRenderer.setFont(3);
		TextRenderer.drawText(TextRenderer.getText(44) + (selectedLanguage == 2 ? " " : "") + ": " + "\n" + LevelManager.score, aGraphics, width, panelX+width/10, panelY+height/10, 0);
		TextRenderer.drawText(TextRenderer.getText(45) + (selectedLanguage == 2 ? " " : "") + ": " + ((totalTime+LevelManager.elapsedSeconds)/60 < 10 ? "0":"") + ((totalTime+LevelManager.elapsedSeconds)/60) + ":" + ((totalTime+LevelManager.elapsedSeconds)%60 < 10 ? "0":"") + ((totalTime+LevelManager.elapsedSeconds)%60), aGraphics, width, panelX+width/10, panelY+height/10 + 2*TextRenderer.getLineHeight(), 0);
		TextRenderer.drawText(TextRenderer.getText(46) + (selectedLanguage == 2 ? " " : "") + ": " + "\n" + (totalCollected+LevelManager.collected), aGraphics, width, panelX+width/10, panelY+height/8 + 3*TextRenderer.getLineHeight(), 0);
	
		TextRenderer.setFont(0);
		TextRenderer.drawText(TextRenderer.getText(49), aGraphics, 360, 180, panelY-5, 33);
		
		drawSoftKeys(aGraphics, 0, -1);
	}
}
