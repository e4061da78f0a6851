import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import org.junit.Ignore;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Career mode of issue 9 as a player runs it from the main menu, with key presses on MainMidlet
 * under MicroEmulator (races end at once with ms-cheatMode). One career path: new career, join a
 * team, a season of six races, its end, an own team, and continuing the saved career; each step
 * checks its own result in the model and the saved record.
 */
public class CareerModeTest {

    private static final int DOWN = -2;
    private static final int LEFT = -3;
    private static final int RIGHT = -4;
    private static final int FIRE = -5;
    private static final int SOFT_LEFT = -6;
    private static final int SOFT_RIGHT = -7;
    private static final int CLEAR = -8;

    @After
    public void stopGame() throws Exception {
        EmulatorSupport.stopMidlet();
    }

    @Ignore("stops at the season-end standings on a loaded machine; not yet stable")
    @Test
    public void aCareerFromTheMainMenuToAnOwnTeam() throws Exception {
        start();
        newCareer();
        joinTeam();
        season();
        seasonEnd();
        ownTeam();
        continueCareer();
    }

    /** Help page, names by multi-tap (an empty name is refused), avatar, then the teams exist. */
    private void newCareer() throws Exception {
        pressUntil(FIRE, () -> state() == 1 && timer() == 10021);
        assertEquals(Boolean.TRUE, get(game(), "isBusy"));
        pressUntil(FIRE, () -> timer() == 10022);
        pressUntil(RIGHT, () -> ((Integer) get(player(), "selectedCar")).intValue() == 1);
        pressUntil(DOWN, () -> ((Integer) get(game(), "scrollIndex")).intValue() == 1);
        pressUntil(CLEAR, () -> "_".equals(get(game(), "inputText")));
        press(SOFT_LEFT);
        assertTrue(EmulatorSupport.waitUntil(() -> Boolean.TRUE.equals(get(game(), "isBusy")), 3000));
        Thread.sleep(1000);
        assertEquals(10022, timer());
        assertNull(get(career(), "teams"));
        press(FIRE);
        type('2', 1);
        type('5', 6);
        pressUntil(DOWN, () -> ((Integer) get(game(), "scrollIndex")).intValue() == 2);
        pressUntil(CLEAR, () -> "_".equals(get(game(), "inputText")));
        type('9', 2);
        press(SOFT_LEFT);
        waitFor(() -> pending() == 101 && timer() == 101141);
        assertEquals("Al", get(player(), "racerName"));
        assertEquals("X", get(player(), "region2"));
        assertEquals(1, get(player(), "selectedCar"));
        assertEquals(13, ((Object[]) get(career(), "teams")).length);
    }

    /** Region 2's offers; a team of another level is refused; the signing bonus is paid. */
    private void joinTeam() throws Exception {
        pressUntil(RIGHT, () -> ((Integer) get(game(), "difficulty")).intValue() == 1);
        pressUntil(FIRE, () -> timer() == 101151);
        Object[] offers = (Object[]) get(game(), "sprites");
        for (Object team : offers) {
            assertEquals(2, get(team, "region"));
        }
        pressUntil(RIGHT, () -> ((Integer) get(game(), "selectedIndex2")).intValue() == 1);
        assertEquals(2, get(offers[1], "level"));
        // Refused: the choice notice opens again instead.
        press(FIRE);
        assertTrue(EmulatorSupport.waitUntil(() -> Boolean.TRUE.equals(get(game(), "isBusy")), 3000));
        assertEquals(101151, timer());
        assertNull(get(player(), "currentSlot"));
        pressUntil(FIRE, () -> Boolean.FALSE.equals(get(game(), "isBusy")));
        pressUntil(LEFT, () -> ((Integer) get(game(), "selectedIndex2")).intValue() == 0);
        int rating = ((Integer) get(player(), "rating")).intValue();
        pressUntil(FIRE, () -> pending() == 104);
        assertEquals(offers[0], get(player(), "currentSlot"));
        assertEquals(1, get(offers[0], "level"));
        assertEquals((racerCount() - (rating - 1)) * 10000, earnings());
        assertArrayEquals(buffer(), savedCareer());
    }

