import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * J2: an exhibition from the main menu (row 0) plays to the end. The keys of the job lead to the
 * kick-off; during play a ball put into a goal is counted for the side attacking it and listed; the
 * clock brings half time (second period) and full time (results 106); OK goes back to the main menu
 * and game_sav holds one more result (W/D/L of the home team) and one more finished match.
 */
public class ExhibitionIT {

	static byte[] gameSav() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("game_sav", false);
		byte[] b = rs.getRecord(1);
		rs.closeRecordStore();
		return b;
	}

	@Test
	public void exhibitionPlaysToTheEndAndIsRecorded() throws Exception {
		Emulator.toMainMenu();
		byte[] before = gameSav();
		Match.exhibition(2);
		int home = ((int[]) Emulator.get("GameCanvas", "selection2"))[0];
		// 90 minutes in 12 s of play.
		Emulator.set("GameCanvas", "timeLeft", Integer.valueOf(12000));
		Match.waitForPlay();
		assertEquals(1, Emulator.getInt("GameCanvas", "gameMode"));

		// Goal: the ball in the goal the home side attacks (+x) counts for home and is listed.
		Match.ballInGoal(true);
		Emulator.waitFor("the goal counted", new Emulator.Condition() {
			public boolean holds() {
				return Match.score("home") == 1;
			}
		}, 5000);
		assertEquals(0, Match.score("away"));
		assertEquals(1, Emulator.getInt("GameCanvas", "drawCalls")); // goal list entries
		assertEquals(2, Emulator.getInt("GameState", "mode")); // kick-off follows
		Match.leaveReplay();

		// Half time: the second period starts with its own kick-off; then full time: results.
		Emulator.waitFor("GameCanvas", "gameMode", 2, 30000);
		for (int i = 0; i < 100 && Emulator.getInt("GameCanvas", "stage2") != 106; i++) {
			Emulator.key(i % 4 == 0 ? Emulator.FIRE : Emulator.RIGHT); // play on
		}
		Emulator.waitFor("GameCanvas", "stage2", 106, 10000);
		assertTrue(Match.score("home") >= 1);
		boolean won = Match.score("home") > Match.score("away"), drawn = Match.score("home") == Match.score("away");

		Emulator.sleep(1000);
		Emulator.key(Emulator.FIRE); // OK on the results
		Emulator.waitFor("GameCanvas", "stage2", 101, 10000);
		byte[] after = gameSav();
		assertEquals(3, after[293]); // matches finished: the 2 set above and this one
		int k = 3 * home + (won ? 0 : drawn ? 1 : 2);
		assertEquals(before[k] + 1, after[k]);
	}
}
