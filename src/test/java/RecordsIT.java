import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The records screen (options, row 4 → 125) shows each competition's holder from game_sav,
 * the last one won first, and "no holder" for an empty one; team select shows a team's W/D/L.
 */
public class RecordsIT {

	@Test
	public void recordsAndTeamResults() throws Exception {
		Emulator.toMainMenu();
		byte[] b = ExhibitionIT.gameSav();
		b[0] = 5; // team 0: won 5, drawn 1, lost 2
		b[1] = 1;
		b[2] = 2;
		b[282] = 1; // last won: cup 2, held by team 7
		b[283 + 2] = 1;
		b[283 + 3] = 7;
		RecordStore rs = RecordStore.openRecordStore("game_sav", false);
		rs.setRecord(1, b, 0, b.length);
		rs.closeRecordStore();

		Competition.row(4);
		Match.menuKey(Emulator.FIRE, 120); // options read game_sav
		Competition.row(4);
		Match.menuKey(Emulator.FIRE, 125);
		Emulator.sleep(400);
		assertEquals(1, Emulator.getInt("GameCanvas", "difficulty2"));
		assertEquals("Team 8", ((String[]) Emulator.get("GameCanvas", "labels3"))[0]); // team 7
		Emulator.key(Emulator.LEFT); // cup 1: no holder
		assertEquals(0, Emulator.getInt("GameCanvas", "difficulty2"));
		assertEquals(0, ((byte[]) Emulator.get("GameCanvas", "optionData"))[0]);
		Match.menuKey(Emulator.RSK, 120);
		Match.menuKey(Emulator.RSK, 101);

		Competition.row(0);
		Match.menuKey(Emulator.FIRE, 103); // team 0 under the cursor: its W/D/L in the footer
		byte[] wdl = (byte[]) Emulator.get("GameCanvas", "snapshotA");
		assertEquals(5, wdl[0]);
		assertEquals(1, wdl[1]);
		assertEquals(2, wdl[2]);
	}
}
