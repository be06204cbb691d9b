package unnamed;

import PB.Paperboy;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Main gameplay screen. Loads the bundled game resources and sets up,
 * starts and resets levels.
 */
public class GameScreen extends GameCanvas implements Runnable {

    private byte[] dataBlock04;
    private byte[] dataBlock03;
    private byte[] menuItemData;
    private byte[] dataBlock02;
    private String[] strings;
    private int lineHeight2;
    private int introDuration = 120;
    private short startLives = 3;
    private short startContinues = 2;
    private short gridRows = 9;
    private short gridCols = 9;
    private byte[] tileFlags;
    private byte[] levelRaw;
    private final byte[] letterCodes = {67, 68, 69, 70, 71, 72, 73};
    private final byte[] headerPattern = {87, 50, 50, 87, 0, 100, -30, 112, -65, 113, -103, 103, -123, 83};
    private final byte[] fadeRed = {85, 50, 0, 0, 0, 0, 0};
    private final byte[] fadeGreen = {0, 0, 0, 30, 65, 100, 110};
    private final byte[] fadeBlue = {60, 90, 105, 120, 120, 105, 75};
    private final byte[] dimRed = {-86, 100, 0, 0, 0, 0, 0};
    private final byte[] dimGreen = {0, 0, 0, 66, -113, -36, -14};
    private final byte[] dimBlue = {40, 60, 70, 80, 80, 70, 50};
    private final byte[] fadeSteps = {0, 0, 1, 2, 2, 3, 3};
    private final byte[] arcOffsets = {2, 9, -2, 10, -4, 11, -8, 11, -9, 11, -12, 11, -13, 11};
    private final byte[] throwOffsets = {12, 6, 11, 3, 9, 1, 6, -2, 3, -5, 0, -6, -3, -5};
    // Sine of 16 evenly spaced angles, scaled by 100
    private final byte[] sineTable = {0, 38, 71, 92, 100, 92, 71, 38, 0, -38, -71, -92, -100, -92, -71, -38};
    private Paperboy host;
    private volatile Thread thread;
    private Random random;
    private long lastFrameTime;
    private int blinkTick;
    private DataInputStream dataInput;
    private volatile boolean running;
    private volatile boolean paused = false;
    private volatile boolean playing;
    private Image[] tileImages;
    private String version = "1.0.0";
    private int menuRowHeight = 12;
    private int menuPadding = 8;
    private int menuIndent = 10;
    private int menuTop = 20;
    private String[] menuLabels;
    private volatile int gameState;
    private int cursorIndex;
    private boolean gameStarted;
    private int tickCounter;
    private int frameCounter;
    private int rowIndex;
    private int savedDirX;
    private int dirX;
    private int savedDirY;
    private int dirY;
    private int speedLevel;
    private int formIndex;
    private int keyCode;
    private int carX;
    private int bounceActive;
    private int inputMode;
    private int pressedKey;
    private int releasedKey;
    private int carY;
    private int targetX;
    private int targetY;
    private int throwTimer;
    private int charSpacing;
    private boolean busy;
    private RecordStore recordStore;
    private final int[] routeSpeeds = {3, 4, 5};
    private byte[] levelData2;
    private byte[] bonusData;
    private short[] keyStates;
    private int scrollSpeed;
    private int scrollAccum;
    private boolean initialized;
    private int bonusTimer;
    private int scrollOffset;
    private int paperCount;
    private int deliveries;
    private int misses;
    private int subscriberCount;
    private int penaltyCount;
    private short queueHead = 0;
    private short queueTail;
    private int[] popupTimers;
    private byte[] popupTypes;
    private Image spriteImage;
    private byte[] spriteBytes;
    private short[] spriteList;
    private short[] queueCounts;
    private short[] deferred;
    private int cameraX;
    private int cameraY;
    private int cameraTargetX;
    private int cameraTargetY;
    private int viewLeft;
    private short[] menuIndices;
    private volatile int menuState;
    private int menuCursor;
    private int menuTimer;
    private int menuScroll;
    private int menuCount;
    private int menuSelection;
    private int dialogTimer;
    private int dialogState;
    private int scorePopupX;
    private int scorePopupY;
    private int scorePopupValue;
    private int scorePopupTimer;
    private int flashTimer;
    private int flashColor;
    private int displayedScore;
    private int bonusValue;
    private boolean levelCleared;
    private boolean soundQueued;
    private boolean vibrateQueued;
    private Font titleFont;
    private Font bodyFont;
    private Font headerFont;
    private char[] scoreChars;
    private char[] twoDigitBuf;
    private char[] textBuf;
    private char[] bestChars;
    private char[] levelChars;
    private int pageCount;
    private int pageIndex;
    private int pageOffset;
    private boolean listDirty;
    private int listCount;
    private boolean exitRequested;
    private boolean drawHeader;
    private boolean showHelp;
    private boolean showScores;
    private boolean soundEnabled;
    private boolean vibrationEnabled;
    private int introTimer;
    private int loadRetries;
    private final byte[] buttonLabels = {66, 65};
    private final short[] iconIds = {13, 14, 15};
    private final short[] spriteIds = {43, 44, 45};
    private final short[] layerOffsets = {0, 5, 20, 60, 260, 15, 320, 15, 380, 5};
    private byte[] progressPercents = {10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 100, 0};
    private Image levelImage;
    private Graphics graphics;
    private int rowsVisible;
    private int scrollRow;
    private int columnCount;
    private int drawColumn;
    private int drawRow;
    private int tileBase;
    private int lastColumn;
    private int spanLength;
    private int headerCols;
    private int headerRows;
    private int loadOffset;
    private int panelTop;
    private int tileStep;
    private int loadIndex;
    private int mapLength;
    private int altThreshold;
    private int errorCount;
    private int headerFlags;
    private int groupB;
    private int groupC;
    private int lastKey2;
    private byte[] tileStream;
    private int streamPos;
    private byte[] bitmapBytes;
    private byte[] cellData;
    private int dataOffset;
    private int fadeStep;
    private int fadeTarget;
    private int fadeLevel;
    private int mapOffsetX;
    private int mapOffsetY;
    private int entityCount;
    private int entityIndex;
    private int frameIndex;
    private int frameDelay;
    private int spriteFrame;
    private int spriteDir;
    private int spriteX;
    private int animFrame2;
    private int animCycle;
    private int animTimer;
    private int animSpeed;
    private int ammoCount;
    private int hitTimer;
    private int hitFlash;
    private int crashTimer;
    private int crashState;
    private int coinThreshold;
    private int levelTimer;
    private byte routeIndex;
    private byte dayIndex;
    private byte weekday;
    private byte[] spriteData;
    private short[] activeItems;
    private int shapeBase;
    private int shapeBaseAlt;
    private int tableOffset;
    private int[] paletteOffsets;
    private byte[] levelData;
    private short[] actors;
    private byte[] messageData;
    private short[] actorLinks;
    private int maxScore;
    private int scrollPosY;
    private int comboCount;
    private int lastEntity;
    private int bestScore;
    private int bonusCount;
    private int coinStep;
    private boolean bestFlag;
    private int screenWidth;
    private int canvasHeight;
    private int hudTop;
    private int hudMid;
    private int hudBottom;
    private int clipLeft;
    private int boardTop;
    private int boardWidth;
    private int baseX;
    private int edgeMargin;
    private int topScaled;
    private int halfViewWidth;
    private int halfViewHeight;
    private int titleX;
    private int footerY;
    private int tileOffsetX;
    private final byte[] paletteSeeds;
    private final String[] trgFileNames;
    private final byte[] codeTable;
    private final byte[] codeTable2;
    private final int[] scoreTable;
    private final String[] nameTable;
    private Graphics screenGraphics;
    private int shakeX;
    private int shakeY;
    private int shakeTimer;
    private int blinkTimer;
    private int soundIndex;
    private byte[] iconLookup;

