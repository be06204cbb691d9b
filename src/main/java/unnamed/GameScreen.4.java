package unnamed;
import java.util.Random;

public class GameScreen extends GameCanvas implements Runnable {
    private short baseCount = 9;
    private byte[] tileFlags;
    private final byte[] offsetPairs = {2, 9, -2, 10, -4, 11, -8, 11, -9, 11, -12, 11, -13, 11};
    // Sine of 16 directions, scaled by 100
    private final byte[] sineTable = {0, 38, 71, 92, 100, 92, 71, 38, 0, -38, -71, -92, -100, -92, -71, -38};
    private Random random;
    private long lastTick;
    private byte[] bonusData;
    private short[] auxData;
    private int pageIndexOld;
    private int penalty;
    private int lastKey;
    private byte[] spriteData2;
    private short[] spriteList;
    private short[] queueCounts;
    private short[] deferred;
    private int deferredCount;
    private int deferredIndex;
    private int minY;
    private int maxY;
    private int currentOwner;
    private int phase;
    private int ticks;
    private char[] textBuffer;
    private int cursor;
    private final short[] layerOffsets = {0, 5, 20, 60, 260, 15, 320, 15, 380, 5};
    private int mapHeight;
    private int columnCount;
    private int stage;
    private int elapsed;
    private byte[] cellData;
    private int flags;
    private int targetX;
    private int targetY;
    private int playerX;
    private int playerY;
    private int selection;
    private int attackStrength;
    private int crouchScale;
    private int bonusSprite;
    private int activeItem;
    private int attackX;
    private byte facing;
    private byte[] spriteData;
    private short[] activeItems;
    private int tableOffset;
    private byte[] levelData;
    private short[] actors;
    private byte[] messageData;
    private short[] actorLinks;
    private int boardTop = hudTop;
    private int baseX = canvasHeight - (hudTop + hudMid + hudBottom);
    private final byte[] bonusTable = {-128, -105, 108};
    private final byte[] codeTable2 = {0, 0, 1, 2};
    private final int[] scoreTable = {4900, 4800, 4700, 4600, 4425, 4400, 4300, 4200, 9900, 9800, 9700, 9600, 9425, 9400, 9300,
            9200, 14900, 14800, 14700, 14600, 14500, 14400, 14300, 14200};
    private int lastValue;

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
                	activeItems[startPos + 8] = (short) ((sineTable[parity] * (int) spriteData[type + 1]) / 100);
                	activeItems[startPos + 9] = (short) ((sineTable[(parity + 4) & 15] * (int) spriteData[type + 1]) / 100);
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
                	activeItems[startPos + 8] = (short) ((sineTable[parity] * (int) spriteData[type + 1]) / 100);
                	activeItems[startPos + 9] = (short) ((sineTable[(parity + 4) & 15] * (int) spriteData[type + 1]) / 100);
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
    	short pos2 = activeItems[itemPos + 2];
    	short f = activeItems[itemPos + 3];
    	byte f2 = spriteData[activeItems[itemPos + 4] + 0];
    	int border = spriteData[code + 3] & 255;

        if (activeItems[itemPos + 10] == -1) {
            // Frame data is 2 bytes per entry: f steps by the stride at pos2 + 3 and f2 by the
            // count at pos2 + 2.
            enqueueDraw(spriteData2[pos2 + 2],
                        ((spriteData2[pos2 + 0] << 8) + (spriteData2[pos2 + 1] & 255)) + ((f * spriteData2[pos2 + 3]) * 2) + ((f2 * spriteData2[pos2 + 2]) * 2), scrollX, scrollY,
                        border);
        } else {
            // Queued entries carry currentOwner, so it is set for this item only and reset to 0
            // afterwards.
            currentOwner = actorLinks[activeItems[itemPos + 10] + 10];
            switch(code) {
            case 112:
            case 511:
                // These two kinds draw as two halves 16 to each side, using frames 0 and 1.
                enqueueDraw(spriteData2[pos2 + 2], ((spriteData2[pos2 + 0] << 8) + (spriteData2[pos2 + 1] & 255)) + ((0 * spriteData2[pos2 + 3]) * 2) + ((0 * spriteData2[pos2 + 2]) * 2), scrollX - 16, scrollY, border);
                enqueueDraw(spriteData2[pos2 + 2], ((spriteData2[pos2 + 0] << 8) + (spriteData2[pos2 + 1] & 255)) + ((0 * spriteData2[pos2 + 3]) * 2) + ((1 * spriteData2[pos2 + 2]) * 2), scrollX + 16, scrollY, border);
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

                enqueueDraw(spriteData2[pos2 + 2], ((spriteData2[pos2 + 0] << 8) + (spriteData2[pos2 + 1] & 255)) + ((f * spriteData2[pos2 + 3]) * 2) + ((f2 * spriteData2[pos2 + 2]) * 2), scrollX, scrollY, border);
                break;
            default:
                enqueueDraw(spriteData2[pos2 + 2], ((spriteData2[pos2 + 0] << 8) + (spriteData2[pos2 + 1] & 255)) + ((f * spriteData2[pos2 + 3]) * 2) + ((f2 * spriteData2[pos2 + 2]) * 2), scrollX, scrollY, border);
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
                int length = (short) ((bonusData[22 + 0] << 8) + (bonusData[22 + 1] & 255));
                if (length < 90) {
                    int pos = (length++) * 3;
                    writeShort(bonusData, 22, length);

                    writeShort(bonusData, 294 + pos, bonusType);
                    bonusData[296 + pos] = (byte) miniBlock;
                }
            } else if ((tileFlags[miniBlock] & 32) != 0) {
                int length = (short) ((bonusData[20 + 0] << 8) + (bonusData[20 + 1] & 255));
                if (length < 90) {
                    int pos = (length++) * 3;
                    writeShort(bonusData, 20, length);

                    writeShort(bonusData, 24 + pos, bonusType);
                    bonusData[26 + pos] = (byte) miniBlock;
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
                    spriteList[base++] = (short) ((spriteData2[data++] << 8) + (spriteData2[data++] & 0xFF));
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
}
