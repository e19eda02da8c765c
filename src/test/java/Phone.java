import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.microemu.app.Headless;

// Test helper: starts the real MIDlet headless in MicroEmulator and presses its keys as a player does.
public final class Phone {
    /**
     * Negative key codes as the emulated device reports its game and soft keys.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static boolean started;

    private Phone() {
    }

    /** Starts the MIDlet once per test JVM and waits for its first menu (the language choice or the main menu). */
    public static synchronized MainCanvas start() {
        // One emulator per JVM; later calls only wait for a menu.
        if (!started) {
            started = true;
            Thread t = new Thread(new Runnable() {
                public void run() {
                    // The record stores live in memory, so they outlast restart() but not the JVM.
                    Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                            "--propertiesjad", "target/racer.jad", "GMIDlet"});
                }
            });
            // A daemon thread, so the test JVM can exit while the emulator still runs.
            t.setDaemon(true);
            t.start();
        }
        return awaitMenu(null);
    }

    /** Starts the MIDlet again over the same record stores, as the phone does at the next start. */
    public static MainCanvas restart() throws Exception {
        MainCanvas old = MainCanvas.instance;
        // The static display is cleared before startApp runs again over the same MIDlet.
        Field display = GMIDlet.class.getDeclaredField("display");
        display.setAccessible(true);
        display.set(null, null);
        final GMIDlet midlet = MainCanvas.midlet;
        // startApp runs on its own thread while the test waits for the new canvas.
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    midlet.startApp();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return awaitMenu(old);
    }

    private static MainCanvas awaitMenu(final MainCanvas old) {
        waitFor(new Check() {
            public boolean ok() {
                MainCanvas c = MainCanvas.instance;
                // Ready once a new canvas shows a screen whose focus is a command (type 0).
                return c != null && c != old && c.currentScreen != null && c.currentScreen.focused != null
                        && c.currentScreen.focused.type == 0;
            }
        }, 30000);
        return MainCanvas.instance;
    }

    /** From the first start's language question to the main menu, keeping the first language. */
    public static MainCanvas toMainMenu() {
        MainCanvas c = start();
        // The first start shows the language choice; the right soft key keeps the offered
        // language.
        if (c.currentScreen != c.mainMenu) {
            press(SOFT_RIGHT);
        }
        return c;
    }

    /** Main menu, Play, Quick race (or Championship), first car, first track: waits for the race to run. */
    public static Game race(boolean championship) {
        MainCanvas c = toMainMenu();
        press(FIRE);
        if (championship) {
            press(DOWN);
        }
        // Fire three times takes the first entry of each screen in turn.
        press(FIRE, FIRE, FIRE);
        waitFor(new Check() {
            public boolean ok() {
                Game g = MainCanvas.playScreen;
                return g != null && Game.player != null && g.scrollColumn > 0;
            }
        }, 30000);
        return MainCanvas.playScreen;
    }

    public interface Check {
        boolean ok();
    }

    public static boolean waitFor(Check c, long ms) {
        long end = System.currentTimeMillis() + ms;
        // Polls every 20 ms and returns false rather than throwing on timeout.
        while (System.currentTimeMillis() < end) {
            if (c.ok()) {
                return true;
            }
            pause(20);
        }
        // One more check, so a condition met right at the deadline still counts.
        return c.ok();
    }

    public static void press(int... keys) {
        for (int k : keys) {
            MainCanvas.instance.keyPressed(k);
            MainCanvas.instance.keyReleased(k);
            // The gap gives the game thread time to handle each key.
            pause(40);
        }
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The texts of the current screen's entries, as the player reads them. */
    public static List<String> lines() {
        List<String> out = new ArrayList<String>();
        ItemList l = MainCanvas.instance.currentScreen;
        for (int i = 0; l != null && i < l.items.size(); i++) {
            Item it = (Item) l.items.elementAt(i);
            if (it.textIds != null) {
                // An option shows its chosen alternative, capped at the last one.
                out.add(MainCanvas.texts[it.textIds[Math.min(it.selection, it.textIds.length - 1)]]);
            } else if (it.value instanceof String) {
                out.add((String) it.value);
            } else if (it.value instanceof String[]) {
                String[] s = (String[]) it.value;
                // Two-part entries are joined with a space, for example "Coins 150".
                out.add(s[0] + " " + s[1]);
            }
        }
        return out;
    }

    /** A field the game keeps private, read as the screens do. */
    public static Object field(Object owner, String name) throws Exception {
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // Given a Class, the field is read as a static one.
        return f.get(owner instanceof Class ? null : owner);
    }
}