    public GameScreen(Paperboy host) {
        screenWidth = ((Canvas) this).getWidth();
        canvasHeight = ((Canvas) this).getHeight();
        hudTop = 15;
        hudMid = 15;
        hudBottom = 18;
        clipLeft = 0;
        boardTop = hudTop;
        boardWidth = screenWidth;
        // The board height left after the HUD bands of 15, 15 and 18 pixels. A 208-pixel canvas
        // gives 160.
        baseX = canvasHeight - (hudTop + hudMid + hudBottom);
        edgeMargin = 0;
        // Each of these three doubles its source value, so a 176-pixel board width gives 352.
        topScaled = boardTop * 4 / 2;
        halfViewWidth = boardWidth * 4 / 2;
        halfViewHeight = baseX * 4 / 2;
        // Centres a 35-pixel-wide item, so a 176-pixel screen gives 70.
        titleX = (screenWidth - (28 + 7)) / 2;
        footerY = canvasHeight - 8 - 20;
        // Width of every tile strip image created during loading.
        tileOffsetX = 160 + 2;
        paletteSeeds = new byte[]{-128, -105, 108};
        trgFileNames = new String[]{"/ESTrg.bin", "/MRTrg.bin", "/HWTrg.bin"};
        codeTable = new byte[]{1, 0, 0, 2};
        codeTable2 = new byte[]{0, 0, 1, 2};
        scoreTable = new int[]{4900, 4800, 4700, 4600, 4425, 4400, 4300, 4200, 9900, 9800, 9700, 9600, 9425, 9400, 9300, 9200, 14900, 14800, 14700, 14600, 14500, 14400, 14300, 14200};
        nameTable = new String[]{"PST", "UCH", "TOI", " RS", "YE", "O T", "UOA", "RNB", "PIG", "ASR", "P E", "ETA", "RHT", " EE", "B S", "O T", "DAT", "THE", "BOY", "BF", "MEC", "CJ", "JES", "PCT"};
        iconLookup = new byte[]{26, 25};
        strings = StringTable.texts;
        this.host = host;
        initDefaults();
        twoDigitBuf = new char[2];
        scoreChars = new char[6];
        textBuf = new char[32];
        levelChars = new char[6];
        bestChars = new char[6];
        popupTimers = new int[20];
        popupTypes = new byte[20];
        for (int i = 0; i < 20; i++) {
            popupTypes[i] = 0;
            popupTimers[i] = 0;
        }
        queueTail = 0;
        queueHead = 0;
        // Face 0 is the system face; style 0 is plain and 1 is bold; size 8 is small and 0 is
        // medium.
        titleFont = Font.getFont(0, 0, 8);
        bodyFont = Font.getFont(0, 1, 8);
        headerFont = Font.getFont(0, 1, 0);
        lineHeight2 = titleFont.getHeight() + 2;
        gameState = 0;
        introTimer = introDuration;
        loadRetries = 0;
        // Replaces the default with the MIDlet-Version attribute, which is null when the attribute
        // is absent.
        version = ((MIDlet) this.host).getAppProperty("MIDlet-Version");
    }

