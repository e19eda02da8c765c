/*
 * Checks three rules of the game's persistence. rotateBits and unrotateBits must undo each other
 * for every key, shift and byte, and must change most bytes. saveGame writes one "op" record that
 * does not hold the save bytes in plain form, and a restart reads back the slots, high scores,
 * unlocked level and sound mask. A cut record or an empty store must still start the game with
 * defaults.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

// Persistence and its rules: the save scrambling, the whole "op" record read back at the next start, a damaged or empty store.
public class SaveRecordTest {
    @Test
    public void scramblingRoundTripsEveryByte() {
        // hidden counts stored bytes that differ from their input; the final bound needs more than
        // 471859 of the 524288 combinations, which is over 90%.
        int hidden = 0;
        for (int key = -128; key < 128; key++) {
            for (int shift = 0; shift < 8; shift++) {
                for (int v = -128; v < 128; v++) {
                    byte stored = (byte) MainCanvas.rotateBits(key, shift, v);
                    // Both sides are cast to byte, so negative inputs compare by their low 8 bits
                    // after sign extension.
                    assertEquals(v, (byte) MainCanvas.unrotateBits(key, shift, stored));
                    hidden += stored != v ? 1 : 0;
                }
            }
        }
        assertTrue(hidden > 256 * 8 * 256 * 9 / 10);
    }

    @Test
    public void opRecordBringsBackSavesScoresAndSettingsAtTheNextStart() throws Exception {
        MainCanvas c = Phone.toMainMenu();
        byte[] save = new byte[300];
        for (int i = 0; i < save.length; i++) {
            // Multiplying by 7 wraps past 127 and makes neighbouring bytes differ, so an 8-byte
            // window of the save is unlikely to appear by chance.
            save[i] = (byte) (i * 7);
        }
        ((byte[][]) Phone.field(c, "slotData"))[2] = save;
        ((long[]) Phone.field(c, "highScores"))[0] = 98765L;
        ((String[]) Phone.field(c, "highScoreNames"))[0] = "Ann";
        c.unlockedLevel = 1;
        GMIDlet.soundMask = 4;
        c.saveGame();
        byte[] record = op();
        // No 8-byte window of the record may equal bytes 100 to 107 of the save.
        for (int i = 0; i + 8 <= record.length; i++) {
            assertFalse(Arrays.equals(Arrays.copyOfRange(save, 100, 108), Arrays.copyOfRange(record, i, i + 8)));
        }

        // soundMask is changed before the restart, so reading 4 afterwards shows that the value
        // came from the record.
        GMIDlet.soundMask = 15;
        c = Phone.restart();
        assertArrayEquals(save, ((byte[][]) Phone.field(c, "slotData"))[2]);
        // Only slot 2 was filled, so slot 1 must come back null.
        assertNull(((byte[][]) Phone.field(c, "slotData"))[1]);
        assertEquals(98765L, ((long[]) Phone.field(c, "highScores"))[0]);
        assertEquals("Ann", ((String[]) Phone.field(c, "highScoreNames"))[0]);
        assertEquals(1, c.unlockedLevel);
        assertEquals(4, GMIDlet.soundMask);
    }

    @Test
    public void damagedRecordOrEmptyStoreStillStartsWithDefaults() throws Exception {
        Phone.toMainMenu();
        // Record 1 is replaced by these 9 bytes, so the next start has to read a cut record.
        byte[] cut = {15, 0, 0, 0, 0, 0, 0, 0, 7};
        RecordStore rs = RecordStore.openRecordStore("op", true);
        rs.setRecord(1, cut, 0, cut.length);
        rs.closeRecordStore();
        // Clearing MainCanvas.texts makes the restart load the texts again.
        MainCanvas.texts = null;
        MainCanvas c = Phone.restart();
        assertSame(c.mainMenu, c.currentScreen);
        assertEquals(Arrays.asList("Play", "Settings", "Help", "About", "Exit"), Phone.lines());
        assertEquals(0L, ((long[]) Phone.field(c, "highScores"))[0]);
        assertEquals(0, c.unlockedLevel);

        RecordStore.deleteRecordStore("op");
        RecordStore.openRecordStore("op", true).closeRecordStore();
        // With an empty store and currentLanguage at -1, the first screen is a list whose only
        // line is English.
        MainCanvas.currentLanguage = -1;
        c = Phone.restart();
        assertEquals(Arrays.asList("English"), Phone.lines());
    }

    /**
     * openRecordStore with false throws if the store does not exist; the finally block closes the
     * store whether or not getRecord succeeds.
     */
    private static byte[] op() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("op", false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }
}
