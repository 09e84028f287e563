import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A league (32 teams in two divisions of 16): round 1 is played (won) and every fixture of the
 * round counts once in the table; the season is then shortened to its end, where the last two of
 * the first division and the top two of the second change places (here the player's side too, with
 * 123 telling relegation or promotion), and the next season starts with the table cleared.
 */
public class LeagueIT {

	@Test
	public void seasonPlaysAndEnds() throws Exception {
		Competition.toMainMenu();
		Competition.start(true, 0);
		int me = Emulator.getInt("GameCanvas", "cursorValue");
		byte[][] grid = (byte[][]) Emulator.get("GameCanvas", "cellGrid");
		Competition.toLineup();
		Competition.playMatch(3);
		assertEquals(115, Competition.stage());
		assertEquals(3, grid[me][1]); // points
		assertEquals(1, grid[me][2]); // won
		int results = 0;
		for (int i = 0; i < 32; i++) {
			results += grid[i][2] + grid[i][3] + grid[i][4];
		}
		assertEquals(32, results); // 16 fixtures, each counted once for both teams
		Match.menuKey(Emulator.FIRE, 114);
		assertEquals(3, Competition.record("cl_sav3")[3 + 8 * me + 1]);

		for (int i = 0; i < 16; i++) {
			grid[(me & 16) + i][1] = (byte) (me < 16 ? 50 : 0);
		}
		grid[me][1] = 25; // the player's side last of the first division, or top of the second
		Emulator.set("GameCanvas", "stage", Integer.valueOf(15)); // the last round played
		byte[] before = (byte[]) ((byte[]) Emulator.get("GameCanvas", "altTable")).clone();
		Emulator.sleep(400);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("the season's end", new Emulator.Condition() {
			public boolean holds() {
				return Competition.stage() == 113 || Competition.stage() == 123;
			}
		}, 5000);
		byte[] rank = (byte[]) Emulator.get("GameCanvas", "flagBytes");
		byte[] after = (byte[]) Emulator.get("GameCanvas", "altTable");
		assertEquals(before[rank[17]], after[rank[14]]); // promoted
		assertEquals(before[rank[16]], after[rank[15]]);
		assertEquals(before[rank[14]], after[rank[17]]); // relegated
		assertEquals(before[rank[15]], after[rank[16]]);
		assertEquals(before[me], after[Emulator.getInt("GameCanvas", "cursorValue")]); // the player's side moved ...
		assertEquals(me < 16 ? -1 : 2, Emulator.getInt("GameCanvas", "selectOffset")); // ... and 123 says which way
		assertEquals(123, Competition.stage());
		assertEquals(0, Emulator.getInt("GameCanvas", "stage")); // a new season ...
		for (int i = 0; i < 32; i++) {
			assertEquals(0, grid[i][1] + grid[i][2] + grid[i][3] + grid[i][4]); // ... on an empty table
		}
	}
}
