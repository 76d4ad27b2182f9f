/*
 * Runs a game's screens as a state machine on static state: the screen id picks what updateState
 * advances and paintState draws, and paintScreen calls the two in that order each frame. setScreen
 * switches screens, first letting leaveState free what the old screen held, and resets screenPhase
 * so the new screen's entry block runs once; goBackState does the same but marks the entry as a
 * return. Bits in flag record which screen's resources are ready, bits in dirty ask for one-off
 * repaints, and a soft key panel plus touch mapping feed logical keys. Settings and progress live
 * in one 16-byte record.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Most state and logic are static; the instance methods connect the canvas callbacks for keys,
 * frames, painting and hiding to that state.
 */
public class GameScreen extends BaseCanvas
{

    /**
     * Passes both arguments to BaseCanvas unchanged; cheatMode false selects texts 35, 18 and 33
     * rather than 36, 19 and 34.
     */
    public GameScreen(Object nullview, Object midlet)
    {
        super(nullview, midlet);
        cheatMode = false;
    }

    public void initialize()
    {
        // initKeyMap comes before the mapKey calls, which add the logical codes that updatePanel
        // checks with isKeyPressed(18) and isKeyPressed(19).
        super.initialize();
        initKeyMap();
        // Logical keys: digits 1-9 become 7-15, '*' becomes 16 and '#' becomes 17. The game
        // actions UP, DOWN, LEFT, RIGHT and FIRE become 1 to 5 in that order. Soft key
        // codes -6 and -7 become 18 and 19, which updatePanel reads as confirm and back.
        mapKey(false, '1', 7);
        mapKey(false, '2', 8);
        mapKey(false, '3', 9);
        mapKey(false, '4', 10);
        mapKey(false, '5', 11);
        mapKey(false, '6', 12);
        mapKey(false, '7', 13);
        mapKey(false, '8', 14);
        mapKey(false, '9', 15);
        mapKey(false, '#', 17);
        mapKey(false, '*', 16);
        mapKey(false, UP, 1);
        mapKey(false, DOWN, 2);
        mapKey(false, LEFT, 3);
        mapKey(false, RIGHT, 4);
        mapKey(false, FIRE, 5);
        mapKey(false, -6, 18);
        mapKey(false, -7, 19);
        BaseCanvas.setFrameRate(15);
        BaseCanvas.setRepeatDelay(1000);
    }

    /**
     * Stops the promo screen and drops key state when the canvas is hidden, so a key held at that
     * moment does not stay set.
     */
    public void onHide()
    {
        super.onHide();
        PromoScreen.stop();
        BaseCanvas.clearKeys();
    }

    /**
     * Puts the current screen into a re-entry state: a screen already set up is painted black and
     * marked 512 so its entry block can run again, a running game becomes the pause menu, and
     * several screens replay feedback sound 1.
     */
    public void updateFrame()
    {
        super.updateFrame();
        // A screenPhase of 0 is left alone, so a screen whose entry block has not run yet still
        // gets its fresh-entry path.
        if(screenPhase >= 512)
        {
            Renderer.fillBackground(buffer, 0, 0, 176, 220);
            buffer.setColor(0);
            buffer.fillRect(0, 0, 176, 220);
            // Screens 0, 20 and 21 test only for 0, so this mark does not set them up again; the
            // menu screens reopen their lists on it.
            screenPhase = 512;
        }
        BaseCanvas.clearKeys();
        // setScreen resets screenPhase to 0 for the pause menu, and leaveState keeps the level
        // because the target is 8.
        if(screen == 10)
            setScreen(8);
        switch(screen)
        {
        default:
            break;

        case 0:
            // The splash actors exist only between initSplash and freeSplash, hence the null
            // check.
            if(splashLogo != null && splashBackground != null)
            {
                splashLogo.addFlags(256);
                splashBackground.addFlags(256);
            }
            break;

        case 10:
            setScreen(8);
            Game.pause();
            break;

        case 3:
            // Makes paintTitle draw titleImage again on its next call.
            dirty |= 0x10;
            // fall through

        case 4:
        case 6:
        case 7:
        case 11:
            playFeedback(1, 0);
            break;
        }
        PromoScreen.stop();
        // Makes the next updateState clear keys once before it runs the screen.
        needsRedraw = true;
    }

    // Digit, '#' and '*' keys pass through; other keys become their game action
    // when it is one of the directions or fire.
    private final int normalizeKey(int i, int left, int right)
    {
        // The soft key codes (-6 and -7 from every caller) return before getGameAction, so
        // mapKey's entries for -6 and -7 still match.
        if(i == left || i == right)
            return i;
        // Canvas.getGameAction throws IllegalArgumentException for a code that is not a valid key,
        // so any exception falls back to the raw code.
        try
        {
            switch(i)
            {
            case KEY_POUND:
            case KEY_STAR:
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
                return i;

            default:
                // Example: a code whose game action is LEFT comes back as LEFT, which mapKey turns
                // into logical key 3; a code with action GAME_A or no action goes on unchanged.
                int action = getGameAction(i);
                switch(action)
                {
                case UP:
                case DOWN:
                case LEFT:
                case RIGHT:
                case FIRE:
                    return action;
                }
                break;
            }
            return i;
        }
        catch(Exception ex)
        {
            return i;
        }
    }

    /**
     * Press, repeat and release all pass through the same normalising, so the base class sees one
     * code for each stage of a key.
     */
    public void keyPressed(int i)
    {
        super.keyPressed(normalizeKey(i, -6, -7));
    }

    public void keyRepeated(int i)
    {
        super.keyRepeated(normalizeKey(i, -6, -7));
    }

    public void keyReleased(int i)
    {
        super.keyReleased(normalizeKey(i, -6, -7));
    }

    /**
     * Shows a blocking message whenever the display is not portrait, then runs one state update
     * and, once the screen is set up, one paint.
     */
    public void paintScreen()
    {
        if(screen != -1 && !Renderer.isPortrait(canvas))
        {
            // resumePending makes the resume step below run on the frame the message takes input;
            // the whole canvas is cleared black under the message.
            resumePending = true;
            buffer.setClip(0, 0, getWidth(), getHeight());
            buffer.setColor(0);
            buffer.fillRect(0, 0, getWidth(), getHeight());
            // The message can appear before loading has put font 3 or any texts in place, so both
            // are loaded here on demand, language 1 being the same fallback the loader uses.
            if(!Renderer.isFontLoaded(3))
                Renderer.loadFont(3);
            if(!Renderer.hasTexts())
                Renderer.loadLanguage(1);
            Renderer.setFont(3);
            int i = 35;
            if(cheatMode)
                i = 36;
            Renderer.drawText(Renderer.getText(i), buffer, getWidth(), getWidth() / 2, getHeight() / 2, 3);
            // Until the pointer is released anywhere on the canvas or a key is pressed, sounds are
            // stopped and nothing else runs this frame. Input sets screen to -1, so this block no
            // longer applies on later frames.
            if(!isReleasedIn(0, 0, getWidth(), getHeight()) && !anyKeyPressed())
            {
                ViewHost.stopSounds();
                return;
            }
            screen = -1;
        }
        if(resumePending)
        {
            // Cleared first so showNotify and this step run only once per message.
            resumePending = false;
            showNotify();
            switch(screen)
            {
            default:
                break;

            case 1:
            case 3:
            case 4:
            case 6:
            case 7:
            case 11:
                playFeedback(1, 0);
                break;

            case 10:
                playFeedback(2, 0);
                break;
            }
        }
        // updateState runs before painting every frame, so a new screen's entry block has set
        // screenPhase to 513 before paintState first draws it.
        updateState();
        if(screenPhase >= 512)
            paintState(buffer);
    }

