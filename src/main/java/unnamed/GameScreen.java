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
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Main gameplay screen. Loads the bundled game resources and sets up,
 * starts and resets levels.
 */
public class GameScreen extends GameCanvas implements Runnable {

    private byte[] keySequences;
    private byte[] menuItemTexts;
    private byte[] menuItemData;
    private byte[] screenLabels;
    private String[] strings;
    private int titleLineHeight;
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
    private String versionString = "1.0.0";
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
    private byte[] configData;
    private byte[] runData;
    private short[] cheatFlags;
    private int scrollSpeed;
    private int scrollAccum;
    private boolean initialized;
    private int bonusTimer;
    private int vibrationTimer;
    private int paperCount;
    private int deliveries;
    private int misses;
    private int subscriberCount;
    private int penaltyCount;
    private short queueHead = 0;
    private short queueTail;
    private int[] eventKeys;
    private byte[] eventTypes;
    private Image spriteSheet;
    private byte[] spriteFrameData;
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
    private Font bigFont;
    private char[] digitBuf;
    private char[] twoDigitBuf;
    private char[] charBuf;
    private char[] charBuffer;
    private char[] cellChars;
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
    private final short[] routeTitles = {13, 14, 15};
    private final short[] routeNames = {43, 44, 45};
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
    private int highThreshold;
    private int baseStep;
    private int altStep;
    private int highStep;
    private int highIndexStep;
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
    private int frameDelay = 8;
    private int spriteFrame;
    private int spriteDir;
    private int spriteX;
    private int animFrame;
    private int animCycle;
    private int animTimer;
    private int animSpeed;
    private int ammoCount;
    private int hitTimer;
    private int hitFlash;
    private int crashTimer;
    private int crashState;
    private int extraLifeScore;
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
    private int scoreGoal;
    private int bonusGoal;
    private int comboCount;
    private int lastEntity;
    private int bestScore;
    private int bonusCount;
    private int extraLifeStep;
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
    private int shakeTimer;
    private int blinkTimer;
    private int soundIndex;
    private byte[] soundTexts;
	private final byte[] headerBytes = {87,50,50,87,0,100,-30,112,-65,113,-103,103,-123,83};
	private final byte[] defaultBytes = {0,0,0,66,-113,-36,-14};
	private final byte[] offsetTable = {2,9,-2,10,-4,11,-8,11,-9,11,-12,11,-13,11};
	private int tickCount;
	private int lastKey;
	private final int[] levelRecordIds = {3,4,5};
	private int scoreCounter;
	private int spriteIndex;
	private int cursorPos;
	private int selection;
	private int charIndex;
	private boolean exitStats;
	private final short[] itemCodes = {43,44,45};
	
	private Image levelGfx;
	
	private Graphics tileGraphics;
	private int nibbleFlag;
	
	private int attackStrength;
	private byte savedSound;
	private int topY;
	private int countStep;

		 private boolean bonusDirty,papersDirty,livesDirty,drawScore;
		 private int charCount;
		 private int sourceY,sourceX,frameY,frameX,height,width,paletteIndex,tileIndex;
   
		 /*------------------------------------------------------------*/
		 /* Rendering thread stuff */
		 /*------------------------------------------------------------*/
		 private volatile Thread gameThread;
		 private long frameTime;
		 private volatile boolean introDone;
		 
		 private int level,mapHeight,playerY,prevTileCol,prevTileRow,cameraDepth;
		 
		 private int playerX;
	    private int pose,prevLane,nextLane,bounceState;
	    private int bonusPoints,bonusSprite;
	    private int scrollBase;
	    private int frameHeader,frameColumn,frameNumber;
	    private final byte[] speedTable = {87,50,50,87,0,100,-30,112,-65,113,-103,103,-123,83};
	    private final byte[] stepLimits = {-86,100,0,0,0,0,0};
	    private final byte[] dropTable = {0,0,1,2,2,3,3};
	    private final byte[] collisionSteps = {2,9,-2,10,-4,11,-8,11,-9,11,-12,11,-13,11};

	    
	    private int bounceTarget,bounceAccel;
	    private final byte[] extraTable = {-128,-105,108};
	    // Bonus 
	    private int effectCursor, countdown;
		private boolean livesBonus, perfectDelivery;
		//config
		private final byte modeTable[] = {0,0,1,2};

		private int totalTicks;
		 private int crouchScale, holdTimer;
		 private int columnIndex;
			 private int frameCountdown;
    private short baseCount = 9;
    private final byte[] offsetPairs = {2, 9, -2, 10, -4, 11, -8, 11, -9, 11, -12, 11, -13, 11};
    private long lastTick;
    private short[] auxData;
    private int pageIndexOld;
    private int penalty;
    private int deferredCount;
    private int deferredIndex;
    private int minY;
    private int maxY;
    private int currentOwner;
    private int phase;
    private int ticks;
    private char[] textBuffer;
    private int cursor;
    private int stage;
    private int elapsed;
    private int flags;
    private int activeItem;
    private int attackX;
    private byte facing;
    private final byte[] bonusTable = {-128, -105, 108};
    private int lastValue;

    // ---- Per-form tables for hitbox and strike-point offsets ----
    /**
     * This and the neighbouring per-form tables hold 7 entries, one per formIndex, so formIndex
     * must stay within 0..6.
     */
    private final byte[] hitAdjustRight = {0, 0, 0, 0x1e, 0x41, 0x64, 0x6e};
    private final byte[] hitAdjustTop = {0x3c, 0x5a, 0x69, 0x78, 0x78, 0x69, 0x4b};
    private final byte[] crouchBoundLeft = {-86, 100, 0, 0, 0, 0, 0};
    private final byte[] crouchBoundRight = {0, 0, 0, 0x42, -113, -36, -14};
    private final byte[] crouchBoundTop = {0x28, 0x3c, 0x46, 0x50, 0x50, 0x46, 0x32};
    /**
     * X/Y pairs per form: the even entry is added to playerX and the odd entry subtracted from
     * playerY to give the strike point. Seven forms give 14 bytes.
     */
    private final byte[] bounceOffsets = {12, 6, 11, 3, 9, 1, 6, -2, 3, -5, 0, -6, -3, -5};
    private int confirmText;
    private int confirmSubText;

    private String[] labels;

    private int stateTimer;
    private int noticeText;
    private int noticeReturnState;

    private int score;
    private int levelCount;
    private int levelMask;
    private int delta;
    private int phaseIndex;
    private int selectedIndex;
    private int prevMenuState;

    private int confirmTitle;
    private int nextOnYes;
    private int nextOnCancel;

    private int boardCursorX;
    private int boardCursorY;

    private int alphabetIndex;
    private byte savedOption;
    private byte savedVibrate;

    private final byte[] dayNames = {67, 68, 69, 70, 71, 72, 73};
    private short lineCountHigh = 2;
    private short cursorRow = 9;
    private short cursorCol = 9;
    private int keyMatchIndex;
    private int keyStep;
    private final byte[] vibrateTexts = new byte[]{66, 65};
    private Graphics canvasGraphics;
    private final byte[] labelBytes = new byte[]{
        67, 68, 69, 70, 71, 72, 73
    };
    
    private final byte[] patternBytes = new byte[]{
        87, 50, 50, 87, 0, 100, -30, 112,
        -65, 113, -103, 103, -123, 83
    };
    private final byte[] versionBytes = new byte[]{
        85, 50, 0, 0, 0, 0, 0
    };

    private final byte[] tonePairs = new byte[]{
        2, 9, -2, 10, -4, 11, -8, 11,
        -9, 11, -12, 11, -13, 11
    };
    private int lineHeight = 12;

    // Text rendering & input
    private int firstLineY = 10;
    private int headerHeight = 20;
    private int delay;
    private int lineCount;
    // starting X of the score digits
    private int  scoreX; 
    // bodyFont.stringWidth("BONUS:")
    private int  bonusLabelWidth; 
    // last drawn score width in px
    private int  scoreWidth;    
    // last drawn papers width in px
    private int papersWidth;    
    // last drawn lives width in px
    private int livesWidth;

    /**
     * Per-formIndex amounts that shrink the hit box of a type-126 item. They are scaled by
     * attackStrength or crouchScale as a percent and then divided by 8.
     */
    private final byte[] hitAdjustLeft = {85, 50, 0, 0, 0, 0, 0};

