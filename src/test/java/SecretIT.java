import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * On team select the locked teams (44..52) are blank and the cursor skips them (right, down); 0,1,3,0 unlocks
 * them for the session, and then a locked team can be picked.
 */
public class SecretIT {

	static int col() {
		return Emulator.getInt("GameCanvas", "cursorCol");
	}

	static int team() {
		byte[][] grid = (byte[][]) Emulator.get("GameCanvas", "boardLayout");
		return grid[Emulator.getInt("GameCanvas", "cursorRow")][col()];
	}

	/** Row 2 of the grid, then right until the cell left of a locked team. */
	static void beforeLockedTeam() {
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.DOWN);
		for (int i = 0; i < 40 && team() != 43; i++) {
			Emulator.key(Emulator.RIGHT);
		}
		assertEquals(43, team());
	}

	/** Puts the cursor on the cell above a team. */
	static void above(int team) {
		byte[][] grid = (byte[][]) Emulator.get("GameCanvas", "boardLayout");
		for (int r = 0; r < grid.length; r++) {
			for (int c = 0; c < grid[r].length; c++) {
				if (grid[r][c] == team) {
					Emulator.set("GameCanvas", "cursorRow", Integer.valueOf(r - 1));
					Emulator.set("GameCanvas", "cursorCol", Integer.valueOf(c));
				}
			}
		}
	}

	@Test
	public void secretCodeUnlocksTeams() {
		Emulator.toMainMenu();
		Match.menuKey(Emulator.FIRE, 103);
		Emulator.sleep(400);
		assertEquals(511, Emulator.getInt("GameCanvas", "keyMask")); // all locked
		beforeLockedTeam();
		Emulator.key(Emulator.RIGHT); // team 44 is locked: the cursor goes to the top row
		assertEquals(0, Emulator.getInt("GameCanvas", "cursorRow"));
		assertTrue(team() != 44);
		above(44);
		Emulator.key(Emulator.DOWN); // down onto a locked team: the cursor stays
		assertTrue(team() < 44 || team() > 52);

		Emulator.key('0');
		Emulator.key('1');
		Emulator.key('3');
		Emulator.key('0');
		assertEquals(0, Emulator.getInt("GameCanvas", "keyMask"));
		assertTrue(((Boolean) Emulator.get("GameCanvas", "secretUnlocked")).booleanValue());
		Emulator.set("GameCanvas", "cursorRow", Integer.valueOf(0));
		Emulator.set("GameCanvas", "cursorCol", Integer.valueOf(0));
		beforeLockedTeam();
		Emulator.key(Emulator.RIGHT);
		assertEquals(44, team());
		Emulator.key(Emulator.FIRE); // home: team 44
		assertEquals(44, ((int[]) Emulator.get("GameCanvas", "selection2"))[0]);
		assertEquals(1, Emulator.getInt("GameCanvas", "selectDepth"));
	}
}