    /**
     * Draws the current screen; ids with no case, such as 5 and -1, draw nothing. The menu screens
     * let Menu paint the list and add a header or soft keys on top.
     */
    static final void paintState(Graphics graphics)
    {
        switch(screen)
        {
        default:
            break;

        case 0:
            paintSplash(graphics);
            break;

        case 1:
            Menu.paint(graphics);
            Renderer.setFont(3);
            // Clears a band two text lines high behind the header before text 3 is drawn in it.
            Renderer.fillBackground(graphics, 0, 0, 176, Renderer.lineHeight() * 2);
            Renderer.drawText(Renderer.getText(3), graphics, 176, 88, 1, 17);
            // Reached from the options menu (previousScreen 6), the language menu shows a right
            // soft key, which updatePanel treats as back there; on first start it shows only the
            // left one.
            if(previousScreen == 6)
                paintSoftKeys(graphics, 0, 1);
            else
                paintSoftKeys(graphics, 0, -1);
            break;

        case 2:
            Menu.paint(graphics);
            Renderer.setFont(3);
            Renderer.fillBackground(graphics, 0, 0, 176, Renderer.lineHeight() * 2);
            Renderer.drawText(Renderer.getText(28), graphics, 176, 88, Renderer.lineHeight(), 3);
            paintSoftKeys(graphics, 0, -1);
            break;

        case 3:
            paintTitle(graphics);
            break;

        case 4:
            Menu.paint(graphics);
            paintSoftKeys(graphics, 0, -1);
            break;

        case 6:
        case 17:
            Menu.paint(graphics);
            paintSoftKeys(graphics, 0, 1);
            break;

        case 7:
            paintHelp(graphics);
            break;

        case 8:
            Menu.paint(graphics);
            break;

        case 9:
            paintLoading(graphics);
            paintSoftKeys(graphics, -1, -1);
            break;

        case 10:
            paintGame(graphics);
            // Actions 0 and 2 both end on the left side after paintSoftKeys' swap, where
            // updatePanel's confirm code 18 leads to the level end after a clear or to the pause
            // menu otherwise.
            if(Game.isLevelCleared())
                paintSoftKeys(graphics, -1, 0);
            else
                paintSoftKeys(graphics, -1, 2);
            break;

        case 11:
            paintAbout(graphics);
            break;

        case 13:
            Menu.paint(graphics);
            paintSoftKeys(graphics, 0, 1);
            break;

        case 14:
            paintWait(graphics);
            // Action 3 is in neither of paintSoftKeys' swap sets, so it stays on the right.
            paintSoftKeys(graphics, -1, 3);
            break;

        case 15:
            Menu.paint(graphics);
            Renderer.setFont(3);
            Renderer.fillBackground(graphics, 0, 0, 176, 220);
            Renderer.drawText(Renderer.getText(37), graphics, 176, 88, Renderer.lineHeight(), 17);
            paintSoftKeys(graphics, 0, 1);
            break;

        case 16:
            Menu.paint(graphics);
            Renderer.setFont(3);
            Renderer.fillBackground(graphics, 0, 0, 176, 220);
            Renderer.drawText(Renderer.getText(40), graphics, 176, 88, Renderer.lineHeight(), 17);
            paintSoftKeys(graphics, 0, 1);
            break;

        case 18:
            paintLevelIntro(graphics);
            break;

        case 19:
            paintLevelEnd(graphics);
            break;

        case 20:
            paintGameOver(graphics);
            break;

        case 21:
            paintFinal(graphics);
            break;

        case 22:
            PromoScreen.paint(graphics);
            // The promo's state picks the soft keys; redrawPanel is set every frame so they are
            // drawn again over the promo's output.
            if(PromoScreen.getState() == 0)
                paintSoftKeys(graphics, 0, 1);
            else
                paintSoftKeys(graphics, 1, -1);
            redrawPanel = true;
            break;
        }
    }

    /**
     * Advances the current screen one frame: runs its entry block when screenPhase calls for it,
     * then its per-frame update, and last the shared sound update.
     */
    static final void updateState()
    {
        if(needsRedraw)
        {
            BaseCanvas.clearKeys();
            needsRedraw = false;
        }
        // screenPhase 0 means entered through setScreen, 512 means returned to, 513 means set up.
        // Each entry block sets 513 so it runs once per entry.
        switch(screen)
        {
        default:
            break;

        case 0:
            // The splash is built only on a fresh entry; a return with 512 keeps updating the
            // existing actors.
            if(screenPhase == 0)
            {
                screenPhase = 513;
                initSplash();
            }
            updateSplash();
            break;

        case 1:
            if(screenPhase == 0 || screenPhase == 512)
            {
                screenPhase = 513;
                freeSplash();
                Menu.open(0, 0, 176, 220, languageItems, false);
                initPanel();
            }
            Menu.update();
            updatePanel();
            break;

        case 2:
            if(screenPhase == 0 || screenPhase == 512)
            {
                screenPhase = 513;
                Menu.open(0, 0, 176, 220, soundItems, false);
                initPanel();
            }
            Menu.update();
            updatePanel();
            break;

        case 3:
            if(screenPhase == 0 || screenPhase == 512)
            {
                screenPhase = 513;
                // Entry paints the title straight into the buffer; titleImage itself was loaded by
                // initTitle during start-up loading.
                paintTitle(buffer);
            }
            updateTitle();
            break;

        case 4:
            if(screenPhase == 0 || screenPhase == 512)
            {
                screenPhase = 513;
                // Promo placement 1 selects the four-entry main menu with the promo item; any
                // other case uses the three-entry list that onMenuSelect handles directly.
                if(PromoScreen.isEnabled() && PromoScreen.getPlacement() == 1)
                    Menu.open(0, 0, 176, 220, mainMenuItems, false);
                else
                    Menu.open(0, 0, 176, 220, mainMenuItemsNoPromo, false);
                initPanel();
            }
            Menu.update();
            updatePanel();
            break;

        case 5:
            // Screen 5 only sets screen to -1, an id neither updateState nor paintState has a case
            // for.
            screen = -1;
            break;

        case 6:
            if(screenPhase == 0 || screenPhase == 512)
            {
                screenPhase = 513;
                Menu.open(0, 0, 176, 220, optionItems, false);
                initPanel();
            }
            Menu.update();
            updatePanel();
            break;

        case 7:
            if(screenPhase == 0 || screenPhase == 512)
            {
                screenPhase = 513;
                initHelp();
            }
            updateHelp();
            break;

        case 8:
            if(screenPhase == 0 || screenPhase == 512)
            {
                screenPhase = 513;
                // The pause menu opens with true as the last argument, unlike the other menus, and
                // sets up no soft key panel.
                Menu.open(0, 0, 176, 220, pauseItems, true);
            }
            Menu.update();
            break;

        case 9:
            if(screenPhase == 0 || screenPhase == 512)
            {
                // Entry does nothing more, so startLoading must already have set loadMode,
                // loadTarget and the load layers before setScreen(9).
                screenPhase = 513;
            }
            updateLoading();
            break;

        case 10:
            if(screenPhase == 0)
            {
                screenPhase = 513;
                // A fresh entry sets gameFlag and starts the idle timer; the pause menu's resume
                // clears gameFlag first and initGame sets it again here.
                initGame();
                initPanel();
                lastKeyTime = System.currentTimeMillis();
            } else
            if(screenPhase == 512)
            {
                screenPhase = 513;
                // A return through goBackState re-sets gameFlag, and lastKeyTime is refreshed so
                // the 15-second idle check does not fire at once.
                flag |= gameFlag;
                resumeGame();
                Game.resetTimer();
                initPanel();
                lastKeyTime = System.currentTimeMillis();
            }
            updatePanel();
            updateGame();
            break;

        case 11:
            if(screenPhase == 0 || screenPhase == 512)
            {
                screenPhase = 513;
                initAbout();
            }
            updateAbout();
            break;

        case 13:
            if(screenPhase == 0 || screenPhase == 512)
            {
                screenPhase = 513;
                // Settings are loaded first so savedLevel holds the stored level. A level above
                // 0 offers two items, otherwise one.
                storeSettings(false);
                int[] items;
                if(savedLevel > 0)
                    items = playItems;
                else
                    items = playItemsNoSave;
                Menu.open(0, 0, 176, 220, items, false);
                initPanel();
            }
            Menu.update();
            updatePanel();
            break;

        case 14:
            if(screenPhase == 0 || screenPhase == 512)
            {
                screenPhase = 513;
                initWait();
            }
            updateWait();
            updatePanel();
            break;

        case 15:
            if(screenPhase == 0 || screenPhase == 512)
            {
                screenPhase = 513;
                Menu.open(0, 0, 176, 220, exitItems, false);
                initPanel();
            }
            Menu.update();
            updatePanel();
            break;

        case 16:
            if(screenPhase == 0 || screenPhase == 512)
            {
                screenPhase = 513;
                Menu.open(0, 0, 176, 220, overwriteItems, false);
                initPanel();
            }
            Menu.update();
            updatePanel();
            break;

        case 18:
            if(screenPhase == 0 || screenPhase == 512)
            {
                screenPhase = 513;
                initLevelIntro();
            }
            updateLevelIntro();
            break;

        case 19:
            if(screenPhase == 0 || screenPhase == 512)
            {
                screenPhase = 513;
                initLevelEnd();
            }
            updateLevelEnd();
            break;

        case 20:
            // Only a fresh entry (0) builds the game-over view; a return keeps the existing one.
            if(screenPhase == 0)
            {
                // Builds the animated view from entry 5 of package /1, centred at 88,110;
                // leaveState drops it when screen 20 is left.
                BaseCanvas.openPackage("/1");
                Sprite sprite = new Sprite();
                sprite.setImage(BaseCanvas.readPackageEntry(5), 0);
                BaseCanvas.closePackage();
                gameOverView = new ViewHost();
                gameOverView.setSprite(sprite);
                gameOverView.setPosition(88, 110);
                gameOverView.start(3, 1);
                screenPhase = 513;
            }
            // Soft keys are ignored until the game-over animation is done.
            if(gameOverView.isDone())
                updatePanel();
            break;

        case 21:
            if(screenPhase == 0)
            {
                // Sprites 3 and 10 serve the final screen and leaveState frees both when it is
                // left; panelW and panelH take frame 0's size of sprite 10.
                Game.loadSprite(3);
                Game.loadSprite(10);
                panelW = Game.sprites[10].getFrameWidth(0);
                panelH = Game.sprites[10].getFrameHeight(0);
                screenPhase = 513;
            }
            updatePanel();
            break;

        case 22:
            if(screenPhase == 0 || screenPhase == 512)
            {
                screenPhase = 513;
                // redrawPanel makes the soft keys paint on the promo's first frame.
                PromoScreen.start();
                redrawPanel = true;
            }
            PromoScreen.update();
            break;
        }
        // Runs for every screen id, including ones with no case.
        ViewHost.updateSounds();
    }

