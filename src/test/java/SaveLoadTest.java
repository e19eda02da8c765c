/*
 * Wins a championship race, goes on through the result screens to statistics and opens the save
 * list from there with the right soft key. All four slots show Empty, and FIRE saves into the
 * first slot and returns to the same statistics screen. Starting a new championship then resets
 * coins to 600. Loading the slot shows its track and score and brings coins and score back into
 * the shop.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Save the championship into a slot after a race, then load it back into the shop.
public class SaveLoadTest {
    @Test
    public void saveAndLoad() {
        MainCanvas c = Phone.toMainMenu();
        Phone.race(true);
        Phone.press('#', '5', '6', '*');
        assertTrue(Phone.waitFor(() -> MainCanvas.playScreen == null, 30000));
        Phone.press(Phone.FIRE, Phone.FIRE, '#', '6', '1', '*');
        // The statistics screen object is kept so that, after saving, the test can check the same
        // screen returned.
        final ItemList stats = c.currentScreen;
        final int coins = Game.coins;
        final long score = MainCanvas.currentScore;
        assertTrue(coins > 15000);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("[Empty, Empty, Empty, Empty]", Phone.lines().toString());
        Phone.press(Phone.FIRE);
        assertSame(stats, c.currentScreen);
        Phone.press(Phone.SOFT_RIGHT);
        assertSame(c.mainMenu, c.currentScreen);

        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        // A new championship starts with 600 coins, so the later equality with the saved coins
        // shows the load replaced them.
        assertEquals(600, Game.coins);
        Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
        assertEquals("[Harbour Run Score: " + score + "]", Phone.lines().toString());
        Phone.press(Phone.FIRE);
        assertSame(c.shopScreen, c.currentScreen);
        // Both coins and score must equal the values read before saving.
        assertEquals(coins, Game.coins);
        assertEquals(score, MainCanvas.currentScore);
        Phone.press(Phone.FIRE);
        assertEquals("[Harbour Run]", Phone.lines().toString());
    }
}
