import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J16: the results after a short exhibition (106): the goal list scrolls, * shows the player
 * ratings, right switches to the other side, * goes back to the list and OK leaves for the menu.
 */
public class ResultsIT {

	@Test
	public void resultsRatingsAndSides() {
		Emulator.toMainMenu();
		Match.exhibition(2);
		Emulator.set("GameCanvas", "timeLeft", Integer.valueOf(3000)); // 90 minutes in 3 s of play
		Match.waitForPlay();
		Match.ballInGoal(true);
		Match.leaveReplay();
		for (int i = 0; i < 100 && Emulator.getInt("GameCanvas", "stage2") != 106; i++) {
			Emulator.key(i % 4 == 0 ? Emulator.FIRE : Emulator.RIGHT); // play on
		}
		Emulator.waitFor("GameCanvas", "stage2", 106, 10000);
		Emulator.sleep(500);
		int y = Emulator.getInt("GameCanvas", "scrollY");
		Emulator.sleep(300);
		assertTrue(Emulator.getInt("GameCanvas", "scrollY") != y); // the list scrolls
		Match.shot("/tmp/r_list.png");

		Emulator.key('*');
		assertEquals(Boolean.TRUE, Emulator.get("GameCanvas", "cursorVisible"));
		assertEquals(0, Emulator.getInt("GameCanvas", "currentSide"));
		Object[] units = (Object[]) Match.field(Emulator.get("GameState", "away"), "units");
		int rating = ((Integer) Match.field(units[1], "rating")).intValue(); // from the match, 3..10
		assertTrue(rating >= 3 && rating <= 10);
		Emulator.key(Emulator.RIGHT);
		assertEquals(1, Emulator.getInt("GameCanvas", "currentSide"));
		Match.shot("/tmp/r_ratings.png");
		Emulator.key('*');
		assertEquals(Boolean.FALSE, Emulator.get("GameCanvas", "cursorVisible"));

		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("GameCanvas", "stage2", 101, 10000);
	}
}
