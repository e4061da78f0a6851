/*
 * Writes a small binary config image in memory with DataOutputStream, parses it with ConfigFile
 * and checks each typed getter against the values written, including the default for a key that
 * has no entry.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class ConfigFileTest {

    @Test
    public void readsTypedEntriesOfABinaryId1File() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("ID1head");
        out.writeInt(0);
        out.writeInt(3);
        out.writeByte(1);
        // Each name segment goes out as a length byte followed by its characters.
        for (String segment : new String[] {"Daynight", "SunDir", "laps"}) {
            out.writeByte(segment.length());
            out.writeBytes(segment);
        }
        out.write(new byte[] {2, 0, 1, 12});
        out.writeLong(3L << 20 | 1 << 19);
        out.write(new byte[] {1, 2, 3});
        out.writeInt(100000);
        out.write(new byte[] {1, 1, 6});
        out.writeShort(3);
        out.writeBytes("abc");
        out.write(new byte[] {1, 0, 8});
        out.writeShort(2);
        out.writeShort(-2);
        out.writeShort(300);

        ConfigFile config = new ConfigFile(bytes.toByteArray());
        // The same entry, named in different case, gives 3 through getInt and the raw 3670016 (3.5
        // with 20 fraction bits) through getLong, so getInt keeps only the integer part.
        assertEquals(3, config.getInt("daynight.sundir"));
        assertEquals(3L << 20 | 1 << 19, config.getLong("DayNight.SunDir"));
        assertEquals(100000, config.getInt("LAPS"));
        // A single segment name finds an entry too, and getIntArray returns the signed shorts as
        // written.
        assertEquals("abc", config.getString("sundir"));
        assertArrayEquals(new int[] {-2, 300}, config.getIntArray("daynight"));
        // A missing key makes getInt return -911 rather than throw.
        assertEquals(-911, config.getInt("missing"));
    }
}