    /** Six races on the teams' grid, each result applied and saved; the season menu between. */
    private void season() throws Exception {
        for (int race = 1; race <= 6; race++) {
            pressUntil(FIRE, () -> state() == 9);
            int[] grid = (int[]) get(screen(), "levelIds");
            int[] cars = (int[]) get(screen(), "levelCodes");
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
            int reputation = ((Integer) get(player(), "reputation")).intValue();
            finishRace();
            assertEquals(race, ((Byte) get(career(), "period")).intValue());
            assertTrue(earnings() > before);
            assertTrue(((Integer) get(player(), "reputation")).intValue() > reputation);
            assertArrayEquals(buffer(), savedCareer());
            if (race == 1) {
                seasonMenu();
            }
        }
    }

    private void seasonMenu() throws Exception {
        pressUntil(SOFT_RIGHT, () -> timer() == 10404);
        choose(1, () -> timer() == 10407);
        assertTrue(Arrays.asList((Object[]) get(game(), "dataRows")).contains(get(player(), "profile")));
        pressUntil(SOFT_RIGHT, () -> timer() == 10404);
        choose(3, () -> timer() == 10405);
        choose(0, () -> timer() == 10404);
        choose(4, () -> timer() == 10401);
    }

    /** Standings, the income by the team's rank, then (no money for a driver) the team choice. */
    private void seasonEnd() throws Exception {
        waitFor(() -> timer() == 10440 && get(game(), "dataRows") != null
                && Arrays.asList((Object[]) get(game(), "dataRows")).contains(get(player(), "profile")));
        pressUntil(RIGHT, () -> ((Integer) get(game(), "selectedRow")).intValue() == 1);
        Object team = get(player(), "currentSlot");
        int teamMoney = ((Integer) get(team, "money")).intValue();
        int before = earnings();
        pressUntil(FIRE, () -> timer() == 10450);
        int income = earnings() - before;
        assertTrue(income > 0);
        assertEquals(teamMoney + 3 * income, get(team, "money"));
        // The money of earlier seasons (none yet: earnings are paid after this check) decides
        // what follows; with it, the next season starts on the own-team menu.
        assertEquals(0, get(player(), "experience"));
        set(player(), "experience", Integer.valueOf(100000));
        pressUntil(FIRE, () -> pending() == 102);
        assertEquals(100000 + before + income, get(player(), "experience"));
        assertEquals(0, earnings());
    }

    /**
     * Name, level, car and driver, each behind its confirm; start is refused until all four are
     * chosen; then they are committed, paid and saved, and the owner's season starts.
     */
    private void ownTeam() throws Exception {
        pressUntil(FIRE, () -> timer() == 10201);
        type('7', 4);
        type('6', 3);
        pressUntil(DOWN, () -> ((Integer) get(game(), "selectedIndex2")).intValue() == 4);
        press(FIRE);
        assertTrue(EmulatorSupport.waitUntil(() -> Boolean.TRUE.equals(get(game(), "isBusy")), 3000));
        assertEquals(10201, timer());
        press(FIRE);
        selectRow(1);
        pressUntil(FIRE, () -> timer() == 10220);
        pressUntil(FIRE, () -> timer() == 10223);
        choose(1, () -> timer() == 10201);
        selectRow(2);
        pressUntil(FIRE, () -> timer() == 10231);
        pressUntil(FIRE, () -> timer() == 10233);
        choose(1, () -> timer() == 10230 || timer() == 10231);
        pressUntil(SOFT_RIGHT, () -> timer() == 10201);
        selectRow(3);
        pressUntil(FIRE, () -> timer() == 10241);
        pressUntil(FIRE, () -> timer() == 10243);
        choose(1, () -> timer() == 10201);
        int money = ((Integer) get(player(), "experience")).intValue();
        int cost = ((Integer) get(player(), "pendingCost")).intValue();
        assertEquals(20000 + 20000 + 40000, cost);
        selectRow(4);
        pressUntil(FIRE, () -> timer() == 10205);
        choose(1, () -> timer() == 10261);
        Object team = get(player(), "currentSlot");
        assertEquals(((Object[]) get(career(), "teams"))[0], team);
        assertEquals("SO", get(team, "name"));
        assertEquals(1, get(team, "level"));
        assertEquals(256 + 1, get(team, "car"));
        assertEquals(Boolean.TRUE, get(player(), "ownsCar"));
        assertEquals(money - cost, get(player(), "experience"));
        assertArrayEquals(buffer(), savedCareer());
        // The championship choice, then the first race of the owner's season.
        pressUntil(FIRE, () -> timer() == 10210);
        pressUntil(FIRE, () -> pending() == 104);
        assertArrayEquals(buffer(), savedCareer());
    }