    public static final void setScreen(int id)
    {
        // Input is cleared first, and leaveState runs while screen still holds the old id, so it
        // frees by the screen being left and can look at the target.
        BaseCanvas.clearKeys();
        BaseCanvas.clearPointer();
        leaveState(id);
        // With screenPhase 0, paintScreen skips painting until updateState has run the new screen's
        // entry block and set 513.
        screenPhase = 0;
        // previousScreen records the id being left; goBackState, the language menu and help read
        // it.
        previousScreen = screen;
        screen = id;
        screenTicks = 0;
        // Entering the main menu plays sound 1 and entering the pause menu stops all sounds.
        switch(screen)
        {
        default:
            break;

        case 4:
            playFeedback(1, 0);
            break;

        case 8:
            ViewHost.stopSounds();
            break;

        case 10:
            // Game.resetTimer runs on every entry to 10, including returns through goBackState, before
            // updateState's resume path.
            playFeedback(2, 0);
            Game.resetTimer();
            break;
        }
    }

    /**
     * Returns to previousScreen with screenPhase 512 instead of 0, so the target takes its return
     * path: the game resumes instead of starting anew, menus reopen their lists, and screens 20
     * and 21 skip their set-up.
     */
    private static final void goBackState()
    {
        // Screen 6 always goes back to 4. Help and the pause menu go back into the game while
        // gameFlag is set, whatever previousScreen holds.
        if(screen == 6)
            previousScreen = 4;
        if(screen == 7 && (flag & gameFlag) != 0)
            previousScreen = 8;
        if(screen == 8 && (flag & gameFlag) != 0)
            previousScreen = 10;
        setScreen(previousScreen);
        // Set after setScreen, which has just stored 0 there.
        screenPhase = 512;
    }

    /**
     * Frees or keeps the resources of the screen being left according to where it goes (next),
     * then closes the menu when the next screen is the game or the level intro.
     */
    private static final void leaveState(int next)
    {
        switch(screen)
        {
        default:
            break;

        case 0:
            freeSplash();
            // Leaving the splash reads the stored settings: with none, languageIndex is -1 and
            // loading ends on the language menu (1), otherwise on the sound menu (2). Mode 1 is
            // updateLoading's start-up sequence.
            int mode = 2;
            storeSettings(false);
            if(languageIndex == -1)
                mode = 1;
            startLoading(mode, 1);
            break;

        case 3:
            freeTitle();
            break;

        case 7:
        case 11:
            Renderer.stopScroll();
            break;

        case 8:
        case 14:
            titleImage = null;
            // Going from the pause or wait screen to the main menu drops the level and clears
            // gameFlag.
            if(next == 4)
            {
                Game.unloadLevel();
                freeGame();
            }
            break;

        case 10:
            // The level stays loaded for the pause menu, which resumes it, and for the level end
            // screen, which paints it; any other target unloads it.
            if(next != 8 && next != 19)
                Game.unloadLevel();
            break;

        case 18:
            freeLevelIntro();
            break;

        case 19:
            freeLevelEnd();
            // The level end screen unloads only on the way to the main menu and keeps the level
            // for any other target.
            if(next == 4)
                Game.unloadLevel();
            break;

        case 20:
            gameOverView = null;
            break;

        case 21:
            Game.freeSprite(3);
            Game.freeSprite(10);
            break;
        }
        switch(next)
        {
        default:
            break;

        case 10:
        case 18:
            Menu.close();
            break;
        }
    }

    /**
     * Sets up the splash: the logo from entry 0 of package /1, a white full-screen background, and
     * the start time updateSplash measures from. Example: a logo 100 by 60 px sits at 38,53.
     */
    private static final void initSplash()
    {
        loadStartTime = System.currentTimeMillis();
        Sprite sprite = new Sprite();
        BaseCanvas.openPackage("/1");
        sprite.setImage(BaseCanvas.readPackageEntry(0), 0);
        BaseCanvas.closePackage();
        sprite.setAnchor(0, 0);
        short logoData[] = {
            101, 9999, 0, 0
        };
        splashLogo = new SpriteActor(logoData);
        splashLogo.sprite = sprite;
        splashLogo.destX = (176 - sprite.getFrameWidth(0)) / 2;
        splashLogo.destY = (220 - sprite.getFrameHeight(0)) / 3;
        splashLogo.setAnimation(0, 1);
        short backgroundData[] = {
            100, 9999, 0, 0, 176, 220
        };
        splashBackground = new SpriteActor(backgroundData);
        splashBackground.setFillColor(0xffffff);
        splashBackground.addFlags(256);
        // splashFlag gates paintSplash and updateSplash, so both do nothing before this point or
        // after freeSplash.
        flag |= splashFlag;
    }

    private static final void freeSplash()
    {
        // The flag is cleared before the actors are dropped, so paint and update stop touching
        // them.
        flag &= ~splashFlag;
        splashLogo = null;
        splashBackground = null;
        Renderer.releaseCache();
    }

    private static final void paintSplash(Graphics graphics)
    {
        if((flag & splashFlag) == 0)
        {
            return;
        } else
        {
            splashBackground.render(BaseCanvas.buffer, 0, 0);
            splashLogo.render(BaseCanvas.buffer, 0, 0);
            return;
        }
    }

    private static final void updateSplash()
    {
        if((flag & splashFlag) == 0)
            return;
        splashBackground.update();
        splashLogo.update();
        // After 3000 ms the loading screen takes over; leaveState(0) picks the loading target on
        // the way.
        if(System.currentTimeMillis() >= loadStartTime + 3000L)
            setScreen(9);
    }

    /**
     * Prepares a loading run: target is the screen shown when it ends, and mode picks
     * updateLoading's step sequence, 1 for start-up and 4 for level parts.
     */
    private static final void startLoading(int target, int mode)
    {
        loadTarget = target;
        initLoadLayers();
        loadMode = mode;
        loadStep = 0;
        flag |= loadingFlag;
        // dirty bit 8 asks paintLoading to draw the loading text.
        dirty |= 8;
    }

    /**
     * Ends a loading run: loadMode returns to savedMode, which updateLoading has no case for, and
     * both layers are released and set to null so initLoadLayers builds them anew next time.
     */
    private static final void finishLoading()
    {
        flag &= ~loadingFlag;
        loadMode = savedMode;
        for(int i = 0; i < layers_load.length; i++)
        {
            layers_load[i].sprite.release();
            layers_load[i] = null;
        }

        Renderer.releaseCache();
    }

    /**
     * Builds each load layer only if absent, then rewinds them: layer 1 is centred and started,
     * layer 0 rewound. Example: a 120 px wide frame on layer 1 gets destX 28.
     */
    private static final void initLoadLayers()
    {
        if(layers_load[1] == null)
        {
            short barData[] = {
                7, 0, 0
            };
            layers_load[1] = new SpriteActor(barData);
        }
        layers_load[1].resetToFrame(0);
        layers_load[1].setAnimation(0, 1);
        layers_load[1].destX = 88 - layers_load[1].sprite.getFrameWidth(0) / 2;
        layers_load[1].destY = (220 - layers_load[1].sprite.getFrameHeight(0)) / 2;
        layers_load[1].posX = layers_load[1].destX;
        layers_load[1].posY = layers_load[1].destY;
        layers_load[1].addFlags(256);
        if(layers_load[0] == null)
        {
            short backgroundData[] = {
                8, 0, 0
            };
            layers_load[0] = new SpriteActor(backgroundData);
        }
        layers_load[0].resetToFrame(0);
        layers_load[0].addFlags(256);
    }

    /**
     * Renders both layers every paint, but the text only while dirty bit 8 is set, which
     * updateLoading sets again each frame.
     */
    private static final void paintLoading(Graphics graphics)
    {
        if((flag & loadingFlag) == 0)
            return;
        for(int i = 0; i < layers_load.length; i++)
            layers_load[i].render(graphics, 0, 0);

        if((dirty & 8) != 0)
        {
            String s = "Loading";
            Renderer.setFont(3);
            // With no language chosen yet (-1) the English word is drawn in font 3, otherwise the
            // word for languageIndex in font 0; LOADING_TEXTS follows getLanguageCode's order.
            if(languageIndex != -1)
            {
                Renderer.setFont(0);
                s = LOADING_TEXTS[languageIndex];
            }
            Renderer.drawText(s, graphics, 176, 88, 36, 17);
            dirty &= ~8;
        }
    }

