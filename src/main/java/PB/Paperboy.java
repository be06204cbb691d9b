package PB;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppState;
import unnamed.GameConfig;
import unnamed.GameScreen;
import unnamed.SoundPlayer;

/**
 * Sounds load in the constructor, before startApp. Display setup and game creation wait for the
 * first startApp.
 */
public class Paperboy extends MIDlet {

    /** Game class. */
    private static GameScreen game = null;
    
    /** Array of Sounds. */
    public static SoundPlayer[] sounds;
    
    /** Whether the game is started. */
    public boolean started = false;

	public Paperboy() {
        // Preload the sounds.
        loadSounds();
	}

    /** Show the game canvas. */
	public void showGame() {
		// game is static, so one GameScreen is reused across calls until destroyApp clears it.
		if (game == null) {
            game = new GameScreen(this);
			if (game != null) {
				game.startGame();
				GameConfig.setActiveCanvas(game);
				Display.getDisplay(this).setCurrent(game);
			}
		} else {
			Display.getDisplay(this).setCurrent(game);
			game.showNotify();
		}
	}

    /** Pause the application. */
	public void pauseApp() {
	}

    /** Destroy the application. */
	public void destroyApp(boolean unconditional) {
		// Stops the game and drops it, so a later showGame builds and starts a new GameScreen.
		if (game != null) {
			game.stopGame();
			game = null;
		}
	}

    /** Take action to exit the game. */
	public void exit() {
		// The game is stopped before the display is cleared and the MIDlet reports itself
		// destroyed.
		destroyApp(false);
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
	}

    /** Read a resource from in-jar storage.
     * @param name Resource name.
     * @return Array of bytes with the resource contents.
     */
	public byte[] readResource(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
            // Get a resource as a stream.
            InputStream resourceStream = this.getClass().getResourceAsStream(name);
            // A missing resource gives a null stream, which ends in the catch below after the
            // exception is printed.
            int i = resourceStream.read();
			while ( i != -1 ) {
				out.write(i);
                i = resourceStream.read();
			}
            resourceStream.close();
		} catch(Exception e) {
			System.out.println(e);
		}
        // Return whatever was read, empty if nothing could be read.
		return out.toByteArray();
	}

    /** Load the sounds for the game. */
	public void loadSounds() {
		// Create an array of Sounds (only two in this program)
		int SOUND_COUNT = 2;
		sounds = new SoundPlayer[SOUND_COUNT];

		// Sounds are built in order. If one constructor throws, that slot and the later ones stay
		// null.
		try {
			// Load the sounds
			sounds[0] = new SoundPlayer( readResource("/beep0.ott"), 1);
			sounds[1] = new SoundPlayer( readResource("/beep1.ott"), 1);
		} catch (Exception err) {
			// Load failed!
			System.out.println("Sound");
		}
	}

    /** Start the application. */
	public void startApp() {

        // If application is already started then don't recreate it.
        if (started) {
            // startApp is called again on every resume from pause, and the flag limits setup to
            // the first call.
            return;
        }

        // Set the started flag.
        started = true;

        // Need to initialize display before calling showGame.
        AppState.initDisplay(this);

        // Show the game.
		showGame();
	}
}
