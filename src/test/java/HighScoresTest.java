/*
 * Ranks six scores and saves, then checks that the table lists the top five in descending order.
 * The right soft key first asks the question, a second one answers No, and FIRE answers Yes and
 * empties the table. The reset must last past a restart.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// The high score table of five, reset after a Yes/No question.
public class HighScoresTest {
    static void openTable() {
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
    }

    @Test
    public void tableAndReset() throws Exception {
        MainCanvas c = Phone.toMainMenu();
        // 1000 is the lowest of six and drops out.
        for (long s : new long[] {3000, 1000, 6000, 2000, 5000, 4000}) {
            c.checkPlayerRank(s);
        }
        c.saveGame();
        openTable();
        String table = "[1:   6000, 2:   5000, 3:   4000, 4:   3000, 5:   2000]";
        assertEquals(table, Phone.lines().toString());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("[Reset high scores?]", Phone.lines().toString());
        Phone.press(Phone.SOFT_RIGHT);
        // Answering No leaves the table unchanged.
        assertEquals(table, Phone.lines().toString());
        Phone.press(Phone.SOFT_RIGHT, Phone.FIRE);
        assertEquals("[No high scores yet]", Phone.lines().toString());

        Phone.restart();
        openTable();
        assertEquals("[No high scores yet]", Phone.lines().toString());
    }
}
