/*
 * Calls ItemList.wrapText with font 2 at widths from 62 to 170 in steps of 27 and checks each
 * result. The lines joined must give back the whole text, each trimmed line must fit the width,
 * and every line but the last must end with a space and overflow if the next word were added. That
 * makes each break the latest one that fits. addLabel must then add one item per wrapped line.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// ItemList.wrapText breaks a text at spaces into lines that fit the width, losing nothing; addLabel adds those lines.
public class WrapTextTest {
    @Test
    public void wrapsAtSpacesIntoFullLinesThatFit() {
        Phone.start();
        // A text that fits comes back as a single unchanged line.
        assertArrayEquals(new String[] {"Short text."}, ItemList.wrapText("Short text.", 172, 2));
        String text = "Damages the car. Hit rocks between the trick flags for a trick bonus, then go.";
        for (int width = 62; width <= 172; width += 27) {
            String[] lines = ItemList.wrapText(text, width, 2);
            StringBuilder all = new StringBuilder();
            for (int i = 0; i < lines.length; i++) {
                all.append(lines[i]);
                assertTrue(lines[i], GMIDlet.measureText(2, lines[i].trim()) <= width);
                if (i < lines.length - 1) {
                    // The next line's first word is found by splitting at spaces; adding it must
                    // push the line past the width, so the break could not have come later.
                    String next = lines[i + 1].split(" ")[0];
                    assertTrue(lines[i], lines[i].endsWith(" "));
                    assertTrue(lines[i], GMIDlet.measureText(2, lines[i] + next) > width);
                }
            }
            assertEquals(text, all.toString());
            assertTrue(lines.length > 1);
        }
        ItemList label = new ItemList(172, 200, -1, -1);
        label.addLabel(2, -1, text);
        // The label is built at width 172, so its item count must equal the line count of wrapText
        // at that width.
        assertEquals(ItemList.wrapText(text, 172, 2).length, label.items.size());
    }
}