    /**
     * Performs one loading step per frame towards loadStep 100, and switches to loadTarget once
     * 100 is reached and the bar animation on layer 1 has stopped.
     */
    private static final void updateLoading()
    {
        if((flag & loadingFlag) == 0)
            return;
        switch(loadMode)
        {
        default:
            break;

        case 1:
            // Start-up trace: frame 1 loads fonts (0 to 20), frame 2 the texts (20 to 30), frame 3
            // the pack and three sounds (30 to 50), and frame 4 runs both remaining blocks, since
            // 50 lies in the title range and its +20 gives 70, inside the promo range, which sets
            // 100.
            if(0 <= loadStep && loadStep < 20)
            {
                if(!Renderer.isFontLoaded(0))
                    Renderer.loadFont(0);
                if(!Renderer.isFontLoaded(1))
                    Renderer.loadFont(1);
                if(!Renderer.isFontLoaded(3))
                    Renderer.loadFont(3);
                loadStep += 20;
            } else
            if(20 <= loadStep && loadStep < 30)
            {
                // No stored language yet (-1) loads language 1, the same fallback paintScreen
                // uses.
                if(languageIndex != -1)
                    Renderer.loadLanguage(languageIndex);
                else
                    Renderer.loadLanguage(1);
                loadStep += 10;
            } else
            if(30 <= loadStep && loadStep < 40)
            {
                // A failure while loading the pack or sounds is printed and passed over; loadStep
                // still advances so start-up carries on.
                try
                {
                    BaseCanvas.setResourceMode(true);
                    loadPack("/0");
                    ViewHost.initSounds(3);
                    ViewHost.loadSound("/15", 0);
                    ViewHost.loadSound("/15", 1);
                    ViewHost.loadSound("/15", 2);
                }
                catch (Exception exception)
                {
                    exception.printStackTrace();
                }
                loadStep += 20;
            } else
            {
                if(40 <= loadStep && loadStep < 60)
                {
                    if(!Renderer.isFontLoaded(2))
                        Renderer.loadFont(2);
                    initTitle();
                    loadStep += 20;
                }
                if(60 <= loadStep && loadStep < 100)
				{
					// The promo gets the screen size and, when enabled, the code of the current
					// language; a languageIndex of -1 maps to EN in getLanguageCode.
					PromoScreen.init(midlet, new GameScreenHandler(), 176, 220, true);

                    if (PromoScreen.isEnabled()) 
                        PromoScreen.setLanguage(getLanguageCode(languageIndex));

					loadStep = 100;
                }
            }
            break;

        case 4:
            // Level loading: each frame loads part loadStep / 10, so parts 0 to 9 take ten frames,
            // from loadStep 0 to 90.
            if(loadStep == 0)
                Game.loadPart(0);
            else
            if(loadStep >= 10 && loadStep < 20)
                Game.loadPart(1);
            else
            if(loadStep >= 20 && loadStep < 30)
                Game.loadPart(2);
            else
            if(loadStep >= 30 && loadStep < 40)
                Game.loadPart(3);
            else
            if(loadStep >= 40 && loadStep < 50)
                Game.loadPart(4);
            else
            if(loadStep >= 50 && loadStep < 60)
                Game.loadPart(5);
            else
            if(loadStep >= 60 && loadStep < 70)
                Game.loadPart(6);
            else
            if(loadStep >= 70 && loadStep < 80)
                Game.loadPart(7);
            else
            if(loadStep >= 80 && loadStep < 90)
                Game.loadPart(8);
            else
            if(loadStep >= 90 && loadStep < 100)
                Game.loadPart(9);
            loadStep += 10;
            break;
        }
        // Both conditions must hold, so a fast load still waits for the bar animation. setScreen
        // comes before finishLoading, which then resets loadMode and frees the layers.
        if(loadStep >= 100 && layers_load[1] != null && layers_load[1].isStopped())
        {
            setScreen(loadTarget);
            finishLoading();
        } else
        {
            // Otherwise both layers advance and the text is marked for redrawing.
            for(int i = 0; i < layers_load.length; i++)
                layers_load[i].update();

            layers_load[0].addFlags(256);
            dirty |= 8;
            return;
        }
    }

    /**
     * Runs during start-up loading, before screen 3 is first shown; titleFlag gates paintTitle and
     * updateTitle, and dirty bit 0x10 asks for the image.
     */
    private static final void initTitle()
    {
        titleImage = Renderer.loadImageResource("/13", 1);
        Renderer.prepareBackground(10, 0, 1);
        flag |= titleFlag;
        dirty |= 0x10;
    }

    private static final void freeTitle()
    {
        // With titleFlag cleared, the title's paint and update do nothing until initTitle runs
        // again.
        flag &= ~titleFlag;
        titleImage = null;
        bannerImage = null;
        Renderer.releaseCache();
    }

    private static final void paintTitle(Graphics graphics)
    {
        if((flag & titleFlag) == 0)
            return;
        Renderer.fillBackground(graphics, 0, 0, 176, 220);
        // The image is drawn only while dirty bit 0x10 is set; 88,110 with anchor 3
        // (HCENTER|VCENTER) centres it on the 176 by 220 screen.
        if((dirty & 0x10) != 0)
            graphics.drawImage(titleImage, 88, 110, 3);
        dirty &= ~0x10;
        // Text 18, or 19 in cheat mode, blinks near the bottom edge, an eighth of a font 0 glyph
        // height above it.
        String s = Renderer.texts[18];
        if(cheatMode)
            s = Renderer.texts[19];
        Renderer.drawBlinkText(graphics, s, 176, 88, 220 - Renderer.getGlyphHeight(0) / 8, 33);
    }

    private static final void updateTitle()
    {
        if((flag & titleFlag) == 0)
            return;
        // Any key or tap leaves the title: to the promo when it is enabled with placement 0, else
        // to the main menu.
        if(anyKeyPressed() || anyPointerPressed())
        {
            if(PromoScreen.isEnabled() && PromoScreen.getPlacement() == 0)
                setScreen(22);
            else
                setScreen(4);
            clearKeys();
            clearPointer();
        }
    }

    /**
     * Handles a main menu selection. && binds tighter than ||, so the promo handler takes over
     * when the promo is enabled with placement 1, or when the placement is 2. Otherwise the three
     * entries lead to the play menu with sounds stopped, options and the exit menu.
     */
    public static final void onMenuSelect()
    {
        if(PromoScreen.isEnabled() && PromoScreen.getPlacement() == 1 || PromoScreen.getPlacement() == 2)
        {
            onPromoMenuSelect();
            return;
        }
        switch(Menu.selectedIndex)
        {
        case 0:
            setScreen(13);
            ViewHost.stopSounds();
            break;

        case 1:
            setScreen(6);
            break;

        case 2:
            setScreen(15);
            break;
        }
    }

    /**
     * Handles the four-entry main menu. Entry 2 opens the promo only with placement 1; otherwise
     * control falls into case 3, which opens the promo for placement 2 and the exit menu in any
     * other case. Trace: placement 1 with entry 3 gives the exit menu.
     */
    public static final void onPromoMenuSelect()
    {
        switch(Menu.selectedIndex)
        {
        case 0:
            setScreen(13);
            ViewHost.stopSounds();
            break;

        case 1:
            setScreen(6);
            break;

        case 2:
            if(PromoScreen.isEnabled() && PromoScreen.getPlacement() == 1)
            {
                setScreen(22);
                break;
            }

        case 3:
            if(PromoScreen.isEnabled() && PromoScreen.getPlacement() == 2)
                setScreen(22);
            else
                setScreen(15);
            break;
        }
    }

    /**
     * Plays only while soundOn is true, passing the sound and start offset to ViewHost with fixed
     * values for the rest.
     */
    public static final void playFeedback(int sound, int startMs)
    {
        if(soundOn)
            ViewHost.playSound(0, sound, startMs, 100, 1);
    }

    /**
     * Handles the start-up sound question: entry 0 turns sound off, entry 1 turns it on and plays
     * sound 1, and both go to the title. screenPhase is forced to 513 after setScreen, so the
     * title's entry block is skipped while paintScreen still paints.
     */
    public static final void onSoundSelect()
    {
        switch(Menu.selectedIndex)
        {
        case 0:
            soundOn = false;
            setScreen(3);
            screenPhase = 513;
            break;

        case 1:
            soundOn = true;
            setScreen(3);
            screenPhase = 513;
            playFeedback(1, 0);
            break;
        }
    }

    /**
     * Entry 0 toggles sound in place and asks Menu to redraw, staying on this menu; entries 1 to 3
     * open language, help and about, whose back keys use goBackState.
     */
    public static final void onOptionsSelect()
    {
        switch(Menu.selectedIndex)
        {
        case 0:
            soundOn = !soundOn;
            if(soundOn)
                playFeedback(1, 0);
            else
                ViewHost.stopSounds();
            Menu.needsRedraw = true;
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
        }
    }

    /**
     * Saves the chosen language at once and loads its texts, then returns to options if it came
     * from there or goes on to the sound menu, the first-start path out of loading.
     */
    public static final void onLanguageSelect()
    {
        languageIndex = Menu.selectedIndex;
        storeSettings(true);
        Renderer.loadLanguage(languageIndex);
        if(previousScreen == 6)
            setScreen(6);
        else
            setScreen(2);

        if (PromoScreen.isEnabled()) 
            PromoScreen.setLanguage(getLanguageCode(languageIndex));
    }

    /**
     * Entry 0 resumes: gameFlag is cleared and screen 10 is entered with screenPhase 0, so
     * initGame sets it again. Entry 1 goes to the level end, where a game neither lost nor cleared
     * with isOutOfLives false restarts the level. Entry 2 opens help, which returns here; entry 3
     * leaves for the main menu, unloading the level.
     */
    public static final void onPauseSelect()
    {
        switch(Menu.selectedIndex)
        {
        case 0:
            flag &= ~gameFlag;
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
        }
    }

