/*
 * Runs parts of the racing game inside MicroEmulator and checks plain values read back from them.
 * The @BeforeClass method starts the emulator once for the whole class with the nested Phone
 * MIDlet. Each test then calls one of Phone's public static methods by name through reflection, so
 * the method runs in the emulator's class loader. Results come back as the return value or through
 * the static Phone.table. Phone's helpers share static state (screen, race, table, g): build
 * restarts a level on one GameScreen, and the other helpers drive the resulting RaceScreen frame
 * by frame through render with key bits.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A quick race built from the shipped files by GameScreen.restartLevel, run frame by frame. The
 * race runs inside MicroEmulator's MIDlet class loader (as Phone), where the game reads its
 * resources as on the phone; the tests read back plain values.
 */
public class RaceScreenTest {
    /**
     * Key bits passed to RaceScreen.render as one frame's key state; each is a distinct bit, so
     * keys could be combined, and Phone uses them as compile-time constants.
     */
    static final int FIRE = 256, LEFT = 4, RIGHT = 32, DOWN = 64;

    @BeforeClass
    public static void phone() throws Exception {
        // The app classpath holds both the game's and the test's classes so that Phone and
        // GameScreen load in the emulator's loader; it starts once, so Phone's statics, above all
        // its GameScreen, carry over from test to test.
        EmulatorSupport.start("--appclasspath", "target/classes" + File.pathSeparator + "target/test-classes", "RaceScreenTest$Phone");
    }

