/*
 * Checks the store a first run creates and how saved settings are read back: five records of fixed
 * sizes, and preloaded values that show in configData and survive a restart unchanged.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** Start-up (intro, loading, record store) up to the main menu. */
public class MainMenuTest {

    private GameHarness game;

    @After
    public void stopGame() throws Exception {
        if (game != null) {
            game.stop();
        }
    }

    @Test
    public void aFirstRunReachesTheMainMenuAndCreatesTheStore() throws Exception {
        game = GameHarness.start();
        game.waitForMainMenu();
        // Record 1 holds the four setting bytes, and records 2 to 5 get the sizes the other tests
        // preload.
        assertEquals(4, game.record(1).length);
        assertEquals(243, game.record(2).length);
        for (int id = 3; id <= 5; id++) {
            assertEquals(1074, game.record(id).length);
        }
        // menuIndices[0] is the main menu cursor, and one DOWN from item 0 moves it to 1.
        game.press(GameHarness.DOWN);
        assertEquals("cursor", 1, game.get("menuIndices", 0));
    }

    @Test
    public void savedSettingsAreReadAndKeptAcrossARestart() throws Exception {
        byte[] settings = {1, 0, 1, 2}; // sound on, vibrate on, route 2
        game = GameHarness.start(settings, new byte[243], new byte[1074], new byte[1074], new byte[1074]);
        game.waitForMainMenu();
        assertEquals("sound", 1, game.get("configData", 0));
        assertEquals("route", 2, game.get("configData", 3));
        // restart runs destroyApp and a fresh MIDlet on the same store, so the route can only come
        // from record 1.
        game.restart();
        game.waitForMainMenu();
        assertEquals("route", 2, game.get("configData", 3));
        assertArrayEquals(settings, game.record(1));
    }
}
