/*
 * Runs a fixed 480 by 800 game screen as a state machine keyed by the inherited screenId. Each
 * frame, onRender calls updateScreen, which runs a screen's one-time set-up and then advances it,
 * and then paintScreen, which draws it. setScreen is the single switch point: leaveScreen frees
 * what the old screen held, prepTime drops to 0 so the next update rebuilds the new screen, and
 * previousScreen records where restorePreviousScreen goes back to. Menu handlers read
 * BackgroundRenderer.selection to choose the next screen, loading jobs advance one step per frame
 * on screen 9, and progress and settings live in a 16-byte record-store record.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class JewelGameCanvas extends GameCanvasBase {
  static {
    // The base class gets the logical screen size before any instance exists. Every hard-coded 480
    // and 800 below, and the halves 240 and 400, assume these two values.
    GameCanvasBase.setScreenWidth(480);
    GameCanvasBase.setScreenHeight(800);
  }

  /** Indicates the state of pointer events. */
  private static boolean pointerEvents = false;

  /**
   * Holds the screen that was left by the last setScreen call. restorePreviousScreen returns to
   * it, and some screens use it to choose buttons or texts, such as screen 1 and showDialog.
   */
  private static int      previousScreen = 0;
  private static int      screenFrame = 0;
  /**
   * Set-up phase of the current screen. It is 0 right after setScreen, 512 when an existing screen
   * must be rebuilt (after restorePreviousScreen or onTick), and 513 once updateScreen has done
   * the set-up. onRender updates before it paints, so a newly set screen gets its set-up before
   * its first paint.
   */
  private static int      prepTime = 0;

  /** Indicates if there are repaints pending. */
  public static boolean   repaintPending = false;

  /** Indicates if the screen must be re-presented. */
  private static boolean  needsReshow = false;

  /** State bit flags. */
  public static int stateFlags        = 0x0000;
  /**
   * Each flag is a separate bit of stateFlags. Flags are set with |= and cleared with &= ~, so
   * several can be on at once; for example, flagPlaying stays set while flagLoading is added for
   * the next level.
   */
  public static int flagScene         = 0x0001;
  public static int flagMenu          = 0x0002;
  public static int flagPlaying       = 0x0004;
  public static int flagLoading       = 0x0008;
  public static int flagOverlay       = 0x0010;
  public static int flagInfo          = 0x0020;
  public static int flagHint          = 0x0040;
  public static int flagExtra         = 0x0080;
  public static int flagPaused        = 0x0100;

  /** Dirty bit flags. */
  public static int dirtyFlags        = 0x0000;

  /** Key lookup table. */
  public static final int[] actionCodes = {
    16, 7, 8, 9, 17
  };

  public static int resultCode = 0;

  /** Sets up the key mapping of the canvas. */
  public void initialize() {
    // The base set-up runs first. clearKeyMappings then drops any earlier entries, so the mapKey
    // calls below are the whole mapping.
    super.initialize();
    clearKeyMappings();
    // Number keys
    mapKey(false, 49, 7);
    mapKey(false, 50, 8);
    mapKey(false, 51, 9);
    mapKey(false, 52, 10);
    mapKey(false, 53, 11);
    mapKey(false, 54, 12);
    mapKey(false, 55, 13);
    mapKey(false, 56, 14);
    mapKey(false, 57, 15);
    // MIDP's pound (35) and star (42) become internal codes 17 and 16. The digit keys 1 to 9 above
    // map to 7 through 15, and digit 0 (48) has no entry.
    mapKey(false, 35, 17);
    mapKey(false, 42, 16);
    // Game actions
    mapKey(false, 1, 1);
    // 1, 6, 2, 5 and 8 are MIDP's UP, DOWN, LEFT, RIGHT and FIRE game actions. They reach the base
    // class as if they were key codes, because normalizeKey replaces a device key with its game
    // action.
    mapKey(false, 6, 2);
    mapKey(false, 2, 3);
    mapKey(false, 5, 4);
    mapKey(false, 8, 5);
    // Soft keys
    mapKey(false, -6, 18);
    // -6 and -7 are the codes every key handler here treats as the left and right soft keys. They
    // become internal codes 18 and 19, which updateGameplay tests with isKeyPressed.
    mapKey(false, -7, 19);
    GameCanvasBase.setFrameRate(15);
    GameCanvasBase.setTimerPeriod(1000);
  }

  /** Maps a key code to a number key or a game action, soft keys stay as they are. */
  private final int normalizeKey(int key, int leftSoftKey, int rightSoftKey) {
    // Soft keys pass through untouched, so their -6 and -7 entries still apply. Digits, star and
    // pound are also kept as they are, and any other code is tried against getGameAction.
    if (key != leftSoftKey && key != rightSoftKey) {
      try {
        switch (key) {
          case 35:
          case 42:
          case 48:
          case 49:
          case 50:
          case 51:
          case 52:
          case 53:
          case 54:
          case 55:
          case 56:
          case 57:
            return key;
          default: {
            // getGameAction throws for a code the device does not know, and the catch then returns
            // the raw key. Only the five mapped actions replace the key. A device right key
            // becomes 5, while GAME_A (9) leaves through the break and the raw code is returned.
            int gameAction = getGameAction(key);
            if (gameAction != 1 && gameAction != 6 && gameAction != 2 && gameAction != 5
                && gameAction != 8) {
              break;
            }
            return gameAction;
          }
        }
        return key;
      } catch (Exception e) {
        return key;
      }
    }
    return key;
  }

  /** Constructor. */
  public JewelGameCanvas(Object midlet, Object parent) {
    super(midlet, parent);
    // Pointer support is read once. onRender, paintHelp and showDialog then choose between the key
    // and pointer wording of their texts.
    pointerEvents = hasPointerEvents();
  }

  /** Resets the menu and the key states. */
  public void onResume() {
    super.onResume();
    MenuManager.invalidate();
    // Presses recorded before the resume are dropped, so the next update does not act on them.
    clearKeyStates();
  }

  /** Restores the current screen after the canvas got back. */
  public void onTick() {
    super.onTick();

    // Only a screen that finished its set-up (513) is pulled back to 512. That makes updateScreen
    // rerun its set-up branch, and the black fill covers the old frame meanwhile. A screen still
    // at 0 keeps its first-entry path.
    if (prepTime >= 512) {
      // Fill background
      UiRenderer.clearArea(screenGraphics, 0, 0, 480, 800);
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 480, 800);

      prepTime = 512;
    }

    clearKeyStates();

    // Switch from running game to the pause screen
    if (screenId == 10) {
      // A running level is never resumed directly. It goes to pause screen 8, and setScreen stops
      // all scenes on the way in.
      setScreen(8);
    }

    // Switch on current menu screen
    switch (screenId) {
      case 0:
        // The splash sprites exist only between startSplash and stopSplash, hence the null checks
        // before flag 256 is added back to both.
        if (splashSprite != null && overlaySprite != null) {
          splashSprite.addFlags(256);
          overlaySprite.addFlags(256);
        }
        break;
      case 3:
        // Screen 3 also sets dirty bit 0x10 so paintHelp draws its image again. It then falls
        // through to restart playback like screens 4, 6, 7 and 11.
        dirtyFlags |= 0x10;
      case 4:
      case 6:
      case 7:
      case 11:
        sendAction(1, 0);
        break;
      case 10:
        setScreen(8);
        LevelManager.pause();
        break;
      default:
        break;
    }

    // Because repaintPending is set, the next updateScreen clears key states once more before any
    // screen reads input.
    MenuManager.invalidate();
    // Trigger repaint
    repaintPending = true;
  }

  /** Handle key press. */
  public void keyPressed(int key) {
    // Call method from super class
    super.keyPressed(normalizeKey(key, -6, -7));
  }

  /** Handle key repeat. */
  public void keyRepeated(int key) {
    // Call method from super class
    super.keyRepeated(normalizeKey(key, -6, -7));
  }

  /** Handle key release. */
  public void keyReleased(int key) {
    // Call method from super class
    super.keyReleased(normalizeKey(key, -6, -7));
  }

  /** Called for a repaint of the screen. */
  public void onRender() {
    // This block runs while a screen is shown but UiRenderer reports this instance as inactive. It
    // paints a black screen with a centred prompt. Until the whole screen is tapped or a key is
    // pressed, it stops all scenes and returns without updating, so the game waits behind the
    // prompt.
    if (screenId != -1 && !UiRenderer.isActive(instance)) {
      // Indicate that the screen needs to be re-presented
      needsReshow = true;

      // Fill background
      screenGraphics.setClip(0, 0, getWidth(), getHeight());
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, getWidth(), getHeight());

      // Make sure that the font is loaded
      if (!UiRenderer.isFontLoaded(3)) {
        // The prompt can appear before loading job 1 has loaded fonts and texts, so font 3 and a
        // language are loaded on demand. Language 1 is the same fallback job 1 uses when no
        // language is chosen.
        UiRenderer.loadFont(3);
      }
      if (!UiRenderer.isLanguageLoaded()) {
        UiRenderer.loadLanguage(1);
      }
      UiRenderer.setFont(3);
      int stringBank = 35;
      // On devices with pointer events, string 36 replaces string 35.
      if (pointerEvents) {
        stringBank = 36;
      }

      // Draw the message and wait for the user
      UiRenderer.drawWrapped(UiRenderer.getText(stringBank), screenGraphics, getWidth(), getWidth() / 2,
          getHeight() / 2, 3);
      // Once the player responds, screenId becomes -1. That keeps this block from running again,
      // and it leaves updateScreen and paintScreen with no case until setScreen is called.
      if (!isAreaReleased(0, 0, getWidth(), getHeight()) && !isAnyKeyPressed()) {
        SceneRunner.stopAll();
        return;
      }

      // Indicate the idle state
      screenId = -1;
    }

    // needsReshow is set only in the prompt block, so showNotify and the playback restart run
    // once, on the frame that leaves the prompt.
    if (needsReshow) {
      needsReshow = false;
      showNotify();

      // Restart the sound based on the current screen
      switch (screenId) {
        case 1:
        case 3:
        case 4:
        case 6:
        case 7:
        case 11:
          sendAction(1, 0);
          break;
        case 10:
          sendAction(2, 0);
          break;
        default:
          break;
      }
    }

    // Update menu state
    updateScreen();

    // Paint screen, if it has been initialized
    if (prepTime >= 512) {
      // A screen is painted only at phase 512 or above. Because updateScreen ran just before this,
      // a screen entered through setScreen has already moved past 0.
      paintScreen(screenGraphics);
    }
  }

  /** Paints the current screen. */
  static final void paintScreen(Graphics g) {
    // Each case draws one screen id. The two paintSlots arguments name the button ids wanted on
    // the left and right, with -1 meaning none. Ids 5 and 12 have no case and draw nothing.
    switch (screenId) {
      case 0:
        paintSplash(g);
        break;
      case 1:
        BackgroundRenderer.paint(g);
        UiRenderer.setFont(3);
        UiRenderer.clearArea(g, 0, 0, 480,
            UiRenderer.getLineHeight() * 2);
        UiRenderer.drawWrapped(UiRenderer.getText(27),
            g, 480, 240, 5, 17);
        // Screen 1 shows button 1 only when it was entered from screen 6. This matches
        // updateGameplay, where code 19 on screen 1 goes back only if previousScreen is 6.
        if (previousScreen == 6) {
          paintSlots(g, 0, 1);
          break;
        }
        paintSlots(g, 0, -1);
        break;
      case 2:
        BackgroundRenderer.paint(g);
        UiRenderer.setFont(3);
        UiRenderer.clearArea(g, 0, 0, 480,
            UiRenderer.getLineHeight() * 2);
        UiRenderer.drawWrapped(UiRenderer.getText(28),
            g, 480, 240,
            UiRenderer.getLineHeight(), 3);
        paintSlots(g, 0, -1);
        break;
      case 3:
        paintHelp(g);
        break;
      case 4:
        BackgroundRenderer.paint(g);
        paintSlots(g, 0, -1);
        break;
      case 6:
      case 17:
        BackgroundRenderer.paint(g);
        paintSlots(g, 0, 1);
        break;
      case 7:
        paintDialog(g);
        break;
      case 8:
        BackgroundRenderer.paint(g);
        break;
      case 9:
        paintLoading(g);
        paintSlots(g, -1, -1);
        break;
      case 10:
        paintResults(g);
        // A finished level asks for button 0, any other state for button 2. paintSlots places both
        // of these on the left side.
        if (LevelManager.isLevelComplete()) {
          paintSlots(g, -1, 0);
          break;
        }
        paintSlots(g, -1, 2);
        break;
      case 11:
        paintVersion(g);
        break;
      case 13:
        BackgroundRenderer.paint(g);
        paintSlots(g, 0, 1);
        break;
      case 14:
        paintBackgrounds(g);
        paintSlots(g, -1, 3);
        break;
      case 15:
        BackgroundRenderer.paint(g);
        UiRenderer.setFont(3);
        UiRenderer.clearArea(g, 0, 0, 480, 800);
        UiRenderer.drawWrapped(UiRenderer.getText(37),
            g, 480, 240,
            UiRenderer.getLineHeight(), 17);
        paintSlots(g, 0, 1);
        break;
      case 16:
        BackgroundRenderer.paint(g);
        UiRenderer.setFont(3);
        UiRenderer.clearArea(g, 0, 0, 480, 800);
        UiRenderer.drawWrapped(UiRenderer.getText(40), g, 480, 240,
            UiRenderer.getLineHeight(), 17);
        paintSlots(g, 0, 1);
        break;
      case 18:
        paintWipe(g);
        break;
      case 19:
        paintTransitionStripes(g);
        break;
      case 20:
        paintIntro(g);
        break;
      case 21:
        paintEnding(g);
        break;
      case 22:
        MenuManager.paint(g);
        // Menu mode 0 shows buttons 0 and 1, any other mode only button 1. needsRedraw is set
        // after the menu paint, so the buttons are drawn again on the next frame.
        if (MenuManager.getMode() == 0) {
          paintSlots(g, 0, 1);
        } else {
          paintSlots(g, 1, -1);
        }
        needsRedraw = true;
        break;
      default:
        break;
    }
  }

  /** Updates the state of the current screen. */
  static final void updateScreen() {
    // onTick sets repaintPending. Key states gathered while the canvas was away are dropped here
    // once, before any screen reads input.
    if (repaintPending) {
      clearKeyStates();
      repaintPending = false;
    }

    // Most cases follow one pattern: at phase 0 or 512, run a one-time set-up and move to 513,
    // then advance the screen on every frame.
    switch (screenId) {
      case 0:
        // startSplash runs only at phase 0. A rebuild at 512 keeps the existing splash sprites and
        // its start time.
        if (prepTime == 0) {
          prepTime = 513;
          startSplash();
        }
        updateSplash();
        break;
      case 1:
        // Arriving here after the splash also releases the splash sprites. prepareBoard must run
        // before updateGameplay, which returns early until boardReady is set.
        if (prepTime == 0 || prepTime == 512) {
          prepTime = 513;
          stopSplash();
          BackgroundRenderer.init(0, 0, 480, 800,
              tileIdsStage, false);
          prepareBoard();
        }
        BackgroundRenderer.update();
        updateGameplay();
        break;
      case 2:
        if (prepTime == 0 || prepTime == 512) {
          prepTime = 513;
          BackgroundRenderer.init(0, 0, 480, 800,
              tileIdsSplash, false);
          prepareBoard();
        }
        BackgroundRenderer.update();
        updateGameplay();
        break;
      case 3:
        if (prepTime == 0 || prepTime == 512) {
          prepTime = 513;
          paintHelp(screenGraphics);
        }
        updateHelp();
        break;
      case 4:
        if (prepTime == 0 || prepTime == 512) {
          prepTime = 513;
          // tileIdsBonus is chosen only when the menu manager is enabled with placement 1. It has
          // one entry more than tileIdsDefault.
          if (MenuManager.isEnabled() && MenuManager.getPlacement() == 1) {
            BackgroundRenderer.init(0, 0, 480, 800,
                tileIdsBonus, false);
          } else {
            BackgroundRenderer.init(0, 0, 480, 800,
                tileIdsDefault, false);
          }
          prepareBoard();
        }
        BackgroundRenderer.update();
        updateGameplay();
        break;
      case 5:
        // Screen 5 only drops into the idle id -1. From then on neither updateScreen nor
        // paintScreen has a case to run.
        screenId = -1;
        break;
      case 6:
        if (prepTime == 0 || prepTime == 512) {
          prepTime = 513;
          BackgroundRenderer.init(0, 0, 480, 800,
              tileIdsHelp, false);
          prepareBoard();
        }
        BackgroundRenderer.update();
        updateGameplay();
        break;
      case 7:
        if (prepTime == 0 || prepTime == 512) {
          prepTime = 513;
          showDialog();
        }
        updateDialog();
        break;
      case 8:
        if (prepTime == 0 || prepTime == 512) {
          prepTime = 513;
          BackgroundRenderer.init(0, 0, 480, 800,
              tileIdsPanel, true);
        }
        BackgroundRenderer.update();
        break;
      case 9:
        if (prepTime == 0 || prepTime == 512) {
          prepTime = 513;
        }
        updateLoading();
        break;
      case 10:
        // Screen 10 tells its entries apart by phase. Phase 0 is a plain entry through setScreen,
        // which already called LevelManager.start. Phase 512 comes from restorePreviousScreen, for
        // example when leaving pause; it sets flagPlaying again and resumes the level. Both
        // branches restart the idle timer, so the 15-second check starts counting from now.
        if (prepTime == 0) {
          prepTime = 513;
          enterGameplay();
          prepareBoard();
          lastProgressTime = System.currentTimeMillis();
        } else if (prepTime == 512) {
          prepTime = 513;
          stateFlags |= flagPlaying;
          markPlaying();
          LevelManager.resume();
          prepareBoard();
          lastProgressTime = System.currentTimeMillis();
        }
        // updateGameplay handles the soft keys first. checkGameplayTimeout then turns touches into
        // direction keys and advances the level.
        updateGameplay();
        checkGameplayTimeout();
        break;
      case 11:
        if (prepTime == 0 || prepTime == 512) {
          prepTime = 513;
          showVersionScreen();
        }
        updateVersion();
        break;
      case 13:
        if (prepTime == 0 || prepTime == 512) {
          prepTime = 513;
          int[] tileIdsTemp;
          // The saved record is read again so unlockedLevels holds the stored level index. A
          // stored level above 0 picks tileIdsGoodLevel. With no record, unlockedLevels keeps its
          // starting value of -1 and tileIdsBadLevel is used.
          persistSettings(false);
          if (unlockedLevels > 0)
            tileIdsTemp = tileIdsGoodLevel;
          else
            tileIdsTemp = tileIdsBadLevel;
          BackgroundRenderer.init(0, 0, 480, 800, tileIdsTemp,
              false);
          prepareBoard();
        }
        BackgroundRenderer.update();
        updateGameplay();
        break;
      case 14:
        if (prepTime == 0 || prepTime == 512) {
          prepTime = 513;
          initBackgrounds();
        }
        updateBackgrounds();
        updateGameplay();
        break;
      case 15:
        if (prepTime == 0 || prepTime == 512) {
          prepTime = 513;
          BackgroundRenderer.init(0, 0, 480, 800,
              tileIdsLose, false);
          prepareBoard();
        }
        BackgroundRenderer.update();
        updateGameplay();
        break;
      case 16:
        if (prepTime == 0 || prepTime == 512) {
          prepTime = 513;
          BackgroundRenderer.init(0, 0, 480, 800,
              tileIdsWin, false);
          prepareBoard();
        }
        BackgroundRenderer.update();
        updateGameplay();
        break;
      case 18:
        if (prepTime == 0 || prepTime == 512) {
          prepTime = 513;
          initWipe();
        }
        updateWipe();
        break;
      case 19:
        if (prepTime == 0 || prepTime == 512) {
          prepTime = 513;
          initTransition();
        }
        updateTransition();
        break;
      case 20:
        // The scene is built only at phase 0. A later 512 phase leaves introScene as it is.
        // Buttons are handled only after the scene reports that it has finished.
        if (prepTime == 0) {
          GameCanvasBase.openPack("/1");
          SpriteSheet sheet = new SpriteSheet();
          sheet.load(GameCanvasBase.readResource(5), 0);
          GameCanvasBase.closePack();
          introScene = new SceneRunner();
          introScene.setSheet(sheet);
          // 240, 400 is the centre of the 480 by 800 screen.
          introScene.setPosition(240, 400);
          introScene.start(3, 1);
          prepTime = 513;
        }
        if (introScene.isFinished()) {
          updateGameplay();
        }
        break;
      case 21:
        if (prepTime == 0) {
          // Sheet 3 backs the background in paintEnding and sheet 10 its result panel. The panel
          // size is read here once, and paintEnding uses it to place the panel.
          LevelManager.loadSheet(3);
          LevelManager.loadSheet(10);
          resultWidth = LevelManager.sheets[10].getWidth(0);
          resultHeight = LevelManager.sheets[10].getHeight(0);
          prepTime = 513;
        }
        updateGameplay();
        break;
      case 22:
        if (prepTime == 0 || prepTime == 512) {
          prepTime = 513;
          MenuManager.start();
          needsRedraw = true;
        }
        MenuManager.update();
        break;
      default:
        break;
    }
    // Scenes are updated on every frame whatever the screen, including id -1 and ids without a
    // case.
    SceneRunner.update();
  }

  /** Sets the current screen. */
  public final static void setScreen(int id) {
    // Input is cleared first, so the press that chose this screen is not seen again by its first
    // update.
    clearKeyStates();
    clearPointerStates();
    // leaveScreen still sees the old screenId and decides from it what to free; screenId changes
    // only after it returns.
    leaveScreen(id);
    // Phase 0 makes the next updateScreen run the new screen's set-up. restorePreviousScreen
    // overwrites this with 512 right after.
    prepTime = 0;
    // previousScreen becomes the screen being left. Two setScreen calls in a row therefore lose
    // the earlier screen.
    previousScreen = screenId;
    screenId = id;
    screenFrame = 0;
    switch (screenId) {
      case 4:
        sendAction(1, 0);
        break;
      case 8:
        SceneRunner.stopAll();
        break;
      case 10:
        sendAction(2, 0);
        // Entering the level screen always starts the level and playback 2. leaveScreen keeps the
        // level data when 10 is left for 8 or 19.
        LevelManager.start();
        break;
      default:
        break;
    }
  }

  /** Returns to the previous screen. */
  private final static void restorePreviousScreen() {
    // Some screens override the recorded target. Screen 6 always returns to 4. While flagPlaying
    // is set, screen 7 returns to 8 and screen 8 returns to 10. For example, going back twice from
    // 7 during a level reaches 8 and then the level, whatever previousScreen held.
    int phase = 512;
    if (screenId == 6)
      previousScreen = 4;
    if (screenId == 7 && (stateFlags & flagPlaying) != 0)
      previousScreen = 8;
    if (screenId == 8 && (stateFlags & flagPlaying) != 0)
      previousScreen = 10;
    setScreen(previousScreen);
    // Phase 512 is set after setScreen. It makes updateScreen rebuild the screen, and on screen 10
    // it selects the resume branch rather than the phase-0 entry.
    prepTime = phase;
  }

  /** Releases the resources of the current screen before switching to the given one. */
  private final static void leaveScreen(int id) {
    // Leaving the splash always starts loading job 1 and reads the saved record. If no language is
    // stored, the job ends on screen 1; otherwise it ends on screen 2.
    switch (screenId) {
      case 0: {
        stopSplash();
        int nextScreen = 2;
        persistSettings(false);
        if (selectedLanguage == -1)
          nextScreen = 1;
        startLoading(nextScreen, 1);
        break;
      }
      case 3:
        hideHelpImage();
        break;
      case 7:
      case 11:
        UiRenderer.resetPager();
        break;
      case 8:
      case 14:
        // Leaving screen 8 or 14 for screen 4 also unloads the level and clears flagPlaying. Any
        // other target keeps the level loaded for a later return.
        helpImage = null;
        if (id == 4) {
          LevelManager.unload();
          exitGameplay();
        }
        break;
      case 10:
        // Level data survives only moves to pause screen 8 and stripe screen 19. initTransition
        // paints the level, and pause can return to it.
        if (id != 8 && id != 19)
          LevelManager.unload();
        break;
      case 18:
        collectGarbage();
        break;
      case 19:
        disposeTransition();
        if (id == 4)
          LevelManager.unload();
        break;
      case 20:
        introScene = null;
        break;
      case 21:
        LevelManager.unloadSheet(3);
        LevelManager.unloadSheet(10);
        break;
      default:
        break;
    }

    // BackgroundRenderer is reset only on the way into screens 10 and 18. Neither of those screens
    // calls BackgroundRenderer.init in its set-up.
    switch (id) {
      case 10:
      case 18:
        BackgroundRenderer.reset();
        break;
      default:
        break;
    }
  }

  /** Initializes the sprites for the splash screen. */
  private final static void startSplash() {
    // This start time is what updateSplash compares against its 3000 ms limit.
    loadStartTime = System.currentTimeMillis();

    // Allocate sheet to contain single image
    SpriteSheet sheet = new SpriteSheet();

    // Load splash image into sheet
    GameCanvasBase.openPack("/1");
    sheet.load(GameCanvasBase.readResource(0), 0);
    GameCanvasBase.closePack();
    sheet.prepare(0, 0);

    // Create and init splash image sprite
    short[] spriteData = {101, 9999, 0, 0};
    splashSprite = new Sprite(spriteData);
    splashSprite.sheet = sheet;
    // The logo is centred horizontally and placed a third of the way down. For a 200 by 150 image
    // this gives x = 140 and y = (800 - 150) / 3 = 216.
    splashSprite.posX = (480 - sheet.getWidth(0)) / 2;
    splashSprite.posY = (800 - sheet.getHeight(0)) / 3;
    splashSprite.setAnimation(0, 1);

    // Create and init overlay sprite
    spriteData = new short[]{100, 9999, 0, 0, 480, 800};
    overlaySprite = new Sprite(spriteData);
    overlaySprite.setColor(0x00FFFFFF);
    overlaySprite.addFlags(256);

    // Remember that we are showing splash screen
    stateFlags |= flagScene;
  }

  /** Stops the sprites of the splash screen. */
  private final static void stopSplash() {
    // flagScene is cleared before the sprites are nulled. paintSplash and updateSplash check that
    // flag first, so they never touch the null sprites.
    stateFlags &= ~flagScene;
    splashSprite = null;
    overlaySprite = null;
    UiRenderer.releaseCache();
  }

  /** Paints the splash screen. */
  private final static void paintSplash(Graphics g) {
    // Skip if not in scene
    if ((stateFlags & flagScene) == 0)
      return;

    // The overlay is drawn before the logo, so the logo stays on top.
    overlaySprite.paint(screenGraphics, 0, 0);
    splashSprite.paint(screenGraphics, 0, 0);
  }

  /** Update the splash screen. */
  private final static void updateSplash() {
    if ((stateFlags & flagScene) == 0)
      return;
    overlaySprite.update();
    splashSprite.update();
    // After three seconds the splash moves to loading screen 9. The job itself is started by
    // leaveScreen when it sees screen 0 being left.
    if (System.currentTimeMillis() >= (loadStartTime + 3000L))
      setScreen(9);
  }

  /** Start loading process. */
  private final static void startLoading(int nextId, int load) {
    // The job, its target screen and step 0 are stored here, and updateLoading works through the
    // steps on screen 9. Dirty bit 8 makes paintLoading draw the label on the next paint.
    loadReturnScreen = nextId;
    initLoadingSprites();
    loadState = load;
    loadStep = 0;
    stateFlags |= flagLoading;
    dirtyFlags |= 8;
  }

  /** Stops the loading process, remove resources. */
  private final static void stopLoading() {
    stateFlags &= ~flagLoading;
    // idleLoadState matches no case in updateLoading, so a finished job does no further work.
    loadState = idleLoadState;
    for (int i = 0; i < loadingSprites.length; i++) {
      // Both sheets are released and both slots nulled, so initLoadingSprites builds new sprites
      // for the next job. This relies on both slots having been filled by initLoadingSprites.
      loadingSprites[i].sheet.release();
      loadingSprites[i] = null;
    }
    UiRenderer.releaseCache();
  }

  /** Initializes loading sprites. */
  private final static void initLoadingSprites() {
    // Sprite 1 is the animation that updateLoading waits for. It is centred using frame 0 of its
    // sheet: a 100 by 40 frame gives x = 190 and y = 380.
    if (loadingSprites[1] == null) {
      short[] spriteData = {7, 0, 0};
      loadingSprites[1] = new Sprite(spriteData);
    }
    loadingSprites[1].setFrame(0);
    loadingSprites[1].setAnimation(0, 1);

    loadingSprites[1].posX = (short) (240 - loadingSprites[1].sheet.getWidth(0) / 2);
    loadingSprites[1].posY = (short) ((800 - loadingSprites[1].sheet.getHeight(0)) / 2);
    loadingSprites[1].startX = loadingSprites[1].posX;
    loadingSprites[1].startY = loadingSprites[1].posY;
    loadingSprites[1].addFlags(256);

    if (loadingSprites[0] == null) {
      short[] spriteData = {8, 0, 0};
      loadingSprites[0] = new Sprite(spriteData);
    }
    // Sprite 0 is reset to its first frame but is not positioned here.
    loadingSprites[0].setFrame(0);
    loadingSprites[0].addFlags(256);
  }

  /** Paints the loading screen. */
  private final static void paintLoading(Graphics g) {
    // Skip if not in scene
    if ((stateFlags & flagLoading) == 0)
      return;

    // The sprites are drawn on every paint, but the label only while dirty bit 8 is set.
    // updateLoading sets that bit again on each unfinished frame.
    for (int i = 0; i < loadingSprites.length; i++) {
      loadingSprites[i].paint(g, 0, 0);
    }

    if ((dirtyFlags & 8) != 0) {
      String text = "Loading";
      UiRenderer.setFont(3);
      // Until a language is chosen, the label uses font 3 and a fixed default. After that it uses
      // font 0 and loadingLabels, so selectedLanguage must lie between 0 and 4 here.
      if (selectedLanguage != -1) {
        UiRenderer.setFont(0);
        text = loadingLabels[selectedLanguage];
      }
      // Draw loading string
      UiRenderer.drawWrapped(text, g, 480, 240, 133, 17);
      dirtyFlags &= ~8;
    }
  }

  /** Performs the next loading step. */
  private final static void updateLoading() {
    if ((stateFlags & flagLoading) == 0)
      return;

    switch (loadState) {
      case 1:
        // Job 1 runs one band of work per frame. Traced from 0: fonts take loadStep to 20, the
        // language to 30, data and scenes jump it to 50, and font 2 with the help image takes it
        // to 70.
        if (0 <= loadStep && loadStep < 20) {
          if (!UiRenderer.isFontLoaded(0))
            UiRenderer.loadFont(0);
          if (!UiRenderer.isFontLoaded(1))
            UiRenderer.loadFont(1);
          if (!UiRenderer.isFontLoaded(3))
            UiRenderer.loadFont(3);
          loadStep += 20;
        } else if (20 <= loadStep && loadStep < 30) {
          if (selectedLanguage != -1)
            UiRenderer.loadLanguage(selectedLanguage);
          else
            UiRenderer.loadLanguage(1);
          loadStep += 10;
        } else if (30 <= loadStep && loadStep < 40) {
          try {
            GameCanvasBase.setLoadingMode(true);

            // Load game data and sounds
            loadData("/0");
            SceneRunner.init(3);
            SceneRunner.load("/15", 0);
            SceneRunner.load("/15", 1);
            SceneRunner.load("/15", 2);
          } catch (Exception e) {
            e.printStackTrace();
          }
          loadStep += 20;
        } else if (40 <= loadStep && loadStep < 60) {
          if (!UiRenderer.isFontLoaded(2))
            UiRenderer.loadFont(2);
          showHelpImage();
          loadStep += 20;
        }
        // This test is outside the else-if chain, so the menu set-up runs in the same frame that
        // first reaches 60 or more. With the steps above, that is the frame going from 50 to 70,
        // after which loadStep jumps to 100.
        if (60 <= loadStep && loadStep < 100) {
          MenuManager.init(midlet, new PageLoader(), 480, 800,
              true);
          if (MenuManager.isEnabled()) {
            MenuManager.setLanguage(languageCode(selectedLanguage));
          }
          loadStep = 100;
        }
        break;
      case 4:
        // Job 4 loads level parts 0 to 9, one per frame. loadStep starts at 0 and always rises by
        // 10, so it only takes values that hit a band, reaching 100 after part 9.
        if (loadStep == 0) {
          LevelManager.loadPart(0);
        } else if (loadStep >= 10 && loadStep < 20) {
          LevelManager.loadPart(1);
        } else if (loadStep >= 20 && loadStep < 30) {
          LevelManager.loadPart(2);
        } else if (loadStep >= 30 && loadStep < 40) {
          LevelManager.loadPart(3);
        } else if (loadStep >= 40 && loadStep < 50) {
          LevelManager.loadPart(4);
        } else if (loadStep >= 50 && loadStep < 60) {
          LevelManager.loadPart(5);
        } else if (loadStep >= 60 && loadStep < 70) {
          LevelManager.loadPart(6);
        } else if (loadStep >= 70 && loadStep < 80) {
          LevelManager.loadPart(7);
        } else if (loadStep >= 80 && loadStep < 90) {
          LevelManager.loadPart(8);
        } else if (loadStep >= 90 && loadStep < 100) {
          LevelManager.loadPart(9);
        }
        loadStep += 10;
        break;
      default:
        break;
    }

    // Wait until the loading animation has finished
    if (loadStep >= 100
        && loadingSprites[1] != null
        && loadingSprites[1].isDone()) {
      // Both the step count and the end of sprite 1's animation are needed, so a fast load still
      // plays the animation to its end.
      setScreen(loadReturnScreen);
      stopLoading();
    } else {
      // Each unfinished frame advances both sprites and marks the label dirty so it is redrawn.
      for (int i = 0; i < loadingSprites.length; i++) {
        loadingSprites[i].update();
      }
      loadingSprites[0].addFlags(256);
      dirtyFlags |= 8;
    }
  }

  /** Loads the image of the help screen. */
  private final static void showHelpImage() {
    // Load image from the resources
    helpImage = UiRenderer.loadImage("/13", 1);

    UiRenderer.preload(10, 0, 1);

    // flagOverlay enables paintHelp and updateHelp. Dirty bit 0x10 asks paintHelp to draw the
    // image.
    stateFlags |= flagOverlay;
    dirtyFlags |= 0x10;
  }

  /** Releases the images of the help screen. */
  private final static void hideHelpImage() {
    stateFlags &= ~flagOverlay;
    helpImage = null;
    bannerImage = null;
    UiRenderer.releaseCache();
  }

  /** Paints the help screen. */
  private final static void paintHelp(Graphics g) {
    // Skip if not in scene
    if ((stateFlags & flagOverlay) == 0)
      return;

    UiRenderer.clearArea(g, 0, 0, 480, 800);

    if ((dirtyFlags & 0x10) != 0) {
      // Anchor 3 is Graphics.HCENTER | VCENTER, so the image is centred on the screen centre 240,
      // 400. Bit 0x10 is cleared after every paint, so the image is drawn only on paints that
      // follow a set of the bit.
      g.drawImage(helpImage, 240, 400, 3);
    }

    dirtyFlags &= ~0x10;

    // Pick the text for key or pointer devices
    String text = UiRenderer.texts[18];
    if (pointerEvents) {
      text = UiRenderer.texts[19];
    }

    // Draw text
    UiRenderer.drawString(g, text, 480, 240, 800 - UiRenderer.getFontHeight(0) / 8, 33);
  }

  /** Updates method for help screen. */
  private final static void updateHelp() {
    if ((stateFlags & flagOverlay) == 0)
      return;

    // Check if user wants to continue
    if (isAnyKeyPressed() || isPointerPressed()) {
      // With the menu manager enabled at placement 0, help leads to screen 22; otherwise it leads
      // to screen 4.
      if (MenuManager.isEnabled()
          && MenuManager.getPlacement() == 0) {
        setScreen(22);
      } else {
        setScreen(4);
      }
      clearKeyStates();
      clearPointerStates();
    }
  }

  /** Handles the selection in the main menu. */
  public final static void onStartButton() {
    // && binds tighter than ||, so this reads as (enabled and placement 1) or placement 2.
    // Placement 2 passes control to startGame even when isEnabled is false.
    if (MenuManager.isEnabled() && MenuManager.getPlacement() == 1
        || MenuManager.getPlacement() == 2) {
      startGame();
      return;
    }

    // Without the extra entry, selections 0, 1 and 2 open screens 13, 6 and 15.
    switch (BackgroundRenderer.selection) {
      case 0:
        setScreen(13);
        SceneRunner.stopAll();
        break;
      case 1:
        setScreen(6);
        break;
      case 2:
        setScreen(15);
        break;
      default:
        break;
    }
  }

  /** Handles the selection in the main menu when the menu manager adds an entry. */
  public final static void startGame() {
    // Selection 2 opens screen 22 only with placement 1; otherwise it falls into case 3. Case 3
    // opens 22 with placement 2, else 15. With the manager enabled at placement 2, selections 2
    // and 3 therefore both open screen 22.
    switch (BackgroundRenderer.selection) {
      case 0:
        setScreen(13);
        SceneRunner.stopAll();
        break;
      case 1:
        setScreen(6);
        break;
      case 2:
        if (MenuManager.isEnabled()
            && MenuManager.getPlacement() == 1) {
          setScreen(22);
          break;
        }
      case 3:
        if (MenuManager.isEnabled()
            && MenuManager.getPlacement() == 2) {
          setScreen(22);
        } else {
          setScreen(15);
        }
        break;
      default:
        break;
    }
  }

  /** Plays a sound if sound is enabled. */
  public static void sendAction(int menu, int args) {
    // All sound goes through this method, so clearing soundEnabled silences every sendAction call.
    if (soundEnabled)
      SceneRunner.play(0, menu, args, 100, 1);
  }

  /** Handles the choice whether to play with sound. */
  public final static void onNewGame() {
    // Both choices open help screen 3 already at phase 513, which skips its set-up branch; the
    // image it shows was loaded by showHelpImage during job 1. Selection 1 starts playback after
    // soundEnabled is set, because sendAction plays only when that flag is true.
    switch (BackgroundRenderer.selection) {
      case 0:
        soundEnabled = false;
        setScreen(3);
        prepTime = 513;
        break;
      case 1:
        soundEnabled = true;
        setScreen(3);
        prepTime = 513;
        sendAction(1, 0);
        break;
      default:
        break;
    }
  }

  /** Handles the selection in the settings menu. */
  public final static void onToggleAutoPlay() {
    // Selection 0 toggles sound in place without changing screen. The other selections open
    // screens 1, 7 and 11.
    switch (BackgroundRenderer.selection) {
      case 0:
        // Toggle sound
        soundEnabled = !soundEnabled;
        if (soundEnabled) {
          sendAction(1, 0);
        } else {
          SceneRunner.stopAll();
        }
        BackgroundRenderer.refreshNeeded = true;
        break;
      case 1:
        setScreen(1);
        break;
      case 2:
        setScreen(7);
        break;
      case 3:
        setScreen(11);
        break;
      default:
        break;
    }
  }

  /** Handles select of the language. */
  public final static void onLanguageSelected() {
    // The menu index becomes the language index and is saved at once. On the next start,
    // leaveScreen then finds a stored language and job 1 ends on screen 2 instead of 1.
    selectedLanguage = BackgroundRenderer.selection;
    persistSettings(true);
    // Update language
    UiRenderer.loadLanguage(selectedLanguage);
    // If the screen before this one was 6, the player returns there; otherwise to screen 2.
    if (previousScreen == 6)
      setScreen(6);
    else
      setScreen(2);
    if (MenuManager.isEnabled()) {
      MenuManager.setLanguage(languageCode(selectedLanguage));
    }
  }

  /** Handles the selection in the game menu. */
  public final static void onOptionsSelected() {
    switch (BackgroundRenderer.selection) {
      case 0:
        // flagPlaying is cleared before setScreen(10). paintResults and checkGameplayTimeout then
        // stay idle until the phase-0 set-up of screen 10 calls enterGameplay.
        stateFlags &= ~flagPlaying;
        setScreen(10);
        break;
      case 1:
        setScreen(19);
        break;
      case 2:
        setScreen(7);
        break;
      case 3:
        setScreen(4);
        break;
      default:
        break;
    }
  }

  /** Starts a new game or continues the saved one. */
  public final static void onContinueSelected() {
    // With selection 0, a stored level above 0 first opens screen 16. With no stored level, level
    // 0 is saved and loaded at once into wipe screen 18. Selection 1 continues at the stored level
    // index.
    if (BackgroundRenderer.selection == 0) {
      if (unlockedLevels > 0)
        setScreen(16);
      else {
        LevelManager.setLevel(0);
        persistSettings(true);
        // Screen 9 advances only a job that startLoading has set up. Without one, updateLoading
        // returns at once because flagLoading is off.
        startLoading(18, 4);
        setScreen(9);
      }
    } else if (BackgroundRenderer.selection == 1) {
      LevelManager.setLevel(unlockedLevels);
      startLoading(18, 4);
      setScreen(9);
    }
  }

  /** Handles the selection in the return menu. */
  public final static void onReturnSelected() {
    switch (BackgroundRenderer.selection) {
      case 0:
        stateFlags &= ~flagPlaying;
        setScreen(10);
        break;
      case 1:
        setScreen(4);
        break;
      default:
        break;
    }
  }

  /** Goes back or restarts from the first level. */
  public final static void onNextSelected() {
    // Selection 1 restarts from level 0 and overwrites the stored level index with 0 before
    // loading.
    switch (BackgroundRenderer.selection) {
      case 0:
        restorePreviousScreen();
        break;
      case 1:
        LevelManager.setLevel(0);
        persistSettings(true);
        startLoading(18, 4);
        setScreen(9);
        break;
      default:
        break;
    }
  }

  /** Goes back or leaves the application. */
  public final static void onHintSelected() {
    switch (BackgroundRenderer.selection) {
      case 0:
        restorePreviousScreen();
        break;
      case 1:
        // Screen 5 leads to id -1, where the screen loop stops updating and painting.
        setScreen(5);
        break;
      default:
        break;
    }
  }

  /** Pause button tapped. */
  public final static void onPauseTapped() {
  }

  /** Resume button tapped. */
  public final static void onResumeTapped() {
  }

  /** Loads the soft key buttons and computes their positions. */
  private final static void prepareBoard() {
    // Create the sprite sheet if necessary
    if (boardSheet == null) {
      // The button sheet is loaded once and kept. Later calls only recompute positions from frame
      // 6, whose size both buttons share, placing them in the bottom corners. A 120 by 60 frame
      // gives the right button x = 360 and both y = 740.
      boardSheet = new SpriteSheet();
      openPack("/1");
      boardSheet.load(readResource(4), 0);
      closePack();
    }
    boardWidth = boardSheet.getWidth(6);
    boardHeight = boardSheet.getHeight(6);
    boardX = (480 - boardWidth);
    boardY = (800 - boardHeight);
    // These flags let paintSlots draw the buttons on the next paint and let updateGameplay start
    // reading them.
    needsRedraw = true;
    boardReady = true;
  }

  /** Returns the frame of a soft key button. */
  private final static int pickSlotFrame(boolean leftSide, boolean pressed) {
    // Each button id owns a pair of frames, pressed first: id 0 uses 2 and 3, id 1 uses 4 and 5,
    // and id 2 uses 0 and 1. Id 3 uses 6 and 7 on the left or 8 and 9 on the right, and any other
    // id gives frame 0.
    if (leftSide) {
      switch (leftSlot) {
        case 0:
          return pressed ? 2 : 3;
        case 1:
          return pressed ? 4 : 5;
        case 2:
          return pressed ? 0 : 1;
        case 3:
          return pressed ? 6 : 7;
        default:
          break;
      }
    } else {
      switch (rightSlot) {
        case 0:
          return pressed ? 2 : 3;
        case 1:
          return pressed ? 4 : 5;
        case 2:
          return pressed ? 0 : 1;
        case 3:
          return pressed ? 8 : 9;
        default:
          break;
      }
    }
    return 0;
  }

  /** Paints the soft key buttons. */
  private final static void paintSlots(Graphics g, int left, int right) {
    // Decide on which side each button goes
    if ((left != 1 && left != -1 && left != 2 || right != 0 && right != -1 && right != 2)
        && (left != 0 && left != -1 && left != 2 || right != 1 && right != -1 && right != 2)) {
      // The side tests put buttons 0 and 2 on the left and button 1 on the right, whichever side
      // asked for them. (-1, 0) becomes left 0 and right -1, (1, -1) becomes left -1 and right 1,
      // and (0, 1) and (-1, 3) stay as given.
      leftSlot = left;
      rightSlot = right;
    } else if (left != 1 && right != 2 && right != 0) {
      leftSlot = left;
      rightSlot = right;
    } else {
      leftSlot = right;
      rightSlot = left;
    }

    // Buttons are drawn only when needsRedraw is set. handleSlotTouch sets it on each call where a
    // side has a button, and prepareBoard and the menu paint set it too.
    if (needsRedraw && boardReady) {
      needsRedraw = false;
      UiRenderer.setFont(0);

      if (leftSlot != -1) {
        UiRenderer.clearArea(g, 0, boardY, boardWidth, boardHeight);

        int frame = pickSlotFrame(true, leftPressed);
        boardSheet.draw(g, frame, 0, boardY, 0);
      }

      if (rightSlot != -1) {
        UiRenderer.clearArea(g, boardX, boardY, boardWidth, boardHeight);

        int frame = pickSlotFrame(false, rightPressed);
        boardSheet.draw(g, frame, boardX, boardY, 0);
      }
    }
  }

  /** Handles the soft keys of the current screen. */
  private final static void updateGameplay() {
    // No soft-key handling happens until prepareBoard has run. handleSlotTouch goes first and
    // forwards a released on-screen button to the canvas as a soft-key release.
    if (!boardReady)
      return;

    handleSlotTouch();

    // Code 19, which -7 maps to, either goes back through restorePreviousScreen or opens a fixed
    // screen such as 4 or 13. Screens not listed ignore it.
    if (isKeyPressed(19)) {
      switch (screenId) {
        case 1:
          if (previousScreen == 6)
            restorePreviousScreen();
          break;
        case 6:
          restorePreviousScreen();
          break;
        case 7:
          restorePreviousScreen();
          break;
        case 11:
          restorePreviousScreen();
          break;
        case 13:
          setScreen(4);
          break;
        case 14:
          setScreen(4);
          break;
        case 15:
          setScreen(4);
          break;
        case 16:
          setScreen(13);
          break;
        case 17:
          setScreen(4);
          break;
        default:
          break;
      }
      // Keys are cleared after a handled press, so one press causes one transition.
      clearKeyStates();
    } else if (isKeyPressed(18)) {
      // Code 18, which -6 maps to, sets selectRequested on list screens for BackgroundRenderer to
      // act on. In a level it pauses, or it opens the transition once the level is complete.
      switch (screenId) {
        case 1:
        case 2:
        case 4:
        case 6:
        case 13:
        case 15:
        case 16:
        case 17:
          BackgroundRenderer.selectRequested = true;
          break;
        case 10:
          if (!LevelManager.isLevelComplete()) {
            setScreen(8);
            break;
          }
          setScreen(19);
          break;
        case 14:
          // On screen 14, LevelManager.state decides the result. State 3 returns to screen 4.
          // State 2 with a non-negative level index restarts from level 0 and loads job 4 back
          // into screen 10. Any other state does nothing.
          if (LevelManager.state == 3) {
            setScreen(4);
            break;
          }
          if (LevelManager.state == 2 && LevelManager.levelIndex >= 0) {
            LevelManager.setLevel(0);
            persistSettings(true);
            startLoading(10, 4);
            setScreen(9);
          }
          break;
        case 20:
        case 21:
          setScreen(4);
          break;
        default:
          break;
      }
      clearKeyStates();
    }
  }

  /** Checks whether a soft key button has been touched. */
  private final static void handleSlotTouch() {
    // A press inside a button area only shows its pressed frame. The action fires on release
    // inside the same area, as a keyReleased with the soft-key code, and pointer states are then
    // cleared so the release is used once. The left side returns early on a press or release, so
    // the right side is tested only when the left one had neither.
    if (leftSlot != -1) {
      if (isAreaPressed(0, boardY, boardWidth, boardHeight)) {
        leftPressed = true;
        rightPressed = false;
        needsRedraw = true;
        return;
      }
      leftPressed = false;
      rightPressed = false;
      needsRedraw = true;
      if (isAreaReleased(0, boardY, boardWidth, boardHeight)) {
        leftPressed = false;
        rightPressed = false;
        needsRedraw = true;
        instance.keyReleased(-6);
        clearPointerStates();
        return;
      }
    }

    if (rightSlot != -1) {
      if (isAreaPressed(boardX, boardY, boardWidth, boardHeight)) {
        leftPressed = false;
        rightPressed = true;
        needsRedraw = true;
      } else {
        leftPressed = false;
        rightPressed = false;
        needsRedraw = true;
      }
      if (isAreaReleased(boardX, boardY, boardWidth, boardHeight)) {
        leftPressed = false;
        rightPressed = false;
        needsRedraw = true;
        instance.keyReleased(-7);
        clearPointerStates();
        return;
      }
    }
  }

  /** Prepares the instructions screen. */
  private final static void showDialog() {
    // flagInfo enables paintDialog and updateDialog, and dirty bit 0x20 asks for the background
    // sheet on the next paint.
    stateFlags |= flagInfo;
    dirtyFlags |= 0x20;

    if (previousScreen == 8) {
      dialogTitle = UiRenderer.texts[2];
      dialogText = UiRenderer.texts[33];
    } else {
      dialogTitle = UiRenderer.texts[2];
      dialogText = UiRenderer.texts[33];
    }
    // On pointer devices, string 34 replaces string 33.
    if (pointerEvents) {
      dialogText = UiRenderer.texts[34];
    }

    UiRenderer.setPagerText(dialogText, 533);

    // The buttons are prepared here because this screen's set-up replaces the usual prepareBoard
    // call.
    prepareBoard();
  }

  /** Paints the instructions screen. */
  private final static void paintDialog(Graphics g) {
    if ((stateFlags & flagInfo) == 0)
      return;

    // Paint background of the message
    if ((dirtyFlags & 0x20) != 0) {
      // This relies on LevelManager.sheets[3] being loaded when the dialog is shown. The
      // background is drawn only while bit 0x20 is set.
      LevelManager.sheets[3].draw(g, 0, 0, 0, 0);
      dirtyFlags &= ~0x20;
    }

    UiRenderer.setFont(0);
    UiRenderer.drawWrapped(dialogTitle, g, 480, 240,
        5, 17);

    if (UiRenderer.hasPagerText()) {
      UiRenderer.drawPager(g, LevelManager.sheets[3], 0);
    }

    // paintSlots turns (1, -1) into button 1 on the right side.
    paintSlots(g, 1, -1);
  }

  /** Updates the instructions screen. */
  private final static void updateDialog() {
    if ((stateFlags & flagInfo) == 0)
      return;

    updateGameplay();
  }

  /** Displays the version of the program to the user. */
  private final static void showVersionScreen() {
    // flagMenu and dirty bit 2 play the same roles here that flagInfo and 0x20 play for the
    // dialog.
    stateFlags |= flagMenu;
    dirtyFlags |= 2;

    prepareBoard();

    // Insert the version into the text
    UiRenderer.setPagerText(UiRenderer.replace(UiRenderer.getText(26), "{_V_}",
        BeetleJuGoldMIDlet.instance.getAppProperty("MIDlet-Version"))
        , 533);
  }

  /** Renders the version screen. */
  private final static void paintVersion(Graphics g) {
    if ((stateFlags & flagMenu) == 0)
      return;

    // Paint background of the message
    if ((dirtyFlags & 2) != 0) {
      LevelManager.sheets[3].draw(g, 0, 0, 0, 0);
      dirtyFlags &= ~2;
    }

    UiRenderer.setFont(0);
    UiRenderer.drawWrapped(UiRenderer.getText(25), g, 480, 240,
        5, 17);

    if (UiRenderer.hasPagerText()) {
      UiRenderer.updatePagerText(UiRenderer.getText(26));
      UiRenderer.drawPager(g, LevelManager.sheets[3], 0);
    }

    paintSlots(g, 1, -1);
  }

  /** Updates the version screen. */
  private final static void updateVersion() {
    if ((stateFlags & flagMenu) == 0)
      return;

    updateGameplay();
  }

  /** Inits the wipe that opens a level. */
  public static void initWipe() {
    // The wipe starts as a window the size of the level view, centred on the screen. The level is
    // painted once and the four black bands around the window are filled. For a 240 by 400 view,
    // the top band is 200 high, the bottom band starts at y = 600 and the side bands are 120 wide.
    needsRedraw = true;
    popupWidth = LevelManager.viewWidth;
    popupHeight = LevelManager.viewHeight;
    LevelManager.paint(screenGraphics, false);
    screenGraphics.setClip(0, 0, 480, 800);
    screenGraphics.setColor(0);
    screenGraphics.fillRect(0, 0, 480, (800 - popupHeight) / 2);
    screenGraphics.fillRect(0, (800 + popupHeight) / 2, 480, (800 - popupHeight) / 2);
    screenGraphics.fillRect(0, 0, (480 - popupWidth) / 2, 800);
    screenGraphics.fillRect((480 + popupWidth) / 2, 0, (480 - popupWidth) / 2, 800);
    UiRenderer.setFont(3);
    // The label shows levelIndex + 1, so index 0 reads as level 1.
    UiRenderer.drawWrapped(UiRenderer.getText(42) + " "
        + (LevelManager.levelIndex + 1), screenGraphics, 480, 240
        , UiRenderer.getLineHeight(),
        17);
    popupDelay = 0;
  }

  /** Updates wipe. */
  public static void updateWipe() {
    // Nothing grows until paintWipe has counted popupDelay past 40. After that the window grows by
    // 48 by 80 per frame, the same 3 to 5 ratio as the screen. The level starts once the width
    // reaches 480, which from a 240-wide view takes five frames.
    if (popupDelay <= 40)
      return;
    popupWidth += 48;
    popupHeight += 80;
    if (popupWidth >= 480)
      setScreen(10);
  }

  /** Paints wipe. */
  public static void paintWipe(Graphics g) {
    // The delay is counted in the painter, so it is measured in painted frames. The first 41
    // paints return without drawing, leaving the picture from initWipe on screen.
    if (popupDelay <= 40) {
      popupDelay++;
      return;
    }
    LevelManager.paint(screenGraphics, false);
    screenGraphics.setClip(0, 0, 480, 800);
    screenGraphics.setColor(0);
    screenGraphics.fillRect(0, 0, 480, (800 - popupHeight) / 2);
    screenGraphics.fillRect(0, (800 + popupHeight) / 2, 480, (800 - popupHeight) / 2);
    screenGraphics.fillRect(0, 0, (480 - popupWidth) / 2, 800);
    screenGraphics.fillRect((480 + popupWidth) / 2, 0, (480 - popupWidth) / 2, 800);
    UiRenderer.setFont(3);
    UiRenderer.drawWrapped(UiRenderer.getText(42) + " "
        + (LevelManager.levelIndex + 1), screenGraphics, 480, 240
        , UiRenderer.getLineHeight(),
        17);
  }

  /** Runs the garbage collector. */
  public static void collectGarbage() {
    System.gc();
  }

  /** Inits transition. */
  public static void initTransition() {
    // The level is painted once as the base, and paintTransitionStripes covers it with black
    // stripes that widen on each paint.
    needsRedraw = true;
    stripeOffset = 0;
    LevelManager.paint(screenGraphics, true);
  }

  /** Decides where to go when the transition has finished. */
  public static void updateTransition() {
    needsRedraw = true;
    // The offset grows by 2 per paint, so it first exceeds 48 after 25 paints, when the stripes
    // cover the screen. Only then is the next screen chosen.
    if (stripeOffset > 48) {
      // A failed level with play left restarts through the wipe. A completed level saves its
      // totals and loads the next one, or shows the ending after the last. A game over opens
      // screen 20, and any other state restarts the level.
      if (LevelManager.isLevelFailed() && !LevelManager.isGameOver()) {
        LevelManager.restartLevel();
        setScreen(18);
      } else if (LevelManager.isLevelComplete()) {
        if ((LevelManager.levelIndex + 1) < LevelManager.levels.length) {
          LevelManager.setLevel(LevelManager.levelIndex + 1);
          // The totals are updated before persistSettings, so the saved record includes the
          // finished level. levelStartScore marks where the next level's own score begins, and
          // paintResults subtracts it.
          LevelManager.levelStartScore = LevelManager.score;
          totalScore += LevelManager.collected;
          totalTime += LevelManager.elapsedSeconds;
          persistSettings(true);
          startLoading(18, 4);
          setScreen(9);
        } else
          setScreen(21);
      } else if (LevelManager.isGameOver()) {
        setScreen(20);
      } else {
        LevelManager.restartLevel();
        setScreen(18);
      }
    }
  }

  /** Cleans up transition. */
  public static void disposeTransition() {
  }

  /** Paints transition. */
  public static void paintTransitionStripes(Graphics g) {
    // Ten stripes start every 48 pixels and together span the 480-pixel width. Each is
    // stripeOffset wide, so they meet when the offset reaches 48.
    int stripeWidth = 48;
    g.setColor(0);
    for (int s = 0; s < 10; s++)
      g.fillRect(s * stripeWidth, 0, stripeOffset, 800);
    stripeOffset += 2;
  }

  /** Inits background sprites. */
  public static void initBackgrounds() {
    // A single sprite is built from the same data as loading sprite 0.
    backgroundSprites = new Sprite[1];
    short[] spriteData = {8, 0, 0};
    backgroundSprites[0] = new Sprite(spriteData);
    backgroundSprites[0].setFrame(0);
    backgroundSprites[0].addFlags(256);
  }

  /** Updates the background sprites. */
  public static void updateBackgrounds() {
    for (int i = 0; i < backgroundSprites.length; i++) {
      if (backgroundSprites[i] != null) {
        backgroundSprites[i].update();
      }
    }
  }

  /** Paints background sprites. */
  public static void paintBackgrounds(Graphics g) {
    for (int i = 0; i < backgroundSprites.length; i++) {
      if (backgroundSprites[i] != null) {
        backgroundSprites[i].paint(g, 0, 0);
      }
    }
  }

  /** Enters gameplay. */
  private static void enterGameplay() {
    stateFlags |= flagPlaying;
  }

  /** Exits gameplay. */
  private static void exitGameplay() {
    stateFlags &= ~flagPlaying;
    UiRenderer.releaseCache();
  }

  /** Marks playing on. */
  private static void markPlaying() {
    stateFlags |= flagPlaying;
  }

  /** Renders the level and the player result. */
  private static void paintResults(Graphics g) {
    // While the level runs, only the level is drawn. A failed level adds text 41. A completed one
    // shows text 43 for 3000 ms after the last running frame, then the result panel.
    if ((stateFlags & flagPlaying) == 0)
      return;

    LevelManager.paint(g, true);
    if (LevelManager.isLevelFailed()) {
      UiRenderer.setFont(3);
      UiRenderer.drawWrapped(UiRenderer.getText(41), g, 480, 240, 400,
          3);
    } else if (LevelManager.isLevelComplete()) {
      if (System.currentTimeMillis() - lastActiveTime <= 3000L) {
        UiRenderer.setFont(3);
        UiRenderer.drawWrapped(UiRenderer.getText(43), g, 480, 240, 400,
            3);
      } else {
        // Draw result panel
        if (LevelManager.sheets[10] == null) {
          // The panel sheet is loaded on first use and its size is kept in resultWidth and
          // resultHeight.
          LevelManager.loadSheet(10);
          resultWidth = LevelManager.sheets[10].getWidth(0);
          resultHeight = LevelManager.sheets[10].getHeight(0);
        }
        SpriteSheet sheet = LevelManager.sheets[10];
        int x = (480 - resultWidth) / 2;
        int y = (800 - resultHeight) / 2;
        sheet.draw(g, 0, x, y, 0);
        sheet.draw(g, 1, x + resultWidth / 2, y + resultHeight / 2, 0);
        UiRenderer.setFont(3);
        // Language index 2, which languageCode gives as FR, gets a space before each colon. The
        // score line shows only this level's points, score minus levelStartScore.
        UiRenderer.drawWrapped(UiRenderer.getText(44) + ((selectedLanguage == 2) ? (" ") : (""))
            + ": " + (LevelManager.score - LevelManager.levelStartScore), g, resultWidth, x + resultWidth
            / 10,
            y + resultHeight / 10, 0);
        // Time is shown as zero-padded minutes and seconds, so 125 seconds becomes 02:05.
        UiRenderer.drawWrapped(UiRenderer.getText(45) + ((selectedLanguage == 2) ? (" ") : (""))
            + ": " + ((LevelManager.elapsedSeconds / 60 < 10) ? ("0") : ("")) + (LevelManager.elapsedSeconds / 60)
            + ":" + ((LevelManager.elapsedSeconds % 60 < 10) ? ("0") : ("")) + (LevelManager.elapsedSeconds % 60),
            g, resultWidth, x + resultWidth
                / 10, y + resultHeight / 10
                + UiRenderer.getLineHeight(), 0);
        UiRenderer.drawWrapped(UiRenderer.getText(46) + ((selectedLanguage == 2) ? (" ") : (
            ""))
            + ": \n" + LevelManager.collected + " / " + LevelManager.collectibleTotal,
            g, resultWidth, x + resultWidth
                / 10, y + resultHeight / 8
                + 2 * UiRenderer.getLineHeight(), 0);
      }
    }
  }

  /** Updates the running level and checks for idle timeout and level end. */
  private static void checkGameplayTimeout() {
    // Turn pointer input into key presses
    routeTouchToKey();

    // Check if some level is active
    if ((stateFlags & flagPlaying) == 0)
      return;

    // While the level is neither failed nor complete, it is advanced and lastActiveTime is stamped
    // on each frame. Once the level ends, the 3000 ms waits here and in paintResults count from
    // that stamp.
    if (!LevelManager.isLevelFailed() && !LevelManager.isLevelComplete()) {
      LevelManager.update();

      lastActiveTime = System.currentTimeMillis();

      // Reset the idle timeout on a key press
      if (pollKey() >= 0) {
        // Any key polled during play restarts the idle limit. After 15000 ms without one, the
        // level moves to pause screen 8.
        lastProgressTime = System.currentTimeMillis();
      }

      // Pause if the user remained idle
      if (System.currentTimeMillis() - lastProgressTime > 15000L) {
        setScreen(8);
      }
    } else if (System.currentTimeMillis() - lastActiveTime > 3000L && !LevelManager.isLevelComplete()) {
      // A failed level moves to the stripe transition 3000 ms after it stopped. A completed level
      // stays until code 18 sends it to screen 19 in updateGameplay.
      setScreen(19);
    }
  }

  /** Stores or loads the settings and the progress. */
  public static void persistSettings(boolean updateRms) {
    // Record layout: byte 0 is sound, byte 1 the language, bytes 2 to 5 levelStartScore, 6 to 9
    // totalScore, 10 to 13 totalTime, 14 savedState and 15 the level index. Only record id 1 is
    // used.
    if (updateRms) {
      // Update fields to store
      writeByte(saveBuffer, 0, (byte) (soundEnabled ? (1) : (0)));
      writeByte(saveBuffer, 1, (byte) selectedLanguage);
      writeInt(saveBuffer, 2, LevelManager.levelStartScore);
      writeInt(saveBuffer, 6, totalScore);
      writeInt(saveBuffer, 10, totalTime);
      writeByte(saveBuffer, 14, (byte) LevelManager.savedState);
      writeByte(saveBuffer, 15, (byte) LevelManager.levelIndex);
    }

    try {
      // Open RMS and get first record
      RecordStore rms = RecordStore.openRecordStore("/jewel_star.sav", true);
      // An empty store gets its record through addRecord, which gives the first record id 1, the
      // id read and set later. Reading from an empty store sets selectedLanguage to -1 and returns
      // before the buffer is applied; that -1 is what leaveScreen checks to pick screen 1.
      if (rms.getNumRecords() > 0) {
        // Update existing record
        if (updateRms) {
          rms.setRecord(1, saveBuffer, 0, saveBuffer.length);
        } else {
          rms.getRecord(1, saveBuffer, 0);
        }
      } else {
        if (updateRms) {
          rms.addRecord(saveBuffer, 0, saveBuffer.length);
        } else {
          // No settings, clean up and return
          rms.closeRecordStore();
          rms = null;
          selectedLanguage = -1;
          return;
        }
      }

      rms.closeRecordStore();
      rms = null;
    } catch (Exception e) {
    }

    // Now apply the settings if necessary
    if (!updateRms) {
      // The stored level index goes into unlockedLevels rather than LevelManager.levelIndex.
      selectedLanguage = readByte(saveBuffer, 1);
      LevelManager.levelStartScore = readInt(saveBuffer, 2);
      LevelManager.savedState = readByte(saveBuffer, 14);
      unlockedLevels = readByte(saveBuffer, 15);
      totalScore = readInt(saveBuffer, 6);
      totalTime = readInt(saveBuffer, 10);
    }
  }

  /** Retrieves language code from the language index. */
  public final static String languageCode(int id) {
    // Unknown ids, including -1, fall back to EN.
    switch (id) {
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
        return "EN";
    }
  }

  /** Turns the pointer position into a direction key press. */
  public static void routeTouchToKey() {
    // The pointer is measured from the screen centre 240, 400, with y flipped so that dy = 800 - y
    // - 400 is positive above the centre. The upper half gives up (1), and y from 401 to 599 gives
    // down (6). When the integer slope dy / dx is 0, the sign of dy * dx picks left (2) or right
    // (5). A touch at 400, 380 has dy = 20 and dx = 160, so slope 0 and cross 3200 give right (5).
    int centerBoxX = 240;
    int centerBoxY = 400;
    if (pointerY >= 0 && pointerX >= 0) {
      int slope = (800 - pointerY - centerBoxY) / (pointerX - centerBoxX != 0 ? pointerX - centerBoxX : 1);
      int cross = (800 - pointerY - centerBoxY) * (pointerX - centerBoxX != 0 ? pointerX - centerBoxX : 1);
      int keyValue = -99;
      if (pointerY <= centerBoxY) {
        keyValue = 1;
      } else if (pointerY > centerBoxY && pointerY < 600) {
        keyValue = 6;
      }
      // Flat angles mean left or right
      if (Math.abs(slope) < 1 && cross >= 0) {
        keyValue = keyValue == 1 ? 5 : 2;
      } else if (Math.abs(slope) < 1 && cross < 0) {
        keyValue = keyValue == 1 ? 2 : 5;
      }
      // The bottom left corner acts as fire
      if (pointerY >= boardY - LevelManager.hotspotHeight && pointerX <= 10 + LevelManager.hotspotWidth) {
        keyValue = 8;
      }
      if (keyValue != -99) {
        BeetleJuGoldMIDlet.canvas.keyPressed(keyValue);
      }
      // On release, fire gets a matching keyReleased, while a direction just drops all key states.
      // Moving into a different region while held also clears keys, so the old direction stops.
      if (GameCanvasBase.pointerReleased) {
        GameCanvasBase.clearPointerStates();
        if (keyValue == 8) {
          BeetleJuGoldMIDlet.canvas.keyReleased(keyValue);
        } else {
          GameCanvasBase.clearKeyStates();
        }
      }
      if (GameCanvasBase.pointerDown && lastTouchKey != keyValue) {
        GameCanvasBase.clearKeyStates();
      }
      lastTouchKey = keyValue;
      return;
    }
  }

  /** Shows the game over animation. */
  public static void paintIntro(Graphics g) {
    // The scene is drawn and advanced only until it finishes. After that only the buttons are
    // painted, and updateScreen lets updateGameplay react to them.
    if (!introScene.isFinished()) {
      // Initialize the graphics context
      g.setColor(0);
      g.setClip(0, 0, 480, 800);
      g.fillRect(0, 0, 480, 800);

      introScene.render();

      UiRenderer.setFont(0);
      UiRenderer.drawWrapped(UiRenderer.getText(48), g, 480, 240, 200,
          3);

      needsRedraw = true;

      introScene.advance();
    }

    // Paint buttons
    paintSlots(g, 0, -1);
  }

  /** Displays the final result after the last level. */
  public static void paintEnding(Graphics g) {
    // Paint background of the message
    g.setClip(0, 0, 480, 800);
    // Sheets 3 and 10 and the panel size come from the set-up of screen 21. The panel sits just
    // above the buttons at boardY - resultHeight.
    LevelManager.sheets[3].draw(g, 0, 0, 0, 0);

    SpriteSheet sheet = LevelManager.sheets[10];
    int x = (480 - resultWidth) / 2;
    int y = boardY - resultHeight;
    sheet.draw(g, 0, x, y, 0);
    sheet.draw(g, 1, x + resultWidth / 2, y + resultHeight / 2, 0);
    UiRenderer.setFont(3);
    UiRenderer.drawWrapped(UiRenderer.getText(44) + ((selectedLanguage == 2) ? (" ") : (""))
        + ": \n" + LevelManager.score, g, resultWidth, x + resultWidth / 10,
        y + resultHeight / 10, 0);
    // updateTransition chooses the ending without adding the last level to totalTime and
    // totalScore, so its time and collected count are added here.
    UiRenderer.drawWrapped(UiRenderer.getText(45) + ((selectedLanguage == 2) ? (" ") : (""))
        + ": " + (((totalTime + LevelManager.elapsedSeconds) / 60 < 10) ? ("0") : ("")) + ((totalTime
        + LevelManager.elapsedSeconds)
        / 60) + ":" + (((totalTime + LevelManager.elapsedSeconds) % 60 < 10) ? ("0") : ("")) + ((totalTime
        + LevelManager.elapsedSeconds) % 60), g, resultWidth, x + resultWidth / 10, y + resultHeight / 10
        + 2 * UiRenderer.getLineHeight(), 0);
    UiRenderer.drawWrapped(UiRenderer.getText(46) + ((selectedLanguage == 2) ? (" ") : (""))
        + ": \n" + (totalScore + LevelManager.collected), g, resultWidth, x + resultWidth /
        10,
        y + resultHeight / 8 + 3 * UiRenderer.getLineHeight()
        , 0);
    UiRenderer.setFont(0);
    // Text 49 is placed 5 pixels above the panel.
    UiRenderer.drawWrapped(UiRenderer.getText(49), g, 480, 240, y - 5,
        33);

    paintSlots(g, 0, -1);
  }

  /** Level index loaded from the saved game. */
  public static int unlockedLevels = -1;

  /** Used to accumulate the total score. */
  public static int totalScore = 0;

  /** Used to accumulate the total time. */
  public static int totalTime = 0;

  /** Width of the result panel. */
  public static int resultWidth = 0;

  /** Height of the result panel. */
  public static int resultHeight = 0;

  /** Time of load start. */
  private static long loadStartTime = 0L;

  /** Last time the level was running. */
  static long lastActiveTime = 0L;

  /** Last time of a key press during the level. */
  static long lastProgressTime = 0L;

  private static int spareIndex = 0;

  private static int defaultKey = 35;

  private static boolean spareFlag = false;

  /** Buffer of the saved record. */
  static byte[] saveBuffer = new byte[16];

  /** Logo sprite of the splash screen. */
  private static Sprite splashSprite = null;

  /** Overlay sprite of the splash screen. */
  private static Sprite overlaySprite = null;

  /** Sprites of the loading screen. */
  private static Sprite[] loadingSprites = new Sprite[2];

  /**
   * Job value 0 means that no loading job is running; neither case in updateLoading matches it.
   */
  private static int idleLoadState = 0;

  /** Current loading job. */
  private static int loadState = idleLoadState;

  /** Progress of the loading job. */
  private static int loadStep = 0;

  /** Screen shown after loading. */
  private static int loadReturnScreen = 0;

  /** Loading labels for each language. */
  private static String[] loadingLabels =
      new String[]{"LADEN", "LOADING", "CHARGEMENT", "CARGANDO", "A CARREGAR"};

  /** Used to store the image of help screen. */
  private static Image helpImage = null;

  private static Image bannerImage = null;

  public static int spareCounter = 0;

  /** Background tile ids for each screen. */
  private static final int[] tileIdsStage = {
      4, 5, 6,
      8, 9,
  };

  private static final int[] tileIdsSplash = {
      23, 22,
  };

  /**
   * Screen 4 passes this array to BackgroundRenderer.init instead of tileIdsDefault when the menu
   * manager is enabled with placement 1.
   */
  public static final int[] tileIdsBonus = {
      15, 20, -444, 1,
  };

  public static final int[] tileIdsDefault = {
      15, 20, 1,
  };

  /**
   * Screen 6 uses this array. It is the only tile array that is not final.
   */
  public static int[] tileIdsHelp = {
      12, 3, 2, 25,
  };

  public static final int[] tileIdsInfo = {
      22, 23,
  };

  public static final int[] tileIdsPanel = {
      24, 47, 2, 10,
  };

  private static final int[] tileIdsPause = {
      31, 29,
  };

  /**
   * Screen 13 picks between this array and tileIdsBadLevel by the stored level index.
   */
  private static final int[] tileIdsGoodLevel = {
      29, 31,
  };

  private static final int[] tileIdsBadLevel = {
      29,
  };

  private static final int[] tileIdsLose = {
      23, 22,
  };

  private static final int[] tileIdsWin = {
      23, 22,
  };

  /** Indicates whether sound playback is enabled. */
  public static boolean soundEnabled = false;

  /** Index of the selected language, -1 if none has been chosen. */
  public static int selectedLanguage = 1;

  /** Width of a soft key button. */
  public static int boardWidth = 0;

  /** Height of a soft key button. */
  public static int boardHeight = 0;

  /** X position of the right soft key button. */
  private static int boardX = (480 - boardWidth);

  /** Y position of the soft key buttons. */
  public static int boardY = (800 - boardHeight);

  /** Indicates if the soft key buttons must be repainted. */
  public static boolean needsRedraw = true;

  /** Indicates whether the soft key buttons are set up. */
  private static boolean boardReady = false;

  /** Button shown on the left side. */
  private static int leftSlot = -1;

  /** Button shown on the right side. */
  private static int rightSlot = -1;

  /** Indicates whether the left button is pressed. */
  private static boolean leftPressed = false;

  /** Indicates whether the right button is pressed. */
  private static boolean rightPressed = false;

  /** Sprite sheet of the soft key buttons. */
  private static SpriteSheet boardSheet = null;

  private static boolean reserveFlagA = false;

  private static boolean reserveFlagB = false;

  /** Text of the instructions screen. */
  private static String dialogText = null;

  /** Title of the instructions screen. */
  private static String dialogTitle = null;

  /** Current width of the wipe. */
  private static int popupWidth = 0;

  /** Current height of the wipe. */
  private static int popupHeight = 0;

  /** Frames to wait before the wipe starts. */
  private static int popupDelay = 0;

  /** Current width of stripes effects. */
  private static int stripeOffset = 0;

  /** Sprites of the background. */
  public static Sprite[] backgroundSprites = null;

  public static boolean creditsDone = false;

  public static boolean exitRequested = false;

  public static int frameCounter = 0;

  /** Key sent for the last pointer position. */
  public static int lastTouchKey = -1;

  /** Game over animation. */
  public static SceneRunner introScene = null;
}
