import java.util.Timer;
import java.util.TimerTask;

/**
 * Ends a demo game: started by the purchase wrapper when it launches the game without an unlock, it
 * brings the wrapper back in its "demo over" state (10) when the demo time has run out.
 */
public class DemoTimer extends TimerTask {

	private static Timer timer;

	public static void start(long ms) {
		// Playing the demo again restarts the count.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(new DemoTimer(), ms);
	}

	public void run() {
		// The wrapper freed its images and fonts when it launched the game: its start state loads
		// them again before the "demo over" state shows.
		SmsWrapperCanvas.instance.setState(0, 0);
		SmsWrapperCanvas.instance.setState(10, 0);
	}
}
