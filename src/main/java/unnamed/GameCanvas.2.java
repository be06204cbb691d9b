package unnamed;
import java.util.Random;

/**
 * Runs per-tick item movement, collision and the byte-coded spawn scripts. Item slots in
 * activeItems are 11 shorts each and script slots in actorLinks are 18 shorts each. Positions in
 * both are stored times 8, so ">> 3" gives map units.
 */
public class GameCanvas extends BaseCanvas implements Runnable {

    /**
     * Per-formIndex amounts that shrink the hit box of a type-126 item. They are scaled by
     * attackStrength or crouchScale as a percent and then divided by 8.
     */
    private final byte[] shakeX = {85, 50, 0, 0, 0, 0, 0};
    private final byte[] shakeY = {0, 0, 0, 30, 65, 100, 110};
    private final byte[] shakeZ = {60, 90, 105, 120, 120, 105, 75};

    private final byte[] hitOffsets = {
       2,  9,
      -2, 10,
      -4, 11,
      -8, 11,
      -9, 11,
      -12, 11,
      -13, 11
    };

    /**
     * (dx, dy) pairs indexed by formIndex * 2, giving the player's first test point.
     */
    private final byte[] bounceOffsets = {
      12,  6,
      11,  3,
       9,  1,
       6, -2,
       3, -5,
       0, -6,
      -3, -5
    };

    private Random random;

    private int cameraX;
    private int cameraY;

    private int formIndex;

    private int inputMode;
    private byte[] levelData2;
    private byte[] bonusData;
    private int deferredCount;
    private int currentOwner;
    private int gameState2;
    private boolean drawLevel;
    private int mapHeight;
    private int columnCount;
    private int cameraDepth;
    private int panelTop;
    private int errorCount;
    private byte[] bitmapBytes;
    private byte[] cellData;
    private int dataOffset;
    private int fadeStep;
    private int playerX;
    private int playerY;
    private int frameIndex;
    private int attackStrength;
    private int crouchScale;
    private int bonusSprite;
    private int ammoCount;
    private int activeItem;
    private byte[] spriteData;
    private short[] activeItems;
    private int shapeBase;
    private int shapeBaseAlt;
    private short[] actors;
    private byte[] messageData;
    private short[] actorLinks;
    private int halfViewHeight = viewUnit * 4 / 2;
    private final byte[] bonusTable = {-128, -105, 108};

    private int flashTimer;

