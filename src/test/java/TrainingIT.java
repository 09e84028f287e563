import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Main menu row 2 opens training (131). Drill 0 loads as state 6: the kick-off puts the
 * forward with the ball under the keys; walking him four ways ends the turning step (2); a pass (5)
 * to the team-mate, who then has the ball under the keys, ends the passing step (4); 5 goes on
 * from steps 7 and 11 to the next part (9, drill side 3, placed anew) and from there to the defending part (33,
 * drill side 11, all placed anew and in play), where 5 with the ball under the keys (the ball
 * carrier) goes on to the last step (41) and the training menu. Drill 1: the first step (23,
 * dribbling) shows its hint (v3 text 340, here 308) and holds the drill until LSK; its steps go on
 * with 5 and LSK, and between them (event 1) the players are placed anew for the drill side, the
 * ones left out of it out of play, and the forward has the ball again; step 41 leads back to the
 * training menu. The practice match (state 2): the forward kicks off under the keys and 0 shoots
 * at the keeper's goal.
 */
public class TrainingIT {

	@Test
	public void drillsAndThePracticeArePlayedWithTheKeys() {
		Emulator.toMainMenuUnlocked(); // no demo time runs out in the drills
		Emulator.keys(Emulator.DOWN, 2);
		Match.menuKey(Emulator.FIRE, 131);
		Emulator.sleep(400);
		Emulator.key(Emulator.FIRE); // drill 0
		Match.kickOff();
		final Object forward = ((Object[]) Match.field(Emulator.get("GameState", "home"), "units"))[10];
		Emulator.waitFor("GameState", "tutorialStep", 2, 3000);
		Emulator.sleep(300);
		Emulator.key(Emulator.LSK);
		withTheBall(forward);
		int x = ((Integer) Match.field(forward, "x")).intValue();
		Emulator.key(Emulator.UP);
		Emulator.key(Emulator.LEFT);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.RIGHT);
		assertTrue(((Integer) Match.field(forward, "x")).intValue() != x);
		Emulator.waitFor("GameState", "tutorialStep", 45, 3000); // the step is done: its closing hint
		assertEquals(320, Emulator.getInt("GameState", "hintId"));
		Emulator.key(Emulator.LSK);
		Emulator.waitFor("GameState", "tutorialStep", 4, 3000); // the passing step
		Emulator.key(Emulator.LSK);
		for (int i = 0; i < 4 && Math.abs(facing(forward) - 2) > 1; i++) {
			Emulator.key(Emulator.RIGHT); // a turn of two steps goes one step at a time
		}
		assertTrue(Math.abs(facing(forward) - 2) <= 1); // a pass goes to the team-mate within a step of the facing
		Emulator.key(53); // 5 passes: the team-mate who takes the ball is under the keys
		Emulator.waitFor("GameState", "tutorialStep", 45, 5000);
		assertTrue(Emulator.get("Unit", "hoveredUnit") != forward);
		Emulator.key(Emulator.LSK);
		Emulator.waitFor("GameState", "tutorialStep", 6, 3000);
		Emulator.key(Emulator.LSK);
		Emulator.waitFor("GameState", "tutorialStep", 7, 3000);
		Emulator.key(Emulator.LSK);
		Emulator.key(53); // steps 7 and 11 go on with 5
		Emulator.waitFor("GameState", "tutorialStep", 45, 3000);
		Emulator.key(Emulator.LSK);
		Emulator.waitFor("GameState", "tutorialStep", 11, 3000);
		Emulator.key(Emulator.LSK);
		Emulator.key(53);
		Emulator.waitFor("GameState", "tutorialStep", 12, 3000);
		Emulator.key(Emulator.LSK);
		Emulator.waitFor("GameState", "tutorialStep", 9, 3000); // 12 and 13 lead to the next drill part
		assertEquals(3, Emulator.getInt("GameState", "drillSide"));
		assertEquals("11111111000", inPlay()); // placed anew: two team-mates before the goal
		closeHint();
		Emulator.key(53);
		Emulator.waitFor("GameState", "tutorialStep", 45, 3000);
		closeHint();
		Emulator.waitFor("GameState", "tutorialStep", 19, 3000);
		closeHint();
		Emulator.waitFor("GameState", "tutorialStep", 11, 3000);
		closeHint();
		Emulator.key(53);
		Emulator.waitFor("GameState", "tutorialStep", 12, 3000);
		closeHint();
		Emulator.waitFor("GameState", "tutorialStep", 35, 3000); // the defending part, placed anew
		assertEquals(11, Emulator.getInt("GameState", "drillSide"));
		assertEquals("00000000000", inPlay());
		closeHint();
		Emulator.waitFor("the kick-off", new Emulator.Condition() {
			public boolean holds() {
				return Emulator.get("Unit", "ballCarrier") != null && Emulator.get("Unit", "ballCarrier") == Emulator.get("Unit", "hoveredUnit");
			}
		}, 5000);
		Emulator.key(53); // 5 with the ball under the keys
		Emulator.waitFor("GameState", "tutorialStep", 36, 3000);
		closeHint();
		Emulator.waitFor("GameState", "tutorialStep", 38, 30000); // the defender walks up from his goal
		Object defender = ((Object[]) Match.field(Emulator.get("GameState", "away"), "units"))[9];
		int gap = ((Integer) Match.field(defender, "x")).intValue() - ((Integer) Match.field(Emulator.get("Unit", "hoveredUnit"), "x")).intValue();
		assertTrue(Math.abs(gap) <= 6144); // by the player now, not by his goal
		closeHint();
		Emulator.waitFor("GameState", "tutorialStep", 41, 3000);
		closeHint(); // the drill's last step: back to the training menu
		Emulator.waitFor("GameCanvas", "stage2", 131, 20000);
		Emulator.waitFor("GameCanvas", "state2", 2, 10000); // the menu loads for about 5 s

