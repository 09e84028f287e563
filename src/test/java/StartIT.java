import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The start: the purchase/demo wrapper first, "Play demo" leads through the loading screens to the main menu. */
public class StartIT {

	@Test
	public void playDemoReachesTheMainMenu() {
		Emulator.start();
		Emulator.waitFor("the wrapper", new Emulator.Condition() {
			public boolean holds() {
				return "SmsWrapperCanvas".equals(Emulator.current());
			}
		}, 10000);
		Emulator.key(Emulator.FIRE); // language: English
		Emulator.waitFor("SmsWrapperCanvas", "currentState", 4, 5000);
		Emulator.key(Emulator.DOWN); // Play demo
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.FIRE); // "demo: 120 seconds" -> next
		Emulator.waitFor("the game", new Emulator.Condition() {
			public boolean holds() {
				return "GameCanvas".equals(Emulator.current());
			}
		}, 10000);
		Emulator.waitFor("GameCanvas", "state2", 9, 30000); // sound question after logo and loading
		Emulator.sleep(500); // a new screen ignores keys for its first frames
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("GameCanvas", "state2", 8, 5000);
		Emulator.sleep(500);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("GameCanvas", "state2", 2, 5000);
		assertEquals(101, Emulator.getInt("GameCanvas", "stage2")); // main menu
	}
}
