import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The competition pieces under the screens: the draw (distinct teams, the player's team
 * in its slot), the league table order (points, then goal difference, each division on its own)
 * and the cl_sav layout (resources T3) written and read back.
 */
public class CompetitionLogicIT {

	static Object call(String name) {
		return Emulator.call("GameCanvas", name, new Class[0], new Object[0]);
	}

	@Test
	public void drawTableAndSaveLayout() throws Exception {
		Competition.toMainMenu();
		Competition.start(false, 0);

		// The draw: 32 different teams (locked ones too, as opponents), the player's in its slot.
		byte[] teams = (byte[]) Emulator.get("GameCanvas", "altTable");
		int me = Emulator.getInt("GameCanvas", "cursorValue");
		assertEquals(((int[]) Emulator.get("GameCanvas", "selection2"))[0], me);
		java.util.Set seen = new java.util.HashSet();
		for (int i = 0; i < 32; i++) {
			assertTrue(teams[i] >= 0);
			seen.add(Byte.valueOf(teams[i]));
		}
		assertEquals(32, seen.size());

		// The table: points first, then the difference (bytes 5-6, high byte first).
		Emulator.set("GameCanvas", "flagBytes", new byte[32]);
		byte[][] grid = (byte[][]) Emulator.get("GameCanvas", "cellGrid");
		for (int i = 0; i < 32; i++) {
			java.util.Arrays.fill(grid[i], (byte) 0);
			grid[i][1] = (byte) (i % 16 == 3 || i % 16 == 9 ? 9 : i % 4);
		}
		grid[9][6] = 2; // +2: ahead of row 3 on the same points
		grid[19][5] = -1; // -256: behind row 25
		((int[]) Emulator.get("GameCanvas", "selection2"))[0] = 9;
		call("sortTable");
		byte[] rank = (byte[]) Emulator.get("GameCanvas", "flagBytes");
		assertEquals(9, rank[0]);
		assertEquals(3, rank[1]);
		assertEquals(0, Emulator.getInt("GameCanvas", "altValue")); // the player's place
		assertEquals(25, rank[16]);
		assertEquals(19, rank[17]);
		for (int i = 3; i < 16; i++) {
			assertTrue(grid[rank[i - 1]][1] >= grid[rank[i]][1]);
			assertTrue(grid[rank[i + 15]][1] >= grid[rank[i + 16]][1]);
		}

		// cl_sav: pack, scramble, unpack.
		grid[7][1] = 12;
		teams[5] = 40;
		Emulator.set("GameCanvas", "stage", Integer.valueOf(4));
		((short[]) Emulator.get("GameCanvas", "rightScores"))[10] = 300;
		Emulator.set("GameCanvas", "saveBuffer", new byte[426]);
		call("packSaveData");
		byte[] buf = (byte[]) Emulator.get("GameCanvas", "saveBuffer");
		assertEquals(4, buf[0]);
		assertEquals(me, buf[1]);
		assertEquals(32, buf[2]);
		assertEquals(12, buf[3 + 8 * 7 + 1]);
		assertEquals(40, buf[293 + 5]);
		assertEquals(300, (buf[424] & 0xff) | buf[425] << 8);
		grid[7][1] = 0;
		teams[5] = 0;
		Emulator.set("GameCanvas", "stage", Integer.valueOf(0));
		((short[]) Emulator.get("GameCanvas", "rightScores"))[10] = 0;
		call("unpackSaveData");
		assertEquals(12, grid[7][1]);
		assertEquals(40, teams[5]);
		assertEquals(4, Emulator.getInt("GameCanvas", "stage"));
		assertEquals(300, ((short[]) Emulator.get("GameCanvas", "rightScores"))[10]);
	}
}
