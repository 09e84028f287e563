import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** Quit from the main menu, with its confirmation. Each test class runs in its own VM with its own emulator. */
public class QuitIT {

	@Before
	public void mainMenu() {
		Emulator.toMainMenu();
	}

	@Test
	public void quitAsksFirstAndDefaultsToNo() {
		Emulator.keys(Emulator.DOWN, 6);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("GameCanvas", "stage2", 124, 3000);
		assertEquals(1, Emulator.getInt("GameCanvas", "difficulty2")); // the cursor starts on "No"
		assertEquals(Boolean.TRUE, Emulator.get("GameCanvas", "running"));
		Emulator.key(Emulator.UP);
		Emulator.key(Emulator.FIRE); // "Yes"
		Emulator.waitFor("the MIDlet to exit", new Emulator.Condition() {
			public boolean holds() {
				return Emulator.exited();
			}
		}, 3000);
		assertEquals(Boolean.FALSE, Emulator.get("GameCanvas", "running"));
	}
}
