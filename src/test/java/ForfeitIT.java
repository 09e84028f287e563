import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Back from a competition line-up asks whether to forfeit (139). "No" returns to the line-up;
 * "Yes" records the match as a 0:3 defeat: results 106, then the cup table and the W/D/L record
 * count it as a loss.
 */
public class ForfeitIT {

	@Test
	public void forfeitCountsAsLoss() throws Exception {
		Competition.toMainMenu();
		Competition.start(false, 0);
		Competition.toLineup();
		Match.menuKey(Emulator.RSK, 139);
		Match.menuKey(Emulator.FIRE, 51); // "No" is preselected
		Match.menuKey(Emulator.RSK, 139);
		int me = Emulator.getInt("GameCanvas", "cursorValue");
		int team = ((byte[]) Emulator.get("GameCanvas", "altTable"))[me];
		byte[] before = ExhibitionIT.gameSav();
		Emulator.key(Emulator.UP);
		Match.menuKey(Emulator.FIRE, 106); // "Yes"
		assertEquals(0, Match.score("home"));
		assertEquals(3, Match.score("away"));
		Match.menuKey(Emulator.FIRE, 115);
		byte[] row = ((byte[][]) Emulator.get("GameCanvas", "cellGrid"))[me];
		assertEquals(0, row[1]); // points
		assertEquals(1, row[4]); // lost
		assertEquals(before[3 * team + 2] + 1, ExhibitionIT.gameSav()[3 * team + 2]);
	}
}
