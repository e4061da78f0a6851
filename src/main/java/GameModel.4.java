import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the menu and career-screen state and drives it once per frame. update() dispatches first
 * on Game.mode and then on Game.screen. Most confirmations are two-step. The handler stores
 * pendingAction and sets menuState to -2. The branch that tests for menuState 7 with subState 3
 * then acts on pendingAction. Any other pendingAction there sets menuState to 8.
 */
public class GameModel {
    public static GameModel instance;
    public int tick;
    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int centerY;
    public int lineHeight;
    public int listTop;
    public int listBottom;
    public int itemHeight;
    public int visibleItems;
    public Career career;
    public Team[] teamOffers;
    public Upgrade[] upgrades;
    public static String statusText = "";
    public static String blankText = "";
    public String[] menuItems;
    public MenuLayout layout;
    public BitmapFont largeFont;
    public BitmapFont smallFont;
    public static Player player;
    public int cursorRow;
    public int cursorColumn;
    public int scrollOffset;
    public Graphics graphics;
    public boolean needsRedraw = true;
    /**
     * Images from IMG_CAREER_FIRST to IMG_CAREER_LAST, inclusive, are the career set. They are
     * dropped when a career starts and loaded again as "/<index>.png" after a race.
     */
    public final int IMG_BACKGROUND;
    public final int IMG_LOGO;
    public final int IMG_CAREER_FIRST;
    public final int IMG_CAREER_SECOND;
    public final int IMG_CAREER_THIRD;
    public final int IMG_CAREER_LAST;
    /**
     * The TXT_ constants index into texts.
     */
    public final int TXT_TITLE;
    public final int TXT_CAREER;
    public Image[] images;
    public final int TXT_PLAYER;
    public final int TXT_OK;
    public final int TXT_SCHEDULE;
    public final int TXT_BACK;
    public final int TXT_NO;
    public final int TXT_YES;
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
    public final int TXT_CAREER_TITLE;
    public final int TXT_QUIT;
    public final int TXT_SEASON_END;
    public final int TXT_SEASON_END_ACCEPT;
    public final int TXT_SEASON_END_DECLINE;
    public String[] texts;
    public static final String[] LANGUAGES = {"ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL",
            "PORTUGU\u00caS"};
    public String[] nameParts;
    public int selectedIndex = 0;
    public int pendingAction;
    public int carCode;
    public int choiceIndex;
    public int errorStartTick;
    public int[] itemOffsets;
    public boolean isBusy = false;
    public int dialogChoice;
    public int actionTimer = -2;
    public int playerPoints;
    public byte languageIndex;
    public int pageOffset;
    public Object[] standings;
    public boolean textEntryActive;
    public String inputText = "";
    public boolean upgradeBought;
    public int messageTimer;
    /**
     * Rows can differ in length. cursorColumn is always checked against the length of the row
     * under cursorRow.
     */
    public Series[][] seriesOptions;
    public int menuState;
    public int subState;

