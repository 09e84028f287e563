import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Cup 2 (16 teams): the draw, three group matches, then quarter-final, semi-final and final,
 * each won; the other pairings are simulated. The bracket carries the player's slot to the
 * winner's place, 113 shows the trophy and unlocks the first locked team (44, kept in
 * lockinfo and offered by team select), and game_sav and cl_sav1 record it; "continue" then
 * refuses the finished cup.
 */
public class CupIT {

	static boolean locked(int team) {
		return ((Boolean) Emulator.call("GameCanvas", "isLocked", new Class[] { int.class },
				new Object[] { Integer.valueOf(team) })).booleanValue();
	}

	@Test
	public void cupIsWon() throws Exception {
		Competition.toMainMenu();
		Competition.start(false, 1, true);
		assertArrayEquals(new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 1 }, Competition.record("lockinfo"));
		int me = Emulator.getInt("GameCanvas", "cursorValue");
		assertEquals(1, me % 2);
		int team = ((byte[]) Emulator.get("GameCanvas", "altTable"))[me];
		for (int match = 0; match < 7 && Emulator.getInt("GameCanvas", "stage") != 7; match++) {
			Competition.toLineup();
			if (match == 0) {
				secondInPair(me, team);
			} else {
				Competition.playMatch(3);
			}
			for (int k = 0; k < 4 && Competition.stage() != 114; k++) {
				Emulator.key(Emulator.FIRE); // results, group table, next opponent
				Emulator.sleep(600);
			}
			assertEquals(114, Competition.stage());
			assertFalse(((Boolean) Emulator.get("GameCanvas", "boardReady")).booleanValue()); // still in
		}
		assertEquals(7, Emulator.getInt("GameCanvas", "stage"));
		assertEquals(me, ((byte[]) Emulator.get("GameCanvas", "hashBytes"))[30]); // the winner's place
		Match.menuKey(Emulator.FIRE, 113); // trophy
		assertEquals(44, Emulator.getInt("GameCanvas", "iconIndex"));
		assertArrayEquals(new byte[] { 0, 1, 1, 1, 1, 1, 1, 1, 1 }, Competition.record("lockinfo"));
		Match.menuKey(Emulator.FIRE, 113); // a team unlocked
		Match.menuKey(Emulator.FIRE, 101);
		assertFalse(locked(44));
		assertEquals(true, locked(45));
		byte[] sav = ExhibitionIT.gameSav();
		assertEquals(1, sav[283 + 2]);
		assertEquals(team, sav[283 + 3]);
		assertEquals(-1, Competition.record("cl_sav1")[0]); // finished: cannot be continued
		Competition.toCompetition(false, 1);
		Match.menuKey(Emulator.DOWN, 110);
		Emulator.key(Emulator.FIRE); // continue
		Emulator.sleep(400);
		assertEquals(110, Competition.stage());
	}

	/**
	 * The first match from the second slot of its pair (flagZ false), won 3:0 by the player's team
	 * (side 0, home): the score bar and 106 draw side rightSide on the right, beside
	 * (flagZ ? away : home).score, so the player's team stands beside its 3; the round results
	 * (115: first slot left) and the group table count the same 0:3.
	 */
	static void secondInPair(int me, int team) {
		Competition.kickOff();
		assertEquals(Boolean.FALSE, Emulator.get("GameCanvas", "flagZ"));
		Match.setField(Emulator.get("GameState", "home"), "score", 3);
		int right = Emulator.getInt("GameState", "rightSide");
		assertEquals(0, right); // the score bar: labels5[0], the player's team, beside home's 3
		Competition.toResults(3);
		assertEquals(team, ((byte[]) Emulator.get("GameCanvas", "altTable"))[((int[]) Emulator.get("GameCanvas", "selection2"))[right]]);
		assertEquals(1 - right, Emulator.getInt("GameState", "leftSide"));
		assertEquals(3, Match.score("home"));
		assertEquals(0, Match.score("away"));
		Match.menuKey(Emulator.FIRE, 115);
		byte[] log = (byte[]) Emulator.get("GameCanvas", "moveLog");
		int pair = (me - 1) / 2 * 4; // (me - 1, me): me second
		assertEquals(me, log[pair + 1]);
		assertEquals(0, log[pair + 2]);
		assertEquals(3, log[pair + 3]);
		byte[] row = ((byte[][]) Emulator.get("GameCanvas", "cellGrid"))[me];
		assertEquals(3, row[1]); // points
		assertEquals(1, row[2]); // won
		assertEquals(3, row[6]); // goal difference, low byte
	}
}
