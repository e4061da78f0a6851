import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Issue 8's jobs as a player runs them from the main menu, with key presses on MainMidlet under
 * MicroEmulator: the menu itself, the options and info pages, the quick race's track and car
 * choice, the race with its pause menu, and what follows the race (results, best time, name
 * entry and score upload, race again, back to the quick-race screens).
 */
public class QuickRaceTest {

    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    @After
    public void stopGame() throws Exception {
        EmulatorSupport.stopMidlet();
    }

    @Test
    public void mainMenuMovesUnlocksAndExitsOnYes() throws Exception {
        start("ms-cheatMode: true\n");
        Object game = game();
        // The footer's gradient of a screen taller than 320 stays black past its 20th row.
        Object image = game.getClass().getMethod("createVerticalGradient", int.class, int.class).invoke(game, 1, 22);
        int[] pixel = new int[1];
        image.getClass().getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class, int.class).invoke(image, pixel, 0, 1, 0, 21, 1, 1);
        assertEquals(0, pixel[0] & 0xFFFFFF);
        pressUntil(RIGHT, () -> intField(game, "selectedIndex2") == 1);
        press(LEFT);
        press(LEFT);
        String[] labels = (String[]) field(game, "labels");
        until(() -> intField(game, "selectedIndex2") == labels.length - 1);
        // With ms-cheatMode, 7 and 9 unlock every track and car, 1 and 3 lock them back; each change is saved.
        pressUntil(KEY(7), () -> "268435455,1".equals(record("RDO_CommonData")));
        pressUntil(KEY(9), () -> "268435455,255".equals(record("RDO_CommonData")));
        press(KEY(1));
        pressUntil(KEY(3), () -> "65793,1".equals(record("RDO_CommonData")));
        // Exit: No keeps the game on the menu; Yes saves the settings and ends the MIDlet.
        pressUntil(FIRE, () -> Boolean.TRUE.equals(field(game, "isBusy")));
        assertEquals(texts()[intField(game, "freeLabelKey")], field(game, "animatedText"));
        pressUntil(FIRE, () -> !Boolean.TRUE.equals(field(game, "isBusy")) && state() == 12);
        assertFalse(EmulatorSupport.destroyed());
        RecordStore.deleteRecordStore("RDO_CommonData");
        menuItem(game, "buyLabelKey");
        pressUntil(FIRE, () -> Boolean.TRUE.equals(field(game, "isBusy")));
        pressUntil(DOWN, () -> intField(game, "dialogChoice") == 1);
        pressUntil(FIRE, () -> EmulatorSupport.destroyed());
        assertEquals("65793,1", record("RDO_CommonData"));
    }

    @Test
    public void optionsToggleSoundShowAboutResetProgressAndInfo() throws Exception {
        start("ms-cheatMode: true\n");
        Object game = game();
        press(KEY(7));
        saveRecord("RDO_CAREER_SAVE", "career");
        menuItem(game, "LABEL_OK");
        pressUntil(FIRE, () -> state() == 4 && timer() == 40010 && intField(game, "menuState") == 6);
        // Sound: the sound question answered No at the start, so the first FIRE turns it on.
        Object settings = EmulatorSupport.staticField("GameScreen", "settings");
        pressUntil(FIRE, () -> Boolean.TRUE.equals(field(settings, "soundOn")));
        // Turning the sound on opened a player, which can hold the game loop long enough to miss a
        // key, so the press is repeated until it is seen.
        for (int i = 0; i < 5 && Boolean.TRUE.equals(field(settings, "soundOn")); i++) {
            press(FIRE);
            EmulatorSupport.waitUntil(() -> Boolean.FALSE.equals(field(settings, "soundOn")), 3000);
        }
        assertEquals(Boolean.FALSE, field(settings, "soundOn"));
        // About shows the app name and version, and goes back to the list.
        toRow(game, 2);
        pressUntil(FIRE, () -> timer() == 40030 && intField(game, "menuState") == 6);
        assertTrue(texts()[intField(game, "txtAboutBody")].contains("Version: 1.0.2"));
        pressUntil(SOFT_RIGHT, () -> timer() == 40010 && intField(game, "menuState") == 6);
        // Reset: No changes nothing, Yes restores the unlocks and deletes the career.
        toRow(game, 3);
        pressUntil(FIRE, () -> Boolean.TRUE.equals(field(game, "isBusy")));
        pressUntil(FIRE, () -> !Boolean.TRUE.equals(field(game, "isBusy")));
        assertEquals("268435455,1", record("RDO_CommonData"));
        assertEquals("career", record("RDO_CAREER_SAVE"));
        // the redrawn list starts again at its first row
        toRow(game, 3);
        pressUntil(FIRE, () -> Boolean.TRUE.equals(field(game, "isBusy")));
        pressUntil(DOWN, () -> intField(game, "dialogChoice") == 1);
        pressUntil(FIRE, () -> "65793,1".equals(record("RDO_CommonData")));
        assertNull(record("RDO_CAREER_SAVE"));
        pressUntil(SOFT_RIGHT, () -> state() == 12);
        // Info: its text, and the soft key back to the menu.
        menuItem(game, "LABEL_MENU_ITEM");
        pressUntil(FIRE, () -> state() == 4 && timer() == 40020 && intField(game, "menuState") == 6);
        until(() -> field(game, "menuPainter") != null);
        // A scroll key before the page's second paint has made the text painter is left for later.
        // State 5 keeps the game loop off the page meanwhile.
        Object screen = EmulatorSupport.staticField("GameScreen", "instance");
        setField(null, "state", 5);
        setField(game, "menuPainter", null);
        setField(screen, "keyState", 32768);
        game.getClass().getMethod("handleInput").invoke(game);
        assertEquals(32768, intField(screen, "keyState"));
        setField(null, "state", 4);
        until(() -> field(game, "menuPainter") != null);
        // the shipped text fits the page: the scroll keys leave it at its first line
        press(DOWN);
        press(UP);
        assertEquals(0, intField(field(game, "menuPainter"), "cursor"));
        pressUntil(SOFT_RIGHT, () -> state() == 12);
    }

    @Test
    public void quickRaceRefusesLockedTrackAndCarThenStartsWithTheChosenOnes() throws Exception {
        start("");
        Object game = game();
        // Without ms-cheatMode the menu's 7 and 9 leave the unlocks alone.
        press(KEY(7));
        press(KEY(9));
        pressUntil(RIGHT, () -> intField(game, "selectedIndex2") == 1);
        assertEquals(65793L, EmulatorSupport.staticField("Track", "unlockMask"));
        assertEquals(1, EmulatorSupport.staticField("Car", "unlockMask"));
        pressUntil(FIRE, () -> state() == 2 && timer() == 20101 && intField(game, "menuState") == 6);
        // Desert: its one track is locked.
        pressUntil(RIGHT, () -> intField(game, "difficulty") == 1);
        pressUntil(FIRE, () -> timer() == 20111 && intField(game, "menuState") == 6);
        assertEquals(2, ((int[]) EmulatorSupport.staticField("GameModel", "cachedIds"))[0]);
        pressUntil(FIRE, () -> texts()[intField(game, "lockedTextIndex")].equals(field(game, "animatedText")) && Boolean.TRUE.equals(field(game, "isBusy")));
        pressUntil(FIRE, () -> !Boolean.TRUE.equals(field(game, "isBusy")));
        assertEquals(20111, timer());
        pressUntil(SOFT_RIGHT, () -> timer() == 20101 && intField(game, "menuState") == 6);
        toCarList(game);
        assertEquals(1, intField(EmulatorSupport.staticField("GameScreen", "settings"), "currentLevel"));
        // The second car is locked; the first is taken.
        pressUntil(RIGHT, () -> intField(game, "selectedIndex2") == 1);
        pressUntil(FIRE, () -> texts()[intField(game, "nextIndex")].equals(field(game, "animatedText")) && Boolean.TRUE.equals(field(game, "isBusy")));
        pressUntil(FIRE, () -> !Boolean.TRUE.equals(field(game, "isBusy")));
        assertEquals(20121, timer());
        pressUntil(LEFT, () -> intField(game, "selectedIndex2") == 0);
        pressUntil(FIRE, () -> state() == 9);
        Object screen = EmulatorSupport.staticField("GameScreen", "instance");
        assertEquals((1 << 8) + 1, intField(screen, "playerCarCode"));
        until(() -> field(screen, "board") != null);
        int[] raceParams = (int[]) field(field(screen, "board"), "raceParams");
        // three laps of the track, then five opponents (id, two skill levels)
        assertEquals(3, raceParams[0]);
        assertEquals(2 + 5 * 3, raceParams.length);
    }

    @Test
    public void raceLoadsCountsDownAndThePauseMenuRetiresOnYes() throws Exception {
        Object screen = startRace("");
        Object scene = field(screen, "scene");
        // the countdown banner is up from the start of the loading until the countdown ends
        assertTrue(Boolean.TRUE.equals(field(scene, "showBanner")));
        until(() -> intField(null, "loadProgress") > 0);
        until(() -> intField(null, "loadProgress") >= 550);
        until(() -> Boolean.FALSE.equals(field(scene, "showBanner")));
        // Left soft key: the pause menu; Retire asks Yes/No first, Yes retires.
        pressUntil(SOFT_LEFT, () -> field(scene, "overlay") != null && intField(field(scene, "overlay"), "offsetX") == 0);
        Object menu = field(scene, "overlay");
        pressUntil(DOWN, () -> intField(menu, "selectedRow") == 1);
        pressUntil(DOWN, () -> intField(menu, "selectedRow") == 2);
        pressUntil(FIRE, () -> field(scene, "overlay") != null && ((Object[]) field(field(scene, "overlay"), "items")).length == 1);
        assertFalse(Boolean.TRUE.equals(field(scene, "pauseRequested")));
        Object question = field(scene, "overlay");
        pressUntil(RIGHT, () -> ((byte[]) field(question, "selections"))[0] == 1);
        pressUntil(FIRE, () -> Boolean.TRUE.equals(field(scene, "pauseRequested")));
        assertEquals(2, intField(scene, "gameMode"));
        // The results: six rows, the retired player last.
        until(() -> EmulatorSupport.staticField("GameModel", "instance") != null);
        int[][] table = (int[][]) field(field(screen, "board"), "placements");
        assertEquals(6, table.length);
        assertEquals(0, table[5][0]);
    }

    @Test
    public void afterTheRaceBestTimeNameEntryUploadRaceAgainAndBack() throws Exception {
        // ms-cheatMode: FIRE ends the race at once.
        Object screen = startRace("ms-cheatMode: true\n");
        Object scene = field(screen, "scene");
        // While it loads, the player's time is set as if the lap had been driven: the cheat's finish
        // leaves it as it is.
        until(() -> field(scene, "playerCar") != null);
        for (int[] row : (int[][]) field(field(screen, "board"), "placements")) {
            if (row[0] == 0) {
                row[1] = 61234;
            }
        }
        // The race runs until FIRE is pressed in it (the FIRE that chose the car does not end it);
        // FIRE then ends it (cheat), and 5 leaves the replay for the results, which keep the best time.
        until(() -> Boolean.FALSE.equals(field(scene, "showBanner")));
        Thread.sleep(1000);
        assertEquals(0, intField(scene, "screenState"));
        pressUntil(FIRE, () -> intField(scene, "screenState") == 2);
        assertNull(EmulatorSupport.staticField("GameModel", "instance"));
        pressUntil(KEY(5), () -> EmulatorSupport.staticField("GameModel", "instance") != null);
        until(() -> "61234,0,0".equals(record("RDO_HISCORE")));
        Object model = game();
        until(() -> intField(model, "menuState") == 6);
        // Continue: name entry; an empty name is refused.
        pressUntil(FIRE, () -> state() == 2 && timer() == 20132 && intField(model, "menuState") == 6);
        pressUntil(SOFT_LEFT, () -> texts()[intField(model, "TEXT_NAME_EMPTY")].equals(field(model, "animatedText")) && Boolean.TRUE.equals(field(model, "isBusy")));
        pressUntil(FIRE, () -> !Boolean.TRUE.equals(field(model, "isBusy")));
        // multi-tap: 2 = A, then 2 2 = B
        press(UP);
        press(KEY(2));
        Thread.sleep(1200);
        press(KEY(2));
        press(KEY(2));
        Thread.sleep(1200);
        until(() -> "AB_".equals(field(model, "inputText")));
        pressUntil(SOFT_LEFT, () -> texts()[intField(model, "TEXT_DONE")].equals(field(model, "animatedText")) && Boolean.TRUE.equals(field(model, "isBusy")));
        assertEquals("AB", EmulatorSupport.staticField("PlayerSave", "defaultName"));
        Vector<?> uploaded = (Vector<?>) ((Hashtable<?, ?>) EmulatorSupport.staticField("GameClient", "tables")).get("DEFAULT/track1");
        Object[] entry = (Object[]) uploaded.elementAt(0);
        assertEquals("AB", entry[0]);
        assertEquals(Long.valueOf(1200000 - 61234), entry[1]);
        // OK: the results again; the right soft key races again with the same car.
        pressUntil(FIRE, () -> timer() == 20131 && !Boolean.TRUE.equals(field(model, "isBusy")));
        pressUntil(SOFT_RIGHT, () -> newRace(screen, scene));
        Object again = field(screen, "scene");
        assertEquals((1 << 8) + 1, intField(screen, "playerCarCode"));
        pressUntil(FIRE, () -> Boolean.TRUE.equals(field(again, "pauseRequested")));
        until(() -> EmulatorSupport.staticField("GameModel", "instance") != null && intField(game(), "menuState") == 6);
        // Continue, Skip the name, Continue: back on the quick race's first screen.
        pressUntil(FIRE, () -> timer() == 20132 && intField(game(), "menuState") == 6);
        pressUntil(SOFT_RIGHT, () -> timer() == 20131);
        pressUntil(FIRE, () -> state() == 2 && timer() == 20101);
    }

    /** From the start to a quick race on the first track and car; returns the GameScreen. */
    private static Object startRace(String jadExtra) throws Exception {
        start(jadExtra);
        toCarList(game());
        press(FIRE);
        Object screen = EmulatorSupport.staticField("GameScreen", "instance");
        until(() -> newRace(screen, null));
        return screen;
    }

    /** True once a race scene other than the old one is built; the car list's preview scene stays set until then. */
    private static boolean newRace(Object screen, Object old) throws Exception {
        Object scene = field(screen, "scene");
        return scene != null && scene != old && intField(scene, "screenState") == 0;
    }

    /** Moves the options list's cursor down to the row. */
    private static void toRow(Object game, int row) throws Exception {
        for (int i = 1; i <= row; i++) {
            int next = i;
            pressUntil(DOWN, () -> intField(game, "selectedIndex2") == next);
        }
    }

    private static int KEY(int digit) {
        return '0' + digit;
    }

    private static void start(String jadExtra) throws Exception {
        EmulatorSupport.startMidlet("MainMidlet", new String(Files.readAllBytes(Paths.get("RaceDriverGrid.jad")), "UTF-8") + jadExtra);
        until(() -> MIDletBridge.getMIDletAccess() != null && MIDletBridge.getMIDletAccess().getDisplayAccess() != null
                && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof GameCanvas);
        until(() -> state() == 14);
        pressUntil(FIRE, () -> state() == 10);
        pressUntil(FIRE, () -> state() == 12 && field(game(), "labels") != null);
    }

    /** Moves the main menu to the entry showing the given text. */
    private static void menuItem(Object game, String textId) throws Exception {
        String text = texts()[intField(game, textId)];
        until(() -> java.util.Arrays.asList((String[]) field(game, "labels")).contains(text));
        String[] labels = (String[]) field(game, "labels");
        for (int i = 0; i < 2 * labels.length && !text.equals(labels[intField(game, "selectedIndex2")]); i++) {
            press(RIGHT);
            Thread.sleep(300);
        }
        assertEquals(text, labels[intField(game, "selectedIndex2")]);
    }

    /** Main menu -> quick race -> Coast -> its track -> the car list. */
    private static void toCarList(Object game) throws Exception {
        if (state() == 12) {
            pressUntil(RIGHT, () -> intField(game, "selectedIndex2") == 1);
            pressUntil(FIRE, () -> timer() == 20101 && intField(game, "menuState") == 6);
        }
        pressUntil(FIRE, () -> timer() == 20111 && intField(game, "menuState") == 6);
        pressUntil(FIRE, () -> timer() == 20121 && intField(game, "menuState") == 6);
    }

    /**
     * Presses the key until the condition holds: a frame that blocks (a sound player opening, a
     * loaded machine) can let a press and its release pass unseen.
     */
    private static void pressUntil(int keyCode, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 4 && !condition.call(); i++) {
            press(keyCode);
            EmulatorSupport.waitUntil(condition, 6000);
        }
        until(condition);
    }

    /** MicroEmulator delays releases; a quick second press of the same key would be lost. */
    private static void press(int keyCode) throws Exception {
        Thread.sleep(200);
        EmulatorSupport.press(keyCode, 300);
    }

    private static void until(Callable<Boolean> condition) throws Exception {
        assertTrue(EmulatorSupport.waitUntil(condition, 30000));
    }

    private static Object game() throws Exception {
        return EmulatorSupport.staticField("GameModel", "instance");
    }

    private static String[] texts() throws Exception {
        return (String[]) field(game(), "labels2");
    }

    private static int state() throws Exception {
        return intField(null, "state");
    }

    private static int timer() throws Exception {
        return intField(null, "screenId");
    }

    /** A field of the object, or a static of GameScreen when the object is null. */
    private static Object field(Object object, String name) throws Exception {
        if (object == null) {
            return EmulatorSupport.staticField("GameScreen", name);
        }
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Sets a field as field reads it. */
    private static void setField(Object object, String name, Object value) throws Exception {
        Class<?> c = object == null ? EmulatorSupport.midlet().getClass().getClassLoader().loadClass("GameScreen") : object.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                field.set(object, value);
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static int intField(Object object, String name) throws Exception {
        return ((Number) field(object, name)).intValue();
    }

    /** A record store's first record as text, or null; read as RecordStoreUtil reads it. */
    private static String record(String name) throws Exception {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            String text = new String(store.getRecord(1));
            store.closeRecordStore();
            return text;
        } catch (RecordStoreException e) {
            return null;
        }
    }

    private static void saveRecord(String name, String text) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        store.addRecord(text.getBytes(), 0, text.length());
        store.closeRecordStore();
    }
}
