import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The purchase/demo wrapper: buying by SMS fails here and a wrong unlock code is refused, so the game stays a demo. */
public class WrapperIT {

	private static Object record(String name) {
		return Emulator.call("SmsWrapperCanvas", "readRecord", new Class[] { String.class }, new Object[] { name });
	}

	private static boolean granted() {
		return ((Boolean) Emulator.call("SmsWrapperCanvas", "isAccessGranted", new Class[0], new Object[0])).booleanValue();
	}

	@Test
	public void buyingBySmsFailsAndAWrongCodeIsRefused() {
		Emulator.toWrapperMenu();
		Emulator.key(Emulator.FIRE); // Buy
		Emulator.waitFor("SmsWrapperCanvas", "currentState", 1, 3000); // country
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("SmsWrapperCanvas", "currentState", 5, 3000); // price: Send
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("SmsWrapperCanvas", "currentState", 20, 3000); // confirm
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("SmsWrapperCanvas", "currentState", 9, 10000); // sending failed: retry or exit
		assertFalse("1".equals(record("rmsSMS")));
		assertFalse(granted());

		// As after a sent SMS: the wrapper starts again and offers the unlock code.
		Emulator.call("SmsWrapperCanvas", "writeRecord", new Class[] { String.class, String.class }, new Object[] { "rmsSMS", "1" });
		Emulator.call("SmsWrapperCanvas", "writeRecord", new Class[] { String.class, String.class }, new Object[] { "rmsCode", "1234" });
		Object wrapper = Emulator.get("SmsWrapperCanvas", "instance");
		Emulator.invoke(wrapper, "setState", new Class[] { int.class, int.class }, new Object[] { new Integer(0), new Integer(0) });
		((javax.microedition.lcdui.Canvas) wrapper).repaint();
		Emulator.waitFor("SmsWrapperCanvas", "currentState", 2, 3000); // language
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("SmsWrapperCanvas", "currentState", 4, 3000);
		Emulator.key(Emulator.FIRE); // Enter code
		Emulator.waitFor("SmsWrapperCanvas", "currentState", 11, 3000);
		Emulator.keys('1', 5);
		Emulator.command(Emulator.get("SmsWrapperCanvas", "selectCommand"));
		Emulator.waitFor("SmsWrapperCanvas", "currentState", 15, 3000); // wrong code: retry or exit
		assertFalse("1".equals(record("rmsUnlocked")));
		assertFalse(granted());
	}
}
