/*
 * Starts the MIDlet while a watcher thread polls MainCanvas every 5 ms. It records each splash
 * state the first time it is seen (-2 with a logo, -3 with a splash image) and each change of the
 * progress bar's animation value. The test then checks the splash order, that the bar rises in
 * small steps and ends full, the main menu lines and that the menu music plays. Last, it stops the
 * player from outside and expects a closed player and the music playing again after a trip to the
 * shop and back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import javax.microedition.media.Player;
import org.junit.Test;

// Logo and brand splashes, the loading bar filling, the main menu and its music.
public class StartTest {
    @Test
    public void startShowsSplashesAndLoadingBarThenMainMenuWithMusic() throws Exception {
        final List<String> splashes = new ArrayList<String>();
        final List<Integer> bar = new ArrayList<Integer>();
        final boolean[] done = {false};
        Thread watch = new Thread(new Runnable() {
            public void run() {
                while (!done[0]) {
                    MainCanvas c = MainCanvas.instance;
                    try {
                        // screenState is private and is read by reflection; while
                        // MainCanvas.instance is null the state counts as 0, which matches neither
                        // splash.
                        int state = c == null ? 0 : (Integer) Phone.field(c, "screenState");
                        String s = state == -2 && c.logoImage != null ? "logo"
                                : state == -3 && Phone.field(c, "splashImage") != null ? "brand" : null;
                        // Each splash name is added once, so the list holds the order in which the
                        // splashes first appeared.
                        if (s != null && !splashes.contains(s)) {
                            splashes.add(s);
                        }
                        Overlay b = MainCanvas.progressBar;
                        // A value is added only when it differs from the last one, so the list
                        // holds the distinct steps in the order they were seen.
                        if (b != null && b.animations != null && (bar.isEmpty() || bar.get(bar.size() - 1) != b.animations[0][1])) {
                            bar.add(b.animations[0][1]);
                        }
                    } catch (Exception e) {
                        // Reflection errors are rethrown unchecked and end the watcher loop.
                        throw new RuntimeException(e);
                    }
                    Phone.pause(5);
                }
            }
        });
        watch.start();
        Phone.start();
        done[0] = true;
        // join waits for the watcher's last poll, so the lists are complete before they are read.
        watch.join();
        assertEquals(Arrays.asList("logo", "brand"), splashes);
        int rising = 0;
        // The count stops at the first value that does not rise or is 10 or more. For example, [0,
        // 2, 5, 7, 9, 14] gives 4, and its first value 0 and maximum 14 also pass the checks
        // below.
        for (int i = 1; i < bar.size() && bar.get(i) > bar.get(i - 1) && bar.get(i) < 10; i++) {
            rising++;
        }
        assertTrue("bar " + bar, bar.get(0) <= 1 && rising >= 4 && Collections.max(bar) >= 13);
        Phone.toMainMenu();
        assertEquals(Arrays.asList("Play", "Settings", "Help", "About", "Exit"), Phone.lines());
        assertTrue("menu music", Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return music(0);
            }
        }, 10000));

        Player stopped = (Player) Phone.field(GMIDlet.class, "player");
        // The player is stopped behind GMIDlet's back to simulate the phone stopping the music.
        stopped.stop();
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.SOFT_RIGHT);
        assertEquals("the phone stopped the music; back from the shop, the main menu plays it anew", Player.CLOSED, stopped.getState());
        assertTrue(music(0));
    }

    /**
     * A slot counts as playing only when it is the current sound and GMIDlet's private player
     * exists in the STARTED state.
     */
    static boolean music(int slot) {
        try {
            Player p = (Player) Phone.field(GMIDlet.class, "player");
            return GMIDlet.currentSound == slot && p != null && p.getState() == Player.STARTED;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
