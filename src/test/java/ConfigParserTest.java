/*
 * Loads a buffer that starts with a short binary block before its tags and checks counting,
 * indexed string, int and byte lookups.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ConfigParserTest {

    @Test
    public void findsTheNthTagAfterAnOptionalBinaryBlock() {
        ConfigParser parser = new ConfigParser();
        parser.load(("\0" + "3\0xyz" + "<id>5</id><name> Ann </name><id>7</id><id> </id><level>1,2</level>").getBytes());
        assertEquals(3, parser.countOf("id"));
        assertEquals("7", parser.getString("id", 1));
        // Tag text comes back trimmed.
        assertEquals("Ann", parser.getString("name", 0));
        assertEquals(5, parser.getInt("id", -1, 0));
        // Blank text at index 2 and index 3, past the last of three ids, both give the default -1.
        assertEquals(-1, parser.getInt("id", -1, 2));
        assertEquals(-1, parser.getInt("id", -1, 3));
        assertNull(parser.getString("name", 1));
        assertEquals("1,2", new String(parser.getBytes("level", 0)));
    }
}
