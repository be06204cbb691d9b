/*
 * Plays whole days through GameHarness and checks both the game's fields and the saved records. It
 * covers a new game from the route screen, pause and resume, a steering key released while paused,
 * the day's end and its save, a saved day continued after a restart, and deliveries, a broken
 * window and a bundle refill. Tests that continue a day preload the store: record 1 holds the
 * settings, record 2 route 0's day in byte 0, and record 3 the run, with lives in byte 0 and the
 * score in its low bytes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.BACK;
import static unnamed.GameHarness.LEFT;
import static unnamed.GameHarness.RIGHT;
import static unnamed.GameHarness.SELECT;
import static unnamed.GameHarness.UP;

import org.junit.After;
import org.junit.Test;

/** A day on a route: new game, pause and resume, day end, continue. */
public class RideTest {

    private GameHarness game;

    @After
    public void stopGame() throws Exception {
        if (game != null) {
            game.stop();
        }
    }

    @Test
    public void aNewGameStartsMondayOnTheChosenRoute() throws Exception {
        game = GameHarness.start();
        game.waitForMainMenu();
        game.press(SELECT);
        assertEquals("route screen", 2, game.get("menuState"));
        // RIGHT on the route screen moves the choice from route 0 to route 1, held in
        // configData[3].
        game.press(RIGHT);
        assertEquals("Middle Road", 1, game.get("configData", 3));
        game.press(SELECT);
        game.waitUntil("riding", 10000, () -> game.get("gameState") == 3);
        // Route 1's day is kept at configData[4 + 81], and a new game sets it to 0.
        assertEquals("Monday", 0, game.get("configData", 4 + 81));
        // A new game starts with 2 lives, 10 papers and score 0.
        assertEquals("lives", 2, game.get("runData", 0));
        assertEquals("papers", 10, game.get("runData", 1));
        assertEquals("score", 0, game.get("displayedScore"));
        assertEquals("the route is saved in record 1", 1, game.record(1)[3]);
    }

    @Test
    public void backPausesTheRideAndBackAgainResumesIt() throws Exception {
        game = GameHarness.start();
        game.waitForMainMenu();
        game.startRide();
        // BACK during a ride opens the pause menu, which leaves the riding state 3.
        game.press(BACK);
        assertEquals("pause menu", 4, game.get("menuState"));
        assertEquals("menus", 1, game.get("gameState"));
        // fadeStep is the rider's progress, and it must not change during 300 ms of pause.
        int at = game.get("fadeStep");
        Thread.sleep(300);
        assertEquals("the ride stands still", at, game.get("fadeStep"));
        game.press(BACK);
        assertEquals("riding again", 3, game.get("gameState"));
        // After resuming, fadeStep must move past at but by less than 400 within 2 s, so the ride
        // continues from where it was paused.
        game.waitUntil("the ride goes on from where it stopped", 2000,
                () -> game.get("fadeStep") > at && game.get("fadeStep") < at + 400);
    }

    @Test
    public void aSteeringKeyReleasedInThePauseMenuNoLongerSteersOnResume() throws Exception {
        game = GameHarness.start();
        game.waitForMainMenu();
        game.startRide();
        game.keyDown(LEFT);
        game.press(BACK);
        // LEFT is released while the pause menu is up, so the game must clear savedDirX or the
        // resumed ride would steer.
        game.keyUp(LEFT);
        game.press(BACK);
        assertEquals("riding again", 3, game.get("gameState"));
        assertEquals("not steering", 0, game.get("savedDirX"));
    }

    @Test
    public void theDayEndSavesTheRunAndOffersTheNextDay() throws Exception {
        game = GameHarness.start();
        game.waitForMainMenu();
        game.startRide();
        game.keyDown(UP); // full speed down the middle of route 0, clear of its obstacles
        // The day is over when the game leaves riding for any menu but 10, and 100 s leaves time
        // for the whole route.
        game.waitUntil("the day's end", 100000, () -> game.get("gameState") == 1 && game.get("menuState") != 10);
        game.keyUp(UP);
        assertEquals("next-day menu", 1, game.get("menuState"));
        // Byte 0 of record 2 is route 0's day, now 1, Tuesday.
        assertEquals("Tuesday in record 2", 1, game.record(2)[0]);
        int score = game.get("displayedScore");
        assertTrue("the bonus was paid", score > 0);
        byte[] run = game.record(3);
        // The score is read as a big-endian int from bytes 2 to 5 of record 3, so a score of 100
        // is stored as 0, 0, 0, 100.
        assertEquals("score saved", score, (run[2] << 24) | (run[3] & 0xFF) << 16 | (run[4] & 0xFF) << 8 | (run[5] & 0xFF));
        game.press(SELECT); // continue
        game.waitUntil("riding on Tuesday", 10000, () -> game.get("gameState") == 3);
        assertEquals("score carried on", score, game.get("displayedScore"));
    }

