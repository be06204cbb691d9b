package unnamed;

/**
 * Controls device vibration.
 */
public class Vibration {

	/**
     * Sets the device to vibrate.
     * @param cycles not used in J2ME.
	 * @param time the length of time to vibrate for, in ms.
	 */
	public static void vibrate(int cycles, long time) {
        // Needs AppState.initDisplay first. time is cast to int milliseconds, and cycles is
        // ignored.
        AppState.display.vibrate((int)time);
	}

	/**
	 * Stops the vibration started by vibrate.
	 */
	public static void cancel() {
        AppState.display.vibrate(0);
	}

	/**
	 * Not used in J2ME.
	 */
	public static void reset() {
	}
}
