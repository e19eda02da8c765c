/*
 * Waits for music 0 in the main menu, then moves to the fifth entry, Exit, and presses FIRE. It
 * reads the MIDlet's private destroyed flag by reflection and checks that no sound is current and
 * that GMIDlet's player field is null.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;

// Main menu > Exit ends the MIDlet.
public class ExitTest {
    @Test
    public void exitDestroysTheMidletAndStopsTheMusic() throws Exception {
        MainCanvas c = Phone.toMainMenu();
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return StartTest.music(0);
            }
        }, 10000);
        // Four DOWNs lead from Play to Exit.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals("Exit", MainCanvas.texts[c.currentScreen.focused.textIds[0]]);
        Phone.press(Phone.FIRE);
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue(destroyed.getBoolean(MainCanvas.midlet));
        assertEquals(-1, GMIDlet.currentSound);
        assertNull(Phone.field(GMIDlet.class, "player"));
    }
}