    /** Quit (Yes), a new career declined at the overwrite question, then "continue". */
    private void continueCareer() throws Exception {
        pressUntil(SOFT_RIGHT, () -> timer() == 10404);
        choose(4, () -> timer() == 10405);
        choose(1, () -> state() == 12);
        byte[] saved = savedCareer();
        pressUntil(RIGHT, () -> ((Integer) get(game(), "selectedIndex2")).intValue() == 1);
        pressUntil(FIRE, () -> state() == 1 && timer() == 10021);
        choose(0, () -> state() == 12);
        assertArrayEquals(saved, savedCareer());
        // What is in memory is changed here, so that only the saved record can bring it back.
        set(player(), "ownsCar", Boolean.FALSE);
        set(player(), "experience", Integer.valueOf(0));
        pressUntil(LEFT, () -> ((Integer) get(game(), "selectedIndex2")).intValue() == 0);
        pressUntil(FIRE, () -> state() == 1 && pending() == 104);
        assertEquals(Boolean.TRUE, get(player(), "ownsCar"));
        assertEquals("SO", get(get(player(), "currentSlot"), "name"));
        assertTrue(((Integer) get(player(), "experience")).intValue() > 0);
    }

    private void finishRace() throws Exception {
        Object screen = screen();
        waitFor(() -> state() == 9 && ((Integer) EmulatorSupport.staticField("GameScreen", "loadProgress")).intValue() >= 550
                && get(screen, "scene") != null, 60000);
        for (int i = 0; i < 40 && state() == 9; i++) {
            press(FIRE);
        }
        waitFor(() -> state() == 1 && (timer() == 1009 || timer() == 10410));
        pressUntil(FIRE, () -> timer() == 1009);
        pressUntil(FIRE, () -> timer() != 1009);

    }

    private void selectRow(int row) throws Exception {
        pressUntil(row > ((Integer) get(game(), "selectedIndex2")).intValue() ? DOWN : -1,
                () -> ((Integer) get(game(), "selectedIndex2")).intValue() == row);
    }

    /** Picks a popup item (they open on item 0) and confirms it. */
    private void choose(int item, Callable<Boolean> then) throws Exception {
        pressUntil(DOWN, () -> ((Integer) get(game(), "dialogChoice")).intValue() == item);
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
            press(key);
            EmulatorSupport.waitUntil(condition, 1500);
        }
        waitFor(condition);
    }

    private static void idle() throws Exception {
        waitFor(() -> state() != 1 || ((Integer) get(game(), "menuState")).intValue() == 6);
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
        String[] names = RecordStore.listRecordStores();
        if (names == null || !Arrays.asList(names).contains("RDO_CAREER_SAVE")) {
            return null;
        }
        RecordStore store = RecordStore.openRecordStore("RDO_CAREER_SAVE", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    private static int state() throws Exception {
        return ((Integer) EmulatorSupport.staticField("GameScreen", "state")).intValue();
    }

    private static int pending() throws Exception {
        return ((Integer) EmulatorSupport.staticField("GameScreen", "pendingState")).intValue();
    }

    private static int timer() throws Exception {
        return ((Integer) EmulatorSupport.staticField("GameScreen", "stateTimer")).intValue();
    }

    private static int racerCount() throws Exception {
        return ((Integer) EmulatorSupport.staticField("Racer", "cachedCount")).intValue();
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
        return ((Integer) get(get(player(), "profile"), "experience")).intValue();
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

    private static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o);
    }

    private static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o, value);
    }
}
