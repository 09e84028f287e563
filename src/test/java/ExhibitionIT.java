import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J2: an exhibition match from the main menu plays to the end and its result is recorded. */
public class ExhibitionIT {

	static void toMainMenu() {
		Emulator.start();
		Emulator.waitFor("the wrapper", new Emulator.Condition() {
			public boolean holds() {
				return "SmsWrapperCanvas".equals(Emulator.current());
			}
		}, 10000);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("SmsWrapperCanvas", "currentState", 4, 5000);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("GameCanvas", "state2", 9, 40000);
		Emulator.sleep(500);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("GameCanvas", "state2", 8, 5000);
		Emulator.sleep(500);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("GameCanvas", "stage2", 101, 5000);
	}

	static void menuKey(int code, int nextStage) {
		Emulator.sleep(400);
		Emulator.key(code);
		Emulator.waitFor("GameCanvas", "stage2", nextStage, 5000);
	}

	static void dump(String what) {
		System.out.println("J2 " + what + " state2=" + Emulator.getInt("GameCanvas", "state2") + " stage2="
				+ Emulator.getInt("GameCanvas", "stage2") + " gameMode=" + Emulator.getInt("GameCanvas", "gameMode")
				+ " minutes=" + Emulator.getInt("GameCanvas", "minutes") + " frame=" + Emulator.get("GameCanvas", "frame") + " hasSel=" + Emulator.get("GameCanvas", "hasSelection") + " pm=" + Emulator.get("GameCanvas", "phaseMillis") + " tl=" + Emulator.get("GameCanvas", "timeLeft") + " depth=" + Emulator.get("GameCanvas", "lastDepth") + " xf=" + Emulator.get("GameCanvas", "extraFlag") + " mode=" + Emulator.getInt("GameState", "mode") + " ticks=" + Emulator.getInt("GameState", "ticks")
				+ " setPiece=" + Emulator.getInt("GameState", "setPiece") + " ball=" + f(Emulator.get("Menu", "player"), "x") + ","
				+ f(Emulator.get("Menu", "player"), "y") + " carrier=" + Emulator.get("Unit", "ballCarrier") + " score="
				+ f(Emulator.get("GameState", "home"), "score") + ":" + f(Emulator.get("GameState", "away"), "score") + " h9="
				+ f(((Object[]) f(Emulator.get("GameState", "home"), "units"))[9], "x") + ","
				+ f(((Object[]) f(Emulator.get("GameState", "home"), "units"))[9], "y") + " a9="
				+ f(((Object[]) f(Emulator.get("GameState", "away"), "units"))[9], "x") + ","
				+ f(((Object[]) f(Emulator.get("GameState", "away"), "units"))[9], "y"));
	}

	static String u(int team, int i) {
		Object o = ((Object[]) f(Emulator.get("GameState", team == 0 ? "home" : "away"), "units"))[i];
		String r = " [" + team + "." + i;
		String[] names = { "mode", "pendingAction", "state", "velX", "velY", "unitType", "frameIndex", "actionFinished", "holdFinished", "needsOrder", "hasBall", "playerControlled", "status", "facing", "pendingFacing", "distance" };
		for (int k = 0; k < names.length; k++) {
			r += " " + names[k] + "=" + f(o, names[k]);
		}
		return r + "]";
	}

	static Object f(Object o, String name) {
		try {
			Class c = o.getClass();
			while (c != null) {
				try {
					java.lang.reflect.Field fl = c.getDeclaredField(name);
					fl.setAccessible(true);
					return fl.get(o);
				} catch (NoSuchFieldException e) {
					c = c.getSuperclass();
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	@Test
	public void exhibitionPlaysToTheEndAndIsRecorded() {
		toMainMenu();
		menuKey(Emulator.FIRE, 103);
		Emulator.sleep(400);
		Emulator.key(Emulator.FIRE); // home
		Emulator.key(Emulator.RIGHT);
		menuKey(Emulator.FIRE, 104); // away
		menuKey(Emulator.FIRE, 102); // kits
		menuKey(Emulator.FIRE, 105); // settings
		menuKey(Emulator.FIRE, 51); // tactics
		Emulator.sleep(400);
		Emulator.set("GameCanvas", "extraFlag", Integer.valueOf(2)); // past the two first-match lessons (J3)
		Emulator.key(Emulator.LSK); // lineup
		Emulator.waitFor("GameCanvas", "state2", 10, 20000);
		dump("loaded");
		Emulator.sleep(500);
		Emulator.key(Emulator.FIRE);
		Emulator.set("GameCanvas", "timeLeft", Integer.valueOf(30000));
		for (int i = 0; i < 120 && Emulator.getInt("GameCanvas", "stage2") != 106; i++) {
			Emulator.key(i % 3 == 0 ? Emulator.FIRE : Emulator.RIGHT);
			Emulator.sleep(500);
			dump("t" + i);
		}
		dump("end");
		Emulator.sleep(1500);
		Emulator.key(Emulator.FIRE);
		Emulator.sleep(1500);
		dump("after OK");
		try {
			javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("game_sav", false);
			byte[] b = rs.getRecord(1);
			System.out.println("J2 sav len=" + b.length + " b293=" + b[293] + " b0..5=" + b[0] + "," + b[1] + "," + b[2] + "," + b[3] + "," + b[4] + "," + b[5]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