    private void clearPending() {}

    private void fireEvent(int index) {
        if (levelData2[0] == 1) {
            try {
                // Plays only when levelData2[0] is 1. A missing sound entry throws
                // NullPointerException, which is swallowed so nothing plays.
                Paperboy.sounds[index].playFrom(1);
            } catch (NullPointerException ignored) {
            }
        }
    }

    private void initArrays() {
        random = new Random();
        // actors holds 80 records of 9 shorts, activeItems 35 of 11 and actorLinks 25 of 18,
        // matching the strides in clearTables.
        actors = new short[720];
        activeItems = new short[385];
        actorLinks = new short[450];
        spriteList = new short[400];
        deferred = new short[180];
        queueCounts = new short[5];
        keyStates = new short[2];
        for (int i = 0; i < 2; i++) keyStates[i] = 0;
        initialized = false;
        menuIndices = new short[10];
        for (int i = 0; i < 10; i++) menuIndices[i * 1 + 0] = (short) 0;
        // Holds 23 slot records of 11 bytes, matching the slot loops that step k by 11.
        bitmapBytes = new byte[253];
        // charSpacing ends as the widest single glyph found in texts 48 and 49.
        charSpacing = maxLabelWidth(48);
        int len = maxLabelWidth(49);
        if (len > charSpacing) charSpacing = len;
    }

