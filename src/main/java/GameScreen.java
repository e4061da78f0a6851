import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends GameEngine {

    public static int state;
    public static int pendingState;
    public static int returnState;
    public static int screenId;
    public static int previousState;
    public static int previousPendingState;
    public static int loadStep;
    public static LevelData settings = new LevelData();
    private static GameScreen instance;
    private GameModel game;
    public RaceScreen scene;
    public LevelMap board;
    public Image loadingImage;
    public Image loadingImageBack;
    public Image splashLogo;
    public Image splashGlow;
    public long splashStart;
    public long splashNow;
    private int idleTicks;
    public byte[] buffer;
    public int playerCarCode;
    public int[] gridRacerIds;
    public int[] gridCarCodes;
    public static boolean returnedFromHide = false;
    public static boolean paused = true;
    public static boolean hidden = false;
    public static boolean raceLoading = false;
    private static int frameCounter = 0;
    private int loadWidth;
    private int loadHeight;
    public static int loadProgress;
    public static int scrollOffset = 0;
    public static int loadTarget = 500;
    public static int loadBackWidth = 0;
    private int loadPercent = 0;
    private int levelLoadPercent = 0;
    public static boolean cheatMode = false;
    public int seasonOffer;

    public GameScreen(MIDlet app) {
        super(app);
        instance = this;
    }

    public void init() {
        this.game = GameModel.getInstance();
        ProtocolHandler.init(this.midlet, null);
        setState(14);
    }

    public void showNotify() {
        paused = false;
        hidden = false;
    }

    public void hideNotify() {
        returnedFromHide = true;
        paused = true;
        SoundManager.setMuted(true);
        SoundManager.stopAll();
        hidden = true;
    }

    public void update() {
        if (this.game != null && !paused && this.scene == null && state == 12) {
            this.game.playMenuMusic();
            paused = true;
        }
        // True only on the first update after hideNotify while a race is showing, because the flag
        // is cleared on the next line.
        boolean resumedInRace = ((this.scene != null) && (this.scene.screenState == 0 || this.scene.screenState == 2)) & returnedFromHide;
        returnedFromHide = false;
        if (this.scene == null || !(this.scene.screenState == 0 || this.scene.screenState == 2)) {
            if (settings.finished) {
                return;
            }
            // menu states 4 and 5 show a modal dialog
            if (this.game != null && (this.game.menuState == 4 || this.game.menuState == 5)) {
                return;
            }
            switch (state) {
                case 1:
                    this.game.update();
                    break;
                case 2:
                    this.game.onKeyEvent();
                    break;
                case 3:
                    this.game.updateCareer();
                    break;
                case 4:
                    this.game.handleInput();
                    break;
                default:
                    break;
                case 6:
                    this.game.handleMenuInput();
                    break;
                case 7:
                    this.game.handleOptionsInput();
                    break;
                case 9:
                    // screenId guards this so the restart runs only once per entry into state 9;
                    // setState resets it to 0.
                    if (screenId == 0) {
                        screenId = 1;
                        if (this.game != null) {
                            GameModel.getInstance().prepareRestart();
                            restartLevel();
                            break;
                        } else {
                            return;
                        }
                    }
                    break;
                case 10:
                    if (keys(8196, 1)) {
                        settings.soundOn = true;
                        break;
                    } else if (keys(33024, 1)) {
                        settings.soundOn = false;
                        break;
                    } else if (keys(1114144, 1)) {
                        setState(13);
                        break;
                    }
                    break;
                case 11:
                    if (!paused) {
                        this.idleTicks++;
                    }
                    // Counts only while the game is not paused. After 500 such updates the loading
                    // state gives way to the main menu.
                    if (this.idleTicks > 500) {
                        setState(12);
                        this.game.needsRedraw = true;
                        settings.finished = false;
                        this.game.playMenuMusic();
                        break;
                    } else {
                        return;
                    }
                case 12:
                    this.game.updateFrame();
                    break;
                case 13:
                    // The splash stays for 3000 ms. render shows the glow for the first 1500 ms
                    // and the logo after that.
                    if (this.splashNow - this.splashStart >= 3000) {
                        setState(11);
                        this.splashLogo = null;
                        this.splashGlow = null;
                        this.splashStart = 0;
                        this.splashNow = 0;
                        break;
                    } else {
                        return;
                    }
                case 14:
                    if (keys(8196, 1)) {
                        if (LevelData.language > 0) {
                            LevelData.language--;
                            break;
                        }
                    } else if (keys(33024, 1)) {
                        // Language index is kept within 0..languageNames.length-1.
                        if (LevelData.language < GameModel.languageNames.length - 1) {
                            LevelData.language++;
                            break;
                        }
                    } else if (keys(65568, 1)) {
                        loadLanguage();
                        setState(10);
                        break;
                    }
                    break;
            }
            return;
        }
        // After the game returns from being hidden mid-race, the pause overlay is shown unless a
        // loading draw set raceLoading.
        if (resumedInRace && !raceLoading) {
            System.gc();
            if (this.scene.overlay == null) {
                this.scene.showOverlay();
            }
        }
        if (this.scene.pauseRequested) {
            if (this.game == null || !(this.game.menuState == 4 || this.game.menuState == 5)) {
                switch (this.scene.gameMode) {
                    case 1:
                        restartLevel();
                        break;
                    case 3:
                        this.scene.dispose();
                        this.scene = null;
                        this.game = GameModel.getInstance();
                        loadLanguage();
                        loadLoadingImages();
                        setState(12);
                        this.game.playMenuMusic();
                        this.game.menuState = 8;
                        return;
                    case 4:
                        // Branches on the text flags: "2"/"2" opens hintText in the platform and
                        // then stops; "1"/"1" goes back to a message state; anything else stops.
                        if (Texts.hintText == null || !Texts.scoreText.equals("2") || !Texts.bestText.equals("2")) {
                            if (Texts.hintText == null || !Texts.scoreText.equals("1") || !Texts.bestText.equals("1")) {
                                stop();
                                return;
                            }
                            this.scene.dispose();
                            this.scene = null;
                            this.game = GameModel.getInstance();
                            loadLanguage();
                            this.game.pendingAction = -2;
                            this.game.menuState = -1;
                            this.game.layoutRects = null;
                            setState(7);
                            setPendingState(600);
                            // Set after setPendingState, since both setState and setPendingState
                            // clear screenId to 0.
                            screenId = 60020;
                            this.game.needsRedraw = true;
                            return;
                        }
                        try {
                            this.midlet.platformRequest(Texts.hintText);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        stop();
                        return;
                    default:
                        if (this.game == null) {
                            this.scene.dispose();
                            this.game = GameModel.getInstance();
                            loadLanguage();
                            // Only the first racer with state 0 and a nonzero value is handled, so
                            // of the racers sharing that value, those after it move 10 one way and
                            // those before move 10 the other way; the sign of raceParams[0] picks
                            // the direction.
                            int[][] placements = this.board.placements;
                            for (int i = 0; i < placements.length; i++) {
                                if (placements[i][0] == 0 && placements[i][1] != 0) {
                                    // move apart the racers sharing the first such racer's value
                                    for (int i2 = 0; i2 < placements.length; i2++) {
                                        if (!(i == i2 || placements[i][1] != placements[i2][1])) {
                                            if (this.board.raceParams[0] > 0) {
                                                placements[i2][1] += i2 > i ? 10 : -10;
                                            } else {
                                                placements[i2][1] += i2 > i ? -10 : 10;
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                            if (Texts.hintText == null || !(Texts.bestText.equals("1") || Texts.bestText.equals("2"))) {
                                advanceLevelCounter();
                            }
                            this.game.prepareRaceMenu();
                            this.game.pendingAction = -2;
                            this.game.menuState = -1;
                            // Panel layout is scaled from a 320-pixel reference height: the top
                            // band is 90/320 of the screen plus a 10/320 gap, and the middle panel
                            // gets what is left between header and footer.
                            int top = (90 * screenHeight) / 320;
                            this.game.layoutRects = new int[]{this.game.topMargin, top + (10 * screenHeight) / 320, screenHeight - (top + (10 * screenHeight) / 320) - this.game.topMargin - this.game.bottomMargin, this.game.bottomMargin};
                            break;
                        }
                        if (this.game.pollDialog() > -1) {
                            this.game.actionTimer = -2;
                            break;
                        }
                        if (this.game.menuState == 7 && this.game.subState == 3) {
                            if (settings.quickRace) {
                                switch (this.game.pendingAction) {
                                    case -1:
                                        this.game.menuState = -1;
                                        this.scene = null;
                                        setState(returnState);
                                        // on to the name entry and score upload (20132), then the results again (20131)
                                        screenId = 20132;
                                        break;
                                    case 0:
                                        this.game.menuState = -1;
                                        this.game.carCode = this.playerCarCode;
                                        restartLevel();
                                        break;
                                    default:
                                        this.game.menuState = 8;
                                        break;
                                }
                            } else {
                                switch (this.game.pendingAction) {
                                    case 0:
                                        this.scene = null;
                                        setState(returnState);
                                        this.game.menuState = -1;
                                        break;
                                    default:
                                        this.game.menuState = 8;
                                        break;
                                }
                            }
                            return;
                        }
                        if (this.game.subState == 0) {
                            if (settings.quickRace) {
                                if (keys(2621440, 1)) {
                                    this.game.pendingAction = 0;
                                    this.game.menuState = -2;
                                    break;
                                }
                                if (keys(1114144, 1)) {
                                    this.game.pendingAction = -1;
                                    this.game.menuState = -2;
                                }
                                break;
                            }
                            if (keys(1114144, 1)) {
                                this.game.pendingAction = 0;
                                this.game.menuState = -2;
                            }
                        }
                        break;
                }
                if (this.game == null) {
                    return;
                }
                // A non-null hintText leaves the race at once for message state 7, before any race
                // tick.
                if (Texts.hintText != null) {
                    this.scene.dispose();
                    this.scene = null;
                    setState(7);
                    setPendingState(600);
                    screenId = 60010;
                    this.game.needsRedraw = true;
                    return;
                }
                this.game.handleScrollKeys();
                return;
            }
            return;
        }
        if (this.scene.overlay != null) {
            if (keys(2621440, 1)) {
                this.scene.showOverlay();
            }
        } else if (!raceLoading && keys(1048576, 1)) {
            this.scene.showOverlay();
        }
    }

    private void loadLanguage() {
        // LevelData.language is the chosen language index here. Indices without a file leave the
        // previous texts in place.
        GameModel.selectedPage = LevelData.language;
        switch (LevelData.language) {
            case 0:
                this.game.labels2 = RecordStoreUtil.parseQuotedStrings("/logic.EN.lang");
                break;
            case 1:
                this.game.labels2 = RecordStoreUtil.parseQuotedStrings("/logic.FR.lang");
                break;
            case 2:
                this.game.labels2 = RecordStoreUtil.parseQuotedStrings("/logic.GE.lang");
                break;
            case 3:
                this.game.labels2 = RecordStoreUtil.parseQuotedStrings("/logic.IT.lang");
                break;
            case 4:
                this.game.labels2 = RecordStoreUtil.parseQuotedStrings("/logic.SP.lang");
                break;
            case 5:
                this.game.labels2 = RecordStoreUtil.parseQuotedStrings("/logic.PT.lang");
                break;
            default:
                break;
        }
        this.game.hintLabels = new String[]{this.game.labels2[this.game.menuItemText0], this.game.labels2[this.game.menuItemText1], this.game.labels2[this.game.menuItemText2], this.game.labels2[this.game.menuItemText3]};
        this.game.errorText = "1.0.2";
        // Prepends title and version each time this runs, so calling it again on the same texts
        // array adds the prefix twice.
        this.game.labels2[this.game.txtAboutBody] = this.game.labels2[this.game.appNameKey] + '\n' + "Version: " + this.game.errorText + '\n' + this.game.labels2[this.game.txtAboutBody];
        if (Texts.scoreText.equals("1") && Texts.bestText.equals("1") && Texts.hintText != null) {
            this.game.labels2[this.game.offerTextKey] = this.game.labels2[this.game.offerTextKey] + ' ' + Texts.hintText;
        }
        if (Texts.cashText.equals("1") && Texts.timeText.equals("1") && Texts.nameText != null) {
            this.game.labels2[this.game.promoTextKey] = this.game.labels2[this.game.promoTextKey] + ' ' + Texts.nameText;
        }
    }

    private void advanceLevelCounter() {
        // Looks at racer rows 0-2 only, so racerStates needs at least three rows.
        if (this.board.placements[0][0] == 0 || this.board.placements[1][0] == 0 || this.board.placements[2][0] == 0) {
            if (!settings.quickRace) {
                EventInfo eventInfo = new EventInfo(settings.currentLevel);
                Track track = new Track(eventInfo.trackId, LevelData.language);
                Track.unlock(track.trackId);
                Track.unlock(Track.getCachedCount() + 1);
                this.game.firstName = track.trackName;
            }
        }
    }

    public void render(Graphics graphics) {
        if (this.scene != null && this.scene.screenState != 1 && this.scene.screenState != 3) {
            if (this.loadPercent >= 100 && !this.scene.pauseRequested) {
                int keyStates = getKeyStates();
                // -999 means no key is latched. Otherwise a latched key stands in when no key is
                // held this frame.
                if (!(this.lastKeyMask == -999 || keyStates != 0)) {
                    keyStates = this.lastKeyMask;
                }
                if (keyStates == 1048576) {
                    keyStates = FIRE_PRESSED;
                }
                this.scene.render(graphics, keyStates);
                frameCounter++;
                if ((frameCounter & 15) != 0) {
                    return;
                }
                return;
            } else if (this.game == null) {
                // At 550 the bar is full: the loading images are released and the race starts
                // drawing because loadPercent becomes 100.
                if (loadProgress >= 550) {
                    this.loadPercent = 100;
                    this.loadingImage = null;
                    this.loadingImageBack = null;
                    System.gc();
                    raceLoading = false;
                } else if (this.levelLoadPercent <= 100) {
                    advanceLoadBar();
                    // Draws ten frames per step so the bar moves forward while each load step
                    // blocks.
                    for (int i = 0; i < 10; i++) {
                        drawLoadingScreen(graphics);
                    }
                } else {
                    drawLoadingScreen(graphics);
                }
            } else if (Texts.hintText != null) {
                this.game.menuState = 8;
            } else if (this.game.menuState == 4 || this.game.menuState == 5) {
                this.game.paintDialog(graphics);
            } else {
                this.game.paintOverlay(graphics, this.board.placements);
                paintOverlay(graphics);
            }
        } else if (this.game == null || !(this.game.menuState == 4 || this.game.menuState == 5)) {
            switch (state) {
                case 1:
                    this.game.paintStateScreen(graphics);
                    break;
                case 2:
                    this.game.paint2(graphics);
                    break;
                case 3:
                    this.game.paintCareer(graphics);
                    break;
                case 4:
                    this.game.paintScreen(graphics);
                    break;
                default:
                    break;
                case 6:
                case 7:
                    this.game.paintMenu(graphics);
                    break;
                case 9:
                    drawLoadingScreen(graphics);
                    raceLoading = true;
                    break;
                case 10:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    this.game.bodyFont.selectPage(16777215);
                    this.game.bodyFont.drawText(screenWidth / 2, (screenHeight / 2) - 20, this.game.labels2[this.game.enableText] + " " + this.game.labels2[this.game.txtSound] + " ?", graphics, 1);
                    this.game.bodyFont.drawText(screenWidth / 2, screenHeight / 2, this.game.labels2[this.game.YES], graphics, 1);
                    this.game.bodyFont.drawText(screenWidth / 2, 15 + (screenHeight / 2), this.game.labels2[this.game.NO], graphics, 1);
                    this.game.bodyFont.drawText(2, (screenHeight - 5) - this.game.bodyFont.getLineHeight(), this.game.labels2[this.game.backIndex], graphics, 4);
                    // highlight the current choice
                    this.game.bodyFont.selectPage(16756265);
                    this.game.bodyFont.drawText(screenWidth / 2, (settings.soundOn ? 0 : 15) + (screenHeight / 2), settings.soundOn ? this.game.labels2[this.game.YES] : this.game.labels2[this.game.NO], graphics, 1);
                    break;
                case 11:
                    drawLoadingScreen(graphics);
                    break;
                case 12:
                    this.game.drawCarousel(graphics);
                    break;
                case 13:
                    if (this.splashLogo != null) {
                        this.splashNow = System.currentTimeMillis();
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        if (this.splashNow - this.splashStart <= 1500) {
                            graphics.drawImage(this.splashGlow, screenWidth >> 1, screenHeight >> 1, 3);
                            break;
                        } else {
                            graphics.drawImage(this.splashLogo, screenWidth >> 1, (screenHeight * 140) / 320, 3);
                            break;
                        }
                    }
                    try {
                        this.splashLogo = Image.createImage("/SL.png");
                        this.splashGlow = Image.createImage("/GL.png");
                        this.splashStart = System.currentTimeMillis();
                        this.splashNow = this.splashStart;
                        return;
                    } catch (Exception e) {
                        return;
                    }
                case 14:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setColor(16777215);
                    for (int i2 = 0; i2 < GameModel.languageNames.length; i2++) {
                        // Rows are spaced by font height plus 2/320 of the screen height and start
                        // three rows above the centre; the selected row is drawn again in the
                        // highlight colour.
                        graphics.drawString(GameModel.languageNames[i2], screenWidth / 2, ((screenHeight / 2) - (graphics.getFont().getHeight() * 3)) + ((((screenHeight * 2) / 320) + graphics.getFont().getHeight()) * i2), 17);
                    }
                    graphics.setColor(16756265);
                    graphics.drawString(GameModel.languageNames[LevelData.language], screenWidth / 2, ((screenHeight / 2) - (graphics.getFont().getHeight() * 3)) + ((((screenHeight * 2) / 320) + graphics.getFont().getHeight()) * LevelData.language), 17);
                    break;
            }
            // The overlay is painted only for the lower, menu-type states, not for loading, splash
            // or setup screens.
            if (state < 8) {
                paintOverlay(graphics);
                return;
            }
            return;
        } else {
            this.game.paintDialog(graphics);
            return;
        }
    }

    private void paintOverlay(Graphics graphics) {
        if (this.game != null && this.game.menuState <= 3) {
            if (this.game.layoutRects == null) {
                this.game.layoutRects = new int[]{this.game.topMargin, (screenHeight - this.game.topMargin) - this.game.bottomMargin, this.game.bottomMargin};
            }
            this.game.advanceTransition();
            if (this.game.menuState != 3) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
        }
    }

    public static GameScreen getInstance() {
        return instance;
    }

    public void stop() {
        super.stop();
    }

    /**
     * Records what came before and clears the screen id, pending state and return state. Callers that
     * need a pending state or a screen id must set them after this call.
     */
    public static void setState(int newState) {
        previousState = state;
        previousPendingState = pendingState;
        state = newState;
        screenId = 0;
        pendingState = 0;
        returnState = 0;
    }

    /**
     * Also clears screenId, so any screen id has to be set after this call.
     */
    public static void setPendingState(int newPendingState) {
        previousPendingState = pendingState;
        pendingState = newPendingState;
        screenId = 0;
    }

    public static void setLoadProgress(int percent) {
        if (percent == 0) {
            scrollOffset = 0;
        }
        if (percent == 0) {
            loadProgress = 0;
        } else if (percent == 100) {
            loadProgress = 550;
        }
        // Maps a percentage onto the 0..550 progress scale, e.g. 50 gives 275 and 100 gives 550;
        // the special cases above end with the same value, so the result is always percent*550/100.
        loadTarget = (percent * 550) / 100;
        loadProgress = loadTarget;
    }

    public void loadLoadingImages() {
        if (this.loadingImage == null || this.loadingImageBack == null) {
            try {
                this.loadingImage = Image.createImage("/ld1.png");
                this.loadingImageBack = Image.createImage("/ld2.png");
                loadBackWidth = this.loadingImageBack.getWidth();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void drawLoadingScreen(Graphics graphics) {
        loadLoadingImages();
        if (loadProgress < loadTarget) {
            loadProgress++;
        }
        this.loadWidth = this.loadingImage.getWidth();
        this.loadHeight = this.loadingImage.getHeight();
        int width = this.loadWidth >> 1;
        this.loadWidth = width;
        int height = this.loadHeight >> 1;
        this.loadHeight = height;
        int centerX = screenWidth >> 1;
        int centerY = screenHeight >> 1;
        graphics.setColor(4473924);
        graphics.fillRect(centerX - width, centerY - height, width << 1, height << 1);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Scrolls the background strip 5 pixels per frame and wraps after screenWidth+image width,
        // so the strip moves fully off one edge before it comes back in at the other.
        scrollOffset = (scrollOffset + 5) % (screenWidth + loadBackWidth);
        graphics.drawImage(this.loadingImageBack, scrollOffset - loadBackWidth, screenHeight >> 1, 6);
        graphics.drawImage(this.loadingImage, screenWidth >> 1, screenHeight >> 1, 3);
    }

    /**
     * Disposes any previous scene and map before loading, so only one level's resources are held
     * at once.
     */
    private void buildLevel() {
        if (this.scene != null) {
            this.scene.dispose();
            this.scene = null;
            this.board = null;
            System.gc();
        }
        Track track;
        int raceLength;
        if (!settings.quickRace) {
            EventInfo eventInfo = new EventInfo(settings.currentLevel);
            track = new Track(eventInfo.trackId, LevelData.language);
            raceLength = eventInfo.eventLength;
        } else {
            track = new Track(settings.currentLevel, LevelData.language);
            raceLength = track.length;
        }
        ConfigFile levelConfig = new ConfigFile(RecordStoreUtil.getResource("/" + track.resource + ".level"));
        ConfigFile trackConfig = new ConfigFile(RecordStoreUtil.getResource("/" + track.resource + ".cfg"));
        Scene2.loadOptimizeConfig();
        Racer[] racers = Racer.loadAll();
        int[] racerIds;
        int[] raceParams;
        if (this.gridRacerIds != null) {
            racerIds = this.gridRacerIds;
            raceParams = new int[(3 * this.gridRacerIds.length) + 2];
        } else {
            // pick five racers spread over the roster, each with a random car
            racerIds = new int[5];
            raceParams = new int[17];
            // The roster is split into five equal bands and the same offset b is picked in each
            // band. Ids are 1-based (racers[id-1]), so b is raised to 1 when it is 0 for the
            // first racer, else id 0 would index -1.
            int bandSize = racers.length / 5;
            int b = MathUtil.randomUpTo(bandSize);
            this.gridCarCodes = new int[6];
            for (int i2 = 0; i2 < 5; i2++) {
                if (i2 == 0 && b == 0) {
                    b++;
                }
                racerIds[i2] = b + (i2 * bandSize);
                // Car code kept in the high bits (value<<8) so it lines up with playerCarCode>>8 when
                // car resources are resolved below.
                this.gridCarCodes[i2] = (MathUtil.randomUpTo(5) + 1) << 8;
            }
        }
        // The two header slots hold the event length: values under 1000 go in slot 0, larger ones
        // in slot 1, and the other slot stays 0.
        raceParams[0] = 0;
        raceParams[1] = 0;
        if (raceLength < 1000) {
            raceParams[0] = raceLength;
        } else {
            raceParams[1] = raceLength;
        }
        // pack racer id and both skill levels into one int
        int[] packedRacers = new int[racerIds.length];
        for (int i3 = 0; i3 < racerIds.length; i3++) {
            String[] skills = StringUtils.splitTrimmed(racers[racerIds[i3] - 1].skills, ',');
            // Packs racerId<<8, then skill[1] in bits 4-7, then skill[0] in bits 0-3, each skill
            // turned into a level as (s-50)/10+1, so a skill of 80 gives 4. Skills below 50 or
            // above 199 fall outside their four bits and spoil the packing.
            packedRacers[i3] = (racers[racerIds[i3] - 1].racerId << 8) + ((((Integer.parseInt(skills[1]) - 50) / 10) + 1) << 4) + (((Integer.parseInt(skills[0]) - 50) / 10) + 1);
        }
        // Insertion-style pass that orders racers by the low nibble (skill[0] level), highest
        // first. Ties keep their order.
        for (int i4 = 0; i4 < racerIds.length - 1; i4++) {
            for (int i5 = i4; i5 >= 0; i5--) {
                if ((packedRacers[i5] & 15) < (packedRacers[i5 + 1] & 15)) {
                    int i6 = packedRacers[i5];
                    packedRacers[i5] = packedRacers[i5 + 1];
                    packedRacers[i5 + 1] = i6;
                }
            }
        }
        // Unpacks each racer into three slots after the two header ints: id, skill[0] level,
        // skill[1] level. So racer k uses indices 2+3k to 4+3k.
        for (int i7 = 0; i7 < packedRacers.length; i7++) {
            raceParams[(i7 * 3) + 2] = packedRacers[i7] >> 8;
            raceParams[((i7 * 3) + 2) + 1] = packedRacers[i7] & 15;
            raceParams[((i7 * 3) + 2) + 2] = (packedRacers[i7] & 240) >> 4;
        }
        if (racerIds.length > 0) {
            // boost one random racer
            int b2 = MathUtil.randomUpTo(racerIds.length - 1);
            raceParams[2 + 3 * b2 + 1]++;
            raceParams[2 + 3 * b2 + 2]++;
        }
        Racer.clearCache();
        System.gc();
        // Slot 0 is the player's car from playerCarCode; the remaining slots come from gridCarCodes in
        // racer order, so gridCarCodes needs at least racerIds.length entries.
        String[] carPaths = new String[(racerIds.length + 1)];
        Car car = new Car(this.playerCarCode >> 8);
        carPaths[0] = "/" + car.resource;
        for (int i10 = 1; i10 < carPaths.length; i10++) {
            car = new Car(this.gridCarCodes[i10 - 1] >> 8);
            carPaths[i10] = "/" + car.resource;
        }
        this.board = new LevelMap(levelConfig, trackConfig, carPaths, true, LevelData.language);
        this.board.raceParams = raceParams;
        LevelMap.menuSelections[2] = (byte) (settings.soundOn ? 1 : 0);
        this.scene = new RaceScreen(Texts.hintText);
        RecordStoreUtil.clearCache();
        SoundManager.setMuted(!settings.soundOn);
    }

    /**
     * Drops the menu model before building the level. While game is null, render and update treat
     * the screen as a running race or as loading.
     */
    public void restartLevel() {
        if (this.game != null) {
            this.playerCarCode = this.game.carCode;
            this.game.release();
            this.game = null;
        }
        // Resets the bar to 0, then sets the target to full (550) so drawLoadingScreen counts up
        // one unit per frame.
        System.gc();
        this.loadPercent = 0;
        setLoadProgress(this.loadPercent);
        loadTarget = 550;
        buildLevel();
        this.loadingImage = null;
        this.loadingImageBack = null;
        this.levelLoadPercent = 0;
    }

    /**
     * Loads the level in ten steps of 10%; each call does one step, and calls stop once 100 is
     * reached.
     */
    private void advanceLoadBar() {
        if (this.levelLoadPercent < 100) {
            this.levelLoadPercent += 10;
            this.scene.loadStep(this.board, this.levelLoadPercent, getWidth(), getHeight());
        }
    }

    public static void applyCheatMode() {
        if (cheatMode) {
            RaceScreen.debugFlag = true;
        }
    }
}
