import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Single shared model for the settings, Info and About screens. It holds screen layout metrics,
 * fonts, text and icon ids, and the state read by painting and input handling.
 */
public class GameModel {
    public static GameModel instance;
    public int width;
    public int height;
    public int center;
    public int centerY;
    public int offsetX;
    public int offsetY;
    public int areaX;
    public int areaY;
    public int areaWidth;
    public int areaHeight;
    public int cursorX;
    public int cursorY;
    public static int margin;
    public static int doubleMargin;
    public Season activeView;
    public TeamMember[] sprites;
    public Car[] animations;
    public static String statusText = "";
    public static String statusDetail = "";
    public String[] labels;
    public int itemCount;
    public PngResource cacheState;
    public int viewMode;
    public BitmapFont smallFont;
    public BitmapFont bodyFont;
    public BitmapFont labelFont;
    public static PlayerSave playerData;
    public static int frameCounter;
    public int animFrame;
    public int animTimer;
    public int animStep;
    public Image background;
    public Graphics bufferGraphics;
    public boolean needsRedraw = true;
    public boolean visible = true;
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
    public Image[] icons;
    public Image[] arrowImages = new Image[2];
    // Indices into texts
    public final int txtSettingsTitle;
    public final int txtSoftkeyLeft;
    public final int txtSoftkeyRight;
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
    public String[] texts;
    public static final String[] LANGUAGES = {"ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL",
            "PORTUGU\u00caS"};
    public String[] menuItems;
    public String[] menuHints;
    public int headerHeight;
    public int footerHeight;
    public int selectedIndex = 0;
    public int pendingAction;
    public int previousIndex;
    private BitmapFont menuPainter;
    public int listX;
    public int listY;
    public int listSpacing;
    public String inputTitle;
    public BitmapFont inputFont;
    public int[] valueTable;
    public String[] itemNames;
    public boolean editing = false;
    public int editIndex;
    public int lastKey = -2;
    public int[] keyCodes;
    public int keyRepeat;
    public int charIndex;
    public String inputText;
    public String inputPrompt;
    public byte inputMode;
    public int inputLimit;
    public Object[] dialogData;
    // Characters cycled through by each numeric key
    public char[][] keypadChars = {{'A', 'B', 'C', 'a', 'b', 'c', '2'}, {'D', 'E', 'F', 'd', 'e', 'f', '3'},
            {'G', 'H', 'I', 'g', 'h', 'i', '4'}, {'J', 'K', 'L', 'j', 'k', 'l', '5'},
            {'M', 'N', 'O', 'm', 'n', 'o', '6'}, {'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's', '7'},
            {'T', 'U', 'V', 't', 'u', 'v', '8'}, {'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z', '9'}, {'0'}, {'1'}};
    public byte currentKey;
    public byte previousKey;
    public boolean upperCase;
    public String enteredText = "";
    public String[] textLines;
    public StringBuffer inputBuffer = new StringBuffer("_");
    public byte cursorBlink;
    public long lastKeyTime;
    public boolean keyTimeout;
    public static String[] teamNames;
    public static String[] driverNames;
    public static int[] rankValues;
    public static int[] pointValues;
    public int blinkCounter;
    public static int[] greyShades = {4276545, 3684408, 4539717, 3552822};
    public static int[][] colorTables;
    public static int[] redShades = {13303819, 10551296, 11534341, 9437187};
    public int[] selectionList = null;
    public boolean selectionLocked = false;
    public int pageStart = 0;
    public int pageEnd = 0;
    public String titleText;
    public String subtitleText;
    public int popupX;
    public int popupY;
    public int popupWidth;
    public boolean popupVisible = false;
    public byte popupType = 0;
    public boolean confirmed;
    public boolean cancelled;
    public boolean[] unlockedFlags;
    public int unlockedCount;
    public String popupMessage = null;
    public int maxEntries = 10;
    public int highlightedEntry = -1;
    public int entryOffset = 0;
    public int entryScroll = 0;
    public Image panelImage;
    public Cell[][] cells;
    public String[] columnHeaders;
    public int tableX;
    public int tableY;
    public int tableRows;
    public int tableColumns;
    public int tableRowHeight;
    public String[][] tableCells;
    public String[] rowLabels;
    public String tableTitle;
    public short[] statValues;
    public int[] statLimits;
    public byte statIndex;
    public BitmapFont tableFont;
    public boolean tableReady;
    public static int smallGap;
    public static int tinyGapX;
    public static int largeGap;
    public int menuState;
    public int menuTimer;
    public int[] positionsX;
    public int[] positionsY;
    public int positionCount;
    public int[] orderIndices;
    public int[] orderValues;
    public int subState;
    public int[] resultValues;
    public String[] resultNames;
    public long[] resultTimes;
    public int resultCount = 0;
    public byte resultPage;
    private int[] sortBuffer;
    private final int stepSize;
    private int[] tempValues;
    private String[] tempNames;
    private int[] sortedIndices;
    private int[] sortedScores;
    private int[] sortedRanks;
    private BitmapFont popupFont;
    private int[] rowOffsets;
    private boolean firstRun;
    private long startTime;
    private long elapsedTime;

    /**
     * Layout values scale from a 240 x 320 reference, vertical sizes by height / 320 and
     * horizontal by width / 240. At height 480, integer division gives smallGap 7, margin 4,
     * doubleMargin 8, largeGap 30 and footerHeight 37.
     */
    public GameModel() {
        stepSize = 1;
        firstRun = true;
        width = (short) GameScreen.getInstance().getWidth();
        height = (short) GameScreen.getInstance().getHeight();
        center = width / 2;
        centerY = height / 2;
        // smallGap, tinyGapX, largeGap, margin and doubleMargin are static but set here, so they
        // follow the screen size of the most recently built instance.
        smallGap = 5 * height / 320;
        tinyGapX = 2 * width / 240;
        largeGap = 20 * height / 320;
        margin = 3 * height / 320;
        doubleMargin = margin << 1;
        activeView = Season.getInstance();
        bodyFont = BitmapFont.create(null, 9);
        smallFont = BitmapFont.create(null, 17);
        labelFont = BitmapFont.create(null, 1);
        // headerHeight is the sum of one smallFont line and one labelFont line.
        headerHeight = smallFont.getLineHeight() + labelFont.getLineHeight();
        footerHeight = 25 * height / 320;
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
        // Text ids run from 0 to 183 in declaration order and index texts, which therefore needs
        // at least 184 entries. Inserting an id shifts every later one.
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
        int i = headerHeight + 5 * height / 320;
        int lineHeight = labelFont.getLineHeight() + 10 * height / 320;
        // Row pitch for four evenly spaced rows between header and footer, less a gap of 20/320
        // scaled. At height 320 with footerHeight 25 and, say, headerHeight 30: i = 35 and pitch =
        // (320 - 60 - 20) / 4 = 60, so row n's box starts at 35 + 60 * (n + 1) - lineHeight.
        int i4 = (height - (i + footerHeight) - 20 * height / 320) / 4;
        // Two-pass paint. The pass with needsRedraw set only bakes the panel, row boxes and footer
        // into the off-screen buffer and draws nothing to graphics. Every later frame blits that
        // buffer and draws the live rows on top. labels is assigned only in the baking pass, so
        // needsRedraw must be true on the first call after entering this page, or the loop below
        // reads a null array.
        if (needsRedraw) {
            needsRedraw = false;
            drawBanner(texts[txtSettingsTitle], false);
            setHeaderTexts(texts[txtSoftkeyLeft], texts[txtSoftkeyRight]);
            labels = new String[]{texts[txtSound], texts[txtMusic], texts[txtAbout], texts[txtLastItem]};
            bufferGraphics.setColor(3355443);
            for (int i6 = 0; i6 < labels.length; i6++) {
                bufferGraphics.fillRoundRect(10 * width / 240, i + i4 * (i6 + 1) - lineHeight, width - 15 * width / 240, lineHeight, 5, 5);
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
                    i10 = this.center - 5 * width / 240;
                } else {
                    i9 = 1;
                    i10 = this.center;
                }
                // The text sits 5/320 scaled below the baked box top. The highlight below
                // subtracts the same amount, so it lands exactly on that box.
                int i11 = i + i4 * (i8 + 1) - lineHeight + 5 * height / 320;
                if (i8 == selectedIndex) {
                    graphics.setColor(16756265);
                    graphics.fillRoundRect(10 * width / 240, i11 - 5 * height / 320, width - 15 * width / 240, lineHeight, 5, 5);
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
                        drawSplitLabel(graphics, this.center, i11, GameScreen.settings.soundOn, z2);
                        break;
                    case 1:
                        drawSplitLabel(graphics, this.center, i11, GameScreen.settings.musicOn, z2);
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
        labelFont.drawText(i, i2, new StringBuffer().append(texts[txtOn]).append(" / ").append(texts[txtOff]).toString(), graphics, 4);
        labelFont.selectPage(i3);
        labelFont.drawText(i + labelFont.getTextWidth(new StringBuffer().append(texts[txtOn]).append(" / ").toString(), false), i2, texts[txtOff], graphics, 4);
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
            drawBanner(texts[txtInfo], true);
            // Info and About have no left softkey, so an empty string is passed in its place.
            setHeaderTexts("", texts[txtSoftkeyRight]);
            drawFooter(bufferGraphics);
            menuPainter = null;
        } else {
            graphics.drawImage(background, 0, 0, 20);
            drawHeader(graphics);
            // The scroll area is inset 15/240 scaled on each side and ends 20/320 scaled above the
            // footer. At height 320 that leaves room for the down arrow, drawn 10 to 14 px below
            // the area.
            drawScrollText(graphics, texts[txtInfoBody], 15 * width / 240, headerHeight + 15 * height / 320, width - 30 * width / 240, height - (headerHeight + 35 * height / 320 + footerHeight));
        }
    }

    public void paintAboutPage(Graphics graphics) {
        if (needsRedraw) {
            needsRedraw = false;
            drawBanner(texts[txtAbout], true);
            setHeaderTexts("", texts[txtSoftkeyRight]);
            drawFooter(bufferGraphics);
            menuPainter = null;
            return;
        }
        graphics.drawImage(background, 0, 0, 20);
        drawHeader(graphics);
        // The About body is shifted 6 px further right than the Info body; otherwise both pages
        // use the same scroll area.
        drawScrollText(graphics, texts[txtAboutBody], 15 * width / 240 + 6, headerHeight + 15 * height / 320, width - 30 * width / 240, height - (headerHeight + 35 * height / 320 + footerHeight));
    }

    /**
     * Clears the whole off-screen buffer, then places a newly created panel image 5/240 scaled in
     * from the left, just below the header, reaching down to the footer.
     */
    public void drawBanner(String str, boolean z) {
        int i = 5 * width / 240;
        int i3 = headerHeight + 5 * height / 320;
        bufferGraphics.setClip(0, 0, width, height);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, width, height);
        // e.g. at height 320 with headerHeight 30 and footerHeight 25: panel top 35, panel height
        // 320 - 60 = 260.
        int panelHeight = height - (i3 + footerHeight);
        bufferGraphics.drawImage(createPanelImage(width, panelHeight, 0, z), i, i3, 20);
        setTexts(str, texts[txtBannerSubtitle]);
    }

    public void drawScrollText(Graphics graphics, String str, int i, int i2, int i3, int i4) {
        // The painter keeps the scroll position. Pages set menuPainter to null when entered, so
        // the text starts again from the top.
        if (menuPainter == null) {
            menuPainter = labelFont.reload();
        }
        graphics.setClip(0, 0, width, height);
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
                        update();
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
                            if (GameScreen.wasKeyPressed(8196, 1)) {
                                menuPainter.moveBack(1);
                                return;
                            } else {
                                if (GameScreen.wasKeyPressed(33024, 1)) {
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
                            if (GameScreen.wasKeyPressed(8196, 1)) {
                                menuPainter.moveBack(1);
                                return;
                            } else {
                                if (GameScreen.wasKeyPressed(33024, 1)) {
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
}
