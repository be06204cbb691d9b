/*
 * Rides Middle Road on preloaded records and checks steering, speed changes, throwing from an
 * empty bag, the bundle's beep and crashes by polling GameScreen fields. Progress along the route
 * comes from fadeStep and the lane from dataOffset. steerLeftTo moves the bike left by holding and
 * releasing keys, then checks that it rides straight. The crash test preloads one life and a score
 * of 5000, crashes, checks the restart at the checkpoint, then loses the last life to reach game
 * over and the saved record.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.DOWN;
import static unnamed.GameHarness.LEFT;
import static unnamed.GameHarness.RIGHT;
import static unnamed.GameHarness.SELECT;
import static unnamed.GameHarness.UP;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

/**
 * A day on a route, the parts RideTest leaves out: steering, speed, an empty bag, the bundle's
 * beep, and crashes. Middle Road (make_resources.py) has its first obstacle at row 250 and a
 * paper bundle at row 360, both in column 78, left of the rider's starting lane.
 */
public class RideControlsAndCrashTest {

    private GameHarness game;

    @After
    public void stopGame() throws Exception {
        if (game != null) {
            game.stop();
        }
    }

    /**
     * fadeStep >> 5 gives the row the class comment counts in, so the obstacle's row 250 is
     * reached at fadeStep 8000.
     */
    private int row() {
        return game.get("fadeStep") >> 5;
    }

    /** Holds 4 until dataOffset is down to offset, then 6 until the bike heads straight on again. */
    private void steerLeftTo(int offset) throws Exception {
        game.keyDown(LEFT);
        assertEquals("steering", 1, game.get("dirX"));
        // The check is at or below the offset because one tick can step past it.
        game.waitUntil("steered", 5000, () -> game.get("dataOffset") <= offset);
        game.keyUp(LEFT);
        game.keyDown(RIGHT);
        // RIGHT is released at speedLevel 2, which the tests read as heading straight on.
        game.waitUntil("straight on", 5000, () -> game.get("speedLevel") == 2);
        game.keyUp(RIGHT);
        // dataOffset must stay put for 300 ms, which shows the bike no longer drifts sideways.
        int lane = game.get("dataOffset");
        Thread.sleep(300);
        assertEquals("riding straight on", lane, game.get("dataOffset"));
    }

