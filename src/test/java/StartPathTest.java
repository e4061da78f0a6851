import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The start path, as a player takes it: MainMidlet from the shipped JAD, the language
 * list, the sound question, splash and loading, then the main menu in the chosen language.
 */
public class StartPathTest {

    private static final int DOWN = -2;
    private static final int FIRE = -5;

    @After
    public void stopGame() throws Exception {
        EmulatorSupport.stopMidlet();
    }

    @Test
    public void reachesTheMainMenuInFrench() throws Exception {
        start(jad());
        toMainMenu(1);
        assertTexts(1, "FR");
    }

    @Test
    public void aJadForAnotherMidletEndsTheMidletAtOnce() throws Exception {
        EmulatorSupport.startMidlet("MainMidlet", jad().replace("MIDlet-1: RaceDriverGrid,", "MIDlet-1: OtherGame,"));
        assertTrue(EmulatorSupport.waitUntil(() -> EmulatorSupport.destroyed(), 60000));
    }

    private static void start(String jad) throws Exception {
        EmulatorSupport.startMidlet("MainMidlet", jad);
        // GameScreen's statics are read only once the MIDlet has shown it, so that the MIDlet's own
        // thread, not the test's, loads the class.
        assertTrue(EmulatorSupport.waitUntil(() -> MIDletBridge.getMIDletAccess() != null
                && MIDletBridge.getMIDletAccess().getDisplayAccess() != null
                && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof GameCanvas, 60000));
        assertTrue(EmulatorSupport.waitUntil(() -> state() == 14, 60000));
    }

    /** Language list, sound question (answered as it stands), splash and loading. */
    private static void toMainMenu(int language) throws Exception {
        for (int i = 0; i < language; i++) {
            int next = i + 1;
            press(DOWN, () -> Integer.valueOf(next).equals(EmulatorSupport.staticField("LevelData", "language")));
        }
        press(FIRE, () -> state() == 10);
        press(FIRE, () -> state() == 13);
        assertTrue(EmulatorSupport.waitUntil(() -> state() == 12, 120000));
    }

    private static void assertTexts(int language, String code) throws Exception {
        assertEquals(language, EmulatorSupport.staticField("LevelData", "language"));
        List<String> texts = quotedStrings("src/main/resources/logic." + code + ".lang");
        Object game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameModel")
                .getMethod("getInstance").invoke(null);
        // Every text comes from that language's file (the about text gets title and version put
        // in front of it).
        String[] loaded = (String[]) game.getClass().getField("labels2").get(game);
        assertEquals(texts.size(), loaded.length);
        for (int i = 0; i < loaded.length; i++) {
            assertTrue(loaded[i], loaded[i].endsWith(texts.get(i)));
        }
        assertTrue(EmulatorSupport.waitUntil(() -> game.getClass().getField("labels").get(game) != null, 60000));
        String[] menu = (String[]) game.getClass().getField("labels").get(game);
        assertTrue(menu.length > 0);
        assertTrue(Arrays.toString(menu), texts.containsAll(Arrays.asList(menu)));
    }

    /**
     * Holds the key until the game has taken it (it clears a key once it acts on it), so a slow
     * frame cannot lose it. A short pause first: MicroEmulator delays a release, and takes a quick
     * second press of the same key for the first one still held.
     */
    private static void press(int keyCode, Callable<Boolean> taken) throws Exception {
        assertTrue(hold(keyCode, taken, 60000));
    }

    private static boolean hold(int keyCode, Callable<Boolean> taken, long millis) throws Exception {
        Thread.sleep(200);
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        try {
            return EmulatorSupport.waitUntil(taken, millis);
        } finally {
            display.keyReleased(keyCode);
        }
    }

    private static int state() throws Exception {
        return ((Integer) EmulatorSupport.staticField("GameScreen", "state")).intValue();
    }

    private static String jad() throws Exception {
        return new String(Files.readAllBytes(Paths.get("RaceDriverGrid.jad")), "UTF-8");
    }

    private static List<String> quotedStrings(String file) throws Exception {
        Matcher m = Pattern.compile("\"([^\"]*)\"").matcher(new String(Files.readAllBytes(Paths.get(file)), "UTF-8"));
        List<String> strings = new ArrayList<String>();
        while (m.find()) {
            strings.add(m.group(1));
        }
        return strings;
    }
}
