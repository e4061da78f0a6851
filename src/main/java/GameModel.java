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
    public final int iconId0;
    public final int iconId1;
    public final int iconId2;
    public final int iconId3;
    public final int iconId4;
    public final int iconId5;
    public final int iconId6;
    public final int iconId7;
    public final int iconId8;
    public final int iconId9;
    public final int iconId10;
    public final int iconId11;
    public final int iconId12;
    public final int iconId13;
    public final int iconId14;
    public final int iconId15;
    public final int iconId16;
    public final int iconId17;
    public final int iconId18;
    public final int iconId19;
    public final int iconId20;
    public final int LABEL_BACK;
    public final int LABEL_NEXT;
    public final int frameImageId;
    public final int highlightIconIndex;
    public final int arrowIconIndex;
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
    public final int txtSoftkeyLeft;
    public final int txtSoftkeyRight;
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
    public final int txt13;
    public final int txt14;
    public final int txt15;
    public final int txt16;
    public final int txt17;
    public final int txt18;
    public final int txt19;
    public final int txt20;
    public final int txt21;
    public final int txt22;
    public final int txt23;
    public final int txt24;
    public final int txt25;
    public final int txt26;
    public final int txt27;
    public final int txt28;
    public final int txt29;
    public final int txt30;
    public final int txt31;
    public final int txt32;
    public final int txt33;
    public final int txt34;
    public final int txt35;
    public final int txt36;
    public final int txt37;
    public final int txt38;
    public final int txt39;
    public final int txt40;
    public final int txt41;
    public final int txt42;
    public final int txt43;
    public final int txt44;
    public final int txt45;
    public final int txt46;
    public final int txt47;
    public final int txt48;
    public final int txt49;
    public final int txt50;
    public final int txt51;
    public final int txt52;
    public final int txt53;
    public final int txt54;
    public final int txt55;
    public final int txt56;
    public final int txt57;
    public final int txt58;
    public final int txt59;
    public final int txt60;
    public final int txt61;
    public final int txt62;
    public final int txt63;
    public final int txt64;
    public final int txt65;
    public final int txt66;
    public final int txt67;
    public final int txt68;
    public final int txt69;
    public final int txt70;
    public final int txt71;
    public final int txt72;
    public final int txt73;
    public final int txt74;
    public final int txt75;
    public final int txt76;
    public final int txt77;
    public final int txt78;
    public final int txt79;
    public final int txt80;
    public final int txt81;
    public final int txt82;
    public final int txt83;
    public final int txt84;
    public final int txt85;
    public final int txt86;
    public final int txt87;
    public final int txt88;
    public final int txt89;
    public final int txt90;
    public final int txt91;
    public final int txt92;
    public final int txt93;
    public final int txt94;
    public final int txt95;
    public final int txt96;
    public final int txt97;
    public final int txt98;
    public final int txt99;
    public final int txt100;
    public final int txt101;
    public final int txt102;
    public final int txt103;
    public final int txt104;
    public final int txt105;
    public final int txt106;
    public final int txt107;
    public final int txt108;
    public final int txt109;
    public final int txt110;
    public final int txt111;
    public final int txt112;
    public final int txt113;
    public final int txt114;
    public final int txt115;
    public final int txt116;
    public final int txt117;
    public final int txt118;
    public final int txt119;
    public final int txt120;
    public final int txt121;
    public final int txt122;
    public final int txt123;
    public final int txt124;
    public final int txt125;
    public final int txt126;
    public final int txt127;
    public final int txt128;
    public final int txt129;
    public final int txt130;
    public final int txt131;
    public final int txt132;
    public final int txt133;
    public final int txt134;
    public final int txt135;
    public final int txt136;
    public final int txt137;
    public final int txt138;
    public final int txt139;
    public final int txt140;
    public final int txt141;
    public final int txt142;
    public final int txt143;
    public final int txt144;
    public final int txt145;
    public final int txt146;
    public final int txt147;
    public final int txt148;
    public final int txt149;
    public final int txt150;
    public final int txt151;
    public final int txt152;
    public final int txt153;
    public final int txt154;
    public final int txt155;
    public final int txt156;
    public final int txt157;
    public final int txt158;
    public final int txt159;
    public final int txt160;
    public final int txt161;
    public final int txt162;
    public final int txt163;
    public final int txt164;
    public final int txt165;
    public final int txt166;
    public final int txt167;
    public final int txt168;
    public final int txt169;
    public final int txt170;
    public final int txt171;
    public final int txt172;
    public final int txt173;
    public final int txt174;
    public final int txt175;
    public final int txt176;
    public final int txt177;
    public final int txt178;
    public final int txt179;
    public final int txt180;
    public final int txt181;
    public final int txt182;
    public final int txt183;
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
    // The same ids under the other names the class uses for them
    public final int IMG_BACKGROUND;
    public final int IMAGE_LOGO;
    public final int IMAGE_INDEX;
    public final int LABEL_INDEX;
    public final int ARROW3;
    public final int arrowImageIndex2;
    public final int LABEL_CANCEL;
    public final int IMG_LOGO;
    public final int IMG_CAREER_FIRST;
    public final int IMG_CAREER_SECOND;
    public final int IMG_CAREER_THIRD;
    public final int IMG_CAREER_LAST;
    public final int TEXT_OPTIONS;
    public final int TEXT_HELP;
    public final int TEXT_ABOUT;
    public final int TEXT_SOUND;
    public final int TEXT_MUSIC;
    public final int TEXT_ON;
    public final int TEXT_OFF;
    public final int TEXT_SELECT;
    public final int selectLabelText;
    public final int TXT_BACK;
    public final int TEXT_BACK;
    public final int backLabelIndex;
    public final int backLabelText;
    public final int TXT_OK;
    public final int TEXT_OK;
    public final int OK;
    public final int okLabelIndex;
    public final int okLabelText;
    public final int TXT_YES;
    public final int TEXT_YES;
    public final int LABEL_YES;
    public final int yesLabelIndex;
    public final int TXT_NO;
    public final int TEXT_NO;
    public final int LABEL_NO;
    public final int noLabelIndex;
    public final int TEXT_CONFIRM;
    public final int TXT_CAREER_TITLE;
    public final int continueLabelIndex;
    public final int exitLabelIndex;
    public final int cancelLabelKey;
    public final int statLabel1Index;
    public final int waitTextIndex;
    public final int uploadErrorTextIndex;
    public final int emptyNameTextIndex;
    public final int retryTextIndex;
    public String[] labels2;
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
    public String[] hintLabels;
    public int topMargin;
    public int bottomMargin;
    /**
     * Used as an index into labels and the parallel per-screen arrays (animations, sprites,
     * cachedNames, cachedLabels, cachedIds, arrowOffsets). It must be in range for every array the
     * current screen reads.
     */
    public int selectedIndex2 = 0;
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
     * Handlers set this back to -2 once updateDialog reports a choice, meaning a value above -1.
     */
    public int actionTimer = -2;
    public int[] itemScrollOffsets;
    public int dragStart;
    public int cachedLevel;
    public String firstName;
    public String focusText;
    public byte dataType;
    public int fadeCount;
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
    public int selectedIndex;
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
        iconId0 = i++;
        iconId1 = i++;
        iconId2 = i++;
        iconId3 = i++;
        iconId4 = i++;
        iconId5 = i++;
        iconId6 = i++;
        iconId7 = i++;
        iconId8 = i++;
        iconId9 = i++;
        iconId10 = i++;
        iconId11 = i++;
        iconId12 = i++;
        iconId13 = i++;
        iconId14 = i++;
        iconId15 = i++;
        iconId16 = i++;
        iconId17 = i++;
        iconId18 = i++;
        iconId19 = i++;
        iconId20 = i++;
        icons = new Image[i];
        LABEL_BACK = iconId0;
        LABEL_NEXT = iconId1;
        frameImageId = iconId2;
        highlightIconIndex = iconId3;
        arrowIconIndex = iconId4;
        IMAGE_FIRST = iconId5;
        carImageIndex = iconId6;
        IMAGE_SECOND = iconId7;
        IMAGE_THIRD = iconId8;
        IMAGE_LAST = iconId9;
        ARROW0 = iconId10;
        arrowIcon = iconId11;
        barImageId = iconId12;
        arrowImageIndex = iconId13;
        LABEL_CONFIRM = iconId14;
        iconSlotH = iconId15;
        iconSlotL = iconId16;
        extraImageIndex = iconId17;
        iconIndex = iconId18;
        gradientIcon = iconId19;
        iconAltImageIndex = iconId20;
        // Text ids run from 0 to 183 in declaration order and index texts, which therefore needs
        // at least 184 entries. Inserting an id shifts every later one.
        // (texts is labels2; the named ids after txt183 continue the count to 203, so 204 entries.)
        int i1 = 0;
        txtSettingsTitle = i1++;
        txtSoftkeyLeft = i1++;
        txtSoftkeyRight = i1++;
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
        txt13 = i1++;
        txt14 = i1++;
        txt15 = i1++;
        txt16 = i1++;
        txt17 = i1++;
        txt18 = i1++;
        txt19 = i1++;
        txt20 = i1++;
        txt21 = i1++;
        txt22 = i1++;
        txt23 = i1++;
        txt24 = i1++;
        txt25 = i1++;
        txt26 = i1++;
        txt27 = i1++;
        txt28 = i1++;
        txt29 = i1++;
        txt30 = i1++;
        txt31 = i1++;
        txt32 = i1++;
        txt33 = i1++;
        txt34 = i1++;
        txt35 = i1++;
        txt36 = i1++;
        txt37 = i1++;
        txt38 = i1++;
        txt39 = i1++;
        txt40 = i1++;
        txt41 = i1++;
        txt42 = i1++;
        txt43 = i1++;
        txt44 = i1++;
        txt45 = i1++;
        txt46 = i1++;
        txt47 = i1++;
        txt48 = i1++;
        txt49 = i1++;
        txt50 = i1++;
        txt51 = i1++;
        txt52 = i1++;
        txt53 = i1++;
        txt54 = i1++;
        txt55 = i1++;
        txt56 = i1++;
        txt57 = i1++;
        txt58 = i1++;
        txt59 = i1++;
        txt60 = i1++;
        txt61 = i1++;
        txt62 = i1++;
        txt63 = i1++;
        txt64 = i1++;
        txt65 = i1++;
        txt66 = i1++;
        txt67 = i1++;
        txt68 = i1++;
        txt69 = i1++;
        txt70 = i1++;
        txt71 = i1++;
        txt72 = i1++;
        txt73 = i1++;
        txt74 = i1++;
        txt75 = i1++;
        txt76 = i1++;
        txt77 = i1++;
        txt78 = i1++;
        txt79 = i1++;
        txt80 = i1++;
        txt81 = i1++;
        txt82 = i1++;
        txt83 = i1++;
        txt84 = i1++;
        txt85 = i1++;
        txt86 = i1++;
        txt87 = i1++;
        txt88 = i1++;
        txt89 = i1++;
        txt90 = i1++;
        txt91 = i1++;
        txt92 = i1++;
        txt93 = i1++;
        txt94 = i1++;
        txt95 = i1++;
        txt96 = i1++;
        txt97 = i1++;
        txt98 = i1++;
        txt99 = i1++;
        txt100 = i1++;
        txt101 = i1++;
        txt102 = i1++;
        txt103 = i1++;
        txt104 = i1++;
        txt105 = i1++;
        txt106 = i1++;
        txt107 = i1++;
        txt108 = i1++;
        txt109 = i1++;
        txt110 = i1++;
        txt111 = i1++;
        txt112 = i1++;
        txt113 = i1++;
        txt114 = i1++;
        txt115 = i1++;
        txt116 = i1++;
        txt117 = i1++;
        txt118 = i1++;
        txt119 = i1++;
        txt120 = i1++;
        txt121 = i1++;
        txt122 = i1++;
        txt123 = i1++;
        txt124 = i1++;
        txt125 = i1++;
        txt126 = i1++;
        txt127 = i1++;
        txt128 = i1++;
        txt129 = i1++;
        txt130 = i1++;
        txt131 = i1++;
        txt132 = i1++;
        txt133 = i1++;
        txt134 = i1++;
        txt135 = i1++;
        txt136 = i1++;
        txt137 = i1++;
        txt138 = i1++;
        txt139 = i1++;
        txt140 = i1++;
        txt141 = i1++;
        txt142 = i1++;
        txt143 = i1++;
        txt144 = i1++;
        txt145 = i1++;
        txt146 = i1++;
        txt147 = i1++;
        txt148 = i1++;
        txt149 = i1++;
        txt150 = i1++;
        txt151 = i1++;
        txt152 = i1++;
        txt153 = i1++;
        txt154 = i1++;
        txt155 = i1++;
        txt156 = i1++;
        txt157 = i1++;
        txt158 = i1++;
        txt159 = i1++;
        txt160 = i1++;
        txt161 = i1++;
        txt162 = i1++;
        txt163 = i1++;
        txt164 = i1++;
        txt165 = i1++;
        txt166 = i1++;
        txt167 = i1++;
        txt168 = i1++;
        txt169 = i1++;
        txt170 = i1++;
        txt171 = i1++;
        txt172 = i1++;
        txt173 = i1++;
        txt174 = i1++;
        txt175 = i1++;
        txt176 = i1++;
        txt177 = i1++;
        txt178 = i1++;
        txt179 = i1++;
        txt180 = i1++;
        txt181 = i1++;
        txt182 = i1++;
        txt183 = i1++;
        backIndex = txtSoftkeyLeft;
        defaultLabelIndex = txtSoftkeyRight;
        TEXT_LOADING = txt13;
        TEXT_EXIT = txt14;
        LABEL_PROMPT = txt15;
        TEXT_CANCEL = txt16;
        TEXT_RESET_QUESTION = txt17;
        YES = txt18;
        NO = txt19;
        TEXT_DONE = txt20;
        TEXT_CAREER = txt21;
        TEXT_CONTINUE_CAREER = txt22;
        TEXT_UPLOAD = txt23;
        TEXT_RANKING_FIRST = txt24;
        TEXT_RANKING_SECOND = txt25;
        cancelLabelIndex2 = txt26;
        TEXT_REQUEST_FAILED = txt27;
        TEXT_PLEASE_WAIT = txt28;
        TEXT_NAME_FAILED = txt29;
        TEXT_NAME_EMPTY = txt30;
        TEXT_NAME_REJECTED = txt31;
        TEXT_UPLOAD_FAILED = txt32;
        TEXT_NEW_CAREER = txt33;
        TEXT_NAME_HINT = txt34;
        TEXT_RANKINGS = txt35;
        chooseIndex = txt36;
        trackConfirmIndex = txt37;
        leftHeaderKeyIndex = txt38;
        changeColorIndex = txt39;
        lockedIndex = txt40;
        fieldLabel1Index = txt41;
        fieldLabel2Index = txt42;
        noticeLabelIndex = txt43;
        exitIndex = txt44;
        confirmIndex = txt45;
        pressAnyIndex = txt46;
        saveIndex = txt47;
        menuKey2Index = txt48;
        saveKey2Index = txt49;
        menuKeyIndex = txt50;
        retryKeyIndex = txt51;
        calendarIndex = txt52;
        noticeIndex = txt53;
        TXT_TITLE = txt54;
        TXT_CAREER = txt55;
        TXT_PLAYER = txt56;
        TXT_SCHEDULE = txt57;
        TXT_NEXT_RACE = txt58;
        TXT_CAREER_INFO = txt59;
        TXT_RETRY = txt60;
        TXT_CAREER_DELETED = txt61;
        TXT_NAME_REQUIRED = txt62;
        TXT_OVERWRITE_CAREER = txt63;
        TXT_NEW_CAREER_HELP = txt64;
        TXT_SERIES_HELP = txt65;
        TXT_CAREER_HELP = txt66;
        TXT_QUIT_CAREER = txt67;
        LABEL_CONTINUE = txt68;
        TXT_QUIT = txt69;
        TXT_SEASON_END = txt70;
        TXT_SEASON_END_ACCEPT = txt71;
        TXT_SEASON_END_DECLINE = txt72;
        secondaryLabelIndex = txt73;
        separatorLabelIndex = txt74;
        bothLabelIndex = txt75;
        headerLabelIndex = txt76;
        option1LabelIndex = txt77;
        option2LabelIndex = txt78;
        option3LabelIndex = txt79;
        option4LabelIndex = txt80;
        option5LabelIndex = txt81;
        promptLabelIndex = txt82;
        columnHeaderIndex = txt83;
        secondLabelIndex = txt84;
        statsTitleLabelIndex = txt85;
        columnTypeIndex = txt86;
        menuLabelAIndex = txt87;
        menuLabelBIndex = txt88;
        scoreLabelIndex = txt89;
        priceLabelIndex = txt90;
        suffixLabelIndex = txt91;
        LABEL_OK = txt92;
        footerIndex = txt93;
        emptyMessageIndex = txt94;
        headerIndex = txt95;
        columnRankIndex = txt96;
        columnValueIndex = txt97;
        columnAltIndex = txt98;
        subtitleIndex = txt99;
        regionLabel1Index = txt100;
        regionLabel2Index = txt101;
        regionLabel3Index = txt102;
        detailTitleIndex = txt103;
        sectionTitleIndex = txt104;
        colonLabelIndex = txt105;
        emptyLabelIndex = txt106;
        columnNameIndex = txt107;
        columnThirdIndex = txt108;
        headerLeftIndex = txt109;
        headerRightIndex = txt110;
        levelPrefixIndex = txt111;
        textSlotBE = txt112;
        statLabel2Index = txt113;
        statLabel3Index = txt114;
        statLabel4Index = txt115;
        ratingLabelIndex = txt116;
        textSlotBJ = txt117;
        cancelKeyIndex = txt118;
        listTitleIndex = txt119;
        nameColumnIndex = txt120;
        scoreColumnIndex = txt121;
        detailHeaderIndex = txt122;
        sortAscLabelIndex = txt123;
        sortDescLabelIndex = txt124;
        statusColumnIndex = txt125;
        footerIndex2 = txt126;
        raceTitleIndex = txt127;
        enableText = txt128;
        menuItemText0 = txt129;
        menuItemText1 = txt130;
        menuItemText2 = txt131;
        menuItemText3 = txt132;
        incompleteTextIndex = txt133;
        notAllowedTextIndex = txt134;
        lockedTextIndex = txt135;
        gameOverTextIndex = txt136;
        helpIndex = txt137;
        BACK_IMAGE_INDEX = txt138;
        right_key_index1 = txt139;
        right_key_index2 = txt140;
        right_key_index3 = txt141;
        nextIndex = txt142;
        headerHintIndex = txt143;
        headerTitleIndex = txt144;
        hintIndex1 = txt145;
        hintIndex2 = txt146;
        hintIndex3 = txt147;
        footerTextIndex = txt148;
        auxLabelIndex = txt149;
        closeButtonText = txt150;
        ownerLabelText = txt151;
        oneStarKey = txt152;
        sideRightText = txt153;
        sideBothText = txt154;
        carTitleText = txt155;
        statsTitleText = txt156;
        purchaseTitleText = txt157;
        powerLabelText = txt158;
        handlingLabelText = txt159;
        statLabelFourText = txt160;
        accelLabelText = txt161;
        priceTitleText = txt162;
        buyTitleText = txt163;
        levelTitleText = txt164;
        statNameOne = txt165;
        statNameTwo = txt166;
        statNameThree = txt167;
        moneyLabelText = txt168;
        summaryTitleText = txt169;
        costLabelText = txt170;
        balanceLabelText = txt171;
        ownedLabelText = txt172;
        columnCountIndex = txt173;
        labelIndexCB = txt174;
        LABEL_STATUS_CANCELLED = txt175;
        buyLabelKey = txt176;
        freeLabelKey = txt177;
        levelKey = txt178;
        labelIndexCH = txt179;
        labelIndexCI = txt180;
        buyActionKey = txt181;
        buyDetailKey = txt182;
        appNameKey = txt183;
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
        IMG_BACKGROUND = LABEL_BACK;
        IMAGE_LOGO = LABEL_BACK;
        IMAGE_INDEX = ARROW0;
        LABEL_INDEX = LABEL_CONFIRM;
        ARROW3 = iconSlotH;
        arrowImageIndex2 = iconSlotL;
        LABEL_CANCEL = gradientIcon;
        IMG_LOGO = IMAGE_FIRST;
        IMG_CAREER_FIRST = carImageIndex;
        IMG_CAREER_SECOND = IMAGE_SECOND;
        IMG_CAREER_THIRD = IMAGE_THIRD;
        IMG_CAREER_LAST = IMAGE_LAST;
        TEXT_OPTIONS = txtSettingsTitle;
        TEXT_HELP = txtInfo;
        TEXT_ABOUT = txtAbout;
        TEXT_SOUND = txtSound;
        TEXT_MUSIC = txtMusic;
        TEXT_ON = txtOn;
        TEXT_OFF = txtOff;
        TEXT_SELECT = backIndex;
        selectLabelText = backIndex;
        TXT_BACK = defaultLabelIndex;
        TEXT_BACK = defaultLabelIndex;
        backLabelIndex = defaultLabelIndex;
        backLabelText = defaultLabelIndex;
        TXT_OK = LABEL_PROMPT;
        TEXT_OK = LABEL_PROMPT;
        OK = LABEL_PROMPT;
        okLabelIndex = LABEL_PROMPT;
        okLabelText = LABEL_PROMPT;
        TXT_YES = YES;
        TEXT_YES = YES;
        LABEL_YES = YES;
        yesLabelIndex = YES;
        TXT_NO = NO;
        TEXT_NO = NO;
        LABEL_NO = NO;
        noLabelIndex = NO;
        TEXT_CONFIRM = cancelLabelIndex2;
        TXT_CAREER_TITLE = LABEL_CONTINUE;
        continueLabelIndex = LABEL_CONTINUE;
        exitLabelIndex = TEXT_EXIT;
        cancelLabelKey = TEXT_CANCEL;
        statLabel1Index = fieldLabel1Index;
        waitTextIndex = TEXT_PLEASE_WAIT;
        uploadErrorTextIndex = TEXT_UPLOAD_FAILED;
        emptyNameTextIndex = TEXT_NAME_EMPTY;
        retryTextIndex = TEXT_DONE;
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
                if (i8 == selectedIndex2) {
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
                if (i8 == selectedIndex2) {
                    z2 = true;
                }
                switch (i8) {
                    case 0:
                        drawSplitLabel(graphics, this.centerX, i11, GameScreen.settings.soundOn, z2);
                        break;
                    case 1:
                        drawSplitLabel(graphics, this.centerX, i11, GameScreen.settings.tipsOn, z2);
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
     * Loads icons[i] from "/<i>.png", e.g. index 3 reads "/3.png"; valid indices are iconId0 to
     * iconId20. A load that throws is ignored and leaves the slot null, so a later call tries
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
			actionTimer = -2;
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
				pendingAction = selectedIndex2;
				switch (selectedIndex2) {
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
					openMenu(labels2[TEXT_RESET_QUESTION], new String[]{labels2[NO], labels2[YES]}, bodyFont);
					break;
				default:
					break;
				}
			} else if (GameScreen.keys(20560, 1)) {
				// Left or right flips the selected switch
				switch (selectedIndex2) {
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
	// Handles input on the career pages
	//
	public void updateCareer() {
		processText();
		switch (GameScreen.pendingState) {
		case 300:
			switch (GameScreen.screenId) {
			case 30010:
				updateCareerMenu();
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
							GameScreen.screenId = 30010;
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
						GameScreen.screenId = 30010;
						actionTimer = -2;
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
	// Paints the current career page
	//
	public void paintCareer(Graphics graphics) {
		switch (GameScreen.pendingState) {
		case 300:
			switch (GameScreen.screenId) {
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
			pendingAction = selectedIndex2;
			switch (selectedIndex2) {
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
					pendingAction = selectedIndex2;
					if (selectedIndex2 == 0) {
						requestRanking(5);
					} else if (selectedIndex2 == 1) {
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
			if (index == selectedIndex2) {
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
                switch (GameScreen.screenId)
                {
                    case 10020:
                        choices = new String[]
                                     {
                                     PlayerSave.defaultName, PlayerSave.defaultRegion
                                     };
                        setTitles(labels2[cancelLabelIndex2], labels2[defaultLabelIndex]);
                        needsRedraw = true;
                        GameScreen.screenId++;
                        // A null layoutRects means no split layout applies on the intro screen.
                        // Selection starts at the first entry.
                        layoutRects = null;
                        playerData.avatar = 0;
                        break;

                    case 10021:
                    case 10022:
                        paintMainScreen(g);
                        paintMenu2(g);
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
                        paintDetail(g);
                        break stateSwitch;

                    case 101140:
                        GameScreen.returnState = 101150;
                        GameScreen.screenId++;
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
                        drawTrackSelect(g);
                        break stateSwitch;

                    case 101150:
                        {
                            GameScreen.screenId++;
                            setTitles(labels2[cancelLabelIndex2], labels2[defaultLabelIndex]);

                            sprites = career.findTeams(difficulty + 1, 4);
                            labels = new String[sprites.length];
                            animations = new Car[sprites.length];
                            for (int i = 0; i < sprites.length; i++)
                            {
                                TeamMember curTeam;
                                labels[i] = (curTeam = sprites[i]).name;
                                // When year is 0, each found team's rank is copied from the
                                // team entry at its id before display.
                                if (career.year == 0)
                                    curTeam.rank = career.teams[curTeam.id].rank;
                                // The car value is shifted right by 8, so only its upper bits
                                // reach Car3D. For example, 0x0305 gives 3.
                                animations[i] = new Car(curTeam.car >> 8);
                            }

                            needsRedraw = true;
                            // setTexts above already zeroed selectedIndex2. This assignment keeps
                            // it 0 after findTeams and the Car3D setup.
                            selectedIndex2 = 0;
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
                        GameScreen.screenId = 10120;
                        break stateSwitch;
                }
                // Only 101150 and 101151 reach here, through a plain break. Every other sub-state
                // of 101 leaves with break stateSwitch and skips this car-selection and menu
                // paint.
                paintCarSelection(g);
                paintMenu2(g);
                break;

            case 102:
                switch (GameScreen.screenId)
                {
                    case 10100:
                    case 10200:
                    case 10201:
                        paintSummary(g);
                        paintMenu2(g);
                        break stateSwitch;
                    case 10202:
                        GameScreen.screenId++;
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
                        GameScreen.screenId++;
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
                        paintMain(g);
                        break stateSwitch;
                    case 10222:
                        GameScreen.screenId++;
                        openMenu(labels2[trackConfirmIndex],
                                 new String[]
                                 {
                                 labels2[NO],
                                 labels2[YES]
                                 }, bodyFont);
                        paintMain(bufferGraphics);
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
                                        if ((playerData.carIds[i] != 0) && (playerData.carIds[i] == selectedIndex2 + 1))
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
                        GameScreen.screenId++;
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
                        GameScreen.screenId++;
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
                        GameScreen.screenId++;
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
                          paintMenu2(g);
                          break;

                      case 10403:

                          GameScreen.screenId++;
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
                          GameScreen.screenId++;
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
        selectedIndex2 = 0;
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
    public void update() {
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
                                        if (GameScreen.settings.tipsOn) {
                                            openMenu(labels2[TXT_CAREER_DELETED], new String[]{labels2[LABEL_PROMPT]}, bodyFont);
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
                                            // path reloads the set only when IMG_CAREER_FIRST is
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
                                    pendingAction = selectedIndex2;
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
                        } else if (GameScreen.settings.tipsOn) {
                            openMenu(labels2[TXT_NEW_CAREER_HELP], new String[]{labels2[LABEL_PROMPT]}, bodyFont);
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
                                    actionTimer = -2;
                                    GameScreen.screenId = 10200;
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
                                        playerData.setChampionships(gridCells[selectedRow]);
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
                                            actionTimer = -2;
                                            // choiceIndex is zero-based, while chooseCar takes it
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
                                        actionTimer = -2;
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
                                        actionTimer = -2;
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
                                actionTimer = -2;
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
                                        actionTimer = -2;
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
                            openMenu(labels2[TXT_CAREER_HELP], new String[]{labels2[LABEL_PROMPT]}, bodyFont);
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
                                            actionTimer = -2;
                                            setTitles("", labels2[TXT_SCHEDULE]);
                                            animFrame = 30;
                                            needsRedraw = true;
                                            GameScreen.screenId = 10406;
                                            menuState = -1;
                                            break;
                                        case 1:
                                            actionTimer = -2;
                                            GameScreen.screenId = 10407;
                                            dataRows = this.career.getSortedRacers();
                                            needsRedraw = true;
                                            scrollIndex = 0;
                                            menuState = -1;
                                            break;
                                        case 2:
                                            actionTimer = -2;
                                            GameScreen.screenId = 10408;
                                            dataRows = this.career.getRankedTeams();
                                            needsRedraw = true;
                                            scrollIndex = 0;
                                            menuState = -1;
                                            break;
                                        case 3:
                                            actionTimer = -2;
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
                                            GameScreen.screenId = 10405;
                                            return;
                                        case 4:
                                            actionTimer = -2;
                                            if (playerData.ownsCar) {
                                                openMenu(labels2[TXT_QUIT_CAREER], new String[]{labels2[NO], labels2[YES]}, bodyFont);
                                                GameScreen.screenId = 10405;
                                                return;
                                            }
                                            needsRedraw = true;
                                            GameScreen.screenId = GameScreen.returnState;
                                            // Going back returns to the screen recorded in
                                            // returnScreen before the season menu closes.
                                            showChampionshipPage();
                                            return;
                                        case 5:
                                            actionTimer = -2;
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
                                        GameScreen.screenId = 10403;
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
                                            GameScreen.screenId = GameScreen.returnState;
                                        } else {
                                            selectedRow = 0;
                                            GameScreen.screenId = 10403;
                                            actionTimer = -2;
                                        }
                                        scrollIndex = 0;
                                        fadeCount = 0;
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
                            update3();
                            return;
                        case 10440:
                            handleRaceResult();
                            return;
                        case 10441:
                            if (pollDialog() > -1) {
                                actionTimer = -2;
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
                                            actionTimer = -2;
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
                                // IMG_CAREER_LAST is not cleared here, so it stays loaded.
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
                                    // The race index within the series is raceIndex + 1 -
                                    // firstRace. For example, firstRace 3 with raceIndex 3 gives
                                    // races[1].
                                    drawLevelCard(series.events[this.career.period + 1 - series.firstPeriod]);
                                } else {
                                    GameScreen.screenId = 10402;
                                    drawResultScreen(series);
                                }
                                // After race 6 the season is over. A pending offer is asked about
                                // first. Otherwise the season menu opens.
                                if (this.career.period == 6) {
                                    if (GameScreen.getInstance().seasonOffer != 0) {
                                        openMenu(labels2[TXT_SEASON_END], new String[]{labels2[TXT_SEASON_END_ACCEPT], labels2[TXT_SEASON_END_DECLINE]}, bodyFont);
                                        return;
                                    }
                                    // The standings slide out on the teams' page, and the slide's end
                                    // (handleRaceResult, -1) turns it to the drivers', which waits for its key.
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
                    cachedLevel = playerData.profile.money;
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
                    setTitles(labels2[LABEL_CONTINUE], "");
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
                            GameScreen.screenId = 101140;
                            break;
                        default:
                            // The tier is checked again when the transition ends. A team is joined
                            // only if it matches the player's tier. The offers are dropped after
                            // the join.
                            if (playerData.licence == sprites[selectedIndex2].level) {
                                playerData.setTeam(sprites[selectedIndex2]);
                                GameScreen.screenId = 10110;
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
                    if (playerData.licence == sprites[selectedIndex2].level) {
                        pendingAction = selectedIndex2;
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
                    if (selectedIndex2 < labels.length - 1) {
                        selectedIndex2++;
                        finishExit();
                        break;
                    }
                    selectedIndex2 = 0;
                    finishExit();
                    break;
                }
                if (GameScreen.keys(4112, 1)) {
                    if (selectedIndex2 > 0) {
                        selectedIndex2--;
                        finishExit();
                        break;
                    }
                    selectedIndex2 = labels.length - 1;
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
            selectedIndex2 = 1;
        GameScreen.screenId++;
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
	    g.drawRegion(icons[carImageIndex], arrowWidth2 * playerData.avatar, 0, arrowWidth2, arrowHalfHeight, 0, j, i, 17);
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
	 * part of the money still to add, and dragStart becomes one twentieth of it. Each frame
	 * subtracts that step, and frame 20 zeroes whatever integer division left over. Example: 1000
	 * money from a cachedLevel of 0 gives 19 steps of 50, then the last 50 at frame 20. Below
	 * 20 money the step is 0, so the whole amount appears at frame 20.
	 */
	public void paintStats(Graphics g)
	{
	    if(animFrame == 0)
	    {
	        animFrame++;
	        cachedLevel = playerData.profile.money - cachedLevel;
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
	    int i = (playerData.money + playerData.profile.money) - cachedLevel;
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
	    bodyFont.drawText(k1 - bodyFont.getTextWidth(playerData.currentTeam.name, true), j1, playerData.currentTeam.name, g, 4);
	    j1 += k;
	    paintMarquee(g, 0);
	    String s;
	    // Slot and row numbers are 1-based indexes into hintLabels.
	    if(playerData.ownsCar)
	        s = hintLabels[playerData.currentTeam.level - 1];
	    else
	        s = hintLabels[playerData.licence - 1];
	    bodyFont.drawText(k1 - bodyFont.getTextWidth(s, true), j1, s, g, 4);
	    j1 += k;
	    paintMarquee(g, 1);
	    // The racer number comes from the low byte of racerBits, or from the next byte when the
	    // low byte is 0. It is 1-based, so one of those bytes must be non-zero.
	    int l1 = playerData.currentTeam.assignments & 0xff;
	    if(l1 == 0)
	        l1 = (playerData.currentTeam.assignments & 0xff00) >> 8;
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
	    g.drawRegion(icons[carImageIndex], arrowWidth2 * playerData.avatar, 0, arrowWidth2, arrowHalfHeight, 0, k1 + arrowWidth2 / 4, j1, 24);
	    // This image holds four stacked rows, chosen by selectedRow 1..4.
	    arrowWidth2 = icons[IMAGE_THIRD].getWidth();
	    arrowHalfHeight = icons[IMAGE_THIRD].getHeight() / 4;
	    int i2 = k1 + arrowWidth2 / 4;
	    // While licenceRaised is set, the badge stays hidden until the count-up ends. From animFrame 21 it drops
	    // 3 pixels per frame. Past 30, licenceRaised is cleared and later frames draw it at the resting
	    // 30-unit offset.
	    if(playerData.licenceRaised)
	    {
	        if(animFrame > 20)
	            if(animFrame <= 30)
	            {
	                animFrame += 3;
	                g.drawRegion(icons[IMAGE_THIRD], 0, arrowHalfHeight * (playerData.licence - 1), arrowWidth2, arrowHalfHeight, 0, i2, j1 + animFrame, 24);
	            } else
	            {
	                playerData.licenceRaised = false;
	            }
	    } else
	    {
	        g.drawRegion(icons[IMAGE_THIRD], 0, arrowHalfHeight * (playerData.licence - 1), arrowWidth2, arrowHalfHeight, 0, i2, j1 + 30 * screenHeight / 320, 24);
	    }
	    j1 += k;
	    bodyFont.drawText(l, j1, playerData.racerName, g, 4);
	    bodyFont.drawText(l, j1 + k,  playerData.regionName, g, 4);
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
	    if(background == null)
	    {
	        background = Image.createImage(screenWidth, screenHeight);
	        bufferGraphics = background.getGraphics();
	    }
	    // In state 10410 the header area grows to five label lines plus one small line, and the
	    // panel below it is drawn into the buffer once.
	    if(GameScreen.screenId == 10410)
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
	    if(needsRedraw && ai != null)
	    {
	        drawResultTable(ai);
	        if(GameScreen.screenId == 20132)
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
	            if(Track.isUnlocked(Track.getCachedCount() + 1))
	            {
	                int j1 = 0;
	                for(int l1 = 0; l1 < Track.getCachedCount(); l1++)
	                    j1 += 1 << l1;
	
	                Track.unlockMask &= j1;
	                l = 0;
	                saveSettings();
	            }
	            // Cars are handled the same way, and the result becomes 2 when a track was
	            // unlocked too.
	            if(Car.isAvailable(Car.countCars() + 1, GameScreen.settings.quickRace))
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
	    if(GameScreen.screenId == 20132)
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

		if (GameScreen.screenId == 20132) {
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
		if (!GameScreen.settings.quickRace) {
			EventInfo currentEvent = new EventInfo(GameScreen.settings.currentLevel);
			shareData = new Track(currentEvent.trackId, LevelData.language);
			setTitles(labels2[LABEL_CONTINUE], "");
			// Only for the event given by EventInfo.countEvents() does the third column switch to
			// the alternate header and thousands formatting. Every other event shows times.
			if (currentEvent.eventId == EventInfo.countEvents()) {
					columns = new String[]{labels2[columnRankIndex], labels2[columnHeaderIndex], labels2[columnAltIndex]};
					move = true;
			}
		} else {
			// @ 获取此比赛的信息
			shareData = new Track(GameScreen.settings.currentLevel, LevelData.language);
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
		if (pnx >= fadeCount) {
			scrollIndex = pnx + 1 - fadeCount;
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
			for (int idx = 0; idx < corp.eventCount; idx++) {
				Track shareData = new Track(corp.events[idx].trackId, LevelData.language);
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
			
			if (playerData.currentTeam.rank < 20) {
				labelFont.selectPage(0xFFAE29);
				labelFont.drawTextLine(centerX,
					(panelY + (10 * screenHeight / 320) + (labelFont.getLineHeight() * 3 / 2)),
				labels2[levelPrefixIndex] +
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
			
			String[] rowTitles = {labels2[textSlotBE], labels2[statLabel2Index],
			labels2[statLabel3Index], driver.racerName + " " + labels2[statLabel4Index]};
			int level = 0;

			// The rank - 1 index needs a rank from 1 to 19. From rank 20 on, level stays 0 and
			// every price shows as "$0".
			if (playerData.currentTeam.rank < 20) level = GameConfig.sponsorTable[0][playerData.currentTeam.rank - 1] / 5;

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
			fadeCount = 6;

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
					labels2[textSlotBE] + ": $" + (playerData.money - playerData.pendingCost),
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

			if (GameScreen.screenId == 10407) {
				setTexts(labels2[sortAscLabelIndex], labels2[footerIndex]);
				setTitles("", labels2[defaultLabelIndex]);
			} else if (GameScreen.screenId == 10408) {
				setTexts(labels2[sortDescLabelIndex], labels2[footerIndex]);
				setTitles("", labels2[defaultLabelIndex]);
			} else if (GameScreen.screenId == 10440) {
				// -1 means nothing chosen yet. It defaults to 0, the racer list, while any other
				// value shows the team ranking.
				if (selectedRow == -1) selectedRow = 0;

				setTitles(labels2[LABEL_CONTINUE], "");

				if (selectedRow == 0) {
					setTexts(labels2[sortAscLabelIndex], labels2[footerIndex]);
					dataRows = career.getSortedRacers();
				} else {
					setTexts(labels2[sortDescLabelIndex], labels2[footerIndex]);
					dataRows = career.getRankedTeams();
				}

				// status and loadStep are both cleared so the close runs once and does not repeat
				// on the next redraw.
				if (isBusy && GameScreen.returnState == 10441) {
					isBusy = false;

					beginClose();

					GameScreen.returnState = 0;
				}
			} else if (GameScreen.screenId == 10441 && selectedRow == -1) {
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
			if (GameScreen.screenId != 30042 && GameScreen.screenId != 30044) {
				if (GameScreen.screenId != 30020 && GameScreen.screenId != 30031) {
					if (GameScreen.screenId == 30022) {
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

						String[] strArray2 = {labels2[nameColumnIndex], labels2[columnHeaderIndex],
						labels2[statusColumnIndex]};
						short[] intArray = {266, 311, 4131};
						setupGrid(blockHeight, labelGap, strArray, strArray2, labels2[footerIndex2], intArray, (byte) 1, bodyFont, currentRank);
						// The rows this grid shows (paintGrid sets the same on its first pass).
						fadeCount = itemPadding - 2;
						if (playerRow >= fadeCount) {
							scrollIndex = playerRow + 1 - fadeCount;
						}
					}
				} else {
					setTexts(labels2[headerIndex], labels2[footerIndex]);
					setTitles(labels2[backIndex], labels2[defaultLabelIndex]);

					LevelData csettings = GameScreen.settings;
					Track[] ctrack = Track.loadAllTracks(LevelData.language);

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
            // The strip is one font line high and sits keyboardMargin pixels above the bottom
            // edge.
            arrowHalfHeight = bottomMargin;
            barY = screenHeight - arrowHalfHeight - bodyFont.getLineHeight();
            g.fillRect(0, barY, screenWidth, bodyFont.getLineHeight());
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
                bodyFont.drawText(k, barY, keyChars[l], g, 4);
                k += bodyFont.getTextWidth(keyChars[l], false);
            }

        } catch (ArrayIndexOutOfBoundsException arrayindexoutofboundsexception) {arrayindexoutofboundsexception.printStackTrace();}
    }

    /**
     * When s is non-null, the buffer is replaced by s plus the cursor. Group -1 only loads that
     * text and activates input without picking a key group, which also makes onPaintRest skip the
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
    public void openConfirm() {
        textInputActive = false;
        inputBuffer = new StringBuffer("_");
        inputText = inputBuffer.toString();
    }

    public void handleMenuKeys() {
        if (pollDialog() > -1) {
            actionTimer = -2;
        } else {
            if (isBusy)
                return;
            // With a car owned, the name entry at index 0 is skipped and the selection stays at 1
            // or above. The up key below keeps the same bound.
            if (playerData.ownsCar && selectedIndex2 == 0) {
                selectedIndex2 = 1;
                textInputActive = false;
            }
            // Handlers defer an action by storing pendingAction and setting transitionState to -2.
            // The action runs here once transitionState is 7 and transitionPhase is 3.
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
                pendingAction = selectedIndex2;
                switch (selectedIndex2) {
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
                            openMenu(labels2[notAllowedTextIndex], new String[] {
                                labels2[LABEL_CONTINUE]
                            }, bodyFont);
                        }
                    } else {
                        openMenu(labels2[incompleteTextIndex], new String[] {
                            labels2[LABEL_CONTINUE]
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
                openConfirm();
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
                if (selectedIndex2 > 0 && !playerData.ownsCar || selectedIndex2 > 1 && playerData.ownsCar) {
                    selectedIndex2--;
                }
                // Landing on the name entry reloads the stored name into the input buffer.
                if (selectedIndex2 == 0) {
                    readText(-1, choices[0], false);
                }
            } else
            if (GameScreen.keys(33024, 1) && selectedIndex2 < labels.length - 1) {
                // Leaving the name entry saves the typed text without its trailing cursor.
                if (selectedIndex2 == 0) {
                    choices[0] = inputText.substring(0, inputText.length() - 1);
                    playerData.setTeamName(choices[0]);
                }
                selectedIndex2++;
            }
        }
    }

    public void onPaintList() {
        int i = selectedIndex2;
        if (menuState == 7 && subState == 3) {
            switch (pendingAction) {
            case -1:
                disposeCarPreview();
                cellOffsets = null;
                if (playerData.ownsCar) {
                    // With a car owned and raceIndex 0, a new transition starts toward 10210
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
                if (selectedIndex2 > 0) {
                    selectedIndex2--;
                    finishExit();
                } else if (!GameScreen.getInstance().scene.pendingReload) {
                    selectedIndex2 = Car.countCars() - 1;
                    finishExit();
                }
                selectedRow = 0;
            }
        } else
        if (GameScreen.keys(16448, 1)) {
            if (!GameScreen.getInstance().scene.pendingReload && playerData.money - playerData.pendingCost >= 500) {
                if (selectedIndex2 < Car.countCars() - 1) {
                    selectedIndex2++;
                    finishExit();
                } else if (!GameScreen.getInstance().scene.pendingReload) {
                    selectedIndex2 = 0;
                    finishExit();
                }
                selectedRow = 0;
            }
        } else
        if (GameScreen.keys(1114144, 1)) {
            // Car number in the high byte, sub-option in the low byte
            carCode = (animations[selectedIndex2].id << 8) + (selectedRow + 1);
            // The row part is 1-based: car id 3 with selectedRow 0 gives (3 << 8) + 1 = 769.
            GameScreen.screenId = 10232;
        }
        onTick();
        // The car is reloaded only when the key handling above changed the selection.
        if (i != selectedIndex2) {
            loadCarPreview(selectedIndex2);
        }
    }

    public void onTick() {

    }

    public void onPaintBack() {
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

    public void onMessage() {
        if (pollDialog() > -1) {
            actionTimer = -2;
            switch (dialogChoice) {
            case 1:
                // Yes (choice 1) sets ownsCar, deducts commitPending from money and starts the
                // career before moving to 10260.
                playerData.ownsCar = true;
                playerData.money -= playerData.commitPending();
                // Saved first: startCareer reloads the career from this save before its upload.
                GameScreen.getInstance().buffer = career.save();
                RecordStoreUtil.saveRecordStore("RDO_CAREER_SAVE", GameScreen.getInstance().buffer);
                startCareer();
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

    public void handleVerticalKeys() {
        if (GameScreen.keys(16448, 1)) {
            selectNext();
        } else
        if (GameScreen.keys(4112, 1)) {
            selectPrevious();
        }
    }

    public void selectNext() {
        if (selectedIndex2 < labels.length - 1) {
            selectedIndex2++;
            // The slide starts half a screen plus 30/240 of the width away: 150 pixels on a
            // 240-wide screen, 110 on a 176-wide one. Multiplying before dividing keeps 30 * 176 /
            // 240 at 22 rather than 0. Next uses a positive offset, previous a negative one.
            pageIndex = screenWidth / 2 + 30 * screenWidth / 240;
            selectedRow = 0;
            finishExit();
            GameScreen.getInstance();
            if (GameScreen.state == 12) {
                marqueeOffsets[selectedIndex2] = 30 * screenWidth / 240;
            }
        } else {
            selectedIndex2 = 0;
            pageIndex = screenWidth / 2 + 30 * screenWidth / 240;
            selectedRow = 0;
            finishExit();
            GameScreen.getInstance();
            if (GameScreen.state == 12) {
                marqueeOffsets[selectedIndex2] = 30 * screenWidth / 240;
            }
        }
    }

    public void selectPrevious() {
        if (selectedIndex2 > 0) {
            selectedIndex2--;
            pageIndex = -(screenWidth / 2 + 30 * screenWidth / 240);
            selectedRow = 0;
            finishExit();
            GameScreen.getInstance();
            if (GameScreen.state == 12) {
                marqueeOffsets[selectedIndex2] = 30 * screenWidth / 240;
            }
        } else {
            selectedIndex2 = labels.length - 1;
            pageIndex = -(screenWidth / 2 + 30 * screenWidth / 240);
            selectedRow = 0;
            finishExit();
            GameScreen.getInstance();
            if (GameScreen.state == 12) {
                marqueeOffsets[selectedIndex2] = 30 * screenWidth / 240;
            }
        }
    }

    public void setKeys() {
        if (menuState == 7 && subState == 3) {
            menuState = -1;
            switch (pendingAction) {
            case -1:
                // Completion only acts for return states 20110 and 101150. Any other return state
                // leaves the state unchanged.
                if (GameScreen.returnState != 20110 && GameScreen.returnState != 101150) {
                    break;
                }
                cellOffsets = null;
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
                    cellOffsets = null;
                }
                break;
            }
            return;
        }
        if (subState == 0) {
            handleBackInput();
            if (GameScreen.keys(1114144, 1)) {
                pendingAction = selectedIndex2;
                menuState = -2;
            } else
            if (GameScreen.keys(16448, 1)) {
                if (selectedIndex2 < labels.length - 1) {
                    selectedIndex2++;
                    difficulty = selectedIndex2;
                    finishExit();
                } else {
                    selectedIndex2 = 0;
                    difficulty = selectedIndex2;
                    finishExit();
                }
            } else
            if (GameScreen.keys(4112, 1)) {
                if (selectedIndex2 > 0) {
                    selectedIndex2--;
                    difficulty = selectedIndex2;
                    finishExit();
                } else {
                    selectedIndex2 = labels.length - 1;
                    difficulty = selectedIndex2;
                    finishExit();
                }
            }
        }
    }

    public void onKeyEvent() {
        // Runs first so that a multi-tap character whose timeout has passed is committed before
        // this frame's keys are read.
        processText();
        switch (GameScreen.pendingState) {
        case 201:
            switch (GameScreen.screenId) {
            case 20101:
                setKeys();
                break;

            case 20110:
            case 20120:
                break;

            case 20111:
                if (pollDialog() > -1) {
                    actionTimer = -2;
                    break;
                }
                if (!isBusy) {
                    if (menuState == 7 && subState == 3) {
                        switch (pendingAction) {
                        case -1:
                            GameScreen.returnState = 20110;
                            GameScreen.screenId = 20100;
                            cellOffsets = null;
                            menuState = -1;
                            break;

                        case 0:
                            GameScreen.screenId = 20120;
                            cellOffsets = null;
                            // The chosen car id is read from selectableCarIds when the transition
                            // completes, not when the key is pressed.
                            GameScreen.settings.currentLevel = cachedIds[selectedIndex2];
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
                            if (Track.isUnlocked(cachedIds[selectedIndex2])) {
                                pendingAction = 0;
                                menuState = -2;
                            } else {
                                openMenu(labels2[lockedTextIndex], new String[] {
                                    labels2[LABEL_PROMPT]
                                }, bodyFont);
                            }
                        } else
                        if (GameScreen.keys(2621440, 1)) {
                            pendingAction = -1;
                            menuState = -2;
                        } else
                        if (GameScreen.keys(16448, 1)) {
                            if (selectedIndex2 < labels.length - 1) {
                                selectedIndex2++;
                                refreshCarInfo();
                                finishExit();
                            } else {
                                selectedIndex2 = 0;
                                refreshCarInfo();
                                finishExit();
                            }
                        } else
                        if (GameScreen.keys(4112, 1)) {
                            if (selectedIndex2 > 0) {
                                selectedIndex2--;
                                refreshCarInfo();
                                finishExit();
                            } else {
                                selectedIndex2 = labels.length - 1;
                                refreshCarInfo();
                                finishExit();
                            }
                        }
                    }
                }
                break;

            case 20121:
                update3();
                break;

            case 20130:
                if (pollDialog() > -1) {
                    GameScreen.screenId = 20131;
                    needsRedraw = true;
                    actionTimer = -2;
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
                        actionTimer = -2;
                        break;

                    case 1:
                        actionTimer = -2;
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
                            // selectionCode takes playerCarCode before restartLevel runs.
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
                // 5 also clear uploadState.
                if (uploadResult != 0) {
                    switch (uploadResult) {
                    case -1:
                        openMenu(labels2[TEXT_UPLOAD_FAILED], new String[] {
                            labels2[LABEL_PROMPT]
                        }, bodyFont);
                        requestStatus = 0;
                        break;

                    case 1:
                        animateProgress();
                        break;

                    case 5:
                        GameScreen.screenId = 20130;
                        openMenu(labels2[TEXT_DONE], new String[] {
                            labels2[LABEL_PROMPT]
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
                    actionTimer = -2;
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
                            openMenu(labels2[TEXT_NAME_EMPTY], new String[] {
                                labels2[LABEL_PROMPT]
                            }, bodyFont);
                        } else {
                            GameScreen.getInstance();
                            PlayerSave.defaultName = choices[0];
                            showHighScore(GameScreen.settings.currentLevel);
                            // The wait message is shown with no buttons.
                            openMenu(labels2[TEXT_PLEASE_WAIT], null, bodyFont);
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

    public void handleRaceResult() {
        if (pollDialog() > -1) {
            actionTimer = -2;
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
                // transitionState is reset before the switch, so the early returns below leave no
                // transition pending.
                menuState = -1;
                switch (pendingAction) {
                case -1:
                    needsRedraw = true;
                    scrollIndex = 0;
                    dataType = 0;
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
            openMenu(labels2[gameOverTextIndex], new String[] {
                labels2[LABEL_PROMPT]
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
            // stages starts at firstStage, so raceIndex 4 with firstStage 3 reads stages[2].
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
    public void update3() {
        int selection = pollDialog();
        if (selection > -1) {
            actionTimer = -2;
            if (dialogChoice == 0) {}
            return;
        }
        if (isBusy) return;
        int prevCar = selectedIndex2;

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
                // Clearing cellOffsets makes drawSelectorRow reallocate it at the next labels
                // length, because the cancelled screen used a different list.
                cellOffsets = null;
                return;
            }
            if (pendingAction == 0) {
                switch (GameScreen.screenId) {
                    case 10431:
                        GameScreen.screenId = 10403;
                        needsRedraw = true;
                        selectedRow = 0;
                        // lastKey is the packed value built when the car was confirmed. It is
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
            if (Car.isAvailable(animations[selectedIndex2].id, GameScreen.settings.quickRace)) {
                // Packs car id and 1-based row into one int: id in the high bits, row+1 in the low
                // byte. For example, id 3 on row 0 gives (3 << 8) + 1 = 769. This only decodes
                // cleanly while the row stays below 255.
                carCode = (animations[selectedIndex2].id << 8) + (selectedRow + 1);
                pendingAction = 0;
                // Setting dialogState to -2 hands control to the confirm dialog, and pendingAction
                // 0 marks the dialog as a commit.
                menuState = -2;
            } else {
                String msg = labels2[nextIndex];
                String[] choices = new String[]{labels2[LABEL_PROMPT]};
                openMenu(msg, choices, bodyFont);
            }
        } else if (GameScreen.keys(16448, 1)) {
            // Moving right past the last car wraps to the first car. A locked scene blocks the
            // move but still resets selectedRow.
            if (!GameScreen.getInstance().scene.pendingReload && selectedIndex2 < Car.countCars() - 1) {
                selectedIndex2++;
                finishExit();
            } else if (!GameScreen.getInstance().scene.pendingReload) {
                selectedIndex2 = 0;
                finishExit();
            }
            selectedRow = 0;
        } else if (GameScreen.keys(4112, 1)) {
            if (!GameScreen.getInstance().scene.pendingReload && selectedIndex2 > 0) {
                selectedIndex2--;
                finishExit();
            } else if (!GameScreen.getInstance().scene.pendingReload) {
                // Moving left past the first car wraps to the last one.
                selectedIndex2 = Car.countCars() - 1;
                finishExit();
            }
            selectedRow = 0;
        }
        onTick();
        // The preview reloads only when the index actually changed, so a wrap on a one-car list or
        // a locked scene costs nothing.
        if (prevCar != selectedIndex2) {
            loadCarPreview(selectedIndex2);
        }
    }

    private void finishExit() {
        // Restarting the counter at 50 starts a fresh fade for this cell. drawSelectorRow
        // decrements before indexing, so 50 maps to fadeColors[49] and never runs out of bounds.
        if(cellOffsets != null) cellOffsets[selectedIndex2] = 50;
    }

    public void paint2(Graphics gSurface) {
        // icons[IMAGE_INDEX] acts as the marker that the whole range IMAGE_INDEX..iconSlotH was
        // loaded. A file that fails to load is skipped and leaves its slot null.
        if (icons[ARROW0] == null) {
            for(int idx = ARROW0; idx <= iconSlotH; idx++) {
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
                        this.setTitles((this.labels2)[BACK_IMAGE_INDEX], (this.labels2)[this.helpIndex]);
                        this.arrowHalfHeight = 0;
                        this.arrowWidth2 = 0;
                        this.needsRedraw = true;
                        // The upper area takes 155/320 of the height, and the middle gets whatever
                        // is left after both margins. For example, with height 320, top 40 and
                        // bottom 30, the rows are 40, 155, 95 and 30.
                        this.layoutRects = new int[]{this.topMargin, 155 * this.screenHeight / 320, this.screenHeight - 155 * this.screenHeight / 320 - this.topMargin - this.bottomMargin, this.bottomMargin};
                        this.difficulty = 0;
                        return;
                    case 20101:
                        drawTrackSelect(gSurface);
                        return;
                    case 20110:
                        this.setTitles((this.labels2)[BACK_IMAGE_INDEX], (this.labels2)[this.helpIndex]);

                        byte[] data = RecordStoreUtil.loadResource("/track.txt", true);
                        // Tracks are filtered by a 1-based level, so difficulty 0 loads level 1.
                        byte level = (byte)(this.difficulty + 1);

                        Track[] tracks = Track.loadTracks(data, level, LevelData.language);
                        cachedNames = new String[tracks.length];
                        cachedLabels = new String[tracks.length];
                        cachedIds = new int[tracks.length];
                        arrowOffsets = new int[tracks.length];
                        // All four cached arrays share one index per track. They must stay the
                        // same length as tracks.
                        for (int idx = 0; idx < cachedNames.length; idx++) {
                            cachedNames[idx] = tracks[idx].trackName;
                            cachedLabels[idx] = tracks[idx].description;
                            cachedIds[idx] = tracks[idx].trackId;
                            arrowOffsets[idx] = tracks[idx].group;
                        }

                        data = null;
                        this.labels = cachedNames;
                        this.needsRedraw = true;
                        this.loadSettings();

                        this.layoutRects = new int[]{this.topMargin, 155 * this.screenHeight / 320, this.screenHeight - 155 * this.screenHeight / 320 - this.topMargin - this.bottomMargin, this.bottomMargin};
                        this.refreshCarInfo();
                        GameScreen.screenId++;

                        return;
                    case 20111:
                        this.paintCarStats(gSurface);
                        this.paintMenu2(gSurface);

                        return;
                    case 20120:
                        GameScreen.screenId++;
                        this.setTitles((this.labels2)[BACK_IMAGE_INDEX], (this.labels2)[this.helpIndex]);
                        this.loadCars(false);
                        this.loadCarPreview(-1);
                        // The car screen has no middle split, so only three rows are used here.
                        this.layoutRects = new int[]{this.topMargin, this.screenHeight - this.topMargin - this.bottomMargin, this.bottomMargin};

                        return;
                    case 20121:
                        this.paintStatBars(gSurface);
                        this.paintMenu2(gSurface);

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
    public Image createPanelImage(int w, int h, int y, boolean b) {
        int colorLight = 6646381;
        int colorDark = 15198699;
        int colorShadow = 3355443;
        int r = 5 * screenWidth / 240;
        int d = 3 * screenWidth / 240;
        Image img = Image.createImage(w, h);
        Graphics gSurface = img.getGraphics();
        drawGradientRect(gSurface, w, h, colorLight, colorDark, d, true);
        if(b) {
            fillRoundedRect(gSurface,
                colorShadow,
                colorShadow,
                r,
                r + y,
                w - r * 3,
                h - r * 2 - y,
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
        if(this.cellOffsets == null) {
            this.cellOffsets = new int[this.labels.length];
            this.cellOffsets[0] = 50;
        }

        for(int cell = 0; cell < count; ++cell) {
            int step;
            // A non-selected cell whose counter is still above zero fades from 49% toward the
            // highlight back to the background colour, one step per frame.
            if(selected == cell) {
                drawSegmentedBarEdge(gSurface, highlightColors, x + cell * (w + gap), y, w, h, count, cell);
            } else if(this.cellOffsets[cell] > 0) {
                if(fadeColors == null) {
                    fadeColors = new int[50][4];
                }

                for(step = 0; step < 50; ++step) {
                    fadeColors[step] = new int[] {
                        blendColor(bgColors[0], highlightColors[0], step), blendColor(bgColors[1], highlightColors[1], step), blendColor(bgColors[2], highlightColors[2], step), blendColor(bgColors[3], highlightColors[3], step)
                    };
                }

                --this.cellOffsets[cell];
                drawSegmentedBarEdge(gSurface, fadeColors[this.cellOffsets[cell]], x + cell * (w + gap), y, w, h, count, cell);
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
        this.messageIndex = 0;
        this.fontHeight = 0;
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
                this.messageIndex = 0;
            } else {
                --this.messageIndex;
                if(this.messageIndex < -textWidth - 5) {
                    this.messageIndex = textWidth;
                }
            }

            this.smallFont.drawText(5 * this.screenWidth / 240 + this.scrollPixels + this.messageIndex, 0, this.headerTitle, gSurface, 4);
            // The clip is reset after drawing because the font draw can leave its own clip set.
            gSurface.setClip(0, 0, this.screenWidth, this.screenHeight);
        }

        if(this.headerHint != null) {
            this.labelFont.selectPage(2506037);
            textWidth = this.labelFont.getTextWidth(this.headerHint, false);
            if(textWidth < this.screenWidth - 5) {
                this.fontHeight = 0;
            } else {
                // fontHeight serves here as the hint's marquee offset, not as a height.
                --this.fontHeight;
                if(this.fontHeight < -textWidth - 5) {
                    this.fontHeight = textWidth;
                }
            }

            this.labelFont.drawText(5 * this.screenHeight / 320 + this.hintScroll + this.fontHeight, this.smallFont.getLineHeight(), this.headerHint, gSurface, 4);
            gSurface.setClip(0, 0, this.screenWidth, this.screenHeight);
        }

    }
    public void drawFooter(Graphics gSurface) {
        if(this.icons == null) {
            return;
        }

        if(this.icons[this.iconAltImageIndex] == null) {
            this.icons[this.iconAltImageIndex] = this.createVerticalGradient(this.screenWidth, 20 * this.screenHeight / 320);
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

        gSurface.drawImage(this.icons[this.iconAltImageIndex], 0, this.screenHeight - this.icons[this.iconAltImageIndex].getHeight() + this.pressState, 20);
        // Computed once, and 0 means not yet computed. The negative offset centres text in the
        // footer strip: a line height of 16 and strip height of 20 give -18, so text sits at
        // screenHeight - 18.
        if(this.lineHeight == 0) {
            this.lineHeight = -(this.bodyFont.getLineHeight() + this.icons[this.iconAltImageIndex].getHeight()) / 2;
        }

        this.bodyFont.selectPage(16756265);
        if(statusText != null && statusText.length() > 0) {
            this.bodyFont.drawText(this.centerX - 115 * this.screenWidth / 240, this.screenHeight + this.lineHeight + this.pressState, statusText, gSurface, 4);
        }

        if(blankText != null && blankText.length() > 0) {
            this.bodyFont.drawText(this.screenWidth - 5 * this.screenWidth / 240, this.screenHeight + this.lineHeight + this.pressState, blankText, gSurface, 8);
        }

    }

    public void drawLabelRow(Graphics gSurface, String left, String right, int startX, int offset, int slot) {
        if (icons[LABEL_CONFIRM] == null) {
            try {
                icons[LABEL_CONFIRM] = Image.createImage("/" + LABEL_CONFIRM + ".png");
            } catch (Exception e) {}
        }
        // The label image holds three frames side by side. Width and height are measured only when
        // reset to 0.
        if (arrowWidth2 == 0) arrowWidth2 = icons[LABEL_CONFIRM].getWidth() / 3;
        if (arrowHalfHeight == 0) arrowHalfHeight = icons[LABEL_CONFIRM].getHeight();

        gSurface.setClip(startX, offset + 3 * screenHeight / 320, arrowWidth2, arrowHalfHeight);
        // Shifting by slot frames inside the one-frame clip selects frame number slot.
        gSurface.drawImage(icons[LABEL_CONFIRM],
            startX - slot * arrowWidth2,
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
        // The static panels are drawn into backgroundCache only when needsRedraw is set. Later
        // frames draw background and overlay only the animated parts.
        if(this.needsRedraw) {
            loadImage(this.barImageId);
            this.needsRedraw = false;
            this.bufferGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            this.bufferGraphics.setColor(0);
            this.bufferGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            // labels, choices and the bar image all hold three entries, so difficulty must stay
            // within 0..2.
            this.labels = new String[]{
                this.labels2[right_key_index1], this.labels2[right_key_index2], this.labels2[right_key_index3]
            };
            // Header texts depend on which step opened this screen.
            if(GameScreen.screenId == 30020) {
                this.setTexts(this.labels2[headerIndex], this.labels2[footerIndex]);
            } else if(GameScreen.screenId == 20101) {
                this.setTexts(this.labels2[headerTitleIndex], this.labels2[headerHintIndex]);
            } else {
                this.setTexts(this.labels2[headerTitleIndex], this.labels2[cancelKeyIndex]);
            }

            this.setTitles(this.labels2[BACK_IMAGE_INDEX], this.labels2[this.helpIndex]);
            this.choices = new String[]{
                this.labels2[this.hintIndex1], this.labels2[this.hintIndex2], this.labels2[this.hintIndex3]
            };
            this.bufferGraphics.drawImage(this.createPanelImage(this.screenWidth, panelHeight, 0, false), left, top, 20);
            this.drawFrame(this.bufferGraphics, left + 5 * this.screenWidth / 240, top + 5 * this.screenHeight / 320, this.screenWidth - 15 * this.screenWidth / 240, 29 * this.screenHeight / 320);
            int lowerTop = top + (panelHeight + 5 * this.screenHeight / 320);
            this.bufferGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            this.bufferGraphics.drawImage(this.createPanelImage(this.screenWidth, lowerHeight, this.bodyFont.getLineHeight() + 5 * this.screenHeight / 320, true), left, lowerTop, 20);
            this.bodyFont.selectPage(16756265);
            this.bodyFont.drawText(left + 12 * this.screenWidth / 240, lowerTop + 5 * this.screenHeight / 320, this.labels2[footerTextIndex], this.bufferGraphics, 4);
            this.drawFooter(this.bufferGraphics);
        } else {
            surface.drawImage(this.background, 0, 0, 20);
            this.drawHeader(surface);
            // Centres the row using 12/240 of the width per cell, which is the cell width of 9
            // plus the gap.
            this.drawSelectorRow(surface, left + 5 * this.screenWidth / 240 + this.screenWidth / 2 - 12 * this.screenWidth / 240 * this.labels.length / 2, top + 10 * this.screenHeight / 320, 9 * this.screenWidth / 240, 17 * this.screenHeight / 320, 2, this.labels.length, this.difficulty);
            Image difficultyIcons = this.icons[this.barImageId];
            int frameWidth = difficultyIcons.getWidth() / 3;
            surface.setClip(this.screenWidth - 5 * this.screenWidth / 240 - frameWidth, top + this.icons[this.arrowIcon].getHeight() + 14 * this.screenHeight / 320, frameWidth, difficultyIcons.getHeight());
            // The bar image is a three-frame strip, and difficulty selects which frame shows
            // through the clip.
            surface.drawImage(this.icons[this.barImageId], this.screenWidth - 5 * this.screenWidth / 240 - frameWidth * (this.difficulty + 1), top + this.icons[this.arrowIcon].getHeight() + 14 * this.screenHeight / 320, 20);
            // Zeroing forces drawLabelRow to re-measure its frames from the label image.
            this.arrowWidth2 = 0;
            this.arrowHalfHeight = 0;
            this.drawLabelRow(surface, this.labels[this.difficulty], null, 20 * this.screenWidth / 240, top + this.icons[this.barImageId].getHeight() + this.icons[this.arrowIcon].getHeight() + 19 * this.screenHeight / 320, this.difficulty);
            this.labelFont.selectPage(16777215);
            this.labelFont.drawTextLine(left + 18 * this.screenWidth / 240, top + panelHeight + 10 * this.screenHeight / 320 + this.bodyFont.getLineHeight() + 10 * this.screenHeight / 320, this.choices[this.difficulty], surface, this.screenWidth - 30 * this.screenWidth / 240, lowerHeight - 10 * this.screenHeight / 320, 4);
            surface.setClip(0, 0, this.screenWidth, this.screenHeight);
        }

    }


    /*
     * Screen state and painting for the car and summary menus. Layout is given in units of a 240 x 320
     * reference screen and scaled as n * screenWidth / 240 and n * screenHeight / 320. On a 360 x 480
     * screen, 5 units become 7 across and 7 down, because integer division truncates.
     */

    public void paintCarStats(Graphics graphics) {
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
            if (difficulty == 0) {
                modeLabel = labels2[oneStarKey];
            } else if (difficulty == 1) {
                modeLabel = labels2[sideRightText];
            } else {
                modeLabel = labels2[sideBothText];
            }
            setTexts(labels2[carTitleText], modeLabel);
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
                    icons[arrowImageIndex].getHeight(), 5);
            fillRoundedRect(bufferGraphics, 0x797979, 0xffffff,
                    10 * screenWidth / 240 + 1,
                    startY + icons[arrowIcon].getHeight() + 14 * screenHeight / 320 + 1,
                    84 * screenWidth / 240 - 2, icons[arrowImageIndex].getHeight() - 2, 5);
            loadImage(LABEL_CONFIRM);
            loadImage(arrowImageIndex);
            // The difficulty strip holds three equal frames, one for each difficulty 0, 1 and 2.
            // An image 90 wide gives 30-wide frames, and difficulty 2 shifts the image 60 left
            // under the clip below.
            arrowWidth2 = icons[LABEL_CONFIRM].getWidth() / 3;
            arrowHalfHeight = icons[LABEL_CONFIRM].getHeight();
            // Show only the frame of the difficulty strip that matches the current difficulty
            bufferGraphics.setClip(
                    borderW + 10 * screenWidth / 240,
                    startY + icons[arrowImageIndex].getHeight() + icons[arrowIcon].getHeight()
                            + 22 * screenHeight / 320,
                    arrowWidth2, arrowHalfHeight);
            bufferGraphics.drawImage(icons[LABEL_CONFIRM],
                    borderW + 10 * screenWidth / 240 - difficulty * arrowWidth2,
                    startY + icons[arrowImageIndex].getHeight() + icons[arrowIcon].getHeight()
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
                    rectY + 5 * screenHeight / 320, labels2[statsTitleText], bufferGraphics, 4);
            drawFooter(bufferGraphics);
        } else {
            graphics.drawImage(background, 0, 0, 20);
            drawHeader(graphics);
            loadImage(arrowImageIndex);
            loadImage(arrowIcon);
            graphics.setClip(
                    screenWidth - 5 * screenWidth / 240 - icons[arrowImageIndex].getWidth() / 3,
                    startY + icons[arrowIcon].getHeight() + 14 * screenHeight / 320,
                    icons[arrowImageIndex].getWidth() / 3, icons[arrowImageIndex].getHeight());
            // The strip is three frames wide and the clip shows one frame's width at the right
            // edge, so arrowOffsets[selectedIndex2] picks the frame. A value of 1 shows frame 0, 2
            // shows frame 1 and 3 shows frame 2. A value of 0 places the whole image right of the
            // clip, so nothing shows.
            graphics.drawImage(icons[arrowImageIndex],
                    screenWidth - 5 * screenWidth / 240 - icons[arrowImageIndex].getWidth() / 3
                            * arrowOffsets[selectedIndex2],
                    startY + icons[arrowIcon].getHeight() + 14 * screenHeight / 320, 20);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            labelFont.selectPage(0);
            labelFont.drawText(
                    borderW + 40 * screenWidth / 240,
                    startY + icons[arrowImageIndex].getHeight() + icons[arrowIcon].getHeight()
                            + 19 * screenHeight / 320,
                    cachedNames[selectedIndex2], graphics, 4);
            drawSelectorRow(graphics,
                    screenWidth / 2 - 12 * screenWidth / 240 * labels.length / 2,
                    startY + 10 * screenHeight / 320,
                    9 * screenWidth / 240, 17 * screenHeight / 320, 2, labels.length,
                    selectedIndex2);
            graphics.setClip(0, 0, screenWidth, screenHeight);

            labelFont.selectPage(0xffffff);
            labelFont.drawTextLine(
                    borderW + 18 * screenWidth / 240,
                    startY + rowH + 5 * screenHeight / 320 + bodyFont.getLineHeight()
                            + 15 * screenHeight / 320,
                    cachedLabels[selectedIndex2], graphics, rowW - 30 * screenWidth / 240,
                    trackH - 35 * screenHeight / 320, 4);

            // The scene is rendered here without a null check, so it must already exist whenever
            // this screen paints after its first pass.
            GameScreen.getInstance().scene.render(graphics, 0);
            // The icon is overlaid on the preview only when Track.isUnlocked is false for the selected
            // id.
            if (!Track.isUnlocked(cachedIds[selectedIndex2]))
                graphics.drawImage(
                        icons[ARROW0],
                        20 * screenWidth / 240,
                        130 * screenHeight / 320,
                        20);
        }
    }

    private void refreshCarInfo() {
        Object levelRef = null;
        Track level;
        if (GameScreen.settings.quickRace) {
            // When settings.quickRace is set, the cached id is used directly as the track id.
            // Otherwise it is resolved through EventInfo to its trackId.
            int eventId = cachedIds[selectedIndex2];
            level = new Track(eventId, LevelData.language);
        } else {
            EventInfo event = new EventInfo(cachedIds[selectedIndex2]);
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
                icons[arrowImageIndex].getHeight(), screenWidth, 240);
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
            GameScreen.getInstance().scene = new RaceScreen("/" + animations[selectedIndex2].resource, 0,
                    topMargin + 45 * screenHeight / 320, 175 * screenHeight / 320,
                    screenWidth, -120, 40, 0, screenWidth, screenHeight);
        } else {
            GameScreen.getInstance().scene.setNextCar("/" + animations[index].resource);
        }
    }

    public void paintCarSelection(Graphics graphics) {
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
            setTexts(labels2[purchaseTitleText], labels2[cancelKeyIndex]);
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
            arrowWidth2 = 0;
            arrowHalfHeight = 0;
            Object previewImage = null;
            String modeLabel;
            if (difficulty == 0) {
                modeLabel = labels2[oneStarKey];
            } else if (difficulty == 1) {
                modeLabel = labels2[sideRightText];
            } else {
                modeLabel = labels2[sideBothText];
            }
            drawLabelRow(bufferGraphics, modeLabel, null,
                    20 * screenWidth / 240,
                    startY + labelFont.getLineHeight() * 3 + 10 * screenHeight / 320
                            + icons[arrowIcon].getHeight() + 19 * screenHeight / 320,
                    difficulty);
            int rectY = startY + (rowH + 5 * screenHeight / 320);
            bufferGraphics.drawImage(createPanelImage(screenWidth, trackH,
                    bodyFont.getLineHeight() + 5 * screenHeight / 320, true), borderW, rectY, 20);
            String[] statLabels = new String[]{(labels2[option2LabelIndex]) + ":",
                    (labels2[powerLabelText]) + ":",
                    (labels2[handlingLabelText]) + ":",
                    (labels2[statLabelFourText]) + ":",
                    (labels2[accelLabelText]) + ":"};
            labelFont.selectPage(0xffffff);
            for (int i = 0; i < statLabels.length; i++) {
                labelFont.drawText(borderW + 12 * screenWidth / 240, rectY
                                + 30 * screenHeight / 320 + i * labelFont.getLineHeight(), statLabels[i],
                        bufferGraphics, 4);
            }
            bodyFont.selectPage(0xffae29);
            bodyFont.drawText(borderW + 12 * screenWidth / 240,
                    rectY + 5 * screenHeight / 320, labels2[priceTitleText], bufferGraphics, 4);
            drawFooter(bufferGraphics);
        } else {
            graphics.drawImage(background, 0, 0, 20);
            drawHeader(graphics);
            drawSelectorRow(graphics,
                    centerX - 12 * screenWidth / 240 * labels.length / 2,
                    startY + 10 * screenHeight / 320, 9 * screenWidth / 240, 17 * screenHeight / 320,
                    2, labels.length, selectedIndex2);
            // Subtracting one on both sides makes this the same as teamLevel != level. Rows that
            // do not match the player's team level are drawn grey.
            if ((playerData.licence - 1) != sprites[selectedIndex2].level - 1) {
                labelFont.selectPage(0x797979);
            } else {
                labelFont.selectPage(0xffffff);
            }
            String ownerText = (labels2[ownerLabelText]) + ": " + labels[selectedIndex2];
            labelFont.drawTextLine(borderW + 15 * screenWidth / 240, startY + icons[arrowIcon].getHeight()
                    + 20 * screenHeight / 320, ownerText, graphics, screenWidth - 45 * screenWidth / 240,
                    140 * screenHeight / 320, 4);
            // teamLevel is used as a 1-based index into hintLabels, so it must be at least 1 and
            // at most hintLabels.length.
            String ownedText = (labels2[ownedLabelText]) + ": "
                    + hintLabels[playerData.licence - 1];
            labelFont.drawTextLine(borderW + 15 * screenWidth / 240, startY
                            + icons[arrowIcon].getHeight() + 20 * screenHeight / 320 + labelFont.getLineHeight(),
                    ownedText, graphics, screenWidth - 45 * screenWidth / 240, 140 * screenHeight / 320, 4);

            labelFont.selectPage(0xffffff);
            // The row values are right-anchored near the right edge. sprites[...].level is also
            // 1-based into hintLabels.
            labelFont.drawText(borderW + 220 * screenWidth / 240,
                    startY + rowH + 35 * screenHeight / 320, hintLabels[sprites[selectedIndex2].level - 1],
                    graphics, 8);
            labelFont.drawText(borderW + 220 * screenWidth / 240, startY + rowH + 35 * screenHeight / 320
                    + labelFont.getLineHeight(), String.valueOf(sprites[selectedIndex2].rank), graphics,
                    8);
            labelFont.drawText(borderW + 220 * screenWidth / 240, startY + rowH + 35 * screenHeight / 320
                    + labelFont.getLineHeight() * 2, ("$") + String.valueOf(sprites[selectedIndex2].money),
                    graphics, 8);
            labelFont.drawText(borderW + 220 * screenWidth / 240, startY + rowH + 35 * screenHeight / 320
                    + labelFont.getLineHeight() * 3, animations[selectedIndex2].description, graphics, 8);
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
     * Labels are filled in car order, so an index into labels also indexes animations and
     * carOwned. Setting needsRedraw makes the next paint rebuild the static layer for the new
     * list.
     */
    public void loadCars(boolean purchase) {
        animations = Car.parseAll(RecordStoreUtil.getResource("/car.txt"));
        String[] items = new String[animations.length];
        int i = 0;
        while (i < items.length) {
            items[i] = (animations[i]).name;
            i++;
        }
        labels = items;
        needsRedraw = true;
        isPurchase = purchase;
        selectedRow = 0;
        carOwned = new boolean[animations.length];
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
                setTexts(labels2[buyTitleText], labels2[cancelKeyIndex]);
            } else {
                int levelId = GameScreen.settings.currentLevel;
                Track level = new Track(levelId, LevelData.language);
                setTexts(labels2[levelTitleText], level.trackName);
            }
            loadImage(iconSlotL);
            // The stat block is stacked up from the bottom margin: three rows of title line, gap
            // and bar, plus one extra gap. With a 12-high bar, gap 2 and a 10-high line, that is 3
            // * 24 + 2 = 74 above bottomMargin. The same expression is repeated in the live branch
            // and must stay equal to it.
            int rowY = screenHeight - bottomMargin
                    - ((icons[iconSlotL].getHeight() + gap + bodyFont.getLineHeight()) * 3 + gap);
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
                        for (int a = 0; a < animations.length; a++) {
                            if ((playerData.carIds[i] >> 8) == animations[a].id) {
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
            String[] titles = new String[]{labels2[statNameOne],
                    labels2[statNameTwo], labels2[statNameThree]};
            int rowY = screenHeight - bottomMargin
                    - ((icons[iconSlotL].getHeight() + gap + bodyFont.getLineHeight()) * 3 + gap);
            int r = 0;
            while (r < 3) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                bodyFont.selectPage(0xffffff);
                bodyFont.drawText(borderW, rowY, titles[r], graphics, 4);
                rowY = rowY + (gap + bodyFont.getLineHeight());
                // The slot image is a strip of six equal cells. The empty look is drawn from cell
                // 5 (the last one), and filled slot i is drawn from cell i.
                int cellW = icons[iconSlotL].getWidth() / 6;
                // Each 20 points of a stat fill one more cell, starting from one. For example, "0"
                // to "19" gives 1 cell and "45" gives 3. Values from 80 to 99 fill all five slots.
                // Integer.parseInt throws NumberFormatException if the points entry is not a plain
                // integer.
                int filled = (Integer.parseInt(animations[selectedIndex2].points[r]) / 20) + 1;
                // Empty cells first, then the filled ones on top
                int i = 0;
                while (i < 5) {
                    // Each clip is one cell wide, so shifting the strip left by 5 * cellW exposes
                    // only its last cell in that slot.
                    graphics.setClip(borderW + i * (cellW + gap), rowY, cellW, icons[iconSlotL].getHeight());
                    graphics.drawImage(icons[iconSlotL], borderW + i * (cellW + gap) - 5 * cellW, rowY,
                            20);
                    i++;
                }

                i = 0;
                while (i < filled) {
                    graphics.setClip(borderW + i * (cellW + gap), rowY, cellW, icons[iconSlotL].getHeight());
                    // The shift is i * cellW, so slot i shows cell i. Filled slots therefore
                    // differ from one another as well as from the empty look.
                    graphics.drawImage(icons[iconSlotL], borderW + i * (cellW + gap) - i * cellW, rowY, 20);
                    i++;
                }
                r = r + 1;
                // Each pass advances by gap plus line height after the title, then by the bar
                // height. This consumes exactly the three rows reserved when rowY was computed.
                rowY = rowY + icons[iconSlotL].getHeight();
            }

            graphics.setClip(0, 0, screenWidth, screenHeight);
            startY = topMargin + 50 * screenHeight / 320;
            labelFont.selectPage(0xffffff);
            labelFont.drawTextLine(
                    160 * screenWidth / 240,
                    startY,
                    animations[selectedIndex2].name,
                    graphics,
                    140 * screenWidth / 240,
                    labelFont.getLineHeight() * 3, 1);
            startY = topMargin + 15 * screenHeight / 320;
            drawSelectorRow(graphics,
                    screenWidth / 2 - 12 * screenWidth / 240 * labels.length / 2,
                    startY,
                    9 * screenWidth / 240,
                    17 * screenHeight / 320, 2, labels.length, selectedIndex2);
            if (isPurchase) {
                bodyFont.selectPage(0xffae29);
                // In purchase mode the balance below is totalMoney minus pendingCost. It is not
                // clamped, so it can show a negative amount.
                String priceText = "$" + String.valueOf(animations[selectedIndex2].price);
                bodyFont.drawText(
                        160 * screenWidth / 240,
                        startY + 35 * screenHeight / 320 + labelFont.getLineHeight() * 3,
                        priceText, graphics, 1);
                bodyFont.selectPage(0x797979);
                bodyFont.drawText(
                        12 * screenWidth / 240,
                        155 * screenHeight / 320,
                        labels2[moneyLabelText], graphics, 4);
                bodyFont.selectPage(0xffffff);
                bodyFont.drawText(
                        12 * screenWidth / 240,
                        155 * screenHeight / 320 + bodyFont.getLineHeight(),
                        ("$") + (playerData.money - playerData.pendingCost),
                        graphics, 4);
            } else if (!Car.isAvailable(animations[selectedIndex2].id, GameScreen.settings.quickRace)) {
                graphics.drawImage(icons[ARROW0], 20 * screenWidth / 240,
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
     * label is the button. selectedIndex2 uses the same numbering.
     */
    public void paintSummary(Graphics graphics) {
        if (needsRedraw) {
            needsRedraw = false;
            layoutRects = null;
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
            setTexts(labels2[summaryTitleText], labels2[cancelKeyIndex]);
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
                    (labels2[costLabelText]) + " :", bufferGraphics, 4);
            bodyFont.drawText(25 * screenWidth / 240, 225 * screenHeight / 320,
                    (labels2[balanceLabelText]) + " :", bufferGraphics, 4);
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
                setTitles(labels2[closeButtonText], "");
            } else {
                setTitles(labels2[closeButtonText], labels2[auxLabelIndex]);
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
            if (selectedIndex2 == 0) {
                drawField(graphics, 160 * screenWidth / 240, 65 * screenHeight / 320,
                        120 * screenWidth / 240, true, inputText);
            } else {
                drawField(graphics, 160 * screenWidth / 240, 65 * screenHeight / 320,
                        120 * screenWidth / 240, false, choices[0]);
            }
        }
        if (selectedIndex2 == labels.length - 1) {
            fillRoundedRect(graphics, 0xff872c, 0, 88 * screenWidth / 240,
                    250 * screenHeight / 320, 64 * screenWidth / 240,
                    22 * screenHeight / 320, 2);
            fillRoundedRect(graphics, 0x383838, 0,
                    88 * screenWidth / 240 + 2, 250 * screenHeight / 320 + 2,
                    64 * screenWidth / 240 - 4,
                    22 * screenHeight / 320 - 4, 2);
            bodyFont.selectPage(0x797979);
            bodyFont.drawText(screenWidth / 2, 250 * screenHeight / 320 + 4,
                    labels[selectedIndex2], graphics, 1);
        } else if (selectedIndex2 != 0) {
            // The left cell is clipped so the highlight and icon stay inside its box. The right
            // cell gets its own clip below.
            graphics.setClip(15 * screenWidth / 240,
                    (57 + 40 * selectedIndex2) * screenHeight / 320,
                    100 * screenWidth / 240, 20 * screenHeight / 320);
            fillRoundedRect(graphics, 0xea5800, 0x383838, 15 * screenWidth / 240,
                    (57 + 40 * selectedIndex2) * screenHeight / 320,
                    100 * screenWidth / 240, 20 * screenHeight / 320, 2);
            // Anchor 24 is TOP | RIGHT, so the icon's right edge sits at the given x.
            graphics.drawImage(icons[iconSlotH], 113 * screenWidth / 240,
                    (57 + 40 * selectedIndex2) * screenHeight / 320, 24);
            bodyFont.selectPage(0);
            bodyFont.drawText(55 * screenWidth / 240,
                    (60 + 40 * selectedIndex2) * screenHeight / 320,
                    labels[selectedIndex2], graphics, 1);
            graphics.setClip(120 * screenWidth / 240,
                    (57 + 40 * selectedIndex2) * screenHeight / 320,
                    122 * screenWidth / 240 - 5,
                    20 * screenHeight / 320);
            graphics.drawImage(icons[iconSlotH], screenWidth - 2 * screenWidth / 240 - 5,
                    (57 + 40 * selectedIndex2) * screenHeight / 320, 24);
            fillRoundedRect(graphics, 0x979797, 0x616161,
                    120 * screenWidth / 240 + 2,
                    (57 + 40 * selectedIndex2) * screenHeight / 320 + 2,
                    113 * screenWidth / 240 - 4,
                    20 * screenHeight / 320 - 4, 2);
        }
        // The clip is restored before the item row, so it is drawn unclipped whichever branch ran
        // above.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        bodyFont.selectPage(0x797979);
        drawItemRow(graphics, selectedIndex2);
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
			    	  // The stored value is a 1-based index into hintLabels.
			    	  int sp=Integer.parseInt(data1);
			          bodyFont.drawText(180*screenWidth/240, (60+40*row)*screenHeight/320, hintLabels[sp-1], g, 1);
		          }else{
		        	  bodyFont.drawText(180*screenWidth/240, (60+40*row)*screenHeight/320,labels2[LABEL_STATUS_CANCELLED],g, 1);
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
		        	  bodyFont.drawText(180*screenWidth/240, (60+40*row)*screenHeight/320,labels2[LABEL_STATUS_CANCELLED],g, 1);
		          }
	              break;
	          case 3:
	           	  data1=playerData.getPendingValue((byte) 4);
		          if(data1!=null && data1.length()>0){
			          Racer racerSpec = new Racer(Integer.parseInt(data1));
		        	  bodyFont.drawText(180*screenWidth/240, (60+40*row)*screenHeight/320, racerSpec.racerName, g, 1);    
		          }else{
		        	  bodyFont.drawText(180*screenWidth/240, (60+40*row)*screenHeight/320, labels2[LABEL_STATUS_CANCELLED], g, 1);
		          }
	              break;
	    }
    }

           
	/**
	 * A non-negative result from updateMenu means a dialog answer was chosen. The busy flag and
	 * timer are reset before acting on it.
	 */
	public void updateFrame(){
	    int loadKey = pollDialog();
	    if (loadKey>-1) {
			actionTimer=-2;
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
	    		int[] pageIndices = new int[labels.length];
	    		int[] widths = new int[labels.length];
	    		for(int i=0;i<labels.length;i++){
	    			xPositions[i]=screenWidth/2;
	    			yPositions[i]=263*screenHeight/320;
	    			pageIndices[i]=0xFFA629;
	    			// Marquee text is kept clear of both arrows plus a 15-pixel gap on each side.
	    			widths[i]=screenWidth-(15+arrowWidth)*2;
	    		}
	    		initMarquee(labels, xPositions, yPositions, widths, smallFont, pageIndices);
	    	}
	    	if (GameScreen.keys(1114144, 1)) {
	        	menuState = -1;
	        	needsRedraw = true;
	        	layoutRects=null;
	        	boolean load=false;	        		
	        	// With no buffer the selection is read one page later, so page is at least 1 and
	        	// case 0 (which hands the buffer to activeView) is reached only when a buffer
	        	// exists.
	        	int page=GameScreen.getInstance().buffer!=null?this.selectedIndex2:this.selectedIndex2+1;
	        	// The online entry opens page 8; the entries after it keep their pages.
	        	for (int i = 0; i < selectedIndex2; i++) {
	        		if (labels[i] == labels2[TEXT_CAREER]) {
	        			page--;
	        		}
	        	}
	        	if (labels[selectedIndex2] == labels2[TEXT_CAREER]) {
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
		       	// LABEL_BACK..frameImageId range and the arrows only when icons[frameImageId] is
		       	// null.
		       	if(load){
				    for (int i = LABEL_BACK; i <= frameImageId; i++) {
				        icons[i] = null;				        
				    }
		   			arrowImages[0]=null;
		    		arrowImages[1]=null;
		       	}
	        } else if(GameScreen.keys(524288, 1)){
			    showFallbackScreen();
			}
	        handleVerticalKeys();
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
			openMenu(labels2[buyActionKey], new String[] {labels2[buyDetailKey], labels2[buyLabelKey]},bodyFont);
		}else if(Texts.scoreText.equals("1") && Texts.bestText.equals("1") && Texts.hintText!=null ){
			GameScreen.setState(7);
			GameScreen.setPendingState(600);
			GameScreen.screenId = 60020;
			needsRedraw=true;
	     }else {
	    	 openMenu(labels2[freeLabelKey], new String[] {labels2[NO], labels2[YES]},bodyFont);
	     }
	}

    public void drawPageBackground(Graphics g) {
    	g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        loadImage(LABEL_BACK);
        g.drawImage(icons[LABEL_BACK], screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
        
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
    	    icons[LABEL_BACK]=null;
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
			// Slots IMAGE_FIRST..iconSlotH are released before the menu images "/<index>.png" and
			// arrows "/arr_<n>.png" are loaded.
			for (int i = IMAGE_FIRST; i <=iconSlotH; i++) {
		    	icons[i] =null;
		    }
			for (int i = LABEL_BACK; i <=frameImageId; i++) {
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
			pageIndex=0;
			selectedIndex2 = 0;
			if(labels==null){			
            	buildMenuOptions();           	
    	        clearMarquee();
    			int[] xPositions = new int[labels.length];
    			int[] yPositions = new int[labels.length];
    			int[] pageIndices = new int[labels.length];
    			int[] widths = new int[labels.length];
    			for(int i=0;i<labels.length;i++){
    				xPositions[i]=screenWidth/2;
    				yPositions[i]=263*screenHeight/320;
    				pageIndices[i]=0xFFA629;
    				widths[i]=screenWidth-(15+arrowWidth)*2;
    			}
    			initMarquee(labels, xPositions, yPositions, widths, smallFont, pageIndices);
			}
		}else{
			drawCachedFrame(g);
		    //draw labels
		    drawPages(g);
		    if(errorText!=null){
			    g.setClip(0, 0, screenWidth, screenHeight);
				bodyFont.selectPage(0xFFFFFF);
				bodyFont.drawText(screenWidth-(bodyFont.getTextWidth(errorText,false)+10*screenWidth/240), screenHeight-(bodyFont.getLineHeight()+10), errorText, g, Graphics.LEFT);
			}else{
			     // The first frame with no error text only sets it, so the text appears from the
			     // next frame onward.
			     errorText="1.0.2";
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
                smallFont.drawText(screenWidth/2, (screenHeight/2)-30*screenHeight/320, labels2[appNameKey], g, Graphics.HCENTER);            
                labelFont.selectPage(0xFFA629);
                labelFont.drawText(screenWidth/2, (screenHeight/2)-30*screenHeight/320+smallFont.getLineHeight(), Texts.levelHints[selectedPage], g, Graphics.HCENTER);            
	        }
			
	    	drawFooter(g);
	    	paintMenu2(g);
		
	    }

	}
	
	public void drawPages(Graphics g) {
		drawScrollingBackdrop(g);
		smallFont.selectPage(0xFFA629);
		if(pageIndex==0){						
			// draw marquee text
		    paintMarquee(g,selectedIndex2);
		}else{
			// The clip keeps sliding labels between the arrows. On a 240-wide screen with 10-pixel
			// arrows it spans x 25..215, the same width given to the marquee.
			g.setClip(15+arrowWidth, 263*screenHeight/320, screenWidth-(15+arrowWidth)*2, smallFont.getLineHeight());
			if(pageIndex>0){
				// pageIndex is the slide offset of the label strip. It moves 5 toward zero each
				// frame and snaps to 0 once it is within 5, drawing the selected label alone for
				// that frame.
				pageIndex-=5;
				if(pageIndex<5){
					pageIndex=0;
					smallFont.drawText(screenWidth/2-5, 263*screenHeight/320, labels[selectedIndex2], g, Graphics.HCENTER);
					return;
				}
				// Neighbours wrap: left of the first label is the last one, and right of the last
				// is the first.
				if(selectedIndex2==0){
					smallFont.drawText(pageIndex-(60*screenWidth/240), 263*screenHeight/320, labels[labels.length-1], g, Graphics.HCENTER);
				}else{
					smallFont.drawText(pageIndex-(60*screenWidth/240), 263*screenHeight/320, labels[selectedIndex2-1], g, Graphics.HCENTER);					
				}
			}else if(pageIndex<0){
				pageIndex+=5;
				if(pageIndex>-5){
					pageIndex=0;					
					smallFont.drawText((screenWidth/2+5), 263*screenHeight/320, labels[selectedIndex2], g, Graphics.HCENTER);
					return;
				}
				if(selectedIndex2==labels.length-1){
					smallFont.drawText((screenWidth/2+(60*screenWidth/240))*2+pageIndex, 263*screenHeight/320, labels[0], g, Graphics.HCENTER);
				}else{
					smallFont.drawText((screenWidth/2+(60*screenWidth/240))*2+pageIndex, 263*screenHeight/320, labels[selectedIndex2+1], g, Graphics.HCENTER);										
				}
			}
	        smallFont.drawText(screenWidth/2 + (60*screenWidth/240)+pageIndex, 263*screenHeight/320, labels[selectedIndex2], g, Graphics.HCENTER);			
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
			// The left arrow switches to the second image only while pageIndex is negative, and
			// the right arrow only while it is positive.
			Image l=pageIndex>=0?arrowImages[0]:arrowImages[1];
			Image r=pageIndex<=0?arrowImages[0]:arrowImages[1];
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
			
			setTexts(labels2[levelKey],champ.name);			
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
			bodyFont.drawText(ofs+15*this.screenWidth/240, y+5*screenHeight/320,labels2[sectionTitleIndex], bufferGraphics, Graphics.LEFT);			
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
			setTitles(labels2[LABEL_CONTINUE],labels2[labelIndexCH]);			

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
	 		se[0] = labels2[columnRankIndex];
	 		se[1] = labels2[columnCountIndex];
 		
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
	        	setTexts(labels2[labelIndexCB],null);
	        }else{
	        	setTexts(labels2[levelKey],sib.trackName);
	        }
            int ofs=5*screenWidth/240;
            int y=topMargin+5*screenHeight/320;
            int height=116*screenHeight/320;
            int hi2=screenHeight-(y+height+5*screenHeight/320+bottomMargin);
			layoutRects=new int[]{topMargin,height+10*screenHeight/320,screenHeight-(height+10*screenHeight/320)-topMargin-bottomMargin,bottomMargin};			
		    bufferGraphics.drawImage(createPanelImage(screenWidth, height, 0, false), ofs, y, Graphics.TOP|Graphics.LEFT);
			
		    // the bar image holds three frames side by side, one per region
		    int imageW=icons[barImageId].getWidth()/3;	
		    bufferGraphics.setClip(ofs+5*screenWidth/240, y+5*screenHeight/320, imageW, icons[barImageId].getHeight());		    
	        // Shifting the image left by imageW*(region-1) puts the region's frame inside the
	        // one-frame clip. For example, a 90-pixel bar with region 3 is drawn 60 pixels left.
	        bufferGraphics.drawImage(icons[barImageId], ofs+5*screenWidth/240-imageW*(sib.region-1), y+5*screenHeight/320, 20);
		    bufferGraphics.setClip(0, 0, screenWidth, screenHeight);

		    boxX=0;
			barY=0;
		    String mL;	        
		    switch (sib.region) {
	            case 1:		    		
	            	mL=labels2[oneStarKey];
		            break;
	            case 2:
	            	mL=labels2[sideRightText];
			    	break;
			    // Any region other than 1 or 2 uses the both-sides label.
			    default:
			    	mL=labels2[sideBothText];
		            break;
		    }
		    drawLabelRow(bufferGraphics, mL, null, 20*screenWidth/240, y+icons[barImageId].getHeight()+10*screenHeight/320, sib.region-1);		

            int ofs2=5*screenWidth/240;
            Image imagePrtlt2=createPanelImage(screenWidth, hi2, 0, false);
		    bufferGraphics.drawImage(imagePrtlt2, ofs2, topMargin+height+10*screenHeight/320, Graphics.TOP|Graphics.LEFT);
			setTitles(labels2[LABEL_CONTINUE],labels2[labelIndexCH]);			
			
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
	 		se[0] = labels2[columnRankIndex];
	 		se[1] = labels2[labelIndexCI];
	 		se[2] = labels2[scoreLabelIndex];
 		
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


	public void paintMain(Graphics gG) {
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
			setTexts(labels2[sideKeyIndex], labels2[cancelKeyIndex]);
			setTitles(labels2[leftHeaderKeyIndex], labels2[defaultLabelIndex]);
			bufferGraphics.drawImage(createPanelImage(screenWidth, headerHeight, 0, true), headerX, headerY, Graphics.TOP|Graphics.LEFT);
			labelFont.selectPage(0xffae29);    // Orange
			labelFont.drawTextLine(centerX, headerY + 10 * screenHeight / 320, labels2[mainTextIndex], bufferGraphics, screenWidth - 45 * screenWidth / 240, headerHeight, 1);
			bufferGraphics.drawImage(createPanelImage(screenWidth, sidePanelHeight, 0, false), headerX,
					headerY + headerHeight + 5 * screenHeight / 320, Graphics.TOP|Graphics.LEFT);
			String[] headers = new String[]{labels2[firstColumnKeyIndex], labels2[secondColumnKeyIndex]};
			String[][] cells = new String[hintLabels.length][headers.length];
			for(int i = 0; i < hintLabels.length; i++) {
				cells[i][0] = hintLabels[i];
				// levelValues needs at least as many entries as hintLabels.
				cells[i][1] = new StringBuffer().append("$").append(GameScreen.settings.levelValues[i]).toString();
			}
			bodyFont.selectPage(0xffffff);    // White
			setupGrid(screenWidth - 15 * screenWidth / 240, sidePanelHeight - 10 * screenHeight / 320, cells, headers,
					new StringBuffer().append(labels2[balanceLabelIndex]).append(": $").append(playerData.money - playerData.pendingCost).toString(), new short[]{306, 306}, (byte) 2, bodyFont, -1);
			drawFooter(bufferGraphics);
		} else {
			paintGrid(gG, headerX + 5 * screenWidth / 240, headerY + headerHeight + 10 * screenHeight / 320);
			drawHeader(gG);
		}		
	}

	public void paintDetail(Graphics gG) {	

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
			setTexts(labels2[detailTitleKeyIndex], labels2[cancelKeyIndex]);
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
			this.bodyFont.drawText(innerX + 5 * screenWidth / 240, innerY + 5 * screenHeight / 320 + (headerHeight >> 1), labels2[detailKeyIndex], this.bufferGraphics, 4);
			this.labelFont.selectPage(0x9a9a9a);    // Gray
			Award award = new Award(theCell.awardId);
			if (award.bonus != null) {
				String[] prizeValues = StringUtils.splitTrimmed(award.bonus, ',');
				for (int i = 0; i < prizeValues.length; i++) {
					// Prize lines are numbered from 0.
					this.labelFont.drawText(innerX + 12 * screenWidth / 240, innerY + 5 * screenHeight / 320 + this.labelFont.getLineHeight() * (i + 1), new StringBuffer().append(labels2[columnTypeIndex]).append(" ").append(i).append(" :").toString(), this.bufferGraphics, 4);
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
			setTitles(labels2[LABEL_PROMPT],"");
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
		// with intIndex 2 give 5.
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
		cellOffsets = null;
		labels = null;
		cachedNames = cachedLabels = null;
		cachedIds = arrowOffsets = null;
		instance = null;		
		sprites = null;
		animations = null;
		carOwned = null;
		layoutRects = null;
		
		PngResource.releaseCrcTable();
	}
	

	public void setupGrid(int width, int height, String[][] cells, String[] headers, String marqueeText, short[] columns, byte autoScroll, BitmapFont font, int startRow) {
		this.gridCols = width;
		this.gridRows = height;
		// itemPadding counts whole rows of height largeGap + rowGap. contentTop is half the
		// leftover space, raised to the next even number. For example, height 150 with a row pitch
		// of 20 gives 7 rows, a leftover of 10, half of 5, and contentTop 6.
		this.itemPadding = this.gridRows / (largeGap + rowGap);
		contentTop = this.gridRows % (largeGap + rowGap) / 2;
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
		animStep = autoScroll;
		infoFont = font;
		dataType = 0;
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
				columnWidths[i] = (short) (this.gridCols * (byte) (column & 0xff) / 100  - 2);
			} else {
				columnWidths[i] = (short) (this.gridCols * (byte) (column & 0xff) / 100);
			}
		}
		animating = true;
		selectedIndex = startRow;
	}

	public void paintGrid(Graphics gG,int x, int y) {
		if (animating) {
			animating = false;
			int yPosition = y + contentTop;

			if (footerText == null) {
				fadeCount = itemPadding - 1;
			} else {
				fadeCount = itemPadding - 2;
			}

			// Row 0 gets the column titles. The last row becomes a full-width footer with a
			// marquee when footerText is set. Every other row gets an empty box per column.
			for (int i = 0; i < itemPadding; ++i) {
				if (i != 0 && (i != itemPadding - 1 || footerText == null)) {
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
						bufferGraphics.fillRoundRect(x, yPosition, gridCols, largeGap, 5, 5);
					}
					boxX = x;
					barY = yPosition;
					int yMidPoint = yPosition + (largeGap - infoFont.getLineHeight()) / 2;
					if (i == 0) {
						infoFont.selectPage(0x797979);    // Gray
						for (int j = 0; j < columnWidths.length; j++) {
							infoFont.drawText(x + columnWidths[j] / 2, yMidPoint, columnTitles[j], bufferGraphics, 1);
							x += columnWidths[j] + columnGap;
						}
					} else {
						if (!headerDrawn) {
							initMarquee(new String[] {footerText}, new int[] {screenWidth / 2}, new int[] {yMidPoint - 2}, new int[] {gridCols - 6},
									labelFont, new int[] {0xffae29});
						}
					}
					x = boxX;
					yPosition = barY;
				}
				yPosition += largeGap + rowGap;
			}
		} else {
			gG.drawImage(background, 0, 0, Graphics.TOP|Graphics.LEFT);
			if (footerText != null && menuState == 6) {
				paintMarquee(gG, 0);
			}
			// Scroll arrows above and below the rows
			if (cellValues.length - 1 >= fadeCount) {
				loadImage(arrowIconIndex);
				arrowWidth2 = icons[arrowIconIndex].getWidth();
				arrowHalfHeight = icons[arrowIconIndex].getHeight() / 2;
				if (scrollIndex > 0) {
					gG.drawRegion(icons[arrowIconIndex], 0, 0, arrowWidth2, arrowHalfHeight, 0, x + gridCols / 2, y + contentTop / 2, Graphics.HCENTER | Graphics.BOTTOM);
				}
				// In mode 1, scrollIndex is the first visible row. In mode 2, it is the selected
				// row and dataType is the first visible row.
				if ((animStep == 1 && cellValues.length - 1 - scrollIndex - fadeCount >= 0) || (animStep == 2 && cellValues.length - 1 - scrollIndex > 0)) {
					gG.drawRegion(icons[arrowIconIndex], 0, arrowHalfHeight, arrowWidth2, arrowHalfHeight, 0, x + gridCols / 2, y + gridRows - contentTop / 2, Graphics.HCENTER | Graphics.TOP);
				}
			}
			int i = y + (contentTop + largeGap + rowGap);
			for (int j = 0; j < fadeCount && j < cellValues.length; j++) {
				boxX = x;
				barY = i;
				int yMidPoint = i + (largeGap - infoFont.getLineHeight()) / 2;
				if (selectedIndex == j + scrollIndex) {
					infoFont.selectPage(0xffae29);    // Orange
				} else {
					infoFont.selectPage(0xffffff);    // White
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
					if (animStep == 1) {
						infoFont.drawText(x + xAlignment, yMidPoint, cellValues[j + scrollIndex][k], gG, columnAlignments[k]);
					} else if (animStep == 2) {
						// In mode 2, the selected row gets the highlight bar and black text.
						if (j == (scrollIndex - dataType)) {
							loadImage(highlightIconIndex);
							gG.setClip(x, barY, columnWidths[k], largeGap);
							gG.setColor(0xfa8d00);
							gG.fillRoundRect(x, barY, columnWidths[k], largeGap, 5, 5);
							gG.drawImage(icons[highlightIconIndex], x + columnWidths[k], barY, Graphics.RIGHT|Graphics.TOP);
							gG.setClip(0, 0, screenWidth, screenHeight);
							infoFont.selectPage(0);
						} else {
							infoFont.selectPage(0xffffff);    // White
						}
						infoFont.drawText(x + xAlignment, yMidPoint, cellValues[j + dataType][k], gG, columnAlignments[k]);
					}
					x += columnWidths[k] + columnGap;
				}
				x = boxX;
				i = barY + (largeGap + rowGap);
			}	
			// Fill the remaining visible rows with placeholders
			if (cellValues.length - 1 < fadeCount) {
				boxX = x;
				barY = i;
				int yMidPoint = i + (largeGap - infoFont.getLineHeight()) / 2;
				infoFont.selectPage(0xffffff);    // White
				for (int i2 = cellValues.length; i2 < fadeCount; i2++) {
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
						infoFont.drawText(x + xAlignment, yMidPoint, "--", gG, columnAlignments[j2]);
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
		if (animStep == 1) {
			if (GameScreen.keys(8196, 1)) {
				if (scrollIndex > 0) {
					scrollIndex--;
				}
			} else if (GameScreen.keys(33024, 1)) {
				// With fewer rows than fit, there is nothing to scroll. Otherwise, scrollIndex
				// stays within 0 to cellValues.length - fadeCount.
				if (cellValues.length < fadeCount) {
					 return -1;
				}
				if (scrollIndex < cellValues.length - fadeCount) {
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
					// These adjustments keep dataType <= scrollIndex < dataType + fadeCount.
					if (scrollIndex < dataType) {
						dataType--;
					}
				}
			} else if (GameScreen.keys(33024, 1)) {
				if (scrollIndex < cellValues.length - 1) {
					scrollIndex++;
					if (scrollIndex >= dataType + fadeCount) {
						dataType++;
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
            columnOffsets = new int[layoutRects.length];
            cellSpacing = new int[layoutRects.length];
            for (int i = 0; i < layoutRects.length; i++) {
                cellSpacing[i] = 0;
            }
            if (menuState == 0) {
                columnOffsets[0] = -scrollDistance + (10 * screenWidth / 240);
                columnOffsets[1] = scrollDistance;
                columnOffsets[(layoutRects.length - 1)] = scrollDistance;
                for (int i = 2; i < layoutRects.length - 1; i++) {
                    columnOffsets[i] = scrollDistance;
                }
                menuState = 4;
            } else if (menuState == 1) {
                columnOffsets[(layoutRects.length - 1)] = 0;
                menuState = 5;
            }
            // rowHeights[i] is the sum of layoutRects[0..i], which is the y of slice i+1. For
            // {30,40,40,50} it is {30,70}, so slice 1 starts at y 30 and slice 2 at y 70.
            rowHeights = new int[layoutRects.length - 2];
            rowHeights[0] = layoutRects[0];
            for (int i = 1; i < rowHeights.length; i++) {
                rowHeights[i] = rowHeights[i - 1] + layoutRects[i];
            }
            // Pixels per frame for the strips, scaled from 15 at width 240.
            pageMode = 15 * screenWidth / 240;
        }
    }

    /**
     * Draws one frame of the slide on a black screen. The top strip moves vertically, the middle
     * slices horizontally, and the bottom strip is clipped at its buffer position plus its offset.
     */
    public void paintDialog(Graphics gfx) {
        gfx.setClip(0, 0, screenWidth, screenHeight);
        gfx.setColor(0);
        gfx.fillRect(0, 0, screenWidth, screenHeight);
        if (menuState == 4) {
            columnOffsets[0] += pageMode;
            if (columnOffsets[0] >= 0) {
                columnOffsets[0] = 0;
            }
            // The top strip is only drawn once some of it can be on screen.
            if (columnOffsets[0] >= -layoutRects[0]) {
                gfx.setClip(0, columnOffsets[0], screenWidth, layoutRects[0]);
                gfx.drawImage(background, 0, columnOffsets[0], 20);
            }
            for (int i = 1; i < layoutRects.length - 1; i++) {
                paintSlice(gfx, i);
            }
            columnOffsets[(layoutRects.length - 1)] -= pageMode;
            if (columnOffsets[(layoutRects.length - 1)] <= 0) {
                columnOffsets[(layoutRects.length - 1)] = 0;
            }
            gfx.setClip(0, screenHeight - layoutRects[(layoutRects.length - 1)] + columnOffsets[(layoutRects.length - 1)], screenWidth, layoutRects[(layoutRects.length - 1)]);
            gfx.drawImage(background, 0, columnOffsets[(layoutRects.length - 1)], 20);
            // The last middle slice is the one tested. The slide-in ends only after it has bounced
            // (phase 2) and settled back at 0.
            if (cellSpacing[(layoutRects.length - 2)] == 2 && columnOffsets[(layoutRects.length - 2)] == 0) {
                menuState = 6;
                needsRedraw = true;
                cellSpacing = null;
                subState = 0;
                animating = true;
            }
        } else if (menuState == 5) {
            columnOffsets[0] -= pageMode;
            if (columnOffsets[0] <= 0) {
                gfx.setClip(0, columnOffsets[0], screenWidth, layoutRects[0]);
                gfx.drawImage(background, 0, columnOffsets[0], 20);
            }
            for (int i = 1; i < layoutRects.length - 1; i++) {
                paintSlice(gfx, i);
            }
            columnOffsets[(layoutRects.length - 1)] += pageMode;
            gfx.setClip(0, screenHeight - layoutRects[(layoutRects.length - 1)] + columnOffsets[(layoutRects.length - 1)], screenWidth, layoutRects[(layoutRects.length - 1)]);
            gfx.drawImage(background, 0, columnOffsets[(layoutRects.length - 1)], 20);
            // Slide-out ends when the top strip has moved a full scrollDistance up. subState is
            // left at 3, which the input handlers use to act on pendingAction.
            if (columnOffsets[0] <= -scrollDistance) {
                menuState = 7;
                needsRedraw = true;
                animating = true;
                clearMarquee();
            }
        }
    }

    /**
     * Moves and draws one middle slice i of the buffered screen. cellSpacing[i] is its phase: 0 =
     * sliding, 1 = landed and bouncing out, 2 = settling back to 0.
     */
    public void paintSlice(Graphics gfx, int i) {
        if (cellSpacing[i] == 0) {
            if (menuState == 4) {
                // The step shrinks with the slice index, so upper slices arrive first. At width
                // 240, slice 1 moves 30 px per frame, slice 2 moves 20 and slice 3 moves 10.
                columnOffsets[i] -= pageMode + (25 * screenWidth / 240 - i * 10 * screenWidth / 240);
            } else if (menuState == 5) {
                columnOffsets[i] += pageMode + (25 * screenWidth / 240 - i * 10 * screenWidth / 240);
            }
        } else if (columnOffsets[i] > pageMode || cellSpacing[i] != 1) {
            columnOffsets[i] -= pageMode / 2;
            if (columnOffsets[i] <= 0) {
                columnOffsets[i] = 0;
            }
        } else {
            columnOffsets[i] += pageMode / 3;
            if (columnOffsets[i] >= pageMode) {
                cellSpacing[i] = 2;
            }
        }
        // The clip starts at the slice's current x offset. The black fill then only clears the
        // strip the slice now covers, and the buffer is drawn shifted by the same offset.
        gfx.setClip(columnOffsets[i], rowHeights[i - 1], screenWidth, layoutRects[i]);
        gfx.setColor(0);
        gfx.fillRect(0, 0, screenWidth, screenHeight);
        gfx.drawImage(background, columnOffsets[i], 0, 20);
        // Checked after drawing, so an overshooting frame is shown once at its negative offset
        // before the slice snaps to 0 and starts its bounce.
        if (columnOffsets[i] <= 0 && cellSpacing[i] == 0) {
            cellSpacing[i] = 1;
            columnOffsets[i] = 0;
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
                paintStateScreen(bufferGraphics);
                break;
            case 2:
                paint2(bufferGraphics);
                break;
            case 3:
                paintCareer(bufferGraphics);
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
     * Resets the cached table; getState reports inputCode 1 afterwards.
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
    public void showHighScore(int id) {
        if (highScores == null) {
            loadHighScores();
        }
        int idx = id - 1;
        int score = highScores[idx];
        // Sends 256 + id with 1200000 minus the score. For id 3 with score 150000 that is 259 and
        // 1050000.
        ProtocolHandler.uploadScore(256 + id, PlayerSave.defaultName, 1200000 - score);
    }

    public void showSection(int sec) {
        ProtocolHandler.requestScores(1024 + sec);
    }

    /**
     * buffer is the career save read by buildMenuOptions. Without it a message menu opens instead.
     */
    public void startCareer() {
        if (GameScreen.getInstance().buffer != null) {
            career = Season.getInstance();
            career.load(GameScreen.getInstance().buffer);
            ProtocolHandler.uploadScore(2, playerData.racerName, playerData.money);
            uploadStep = 1;
        } else {
            openMenu(labels2[noSaveTitleKey], new String[]{labels2[LABEL_PROMPT]}, bodyFont);
        }
    }

    public boolean tryResumeCareer() {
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
        String raw = RecordStoreUtil.readString("RDO_HISCORE", (String) null);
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
                    setTitles(labels2[buyDetailKey], labels2[backLabelKey]);
                    drawBanner(labels2[appNameKey], true);
                } else if (Texts.scoreText.equals("1") && Texts.bestText.equals("1") && Texts.hintText != null) {
                    if (GameScreen.screenId == 60020) {
                        setTitles(labels2[buyLabelKey], "");
                    } else {
                        setTitles(labels2[backLabelKey], "");
                    }
                    drawBanner(labels2[offerTitleKey], true);
                }
                menuPainter = null;
                drawFooter(bufferGraphics);
                return;
            }
            gfx.drawImage(background, 0, 0, 20);
            drawHeader(gfx);
            // At 240x320 with margins 40 and 30, the text box is x 15, y 55, width 210, height
            // 215.
            drawScrollText(gfx, labels2[offerTextKey], 15 * screenWidth / 240, topMargin + 15 * screenHeight / 320, screenWidth - 30 * screenWidth / 240, screenHeight - (topMargin + 35 * screenHeight / 320 + bottomMargin));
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
                    setTitles(labels2[LABEL_PROMPT], labels2[LABEL_RETURN]);
                } else if (Texts.cashText.equals("1") && Texts.timeText.equals("1") && Texts.nameText != null) {
                    setTitles("", labels2[LABEL_RETURN]);
                }
                drawBanner(labels2[promoTitleKey], true);
                menuPainter = null;
                drawFooter(bufferGraphics);
                return;
            }
            gfx.drawImage(background, 0, 0, 20);
            drawHeader(gfx);
            drawScrollText(gfx, labels2[promoTextKey], 15 * screenWidth / 240, topMargin + 15 * screenHeight / 320, screenWidth - 30 * screenWidth / 240, screenHeight - (topMargin + 35 * screenHeight / 320 + bottomMargin));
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
            marqueeFont.selectPage(marqueeSpeeds[slot]);
            marqueeFont.drawText(marqueeX[slot] - width / 2 + marqueeOffsets[slot], marqueeY[slot], marqueeTexts[slot], gfx, 4);
        }
        // Restores the full-screen clip for whatever is drawn next.
        gfx.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * The arrays are kept by reference. Every array must be at least as long as texts, since each
     * is indexed by slot.
     */
    public void initMarquee(String[] texts, int[] xCoords, int[] yCoords, int[] widths, BitmapFont scrollFont, int[] speeds) {
        marqueeTexts = texts;
        marqueeX = xCoords;
        marqueeY = yCoords;
        marqueeWidths = widths;
        marqueeFont = scrollFont;
        marqueeSpeeds = speeds;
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
            optLabel = labels2[mainItemLinkedKey];
        } else {
            optLabel = labels2[mainItemKey];
        }
        String[] opts = null;
        if (Texts.nameText != null && Texts.hintText == null) {
            GameScreen.getInstance().buffer = RecordStoreUtil.readRecord("RDO_CAREER_SAVE", (byte[]) null);
            if (GameScreen.getInstance().buffer != null) {
                opts = new String[]{labels2[resumeItemKey], labels2[careerItemKey], optLabel, labels2[LABEL_OK], labels2[LABEL_MENU_ITEM], labels2[promoTitleKey], labels2[buyLabelKey]};
            } else {
                opts = new String[]{labels2[careerItemKey], optLabel, labels2[LABEL_OK], labels2[LABEL_MENU_ITEM], labels2[promoTitleKey], labels2[buyLabelKey]};
            }
        } else if (Texts.hintText != null && Texts.nameText == null) {
            if (Texts.scoreText.equals("2") && Texts.bestText.equals("2")) {
                GameScreen.getInstance().buffer = null;
                if (GameScreen.getInstance().buffer != null) {
                    opts = new String[]{labels2[resumeItemKey], optLabel, labels2[LABEL_OK], labels2[LABEL_MENU_ITEM], labels2[buyLabelKey], labels2[offerItemKey]};
                } else {
                    opts = new String[]{optLabel, labels2[LABEL_OK], labels2[LABEL_MENU_ITEM], labels2[buyLabelKey], labels2[offerItemKey]};
                }
            } else {
                GameScreen.getInstance().buffer = null;
                if (GameScreen.getInstance().buffer != null) {
                    opts = new String[]{labels2[resumeItemKey], optLabel, labels2[LABEL_OK], labels2[LABEL_MENU_ITEM], labels2[buyLabelKey]};
                } else {
                    opts = new String[]{optLabel, labels2[LABEL_OK], labels2[LABEL_MENU_ITEM], labels2[buyLabelKey]};
                }
            }
        } else if (Texts.hintText != null && Texts.nameText != null) {
            if (Texts.scoreText.equals("2") && Texts.bestText.equals("2")) {
                GameScreen.getInstance().buffer = null;
                if (GameScreen.getInstance().buffer != null) {
                    opts = new String[]{labels2[resumeItemKey], optLabel, labels2[LABEL_OK], labels2[LABEL_MENU_ITEM], labels2[promoTitleKey], labels2[buyLabelKey], labels2[offerItemKey]};
                } else {
                    opts = new String[]{optLabel, labels2[LABEL_OK], labels2[LABEL_MENU_ITEM], labels2[promoTitleKey], labels2[buyLabelKey], labels2[offerItemKey]};
                }
            } else {
                GameScreen.getInstance().buffer = null;
                if (GameScreen.getInstance().buffer != null) {
                    opts = new String[]{labels2[resumeItemKey], optLabel, labels2[LABEL_OK], labels2[LABEL_MENU_ITEM], labels2[promoTitleKey], labels2[buyLabelKey]};
                } else {
                    opts = new String[]{optLabel, labels2[LABEL_OK], labels2[LABEL_MENU_ITEM], labels2[promoTitleKey], labels2[buyLabelKey]};
                }
            }
        } else if (Texts.hintText == null && Texts.nameText == null) {
            GameScreen.getInstance().buffer = RecordStoreUtil.readRecord("RDO_CAREER_SAVE", (byte[]) null);
            if (GameScreen.getInstance().buffer != null) {
                opts = new String[]{labels2[resumeItemKey], labels2[careerItemKey], optLabel, labels2[LABEL_OK], labels2[LABEL_MENU_ITEM], labels2[buyLabelKey]};
            } else {
                opts = new String[]{labels2[careerItemKey], optLabel, labels2[LABEL_OK], labels2[LABEL_MENU_ITEM], labels2[buyLabelKey]};
            }
        }
        // The online score tables (state 3) follow the quick race in every list.
        String[] withOnline = new String[opts.length + 1];
        for (int i = 0, j = 0; j < opts.length; j++) {
            withOnline[i++] = opts[j];
            if (opts[j] == optLabel) {
                withOnline[i++] = labels2[TEXT_CAREER];
            }
        }
        opts = withOnline;
        labels = opts;
        Object opt = null;
        loadSettings();
        pageIndex = 0;
        // In the "2" lists with hintText the offer entry is last, so it starts selected.
        if (Texts.hintText != null && Texts.scoreText.equals("2") && Texts.bestText.equals("2")) {
            selectedIndex2 = this.labels.length - 1;
        } else {
            selectedIndex2 = 0;
        }
    }
}
