/*
 * Opens Settings from the main menu and switches sound off and on again while watching the menu
 * music. It then turns sound and vibration off and leaves with the right soft key. A restart with
 * soundMask forced back to 15 must still show both settings off, with no sound playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

// Sound (the music stops and starts) and vibration in Settings, saved on leaving, restored at the next start.
public class SettingsTest {
    @Test
    public void soundAndVibrationSwitchAndAreRestoredAtTheNextStart() throws Exception {
        MainCanvas c = Phone.toMainMenu();
        // The music checks are gathered into one flag that is asserted only at the end, after the
        // settings checks.
        boolean music = Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return StartTest.music(0);
            }
        }, 10000);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(Arrays.asList("On", "On", "English"), Phone.lines());
        Phone.press(Phone.RIGHT);
        assertEquals(Arrays.asList("Off", "On", "English"), Phone.lines());
        music &= !StartTest.music(0);
        Phone.press(Phone.RIGHT);
        music &= StartTest.music(0);
        // RIGHT turns sound off again, DOWN moves to vibration, and the last RIGHT turns vibration
        // off.
        Phone.press(Phone.RIGHT, Phone.DOWN, Phone.RIGHT);
        assertEquals(Arrays.asList("Off", "Off", "English"), Phone.lines());
        Phone.press(Phone.SOFT_RIGHT);
        assertSame(c.mainMenu, c.currentScreen);

        // soundMask is forced to all on before the restart, so the Off values shown afterwards
        // must come from the saved settings.
        GMIDlet.soundMask = 15;
        c = Phone.restart();
        assertSame(c.mainMenu, c.currentScreen);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(Arrays.asList("Off", "Off", "English"), Phone.lines());
        // currentSound is -1, so the menu music did not start with sound off.
        assertEquals(-1, GMIDlet.currentSound);
        assertTrue("the music stops and starts", music);
    }
}
