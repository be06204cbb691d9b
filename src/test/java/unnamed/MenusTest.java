/*
 * Walks the main menu and the screens it opens by pressing keys on the running game, and checks
 * each step through menuState, configData, the cursors and the saved records. Each test starts
 * from the main menu, either on a fresh in-memory store or on preloaded records. Beeps are checked
 * by comparing a sound's private player with the static field holding the last player started. The
 * vibrate test rides route 2 into its first obstacle twice, once with vibrate on and once after
 * turning it off in the pause menu.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.BACK;
import static unnamed.GameHarness.DOWN;
import static unnamed.GameHarness.LEFT;
import static unnamed.GameHarness.RIGHT;
import static unnamed.GameHarness.SELECT;
import static unnamed.GameHarness.UP;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

/** The main menu and the screens it opens: options, help, about, exit and the cheats (issue 6). */
public class MenusTest {

    private GameHarness game;

    @After
    public void stopGame() throws Exception {
        if (game != null) {
            game.stop();
        }
    }

    /**
     * Each press waits until the game's key queue is empty, so the next key never arrives before
     * the previous one is handled.
     */
    private void press(int... keys) throws Exception {
        for (int key : keys) {
            game.press(key);
        }
    }

    /**
     * Shorthand for the screen number the assertions compare against.
     */
    private int menu() {
        return game.get("menuState");
    }

    @Test
    public void eachMainMenuItemOpensItsScreen() throws Exception {
        game = GameHarness.start();
        game.waitForMainMenu();
        // Items 4..0 (up from item 0 wraps to 4): exit confirm, about, help/options, hi-scores, route select.
        int[] opens = {2, 13, 8, 20, 7};
        // opens is indexed by item, not by loop step. The first UP wraps the cursor to 4, which
        // expects 7, the exit confirm, and item 0 expects 2, the route screen.
        for (int item = 4; item >= 0; item--) {
            press(UP);
            assertEquals("cursor", item, game.get("menuIndices", 0));
            press(SELECT);
            assertEquals("screen of item " + item, opens[item], menu());
            press(item == 1 ? SELECT : BACK); // the hi-scores close with select
            assertEquals("back from item " + item, 0, menu());
        }
    }

    @Test
    public void optionsChangeWithLeftRightSaveWithSelectAndBackCancels() throws Exception {
        game = GameHarness.start(); // a new store: sound and vibrate off
        game.waitForMainMenu();
        press(DOWN, DOWN, SELECT, DOWN, DOWN, SELECT); // help/options, then its options item
        assertEquals("options", 6, menu());
        // From the first options row, RIGHT turns sound on, DOWN moves to vibrate and LEFT turns
        // vibrate on, so a setting changes with either direction.
        press(RIGHT, DOWN, LEFT);
        assertEquals("sound", 1, game.get("configData", 0));
        assertEquals("vibrate", 1, game.get("configData", 2));
        // sounds is a static array of the MIDlet class as the emulator loaded it, and element 0 is
        // the beep that SELECT should start.
        Object beep = Array.get(game.gameClass("PB.Paperboy").getField("sounds").get(null), 0);
        Field player = beep.getClass().getDeclaredField("player");
        player.setAccessible(true);
        Field playing = beep.getClass().getField("playing"); // the last player started
        // Before SELECT the beep's player must not be the last one started, and after SELECT with
        // sound on it must be.
        assertNotSame("no beep with the sound off", player.get(beep), playing.get(null));
        press(SELECT);
        assertSame("the select beep plays with the sound on", player.get(beep), playing.get(null));
        assertEquals("Data Saved", 14, menu());
        // The saved record has sound and vibrate at 1, while the other two bytes keep their 0.
        assertArrayEquals(new byte[] {1, 0, 1, 0}, game.record(1));
        press(SELECT, SELECT); // back to help/options, and the options again
        assertEquals("options", 6, menu());
        press(RIGHT); // the cursor stayed on vibrate
        assertEquals("vibrate", 0, game.get("configData", 2));
        // BACK leaves without saving: vibrate falls back to the saved 1, and record 1 still has
        // the bytes saved before.
        press(BACK);
        assertEquals("help/options", 8, menu());
        assertEquals("vibrate after back", 1, game.get("configData", 2));
        assertArrayEquals(new byte[] {1, 0, 1, 0}, game.record(1));
    }

