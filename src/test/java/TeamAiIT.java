import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Play without keys after the kick-off: the CPU side carries out the orders its planner
 * queues (a player turns to the ball, his queue runs out and he plans again), its nearest player
 * wins the ball from the human carrier with a tackle, and its keeper dives at a shot at him and
 * saves it.
 */
public class TeamAiIT {

	static int get(Object o, String name) {
		return ((Integer) Match.field(o, name)).intValue();
	}

	static Object unit(String side, int i) {
		return ((Object[]) Match.field(Emulator.get("GameState", side), "units"))[i];
	}

	static int actionState(int i) {
		return ((int[]) Match.field(Emulator.get("GameState", "away"), "actionState"))[i];
	}

	@Test
	public void theCpuSidePlaysItsOrders() {
		Emulator.toMainMenuUnlocked();
		Match.exhibition(2);
		Emulator.set("GameCanvas", "timeLeft", Integer.valueOf(600000));
		Match.waitForPlay();

		// An away player turning to the ball on his queue's order ends the turn and plans again.
		final int[] turn = { -1, 0 };
		Emulator.waitFor("a queued turn under way", new Emulator.Condition() {
			public boolean holds() {
				int[] types = (int[]) Match.field(Emulator.get("GameState", "away"), "stepCounts");
				for (int i = 1; i < 11; i++) {
					Object u = unit("away", i);
					if (actionState(i) == 1 && types[i << 4] == 6 && get(u, "facing") != get(u, "pendingFacing")) {
						turn[0] = i;
						turn[1] = get(u, "pendingFacing");
						return true;
					}
				}
				return false;
			}
		}, 10000);
		Emulator.waitFor("the turn done and the queue free", new Emulator.Condition() {
			public boolean holds() {
				return get(unit("away", turn[0]), "facing") == turn[1] && actionState(turn[0]) == 0;
			}
		}, 5000);

		// The human carrier stands with the ball: the away side's tackle wins it.
		final Object kicker = Emulator.get("Unit", "ballCarrier");
		assertTrue(Match.field(kicker, "unitData") == Emulator.get("GameState", "home"));
		final boolean[] tackled = { false };
		final Object[] scorer = { null };
		Emulator.waitFor("an away player with the ball", new Emulator.Condition() {
			public boolean holds() {
				for (int i = 1; i < 11; i++) {
					tackled[0] |= get(unit("away", i), "mode") == 5;
				}
				scorer[0] = Emulator.get("Unit", "ballCarrier");
				return scorer[0] != null && Match.field(scorer[0], "unitData") == Emulator.get("GameState", "away");
			}
		}, 60000);
		assertTrue(tackled[0]);

		// A goal for away: its caption names the scorer (his name in the line-up, as over him),
		// and the home side kicks off again. Its kick-off taker, put before the away goal, shoots
		// at the keeper (0), who dives (state 7) and catches or parries the ball.
		Match.ballInGoal(false);
		Emulator.waitFor("the goal counted", new Emulator.Condition() {
			public boolean holds() {
				return Match.score("away") == 1;
			}
		}, 5000);
		String name = ((String[][]) Emulator.get("GameCanvas", "labelTable"))[1][get(scorer[0], "number")];
		assertTrue(((String) Emulator.get("GameCanvas", "statusText")).startsWith(name + " "));
		Match.leaveReplay();
		Match.waitForPlay();
		Object taker = Emulator.get("Unit", "ballCarrier");
		Object ball = Emulator.get("Menu", "player");

		// Paused, with the ball past every away outfield player, the offside line before the home
		// side lies at the ball.
		Emulator.key(Emulator.LSK);
		Emulator.waitFor("GameCanvas", "stage2", 3, 3000);
		int ballX = get(ball, "x");
		Match.setField(ball, "x", 133120);
		Emulator.call("GameStateUpdater", "updateFrame", new Class[0], new Object[0]);
		Object home = Emulator.get("GameState", "home");
		assertEquals(Emulator.invoke(home, "nearestIndex", new Class[] { int.class }, new Object[] { Integer.valueOf(133120) }),
				Match.field(home, "frontTile"));
		Match.setField(ball, "x", ballX);
		Emulator.key(Emulator.RSK);
		Emulator.waitFor("GameCanvas", "state2", 4, 3000);

		Match.setField(taker, "x", 98304);
		Match.setField(taker, "y", 0);
		Match.setField(taker, "facing", 2); // the shot goes where he faces: at the keeper
		Match.setField(taker, "pendingFacing", 2);
		Match.setField(ball, "x", 99072);
		Match.setField(ball, "y", 0);
		Emulator.key(48);
		final Object keeper = unit("away", 0);
		final boolean[] dived = { false };
		Emulator.waitFor("the keeper's save", new Emulator.Condition() {
			public boolean holds() {
				dived[0] |= get(keeper, "mode") == 7;
				return get(keeper, "frames") > 0;
			}
		}, 5000);
		assertTrue(dived[0]);
		assertEquals(0, Match.score("home"));

	}
}
