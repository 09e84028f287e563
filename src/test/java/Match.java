/** Drives the main menu to a match on screen 4 and reads match objects; shared by the match tests. */
public class Match {

	static void menuKey(int code, int nextStage) {
		Emulator.sleep(400);
		Emulator.key(code);
		Emulator.waitFor("GameCanvas", "stage2", nextStage, 5000);
	}

	/** From the main menu (row 0): two teams, kits, settings, tactics, line-up, then 5 at screen 10. */
	static void exhibition(int matchesFinished) {
		menuKey(Emulator.FIRE, 103); // exhibition
		Emulator.sleep(400);
		Emulator.key(Emulator.FIRE); // home team
		Emulator.key(Emulator.RIGHT);
		menuKey(Emulator.FIRE, 104); // away team
		menuKey(Emulator.FIRE, 102); // kits
		menuKey(Emulator.FIRE, 105); // settings
		menuKey(Emulator.FIRE, 51); // tactics
		Emulator.sleep(400);
		// Two or more: past the two first-match lessons, which would otherwise load instead.
		Emulator.set("GameCanvas", "extraFlag", Integer.valueOf(matchesFinished));
		Emulator.key(Emulator.LSK); // lineup
		kickOff();
	}

	/** Screen 10 (loaded) to screen 4 with 5. */
	static void kickOff() {
		Emulator.waitFor("GameCanvas", "state2", 10, 20000);
		Emulator.sleep(500);
		Emulator.key(Emulator.FIRE); // start
		Emulator.waitFor("GameCanvas", "state2", 4, 5000);
	}

	static void waitForPlay() {
		Emulator.waitFor("kick-off taken", new Emulator.Condition() {
			public boolean holds() {
				return Emulator.getInt("GameState", "mode") == 0 && Emulator.getInt("GameState", "setPiece") == 0;
			}
		}, 15000);
	}

	static Object field(Object o, String name) {
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// the superclass may declare it
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		throw new RuntimeException(name);
	}

	static void setField(Object o, String name, int value) {
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				f.setInt(o, value);
				return;
			} catch (NoSuchFieldException e) {
				// the superclass may declare it
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		throw new RuntimeException(name);
	}

	static int score(String side) {
		return ((Integer) field(Emulator.get("GameState", side), "score")).intValue();
	}

	/** Puts the ball still in the goal the home side attacks (+x), or the other one. */
	static void ballInGoal(boolean homeAttacks) {
		Object ball = Emulator.get("Menu", "player");
		setField(ball, "velX", 0);
		setField(ball, "velY", 0);
		setField(ball, "posZ", 0);
		setField(ball, "y", 0);
		setField(ball, "x", homeAttacks ? 137000 : -137000);
	}

	/** After a goal: the goal scene, then the replay, which LSK leaves. */
	static void leaveReplay() {
		Emulator.waitFor("GameCanvas", "stage2", 50, 10000);
		Emulator.sleep(300);
		Emulator.key(Emulator.LSK);
		Emulator.waitFor("GameCanvas", "state2", 4, 5000);
	}
}
