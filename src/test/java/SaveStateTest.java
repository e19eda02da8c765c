/*
 * Sets every static that Game.saveState covers to known values, saves them into a byte array, and
 * reads the header back with readLevelInfo. It then overwrites the statics and checks that
 * loadState(null) starts a new game with the score and points cleared. Finally it loads the saved
 * bytes and checks that each value returns.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import org.junit.Test;

// Game.saveState/loadState keep level, score, car, colour, coins, upgrades and points; readLevelInfo shows the slot; a new game clears them.
public class SaveStateTest {
    @Test
    public void roundTrip() throws Exception {
        Phone.start();
        MainCanvas.levelPack = 1;
        MainCanvas.campaignLevel = 1;
        // This score is above the int range, so it checks that the score is stored as a long.
        MainCanvas.currentScore = 123456789012L;
        MainCanvas.selectedCar = 1;
        Overlay.all[1].color = 2;
        Game.coins = 777;
        MainCanvas.racerPoints = new int[] {20, 7, 7, 0, 0, 0, 0, 0};
        // Each upgrade byte holds paid levels in the high nibble and base levels in the low one,
        // as ShopRulesTest.check builds them. Indexes 4 to 7 are the second car's four stats.
        byte[] upgrades = {3, 0x21, 5, 0x40};
        System.arraycopy(upgrades, 0, Game.upgradeLevels, 4, 4);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        Game.saveState(new DataOutputStream(b));

        String[] info = new String[2];
        // readLevelInfo returns 1 and fills the name of the second track and its score line.
        assertEquals(1, Game.readLevelInfo(new DataInputStream(new ByteArrayInputStream(b.toByteArray())), info));
        assertEquals("[Harbour Run, Score: 123456789012]", Arrays.toString(info));

        MainCanvas.levelPack = 0;
        MainCanvas.campaignLevel = 0;
        MainCanvas.selectedCar = 0;
        Overlay.all[1].color = 0;
        Game.coins = 0;
        Game.loadState(null);
        assertEquals(0, MainCanvas.currentScore);
        assertEquals("[0, 0, 0, 0, 0, 0, 0, 0]", Arrays.toString(MainCanvas.racerPoints));
        // The upgrades are zeroed by hand, so the final compare shows that the values came from
        // the stream.
        Arrays.fill(Game.upgradeLevels, (byte) 0);

        Game.loadState(new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
        assertEquals(1, MainCanvas.levelPack);
        assertEquals(1, MainCanvas.campaignLevel);
        assertEquals(123456789012L, MainCanvas.currentScore);
        assertEquals(1, MainCanvas.selectedCar);
        assertEquals(2, Overlay.all[1].color);
        assertEquals(777, Game.coins);
        assertEquals("[20, 7, 7, 0, 0, 0, 0, 0]", Arrays.toString(MainCanvas.racerPoints));
        assertArrayEquals(upgrades, Arrays.copyOfRange(Game.upgradeLevels, 4, 8));
    }
}
