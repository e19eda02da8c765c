/*
 * Starts a quick race and types each cheat in turn. Before the record-store cheats it creates
 * store "le", so both stores exist to be deleted. The finish cheat must jump the scroll to within
 * 10 columns of finishX and end the race with a results line showing the coin total.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

// Cheats in a race: # 6 1 * (+15000 coins), # 5 7 * (delete "op"), # 5 8 * (also "le"), # 5 6 * (finish).
public class CheatTest {
    private static List<String> stores() {
        String[] s = RecordStore.listRecordStores();
        return s == null ? Arrays.<String>asList() : Arrays.asList(s);
    }

    @Test
    public void cheatCodes() throws Exception {
        final Game g = Phone.race(false);
        RecordStore.openRecordStore("le", true).closeRecordStore();
        assertTrue(stores().containsAll(Arrays.asList("op", "le")));
        int coins = Game.coins;
        Phone.press('#', '6', '1', '*');
        assertEquals(coins + 15000, Game.coins);

        Phone.press('#', '5', '7', '*');
        assertEquals(Arrays.asList("le"), stores());
        Phone.press('#', '5', '8', '*');
        assertEquals(Arrays.asList(), stores());

        // The column is checked low before the jump, so the later check proves the cheat moved it.
        assertTrue(g.scrollColumn < 100);
        Phone.press('#', '5', '6', '*');
        Driver.frames(2);
        assertTrue(g.scrollColumn >= g.finishX - 10);
        assertTrue(Driver.until(() -> MainCanvas.playScreen == null));
        assertTrue(Phone.lines().contains("Coins " + Game.coins));
    }
}
