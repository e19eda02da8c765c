/*
 * Pauses a quick race, first by the left soft key and then by hiding and showing the canvas. Each
 * time it checks that the pause menu is up and that the scroll stays frozen. Resume lets the race
 * pass column 90 with 150 coins. Settings shows two entries, and Help opens a screen with state
 * bit 2048. Restart gives a new Game near the start with no coins, and Quit returns to the main
 * menu and clears the player.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

// Pause from the left soft key or when the phone hides the game: Resume, Restart, Settings, Help, Quit.
public class PauseTest {
    private static MainCanvas c;

    private static void choose(Item item) {
        ItemList l = c.currentScreen;
        // Moves focus toward the item by comparing list indexes, at most five presses, then
        // presses FIRE.
        for (int i = 0; i < 5 && l.focused != item; i++) {
            Phone.press(l.items.indexOf(l.focused) < l.items.indexOf(item) ? Phone.DOWN : Phone.UP);
        }
        Phone.press(Phone.FIRE);
    }

    private static void assertPaused(Game g) {
        assertSame(c.pauseMenu, c.currentScreen);
        int column = g.scrollColumn;
        // Five frames with an unchanged column show the race is paused.
        Driver.frames(5);
        assertEquals(column, g.scrollColumn);
    }

    @Test
    public void pauseMenuEntries() {
        final Game g = Phone.race(false);
        c = MainCanvas.instance;
        Phone.press(Phone.SOFT_LEFT);
        assertPaused(g);
        assertEquals(Arrays.asList("Resume", "Restart", "Settings", "Help", "Quit race"), Phone.lines());
        choose(c.resumeItem);
        Driver.pass(90);
        assertEquals(150, Game.coins);

        c.hideNotify();
        c.showNotify();
        assertPaused(g);
        choose(c.settingsItem);
        assertEquals(2, Phone.lines().size());
        Phone.press(Phone.SOFT_RIGHT);
        assertSame(c.pauseMenu, c.currentScreen);
        choose(c.helpItem);
        assertNotEquals(0, c.currentScreen.state & 2048);
        Phone.press(Phone.FIRE);
        assertPaused(g);

        choose(c.restartItem);
        // A new Game object, not g, must be scrolling, and it must still be before column 90.
        assertTrue(Driver.until(() -> MainCanvas.playScreen != g && Driver.game() != null && Driver.game().scrollColumn > 0));
        assertTrue(Driver.game().scrollColumn < 90);
        assertEquals(0, Game.coins);
        Phone.press(Phone.SOFT_LEFT);
        choose(c.quitItem);
        assertSame(c.mainMenu, c.currentScreen);
        assertNull(MainCanvas.playScreen);
        assertTrue(Driver.until(() -> Game.player == null));
    }
}
