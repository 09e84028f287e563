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
	}

	public static ClassLoader loader() {
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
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
