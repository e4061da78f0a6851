import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/**
 * Issue 10 as a player meets it: the online score tables from the main menu, the demo and upsell
 * modes the JAD turns on, and hiding and leaving the game.
 */
public class OnlineAndModesTest {

    private static final int UP = -1;
    private static final int DOWN = -2;
    private static final int RIGHT = -4;
    private static final int FIRE = -5;
    private static final int LEFT_SOFT = -6;
    private static final int RIGHT_SOFT = -7;

    private static final List<String> messages = new Vector<String>();

    @After
    public void stopGame() throws Exception {
        EmulatorSupport.stopMidlet();
    }

    @Test
    public void onlineTablesUploadAndFetchRankedTimes() throws Exception {
        start(jad());
        saveCareer();
        toMainMenu();
        // The quick race's best time on the first track (RDO_HISCORE: ms per track).
        call("RecordStoreUtil", "saveString", "RDO_HISCORE", "61000,0,0");
        select(RIGHT, 3);
        assertEquals("Online", ((String[]) field("labels"))[3]);
        go(FIRE, 3, 30010);
        // Send a time: name "A", then the first track's best time; "please wait", then done.
        select(DOWN, 1);
        go(FIRE, 3, 30030);
        press('2');
        assertTrue(EmulatorSupport.waitUntil(() -> "A_".equals(field("inputText")), 5000));
        go(LEFT_SOFT, 3, 30031);
        pressUntil(FIRE, () -> field("requestStatus").equals((byte) 0) && field("items") != null);
        // OK on the "done" message once it has slid in.
        go(FIRE, 3, 30010);
        // Best times: the first track's top list shows the time sent, ranked.
        go(FIRE, 3, 30020);
        go(FIRE, 3, 30022);
        assertTrue(EmulatorSupport.waitUntil(() -> Arrays.deepEquals(new Object[][] {{"1", "A", "01:01.00"}},
                (Object[]) field("cellValues")), 5000));
        go(RIGHT_SOFT, 3, 30020);
        go(RIGHT_SOFT, 3, 30010);
        // Rankings: no team uploaded yet is an empty list, not a failure.
        select(DOWN, 2);
        go(FIRE, 3, 30040);
        select(DOWN, 1);
        go(FIRE, 3, 30042 + 2);
        assertTrue(EmulatorSupport.waitUntil(() -> ((Object[]) field("cellValues")).length == 0, 5000));
        go(RIGHT_SOFT, 3, 30040);
        go(RIGHT_SOFT, 3, 30010);
        // Upload career: the saved career, then its own team.
        select(UP, 3);
        go(FIRE, 3, 30050);
        assertTrue(EmulatorSupport.waitUntil(() -> field("requestStatus").equals((byte) 0) && field("items") != null, 10000));
        go(FIRE, 3, 30010);
        // Rankings now list the career and the team, ranked; left/right flips the page.
        select(DOWN, 2);
        go(FIRE, 3, 30040);
        go(FIRE, 3, 30042);
        assertTrue(EmulatorSupport.waitUntil(() -> Arrays.deepEquals(new Object[][] {{"1", "B", "50000"}},
                (Object[]) field("cellValues")), 5000));
        go(RIGHT, 3, 30044);
        go(RIGHT_SOFT, 3, 30040);
        select(DOWN, 1);
        go(FIRE, 3, 30044);
        assertTrue(EmulatorSupport.waitUntil(() -> Arrays.deepEquals(new Object[][] {{"1", "Team B", "50000"}},
                (Object[]) field("cellValues")), 5000));
    }

    @Test
    public void aFailureReplyShowsTheFailureMessage() throws Exception {
        start(jad());
        toMainMenu();
        select(RIGHT, Arrays.asList((String[]) field("labels")).indexOf("Online"));
        go(FIRE, 3, 30010);
        go(FIRE, 3, 30020);
        // The score client's error reply (FAILURE), as the real client delivers it.
        call("ProtocolHandler", "receiveFailure", (byte) 0, (short) 1, "", "");
        String failed = ((String[]) field("labels2"))[(Integer) field("TEXT_REQUEST_FAILED")];
        assertTrue(EmulatorSupport.waitUntil(() -> failed.equals(field("animatedText")), 5000));
    }