    /**
     * Walks all 35 item slots. It draws each live item, tests its script's shapes against the
     * player and against type-0 items, then advances it. In [0], a value above -1 is live, -1 is
     * free, and -2 is drawn once more and then freed.
     */
    private void updateActors() {
        // There are two test points: the form-dependent one and a fixed one 8 units above the
        // player. A hit on either counts.
        int n = playerX + bounceOffsets[formIndex << 1];
        int n2 = playerY - bounceOffsets[(formIndex << 1) + 1];
        int n3 = playerX + 0;
        int n4 = playerY - 8;

        int actorOffset = 0;

        for (int i = 34; i >= 0; i--) {

            if (activeItems[actorOffset+0] > -1) {
                short n7 = activeItems[actorOffset+1];

                // Screen position is half of y, plus half of x offset by y. "y >> 3 & 0x1FFF"
                // binds as (y >> 3) & 0x1FFF, so only 13 bits of y are position.
                int n8 = (activeItems[actorOffset+7] >> 3 & 0x1FFF) * 2 / 4 - this.cameraY;
                int n9 = (activeItems[actorOffset+6] * 2 / 4 >> 3) - this.cameraX + n8;

                // Map-space position in the same frame as playerX and playerY. All hit tests below
                // use it.
                int n10 = (activeItems[actorOffset+7] >> 3 & 0x1FFF) - this.columnCount;
                int n11 = (activeItems[actorOffset+6] >> 3) - this.mapHeight + n10;

                drawItem(actorOffset, n9, n8);

                if (activeItems[actorOffset+10] != -1) {
                    short n14 = activeItems[actorOffset+10];
                    // [12] is the player-hit shape. -1 disables it, and it is only tested when
                    // inputMode is 1.
                    short n15 = actorLinks[n14+12];

                    if (n15 != -1 && inputMode == 1) {
                        // Shape records are 4 bytes: x offset, y offset, width, and height in the
                        // low 7 bits. The high bit marks a slanted box whose x edges shift by the
                        // test row's distance from n10.
                        int n16 = shapeBase + (n15 & 0x3F) * 4;
                        int n17 = n11 + spriteData[n16+0];
                        int n18 = n10 + spriteData[n16+1];
                        int n19 = n17 + spriteData[n16+2];
                        int n20 = n18 + (spriteData[n16+3] & 0x7F);

                        int n21 = 0;

                        if ((spriteData[n16+3] & 0x80) != 0) {
                            if (n7 == 126) {
                                // The division runs before ">> 3". For example, shakeX 85 at
                                // attackStrength 100 narrows the left edge by 85 >> 3 = 10.
                                n17 -= this.shakeX[this.formIndex] * this.attackStrength / 100 >> 3;
                                n19 += this.shakeY[this.formIndex] * -this.attackStrength / 100 >> 3;
                                n18 -= this.shakeZ[this.formIndex] * this.crouchScale / 100 >> 3;
                            }

                            if (n2 >= n18 && n2 <= n20 && n >= n17 + (n2 - n10) && n <= n19 + (n2 - n10)) n21 = 1;
                            if (n21 == 0 && n4 >= n18 && n4 <= n20 && n3 >= n17 + (n4 - n10) && n3 <= n19 + (n4 - n10)) n21 = 1;

                        } else {

                            if (n >= n17 && n <= n19 && n2 >= n18 && n2 <= n20) n21 = 1;
                            if (n21 == 0 && n3 >= n17 && n3 <= n19 && n4 >= n18 && n4 <= n20) n21 = 1;
                        }
                        if (n21 != 0) {
                            // With the high bit of the shape byte set, touching the item only
                            // collects it while ammoCount is 0; otherwise nothing happens.
                            if ((n15 & 0x80) != 0) {
                                if (this.ammoCount == 0) {
                                    removeItem(actorOffset);
                                    bonusData[1] = 10;
                                    this.drawLevel = true;
                                    fireEvent(1);
                                }
                            } else {
                                this.activeItem = -1;

                                // 255 in [13] means no replacement sprite. The script stores it
                                // from a masked byte, so no other value can reach 255.
                                if (actorLinks[n14+13] != 255) {
                                    removeItem(actorOffset);
                                    allocSprite(actorLinks[n14+13], activeItems[actorOffset+6], activeItems[actorOffset+7]);
                                    triggerSpriteEvent(n14, actorOffset);
                                }

                                // Converts the player's map point back to stored coordinates, the
                                // inverse of the n10/n11 mapping: x = (playerX + mapHeight -
                                // playerY) << 3, y = (playerY + columnCount + 8) << 3.
                                allocActiveItem(35, playerX + this.mapHeight - playerY << 3, playerY + this.columnCount + 8 << 3, 0, 1, -1);

                                this.bonusSprite = 1;

                                startBonus();
                            }
                        }
                    }

                    // [14] is the shape that type-0 items hit. Only the first 10 item slots are
                    // searched for them.
                    short n22 = actorLinks[n14+14];

                    if (n22 != -1) {
                        int n23 = shapeBaseAlt + (n22 & 0x3F) * 4;
                        int n24 = n11 + spriteData[n23+0];
                        int n25 = n10 + spriteData[n23+1];
                        int n26 = n24 + spriteData[n23+2];
                        int n27 = n25 + (spriteData[n23+3] & 0x7F);
                        int n28 = 0;

                        int n30 = 0;

                        if ((spriteData[n23+3] & 0x80) != 0) {
                            for (int j = 9; j >= 0; j--) {

                                if (activeItems[n30+0] > -1 && activeItems[n30+1] == 0) {
                                    int n29 = (activeItems[n30+7] >> 3 & 0x1FFF) - this.columnCount;
                                    int n32 = (activeItems[n30+6] >> 3) - this.mapHeight + n29;
                                    if (n32 >= n24 && n32 <= n26 && n29 >= n25 + (n32 - n11) && n29 <= n27 + (n32 - n11)) {
                                        removeItem(n30);
                                        n28 = 1;
                                        // The break leaves n30 on the removed slot, which the
                                        // allocSprite below reads. Without a hit, n28 stays 0 and
                                        // n30 is not used.
                                        break;
                                    }
                                }

                                n30 += 11;
                            }
                        } else {
                            for (int j = 9; j >= 0; j--) {

                                if (activeItems[n30+0] > -1 && activeItems[n30+1] == 0) {
                                    int n29 = (activeItems[n30+7] >> 3 & 0x1FFF) - this.columnCount;
                                    int n32 = (activeItems[n30+6] >> 3) - this.mapHeight + n29;
                                    if (n32 >= n24 && n32 <= n26 && n29 >= n25 && n29 <= n27) {
                                        removeItem(n30);
                                        n28 = 1;
                                        break;
                                    }
                                }

                                n30 += 11;
                            }
                        }

                        if (n28 != 0) {
                            allocSprite(228, activeItems[n30+6] + 32, activeItems[n30+7]);

                            // Without the high bit, the hit also spawns item 448 at the box centre
                            // and scores. For example, levelData2[3] of 2 passes 750.
                            if ((n22 & 0x80) == 0) {
                                int n33 = (n25 + n27 >> 1) + this.columnCount << 3;
                                int n34 = (n24 + n26 >> 1) + this.mapHeight - (n25 + n27 >> 1) << 3;

                                allocActiveItem(448, n34 + 32, n33, 0, 0, -1);

                                advanceScroll(250 * (levelData2[3] + 1));

                                if (actorLinks[n14+15] != 255) {
                                    removeItem(actorOffset);
                                    allocSprite(actorLinks[n14+15], activeItems[actorOffset+6], activeItems[actorOffset+7]);
                                    triggerSpriteEvent(n14, actorOffset);
                                }
                            }
                        }
                    }

                    triggerHazard(n14, actorOffset);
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
                            if (n7 == 707) {
                                activeItems[actorOffset+6] -= activeItems[actorOffset+8];
                                activeItems[actorOffset+7] -= activeItems[actorOffset+9];

                                drawTiles(264, 0, random.nextInt() & 3, activeItems[actorOffset+6] >> 3, (activeItems[actorOffset+7] >> 3 & 0x1FFF) - 16);
                            }
                        } else {
                            activeItems[actorOffset+4]++;

                            activeItems[actorOffset+5] = (short) (spriteData[n7+4] + 1);
                        }
                    }
                }
            } else if (activeItems[actorOffset+0] == -2) {
                // A -2 slot is freed but drawn one final time.
                activeItems[actorOffset+0] = -1;

                int n38 = (activeItems[actorOffset+7] >> 3 & 0x1FFF) * 2 / 4 - this.cameraY;
                int n39 = (activeItems[actorOffset+6] * 2 / 4 >> 3) - this.cameraX + n38;

                drawItem(actorOffset, n39, n38);
            }

