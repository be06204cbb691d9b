package unnamed;

import PB.Paperboy;

// Menu and name-entry key handling, level tile drawing helpers, and the settings and
// high-score storage they use.
public class GameScreen extends GameCanvas implements Runnable {

    private String[] labels;

    private volatile int gameState;
    private int frameDelay = 8;

    private int stateTimer;
    private int coinsCollected;
    private int entryDuration;

    private int score;
    private int bonusCount;
    private int levelTimer;
    private int levelCount;
    private int levelMask;
    private int bonusTimer;
    private int errorCount;

    private int pageCount;
    private int pageIndex;

    private boolean busy;
    private boolean gameStarted;
    private boolean initialized;
    private boolean exitRequested;
    private boolean listDirty;

    private int bounceActive;

    private int dirX;
    private int dirY;

    private int countdown;
    private int delta;

    private int frameIndex;
    private int phaseIndex;
    private int flashTimer;
    private int cursorIndex;
    private int selectedIndex;
    private int savedDirX;
    private int savedDirY;
    private int hudTop = 15;

    private volatile int menuState;
    private int prevMenuState;
    private int menuCursor;
    private int pageIndexOld;

    private int hudY;
    private int gameState2;

    private int confirmTitle;
    private int cursorRow2;
    private int nextOnCancel;

    private int boardCursorX;
    private int boardCursorY;

    private int alphabetIndex;

    private int charCount;

    private Paperboy host;

    private byte[] menuItemData;
    private short[] menuIndices;

    private String[] strings = StringTable.texts;
    private char[] charBuffer;
    private char[] charBuf;
    private char[] cellChars;
    private byte[] tileFlags;
    private byte[] rowAttributes;
    private byte[] bonusData;
    private byte[] cellData;
    private byte[] levelData2;

    private byte bitMode;
    private byte optionB;
    private byte optionC;

    private int fadeStep;
    private int ammoCount;
    private int dataOffset;
    private int frameCounter;
    private int lastColumn;

    private final byte[] iconIndices = {67, 68, 69, 70, 71, 72, 73};
    private final byte[] bonusTable  = {-128, -105, 108};

    private final int[] scoreTable = {4900, 4800, 4700, 4600, 4425, 4400, 4300, 4200, 9900, 9800, 9700, 9600, 9425, 9400, 9300, 9200, 14900, 14800, 14700, 14600, 14500, 14400, 14300, 14200};

    private final byte[] codeTable = {1, 0, 0, 2};

    private final byte[] codeTable2 = {0, 0, 1, 2};

    private final byte[] collisionSteps = {2, 9, -2, 10, -4, 11, -8, 11, -9, 11, -12, 11, -13, 11};

