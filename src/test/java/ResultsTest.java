/*
 * Plays both tracks of a championship, ending each race with winRace, and follows the result
 * screens in order. These are the unlocked track, race results and standings, and statistics whose
 * bonus lines add up to the race score. After the second win come the champion message and a score
 * count-up that folds in the coins at 100 points each. Last is the high-score list, whose first
 * entry is the final total.
 */
import static org.junit.Assert.*;

import java.util.List;
import org.junit.Test;

// Results of a championship: track unlocked, standings, statistics with bonuses, score count-up, final rank, high score.
public class ResultsTest {
    static void winRace() {
        // winRace waits up to 30 s for the race to be moving, sends the key sequence, then waits
        // for the race screen to close; the checks after it expect first place.
        Phone.waitFor(() -> MainCanvas.playScreen != null && MainCanvas.playScreen.scrollColumn > 0, 30000);
        Phone.press('#', '5', '6', '*');
        assertTrue(Phone.waitFor(() -> MainCanvas.playScreen == null, 30000));
    }

    static int bonuses(List<String> l) {
        // The statistics screen has 12 lines. Every line from index 4 ends in a number after its
        // last space, so "Place bonus 10000" adds 10000 to the sum.
        assertEquals(12, l.size());
        assertEquals("Score", l.get(0));
        assertTrue(l.contains("Place bonus 10000"));
        int sum = 0;
        for (String s : l.subList(4, l.size())) {
            sum += Integer.parseInt(s.substring(s.lastIndexOf(' ') + 1));
        }
        return sum;
    }

    static List<String> standings() {
        List<String> l = Phone.lines();
        return l.subList(l.size() - 5, l.size() - 3);
    }

    @Test
    public void championshipResults() {
        Phone.race(true);
        winRace();
        assertEquals("[New track unlocked!, Harbour Run]", Phone.lines().toString());
        Phone.press(Phone.FIRE);
        assertEquals("[Race results, You 10]", Phone.lines().subList(0, 2).toString());
        assertEquals("[Standings, You 10]", standings().toString());
        Phone.press(Phone.FIRE);
        int first = bonuses(Phone.lines());
        assertEquals("Score " + first, Phone.lines().get(2));

        Phone.press(Phone.FIRE, Phone.FIRE);
        winRace();
        assertEquals("[ , You are the champion!]", Phone.lines().toString());
        // The total is read before FIRE, because the count-up then moves the coins into the score
        // at 100 points each and shows "Coins 0".
        final long total = MainCanvas.currentScore + Game.coins * 100L;
        final int coins = Game.coins;
        Phone.press(Phone.FIRE);
        assertEquals("[Standings, You 20]", standings().toString());
        Phone.press(Phone.FIRE);
        // The final score is the first race's bonuses, plus the second race's bonuses, plus the
        // coins times 100.
        assertEquals(total, first + bonuses(Phone.lines()) + coins * 100L);
        assertTrue(Phone.waitFor(() -> Phone.lines().get(2).equals("Score " + total), 20000));
        assertEquals("Coins 0", Phone.lines().get(1));

        Phone.press(Phone.FIRE);
        assertEquals("Play", Phone.lines().get(0));
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // The high-score screen lists the championship total as entry 1.
        assertEquals("[1:   " + total + "]", Phone.lines().toString());
    }
}
