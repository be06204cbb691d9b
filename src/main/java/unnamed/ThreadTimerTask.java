/*
 * Runs a Thread's run() body on the Timer's thread, never starting it.
 */
package unnamed;

import java.util.TimerTask;

public class ThreadTimerTask extends TimerTask {
	private Thread target;

	public ThreadTimerTask(Thread target) {
		this.target = target;
	}

	public void run() {
		target.run();
	}
}