    /**
     * Returns the widest single character of the text in bodyFont, or 0 for an empty text.
     */
    private int maxLabelWidth(int index) {
        int maxWidth = 0;
        int length = strings[index].length();
        for (int i = 0; i < length; i++) {
            int glyphWidth = bodyFont.substringWidth(strings[index], i, 1);
            if (glyphWidth > maxWidth) maxWidth = glyphWidth;
        }
        return maxWidth;
    }

    private void runLoadStep() {
        // Step 11 runs first after the intro delay and loads the six .dat tables, then falls back
        // to step 0. Steps 0 to 8 advance one per tick. Step 9 sets gameState 1 and menuState 0
        // without advancing, so it repeats until gameState changes.
        if (cursorIndex == 11) {
            levelRaw = new byte[openResource("/06.dat")];
            readFully(levelRaw);
            menuItemData = new byte[openResource("/01.dat")];
            readFully(menuItemData);
            dataBlock02 = new byte[openResource("/02.dat")];
            readFully(dataBlock02);
            dataBlock03 = new byte[openResource("/03.dat")];
            readFully(dataBlock03);
            tileFlags = new byte[openResource("/05.dat")];
            readFully(tileFlags);
            dataBlock04 = new byte[openResource("/04.dat")];
            readFully(dataBlock04);
            cursorIndex = 0;
        } else if (cursorIndex == 0) {
            openStore();
            initArrays();
            cursorIndex++;
        } else if (cursorIndex == 1) {
            Runtime.getRuntime().gc();
            loadSpriteImage();
            cursorIndex++;
        } else if (cursorIndex == 2) {
            Runtime.getRuntime().gc();
            // Makes baseX/8 + 3 strips, each 162 by 8 pixels. A 160-pixel board gives 23.
            tileImages = new Image[baseX / 8 + 1 + 2];
            for (int i = 0; i < baseX / 8 + 1 + 2; i++)
                tileImages[i] = Image.createImage(tileOffsetX, 8);
            loadLevelImage();
            cursorIndex++;
        } else if (cursorIndex == 3) {
            loadLevelMaps();
            // cellData is sized to the largest of the three route files so any route's cells fit
            // when loadSlotData reads them. This must follow loadLevelMaps, because
            // maxResourceSize reopens resources and replaces the stream.
            cellData = new byte[maxResourceSize()];
            loadOffset = 0;
            loadIndex = 0;
            cursorIndex++;
        } else if (cursorIndex == 4) {
            spriteBytes = new byte[openResource("/SpriteData.bin")];
            // readHeaderShort runs before readFully so the body read starts after whatever it
            // consumes.
            readHeaderShort();
            readFully(spriteBytes);
            cursorIndex++;
        } else if (cursorIndex == 5) {
            clearPending();
            cursorIndex++;
        } else if (cursorIndex == 6) {
            spriteData = new byte[openResource("/FGObjectData.bin")];
            readObjectHeader();
            readFully(spriteData);
            cursorIndex++;
        } else if (cursorIndex == 7) {
            levelData = new byte[openResource("/BGObjectData.bin")];
            readFully(levelData);
            cursorIndex++;
        } else if (cursorIndex == 8) {
            messageData = new byte[openResource("/EntityData.bin")];
            readFully(messageData);
            cursorIndex++;
        } else if (cursorIndex == 9) {
            // The progress table is released only once every resource has loaded.
            progressPercents = null;
            gameState = 1;
            menuState = 0;
        }
    }

