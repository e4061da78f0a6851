/*
 * Feeds Banner.readData a fixed byte stream and checks the parsed region table, the first draw
 * record and a frame lookup. It then steps the sequence: advance returns false while the frame
 * moves on, and true on the call that brings currentFrame back to 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class BannerTest {

    @Test
    public void readsTablesAndFinishesWhenTheSequenceWraps() throws Exception {
        EmulatorSupport.start();
        Banner banner = new Banner("absent");
        byte[] bin = {0, 1, 10, 20, 30, 40, 0, 2, 1, 0, 1, -5, -6, 1, 0, 0, 0, 0, 0, 1, 2, 0, 2, 1, 1};
        banner.readData(new DataInputStream(new ByteArrayInputStream(bin)));
        assertArrayEquals(new short[] {10, 20, 30, 40}, banner.regions);
        assertArrayEquals(new byte[] {0, 1, -5, -6}, banner.drawData[0]);
        assertEquals(1, banner.getFrame(0, 1));
        assertEquals(-1, banner.getFrame(0, 2));
        // Two steps land on frame 1 without wrapping.
        assertFalse(banner.advance());
        assertFalse(banner.advance());
        assertEquals(1, banner.currentFrame);
        assertTrue(banner.advance());
        assertEquals(0, banner.currentFrame);
    }
}
