import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Cup 1 shortened to its last group round, which is lost 0:3, so the player ends third or
 * fourth of the group: the results and the final group table (126) lead to 112, and OK to the main
 * menu. The cup started next begins with an empty table.
 */
public class CupOutIT {

	@Test
	public void lostCupEndsOut() throws Exception {
		Competition.toMainMenu();
		Competition.start(false, 1);
		Emulator.set("GameCanvas", "stage", Integer.valueOf(2)); // the last group round
		Competition.toLineup();
		Competition.playMatch(-3);
		Match.menuKey(Emulator.FIRE, 126); // results -> final group table
		Match.menuKey(Emulator.FIRE, 112); // out
		Match.menuKey(Emulator.FIRE, 101);

		Competition.start(false, 0); // another cup
		byte[][] grid = (byte[][]) Emulator.get("GameCanvas", "cellGrid");
		for (int i = 0; i < 32; i++) {
			assertEquals(0, grid[i][1] + grid[i][2] + grid[i][3] + grid[i][4]);
		}
	}
}