    /** A career with its own team, saved as the game saves it (RDO_CAREER_SAVE). */
    private static void saveCareer() throws Exception {
        Object player = call("PlayerSave", "getInstance");
        Object season = call("Season", "getInstance");
        invoke(season, "initTeams");
        player.getClass().getField("racerName").set(player, "B");
        player.getClass().getField("money").set(player, 1000000);
        invoke(player, "setTeamName", "Team B");
        invoke(player, "selectLevel", 1);
        invoke(player, "buyCar", 1 << 8);
        invoke(player, "selectMember", 5);
        invoke(player, "commitPending");
        player.getClass().getField("money").set(player, 50000);
        invoke(season, "newSeason");
        call("TeamMember", "assignRacers", season.getClass().getField("teams").get(season), call("Racer", "loadAll"));
        invoke(player, "pickChampionships", invoke(season, "loadChampionships", 1));
        invoke(season, "commitSeries");
        call("RecordStoreUtil", "saveRecordStore", "RDO_CAREER_SAVE", invoke(season, "save"));
    }

    private static Object invoke(Object target, String method, Object... args) throws Exception {
        for (java.lang.reflect.Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    @Test
    public void demoOfferOpensTheBuyUrlAndExits() throws Exception {
        Message.addListener((level, title, text, thrown) -> messages.add(text));
        start(jad() + "ms-dSup: 2\nms-demoMode: 2\nms-demoUrl: http://buy.example/demo\n");
        toMainMenu();
        // No career entries; the offer is last and starts selected.
        String[] menu = (String[]) field("labels");
        assertEquals(Arrays.asList("Quick race", "Online", "Settings", "Help", "Exit", "Full version"), Arrays.asList(menu));
        pressUntil(FIRE, () -> EmulatorSupport.destroyed());
        assertTrue(EmulatorSupport.waitUntil(() -> EmulatorSupport.destroyed(), 10000));
        assertTrue(messages.toString(), EmulatorSupport.waitUntil(() -> messages.toString().endsWith("http://buy.example/demo]"), 5000));
    }

    @Test
    public void upsellPromoPageShowsTheUrl() throws Exception {
        start(jad() + "ms-uSup: 1\nms-upSell: 1\nms-upSellUrl: http://more.example/games\n");
        toMainMenu();
        String[] menu = (String[]) field("labels");
        assertEquals("More games", menu[5]);
        select(RIGHT, 5);
        go(FIRE, 6, 50010);
        String[] texts = (String[]) field("labels2");
        assertTrue(texts[((Integer) field("promoTextKey")).intValue()].endsWith(" http://more.example/games"));
    }

    @Test
    public void aHalfSetDemoGroupCountsAsUnset() throws Exception {
        start(jad() + "ms-dSup: 1\nms-demoMode: 1\n");
        toMainMenu();
        assertEquals(null, EmulatorSupport.staticField("Texts", "hintText"));
        assertEquals("New career", ((String[]) field("labels"))[0]);
    }

    @Test
    public void hidingARaceStopsTheSoundAndPausesIt() throws Exception {
        start(jad() + "ms-cheatMode: true\n");
        pressUntil(FIRE, () -> state() == 10);
        pressUntil(UP, () -> EmulatorSupport.staticField("GameScreen", "settings").getClass().getField("soundOn")
                .get(EmulatorSupport.staticField("GameScreen", "settings")).equals(true));
        pressUntil(FIRE, () -> state() != 10);
        assertTrue(EmulatorSupport.waitUntil(() -> state() == 12 && field("labels") != null, 60000));
        select(RIGHT, 1);
        Object scene = quickRace();
        assertEquals(Boolean.FALSE, EmulatorSupport.staticField("SoundManager", "muted"));
        // a sound whose file is missing is skipped
        call("SoundManager", "play", "missing.mid", "audio/midi", false);
        Object screen = EmulatorSupport.staticField("GameScreen", "instance");
        screen.getClass().getMethod("hideNotify").invoke(screen);
        MIDlet midlet = EmulatorSupport.midlet();
        midlet.getClass().getMethod("pauseApp").invoke(midlet);
        assertEquals(Boolean.TRUE, EmulatorSupport.staticField("SoundManager", "muted"));
        screen.getClass().getMethod("showNotify").invoke(screen);
        assertTrue(EmulatorSupport.waitUntil(() -> scene.getClass().getField("overlay").get(scene) != null, 5000));
        midlet.getClass().getMethod("destroyApp", boolean.class).invoke(midlet, true);
        assertTrue(EmulatorSupport.waitUntil(() -> EmulatorSupport.destroyed(), 10000));
    }

    @Test
    public void aDemoRaceEndsOnTheBuyPage() throws Exception {
        start(jad() + "ms-cheatMode: true\nms-dSup: 1\nms-demoMode: 1\nms-demoUrl: http://buy.example/demo\n");
        toMainMenu();
        assertEquals("Quick race", ((String[]) field("labels"))[0]);
        quickRace();
        // ms-cheatMode: FIRE finishes the race at once.
        for (int i = 0; i < 20 && state() == 9; i++) {
            press(FIRE);
        }
        assertTrue(state() != 9);
        waitFor(7, 60010);
    }

    /** From the main menu's selected quick race: region, track and car, then the race once loaded. */
    private static Object quickRace() throws Exception {
        go(FIRE, 2, 20101);
        go(FIRE, 2, 20111);
        go(FIRE, 2, 20121);
        pressUntil(FIRE, () -> state() == 9);
        assertTrue(EmulatorSupport.waitUntil(() -> state() == 9
                && ((Integer) EmulatorSupport.staticField("GameScreen", "loadProgress")).intValue() >= 550, 60000));
        Object screen = EmulatorSupport.staticField("GameScreen", "instance");
        return screen.getClass().getField("scene").get(screen);
    }

    private static Object game() throws Exception {
        return EmulatorSupport.staticField("GameModel", "instance");
    }

    private static Object field(String name) throws Exception {
        Object game = game();
        return game.getClass().getField(name).get(game);
    }

    private static int menuState() throws Exception {
        return ((Integer) field("menuState")).intValue();
    }

    private static Object call(String className, String method, Object... args) throws Exception {
        for (java.lang.reflect.Method m : MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(className).getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Presses the key until the screen is reached: a busy phone can miss a press between two frames. */
    private static void go(int key, int state, int timer) throws Exception {
        pressUntil(key, () -> state() == state && timer() == timer);
        waitFor(state, timer);
    }

    private static void pressUntil(int key, Callable<Boolean> reached) throws Exception {
        for (int i = 0; i < 4 && !reached.call(); i++) {
            press(key);
            EmulatorSupport.waitUntil(reached, 8000);
        }
    }

    /** Waits for the screen, then for its slide-in to end (keys pressed during a slide are dropped). */
    private static void waitFor(int state, int timer) throws Exception {
        boolean reached = EmulatorSupport.waitUntil(() -> state() == state && timer() == timer, 15000);
        assertTrue(state() + "/" + timer(), reached);
        EmulatorSupport.waitUntil(() -> menuState() == 6 || menuState() == 8, 3000);
    }

    private static void start(String jad) throws Exception {
        EmulatorSupport.startMidlet("MainMidlet", jad);
        assertTrue(EmulatorSupport.waitUntil(() -> MIDletBridge.getMIDletAccess() != null
                && MIDletBridge.getMIDletAccess().getDisplayAccess() != null
                && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof GameCanvas, 10000));
        assertTrue(EmulatorSupport.waitUntil(() -> state() == 14, 10000));
    }

    private static void toMainMenu() throws Exception {
        pressUntil(FIRE, () -> state() == 10);
        pressUntil(FIRE, () -> state() != 10);
        assertTrue(EmulatorSupport.waitUntil(() -> state() == 12, 60000));
        assertTrue(EmulatorSupport.waitUntil(() -> field("labels") != null, 5000));
    }

    /** Moves a menu's selection to the given item with the key; a press the menu missed is repeated. */
    private static void select(int key, int item) throws Exception {
        for (int i = 0; i < 20 && ((Integer) field("selectedIndex2")).intValue() != item; i++) {
            int before = ((Integer) field("selectedIndex2")).intValue();
            press(key);
            EmulatorSupport.waitUntil(() -> ((Integer) field("selectedIndex2")).intValue() != before, 2000);
        }
        assertEquals(item, field("selectedIndex2"));
    }

    /**
     * Held for a while: a frame clears the keys released during it, so a short press can fall
     * between two frames of a busy phone.
     */
    private static void press(int keyCode) throws Exception {
        Thread.sleep(200);
        EmulatorSupport.press(keyCode, 400);
    }

    private static int state() throws Exception {
        return ((Integer) EmulatorSupport.staticField("GameScreen", "state")).intValue();
    }

    private static int timer() throws Exception {
        return ((Integer) EmulatorSupport.staticField("GameScreen", "screenId")).intValue();
    }

    private static String jad() throws Exception {
        return new String(Files.readAllBytes(Paths.get("RaceDriverGrid.jad")), "UTF-8");
    }
}
