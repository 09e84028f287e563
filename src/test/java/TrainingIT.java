import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J10: main menu row 2 opens training (131); drill 1 loads as state 6 and its rules start at once:
 * the first step (23, dribbling) shows its hint (v3 text 340, here 308) and holds the drill until
 * LSK; RSK leaves the drill back to the training menu. Drill 0: the kick-off puts the forward with
 * the ball under the keys; walking him four ways ends the turning step (2); a pass (5) to a
 * team-mate, who then has the ball under the keys, ends the passing step (4); 5 goes on from steps
 * 7 and 11 to the next part (9, drill side 3). The practice match (state 2): the forward kicks off
 * under the keys and 0 shoots at the keeper's goal.
 */
public class TrainingIT {

	@Test
	public void drillsAndThePracticeArePlayedWithTheKeys() {
		Emulator.toMainMenu();
		Emulator.keys(Emulator.DOWN, 2);
		Match.menuKey(Emulator.FIRE, 131);
		Emulator.sleep(400);
		Emulator.key(Emulator.DOWN); // drill 1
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
		Emulator.key(Emulator.RSK);
		Emulator.waitFor("GameCanvas", "stage2", 131, 20000);
		Emulator.waitFor("GameCanvas", "state2", 2, 5000);

		Emulator.sleep(400);
		Emulator.key(Emulator.FIRE); // drill 0 (the cursor is back on row 0)
		Match.kickOff();
		Emulator.waitFor("GameState", "tutorialStep", 2, 3000);
		Emulator.sleep(300);
		Emulator.key(Emulator.LSK);
		final Object forward = ((Object[]) Match.field(Emulator.get("GameState", "home"), "units"))[10];
		Emulator.waitFor("the forward under the keys", new Emulator.Condition() {
			public boolean holds() {
				return Emulator.get("Unit", "hoveredUnit") == forward && Match.field(forward, "hasBall").equals(Boolean.TRUE);
			}
		}, 5000);
		int x = ((Integer) Match.field(forward, "x")).intValue();
		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.UP);
		Emulator.key(Emulator.LEFT);
		Emulator.key(Emulator.DOWN);
		assertTrue(((Integer) Match.field(forward, "x")).intValue() != x);
		Emulator.waitFor("GameState", "tutorialStep", 45, 3000); // the step is done: its closing hint
		assertEquals(320, Emulator.getInt("GameState", "hintId"));
		Emulator.key(Emulator.LSK);
		Emulator.waitFor("GameState", "tutorialStep", 4, 3000); // the passing step
		Emulator.key(Emulator.LSK);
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
		Emulator.key(Emulator.RSK);
		Emulator.waitFor("GameCanvas", "state2", 2, 20000);

		Emulator.sleep(400);
		Emulator.keys(Emulator.DOWN, 2); // practice
		Emulator.key(Emulator.FIRE);
		Match.kickOff();
		assertEquals(2, Emulator.getInt("GameCanvas", "lastDepth"));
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
}
