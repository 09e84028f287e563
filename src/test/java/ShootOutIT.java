import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The penalty shoot-out from the modes menu (main row 1, then row 2). Kicks alternate from
 * home; the player takes home's first with a held 0, as an open-play shot, and scores; each other
 * kick is put in the goal (home) or off the pitch (away); after 3:0 in six kicks away cannot catch
 * up, so the match ends on the results and OK goes back to the main menu. Then the winner rule on its
 * own: five kicks each, then sudden death.
 */
public class ShootOutIT {

	static void kick(int index, boolean goal) {
		Emulator.waitFor("kick " + index + " on the spot", new Emulator.Condition() {
			public boolean holds() {
				return Emulator.getInt("GameState", "shotIndex") == index && Emulator.getInt("GameState", "mode") == 0;
			}
		}, 10000);
		if (index == 0) {
			// The player's kick, as an open-play shot: 0 held fills the power bar to 12, let go he
			// shoots where he faces, the middle of the goal, at 12 less a roll of 0..3 twelfths of
			// 11776 high. Whatever the roll, the ball goes in under the crossbar or drops into the
			// net behind it.
			Emulator.sleep(500);
			DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
			da.keyPressed(48);
			Emulator.sleep(1000);
			assertEquals(12, Emulator.getInt("Unit", "chargePower"));
			da.keyReleased(48);
			Emulator.waitFor("the ball kicked", new Emulator.Condition() {
				public boolean holds() {
					return ((Integer) Match.field(Emulator.get("Menu", "player"), "velX")).intValue() > 0;
				}
			}, 5000);
			Object ball = Emulator.get("Menu", "player");
			assertEquals(0, ((Integer) Match.field(ball, "targetY")).intValue());
			int height = ((Integer) Match.field(ball, "targetZ")).intValue();
			assertTrue(height >= 11776 * 9 / 12 && height <= 11776);
			Emulator.waitFor("the goal", new Emulator.Condition() {
				public boolean holds() {
					return Match.score("home") == 1;
				}
			}, 5000);
			// the goal list holds it under the kicker's line (row 10 of the line-up)
			byte[] stats = (byte[]) Emulator.get("GameCanvas", "unitStats");
			assertEquals(stats[10 * 12 + 8], ((byte[]) Emulator.get("GameCanvas", "eventQueue"))[1]);
			return;
		} else {
			Emulator.invoke(Emulator.get("GameState", "captured"), "refresh", new Class[0], new Object[0]); // the ball leaves his feet
		}
		Match.ballInGoal(true);
		if (!goal) {
			Match.setField(Emulator.get("Menu", "player"), "y", 100000); // wide, off the pitch
		}
	}

	static boolean decided(int kicks, int home, int away) {
		Emulator.set("GameState", "shotIndex", Integer.valueOf(kicks));
		Match.setField(Emulator.get("GameState", "home"), "score", home);
		Match.setField(Emulator.get("GameState", "away"), "score", away);
		return ((Boolean) Emulator.call("GameState", "isShootOutDecided", new Class[0], new Object[0])).booleanValue();
	}

	@Test
	public void shootOutToAWinner() {
		Emulator.toMainMenu();
		Emulator.key(Emulator.DOWN);
		Match.menuKey(Emulator.FIRE, 137);
		Emulator.keys(Emulator.DOWN, 2);
		Match.menuKey(Emulator.FIRE, 103);
		Emulator.sleep(400);
		Emulator.key(Emulator.FIRE); // home team
		Emulator.key(Emulator.RIGHT);
		Match.menuKey(Emulator.FIRE, 104); // away team
		Emulator.sleep(400);
		Emulator.key(Emulator.FIRE); // kits: the shoot-out starts
		Match.kickOff();
		assertEquals(99, Emulator.getInt("GameCanvas", "gameMode"));
		for (int i = 0; i < 6; i++) {
			kick(i, i % 2 == 0);
		}
		Emulator.waitFor("GameCanvas", "stage2", 106, 10000);
		assertEquals(3, Match.score("home"));
		assertEquals(0, Match.score("away"));
		assertEquals(6, Emulator.getInt("GameState", "shotCount"));
		Emulator.sleep(1000);
		Emulator.key(Emulator.FIRE); // OK on the results
		Emulator.waitFor("GameCanvas", "stage2", 101, 10000);

		assertFalse(decided(5, 3, 1)); // away has two kicks left
		assertTrue(decided(6, 3, 0));
		assertTrue(decided(7, 1, 4)); // home can reach 3 at most
		assertFalse(decided(10, 4, 4)); // sudden death
		assertFalse(decided(11, 5, 4));
		assertTrue(decided(12, 5, 4));
		assertTrue(decided(12, 4, 5));
	}
}