    // --- Loading screen tick ---
    // Counts down the intro delay; after two more passes it releases two texts and
    // starts loading, then runs one load step per tick.

    private void tickLoadDelay() {
        if (introTimer > 0) {
            introTimer--;
            if (introTimer == 0) {
                if (loadRetries < 2) {
                    if (loadRetries == 0) pageIndex = 0;
                    Runtime.getRuntime().gc();
                    // Restarting at 1 makes each of the two extra passes last one tick. pageIndex
                    // is reset only on the first pass.
                    introTimer = 1;
                    pageCount = 1;
                    listDirty = true;
                    loadRetries++;
                } else {
                    // Texts 106 and 107 are released only after the extra passes, just before
                    // loading begins.
                    strings[106] = null;
                    strings[107] = null;
                    cursorIndex = 11;
                    Runtime.getRuntime().gc();
                }
            }
        } else {
            runLoadStep();
        }
    }

    /**
     * Picks one slot whose state byte at k+4 is 3, 4 or 5, sets it to 2 and copies the route's
     * byte into k+1. The route owns 23 two-byte entries in levelRaw starting at route*46, and
     * entries whose second byte is 3 or -1 are skipped. limit must be positive.
     */
    private void spawnFromSlot(int limit) {
        int base = levelData2[3] * 46;
        int k = 0;
        int m = 0;
        // nextInt may be negative. Masking to 0..255 before the modulus keeps r in 0..limit-1.
        int r = ((blinkTick + random.nextInt()) & 0xFF) % limit;
        int s = 0;
        for (int j = 0; j < 23; j++) {
            if (levelRaw[base + 1] != 3 && levelRaw[base + 1] != -1) {
                if (bitmapBytes[k + 4] == 3 || bitmapBytes[k + 4] == 4 || bitmapBytes[k + 4] == 5) {
                    // m counts every usable entry, so if the first usable entry already has state
                    // 3 to 5 it is taken whatever r is. Otherwise the r-th matching slot is taken,
                    // and if none matches nothing changes.
                    if (m == 0 || s == r) {
                        bitmapBytes[k + 4] = 2;
                        bitmapBytes[k + 1] = levelRaw[base + 1];
                        return;
                    }
                    s++;
                }
                m++;
            }
            base += 2;
            k += 11;
        }
    }

    private void markSpawned() {
        int base = levelData2[3] * 46;
        int k = 0;
        for (int j = 0; j < 23; j++) {
            if (levelRaw[base + 1] != 3 && levelRaw[base + 1] != -1 && (bitmapBytes[k + 4] == 3 || bitmapBytes[k + 4] == 4 || bitmapBytes[k + 4] == 5))
                bitmapBytes[k + 1] = 3;
            base += 2;
            k += 11;
        }
    }

    /**
     * Collapses states 3 and 4 to 5 in k+3 and copies each usable slot's state into bonusData from
     * offset 10 in slot order, at most 23 bytes.
     */
    private void packSlots() {
        int base = levelData2[3] * 46;
        int k = 0;
        int m = 0;
        for (int j = 0; j < 23; j++) {
            if (levelRaw[base + 1] != 3 && levelRaw[base + 1] != -1) {
                byte v = bitmapBytes[k + 4];
                if (v == 3 || v == 4) v = (byte) 5;
                bitmapBytes[k + 3] = (byte) v;
                if (levelRaw[base + 1] != 3 && levelRaw[base + 1] != -1)
                    bonusData[10 + m++] = v;
            }
            base += 2;
            k += 11;
        }
    }

