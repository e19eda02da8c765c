/*
 * Wraps the MicroEmulator device in a dynamic proxy that records each vibrate argument and
 * forwards every call to the real device. It then races on the default track past column 140, by
 * which point the car has been hit. With vibration on, one vibration of 100 is recorded. Vibration
 * is then switched off in the pause menu's settings and a new race started; a hit there must add
 * nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

// Race music through the phone's media player; a crash vibrates the phone only while vibration is on.
public class SoundVibrationTest {
    @Test
    public void crashVibratesOnlyWhileVibrationIsOn() throws Exception {
        Phone.toMainMenu();
        final List<Object> vibrations = new Vector<Object>();
        final Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("vibrate")) {
                            vibrations.add(args[0]);
                        }
                        // Every call, vibrate included, still reaches the real device, so the
                        // emulator goes on working under the proxy.
                        return m.invoke(device, args);
                    }
                }));
        final Game race = Phone.race(false);
        boolean music = Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return StartTest.music(1);
            }
        }, 5000);
        // Column 140 is past the rock at column 120, and the health check after it confirms a hit
        // happened.
        assertTrue(Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return race.scrollColumn > 140;
            }
        }, 30000));
        assertTrue(race.health < 100);
        assertEquals(Arrays.<Object>asList(100), vibrations);

        // The left soft key pauses the race; the next presses open settings, move to vibration and
        // switch it off, leaving sound On.
        Phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.RIGHT);
        assertEquals(Arrays.asList("On", "Off"), Phone.lines());
        Phone.press(Phone.SOFT_RIGHT, Phone.UP, Phone.FIRE);
        // The wait accepts only a Game other than the first, so it proves a new race started and
        // passed column 140.
        assertTrue(Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                Game again = MainCanvas.playScreen;
                return again != race && again != null && again.scrollColumn > 140;
            }
        }, 30000));
        assertTrue(MainCanvas.playScreen.health < 100);
        assertEquals(1, vibrations.size());
        assertTrue("race music", music);
    }
}
