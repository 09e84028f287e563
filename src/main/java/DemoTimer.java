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
		SmsWrapperCanvas.instance.setState(10, 0);
	}
}
