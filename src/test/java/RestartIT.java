import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Restarts over a goal line: the side that attacks that goal has a corner when the other side
 * touched the ball last (counted in the results' corner row), and a goal kick goes to the defending
 * side when the attackers touched it last; a player of the side takes it on its spot.
 */
public class RestartIT {

	/** Puts the ball over the goal line home attacks (+x), last touched by the side, until the event starts. */
	static void outOverTheLine(final String lastTouch, final int event) {
		Emulator.waitFor("event " + event, new Emulator.Condition() {
			public boolean holds() {
				if (Emulator.getInt("GameState", "mode") == event) {
					return true;
				}
				Object carrier = Emulator.get("Unit", "ballCarrier");
				if (carrier != null) {
					Emulator.invoke(carrier, "refresh", new Class[0], new Object[0]);
				}
				Emulator.set("Unit", "playerUnit", ((Object[]) Match.field(Emulator.get("GameState", lastTouch), "units"))[5]);
				Match.ballInGoal(true);
				Match.setField(Emulator.get("Menu", "player"), "x", 150000);
				Match.setField(Emulator.get("Menu", "player"), "y", 20000);
				return false;
			}
		}, 5000);
	}

	static void takenBy(final String side) {
		Emulator.waitFor("the set piece taken by " + side, new Emulator.Condition() {
			public boolean holds() {
				Object carrier = Emulator.get("Unit", "ballCarrier");
				return Emulator.getInt("GameState", "mode") == 0 && carrier != null
						&& Match.field(carrier, "unitData") == Emulator.get("GameState", side);
			}
		}, 10000);
	}

	@Test
	public void cornersAndGoalKicks() {
		Emulator.toMainMenu();
		Match.exhibition(2);
		Match.waitForPlay();
		outOverTheLine("away", 5); // corner for home
		assertEquals(Emulator.get("GameState", "home"), Emulator.get("GameState", "currentTeam"));
		assertEquals(1, ((short[][]) Emulator.get("GameCanvas", "cellCounts"))[0][2]);
		takenBy("home");
		assertTrue(Math.abs(((Integer) Match.field(Emulator.get("Menu", "player"), "x")).intValue() - 134400) < 8000); // at the corner

		outOverTheLine("home", 4); // goal kick for away
		assertEquals(Emulator.get("GameState", "away"), Emulator.get("GameState", "currentTeam"));
		takenBy("away");
	}
}
