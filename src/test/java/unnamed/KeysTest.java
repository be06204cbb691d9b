/*
 * Drives the real game through GameHarness to check two things: a held steering key keeps dirX and
 * savedDirX at 1 until its release sets both to 0, and GameConfig's fire and pause commands, sent
 * to the canvas's own listener, throw a paper and open the pause menu. Each test starts a first
 * run, waits for the main menu and starts a ride. The After method freezes the game so that the
 * next test's start can replace the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.LEFT;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Test;

/** Keys held and released in a ride, and the canvas's soft-key commands (issue 5). */
public class KeysTest {

    /**
     * JUnit makes a new instance for each test, so this is null until start returns.
     */
    private GameHarness game;

    /**
     * Runs after every test, failed ones included, so no game thread keeps ticking into the next
     * test.
     */
    @After
    public void stopGame() throws Exception {
        if (game != null) {
            game.stop();
        }
    }

    @Test
    public void aHeldSteeringKeySteersUntilItIsReleased() throws Exception {
        game = GameHarness.start();
        game.waitForMainMenu();
        game.startRide();
        game.keyDown(LEFT);
        assertEquals("steering", 1, game.get("dirX"));
        Thread.sleep(300); // a few ticks with the key held: no release is made up
        assertEquals("still steering", 1, game.get("dirX"));
        assertEquals("kept steering", 1, game.get("savedDirX"));
        game.keyUp(LEFT);
        assertEquals("steering after the release", 0, game.get("dirX"));
        assertEquals("kept steering after the release", 0, game.get("savedDirX"));
    }

    @Test
    public void theFireCommandThrowsAndThePauseCommandPauses() throws Exception {
        game = GameHarness.start();
        game.waitForMainMenu();
        game.startRide();
        command("fireCommand");
        // runData[1] is the paper count, 10 when a ride starts, so 9 means one paper has left the
        // bag.
        game.waitUntil("a paper is thrown", 3000, () -> game.get("runData", 1) == 9);
        command("pauseCommand");
        // The pause command must reach the same state that BACK opens in a ride: gameState 1 with
        // menuState 4.
        game.waitUntil("the pause menu", 3000, () -> game.get("gameState") == 1 && game.get("menuState") == 4);
    }

    /** Sends GameConfig's command to the game canvas's listener, as the display does for a soft key. */
    private void command(String name) throws Exception {
        Displayable canvas = game.canvas();
        // GameConfig is reached through the emulator's class loader, so its static getter is
        // looked up by name and invoked with a null target.
        Command command = (Command) game.gameClass("unnamed.GameConfig").getMethod(name).invoke(null);
        // The command list and the listener are private to Displayable, so both are read by
        // reflection, and the command must already be on the canvas before any action is sent.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        assertTrue(name + " is on the canvas", ((Vector<?>) commands.invoke(canvas)).contains(command));
        // This holds the listener the game registered, and calling its commandAction is what the
        // display does for the soft key.
        Field listener = Displayable.class.getDeclaredField("listener");
        listener.setAccessible(true);
        ((CommandListener) listener.get(canvas)).commandAction(command, canvas);
    }
}