    private void commitSlots() {
        // Big-endian, at the offsets startLevel reads them from, and written before saveLevel
        // runs.
        writeInt(bonusData, 2, displayedScore);
        writeInt(bonusData, 6, bestScore);
        saveLevel();
        // The route's level counter lives at levelData2[4 + route*81]. At 6 it stops advancing and
        // menu state 19 follows.
        if (levelData2[4 + levelData2[3] * 81] == 6) {
            menuState = 19;
        } else {
            levelData2[4 + levelData2[3] * 81]++;
            writeScores();
            menuState = 1;
            menuIndices[menuState * 1 + 0] = (short) 0;
        }
    }

    // --- State updater ---
    // Step 0 loads and starts the current level; step 1 settles the slot states,
    // saves the scores and advances the level counter.

    private void updateState() {
        int count;
        if (cursorIndex == 0) {
            if (busy) {
                initLevel();
                startLevel();
            }
        } else if (cursorIndex == 1) {
            count = countItems(4);
            if (count == countItems(3)) {
                if (count > 0) spawnFromSlot(count);
            } else if (count > 5 && levelData2[3] == 0 && levelData2[4 + levelData2[3] * 81] == 0) {
                markSpawned();
                for (int k = count - 5; k > 0; k--) {
                    int prev = count;
                    count = prev - 1;
                    spawnFromSlot(prev);
                }
            }
            packSlots();
            commitSlots();
        }
    }

    private void initLevel() {
        loadSlotData();
        // Counter 0 starts a fresh run by clearing both 16-bit entry counts at offsets 20 and 22.
        if (levelData2[4 + levelData2[3] * 81] == 0) {
            writeShort(bonusData, 20, 0);
            writeShort(bonusData, 22, 0);
            bestFlag = false;
        } else {
            short count = (short) ((bonusData[20] << 8) + (bonusData[21] & 255));
            // The first list starts right after the counts, at 24, with 3 bytes per entry, so at
            // most 90 entries fit before offset 294.
            if (count > 0) readEntries(bonusData, count, 20 + 4);
            count = (short) ((bonusData[22] << 8) + (bonusData[23] & 255));
            if (count > 0) {
                // The second list is applied at most once: its count is cleared even when
                // initialized skips applying it.
                if (!initialized)
                    readEntries(bonusData, count, 294);
                writeShort(bonusData, 22, 0);
            }
        }
        clearTables();
        columnCount = 0;
        // Rounds down to a multiple of 144. With columnCount just set to 0, this gives 0.
        lastColumn = columnCount / 144 * 144;
        // Same value as baseX*4/2 in resetLevel: a 160-pixel board gives 3312 - 320 = 2992.
        mapLength = 3312 - halfViewHeight;
        dataOffset = 2624;
        fadeStep = lastColumn << 3;
        updateCamera();
        rowIndex = (int) (columnCount / 4);
    }

    // Each entry is a 16-bit cell index followed by the byte to store there
    private void readEntries(byte[] bytes, int count, int offset) {
        for (int k = 0; k < count; k++) {
            // The index is a signed 16-bit value and must fall inside cellData.
            short index = (short) ((bytes[offset] << 8) + (bytes[offset + 1] & 255));
            cellData[index] = bytes[offset + 2];
            offset += 2 + 1;
        }
    }

    // --- Level start ---
    // Draws the first rows, restores the saved scores and switches to the playing state.

    private void startLevel() {
        drawVisibleColumns();
        fillRowsAhead();
        // Scores are big-endian at bonusData 2..5 and 6..9, the layout commitSlots writes.
        maxScore = displayedScore = (bonusData[2] << 24) + ((bonusData[3] & 255) << 16) + ((bonusData[4] & 255) << 8) + (bonusData[5] & 255);
        bestScore = (bonusData[6] << 24) + ((bonusData[7] & 255) << 16) + ((bonusData[8] & 255) << 8) + (bonusData[9] & 255);
        bonusValue = 0;
        scrollPosY = 0;
        lastEntity = 0;
        comboCount = 0;
        bonusTimer = 0;
        scrollOffset = 0;
        // The coin step grows with the route. Route 1 gives 20000, so a score of 45000 sets the
        // threshold at 60000, and an exact 40000 also gives 60000.
        coinStep = 10000 * (levelData2[3] + 1);
        coinThreshold = (displayedScore / coinStep + 1) * coinStep;
        exitRequested = true;
        gameStarted = false;
        drawHeader = false;
        levelCleared = false;
        gameState = 3;
        // A set playing flag diverts to menu state 4 instead of play, with that menu's cursor
        // entry reset.
        if (playing) {
            playing = false;
            gameState = 1;
            menuState = 4;
            menuIndices[menuState * 1 + 0] = (short) 0;
        }
        resetCounters();
    }