    @Test
    public void withVibrateOnACrashVibratesAndOptionsInPauseTurnItOff() throws Exception {
        // Vibrate on; route 2, whose first obstacle comes soonest.
        game = GameHarness.start(new byte[] {0, 0, 1, 2}, new byte[243], new byte[1074], new byte[1074], new byte[1074]);
        game.waitForMainMenu();
        game.startRide();
        // startRide begins a new game with 2 lives, so the first crash leaves 1, and
        // vibrationTimer above 0 shows the vibration started.
        rideIntoTheFirstObstacle("a vibration", () -> game.get("vibrationTimer") > 0);
        assertEquals("lives", 1, game.get("runData", 0));
        // The restart is taken as over once gameState is 3 and inputMode is no longer 5.
        game.waitUntil("the restart", 10000, () -> game.get("gameState") == 3 && game.get("inputMode") != 5);
        press(BACK, DOWN, SELECT); // pause, options
        assertEquals("options in pause", 5, menu());
        // In the pause options one DOWN reaches vibrate, RIGHT turns it from 1 to 0, and SELECT
        // saves record 1.
        press(DOWN, RIGHT, SELECT);
        assertEquals("Data Saved", 14, menu());
        assertEquals("vibrate saved", 0, game.record(1)[2]);
        press(SELECT);
        assertEquals("pause", 4, menu());
        press(BACK);
        // Resuming waits for inputMode 1, the riding mode startRide also waits for.
        game.waitUntil("riding", 5000, () -> game.get("gameState") == 3 && game.get("inputMode") == 1);
        // The restart point is just before the obstacle.
        rideIntoTheFirstObstacle("the second crash", () -> game.get("runData", 0) == 0);
        // With vibrate now saved off, the second crash must leave vibrationTimer at 0 over several
        // ticks.
        Thread.sleep(400); // several play ticks
        assertEquals("vibration", 0, game.get("vibrationTimer"));
        assertTrue("the crash's vibration is left pending", game.get("bonusTimer") > 0);
    }

    /** Route 2's first obstacle (row 200, column 80) is in the bike's way at dataOffset 2434..2530 (it stops near 2490). */
    private void rideIntoTheFirstObstacle(String what, BooleanSupplier until) throws Exception {
        // LEFT is released at dataOffset 2555 or below, and the bike keeps drifting while RIGHT
        // straightens it, so it stops near 2490, inside the obstacle's band.
        game.keyDown(LEFT);
        game.waitUntil("steered left", 5000, () -> game.get("dataOffset") <= 2555);
        game.keyUp(LEFT);
        game.keyDown(RIGHT); // face ahead again
        // speedLevel 2 is read as heading straight on.
        game.waitUntil("straight on", 5000, () -> game.get("speedLevel") == 2);
        game.keyUp(RIGHT);
        game.keyDown(UP); // full speed
        // The caller's condition ends the wait, so the same ride serves both the first crash and
        // the second.
        game.waitUntil(what, 20000, until);
        game.keyUp(UP);
    }

    @Test
    public void helpPagesTurnWithLeftRightAndBackReturnsToTheHelpMenu() throws Exception {
        game = GameHarness.start();
        game.waitForMainMenu();
        press(DOWN, DOWN, SELECT, SELECT); // help/options, the game
        assertEquals("help page", 17, menu());
        // pageCount is read from the game, so the test holds for any help text of more than one
        // page.
        int pages = game.get("pageCount");
        assertTrue("pages", pages > 1);
        // LEFT on the first page leaves pageIndex at 0, so the pages do not wrap.
        press(LEFT);
        assertEquals("page before the first", 0, game.get("pageIndex"));
        // pageCount RIGHT presses from page 0 go one press past the last page, so pageIndex
        // stopping at pages - 1 shows the end is held too.
        for (int i = 0; i < pages; i++) {
            press(RIGHT);
        }
        assertEquals("page after the last", pages - 1, game.get("pageIndex"));
        press(LEFT);
        assertEquals("page", pages - 2, game.get("pageIndex"));
        press(BACK);
        assertEquals("help/options", 8, menu());
        // The second help item opens on page 0, not on the page left open in the first.
        press(DOWN, SELECT);
        assertEquals("how to play", 18, menu());
        assertEquals("page", 0, game.get("pageIndex"));
        press(BACK, BACK);
        assertEquals("main menu", 0, menu());
    }

