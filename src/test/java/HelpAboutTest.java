/*
 * Opens Help, the third main-menu entry, and collects each page's first line and its icon rows.
 * Icon rows are type 9 items whose first child holds an image array and whose second holds a
 * label. Each icon's image must be loaded. The test then checks the page order, that the page
 * can't go past the last or before the first, and that FIRE returns to the main menu. About, one
 * entry lower, must list its text with the version.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

// Help (four pages with icons, turned with left/right) and About (its text and the MIDlet's version).
public class HelpAboutTest {
    @Test
    public void helpTurnsFourPagesWithIconsAndAboutShowsTheVersion() throws Exception {
        MainCanvas c = Phone.toMainMenu();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        List<String> pages = new ArrayList<String>();
        List<String> icons = new ArrayList<String>();
        for (int page = 0; page < 4; page++) {
            pages.add(Phone.lines().get(0));
            for (Object o : c.currentScreen.items) {
                Item it = (Item) o;
                if (it.type == 9) {
                    Item[] row = (Item[]) it.value;
                    byte[] image = (byte[]) row[0].value;
                    assertNotNull(GMIDlet.images[image[0]]);
                    // image[4] is the last byte of the 5-byte form, the one drawFrame receives,
                    // keyed here with the row's label.
                    icons.add(image[4] + " " + row[1].value);
                }
            }
            Phone.press(Phone.RIGHT);
        }
        assertEquals(Arrays.asList("Left/Right or 4/6: steer.", "Pick-ups", "Hazards", "Road"), pages);
        assertEquals(Arrays.asList("0 Coin", "1 Repair", "2 Nitro", "3 Rock", "4 Barrel", "5 Oil", "6 Ramp", "7 Police",
                "8 Finish"), icons);
        assertEquals("Road", Phone.lines().get(0));
        // The fourth RIGHT in the loop left the last page showing, because it can't scroll
        // further.
        assertFalse(c.currentScreen.canScrollRight);
        Phone.press(Phone.LEFT, Phone.LEFT);
        assertEquals("Pick-ups", Phone.lines().get(0));
        Phone.press(Phone.LEFT);
        assertEquals("Left/Right or 4/6: steer.", Phone.lines().get(0));
        assertFalse(c.currentScreen.canScrollLeft);
        Phone.press(Phone.FIRE);
        assertSame(c.mainMenu, c.currentScreen);

        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(Arrays.asList("Racer", "A small racing game.", "Placeholder art.", "Version: 1.0.0"), Phone.lines());
        Phone.press(Phone.FIRE);
        assertSame(c.mainMenu, c.currentScreen);
    }
}
