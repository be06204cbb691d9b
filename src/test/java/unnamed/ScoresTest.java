package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.BACK;
import static unnamed.GameHarness.DOWN;
import static unnamed.GameHarness.LEFT;
import static unnamed.GameHarness.RIGHT;
import static unnamed.GameHarness.SELECT;
import static unnamed.GameHarness.UP;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEMutableImage;

/** The week's end and the scores: newspaper, route complete, game over, name entry, hi-score tables. */
public class ScoresTest {

    private GameHarness game;
    private DisplayComponent display;
    private final List<int[]> frames = new CopyOnWriteArrayList<>(); // the screens painted since the last clear
    private final DisplayRepaintListener watcher = this::painted;
    private int width;
    private int height;

    @After
    public void stopGame() throws Exception {
        if (display != null) {
            display.removeDisplayRepaintListener(watcher);
        }
        if (game != null) {
            game.stop();
        }
    }

    @Test
    public void sundaysDayEndShowsTheNewspaperThenTheRouteCompleteScreen() throws Exception {
        game = GameHarness.start(new byte[] {0, 0, 0, 0}, table(0, 6), run(1, 1000), new byte[1074], new byte[1074]);
        game.waitForMainMenu();
        press(SELECT, SELECT); // play: route 0's saved run; continue on Sunday
        game.waitUntil("riding", 10000, () -> game.get("gameState") == 3 && game.get("inputMode") == 1);
        game.keyDown(UP); // full speed down the middle of route 0, clear of its obstacles (about 45 s)
        game.waitUntil("the day's end", 100000, () -> game.get("gameState") == 1 && game.get("menuState") != 10);
        game.keyUp(UP);
        assertEquals("the newspaper", 19, menu());
        assertEquals("the week's score saved: 1000, the day's bonus 1500, one life 3000", 5500, be32(game.record(3), 2));
        press(SELECT);
        assertEquals("route complete", 12, menu());
        assertEquals("Well Done!", title());
        assertEquals("score shown", 5500, runScore());
        assertEquals("hi-score shown", 9500, topScore());
        press(SELECT); // 5500 is below the table
        assertEquals("main menu", 0, menu());
        assertArrayEquals("record 2: Sunday cleared, the table kept", table(0, 0), game.record(2));
    }

    @Test
    public void withNoLivesLeftACrashFiresTheRiderAndTheRouteCannotBeContinued() throws Exception {
        crashWithNoLivesLeft(1234);
        assertEquals("You're Fired!", title());
        assertEquals("score shown", 1234, runScore());
        assertEquals("hi-score shown", 9500, topScore());
        assertEquals("score saved", 1234, be32(game.record(5), 2));
        press(SELECT); // 1234 is below the table
        assertEquals("main menu", 0, menu());
        assertArrayEquals("record 2: route 2's day cleared, its table kept", table(2, 0), game.record(2));
        press(SELECT);
        assertEquals("play offers a new run only", 2, menu());
    }

    @Test
    public void aScoreThatBeatsTheTableIsNamedOnTheLetterGrid() throws Exception {
        crashWithNoLivesLeft(8250); // between 8500 and 8000: row 3
        press(SELECT);
        assertEquals("name entry", 15, menu());
        assertEquals("Enter Name", title());
        watchScreen();
        Rectangle first = blinkingArea();
        assertTrue("the cursor letter blinks in the name row: " + first, first.y > height * 2 / 3 && first.width < 12);
        press(RIGHT, DOWN); // from the switch cell (7,4), wrapping to (0,0)
        assertEquals("cursor", Arrays.asList(0, 0), cursor());
        press(SELECT, RIGHT); // A, then B
        Rectangle second = blinkingArea();
        assertTrue("the blink moves on to the next letter", second.x > first.x && second.y == first.y);
        press(SELECT, SELECT, SELECT, SELECT, SELECT, SELECT); // six letters at most
        assertEquals("ABBBBB", name());
        press(UP, LEFT, LEFT, LEFT); // (1,4), (0,4), wrap to (7,4), the delete cell (6,4)
        assertEquals("cursor", Arrays.asList(6, 4), cursor());
        press(SELECT, RIGHT, SELECT, DOWN, SELECT); // delete; switch to the accented letters; (7,0)
        assertEquals("ABBBB\u00c7", name());
        assertArrayEquals("record 2 not written before back", table(2, 0), game.record(2));
        press(BACK);
        assertEquals("the table with the name", 16, menu());
        assertEquals("route shown", 2, game.get("selectedIndex"));
        byte[] expected = table(2, 0);
        System.arraycopy(expected, 2 * 81 + 1 + 3 * 4, expected, 2 * 81 + 1 + 4 * 4, 4 * 4); // rows 3-6 down one
        System.arraycopy(expected, 2 * 81 + 33 + 3 * 6, expected, 2 * 81 + 33 + 4 * 6, 4 * 6);
        fill(expected, 2, 0, 3, new int[] {8250}, "ABBBB\u00c7");
        assertArrayEquals("record 2", expected, game.record(2));
    }

