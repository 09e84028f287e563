import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A goal brings the goal scene and then the replay (50): 5 pauses and plays, holding left
 * steps back, LSK returns to the match (screen 4) and open play.
 */
public class ReplayIT {

	@Test
	public void replayAfterAGoal() {
		Emulator.toMainMenu();
		Match.exhibition(2);
		Match.waitForPlay();
		Emulator.sleep(3000); // some play to replay
		Match.ballInGoal(true);
		Emulator.waitFor("GameCanvas", "stage2", 50, 10000);
		assertEquals(2, Emulator.getInt("GameCanvas", "state2"));
		Emulator.sleep(500);
		boolean playing = ((Boolean) Emulator.get("GameCanvas", "replaying")).booleanValue();
		Emulator.key(Emulator.FIRE);
		assertEquals(!playing, Emulator.get("GameCanvas", "replaying"));
		int tick = Emulator.getInt("GameCanvas", "currentTick");
		Emulator.key(Emulator.LEFT);
		assertTrue(Emulator.getInt("GameCanvas", "currentTick") != tick);
		Emulator.key(Emulator.LSK);
		Emulator.waitFor("GameCanvas", "state2", 4, 5000);
		Emulator.waitFor("GameState", "phase", 0, 3000); // open play again
	}
}
