import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/**
 * A cup is saved in cl_sav0 on each table (114). "Continue" with nothing saved does nothing;
 * after a round and a way out to the main menu, the competition in memory is wiped (a restart) and
 * "continue" loads it back from the record into the table of the next round.
 */
public class ResumeIT {

	@Test
	public void cupIsSavedAndContinued() throws Exception {
		Competition.toMainMenu();
		Competition.toCompetition(false, 0);
		Match.menuKey(Emulator.DOWN, 110);
		Emulator.key(Emulator.FIRE); // continue: no saved cup
		Emulator.sleep(400);
		assertEquals(110, Competition.stage());
		Match.menuKey(Emulator.RSK, 129);
		Match.menuKey(Emulator.RSK, 137);
		Match.menuKey(Emulator.RSK, 101);

		Competition.start(false, 0);
		Competition.toLineup();
		Competition.playMatch(2);
		Match.menuKey(Emulator.FIRE, 114); // round results
		byte[] saved = Competition.record("cl_sav0");
		assertEquals(426, saved.length);
		assertEquals(1, saved[0]); // round
		int me = saved[1];
		byte[][] grid = (byte[][]) Emulator.get("GameCanvas", "cellGrid");
		byte[] row = (byte[]) grid[me].clone();
		assertEquals(3, row[1]); // points for the win
		Match.menuKey(Emulator.RSK, 101);

		for (int i = 0; i < grid.length; i++) {
			java.util.Arrays.fill(grid[i], (byte) 0);
		}
		java.util.Arrays.fill((byte[]) Emulator.get("GameCanvas", "altTable"), (byte) 0);
		Emulator.set("GameCanvas", "stage", Integer.valueOf(0));
		Emulator.set("GameCanvas", "cursorValue", Integer.valueOf(0));
		Competition.toCompetition(false, 0);
		Match.menuKey(Emulator.DOWN, 110);
		Match.menuKey(Emulator.FIRE, 114); // continue
		assertEquals(1, Emulator.getInt("GameCanvas", "stage"));
		assertEquals(me, Emulator.getInt("GameCanvas", "cursorValue"));
		assertArrayEquals(row, grid[me]);
		assertEquals(saved[293 + me], ((byte[]) Emulator.get("GameCanvas", "altTable"))[me]);
	}
}
