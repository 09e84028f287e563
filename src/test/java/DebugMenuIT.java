import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The code 2,4,4,6,2 on the main menu turns cheat mode on; then RSK in a match opens the debug
 * menu, RSK closes it, 9 in it gives home a goal kick (event 4) that a home player takes, and 5 in it
 * ends the match on the results.
 */
public class DebugMenuIT {

	@Test
	public void debugMenuEndsTheMatch() {
		Emulator.toMainMenu();
		assertEquals(Boolean.FALSE, Emulator.get("GameCanvas", "cheatEnabled"));
		Emulator.key('2');
		Emulator.key('4');
		Emulator.key('4');
		Emulator.key('6');
		Emulator.key('2');
		assertEquals(Boolean.TRUE, Emulator.get("GameCanvas", "cheatEnabled"));
		Emulator.keys(Emulator.DOWN, 2); // the code's two 2s moved the cursor up: back to row 0
		Match.exhibition(2);
		Match.waitForPlay();
		Emulator.key(Emulator.RSK);
		assertEquals(Boolean.TRUE, Emulator.get("GameCanvas", "menuOpen"));
		Emulator.key(Emulator.RSK);
		assertEquals(Boolean.FALSE, Emulator.get("GameCanvas", "menuOpen"));
		Emulator.key(Emulator.RSK);
		Emulator.key('9'); // a goal kick for home: a home player takes it on the spot
		Emulator.waitFor("the kick taken", new Emulator.Condition() {
			public boolean holds() {
				Object carrier = Emulator.get("Unit", "ballCarrier");
				return carrier != null && Match.field(carrier, "unitData") == Emulator.get("GameState", "home")
						&& Emulator.getInt("GameState", "mode") == 0;
			}
		}, 10000);
		Emulator.key(Emulator.RSK);
		Emulator.key(Emulator.FIRE); // both sides under the keys; the match ends
		Emulator.waitFor("GameCanvas", "stage2", 106, 10000);
		assertEquals(3, Emulator.getInt("GameCanvas", "extraFlag")); // one more match finished
	}
}
