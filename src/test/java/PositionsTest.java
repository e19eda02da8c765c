/*
 * Freezes the race, moves the three rivals to chosen columns around the player, then resumes for
 * three frames and reads the player's place and the overtake bonus. It then calls Unit.rankParties
 * directly to compare championship ranks with and without points carried by one rival.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Race positions (Unit.updateAll, Unit.rankParties): the place on the HUD, the overtake bonus, standings with carried points.
public class PositionsTest {
    @Test
    public void placeOvertakeAndStandings() {
        Phone.race(false);
        Unit p = Game.player, max = Driver.rival("Max"), lina = Driver.rival("Lina"), otto = Driver.rival("Otto");
        Driver.freeze();
        Driver.put(400, 0, Game.normalSpeed);
        // Columns are held in fixed point shifted left by 4. Lina at 440 and Otto at 470 are ahead
        // of the player at 400, while Max at 392 is 8 columns behind.
        lina.fixedX = 440 << 4;
        otto.fixedX = 470 << 4;
        max.fixedX = 392 << 4;
        max.offsetX = max.targetX = 0;
        max.ticksLeft = -1;
        Driver.game().resume();
        Driver.frames(3);
        assertEquals(3, p.partySlot);
        // With two rivals ahead the player is third, and the bonus is the 1000 that this setup
        // expects.
        assertEquals(1000, Game.overtakeBonus);

        Driver.freeze();
        Driver.put(500, 0, Game.normalSpeed);
        Driver.game().resume();
        Driver.frames(3);
        // At column 500 the player is past Otto at 470, so the place becomes first.
        assertEquals(1, p.partySlot);

        Driver.freeze();
        Unit.rankParties();
        assertEquals(1, Unit.playerRank);
        // Nine carried points for Otto, used for one ranking only, drop the player to second and
        // leave Otto's sortKey at 14. The value is put back to 0 before the asserts, so the static
        // array holds zeros again.
        MainCanvas.racerPoints[otto.partyIndex] = 9;
        Unit.rankParties();
        MainCanvas.racerPoints[otto.partyIndex] = 0;
        assertEquals(2, Unit.playerRank);
        assertEquals(14, otto.sortKey);
    }
}
