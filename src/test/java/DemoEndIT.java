import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** When the demo time runs out, the wrapper comes back over the game in its "demo over" state. */
public class DemoEndIT {

	@Test
	public void demoTimeUpBringsTheWrapperBack() {
		Emulator.toMainMenu();
		// The JAD's demo time is two minutes; the timer that the wrapper started is restarted shorter.
		Emulator.call("DemoTimer", "start", new Class[] { long.class }, new Object[] { new Long(300) });
		Emulator.waitFor("the wrapper", new Emulator.Condition() {
			public boolean holds() {
				return "SmsWrapperCanvas".equals(Emulator.current());
			}
		}, 5000);
		Emulator.waitFor("SmsWrapperCanvas", "currentState", 10, 3000);
		Emulator.sleep(500);
		assertTrue(Emulator.get("SmsWrapperCanvas", "fontImages") != null); // it can draw its menu
		assertEquals(Boolean.FALSE, Emulator.call("SmsWrapperCanvas", "isUnlockedStored", new Class[0], new Object[0]));
	}
}
