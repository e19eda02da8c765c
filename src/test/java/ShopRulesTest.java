/*
 * Reaches the shop with the second car through a key sequence that leaves 15600 coins, then buys
 * and sells levels of the first stat. Each RIGHT buys one level for 600 coins while paid plus base
 * stays at most 5, and each LEFT sells back one paid level for 600. LEFT with no paid levels
 * changes nothing, and 599 coins buy nothing.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// The upgrade shop sells levels at 600 coins up to 5 per stat, buys back only paid levels, never on credit.
public class ShopRulesTest {
    static void check(int coins, int base, int paid) {
        assertEquals(coins, Game.coins);
        // Paid levels sit in the high nibble, so base 2 with 3 paid is (3 << 4) + 2 = 50.
        assertEquals((paid << 4) + base, Game.upgradeLevels[4]);
    }

    @Test
    public void buyAndSell() {
        MainCanvas c = Phone.toMainMenu();
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE, '#', '6', '1', '*', Phone.FIRE);
        assertSame(c.shopScreen, c.currentScreen);
        assertEquals(1, MainCanvas.selectedCar);
        check(15600, 2, 0);
        Phone.press(Phone.LEFT);
        check(15600, 2, 0);
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        // Three buys cost 3 × 600 = 1800, from 15600 down to 13800, and base 2 plus 3 reaches the
        // limit of 5.
        check(13800, 2, 3);
        Phone.press(Phone.RIGHT);
        check(13800, 2, 3);
        Phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT);
        check(15600, 2, 0);
        Game.coins = 599;
        Phone.press(Phone.RIGHT);
        check(599, 2, 0);
        Game.coins = 600;
        Phone.press(Phone.RIGHT);
        check(0, 2, 1);
    }
}