    @Test
    public void aboutShowsTheVersionOfTheJad() throws Exception {
        // The expected label comes from the same jad the emulator was started with, and the regex
        // keeps only the MIDlet-Version value up to the line end.
        String jad = new String(Files.readAllBytes(Paths.get(getClass().getResource("/route-rider.jad").toURI())),
                StandardCharsets.UTF_8);
        String version = "Ver " + jad.replaceAll("(?s).*MIDlet-Version: *([^\\r\\n]*).*", "$1");
        game = GameHarness.start();
        game.waitForMainMenu();
        press(UP, UP, SELECT);
        assertEquals("about", 20, menu());
        // The about page's labels are set on the game thread, so they are polled for up to 2 s.
        game.waitUntil("the page shows " + version, 2000,
                () -> Arrays.asList((String[]) game.value("labels")).contains(version));
        press(BACK);
        assertEquals("main menu", 0, menu());
    }

    @Test
    public void exitAsksAndYesDestroysTheMidlet() throws Exception {
        game = GameHarness.start();
        game.waitForMainMenu();
        press(UP, SELECT, DOWN, SELECT); // exit, no
        assertEquals("main menu", 0, menu());
        press(SELECT);
        assertEquals("confirm", 7, menu());
        // menuIndices keeps a cursor per menu, so index 7 is the confirm screen's cursor.
        assertEquals("the cursor starts on yes", 0, game.get("menuIndices", 7));
        // The thread is taken before yes so that it can be joined after the game has ended.
        Thread thread = (Thread) game.value("gameThread");
        game.keyDown(SELECT); // yes (its release is never handled: the game has ended)
        // runningMidlet changes once the game destroys itself and the emulator drops the MIDlet.
        game.waitUntil("the MIDlet ends", 5000, () -> !GameHarness.runningMidlet().equals("PB.Paperboy"));
        Field running = game.gameClass("PB.Paperboy").getDeclaredField("game");
        running.setAccessible(true);
        // Paperboy's static game field, read through the emulator's loader, must be null after
        // destroyApp.
        assertEquals("destroyApp dropped the game", null, running.get(null));
        // Waits up to 3 s for the game thread to return.
        thread.join(3000);
        assertFalse("the game thread ends", thread.isAlive());
    }

    @Test
    public void aCheatKeepsThePapersUntilItIsCleared() throws Exception {
        game = GameHarness.start();
        game.waitForMainMenu();
        // Each cheat takes six key codes in keySequences, so entries 6 to 11 make up the second
        // one.
        for (int i = 6; i < 12; i++) {
            press(game.get("keySequences", i)); // the second sequence: papers
        }
        assertEquals("Cheats Active", 21, menu());
        assertEquals("papers cheat", 1, game.get("cheatFlags", 1));
        press(BACK);
        assertEquals("main menu", 0, menu());
        // With the cheat a throw leaves the bag at 10, and without it at 9.
        assertEquals("papers with the cheat", 10, papersAfterAThrow());
        press(BACK, SELECT, SELECT); // pause, end game, yes
        press(DOWN, DOWN, SELECT, DOWN, DOWN, SELECT); // help/options, options
        // With a cheat set the options screen is 9, not 6, and two DOWNs reach its Clear Cheats
        // row.
        assertEquals("options with Clear Cheats", 9, menu());
        press(DOWN, DOWN, SELECT);
        assertEquals("papers cheat", 0, game.get("cheatFlags", 1));
        assertEquals("options", 6, menu());
        // Two BACKs return to the main menu with the cursor still on help/options (2), and two UPs
        // bring it to play.
        press(BACK, BACK, UP, UP);
        assertEquals("play", 0, game.get("menuIndices", 0));
        assertEquals("papers without the cheat", 9, papersAfterAThrow());
    }

    /**
     * Starts a ride, throws one paper and returns the count once bounceActive is 0, so the result
     * is the bag after exactly one throw.
     */
    private int papersAfterAThrow() throws Exception {
        game.startRide();
        assertEquals("papers", 10, game.get("runData", 1));
        press(SELECT);
        game.waitUntil("the throw", 2000, () -> game.get("bounceActive") == 0);
        return game.get("runData", 1);
    }
}
