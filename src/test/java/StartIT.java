import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The start: the purchase/demo wrapper first, "Play demo" leads through the loading screens to the main menu. */
public class StartIT {

	@Test
	public void playDemoReachesTheMainMenu() {
		Emulator.toMainMenu();
		assertEquals("GameCanvas", Emulator.current());
		assertEquals(2, Emulator.getInt("GameCanvas", "state2"));
		assertEquals(101, Emulator.getInt("GameCanvas", "stage2")); // main menu
	}
}
