import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J10: main menu row 2 opens training (131); drill 1 loads as state 6 and its rules start at once:
 * the first step (23, dribbling) shows its hint (v3 text 340, here 308) and holds the drill until
 * LSK; RSK leaves the drill back to the training menu.
 */
public class TrainingIT {

	@Test
	public void drillShowsItsHintAndRskReturnsToTraining() {
		Emulator.toMainMenu();
		Emulator.keys(Emulator.DOWN, 2);
		Match.menuKey(Emulator.FIRE, 131);
		Emulator.sleep(400);
		Emulator.key(Emulator.DOWN); // drill 1
		Emulator.key(Emulator.FIRE);
		Match.kickOff();
		assertEquals(6, Emulator.getInt("GameCanvas", "lastDepth"));
		assertEquals(1, Emulator.getInt("GameState", "drillSide"));
		Emulator.waitFor("GameState", "tutorialStep", 23, 3000);
		assertEquals(308, Emulator.getInt("GameState", "hintId"));
		Emulator.sleep(300);
		assertTrue(((Boolean) Emulator.get("GameState", "paused")).booleanValue());
		Emulator.key(Emulator.LSK); // the hint closes and the drill runs
		assertFalse(((Boolean) Emulator.get("GameState", "paused")).booleanValue());
		assertEquals(23, Emulator.getInt("GameState", "tutorialStep"));
		Emulator.key(Emulator.RSK);
		Emulator.waitFor("GameCanvas", "stage2", 131, 20000);
		Emulator.waitFor("GameCanvas", "state2", 2, 5000);
	}
}
