import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** More games: the promotion opens from the main menu; choosing an entry requests its URL and exits. Each test class runs in its own VM with its own emulator. */
public class MoreGamesIT {

	@Before
	public void mainMenu() {
		Emulator.toMainMenu();
	}

	@Test
	public void moreGamesRequestsTheChosenGame() {
		Emulator.keys(Emulator.DOWN, 3);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("GameCanvas", "stage2", 132, 3000);
		Emulator.sleep(6000); // the promotion loads its archive
		assertTrue(Emulator.get("PromoScreen", "categoryName") == null);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("the MIDlet to exit", new Emulator.Condition() {
			public boolean holds() {
				return Emulator.exited();
			}
		}, 3000);
		assertEquals("http://localhost/game1", Emulator.get("PromoScreen", "categoryName"));
	}
}
