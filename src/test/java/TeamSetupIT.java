import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Team setup before a match: two teams from the grid, kits, formation and tactic, and a swap in the
 * line-up. The next formation moves the spots drawn on the tactics screen and names itself there,
 * and the match starts with them.
 */
public class TeamSetupIT {

	/** The home players' spots (depth, lane) and positions, which the tactics screen draws. */
	static String spots() {
		Object[] units = (Object[]) Match.field(Emulator.get("GameState", "home"), "units");
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < 11; i++) {
			b.append(Match.field(units[i], "fieldX")).append(',').append(Match.field(units[i], "fieldY")).append(',')
					.append(Match.field(units[i], "role")).append(' ');
		}
		return b.toString();
	}

	/** The spots as the tactics screen shows them: its formation box (logical 4,29 80x50, doubled). */
	static int[] box() {
		java.awt.image.BufferedImage screen = (java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) org.microemu.device.DeviceFactory
				.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
		return screen.getRGB(8, 58, 160, 100, null, 0, 160);
	}

	static String formationName() {
		return ((String[]) Emulator.get("GameCanvas", "optionNames"))[0];
	}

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
		String spots = spots(), name = formationName();
		int[] box = box();
		Emulator.key(Emulator.RIGHT); // next formation
		assertEquals(formation + 1, Emulator.getInt("GameCanvas", "lastSlotA"));
		assertTrue(!spots.equals(spots()));
		assertTrue(!java.util.Arrays.equals(box, box()));
		assertTrue(!name.equals(formationName()));
		spots = spots();
		name = formationName();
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
		Emulator.key('#'); // # takes the mark off, in row 0 too
		assertEquals(-1, Emulator.getInt("GameCanvas", "phase"));
		Emulator.key(Emulator.FIRE); // mark the keeper again
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE); // an outfield player may not take the keeper's place
		assertEquals(keeper, squad[0]);
		assertEquals(second, squad[1]);
		Emulator.key(Emulator.FIRE); // mark the second row
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE); // swap it with the third
		assertEquals(third, squad[1]);
		assertEquals(second, squad[2]);

		Emulator.set("GameCanvas", "extraFlag", Integer.valueOf(2)); // past the first-match lessons
		Emulator.key(Emulator.LSK);
		Match.kickOff();
		assertEquals(spots, spots());
		assertEquals(name, formationName());
	}
}