    @Test
    public void aNewStoreHasTheDefaultTablesShownEightRowsARoute() throws Exception {
        game = GameHarness.start();
        game.waitForMainMenu();
        byte[] defaults = new byte[243];
        fill(defaults, 0, 0, 0, new int[] {4900, 4800, 4700, 4600, 4425, 4400, 4300, 4200},
                "PST", "UCH", "TOI", " RS", "YE", "O T", "UOA", "RNB");
        fill(defaults, 1, 0, 0, new int[] {9900, 9800, 9700, 9600, 9425, 9400, 9300, 9200},
                "PIG", "ASR", "P E", "ETA", "RHT", " EE", "B S", "O T");
        fill(defaults, 2, 0, 0, new int[] {14900, 14800, 14700, 14600, 14500, 14400, 14300, 14200},
                "DAT", "THE", "BOY", "BF", "MEC", "CJ", "JES", "PCT");
        assertArrayEquals("record 2 of a new store", defaults, game.record(2));
        press(DOWN, SELECT);
        assertEquals("hi-scores", 13, menu());
        watchScreen();
        List<int[]> shown = new ArrayList<>();
        for (int route = 0; route < 3; route++) {
            assertEquals("route", route, game.get("selectedIndex"));
            shown.add(nextFrame());
            assertEquals("ranks 1-8 on route " + route, 8, textRows(shown.get(route), 33, 42));
            press(RIGHT);
        }
        assertEquals("right wraps", 0, game.get("selectedIndex"));
        press(LEFT);
        assertEquals("left wraps", 2, game.get("selectedIndex"));
        assertTrue("the routes' tables differ on screen", !Arrays.equals(shown.get(0), shown.get(1))
                && !Arrays.equals(shown.get(1), shown.get(2)) && !Arrays.equals(shown.get(0), shown.get(2)));
        assertTrue("route 2 again", Arrays.equals(shown.get(2), nextFrame()));
    }

    /** Continues route 2's saved run at this score with no lives left, crashes into its first obstacle: game over. */
    private void crashWithNoLivesLeft(int score) throws Exception {
        game = GameHarness.start(new byte[] {0, 0, 0, 2}, table(2, 3), new byte[1074], new byte[1074], run(0, score));
        game.waitForMainMenu();
        press(SELECT, SELECT); // play: route 2's saved run; continue on Thursday
        game.waitUntil("riding", 10000, () -> game.get("gameState") == 3 && game.get("inputMode") == 1);
        game.keyDown(LEFT); // into the lane of the obstacle at row 200, column 80
        game.waitUntil("steered left", 5000, () -> game.get("dataOffset") <= 2535);
        game.keyUp(LEFT);
        game.keyDown(RIGHT);
        game.waitUntil("straight on", 5000, () -> game.get("speedLevel") == 2);
        game.keyUp(RIGHT);
        game.keyDown(UP);
        game.waitUntil("game over", 40000, () -> game.get("gameState") == 1 && game.get("menuState") == 11);
        game.keyUp(UP);
        assertEquals("game over", 11, menu());
    }

    /** Record 2 with this route's day byte and the table 9500, 9000 ... 6000 of RIDER1 ... RIDER8. */
    private static byte[] table(int route, int day) {
        byte[] r = new byte[243];
        int[] scores = new int[8];
        String[] names = new String[8];
        for (int i = 0; i < 8; i++) {
            scores[i] = 9500 - 500 * i;
            names[i] = "RIDER" + (i + 1);
        }
        fill(r, route, day, 0, scores, names);
        return r;
    }