    /**
     * Entry 0 starts a new game: with a saved level above 0 it first asks to overwrite (screen
     * 16), else it sets level 0, saves and loads the level parts, ending on the intro. Entry 1,
     * listed only when savedLevel is above 0, loads the saved level without saving.
     */
    public static final void onPlaySelect()
    {
        if(Menu.selectedIndex == 0)
        {
            if(savedLevel > 0)
            {
                setScreen(16);
            } else
            {
                Game.setLevel(0);
                storeSettings(true);
                startLoading(18, 4);
                setScreen(9);
            }
        } else
        if(Menu.selectedIndex == 1)
        {
            Game.setLevel(savedLevel);
            startLoading(18, 4);
            setScreen(9);
        }
    }

    // Sets or clears the game screen's flag; the Play menu clears it before a game starts.
    public static final void setScreenFlag(boolean on)
    {
        flag = on ? flag | gameFlag : flag & ~gameFlag;
    }

    public static final void onAbout()
    {
    }

    /**
     * Entry 1 goes to the main menu; entry 0 enters the game fresh, clearing gameFlag so
     * initGame's path sets it.
     */
    public static final void onLoadSelect()
    {
        switch(Menu.selectedIndex)
        {
        case 1:
            setScreen(4);
            return;

        case 0:
            flag &= ~gameFlag;
            setScreen(10);
            return;
        }
    }

    public static final void onExit()
    {
    }

    /**
     * Entry 1 replaces the saved progress by saving level 0 and loads a new game; entry 0 goes
     * back to the play menu with screenPhase 512, whose entry block reloads the settings and
     * reopens the list.
     */
    public static final void onOverwriteSelect()
    {
        switch(Menu.selectedIndex)
        {
        case 1:
            Game.setLevel(0);
            storeSettings(true);
            startLoading(18, 4);
            setScreen(9);
            return;

        case 0:
            goBackState();
            break;
        }
    }

    /**
     * Entry 0 goes back to the screen the exit menu was opened from; entry 1 selects screen 5.
     */
    public static final void onExitSelect()
    {
        switch(Menu.selectedIndex)
        {
        case 0:
            goBackState();
            return;

        case 1:
            setScreen(5);
            return;
        }
    }

    /**
     * Loads the soft key sprite once from entry 4 of package /1 and sizes both key boxes from
     * frame 6, placing them in the bottom corners. Example: a 40 by 20 frame gives panelX 136 and
     * panelY 200. panelReady lets paintSoftKeys and updatePanel act.
     */
    private static final void initPanel()
    {
        if(panelSprite == null)
        {
            panelSprite = new Sprite();
            BaseCanvas.openPackage("/1");
            panelSprite.setImage(BaseCanvas.readPackageEntry(4), 0);
            BaseCanvas.closePackage();
        }
        softKeyWidth = panelSprite.getFrameWidth(6);
        softKeyHeight = panelSprite.getFrameHeight(6);
        panelX = 176 - softKeyWidth;
        panelY = 220 - softKeyHeight;
        redrawPanel = true;
        panelReady = true;
    }

    /**
     * Maps a key's action to a panelSprite frame, held picking the first of each pair: action 2
     * uses frames 0/1, 0 uses 2/3, 1 uses 4/5, and 3 uses 6/7 on the left but 8/9 on the right.
     * Any other action gives 0.
     */
    private static final int getFrameIndex(boolean left, boolean held)
    {
        if(left)
        {
            switch(leftAction)
            {
            case 1:
                if(held)
                    return 4;
                else
                    return 5;

            case 3:
                if(held)
                    return 6;
                else
                    return 7;

            case 2:
                if(held)
                    return 0;
                else
                    return 1;

            case 0:
                if(held)
                    return 2;
                else
                    return 3;
            }
        } else
        {
            switch(rightAction)
            {
            case 1:
                if(held)
                    return 4;
                else
                    return 5;

            case 3:
                if(held)
                    return 8;
                else
                    return 9;

            case 2:
                if(held)
                    return 0;
                else
                    return 1;

            case 0:
                if(held)
                    return 2;
                else
                    return 3;
            }
        }
        return 0;
    }

    private static final void paintSoftKeys(Graphics graphics, int i, int j)
    {
        // Certain pairs of soft key actions are swapped between the left and right key
        if((i == 1 || i == -1 || i == 2) && (j == 0 || j == -1 || j == 2) || (i == 0 || i == -1 || i == 2) && (j == 1 || j == -1 || j == 2))
        {
            // Trace: (1, -1) becomes left -1 and right 1; (-1, 0) becomes left 0; (-1, 2) becomes
            // left 2; (0, 1) and (0, -1) stay as given. So action 1 ends on the right and actions
            // 0 and 2 on the left, while (-1, 3) matches neither set.
            if(i == 1 || j == 2 || j == 0)
            {
                leftAction = j;
                rightAction = i;
            } else
            {
                leftAction = i;
                rightAction = j;
            }
        } else
        {
            leftAction = i;
            rightAction = j;
        }
        // The actions above are stored on every call, because updatePanelTouch reads them, but
        // painting waits for initPanel and a redraw request; -1 leaves that key's box untouched.
        if(!redrawPanel || !panelReady)
            return;
        redrawPanel = false;
        Renderer.setFont(0);
        if(leftAction != -1)
        {
            Renderer.fillBackground(graphics, 0, panelY, softKeyWidth, softKeyHeight);
            int frame = getFrameIndex(true, leftHeld);
            panelSprite.paintFrame(graphics, frame, 0, panelY, 0);
        }
        if(rightAction != -1)
        {
            Renderer.fillBackground(graphics, panelX, panelY, softKeyWidth, softKeyHeight);
            int frame = getFrameIndex(false, rightHeld);
            panelSprite.paintFrame(graphics, frame, panelX, panelY, 0);
        }
    }

    /**
     * Reads the logical soft keys once per frame, 19 from the right key as back and 18 from the
     * left as confirm, after turning taps on the boxes into key releases. Back is checked first,
     * so when both are set only back acts, and keys are cleared after either branch.
     */
    private static final void updatePanel()
    {
        if(!panelReady)
            return;
        updatePanelTouch();
        if(isKeyPressed(19))
        {
            switch(screen)
            {
            default:
                break;

            case 1:
                if(previousScreen == 6)
                    goBackState();
                break;

            case 13:
            case 14:
            case 15:
            case 17:
                setScreen(4);
                break;

            case 16:
                setScreen(13);
                break;

            case 6:
            case 7:
            case 11:
                goBackState();
                break;
            }
            clearKeys();
        } else
        if(isKeyPressed(18))
        {
            switch(screen)
            {
            default:
                break;

            case 10:
                if(!Game.isLevelCleared())
                    setScreen(8);
                else
                    setScreen(19);
                break;

            case 4:
            case 6:
            case 13:
            case 15:
            case 16:
            case 17:
                // Menus do not select here; Menu.pendingSelect is set for the menu to pick up.
                Menu.pendingSelect = true;
                break;

            case 1:
            case 2:
                Menu.pendingSelect = true;
                break;

            case 14:
                // The wait screen's confirm depends on Game.state: state 3 goes to the main menu;
                // state 2 with a level of 0 or more starts a new game at level 0, loading straight
                // into the game (target 10) rather than the intro; any other state does nothing.
                if(Game.state == 3)
                {
                    setScreen(4);
                } else
                {
                    if(Game.state != 2 || Game.level < 0)
                        break;
                    Game.setLevel(0);
                    storeSettings(true);
                    startLoading(10, 4);
                    setScreen(9);
                }
                break;

            case 20:
            case 21:
                // Game over and the final screen both end the game with freeGame before the main
                // menu.
                freeGame();
                setScreen(4);
                break;
            }
            clearKeys();
        }
    }

    /**
     * Turns pointer input on the key boxes into soft key codes: a press inside a box marks it
     * held, and a release inside passes raw code -6 or -7 to the canvas's keyReleased, which
     * normalizeKey keeps so mapKey's 18 or 19 applies. A left-box press returns before the right
     * box is checked.
     */
    private static final void updatePanelTouch()
    {
        if(leftAction != -1)
        {
            if(isPressedIn(0, panelY, softKeyWidth, softKeyHeight))
            {
                leftHeld = true;
                rightHeld = false;
                redrawPanel = true;
                return;
            }
            // Outside the left box both holds are cleared before looking for a release there.
            leftHeld = false;
            rightHeld = false;
            redrawPanel = true;
            if(isReleasedIn(0, panelY, softKeyWidth, softKeyHeight))
            {
                leftHeld = false;
                rightHeld = false;
                redrawPanel = true;
                canvas.keyReleased(-6);
                clearPointer();
                return;
            }
        }
        if(rightAction != -1)
        {
            if(isPressedIn(panelX, panelY, softKeyWidth, softKeyHeight))
            {
                leftHeld = false;
                rightHeld = true;
                redrawPanel = true;
            } else
            {
                leftHeld = false;
                rightHeld = false;
                redrawPanel = true;
            }
            if(isReleasedIn(panelX, panelY, softKeyWidth, softKeyHeight))
            {
                leftHeld = false;
                rightHeld = false;
                redrawPanel = true;
                canvas.keyReleased(-7);
                clearPointer();
                return;
            }
        }
    }

    /**
     * Sets helpFlag and dirty bit 0x20 so the background is drawn once, picks subtitle text 2 and
     * scroll text 33 (34 in cheat mode), gives the scroll text to Renderer at width 146 and sets
     * up the soft keys.
     */
    private static final void initHelp()
    {
        flag |= helpFlag;
        dirty |= 0x20;
        if(previousScreen == 8)
        {
            subtitleText = Renderer.texts[2];
            titleText = Renderer.texts[33];
        } else
        {
            subtitleText = Renderer.texts[2];
            titleText = Renderer.texts[33];
        }
        if(cheatMode)
            titleText = Renderer.texts[34];
        Renderer.setScrollText(titleText, 146);
        initPanel();
    }

