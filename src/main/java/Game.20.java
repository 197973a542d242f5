/*
 * Runs the game's per-frame screen logic as a state machine keyed on the shared static
 * screenState, with every piece of game state held in static fields. updateGameplay handles the
 * level loading, story, briefing and results screens. updateTransition animates the panels that
 * open and close before play resumes. updateMenu handles the title scene, menus and the main play
 * frame (state 85). Each case reads and writes the same counters (subStep, attackTick, bonusPhase,
 * scrollSpeed) and leaves by passing the next state to setState or setStateWithArg, usually after
 * resetting subStep-style counters. shiftImageRows and setBacklightLevel are standalone helpers.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so all state is shared by any code that reaches it through the class
 * rather than through an instance.
 */
public final class Game extends Canvas implements Runnable {
    /**
     * Holds the consecutive ids 25 through 29; idRangeShort below is the same run without its
     * first entry.
     */
    static final int[] idRangeFull = {25, 26, 27, 28, 29};
    static final int[] idRangeShort = {26, 27, 28, 29};
    static final int[] lookupTable;
    static final int[][] lookupMatrix;
    static final int[] indexTable;
    /**
     * The single drawing target for every draw call in the update methods.
     */
    static Graphics screenGraphics;
    static long lastFrameTime;
    static byte[] saveData;
    static int cursorTick;
    static long sleepTime;
    static int frameDelta;
    static long startTime;
    static long frameTime;
    static long resumeTime;
    /**
     * Selects which case runs in updateGameplay, updateTransition and updateMenu.
     */
    static int screenState;
    static int prevScreen;
    static int pendingScreen;
    static int screenArg;
    /**
     * Counts steps inside the current state. Several states treat 0 as the first frame for
     * one-time setup. States 73 and 78 use it as the panel size, which grows to 145 and shrinks
     * back to 0 or below.
     */
    static int subStep;
    /**
     * Runs from 0 to 3 in state 72, counting the enterStage calls made at attackTick 1000, 1500
     * and 2000.
     */
    static int bonusPhase;
    static boolean needsRedraw;
    static boolean paused;
    static boolean dirty2;
    static boolean gameOver;
    /**
     * The per-frame step added to timers such as attackTick, bufferIndex and flashTimer; state 85
     * may divide it by 3 mid-frame.
     */
    static int scrollSpeed;
    static Image bgImage;
    static Image backImage;
    static Image backImage2;
    static boolean titleActive;
    static int menuCursor;
    static boolean menuDirty;
    static boolean[] dirtyFlags;
    static int menuItem;
    static int menuCount;
    static byte[] recordData;
    static boolean closingPanel;
    static boolean demoMode;
    static boolean autoPlay;
    static int altIndex;
    static int demoIndex;
    static int cashIndex;
    static boolean allCleared;
    static boolean soundOn2;
    static int scoreTarget;
    static int displayScore;
    static int bonusTime;
    static int lerpScore;
    static Sprite[] bannerSprites;
    static Sprite[] fonts;
    /**
     * A countdown that state 85 lowers by scrollSpeed; while it stays positive, bonusTime is eased
     * toward the displayed score.
     */
    static int bufferIndex;
    static boolean bufferReady;
    static int camOffsetX;
    static int bufferY;
    static int flashTimer;
    static int backgroundColor;
    static int nextScreen;
    static int levelCount;
    static short[] objGroup;
    static short[] objX;
    static short[] rowCounts;
    static short[][] cellIndex;
    static short[] objHp;
    static short[] objScore;
    static short[] labelIds;
    static short[] pathLen;
    static short[][] pathNodes;
    static short[] timeLimits;
    static int[] flagTable;
    static short[] itemFlags;
    static int currentLevel2;
    static int hoverCol;
    static int comboBase;
    static long holdTime;
    static int worldIndex;
    static int levelIndex;
    static int curKind;
    static int carIndex;
    static int animFrame3;
    static int comboCounter;
    static boolean animDone;
    static long elapsedMillis;
    static int itemCount2;
    static boolean chapterPending;
    static Car player;
    static Car[] cars;
    static short[] ammo;
    static short[] bestTimes;
    static boolean attackFlag;
    /**
     * Grows by scrollSpeed, or a multiple of it, on the results screens; its thresholds gate when
     * input may leave a screen.
     */
    static int attackTick;
    static boolean hardMode;
    static boolean restartFlag;
    static int countdown;
    /**
     * After a results tally it is clamped so it never goes below 0.
     */
    static int cash;
    static int damageCost;
    static int effectTimerB;
    static int bonusPoints;
    static int effectTimerD;
    static int timeBonus;
    static int chainBonus;
    static int damagePenalty;
    static int bailCost;
    static int crashCount;
    static boolean levelUpFlag;
    static boolean hasMenu;
    static boolean bonusFlag;
    static long levelScore;
    static long totalScore;
    static int fineTotal;
    static boolean errorFlag;
    static int fontColor;
    static boolean menuDone;
    static int loopIndex;
    /**
     * Released together with bgImage before a world or stage is loaded, so the garbage collector
     * can reclaim both.
     */
    static int[] pixelBuffer;