    /** Writes the route's day byte and its table rows from row `from` on, names padded with spaces. */
    private static void fill(byte[] r, int route, int day, int from, int[] scores, String... names) {
        int at = route * 81;
        r[at] = (byte) day;
        for (int i = 0; i < scores.length; i++) {
            for (int b = 0; b < 4; b++) {
                r[at + 1 + (from + i) * 4 + b] = (byte) (scores[i] >> (24 - 8 * b));
            }
            for (int c = 0; c < 6; c++) {
                r[at + 33 + (from + i) * 6 + c] = (byte) (c < names[i].length() ? names[i].charAt(c) : ' ');
            }
        }
    }

    /** A saved run: lives, 10 papers, the score (also its best), every house still a customer. */
    private static byte[] run(int lives, int score) {
        byte[] r = new byte[1074];
        r[0] = (byte) lives;
        r[1] = 10;
        for (int b = 0; b < 4; b++) {
            r[2 + b] = r[6 + b] = (byte) (score >> (24 - 8 * b));
        }
        Arrays.fill(r, 10, 15, (byte) 2);
        return r;
    }

    private static int be32(byte[] b, int at) {
        return (b[at] << 24) | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | (b[at + 3] & 0xFF);
    }

    private void press(int... keys) throws Exception {
        for (int key : keys) {
            game.press(key);
        }
    }

    private int menu() {
        return game.get("menuState");
    }

    /** The title of the screen shown (menu states 10 on: /02.dat). */
    private String title() {
        byte[] titles = (byte[]) game.value("screenLabels");
        return ((String[]) game.value("strings"))[titles[(menu() - 10) * 4] & 0xFF];
    }

    /** The score the score screens show: the run record's. */
    private int runScore() {
        return be32((byte[]) game.value("runData"), 2);
    }

    /** The hi-score the score screens show: the top of the route's table. */
    private int topScore() {
        return be32((byte[]) game.value("configData"), 4 + 1 + game.get("configData", 3) * 81);
    }

    private List<Integer> cursor() {
        return Arrays.asList(game.get("boardCursorX"), game.get("boardCursorY"));
    }

    /** The name as entered so far: the letters before the cursor. */
    private String name() {
        return new String((char[]) game.value("cellChars"), 0, game.get("bonusCount"));
    }

    /** Records every screen the game paints from now on (the headless emulator paints into an image). */
    private void watchScreen() throws Exception {
        DeviceDisplay d = DeviceFactory.getDevice().getDeviceDisplay();
        Field context = d.getClass().getDeclaredField("context");
        context.setAccessible(true);
        display = ((EmulatorContext) context.get(d)).getDisplayComponent();
        display.addDisplayRepaintListener(watcher);
    }

    private void painted(MutableImage image) {
        BufferedImage screen = (BufferedImage) ((J2SEMutableImage) image).getImage();
        width = screen.getWidth();
        height = screen.getHeight();
        frames.add(screen.getRGB(0, 0, width, screen.getHeight(), null, 0, width));
    }

    /** A screen painted after the last key was handled. */
    private int[] nextFrame() {
        frames.clear();
        game.waitUntil("two screens painted", 3000, () -> frames.size() >= 2);
        return frames.get(frames.size() - 1);
    }

    /** Where the screen changes from one tick to the next, over a second: the blinking letter. */
    private Rectangle blinkingArea() {
        frames.clear();
        game.waitUntil("a second of screens", 5000, () -> frames.size() >= 8);
        Rectangle changed = null;
        for (int[] f : frames) {
            for (int p = 0; p < f.length; p++) {
                if (f[p] != frames.get(0)[p]) {
                    Rectangle pixel = new Rectangle(p % width, p / width, 1, 1);
                    changed = changed == null ? pixel : changed.union(pixel);
                }
            }
        }
        assertFalse("the screen blinks", changed == null);
        return changed;
    }

    /** The bands of white text crossing columns x0..x1, below the screen's unpainted (white) top. */
    private int textRows(int[] frame, int x0, int x1) {
        int y = 0;
        while (frame[y * width] == 0xFFFFFFFF) {
            y++;
        }
        int rows = 0;
        boolean inText = false;
        for (; y < frame.length / width; y++) {
            boolean white = false;
            for (int x = x0; x <= x1; x++) {
                white |= (frame[y * width + x] >> 8 & 0xFF) > 0x60; // green: white or grey, not red
            }
            rows += white && !inText ? 1 : 0;
            inText = white;
        }
        return rows;
    }
}
