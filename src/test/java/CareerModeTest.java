import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Career mode as a player runs it from the main menu, with key presses on MainMidlet
 * under MicroEmulator (races end at once with ms-cheatMode). One career path: new career, join a
 * team, a season of six races, its end, an own team, a change of its car, continuing the saved
 * career, and the owner's season whose end the money can't carry; each step checks its own result
 * in the model and the saved record.
 */
public class CareerModeTest {

    private static final int DOWN = -2;
    private static final int LEFT = -3;
    private static final int RIGHT = -4;
    private static final int FIRE = -5;
    private static final int SOFT_LEFT = -6;
    private static final int SOFT_RIGHT = -7;
    private static final int CLEAR = -8;
    /** Level 1, cars 1 and 2 and driver 1: 20000 + 20000 + 45000 + 40000. */
    private static final int COST = 125000;

    @After
    public void stopGame() throws Exception {
        EmulatorSupport.stopMidlet();
    }

    @Test
    public void aCareerFromTheMainMenuToAnOwnTeamAndItsEnd() throws Exception {
        start();
        newCareer();
        joinTeam();
        season();
        seasonEnd();
        ownTeam();
        changeCar();
        continueCareer();
        careerOver();
    }

    /** Help page, names by multi-tap (an empty name is refused), avatar, then the teams exist. */
    private void newCareer() throws Exception {
        pressUntil(FIRE, () -> state() == 1 && timer() == 10021);
        assertEquals(Boolean.TRUE, get(game(), "isBusy"));
        pressUntil(FIRE, () -> timer() == 10022);
        pressUntil(RIGHT, () -> num(player(), "avatar") == 1);
        pressUntil(DOWN, () -> num(game(), "scrollIndex") == 1);
        pressUntil(CLEAR, () -> "_".equals(get(game(), "inputText")));
        press(SOFT_LEFT);
        notice();
        Thread.sleep(1000);
        assertEquals(10022, timer());
        assertNull(get(career(), "teams"));
        press(FIRE);
        type('2', 1);
        type('5', 6);
        pressUntil(DOWN, () -> num(game(), "scrollIndex") == 2);
        pressUntil(CLEAR, () -> "_".equals(get(game(), "inputText")));
        type('9', 2);
        press(SOFT_LEFT);
        waitFor(() -> pending() == 101 && timer() == 101141);
        assertEquals("Al", get(player(), "racerName"));
        assertEquals("X", get(player(), "regionName"));
        assertEquals(1, get(player(), "avatar"));
        assertEquals(13, ((Object[]) get(career(), "teams")).length);
    }

    /** Region 2's offers; a team of another level is refused; the signing bonus is paid. */
    private void joinTeam() throws Exception {
        pressUntil(RIGHT, () -> num(game(), "difficulty") == 1);
        pressUntil(FIRE, () -> timer() == 101151);
        Object[] offers = (Object[]) get(game(), "sprites");
        for (Object team : offers) {
            assertEquals(2, get(team, "region"));
        }
        pressUntil(RIGHT, () -> num(game(), "selectedIndex2") == 1);
        assertEquals(2, get(offers[1], "level"));
        // Refused: the choice notice opens again instead.
        press(FIRE);
        notice();
        assertEquals(101151, timer());
        assertNull(get(player(), "currentTeam"));
        pressUntil(FIRE, () -> Boolean.FALSE.equals(get(game(), "isBusy")));
        pressUntil(LEFT, () -> num(game(), "selectedIndex2") == 0);
        int rank = num(player(), "rank");
        pressUntil(FIRE, () -> pending() == 104);
        assertEquals(offers[0], get(player(), "currentTeam"));
        assertEquals(1, get(offers[0], "level"));
        assertEquals((racerCount() - (rank - 1)) * 10000, earnings());
        assertArrayEquals(buffer(), savedCareer());
    }