    /**
     * The background comes from frame 0 of Game.sprites[3] only while dirty bit 0x20 is set; the
     * subtitle is drawn each frame, the scroll when updateScroll returns true, and action 1 lands
     * on the right key, which is back here.
     */
    private static final void paintHelp(Graphics graphics)
    {
        if((flag & helpFlag) == 0)
            return;
        if((dirty & 0x20) != 0)
        {
            Game.sprites[3].paintFrame(graphics, 0, 0, 0, 0);
            dirty &= ~0x20;
        }
        Renderer.setFont(0);
        Renderer.drawText(subtitleText, graphics, 176, 88, 5, 17);
        if(Renderer.updateScroll())
            Renderer.drawScroll(graphics, Game.sprites[3], 0);
        paintSoftKeys(graphics, 1, -1);
    }

    /**
     * Only the soft keys act on this screen; back runs goBackState.
     */
    private static final void updateHelp()
    {
        if((flag & helpFlag) == 0)
            return;
        updatePanel();
    }

    /**
     * Replaces the {_V_} marker in text 26 with the MIDlet-Version attribute of the application
     * before scrolling it at width 146; dirty bit 2 asks for the background.
     */
    private static final void initAbout()
    {
        flag |= aboutFlag;
        dirty |= 2;
        initPanel();
        Renderer.setScrollText(Renderer.replaceFirst(Renderer.getText(26), "{_V_}", BeetleJuGoldMIDlet.app.getAppProperty("MIDlet-Version")), 146);
    }

    /**
     * Same layout as help with heading text 25; when updateScroll returns true, text 26 is passed
     * to refreshScrollText before the scroll is drawn.
     */
    private static final void paintAbout(Graphics graphics)
    {
        if((flag & aboutFlag) == 0)
            return;
        if((dirty & 2) != 0)
        {
            Game.sprites[3].paintFrame(graphics, 0, 0, 0, 0);
            dirty &= ~2;
        }
        Renderer.setFont(0);
        Renderer.drawText(Renderer.getText(25), graphics, 176, 88, 5, 17);
        if(Renderer.updateScroll())
        {
            Renderer.refreshScrollText(Renderer.getText(26));
            Renderer.drawScroll(graphics, Game.sprites[3], 0);
        }
        paintSoftKeys(graphics, 1, -1);
    }

    private static final void updateAbout()
    {
        if((flag & aboutFlag) == 0)
            return;
        updatePanel();
    }

    /**
     * Paints the level into the buffer, masks all but a centred window Game.tileWidth by
     * Game.tileHeight, and writes text 42 with the 1-based level number, so level index 0 shows 1.
     * barDelay counts paints before the window grows.
     */
    public static void initLevelIntro()
    {
        redrawPanel = true;
        windowWidth = Game.tileWidth;
        windowHeight = Game.tileHeight;
        Game.paint(buffer, false);
        buffer.setClip(0, 0, 176, 220);
        buffer.setColor(0);
        // Black bars frame a centred window windowWidth by windowHeight. With windowHeight 100, the
        // top bar is 60 px high and the bottom one starts at y 160.
        buffer.fillRect(0, 0, 176, (220 - windowHeight) / 2);
        buffer.fillRect(0, (220 + windowHeight) / 2, 176, (220 - windowHeight) / 2);
        buffer.fillRect(0, 0, (176 - windowWidth) / 2, 220);
        buffer.fillRect((176 + windowWidth) / 2, 0, (176 - windowWidth) / 2, 220);
        Renderer.setFont(3);
        Renderer.drawText(new StringBuffer().append(Renderer.getText(42)).append(" ").append(Game.level + 1).toString(), buffer, 176, 88, Renderer.lineHeight(), 17);
        barDelay = 0;
    }

    /**
     * After the delay the window grows 17 px wide and 22 px tall per update, and the game starts
     * once it is 176 or wider. Example: from a width of 100 it takes five updates (117, 134, 151,
     * 168, 185).
     */
    public static void updateLevelIntro()
    {
        if(barDelay <= 40)
        {
            return;
        } else
        {
            windowWidth += 17;
            windowHeight += 22;
            if(windowWidth >= 176)
                setScreen(10);
            return;
        }
    }

    /**
     * The first 41 paints only count barDelay up, leaving initLevelIntro's frame on screen; later
     * paints redraw the level and the bars for the current window size.
     */
    public static void paintLevelIntro(Graphics graphics)
    {
        if(barDelay <= 40)
        {
            barDelay++;
            return;
        }
        Game.paint(buffer, false);
        buffer.setClip(0, 0, 176, 220);
        buffer.setColor(0);
        buffer.fillRect(0, 0, 176, (220 - windowHeight) / 2);
        buffer.fillRect(0, (220 + windowHeight) / 2, 176, (220 - windowHeight) / 2);
        buffer.fillRect(0, 0, (176 - windowWidth) / 2, 220);
        buffer.fillRect((176 + windowWidth) / 2, 0, (176 - windowWidth) / 2, 220);
        Renderer.setFont(3);
        Renderer.drawText(new StringBuffer().append(Renderer.getText(42)).append(" ").append(Game.level + 1).toString(), buffer, 176, 88, Renderer.lineHeight(), 17);
    }

    /**
     * Leaving the intro only requests a garbage collection.
     */
    public static void freeLevelIntro()
    {
        System.gc();
    }

    /**
     * Paints the level once into the buffer and resets stripeWidth, which paintLevelEnd widens.
     */
    public static void initLevelEnd()
    {
        redrawPanel = true;
        stripeWidth = 0;
        Game.paint(buffer, true);
    }

    public static void updateLevelEnd()
    {
        redrawPanel = true;
        // stripeWidth grows by 2 per paint, so the decision comes on the first update after it
        // passes 17 (nine paints, 0 to 18). A loss with lives left replays the level before the
        // cleared and out-of-lives checks are made.
        if(stripeWidth > 17)
            if(Game.isLost() && !Game.isOutOfLives())
            {
                Game.restartLevel();
                setScreen(18);
            } else
            if(Game.isLevelCleared())
            {
                // Another level file exists: with three files, clearing index 1 moves on to 2,
                // while clearing index 2 ends on the final screen. The next level's score starts
                // from the current one, and this level's items and time join the totals before
                // saving.
                if(Game.level + 1 < Game.levelFiles.length)
                {
                    // Clearing the first level starts the totals anew, not on a former game's.
                    if(Game.level == 0)
                        cumulativeScore = cumulativeTime = 0;
                    Game.setLevel(Game.level + 1);
                    Game.initialScore = Game.score;
                    cumulativeScore += Game.collected;
                    cumulativeTime += Game.time;
                    storeSettings(true);
                    startLoading(18, 4);
                    setScreen(9);
                } else
                {
                    setScreen(21);
                }
            } else
            if(Game.isOutOfLives())
            {
                setScreen(20);
            } else
            {
                Game.restartLevel();
                setScreen(18);
            }
    }

    /**
     * Example: on the paint where stripeWidth is 6, the strips cover x 0 to 5, 17 to 22 and so on
     * up to 153 to 158.
     */
    public static void paintLevelEnd(Graphics graphics)
    {
        graphics.setColor(0);
        // Draws ten black strips 17 px apart, each as wide as stripeWidth.
        for(int j = 0; j < 10; j++)
            graphics.fillRect(j * 17, 0, stripeWidth, 220);

        stripeWidth += 2;
    }

    public static void freeLevelEnd()
    {
    }

    /**
     * Builds a fresh one-layer view on each entry, rewound to frame 0; updateWait and paintWait
     * skip null slots.
     */
    public static void initWait()
    {
        idleLayers = new SpriteActor[1];
        short waitData[] = {
            8, 0, 0
        };
        idleLayers[0] = new SpriteActor(waitData);
        idleLayers[0].resetToFrame(0);
        idleLayers[0].addFlags(256);
    }

    public static void updateWait()
    {
        for(int i = 0; i < idleLayers.length; i++)
            if(idleLayers[i] != null)
                idleLayers[i].update();
    }

    public static void paintWait(Graphics graphics)
    {
        for(int i = 0; i < idleLayers.length; i++)
            if(idleLayers[i] != null)
                idleLayers[i].render(graphics, 0, 0);
    }

    /**
     * gameFlag gates paintGame and the game update; initGame and resumeGame each only set it.
     */
    private static final void initGame()
    {
        flag |= gameFlag;
    }

    /**
     * Clears gameFlag and releases Renderer's cache on the way to the main menu.
     */
    private static final void freeGame()
    {
        flag &= ~gameFlag;
        Renderer.releaseCache();
    }

    private static final void resumeGame()
    {
        flag |= gameFlag;
    }

