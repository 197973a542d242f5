/*
 * Game is a full-screen canvas whose shared game state lives in static fields. It runs a timed
 * banner strip, sets up each stage and steps through story dialogue pages, and also draws arrows,
 * the battle frame and colour gradients. Stage setup runs prepareStage, then runStage, then
 * enterStage once for each bonusPhase from 0 to 3. Each phase reads per-row tables through the row
 * index cellIndex[worldIndex][levelIndex]. A banner is started by setBanner and then drawn and
 * counted down by updateBanner on every call, until clearBanner resets it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {

    static final int[] packIds = {25, 26, 27, 28, 29};
    static final int[] menuPackIds = {26, 27, 28, 29};
    static final int[] cellFlags;
    static final int[] cellRotations;
    static final int[] colIds;
    static final int[] bandTable;
    /**
     * Used by drawStoryPage: element 0 of the cashIndex row is passed to MathUtil.setFrame and
     * element 1 picks the HUD image to load.
     */
    static final int[][] frameTables;
    static final int[][] frameIndexTables;
    static final int[] checkpointIds;
    static Graphics gfx;
    static long startTime2;
    static byte[] saveData;
    static long startTime;
    static int lastResult;
    static int camY;
    /**
     * Story page state: -1 means free banks and load the HUD, 0 drops the HUD image, 1 reloads
     * portrait banks, and 2 or more draws page subStep - 2.
     */
    static int subStep;
    /**
     * Selects which enterStage phase runs; runStage sets it back to 0 after the four phases.
     */
    static int bonusPhase;
    static boolean dirty2;
    static boolean dirty3;
    static boolean gameOver;
    static boolean soundOn;
    static int scrollSpeed;
    static Image bgImage;
    static int blinkTick;
    static int[] menuCursors;
    static boolean menuDirty;
    static boolean dirtyB;
    static boolean[] dirtyFlags;
    static byte[] playerRecords;
    static boolean demoMode;
    static int cashIndex;
    static int altIndex;
    static int choice3;
    static boolean allCleared;
    static int[] itemCounts;
    static byte itemCount;
    static byte[] cellWidths;
    static int pendingValue;
    static int pendingCount;
    static boolean musicOn;
    static boolean soundOn2;
    static int comboCount;
    static boolean helpOn;
    static Sprite[] bannerSprites;
    static int cashLeft;
    static int bannerPhase;
    static int bannerX;
    static int bannerTimer;
    /**
     * Holds the banner's full duration, so updateBanner can compute elapsed time as bannerStartX -
     * bannerTimer.
     */
    static int bannerStartX;
    static int bannerColor;
    /**
     * Lower values win; clearBanner sets 32767 so that any banner with a smaller priority is
     * accepted.
     */
    static int bannerPriority;
    static int bannerTextIndex;
    static Sprite bannerIcon;
    static boolean bannerShown;
    static short[][] frameSizes;
    static int focusIndex;
    static int dialogTop;
    static int dialogBottom;
    /**
     * Text reveal progress for story pages; the revealed pixel offset is dialogScroll * 60 / 1000,
     * and each 240-pixel line spans 4000 units.
     */
    static int dialogScroll;
    static int entryCount;
    static int[] carColorIndex;
    static boolean doAction;
    static boolean crashed2;
    static short[] objW;
    static short[] objH;
    static short[] objSpeed;
    /**
     * Maps a world and level to the row index used by every per-row table such as pathX, pathY,
     * pathPoints and timeLimits.
     */
    static short[][] cellIndex;
    static short[] pathSpeed;
    static short[] timeLimits;
    static short[] pathDir;
    static short[] pathGroup;
    static int[] carTypeIds;
    static short[] pathX;
    static short[] pathY;
    static short[] pathW;
    static short[] pathH;
    static short[] pathLinkB;
    static short[] pathLinkC;
    static short[] pathPoints;
    static short[][] pathPointList;
    static short[][] pathStepsA;
    static short[][] frameTable;
    static boolean[] pathActive;
    static short[] frameKeyA;
    static short[] frameKeyC;
    static short[] frameKeyD;
    static short[] frameLinkB;
    static short[] frameLinkC;
    static short[] frameLinkD;
    static int[] frameIntA;
    static int[] frameIntB;
    static boolean[] boolTable;
    static short[] frameExtraA;
    static short[] groupD;
    static int[] choiceCounts;
    static short[][] groupListA;
    static short[][] groupListB;
    static short[][] groupListC;
    static short[][] groupListD;
    static int[][] groupIntListB;
    static boolean useStageParams;
    static int currentLevel2;
    static int hoverCol;
    static int comboBase;
    static long holdTime;
    static int worldIndex;
    static int levelIndex;
    static int curKind;
    static int carIndex;
    static long elapsedMillis;
    static int medalTier;
    static int[] altIconIndexes;
    static int altIconCount;
    static int keys;
    static int coins;
    static int speedC;
    static Image hudImage;
    static int activeBank;
    static Car player;
    static Car[] actorList;
    static Car bonusCar;
    static short[] ammo;
    static short[] bestTimes;
    static short[][] shortGridV;
    static short[][] shortGridW;
    static boolean exitFlag;
    static boolean attackFlag;
    static int camX;
    static int attackTick;
    static int[][] attackTable;
    static int ammoCount;
    static int effectFrame;
    static int waitTick;
    static int damageCost;
    static int effectTimerB;
    static int effectTimerC;
    static int effectTimerD;
    static int effectTimerE;
    static int effectTimerF;
    static int costA;
    static int bailCost;
    static int crashCount;
    static boolean levelUpFlag;
    static boolean armed;
    static boolean bonusFlag;
    static int shakeX;
    static int objectiveTimer;
    static boolean cursorVisible;
    static int pauseTicks;
    static int pauseLeft;
    static boolean hideHud;
    static long bestTime4;
    static long earnedB;
    static int fontColor;
    static boolean bannerPlayerSide;
    /**
     * drawBattleFrame reads 50 entries from offset 0 as one row of ARGB pixels.
     */
    static int[] pixelBuffer;

    /**
     * Integer.MIN_VALUE comes back unchanged, because its negation overflows.
     */
    static int negate(int a) {
        return -a;
    }

    /**
     * Uses fixed duration 8192, priority 10 and no icon; while such a banner is showing, another
     * priority-10 banner is refused because setBanner needs a strictly smaller priority.
     */
    private static void queueBanner(int a, boolean b) {
        setBanner(a, 8192, 16560708, 10, null, b);
    }

    // 仅当新横幅优先级更高(数值更小)且玩家未处于动作状态时才替换当前横幅
    private static void setBanner(int a, int b, int c, int d, Sprite s, boolean me) {
        if (d < bannerPriority && player.actionState == 0) {
            bannerPlayerSide = me;
            bannerX = a;
            bannerTimer = b;
            bannerStartX = b;
            bannerColor = c;
            bannerPriority = d;
            // Restarting at phase 0 makes every new banner begin with the blank strip before its
            // bar appears.
            bannerPhase = 0;
            bannerIcon = s;
        }
    }

    /**
     * a is the amount subtracted from the timer on each call. For a duration of 8192, phase 0
     * lasts until more than 200 units have elapsed (timer below 7992), phase 1 draws until fewer
     * than 200 remain, and phase 2 draws only the blank strip for the last 200.
     */
    private static void updateBanner(int a) {
        if (bannerTimer > 0) {
            gfx.setColor(16777215);
            // The strip is cleared one pixel taller on each side than the 20-pixel bar drawn at y
            // 97, leaving a border above and below.
            gfx.fillRect(0, 96, 240, 22);
            switch (bannerPhase) {
                case 0:
                    if (bannerStartX - bannerTimer > 200) {
                        // Switching phase here breaks before drawing, so the bar first appears on
                        // the next call.
                        bannerPhase = 1;
                    }
                    break;
                case 1:
                    if (bannerTimer < 200) {
                        // When the phase drops to 2 the bar is skipped on this call too.
                        bannerPhase = 2;
                    } else {
                        // This one colour value gets the same gradient pair that drawBattleFrame
                        // uses for its header band; every other colour is a flat fill.
                        if (bannerColor == 16750689) {
                            fillGradient(gfx, 0, 97, 240, 20, bannerColor, 16772961, true);
                        } else {
                            gfx.setColor(bannerColor);
                            gfx.fillRect(0, 97, 240, 20);
                        }
                        // Only banners set with me true use fontColor; the colour goes back to 1
                        // afterwards so that later text keeps the default.
                        MathUtil.setFontColor(bannerPlayerSide ? fontColor : 1);
                        drawText(bannerX, 0, 120, 105, 3);
                        MathUtil.setFontColor(1);
                        if (bannerIcon != null) {
                            // The icon is drawn twice, and the two calls differ only in the 16 and
                            // 223 arguments.
                            bannerIcon.draw(gfx, bannerX - 59, 16, 0x5f, 0);
                            bannerIcon.draw(gfx, bannerX - 59, 223, 0x5f, 0);
                        }
                    }
                    break;
                case 2:
            }
            // The timer drops after drawing; once it reaches zero or below, the next call clears
            // the banner.
            bannerTimer -= a;
        } else {
            clearBanner();
        }
    }

    static void clearBanner() {
        bannerTimer = 0;
        bannerPhase = 0;
        bannerPriority = 32767;
        bannerIcon = null;
        bannerPlayerSide = false;
    }

    /**
     * Only the first level of a world (levelIndex 0) loads keys, coins and speedC from objSpeed,
     * objH and objW. Later levels keep the values carried over from earlier levels.
     */
    private static void prepareStage(int c) {
        worldIndex = c;
        if (levelIndex == 0) {
            keys = objSpeed[c];
            coins = objH[c];
            speedC = objW[c];
        }
        runStage(worldIndex);
    }

    // 关卡初始化分 4 个阶段执行，由 bonusPhase 选择当前阶段
    private static void enterStage(int c, int levelIdx) {
        switch (bonusPhase) {
            case 0:
                player.boosting = false;
                player.actionState = 0;
                dirty2 = true;
                bannerShown = false;
                bannerTextIndex = 0;
                bannerTimer = 0;
                worldIndex = c;
                levelIndex = levelIdx;
                // carIndex keeps the row index, so code that runs later can use it.
                carIndex = cellIndex[worldIndex][levelIndex];
                // In demo mode curKind is left as the caller set it; resetCursor, for example,
                // sets 5.
                if (!demoMode) {
                    curKind = pathDir[cellIndex[worldIndex][levelIndex]];
                }
                shakeX = 0;
                if (demoMode) {
                    // Demo kind 3 enables the action and zeroes the row's point count; 255 in
                    // currentLevel2 and hoverCol marks that no target was taken from the tables.
                    if (curKind == 3) {
                        doAction = true;
                        pathPoints[cellIndex[worldIndex][levelIndex]] = 0;
                    } else {
                        doAction = false;
                    }
                    currentLevel2 = 255;
                    hoverCol = 255;
                } else {
                    // Kinds 1 and 2 with at least one point take their target from the first
                    // point's frameKeyC and frameKeyD; all other cases use the row's pathLinkB and
                    // pathLinkC.
                    if (pathPoints[cellIndex[worldIndex][levelIndex]] > 0 && (curKind == 2 || curKind == 1)) {
                        currentLevel2 = frameKeyC[pathPointList[cellIndex[worldIndex][levelIndex]][0]];
                        hoverCol = frameKeyD[pathPointList[cellIndex[worldIndex][levelIndex]][0]];
                    } else {
                        currentLevel2 = pathLinkB[cellIndex[worldIndex][levelIndex]];
                        hoverCol = pathLinkC[cellIndex[worldIndex][levelIndex]];
                    }
                    comboBase = 0;
                    doAction = pathActive[cellIndex[worldIndex][levelIndex]];
                }
                camX = 0;
                crashed2 = false;
                exitFlag = false;
                // -1 means no alternative icons; phase 3 fills them in for kind 4.
                altIconCount = -1;
                Car.paused = false;
                break;
            case 1:
                // Demo kind 3 with the action enabled gives 75. Otherwise the row's pathGroup is
                // used, with values of 0xff or more read as 0: 0xff gives 0, and 40 gives 40.
                clampProgress(demoMode && curKind == 3 && doAction ? 75 : pathGroup[cellIndex[worldIndex][levelIndex]] >= 0xff ? 0 : (int) pathGroup[cellIndex[worldIndex][levelIndex]]);
                if (pathX[cellIndex[worldIndex][levelIndex]] < 0xff) {
                    // Health is twice the table value, so 50 gives 100; a value of 0xff or more
                    // leaves health unchanged.
                    player.setHealth(pathX[cellIndex[worldIndex][levelIndex]] * 200 / 100);
                }
                // Kinds 4, 6 and 7 get the row's full bestTimes, kind 1 gets half (90 gives 45),
                // and every other kind gets 0; kinds 1 and 2 also show the HUD.
                if (curKind == 4 || curKind == 6 || curKind == 7) {
                    ammo[cellIndex[worldIndex][levelIndex]] = bestTimes[cellIndex[worldIndex][levelIndex]];
                } else if (curKind == 1) {
                    hideHud = false;
                    ammo[cellIndex[worldIndex][levelIndex]] = (short) (bestTimes[cellIndex[worldIndex][levelIndex]] / 2);
                } else {
                    if (curKind == 2) {
                        hideHud = false;
                    }
                    ammo[cellIndex[worldIndex][levelIndex]] = 0;
                }
                if (curKind == 3) {
                    drawMinimap(false);
                    // The bonus car starts on the player's cell. Its route is built with the
                    // opposite heading, so heading 3 gives (3 + 2) % 4 = 1.
                    bonusCar.placeAt(player.segment, player.cellIndex, player.heading);
                    if (!demoMode) {
                        // 反向路径转为指令序列，末尾追加指令 5
                        short[] allocCommands = pathToCommands(bonusCar.buildPath(player.segment, player.cellIndex, (player.heading + 2) % 4));
                        short[] cpyCommands = new short[allocCommands.length + 1];
                        System.arraycopy(allocCommands, 0, cpyCommands, 0, allocCommands.length);
                        cpyCommands[allocCommands.length] = 5;
                        bonusCar.commands = cpyCommands;
                        bonusCar.commandIndex = 0;
                        // Outside demo mode the bonus car is set to state 9 and runs the commands
                        // from index 0; in demo it is set to state 0 and the cursor is shown
                        // instead.
                        bonusCar.state = 9;
                        cursorVisible = false;
                    } else {
                        cursorVisible = true;
                        bonusCar.state = 0;
                    }
                    objectiveTimer = 0;
                    waitTick = 0;
                    attackFlag = false;
                    // The return ends only this phase; runStage still moves on to phase 2.
                    return;
                }
                break;
            case 2:
                if (curKind == 5) {
                    cashLeft = 0;
                    player.difficulty = 0;
                    bonusFlag = false;
                    // Kind 5 starts at difficulty column 0, and its target is written back into
                    // pathLinkB and pathLinkC so that later reads of the row see it.
                    currentLevel2 = pathStepsA[cellIndex[worldIndex][levelIndex]][player.difficulty];
                    hoverCol = frameTable[cellIndex[worldIndex][levelIndex]][player.difficulty];
                    pathLinkB[cellIndex[worldIndex][levelIndex]] = (short) currentLevel2;
                    pathLinkC[cellIndex[worldIndex][levelIndex]] = (short) hoverCol;
                    comboBase = 0;
                }
                chooseMove();
                holdTime = startTime;
                updateRank();
                // A pathH value below 0xff arms the player with that attack id. pathW, when below
                // 0xff, sets the ammo count, which is then capped at column 5 of that attack's
                // attackTable row.
                ammoCount = 99;
                if (pathH[cellIndex[worldIndex][levelIndex]] < 0xff) {
                    player.soundId2 = pathH[cellIndex[worldIndex][levelIndex]];
                    armed = true;
                    if (pathW[cellIndex[worldIndex][levelIndex]] < 0xff) {
                        ammoCount = pathW[cellIndex[worldIndex][levelIndex]];
                    }
                    if (ammoCount > attackTable[player.soundId2][5]) {
                        ammoCount = attackTable[player.soundId2][5];
                    }
                } else {
                    armed = false;
                }
                if (pathY[cellIndex[worldIndex][levelIndex]] < 0xff) {
                    // effectFrame is only raised to the row's pathY value, or reset when that
                    // value is 0. With effectFrame 2, pathY 4 gives 4, pathY 1 keeps 2, and pathY
                    // 0 gives 0. The result is capped at 5 and stored back in the row.
                    if (effectFrame < pathY[cellIndex[worldIndex][levelIndex]] || pathY[cellIndex[worldIndex][levelIndex]] == 0) {
                        effectFrame = pathY[cellIndex[worldIndex][levelIndex]];
                    }
                }
                if (effectFrame > 5) {
                    effectFrame = 5;
                }
                pathY[cellIndex[worldIndex][levelIndex]] = (short) effectFrame;
                player.setSpeed(0);
                clearSpriteTimers();
                // The bank is reloaded in demo mode or when the row's pathSpeed differs from the
                // active bank; demo mode loads choice3 instead. Exceptions are ignored, so stage
                // setup carries on either way.
                if (demoMode || activeBank != pathSpeed[cellIndex[worldIndex][levelIndex]]) {
                    try {
                        if (activeBank > 0) {
                            bannerSprites[activeBank] = null;
                        }
                        activeBank = loadDataChunk(!demoMode ? (int) pathSpeed[cellIndex[worldIndex][levelIndex]] : choice3, player);
                        MathUtil.loadResource("/6");
                    } catch (Exception exception) {
                    }
                }
                break;
            case 3:
                // For dimensions[7] = 8, the margin is 8 * 5 / 2 = 20, so lateral is clamped to
                // the range from the left limit + 20 to the right limit - 20.
                int pointA = player.dimensions[7] * 5 / 2;
                if (player.lateral < Car.getLeftLimit() + pointA) {
                    player.lateral = Car.getLeftLimit() + pointA;
                } else if (player.lateral > Car.getRightLimit() - pointA) {
                    player.lateral = Car.getRightLimit() - pointA;
                }
                player.airborne = false;
                player.aggressive = false;
                player.absSpeed = 0;
                costA = 0;
                effectTimerF = 0;
                effectTimerE = 0;
                effectTimerD = 0;
                effectTimerC = 0;
                effectTimerB = 0;
                damageCost = 0;
                // After a level-up, bailCost is kept for one stage and the flag is used up.
                if (!levelUpFlag) {
                    bailCost = 0;
                } else {
                    levelUpFlag = false;
                }
                bestTime4 = 0;
                // earnedB and crashCount are reset only on a world's first level, so they add up
                // across its levels.
                if (levelIndex == 0) {
                    earnedB = 0;
                    crashCount = 0;
                }
                // Compares against the low 7 bits of pathSpeed. The bank chosen in phase 2 then
                // becomes Car.carSprite with its clip and state reset.
                if (demoMode || activeBank != (pathSpeed[cellIndex[worldIndex][levelIndex]] & 0x7F)) {
                    try {
                        loadBank(activeBank, false);
                        Car.carSprite = bannerSprites[activeBank];
                        bannerSprites[activeBank].setClip(0, 0, -1, -1);
                        bannerSprites[activeBank].reset();
                        MathUtil.clearLoaded();
                    } catch (Exception exception) {
                    }
                }
                pauseLeft = 0;
                pauseTicks = 0;
                attackTick = 0;
                if ((!demoMode || curKind == 5) && (timeLimits[cellIndex[worldIndex][levelIndex]] & 0xFFFF) != 0xFFFF) {
                    // The limit is stored in seconds, so 90 becomes 90000 milliseconds; a timed
                    // stage starts at medal tier 2.
                    elapsedMillis = timeLimits[cellIndex[worldIndex][levelIndex]] * 1000;
                    medalTier = 2;
                } else {
                    elapsedMillis = 0;
                }
                // Kind 3 places every actor on the player's own cell; the other kinds use each
                // point's frameKeyC and frameKeyD.
                if (curKind == 2 || curKind == 1 || curKind == 5 || (curKind == 3 && !demoMode)) {
                    for (int i = 0; i < pathPoints[cellIndex[worldIndex][levelIndex]]; i++) {
                        int segIdx = curKind == 3 ? player.cellIndex : (int) frameKeyD[pathPointList[cellIndex[worldIndex][levelIndex]][i]];
                        int cellIdx = curKind == 3 ? player.segment : (int) frameKeyC[pathPointList[cellIndex[worldIndex][levelIndex]][i]];
                        // 与玩家同一路段时，把对手放到玩家前方且不与玩家重叠
                        if (curKind != 5 && player.segment == cellIdx) {
                            // With the player at cellIndex 10 and not mirrored, a point at 7 lies
                            // behind and is moved to 10 + (10 - 7) = 13. A point equal to 10
                            // becomes 9 for kind 3 when not mirrored and 11 when mirrored; other
                            // kinds get 11 when not mirrored and 9 when mirrored.
                            if ((player.mirrored || player.cellIndex <= segIdx) && (!player.mirrored || player.cellIndex >= segIdx)) {
                                if (player.cellIndex == segIdx) {
                                    if (curKind == 3) {
                                        if (!player.mirrored) {
                                            segIdx--;
                                        } else {
                                            segIdx++;
                                        }
                                    } else if (player.mirrored) {
                                        segIdx--;
                                    } else {
                                        segIdx++;
                                    }
                                }
                            } else {
                                segIdx = player.cellIndex + (player.cellIndex - segIdx);
                            }
                        }
                        // Actors on the player's segment take the player's heading. Actors
                        // elsewhere take their heading from frameKeyA and pass segIdx as the spawn
                        // height argument.
                        if (cellIdx == player.segment) {
                            actorList[i].reset(cellIdx, segIdx, player.baseElevation, 0, player.heading);
                            actorList[i].spawn(cellIdx, segIdx, 0, player.baseElevation, pathPointList[cellIndex[worldIndex][levelIndex]][i]);
                        } else {
                            actorList[i].reset(cellIdx, segIdx, player.baseElevation, 0, frameKeyA[pathPointList[cellIndex[worldIndex][levelIndex]][i]]);
                            actorList[i].spawn(cellIdx, segIdx, 0, segIdx, pathPointList[cellIndex[worldIndex][levelIndex]][i]);
                        }
                        actorList[i].group = (short) i;
                        actorList[i].setHealth(frameLinkB[pathPointList[cellIndex[worldIndex][levelIndex]][i]]);
                        // The table value is shifted into 12-bit fixed point and scaled by 10/36,
                        // so 36 gives 36 * 4096 * 10 / 36 = 40960, which is 10 << 12.
                        actorList[i].fallbackSpeed = (frameLinkC[pathPointList[cellIndex[worldIndex][levelIndex]][i]] << 12) * 10 / 36;
                        actorList[i].sprite = frameLinkD[pathPointList[cellIndex[worldIndex][levelIndex]][i]];
                        actorList[i].guard = frameIntA[pathPointList[cellIndex[worldIndex][levelIndex]][i]];
                        actorList[i].kind2 = frameIntB[pathPointList[cellIndex[worldIndex][levelIndex]][i]];
                        // A kind2 of 99 marks the actor as a boss.
                        actorList[i].isBoss = actorList[i].kind2 == 99;
                        actorList[i].blocked = boolTable[pathPointList[cellIndex[worldIndex][levelIndex]][i]];
                        actorList[i].flags = (byte) frameExtraA[pathPointList[cellIndex[worldIndex][levelIndex]][i]];
                        // A mirrored player gets the shortGridW command list; otherwise the list
                        // comes from shortGridV.
                        actorList[i].commands = player.mirrored ? shortGridW[pathPointList[cellIndex[worldIndex][levelIndex]][i]] : shortGridV[pathPointList[cellIndex[worldIndex][levelIndex]][i]];
                        // The first actor gets pace 3 and all the others get pace 2.
                        actorList[i].pace = i == 0 ? 3 : 2;
                        if (curKind == 3) {
                            actorList[i].state = 10;
                        }
                    }
                }
                // Kind 4 forces one point and collects matching car entries into altIconIndexes,
                // starting at slot 1. Matches at 3 and 7 fill slots 1 and 2, which leaves the
                // count at 3; it is then raised to 4.
                if (curKind == 4) {
                    pathPoints[cellIndex[worldIndex][levelIndex]] = 1;
                    altIconCount = 1;
                    for (int i = 0; i < entryCount; i++) {
                        if (carColorIndex[i] == carTypeIds[cellIndex[worldIndex][levelIndex]]) {
                            altIconIndexes[altIconCount] = i;
                            altIconCount++;
                        }
                    }
                    altIconCount++;
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Without stage parameters, and outside demo mode, fixed settings 0, 10 and 1 are applied and
     * no phase runs. Otherwise the phases run in order on the same world and level. Phase 0 sets
     * curKind and the target, phase 2 picks the bank, and phase 3 loads that bank and spawns the
     * actors, so the order cannot change.
     */
    private static void runStage(int world) {
        if (useStageParams || demoMode) {
            applyStageSettings(speedC, coins, keys);
        } else {
            applyStageSettings(0, 10, 1);
            return;
        }
        bonusPhase = 0;
        while (bonusPhase <= 3) {
            enterStage(world, levelIndex);
            bonusPhase++;
        }
        bonusPhase = 0;
    }

    // 剧情对话页：逐页绘制；subStep 为 -1 时载入资源并返回 true
    private static boolean drawStoryPage(int auInt, boolean clearNum) throws Exception {
        // Game over before page drawing starts restarts at step 0 and frees the loaded resources.
        if (gameOver && subStep < 2) {
            MathUtil.clearLoaded();
            System.gc();
            subStep = 0;
        }
        if (subStep == -1) {
            // Portrait ids in groupListB and groupListC must be between 3 and 7, because each id
            // minus 3 indexes this five-slot array.
            boolean[] edgeArr = new boolean[5];
            for (int i = 0; i < groupD[auInt]; i++) {
                edgeArr[groupListB[auInt][i] - 3] = true;
                edgeArr[groupListC[auInt][i] - 3] = true;
            }
            for (int i = 0; i < edgeArr.length; i++) {
                if (edgeArr[i]) {
                    freeBank(i + 3);
                }
            }
            // Entries below 255 in groupIntListB are banks that are freed as well.
            for (int i = 0; i < choiceCounts[auInt]; i++) {
                if (groupIntListB[auInt][i] < 255) {
                    freeBank(groupIntListB[auInt][i]);
                }
            }
            MathUtil.loadResource("/3");
            MathUtil.setFrame(frameIndexTables[cashIndex][0]);
            hudImage = MathUtil.loadImage(frameIndexTables[cashIndex][1]);
            MathUtil.clearLoaded();
            // This is the only path that returns true; every other step does one stage per call
            // and returns false.
            return true;
        } else {
            if (subStep == 0) {
                hudImage = null;
                subStep++;
            } else if (subStep == 1) {
                // Step 1 reloads from "/6" the same portrait banks that step -1 freed.
                boolean[] edgeArr = new boolean[5];
                for (int i = 0; i < groupD[auInt]; i++) {
                    edgeArr[groupListB[auInt][i] - 3] = true;
                    edgeArr[groupListC[auInt][i] - 3] = true;
                }
                MathUtil.loadResource("/6");
                for (int i = 0; i < edgeArr.length; i++) {
                    if (edgeArr[i]) {
                        loadBank(i + 3, false);
                    }
                }
                MathUtil.clearLoaded();
                subStep++;
            } else {
                int entryIdx = 0;
                gfx.setColor(0);
                gfx.fillRect(0, 0, 240, 320);
                gfx.setColor(8161443);
                gfx.drawLine(0, 105, 240, 105);
                gfx.setColor(0);
                gfx.drawLine(0, 106, 240, 106);
                gfx.setColor(0);
                gfx.drawLine(0, 198, 240, 198);
                gfx.setColor(8161443);
                gfx.drawLine(0, 199, 240, 199);
                // With clearNum true the portraits are not drawn, and dialogTop and dialogBottom
                // keep their earlier values.
                if (!clearNum) {
                    dialogTop = 10;
                    bannerSprites[2].draw(gfx, 0, dialogTop, 3, 0);
                    // The top speaker comes from groupListB and the bottom speaker from
                    // groupListC, and each is drawn over bannerSprites[2].
                    bannerSprites[groupListB[auInt][subStep - 2]].draw(gfx, 1, dialogTop, 3, 0);
                    dialogBottom = 179;
                    bannerSprites[2].draw(gfx, 0, dialogBottom, 220, 0);
                    bannerSprites[groupListC[auInt][subStep - 2]].draw(gfx, 0, dialogBottom, 220, 0);
                }
                MathUtil.setFontColor(fontColor);
                byte[] byteArray = wrapTextBytes(MathUtil.readChunk(groupListD[auInt][subStep - 2]), 1, 230);
                MathUtil.setFontColor(1);
                // Lines are counted as newline bytes plus one, so text with two newlines has 3
                // lines.
                int entryIdx2 = 1;
                for (int j = 0; j < byteArray.length; j++) {
                    if (byteArray[j] == 10) {
                        entryIdx2++;
                    }
                }
                if (dialogTop >= 10 && dialogTop <= 179) {
                    MathUtil.setFontColor(fontColor);
                    byte[] byteArray2 = wrapTextBytes(MathUtil.readChunk(groupListD[auInt][subStep - 2]), 1, 230);
                    drawBytesShadow(byteArray2, 1, 5, 116, 20);
                    MathUtil.setFontColor(1);
                    gfx.setColor(0);
                    int lineIndex = (dialogScroll + 150) * 60 / 1000 / 240;
                    int lineEnd = 5 + getLineWidth(byteArray, 1, lineIndex);
                    if (lineIndex < entryIdx2) {
                        int cursorX;
                        // 用黑色遮住尚未显示出来的文字，形成逐字出现的效果
                        if (((cursorX = (5 + dialogScroll * 60 / 1000) % 240) > lineEnd)) {
                            dialogScroll = 240000 * (lineIndex + 1) / 60 - 149;
                        }
                        // The mask covers the current line from the cursor to the right edge. Each
                        // line is frameSizes[1][2] + 4 pixels high, with 4 extra pixels above it
                        // and 8 in total added to its height.
                        gfx.fillRect(cursorX, 116 + lineIndex * (frameSizes[1][2] + 4) - 4, 240 - cursorX, frameSizes[1][2] + 4 + 8);
                        // Every line below the current one is fully covered until the reveal
                        // reaches it.
                        gfx.fillRect(0, 116 + (lineIndex + 1) * (frameSizes[1][2] + 4) - 4, 240, (entryIdx2 - lineIndex) * (frameSizes[1][2] + 4 + 8));
                        dialogScroll += scrollSpeed;
                    }
                    // The arrow sits on the top divider when groupListA is 0 and on the bottom
                    // divider otherwise, pointing toward the speaking portrait.
                    if (groupListA[auInt][subStep - 2] == 0) {
                        drawArrow(gfx, true, 35, 106, 35, 97, 47, 106, 0, 8161443, 0);
                    } else {
                        drawArrow(gfx, false, 140, 200, 140, 212, 128, 200, 0, 8161443, 0);
                    }
                }
                drawText(23, 0, 0, 317, 36);
                if (menuDirty && (saveData[5] < 0 || saveData[18] < 0)) {
                    // While the text is still being revealed, the jump to 1200000 (72000 pixels)
                    // shows every line at once. Once the text is complete, the next page is shown;
                    // after the last page the dialog positions are restored, progress is reset and
                    // the state goes back to -1.
                    if (((5 + dialogScroll * 60 / 1000)) < entryIdx2 * 235) {
                        dialogScroll = 1200000;
                    } else {
                        dialogScroll = 0;
                        if (subStep - 2 >= groupD[auInt] - 1) {
                            dialogTop = 10;
                            dialogBottom = 179;
                            resetProgress();
                            subStep = -1;
                        } else {
                            subStep++;
                        }
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * The fill triangle is shifted 2 pixels to one side, the outline 1 pixel, and the inner lines
     * are drawn one pixel lower on the given points; pointRight flips the direction of each shift.
     */
    private static void drawArrow(Graphics g, boolean pointRight, int topX, int topY, int neckX, int neckY,
                                  int tailX, int tailY, int fillColor, int outlineColor, int innerColor) {
        g.setColor(fillColor);
        int fillDir = pointRight ? 2 : -2;
        g.fillTriangle(topX + fillDir, topY, neckX + fillDir, neckY - 2, tailX - fillDir, tailY);
        g.setColor(outlineColor);
        int outerDir = pointRight ? 1 : -1;
        g.drawLine(topX + outerDir, topY, neckX + outerDir, neckY - 2);
        g.drawLine(neckX + outerDir, neckY - 2, tailX - outerDir, tailY);
        g.setColor(innerColor);
        int innerDir = pointRight ? -1 : 1;
        g.drawLine(topX, topY + 1, neckX, neckY);
        g.drawLine(neckX, neckY, tailX + innerDir, tailY + 1);
    }

    /**
     * Uses the parity or the low digit of the millisecond clock as a random pick within the 12-row
     * block for cashIndex. With cashIndex 1, altIndex 5 picks row 22 or 23 and sets kind 5;
     * otherwise it picks a row from 12 to 21.
     */
    private static void resetCursor() {
        if (altIndex == 5) {
            carIndex = 12 * (cashIndex + 1) - (Math.abs((int) System.currentTimeMillis() % 2) + 1);
            worldIndex = carIndex;
            curKind = 5;
            levelIndex = 0;
        } else {
            carIndex = 12 * cashIndex + Math.abs((int) System.currentTimeMillis()) % 10;
            worldIndex = carIndex;
            levelIndex = 0;
        }
    }

    private static void drawBattleFrame(Graphics v) {
        v.drawImage(bgImage, 0, 0, 0);
        // The clip limits the black fill to the play area from y 39 to 292, and is then reset to
        // the full 240 by 320 screen.
        v.setClip(0, 39, 240, 254);
        v.setColor(0);
        v.fillRect(0, 39, 240, 254);
        v.setClip(0, 0, 240, 320);
        v.setColor(-85727);
        v.drawLine(0, 40, 240, 40);
        fillGradient(v, 0, 49, 240, 15, 16750689, 16772961, true);
        v.setColor(-85727);
        v.drawLine(0, 293, 240, 293);
        // Each shading row r is drawn 4 - r times with alpha on, so row 0 stacks four times and
        // row 3 once. Five 50-pixel columns cover the 240-pixel width.
        for (int col = 0; col < 5; col++) {
            for (int row = 0; row < 4; row++) {
                for (int repeat = 4; repeat > row; repeat--) {
                    v.drawRGB(pixelBuffer, 0, 50, col * 50, 294 + row, 50, 1, true);
                }
            }
        }
    }

    // 分 32 段绘制从 startColor 到 endColor 的渐变，颜色分量以 16 位定点数插值
    private static void fillGradient(Graphics g, int x, int y, int w, int h, int startColor, int endColor, boolean horizontal) {
        int curX = x, curY = y;
        int r1 = (startColor >> 16) & 0xff, g1 = (startColor >> 8) & 0xff, b1 = startColor & 0xff;
        int r2 = (endColor >> 16) & 0xff, g2 = (endColor >> 8) & 0xff, b2 = endColor & 0xff;
        // Shifting to 16.16 fixed point keeps the fraction in each 1/32 step. For red going from 0
        // to 255, delta is 522240, and step 31 gives 247, so the last band stops short of
        // endColor.
        r1 = r1 << 16;
        g1 = g1 << 16;
        b1 = b1 << 16;
        r2 = r2 << 16;
        g2 = g2 << 16;
        b2 = b2 << 16;
        int rdelta = (r2 - r1) / 32;
        int gdelta = (g2 - g1) / 32;
        int bdelta = (b2 - b1) / 32;
        for (int step = 0; step < 32; ++step) {
            int r = (r1 + rdelta * step) >> 16;
            int gv = (g1 + gdelta * step) >> 16;
            int b = (b1 + bdelta * step) >> 16;
            // setColor uses only the low 24 bits, so the alpha byte has no effect.
            g.setColor(0xFF000000 | (r << 16) | (gv << 8) | (b << 0));
            if (horizontal) {
                // For x 0 and w 240, band 0 is 7 pixels wide and band 1 is 15 - 7 = 8 pixels, so
                // the 7- and 8-pixel bands add up to exactly w.
                g.fillRect(curX, curY, ((step + 1) * w) / 32 - curX, h);
                curX = x + ((step + 1) * w) / 32;
            } else {
                g.fillRect(curX, curY, w, ((step + 1) * h) / 32 - curY);
                curY = y + ((step + 1) * h) / 32;
            }
        }
    }

}
