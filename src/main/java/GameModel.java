import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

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
    public int boxWidth;
    public int boxHeight;
    // 图像绘制的相关坐标和长宽
    public int boxX;
    public int boxY;
    public int areaX;
    public int areaY;
    public int areaWidth;
    public int areaHeight;
    public static int margin;
    public static int doubleUnit;
    public Season career;
    public TeamMember[] teamOffers;
    public Car[] cars;
    public static String leftSoftKeyText = "";
    public static String rightSoftKeyText = "";
    // 所有的Label
    public String[] labels;
    public int slideOffset;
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
     * Images from carImageIndex to IMAGE_LAST, inclusive, are the career set. They are
     * dropped when a career starts and loaded again as "/<index>.png" after a race.
     */
    // image indices
    /* 所需图像编号 */
    // Indices into icons
    public final int IMG_BACKGROUND;
    public final int LABEL_NEXT;
    public final int frameImageId;
    public final int highlightIconIndex;
    public final int arrowIconIndex;
    public final int IMAGE_FIRST;
    public final int carImageIndex;
    public final int IMAGE_SECOND;
    public final int IMAGE_THIRD;
    public final int IMAGE_LAST;
    public final int lockIconIndex;
    public final int arrowIcon;
    public final int regionImageId;
    public final int groupImageIndex;
    public final int LABEL_INDEX;
    public final int rowCapIcon;
    public final int statBarIcon;
    public final int extraImageIndex;
    public final int iconIndex;
    public final int gradientIcon;
    public final int footerGradientIcon;
    public Image[] icons;
    public Image[] arrowImages = new Image[2];
