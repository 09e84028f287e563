import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * J5: cup 2 (16 teams): the draw, three group matches, then quarter-final, semi-final and final,
 * each won; the other pairings are simulated. The bracket carries the player's slot to the
 * winner's place, 113 shows the trophy, and game_sav and cl_sav1 record it; "continue" then refuses
 * the finished cup.
 */
public class CupIT {

	@Test
	public void cupIsWon() throws Exception {
		Competition.toMainMenu();
		Competition.start(false, 1);
		int me = Emulator.getInt("GameCanvas", "cursorValue");
		int team = ((byte[]) Emulator.get("GameCanvas", "altTable"))[me];
		for (int match = 0; match < 7 && Emulator.getInt("GameCanvas", "stage") != 7; match++) {
			Competition.toLineup();
			Competition.playMatch(3);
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
		Match.menuKey(Emulator.FIRE, 113); // a team unlocked
		Match.menuKey(Emulator.FIRE, 101);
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
}