            actorOffset += 11;
        }
    }

    /**
     * Sets flag [17] on every running script whose [6] equals n.
     */
    private void setTriggerFlag(int n, int n2) {
        int actorOffset = 0;

        for (int i = 24; i >= 0; i--) {
            if (actorLinks[actorOffset+0] != -1 && actorLinks[actorOffset+6] == n) {
                actorLinks[actorOffset+17] = (short) n2;
            }

            actorOffset += 18;
        }
    }

    /**
     * Scans 65 nine-short records in actors, starting at offset 135. Returns the offset, not the
     * index, of the first type 1/215 record at cell (n, n2), or -1 when none matches.
     */
    private int findTriggerIndex(int n, int n2) {
        int n4 = 135;

        for (int i = 64; i >= 0; i--) {

            if (actors[n4+0] == 1 && actors[n4+1] == 215 && actors[n4+3] == n && actors[n4+4] == n2) return n4;

            n4 += 9;
        }

        return -1;
    }

    /**
     * Steps every script whose wait in [0] has run out. The slot is set to -1 first, so unless an
     * opcode or a spawn sets a new wait, this loop skips it from then on. Opcode 255 stops the
     * script, and 104 is neither a command nor a spawn.
     */
    private void runScripts() {
        int n = 0;

        for (int i = 24; i >= 0; i--) {
            if(actorLinks[n+0] != -1) {
                actorLinks[n+0]--;
                if (actorLinks[n+0] <= 0) {
                    actorLinks[n+0] = -1;

                    // [1] is the read position in messageData, and every operand read advances it.
                    // Jump offsets are signed bytes counted from the offset byte itself. A branch
                    // not taken steps over that byte with ++.
                    int n2 = messageData[actorLinks[n+1]++] & 0xFF;
                    if (n2 != 255) {

                    int n3 = 0;
                    int n4 = 0;

                    // opcodes above 104 are commands; values below 104 spawn an item
                    while (n2 > 104) {
                        switch (n2) {
                            case 222:
                                actorLinks[n+4] = (short) (this.mapHeight + (playerX - playerY) << 3);
                                break;
                            case 223:
                                fireEvent(0);

                                // Skips an operand byte that this opcode does not use.
                                actorLinks[n+1]++;
                                break;
                            case 224:
                                actorLinks[n+8] += (messageData[actorLinks[n+1]++] & 0xFF) << 3;
                                break;
                            case 225:
                                actorLinks[n+7] += (messageData[actorLinks[n+1]++] & 0xFF) << 3;
                                break;
                            case 227:
                                // Java evaluates arguments left to right, so the first byte is the
                                // id and the second is the value.
                                setTriggerFlag(messageData[actorLinks[n+1]++] & 0xFF, messageData[actorLinks[n+1]++]);
                                break;
                            case 234:
                                actorLinks[n+10] = (short) ((messageData[actorLinks[n+1]++] & 0xFF) + 100);
                                break;
                            case 235:
                                int n20 = messageData[actorLinks[n+1]++] & 0xFF;
                                byte b11 = messageData[actorLinks[n+1]++];
                                byte b12 = messageData[actorLinks[n+1]++];
                                // Cells are 4 units wide, so the position / 8 / 4 plus the signed
                                // offsets gives the cell.
                                int n24 = (actorLinks[n+4] >> 3) / 4 + b11;
                                int n25 = (actorLinks[n+5] >> 3 & 0x1FFF) / 4 + b12;

                                // Rows are grouped in 36s, as in opcode 248.
                                if (this.columnCount - (actorLinks[n+5] >> 3 & 0x1FFF) <= 0) queueEffect(n20, n24, n25, -1, n25 / 36, -1);

                                int n26 = findTriggerIndex(n24, n25);
                                if (n26 != -1) {
                                    cellData[actors[n26+7] + 0] = (byte) n20;
                                    appendRecord(actors[n26+7], n20);
                                }
                                break;
                            case 236:
                                int n27 = messageData[actorLinks[n+1]++] & 0xFF;
                                int b13 = messageData[actorLinks[n+1]++];
                                // Spawns the sprite and sets the wait only when columnCount - y is
                                // at most 32.
                                if (this.columnCount - (actorLinks[n+5] >> 3 & 0x1FFF) <= 32) {
                                    actorLinks[n+0] = (short) b13;
                                    allocSprite(n27, actorLinks[n+4], actorLinks[n+5]);
                                }
                                break;
                            case 237:
                                int b14 = messageData[actorLinks[n+1]++] << 3;
                                actorLinks[n+5] += b14;
                                if (b14 > 0) {
                                    // A positive move also widens the [7] spawn limit by the same
                                    // amount.
                                    actorLinks[n+7] += b14;
                                }
                                break;
                            case 238:
                                actorLinks[n+4] += messageData[actorLinks[n+1]++] << 3;
                                break;
                            case 233:
                                actorLinks[n+3] = (short) (messageData[actorLinks[n+1]++] & 0xFF);
                                break;
                            case 232:
                                n3 = messageData[actorLinks[n+1]++];
                                break;
                            case 231:
                                n4 = messageData[actorLinks[n+1]++];
                                break;
                            case 230:
                                actorLinks[n+9] = (short) messageData[actorLinks[n+1]++];
                                break;
                            case 229:
                                actorLinks[n+12] = (short) messageData[actorLinks[n+1]++];
                                actorLinks[n+13] = (short) (messageData[actorLinks[n+1]++] & 0xFF);
                                break;
                            case 228:
                                actorLinks[n+14] = (short) messageData[actorLinks[n+1]++];
                                actorLinks[n+15] = (short) (messageData[actorLinks[n+1]++] & 0xFF);
                                break;
                            case 226:
                                actorLinks[n+0] = (short) messageData[actorLinks[n+1]++];
                                break;
                            case 239:
                                actorLinks[n+2] = (short) messageData[actorLinks[n+1]++];
                                break;
                            case 240:
                                // There are 16 directions, so adding 8 turns round. For example, 3
                                // becomes 11 and 12 becomes 4.
                                actorLinks[n+2] = (short) (actorLinks[n+2] + 8 & 0xF);
                                break;
                            case 241:
                                actorLinks[n+2] = (short) directionOf(actorLinks[n+4], actorLinks[n+5], dataOffset, fadeStep);
                                break;
                            case 247:
                                byte n28 = messageData[actorLinks[n+1]++];
                                if (playerX - playerY + n28 <= (actorLinks[n+4] >> 3) - this.mapHeight) actorLinks[n+1]++;
                                else actorLinks[n+1] += messageData[actorLinks[n+1]];
                                break;
                            case 242:
                                short n29 = (short) (messageData[actorLinks[n+1]++] & 0xFF);
                                if (frameIndex < n29) actorLinks[n+1] += messageData[actorLinks[n+1]];
                                else actorLinks[n+1]++;
                                break;
                            case 253:
                                actorLinks[n+1] += messageData[actorLinks[n+1]];
                                break;
                            case 251: // jump when the player is inside the area
                                int n31 = (actorLinks[n+5] >> 3 & 0x1FFF) + messageData[actorLinks[n+1]++] - this.columnCount;
                                int b18 = (actorLinks[n+4] >> 3) + messageData[actorLinks[n+1]++] - this.mapHeight + n31;
                                int n32 = n31 + (messageData[actorLinks[n+1]++] & 0xFF);
                                int n33 = b18 + (messageData[actorLinks[n+1]++] & 0xFF);

                                if (playerX >= b18 && playerX <= n33 && playerY >= n31 && playerY <= n32) {
                                    actorLinks[n+1] += messageData[actorLinks[n+1]];
                                    actorLinks[n+17] = 1;
                                } else actorLinks[n+1]++;
                                break;
                            case 252: // jump when the player is outside the area
                                int n34 = (actorLinks[n+5] >> 3 & 0x1FFF) + messageData[actorLinks[n+1]++] - this.columnCount;
                                int b20 = (actorLinks[n+4] >> 3) + messageData[actorLinks[n+1]++] - this.mapHeight + n34;
                                int n35 = n34 + (messageData[actorLinks[n+1]++] & 0xFF);
                                int n36 = b20 + (messageData[actorLinks[n+1]++] & 0xFF);

                                if (playerX >= b20 && playerX <= n36 && playerY >= n34 && playerY <= n35) {
                                    actorLinks[n+1]++;
                                    actorLinks[n+17] = 1;
                                } else actorLinks[n+1] += messageData[actorLinks[n+1]];
                                break;
                            case 249:
                                actorLinks[n+11] = (short) (messageData[actorLinks[n+1]++] & 0xFF);
                                break;
                            case 250:
                                // Counts down the value set by 249 and jumps back while it is
                                // non-zero. A count of N from 1 runs the loop body N times.
                                actorLinks[n+11]--;
                                if (actorLinks[n+11] == 0) actorLinks[n+1]++;
                                else actorLinks[n+1] += messageData[actorLinks[n+1]];
                                break;
                            case 248:
                                // Row index from y, stepping back one row unless already at 0.
                                // Every 36 rows share one 11-byte record in bitmapBytes.
                                int b23 = (actorLinks[n+5] >> 3 & 0x1FFF) / 4;
                                if (b23 > 0) b23--;

                                int n37 = b23 / 36;
                                if (this.bitmapBytes[n37 * 11 + 4] != 4 && this.bitmapBytes[n37 * 11 + 1] != 3) actorLinks[n+1]++;
                                else {
                                    actorLinks[n+1] += messageData[actorLinks[n+1]];
                                    actorLinks[n+17] = 1;
                                }
                                break;
                            case 243:
                                // Jumps only while flag [17] is clear; the area and row tests set
                                // it.
                                if (actorLinks[n+17] == 0) actorLinks[n+1] += messageData[actorLinks[n+1]];
                                else actorLinks[n+1]++;
                                break;
                            case 244:
                                int n38 = (actorLinks[n+5] >> 3 & 0x1FFF) + messageData[actorLinks[n+1]++] - this.columnCount;
                                int n39 = n38 + (messageData[actorLinks[n+1]++] & 0xFF);
                                // The threshold byte is offset by 200, so it covers 200 to 455 of
                                // dataOffset >> 3.
                                int b26 = (messageData[actorLinks[n+1]++] & 0xFF) + 200;

                                if (dataOffset >> 3 >= b26 && playerY >= n38 && playerY <= n39) {
                                    actorLinks[n+1]++;
                                    actorLinks[n+17] = 1;
                                } else actorLinks[n+1] += messageData[actorLinks[n+1]];
                                break;
                            case 245:
                                int n41 = (actorLinks[n+5] >> 3 & 0x1FFF) + messageData[actorLinks[n+1]++] - this.columnCount;
                                if (playerY <= n41) {
                                    actorLinks[n+1]++;
                                    actorLinks[n+17] = 1;
                                } else actorLinks[n+1] += messageData[actorLinks[n+1]];
                                break;
                            case 246:
                                int n42 = (actorLinks[n+5] >> 3) + messageData[actorLinks[n+1]++] - this.columnCount;
                                if (playerY >= n42) {
                                    actorLinks[n+1]++;
                                    actorLinks[n+17] = 1;
                                } else actorLinks[n+1] += messageData[actorLinks[n+1]];
                        }
                        n2 = messageData[actorLinks[n+1]++] & 0xFF;
                    }

                    // Spawn path. n5 and n6 are the width and height of the [12] shape, so an item
                    // overlapping the edge still counts as in view.
                    if (n2 < 104) {
                        int n5 = 0;
                        int n6 = 0;
                        short n7 = actorLinks[n+12];

                        if (n7 != -1) {
                            int n8 = this.shapeBase + (n7 & 0x3F) * 4;
                            n5 = this.spriteData[n8+2];
                            n6 = this.spriteData[n8+3] & 0x7F;
                        }

                        // Spawns only when x is within 0 to 492 allowing for width. y must also be
                        // no more than [8] before columnCount and no more than halfViewHeight plus
                        // [7] after it, each widened by the height.
                        if ((actorLinks[n+4] >> 3) + n5 >= 0 && (actorLinks[n+4] >> 3) - n5 < 492 && this.columnCount - ((actorLinks[n+5] >> 3 & 0x1FFF) + n6) <= actorLinks[n+8] && (actorLinks[n+5] >> 3 & 0x1FFF) - n6 - (this.columnCount + this.halfViewHeight) <= actorLinks[n+7]) {
                            // Type records are 7 bytes, so value 5 selects offset 35.
                            int n9 = allocActiveItem(n2 * 7, actorLinks[n+4], actorLinks[n+5], actorLinks[n+2], n3, n);

                            if (n9 != -1) {
                                actorLinks[n+16] = (short) n9;

                                // Stored plus 1, like the reload at the end of each frame.
                                if (actorLinks[n+9] != -1) activeItems[n9+5] = (short) (actorLinks[n+9] + 1);

                                if (n4 != 0) activeItems[n9+0] = (short) n4;

                                // The script waits out the item's life, frames times frame delay.
                                // For example, 3 frames of 4 ticks is 12.
                                actorLinks[n+0] = (short) (activeItems[n9+0] * activeItems[n9+5]);

                                // [3] is a speed percent, with 100 leaving speed unchanged. For
                                // example, velocity 16 at 50 becomes 8.
                                if (actorLinks[n+3] != 100) {
                                    activeItems[n9+8] = (short) (activeItems[n9+8] * actorLinks[n+3] / 100);
                                    activeItems[n9+9] = (short) (activeItems[n9+9] * actorLinks[n+3] / 100);
                                }

                                // Moves the script's position to where the item ends. For example,
                                // 12 ticks at velocity 8 is 96, or 12 units, so the next spawn
                                // continues from there.
                                actorLinks[n+4] += actorLinks[n+0] * activeItems[n9+8];
                                actorLinks[n+5] += actorLinks[n+0] * activeItems[n9+9];
                            }
                        }
                    }
                    }
                }
            }

            n += 18;
        }
    }
}
