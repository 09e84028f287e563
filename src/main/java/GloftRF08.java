/*
 * Acts as the MIDlet entry point. The constructor publishes itself through the static instance
 * field and increments launchCount. startApp sends control to SmsWrapperCanvas until its
 * isAccessGranted check passes. After that it creates the GameCanvas once, shows it and runs it on
 * its own thread. destroyApp clears the display and the static canvas, so a later startApp builds
 * a fresh one.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet entry point.
 * Bootstraps the game canvas on startApp().
 */
public class GloftRF08 extends MIDlet {
    /**
     * Static handle other classes use to reach the MIDlet; PromoScreen reads every JAD property
     * through it.
     */
    public static GloftRF08 instance;
    public static GameCanvas canvas;
    public static boolean gameStarted;
    public static long launchCount = 1161981756646125696L;

    public GloftRF08() {
        instance = this;
        GloftRF08.launchCount++;
    }

    public final void startApp() throws MIDletStateChangeException {
        // The purchase/demo wrapper comes first, until the game is unlocked or launched from it.
        if (!SmsWrapperCanvas.isAccessGranted()) {
            if (SmsWrapperCanvas.instance == null) {
                new SmsWrapperCanvas();
            }
            SmsWrapperCanvas.instance.show();
            return;
        }
        // The null check keeps a resumed startApp from creating a second canvas and thread.
        if (GloftRF08.canvas == null) {
            GloftRF08.canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(GloftRF08.canvas);
            new Thread(GloftRF08.canvas).start();
        }
    }

    public final void pauseApp() {
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
        GloftRF08.canvas = null;
    }
}
