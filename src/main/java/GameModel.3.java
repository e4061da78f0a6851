import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Screen painting and menu state handling.
public class GameModel
{
    public int screenWidth;
    public int screenHeight;
    public int contentWidth;
    public int contentHeight;
    public int listOffset;
    public int listTop;
    public int offsetX;
    public int offsetY;
    public int columnWidth;
    public int rowHeight;
    public int spacing;
    public static int frameCount;
    public SeasonView activeView;
    public Driver[] sprites;
    public Car3D[] animations;
    public static String leftScreenString = "";
    public static String rightScreenString = "";
    public String[] labels;
    public int pageIndex;
    public TextPanel textPanel;
    public BitmapFont smallFont;
    public BitmapFont bodyFont;
    public BitmapFont labelFont;
    public static PlayerSave playerData;
    public int cursorX;
    public int cursorY;
    public Image background;
    public Graphics bufferGraphics;
    public boolean needsRedraw = true;
    // image indices
    public final int IMAGE_LOGO;
    public final int IMAGE_FIRST;
    public final int IMAGE_TINYLOGO;
    public final int IMAGE_TITLE;
    public final int IMAGE_LAST;
    public final int ARROW0;
    public final int ARROW3;
    public Image[] icons;
    // text indices
    public final int OK;
    public final int defaultLabelIndex;
    public final int YES;
    public final int NO;
    public final int backIndex;
    public final int cancelLabelIndex2;
    public final int chooseIndex;
    public final int trackConfirmIndex;
    public final int leftHeaderKeyIndex;
    public final int changeColorIndex;
    public final int lockedIndex;
    public final int statLabel1Index;
    public final int statLabel2Index;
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
    public String[] introTexts;
    public int topMargin;
    public int bottomMargin;
    public int selectedIndex2 = 0;
    public int scrollIndex;
    public boolean isBusy = false;
    public byte dataType;
    public int difficulty;
    public boolean confirmed = false;
    public byte pressState = 0;
    public boolean hasEdits;
    public int[] layoutRects;

    public void paintStateScreen(Graphics g)
    {
        // Only the ARROW0 slot is checked. If that image fails to load, the slot stays null and
        // the whole ARROW0..ARROW3 range is retried on every paint. Each index i is read from "/"
        // + i + ".png".
        if (icons[ARROW0] == null)
            {

                for (int i = ARROW0; i <= ARROW3; i++)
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
                        introTexts = new String[]
                                     {
                                     PlayerSave.headerText, PlayerSave.footerText
                                     };
                        setTexts(texts[cancelLabelIndex2], texts[defaultLabelIndex]);
                        needsRedraw = true;
                        GameScreen.stateTimer++;
                        // A null layoutRects means no split layout applies on the intro screen.
                        // Selection starts at the first entry.
                        layoutRects = null;
                        playerData.selection = 0;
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
                        GameScreen.loadStep = 101150;
                        GameScreen.stateTimer++;
                        // The right soft-key text is left empty once at least one race has been
                        // run.
                        setTexts(texts[backIndex], playerData.raceCount > 0 ? "" : texts[defaultLabelIndex]);
                        listTop = 0;
                        listOffset = 0;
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
                            setTexts(texts[cancelLabelIndex2], texts[defaultLabelIndex]);

                            sprites = activeView.findTeams(difficulty + 1, 4);
                            labels = new String[sprites.length];
                            animations = new Car3D[sprites.length];
                            for (int i = 0; i < sprites.length; i++)
                            {
                                Driver curTeam;
                                labels[i] = (curTeam = sprites[i]).name;
                                // When year is 0, each found driver's stage is copied from the
                                // team entry at its id before display.
                                if (activeView.year == 0)
                                    curTeam.stage = activeView.teams[curTeam.id].stage;
                                // The car value is shifted right by 8, so only its upper bits
                                // reach Car3D. For example, 0x0305 gives 3.
                                animations[i] = new Car3D(curTeam.car >> 8);
                            }

                            needsRedraw = true;
                            // setTexts above already zeroed selectedIndex2. This assignment keeps
                            // it 0 after findTeams and the Car3D setup.
                            selectedIndex2 = 0;
                            openMenu(texts[chooseIndex],
                                     new String[]
                                     {
                                     texts[defaultLabelIndex]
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
                        openMenu(texts[exitIndex],
                                 new String[]
                                 {
                                 texts[YES],
                                 texts[NO]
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
                        paintDetail(g);
                        paintMenu2(g);
                        break stateSwitch;

                    case 10220:
                        drawTrackSelect(g);
                        break stateSwitch;
                    case 10222:
                        GameScreen.stateTimer++;
                        openMenu(texts[trackConfirmIndex],
                                 new String[]
                                 {
                                 texts[NO],
                                 texts[YES]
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
                        setTexts(texts[leftHeaderKeyIndex], texts[defaultLabelIndex]);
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
                        if (GameScreen.settings.unlockAll)
                        {
                            openMenu(texts[changeColorIndex],
                                     new String[]
                                     {
                                     texts[NO],
                                     texts[YES]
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
                                openMenu(texts[lockedIndex],
                                         new String[]
                                         {
                                         texts[OK]
                                         }, bodyFont);
                            } else
                            {
                                openMenu(texts[changeColorIndex],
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
                        paintMenu2(g);
                        break stateSwitch;
                    case 10240:
                        GameScreen.stateTimer++;
                        labels = new String[]
                                 {
                                 texts[statLabel1Index] + ": ",
                                 texts[statLabel2Index] + ": "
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
                        openMenu(texts[noticeLabelIndex],
                                 new String[]
                                 {
                                 texts[NO],
                                 texts[YES]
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
                        if (hasEdits)
                        {
                            openMenu(texts[pressAnyIndex] + texts[noticeIndex],
                                     new String[]
                                     {
                                     texts[OK]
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
                              drawLevelCard(activeView.getCurrentEvent());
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
                              drawResultScreen(activeView.getCurrentGame());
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
                          if (playerData.carPurchased)
                          {
                              menu = new String[]
                                     {
                                     texts[saveIndex], texts[menuKey2Index],
                                     texts[saveKey2Index],
                                     texts[menuKeyIndex], texts[retryKeyIndex],
                                     texts[calendarIndex]
                                     };
                          } else
                          {
                              menu = new String[]
                                     {
                                     texts[saveIndex], texts[menuKey2Index],
                                     texts[saveKey2Index],
                                     texts[retryKeyIndex], texts[calendarIndex]
                                     };
                          }
                          openMenu(null, menu, bodyFont);

                          // Runs on the same frame the menu opens. Nothing is painted to g in this
                          // sub-state.
                          handleRecordAction();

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
                          setTexts(texts[backIndex], texts[defaultLabelIndex]);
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
        switch (GameScreen.loadStep)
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
    public void setTexts(String left, String right)
    {
        confirmed = false;
        pressState = 0;
        leftScreenString = left;
        rightScreenString = right;
        selectedIndex2 = 0;
    }
}