    // --- Level reset ---
    // Rebuilds the level view and per-level state without touching the scores.

    private void resetLevel() {
        clearTables();
        lastColumn = columnCount / 144 * 144;
        mapLength = 3312 - baseX * 4 / 2;
        dataOffset = 2624;
        fadeStep = lastColumn << 3;
        updateCamera();
        rowIndex = (int) (columnCount / 4);
        drawVisibleColumns();
        fillRowsAhead();
        lastEntity = 0;
        comboCount = 0;
        bonusTimer = 0;
        scrollOffset = 0;
        exitRequested = true;
        gameStarted = false;
        gameState = 3;
        if (playing) {
            playing = false;
            gameState = 1;
            menuState = 4;
            menuIndices[menuState * 1 + 0] = (short) 0;
        }
        resetCounters();
    }

    // --- Object placement ---
    // Places the objects stored in the map cells of the visible rows.
    private void fillRowsAhead() {
        int index = (int) (columnCount / 4);
        int rowCount = 0;
        int flag = 0;

        // Visits (strips - 3) * 4 + 1 cells, so 23 strips give 81. It stops at cell 828, the same
        // limit drawVisibleColumns uses.
        for (int step = 0; step <= (baseX / 8 + 1 + 2 - 2 - 1) * 4; step++) {
            if (index >= 828) break;
            // From the 36th cell onward, flag stays 1.
            if (rowCount == 35) flag = 1;
            // Each cell is a big-endian short at twice its index, and 0 means nothing to place.
            short cell = (short) ((cellData[index << 1] << 8) + (cellData[(index << 1) + 1] & 255));
            if (cell != 0) renderLayer(cell, index, flag);
            index++;
            rowCount++;
        }
    }

    // Draws the visible map rows into the ring of tile strip images, four cells per strip.
    private void drawVisibleColumns() {
        // Equals columnCount / 16. Taking it modulo the strip count makes the strips a ring.
        int col = (int) ((int) ((columnCount * 2) / 4) / 8);
        int idx = (int) (columnCount / 4);
        int tileCol = 0;
        while (tileCol < baseX / 8 + 1 + 2) {
            int slot = (col++) % (baseX / 8 + 1 + 2);
            // Within a strip the four cells get a first argument of 0, 2, 4, 6 and a second of 6,
            // 4, 2, 0.
            int x = 6;
            int row = 0;
            while (row < 4) {
                if (idx >= 828) {
                    // Reaching cell 828 ends both loops.
                    tileCol = baseX / 8 + 1 + 2;
                    break;
                }
                drawTileSpan(
                        2 * row,
                        x,
                        idx,
                        slot
                );
                x -= 2;
                idx++;
                row++;
            }
            tileCol++;
        }
    }

    private void clearTables() {
        // Only the first field of each record is reset: 0 for actors, -1 for items and links.
        for (int idx = 0; idx < 80; idx++) actors[idx * 9 + 0] = (short) 0;
        for (int idx = 0; idx < 35; idx++) activeItems[idx * 11 + 0] = -1;
        for (int idx = 0; idx < 25; idx++) actorLinks[idx * 18 + 0] = -1;
        for (int idx = 0; idx < 5; idx++) queueCounts[idx] = (short) 0;
    }

