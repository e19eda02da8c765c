/*
 * Drives a whole championship through key presses, checking state on the way. A new championship
 * starts with 600 coins, and the first car and colour are chosen. In the shop, an upgrade is
 * bought and sold and must show as layer bit 9 on the car's overlay. The first track is then
 * finished with the finish cheat, the winnings are checked, and the upgrade is shown to be kept.
 * After a restart the autosave must bring back the coins, car, colour and upgrade, and lead on to
 * the second track.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Championship: 600 coins, car and colour, upgrade shop showing the car's parts, tracks in turn, autosave after a won race.
public class ChampionshipTest {
    @Test
    public void championship() throws Exception {
        MainCanvas c = Phone.toMainMenu();
        // Play, then the second entry, opens the championship setup.
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertSame(c.setupScreen, c.currentScreen);
        assertEquals(600, Game.coins);
        Phone.press(Phone.RIGHT, Phone.UP, Phone.FIRE);
        assertSame(c.shopScreen, c.currentScreen);
        Overlay car = Overlay.all[1];
        assertEquals(1, MainCanvas.selectedCar);
        assertEquals(1, car.color);
        assertEquals(1, car.layerMask);
        // Buying takes all 600 coins and adds layer bit 9 (512) to the car's mask; LEFT gives the
        // coins back and removes the bit.
        Phone.press(Phone.DOWN, Phone.RIGHT);
        assertEquals(0, Game.coins);
        assertEquals(1 | 512, car.layerMask);
        Phone.press(Phone.LEFT);
        assertEquals(600, Game.coins);
        assertEquals(1, car.layerMask);
        Phone.press(Phone.RIGHT, Phone.FIRE);
        assertEquals("[Sunny Hills]", Phone.lines().toString());
        // The cheat is typed only once the race is scrolling.
        Phone.waitFor(() -> MainCanvas.playScreen != null && MainCanvas.playScreen.scrollColumn > 0, 30000);
        Phone.press('#', '5', '6', '*');
        assertTrue(Phone.waitFor(() -> MainCanvas.playScreen == null, 30000));
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertSame(c.shopScreen, c.currentScreen);
        int coins = Game.coins;
        // A won race must pay at least 500 coins.
        assertTrue(coins >= 500);
        // After the race, LEFT no longer refunds: coins and mask stay as they are.
        Phone.press(Phone.LEFT);
        assertEquals(coins, Game.coins);
        assertEquals(1 | 512, car.layerMask);

        c = Phone.restart();
        // Two DOWNs on the Play menu reach the load list; the autosave entry names the next track.
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals("[Autosave Harbour Run]", Phone.lines().toString());
        Phone.press(Phone.FIRE);
        assertSame(c.shopScreen, c.currentScreen);
        assertEquals(coins, Game.coins);
        assertEquals(1, MainCanvas.selectedCar);
        assertEquals(1, Overlay.all[1].color);
        assertEquals(1 | 512, Overlay.all[1].layerMask);
        Phone.press(Phone.FIRE);
        assertEquals("[Harbour Run]", Phone.lines().toString());
        assertTrue(Phone.waitFor(() -> MainCanvas.playScreen != null && MainCanvas.playScreen.scrollColumn > 0, 30000));
    }
}
