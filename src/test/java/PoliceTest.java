/*
 * Puts the player 20 columns behind the police unit, above normal speed and with DOWN held, until
 * the unit engages and the coins drop from 1000 to 800. The unit must then disengage with no
 * escape bonus paid. A second placement at boost speed must earn the 5000 escape bonus and leave
 * the 800 coins untouched.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// The police chaser: speeding near it then slowing down is fined 200 coins (performAction 1), outrunning it pays 5000 (2).
public class PoliceTest {
    @Test
    public void fineThenEscape() {
        final Game g = Phone.race(false);
        final Unit police = Driver.rival("Police");
        Game.coins = 1000;
        Driver.freeze();
        Driver.put(police.column - 20, 0, Game.normalSpeed + 10);
        g.resume();
        Driver.hold(Phone.DOWN);
        assertTrue(Driver.until(() -> police.engaged && g.policeNear));
        assertTrue(Driver.until(() -> Game.coins != 1000));
        Driver.release(Phone.DOWN);
        assertEquals(800, Game.coins);
        assertFalse(police.engaged);
        assertEquals(0, Game.escapeBonus);

        Driver.frames(15);
        Driver.freeze();
        Driver.put(police.column - 20, 0, Game.boostSpeed);
        g.resume();
        assertTrue(Driver.until(() -> Game.escapeBonus == 5000));
        assertEquals(800, Game.coins);
    }
}
