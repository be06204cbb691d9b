package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/***
 * Adds new methods to Canvas allowing the pressing and releasing of keys.
 *
 */
public class GameCanvas extends Canvas {

    private boolean fullScreen = false;

    public GameCanvas(){
        super();
        setFullScreenMode(true);
    }

    public void paint(Graphics gr) {
    }

    /**
     * Call keyPressed() using the default Canvas implementation.
     * @param key The key that was pressed down.
     */
    public void pressKey(int key) {
        // Calls this canvas's keyPressed handler directly, on the caller's thread, as if the key
        // were pressed.
        this.keyPressed(key);
    }

    /**
     * Call keyReleased() using the default Canvas implementation.
     * @param key The key that was released.
     */
    public void releaseKey(int key) {
        this.keyReleased(key);
    }

    /** Sets full screen mode. */
    public void setFullScreenMode(boolean mode) {
        fullScreen = mode;
        super.setFullScreenMode(mode);
    }

    /** Gets Canvas height. */
    public int getHeight() {
        // Fixed heights. The constructor's setFullScreenMode call sets fullScreen, so screenHeight
        // is returned from construction on.
        if (fullScreen) {
            return GameConfig.screenHeight;
        } else {
            return 182;
        }
    }

}
