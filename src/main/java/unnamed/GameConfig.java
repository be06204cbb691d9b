package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class GameConfig {

    /** The Canvas displaying the game. */
    public static GameCanvas mainCanvas = null;

    /** The Displayable containing the main canvas. */
    public static Displayable currentDisplay = null;
    
    /** Number of lives at game start. */
    public static int lives = 4;
    
    /** Game level. */
    public static int level = 2;

    /** Whether the fire and pause commands become key presses. */
    public static boolean commandsEnabled = true;
    
    /** The fire paper throw command. */
    private static Command fireCmd;

    /** Whether the game is paused. */
    public static boolean paused = false;

    /** The pause game command. */
    private static Command pauseCmd;

    /** Whether left key is being held. */
    public static boolean leftKeyHeld = false;

    /** Action handled for the fire command. */
    public static int fireAction = 2;

    /** Whether the game is over. */
    public static boolean gameOver = false;

    public static boolean rightKeyHeld = false;

    public static int bonusCount = 3;

    public static int screenHeight = 204;
    public static int speed = 5;
    public static int turnSpeed = 5;

    /** Action handled for the pause command. */
    public static int pauseAction = 1;

    /** Listener for the commands. */
    private static CommandCanvas commandListener = new CommandCanvas();

    public static boolean firstRun = true;

    public static int normalHeight = 176;

    /** Canvas for associating with commands. */
    private static class CommandCanvas extends Canvas implements CommandListener {
        /**
         * Synchronized, so commands are handled one at a time. Exceptions are printed rather than
         * passed back to the display.
         */
        public synchronized void commandAction(Command c, Displayable d) {
            try {
                if (c == fireCommand()) {
                    handleAction(fireAction);

                } else if (c == pauseCommand()) {
                    handleAction(pauseAction);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs on the command thread. The key press happens on a new thread, so the 200 ms hold
         * does not block command delivery.
         */
        public void handleAction(final int action) {
            // On the first call, turn the flag off for the GX25 and GX15 platforms.
            if (firstRun) {
                try {
                    // An undefined property gives null, which is checked below. Any Throwable
                    // keeps commandsEnabled as it is.
                    String platform = System.getProperty("microedition.platform");
                    if (platform != null) {
                        if (platform.equals("GX25") || platform.equals("GX15")) {
                            commandsEnabled = false;
                        }
                    }
                } catch (Throwable t) {
                    // Platform unknown, keep the current setting.
                }
                // Cleared even when the lookup fails, so the platform check runs at most once.
                firstRun = false;
            }
            // Commands become key presses only while commandsEnabled is true.
            if (commandsEnabled) {
                // Simulate a short press of key code -7 or KEY_NUM5 on the active canvas.
                Runnable r = new Runnable() {
                    public void run() {
                        GameCanvas gameCanvas = GameConfig.getActiveCanvas();
                        // With the defaults, pause (1) presses the back key -7 and fire (2) presses
                        // KEY_NUM5. Any other action does nothing.
                        if (action == 1) {
                            leftKeyHeld = true;
                            gameCanvas.pressKey(-7);
                            // The key is held 200 ms. If the sleep is interrupted, the release
                            // still follows.
                            try {Thread.sleep(200); } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            gameCanvas.releaseKey(-7);
                        } else if (action == 2) {
                            rightKeyHeld = true;
                            gameCanvas.pressKey(Canvas.KEY_NUM5);
                            try {Thread.sleep(200); } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            gameCanvas.releaseKey(Canvas.KEY_NUM5);
                        }

                    }
                };
                Thread t = new Thread(r);
                t.start();
            }
        }

        public void paint(Graphics graphics) {
        }
    }

    /**
     * Picks a type from the leading bytes, and unknown data falls back to MIDI. The array must
     * hold every index read: at least 9 bytes when it starts with 'R', and past the tag offset
     * when it starts with "MM".
     */
    public static String detectMimeType(final byte[] bytes) {
        if (bytes[0] == 'R') {
            if (bytes[8] == 'W') {
                // WAVE.
                return "audio/x-wav";
            }
            else if (bytes[8] == 'Q') {
                // QCP
                return "audio/vnd.qcelp";
            }
        }
        else if (bytes[0] == 'M' && bytes[1] == 'T') {
            // MIDI
            return "audio/midi";
        }
        else if (bytes[0] == '#') {
            // AMR
            return "audio/amr";
        }
        else if (bytes[0] == 'M' && bytes[1] == 'M') {
            // Byte 15 plus 16 is the offset of a three-letter tag. For example, 4 in byte 15 puts
            // the tag at bytes 20 to 22.
            int skip = (bytes[15] & 0xFF) + 16;
            if (bytes[skip] == 'A' && bytes[skip + 1] == ('T') && bytes[skip + 2] == ('R')) {
                // ATR.
                return "audio/adpmc";
            }
            else if (bytes[skip] == 'M' && bytes[skip + 1] == 'T' && bytes[skip + 2] == 'R') {
                // MTR
                return "audio/adpmc";
            }
            else if (bytes[skip] == 'M' && bytes[skip + 1] == 'M' && bytes[skip + 2] == 'M') {
                // MMF
                return "audio/smaf-phrase";
            }
        }
        else if (bytes[0] == -1) {
            // MP3, first byte 0xFF.
            return "audio/mp3";
        }
        // Default to MIDI.
        return "audio/midi";
    }

    /**
     * commandAction compares by reference against the command returned here.
     */
    public static Command fireCommand() {
       return fireCmd;

    }

    public static Command pauseCommand() {
       return pauseCmd;
    }

    /** Canvas that receives the simulated key presses. */
    private static GameCanvas activeCanvas;

    public static boolean cheatsOn = false;

    private static Hashtable loadedImages = new Hashtable();
    private static Hashtable loadedSounds = new Hashtable();

    public static String statusText = "";

    /**
     * Gives the canvas the fire and pause commands and their listener, and makes it the canvas
     * that handleAction sends simulated key presses to.
     */
    public static void setActiveCanvas(GameCanvas canvas) {
        fireCmd = new Command(StringTable.texts[51], Command.OK, 1);
        pauseCmd = new Command(StringTable.texts[58], Command.BACK, 1);
        canvas.addCommand(fireCmd);
        canvas.addCommand(pauseCmd);
        canvas.setCommandListener(commandListener);
        activeCanvas = canvas;
    }

    /**
     * The canvas that handleAction sends simulated key presses to.
     */
    public static GameCanvas getActiveCanvas() {
    	return activeCanvas;
    }

}