    /**
     * Takes the first public method with a matching name and ignores parameter types; the null
     * receiver means only static methods can be called, and boxed arguments such as the Integer
     * for timedRace are unboxed by reflection.
     */
    static Object call(String method, Object... args) throws Exception {
        for (java.lang.reflect.Method m : EmulatorSupport.midlet().getClass().getMethods()) {
            if (m.getName().equals(method)) {
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    @Test
    public void playerFinishesTheLapsAndTheResultsAreSorted() throws Exception {
        int[][] result = (int[][]) call("lapRace");
        // The table lives in the emulator's loader, so it is read as a static field; it is the
        // placements array that build stored.
        int[][] table = (int[][]) EmulatorSupport.staticField("RaceScreenTest$Phone", "table");
        assertEquals(6, table.length);
        boolean player = false;
        for (int i = 0; i < table.length; i++) {
            player |= table[i][0] == 0;
            // Column 0 is the car id, with 0 for the player, and column 1 must be a positive time
            // that never decreases from row to row.
            assertTrue(table[i][1] > 0);
            if (i > 0) {
                assertTrue(table[i - 1][1] <= table[i][1]);
            }
        }
        assertTrue(player);
        // result[0]: laps the player completed; result[1]: distance each opponent covered
        assertEquals(2, result[0][0]);
        for (int moved : result[1]) {
            // The distances are in whole units after the shift by 20, so each opponent must have
            // driven more than 1000 of them.
            assertTrue(moved > 1000);
        }
    }

    @Test
    public void timedRaceEndsOnItsClock() throws Exception {
        int[] times = (int[]) call("timedRace", 3000);
        // before is the elapsed time just ahead of the last render, so the two checks show that
        // the race ended on the first frame whose clock passed the 3000 limit.
        assertTrue(times[0] <= 3000);
        assertTrue(times[1] > 3000);
        int[][] table = (int[][]) EmulatorSupport.staticField("RaceScreenTest$Phone", "table");
        for (int i = 1; i < table.length; i++) {
            // In a timed race the rows are sorted the other way: column 1 never increases down the
            // table.
            assertTrue(table[i - 1][1] >= table[i][1]);
        }
    }

    @Test
    public void pauseMenuResumesRetiresAndRestarts() throws Exception {
        int[] modes = (int[]) call("pauseMenu");
        // resume: menu gone, race goes on; retire: mode 2, player last; restart: mode 1
        assertArrayEquals(new int[] {0, 1, 2, 0, 1, 1}, modes);
    }

    @Test
    public void turningAroundShowsTheWrongWayWarning() throws Exception {
        // Index 0 collects 60 frames of steering along the road; index 1 is set once holding LEFT
        // has turned the car round.
        boolean[] wrongWay = (boolean[]) call("wrongWay");
        assertFalse(wrongWay[0]);
        assertTrue(wrongWay[1]);
    }

    @Test
    public void aRoundTrackLoadsItsRacingLine() throws Exception {
        assertTrue((Integer) call("roundTrack") > 0);
    }

    @Test
    public void aCrowdedTileIsDrawnAgainAfterTheSceneIsCleared() throws Exception {
        // The same count after clearModels and a second draw shows that redrawing the tile brings
        // back all 130 models.
        assertArrayEquals(new int[] {130, 130}, (int[]) call("crowdedTile"));
    }

    @Test
    public void aCoarseTrackGetsItsMiniMapPath() throws Exception {
        assertTrue((Boolean) call("coarseMiniMap"));
    }

    @Test
    public void theMiniMapPathIsDrawnWide() throws Exception {
        assertTrue((Boolean) call("miniMapPath"));
    }

    @Test
    public void aTextureWithoutFilesIsResetQuietly() throws Exception {
        assertTrue((Boolean) call("missingTexture"));
    }

    @Test
    public void anIndexedTextureEncodesAsABitmap() throws Exception {
        // palette entries are red, green, blue and unused; entry 0 red, entry 1 blue
        byte[] palette = new byte[1024];
        // Each entry takes four bytes, so byte 0 is entry 0's first channel and byte 6 (4 + 2) is
        // entry 1's third.
        palette[0] = (byte) 255;
        palette[6] = (byte) 255;
        // The indices fill a 3 by 2 image row by row: (0,0) is index 0, red; (1,0) is index 1,
        // blue; (0,1) is data[3] = 1, blue; (2,1) is data[5] = 0, red.
        byte[] bmp = new BmpEncoder().encode(3, 2, palette, new byte[] {0, 1, 0, 1, 1, 0});
        java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(bmp));
        // Bytes 2 to 4 are the low three bytes of the BMP header's little-endian file size, which
        // must equal the array's length.
        assertEquals(bmp.length, (bmp[2] & 0xff) | (bmp[3] & 0xff) << 8 | (bmp[4] & 0xff) << 16);
        assertEquals(0xff0000, image.getRGB(0, 0) & 0xffffff);
        assertEquals(0x0000ff, image.getRGB(1, 0) & 0xffffff);
        assertEquals(0x0000ff, image.getRGB(0, 1) & 0xffffff);
        assertEquals(0xff0000, image.getRGB(2, 1) & 0xffffff);
    }

    /** Runs in MicroEmulator's class loader; started as the current MIDlet. */
    public static class Phone extends MIDlet {
        public static int[][] table;
        /**
         * Set by the constructor to the instance the emulator creates; build hands it to
         * GameScreen.
         */
        static Phone self;
        static GameScreen screen;
        static RaceScreen race;
        /**
         * A 240 by 320 offscreen image that every render draws into; its static initializer runs
         * in the emulator's loader.
         */
        static Graphics g = Image.createImage(240, 320).getGraphics();

        public Phone() {
            self = this;
        }

        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }

        /**
         * A quick race as the game starts it (GameScreen.restartLevel: track files, LevelMap,
         * raceParams with five opponents, RaceScreen), shortened to the given laps or time, then
         * loaded step by step as GameScreen's loading bar does.
         */
        static void build(int trackId, int laps, int timeLimit) {
            // The GameScreen is created once and reused, so later builds only restart a level on
            // it.
            if (screen == null) {
                screen = new GameScreen(self);
            }
            GameScreen.settings.quickRace = true;
            GameScreen.settings.currentLevel = trackId;
            screen.playerCarCode = 1 << 8;
            screen.restartLevel();
            // These writes come after restartLevel has filled raceParams and overwrite its laps
            // and time limit; lap races pass a limit of 0, and the timed race passes 0 laps.
            screen.board.raceParams[0] = laps;
            screen.board.raceParams[1] = timeLimit;
            race = screen.scene;
            // Ten steps, 10 to 100, at the 240 by 320 screen size.
            for (int step = 10; step <= 100; step += 10) {
                race.loadStep(screen.board, step, 240, 320);
            }
            table = screen.board.placements;
        }

        /** The keys a player presses to follow the road. */
        static int steer() {
            // The threshold is 5 shifted left by 20; for example an angle of 6 << 20 steers LEFT,
            // -(6 << 20) steers RIGHT, and anything in between leaves the keys up.
            long angle = race.playerCar.trackAngle;
            return angle > (5L << 20) ? LEFT : angle < -(5L << 20) ? RIGHT : 0;
        }

        static int elapsed() throws Exception {
            // elapsedTime is private, so it is read by reflection on each call.
            Field field = RaceScreen.class.getDeclaredField("elapsedTime");
            field.setAccessible(true);
            return field.getInt(race);
        }

        static void startLights() {
            // Renders with no keys until the banner clears, which lets the countdown run out
            // before any keys are sent.
            while (race.showBanner) {
                race.render(g, 0);
            }
        }

        public static int[][] lapRace() {
            build(1, 1, 0);
            long[] last = new long[race.cars.length];
            long[] covered = new long[last.length];
            for (int i = 0; i < last.length; i++) {
                last[i] = race.cars[i].trackDistance;
            }
            // There is no startLights call here, so the countdown frames are part of the
            // 5000-frame budget.
            for (int frame = 0; frame < 5000 && !race.finished; frame++) {
                race.render(g, steer());
                // summed frame by frame, so a car that passes the start line is not counted from 0 again
                long length = race.track.totalLength;
                for (int i = 0; i < last.length; i++) {
                    long step = race.cars[i].trackDistance - last[i];
                    // trackDistance wraps at the track's length, and a jump of more than half a
                    // lap is taken as a pass over the start line; with a length of 1000, moving
                    // from 990 to 10 gives -980, which becomes 20.
                    covered[i] += step > length / 2 ? step - length : step < -length / 2 ? step + length : step;
                    last[i] = race.cars[i].trackDistance;
                }
            }
            int[] moved = new int[race.cars.length - 1];
            for (int i = 0, k = 0; i < race.cars.length; i++) {
                if (race.cars[i] != race.playerCar) {
                    // The player's entry is skipped, so moved has one slot per opponent.
                    moved[k++] = (int) (covered[i] >> 20);
                }
            }
            return new int[][] {{race.playerCar.currentLap}, moved};
        }

        public static int[] timedRace(int limit) throws Exception {
            build(3, 0, limit);
            int before = 0;
            for (int frame = 0; frame < 2000 && !race.finished; frame++) {
                // Read before each render, so when the loop stops it holds the clock from just
                // before the finishing frame.
                before = elapsed();
                race.render(g, steer());
            }
            return new int[] {before, elapsed()};
        }

        /** Opens the pause menu, moves down `row` rows and selects; confirms with Yes when asked. */
        static void choose(int row) {
            // showOverlay opens the pause menu directly, and the idle frames around each selection
            // give the menu time to respond.
            race.showOverlay();
            frames(12);
            for (int i = 0; i < row; i++) {
                keys(DOWN);
            }
            keys(FIRE);
            frames(12);
            // Rows after the first ask Yes or No; RIGHT moves to Yes and FIRE confirms.
            if (row > 0) {
                frames(12);
                keys(RIGHT);
                keys(FIRE);
                frames(12);
            }
        }

        static void keys(int key) {
            // A pressed frame followed by a frame with no keys makes one press and release.
            race.render(g, key);
            race.render(g, 0);
        }

        static void frames(int n) {
            for (int i = 0; i < n; i++) {
                race.render(g, 0);
            }
        }

        public static int[] pauseMenu() {
            build(1, 1, 0);
            startLights();
            choose(0);
            int[] modes = new int[6];
            // -1 marks a resume that left the menu open or a pause requested.
            modes[0] = race.overlay == null && !race.pauseRequested ? 0 : -1;
            choose(2);
            modes[1] = race.pauseRequested ? 1 : 0;
            modes[2] = race.gameMode;
            modes[3] = table[table.length - 1][0];
            // Cleared so that the restart's request is seen on its own.
            race.pauseRequested = false;
            choose(1);
            modes[4] = race.pauseRequested ? 1 : 0;
            modes[5] = race.gameMode;
            return modes;
        }

        /** An ID1 config file of the given keys and values (Integer, String or short[]). */
        static ConfigFile id1(Object... pairs) throws Exception {
            // names lists the distinct dotted parts in the order first seen; each key is written
            // as a part count followed by one-byte indices into that list.
            java.util.Vector<String> names = new java.util.Vector<String>();
            java.io.ByteArrayOutputStream entries = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(entries);
            for (int i = 0; i < pairs.length; i += 2) {
                String[] parts = ((String) pairs[i]).split("\\.");
                out.writeByte(parts.length);
                for (String part : parts) {
                    if (!names.contains(part)) {
                        names.add(part);
                    }
                    out.writeByte(names.indexOf(part));
                }
                if (pairs[i + 1] instanceof Integer) {
                    // Value tags: 3 for an int, 6 for a string with a 16-bit length, 8 for a short
                    // array with a 16-bit count.
                    out.writeByte(3);
                    out.writeInt((Integer) pairs[i + 1]);
                } else if (pairs[i + 1] instanceof String) {
                    out.writeByte(6);
                    out.writeShort(((String) pairs[i + 1]).length());
                    out.writeBytes((String) pairs[i + 1]);
                } else {
                    short[] values = (short[]) pairs[i + 1];
                    out.writeByte(8);
                    out.writeShort(values.length);
                    for (short value : values) {
                        out.writeShort(value);
                    }
                }
            }
            java.io.ByteArrayOutputStream file = new java.io.ByteArrayOutputStream();
            out = new java.io.DataOutputStream(file);
            // The header needs the full name table, so the entries go into a separate buffer and
            // are appended after it.
            out.writeBytes("ID1head");
            out.writeInt(0);
            out.writeInt(names.size());
            out.writeByte(1);
            for (String name : names) {
                out.writeByte(name.length());
                out.writeBytes(name);
            }
            out.write(entries.toByteArray());
            return new ConfigFile(file.toByteArray());
        }

        /** A ring of 40 points, 300 units round, whose one bend never straightens; the racing line's size. */
        public static int roundTrack() throws Exception {
            // 41 triples, where point 40 repeats point 0 to close the ring; the middle coordinate
            // stays 0.
            short[] ring = new short[41 * 3];
            for (int i = 0; i <= 40; i++) {
                ring[i * 3] = (short) Math.round(300 * Math.cos(Math.PI * i / 20));
                ring[i * 3 + 2] = (short) Math.round(300 * Math.sin(Math.PI * i / 20));
            }
            RoadCurve track = new RoadCurve();
            track.loadTrack(id1("lines", ring), null, 40L, 5L, false);
            return track.exportDistances.length;
        }

        /** 130 models placed on one tile: the scene's model count after a draw, and after clearing and drawing again. */
        public static int[] crowdedTile() throws Exception {
            // Twelve slots for the six fixed pairs, then one key and value for each of the 130
            // objects.
            Object[] pairs = new Object[12 + 2 * 130];
            System.arraycopy(new Object[] {"nSources", 1, "tileSize", 100, "tilesXZ", new short[] {1, 1}, "minXZ", new short[] {0, 0}, "source0.3D", "/tube", "source0.texture", "/effects"}, 0, pairs, 0, 12);
            for (int k = 0; k < 130; k++) {
                pairs[12 + 2 * k] = "tile(0,0).object" + k + ".tile";
                pairs[13 + 2 * k] = "source0";
            }
            TileMap map = new TileMap();
            map.load(id1(pairs));
            Scene2 scene = new Scene2();
            // The view spans 0 to 99 shifted left by 20 on both axes, which covers the one
            // 100-unit tile.
            map.render(scene, g, 0L, 0L, 99L << 20, 99L << 20);
            int drawn = scene.modelCount;
            scene.clearModels();
            map.render(scene, g, 0L, 0L, 99L << 20, 99L << 20);
            return new int[] {drawn, scene.modelCount};
        }

        /** The race's mini-map of a square track whose points lie 30 pixels apart on it: true when its path was built. */
        public static boolean coarseMiniMap() throws Exception {
            // Nine (x, y, z) points going round a 200 by 200 square in steps of 100 and ending
            // back at the origin.
            short[] square = {0, 0, 0, 100, 0, 0, 200, 0, 0, 200, 0, 100, 200, 0, 200, 100, 0, 200, 0, 0, 200, 0, 0, 100, 0, 0, 0};
            TrackRenderer map = new TrackRenderer(square, new RaceScreen(""), 80, 106, 18, 268, 35, 35, 0, false, 240, 240);
            Field path = TrackRenderer.class.getDeclaredField("pathPoints");
            path.setAccessible(true);
            return path.get(map) != null;
        }

        /** The race's mini-map after the start on black: true when its path is wider than a pixel (a white 3x3 block). */
        public static boolean miniMapPath() throws Exception {
            build(1, 1, 0);
            startLights();
            Image map = Image.createImage(240, 320);
            Graphics mg = map.getGraphics();
            mg.setColor(0);
            mg.fillRect(0, 0, 240, 320);
            Field rig = RaceScreen.class.getDeclaredField("miniMap");
            rig.setAccessible(true);
            ((TrackRenderer) rig.get(race)).render(mg);
            int[] rgb = new int[240 * 320];
            map.getRGB(rgb, 0, 240, 0, 0, 240, 320);
            // p starts at 241, one row and one column in, so every neighbour p plus or minus 241
            // falls inside the array.
            for (int p = 241; p < rgb.length - 241; p++) {
                boolean block = true;
                for (int k = 0; k < 9 && block; k++) {
                    // k / 3 - 1 gives the row offset and k % 3 - 1 the column offset of the nine
                    // pixels centred on p.
                    block = (rgb[p + (k / 3 - 1) * 240 + k % 3 - 1] & 0xffffff) == 0xffffff;
                }
                if (block) {
                    return true;
                }
            }
            return false;
        }

        /** A texture whose files are missing: disposed after load found nothing. */
        public static boolean missingTexture() {
            TextureResource texture = new TextureResource();
            // Loads a path with no files behind it; dispose must then leave texture null.
            texture.load("/no-such-texture");
            texture.dispose();
            return texture.texture == null;
        }

        public static boolean[] wrongWay() throws Exception {
            build(1, 1, 0);
            startLights();
            Field field = RaceScreen.class.getDeclaredField("wrongWay");
            field.setAccessible(true);
            boolean[] seen = new boolean[2];
            for (int frame = 0; frame < 60; frame++) {
                race.render(g, steer());
                // The flags are ORed, so one warning in any of the 60 steering frames would show.
                seen[0] |= field.getBoolean(race);
            }
            for (int frame = 0; frame < 600 && !seen[1]; frame++) {
                race.render(g, LEFT);
                // Holding LEFT turns the car round; the loop stops at the first frame that shows
                // the warning.
                seen[1] = field.getBoolean(race);
            }
            return seen;
        }
    }
}
