package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for every screen of the game: the intro pages, menus, score tables, name entry and the
 * scrolling board. Each render call draws only the screen selected by gameState and menuState.
 */
public class GameScreen
extends GameCanvas
implements Runnable {
    private byte[] keySequences;
    private byte[] iconCells;
    private byte[] menuItemData;
    private byte[] dataBlock02;
    private String[] strings = StringTable.texts;
    private int lineHeight2;
    private int introDuration = 120;
    private short lineCountHigh = (short)2;
    private short cursorRow = (short)9;
    private short cursorCol = (short)9;
    private byte[] levelRaw;
    private final byte[] iconIndices = new byte[]{67, 68, 69, 70, 71, 72, 73};
    private final byte[] collisionSteps = new byte[]{2, 9, -2, 10, -4, 11, -8, 11, -9, 11, -12, 11, -13, 11};
    private int blinkTick;
    private volatile boolean introDone;
    private volatile boolean paused = false;
    private Image[] tileImages;
    private String versionString = "1.0.0";
    private volatile int gameState;
    private int cursorIndex;
    private boolean gameStarted;
    private int cameraX;
    private int cameraY;
    private int pose;
    private int bonusPoints;
    private int animFrame;
    private int selectedIndex;
    private int charSpacing;
    private boolean busy;
    private byte[] levelData2;
    private byte[] bonusData;
    private short[] keyStates;
    private int keyMatchIndex;
    private int keyStep;
    private boolean initialized;
    private int pageIndexOld;
    private short queueHead = 0;
    private short queueTail;
    private Image spriteSheet;
    private byte[] spriteData2;
    private short[] spriteList;
    private short[] queueCounts;
    private int currentOwner;
    private short[] menuIndices;
    private volatile int menuState;
    private int prevMenuState;
    private int cursorRow2;
    private int menuCursor;
    private int hudY;
    private int gameState2;
    private int entryDuration;
    private int coinsCollected;
    private int boardCursorX;
    private int boardCursorY;
    private int bonusCount;
    private int alphabetIndex;
    private boolean bonusRound;
    private Font titleFont;
    private Font bodyFont;
    private Font bigFont;
    private char[] charBuf;
    private char[] cellChars;
    private int charCount;
    private boolean exitRequested;
    private boolean drawLevel;
    private int introTimer;
    private final byte[] tileSet = new byte[]{66, 65};
    private final short[] iconIds = new short[]{13, 14, 15};
    private final short[] spriteIds = new short[]{43, 44, 45};
    /**
     * Pairs of (first index into spriteList, entry count) for the five sprite layers. Each entry
     * takes four shorts, so each start is the previous start plus four times its count, e.g. 20 +
     * 60 * 4 = 260.
     */
    private final short[] layerOffsets = new short[]{0, 5, 20, 60, 260, 15, 320, 15, 380, 5};
    private byte[] progressPercents = new byte[]{10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 100, 0};
    private int rowsVisible;
    private int columnCount;
    private int panelTop;
    private int errorCount;
    private int lastKey2;
    private byte[] bitmapBytes;
    private int dataOffset;
    private int fadeStep;
    private int frameIndex;
    private int phaseIndex;
    private byte bitMode;
    private int maxScore;
    private int screenWidth = this.getWidth();
    private int canvasHeight = this.getHeight();
    private int clipLeft = 0;
    /**
     * The board sits below the top HUD strip and spans the full width.
     */
    private int boardTop = hudTop;
    private int boardWidth = this.screenWidth;
    /**
     * Board height: the canvas height minus the three HUD strips. drawTiles and drawSprites clip
     * to it.
     */
    private int baseX = this.canvasHeight - (hudTop + hudMid + hudBottom);
    private int tileOffsetX = 162;
    private Graphics graphics2;
    private int flashTimer;
    private byte[] iconLookup = new byte[]{26, 25};

    /**
     * Clears both sequence flags and the initialized latch, so the next completed key sequence
     * switches to menu state 21 again.
     */
    private void resetState3() {
        for (int i = 0; i < 2; ++i) {
            this.keyStates[i] = 0;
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
                this.keyStates[this.keyMatchIndex] = (short)(this.keyStates[this.keyMatchIndex] ^ 1);
                this.keyStep = 0;
                // Only switching a flag on has side effects. The first flag set since the last
                // reset remembers the previous menu state and opens state 21.
                if (this.keyStates[this.keyMatchIndex] == 1) {
                    if (!this.initialized) {
                        this.initialized = true;
                        this.prevMenuState = this.menuState;
                        this.menuState = 21;
                    }
                    if (this.keyMatchIndex == 1) {
                        this.bonusData[1] = 10;
                        this.drawLevel = true;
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
        int src = this.levelData2[3] * 46;
        int dst = 0;
        for (int row = 0; row < 23; ++row) {
            this.bitmapBytes[dst + 2] = this.levelRaw[src + 0];
            this.writeValue(this.bitmapBytes, dst + 5, -1);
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
     * row order from bonusData[10] on, so bonusData must hold one value per such row.
     */
    private void applyBonusTiles() {
        int src = this.levelData2[3] * 46;
        int dst0 = 0;
        int idx = 0;
        for (int row = 0; row < 23; ++row) {
            if (this.levelRaw[src + 1] != 3 && this.levelRaw[src + 1] != -1) {
                this.bitmapBytes[dst0 + 3] = this.bonusData[10 + idx++];
            }
            src += 2;
            dst0 += 11;
        }
    }

    /**
     * Uses the same row filter as applyBonusTiles, but stores the fixed value 2.
     */
    private void markTiles() {
        int src = this.levelData2[3] * 46;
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
     * spriteList entries are four shorts: an offset into spriteData2, x (stored 36 px to the
     * right), y and an owner value. At that offset, spriteData2 holds a signed box (dx, dy, w, h)
     * followed by two big-endian 16-bit sheet offsets.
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
                    int x1 = x0 + this.spriteData2[src];
                    ++src;
                    int y0 = yPos + this.spriteData2[src];
                    ++src;
                    int x2 = x1 + this.spriteData2[src];
                    ++src;
                    int y1 = y0 + this.spriteData2[src];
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
                        g.drawImage(this.spriteSheet, x0 + ((this.spriteData2[src++] << 8) + (this.spriteData2[src++] & 0xFF)), yPos + ((this.spriteData2[src++] << 8) + (this.spriteData2[src++] & 0xFF)), 20);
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
        int clipX = this.graphics2.getClipX();
        int clipY = this.graphics2.getClipY();
        int clipWidth = this.graphics2.getClipWidth();
        int clipHeight = this.graphics2.getClipHeight();
        int startIndex = (this.spriteData2[index + 0] << 8) + (this.spriteData2[index + 1] & 0xFF) + row * this.spriteData2[index + 3] * 2 + col * this.spriteData2[index + 2] * 2;
        int i = this.spriteData2[index + 2] - 1;
        while (i >= 0) {
            int ptr = (this.spriteData2[startIndex++] << 8) + (this.spriteData2[startIndex++] & 0xFF);
            this.graphics2.setClip(px + this.spriteData2[ptr++], py + this.spriteData2[ptr++], this.spriteData2[ptr++], this.spriteData2[ptr++]);
            this.graphics2.drawImage(this.spriteSheet, px + ((this.spriteData2[ptr++] << 8) + (this.spriteData2[ptr++] & 0xFF)), py + ((this.spriteData2[ptr++] << 8) + (this.spriteData2[ptr++] & 0xFF)), 20);
            --i;
        }
        this.graphics2.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public void render(Graphics graphics) {
        if (!this.paused) {
            try {
                graphics.setFont(this.bodyFont);
                // The helper methods draw through graphics2, so it must be set before any of them
                // runs.
                this.graphics2 = graphics;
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
                    // levelData2 holds one 81-byte block per level, selected by levelData2[3].
                    this.drawCenteredText(this.iconIndices[this.levelData2[4 + this.levelData2[3] * 81]], this.canvasHeight * 45 / 100);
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
                        int top = (this.canvasHeight - this.lineHeight2 * 2 - (this.bigFont.getHeight() + 4)) / 2;
                        graphics.drawString(StringTable.credits[0], this.screenWidth >> 1, top, 17);
                        graphics.setFont(this.bigFont);
                        graphics.drawString(StringTable.credits[1], this.screenWidth >> 1, top + this.lineHeight2, 17);
                        graphics.setFont(this.titleFont);
                        graphics.drawString(StringTable.credits[2], this.screenWidth >> 1, top + this.lineHeight2 + this.bigFont.getHeight() + 4, 17);
                    } else if (this.introTimer > this.introDuration / 2) {
                        int top = (this.canvasHeight - this.lineHeight2 * this.lineCountHigh) / 2;
                        for (int i = 0; i < this.lineCountHigh; ++i) {
                            graphics.drawString(StringTable.presentedBy[i], this.screenWidth >> 1, top + i * this.lineHeight2, 17);
                        }
                    } else if (this.introTimer > this.introDuration * 1 / 4) {
                        int top = (this.canvasHeight - this.lineHeight2 * this.cursorRow) / 2;
                        for (int i = 0; i < this.cursorRow; ++i) {
                            graphics.drawString(StringTable.legal[i], this.screenWidth >> 1, top + i * this.lineHeight2, 17);
                        }
                    } else if (this.introTimer > 0) {
                        int top = (this.canvasHeight - this.lineHeight2 * this.cursorCol) / 2;
                        for (int i = 0; i < this.cursorCol; ++i) {
                            graphics.drawString(StringTable.licenseText[i], this.screenWidth >> 1, top + i * this.lineHeight2, 17);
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
     * left label, item count, first iconCells index and vertical centre in percent. States 10 and
     * up use dataBlock02, 4 bytes per state: title, title height in percent, right label and left
     * label.
     */
    private void drawMenu(Graphics g) {
        this.selectFont();
        if (this.menuState < 10) {
            int panelTop = this.canvasHeight * 27 / 100;
            if (this.menuState == 0) {
            }
            g.setColor(0xFF0000);
            this.drawBottomRightLabel(this.menuItemData[this.menuState * 6 + 1] & 0xFF);
            this.drawBottomLeftLabel(this.menuItemData[this.menuState * 6 + 2] & 0xFF);
            g.setColor(0xFFFFFF);
            if (this.menuState == 7) {
                // A gameState2 of 255 means there is no second text line, so the label moves up
                // one row.
                if (this.gameState2 == 255) {
                    this.drawCenteredText(this.hudY, panelTop);
                    this.drawOptionalLabel(this.menuItemData[this.menuState * 6 + 0] & 0xFF, panelTop + 18);
                } else {
                    this.drawCenteredText(this.hudY, panelTop);
                    this.drawCenteredText(this.gameState2, panelTop + 18);
                    this.drawOptionalLabel(this.menuItemData[this.menuState * 6 + 0] & 0xFF, panelTop + 18 + 18);
                }
            } else if (this.menuState == 1) {
                this.drawCenteredText(this.spriteIds[this.levelData2[3]], this.canvasHeight * 12 / 100);
            } else {
                this.drawOptionalLabel(this.menuItemData[this.menuState * 6 + 0] & 0xFF, panelTop);
            }
            if (this.menuState == 2 || this.menuState == 3) {
                this.drawCenteredText(this.iconIds[this.levelData2[3]], this.canvasHeight * 75 / 100);
            }
            int menuCount = this.menuItemData[this.menuState * 6 + 3] & 0xFF;
            byte config = this.menuItemData[this.menuState * 6 + 5];
            short selected = this.menuIndices[this.menuState * 1 + 0];
            // The list is centred around config percent of the height. Integer division means 3
            // items start 15 px above that point, not 22.
            int y = this.canvasHeight * config / 100 - menuCount / 2 * 15;
            int selectedRow = 0;
            int i = 0;
            while (i < menuCount) {
                int strIndex = this.iconCells[selectedRow + (this.menuItemData[this.menuState * 6 + 4] & 0xFF)] & 0xFF;
                // An iconCells entry of 0 means the text depends on the current settings and comes
                // from pickIcon.
                if (strIndex == 0) {
                    strIndex = this.pickIcon(this.menuState, selectedRow);
                }
                int color = 0xFFFFFF;
                if (selectedRow == selected) {
                    color = 0xFF0000;
                }
                g.setColor(color);
                byte indent = 0;
                if (this.menuState == 1 && selectedRow == 0 || this.menuState == 3 && selectedRow == 0) {
                    indent = this.iconIndices[this.levelData2[4 + this.levelData2[3] * 81]];
                }
                int lines = this.drawWrappedText(strIndex, indent, 0, y - 5, 19);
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
            this.drawBottomRightLabel(this.dataBlock02[(this.menuState - 10) * 4 + 2] & 0xFF);
            this.drawBottomLeftLabel(this.dataBlock02[(this.menuState - 10) * 4 + 3] & 0xFF);
            g.setColor(0xFF0000);
            this.drawOptionalLabel(this.dataBlock02[(this.menuState - 10) * 4 + 0] & 0xFF, this.canvasHeight * this.dataBlock02[(this.menuState - 10) * 4 + 1] / 100 - 10);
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
    private void selectFont() {
        if (this.menuState != 10) {
            if (this.menuState == 19 || this.menuState == 1 || this.menuState == 15 || this.menuState == 13 || this.menuState == 16 || this.menuState == 12 || this.menuState == 20 || this.menuState == 17 || this.menuState == 18) {
                this.clearScreen();
            } else {
                this.drawTitleScreen();
            }
        }
    }

    /**
     * Returns 0 for any menu or item not listed. levelData2[0] and levelData2[2] must each be 0 or
     * 1, since each indexes a two-entry table.
     */
    private int pickIcon(int menuIdx, int item) {
        byte icon = 0;
        if (menuIdx == 6 && item == 0 || menuIdx == 9 && item == 0 || menuIdx == 5 && item == 0) {
            icon = this.iconLookup[this.levelData2[0]];
        }
        if (menuIdx == 6 && item == 1 || menuIdx == 9 && item == 1 || menuIdx == 5 && item == 1) {
            icon = this.tileSet[this.levelData2[2]];
        }
        return icon;
    }

    private void drawScoreScreen() {
        this.graphics2.setColor(0xFFFFFF);
        int y2 = this.canvasHeight * 40 / 100;
        this.drawCenteredText(30, y2);
        y2 += 13;
        // Centres a field six glyphs wide, measured with the first character of strings[2].
        int x1 = (this.screenWidth - this.bodyFont.substringWidth(this.strings[2], 0, 1) * 6) / 2;
        // bonusData[2..5] form a big-endian 32-bit value. Only the top byte keeps its sign.
        this.drawNumber6(x1, y2 + 5, (this.bonusData[2] << 24) + ((this.bonusData[3] & 0xFF) << 16) + ((this.bonusData[4] & 0xFF) << 8) + (this.bonusData[5] & 0xFF));
        y2 = this.canvasHeight * 65 / 100;
        this.drawCenteredText(12, y2);
        y2 += 13;
        x1 = (this.screenWidth - this.bodyFont.substringWidth(this.strings[2], 0, 1) * 6) / 2;
        this.drawNumber6(x1, y2 + 5, this.readMapInt(this.levelData2[3], 0));
    }

    private void drawInfoScreen() {
        int y2;
        this.graphics2.setColor(0xFFFFFF);
        int y = this.canvasHeight * 23 / 100;
        this.drawCenteredText(this.spriteIds[this.levelData2[3]], y);
        y += 7;
        y += 13;
        this.drawCenteredText(21, y);
        y += 7;
        y2 = this.canvasHeight * 46 / 100;
        this.drawCenteredText(30, y2);
        y2 += 7;
        y2 += 13;
        int x1 = (this.screenWidth - this.bodyFont.substringWidth(this.strings[2], 0, 1) * 6) / 2;
        this.drawNumber6(x1, y2, (this.bonusData[2] << 24) + ((this.bonusData[3] & 0xFF) << 16) + ((this.bonusData[4] & 0xFF) << 8) + (this.bonusData[5] & 0xFF));
        y2 = this.canvasHeight * 69 / 100;
        this.drawCenteredText(12, y2);
        y2 += 7;
        y2 += 13;
        x1 = (this.screenWidth - this.bodyFont.substringWidth(this.strings[2], 0, 1) * 6) / 2;
        this.drawNumber6(x1, y2, this.readMapInt(this.levelData2[3], 0));
    }

    private void drawGrid() {
        this.graphics2.setColor(0xFFFFFF);
        int y = this.canvasHeight * 17 / 100 - 10;
        int i = 0;
        while (i < 8) {
            // Each of the 8 rows is labelled with character i + 1 of strings[2], so that string
            // needs at least 9 characters.
            this.graphics2.drawSubstring(this.strings[2], i + 1, 1, this.screenWidth * 9 / 100 + 20, y, 20);
            this.drawNumber6(this.screenWidth * 18 / 100 + 20, y, this.readMapInt(this.selectedIndex, i));
            this.readMapChars(this.selectedIndex, i, this.cellChars);
            this.drawLetters(this.cellChars, this.screenWidth * 58 / 100 + 10, y, i);
            y += 19;
            ++i;
        }
        this.drawCenteredText(this.iconIds[this.selectedIndex], this.canvasHeight * 82 / 100 + 10);
    }

    private void drawLetters(char[] chars, int x, int y, int alpIdx) {
        int spacing = this.charSpacing + 0;
        int k = 0;
        while (k < 6) {
            // Each character is centred on its own slot, k * spacing from x.
            this.graphics2.drawChars(chars, k, 1, x + k * spacing - this.bodyFont.charsWidth(chars, k, 1) / 2, y, 20);
            ++k;
        }
    }

    private void drawMainMenu() {
        this.graphics2.setColor(0xFFFFFF);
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
        this.graphics2.setColor(0xFFFFFF);
        this.drawCenteredText(this.coinsCollected, this.canvasHeight * 50 / 100);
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
        this.graphics2.setColor(0xFFFFFF);
        int k = y1 + 2;
        int nameLength = 6;
        int i = 0;
        while (i < 5) {
            int j = 0;
            while (j < 8) {
                this.graphics2.drawSubstring(this.strings[48 + this.alphabetIndex], item, 1, x0 + j * cellW - this.bodyFont.substringWidth(this.strings[48 + this.alphabetIndex], item, 1) / 2, y0 + i * k, 20);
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
            this.graphics2.drawChars(this.cellChars, c, 1, x1 + c * spacing - this.bodyFont.charsWidth(this.cellChars, c, 1) / 2, y2, 20);
        }
    }

}
