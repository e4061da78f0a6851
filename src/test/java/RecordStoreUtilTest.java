/*
 * Checks that RecordStoreUtil replaces a store on a second save, reads bytes and strings back, and
 * falls back to the caller's default once a store is deleted or was never written.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class RecordStoreUtilTest {

    @Test
    public void savesReplacesReadsAndDeletesSingleRecordStores() throws Exception {
        EmulatorSupport.start();
        RecordStoreUtil.saveRecordStore("RDO_CAREER_SAVE", new byte[] {1, 2, 3});
        // Saving the same store name again replaces the first three bytes, so the read sees only
        // {4, 5}.
        RecordStoreUtil.saveRecordStore("RDO_CAREER_SAVE", new byte[] {4, 5});
        assertArrayEquals(new byte[] {4, 5}, RecordStoreUtil.readRecord("RDO_CAREER_SAVE", null));
        RecordStoreUtil.saveString("RDO_CommonData", "12,3");
        assertEquals("12,3", RecordStoreUtil.readString("RDO_CommonData", null));
        RecordStoreUtil.deleteRecordStore("RDO_CAREER_SAVE");
        assertNull(RecordStoreUtil.readRecord("RDO_CAREER_SAVE", null));
        // A store no test step wrote returns the default passed in.
        assertEquals("none", RecordStoreUtil.readString("RDO_HISCORE", "none"));
    }
}
