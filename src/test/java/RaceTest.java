/*
 * Starts a race from the main menu with four FIREs and follows it through its phases. UP during
 * the countdown must neither move the car nor use a boost charge. After the start it checks
 * steering, the first coins, one boost with braking held as it runs out, and the finish. The last
 * phase holds UP until objectIndex drops below 0, then checks that the scroll stops at or past
 * finishX and that the results show the coins.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// The race and Game.runSequence: countdown with the keys locked, moving, steering, a pick-up, boost (braking as it ends), the finish line.
public class RaceTest {
    @Test
    public void raceFromCountdownToFinish() {
        Phone.toMainMenu();
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertTrue(Driver.until(() -> Game.player != null && Game.hud.mode == 0));
        final Game g = Driver.game();
        final Unit p = Game.player;
        Driver.hold(Phone.UP);
        Driver.frames(5);
        Driver.release(Phone.UP);
        assertEquals(0, g.scrollColumn);
        // The three charges come from the boost-charges setting that DataGen.track writes for each
        // track.
        assertEquals(3, g.boostCharges);

        assertTrue(Driver.until(() -> g.scrollColumn > 0));
        assertEquals(-1, Game.hud.mode);
        Driver.hold(Phone.RIGHT);
        assertTrue(Driver.until(() -> p.offsetX >= 6));
        Driver.release(Phone.RIGHT);
        Driver.pass(90);
        // Passing column 90 collects the three coins at columns 60, 70 and 80, which give 150 at
        // 50 each.
        assertEquals(150, Game.coins);

        Driver.hold(Phone.UP);
        assertTrue(Driver.until(() -> g.boostCharges == 2));
        Driver.release(Phone.UP);
        int boosted = g.acceleration;
        assertTrue(Driver.until(() -> g.boostTimer <= 3));
        Driver.hold(Phone.DOWN);
        assertTrue(Driver.until(() -> g.boostTimer < 0));
        Driver.release(Phone.DOWN);
        // Braking while the boost timer runs out leaves half the acceleration the boost had set,
        // shifted right by one.
        assertEquals("braking as the boost ends", boosted >> 1, g.acceleration);
        Driver.hold(Phone.UP);
        assertTrue(Driver.until(() -> p.velocity > Game.normalSpeed));
        assertTrue(Phone.waitFor(() -> g.objectIndex < 0, 40000));
        Driver.release(Phone.UP);
        Driver.frames(2);
        int column = g.scrollColumn;
        // Five more frames at the same column show that the car has stopped after the line.
        Driver.frames(5);
        assertEquals(column, g.scrollColumn);
        assertTrue(column >= g.finishX);
        assertTrue(Driver.until(() -> MainCanvas.playScreen == null));
        assertTrue(Phone.lines().contains("Coins " + Game.coins));
    }
}