    /**
     * Draws the level, then an overlay: text 41 while lost, text 43 for 3 seconds after a clear,
     * and after that a results panel for the level.
     */
    private static final void paintGame(Graphics graphics)
    {
        if((flag & gameFlag) == 0)
            return;
        Game.paint(graphics, true);
        if(Game.isLost())
        {
            Renderer.setFont(3);
            Renderer.drawText(Renderer.getText(41), graphics, 176, 88, 110, 3);
        } else
        if(Game.isLevelCleared())
        {
            // lastActiveTime stops being refreshed once the level is lost or cleared, so it marks
            // when play ended.
            if(System.currentTimeMillis() - lastActiveTime <= 3000L)
            {
                Renderer.setFont(3);
                Renderer.drawText(Renderer.getText(43), graphics, 176, 88, 110, 3);
            } else
            {
                // Sprite 10 is loaded on first need and its frame 0 size kept for the centring
                // below.
                if(Game.sprites[10] == null)
                {
                    Game.loadSprite(10);
                    panelW = Game.sprites[10].getFrameWidth(0);
                    panelH = Game.sprites[10].getFrameHeight(0);
                }
                Sprite panel = Game.sprites[10];
                int left = (176 - panelW) / 2;
                int top = (220 - panelH) / 2;
                panel.paintFrame(graphics, 0, left, top, 0);
                panel.paintFrame(graphics, 1, left + panelW / 2, top + panelH / 2, 0);
                Renderer.setFont(3);
                // The score is this level's gain (score minus initialScore) and time shows as
                // mm:ss, so 125 seconds gives 02:05; for language index 2 a space goes before each
                // colon.
                Renderer.drawText(new StringBuffer().append(Renderer.getText(44)).append(languageIndex == 2 ? " " : "").append(": ").append(Game.score - Game.initialScore)
                        .toString(), graphics, panelW, left + panelW / 10, top + panelH / 10, 0);
                Renderer.drawText(new StringBuffer().append(Renderer.getText(45)).append(languageIndex == 2 ? " " : "").append(": ")
                        .append(Game.time / 60 < 10 ? "0" : "").append(Game.time / 60).append(":").append(Game.time % 60 < 10 ? "0" : "")
                        .append(Game.time % 60).toString(), graphics, panelW, left + panelW / 10, top + panelH / 10 + Renderer.lineHeight(), 0);
                Renderer.drawText(new StringBuffer().append(Renderer.getText(46)).append(languageIndex == 2 ? " " : "").append(": \n").append(Game.collected)
                        .append(" / ").append(Game.totalItems).toString(), graphics, panelW, left + panelW / 10, top + panelH / 8 + 2 * Renderer.lineHeight(), 0);
            }
        }
    }

    /**
     * Touch is mapped to keys first, even while gameFlag is clear. While the level is neither lost
     * nor cleared the game steps and lastActiveTime is refreshed; a loss moves to the level end 3
     * seconds after play ended, while a clear waits for the confirm key in updatePanel.
     */
    private static final void updateGame()
    {
        handleTouch();
        if((flag & gameFlag) == 0)
            return;
        if(!Game.isLost() && !Game.isLevelCleared())
        {
            Game.update();
            lastActiveTime = System.currentTimeMillis();
            // Any pressed key restarts the idle timer.
            if(getPressedKey() >= 0)
                lastKeyTime = System.currentTimeMillis();
            // Fifteen seconds without a key press opens the pause menu
            if(System.currentTimeMillis() - lastKeyTime > 15000L)
                setScreen(8);
        } else
        if(System.currentTimeMillis() - lastActiveTime > 3000L && !Game.isLevelCleared())
        {
            setScreen(19);
        }
    }

    // Saves the settings and progress when save is true, otherwise loads them
    public static void storeSettings(boolean save)
    {
        // Byte 0 holds sound, byte 1 languageIndex, ints at 2, 6 and 10 initialScore,
        // cumulativeScore and cumulativeTime, byte 14 progress and byte 15 level; the byte casts
        // keep only the low 8 bits of each value.
        if(save)
        {
            writeByte(saveBuffer, 0, (byte)(soundOn ? 1 : 0));
            writeByte(saveBuffer, 1, (byte)languageIndex);
            writeInt(saveBuffer, 2, Game.initialScore);
            writeInt(saveBuffer, 6, cumulativeScore);
            writeInt(saveBuffer, 10, cumulativeTime);
            writeByte(saveBuffer, 14, (byte)Game.progress);
            writeByte(saveBuffer, 15, (byte)Game.level);
        }
        try
        {
            // The store is created if missing and holds one record: the first addRecord gives it
            // id 1, which later saves overwrite and loads read.
            RecordStore store = RecordStore.openRecordStore("/jewel_star.sav", true);
            if(store.getNumRecords() <= 0)
            {
                // Loading from an empty store marks no stored settings with languageIndex -1 and
                // leaves every other field as it was; leaveState(0) uses this to choose the
                // language menu.
                if(!save)
                {
                    store.closeRecordStore();
                    languageIndex = -1;
                    return;
                }
                store.addRecord(saveBuffer, 0, 16);
            } else
            if(save)
            {
                store.setRecord(1, saveBuffer, 0, 16);
            } else
            {
                store.getRecord(1, saveBuffer, 0);
            }
            store.closeRecordStore();
        }
        catch(Exception ex)
        {
        }
        // Decoding also runs after a caught error, reading whatever saveBuffer holds.
        if(!save)
        {
            languageIndex = readByte(saveBuffer, 1);
            Game.initialScore = readInt(saveBuffer, 2);
            Game.progress = readByte(saveBuffer, 14);
            savedLevel = readByte(saveBuffer, 15);
            // A later save (a language choice) writes Game.level back, so it must hold the saved level.
            Game.level = savedLevel;
            cumulativeScore = readInt(saveBuffer, 6);
            cumulativeTime = readInt(saveBuffer, 10);
        }
    }