    /**
     * Dispatches the states 61, 66, 67, 69, 70, 71 and 72; any other screenState sets errorFlag.
     */
    private static void updateGameplay() throws Exception {
        switch (screenState) {
            // State 61 drops the background image and pixel buffer, plus the current world's
            // banner sprite outside demo mode, and calls System.gc before loadWorld, so the old
            // assets can be freed before the new ones load.
            case 61:
                bgImage = null;
                pixelBuffer = null;
                if (!demoMode) {
                    bannerSprites[objGroup[worldIndex]] = null;
                }
                System.gc();
                loadWorld(worldIndex);
                // itemFlags wins over demoMode here. A nonzero flag for the current cell goes to
                // 76 even in demo; otherwise demo goes to 85 and normal play to 73.
                setState(itemFlags[cellIndex[worldIndex][levelIndex]] != 0 ? 76 : demoMode ? 85 : 73);
                dirty2 = true;
                return;

            case 66:
                // drawStoryPage's result gates the transition, so the page keeps drawing each
                // frame until the call returns true.
                if (drawStoryPage(objHp[worldIndex], false)) {
                    // Only the first level routes through state 64, leaving 61 in nextScreen to be
                    // resumed afterwards.
                    if (levelIndex == 0) {
                        nextScreen = 61;
                        setState(64);
                    } else {
                        setState(61);
                    }
                }
                break;

            case 67: {
                boolean stage1FenceCheckpoint = false;
                // The test altIndex 0, worldIndex 0, levelIndex below 3 and not demo recurs
                // throughout these methods as the early-stage condition. Here it forces the page
                // of the current world; otherwise chapterPending decides.
                if (altIndex == 0 && worldIndex == 0 && levelIndex < 3 && !demoMode) {
                    stage1FenceCheckpoint = true;
                } else {
                    stage1FenceCheckpoint = chapterPending;
                }
                // For example, with worldIndex 2, the early-stage condition false and
                // chapterPending false, the page shown is objScore[1], the one for the world
                // before.
                int storyCheckpoint = stage1FenceCheckpoint ? worldIndex : worldIndex - 1;
                if (drawStoryPage(objScore[storyCheckpoint], false)) {
                    if (worldIndex == 1 && altIndex == 1) {
                        nextScreen = 65;
                        setState(64);
                    } else if (!chapterPending) {
                        setState(65);
                    } else {
                        chapterPending = false;
                        clearResources();
                        if (altIndex < 1) {
                            altIndex++;
                            setState(43);
                        } else {
                            cashIndex = 100;
                            carIndex = 0;
                            levelIndex = 0;
                            altIndex = 0;
                            worldIndex = 0;
                            setStateWithArg(12, 23);
                        }
                        // These resets apply after either branch, so both paths leave the car,
                        // level and world indices at 0.
                        carIndex = 0;
                        levelIndex = 0;
                        worldIndex = 0;
                    }
                }
                break;
            }

            case 69: {
                // The level load and sound happen only on the first frame of state 69.
                if (subStep == 0) {
                    loadLevel(3);
                    playSound();
                    subStep++;
                }
                setClipOffset(0, 0, 240, 320);
                screenGraphics.setColor(backgroundColor);
                fillRectClipped(0, 0, 240, 320);
                updateSprites();
                setClipOffset(0, 0, 240, 320);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 320);
                // Draws a 21-pixel gradient header with a 4-pixel dark band below it and light
                // rules across the top and bottom edges.
                fillGradient(screenGraphics, 0, 0, 240, 21, 16750689, 16772961, true);
                screenGraphics.setColor(2105376);
                screenGraphics.fillRect(0, 21, 240, 4);
                screenGraphics.setColor(16560708);
                screenGraphics.drawLine(0, 0, 240, 0);
                screenGraphics.drawLine(0, 21, 240, 21);
                screenGraphics.drawLine(0, 320, 240, 320);
                for (int iTrack = 0; iTrack < rowCounts[worldIndex]; iTrack++) {
                    // Badges are right-aligned 11 pixels apart. With rowCounts 3, the x positions
                    // are 206, 217 and 228, so the last badge ends near the right edge.
                    int trackX = 239 - (rowCounts[worldIndex] - iTrack) * 11;
                    // Entries with an index below levelIndex use the badge id shifted by 4, so
                    // they are drawn differently from the rest.
                    drawNumberBadge(54 + iTrack + (iTrack < levelIndex ? 4 : 0), trackX, 5);
                }
                MathUtil.setFont(fontColor);
                drawTextId(labelIds[cellIndex[worldIndex][levelIndex]], 0, 5, 6, 20);
                MathUtil.setFont(1);
                if (altIndex != 0 || worldIndex != 0 || levelIndex >= 3 || demoMode || levelIndex != 3) {
                    fonts[0].offset = 0;
                    byte[] modeLabel = MathUtil.getText(142);
                    drawText(tileAt(modeLabel, 0, 240), 0, 120, 36, 3);
                }
                // 145 is the default status text; curKind picks a replacement, and zero player
                // health overrides every choice with 144.
                int statusLabel = 145;

                switch (curKind) {
                    case 1:
                        // Kind 1 shows 152 when ammo equals bestTimes for the current car, and 151
                        // otherwise.
                        statusLabel = ammo[carIndex] == bestTimes[carIndex] ? 152 : 151;
                        break;
                    case 3:
                        statusLabel = attackFlag ? 149 : 150;
                        break;
                    case 5:
                        if (bonusFlag) {
                            statusLabel = 147;
                        }
                        break;
                    case 6:
                        statusLabel = ammo[carIndex] <= 0 ? 153 : 154;
                        break;
                    default:
                        // Under the early-stage condition, the third level (levelIndex 2) gets its
                        // own text, 157.
                        if (altIndex == 0 && worldIndex == 0 && levelIndex < 3 && !demoMode && levelIndex == 2) {
                            statusLabel = 157;
                        } else if (!demoMode && timeLimits[carIndex] > 0 && elapsedMillis <= 0L) {
                            statusLabel = 145;
                        }
                        break;
                }

                if (player.getHealth() <= 0) {
                    statusLabel = 144;
                }

                byte[] statusText = tileAt(MathUtil.getText(statusLabel), 1, 230);
                drawText(statusText, 1, 10, 160, 6);
                // blink: visible during the first half of every 512 ms
                if ((startTime & 0x1FF) <= 255L) {
                    byte[] mobility = MathUtil.getText(143);
                    drawText(tileAt(mobility, 0, 240), 0, 120, 283, 3);
                }

                needsRedraw = false;
                // recordsIntact is true while entries 5, 11 and 18 of saveData are all
                // non-negative; the screen is left only when one of them turns negative.
                boolean recordsIntact = saveData[5] >= 0 && saveData[11] >= 0 && saveData[18] >= 0;
                if (!recordsIntact) {
                    // Leaving this screen adds 200 to bailCost and counts a crash before the stage
                    // is run again with runStage.
                    bailCost += 200;
                    crashCount++;
                    levelUpFlag = true;
                    bgImage = null;
                    pixelBuffer = null;
                    System.gc();
                    runStage(worldIndex);
                    // Unlike state 61, demoMode is checked before itemFlags here, so demo always
                    // goes to 85.
                    if (demoMode) {
                        setState(85);
                    } else if (itemFlags[cellIndex[worldIndex][levelIndex]] != 0) {
                        setState(76);
                    } else {
                        setState(73);
                    }
                }
                break;
            }

            case 70: {
                // On gameOver the text cache is released on every frame this state runs.
                if (gameOver) {
                    MathUtil.freeCache();
                    System.gc();
                }

                // The tally runs once, on the first frame, because subStep is then advanced.
                if (subStep == 0) {
                    loadLevel(2);
                    playSound();
                    boolean stage1PendingCheckpoint = altIndex == 0 && worldIndex == 0 && levelIndex < 3 && !demoMode;
                    // Scoring applies only outside the early-stage condition and demo, and only
                    // from world 1 level 3 onward or for any altIndex above 0. Otherwise
                    // elapsedMillis alone is added to levelScore.
                    if (!stage1PendingCheckpoint
                            && ((altIndex == 0 && (worldIndex > 1 || worldIndex == 1 && levelIndex >= 3)) || altIndex > 0)
                            && !demoMode) {
                        levelScore += (long) (damageCost + effectTimerB + bonusPoints + effectTimerD + timeBonus
                                + chainBonus - damagePenalty - bailCost);
                        totalScore += levelScore;
                        // Cash gets only part of the tally. For example, damageCost 300,
                        // effectTimerB 100, effectTimerD 50 and bailCost 600 add -150; with cash
                        // at 100 that gives -50, which is clamped to 0.
                        cash += damageCost + effectTimerB + effectTimerD - bailCost;
                        if (cash < 0) {
                            cash = 0;
                        }
                    } else {
                        levelScore += elapsedMillis;
                    }
                    subStep++;
                }

                boolean stage1Checkpoint = altIndex == 0 && worldIndex == 0 && levelIndex < 3 && !demoMode;
                // The tick runs at 1× scrollSpeed for the early-stage or scored cases and at 6×
                // otherwise, so unscored results reach their input thresholds sooner.
                if (stage1Checkpoint
                        || ((altIndex == 0 && (worldIndex > 1 || worldIndex == 1 && levelIndex >= 3)) || altIndex > 0)
                        && !demoMode) {
                    attackTick += scrollSpeed;
                } else {
                    attackTick += 6 * scrollSpeed;
                }

                boolean stage2Checkpoint = altIndex == 0 && worldIndex == 0 && levelIndex < 3 && !demoMode;
                // stage2Pending covers the early-stage condition and the unscored cases with
                // altIndex 0; together with demo, it selects the status screen over the mission
                // list.
                boolean stage2Pending = stage2Checkpoint
                        || ((altIndex != 0 || worldIndex <= 1 && (worldIndex != 1 || levelIndex < 3))
                                && altIndex <= 0);
                if (stage2Pending || demoMode) {
                    drawStatusScreen(25, 15);
                } else {
                    drawMissionList(25, 15);
                }

                // Uses the same 512 ms blink as state 69 for the prompt.
                if ((startTime & 0x1FF) <= 255L) {
                    drawTextId(79, 0, 120, 299, 17);
                }

                if (!menuDirty) {
                    break;
                }
                {
                    boolean recordsIntact = saveData[5] >= 0 && saveData[11] >= 0 && saveData[18] >= 0;
                    if (recordsIntact) {
                        break;
                    }
                    boolean stage3Checkpoint = altIndex == 0 && worldIndex == 0 && levelIndex < 3 && !demoMode;
                    int threshold;
                    // Input before the threshold does not leave the screen; it sets attackTick to
                    // 5000, so the next qualifying input passes either threshold.
                    if (stage3Checkpoint) {
                        threshold = 4000;
                    } else {
                        threshold = 4500;
                    }

                    if (attackTick < threshold) {
                        attackTick = 5000;
                        break;
                    }

                    // On the last world, if not all are cleared and the current car has a flag
                    // set, chapterPending is raised and state 65 shown. The return skips the
                    // per-world resets below.
                    if (!chapterPending && worldIndex + 1 == levelCount && !allCleared && flagTable[carIndex] > 0) {
                        chapterPending = true;
                        setState(65);
                        return;
                    }

                    // Clears per-world progress and marks objX for the finished world as -1 before
                    // worldIndex advances.
                    attackTick = 0;
                    currentLevel2 = -1;
                    hoverCol = -1;
                    comboBase = 0;
                    levelIndex = 0;
                    holdTime = 0L;
                    itemCount2 = 0;
                    objX[worldIndex] = -1;
                    subStep++;

                    // The finished world's images and banner are released while worldIndex still
                    // points at it.
                    bgImage = null;
                    pixelBuffer = null;
                    bannerSprites[objGroup[worldIndex]] = null;
                    worldIndex++;
                    // More worlds remain, unless allCleared is set with carIndex 2. The next world
                    // and car are selected, and a story page is shown via 63 and 67 when the
                    // finished world's objScore is below 255.
                    if (worldIndex < levelCount && (!allCleared || carIndex != 2)) {
                        levelIndex = 0;
                        carIndex++;
                        if (objScore[worldIndex - 1] < 255) {
                            // Case 67 with chapterPending false reads objScore[worldIndex - 1],
                            // which is the world just finished.
                            nextScreen = 67;
                            setState(63);
                        } else {
                            setState(65);
                        }
                    } else if (allCleared) {
                        levelIndex = 0;
                        worldIndex = 0;
                        clearResources();
                        setStateWithArg(12, 16);
                    } else if (objScore[worldIndex - 1] < 255) {
                        chapterPending = true;
                        // worldIndex steps back because case 67 with chapterPending true reads
                        // objScore[worldIndex]. For example, with levelCount 3, worldIndex goes 2
                        // → 3 → 2, and the page shown is objScore[2].
                        worldIndex--;
                        nextScreen = 67;
                        setState(63);
                    } else {
                        clearResources();
                        if (altIndex < 1) {
                            altIndex++;
                            setState(43);
                        } else {
                            cashIndex = 100;
                            carIndex = 0;
                            levelIndex = 0;
                            altIndex = 0;
                            worldIndex = 0;
                            clearResources();
                            setStateWithArg(12, 5);
                        }
                        levelIndex = 0;
                        worldIndex = 0;
                        carIndex = 0;
                    }

                    dirty2 = true;
                    // Progress is saved only outside demo, before everything is cleared, and when
                    // autoPlay is set. updateMaxScore sees the already advanced indices.
                    if (!demoMode && !allCleared && autoPlay) {
                        updateMaxScore(altIndex, worldIndex, levelIndex);
                        saveOrLoadState(true);
                    }
                }
                break;
            }

            case 71:
                if (gameOver) {
                    MathUtil.freeCache();
                    System.gc();
                }

                // subStep here just counts frames; attackTick always grows at 1× scrollSpeed.
                attackTick += scrollSpeed;
                drawTimeScreen(113);
                ++subStep;
                if ((startTime & 0x1FF) <= 255L) {
                    drawTextId(79, 0, 120, 299, 17);
                }

                if (menuDirty) {
                    boolean recordsIntact = saveData[5] >= 0 && saveData[11] >= 0 && saveData[18] >= 0;
                    if (!recordsIntact) {
                        // As in state 70, early input sets attackTick to 5000 instead of leaving,
                        // so the following input passes the 4500 threshold.
                        if (attackTick >= 4500) {
                            clearResources();
                            setStateWithArg(12, 16);
                            dirty2 = true;
                        } else {
                            attackTick = 5000;
                        }
                    }
                }
                break;

            case 72:
                menuDone = false;
                if (subStep == 0) {
                    loadLevel(2);
                    playSound();
                    ++subStep;
                    // Uses the same one-time tally as state 70, but chainBonus is left out and a
                    // fine is subtracted.
                    boolean stage4Checkpoint = altIndex == 0 && worldIndex == 0 && levelIndex < 3 && !demoMode;
                    if (!stage4Checkpoint
                            && ((altIndex == 0 && (worldIndex > 1 || worldIndex == 1 && levelIndex >= 3)) || altIndex > 0)
                            && !demoMode) {
                        // The fine is four times countdown; for example, countdown 25 subtracts
                        // 100 from levelScore.
                        fineTotal = 4 * countdown;
                        levelScore += (long) (damageCost + effectTimerB + bonusPoints + effectTimerD + timeBonus
                                + -damagePenalty - bailCost - fineTotal);
                        totalScore += levelScore;
                        cash += damageCost + effectTimerB + effectTimerD - bailCost;
                        if (cash < 0) {
                            cash = 0;
                        }
                    } else {
                        levelScore += elapsedMillis;
                    }

                    needsRedraw = true;
                }

                if (subStep == 1) {
                    updateSprites();
                    renderFrame();
                    // The else branch needs altIndex 1, worldIndex 1 and levelIndex 1 with the
                    // scored case false. Since altIndex 1 makes that case depend only on demoMode,
                    // 5× speed happens only in demo at that position.
                    if (((altIndex == 0 && (worldIndex > 1 || worldIndex == 1 && levelIndex >= 3)) || altIndex > 0)
                            && !demoMode
                            || altIndex == 0 && worldIndex == 0 && levelIndex < 3 && !demoMode
                            || altIndex != 1 || worldIndex != 1 || levelIndex != 1) {
                        attackTick += scrollSpeed;
                    } else {
                        attackTick += 5 * scrollSpeed;
                    }

                    boolean stage5Checkpoint = altIndex == 0 && worldIndex == 0 && levelIndex < 3 && !demoMode;
                    if (stage5Checkpoint
                            || (altIndex != 0 || worldIndex <= 1 && (worldIndex != 1 || levelIndex < 3)) && altIndex <= 0
                            || demoMode) {
                        drawResultsPanel(113, 15);
                    } else {
                        drawScorePanel(64, 15);
                    }

                    // The phases fire at attackTick 1000, 1500 and 2000. The first also hides
                    // every car, and each calls enterStage, leaving bonusPhase at 3.
                    if (bonusPhase == 0 && attackTick >= 1000) {
                        for (loopIndex = 0; loopIndex < cars.length; loopIndex++) {
                            if (cars[loopIndex] != null) {
                                cars[loopIndex].visible = false;
                            }
                        }
                        enterStage(worldIndex, levelIndex);
                        bonusPhase++;
                    } else if (bonusPhase == 1 && attackTick >= 1500 || bonusPhase == 2 && attackTick >= 2000) {
                        enterStage(worldIndex, levelIndex);
                        bonusPhase++;
                    }

                    // Leaving needs phase 3, menuDirty and a negative saveData entry 5, 11 or 18,
                    // plus attackTick of at least 1500 under the early-stage condition or at least
                    // 7500 otherwise.
                    if (bonusPhase == 3 && menuDirty
                            && (saveData[5] < 0 || saveData[11] < 0 || saveData[18] < 0)) {
                        boolean stage6Checkpoint = altIndex == 0 && worldIndex == 0 && levelIndex < 3 && !demoMode;
                        if ((!stage6Checkpoint || attackTick >= 1500) && (stage6Checkpoint || attackTick >= 7500)) {
                            // restartFlag makes the exit rerun the whole stage with runStage and
                            // clears the flag; otherwise the current stage is entered again.
                            if (restartFlag) {
                                runStage(worldIndex);
                                restartFlag = false;
                            } else {
                                enterStage(worldIndex, levelIndex);
                            }

                            ++subStep;
                            bonusPhase = 0;
                            attackTick = 0;
                            // Returning here leaves subStep at 2, so the save happens on a later
                            // frame of its own.
                            return;
                        }
                        // Early input sets the tick to 7500, so the next qualifying input passes
                        // the check.
                        attackTick = 7500;
                    }
                }

                if (subStep == 2) {
                    // The save is skipped once allCleared is set.
                    if (!allCleared) {
                        saveOrLoadState(true);
                    }

                    ++subStep;
                    return;
                }
                if (subStep == 3) {
                    // State 65 takes priority when the previous car has a flag set. Otherwise, as
                    // in state 61, a nonzero item flag for the current cell selects 76 over 73.
                    setState(carIndex > 0 && flagTable[carIndex - 1] > 0 ? 65
                            : itemFlags[cellIndex[worldIndex][levelIndex]] != 0 ? 76 : 73);
                    dirty2 = true;
                    return;
                }
                break;

            default:
                errorFlag = true;
                break;
        }

    }

    /**
     * Animates the panels of states 73 and 78; any other screenState sets errorFlag.
     */
    private static void updateTransition() throws Exception {
        switch (screenState) {
            // The panel grows by 24 while smaller than 48, then by 48, and is clamped to 145. From
            // 0 that is 24, 48, 96, 144, then 145. At full size, each input steps animFrame3 along
            // the cell's path nodes.
            case 73: {
                menuDone = false;
                updateSprites();
                renderFrame();
                short labelId = labelIds[cellIndex[worldIndex][levelIndex]];
                short pathNode;
                if (animFrame3 < pathLen[cellIndex[worldIndex][levelIndex]]) {
                    pathNode = pathNodes[cellIndex[worldIndex][levelIndex]][animFrame3];
                } else {
                    // -1 is passed when animFrame3 has run past the last node.
                    pathNode = -1;
                }

                drawResultHeader(labelId, fontColor, pathNode, fontColor, true, animDone, true);
                // With animDone true the middle clause always holds, so at full size animDone is
                // cleared on every frame and is only set again on an input frame. One input
                // advances one node.
                if (subStep >= 145 && (animFrame3 < pathLen[cellIndex[worldIndex][levelIndex]] - 1 || animDone)
                        && animDone) {
                    animDone = false;
                }

                if (subStep == 145) {
                    drawMessage(23, false);
                    // Any negative saveData entry among 5, 11 and 18 counts as the input here.
                    boolean keyPressed = saveData[5] < 0 || saveData[11] < 0 || saveData[18] < 0;
                    if (keyPressed) {
                        animDone = true;
                        ++animFrame3;
                        if (animFrame3 >= pathLen[cellIndex[worldIndex][levelIndex]]) {
                            subStep -= 24;
                        }
                    }

                    // The panel stays open until an input has moved animFrame3 to pathLen; then
                    // subStep drops below 145 and the closing steps run on later frames.
                    if (!animDone || animFrame3 < pathLen[cellIndex[worldIndex][levelIndex]]) {
                        break;
                    }

                    subStep -= 24;
                    return;
                }

                // While animDone is false and subStep is under 145, the panel is still opening.
                if (!animDone) {
                    int step = 24;
                    if (subStep >= 48) {
                        step = 48;
                    }

                    subStep += step;
                    if (subStep > 145) {
                        subStep = 145;
                    }
                    break;
                }

                // Once the panel has shrunk to 0 or below, the animation state is reset,
                // Car.globalCounter is set to 3 and the player's actionState to 0, and play
                // resumes in state 85.
                if (subStep <= 0) {
                    animDone = false;
                    animFrame3 = 0;
                    menuDone = true;
                    bufferY = 0;
                    Car.globalCounter = 3;
                    setState(85);
                    player.actionState = 0;
                    dirty2 = true;
                    return;
                }

                // Shrinks in steps of 48 while at least 48, then 24, mirroring the growth.
                int step = -24;
                if (subStep >= 48) {
                    step = -48;
                }

                subStep += step;
                break;
            }

            // Uses the same size animation with a fixed header, but closing needs two inputs while
            // menuDirty is set.
            case 78:
                menuDone = false;
                updateSprites();
                renderFrame();
                drawResultHeader(9, 1, 10, 1, false, false, false);
                if (subStep == 145) {
                    drawMessage(23, false);
                    if (menuDirty) {
                        boolean keyPressed = saveData[5] < 0 || saveData[11] < 0 || saveData[18] < 0;
                        if (keyPressed) {
                            hasMenu = false;
                            // The first input only clears hasMenu and sets comboCounter to 1; the
                            // second resets it to 0 and starts closing.
                            if (comboCounter++ > 0) {
                                comboCounter = 0;
                                closingPanel = true;
                            }
                        }
                    }

                    if (closingPanel) {
                        subStep -= 24;
                    }
                } else if (!closingPanel) {
                    int growStep = 24;
                    if (subStep >= 48) {
                        growStep = 48;
                    }

                    subStep += growStep;
                    if (subStep > 145) {
                        subStep = 145;
                    }
                } else if (subStep <= 0) {
                    closingPanel = false;
                    menuDone = true;
                    setState(85);
                    dirty2 = true;
                } else {
                    int shrinkStep = -24;
                    if (subStep >= 48) {
                        shrinkStep = -48;
                    }

                    subStep += shrinkStep;
                }
                break;

            default:
                errorFlag = true;
                break;
        }

    }

    /**
     * Handles the title scene, the result header, the menu states and the main play frame; unknown
     * states fall through without effect.
     */
    private static void updateMenu() throws Exception {
        switch (screenState) {
            case 5: {
                // State 5 saves progress, frees both back images before loading the scene text,
                // and moves to state 8.
                titleActive = false;
                saveOrLoadState(true);
                backImage = null;
                backImage2 = null;
                System.gc();
                byte[] sceneData = null;

                // If getText throws, sceneData stays null and Scene.load receives null.
                try {
                    sceneData = MathUtil.getText(261);
                } catch (Exception ignored) {
                }

                Scene.load(sceneData, 0);
                setState(8);
                break;
            }

            case 8: {
                byte keyCode = 0;

                Scene.draw(screenGraphics);
                // Only the first matching key counts, in this order. Held keys 6 to 15 map to
                // codes 1 to 10, then keys 3, 4, 1 and 2 give 23, 24, 21 and 32, and negative
                // saveData entries give 26 or 25. With keys 6 and 3 both held, the code is 1.
                if (isKeyHeld(6)) {
                    keyCode = 1;
                } else if (isKeyHeld(7)) {
                    keyCode = 2;
                } else if (isKeyHeld(8)) {
                    keyCode = 3;
                } else if (isKeyHeld(9)) {
                    keyCode = 4;
                } else if (isKeyHeld(10)) {
                    keyCode = 5;
                } else if (isKeyHeld(11)) {
                    keyCode = 6;
                } else if (isKeyHeld(12)) {
                    keyCode = 7;
                } else if (isKeyHeld(13)) {
                    keyCode = 8;
                } else if (isKeyHeld(14)) {
                    keyCode = 9;
                } else if (isKeyHeld(15)) {
                    keyCode = 10;
                } else if (isKeyHeld(3)) {
                    keyCode = 23;
                } else if (isKeyHeld(4)) {
                    keyCode = 24;
                } else if (isKeyHeld(1)) {
                    keyCode = 21;
                } else if (isKeyHeld(2)) {
                    keyCode = 32;
                } else if (saveData[19] < 0) {
                    keyCode = 26;
                } else if (saveData[5] < 0 || saveData[18] < 0) {
                    keyCode = 25;
                }

                cursorTick = 0;
                // When the scene reports it has finished, pack "/5" is opened and image 4 is
                // shared by both back images. The cache is freed before switching to state 16.
                if (Scene.update(keyCode)) {
                    MathUtil.openPack("/5");
                    backImage = MathUtil.loadImage(4);
                    backImage2 = backImage;
                    MathUtil.freeCache();
                    System.gc();
                    setState(16);
                    MathUtil.play(0, 0, 1);
                }
                break;
            }

            case 53: {
                menuDone = false;
                // Forcing subStep to 145 shows the header panel at full size at once, with no grow
                // animation.
                if (subStep < 145) {
                    subStep = 145;
                }

                updateSprites();
                renderFrame();
                short headerId = -1;
                if (demoMode) {
                    // In demo only indexes 2, 3, 5 and 11 have a header; any other keeps -1.
                    switch (demoIndex) {
                        case 2:
                            headerId = 255;
                            break;
                        case 3:
                            headerId = 256;
                            break;
                        case 5:
                            headerId = 257;
                            break;
                        case 11:
                            headerId = 254;
                            break;
                        default:
                            break;
                    }
                } else {
                    headerId = labelIds[carIndex];
                }

                // Kind 11 maps to 168, the same label as kind 10; every other kind uses 158 plus
                // the kind.
                int kindLabel = curKind == 11 ? 158 + curKind - 1 : 158 + curKind;
                int headerColor = demoMode ? 1 : fontColor;
                drawResultHeader(headerId, headerColor, kindLabel, 1, false, false, false);
                drawTextId(8, 0, 2, 317, 36);
                drawTextId(11, 0, 238, 317, 40);
                // Entry 18 is checked before entry 19, so when both are negative the next state is
                // 54.
                if (saveData[18] < 0) {
                    menuDone = true;
                    setState(54);
                    break;
                }

                if (saveData[19] < 0) {
                    menuDone = true;
                    setState(52);
                    break;
                }
                break;
            }

            case 81:
            case 82:
            case 83:
            case 84:
                // The first frame of any of these menu states requests a redraw; after that,
                // handleMenuKey handles each frame.
                if (subStep == 0) {
                    needsRedraw = true;
                    subStep = 1;
                }

                handleMenuKey(screenState);
                break;

            // Main play frame. The hardMode check runs first, so when it fires no world update
            // happens that frame.
            case 85: {
                frameTime += (long) frameDelta;
                if (hardMode && saveData[16] < 0) {
                    dirtyFlags[0] = true;
                    setState(84);
                    clearKeyStates();
                    break;
                }

                // While bufferIndex stays positive after subtracting, scrollSpeed is cut to a
                // third for the rest of this frame. For example, 60 becomes 20 for updateFrame,
                // updateCamera and the timers below.
                if (bufferIndex > 0) {
                    bufferIndex -= scrollSpeed;
                    boolean stillBuffering;
                    // bufferReady is set true only here, and only while bufferIndex stays
                    // positive.
                    if (bufferIndex <= 0) {
                        bufferIndex = 0;
                        needsRedraw = true;
                        stillBuffering = false;
                    } else {
                        scrollSpeed /= 3;
                        stillBuffering = true;
                    }

                    bufferReady = stillBuffering;
                }

                if (camOffsetX > 0) {
                    camOffsetX -= 0 * scrollSpeed >> 12;
                    if (camOffsetX < 0) {
                        camOffsetX = 0;
                    }
                }

                updateFrame(scrollSpeed);
                updateCamera(scrollSpeed);
                resetRanges();
                // Without buffering or a scene countdown, displayScore jumps to the target at
                // once. bonusTime catches up only on a frame when the two are already equal, so it
                // lags by one frame.
                if (!bufferReady && Car.sceneFlag <= 0) {
                    if (displayScore != scoreTarget) {
                        displayScore = scoreTarget;
                    } else {
                        bonusTime = displayScore;
                    }
                    lerpScore = displayScore;
                } else {
                    displayScore = scoreTarget;
                    if (bufferReady) {
                        int gap = displayScore - bonusTime;
                        if (gap > 0) {
                            // Moves bonusTime by its share of the remaining buffer time, so it
                            // reaches displayScore about when bufferIndex runs out. For example, a
                            // gap of 300, bufferIndex 600 and scrollSpeed 20 add 10.
                            bonusTime += scrollSpeed * gap / bufferIndex;
                        }

                        if (bonusTime > displayScore) {
                            bonusTime = displayScore;
                        }
                    } else {
                        bonusTime = displayScore;
                    }

                    if (Car.sceneFlag <= 0) {
                        lerpScore = displayScore;
                    } else {
                        // lerpScore only eases downward, at gap × scrollSpeed / sceneFlag per
                        // frame. A gap of 100, sceneFlag 400 and scrollSpeed 20 give a rate of
                        // 1024 and a step of 5. If below, it snaps up to displayScore.
                        int gap = lerpScore - displayScore;
                        if (gap > 0) {
                            // 12-bit fixed-point rate at which the shown score catches up
                            int rate = (gap << 12) / Car.sceneFlag;
                            lerpScore -= rate * scrollSpeed >> 12;
                        }

                        if (lerpScore < displayScore) {
                            lerpScore = displayScore;
                        }
                    }
                }

                updateSprites();
                renderFrame();
                // flashTimer counts down by the frame step and stops at 0.
                if (flashTimer > 0) {
                    flashTimer -= scrollSpeed;
                    if (flashTimer < 0) {
                        flashTimer = 0;
                    }
                }

                // The redraw request is cleared only after this frame's render, so a request made
                // earlier in the frame is honored once.
                needsRedraw = false;
                updateBanner(scrollSpeed);
                break;
            }

            default:
                break;
        }

    }

    private static void setBacklightLevel() throws Exception {
        int channel = 0;
        // Level 100 when soundOn2 is set and 0 otherwise, always on channel 0.
        int level = soundOn2 ? 100 : 0;
        MathUtil.setBacklight(channel, level);
    }

    /**
     * Reads a region of the image into the buffer, then spreads its rows out from
     * width to stride, starting at the given offset.
     */
    private static void shiftImageRows(Image image, int[] pixels, int offset, int stride, int x, int y, int width,
            int height) {
        // getRGB fills the buffer packed from index 0, with rows width apart.
        image.getRGB(pixels, 0, width, x, y, width, height);
        int padding = stride - width;
        // Starts at the move for the row past the last one; lowering it by padding before each row
        // gives row r the move offset + r × padding, so it lands at offset + r × stride. With
        // width 4, stride 6, offset 2 and height 3, row 2 moves from 8 to 14.
        int shift = padding * height + offset;
        // When stride equals width and offset is 0, the packed layout already matches the target.
        if (shift == 0) {
            return;
        }

        // Rows are moved from the last one upward, so each row is moved before any row above it;
        // those rows' sources lie at lower indices than this row's target.
        for (int row = height - 1; row >= 0; row--) {
            shift -= padding;
            int rowStart = row * width;
            for (int col = width - 1; col >= 0; col--) {
                int pixel = pixels[rowStart + col];
                pixels[rowStart + col] = 0;
                pixels[rowStart + shift + col] = pixel;
            }
        }
    }
}
