import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas
extends Canvas
implements Runnable {
    private static final int NONE = 255;
    private static final int NOT_READY_COLOR = 15218744;
    public static Player musicPlayer;
    public static ByteArrayInputStream[] soundStreams;
    public static int soundIndex;
    public static short[] sinTable;
    public static int currentState;
    public static int nextState;
    public static boolean paused;
    public static int keyCode;
    public static int keyState;
    public static int menuCursor;
    public static int menuCount;
    public static int menuOffset;
    public static int[] scoreTable;
    public static int[][] recordTable;
    public static String[] menuLabels;
    public static String messageText;
    public static int messageTimer;
    public static boolean messageVisible;
    public static int bestScore;
    public static boolean firstRun;
    public static String[] helpLines;
    public static Graphics graphics;
    public static int frameCount;
    public static long bestTime;
    public static int subState;
    public static boolean flashOn;
    public static boolean blinkOn;
    public static boolean gameOverFlag;
    public static int animStep;
    public static int animDelay;
    public static int lapCount;
    public static int lapTime;
    public static int stageIndex;
    public static boolean dirty;
    public static int soundCommand;
    public static int redrawFlags;
    public static int anchorY;
    public static int cameraOffsetA;
    public static int camDistance;
    public static int heading;
    public static int airborneFlagAccum;
    public static int frameOffset;
    public static int airborneFlagIndex;
    public static int camYOffset;
    public static int camHeight;
    public static int gemCount;
    public static int horizonY;
    public static int cameraLock;
    public static int barColor;
    public static int ceilY;
    public static byte[] tileHeights;
    public static short[] segmentOffsets;
    public static byte[] blobData;
    public static byte[] frameDeltaY;
    public static int segmentOffsetsBase;
    public static int buttonFlags;
    public static short[][] mapCells;
    public static byte[] chunkA;
    public static int[] offsetTable;
    public static byte[] frameCounts;
    public static byte[] meterHidden;
    public static byte[][] checkpointTable;
    public static int cursorId;
    public static long clockTicks;
    public static int cursorRow;
    public static int cursorCol;
    public static int gameMode;
    public static int carType;
    public static long deadline;
    public static int retryLimit;
    public static int alertLevel;
    public static boolean crashed;
    public static byte[] mapData;
    public static int[] colorTable;
    public static int bufferWidth;
    public static byte[] mapBytes;
    public static int[] nodeX;
    public static int[] nodeY;
    public static int[] nodeParent;
    public static int[] nodeDepth;
    public static int[] nodeCost;
    public static int[] nodeHeuristic;
    public static int[] nodeState;
    public static int[] nodeNext;
    public static short[] actorFlags;
    public static int[] screenX;
    public static int[] roadEdges;
    public static int[] screenWidth;
    public static CarAgent player;
    public static CarAgent rivalCar;
    public static int[] heatValues;
    public static int[] hitTableB;
    public static int frameTick;
    public static int charIndex;
    public static int fadeOutTicks;
    public static int rankLevel;
    public static int countdown;
    public static int accumulatedBonus;
    public static int eventCounter;
    public static int animTimer2;
    public static int cameraZoom;
    public static int cameraPan;
    public static int bonusTextX;
    public static int bonusTextY;
    public static int bonusTextTimer;
    public static int energyLevel;
    public static boolean bonusStageFlag;
    public static SpriteSheet font;
    public static int bonusItem;
    public static SpriteSheet cursorSprite;
    public static int lastDisplayedValue;
    public static int panelY;
    public static int highlightIndex;

    private static void renderFrame() {
        graphics.setClip(0, 0, 128, 160);
        if (cameraLock > 0) {
            graphics.setColor(barColor);
            graphics.fillRect(0, 0, 128, (42 - cameraLock) - 1);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, cameraLock);
            graphics.fillRect(0, 160 - cameraLock, 128, cameraLock);
        }
        else {
            graphics.setClip(0, 0, 128, 160);
            font.fontMode = 0;
            int n;
            int n2;
            if (flashOn) {
                blinkOn = true;
                gameOverFlag = true;
                graphics.setColor(barColor);
                graphics.fillRect(0, 0, 128, 42);
                redrawFlags |= 0x21f0f8;
                GameCanvas.drawTimer();
                flashOn = false;
            }
            if (gameOverFlag) {
                GameCanvas.drawBottomBar();
                String string = null;
                GameCanvas.setCurrentBlock(0);
                if (dirty) {
                    string = GameCanvas.getBlockString(5);
                } else {
                    string = GameCanvas.getBlockString(6);
                }
                GameCanvas.setCurrentBlock(3);
                graphics.setColor(0x5c525c);
                graphics.setClip(85, 150, 35, 10);
                graphics.fillRect(85, 150, 35, 10);
                font.fontMode = 0;
                GameCanvas.drawText(string, 120, 152, 8);
                gameOverFlag = false;
            }
            if (animTimer2 >= 4000 && animTimer2 < 6000) {
                if (eventCounter != 0) {
                    accumulatedBonus += eventCounter;
                    eventCounter = 0;
                }
                animTimer2 += animDelay;
            }
            if (gameMode != 1 && gameMode != 2 && gameMode != 8 && cursorId != NONE && cursorId >= 0 && (redrawFlags & 0x800) != 0) {
                n2 = 3;
                n = 5;
                if (crashed) {
                    n2 = 0;
                    n = 2;
                }
                if ((buttonFlags & 1) != 0) {
                    cursorSprite.drawFrame(n2, frameCount % 7, 64, 122);
                }
                if ((buttonFlags & 4) != 0) {
                    cursorSprite.drawFrame(n, frameCount % 7, 64, 122);
                }
                if ((buttonFlags & 2) != 0) {
                    cursorSprite.drawFrame(1, frameCount % 7, 64, 122);
                }
            }
            panelY = -1;
            if ((gameMode == 0 || gameMode == 6 || gameMode == 2 || gameMode == 1 || gameMode == 5 || gameMode == 4) && cursorId != -1 && gameMode != 4 && gameMode != 1) {
                GameCanvas.checkProximityAlerts();
            }
            if ((redrawFlags & 0x200000) != 0 && !blinkOn) {
                GameCanvas.drawBottomBar();
            }
            if (anchorY <= 0) {
                if (CarAgent.inView && fadeOutTicks > 0) {
                    CarAgent.particles.drawFrame(5, frameTick % 4, 59, 155);
                    CarAgent.particles.drawFrame(6, frameTick % 4, 69, 155);
                    redrawFlags |= 0x200000;
                }
                n2 = GameCanvas.scaleSpeed(player.speed);
                if ((redrawFlags & 0x200000) != 0 || blinkOn || animStep % 4 == 0 && lastDisplayedValue != n2 || CarAgent.turboTimer > 0) {
                    graphics.setColor(0x5c525c);
                    graphics.setClip(85, 150, 15, 10);
                    graphics.fillRect(85, 150, 15, 10);
                    font.fontMode = 0;
                    if (CarAgent.turboTimer > 0 && animStep % 3 == 0) {
                        font.fontMode = 3;
                    } else {
                        lastDisplayedValue = n2;
                    }
                    GameCanvas.drawText(new StringBuffer().append("").append(n2).append(" ").toString(), 100, 152, 8);
                    font.fontMode = 0;
                }
                if (panelY > 0 && (animStep % 7 == 0 || blinkOn || (redrawFlags & 0x200000) != 0)) {
                    graphics.setColor(0x5c525c);
                    graphics.setClip(bestScore + 8, 150, 35, 10);
                    graphics.fillRect(bestScore + 8, 150, 35, 10);
                    firstRun = true;
                    String string;
                    if (dirty) {
                        if (panelY >= 500) {
                            string = new StringBuffer().append(panelY / 1000).append(".").append(panelY % 1000 / 100).append(" KM").toString();
                        } else {
                            string = new StringBuffer().append(panelY).append(" M").toString();
                        }
                    } else if ((n = panelY * 3937 / 1200) >= 2000) {
                        string = new StringBuffer().append(panelY / 1600).append(".").append(panelY % 1600 / 160).append(" ").append(GameCanvas.getBlockString(64)).toString();
                    } else {
                        string = new StringBuffer().append(n).append(" ").append(GameCanvas.getBlockString(63)).toString();
                    }
                    GameCanvas.drawText(string, bestScore + 8, 152, 0);
                }
            }
            if (blinkOn || animStep % 10 == 0) {
                GameCanvas.drawPreview();
            }
            if (cursorId != -1) {
                if (bestTime - clockTicks >= 15000L && chunkA[mapCells[cursorRow][cursorCol]] != 0) {
                    GameCanvas.startEffect(chunkA[mapCells[cursorRow][cursorCol]], bonusItem);
                    clockTicks = bestTime;
                }
                if (offsetTable[carType] > 0 && deadline <= 60000L && deadline >= 30000L && retryLimit == 2) {
                    retryLimit = 1;
                }
                if (deadline <= 30000L && retryLimit == 1) {
                    GameCanvas.startEffect(33, 3);
                    retryLimit = -1;
                }
            }
            if (blinkOn) {
                firstRun = true;
            }
            GameCanvas.drawStatusBar();
            graphics.setClip(0, 0, 128, 160);
            if (gameMode == 4 || gameMode == 1 || gameMode == 6 || gameMode == 3 || gameMode == 8) {
                n = 1;
                n2 = 0;
                if (gameMode == 8) {
                    if ((n2 = 100 * GameCanvas.computeProgress(player) / heatValues[carType]) > 100) {
                        n2 = 100;
                    }
                } else if (gameMode == 6) {
                    n2 = hitTableB[mapCells[cursorRow][cursorCol]] == 0 ? 0 : heatValues[mapCells[cursorRow][cursorCol]] * 100 / hitTableB[mapCells[cursorRow][cursorCol]];
                } else if (gameMode == 3) {
                    if (meterHidden[carType] != 0) {
                        n = 0;
                    }
                    n2 = hitTableB[mapCells[cursorRow][cursorCol]] == 0 ? 0 : 100 * (hitTableB[mapCells[cursorRow][cursorCol]] * 1000 - energyLevel) / (hitTableB[mapCells[cursorRow][cursorCol]] * 1000);
                } else {
                    n2 = hitTableB[mapCells[cursorRow][cursorCol]] == 0 ? 0 : (hitTableB[mapCells[cursorRow][cursorCol]] - heatValues[mapCells[cursorRow][cursorCol]]) * 100 / hitTableB[mapCells[cursorRow][cursorCol]];
                }
                if (n2 > 100) {
                    n2 = 100;
                }
                if (n != 0) {
                    graphics.setColor(0x3C3C3C);
                    graphics.fillRect(38, 32, 34, 4);
                }
                if (gameMode == 6) {
                    n = 0;
                    if (n2 >= 25) {
                        graphics.setColor(16711680);
                        graphics.fillRect(39, 33, 8, 2);
                        if (n2 >= 75) {
                            graphics.setColor(16776960);
                            graphics.fillRect(47, 33, 16, 2);
                            graphics.setColor(65280);
                            graphics.fillRect(63, 33, 32 * n2 / 100 - 24, 2);
                        } else {
                            graphics.setColor(16776960);
                            graphics.fillRect(47, 33, 32 * n2 / 100 - 8, 2);
                        }
                    } else {
                        graphics.setColor(16711680);
                        graphics.fillRect(39, 33, 32 * n2 / 100, 2);
                    }
                } else if (gameMode == 1) {
                    graphics.setColor(15597568);
                    if (n2 > 50) {
                        if (n2 >= 75) {
                            GameCanvas.startEffect(20, 3);
                        }
                        graphics.fillRect(55, 33, 32 * (n2 - 50) / 100, 2);
                    } else if (n2 < 50) {
                        if (n2 <= 25) {
                            GameCanvas.startEffect(21, 3);
                        }
                        graphics.fillRect(55 - 32 * (50 - n2) / 100, 33, 32 * (50 - n2) / 100, 2);
                    }
                } else {
                    if (gameMode == 8) {
                        graphics.setColor(16765210);
                    } else if (gameMode == 4) {
                        graphics.setColor(46601);
                    } else if (gameMode == 3) {
                        graphics.setColor(238);
                    }
                    if (n != 0) {
                        graphics.fillRect(39, 33, 32 * n2 / 100, 2);
                    }
                }
            }
            if ((redrawFlags & 0x1000) != 0 || flashOn) {
                GameCanvas.drawMeter(2, countdown);
                redrawFlags &= 0xffffefff;
            }
            if ((redrawFlags & 0x4000) != 0 || flashOn) {
                n2 = charIndex;
                if (n2 < 0) {
                    n2 = 0;
                }
                graphics.setColor(65280);
                for (n = 0; n < n2; ++n) {
                    graphics.fillRect(109 + 3 * n + 1, 3, 2, 5);
                }
                graphics.setColor(15218744);
                n2 = n;
                n = n2;
                while (n < 5) {
                    graphics.fillRect(109 + 3 * n + 1, 3, 2, 5);
                    n = n + 1;
                }
                redrawFlags &= 0xffffbfff;
            }
            blinkOn = false;
        }
        redrawFlags = 0;
    }

    private static void drawMeter(int n, int n2) {
        graphics.setColor(0x333333);
        graphics.fillRect(71, n, 29, 7);
        int n3 = 29 * n2 / 100;
        graphics.setColor(NOT_READY_COLOR);
        graphics.fillRect(71, n, n3, 7);
    }

    public static void drawDamageText() {
            cameraPan -= 2;
            font.fontMode = 1;
            GameCanvas.drawPacked((new StringBuffer().append(GameCanvas.formatNumber(eventCounter)).append("$").toString()).getBytes(), cameraZoom, cameraPan, 20);
            font.fontMode = 0;
            animTimer2 += animDelay;
        }
    public static void drawBonusText() {
        
            bonusTextY -= 2;
            font.fontMode = 1;
            try {
                GameCanvas.drawPacked((new StringBuffer().append("+").append(frameCounts[carType]).append(" ").append(GameCanvas.getBlockString((int)62)).toString()).getBytes(), bonusTextX, bonusTextY, 20);
            }
            catch (Exception exception) {
            }
            font.fontMode = 0;
          bonusTextTimer += animDelay;
        }

    private static void setRankLevel(int n) {
        rankLevel = 4;
        if (n < 1) {
            rankLevel = 0;
        } else if (n < 34) {
            rankLevel = 1;
        } else if (n < 66) {
            rankLevel = 2;
        } else if (n < 90) {
            rankLevel = 3;
        }
        rivalCar.setSpeedClass(rankLevel);
    }

    public static void addScore(int n) {
        fadeOutTicks += n;
        GameCanvas.setScore(fadeOutTicks);
    }
    private static void setScore(int n) {
        fadeOutTicks = n;
        if (fadeOutTicks > 100) {
            fadeOutTicks = 100;
        } else if (fadeOutTicks < 0) {
            fadeOutTicks = 0;
        }
        GameCanvas.setRankLevel(fadeOutTicks);
    }

    public static void setHealthPercent(int n) {
        redrawFlags |= 0x1000;
        countdown = n;
    }

    private static int computeHeading() {
        int n = heading;
        while (n > 0) {
            n -= 0x800;
        }
        return 8 + (-n + 0x80) / 256 % 8;
    }

    // Formats a number with comma-separated thousands groups
    private static String formatNumber(int n) {
        String string = "";
        if (n >= 1000000) {
            string = n / 1000000 + ",";
        }
        if (n >= 1000) {
            int n2 = n % 1000000 / 1000;
            if (n >= 1000000) {
                if (n2 < 10) {
                    string = string + "00" + n2 + ",";
                } else {
                    string = n2 < 100 && n2 >= 10 ? string + "0" + n2 + "," : string + n2 + ",";
                }
            } else {
                string = string + n2 + ",";
            }
        }
        int n3 = n % 1000;
        String string2 = n < 1000 ? string + n3 : (n3 < 10 ? string + "00" + n3 : (n3 < 100 && n3 >= 10 ? string + "0" + n3 : string + n3));
        return string2;
    }

    private static void fillTiles(byte by, int n, int n2, int n3, int n4) {
        for (int i = n2; i < n2 + n4; ++i) {
            for (int j = n; j < n + n3; ++j) {
                mapData[i * bufferWidth + j] = by;
            }
        }
    }

    // Draws run-length encoded horizontal and vertical spans, one group per packed color
    private static void drawPackedSprite(int n, int n2) {
        int i;
        int j;
        int k;
        graphics.setColor(255);
        int n3 = 0;
        int n4 = mapBytes[n3++] & 255;
        colorTable = new int[n4 + 1];
        GameCanvas.colorTable[0] = 0xffffff;
        for (int i2 = 0; i2 < n4; ++i2) {
            k = mapBytes[n3] & 240;
            i = mapBytes[n3++] & 15;
            j = mapBytes[n3] & 240;
            int n5 = mapBytes[n3++] & 15;
            k = (k + (k >> 4) << 24) + (i + (i << 4) << 16) + (j + (j >> 4) << 8) + (n5 + (n5 << 4));
            GameCanvas.colorTable[i2 + 1] = k;
            k = mapBytes[n3++] & 255;
            i = mapBytes[n3++] & 255;
            for (int i3 = 0; i3 < k; ++i3) {
                graphics.fillRect((mapBytes[n3] & 255) + n, (mapBytes[n3 + 1] & 255) + n2, mapBytes[n3 + 2] & 255, 1);
                n3 += 3;
            }
            for (int i4 = 0; i4 < i; ++i4) {
                graphics.fillRect((mapBytes[n3] & 255) + n, (mapBytes[n3 + 1] & 255) + n2, 1, mapBytes[n3 + 2] & 255);
                n3 += 3;
            }
        }
    }
    private static void checkProximityAlerts() {
            if (cursorId == -1) {
                return;
            }
            panelY = GameCanvas.computeProgress(player);
            if (cursorId == player.trackId && gameMode == 5 && panelY <= 60) {
                highlightIndex = checkpointTable[mapCells[cursorRow][cursorCol]].length - player.hitCount - 1;
                if (highlightIndex > 0) {
                if (highlightIndex > 1) {
                    GameCanvas.startEffect(30, 3);
                } else {
                    GameCanvas.startEffect(31, 3);
                }
                }
            }
            if (bonusStageFlag && frameTick % 10 < 5 && gameMode != 8) {
                GameCanvas.drawScaledTextById(96, 64, 80, 128, 3);
                cursorSprite.drawFrame(6, frameTick % 7, 64, 122);
            }
            int n = 0;
            int n2 = panelY;
            if (!dirty) {
                n = 3;
                n2 = panelY * 3937 / 1200;
            }
            if (n2 <= 500 && n2 > 200 && alertLevel == 4) {
                GameCanvas.startEffect(22 + n, 3);
                alertLevel = 2;
            } else if (n2 <= 200 && n2 > 100 && alertLevel == 3) {
                GameCanvas.startEffect(23 + n, 3);
                alertLevel = 1;
            } else if (n2 <= 100 && n2 > 15 && alertLevel == 2) {
                GameCanvas.startEffect(24 + n, 3);
                alertLevel = -1;
            }
        }

    private static void drawHeader() {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, 128, 15);
            graphics.setColor(0x5C525C);
            graphics.fillRect(0, 0, 128, 160);
            graphics.setColor(0xFDB425);
            graphics.fillRect(0, 0, 128, 15);
            graphics.setColor(0x474047);
            graphics.fillRect(0, 15, 128, 4);
            graphics.setColor(0x462509);
            graphics.drawLine(0, 0, 128, 0);
            graphics.drawLine(0, 15, 128, 15);
        }
    private static void drawNotice(int n) {
        if (subState == 0) {
            GameCanvas.drawHeader();
        }
        if (n != -1) {
            GameCanvas.setCurrentBlock(bonusItem);
            GameCanvas.drawPacked(GameCanvas.getBlockBytes(n), 4, 6, 20);
            GameCanvas.setCurrentBlock(3);
        }
        if (subState > 10) {
            graphics.setColor(0x5C525C);
            graphics.fillRect(0, 148, 120, 12);
            if ((bestTime & 511) <= 255) {
                GameCanvas.drawTextById(66, 64, 154, 3);
            }
        }
    }

    // Projects the upcoming road segments onto the screen
    private static void projectRoad() {
        int lastX = 0;
        int lastDepth = 0;
        int lastHeight = 0;
        int count = 7;
        int index;
        if (segmentOffsetsBase >= 0) {
            index = airborneFlagIndex - 1;
            ++count;
        } else {
            index = airborneFlagIndex;
        }
        int accum = airborneFlagAccum;
        int angle;
        if (index >= 0 && index < tileHeights[player.trackId]) {
            angle = frameDeltaY[segmentOffsets[player.trackId] + index] - frameOffset;
        } else {
            angle = -frameOffset;
        }
        int x = -camHeight;
        int depth = -camYOffset;
        int baseHeight = -camDistance;
        int drop;
        if (player.segment >= 0 && player.segment < tileHeights[player.trackId]) {
            drop = player.segPos * sinTable[512 - (frameDeltaY[segmentOffsets[player.trackId] + player.segment] - frameOffset) & 0x7ff] >> 12;
            if (player.segment != airborneFlagIndex && airborneFlagIndex >= 0) {
                drop += sinTable[512 - (frameDeltaY[segmentOffsets[player.trackId] + airborneFlagIndex] - frameOffset) & 0x7ff] << 10 >> 12;
            }
        } else {
            drop = player.segPos * sinTable[512 - -frameOffset & 0x7ff] >> 12;
            if (player.segment != airborneFlagIndex && airborneFlagIndex >= 0) {
                drop += sinTable[512 - -frameOffset & 0x7ff] << 10 >> 12;
            }
        }
        int height = baseHeight - (drop + gemCount);
        int roadWidth = ceilY << 1;
        short dDepth = 0;
        int i;
        for (i = 0; i < count; ++i) {
            actorFlags[i] = 0;
            int dx = -sinTable[512 - accum & 0x7ff];
            dDepth = sinTable[angle & 0x7ff];
            short dHeight = sinTable[512 - angle & 0x7ff];
            nodeX[i] = index;
            nodeY[i] = x;
            nodeParent[i] = depth;
            nodeDepth[i] = height;
            nodeCost[i] = dx;
            nodeHeuristic[i] = dDepth;
            nodeState[i] = dHeight;
            int startX = x - ceilY;
            int startDepth = depth;
            int startHeight = height;
            x += dx >> 2;
            depth += dDepth >> 2;
            height += dHeight >> 2;
            lastX = x - ceilY;
            lastDepth = depth;
            lastHeight = height;
            screenWidth[i] = 0;
            nodeNext[i] = 0;
            if (lastDepth >= 500) {
                // clip the segment start to the near plane
                if (startDepth < 500) {
                    startX = (lastX - startX) * (500 - startDepth) / (lastDepth - startDepth) + startX;
                    startHeight = (lastHeight - startHeight) * (500 - startDepth) / (lastDepth - startDepth) + startHeight;
                    startDepth = 500;
                }
                int scale = (cameraOffsetA << 12) / startDepth;
                int sy = horizonY - (startHeight * scale >> 12);
                int sx = 64 + (startX * scale >> 12);
                int width = roadWidth * scale >> 12;
                int edge = sy + 1 & ~1;
                if (width < 22) {
                    sx += width - 22 >> 1;
                    width = 22;
                } else if (width > 518) {
                    int excess = width - 518;
                    sx += (excess >> 1) + excess * camHeight / (ceilY << 1);
                    width = 518;
                }
                screenX[i] = sx;
                roadEdges[i] = edge;
                screenWidth[i] = width;
                nodeNext[i] = scale;
            }
            if (++index >= 0 && index < tileHeights[player.trackId]) {
                accum += blobData[segmentOffsets[player.trackId] + index];
                angle = frameDeltaY[segmentOffsets[player.trackId] + index] - frameOffset;
            } else {
                angle = -frameOffset;
            }
        }
        screenWidth[i] = 0;
        nodeNext[i] = 0;
        if (lastDepth >= 500 && dDepth > 0) {
            int scale = (cameraOffsetA << 12) / lastDepth;
            int sy = horizonY - (lastHeight * scale >> 12);
            int sx = 64 + (lastX * scale >> 12);
            int width = roadWidth * scale >> 12;
            int edge = sy + 1 & ~1;
            nodeY[i] = x;
            nodeParent[i] = depth;
            nodeDepth[i] = height;
            if (width < 22) {
                sx += width - 22 >> 1;
                width = 22;
            }
            screenX[i] = sx;
            roadEdges[i] = edge;
            screenWidth[i] = width;
            nodeNext[i] = scale;
        }
    }

}
