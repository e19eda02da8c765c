/*
 * Writes two save slots by hand and checks that only the intact one is offered and that it loads.
 * Slot 1 holds a full saveState at level 1 and pack 1, and slot 2 keeps only its first 12 bytes.
 * Then it cuts the last 60 bytes of record 1 in store "op". After that, the load list must show
 * only Empty, lead back to a menu starting with Quick race, and a quick race must still start.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

// A cut-short save slot or save record is not offered for loading, an empty list leads back, and the game goes on.
public class DamagedSaveTest {
    @Test
    public void damagedSlots() throws Exception {
        MainCanvas c = Phone.toMainMenu();
        MainCanvas.campaignLevel = 1;
        MainCanvas.levelPack = 1;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The level and pack are set before saveState so that the bytes record them.
        Game.saveState(new DataOutputStream(b));
        byte[][] slots = (byte[][]) Phone.field(c, "slotData");
        slots[1] = b.toByteArray();
        slots[2] = Arrays.copyOf(slots[1], 12);
        // Persists the slots, so the restart reads them from storage.
        c.saveGame();

        c = Phone.restart();
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals("[Harbour Run Score: 0]", Phone.lines().toString());
        Phone.press(Phone.FIRE);
        assertSame(c.shopScreen, c.currentScreen);
        assertEquals(1, MainCanvas.campaignLevel);

        RecordStore rs = RecordStore.openRecordStore("op", false);
        byte[] r = rs.getRecord(1);
        // The same record is written back 60 bytes shorter.
        rs.setRecord(1, r, 0, r.length - 60);
        rs.closeRecordStore();
        c = Phone.restart();
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals("[Empty]", Phone.lines().toString());
        Phone.press(Phone.FIRE);
        assertEquals("Quick race", Phone.lines().get(0));
        Phone.race(false);
        assertTrue(MainCanvas.playScreen != null && MainCanvas.playScreen.scrollColumn > 0);
    }
}
