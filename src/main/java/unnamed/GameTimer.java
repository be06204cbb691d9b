package unnamed;

import java.util.Timer;

/**
 * Type of AppState.timer.
 */
public class GameTimer extends Timer {
}