    /**
     * activeItems holds 10 slots of 11 values; a slot counts when its first value is above -1 and
     * its second is 0, so slot 3 reads indices 33 and 34.
     */
    private int papersInFlight() {
        int n = 0;
        for (int slot = 0; slot < 10; slot++) {
            n += game.get("activeItems", slot * 11) > -1 && game.get("activeItems", slot * 11 + 1) == 0 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void theRiderSteersSpeedsUpSlowsDownAndRefillsAnEmptyBag() throws Exception {
        // Sound on, Middle Road.
        game = GameHarness.start(new byte[] {1, 0, 0, 1}, new byte[243], new byte[1074], new byte[1074], new byte[1074]);
        game.waitForMainMenu();
        game.startRide();
        // Ten throws empty the bag, and after each one the count must drop by exactly one.
        for (int papers = 9; papers >= 0; papers--) { // nothing to hit in the first rows
            game.press(SELECT);
            game.waitUntil("the throw", 2000, () -> game.get("bounceActive") == 0);
            assertEquals("papers", papers, game.get("runData", 1));
        }
        // Every thrown paper has to land first, or a late one would count against the empty-bag
        // check.
        game.waitUntil("the papers landed", 3000, () -> papersInFlight() == 0);
        game.press(SELECT);
        // 400 ms gives a throw time to appear if the empty bag let one through.
        Thread.sleep(400);
        assertEquals("none thrown from an empty bag", 0, papersInFlight());
        game.keyDown(UP);
        // frameIndex 44 is taken as full speed while UP is held, and 8 as the slow speed below.
        game.waitUntil("full speed", 2000, () -> game.get("frameIndex") == 44);
        // Row 262 is past the obstacle at row 250, so moving into column 78 now meets the bundle
        // at row 360 without a crash.
        game.waitUntil("past the obstacle", 30000, () -> row() >= 262);
        steerLeftTo(2512); // into the bundle's lane
        Object beep1 = Array.get(game.gameClass("PB.Paperboy").getField("sounds").get(null), 1);
        Field player = beep1.getClass().getDeclaredField("player");
        player.setAccessible(true);
        Field playing = beep1.getClass().getField("playing"); // the last player started
        // Cleared first, so the check below can only pass for a player started after this point.
        playing.set(null, null);
        // Picking up the bundle puts runData[1] back to 10.
        game.waitUntil("the bundle", 20000, () -> game.get("runData", 1) == 10);
        assertSame("the bundle's beep", player.get(beep1), playing.get(null));
        // Releasing UP must keep frameIndex at 44, since only DOWN lowers the speed.
        game.keyUp(UP);
        Thread.sleep(300);
        assertEquals("the speed is kept", 44, game.get("frameIndex"));
        game.keyDown(DOWN);
        game.waitUntil("slowed down", 2000, () -> game.get("frameIndex") == 8);
        game.keyUp(DOWN);
        Thread.sleep(300);
        assertEquals("the slow speed is kept", 8, game.get("frameIndex"));
    }

    @Test
    public void aCrashCostsALifeAndRestartsAtTheCheckpointAndTheLastEndsTheGame() throws Exception {
        // This is the byte that configData holds at 4 + 81 for Middle Road.
        byte[] days = new byte[243];
        days[81] = 1; // Middle Road, Tuesday
        byte[] run = new byte[1074];
        run[0] = 1; // one life to lose
        // The score is stored big-endian in bytes 4 and 5: 0x13 * 256 + 0x88 = 4864 + 136 = 5000.
        run[4] = 0x13; // score 5000
        run[5] = (byte) 0x88;
        // Settings are sound off, vibrate off and route 1, and the run goes into record 4, the one
        // read back at game over.
        game = GameHarness.start(new byte[] {0, 0, 0, 1}, days, new byte[1074], run, new byte[1074]);
        game.waitForMainMenu();
        game.press(SELECT);
        game.press(SELECT); // continue
        game.waitUntil("riding", 10000, () -> game.get("gameState") == 3 && game.get("inputMode") == 1);
        // With one preloaded life, the first crash takes runData[0] to 0.
        int crashedAt = rideIntoTheObstacle(0);
        game.waitUntil("the restart screen", 5000, () -> game.get("gameState") == 4);
        game.waitUntil("riding again", 10000, () -> game.get("gameState") == 3 && game.get("inputMode") == 1);
        // The checkpoint is the crash column rounded down to a multiple of 144, so a crash at
        // column 900 restarts at 864.
        assertEquals("restarted at the checkpoint", crashedAt / 144 * 144, game.get("columnCount"));
        // fadeStep >> 3 counts in columns, four per row, so the rider must be placed behind the
        // crash column.
        assertTrue("before the obstacle", game.get("fadeStep") >> 3 < crashedAt);
        assertEquals("papers", 10, game.get("runData", 1));
        // The score goes back to the preloaded 5000.
        assertEquals("score", 5000, game.get("displayedScore"));
        // Losing the last life takes runData[0] to -1.
        rideIntoTheObstacle(-1);
        game.waitUntil("game over", 10000, () -> game.get("gameState") == 1 && game.get("menuState") == 11);
        byte[] saved = game.record(4);
        // Game over saves lives as -1, and the score in the same two big-endian bytes it was
        // loaded from.
        assertEquals("lives saved", -1, saved[0]);
        assertEquals("score saved", 5000, ((saved[4] & 255) << 8) + (saved[5] & 255));
    }

    /** Returns the camera's column at the crash. */
    private int rideIntoTheObstacle(int livesLeft) throws Exception {
        steerLeftTo(2460); // at the starting speed, where the steering is finest
        game.keyDown(UP);
        game.waitUntil("the crash", 20000, () -> game.get("runData", 0) == livesLeft);
        game.keyUp(UP);
        int column = game.get("columnCount");
        // The obstacle at row 250 is at column 4 * 250 = 1000, so the crash must fall in the 150
        // columns before it, 851 to 999.
        assertTrue("crashed at the obstacle", column > 4 * 250 - 150 && column < 4 * 250);
        return column;
    }
}
