package unnamed;

/**
 * The codes match SoundPlayer's state field, which only ever takes 0, 1 or 3.
 */
public interface SoundListener {

	/**
     * Called with the current state (for convenience)
     * <ul>
     * <li> 0 = playing
     * <li> 1 = opened
     * <li> 3 = closed
     * </ul>
	 */
	abstract void onStateChanged(SoundPlayer soundPlayer, int state);
}
