/*
 * On the first start, the language list switches to Deutsch with RIGHT and the right soft key
 * confirms it, giving a German main menu. A restart must bring the German menu back from storage.
 * In Settings, the third entry switches the language at once with LEFT, and the menu follows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import org.junit.Test;

// The language asked at the first start, kept at the next start, switched at once in Settings.
public class LanguageTest {
    @Test
    public void languageIsAskedKeptAndSwitchedAtOnce() throws Exception {
        MainCanvas c = Phone.start();
        assertEquals(Arrays.asList("English"), Phone.lines());
        Phone.press(Phone.RIGHT);
        assertEquals(Arrays.asList("Deutsch"), Phone.lines());
        Phone.press(Phone.SOFT_RIGHT);
        assertSame(c.mainMenu, c.currentScreen);
        assertEquals(Arrays.asList("Spielen", "Einstellungen", "Hilfe", "Info", "Beenden"), Phone.lines());

        // The choice is cleared from memory, so the restart must read it back from storage.
        MainCanvas.currentLanguage = -1;
        c = Phone.restart();
        assertSame(c.mainMenu, c.currentScreen);
        assertEquals(Arrays.asList("Spielen", "Einstellungen", "Hilfe", "Info", "Beenden"), Phone.lines());

        // DOWN and FIRE open Settings, and two DOWNs reach the language entry.
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN);
        assertEquals(Arrays.asList("An", "An", "Deutsch"), Phone.lines());
        Phone.press(Phone.LEFT);
        assertEquals(Arrays.asList("On", "On", "English"), Phone.lines());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(Arrays.asList("Play", "Settings", "Help", "About", "Exit"), Phone.lines());
    }
}