    /**
     * Six races on the teams' grid, each result applied and saved; the season menu between. Race 2
     * (tracks 2 or 3, locked at first) is won: its track is unlocked, announced and saved.
     */
    private void season() throws Exception {
        for (int race = 1; race <= 6; race++) {
            pressUntil(FIRE, () -> state() == 9);
            int[] grid = (int[]) get(screen(), "gridRacerIds");
            int[] cars = (int[]) get(screen(), "gridCarCodes");
            Object[] teams = (Object[]) get(career(), "teams");
            Object event = career().getClass().getMethod("getCurrentEvent").invoke(career());
            int[] slots = (int[]) get(event, "slots");
            for (int i = 0, n = 0; i < slots.length; i++) {
                short seats = ((Short) get(teams[slots[i]], "assignments")).shortValue();
                for (int seat : new int[] {(seats & 0xff00) >> 8, seats & 0xff}) {
                    if (seat > 0) {
                        assertEquals(seat, grid[n]);
                        assertEquals(get(teams[slots[i]], "car"), cars[n++]);
                    }
                }
            }
            int before = earnings();
            int reputation = num(player(), "reputation");
            int track = num(event, "trackId");
            assertTrue(race != 2 || (trackFlags() & 1L << track - 1) == 0);
            finishRace(race == 2);
            if (race == 2) {
                assertTrue((trackFlags() & 1L << track - 1) != 0);
                assertTrue(new String(saved("RDO_CommonData")).startsWith(trackFlags() + ","));
                assertEquals(new String[] {"Harbour Oval", "Desert Delta", "City Elbow"}[track - 1]
                        + ((String[]) get(game(), "labels2"))[num(game(), "suffixLabelIndex")], get(game(), "animatedText"));
            }
            assertEquals(race, num(career(), "period"));
            assertTrue(earnings() > before);
            assertTrue(num(player(), "reputation") > reputation);
            assertArrayEquals(buffer(), savedCareer());
            if (race == 1) {
                seasonMenu();
            }
        }
    }

    private void seasonMenu() throws Exception {
        pressUntil(SOFT_RIGHT, () -> timer() == 10404);
        choose(0, () -> timer() == 10406);
        pressUntil(SOFT_RIGHT, () -> timer() == 10404);
        choose(1, () -> timer() == 10407);
        assertTrue(listed(get(player(), "profile")));
        pressUntil(RIGHT, () -> timer() == 10408);
        assertTrue(listed(get(player(), "currentTeam")));
        pressUntil(SOFT_RIGHT, () -> timer() == 10404);
        choose(3, () -> timer() == 10405);
        choose(0, () -> timer() == 10404);
        choose(4, () -> timer() == 10401);
    }

    /** Drivers' then teams' standings, the income by the team's rank, then the own-team menu. */
    private void seasonEnd() throws Exception {
        waitFor(() -> timer() == 10440 && listed(get(player(), "profile")));
        pressUntil(RIGHT, () -> num(game(), "selectedRow") == 1);
        Object team = get(player(), "currentTeam");
        int teamMoney = num(team, "money");
        int before = earnings();
        pressUntil(FIRE, () -> timer() == 10450);
        int income = earnings() - before;
        assertTrue(income > 0);
        assertEquals(teamMoney + 3 * income, get(team, "money"));
        // The money of earlier seasons (none yet: earnings are paid after this check) decides
        // what follows; with the cheapest driver's salary, the own-team menu.
        assertEquals(0, get(player(), "money"));
        set(player(), "money", Integer.valueOf(11000));
        int earnings = earnings();
        pressUntil(FIRE, () -> pending() == 102);
        assertEquals(11000 + earnings, get(player(), "money"));
        assertEquals(0, earnings());
        // Given here: 1 more than the own team below costs.
        set(player(), "money", Integer.valueOf(COST + 1));
    }

    /**
     * Name, level, two cars and a driver, each behind its confirm; start is refused until all four
     * are chosen and while the money doesn't cover them; then they are committed, paid and saved,
     * and the owner's season starts.
     */
    private void ownTeam() throws Exception {
        pressUntil(FIRE, () -> timer() == 10201);
        type('7', 4);
        type('6', 3);
        refused();
        level(3);
        selectRow(2);
        pressUntil(FIRE, () -> timer() == 10231);
        for (int car = 0; car < 2; car++) {
            int index = car;
            pressUntil(RIGHT, () -> num(game(), "selectedIndex2") == index);
            pressUntil(FIRE, () -> timer() == 10233);
            choose(1, () -> timer() == 10230 || timer() == 10231);
        }
        pressUntil(SOFT_RIGHT, () -> timer() == 10201);
        selectRow(3);
        pressUntil(FIRE, () -> timer() == 10241);
        // The drivers' skills: two two-digit values, as the driver's details show them.
        for (Object racer : (Object[]) get(game(), "dataRows")) {
            assertTrue((String) get(racer, "skills"), ((String) get(racer, "skills")).matches("\\d\\d,\\d\\d"));
        }
        pressUntil(FIRE, () -> timer() == 10243);
        choose(1, () -> timer() == 10201);
        assertEquals(COST + 60000, get(player(), "pendingCost"));
        refused();
        level(0);
        assertEquals(COST, get(player(), "pendingCost"));
        selectRow(4);
        pressUntil(FIRE, () -> timer() == 10205);
        choose(1, () -> timer() == 10261);
        Object team = get(player(), "currentTeam");
        assertEquals(((Object[]) get(career(), "teams"))[0], team);
        assertEquals("SO", get(team, "name"));
        assertEquals(1, get(team, "level"));
        assertEquals(2 << 8, get(team, "car"));
        assertArrayEquals(new int[] {1 << 8, 2 << 8}, (int[]) get(player(), "carIds"));
        assertEquals(Boolean.TRUE, get(player(), "ownsCar"));
        assertEquals(1, get(player(), "money"));
        assertArrayEquals(buffer(), savedCareer());
        // The championship choice, then the first race of the owner's season.
        pressUntil(FIRE, () -> timer() == 10210);
        pressUntil(FIRE, () -> pending() == 104);
        assertArrayEquals(buffer(), savedCareer());
    }

