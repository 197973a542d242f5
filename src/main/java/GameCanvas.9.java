import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
extends Canvas
implements Runnable {
    public static int frameCounter;
    public static int dataOffset;
    public static Random random;
    public static short[] sinTable;
    public static final String[] labels;
    public static int coins;
    public static Image[] iconImages;
    public static int[][] collisionGrid;
    public static boolean flagF2;
    public static int cameraX;
    public static Graphics graphics;
    public static byte[] keyStates;
    public static int keyMask;
    public static int currentLevel;
    public static int bulletX;
    public static int hudFlags;
    public static int bulletSpeed;
    public static int bulletCount;
    public static int bulletMax;
    public static Animation[] sprites;
    public static int entityCount;
    public static boolean finished;
    public static int menuStart;
    public static int anchorX;
    public static int cameraOffsetA;
    public static int animPhase;
    public static int heading;
    public static int animTimer;
    public static int headingOffset2;
    public static int camYOffset;
    public static int spawnX;
    public static int horizonPhase;
    public static int exitX;
    public static int exitY;
    public static int cameraLock;
    public static boolean debugOn;
    public static Image backImage2;
    public static int panX;
    public static int paletteSeed;
    public static int baseY2;
    public static int hudPosition;
    public static int ceilY;
    public static byte[] colData;
    public static byte[] enemyXs;
    public static byte[] tileFlags;
    public static byte[] tileHeights;
    public static short[] segmentOffsets;
    public static byte[] blobData;
    public static int mixStart;
    public static int mixEnd;
    public static boolean[] spriteVisible;
    public static byte[] frameDeltaY;
    public static int airborneFlag;
    public static boolean hitFlag;
    public static byte[] animLength;
    public static int camX;
    public static int camY;
    public static int camZ;
    public static int cosValue;
    public static int cosCam;
    public static int clipY;
    public static int cameraOffset;
    public static int clipH;
    public static int currentTile;
    public static int buttonFlags;
    public static short[][] mapCells;
    public static int[] cellLimits;
    public static byte[][] frameIndexB;
    public static int cursorId;
    public static int cursorIndex;
    public static int cursorRow;
    public static int cursorCol;
    public static int gameMode;
    public static int carType;
    public static boolean crashed;
    public static byte[] pathLength;
    public static short[][][] pathPoints;
    public static byte[] edgeB;
    public static byte[] edgeC;
    public static byte[][] cacheG;
    public static byte[] edgeD;
    public static short[][] gridCellsA;
    public static int[] cellOffsets1;
    public static byte[] cellFlags;
    public static short[] cellValues;
    public static short[][] cellValueRows;
    public static byte[][] cacheH;
    public static int[] nodeX;
    public static int[] nodeY;
    public static int[] nodeParent;
    public static int[] nodeDepth;
    public static int[] nodeCost;
    public static int[] nodeHeuristic;
    public static int[] nodeState;
    public static int[] nodeNext;
    public static int[] clipBottom;
    public static int[] clipLeft;
    public static int[] clipWidth;
    public static short[] actorFlags;
    public static CarAgent[][] actorGrid;
    public static int[] roadEdges;
    public static int objectScale;
    public static int fogLevel;
    public static int[] charColors;
    public static short[] charSpriteIds;
    public static short[] charFrames;
    public static CarAgent player;
    public static CarAgent[] enemySprites;
    public static boolean bossAlive;
    public static int enemyKills;
    public static CarAgent[] actors;
    public static CarAgent currentTrack2;
    public static int frameTick;
    public static int[][] actionTable;
    public static int countdown;
    public static int countdownMax;
    public static boolean showResult;
    public static int actionType;
    public static int camCurX;
    public static int camCurY;
    public static int camCurZ;
    public static int colorA;
    public static int colorB;
    public static boolean hudVisible;
    public static boolean debugLines;
    public static int cursorRow2;
    public static int nextMenu;
    public static int headerId;
    public static int headerY;
    public static int layoutMode;
    public static byte[][] packedPairs;
    public static byte frameMask;
    public static int firstRow;
    public static int endRow;
    public static int lerpA;
    public static int lerpC;
    public static int dirX;

    public static void setTrackPosition(int node, boolean flag) {
        currentTile = node;
        player.lookupRow = node;
        clipY = animLength[currentTile];
        cameraOffset = clipY >> 1;
        clipH = ceilY * cameraOffset;
        buttonFlags = 0;
        crashed = false;
        if (flag) {
            mixStart = 0;
            int n = 0;
            while (n < tileHeights[player.trackId]) {
                mixStart += blobData[segmentOffsets[player.trackId] + n];
                ++n;
            }
        }
        if (flag) {
            byte side = player.reversed ? enemyXs[player.trackId] : colData[player.trackId];
            if (side != -1) {
                int amount = side * 512 - 512;
                mixEnd += amount;
                player.turnY = 1 - side;
                for (int i = 0; i < 2; ++i) {
                    if (enemySprites[i] == null) continue;
                    enemySprites[i].pathOffsetB += amount;
                    enemySprites[i].turnX -= amount;
                }
                for (int i = 0; i < 2; ++i) {
                    if (actors[i] == null) continue;
                    actors[i].pathOffsetB += amount;
                    actors[i].turnX -= amount;
                }
                if (currentTrack2 != null) {
                    currentTrack2.pathOffsetB += amount;
                    currentTrack2.turnX -= amount;
                }
            } else {
                player.turnY = 0;
            }
        }
        if (cursorId != -1) {
            chooseMove();
        }
        if (flag) {
            horizonPhase = 0;
        }
    }

    private static void drawScene() {
        int lastA = 0;
        int lastB = 0;
        int lastC = 0;
        int lastD = 0;
        int lastE = 0;
        int count = 0;
        int maxNodes = 7;
        if (airborneFlag >= 0) {
            ++maxNodes;
        }
        for (int n = maxNodes - 1; n >= 0; --n) {
            int tile;
            if ((tile = nodeX[n]) >= 0 && tile < tileHeights[player.trackId]) {
                count += blobData[segmentOffsets[player.trackId] + tile];
            }
        }
        boolean isEditMode = gameMode == 6 || gameMode == 0 || gameMode == 5 || gameMode == 3 || gameMode == 7;
        boolean dashboard = isEditMode;
        GameCanvas.resetHud();
        int i = maxNodes;
        while (--i >= 0) {
            GameCanvas.updateScroll();
            graphics.clipRect(clipLeft[i], 42, clipWidth[i], clipBottom[i] - 42);
            int tile = nodeX[i];
            int offsetX = nodeY[i];
            int depth = nodeParent[i];
            int cy = nodeDepth[i];
            int cz = nodeNext[i];
            if (tile >= 0 && tile < tileHeights[player.trackId] && airborneFlag < 0) {
                count -= blobData[segmentOffsets[player.trackId] + tile];
                byte c = cacheH[player.trackId][tile];
                int passes = 1;
                int drawMask = 1;
                if (dashboard && c != 12288 && cursorId == player.trackId && tile == (player.reversed ? tileHeights[player.trackId] - 1 - cursorIndex : cursorIndex)) {
                    drawMask |= 2;
                    ++passes;
                }
                int kind = 0;
                byte b = c;
                if ((c & 0xC0) == 64) {
                    kind = c & 0xF;
                    if (edgeB[kind] != -1) {
                        if ((edgeB[kind] & (player.reversed ? 2 : 1)) != 0) {
                            drawMask |= 4;
                            ++passes;
                        }
                        if ((edgeB[kind] & (player.reversed ? 1 : 2)) != 0) {
                            drawMask |= 8;
                            ++passes;
                        }
                    }
                }
                for (int j = 0; j < passes; ++j) {
                    int finalColor;
                    if ((drawMask & 1) != 0) {
                        finalColor = cellValueRows[player.trackId][tile];
                        drawMask &= ~1;
                    } else if ((drawMask & 2) != 0) {
                        if (gameMode == 5 && player.hitCount < frameIndexB[mapCells[cursorRow][cursorCol]].length - 1) {
                            finalColor = 0x3000 | colorB;
                        } else {
                            finalColor = 0x3000 | colorA;
                        }
                        drawMask &= ~2;
                    } else {
                        byte[] bytes;
                        int index;
                        if ((b & 0x10) != 0) {
                            bytes = edgeC;
                            index = kind;
                        } else if ((b & 0x20) != 0) {
                            bytes = edgeD;
                            index = kind;
                        } else {
                            bytes = cacheG[kind];
                            index = player.reversed ? tile + 1 & 1 : tile & 1;
                        }
                        finalColor = 0x3000 | bytes[index];
                        if ((drawMask & 4) != 0) {
                            finalColor |= 0x800;
                            drawMask &= ~4;
                        } else if ((drawMask & 8) != 0) {
                            drawMask &= ~8;
                        }
                    }
                    if (finalColor != 0 && depth > 500) {
                        // Shapes made of coloured rectangles, only for the nearer nodes
                        if ((finalColor & 0xF000) == 12288 && i < 15) {
                            boolean mirrored = (finalColor & 0x800) != 0;
                            int shape = finalColor & 0x7FF;
                            int color = 0;
                            int slopeX = -sinTable[512 - (animTimer - spawnX - count) & 0x7FF];
                            int slopeY = -sinTable[512 - (headingOffset2 - frameDeltaY[segmentOffsets[player.trackId] + tile]) & 0x7FF];
                            for (int p = 0; p < pathLength[shape]; ++p) {
                                short[] array;
                                if ((array = pathPoints[shape][p])[0] == 0) {
                                    color = array[4] + (array[3] << 8) + (array[2] << 16);
                                } else if (array[0] == 1) {
                                    int col = player.reversed ? 1024 - (array[3] + array[6]) : (int) array[3];
                                    int row = player.reversed ? array[4] + array[7] : (int) array[4];
                                    int height = player.reversed ? -array[7] : (int) array[7];
                                    int x0;
                                    int x1;
                                    if (mirrored) {
                                        x1 = -array[2] + nodeY[i] - (col * slopeX >> 12);
                                        x0 = x1 - array[5];
                                    } else {
                                        x0 = array[2] + nodeY[i] - (col * slopeX >> 12);
                                        x1 = x0 + array[5];
                                    }
                                    int y0 = row + nodeDepth[i] + (col * slopeY >> 12);
                                    int y1 = y0 + height;
                                    if (player.reversed) {
                                    }
                                    int dist;
                                    if ((dist = col + (i << 10) - camYOffset) > 0) {
                                        int left = 64 + x0 * cameraOffsetA / dist;
                                        int right = 64 + x1 * cameraOffsetA / dist;
                                        int top = exitY - y1 * cameraOffsetA / dist;
                                        int bottom = exitY - y0 * cameraOffsetA / dist;
                                        graphics.setColor(color);
                                        if (left > right) {
                                            int swap = left;
                                            left = right;
                                            right = swap;
                                        }
                                        if (top > bottom) {
                                            int swap = top;
                                            top = bottom;
                                            bottom = swap;
                                        }
                                        graphics.fillRect(left, top, right - left, bottom - top);
                                    }
                                }
                            }
                        }
                        if (i != 0 && (finalColor & 0xF000) == 8192) {
                            if (i >= maxNodes - 1) continue;
                            boolean mirrored = (finalColor & 0x800) != 0;
                            int index = finalColor & 0x7FF;
                            int left = ceilY + objectScale;
                            short width = charSpriteIds[index];
                            if (mirrored) {
                                left = -left - width;
                            }
                            int right = left + width;
                            int x0 = 64 + ((offsetX + left) * cz >> 12);
                            int x1 = 64 + ((offsetX + right) * cz >> 12);
                            int top = exitY - ((cy + charFrames[index]) * cz >> 12);
                            int bottom = exitY - (cy * cz >> 12);
                            int shade = GameCanvas.blendColor(charColors[index], 0, fogLevel);
                            graphics.setColor(shade);
                            graphics.fillRect(x0, top, x1 - x0, bottom - top);
                            if (debugLines) {
                                graphics.drawLine(x0, top, x0, bottom);
                                graphics.drawLine(x1, top, x1, bottom);
                            }
                        }
                        if (depth > 500 && (finalColor & 0xF000) == 4096) {
                            boolean mirrored = (finalColor & 0x800) != 0;
                            int index = finalColor & 0x7FF;
                            int px = cellValues[index];
                            if (mirrored) {
                                px = -px;
                            }
                            int shape = cellFlags[index] & 0xFF;
                            int worldX = px + offsetX;
                            int worldY = cellOffsets1[shape] + cy;
                            int scale = 4096 < (720 + animPhase << 12) / depth ? 4096 : (720 + animPhase << 12) / depth;
                            int screenX = 64 + (worldX * cz >> 12);
                            int screenY = exitY - (worldY * cz >> 12);
                            if (actionType == 2 && tile <= player.segment + actionTable[player.shapeIdx][1]) {
                                camCurX = scale;
                                camCurY = screenX;
                                camCurZ = screenY;
                            }
                            if (scale > 4096) {
                                scale = 4096;
                            }
                            int h = sprites[2].frameHeight * scale - 1 >> 12;
                            try {
                                sprites[2].drawFrame(gridCellsA[shape][1], screenX, screenY, 0, h);
                            }
                            catch (Exception exception) {
                            }
                        }
                    }
                }
            } else if (gameMode != 4 || tileFlags[player.trackId] != cellLimits[carType]) {
                if (nodeX[i] == tileHeights[player.trackId] + 8) {
                    hudFlags |= 0x800;
                } else if (nodeX[i] == -2) {
                    hudFlags &= ~0x800;
                }
            }
            CarAgent[] onScreen = actorGrid[i];
            short onScreenCount = actorFlags[i];
            for (int k = 0; k < onScreenCount; ++k) {
                onScreen[k].draw();
            }
        }
        if (player.spinTimer > 0) {
            GameCanvas.drawTargetMarker();
        }
        GameCanvas.updateScroll();
    }

    /**
     * Projects a point given relative to a road node to the screen.
     * The result holds the screen x, the top y, the scale and the base y.
     */
    private static boolean projectSlot(int[] result, int node, int lateral, int forward, int height, boolean flag) {
        int spare = 0;
        int slot;
        int extra;
        if (!flag && Math.abs(lateral) > 1024) {
            if ((slot = node + Math.abs(lateral) / 1024 - 1) > 6) {
                slot = 6;
            }
            extra = Math.abs(lateral) - (slot - node + 1) * 1024;
        } else {
            slot = node;
            extra = 0;
        }
        int dist;
        if ((dist = (nodeHeuristic[slot] * forward >> 12) + nodeParent[slot] + (nodeHeuristic[slot] * extra >> 12)) <= 0) {
            return false;
        }
        int screenX;
        int topY;
        int scale;
        int baseY;
        if (!flag && player.segment >= tileHeights[player.trackId]) {
            int seg;
            if (player.segment + node < 0) {
                seg = animLength[currentTile] + player.segment + node;
            } else {
                seg = player.segment + node - tileHeights[player.trackId];
            }
            int along = -clipH + seg * 1024;
            int cos = 0;
            int sin = 0;
            int angle = heading;
            if (player.direction == 0) {
                cos = sinTable[512 - (angle - 512) & 0x7FF];
                sin = sinTable[angle - 512 & 0x7FF];
            } else if (player.direction == 1) {
                cos = cosValue;
                sin = cosCam;
            } else if (player.direction == 2) {
                cos = sinTable[512 - (angle + 512) & 0x7FF];
                sin = sinTable[angle + 512 & 0x7FF];
            } else if (player.direction == 3) {
                cos = sinTable[512 - (angle + 1024) & 0x7FF];
                sin = sinTable[angle + 1024 & 0x7FF];
            }
            int x = lateral;
            int z = forward + along;
            int h = height;
            int rotX = z * cos + x * sin >> 12;
            int rotZ = z * sin - x * cos >> 12;
            int dx = rotX - camX;
            int dz = rotZ - camY;
            int dh = h - camZ;
            if (dz == 0) {
                dz = 1;
            }
            screenX = 64 + dx * cameraOffsetA / dz;
            topY = exitY - dh * cameraOffsetA / dz;
            scale = 2949120 / dist;
            baseY = topY;
        } else {
            int x = (nodeCost[node] * forward >> 12) + lateral + nodeY[node];
            int y = (nodeState[node] * forward >> 12) + nodeDepth[node];
            screenX = 64 + x * cameraOffsetA / dist;
            baseY = exitY - y * cameraOffsetA / dist;
            if (height == 0) {
                topY = baseY;
            } else {
                topY = exitY - (y + height) * cameraOffsetA / dist;
            }
            scale = 2949120 / dist;
        }
        result[0] = screenX;
        result[1] = topY;
        result[2] = scale;
        result[3] = baseY;
        return true;
    }

    private static void drawRoad() {
        GameCanvas.prepareFrame();
        GameCanvas.updateScroll();
        int imageH = backImage2.getHeight();
        int oldX = graphics.getClipX();
        int oldY = graphics.getClipY();
        int oldW = graphics.getClipWidth();
        int oldH = graphics.getClipHeight();
        // The background image wraps around horizontally at panX
        graphics.setClip(panX, baseY2 - cameraLock - 1, 128 - panX, imageH);
        graphics.drawImage(backImage2, panX, baseY2 - cameraLock - 1, 0);
        graphics.setClip(0, baseY2 - cameraLock - 1, panX, imageH);
        graphics.drawImage(backImage2, -(128 - panX), baseY2 - cameraLock - 1, 0);
        graphics.setClip(oldX, oldY, oldW, oldH);
        graphics.setColor(0x55AC1A);
        if (roadEdges[7] - (baseY2 - cameraLock - 1 + imageH) > 0) {
            graphics.fillRect(0, baseY2 - cameraLock - 1 + imageH, 128, roadEdges[7] - (baseY2 - cameraLock - 1 + imageH));
        }
        for (int i = 0; i < 2; ++i) {
            GameCanvas.drawRival(enemySprites[i]);
        }
        for (int i = 0; i < 2; ++i) {
            if (actors[i] == null) continue;
            GameCanvas.drawRival(actors[i]);
        }
        GameCanvas.drawRival(currentTrack2);
        GameCanvas.drawRival(player);
        GameCanvas.drawScene();
    }

    private static void drawRival(CarAgent a) {
        if (!a.active) {
            return;
        }
        int node = airborneFlag >= 0 ? 1 : 0;
        int direction = GameCanvas.getFacingDirection();
        int row;
        int forward;
        int lateral;
        if (a.reversed != player.reversed && player.trackId == a.trackId) {
            row = tileHeights[a.trackId] - 1 - a.segment - nodeX[node];
            forward = 1024 - a.segPos;
            lateral = a.laneOffset;
        } else {
            row = a.segment - nodeX[node];
            forward = a.segPos;
            lateral = a.laneOffset;
        }
        if (2 == a.status || 3 == a.status || 1 == a.status) {
            int distance = a.distanceTo(player);
            if (player.trackId != a.trackId && distance >= 0 && distance <= 7168) {
                if (direction != a.direction && direction != (a.direction + 2) % 4) {
                    // Rival on a crossing road: place it sideways across the view
                    byte length = animLength[player.lookupRow];
                    int near = tileHeights[player.trackId] + length / 2 - 1;
                    int far = tileHeights[a.trackId] + length / 2;
                    int back = -(length / 2);
                    if (a.laneOffset > 0) {
                        row = near - nodeX[node];
                        forward = 1024 - a.laneOffset;
                    } else {
                        row = near - 1 - nodeX[node];
                        forward = -a.laneOffset;
                    }
                    lateral = (a.segment - (a.segment < 0 ? back : far)) * 1024 + a.segPos;
                    if (CarAgent.flag(direction, a.direction)) {
                        lateral = -lateral;
                    }
                } else {
                    row += tileHeights[player.trackId] + animLength[currentTile];
                }
            } else if (player.trackId != a.trackId) {
                return;
            }
        }
        if (row < 6 && row >= 0) {
            int[] cams = new int[4];
            if (GameCanvas.projectSlot(cams, row, lateral, forward, a.airborne, true)) {
                a.camX = cams[0];
                a.camY = cams[1];
                a.camAngle = cams[2];
                int count = actorFlags[row];
                CarAgent[] onScreen = actorGrid[row];
                int l = 0;
                if (count >= onScreen.length) {
                    return;
                }
                while (l < count && onScreen[l].segPos >= forward) {
                    ++l;
                }
                while (count > l) {
                    onScreen[count] = onScreen[count - 1];
                    --count;
                }
                onScreen[l] = a;
                actorFlags[row]++;
            }
        }
    }

    private static void resetRace(int seg, int startOffset, int startAngle) {
        hudPosition = 0;
        for (int i = 0; i < enemySprites.length; ++i) {
            enemySprites[i].active = false;
        }
        currentTrack2.active = false;
        player.respawnAt(seg, startOffset, 0, 768, startAngle);
        player.setHealth(200);
        player.steerIndex = 3;
        if (spriteVisible[player.trackId] != player.reversed) {
            player.mirrorTrack();
        }
        CarAgent.trailStyle = -1;
        int i = 0;
        while (i < actors.length) {
            if (actors[i] != null) {
                actors[i].active = false;
            }
            ++i;
        }
        hitFlag = false;
        cursorId = -1;
        cursorIndex = -1;
        mixEnd = 0;
        GameCanvas.resetPlayerState(0);
        player.pathOffsetB += spawnX;
        player.pathOffsetA = spawnX;
        player.startOffset = spawnX;
        setTrackPosition(currentTile, true);
        airborneFlag = -1;
        GameCanvas.updateCamera();
        panX = 0;
        exitY = 83;
        debugOn = false;
        bulletX = 1024;
        for (int i2 = 0; i2 < 2; ++i2) {
            CarAgent.speedCurves[i2][1] = 30;
            CarAgent.speedCurves[i2][0] = CarAgent.speedCurves[i2][1];
        }
        baseY2 = paletteSeed;
        panX = 0;
        entityCount = 0;
        finished = false;
        hudFlags = 0;
        bulletSpeed = bulletX;
        bulletMax = bulletX;
        bulletCount = bulletX;
        animPhase = 0;
        frameTick = 0;
        exitX = 0;
        CarAgent.nitroTimer = 0;
        CarAgent.turboTimer = 0;
        GameCanvas.setScore(0);
        countdown = 0;
        countdownMax = 60;
        showResult = false;
        enemyKills = 0;
        bossAlive = cursorRow != 0 || currentLevel != 0 || cursorCol >= 2;
        actionType = 6;
        hudVisible = false;
    }

    public static int wrapAngle(int a) {
        while (a > 1280 || a < -1280) {
            a = a > 1280 ? a - 2048 : (a < -1280 ? a + 2048 : a);
        }
        return a;
    }

    private static boolean isKeyMaskSet(int i) {
        int pressed = 0;
        if (keyStates[5] < 0 || keyStates[15] < 0) {
            pressed |= 1;
        }
        if (keyStates[7] < 0 || keyStates[16] < 0) {
            pressed |= 2;
        }
        if (keyStates[3] < 0 || keyStates[13] < 0) {
            pressed |= 4;
        }
        if (keyStates[9] < 0 || keyStates[14] < 0) {
            pressed |= 8;
        }
        if (keyStates[6] < 0 || keyStates[17] < 0) {
            pressed |= 0x10;
        }
        if (keyStates[18] < 0) {
            pressed |= 0x20;
        }
        if (keyStates[19] < 0) {
            pressed |= 0x40;
        }
        return (i & pressed) != 0;
    }

    public static void setRangeBounds(int first, int last, int extra, int header, int headerOffset, int layout) {
        dirX = -1;
        firstRow = first;
        endRow = last + 1;
        headerId = header;
        headerY = headerOffset;
        layoutMode = layout;
        lerpC = extra;
        int row = firstRow;
        while (row < endRow) {
            packedPairs[row - first][0] = 0;
            packedPairs[row - first][1] = -1;
            ++row;
        }
        cursorRow2 = first;
        if (nextMenu != -1) {
            cursorRow2 = nextMenu;
        }
        lerpA = firstRow;
        GameCanvas.updateMenuRows();
        nextMenu = -1;
        frameMask = 0;
    }

}