    /**
     * Timers are advanced before any screen logic, so a timer expiring this frame is seen by the
     * handlers below. The second switch at the end is reached only from modes 100 and 101. Modes
     * 102 and 104 and the race-result path always return.
     */
    public void update() {
        updateTimers();
        switch (Game.mode) {
            case 100:
                switch (Game.screen) {
                    case 10020:
                        break;
                    case 10021:
                        // A saved career exists, so this screen handles the overwrite question and
                        // the transition that follows it.
                        if (Game.getInstance().careerData != null) {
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
                                            Game.setState(12);
                                            showMainMenu();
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
                                        Game.getInstance().careerData = null;
                                        // This key must match the one used by every Storage.save
                                        // call in this method.
                                        Storage.delete("RDO_CAREER_SAVE");
                                        if (Game.settings.showPrompts) {
                                            showDialog(texts[TXT_CAREER_DELETED], new String[]{texts[TXT_OK]}, smallFont);
                                        }
                                        // This moves on to the name-entry screen that follows.
                                        Game.screen++;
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
                        if (Game.settings.showPrompts) {
                            if (pollDialog() > -1) {
                                Game.screen++;
                            }
                            break;
                        }
                        Game.screen++;
                        break;
                    case 10022:
                        if (pollDialog() > -1) {
                            if (choiceIndex != 0) {
                                // choiceIndex 1 or 2 names the field being edited, nameParts[0] or
                                // nameParts[1]. A value of 0 means no field, so no text entry is
                                // reopened.
                                beginTextEntry(-1, nameParts[choiceIndex - 1], false);
                            }
                            actionTimer = -2;
                            break;
                        }
                        // While busy, no input or transition is processed on this screen.
                        if (!isBusy) {
                            updateTextInput();
                            if (menuState == 7 && subState == 3) {
                                menuState = -1;
                                switch (pendingAction) {
                                    case -1:
                                        Game.setState(12);
                                        showMainMenu();
                                        textEntryActive = false;
                                        choiceIndex = 0;
                                        needsRedraw = true;
                                        menuState = 8;
                                        break;
                                    default:
                                        {
                                            // The player's names must be copied before reset() and
                                            // before the driver name is set from firstName.
                                            Game.setState(1);
                                            Game.setMode(101);
                                            player.firstName = nameParts[0];
                                            player.lastName = nameParts[1];
                                            player.reset();
                                            Driver[] drivers = Driver.all();
                                            // Ranks run downward from Driver.count. For example,
                                            // with Driver.count 20 and 20 drivers, drivers[0] gets
                                            // 20 and drivers[19] gets 1. The player then takes
                                            // Driver.count as well.
                                            for (int i = 0; i < drivers.length; i++) {
                                                drivers[i].rank = Driver.count - i;
                                            }
                                            player.rank = Driver.count;
                                            player.driver.name = player.firstName;
                                            Game.returnScreen = 0;
                                            // The career images are released here. The race-result
                                            // path reloads the set only when IMG_CAREER_FIRST is
                                            // null, so this clearing is what makes them load
                                            // again.
                                            for (int index = this.IMG_CAREER_FIRST; index <= IMG_CAREER_LAST; index++) {
                                                images[index] = null;
                                            }
                                            this.career.reset();
                                            Game.screen = 101140;
                                            break;
                                        }
                                }
                                return;
                            }
                            animateMenu();
                            if (Game.wasPressed(1048576, 1)) {
                                // the edited text ends with one extra character that is cut off here
                                switch (choiceIndex) {
                                    case 1:
                                        // inputText must hold at least one character here, or
                                        // substring(0, -1) throws.
                                        nameParts[0] = inputText.substring(0, inputText.length() - 1);
                                        break;
                                    case 2:
                                        nameParts[1] = inputText.substring(0, inputText.length() - 1);
                                        break;
                                    default:
                                        break;
                                }
                                // Both the first and last name must be non-empty. Otherwise the
                                // retry dialog is shown and the career does not start.
                                if (nameParts[0].length() > 0 && nameParts[1].length() > 0) {
                                    pendingAction = selectedIndex;
                                    menuState = -2;
                                } else {
                                    showDialog(texts[TXT_NAME_REQUIRED], new String[]{texts[TXT_RETRY]}, smallFont);
                                    if (choiceIndex != 0) {
                                        nameParts[choiceIndex - 1] = inputText.substring(0, inputText.length() - 1);
                                    }
                                }
                                textEntryActive = false;
                            }
                        }
                        break;
                    default:
                        // This is the first frame in mode 100. It opens either the overwrite
                        // question or the help text, then parks on 10020. That screen does nothing
                        // here, so the dialog logic elsewhere moves it on.
                        if (Game.getInstance().careerData != null) {
                            showDialog(texts[TXT_OVERWRITE_CAREER], new String[]{texts[TXT_NO], texts[TXT_YES]}, smallFont);
                        } else if (Game.settings.showPrompts) {
                            showDialog(texts[TXT_NEW_CAREER_HELP], new String[]{texts[TXT_OK]}, smallFont);
                        }
                        Game.screen = 10020;
                        break;
                }
                break;
            case 101:
                break;
            case 102:
                // Every screen in this mode returns. Control never falls through into mode 104
                // below.
                switch (Game.screen) {
                    case 10100:
                        if (pollDialog() > -1) {
                            // The help dialog from the default case below was shown. Its dismissal
                            // leads to the career menu.
                            Game.screen = 10200;
                        }
                        return;
                    case 10110:
                        {
                            // The cursor is reset before the new series list is built. Old
                            // coordinates may not fit the new rows.
                            scrollOffset = 0;
                            cursorRow = 0;
                            Game.screen = 10210;
                            // The season is rebuilt before drivers are assigned to its teams. Only
                            // then is the season counter raised and the series listed for the
                            // player's current team tier.
                            this.career.newSeason();
                            Driver[] drivers = Driver.all();
                            Team.assignDrivers(this.career.teams, drivers);
                            this.career.season++;
                            seriesOptions = this.career.listSeries(player.team.tier);
                            needsRedraw = true;
                            if (Game.settings.showPrompts) {
                                showDialog(texts[TXT_SERIES_HELP], new String[]{texts[TXT_OK]}, smallFont);
                            }
                            return;
                        }
                    case 10200:
                        prepareCareerMenu();
                        // The menu is prepared first, so the text entry opens over the current
                        // career menu.
                        beginTextEntry(-1, nameParts[0], false);
                        return;
                    case 10201:
                        updateCareerMenu();
                        return;
                    case 10203:
                        if (pollDialog() > -1) {
                            // Only pendingAction -1 leaves the career. It goes to the team screen
                            // 101140 with returnScreen cleared.
                            if (menuState == 7 && subState == 3) {
                                switch (pendingAction) {
                                    case -1:
                                        actionTimer = -2;
                                        Game.setState(1);
                                        Game.setMode(101);
                                        Game.returnScreen = 0;
                                        Game.screen = 101140;
                                        needsRedraw = true;
                                        textEntryActive = false;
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
                                    Game.screen = 10200;
                                }
                                return;
                            }
                        }
                        return;
                    case 10205:
                        updateCareerInfo();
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
                                        player.enterSeries(seriesOptions[cursorRow]);
                                        // The series must be committed before toBytes(), so the
                                        // saved bytes include the chosen series.
                                        this.career.commitSeries();
                                        Game.getInstance().careerData = this.career.toBytes();
                                        Storage.save("RDO_CAREER_SAVE", Game.getInstance().careerData);
                                        cursorRow = 0;
                                        needsRedraw = true;
                                        Game.setMode(104);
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
                        if (Game.wasPressed(33024, 1)) {
                            // The row is clamped to 0 through seriesOptions.length - 1. Changing
                            // rows resets the column, because the new row may be shorter.
                            if (cursorRow < seriesOptions.length - 1) {
                                cursorRow++;
                                cursorColumn = 0;
                                needsRedraw = true;
                            }
                            return;
                        }
                        if (Game.wasPressed(8196, 1)) {
                            if (cursorRow > 0) {
                                cursorRow--;
                                cursorColumn = 0;
                                needsRedraw = true;
                            }
                            return;
                        }
                        if (Game.wasPressed(4112, 1)) {
                            if (cursorColumn > 0) {
                                cursorColumn--;
                                needsRedraw = true;
                            }
                            return;
                        }
                        if (Game.wasPressed(16448, 1)) {
                            // The column is clamped to the length of the current row.
                            if (cursorColumn < seriesOptions[cursorRow].length - 1) {
                                cursorColumn++;
                                needsRedraw = true;
                            }
                            return;
                        }
                        if (Game.wasPressed(1114144, 1)) {
                            // The choice is confirmed through the transition, and the series is
                            // entered in the branch above.
                            pendingAction = -1;
                            menuState = -2;
                        }
                        return;
                    case 10212:
                        if (Game.wasPressed(33024, 1)) {
                            cursorRow++;
                            return;
                        }
                        if (Game.wasPressed(8196, 1)) {
                            cursorRow--;
                            return;
                        }
                        if (Game.wasPressed(65568, 1)) {
                            // raceIndex becomes the last race covered by the last added series.
                            // For example, firstRace 3 with raceCount 2 gives 3 - 1 + 2 = 4.
                            int raceIndex = 0;
                            if (player.seriesEntries != null) {
                                for (int j = 0; j < player.seriesEntries.size(); j++) {
                                    Series last = (Series) player.seriesEntries.lastElement();
                                    raceIndex = last.firstRace - 1 + last.raceCount;
                                }
                            }
                            Object[] candidates = null;
                            for (; (candidates == null || candidates.length == 0) && raceIndex < 6; raceIndex++) {}
                            if (candidates != null && candidates.length > 0) {
                                int pick = cursorRow % candidates.length;
                                player.addSeries((Series) candidates[pick]);
                                raceIndex += ((Series) candidates[pick]).raceCount;
                                cursorRow = 0;
                            }
                            // Six races fill a season. Once they are covered, the game returns to
                            // the series screen and starts the closing transition.
                            if (raceIndex >= 6) {
                                Game.screen = 10210;
                                menuState = -2;
                            }
                            return;
                        }
                        if (Game.wasPressed(1048576, 1)) {
                            // This discards every series picked so far on this screen.
                            player.seriesEntries = null;
                        }
                        return;
                    case 10220:
                        {
                            if (menuState == 7 && subState == 3) {
                                switch (pendingAction) {
                                    case -1:
                                        Game.screen = 10200;
                                        menuState = -1;
                                        break;
                                    default:
                                        menuState = 8;
                                        break;
                                }
                                return;
                            }
                            animateMenu();
                            // Confirming here goes straight to 10222 without a transition. The
                            // transition above is only reached from elsewhere.
                            if (Game.wasPressed(1114144, 1)) {
                                Game.screen = 10222;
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
                                            player.chooseCar(choiceIndex + 1);
                                            Game.screen = 10200;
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
                                // Here choice 0 confirms and choice 1 goes back to the car list.
                                // The order is the reverse of the No, Yes dialogs.
                                switch (dialogChoice) {
                                    case 0:
                                        pendingAction = -1;
                                        menuState = -2;
                                        return;
                                    case 1:
                                        needsRedraw = true;
                                        actionTimer = -2;
                                        Game.screen = 10220;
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
                        updateUpgradeShop();
                        return;
                    case 10233:
                        if (pollDialog() > -1) {
                            actionTimer = -2;
                            // The upgrade is built from the bits of carCode above the low byte.
                            // The purchase is asked for with the id shifted back into that
                            // position. For example, carCode 0x0305 gives 3, and 3 << 8 gives
                            // 0x0300.
                            Upgrade upgrade = new Upgrade(carCode >> 8);
                            // The upgrade is unlocked only when the purchase succeeds.
                            // upgradeBought then tells screen 10261 that a dialog is expected.
                            if (player.purchase(upgrade.id << 8)) {
                                Upgrade.unlock(upgrade.id);
                                upgradeBought = true;
                            }
                            Object o = null;
                            Game.screen = 10230;
                        }
                        return;
                    case 10241:
                        {
                            updateSponsorList();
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
                                        player.chooseSponsor(choiceIndex + 1);
                                        prepareCareerMenu();
                                        Game.screen = 10200;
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
                                    case 0:
                                        pendingAction = -1;
                                        menuState = -2;
                                        return;
                                    case 1:
                                        needsRedraw = true;
                                        actionTimer = -2;
                                        Game.screen = 10240;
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
                                Game.screen = 10110;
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
                                        Game.screen = 10110;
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
                        if (Game.settings.showPrompts) {
                            showDialog(texts[TXT_CAREER_HELP], new String[]{texts[TXT_OK]}, smallFont);
                            prepareCareerMenu();
                            Game.screen = 10100;
                            return;
                        }
                        prepareCareerMenu();
                        Game.screen = 10200;
                        return;
                }
            case 104:
                {
                    switch (Game.screen) {
                        case 1009:
                            if (menuState == 7 && subState == 3) {
                                menuState = -1;
                                switch (pendingAction) {
                                    case 0:
                                        menuState = -1;
                                        // Past race 6 the season is over and the season menu opens
                                        // with no row selected (-1). Otherwise this screen hands
                                        // over to screen 0.
                                        if (this.career.raceIndex > 6) {
                                            Game.screen = 10440;
                                            cursorRow = -1;
                                            needsRedraw = true;
                                            break;
                                        }
                                        Game.screen = 0;
                                        break;
                                    default:
                                        menuState = 8;
                                        break;
                                }
                                return;
                            }
                            if (Game.wasPressed(1114144, 1)) {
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
                                                Race race = this.career.currentRace();
                                                Game.settings.track = race.track;
                                                carCode = player.team.car;
                                                // There is room for two drivers per team minus one.
                                                // For example, 6 teams give 11 slots. Entries are
                                                // packed from index 0, so unused slots at the end
                                                // stay 0.
                                                Game.getInstance().gridDrivers = new int[(race.teamIndices.length << 1) - 1];
                                                Game.getInstance().gridCars = new int[(race.teamIndices.length << 1) - 1];
                                                int i = 0;
                                                for (int j = 0; j < race.teamIndices.length; j++) {
                                                    Team team = this.career.teams[race.teamIndices[j]];
                                                    // the high and the low byte each hold one entry
                                                    int first = (team.drivers & 0xff00) >> 8;
                                                    if (first > 0) {
                                                        Game.getInstance().gridDrivers[i] = first;
                                                        Game.getInstance().gridCars[i++] = team.car;
                                                    }
                                                    int second = team.drivers & 0xff;
                                                    if (second > 0) {
                                                        Game.getInstance().gridDrivers[i] = second;
                                                        Game.getInstance().gridCars[i++] = team.car;
                                                    }
                                                }
                                                // The race load starts from progress 0 at step 1.
                                                Game.setState(9);
                                                Game.loadProgress = 0;
                                                Game.loadStep = 1;
                                                break;
                                            }
                                        default:
                                            menuState = 8;
                                            break;
                                    }
                                    return;
                                }
                                if (Game.wasPressed(1114144, 1)) {
                                    pendingAction = 0;
                                    menuState = -2;
                                    needsRedraw = false;
                                    return;
                                }
                                if (Game.wasPressed(2621440, 1)) {
                                    Game.screen = 10403;
                                    Game.returnScreen = 10401;
                                    cursorRow = 0;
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
                                                    int[] order = new int[this.career.currentRace().teamIndices.length << 1];
                                                    order[order.length - 1] = 0;
                                                    int i = 0;
                                                    for (int j = 0; j < this.career.currentRace().teamIndices.length; j++) {
                                                        Team team = this.career.teams[this.career.currentRace().teamIndices[j]];
                                                        int first = (team.drivers & 0xff00) >> 8;
                                                        if (first > 0) {
                                                            order[i++] = first;
                                                        }
                                                        int second = team.drivers & 0xff;
                                                        if (second > 0) {
                                                            order[i++] = second;
                                                        }
                                                    }
                                                    // The series is settled with this order and the
                                                    // season menu opens with no row selected.
                                                    this.career.addSeriesResults(order);
                                                    Game.setMode(104);
                                                    Game.screen = 10440;
                                                    cursorRow = -1;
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
                                            Game.screen = 10401;
                                            needsRedraw = true;
                                            showRaceInfo(this.career.currentRace());
                                            menuState = -1;
                                            break;
                                        default:
                                            menuState = 8;
                                            break;
                                    }
                                    return;
                                }
                                if (Game.wasPressed(1114144, 1)) {
                                    pendingAction = 0;
                                    menuState = -2;
                                    needsRedraw = false;
                                } else if (Game.wasPressed(2621440, 1)) {
                                    Game.screen = 10403;
                                    Game.returnScreen = 10402;
                                    cursorRow = 0;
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
                                            setTitle("", texts[TXT_SCHEDULE]);
                                            messageTimer = 30;
                                            needsRedraw = true;
                                            Game.screen = 10406;
                                            menuState = -1;
                                            break;
                                        case 1:
                                            actionTimer = -2;
                                            Game.screen = 10407;
                                            standings = this.career.driverStandings();
                                            needsRedraw = true;
                                            choiceIndex = 0;
                                            menuState = -1;
                                            break;
                                        case 2:
                                            actionTimer = -2;
                                            Game.screen = 10408;
                                            standings = this.career.teamStandings();
                                            needsRedraw = true;
                                            choiceIndex = 0;
                                            menuState = -1;
                                            break;
                                        case 3:
                                            actionTimer = -2;
                                            menuState = -1;
                                            if (player.hasOffer) {
                                                Game.screen = 10430;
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
                                            if (player.hasOffer) {
                                                pendingAction = dialogChoice;
                                                menuState = -2;
                                                needsRedraw = false;
                                                return;
                                            }
                                            actionTimer = -2;
                                            // The quit question is a No, Yes dialog, handled on
                                            // 10405.
                                            showDialog(texts[TXT_QUIT_CAREER], new String[]{texts[TXT_NO], texts[TXT_YES]}, smallFont);
                                            Game.screen = 10405;
                                            return;
                                        case 4:
                                            actionTimer = -2;
                                            if (player.hasOffer) {
                                                showDialog(texts[TXT_QUIT_CAREER], new String[]{texts[TXT_NO], texts[TXT_YES]}, smallFont);
                                                Game.screen = 10405;
                                                return;
                                            }
                                            needsRedraw = true;
                                            Game.screen = Game.returnScreen;
                                            // Going back returns to the screen recorded in
                                            // returnScreen before the season menu closes.
                                            closeSeasonMenu();
                                            return;
                                        case 5:
                                            actionTimer = -2;
                                            needsRedraw = true;
                                            Game.screen = Game.returnScreen;
                                            closeSeasonMenu();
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
                                            Game.setState(12);
                                            showMainMenu();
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
                                        Game.screen = 10403;
                                        cursorRow = 0;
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
                                        if (Game.returnScreen == 10440) {
                                            cursorRow = -1;
                                            setTitle(texts[TXT_CAREER_TITLE], "");
                                            menuItems = new String[]{texts[TXT_NEXT_RACE], texts[TXT_CAREER_INFO], texts[TXT_QUIT]};
                                            Game.screen = Game.returnScreen;
                                        } else {
                                            cursorRow = 0;
                                            Game.screen = 10403;
                                            actionTimer = -2;
                                        }
                                        choiceIndex = 0;
                                        pageOffset = 0;
                                        // The standings list is dropped on leaving, and the page
                                        // and selection are reset for the next list.
                                        standings = null;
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
                            if (Game.wasPressed(2687008, 1)) {
                                pendingAction = -1;
                                menuState = -2;
                            }
                            // The schedule screen 10406 does not scroll.
                            if (Game.screen != 10406) {
                                handleScrollKeys();
                            }
                            // This key switches between driver and team standings. The list is
                            // rebuilt and the selection reset, because the two lists differ.
                            if (Game.wasPressed(20560, 1)) {
                                switch (Game.screen) {
                                    case 10407:
                                        needsRedraw = true;
                                        Game.screen = 10408;
                                        standings = this.career.teamStandings();
                                        choiceIndex = 0;
                                        return;
                                    case 10408:
                                        needsRedraw = true;
                                        Game.screen = 10407;
                                        standings = this.career.driverStandings();
                                        choiceIndex = 0;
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
                                            Game.screen = 1009;
                                            break;
                                        default:
                                            menuState = 8;
                                            break;
                                    }
                                    return;
                                }
                                if (Game.wasPressed(1114144, 1)) {
                                    pendingAction = 0;
                                    menuState = -2;
                                    needsRedraw = false;
                                }
                                handleScrollKeys();
                                return;
                            }
                        case 10431:
                            updateOfferScreen();
                            return;
                        case 10440:
                            updateSeasonMenu();
                            return;
                        case 10441:
                            if (pollDialog() > -1) {
                                actionTimer = -2;
                                if (dialogChoice == 0) {
                                    Game.screen = 10440;
                                    // Declining returns to the season menu with 10441 noted as
                                    // where it came from.
                                    Game.returnScreen = 10441;
                                    cursorRow = -1;
                                    needsRedraw = true;
                                    return;
                                }
                            }
                            return;
                        // Only 10450 and 10451 break out of this switch. Every other screen
                        // returns, so the code after the switch runs only for them.
                        case 10450:
                            if (pollDialog() > -1) {
                                Game.screen++;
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
                                            Game.setMode(101);
                                            Game.returnScreen = 0;
                                            Game.screen = 101140;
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
                                images[this.IMG_CAREER_FIRST] = null;
                                images[IMG_CAREER_SECOND] = null;
                                images[IMG_CAREER_THIRD] = null;
                                Series series = this.career.currentSeries();
                                menuState = -1;
                                needsRedraw = true;
                                // Mid-series the race briefing opens. At career start, or when the
                                // series' first race is next, the series overview opens instead.
                                if (this.career.raceIndex != 0 && series.firstRace - 1 != this.career.raceIndex) {
                                    Game.screen = 10401;
                                    // The races of a series are built lazily on first use.
                                    if (series.races == null) {
                                        series.buildRaces();
                                    }
                                    // The race index within the series is raceIndex + 1 -
                                    // firstRace. For example, firstRace 3 with raceIndex 3 gives
                                    // races[1].
                                    showRaceInfo(series.races[this.career.raceIndex + 1 - series.firstRace]);
                                } else {
                                    Game.screen = 10402;
                                    showSeriesInfo(series);
                                }
                                // After race 6 the season is over. A pending offer is asked about
                                // first. Otherwise the season menu opens.
                                if (this.career.raceIndex == 6) {
                                    if (Game.getInstance().seasonOffer != 0) {
                                        showDialog(texts[TXT_SEASON_END], new String[]{texts[TXT_SEASON_END_ACCEPT], texts[TXT_SEASON_END_DECLINE]}, smallFont);
                                        return;
                                    }
                                    menuState = -2;
                                    Game.screen = 10440;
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
                                advanceCareer();
                                break;
                            default:
                                menuState = 8;
                                break;
                        }
                        return;
                    }
                    if (Game.wasPressed(1114144, 1)) {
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
                    int[][] results = Game.getInstance().lastRace.results;
                    Career career = this.career;
                    Career.getInstance().load(Game.getInstance().careerData);
                    playerPoints = player.driver.points;
                    int[] order = new int[results.length];
                    for (int i = 0; i < results.length; i++) {
                        // Only the first column of each result row is used, as the finishing
                        // order.
                        order[i] = results[i][0];
                    }
                    int seriesDone = 0;
                    // Up to race 6 the order counts as a race. After that it settles the series,
                    // and the series screen always follows.
                    if (this.career.raceIndex < 6) {
                        this.career.addRaceResults(order);
                    } else {
                        this.career.addSeriesResults(order);
                        seriesDone = 1;
                    }
                    // The career is saved right after the results are applied, so a later exit
                    // does not lose the race.
                    Game.getInstance().careerData = Career.getInstance().toBytes();
                    Storage.save("RDO_CAREER_SAVE", Game.getInstance().careerData);
                    Game.setMode(104);
                    int racesSoFar = 0;
                    int seriesIndex = 0;
                    // This finds whether raceIndex falls exactly at the end of a series. For
                    // example, with race counts 2, 3 and 1 and raceIndex 5, the sums are 2 and
                    // then 5, so the series is done. With raceIndex 4, the sum of 5 passes it and
                    // the series is not done.
                    while (seriesIndex < this.career.seriesList.length) {
                        racesSoFar += this.career.seriesList[seriesIndex].raceCount;
                        if (racesSoFar < this.career.raceIndex) {
                            seriesIndex++;
                            continue;
                        }
                        if (racesSoFar == this.career.raceIndex) {
                            seriesDone = 1;
                        }
                        break;
                    }
                    // A finished series shows the series results on 10410. Otherwise the next race
                    // screen 1009 follows.
                    if (seriesDone != 0) {
                        prepareSeriesResults();
                        Game.screen = 10410;
                    } else {
                        Game.screen = 1009;
                    }
                    // The images are reloaded only when the first of the range is missing. A file
                    // that fails to load is left null and does not stop the rest.
                    if (images[this.IMG_CAREER_FIRST] == null) {
                        for (int index = this.IMG_CAREER_FIRST; index <= IMG_CAREER_LAST; index++) {
                            try {
                                images[index] = Image.createImage(new StringBuffer().append("/").append(index).append(".png")
                                        .toString());
                            } catch (Exception e) {}
                        }
                    }
                    setTitle(texts[TXT_CAREER_TITLE], "");
                    return;
                }
        }
        switch (Game.screen) {
            case 10110:
                {
                    // This is the season start without a choice of series. The cursor is placed on
                    // the player's current series, and the season is committed and saved straight
                    // away.
                    this.career.newSeason();
                    Driver[] drivers = Driver.all();
                    Team.assignDrivers(this.career.teams, drivers);
                    seriesOptions = this.career.listSeries(player.team.tier);
                    // The column always starts at 0 for the row just chosen.
                    cursorRow = player.currentSeriesRow(seriesOptions);
                    cursorColumn = 0;
                    needsRedraw = true;
                    this.career.commitSeries();
                    Game.getInstance().careerData = this.career.toBytes();
                    Storage.save("RDO_CAREER_SAVE", Game.getInstance().careerData);
                    Game.setMode(104);
                    break;
                }
            case 10210:
                if (menuState == 7 && subState == 3) {
                    menuState = -1;
                    switch (pendingAction) {
                        case 0:
                            cursorRow = 0;
                            needsRedraw = true;
                            Game.setMode(104);
                            break;
                        default:
                            menuState = 8;
                            break;
                    }
                    return;
                }
                if (Game.wasPressed(4112, 1)) {
                    if (cursorColumn > 0) {
                        cursorColumn--;
                        needsRedraw = true;
                    }
                    break;
                }
                if (Game.wasPressed(16448, 1)) {
                    if (cursorColumn < seriesOptions[cursorRow].length - 1) {
                        cursorColumn++;
                        needsRedraw = true;
                    }
                    break;
                }
                if (Game.wasPressed(1114144, 1)) {
                    pendingAction = 0;
                    menuState = -2;
                }
                break;
            case 101141:
                updateTeamIntro();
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
                            Game.returnScreen = 101150;
                            Game.screen = 101140;
                            break;
                        default:
                            // The tier is checked again when the transition ends. A team is joined
                            // only if it matches the player's tier. The offers are dropped after
                            // the join.
                            if (player.tier == teamOffers[selectedIndex].tier) {
                                player.joinTeam(teamOffers[selectedIndex]);
                                Game.screen = 10110;
                                teamOffers = null;
                                upgrades = null;
                            }
                            break;
                    }
                    return;
                }
                animateMenu();
                if (Game.wasPressed(1114144, 1)) {
                    // Only a team of the player's tier can be chosen. Any other starts a busy
                    // notice timed from the current tick.
                    if (player.tier == teamOffers[selectedIndex].tier) {
                        pendingAction = selectedIndex;
                        menuState = -2;
                        break;
                    }
                    isBusy = true;
                    actionTimer = -3;
                    errorStartTick = tick;
                    break;
                }
                if (Game.wasPressed(16448, 1)) {
                    // Right moves to the next team and wraps from the last to the first. Left,
                    // below, wraps from the first to the last. The preview is refreshed on every
                    // move.
                    if (selectedIndex < menuItems.length - 1) {
                        selectedIndex++;
                        updateTeamPreview();
                        break;
                    }
                    selectedIndex = 0;
                    updateTeamPreview();
                    break;
                }
                if (Game.wasPressed(4112, 1)) {
                    if (selectedIndex > 0) {
                        selectedIndex--;
                        updateTeamPreview();
                        break;
                    }
                    selectedIndex = menuItems.length - 1;
                    updateTeamPreview();
                }
                break;
            default:
                break;
        }
    }
}
