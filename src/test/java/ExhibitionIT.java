import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * An exhibition from the main menu (row 0) plays to the end. The keys of the job lead to the
 * kick-off; 0 shoots, the other side's AI takes the loose ball; a ball put into a goal is counted
 * for the side attacking it and listed; the clock brings half time (second period, ends changed)
 * and full time (results 106, the goal list scrolls, * shows the player ratings, right the
 * other side); OK goes back to the main menu and game_sav holds one more result (W/D/L of the home
 * team) and one more finished match.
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

		// The human kick-off taker shoots with 0: the ball flies towards the away goal, where the
		// away side's AI takes it.
		Emulator.key(48);
		Emulator.waitFor("the shot", new Emulator.Condition() {
			public boolean holds() {
				return ((Integer) Match.field(Emulator.get("Menu", "player"), "x")).intValue() > 20000;
			}
		}, 5000);
		Emulator.waitFor("an away player on the ball", new Emulator.Condition() {
			public boolean holds() {
				Object carrier = Emulator.get("Unit", "ballCarrier");
				return carrier != null && Match.field(carrier, "unitData") == Emulator.get("GameState", "away");
			}
		}, 15000);

		// Goal: the ball in the goal the home side attacks (+x) counts for home and is listed
		// (put back there until the rules have seen it, as its carrier may take it first).
		Emulator.waitFor("the goal counted", new Emulator.Condition() {
			public boolean holds() {
				if (Match.score("home") == 1) {
					return true;
				}
				Match.ballInGoal(true);
				return false;
			}
		}, 5000);
		assertEquals(0, Match.score("away"));
		assertEquals(1, Emulator.getInt("GameCanvas", "drawCalls")); // goal list entries
		assertEquals(2, Emulator.getInt("GameState", "mode")); // kick-off follows
		Match.leaveReplay();

		// Half time: the second period starts with its own kick-off, the sides change ends; then
		// full time: results.
		Object homeRight = Match.field(Emulator.get("GameState", "home"), "facingRight");
		Emulator.waitFor("GameCanvas", "gameMode", 2, 30000);
		assertEquals(!((Boolean) homeRight).booleanValue(), Match.field(Emulator.get("GameState", "home"), "facingRight"));
		for (int i = 0; i < 100 && Emulator.getInt("GameCanvas", "stage2") != 106; i++) {
			Emulator.key(i % 4 == 0 ? Emulator.FIRE : Emulator.RIGHT); // play on
		}
		Emulator.waitFor("GameCanvas", "stage2", 106, 10000);
		assertTrue(Match.score("home") >= 1);
		boolean won = Match.score("home") > Match.score("away"), drawn = Match.score("home") == Match.score("away");

		// The goal list scrolls, * shows the player ratings, right the other side, * the list
		Emulator.sleep(500);
		int y = Emulator.getInt("GameCanvas", "scrollY");
		Emulator.sleep(300);
		assertTrue(Emulator.getInt("GameCanvas", "scrollY") != y);
		Emulator.key('*');
		assertEquals(Boolean.TRUE, Emulator.get("GameCanvas", "cursorVisible"));
		assertEquals(0, Emulator.getInt("GameCanvas", "currentSide"));
		Object[] units = (Object[]) Match.field(Emulator.get("GameState", "away"), "units");
		int rating = ((Integer) Match.field(units[1], "rating")).intValue(); // from the match, 3..10
		assertTrue(rating >= 3 && rating <= 10);
		Emulator.key(Emulator.RIGHT);
		assertEquals(1, Emulator.getInt("GameCanvas", "currentSide"));
		Emulator.key('*');
		assertEquals(Boolean.FALSE, Emulator.get("GameCanvas", "cursorVisible"));

		Emulator.key(Emulator.FIRE); // OK on the results
		Emulator.waitFor("GameCanvas", "stage2", 101, 10000);
		byte[] after = gameSav();
		assertEquals(3, after[293]); // matches finished: the 2 set above and this one
		int k = 3 * home + (won ? 0 : drawn ? 1 : 2);
		assertEquals(before[k] + 1, after[k]);
	}
}
