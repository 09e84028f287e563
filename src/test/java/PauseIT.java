import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * LSK in a match opens the pause menu (state 3) and RSK resumes; an interruption (hideNotify)
 * opens it too; "main menu" asks first, "No" comes back and "Yes" ends the match on the main menu.
 */
public class PauseIT {

	@Test
	public void pauseResumeInterruptAndQuitToTheMenu() {
		Emulator.toMainMenu();
		Match.exhibition(2);
		Match.waitForPlay();
		Emulator.key(Emulator.LSK);
		Emulator.waitFor("GameCanvas", "stage2", 3, 3000);
		assertEquals(2, Emulator.getInt("GameCanvas", "state2"));
		Emulator.key(Emulator.RSK); // resume
		Emulator.waitFor("GameCanvas", "state2", 4, 3000);

		Object canvas = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
		Emulator.invoke(canvas, "hideNotify", new Class[0], new Object[0]);
		Emulator.invoke(canvas, "showNotify", new Class[0], new Object[0]);
		assertEquals(2, Emulator.getInt("GameCanvas", "state2"));
		assertEquals(3, Emulator.getInt("GameCanvas", "stage2"));

		Emulator.sleep(400);
		Emulator.keys(Emulator.DOWN, 5); // "main menu"
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("GameCanvas", "stage2", 124, 3000);
		assertEquals(1, Emulator.getInt("GameCanvas", "difficulty2")); // on "No"
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("GameCanvas", "stage2", 3, 3000);
		Emulator.keys(Emulator.DOWN, 5);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("GameCanvas", "stage2", 124, 3000);
		Emulator.key(Emulator.UP);
		Emulator.key(Emulator.FIRE); // "Yes"
		Emulator.waitFor("GameCanvas", "stage2", 101, 10000);
		assertEquals(2, Emulator.getInt("GameCanvas", "state2"));
	}
}