		Emulator.sleep(400);
		Emulator.key(Emulator.DOWN); // drill 1 (the cursor is back on row 0)
		Emulator.key(Emulator.FIRE);
		Match.kickOff();
		assertEquals(6, Emulator.getInt("GameCanvas", "lastDepth"));
		assertEquals(1, Emulator.getInt("GameState", "drillSide"));
		Emulator.waitFor("GameState", "tutorialStep", 23, 3000);
		assertEquals(308, Emulator.getInt("GameState", "hintId"));
		Emulator.sleep(300);
		assertTrue(((Boolean) Emulator.get("GameState", "paused")).booleanValue());
		Emulator.key(Emulator.LSK); // the hint closes and the drill runs
		assertFalse(((Boolean) Emulator.get("GameState", "paused")).booleanValue());
		assertEquals(23, Emulator.getInt("GameState", "tutorialStep"));
		withTheBall(forward);
		Emulator.key(53);
		Emulator.waitFor("GameState", "tutorialStep", 24, 3000);
		Emulator.key(Emulator.LSK);
		Emulator.waitFor("GameState", "tutorialStep", 14, 3000); // over 31: the players are placed anew
		Emulator.key(Emulator.LSK);
		withTheBall(forward);
		assertEquals("11111111100", inPlay()); // drill side 2: the forward and one team-mate
		Emulator.key(53);
		Emulator.waitFor("GameState", "tutorialStep", 15, 3000);
		Emulator.key(Emulator.LSK);
		Emulator.waitFor("GameState", "tutorialStep", 16, 3000);
		Emulator.key(Emulator.LSK);
		Emulator.key(53);
		Emulator.waitFor("GameState", "tutorialStep", 17, 3000);
		Emulator.key(Emulator.LSK);
		Emulator.waitFor("GameState", "tutorialStep", 29, 3000);
		Emulator.key(Emulator.LSK);
		Emulator.key(53);
		Emulator.waitFor("GameState", "tutorialStep", 41, 3000);
		Emulator.key(Emulator.LSK); // the drill's last step: back to the training menu
		Emulator.waitFor("GameCanvas", "stage2", 131, 20000);
		Emulator.waitFor("GameCanvas", "state2", 2, 10000); // the menu loads for about 5 s

		Emulator.sleep(400);
		Emulator.keys(Emulator.DOWN, 2); // practice
		Emulator.key(Emulator.FIRE);
		Match.kickOff();
		assertEquals(2, Emulator.getInt("GameCanvas", "lastDepth"));
		assertEquals("00000000000", inPlay()); // those left out of the drill play again
		Emulator.waitFor("the kick-off", new Emulator.Condition() {
			public boolean holds() {
				return Emulator.get("Unit", "ballCarrier") == forward && Match.field(forward, "playerControlled").equals(Boolean.TRUE);
			}
		}, 5000);
		Emulator.key(48);
		Emulator.waitFor("the shot", new Emulator.Condition() {
			public boolean holds() {
				return ((Integer) Match.field(Emulator.get("Menu", "player"), "x")).intValue() > 30000;
			}
		}, 5000);
	}

	private static void withTheBall(final Object player) {
		Emulator.waitFor("the drilling player with the ball", new Emulator.Condition() {
			public boolean holds() {
				return Emulator.get("Unit", "hoveredUnit") == player && Match.field(player, "hasBall").equals(Boolean.TRUE);
			}
		}, 5000);
	}

	/** LSK once the step's hint holds the drill. */
	private static void closeHint() {
		Emulator.waitFor("the hint", new Emulator.Condition() {
			public boolean holds() {
				return Emulator.get("GameState", "paused").equals(Boolean.TRUE);
			}
		}, 3000);
		Emulator.key(Emulator.LSK);
	}

	private static int facing(Object player) {
		return ((Integer) Match.field(player, "facing")).intValue();
	}

	/** The home players' status: 0 in play, 1 left out of the drill. */
	private static String inPlay() {
		Object[] units = (Object[]) Match.field(Emulator.get("GameState", "home"), "units");
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < 11; i++) {
			b.append(Match.field(units[i], "status"));
		}
		return b.toString();
	}
}
