import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Single shared model for the settings, Info and About screens. It holds screen layout metrics,
 * fonts, text and icon ids, and the state read by painting and input handling.
 */
public class GameModel {
    public static GameModel instance;
    public int tick;
    // 屏幕尺寸
    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int centerY;
    public int arrowWidth2;
    public int arrowHalfHeight;
    // 图像绘制的相关坐标和长宽
    public int boxX;
    public int barY;
    public int cursorY;
    public int cursor;
    public int blockHeight;
    public int labelGap;
    public static int margin;
    public static int doubleUnit;
    public Season career;
    public TeamMember[] sprites;
    public Car[] animations;
    public static String statusText = "";
    public static String blankText = "";
    // 所有的Label
    public String[] labels;
    public int pageIndex;
    public PngResource highlightPng;
    public int uploadStep;
    public BitmapFont smallFont;
    public BitmapFont bodyFont;
    public BitmapFont labelFont;
    public static PlayerSave playerData;
    public static int selectedPage;
    public int selectedRow;
    public int cursorColumn;
    public int scrollTicks;
    public int animationTick;
    public Image background;
    // 离屏缓冲的 Graphics 图层
    public Graphics bufferGraphics;
    //
    // This is set to true if something happened to change the page
    //
    public boolean needsRedraw = true;
    public boolean visible = true;
    /**
     * Images from IMG_CAREER_FIRST to IMG_CAREER_LAST, inclusive, are the career set. They are
     * dropped when a career starts and loaded again as "/<index>.png" after a race.
     */
    // image indices
    /* 所需图像编号 */
    // Indices into icons
    public final int LABEL_BACK;
    public final int LABEL_NEXT;
    public final int frameImageId;
    public final int highlightIconIndex;
    public final int gridArrowIcon;
    public final int IMAGE_FIRST;
    public final int carImageIndex;
    public final int IMAGE_SECOND;
    public final int IMAGE_THIRD;
    public final int IMAGE_LAST;
    public final int ARROW0;
    public final int arrowIcon;
    public final int barImageId;
    public final int arrowImageIndex;
    public final int LABEL_CONFIRM;
    public final int iconSlotH;
    public final int iconSlotL;
    public final int extraImageIndex;
    public final int iconIndex;
    public final int gradientIcon;
    public final int iconAltImageIndex;
    public Image[] icons;
    public Image[] arrowImages = new Image[2];
// STRINGS
    /**
     * The TXT_ constants index into texts.
     */
    // text indices
    /* labels2 中各提示文字的索引 */
    // Indices into texts
    public final int txtSettingsTitle;
    public final int backIndex;
    public final int defaultLabelIndex;
    public final int txtSound;
    public final int txtMusic;
    public final int txtInfo;
    public final int txtAbout;
    public final int txtLastItem;
    public final int txtOn;
    public final int txtOff;
    public final int txtInfoBody;
    public final int txtAboutBody;
    public final int txtBannerSubtitle;
    public final int TEXT_LOADING;
    public final int TEXT_EXIT;
    public final int LABEL_PROMPT;
    public final int TEXT_CANCEL;
    public final int TEXT_RESET_QUESTION;
    public final int YES;
    public final int NO;
    public final int TEXT_DONE;
    public final int TEXT_CAREER;
    public final int TEXT_CONTINUE_CAREER;
    public final int TEXT_UPLOAD;
    public final int TEXT_RANKING_FIRST;
    public final int TEXT_RANKING_SECOND;
    public final int cancelLabelIndex2;
    public final int TEXT_REQUEST_FAILED;
    public final int TEXT_PLEASE_WAIT;
    public final int TEXT_NAME_FAILED;
    public final int TEXT_NAME_EMPTY;
    public final int TEXT_NAME_REJECTED;
    public final int TEXT_UPLOAD_FAILED;
    public final int TEXT_NEW_CAREER;
    public final int TEXT_NAME_HINT;
    public final int TEXT_RANKINGS;
    public final int chooseIndex;
    public final int trackConfirmIndex;
    public final int leftHeaderKeyIndex;
    public final int changeColorIndex;
    public final int lockedIndex;
    public final int fieldLabel1Index;
    public final int fieldLabel2Index;
    public final int noticeLabelIndex;
    public final int exitIndex;
    public final int confirmIndex;
    public final int pressAnyIndex;
    public final int saveIndex;
    public final int menuKey2Index;
    public final int saveKey2Index;
    public final int menuKeyIndex;
    public final int retryKeyIndex;
    public final int calendarIndex;
    public final int noticeIndex;
    public final int TXT_TITLE;
    public final int TXT_CAREER;
    public final int TXT_PLAYER;
    public final int TXT_SCHEDULE;
    public final int TXT_NEXT_RACE;
    public final int TXT_CAREER_INFO;
    public final int TXT_RETRY;
    public final int TXT_CAREER_DELETED;
    public final int TXT_NAME_REQUIRED;
    public final int TXT_OVERWRITE_CAREER;
    public final int TXT_NEW_CAREER_HELP;
    public final int TXT_SERIES_HELP;
    public final int TXT_CAREER_HELP;
    public final int TXT_QUIT_CAREER;
    public final int LABEL_CONTINUE;
    public final int TXT_QUIT;
    public final int TXT_SEASON_END;
    public final int TXT_SEASON_END_ACCEPT;
    public final int TXT_SEASON_END_DECLINE;
    public final int secondaryLabelIndex;
    public final int separatorLabelIndex;
    public final int bothLabelIndex;
    public final int headerLabelIndex;
    public final int option1LabelIndex;
    public final int option2LabelIndex;
    public final int option3LabelIndex;
    public final int option4LabelIndex;
    public final int option5LabelIndex;
    public final int promptLabelIndex;
    public final int columnHeaderIndex;
    public final int secondLabelIndex;
    public final int statsTitleLabelIndex;
    public final int columnTypeIndex;
    public final int menuLabelAIndex;
    public final int menuLabelBIndex;
    public final int scoreLabelIndex;
    public final int priceLabelIndex;
    public final int suffixLabelIndex;
    public final int LABEL_OK;
    public final int footerIndex;
    public final int emptyMessageIndex;
    public final int headerIndex;
    public final int columnRankIndex;
    public final int columnValueIndex;
    public final int columnAltIndex;
    public final int subtitleIndex;
    public final int regionLabel1Index;
    public final int regionLabel2Index;
    public final int regionLabel3Index;
    public final int detailTitleIndex;
    public final int sectionTitleIndex;
    public final int colonLabelIndex;
    public final int emptyLabelIndex;
    public final int columnNameIndex;
    public final int columnThirdIndex;
    public final int headerLeftIndex;
    public final int headerRightIndex;
    public final int levelPrefixIndex;
    public final int textSlotBE;
    public final int statLabel2Index;
    public final int statLabel3Index;
    public final int statLabel4Index;
    public final int ratingLabelIndex;
    public final int textSlotBJ;
    public final int cancelKeyIndex;
    public final int listTitleIndex;
    public final int nameColumnIndex;
    public final int scoreColumnIndex;
    public final int detailHeaderIndex;
    public final int sortAscLabelIndex;
    public final int sortDescLabelIndex;
    public final int statusColumnIndex;
    public final int footerIndex2;
    public final int raceTitleIndex;
    public final int enableText;
    public final int menuItemText0;
    public final int menuItemText1;
    public final int menuItemText2;
    public final int menuItemText3;
    public final int incompleteTextIndex;
    public final int notAllowedTextIndex;
    public final int lockedTextIndex;
    public final int gameOverTextIndex;
    public final int helpIndex;
    public final int BACK_IMAGE_INDEX;
    public final int right_key_index1;
    public final int right_key_index2;
    public final int right_key_index3;
    public final int nextIndex;
    public final int headerHintIndex;
    public final int headerTitleIndex;
    public final int hintIndex1;
    public final int hintIndex2;
    public final int hintIndex3;
    public final int footerTextIndex;
    public final int auxLabelIndex;
    public final int closeButtonText;
    public final int ownerLabelText;
    public final int oneStarKey;
    public final int sideRightText;
    public final int sideBothText;
    public final int carTitleText;
    public final int statsTitleText;
    public final int purchaseTitleText;
    public final int powerLabelText;
    public final int handlingLabelText;
    public final int statLabelFourText;
    public final int accelLabelText;
    public final int priceTitleText;
    public final int buyTitleText;
    public final int levelTitleText;
    public final int statNameOne;
    public final int statNameTwo;
    public final int statNameThree;
    public final int moneyLabelText;
    public final int summaryTitleText;
    public final int costLabelText;
    public final int balanceLabelText;
    public final int ownedLabelText;
    public final int columnCountIndex;
    public final int labelIndexCB;
    public final int LABEL_STATUS_CANCELLED;
    public final int buyLabelKey;
    public final int freeLabelKey;
    public final int levelKey;
    public final int labelIndexCH;
    public final int labelIndexCI;
    public final int buyActionKey;
    public final int buyDetailKey;
    public final int appNameKey;
    public final int balanceLabelIndex;
    public final int detailKeyIndex;
    public final int sideKeyIndex;
    public final int mainTextIndex;
    public final int firstColumnKeyIndex;
    public final int secondColumnKeyIndex;
    public final int detailTitleKeyIndex;
    public final int LABEL_RETURN;
    public final int LABEL_MENU_ITEM;
    public final int mainItemKey;
    public final int resumeItemKey;
    public final int careerItemKey;
    public final int backLabelKey;
    public final int noSaveTitleKey;
    public final int promoTitleKey;
    public final int offerItemKey;
    public final int promoTextKey;
    public final int offerTextKey;
    public final int mainItemLinkedKey;
    public final int offerTitleKey;
    public String[] labels2;
    public static final String[] languageNames = {"ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL",
            "PORTUGU\u00caS"};
    public String[] choices;
    public String[] hintLabels;
    public int topMargin;
    public int bottomMargin;
    public int selectedIndex = 0;
    public int pendingAction;
    public int carCode;
    private BitmapFont menuPainter;
    public int scrollIndex;
    public int errorStartTick;
    public int listTop;
    public int listOffset;
    public String animatedText;
    public BitmapFont hintFont;
    public int[] backdropPixels;
    public String[] items;
    public boolean isBusy = false;
    public int dialogChoice;
    /**
     * Popup state read by paintMenu2 and updateMenu: -3 sliding in, -5 fully open, -4 sliding out.
     * Once the slide-out finishes it holds the chosen item index, which is 0 or more.
     */
    public int actionTimer = -2;
    public int[] itemScrollOffsets;
    public int dragStart;
    public int cachedLevel;
    public String firstName;
    public String focusText;
    public byte dataType;
    public int visibleHeight;
    public Object[] dataRows;
    // Characters cycled through by each numeric key
    public char[][] multiTapChars = {{'A', 'B', 'C', 'a', 'b', 'c', '2'}, {'D', 'E', 'F', 'd', 'e', 'f', '3'},
            {'G', 'H', 'I', 'g', 'h', 'i', '4'}, {'J', 'K', 'L', 'j', 'k', 'l', '5'},
            {'M', 'N', 'O', 'm', 'n', 'o', '6'}, {'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's', '7'},
            {'T', 'U', 'V', 't', 'u', 'v', '8'}, {'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z', '9'}, {'0'}, {'1'}};
    public byte keyGroup;
    public byte keyCharIndex;
    public boolean textInputActive;
    public String inputText = "";
    public String[] keyChars;
    public StringBuffer inputBuffer = new StringBuffer("_");
    public byte lastKeyGroup;
    public long lastKeyTime;
    public boolean charPending;
    public static String[] cachedNames;
    public static String[] cachedLabels;
    public static int[] cachedIds;
    public static int[] arrowOffsets;
    public int difficulty;
    public static int[] bgColors = {4276545, 3684408, 4539717, 3552822};
    public static int[][] fadeColors;
    public static int[] highlightColors = {13303819, 10551296, 11534341, 9437187};
    public int[] cellOffsets = null;
    public boolean loaded = false;
    public int scrollPixels = 0;
    public int hintScroll = 0;
    public String headerTitle;
    public String headerHint;
    public int messageIndex;
    public int fontHeight;
    public int lineHeight;
    public boolean confirmed = false;
    public byte pressState = 0;
    public boolean upgradeBought;
    public boolean isPurchase;
    public boolean[] carOwned;
    public int animFrame;
    public String errorText = null;
    public int arrowX = 10;
    public int arrowDirection = -1;
    public int arrowWidth = 0;
    public int arrowHeight = 0;
    public Image headerImage;
    /**
     * Rows can differ in length. cursorColumn is always checked against the length of the row
     * under cursorRow.
     */
    public Championship[][] gridCells;
    public String[] cellTexts;
    public int gridCols;
    public int gridRows;
    public int itemPadding;
    public int contentTop;
    public int gridRow;
    public String[][] cellValues;
    public String[] columnTitles;
    public String footerText;
    public short[] columnWidths;
    public int[] columnAlignments;
    public byte animStep;
    public BitmapFont infoFont;
    public boolean animating;
    public static int rowGap;
    public static int columnGap;
    public static int largeGap;
    public int menuState;
    public int pageMode;
    public int[] layoutRects;
    public int[] columnOffsets;
    public int scrollDistance;
    public int[] rowHeights;
    public int[] cellSpacing;
    public int subState;
    public int[] sortedIds;
    public String[] sortedNames;
    public long[] sortedTimes;
    public int cachedCount = 0;
    public byte requestStatus;
    private int[] highScores;
    private final int stepSize;
    private int[] marqueeOffsets;
    private String[] marqueeTexts;
    private int[] marqueeX;
    private int[] marqueeY;
    private int[] marqueeWidths;
    private BitmapFont marqueeFont;
    private int[] marqueeSpeeds;
    private boolean headerDrawn;
    private long marqueeLastTime;
    private long endTime;

    /**
     * Layout values scale from a 240 x 320 reference, vertical sizes by height / 320 and
     * horizontal by width / 240. At height 480, integer division gives smallGap 7, margin 4,
     * doubleMargin 8, largeGap 30 and footerHeight 37.
     */
    public GameModel() {
        stepSize = 1;
        headerDrawn = true;
        screenWidth = (short) GameScreen.getInstance().getWidth();
        screenHeight = (short) GameScreen.getInstance().getHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        // smallGap, tinyGapX, largeGap, margin and doubleMargin are static but set here, so they
        // follow the screen size of the most recently built instance.
        rowGap = 5 * screenHeight / 320;
        columnGap = 2 * screenWidth / 240;
        largeGap = 20 * screenHeight / 320;
        margin = 3 * screenHeight / 320;
        doubleUnit = margin << 1;
        career = Season.getInstance();
        bodyFont = BitmapFont.load(null, 9);
        smallFont = BitmapFont.load(null, 17);
        labelFont = BitmapFont.load(null, 1);
        // headerHeight is the sum of one smallFont line and one labelFont line.
        topMargin = smallFont.getLineHeight() + labelFont.getLineHeight();
        bottomMargin = 25 * screenHeight / 320;
        playerData = PlayerSave.getInstance();
        // Each icon id is its slot in icons, 0 to 20. icons is sized from the final count, so
        // adding an id here grows the array with it.
        int i = 0;
        LABEL_BACK = i++;
        LABEL_NEXT = i++;
        frameImageId = i++;
        highlightIconIndex = i++;
        gridArrowIcon = i++;
        IMAGE_FIRST = i++;
        carImageIndex = i++;
        IMAGE_SECOND = i++;
        IMAGE_THIRD = i++;
        IMAGE_LAST = i++;
        ARROW0 = i++;
        arrowIcon = i++;
        barImageId = i++;
        arrowImageIndex = i++;
        LABEL_CONFIRM = i++;
        iconSlotH = i++;
        iconSlotL = i++;
        extraImageIndex = i++;
        iconIndex = i++;
        gradientIcon = i++;
        iconAltImageIndex = i++;
        icons = new Image[i];
        // Text ids run from 0 to 203 in declaration order and index labels2, which therefore needs
        // at least 204 entries. Inserting an id shifts every later one.
        int i1 = 0;
        txtSettingsTitle = i1++;
        backIndex = i1++;
        defaultLabelIndex = i1++;
        txtSound = i1++;
        txtMusic = i1++;
        txtInfo = i1++;
        txtAbout = i1++;
        txtLastItem = i1++;
        txtOn = i1++;
        txtOff = i1++;
        txtInfoBody = i1++;
        txtAboutBody = i1++;
        txtBannerSubtitle = i1++;
        TEXT_LOADING = i1++;
        TEXT_EXIT = i1++;
        LABEL_PROMPT = i1++;
        TEXT_CANCEL = i1++;
        TEXT_RESET_QUESTION = i1++;
        YES = i1++;
        NO = i1++;
        TEXT_DONE = i1++;
        TEXT_CAREER = i1++;
        TEXT_CONTINUE_CAREER = i1++;
        TEXT_UPLOAD = i1++;
        TEXT_RANKING_FIRST = i1++;
        TEXT_RANKING_SECOND = i1++;
        cancelLabelIndex2 = i1++;
        TEXT_REQUEST_FAILED = i1++;
        TEXT_PLEASE_WAIT = i1++;
        TEXT_NAME_FAILED = i1++;
        TEXT_NAME_EMPTY = i1++;
        TEXT_NAME_REJECTED = i1++;
        TEXT_UPLOAD_FAILED = i1++;
        TEXT_NEW_CAREER = i1++;
        TEXT_NAME_HINT = i1++;
        TEXT_RANKINGS = i1++;
        chooseIndex = i1++;
        trackConfirmIndex = i1++;
        leftHeaderKeyIndex = i1++;
        changeColorIndex = i1++;
        lockedIndex = i1++;
        fieldLabel1Index = i1++;
        fieldLabel2Index = i1++;
        noticeLabelIndex = i1++;
        exitIndex = i1++;
        confirmIndex = i1++;
        pressAnyIndex = i1++;
        saveIndex = i1++;
        menuKey2Index = i1++;
        saveKey2Index = i1++;
        menuKeyIndex = i1++;
        retryKeyIndex = i1++;
        calendarIndex = i1++;
        noticeIndex = i1++;
        TXT_TITLE = i1++;
        TXT_CAREER = i1++;
        TXT_PLAYER = i1++;
        TXT_SCHEDULE = i1++;
        TXT_NEXT_RACE = i1++;
        TXT_CAREER_INFO = i1++;
        TXT_RETRY = i1++;
        TXT_CAREER_DELETED = i1++;
        TXT_NAME_REQUIRED = i1++;
        TXT_OVERWRITE_CAREER = i1++;
        TXT_NEW_CAREER_HELP = i1++;
        TXT_SERIES_HELP = i1++;
        TXT_CAREER_HELP = i1++;
        TXT_QUIT_CAREER = i1++;
        LABEL_CONTINUE = i1++;
        TXT_QUIT = i1++;
        TXT_SEASON_END = i1++;
        TXT_SEASON_END_ACCEPT = i1++;
        TXT_SEASON_END_DECLINE = i1++;
        secondaryLabelIndex = i1++;
        separatorLabelIndex = i1++;
        bothLabelIndex = i1++;
        headerLabelIndex = i1++;
        option1LabelIndex = i1++;
        option2LabelIndex = i1++;
        option3LabelIndex = i1++;
        option4LabelIndex = i1++;
        option5LabelIndex = i1++;
        promptLabelIndex = i1++;
        columnHeaderIndex = i1++;
        secondLabelIndex = i1++;
        statsTitleLabelIndex = i1++;
        columnTypeIndex = i1++;
        menuLabelAIndex = i1++;
        menuLabelBIndex = i1++;
        scoreLabelIndex = i1++;
        priceLabelIndex = i1++;
        suffixLabelIndex = i1++;
        LABEL_OK = i1++;
        footerIndex = i1++;
        emptyMessageIndex = i1++;
        headerIndex = i1++;
        columnRankIndex = i1++;
        columnValueIndex = i1++;
        columnAltIndex = i1++;
        subtitleIndex = i1++;
        regionLabel1Index = i1++;
        regionLabel2Index = i1++;
        regionLabel3Index = i1++;
        detailTitleIndex = i1++;
        sectionTitleIndex = i1++;
        colonLabelIndex = i1++;
        emptyLabelIndex = i1++;
        columnNameIndex = i1++;
        columnThirdIndex = i1++;
        headerLeftIndex = i1++;
        headerRightIndex = i1++;
        levelPrefixIndex = i1++;
        textSlotBE = i1++;
        statLabel2Index = i1++;
        statLabel3Index = i1++;
        statLabel4Index = i1++;
        ratingLabelIndex = i1++;
        textSlotBJ = i1++;
        cancelKeyIndex = i1++;
        listTitleIndex = i1++;
        nameColumnIndex = i1++;
        scoreColumnIndex = i1++;
        detailHeaderIndex = i1++;
        sortAscLabelIndex = i1++;
        sortDescLabelIndex = i1++;
        statusColumnIndex = i1++;
        footerIndex2 = i1++;
        raceTitleIndex = i1++;
        enableText = i1++;
        menuItemText0 = i1++;
        menuItemText1 = i1++;
        menuItemText2 = i1++;
        menuItemText3 = i1++;
        incompleteTextIndex = i1++;
        notAllowedTextIndex = i1++;
        lockedTextIndex = i1++;
        gameOverTextIndex = i1++;
        helpIndex = i1++;
        BACK_IMAGE_INDEX = i1++;
        right_key_index1 = i1++;
        right_key_index2 = i1++;
        right_key_index3 = i1++;
        nextIndex = i1++;
        headerHintIndex = i1++;
        headerTitleIndex = i1++;
        hintIndex1 = i1++;
        hintIndex2 = i1++;
        hintIndex3 = i1++;
        footerTextIndex = i1++;
        auxLabelIndex = i1++;
        closeButtonText = i1++;
        ownerLabelText = i1++;
        oneStarKey = i1++;
        sideRightText = i1++;
        sideBothText = i1++;
        carTitleText = i1++;
        statsTitleText = i1++;
        purchaseTitleText = i1++;
        powerLabelText = i1++;
        handlingLabelText = i1++;
        statLabelFourText = i1++;
        accelLabelText = i1++;
        priceTitleText = i1++;
        buyTitleText = i1++;
        levelTitleText = i1++;
        statNameOne = i1++;
        statNameTwo = i1++;
        statNameThree = i1++;
        moneyLabelText = i1++;
        summaryTitleText = i1++;
        costLabelText = i1++;
        balanceLabelText = i1++;
        ownedLabelText = i1++;
        columnCountIndex = i1++;
        labelIndexCB = i1++;
        LABEL_STATUS_CANCELLED = i1++;
        buyLabelKey = i1++;
        freeLabelKey = i1++;
        levelKey = i1++;
        labelIndexCH = i1++;
        labelIndexCI = i1++;
        buyActionKey = i1++;
        buyDetailKey = i1++;
        appNameKey = i1++;
        balanceLabelIndex = i1++;
        detailKeyIndex = i1++;
        sideKeyIndex = i1++;
        mainTextIndex = i1++;
        firstColumnKeyIndex = i1++;
        secondColumnKeyIndex = i1++;
        detailTitleKeyIndex = i1++;
        LABEL_RETURN = i1++;
        LABEL_MENU_ITEM = i1++;
        mainItemKey = i1++;
        resumeItemKey = i1++;
        careerItemKey = i1++;
        backLabelKey = i1++;
        noSaveTitleKey = i1++;
        promoTitleKey = i1++;
        offerItemKey = i1++;
        promoTextKey = i1++;
        offerTextKey = i1++;
        mainItemLinkedKey = i1++;
        offerTitleKey = i1++;
    }

    /**
     * Builds the model on first use. After release(), the next call builds a fresh one and
     * re-reads the screen size.
     */
    public static GameModel getInstance() {
        if (instance == null) {
            instance = new GameModel();
        }
        return instance;
    }

    /**
     * instance is cleared first, so any getInstance() call from here on makes a new model instead
     * of returning this one.
     */
    public void release() {
        instance = null;
        releaseResources();
        BitmapFont.clearCache();
        BitmapFont.releaseCrcTable();
        RecordStoreUtil.clearCache();
    }

    public void paintScreen(Graphics graphics) {
        // Only state 400 paints here: sub-page 40010 is the settings list, 40020 Info and 40030
        // About. Any other value draws nothing.
        switch (GameScreen.pendingState) {
            case 400:
                switch (GameScreen.stateTimer) {
                    case 40010:
                        paintItems(graphics);
                        paintMenu2(graphics);
                        return;
                    case 40020:
                        paintInfoPage(graphics);
                        return;
                    case 40030:
                        paintAboutPage(graphics);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    public void paintItems(Graphics graphics) {
        int i = topMargin + 5 * screenHeight / 320;
        int lineHeight = labelFont.getLineHeight() + 10 * screenHeight / 320;
        // Row pitch for four evenly spaced rows between header and footer, less a gap of 20/320
        // scaled. At height 320 with footerHeight 25 and, say, headerHeight 30: i = 35 and pitch =
        // (320 - 60 - 20) / 4 = 60, so row n's box starts at 35 + 60 * (n + 1) - lineHeight.
        int i4 = (screenHeight - (i + bottomMargin) - 20 * screenHeight / 320) / 4;
        // Two-pass paint. The pass with needsRedraw set only bakes the panel, row boxes and footer
        // into the off-screen buffer and draws nothing to graphics. Every later frame blits that
        // buffer and draws the live rows on top. labels is assigned only in the baking pass, so
        // needsRedraw must be true on the first call after entering this page, or the loop below
        // reads a null array.
        if (needsRedraw) {
            needsRedraw = false;
            drawBanner(labels2[txtSettingsTitle], false);
            setTitles(labels2[backIndex], labels2[defaultLabelIndex]);
            labels = new String[]{labels2[txtSound], labels2[txtMusic], labels2[txtAbout], labels2[txtLastItem]};
            bufferGraphics.setColor(3355443);
            for (int i6 = 0; i6 < labels.length; i6++) {
                bufferGraphics.fillRoundRect(10 * screenWidth / 240, i + i4 * (i6 + 1) - lineHeight, screenWidth - 15 * screenWidth / 240, lineHeight, 5, 5);
            }
            drawFooter(bufferGraphics);
        } else {
            graphics.drawImage(background, 0, 0, 20);
            drawHeader(graphics);
            for (int i8 = 0; i8 < labels.length; i8++) {
                int i9;
                int i10;
                // Sound and music rows are placed against a point 5/240 scaled left of centre,
                // leaving the right half for the On / Off toggle drawn from the centre. The other
                // two rows are centred.
                if (i8 < 2) {
                    i9 = 8;
                    i10 = this.centerX - 5 * screenWidth / 240;
                } else {
                    i9 = 1;
                    i10 = this.centerX;
                }
                // The text sits 5/320 scaled below the baked box top. The highlight below
                // subtracts the same amount, so it lands exactly on that box.
                int i11 = i + i4 * (i8 + 1) - lineHeight + 5 * screenHeight / 320;
                if (i8 == selectedIndex) {
                    graphics.setColor(16756265);
                    graphics.fillRoundRect(10 * screenWidth / 240, i11 - 5 * screenHeight / 320, screenWidth - 15 * screenWidth / 240, lineHeight, 5, 5);
                    // selectPage is given the text colour: 0 on the highlight, 16777215 on
                    // unselected rows.
                    labelFont.selectPage(0);
                } else {
                    labelFont.selectPage(16777215);
                }
                labelFont.drawText(i10, i11, labels[i8], graphics, i9);
                boolean z2 = false;
                if (i8 == selectedIndex) {
                    z2 = true;
                }
                switch (i8) {
                    case 0:
                        drawSplitLabel(graphics, this.centerX, i11, GameScreen.settings.paused, z2);
                        break;
                    case 1:
                        drawSplitLabel(graphics, this.centerX, i11, GameScreen.settings.running, z2);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Draws the On / Off toggle starting at x i. The active word, chosen by z, is always in
     * 8405008. The other word gets 0 on a selected row and 16777215 otherwise, matching the row
     * text colours in paintItems.
     */
    public void drawSplitLabel(Graphics graphics, int i, int i2, boolean z, boolean z2) {
        int i3;
        int i4;
        if (z2) {
            if (z) {
                i3 = 0;
                i4 = 8405008;
            } else {
                i3 = 8405008;
                i4 = 0;
            }
        } else if (z) {
            i3 = 16777215;
            i4 = 8405008;
        } else {
            i3 = 8405008;
            i4 = 16777215;
        }
        // The whole "On / Off" string is drawn in i4 first, then "Off" is drawn again over its own
        // position in i3, so On ends up in i4 and Off in i3. The overdraw must come second, and
        // both calls must use the same font and anchor so the two copies of "Off" overlap exactly.
        labelFont.selectPage(i4);
        labelFont.drawText(i, i2, new StringBuffer().append(labels2[txtOn]).append(" / ").append(labels2[txtOff]).toString(), graphics, 4);
        labelFont.selectPage(i3);
        labelFont.drawText(i + labelFont.getTextWidth(new StringBuffer().append(labels2[txtOn]).append(" / ").toString(), false), i2, labels2[txtOff], graphics, 4);
    }

    /**
     * Loads icons[i] from "/<i>.png", e.g. index 3 reads "/3.png"; valid indices are LABEL_BACK to
     * iconAltImageIndex. A load that throws is ignored and leaves the slot null, so a later call tries
     * again. A filled slot is never reloaded.
     */
    public void loadImage(int i) {
        if (icons[i] == null) {
            try {
                icons[i] = Image.createImage(new StringBuffer().append("/").append(i).append(".png").toString());
            } catch (Exception e) {
            }
        }
    }

    public void paintInfoPage(Graphics graphics) {
        if (needsRedraw) {
            needsRedraw = false;
            drawBanner(labels2[txtInfo], true);
            // Info and About have no left softkey, so an empty string is passed in its place.
            setTitles("", labels2[defaultLabelIndex]);
            drawFooter(bufferGraphics);
            menuPainter = null;
        } else {
            graphics.drawImage(background, 0, 0, 20);
            drawHeader(graphics);
            // The scroll area is inset 15/240 scaled on each side and ends 20/320 scaled above the
            // footer. At height 320 that leaves room for the down arrow, drawn 10 to 14 px below
            // the area.
            drawScrollText(graphics, labels2[txtInfoBody], 15 * screenWidth / 240, topMargin + 15 * screenHeight / 320, screenWidth - 30 * screenWidth / 240, screenHeight - (topMargin + 35 * screenHeight / 320 + bottomMargin));
        }
    }

    public void paintAboutPage(Graphics graphics) {
        if (needsRedraw) {
            needsRedraw = false;
            drawBanner(labels2[txtAbout], true);
            setTitles("", labels2[defaultLabelIndex]);
            drawFooter(bufferGraphics);
            menuPainter = null;
            return;
        }
        graphics.drawImage(background, 0, 0, 20);
        drawHeader(graphics);
        // The About body is shifted 6 px further right than the Info body; otherwise both pages
        // use the same scroll area.
        drawScrollText(graphics, labels2[txtAboutBody], 15 * screenWidth / 240 + 6, topMargin + 15 * screenHeight / 320, screenWidth - 30 * screenWidth / 240, screenHeight - (topMargin + 35 * screenHeight / 320 + bottomMargin));
    }

    /**
     * Clears the whole off-screen buffer, then places a newly created panel image 5/240 scaled in
     * from the left, just below the header, reaching down to the footer.
     */
    public void drawBanner(String str, boolean z) {
        int i = 5 * screenWidth / 240;
        int i3 = topMargin + 5 * screenHeight / 320;
        bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
        // e.g. at height 320 with headerHeight 30 and footerHeight 25: panel top 35, panel height
        // 320 - 60 = 260.
        int panelHeight = screenHeight - (i3 + bottomMargin);
        bufferGraphics.drawImage(createPanelImage(screenWidth, panelHeight, 0, z), i, i3, 20);
        setTexts(str, labels2[txtBannerSubtitle]);
    }

    public void drawScrollText(Graphics graphics, String str, int i, int i2, int i3, int i4) {
        // The painter keeps the scroll position. Pages set menuPainter to null when entered, so
        // the text starts again from the top.
        if (menuPainter == null) {
            menuPainter = labelFont.reload();
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        menuPainter.selectPage(16777215);
        menuPainter.drawTextLine(i, i2, str, graphics, i3, i4, 20);
        // Up arrow when there is text above
        if (menuPainter.canMoveBack()) {
            graphics.setColor(16777215);
            // Five rows widening 1, 3, 5, 7, 9 px from a tip 5 px above the text area, centred on
            // the area's middle.
            for (int i5 = 0; i5 < 5; i5++) {
                graphics.drawLine(i + i3 / 2 - i5, i2 - 5 + i5, i + i3 / 2 + i5, i2 - 5 + i5);
            }
        }
        // Down arrow when there is text below
        if (menuPainter.canMoveForward()) {
            graphics.setColor(16777215);
            // Five rows narrowing from 9 to 1 px, starting 10 px below the text area, so the tip
            // points down.
            for (int i6 = 0; i6 < 5; i6++) {
                graphics.drawLine(i + i3 / 2 - (4 - i6), i2 + i4 + 10 + i6, i + i3 / 2 + (4 - i6), i2 + i4 + 10 + i6);
            }
        }
    }

    public void handleInput() {
        switch (GameScreen.pendingState) {
            case 400:
                switch (GameScreen.stateTimer) {
                    case 40010:
                        updateOptions();
                        return;
                    case 40020:
                        // While menuState is 7 and subState is 3, pendingAction decides: -1 leaves
                        // the Info page for state 12 with menu music, and any other value only
                        // sets menuState to 8. Back and scroll handling are skipped in that case.
                        if (menuState == 7 && subState == 3) {
                            switch (pendingAction) {
                                case -1:
                                    GameScreen.setState(12);
                                    playMenuMusic();
                                    needsRedraw = true;
                                    menuState = 8;
                                    menuPainter = null;
                                    menuState = -1;
                                    return;
                                default:
                                    menuState = 8;
                                    return;
                            }
                        } else {
                            handleBackInput();
                            // Scroll keys act only here, so menuPainter must already have been
                            // created by drawScrollText. Each call moves one step at most, and the
                            // back key wins if both are reported.
                            if (GameScreen.keys(8196, 1)) {
                                menuPainter.moveBack(1);
                                return;
                            } else {
                                if (GameScreen.keys(33024, 1)) {
                                    menuPainter.moveForward(1);
                                    return;
                                }
                                return;
                            }
                        }
                    case 40030:
                        // Same rule as the Info page, but -1 returns to the settings list (40010)
                        // instead of state 12.
                        if (menuState == 7 && subState == 3) {
                            switch (pendingAction) {
                                case -1:
                                    GameScreen.stateTimer = 40010;
                                    needsRedraw = true;
                                    menuPainter = null;
                                    menuState = -1;
                                    return;
                                default:
                                    menuState = 8;
                                    return;
                            }
                        } else {
                            handleBackInput();
                            if (GameScreen.keys(8196, 1)) {
                                menuPainter.moveBack(1);
                                return;
                            } else {
                                if (GameScreen.keys(33024, 1)) {
                                    menuPainter.moveForward(1);
                                    return;
                                }
                                return;
                            }
                        }
                    // Any unknown sub-page under state 400 falls back to the settings list and
                    // forces its buffer to be rebuilt.
                    default:
                        GameScreen.stateTimer = 40010;
                        needsRedraw = true;
                        return;
                }
            default:
                return;
        }
    }

	//
	// Handles input on the options page
	//
	public void updateOptions() {
		if (pollDialog() > -1) {
			// Setting the answer back to -2 consumes it, so the same dialog answer is not acted on
			// again next frame.
			actionTimer = -2;
			isBusy = false;
			// Settings and progress are reset before saving, so the stored record holds the values
			// set just above.
			if (dialogChoice == 1) {
				GameScreen.settings.paused = false;
				GameScreen.settings.running = true;
				Track.flags = 65793L;
				Car.unlockMask = 1;
				saveSettings();
				GameScreen.getInstance().buffer = null;
				RecordStoreUtil.deleteRecordStore("RDO_CAREER_SAVE");
			}
			needsRedraw = true;
		} else {
			// While a message is busy, no input is read this frame.
			if (isBusy) {
				return;
			}
			// A choice sets transitionState to -2, and the page is only left when the transition
			// reaches state 7 at step 3. chosenIndex must not change in between, because it picks
			// the target here.
			if (menuState == 7 && subState == 3) {
				menuState = -1;
				switch (pendingAction) {
				case -1:
					GameScreen.setState(12);
					playMenuMusic();
					needsRedraw = true;
					menuState = 8;
					break;
				case 2:
					GameScreen.stateTimer = 40030;
					needsRedraw = true;
					break;
				default:
					menuState = 8;
					break;
				}
				return;
			}
			if (GameScreen.keys(1114144, 1)) {
				pendingAction = selectedIndex;
				switch (selectedIndex) {
				case 0:
					GameScreen.settings.paused = !GameScreen.settings.paused;
					if (GameScreen.settings.paused) {
						// The argument is always false here, because music was just switched on.
						SoundManager.setEnabled(!GameScreen.settings.paused);
						SoundManager.play("Selected.mid", "audio/midi", false);
					}
					break;
				case 1:
					GameScreen.settings.running = !GameScreen.settings.running;
					break;
				case 2:
					menuState = -2;
					break;
				case 3:
					// The answer is read at the top of this method on a later frame.
					openMenu(labels2[TEXT_RESET_QUESTION], new String[]{labels2[NO], labels2[YES]}, bodyFont);
					break;
				default:
					break;
				}
			} else if (GameScreen.keys(20560, 1)) {
				// Left or right flips the selected switch
				switch (selectedIndex) {
				case 0:
					GameScreen.settings.paused = !GameScreen.settings.paused;
					if (GameScreen.settings.paused) {
						SoundManager.setEnabled(!GameScreen.settings.paused);
						SoundManager.play("Selected.mid", "audio/midi", false);
					}
					break;
				case 1:
					GameScreen.settings.running = !GameScreen.settings.running;
					break;
				default:
					break;
				}
			}
			handleBackInput();
			moveSelection();
		}
	}

	//
	// Handles input on the career pages
	//
	public void updateCareer() {
		processText();
		switch (GameScreen.pendingState) {
		case 300:
			switch (GameScreen.stateTimer) {
			case 30010:
				updateCareerMenu();
				break;
			case 30020:
				if (menuState == 7 && subState == 3) {
					switch (pendingAction) {
					case -1:
						GameScreen.stateTimer = 30010;
						needsRedraw = true;
						menuState = -1;
						break;
					case 0:
						GameScreen.stateTimer = 30022;
						needsRedraw = true;
						menuState = -1;
						break;
					default:
						menuState = 8;
						break;
					}
					return;
				}
				if (menuState == 6) {
					// A result of 0 means nothing new. -1 is a failure, 1 means still waiting, and
					// 4 means the data arrived. On 4, chosenIndex 0 leads to the detail page once
					// the transition ends.
					byte result = pollRequest();
					if (result != 0) {
						switch (result) {
						case -1:
							openMenu(labels2[TEXT_REQUEST_FAILED], new String[]{labels2[LABEL_PROMPT]}, bodyFont);
							requestStatus = 0;
							break;
						case 1:
							animateProgress();
							break;
						case 4:
							isBusy = false;
							pendingAction = 0;
							menuState = -2;
							requestStatus = 0;
							break;
						default:
							break;
						}
						// This break leaves the sub-page switch, so while a result is pending, no
						// dialog or key input is handled this frame.
						break;
					}
					if (pollDialog() > -1) {
						actionTimer = -2;
					} else if (!isBusy) {
						if (GameScreen.keys(1114144, 1)) {
							// Careers are loaded by a slot number counted from 1.
							showSection(scrollIndex + 1);
							openMenu(labels2[TEXT_PLEASE_WAIT], null, bodyFont);
						} else if (GameScreen.keys(2621440, 1)) {
							pendingAction = -1;
							menuState = -2;
						} else {
							handleScrollKeys();
						}
					}
				}
				break;
			case 30022:
				{
					if (menuState == 7 && subState == 3) {
						switch (pendingAction) {
						case -1:
							GameScreen.stateTimer = 30020;
							needsRedraw = true;
							menuState = -1;
							break;
						default:
							menuState = 8;
							break;
						}
						return;
					}
					handleBackInput();
					handleScrollKeys();
					break;
				}
			case 30030:
				if (pollDialog() > -1) {
					actionTimer = -2;
					break;
				}
				if (!isBusy) {
					if (GameScreen.keys(1048576, 1)) {
						// This drops the last character of enteredText and keeps the rest as the
						// name. A one-character entry therefore leaves an empty name, which the
						// check below rejects.
						choices[0] = inputText.substring(0, inputText.length() - 1);
						if (choices[0].equals("")) {
							openMenu(labels2[TEXT_NAME_EMPTY], new String[]{labels2[LABEL_PROMPT]}, bodyFont);
						} else {
							GameScreen.stateTimer = 30031;
							needsRedraw = true;
							PlayerSave.defaultName = choices[0];
						}
					} else if (GameScreen.keys(2621440, 1)) {
						GameScreen.stateTimer = 30010;
						needsRedraw = true;
					} else if (GameScreen.keys(41220, 1)) {
						textInputActive = true;
					}
				}
				break;
			case 30031:
				{
					byte result = pollRequest();
					if (result != 0) {
						switch (result) {
						case -1:
							openMenu(labels2[TEXT_NAME_FAILED], new String[]{labels2[LABEL_PROMPT]}, bodyFont);
							requestStatus = 0;
							break;
						case 1:
							animateProgress();
							break;
						case 5:
							isBusy = false;
							textInputActive = false;
							openMenu(labels2[TEXT_DONE], new String[]{labels2[LABEL_PROMPT]}, bodyFont);
							requestStatus = 0;
							break;
						default:
							break;
						}
						break;
					}
					if (pollDialog() > -1) {
						// After a rejected slot the page stays open so another slot can be chosen.
						// Only a usable slot returns to the career menu.
						if (highScores[scrollIndex] != 0) {
							GameScreen.stateTimer = 30010;
							needsRedraw = true;
						}
						actionTimer = -2;
						break;
					}
					if (!isBusy) {
						if (GameScreen.keys(1114144, 1)) {
							// A slotStatus of 0 marks a slot that cannot take a new career. The
							// slot number passed on below counts from 1, while slotIndex counts
							// from 0.
							if (highScores[scrollIndex] == 0) {
								openMenu(labels2[TEXT_NAME_REJECTED], new String[]{labels2[LABEL_PROMPT]}, bodyFont);
							} else {
								showHighScore(scrollIndex + 1);
								openMenu(labels2[TEXT_PLEASE_WAIT], null, bodyFont);
							}
							textInputActive = false;
						} else if (GameScreen.keys(2621440, 1)) {
							GameScreen.stateTimer = 30010;
							needsRedraw = true;
							textInputActive = false;
						} else {
							handleScrollKeys();
						}
					}
					break;
				}
			case 30040:
				updateRankingMenu();
				break;
			case 30042:
			case 30044:
				{
					if (menuState == 7 && subState == 3) {
						switch (pendingAction) {
						case -1:
							GameScreen.stateTimer = 30040;
							needsRedraw = true;
							menuState = -1;
							break;
						default:
							menuState = 8;
							break;
						}
						return;
					}
					handleBackInput();
					// Left or right switches between the two ranking pages
					if (GameScreen.keys(20480, 1)) {
						switch (GameScreen.stateTimer) {
						case 30042:
							GameScreen.stateTimer = 30044;
							needsRedraw = true;
							break;
						case 30044:
							GameScreen.stateTimer = 30042;
							needsRedraw = true;
							break;
						default:
							break;
						}
					}
					handleScrollKeys();
					break;
				}
			case 30050:
				{
					byte result = pollRequest();
					if (result != 0) {
						switch (result) {
						case -1:
							openMenu(labels2[TEXT_UPLOAD_FAILED], new String[]{labels2[LABEL_PROMPT]}, bodyFont);
							uploadStep = 0;
							requestStatus = 0;
							break;
						case 1:
							animateProgress();
							break;
						case 5:
							// A finished request only counts while uploadStep is 1 or 2. A result
							// of 5 in any other step is ignored.
							if (uploadStep != 1 && uploadStep != 2) {
								break;
							}
							// Step 1 moves on to step 2 while more pages remain, and the request
							// keeps running. The upload only ends after step 2, or when step 1 has
							// nothing more to send.
							if (uploadStep != 2 && tryResumeCareer()) {
								uploadStep = 2;
								break;
							}
							isBusy = false;
							// This stays false so the finished page is not rebuilt underneath the
							// "done" message.
							needsRedraw = false;
							openMenu(labels2[TEXT_DONE], new String[]{labels2[LABEL_PROMPT]}, bodyFont);
							requestStatus = 0;
							uploadStep = 0;
							break;
						default:
							break;
						}
						break;
					}
					if (pollDialog() > -1) {
						needsRedraw = true;
						GameScreen.stateTimer = 30010;
						actionTimer = -2;
					}
					break;
				}
			default:
				GameScreen.stateTimer = 30010;
				needsRedraw = true;
				break;
			}
			break;
		default:
			break;
		}
	}

	//
	// Paints the current career page
	//
	public void paintCareer(Graphics graphics) {
		switch (GameScreen.pendingState) {
		case 300:
			switch (GameScreen.stateTimer) {
			case 30010:
				paintCareerMenu(graphics);
				break;
			case 30020:
			case 30022:
			case 30031:
			case 30042:
			case 30044:
				paintList(graphics);
				paintMenu2(graphics);
				break;
			case 30030:
				paintNameEntry(graphics);
				paintMenu2(graphics);
				break;
			case 30040:
				paintRankingMenu(graphics);
				paintMenu2(graphics);
				break;
			case 30050:
				// An upload starts from the career menu, so that menu stays painted under its
				// message.
				paintCareerMenu(graphics);
				paintMenu2(graphics);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	private void paintNameEntry(Graphics graphics) {
		int topMargin = this.topMargin;
		// Rows are spread over the height left after header, footer and a margin of 30 per 320
		// pixels. For example, a 320-high screen with a 40 header and a 40 footer gives (320 - 80
		// - 30) / 4 = 52.
		int spacing = (screenHeight - (topMargin + bottomMargin) - 30 * screenHeight / 320) / 4;
		// The field is wide enough for twelve "W" characters plus 2 pixels.
		int fieldWidth = bodyFont.getTextWidth("W", false) * 12 + 2;
		// The first frame builds the static page in the buffer and starts text entry with an empty
		// field. Later frames only draw the buffer, the field and the overlays.
		if (needsRedraw) {
			needsRedraw = false;
			drawBanner(labels2[TEXT_CAREER], false);
			setTitles(labels2[cancelLabelIndex2], labels2[defaultLabelIndex]);
			labels = new String[]{labels2[TEXT_NEW_CAREER]};
			paintMenuItems(graphics, labels, topMargin + spacing, spacing);
			bodyFont.selectPage(16777215);
			bodyFont.drawText(screenWidth / 2, topMargin + spacing * 2 + 20 * screenHeight / 320, labels2[TEXT_NAME_HINT], bufferGraphics, 1);
			drawFooter(bufferGraphics);
			choices = new String[]{""};
			readText(-1, choices[0], false);
			return;
		}
		paintMenuItems(graphics, null, topMargin + spacing, spacing);
		drawField(graphics, screenWidth / 2, topMargin + spacing * 2 + bodyFont.getLineHeight() + 30 * screenHeight / 320, fieldWidth, true, inputText);
		paintBottomBar(graphics, 10, 10);
		drawHeader(graphics);
	}

	private void updateCareerMenu() {
		if (menuState == 7 && subState == 3) {
			menuState = -1;
			switch (pendingAction) {
			case -1:
				GameScreen.setState(12);
				playMenuMusic();
				needsRedraw = true;
				menuState = 8;
				break;
			case 0:
				GameScreen.stateTimer = 30020;
				needsRedraw = true;
				break;
			case 2:
				GameScreen.stateTimer = 30040;
				needsRedraw = true;
				break;
			default:
				menuState = 8;
				break;
			}
			return;
		}
		if (GameScreen.keys(1114144, 1)) {
			pendingAction = selectedIndex;
			switch (selectedIndex) {
			case 0:
				menuState = -2;
				break;
			case 1:
				GameScreen.stateTimer = 30030;
				needsRedraw = true;
				break;
			case 2:
				menuState = -2;
				break;
			case 3:
				GameScreen.stateTimer = 30050;
				// The wait message is shown before the upload starts, and the results are read in
				// sub-page 30050.
				openMenu(labels2[TEXT_PLEASE_WAIT], null, bodyFont);
				startCareer();
				break;
			default:
				break;
			}
		}
		handleBackInput();
		moveSelection();
	}

	private void updateRankingMenu() {
		if (menuState == 7 && subState == 3) {
			switch (pendingAction) {
			case -1:
				GameScreen.stateTimer = 30010;
				needsRedraw = true;
				menuState = -1;
				break;
			case 0:
				GameScreen.stateTimer = 30042;
				needsRedraw = true;
				menuState = -1;
				break;
			case 1:
				GameScreen.stateTimer = 30044;
				needsRedraw = true;
				menuState = -1;
				break;
			default:
				menuState = 8;
				break;
			}
			return;
		}
		if (menuState == 6) {
			// Entry 0 asks for ranking 5 and entry 1 for ranking 6. When the result 4 arrives,
			// chosenIndex picks the page to open. Any other entry leaves the page without a
			// request.
			byte result = pollRequest();
			if (result != 0) {
				switch (result) {
				case -1:
					openMenu(labels2[TEXT_REQUEST_FAILED], new String[]{labels2[LABEL_PROMPT]}, bodyFont);
					requestStatus = 0;
					break;
				case 1:
					animateProgress();
					break;
				case 4:
					isBusy = false;
					menuState = -2;
					requestStatus = 0;
					break;
				default:
					break;
				}
			} else if (pollDialog() > -1) {
				actionTimer = -2;
			} else if (!isBusy) {
				if (GameScreen.keys(1114144, 1)) {
					pendingAction = selectedIndex;
					if (selectedIndex == 0) {
						requestRanking(5);
					} else if (selectedIndex == 1) {
						requestRanking(6);
					} else {
						menuState = -2;
					}
					openMenu(labels2[TEXT_PLEASE_WAIT], null, bodyFont);
				} else if (GameScreen.keys(2621440, 1)) {
					pendingAction = -1;
					menuState = -2;
				} else {
					moveSelection();
				}
			}
		}
	}

	//
	// Grows the "<<<<>>>>" waiting indicator step by step
	//
	private void animateProgress() {
		// The counter advances on every call, and (animationTick % 12) / 2 runs 0 to 5, so each
		// size shows for two calls over a cycle of twelve. For example, a tick of 7 gives 3 steps,
		// which turns "<<<<>>>>" into ten "<" and ten ">".
		int steps = animationTick++ % 12 / 2;
		animatedText = "<<<<>>>>";
		for (int step = 0; step < steps; step++) {
			animatedText = new StringBuffer().append("<<").append(animatedText).toString();
			animatedText = new StringBuffer().append(animatedText).append(">>").toString();
		}
	}

	private void paintCareerMenu(Graphics graphics) {
		int topMargin = this.topMargin;
		int spacing = (screenHeight - (topMargin + bottomMargin) - 30 * screenHeight / 320) / 4;
		if (needsRedraw) {
			textInputActive = false;
			needsRedraw = false;
			drawBanner(labels2[TEXT_CAREER], false);
			setTitles(labels2[backIndex], labels2[defaultLabelIndex]);
			labels = new String[]{labels2[TEXT_CONTINUE_CAREER], labels2[TEXT_NEW_CAREER], labels2[TEXT_RANKINGS], labels2[TEXT_UPLOAD]};
			paintMenuItems(graphics, labels, topMargin, spacing);
			drawFooter(bufferGraphics);
			return;
		}
		paintMenuItems(graphics, null, topMargin, spacing);
		drawHeader(graphics);
	}

	private void paintRankingMenu(Graphics graphics) {
		int topMargin = this.topMargin;
		int spacing = (screenHeight - (topMargin + bottomMargin) - 30 * screenHeight / 320) / 4;
		if (needsRedraw) {
			needsRedraw = false;
			drawBanner(labels2[TEXT_CAREER], false);
			setTitles(labels2[backIndex], labels2[defaultLabelIndex]);
			labels = new String[]{labels2[TEXT_RANKING_FIRST], labels2[TEXT_RANKING_SECOND]};
			paintMenuItems(graphics, labels, topMargin + spacing, spacing);
			drawFooter(bufferGraphics);
			return;
		}
		paintMenuItems(graphics, null, topMargin + spacing, spacing);
		drawHeader(graphics);
	}

	//
	// With items given, draws them into the buffer; with null, draws the
	// buffer and highlights the selected entry of menuItems
	//
	private void paintMenuItems(Graphics graphics, String[] items, int top, int spacing) {
		int x = centerX;
		// Sizes are scaled from a 240 by 320 layout. For example, 10 * screenWidth / 240 is 10
		// pixels at a width of 240, with integer division truncating.
		int rowHeight = labelFont.getLineHeight() + 10 * screenHeight / 320;
		int unused = 0;
		if (items != null) {
			clearMarquee();
			int[] xs = new int[items.length];
			int[] ys = new int[items.length];
			int[] offsets = new int[items.length];
			int[] widths = new int[items.length];
			for (int index = 0; index < items.length; index++) {
				// Each row's bottom edge sits at top + spacing * (index + 1). For example, top 40,
				// spacing 52 and rowHeight 30 put row 0 at y = 62.
				int rowY = top + spacing * (index + 1) - rowHeight;
				bufferGraphics.fillRoundRect(10 * screenWidth / 240, rowY, screenWidth - 15 * screenWidth / 240, rowHeight, 5, 5);
				xs[index] = x;
				ys[index] = rowY + 5 * screenHeight / 320;
				offsets[index] = 0;
				widths[index] = screenWidth - 25 * screenWidth / 240;
			}
			initMarquee(items, xs, ys, widths, labelFont, offsets);
			return;
		}
		// The null path draws the buffer first and relies on menuItems from an earlier call with
		// items. Anchor 20 is TOP | LEFT.
		graphics.drawImage(background, 0, 0, 20);
		for (int index = 0; index < labels.length; index++) {
			int rowY = top + spacing * (index + 1) - rowHeight + 5 * screenHeight / 320;
			if (index == selectedIndex) {
				graphics.setColor(16756265);
				graphics.fillRoundRect(10 * screenWidth / 240, rowY - 5 * screenHeight / 320, screenWidth - 15 * screenWidth / 240, rowHeight, 5, 5);
				paintMarquee(graphics, index);
			} else {
				graphics.setColor(3355443);
				graphics.fillRoundRect(10 * screenWidth / 240, rowY - 5 * screenHeight / 320, screenWidth - 15 * screenWidth / 240, rowHeight, 5, 5);
				labelFont.selectPage(16777215);
				graphics.setClip(10 * screenWidth / 240, rowY - 5 * screenHeight / 320, screenWidth - 15 * screenWidth / 240, rowHeight);
				labelFont.drawText(15 * screenWidth / 240, rowY, labels[index], graphics, 4);
				// The clip is restored to the full screen so later drawing is not cut to this row.
				graphics.setClip(0, 0, screenWidth, screenHeight);
			}
		}
	}

    // Screen painting and menu state handling.
    public void paintStateScreen(Graphics g)
    {
        // Only the ARROW0 slot is checked. If that image fails to load, the slot stays null and
        // the whole ARROW0..ARROW3 range is retried on every paint. Each index i is read from "/"
        // + i + ".png".
        if (icons[ARROW0] == null)
            {

                for (int i = ARROW0; i <= iconSlotH; i++)
                {
                    try
                    {
                        icons[i] = Image.createImage("/" + i + ".png");
                    }
                    catch (Exception e)
                    {
                        // a missing image is left empty
                    }
                }
            }
        stateSwitch:
        switch (GameScreen.pendingState)
        {

            case 100:
                // Only IMAGE_LAST is checked, so a failed last image makes the whole
                // IMAGE_FIRST..IMAGE_LAST range load again on each frame of state 100.
                if (icons[IMAGE_LAST] == null)
                {

                    for (int i = IMAGE_FIRST; i <= IMAGE_LAST; i++)
                    {
                        try
                        {
                            icons[i] = Image.createImage("/" + i + ".png");
                        }
                        catch (Exception e)
                        {
                            // a missing image is left empty
                        }
                    }
                }
                switch (GameScreen.stateTimer)
                {
                    case 10020:
                        choices = new String[]
                                     {
                                     PlayerSave.defaultName, PlayerSave.defaultRegion
                                     };
                        setTitles(labels2[cancelLabelIndex2], labels2[defaultLabelIndex]);
                        needsRedraw = true;
                        GameScreen.stateTimer++;
                        // A null layoutRects means no split layout applies on the intro screen.
                        // Selection starts at the first entry.
                        layoutRects = null;
                        playerData.selectedCar = 0;
                        break;

                    case 10021:
                    case 10022:
                        paintMainScreen(g);
                        paintMenu2(g);
                        break;
                }
                break;

            case 101:
                switch (GameScreen.stateTimer)
                {
                    case 10110:
                    case 10121:
                        break stateSwitch;

                    case 10120:
                        GameScreen.stateTimer++;
                        break stateSwitch;
                    case 10210:
                        paintDetail(g);
                        break stateSwitch;

                    case 101140:
                        GameScreen.returnState = 101150;
                        GameScreen.stateTimer++;
                        // The right soft-key text is left empty once at least one race has been
                        // run.
                        setTitles(labels2[backIndex], playerData.reputation > 0 ? "" : labels2[defaultLabelIndex]);
                        arrowHalfHeight = 0;
                        arrowWidth2 = 0;
                        needsRedraw = true;
                        // The four layout heights always add up to screenHeight: topMargin, a
                        // fixed share, the remainder, then bottomMargin. At screenHeight 240, 155
                        // * 240 / 320 gives 116 after integer division.
                        layoutRects = new int[]
                                      {
                                      topMargin, 155 * screenHeight / 320, screenHeight - 155 * screenHeight / 320 - topMargin - bottomMargin,
                                      bottomMargin
                                      };
                        difficulty = 0;
                        break stateSwitch;
                    case 101141:
                        paintMain(g);
                        break stateSwitch;

                    case 101150:
                        {
                            GameScreen.stateTimer++;
                            setTitles(labels2[cancelLabelIndex2], labels2[defaultLabelIndex]);

                            sprites = career.findTeams(difficulty + 1, 4);
                            labels = new String[sprites.length];
                            animations = new Car[sprites.length];
                            for (int i = 0; i < sprites.length; i++)
                            {
                                TeamMember curTeam;
                                labels[i] = (curTeam = sprites[i]).name;
                                // When year is 0, each found driver's stage is copied from the
                                // team entry at its id before display.
                                if (career.year == 0)
                                    curTeam.stage = career.teams[curTeam.id].stage;
                                // The car value is shifted right by 8, so only its upper bits
                                // reach Car3D. For example, 0x0305 gives 3.
                                animations[i] = new Car(curTeam.car >> 8);
                            }

                            needsRedraw = true;
                            // setTexts above already zeroed selectedIndex2. This assignment keeps
                            // it 0 after findTeams and the Car3D setup.
                            selectedIndex = 0;
                            openMenu(labels2[chooseIndex],
                                     new String[]
                                     {
                                     labels2[defaultLabelIndex]
                                     }, bodyFont);
                            isBusy = false;
                            // Same split as 101140, with a share of 135/320. At height 320 that is
                            // 135 px, and the third entry takes what is left after the margins.
                            layoutRects = new int[]
                                          {
                                          topMargin, 135 * screenHeight / 320, screenHeight - (135 * screenHeight / 320) - topMargin - bottomMargin,
                                          bottomMargin
                                          };
                        }
                        break;
                    case 101151:
                        break;
                    // Any sub-state of 101 not listed is forced back to 10120. That state then
                    // steps to 10121, which paints nothing.
                    default:
                        GameScreen.stateTimer = 10120;
                        break stateSwitch;
                }
                // Only 101150 and 101151 reach here, through a plain break. Every other sub-state
                // of 101 leaves with break stateSwitch and skips this car-selection and menu
                // paint.
                paintCarSelection(g);
                paintMenu2(g);
                break;

            case 102:
                switch (GameScreen.stateTimer)
                {
                    case 10100:
                    case 10200:
                    case 10201:
                        paintSummary(g);
                        paintMenu2(g);
                        break stateSwitch;
                    case 10202:
                        GameScreen.stateTimer++;
                        openMenu(labels2[exitIndex],
                                 new String[]
                                 {
                                 labels2[NO],
                                 labels2[YES]
                                 }, bodyFont);
                        // The summary is painted once, through bufferGraphics, on the frame that
                        // opens the menu. 10203 then only copies background and draws the menu
                        // each frame.
                        paintSummary(bufferGraphics);
                        break stateSwitch;
                    case 10203:
                        g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
                        paintMenu2(g);
                        break stateSwitch;
                    case 10204:
                        GameScreen.stateTimer++;
                        openMenu(labels2[confirmIndex],
                                 new String[]
                                 {
                                 labels2[NO],
                                 labels2[YES]
                                 }, bodyFont);
                        paintSummary(bufferGraphics);
                        break;
                    case 10205:
                        break;
                    case 10210:
                        paintDetail(g);
                        paintMenu2(g);
                        break stateSwitch;

                    case 10220:
                        drawTrackSelect(g);
                        break stateSwitch;
                    case 10222:
                        GameScreen.stateTimer++;
                        openMenu(labels2[trackConfirmIndex],
                                 new String[]
                                 {
                                 labels2[NO],
                                 labels2[YES]
                                 }, bodyFont);
                        drawTrackSelect(bufferGraphics);
                    // 10222 falls through on purpose. The confirmation menu opens and the track
                    // screen is painted through bufferGraphics, then the same frame goes on to
                    // draw background and the menu. 10223 then repeats only that cheap part.
                    case 10223:
                        g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
                        paintMenu2(g);
                        break stateSwitch;

                    case 10230:
                        setTitles(labels2[leftHeaderKeyIndex], labels2[defaultLabelIndex]);
                        loadCars(true);
                        loadCarPreview(-1);
                        // The three-entry layout also sums to screenHeight: topMargin, the body,
                        // bottomMargin.
                        layoutRects = new int[]
                                      {
                                      topMargin, screenHeight - (topMargin) - bottomMargin, bottomMargin
                                      };
                        GameScreen.stateTimer++;
                        break stateSwitch;
                    case 10231:
                        paintStatBars(g);
                        break stateSwitch;
                    case 10232:
                        GameScreen.stateTimer++;
                        layoutRects = new int[]
                                      {
                                      topMargin, screenHeight - (topMargin) - bottomMargin, bottomMargin
                                      };
                        if (GameScreen.settings.muted)
                        {
                            openMenu(labels2[changeColorIndex],
                                     new String[]
                                     {
                                     labels2[NO],
                                     labels2[YES]
                                     }, bodyFont);
                        } else
                        {
                            boolean unlocked = false;
                            // A null carIds counts as no match. Entries are compared with
                            // selectedIndex2 + 1, so they hold 1-based car numbers. A match shows
                            // only the lockedIndex notice with a single OK; with unlockAll the
                            // check is skipped.
                            if (playerData.carIds !=
                                    null)
                                {
                                    for (int i = 0; i < playerData.carIds.length; i++)
                                    {
                                        if ((playerData.carIds[i] != 0) && (playerData.carIds[i] == selectedIndex + 1))
                                        {
                                            unlocked = true;
                                            break;
                                        }
                                    }
                                }
                            if (unlocked)
                            {
                                openMenu(labels2[lockedIndex],
                                         new String[]
                                         {
                                         labels2[LABEL_PROMPT]
                                         }, bodyFont);
                            } else
                            {
                                openMenu(labels2[changeColorIndex],
                                         new String[]
                                         {
                                         labels2[NO],
                                         labels2[YES]
                                         }, bodyFont);
                            }
                        }
                        loadCars(true);
                    // 10232 falls through on purpose, so the frame that opens the menu also paints
                    // the stat bars and the menu.
                    case 10233:
                        paintStatBars(g);
                        paintMenu2(g);
                        break stateSwitch;
                    case 10240:
                        GameScreen.stateTimer++;
                        labels = new String[]
                                 {
                                 labels2[fieldLabel1Index] + ": ",
                                 labels2[fieldLabel2Index] + ": "
                                 };
                        needsRedraw = true;
                        scrollIndex = 0;
                        dataType = 0;
                    // 10240 falls through after resetting the labels, scroll and data type, so the
                    // first frame paints at once.
                    case 10241:
                        paintDetail2(g);
                        break stateSwitch;

                    case 10242:
                        GameScreen.stateTimer++;
                        openMenu(labels2[noticeLabelIndex],
                                 new String[]
                                 {
                                 labels2[NO],
                                 labels2[YES]
                                 }, bodyFont);
                        paintDetail2(bufferGraphics);
                    // 10242 falls through like 10222: set up the menu, paint the detail view
                    // through bufferGraphics, then draw background and menu in the same frame.
                    case 10243:
                        g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
                        paintMenu2(g);
                        break stateSwitch;

                    case 10260:
                        GameScreen.stateTimer++;
                        if (upgradeBought)
                        {
                            openMenu(labels2[pressAnyIndex] + labels2[noticeIndex],
                                     new String[]
                                     {
                                     labels2[LABEL_PROMPT]
                                     }, bodyFont);
                        }
                        paintSummary(bufferGraphics);
                    // 10260 falls through even when hasEdits is false and no menu is opened. The
                    // summary is still painted through bufferGraphics, and background and the menu
                    // are drawn.
                    case 10261:
                        g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
                        paintMenu2(g);
                        break stateSwitch;
                    default:
                        break stateSwitch;
                }
                // Only 10204 and 10205 reach this shared paint, through a plain break. The other
                // sub-states of 102 leave with break stateSwitch.
                g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
                paintMenu2(g);
                break;

            case 104:
              {
                  switch (GameScreen.stateTimer)
                  {
                      case 1009:
                          paintStats(g);
                          break;

                      case 10401:

                          // The level card is built only on the first frame after needsRedraw is
                          // set. Later frames reuse it and only paint the grid and header.
                          if (needsRedraw)
                          {
                              drawLevelCard(career.getCurrentEvent());
                              needsRedraw = false;
                          }

                          // The grid position scales from a 240x320 reference. At 240x320 it lands
                          // at x = 10 and y = topMargin + 131.
                          paintGrid(g, 10 * screenWidth / 240,
                                    topMargin + (116 * screenHeight / 320) + (15 * screenHeight / 320));
                          drawHeader(g);
                          break;

                      case 10402:
                          if (needsRedraw)
                          {
                              drawResultScreen(career.getCurrentGame());
                              needsRedraw = false;
                          }

                          // The y offset leaves room for five label lines, each 3 px taller than
                          // the label font, plus one small-font line and 28/320 of the height,
                          // then the same 15/320 gap as 10401.
                          paintGrid(g, 10 * screenWidth / 240,
                                    topMargin + ((labelFont.getLineHeight() + 3) * 5 + smallFont.getLineHeight() + (28 * screenHeight / 320)) +
                                    (15 * screenHeight / 320));
                          drawHeader(g);
                          paintMenu2(g);
                          break;

                      case 10403:

                          GameScreen.stateTimer++;
                          String[] menu;
                          // The menuKeyIndex entry exists only when carPurchased is set. Without
                          // it the menu has 5 entries instead of 6, and retryKeyIndex and
                          // calendarIndex move up one position. Any code acting on the chosen
                          // index must allow for both layouts.
                          if (playerData.ownsCar)
                          {
                              menu = new String[]
                                     {
                                     labels2[saveIndex], labels2[menuKey2Index],
                                     labels2[saveKey2Index],
                                     labels2[menuKeyIndex], labels2[retryKeyIndex],
                                     labels2[calendarIndex]
                                     };
                          } else
                          {
                              menu = new String[]
                                     {
                                     labels2[saveIndex], labels2[menuKey2Index],
                                     labels2[saveKey2Index],
                                     labels2[retryKeyIndex], labels2[calendarIndex]
                                     };
                          }
                          openMenu(null, menu, bodyFont);

                          // Runs on the same frame the menu opens. Nothing is painted to g in this
                          // sub-state.
                          showChampionshipPage();

                          break;

                      case 10404:
                          g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
                          paintLoadStep(g);
                          drawHeader(g);
                          paintMenu2(g);
                          break;

                      case 10405:
                          g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
                          paintLoadStep(g);
                          drawHeader(g);
                          paintMenu2(g);
                          break;

                      case 10406:
                          paintStats(g);
                          break;

                      case 10407:
                          paintList(g);
                          break;

                      case 10408:
                          paintList(g);
                          break;

                      case 10410:
                          paintOverlay(g, (int[][])null);
                          break;

                      case 10430:
                          GameScreen.stateTimer++;
                          setTitles(labels2[backIndex], labels2[defaultLabelIndex]);
                          loadCars(false);
                          loadCarPreview(-1);

                          layoutRects = new int[]
                                        {
                                        topMargin, screenHeight - (topMargin) - bottomMargin, bottomMargin
                                        };
                          break;
                      case 10431:
                          paintStatBars(g);
                          paintMenu2(g);
                          break;
                      case 10440:
                      case 10441:
                          paintList(g);
                          paintMenu2(g);
                          break;

                      case 10450:
                      case 10451:
                      case 10550:
                          paintStats2(g);
                          paintMenu2(g);
                          break;
                      default:
                          break;
                  }
              }
              break;

            default:

                break;
        }
        // Always runs last, after every state and sub-state, so the bottom bar sits above whatever
        // the state painted.
        paintBottomBar(g, 10, 10);
    }

    /**
     * Repeats the grid and header geometry of states 10401 and 10402, keyed by loadStep instead.
     * Any other loadStep value, such as the 101150 set in 101140, paints nothing here.
     */
    public void paintLoadStep(Graphics g)
    {
        switch (GameScreen.returnState)
        {
            case 10401:

                paintGrid(g, 10 * screenWidth / 240,
                          topMargin + (116 * screenHeight / 320) + (15 * screenHeight / 320));
                drawHeader(g);
                break;

            case 10402:
                paintGrid(g, 10 * screenWidth / 240,
                          topMargin + ((labelFont.getLineHeight() + 3) * 5 + smallFont.getLineHeight() + (28 * screenHeight / 320)) +
                          (15 * screenHeight / 320));
                drawHeader(g);
                break;
            default:
                break;
        }

    }

    /**
     * Every call clears confirmed, pressState and selectedIndex2, so a caller that needs the
     * cursor position must read it before calling. For this reason 10232 does not call it before
     * using selectedIndex2.
     */
    public void setTitles(String left, String right)
    {
        confirmed = false;
        pressState = 0;
        statusText = left;
        blankText = right;
        selectedIndex = 0;
    }

    /**
     * Holds the menu and career-screen state and drives it once per frame. update() dispatches first
     * on Game.mode and then on Game.screen. Most confirmations are two-step. The handler stores
     * pendingAction and sets menuState to -2. The branch that tests for menuState 7 with subState 3
     * then acts on pendingAction. Any other pendingAction there sets menuState to 8.
     */
    /**
     * Timers are advanced before any screen logic, so a timer expiring this frame is seen by the
     * handlers below. The second switch at the end is reached only from modes 100 and 101. Modes
     * 102 and 104 and the race-result path always return.
     */
    public void updateCareerMode() {
        processText();
        switch (GameScreen.pendingState) {
            case 100:
                switch (GameScreen.stateTimer) {
                    case 10020:
                        break;
                    case 10021:
                        // A saved career exists, so this screen handles the overwrite question and
                        // the transition that follows it.
                        if (GameScreen.getInstance().buffer != null) {
                            if (pollDialog() > -1) {
                                // The quit transition ended. With pendingAction -1 the game leaves
                                // for the main menu and clears the busy state first. Otherwise the
                                // input is not consumed.
                                if (menuState == 7 && subState == 3) {
                                    switch (pendingAction) {
                                        case -1:
                                            actionTimer = -2;
                                            isBusy = false;
                                            needsRedraw = true;
                                            GameScreen.setState(12);
                                            playMenuMusic();
                                            menuState = 8;
                                            break;
                                        default:
                                            menuState = 8;
                                            break;
                                    }
                                    return;
                                }
                                if (subState == 0) {
                                    // The options were passed as No, Yes, so choice 1 is Yes. The
                                    // save is deleted here, before the next screen, so a new
                                    // career cannot later load the old bytes.
                                    if (dialogChoice == 1) {
                                        actionTimer = -2;
                                        isBusy = false;
                                        GameScreen.getInstance().buffer = null;
                                        // This key must match the one used by every Storage.save
                                        // call in this method.
                                        RecordStoreUtil.deleteRecordStore("RDO_CAREER_SAVE");
                                        if (GameScreen.settings.running) {
                                            openMenu(labels2[TXT_CAREER_DELETED], new String[]{labels2[LABEL_PROMPT]}, bodyFont);
                                        }
                                        // This moves on to the name-entry screen that follows.
                                        GameScreen.stateTimer++;
                                    } else {
                                        pendingAction = -1;
                                        menuState = -2;
                                    }
                                }
                            }
                            break;
                        }
                        // There is no save. With prompts on, the help dialog must be dismissed
                        // before moving on. With prompts off, the game advances in the same frame.
                        if (GameScreen.settings.running) {
                            if (pollDialog() > -1) {
                                GameScreen.stateTimer++;
                            }
                            break;
                        }
                        GameScreen.stateTimer++;
                        break;
                    case 10022:
                        if (pollDialog() > -1) {
                            if (scrollIndex != 0) {
                                // choiceIndex 1 or 2 names the field being edited, nameParts[0] or
                                // nameParts[1]. A value of 0 means no field, so no text entry is
                                // reopened.
                                readText(-1, choices[scrollIndex - 1], false);
                            }
                            actionTimer = -2;
                            break;
                        }
                        // While busy, no input or transition is processed on this screen.
                        if (!isBusy) {
                            updateNameEntry();
                            if (menuState == 7 && subState == 3) {
                                menuState = -1;
                                switch (pendingAction) {
                                    case -1:
                                        GameScreen.setState(12);
                                        playMenuMusic();
                                        textInputActive = false;
                                        scrollIndex = 0;
                                        needsRedraw = true;
                                        menuState = 8;
                                        break;
                                    default:
                                        {
                                            // The player's names must be copied before reset() and
                                            // before the driver name is set from firstName.
                                            GameScreen.setState(1);
                                            GameScreen.setPendingState(101);
                                            playerData.racerName = choices[0];
                                            playerData.region2 = choices[1];
                                            playerData.reset();
                                            Racer[] drivers = Racer.loadAll();
                                            // Ranks run downward from Driver.count. For example,
                                            // with Driver.count 20 and 20 drivers, drivers[0] gets
                                            // 20 and drivers[19] gets 1. The player then takes
                                            // Driver.count as well.
                                            for (int i = 0; i < drivers.length; i++) {
                                                drivers[i].rating = Racer.cachedCount - i;
                                            }
                                            playerData.rating = Racer.cachedCount;
                                            playerData.profile.racerName = playerData.racerName;
                                            GameScreen.returnState = 0;
                                            // The career images are released here. The race-result
                                            // path reloads the set only when IMG_CAREER_FIRST is
                                            // null, so this clearing is what makes them load
                                            // again.
                                            for (int index = this.carImageIndex; index <= IMAGE_LAST; index++) {
                                                icons[index] = null;
                                            }
                                            this.career.initTeams();
                                            GameScreen.stateTimer = 101140;
                                            break;
                                        }
                                }
                                return;
                            }
                            handleBackInput();
                            if (GameScreen.keys(1048576, 1)) {
                                // the edited text ends with one extra character that is cut off here
                                switch (scrollIndex) {
                                    case 1:
                                        // inputText must hold at least one character here, or
                                        // substring(0, -1) throws.
                                        choices[0] = inputText.substring(0, inputText.length() - 1);
                                        break;
                                    case 2:
                                        choices[1] = inputText.substring(0, inputText.length() - 1);
                                        break;
                                    default:
                                        break;
                                }
                                // Both the first and last name must be non-empty. Otherwise the
                                // retry dialog is shown and the career does not start.
                                if (choices[0].length() > 0 && choices[1].length() > 0) {
                                    pendingAction = selectedIndex;
                                    menuState = -2;
                                } else {
                                    openMenu(labels2[TXT_NAME_REQUIRED], new String[]{labels2[TXT_RETRY]}, bodyFont);
                                    if (scrollIndex != 0) {
                                        choices[scrollIndex - 1] = inputText.substring(0, inputText.length() - 1);
                                    }
                                }
                                textInputActive = false;
                            }
                        }
                        break;
                    default:
                        // This is the first frame in mode 100. It opens either the overwrite
                        // question or the help text, then parks on 10020. That screen does nothing
                        // here, so the dialog logic elsewhere moves it on.
                        if (GameScreen.getInstance().buffer != null) {
                            openMenu(labels2[TXT_OVERWRITE_CAREER], new String[]{labels2[NO], labels2[YES]}, bodyFont);
                        } else if (GameScreen.settings.running) {
                            openMenu(labels2[TXT_NEW_CAREER_HELP], new String[]{labels2[LABEL_PROMPT]}, bodyFont);
                        }
                        GameScreen.stateTimer = 10020;
                        break;
                }
                break;
            case 101:
                break;
            case 102:
                // Every screen in this mode returns. Control never falls through into mode 104
                // below.
                switch (GameScreen.stateTimer) {
                    case 10100:
                        if (pollDialog() > -1) {
                            // The help dialog from the default case below was shown. Its dismissal
                            // leads to the career menu.
                            GameScreen.stateTimer = 10200;
                        }
                        return;
                    case 10110:
                        {
                            // The cursor is reset before the new series list is built. Old
                            // coordinates may not fit the new rows.
                            scrollTicks = 0;
                            selectedRow = 0;
                            GameScreen.stateTimer = 10210;
                            // The season is rebuilt before drivers are assigned to its teams. Only
                            // then is the season counter raised and the series listed for the
                            // player's current team tier.
                            this.career.newSeason();
                            Racer[] drivers = Racer.loadAll();
                            TeamMember.assignParts(this.career.teams, drivers);
                            this.career.year++;
                            gridCells = this.career.loadChampionships(playerData.currentSlot.level);
                            needsRedraw = true;
                            if (GameScreen.settings.running) {
                                openMenu(labels2[TXT_SERIES_HELP], new String[]{labels2[LABEL_PROMPT]}, bodyFont);
                            }
                            return;
                        }
                    case 10200:
                        prepareCareerMenu();
                        // The menu is prepared first, so the text entry opens over the current
                        // career menu.
                        readText(-1, choices[0], false);
                        return;
                    case 10201:
                        handleMenuKeys();
                        return;
                    case 10203:
                        if (pollDialog() > -1) {
                            // Only pendingAction -1 leaves the career. It goes to the team screen
                            // 101140 with returnScreen cleared.
                            if (menuState == 7 && subState == 3) {
                                switch (pendingAction) {
                                    case -1:
                                        actionTimer = -2;
                                        GameScreen.setState(1);
                                        GameScreen.setPendingState(101);
                                        GameScreen.returnState = 0;
                                        GameScreen.stateTimer = 101140;
                                        needsRedraw = true;
                                        textInputActive = false;
                                        menuState = -1;
                                        break;
                                    default:
                                        menuState = 8;
                                        break;
                                }
                                return;
                            }
                            if (subState == 0) {
                                // With a Yes, the career is left through the transition. With a
                                // No, the dialog closes and the career menu returns.
                                if (dialogChoice == 1) {
                                    pendingAction = -1;
                                    menuState = -2;
                                    return;
                                }
                                if (dialogChoice == 0) {
                                    actionTimer = -2;
                                    GameScreen.stateTimer = 10200;
                                }
                                return;
                            }
                        }
                        return;
                    case 10205:
                        onMessage();
                        return;
                    case 10210:
                        if (menuState == 7 && subState == 3) {
                            switch (pendingAction) {
                                case -1:
                                    {
                                        menuState = -1;
                                        // The whole row under cursorRow is entered, not only the
                                        // highlighted column. The column only chooses what is
                                        // shown.
                                        playerData.setLevels(gridCells[selectedRow]);
                                        // The series must be committed before toBytes(), so the
                                        // saved bytes include the chosen series.
                                        this.career.commitSeries();
                                        GameScreen.getInstance().buffer = this.career.save();
                                        RecordStoreUtil.saveRecordStore("RDO_CAREER_SAVE", GameScreen.getInstance().buffer);
                                        selectedRow = 0;
                                        needsRedraw = true;
                                        GameScreen.setPendingState(104);
                                        break;
                                    }
                                default:
                                    menuState = 8;
                                    break;
                            }
                            return;
                        }
                        if (pollDialog() > -1) {
                            actionTimer = -2;
                            return;
                        }
                        if (isBusy) {
                            return;
                        }
                        if (GameScreen.keys(33024, 1)) {
                            // The row is clamped to 0 through seriesOptions.length - 1. Changing
                            // rows resets the column, because the new row may be shorter.
                            if (selectedRow < gridCells.length - 1) {
                                selectedRow++;
                                cursorColumn = 0;
                                needsRedraw = true;
                            }
                            return;
                        }
                        if (GameScreen.keys(8196, 1)) {
                            if (selectedRow > 0) {
                                selectedRow--;
                                cursorColumn = 0;
                                needsRedraw = true;
                            }
                            return;
                        }
                        if (GameScreen.keys(4112, 1)) {
                            if (cursorColumn > 0) {
                                cursorColumn--;
                                needsRedraw = true;
                            }
                            return;
                        }
                        if (GameScreen.keys(16448, 1)) {
                            // The column is clamped to the length of the current row.
                            if (cursorColumn < gridCells[selectedRow].length - 1) {
                                cursorColumn++;
                                needsRedraw = true;
                            }
                            return;
                        }
                        if (GameScreen.keys(1114144, 1)) {
                            // The choice is confirmed through the transition, and the series is
                            // entered in the branch above.
                            pendingAction = -1;
                            menuState = -2;
                        }
                        return;
                    case 10212:
                        if (GameScreen.keys(33024, 1)) {
                            selectedRow++;
                            return;
                        }
                        if (GameScreen.keys(8196, 1)) {
                            selectedRow--;
                            return;
                        }
                        if (GameScreen.keys(65568, 1)) {
                            // raceIndex becomes the last race covered by the last added series.
                            // For example, firstRace 3 with raceCount 2 gives 3 - 1 + 2 = 4.
                            int raceIndex = 0;
                            if (playerData.pendingItems != null) {
                                for (int j = 0; j < playerData.pendingItems.size(); j++) {
                                    Championship last = (Championship) playerData.pendingItems.lastElement();
                                    raceIndex = last.startIndex - 1 + last.period;
                                }
                            }
                            Object[] candidates = null;
                            for (; (candidates == null || candidates.length == 0) && raceIndex < 6; raceIndex++) {}
                            if (candidates != null && candidates.length > 0) {
                                int pick = selectedRow % candidates.length;
                                playerData.addLevelScore((Championship) candidates[pick]);
                                raceIndex += ((Championship) candidates[pick]).period;
                                selectedRow = 0;
                            }
                            // Six races fill a season. Once they are covered, the game returns to
                            // the series screen and starts the closing transition.
                            if (raceIndex >= 6) {
                                GameScreen.stateTimer = 10210;
                                menuState = -2;
                            }
                            return;
                        }
                        if (GameScreen.keys(1048576, 1)) {
                            // This discards every series picked so far on this screen.
                            playerData.pendingItems = null;
                        }
                        return;
                    case 10220:
                        {
                            if (menuState == 7 && subState == 3) {
                                switch (pendingAction) {
                                    case -1:
                                        GameScreen.stateTimer = 10200;
                                        menuState = -1;
                                        break;
                                    default:
                                        menuState = 8;
                                        break;
                                }
                                return;
                            }
                            handleBackInput();
                            // Confirming here goes straight to 10222 without a transition. The
                            // transition above is only reached from elsewhere.
                            if (GameScreen.keys(1114144, 1)) {
                                GameScreen.stateTimer = 10222;
                            }
                            handleScrollKeys();
                            return;
                        }
                    case 10223:
                        if (pollDialog() > -1) {
                            if (menuState == 7 && subState == 3) {
                                switch (pendingAction) {
                                    case -1:
                                        {
                                            needsRedraw = true;
                                            actionTimer = -2;
                                            // choiceIndex is zero-based, while chooseCar takes it
                                            // plus one.
                                            playerData.selectLevel(scrollIndex + 1);
                                            GameScreen.stateTimer = 10200;
                                            menuState = -1;
                                            break;
                                        }
                                    default:
                                        menuState = 8;
                                        break;
                                }
                                return;
                            }
                            if (subState == 0) {
                                // Here choice 1 (Yes) confirms and choice 0 (No) goes back to the car list,
                                // as in the other No, Yes dialogs.
                                switch (dialogChoice) {
                                    case 1:
                                        pendingAction = -1;
                                        menuState = -2;
                                        return;
                                    case 0:
                                        needsRedraw = true;
                                        actionTimer = -2;
                                        GameScreen.stateTimer = 10220;
                                        return;
                                    default:
                                        return;
                                }
                            }
                        }
                        return;
                    case 10230:
                    case 10240:
                    case 10260:
                        return;
                    case 10231:
                        onPaintList();
                        return;
                    case 10233:
                        if (pollDialog() > -1) {
                            actionTimer = -2;
                            // The upgrade is built from the bits of carCode above the low byte.
                            // The purchase is asked for with the id shifted back into that
                            // position. For example, carCode 0x0305 gives 3, and 3 << 8 gives
                            // 0x0300.
                            Car upgrade = new Car(carCode >> 8);
                            // The upgrade is bought only on Yes (item 1) and unlocked only when the purchase succeeds.
                            // upgradeBought then tells screen 10261 that a dialog is expected.
                            if (dialogChoice == 1 && playerData.buyCar(upgrade.id << 8)) {
                                Car.unlock(upgrade.id);
                                upgradeBought = true;
                            }
                            Object o = null;
                            GameScreen.stateTimer = 10230;
                        }
                        return;
                    case 10241:
                        {
                            onPaintBack();
                            handleScrollKeys();
                            return;
                        }
                    case 10243:
                        if (pollDialog() > -1) {
                            if (menuState == 7 && subState == 3) {
                                switch (pendingAction) {
                                    case -1:
                                        actionTimer = -2;
                                        // choiceIndex is zero-based, while chooseSponsor takes it
                                        // plus one.
                                        playerData.selectMember(scrollIndex + 1);
                                        prepareCareerMenu();
                                        GameScreen.stateTimer = 10200;
                                        needsRedraw = true;
                                        menuState = -1;
                                        break;
                                    default:
                                        menuState = 8;
                                        break;
                                }
                                return;
                            }
                            if (subState == 0) {
                                switch (dialogChoice) {
                                    case 1:
                                        pendingAction = -1;
                                        menuState = -2;
                                        return;
                                    case 0:
                                        needsRedraw = true;
                                        actionTimer = -2;
                                        GameScreen.stateTimer = 10240;
                                        return;
                                    default:
                                        return;
                                }
                            }
                        }
                        return;
                    case 10261:
                        // If nothing was bought, there is no dialog to wait for. The transition to
                        // 10110 is started or finished directly.
                        if (!upgradeBought) {
                            if (menuState == 7 && subState == 3) {
                                menuState = -1;
                                actionTimer = -2;
                                GameScreen.stateTimer = 10110;
                            } else if (subState == 0) {
                                pendingAction = -1;
                                menuState = -2;
                            }
                        }
                        if (pollDialog() > -1) {
                            if (menuState == 7 && subState == 3) {
                                switch (pendingAction) {
                                    case -1:
                                        menuState = -1;
                                        actionTimer = -2;
                                        GameScreen.stateTimer = 10110;
                                        // The flag is cleared only after the dialog path finishes,
                                        // so the next shop visit starts from not bought.
                                        upgradeBought = false;
                                        break;
                                    default:
                                        menuState = 8;
                                        break;
                                }
                                return;
                            }
                            if (subState == 0 && dialogChoice == 0) {
                                pendingAction = -1;
                                menuState = -2;
                                return;
                            }
                        }
                        return;
                    default:
                        // This is the first frame in mode 102. With prompts on, the help dialog
                        // sits on 10100, which waits for it and then goes to 10200.
                        if (GameScreen.settings.running) {
                            openMenu(labels2[TXT_CAREER_HELP], new String[]{labels2[LABEL_PROMPT]}, bodyFont);
                            prepareCareerMenu();
                            GameScreen.stateTimer = 10100;
                            return;
                        }
                        prepareCareerMenu();
                        GameScreen.stateTimer = 10200;
                        return;
                }
            case 104:
                {
                    switch (GameScreen.stateTimer) {
                        case 1009:
                            if (menuState == 7 && subState == 3) {
                                menuState = -1;
                                switch (pendingAction) {
                                    case 0:
                                        menuState = -1;
                                        // Past race 6 the season is over and the season menu opens
                                        // with no row selected (-1). Otherwise this screen hands
                                        // over to screen 0.
                                        if (this.career.period > 6) {
                                            GameScreen.stateTimer = 10440;
                                            selectedRow = -1;
                                            needsRedraw = true;
                                            break;
                                        }
                                        GameScreen.stateTimer = 0;
                                        break;
                                    default:
                                        menuState = 8;
                                        break;
                                }
                                return;
                            }
                            if (GameScreen.keys(1114144, 1)) {
                                pendingAction = 0;
                                menuState = -2;
                            }
                            return;
                        case 10401:
                            {
                                handleScrollKeys();
                                if (menuState == 7 && subState == 3) {
                                    menuState = -1;
                                    switch (pendingAction) {
                                        case 0:
                                            {
                                                EventInfo race = this.career.getCurrentEvent();
                                                GameScreen.settings.currentLevel = race.trackId;
                                                carCode = playerData.currentSlot.car;
                                                // There is room for two drivers per team minus one.
                                                // For example, 6 teams give 11 slots. Entries are
                                                // packed from index 0, so unused slots at the end
                                                // stay 0.
                                                GameScreen.getInstance().levelIds = new int[(race.slots.length << 1) - 1];
                                                GameScreen.getInstance().levelCodes = new int[(race.slots.length << 1) - 1];
                                                int i = 0;
                                                for (int j = 0; j < race.slots.length; j++) {
                                                    TeamMember team = this.career.teams[race.slots[j]];
                                                    // the high and the low byte each hold one entry
                                                    int first = (team.assignments & 0xff00) >> 8;
                                                    if (first > 0) {
                                                        GameScreen.getInstance().levelIds[i] = first;
                                                        GameScreen.getInstance().levelCodes[i++] = team.car;
                                                    }
                                                    int second = team.assignments & 0xff;
                                                    if (second > 0) {
                                                        GameScreen.getInstance().levelIds[i] = second;
                                                        GameScreen.getInstance().levelCodes[i++] = team.car;
                                                    }
                                                }
                                                // The race load starts from progress 0 at step 1.
                                                GameScreen.setState(9);
                                                GameScreen.loadProgress = 0;
                                                GameScreen.returnState = 1;
                                                break;
                                            }
                                        default:
                                            menuState = 8;
                                            break;
                                    }
                                    return;
                                }
                                if (GameScreen.keys(1114144, 1)) {
                                    pendingAction = 0;
                                    menuState = -2;
                                    needsRedraw = false;
                                    return;
                                }
                                if (GameScreen.keys(2621440, 1)) {
                                    GameScreen.stateTimer = 10403;
                                    GameScreen.returnState = 10401;
                                    selectedRow = 0;
                                }
                                return;
                            }
                        case 10402:
                            {
                                if (pollDialog() > -1) {
                                    if (menuState == 7 && subState == 3) {
                                        switch (pendingAction) {
                                            case -1:
                                                {
                                                    menuState = -1;
                                                    // The finishing order is built in team order, two
                                                    // seats per team, and empty seats are skipped.
                                                    // Unused slots at the end stay 0.
                                                    int[] order = new int[this.career.getCurrentEvent().slots.length << 1];
                                                    order[order.length - 1] = 0;
                                                    int i = 0;
                                                    for (int j = 0; j < this.career.getCurrentEvent().slots.length; j++) {
                                                        TeamMember team = this.career.teams[this.career.getCurrentEvent().slots[j]];
                                                        int first = (team.assignments & 0xff00) >> 8;
                                                        if (first > 0) {
                                                            order[i++] = first;
                                                        }
                                                        int second = team.assignments & 0xff;
                                                        if (second > 0) {
                                                            order[i++] = second;
                                                        }
                                                    }
                                                    // The series is settled with this order and the
                                                    // season menu opens with no row selected.
                                                    this.career.addSeriesResults(order);
                                                    GameScreen.setPendingState(104);
                                                    GameScreen.stateTimer = 10440;
                                                    selectedRow = -1;
                                                    needsRedraw = true;
                                                    actionTimer = -2;
                                                    break;
                                                }
                                            default:
                                                menuState = 8;
                                                break;
                                        }
                                        return;
                                    }
                                    if (subState == 0) {
                                        // Choice 0 only closes the dialog. Choice 1 starts the
                                        // transition that settles the series.
                                        if (dialogChoice == 0) {
                                            actionTimer = -2;
                                            return;
                                        }
                                        if (dialogChoice == 1) {
                                            pendingAction = -1;
                                            menuState = -2;
                                            needsRedraw = false;
                                            return;
                                        }
                                    }
                                    return;
                                }
                                if (isBusy) {
                                    return;
                                }
                                // This transition is the one started by the confirm key below.
                                // pendingAction 0 opens the race briefing on 10401.
                                if (menuState == 7 && subState == 3) {
                                    switch (pendingAction) {
                                        case 0:
                                            GameScreen.stateTimer = 10401;
                                            needsRedraw = true;
                                            drawLevelCard(this.career.getCurrentEvent());
                                            menuState = -1;
                                            break;
                                        default:
                                            menuState = 8;
                                            break;
                                    }
                                    return;
                                }
                                if (GameScreen.keys(1114144, 1)) {
                                    pendingAction = 0;
                                    menuState = -2;
                                    needsRedraw = false;
                                } else if (GameScreen.keys(2621440, 1)) {
                                    GameScreen.stateTimer = 10403;
                                    GameScreen.returnState = 10402;
                                    selectedRow = 0;
                                }
                                handleScrollKeys();
                                return;
                            }
                        case 10403:
                        case 10430:
                            return;
                        case 10404:
                            if (pollDialog() > -1) {
                                if (menuState == 7 && subState == 3) {
                                    switch (pendingAction) {
                                        case 0:
                                            actionTimer = -2;
                                            setTitles("", labels2[TXT_SCHEDULE]);
                                            animFrame = 30;
                                            needsRedraw = true;
                                            GameScreen.stateTimer = 10406;
                                            menuState = -1;
                                            break;
                                        case 1:
                                            actionTimer = -2;
                                            GameScreen.stateTimer = 10407;
                                            dataRows = this.career.driverStandings();
                                            needsRedraw = true;
                                            scrollIndex = 0;
                                            menuState = -1;
                                            break;
                                        case 2:
                                            actionTimer = -2;
                                            GameScreen.stateTimer = 10408;
                                            dataRows = this.career.teamStandings();
                                            needsRedraw = true;
                                            scrollIndex = 0;
                                            menuState = -1;
                                            break;
                                        case 3:
                                            actionTimer = -2;
                                            menuState = -1;
                                            if (playerData.ownsCar) {
                                                GameScreen.stateTimer = 10430;
                                            }
                                            break;
                                        default:
                                            menuState = 8;
                                            break;
                                    }
                                    return;
                                }
                                if (subState == 0) {
                                    // The options shift with hasOffer. With an offer, 3 opens the
                                    // offer and 4 asks to quit, and 5 goes back. Without one, 3
                                    // asks to quit and 4 goes back.
                                    switch (dialogChoice) {
                                        case 0:
                                            pendingAction = dialogChoice;
                                            menuState = -2;
                                            needsRedraw = false;
                                            return;
                                        case 1:
                                            pendingAction = dialogChoice;
                                            menuState = -2;
                                            needsRedraw = false;
                                            return;
                                        case 2:
                                            pendingAction = dialogChoice;
                                            menuState = -2;
                                            needsRedraw = false;
                                            return;
                                        case 3:
                                            if (playerData.ownsCar) {
                                                pendingAction = dialogChoice;
                                                menuState = -2;
                                                needsRedraw = false;
                                                return;
                                            }
                                            actionTimer = -2;
                                            // The quit question is a No, Yes dialog, handled on
                                            // 10405.
                                            openMenu(labels2[TXT_QUIT_CAREER], new String[]{labels2[NO], labels2[YES]}, bodyFont);
                                            GameScreen.stateTimer = 10405;
                                            return;
                                        case 4:
                                            actionTimer = -2;
                                            if (playerData.ownsCar) {
                                                openMenu(labels2[TXT_QUIT_CAREER], new String[]{labels2[NO], labels2[YES]}, bodyFont);
                                                GameScreen.stateTimer = 10405;
                                                return;
                                            }
                                            needsRedraw = true;
                                            GameScreen.stateTimer = GameScreen.returnState;
                                            // Going back returns to the screen recorded in
                                            // returnScreen before the season menu closes.
                                            showChampionshipPage();
                                            return;
                                        case 5:
                                            actionTimer = -2;
                                            needsRedraw = true;
                                            GameScreen.stateTimer = GameScreen.returnState;
                                            showChampionshipPage();
                                            return;
                                        default:
                                            return;
                                    }
                                }
                            }
                            return;
                        case 10405:
                            if (pollDialog() > -1) {
                                if (menuState == 7 && subState == 3) {
                                    switch (pendingAction) {
                                        case -1:
                                            GameScreen.setState(12);
                                            playMenuMusic();
                                            actionTimer = -2;
                                            needsRedraw = true;
                                            menuState = 8;
                                            break;
                                        default:
                                            menuState = 8;
                                            break;
                                    }
                                    return;
                                }
                                if (subState == 0) {
                                    // No returns to the info screen 10403. Yes leaves the career
                                    // through the transition.
                                    if (dialogChoice == 0) {
                                        GameScreen.stateTimer = 10403;
                                        selectedRow = 0;
                                        actionTimer = -2;
                                        needsRedraw = false;
                                        return;
                                    }
                                    if (dialogChoice == 1) {
                                        pendingAction = -1;
                                        menuState = -2;
                                        needsRedraw = false;
                                    }
                                    return;
                                }
                            }
                            return;
                        case 10406:
                        case 10407:
                        case 10408:
                            if (menuState == 7 && subState == 3) {
                                switch (pendingAction) {
                                    case -1:
                                        // Coming back to the season menu rebuilds its title and
                                        // items, with no row selected. Any other origin returns to
                                        // the info screen.
                                        if (GameScreen.returnState == 10440) {
                                            selectedRow = -1;
                                            setTitles(labels2[LABEL_CONTINUE], "");
                                            labels = new String[]{labels2[TXT_NEXT_RACE], labels2[TXT_CAREER_INFO], labels2[TXT_QUIT]};
                                            GameScreen.stateTimer = GameScreen.returnState;
                                        } else {
                                            selectedRow = 0;
                                            GameScreen.stateTimer = 10403;
                                            actionTimer = -2;
                                        }
                                        scrollIndex = 0;
                                        visibleHeight = 0;
                                        // The standings list is dropped on leaving, and the page
                                        // and selection are reset for the next list.
                                        dataRows = null;
                                        needsRedraw = true;
                                        pendingAction = 0;
                                        menuState = -1;
                                        break;
                                    default:
                                        menuState = 8;
                                        break;
                                }
                                return;
                            }
                            if (GameScreen.keys(2687008, 1)) {
                                pendingAction = -1;
                                menuState = -2;
                            }
                            // The schedule screen 10406 does not scroll.
                            if (GameScreen.stateTimer != 10406) {
                                handleScrollKeys();
                            }
                            // This key switches between driver and team standings. The list is
                            // rebuilt and the selection reset, because the two lists differ.
                            if (GameScreen.keys(20560, 1)) {
                                switch (GameScreen.stateTimer) {
                                    case 10407:
                                        needsRedraw = true;
                                        GameScreen.stateTimer = 10408;
                                        dataRows = this.career.teamStandings();
                                        scrollIndex = 0;
                                        return;
                                    case 10408:
                                        needsRedraw = true;
                                        GameScreen.stateTimer = 10407;
                                        dataRows = this.career.driverStandings();
                                        scrollIndex = 0;
                                        return;
                                    default:
                                        return;
                                }
                            }
                            return;
                        case 10410:
                            {
                                if (menuState == 7 && subState == 3) {
                                    menuState = -1;
                                    switch (pendingAction) {
                                        case 0:
                                            // Once the series results are confirmed, the next race
                                            // screen 1009 follows.
                                            GameScreen.stateTimer = 1009;
                                            break;
                                        default:
                                            menuState = 8;
                                            break;
                                    }
                                    return;
                                }
                                if (GameScreen.keys(1114144, 1)) {
                                    pendingAction = 0;
                                    menuState = -2;
                                    needsRedraw = false;
                                }
                                handleScrollKeys();
                                return;
                            }
                        case 10431:
                            update3();
                            return;
                        case 10440:
                            handleRaceResult();
                            return;
                        case 10441:
                            if (pollDialog() > -1) {
                                actionTimer = -2;
                                if (dialogChoice == 0) {
                                    GameScreen.stateTimer = 10440;
                                    // Declining returns to the season menu with 10441 noted as
                                    // where it came from.
                                    GameScreen.returnState = 10441;
                                    selectedRow = -1;
                                    needsRedraw = true;
                                    return;
                                }
                            }
                            return;
                        // Only 10450 and 10451 break out of this switch. Every other screen
                        // returns, so the code after the switch runs only for them.
                        case 10450:
                            if (pollDialog() > -1) {
                                GameScreen.stateTimer++;
                            }
                            break;
                        case 10451:
                            break;
                        case 10550:
                            if (pollDialog() > -1) {
                                if (menuState == 7 && subState == 3) {
                                    menuState = -1;
                                    switch (pendingAction) {
                                        case -1:
                                            actionTimer = -2;
                                            GameScreen.setPendingState(101);
                                            GameScreen.returnState = 0;
                                            GameScreen.stateTimer = 101140;
                                            break;
                                        default:
                                            menuState = 8;
                                            break;
                                    }
                                    return;
                                }
                                if (subState == 0 && dialogChoice == 0) {
                                    pendingAction = -1;
                                    menuState = -2;
                                    return;
                                }
                            }
                            return;
                        default:
                            {
                                // IMG_CAREER_LAST is not cleared here, so it stays loaded.
                                icons[this.carImageIndex] = null;
                                icons[IMAGE_SECOND] = null;
                                icons[IMAGE_THIRD] = null;
                                Championship series = this.career.getCurrentGame();
                                menuState = -1;
                                needsRedraw = true;
                                // Mid-series the race briefing opens. At career start, or when the
                                // series' first race is next, the series overview opens instead.
                                if (this.career.period != 0 && series.startIndex - 1 != this.career.period) {
                                    GameScreen.stateTimer = 10401;
                                    // The races of a series are built lazily on first use.
                                    if (series.events == null) {
                                        series.init();
                                    }
                                    // The race index within the series is raceIndex + 1 -
                                    // firstRace. For example, firstRace 3 with raceIndex 3 gives
                                    // races[1].
                                    drawLevelCard(series.events[this.career.period + 1 - series.startIndex]);
                                } else {
                                    GameScreen.stateTimer = 10402;
                                    drawResultScreen(series);
                                }
                                // After race 6 the season is over. A pending offer is asked about
                                // first. Otherwise the season menu opens.
                                if (this.career.period == 6) {
                                    if (GameScreen.getInstance().seasonOffer != 0) {
                                        openMenu(labels2[TXT_SEASON_END], new String[]{labels2[TXT_SEASON_END_ACCEPT], labels2[TXT_SEASON_END_DECLINE]}, bodyFont);
                                        return;
                                    }
                                    menuState = -2;
                                    GameScreen.stateTimer = 10440;
                                    needsRedraw = true;
                                }
                                return;
                            }
                    }
                    // This is reached only from screens 10450 and 10451, whose confirm key
                    // advances the career.
                    handleScrollKeys();
                    if (menuState == 7 && subState == 3) {
                        menuState = -1;
                        switch (pendingAction) {
                            case 0:
                                updateStandings();
                                break;
                            default:
                                menuState = 8;
                                break;
                        }
                        return;
                    }
                    if (GameScreen.keys(1114144, 1)) {
                        pendingAction = 0;
                        menuState = -2;
                    }
                    return;
                }
            default:
                {
                    // This is the return from a race. The saved career is loaded first, so the
                    // results are applied to the stored state rather than to any in-memory
                    // changes.
                    int[][] results = GameScreen.getInstance().board.placements;
                    Season career = this.career;
                    Season.getInstance().load(GameScreen.getInstance().buffer);
                    cachedLevel = playerData.profile.experience;
                    int[] order = new int[results.length];
                    for (int i = 0; i < results.length; i++) {
                        // Only the first column of each result row is used, as the finishing
                        // order.
                        order[i] = results[i][0];
                    }
                    int seriesDone = 0;
                    // Up to race 6 the order counts as a race. After that it settles the series,
                    // and the series screen always follows.
                    if (this.career.period < 6) {
                        this.career.advancePeriod(order);
                    } else {
                        this.career.addSeriesResults(order);
                        seriesDone = 1;
                    }
                    // The career is saved right after the results are applied, so a later exit
                    // does not lose the race.
                    GameScreen.getInstance().buffer = Season.getInstance().save();
                    RecordStoreUtil.saveRecordStore("RDO_CAREER_SAVE", GameScreen.getInstance().buffer);
                    GameScreen.setPendingState(104);
                    int racesSoFar = 0;
                    int seriesIndex = 0;
                    // This finds whether raceIndex falls exactly at the end of a series. For
                    // example, with race counts 2, 3 and 1 and raceIndex 5, the sums are 2 and
                    // then 5, so the series is done. With raceIndex 4, the sum of 5 passes it and
                    // the series is not done.
                    while (seriesIndex < this.career.games.length) {
                        racesSoFar += this.career.games[seriesIndex].period;
                        if (racesSoFar < this.career.period) {
                            seriesIndex++;
                            continue;
                        }
                        if (racesSoFar == this.career.period) {
                            seriesDone = 1;
                        }
                        break;
                    }
                    // A finished series shows the series results on 10410. Otherwise the next race
                    // screen 1009 follows.
                    if (seriesDone != 0) {
                        drawChampTable();
                        GameScreen.stateTimer = 10410;
                    } else {
                        GameScreen.stateTimer = 1009;
                    }
                    // The images are reloaded only when the first of the range is missing. A file
                    // that fails to load is left null and does not stop the rest.
                    if (icons[this.carImageIndex] == null) {
                        for (int index = this.carImageIndex; index <= IMAGE_LAST; index++) {
                            try {
                                icons[index] = Image.createImage(new StringBuffer().append("/").append(index).append(".png")
                                        .toString());
                            } catch (Exception e) {}
                        }
                    }
                    setTitles(labels2[LABEL_CONTINUE], "");
                    return;
                }
        }
        switch (GameScreen.stateTimer) {
            case 10110:
                {
                    // This is the season start without a choice of series. The cursor is placed on
                    // the player's current series, and the season is committed and saved straight
                    // away.
                    this.career.newSeason();
                    Racer[] drivers = Racer.loadAll();
                    TeamMember.assignParts(this.career.teams, drivers);
                    gridCells = this.career.loadChampionships(playerData.currentSlot.level);
                    // The column always starts at 0 for the row just chosen.
                    selectedRow = playerData.pickLevelSet(gridCells);
                    cursorColumn = 0;
                    needsRedraw = true;
                    this.career.commitSeries();
                    GameScreen.getInstance().buffer = this.career.save();
                    RecordStoreUtil.saveRecordStore("RDO_CAREER_SAVE", GameScreen.getInstance().buffer);
                    GameScreen.setPendingState(104);
                    break;
                }
            case 10210:
                if (menuState == 7 && subState == 3) {
                    menuState = -1;
                    switch (pendingAction) {
                        case 0:
                            selectedRow = 0;
                            needsRedraw = true;
                            GameScreen.setPendingState(104);
                            break;
                        default:
                            menuState = 8;
                            break;
                    }
                    return;
                }
                if (GameScreen.keys(4112, 1)) {
                    if (cursorColumn > 0) {
                        cursorColumn--;
                        needsRedraw = true;
                    }
                    break;
                }
                if (GameScreen.keys(16448, 1)) {
                    if (cursorColumn < gridCells[selectedRow].length - 1) {
                        cursorColumn++;
                        needsRedraw = true;
                    }
                    break;
                }
                if (GameScreen.keys(1114144, 1)) {
                    pendingAction = 0;
                    menuState = -2;
                }
                break;
            case 101141:
                setKeys();
                break;
            case 101151:
                if (pollDialog() > -1) {
                    actionTimer = -2;
                    break;
                }
                // While busy, for example during the wrong-tier notice set below, input is
                // ignored.
                if (isBusy) {
                    return;
                }
                if (menuState == 7 && subState == 3) {
                    menuState = -1;
                    switch (pendingAction) {
                        case -1:
                            // Backing out returns to the team screen with 101150 noted as where it
                            // came from.
                            GameScreen.returnState = 101150;
                            GameScreen.stateTimer = 101140;
                            break;
                        default:
                            // The tier is checked again when the transition ends. A team is joined
                            // only if it matches the player's tier. The offers are dropped after
                            // the join.
                            if (playerData.licence == sprites[selectedIndex].level) {
                                playerData.setTeam(sprites[selectedIndex]);
                                GameScreen.stateTimer = 10110;
                                sprites = null;
                                animations = null;
                            }
                            break;
                    }
                    return;
                }
                handleBackInput();
                if (GameScreen.keys(1114144, 1)) {
                    // Only a team of the player's tier can be chosen. Any other starts a busy
                    // notice timed from the current tick.
                    if (playerData.licence == sprites[selectedIndex].level) {
                        pendingAction = selectedIndex;
                        menuState = -2;
                        break;
                    }
                    isBusy = true;
                    actionTimer = -3;
                    errorStartTick = tick;
                    break;
                }
                if (GameScreen.keys(16448, 1)) {
                    // Right moves to the next team and wraps from the last to the first. Left,
                    // below, wraps from the first to the last. The preview is refreshed on every
                    // move.
                    if (selectedIndex < labels.length - 1) {
                        selectedIndex++;
                        finishExit();
                        break;
                    }
                    selectedIndex = 0;
                    finishExit();
                    break;
                }
                if (GameScreen.keys(4112, 1)) {
                    if (selectedIndex > 0) {
                        selectedIndex--;
                        finishExit();
                        break;
                    }
                    selectedIndex = labels.length - 1;
                    finishExit();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Layout values scale from a 240x320 reference as (n * screenWidth) / 240 and (n * screenHeight) /
     * 320. On a 176-pixel-wide screen a 20-unit margin becomes 20 * 176 / 240 = 14 pixels. The paint
     * methods reuse arrowWidth2, arrowHalfHeight, boxX and barY as scratch, so their values hold only
     * within one paint call.
     */
    /**
     * Prepares the option screen with five option labels and a single choice. The choice is seeded
     * from pending value 2, or is an empty string when none is stored.
     */
    private void prepareCareerMenu()
    {
        layoutRects = null;
        setTitles(labels2[backIndex], "");
        labels = (new String[] {
            labels2[option1LabelIndex], labels2[option2LabelIndex], labels2[option3LabelIndex], labels2[option4LabelIndex], labels2[option5LabelIndex]
        });
        String s = playerData.getPendingValue((byte)2);
        if(s == null)
            s = "";
        choices = (new String[] {
            s
        });
        needsRedraw = true;
        if(playerData.ownsCar)
            selectedIndex = 1;
        GameScreen.stateTimer++;
    }
	
	/**
	 * Opens the sliding popup. listTop counts the rows it needs: the wrapped message lines plus 4
	 * (or 1 without a message), then one per item, capped at what fits on screen. Example at
	 * 240x320 with a 460-pixel message, one item and 15-pixel lines: 460 / 230 + 4 = 6, plus 1
	 * gives 7, under the cap of 300 / 15 = 20.
	 */
	public void openMenu(String s, String as[], BitmapFont bitmapfont)
	{
	    int i = 0;
	    if(s != null)
	        listTop = bitmapfont.getTextWidth(s, false) / (screenWidth - (10 * screenWidth)/240) + 4;
	    else
	        listTop = 1;
	    int j = (screenHeight - (20 * screenHeight)/320) / bitmapfont.getLineHeight();
	    if(as != null)
	        listTop += as.length;
	    else
	        listTop++;
	    if(listTop > j)
	        listTop = j;
	    // The strip is built once and reused, so screenWidth must not grow afterwards: drawRGB
	    // reads screenWidth * 4 entries from it.
	    if(backdropPixels == null)
	    {
	        // one row strip of semi-transparent black used to dim the screen
	        backdropPixels = new int[screenWidth * 4];
	        for(i = 0; i < backdropPixels.length; i++)
	            backdropPixels[i] = 0xb2000000;
	
	    }
	    hintFont = bitmapfont;
	    // Starting one screen width to the right makes the popup slide in from off-screen.
	    listOffset = screenWidth;
	    animatedText = s;
	    items = as;
	    isBusy = true;
	    dialogChoice = 0;
	    actionTimer =  -3;
	    itemScrollOffsets = new int[items == null ? 0 : items.length];
	}
	
	/**
	 * Draws over whatever was painted before it, so callers paint it last. It only runs once
	 * menuState is at least 6 and a popup is open.
	 */
	public void paintMenu2(Graphics g)
	{
	    if(menuState < 6)
	        return;
	    if(!isBusy)
	        return;
	    g.setClip(0, 0, screenWidth, screenHeight);
	    if(GameScreen.state != 12)
	        endExit();
	    hintFont.selectPage(0xffffff);
	    int i = 0, k = 0;
	    i = screenHeight / 4;
	    // Each pass dims four rows, so screenHeight / 4 passes cover the screen.
	    for(int l = 0; l < i; l++)
	        g.drawRGB(backdropPixels, 0, screenWidth, 0, l * 4, screenWidth, 4, true);
	
	    // -3: sliding in, -4: sliding out
	    if(actionTimer == -3)
	    {
	        // The popup moves 20 pixels per frame, so a 240-pixel screen takes 12 frames to open.
	        if(listOffset > 0)
	            listOffset -= 20;
	        else
	        {
	            listOffset = 0;
	             actionTimer =  -5;
	        }
	    }
	    if(actionTimer == -4)
	    {
	        if(listOffset < screenWidth)
	            listOffset += 20;
	        else
	        {
	            listOffset = screenWidth;
	            isBusy = false;
	             // The selected index becomes the result that updateMenu returns from now on.
	             actionTimer = dialogChoice;
	        }
	    }
	    k = (20 * screenWidth)/240;
	    int j = hintFont.getLineHeight() + 2;
	    if(animatedText != null)
	        arrowHalfHeight = (j * (listTop + 4));
	    else
	        arrowHalfHeight = (j * (listTop + 2));
	    int i1 =  0;
	    int j1 =  0;
	    arrowWidth2 = screenWidth ;
	    // With arrowWidth2 equal to screenWidth the centering term is zero, so the left edge is
	    // the slide offset plus the k margin.
	    boxX = (screenWidth  - arrowWidth2) / 2 + listOffset + k + i1;
	    barY = (screenHeight - arrowHalfHeight) / 2;
	    g.setColor(0xff9000);
	    g.fillRoundRect(boxX, barY, arrowWidth2 + j1, arrowHalfHeight,5, 5);
	    g.setColor(0x18181a);
	    g.fillRoundRect(boxX + k + i1, barY + j / 2, arrowWidth2 - k * 3, arrowHalfHeight - j, 5, 5);
	    if(animatedText != null)
	        hintFont.drawTextLine(centerX + listOffset + k / 2,barY + doubleUnit + j * 2, animatedText, g, arrowWidth2 - 2 * doubleUnit - k * 3, arrowHalfHeight - 2 * doubleUnit,  1);
	    if(items != null)
	    {
	        // Items stack upward from the box bottom, leaving one row plus doubleUnit of space
	        // below the last item.
	        barY = (screenHeight - arrowHalfHeight) / 2 + arrowHalfHeight - doubleUnit - j * (items.length + 1);
	        for(int l1 = 0; l1 < items.length; l1++)
	        {
	            if(l1 == dialogChoice)
	            {
	                 hintFont.selectPage(0);
	                g.setColor(0xff9000);
	                g.fillRoundRect(boxX + k * 3 / 2 + i1, barY, arrowWidth2 - k * 4, j, 5, 5);
	                short word0 = hintFont.getTextWidth(items[l1], false);
	                // scroll the selected item when it is wider than its row
	                if(word0 < arrowWidth2 - k * 4 - 4)
	                {
	                    itemScrollOffsets[l1] = 0;
	                } else {
	                    itemScrollOffsets[l1]--;
	                    // Once the text has scrolled out to the left, 5 pixels past its own width,
	                    // it restarts from the right at an offset equal to its width.
	                    if(itemScrollOffsets[l1] < -word0 - 5)
	                        itemScrollOffsets[l1] = word0;
	                }
	                // Clips to the highlight row so scrolling text stays inside it. The clip is
	                // reset after each row.
	                g.setClip(boxX + k * 3 / 2, barY, arrowWidth2 - k * 4, j);
	            } else {
	                // Unselected rows reset their offset, so a long item restarts its scroll
	                // whenever it is reselected.
	                itemScrollOffsets[l1] = 0;
	                hintFont.selectPage(0xffffff);
	            }
	            hintFont.drawText(centerX + listOffset + k / 2 + itemScrollOffsets[l1], barY + 2, items[l1], g,  1);
	            barY += j;
	            g.setClip(0, 0, screenWidth, screenHeight);
	        }
	
	    }
	}
	
	/**
	 * Handles popup keys. It returns actionTimer, which is negative while the popup opens, stays
	 * open or closes. When isBusy is false it returns actionTimer unchanged, which after a close
	 * is the last chosen index.
	 */
	public int pollDialog( )
	{
	    if(!isBusy || items == null)
	        return actionTimer;
	    // Moves to the previous item, wrapping from the first to the last.
	    if(GameScreen.keys(8196, 1))
	    {
	        if(dialogChoice > 0)
	            dialogChoice--;
	        else
	            dialogChoice = items.length - 1;
	    }
	    // Moves to the next item, wrapping from the last to the first.
	    if(GameScreen.keys(33024, 1))
	    {
	        if(dialogChoice < items.length - 1)
	            dialogChoice++;
	        else
	            dialogChoice = 0;
	    }
	    // Confirm only starts the slide-out. The choice is reported once paintMenu2 finishes it.
	    if(GameScreen.keys(65568, 1))
	    {
	        beginClose();
	        return actionTimer;
	    }
	    return actionTimer;
	}
	
	private void beginClose()
	{
	    actionTimer =  -4;
	}
	
	/**
	 * Focus cycles over three rows: 0 is the car selector, 1 the first text field, 2 the second.
	 * Leaving a text field stores inputText without its last character into choices. Entering one
	 * passes its stored text to setPage. This needs choices to hold two entries and inputText to
	 * be non-empty when a field is left, since substring(0, -1) throws.
	 */
	public void updateNameEntry()
	{
	    if(GameScreen.keys(8196, 1))
	    {
	        if(scrollIndex > 0)
	            scrollIndex--;
	        else
	            scrollIndex = 2;
	        switch(scrollIndex)
	        {
	        case 0: // '\0'
	            choices[0] = inputText.substring(0, inputText.length() - 1);
	            break;
	        case 1: // '\001'
	            choices[1] = inputText.substring(0, inputText.length() - 1);
	            readText(-1, choices[0], false);
	            break;
	        case 2: // '\002'
	            readText(-1, choices[1], false);
	            break;
	        default:
	            break;
	        }
	    }
	    if(GameScreen.keys(33024, 1))
	    {
	        if(scrollIndex < 2)
	            scrollIndex++;
	        else
	            scrollIndex = 0;
	        switch(scrollIndex)
	        {
	        case 0: // '\0'
	            choices[1] = inputText.substring(0, inputText.length() - 1);
	            break;
	        case 1: // '\001'
	            readText(-1, choices[0], false);
	            break;
	        case 2: // '\002'
	            choices[0] = inputText.substring(0, inputText.length() - 1);
	            readText(-1, choices[1], false);
	            break;
	        default:
	            break;
	        }
	    }
	    if(scrollIndex == 0)
	    {
	        // selectedCar wraps within 0..2, matching the three frames of the car sprite strip.
	        if(GameScreen.keys(4112, 1))
	        {
	            if(playerData.selectedCar == 0)
	                playerData.selectedCar = 3;
	            playerData.selectedCar--;
	        } else
	        if(GameScreen.keys(16448, 1))
	        {
	            if(playerData.selectedCar == 2)
	                playerData.selectedCar = -1;
	            playerData.selectedCar++;
	        }
	    }
	}
	
	/**
	 * The first call after needsRedraw renders the static panel into the background buffer and
	 * returns without drawing to g. Later calls blit that buffer and draw only the changing parts.
	 */
	public void paintMainScreen(Graphics g)
	{
	    
	    arrowWidth2 =  (200 * screenWidth) / 240;
	    boxX = (screenWidth - arrowWidth2) >> 1;
	    barY = topMargin + (10 * screenHeight)/320;
	    arrowHalfHeight = screenHeight - (barY + (30 * screenHeight)/320);
	    if(needsRedraw)
	    {
	        needsRedraw = false;
	        bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
	        bufferGraphics.setColor(0);
	        bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
	        setTexts( labels2[headerLabelIndex], labels2[promptLabelIndex]);
	          bufferGraphics.drawImage( (createPanelImage(screenWidth, arrowHalfHeight + (10 * screenHeight) /320, 0, false)), ( 5 *screenWidth)/240, barY - (5 * screenHeight)/320, 20);
	        bufferGraphics.setColor(0);
	        bufferGraphics.fillRoundRect(boxX, barY, arrowWidth2, arrowHalfHeight, (8 * screenWidth) / 240,(8 * screenWidth) / 240);
	        bufferGraphics.setColor(0x555555);
	        bufferGraphics.fillRoundRect(boxX + 2, barY + 2, arrowWidth2 - 4, arrowHalfHeight - 4, (8 * screenWidth) / 240, (8 * screenWidth) / 240);
	        bufferGraphics.drawImage(icons[IMAGE_SECOND], boxX + arrowWidth2 / 2,barY + arrowHalfHeight / 2, 3);
	        drawFooter(bufferGraphics);
	        return;
	    }
	    g.drawImage(background, 0, 0, 20);
	    drawHeader(g);
	    // Positions are taken from the panel size before arrowWidth2 and arrowHalfHeight are
	    // overwritten with the car frame size.
	    int i = barY + arrowHalfHeight / 8;
	    int j = boxX + arrowWidth2 / 2;
	    arrowWidth2 = icons[carImageIndex].getWidth() / 3;
	    arrowHalfHeight = icons[carImageIndex].getHeight();
	    if(scrollIndex == 0)
	    {
	        // animFrame runs 0..24 only while the car selector has focus. animFrame / 5 shifts
	        // each arrow 0 to 4 pixels toward the car.
	        animFrame++;
	        animFrame %= 25;
	    }
	    g.drawRegion(icons[carImageIndex], arrowWidth2 * playerData.selectedCar, 0, arrowWidth2, arrowHalfHeight, 0, j, i, 17);
	    int k = icons[IMAGE_LAST].getWidth() / 2;
	    int l = icons[IMAGE_LAST].getHeight();
	    g.drawRegion(icons[IMAGE_LAST], k, 0, k, l, 0, (j + arrowWidth2) - animFrame / 5, i + arrowHalfHeight / 2, 3);
	    g.drawRegion(icons[IMAGE_LAST], 0, 0, k, l, 0, (j - arrowWidth2) + animFrame / 5, i + arrowHalfHeight / 2, 3);
	    int i1 = doubleUnit * 3 + bodyFont.getLineHeight();
	    i = i + (i1 + arrowHalfHeight);
	    // Field width fits twelve "W" glyphs plus 2 pixels.
	    arrowWidth2 = bodyFont.getTextWidth("W", false) * 12 + 2;
	    bodyFont.selectPage(0xffffff);
	    bodyFont.drawText(j - arrowWidth2 / 2, i, labels2[columnHeaderIndex], g, 4);
	    i += i1;
	    if(scrollIndex == 1)
	        drawField(g, j, i, arrowWidth2, true, inputText);
	    else
	        drawField(g, j, i, arrowWidth2, false, choices[0]);
	    i += i1;
	    bodyFont.drawText(j - arrowWidth2 / 2, i, labels2[secondLabelIndex], g,  4);
	    i += i1;
	    if(scrollIndex == 2)
	        drawField(g, j, i, arrowWidth2, true, inputText);
	    else
	        drawField(g, j, i, arrowWidth2, false, choices[1]);
	}
	
	/**
	 * Draws a text box centred on i, with its top at j and width k. The border is orange when flag
	 * is set and black otherwise, with a grey inset of 2 reference units.
	 */
	public void drawField(Graphics g, int i, int j, int k, boolean flag,String s)
	{
	    if(flag)
	        g.setColor(0xff872c);
	    else
	        g.setColor(0);
	    g.fillRoundRect(i - k / 2, j, k, bodyFont.getLineHeight() + doubleUnit, 5 * screenWidth / 240, 5 * screenWidth / 240);
	    g.setColor(0x838383);
	    g.fillRoundRect(i - k / 2 + 2 * screenWidth/240, j + 2*screenHeight/320, k - 4 * screenWidth / 240, (bodyFont.getLineHeight() + doubleUnit) - 4 * screenHeight / 320, 5 * screenWidth / 240, 5 * screenWidth / 240);
	    bodyFont.drawText(i - k / 2 + doubleUnit, j + 2 * screenHeight / 320, s, g, 4);
	}
	
	/**
	 * Counts the shown amount up over about 20 frames. On the first frame cachedLevel becomes the
	 * part of experience still to add, and dragStart becomes one twentieth of it. Each frame
	 * subtracts that step, and frame 20 zeroes whatever integer division left over. Example: 1000
	 * experience from a cachedLevel of 0 gives 19 steps of 50, then the last 50 at frame 20. Below
	 * 20 experience the step is 0, so the whole amount appears at frame 20.
	 */
	public void paintStats(Graphics g)
	{
	    if(animFrame == 0)
	    {
	        animFrame++;
	        cachedLevel = playerData.profile.experience - cachedLevel;
	        dragStart = cachedLevel / 20;
	    }
	    if(animFrame < 20)
	    {
	        animFrame++;
	        cachedLevel -= dragStart;
	    } else
	    if(animFrame == 20)
	    {
	        animFrame++;
	        cachedLevel = 0;
	    }
	    int i = (playerData.experience + playerData.profile.experience) - cachedLevel;
	    arrowWidth2 =  (200 * screenWidth) / 240;
	    boxX = (screenWidth - arrowWidth2) >> 1;
	    barY = topMargin + (10 * screenHeight)/320;
	    arrowHalfHeight = screenHeight - (barY + (30 * screenHeight)/320);
	    if(needsRedraw)
	    {
	        // Images load by index as resource names, such as "/5.png" for index 5. Load
	        // exceptions are ignored.
	        if(icons[carImageIndex] == null)
	        {
	            try
	            {
	                icons[carImageIndex] = Image.createImage((new StringBuffer()).append("/").append(carImageIndex).append(".png").toString());
	                icons[IMAGE_SECOND] = Image.createImage((new StringBuffer()).append("/").append(IMAGE_SECOND).append(".png").toString());
	                icons[IMAGE_THIRD] = Image.createImage((new StringBuffer()).append("/").append(IMAGE_THIRD).append(".png").toString());
	            } catch(Exception _ex)
	            {
	                                
	            }
	
	       }
	        needsRedraw = false;
	        bufferGraphics.setColor(0);
	        bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
	        setTexts(labels2[headerLabelIndex], labels2[statsTitleLabelIndex]);
	        bufferGraphics.drawImage(createPanelImage(screenWidth, arrowHalfHeight + (10 * screenHeight) /320, 0, false), 5 * screenWidth /240, barY - (5 * screenHeight)/320, 20);
	        layoutRects = null;
	        drawFooter(bufferGraphics);
	        clearMarquee();
	        // Sets up a marquee for the two left labels. Their rows start one line below the title
	        // row and their boxes are 80 and 50 units wide. Each x is the centre of the text drawn
	        // from the left column, or the box centre when the text is wider than its box.
	        int ai[] = new int[2];
	        int ai1[] = new int[2];
	        int ai2[] = new int[2];
	        int ai3[] = new int[2];
	        String as[] = new String[2];
	        as[0] = labels2[menuLabelAIndex];
	        as[1] = labels2[menuLabelBIndex];
	        ai3[0] =  (80 * screenWidth)/240;
	        ai3[1] =  (50 * screenWidth) /240;
	        for(int j = 0; j < as.length; j++)
	        {
	            ai1[j] = barY + arrowHalfHeight / 10 + (j + 1) * (doubleUnit + bodyFont.getLineHeight());
	            ai2[j] = 0xffffff;
	            if(bodyFont.getTextWidth(as[j], false) > ai3[j])
	                ai[j] = (boxX + arrowWidth2 / 8) + ai3[j] / 2;
	            else
	                ai[j] = (boxX + arrowWidth2 / 8) + bodyFont.getTextWidth(as[j], false) / 2;
	        }
	
	        initMarquee(as, ai, ai1, ai3, bodyFont, ai2);
	        return;
	    }
	    g.drawImage(background, 0, 0, 20);
	    drawHeader(g);
	    g.setColor(0);
	    g.fillRoundRect(boxX, barY, arrowWidth2, arrowHalfHeight, (8 * screenWidth)/240,(8 * screenWidth) / 240);
	    g.setColor(0x555555);
	    g.fillRoundRect(boxX + 2, barY + 2, arrowWidth2 - 4, arrowHalfHeight - 4, (8 * screenWidth) / 240, (8 * screenWidth) / 240);
	    g.setClip(0, 0, screenWidth, screenHeight);
	    g.drawImage(icons[IMAGE_SECOND], boxX + arrowWidth2 / 2, barY + arrowHalfHeight /2, 3);
	    int k = doubleUnit + bodyFont.getLineHeight();
	    int l = boxX + arrowWidth2 / 8;
	    int j1 = barY + arrowHalfHeight / 10;
	    // The right column edge sits three quarters of the panel width past the left column.
	    // Values are drawn right-aligned against it.
	    int k1 = l + arrowWidth2 / 8 * 6;
	    bodyFont.selectPage(0xffffff);
	    bodyFont.drawText(l, j1, labels2[columnTypeIndex], g, 4);
	    bodyFont.drawText(k1 - bodyFont.getTextWidth(playerData.currentSlot.name, true), j1, playerData.currentSlot.name, g, 4);
	    j1 += k;
	    paintMarquee(g, 0);
	    String s;
	    // Slot and row numbers are 1-based indexes into hintLabels.
	    if(playerData.ownsCar)
	        s = hintLabels[playerData.currentSlot.level - 1];
	    else
	        s = hintLabels[playerData.licence - 1];
	    bodyFont.drawText(k1 - bodyFont.getTextWidth(s, true), j1, s, g, 4);
	    j1 += k;
	    paintMarquee(g, 1);
	    // The racer number comes from the low byte of racerBits, or from the next byte when the
	    // low byte is 0. It is 1-based, so one of those bytes must be non-zero.
	    int l1 = playerData.currentSlot.assignments & 0xff;
	    if(l1 == 0)
	        l1 = (playerData.currentSlot.assignments & 0xff00) >> 8;
	    String s1 = Racer.loadAll()[l1 - 1].racerName;
	    bodyFont.drawText(k1 - bodyFont.getTextWidth(s1, true), j1, s1, g, 4);
	    j1 += k * 2;
	    g.setColor(0);
	    g.fillRect(boxX + arrowWidth2 / 8, j1 + 2 * screenHeight / 320, arrowWidth2 * 3 / 4,2 * screenHeight / 320);
	    j1 += k;
	    String s2 = String.valueOf(playerData.reputation);
	    bodyFont.selectPage(0xffae29);
	    bodyFont.drawText(l, j1, labels2[scoreLabelIndex], g, 4);
	    bodyFont.drawText(k1 - bodyFont.getTextWidth(s2, true), j1, s2, g, 4);
	    j1 += k;
	    bodyFont.drawText(l, j1, labels2[priceLabelIndex], g, 4);
	    String s3 = (new StringBuffer()).append("$").append(i).toString();
	    bodyFont.drawText(k1 - bodyFont.getTextWidth(s3, true) , j1, s3, g, 4);
	    bodyFont.selectPage(0xffffff);
	    j1 += k + k;
	    arrowWidth2 = icons[carImageIndex].getWidth() / 3;
	    arrowHalfHeight = icons[carImageIndex].getHeight();
	    g.drawRegion(icons[carImageIndex], arrowWidth2 * playerData.selectedCar, 0, arrowWidth2, arrowHalfHeight, 0, k1 + arrowWidth2 / 4, j1, 24);
	    // This image holds four stacked rows, chosen by selectedRow 1..4.
	    arrowWidth2 = icons[IMAGE_THIRD].getWidth();
	    arrowHalfHeight = icons[IMAGE_THIRD].getHeight() / 4;
	    int i2 = k1 + arrowWidth2 / 4;
	    // While paused, the badge stays hidden until the count-up ends. From animFrame 21 it drops
	    // 3 pixels per frame. Past 30, paused is cleared and later frames draw it at the resting
	    // 30-unit offset.
	    if(playerData.paused)
	    {
	        if(animFrame > 20)
	            if(animFrame <= 30)
	            {
	                animFrame += 3;
	                g.drawRegion(icons[IMAGE_THIRD], 0, arrowHalfHeight * (playerData.licence - 1), arrowWidth2, arrowHalfHeight, 0, i2, j1 + animFrame, 24);
	            } else
	            {
	                playerData.paused = false;
	            }
	    } else
	    {
	        g.drawRegion(icons[IMAGE_THIRD], 0, arrowHalfHeight * (playerData.licence - 1), arrowWidth2, arrowHalfHeight, 0, i2, j1 + 30 * screenHeight / 320, 24);
	    }
	    j1 += k;
	    bodyFont.drawText(l, j1, playerData.racerName, g, 4);
	    bodyFont.drawText(l, j1 + k,  playerData.region2, g, 4);
	}
	
	/**
	 * When a redraw is pending and ai is given, only the background buffer is updated. Otherwise
	 * it draws the grid, the name field in state 20132, the header, and the popup last so that it
	 * covers the rest.
	 */
	public void paintOverlay(Graphics g, int ai[][])
	{
	    int i = 5 * screenWidth / 240;
	    if(icons[iconIndex] == null)
	    {
	        try
	        {
	            icons[LABEL_CONFIRM] = Image.createImage((new StringBuffer()).append("/").append(LABEL_CONFIRM).append(".png").toString());
	            icons[iconIndex] = Image.createImage((new StringBuffer()).append("/").append(iconIndex).append(".png").toString());
	        } catch(Exception _ex) { }
	    }
	    int j = 90 * screenHeight / 320;
	    // In state 10410 the header area grows to five label lines plus one small line, and the
	    // panel below it is drawn into the buffer once.
	    if(GameScreen.stateTimer == 10410)
	    {
	        j = (labelFont.getLineHeight() + 3) * 5 + smallFont.getLineHeight() + 28 * screenHeight / 320;
	        if(needsRedraw)
	        {
	            int k = screenHeight - (topMargin + (10 * screenHeight)/320 + j + bottomMargin);
	            barY = topMargin + j + (10 * screenHeight)/320;
	            bufferGraphics.drawImage(createPanelImage(screenWidth, k, 0, false), i, barY, 20);
	            animating = true;
	            needsRedraw = false;
	        }
	    }
	    if(background == null)
	    {
	        background = Image.createImage(screenWidth, screenHeight);
	        bufferGraphics = background.getGraphics();
	    }
	    if(needsRedraw && ai != null)
	    {
	        drawResultTable(ai);
	        if(GameScreen.stateTimer == 20132)
	        {
	            needsRedraw = false;
	            choices = (new String [] {
	                ""
	            });
	            readText(-1, choices[0], false);
	            drawResultTable(ai);
	            setTitles(labels2[cancelLabelIndex2], labels2[secondaryLabelIndex]);
	        } else
	        {
	            // 0: new track unlocked, 1: new car unlocked, 2: both
	            int l = -1;
	            // A flag one past the cached count reports a new track. The mask (1 << count) - 1
	            // then keeps only the lowest count bits; for example, a count of 3 gives 0b111 =
	            // 7.
	            if(Track.isFlag(Track.getCachedCount() + 1))
	            {
	                int j1 = 0;
	                for(int l1 = 0; l1 < Track.getCachedCount(); l1++)
	                    j1 += 1 << l1;
	
	                Track.flags &= j1;
	                l = 0;
	                saveSettings();
	            }
	            // Cars are handled the same way, and the result becomes 2 when a track was
	            // unlocked too.
	            if(Car.isAvailable(Car.countCars() + 1, GameScreen.settings.muted))
	            {
	                int k1 = 0;
	                for(int i2 = 0; i2 < Car.countCars(); i2++)
	                    k1 += 1 << i2;
	
	                Car.unlockMask &= k1;
	                if(l != -1)
	                    l = 2;
	                else
	                    l = 1;
	                saveSettings();
	            }
	            switch(l)
	            {
	            case 0: // '\0'
	                if(firstName != null)
	                    openMenu((new StringBuffer()).append(firstName).append(labels2[suffixLabelIndex]).toString(),  (new String [] {
	                        labels2[ LABEL_PROMPT ]
	                    }), bodyFont);
	                break;
	
	            case 1: // '\001'
	                if(focusText != null)
	                    openMenu((new StringBuffer()).append(focusText).append(labels2[suffixLabelIndex]).toString(), (new String [] {
	                        labels2[ LABEL_PROMPT ]
	                    }), bodyFont);
	                break;
	
	            case 2: // '\002'
	                if(firstName != null && focusText != null)
	                    openMenu((new StringBuffer()).append(firstName).append(labels2[bothLabelIndex]).append(focusText).append(labels2[separatorLabelIndex]).toString(),(new String [] {
	                        labels2[ LABEL_PROMPT ]
	                    }), bodyFont);
	                break;
	            }
	        }
	        // Returns after drawing to the buffer, so g receives nothing this frame.
	        drawFooter(bufferGraphics);
	        return;
	    }
	    paintGrid(g, i + 5 * screenWidth / 240, topMargin + j + 15 * screenHeight / 320);
	    if(GameScreen.stateTimer == 20132)
	    {
	        int i1 = bodyFont.getTextWidth("W", false) * 12 + 2;
	        drawField(g, screenWidth / 2, (topMargin + 30 * screenHeight / 320) + bodyFont.getLineHeight(), i1, true, inputText);
	        paintBottomBar(g, 10, 10);
	    }
	    drawHeader(g);
	    paintMenu2(g);

	}

    /**
     * Each paint method works in two passes. While needsRedraw is set, it draws the static panels and
     * texts into the offscreen g, clears the flag and returns. On later calls it only draws the grid
     * and header onto the Graphics it is given. Fields set in the first pass, such as dataRows, cursor
     * and labelGap, must stay unchanged until the next redraw.
     */
	private void drawResultTable(int[][] results) {
		// Sizes are scaled from a 240x320 layout with integer division. For example, 5 *
		// screenWidth / 240 is 5 px at width 240 and 3 px at width 176.
		int padding = (5 * screenWidth / 240),
		scoreListHeight = (90 * screenHeight / 320),
		tableY;

		needsRedraw = false;
		
		bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
		bufferGraphics.setColor(0);
		bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
		//@ 绘制标题栏
		arrowWidth2 = icons[iconIndex].getWidth();
		boxX = screenWidth - arrowWidth2;
		barY = topMargin + (5 * screenHeight / 320);

		// 下方列表的高度
		tableY = screenHeight - (barY + scoreListHeight + (5 * screenHeight / 320) + bottomMargin);

		bufferGraphics.drawImage(createPanelImage(screenWidth, scoreListHeight, 0, false), padding,
				barY, Graphics.LEFT | Graphics.TOP);

		if (GameScreen.stateTimer == 20132) {
			bodyFont.selectPage(0xFFFFFF);
			bodyFont.drawText((screenWidth / 2),
					(barY) + (20 * screenHeight / 320),
					labels2[raceTitleIndex], bufferGraphics, 1);
		} else {
			bufferGraphics.drawImage(icons[iconIndex], (padding + (5 * screenWidth / 240)),
					(barY + (5 * screenHeight / 320)), Graphics.LEFT | Graphics.TOP);
		}
		bodyFont.selectPage(0x797979);

		String[] columns = {labels2[columnRankIndex], labels2[columnHeaderIndex], labels2[columnValueIndex]};

		// 为 true 时第三列按千位分隔显示，否则按时间显示
		boolean move = false; 
		Track shareData;
		if (!GameScreen.settings.muted) {
			EventInfo currentEvent = new EventInfo(GameScreen.settings.currentLevel);
			shareData = new Track(currentEvent.trackId, LevelData.instances);
			setTitles(labels2[LABEL_CONTINUE], "");
			// Only for the event given by EventInfo.getEventId() does the third column switch to
			// the alternate header and thousands formatting. Every other event shows times.
			if (currentEvent.eventId == EventInfo.getEventId()) {
					columns = new String[]{labels2[columnRankIndex], labels2[columnHeaderIndex], labels2[columnAltIndex]};
					move = true;
			}
		} else {
			// @ 获取此比赛的信息
			shareData = new Track(GameScreen.settings.currentLevel, LevelData.instances);
			setTitles(labels2[LABEL_CONTINUE], labels2[subtitleIndex]);
		}

		String regionLabel;
		if (shareData.region == 1) {
			regionLabel = labels2[regionLabel1Index];
		} else if (shareData.region == 2) {
			regionLabel = labels2[regionLabel2Index];
		} else {
			regionLabel = labels2[regionLabel3Index];
		}

		barY = topMargin + (15 * screenHeight / 320) + icons[iconIndex].getHeight();
		arrowWidth2 = 0;
		arrowHalfHeight = 0;
		drawLabelRow(bufferGraphics, regionLabel, null, padding + (5 * screenWidth / 240), barY, shareData.region - 1);
		setTexts(labels2[detailTitleIndex], shareData.trackName);

		barY = topMargin + scoreListHeight + (10 * screenHeight / 320);
		
		bufferGraphics.drawImage(createPanelImage(screenWidth, tableY, 0, false), padding,
			barY, Graphics.LEFT | Graphics.TOP);

		// @ 根据情况整理数据
		Racer[] cdatas = Racer.loadAll();

		bodyFont.selectPage(0xFFFFFF);

		String[][] strDatas = new String[results.length][columns.length];

		// 玩家所在的行
		int pnx = -1;

		for (int i = 0; i < results.length; i++) {
			strDatas[i][0] = String.valueOf(i + 1);

			// Id 0 marks the player. Any other id is 1-based into cdatas, so id 3 reads cdatas[2].
			if (results[i][0] == 0) {
				strDatas[i][1] = playerData.racerName;
				pnx = i;
			} else {
				strDatas[i][1] = cdatas[results[i][0] - 1].racerName;
			}

			if (move) {
				strDatas[i][2] = formatThousands(results[i][1]);
			} else {
				strDatas[i][2] = formatTime(results[i][1]);
			}
		}

		setupGrid(screenWidth - (15 * screenWidth / 240), tableY - (10 * screenHeight / 320), strDatas, columns, null,
				new short[]{276, 301, 291}, (byte) 1, bodyFont, pnx);

		// Scrolls just far enough that the player's row is the last visible one. For example, pnx
		// 8 with visibleHeight 6 gives scrollIndex 3, which shows rows 3 to 8.
		if (pnx >= visibleHeight) {
			scrollIndex = pnx + 1 - visibleHeight;
		}
	}

	private void drawChampTable() {
		System.out.println("=cacheChampResultTable====");
		int padding = (5 * screenWidth / 240),
		startY = topMargin + (5 * screenHeight / 320),
		width = screenWidth, height;

		final int height2 = (labelFont.getLineHeight() + 3) * 5 + smallFont.getLineHeight() + (28 * screenHeight / 320);
		// 下方列表的高度
		height = screenHeight - (startY + height2 + (5 * screenHeight / 320) + bottomMargin);

		// The four values are the top margin, the upper band, the lower band and the bottom
		// margin. The lower band is defined as whatever remains, so the four always add up to
		// screenHeight.
		layoutRects = new int[]{topMargin, height2 + (10 * screenHeight / 320),
				screenHeight - (height2 + (10 * screenHeight / 320)) - topMargin - bottomMargin, bottomMargin};

		needsRedraw = false;
		bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
		bufferGraphics.setColor(0);
		bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
		
		Image top1 = createPanelImage(width, height2, bodyFont.getLineHeight() + (5 * screenHeight / 320), true);
		bufferGraphics.drawImage(top1, padding, startY, Graphics.LEFT | Graphics.TOP);

		try {
			// The image is loaded only for this draw and its slot is set back to null afterwards,
			// so it is not kept between redraws.
			icons[extraImageIndex] = Image.createImage("/" + extraImageIndex + ".png");
		} catch(Exception e) {
		}
		bufferGraphics.drawImage(icons[extraImageIndex], screenWidth, (topMargin + (5 * screenHeight / 320)),
				(Graphics.RIGHT | Graphics.TOP));

		icons[extraImageIndex] = null;

		// 找出当前进行中的赛事
		Championship corp = null;
		// For periods up to 6, the current fixture is the game whose running total of periods
		// equals activeView.period. For example, with game periods 2,2,2, a period of 4 selects
		// games[1]. If no running total matches, corp stays null. Later steps read corp.period and
		// corp.name, so the period must land exactly on a total.
		if (career.period <= 6)
		{
			int cursor1 = 0;

			for (int idx = 0; idx < career.games.length; idx++) {
				cursor1 += career.games[idx].period;

				if (cursor1 == career.period) {
					corp = career.games[idx];
					break;
				}
			}
		} else corp = career.playoff;

		// 左边绘制
		bodyFont.selectPage(0xFFAE29);
		bodyFont.drawText((padding + (15 * screenWidth / 240)),
				(startY + (5 * screenHeight / 320)),
				labels2[sectionTitleIndex], bufferGraphics, 4);

		int cursor2 = (startY + (bodyFont.getLineHeight() + (15 * screenHeight / 320)));
		labelFont.selectPage(0xFFFFFF);
		labelFont.drawText((padding + (15 * screenWidth / 240)),
				cursor2, labels2[colonLabelIndex] + ":",
				bufferGraphics, 4);

		cursor2 += labelFont.getLineHeight();

	 	// The comparison is by reference: only the playoff object itself takes this branch and
	 	// shows emptyLabelIndex instead of a track list.
	 	if (corp == career.playoff) {
			labelFont.drawText((padding + (15 * screenWidth / 240)),
					cursor2, labels2[emptyLabelIndex], bufferGraphics, 4);
		} else {
			for (int idx = 0; idx < corp.period; idx++) {
				Track shareData = new Track(corp.events[idx].trackId, LevelData.instances);
				labelFont.drawText((padding + (15 * screenWidth / 240)),
						cursor2, shareData.trackName, bufferGraphics, 4);
				cursor2 += (labelFont.getLineHeight() + 1);
			}
		}
		setTexts(labels2[detailTitleIndex], corp.name);

		String[] prizeID = StringUtils.splitTrimmed(new Award(corp.awardId).bonus, ',');

		barY = topMargin + (height2) + (10 * screenHeight / 320);
		bufferGraphics.drawImage(createPanelImage(screenWidth, height, 0, false), padding,
				barY, Graphics.LEFT | Graphics.TOP);

		bodyFont.selectPage(0xFFFFFF);
		String[] columns = {labels2[columnTypeIndex], labels2[columnNameIndex], labels2[columnThirdIndex]};

		String[][] strDatas = new String[corp.teamIds.length][3];

		TeamMember[] tm = new TeamMember[corp.teamIds.length];

		for (int idx = 0; idx < tm.length; idx++) tm[idx] = career.teams[corp.teamIds[idx]];

		// 按胜场数从高到低排序
		for (int idx = 0; idx < tm.length - 1; idx++) {
			for (int jdx = idx; jdx >= 0; jdx--) {
				if (tm[jdx].wins < tm[jdx + 1].wins) {
					TeamMember tm_ = tm[jdx];
					tm[jdx] = tm[jdx + 1];
					tm[jdx + 1] = tm_;
				}
			}
		}

		// 胜场相同的队伍共享同一名次的奖金
		int cx = 0;
		for (int idx = 0; idx < tm.length; idx++) {
			strDatas[idx][0] = tm[idx].name;
			strDatas[idx][1] = String.valueOf(tm[idx].wins);

			if (idx > 0) {
				if (tm[idx].wins < tm[idx - 1].wins) cx = idx;
			}

			strDatas[idx][2] = prizeID[cx];
		}

		setupGrid(screenWidth - (15 * screenWidth / 240), height - (10 * screenHeight / 320), strDatas, columns, null,
				new short[]{306, 276, 286}, (byte) 1, bodyFont, -1);
		drawFooter(bufferGraphics);
	}

	public void paintStats2(Graphics graphics) {
		int padding = (5 * screenWidth / 240),
		infoTableHeight = labelFont.getLineHeight() * (3 + (320 / screenHeight)) + (52 * screenHeight / 320),
		height;

		if (needsRedraw) {
			needsRedraw = false;

			layoutRects = new int[]{topMargin, infoTableHeight + (10 * screenHeight / 320),
					screenHeight - (infoTableHeight + (10 * screenHeight / 320)) - topMargin - bottomMargin, bottomMargin};

			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
			setTexts(labels2[headerLeftIndex], labels2[headerRightIndex]);

			int panelY = topMargin + (5 * screenHeight / 320);
			height = screenHeight - (panelY + infoTableHeight + (5 * screenHeight / 320) + bottomMargin);

			// @ 绘制上方的信息栏
			bufferGraphics.drawImage(createPanelImage(screenWidth, infoTableHeight, 0, true), padding,
					panelY, Graphics.LEFT | Graphics.TOP);
			
			if (playerData.currentSlot.stage < 20) {
				labelFont.selectPage(0xFFAE29);
				labelFont.drawTextLine(centerX,
					(panelY + (10 * screenHeight / 320) + (labelFont.getLineHeight() * 3 / 2)),
				labels2[levelPrefixIndex] +
				GameConfig.companyNames[GameConfig.tradeTable[1][playerData.currentSlot.stage - 1]], bufferGraphics,
				screenWidth - (25 * screenWidth / 240), infoTableHeight, 1);
			}

			// @ 绘制下方的信息栏
			bufferGraphics.drawImage(createPanelImage(screenWidth, height, 0, false), padding,
			(panelY + infoTableHeight +
		(5 * screenHeight / 320)), Graphics.LEFT | Graphics.TOP);

			int drivers = playerData.currentSlot.assignments;

			// A value above 255 carries the racer id from bit 8 upward. For example, 0x0305
			// becomes 3.
			if (drivers > 255) drivers >>= 8;

			Racer driver = new Racer(drivers);
			
			String[] rowTitles = {labels2[textSlotBE], labels2[statLabel2Index],
			labels2[statLabel3Index], driver.racerName + " " + labels2[statLabel4Index]};
			int level = 0;

			// The stage - 1 index needs a stage from 1 to 19. From stage 20 on, level stays 0 and
			// every price shows as "$0".
			if (playerData.currentSlot.stage < 20) level = GameConfig.tradeTable[0][playerData.currentSlot.stage - 1] / 5;

			// Prices are multiples of level. A table value of 23 gives level 4, which shows $20,
			// $12, $4 and $4.
			String[] rowData = {String.valueOf(5 * level),
			String.valueOf(3 * level), String.valueOf(level), String.valueOf(level)};

			bodyFont.selectPage(0xFFFFFF);

			String[] colTitles = {labels2[ratingLabelIndex], labels2[priceLabelIndex]};
			String[][] tableData = new String[rowTitles.length][colTitles.length];

			for (int idx = 0; idx < rowTitles.length; idx++) {
				tableData[idx][0] = rowTitles[idx];
				tableData[idx][1] = "$" + rowData[idx];
			}

			setupGrid(screenWidth - (15 * screenWidth / 240), height - (10 * screenHeight / 320), tableData, colTitles, null,
					new short[]{306, 306}, (byte) 1, bodyFont, -1);

			drawFooter(bufferGraphics);
			return;
		}
		paintGrid(graphics, (padding + (5 * screenWidth / 240)),
				(topMargin + infoTableHeight + (15 * screenHeight / 320)));
		drawHeader(graphics);
	}

	public void paintDetail2(Graphics graphics) {
		if (needsRedraw) {
			needsRedraw = false;

			bufferGraphics.setClip(0, 0, screenWidth, screenHeight);

			// @ 获取赛车信息
			dataRows = Racer.loadAll();
			visibleHeight = 6;

			dataType = 0;

			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);

			// @ 设置标题
			setTexts(labels2[textSlotBJ] + ": ", labels2[cancelKeyIndex]);
			bufferGraphics.setColor(0xFFFFFF);
			cursorY = (5 * screenWidth / 240);
			cursor = topMargin + (5 * screenHeight / 320);
			blockHeight = screenWidth;
			labelGap = 66 * screenHeight / 320;

			int diameter = screenHeight - (cursor + labelGap + (5 * screenHeight / 320) + bottomMargin);

			bufferGraphics.drawImage(createPanelImage(blockHeight, labelGap, 0, true), cursorY,
					cursor, (Graphics.LEFT | Graphics.TOP));

			cursor += (labelGap + (5 * screenHeight / 320));

			bufferGraphics.drawImage(createPanelImage(blockHeight, diameter, 0, false), cursorY,
					cursor, (Graphics.LEFT | Graphics.TOP));

			// Resets cursor to the top panel's y, where the second pass draws the selected racer's
			// details.
			cursor = topMargin + (5 * screenHeight / 320);

			layoutRects = new int[]{topMargin, screenHeight - diameter - topMargin - bottomMargin, diameter, bottomMargin};
			drawFooter(bufferGraphics);

			Racer[] cdatas = Racer.loadAll();

			if (playerData.ownsCar) setTitles(labels2[listTitleIndex], labels2[LABEL_CONTINUE]);
			else setTitles(labels2[listTitleIndex], labels2[defaultLabelIndex]);

			bodyFont.selectPage(0xFFFFFF);
			String[] columns = {labels2[nameColumnIndex], labels2[columnHeaderIndex], labels2[scoreColumnIndex]};

			String[][] values = new String[cdatas.length][columns.length];

			for (int idx = 0; idx < cdatas.length; idx++) {
				values[idx][0] = String.valueOf(cdatas[idx].racerId);
				values[idx][1] = cdatas[idx].racerName;
				values[idx][2] = "$" + cdatas[idx].salary;
			}

			setupGrid(screenWidth - (15 * screenWidth / 240),
					screenHeight - (topMargin + (10 * screenHeight / 320) + (66 * screenHeight / 320) + bottomMargin) - (10 * screenHeight / 320),
					values, columns,
					labels2[textSlotBE] + ": $" + (playerData.experience - playerData.pendingCost),
					new short[]{276, 286, 306}, (byte) 2, bodyFont, -1);
			return;
		}
		int c = bodyFont.getLineHeight();

		barY = topMargin + labelGap + (15 * screenHeight / 320);
		boxX = cursorY + (5 * screenWidth / 240);
		paintGrid(graphics, boxX, barY);

		boxX = cursorY;
		barY = cursor;
		arrowWidth2 = blockHeight;
		// 显示详细信息
		Racer cd = (Racer) dataRows[scrollIndex];

		String[] skills = new String[2];

		// skills must hold at least five characters: two 2-character fields separated by one
		// character, which is skipped.
		skills[0] = cd.skills.substring(0, 2);
		skills[1] = cd.skills.substring(3, 5);

		barY += (10 * screenHeight / 320);

		// Moves x to the middle of the space right of the panel's left edge, since the text below
		// is drawn with anchor 1.
		boxX += ((screenWidth - boxX) / 2);

		bodyFont.selectPage(0xFFAE29);
		bodyFont.drawText(boxX, barY, labels2[detailHeaderIndex], graphics, 1);
		barY += c;
		bodyFont.drawText(boxX, barY, labels2[fieldLabel1Index] + ": " + skills[0], graphics, 1);
		barY += c;
		bodyFont.drawText(boxX, barY, labels2[fieldLabel2Index] + ": " + skills[1], graphics, 1);
		drawHeader(graphics);
	}

	public void paintList(Graphics graphics) {
		if (needsRedraw) {
			needsRedraw = false;

			layoutRects = null;
			bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);

			if (GameScreen.stateTimer == 10407) {
				setTexts(labels2[sortAscLabelIndex], labels2[footerIndex]);
				setTitles("", labels2[defaultLabelIndex]);
			} else if (GameScreen.stateTimer == 10408) {
				setTexts(labels2[sortDescLabelIndex], labels2[footerIndex]);
				setTitles("", labels2[defaultLabelIndex]);
			} else if (GameScreen.stateTimer == 10440) {
				// -1 means nothing chosen yet. It defaults to 0, the racer list, while any other
				// value shows the team ranking.
				if (selectedRow == -1) selectedRow = 0;

				setTitles(labels2[LABEL_CONTINUE], "");

				if (selectedRow == 0) {
					setTexts(labels2[sortAscLabelIndex], labels2[footerIndex]);
					dataRows = career.driverStandings();
				} else {
					setTexts(labels2[sortDescLabelIndex], labels2[footerIndex]);
					dataRows = career.teamStandings();
				}

				// status and loadStep are both cleared so the close runs once and does not repeat
				// on the next redraw.
				if (isBusy && GameScreen.returnState == 10441) {
					isBusy = false;

					beginClose();

					GameScreen.returnState = 0;
				}
			} else if (GameScreen.stateTimer == 10441 && selectedRow == -1) {
				openMenu(labels2[emptyMessageIndex], new String[]{labels2[LABEL_PROMPT]}, bodyFont);

				selectedRow = 0;
			}

			boxX = cursorY = (10 * screenWidth / 240);
			barY = cursor = topMargin + (10 * screenHeight / 320);

			blockHeight = screenWidth - 5 - cursorY;
			labelGap = screenHeight - (barY + (30 * screenHeight / 320));

			bufferGraphics.drawImage(createPanelImage(screenWidth, labelGap + (10 * screenHeight / 320), 0, false),
					boxX - (5 * screenWidth / 240), barY - (5 * screenHeight / 320), Graphics.LEFT | Graphics.TOP);

			// 需要高亮的行，-1 表示无
			int currentRank = -1;
			if (GameScreen.stateTimer != 30042 && GameScreen.stateTimer != 30044) {
				if (GameScreen.stateTimer != 30020 && GameScreen.stateTimer != 30031) {
					if (GameScreen.stateTimer == 30022) {
						setTexts(labels2[headerIndex], labels2[footerIndex]);
						setTitles("", labels2[defaultLabelIndex]);
						String[] columns = {labels2[nameColumnIndex], labels2[columnHeaderIndex], labels2[columnValueIndex]};
						short[] colWidths = {266, 311, 291};
						// At most 20 rows are shown, however many times are stored.
						String[][] values = new String[sortedTimes.length > 20 ? 20 : sortedTimes.length][3];
						for (int i = 0; i < values.length; i++) {
							values[i][0] = String.valueOf(sortedIds[i]);
							values[i][1] = sortedNames[i];
							// Shows 1200000 minus the stored value. For example, a stored 1140000
							// is formatted as 60000.
							values[i][2] = formatTime((int) (1200000L - sortedTimes[i]));
						}
						setupGrid(blockHeight, labelGap, values, columns, null, colWidths, (byte) 1, bodyFont, currentRank);
					} else {
						Racer ss = null;
						TeamMember tm = null;
						String[][] strArray = new String[dataRows.length][3];
						// 玩家所在的行，用于滚动定位
						int playerRow = 0;

						for (int i = 0; i < dataRows.length; i++) {
							if (GameScreen.stateTimer == 10407) {
								ss = (Racer) dataRows[i];
								strArray[i][1] = ss.racerName;
								strArray[i][2] = "$" + ss.experience;
								if (ss.racerName == playerData.racerName) playerRow = i;
							} else if (GameScreen.stateTimer == 10408) {
								tm = (TeamMember) dataRows[i];
								strArray[i][1] = tm.name;
								strArray[i][2] = "$" + tm.money;
							} else if ((GameScreen.stateTimer == 10440) || (GameScreen.stateTimer == 10441)) {
								if (selectedRow == 0) {
									ss = (Racer) dataRows[i];

									strArray[i][1] = ss.racerName;
									strArray[i][2] = "$" + ss.experience;

									if (ss.racerName == playerData.racerName) playerRow = i;
								} else {
									tm = (TeamMember) dataRows[i];

									strArray[i][1] = tm.name;
									strArray[i][2] = "$" + tm.money;
								}
							}

							strArray[i][0] = String.valueOf(i + 1) + ".";
							if ((ss != null) && (ss.racerName == playerData.racerName)) {
								currentRank = i;
							}
							if ((tm != null) && (playerData.ownsCar) && tm.name == playerData.currentSlot.name) {
								currentRank = i;
							}
						}

						String[] strArray2 = {labels2[nameColumnIndex], labels2[columnHeaderIndex],
						labels2[statusColumnIndex]};
						short[] intArray = {266, 311, 4131};
						setupGrid(blockHeight, labelGap, strArray, strArray2, labels2[footerIndex2], intArray, (byte) 1, bodyFont, currentRank);

						if (playerRow >= visibleHeight) {
							scrollIndex = playerRow + 1 - visibleHeight;
						}
					}
				} else {
					setTexts(labels2[headerIndex], labels2[footerIndex]);
					setTitles(labels2[backIndex], labels2[defaultLabelIndex]);

					LevelData csettings = GameScreen.settings;
					Track[] ctrack = Track.loadAllTracks(LevelData.instances);

					String[] columns = {labels2[columnHeaderIndex], labels2[columnValueIndex]};
					short[] colWidths = {326, 286};
					String[][] data = new String[ctrack.length][2];

					loadHighScores();

					for (int idx = 0; idx < ctrack.length; idx++) {
						data[idx][0] = ctrack[idx].trackName;
						// A stored 0 means no score and shows "--". highScores is indexed like
						// ctrack, so it needs at least ctrack.length entries.
						data[idx][1] = highScores[idx] == 0 ? "--" : formatTime(highScores[idx]);
					}
					setupGrid(blockHeight, labelGap, data, columns, null, colWidths, (byte) 2,
					bodyFont, currentRank);
				}
			} else {
				setTexts(labels2[headerIndex], labels2[footerIndex]);
				setTitles("", labels2[defaultLabelIndex]);

				String[] columns = {labels2[nameColumnIndex], labels2[columnHeaderIndex], labels2[statusColumnIndex]};
				short[] colWidths = {266, 311, 4131};
				Racer[] racers = null;
				TeamMember[] member = null;
				String[][] values = null;

				if (GameScreen.pendingState == 300) {
					values = new String[sortedTimes.length > 20 ? 20 : sortedTimes.length][3];
					for (int i = 0; i < values.length; i++) {
						values[i][0] = String.valueOf(sortedIds[i]);
						values[i][1] = sortedNames[i];
						values[i][2] = String.valueOf(sortedTimes[i]);
					}
				} else if (GameScreen.stateTimer == 30042) {
					if (racers == null) racers = Racer.loadAll();

					int circuitCounts = 10;

					// Shows the first 10 racers, or fewer if fewer exist.
					if (racers.length < circuitCounts) circuitCounts = racers.length;

					values = new String[circuitCounts][3];
					for (int i = 0; i < circuitCounts; i++) {
						values[i][1] = racers[i].racerName;
						values[i][2] = "$" + racers[i].salary;
						values[i][0] = String.valueOf(i + 1);
					}
				} else if (GameScreen.stateTimer == 30044) {
					if (member == null) member = TeamMember.loadTeam();

					int tcounts = 10;

					// Shows the first 10 team members, or fewer if fewer exist.
					if (member.length < tcounts) tcounts = member.length;

					values = new String[tcounts][3];
					for (int i = 0; i < tcounts; i++) {
						values[i][1] = member[i].name;
						values[i][2] = "$" + member[i].money;
						values[i][0] = String.valueOf(i + 1);
					}
				}

				setupGrid(blockHeight, labelGap, values, columns,
						GameScreen.pendingState == 300 ? "" : labels2[footerIndex2],
						colWidths, (byte) 1, bodyFont, currentRank);
			}

			// cursor keeps the grid's y for the second pass, which reuses it through boxY.
			cursor = barY;
			drawFooter(bufferGraphics);
			return;
		}
		barY = cursor;

		boxX = cursorY = 10 * screenWidth / 240;

		paintGrid(graphics, boxX, barY);
		drawHeader(graphics);
	}

	// 将数值格式化为带千位分隔符的字符串
	public String formatThousands(int i) {
		// Pads the low three digits with zeros, then puts the thousands part in front of a single
		// comma. For example, 1234567 gives "1234,567" and 5042 gives "5,042". Values under 1000
		// come back as exactly three digits, so 42 becomes "042".
		String valCache = "000" + (i % 1000);
		valCache = valCache.substring(valCache.length() - 3, valCache.length());

		String s2 = String.valueOf(i / 1000);
		String value = valCache;
		
		if (i / 1000 > 0) value = (s2 + "," + valCache);

		return value;
	}
}