    private final byte[] crouchBoundRight = {0, 0, 0, 66, -113, -36, -14};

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
                if ((modeByte & (1 << levelData2[4 + levelData2[3] * 81])) != 0) {
                    if (tile < 251) {
                        if (pass == 1) {
                            // Position is (column - 1) * 32 by row * 32. For example, column byte
                            // 0x83 gives x = 64. Sprites are allocated only on pass 1.
                            allocSprite(tile, ((column & 127) - 1) * 4 << 3, row * 4 << 3);
                        }

                    } else if (tile >= 251 && tile <= 254) {
                        // Tile 254 maps to bonusTable[0], 253 to [1] and 252 to [2].
                        queueEffect(bonusTable[254 - tile] & 0xFF, (column & 127) - 1, row + 1, -1, cellRow, -1);
                    }
                }

            } else if (tile < 251) {
                variant = -1;

                if (mode == 0) variant = modeByte;
                else {
                    int r = rowAttributes[attrBase + 0];
                    int mRot = rowAttributes[attrBase + 1];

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
                        spawnLevelSprites(tile, (column & 127) - 1, row + 1, variant);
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
        // 50, 52, 54 and 56 are the character codes of '2', '4', '6' and '8', and 53 is '5'. A
        // bounce starts only when none is running, with a countdown of 4.
        if (key == 53) {
            if (bounceActive == 0) {
                bounceActive = 1; countdown = 4;
            }
        } else if (key == -3 || key == 52) {
            dirX = 1;
        } else if (key == -4 || key == 54) {
            dirX = -1;
        } else if (key == -1 || key == 50) {
            dirY = 1;
        } else if (key == -2 || key == 56) {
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
        if (key == -3 || key == 52) {
            dirX = 1;
        } else if (key == -4 || key == 54) {
            dirX = -1;
        } else if (key == -1 || key == 50) {
            dirY = 1;
        } else if (key == -2 || key == 56) {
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
        if (key == -4 || key == 54) {
            boardCursorX++;
            if (boardCursorX > 7) boardCursorX = 0;
        } else if (key == -3 || key == 52) {
            boardCursorX--;
            if (boardCursorX < 0) boardCursorX = 7;
        } else if (key == -1 || key == 50) {
            boardCursorY--;
            if (boardCursorY < 0) boardCursorY = 4;
        } else if (key == -2 || key == 56) {
            boardCursorY++;
            if (boardCursorY > 4) boardCursorY = 0;
        }
    }

    // Opens the confirmation screen (state 7), remembering where to go on yes and on no.
    private void pushScreen(int row, int cancel, int title, int yPosition, int help) {

        // menuCursor keeps the calling state. Answering yes in state 7 exits the app only when it
        // was opened from state 0.
        menuCursor = menuState;

        // The short casts keep only the low 16 bits.
        confirmTitle = (short)title;
        cursorRow2 = (short)row;
        nextOnCancel = (short)cancel;

        hudY = yPosition;
        gameState2 = help;

        menuState = 7;
        menuIndices[menuState * 1 + 0] = 0;
    }

    private void loadSettings() {
        bitMode = levelData2[0]; optionB = levelData2[1]; optionC = levelData2[2];
    }

    private void saveSettings() {
        levelData2[0] = (byte)bitMode;
        levelData2[1] = (byte)optionB; levelData2[2] = (byte)optionC;
    }

    private void writeSaveHeader() {
        // Bytes 2..5 are zeroed here, and states 11 and 12 read them back as a big-endian score.
        // Bytes 6..9 get the current slot's top score.
        bonusData[0] = 2; bonusData[1] = 10;
        writeInt(bonusData, 2, 0);

        writeInt(bonusData, 6, readMapInt(levelData2[3], 0));
    }

    private void writeSlot(int slot, int index, int value) {
        writeInt(levelData2, 5 + slot * 81 + index * 4, value);
    }

    private void writeSlotName(int slot, int index, char[] chars) {
        // Each slot record is 81 bytes starting at offset 4. It holds one flag byte, then eight
        // 4-byte scores at 5..36, then eight 6-byte names at 37..84 (1 + 32 + 48 = 81). For
        // example, name 2 of slot 1 starts at 37 + 81 + 12 = 130.
        int base = 0 + 4 + 33 + slot * 81 + index * 6;
        for (int i = 0; i < 6; i++) levelData2[base + i] = (byte)chars[i];
    }

    private void copySlot(int slot, int index) {
        int base = 0 + 4 + 33 + slot * 81 + index * 6;
        // Copies the name at index to index + 1, which is 6 bytes further on.
        for (int i = 0; i < 6; i++) levelData2[base + 6 + i] = levelData2[base + i];
    }

    /**
     * Expects the eight scores in descending order. The strict comparison places a tie below the
     * existing entry. A score no higher than all eight returns false and leaves phaseIndex
     * untouched.
     */
    private boolean findSlotForScore(int score) {
        for (int i = 0; i < 8; i++) {
            int k = readMapInt(levelData2[3], i);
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
                int k = readMapInt(levelData2[3], j);
                writeSlot(levelData2[3], j + 1, k);
                copySlot(levelData2[3], j);
            }
        }
        writeSlot(levelData2[3], phaseIndex, score);
    }

    private void toggleOption() {
        if (levelData2[2] == 0) {
            levelData2[2] = (byte)1;
        } else {
            levelData2[2] = (byte)0;
        }
        // Flipping the option also clears bonusTimer and pageIndexOld.
        int j = (short)0; bonusTimer = j; int k = (short)0; pageIndexOld = k;
    }

    private void adjustOption(int key) {
        if (key == -4 || key == 54) {
            // Settings byte 0 wraps within 0..1.
            levelData2[0]++;
            if (levelData2[0] > 1) {
                levelData2[0] = 0;
            }
        } else if (key == -3 || key == 52) {
            levelData2[0]--;
            if (levelData2[0] < 0) {
                levelData2[0] = 1;
            }
        }
    }

    private void handleInput(int key) {
        if (menuState < 10) {
            if (key == -1 || key == 50) {
                // Each menu has 6 bytes in menuItemData, and byte 3 is its item count. The cursor
                // wraps at both ends. With a count of 0, up stores -1.
                int j = menuIndices[menuState * 1 + 0] - 1;
                if (j < 0) {
                    j = (menuItemData[menuState * 6 + 3] & 0xFF) - 1;
                }
                menuIndices[menuState * 1 + 0] = (short)j;
            } else if (key == -2 || key == 56) {
                int j = menuIndices[menuState * 1 + 0] + 1;
                if (j > (menuItemData[menuState * 6 + 3] & 0xFF) - 1) {
                    j = 0;
                }
                menuIndices[menuState * 1 + 0] = (short)j;
            } else {
                short j = menuIndices[menuState * 1 + 0];
                if (!isSelectKey(key)) {
                    if (isBackKey(key)) {
                        if (menuState == 2 || menuState == 3 || menuState == 8) {
                            int k = (short)0; menuState = k;
                        } else if (menuState == 4) {
                            // Back in the pause menu leaves play through gameState 3 with
                            // exitRequested set.
                            int k = (short)3; gameState = k;
                            boolean flag = false; gameStarted = flag;

                            boolean h = true; exitRequested = h;
                        } else if (menuState == 6 || menuState == 9 || menuState == 5) {

                            // Settings are written back before leaving. State 5 returns to the
                            // pause menu (state 4), and the others return to state 8.
                            saveSettings();
                            int k;
                            if (menuState == 5) {
                                k = (short)4;
                                menuState = k;
                            } else {
                                k = (short)8;
                                menuState = k;
                            }
                        } else if (menuState == 7) {
                            int k = (short)nextOnCancel; menuState = k;
                        }
                    } else if (key == -4 || key == 54 || key == -3 || key == 52) {
                        if (menuState == 2 || menuState == 3) {

                            if (key == -4 || key == 54) {
                                // The saved slot cycles 0..2. State 3 is shown when the slot's
                                // flag byte is nonzero; otherwise state 2 is shown with the cursor
                                // reset.
                                levelData2[3] = (byte)(levelData2[3] + 1);
                                if (levelData2[3] > 2) {
                                    levelData2[3] = 0;
                                }
                            } else if (key == -3 || key == 52) {
                                levelData2[3] = (byte)(levelData2[3] - 1);
                                if (levelData2[3] < 0) {
                                    levelData2[3] = 2;
                                }
                            }
                            int k = (short)3; menuState = k;
                            int w2 = (short)levelData2[4 + levelData2[3] * 81]; int w = w2;
                            if (w == 0) {
                                k = (short)2;
                                menuState = k;
                                menuIndices[menuState * 1 + 0] = 0;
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
                            int k = (short)3; menuState = k;
                            int w2 = (short)levelData2[4 + levelData2[3] * 81]; int w = w2;
                            if (w == 0) {
                                k = (short)2;
                                menuState = k;
                            }
                        } else if (j == 1) {
                            phaseIndex = (short)0; selectedIndex = (short)0;
                            int k = (short)13; menuState = k;
                        } else if (j == 3) {
                            int k;
                            pageIndex = (short)0; listDirty = true;
                            String[] lines = new String[80];
                            int count = wrapText(strings[101], lines, 80);
                            labels = new String[count];
                            for (int index = 0; index < count; index++) labels[index] = lines[index];
                            // Pages hold frameDelay lines. With 8 lines per page, 16 lines give 3
                            // pages, and both 7 and 0 lines give 1.
                            pageCount = (labels.length + frameDelay) / frameDelay;
                            charCount = 101;
                            k = (short)20;
                            menuState = k;
                        } else if (j == 2) {
                            int k = (short)8;
                            menuState = k;
                            menuIndices[menuState * 1 + 0] = 0;
                        } else if (j == 4) {
                            pushScreen(0, 0, j, 40, 255);
                        }
                    } else if (menuState == 1) {

                        if (j == 0) {
                            readLevel(); applyBonusTiles();
                            expandTiles();
                            int k = (short)2; gameState = k;
                            int h = (short)0;
                            cursorIndex = h; busy = false;
                        } else if (j == 1) {
                            int k = (short)0; menuState = k;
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
                            levelData2[4 + levelData2[3] * 81] = 0;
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
                            menuIndices[menuState * 1 + 0] = 0;
                        }
                    } else if (menuState == 6 || menuState == 9 || menuState == 5) {
                        // Configuration menu

                        if ((menuState == 9) && j == 2) {

                            resetState3();
                            int q = 6;
                            menuState = q;
                        } else {
                            saveConfig();

                            resetTimer();
                            coinsCollected = 32;

                            // entryDuration holds the state that state 14 returns to: 4 when
                            // opened from state 5, and 8 otherwise.
                            entryDuration = 8;
                            if (menuState == 5) {
                                entryDuration = 4;
                            }
                            menuState = 14;
                        }
                    } else if (menuState == 7) {

                        // Item 0 is yes and item 1 is no.
                        if (j == 0) {
                            if (menuCursor == 0) {
                                host.exit();
                            } else {
                                int k = (short)cursorRow2; menuState = k;
                            }
                        } else if (j == 1) {
                            int k = (short)nextOnCancel; menuState = k;
                        }
                    } else if (menuState == 8) {

                        String[] lines; int count;
                        int k;
                        pageIndex = (short)0; listDirty = true;
                        if (j == 0) {
                            lines = new String[80];
                            count = wrapText(strings[95], lines, 80);
                            labels = new String[count];
                            for (int index = 0; index < count; index++) labels[index] = lines[index];
                            pageCount = (labels.length + frameDelay) / frameDelay;
                            charCount = 95;
                            k = (short)17;
                            menuState = k;
                        } else if (j == 1) {
                            lines = new String[80];
                            count = wrapText(strings[99], lines, 80);
                            labels = new String[count];
                            for (int index = 0; index < count; index++) labels[index] = lines[index];
                            pageCount = (labels.length + frameDelay) / frameDelay;
                            charCount = 99;
                            k = (short)18;
                            menuState = k;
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

                int k = (short)entryDuration;
                menuState = k;
            }
        } else if (menuState == 11 || menuState == 12) {


            if (isSelectKey(key)) {

                // A finished game clears the slot's flag, so the slot no longer offers continuing.
                levelData2[4 + levelData2[3] * 81] = 0;
                writeScores();
                int k = (short)0;
                menuState = k;

                if (!initialized) {
                    // The score is read from bonusData bytes 2..5, big-endian. The whole
                    // high-score check is skipped while initialized is set.
                    int w2 = (bonusData[2] << 24) + ((bonusData[3] & 0xFF) << 16) +
                            ((bonusData[4] & 0xFF) << 8) + (bonusData[5] & 0xFF);
                    if (findSlotForScore(w2)) {
                        int w = (bonusData[2] << 24) + ((bonusData[3] & 0xFF) << 16) +
                                ((bonusData[4] & 0xFF) << 8) + (bonusData[5] & 0xFF);
                        insertScore(w);
                        resetNameCursor();

                        k = (short)15;
                        menuState = k;
                    }
                }

                if (menuState == 0) {
                }
            }
        } else if (menuState == 13 || menuState == 16) {


            if (isSelectKey(key)) {

                int k = (short)0; menuState = k;
                // Returns to the main menu with the cursor on item 1, the entry that opens this
                // screen.
                menuIndices[menuState * 1 + 0] = 1;
            } else if (key == -4 || key == 54) {

                // Chooses which slot's table is shown, cycling 0..2.
                selectedIndex = (short)(selectedIndex + 1);
                if (selectedIndex > 2) selectedIndex = (short)0;
            } else if (key == -3 || key == 52) {

                selectedIndex = (short)(selectedIndex - 1);
                if (selectedIndex < 0) selectedIndex = (short)2;
            }
        } else if (menuState == 20 || menuState == 17 || menuState == 18) {

            if (isBackKey(key)) {
                if (menuState == 20) {

                    menuState = 0;
                } else {

                    int k = (short)8; menuState = k;
                }
            } else if (key == -4 || key == 54) {

                if (pageIndex < pageCount - 1) {
                    pageIndex++;
                    listDirty = true;
                }
            } else if (key == -3 || key == 52) {

                if (pageIndex > 0) {
                    pageIndex--;
                    listDirty = true;
                }
            }
        } else if (menuState == 21) {

            if (isBackKey(key)) {

                // Returns to the state that opened this screen, with state 6 replaced by 9.
                int k = (short)prevMenuState;
                menuState = k;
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
                    int w2 = (short)(alphabetIndex + 1); int w = w2;
                    if (w > 1) w = 0;
                    alphabetIndex = (short)w;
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
                writeSlotName(levelData2[3], phaseIndex, charBuffer);
                writeScores();
                selectedIndex = (short)(0 + levelData2[3]);

                int k = (short)16;
                menuState = k;
            } else moveNameCursor(key);

        }
        // Every key, except those handled in state 21, also reaches handleKey after the state
        // changes above.
        if (menuState != 21) handleKey(key);
    }

}
