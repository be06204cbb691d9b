package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Application-wide state, held in static fields.
 */
public class AppState {

	/** Lock used to synchronize exclusive operations */
	public static Object lock = new Object();
	
	/** Hashtable containing global resources. */
	public static Hashtable resources = new Hashtable();

	private static long lastTime = 0L;

	public static GameTimer timer = null;

	public static boolean soundOn = false;

	private static long startTime = 0L;

	/** The current canvas. */
	public static Canvas canvas = null;

	public static boolean pendingExit = false;
	public static boolean sleeping = false;

	public static Boolean lastResult = null;

    /** The current display, used for vibration. */
    public static Display display;

	/**
	 * Must run before Vibration.vibrate, which reads display. Paperboy.startApp calls this before
	 * showGame.
	 */
	public static void initDisplay(MIDlet midlet) {
		display = Display.getDisplay(midlet);
	}

}