    private final byte[] hitOffsets = {
       2,  9,
      -2, 10,
      -4, 11,
      -8, 11,
      -9, 11,
      -12, 11,
      -13, 11
    };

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
        soundTexts = new byte[]{26, 25};
        strings = StringTable.texts;
        this.host = host;
        initDefaults();
        twoDigitBuf = new char[2];
        digitBuf = new char[6];
        charBuf = new char[32];
        cellChars = new char[6];
        charBuffer = new char[6];
        eventKeys = new int[20];
        eventTypes = new byte[20];
        for (int i = 0; i < 20; i++) {
            eventTypes[i] = 0;
            eventKeys[i] = 0;
        }
        queueTail = 0;
        queueHead = 0;
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        titleLineHeight = titleFont.getHeight() + 2;
        gameState = 0;
        introTimer = introDuration;
        loadRetries = 0;
        // Replaces the default with the MIDlet-Version attribute, which is null when the attribute
        // is absent.
        versionString = ((MIDlet) this.host).getAppProperty("MIDlet-Version");
    }

    private void clearPending() {}

    private void fireEvent(int index) {
        if (configData[0] == 1) {
            try {
                // Plays only when configData[0] is 1. A missing sound entry throws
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
        cheatFlags = new short[2];
        for (int i = 0; i < 2; i++) cheatFlags[i] = 0;
        initialized = false;
        menuIndices = new short[10];
        for (int i = 0; i < 10; i++) menuIndices[i] = 0;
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
            screenLabels = new byte[openResource("/02.dat")];
            readFully(screenLabels);
            menuItemTexts = new byte[openResource("/03.dat")];
            readFully(menuItemTexts);
            tileFlags = new byte[openResource("/05.dat")];
            readFully(tileFlags);
            keySequences = new byte[openResource("/04.dat")];
            readFully(keySequences);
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
            spriteFrameData = new byte[openResource("/SpriteData.bin")];
            // readHeaderShort runs before readFully so the body read starts after whatever it
            // consumes.
            readHeaderShort();
            readFully(spriteFrameData);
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
        int base = configData[3] * 46;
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
        int base = configData[3] * 46;
        int k = 0;
        for (int j = 0; j < 23; j++) {
            if (levelRaw[base + 1] != 3 && levelRaw[base + 1] != -1 && (bitmapBytes[k + 4] == 3 || bitmapBytes[k + 4] == 4 || bitmapBytes[k + 4] == 5))
                bitmapBytes[k + 1] = 3;
            base += 2;
            k += 11;
        }
    }

    /**
     * Collapses states 3 and 4 to 5 in k+3 and copies each usable slot's state into runData from
     * offset 10 in slot order, at most 23 bytes.
     */
    private void packSlots() {
        int base = configData[3] * 46;
        int k = 0;
        int m = 0;
        for (int j = 0; j < 23; j++) {
            if (levelRaw[base + 1] != 3 && levelRaw[base + 1] != -1) {
                byte v = bitmapBytes[k + 4];
                if (v == 3 || v == 4) v = 5;
                bitmapBytes[k + 3] = v;
                if (levelRaw[base + 1] != 3 && levelRaw[base + 1] != -1)
                    runData[10 + m++] = v;
            }
            base += 2;
            k += 11;
        }
    }

    private void commitSlots() {
        // Big-endian, at the offsets startLevel reads them from, and written before saveLevel
        // runs.
        writeInt(runData, 2, displayedScore);
        writeInt(runData, 6, bestScore);
        saveLevel();
        // The route's level counter lives at configData[4 + route*81]. At 6 it stops advancing and
        // menu state 19 follows.
        if (configData[4 + configData[3] * 81] == 6) {
            menuState = 19;
        } else {
            configData[4 + configData[3] * 81]++;
            writeScores();
            menuState = 1;
            menuIndices[menuState] = 0;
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
            } else if (count > 5 && configData[3] == 0 && configData[4 + configData[3] * 81] == 0) {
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
        if (configData[4 + configData[3] * 81] == 0) {
            writeShort(runData, 20, 0);
            writeShort(runData, 22, 0);
            bestFlag = false;
        } else {
            short count = (short) ((runData[20] << 8) + (runData[21] & 255));
            // The first list starts right after the counts, at 24, with 3 bytes per entry, so at
            // most 90 entries fit before offset 294.
            if (count > 0) readEntries(runData, count, 20 + 4);
            count = (short) ((runData[22] << 8) + (runData[23] & 255));
            if (count > 0) {
                // The second list is applied at most once: its count is cleared even when
                // initialized skips applying it.
                if (!initialized)
                    readEntries(runData, count, 294);
                writeShort(runData, 22, 0);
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
        rowIndex = columnCount / 4;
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
        // Scores are big-endian at runData 2..5 and 6..9, the layout commitSlots writes.
        scoreGoal = displayedScore = (runData[2] << 24) + ((runData[3] & 255) << 16) + ((runData[4] & 255) << 8) + (runData[5] & 255);
        bestScore = (runData[6] << 24) + ((runData[7] & 255) << 16) + ((runData[8] & 255) << 8) + (runData[9] & 255);
        bonusValue = 0;
        bonusGoal = 0;
        lastEntity = 0;
        comboCount = 0;
        bonusTimer = 0;
        vibrationTimer = 0;
        // The coin step grows with the route. Route 1 gives 20000, so a score of 45000 sets the
        // threshold at 60000, and an exact 40000 also gives 60000.
        extraLifeStep = 10000 * (configData[3] + 1);
        extraLifeScore = (displayedScore / extraLifeStep + 1) * extraLifeStep;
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
            menuIndices[menuState] = 0;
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
        rowIndex = columnCount / 4;
        drawVisibleColumns();
        fillRowsAhead();
        lastEntity = 0;
        comboCount = 0;
        bonusTimer = 0;
        vibrationTimer = 0;
        exitRequested = true;
        gameStarted = false;
        gameState = 3;
        if (playing) {
            playing = false;
            gameState = 1;
            menuState = 4;
            menuIndices[menuState] = 0;
        }
        resetCounters();
    }

    // --- Object placement ---
    // Places the objects stored in the map cells of the visible rows.
    private void fillRowsAhead() {
        int index = columnCount / 4;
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
        int col = (columnCount * 2) / 4 / 8;
        int idx = columnCount / 4;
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
        for (int idx = 0; idx < 80; idx++) actors[idx * 9 + 0] = 0;
        for (int idx = 0; idx < 35; idx++) activeItems[idx * 11 + 0] = -1;
        for (int idx = 0; idx < 25; idx++) actorLinks[idx * 18 + 0] = -1;
        for (int idx = 0; idx < 5; idx++) queueCounts[idx] = 0;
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
        animFrame = 0;
        bounceActive = 0;
        runData[1] = 10;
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
            highThreshold = dataInput.readUnsignedShort();
            baseStep = dataInput.readUnsignedShort();
            altStep = dataInput.readUnsignedShort();
            highStep = dataInput.readUnsignedShort();
            highIndexStep = dataInput.readUnsignedShort();
        } catch (IOException ex) {
        }
    }

    // --- Stream reader ---
    // Reads the remaining bytes of the open resource into the buffer and drops the stream.

    private void readFully(byte[] bytes) {
        // Reads rowsVisible bytes, the length word stored by the last openResource call, so any
        // header words must already have been read from the stream. A null buffer or a zero length
        // skips the read. The stream is then closed, and dropped even when a read fails.
        try {
            if (bytes != null && rowsVisible > 0)
                dataInput.readFully(bytes, 0, rowsVisible);
            dataInput.close();
        } catch (IOException ex) {
        }
        dataInput = null;
    }

    private int maxResourceSize() {
        int max = 0;
        for (int i = 0; i < 3; i++) {
            // Only the length word is read, then the stream is closed and dropped.
            int size = openResource(trgFileNames[i]);
            try {
                dataInput.close();
            } catch (IOException ex) {
            }
            dataInput = null;
            if (size > max) max = size;
        }
        return max;
    }

    // --- Cell data loader ---
    // Loads the map cells of the currently selected route.

    private void loadSlotData() {
        // configData[3] selects the route and must be 0, 1 or 2. The word after the length is
        // skipped before the cells are read into cellData.
        openResource(trgFileNames[configData[3]]);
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
	
	private void readHeaderShort(){
	    try{
	    	dataInput.readUnsignedShort();
	    }catch(IOException e){}
	}
	
	private void loadLevelImage(){
		try{
			levelGfx = Image.createImage("/LevelGfx.png");
		}catch(IOException ex){}
	}
	
	private void loadSpriteImage(){
		try{
			spriteSheet = Image.createImage("/SpriteData.png");
		}catch(IOException ex){}
	}

	private void addScore(int amount){
		// The tick count follows the whole distance from displayedScore, including this step.
		setCountStep(amount + (scoreGoal - displayedScore));
		scoreGoal += amount;		
	}

	private void addBonus(int delta){
	    // Ticks are computed before the clamp below, so a move past 0 still counts in full.
	    setCountStep(delta + (bonusGoal - bonusValue));
	    bonusGoal += delta;
	    if (bonusGoal < 0) bonusGoal = 0;
	}

	private void setCountStep(int ticks){  
	    // 250 gives 25, and -300 gives 30. Anything under 100 in size, such as -50, gets the floor
	    // of 10.
	    countStep = Math.abs(ticks / 10);
	    if (countStep < 10) countStep = 10;
	}

	private void writeShort(byte[] buf, int offset, int value){
		// Big-endian: 0x1234 stores 0x12 then 0x34, and higher bits are dropped.
		buf[offset] = (byte)(value >> 8); 
		buf[offset+1] = (byte)value;
	}
		    
	private void writeInt(byte[] buf, int offset, int value){
		buf[offset] = (byte)(value >> 24);
		buf[offset+1] = (byte)(value >> 16); 
		buf[offset+2] = (byte)(value >> 8);
		buf[offset+3] = (byte)value;
	}
	
	private boolean isSelectKey(int key){
		// The negative codes are device-specific. A match also fires event 0.
		if(key == -6 || key == -5 || key == KEY_NUM5){
			fireEvent(0);
			return true;
		}
		return false;
	}
	
	private boolean isBackKey(int key){
		if(key == -7){
			fireEvent(0);
			return true;
		}
		return false;
	}
	
	private void reset(){
		inputMode = 1;
		savedDirX = dirX;
		savedDirY = dirY;
	}
	
	/**
	 * The text must fit in chars or the copy throws. The rest is filled with spaces, so "YE" in a
	 * 3-char buffer becomes 'Y','E',' '.
	 */
	private void copyPadded(String text, char[] chars){
		int i;
		for(i = 0; i < text.length(); i++)
			chars[i] = text.charAt(i);
		if(i < chars.length)
			for(; i < chars.length; i++) chars[i] = ' ';
	}
	
	/**
	 * Three tables of 81 bytes follow the 4-byte header (4 + 3*81 = 247). Each gets 8 default
	 * entries from scoreTable and nameTable starting at slot*8, and its first byte is cleared.
	 */
	private void initTables(){
		for(int slot = 0; slot < 3; slot++){
			configData[4 + slot * 81] = 0;
			int base = slot * 8;
			for(int index = 0; index < 8; index++){
				writeSlot(slot, index, scoreTable[base + index]);
				copyPadded(nameTable[base + index], charBuffer);
				writeSlotName(slot, index, charBuffer);
			}
		}		
	}
	
	/**
	 * Defaults are built first so they remain if the store can't be read, and a new store gets
	 * them written out.
	 */
	private void openStore(){
		configData = new byte[247]; // Game config data
		configData[0] = 0;
		configData[1] = 0;
		configData[2] = 0;
		configData[3] = 0;
		initTables();
		runData = new byte[1074]; // The run: lives, papers, score and slot states
		boolean creation = false;
		try{
			try{
				recordStore = RecordStore.openRecordStore("ConfigData", false);
			}catch (RecordStoreNotFoundException e) {
				creation = true;
				recordStore = RecordStore.openRecordStore("ConfigData", true);
			}
			if(recordStore != null){
				if(creation){
					createRecords();
				}else{
					readConfig();
					readScores();
				}
			}
		}catch(RecordStoreException e){}
	}	
	
	/**
	 * The add order fixes the record IDs: a fresh store numbers from 1, so 1 is the 4-byte header,
	 * 2 the 243-byte tables and 3–5 the levels, matching levelRecordIds.
	 */
	private void createRecords(){
		try{
			recordStore.addRecord(configData, 0, 4);
			recordStore.addRecord(configData, 4, 243);
			for(int i = 0; i <= 2; i++){
				recordStore.addRecord(runData, 0, 1074);
			}
		}catch (RecordStoreException e){}
	}
	
	private void readConfig(){
		try{
			recordStore.getRecord(1, configData, 0);
		}catch (RecordStoreException e){}		
	}
	
	private void saveConfig(){
		try{
			recordStore.setRecord(1, configData, 0, 4);
		}catch (RecordStoreException e){}		
	}
	
	private void readScores(){
		try{
			if(!initialized)
				recordStore.getRecord(2, configData, 4);
		}catch (RecordStoreException e){}	
	}
	
	private void writeScores(){
		try{
			if(!initialized)
				recordStore.setRecord(2, configData, 4 , 243);
		}catch (RecordStoreException e){}		
	}
	
	private void readLevel(){
		try{
			// configData[3] must be 0–2 to pick one of the three level records.
			if(!initialized)
				recordStore.getRecord(levelRecordIds[configData[3]], runData, 0);
		}catch (RecordStoreException e) {}		
	}
	
	private void saveLevel(){
		try{
			if(!initialized)
				recordStore.setRecord(levelRecordIds[configData[3]], runData, 0, 1074);
		}catch (RecordStoreException e) {}		
	}

	private void handleKeyPress(int key){
		if(gameState == 3){
			// Back stops any vibration and returns to gameState 1 with menuState 4, clearing that
			// menu's first value.
			if(isBackKey(key)){
				resetTimer();
				gameState = 1;
				menuState = 4;
				menuIndices[menuState] = 0;
				return;
			}
			if(inputMode == 1){
				applyKeyInput(key);
			}else if(inputMode == 0){
				applyKeyDirection(key);
			}
		}else if(gameState == 1){
			handleInput(key);
		}
	}
	
	private void handleKeyRelease(int key){
		// Releases count only while gameState is 3, or 1 so that a key released in the pause menu
		// stops its motion when play resumes, and inputMode is 0 or 1.
		if((gameState != 3 && gameState != 1) || (inputMode != 1 && inputMode != 0)) return;
		// Releasing any key of an axis stops motion on that whole axis.
		if(key == -3 || key == KEY_NUM4 || key == -4 || key == KEY_NUM6){
			dirX = 0;
			savedDirX = 0;
		}else if(key == -1 || key == KEY_NUM2 || key == -2 || key == KEY_NUM8){
			dirY = 0;
			savedDirY = 0;
		}
	}
	
	private void processEvents(){
		// Events sit in a 20-entry ring where read equal to write means empty. Type 1 is a press,
		// type 4 a release, and any other type is consumed without action.
		while(queueTail != queueHead){
			if(eventTypes[queueTail] == 1){
				handleKeyPress(eventKeys[queueTail]);
			}else if(eventTypes[queueTail] == 4){
				handleKeyRelease(eventKeys[queueTail]);
			}
			if(++queueTail == 20) queueTail = 0;
		}
	}
	
	private void drawTileRow(int colStart, int tileIndex, int colWidth, int span, int mode){
		int spanEnd = tileIndex + span;
		while(tileIndex < spanEnd){
			if(tileIndex < 828){
				// tileImages is a ring of baseX/8 + 3 images holding four tiles each. Within an
				// image, px steps 0, 2, 4, 6 while py steps 6, 4, 2, 0.
				int slotIndex = (tileIndex / 4) % ((baseX / 8) + 1 + 2);
				tileGraphics = tileImages[slotIndex].getGraphics();
				int px = 2*(tileIndex % 4);
				int py = 6-px;
				int x = 18;
				// Every 36 tiles share an 11-byte entry. Byte 1 is the step and byte 2 picks a
				// dictionary slot, whose 16-bit offset leads to 36 two-byte start positions, one
				// per tile.
				int listIndex = (tileIndex / 36) * 11;
				int dictionaryIndex = bitmapBytes[listIndex + 2] * 2;
				// Masking with 0xffff reads the big-endian pair as unsigned, so offsets up to
				// 65535 work.
				int slotEntry = (short)((tileStream[dictionaryIndex]<<8) + (tileStream[dictionaryIndex + 1]&0xff)) & 0xffff;
				int tmIndex = slotEntry + (tileIndex % 36) * 2;
				int streamPos = (short)((tileStream[tmIndex]<<8) + (tileStream[tmIndex + 1]&0xff)) & 0xffff;
				// Each tile's stream starts on a byte boundary, so the half-byte state must be
				// cleared before the first code.
				nibbleFlag = 0;

				byte step = bitmapBytes[listIndex + 1];

				int xEnd = colStart + colWidth;
				while(x < xEnd){
					// Codes are 12 bits wide; two of them share three bytes
					int value;
					// The first code of a pair takes its low byte from the first byte and its top
					// nibble from the low nibble of the middle byte. The second takes the third
					// byte plus the middle byte's high nibble. Bytes 0x34 0x21 0x56 give 0x134,
					// then 0x256.
					if(nibbleFlag == 0){
						nibbleFlag = 1;
						value = tileStream[streamPos++]&0xff | tileStream[streamPos++]<<8&0xf00;
					}else{
						nibbleFlag = 0;
						value = tileStream[streamPos++]&0xff | tileStream[streamPos-2]<<4&0xf00;
					}

					// With bit 0x800 clear the code is a single tile index. With it set, bits
					// 0xe00 choose a run form and the low 9 bits give its length, up to 511.
					if((value & 0x800) == 0){
						// Indices at or above panelTop are shifted by the group's step times
						// tileStep.
						if(value >= panelTop) value += step * tileStep;
						// Codes left of colStart are still decoded so the stream position stays
						// right; they are just not drawn.
						if(x >= colStart){
							tileGraphics.setClip(px,py,2,2);
							// Tiles are 2 pixels wide in the image, so index n sits at x = 2n and
							// the 2x2 clip keeps just that tile. Anchor 20 is TOP | LEFT.
							tileGraphics.drawImage(levelGfx,px-(value*2),py,20);
						}
						x++;
						px+=2;
						continue;
					}

					int runLength = value & 0x1ff;
					int refIndex;
					if(nibbleFlag == 0){
						nibbleFlag = 1;
						refIndex = tileStream[streamPos++]&0xff | tileStream[streamPos++]<<8&0xf00;
					}else{
						nibbleFlag = 0;
						refIndex = tileStream[streamPos++]&0xff | tileStream[streamPos-2]<<4&0xf00;
					}

					// 0x800 repeats one tile; 0xe00 repeats it and then adds one following tile.
					if((value & 0xe00) == 0x800 || (value & 0xe00) == 0xe00){
						if((refIndex & 0x800) == 0){
							if(refIndex >= panelTop) refIndex += step * tileStep;
							for(int k = 0; k < runLength; k++){
								if(x >= colStart){
									tileGraphics.setClip(px,py,2,2);
									tileGraphics.drawImage(levelGfx,px-(refIndex*2),py,20);
								}
								if(++x >= xEnd) break;
								px+=2;
							}
							if((value & 0xe00) == 0xe00){
								if(x >= colStart && x < xEnd){
									tileGraphics.setClip(px,py,2,2);
									tileGraphics.drawImage(levelGfx,px-((refIndex+1)*2),py,20);
								}
								x++;
								px+=2;
							}
						}else{
							// A reference with bit 0x800 set uses its low 11 bits as the index.
							// The band it falls in, split at highThreshold and altThreshold, decides
							// the extra offset and the tail step.
							int altIndex = refIndex & 0x7ff;
							int chunk = baseStep;
							if(altIndex >= highThreshold){
								altIndex += step * highIndexStep;
								chunk = highStep;
							}else if(altIndex >= altThreshold){
								chunk = altStep;
							}
							for(int k = 0; k < runLength; k++){
								if(x >= colStart){
									tileGraphics.setClip(px,py,2,2);
									tileGraphics.drawImage(levelGfx,px-(altIndex*2),py,20);
								}
								if(++x >= xEnd) break;
								px+=2;
							}
							if((value & 0xe00) == 0xe00){
								if(x >= colStart && x < xEnd){
									int idx = altIndex + chunk;
									tileGraphics.setClip(px,py,2,2);
									tileGraphics.drawImage(levelGfx,px-(idx*2),py,20);
								}
								x++;
								px+=2;
							}
						}
					}else if((value & 0xe00) == 0xa00){
						if(refIndex >= panelTop) refIndex += step * tileStep;
						int altRef;
						if(nibbleFlag == 0){
							nibbleFlag = 1;
							altRef = tileStream[streamPos++]&0xff | tileStream[streamPos++]<<8&0xf00;
						}else{
							nibbleFlag = 0;
							altRef = tileStream[streamPos++]&0xff | tileStream[streamPos-2]<<4&0xf00;
						}
						if(altRef >= panelTop) altRef += step * tileStep;
						for(int pair = 0; pair < runLength; pair++){
							if(x >= colStart){
								tileGraphics.setClip(px,py,2,2);
								tileGraphics.drawImage(levelGfx,px-(refIndex*2),py,20);
							}
							if(++x >= xEnd) break;
							px+=2;
							if(x >= colStart){
								tileGraphics.setClip(px,py,2,2);
								tileGraphics.drawImage(levelGfx,px-(altRef*2),py,20);
							}
							if(++x >= xEnd) break;
							px+=2;
						}
					}else if((value & 0xe00) == 0xc00){
						if(refIndex >= panelTop) refIndex += step * tileStep;
						for(int k = 0; k < runLength; k++){
							if(x >= colStart){
								tileGraphics.setClip(px,py,2,2);
								tileGraphics.drawImage(levelGfx,px-(refIndex*2),py,20);
							}
							if(++x >= xEnd) break;
							refIndex++;
							px+=2;
						}
					}
				}
			}

			tileIndex++;
			// In modes 0 and 2 each later tile starts one cell further left.
			if(mode == 0 || mode == 2) colStart--;
		}
	}

	private void drawTileSpan(int x, int y, int tileIndex, int slot){
		int drawn = 0;
		tileGraphics = tileImages[slot].getGraphics();
		int listIndex = (tileIndex / 36) * 11;
		int dictionaryIndex = bitmapBytes[listIndex + 2] * 2;
		int slotEntry = (short)((tileStream[dictionaryIndex]<<8) + (tileStream[dictionaryIndex + 1]&0xff)) & 0xffff;
		int tmIndex = slotEntry + (tileIndex % 36) * 2;
		int streamPos = (short)((tileStream[tmIndex]<<8) + (tileStream[tmIndex + 1]&0xff)) & 0xffff;
		nibbleFlag = 0;
		byte step = bitmapBytes[listIndex + 1];
		// Runs are drawn whole, so drawn can pass spanLength before the loop ends.
		while(drawn < spanLength){

			int value;
			if(nibbleFlag == 0){
				nibbleFlag = 1;
				value = tileStream[streamPos++]&0xff | tileStream[streamPos++]<<8&0xf00;
			}else{
				nibbleFlag = 0;
				value = tileStream[streamPos++]&0xff | tileStream[streamPos-2]<<4&0xf00;
			}

			if((value & 0x800) == 0){
				if(value >= panelTop) value += step * tileStep;
				tileGraphics.setClip(x,y,2,2);
				tileGraphics.drawImage(levelGfx,x-(value*2),y,20);
				x += 2;
				drawn++;
				continue;
			}

			int runLength = value & 0x1ff;
			int refIndex;
			if(nibbleFlag == 0){
				nibbleFlag = 1;
				refIndex = tileStream[streamPos++]&0xff | tileStream[streamPos++]<<8&0xf00;
			}else{
				nibbleFlag = 0;
				refIndex = tileStream[streamPos++]&0xff | tileStream[streamPos-2]<<4&0xf00;
			}

			if((value & 0xe00) == 0x800 || (value & 0xe00) == 0xe00){
				if((refIndex & 0x800) == 0){
					if(refIndex >= panelTop) refIndex += step * tileStep;
					int doubled = refIndex * 2;
					for(int k = 0; k < runLength; k++){
						tileGraphics.setClip(x,y,2,2);
						tileGraphics.drawImage(levelGfx,x-doubled,y,20);
						x += 2;
						drawn++;
					}
					if((value & 0xe00) == 0xe00){
						doubled += 2;
						tileGraphics.setClip(x,y,2,2);
						tileGraphics.drawImage(levelGfx,x-doubled,y,20);
						x += 2;
						drawn++;
					}
				}else{
					int altIndex = refIndex & 0x7ff;
					int chunk = baseStep;
					if(altIndex >= highThreshold){
						altIndex += step * highIndexStep;
						chunk = highStep;
					}else if(altIndex >= altThreshold){
						chunk = altStep;
					}
					int doubledIdx = altIndex * 2;
					// A run of adjacent tiles is drawn as wide clips of up to chunk tiles. For
					// example, runLength 10 with chunk 4 gives two 8-pixel blits and one 4-pixel
					// blit.
					int fullChunks = runLength / chunk;
					if(fullChunks > 0){
						for(int c = 0; c < fullChunks; c++){
							tileGraphics.setClip(x,y,2*chunk,2);
							tileGraphics.drawImage(levelGfx,x-doubledIdx,y,20);
							x += 2*chunk;
							drawn += chunk;
						}
					}
					int rest = runLength % chunk;
					if(rest > 0){
						tileGraphics.setClip(x,y,2*rest,2);
						tileGraphics.drawImage(levelGfx,x-doubledIdx,y,20);
						x += 2*rest;
						drawn += rest;
					}
					if((value & 0xe00) == 0xe00){
						int tailIdx = doubledIdx + 2*chunk;
						tileGraphics.setClip(x,y,2,2);
						tileGraphics.drawImage(levelGfx,x-tailIdx,y,20);
						x += 2;
						drawn++;
					}
				}
			}else if((value & 0xe00) == 0xa00){
				if(refIndex >= panelTop) refIndex += step * tileStep;
				int altRef;
				if(nibbleFlag == 0){
					nibbleFlag = 1;
					altRef = tileStream[streamPos++]&0xff | tileStream[streamPos++]<<8&0xf00;
				}else{
					nibbleFlag = 0;
					altRef = tileStream[streamPos++]&0xff | tileStream[streamPos-2]<<4&0xf00;
				}
				if(altRef >= panelTop) altRef += step * tileStep;
				// When the second tile directly follows the first in the image, both fit in one
				// 4-pixel clip.
				if(altRef == refIndex + 1){
					int doubled = refIndex * 2;
					for(int k = 0; k < runLength; k++){
						tileGraphics.setClip(x,y,4,2);
						tileGraphics.drawImage(levelGfx,x-doubled,y,20);
						x += 4;
						drawn += 2;
					}
				}else{
					int doubledRef = refIndex * 2;
					int doubledAlt = altRef * 2;
					for(int pair = 0; pair < runLength; pair++){
						tileGraphics.setClip(x,y,2,2);
						tileGraphics.drawImage(levelGfx,x-doubledRef,y,20);
						x += 2;
						tileGraphics.setClip(x,y,2,2);
						tileGraphics.drawImage(levelGfx,x-doubledAlt,y,20);
						x += 2;
						drawn += 2;
					}
				}
			}else if((value & 0xe00) == 0xc00){
				if(refIndex >= panelTop) refIndex += step * tileStep;
				tileGraphics.setClip(x,y,2*runLength,2);
				tileGraphics.drawImage(levelGfx,x-(refIndex*2),y,20);
				x += 2*runLength;
				drawn += runLength;
			}
		}
		// Three more cells using the image tile at x offset 12.
		for(int pad = 3; pad > 0; pad--){
			tileGraphics.setClip(x,y,2,2);
			tileGraphics.drawImage(levelGfx,x-12,y,20);
			x += 2;
		}
	}

	private void fillRows(){
		// Four tiles make a row; spans are drawn until rowIndex catches up with columnCount / 4.
		int rows = columnCount/4;
		if(rows > rowIndex){
			while(rows > rowIndex){
				int tileIndex = rowIndex + 1 + (((baseX / 8) + 1 + 2) - 1) * 4;
				int px = 2*(tileIndex % 4);
				// Tile indices run 0–827; past the end the span is drawn from tile 826.
				if(tileIndex >= 828){
					tileIndex = 826;
				}
				drawTileSpan(px, 6-px, tileIndex, ((columnCount - (rows-rowIndex-1)*4)*2/4/8 + ((baseX / 8) + 1 + 2) - 1)%((baseX / 8) + 1 + 2));
				drawColumn(++rowIndex + (((baseX / 8) + 1 + 2) - 2 - 1) * 4);
			}
		}
	}

	private void drawColumn(int column){
		if(column >= 828){
			return;
		}
		int rawOffset = column == 0 ? 0 : (column << 1);
		// Each column has a big-endian 16-bit entry in cellData, and zero means nothing to render.
		short cell = (short)((cellData[rawOffset]<<8) + (cellData[rawOffset + 1]&0xff));	
		if(cell != 0) renderLayer(cell, column, 1);
	}
	
	private void updateTimer(){
		// Vibration runs only when configData[2] is 1. A pending count starts it, scaled by 75 (4
		// gives 300), and the timer then counts down one per call before cancelling.
		if(configData[2] == 1){
			if(vibrationTimer == 0){
				if(bonusTimer > 0){
					vibrationTimer = bonusTimer;
					bonusTimer = 0;
					try{
						Vibration.vibrate(80,vibrationTimer*75);
					}catch (IllegalStateException e){}
				}
			}else if(vibrationTimer > 0){
				vibrationTimer--;
				if(vibrationTimer == 0){
					bonusTimer = 0;
					Vibration.cancel();
				}
			}
		}
	}
	private void resetTimer(){
		Vibration.cancel();
		bonusTimer = 0;
		vibrationTimer = 0;
	}

	
		public void run() {
			// stopGame clears gameThread, which ends the loop.
			while (gameThread != null) {
				try {
					long startTime = System.currentTimeMillis();
					blinkTick++;
					// While paused, nothing updates, but the screen still repaints.
					if(!paused) {
						System.gc();

						if (introDone)
						processEvents();

						if (gameState == 3)
							initialize();
						else if (gameState == 1) {
							if (menuState == 10)
								updateState();
						} else if (gameState == 2)
							updateState();
						else if (gameState == 4) {
							bonusPoints--;
							if (bonusPoints <= 0)
								resetLevel();
						} else if (gameState == 0)
							tickLoadDelay();
					}
					if (gameThread == null)
						break;
					repaint();
					serviceRepaints();
					frameTime = System.currentTimeMillis() - startTime;
					// Fixed pacing at 72 ms: a 30 ms frame sleeps 42 ms. Slower frames only yield,
					// so the rate drops below about 14 frames/s.
					if (frameTime < 72L)
						Thread.sleep(72L - frameTime);
					else
						Thread.yield();
					// The timer advances only after a play frame has been shown.
					if (gameState == 3) {
						updateTimer();
					}
				} catch (InterruptedException e) {
				}
			}
		}	  

		/** Runs one frame of play. */
		private void initialize()
		{
			resetState();
			updateJump();
			updateLane();
			updateCamera();
			drawPlayer();
			fillRows();
			flushDeferred();
			updateEntities();
			updateEnemies();
			runScripts();
			updateActors();
			launchPending();
			updateScore();
			gameStarted = true;
		}
		
		 /**
		  * speedLevel is clamped to 0..6, matching the seven entries of stepLimits and dropTable
		  * and the seven pairs of speedTable.
		  */
		 private void updateJump()
		 {
			 int minFrame = 8;

			 if (inputMode == 2)
			 {
				 // In end-of-level mode, speed ramps up past offset 2624 and down before it.
				 // minFrame 0 lets frameIndex decay fully, and then braking stops.
				 if (dataOffset >= 2624)
				 {
					 if (speedLevel < 6)
						 speedLevel++;
				 }
				 else if (speedLevel > 0)
					 speedLevel--;

				 minFrame = 0;
				 if (frameIndex > 0)
					 savedDirY = -1;
			 }
			 else if (savedDirX != 0)
			 {
	 
				 speedLevel += savedDirX;
	 
				 if (speedLevel > 6)
					 speedLevel = 6;
				 else if (speedLevel < 0)
					 speedLevel = 0;
			 }

			 /* Accelerate */
			 if (savedDirY == 1)
			 {
				 // Speed is capped at 44. Braking removes 3 per frame while turning and 4
				 // otherwise, down to a floor of 8 except in mode 2.
				 frameIndex += 3;
				 if (frameIndex > 44)
					 frameIndex = 44;
			 }
			 else if (savedDirY == -1)
			 {
				 if (savedDirX != 0)
					 frameIndex -= 3;
				 else
					 frameIndex -= 4;
	 
				 if (frameIndex < minFrame)
					 frameIndex = minFrame;
	 
				 if (inputMode == 2 && frameIndex == 0)
					 savedDirY = 0;
			 }
		 }

		 private void updateLane()
		 {
			 prevLane = formIndex;

			 if (bounceState == 0)
			 {
				 if (formIndex < speedLevel)
					 formIndex++;
				 else if (formIndex > speedLevel)
					 formIndex--;
				 
				 // While braking in a turn above speed 8, the pose is held and scrollBase is
				 // re-synced to the position in eighths.
				 if (savedDirY == -1 && savedDirX != 0 && frameIndex > 8)
				 	scrollBase = dataOffset >> 3;
				 else
					 pose = formIndex;
			 }
			 else
			 {
				 updateLaneTarget();
				 pose = formIndex;
			 }

			 /* Advance position */
			 attackStrength = (frameIndex * speedTable[pose<<1]) / 100;
			 dataOffset += attackStrength;
			 
			 crouchScale = (frameIndex * speedTable[(pose<<1)+1]) / 100;
			 fadeStep += crouchScale;
		 }


		/**
		 * Bounce states: 1 runs to nextLane and then goes to 2; 2 runs back to speedLevel and ends
		 * at 0; 3 waits one frame and goes to 4; 4 ends once nextLane is reached.
		 */
		private void updateLaneTarget()
		 {
			 if (formIndex < nextLane)
				 formIndex++;
			 else if (formIndex > nextLane)
				 formIndex--;

			 if (bounceState == 1)
			 {
				 if (formIndex == nextLane)
					 bounceState = 2;
			 }
			 else if (bounceState == 2)
			 {
				 nextLane = speedLevel;
				 if (formIndex == nextLane)
					 bounceState = 0;
			 }
			 else if (bounceState == 3)
				 bounceState = 4;
			 else if (bounceState == 4)
			 {
				 if (formIndex == nextLane)
					 bounceState = 0;
			 }
		 }

		 private void updateCamera()
		 {
			 int curX = fadeStep >> 3;
			 int deltaX = curX - columnIndex;
			 columnIndex = curX;

			 // Half of baseX rounded down to even: a baseX of 203 gives 101, then 100.
			 if (curX <= lastColumn+(baseX*50/100&~1))
			 {
				 playerY = curX - lastColumn;
				 columnCount = lastColumn;
			 }
			 else if (curX >= mapLength + ((baseX*50/100&~1) + (baseX*4/2 - (baseX*50/100&~1) - 144)))
			 {
				 playerY = curX - (mapLength + (baseX*4/2 - (baseX*50/100&~1) - 144));
				 columnCount = mapLength + (baseX*4/2 - (baseX*50/100&~1) - 144);
				 // Fires once, because finishLevel sets levelCleared. curX/4 > 792 means curX is
				 // at least 3172.
				 if (!levelCleared && curX/4 > 792)
				 {
					 finishLevel();
				 }
			 }
			 else
			 {
				 playerY = baseX*50/100&~1;
				 columnCount = curX - (baseX*50/100&~1);
				 if (!levelCleared && curX/4 > 792)
				 {
					 finishLevel();
				 }
			 }

			 // Sixty percent of twice the screen width, plus 72. A width of 176 gives 352*60/100 =
			 // 211, plus 72 = 283.
			 int xLoc = screenWidth*4/2*60/100 + 72;
			 playerX = xLoc;

			 curX = dataOffset >> 3;

			 int speed = scrollBase - curX;
			 // Forms 3 and 4 keep the horizontal step from exceeding the column step, form 5 makes
			 // the two equal, and form 6 keeps it from falling below.
			 if (((formIndex == 3 || formIndex == 4) && (speed > deltaX))
					 || (formIndex == 5 && (speed != deltaX))
					 || (formIndex == 6 && (speed < deltaX)))
			 {
				 curX = scrollBase-deltaX;
			 }
			 scrollBase = curX;

			 mapHeight = curX - xLoc + playerY;

			 /* Detect camera edge */
			 int hitSide = 0;
			 if (mapHeight <= halfViewHeight - edgeMargin)
			 {
				 hitSide = -1;
				 playerX -= halfViewHeight - edgeMargin - mapHeight;

				 if (playerX < edgeMargin + 72 + 12)
					 chooseLaneTarget();
				 mapHeight = halfViewHeight - edgeMargin;
			 }
			 else if (mapHeight >= 456 - (halfViewWidth + edgeMargin + 4))
			 {
				 hitSide = 1;
				 playerX += mapHeight - (456 - (halfViewWidth + edgeMargin + 4));

				 // stepLimits is read unsigned, so -86 becomes 170. With attackStrength 38 this gives
				 // 170*38/100 = 64, then >>3 = 8.
				 int deltaX2 = (stepLimits[formIndex] & 0xFF) * attackStrength / 100 >> 3;

				 if (playerX > xLoc - clipLeft + 79 - deltaX2)
					 chooseLaneTarget();
				 mapHeight = 456 - (halfViewWidth + edgeMargin + 4);

				 hitSide = -1;
				 playerX -= halfViewHeight - edgeMargin - mapHeight;

				 if (playerX < edgeMargin + 72 + 12)
					 chooseLaneTarget();
				 mapHeight = halfViewHeight - edgeMargin;
			 }
			 
			 // The value is halved with a floor, not truncated, because >>3 is an arithmetic
			 // shift: 101 gives 50, and -3 gives -2 where -3/2 would give -1.
			 cameraX = (mapHeight<<3)*2/4 >> 3;
			 cameraY = (columnCount<<3)*2/4 >> 3;
			 
			 targetX = playerX*2/4;
			 targetY = playerY*2/4;

			 int scroll2 = prevTileCol - cameraX;
			 int scrollBoth = cameraY - prevTileRow;
			 int scroll3 = targetX - cameraDepth;

			 // One-pixel nudges keep diagonal motion in forms 3–6 stepping row and column
			 // together, so one axis never moves a frame ahead of the other.
			 if (hitSide == 0)
			 {
				 if (formIndex == 6 || formIndex == 5)
				 {
					 if (scrollBoth == 1 && scroll2 == 0)
						 cameraX--;
				 }
				 else if ((formIndex == 4 || formIndex == 3))
				 {
					 if (scrollBoth == 0 && scroll2 == 1)
						 cameraX++;
				 }
			 }
			 else if (hitSide == -1 || hitSide == 1)
			 {
				 if (formIndex == 6 || formIndex == 5)
				 {
					 if (scrollBoth == 1 && scroll3 == 0)
						 targetX--;
				 }
				 else if ((formIndex == 4 || formIndex == 3))
				 {
					 if (scrollBoth == 0 && scroll3 == 1)
						targetX++;
				 }
			 }

			 prevTileCol = cameraX;
			 prevTileRow = cameraY;
			 cameraDepth = targetX;
		 }

		private void chooseLaneTarget() {
		 	 // A new lane target starts only when no bounce is running. Past offset 3232 it always
		 	 // heads for lane 5.
		 	 if (bounceState == 0)
			 {
				 if (dataOffset > 3232)
				 {
					 nextLane = 5;
					 bounceState = 1;
				 }
				 else
				 {
					 nextLane = dropTable[formIndex];
					 bounceState = 3;
				 }
			 }

		}

		/** Update and draw player. */
		 private void drawPlayer()
		 {
			 if (inputMode == 1)
			 {
				 if (ammoCount == 0 && bounceActive == 1)
				 {
					 countdown--;
					 if (countdown == 3)
					 {
						 if (runData[1] > 0)
						 {
							 int x = dataOffset + (collisionSteps[(formIndex << 1)] << 3);
							 int y = fadeStep + (collisionSteps[(formIndex << 1) + 1] << 3);
							 allocSprite(0, x, y);
							 if (cheatFlags[1] == 0)
							 {
								 runData[1]--;
								 papersDirty = true;
							 }
						 }
					 }
					 else if (countdown == 0)
					 {
						bounceActive = 0;
					 }
				 }
			 }
			 else if (inputMode == 0)
			 {
				 if ((fadeStep >> 3) >= lastColumn+(baseX*5/100&~1))
				 {
					 reset();
				 }
			 }
			 else if (inputMode == 2)
			 {
				waitForLevelEnd();
			 }
			 else if (inputMode == 5)
			 {
				 if (bonusValue == bonusGoal)
				 {
					 if (runData[0] >= 0)
					 {
						 bonusPoints--;
						 if (bonusPoints <= 0)
						 {
							resetTimer();
							playing = false;
							gameState = 4;
							bonusPoints = 13;
						 }
					 }
					 else if (bonusValue > 0)
					 {
						 addScore(bonusValue);
						 bonusGoal = 0;
					 }
					 else
					 {
						 bonusPoints--;
						 if (bonusPoints <= 0)
						 {
							resetTimer();
							writeInt(runData,2,displayedScore);
							writeInt(runData,6,bestScore);
							saveLevel();
							gameState = 1;
							menuState = 11;
						 }
					 }
				 }
			 }

			 if (ammoCount != 0)
				 updateBounce();

			 /* Set frame offsets */
			 frameHeader = 6;
			 frameColumn = formIndex;
			 frameNumber = 0;
			 int index = 129;

			 if (inputMode == 1 || inputMode == 0 || inputMode == 2)
			 {
				 if (frameIndex > 0)
				 {
					 if (savedDirY == -1 || frameIndex == 8 || formIndex != prevLane || ammoCount != 0)
						 frameHeader = 0;

					 /* Animate */
					 if (savedDirY != -1 || frameIndex == 8)
					 {
						frameCountdown--;
						 if (frameCountdown <= 0)
						 {
							// The animation period shortens with speed: frameIndex 8 gives
							// (36>>3)/2 = 2 frames, and 44 gives 0, so the animation steps every
							// frame.
							frameCountdown = ((44 - frameIndex)>>3)/2;
							frameCounter += 3;
							if (frameCounter >= 12)
								frameCounter = 0;
							holdTimer++;
							if (holdTimer >= 3)
							holdTimer = 0;
						 }
					 }

					 // frameCounter takes the values 0, 3, 6 and 9, and holdTimer takes 0 to 2, so
					 // the frame is always in 0..11.
					 frameNumber = frameCounter + holdTimer;
				 }
				 else
				 {
					 frameHeader = 12;
					frameCountdown--;
					 if (frameCountdown <= 0)
					 {
					 frameCountdown = 6;
					 if (frameCounter == 0)
					 frameCounter = 1;
					 	else
					 frameCounter = 0;
					 }

					 frameNumber = frameCounter;
					 frameColumn = 0;
				 }
			 }
			 else if (inputMode == 5)
			 {
				 frameHeader = 18;
				 frameColumn = bonusSprite;
				 frameNumber = 0;
				 index = 129;
			 }

			 // The 4-byte header at frameHeader (0, 6, 12 or 18) gives a big-endian base, a part
			 // count and a column stride. The frame address is base + column*stride*2 +
			 // frame*count*2.
			 enqueueDraw(spriteFrameData[frameHeader+2],
					 (spriteFrameData[frameHeader+0]<<8)+(spriteFrameData[frameHeader+1]&0xFF)+frameColumn*spriteFrameData[frameHeader+3]*2+frameNumber*spriteFrameData[frameHeader+2]*2,
					 targetX, targetY, index);
		 }

		/** Update bounce height. */
		private void updateBounce()
		{
			// A ballistic hop: the fall rate grows by 3 up to 20. Landing clamps height to 0, and
			// in mode 1 it restores the directions held during the jump.
			bounceAccel += 3;
			if (bounceAccel > 20)
				bounceAccel = 20;
			bounceTarget -= bounceAccel;
			ammoCount += bounceTarget;
			if (ammoCount <= 0)
			{
				ammoCount = 0;
				if (inputMode == 1)
				{
					savedDirX = dirX;
					savedDirY = dirY;
				}
			}

			targetY += ((ammoCount*2)/4) >>3;
		}

 
			/** Update score and coin display. */
			private void updateScore()
			{
				// Shown values count toward their targets by countStep per frame and clamp there,
				// so they never overshoot.
				if (bonusValue < bonusGoal)
				{
					bonusValue += countStep;
					if (bonusValue > bonusGoal)
						bonusValue = bonusGoal;
					bonusDirty = true;
				}
				else if (bonusValue > bonusGoal)
				{
					bonusValue -= countStep;
					if (bonusValue < bonusGoal)
						bonusValue = bonusGoal;
					bonusDirty = true;
				}

				if (displayedScore < scoreGoal)
				{
					displayedScore += countStep;
					if (displayedScore > scoreGoal)
						displayedScore = scoreGoal;
					drawScore = true;
				}

				if (scoreGoal > bestScore)
				{
					bestScore = scoreGoal;

					/* Beat high score. */
					if (bestFlag == false)
					{
						bestFlag = true;
						fireEvent(1);
					}
				}

				/* Extra life. */
				if (scoreGoal >= extraLifeScore && (!levelCleared || configData[4+configData[3]*81] != 6) && runData[0] < 99)
				{
					extraLifeScore += extraLifeStep;
					runData[0]++;
					livesDirty = true;

					fireEvent(1);
				}
			}

		/** Finish level. */
		 private void finishLevel()
		 {
			 livesBonus = false;
			resetTimer();
			 frameCounter = 0;
			 frameCountdown = 6;
			 perfectDelivery = false;

			 /* Calculate score */
			 int scoreEnemies = countItems(4);
			 // With 4 counted items at level index 1: (10-4)*250*2 = 3000. This is doubled when
			 // the kind-3 and kind-4 counts match.
			 int score = (10 - scoreEnemies)*250*(configData[3]+1);

			 if (scoreEnemies == countItems(3))
			 {
				 score *= 2;
				 perfectDelivery = true;

				 fireEvent(1);
			 }
			 else
				fireEvent(0);

			 addBonus(score);

			 /* Bonus points. */
			 if (configData[4+configData[3]*81] == 6 && runData[0] > 0)
			 {
				 // Each remaining life at level index 0 is worth 3000, so 2 lives give 6000.
				 addBonus(3000*(configData[3]+1)*runData[0]);
				 runData[0] = 0;
				 livesBonus = true;
				 livesDirty = true;

				 fireEvent(1);
			 }

			 bonusPoints = 13;
			 inputMode = 2;
			 levelCleared = true;
		 }

		 /** Wait for end of level. */
		 private void waitForLevelEnd()
		 {
			 if (bonusValue == bonusGoal)
			 {
				 bonusPoints--;
				 if (bonusPoints <= 0)
				 {
					 if (bonusValue > 0)
					 {
						 addScore(bonusValue);
						 bonusGoal = 0;
						 bonusPoints = 34;
					 }
					 else
					 {
						 resetTimer();
						 writeInt(runData,2,displayedScore);
						 writeInt(runData,6,bestScore);
						 saveLevel();
						 gameState = 1;
						 if (countItems(4) >= 10 && (configData[3] != 0 || configData[4+configData[3]*81] != 0))
						 {
							 menuState = 11;
						 }
						 else
						 {
							 cursorIndex = 1;
							 menuState = 10;
						 }
					 }
				 }
			 }
		 }

		 /** Count the level's items of the given kind whose state is still live. */
		 private int countItems(int kind)
		 {
			 // Each level has 23 two-byte state entries (46 bytes). Items with state 3 or -1 are
			 // not counted.
			 int stateOffset = configData[3]*46;
			 int itemOffset = 0;
			 int count = 0;
			 for (int n = 0; n < 23; n++)
			 {
				 if (levelRaw[stateOffset+1] != 3 && levelRaw[stateOffset+1] != -1
						 && (bitmapBytes[itemOffset+kind] == 3 || bitmapBytes[itemOffset+kind] == 4 || bitmapBytes[itemOffset+kind] == 5))
				 {
					 count++;
				 }
				 stateOffset += 2;
				 itemOffset += 11;
			 }
			 return count;
		 }

		 private void startBonus()
		 {
			 if (inputMode == 1)
			 {
				 dirX = 0;
				 savedDirX = 0;
				 dirY = 0;
				 savedDirY = 0;
				 frameIndex = 0;
				 if (cheatFlags[0] == 0)
				 {
					 runData[0]--;
				 }
	 
				 inputMode = 5;
				 bonusPoints = 35;
	 
				 if (inputMode == 5)
				 {
					 bonusTimer = 5;

					 fireEvent(0);
				 }
			 }
		 }

		 private void startBounce()
		 {
			 bounceAccel = 0;
			 bounceTarget = frameIndex*90/100;
			 ammoCount = 1;
			 fireEvent(1);
		 }
	 
				 /**
				  * Looks up the big-endian address of entry i in levelData. From there, frame
				  * bytes follow, each followed by (y, x, effect) triples, until a frame byte of
				  * -1; an effect of -1 means gx. Animated entries also claim a 9-short actor slot.
				  * Returns that slot's offset, or -1 when the entry is not animated or no slot is
				  * free.
				  */
				 private int queueEffect(int i, int tileX, int tileY, int gx, int gy, int size)
				 {
					int address = (levelData[(i<<1)]<<8)+(levelData[(i<<1)+1]&0xFF);
					if (tileFlags[i] != 20)
				{
					 int pointer = address+levelData[address+1];
					 byte c = levelData[pointer++];
					 if (c != -1)
					 {
						 int sx = tileX * 4;
						 int sy = tileY * 4;
						 
						 do
						 {
							 int y = sy+levelData[pointer++];
							 int x = sx+levelData[pointer++];
							 int effect = levelData[pointer++];
							 if (effect == -1)
								 effect = gx;

							 drawTiles(c*6, effect, 0, x, y);
							 if (i == 0)
							 {
								 // Entry 0 also records its position and size in the 11-byte item
								 // record gy, at byte offsets 5, 7 and 9.
								 int offset = gy * 11;
								 writeShort(bitmapBytes,offset+5,x);
								 writeShort(bitmapBytes,offset+7,y);
								 writeShort(bitmapBytes,offset+9,size);
							 }
							 c = levelData[pointer++];
						 } while (c != -1);
					 }
					 
					 // Animated entries take a free actor slot from 15..79.
					 if (levelData[address] != 0)
					 {
						 // 65 tries cover the 65 slots 15..79 once each, starting at effectCursor,
						 // which wraps from 80 back to 15.
						 for (int tries = 64; tries >= 0; tries--)
					 {
						 int offset = effectCursor*9;
						 effectCursor++;
						 if (effectCursor == 80)
							 effectCursor = 15;
							 
						 if (actors[offset+0] == 0)
						 {
								// Fill in entry.
								 actors[offset+0] = 1;
								 actors[offset+1] = (short)i;
								 actors[offset+2] = (short)address;
								 actors[offset+3] = (short)tileX;
								 actors[offset+4] = (short)tileY;
								 actors[offset+5] = (short)gx;
								 actors[offset+6] = (short)gy;
								 actors[offset+7] = (short)size;
								 actors[offset+8] = lookupCell(i, gy);

								 return offset;
						 }
					 }
					 }

					}
				else
					 {
						// Kind 20 uses the actor slots 0..14.
						for (int tries = 14; tries >= 0; tries--)
					{
						 int offset = penaltyCount*9;
						 penaltyCount++;
						 if (penaltyCount == 15)
							 penaltyCount = 0;
						 if (actors[offset+0] == 0)
						 {
								// Fill in entry.
								 actors[offset+0] = 1;
								 actors[offset+1] = (short)i;
								 actors[offset+2] = (short)address;
								 actors[offset+3] = (short)tileX;
								 actors[offset+4] = (short)tileY;
								 actors[offset+5] = (short)gx;
								 actors[offset+6] = (short)gy;
								 actors[offset+7] = (short)size;
								 actors[offset+8] = -1;
								 return offset;
						 }
					 }

					 }
						return -1;
				 }

				 /**
				  * The per-level table in spriteData maps cell j to a list: a count, then (key,
				  * value) byte pairs. Returns the value whose key equals i, or -1 when the cell
				  * maps to 0 or no key matches.
				  */
				 private short lookupCell(int i, int j)
				 {
					   int offset = paletteOffsets[configData[3]];
					   int kind = spriteData[j+offset]&0xFF;
						if (kind != 0)
						{
							int d = spriteData[offset+kind];
							for (kind++; d > 0; d--)
							{
								if ((spriteData[offset+kind+0]&0xFF) == i)
									 return (short)(spriteData[offset+kind+1]&0xFF);
								kind += 2;
							}
						}
					   return -1;
				 }
	 
				 /** Draws a sprite frame's parts into the tile buffers it covers. */
				 private void drawTiles(int index, int column, int frame, int x, int y)
				 {
					  // Sprites more than 12 above columnCount are not drawn. Strips are reused
					  // round-robin: baseX 160 gives 160/8+3 = 23 buffers.
					  if (y > columnCount-12)
					  {
							int bottomy = y / 4 / 4 + 1;
							int halfX = x * 2/4;
							int halfY = y * 2/4;
							int left = halfX + ((halfY % 8) - 36);
							int topy = 8 - (halfY % 8);
							int c = (spriteFrameData[index+0]<<8)+(spriteFrameData[index+1]&0xFF)+column*spriteFrameData[index+3]*2+frame*spriteFrameData[index+2]*2;
							for (int part = spriteFrameData[index+2] - 1; part >= 0; part--)
							{
								 int rect = (spriteFrameData[c++]<<8)+(spriteFrameData[c++]&0xFF);
								 int clipX = left + spriteFrameData[rect++];
								 int clipY = topy + spriteFrameData[rect++];
								 int w = clipX + spriteFrameData[rect++];
								 int h = clipY + spriteFrameData[rect++];

								 // Parts of zero or negative size are skipped before their image
								 // offsets are read.
								 if (w > clipX && h > clipY)
								 {
									 int imageX = left + ((spriteFrameData[rect++]<<8)+(spriteFrameData[rect++]&0xFF));
									 int imageY = topy + ((spriteFrameData[rect++]<<8)+(spriteFrameData[rect++]&0xFF));
									 int row = h / 8;

									 // Each 8-pixel row a part spans is drawn into its own strip
									 // buffer, shifted 8 right and 8 up per row.
									 for (int rows = ((h&~7)-(clipY&~7))/8; rows >= 0; rows--)
									 {
										int buffNum = (bottomy - row) % (baseX/8+1+2);
										graphics = tileImages[buffNum].getGraphics();
										int deltady = row*8;
										graphics.setClip(clipX + deltady, clipY - deltady, w-clipX, h-clipY);
										graphics.drawImage(spriteSheet, imageX + deltady, imageY - deltady, Graphics.TOP | Graphics.LEFT);
										row--;
									 }
								 }
							}
					  }
				}

    // Object record: tile, y offset, x offset, variant; a tile of -1 ends the list
    private void drawLevelObject(int objectId, int col, int row, int defaultVariant) {
        // A big-endian offset table with 2 bytes per object. The byte at start + 1 gives the
        // header length to skip. Offsets are in units of 4 per grid cell, and a variant of -1
        // takes defaultVariant.
        short start = (short) ((levelData[objectId << 1] << 8) + (levelData[(objectId << 1) + 1] & 0xff));
        int pos = start + levelData[start + 1];
        byte tile = levelData[pos++];
        if (tile != -1) {
            int originX = col * 4;
            int originY = row * 4;
            for (; tile != -1; tile = levelData[pos++]) {
                int y = originY + levelData[pos++];
                int x = originX + levelData[pos++];
                int variant = levelData[pos++];
                if (variant == -1) {
                    variant = defaultVariant;
                }
                drawTiles(tile * 6, variant, 0, x, y);
            }
        }
    }

    private int allocActiveItem(int type, int x, int y, int parity, int link, int owner) {
        if(type == 0 || type == 707) {
            // Types 0 and 707 use slots 0-9. Everything else uses slots 10-34 (line 112). Each
            // slot holds 11 shorts, field 0 is -1 when free, and -1 is returned when every slot in
            // the range is taken.
            for (int c = 9; c >= 0; c--) {
                int startPos = (penalty++) * 11;
                if (penalty == 10) {
                    penalty = 0;
                }
                if (activeItems[startPos + 0] == -1) {
                	activeItems[startPos + 1] = (short) type;
                	activeItems[startPos + 10] = (short) owner;
                	activeItems[startPos + 0] = (short) spriteData[type + 0];
                	activeItems[startPos + 2] = (short) (spriteData[type + 2] * 6);
                	activeItems[startPos + 3] = (short) link;
                	activeItems[startPos + 4] = (short) ((spriteData[type + 5] << 8) + (spriteData[type + 5 + 1] & 0xFF));
                	activeItems[startPos + 5] = (short) (spriteData[type + 4] + 1);
                	activeItems[startPos + 6] = (short) x;
                	activeItems[startPos + 7] = (short) y;
                	// parity must be 0-15. The second component reads the table a quarter turn on,
                	// i.e. the cosine. Example: parity 2 and speed 50 give 71*50/100 = 35 for both
                	// components.
                	activeItems[startPos + 8] = (short) ((sineTable[parity] * spriteData[type + 1]) / 100);
                	activeItems[startPos + 9] = (short) ((sineTable[(parity + 4) & 15] * spriteData[type + 1]) / 100);
                    if (type == 0) {
                    	activeItems[startPos + 8] += (attackStrength >> 1);
                    	activeItems[startPos + 9] += 8 + (crouchScale >> 1);
                    }
                    return startPos;
                }
            }
        } else {
            for (int b = 24; b >= 0; b--) {
                int startPos = (pageIndexOld++) * 11;
                if (pageIndexOld == 35) {
                    pageIndexOld = 10;
                }
                if (activeItems[startPos + 0] == -1) {
                	activeItems[startPos + 1] = (short) type;
                	activeItems[startPos + 10] = (short) owner;
                	activeItems[startPos + 0] = (short) spriteData[type + 0];
                	activeItems[startPos + 2] = (short) (spriteData[type + 2] * 6);
                	activeItems[startPos + 3] = (short) link;
                	activeItems[startPos + 4] = (short) ((spriteData[type + 5] << 8) + (spriteData[type + 5 + 1] & 0xFF));
                	activeItems[startPos + 5] = (short) (spriteData[type + 4] + 1);
                	activeItems[startPos + 6] = (short) x;
                	activeItems[startPos + 7] = (short) y;
                	activeItems[startPos + 8] = (short) ((sineTable[parity] * spriteData[type + 1]) / 100);
                	activeItems[startPos + 9] = (short) ((sineTable[(parity + 4) & 15] * spriteData[type + 1]) / 100);
                    return startPos;
                }
            }
        }
        return -1;
    }

    private void launchPending() {
        if (activeItem != -1) {
            // The shift applies to the whole sum: (playerY + columnCount + 8) << 3. attackX, when
            // not -1, replaces this y.
            int y = (playerY) + columnCount + 8 << 3;
            if (attackX != -1) {
                y = attackX;
            }
            allocActiveItem(35, ((playerX) + mapHeight - playerY) << 3, y, 0, activeItem, -1);
            bonusSprite = 0;
            startBonus();
        }
    }

    private void updateEnemies() {
        int enemyPos = 0;
        for (int a = 14; a >= 0; a--) {
            if (actors[enemyPos + 0] == 1) {
                // Grid coordinates are 4 units per cell, and screen x is skewed by y. Actors that
                // pass 16 above the top (line 205) are dropped.
                int y = (actors[enemyPos + 4] << 2) - columnCount;
                int x = ((actors[enemyPos + 3] << 2) - mapHeight) + y;
                int walking = actors[enemyPos + 2];
                byte locFlags = levelData[walking + 0];
                // Hit test against active items of type 0
                if ((locFlags & 64) != 0) {
                    walking += levelData[walking + 4];
                    byte yOff1 = levelData[walking];
                    byte xOff1 = levelData[walking + 1];
                    int xOff2 = levelData[walking + 2] & 255;
                    byte yOff2 = levelData[walking + 3];
                    int xOff3 = x + xOff1;
                    int yOff3 = y + yOff1;
                    int xOff4 = xOff3 + xOff2;
                    int yOff4 = yOff3 + yOff2;
                    int itemPos = 0;
                    boolean delete = false;

                    if ((locFlags & 128) != 0) {
                        for (int b = 9; b >= 0; b--) {
                            if (activeItems[itemPos + 0] > -1 && activeItems[itemPos + 1] == 0) {
                                // Item coordinates are kept in eighths, and the y is masked to 13
                                // bits after the shift.
                                int yTest = (((activeItems[itemPos + 7] >> 3) & 8191) - columnCount);
                                int xTest = ((activeItems[itemPos + 6] >> 3) - mapHeight) + yTest;
                                // Bit 128 marks a slanted box: the allowed y range shifts by one
                                // for each step of x from the actor's origin.
                                if (xTest >= xOff3 && xTest <= xOff4 && yTest >= yOff3 + (xTest - x) && yTest <= yOff4 + (xTest - x)) {
                                	actorLinks[activeItems[itemPos + 10] + 0] = -1;
                                	activeItems[itemPos + 0] = -1;
                                    delete = true;
                                    break;
                                }
                            }
                            itemPos += 11;
                        }
                    } else {
                        for (int b = 9; b >= 0; b--) {
                            if (activeItems[itemPos + 0] > -1 && activeItems[itemPos + 1] == 0) {
                                int yTest = (((activeItems[itemPos + 7] >> 3) & 8191) - columnCount);
                                int xTest = ((activeItems[itemPos + 6] >> 3) - mapHeight) + yTest;
                                if (xTest >= xOff3 && xTest <= xOff4 && yTest >= yOff3 && yTest <= yOff4) {
                                	actorLinks[activeItems[itemPos + 10] + 0] = -1;
                                	activeItems[itemPos + 0] = -1;
                                    delete = true;
                                    break;
                                }
                            }
                            itemPos += 11;
                        }
                    }

                    // itemPos still points at the item that hit, because the break skips the +=
                    // 11. Its position fields are still readable after field 0 was cleared.
                    if (delete) {
                        if ((levelData[walking + 4] & 32) != 0) {
                            allocSprite(227, activeItems[itemPos + 6] + 32, activeItems[itemPos + 7]);
                        }
                    }
                }
                if (y < -16) {
                    actors[enemyPos + 0] = 0;
                }
            }

            enemyPos += 9;
        }
    }

    private void drawItem(int itemPos, int scrollX, int scrollY) {
    	short code = activeItems[itemPos + 1];
    	short header = activeItems[itemPos + 2];
    	short column = activeItems[itemPos + 3];
    	byte frame = spriteData[activeItems[itemPos + 4] + 0];
    	int border = spriteData[code + 3] & 255;

        if (activeItems[itemPos + 10] == -1) {
            // Frame data is 2 bytes per entry: column steps by the stride at header + 3 and frame
            // by the count at header + 2.
            enqueueDraw(spriteFrameData[header + 2],
                        ((spriteFrameData[header + 0] << 8) + (spriteFrameData[header + 1] & 255)) + ((column * spriteFrameData[header + 3]) * 2) + ((frame * spriteFrameData[header + 2]) * 2), scrollX, scrollY,
                        border);
        } else {
            // Queued entries carry currentOwner, so it is set for this item only and reset to 0
            // afterwards.
            currentOwner = actorLinks[activeItems[itemPos + 10] + 10];
            switch(code) {
            case 112:
            case 511:
                // These two kinds draw as two halves 16 to each side, using frames 0 and 1.
                enqueueDraw(spriteFrameData[header + 2], ((spriteFrameData[header + 0] << 8) + (spriteFrameData[header + 1] & 255)) + ((0 * spriteFrameData[header + 3]) * 2) + ((0 * spriteFrameData[header + 2]) * 2), scrollX - 16, scrollY, border);
                enqueueDraw(spriteFrameData[header + 2], ((spriteFrameData[header + 0] << 8) + (spriteFrameData[header + 1] & 255)) + ((0 * spriteFrameData[header + 3]) * 2) + ((1 * spriteFrameData[header + 2]) * 2), scrollX + 16, scrollY, border);
                break;
            case 7:
            case 42:
            case 455:
            case 462:
                // Near the target, the layer becomes 0 or 2 depending on which side of the
                // diagonal the target lies.
                if(Math.abs(targetX - scrollX) < 16 && Math.abs(targetY - scrollY) < 16) {
                    border = 0;
                    if ((((targetY - targetX) >= (scrollY - scrollX))))
                        border = 2;
                }

                enqueueDraw(spriteFrameData[header + 2], ((spriteFrameData[header + 0] << 8) + (spriteFrameData[header + 1] & 255)) + ((column * spriteFrameData[header + 3]) * 2) + ((frame * spriteFrameData[header + 2]) * 2), scrollX, scrollY, border);
                break;
            default:
                enqueueDraw(spriteFrameData[header + 2], ((spriteFrameData[header + 0] << 8) + (spriteFrameData[header + 1] & 255)) + ((column * spriteFrameData[header + 3]) * 2) + ((frame * spriteFrameData[header + 2]) * 2), scrollX, scrollY, border);
            }
            currentOwner = 0;
        }
    }

    private int allocSprite(int x, int y, int z) {
        for (int b = 24; b >= 0; b--) {
            // 25 records of 18 shorts, searched round-robin from lastKey so freed slots are reused
            // in turn rather than always the lowest.
            int start = (lastKey++) * 18;
            if (lastKey == 25) {
                lastKey = 0;
            }

            if (actorLinks[start + 0] == -1) {
            	actorLinks[start + 1] = (short) ((messageData[(x << 1)] << 8) + (messageData[(x << 1) + 1] & 255));
                if ((messageData[actorLinks[start + 1]] & 255) == 254) {
                	actorLinks[start + 1]++;
                    // A leading byte of 254 marks a spawn chance in percent that is checked
                    // against a roll of 0-99. A chance of 100 always spawns and 0 never does. On
                    // failure the slot stays free (field 0 is still -1).
                    if (messageData[actorLinks[start + 1]++] <= ((random.nextInt() & 255) % 100)) {
                        return -1;
                    }
                }

                actorLinks[start + 0] = 1;
                actorLinks[start + 6] = (short) x;
                actorLinks[start + 2] = 8;
                actorLinks[start + 4] = (short) y;
                actorLinks[start + 5] = (short) z;
                actorLinks[start + 3] = 100;
                actorLinks[start + 7] = 32;
                actorLinks[start + 8] = 32;
                actorLinks[start + 9] = -1;
                actorLinks[start + 10] = 0;
                actorLinks[start + 12] = -1;
                actorLinks[start + 13] = 255;
                actorLinks[start + 14] = -1;
                actorLinks[start + 15] = 255;
                actorLinks[start + 16] = -1;
                actorLinks[start + 17] = 0;
                return start;
            }

        }
        return -1;
    }

    private int findSprite(int key, int state) {
        int pos = 0;
        for (int b = 24; b >= 0; b--) {
            if (actorLinks[pos + 0] != -1) {
                // A state of -1 matches any state and returns the first live slot with the key.
                if (state != -1) {
                    if (actorLinks[pos + 6] == key && actorLinks[pos + 5] == state) {
                        return pos;
                    }
                } else if (actorLinks[pos + 6] == key) {
                    return pos;
                }
            }

            pos += 18;
        }
        return -1;
    }

    private void removeItem(int itemPos) {
        if (activeItems[itemPos + 10] != -1) {
            actorLinks[activeItems[itemPos + 10] + 0] = -1;
        }
        activeItems[itemPos + 0] = -1;
    }

    private void expireItem(int itemPos, int spriteId) {
        if (activeItems[itemPos + 10] != -1) {
            actorLinks[activeItems[itemPos + 10] + 0] = -1;
        }
        if (itemPos > spriteId) {
            // -2 keeps the slot out of both pools: allocation only takes slots equal to -1, and
            // the hit tests only take slots above -1. Items past spriteId get -2, the rest are
            // freed at once.
            activeItems[itemPos + 0] = -2;
        } else {
            activeItems[itemPos + 0] = -1;
        }
    }

    private void removeSpritesOfType(int task, int spriteId) {
        int pos = 0;
        for (int a = 24; a >= 0; a--) {
            if (actorLinks[pos + 0] != -1) {
                if (actorLinks[pos + 6] == task) {
                    retireSprite(pos, spriteId);
                }
            }

            pos += 18;
        }
    }

    private void removeSpriteOfType(int task, int state, int spriteId) {
        int id = findSprite(task, state);
        if (id != -1) {
            retireSprite(id, spriteId);
        }
    }

    private void applyAreaEffect(int parentId, int trigger, int range, int spriteId, int level) {
        int baseY = activeItems[actorLinks[parentId + 16] + 7];
        int endY = baseY + range;

        int pos = 0;
        for (int a = 24; a >= 0; a--) {
            if (actorLinks[pos + 0] != -1) {
                if (actorLinks[pos + 6] == trigger) {
                    short targetId = (short) actorLinks[pos + 16];
                    // Both ends of the range are inclusive.
                    if (activeItems[targetId + 7] <= endY && activeItems[targetId + 7] >= baseY) {
                        expireItem(targetId, level);
                        allocSprite(spriteId, activeItems[targetId + 6], activeItems[targetId + 7]);
                    }
                }
            }

            pos += 18;
        }
    }

    private void releaseAll(int task, int spriteId, int state, int level) {
        int id = findSprite(task, state);
        // This loop ends only because expireItem frees the sprite named in the item's field 10,
        // which must be this same sprite. If spriteId equalled task, the newly allocated sprite
        // would match again.
        while (id != -1) {
            expireItem(actorLinks[id + 16], level);
            allocSprite(spriteId, activeItems[actorLinks[id + 16] + 6], activeItems[actorLinks[id + 16] + 7]);
            id = findSprite(task, state);
        }
    }

    private void retireSprite(int pos, int spriteId) {
        if (actorLinks[pos + 16] != -1) {
            if (actorLinks[pos + 16] > spriteId) {
                // Same -1/-2 split as expireItem: the linked item stays unusable rather than free
                // when its position is past spriteId.
                activeItems[actorLinks[pos + 16] + 0] = -2;
            } else {
                activeItems[actorLinks[pos + 16] + 0] = -1;
            }
        }
        actorLinks[pos + 0] = -1;
    }

    private void retireFirst(int task, int spriteId, int state, int level) {
        int id = findSprite(task, state);
        if (id != -1) {
            expireItem(actorLinks[id + 16], level);
            allocSprite(spriteId, activeItems[actorLinks[id + 16] + 6], activeItems[actorLinks[id + 16] + 7]);
        }
    }

    private void triggerSpriteEvent(int parentId, int level) {
        // Kinds 13 and 14 retire each other, each leaving its own replacement sprite.
        if (actorLinks[parentId + 6] == 13) {
            retireFirst(14, 59, actorLinks[parentId + 5], level);
        } else if (actorLinks[parentId + 6] == 14) {
            retireFirst(13, 58, actorLinks[parentId + 5], level);
        } else if (actorLinks[parentId + 6] == 127) {
            removeSpritesOfType(129, level);
        } else if (actorLinks[parentId + 6] == 148) {
            removeSpritesOfType(149, level);
        } else if (actorLinks[parentId + 6] == 122) {
            removeSpriteOfType(125, actorLinks[parentId + 5], level);
        } else {
            int s = tableOffset;
            for (int a = 14; a >= 0; a--) {
                // The table holds 15 records of 4 bytes: key, partner key, offset in steps of 8,
                // and replacement sprite. Only the first matching record is applied.
                if ((spriteData[s + 0] & 255) == actorLinks[parentId + 6]) {
                    removeSpriteOfType((spriteData[s + 1] & 255), actorLinks[parentId + 5] - (spriteData[s + 2] << 3), level);
                    releaseAll((spriteData[s + 0] & 255), (spriteData[s + 3] & 255), actorLinks[parentId + 5], level);
                    return;
                }
                s += 4;
            }
        }
    }

    private void triggerHazard(int parentId, int level) {
        // Kind 24 counts only when field 17 is 1, while kind 66 always does.
        if ((actorLinks[parentId + 6] == 24 && actorLinks[parentId + 17] == 1) || actorLinks[parentId + 6] == 66) {
            applyAreaEffect(parentId, 18, 224, 82, level);
            applyAreaEffect(parentId, 19, 224, 82, level);
        }
    }

    private void appendRecord(int bonusType, int miniBlock) {
        if (bonusType != -1) {
            // Bit 64 takes precedence over bit 32. Each list holds up to 90 records of 3 bytes (a
            // short type and a block byte): bytes 24-293 for bit 32 and 294-563 for bit 64, so the
            // two never overlap. Records past 90 are dropped.
            if ((tileFlags[miniBlock] & 64) != 0) {
                int length = (short) ((runData[22 + 0] << 8) + (runData[22 + 1] & 255));
                if (length < 90) {
                    int pos = (length++) * 3;
                    writeShort(runData, 22, length);

                    writeShort(runData, 294 + pos, bonusType);
                    runData[296 + pos] = (byte) miniBlock;
                }
            } else if ((tileFlags[miniBlock] & 32) != 0) {
                int length = (short) ((runData[20 + 0] << 8) + (runData[20 + 1] & 255));
                if (length < 90) {
                    int pos = (length++) * 3;
                    writeShort(runData, 20, length);

                    writeShort(runData, 24 + pos, bonusType);
                    runData[26 + pos] = (byte) miniBlock;
                }
            }
        }
    }

    private void resetState() {
        for (int a = 0; a < 5; a++) {
            queueCounts[a] = 0;
        }

        deferredCount = 0;
        deferredIndex = 0;
        // Must run before each round of enqueueDraw calls, so that layer counts, deferred entries
        // and the y bounds start empty.
        minY = Integer.MAX_VALUE;
        maxY = 0;
        currentOwner = 0;
    }

    private void enqueueDraw(int count, int data, int scrollX, int scrollY, int layer) {
        if ((layer & 128) == 0) {
            // layerOffsets holds a start index and an entry cap for each of the 5 layers. Each
            // entry is 4 shorts, giving spans 0-19, 20-259, 260-319, 320-379 and 380-399, so
            // spriteList needs at least 400 slots. Entries past a layer's cap are dropped
            // silently.
            short max = layerOffsets[(layer << 1) + 1];
            int base = layerOffsets[layer << 1];
            base += (queueCounts[layer] << 2);
            // Larger scrollY lands higher on screen.
            int posY = (baseX + boardTop) - scrollY;
            for (int a = 0; a < count; a++) {
                if (queueCounts[layer] < max) {
                    queueCounts[layer]++;
                    spriteList[base++] = (short) ((spriteFrameData[data++] << 8) + (spriteFrameData[data++] & 0xFF));
                    spriteList[base++] = (short) scrollX;
                    spriteList[base++] = (short) posY;
                    spriteList[base++] = (short) currentOwner;
                }
            }
        } else {
            if ((layer & 255) == 129) {
                if (deferredCount < 30) {
                    deferredCount++;
                    deferred[deferredIndex++] = (short) count;
                    deferred[deferredIndex++] = (short) data;
                    deferred[deferredIndex++] = (short) scrollX;
                    deferred[deferredIndex++] = (short) (scrollY);
                    deferred[deferredIndex++] = (short) currentOwner;
                    // Bit 128 is cleared before storing, so the replay in flushDeferred takes the
                    // immediate path and doesn't queue the entry again. Only layer 129 is stored,
                    // and other values with bit 128 set are dropped. At most 30 entries of 6
                    // shorts fit, 180 in all.
                    deferred[deferredIndex++] = (short) ((layer & ~128) & 255);

                    if (scrollY < minY) {
                        minY = scrollY;
                    }
                    if (scrollY > maxY) {
                        maxY = scrollY;
                    }
                }
            }
        }
    }

    private void flushDeferred() {
        if (deferredCount > 0) {
            int count = deferredCount;
            int y = maxY;
            // Entries are replayed from the highest stored y down to the lowest. minY2 picks up
            // the largest y still waiting, because entries above the current y have already been
            // pushed below minY.
            while (y >= minY) {
                int minY2 = minY;
                for (int a = 0; a < deferredCount; a++) {
                    int pos = a * 6;
                    if (deferred[pos + 3] == y) {
                        currentOwner = deferred[pos + 4];
                        enqueueDraw(deferred[pos + 0], deferred[pos + 1], deferred[pos + 2], deferred[pos + 3], deferred[pos + 5]);
                        // A drawn entry's y is pushed to minY - 1, below the loop bound, so it can
                        // never match again. Entries with equal y draw in insertion order.
                        deferred[pos + 3] = (short) ((minY - 1));
                        count--;
                        if (count == 0) {
                            return;
                        }
                    } else if (deferred[pos + 3] > minY2) {
                        minY2 = deferred[pos + 3];
                    }
                }
                y = minY2;
            }
        }
    }

    private void drawPacked(int offX, int offY, int packedPos, int packedSize, int mode) {
        // Both offsets are signed 4-bit values packed into one byte
        int x = ((packedPos >> 4) & 15);
        if ((x & 8) != 0) {
            x |= 0xfffffff0;
        }
        x += offX;

        int y = (packedPos & 15);
        if ((y & 8) != 0) {
            y |= 0xfffffff0;
        }
        y += offY;

        int w = (packedSize >> 4) & 15;
        int h = (packedSize) & 15;

        drawRect(x, y, w, h, mode);
    }

    private void drawRect(int x, int y, int w, int h, int mode) {
        if (w > 0 && h > 0) {
            if (mode != 2) {
                drawTileRow(x, y, w, h, mode);
            } else {
                // Mode 2 draws w columns one wide, each one row lower than the last, giving a
                // slanted strip.
                for (int a = 0; a < w; a++) {
                    drawTileRow(x, y++, 1, h, mode);
                }
            }
        }
    }

    private void clearEnemiesOfKind(int cellType, int spriteKey) {
        // Starts at 135 = 15 * 9, which skips the 15 actors that updateEnemies walks and scans the
        // next 65. The low 5 bits of tileFlags give the cell kind.
        int s = 135;
        for (int a = 64; a >= 0; a--) {
            if (actors[s + 0] == 1) {
                if (actors[s + 6] == spriteKey) {
                    if ((tileFlags[actors[s + 1]] & 31) == cellType) {
                        actors[s + 0] = 0;
                    }
                }
            }
            s += 9;
        }
    }

    private void replaceEnemy(int cellIndex, int newCell, int spriteKey) {
        int pos = 135;
        for (int a = 64; a >= 0; a--) {
            if (actors[pos + 0] == 1) {
                if (actors[pos + 6] == spriteKey) {
                    if (actors[pos + 1] == cellIndex) {
                        queueEffect(newCell, actors[pos + 3], actors[pos + 4], actors[pos + 5], spriteKey, -1);
                        actors[pos + 0] = 0;
                        cellData[actors[pos + 7]] = (byte) newCell;
                    }
                }
            }
            pos += 9;
        }
    }

    // Walks the active actors: tests them against the player's strike point and
    // the active items, applies the resulting effects and queues overlay sprites.
    private void updateEntities()
    {
        activeItem = -1;
        attackX = -1;
        int strikeX = playerX + bounceOffsets[formIndex << 1];
        int strikeY = playerY - bounceOffsets[(formIndex << 1) + 1];
        byte difficulty = configData[3];
        // Actor records are 9 shorts long. Starting at 135 (15 * 9) and running 65 times covers
        // records 15..79, so actors needs at least 720 entries.
        int slot = 0x87;

        for (int left = 0x40; left >= 0; left--) {
            // Fields: [0] 1 when active, [1] tile type, [2] offset into levelData, [3] and [4]
            // tile X/Y, [5] frame, [6] entity index, [7] cell index, [8] overlay frame or -1.
            if (actors[slot + 0] == 1) {
                // Entity records in bitmapBytes are 11 bytes long. Byte 4 is a state, and bytes
                // 5-6, 7-8 and 9-10 are big-endian shorts.
                int dataOff = actors[slot + 6] * 0xB;
                byte flags  = tileFlags[actors[slot + 1]];
                int kind = flags & 0x1F;
                short tileX = actors[slot + 3];
                short tileY = actors[slot + 4];
                // Isometric projection: screen uses 2 units per tile, world uses 4, and the second
                // axis folds in the first. With tileX=3, tileY=2 and the camera at 0, drawX=4 and
                // drawY=10.
                int drawX = tileY * 2 - cameraY;
                int drawY = tileX * 2 - cameraX + drawX;
                int worldY = tileY * 4 - columnCount;
                int worldX = tileX * 4 - mapHeight + worldY;
                short dataPtr = actors[slot + 2];
                // Header byte flags: 1 has a box, 0x10 has a strike block, 0x20 strike box is
                // sheared, 0x40 has an item block, 0x80 item box is sheared. Bytes 1..4 are
                // relative offsets to those blocks.
                byte flags2 = levelData[dataPtr + 0];
                int scratch1 = 0;
                int scratch2 = 0;
                int scratch3 = 0;
                int scratch4 = 0;
                int scratch5 = 0;
                int scratch6 = 0;
                int hasOverlay = 0;
                int inside = 0;
                int blocked = 0;
                int leftSide = 0;
                short overlayFrame = 129;
                if ((flags2 & 1) != 0) {
                    int boxPtr = dataPtr + levelData[dataPtr + 2];
                    int boxTop = worldY + levelData[boxPtr++];
                    int boxLeft = worldX + levelData[boxPtr++];
            
                    int boxRight = boxLeft + levelData[boxPtr++];
                    int boxBottom = boxTop + levelData[boxPtr];
                    if (actors[slot + 8] != -1) {
                        overlayFrame = actors[slot + 8];
                        hasOverlay = 1;
                    }
                    if (playerX >= boxLeft && playerX <= boxRight && playerY >= boxTop && playerY <= boxBottom) {
                        inside = 1;
                    }
                }
                int hit = 0;
                int fall = 0;
                // activeItem is reset once per frame, so after one actor sets it, later actors
                // skip the strike test.
                if ((flags2 & 0x10) != 0 && inputMode == 1 && ammoCount == 0 && activeItem == -1) {
                    int ptr2 = dataPtr + levelData[dataPtr + 3];
                    byte offY = levelData[ptr2++];
                    byte offX = levelData[ptr2++];
                    // Only the width is read unsigned, allowing up to 255. The other offsets are
                    // signed.
                    int hitW = levelData[ptr2++] & 0xff;
                    byte hitH = levelData[ptr2++];
                    int hitLeft = worldX + offX;
                    int hitTop = worldY + offY;
                    int hitRight = hitLeft + hitW;
                    int hitBottom = hitTop + hitH;
                    if ((flags2 & 0x20) != 0) {
                        if (kind != 23) {
                            if (kind != 27 && kind != 28) {
                                // Widens by the form's table entry scaled by attackStrength as a
                                // percentage, then divides by 8. For form 0 at strength 100: 85 *
                                // 100 / 100 = 85, >> 3 = 10.
                                hitLeft -= hitAdjustLeft[formIndex] * attackStrength / 100 >> 3;
                                // The sign follows attackStrength. For form 3 at strength 100: -30
                                // >> 3 rounds down to -4.
                                hitRight += hitAdjustRight[formIndex] * -attackStrength / 100 >> 3;
                                hitTop -= hitAdjustTop[formIndex] * crouchScale / 100 >> 3;
                            }
                            // Sheared box: both vertical edges move right by the strike's height
                            // above worldY, giving a parallelogram with a 1:1 slope.
                            if (strikeY >= hitTop && strikeY <= hitBottom && strikeX >= hitLeft + (strikeY - worldY) && strikeX <= hitRight + (strikeY - worldY)) {
                                hit = 1;
                                // This can only hold when the strike lies above worldY, inside the
                                // part of the box that extends past the unsheared right edge.
                                if (strikeX > hitRight) {
                                    fall = 1;
                                }
                            }
                        } else {
                            // Masked to unsigned, so -86 reads as 170. Form 0 widens by 170 * 100
                            // / 100 >> 3 = 21 at strength 100.
                            hitLeft -= (crouchBoundLeft[formIndex] & 0xff) * attackStrength / 100 >> 3;
                            hitRight += (crouchBoundRight[formIndex] & 0xff) * -attackStrength / 100 >> 3;
                            if (strikeY >= hitTop && strikeY <= hitBottom && strikeX >= hitLeft + (strikeY - worldY) && strikeX <= hitRight + (strikeY - worldY)) {
                                hit = 1;
                            }
                            // Form 0 gets a second chance, testing a point 8 units above the
                            // player origin.
                            if (hit == 0 && formIndex == 0 && playerY - 8 >= hitTop && playerY - 8 <= hitBottom && playerX + 0 >= hitLeft + (playerY - 8 - worldY)
                                    && playerX + 0 <= hitRight + (playerY - 8 - worldY)) {
                                hit = 1;
                            }
                        }
                        // Computed whether or not there was a hit. The overlay logic below reads
                        // these. Form 0 is never blocked.
                        if (strikeX > hitRight + (strikeY - worldY)) {
                            if (formIndex != 0) {
                                blocked = 1;
                            }
                        } else if (strikeX < hitLeft + (strikeY - worldY)) {
                            leftSide = 1;
                        }
                    } else if (kind != 26) {
                        if (kind != 27 && kind != 28) {
                            hitLeft -= hitAdjustLeft[formIndex] * attackStrength / 100 >> 3;
                            hitRight += hitAdjustRight[formIndex] * -attackStrength / 100 >> 3;
                            hitTop -= hitAdjustTop[formIndex] * crouchScale / 100 >> 3;
                        }
                        if (strikeX >= hitLeft && strikeX <= hitRight && strikeY >= hitTop && strikeY <= hitBottom) {
                            hit = 1;
                        }
                    } else {
                        hitTop -= crouchBoundTop[formIndex] * crouchScale / 100 >> 3;
                        if (strikeX >= hitLeft && strikeX <= hitRight && strikeY >= hitTop && strikeY <= hitBottom) {
                            hit = 1;
                        }
                    }
                    if (hit == 1) {
                        if ((flags & 128) != 0) {
                            // The replacements run only on the transition into state 4, not on
                            // every hit.
                            if (bitmapBytes[dataOff + 4] != 4) {
                                bitmapBytes[dataOff + 4] = 4;
                                replaceEnemy(1, 0xd8, actors[slot + 6]);
                                replaceEnemy(133, 217, actors[slot + 6]);
                                replaceEnemy(2, 0xfa, actors[slot + 6]);
                            }
                        } else if (kind == 15) {
                            clearEnemiesOfKind(16, actors[slot + 6]);
                        }
                        // Strike block layout after the 4 box bytes: action flags, new cell (255 =
                        // none), pack count, pack parameter only when the count is nonzero, and
                        // record value (255 = none). The reads must stay in this order.
                        byte actionFlags = levelData[ptr2++];
                        if ((actionFlags & 128) != 0) {
                            if (fall != 0 && actors[slot + 1] != 46) {
                                chooseLaneTarget();
                            } else {
                                activeItem = 2;
                                if ((actionFlags & 2) != 0) {
                                    activeItem = 3;
                                    // Converts the box centre back to the 8x fixed-point units
                                    // that activeItems uses.
                                    attackX = (hitTop + hitBottom >> 1) + columnCount << 3;
                                }
                            }
                        } else {
                            int score;
                            if ((actionFlags & 8) != 0) {
                                // The combo counts consecutive hits on the same entity and
                                // restarts when another entity is hit.
                                if (dataOff != lastEntity) {
                                    lastEntity = dataOff;
                                    comboCount = 0;
                                }
                                int sign = 1;
                                if ((actionFlags & 16) != 0) {
                                    if (bitmapBytes[dataOff + 1] != 3) {
                                        sign *= -1;
                                    }
                                }
                                // The low 3 bits give the repeat count, 0..7.
                                for (int repeat = actionFlags & 0x7; repeat > 0; repeat--) {
                                    // The amount is (100 + combo * 25 * (d + 1)) * sign * (d + 1).
                                    // For difficulty 1 and combo 2 this gives (100 + 100) * 2 =
                                    // 400. The combo is capped at 6.
                                    addBonus((100 + comboCount * 25 * (difficulty + 1)) * sign * (difficulty + 1));
                                    if (comboCount < 6) {
                                        comboCount++;
                                    }
                                }
                            } else if ((actionFlags & 32) != 0) {
                                chooseLaneTarget();
                            } else if ((actionFlags & 64) != 0) {
                                if (this.frameIndex >= 28) {
                                    score = 3;
                                    addScore(200 * (difficulty + 1));
                                    allocActiveItem(28, (hitLeft + hitRight >> 1) + mapHeight - (hitTop + hitBottom >> 1) + 8 << 3,
                                            (hitTop + hitBottom >> 1) + columnCount - 4 << 3, 0, score + difficulty * 5, -1);
                                    startBounce();
                                } else if (actors[slot + 1] == 96) {
                                    chooseLaneTarget();
                                }
                            }
                            int newCell = levelData[ptr2++] & 0xff;
                            if (newCell != 255) {
                                byte packCount = levelData[ptr2++];
                                if (packCount != 0) {
                                    byte packParam = levelData[ptr2++];
                                    int mode = 0;
                                    if ((flags2 & 0x20) != 0 && kind != 15) {
                                        mode = 1;
                                    }
                                    drawPacked(tileX, tileY, packParam, packCount, mode);
                                }
                                queueEffect(newCell, tileX, tileY, actors[slot + 5], actors[slot + 6], -1);
                                // Once replaced, the actor is deactivated and its cell takes the
                                // new value.
                                actors[slot + 0] = 0;
                                cellData[actors[slot + 7]] = (byte) newCell;
                            }
                            int recordValue = levelData[ptr2++] & 0xff;
                            if (recordValue != 255) {
                                appendRecord(actors[slot + 7], recordValue);
                            }
                        }
                    }
                }
                if ((flags2 & 64) != 0) {
                    int ptr3 = dataPtr + levelData[dataPtr + 4];
                    byte offY = levelData[ptr3++];
                    byte offX = levelData[ptr3++];
                    byte offW = levelData[ptr3++];
                    byte offH = levelData[ptr3++];
                    int objLeft = worldX + offX;
                    int objTop = worldY + offY;
                    int objRight = objLeft + offW;
                    int objBottom = objTop + offH;
                    // activeItems holds 10 records of 11 shorts: [0] > -1 when live, [1] type, [6]
                    // and [7] positions in 8x fixed point, [10] an index into actorLinks.
                    int ctSlot = 0;
                    hit = 0;
                    if ((flags2 & 0x80) != 0) {
                        for (int k = 9; k >= 0; k--) {
                            if (activeItems[ctSlot + 0] > -1 && (activeItems[ctSlot + 1] == 0 || activeItems[ctSlot + 1] == 707 && kind == 21)) {
                                // After the shift only 13 bits are kept, so the upper bits of [7]
                                // never affect the position.
                                int ctY = (activeItems[ctSlot + 7] >> 3 & 0x1fff) - columnCount;
                                int ctX = (activeItems[ctSlot + 6] >> 3) - mapHeight + ctY;
                                // This shear runs along the other axis from the strike test: the
                                // top and bottom edges move by the item's offset from worldX.
                                if (ctX >= objLeft && ctX <= objRight && ctY >= objTop + (ctX - worldX) && ctY <= objBottom + (ctX - worldX)) {
                                    actorLinks[activeItems[ctSlot + 10] + 0] = -1;
                                    activeItems[ctSlot + 0] = -1;
                                    hit = 1;
                                    // Only the first overlapping item is consumed. ctSlot keeps
                                    // pointing at it for the sprite positions below.
                                    break;
                                }
                            }
                            ctSlot += 11;
                        }
                    } else {
                        for (int k = 9; k >= 0; k--) {
                            if (activeItems[ctSlot + 0] > -1 && (activeItems[ctSlot + 1] == 0 || activeItems[ctSlot + 1] == 707 && kind == 21)) {
                                int ctY = (activeItems[ctSlot + 7] >> 3 & 0x1fff) - columnCount;
                                int ctX = (activeItems[ctSlot + 6] >> 3) - mapHeight + ctY;
                                if (ctX >= objLeft && ctX <= objRight && ctY >= objTop && ctY <= objBottom) {
                                    actorLinks[activeItems[ctSlot + 10] + 0] = -1;
                                    activeItems[ctSlot + 0] = -1;
                                    hit = 1;
                                    break;
                                }
                            }
                            ctSlot += 11;
                        }
                    }
                    if (hit == 1) {
                        int handled = 0;
                        if ((flags & 128) != 0) {
                            if (bitmapBytes[dataOff + 4] != 4) {
                                bitmapBytes[dataOff + 4] = 4;
                                replaceEnemy(1, 0xd8, actors[slot + 6]);
                                replaceEnemy(133, 217, actors[slot + 6]);
                                replaceEnemy(2, 0xfa, actors[slot + 6]);
                            }
                            if (kind == 4) {
                                fireEvent(0);
                            }
                        } else if (kind == 14) {
                            handled = 1;
                            // Kind 14 advances only from state 3 (to 1) or state 0 (to 2). In any
                            // other state, handled stays 1 and suppresses the scoring below.
                            if (bitmapBytes[dataOff + 4] == 3 || bitmapBytes[dataOff + 4] == 0) {
                                handled = 0;
                                if (bitmapBytes[dataOff + 4] == 3) {
                                    bitmapBytes[dataOff + 4] = 1;
                                } else {
                                    bitmapBytes[dataOff + 4] = 2;
                                }
                                short target = (short) ((bitmapBytes[dataOff + 5] << 8) + (bitmapBytes[dataOff + 5 + 1] & 0xff));
                                if (target != -1) {
                                    drawTiles(582, 0, 0, target, (short) ((bitmapBytes[dataOff + 7] << 8) + (bitmapBytes[dataOff + 7 + 1] & 0xff)));
                                    cellData[(short) ((bitmapBytes[dataOff + 9] << 8) + (bitmapBytes[dataOff + 9 + 1] & 0xff))] = -45;
                                }
                                fireEvent(1);
                            }
                        } else if (kind == 10) {
                            handled = 1;
                            // Kind 10 moves 3 to 0 and 1 to 2. Other states stay handled.
                            if (bitmapBytes[dataOff + 4] == 3 || bitmapBytes[dataOff + 4] == 1) {
                                handled = 0;
                                if (bitmapBytes[dataOff + 4] == 3) {
                                    bitmapBytes[dataOff + 4] = 0;
                                } else {
                                    bitmapBytes[dataOff + 4] = 2;
                                }
                                fireEvent(1);
                            }
                        } else if (kind == 22) {
                            fireEvent(0);
                        }
                        int pixY = (objTop + objBottom >> 1) + offX + columnCount << 3;
                        int pixX = (objLeft + objRight >> 1) + mapHeight - ((objTop + objBottom >> 1) + offX) << 3;
                        // Item block layout after its box matches the strike block: flags, new
                        // cell, pack count, optional parameter, record value.
                        byte flagsC = levelData[ptr3++];
                        if ((flagsC & 8) != 0) {
                            if (dataOff != lastEntity) {
                                lastEntity = dataOff;
                                comboCount = 0;
                            }
                            int sign = 1;
                            if ((flagsC & 16) != 0) {
                                if (bitmapBytes[dataOff + 1] != 3) {
                                    sign *= -1;
                                }
                            }
                            addBonus((100 + comboCount * 25 * (difficulty + 1)) * sign * (difficulty + 1));
                            if (sign > 0) {
                                // The popup is spawned only for positive amounts.
                                allocActiveItem(14, pixX - 32, pixY + 96, 0, comboCount + (difficulty * 7), -1);
                            }
                            if (comboCount < 6) {
                                comboCount++;
                            }
                        } else if ((flagsC & 64) != 0) {
                            if (handled == 0) {
                                addScore(250 * (difficulty + 1));
                                allocActiveItem(21, pixX + 32, pixY + 32, 0, difficulty, -1);
                            }
                        } else if ((flagsC & 4) != 0) {
                            if (handled == 0) {
                                addScore(100 * (difficulty + 1));
                            }
                        } else if ((flagsC & 128) != 0) {
                            // The third argument is 0..3.
                            drawTiles(264, 0, random.nextInt() & 3, activeItems[ctSlot + 6] >> 3, (activeItems[ctSlot + 7] >> 3 & 0x1fff) - 16);
                        }
                        if ((flagsC & 32) != 0) {
                            allocSprite(0xe4, activeItems[ctSlot + 6] + 32, activeItems[ctSlot + 7]);
                        }
                        int newCell = levelData[ptr3++] & 0xff;
                        if (newCell != 255) {
                            byte packCount = levelData[ptr3++];
                            if (packCount != 0) {
                                byte packParam = levelData[ptr3++];
                                int mode = 0;
                                if ((flags2 & 128) != 0) {
                                    mode = 2;
                                }
                                drawPacked(tileX, tileY, packParam, packCount, mode);
                            }
                            short linkId = -1;
                            // Only tile types 148 and 80 pass their cell index on as the link.
                            if (actors[slot + 1] == 148 || actors[slot + 1] == 80) {
                                linkId = actors[slot + 7];
                            }
                            queueEffect(newCell, tileX, tileY, actors[slot + 5], actors[slot + 6], linkId);
                            actors[slot + 0] = 0;
                            cellData[actors[slot + 7]] = (byte) newCell;
                        }
                        int recordValue = levelData[ptr3++] & 0xff;
                        if (recordValue != 255) {
                            appendRecord(actors[slot + 7], recordValue);
                        }
                    }
                }
                // Drawn when the actor has its own overlay frame, or when the player is inside the
                // box and not blocked. Being inside overrides the frame with 129, or 2 on the left
                // side.
                if (hasOverlay != 0 || inside != 0 && blocked == 0) {
                    if (inside != 0) {
                        overlayFrame = 129;
                        if (leftSide != 0) {
                            overlayFrame = 2;
                        }
                    }
                    short spritePtr = actors[slot + 2];
                    int ptr4 = spritePtr + levelData[spritePtr + 1];
                    // The part list ends at -1. Each entry is a part index, dx, dy, and frame,
                    // where -1 means the actor's current frame.
                    for (byte part = levelData[ptr4++]; part != -1; part = levelData[ptr4++]) {
                        int partDx = levelData[ptr4++] + 16;
                        // The +16 bias makes dx non-negative before halving. A raw dx of 0 becomes
                        // 16, then 128 * 2 / 4 >> 3 = 8.
                        int partX = drawX + ((partDx << 3) * 2 / 4 >> 3);
                        int partY = drawY
                                + ((partDx + levelData[ptr4++] << 3) * 2 / 4 >> 3);
                        // Part descriptors are 6 bytes: a big-endian base, a width, and a
                        // per-frame stride.
                        int spriteBase = (spriteFrameData[part * 6 + 0] << 8) + (spriteFrameData[part * 6 + 1] & 255);
                        short partFrame = levelData[ptr4++];
                        if (partFrame == -1) {
                            partFrame = actors[slot + 5];
                        }
                        enqueueDraw(spriteFrameData[part * 6 + 2], spriteBase + partFrame * spriteFrameData[part * 6 + 3] * 2, partY, partX, overlayFrame);
                    }
                    // When the player stands inside a blocked box that has an overlay, the player
                    // sprite is queued again so it stays on top.
                    if (hasOverlay != 0 && inside != 0 && blocked != 0) {
                        enqueueDraw(spriteFrameData[frameHeader + 2],
                                (spriteFrameData[frameHeader + 0] << 8) + (spriteFrameData[frameHeader + 1] & 255) + frameColumn * spriteFrameData[frameHeader + 3] * 2 + frameNumber * spriteFrameData[frameHeader + 2] * 2,
                                targetX, targetY, 2);
                    }
                }
                // Actors more than 24 units past the top edge are retired.
                if (worldY < -24) {
                    actors[slot + 0] = 0;
                }
            }
            // Advances for every record, active or not, so slot always matches the loop count.
            slot += 9;
        }
    }

    // Maps the vector between two points to one of 16 direction sectors.
    private int directionOf(int fromX, int fromY, int toX, int toY) {
        // Only the low 16 bits of fromY are used, so a negative fromY becomes large. For example,
        // -1 becomes 65535.
        fromY &= 0xFFFF;
        int dx = toX - fromX;
        int dy = toY - fromY;
        int adx = Math.abs(dx);
        int ady = Math.abs(dy);
        // Sectors run 0..15: 0 is steep with dy > 0, 4 is shallow with dx >= 0, 8 is steep with dy
        // < 0, and 12 is shallow with dx < 0. The result snaps to the axis when the larger
        // component is at least 5 times the smaller, goes to the neighbouring sector at 1.8 times,
        // and is diagonal otherwise. For example, dx 10, dy -3 gives 5. A zero vector gives 4.
        if (dy < 0) {
            if (dx >= 0) {
                if (adx >= ady) {
                    if (adx >= ady * 5) return 4;
                    if (adx * 5 >= ady * 9) return 5;
                } else {
                    if (ady >= adx * 5) return 8;
                    if (ady * 5 >= adx * 9) return 7;
                }
                return 6;
            }
            if (adx >= ady) {
                if (adx >= ady * 5) return 12;
                if (adx * 5 >= ady * 9) return 11;
            } else {
                if (ady >= adx * 5) return 8;
                if (ady * 5 >= adx * 9) return 9;
            }
            return 10;
        }
        if (dx >= 0) {
            if (adx >= ady) {
                if (adx >= ady * 5) return 4;
                if (adx * 5 >= ady * 9) return 3;
            } else {
                if (ady >= adx * 5) return 0;
                if (ady * 5 >= adx * 9) return 1;
            }
            return 2;
        }
        if (adx >= ady) {
            if (adx >= ady * 5) return 12;
            if (adx * 5 >= ady * 9) return 13;
        } else {
            if (ady >= adx * 5) return 0;
            if (ady * 5 >= adx * 9) return 15;
        }
        return 14;
    }

    // Walks the cell entries of a row until the 255 end marker.
    private void renderLayer(int offset, int row, int pass) {
        int tile, column, variant;
        // Every 36 rows share one 11-byte attribute record. Its byte 1 indexes the 4-entry code
        // tables, so it must stay within 0..3.
        int cellRow = row / 36; int attrBase = cellRow * 11;

        int entryStart = offset;
        // Each entry is a tile byte, with 255 ending the row, then a column byte. Bit 7 of the
        // column byte means a mode byte follows. The low 7 bits hold the column counted from 1.
        tile = cellData[offset++] & 0xFF;
        while (tile != 255) {

            column = cellData[offset++] & 0xFF;
            int mode = 255; int modeByte = 0;
            // In the mode byte, bit 7 makes a conditional entry (mode 1) and bit 6 spawns sprites
            // (mode 2). Otherwise the mode byte itself is the variant (mode 0). Without a mode
            // byte, the variant comes from the tile category.
            if ((column & 128) != 0) {
                mode = 0; modeByte = cellData[offset++] & 0xFF;
                if ((modeByte & 128) != 0) mode = 1;
                else if ((modeByte & 64) != 0) mode = 2;
            }

            if (mode == 1) {

                // A mode 1 entry is used only when modeByte has the bit chosen by the current
                // slot's flag byte.
                if ((modeByte & (1 << configData[4 + configData[3] * 81])) != 0) {
                    if (tile < 251) {
                        if (pass == 1) {
                            // Position is (column - 1) * 32 by row * 32. For example, column byte
                            // 0x83 gives x = 64. Sprites are allocated only on pass 1.
                            allocSprite(tile, ((column & 127) - 1) * 4 << 3, row * 4 << 3);
                        }

                    } else if (tile >= 252 && tile <= 254) {
                        // Tile 254 maps to bonusTable[0], 253 to [1] and 252 to [2].
                        queueEffect(bonusTable[254 - tile] & 0xFF, (column & 127) - 1, row + 1, -1, cellRow, -1);
                    }
                }

            } else if (tile < 251) {
                variant = -1;

                if (mode == 0) variant = modeByte;
                else {
                    int r = bitmapBytes[attrBase + 0];
                    int mRot = bitmapBytes[attrBase + 1];

                    int category = tileFlags[tile] & 0x1F;
                    if (category != 0) {
                        if (category != 1 && category != 2 && category != 3) {

                            if (category == 4) variant = codeTable[mRot];
                            else if (category == 5) variant = codeTable2[mRot];
                            else if (category == 6) {
                                variant = 8;
                                if (mRot == 3) variant = 9;
                            } else if (category == 7) {
                                variant = 5;
                                if (mRot == 3) variant = 4;
                            } else if (category == 8) {
                                variant = 2;
                                if (mRot == 3) variant = 0;
                            } else if (category == 9) {
                                variant = 3;
                                if (mRot == 3) variant = 1;
                            } else if (category != 10 && category != 24 && category != 25) {

                                if (category == 11) {
                                    // Setting tile to 255 drops this entry at rotation 3, because
                                    // the check below skips it.
                                    if (mRot == 3) tile = 255;
                                } else if (category == 12) {
                                    if (mRot == 3) {
                                        if (tile == 18) tile = 140;
                                        else if (tile == 19) tile = 141;
                                    }
                                } else if (category == 19) {
                                    if (mRot == 3) {
                                        if (tile == 228) tile = 230;
                                        else if (tile == 229) tile = 231;
                                    }
                                } else if (category == 13) {
                                    if (mRot == 3) {
                                        if (tile == 148) tile = 80;
                                        else if (tile == 149) tile = 81;
                                        else if (tile == 150) tile = 82;
                                    }
                                } else if (category == 17) {
                                    variant = mRot + 12;
                                    if (mRot == 3) variant = 15;
                                } else if (category == 18) {
                                    variant = mRot + 16;
                                    if (mRot == 3) variant = 19;
                                }
                            } else {
                                variant = mRot;
                                if (mRot == 3) {
                                    if (tile == 1) tile = 216;
                                    else if (tile == 2) tile = 250;
                                    else if (tile == 133) tile = 217;
                                }
                            }
                        } else variant = mRot;
                    }
                }

                if (tile != 255) {
                    if (mode == 2) {
                        drawLevelObject(tile, (column & 127) - 1, row + 1, variant);
                    } else {
                        // Passes the offset where this entry began in cellData.
                        queueEffect(tile, (column & 127) - 1, row + 1, variant, cellRow, entryStart);
                    }
                }
            }

            // Taken before the next tile byte is read, so it marks the start of the following
            // entry.
            entryStart = offset;
            tile = cellData[offset++] & 0xFF;
        }
    }

    private void applyKeyInput(int key) {
        // A bounce starts only when none is running, with a countdown of 4.
        if (key == KEY_NUM5) {
            if (bounceActive == 0) {
                bounceActive = 1; countdown = 4;
            }
        } else if (key == -3 || key == KEY_NUM4) {
            dirX = 1;
        } else if (key == -4 || key == KEY_NUM6) {
            dirX = -1;
        } else if (key == -1 || key == KEY_NUM2) {
            dirY = 1;
        } else if (key == -2 || key == KEY_NUM8) {
            if (savedDirY == -1 || frameIndex <= 8 || ammoCount != 0) {
                dirY = -1;
            } else dirY = -1;
        }

        // The direction is remembered only while ammoCount is zero.
        if (ammoCount == 0) {
            savedDirX = dirX;
            savedDirY = dirY;
        }
    }

    private void applyKeyDirection(int key) {
        if (key == -3 || key == KEY_NUM4) {
            dirX = 1;
        } else if (key == -4 || key == KEY_NUM6) {
            dirX = -1;
        } else if (key == -1 || key == KEY_NUM2) {
            dirY = 1;
        } else if (key == -2 || key == KEY_NUM8) {
            dirY = -1;
        }
    }

    private void resetNameCursor() {
        // The cursor starts on (7,4), the alphabet switch. Name cells at or past bonusCount show
        // '_'.
        boardCursorX = 7; boardCursorY = 4; alphabetIndex = 0;

        for (int i = 0; i < 6; i++) {
            cellChars[i] = charBuffer[i];
            if (i >= bonusCount) cellChars[i] = '_';
        }
    }

    private void moveNameCursor(int key) {
        // The grid is 8 columns by 5 rows and wraps on both axes.
        if (key == -4 || key == KEY_NUM6) {
            boardCursorX++;
            if (boardCursorX > 7) boardCursorX = 0;
        } else if (key == -3 || key == KEY_NUM4) {
            boardCursorX--;
            if (boardCursorX < 0) boardCursorX = 7;
        } else if (key == -1 || key == KEY_NUM2) {
            boardCursorY--;
            if (boardCursorY < 0) boardCursorY = 4;
        } else if (key == -2 || key == KEY_NUM8) {
            boardCursorY++;
            if (boardCursorY > 4) boardCursorY = 0;
        }
    }

    // Opens the confirmation screen (state 7), remembering where to go on yes and on no.
    private void pushScreen(int yesState, int cancelState, int title, int text, int subText) {

        // menuCursor keeps the calling state. Answering yes in state 7 exits the app only when it
        // was opened from state 0.
        menuCursor = menuState;

        // The short casts keep only the low 16 bits.
        confirmTitle = (short)title;
        nextOnYes = (short)yesState;
        nextOnCancel = (short)cancelState;

        confirmText = text;
        confirmSubText = subText;

        menuState = 7;
        menuIndices[menuState] = 0;
    }

    private void loadSettings() {
        savedSound = configData[0]; savedOption = configData[1]; savedVibrate = configData[2];
    }

    private void saveSettings() {
        configData[0] = savedSound;
        configData[1] = savedOption; configData[2] = savedVibrate;
    }

    private void writeSaveHeader() {
        // Bytes 2..5 are zeroed here, and states 11 and 12 read them back as a big-endian score.
        // Bytes 6..9 get the current slot's top score.
        runData[0] = 2; runData[1] = 10;
        writeInt(runData, 2, 0);

        writeInt(runData, 6, readMapInt(configData[3], 0));
    }

    private void writeSlot(int slot, int index, int value) {
        writeInt(configData, 5 + slot * 81 + index * 4, value);
    }

    private void writeSlotName(int slot, int index, char[] chars) {
        // Each slot record is 81 bytes starting at offset 4. It holds one flag byte, then eight
        // 4-byte scores at 5..36, then eight 6-byte names at 37..84 (1 + 32 + 48 = 81). For
        // example, name 2 of slot 1 starts at 37 + 81 + 12 = 130.
        int base = 0 + 4 + 33 + slot * 81 + index * 6;
        for (int i = 0; i < 6; i++) configData[base + i] = (byte)chars[i];
    }

    private void copySlot(int slot, int index) {
        int base = 0 + 4 + 33 + slot * 81 + index * 6;
        // Copies the name at index to index + 1, which is 6 bytes further on.
        for (int i = 0; i < 6; i++) configData[base + 6 + i] = configData[base + i];
    }

    /**
     * Expects the eight scores in descending order. The strict comparison places a tie below the
     * existing entry. A score no higher than all eight returns false and leaves phaseIndex
     * untouched.
     */
    private boolean findSlotForScore(int score) {
        for (int i = 0; i < 8; i++) {
            int k = readMapInt(configData[3], i);
            if (score > k) {
                phaseIndex = i;
                return true;
            }
        }
        return false;
    }

    private void insertScore(int score) {
        if (phaseIndex < 7) {
            // Walks downward so each entry is moved into j + 1 before it is overwritten, and entry
            // 7 drops off the table. The name at phaseIndex keeps its old text until name entry
            // stores the new one.
            for (int j = 6; j >= phaseIndex; j--) {
                int k = readMapInt(configData[3], j);
                writeSlot(configData[3], j + 1, k);
                copySlot(configData[3], j);
            }
        }
        writeSlot(configData[3], phaseIndex, score);
    }

    private void toggleOption() {
        if (configData[2] == 0) {
            configData[2] = 1;
        } else {
            configData[2] = 0;
        }
        // Flipping the option also clears bonusTimer and vibrationTimer.
        bonusTimer = 0; vibrationTimer = 0;
    }

    private void adjustOption(int key) {
        if (key == -4 || key == KEY_NUM6) {
            // Settings byte 0 wraps within 0..1.
            configData[0]++;
            if (configData[0] > 1) {
                configData[0] = 0;
            }
        } else if (key == -3 || key == KEY_NUM4) {
            configData[0]--;
            if (configData[0] < 0) {
                configData[0] = 1;
            }
        }
    }

    private void handleInput(int key) {
        if (menuState < 10) {
            if (key == -1 || key == KEY_NUM2) {
                // Each menu has 6 bytes in menuItemData, and byte 3 is its item count. The cursor
                // wraps at both ends. With a count of 0, up stores -1.
                int j = menuIndices[menuState] - 1;
                if (j < 0) {
                    j = (menuItemData[menuState * 6 + 3] & 0xFF) - 1;
                }
                menuIndices[menuState] = (short)j;
            } else if (key == -2 || key == KEY_NUM8) {
                int j = menuIndices[menuState] + 1;
                if (j > (menuItemData[menuState * 6 + 3] & 0xFF) - 1) {
                    j = 0;
                }
                menuIndices[menuState] = (short)j;
            } else {
                short j = menuIndices[menuState];
                if (!isSelectKey(key)) {
                    if (isBackKey(key)) {
                        if (menuState == 2 || menuState == 3 || menuState == 8) {
                            menuState = 0;
                        } else if (menuState == 4) {
                            // Back in the pause menu leaves play through gameState 3 with
                            // exitRequested set.
                            gameState = 3;
                            boolean flag = false; gameStarted = flag;

                            boolean h = true; exitRequested = h;
                        } else if (menuState == 6 || menuState == 9 || menuState == 5) {

                            // Settings are written back before leaving. State 5 returns to the
                            // pause menu (state 4), and the others return to state 8.
                            saveSettings();
                            if (menuState == 5) {
                                menuState = 4;
                            } else {
                                menuState = 8;
                            }
                        } else if (menuState == 7) {
                            menuState = nextOnCancel;
                        }
                    } else if (key == -4 || key == KEY_NUM6 || key == -3 || key == KEY_NUM4) {
                        if (menuState == 2 || menuState == 3) {

                            if (key == -4 || key == KEY_NUM6) {
                                // The saved slot cycles 0..2. State 3 is shown when the slot's
                                // flag byte is nonzero; otherwise state 2 is shown with the cursor
                                // reset.
                                configData[3] = (byte)(configData[3] + 1);
                                if (configData[3] > 2) {
                                    configData[3] = 0;
                                }
                            } else if (key == -3 || key == KEY_NUM4) {
                                configData[3] = (byte)(configData[3] - 1);
                                if (configData[3] < 0) {
                                    configData[3] = 2;
                                }
                            }
                            menuState = 3;
                            if (configData[4 + configData[3] * 81] == 0) {
                                menuState = 2;
                                menuIndices[menuState] = 0;
                            }
                        } else if ((menuState == 6 && j == 0) || (menuState == 9 && j == 0) || (menuState == 5 && j == 0)) {

                            adjustOption(key);
                        } else if ((menuState == 6 && j == 1) || (menuState == 9 && j == 1) || (menuState == 5 && j == 1)) {

                            toggleOption();
                        }
                    }
                } else {

                    if (menuState == 0) {

                        // The old list is released before any new one is built.
                        this.labels = null; System.gc();

                        if (j == 0) {
                            menuState = 3;
                            if (configData[4 + configData[3] * 81] == 0) {
                                menuState = 2;
                            }
                        } else if (j == 1) {
                            phaseIndex = 0; selectedIndex = 0;
                            menuState = 13;
                        } else if (j == 3) {
                            pageIndex = 0; listDirty = true;
                            String[] lines = new String[80];
                            int count = wrapText(strings[101], lines, 80);
                            labels = new String[count];
                            for (int index = 0; index < count; index++) labels[index] = lines[index];
                            // Pages hold frameDelay lines. With 8 lines per page, 16 lines give 3
                            // pages, and both 7 and 0 lines give 1.
                            pageCount = (labels.length + frameDelay) / frameDelay;
                            charCount = 101;
                            menuState = 20;
                        } else if (j == 2) {
                            menuState = 8;
                            menuIndices[menuState] = 0;
                        } else if (j == 4) {
                            pushScreen(0, 0, j, 40, 255);
                        }
                    } else if (menuState == 1) {

                        if (j == 0) {
                            readLevel(); applyBonusTiles();
                            expandTiles();
                            gameState = 2;
                            int h = 0;
                            cursorIndex = h; busy = false;
                        } else if (j == 1) {
                            menuState = 0;
                        }
                    } else if (menuState == 2) {

                        saveConfig();
                        writeSaveHeader();
                        markTiles();
                        expandTiles();
                        gameState = 2;
                        cursorIndex = 0; busy = false;
                    } else if (menuState == 3) {

                        saveConfig();
                        if (j == 0) {
                            readLevel();applyBonusTiles();
                        } else if (j == 1) {
                            // Starting over clears the slot's flag and writes it out before the
                            // new header, so the old save is gone even if this game is never
                            // finished.
                            configData[4 + configData[3] * 81] = 0;
                            writeScores();
                            writeSaveHeader();
                            markTiles();
                        }
                        expandTiles();
                        gameState = 2;
                        cursorIndex = 0; busy = false;
                    } else if (menuState == 4) {
                        // pause menu
                        if (j == 0) {

                            pushScreen(0, 4, j, 40, 255);
                        } else if (j == 1) {
                            // Options menu

                            loadSettings();
                            menuState = 5;
                            menuIndices[menuState] = 0;
                        }
                    } else if (menuState == 6 || menuState == 9 || menuState == 5) {
                        // Configuration menu

                        if ((menuState == 9) && j == 2) {

                            clearCheats();
                            int q = 6;
                            menuState = q;
                        } else {
                            saveConfig();

                            resetTimer();
                            noticeText = 32;

                            // noticeReturnState holds the state that state 14 returns to: 4 when
                            // opened from state 5, and 8 otherwise.
                            noticeReturnState = 8;
                            if (menuState == 5) {
                                noticeReturnState = 4;
                            }
                            menuState = 14;
                        }
                    } else if (menuState == 7) {

                        // Item 0 is yes and item 1 is no.
                        if (j == 0) {
                            if (menuCursor == 0) {
                                host.exit();
                            } else {
                                menuState = nextOnYes;
                            }
                        } else if (j == 1) {
                            menuState = nextOnCancel;
                        }
                    } else if (menuState == 8) {

                        String[] lines; int count;
                        pageIndex = 0; listDirty = true;
                        if (j == 0) {
                            lines = new String[80];
                            count = wrapText(strings[95], lines, 80);
                            labels = new String[count];
                            for (int index = 0; index < count; index++) labels[index] = lines[index];
                            pageCount = (labels.length + frameDelay) / frameDelay;
                            charCount = 95;
                            menuState = 17;
                        } else if (j == 1) {
                            lines = new String[80];
                            count = wrapText(strings[99], lines, 80);
                            labels = new String[count];
                            for (int index = 0; index < count; index++) labels[index] = lines[index];
                            pageCount = (labels.length + frameDelay) / frameDelay;
                            charCount = 99;
                            menuState = 18;
                        } else if (j == 2) {
                            loadSettings();
                            int q = 6;
                            menuState = q;
                            if (initialized) {
                                menuState = 9;
                            }
                        }
                    }
                }
            }
        } else if (menuState == 14) {

            if (isSelectKey(key)) {

                menuState = noticeReturnState;
            }
        } else if (menuState == 11 || menuState == 12) {


            if (isSelectKey(key)) {

                // A finished game clears the slot's flag, so the slot no longer offers continuing.
                configData[4 + configData[3] * 81] = 0;
                writeScores();
                menuState = 0;

                if (!initialized) {
                    // The score is read from runData bytes 2..5, big-endian. The whole
                    // high-score check is skipped while initialized is set.
                    int score = (runData[2] << 24) + ((runData[3] & 0xFF) << 16) +
                            ((runData[4] & 0xFF) << 8) + (runData[5] & 0xFF);
                    if (findSlotForScore(score)) {
                        insertScore(score);
                        resetNameCursor();

                        menuState = 15;
                    }
                }

                if (menuState == 0) {
                }
            }
        } else if (menuState == 13 || menuState == 16) {


            if (isSelectKey(key)) {

                menuState = 0;
                // Returns to the main menu with the cursor on item 1, the entry that opens this
                // screen.
                menuIndices[menuState] = 1;
            } else if (key == -4 || key == KEY_NUM6) {

                // Chooses which slot's table is shown, cycling 0..2.
                selectedIndex = (short)(selectedIndex + 1);
                if (selectedIndex > 2) selectedIndex = 0;
            } else if (key == -3 || key == KEY_NUM4) {

                selectedIndex = (short)(selectedIndex - 1);
                if (selectedIndex < 0) selectedIndex = 2;
            }
        } else if (menuState == 20 || menuState == 17 || menuState == 18) {

            if (isBackKey(key)) {
                if (menuState == 20) {

                    menuState = 0;
                } else {

                    menuState = 8;
                }
            } else if (key == -4 || key == KEY_NUM6) {

                if (pageIndex < pageCount - 1) {
                    pageIndex++;
                    listDirty = true;
                }
            } else if (key == -3 || key == KEY_NUM4) {

                if (pageIndex > 0) {
                    pageIndex--;
                    listDirty = true;
                }
            }
        } else if (menuState == 21) {

            if (isBackKey(key)) {

                // Returns to the state that opened this screen, with state 6 replaced by 9.
                menuState = prevMenuState;
                if (menuState == 6) menuState = 9;
            }
        } else if (menuState == 19) {

            if (isSelectKey(key)) {
                menuState = 12;

            }
        } else if (menuState == 15) {

            if (isSelectKey(key)) {
                // Cell (6,4) deletes the last character, and (7,4) switches between strings[48]
                // and strings[49]. Any other cell appends the character at y * 8 + x of the
                // current alphabet while the name is shorter than 6.
                if (((boardCursorX == 6 ? 1 : 0) & (boardCursorY == 4 ? 1 : 0)) != 0) {
                    if (bonusCount > 0) {
                        bonusCount--; cellChars[bonusCount] = '_';
                    }
                } else if (((boardCursorX == 7 ? 1 : 0) & (boardCursorY == 4 ? 1 : 0)) != 0) {
                    int w = alphabetIndex + 1;
                    if (w > 1) w = 0;
                    alphabetIndex = w;
                } else if (bonusCount < 6) {
                    cellChars[bonusCount++] = strings[48 + alphabetIndex].charAt(boardCursorY * 8 + boardCursorX);
                }
            } else if (isBackKey(key)) {

                // Back commits the name. Characters past bonusCount become spaces, and the name is
                // stored at phaseIndex in the current slot before that slot's table is shown.
                for (int i = 0; i < 6; i++) {
                    charBuffer[i] = cellChars[i];
                    if (i >= bonusCount) charBuffer[i] = ' ';
                }
                writeSlotName(configData[3], phaseIndex, charBuffer);
                writeScores();
                selectedIndex = (short)(0 + configData[3]);

                menuState = 16;
            } else moveNameCursor(key);

        }
        // Every key, except those handled in state 21, also reaches handleKey after the state
        // changes above.
        if (menuState != 21) handleKey(key);
    }

    /**
     * Clears both sequence flags and the initialized latch, so the next completed key sequence
     * switches to menu state 21 again.
     */
    private void clearCheats() {
        for (int i = 0; i < 2; ++i) {
            this.cheatFlags[i] = 0;
        }
        this.initialized = false;
        this.readScores();
    }

    // Matches key presses against two six-key sequences; a completed sequence toggles its flag.
    private void handleKey(int key) {
        int length = 2;
        if (this.keyStep == 0) {
            for (int k = 0; k < length; ++k) {
                if (this.keySequences[k * 6 + this.keyStep] != key) continue;
                this.keyMatchIndex = k;
                ++this.keyStep;
                return;
            }
        } else if (this.keySequences[this.keyMatchIndex * 6 + this.keyStep] == key) {
            if (++this.keyStep == 6) {
                this.cheatFlags[this.keyMatchIndex] = (short)(this.cheatFlags[this.keyMatchIndex] ^ 1);
                this.keyStep = 0;
                // Only switching a flag on has side effects. The first flag set since the last
                // reset remembers the previous menu state and opens state 21.
                if (this.cheatFlags[this.keyMatchIndex] == 1) {
                    if (!this.initialized) {
                        this.initialized = true;
                        this.prevMenuState = this.menuState;
                        this.menuState = 21;
                    }
                    if (this.keyMatchIndex == 1) {
                        this.runData[1] = 10;
                        this.papersDirty = true;
                    }
                }
            }
        } else {
            this.keyStep = 0;
            for (int k = 0; k < length; ++k) {
                if (this.keySequences[k * 6 + this.keyStep] != key) continue;
                this.keyMatchIndex = k;
                ++this.keyStep;
                return;
            }
        }
    }

    /**
     * Builds one 11-byte record per row for 23 rows from the level's 46 source bytes (two per
     * row). Offset 3 is read before it is rewritten, so a value of 5 left by the previous build
     * keeps the row at attribute 3 and state 5.
     */
    private void expandTiles() {
        int src = this.configData[3] * 46;
        int dst = 0;
        for (int row = 0; row < 23; ++row) {
            this.bitmapBytes[dst + 2] = this.levelRaw[src + 0];
            this.writeShort(this.bitmapBytes, dst + 5, -1);
            byte attr = this.levelRaw[src + 1];
            this.bitmapBytes[dst + 0] = (byte)attr;
            if (attr == -1) {
                this.bitmapBytes[dst + 3] = -1;
                this.bitmapBytes[dst + 4] = -1;
            } else if (attr == 3) {
                this.bitmapBytes[dst + 3] = 5;
                this.bitmapBytes[dst + 4] = 5;
            } else {
                int state = 3;
                if (this.bitmapBytes[dst + 3] == 5) {
                    attr = 3;
                    state = 5;
                }
                this.bitmapBytes[dst + 4] = (byte)state;
            }
            this.bitmapBytes[dst + 1] = (byte)attr;
            src += 2;
            dst += 11;
        }
    }

    /**
     * Only rows whose source attribute is neither 3 nor -1 consume a value. Values are taken in
     * row order from runData[10] on, so runData must hold one value per such row.
     */
    private void applyBonusTiles() {
        int src = this.configData[3] * 46;
        int dst0 = 0;
        int idx = 0;
        for (int row = 0; row < 23; ++row) {
            if (this.levelRaw[src + 1] != 3 && this.levelRaw[src + 1] != -1) {
                this.bitmapBytes[dst0 + 3] = this.runData[10 + idx++];
            }
            src += 2;
            dst0 += 11;
        }
    }

    /**
     * Uses the same row filter as applyBonusTiles, but stores the fixed value 2.
     */
    private void markTiles() {
        int src = this.configData[3] * 46;
        int dst0 = 0;
        for (int row = 0; row < 23; ++row) {
            if (this.levelRaw[src + 1] != 3 && this.levelRaw[src + 1] != -1) {
                this.bitmapBytes[dst0 + 3] = 2;
            }
            src += 2;
            dst0 += 11;
        }
    }

    /**
     * tileImages is a ring of visibleRows strips, each 8 px tall. The strip for the camera's row
     * comes first, and strips are drawn upward while shifting 8 px right each step. Example: baseX
     * 160 gives a ring of 23 strips and draws 21 of them, or 20 when cameraY is a multiple of 8.
     */
    private void drawTiles(Graphics g) {
        g.setClip(this.clipLeft, this.boardTop, this.boardWidth, this.baseX);
        int visibleRows = this.baseX / 8 + 1 + 2;
        g.setColor(0x282828);
        int offsetMod = this.cameraY % 8;
        int startX = -(this.cameraX + offsetMod);
        int startRow = this.cameraY / 8 % visibleRows;
        int rowsToDraw = visibleRows - 2;
        if (offsetMod == 0) {
            --rowsToDraw;
        }
        int y = offsetMod + (this.baseX + (this.boardTop - 8));
        int row = 0;
        int idx = startRow;
        while (row < rowsToDraw) {
            // Anchor 20 is TOP | LEFT. The dark fill covers the part of the row to the right of
            // the strip, up to the board's right edge.
            g.drawImage(this.tileImages[idx++], startX, y, 20);
            int fillX = startX + this.tileOffsetX;
            g.fillRect(fillX, y, this.clipLeft + this.boardWidth - fillX, 8);
            startX += 8;
            y -= 8;
            // The end of the ring was reached. Any remaining rows continue from strip 0 in the
            // loop below.
            if (idx == visibleRows) {
                ++row;
                break;
            }
            ++row;
        }
        // wrap around to the start of the tile ring buffer
        if (startRow > 0 && row < rowsToDraw) {
            int buf = 0;
            while (row < rowsToDraw) {
                g.drawImage(this.tileImages[buf++], startX, y, 20);
                int fillX = startX + this.tileOffsetX;
                g.fillRect(fillX, y, this.clipLeft + this.boardWidth - fillX, 8);
                startX += 8;
                y -= 8;
                ++row;
            }
        }
    }

    /**
     * spriteList entries are four shorts: an offset into spriteFrameData, x (stored 36 px to the
     * right), y and an owner value. At that offset, spriteFrameData holds a signed box (dx, dy, w,
     * h) followed by two big-endian 16-bit sheet offsets.
     */
    private void drawSprites(Graphics g) {
        int si = 0;
        while (si < 5) {
            if (this.queueCounts[si] > 0) {
                int ptr = this.layerOffsets[si * 2];
                int j = 0;
                while (j < this.queueCounts[si]) {
                    int src = this.spriteList[ptr];
                    ++ptr;
                    int x0 = this.spriteList[ptr] - 36;
                    ++ptr;
                    short yPos = this.spriteList[ptr];
                    ++ptr;
                    int x1 = x0 + this.spriteFrameData[src];
                    ++src;
                    int y0 = yPos + this.spriteFrameData[src];
                    ++src;
                    int x2 = x1 + this.spriteFrameData[src];
                    ++src;
                    int y1 = y0 + this.spriteFrameData[src];
                    ++src;
                    if (x1 < this.clipLeft) {
                        x1 = this.clipLeft;
                    }
                    if (x2 > this.clipLeft + this.boardWidth) {
                        x2 = this.clipLeft + this.boardWidth;
                    }
                    this.currentOwner = this.spriteList[ptr];
                    ++ptr;
                    // A non-zero owner value also sets a left clip bound: half the value, shifted
                    // by the board position, the sprite's y and cameraX.
                    if (this.currentOwner != 0) {
                        this.currentOwner = this.currentOwner * 2 / 4;
                        this.currentOwner += this.baseX + this.boardTop - 36 - yPos - this.cameraX;
                        if (x1 < this.currentOwner) {
                            x1 = this.currentOwner;
                        }
                    }
                    if (y0 < this.boardTop) {
                        y0 = this.boardTop;
                    }
                    if (y1 > this.boardTop + this.baseX) {
                        y1 = this.boardTop + this.baseX;
                    }
                    // Sprites clipped down to nothing are skipped. Otherwise the clip set here
                    // stays in place after the loop.
                    if (x2 > x1 && y1 > y0) {
                        g.setClip(x1, y0, x2 - x1, y1 - y0);
                        g.drawImage(this.spriteSheet, x0 + ((this.spriteFrameData[src++] << 8) + (this.spriteFrameData[src++] & 0xFF)), yPos + ((this.spriteFrameData[src++] << 8) + (this.spriteFrameData[src++] & 0xFF)), 20);
                    }
                    ++j;
                }
            }
            ++si;
        }
    }

    /**
     * Draws one frame from the frame table at index. Bytes 0–1 hold the big-endian table start,
     * byte 2 the piece count and byte 3 the row stride in pieces. Each piece points to 8 bytes: a
     * clip box relative to (px, py), then two big-endian sheet offsets. The caller's clip is
     * restored at the end.
     */
    private void drawFrames(int index, int row, int col, int px, int py) {
        int clipX = this.canvasGraphics.getClipX();
        int clipY = this.canvasGraphics.getClipY();
        int clipWidth = this.canvasGraphics.getClipWidth();
        int clipHeight = this.canvasGraphics.getClipHeight();
        int startIndex = (this.spriteFrameData[index + 0] << 8) + (this.spriteFrameData[index + 1] & 0xFF) + row * this.spriteFrameData[index + 3] * 2 + col * this.spriteFrameData[index + 2] * 2;
        int i = this.spriteFrameData[index + 2] - 1;
        while (i >= 0) {
            int ptr = (this.spriteFrameData[startIndex++] << 8) + (this.spriteFrameData[startIndex++] & 0xFF);
            this.canvasGraphics.setClip(px + this.spriteFrameData[ptr++], py + this.spriteFrameData[ptr++], this.spriteFrameData[ptr++], this.spriteFrameData[ptr++]);
            this.canvasGraphics.drawImage(this.spriteSheet, px + ((this.spriteFrameData[ptr++] << 8) + (this.spriteFrameData[ptr++] & 0xFF)), py + ((this.spriteFrameData[ptr++] << 8) + (this.spriteFrameData[ptr++] & 0xFF)), 20);
            --i;
        }
        this.canvasGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public void render(Graphics graphics) {
        if (!this.paused) {
            try {
                graphics.setFont(this.bodyFont);
                // The helper methods draw through canvasGraphics, so it must be set before any of
                // them runs.
                this.canvasGraphics = graphics;
                if (this.gameState == 3) {
                    if (this.exitRequested) {
                        this.exitRequested = false;
                        this.drawStatusBar(graphics);
                    } else if (this.gameStarted) {
                        this.drawTiles(graphics);
                        this.drawSprites(graphics);
                        this.updateStatusBar(graphics);
                    }
                } else if (this.gameState == 1) {
                    this.drawMenu(graphics);
                } else if (this.gameState == 2 || this.gameState == 4) {
                    this.busy = true;
                    this.drawTitleScreen();
                    graphics.setColor(0xFFFFFF);
                    // configData holds one 81-byte block per level, selected by configData[3].
                    this.drawCenteredText(this.dayNames[this.configData[4 + this.configData[3] * 81]], this.canvasHeight * 45 / 100);
                    this.drawCenteredText(5, this.canvasHeight * 57 / 100);
                } else if (this.gameState == 0) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, this.screenWidth, this.canvasHeight);
                    graphics.setColor(0xFFFFFF);
                    graphics.setFont(this.titleFont);
                    // Intro pages by introTimer: with introDuration 120, the credits show above
                    // 90, presentedBy above 60, legal above 30 and the license above 0. At 0 or
                    // below, the title and loading bar show.
                    if (this.introTimer > this.introDuration * 3 / 4) {
                        // Centres three lines: two title-font lines plus the big-font line with a
                        // 4 px gap.
                        int top = (this.canvasHeight - this.titleLineHeight * 2 - (this.bigFont.getHeight() + 4)) / 2;
                        graphics.drawString(StringTable.credits[0], this.screenWidth >> 1, top, 17);
                        graphics.setFont(this.bigFont);
                        graphics.drawString(StringTable.credits[1], this.screenWidth >> 1, top + this.titleLineHeight, 17);
                        graphics.setFont(this.titleFont);
                        graphics.drawString(StringTable.credits[2], this.screenWidth >> 1, top + this.titleLineHeight + this.bigFont.getHeight() + 4, 17);
                    } else if (this.introTimer > this.introDuration / 2) {
                        int top = (this.canvasHeight - this.titleLineHeight * this.lineCountHigh) / 2;
                        for (int i = 0; i < this.lineCountHigh; ++i) {
                            graphics.drawString(StringTable.presentedBy[i], this.screenWidth >> 1, top + i * this.titleLineHeight, 17);
                        }
                    } else if (this.introTimer > this.introDuration * 1 / 4) {
                        int top = (this.canvasHeight - this.titleLineHeight * this.cursorRow) / 2;
                        for (int i = 0; i < this.cursorRow; ++i) {
                            graphics.drawString(StringTable.legal[i], this.screenWidth >> 1, top + i * this.titleLineHeight, 17);
                        }
                    } else if (this.introTimer > 0) {
                        int top = (this.canvasHeight - this.titleLineHeight * this.cursorCol) / 2;
                        for (int i = 0; i < this.cursorCol; ++i) {
                            graphics.drawString(StringTable.licenseText[i], this.screenWidth >> 1, top + i * this.titleLineHeight, 17);
                        }
                    } else {
                        graphics.setFont(this.bodyFont);
                        this.drawTitleScreen();
                        graphics.setColor(0xFFFFFF);
                        this.drawCenteredText(5, this.canvasHeight * 47 / 100);
                        // progressPercents has 12 entries, so cursorIndex must stay within 0–11.
                        this.drawProgressBar(this.progressPercents[this.cursorIndex], 75, this.canvasHeight * 88 / 100, 0xFFFFFF);
                    }
                }
            }
            catch (NullPointerException ignored) {
            }
            // Runs once, after the first unpaused render: it aligns queueTail with queueHead and
            // sets introDone.
            if (!this.introDone) {
                this.queueTail = this.queueHead;
                this.introDone = true;
            }
        }
    }

    /**
     * States below 10 are menus built from menuItemData, 6 bytes per state: title, right label,
     * left label, item count, first menuItemTexts index and vertical centre in percent. States 10
     * and up use screenLabels, 4 bytes per state: title, title height in percent, right label and
     * left label.
     */
    private void drawMenu(Graphics g) {
        this.drawBackground();
        if (this.menuState < 10) {
            int panelTop = this.canvasHeight * 27 / 100;
            if (this.menuState == 0) {
            }
            g.setColor(0xFF0000);
            this.drawBottomRightLabel(this.menuItemData[this.menuState * 6 + 1] & 0xFF);
            this.drawBottomLeftLabel(this.menuItemData[this.menuState * 6 + 2] & 0xFF);
            g.setColor(0xFFFFFF);
            if (this.menuState == 7) {
                // A confirmSubText of 255 means there is no second text line, so the label moves up
                // one row.
                if (this.confirmSubText == 255) {
                    this.drawCenteredText(this.confirmText, panelTop);
                    this.drawOptionalLabel(this.menuItemData[this.menuState * 6 + 0] & 0xFF, panelTop + 18);
                } else {
                    this.drawCenteredText(this.confirmText, panelTop);
                    this.drawCenteredText(this.confirmSubText, panelTop + 18);
                    this.drawOptionalLabel(this.menuItemData[this.menuState * 6 + 0] & 0xFF, panelTop + 18 + 18);
                }
            } else if (this.menuState == 1) {
                this.drawCenteredText(this.routeNames[this.configData[3]], this.canvasHeight * 12 / 100);
            } else {
                this.drawOptionalLabel(this.menuItemData[this.menuState * 6 + 0] & 0xFF, panelTop);
            }
            if (this.menuState == 2 || this.menuState == 3) {
                this.drawCenteredText(this.routeTitles[this.configData[3]], this.canvasHeight * 75 / 100);
            }
            int menuCount = this.menuItemData[this.menuState * 6 + 3] & 0xFF;
            byte config = this.menuItemData[this.menuState * 6 + 5];
            short selected = this.menuIndices[this.menuState];
            // The list is centred around config percent of the height. Integer division means 3
            // items start 15 px above that point, not 22.
            int y = this.canvasHeight * config / 100 - menuCount / 2 * 15;
            int selectedRow = 0;
            int i = 0;
            while (i < menuCount) {
                int strIndex = this.menuItemTexts[selectedRow + (this.menuItemData[this.menuState * 6 + 4] & 0xFF)] & 0xFF;
                // A menuItemTexts entry of 0 means the text depends on the current settings and
                // comes from optionText.
                if (strIndex == 0) {
                    strIndex = this.optionText(this.menuState, selectedRow);
                }
                int color = 0xFFFFFF;
                if (selectedRow == selected) {
                    color = 0xFF0000;
                }
                g.setColor(color);
                byte dayText = 0;
                if (this.menuState == 1 && selectedRow == 0 || this.menuState == 3 && selectedRow == 0) {
                    dayText = this.dayNames[this.configData[4 + this.configData[3] * 81]];
                }
                int lines = this.drawWrappedText(strIndex, dayText, 0, y - 5, 19);
                if (selectedRow == selected) {
                    // The selection markers are frames from table 282, row 0: column 0 on the left
                    // and column 1 on the right. They are lowered by half the extra height of
                    // wrapped lines.
                    int yShift = 7;
                    if (lines > 0) {
                        yShift += lines * 14 / 2;
                    }
                    this.drawFrames(282, 0, 0, 12, y - 5 + yShift - 2);
                    this.drawFrames(282, 0, 1, this.screenWidth - 18, y - 5 + yShift + 0);
                }
                // Each item takes 20 px plus 19 px per extra wrapped line.
                y += 20;
                if (lines > 0) {
                    y += lines * 19;
                }
                ++selectedRow;
                ++i;
            }
        } else {
            g.setColor(0xFF0000);
            this.drawBottomRightLabel(this.screenLabels[(this.menuState - 10) * 4 + 2] & 0xFF);
            this.drawBottomLeftLabel(this.screenLabels[(this.menuState - 10) * 4 + 3] & 0xFF);
            g.setColor(0xFF0000);
            this.drawOptionalLabel(this.screenLabels[(this.menuState - 10) * 4 + 0] & 0xFF, this.canvasHeight * this.screenLabels[(this.menuState - 10) * 4 + 1] / 100 - 10);
            g.setColor(0xFFFFFF);
            if (this.menuState == 11) {
                this.drawScoreScreen();
            } else if (this.menuState == 12) {
                this.drawInfoScreen();
            } else if (this.menuState == 13 || this.menuState == 16) {
                this.drawGrid();
            } else if (this.menuState == 21) {
                this.drawMainMenu();
            } else if (this.menuState == 14) {
                this.drawNotice();
            } else if (this.menuState == 15) {
                this.drawBoard();
            } else if (this.menuState == 17 || this.menuState == 20 || this.menuState == 18) {
                this.drawNewsPage(this.canvasHeight * 24 / 100);
            } else if (this.menuState == 19) {
                this.drawNewsHeader();
            }
        }
    }

    /**
     * State 10 draws no background. The listed states get a cleared screen and all other states
     * get the title art.
     */
    private void drawBackground() {
        if (this.menuState != 10) {
            if (this.menuState == 19 || this.menuState == 1 || this.menuState == 15 || this.menuState == 13 || this.menuState == 16 || this.menuState == 12 || this.menuState == 20 || this.menuState == 17 || this.menuState == 18) {
                this.clearScreen();
            } else {
                this.drawTitleScreen();
            }
        }
    }

    /**
     * Returns 0 for any menu or item not listed. configData[0] and configData[2] must each be 0 or
     * 1, since each indexes a two-entry table.
     */
    private int optionText(int menuIdx, int item) {
        byte text = 0;
        if (menuIdx == 6 && item == 0 || menuIdx == 9 && item == 0 || menuIdx == 5 && item == 0) {
            text = this.soundTexts[this.configData[0]];
        }
        if (menuIdx == 6 && item == 1 || menuIdx == 9 && item == 1 || menuIdx == 5 && item == 1) {
            text = this.vibrateTexts[this.configData[2]];
        }
        return text;
    }

    private void drawScoreScreen() {
        this.canvasGraphics.setColor(0xFFFFFF);
        int y2 = this.canvasHeight * 40 / 100;
        this.drawCenteredText(30, y2);
        y2 += 13;
        // Centres a field six glyphs wide, measured with the first character of strings[2].
        int x1 = (this.screenWidth - this.bodyFont.substringWidth(this.strings[2], 0, 1) * 6) / 2;
        // runData[2..5] form a big-endian 32-bit value. Only the top byte keeps its sign.
        this.drawNumber6(x1, y2 + 5, (this.runData[2] << 24) + ((this.runData[3] & 0xFF) << 16) + ((this.runData[4] & 0xFF) << 8) + (this.runData[5] & 0xFF));
        y2 = this.canvasHeight * 65 / 100;
        this.drawCenteredText(12, y2);
        y2 += 13;
        x1 = (this.screenWidth - this.bodyFont.substringWidth(this.strings[2], 0, 1) * 6) / 2;
        this.drawNumber6(x1, y2 + 5, this.readMapInt(this.configData[3], 0));
    }

    private void drawInfoScreen() {
        int y2;
        this.canvasGraphics.setColor(0xFFFFFF);
        int y = this.canvasHeight * 23 / 100;
        this.drawCenteredText(this.routeNames[this.configData[3]], y);
        y += 7;
        y += 13;
        this.drawCenteredText(21, y);
        y += 7;
        y2 = this.canvasHeight * 46 / 100;
        this.drawCenteredText(30, y2);
        y2 += 7;
        y2 += 13;
        int x1 = (this.screenWidth - this.bodyFont.substringWidth(this.strings[2], 0, 1) * 6) / 2;
        this.drawNumber6(x1, y2, (this.runData[2] << 24) + ((this.runData[3] & 0xFF) << 16) + ((this.runData[4] & 0xFF) << 8) + (this.runData[5] & 0xFF));
        y2 = this.canvasHeight * 69 / 100;
        this.drawCenteredText(12, y2);
        y2 += 7;
        y2 += 13;
        x1 = (this.screenWidth - this.bodyFont.substringWidth(this.strings[2], 0, 1) * 6) / 2;
        this.drawNumber6(x1, y2, this.readMapInt(this.configData[3], 0));
    }

    private void drawGrid() {
        this.canvasGraphics.setColor(0xFFFFFF);
        int y = this.canvasHeight * 17 / 100 - 10;
        int i = 0;
        while (i < 8) {
            // Each of the 8 rows is labelled with character i + 1 of strings[2], so that string
            // needs at least 9 characters.
            this.canvasGraphics.drawSubstring(this.strings[2], i + 1, 1, this.screenWidth * 9 / 100 + 20, y, 20);
            this.drawNumber6(this.screenWidth * 18 / 100 + 20, y, this.readMapInt(this.selectedIndex, i));
            this.readMapChars(this.selectedIndex, i, this.cellChars);
            this.drawLetters(this.cellChars, this.screenWidth * 58 / 100 + 10, y, i);
            y += 19;
            ++i;
        }
        this.drawCenteredText(this.routeTitles[this.selectedIndex], this.canvasHeight * 82 / 100 + 10);
    }

    private void drawLetters(char[] chars, int x, int y, int alpIdx) {
        int spacing = this.charSpacing + 0;
        int k = 0;
        while (k < 6) {
            // Each character is centred on its own slot, k * spacing from x.
            this.canvasGraphics.drawChars(chars, k, 1, x + k * spacing - this.bodyFont.charsWidth(chars, k, 1) / 2, y, 20);
            ++k;
        }
    }

    private void drawMainMenu() {
        this.canvasGraphics.setColor(0xFFFFFF);
        int y = this.canvasHeight * 33 / 100;
        this.drawCenteredText(90, y);
        y += 13;
        this.drawCenteredText(91, y);
        y += 13;
        this.drawCenteredText(92, y);
        y += 13;
        this.drawCenteredText(93, y);
    }

    private void drawNotice() {
        this.canvasGraphics.setColor(0xFFFFFF);
        this.drawCenteredText(this.noticeText, this.canvasHeight * 50 / 100);
    }

    /**
     * Lays out the alphabet string 8 characters per row, for up to 5 rows. The cursor corners are
     * frames 8–11 of table 282. Example: a width of 176 gives cellW 16 and x0 32, so the column
     * centres run from 32 to 144.
     */
    private void drawBoard() {
        int item = 0;
        int len = this.strings[48 + this.alphabetIndex].length();
        int cellW = this.screenWidth * 3 / 4 / 8;
        int x0 = (this.screenWidth - 7 * cellW) / 2;
        int y1 = cellW + 0;
        int y0 = this.canvasHeight * 25 / 100;
        this.canvasGraphics.setColor(0xFFFFFF);
        int k = y1 + 2;
        int nameLength = 6;
        int i = 0;
        while (i < 5 && item < len) {
            int j = 0;
            while (j < 8) {
                this.canvasGraphics.drawSubstring(this.strings[48 + this.alphabetIndex], item, 1, x0 + j * cellW - this.bodyFont.substringWidth(this.strings[48 + this.alphabetIndex], item, 1) / 2, y0 + i * k, 20);
                if (++item == len) {
                    break;
                }
                ++j;
            }
            ++i;
        }
        this.drawFrames(282, 8, 0, 3 + x0 + this.boardCursorX * cellW - 1, 7 + y0 + this.boardCursorY * k + 1);
        this.drawFrames(282, 9, 0, 6 + x0 + this.boardCursorX * cellW + 1, 7 + y0 + this.boardCursorY * k + 1);
        this.drawFrames(282, 10, 0, 3 + x0 + this.boardCursorX * cellW - 1, 10 + y0 + this.boardCursorY * k + 8);
        this.drawFrames(282, 11, 0, 6 + x0 + this.boardCursorX * cellW + 1, 10 + y0 + this.boardCursorY * k + 8);
        int spacing = this.charSpacing + 0;
        // Centres the six name letters: five gaps of spacing between the first and last centres.
        int x1 = (this.screenWidth - (nameLength - 1) * spacing) / 2;
        int y2 = this.canvasHeight * 78 / 100;
        for (int c = 0; c < nameLength; ++c) {
            // the letter being edited blinks
            if (c == this.bonusCount && (this.blinkTick & 1) == 0) continue;
            this.canvasGraphics.drawChars(this.cellChars, c, 1, x1 + c * spacing - this.bodyFont.charsWidth(this.cellChars, c, 1) / 2, y2, 20);
        }
    }    
    
    private void drawNewsHeader() {
        int desty;
        int tmp;

        // Big red title
        canvasGraphics.setColor(0x00FF0000);
        desty = (canvasHeight * 10 / 100) - 10;
        drawCenteredText(81, desty);

        // Smaller white labels ("Today's News :") at 82+
        canvasGraphics.setColor(0x00FFFFFF);
        desty = (canvasHeight * 23 / 100) - 15;
        tmp = 82;
        strings[82] = "Today's News :";
        // Draws strings 82 to 89, 18 px apart. strings[82] is written again on every call.
        for(int i = 0; i < 8; ++i) {
            drawCenteredText(tmp++, desty);
            desty += 18;
        }

    }
    
    /**
     * Splits str into at most numLines lines no wider than screenWidth minus the header height,
     * stores them from buffer[0] and returns how many were stored. str must not be empty, and
     * buffer must hold numLines entries.
     */
    public int wrapText(
    String str,
    String[] buffer,
    int numLines
   ) {
    // number of lines written to buffer
    int returns = 0;
    int margin = getHeaderHeight();
    // read position in str
    int p = 0;
    // set once a newline has been forced into an over-long word
    int scratch = 0;

    while(true) {
      String line = "";
      char c = str.charAt(p);
      // skip a leading space or newline
      if(c == ' ' || c == '\n') {
        p++;
      }
      while(true) {
        String temp = "";
        // start of the current word
        int consecutives = p;
        // Collects one word up to the next space, newline or end of text. A '\0' stands for the
        // end of str.
        c = str.charAt(p);
        do {
          if(c != '\n') {
            temp = new StringBuffer().append(temp).append(String.valueOf(c)).toString();
            p++;
            try {
              c = str.charAt(p);
            } catch(IndexOutOfBoundsException iboe) {
              c = '\0';
            }
          }
        } while(c != ' ' && c != '\0' && c != '\n');

        int d = bodyFont.stringWidth(line) + bodyFont.stringWidth(temp);
        if(d < screenWidth - margin) {
          line = new StringBuffer().append(line).append(temp).toString();
        } else {
          // a word wider than the whole line: force a newline into it
          if(line.equals("")) {
            if(scratch > 0) {
              String copybuf = str.substring(0, p);
              str = new StringBuffer().append(copybuf).append(str.substring(p + 1, str.length())).toString();
            }
            String copybuf = str.substring(0, p - 1);
            str = new StringBuffer().append(copybuf).append('\n').append(str.substring(p - 1, str.length())).toString();
            d = 0;
            scratch = 1;
          }
          // reset p so the same word is read again
          p = consecutives;
          c = str.charAt(p);
        }

        // The line is stored when the width limit is reached, the text ends or a newline is met.
        if(d >= screenWidth - margin || c == '\0' || c == '\n') {
          scratch = 0;
          buffer[returns] = line;
          // continue while there is room for more lines and more text to parse
          if(++returns < numLines && c != '\0' && p < str.length() - 1) {
            break;
          }
          return returns;
        }
      }
    }
  }
    
    public int getHeaderHeight() {
        return headerHeight;
    }
    
    private void drawNewsPage(final int START_Y){
        try{
        canvasGraphics.setColor(0x00FFFFFF);
        
        {
        final int INDEX = charCount;
        int len = strings[INDEX].length();
        if(listDirty){
            listDirty = false;
            lineCount = lineHeight + 1;
            int last = len - 1;
            for(int i = len - 1; i >= 0; i--){
                if((strings[INDEX].charAt(i) == 125)){
                    if(!(i == last - 1 && strings[INDEX].charAt(last) == 32))
                        break;
                    i--;
                    last = i;
                    lineCount--;
                }
            }
        }
        
    // Shows labels[pageIndex*frameDelay] up to the end of that page or of the array. With
    // frameDelay 8, pageIndex 1 and 10 labels, that is entries 8 and 9.
    int loopMax = (pageIndex+1)*frameDelay<labels.length ?
                (pageIndex+1)*frameDelay : labels.length;
        for(int i = pageIndex*frameDelay; i < loopMax; i++){
        
        // The placeholder is replaced inside labels itself, so later frames draw the stored text.
        if(labels[i].equals("Ver$version$"))
          labels[i] = "Ver " + versionString;
        canvasGraphics.drawString(labels[i], (screenWidth-bodyFont.stringWidth(labels[i]))/2 + 1, firstLineY+ (i-pageIndex*frameDelay)*lineHeight , 20);
        
        }

        int labelX = 0;
        if(pageCount > 1) 
        {
          // Pick the page navigation label
          int index = 64;
          if(pageIndex == 0) {
            index = 62;
          }
          else if(pageIndex == pageCount-1) {
            index = 63;
          }

          int yOffset = (START_Y + lineHeight*frameDelay + 6);
          drawCenteredText(index, 180);
        }
      }
        }
        catch(NullPointerException e){}
    }
    
    private void drawTitleScreen(){
        canvasGraphics.setClip(0,0,screenWidth,canvasHeight);
        {
        canvasGraphics.setColor(0x00100000);
        canvasGraphics.fillRect(0,0,screenWidth,canvasHeight);
        }
        
        drawBorder();

        // Title
        {
        canvasGraphics.setColor(0x00FF0000);
        drawCenteredText(1, (canvasHeight * 10) / 100 );
        }
        
    }
    
    private void clearScreen(){
        canvasGraphics.setClip(0,0,screenWidth,canvasHeight);
        {
        canvasGraphics.setColor(0x00100000);
        canvasGraphics.fillRect(0,0,screenWidth,canvasHeight);
        }
        drawBorder();
    }
    
    private void drawProgressBar(final int BAR_DEGREES, final int PER, final int Y, final int COLOR){
        // dark keeps 66% and wite 33% of each channel. For 0xFF0000 that gives 0xA80000 and
        // 0x540000.
        final int high = COLOR,
            dark = (((high&0x00FF0000)>>16)*66/100<<16)|(((high&0x0000FF00)>>8)*66/100<<8)|(high&0x000000FF)*66/100,
            wite = (((high&0x00FF0000)>>16)*33/100<<16)|(((high&0x0000FF00)>>8)*33/100<<8)|(high&0x000000FF)*33/100;
        
        // (100-PER)/2 is an integer division, so an odd PER loses half a percent. With screenWidth
        // 176, PER 80 and BAR_DEGREES 50: x = 17, width = 140, fX = 72.
        final int x = screenWidth*((100-PER)/2)/100,
            width = screenWidth*PER/100,
            fX = width*BAR_DEGREES/100 + 2;
        canvasGraphics.setColor(COLOR);
        canvasGraphics.drawRect(x - 2, Y - 2, width + 5, 6);
        canvasGraphics.setColor(dark);
        canvasGraphics.fillRect(x, Y, fX, 3);
        canvasGraphics.setColor(COLOR);
        canvasGraphics.drawLine(x, Y, x + fX - 2, Y);
        canvasGraphics.drawLine(x, Y + 1, x, Y + 1);
        canvasGraphics.setColor(wite);
        canvasGraphics.drawLine(x + 1, Y + 2, x + fX - 1, Y + 2);
        canvasGraphics.drawLine(x + fX - 1, Y + 1, x + fX - 1, Y + 1);
    }
    
    private void drawBorder(){
        int color = 0x00FF0000;
        // Draws four nested 1 px frames. Each one keeps 75% of the previous color per channel:
        // 0xFF0000, then 0xBF0000, 0x8F0000, 0x6B0000.
        for(int i = 0; i < 4; i++){
            final int width = screenWidth - i - 1,
                height = canvasHeight - i - 1;
            canvasGraphics.setColor(color);
            canvasGraphics.drawLine(i, i, width, i);
            canvasGraphics.drawLine(width, i, width, height);
            canvasGraphics.drawLine(width, height, i, height);
            canvasGraphics.drawLine(i, height, i, i);
            color = (((color&0x00FF0000)>>16)*75/100<<16)|(((color&0x0000FF00)>>8)*75/100<<8)|(color&0x000000FF)*75/100;
        }
    }
    
    private void drawOptionalLabel(final int INDEX, final int Y){
        if(INDEX != 0xFF) drawCenteredText(INDEX, Y);
    }
    
    private void drawBottomLeftLabel(final int INDEX){
        if(INDEX != 0xFF){
        drawTextAt(INDEX, 6, canvasHeight - 14 - 6);
        }
    }
    
    private void drawBottomRightLabel(final int INDEX){
        if(INDEX != 0xFF)
        canvasGraphics.drawString(strings[INDEX], screenWidth - bodyFont.stringWidth(strings[INDEX]) - 5, canvasHeight - 14 - 6, 20);
    }
    
    /**
     * Joins strings[INDEX1] and, if INDEX2 is not 0, strings[INDEX2] into charBuf, with a space
     * between them unless the first ends in '}'. Each '}'-separated part is drawn centered and
     * shifted by X, LINE_COUNT + 4 px apart. Returns the number of '}' found. charBuf must hold
     * both strings plus one char, and strings[INDEX1] must not be empty.
     */
    private int drawWrappedText(final int INDEX1, final int INDEX2, final int X, int Y, final int LINE_COUNT){
        int Y_ADD = LINE_COUNT + 4;
        int len = strings[INDEX1].length();
        strings[INDEX1].getChars(0, len, charBuf, 0);
        if(INDEX2 != 0){
            if(charBuf[len - 1] != '}') charBuf[len++] = ' ';
            int len2 = strings[INDEX2].length();
            strings[INDEX2].getChars(0, len2, charBuf, len);
            len += len2;
        }
        int lines = 1;
        for(int i = 0; i < len; i++)
            if(charBuf[i] == 0x7d) lines++;
        int beLen = 0;
        for(int l = 0; l < lines; l++){
            for(int k = beLen; k < len; k++){
                if(!(charBuf[k] == '}' || k == len - 1)) continue;
                // The last segment has no closing '}', so k is pushed past the end to include its
                // final char.
                if(k == len - 1) k++;
                canvasGraphics.drawChars(charBuf, beLen, k - beLen, (screenWidth - bodyFont.charsWidth(charBuf, beLen, k - beLen))/2  + X , Y, 20);
                beLen = k + 1; break;
            }
            Y += Y_ADD;
        }
        return lines - 1;
    }
    
    /**
     * Always draws six digits with leading zeros, so 1234 shows as "001234". Only N mod 1,000,000
     * is shown. A negative N gives characters below '0'.
     */
    private int drawNumber6(final int X, final int Y, final int N){
        digitBuf[0] = (char)(0x30 + (N/100000)%10);
        digitBuf[1] = (char)(0x30 + (N/10000)%10);
        digitBuf[2] = (char)(0x30 + (N/1000)%10);
        digitBuf[3] = (char)(0x30 + (N/100)%10);
        digitBuf[4] = (char)(0x30 + (N/10)%10);
        digitBuf[5] = (char)(0x30 + (N)%10);
        canvasGraphics.drawChars(digitBuf, 0, 6, X, Y, 20);
        return bodyFont.charsWidth(digitBuf, 0, 6);
    }
    
    /**
     * Same six digits as drawNumber6, but the right edge sits X px from the screen's right side.
     */
    private int drawNumberRightAligned(final int X, final int Y, final int N){
        digitBuf[0] = (char)(0x30 + (N/100000)%10);
        digitBuf[1] = (char)(0x30 + (N/10000)%10);
        digitBuf[2] = (char)(0x30 + (N/1000)%10);
        digitBuf[3] = (char)(0x30 + (N/100)%10);
        digitBuf[4] = (char)(0x30 + (N/10)%10);
        digitBuf[5] = (char)(0x30 + (N)%10);
        final int digWidth = bodyFont.charsWidth(digitBuf, 0, 6);
        canvasGraphics.drawChars(digitBuf, 0, 6, screenWidth - (X + digWidth), Y, 20);
        return digWidth;
    }
    
    /**
     * N must be 0..99: 7 shows as "07", while 100 or more puts a character past '9' in the first
     * place.
     */
    private int drawNumber2(final int X, final int Y, final int N){
        twoDigitBuf[0] = (char)(0x30 + N/10);
        twoDigitBuf[1] = (char)(0x30 + N%10);
        canvasGraphics.drawChars(twoDigitBuf, 0, 2, X, Y, 20);
        return bodyFont.charsWidth(twoDigitBuf, 0, 2);
    }
    
    private void drawTextAt(final int INDEX, final int X, final int Y){
        
    canvasGraphics.drawString(strings[INDEX], X, Y , 20);
    }
    
    private void drawCenteredText(final int INDEX, final int Y)
    {
    canvasGraphics.drawString(strings[INDEX], (screenWidth - bodyFont.stringWidth(strings[INDEX])) / 2 , Y , 20);
    }
    
    private void drawStatusBar(final Graphics g){
        
        g.setClip(0, 0,screenWidth, canvasHeight);
        
        g.setColor(0x00100000);
        g.fillRect(0, 0,screenWidth, canvasHeight);

        g.setColor(0x00FF0000);

        g.fillRect(0, canvasHeight - hudBottom,screenWidth, hudBottom);

        g.setColor(0x00FFFFFF);
        
        // rightX is not used below.
        final int rightX = screenWidth - bodyFont.stringWidth(strings[58]) - 5;
        canvasGraphics.drawString(strings[58], 3, canvasHeight - hudBottom + 2, 20);
        
        g.setColor(0x00FFFFFF);
        drawFrames(282, 0, 0, 8, hudTop + baseX + 6 + 17 - 15);

        // Both widths are zeroed and every flag is set because the whole background was just
        // cleared, so updateStatusBar must redraw every part from nothing.
        bonusLabelWidth = bodyFont.stringWidth("BONUS:");

        // Force a full redraw of the status bars
        livesDirty = true;
        papersDirty = true;
        bonusDirty = true;
        livesWidth = 0;
        papersWidth = 0;
        drawHeader = true;
        updateStatusBar(g);
    }
    
    /**
     * Redraws the parts of the status bars that are flagged as changed.
     * @param g
     */
    private void updateStatusBar(final Graphics g){
        
        g.setClip(0, 0,screenWidth, canvasHeight);

        // The header is handled first because it sets drawScore and papersDirty, and those are read
        // further down in the same call.
        if(drawHeader){
        drawHeader = false;
        g.setColor(0x00100000);
        g.fillRect(0, 0,screenWidth, hudTop);
        
        g.setColor(0x00FFFFFF);

        g.drawString("SCORE:", 5 , 4, 20);

        scoreX = 5;
        scoreX += bodyFont.stringWidth("SCORE:");
        scoreWidth = 0;

        drawFrames(282, 2, 0, 150, 8 );

        // Force a refresh of internal fields
        drawScore = papersDirty = true;
        }
        
        if(drawScore){
        drawScore = false;
        g.setColor(0x00100000);
        // The previous width is cleared before drawing, because the new number can be narrower.
        g.fillRect(scoreX, 0, scoreWidth, hudTop);

        g.setColor(0x00FFFFFF);
        scoreWidth = drawNumber6(scoreX, 4, displayedScore );
        }
        
        if(levelCleared) {
            
          int index = 255;
          if(livesBonus) index = 16;
          else if(perfectDelivery) index = 56;
          
          if(index != 255)
          {
            g.setColor(0x00FF0000);
            drawWrappedText(index, 0, 0, canvasHeight*35/100, 13);
          }
        
        }
        
        if(papersDirty){
        papersDirty = false;
        g.setColor(0x00100000);
        g.fillRect(110 + 50, 0, papersWidth, hudMid);

        g.setColor(0x00FFFFFF);
        if(cheatFlags[1] == 1)
        {
        g.drawString("XX", 110 + 50, 4, 20);
        papersWidth = bodyFont.stringWidth("XX");
        }
        else
        {
        papersWidth = drawNumber2(110 + 50, 4, runData[1]);
        }
        // One extra pixel so that the next clear also covers the last column.
        papersWidth++;
        }
        
        if(livesDirty)
        {
            livesDirty = false;
        g.setColor(0x00100000);
        g.fillRect(16, hudTop + baseX, livesWidth, hudMid);

        g.setColor(0x00FFFFFF);
        if(cheatFlags[0] == 1)
        {
        g.drawString("XX", 16, hudTop + baseX + 3, 20);
        livesWidth = bodyFont.stringWidth("XX");
        }
        else
        livesWidth = drawNumber2(16, hudTop + baseX + 3, runData[0]);
        livesWidth++;
        }

        if(bonusDirty){
        bonusDirty = false;
        g.setColor(0x00100000);
        g.fillRect(16 + livesWidth, hudTop + baseX, screenWidth - (16 + livesWidth) , hudMid);

        g.setColor(0x00FFFFFF);
        int bonusWidth = drawNumberRightAligned(4, hudTop + baseX + 3, bonusValue);
        
        g.drawString("BONUS:", screenWidth - (4 + bonusWidth + bonusLabelWidth), hudTop + baseX + 3, 20);
        }
    }
    
    /**
     * Reads a big-endian int: records are 81 bytes after a 5-byte header, with 4-byte ints from
     * record offset 0. For M=1, I=2 the offset is 5 + 81 + 8 = 94. Only the first byte keeps its
     * sign.
     */
    private int readMapInt(final int M, final int I){
        // big-endian int from the level data
        int offset = 5 + M * 81 + I * 4;
        return (configData[offset] << 24)
                + ((configData[offset + 1] & 0x000000FF) << 16)
                + ((configData[offset + 2] & 0x000000FF) << 8)
                + (configData[offset + 3] & 0x000000FF);
    }
    
    private void readMapChars(final int M, final int I, final char[] charsDest){
        // Six-byte fields from record offset 32. For M=0, I=1 the offset is 43. Each byte is read
        // as 0..255.
        int offset = 37 + M * 81 + I * 6;
        for(int i = 0; i < 6; i++)
            charsDest[i] = (char)(configData[offset + i] & 0x000000FF);
    }
    
    private void initDefaults()
    {

        gameThread = null;
        dataInput = null;
        listDirty = false;
        initialized = false;
        lineCount = 0;
        blinkTick = 0;
        bonusCount = 0;
        lastKey = 0;
        rowIndex = 0;
        keyStep = 0;
        frameNumber = 0;
        frameColumn = 0;
        frameHeader = 0;
        bonusPoints = 0;
        countdown = 0;
        vibrationTimer = 0;
        bonusTimer = 0;
        frameTime = 0;
        dirX = 0;
        savedDirX = 0;
        dirY = 0;
        savedDirY = 0;
        pose = 2;
        formIndex = 2;
        speedLevel = 2;
        carX = 0;
        bounceActive = 0;
        inputMode = 0;
        pageIndexOld = 10;
        penalty = 0;
        effectCursor = 15;
        penaltyCount = 0;
        
        // The derived layout fields below must be worked out after these three bands change, since
        // the field initializers used the old values. With canvasHeight 204: baseX = 129,
        // halfViewHeight = 258, edgeMargin = 40.
        hudTop = 25;
        hudMid = 25;
        hudBottom = 25;
        
        clipLeft = 20;
        boardTop = hudTop;
        boardWidth = screenWidth - 40;
        baseX = canvasHeight - (hudTop+hudMid+hudBottom);
        edgeMargin = (clipLeft * 4) / 2;
        topScaled = (boardTop * 4) / 2;
        halfViewHeight = (baseX * 4) / 2;
        
        lineHeight = 20;
        
        strings[99] = "Press Right/6 or Left/4 to steer the player and press Up/2 or Down/8 to speed up or slow down.\n\n\n Press the OK/5 button to throw a paper.\nPress the left Softkey to pause the game.\n\n";
    }
    
    public void startGame() {
        gameThread = new Thread(this);
        // A new Thread is never null, so this check always passes.
        if (gameThread != null) {
            gameThread.start();
        }
    }
    
    public void stopGame() {
       
        closeStore();
        gameThread = null;
        System.gc();
    }
    
        public void hideNotify()
    {
        // Ignore multiple calls
        if(!paused)
        {
            // Being hidden in state 3 switches to state 1 and opens menu 4 at entry 0.
            if(gameState == 3) {
              menuState = 4;
              menuIndices[menuState] = 0;
              gameState = 1;
            }
            else if(gameState == 2 || gameState == 4) playing = true;

            paused = true;
        }
    }

    public void showNotify()
    {
        if(paused)
        {
            // Clearing introDone here runs again every time the screen comes back after being
            // hidden.
            paused = false;
            introDone = false;
        }
    }
    
    
    /**
     * Writes into a 20-slot ring of events, type 1 for press and 4 for release. The head wraps to
     * 0 without looking at any read position. Nothing is queued while gameState is 0. eventKeys
     * and eventTypes must have at least 20 entries.
     */
    public void queueKeyPress(int keyCode) {
        
        if (gameState != 0) {
            eventKeys[queueHead] = keyCode;
            eventTypes[queueHead] = 1;
            queueHead++;
            if (queueHead == 20) {
                queueHead = 0;
            }
        }
        
    }
    
    public void queueKeyRelease(int keyCode) {
        
        if (gameState != 0) {
            eventKeys[queueHead] = keyCode;
            eventTypes[queueHead] = 4;
            queueHead++;
            if (queueHead == 20) {
                queueHead = 0;
            }
        }
        
    }
    
    
    private void closeStore() {
        try {
            if (recordStore != null) {
                // A failed close is ignored, and recordStore keeps its reference.
                recordStore.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
    }
    
    public void paint(Graphics g) {
        // The clip is fixed at 176x204 whatever the real canvas size is.
        g.setClip(0, 0, 176, 204);
        render(g);
        
    }
    
    public void keyPressed(int i) {
        // Codes 20 and -20 become KEY_NUM5 before mapping.
        if (i == -20 || i == 20) {
            i = KEY_NUM5;
        }
        queueKeyPress(mapKeyCode(normalizeKey(i)));
    }
    
    public void keyReleased(int i) {
        if (i == -20 || i == 20) {
            i = KEY_NUM5;
        }
        queueKeyRelease(mapKeyCode(normalizeKey(i)));
    }
    
    public void keyRepeated(int i) {
        // Only +20 is normalized here, so -20 reaches mapKeyCode and becomes -10.
        repeatKey(mapKeyCode(normalizeKey(i)));
    }
    
    public void repeatKey(int i) {
    }
    
    public int mapKeyCode(int keyCode) {
        // Math.abs makes a code and its negative map the same way. Any code not listed is returned
        // as it is.
        switch (Math.abs(keyCode)) {
        case 1:
            keyCode = -1;
            break;
            
        case 2:
            keyCode = -3;
            break;
            
        case 5:
            keyCode = -4;
            break;
            
        case 6:
            keyCode = -2;
            break;
            
        case 20:
            keyCode = -10;
            break;
            
        case 21:
            keyCode = -7;
            break;
            
        case 22:
            keyCode = -6;
            break;
            
        default:
            break;
        }
        return keyCode;
    }
    
    private int normalizeKey(int keyCode) {
        if (keyCode == 20) {
            return KEY_NUM5;
        }
        return keyCode;
    }

    /**
     * Walks all 35 item slots. It draws each live item, tests its script's shapes against the
     * player and against type-0 items, then advances it. In [0], a value above -1 is live, -1 is
     * free, and -2 is drawn once more and then freed.
     */
    private void updateActors() {
        // There are two test points: the form-dependent one and a fixed one 8 units above the
        // player. A hit on either counts.
        int strikeX = playerX + bounceOffsets[formIndex << 1];
        int strikeY = playerY - bounceOffsets[(formIndex << 1) + 1];
        int upperX = playerX + 0;
        int upperY = playerY - 8;

        int actorOffset = 0;

        for (int i = 34; i >= 0; i--) {

            if (activeItems[actorOffset+0] > -1) {
                short itemType = activeItems[actorOffset+1];

                // Screen position is half of y, plus half of x offset by y. "y >> 3 & 0x1FFF"
                // binds as (y >> 3) & 0x1FFF, so only 13 bits of y are position.
                int screenY = (activeItems[actorOffset+7] >> 3 & 0x1FFF) * 2 / 4 - this.cameraY;
                int screenX = (activeItems[actorOffset+6] * 2 / 4 >> 3) - this.cameraX + screenY;

                // Map-space position in the same frame as playerX and playerY. All hit tests below
                // use it.
                int worldY = (activeItems[actorOffset+7] >> 3 & 0x1FFF) - this.columnCount;
                int worldX = (activeItems[actorOffset+6] >> 3) - this.mapHeight + worldY;

                drawItem(actorOffset, screenX, screenY);

                if (activeItems[actorOffset+10] != -1) {
                    short script = activeItems[actorOffset+10];
                    // [12] is the player-hit shape. -1 disables it, and it is only tested when
                    // inputMode is 1.
                    short playerShape = actorLinks[script+12];

                    if (playerShape != -1 && inputMode == 1) {
                        // Shape records are 4 bytes: x offset, y offset, width, and height in the
                        // low 7 bits. The high bit marks a slanted box whose x edges shift by the
                        // test row's distance from worldY.
                        int shapePtr = shapeBase + (playerShape & 0x3F) * 4;
                        int hitLeft = worldX + spriteData[shapePtr+0];
                        int hitTop = worldY + spriteData[shapePtr+1];
                        int hitRight = hitLeft + spriteData[shapePtr+2];
                        int hitBottom = hitTop + (spriteData[shapePtr+3] & 0x7F);

                        int hit = 0;

                        if ((spriteData[shapePtr+3] & 0x80) != 0) {
                            if (itemType == 126) {
                                // The division runs before ">> 3". For example, hitAdjustLeft 85 at
                                // attackStrength 100 narrows the left edge by 85 >> 3 = 10.
                                hitLeft -= this.hitAdjustLeft[this.formIndex] * this.attackStrength / 100 >> 3;
                                hitRight += this.hitAdjustRight[this.formIndex] * -this.attackStrength / 100 >> 3;
                                hitTop -= this.hitAdjustTop[this.formIndex] * this.crouchScale / 100 >> 3;
                            }

                            if (strikeY >= hitTop && strikeY <= hitBottom && strikeX >= hitLeft + (strikeY - worldY) && strikeX <= hitRight + (strikeY - worldY)) hit = 1;
                            if (hit == 0 && upperY >= hitTop && upperY <= hitBottom && upperX >= hitLeft + (upperY - worldY) && upperX <= hitRight + (upperY - worldY)) hit = 1;

                        } else {

                            if (strikeX >= hitLeft && strikeX <= hitRight && strikeY >= hitTop && strikeY <= hitBottom) hit = 1;
                            if (hit == 0 && upperX >= hitLeft && upperX <= hitRight && upperY >= hitTop && upperY <= hitBottom) hit = 1;
                        }
                        if (hit != 0) {
                            // With the high bit of the shape byte set, touching the item only
                            // collects it while ammoCount is 0; otherwise nothing happens.
                            if ((playerShape & 0x80) != 0) {
                                if (this.ammoCount == 0) {
                                    removeItem(actorOffset);
                                    runData[1] = 10;
                                    this.papersDirty = true;
                                    fireEvent(1);
                                }
                            } else {
                                this.activeItem = -1;

                                // 255 in [13] means no replacement sprite. The script stores it
                                // from a masked byte, so no other value can reach 255.
                                if (actorLinks[script+13] != 255) {
                                    removeItem(actorOffset);
                                    allocSprite(actorLinks[script+13], activeItems[actorOffset+6], activeItems[actorOffset+7]);
                                    triggerSpriteEvent(script, actorOffset);
                                }

                                // Converts the player's map point back to stored coordinates, the
                                // inverse of the worldY/worldX mapping: x = (playerX + mapHeight -
                                // playerY) << 3, y = (playerY + columnCount + 8) << 3.
                                allocActiveItem(35, playerX + this.mapHeight - playerY << 3, playerY + this.columnCount + 8 << 3, 0, 1, -1);

                                this.bonusSprite = 1;

                                startBonus();
                            }
                        }
                    }

                    // [14] is the shape that type-0 items hit. Only the first 10 item slots are
                    // searched for them.
                    short itemShape = actorLinks[script+14];

                    if (itemShape != -1) {
                        int itemShapePtr = shapeBaseAlt + (itemShape & 0x3F) * 4;
                        int boxLeft = worldX + spriteData[itemShapePtr+0];
                        int boxTop = worldY + spriteData[itemShapePtr+1];
                        int boxRight = boxLeft + spriteData[itemShapePtr+2];
                        int boxBottom = boxTop + (spriteData[itemShapePtr+3] & 0x7F);
                        int itemHit = 0;

                        int itemPos = 0;

                        if ((spriteData[itemShapePtr+3] & 0x80) != 0) {
                            for (int j = 9; j >= 0; j--) {

                                if (activeItems[itemPos+0] > -1 && activeItems[itemPos+1] == 0) {
                                    int itemY = (activeItems[itemPos+7] >> 3 & 0x1FFF) - this.columnCount;
                                    int itemX = (activeItems[itemPos+6] >> 3) - this.mapHeight + itemY;
                                    if (itemX >= boxLeft && itemX <= boxRight && itemY >= boxTop + (itemX - worldX) && itemY <= boxBottom + (itemX - worldX)) {
                                        removeItem(itemPos);
                                        itemHit = 1;
                                        // The break leaves itemPos on the removed slot, which the
                                        // allocSprite below reads. Without a hit, itemHit stays 0
                                        // and itemPos is not used.
                                        break;
                                    }
                                }

                                itemPos += 11;
                            }
                        } else {
                            for (int j = 9; j >= 0; j--) {

                                if (activeItems[itemPos+0] > -1 && activeItems[itemPos+1] == 0) {
                                    int itemY = (activeItems[itemPos+7] >> 3 & 0x1FFF) - this.columnCount;
                                    int itemX = (activeItems[itemPos+6] >> 3) - this.mapHeight + itemY;
                                    if (itemX >= boxLeft && itemX <= boxRight && itemY >= boxTop && itemY <= boxBottom) {
                                        removeItem(itemPos);
                                        itemHit = 1;
                                        break;
                                    }
                                }

                                itemPos += 11;
                            }
                        }

                        if (itemHit != 0) {
                            allocSprite(228, activeItems[itemPos+6] + 32, activeItems[itemPos+7]);

                            // Without the high bit, the hit also spawns item 448 at the box centre
                            // and scores. For example, configData[3] of 2 passes 750.
                            if ((itemShape & 0x80) == 0) {
                                int centreY = (boxTop + boxBottom >> 1) + this.columnCount << 3;
                                int centreX = (boxLeft + boxRight >> 1) + this.mapHeight - (boxTop + boxBottom >> 1) << 3;

                                allocActiveItem(448, centreX + 32, centreY, 0, 0, -1);

                                addScore(250 * (configData[3] + 1));

                                if (actorLinks[script+15] != 255) {
                                    removeItem(actorOffset);
                                    allocSprite(actorLinks[script+15], activeItems[actorOffset+6], activeItems[actorOffset+7]);
                                    triggerSpriteEvent(script, actorOffset);
                                }
                            }
                        }
                    }

                    triggerHazard(script, actorOffset);
                }

                // Checked again because the hit handling above may remove this slot.
                if (activeItems[actorOffset+0] > -1) {
                    activeItems[actorOffset+6] += activeItems[actorOffset+8];
                    activeItems[actorOffset+7] += activeItems[actorOffset+9];

                    // [5] counts ticks in the current frame. At 0, one of the [0] remaining frames
                    // is used up. The next frame's delay is then read from the type's 7-byte
                    // record in spriteData at [1] + 4.
                    activeItems[actorOffset+5]--;

                    if (activeItems[actorOffset+5] == 0) {
                        activeItems[actorOffset+0]--;

                        if (activeItems[actorOffset+0] == 0) {
                            activeItems[actorOffset+0] = -1;

                            // Type 707 steps back one move before drawing its tiles with a random
                            // variant from 0 to 3.
                            if (itemType == 707) {
                                activeItems[actorOffset+6] -= activeItems[actorOffset+8];
                                activeItems[actorOffset+7] -= activeItems[actorOffset+9];

                                drawTiles(264, 0, random.nextInt() & 3, activeItems[actorOffset+6] >> 3, (activeItems[actorOffset+7] >> 3 & 0x1FFF) - 16);
                            }
                        } else {
                            activeItems[actorOffset+4]++;

                            activeItems[actorOffset+5] = (short) (spriteData[itemType+4] + 1);
                        }
                    }
                }
            } else if (activeItems[actorOffset+0] == -2) {
                // A -2 slot is freed but drawn one final time.
                activeItems[actorOffset+0] = -1;

                int screenY = (activeItems[actorOffset+7] >> 3 & 0x1FFF) * 2 / 4 - this.cameraY;
                int screenX = (activeItems[actorOffset+6] * 2 / 4 >> 3) - this.cameraX + screenY;

                drawItem(actorOffset, screenX, screenY);
            }

            actorOffset += 11;
        }
    }

    /**
     * Sets flag [17] on every running script whose [6] equals id.
     */
    private void setTriggerFlag(int id, int value) {
        int actorOffset = 0;

        for (int i = 24; i >= 0; i--) {
            if (actorLinks[actorOffset+0] != -1 && actorLinks[actorOffset+6] == id) {
                actorLinks[actorOffset+17] = (short) value;
            }

            actorOffset += 18;
        }
    }

    /**
     * Scans 65 nine-short records in actors, starting at offset 135. Returns the offset, not the
     * index, of the first type 1/215 record at cell (cellX, cellY), or -1 when none matches.
     */
    private int findTriggerIndex(int cellX, int cellY) {
        int pos = 135;

        for (int i = 64; i >= 0; i--) {

            if (actors[pos+0] == 1 && actors[pos+1] == 215 && actors[pos+3] == cellX && actors[pos+4] == cellY) return pos;

            pos += 9;
        }

        return -1;
    }

    /**
     * Steps every script whose wait in [0] has run out. The slot is set to -1 first, so unless an
     * opcode or a spawn sets a new wait, this loop skips it from then on. Opcode 255 stops the
     * script, and 104 is neither a command nor a spawn.
     */
    private void runScripts() {
        int script = 0;

        for (int i = 24; i >= 0; i--) {
            if(actorLinks[script+0] != -1) {
                actorLinks[script+0]--;
                if (actorLinks[script+0] <= 0) {
                    actorLinks[script+0] = -1;

                    // [1] is the read position in messageData, and every operand read advances it.
                    // Jump offsets are signed bytes counted from the offset byte itself. A branch
                    // not taken steps over that byte with ++.
                    int opcode = messageData[actorLinks[script+1]++] & 0xFF;
                    if (opcode != 255) {

                    int spawnLink = 0;
                    int spawnFrames = 0;

                    // opcodes above 104 are commands; values below 104 spawn an item
                    while (opcode > 104) {
                        switch (opcode) {
                            case 222:
                                actorLinks[script+4] = (short) (this.mapHeight + (playerX - playerY) << 3);
                                break;
                            case 223:
                                fireEvent(0);

                                // Skips an operand byte that this opcode does not use.
                                actorLinks[script+1]++;
                                break;
                            case 224:
                                actorLinks[script+8] += (messageData[actorLinks[script+1]++] & 0xFF) << 3;
                                break;
                            case 225:
                                actorLinks[script+7] += (messageData[actorLinks[script+1]++] & 0xFF) << 3;
                                break;
                            case 227:
                                // Java evaluates arguments left to right, so the first byte is the
                                // id and the second is the value.
                                setTriggerFlag(messageData[actorLinks[script+1]++] & 0xFF, messageData[actorLinks[script+1]++]);
                                break;
                            case 234:
                                actorLinks[script+10] = (short) ((messageData[actorLinks[script+1]++] & 0xFF) + 100);
                                break;
                            case 235:
                                int newCell = messageData[actorLinks[script+1]++] & 0xFF;
                                byte offsetX = messageData[actorLinks[script+1]++];
                                byte offsetY = messageData[actorLinks[script+1]++];
                                // Cells are 4 units wide, so the position / 8 / 4 plus the signed
                                // offsets gives the cell.
                                int cellX = (actorLinks[script+4] >> 3) / 4 + offsetX;
                                int cellY = (actorLinks[script+5] >> 3 & 0x1FFF) / 4 + offsetY;

                                // Rows are grouped in 36s, as in opcode 248.
                                if (this.columnCount - (actorLinks[script+5] >> 3 & 0x1FFF) <= 0) queueEffect(newCell, cellX, cellY, -1, cellY / 36, -1);

                                int trigger = findTriggerIndex(cellX, cellY);
                                if (trigger != -1) {
                                    cellData[actors[trigger+7] + 0] = (byte) newCell;
                                    appendRecord(actors[trigger+7], newCell);
                                }
                                break;
                            case 236:
                                int spriteId = messageData[actorLinks[script+1]++] & 0xFF;
                                int wait = messageData[actorLinks[script+1]++];
                                // Spawns the sprite and sets the wait only when columnCount - y is
                                // at most 32.
                                if (this.columnCount - (actorLinks[script+5] >> 3 & 0x1FFF) <= 32) {
                                    actorLinks[script+0] = (short) wait;
                                    allocSprite(spriteId, actorLinks[script+4], actorLinks[script+5]);
                                }
                                break;
                            case 237:
                                int move = messageData[actorLinks[script+1]++] << 3;
                                actorLinks[script+5] += move;
                                if (move > 0) {
                                    // A positive move also widens the [7] spawn limit by the same
                                    // amount.
                                    actorLinks[script+7] += move;
                                }
                                break;
                            case 238:
                                actorLinks[script+4] += messageData[actorLinks[script+1]++] << 3;
                                break;
                            case 233:
                                actorLinks[script+3] = (short) (messageData[actorLinks[script+1]++] & 0xFF);
                                break;
                            case 232:
                                spawnLink = messageData[actorLinks[script+1]++];
                                break;
                            case 231:
                                spawnFrames = messageData[actorLinks[script+1]++];
                                break;
                            case 230:
                                actorLinks[script+9] = (short) messageData[actorLinks[script+1]++];
                                break;
                            case 229:
                                actorLinks[script+12] = (short) messageData[actorLinks[script+1]++];
                                actorLinks[script+13] = (short) (messageData[actorLinks[script+1]++] & 0xFF);
                                break;
                            case 228:
                                actorLinks[script+14] = (short) messageData[actorLinks[script+1]++];
                                actorLinks[script+15] = (short) (messageData[actorLinks[script+1]++] & 0xFF);
                                break;
                            case 226:
                                actorLinks[script+0] = (short) messageData[actorLinks[script+1]++];
                                break;
                            case 239:
                                actorLinks[script+2] = (short) messageData[actorLinks[script+1]++];
                                break;
                            case 240:
                                // There are 16 directions, so adding 8 turns round. For example, 3
                                // becomes 11 and 12 becomes 4.
                                actorLinks[script+2] = (short) (actorLinks[script+2] + 8 & 0xF);
                                break;
                            case 241:
                                actorLinks[script+2] = (short) directionOf(actorLinks[script+4], actorLinks[script+5], dataOffset, fadeStep);
                                break;
                            case 247:
                                byte margin = messageData[actorLinks[script+1]++];
                                if (playerX - playerY + margin <= (actorLinks[script+4] >> 3) - this.mapHeight) actorLinks[script+1]++;
                                else actorLinks[script+1] += messageData[actorLinks[script+1]];
                                break;
                            case 242:
                                short minSpeed = (short) (messageData[actorLinks[script+1]++] & 0xFF);
                                if (frameIndex < minSpeed) actorLinks[script+1] += messageData[actorLinks[script+1]];
                                else actorLinks[script+1]++;
                                break;
                            case 253:
                                actorLinks[script+1] += messageData[actorLinks[script+1]];
                                break;
                            case 251: // jump when the player is inside the area
                                int areaTop = (actorLinks[script+5] >> 3 & 0x1FFF) + messageData[actorLinks[script+1]++] - this.columnCount;
                                int areaLeft = (actorLinks[script+4] >> 3) + messageData[actorLinks[script+1]++] - this.mapHeight + areaTop;
                                int areaBottom = areaTop + (messageData[actorLinks[script+1]++] & 0xFF);
                                int areaRight = areaLeft + (messageData[actorLinks[script+1]++] & 0xFF);

                                if (playerX >= areaLeft && playerX <= areaRight && playerY >= areaTop && playerY <= areaBottom) {
                                    actorLinks[script+1] += messageData[actorLinks[script+1]];
                                    actorLinks[script+17] = 1;
                                } else actorLinks[script+1]++;
                                break;
                            case 252: // jump when the player is outside the area
                                int boundTop = (actorLinks[script+5] >> 3 & 0x1FFF) + messageData[actorLinks[script+1]++] - this.columnCount;
                                int boundLeft = (actorLinks[script+4] >> 3) + messageData[actorLinks[script+1]++] - this.mapHeight + boundTop;
                                int boundBottom = boundTop + (messageData[actorLinks[script+1]++] & 0xFF);
                                int boundRight = boundLeft + (messageData[actorLinks[script+1]++] & 0xFF);

                                if (playerX >= boundLeft && playerX <= boundRight && playerY >= boundTop && playerY <= boundBottom) {
                                    actorLinks[script+1]++;
                                    actorLinks[script+17] = 1;
                                } else actorLinks[script+1] += messageData[actorLinks[script+1]];
                                break;
                            case 249:
                                actorLinks[script+11] = (short) (messageData[actorLinks[script+1]++] & 0xFF);
                                break;
                            case 250:
                                // Counts down the value set by 249 and jumps back while it is
                                // non-zero. A count of N from 1 runs the loop body N times.
                                actorLinks[script+11]--;
                                if (actorLinks[script+11] == 0) actorLinks[script+1]++;
                                else actorLinks[script+1] += messageData[actorLinks[script+1]];
                                break;
                            case 248:
                                // Row index from y, stepping back one row unless already at 0.
                                // Every 36 rows share one 11-byte record in bitmapBytes.
                                int row = (actorLinks[script+5] >> 3 & 0x1FFF) / 4;
                                if (row > 0) row--;

                                int group = row / 36;
                                if (this.bitmapBytes[group * 11 + 4] != 4 && this.bitmapBytes[group * 11 + 1] != 3) actorLinks[script+1]++;
                                else {
                                    actorLinks[script+1] += messageData[actorLinks[script+1]];
                                    actorLinks[script+17] = 1;
                                }
                                break;
                            case 243:
                                // Jumps only while flag [17] is clear; the area and row tests set
                                // it.
                                if (actorLinks[script+17] == 0) actorLinks[script+1] += messageData[actorLinks[script+1]];
                                else actorLinks[script+1]++;
                                break;
                            case 244:
                                int rowTop = (actorLinks[script+5] >> 3 & 0x1FFF) + messageData[actorLinks[script+1]++] - this.columnCount;
                                int rowBottom = rowTop + (messageData[actorLinks[script+1]++] & 0xFF);
                                // The threshold byte is offset by 200, so it covers 200 to 455 of
                                // dataOffset >> 3.
                                int minOffset = (messageData[actorLinks[script+1]++] & 0xFF) + 200;

                                if (dataOffset >> 3 >= minOffset && playerY >= rowTop && playerY <= rowBottom) {
                                    actorLinks[script+1]++;
                                    actorLinks[script+17] = 1;
                                } else actorLinks[script+1] += messageData[actorLinks[script+1]];
                                break;
                            case 245:
                                int aboveY = (actorLinks[script+5] >> 3 & 0x1FFF) + messageData[actorLinks[script+1]++] - this.columnCount;
                                if (playerY <= aboveY) {
                                    actorLinks[script+1]++;
                                    actorLinks[script+17] = 1;
                                } else actorLinks[script+1] += messageData[actorLinks[script+1]];
                                break;
                            case 246:
                                int belowY = (actorLinks[script+5] >> 3 & 0x1FFF) + messageData[actorLinks[script+1]++] - this.columnCount;
                                if (playerY >= belowY) {
                                    actorLinks[script+1]++;
                                    actorLinks[script+17] = 1;
                                } else actorLinks[script+1] += messageData[actorLinks[script+1]];
                        }
                        opcode = messageData[actorLinks[script+1]++] & 0xFF;
                    }

                    // Spawn path. shapeWidth and shapeHeight are the size of the [12] shape, so an
                    // item overlapping the edge still counts as in view.
                    if (opcode < 104) {
                        int shapeWidth = 0;
                        int shapeHeight = 0;
                        short shape = actorLinks[script+12];

                        if (shape != -1) {
                            int shapePtr = this.shapeBase + (shape & 0x3F) * 4;
                            shapeWidth = this.spriteData[shapePtr+2];
                            shapeHeight = this.spriteData[shapePtr+3] & 0x7F;
                        }

                        // Spawns only when x is within 0 to 492 allowing for width. y must also be
                        // no more than [8] before columnCount and no more than halfViewHeight plus
                        // [7] after it, each widened by the height.
                        if ((actorLinks[script+4] >> 3) + shapeWidth >= 0 && (actorLinks[script+4] >> 3) - shapeWidth < 492 && this.columnCount - ((actorLinks[script+5] >> 3 & 0x1FFF) + shapeHeight) <= actorLinks[script+8] && (actorLinks[script+5] >> 3 & 0x1FFF) - shapeHeight - (this.columnCount + this.halfViewHeight) <= actorLinks[script+7]) {
                            // Type records are 7 bytes, so value 5 selects offset 35.
                            int item = allocActiveItem(opcode * 7, actorLinks[script+4], actorLinks[script+5], actorLinks[script+2], spawnLink, script);

                            if (item != -1) {
                                actorLinks[script+16] = (short) item;

                                // Stored plus 1, like the reload at the end of each frame.
                                if (actorLinks[script+9] != -1) activeItems[item+5] = (short) (actorLinks[script+9] + 1);

                                if (spawnFrames != 0) activeItems[item+0] = (short) spawnFrames;

                                // The script waits out the item's life, frames times frame delay.
                                // For example, 3 frames of 4 ticks is 12.
                                actorLinks[script+0] = (short) (activeItems[item+0] * activeItems[item+5]);

                                // [3] is a speed percent, with 100 leaving speed unchanged. For
                                // example, velocity 16 at 50 becomes 8.
                                if (actorLinks[script+3] != 100) {
                                    activeItems[item+8] = (short) (activeItems[item+8] * actorLinks[script+3] / 100);
                                    activeItems[item+9] = (short) (activeItems[item+9] * actorLinks[script+3] / 100);
                                }

                                // Moves the script's position to where the item ends. For example,
                                // 12 ticks at velocity 8 is 96, or 12 units, so the next spawn
                                // continues from there.
                                actorLinks[script+4] += actorLinks[script+0] * activeItems[item+8];
                                actorLinks[script+5] += actorLinks[script+0] * activeItems[item+9];
                            }
                        }
                    }
                    }
                }
            }

            script += 18;
        }
    }
}
