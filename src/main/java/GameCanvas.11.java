import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

    public static Player musicPlayer;
    public static ByteArrayInputStream[] soundStreams;
    public static InputStream resourceStream;
    public static String pendingText;
    public static int dataOffset;
    public static int[] colorTable;
    public static int combo;
    public static int tickCounter;
    public static int levelNumber;
    public static boolean savePending;
    public static int phaseCounter;
    public static int keyLayout;
    public static int menuCursor;
    public static int menuTop;
    public static int menuCount;
    public static int selectedItem;
    public static Image[] images;
    public static int screenX;
    public static int screenY;
    public static int textLength;
    public static int textOffset;
    public static int textLine;
    public static boolean soundOn;
    public static String statusText;
    public static String errorMessage;
    public static int messageTimer;
    public static int scrollOffset;
    public static int itemCount;
    public static String titleText;
    public static int selectionIndex;
    public static boolean firstRun;
    public static int optionCount;
    public static int fadeTimer;
    // key codes that have to be entered in order to unlock the cheat menu
    public static final int[] cheatKeys;
    public static Graphics graphics;
    // raw key states, a negative entry means the key is pressed
    public static byte[] keyStates;
    public static int lastKey;
    public static int elapsed;
    public static long bestTime;
    public static int state;
    public static int subState;
    public static boolean flashOn;
    public static boolean blinkOn;
    public static int animStep;
    public static int animDelay;
    public static int animLimit;
    public static int lives;
    public static Image frameImageA;
    public static Image frameImageB;
    public static boolean active;
    public static int currentLevel;
    public static boolean dirty;
    public static int bulletX;
    public static int bulletSpeed;
    public static int bulletCount;
    public static int bulletMax;
    public static int slowTimer;
    public static boolean finished;
    public static int roadOffset;
    public static boolean autoScroll;
    public static int hudTimer;
    public static int animPhase;
    public static int noticeTimer;
    public static int pauseTimer;
    public static int overlayTimer;
    public static int exitX;
    public static int boostTime;
    public static int drawZ;
    public static int missionCount;
    public static int[] missionIds;
    public static int[] angleTable;
    public static short[][] mapCells;
    public static byte[] doorState2;
    public static byte[] inputBufB;
    public static byte[] mapSteps;
    public static byte[][] chunkTable;
    public static byte[] cellTypes;
    public static byte[] spriteSizes;
    public static int cursorId;
    public static int cursorIndex;
    public static long clockTicks;
    public static int cursorRow;
    public static int cursorCol;
    public static int gameMode;
    public static int carType;
    public static int cellStep;
    public static boolean hasMoreSteps;
    public static int alertLevel;
    public static int mixPan;
    public static int currentTrigger;
    public static CarAgent player;
    public static CarAgent[] actors;
    public static int cooldown2;
    public static boolean cheatsUnlocked;
    public static boolean cheatStation;
    public static boolean cheatHealth;
    public static boolean inMissionMenu;
    public static int charIndex;
    public static int fadeOutTicks;
    public static int countdown;
    public static int accumulatedBonus;
    public static int cameraTilt;
    public static int alertLevel2;
    public static int distanceCm;
    public static int burstCount;
    public static int gridOffsetX;
    public static int expenseA;
    public static int cooldown;
    public static int expenseC;
    public static long scoreAccumulator;
    public static long bestScore2;
    public static int repairCost;
    public static Animation font;
    public static int bonusItem;
    public static boolean menuDirty;
    public static String[] labelTable;
    public static int[] menuValues;
    public static int menuIndex;
    public static boolean configured;

    // -----------------------------------------------------------------------
    // tick — synchronous state tick (called to advance one frame)
    // -----------------------------------------------------------------------
    private static void tick() {
        setSoftKeyIds(0, 1);
        if (font != null) {
            font.activeSet = 0;
        }
        int spare1 = 0;
        int spare2 = 0;
        // frame time as 12-bit fixed point seconds
        animDelay = (elapsed << 12) / 1000;
        animLimit = 6544;
        switch (state) {
        case 0: // splash screens, chosen by the time already shown
            loadPhaseOne();
            lives += animDelay;
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 128, 160);
            if (lives > 20480 && animStep > 7) {
                drawScaledTextById(11, 64, 80, 128, 3);
            } else if (lives > 12288 && animStep > 7) {
                drawScaledTextById(10, 64, 80, 128, 3);
            } else if (lives > 4096 && animStep > 7) {
                // image B centred, text below
                graphics.drawImage(frameImageB,
                        128 - frameImageB.getWidth() >> 1,    // (128-w)/2
                        160 - frameImageB.getHeight() >> 1,   // (160-h)/2
                        0);
                drawScaledTextById(9, 64,
                        (160 + frameImageB.getHeight() + 20) >> 1,
                        128, 1);
            } else if (animStep > 0) {
                // image A centred
                graphics.drawImage(frameImageA,
                        128 - frameImageA.getWidth() >> 1,
                        160 - frameImageA.getHeight() >> 1,
                        0);
            }
            break;

        case 1:
        case 8:
        case 9:
        case 13:
        case 15:
        case 16:
            paintMenu(false);
            break;

        case 2:
            drawProgressBar(150, 10, animStep);
            loadPhaseTwo();
            break;

        case 3:
            drawProgressBar(150, 20, animStep);
            loadPhaseFour();
            break;

        case 4:
            drawProgressBar(150, 10, animStep);
            loadPhaseThree();
            break;

        case 5:
            paintSplash();
            break;

        case 6:
        case 7:
            handleList();
            break;

        case 10:
            // cheat key sequence: restart it when the expected key is not held
            if (keyStates[cheatKeys[cooldown2]] >= 0 && anyActionKeyReleased()) {
                cooldown2 = 0;
            }
            if (cooldown2 == cheatKeys.length) {
                cooldown2 = 0;
                cheatsUnlocked = !cheatsUnlocked;
            }
            setCurrentBlock(2);
            // fall through
        case 11:
            paintMenu(true);
            break;

        case 12:
        case 14:
            paintMenu(false);
            break;

        case 17: // gameplay
            // Select track based on game mode
            int trackIdx = 4;
            if (gameMode != 3) {
                if (gameMode == 1) {
                    trackIdx = 4;
                } else if (gameMode == 5 || gameMode == 8) {
                    trackIdx = 5;
                } else {
                    trackIdx = 3;
                }
            }
            selectTrack(trackIdx);
            if (autoScroll) {
                setSoftKeyIds(5, 4);
            }
            if (cheatsUnlocked && keyStates[11] < 0) {
                menuDirty = true;
                menuIndex = 1;
                inMissionMenu = false;
                setState(41);
                break;
            }
            if (keyStates[19] < 0) {
                requestPlayback();
                showOptions();
            }
            if (keyStates[18] < 0) {
                requestPlayback();
                setState(18);
            }

            // while the slow-down timer runs, time passes at a third
            if (slowTimer > 0) {
                slowTimer -= animDelay;
                if (slowTimer <= 0) {
                    slowTimer = 0;
                    flashOn = true;
                    finished = false;
                } else {
                    animDelay /= 3;
                    finished = true;
                }
            }
            if (animPhase > 0) {
                animPhase -= 0 * animDelay >> 12;
                if (animPhase < 0) {
                    animPhase = 0;
                }
            }

            updatePlayer(animDelay);

            if (finished || CarAgent.turboTimer > 0) {
                bulletSpeed = bulletX;
                if (finished) {
                    int delta;
                    if ((delta = bulletSpeed - bulletCount) > 0) {
                        bulletCount += animDelay * delta / slowTimer;
                    }
                    if (bulletCount > bulletSpeed) { bulletCount = bulletSpeed; }
                } else {
                    bulletCount = bulletSpeed;
                }
                if (CarAgent.turboTimer <= 0) {
                    bulletMax = bulletSpeed;
                } else {
                    int delta;
                    if ((delta = bulletMax - bulletSpeed) > 0) {
                        int tt = (delta << 12) / CarAgent.turboTimer;
                        bulletMax -= tt * animDelay >> 12;
                    }
                    if (bulletMax < bulletSpeed) {
                        bulletMax = bulletSpeed;
                    }
                }
            } else {
                if (bulletSpeed != bulletX) {
                    bulletSpeed = bulletX;
                } else {
                    bulletCount = bulletSpeed;
                }
                bulletMax = bulletSpeed;
            }

            // Draw
            if (state == 17) { drawRoad(); }
            if (state == 17) { drawStatusBar(); }

            // Misc timers
            if (exitX > 0) {
                exitX -= animDelay;
                if (exitX < 0) { exitX = 0; }
            }
            updateMessage(animDelay);
            break;

        case 18:
            setSoftKeyIds(0, 3);
            if (animStep < 1) {
                firstRun = true;
                updateCamera();
            }
            if (keyStates[19] < 0) {
                resetInputState();
                setState(17);
            }
            break;

        case 19:
            {
                requestPlayback();
                System.gc();
                resetSelection();
                active = false;
                saveGame(true);
                setState(22);
                break;
            }

        case 22:
            {
                paintScreen(graphics);
                // map the pressed key to the menu action, partly depending on the key layout
                int action = 0;
                if (keyStates[6] < 0) {
                    if (keyLayout == 8) {
                        action = 6;
                    } else {
                        action = 25;
                    }
                } else if (keyStates[15] < 0) {
                    action = 23;
                } else if (keyStates[16] < 0) {
                    action = 24;
                } else if (keyStates[13] < 0) {
                    action = 21;
                } else if (keyStates[14] < 0) {
                    action = 32;
                } else if (keyStates[19] < 0) {
                    action = 26;
                } else if (isKeyMaskSet(48)) {
                    action = 25;
                } else if (keyStates[1] < 0) {
                    action = 1;
                } else if (keyStates[2] < 0) {
                    action = 2;
                } else if (keyStates[3] < 0) {
                    if (keyLayout == 8) {
                        action = 3;
                    } else {
                        action = 21;
                    }
                } else if (keyStates[4] < 0) {
                    action = 4;
                } else if (keyStates[5] < 0) {
                    if (keyLayout == 8) {
                        action = 5;
                    } else {
                        action = 23;
                    }
                } else if (keyStates[7] < 0) {
                    if (keyLayout == 8) {
                        action = 7;
                    } else {
                        action = 24;
                    }
                } else if (keyStates[8] < 0) {
                    action = 8;
                } else if (keyStates[9] < 0) {
                    if (keyLayout == 8) {
                        action = 9;
                    } else {
                        action = 32;
                    }
                } else if (keyStates[10] < 0) {
                    action = 10;
                }
                lastKey = 0;
                if (handleMenuKey(action)) {
                    System.gc();
                    setState(4);
                }
                break;
            }

        case 24:
            if (animStep < 1) {
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 128, 160);
                setCurrentBlock(3);
                drawScaledTextById(97, 64, 80, 128, 3);
                firstRun = true;
            }
            setSoftKeyIds(6, 1);
            if (isKeyMaskSet(48)) {
                if (savePending) {
                    clearData();
                    setState(19);
                    break;
                }
                setState(4);
            }
            break;

        case 25: // staged loading of the level data
            drawProgressBar(150, 5, animStep);
            if (animStep == 1) {
                CarAgent.sharedSprites = null;
                currentTrigger = loadLevelRecord(cellTypes[mapCells[cursorRow][cursorCol]], player);
            } else if (animStep == 2) {
                openResource("/5");
                CarAgent.sharedSprites = new Animation();
            } else if (animStep == 3) {
                CarAgent.sharedSprites.loadData(containsItem(0), 0);
                closeResource();
            } else if (animStep == 4) {
                CarAgent.sharedSprites.selectFrames(1 << currentTrigger, 0, -1, 0, -1);
                CarAgent.sharedSprites.activeSet = currentTrigger;
                CarAgent.sharedSprites.buildFrames();
            } else if (animStep > 4) {
                setState(35);
            }
            System.gc();
            break;

        case 26:
            System.gc();
            selectStage(cursorRow);
            blinkOn = true;
            break;

        case 28: // transition, then continue with the state stored in drawZ
            System.gc();
            if (subState == 0) {
                setState(drawZ);
                break;
            }
            if (subState == 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160);
                subState++;
                break;
            }
            if (subState == 1) {
                subState++;
            } else if (subState == 2) {
                subState++;
            } else if (subState == 3) {
                setState(drawZ);
            }
            break;

        case 29:
            if (drawSelectionMenu(doorState2[cursorRow])) {
                setState(26);
            } else {
                firstRun = true;
            }
            break;

        case 30:
            if (drawSelectionMenu(inputBufB[cursorRow])) {
                drawZ = 32;
                setState(28);
            } else {
                firstRun = true;
            }
            break;

        case 31:
            if (subState == 0) {
                preloadTracks(7, 7);
                selectTrack(7);
                subState++;
            }
            paintMenu(false);
            break;

        case 32: // mission end: totals, then the next mission or level
            if (subState == 0) {
                preloadTracks(6, 6);
                selectTrack(6);
                scoreAccumulator += cameraTilt + alertLevel2 + distanceCm + burstCount +
                        gridOffsetX + expenseA - cooldown - expenseC;
                if (scoreAccumulator < 0L) {
                    scoreAccumulator = 0L;
                }
                bestScore2 += scoreAccumulator;
                accumulatedBonus += cameraTilt + alertLevel2 + burstCount - expenseC;
                drawFinalStats(22, 11);
                subState++;
            } else if (subState == 1) {
                cursorId = -1;
                cursorIndex = -1;
                cursorCol = 0;
                clockTicks = 0;
                alertLevel = 0;
                subState++;
            }
            if ((bestTime & 511) <= 255) {
                drawTextById(66, 64, 145, 17);
            } else {
                graphics.setColor(6050396);
                graphics.fillRect(0, 143, 128, 17);
            }
            if (hasNegativeSaveByte()) {
                cursorRow++;
                if (cursorRow < missionCount) {
                    saveGame(true);
                    cursorCol = 0;
                    carType++;
                    if (doorState2[cursorRow] != -1) {
                        drawZ = 29;
                    } else {
                        drawZ = 26;
                    }
                    setState(28);
                } else {
                    if (currentLevel < 1) {
                        currentLevel++;
                        setState(3);
                        clearData();
                    } else {
                        currentLevel = 0;
                        setState(24);
                    }
                    cursorRow = 0;
                    carType = 0;
                    cursorCol = 0;
                }
                blinkOn = true;
            }
            break;

        case 34: // mission summary
            drawNotice(-1);
            if (subState == 0) {
                preloadTracks(6, 6);
                selectTrack(6);
                repairCost = 4 * countdown;
                scoreAccumulator += cameraTilt + alertLevel2 + distanceCm + burstCount +
                        gridOffsetX + -cooldown - expenseC - repairCost;
                if (scoreAccumulator < 0L) {
                    scoreAccumulator = 0L;
                }
                bestScore2 += scoreAccumulator;
                accumulatedBonus += cameraTilt + alertLevel2 + burstCount - expenseC;
                drawMissionSummary(22, 9);
            }
            subState++;
            if (subState > 10 && hasNegativeSaveByte()) {
                for (int idx = 0; idx < actors.length; idx++) {
                    if (actors[idx] != null) {
                        actors[idx].active = false;
                    }
                }
                if (spriteSizes[mapCells[cursorRow][cursorCol]] != -1) {
                    mixPan = spriteSizes[mapCells[cursorRow][cursorCol]];
                }
                reloadLevel(cursorRow);
                saveGame(true);
                blinkOn = true;
            }
            break;

        case 35: // mission dialogue, one text page per step
            hasMoreSteps = cellStep < mapSteps[mapCells[cursorRow][cursorCol]] - 1;
            drawNotice(missionIds[cursorRow]);
            if (subState == 0) {
                setCurrentBlock(bonusItem);
                drawPackedScaled(getBlockBytes(chunkTable[mapCells[cursorRow][cursorCol]][cellStep] & 255), 5, 80, 118, 6);
                setCurrentBlock(3);
            }
            subState++;
            if (subState > 10 && hasNegativeSaveByte()) {
                if (++cellStep >= mapSteps[mapCells[cursorRow][cursorCol]]) {
                    cellStep = 0;
                    setState(17);
                    blinkOn = true;
                    break;
                }
                hasMoreSteps = true;
                subState = 0;
            }
            break;

        case 39:
        case 40:
        case 41: // CHEAT_MENU
            updateMenu(state);
            break;

        default:
            break;
        }
        animStep++;
    }

    private static void drawFinalStats(int y, int rowHeight) {
        drawNotice(missionIds[cursorRow]);
        drawTextById(68, 64, y, 1);

        y += 4 * rowHeight;
        drawPacked(new StringBuffer().append("\\0").append(getBlockString(83)).toString().getBytes(), 5, y, 4 | 16);
        drawPacked(new StringBuffer().append("\\1").append(formatNumber((int) bestScore2)).append("$").toString().getBytes(), 123, y, 8 | 16);

        y += rowHeight;
        drawPacked(new StringBuffer().append("\\0").append(getBlockString(84)).toString().getBytes(), 5, y, 4 | 16);
        drawPacked(new StringBuffer().append("\\1").append(formatNumber(accumulatedBonus)).append("$").toString().getBytes(), 123, y, 8 | 16);
    }

    private static void drawMissionSummary(int y, int rowHeight) {
        drawNotice(missionIds[cursorRow]);
        System.out.println("DrawMissionSummaryInformation, first page");
        drawTextById(69, 64, y, 1);

        y += 3 * rowHeight / 2;
        drawPacked(new StringBuffer().append("\\0").append(getBlockString(85)).toString().getBytes(), 5, y, 4 | 16);
        drawPacked(new StringBuffer().append("\\1").append(cameraTilt).append("$").toString().getBytes(), 123, y, 8 | 16);

        y += rowHeight;
        drawPacked(new StringBuffer().append("\\0").append(getBlockString(86)).toString().getBytes(), 5, y, 4 | 16);
        drawPacked(new StringBuffer().append("\\1").append(alertLevel2).append("$").toString().getBytes(), 123, y, 8 | 16);

        y += rowHeight;
        if (dirty) {
            drawPacked(new StringBuffer().append("\\0").append(getBlockString(87)).append(" \\1 ").append(distanceCm / 10).append(".").append(distanceCm % 10).append("M").toString().getBytes(), 5, y, 4 | 16);
        } else {
            drawPacked(new StringBuffer().append("\\0").append(getBlockString(87)).append(" \\1 ").append(distanceCm / 10 * 3937 / 1200).append(".").append(distanceCm % 10).append(getBlockString(63)).toString().getBytes(), 5, y, 4 | 16);
        }
        drawPacked(new StringBuffer().append(distanceCm).append("$").toString().getBytes(), 123, y, 8 | 16);

        y += rowHeight;
        drawPacked(new StringBuffer().append("\\0").append(getBlockString(88)).append(" \\1").toString().getBytes(), 5, y, 4 | 16);
        drawPacked(new StringBuffer().append(burstCount).append("$").toString().getBytes(), 123, y, 8 | 16);

        y += rowHeight;
        drawPacked(new StringBuffer().append("\\0").append(getBlockString(89)).append(" \\1").toString().getBytes(), 5, y, 4 | 16);
        drawPacked(new StringBuffer().append(gridOffsetX).append("$").toString().getBytes(), 123, y, 8 | 16);

        y += 3 * rowHeight / 2;
        String dudStr = "0$";
        if (repairCost > 0) {
            dudStr = new StringBuffer().append("-").append(repairCost).append("$").toString();
        }
        drawPacked(new StringBuffer().append("\\0").append(getBlockString(90)).append(" \\1").toString().getBytes(), 5, y, 4 | 16);
        drawPacked(dudStr.getBytes(), 123, y, 8 | 16);

        y += rowHeight;
        dudStr = "0$";
        if (expenseA > 0) {
            dudStr = new StringBuffer().append("-").append(cooldown).append("$").toString();
        }
        drawPacked(new StringBuffer().append("\\0").append(getBlockString(91)).append(" \\1").toString().getBytes(), 5, y, 4 | 16);
        drawPacked(dudStr.getBytes(), 123, y, 8 | 16);

        y += rowHeight;
        dudStr = "0$";
        if (expenseC > 0) {
            dudStr = new StringBuffer().append("-").append(expenseC).append("$").toString();
        }
        drawPacked(new StringBuffer().append("\\0").append(getBlockString(79)).append(" \\1").toString().getBytes(), 5, y, 4 | 16);
        drawPacked(dudStr.getBytes(), 123, y, 8 | 16);

        y += rowHeight;
        graphics.setColor(16626725);
        graphics.drawLine(68, y, 123, y);

        y += rowHeight >> 1;
        drawTextById(76, 5, y, 4 | 16);
        drawPacked(new StringBuffer().append("\\1").append(scoreAccumulator).append("$").toString().getBytes(), 123, y, 8 | 16);

        // one numbered box per objective, the ones already reached in grey
        font.activeSet = 0;
        for (int idx = 0; idx < angleTable[cursorRow]; idx++) {
            if (idx <= cursorCol - 1) {
                graphics.setColor(6050396);
            } else {
                graphics.setColor(0xFF0000);
            }
            graphics.fillRect(127 - (angleTable[cursorRow] - idx) * 9, 4, 8, 9);
            drawText(new StringBuffer().append(idx + 1).append("").toString(), 127 - (angleTable[cursorRow] - idx) * 9 + 4, 5, 16 | 1);
        }
    }

    public static void switchState(int state) {
        menuDirty = true;
        menuIndex = 1;
        setState(state);
    }

    private static void updateMenu(int mode) {
        if (menuDirty) {
            if (mode == 40) {
                labelTable = new String[]{getBlockString(45), getBlockString(46), getBlockString(41)};
                menuValues = new int[]{4 * fadeOutTicks};
            } else if (mode == 39) {
                labelTable = new String[]{getBlockString(42), getBlockString(43), getBlockString(44), getBlockString(41)};
                menuValues = new int[]{4 * countdown, 100};
            } else if (mode == 41) {
                if (inMissionMenu) {
                    labelTable = new String[missionCount + 2];
                    labelTable[0] = "SELECT MISSION";
                    setCurrentBlock(bonusItem);
                    for (int idx = 0; idx < missionCount; idx++) {
                        labelTable[idx + 1] = new String(getBlockBytes(missionIds[idx]));
                    }
                    setCurrentBlock(3);
                    labelTable[labelTable.length - 1] = "BACK";
                    menuValues = new int[missionCount];
                } else {
                    labelTable = new String[]{"CHEAT STATION", "MAX HEALTH", "MIN FELONY", "+$123,456", "SKIP OBJECTIVE", "SKIP MISSION", "LEVEL WARP", "BACK"};
                    menuValues = new int[]{0, 0, 0, 0, 0, 0};
                }
            }
            menuDirty = false;
            configured = true;
        }

        if (isKeyMaskSet(4)) {
            menuIndex--;
            if (menuIndex < 1) {
                menuIndex = labelTable.length - 1;
            }
            configured = true;
        }
        if (isKeyMaskSet(8)) {
            menuIndex++;
            if (menuIndex >= labelTable.length) {
                menuIndex = 1;
            }
            configured = true;
        }

        drawMenu(mode);

        if (isKeyMaskSet(48)) {
            applyMenuChoice(mode);
            flashOn = true;
        }
    }

    private static void applyMenuChoice(int mode) {
        if (mode == 40) {
            if (menuIndex != 1) {
                setState(17);
                return;
            }
            if (menuValues[menuIndex - 1] <= accumulatedBonus) {
                accumulatedBonus -= menuValues[menuIndex - 1];
                setScore(0);
                menuValues = new int[]{4 * fadeOutTicks};
            }
        } else if (mode == 39) {
            if (menuIndex == 1) {
                if (menuValues[menuIndex - 1] <= accumulatedBonus) {
                    accumulatedBonus -= menuValues[menuIndex - 1];
                    player.setHealth(200);
                    menuValues = new int[]{4 * countdown, 100};
                }
            } else if (menuIndex == 2) {
                if (menuValues[menuIndex - 1] <= accumulatedBonus && charIndex < 5) {
                    accumulatedBonus -= menuValues[menuIndex - 1];
                    charIndex++;
                }
            } else {
                setState(17);
            }
        } else if (mode == 41) {
            if (inMissionMenu) {
                if (menuIndex - 1 < labelTable.length - 2) {
                    cursorId = -1;
                    cursorIndex = -1;
                    cursorCol = 0;
                    clockTicks = 0;
                    alertLevel = 0;
                    cursorRow = menuIndex - 1;
                    carType = mapCells[cursorRow][cursorCol];
                    selectStage(menuIndex - 1);
                }
                menuIndex = 1;
                inMissionMenu = false;
                menuDirty = true;
                return;
            }
            if (menuIndex == 1) {
                player.setHealth(200);
                return;
            }
            if (menuIndex == 2) {
                setScore(0);
                return;
            }
            if (menuIndex == 3) {
                accumulatedBonus += 123456;
                return;
            }
            if (menuIndex == 4) {
                cheatStation = true;
            } else if (menuIndex == 5) {
                cheatHealth = true;
            } else if (menuIndex == 6) {
                menuIndex = 1;
                menuDirty = true;
                inMissionMenu = true;
                return;
            }
            setState(17);
        }
    }

    private static void drawMenu(int mode) {
        setSoftKeyIds(2, 1);

        if (flashOn) {
            configured = true;
        }
        if (configured) {
            graphics.setClip(0, 0, 128, 160);
            requestPlayback();
            try {
                drawRoad();
                drawStatusBar();
                graphics.setColor(6050396);
                graphics.fillRect(0, 151, 128, 9);
                fillWedge(64, 152, 3, 16777215, 0);
                fillWedge(64, 158, 3, 16777215, 1);
            } catch (Exception e) {
            }
            graphics.setColor(15773760);
            graphics.fillRect(8, 47 + (menuIndex + 1) * 9 - 1, 112, 9);
            font.activeSet = 3;
            drawText(labelTable[0], 64, 47, 1);
            font.activeSet = 1;
            for (int i = 1; i < labelTable.length; i++) {
                drawText(labelTable[i], 10, 47 + (i + 1) * 9, 0);
            }
            int temp;
            for (temp = 0; temp < menuValues.length; temp++) {
                drawText(new StringBuffer().append(menuValues[temp]).append("$").toString(), 118, 47 + (temp + 2) * 9, 8);
            }
            drawTextById(84, 10, 47 + (temp + 3) * 9, 0);
            drawText(new StringBuffer().append(accumulatedBonus).append("$").toString(), 118, 47 + (temp + 3) * 9, 8);
            configured = false;
        }
        flashOn = false;
    }
}
