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

	static void menuKey(int code, int nextStage) {
		Emulator.sleep(400);
		Emulator.key(code);
		Emulator.waitFor("GameCanvas", "stage2", nextStage, 5000);
	}

	static Object field(Object o, String name) {
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// the superclass may declare it
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		throw new RuntimeException(name);
	}

	static void setField(Object o, String name, int value) {
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				f.setInt(o, value);
				return;
			} catch (NoSuchFieldException e) {
				// the superclass may declare it
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		throw new RuntimeException(name);
	}

	static int score(String side) {
		return ((Integer) field(Emulator.get("GameState", side), "score")).intValue();
	}

	static byte[] gameSav() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("game_sav", false);
		byte[] b = rs.getRecord(1);
		rs.closeRecordStore();
		return b;
	}

	@Test
	public void exhibitionPlaysToTheEndAndIsRecorded() throws Exception {
		Emulator.toMainMenu();
		menuKey(Emulator.FIRE, 103); // exhibition
		Emulator.sleep(400);
		Emulator.key(Emulator.FIRE); // home team
		Emulator.key(Emulator.RIGHT);
		menuKey(Emulator.FIRE, 104); // away team
		menuKey(Emulator.FIRE, 102); // kits
		menuKey(Emulator.FIRE, 105); // settings
		menuKey(Emulator.FIRE, 51); // tactics
		byte[] before = gameSav();
		int home = ((int[]) Emulator.get("GameCanvas", "selection2"))[0];
		Emulator.sleep(400);
		// Past the two first-match lessons (J3), which would otherwise load instead.
		Emulator.set("GameCanvas", "extraFlag", Integer.valueOf(2));
		Emulator.key(Emulator.LSK); // lineup
		Emulator.waitFor("GameCanvas", "state2", 10, 20000);
		Emulator.sleep(500);
		Emulator.key(Emulator.FIRE); // start
		Emulator.waitFor("GameCanvas", "state2", 4, 5000);
		// 90 minutes in 12 s of play.
		Emulator.set("GameCanvas", "timeLeft", Integer.valueOf(12000));
		Emulator.waitFor("kick-off taken", new Emulator.Condition() {
			public boolean holds() {
				return Emulator.getInt("GameState", "mode") == 0 && Emulator.getInt("GameState", "setPiece") == 0;
			}
		}, 15000);
		assertEquals(1, Emulator.getInt("GameCanvas", "gameMode"));

		// Goal: the ball in the goal the home side attacks (+x) counts for home and is listed.
		Object ball = Emulator.get("Menu", "player");
		setField(ball, "velX", 0);
		setField(ball, "velY", 0);
		setField(ball, "posZ", 0);
		setField(ball, "y", 0);
		setField(ball, "x", 137000);
		Emulator.waitFor("the goal counted", new Emulator.Condition() {
			public boolean holds() {
				return score("home") == 1;
			}
		}, 5000);
		assertEquals(0, score("away"));
		assertEquals(1, Emulator.getInt("GameCanvas", "drawCalls")); // goal list entries
		assertEquals(2, Emulator.getInt("GameState", "mode")); // kick-off follows

		// Half time: the second period starts with its own kick-off; then full time: results.
		Emulator.waitFor("GameCanvas", "gameMode", 2, 30000);
		for (int i = 0; i < 100 && Emulator.getInt("GameCanvas", "stage2") != 106; i++) {
			Emulator.key(i % 4 == 0 ? Emulator.FIRE : Emulator.RIGHT); // play on
		}
		Emulator.waitFor("GameCanvas", "stage2", 106, 10000);
		assertTrue(score("home") >= 1);
		boolean won = score("home") > score("away"), drawn = score("home") == score("away");

		Emulator.sleep(1000);
		Emulator.key(Emulator.FIRE); // OK on the results
		Emulator.waitFor("GameCanvas", "stage2", 101, 10000);
		byte[] after = gameSav();
		assertEquals(3, after[293]); // matches finished: the 2 set above and this one
		int k = 3 * home + (won ? 0 : drawn ? 1 : 2);
		assertEquals(before[k] + 1, after[k]);
	}
}
