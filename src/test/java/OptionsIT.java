import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** Options: vibration and backlight are stored in game_sav and read back at the next start. Each test class runs in its own VM with its own emulator. */
public class OptionsIT {

	@Before
	public void mainMenu() {
		Emulator.toMainMenu();
	}

	@Test
	public void optionsAreStoredInTheSaveAndReadBack() {
		Emulator.keys(Emulator.DOWN, 4);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("GameCanvas", "stage2", 120, 3000);
		Emulator.key(Emulator.RIGHT); // vibration on
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.RIGHT); // backlight on
		assertEquals(Boolean.TRUE, Emulator.get("GameCanvas", "canRetreatA"));
		assertEquals(Boolean.TRUE, Emulator.get("GameCanvas", "hasPreview"));
		Emulator.key(Emulator.RSK); // back, saving game_sav
		Emulator.waitFor("GameCanvas", "stage2", 101, 3000);
		// As at the next start: the settings come back from game_sav.
		Emulator.set("GameCanvas", "canRetreatA", Boolean.FALSE);
		Emulator.set("GameCanvas", "hasPreview", Boolean.FALSE);
		Emulator.call("GameCanvas", "writeSave", new Class[] { boolean.class }, new Object[] { Boolean.FALSE });
		assertEquals(Boolean.TRUE, Emulator.get("GameCanvas", "canRetreatA"));
		assertEquals(Boolean.TRUE, Emulator.get("GameCanvas", "hasPreview"));
	}
}