    /** Start is refused with a notice (incomplete, or too little money). */
    private void refused() throws Exception {
        selectRow(4);
        press(FIRE);
        notice();
        assertEquals(10201, timer());
        pressUntil(FIRE, () -> Boolean.FALSE.equals(get(game(), "isBusy")));
    }

    /** Level row (0 = level 1, its price from level.txt) behind its Yes. */
    private void level(int row) throws Exception {
        selectRow(1);
        pressUntil(FIRE, () -> timer() == 10220);
        pressUntil(DOWN, () -> num(game(), "scrollIndex") == row);
        pressUntil(FIRE, () -> timer() == 10223);
        choose(1, () -> timer() == 10201);
    }

    /** The owner's season menu puts the team's other car on the team. */
    private void changeCar() throws Exception {
        pressUntil(SOFT_RIGHT, () -> timer() == 10404);
        choose(3, () -> timer() == 10431);
        pressUntil(RIGHT, () -> num(game(), "selectedIndex2") == 0);
        pressUntil(FIRE, () -> timer() == 10404);
        assertEquals((1 << 8) + 1, get(get(player(), "currentTeam"), "car"));
        assertArrayEquals(buffer(), savedCareer());
    }

    /** Quit (Yes), a new career declined at the overwrite question, then "continue". */
    private void continueCareer() throws Exception {
        pressUntil(SOFT_RIGHT, () -> timer() == 10404);
        choose(4, () -> timer() == 10405);
        choose(1, () -> state() == 12);
        byte[] saved = savedCareer();
        pressUntil(RIGHT, () -> num(game(), "selectedIndex2") == 1);
        pressUntil(FIRE, () -> state() == 1 && timer() == 10021);
        choose(0, () -> state() == 12);
        assertArrayEquals(saved, savedCareer());
        // What is in memory is changed here, so that only the saved record can bring it back.
        set(player(), "ownsCar", Boolean.FALSE);
        set(player(), "money", Integer.valueOf(0));
        pressUntil(LEFT, () -> num(game(), "selectedIndex2") == 0);
        pressUntil(FIRE, () -> state() == 1 && pending() == 104);
        assertEquals(Boolean.TRUE, get(player(), "ownsCar"));
        assertEquals("SO", get(get(player(), "currentTeam"), "name"));
        assertEquals((1 << 8) + 1, get(get(player(), "currentTeam"), "car"));
        assertEquals(1, get(player(), "money"));
    }

    /**
     * The owner's season; at its end the money (1) can't pay a driver: the career as an owner is
     * over, the cars are sold for three quarters of their price, and the team choice follows.
     */
    private void careerOver() throws Exception {
        for (int race = 1; race <= 6; race++) {
            pressUntil(FIRE, () -> state() == 9);
            finishRace(false);
        }
        pressUntil(FIRE, () -> timer() == 10450);
        int earnings = earnings();
        pressUntil(FIRE, () -> timer() == 10550);
        assertEquals(Boolean.FALSE, get(player(), "ownsCar"));
        assertNull(get(player(), "carIds"));
        assertEquals(1 + (20000 + 45000) * 3 / 4 + earnings, get(player(), "money"));
        pressUntil(FIRE, () -> pending() == 101 && timer() > 101139);
    }

    /** The cheat's finish keeps the grid order (the player 4th); a win puts the player's row first. */
    private void finishRace(boolean win) throws Exception {
        Object screen = screen();
        waitFor(() -> state() == 9 && stat("GameScreen", "loadProgress") >= 550
                && get(screen, "scene") != null, 60000);
        int[][] rows = (int[][]) get(get(screen, "board"), "placements");
        for (int i = 0; win && i < rows.length; i++) {
            if (rows[i][0] == 0) {
                int[] player = rows[i];
                rows[i] = rows[0];
                rows[0] = player;
            }
        }
        for (int i = 0; i < 40 && state() == 9; i++) {
            press(FIRE);
        }
        waitFor(() -> state() == 1 && (timer() == 1009 || timer() == 10410));
        pressUntil(FIRE, () -> timer() == 1009);
        pressUntil(FIRE, () -> timer() != 1009);

    }

