import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** The cheat code on the main menu. Each test class runs in its own VM with its own emulator. */
public class CheatIT {

	@Before
	public void mainMenu() {
		Emulator.toMainMenu();
	}

	@Test
	public void cheatCodeOnTheMainMenu() {
		assertEquals(Boolean.FALSE, Emulator.get("GameCanvas", "cheatEnabled"));
		Emulator.key('2');
		Emulator.key('4');
		Emulator.key('4');
		Emulator.key('6');
		Emulator.key('2');
		assertEquals(Boolean.TRUE, Emulator.get("GameCanvas", "cheatEnabled"));
	}
}
