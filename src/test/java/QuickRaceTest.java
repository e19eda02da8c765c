/*
 * Walks the quick-race screens with key presses. Left and right choose the car, up and down step
 * its colour modulo 4, and the track chooser keeps a locked track from starting. FIRE on the first
 * track shows its intro and starts the race. Reflection then checks that the player shares the
 * parts of the menu overlay for the chosen car and keeps the chosen colour.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import org.junit.Test;

// Quick race: car (left/right) and colour (up/down), track (left/right; a locked track cannot start), intro, race.
public class QuickRaceTest {
    @Test
    public void chooseCarColourAndTrackThenRace() throws Exception {
        MainCanvas c = Phone.toMainMenu();
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertSame(c.setupScreen, c.currentScreen);
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.LEFT);
        // RIGHT, RIGHT, LEFT leave a net step of one, so car 1 is chosen.
        assertEquals(1, MainCanvas.selectedCar);
        int colour = Overlay.all[1].color;
        Phone.press(Phone.UP, Phone.UP, Phone.DOWN);
        // Two UPs and one DOWN leave one step, so the colour moves one place within the four
        // colours.
        assertEquals((colour + 1) % 4, Overlay.all[1].color);

        Phone.press(Phone.FIRE);
        assertSame(c.levelChooser, c.currentScreen);
        assertEquals(Arrays.asList("Choose track", "Sunny Hills", ""), Phone.lines());
        Phone.press(Phone.RIGHT);
        assertEquals(Arrays.asList("Choose track", "Harbour Run", "Locked"), Phone.lines());
        // FIRE on a locked track keeps the chooser open and creates no race.
        Phone.press(Phone.FIRE);
        assertSame(c.levelChooser, c.currentScreen);
        assertNull(MainCanvas.playScreen);

        Phone.press(Phone.LEFT, Phone.FIRE);
        assertEquals(Arrays.asList("Sunny Hills"), Phone.lines());
        assertTrue(Driver.until(() -> Game.player != null && Driver.game().scrollColumn > 0));
        assertEquals(0, MainCanvas.campaignLevel);
        Field parts = Overlay.class.getDeclaredField("parts");
        parts.setAccessible(true);
        // Overlay.parts is private and is read by reflection; the overlay at 1 + carCount must
        // hold the same parts object as the player.
        assertSame(parts.get(Overlay.all[1 + MainCanvas.carCount]), parts.get(Game.player));
        assertEquals((colour + 1) % 4, Game.player.color);
    }
}
