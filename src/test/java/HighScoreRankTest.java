/*
 * Resets the five-entry tables with fresh arrays through reflection. Each rank call sets
 * playerName and calls checkPlayerRank, which returns the index where the score landed, or -1.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import org.junit.Test;

// MainCanvas.checkPlayerRank places a score and its name in the table of five, shifting the lower ones down.
public class HighScoreRankTest {
    static MainCanvas c;

    static int rank(String name, long score) throws Exception {
        set("playerName", name);
        return c.checkPlayerRank(score);
    }

    static void set(String field, Object value) throws Exception {
        Field f = MainCanvas.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(c, value);
    }

    @Test
    public void ranking() throws Exception {
        c = Phone.start();
        long[] t = new long[5];
        String[] n = new String[5];
        set("highScores", t);
        set("highScoreNames", n);
        // A score of 0 ties the empty table's zeros and is not placed.
        assertEquals(-1, rank("Z", 0));
        assertEquals(0, rank("A", 300));
        assertEquals(1, rank("B", 100));
        // 200 beats 100, takes index 1 and pushes B down to 2.
        assertEquals(1, rank("C", 200));
        assertEquals(2, rank("D", 150));
        assertEquals(0, rank("E", 500));
        assertEquals("[500, 300, 200, 150, 100]", Arrays.toString(t));
        assertEquals("[E, A, C, D, B]", Arrays.toString(n));
        // 100 only ties the last entry [500, 300, 200, 150, 100], and a tie does not displace it.
        assertEquals(-1, rank("F", 100));
        assertEquals(-1, rank("G", 50));
        assertEquals(2, rank("H", 250));
        // 200 ties index 3 of [500, 300, 250, 200, 150] and goes below it, at 4, dropping 150.
        assertEquals(4, rank("I", 200));
        assertEquals("[500, 300, 250, 200, 200]", Arrays.toString(t));
        assertEquals("[E, A, H, C, I]", Arrays.toString(n));
    }
}
