package unnamed;
import java.util.Random;

public class GameScreen extends GameCanvas implements Runnable
{
    /**
     * Indexed by an actor's tile type. The low 5 bits give the kind, and bit 7 marks actors whose
     * entity state is forced to 4 on the first hit.
     */
    private byte[] tileFlags;

    // ---- Per-form tables for hitbox and strike-point offsets ----
    private final byte[] dataBlockZ = {0x55, 0x32, 0, 0, 0, 0, 0};
    /**
     * This and the neighbouring per-form tables hold 7 entries, one per formIndex, so formIndex
     * must stay within 0..6.
     */
    private final byte[] shakeY = {0, 0, 0, 0x1e, 0x41, 0x64, 0x6e};
    private final byte[] shakeZ = {0x3c, 0x5a, 0x69, 0x78, 0x78, 0x69, 0x4b};
    private final byte[] crouchBoundLeft = {-86, 100, 0, 0, 0, 0, 0};
    private final byte[] crouchBoundRight = {0, 0, 0, 0x42, -113, -36, -14};
    private final byte[] crouchBoundTop = {0x28, 0x3c, 0x46, 0x50, 0x50, 0x46, 0x32};
    private final byte[] collisionSteps = {2, 9, -2, 10, -4, 11, -8, 11, -9, 11, -12, 11, -13, 11};
    /**
     * X/Y pairs per form: the even entry is added to playerX and the odd entry subtracted from
     * playerY to give the strike point. Seven forms give 14 bytes.
     */
    private final byte[] bounceOffsets = {12, 6, 11, 3, 9, 1, 6, -2, 3, -5, 0, -6, -3, -5};

    // ---- Core game state ----
    private Random random;

    private int cameraX;
    private int cameraY;
    private int formIndex;
    private int inputMode;
    private int distance;
    private int animFrame;
    private int animOffset;

    private byte[] levelData2;
    private byte[] spriteData2;

    private int currentOwner;
    private int hudY;
    private int gameState2;
    private char[] charBuffer;
    private char[] cellChars;
    private int charCount;
    private int mapHeight;
    private int columnCount;
    private int panelTop;

    private byte[] bitmapBytes;
    private byte[] cellData;

    private int targetX;
    private int targetY;
    private int playerX;
    private int playerY;
    private int frameIndex;
    private int attackStrength;
    private int crouchScale;
    private int ammoCount;
    private int activeItem;
    private int attackX;

    // ---- World / render state ----
    private short[] activeItems;
    private byte[] levelData;
    private short[] actors;
    private short[] actorLinks;
    private int comboCount;
    private int lastEntity;
    private int bestScore;

    // ---- Constants ----
    private final int[] scoreTable = {
        4900, 4800, 4700, 4600, 4425, 4400,
        4300, 4200, 9900, 9800, 9700, 9600,
        9425, 9400, 9300, 9200, 14900, 14800,
        14700, 14600, 14500, 14400, 14300, 14200
    };

    private int flashTimer;

    // Walks the active actors: tests them against the player's strike point and
    // the active items, applies the resulting effects and queues overlay sprites.
    private void updateEntities()
    {
        activeItem = -1;
        attackX = -1;
        int strikeX = playerX + bounceOffsets[formIndex << 1];
        int strikeY = playerY - bounceOffsets[(formIndex << 1) + 1];
        byte difficulty = levelData2[3];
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
                    if (actors[slot + 8] != (short) -1) {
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
                                hitLeft -= dataBlockZ[formIndex] * attackStrength / 100 >> 3;
                                // The sign follows attackStrength. For form 3 at strength 100: -30
                                // >> 3 rounds down to -4.
                                hitRight += shakeY[formIndex] * -attackStrength / 100 >> 3;
                                hitTop -= shakeZ[formIndex] * crouchScale / 100 >> 3;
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
                            hitLeft -= dataBlockZ[formIndex] * attackStrength / 100 >> 3;
                            hitRight += shakeY[formIndex] * -attackStrength / 100 >> 3;
                            hitTop -= shakeZ[formIndex] * crouchScale / 100 >> 3;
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
                                    moveScrollY((100 + comboCount * 25 * (difficulty + 1)) * sign * (difficulty + 1));
                                    if (comboCount < 6) {
                                        comboCount++;
                                    }
                                }
                            } else if ((actionFlags & 32) != 0) {
                                chooseLaneTarget();
                            } else if ((actionFlags & 64) != 0) {
                                if (this.frameIndex >= 28) {
                                    score = 3;
                                    advanceScroll(200 * (difficulty + 1));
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
                                if (target != (short) -1) {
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
                            moveScrollY((100 + comboCount * 25 * (difficulty + 1)) * sign * (difficulty + 1));
                            if (sign > 0) {
                                // The popup is spawned only for positive amounts.
                                allocActiveItem(14, pixX - 32, pixY + 96, 0, comboCount + (difficulty * 7), -1);
                            }
                            if (comboCount < 6) {
                                comboCount++;
                            }
                        } else if ((flagsC & 64) != 0) {
                            if (handled == 0) {
                                advanceScroll(250 * (difficulty + 1));
                                allocActiveItem(21, pixX + 32, pixY + 32, 0, difficulty, -1);
                            }
                        } else if ((flagsC & 4) != 0) {
                            if (handled == 0) {
                                advanceScroll(100 * (difficulty + 1));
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
                        int spriteBase = (spriteData2[part * 6 + 0] << 8) + (spriteData2[part * 6 + 1] & 255);
                        short partFrame = levelData[ptr4++];
                        if (partFrame == -1) {
                            partFrame = actors[slot + 5];
                        }
                        enqueueDraw(spriteData2[part * 6 + 2], spriteBase + partFrame * spriteData2[part * 6 + 3] * 2, partY, partX, overlayFrame);
                    }
                    // When the player stands inside a blocked box that has an overlay, the player
                    // sprite is queued again so it stays on top.
                    if (hasOverlay != 0 && inside != 0 && blocked != 0) {
                        enqueueDraw(spriteData2[distance + 2],
                                (spriteData2[distance + 0] << 8) + (spriteData2[distance + 1] & 255) + animFrame * spriteData2[distance + 3] * 2 + animOffset * spriteData2[distance + 2] * 2,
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
}
