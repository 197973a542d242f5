import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    public static Player musicPlayer;
    public static ByteArrayInputStream[] soundStreams;
    public static InputStream resourceStream;
    public static int halfWidth;
    public static int halfHeight;
    public static Random random;
    public static short[] sinTable;
    public static final String[] labels;
    public static int frameCounter;
    public static int currentKey;
    public static int dataOffset;
    public static int selectedMenu;
    public static Image[] iconImages;
    public static int[][] collisionGrid;
    public static int menuCursor;
    public static int menuScroll;
    public static boolean hasSpecialStage;
    public static boolean specialUnlocked;
    public static boolean optionsMuted;
    public static int highScoreValue;
    public static int highScoreValue2;
    public static long lastFrameTime;
    public static String[] highScoreNames;
    public static final int[] palette;
    public static Graphics graphics;
    public static byte[] keyStates;
    public static byte[] keyStates2;
    public static long bestTime;
    public static int state;
    public static int bonusItem;
    public static boolean firstRun;
    public static boolean gameOverFlag;
    public static int animDelay;
    public static int lives;
    public static int currentLevel;
    public static boolean dirty;
    public static int menuStart;
    public static int anchorX;
    public static int anchorY;
    public static boolean autoScroll;
    public static int anchorZ;
    public static int pickupCount;
    public static boolean loaded;
    public static int cameraOffsetA;
    public static int cameraOffsetB;
    public static int camDistance;
    public static int animFrame;
    public static int heading;
    public static int animTimer;
    public static int headingOffset;
    public static int expCur;
    public static int expNext;
    public static int actorRadius;
    public static int itemCount;
    public static int headingOffset2;
    public static int doorState;
    public static int cameraDrift;
    public static int camHeight;
    public static int camYOffset;
    public static int gemIndex;
    public static int spawnX;
    public static int horizonPhase;
    public static int cameraLock;
    public static boolean climbFlag;
    public static boolean confirmBox;
    public static int exitMarker;
    public static int stageCount;
    public static byte[] tileFlags;
    public static byte[] tileHeights;
    public static short[] segmentOffsets;
    public static byte[] blobData;
    public static int mixStart;
    public static int trackAngle;
    public static byte[] frameDeltaY;
    public static boolean sfxLoop;
    public static int airborneFlag;
    public static boolean hitFlag;
    public static byte[] animLength;
    public static int camX;
    public static int camY;
    public static int camZ;
    public static int cosValue;
    public static int cosCam;
    public static int cameraWorldX;
    public static int cameraWorldY;
    public static int lookX;
    public static int clipX;
    public static int curCellType;
    public static int[] heightTable;
    public static int[] stageWidths;
    public static int[] stageHeights;
    public static short[][] mapCells;
    public static byte[] cellTypes;
    public static int[] offsetTable;
    public static byte[] chunkD;
    public static byte[] chunkE;
    public static int[] cellLimits;
    public static byte[] chunkG;
    public static byte[] chunkH;
    public static byte[] chunkI;
    public static byte[] chunkJ;
    public static int[] indexA;
    public static int[] indexB;
    public static byte[] frameCounts;
    public static byte[][] hitPoints;
    public static byte[][] frameIndexA;
    public static byte[][] frameIndexB;
    public static boolean[] hitFlagsArr;
    public static int[] bodyFlags;
    public static int[] neighborColumns;
    public static int[] neighborRows;
    public static int[] neighborSpeed;
    public static int[] neighborAngle;
    public static int[] neighborKind;
    public static byte[] neighborMode;
    public static boolean[] enabledFlags;
    public static byte[] bufH;
    public static byte[][] cacheA;
    public static byte[][] cacheB;
    public static byte[][] cacheC;
    public static byte[][] cacheD;
    public static int cursorId;
    public static int cursorIndex;
    public static long clockTicks;
    public static int cursorRow;
    public static int cursorCol;
    public static int gameMode;
    public static int carType;
    public static long deadline;
    public static int retryLimit;
    public static int alertLevel;
    public static int[] altPath;
    public static int altPathLen;
    public static int mixPan;
    public static int mixLoop;
    public static int mixGain;
    public static int currentTrigger;
    public static CarAgent player;
    public static CarAgent[] actors;
    public static CarAgent currentTrack2;
    public static int[] heatValues;
    public static int[] hitTableB;
    public static int[][] directionsA;
    public static int[][] directionsB;
    public static boolean camFlagA;
    public static boolean camFlagB;
    public static int cooldown;
    public static int cacheHold;
    public static int charIndex;
    public static int chaseCounter;
    public static int effectTimer;
    public static int eventCounter;
    public static int pathState;
    public static int animTimer2;
    public static int cameraTilt;
    public static int alertLevel2;
    public static int distanceCm;
    public static int burstCount;
    public static int gridOffsetX;
    public static int expenseA;
    public static int expenseC;
    public static boolean pauseShown;
    public static boolean autoAimEnabled;
    public static boolean hasSave;
    public static int energyLevel;
    public static boolean autoSave;
    public static int chargeTimer;
    public static int chargeLevel;
    public static boolean doorFlag;
    public static long scoreAccumulator;
    public static long bestScore2;
    public static boolean bonusStageFlag;
    public static Animation font;
    public static int dialogBlock;
    public static int highlightIndex;
    public static int speedMultA;
    public static int speedMultB;
    public static boolean gameFinished;

    private static void startEffect(int msgId, int slot) {
        queueMessage(msgId, 8192, 16560708, 10, slot);
    }

    // A queued message is replaced only by one with a lower priority value.
    public static void queueMessage(int msgId, int time, int color, int priority, int duration) {
        if (priority < anchorZ) {
            menuStart = msgId;
            anchorX = duration;
            anchorY = time + 5000;
            anchorZ = priority;
        }
    }

    private static void updateMessage(int dt) {
        int n;
        if (anchorY > 0) {
            if (autoScroll || gameFinished) {
                drawBottomBar();
                font.flag = 1;
                setCurrentBlock(anchorX);
                int n2 = getBlockString(menuStart).length();
                if (n2 >= 29) {
                    if (speedMultB < -7 || speedMultB > 7) {
                        speedMultA *= -1;
                    }
                    gameFinished = true;
                    speedMultB += speedMultA;
                } else {
                    speedMultA = 1;
                    speedMultB = 1;
                    gameFinished = false;
                }
                if (menuStart == 30 && anchorX == 3) {
                    System.out.println(new StringBuffer().append("1: ").append(speedMultB).append(", ").append(n2).toString());
                    n = 64 + speedMultB;
                    drawText(new StringBuffer().append(highlightIndex).append(" ").append(getBlockString(menuStart)).toString(), n, 153, 1);
                } else {
                    System.out.println(new StringBuffer().append("2: ").append(speedMultB).append(", ").append(n2).append(", ").append(anchorY).toString());
                    n = 64 + speedMultB;
                    drawTextById(menuStart, n, 153, 1);
                }
                setCurrentBlock(3);
                autoScroll = false;
            }
            anchorY -= dt;
            if (anchorY <= 0) {
                drawBottomBar();
                gameOverFlag = true;
            }
        } else {
            clearMessage();
        }
    }

    public static void clearMessage() {
        anchorY = 0;
        anchorZ = 32767;
        autoScroll = true;
    }

    private static void selectStage(int row) {
        cursorRow = row;
        if (cursorCol == 0) {
            mixPan = stageHeights[cursorRow];
            mixLoop = stageWidths[cursorRow];
            mixGain = heightTable[cursorRow];
        }
        reloadLevel(cursorRow);
    }

    private static void loadLevel(int row, int col) {
        pathState = 4001;
        eventCounter = 0;
        climbFlag = false;
        cameraLock = -1;
        effectTimer = -1;
        player.crashKind = 0;
        firstRun = true;
        loaded = false;
        pickupCount = 0;
        anchorY = 0;
        cursorRow = row;
        cursorCol = col;
        carType = mapCells[cursorRow][cursorCol];
        gameMode = chunkD[mapCells[cursorRow][cursorCol]];
        if (frameCounts[mapCells[cursorRow][cursorCol]] > 0 && (gameMode == 2 || gameMode == 1)) {
            cursorId = neighborColumns[hitPoints[mapCells[cursorRow][cursorCol]][0]];
            cursorIndex = neighborRows[hitPoints[mapCells[cursorRow][cursorCol]][0]];
        } else {
            cursorId = indexA[mapCells[cursorRow][cursorCol]];
            cursorIndex = indexB[mapCells[cursorRow][cursorCol]];
        }
        sfxLoop = hitFlagsArr[mapCells[cursorRow][cursorCol]];
        clockTicks = bestTime;
        if (currentLevel == 0 && cursorRow == 0 && cursorCol == 2) {
            clockTicks -= 6000L;
        }
        alertLevel = 4;
        cooldown = 0;
        hitFlag = false;
        camFlagA = false;
        altPathLen = -1;
        int scoreValue;
        if ((scoreValue = chunkE[mapCells[cursorRow][cursorCol]] & 0xFF) < 255) {
            setScore(scoreValue);
        } else {
            setScore(0);
        }
        int health;
        if ((health = chunkG[mapCells[cursorRow][cursorCol]] & 0xFF) < 255) {
            player.setHealth(health * 200 / 100);
        }
        updateSpriteFrame();
        if (gameMode == 4 || gameMode == 6 || gameMode == 8) {
            heatValues[carType] = hitTableB[carType];
        }
        else if (gameMode == 1) {
            doorFlag = false;
            heatValues[carType] = hitTableB[carType] / 2;
        } else {
            if (gameMode == 2) {
                doorFlag = false;
            }
            heatValues[carType] = 0;
        }
        if (gameMode == 3) {
            currentTrack2.spawn(player.trackId, player.progress, player.direction);
            int[] route = rotateDirections(currentTrack2.planRoute(player.trackId, player.progress, (player.direction + 2) % 4));
            currentTrack2.routeCodes = new int[route.length + 1];
            System.arraycopy(route, 0, currentTrack2.routeCodes, 0, route.length);
            currentTrack2.routeCodes[route.length] = 5;
            currentTrack2.distOffset = 0;
            currentTrack2.state = 9;
            energyLevel = 0;
            autoSave = false;
            chaseCounter = 0;
            camFlagB = false;
        }
        if (gameMode == 5) {
            player.hitCount = 0;
            hasSave = false;
            cursorId = frameIndexA[mapCells[cursorRow][cursorCol]][player.hitCount] & 0xFF;
            cursorIndex = frameIndexB[mapCells[cursorRow][cursorCol]][player.hitCount] & 0xFF;
            indexA[mapCells[cursorRow][cursorCol]] = cursorId;
            indexB[mapCells[cursorRow][cursorCol]] = cursorIndex;
        }
        chooseMove();
        int shape;
        if ((shape = chunkJ[mapCells[cursorRow][cursorCol]] & 0xFF) < 255) {
            player.shapeIdx = shape;
            autoAimEnabled = true;
            int hold;
            if ((hold = chunkI[mapCells[cursorRow][cursorCol]] & 0xFF) < 255) {
                cacheHold = hold;
            }
        } else {
            autoAimEnabled = false;
        }
        cacheHold = 99;
        int level;
        if ((level = chunkH[carType] & 0xFF) < 255) {
            charIndex = level;
        }
        if (charIndex > 5) {
            charIndex = 5;
        }
        chunkH[carType] = (byte) charIndex;
        player.setPos(0);
        player.crashed = false;
        player.stunned = false;
        player.crashed = false;
        player.stunTimer = 0;
        bonusStageFlag = false;
        if (currentLevel == 0 && cursorRow == 0 && cursorCol == 2) {
            bonusStageFlag = true;
        }
        expenseA = 0;
        gridOffsetX = 0;
        burstCount = 0;
        distanceCm = 0;
        alertLevel2 = 0;
        cameraTilt = 0;
        animTimer2 = 0;
        if (!pauseShown) {
            expenseC = 0;
        } else {
            pauseShown = false;
        }
        scoreAccumulator = 0L;
        if (cursorCol == 0) {
            bestScore2 = 0L;
        }
        chargeLevel = 0;
        chargeTimer = 0;
        deadline = offsetTable[carType] * 1000;
        retryLimit = 2;
        if (gameMode == 2 || gameMode == 1 || gameMode == 5 || gameMode == 3) {
            for (int n8 = 0; n8 < frameCounts[carType]; ++n8) {
                int targetProgress;
                int targetTrack;
                if (gameMode == 3) {
                    targetProgress = player.progress;
                    targetTrack = player.trackId;
                } else {
                    targetProgress = neighborRows[hitPoints[mapCells[cursorRow][cursorCol]][n8]];
                    targetTrack = neighborColumns[hitPoints[mapCells[cursorRow][cursorCol]][n8]];
                }
                if (gameMode != 5 && player.trackId == targetTrack) {
                    if (!player.reversed && player.progress > targetProgress || player.reversed && player.progress < targetProgress) {
                        targetProgress = player.progress + player.progress - targetProgress;
                    } else if (player.progress == targetProgress) {
                        if (gameMode == 3) {
                            if (!player.reversed) {
                                --targetProgress;
                            } else {
                                ++targetProgress;
                            }
                        } else {
                            if (player.reversed) {
                                --targetProgress;
                            }
                            else {
                                ++targetProgress;
                            }
                        }
                    }
                }
                (actors[n8]).lane = n8;
                if (targetTrack == player.trackId) {
                    (actors[n8]).respawnAt(targetTrack, targetProgress, player.worldX, 0, player.direction);
                    (actors[n8]).setup(targetTrack, targetProgress, 0, player.worldX, hitPoints[mapCells[cursorRow][cursorCol]][n8]);
                }
                else {
                    (actors[n8]).respawnAt(targetTrack, targetProgress, player.worldX, 0, bodyFlags[hitPoints[mapCells[cursorRow][cursorCol]][n8]]);
                    (actors[n8]).setup(targetTrack, targetProgress, 0, targetProgress, hitPoints[mapCells[cursorRow][cursorCol]][n8]);
                }
                (actors[n8]).setHealth(neighborSpeed[hitPoints[mapCells[cursorRow][cursorCol]][n8]]);
                (actors[n8]).topSpeed = (neighborAngle[hitPoints[mapCells[cursorRow][cursorCol]][n8]] << 12) * 10 / 36;
                (actors[n8]).boostBonus = neighborKind[hitPoints[mapCells[cursorRow][cursorCol]][n8]];
                (actors[n8]).rumbleLevel = neighborMode[hitPoints[mapCells[cursorRow][cursorCol]][n8]];
                (actors[n8]).enabled = enabledFlags[hitPoints[mapCells[cursorRow][cursorCol]][n8]];
                if (player.reversed) {
                    (actors[n8]).routeCodes = directionsB[hitPoints[mapCells[cursorRow][cursorCol]][n8]];
                }
                else {
                    (actors[n8]).routeCodes = directionsA[hitPoints[mapCells[cursorRow][cursorCol]][n8]];
                }
                if (gameMode == 3) {
                    (actors[n8]).state = 10;
                }
            }
        }
        player.crashKind = 0;
        if (gameMode == 4) {
            frameCounts[carType] = 1;
            altPathLen = 1;
            for (int n6 = 0; n6 < stageCount; ++n6) {
                if (tileFlags[n6] == cellLimits[carType]) {
                    altPath[altPathLen] = n6;
                    altPathLen++;
                }
            }
            ++altPathLen;
        }
        if (currentTrigger == cellTypes[mapCells[cursorRow][cursorCol]] && CarAgent.sharedSprites != null) {
            setState(35);
            return;
        }
        setState(25);
    }

    private static void reloadLevel(int n) {
        resetRace(mixGain, mixLoop, mixPan);
        loadLevel(n, cursorCol);
    }

    private static boolean drawSelectionMenu(final int n) {
        if (bonusItem == -1) {
            return true;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        graphics.setColor(0xFDB425);
        graphics.fillRect(2, 20, 124, 120);
        graphics.setColor(0x5C525C);
        graphics.fillRect(3, 21, 122, 118);
        setCurrentBlock(dialogBlock);
        drawPackedScaled(getBlockBytes(cacheD[n][bonusItem] & 0xFF), 5, 32, 120, 20);
        setCurrentBlock(3);
        if (cacheA[n][bonusItem] == 0) {
            String s = new String(getBlockBytes(cacheB[n][bonusItem] & 0xFF));
            drawText(new StringBuffer().append("\\1").append(s).append(":\\0").toString(), 5, 22, 20);
        } else {
            String s = new String(getBlockBytes(cacheC[n][bonusItem] & 0xFF));
            drawText(new StringBuffer().append("\\1").append(s).append(":\\0").toString(), 123, 130, 24);
        }
        setSoftKeyIds(6, 1);
        if (isKeyMaskSet(48)) {
            if (bonusItem >= bufH[n] - 1) {
                bonusItem = -1;
            } else {
                ++bonusItem;
            }
        }
        return false;
    }

    public static int mirrorSegment(final int n, final int n2) {
        return tileHeights[n] - 1 - n2;
    }

    public static int mirrorOffset(final int n) {
        return 1023 - n;
    }

    private static int[] rotateDirections(final int[] array) {
        final int[] array2 = new int[array.length];
        for (int i = 0; i < array.length; ++i) {
            array2[array.length - 1 - i] = (array[i] + 2) % 4;
        }
        return array2;
    }

    private static void resetPlayerState(final int segPos) {
        cameraOffsetA = 128;
        cameraOffsetB = 300;
        gemIndex = segPos;
        itemCount = 0;
        headingOffset2 = 0;
        doorState = player.segment;
        cameraDrift = player.segPos - 720;
        camHeight = player.laneOffset;
        camYOffset = 0;
        animFrame = 0;
        heading = 0;
        animTimer = 0;
        headingOffset = 512 + player.direction * -512;
        spawnX = 0;
        horizonPhase = 0;
        for (int n = (tileHeights[player.trackId] - 1 < player.segment) ? (tileHeights[player.trackId] - 1) : player.segment, i = 0; i < n; ++i) {
            spawnX += blobData[segmentOffsets[player.trackId] + i];
            horizonPhase += frameDeltaY[segmentOffsets[player.trackId] + i];
        }
        if (cameraDrift < 0) {
            cameraDrift += 1024;
            --doorState;
        }
        cameraLock = -1;
        climbFlag = false;
        confirmBox = false;
    }

    // Derives the camera and look-at positions from the player's place on the track.
    public static void updateCamera() {
        animFrame = animTimer - spawnX;
        heading = headingOffset - spawnX + trackAngle;
        if (climbFlag && (player).airborne <= 1 && exitMarker == -1) {
            exitMarker = (player.segment << 10) + player.segPos;
        }
        cosValue = sinTable[((512 - (trackAngle + headingOffset - mixStart)) & 0x7FF)];
        cosCam = sinTable[((trackAngle + headingOffset - mixStart) & 0x7FF)];
        int yOffset2 = player.laneOffset + camYOffset;
        int yOffset = (player.segment - tileHeights[(player).trackId] - (animLength[curCellType] >> 1)) * 1024 + player.segPos;
        expCur = wrapAngle(heading);
        if (player.reversed && airborneFlag < 0) {
            cameraWorldX = -yOffset2 - (((camDistance + 720) * sinTable[((512 - animFrame) & 0x7FF)]) >> 12);
            cameraWorldY = -yOffset + (((camDistance + 720) * sinTable[(animFrame & 0x7FF)]) >> 12);
        }
        else {
            cameraWorldX = yOffset2 + (((camDistance + 720) * sinTable[((512 - animFrame) & 0x7FF)]) >> 12);
            cameraWorldY = yOffset - (((camDistance + 720) * sinTable[(animFrame & 0x7FF)]) >> 12);
        }
        if (airborneFlag >= 0) {
            if (expNext == 1) {
                lookX = yOffset2 + (((camDistance + 720) * sinTable[((512 - heading) & 0x7FF)]) >> 12);
                clipX = yOffset - (((camDistance + 720) * sinTable[(heading & 0x7FF)]) >> 12);
            }
            else if (expNext == 0) {
                if (player.segment >= -8 && player.segment < tileHeights[(player).trackId]) {
                    lookX = yOffset2 - (((camDistance + 720) * sinTable[((512 - -animFrame) & 0x7FF)]) >> 12);
                    clipX = yOffset - (((camDistance + 720) * sinTable[(-animFrame & 0x7FF)]) >> 12);
                }
                else {
                    lookX = -yOffset + (((camDistance + 720) * sinTable[((512 - heading) & 0x7FF)]) >> 12);
                    clipX = yOffset2 - (((camDistance + 720) * sinTable[(heading & 0x7FF)]) >> 12);
                }
            } else if (expNext == 2) {
                if (player.segment >= -8 && player.segment < tileHeights[(player).trackId]) {
                    lookX = yOffset2 + (((camDistance + 720) * sinTable[((512 - animFrame) & 0x7FF)]) >> 12);
                    clipX = yOffset - (((camDistance + 720) * sinTable[(animFrame & 0x7FF)]) >> 12);
                }
                else {
                    lookX = yOffset + (((camDistance + 720) * sinTable[((512 - heading) & 0x7FF)]) >> 12);
                    clipX = -yOffset2 - (((camDistance + 720) * sinTable[(heading & 0x7FF)]) >> 12);
                }
            } else if (expNext == 3) {
                if (player.segment >= -8 && player.segment < tileHeights[(player).trackId]) {
                    lookX = yOffset2 - (((camDistance + 720) * sinTable[((512 - heading) & 0x7FF)]) >> 12);
                    clipX = yOffset + (((camDistance + 720) * sinTable[(heading & 0x7FF)]) >> 12);
                }
                else {
                    lookX = -yOffset2 + (((camDistance + 720) * sinTable[((512 - heading) & 0x7FF)]) >> 12);
                    clipX = -yOffset - (((camDistance + 720) * sinTable[(heading & 0x7FF)]) >> 12);
                }
            }
        }
        else if (expCur >= -256 && expCur < 256) {
            expNext = 1;
            lookX = yOffset2 + (((camDistance + 720) * sinTable[((512 - heading) & 0x7FF)]) >> 12);
            clipX = yOffset - (((camDistance + 720) * sinTable[(heading & 0x7FF)]) >> 12);
        }
        else if (expCur >= 256 && expCur < 768) {
            expNext = 0;
            lookX = -yOffset + (((camDistance + 720) * sinTable[((512 - heading) & 0x7FF)]) >> 12);
            clipX = yOffset2 - (((camDistance + 720) * sinTable[(heading & 0x7FF)]) >> 12);
        }
        else if (expCur >= -768 && expCur < -256) {
            expNext = 2;
            lookX = yOffset + (((camDistance + 720) * sinTable[((512 - heading) & 0x7FF)]) >> 12);
            clipX = -yOffset2 - (((camDistance + 720) * sinTable[(heading & 0x7FF)]) >> 12);
        }
        else if ((expCur > -1280 && expCur <= -768) || (expCur > 768 && expCur <= 1280)) {
            expNext = 3;
            lookX = -yOffset2 + (((camDistance + 720) * sinTable[((512 - heading) & 0x7FF)]) >> 12);
            clipX = -yOffset - (((camDistance + 720) * sinTable[(heading & 0x7FF)]) >> 12);
        }
        if (airborneFlag >= 0 && player.segment >= -8 && player.segment < tileHeights[(player).trackId]) {
            camX = ((yOffset * sinTable[((512 - animFrame) & 0x7FF)]) + (yOffset2 * sinTable[(animFrame & 0x7FF)])) >> 12;
            camY = ((yOffset * sinTable[(animFrame & 0x7FF)]) - (yOffset2 * sinTable[((512 - animFrame) & 0x7FF)])) >> 12;
            camY -= (camDistance + 720);
            camZ = cameraOffsetB + gemIndex + actorRadius;
        }
        else if (tileHeights[(player.trackId)] > player.segment && airborneFlag < 0) {
            if (expNext == 0) {
                camX = yOffset2 + ((yOffset * -sinTable[((trackAngle + headingOffset - mixStart) & 0x7FF)]) >> 12);
                camY = yOffset - (camDistance + 720);
            }
            else if (expNext == 1) {
                camX = yOffset2 + ((yOffset * sinTable[((512 - (trackAngle + headingOffset - mixStart)) & 0x7FF)]) >> 12);
                camY = yOffset - (camDistance + 720);
            }
            else if (expNext == 2) {
                camX = yOffset2 + ((yOffset * sinTable[((trackAngle + headingOffset - mixStart) & 0x7FF)]) >> 12);
                camY = yOffset - (camDistance + 720);
            }
            else if (expNext == 3) {
                camX = yOffset2 + ((yOffset * -sinTable[((512 - (trackAngle + headingOffset - mixStart)) & 0x7FF)]) >> 12);
                camY = yOffset - (camDistance + 720);
            }
        }
        else {
            camX = ((yOffset * sinTable[((512 - animFrame) & 0x7FF)]) + (yOffset2 * sinTable[(animFrame & 0x7FF)])) >> 12;
            camY = ((yOffset * sinTable[(animFrame & 0x7FF)]) - (yOffset2 * sinTable[((512 - animFrame) & 0x7FF)])) >> 12;
            camY -= (camDistance + 720);
        }
    }

    public GameCanvas() {
        this.setFullScreenMode(true);
        keyStates = new byte[20];
        keyStates2 = new byte[20];
        lives = 0;
        setState(0);
        bonusItem = 0;
        firstRun = true;
        Display.getDisplay(GloftDRVR.getInstance()).setCurrent(this);
    }

    public final void restoreDisplay() {
        Display.getDisplay(GloftDRVR.getInstance()).setCurrent(this);
    }

    public static final int scaleSpeed(final int n) {
        if (n == 0) {
            return 0;
        }
        int n2;
        if (dirty) {
            n2 = n * 36 / 10 >> 12;
        }
        else {
            n2 = n * 2237 / 1000 >> 12;
        }
        return n2;
    }

    public static final int getFacingDirection() {
        int n = -1;
        if (GameCanvas.expCur > 256 && GameCanvas.expCur <= 768) {
            n = 0;
        }
        else if (GameCanvas.expCur > -256 && GameCanvas.expCur <= 256) {
            n = 1;
        }
        else if (GameCanvas.expCur > -768 && GameCanvas.expCur <= -256) {
            n = 2;
        }
        else if ((GameCanvas.expCur > -1280 && GameCanvas.expCur <= -768) || (GameCanvas.expCur > 768 && GameCanvas.expCur <= 1280)) {
            n = 3;
        }
        return n;
    }
}