    @Test
    public void continueStartsTheSavedDayAfterARestart() throws Exception {
        byte[] run = new byte[1074];
        run[0] = 1; // lives
        run[5] = 100; // score 100
        byte[] routes = new byte[243];
        routes[0] = 3; // route 0 on Thursday
        game = GameHarness.start(new byte[4], routes, run, new byte[1074], new byte[1074]);
        game.restart(); // a store left by an earlier session
        game.waitForMainMenu();
        game.press(SELECT);
        // With a saved run, play opens menuState 3, where the first item continues.
        assertEquals("continue or new game", 3, game.get("menuState"));
        game.press(SELECT);
        game.waitUntil("riding", 10000, () -> game.get("gameState") == 3);
        // configData[4] mirrors route 0's day from byte 0 of record 2.
        assertEquals("Thursday", 3, game.get("configData", 4));
        assertEquals("saved lives", 1, game.get("runData", 0));
        assertEquals("saved score", 100, game.get("displayedScore"));
    }

    @Test
    public void papersDeliverBreakWindowsAndBundlesRefillThem() throws Exception {
        byte[] routes = new byte[243];
        routes[0] = 1; // route 0 on Tuesday
        byte[] run = new byte[1074];
        run[0] = 2; // lives
        run[4] = 0x26; // score 9800, a delivery short of the first extra life
        run[5] = 0x48;
        // The score comes from run bytes 4 and 5: 0x26 * 256 + 0x48 = 9728 + 72 = 9800, and a 250
        // delivery takes it to 10050, past 10000.
        game = GameHarness.start(new byte[4], routes, run, new byte[1074], new byte[1074]);
        game.waitForMainMenu();
        game.press(SELECT);
        game.press(SELECT); // continue
        game.waitUntil("riding", 10000, () -> game.get("gameState") == 3 && game.get("inputMode") == 1);
        // Four throws at fadeStep 2112 to 2496, 128 apart, leave 10 - 4 = 6 papers.
        throwAt(2112, 2240, 2368, 2496); // towards the first customer's mailbox (row 87)
        assertEquals("papers", 6, game.get("runData", 1));
        // The test takes entry 26 (2 * 11 + 4) of bitmapBytes reaching 0 as the delivery.
        game.waitUntil("delivered", 5000, () -> game.get("bitmapBytes", 2 * 11 + 4) == 0);
        game.waitUntil("250 scored", 5000, () -> game.get("displayedScore") == 10050);
        // Passing 10000 adds a life to the 2 preloaded.
        assertEquals("an extra life at 10000", 3, game.get("runData", 0));
        throwAt(4400, 4528, 4656, 4784); // at the non-customer's window (row 159)
        game.waitUntil("the window broke and is kept broken", 5000, () -> game.get("runData", 21) == 1);
        // The window's points may still be in bonusGoal rather than displayedScore, so the two are
        // added before the comparison.
        assertTrue("the window scored", game.get("displayedScore") + game.get("bonusGoal") > 10050);
        game.keyDown(UP);
        // Holding UP rides on until a bundle brings the bag back to 10, and 60 s leaves room for
        // the distance.
        game.waitUntil("the bundle refilled the papers", 60000, () -> game.get("runData", 1) == 10);
        game.keyUp(UP);
    }

    /**
     * Each throw waits for fadeStep to reach its position, so the throws happen in order as the
     * rider moves forward.
     */
    private void throwAt(int... positions) throws Exception {
        for (int at : positions) {
            game.waitUntil("the rider at " + at, 20000, () -> game.get("fadeStep") >= at);
            game.press(SELECT);
        }
    }
}