    // --- Reset counters ---
    // Zeros the per-level movement and animation counters at level start.

    private void resetCounters() {
        inputMode = 0;
        dirX = 0;
        savedDirX = 0;
        dirY = 0;
        savedDirY = 0;
        formIndex = 2;
        speedLevel = 2;
        carX = 0;
        frameIndex = 16;
        ammoCount = 0;
        animTimer = 0;
        animCycle = 0;
        animFrame2 = 0;
        bounceActive = 0;
        bonusData[1] = 10;
    }

    private void loadLevelMaps() {
        tileStream = new byte[openResource("/LevelMaps.bin")];
        readLevelHeader();
        readFully(tileStream);
    }

    // --- Level map header ---
    // Reads the header words that follow the length in LevelMaps.bin.

    private void readLevelHeader() {
        try {
            // A failed read leaves the remaining header fields at their previous values. All
            // eleven words must be consumed before readFully reads the body.
            spanLength = dataInput.readUnsignedShort();
            headerCols = dataInput.readUnsignedShort();
            headerRows = dataInput.readUnsignedShort();
            panelTop = dataInput.readUnsignedShort();
            tileStep = dataInput.readUnsignedShort();
            altThreshold = dataInput.readUnsignedShort();
            errorCount = dataInput.readUnsignedShort();
            headerFlags = dataInput.readUnsignedShort();
            groupB = dataInput.readUnsignedShort();
            groupC = dataInput.readUnsignedShort();
            lastKey2 = dataInput.readUnsignedShort();
        } catch (IOException ex) {
        }
    }

    // --- Stream reader ---
    // Reads the remaining bytes of the open resource into the buffer and drops the stream.

    private void readFully(byte[] bytes) {
        // Reads at most rowsVisible bytes, the length word stored by the last openResource call,
        // so any header words must already have been read from the stream. A null buffer or a zero
        // length skips the read, but the stream is dropped either way.
        try {
            if (bytes != null && rowsVisible > 0)
                dataInput.read(bytes, 0, rowsVisible);
        } catch (IOException ex) {
        }
        dataInput = null;
    }

    private int maxResourceSize() {
        int max = 0;
        for (int i = 0; i < 3; i++) {
            // Only the length word is read, then the stream is dropped.
            int size = openResource(trgFileNames[i]);
            dataInput = null;
            if (size > max) max = size;
        }
        return max;
    }

    // --- Cell data loader ---
    // Loads the map cells of the currently selected route.

    private void loadSlotData() {
        // levelData2[3] selects the route and must be 0, 1 or 2. The word after the length is
        // skipped before the cells are read into cellData.
        openResource(trgFileNames[levelData2[3]]);
        try {
            dataInput.readUnsignedShort();
        } catch (IOException ex) {
        }
        readFully(cellData);
    }

    private void readObjectHeader() {
        try {
            shapeBase = dataInput.readUnsignedShort();
            shapeBaseAlt = dataInput.readUnsignedShort();
            tableOffset = dataInput.readUnsignedShort();
            // Allocated before the reads, so it exists even if they fail.
            paletteOffsets = new int[3];
            paletteOffsets[0] = dataInput.readUnsignedShort();
            paletteOffsets[1] = dataInput.readUnsignedShort();
            paletteOffsets[2] = dataInput.readUnsignedShort();
        } catch (IOException ex) {
        }
    }

    // Opens a bundled resource and returns the length stored in its first word
    private int openResource(String name) {
        // Cleared first so a failed read yields length 0, which then makes readFully skip its
        // read.
        rowsVisible = 0;
        try {
            dataInput = new DataInputStream(
                    this.getClass().getResourceAsStream(name));
            // The length also stays in rowsVisible for readFully, so no other resource may be
            // opened between this call and the matching readFully.
            rowsVisible = dataInput.readUnsignedShort();
        } catch (IOException ex) {
        }
        return rowsVisible;
    }
}
