import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet from the built JAR in MicroEmulator without a window, as the start command does:
 * the MIDlet's own class loader, its JAD, a 352x416 screen and memory record stores. Keys go in as
 * the emulator's key events; state is read from the MIDlet's classes by name.
 */
public class Emulator {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

	public static void start() {
		Headless.main(new String[] { "--resizableDevice", "352", "416", "--appclasspath", "target/GloftRF08.jar",
				"--propertiesjad", "target/GloftRF08.jad", "GloftRF08" });
		waitFor("the MIDlet", new Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != null;
			}
		}, 10000);
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	/** The MIDlet that start() ran; its classes stay readable after it exits. */
	private static MIDlet midlet;

	/** Whether the MIDlet has exited (the emulator then runs another). */
	public static boolean exited() {
		return MIDletBridge.getCurrentMIDlet() != midlet;
	}

	/** Starts the MIDlet and stops in the wrapper's main menu (after the language). */
	public static void toWrapperMenu() {
		start();
		waitFor("the wrapper", new Condition() {
			public boolean holds() {
				return "SmsWrapperCanvas".equals(current());
			}
		}, 10000);
		key(FIRE); // language: English
		waitFor("SmsWrapperCanvas", "currentState", 4, 5000);
	}

	/** Starts the MIDlet, plays the demo from the wrapper and answers the start screens. */
	public static void toMainMenu() {
		toWrapperMenu();
		toGame();
	}

	/** As toMainMenu, with the game unlocked from test code first (rmsUnlocked), so no demo time runs. */
	public static void toMainMenuUnlocked() {
		toWrapperMenu();
		try {
			javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("rmsUnlocked", true);
			rs.addRecord(new byte[] { '1' }, 0, 1);
			rs.closeRecordStore();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		toGame();
	}

	private static void toGame() {
		key(DOWN); // Play demo
		key(FIRE);
		key(FIRE); // "demo: 120 seconds" -> next
		waitFor("the game", new Condition() {
			public boolean holds() {
				return "GameCanvas".equals(current());
			}
		}, 10000);
		waitFor("GameCanvas", "state2", 9, 30000); // sound question after logo and loading
		sleep(500); // a new screen ignores keys for its first frames
		key(FIRE);
		waitFor("GameCanvas", "state2", 8, 5000);
		sleep(500);
		key(FIRE);
		waitFor("GameCanvas", "state2", 2, 5000);
		waitFor("GameCanvas", "stage2", 101, 5000);
		sleep(600);
	}

	/** Presses a key n times. */
	public static void keys(int code, int n) {
		for (int i = 0; i < n; i++) {
			key(code);
		}
	}

	public static ClassLoader loader() {
		return midlet.getClass().getClassLoader();
	}

	private static Field field(String cls, String name) throws Exception {
		Field f = Class.forName(cls, false, loader()).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	public static Object get(String cls, String name) {
		try {
			return field(cls, name).get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static int getInt(String cls, String name) {
		return ((Number) get(cls, name)).intValue();
	}

	public static void set(String cls, String name, Object value) {
		try {
			field(cls, name).set(null, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static Object call(String cls, String name, Class[] types, Object[] args) {
		try {
			Method m = Class.forName(cls, false, loader()).getDeclaredMethod(name, types);
			m.setAccessible(true);
			return m.invoke(null, args);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static Object invoke(Object target, String name, Class[] types, Object[] args) {
		try {
			Method m = target.getClass().getDeclaredMethod(name, types);
			m.setAccessible(true);
			return m.invoke(target, args);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Chooses a soft-key command of the current screen, as the emulator does for the soft keys. */
	public static void command(Object command) {
		DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
		da.commandAction((javax.microedition.lcdui.Command) command, da.getCurrent());
		sleep(250);
	}

	public static String current() {
		DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
		return da.getCurrent() == null ? null : da.getCurrent().getClass().getName();
	}

	/** Presses and releases a key, holding it for a few game frames. */
	public static void key(int code) {
		DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
		da.keyPressed(code);
		sleep(250);
		da.keyReleased(code);
		sleep(250);
	}

	public interface Condition {
		boolean holds();
	}

	public static void waitFor(String what, Condition c, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(50);
		}
	}

	/** Waits until a static int field of a MIDlet class has the value. */
	public static void waitFor(final String cls, final String name, final int value, long ms) {
		waitFor(cls + "." + name + " == " + value, new Condition() {
			public boolean holds() {
				return getInt(cls, name) == value;
			}
		}, ms);
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