// STRINGS
    /**
     * The TXT_ constants index into texts.
     */
    // text indices
    /* texts 中各提示文字的索引 */
    // Indices into texts
    public final int txtSettingsTitle;
    public final int TEXT_SELECT;
    public final int TEXT_BACK;
    public final int txtSound;
    public final int txtTips;
    public final int txtInfo;
    public final int txtAbout;
    public final int txtReset;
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
    public final int TEXT_ONLINE;
    public final int TEXT_BEST_TIMES;
    public final int TEXT_UPLOAD;
    public final int TEXT_RANKING_FIRST;
    public final int TEXT_RANKING_SECOND;
    public final int TEXT_CONFIRM;
    public final int TEXT_REQUEST_FAILED;
    public final int TEXT_PLEASE_WAIT;
    public final int TEXT_NAME_FAILED;
    public final int TEXT_NAME_EMPTY;
    public final int TEXT_NO_TIME;
    public final int TEXT_UPLOAD_FAILED;
    public final int TEXT_SEND_TIME;
    public final int TEXT_NAME_HINT;
    public final int TEXT_RANKINGS;
    public final int chooseIndex;
    public final int levelConfirmIndex;
    public final int buyKeyIndex;
    public final int carConfirmIndex;
    public final int carOwnedIndex;
    public final int fieldLabel1Index;
    public final int fieldLabel2Index;
    public final int hireConfirmIndex;
    public final int exitIndex;
    public final int confirmIndex;
    public final int carBoughtIndex;
    public final int seasonCareerIndex;
    public final int seasonDriversIndex;
    public final int seasonTeamsIndex;
    public final int seasonGarageIndex;
    public final int seasonQuitIndex;
    public final int seasonResumeIndex;
    public final int noticeIndex;
    public final int TXT_TITLE;
    public final int TXT_CAREER;
    public final int TXT_PLAYER;
    public final int TXT_SCHEDULE_BACK;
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
    public final int pluralSuffixLabelIndex;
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
    public final int restartLabelIndex;
    public final int regionLabel1Index;
    public final int regionLabel2Index;
    public final int regionLabel3Index;
    public final int detailTitleIndex;
    public final int sectionTitleIndex;
    public final int tracksLabelIndex;
    public final int emptyLabelIndex;
    public final int columnWinsIndex;
    public final int columnPrizeIndex;
    public final int headerLeftIndex;
    public final int headerRightIndex;
    public final int sponsorPrefixIndex;
    public final int budgetLabelIndex;
    public final int statLabel2Index;
    public final int statLabel3Index;
    public final int statLabel4Index;
    public final int ratingLabelIndex;
    public final int driversLabelIndex;
    public final int chooseHintIndex;
    public final int hireKeyIndex;
    public final int columnNumberIndex;
    public final int columnSalaryIndex;
    public final int detailHeaderIndex;
    public final int driverStandingsIndex;
    public final int teamStandingsIndex;
    public final int columnMoneyIndex;
    public final int gridFooterIndex;
    public final int raceTitleIndex;
    public final int enableText;
    public final int levelNameText0;
    public final int levelNameText1;
    public final int levelNameText2;
    public final int levelNameText3;
    public final int incompleteTextIndex;
    public final int notAllowedTextIndex;
    public final int lockedTextIndex;
    public final int gameOverTextIndex;
    public final int backKeyIndex;
    public final int selectKeyIndex;
    public final int regionOption1Index;
    public final int regionOption2Index;
    public final int regionOption3Index;
    public final int carLockedIndex;
    public final int headerHintIndex;
    public final int headerTitleIndex;
    public final int hintIndex1;
    public final int hintIndex2;
    public final int hintIndex3;
    public final int footerTextIndex;
    public final int auxLabelIndex;
    public final int closeButtonText;
    public final int ownerLabelText;
    public final int regionTitle1Text;
    public final int regionTitle2Text;
    public final int regionTitle3Text;
    public final int trackTitleText;
    public final int statsTitleText;
    public final int teamTitleText;
    public final int teamRankLabelText;
    public final int teamBudgetLabelText;
    public final int teamCarLabelText;
    public final int teamBonusLabelText;
    public final int detailsTitleText;
    public final int buyTitleText;
    public final int carTitleText;
    public final int statNameOne;
    public final int statNameTwo;
    public final int statNameThree;
    public final int moneyLabelText;
    public final int summaryTitleText;
    public final int costLabelText;
    public final int balanceLabelText;
    public final int playerLevelLabelText;
    public final int columnBonusIndex;
    public final int raceInfoTitleIndex;
    public final int LABEL_STATUS_CANCELLED;
    public final int buyLabelKey;
    public final int freeLabelKey;
    public final int championshipTitleIndex;
    public final int cardBackIndex;
    public final int cardPrizeColumnIndex;
    public final int buyActionKey;
    public final int buyDetailKey;
    public final int appNameKey;
    public final int balanceLabelIndex;
    public final int detailKeyIndex;
    public final int teamLevelTitleIndex;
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
    public String[] texts;
    public static final String[] languageNames =
    {
        "ENGLISH",
        "FRANÇAIS",
        "DEUTSCH",
        "ITALIANO",
        "ESPAÑOL",
        "PORTUGUÊS"
    };
    public String[] choices;
    public String[] levelNames;
    public int topMargin;
    public int bottomMargin;
    /**
     * Used as an index into labels and the parallel per-screen arrays (cars, teamOffers,
     * cachedNames, cachedLabels, cachedIds, trackGroups). It must be in range for every array the
     * current screen reads.
     */
    public int selectedItem = 0;
    public int pendingAction;
    public int carCode;
    private BitmapFont menuPainter;
    public int scrollIndex;
    public int errorStartTick;
    public int popupRows;
    public int popupX;
    public String popupMessage;
    public BitmapFont popupFont;
    public int[] backdropPixels;
    public String[] items;
    public boolean isBusy = false;
    public int dialogChoice;
    /**
     * Popup state read by paintPopup and pollDialog: -3 sliding in, -5 fully open, -4 sliding out.
     * Once the slide-out finishes it holds the chosen item index, which is 0 or more.
     * Handlers set this back to -2 once pollDialog reports a choice, meaning a value above -1.
     */
    public int dialogState = -2;
    public int[] itemScrollOffsets;
    public int countUpStep;
    public int countUpRemaining;
    public String unlockedTrackName;
    public String unlockedCarName;
    public byte firstVisibleRow;
    public int visibleRows;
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
    /**
     * The buffer always ends with the '_' cursor, so readers drop its last character to get the
     * typed text.
     */
    public StringBuffer inputBuffer = new StringBuffer("_");
    public byte lastKeyGroup;
    public long lastKeyTime;
    public boolean charPending;
    public static String[] cachedNames;
    public static String[] cachedLabels;
    public static int[] cachedIds;
    public static int[] trackGroups;
    public int regionIndex;
    public static int[] bgColors = {4276545, 3684408, 4539717, 3552822};
    public static int[][] fadeColors;
    public static int[] highlightColors = {13303819, 10551296, 11534341, 9437187};
    public int[] cellFades = null;
    public boolean loaded = false;
    public int scrollPixels = 0;
    public int hintScroll = 0;
    public String headerTitle;
    public String headerHint;
    public int titleMarqueeX;
    public int hintMarqueeX;
    public int footerTextOffset;
    public boolean confirmed = false;
    public byte pressState = 0;
    public boolean upgradeBought;
    public boolean isPurchase;
    public boolean[] carOwned;
    public int animFrame;
    public String version = null;
    public int arrowX = 10;
    public int arrowDirection = -1;
    public int arrowWidth = 0;
    public int arrowHeight = 0;
    public Image headerImage;
    /**
     * Rows can differ in length. cursorColumn is always checked against the length of the row
     * under selectedRow.
     */
    public Championship[][] gridCells;
    public String[] cellTexts;
    public int gridWidth;
    public int gridHeight;
    public int gridRowCount;
    public int contentTop;
    public int selectedIndex;
    public String[][] cellValues;
    public String[] columnTitles;
    public String footerText;
    public short[] columnWidths;
    public int[] columnAlignments;
    public byte scrollMode;
    public BitmapFont gridFont;
    public boolean gridChanged;
    public static int rowGap;
    public static int columnGap;
    public static int largeGap;
    public int menuState;
    public int slideStep;
    public int[] layoutRects;
    public int[] sliceOffsets;
    public int scrollDistance;
    public int[] sliceTops;
    public int[] slicePhases;
    public int subState;
    public int[] sortedIds;
    public String[] sortedNames;
    public long[] sortedTimes;
    public int count = 0;
    public byte requestStatus;
    private int[] highScores;
    private final int stepSize;
    private int[] marqueeOffsets;
    private String[] marqueeTexts;
    private int[] marqueeX;
    private int[] marqueeY;
    private int[] marqueeWidths;
    private BitmapFont marqueeFont;
    private int[] marqueeColors;
    private boolean headerDrawn;
    private long marqueeLastTime;
    private long endTime;

    /**
     * Layout values scale from a 240 x 320 reference, vertical sizes by height / 320 and
     * horizontal by width / 240. At height 480, integer division gives rowGap 7, margin 4,
     * doubleUnit 8, largeGap 30 and bottomMargin 37.
     */
    public GameModel() {
        stepSize = 1;
        headerDrawn = true;
        screenWidth = (short) GameScreen.getInstance().getWidth();
        screenHeight = (short) GameScreen.getInstance().getHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        // rowGap, columnGap, largeGap, margin and doubleUnit are static but set here, so they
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
        IMG_BACKGROUND = i++;
        LABEL_NEXT = i++;
        frameImageId = i++;
        highlightIconIndex = i++;
        arrowIconIndex = i++;
        IMAGE_FIRST = i++;
        carImageIndex = i++;
        IMAGE_SECOND = i++;
        IMAGE_THIRD = i++;
        IMAGE_LAST = i++;
        lockIconIndex = i++;
        arrowIcon = i++;
        regionImageId = i++;
        groupImageIndex = i++;
        LABEL_INDEX = i++;
        rowCapIcon = i++;
        statBarIcon = i++;
        extraImageIndex = i++;
        iconIndex = i++;
        gradientIcon = i++;
        footerGradientIcon = i++;
        icons = new Image[i];
        // Text ids run from 0 to 203 in declaration order and index texts, which therefore needs
        // at least 204 entries. Inserting an id shifts every later one.
        int i1 = 0;
        txtSettingsTitle = i1++;
        TEXT_SELECT = i1++;
        TEXT_BACK = i1++;
        txtSound = i1++;
        txtTips = i1++;
        txtInfo = i1++;
        txtAbout = i1++;
        txtReset = i1++;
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
        TEXT_ONLINE = i1++;
        TEXT_BEST_TIMES = i1++;
        TEXT_UPLOAD = i1++;
        TEXT_RANKING_FIRST = i1++;
        TEXT_RANKING_SECOND = i1++;
        TEXT_CONFIRM = i1++;
        TEXT_REQUEST_FAILED = i1++;
        TEXT_PLEASE_WAIT = i1++;
        TEXT_NAME_FAILED = i1++;
        TEXT_NAME_EMPTY = i1++;
        TEXT_NO_TIME = i1++;
        TEXT_UPLOAD_FAILED = i1++;
        TEXT_SEND_TIME = i1++;
        TEXT_NAME_HINT = i1++;
        TEXT_RANKINGS = i1++;
        chooseIndex = i1++;
        levelConfirmIndex = i1++;
        buyKeyIndex = i1++;
        carConfirmIndex = i1++;
        carOwnedIndex = i1++;
        fieldLabel1Index = i1++;
        fieldLabel2Index = i1++;
        hireConfirmIndex = i1++;
        exitIndex = i1++;
        confirmIndex = i1++;
        carBoughtIndex = i1++;
        seasonCareerIndex = i1++;
        seasonDriversIndex = i1++;
        seasonTeamsIndex = i1++;
        seasonGarageIndex = i1++;
        seasonQuitIndex = i1++;
        seasonResumeIndex = i1++;
        noticeIndex = i1++;
        TXT_TITLE = i1++;
        TXT_CAREER = i1++;
        TXT_PLAYER = i1++;
        TXT_SCHEDULE_BACK = i1++;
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
        pluralSuffixLabelIndex = i1++;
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
        restartLabelIndex = i1++;
        regionLabel1Index = i1++;
        regionLabel2Index = i1++;
        regionLabel3Index = i1++;
        detailTitleIndex = i1++;
        sectionTitleIndex = i1++;
        tracksLabelIndex = i1++;
        emptyLabelIndex = i1++;
        columnWinsIndex = i1++;
        columnPrizeIndex = i1++;
        headerLeftIndex = i1++;
        headerRightIndex = i1++;
        sponsorPrefixIndex = i1++;
        budgetLabelIndex = i1++;
        statLabel2Index = i1++;
        statLabel3Index = i1++;
        statLabel4Index = i1++;
        ratingLabelIndex = i1++;
        driversLabelIndex = i1++;
        chooseHintIndex = i1++;
        hireKeyIndex = i1++;
        columnNumberIndex = i1++;
        columnSalaryIndex = i1++;
        detailHeaderIndex = i1++;
        driverStandingsIndex = i1++;
        teamStandingsIndex = i1++;
        columnMoneyIndex = i1++;
        gridFooterIndex = i1++;
        raceTitleIndex = i1++;
        enableText = i1++;
        levelNameText0 = i1++;
        levelNameText1 = i1++;
        levelNameText2 = i1++;
        levelNameText3 = i1++;
        incompleteTextIndex = i1++;
        notAllowedTextIndex = i1++;
        lockedTextIndex = i1++;
        gameOverTextIndex = i1++;
        backKeyIndex = i1++;
        selectKeyIndex = i1++;
        regionOption1Index = i1++;
        regionOption2Index = i1++;
        regionOption3Index = i1++;
        carLockedIndex = i1++;
        headerHintIndex = i1++;
        headerTitleIndex = i1++;
        hintIndex1 = i1++;
        hintIndex2 = i1++;
        hintIndex3 = i1++;
        footerTextIndex = i1++;
        auxLabelIndex = i1++;
        closeButtonText = i1++;
        ownerLabelText = i1++;
        regionTitle1Text = i1++;
        regionTitle2Text = i1++;
        regionTitle3Text = i1++;
        trackTitleText = i1++;
        statsTitleText = i1++;
        teamTitleText = i1++;
        teamRankLabelText = i1++;
        teamBudgetLabelText = i1++;
        teamCarLabelText = i1++;
        teamBonusLabelText = i1++;
        detailsTitleText = i1++;
        buyTitleText = i1++;
        carTitleText = i1++;
        statNameOne = i1++;
        statNameTwo = i1++;
        statNameThree = i1++;
        moneyLabelText = i1++;
        summaryTitleText = i1++;
        costLabelText = i1++;
        balanceLabelText = i1++;
        playerLevelLabelText = i1++;
        columnBonusIndex = i1++;
        raceInfoTitleIndex = i1++;
        LABEL_STATUS_CANCELLED = i1++;
        buyLabelKey = i1++;
        freeLabelKey = i1++;
        championshipTitleIndex = i1++;
        cardBackIndex = i1++;
        cardPrizeColumnIndex = i1++;
        buyActionKey = i1++;
        buyDetailKey = i1++;
        appNameKey = i1++;
        balanceLabelIndex = i1++;
        detailKeyIndex = i1++;
        teamLevelTitleIndex = i1++;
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
                switch (GameScreen.screenId) {
                    case 40010:
                        paintItems(graphics);
                        paintPopup(graphics);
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
        int firstRowTop = topMargin + 5 * screenHeight / 320;
        int lineHeight = labelFont.getLineHeight() + 10 * screenHeight / 320;
        // Row pitch for four evenly spaced rows between header and footer, less a gap of 20/320
        // scaled. At height 320 with bottomMargin 25 and, say, topMargin 30: firstRowTop = 35 and pitch =
        // (320 - 60 - 20) / 4 = 60, so row n's box starts at 35 + 60 * (n + 1) - lineHeight.
        int rowPitch = (screenHeight - (firstRowTop + bottomMargin) - 20 * screenHeight / 320) / 4;
        // Two-pass paint. The pass with needsRedraw set only bakes the panel, row boxes and footer
        // into the off-screen buffer and draws nothing to graphics. Every later frame blits that
        // buffer and draws the live rows on top. labels is assigned only in the baking pass, so
        // needsRedraw must be true on the first call after entering this page, or the loop below
        // reads a null array.
        if (needsRedraw) {
            needsRedraw = false;
            drawBanner(texts[txtSettingsTitle], false);
            setTitles(texts[TEXT_SELECT], texts[TEXT_BACK]);
            labels = new String[]{texts[txtSound], texts[txtTips], texts[txtAbout], texts[txtReset]};
            bufferGraphics.setColor(3355443);
            for (int rowIndex = 0; rowIndex < labels.length; rowIndex++) {
                bufferGraphics.fillRoundRect(10 * screenWidth / 240, firstRowTop + rowPitch * (rowIndex + 1) - lineHeight, screenWidth - 15 * screenWidth / 240, lineHeight, 5, 5);
            }
            drawFooter(bufferGraphics);
        } else {
            graphics.drawImage(background, 0, 0, 20);
            drawHeader(graphics);
            for (int rowIndex = 0; rowIndex < labels.length; rowIndex++) {
                int anchor;
                int textX;
                // Sound and music rows are placed against a point 5/240 scaled left of centre,
                // leaving the right half for the On / Off toggle drawn from the centre. The other
                // two rows are centred.
                if (rowIndex < 2) {
                    anchor = 8;
                    textX = this.centerX - 5 * screenWidth / 240;
                } else {
                    anchor = 1;
                    textX = this.centerX;
                }
                // The text sits 5/320 scaled below the baked box top. The highlight below
                // subtracts the same amount, so it lands exactly on that box.
                int textY = firstRowTop + rowPitch * (rowIndex + 1) - lineHeight + 5 * screenHeight / 320;
                if (rowIndex == selectedItem) {
                    graphics.setColor(16756265);
                    graphics.fillRoundRect(10 * screenWidth / 240, textY - 5 * screenHeight / 320, screenWidth - 15 * screenWidth / 240, lineHeight, 5, 5);
                    // selectPage is given the text colour: 0 on the highlight, 16777215 on
                    // unselected rows.
                    labelFont.selectPage(0);
                } else {
                    labelFont.selectPage(16777215);
                }
                labelFont.drawText(textX, textY, labels[rowIndex], graphics, anchor);
                boolean selected = false;
                if (rowIndex == selectedItem) {
                    selected = true;
                }
                switch (rowIndex) {
                    case 0:
                        drawSplitLabel(graphics, this.centerX, textY, GameScreen.settings.soundOn, selected);
                        break;
                    case 1:
                        drawSplitLabel(graphics, this.centerX, textY, GameScreen.settings.tipsOn, selected);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Draws the On / Off toggle starting at x = left. The active word, chosen by isOn, is always in
     * 8405008. The other word gets 0 on a selected row and 16777215 otherwise, matching the row
     * text colours in paintItems.
     */
    public void drawSplitLabel(Graphics graphics, int left, int top, boolean isOn, boolean isSelected) {
        int offColor;
        int onColor;
        if (isSelected) {
            if (isOn) {
                offColor = 0;
                onColor = 8405008;
            } else {
                offColor = 8405008;
                onColor = 0;
            }
        } else if (isOn) {
            offColor = 16777215;
            onColor = 8405008;
        } else {
            offColor = 8405008;
            onColor = 16777215;
        }
        // The whole "On / Off" string is drawn in onColor first, then "Off" is drawn again over its own
        // position in offColor, so On ends up in onColor and Off in offColor. The overdraw must come second, and
        // both calls must use the same font and anchor so the two copies of "Off" overlap exactly.
        labelFont.selectPage(onColor);
        labelFont.drawText(left, top, new StringBuffer().append(texts[txtOn]).append(" / ").append(texts[txtOff]).toString(), graphics, 4);
        labelFont.selectPage(offColor);
        labelFont.drawText(left + labelFont.getTextWidth(new StringBuffer().append(texts[txtOn]).append(" / ").toString(), false), top, texts[txtOff], graphics, 4);
    }

    /**
     * Loads icons[id] from "/<id>.png", e.g. index 3 reads "/3.png"; valid indices are IMG_BACKGROUND to
     * footerGradientIcon. A load that throws is ignored and leaves the slot null, so a later call tries
     * again. A filled slot is never reloaded.
     */
    public void loadImage(int id) {
        if (icons[id] == null) {
            try {
                icons[id] = Image.createImage(new StringBuffer().append("/").append(id).append(".png").toString());
            } catch (Exception e) {
            }
        }
    }

    public void paintInfoPage(Graphics graphics) {
        if (needsRedraw) {
            needsRedraw = false;
            drawBanner(texts[txtInfo], true);
            // Info and About have no left softkey, so an empty string is passed in its place.
            setTitles("", texts[TEXT_BACK]);
            drawFooter(bufferGraphics);
            menuPainter = null;
        } else {
            graphics.drawImage(background, 0, 0, 20);
            drawHeader(graphics);
            // The scroll area is inset 15/240 scaled on each side and ends 20/320 scaled above the
            // footer. At height 320 that leaves room for the down arrow, drawn 10 to 14 px below
            // the area.
            drawScrollText(graphics, texts[txtInfoBody], 15 * screenWidth / 240, topMargin + 15 * screenHeight / 320, screenWidth - 30 * screenWidth / 240, screenHeight - (topMargin + 35 * screenHeight / 320 + bottomMargin));
        }
    }

    public void paintAboutPage(Graphics graphics) {
        if (needsRedraw) {
            needsRedraw = false;
            drawBanner(texts[txtAbout], true);
            setTitles("", texts[TEXT_BACK]);
            drawFooter(bufferGraphics);
            menuPainter = null;
            return;
        }
        graphics.drawImage(background, 0, 0, 20);
        drawHeader(graphics);
        // The About body is shifted 6 px further right than the Info body; otherwise both pages
        // use the same scroll area.
        drawScrollText(graphics, texts[txtAboutBody], 15 * screenWidth / 240 + 6, topMargin + 15 * screenHeight / 320, screenWidth - 30 * screenWidth / 240, screenHeight - (topMargin + 35 * screenHeight / 320 + bottomMargin));
    }

    /**
     * Clears the whole off-screen buffer, then places a newly created panel image 5/240 scaled in
     * from the left, just below the header, reaching down to the footer.
     */
    public void drawBanner(String title, boolean inset) {
        int panelX = 5 * screenWidth / 240;
        int panelY = topMargin + 5 * screenHeight / 320;
        bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
        // e.g. at height 320 with topMargin 30 and bottomMargin 25: panel top 35, panel height
        // 320 - 60 = 260.
        int panelHeight = screenHeight - (panelY + bottomMargin);
        bufferGraphics.drawImage(createPanelImage(screenWidth, panelHeight, 0, inset), panelX, panelY, 20);
        setTexts(title, texts[txtBannerSubtitle]);
    }

    public void drawScrollText(Graphics graphics, String body, int textLeft, int textTop, int textWidth, int textHeight) {
        // The painter keeps the scroll position. Pages set menuPainter to null when entered, so
        // the text starts again from the top.
        if (menuPainter == null) {
            menuPainter = labelFont.reload();
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        menuPainter.selectPage(16777215);
        menuPainter.drawTextLine(textLeft, textTop, body, graphics, textWidth, textHeight, 20);
        // Up arrow when there is text above
        if (menuPainter.canMoveBack()) {
            graphics.setColor(16777215);
            // Five rows widening 1, 3, 5, 7, 9 px from a tip 5 px above the text area, centred on
            // the area's middle.
            for (int step = 0; step < 5; step++) {
                graphics.drawLine(textLeft + textWidth / 2 - step, textTop - 5 + step, textLeft + textWidth / 2 + step, textTop - 5 + step);
            }
        }
        // Down arrow when there is text below
        if (menuPainter.canMoveForward()) {
            graphics.setColor(16777215);
            // Five rows narrowing from 9 to 1 px, starting 10 px below the text area, so the tip
            // points down.
            for (int step = 0; step < 5; step++) {
                graphics.drawLine(textLeft + textWidth / 2 - (4 - step), textTop + textHeight + 10 + step, textLeft + textWidth / 2 + (4 - step), textTop + textHeight + 10 + step);
            }
        }
    }

    public void handleInput() {
        switch (GameScreen.pendingState) {
            case 400:
                switch (GameScreen.screenId) {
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
                            // Scroll keys act only here, and only once drawScrollText has created
                            // menuPainter on the page's second paint. Each call moves one step at
                            // most, and the back key wins if both are reported.
                            if (menuPainter == null) {
                                return;
                            }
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
                                    GameScreen.screenId = 40010;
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
                            if (menuPainter == null) {
                                return;
                            }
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
                        GameScreen.screenId = 40010;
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
			dialogState = -2;
			isBusy = false;
			// Settings and progress are reset before saving, so the stored record holds the values
			// set just above.
			if (dialogChoice == 1) {
				GameScreen.settings.soundOn = false;
				GameScreen.settings.tipsOn = true;
				Track.unlockMask = 65793L;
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
			// A choice sets menuState to -2, and the page is only left when the transition
			// reaches state 7 at step 3. pendingAction must not change in between, because it picks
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
					GameScreen.screenId = 40030;
					needsRedraw = true;
					break;
				default:
					menuState = 8;
					break;
				}
				return;
			}
			if (GameScreen.keys(1114144, 1)) {
				pendingAction = selectedItem;
				switch (selectedItem) {
				case 0:
					GameScreen.settings.soundOn = !GameScreen.settings.soundOn;
					if (GameScreen.settings.soundOn) {
						// The argument is always false here, because music was just switched on.
						SoundManager.setMuted(!GameScreen.settings.soundOn);
						SoundManager.play("Selected.mid", "audio/midi", false);
					}
					break;
				case 1:
					GameScreen.settings.tipsOn = !GameScreen.settings.tipsOn;
					break;
				case 2:
					menuState = -2;
					break;
				case 3:
					// The answer is read at the top of this method on a later frame.
					openMenu(texts[TEXT_RESET_QUESTION], new String[]{texts[NO], texts[YES]}, bodyFont);
					break;
				default:
					break;
				}
			} else if (GameScreen.keys(20560, 1)) {
				// Left or right flips the selected switch
				switch (selectedItem) {
				case 0:
					GameScreen.settings.soundOn = !GameScreen.settings.soundOn;
					if (GameScreen.settings.soundOn) {
						SoundManager.setMuted(!GameScreen.settings.soundOn);
						SoundManager.play("Selected.mid", "audio/midi", false);
					}
					break;
				case 1:
					GameScreen.settings.tipsOn = !GameScreen.settings.tipsOn;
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
	// Handles input on the online pages
	//
	public void updateOnline() {
		processText();
		switch (GameScreen.pendingState) {
		case 300:
			switch (GameScreen.screenId) {
			case 30010:
				updateOnlineMenu();
				break;
			case 30020:
				if (menuState == 7 && subState == 3) {
					switch (pendingAction) {
					case -1:
						GameScreen.screenId = 30010;
						needsRedraw = true;
						menuState = -1;
						break;
					case 0:
						GameScreen.screenId = 30022;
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
					// 4 means the data arrived. On 4, pendingAction 0 leads to the detail page once
					// the transition ends.
					byte result = pollRequest();
					if (result != 0) {
						switch (result) {
						case -1:
							openMenu(texts[TEXT_REQUEST_FAILED], new String[]{texts[LABEL_PROMPT]}, bodyFont);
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
						dialogState = -2;
					} else if (!isBusy) {
						if (GameScreen.keys(1114144, 1)) {
							// Track scores are requested by a track number counted from 1.
							requestTrackScores(scrollIndex + 1);
							openMenu(texts[TEXT_PLEASE_WAIT], null, bodyFont);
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
							GameScreen.screenId = 30020;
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
					dialogState = -2;
					break;
				}
				if (!isBusy) {
					if (GameScreen.keys(1048576, 1)) {
						// This drops the last character of inputText and keeps the rest as the
						// name. A one-character entry therefore leaves an empty name, which the
						// check below rejects.
						choices[0] = inputText.substring(0, inputText.length() - 1);
						if (choices[0].equals("")) {
							openMenu(texts[TEXT_NAME_EMPTY], new String[]{texts[LABEL_PROMPT]}, bodyFont);
						} else {
							GameScreen.screenId = 30031;
							needsRedraw = true;
							PlayerSave.defaultName = choices[0];
						}
					} else if (GameScreen.keys(2621440, 1)) {
						GameScreen.screenId = 30010;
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
							openMenu(texts[TEXT_NAME_FAILED], new String[]{texts[LABEL_PROMPT]}, bodyFont);
							requestStatus = 0;
							break;
						case 1:
							animateProgress();
							break;
						case 5:
							isBusy = false;
							textInputActive = false;
							openMenu(texts[TEXT_DONE], new String[]{texts[LABEL_PROMPT]}, bodyFont);
							requestStatus = 0;
							break;
						default:
							break;
						}
						break;
					}
					if (pollDialog() > -1) {
						// After a rejected track the page stays open so another track can be chosen.
						// Only a track with a time returns to the online menu.
						if (highScores[scrollIndex] != 0) {
							GameScreen.screenId = 30010;
							needsRedraw = true;
						}
						dialogState = -2;
						break;
					}
					if (!isBusy) {
						if (GameScreen.keys(1114144, 1)) {
							// A highScores entry of 0 marks a track without a time to send. The
							// track number passed on below counts from 1, while scrollIndex counts
							// from 0.
							if (highScores[scrollIndex] == 0) {
								openMenu(texts[TEXT_NO_TIME], new String[]{texts[LABEL_PROMPT]}, bodyFont);
							} else {
								uploadBestTime(scrollIndex + 1);
								openMenu(texts[TEXT_PLEASE_WAIT], null, bodyFont);
							}
							textInputActive = false;
						} else if (GameScreen.keys(2621440, 1)) {
							GameScreen.screenId = 30010;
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
							GameScreen.screenId = 30040;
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
						switch (GameScreen.screenId) {
						case 30042:
							GameScreen.screenId = 30044;
							needsRedraw = true;
							break;
						case 30044:
							GameScreen.screenId = 30042;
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
							openMenu(texts[TEXT_UPLOAD_FAILED], new String[]{texts[LABEL_PROMPT]}, bodyFont);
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
							if (uploadStep != 2 && uploadTeam()) {
								uploadStep = 2;
								break;
							}
							isBusy = false;
							// This stays false so the finished page is not rebuilt underneath the
							// "done" message.
							needsRedraw = false;
							openMenu(texts[TEXT_DONE], new String[]{texts[LABEL_PROMPT]}, bodyFont);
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
						GameScreen.screenId = 30010;
						dialogState = -2;
					}
					break;
				}
			default:
				GameScreen.screenId = 30010;
				needsRedraw = true;
				break;
			}
			break;
		default:
			break;
		}
	}

	//
	// Paints the current online page
	//
	public void paintOnline(Graphics graphics) {
		switch (GameScreen.pendingState) {
		case 300:
			switch (GameScreen.screenId) {
			case 30010:
				paintOnlineMenu(graphics);
				break;
			case 30020:
			case 30022:
			case 30031:
			case 30042:
			case 30044:
				paintList(graphics);
				paintPopup(graphics);
				break;
			case 30030:
				paintNameEntry(graphics);
				paintPopup(graphics);
				break;
			case 30040:
				paintRankingMenu(graphics);
				paintPopup(graphics);
				break;
			case 30050:
				// An upload starts from the online menu, so that menu stays painted under its
				// message.
				paintOnlineMenu(graphics);
				paintPopup(graphics);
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
			drawBanner(texts[TEXT_ONLINE], false);
			setTitles(texts[TEXT_CONFIRM], texts[TEXT_BACK]);
			labels = new String[]{texts[TEXT_SEND_TIME]};
			paintMenuItems(graphics, labels, topMargin + spacing, spacing);
			bodyFont.selectPage(16777215);
			bodyFont.drawText(screenWidth / 2, topMargin + spacing * 2 + 20 * screenHeight / 320, texts[TEXT_NAME_HINT], bufferGraphics, 1);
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

	private void updateOnlineMenu() {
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
				GameScreen.screenId = 30020;
				needsRedraw = true;
				break;
			case 2:
				GameScreen.screenId = 30040;
				needsRedraw = true;
				break;
			default:
				menuState = 8;
				break;
			}
			return;
		}
		if (GameScreen.keys(1114144, 1)) {
			pendingAction = selectedItem;
			switch (selectedItem) {
			case 0:
				menuState = -2;
				break;
			case 1:
				GameScreen.screenId = 30030;
				needsRedraw = true;
				break;
			case 2:
				menuState = -2;
				break;
			case 3:
				GameScreen.screenId = 30050;
				// The wait message is shown before the upload starts, and the results are read in
				// sub-page 30050.
				openMenu(texts[TEXT_PLEASE_WAIT], null, bodyFont);
				uploadCareer();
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
				GameScreen.screenId = 30010;
				needsRedraw = true;
				menuState = -1;
				break;
			case 0:
				GameScreen.screenId = 30042;
				needsRedraw = true;
				menuState = -1;
				break;
			case 1:
				GameScreen.screenId = 30044;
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
			// pendingAction picks the page to open. Any other entry leaves the page without a
			// request.
			byte result = pollRequest();
			if (result != 0) {
				switch (result) {
				case -1:
					openMenu(texts[TEXT_REQUEST_FAILED], new String[]{texts[LABEL_PROMPT]}, bodyFont);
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
				dialogState = -2;
			} else if (!isBusy) {
				if (GameScreen.keys(1114144, 1)) {
					pendingAction = selectedItem;
					if (selectedItem == 0) {
						requestRanking(5);
					} else if (selectedItem == 1) {
						requestRanking(6);
					} else {
						menuState = -2;
					}
					openMenu(texts[TEXT_PLEASE_WAIT], null, bodyFont);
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
		popupMessage = "<<<<>>>>";
		for (int step = 0; step < steps; step++) {
			popupMessage = new StringBuffer().append("<<").append(popupMessage).toString();
			popupMessage = new StringBuffer().append(popupMessage).append(">>").toString();
		}
	}

	private void paintOnlineMenu(Graphics graphics) {
		int spacing = (screenHeight - (topMargin + bottomMargin) - 30 * screenHeight / 320) / 4;
		if (needsRedraw) {
			textInputActive = false;
			needsRedraw = false;
			drawBanner(texts[TEXT_ONLINE], false);
			setTitles(texts[TEXT_SELECT], texts[TEXT_BACK]);
			labels = new String[]{texts[TEXT_BEST_TIMES], texts[TEXT_SEND_TIME], texts[TEXT_RANKINGS], texts[TEXT_UPLOAD]};
			paintMenuItems(graphics, labels, topMargin, spacing);
			drawFooter(bufferGraphics);
			return;
		}
		paintMenuItems(graphics, null, topMargin, spacing);
		drawHeader(graphics);
	}

	private void paintRankingMenu(Graphics graphics) {
		int spacing = (screenHeight - (topMargin + bottomMargin) - 30 * screenHeight / 320) / 4;
		if (needsRedraw) {
			needsRedraw = false;
			drawBanner(texts[TEXT_ONLINE], false);
			setTitles(texts[TEXT_SELECT], texts[TEXT_BACK]);
			labels = new String[]{texts[TEXT_RANKING_FIRST], texts[TEXT_RANKING_SECOND]};
			paintMenuItems(graphics, labels, topMargin + spacing, spacing);
			drawFooter(bufferGraphics);
			return;
		}
		paintMenuItems(graphics, null, topMargin + spacing, spacing);
		drawHeader(graphics);
	}

	//
	// With items given, draws them into the buffer; with null, draws the
	// buffer and highlights the selected entry of labels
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
		// The null path draws the buffer first and relies on labels from an earlier call with
		// items. Anchor 20 is TOP | LEFT.
		graphics.drawImage(background, 0, 0, 20);
		for (int index = 0; index < labels.length; index++) {
			int rowY = top + spacing * (index + 1) - rowHeight + 5 * screenHeight / 320;
			if (index == selectedItem) {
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
    public void paintCareer(Graphics g)
    {
        // Only the lockIconIndex slot is checked. If that image fails to load, the slot stays null and
        // the whole lockIconIndex..rowCapIcon range is retried on every paint. Each index i is read from "/"
        // + i + ".png".
        if (icons[lockIconIndex] == null)
            {

                for (int i = lockIconIndex; i <= rowCapIcon; i++)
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
                switch (GameScreen.screenId)
                {
                    case 10020:
                        choices = new String[]
                                     {
                                     PlayerSave.defaultName, PlayerSave.defaultRegion
                                     };
                        setTitles(texts[TEXT_CONFIRM], texts[TEXT_BACK]);
                        needsRedraw = true;
                        GameScreen.screenId++;
                        // A null layoutRects means no split layout applies on the intro screen.
                        // Selection starts at the first entry.
                        layoutRects = null;
                        playerData.avatar = 0;
                        break;

                    case 10021:
                    case 10022:
                        paintPlayerEntry(g);
                        paintPopup(g);
                        break;
                }
                break;

            case 101:
                switch (GameScreen.screenId)
                {
                    case 10110:
                    case 10121:
                        break stateSwitch;

                    case 10120:
                        GameScreen.screenId++;
                        break stateSwitch;
                    case 10210:
                        paintChampionshipGrid(g);
                        break stateSwitch;

                    case 101140:
                        GameScreen.returnState = 101150;
                        GameScreen.screenId++;
                        // The right soft-key text is left empty once at least one race has been
                        // run.
                        setTitles(texts[TEXT_SELECT], playerData.reputation > 0 ? "" : texts[TEXT_BACK]);
                        boxHeight = 0;
                        boxWidth = 0;
                        needsRedraw = true;
                        // The four layout heights always add up to screenHeight: topMargin, a
                        // fixed share, the remainder, then bottomMargin. At screenHeight 240, 155
                        // * 240 / 320 gives 116 after integer division.
                        layoutRects = new int[]
                                      {
                                      topMargin, 155 * screenHeight / 320, screenHeight - 155 * screenHeight / 320 - topMargin - bottomMargin,
                                      bottomMargin
                                      };
                        regionIndex = 0;
                        break stateSwitch;
                    case 101141:
                        drawTrackSelect(g);
                        break stateSwitch;

                    case 101150:
                        {
                            GameScreen.screenId++;
                            setTitles(texts[TEXT_CONFIRM], texts[TEXT_BACK]);

                            teamOffers = career.findTeams(regionIndex + 1, 4);
                            labels = new String[teamOffers.length];
                            cars = new Car[teamOffers.length];
                            for (int i = 0; i < teamOffers.length; i++)
                            {
                                TeamMember curTeam;
                                labels[i] = (curTeam = teamOffers[i]).name;
                                // When year is 0, each found team's rank is copied from the
                                // team entry at its id before display.
                                if (career.year == 0)
                                    curTeam.rank = career.teams[curTeam.id].rank;
                                // The car value is shifted right by 8, so only its upper bits
                                // reach Car3D. For example, 0x0305 gives 3.
                                cars[i] = new Car(curTeam.car >> 8);
                            }

                            needsRedraw = true;
                            // setTexts above already zeroed selectedItem. This assignment keeps
                            // it 0 after findTeams and the Car3D setup.
                            selectedItem = 0;
                            openMenu(texts[chooseIndex],
                                     new String[]
                                     {
                                     texts[TEXT_BACK]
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
                        GameScreen.screenId = 10120;
                        break stateSwitch;
                }
                // Only 101150 and 101151 reach here, through a plain break. Every other sub-state
                // of 101 leaves with break stateSwitch and skips this car-selection and menu
                // paint.
                paintTeamChoice(g);
                paintPopup(g);
                break;

            case 102:
                switch (GameScreen.screenId)
                {
                    case 10100:
                    case 10200:
                    case 10201:
                        paintSummary(g);
                        paintPopup(g);
                        break stateSwitch;
                    case 10202:
                        GameScreen.screenId++;
                        openMenu(texts[exitIndex],
                                 new String[]
                                 {
                                 texts[NO],
                                 texts[YES]
                                 }, bodyFont);
                        // The summary is painted once, through bufferGraphics, on the frame that
                        // opens the menu. 10203 then only copies background and draws the menu
                        // each frame.
                        paintSummary(bufferGraphics);
                        break stateSwitch;
                    case 10203:
                        g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
                        paintPopup(g);
                        break stateSwitch;
                    case 10204:
                        GameScreen.screenId++;
                        openMenu(texts[confirmIndex],
                                 new String[]
                                 {
                                 texts[NO],
                                 texts[YES]
                                 }, bodyFont);
                        paintSummary(bufferGraphics);
                        break;
                    case 10205:
                        break;
                    case 10210:
                        paintChampionshipGrid(g);
                        paintPopup(g);
                        break stateSwitch;

                    case 10220:
                        paintLevelTable(g);
                        break stateSwitch;
                    case 10222:
                        GameScreen.screenId++;
                        openMenu(texts[levelConfirmIndex],
                                 new String[]
                                 {
                                 texts[NO],
                                 texts[YES]
                                 }, bodyFont);
                        paintLevelTable(bufferGraphics);
                    // 10222 falls through on purpose. The confirmation menu opens and the track
                    // screen is painted through bufferGraphics, then the same frame goes on to
                    // draw background and the menu. 10223 then repeats only that cheap part.
                    case 10223:
                        g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
                        paintPopup(g);
                        break stateSwitch;

                    case 10230:
                        setTitles(texts[buyKeyIndex], texts[TEXT_BACK]);
                        loadCars(true);
                        loadCarPreview(-1);
                        // The three-entry layout also sums to screenHeight: topMargin, the body,
                        // bottomMargin.
                        layoutRects = new int[]
                                      {
                                      topMargin, screenHeight - (topMargin) - bottomMargin, bottomMargin
                                      };
                        GameScreen.screenId++;
                        break stateSwitch;
                    case 10231:
                        paintStatBars(g);
                        break stateSwitch;
                    case 10232:
                        GameScreen.screenId++;
                        layoutRects = new int[]
                                      {
                                      topMargin, screenHeight - (topMargin) - bottomMargin, bottomMargin
                                      };
                        if (GameScreen.settings.quickRace)
                        {
                            openMenu(texts[carConfirmIndex],
                                     new String[]
                                     {
                                     texts[NO],
                                     texts[YES]
                                     }, bodyFont);
                        } else
                        {
                            boolean unlocked = false;
                            // A null carIds counts as no match. Entries are compared with
                            // selectedItem + 1, so they hold 1-based car numbers. A match shows
                            // only the carOwnedIndex notice with a single OK; with settings.quickRace the
                            // check is skipped.
                            if (playerData.carIds !=
                                    null)
                                {
                                    for (int i = 0; i < playerData.carIds.length; i++)
                                    {
                                        if ((playerData.carIds[i] != 0) && (playerData.carIds[i] == selectedItem + 1))
                                        {
                                            unlocked = true;
                                            break;
                                        }
                                    }
                                }
                            if (unlocked)
                            {
                                openMenu(texts[carOwnedIndex],
                                         new String[]
                                         {
                                         texts[LABEL_PROMPT]
                                         }, bodyFont);
                            } else
                            {
                                openMenu(texts[carConfirmIndex],
                                         new String[]
                                         {
                                         texts[NO],
                                         texts[YES]
                                         }, bodyFont);
                            }
                        }
                        loadCars(true);
                    // 10232 falls through on purpose, so the frame that opens the menu also paints
                    // the stat bars and the menu.
                    case 10233:
                        paintStatBars(g);
                        paintPopup(g);
                        break stateSwitch;
                    case 10240:
                        GameScreen.screenId++;
                        labels = new String[]
                                 {
                                 texts[fieldLabel1Index] + ": ",
                                 texts[fieldLabel2Index] + ": "
                                 };
                        needsRedraw = true;
                        scrollIndex = 0;
                        firstVisibleRow = 0;
                    // 10240 falls through after resetting the labels, scroll and data type, so the
                    // first frame paints at once.
                    case 10241:
                        paintDriverList(g);
                        break stateSwitch;

                    case 10242:
                        GameScreen.screenId++;
                        openMenu(texts[hireConfirmIndex],
                                 new String[]
                                 {
                                 texts[NO],
                                 texts[YES]
                                 }, bodyFont);
                        paintDriverList(bufferGraphics);
                    // 10242 falls through like 10222: set up the menu, paint the detail view
                    // through bufferGraphics, then draw background and menu in the same frame.
                    case 10243:
                        g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
                        paintPopup(g);
                        break stateSwitch;

                    case 10260:
                        GameScreen.screenId++;
                        if (upgradeBought)
                        {
                            openMenu(texts[carBoughtIndex] + texts[noticeIndex],
                                     new String[]
                                     {
                                     texts[LABEL_PROMPT]
                                     }, bodyFont);
                        }
                        paintSummary(bufferGraphics);
                    // 10260 falls through even when upgradeBought is false and no menu is opened. The
                    // summary is still painted through bufferGraphics, and background and the menu
                    // are drawn.
                    case 10261:
                        g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
                        paintPopup(g);
                        break stateSwitch;
                    default:
                        break stateSwitch;
                }
                // Only 10204 and 10205 reach this shared paint, through a plain break. The other
                // sub-states of 102 leave with break stateSwitch.
                g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
                paintPopup(g);
                break;

            case 104:
              {
                  switch (GameScreen.screenId)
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
                          paintPopup(g);
                          break;

                      case 10403:

                          GameScreen.screenId++;
                          String[] menu;
                          // The seasonGarageIndex entry exists only when ownsCar is set. Without
                          // it the menu has 5 entries instead of 6, and seasonQuitIndex and
                          // seasonResumeIndex move up one position. Any code acting on the chosen
                          // index must allow for both layouts.
                          if (playerData.ownsCar)
                          {
                              menu = new String[]
                                     {
                                     texts[seasonCareerIndex], texts[seasonDriversIndex],
                                     texts[seasonTeamsIndex],
                                     texts[seasonGarageIndex], texts[seasonQuitIndex],
                                     texts[seasonResumeIndex]
                                     };
                          } else
                          {
                              menu = new String[]
                                     {
                                     texts[seasonCareerIndex], texts[seasonDriversIndex],
                                     texts[seasonTeamsIndex],
                                     texts[seasonQuitIndex], texts[seasonResumeIndex]
                                     };
                          }
                          openMenu(null, menu, bodyFont);

                          // Runs on the same frame the menu opens. Nothing is painted to g in this
                          // sub-state.
                          showChampionshipPage();

                          break;

                      case 10404:
                          g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
                          paintReturnScreen(g);
                          drawHeader(g);
                          paintPopup(g);
                          break;

                      case 10405:
                          g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
                          paintReturnScreen(g);
                          drawHeader(g);
                          paintPopup(g);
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
                          GameScreen.screenId++;
                          setTitles(texts[TEXT_SELECT], texts[TEXT_BACK]);
                          loadCars(false);
                          loadCarPreview(-1);

                          layoutRects = new int[]
                                        {
                                        topMargin, screenHeight - (topMargin) - bottomMargin, bottomMargin
                                        };
                          break;
                      case 10431:
                          paintStatBars(g);
                          paintPopup(g);
                          break;
                      case 10440:
                      case 10441:
                          paintList(g);
                          paintPopup(g);
                          break;

                      case 10450:
                      case 10451:
                      case 10550:
                          paintSponsorDeal(g);
                          paintPopup(g);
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
     * Repeats the grid and header geometry of states 10401 and 10402, keyed by returnState instead.
     * Any other returnState value, such as the 101150 set in 101140, paints nothing here.
     */
    public void paintReturnScreen(Graphics g)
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
     * Every call clears confirmed, pressState and selectedItem, so a caller that needs the
     * cursor position must read it before calling. For this reason 10232 does not call it before
     * using selectedItem.
     */
    public void setTitles(String left, String right)
    {
        confirmed = false;
        pressState = 0;
        leftSoftKeyText = left;
        rightSoftKeyText = right;
        selectedItem = 0;
    }

    /**
     * Holds the menu and career-screen state and drives it once per frame. updateCareer() dispatches first
     * on Game.mode and then on Game.screen. Most confirmations are two-step. The handler stores
     * pendingAction and sets menuState to -2. The branch that tests for menuState 7 with subState 3
     * then acts on pendingAction. Any other pendingAction there sets menuState to 8.
     */
    /**
     * Timers are advanced before any screen logic, so a timer expiring this frame is seen by the
     * handlers below. The second switch at the end is reached only from modes 100 and 101. Modes
     * 102 and 104 and the race-result path always return.
     */
    public void updateCareer() {
        processText();
        switch (GameScreen.pendingState) {
            case 100:
                switch (GameScreen.screenId) {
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
                                            dialogState = -2;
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
                                        dialogState = -2;
                                        isBusy = false;
                                        GameScreen.getInstance().buffer = null;
                                        // This key must match the one used by every Storage.save
                                        // call in this method.
                                        RecordStoreUtil.deleteRecordStore("RDO_CAREER_SAVE");
                                        if (GameScreen.settings.tipsOn) {
                                            openMenu(texts[TXT_CAREER_DELETED], new String[]{texts[LABEL_PROMPT]}, bodyFont);
                                        }
                                        // This moves on to the name-entry screen that follows.
                                        GameScreen.screenId++;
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
                        if (GameScreen.settings.tipsOn) {
                            if (pollDialog() > -1) {
                                GameScreen.screenId++;
                            }
                            break;
                        }
                        GameScreen.screenId++;
                        break;
                    case 10022:
                        if (pollDialog() > -1) {
                            if (scrollIndex != 0) {
                                // scrollIndex 1 or 2 names the field being edited, choices[0] or
                                // choices[1]. A value of 0 means no field, so no text entry is
                                // reopened.
                                readText(-1, choices[scrollIndex - 1], false);
                            }
                            dialogState = -2;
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
                                            // before the driver name is set from racerName.
                                            GameScreen.setState(1);
                                            GameScreen.setPendingState(101);
                                            playerData.racerName = choices[0];
                                            playerData.regionName = choices[1];
                                            playerData.reset();
                                            Racer[] drivers = Racer.loadAll();
                                            // Ranks run downward from Racer.countWithPlayer. For example,
                                            // with 20 drivers it is 21, drivers[0] gets
                                            // 21 and drivers[19] gets 2. The player then takes
                                            // Racer.countWithPlayer as well.
                                            for (int i = 0; i < drivers.length; i++) {
                                                drivers[i].rank = Racer.countWithPlayer - i;
                                            }
                                            playerData.rank = Racer.countWithPlayer;
                                            playerData.profile.racerName = playerData.racerName;
                                            GameScreen.returnState = 0;
                                            // The career images are released here. The race-result
                                            // path reloads the set only when carImageIndex is
                                            // null, so this clearing is what makes them load
                                            // again.
                                            for (int index = this.carImageIndex; index <= IMAGE_LAST; index++) {
                                                icons[index] = null;
                                            }
                                            this.career.initTeams();
                                            GameScreen.screenId = 101140;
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
                                    pendingAction = selectedItem;
                                    menuState = -2;
                                } else {
                                    openMenu(texts[TXT_NAME_REQUIRED], new String[]{texts[TXT_RETRY]}, bodyFont);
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
                            openMenu(texts[TXT_OVERWRITE_CAREER], new String[]{texts[NO], texts[YES]}, bodyFont);
                        } else if (GameScreen.settings.tipsOn) {
                            openMenu(texts[TXT_NEW_CAREER_HELP], new String[]{texts[LABEL_PROMPT]}, bodyFont);
                        }
                        GameScreen.screenId = 10020;
                        break;
                }
                break;
            case 101:
                break;
            case 102:
                // Every screen in this mode returns. Control never falls through into mode 104
                // below.
                switch (GameScreen.screenId) {
                    case 10100:
                        if (pollDialog() > -1) {
                            // The help dialog from the default case below was shown. Its dismissal
                            // leads to the career menu.
                            GameScreen.screenId = 10200;
                        }
                        return;
                    case 10110:
                        {
                            // The cursor is reset before the new series list is built. Old
                            // coordinates may not fit the new rows.
                            scrollTicks = 0;
                            selectedRow = 0;
                            GameScreen.screenId = 10210;
                            // The season is rebuilt before drivers are assigned to its teams. Only
                            // then is the season counter raised and the series listed for the
                            // player's current team tier.
                            this.career.newSeason();
                            Racer[] drivers = Racer.loadAll();
                            TeamMember.assignRacers(this.career.teams, drivers);
                            this.career.year++;
                            gridCells = this.career.loadChampionships(playerData.currentTeam.level);
                            needsRedraw = true;
                            if (GameScreen.settings.tipsOn) {
                                openMenu(texts[TXT_SERIES_HELP], new String[]{texts[LABEL_PROMPT]}, bodyFont);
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
                                        dialogState = -2;
                                        GameScreen.setState(1);
                                        GameScreen.setPendingState(101);
                                        GameScreen.returnState = 0;
                                        GameScreen.screenId = 101140;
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
                                    dialogState = -2;
                                    GameScreen.screenId = 10200;
                                }
                                return;
                            }
                        }
                        return;
                    case 10205:
                        updateStartConfirm();
                        return;
                    case 10210:
                        if (menuState == 7 && subState == 3) {
                            switch (pendingAction) {
                                case -1:
                                    {
                                        menuState = -1;
                                        // The whole row under selectedRow is entered, not only the
                                        // highlighted column. The column only chooses what is
                                        // shown.
                                        playerData.setChampionships(gridCells[selectedRow]);
                                        // The series must be committed before save(), so the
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
                            dialogState = -2;
                            return;
                        }
                        if (isBusy) {
                            return;
                        }
                        if (GameScreen.keys(33024, 1)) {
                            // The row is clamped to 0 through gridCells.length - 1. Changing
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
                            // For example, firstPeriod 3 with eventCount 2 gives 3 - 1 + 2 = 4.
                            int raceIndex = 0;
                            if (playerData.pendingItems != null) {
                                for (int j = 0; j < playerData.pendingItems.size(); j++) {
                                    Championship last = (Championship) playerData.pendingItems.lastElement();
                                    raceIndex = last.firstPeriod - 1 + last.eventCount;
                                }
                            }
                            Object[] candidates = null;
                            for (; (candidates == null || candidates.length == 0) && raceIndex < 6; raceIndex++) {}
                            if (candidates != null && candidates.length > 0) {
                                int pick = selectedRow % candidates.length;
                                playerData.addChampionship((Championship) candidates[pick]);
                                raceIndex += ((Championship) candidates[pick]).eventCount;
                                selectedRow = 0;
                            }
                            // Six races fill a season. Once they are covered, the game returns to
                            // the series screen and starts the closing transition.
                            if (raceIndex >= 6) {
                                GameScreen.screenId = 10210;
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
                                        GameScreen.screenId = 10200;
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
                                GameScreen.screenId = 10222;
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
                                            dialogState = -2;
                                            // scrollIndex is zero-based, while selectLevel takes it
                                            // plus one.
                                            playerData.selectLevel(scrollIndex + 1);
                                            GameScreen.screenId = 10200;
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
                                        dialogState = -2;
                                        GameScreen.screenId = 10220;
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
                        updateCarShop();
                        return;
                    case 10233:
                        if (pollDialog() > -1) {
                            dialogState = -2;
                            // The upgrade is built from the bits of carCode above the low byte.
                            // The purchase is asked for with the id shifted back into that
                            // position. For example, carCode 0x0305 gives 3, and 3 << 8 gives
                            // 0x0300.
                            Car upgrade = new Car(carCode >> 8);
                            // Only a Yes (item 1) buys it.
                            // The upgrade is unlocked only when the purchase succeeds.
                            // upgradeBought then tells screen 10261 that a dialog is expected.
                            if (dialogChoice == 1 && playerData.buyCar(upgrade.id << 8)) {
                                Car.unlock(upgrade.id);
                                upgradeBought = true;
                            }
                            Object o = null;
                            GameScreen.screenId = 10230;
                        }
                        return;
                    case 10241:
                        {
                            updateDriverHire();
                            handleScrollKeys();
                            return;
                        }
                    case 10243:
                        if (pollDialog() > -1) {
                            if (menuState == 7 && subState == 3) {
                                switch (pendingAction) {
                                    case -1:
                                        dialogState = -2;
                                        // scrollIndex is zero-based, while selectMember takes it
                                        // plus one.
                                        playerData.selectMember(scrollIndex + 1);
                                        prepareCareerMenu();
                                        GameScreen.screenId = 10200;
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
                                        dialogState = -2;
                                        GameScreen.screenId = 10240;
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
                                dialogState = -2;
                                GameScreen.screenId = 10110;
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
                                        dialogState = -2;
                                        GameScreen.screenId = 10110;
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
                        if (GameScreen.settings.tipsOn) {
                            openMenu(texts[TXT_CAREER_HELP], new String[]{texts[LABEL_PROMPT]}, bodyFont);
                            prepareCareerMenu();
                            GameScreen.screenId = 10100;
                            return;
                        }
                        prepareCareerMenu();
                        GameScreen.screenId = 10200;
                        return;
                }
            case 104:
                {
                    switch (GameScreen.screenId) {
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
                                            GameScreen.screenId = 10440;
                                            selectedRow = -1;
                                            needsRedraw = true;
                                            break;
                                        }
                                        GameScreen.screenId = 0;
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
                                                // In a career race currentLevel is an event id (GameScreen.buildLevel reads it so).
                                                GameScreen.settings.currentLevel = race.eventId;
                                                carCode = playerData.currentTeam.car;
                                                // There is room for two drivers per team minus one.
                                                // For example, 6 teams give 11 slots. Entries are
                                                // packed from index 0, so unused slots at the end
                                                // stay 0.
                                                GameScreen.getInstance().gridRacerIds = new int[(race.slots.length << 1) - 1];
                                                GameScreen.getInstance().gridCarCodes = new int[(race.slots.length << 1) - 1];
                                                int i = 0;
                                                for (int j = 0; j < race.slots.length; j++) {
                                                    TeamMember team = this.career.teams[race.slots[j]];
                                                    // the high and the low byte each hold one entry
                                                    int first = (team.assignments & 0xff00) >> 8;
                                                    if (first > 0) {
                                                        GameScreen.getInstance().gridRacerIds[i] = first;
                                                        GameScreen.getInstance().gridCarCodes[i++] = team.car;
                                                    }
                                                    int second = team.assignments & 0xff;
                                                    if (second > 0) {
                                                        GameScreen.getInstance().gridRacerIds[i] = second;
                                                        GameScreen.getInstance().gridCarCodes[i++] = team.car;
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
                                    GameScreen.screenId = 10403;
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
                                                    GameScreen.screenId = 10440;
                                                    selectedRow = -1;
                                                    needsRedraw = true;
                                                    dialogState = -2;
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
                                            dialogState = -2;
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
                                            GameScreen.screenId = 10401;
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
                                    GameScreen.screenId = 10403;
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
                                            dialogState = -2;
                                            setTitles("", texts[TXT_SCHEDULE_BACK]);
                                            animFrame = 30;
                                            needsRedraw = true;
                                            GameScreen.screenId = 10406;
                                            menuState = -1;
                                            break;
                                        case 1:
                                            dialogState = -2;
                                            GameScreen.screenId = 10407;
                                            dataRows = this.career.getSortedRacers();
                                            needsRedraw = true;
                                            scrollIndex = 0;
                                            menuState = -1;
                                            break;
                                        case 2:
                                            dialogState = -2;
                                            GameScreen.screenId = 10408;
                                            dataRows = this.career.getRankedTeams();
                                            needsRedraw = true;
                                            scrollIndex = 0;
                                            menuState = -1;
                                            break;
                                        case 3:
                                            dialogState = -2;
                                            menuState = -1;
                                            if (playerData.ownsCar) {
                                                GameScreen.screenId = 10430;
                                            }
                                            break;
                                        default:
                                            menuState = 8;
                                            break;
                                    }
                                    return;
                                }
                                if (subState == 0) {
                                    // The options shift with ownsCar. With an offer, 3 opens the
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
                                            dialogState = -2;
                                            // The quit question is a No, Yes dialog, handled on
                                            // 10405.
                                            openMenu(texts[TXT_QUIT_CAREER], new String[]{texts[NO], texts[YES]}, bodyFont);
                                            GameScreen.screenId = 10405;
                                            return;
                                        case 4:
                                            dialogState = -2;
                                            if (playerData.ownsCar) {
                                                openMenu(texts[TXT_QUIT_CAREER], new String[]{texts[NO], texts[YES]}, bodyFont);
                                                GameScreen.screenId = 10405;
                                                return;
                                            }
                                            needsRedraw = true;
                                            GameScreen.screenId = GameScreen.returnState;
                                            // Going back returns to the screen recorded in
                                            // returnState before the season menu closes.
                                            showChampionshipPage();
                                            return;
                                        case 5:
                                            dialogState = -2;
                                            needsRedraw = true;
                                            GameScreen.screenId = GameScreen.returnState;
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
                                            dialogState = -2;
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
                                        GameScreen.screenId = 10403;
                                        selectedRow = 0;
                                        dialogState = -2;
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
                                            setTitles(texts[LABEL_CONTINUE], "");
                                            labels = new String[]{texts[TXT_NEXT_RACE], texts[TXT_CAREER_INFO], texts[TXT_QUIT]};
                                            GameScreen.screenId = GameScreen.returnState;
                                        } else {
                                            selectedRow = 0;
                                            GameScreen.screenId = 10403;
                                            dialogState = -2;
                                        }
                                        scrollIndex = 0;
                                        visibleRows = 0;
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
                            if (GameScreen.screenId != 10406) {
                                handleScrollKeys();
                            }
                            // This key switches between driver and team standings. The list is
                            // rebuilt and the selection reset, because the two lists differ.
                            if (GameScreen.keys(20560, 1)) {
                                switch (GameScreen.screenId) {
                                    case 10407:
                                        needsRedraw = true;
                                        GameScreen.screenId = 10408;
                                        dataRows = this.career.getRankedTeams();
                                        scrollIndex = 0;
                                        return;
                                    case 10408:
                                        needsRedraw = true;
                                        GameScreen.screenId = 10407;
                                        dataRows = this.career.getSortedRacers();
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
                                            GameScreen.screenId = 1009;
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
                            updateCarChoice();
                            return;
                        case 10440:
                            updateSeasonEnd();
                            return;
                        case 10441:
                            if (pollDialog() > -1) {
                                dialogState = -2;
                                if (dialogChoice == 0) {
                                    GameScreen.screenId = 10440;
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
                                GameScreen.screenId++;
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
                                            dialogState = -2;
                                            GameScreen.setPendingState(101);
                                            GameScreen.returnState = 0;
                                            GameScreen.screenId = 101140;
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
                                // IMAGE_LAST is not cleared here, so it stays loaded.
                                icons[this.carImageIndex] = null;
                                icons[IMAGE_SECOND] = null;
                                icons[IMAGE_THIRD] = null;
                                Championship series = this.career.getCurrentGame();
                                menuState = -1;
                                needsRedraw = true;
                                // Mid-series the race briefing opens. At career start, or when the
                                // series' first race is next, the series overview opens instead.
                                if (this.career.period != 0 && series.firstPeriod - 1 != this.career.period) {
                                    GameScreen.screenId = 10401;
                                    // The races of a series are built lazily on first use.
                                    if (series.events == null) {
                                        series.init();
                                    }
                                    // The race index within the series is period + 1 -
                                    // firstPeriod. For example, firstPeriod 3 with period 3 gives
                                    // events[1].
                                    drawLevelCard(series.events[this.career.period + 1 - series.firstPeriod]);
                                } else {
                                    GameScreen.screenId = 10402;
                                    drawResultScreen(series);
                                }
                                // After race 6 the season is over. A pending offer is asked about
                                // first. Otherwise the season menu opens.
                                if (this.career.period == 6) {
                                    if (GameScreen.getInstance().seasonOffer != 0) {
                                        openMenu(texts[TXT_SEASON_END], new String[]{texts[TXT_SEASON_END_ACCEPT], texts[TXT_SEASON_END_DECLINE]}, bodyFont);
                                        return;
                                    }
                                    // The standings slide out on the teams' page, and the slide's end
                                    // (updateSeasonEnd, -1) turns it to the drivers', which waits for its key.
                                    pendingAction = -1;
                                    selectedRow = 1;
                                    menuState = -2;
                                    GameScreen.screenId = 10440;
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
                    countUpRemaining = playerData.profile.money;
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
                    // This finds whether period falls exactly at the end of a series. For
                    // example, with race counts 2, 3 and 1 and period 5, the sums are 2 and
                    // then 5, so the series is done. With period 4, the sum of 5 passes it and
                    // the series is not done.
                    while (seriesIndex < this.career.games.length) {
                        racesSoFar += this.career.games[seriesIndex].eventCount;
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
                        GameScreen.screenId = 10410;
                    } else {
                        GameScreen.screenId = 1009;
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
                    setTitles(texts[LABEL_CONTINUE], "");
                    return;
                }
        }
        switch (GameScreen.screenId) {
            case 10110:
                {
                    // This is the season start without a choice of series. The cursor is placed on
                    // the player's current series, and the season is committed and saved straight
                    // away.
                    this.career.newSeason();
                    Racer[] drivers = Racer.loadAll();
                    TeamMember.assignRacers(this.career.teams, drivers);
                    gridCells = this.career.loadChampionships(playerData.currentTeam.level);
                    // The column always starts at 0 for the row just chosen.
                    selectedRow = playerData.pickChampionships(gridCells);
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
                updateRegionChoice();
                break;
            case 101151:
                if (pollDialog() > -1) {
                    dialogState = -2;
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
                            GameScreen.screenId = 101140;
                            break;
                        default:
                            // The tier is checked again when the transition ends. A team is joined
                            // only if it matches the player's tier. The offers are dropped after
                            // the join.
                            if (playerData.licence == teamOffers[selectedItem].level) {
                                playerData.setTeam(teamOffers[selectedItem]);
                                GameScreen.screenId = 10110;
                                teamOffers = null;
                                cars = null;
                            }
                            break;
                    }
                    return;
                }
                handleBackInput();
                if (GameScreen.keys(1114144, 1)) {
                    // Only a team of the player's tier can be chosen. Any other starts a busy
                    // notice timed from the current tick.
                    if (playerData.licence == teamOffers[selectedItem].level) {
                        pendingAction = selectedItem;
                        menuState = -2;
                        break;
                    }
                    isBusy = true;
                    dialogState = -3;
                    errorStartTick = tick;
                    break;
                }
                if (GameScreen.keys(16448, 1)) {
                    // Right moves to the next team and wraps from the last to the first. Left,
                    // below, wraps from the first to the last. The preview is refreshed on every
                    // move.
                    if (selectedItem < labels.length - 1) {
                        selectedItem++;
                        restartCellFade();
                        break;
                    }
                    selectedItem = 0;
                    restartCellFade();
                    break;
                }
                if (GameScreen.keys(4112, 1)) {
                    if (selectedItem > 0) {
                        selectedItem--;
                        restartCellFade();
                        break;
                    }
                    selectedItem = labels.length - 1;
                    restartCellFade();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Layout values scale from a 240x320 reference as (n * screenWidth) / 240 and (n * screenHeight) /
     * 320. On a 176-pixel-wide screen a 20-unit margin becomes 20 * 176 / 240 = 14 pixels. The paint
     * methods reuse boxWidth, boxHeight, boxX and boxY as scratch, so their values hold only
     * within one paint call.
     */
    /**
     * Prepares the option screen with five option labels and a single choice. The choice is seeded
     * from pending value 2, or is an empty string when none is stored.
     */
    private void prepareCareerMenu()
    {
        layoutRects = null;
        setTitles(texts[TEXT_SELECT], "");
        labels = (new String[] {
            texts[option1LabelIndex], texts[option2LabelIndex], texts[option3LabelIndex], texts[option4LabelIndex], texts[option5LabelIndex]
        });
        String s = playerData.getPendingValue((byte)2);
        if(s == null)
            s = "";
        choices = (new String[] {
            s
        });
        needsRedraw = true;
        if(playerData.ownsCar)
            selectedItem = 1;
        GameScreen.screenId++;
    }
	
	/**
	 * Opens the sliding popup. popupRows counts the rows it needs: the wrapped message lines plus 4
	 * (or 1 without a message), then one per item, capped at what fits on screen. Example at
	 * 240x320 with a 460-pixel message, one item and 15-pixel lines: 460 / 230 + 4 = 6, plus 1
	 * gives 7, under the cap of 300 / 15 = 20.
	 */
	public void openMenu(String message, String options[], BitmapFont font)
	{
	    int i = 0;
	    if(message != null)
	        popupRows = font.getTextWidth(message, false) / (screenWidth - (10 * screenWidth)/240) + 4;
	    else
	        popupRows = 1;
	    int maxRows = (screenHeight - (20 * screenHeight)/320) / font.getLineHeight();
	    if(options != null)
	        popupRows += options.length;
	    else
	        popupRows++;
	    if(popupRows > maxRows)
	        popupRows = maxRows;
	    // The strip is built once and reused, so screenWidth must not grow afterwards: drawRGB
	    // reads screenWidth * 4 entries from it.
	    if(backdropPixels == null)
	    {
	        // one row strip of semi-transparent black used to dim the screen
	        backdropPixels = new int[screenWidth * 4];
	        for(i = 0; i < backdropPixels.length; i++)
	            backdropPixels[i] = 0xb2000000;
	
	    }
	    popupFont = font;
	    // Starting one screen width to the right makes the popup slide in from off-screen.
	    popupX = screenWidth;
	    popupMessage = message;
	    items = options;
	    isBusy = true;
	    dialogChoice = 0;
	    dialogState =  -3;
	    itemScrollOffsets = new int[items == null ? 0 : items.length];
	}
	
	/**
	 * Draws over whatever was painted before it, so callers paint it last. It only runs once
	 * menuState is at least 6 and a popup is open.
	 */
	public void paintPopup(Graphics g)
	{
	    if(menuState < 6)
	        return;
	    if(!isBusy)
	        return;
	    g.setClip(0, 0, screenWidth, screenHeight);
	    if(GameScreen.state != 12)
	        endExit();
	    popupFont.selectPage(0xffffff);
	    int bands = 0, inset = 0;
	    bands = screenHeight / 4;
	    // Each pass dims four rows, so screenHeight / 4 passes cover the screen.
	    for(int band = 0; band < bands; band++)
	        g.drawRGB(backdropPixels, 0, screenWidth, 0, band * 4, screenWidth, 4, true);
	
	    // -3: sliding in, -4: sliding out
	    if(dialogState == -3)
	    {
	        // The popup moves 20 pixels per frame, so a 240-pixel screen takes 12 frames to open.
	        if(popupX > 0)
	            popupX -= 20;
	        else
	        {
	            popupX = 0;
	             dialogState =  -5;
	        }
	    }
	    if(dialogState == -4)
	    {
	        if(popupX < screenWidth)
	            popupX += 20;
	        else
	        {
	            popupX = screenWidth;
	            isBusy = false;
	             // The selected index becomes the result that pollDialog returns from now on.
	             dialogState = dialogChoice;
	        }
	    }
	    inset = (20 * screenWidth)/240;
	    int rowHeight = popupFont.getLineHeight() + 2;
	    if(popupMessage != null)
	        boxHeight = (rowHeight * (popupRows + 4));
	    else
	        boxHeight = (rowHeight * (popupRows + 2));
	    boxWidth = screenWidth ;
	    // With boxWidth equal to screenWidth the centering term is zero, so the left edge is
	    // the slide offset plus the inset margin.
	    boxX = (screenWidth  - boxWidth) / 2 + popupX + inset;
	    boxY = (screenHeight - boxHeight) / 2;
	    g.setColor(0xff9000);
	    g.fillRoundRect(boxX, boxY, boxWidth, boxHeight,5, 5);
	    g.setColor(0x18181a);
	    g.fillRoundRect(boxX + inset, boxY + rowHeight / 2, boxWidth - inset * 3, boxHeight - rowHeight, 5, 5);
	    if(popupMessage != null)
	        popupFont.drawTextLine(centerX + popupX + inset / 2,boxY + doubleUnit + rowHeight * 2, popupMessage, g, boxWidth - 2 * doubleUnit - inset * 3, boxHeight - 2 * doubleUnit,  1);
	    if(items != null)
	    {
	        // Items stack upward from the box bottom, leaving one row plus doubleUnit of space
	        // below the last item.
	        boxY = (screenHeight - boxHeight) / 2 + boxHeight - doubleUnit - rowHeight * (items.length + 1);
	        for(int itemIndex = 0; itemIndex < items.length; itemIndex++)
	        {
	            if(itemIndex == dialogChoice)
	            {
	                 popupFont.selectPage(0);
	                g.setColor(0xff9000);
	                g.fillRoundRect(boxX + inset * 3 / 2, boxY, boxWidth - inset * 4, rowHeight, 5, 5);
	                short itemWidth = popupFont.getTextWidth(items[itemIndex], false);
	                // scroll the selected item when it is wider than its row
	                if(itemWidth < boxWidth - inset * 4 - 4)
	                {
	                    itemScrollOffsets[itemIndex] = 0;
	                } else {
	                    itemScrollOffsets[itemIndex]--;
	                    // Once the text has scrolled out to the left, 5 pixels past its own width,
	                    // it restarts from the right at an offset equal to its width.
	                    if(itemScrollOffsets[itemIndex] < -itemWidth - 5)
	                        itemScrollOffsets[itemIndex] = itemWidth;
	                }
	                // Clips to the highlight row so scrolling text stays inside it. The clip is
	                // reset after each row.
	                g.setClip(boxX + inset * 3 / 2, boxY, boxWidth - inset * 4, rowHeight);
	            } else {
	                // Unselected rows reset their offset, so a long item restarts its scroll
	                // whenever it is reselected.
	                itemScrollOffsets[itemIndex] = 0;
	                popupFont.selectPage(0xffffff);
	            }
	            popupFont.drawText(centerX + popupX + inset / 2 + itemScrollOffsets[itemIndex], boxY + 2, items[itemIndex], g,  1);
	            boxY += rowHeight;
	            g.setClip(0, 0, screenWidth, screenHeight);
	        }
	
	    }
	}
	
	/**
	 * Handles popup keys. It returns dialogState, which is negative while the popup opens, stays
	 * open or closes. When isBusy is false it returns dialogState unchanged, which after a close
	 * is the last chosen index.
	 */
	public int pollDialog( )
	{
	    if(!isBusy || items == null)
	        return dialogState;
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
	    // Confirm only starts the slide-out. The choice is reported once paintPopup finishes it.
	    if(GameScreen.keys(65568, 1))
	    {
	        beginClose();
	        return dialogState;
	    }
	    return dialogState;
	}
	
	private void beginClose()
	{
	    dialogState =  -4;
	}
	
	/**
	 * Focus cycles over three rows: 0 is the car selector, 1 the first text field, 2 the second.
	 * Leaving a text field stores inputText without its last character into choices. Entering one
	 * passes its stored text to readText. This needs choices to hold two entries and inputText to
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
	        // avatar wraps within 0..2, matching the three frames of the car sprite strip.
	        if(GameScreen.keys(4112, 1))
	        {
	            if(playerData.avatar == 0)
	                playerData.avatar = 3;
	            playerData.avatar--;
	        } else
	        if(GameScreen.keys(16448, 1))
	        {
	            if(playerData.avatar == 2)
	                playerData.avatar = -1;
	            playerData.avatar++;
	        }
	    }
	}
	
	/**
	 * The first call after needsRedraw renders the static panel into the background buffer and
	 * returns without drawing to g. Later calls blit that buffer and draw only the changing parts.
	 */
	public void paintPlayerEntry(Graphics g)
	{
	    
	    boxWidth =  (200 * screenWidth) / 240;
	    boxX = (screenWidth - boxWidth) >> 1;
	    boxY = topMargin + (10 * screenHeight)/320;
	    boxHeight = screenHeight - (boxY + (30 * screenHeight)/320);
	    if(needsRedraw)
	    {
	        needsRedraw = false;
	        bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
	        bufferGraphics.setColor(0);
	        bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
	        setTexts( texts[headerLabelIndex], texts[promptLabelIndex]);
	          bufferGraphics.drawImage( (createPanelImage(screenWidth, boxHeight + (10 * screenHeight) /320, 0, false)), ( 5 *screenWidth)/240, boxY - (5 * screenHeight)/320, 20);
	        bufferGraphics.setColor(0);
	        bufferGraphics.fillRoundRect(boxX, boxY, boxWidth, boxHeight, (8 * screenWidth) / 240,(8 * screenWidth) / 240);
	        bufferGraphics.setColor(0x555555);
	        bufferGraphics.fillRoundRect(boxX + 2, boxY + 2, boxWidth - 4, boxHeight - 4, (8 * screenWidth) / 240, (8 * screenWidth) / 240);
	        bufferGraphics.drawImage(icons[IMAGE_SECOND], boxX + boxWidth / 2,boxY + boxHeight / 2, 3);
	        drawFooter(bufferGraphics);
	        return;
	    }
	    g.drawImage(background, 0, 0, 20);
	    drawHeader(g);
	    // Positions are taken from the panel size before boxWidth and boxHeight are
	    // overwritten with the car frame size.
	    int rowY = boxY + boxHeight / 8;
	    int centreX = boxX + boxWidth / 2;
	    boxWidth = icons[carImageIndex].getWidth() / 3;
	    boxHeight = icons[carImageIndex].getHeight();
	    if(scrollIndex == 0)
	    {
	        // animFrame runs 0..24 only while the car selector has focus. animFrame / 5 shifts
	        // each arrow 0 to 4 pixels toward the car.
	        animFrame++;
	        animFrame %= 25;
	    }
	    g.drawRegion(icons[carImageIndex], boxWidth * playerData.avatar, 0, boxWidth, boxHeight, 0, centreX, rowY, 17);
	    int arrowW = icons[IMAGE_LAST].getWidth() / 2;
	    int arrowH = icons[IMAGE_LAST].getHeight();
	    g.drawRegion(icons[IMAGE_LAST], arrowW, 0, arrowW, arrowH, 0, (centreX + boxWidth) - animFrame / 5, rowY + boxHeight / 2, 3);
	    g.drawRegion(icons[IMAGE_LAST], 0, 0, arrowW, arrowH, 0, (centreX - boxWidth) + animFrame / 5, rowY + boxHeight / 2, 3);
	    int rowStep = doubleUnit * 3 + bodyFont.getLineHeight();
	    rowY = rowY + (rowStep + boxHeight);
	    // Field width fits twelve "W" glyphs plus 2 pixels.
	    boxWidth = bodyFont.getTextWidth("W", false) * 12 + 2;
	    bodyFont.selectPage(0xffffff);
	    bodyFont.drawText(centreX - boxWidth / 2, rowY, texts[columnHeaderIndex], g, 4);
	    rowY += rowStep;
	    if(scrollIndex == 1)
	        drawField(g, centreX, rowY, boxWidth, true, inputText);
	    else
	        drawField(g, centreX, rowY, boxWidth, false, choices[0]);
	    rowY += rowStep;
	    bodyFont.drawText(centreX - boxWidth / 2, rowY, texts[secondLabelIndex], g,  4);
	    rowY += rowStep;
	    if(scrollIndex == 2)
	        drawField(g, centreX, rowY, boxWidth, true, inputText);
	    else
	        drawField(g, centreX, rowY, boxWidth, false, choices[1]);
	}
	
	/**
	 * Draws a text box centred on centreX, with its top at fieldTop and width fieldWidth. The border is orange when focused
	 * is set and black otherwise, with a grey inset of 2 reference units.
	 */
	public void drawField(Graphics g, int centreX, int fieldTop, int fieldWidth, boolean focused,String fieldText)
	{
	    if(focused)
	        g.setColor(0xff872c);
	    else
	        g.setColor(0);
	    g.fillRoundRect(centreX - fieldWidth / 2, fieldTop, fieldWidth, bodyFont.getLineHeight() + doubleUnit, 5 * screenWidth / 240, 5 * screenWidth / 240);
	    g.setColor(0x838383);
	    g.fillRoundRect(centreX - fieldWidth / 2 + 2 * screenWidth/240, fieldTop + 2*screenHeight/320, fieldWidth - 4 * screenWidth / 240, (bodyFont.getLineHeight() + doubleUnit) - 4 * screenHeight / 320, 5 * screenWidth / 240, 5 * screenWidth / 240);
	    bodyFont.drawText(centreX - fieldWidth / 2 + doubleUnit, fieldTop + 2 * screenHeight / 320, fieldText, g, 4);
	}
	
	/**
	 * Counts the shown amount up over about 20 frames. On the first frame countUpRemaining becomes the
	 * part of the money still to add, and countUpStep becomes one twentieth of it. Each frame
	 * subtracts that step, and frame 20 zeroes whatever integer division left over. Example: 1000
	 * money from a countUpRemaining of 0 gives 19 steps of 50, then the last 50 at frame 20. Below
	 * 20 money the step is 0, so the whole amount appears at frame 20.
	 */
	public void paintStats(Graphics g)
	{
	    if(animFrame == 0)
	    {
	        animFrame++;
	        countUpRemaining = playerData.profile.money - countUpRemaining;
	        countUpStep = countUpRemaining / 20;
	    }
	    if(animFrame < 20)
	    {
	        animFrame++;
	        countUpRemaining -= countUpStep;
	    } else
	    if(animFrame == 20)
	    {
	        animFrame++;
	        countUpRemaining = 0;
	    }
	    int shownMoney = (playerData.money + playerData.profile.money) - countUpRemaining;
	    boxWidth =  (200 * screenWidth) / 240;
	    boxX = (screenWidth - boxWidth) >> 1;
	    boxY = topMargin + (10 * screenHeight)/320;
	    boxHeight = screenHeight - (boxY + (30 * screenHeight)/320);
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
	        setTexts(texts[headerLabelIndex], texts[statsTitleLabelIndex]);
	        bufferGraphics.drawImage(createPanelImage(screenWidth, boxHeight + (10 * screenHeight) /320, 0, false), 5 * screenWidth /240, boxY - (5 * screenHeight)/320, 20);
	        layoutRects = null;
	        drawFooter(bufferGraphics);
	        clearMarquee();
	        // Sets up a marquee for the two left labels. Their rows start one line below the title
	        // row and their boxes are 80 and 50 units wide. Each x is the centre of the text drawn
	        // from the left column, or the box centre when the text is wider than its box.
	        int xs[] = new int[2];
	        int ys[] = new int[2];
	        int colors[] = new int[2];
	        int widths[] = new int[2];
	        String labelTexts[] = new String[2];
	        labelTexts[0] = texts[menuLabelAIndex];
	        labelTexts[1] = texts[menuLabelBIndex];
	        widths[0] =  (80 * screenWidth)/240;
	        widths[1] =  (50 * screenWidth) /240;
	        for(int slot = 0; slot < labelTexts.length; slot++)
	        {
	            ys[slot] = boxY + boxHeight / 10 + (slot + 1) * (doubleUnit + bodyFont.getLineHeight());
	            colors[slot] = 0xffffff;
	            if(bodyFont.getTextWidth(labelTexts[slot], false) > widths[slot])
	                xs[slot] = (boxX + boxWidth / 8) + widths[slot] / 2;
	            else
	                xs[slot] = (boxX + boxWidth / 8) + bodyFont.getTextWidth(labelTexts[slot], false) / 2;
	        }
	
	        initMarquee(labelTexts, xs, ys, widths, bodyFont, colors);
	        return;
	    }
	    g.drawImage(background, 0, 0, 20);
	    drawHeader(g);
	    g.setColor(0);
	    g.fillRoundRect(boxX, boxY, boxWidth, boxHeight, (8 * screenWidth)/240,(8 * screenWidth) / 240);
	    g.setColor(0x555555);
	    g.fillRoundRect(boxX + 2, boxY + 2, boxWidth - 4, boxHeight - 4, (8 * screenWidth) / 240, (8 * screenWidth) / 240);
	    g.setClip(0, 0, screenWidth, screenHeight);
	    g.drawImage(icons[IMAGE_SECOND], boxX + boxWidth / 2, boxY + boxHeight /2, 3);
	    int rowStep = doubleUnit + bodyFont.getLineHeight();
	    int leftX = boxX + boxWidth / 8;
	    int rowY = boxY + boxHeight / 10;
	    // The right column edge sits three quarters of the panel width past the left column.
	    // Values are drawn right-aligned against it.
	    int rightX = leftX + boxWidth / 8 * 6;
	    bodyFont.selectPage(0xffffff);
	    bodyFont.drawText(leftX, rowY, texts[columnTypeIndex], g, 4);
	    bodyFont.drawText(rightX - bodyFont.getTextWidth(playerData.currentTeam.name, true), rowY, playerData.currentTeam.name, g, 4);
	    rowY += rowStep;
	    paintMarquee(g, 0);
	    String levelName;
	    // Slot and row numbers are 1-based indexes into levelNames.
	    if(playerData.ownsCar)
	        levelName = levelNames[playerData.currentTeam.level - 1];
	    else
	        levelName = levelNames[playerData.licence - 1];
	    bodyFont.drawText(rightX - bodyFont.getTextWidth(levelName, true), rowY, levelName, g, 4);
	    rowY += rowStep;
	    paintMarquee(g, 1);
	    // The racer number comes from the low byte of assignments, or from the next byte when the
	    // low byte is 0. It is 1-based, so one of those bytes must be non-zero.
	    int racerId = playerData.currentTeam.assignments & 0xff;
	    if(racerId == 0)
	        racerId = (playerData.currentTeam.assignments & 0xff00) >> 8;
	    String driverName = Racer.loadAll()[racerId - 1].racerName;
	    bodyFont.drawText(rightX - bodyFont.getTextWidth(driverName, true), rowY, driverName, g, 4);
	    rowY += rowStep * 2;
	    g.setColor(0);
	    g.fillRect(boxX + boxWidth / 8, rowY + 2 * screenHeight / 320, boxWidth * 3 / 4,2 * screenHeight / 320);
	    rowY += rowStep;
	    String reputationText = String.valueOf(playerData.reputation);
	    bodyFont.selectPage(0xffae29);
	    bodyFont.drawText(leftX, rowY, texts[scoreLabelIndex], g, 4);
	    bodyFont.drawText(rightX - bodyFont.getTextWidth(reputationText, true), rowY, reputationText, g, 4);
	    rowY += rowStep;
	    bodyFont.drawText(leftX, rowY, texts[priceLabelIndex], g, 4);
	    String moneyText = (new StringBuffer()).append("$").append(shownMoney).toString();
	    bodyFont.drawText(rightX - bodyFont.getTextWidth(moneyText, true) , rowY, moneyText, g, 4);
	    bodyFont.selectPage(0xffffff);
	    rowY += rowStep + rowStep;
	    boxWidth = icons[carImageIndex].getWidth() / 3;
	    boxHeight = icons[carImageIndex].getHeight();
	    g.drawRegion(icons[carImageIndex], boxWidth * playerData.avatar, 0, boxWidth, boxHeight, 0, rightX + boxWidth / 4, rowY, 24);
	    // This image holds four stacked rows, chosen by selectedRow 1..4.
	    boxWidth = icons[IMAGE_THIRD].getWidth();
	    boxHeight = icons[IMAGE_THIRD].getHeight() / 4;
	    int badgeX = rightX + boxWidth / 4;
	    // While licenceRaised is set, the badge stays hidden until the count-up ends. From animFrame 21 it drops
	    // 3 pixels per frame. Past 30, licenceRaised is cleared and later frames draw it at the resting
	    // 30-unit offset.
	    if(playerData.licenceRaised)
	    {
	        if(animFrame > 20)
	            if(animFrame <= 30)
	            {
	                animFrame += 3;
	                g.drawRegion(icons[IMAGE_THIRD], 0, boxHeight * (playerData.licence - 1), boxWidth, boxHeight, 0, badgeX, rowY + animFrame, 24);
	            } else
	            {
	                playerData.licenceRaised = false;
	            }
	    } else
	    {
	        g.drawRegion(icons[IMAGE_THIRD], 0, boxHeight * (playerData.licence - 1), boxWidth, boxHeight, 0, badgeX, rowY + 30 * screenHeight / 320, 24);
	    }
	    rowY += rowStep;
	    bodyFont.drawText(leftX, rowY, playerData.racerName, g, 4);
	    bodyFont.drawText(leftX, rowY + rowStep,  playerData.regionName, g, 4);
	}
	
	/**
	 * When a redraw is pending and placements is given, only the background buffer is updated. Otherwise
	 * it draws the grid, the name field in state 20132, the header, and the popup last so that it
	 * covers the rest.
	 */
	public void paintOverlay(Graphics g, int placements[][])
	{
	    int panelX = 5 * screenWidth / 240;
	    if(icons[iconIndex] == null)
	    {
	        try
	        {
	            icons[LABEL_INDEX] = Image.createImage((new StringBuffer()).append("/").append(LABEL_INDEX).append(".png").toString());
	            icons[iconIndex] = Image.createImage((new StringBuffer()).append("/").append(iconIndex).append(".png").toString());
	        } catch(Exception _ex) { }
	    }
	    int topAreaHeight = 90 * screenHeight / 320;
	    if(background == null)
	    {
	        background = Image.createImage(screenWidth, screenHeight);
	        bufferGraphics = background.getGraphics();
	    }
	    // In state 10410 the header area grows to five label lines plus one small line, and the
	    // panel below it is drawn into the buffer once.
	    if(GameScreen.screenId == 10410)
	    {
	        topAreaHeight = (labelFont.getLineHeight() + 3) * 5 + smallFont.getLineHeight() + 28 * screenHeight / 320;
	        if(needsRedraw)
	        {
	            int panelHeight = screenHeight - (topMargin + (10 * screenHeight)/320 + topAreaHeight + bottomMargin);
	            boxY = topMargin + topAreaHeight + (10 * screenHeight)/320;
	            bufferGraphics.drawImage(createPanelImage(screenWidth, panelHeight, 0, false), panelX, boxY, 20);
	            gridChanged = true;
	            needsRedraw = false;
	        }
	    }
	    if(needsRedraw && placements != null)
	    {
	        drawResultTable(placements);
	        if(GameScreen.screenId == 20132)
	        {
	            needsRedraw = false;
	            choices = (new String [] {
	                ""
	            });
	            readText(-1, choices[0], false);
	            drawResultTable(placements);
	            setTitles(texts[TEXT_CONFIRM], texts[secondaryLabelIndex]);
	        } else
	        {
	            // 0: new track unlocked, 1: new car unlocked, 2: both
	            int unlockKind = -1;
	            // A flag one past the cached count reports a new track. The mask (1 << count) - 1
	            // then keeps only the lowest count bits; for example, a count of 3 gives 0b111 =
	            // 7.
	            if(Track.isUnlocked(Track.getCachedCount() + 1))
	            {
	                int trackMask = 0;
	                for(int bit = 0; bit < Track.getCachedCount(); bit++)
	                    trackMask += 1 << bit;
	
	                Track.unlockMask &= trackMask;
	                unlockKind = 0;
	                saveSettings();
	            }
	            // Cars are handled the same way, and the result becomes 2 when a track was
	            // unlocked too.
	            if(Car.isAvailable(Car.countCars() + 1, GameScreen.settings.quickRace))
	            {
	                int carMask = 0;
	                for(int bit = 0; bit < Car.countCars(); bit++)
	                    carMask += 1 << bit;
	
	                Car.unlockMask &= carMask;
	                if(unlockKind != -1)
	                    unlockKind = 2;
	                else
	                    unlockKind = 1;
	                saveSettings();
	            }
	            switch(unlockKind)
	            {
	            case 0: // '\0'
	                if(unlockedTrackName != null)
	                    openMenu((new StringBuffer()).append(unlockedTrackName).append(texts[suffixLabelIndex]).toString(),  (new String [] {
	                        texts[ LABEL_PROMPT ]
	                    }), bodyFont);
	                break;
	
	            case 1: // '\001'
	                if(unlockedCarName != null)
	                    openMenu((new StringBuffer()).append(unlockedCarName).append(texts[suffixLabelIndex]).toString(), (new String [] {
	                        texts[ LABEL_PROMPT ]
	                    }), bodyFont);
	                break;
	
	            case 2: // '\002'
	                if(unlockedTrackName != null && unlockedCarName != null)
	                    openMenu((new StringBuffer()).append(unlockedTrackName).append(texts[bothLabelIndex]).append(unlockedCarName).append(texts[pluralSuffixLabelIndex]).toString(),(new String [] {
	                        texts[ LABEL_PROMPT ]
	                    }), bodyFont);
	                break;
	            }
	        }
	        // Returns after drawing to the buffer, so g receives nothing this frame.
	        drawFooter(bufferGraphics);
	        return;
	    }
	    paintGrid(g, panelX + 5 * screenWidth / 240, topMargin + topAreaHeight + 15 * screenHeight / 320);
	    if(GameScreen.screenId == 20132)
	    {
	        int fieldWidth = bodyFont.getTextWidth("W", false) * 12 + 2;
	        drawField(g, screenWidth / 2, (topMargin + 30 * screenHeight / 320) + bodyFont.getLineHeight(), fieldWidth, true, inputText);
	        paintBottomBar(g, 10, 10);
	    }
	    drawHeader(g);
	    paintPopup(g);

	}

    /**
     * Each paint method works in two passes. While needsRedraw is set, it draws the static panels and
     * texts into the offscreen g, clears the flag and returns. On later calls it only draws the grid
     * and header onto the Graphics it is given. Fields set in the first pass, such as dataRows, areaY
     * and areaHeight, must stay unchanged until the next redraw.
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
		boxWidth = icons[iconIndex].getWidth();
		boxX = screenWidth - boxWidth;
		boxY = topMargin + (5 * screenHeight / 320);

		// 下方列表的高度
		tableY = screenHeight - (boxY + scoreListHeight + (5 * screenHeight / 320) + bottomMargin);

		bufferGraphics.drawImage(createPanelImage(screenWidth, scoreListHeight, 0, false), padding,
				boxY, Graphics.LEFT | Graphics.TOP);

		if (GameScreen.screenId == 20132) {
			bodyFont.selectPage(0xFFFFFF);
			bodyFont.drawText((screenWidth / 2),
					(boxY) + (20 * screenHeight / 320),
					texts[raceTitleIndex], bufferGraphics, 1);
		} else {
			bufferGraphics.drawImage(icons[iconIndex], (padding + (5 * screenWidth / 240)),
					(boxY + (5 * screenHeight / 320)), Graphics.LEFT | Graphics.TOP);
		}
		bodyFont.selectPage(0x797979);

		String[] columns = {texts[columnRankIndex], texts[columnHeaderIndex], texts[columnValueIndex]};

		// 为 true 时第三列按千位分隔显示，否则按时间显示
		boolean move = false; 
		Track shareData;
		if (!GameScreen.settings.quickRace) {
			EventInfo currentEvent = new EventInfo(GameScreen.settings.currentLevel);
			shareData = new Track(currentEvent.trackId, LevelData.language);
			setTitles(texts[LABEL_CONTINUE], "");
			// Only for the event given by EventInfo.countEvents() does the third column switch to
			// the alternate header and thousands formatting. Every other event shows times.
			if (currentEvent.eventId == EventInfo.countEvents()) {
					columns = new String[]{texts[columnRankIndex], texts[columnHeaderIndex], texts[columnAltIndex]};
					move = true;
			}
		} else {
			// @ 获取此比赛的信息
			shareData = new Track(GameScreen.settings.currentLevel, LevelData.language);
			setTitles(texts[LABEL_CONTINUE], texts[restartLabelIndex]);
		}

		String regionLabel;
		if (shareData.region == 1) {
			regionLabel = texts[regionLabel1Index];
		} else if (shareData.region == 2) {
			regionLabel = texts[regionLabel2Index];
		} else {
			regionLabel = texts[regionLabel3Index];
		}

		boxY = topMargin + (15 * screenHeight / 320) + icons[iconIndex].getHeight();
		boxWidth = 0;
		boxHeight = 0;
		drawLabelRow(bufferGraphics, regionLabel, null, padding + (5 * screenWidth / 240), boxY, shareData.region - 1);
		setTexts(texts[detailTitleIndex], shareData.trackName);

		boxY = topMargin + scoreListHeight + (10 * screenHeight / 320);
		
		bufferGraphics.drawImage(createPanelImage(screenWidth, tableY, 0, false), padding,
			boxY, Graphics.LEFT | Graphics.TOP);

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
		// 8 with visibleRows 6 gives scrollIndex 3, which shows rows 3 to 8.
		if (pnx >= visibleRows) {
			scrollIndex = pnx + 1 - visibleRows;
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
		// equals career.period. For example, with game periods 2,2,2, a period of 4 selects
		// games[1]. If no running total matches, corp stays null. Later steps read corp.period and
		// corp.name, so the period must land exactly on a total.
		if (career.period <= 6)
		{
			int cursor1 = 0;

			for (int idx = 0; idx < career.games.length; idx++) {
				cursor1 += career.games[idx].eventCount;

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
				texts[sectionTitleIndex], bufferGraphics, 4);

		int cursor2 = (startY + (bodyFont.getLineHeight() + (15 * screenHeight / 320)));
		labelFont.selectPage(0xFFFFFF);
		labelFont.drawText((padding + (15 * screenWidth / 240)),
				cursor2, texts[tracksLabelIndex] + ":",
				bufferGraphics, 4);

		cursor2 += labelFont.getLineHeight();

	 	// The comparison is by reference: only the playoff object itself takes this branch and
	 	// shows emptyLabelIndex instead of a track list.
	 	if (corp == career.playoff) {
			labelFont.drawText((padding + (15 * screenWidth / 240)),
					cursor2, texts[emptyLabelIndex], bufferGraphics, 4);
		} else {
			for (int idx = 0; idx < corp.eventCount; idx++) {
				Track shareData = new Track(corp.events[idx].trackId, LevelData.language);
				labelFont.drawText((padding + (15 * screenWidth / 240)),
						cursor2, shareData.trackName, bufferGraphics, 4);
				cursor2 += (labelFont.getLineHeight() + 1);
			}
		}
		setTexts(texts[detailTitleIndex], corp.name);

		String[] prizeID = StringUtils.splitTrimmed(new Award(corp.awardId).bonus, ',');

		boxY = topMargin + (height2) + (10 * screenHeight / 320);
		bufferGraphics.drawImage(createPanelImage(screenWidth, height, 0, false), padding,
				boxY, Graphics.LEFT | Graphics.TOP);

		bodyFont.selectPage(0xFFFFFF);
		String[] columns = {texts[columnTypeIndex], texts[columnWinsIndex], texts[columnPrizeIndex]};

		String[][] strDatas = new String[corp.teamIds.length][3];

		TeamMember[] tm = new TeamMember[corp.teamIds.length];

		for (int idx = 0; idx < tm.length; idx++) tm[idx] = career.teams[corp.teamIds[idx]];

		// 按胜场数从高到低排序
		for (int idx = 0; idx < tm.length - 1; idx++) {
			for (int jdx = idx; jdx >= 0; jdx--) {
				if (tm[jdx].points < tm[jdx + 1].points) {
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
			strDatas[idx][1] = String.valueOf(tm[idx].points);

			if (idx > 0) {
				if (tm[idx].points < tm[idx - 1].points) cx = idx;
			}

			strDatas[idx][2] = prizeID[cx];
		}

		setupGrid(screenWidth - (15 * screenWidth / 240), height - (10 * screenHeight / 320), strDatas, columns, null,
				new short[]{306, 276, 286}, (byte) 1, bodyFont, -1);
		drawFooter(bufferGraphics);
	}

	public void paintSponsorDeal(Graphics graphics) {
		int padding = (5 * screenWidth / 240),
		infoTableHeight = labelFont.getLineHeight() * (3 + (320 / screenHeight)) + (52 * screenHeight / 320),
		height;

		if (needsRedraw) {
			needsRedraw = false;

			layoutRects = new int[]{topMargin, infoTableHeight + (10 * screenHeight / 320),
					screenHeight - (infoTableHeight + (10 * screenHeight / 320)) - topMargin - bottomMargin, bottomMargin};

			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
			setTexts(texts[headerLeftIndex], texts[headerRightIndex]);

			int panelY = topMargin + (5 * screenHeight / 320);
			height = screenHeight - (panelY + infoTableHeight + (5 * screenHeight / 320) + bottomMargin);

			// @ 绘制上方的信息栏
			bufferGraphics.drawImage(createPanelImage(screenWidth, infoTableHeight, 0, true), padding,
					panelY, Graphics.LEFT | Graphics.TOP);
			
			if (playerData.currentTeam.rank < 20) {
				labelFont.selectPage(0xFFAE29);
				labelFont.drawTextLine(centerX,
					(panelY + (10 * screenHeight / 320) + (labelFont.getLineHeight() * 3 / 2)),
				texts[sponsorPrefixIndex] +
				GameConfig.companyNames[GameConfig.sponsorTable[1][playerData.currentTeam.rank - 1]], bufferGraphics,
				screenWidth - (25 * screenWidth / 240), infoTableHeight, 1);
			}

			// @ 绘制下方的信息栏
			bufferGraphics.drawImage(createPanelImage(screenWidth, height, 0, false), padding,
			(panelY + infoTableHeight +
		(5 * screenHeight / 320)), Graphics.LEFT | Graphics.TOP);

			int drivers = playerData.currentTeam.assignments;

			// A value above 255 carries the racer id from bit 8 upward. For example, 0x0305
			// becomes 3.
			if (drivers > 255) drivers >>= 8;

			Racer driver = new Racer(drivers);
			
			String[] rowTitles = {texts[budgetLabelIndex], texts[statLabel2Index],
			texts[statLabel3Index], driver.racerName + " " + texts[statLabel4Index]};
			int level = 0;

			// The rank - 1 index needs a rank from 1 to 19. From rank 20 on, level stays 0 and
			// every price shows as "$0".
			if (playerData.currentTeam.rank < 20) level = GameConfig.sponsorTable[0][playerData.currentTeam.rank - 1] / 5;

			// Prices are multiples of level. A table value of 23 gives level 4, which shows $20,
			// $12, $4 and $4.
			String[] rowData = {String.valueOf(5 * level),
			String.valueOf(3 * level), String.valueOf(level), String.valueOf(level)};

			bodyFont.selectPage(0xFFFFFF);

			String[] colTitles = {texts[ratingLabelIndex], texts[priceLabelIndex]};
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

	public void paintDriverList(Graphics graphics) {
		if (needsRedraw) {
			needsRedraw = false;

			bufferGraphics.setClip(0, 0, screenWidth, screenHeight);

			// @ 获取赛车信息
			dataRows = Racer.loadAll();
			visibleRows = 6;

			firstVisibleRow = 0;

			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);

			// @ 设置标题
			setTexts(texts[driversLabelIndex] + ": ", texts[chooseHintIndex]);
			bufferGraphics.setColor(0xFFFFFF);
			areaX = (5 * screenWidth / 240);
			areaY = topMargin + (5 * screenHeight / 320);
			areaWidth = screenWidth;
			areaHeight = 66 * screenHeight / 320;

			int diameter = screenHeight - (areaY + areaHeight + (5 * screenHeight / 320) + bottomMargin);

			bufferGraphics.drawImage(createPanelImage(areaWidth, areaHeight, 0, true), areaX,
					areaY, (Graphics.LEFT | Graphics.TOP));

			areaY += (areaHeight + (5 * screenHeight / 320));

			bufferGraphics.drawImage(createPanelImage(areaWidth, diameter, 0, false), areaX,
					areaY, (Graphics.LEFT | Graphics.TOP));

			// Resets areaY to the top panel's y, where the second pass draws the selected racer's
			// details.
			areaY = topMargin + (5 * screenHeight / 320);

			layoutRects = new int[]{topMargin, screenHeight - diameter - topMargin - bottomMargin, diameter, bottomMargin};
			drawFooter(bufferGraphics);

			Racer[] cdatas = Racer.loadAll();

			if (playerData.ownsCar) setTitles(texts[hireKeyIndex], texts[LABEL_CONTINUE]);
			else setTitles(texts[hireKeyIndex], texts[TEXT_BACK]);

			bodyFont.selectPage(0xFFFFFF);
			String[] columns = {texts[columnNumberIndex], texts[columnHeaderIndex], texts[columnSalaryIndex]};

			String[][] values = new String[cdatas.length][columns.length];

			for (int idx = 0; idx < cdatas.length; idx++) {
				values[idx][0] = String.valueOf(cdatas[idx].racerId);
				values[idx][1] = cdatas[idx].racerName;
				values[idx][2] = "$" + cdatas[idx].salary;
			}

			setupGrid(screenWidth - (15 * screenWidth / 240),
					screenHeight - (topMargin + (10 * screenHeight / 320) + (66 * screenHeight / 320) + bottomMargin) - (10 * screenHeight / 320),
					values, columns,
					texts[budgetLabelIndex] + ": $" + (playerData.money - playerData.pendingCost),
					new short[]{276, 286, 306}, (byte) 2, bodyFont, -1);
			return;
		}
		int c = bodyFont.getLineHeight();

		boxY = topMargin + areaHeight + (15 * screenHeight / 320);
		boxX = areaX + (5 * screenWidth / 240);
		paintGrid(graphics, boxX, boxY);

		boxX = areaX;
		boxY = areaY;
		boxWidth = areaWidth;
		// 显示详细信息
		Racer cd = (Racer) dataRows[scrollIndex];

		String[] skills = new String[2];

		// skills must hold at least five characters: two 2-character fields separated by one
		// character, which is skipped.
		skills[0] = cd.skills.substring(0, 2);
		skills[1] = cd.skills.substring(3, 5);

		boxY += (10 * screenHeight / 320);

		// Moves x to the middle of the space right of the panel's left edge, since the text below
		// is drawn with anchor 1.
		boxX += ((screenWidth - boxX) / 2);

		bodyFont.selectPage(0xFFAE29);
		bodyFont.drawText(boxX, boxY, texts[detailHeaderIndex], graphics, 1);
		boxY += c;
		bodyFont.drawText(boxX, boxY, texts[fieldLabel1Index] + ": " + skills[0], graphics, 1);
		boxY += c;
		bodyFont.drawText(boxX, boxY, texts[fieldLabel2Index] + ": " + skills[1], graphics, 1);
		drawHeader(graphics);
	}

	public void paintList(Graphics graphics) {
		if (needsRedraw) {
			needsRedraw = false;

			layoutRects = null;
			bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);

			if (GameScreen.screenId == 10407) {
				setTexts(texts[driverStandingsIndex], texts[footerIndex]);
				setTitles("", texts[TEXT_BACK]);
			} else if (GameScreen.screenId == 10408) {
				setTexts(texts[teamStandingsIndex], texts[footerIndex]);
				setTitles("", texts[TEXT_BACK]);
			} else if (GameScreen.screenId == 10440) {
				// -1 means nothing chosen yet. It defaults to 0, the racer list, while any other
				// value shows the team ranking.
				if (selectedRow == -1) selectedRow = 0;

				setTitles(texts[LABEL_CONTINUE], "");

				if (selectedRow == 0) {
					setTexts(texts[driverStandingsIndex], texts[footerIndex]);
					dataRows = career.getSortedRacers();
				} else {
					setTexts(texts[teamStandingsIndex], texts[footerIndex]);
					dataRows = career.getRankedTeams();
				}

				// isBusy and returnState are both cleared so the close runs once and does not repeat
				// on the next redraw.
				if (isBusy && GameScreen.returnState == 10441) {
					isBusy = false;

					beginClose();

					GameScreen.returnState = 0;
				}
			} else if (GameScreen.screenId == 10441 && selectedRow == -1) {
				openMenu(texts[emptyMessageIndex], new String[]{texts[LABEL_PROMPT]}, bodyFont);

				selectedRow = 0;
			}

			boxX = areaX = (10 * screenWidth / 240);
			boxY = areaY = topMargin + (10 * screenHeight / 320);

			areaWidth = screenWidth - 5 - areaX;
			areaHeight = screenHeight - (boxY + (30 * screenHeight / 320));

			bufferGraphics.drawImage(createPanelImage(screenWidth, areaHeight + (10 * screenHeight / 320), 0, false),
					boxX - (5 * screenWidth / 240), boxY - (5 * screenHeight / 320), Graphics.LEFT | Graphics.TOP);

			// 需要高亮的行，-1 表示无
			int currentRank = -1;
			if (GameScreen.screenId != 30042 && GameScreen.screenId != 30044) {
				if (GameScreen.screenId != 30020 && GameScreen.screenId != 30031) {
					if (GameScreen.screenId == 30022) {
						setTexts(texts[headerIndex], texts[footerIndex]);
						setTitles("", texts[TEXT_BACK]);
						String[] columns = {texts[columnNumberIndex], texts[columnHeaderIndex], texts[columnValueIndex]};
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
						setupGrid(areaWidth, areaHeight, values, columns, null, colWidths, (byte) 1, bodyFont, currentRank);
					} else {
						Racer ss = null;
						TeamMember tm = null;
						String[][] strArray = new String[dataRows.length][3];
						// 玩家所在的行，用于滚动定位
						int playerRow = 0;

						for (int i = 0; i < dataRows.length; i++) {
							if (GameScreen.screenId == 10407) {
								ss = (Racer) dataRows[i];
								strArray[i][1] = ss.racerName;
								strArray[i][2] = "$" + ss.money;
								if (ss.racerName == playerData.racerName) playerRow = i;
							} else if (GameScreen.screenId == 10408) {
								tm = (TeamMember) dataRows[i];
								strArray[i][1] = tm.name;
								strArray[i][2] = "$" + tm.money;
							} else if ((GameScreen.screenId == 10440) || (GameScreen.screenId == 10441)) {
								if (selectedRow == 0) {
									ss = (Racer) dataRows[i];

									strArray[i][1] = ss.racerName;
									strArray[i][2] = "$" + ss.money;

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
							if ((tm != null) && (playerData.ownsCar) && tm.name == playerData.currentTeam.name) {
								currentRank = i;
							}
						}

						String[] strArray2 = {texts[columnNumberIndex], texts[columnHeaderIndex],
						texts[columnMoneyIndex]};
						short[] intArray = {266, 311, 4131};
						setupGrid(areaWidth, areaHeight, strArray, strArray2, texts[gridFooterIndex], intArray, (byte) 1, bodyFont, currentRank);
						// The rows this grid shows (paintGrid sets the same on its first pass).
						visibleRows = gridRowCount - 2;
						if (playerRow >= visibleRows) {
							scrollIndex = playerRow + 1 - visibleRows;
						}
					}
				} else {
					setTexts(texts[headerIndex], texts[footerIndex]);
					setTitles(texts[TEXT_SELECT], texts[TEXT_BACK]);

					LevelData csettings = GameScreen.settings;
					Track[] ctrack = Track.loadAllTracks(LevelData.language);

					String[] columns = {texts[columnHeaderIndex], texts[columnValueIndex]};
					short[] colWidths = {326, 286};
					String[][] data = new String[ctrack.length][2];

					loadHighScores();

					for (int idx = 0; idx < ctrack.length; idx++) {
						data[idx][0] = ctrack[idx].trackName;
						// A stored 0 means no score and shows "--". highScores is indexed like
						// ctrack, so it needs at least ctrack.length entries.
						data[idx][1] = highScores[idx] == 0 ? "--" : formatTime(highScores[idx]);
					}
					setupGrid(areaWidth, areaHeight, data, columns, null, colWidths, (byte) 2,
					bodyFont, currentRank);
				}
			} else {
				setTexts(texts[headerIndex], texts[footerIndex]);
				setTitles("", texts[TEXT_BACK]);

				String[] columns = {texts[columnNumberIndex], texts[columnHeaderIndex], texts[columnMoneyIndex]};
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
				} else if (GameScreen.screenId == 30042) {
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
				} else if (GameScreen.screenId == 30044) {
					if (member == null) member = TeamMember.loadTeams();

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

				setupGrid(areaWidth, areaHeight, values, columns,
						GameScreen.pendingState == 300 ? "" : texts[gridFooterIndex],
						colWidths, (byte) 1, bodyFont, currentRank);
			}

			// areaY keeps the grid's y for the second pass, which reuses it through boxY.
			areaY = boxY;
			drawFooter(bufferGraphics);
			return;
		}
		boxY = areaY;

		boxX = areaX = 10 * screenWidth / 240;

		paintGrid(graphics, boxX, boxY);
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

    /**
     * Holds layout, selection, multi-tap text input and dialog state for the menu screens, with one
     * handler per group of GameScreen substates.
     */
    /**
     * Splits a time in milliseconds into minutes, seconds and hundredths, so 83456 gives
     * "01:23.45". Minutes of 100 or more print three digits, and a negative time prints as its
     * absolute value.
     */
    public String formatTime(int i) {
        String s = padTime(i / 1000 / 60);
        String s1 = padTime(i / 1000 % 60);
        String s2 = padTime(i / 10 % 100);
        return new StringBuffer().append(s).append(":").append(s1).append(".").append(s2).toString();
    }

    /**
     * Pads to two digits. A negative value loses its sign first, so -5 gives "05".
     */
    public String padTime(int i) {
        if (i < 0) {
            i = -i;
        }
        if (i < 10) {
            return new StringBuffer().append("0").append(i).toString();
        } else {
            return new StringBuffer().append("").append(i).toString();
        }
    }

    public void processText() {
        if (!textInputActive) {
            return;
        }
        long l = System.currentTimeMillis();
        // Commit the pending multi-tap character once the key has been idle for a second
        if (charPending & l - lastKeyTime > 1000L && inputText.length() <= 10) {
            // The last character is always the '_' cursor, so it is replaced by the chosen
            // character and then appended again. No commit happens while inputText is over 10
            // characters. Resetting lastKeyTime keeps the same commit from repeating.
            inputBuffer.deleteCharAt(inputBuffer.length() - 1);
            inputBuffer.append(multiTapChars[keyGroup][keyCharIndex]);
            inputBuffer.append('_');
            inputText = inputBuffer.toString();
            charPending = false;
            lastKeyTime = l;
            // the next press of the same key starts a new character at its first letter
            lastKeyGroup = -1;
        }
        // Key bits 4 through 512 select key groups 0 to 7, and bits 1 and 2 select groups 8 and 9.
        if (GameScreen.keys(4, 1)) {
            readText(0, null, true);
        } else
        if (GameScreen.keys(8, 1)) {
            readText(1, null, true);
        } else
        if (GameScreen.keys(16, 1)) {
            readText(2, null, true);
        } else
        if (GameScreen.keys(32, 1)) {
            readText(3, null, true);
        } else
        if (GameScreen.keys(64, 1)) {
            readText(4, null, true);
        } else
        if (GameScreen.keys(128, 1)) {
            readText(5, null, true);
        } else
        if (GameScreen.keys(256, 1)) {
            readText(6, null, true);
        } else
        if (GameScreen.keys(512, 1)) {
            readText(7, null, true);
        } else
        if (GameScreen.keys(1, 1)) {
            readText(8, null, true);
        } else
        if (GameScreen.keys(2, 1)) {
            readText(9, null, true);
        } else
        if (GameScreen.keys(2048, 1)) {
            // The limit of 16 counts the cursor, so a space is only added while the text is under
            // 15 characters.
            if (inputBuffer.length() < 16) {
                inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                inputBuffer.append(' ');
                inputBuffer.append('_');
                inputText = inputBuffer.toString();
            }
        } else
        if (GameScreen.keys(525312, 1)) {
            // Removes the last character together with the cursor. With only the cursor left,
            // nothing is removed.
            if (inputBuffer.length() > 1) {
                inputBuffer.delete(inputBuffer.length() - 2, inputBuffer.length());
                inputBuffer.append('_');
            }
            inputText = inputBuffer.toString();
        } else
        if (GameScreen.keys(0xa000, 50)) {
            textInputActive = false;
            charPending = false;
        }
    }

    public void paintBottomBar(Graphics g, int i, int j) {
        try {
            if (!textInputActive) {
                return;
            }
            // The strip is one font line high and sits bottomMargin pixels above the bottom
            // edge.
            boxHeight = bottomMargin;
            boxY = screenHeight - boxHeight - bodyFont.getLineHeight();
            g.fillRect(0, boxY, screenWidth, bodyFont.getLineHeight());
            if (lastKeyGroup == -1) {
                return;
            }
            // Characters are laid out from x = 4, each advancing by its own width. The trailing
            // space that readText adds to each entry separates them.
            int k = 4;
            for (int l = 0; l < keyChars.length; l++) {
                if (l == keyCharIndex) {
                    bodyFont.selectPage(16711680);
                } else {
                    bodyFont.selectPage(0);
                }
                bodyFont.drawText(k, boxY, keyChars[l], g, 4);
                k += bodyFont.getTextWidth(keyChars[l], false);
            }

        } catch (ArrayIndexOutOfBoundsException arrayindexoutofboundsexception) {arrayindexoutofboundsexception.printStackTrace();}
    }

    /**
     * When s is non-null, the buffer is replaced by s plus the cursor. Group -1 only loads that
     * text and activates input without picking a key group, which also makes paintBottomBar skip the
     * character row.
     */
    public void readText(int i, String s, boolean flag) {
        if (s != null) {
            inputBuffer = new StringBuffer(new StringBuffer().append(s).append("_").toString());
        }
        inputText = inputBuffer.toString();
        if (i != -1) {
            keyChars = new String[multiTapChars[i].length];
            StringBuffer stringbuffer = new StringBuffer();
            for (int j = 0; j < multiTapChars[i].length; j++) {
                stringbuffer.delete(0, stringbuffer.length());
                stringbuffer.append(multiTapChars[i][j]);
                stringbuffer.append(' ');
                keyChars[j] = stringbuffer.toString();
            }

            // Pressing the same key again cycles through its characters
            if (i == lastKeyGroup && flag) {
                // keyGroup still holds the previous group here. It equals i, because both are set
                // together at the end of every call.
                keyCharIndex = (byte)(++keyCharIndex % multiTapChars[keyGroup].length);
            } else {
                keyCharIndex = 0;
            }
            charPending = true;
        }
        keyGroup = (byte)i;
        lastKeyGroup = (byte)i;
        // Restarting the clock gives the user another full second before the character is
        // committed.
        lastKeyTime = System.currentTimeMillis();
        textInputActive = true;
    }

    /**
     * Drops the typed team name: text input stops and the buffer keeps only the cursor, so leaving
     * the name row stores an empty name.
     */
    public void resetTextInput() {
        textInputActive = false;
        inputBuffer = new StringBuffer("_");
        inputText = inputBuffer.toString();
    }

    public void handleMenuKeys() {
        if (pollDialog() > -1) {
            dialogState = -2;
        } else {
            if (isBusy)
                return;
            // With a car owned, the name entry at index 0 is skipped and the selection stays at 1
            // or above. The up key below keeps the same bound.
            if (playerData.ownsCar && selectedItem == 0) {
                selectedItem = 1;
                textInputActive = false;
            }
            // Handlers defer an action by storing pendingAction and setting menuState to -2.
            // The action runs here once menuState is 7 and subState is 3.
            if (menuState == 7 && subState == 3) {
                menuState = -1;
                switch (pendingAction) {
                case 1:
                    needsRedraw = true;
                    scrollIndex = 0;
                    GameScreen.screenId = 10220;
                    break;

                case 2:
                    GameScreen.screenId = 10230;
                    break;

                case 3:
                    GameScreen.screenId = 10240;
                    break;

                default:
                    menuState = 8;
                    break;
                }
                return;
            }
            if (GameScreen.keys(65568, 1)) {
                pendingAction = selectedItem;
                switch (selectedItem) {
                case 1:
                case 2:
                case 3:
                    menuState = -2;
                    break;

                case 4: {
                    String s1 = playerData.getPendingValue((byte)2);
                    String s3 = playerData.getPendingValue((byte)1);
                    String s5 = playerData.getPendingValue((byte)4);
                    String s7 = playerData.getPendingValue((byte)3);
                    // Entry 4 goes ahead only when all four pending values are set and
                    // hasSurplusMoney is true. Otherwise a one-button message is shown.
                    if (s1 != null && s3 != null && s5 != null && s7 != null) {
                        if (playerData.hasSurplusMoney()) {
                            GameScreen.screenId = 10204;
                        } else {
                            openMenu(texts[notAllowedTextIndex], new String[] {
                                texts[LABEL_CONTINUE]
                            }, bodyFont);
                        }
                    } else {
                        openMenu(texts[incompleteTextIndex], new String[] {
                            texts[LABEL_CONTINUE]
                        }, bodyFont);
                    }
                    break;
                }

                default:
                    menuState = 8;
                    break;
                }
            } else
            if (GameScreen.keys(0x100000, 1)) {
                resetTextInput();
                playerData.pendingItems = null;
                playerData.pendingCost = 0;
                if (playerData.ownsCar) {
                    playerData.setTeamName(playerData.currentTeam.name);
                    addNameEntries();
                } else {
                    choices[0] = "";
                }
                upgradeBought = false;
                needsRedraw = true;
            } else
            if (!playerData.ownsCar && GameScreen.keys(0x280000, 1)) {
                GameScreen.screenId = 10202;
            } else
            if (GameScreen.keys(8196, 1)) {
                if (selectedItem > 0 && !playerData.ownsCar || selectedItem > 1 && playerData.ownsCar) {
                    selectedItem--;
                }
                // Landing on the name entry reloads the stored name into the input buffer.
                if (selectedItem == 0) {
                    readText(-1, choices[0], false);
                }
            } else
            if (GameScreen.keys(33024, 1) && selectedItem < labels.length - 1) {
                // Leaving the name entry saves the typed text without its trailing cursor.
                if (selectedItem == 0) {
                    choices[0] = inputText.substring(0, inputText.length() - 1);
                    playerData.setTeamName(choices[0]);
                }
                selectedItem++;
            }
        }
    }

    public void updateCarShop() {
        int i = selectedItem;
        if (menuState == 7 && subState == 3) {
            switch (pendingAction) {
            case -1:
                disposeCarPreview();
                cellFades = null;
                if (playerData.ownsCar) {
                    // With a car owned and period 0, a new transition starts toward 10210
                    // instead of returning to the menu.
                    if (career.period == 0) {
                        GameScreen.screenId = 10210;
                        menuState = -2;
                    } else {
                        prepareCareerMenu();
                        GameScreen.screenId = 10200;
                        menuState = -1;
                    }
                } else {
                    prepareCareerMenu();
                    GameScreen.screenId = 10200;
                    menuState = -1;
                }
                break;

            default:
                menuState = 8;
                break;
            }
            return;
        }
        handleBackInput();
        if (GameScreen.keys(4112, 1)) {
            // The selection only moves while the scene is unlocked and at least 500 of the money
            // is not reserved. Both directions wrap around.
            if (!GameScreen.getInstance().scene.pendingReload && playerData.money - playerData.pendingCost >= 500) {
                if (selectedItem > 0) {
                    selectedItem--;
                    restartCellFade();
                } else if (!GameScreen.getInstance().scene.pendingReload) {
                    selectedItem = Car.countCars() - 1;
                    restartCellFade();
                }
                selectedRow = 0;
            }
        } else
        if (GameScreen.keys(16448, 1)) {
            if (!GameScreen.getInstance().scene.pendingReload && playerData.money - playerData.pendingCost >= 500) {
                if (selectedItem < Car.countCars() - 1) {
                    selectedItem++;
                    restartCellFade();
                } else if (!GameScreen.getInstance().scene.pendingReload) {
                    selectedItem = 0;
                    restartCellFade();
                }
                selectedRow = 0;
            }
        } else
        if (GameScreen.keys(1114144, 1)) {
            // Car number in the high byte, sub-option in the low byte
            carCode = (cars[selectedItem].id << 8) + (selectedRow + 1);
            // The row part is 1-based: car id 3 with selectedRow 0 gives (3 << 8) + 1 = 769.
            GameScreen.screenId = 10232;
        }
        onTick();
        // The car is reloaded only when the key handling above changed the selection.
        if (i != selectedItem) {
            loadCarPreview(selectedItem);
        }
    }

    public void onTick() {

    }

    public void updateDriverHire() {
        if (menuState == 7 && subState == 3) {
            switch (pendingAction) {
            case -1:
                needsRedraw = true;
                prepareCareerMenu();
                GameScreen.screenId = 10200;
                menuState = -1;
                break;

            default:
                menuState = 8;
                break;
            }
            return;
        }
        handleBackInput();
        if (GameScreen.keys(1114144, 1)) {
            GameScreen.screenId = 10242;
        }
    }

    public void updateStartConfirm() {
        if (pollDialog() > -1) {
            dialogState = -2;
            switch (dialogChoice) {
            case 1:
                // Yes (choice 1) sets ownsCar, deducts commitPending from money and starts the
                // career before moving to 10260.
                playerData.ownsCar = true;
                playerData.money -= playerData.commitPending();
                // Saved first: uploadCareer reloads the career from this save before its upload.
                GameScreen.getInstance().buffer = career.save();
                RecordStoreUtil.saveRecordStore("RDO_CAREER_SAVE", GameScreen.getInstance().buffer);
                uploadCareer();
                GameScreen.screenId = 10260;
                break;

            case 0:
                GameScreen.screenId = 10200;
                break;

            default:
                break;
            }
        }
    }

    public void moveSelection() {
        if (GameScreen.keys(33024, 1)) {
            selectNext();
        } else
        if (GameScreen.keys(8196, 1)) {
            selectPrevious();
        }
    }

    public void handleHorizontalKeys() {
        if (GameScreen.keys(16448, 1)) {
            selectNext();
        } else
        if (GameScreen.keys(4112, 1)) {
            selectPrevious();
        }
    }

    public void selectNext() {
        if (selectedItem < labels.length - 1) {
            selectedItem++;
            // The slide starts half a screen plus 30/240 of the width away: 150 pixels on a
            // 240-wide screen, 110 on a 176-wide one. Multiplying before dividing keeps 30 * 176 /
            // 240 at 22 rather than 0. Next uses a positive offset, previous a negative one.
            slideOffset = screenWidth / 2 + 30 * screenWidth / 240;
            selectedRow = 0;
            restartCellFade();
            GameScreen.getInstance();
            if (GameScreen.state == 12) {
                marqueeOffsets[selectedItem] = 30 * screenWidth / 240;
            }
        } else {
            selectedItem = 0;
            slideOffset = screenWidth / 2 + 30 * screenWidth / 240;
            selectedRow = 0;
            restartCellFade();
            GameScreen.getInstance();
            if (GameScreen.state == 12) {
                marqueeOffsets[selectedItem] = 30 * screenWidth / 240;
            }
        }
    }

    public void selectPrevious() {
        if (selectedItem > 0) {
            selectedItem--;
            slideOffset = -(screenWidth / 2 + 30 * screenWidth / 240);
            selectedRow = 0;
            restartCellFade();
            GameScreen.getInstance();
            if (GameScreen.state == 12) {
                marqueeOffsets[selectedItem] = 30 * screenWidth / 240;
            }
        } else {
            selectedItem = labels.length - 1;
            slideOffset = -(screenWidth / 2 + 30 * screenWidth / 240);
            selectedRow = 0;
            restartCellFade();
            GameScreen.getInstance();
            if (GameScreen.state == 12) {
                marqueeOffsets[selectedItem] = 30 * screenWidth / 240;
            }
        }
    }

    public void updateRegionChoice() {
        if (menuState == 7 && subState == 3) {
            menuState = -1;
            switch (pendingAction) {
            case -1:
                // Completion only acts for return states 20110 and 101150. Any other return state
                // leaves the state unchanged.
                if (GameScreen.returnState != 20110 && GameScreen.returnState != 101150) {
                    break;
                }
                cellFades = null;
                needsRedraw = true;
                // Without saved settings and with no money, the game goes to state 1 instead of
                // the menu.
                if (!GameScreen.settings.quickRace && playerData.money == 0) {
                    if (playerData.money == 0) {
                        GameScreen.setState(1);
                        GameScreen.setPendingState(100);
                    }
                    break;
                }
                GameScreen.setState(12);
                playMenuMusic();
                break;

            default:
                GameScreen.returnState = 0;
                if (GameScreen.returnState == 0) {
                    // The next substate depends on whether settings were saved. The car image and
                    // layout cache are dropped so they get rebuilt.
                    if (GameScreen.settings.quickRace) {
                        GameScreen.screenId = 20110;
                    } else {
                        GameScreen.screenId = 101150;
                    }
                    icons[carImageIndex] = null;
                    cellFades = null;
                }
                break;
            }
            return;
        }
        if (subState == 0) {
            handleBackInput();
            if (GameScreen.keys(1114144, 1)) {
                pendingAction = selectedItem;
                menuState = -2;
            } else
            if (GameScreen.keys(16448, 1)) {
                if (selectedItem < labels.length - 1) {
                    selectedItem++;
                    regionIndex = selectedItem;
                    restartCellFade();
                } else {
                    selectedItem = 0;
                    regionIndex = selectedItem;
                    restartCellFade();
                }
            } else
            if (GameScreen.keys(4112, 1)) {
                if (selectedItem > 0) {
                    selectedItem--;
                    regionIndex = selectedItem;
                    restartCellFade();
                } else {
                    selectedItem = labels.length - 1;
                    regionIndex = selectedItem;
                    restartCellFade();
                }
            }
        }
    }

    public void updateQuickRace() {
        // Runs first so that a multi-tap character whose timeout has passed is committed before
        // this frame's keys are read.
        processText();
        switch (GameScreen.pendingState) {
        case 201:
            switch (GameScreen.screenId) {
            case 20101:
                updateRegionChoice();
                break;

            case 20110:
            case 20120:
                break;

            case 20111:
                if (pollDialog() > -1) {
                    dialogState = -2;
                    break;
                }
                if (!isBusy) {
                    if (menuState == 7 && subState == 3) {
                        switch (pendingAction) {
                        case -1:
                            GameScreen.returnState = 20110;
                            GameScreen.screenId = 20100;
                            cellFades = null;
                            menuState = -1;
                            break;

                        case 0:
                            GameScreen.screenId = 20120;
                            cellFades = null;
                            // The chosen car id is read from cachedIds when the transition
                            // completes, not when the key is pressed.
                            GameScreen.settings.currentLevel = cachedIds[selectedItem];
                            menuState = -1;
                            break;

                        default:
                            menuState = 8;
                            break;
                        }
                        return;
                    }
                    if (subState == 0) {
                        if (GameScreen.keys(1114144, 1)) {
                            // A locked car shows a message instead of starting the transition.
                            if (Track.isUnlocked(cachedIds[selectedItem])) {
                                pendingAction = 0;
                                menuState = -2;
                            } else {
                                openMenu(texts[lockedTextIndex], new String[] {
                                    texts[LABEL_PROMPT]
                                }, bodyFont);
                            }
                        } else
                        if (GameScreen.keys(2621440, 1)) {
                            pendingAction = -1;
                            menuState = -2;
                        } else
                        if (GameScreen.keys(16448, 1)) {
                            if (selectedItem < labels.length - 1) {
                                selectedItem++;
                                loadTrackPreview();
                                restartCellFade();
                            } else {
                                selectedItem = 0;
                                loadTrackPreview();
                                restartCellFade();
                            }
                        } else
                        if (GameScreen.keys(4112, 1)) {
                            if (selectedItem > 0) {
                                selectedItem--;
                                loadTrackPreview();
                                restartCellFade();
                            } else {
                                selectedItem = labels.length - 1;
                                loadTrackPreview();
                                restartCellFade();
                            }
                        }
                    }
                }
                break;

            case 20121:
                updateCarChoice();
                break;

            case 20130:
                if (pollDialog() > -1) {
                    GameScreen.screenId = 20131;
                    needsRedraw = true;
                    dialogState = -2;
                    isBusy = false;
                    break;
                }
                if (!isBusy) {
                    GameScreen.screenId++;
                    needsRedraw = true;
                }
                break;

            case 20131:
                if (pollDialog() > -1) {
                    switch (dialogChoice) {
                    case 0:
                        // Choice 0 moves to 20132. Choice 1 only closes the dialog, without a
                        // repaint.
                        GameScreen.screenId = 20132;
                        needsRedraw = true;
                        dialogState = -2;
                        break;

                    case 1:
                        dialogState = -2;
                        needsRedraw = false;
                        break;

                    default:
                        break;
                    }
                    break;
                }
                if (!isBusy) {
                    if (menuState == 7 && subState == 3) {
                        switch (pendingAction) {
                        case -1:
                            menuState = -1;
                            // Leaving drops the scene and returns to substate 0.
                            GameScreen.getInstance().scene = null;
                            GameScreen.screenId = 0;
                            break;

                        case 0:
                            GameScreen.getInstance();
                            GameScreen.settings.quickRace = true;
                            menuState = 8;
                            // carCode takes playerCarCode before restartLevel runs.
                            carCode = GameScreen.getInstance().playerCarCode;
                            GameScreen.getInstance().restartLevel();
                            GameScreen.returnState = 2;
                            break;

                        default:
                            menuState = 8;
                            break;
                        }
                    } else
                    if (subState == 0) {
                        if (GameScreen.keys(2621440, 1)) {
                            pendingAction = 0;
                            menuState = -2;
                        } else
                        if (GameScreen.keys(1114144, 1)) {
                            pendingAction = -1;
                            menuState = -2;
                        }
                    }
                    handleScrollKeys();
                }
                break;

            case 20132: {
                byte uploadResult = pollRequest();
                // A result of 0 falls through to the dialog and key handling below. Results -1 and
                // 5 also clear requestStatus.
                if (uploadResult != 0) {
                    switch (uploadResult) {
                    case -1:
                        openMenu(texts[TEXT_UPLOAD_FAILED], new String[] {
                            texts[LABEL_PROMPT]
                        }, bodyFont);
                        requestStatus = 0;
                        break;

                    case 1:
                        animateProgress();
                        break;

                    case 5:
                        GameScreen.screenId = 20130;
                        openMenu(texts[TEXT_DONE], new String[] {
                            texts[LABEL_PROMPT]
                        }, bodyFont);
                        needsRedraw = true;
                        requestStatus = 0;
                        break;

                    default:
                        break;
                    }
                    break;
                }
                if (pollDialog() > -1) {
                    // An answered dialog stores the name as the default only while input is active
                    // and the name is not empty.
                    if (textInputActive && !choices[0].equals("")) {
                        GameScreen.screenId = 20131;
                        needsRedraw = true;
                        PlayerSave.defaultName = choices[0];
                        textInputActive = false;
                    }
                    dialogState = -2;
                    break;
                }
                if (!isBusy) {
                    if (GameScreen.keys(2621440, 1)) {
                        GameScreen.screenId = 20131;
                        needsRedraw = true;
                        textInputActive = false;
                    } else
                    if (GameScreen.keys(1048576, 1)) {
                        // The cursor is stripped first. An empty name shows a message instead of
                        // starting the high score request.
                        choices[0] = inputText.substring(0, inputText.length() - 1);
                        if (choices[0].equals("")) {
                            openMenu(texts[TEXT_NAME_EMPTY], new String[] {
                                texts[LABEL_PROMPT]
                            }, bodyFont);
                        } else {
                            GameScreen.getInstance();
                            PlayerSave.defaultName = choices[0];
                            uploadBestTime(GameScreen.settings.currentLevel);
                            // The wait message is shown with no buttons.
                            openMenu(texts[TEXT_PLEASE_WAIT], null, bodyFont);
                        }
                        textInputActive = false;
                    } else
                    if (GameScreen.keys(41220, 1)) {
                        textInputActive = true;
                    }
                }
                break;
            }

            // Any other substate falls back to 20100 with the return state cleared.
            default:
                GameScreen.returnState = 0;
                GameScreen.screenId = 20100;
                needsRedraw = true;
                break;
            }
            break;

        default:
            break;
        }
    }

    public void updateSeasonEnd() {
        if (pollDialog() > -1) {
            dialogState = -2;
            if (dialogChoice == 0) {
                GameScreen.screenId = 10441;
                selectedRow = -1;
                needsRedraw = true;
            }
        } else {
            if (isBusy)
                return;
            handleScrollKeys();
            if (menuState == 7 && subState == 3) {
                // menuState is reset before the switch, so the early returns below leave no
                // transition pending.
                menuState = -1;
                switch (pendingAction) {
                case -1:
                    needsRedraw = true;
                    scrollIndex = 0;
                    firstVisibleRow = 0;
                    // Toggle between the two result pages
                    switch (selectedRow) {
                    case 0:
                        selectedRow = 1;
                        return;

                    case 1:
                        selectedRow = 0;
                        return;

                    default:
                        return;
                    }

                case 0: {
                    // Every team's rank is cleared first, so teams missing from the sorted array
                    // keep rank 0. The others get 1-based ranks in sorted order, written back
                    // through each team's index.
                    TeamMember[] sortedTeams = TeamMember.sortBy(career.teams, (byte)1);
                    for (int i = 0; i < career.teams.length; i++) {
                        career.teams[i].rank = 0;
                    }
                    for (int i = 0; i < sortedTeams.length; i++) {
                        if (sortedTeams[i] != null) {
                            career.teams[sortedTeams[i].id].rank = (short)(i + 1);
                        }
                    }
                    // A team ranked 1 to 19 collects its sponsor income. Otherwise the
                    // standings are computed.
                    if (playerData.currentTeam.rank < 20) {
                        playerData.currentTeam.collectIncome();
                        GameScreen.screenId = 10450;
                    } else {
                        updateStandings();
                    }
                    needsRedraw = true;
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
            } else
            if (GameScreen.keys(20560, 1)) {
                pendingAction = -1;
                menuState = -2;
            }
        }
    }

    /**
     * Queues one type 3 entry with the slot level, then one type 1 entry per car id. pendingItems
     * must already exist.
     */
    private void addNameEntries() {
        Slot item;
        item = new Slot(0, (byte)3, String.valueOf(playerData.currentTeam.level));
        playerData.pendingItems.addElement(item);
        for (int i = 0; i < playerData.carIds.length; i++) {
            item = new Slot(0, (byte)1, String.valueOf(playerData.carIds[i]));
            playerData.pendingItems.addElement(item);
        }

    }

    /**
     * canAffordMinimum decides the branch. If it is true the next state is ready state 102.
     * Otherwise an owned career is cleared with a game over message, and without a car the flow
     * goes to 101140. The ranking and the earnings transfer below run in every case.
     */
    public void updateStandings() {
        if (playerData.canAffordMinimum()) {
            if (playerData.ownsCar) {
                playerData.setTeamName(playerData.currentTeam.name);
                if (choices == null) {
                    choices = new String[1];
                }
                choices[0] = playerData.currentTeam.name;
                addNameEntries();
            }
            GameScreen.setPendingState(102);
        } else
        if (playerData.ownsCar) {
            playerData.settleCars();
            openMenu(texts[gameOverTextIndex], new String[] {
                texts[LABEL_PROMPT]
            }, bodyFont);
            GameScreen.screenId = 10550;
            needsRedraw = true;
        } else {
            GameScreen.setPendingState(101);
            GameScreen.returnState = 0;
            GameScreen.screenId = 101140;
        }
        Racer[] racers = Racer.loadAll();
        Racer[] sortedRacers = Racer.sortBy(racers, (byte)2);
        int offset = 0;
        // For sorted earnings 900, 500, 100 and player earnings 600, the player gets position 2
        // and the racers get 1, 3 and 4. A tie leaves the player below, and if no racer is beaten
        // this loop never sets playerData.position.
        for (int i1 = 0; i1 < sortedRacers.length; i1++) {
            // The player takes the first place whose earnings they beat; everyone below moves down one
            if (playerData.profile.money > sortedRacers[i1].money && offset == 0) {
                offset++;
                playerData.rank = i1 + 1;
            }
            // racers is indexed by id - 1, so racer ids must run from 1 to racers.length.
            racers[sortedRacers[i1].racerId - 1].rank = i1 + offset + 1;
        }
        // Earnings move into money only after the ranking loop, which still reads them, and are
        // zeroed so they count once.
        playerData.money += playerData.profile.money;
        playerData.profile.money = 0;
    }

    public void showChampionshipPage() {
        Championship championship = career.getCurrentGame();
        switch (GameScreen.returnState) {
        case 10401:
            if (championship.events == null) {
                championship.init();
            }
            // events starts at firstPeriod, so period 4 with firstPeriod 3 reads events[2].
            // Stages are loaded the first time they are needed.
            drawLevelCard(championship.events[career.period + 1 - championship.firstPeriod]);
            break;

        case 10402:
            drawResultScreen(championship);
            break;

        default:
            break;
        }
    }

    /**
     * Runs once when a race starts from state 9, just before GameScreen.restartLevel. A quick race
     * draws its own opponents, so a grid left by a career race is dropped.
     */
    public void prepareRestart() {
        if (GameScreen.settings.quickRace) {
            GameScreen.getInstance().gridRacerIds = null;
        }
    }

    /**
     * Runs once on the fresh model after a race, before the results table is first painted.
     */
    public void prepareRaceMenu() {
        needsRedraw = true;
        // A quick lap race keeps the player's best time per track in RDO_HISCORE, the list that
        // loadHighScores reads: ms per track, index = track id - 1, 0 = no time yet. A timed
        // race's result is a distance, and a retired player's time is 0: neither is kept.
        LevelMap board = GameScreen.getInstance().board;
        if (GameScreen.settings.quickRace && board.raceParams[0] > 0) {
            loadHighScores();
            int idx = GameScreen.settings.currentLevel - 1;
            for (int i = 0; i < board.placements.length; i++) {
                int time = board.placements[i][1];
                if (board.placements[i][0] == 0 && time > 0 && (highScores[idx] == 0 || time < highScores[idx])) {
                    highScores[idx] = time;
                    StringBuffer list = new StringBuffer();
                    for (int t = 0; t < highScores.length; t++) {
                        list.append(t > 0 ? "," : "").append(highScores[t]);
                    }
                    RecordStoreUtil.saveString("RDO_HISCORE", list.toString());
                }
            }
        }
    }

    /**
     * Runs one input frame of the car picker. An open menu consumes the frame first, and nothing
     * else is handled while isBusy is set.
     */
    public void updateCarChoice() {
        int selection = pollDialog();
        if (selection > -1) {
            dialogState = -2;
            if (dialogChoice == 0) {}
            return;
        }
        if (isBusy) return;
        int prevCar = selectedItem;

        // Dialog state 7 with phase 3 means the confirm dialog has closed. pendingAction -1
        // cancels back to the previous step, 0 commits the choice, and any other value moves the
        // dialog to state 8.
        if (menuState == 7 && subState == 3) {
            menuState = -1;
            if (pendingAction == -1) {
                disposeCarPreview();
                switch (GameScreen.screenId) {
                    case 10431:
                        GameScreen.screenId = 10403;
                        needsRedraw = true;
                        selectedRow = 0;
                        break;
                    case 20121:
                        GameScreen.screenId = 20110;
                        break;
                }
                // Clearing cellFades makes drawSelectorRow reallocate it at the next labels
                // length, because the cancelled screen used a different list.
                cellFades = null;
                return;
            }
            if (pendingAction == 0) {
                switch (GameScreen.screenId) {
                    case 10431:
                        GameScreen.screenId = 10403;
                        needsRedraw = true;
                        selectedRow = 0;
                        // carCode is the packed value built when the car was confirmed. It is
                        // stored into the current slot before the save buffer is serialised, so
                        // the save includes the new car.
                        playerData.currentTeam.car = carCode;
                        GameScreen.getInstance().buffer = career.save();
                        RecordStoreUtil.saveRecordStore("RDO_CAREER_SAVE", GameScreen.getInstance().buffer);
                        break;
                    case 20121:
                        GameScreen.setState(9);
                        GameScreen.loadProgress = 0;
                        GameScreen.returnState = 2;
                        break;
                }
                return;
            }
            menuState = 8;
            return;
        }
        handleBackInput();
        if (GameScreen.keys(1114144, 1)) {
            if (Car.isAvailable(cars[selectedItem].id, GameScreen.settings.quickRace)) {
                // Packs car id and 1-based row into one int: id in the high bits, row+1 in the low
                // byte. For example, id 3 on row 0 gives (3 << 8) + 1 = 769. This only decodes
                // cleanly while the row stays below 255.
                carCode = (cars[selectedItem].id << 8) + (selectedRow + 1);
                pendingAction = 0;
                // Setting dialogState to -2 hands control to the confirm dialog, and pendingAction
                // 0 marks the dialog as a commit.
                menuState = -2;
            } else {
                String msg = texts[carLockedIndex];
                String[] choices = new String[]{texts[LABEL_PROMPT]};
                openMenu(msg, choices, bodyFont);
            }
        } else if (GameScreen.keys(16448, 1)) {
            // Moving right past the last car wraps to the first car. A locked scene blocks the
            // move but still resets selectedRow.
            if (!GameScreen.getInstance().scene.pendingReload && selectedItem < Car.countCars() - 1) {
                selectedItem++;
                restartCellFade();
            } else if (!GameScreen.getInstance().scene.pendingReload) {
                selectedItem = 0;
                restartCellFade();
            }
            selectedRow = 0;
        } else if (GameScreen.keys(4112, 1)) {
            if (!GameScreen.getInstance().scene.pendingReload && selectedItem > 0) {
                selectedItem--;
                restartCellFade();
            } else if (!GameScreen.getInstance().scene.pendingReload) {
                // Moving left past the first car wraps to the last one.
                selectedItem = Car.countCars() - 1;
                restartCellFade();
            }
            selectedRow = 0;
        }
        onTick();
        // The preview reloads only when the index actually changed, so a wrap on a one-car list or
        // a locked scene costs nothing.
        if (prevCar != selectedItem) {
            loadCarPreview(selectedItem);
        }
    }

    private void restartCellFade() {
        // Restarting the counter at 50 starts a fresh fade for this cell. drawSelectorRow
        // decrements before indexing, so 50 maps to fadeColors[49] and never runs out of bounds.
        if(cellFades != null) cellFades[selectedItem] = 50;
    }

    public void paintQuickRace(Graphics gSurface) {
        // icons[lockIconIndex] acts as the marker that the whole range lockIconIndex..rowCapIcon was
        // loaded. A file that fails to load is skipped and leaves its slot null.
        if (icons[lockIconIndex] == null) {
            for(int idx = lockIconIndex; idx <= rowCapIcon; idx++) {
                try {
                    icons[idx] = Image.createImage("/" + idx + ".png");
                } catch (Exception ignore) {}
            }
        }
        // Any screen other than 201 is forced to 201, and unknown steps inside it fall back to
        // 20100. Each setup step does its work once, then advances to the matching paint step.
        switch (GameScreen.pendingState) {
            case 201:
                switch (GameScreen.screenId) {
                    case 20100:
                        GameScreen.returnState = 20110;
                        GameScreen.screenId++;
                        this.setTitles((this.texts)[selectKeyIndex], (this.texts)[this.backKeyIndex]);
                        this.boxHeight = 0;
                        this.boxWidth = 0;
                        this.needsRedraw = true;
                        // The upper area takes 155/320 of the height, and the middle gets whatever
                        // is left after both margins. For example, with height 320, top 40 and
                        // bottom 30, the rows are 40, 155, 95 and 30.
                        this.layoutRects = new int[]{this.topMargin, 155 * this.screenHeight / 320, this.screenHeight - 155 * this.screenHeight / 320 - this.topMargin - this.bottomMargin, this.bottomMargin};
                        this.regionIndex = 0;
                        return;
                    case 20101:
                        drawTrackSelect(gSurface);
                        return;
                    case 20110:
                        this.setTitles((this.texts)[selectKeyIndex], (this.texts)[this.backKeyIndex]);

                        byte[] data = RecordStoreUtil.loadResource("/track.txt", true);
                        // Tracks are filtered by a 1-based region, so regionIndex 0 loads region 1.
                        byte region = (byte)(this.regionIndex + 1);

                        Track[] tracks = Track.loadTracks(data, region, LevelData.language);
                        cachedNames = new String[tracks.length];
                        cachedLabels = new String[tracks.length];
                        cachedIds = new int[tracks.length];
                        trackGroups = new int[tracks.length];
                        // All four cached arrays share one index per track. They must stay the
                        // same length as tracks.
                        for (int idx = 0; idx < cachedNames.length; idx++) {
                            cachedNames[idx] = tracks[idx].trackName;
                            cachedLabels[idx] = tracks[idx].description;
                            cachedIds[idx] = tracks[idx].trackId;
                            trackGroups[idx] = tracks[idx].group;
                        }

                        data = null;
                        this.labels = cachedNames;
                        this.needsRedraw = true;
                        this.loadSettings();

                        this.layoutRects = new int[]{this.topMargin, 155 * this.screenHeight / 320, this.screenHeight - 155 * this.screenHeight / 320 - this.topMargin - this.bottomMargin, this.bottomMargin};
                        this.loadTrackPreview();
                        GameScreen.screenId++;

                        return;
                    case 20111:
                        this.paintTrackChoice(gSurface);
                        this.paintPopup(gSurface);

                        return;
                    case 20120:
                        GameScreen.screenId++;
                        this.setTitles((this.texts)[selectKeyIndex], (this.texts)[this.backKeyIndex]);
                        this.loadCars(false);
                        this.loadCarPreview(-1);
                        // The car screen has no middle split, so only three rows are used here.
                        this.layoutRects = new int[]{this.topMargin, this.screenHeight - this.topMargin - this.bottomMargin, this.bottomMargin};

                        return;
                    case 20121:
                        this.paintStatBars(gSurface);
                        this.paintPopup(gSurface);

                        return;
                    case 20130:
                    case 20131:
                    case 20132:
                        this.paintOverlay(gSurface, GameScreen.getInstance().board.placements);

                        return;
                }

                GameScreen.screenId = 20100;

                return;
        }
        GameScreen.pendingState = 201;
    }
    /**
     * The gradient is drawn in 2-pixel columns, and the blend percent is x/2. For example, column
     * 100 is 50% of the way to the second colour.
     */
    public Image createGradientImage(int w, int h) {
        Image img = Image.createImage(w, h);
        Graphics gSurface = img.getGraphics();
        gSurface.setColor(0);
        gSurface.fillRect(0, 0, 10 * screenWidth / 240, h);
        for (int x = 1; x < w; x += 2) {
            int color = blendColor(6646381, 14672355, x / 2);
            gSurface.setColor(color);
            for (int off = 0; off < 2; off++) {
                gSurface.drawLine(x + off, 0, x + off, h);
            }
        }
        gSurface.setColor(0);
        // The arc is drawn four times, each one pixel lower, to thicken the rounded bottom-left
        // edge.
        for (int y = 1; y < 5; y++) {
            gSurface.drawArc(
                0,
                h - 20 * screenHeight / 320 + y,
                20 * screenWidth / 240,
                20 * screenWidth / 240,
                180, 90
            );
        }
        return img;
    }
    public Image createPanelImage(int w, int h, int insetTop, boolean inset) {
        int colorLight = 6646381;
        int colorDark = 15198699;
        int colorShadow = 3355443;
        int r = 5 * screenWidth / 240;
        int d = 3 * screenWidth / 240;
        Image img = Image.createImage(w, h);
        Graphics gSurface = img.getGraphics();
        drawGradientRect(gSurface, w, h, colorLight, colorDark, d, true);
        if(inset) {
            fillRoundedRect(gSurface,
                colorShadow,
                colorShadow,
                r,
                r + insetTop,
                w - r * 3,
                h - r * 2 - insetTop,
                d);
        }
        return img;
    }
    /**
     * Fills with black first. Column 0 is never recoloured because the loop starts at 1, so the
     * panel keeps a 1-pixel black left edge.
     */
    public void drawGradientRect(Graphics gSurface, int w, int h, int colorA, int colorB, int d, boolean b) {
        int y;
        int h1;
        gSurface.setColor(0);
        gSurface.fillRect(0, 0, w, h);
        for(int x = 1; x < w; x += 2) {
            int color = blendColor(colorA, colorB, x / 2);
            gSurface.setColor(color);
            for(int off = 0; off < 2; off++) {
                gSurface.drawLine(x + off, 0, x + off, h);
            }
        }
        gSurface.setColor(0);
        h1 = h - 1 - d;
        // Cuts a stepped triangle of side d out of the bottom-left corner. The top-left corner is
        // cut the same way only when b is set.
        for(int x1 = 0; x1 < d; x1++) {
            for(y = d; y > x1; y--) {
                gSurface.drawLine(x1, h1 + y, x1, h1 + y);
            }
        }
        if(b) {
            h1 = d;
            for(int x1 = 0; x1 < d; x1++) {
                for(y = d; y > x1; y--) {
                    gSurface.drawLine(x1, h1 - y, x1, h1 - y);
                }
            }
        }
    }
    public Image createVerticalGradient(int w, int h) {
        int color = 4211010;
        Image img = Image.createImage(w, h);
        Graphics gSurface = img.getGraphics();
        for(int y = 0; y < h; y++) {
            // Darkens by 5% per row toward black, so row 20 and beyond reach the end colour.
            int blended = blendColor(color, 0, Math.min(y * 5, 100));
            gSurface.setColor(blended);
            gSurface.drawLine(0, y, w, y);
        }
        return img;
    }
    public void drawFrame(Graphics gSurface, int x, int y, int w, int h) {
        int r = 5;
        fillRoundedRect(gSurface,
            3223857,
            6646381,
            x, y, w, h, r);
        loadImage(arrowIcon);
        Image imgTmp = icons[arrowIcon];
        // The arrow image holds two frames side by side. The left clip shows the first half.
        int wSpace = imgTmp.getWidth() / 2;
        int hSpace = imgTmp.getHeight();
        gSurface.setClip(
            x + 5 * screenWidth / 240,
            y + 2 * screenHeight / 320,
            wSpace,
            hSpace
        );
        gSurface.drawImage(
            imgTmp,
            x + 5 * screenWidth / 240,
            y + 2 * screenHeight / 320,
            Graphics.TOP | Graphics.LEFT
        );
        gSurface.setClip(
            x + w - 5 * screenWidth / 240 - wSpace,
            y + 2 * screenHeight / 320,
            wSpace,
            hSpace
        );
        // The image is shifted left by a full frame inside the right clip, so only its second half
        // shows there.
        gSurface.drawImage(
            imgTmp,
            x + w - 5 * screenWidth / 240 - wSpace * 2,
            y + 2 * screenHeight / 320,
            Graphics.TOP | Graphics.LEFT
        );
    }

    /**
     * colors[0] and colors[1] form the outer top and bottom halves, and colors[2] and colors[3]
     * are inset one pixel as the inner fill. c of -1 or 1 extends the first or last cell one pixel
     * outward, while 0 is a middle cell.
     */
    public void drawSegmentedBar(Graphics gSurface, int[] colors, int x, int y, int w, int h, int c) {
        fillShape(gSurface, colors[0], x, y, w, h / 2, 0, 0);
        fillShape(gSurface, colors[1], x, y + h / 2, w, h / 2, 0, 0);
        switch(c) {
            case 0:
                fillShape(gSurface, colors[2], x + 1, y + 1, w - 2, h / 2 - 1, 0, 0);
                fillShape(gSurface, colors[3], x + 1, y + h / 2, w - 2, h / 2 - 1, 0, 0);
                break;
            case -1:
                fillShape(gSurface, colors[0], x - 1, y + 1, 1, h / 2 - 1, 0, 0);
                fillShape(gSurface, colors[1], x - 1, y + h / 2, 1, h / 2 - 1, 0, 0);
                fillShape(gSurface, colors[2], x, y + 1, w - 1, h / 2 - 1, 0, 0);
                fillShape(gSurface, colors[3], x, y + h / 2, w - 1, h / 2 - 1, 0, 0);
                break;
            case 1:
                fillShape(gSurface, colors[0], x + w, y + 1, 1, h / 2 - 1, 0, 0);
                fillShape(gSurface, colors[1], x + w, y + h / 2, 1, h / 2 - 1, 0, 0);
                fillShape(gSurface, colors[2], x + 1, y + 1, w - 1, h / 2 - 1, 0, 0);
                fillShape(gSurface, colors[3], x + 1, y + h / 2, w - 1, h / 2 - 1, 0, 0);
        }
    }
    /**
     * The first and last cells get the outward-extended ends, and every other cell is drawn as a
     * middle cell.
     */
    public void drawSegmentedBarEdge(Graphics gSurface, int[] colors, int x, int y, int w, int h, int count, int index) {
        if(index == 0) {
            this.drawSegmentedBar(gSurface, colors, x, y, w, h, -1);
        } else if(index == count - 1) {
            this.drawSegmentedBar(gSurface, colors, x, y, w, h, 1);
        } else {
            this.drawSegmentedBar(gSurface, colors, x, y, w, h, 0);
        }
    }
    /**
     * Shape 0 fills a rectangle and 1 fills a rounded rectangle. Any other shape only sets the
     * colour.
     */
    public void fillShape(Graphics gSurface, int color, int x, int y, int w, int h, int shape, int arc) {
        gSurface.setColor(color);
        switch(shape) {
            case 0:
                gSurface.fillRect(x, y, w, h);
                break;
            case 1:
                gSurface.fillRoundRect(x, y, w, h, arc, arc);
        }
    }
    public void fillRoundedRect(Graphics gSurface, int fillColor, int strokeColor, int x, int y, int w, int h, int arc) {
        gSurface.setColor(fillColor);
        gSurface.fillRoundRect(x, y, w, h, 8, 8);
    }

    public void drawSelectorRow(Graphics gSurface, int x, int y, int w, int h, int gap, int count, int selected) {
        // Offsets are sized to labels.length, so count must not exceed it. Cell 0 starts mid-fade.
        if(this.cellFades == null) {
            this.cellFades = new int[this.labels.length];
            this.cellFades[0] = 50;
        }

        for(int cell = 0; cell < count; ++cell) {
            int step;
            // A non-selected cell whose counter is still above zero fades from 49% toward the
            // highlight back to the background colour, one step per frame.
            if(selected == cell) {
                drawSegmentedBarEdge(gSurface, highlightColors, x + cell * (w + gap), y, w, h, count, cell);
            } else if(this.cellFades[cell] > 0) {
                if(fadeColors == null) {
                    fadeColors = new int[50][4];
                }

                for(step = 0; step < 50; ++step) {
                    fadeColors[step] = new int[] {
                        blendColor(bgColors[0], highlightColors[0], step), blendColor(bgColors[1], highlightColors[1], step), blendColor(bgColors[2], highlightColors[2], step), blendColor(bgColors[3], highlightColors[3], step)
                    };
                }

                --this.cellFades[cell];
                drawSegmentedBarEdge(gSurface, fadeColors[this.cellFades[cell]], x + cell * (w + gap), y, w, h, count, cell);
            } else {
                drawSegmentedBarEdge(gSurface, bgColors, x + cell * (w + gap), y, w, h, count, cell);
            }
        }

    }

    // Mixes two RGB colours; percent 0 gives the first, 100 the second.
    public static int blendColor(int from, int to, int percent) {
        // Integer division truncates. For example, channels 200 and 100 at 25 give (200*75 +
        // 100*25)/100 = 175.
        int red = ((from >> 16 & 255) * (100 - percent) + (to >> 16 & 255) * percent) / 100;
        int green = ((from >> 8 & 255) * (100 - percent) + (to >> 8 & 255) * percent) / 100;
        int blue = ((from & 255) * (100 - percent) + (to & 255) * percent) / 100;
        return red << 16 | green << 8 | blue;
    }
    /**
     * Resets both slide-in offsets and both marquee positions so new texts start in place.
     */
    public void setTexts(String s, String s1) {
        this.loaded = false;
        this.scrollPixels = 0;
        this.hintScroll = 0;
        this.headerTitle = s;
        this.headerHint = s1;
        this.titleMarqueeX = 0;
        this.hintMarqueeX = 0;
    }

    public void drawHeader(Graphics gSurface) {
        short textWidth;
        if(this.icons[this.gradientIcon] == null) {
            this.icons[this.gradientIcon] = this.createGradientImage(this.screenWidth, this.topMargin);
        }

        // The gradient is cached in icons[gradientIcon] and built only the first time.
        gSurface.drawImage(this.icons[this.gradientIcon], 0, 0, 20);
        // A negative scrollPixels slides the title in by 10 pixels per frame, and a positive
        // hintScroll slides the hint in by 20 per frame. Both settle at 0.
        if(this.scrollPixels < 0) {
            this.scrollPixels += 10;
        } else {
            this.scrollPixels = 0;
        }

        if(this.hintScroll > 0) {
            this.hintScroll -= 20;
        } else {
            this.hintScroll = 0;
        }

        if(this.headerTitle != null) {
            this.smallFont.selectPage(0);
            textWidth = this.smallFont.getTextWidth(this.headerTitle, false);
            // Text that fits stays put. Wider text scrolls left one pixel per frame and, once
            // fully off the left, restarts at x = textWidth.
            if(textWidth < this.screenWidth - 5) {
                this.titleMarqueeX = 0;
            } else {
                --this.titleMarqueeX;
                if(this.titleMarqueeX < -textWidth - 5) {
                    this.titleMarqueeX = textWidth;
                }
            }

            this.smallFont.drawText(5 * this.screenWidth / 240 + this.scrollPixels + this.titleMarqueeX, 0, this.headerTitle, gSurface, 4);
            // The clip is reset after drawing because the font draw can leave its own clip set.
            gSurface.setClip(0, 0, this.screenWidth, this.screenHeight);
        }

        if(this.headerHint != null) {
            this.labelFont.selectPage(2506037);
            textWidth = this.labelFont.getTextWidth(this.headerHint, false);
            if(textWidth < this.screenWidth - 5) {
                this.hintMarqueeX = 0;
            } else {
                --this.hintMarqueeX;
                if(this.hintMarqueeX < -textWidth - 5) {
                    this.hintMarqueeX = textWidth;
                }
            }

            this.labelFont.drawText(5 * this.screenHeight / 320 + this.hintScroll + this.hintMarqueeX, this.smallFont.getLineHeight(), this.headerHint, gSurface, 4);
            gSurface.setClip(0, 0, this.screenWidth, this.screenHeight);
        }

    }
    public void drawFooter(Graphics gSurface) {
        if(this.icons == null) {
            return;
        }

        if(this.icons[this.footerGradientIcon] == null) {
            this.icons[this.footerGradientIcon] = this.createVerticalGradient(this.screenWidth, 20 * this.screenHeight / 320);
        }

        // While confirmed is set, pressState counts down one pixel per frame, pushing the footer
        // down and letting it spring back.
        if(this.confirmed) {
            if(this.pressState > 0) {
                --this.pressState;
            } else {
                this.confirmed = false;
            }
        }

        gSurface.drawImage(this.icons[this.footerGradientIcon], 0, this.screenHeight - this.icons[this.footerGradientIcon].getHeight() + this.pressState, 20);
        // Computed once, and 0 means not yet computed. The negative offset centres text in the
        // footer strip: a line height of 16 and strip height of 20 give -18, so text sits at
        // screenHeight - 18.
        if(this.footerTextOffset == 0) {
            this.footerTextOffset = -(this.bodyFont.getLineHeight() + this.icons[this.footerGradientIcon].getHeight()) / 2;
        }

        this.bodyFont.selectPage(16756265);
        if(leftSoftKeyText != null && leftSoftKeyText.length() > 0) {
            this.bodyFont.drawText(this.centerX - 115 * this.screenWidth / 240, this.screenHeight + this.footerTextOffset + this.pressState, leftSoftKeyText, gSurface, 4);
        }

        if(rightSoftKeyText != null && rightSoftKeyText.length() > 0) {
            this.bodyFont.drawText(this.screenWidth - 5 * this.screenWidth / 240, this.screenHeight + this.footerTextOffset + this.pressState, rightSoftKeyText, gSurface, 8);
        }

    }

    public void drawLabelRow(Graphics gSurface, String left, String right, int startX, int offset, int slot) {
        if (icons[LABEL_INDEX] == null) {
            try {
                icons[LABEL_INDEX] = Image.createImage("/" + LABEL_INDEX + ".png");
            } catch (Exception e) {}
        }
        // The label image holds three frames side by side. Width and height are measured only when
        // reset to 0.
        if (boxWidth == 0) boxWidth = icons[LABEL_INDEX].getWidth() / 3;
        if (boxHeight == 0) boxHeight = icons[LABEL_INDEX].getHeight();

        gSurface.setClip(startX, offset + 3 * screenHeight / 320, boxWidth, boxHeight);
        // Shifting by slot frames inside the one-frame clip selects frame number slot.
        gSurface.drawImage(icons[LABEL_INDEX],
            startX - slot * boxWidth,
            offset + 3 * screenHeight / 320,
            Graphics.TOP | Graphics.LEFT
        );
        gSurface.setClip(0, 0, screenWidth, screenHeight);

        int lineOffset;
        if (left != null && left.length() > 0) {
            lineOffset = 0;
            smallFont.selectPage(0);
            smallFont.drawText(startX + 30 * screenWidth / 240, offset + lineOffset, left, gSurface, 4);
        }
        if (right != null && right.length() > 0) {
            bodyFont.selectPage(0);
            // Right-hand text of up to 8 characters is drawn on one line. Longer text wraps into a
            // 220/240-wide box.
            if (right.length() <= 8) {
                bodyFont.drawText(
                    startX - 5 * screenWidth / 240,
                    offset + 20 * screenHeight / 320,
                    right,
                    gSurface,
                    4
                );
            } else {
                bodyFont.drawTextLine(
                    startX - 5 * screenWidth / 240,
                    offset + 20 * screenHeight / 320,
                    right,
                    gSurface,
                    220 * screenWidth / 240,
                    30 * screenHeight / 320,
                    4
                );
            }
        }
    }

    public void drawTrackSelect(Graphics surface) {
        int left = 5 * this.screenWidth / 240;
        int top = this.topMargin + 5 * this.screenHeight / 320;
        int panelHeight = 150 * this.screenHeight / 320;
        int lowerHeight = this.screenHeight - (top + panelHeight + 5 * this.screenHeight / 320 + this.bottomMargin);
        // The static panels are drawn into bufferGraphics only when needsRedraw is set. Later
        // frames draw background and overlay only the animated parts.
        if(this.needsRedraw) {
            loadImage(this.regionImageId);
            this.needsRedraw = false;
            this.bufferGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            this.bufferGraphics.setColor(0);
            this.bufferGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            // labels, choices and the bar image all hold three entries, so regionIndex must stay
            // within 0..2.
            this.labels = new String[]{
                this.texts[regionOption1Index], this.texts[regionOption2Index], this.texts[regionOption3Index]
            };
            // Header texts depend on which step opened this screen.
            if(GameScreen.screenId == 30020) {
                this.setTexts(this.texts[headerIndex], this.texts[footerIndex]);
            } else if(GameScreen.screenId == 20101) {
                this.setTexts(this.texts[headerTitleIndex], this.texts[headerHintIndex]);
            } else {
                this.setTexts(this.texts[headerTitleIndex], this.texts[chooseHintIndex]);
            }

            this.setTitles(this.texts[selectKeyIndex], this.texts[this.backKeyIndex]);
            this.choices = new String[]{
                this.texts[this.hintIndex1], this.texts[this.hintIndex2], this.texts[this.hintIndex3]
            };
            this.bufferGraphics.drawImage(this.createPanelImage(this.screenWidth, panelHeight, 0, false), left, top, 20);
            this.drawFrame(this.bufferGraphics, left + 5 * this.screenWidth / 240, top + 5 * this.screenHeight / 320, this.screenWidth - 15 * this.screenWidth / 240, 29 * this.screenHeight / 320);
            int lowerTop = top + (panelHeight + 5 * this.screenHeight / 320);
            this.bufferGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            this.bufferGraphics.drawImage(this.createPanelImage(this.screenWidth, lowerHeight, this.bodyFont.getLineHeight() + 5 * this.screenHeight / 320, true), left, lowerTop, 20);
            this.bodyFont.selectPage(16756265);
            this.bodyFont.drawText(left + 12 * this.screenWidth / 240, lowerTop + 5 * this.screenHeight / 320, this.texts[footerTextIndex], this.bufferGraphics, 4);
            this.drawFooter(this.bufferGraphics);
        } else {
            surface.drawImage(this.background, 0, 0, 20);
            this.drawHeader(surface);
            // Centres the row using 12/240 of the width per cell, which is the cell width of 9
            // plus the gap.
            this.drawSelectorRow(surface, left + 5 * this.screenWidth / 240 + this.screenWidth / 2 - 12 * this.screenWidth / 240 * this.labels.length / 2, top + 10 * this.screenHeight / 320, 9 * this.screenWidth / 240, 17 * this.screenHeight / 320, 2, this.labels.length, this.regionIndex);
            Image regionIcons = this.icons[this.regionImageId];
            int frameWidth = regionIcons.getWidth() / 3;
            surface.setClip(this.screenWidth - 5 * this.screenWidth / 240 - frameWidth, top + this.icons[this.arrowIcon].getHeight() + 14 * this.screenHeight / 320, frameWidth, regionIcons.getHeight());
            // The bar image is a three-frame strip, and regionIndex selects which frame shows
            // through the clip.
            surface.drawImage(this.icons[this.regionImageId], this.screenWidth - 5 * this.screenWidth / 240 - frameWidth * (this.regionIndex + 1), top + this.icons[this.arrowIcon].getHeight() + 14 * this.screenHeight / 320, 20);
            // Zeroing forces drawLabelRow to re-measure its frames from the label image.
            this.boxWidth = 0;
            this.boxHeight = 0;
            this.drawLabelRow(surface, this.labels[this.regionIndex], null, 20 * this.screenWidth / 240, top + this.icons[this.regionImageId].getHeight() + this.icons[this.arrowIcon].getHeight() + 19 * this.screenHeight / 320, this.regionIndex);
            this.labelFont.selectPage(16777215);
            this.labelFont.drawTextLine(left + 18 * this.screenWidth / 240, top + panelHeight + 10 * this.screenHeight / 320 + this.bodyFont.getLineHeight() + 10 * this.screenHeight / 320, this.choices[this.regionIndex], surface, this.screenWidth - 30 * this.screenWidth / 240, lowerHeight - 10 * this.screenHeight / 320, 4);
            surface.setClip(0, 0, this.screenWidth, this.screenHeight);
        }

    }


    /*
     * Screen state and painting for the car and summary menus. Layout is given in units of a 240 x 320
     * reference screen and scaled as n * screenWidth / 240 and n * screenHeight / 320. On a 360 x 480
     * screen, 5 units become 7 across and 7 down, because integer division truncates.
     */

    public void paintTrackChoice(Graphics graphics) {
        int borderW = 5 * screenWidth / 240;
        int startY = topMargin + 5 * screenHeight / 320;
        int rowW = screenWidth;
        int rowH = 150 * screenHeight / 320;
        // trackH is whatever height remains below the upper panel. With a 240 x 320 screen and
        // margins of 20, startY is 25 and rowH is 150, so trackH = 320 - (25 + 150 + 5 + 20) =
        // 120.
        int trackH = screenHeight - (startY + rowH + 5 * screenHeight / 320 + bottomMargin);
        // The first call after needsRedraw is set only draws into bufferGraphics and clears the
        // flag. Later calls start each frame from background and draw the changing parts.
        if (needsRedraw) {
            needsRedraw = false;
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
            String modeLabel;
            if (regionIndex == 0) {
                modeLabel = texts[regionTitle1Text];
            } else if (regionIndex == 1) {
                modeLabel = texts[regionTitle2Text];
            } else {
                modeLabel = texts[regionTitle3Text];
            }
            setTexts(texts[trackTitleText], modeLabel);
            // Anchor 20 is TOP | LEFT in MIDP Graphics, so x and y give the image's top-left
            // corner.
            bufferGraphics.drawImage(createPanelImage(rowW, rowH, 0, false), borderW,
                    startY, 20);
            drawFrame(bufferGraphics, borderW + 5 * screenWidth / 240,
                    startY + 5 * screenHeight / 320, rowW - 15 * screenWidth / 240,
                    29 * screenHeight / 320);
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            fillRoundedRect(bufferGraphics, 0xffffff, 0x293133,
                    10 * screenWidth / 240, startY + icons[arrowIcon].getHeight()
                            + 14 * screenHeight / 320, 84 * screenWidth / 240,
                    icons[groupImageIndex].getHeight(), 5);
            fillRoundedRect(bufferGraphics, 0x797979, 0xffffff,
                    10 * screenWidth / 240 + 1,
                    startY + icons[arrowIcon].getHeight() + 14 * screenHeight / 320 + 1,
                    84 * screenWidth / 240 - 2, icons[groupImageIndex].getHeight() - 2, 5);
            loadImage(LABEL_INDEX);
            loadImage(groupImageIndex);
            // The region strip holds three equal frames, one for each regionIndex 0, 1 and 2.
            // An image 90 wide gives 30-wide frames, and regionIndex 2 shifts the image 60 left
            // under the clip below.
            boxWidth = icons[LABEL_INDEX].getWidth() / 3;
            boxHeight = icons[LABEL_INDEX].getHeight();
            // Show only the frame of the region strip that matches the current regionIndex
            bufferGraphics.setClip(
                    borderW + 10 * screenWidth / 240,
                    startY + icons[groupImageIndex].getHeight() + icons[arrowIcon].getHeight()
                            + 22 * screenHeight / 320,
                    boxWidth, boxHeight);
            bufferGraphics.drawImage(icons[LABEL_INDEX],
                    borderW + 10 * screenWidth / 240 - regionIndex * boxWidth,
                    startY + icons[groupImageIndex].getHeight() + icons[arrowIcon].getHeight()
                            + 22 * screenHeight / 320,
                    20);
            // The clip is reset after the one-frame strip draw, so the next panel is not cut to
            // the strip window.
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            int rectY = startY + (rowH + 5 * screenHeight / 320);
            bufferGraphics.drawImage(createPanelImage(rowW, trackH,
                    bodyFont.getLineHeight() + 5 * screenHeight / 320, true), borderW, rectY, 20);
            bodyFont.selectPage(0xffae29);
            bodyFont.drawText(borderW + 10 * screenWidth / 240,
                    rectY + 5 * screenHeight / 320, texts[statsTitleText], bufferGraphics, 4);
            drawFooter(bufferGraphics);
        } else {
            graphics.drawImage(background, 0, 0, 20);
            drawHeader(graphics);
            loadImage(groupImageIndex);
            loadImage(arrowIcon);
            graphics.setClip(
                    screenWidth - 5 * screenWidth / 240 - icons[groupImageIndex].getWidth() / 3,
                    startY + icons[arrowIcon].getHeight() + 14 * screenHeight / 320,
                    icons[groupImageIndex].getWidth() / 3, icons[groupImageIndex].getHeight());
            // The strip is three frames wide and the clip shows one frame's width at the right
            // edge, so trackGroups[selectedItem] picks the frame. A value of 1 shows frame 0, 2
            // shows frame 1 and 3 shows frame 2. A value of 0 places the whole image right of the
            // clip, so nothing shows.
            graphics.drawImage(icons[groupImageIndex],
                    screenWidth - 5 * screenWidth / 240 - icons[groupImageIndex].getWidth() / 3
                            * trackGroups[selectedItem],
                    startY + icons[arrowIcon].getHeight() + 14 * screenHeight / 320, 20);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            labelFont.selectPage(0);
            labelFont.drawText(
                    borderW + 40 * screenWidth / 240,
                    startY + icons[groupImageIndex].getHeight() + icons[arrowIcon].getHeight()
                            + 19 * screenHeight / 320,
                    cachedNames[selectedItem], graphics, 4);
            drawSelectorRow(graphics,
                    screenWidth / 2 - 12 * screenWidth / 240 * labels.length / 2,
                    startY + 10 * screenHeight / 320,
                    9 * screenWidth / 240, 17 * screenHeight / 320, 2, labels.length,
                    selectedItem);
            graphics.setClip(0, 0, screenWidth, screenHeight);

            labelFont.selectPage(0xffffff);
            labelFont.drawTextLine(
                    borderW + 18 * screenWidth / 240,
                    startY + rowH + 5 * screenHeight / 320 + bodyFont.getLineHeight()
                            + 15 * screenHeight / 320,
                    cachedLabels[selectedItem], graphics, rowW - 30 * screenWidth / 240,
                    trackH - 35 * screenHeight / 320, 4);

            // The scene is rendered here without a null check, so it must already exist whenever
            // this screen paints after its first pass.
            GameScreen.getInstance().scene.render(graphics, 0);
            // The icon is overlaid on the preview only when Track.isUnlocked is false for the selected
            // id.
            if (!Track.isUnlocked(cachedIds[selectedItem]))
                graphics.drawImage(
                        icons[lockIconIndex],
                        20 * screenWidth / 240,
                        130 * screenHeight / 320,
                        20);
        }
    }

    private void loadTrackPreview() {
        Object levelRef = null;
        Track level;
        if (GameScreen.settings.quickRace) {
            // When settings.quickRace is set, the cached id is used directly as the track id.
            // Otherwise it is resolved through EventInfo to its trackId.
            int eventId = cachedIds[selectedItem];
            level = new Track(eventId, LevelData.language);
        } else {
            EventInfo event = new EventInfo(cachedIds[selectedItem]);
            level = new Track(event.trackId, LevelData.language);
        }
        // Both resources are named after level.resource, with ".level" for the map and ".cfg" for
        // the configuration.
        ConfigFile levelMap = new ConfigFile(
                RecordStoreUtil.getResource("/" + level.resource + ".level"));
        ConfigFile levelConfig = new ConfigFile(
                RecordStoreUtil.getResource("/" + level.resource + ".cfg"));
        GameScreen.getInstance().board = new LevelMap(levelMap, levelConfig, null, true,
                LevelData.language);
        disposeCarPreview();
        // The old scene is disposed before the new RaceScreen is built, so its resources can be
        // released before the new one allocates. The board passed in was created just above.
        GameScreen.getInstance().scene = new RaceScreen(GameScreen.getInstance().board,
                10 * screenWidth / 240, topMargin + icons[arrowIcon].getHeight() + 20
                        * screenHeight / 320, 84 * screenWidth / 240,
                icons[groupImageIndex].getHeight(), screenWidth, 240);
    }

    private void disposeCarPreview() {
        // Safe to call with no scene. Clearing the field lets later null checks, such as the one
        // in paintStatBars, skip rendering.
        if (GameScreen.getInstance().scene != null) {
            GameScreen.getInstance().scene.dispose();
            GameScreen.getInstance().scene = null;
            // The reference is dropped before the collection request so the old scene is
            // unreachable; System.gc is only a request to the VM.
            System.gc();
        }
    }

    private void loadCarPreview(int index) {
        // This holds top margin, middle height and bottom margin. A 320-high screen with 20 top
        // and 20 bottom gives {20, 280, 20}.
        layoutRects = (new int[]{topMargin, screenHeight - topMargin - bottomMargin, bottomMargin});
        GameScreen.getInstance().board = null;
        new ConfigFile(RecordStoreUtil.loadResource("/UI.cfg", true));
        // An index of -1 builds a new preview scene for the selected car. Any other index reuses
        // the current scene and only swaps the resource it loads, so a scene must already exist.
        if (index == -1) {
            GameScreen.getInstance().scene = new RaceScreen("/" + cars[selectedItem].resource, 0,
                    topMargin + 45 * screenHeight / 320, 175 * screenHeight / 320,
                    screenWidth, -120, 40, 0, screenWidth, screenHeight);
        } else {
            GameScreen.getInstance().scene.setNextCar("/" + cars[index].resource);
        }
    }

    public void paintTeamChoice(Graphics graphics) {
        int borderW = 5 * screenWidth / 240;
        int startY = topMargin + 5 * screenHeight / 320;
        int rowW = screenWidth;
        int rowH = 125 * screenHeight / 320;
        int trackH = screenHeight - (startY + rowH + 5 * screenHeight / 320 + bottomMargin);
        if (needsRedraw) {
            needsRedraw = false;
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            bufferGraphics.setColor(0);
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
            setTexts(texts[teamTitleText], texts[chooseHintIndex]);
            bufferGraphics.drawImage(createPanelImage(rowW, rowH, 0, false), borderW,
                    startY, 20);
            drawFrame(bufferGraphics, borderW + 5 * screenWidth / 240,
                    startY + 5 * screenHeight / 320, rowW - 15 * screenWidth / 240,
                    29 * screenHeight / 320);
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            fillRoundedRect(bufferGraphics, 0x333333, 0x333333, borderW + 5 * screenWidth / 240,
                    startY + icons[arrowIcon].getHeight() + 15 * screenHeight / 320,
                    rowW - 15 * screenWidth / 240,
                    labelFont.getLineHeight() * 3 + 10 * screenHeight / 320,
                    5 * screenWidth / 240);
            boxWidth = 0;
            boxHeight = 0;
            Object previewImage = null;
            String modeLabel;
            if (regionIndex == 0) {
                modeLabel = texts[regionTitle1Text];
            } else if (regionIndex == 1) {
                modeLabel = texts[regionTitle2Text];
            } else {
                modeLabel = texts[regionTitle3Text];
            }
            drawLabelRow(bufferGraphics, modeLabel, null,
                    20 * screenWidth / 240,
                    startY + labelFont.getLineHeight() * 3 + 10 * screenHeight / 320
                            + icons[arrowIcon].getHeight() + 19 * screenHeight / 320,
                    regionIndex);
            int rectY = startY + (rowH + 5 * screenHeight / 320);
            bufferGraphics.drawImage(createPanelImage(screenWidth, trackH,
                    bodyFont.getLineHeight() + 5 * screenHeight / 320, true), borderW, rectY, 20);
            String[] statLabels = new String[]{(texts[option2LabelIndex]) + ":",
                    (texts[teamRankLabelText]) + ":",
                    (texts[teamBudgetLabelText]) + ":",
                    (texts[teamCarLabelText]) + ":",
                    (texts[teamBonusLabelText]) + ":"};
            labelFont.selectPage(0xffffff);
            for (int i = 0; i < statLabels.length; i++) {
                labelFont.drawText(borderW + 12 * screenWidth / 240, rectY
                                + 30 * screenHeight / 320 + i * labelFont.getLineHeight(), statLabels[i],
                        bufferGraphics, 4);
            }
            bodyFont.selectPage(0xffae29);
            bodyFont.drawText(borderW + 12 * screenWidth / 240,
                    rectY + 5 * screenHeight / 320, texts[detailsTitleText], bufferGraphics, 4);
            drawFooter(bufferGraphics);
        } else {
            graphics.drawImage(background, 0, 0, 20);
            drawHeader(graphics);
            drawSelectorRow(graphics,
                    centerX - 12 * screenWidth / 240 * labels.length / 2,
                    startY + 10 * screenHeight / 320, 9 * screenWidth / 240, 17 * screenHeight / 320,
                    2, labels.length, selectedItem);
            // Subtracting one on both sides makes this the same as licence != level. Rows that
            // do not match the player's team level are drawn grey.
            if ((playerData.licence - 1) != teamOffers[selectedItem].level - 1) {
                labelFont.selectPage(0x797979);
            } else {
                labelFont.selectPage(0xffffff);
            }
            String ownerText = (texts[ownerLabelText]) + ": " + labels[selectedItem];
            labelFont.drawTextLine(borderW + 15 * screenWidth / 240, startY + icons[arrowIcon].getHeight()
                    + 20 * screenHeight / 320, ownerText, graphics, screenWidth - 45 * screenWidth / 240,
                    140 * screenHeight / 320, 4);
            // licence is used as a 1-based index into levelNames, so it must be at least 1 and
            // at most levelNames.length.
            String ownedText = (texts[playerLevelLabelText]) + ": "
                    + levelNames[playerData.licence - 1];
            labelFont.drawTextLine(borderW + 15 * screenWidth / 240, startY
                            + icons[arrowIcon].getHeight() + 20 * screenHeight / 320 + labelFont.getLineHeight(),
                    ownedText, graphics, screenWidth - 45 * screenWidth / 240, 140 * screenHeight / 320, 4);

            labelFont.selectPage(0xffffff);
            // The row values are right-anchored near the right edge. teamOffers[...].level is also
            // 1-based into levelNames.
            labelFont.drawText(borderW + 220 * screenWidth / 240,
                    startY + rowH + 35 * screenHeight / 320, levelNames[teamOffers[selectedItem].level - 1],
                    graphics, 8);
            labelFont.drawText(borderW + 220 * screenWidth / 240, startY + rowH + 35 * screenHeight / 320
                    + labelFont.getLineHeight(), String.valueOf(teamOffers[selectedItem].rank), graphics,
                    8);
            labelFont.drawText(borderW + 220 * screenWidth / 240, startY + rowH + 35 * screenHeight / 320
                    + labelFont.getLineHeight() * 2, ("$") + String.valueOf(teamOffers[selectedItem].money),
                    graphics, 8);
            labelFont.drawText(borderW + 220 * screenWidth / 240, startY + rowH + 35 * screenHeight / 320
                    + labelFont.getLineHeight() * 3, cars[selectedItem].description, graphics, 8);
            // The amount shown is (Racer.countWithPlayer - (rank - 1)) * 10000. With
            // countWithPlayer 5 and rank 2 it is 4 * 10000, shown as $40000.
            labelFont.drawText(
                    borderW + 220 * screenWidth / 240,
                    startY + rowH + 35 * screenHeight / 320 + labelFont.getLineHeight() * 4,
                    ("$") + ((Racer.countWithPlayer - (playerData.rank - 1)) * 10000),
                    graphics, 8);
        }
    }

    /**
     * Labels are filled in car order, so an index into labels also indexes cars and
     * carOwned. Setting needsRedraw makes the next paint rebuild the static layer for the new
     * list.
     */
    public void loadCars(boolean purchase) {
        cars = Car.parseAll(RecordStoreUtil.getResource("/car.txt"));
        String[] items = new String[cars.length];
        int i = 0;
        while (i < items.length) {
            items[i] = (cars[i]).name;
            i++;
        }
        labels = items;
        needsRedraw = true;
        isPurchase = purchase;
        selectedRow = 0;
        carOwned = new boolean[cars.length];
    }

    public void paintStatBars(Graphics graphics) {
        int borderW = 5 * screenWidth / 240;
        int startY = 0;
        int gap = 2;
        if (needsRedraw) {
            needsRedraw = false;
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
            if (isPurchase) {
                setTexts(texts[buyTitleText], texts[chooseHintIndex]);
            } else {
                int levelId = GameScreen.settings.currentLevel;
                Track level = new Track(levelId, LevelData.language);
                setTexts(texts[carTitleText], level.trackName);
            }
            loadImage(statBarIcon);
            // The stat block is stacked up from the bottom margin: three rows of title line, gap
            // and bar, plus one extra gap. With a 12-high bar, gap 2 and a 10-high line, that is 3
            // * 24 + 2 = 74 above bottomMargin. The same expression is repeated in the live branch
            // and must stay equal to it.
            int rowY = screenHeight - bottomMargin
                    - ((icons[statBarIcon].getHeight() + gap + bodyFont.getLineHeight()) * 3 + gap);
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            int offsetX = 15 * screenWidth / 240;
            int panelH = 100 * screenHeight / 320;
            int trackY = topMargin + 5 * screenHeight / 320;
            bufferGraphics.drawImage(createPanelImage(screenWidth, 39 * screenHeight / 320, 0, false),
                    offsetX - 10 * screenWidth / 240, trackY, 20);
            drawFrame(bufferGraphics, offsetX - 5 * screenWidth / 240,
                    trackY + 5 * screenHeight / 320, screenWidth - 15 * screenWidth / 240,
                    29 * screenHeight / 320);
            // Mark the cars the player already owns; the car id sits above the low 8 bits
            if (!GameScreen.settings.quickRace) {
                // Flags are only ever set to true here. A car stays marked until loadCars
                // allocates a fresh carOwned array.
                if (playerData.carIds != null) {
                    for (int i = 0; i < playerData.carIds.length; i++) {
                        for (int a = 0; a < cars.length; a++) {
                            if ((playerData.carIds[i] >> 8) == cars[a].id) {
                                carOwned[a] = true;
                            }
                        }
                    }
                }
            }
        } else {
            graphics.drawImage(background, 0, 0, 20);
            drawHeader(graphics);
            drawFooter(graphics);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (GameScreen.getInstance().scene != null) {
                GameScreen.getInstance().scene.render(graphics, 0);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            String[] titles = new String[]{texts[statNameOne],
                    texts[statNameTwo], texts[statNameThree]};
            int rowY = screenHeight - bottomMargin
                    - ((icons[statBarIcon].getHeight() + gap + bodyFont.getLineHeight()) * 3 + gap);
            int r = 0;
            while (r < 3) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                bodyFont.selectPage(0xffffff);
                bodyFont.drawText(borderW, rowY, titles[r], graphics, 4);
                rowY = rowY + (gap + bodyFont.getLineHeight());
                // The slot image is a strip of six equal cells. The empty look is drawn from cell
                // 5 (the last one), and filled slot i is drawn from cell i.
                int cellW = icons[statBarIcon].getWidth() / 6;
                // Each 20 points of a stat fill one more cell, starting from one. For example, "0"
                // to "19" gives 1 cell and "45" gives 3. Values from 80 to 99 fill all five slots.
                // Integer.parseInt throws NumberFormatException if the points entry is not a plain
                // integer.
                int filled = (Integer.parseInt(cars[selectedItem].points[r]) / 20) + 1;
                // Empty cells first, then the filled ones on top
                int i = 0;
                while (i < 5) {
                    // Each clip is one cell wide, so shifting the strip left by 5 * cellW exposes
                    // only its last cell in that slot.
                    graphics.setClip(borderW + i * (cellW + gap), rowY, cellW, icons[statBarIcon].getHeight());
                    graphics.drawImage(icons[statBarIcon], borderW + i * (cellW + gap) - 5 * cellW, rowY,
                            20);
                    i++;
                }

                i = 0;
                while (i < filled) {
                    graphics.setClip(borderW + i * (cellW + gap), rowY, cellW, icons[statBarIcon].getHeight());
                    // The shift is i * cellW, so slot i shows cell i. Filled slots therefore
                    // differ from one another as well as from the empty look.
                    graphics.drawImage(icons[statBarIcon], borderW + i * (cellW + gap) - i * cellW, rowY, 20);
                    i++;
                }
                r = r + 1;
                // Each pass advances by gap plus line height after the title, then by the bar
                // height. This consumes exactly the three rows reserved when rowY was computed.
                rowY = rowY + icons[statBarIcon].getHeight();
            }

            graphics.setClip(0, 0, screenWidth, screenHeight);
            startY = topMargin + 50 * screenHeight / 320;
            labelFont.selectPage(0xffffff);
            labelFont.drawTextLine(
                    160 * screenWidth / 240,
                    startY,
                    cars[selectedItem].name,
                    graphics,
                    140 * screenWidth / 240,
                    labelFont.getLineHeight() * 3, 1);
            startY = topMargin + 15 * screenHeight / 320;
            drawSelectorRow(graphics,
                    screenWidth / 2 - 12 * screenWidth / 240 * labels.length / 2,
                    startY,
                    9 * screenWidth / 240,
                    17 * screenHeight / 320, 2, labels.length, selectedItem);
            if (isPurchase) {
                bodyFont.selectPage(0xffae29);
                // In purchase mode the balance below is money minus pendingCost. It is not
                // clamped, so it can show a negative amount.
                String priceText = "$" + String.valueOf(cars[selectedItem].price);
                bodyFont.drawText(
                        160 * screenWidth / 240,
                        startY + 35 * screenHeight / 320 + labelFont.getLineHeight() * 3,
                        priceText, graphics, 1);
                bodyFont.selectPage(0x797979);
                bodyFont.drawText(
                        12 * screenWidth / 240,
                        155 * screenHeight / 320,
                        texts[moneyLabelText], graphics, 4);
                bodyFont.selectPage(0xffffff);
                bodyFont.drawText(
                        12 * screenWidth / 240,
                        155 * screenHeight / 320 + bodyFont.getLineHeight(),
                        ("$") + (playerData.money - playerData.pendingCost),
                        graphics, 4);
            } else if (!Car.isAvailable(cars[selectedItem].id, GameScreen.settings.quickRace)) {
                graphics.drawImage(icons[lockIconIndex], 20 * screenWidth / 240,
                        100 * screenHeight / 320, 20);
            }
            int markerY = 100 * screenHeight / 320 + 4 * screenHeight / 320
                    + 3 * screenHeight / 320 * (selectedRow + 1) + 6 * screenWidth / 240 * selectedRow;
            if (4 * screenHeight / 320 <= 2) {
                int markerTop = markerY - 4 * screenHeight / 320 + 3;
            }
        }
    }

    /**
     * labels[0] is the name field, labels[1] to labels[length - 2] are option rows, and the last
     * label is the button. selectedItem uses the same numbering.
     */
    public void paintSummary(Graphics graphics) {
        if (needsRedraw) {
            needsRedraw = false;
            layoutRects = null;
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
            setTexts(texts[summaryTitleText], texts[chooseHintIndex]);
            int borderW = 5 * screenWidth / 240;
            int startY = topMargin + 5 * screenHeight / 320;
            int trackH = screenHeight - (startY + bottomMargin);
            bufferGraphics.drawImage(createPanelImage(screenWidth, trackH, 0, false), borderW,
                    startY, 20);
            bodyFont.selectPage(0xffffff);
            bodyFont.drawText(
                    40 * screenWidth / 240,
                    68 * screenHeight / 320,
                    labels[0], bufferGraphics, 4);
            if (playerData.ownsCar) {
                bodyFont.drawText(160 * screenWidth / 240, 65 * screenHeight / 320,
                        (playerData.currentTeam).name, bufferGraphics, 4);
            }
            int i = 1;
            while (i < labels.length - 1) {
                // Option row i sits at (57 + 40 * i) units down. On a 320-high screen, row 1 is at
                // 97 and row 2 is at 137.
                fillRoundedRect(bufferGraphics, 0x616161, 0x383838,
                        15 * screenWidth / 240,
                        (57 + i * 40) * screenHeight / 320,
                        100 * screenWidth / 240, 20 * screenHeight / 320, 2);
                fillRoundedRect(bufferGraphics, 0x616161, 0x383838,
                        120 * screenWidth / 240,
                        (57 + i * 40) * screenHeight / 320,
                        118 * screenWidth / 240 - 5,
                        20 * screenHeight / 320, 2);
                fillRoundedRect(bufferGraphics, 0x343434, 0x616161, 122 * screenWidth / 240,
                        (57 + i * 40) * screenHeight / 320 + 2, 114 * screenWidth / 240 - 5,
                        20 * screenHeight / 320 - 4, 2);
                bodyFont.selectPage(0xffffff);
                bodyFont.drawText(55 * screenWidth / 240,
                        (60 + 40 * i) * screenHeight / 320, labels[i], bufferGraphics, 1);
                i++;
            }
            bodyFont.selectPage(0xffae29);
            bodyFont.drawText(25 * screenWidth / 240, 210 * screenHeight / 320,
                    (texts[costLabelText]) + " :", bufferGraphics, 4);
            bodyFont.drawText(25 * screenWidth / 240, 225 * screenHeight / 320,
                    (texts[balanceLabelText]) + " :", bufferGraphics, 4);
            bodyFont.selectPage(0);
            bodyFont.drawText(150 * screenWidth / 240, 210 * screenHeight / 320,
                    ("$") + playerData.pendingCost, bufferGraphics, 4);
            bodyFont.drawText(
                    150 * screenWidth / 240,
                    225 * screenHeight / 320,
                    ("$") + (playerData.money - playerData.pendingCost),
                    bufferGraphics, 4);
            fillRoundedRect(bufferGraphics, 0x565656, 0,
                    88 * screenWidth / 240, 250 * screenHeight / 320,
                    64 * screenWidth / 240,
                    22 * screenHeight / 320, 2);
            fillRoundedRect(bufferGraphics, 0x383838, 0,
                    88 * screenWidth / 240 + 2,
                    250 * screenHeight / 320 + 2,
                    64 * screenWidth / 240 - 4,
                    22 * screenHeight / 320 - 4, 2);
            bodyFont.selectPage(0xa4a4a4);
            bodyFont.drawText(screenWidth / 2, 250 * screenHeight / 320 + 4,
                    labels[labels.length - 1], bufferGraphics, 1);
            bodyFont.selectPage(0x797979);
            int i2 = 1;
            while (i2 < labels.length - 1) {
                drawItemRow(bufferGraphics, i2);
                i2++;
            }
            if (playerData.ownsCar) {
                setTitles(texts[closeButtonText], "");
            } else {
                setTitles(texts[closeButtonText], texts[auxLabelIndex]);
            }
            drawFooter(bufferGraphics);
            // The static pass returns without touching graphics, so nothing reaches the screen
            // during that call.
            return;
        }
        graphics.drawImage(background, 0, 0, 20);
        drawHeader(graphics);
        // The field is shown only while the player owns no car. The editable inputText appears
        // when the field row is selected; otherwise choices[0] is shown.
        if (!playerData.ownsCar) {
            bodyFont.selectPage(0xffffff);
            if (selectedItem == 0) {
                drawField(graphics, 160 * screenWidth / 240, 65 * screenHeight / 320,
                        120 * screenWidth / 240, true, inputText);
            } else {
                drawField(graphics, 160 * screenWidth / 240, 65 * screenHeight / 320,
                        120 * screenWidth / 240, false, choices[0]);
            }
        }
        if (selectedItem == labels.length - 1) {
            fillRoundedRect(graphics, 0xff872c, 0, 88 * screenWidth / 240,
                    250 * screenHeight / 320, 64 * screenWidth / 240,
                    22 * screenHeight / 320, 2);
            fillRoundedRect(graphics, 0x383838, 0,
                    88 * screenWidth / 240 + 2, 250 * screenHeight / 320 + 2,
                    64 * screenWidth / 240 - 4,
                    22 * screenHeight / 320 - 4, 2);
            bodyFont.selectPage(0x797979);
            bodyFont.drawText(screenWidth / 2, 250 * screenHeight / 320 + 4,
                    labels[selectedItem], graphics, 1);
        } else if (selectedItem != 0) {
            // The left cell is clipped so the highlight and icon stay inside its box. The right
            // cell gets its own clip below.
            graphics.setClip(15 * screenWidth / 240,
                    (57 + 40 * selectedItem) * screenHeight / 320,
                    100 * screenWidth / 240, 20 * screenHeight / 320);
            fillRoundedRect(graphics, 0xea5800, 0x383838, 15 * screenWidth / 240,
                    (57 + 40 * selectedItem) * screenHeight / 320,
                    100 * screenWidth / 240, 20 * screenHeight / 320, 2);
            // Anchor 24 is TOP | RIGHT, so the icon's right edge sits at the given x.
            graphics.drawImage(icons[rowCapIcon], 113 * screenWidth / 240,
                    (57 + 40 * selectedItem) * screenHeight / 320, 24);
            bodyFont.selectPage(0);
            bodyFont.drawText(55 * screenWidth / 240,
                    (60 + 40 * selectedItem) * screenHeight / 320,
                    labels[selectedItem], graphics, 1);
            graphics.setClip(120 * screenWidth / 240,
                    (57 + 40 * selectedItem) * screenHeight / 320,
                    122 * screenWidth / 240 - 5,
                    20 * screenHeight / 320);
            graphics.drawImage(icons[rowCapIcon], screenWidth - 2 * screenWidth / 240 - 5,
                    (57 + 40 * selectedItem) * screenHeight / 320, 24);
            fillRoundedRect(graphics, 0x979797, 0x616161,
                    120 * screenWidth / 240 + 2,
                    (57 + 40 * selectedItem) * screenHeight / 320 + 2,
                    113 * screenWidth / 240 - 4,
                    20 * screenHeight / 320 - 4, 2);
        }
        // The clip is restored before the item row, so it is drawn unclipped whichever branch ran
        // above.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        bodyFont.selectPage(0x797979);
        drawItemRow(graphics, selectedItem);
    }

    /**
     * Rows 1 to 3 show a pending value from playerData at x=180*screenWidth/240 and
     * y=(60+40*row)*screenHeight/320, so row 1 on a 240x320 screen is at (180, 100). Null or empty
     * values show the cancelled label, and any other row draws nothing. Integer.parseInt throws on
     * non-numeric text.
     */
    public void drawItemRow(Graphics g,int row)     {
    	switch(row){
	    	case 1:
		    	  String data1=playerData.getPendingValue((byte) 3);
		          if(data1!=null && data1.length()>0){
			    	  // The stored value is a 1-based index into levelNames.
			    	  int sp=Integer.parseInt(data1);
			          bodyFont.drawText(180*screenWidth/240, (60+40*row)*screenHeight/320, levelNames[sp-1], g, 1);
		          }else{
		        	  bodyFont.drawText(180*screenWidth/240, (60+40*row)*screenHeight/320,texts[LABEL_STATUS_CANCELLED],g, 1);
		          }
	              break;
	          case 2:
		          data1=playerData.getPendingValue((byte) 1);
		          if(data1!=null && data1.length()>0){
			          // Only the bits above the low 8 select the car. For example, 0x0305 gives
			          // car 3.
			          Car carSpec = new Car(Integer.parseInt(data1)>>8);
			          bodyFont.drawText(180*screenWidth/240, (60+40*row)*screenHeight/320,carSpec.description, g, 1);
		          }else{
		        	  bodyFont.drawText(180*screenWidth/240, (60+40*row)*screenHeight/320,texts[LABEL_STATUS_CANCELLED],g, 1);
		          }
	              break;
	          case 3:
	           	  data1=playerData.getPendingValue((byte) 4);
		          if(data1!=null && data1.length()>0){
			          Racer racerSpec = new Racer(Integer.parseInt(data1));
		        	  bodyFont.drawText(180*screenWidth/240, (60+40*row)*screenHeight/320, racerSpec.racerName, g, 1);    
		          }else{
		        	  bodyFont.drawText(180*screenWidth/240, (60+40*row)*screenHeight/320, texts[LABEL_STATUS_CANCELLED], g, 1);
		          }
	              break;
	    }
    }

           
	/**
	 * A non-negative result from pollDialog means a dialog answer was chosen. The busy flag and
	 * timer are reset before acting on it.
	 */
	public void updateFrame(){
	    int loadKey = pollDialog();
	    if (loadKey>-1) {
			dialogState=-2;
			isBusy=false;	    
			if(Texts.scoreText.equals("2") && Texts.bestText.equals("2") && Texts.hintText!=null){
				if(dialogChoice==1){
					GameScreen.getInstance().stop();
				}else{
					try {
						GameScreen.midlet.platformRequest(Texts.hintText);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The app stops whether or not platformRequest threw.
					GameScreen.getInstance().stop();
				}				
			}else{
				
				if(dialogChoice==1){
					saveSettings();
					GameScreen.getInstance().stop();
				}else{
					GameScreen.setState(12);
					needsRedraw=true;
				}
			}
		} else {
	        // Input is ignored while busy or after settings report finished.
	        if(isBusy || GameScreen.settings.finished){
	        	return;
	        }
	        // returnState is bumped first so the menu labels and marquee are built only on the
	        // first frame after returning here.
	        if (GameScreen.returnState == 0) {
	        	GameScreen.returnState++;
	        	setTitles("", "");
	        	buildMenuOptions();
	            clearMarquee();
	    		int[] xPositions = new int[labels.length];
	    		int[] yPositions = new int[labels.length];
	    		int[] textColors = new int[labels.length];
	    		int[] widths = new int[labels.length];
	    		for(int i=0;i<labels.length;i++){
	    			xPositions[i]=screenWidth/2;
	    			yPositions[i]=263*screenHeight/320;
	    			textColors[i]=0xFFA629;
	    			// Marquee text is kept clear of both arrows plus a 15-pixel gap on each side.
	    			widths[i]=screenWidth-(15+arrowWidth)*2;
	    		}
	    		initMarquee(labels, xPositions, yPositions, widths, smallFont, textColors);
	    	}
	    	if (GameScreen.keys(1114144, 1)) {
	        	menuState = -1;
	        	needsRedraw = true;
	        	layoutRects=null;
	        	boolean load=false;	        		
	        	// With no buffer the selection is read one page later, so page is at least 1 and
	        	// case 0 (which hands the buffer to career) is reached only when a buffer
	        	// exists.
	        	int page=GameScreen.getInstance().buffer!=null?this.selectedItem:this.selectedItem+1;
	        	// The online entry opens page 8; the entries after it keep their pages.
	        	for (int i = 0; i < selectedItem; i++) {
	        		if (labels[i] == texts[TEXT_ONLINE]) {
	        			page--;
	        		}
	        	}
	        	if (labels[selectedItem] == texts[TEXT_ONLINE]) {
	        		page = 8;
	        	}
		       	// Page 5 leaves the current sound state alone; every other page re-enables sound
		       	// and stops what is playing.
		       	if(page!=5){
	        		SoundManager.setMuted(true);
	        		SoundManager.stopAll();
	        	}
	        		
	        	switch (page) {
				case 0:
	                if(Texts.hintText==null ){
	                   	GameScreen.settings.quickRace=false;
	       				GameScreen.setState(1);
						career.load(GameScreen.getInstance().buffer);
		              	GameScreen.setPendingState(104);
		              	load=true;		              		
	                }
	                break;
				case 1:
	               	if(Texts.hintText==null ){
	                   	GameScreen.settings.quickRace=false;
	       				GameScreen.setState(1);
		              	GameScreen.setPendingState(100);
		              	load=true;		              		
	                }else{
	                   	GameScreen.settings.quickRace=true;
		              	GameScreen.setState(2);
		              	GameScreen.setPendingState(201);
		              	load=true;		              		
	                }
	                break;
				case 2: 
	                if(Texts.hintText==null){
	                   	GameScreen.settings.quickRace=true;
		              	GameScreen.setState(2);
		              	GameScreen.setPendingState(201);
		              	load=true;		              		
	                }else{
	                   	GameScreen.setState(4);
	              		GameScreen.setPendingState(400);
		              	load=true;
	                }
	                break;
				case 3:
	                if(Texts.hintText==null){
	                   	GameScreen.setState(4);
	              		GameScreen.setPendingState(400);
		              	load=true;		              		
	                }else{
	                   	GameScreen.setState(4);
	              		GameScreen.setPendingState(400);
	                   	GameScreen.screenId = 40020;
		              	load=true;                    	
	                }
	                break;
				case 4:
	                if(Texts.hintText==null){
		                GameScreen.setState(4);
		            	GameScreen.setPendingState(400);
	                   	GameScreen.screenId = 40020;
			            load=true;		              		
	                }else if(Texts.nameText!=null && Texts.hintText==null || Texts.hintText!=null && Texts.nameText!=null){
	                   	load=true;
	                   	showLevelReward();
	                }else if(Texts.hintText!=null && Texts.nameText==null || Texts.hintText==null && Texts.nameText==null){
	                   	showFallbackScreen();
	                }
	                break;
				case 5:
					if(Texts.hintText==null){
		                if(Texts.nameText!=null && Texts.hintText==null || Texts.hintText!=null && Texts.nameText!=null){
		                   	load=true;
		                   	showLevelReward();
		                }else if(Texts.hintText!=null && Texts.nameText==null|| Texts.hintText==null && Texts.nameText==null){
		                   	showFallbackScreen();
		                }
					}else{
		                if(Texts.nameText!=null && Texts.hintText==null || Texts.hintText!=null && Texts.nameText!=null ){
		                   	showFallbackScreen();
		                }else if(Texts.hintText!=null && Texts.nameText==null){
		                   	load=true;
		                   	showPurchasePrompt();
		                } 
	                }
	                break;
				case 6:
					if(Texts.hintText==null){
		                if(Texts.nameText!=null && Texts.hintText==null || Texts.hintText!=null && Texts.nameText!=null ){
		                   	showFallbackScreen();
		                }else if(Texts.hintText!=null && Texts.nameText==null){
		                   	load=true;
		                   	showPurchasePrompt();
		                } 
					}else{
		                if(Texts.hintText!=null && Texts.nameText!=null ){
		                   	load=true;
		                   	showPurchasePrompt();
		                }else if(Texts.hintText==null && Texts.nameText==null){
		                   	showFallbackScreen();
		                } 
					}
	                break;
				case 7:
					 if(Texts.hintText!=null && Texts.nameText!=null ){
	                   	load=true;
	                   	showPurchasePrompt();
	                 }else if(Texts.hintText==null && Texts.nameText==null){
	                   	showFallbackScreen();
	                 } 
	                 break;
				case 8:
					GameScreen.setState(3);
					GameScreen.setPendingState(300);
					load = true;
					break;
	            }
		       	// Clearing through frameImageId matters: drawCarousel reloads the whole
		       	// IMG_BACKGROUND..frameImageId range and the arrows only when icons[frameImageId] is
		       	// null.
		       	if(load){
				    for (int i = IMG_BACKGROUND; i <= frameImageId; i++) {
				        icons[i] = null;				        
				    }
		   			arrowImages[0]=null;
		    		arrowImages[1]=null;
		       	}
	        } else if(GameScreen.keys(524288, 1)){
			    showFallbackScreen();
			}
	        handleHorizontalKeys();
	        // With ms-cheatMode on, these keys overwrite the track and car unlock flags
	        if (GameScreen.cheatMode && GameScreen.keys(2, 1)) {
	       	    Track.unlockMask = 65793L;
			    saveSettings();
			}
			if (GameScreen.cheatMode && GameScreen.keys(8, 1)) {
			    Car.unlockMask = 1;
				saveSettings();
			}
			if (GameScreen.cheatMode && GameScreen.keys(0x80, 1)) {
			    Track.unlockMask = 268435455L;
				saveSettings();
			}
			if (GameScreen.cheatMode && GameScreen.keys(0x200, 1)) {
				Car.unlockMask = 0xFF;
				saveSettings();
			}
	    }
	}
	private void showLevelReward(){
        // A reward screen needs cashText and timeText to be both "2" or both "1", plus a nameText.
        // Otherwise the fallback is shown.
        if((Texts.cashText.equals("2") && Texts.timeText.equals("2") && Texts.nameText!=null) || (Texts.cashText.equals("1") && Texts.timeText.equals("1") && Texts.nameText!=null)){
        	GameScreen.setState(6);
        	GameScreen.setPendingState(500);
        	GameScreen.screenId = 50010;
      	    needsRedraw=true;
        }else{
        	showFallbackScreen();
        }		
	}
	private void showPurchasePrompt(){
		 // With both values "2" the hint text is passed to platformRequest and the app stops. With
		 // both "1" state 7 is entered.
		 if(Texts.scoreText.equals("2") && Texts.bestText.equals("2") && Texts.hintText!=null ){
     		try {
				GameScreen.midlet.platformRequest(Texts.hintText);
			} catch (Exception e) {
				e.printStackTrace();
			}
 			GameScreen.getInstance().stop();
 		}else if(Texts.scoreText.equals("1") && Texts.bestText.equals("1") && Texts.hintText!=null ){
 			GameScreen.setState(7);
 			GameScreen.setPendingState(600);
 			GameScreen.screenId = 60010;
 			needsRedraw=true;
 		}else {
 			showFallbackScreen();
 		}		
	}

	private void showFallbackScreen(){
		// menuState is set to 8 before branching, so it stays 8 even when state 7 is entered.
		this.menuState=8;
		if(Texts.scoreText.equals("2") && Texts.bestText.equals("2") && Texts.hintText!=null ){
			openMenu(texts[buyActionKey], new String[] {texts[buyDetailKey], texts[buyLabelKey]},bodyFont);
		}else if(Texts.scoreText.equals("1") && Texts.bestText.equals("1") && Texts.hintText!=null ){
			GameScreen.setState(7);
			GameScreen.setPendingState(600);
			GameScreen.screenId = 60020;
			needsRedraw=true;
	     }else {
	    	 openMenu(texts[freeLabelKey], new String[] {texts[NO], texts[YES]},bodyFont);
	     }
	}

    public void drawPageBackground(Graphics g) {
    	g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        loadImage(IMG_BACKGROUND);
        g.drawImage(icons[IMG_BACKGROUND], screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
        
    }
    public void drawCachedFrame(Graphics g) {
        // On a redraw frame the page is only rendered into the off-screen image and nothing
        // reaches g. The following call copies it with anchor 20, which is TOP|LEFT.
        if (needsRedraw) {
        	if(background==null){
        		background= Image.createImage(screenWidth, screenHeight);
		    	bufferGraphics=background.getGraphics();	
        	}
        	needsRedraw = false;
        	g.setClip(0, 0, screenWidth, screenHeight);
        	drawPageBackground(bufferGraphics);    
    	    // The back and next images are dropped right after drawing to save memory; the frame
    	    // image is kept.
    	    icons[IMG_BACKGROUND]=null;
    	    icons[LABEL_NEXT]=null;
    	    if(icons[frameImageId]==null){
				try {
					icons[frameImageId] = Image.createImage("/"+frameImageId+".png");
				} catch (Exception e) {}
			}
			bufferGraphics.drawImage(icons[frameImageId],screenWidth,260*screenHeight/320,Graphics.RIGHT|Graphics.TOP);
            return;
        } else { 
            g.drawImage(background, 0, 0, 20);
        }    }

	public void drawCarousel(Graphics g) {
		
		// load the menu images and arrows on first use
		if(icons[frameImageId]==null){
			// Slots IMAGE_FIRST..rowCapIcon are released before the menu images "/<index>.png" and
			// arrows "/arr_<n>.png" are loaded.
			for (int i = IMAGE_FIRST; i <=rowCapIcon; i++) {
		    	icons[i] =null;
		    }
			for (int i = IMG_BACKGROUND; i <=frameImageId; i++) {
				try {
					icons[i] = Image.createImage("/"+i+".png");
				} catch (Exception e) {}
			}
			for (int i = 0; i < 2; i++) {
				if (arrowImages[i] == null) {
					try {
							arrowImages[i] = Image.createImage("/arr_" + i + ".png");
						} catch (Exception e) {}
				}
			}
			arrowWidth=arrowImages[0].getWidth();
			arrowHeight=arrowImages[0].getHeight();		
		}
        if(GameScreen.getInstance().loadingImageBack == null){
		    try {
				 GameScreen.getInstance().loadingImageBack=Image.createImage("/ld2.png");
			} catch (Exception e) {
			}
		}
		// The first frame after returning only resets the selection and builds labels if there are
		// none yet, without drawing.
		if(GameScreen.returnState == 0){
			if(background==null){
        		background= Image.createImage(screenWidth, screenHeight);
		    	bufferGraphics=background.getGraphics();	
        	}
			GameScreen.getInstance().playerCarCode=0;
			slideOffset=0;
			selectedItem = 0;
			if(labels==null){			
            	buildMenuOptions();           	
    	        clearMarquee();
    			int[] xPositions = new int[labels.length];
    			int[] yPositions = new int[labels.length];
    			int[] textColors = new int[labels.length];
    			int[] widths = new int[labels.length];
    			for(int i=0;i<labels.length;i++){
    				xPositions[i]=screenWidth/2;
    				yPositions[i]=263*screenHeight/320;
    				textColors[i]=0xFFA629;
    				widths[i]=screenWidth-(15+arrowWidth)*2;
    			}
    			initMarquee(labels, xPositions, yPositions, widths, smallFont, textColors);
			}
		}else{
			drawCachedFrame(g);
		    //draw labels
		    drawPages(g);
		    if(version!=null){
			    g.setClip(0, 0, screenWidth, screenHeight);
				bodyFont.selectPage(0xFFFFFF);
				bodyFont.drawText(screenWidth-(bodyFont.getTextWidth(version,false)+10*screenWidth/240), screenHeight-(bodyFont.getLineHeight()+10), version, g, Graphics.LEFT);
			}else{
			     // The first frame with no version text only sets it, so the text appears from the
			     // next frame onward.
			     version="1.0.2";
			}
		

			// draw the small triangle in the bottom left corner
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0xFFA629);
			int x = 10;
			// Five lines of widths 11, 9, 7, 5, 3 from y=screenHeight-10 down to screenHeight-6
			// form a downward triangle centred at x=10.
			for (int i = 5; i > 0; i--)
			    g.drawLine(x - i, screenHeight - 5 - i, x + i, screenHeight - 5 - i);
	
	        if(Texts.hintText!=null){   
	    	    smallFont.selectPage(0xFFA629);
                // The app name sits 30 scaled pixels above centre, and the level hint for
                // selectedPage sits one small-font line below it.
                smallFont.drawText(screenWidth/2, (screenHeight/2)-30*screenHeight/320, texts[appNameKey], g, Graphics.HCENTER);            
                labelFont.selectPage(0xFFA629);
                labelFont.drawText(screenWidth/2, (screenHeight/2)-30*screenHeight/320+smallFont.getLineHeight(), Texts.levelHints[selectedPage], g, Graphics.HCENTER);            
	        }
			
	    	drawFooter(g);
	    	paintPopup(g);
		
	    }

	}
	
	public void drawPages(Graphics g) {
		drawScrollingBackdrop(g);
		smallFont.selectPage(0xFFA629);
		if(slideOffset==0){						
			// draw marquee text
		    paintMarquee(g,selectedItem);
		}else{
			// The clip keeps sliding labels between the arrows. On a 240-wide screen with 10-pixel
			// arrows it spans x 25..215, the same width given to the marquee.
			g.setClip(15+arrowWidth, 263*screenHeight/320, screenWidth-(15+arrowWidth)*2, smallFont.getLineHeight());
			if(slideOffset>0){
				// slideOffset is the slide offset of the label strip. It moves 5 toward zero each
				// frame and snaps to 0 once it is within 5, drawing the selected label alone for
				// that frame.
				slideOffset-=5;
				if(slideOffset<5){
					slideOffset=0;
					smallFont.drawText(screenWidth/2-5, 263*screenHeight/320, labels[selectedItem], g, Graphics.HCENTER);
					return;
				}
				// Neighbours wrap: left of the first label is the last one, and right of the last
				// is the first.
				if(selectedItem==0){
					smallFont.drawText(slideOffset-(60*screenWidth/240), 263*screenHeight/320, labels[labels.length-1], g, Graphics.HCENTER);
				}else{
					smallFont.drawText(slideOffset-(60*screenWidth/240), 263*screenHeight/320, labels[selectedItem-1], g, Graphics.HCENTER);					
				}
			}else if(slideOffset<0){
				slideOffset+=5;
				if(slideOffset>-5){
					slideOffset=0;					
					smallFont.drawText((screenWidth/2+5), 263*screenHeight/320, labels[selectedItem], g, Graphics.HCENTER);
					return;
				}
				if(selectedItem==labels.length-1){
					smallFont.drawText((screenWidth/2+(60*screenWidth/240))*2+slideOffset, 263*screenHeight/320, labels[0], g, Graphics.HCENTER);
				}else{
					smallFont.drawText((screenWidth/2+(60*screenWidth/240))*2+slideOffset, 263*screenHeight/320, labels[selectedItem+1], g, Graphics.HCENTER);										
				}
			}
	        smallFont.drawText(screenWidth/2 + (60*screenWidth/240)+slideOffset, 263*screenHeight/320, labels[selectedItem], g, Graphics.HCENTER);			
		}
        g.setClip(0,0,screenWidth,screenHeight);
	   
	}

	private void drawScrollingBackdrop(Graphics g){

		g.setClip(0, 0, screenWidth, screenHeight);
		
		if(arrowImages == null){ 
			return; 
		}
		if(arrowImages[0] != null && arrowImages[1] != null){ 
			int h=263*screenHeight/320;
			// the arrows bounce between 8 and 15 pixels from the screen edges
			arrowX+=arrowDirection;
		    // The direction flips as soon as arrowX leaves 8..15, then the clamp pulls it back.
		    // For example, arrowX 8 with direction -1 becomes 7, the direction turns to +1, and
		    // arrowX is clamped to 8.
		    arrowDirection=arrowX>=8 && arrowX<=15? arrowDirection:-arrowDirection;
			arrowX= arrowX<8?8:arrowX;
			arrowX= arrowX>15?15:arrowX;
			// The left arrow switches to the second image only while slideOffset is negative, and
			// the right arrow only while it is positive.
			Image l=slideOffset>=0?arrowImages[0]:arrowImages[1];
			Image r=slideOffset<=0?arrowImages[0]:arrowImages[1];
			g.drawRegion(l, 0, 0, arrowWidth, arrowHeight, Sprite.TRANS_NONE, arrowX, h, Graphics.TOP|Graphics.LEFT);
			g.drawRegion(r, 0, 0, arrowWidth, arrowHeight, Sprite.TRANS_MIRROR, screenWidth-arrowWidth-arrowX, h, Graphics.TOP|Graphics.LEFT);	
			return;
		}
	}

	public void drawResultScreen(Championship champ) {
		if (needsRedraw) {    		
			needsRedraw = false;
			bufferGraphics.setColor(0);
			bufferGraphics.setClip(0, 0, this.screenWidth, screenHeight);
			bufferGraphics.fillRect(0, 0, this.screenWidth, screenHeight);
			
			setTexts(texts[championshipTitleIndex],champ.name);			
			int ofs = 5*this.screenWidth/240;
			int y=topMargin+5*screenHeight/320;
			int wid = this.screenWidth;
			// Panel height is five label lines with 3 pixels spacing each, one small-font line,
			// and 28 scaled pixels.
			int hi = (labelFont.getLineHeight()+3)*5 + smallFont.getLineHeight() + 28*screenHeight/320;
			int hi2=screenHeight-(y+hi+5*screenHeight/320+bottomMargin);
			// The four layout heights always add up to screenHeight: top margin, upper panel plus
			// gap, the remainder, and bottom margin.
			layoutRects=new int[]{topMargin,hi+10*screenHeight/320,screenHeight-(hi+10*screenHeight/320)-topMargin-bottomMargin,bottomMargin};			

			Image portraitFrame = createPanelImage(wid, hi, bodyFont.getLineHeight()+5*screenHeight/320, true);
		    bufferGraphics.drawImage(portraitFrame, ofs, y, Graphics.TOP|Graphics.LEFT);
			bodyFont.selectPage(0xFFA629);    
			bodyFont.drawText(ofs+15*this.screenWidth/240, y+5*screenHeight/320,texts[sectionTitleIndex], bufferGraphics, Graphics.LEFT);			
			int yOfs2 = y+(smallFont.getLineHeight() + 15*screenHeight/320);
		    for (int x = 0; x < champ.eventCount; x++) {
		    	int iconTrack=champ.events[x].trackId;
		    	Track track = new Track(iconTrack,GameScreen.settings.language);
                labelFont.selectPage(0xFFFFFF);
                labelFont.drawText(ofs+15*this.screenWidth/240, yOfs2, track.trackName, bufferGraphics, Graphics.LEFT);
                yOfs2+=labelFont.getLineHeight()+1;
		    }
		    try {
				 // The extra image is loaded, drawn and released on every redraw.
				 icons[extraImageIndex]= Image.createImage("/"+extraImageIndex+".png");
			} catch (Exception e) {}
		    bufferGraphics.drawImage(icons[extraImageIndex],this.screenWidth,topMargin+5*screenHeight/320,Graphics.RIGHT|Graphics.TOP);
		    icons[extraImageIndex] =null;
		    
		    Image prizePanel = createPanelImage(this.screenWidth, hi2, 0, false);
		    bufferGraphics.drawImage(prizePanel, ofs, topMargin+hi+10*screenHeight/320, Graphics.TOP|Graphics.LEFT);
			setTitles(texts[LABEL_CONTINUE],texts[cardBackIndex]);			

			String[] currency = new String[] { "1st", "2nd", "3rd", "4th","5th","6th" }; 
			Award res = new Award(champ.awardId);			 
			String[] pots = { "0", "0", "0" };		
			if (res.popularity != null) {
	            pots = StringUtils.splitTrimmed(res.popularity, ',');
			}
			String[] pots2 = { "0", "0", "0" };
		 	if (res.bonus != null) {
				pots2 = StringUtils.splitTrimmed(res.bonus, ',');
		 	}
		 	String[] se = new String[2];
	 		se[0] = texts[columnRankIndex];
	 		se[1] = texts[columnBonusIndex];
 		
			// Table rows follow the number of popularity entries (3 by default), but cells come
			// only from the rank names and the bonus list. Missing bonus entries show "$0".
			String[][] tm = new String[pots.length][se.length];
			for (int i = 0; i < pots.length; i++) {
				tm[i][0] = currency[i];
				if (i < pots2.length) tm[i][1] = ("$" + pots2[i]);
				else tm[i][1] = "$0";
			}
			
            bodyFont.selectPage(0xFFFFFF);
            setupGrid(this.screenWidth-(15*this.screenWidth/240), hi2-(10*screenHeight/320), tm, se, null, new short[] { 296, 316 }, (byte) 1, bodyFont, -1);
            drawFooter(bufferGraphics);	        
		
		}
	}

	public void drawLevelCard(EventInfo event) {
		if (needsRedraw) {
			needsRedraw = false;
			
			int uSD=event.trackId;	        
	        Track sib = new Track(uSD,GameScreen.settings.language);
			bufferGraphics.setColor(0);			
			bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
			bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);		
	        
	        // In a quick race the title has no track name.
	        if(GameScreen.settings.quickRace){
	        	setTexts(texts[raceInfoTitleIndex],null);
	        }else{
	        	setTexts(texts[championshipTitleIndex],sib.trackName);
	        }
            int ofs=5*screenWidth/240;
            int y=topMargin+5*screenHeight/320;
            int height=116*screenHeight/320;
            int hi2=screenHeight-(y+height+5*screenHeight/320+bottomMargin);
			layoutRects=new int[]{topMargin,height+10*screenHeight/320,screenHeight-(height+10*screenHeight/320)-topMargin-bottomMargin,bottomMargin};			
		    bufferGraphics.drawImage(createPanelImage(screenWidth, height, 0, false), ofs, y, Graphics.TOP|Graphics.LEFT);
			
		    // the bar image holds three frames side by side, one per region
		    int imageW=icons[regionImageId].getWidth()/3;	
		    bufferGraphics.setClip(ofs+5*screenWidth/240, y+5*screenHeight/320, imageW, icons[regionImageId].getHeight());		    
	        // Shifting the image left by imageW*(region-1) puts the region's frame inside the
	        // one-frame clip. For example, a 90-pixel bar with region 3 is drawn 60 pixels left.
	        bufferGraphics.drawImage(icons[regionImageId], ofs+5*screenWidth/240-imageW*(sib.region-1), y+5*screenHeight/320, 20);
		    bufferGraphics.setClip(0, 0, screenWidth, screenHeight);

		    boxX=0;
			boxY=0;
		    String mL;	        
		    switch (sib.region) {
	            case 1:		    		
	            	mL=texts[regionTitle1Text];
		            break;
	            case 2:
	            	mL=texts[regionTitle2Text];
			    	break;
			    // Any region other than 1 or 2 uses the both-sides label.
			    default:
			    	mL=texts[regionTitle3Text];
		            break;
		    }
		    drawLabelRow(bufferGraphics, mL, null, 20*screenWidth/240, y+icons[regionImageId].getHeight()+10*screenHeight/320, sib.region-1);		

            int ofs2=5*screenWidth/240;
            Image imagePrtlt2=createPanelImage(screenWidth, hi2, 0, false);
		    bufferGraphics.drawImage(imagePrtlt2, ofs2, topMargin+height+10*screenHeight/320, Graphics.TOP|Graphics.LEFT);
			setTitles(texts[LABEL_CONTINUE],texts[cardBackIndex]);			
			
			String[] currency = new String[] { "1st", "2nd", "3rd", "4th","5th","6th" }; 			
			Award res = new Award(event.awardId);			 
			String[] pots = { "0", "0", "0", "0", "0", "0" };		
			if (res.reputation != null && res.reputation.length() > 0) {
	            pots = StringUtils.splitTrimmed(res.reputation, ',');
			}
			String[] pots2 = { "0", "0", "0", "0", "0", "0" };
		 	if (res.money != null && res.money.length() > 0) {
				pots2 = StringUtils.splitTrimmed(res.money, ',');
		 	}
		 	String[] se = new String[3];
	 		se[0] = texts[columnRankIndex];
	 		se[1] = texts[cardPrizeColumnIndex];
	 		se[2] = texts[scoreLabelIndex];
 		
			// This table always has six rows. Short money or reputation lists are padded with "$0"
			// and "0".
			String[][] tm = new String[currency.length][se.length];
			for (int i = 0; i < currency.length; i++) {
				tm[i][0] = currency[i];
				if (i < pots2.length) tm[i][1] = ("$" + pots2[i]);
				else tm[i][1] = "$0";
				if (i < pots.length) tm[i][2] = pots[i];
				else tm[i][2] = "0";
			}
			
            bodyFont.selectPage(0xFFFFFF);
            setupGrid(this.screenWidth-(15*this.screenWidth/240), hi2-(10*screenHeight/320), tm, se, null, new short[] { 276, 286, 306 }, (byte) 1, bodyFont, -1);
            drawFooter(bufferGraphics);	        
		
		}
	}
	public void endExit() {
        // Soft keys are reset and redrawn only while busy.
        if (isBusy) {
            confirmed = false;
            pressState = 0;
            drawFooter(bufferGraphics);
        }
    }


	public void paintLevelTable(Graphics gG) {
		// The layout is authored for 240x320 and scaled with integer division. On a 176x208
		// screen, 5 * 176 / 240 = 3 and 91 * 208 / 320 = 59.
		int headerX = 5 * screenWidth / 240;
		int headerY = topMargin + 5 * screenHeight / 320;
		int headerHeight = 91 * screenHeight / 320;
		int sidePanelHeight = screenHeight - (headerY + headerHeight + 5 * screenHeight / 320 + bottomMargin);
		// The first call after needsRedraw is set paints the static layout into bufferGraphics.
		// Later calls paint only the moving parts onto gG.
		if(needsRedraw) {
			needsRedraw = false;
			// The four heights are top margin, header band, remaining body and bottom margin, and
			// they always add up to screenHeight.
			layoutRects = new int[] {topMargin, headerHeight + 10 * screenHeight / 320, screenHeight - (headerHeight + 10 * screenHeight / 320) - topMargin - bottomMargin, bottomMargin};
			bufferGraphics.setClip(0,0, screenWidth, screenHeight);
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
			setTexts(texts[teamLevelTitleIndex], texts[chooseHintIndex]);
			setTitles(texts[buyKeyIndex], texts[TEXT_BACK]);
			bufferGraphics.drawImage(createPanelImage(screenWidth, headerHeight, 0, true), headerX, headerY, Graphics.TOP|Graphics.LEFT);
			labelFont.selectPage(0xffae29);    // Orange
			labelFont.drawTextLine(centerX, headerY + 10 * screenHeight / 320, texts[mainTextIndex], bufferGraphics, screenWidth - 45 * screenWidth / 240, headerHeight, 1);
			bufferGraphics.drawImage(createPanelImage(screenWidth, sidePanelHeight, 0, false), headerX,
					headerY + headerHeight + 5 * screenHeight / 320, Graphics.TOP|Graphics.LEFT);
			String[] headers = new String[]{texts[firstColumnKeyIndex], texts[secondColumnKeyIndex]};
			String[][] cells = new String[levelNames.length][headers.length];
			for(int i = 0; i < levelNames.length; i++) {
				cells[i][0] = levelNames[i];
				// levelValues needs at least as many entries as levelNames.
				cells[i][1] = new StringBuffer().append("$").append(GameScreen.settings.levelValues[i]).toString();
			}
			bodyFont.selectPage(0xffffff);    // White
			setupGrid(screenWidth - 15 * screenWidth / 240, sidePanelHeight - 10 * screenHeight / 320, cells, headers,
					new StringBuffer().append(texts[balanceLabelIndex]).append(": $").append(playerData.money - playerData.pendingCost).toString(), new short[]{306, 306}, (byte) 2, bodyFont, -1);
			drawFooter(bufferGraphics);
		} else {
			paintGrid(gG, headerX + 5 * screenWidth / 240, headerY + headerHeight + 10 * screenHeight / 320);
			drawHeader(gG);
		}		
	}

	public void paintChampionshipGrid(Graphics gG) {	

		if (gridCells == null) {
			return;
		}
		Championship theCell = gridCells[selectedRow][cursorColumn];

		short cellNameWidth = bodyFont.getTextWidth(theCell.name, true);

		int xPadding = 5 * screenWidth / 240;
		int yPadding = this.topMargin + 5 * screenHeight / 320;
		int columnWidth = (screenWidth - 15 * screenWidth / 240) / 6;
		int headerHeight = (this.labelFont.getLineHeight() + 2) * 8;
		int headerY = headerHeight + 20 * screenHeight / 320;
		int sidePanelHeight = screenHeight - (yPadding + headerHeight + 15 * screenHeight / 320 + bottomMargin);
		// The lower panel holds the column header row plus three grid rows.
		int rowHeight = (sidePanelHeight - 10 * screenHeight / 320) / 4;

		if(needsRedraw) {
			needsRedraw = false;
			// These four heights also add up to screenHeight.
			layoutRects = new int[] {topMargin, screenHeight - sidePanelHeight - topMargin - bottomMargin, sidePanelHeight, bottomMargin};
			bufferGraphics.setClip(0,0, screenWidth, screenHeight);
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
			setTexts(texts[detailTitleKeyIndex], texts[chooseHintIndex]);
			bufferGraphics.drawImage(createPanelImage(screenWidth, headerHeight + 10 * screenHeight / 320, 0, false), xPadding, yPadding, Graphics.TOP|Graphics.LEFT);
			int innerX = xPadding + 5 * screenWidth / 240;
			int innerY = yPadding + 5 * screenHeight / 320;
			bufferGraphics.setColor(0x282828);
			bufferGraphics.fillRoundRect(innerX, innerY + this.smallFont.getLineHeight(), screenWidth - 15 * screenWidth / 240, headerHeight / 2 - this.smallFont.getLineHeight(), 5, 5);
			bufferGraphics.fillRoundRect(innerX, headerHeight / 2 + innerY + this.smallFont.getLineHeight(), screenWidth - 15 * screenWidth / 240, headerHeight / 2 - this.smallFont.getLineHeight(), 5, 5);
			this.bodyFont.selectPage(0xffae29);    // Orange
			// Names too wide for the panel are scrolled in the update pass instead
			if (cellNameWidth <= screenWidth * 2 / 3) {
				this.bodyFont.drawText(innerX + 5 * screenWidth / 240, innerY, theCell.name, this.bufferGraphics, 4);
			}
			this.bodyFont.drawText(innerX + 5 * screenWidth / 240, innerY + 5 * screenHeight / 320 + (headerHeight >> 1), texts[detailKeyIndex], this.bufferGraphics, 4);
			this.labelFont.selectPage(0x9a9a9a);    // Gray
			Award award = new Award(theCell.awardId);
			if (award.bonus != null) {
				String[] prizeValues = StringUtils.splitTrimmed(award.bonus, ',');
				for (int i = 0; i < prizeValues.length; i++) {
					// Prize lines are numbered from 0.
					this.labelFont.drawText(innerX + 12 * screenWidth / 240, innerY + 5 * screenHeight / 320 + this.labelFont.getLineHeight() * (i + 1), new StringBuffer().append(texts[columnTypeIndex]).append(" ").append(i).append(" :").toString(), this.bufferGraphics, 4);
					this.labelFont.drawText(innerX + centerX + 5 * screenWidth / 240, innerY + 5 * screenHeight / 320 + this.labelFont.getLineHeight() * (i + 1), new StringBuffer().append("$").append(prizeValues[i]).toString(), this.bufferGraphics, 4);
				}
			}
			int y = this.topMargin + 5 * screenHeight / 320;
			// theCell.opponents must have at least period entries.
			cellTexts = new String[theCell.eventCount];
			Track track;
			for (int i = 0; i < theCell.eventCount; i++) {
				int regionLevel = theCell.events[i].trackId;
				track = new Track(regionLevel, LevelData.language);
				cellTexts[i] = track.trackName;
			}
			// Longer lists are scrolled in the update pass instead
			if (theCell.eventCount < 4) {
				for (int i = 0; i < theCell.eventCount; i++) {
					this.labelFont.drawText(innerX + 8 * screenWidth / 240, headerHeight / 2 + y + 10 * screenHeight / 320 + this.labelFont.getLineHeight() * (i + 1), cellTexts[i], this.bufferGraphics, 4);
				}
			}
			int panelX = 5 * screenWidth / 240;
			int panelY = this.topMargin + 20 * screenHeight / 320 + headerHeight;
			bufferGraphics.setClip(0,0, screenWidth, screenHeight);
			bufferGraphics.drawImage(createPanelImage(screenWidth, sidePanelHeight, 0, false), panelX, panelY, Graphics.TOP|Graphics.LEFT);
			bufferGraphics.setColor(0x4d4d4d);
			int tableTop = this.topMargin + 5 * screenHeight / 320;
			int tableCenterX = centerX + 2 * screenWidth / 240;
			int tableY = tableTop + headerY;
			bufferGraphics.fillRect(tableCenterX - 3 * columnWidth, tableY, columnWidth * 6, this.bodyFont.getLineHeight() + 2);
			// At most three rows are shown at once.
			int rowCount = this.gridCells.length > 2 ? 3 : this.gridCells.length;
			for (int i = 0; i < columnWidth * 6; i++) {
				// The blend percent runs from 0 to 99 across the six columns. With columnWidth 35,
				// pixel 105 gives 50.
				bufferGraphics.setColor(ColorBlender.blendColor(0xb0b0b0, 0x353535, i * 100 / columnWidth / 6));
				bufferGraphics.fillRect(tableCenterX - 3 * columnWidth + i, tableY + rowHeight, 1, rowHeight * rowCount);
			}
			bufferGraphics.setColor(0);
			for (int i = 0; i < 6; i++) {
				this.bodyFont.drawText(tableCenterX + columnWidth * (i - 3) + (columnWidth >> 1), tableY + 1, new StringBuffer().append(i * 2 + 1).append("-").append(i * 2 + 2).toString(), this.bufferGraphics, 1);
				bufferGraphics.drawRoundRect(tableCenterX + columnWidth * (i - 3), tableY - 1, columnWidth - 1, this.bodyFont.getLineHeight() + 2, 3, 3);
			}
			for (int i = 1; i < 5; i++) {
				bufferGraphics.fillRect(tableCenterX - columnWidth * 3, tableY + rowHeight * i, columnWidth * 6, 1);
			}
			bufferGraphics.setColor(0);
			bufferGraphics.drawRoundRect(tableCenterX - columnWidth * 3, tableY + rowHeight, columnWidth * 6 - 1, rowHeight * 3, 3, 3);
			bufferGraphics.drawRoundRect(tableCenterX - columnWidth * 3, tableY + rowHeight, columnWidth * 6 - 2, rowHeight * 3, 3, 3);
			int gridX = centerX + 2 * screenWidth / 240;
			int gridTop = this.topMargin + 5 * screenHeight / 320;
			int rowsY = gridTop;
			bufferGraphics.setColor(0xf35100);
			// With more than three rows, the rows are shifted so the selected one stays visible
			if (this.gridCells.length > 3) {
				rowsY += (1 - selectedRow) * rowHeight;
			}
			bufferGraphics.setClip(centerX - 3 * columnWidth, gridTop + headerY + rowHeight, 6 * columnWidth, rowHeight * 3);
			int highlightY;
			// This slot choice must match the one in the update pass, or the animated highlight
			// leaves the painted bar.
			if (selectedRow == 0) {
				highlightY = gridTop + rowHeight;
				if (this.gridCells.length > 3) {
					rowsY -= rowHeight;
				}
			} else if (selectedRow > this.gridCells.length - 2 && this.gridCells.length > 2) {
				highlightY = gridTop + 3 * rowHeight;
				if (this.gridCells.length > 3) {
					rowsY += rowHeight;
				}
			} else {
				highlightY = gridTop + 2 * rowHeight;
			}
			bufferGraphics.fillRect(gridX - 3 * columnWidth, highlightY + headerY + 1, columnWidth * 6, rowHeight - 1);
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(gridX - columnWidth * 3, rowsY + headerY + rowHeight, 1, this.gridCells.length * rowHeight);
			for (int i = 0; i < this.gridCells.length; i++) {
				int colCount = 0;
				for (int count = 0; count < this.gridCells[i].length; count++) {
					// A separator is drawn at the end of each cell, at the running sum of periods.
					colCount += this.gridCells[i][count].eventCount;
					bufferGraphics.fillRect(gridX + columnWidth * (colCount - 3) - 1, rowsY + headerY + rowHeight * (i + 1), 2, rowHeight);
					bufferGraphics.fillRect(gridX + columnWidth * (colCount - 3) - 2, rowsY + headerY + rowHeight * (i + 1) + 1, 4, 1);
					bufferGraphics.fillRect(gridX + columnWidth * (colCount - 3) - 2, rowsY + headerY + rowHeight * (i + 2) - 1, 4, 1);
				}
				bufferGraphics.fillRect(gridX - columnWidth * 3, rowsY + headerY + rowHeight * (i + 1) + 1, 2, 1);
				bufferGraphics.fillRect(gridX - columnWidth * 3, rowsY + headerY + rowHeight * (i + 2) - 1, 2, 1);
			}
			bufferGraphics.setClip(0, 0, screenWidth, screenHeight);	
			int top = this.topMargin;
			bufferGraphics.setColor(0x353535);
			// The triangles mark rows hidden above or below the three-row window.
			if (playerData.ownsCar) {
				int i;
				if (selectedRow > 1) {
					for (i = 0; i < 5; i++) {
						bufferGraphics.drawLine(centerX - i, top - 1 + headerHeight + 20 * screenHeight / 320 + rowHeight + i, centerX + i, top - 1 + headerHeight + 20 * screenHeight / 320 + rowHeight + i);
					}
				}
				if (selectedRow < this.gridCells.length - 2) {
					for (i = 0; i < 5; i++) {
						bufferGraphics.drawLine(centerX - i, top + 1 + headerHeight + 30 * screenHeight / 320 + (rowHeight << 2) - i, centerX + i, top + 1 + headerHeight + 30 * screenHeight / 320 + (rowHeight << 2) - i);
					}
				}
			}
			setTitles(texts[LABEL_PROMPT],"");
			highlightPng = new PngResource("/" + highlightIconIndex + ".png");
			highlightPng.fadePaletteTo(0, 0xf35100, 10);
			drawFooter(bufferGraphics);
			return;			
		}
		int x = 5 * screenWidth / 240;
		int y = this.topMargin + 5 * screenHeight / 320;
		gG.drawImage(background, 0, 0, Graphics.TOP|Graphics.LEFT);	
		drawHeader(gG);

		int marqueeStart = 8 + cellNameWidth;
		if (scrollTicks == 0) {
			scrollTicks = cellNameWidth << 3;
		}
		this.bodyFont.selectPage(0xffae29);    // Orange
		if (cellNameWidth > screenWidth * 2 / 3) {
			gG.setClip(x + 10 * screenWidth / 240, y + 3, screenWidth, 16);
			// The name moves one pixel every 8 frames and wraps every 2 * cellNameWidth pixels.
			// scrollTicks starts at cellNameWidth << 3, so the first frame draws the name at x +
			// 8.
			this.bodyFont.drawText(x + marqueeStart - (scrollTicks >> 3) % (cellNameWidth << 1), y + 3, theCell.name, gG, 4);
			gG.setClip(0,0, screenWidth, screenHeight);
		}
		if (theCell.eventCount > 3) {
			this.labelFont.selectPage(0x9a9a9a);    // Gray
			gG.setClip(x + 10 * screenWidth / 240, y + headerHeight / 2 + 10 * screenHeight / 320 + this.labelFont.getLineHeight(), screenWidth, this.labelFont.getLineHeight() * 3);
			for (int i = 0; i < theCell.eventCount; i++) {
				// The list moves one pixel every 8 frames and restarts after 80 pixels, and the
				// clip shows three lines.
				this.labelFont.drawText(x + 10 * screenWidth / 240, y + headerHeight + this.labelFont.getLineHeight() * i - (scrollTicks >> 3) % (80), cellTexts[i], gG, 4);
			}
		}
		// headerImage is rebuilt only when highlightPng reports a change, and the fade is
		// requested again after each rebuild.
		if (highlightPng.isDirty()) {
			gG.setClip(0,0, screenWidth, screenHeight);
			headerImage = highlightPng.toImage();
			highlightPng.fadePaletteTo(0, 0xf35100, 10);
		}
		int highlightY;
		if (selectedRow == 0) {
			highlightY = y + rowHeight;
		} else if (selectedRow > this.gridCells.length - 2 && this.gridCells.length > 2) {
			highlightY = y + 3 * rowHeight;
		} else {
			highlightY = y + 2 * rowHeight;
		}
		int columnOffset = 0;
		// columnOffset is the first column of the selected cell. For example, periods {2, 3, 1}
		// with cursorColumn 2 give 5.
		for (int i = 0; i < cursorColumn; ++i) {
			columnOffset += this.gridCells[selectedRow][i].eventCount;
		}
		// A cell covers period columns starting at columnOffset. The highlight is drawn
		// left-anchored in the cell's first column unless the cell is exactly two wide. It is
		// drawn right-anchored over the last two columns when the cell is wider than one. Period 1
		// uses only the first draw, period 2 only the second, and period 3 both.
		if (this.gridCells[selectedRow][cursorColumn].eventCount != 2) {
			gG.setClip(centerX + (columnOffset - 3) * columnWidth + 4, highlightY + headerY + 1, columnWidth - 4, rowHeight - 1);
			gG.drawImage(headerImage, centerX + (columnOffset - 3) * columnWidth, highlightY + headerY, Graphics.TOP|Graphics.LEFT);
		}
		if (this.gridCells[selectedRow][cursorColumn].eventCount > 1) {
			gG.setClip(centerX + (columnOffset + this.gridCells[selectedRow][cursorColumn].eventCount - 5) * columnWidth + 4, highlightY + headerY + 1, (columnWidth << 1) - 3, rowHeight - 1);
			gG.drawImage(headerImage, centerX + (columnOffset + this.gridCells[selectedRow][cursorColumn].eventCount - 3) * columnWidth, highlightY + headerY, Graphics.TOP|Graphics.RIGHT);
		}
		++scrollTicks;		
	}

	/**
	 * Releases cached images, fonts, player data and static caches.
	 */
	public void releaseResources() {
		// The icons array itself is kept, and only its entries are cleared.
		for (int _i = 0; _i < icons.length; _i++) {
			icons[_i] = null;
		}		
		background = null;
		career = null;
		bodyFont = labelFont = smallFont = null;
		playerData = null;
		cellFades = null;
		labels = null;
		cachedNames = cachedLabels = null;
		cachedIds = trackGroups = null;
		instance = null;		
		teamOffers = null;
		cars = null;
		carOwned = null;
		layoutRects = null;
		
		PngResource.releaseCrcTable();
	}
	

	public void setupGrid(int width, int height, String[][] cells, String[] headers, String marqueeText, short[] columns, byte autoScroll, BitmapFont font, int startRow) {
		this.gridWidth = width;
		this.gridHeight = height;
		// gridRowCount counts whole rows of height largeGap + rowGap. contentTop is half the
		// leftover space, raised to the next even number. For example, height 150 with a row pitch
		// of 20 gives 7 rows, a leftover of 10, half of 5, and contentTop 6.
		this.gridRowCount = this.gridHeight / (largeGap + rowGap);
		contentTop = this.gridHeight % (largeGap + rowGap) / 2;
		{
			if (contentTop % 2 == 0) {
				contentTop += 2;
			} else {
				++contentTop;
			}
		}
		cellValues = cells;
		columnTitles = headers;
		footerText = marqueeText;
		scrollMode = autoScroll;
		gridFont = font;
		firstVisibleRow = 0;
		scrollIndex = 0;
		columnWidths = new short[columns.length];
		columnAlignments = new int[columns.length];
		// Each column spec holds the alignment in its high byte and the width percentage in its low byte
		for (int i = 0; i < columns.length; i++) {
			short column = columns[i];
			// The codes map to the Graphics anchors passed to drawText: 1 stays HCENTER, 16
			// becomes RIGHT (8), and anything else becomes LEFT (4).
			switch(column >> 8 & 0xff) {
			case 1:
				columnAlignments[i] = 1;
				break;
			case 16:
				columnAlignments[i] = 8;
				break;
			default:
				columnAlignments[i] = 4;
			break;
			}
			// Every column but the last loses 2 pixels. For example, width 225 at 50 percent gives
			// 110 and then 112.
			if (i != columns.length - 1) {
				columnWidths[i] = (short) (this.gridWidth * (byte) (column & 0xff) / 100  - 2);
			} else {
				columnWidths[i] = (short) (this.gridWidth * (byte) (column & 0xff) / 100);
			}
		}
		gridChanged = true;
		selectedIndex = startRow;
	}

	public void paintGrid(Graphics gG,int x, int y) {
		if (gridChanged) {
			gridChanged = false;
			int yPosition = y + contentTop;

			if (footerText == null) {
				visibleRows = gridRowCount - 1;
			} else {
				visibleRows = gridRowCount - 2;
			}

			// Row 0 gets the column titles. The last row becomes a full-width footer with a
			// marquee when footerText is set. Every other row gets an empty box per column.
			for (int i = 0; i < gridRowCount; ++i) {
				if (i != 0 && (i != gridRowCount - 1 || footerText == null)) {
					bufferGraphics.setColor(0x333333);
					boxX = x;
					for (int j = 0; j < columnWidths.length; j++) {
						bufferGraphics.fillRoundRect(x, yPosition, columnWidths[j], largeGap, 5, 5);
						x += columnWidths[j] + columnGap;
					}
					x = boxX;
				} else {
					bufferGraphics.setColor(0x2222222);
					if (i == 0) {
						boxX = x;
						for (int j = 0; j < columnWidths.length; j++) {
							bufferGraphics.fillRoundRect(x, yPosition, columnWidths[j], largeGap, 5, 5);
							x += columnWidths[j] + columnGap;
						}
						x = boxX;
					} else {
						bufferGraphics.fillRoundRect(x, yPosition, gridWidth, largeGap, 5, 5);
					}
					boxX = x;
					boxY = yPosition;
					int yMidPoint = yPosition + (largeGap - gridFont.getLineHeight()) / 2;
					if (i == 0) {
						gridFont.selectPage(0x797979);    // Gray
						for (int j = 0; j < columnWidths.length; j++) {
							gridFont.drawText(x + columnWidths[j] / 2, yMidPoint, columnTitles[j], bufferGraphics, 1);
							x += columnWidths[j] + columnGap;
						}
					} else {
						if (!headerDrawn) {
							initMarquee(new String[] {footerText}, new int[] {screenWidth / 2}, new int[] {yMidPoint - 2}, new int[] {gridWidth - 6},
									labelFont, new int[] {0xffae29});
						}
					}
					x = boxX;
					yPosition = boxY;
				}
				yPosition += largeGap + rowGap;
			}
		} else {
			gG.drawImage(background, 0, 0, Graphics.TOP|Graphics.LEFT);
			if (footerText != null && menuState == 6) {
				paintMarquee(gG, 0);
			}
			// Scroll arrows above and below the rows
			if (cellValues.length - 1 >= visibleRows) {
				loadImage(arrowIconIndex);
				boxWidth = icons[arrowIconIndex].getWidth();
				boxHeight = icons[arrowIconIndex].getHeight() / 2;
				if (scrollIndex > 0) {
					gG.drawRegion(icons[arrowIconIndex], 0, 0, boxWidth, boxHeight, 0, x + gridWidth / 2, y + contentTop / 2, Graphics.HCENTER | Graphics.BOTTOM);
				}
				// In mode 1, scrollIndex is the first visible row. In mode 2, it is the selected
				// row and firstVisibleRow is the first visible row.
				if ((scrollMode == 1 && cellValues.length - 1 - scrollIndex - visibleRows >= 0) || (scrollMode == 2 && cellValues.length - 1 - scrollIndex > 0)) {
					gG.drawRegion(icons[arrowIconIndex], 0, boxHeight, boxWidth, boxHeight, 0, x + gridWidth / 2, y + gridHeight - contentTop / 2, Graphics.HCENTER | Graphics.TOP);
				}
			}
			int i = y + (contentTop + largeGap + rowGap);
			for (int j = 0; j < visibleRows && j < cellValues.length; j++) {
				boxX = x;
				boxY = i;
				int yMidPoint = i + (largeGap - gridFont.getLineHeight()) / 2;
				if (selectedIndex == j + scrollIndex) {
					gridFont.selectPage(0xffae29);    // Orange
				} else {
					gridFont.selectPage(0xffffff);    // White
				}
				for (int k = 0; k < columnWidths.length; k++) {
					int xAlignment;
					switch(columnAlignments[k]) {
					case 1:
						xAlignment = columnWidths[k] / 2;
						break;
					case 8:
						xAlignment = columnWidths[k] - 2;
						break;
					default:
						xAlignment = 2;
					break;
					}
					if (scrollMode == 1) {
						gridFont.drawText(x + xAlignment, yMidPoint, cellValues[j + scrollIndex][k], gG, columnAlignments[k]);
					} else if (scrollMode == 2) {
						// In mode 2, the selected row gets the highlight bar and black text.
						if (j == (scrollIndex - firstVisibleRow)) {
							loadImage(highlightIconIndex);
							gG.setClip(x, boxY, columnWidths[k], largeGap);
							gG.setColor(0xfa8d00);
							gG.fillRoundRect(x, boxY, columnWidths[k], largeGap, 5, 5);
							gG.drawImage(icons[highlightIconIndex], x + columnWidths[k], boxY, Graphics.RIGHT|Graphics.TOP);
							gG.setClip(0, 0, screenWidth, screenHeight);
							gridFont.selectPage(0);
						} else {
							gridFont.selectPage(0xffffff);    // White
						}
						gridFont.drawText(x + xAlignment, yMidPoint, cellValues[j + firstVisibleRow][k], gG, columnAlignments[k]);
					}
					x += columnWidths[k] + columnGap;
				}
				x = boxX;
				i = boxY + (largeGap + rowGap);
			}	
			// Fill the remaining visible rows with placeholders
			if (cellValues.length - 1 < visibleRows) {
				boxX = x;
				boxY = i;
				int yMidPoint = i + (largeGap - gridFont.getLineHeight()) / 2;
				gridFont.selectPage(0xffffff);    // White
				for (int i2 = cellValues.length; i2 < visibleRows; i2++) {
					for (int j2 = 0; j2 < columnWidths.length; j2++) {
						int xAlignment;
						switch(columnAlignments[j2]) {
						case 1:
							xAlignment = columnWidths[j2] / 2;
							break;
						case 8:
							xAlignment = columnWidths[j2] - 2;
							break;
						default:
							xAlignment = 2;
						break;
						}
						gridFont.drawText(x + xAlignment, yMidPoint, "--", gG, columnAlignments[j2]);
						x += columnWidths[j2] + columnGap;
					}
					x = boxX;
					yMidPoint += largeGap + rowGap;
				}
			}
		}		
	}

	/**
	 * Returns the selected row when mode 2 sees key 65568, and -1 otherwise. Key 8196 moves
	 * towards the start and 33024 towards the end.
	 */
	public int handleScrollKeys() {
		if (scrollMode == 1) {
			if (GameScreen.keys(8196, 1)) {
				if (scrollIndex > 0) {
					scrollIndex--;
				}
			} else if (GameScreen.keys(33024, 1)) {
				// With fewer rows than fit, there is nothing to scroll. Otherwise, scrollIndex
				// stays within 0 to cellValues.length - visibleRows.
				if (cellValues.length < visibleRows) {
					 return -1;
				}
				if (scrollIndex < cellValues.length - visibleRows) {
					scrollIndex++;
				}
			}
		} else {
			if (GameScreen.keys(65568, 1)) {
				return scrollIndex;
			}
			if (GameScreen.keys(8196, 1)) {
				if (scrollIndex > 0) {
					scrollIndex--;
					// These adjustments keep firstVisibleRow <= scrollIndex < firstVisibleRow + visibleRows.
					if (scrollIndex < firstVisibleRow) {
						firstVisibleRow--;
					}
				}
			} else if (GameScreen.keys(33024, 1)) {
				if (scrollIndex < cellValues.length - 1) {
					scrollIndex++;
					if (scrollIndex >= firstVisibleRow + visibleRows) {
						firstVisibleRow++;
					}
				}
			}		
		}
		return -1;
	}

		
	public void saveSettings() {				
		// The record is stored as "savedTime,savedCount", the format loadSettings parses.
		RecordStoreUtil.saveString("RDO_CommonData", new StringBuffer().append(Track.unlockMask).append(",").append(Car.unlockMask).toString());
	}

	public void loadSettings() {
		String str = RecordStoreUtil.readString("RDO_CommonData", null);
		// A missing record leaves the current values unchanged. A malformed number throws
		// NumberFormatException, which is not caught here.
		if (str != null) {
			String[] values = StringUtils.splitTrimmed(str, (','));
			Track.unlockMask = Long.parseLong(values[0]);
			Car.unlockMask = Integer.parseInt(values[1]);
		}
	}


    /**
     * Runs over two calls. With subState 2 it repaints the view and moves on to 3. With subState 3
     * it sets up the slide. newState 0 slides in (state 4), 1 slides out (state 5); any other
     * value is stored unchanged. layoutRects needs at least 3 entries: top strip, middle slices,
     * bottom strip.
     */
    private void prepareScroll(int newState) {
        if (subState == 2) {
            updateView();
            subState = 3;
        } else if (subState == 3) {
            menuState = newState;
            // The distance a slice travels: 240 - 5 = 235 px at width 240. The top strip starts at
            // -235 + 10 = -225.
            scrollDistance = screenWidth - (5 * screenWidth / 240);
            sliceOffsets = new int[layoutRects.length];
            slicePhases = new int[layoutRects.length];
            for (int i = 0; i < layoutRects.length; i++) {
                slicePhases[i] = 0;
            }
            if (menuState == 0) {
                sliceOffsets[0] = -scrollDistance + (10 * screenWidth / 240);
                sliceOffsets[1] = scrollDistance;
                sliceOffsets[(layoutRects.length - 1)] = scrollDistance;
                for (int i = 2; i < layoutRects.length - 1; i++) {
                    sliceOffsets[i] = scrollDistance;
                }
                menuState = 4;
            } else if (menuState == 1) {
                sliceOffsets[(layoutRects.length - 1)] = 0;
                menuState = 5;
            }
            // sliceTops[i] is the sum of layoutRects[0..i], which is the y of slice i+1. For
            // {30,40,40,50} it is {30,70}, so slice 1 starts at y 30 and slice 2 at y 70.
            sliceTops = new int[layoutRects.length - 2];
            sliceTops[0] = layoutRects[0];
            for (int i = 1; i < sliceTops.length; i++) {
                sliceTops[i] = sliceTops[i - 1] + layoutRects[i];
            }
            // Pixels per frame for the strips, scaled from 15 at width 240.
            slideStep = 15 * screenWidth / 240;
        }
    }

    /**
     * Draws one frame of the slide on a black screen. The top strip moves vertically, the middle
     * slices horizontally, and the bottom strip is clipped at its buffer position plus its offset.
     */
    public void paintTransition(Graphics gfx) {
        gfx.setClip(0, 0, screenWidth, screenHeight);
        gfx.setColor(0);
        gfx.fillRect(0, 0, screenWidth, screenHeight);
        if (menuState == 4) {
            sliceOffsets[0] += slideStep;
            if (sliceOffsets[0] >= 0) {
                sliceOffsets[0] = 0;
            }
            // The top strip is only drawn once some of it can be on screen.
            if (sliceOffsets[0] >= -layoutRects[0]) {
                gfx.setClip(0, sliceOffsets[0], screenWidth, layoutRects[0]);
                gfx.drawImage(background, 0, sliceOffsets[0], 20);
            }
            for (int i = 1; i < layoutRects.length - 1; i++) {
                paintSlice(gfx, i);
            }
            sliceOffsets[(layoutRects.length - 1)] -= slideStep;
            if (sliceOffsets[(layoutRects.length - 1)] <= 0) {
                sliceOffsets[(layoutRects.length - 1)] = 0;
            }
            gfx.setClip(0, screenHeight - layoutRects[(layoutRects.length - 1)] + sliceOffsets[(layoutRects.length - 1)], screenWidth, layoutRects[(layoutRects.length - 1)]);
            gfx.drawImage(background, 0, sliceOffsets[(layoutRects.length - 1)], 20);
            // The last middle slice is the one tested. The slide-in ends only after it has bounced
            // (phase 2) and settled back at 0.
            if (slicePhases[(layoutRects.length - 2)] == 2 && sliceOffsets[(layoutRects.length - 2)] == 0) {
                menuState = 6;
                needsRedraw = true;
                slicePhases = null;
                subState = 0;
                gridChanged = true;
            }
        } else if (menuState == 5) {
            sliceOffsets[0] -= slideStep;
            if (sliceOffsets[0] <= 0) {
                gfx.setClip(0, sliceOffsets[0], screenWidth, layoutRects[0]);
                gfx.drawImage(background, 0, sliceOffsets[0], 20);
            }
            for (int i = 1; i < layoutRects.length - 1; i++) {
                paintSlice(gfx, i);
            }
            sliceOffsets[(layoutRects.length - 1)] += slideStep;
            gfx.setClip(0, screenHeight - layoutRects[(layoutRects.length - 1)] + sliceOffsets[(layoutRects.length - 1)], screenWidth, layoutRects[(layoutRects.length - 1)]);
            gfx.drawImage(background, 0, sliceOffsets[(layoutRects.length - 1)], 20);
            // Slide-out ends when the top strip has moved a full scrollDistance up. subState is
            // left at 3, which the input handlers use to act on pendingAction.
            if (sliceOffsets[0] <= -scrollDistance) {
                menuState = 7;
                needsRedraw = true;
                gridChanged = true;
                clearMarquee();
            }
        }
    }

    /**
     * Moves and draws one middle slice i of the buffered screen. slicePhases[i] is its phase: 0 =
     * sliding, 1 = landed and bouncing out, 2 = settling back to 0.
     */
    public void paintSlice(Graphics gfx, int i) {
        if (slicePhases[i] == 0) {
            if (menuState == 4) {
                // The step shrinks with the slice index, so upper slices arrive first. At width
                // 240, slice 1 moves 30 px per frame, slice 2 moves 20 and slice 3 moves 10.
                sliceOffsets[i] -= slideStep + (25 * screenWidth / 240 - i * 10 * screenWidth / 240);
            } else if (menuState == 5) {
                sliceOffsets[i] += slideStep + (25 * screenWidth / 240 - i * 10 * screenWidth / 240);
            }
        } else if (sliceOffsets[i] > slideStep || slicePhases[i] != 1) {
            sliceOffsets[i] -= slideStep / 2;
            if (sliceOffsets[i] <= 0) {
                sliceOffsets[i] = 0;
            }
        } else {
            sliceOffsets[i] += slideStep / 3;
            if (sliceOffsets[i] >= slideStep) {
                slicePhases[i] = 2;
            }
        }
        // The clip starts at the slice's current x offset. The black fill then only clears the
        // strip the slice now covers, and the buffer is drawn shifted by the same offset.
        gfx.setClip(sliceOffsets[i], sliceTops[i - 1], screenWidth, layoutRects[i]);
        gfx.setColor(0);
        gfx.fillRect(0, 0, screenWidth, screenHeight);
        gfx.drawImage(background, sliceOffsets[i], 0, 20);
        // Checked after drawing, so an overshooting frame is shown once at its negative offset
        // before the slice snaps to 0 and starts its bounce.
        if (sliceOffsets[i] <= 0 && slicePhases[i] == 0) {
            slicePhases[i] = 1;
            sliceOffsets[i] = 0;
        }
    }

    /**
     * Requests -1 (enter) and -2 (leave) become states 2 and 3. Each later call moves one step:
     * subState 1 to 2, then prepareScroll twice, so the slide starts on the fourth call.
     */
    public void advanceTransition() {
        if (menuState == -1) {
            subState = 1;
            menuState = 2;
        } else if (menuState == -2) {
            subState = 1;
            menuState = 3;
        } else if (menuState == 2) {
            if (subState == 1) {
                subState = 2;
                // Entering flags a rebuild so the new screen is drawn into the buffer. Leaving
                // keeps the current buffer, so the screen on show is what slides out.
                needsRedraw = true;
                updateView();
                return;
            }
            updateView();
            prepareScroll(0);
        } else if (menuState == 3) {
            if (subState == 1) {
                subState = 2;
                updateView();
                return;
            }
            updateView();
            prepareScroll(1);
        }
    }

    /**
     * pendingAction -1 makes the post-slide step skip the state change.
     */
    private void handleBackInput() {
        if (GameScreen.keys(2621440, 1)) {
            pendingAction = -1;
            menuState = -2;
        }
    }

    public void updateView() {
        // With a scene whose kind is not 1 or 3, only its overlay is painted, and only while the
        // scene is visible.
        if (GameScreen.getInstance().scene != null && GameScreen.getInstance().scene.screenState != 1 && GameScreen.getInstance().scene.screenState != 3) {
            if (GameScreen.getInstance().scene.pauseRequested) {
                paintOverlay(bufferGraphics, GameScreen.getInstance().board.placements);
            }
            return;
        }
        switch (GameScreen.getInstance().state) {
            case 1:
                paintCareer(bufferGraphics);
                break;
            case 2:
                paintQuickRace(bufferGraphics);
                break;
            case 3:
                paintOnline(bufferGraphics);
                break;
            case 4:
                paintScreen(bufferGraphics);
                break;
            // States 6 and 7 share one painter, which branches on the state itself.
            case 6:
            case 7:
                paintMenu(bufferGraphics);
                break;
            default:
                break;
        }
    }

    /**
     * Resets the cached table; pollRequest reports requestStatus 1 afterwards.
     */
    public void reset() {
        sortedIds = null;
        sortedNames = null;
        sortedTimes = null;
        count = 0;
        requestStatus = 1;
    }

    /**
     * id is 1-based, so 0 or an id past the loaded count throws. Scores load on first use.
     */
    public void uploadBestTime(int id) {
        if (highScores == null) {
            loadHighScores();
        }
        int idx = id - 1;
        int score = highScores[idx];
        // Sends 256 + id with 1200000 minus the score. For id 3 with score 150000 that is 259 and
        // 1050000.
        ProtocolHandler.uploadScore(256 + id, PlayerSave.defaultName, 1200000 - score);
    }

    public void requestTrackScores(int sec) {
        ProtocolHandler.requestScores(1024 + sec);
    }

    /**
     * buffer is the career save read by buildMenuOptions. Without it a message menu opens instead.
     */
    public void uploadCareer() {
        if (GameScreen.getInstance().buffer != null) {
            career = Season.getInstance();
            career.load(GameScreen.getInstance().buffer);
            ProtocolHandler.uploadScore(2, playerData.racerName, playerData.money);
            uploadStep = 1;
        } else {
            openMenu(texts[noSaveTitleKey], new String[]{texts[LABEL_PROMPT]}, bodyFont);
        }
    }

    public boolean uploadTeam() {
        if (playerData != null && playerData.ownsCar) {
            ProtocolHandler.uploadScore(3, playerData.currentTeam.name, playerData.money);
            return true;
        }
        return false;
    }

    public void requestRanking(int mode) {
        ProtocolHandler.requestScores(mode);
    }

    public byte pollRequest() {
        return requestStatus;
    }

    /**
     * The record holds comma-separated integers, e.g. "120,80" gives {120,80}. A non-numeric part
     * throws NumberFormatException. With no record, each track gets a score of 0.
     */
    public void loadHighScores() {
        String raw = RecordStoreUtil.readString("RDO_HISCORE", null);
        if (raw != null) {
            String[] parts = StringUtils.splitTrimmed(raw, ',');
            highScores = new int[parts.length];
            for (int i = 0; i < highScores.length; i++) {
                highScores[i] = Integer.parseInt(parts[i]);
            }
        } else {
            highScores = new int[Track.getCachedCount()];
        }
    }

    public void playMenuMusic() {
        if (GameScreen.getInstance().settings.soundOn) {
            SoundManager.setMuted(false);
            SoundManager.play("menu.mid", "audio/midi", false);
        }
    }

    /**
     * A frame that rebuilds the buffer returns before blitting, so gfx is untouched on that frame.
     */
    public void paintMenu(Graphics gfx) {
        if (GameScreen.getInstance().state == 7) {
            // The screen is rendered once into the off-screen buffer, then blitted each frame.
            if (needsRedraw) {
                if (background == null) {
                    background = Image.createImage(screenWidth, screenHeight);
                    bufferGraphics = background.getGraphics();
                }
                bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
                needsRedraw = false;
                layoutRects = null;
                if (Texts.scoreText.equals("2") && Texts.bestText.equals("2") && Texts.hintText != null) {
                    setTitles(texts[buyDetailKey], texts[backLabelKey]);
                    drawBanner(texts[appNameKey], true);
                } else if (Texts.scoreText.equals("1") && Texts.bestText.equals("1") && Texts.hintText != null) {
                    if (GameScreen.screenId == 60020) {
                        setTitles(texts[buyLabelKey], "");
                    } else {
                        setTitles(texts[backLabelKey], "");
                    }
                    drawBanner(texts[offerTitleKey], true);
                }
                menuPainter = null;
                drawFooter(bufferGraphics);
                return;
            }
            gfx.drawImage(background, 0, 0, 20);
            drawHeader(gfx);
            // At 240x320 with margins 40 and 30, the text box is x 15, y 55, width 210, height
            // 215.
            drawScrollText(gfx, texts[offerTextKey], 15 * screenWidth / 240, topMargin + 15 * screenHeight / 320, screenWidth - 30 * screenWidth / 240, screenHeight - (topMargin + 35 * screenHeight / 320 + bottomMargin));
        } else {
            if (needsRedraw) {
                if (background == null) {
                    background = Image.createImage(screenWidth, screenHeight);
                    bufferGraphics = background.getGraphics();
                }
                bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
                needsRedraw = false;
                layoutRects = null;
                if (Texts.cashText.equals("2") && Texts.timeText.equals("2") && Texts.nameText != null) {
                    setTitles(texts[LABEL_PROMPT], texts[LABEL_RETURN]);
                } else if (Texts.cashText.equals("1") && Texts.timeText.equals("1") && Texts.nameText != null) {
                    setTitles("", texts[LABEL_RETURN]);
                }
                drawBanner(texts[promoTitleKey], true);
                menuPainter = null;
                drawFooter(bufferGraphics);
                return;
            }
            gfx.drawImage(background, 0, 0, 20);
            drawHeader(gfx);
            drawScrollText(gfx, texts[promoTextKey], 15 * screenWidth / 240, topMargin + 15 * screenHeight / 320, screenWidth - 30 * screenWidth / 240, screenHeight - (topMargin + 35 * screenHeight / 320 + bottomMargin));
        }
    }

    public void handleMenuInput() {
        if (Texts.cashText.equals("2") && Texts.timeText.equals("2") && Texts.nameText != null) {
            // After a slide-out (state 7, subState still 3 from prepareScroll), act on
            // pendingAction. 0 goes to state 12. Anything else, including -1 from the back key,
            // only moves to state 8.
            if (menuState == 7 && subState == 3) {
                menuState = -1;
                switch (pendingAction) {
                    case 0:
                        GameScreen.setState(12);
                        playMenuMusic();
                        needsRedraw = true;
                        menuPainter = null;
                        menuState = 8;
                        break;
                    default:
                        menuState = 8;
                        break;
                }
                return;
            }
            if (GameScreen.keys(2097152, 1)) {
                pendingAction = 0;
                menuState = -2;
            } else if (GameScreen.keys(1114144, 1)) {
                // stop() follows whether or not the request threw.
                try {
                    GameScreen.midlet.platformRequest(Texts.nameText);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                GameScreen.getInstance().stop();
            }
        } else if (Texts.cashText.equals("1") && Texts.timeText.equals("1") && Texts.nameText != null) {
            if (menuState == 7 && subState == 3) {
                menuState = -1;
                switch (pendingAction) {
                    case 0:
                        GameScreen.setState(12);
                        playMenuMusic();
                        needsRedraw = true;
                        menuPainter = null;
                        menuState = 8;
                        break;
                    default:
                        menuState = 8;
                        break;
                }
                return;
            }
            if (GameScreen.keys(2097152, 1)) {
                pendingAction = 0;
                menuState = -2;
            }
        }
        if (menuPainter == null) {
            return;
        }
        if (GameScreen.keys(8196, 1)) {
            menuPainter.moveBack(1);
        } else if (GameScreen.keys(33024, 1)) {
            menuPainter.moveForward(1);
        }
    }

    public void handleOptionsInput() {
        if (Texts.scoreText.equals("2") && Texts.bestText.equals("2") && Texts.hintText != null) {
            if (GameScreen.keys(2097152, 1)) {
                // This branch changes state at once, without the slide transition.
                GameScreen.setState(12);
                playMenuMusic();
                needsRedraw = true;
                menuPainter = null;
            } else if (GameScreen.keys(1114144, 1)) {
                try {
                    GameScreen.midlet.platformRequest(Texts.hintText);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                GameScreen.getInstance().stop();
            }
        } else if (Texts.scoreText.equals("1") && Texts.bestText.equals("1") && Texts.hintText != null) {
            if (menuState == 7 && subState == 3) {
                menuState = -1;
                switch (pendingAction) {
                    case 0:
                        // In this case the action ends the game instead of returning to state 12.
                        if (GameScreen.screenId == 60020) {
                            GameScreen.getInstance().stop();
                        } else {
                            GameScreen.setState(12);
                            playMenuMusic();
                            needsRedraw = true;
                            menuState = 8;
                        }
                        break;
                    default:
                        menuState = 8;
                        break;
                }
                return;
            }
            if (GameScreen.keys(1048576, 1)) {
                pendingAction = 0;
                menuState = -2;
            }
        }
        if (menuPainter == null) {
            return;
        }
        if (GameScreen.keys(8196, 1)) {
            menuPainter.moveBack(1);
        } else if (GameScreen.keys(33024, 1)) {
            menuPainter.moveForward(1);
        }
    }

    /**
     * Scrolls one marquee slot inside a clip box centred on marqueeX. Text narrower than the box
     * stays centred with offset 0.
     */
    public void paintMarquee(Graphics gfx, int slot) {
        short width = marqueeFont.getTextWidth(marqueeTexts[slot], false);
        gfx.setClip(marqueeX[slot] - marqueeWidths[slot] / 2, marqueeY[slot], marqueeWidths[slot], marqueeFont.getLineHeight() + 3);
        if (width < marqueeWidths[slot]) {
            marqueeOffsets[slot] = 0;
        } else {
            // While marqueeLastTime is 0 this passes whenever endTime holds a timestamp, so the
            // text moves one pixel every second call. endTime is shared by all slots.
            if (endTime - marqueeLastTime > 100L) {
                endTime = 0L;
                marqueeLastTime = 0L;
                marqueeOffsets[slot]--;
            } else {
                endTime = System.currentTimeMillis();
            }
            // Wraps from the left end back to the right. The initial -10000 makes the first call
            // jump straight to width + 5, so for width 120 the text enters at 125.
            if (marqueeOffsets[slot] < -width - 5) {
                marqueeOffsets[slot] = width + 5;
            }
        }
        if (marqueeTexts[slot] != null) {
            marqueeFont.selectPage(marqueeColors[slot]);
            marqueeFont.drawText(marqueeX[slot] - width / 2 + marqueeOffsets[slot], marqueeY[slot], marqueeTexts[slot], gfx, 4);
        }
        // Restores the full-screen clip for whatever is drawn next.
        gfx.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * The arrays are kept by reference. Every array must be at least as long as texts, since each
     * is indexed by slot.
     */
    public void initMarquee(String[] texts, int[] xCoords, int[] yCoords, int[] widths, BitmapFont scrollFont, int[] colors) {
        marqueeTexts = texts;
        marqueeX = xCoords;
        marqueeY = yCoords;
        marqueeWidths = widths;
        marqueeFont = scrollFont;
        marqueeColors = colors;
        marqueeOffsets = new int[marqueeTexts.length];
        for (int i = 0; i < marqueeOffsets.length; i++) {
            marqueeOffsets[i] = -10000;
        }
        headerDrawn = true;
        marqueeLastTime = 0L;
        endTime = 0L;
    }

    public void clearMarquee() {
        marqueeTexts = null;
        marqueeX = null;
        marqueeY = null;
        marqueeWidths = null;
        marqueeOffsets = null;
        headerDrawn = false;
    }

    /**
     * The list depends on which of hintText and nameText is set. The career save is read only when
     * hintText is null; otherwise buffer is cleared, so the lists without the resume entry are
     * used.
     */
    private void buildMenuOptions() {
        String optLabel;
        if (Texts.hintText != null) {
            optLabel = texts[mainItemLinkedKey];
        } else {
            optLabel = texts[mainItemKey];
        }
        String[] opts = null;
        if (Texts.nameText != null && Texts.hintText == null) {
            GameScreen.getInstance().buffer = RecordStoreUtil.readRecord("RDO_CAREER_SAVE", (byte[]) null);
            if (GameScreen.getInstance().buffer != null) {
                opts = new String[]{texts[resumeItemKey], texts[careerItemKey], optLabel, texts[LABEL_OK], texts[LABEL_MENU_ITEM], texts[promoTitleKey], texts[buyLabelKey]};
            } else {
                opts = new String[]{texts[careerItemKey], optLabel, texts[LABEL_OK], texts[LABEL_MENU_ITEM], texts[promoTitleKey], texts[buyLabelKey]};
            }
        } else if (Texts.hintText != null && Texts.nameText == null) {
            if (Texts.scoreText.equals("2") && Texts.bestText.equals("2")) {
                GameScreen.getInstance().buffer = null;
                if (GameScreen.getInstance().buffer != null) {
                    opts = new String[]{texts[resumeItemKey], optLabel, texts[LABEL_OK], texts[LABEL_MENU_ITEM], texts[buyLabelKey], texts[offerItemKey]};
                } else {
                    opts = new String[]{optLabel, texts[LABEL_OK], texts[LABEL_MENU_ITEM], texts[buyLabelKey], texts[offerItemKey]};
                }
            } else {
                GameScreen.getInstance().buffer = null;
                if (GameScreen.getInstance().buffer != null) {
                    opts = new String[]{texts[resumeItemKey], optLabel, texts[LABEL_OK], texts[LABEL_MENU_ITEM], texts[buyLabelKey]};
                } else {
                    opts = new String[]{optLabel, texts[LABEL_OK], texts[LABEL_MENU_ITEM], texts[buyLabelKey]};
                }
            }
        } else if (Texts.hintText != null && Texts.nameText != null) {
            if (Texts.scoreText.equals("2") && Texts.bestText.equals("2")) {
                GameScreen.getInstance().buffer = null;
                if (GameScreen.getInstance().buffer != null) {
                    opts = new String[]{texts[resumeItemKey], optLabel, texts[LABEL_OK], texts[LABEL_MENU_ITEM], texts[promoTitleKey], texts[buyLabelKey], texts[offerItemKey]};
                } else {
                    opts = new String[]{optLabel, texts[LABEL_OK], texts[LABEL_MENU_ITEM], texts[promoTitleKey], texts[buyLabelKey], texts[offerItemKey]};
                }
            } else {
                GameScreen.getInstance().buffer = null;
                if (GameScreen.getInstance().buffer != null) {
                    opts = new String[]{texts[resumeItemKey], optLabel, texts[LABEL_OK], texts[LABEL_MENU_ITEM], texts[promoTitleKey], texts[buyLabelKey]};
                } else {
                    opts = new String[]{optLabel, texts[LABEL_OK], texts[LABEL_MENU_ITEM], texts[promoTitleKey], texts[buyLabelKey]};
                }
            }
        } else if (Texts.hintText == null && Texts.nameText == null) {
            GameScreen.getInstance().buffer = RecordStoreUtil.readRecord("RDO_CAREER_SAVE", (byte[]) null);
            if (GameScreen.getInstance().buffer != null) {
                opts = new String[]{texts[resumeItemKey], texts[careerItemKey], optLabel, texts[LABEL_OK], texts[LABEL_MENU_ITEM], texts[buyLabelKey]};
            } else {
                opts = new String[]{texts[careerItemKey], optLabel, texts[LABEL_OK], texts[LABEL_MENU_ITEM], texts[buyLabelKey]};
            }
        }
        // The online score tables (state 3) follow the quick race in every list.
        String[] withOnline = new String[opts.length + 1];
        for (int i = 0, j = 0; j < opts.length; j++) {
            withOnline[i++] = opts[j];
            if (opts[j] == optLabel) {
                withOnline[i++] = texts[TEXT_ONLINE];
            }
        }
        opts = withOnline;
        labels = opts;
        Object opt = null;
        loadSettings();
        slideOffset = 0;
        // In the "2" lists with hintText the offer entry is last, so it starts selected.
        if (Texts.hintText != null && Texts.scoreText.equals("2") && Texts.bestText.equals("2")) {
            selectedItem = this.labels.length - 1;
        } else {
            selectedItem = 0;
        }
    }
}
