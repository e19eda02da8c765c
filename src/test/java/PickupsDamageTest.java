/*
 * Drives one race on /l0 by placing the car just before each track object and letting it pass,
 * then checks the counter that object changes. The objects are rock, repair, nitro, coins, the
 * trick stretch, the ramp with air coins, a missed coin pair and a barrel. All steps share one
 * Game and run in rising column order. The last hit takes health to 0 and must end the race with
 * the wreck message and the results screen.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Track objects of /l0 (coin, repair, nitro, rock, barrel, trick flags, ramp and air coins), damage tiers of the layer mask, health 0.
public class PickupsDamageTest {
    @Test
    public void trackObjectsChangeTheCountsAndHealth() {
        final Game g = Phone.race(false);
        final Unit p = Game.player;
        int v = Game.normalSpeed, full = p.layerMask, coins = Game.coins;

        // Lateral -24 matches the rock at column 120 in DataGen.OBJECTS, whose byte -16 scaled by
        // 6/4 gives -24 px.
        Driver.place(110, -24, v);
        Driver.pass(125);
        assertEquals(100 - Game.hitDamage, g.health);
        assertEquals(full, p.layerMask);

        g.setHealth(50);
        int half = p.layerMask;
        // Health alone changes layerMask here, so the damage tier follows health before any object
        // is touched.
        assertNotEquals(full, half);
        Driver.place(140, 24, v);
        Driver.pass(155);
        // The repair at column 150 has byte 16, which is 24 px, and it lifts health from 50 to 66.
        assertEquals(66, g.health);
        assertNotEquals(full, p.layerMask);
        assertNotEquals(half, p.layerMask);

        int charges = g.boostCharges;
        Driver.place(170, -24, v);
        Driver.pass(185);
        assertEquals(charges + 1, g.boostCharges);

        Driver.place(210, 24, v);
        Driver.pass(245);
        // The three coins at columns 220, 230 and 240 share byte 16 (24 px), so 150 means 50 coins
        // each.
        assertEquals(coins + 150, Game.coins);

        int health = g.health;
        Driver.place(350, 0, v);
        Driver.pass(425);
        assertEquals(1500, Game.trickBonus);
        assertTrue(g.health < health);

        Driver.place(470, 0, v);
        Driver.pass(530);
        // The earlier total was coins + 150, so the three air coins after the ramp add 300 between
        // them.
        assertEquals(coins + 450, Game.coins);
        assertEquals(4500, Game.airCoinBonus);
        // DataGen.raceCar builds animations 6 and 7 as the jumps, so mode below 6 waits for the
        // car to leave them.
        assertTrue(Driver.until(() -> p.mode < 6));

        Driver.place(750, 24, v);
        Driver.pass(775);
        // The coins at 760 and 770 use byte -8, which is -12 px, so passing at 24 collects
        // neither.
        assertEquals(coins + 450, Game.coins);

        // With health equal to one hit, the barrel at 900 (byte -16, -24 px) is enough to wreck
        // the car.
        g.setHealth(Game.hitDamage);
        Driver.place(890, -24, v);
        assertTrue(Driver.until(() -> g.messageLines != null));
        assertEquals(MainCanvas.messages[0], String.join(" ", g.messageLines));
        assertTrue(Driver.until(() -> MainCanvas.playScreen == null));
        assertTrue(Phone.lines().contains("Coins " + (coins + 450)));
    }
}
