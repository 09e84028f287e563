import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * J19: winning a competition unlocks the first locked team (44): 113 shows it, lockinfo keeps it,
 * and team select offers it. The cup is shortened to its last step (after the final, won).
 */
public class UnlockIT {

	static boolean locked(int team) {
		return ((Boolean) Emulator.call("GameCanvas", "isLocked", new Class[] { int.class },
				new Object[] { Integer.valueOf(team) })).booleanValue();
	}

	@Test
	public void trophyUnlocksTeam() throws Exception {
		Competition.toMainMenu();
		Competition.start(false, 0);
		assertArrayEquals(new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 1 }, Competition.record("lockinfo"));
		byte[] bracket = (byte[]) Emulator.get("GameCanvas", "hashBytes");
		for (int i = 0; i < 32; i++) {
			bracket[i] = (byte) i; // every round played ...
		}
		Emulator.set("GameCanvas", "stage", Integer.valueOf(7)); // ... up to the final ...
		Emulator.set("GameCanvas", "bonusValue", Byte.valueOf((byte) 3)); // ... and won
		Emulator.sleep(400);
		Match.menuKey(Emulator.FIRE, 113);
		assertEquals(44, Emulator.getInt("GameCanvas", "iconIndex"));
		assertArrayEquals(new byte[] { 0, 1, 1, 1, 1, 1, 1, 1, 1 }, Competition.record("lockinfo"));
		Emulator.sleep(400);
		Emulator.key(Emulator.FIRE); // the unlock message
		assertEquals(true, ((Boolean) Emulator.get("GameCanvas", "confirmReset")).booleanValue());
		Match.menuKey(Emulator.FIRE, 101);
		assertEquals(false, locked(44));
		assertEquals(true, locked(45));
	}
}
