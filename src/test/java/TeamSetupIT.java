import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Team setup before a match: two teams from the grid, kits, formation and tactic, and a swap in the line-up. */
public class TeamSetupIT {


	@Test
	public void teamsKitsTacticsAndLineup() {
		Emulator.toMainMenu();
		Emulator.key(Emulator.FIRE); // quick match
		Emulator.waitFor("GameCanvas", "stage2", 103, 3000);
		Emulator.sleep(600);
		Emulator.key(Emulator.FIRE); // home team
		Emulator.key(Emulator.RIGHT);
		Emulator.key(Emulator.FIRE); // away team, the next one in the grid
		Emulator.waitFor("GameCanvas", "stage2", 104, 3000);
		String[] names = (String[]) Emulator.get("GameCanvas", "labels3");
		assertTrue(!names[0].equals(names[1]));

		Emulator.sleep(600);
		Emulator.key(Emulator.RIGHT); // next kit combination
		assertEquals(1, Emulator.getInt("GameCanvas", "playerSlot"));
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("GameCanvas", "stage2", 102, 3000); // match settings
		Emulator.sleep(600);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("GameCanvas", "stage2", 105, 3000); // tactics
		Emulator.sleep(600);
		int formation = Emulator.getInt("GameCanvas", "lastSlotA");
		Emulator.key(Emulator.RIGHT); // next formation
		assertEquals(formation + 1, Emulator.getInt("GameCanvas", "lastSlotA"));
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.RIGHT); // next tactic preset
		assertEquals(3, Emulator.getInt("GameCanvas", "boardStyle"));
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("GameCanvas", "stage2", 51, 3000); // line-up
		Emulator.sleep(600);
		String[] squad = ((String[][]) Emulator.get("GameCanvas", "labelTable"))[0];
		String keeper = squad[0], second = squad[1], third = squad[2];
		Emulator.key(Emulator.DOWN); // the first key on a fresh line-up puts the cursor on top
		Emulator.key(Emulator.FIRE); // mark the keeper
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE); // an outfield player may not take the keeper's place
		assertEquals(keeper, squad[0]);
		assertEquals(second, squad[1]);
		Emulator.key(Emulator.FIRE); // mark the second row
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE); // swap it with the third
		assertEquals(third, squad[1]);
		assertEquals(second, squad[2]);
	}
}