    /**
     * Maps a language index to the two-letter code given to the promo; 0 to 4 follow
     * LOADING_TEXTS's order, and any other value, -1 included, gives EN.
     */
    public static final String getLanguageCode(int i)
    {
        switch(i)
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
            return "EN";
        }
    }

    // Turns a touch position into a direction key relative to the screen centre
    public static void handleTouch()
    {
        int centerX = 88;
        int centerY = 110;
        if(BaseCanvas.pointerY >= 0 && BaseCanvas.pointerX >= 0)
        {
            // dy = 110 - pointerY is positive above the centre and dx = pointerX - 88, with 0
            // replaced by 1 so the division cannot fail. slope is 0 when |dy| < |dx|, marking a
            // mostly horizontal touch, and the sign of product tells whether dy and dx share a
            // sign.
            int slope = (220 - BaseCanvas.pointerY - centerY) / (BaseCanvas.pointerX - centerX != 0 ? BaseCanvas.pointerX - centerX : 1);
            int product = (220 - BaseCanvas.pointerY - centerY) * (BaseCanvas.pointerX - centerX != 0 ? BaseCanvas.pointerX - centerX : 1);
            int direction = -99;
            // At or above the centre is UP, below it down to y 164 is DOWN, and lower still starts
            // with no direction (-99).
            if(BaseCanvas.pointerY <= centerY)
                direction = UP;
            else
            if(BaseCanvas.pointerY > centerY && BaseCanvas.pointerY < 165)
                direction = DOWN;
            // Example: a touch at 160,100 has dx 72, dy 10, slope 0 and a positive product above
            // the centre, so it becomes RIGHT; at 20,100 the product is negative and it becomes
            // LEFT.
            if(Math.abs(slope) < 1 && product >= 0)
                direction = direction == UP ? RIGHT : LEFT;
            else
            if(Math.abs(slope) < 1 && product < 0)
                direction = direction == UP ? LEFT : RIGHT;
            // A touch in the strip just above the soft keys, hudAmmoH high and from x 0 to
            // hudAmmoW, fires instead.
            if(BaseCanvas.pointerY >= panelY - Game.hudAmmoH && BaseCanvas.pointerY < panelY && BaseCanvas.pointerX <= Game.hudAmmoW)
                direction = FIRE;
            // The direction is sent to the canvas as a key press on every call while the pointer
            // coordinates are non-negative.
            if(direction != -99)
                BeetleJuGoldMIDlet.canvas.keyPressed(direction);
            // On lift, FIRE gets a matching release while other directions clear all keys.
            if(BaseCanvas.pointerUp)
            {
                BaseCanvas.clearPointer();
                if(direction == FIRE)
                    BeetleJuGoldMIDlet.canvas.keyReleased(direction);
                else
                    BaseCanvas.clearKeys();
            }
            // Dragging into another direction clears keys so the previous one is not left pressed.
            if(BaseCanvas.pointerMoving && lastDirection != direction)
                BaseCanvas.clearKeys();
            lastDirection = direction;
            return;
        }
    }

    /**
     * While the view animates, each paint clears the screen black, advances and presents the view
     * and draws text 48 at y 55; redrawPanel makes the soft key draw again over the black. Once
     * done, only the soft keys are drawn.
     */
    public static void paintGameOver(Graphics graphics)
    {
        if(!gameOverView.isDone())
        {
            graphics.setColor(0);
            graphics.setClip(0, 0, 176, 220);
            graphics.fillRect(0, 0, 176, 220);
            gameOverView.advance();
            Renderer.setFont(0);
            Renderer.drawText(Renderer.getText(48), graphics, 176, 88, 55, 3);
            redrawPanel = true;
            gameOverView.present();
        }
        paintSoftKeys(graphics, 0, -1);
    }

    /**
     * Shows run totals above the soft key row: Game.score, time as cumulativeTime plus this
     * level's time, and items as cumulativeScore plus Game.collected. Example: cumulativeTime 300
     * and a level time of 75 show 06:15. Sprites 3 and 10 come from screen 21's entry block.
     */
    public static void paintFinal(Graphics graphics)
    {
        graphics.setClip(0, 0, 176, 220);
        Game.sprites[3].paintFrame(graphics, 0, 0, 0, 0);
        Sprite panel = Game.sprites[10];
        int left = (176 - panelW) / 2;
        int top = panelY - panelH;
        panel.paintFrame(graphics, 0, left, top, 0);
        panel.paintFrame(graphics, 1, left + panelW / 2, top + panelH / 2, 0);
        Renderer.setFont(3);
        Renderer.drawText(new StringBuffer().append(Renderer.getText(44)).append(languageIndex == 2 ? " " : "").append(": \n").append(Game.score).toString(),
                graphics, panelW, left + panelW / 10, top + panelH / 10, 0);
        Renderer.drawText(new StringBuffer().append(Renderer.getText(45)).append(languageIndex == 2 ? " " : "").append(": ")
                .append((cumulativeTime + Game.time) / 60 < 10 ? "0" : "").append((cumulativeTime + Game.time) / 60).append(":")
                .append((cumulativeTime + Game.time) % 60 < 10 ? "0" : "").append((cumulativeTime + Game.time) % 60).toString(), graphics, panelW, left + panelW / 10,
                top + panelH / 10 + 2 * Renderer.lineHeight(), 0);
        Renderer.drawText(new StringBuffer().append(Renderer.getText(46)).append(languageIndex == 2 ? " " : "").append(": \n").append(cumulativeScore + Game.collected).toString(),
                graphics, panelW, left + panelW / 10, top + panelH / 8 + 3 * Renderer.lineHeight(), 0);
        Renderer.setFont(0);
        Renderer.drawText(Renderer.getText(49), graphics, 176, 88, top - 5, 33);
        paintSoftKeys(graphics, 0, -1);
    }

    /**
     * Sets the screen size in BaseCanvas when the class loads, before any instance exists.
     */
    static
    {
        BaseCanvas.setScreenWidth(176);
        BaseCanvas.setScreenHeight(220);
    }

    /**
     * Selects texts 36, 19 and 34 instead of 35, 18 and 33.
     */
    private static boolean cheatMode = false;
    /**
     * Set by updateFrame; makes the next updateState clear keys once.
     */
    public static boolean needsRedraw = false;
    private static boolean resumePending = false;
    /**
     * Bits of ready screens, one per flag below from splashFlag (1) to helpFlag (32); each bit
     * gates its screen's paint and update.
     */
    public static int flag = 0;
    public static int splashFlag = 1;
    public static int aboutFlag = 2;
    public static int gameFlag = 4;
    public static int loadingFlag = 8;
    public static int titleFlag = 16;
    public static int helpFlag = 32;
    public static int flag64 = 64;
    public static int flag128 = 128;
    public static int flag256 = 256;
    /**
     * One-off repaint requests: 2 about background, 8 loading text, 0x10 title image, 0x20 help
     * background; each painter clears its bit after drawing.
     */
    public static int dirty = 0;
    public static final int[] ITEM_CODES = {
        16, 7, 8, 9, 17
    };
    public static int idleCounter = 0;
    private static int previousScreen = 0;
    private static int screenTicks = 0;
    /**
     * Starts at 0, so the first screen gets its fresh-entry block.
     */
    private static int screenPhase = 0;
    /**
     * Set by initSplash; the splash lasts 3000 ms from it.
     */
    private static long loadStartTime = 0L;
    private static SpriteActor splashLogo = null;
    private static SpriteActor splashBackground = null;
    /**
     * Slot 0 is the background layer and slot 1 the bar whose stopped animation ends loading.
     */
    private static SpriteActor layers_load[] = new SpriteActor[2];
    private static int savedMode = 0;
    /**
     * Step sequence for updateLoading: 1 start-up, 4 level parts; savedMode matches no case, so no
     * steps run then.
     */
    private static int loadMode = savedMode;
    /**
     * Progress within a loading run, from 0 to 100.
     */
    private static int loadStep = 0;
    /**
     * Screen that setScreen shows when a loading run ends.
     */
    private static int loadTarget = 0;
    private static String LOADING_TEXTS[] = {
        "LADEN", "LOADING", "CHARGEMENT", "CARGANDO", "A CARREGAR"
    };
    private static Image titleImage = null;
    private static Image bannerImage = null;
    public static int menuIndex = 0;
    /**
     * Five entries whose positions are the language indexes 0 to 4 that onLanguageSelect stores.
     */
    private static final int languageItems[] = {
        4, 5, 6, 8, 9
    };
    /**
     * Entry 0 turns sound off and entry 1 on, in onSoundSelect.
     */
    private static final int soundItems[] = {
        23, 22
    };
    
    /**
     * In onPromoMenuSelect, index 0 opens the play menu, 1 options, 2 the promo and 3 the exit
     * menu.
     */
    public static final int mainMenuItems[] = {
        15, 20, -444, 1
    };
    public static final int mainMenuItemsNoPromo[] = {
        15, 20, 1
    };
    /**
     * Positions match onOptionsSelect: 0 sound toggle, 1 language, 2 help, 3 about.
     */
    public static int optionItems[] = {
        12, 3, 2, 25
    };
    public static final int onOffTexts[] = {
        22, 23
    };
    /**
     * Positions match onPauseSelect: 0 resume, 1 level end, 2 help, 3 main menu.
     */
    public static final int pauseItems[] = {
        24, 47, 2, 10
    };
    private static final int playItemsReversed[] = {
        31, 29
    };
    /**
     * Used when savedLevel is above 0: entry 0 starts a new game, entry 1 continues;
     * playItemsNoSave has only the first.
     */
    private static final int playItems[] = {
        29, 31
    };
    private static final int playItemsNoSave[] = {
        29
    };
    /**
     * exitItems and overwriteItems use the same texts as soundItems; in their handlers index 0
     * goes back and index 1 goes ahead.
     */
    private static final int exitItems[] = {
        23, 22
    };
    private static final int overwriteItems[] = {
        23, 22
    };
    /**
     * Read by playFeedback and saved as byte 0 of the record.
     */
    public static boolean soundOn = false;
    /**
     * -1 means no stored settings; otherwise 0 to 4 in getLanguageCode's order.
     */
    public static int languageIndex = 1;
    public static int softKeyWidth = 0;
    public static int softKeyHeight = 0;
    /**
     * These are computed at class load while softKeyWidth and softKeyHeight are 0. Until initPanel runs, the
     * boxes sit at 176 and 220, off screen.
     */
    private static int panelX = 176 - softKeyWidth;
    public static int panelY = 220 - softKeyHeight;
    /**
     * Asks paintSoftKeys to paint the keys on its next call; it clears the flag when it paints.
     */
    public static boolean redrawPanel = true;
    /**
     * False until the first initPanel; paintSoftKeys paints nothing and updatePanel does nothing
     * before it.
     */
    private static boolean panelReady = false;
    /**
     * Actions last given to paintSoftKeys after the swap; -1 hides the key and turns off its touch
     * box.
     */
    private static int leftAction = -1;
    private static int rightAction = -1;
    /**
     * Set while the pointer is pressed inside that box; picks the held frame.
     */
    private static boolean leftHeld = false;
    private static boolean rightHeld = false;
    private static Sprite panelSprite = null;
    private static boolean finished = false;
    private static boolean paused = false;
    private static String titleText = null;
    private static String subtitleText = null;
    /**
     * Size of the visible window in the level intro, grown by updateLevelIntro.
     */
    private static int windowWidth;
    private static int windowHeight;
    /**
     * Paints counted before the intro window starts to grow.
     */
    private static int barDelay;
    /**
     * Width of each level-end strip, growing by 2 per paint.
     */
    private static int stripeWidth;
    public static SpriteActor idleLayers[];
    public static boolean isWin = false;
    public static boolean isLose = false;
    public static int key = 0;
    /**
     * Level read from the record; above 0 it offers continue and the overwrite prompt.
     */
    public static int savedLevel = -1;
    /**
     * Sum of Game.collected over levels cleared since the last clear of level 0; saved in the
     * record.
     */
    public static int cumulativeScore = 0;
    /**
     * Sum of Game.time over the same levels; paintFinal adds the current level's time.
     */
    public static int cumulativeTime = 0;
    /**
     * Frame 0 size of sprite 10, used to place the results panels.
     */
    public static int panelW = 0;
    public static int panelH = 0;
    /**
     * Time of the last frame the level was still in play.
     */
    static long lastActiveTime = 0L;
    /**
     * Time of the last key press during play; 15 s after it the pause menu opens.
     */
    static long lastKeyTime = 0L;
    private static int introTicks = 0;
    private static int fadeLevel = 35;
    private static boolean pendingShow = false;
    /**
     * Holds the 16 bytes of the record in storeSettings' layout.
     */
    static byte saveBuffer[] = new byte[16];
    /**
     * Direction from the previous handleTouch call, -99 when none applied.
     */
    public static int lastDirection = -1;
    /**
     * Built on a fresh entry to screen 20 and dropped by leaveState when that screen is left.
     */
    public static ViewHost gameOverView = null;
    
}