    /** True when the standings on show hold the racer or team. */
    private static boolean listed(Object entry) throws Exception {
        Object[] rows = (Object[]) get(game(), "dataRows");
        return rows != null && Arrays.asList(rows).contains(entry);
    }

    /** A notice (a popup) opens. */
    private static void notice() throws Exception {
        assertTrue(EmulatorSupport.waitUntil(() -> Boolean.TRUE.equals(get(game(), "isBusy")), 3000));
    }

    private void selectRow(int row) throws Exception {
        pressUntil(row > num(game(), "selectedIndex2") ? DOWN : -1, () -> num(game(), "selectedIndex2") == row);
    }

    /** Picks a popup item (they open on item 0) and confirms it. */
    private void choose(int item, Callable<Boolean> then) throws Exception {
        pressUntil(DOWN, () -> num(game(), "dialogChoice") == item);
        pressUntil(FIRE, then);
    }

    private void type(char key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            // Well within the second after which the multi-tap key stops cycling.
            Thread.sleep(100);
            EmulatorSupport.press(key, 100);
        }
        // The multi-tap character is taken after a second without keys.
        Thread.sleep(1200);
    }

    private static void start() throws Exception {
        EmulatorSupport.startMidlet("MainMidlet", new String(Files.readAllBytes(Paths.get("RaceDriverGrid.jad")), "UTF-8")
                + "ms-cheatMode: true\n");
        assertTrue(EmulatorSupport.waitUntil(() -> MIDletBridge.getMIDletAccess() != null
                && MIDletBridge.getMIDletAccess().getDisplayAccess() != null
                && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof GameCanvas, 10000));
        waitFor(() -> state() == 14);
        pressUntil(FIRE, () -> state() == 10);
        press(FIRE);
        waitFor(() -> state() == 12);
        assertNull(savedCareer());
    }

    /** Presses the key, once the screen has slid in, until the condition holds. */
    private static void pressUntil(int key, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 10 && !condition.call(); i++) {
            idle();
            if (condition.call()) {
                break;
            }
            press(key);
            EmulatorSupport.waitUntil(condition, 1500);
        }
        waitFor(condition);
    }

    private static void idle() throws Exception {
        waitFor(() -> state() != 1 || num(game(), "menuState") == 6);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, 30000);
    }

    private static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        boolean ok = EmulatorSupport.waitUntil(condition, millis);
        Object g = game();
        assertTrue("state " + state() + "/" + pending() + "/" + timer() + (g == null ? "" : " ms " + get(g, "menuState") + " ss " + get(g, "subState")
                + " busy " + get(g, "isBusy") + " at " + get(g, "actionTimer") + " row " + get(g, "selectedRow") + " pa " + get(g, "pendingAction")), ok);
    }

    /** Held a little longer than a frame under load, so that no screen misses it. */
    private static void press(int keyCode) throws Exception {
        Thread.sleep(200);
        EmulatorSupport.press(keyCode, 250);
    }

    private static byte[] savedCareer() throws Exception {
        return saved("RDO_CAREER_SAVE");
    }

    private static byte[] saved(String name) throws Exception {
        String[] names = RecordStore.listRecordStores();
        if (names == null || !Arrays.asList(names).contains(name)) {
            return null;
        }
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    private static long trackFlags() throws Exception {
        return (Long) EmulatorSupport.staticField("Track", "unlockMask");
    }

    private static int state() throws Exception {
        return stat("GameScreen", "state");
    }

    private static int pending() throws Exception {
        return stat("GameScreen", "pendingState");
    }

    private static int timer() throws Exception {
        return stat("GameScreen", "screenId");
    }

    private static int racerCount() throws Exception {
        return stat("Racer", "countWithPlayer");
    }

    private static Object screen() throws Exception {
        return EmulatorSupport.staticField("GameScreen", "instance");
    }

    private static byte[] buffer() throws Exception {
        return (byte[]) get(screen(), "buffer");
    }

    private static Object game() throws Exception {
        return EmulatorSupport.staticField("GameModel", "instance");
    }

    private static Object player() throws Exception {
        return EmulatorSupport.staticField("PlayerSave", "instance");
    }

    private static Object career() throws Exception {
        return EmulatorSupport.staticField("Season", "instance");
    }

    private static int earnings() throws Exception {
        return num(get(player(), "profile"), "money");
    }

    private static Field field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    private static int stat(String className, String name) throws Exception {
        return ((Number) EmulatorSupport.staticField(className, name)).intValue();
    }

    private static int num(Object o, String name) throws Exception {
        return ((Number) get(o, name)).intValue();
    }

    private static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o);
    }

    private static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o, value);
    }
}
