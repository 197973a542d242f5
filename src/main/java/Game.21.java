/*
 * Draws the between-mission screens of a Canvas-based driving game and runs its in-race shop and
 * cheat menus, all through static fields shared by the whole class. Each screen method is meant to
 * be called once per frame: it reveals rows as stateTime passes fixed millisecond thresholds, and
 * it uses frameCount to blink prompts. drawMissionMenu first rebuilds the background when
 * needsRedraw is set, which marks dirtyFlags[0] so that showOptionMenu or showTextMenu repaint
 * their box. It then acts on the choice reported by handleMenuInput, changing cash, player and
 * progress fields, and usually leaves through setState(85). formatTime and the two index helpers
 * are small pure conversions.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Game extends Canvas implements Runnable {

    static final int[] stageIds = new int[]{25, 26, 27, 28, 29};

    static final int[] altKeyCodes = new int[]{26, 27, 28, 29};

    static final int[] colIds;

    static final int[] carIds;

    static final int[] colIndexTable;

    static final int[][] frameIndexTables;

    static final int[] checkpointIds;

    static Graphics g;

    static long lastTime;

    /**
     * Read by the menus as keyStates[16] < 0, which closes the cheat menu from any of its
     * sub-pages.
     */
    static byte[] keyStates;

    static byte[] prevKeyStates;

    /**
     * Drives every blinking prompt: (frameCount & 0x1FF) <= 255 shows a prompt for the first 256
     * of every 512 frames.
     */
    static long frameCount;

    static long startTime;

    static int pendingState;

    static int menuOffset;

    static int stateFrames;

    static boolean needsRedraw;

    static boolean paintPending;

    static int messageId;

    static int scrollY;

    static int selectedIndex;

    static int[] menuCursors;

    /**
     * dirtyFlags[0] gates whether the menu boxes repaint; it is set after a background rebuild,
     * and the box methods clear dirtyFlags[1].
     */
    static boolean[] dirtyFlags;

    static int subState;

    static boolean demoMode;

    static int gameMode;

    static int selectedCar;

    static boolean musicOn;

    static Sprite[] sprites;

    static int stateColor;

    static byte[] rowLengths;

    static int levelCount;

    static short[] rowCounts;

    static short[][] cellIndex;

    static short[] labelIds;

    static short[] timeLimits;

    static int[] checkpointTimes;

    static short[][] missionStages;

    static int worldIndex;

    static int levelIndex;

    static int objectiveType;

    static int carIndex;

    static long elapsedTime;

    static boolean wipeActive;

    static int carDataOffset;

    static Car player;

    static Car pursuer;

    static Car[] chasers;

    static short[] coverDurations;

    static boolean busted;

    /**
     * Milliseconds spent in the current screen; each screen compares it against its own thresholds
     * to reveal rows one by one.
     */
    static int stateTime;

    static boolean blinkOn;

    static boolean skipObjective;

    static boolean skipMission;

    static boolean levelWarpMenu;

    static boolean upgradeMenu;

    static int[][] carTable;

    static int carReserve;

    static int nitroCount;

    static int felonyLevel;

    static int damageLevel;

    static int cash;

    static int costA;

    static int missionPay;

    static int distance;

    static int timeBonus;

    static int bonusCash;

    static int finesPaid;

    static int otherCosts;

    static int crashCount;

    static int coverTimer;

    static long totalCash;

    static long earnedB;

    static int penaltyCost;

    /**
     * One byte per tile id; its low seven bits are the on/off upgrades toggled in the cheat menu's
     * upgrade page.
     */
    static byte[] upgradeBits;

    static int fontColor;

    static boolean menuDone;

    static boolean menuDirty2;


    /**
     * Builds the full-screen status panel: a gradient title bar with the label of the mission just
     * finished, then one icon per mission in the world. After 1500 ms a rank icon and text appear,
     * after 2000 ms the earned amount, and after 3000 ms a blinking prompt. Rank comes from
     * crashCount: 0 crashes give rank 0, 1 or 2 give rank 1, and 3 or more give rank 2. The icon
     * is 68 minus rank and the text id is 183 minus rank.
     */
    private static void drawStatusScreen(final int top, final int lineHeight) {
        try {
            prepareBackground();
        } catch (Exception ex) {
        }
        setClipOffset(0, 0, 240, 320);
        g.setColor(stateColor);
        g.fillRect(0, 0, 240, 74);
        final int firstLine = top + lineHeight;
        final int doubleLine = 2 * lineHeight;
        final int offset = 0;
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        fillGradient(g, 0, 0, 240, 21, 16750689, 16772961, true);
        g.setColor(2105376);
        g.drawLine(0, 22, 240, 22);
        g.setColor(16560708);
        g.drawLine(0, 0, 240, 0);
        g.drawLine(0, 21, 240, 21);
        g.drawLine(0, 320, 240, 320);
        MathUtil.setFontColor(fontColor);
        // Uses levelIndex - 1, so levelIndex must already point past the finished mission and be
        // at least 1 here.
        drawText(labelIds[cellIndex[worldIndex][levelIndex - 1]], 0, 5, 6, 20);
        MathUtil.setFontColor(1);
        for (int i = 0; i < rowCounts[worldIndex]; ++i) {
            // Icons are laid out right to left from x 224 at 15 px steps; with 5 missions, i = 0
            // lands at 224 - 75 = 149 and the last at 209.
            Car.icons.draw(g, 58 + i, 224 - (rowCounts[worldIndex] - i) * 15, 2, 0);
        }
        int y = firstLine + doubleLine;
        drawTopPanel();
        final int quadLine = lineHeight * 4;
        y += quadLine + lineHeight * 3 / 4;
        // Text lookups run inside try so that a failing lookup only drops the remaining rows for
        // this frame instead of breaking the paint.
        try {
            if (stateTime > 1500) {
                final int rank = (crashCount == 0) ? 0 : ((crashCount < 3) ? 1 : 2);
                Car.icons.draw(g, 68 - rank, 120, y + 5, 0);
                y += lineHeight * 2 + lineHeight * 1 / 4;
                drawBytes(MathUtil.getTextBytes(183 - rank), 0, 120, y, 17);
                y += doubleLine;
            }
            if (stateTime > 2000) {
                drawBytes(concatBytes("\f0".getBytes(), MathUtil.getTextBytes(184)), 0, 10, y, 20);
                drawString("\f1$" + formatTime2((int) earnedB), 1, 230, y, 24);
            }
        } catch (Exception ex) {
        }
        // The prompt also waits until stateFrames exceeds 2, so it never shows in the first frames
        // of the state.
        if (stateTime > 3000 && (frameCount & 0x1FFL) <= 255L && stateFrames > 2) {
            drawText(79, 0, 120, 320 - doubleLine, 17);
        }
    }

    /**
     * Same panel as drawStatusScreen, but each mission gets a number badge: 58 + i for missions
     * already done and 54 + i for those still ahead. The badge for the current mission (i ==
     * levelIndex) blinks once its start time has passed. The rank icon shows after 3900 ms and the
     * prompt after 4400 ms.
     */
    private static void drawMissionList(final int top, final int lineHeight) {
        try {
            prepareBackground();
        } catch (Exception ex) {
        }
        setClipOffset(0, 0, 240, 320);
        g.setColor(stateColor);
        g.fillRect(0, 0, 240, 74);
        final int firstLine = top + lineHeight;
        final int doubleLine = lineHeight * 2;
        final int offset = 0;
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        fillGradient(g, 0, 0, 240, 21, 16750689, 16772961, true);
        g.setColor(2105376);
        g.drawLine(0, 22, 240, 22);
        g.setColor(16560708);
        g.drawLine(0, 0, 240, 0);
        g.drawLine(0, 21, 240, 21);
        g.drawLine(0, 320, 240, 320);
        MathUtil.setFontColor(fontColor);
        drawText(labelIds[cellIndex[worldIndex][levelIndex - 1]], 0, 5, 6, 20);
        MathUtil.setFontColor(1);
        for (int i = 0; i < rowCounts[worldIndex]; ++i) {
            int badge;
            if (i < levelIndex) {
                badge = 58;
            } else if (i == levelIndex && ((gameMode == 0 && worldIndex == 0 && levelIndex < 3 && !demoMode && stateTime >= 1500) || ((gameMode != 0 || worldIndex != 0 || levelIndex >= 3 || demoMode) && stateTime >= 3500))) {
                // blinkOn flips on every draw inside the blink window (1500 to 8000 ms, or 3500 to
                // 16000 ms) and then stays true, so the badge settles on the lit 58 image.
                if ((gameMode == 0 && worldIndex == 0 && levelIndex < 3 && !demoMode && stateTime >= 1500 && stateTime < 8000) || ((gameMode != 0 || worldIndex != 0 || levelIndex >= 3 || demoMode) && stateTime >= 3500 && stateTime < 16000)) {
                    blinkOn = !blinkOn;
                } else {
                    blinkOn = true;
                }
                badge = (blinkOn ? 58 : 54);
            } else {
                badge = 54;
            }
            // The x position is 239 - (count - i) * 11; with 5 missions, i = 0 sits at 184 and i =
            // 4 at 228, so the row stays against the right edge.
            drawNumberBadge(badge + i, 239 - (rowCounts[worldIndex] - i) * 11, 2);
        }
        int y = firstLine + doubleLine;
        drawTopPanel();
        final int quadLine = lineHeight * 4;
        y += quadLine + lineHeight * 3 / 4;
        if (stateTime > 3900) {
            final int rank = (crashCount == 0) ? 0 : ((crashCount < 3) ? 1 : 2);
            Car.icons.draw(g, 68 - rank, 120, y + 5, 0);
            final int rankOffset = lineHeight * 2 + lineHeight * 1 / 4;
            drawText(183 - rank, 0, 120, y + rankOffset, 17);
        }
        if (stateTime > 4400 && (frameCount & 0x1FFL) <= 255L && stateFrames > 2) {
            drawText(79, 0, 120, 320 - doubleLine, 17);
        }
    }

    /**
     * Shows the time line of the mission result over the battle frame after 500 ms. For objective
     * type 5 the value is the time still left; for any other type it is the time used.
     */
    private static void drawTimeScreen(final int unused) {
        Object none = null;
        String formatTime;
        if (objectiveType == 5) {
            // remaining time: mission limit plus the time granted per further stage
            int remaining = timeLimits[cellIndex[worldIndex][levelIndex]] * 1000 - (int) elapsedTime;
            // The loop runs stages - 1 times. Example: a limit of 60, elapsed 20000 ms, 3 stages
            // and 30 per checkpoint gives 60000 - 20000 + 2 * 30000 = 100000 ms, so
            // formatTime(100) returns "0:01:40".
            for (int i = 0; i < missionStages[cellIndex[worldIndex][levelIndex]].length - 1; ++i) {
                remaining += checkpointTimes[cellIndex[worldIndex][levelIndex]] * 1000;
            }
            formatTime = formatTime(remaining / 1000);
        } else {
            formatTime = formatTime((int) elapsedTime / 1000);
        }
        drawBattleFrame(g);
        drawBottomPanel();
        if (stateTime > 500) {
            drawText(89, 1, 10, 200, 20);
            drawString(formatTime, 1, 230, 200, 24);
        }
        drawMessage(23, false);
    }

    /**
     * Draws the mission cash breakdown in a panel that starts at y 29. A white bar first sweeps
     * across, then the rows appear every 500 ms from 1000 ms, an underline appears at 4500 ms, and
     * totalCash appears at 6000 ms. The mission badges along the top use levelIndex - 1 as the
     * current mission.
     */
    private static void drawCashReport(final int top, final int lineHeight) {
        g.setColor(stateColor);
        g.fillRect(0, 0, 240, 74);
        final int height = lineHeight * 16;
        g.setColor(0);
        g.fillRect(0, 29, 240, height);
        g.setColor(0);
        g.fillRect(0, 29, 240, height);
        fillGradient(g, 0, 29, 240, 21, 16750689, 16772961, true);
        g.setColor(2105376);
        g.drawLine(0, 51, 240, 51);
        g.setColor(16560708);
        g.drawLine(0, 29, 240, 29);
        g.drawLine(0, 50, 240, 50);
        g.drawLine(0, 29 + height, 240, 29 + height);
        MathUtil.setFontColor(fontColor);
        drawText(labelIds[cellIndex[worldIndex][levelIndex - 1]], 0, 5, 39, 6);
        MathUtil.setFontColor(1);
        // While stateTime < 1600, the bar's x is stateTime / 20, sliding from 0 to 79. The next
        // draw paints a fixed bar at x 80 and clears wipeActive, and after that the bottom panel
        // is drawn instead.
        if (stateTime / 20 < 80) {
            g.setColor(16777215);
            g.fillRect(stateTime / 20, top + 2, 80, 3);
            wipeActive = true;
        } else if (wipeActive) {
            g.setColor(16777215);
            g.fillRect(80, top + 1, 80, 5);
            wipeActive = false;
        } else {
            drawBottomPanel();
        }
        int y = top + lineHeight * 2;
        try {
            if (stateTime > 1000) {
                drawBytes(concatBytes("\f0".getBytes(), MathUtil.getTextBytes(174)), 1, 10, y, 20);
                drawString("\f1$" + formatTime2(costA), 1, 230, y, 24);
                y += lineHeight;
            }
            if (stateTime > 1500) {
                drawBytes(concatBytes("\f0".getBytes(), MathUtil.getTextBytes(175)), 1, 10, y, 20);
                drawString("\f1$" + formatTime2(missionPay), 1, 230, y, 24);
                y += lineHeight;
            }
            if (stateTime > 2000) {
                // distance shown in metres or converted to feet
                drawBytes(concatBytes(concatBytes("\f0".getBytes(), MathUtil.getTextBytes(176)), concatBytes((" \f1" + (musicOn ? distance : (distance * 3937 / 1200)) + " ").getBytes(), MathUtil.getTextBytes((musicOn ? 245 : 247)))), 1, 10, y, 20);
                drawString("$" + formatTime2(distance), 1, 230, y, 24);
                y += lineHeight;
            }
            if (stateTime > 2500) {
                // If the time limit stored at carIndex - 1 is 0 or less, the time-bonus row is
                // skipped and stateTime is pushed 500 ms ahead on every draw past 2500, which
                // brings the later rows forward.
                if (timeLimits[carIndex - 1] > 0) {
                    drawBytes(concatBytes(concatBytes("\f0".getBytes(), MathUtil.getTextBytes(177)), " \f1".getBytes()), 1, 10, y, 20);
                    drawString("$" + formatTime2(timeBonus), 1, 230, y, 24);
                    y += lineHeight;
                } else {
                    stateTime += 500;
                }
            }
            if (stateTime > 3000) {
                drawBytes(concatBytes(concatBytes("\f0".getBytes(), MathUtil.getTextBytes(178)), " \f1".getBytes()), 1, 10, y, 20);
                drawString("$" + formatTime2(bonusCash), 1, 230, y, 24);
                y += lineHeight * 2;
            }
            if (stateTime > 3500) {
                // Deductions print as "-$" plus the amount, and a zero or negative amount prints
                // as "$0". Other costs use "- $" with a space.
                final String penalty = (penaltyCost > 0) ? ("-$" + formatTime2(penaltyCost)) : "$0";
                drawBytes(concatBytes(concatBytes("\f0".getBytes(), MathUtil.getTextBytes(179)), " \f1".getBytes()), 1, 10, y, 20);
                drawString(penalty, 1, 230, y, 24);
                y += lineHeight;
            }
            if (stateTime > 4000) {
                final String fines = (finesPaid > 0) ? ("-$" + formatTime2(finesPaid)) : "$0";
                drawBytes(concatBytes(concatBytes("\f0".getBytes(), MathUtil.getTextBytes(180)), " \f1".getBytes()), 1, 10, y, 20);
                drawString(fines, 1, 230, y, 24);
                y += lineHeight;
            }
            if (stateTime > 4500) {
                final String costs = (otherCosts > 0) ? ("- $" + formatTime2(otherCosts)) : "$0";
                drawBytes(concatBytes(concatBytes("\f0".getBytes(), MathUtil.getTextBytes(91)), " \f1".getBytes()), 1, 10, y, 20);
                drawString(costs, 1, 230, y, 24);
                y += lineHeight;
            }
        } catch (Exception ex) {
        }
        if (stateTime > 4500) {
            g.setColor(16777215);
            g.drawLine(180, y, 235, y);
            y += lineHeight >> 1;
        }
        if (stateTime > 6000) {
            drawText(88, 1, 10, y, 20);
            drawString("\f1$" + formatTime2((int) totalCash) + "\f0", 1, 230, y, 24);
        }
        if ((frameCount & 0x1FFL) <= 255L && stateFrames > 2) {
            drawText(79, 0, 120, top + lineHeight * 12 + (lineHeight >> 1), 17);
        }
        // Same badge rule as drawMissionList, but keyed to levelIndex - 1 and blinking until 8000
        // ms; the badges sit at y 34, inside this panel.
        for (int i = 0; i < rowCounts[worldIndex]; ++i) {
            int badge;
            if (i < levelIndex - 1) {
                badge = 58;
            } else if (i == levelIndex - 1) {
                if (stateTime < 8000) {
                    blinkOn = !blinkOn;
                } else {
                    blinkOn = true;
                }
                badge = (blinkOn ? 58 : 54);
            } else {
                badge = 54;
            }
            drawNumberBadge(badge + i, 239 - (rowCounts[worldIndex] - i) * 11, 34);
        }
        // Resets both sprite highlights so that no highlight set by a menu carries over into later
        // text.
        sprites[1].highlight = 0;
        sprites[0].highlight = 0;
    }

    /**
     * Draws a smaller panel at y 87, ten lines high, with the finished mission's title, its badges
     * and a blinking prompt. The current badge (levelIndex - 1) starts blinking at 1000 ms and
     * turns steadily lit from 6000 ms.
     */
    private static void drawPenaltyScreen(final int top, final int lineHeight) {
        final int firstLine = top + lineHeight;
        final int height = lineHeight * 10;
        g.setColor(0);
        g.fillRect(0, 87, 240, height);
        g.setColor(0);
        g.fillRect(0, 87, 240, height);
        fillGradient(g, 0, 87, 240, 21, 16750689, 16772961, true);
        g.setColor(2105376);
        g.drawLine(0, 109, 240, 109);
        g.setColor(16560708);
        g.drawLine(0, 87, 240, 87);
        g.drawLine(0, 87 + 21, 240, 87 + 21);
        g.drawLine(0, 87 + height, 240, 87 + height);
        MathUtil.setFontColor(fontColor);
        drawText(labelIds[cellIndex[worldIndex][levelIndex - 1]], 0, 5, 87 + 6, 20);
        MathUtil.setFontColor(1);
        for (int i = 0; i < rowCounts[worldIndex]; ++i) {
            int badge;
            if (i < levelIndex - 1) {
                badge = 58;
            } else if (i == levelIndex - 1 && stateTime >= 1000) {
                if (stateTime >= 1000 && stateTime < 6000) {
                    blinkOn = !blinkOn;
                } else {
                    blinkOn = true;
                }
                badge = (blinkOn ? 58 : 54);
            } else {
                badge = 54;
            }
            drawNumberBadge(badge + i, 239 - (rowCounts[worldIndex] - i) * 11, 92);
        }
        drawBottomPanel();
        int y = firstLine + lineHeight * 3;
        if ((frameCount & 0x1FFL) <= 255L && stateFrames > 2) {
            drawText(79, 0, 120, y, 17);
        }
    }

    /**
     * Runs one frame of whichever in-race menu the state names: 84 is the cheat station, 80 the
     * busted fine, 83 the cover offer, 82 repair and nitro, and 81 the reserve refill. Prices of
     * -1 mark an option that cannot be bought. Purchases check that the price fits in cash before
     * paying. menuDone tells the caller whether this frame closed the menu.
     */
    private static void drawMissionMenu(final int menu) {
        menuDone = false;
        // The background is rebuilt only once per redraw request. Setting dirtyFlags[0] afterwards
        // makes the box methods repaint over it, and when menuDirty2 is set the cache is cleared
        // before the rebuild.
        if (needsRedraw) {
            if (menuDirty2) {
                MathUtil.clearCache(0);
            }
            try {
                prepareBackground();
                renderFrame();
            } catch (Exception ex) {
            }
            dirtyFlags[0] = true;
            needsRedraw = false;
        }
        switch (menu) {
            case 84: {
                menuDone = true;
                if (levelWarpMenu) {
                    final String title = "SELECT MISSION";
                    // One entry per level plus BACK. Choosing entry i sets worldIndex to i, resets
                    // levelIndex to 0 and switches to state 61. BACK only leaves the sub-page.
                    final String[] items = new String[levelCount + 1];
                    for (int i = 0; i < levelCount; ++i) {
                        items[i] = new StringBuffer().append("").append(i + 1).toString();
                    }
                    items[items.length - 1] = "BACK";
                    // The values array is all zeros, so each entry's price column shows $0.
                    showTextMenu(title, items, new int[items.length - 1]);
                    if (handleMenuInput(0, items.length, 1, 8, 2, 14, true)) {
                        needsRedraw = true;
                        if (menuCursors[0] < items.length - 1) {
                            levelIndex = 0;
                            worldIndex = menuCursors[0];
                            setState(61);
                            menuCursors[0] = 0;
                        } else {
                            levelWarpMenu = false;
                        }
                    }
                } else if (upgradeMenu) {
                    Object none = null;
                    final String title = new StringBuffer().append("CAR UPGRADES, ID:").append(getCurrentTileId()).toString();
                    final String[] items = new String[8];
                    final int[] values = new int[items.length - 1];
                    // Cleared upgrade bits show 13 in the value column and set bits show 0, so the
                    // column marks which upgrades are off.
                    for (int i = 0; i < 7; ++i) {
                        try {
                            items[i] = MathUtil.getText(194 + i);
                        } catch (Exception ex) {
                        }
                        if (((int) upgradeBits[getCurrentTileId()] & 1 << i) == 0) {
                            values[i] = 13;
                        }
                    }
                    items[items.length - 1] = "APPLY";
                    showTextMenu(title, items, values);
                    if (handleMenuInput(0, items.length, 1, 8, 2, 14, true)) {
                        needsRedraw = true;
                        if (menuCursors[0] < items.length - 1) {
                            // toggle the selected upgrade bit
                            if (((int) upgradeBits[getCurrentTileId()] & 1 << menuCursors[0]) != 0x0) {
                                upgradeBits[getCurrentTileId()] &= (byte) (~(1 << menuCursors[0]));
                            } else {
                                upgradeBits[getCurrentTileId()] |= (byte) (1 << menuCursors[0]);
                            }
                            ++menuCursors[0];
                        } else {
                            upgradeMenu = false;
                            // APPLY reloads the car data for selectedCar into player so the new
                            // bits take effect, and keeps the returned offset in carDataOffset.
                            carDataOffset = loadDataChunk(selectedCar, player);
                            setState(85);
                        }
                    }
                } else {
                    final int[] values = new int[7];
                    showTextMenu("CHEAT STATION", new String[]{"MAX HEALTH+NITRO", "-50% HEALTH", "MIN FELONY", "SKIP OBJECTIVE", "SKIP MISSION", "LEVEL WARP", "CAR UPGRADES", "BACK"}, values);
                    if (handleMenuInput(0, 8, 1, 8, 2, 14, true)) {
                        needsRedraw = true;
                        if (menuCursors[0] == 0) {
                            player.setHealth(200);
                            nitroCount = 5;
                        } else if (menuCursors[0] == 1) {
                            // Halves the current health; at 200 this deals 100 damage.
                            player.takeDamage(player.getHealth() / 2);
                        } else if (menuCursors[0] == 2) {
                            clampProgress(0);
                        } else if (menuCursors[0] == 3) {
                            skipObjective = true;
                            setState(85);
                        } else if (menuCursors[0] == 4) {
                            skipObjective = true;
                            skipMission = true;
                            setState(85);
                        } else if (menuCursors[0] == 5) {
                            menuCursors[0] = 0;
                            levelWarpMenu = true;
                        } else if (menuCursors[0] == 6) {
                            menuCursors[0] = 0;
                            upgradeMenu = true;
                        } else {
                            menuCursors[0] = 0;
                            setState(85);
                        }
                    }
                }
                // This check runs after the selection handling, so the exit key closes the menu
                // even from the warp or upgrade pages.
                if (keyStates[16] < 0) {
                    menuCursors[0] = 0;
                    setState(85);
                    break;
                }
                break;
            }
            case 80: {
                // The fine is 8 times felonyLevel, capped at the cash on hand. With felony 10 and
                // cash 50, the fine is min(50, 80) = 50.
                final int[] prices = {Math.min(cash, 4 * felonyLevel * 2)};
                try {
                    showOptionMenu(180, new int[]{249, -1}, prices);
                } catch (Exception ex) {
                }
                if (handleMenuInput(0, 1, 1, 8, 2, 14, true)) {
                    needsRedraw = true;
                    if (menuCursors[0] == 0) {
                        cash -= prices[menuCursors[0]];
                        finesPaid += prices[menuCursors[0]];
                        if (cash < 0) {
                            cash = 0;
                        }
                        // Paying the fine clears felony progress, returns the pursuer to stage 0
                        // at the player's position with state 4, switches off the first two
                        // chasers and stops the player. Only after all this does it leave the menu
                        // and clear busted.
                        clampProgress(0);
                        pursuer.setStage(0);
                        pursuer.copyFromPlayer();
                        pursuer.state = 4;
                        for (int i = 0; i < 2; ++i) {
                            chasers[i].active = false;
                        }
                        player.airborne = false;
                        player.aggressive = false;
                        player.absSpeed = 0;
                        menuCursors[0] = 0;
                        menuDirty2 = true;
                        setState(85);
                        busted = false;
                        menuDone = true;
                        break;
                    }
                    break;
                }
                break;
            }
            case 83: {
                final int[] prices = new int[1];
                int price;
                // Cover costs 4 per felony level. In demo mode, or with no felony, the price is -1
                // and buying is refused. With felony 25 it costs 100.
                if (demoMode) {
                    price = -1;
                } else {
                    price = 4 * felonyLevel;
                }
                prices[0] = price;
                if (felonyLevel <= 0) {
                    prices[0] = -1;
                }
                showOptionMenu(54, new int[]{55, 50}, prices);
                if (handleMenuInput(0, 2, 1, 8, 2, 14, true)) {
                    needsRedraw = true;
                    if (menuCursors[0] == 0) {
                        if (prices[0] != -1 && prices[menuCursors[0]] <= cash) {
                            cash -= prices[menuCursors[0]];
                            clampProgress(0);
                            // Sets the cover timer in milliseconds from the car's duration, plus
                            // 1. A duration of 30 gives 30001.
                            coverTimer = coverDurations[carIndex] * 1000 + 1;
                            break;
                        }
                        break;
                    }
                    else {
                        menuDone = true;
                        menuCursors[0] = 0;
                        setState(85);
                        break;
                    }
                }
                break;
            }
            case 82: {
                int[] prices;
                if (demoMode) {
                    // Demo mode makes both items free (0); showOptionMenu then shows text 241
                    // instead of an amount. Full health (damage 0 or less) or 5 nitros still block
                    // the item.
                    prices = new int[]{0, 0};
                    if (damageLevel <= 0) {
                        prices[0] = -1;
                    }
                    if (nitroCount >= 5) {
                        prices[1] = -1;
                    }
                } else {
                    // Repair costs 4 per damage level and a nitro costs 100; nitro stays capped at
                    // 5 in the buy check as well.
                    prices = new int[]{4 * damageLevel, 100};
                    if (damageLevel <= 0) {
                        prices[0] = -1;
                    }
                    if (nitroCount >= 5) {
                        prices[1] = -1;
                    }
                }
                showOptionMenu(51, new int[]{52, 53, 50}, prices);
                if (handleMenuInput(0, 3, 1, 8, 2, 14, true)) {
                    needsRedraw = true;
                    if (menuCursors[0] == 0) {
                        if (prices[menuCursors[0]] != -1 && prices[menuCursors[0]] <= cash) {
                            cash -= prices[menuCursors[0]];
                            player.setHealth(200);
                            break;
                        }
                        break;
                    }
                    else if (menuCursors[0] == 1) {
                        if (prices[menuCursors[0]] != -1 && prices[menuCursors[0]] <= cash && nitroCount < 5) {
                            cash -= prices[menuCursors[0]];
                            ++nitroCount;
                            break;
                        }
                        break;
                    }
                    else {
                        menuDone = true;
                        menuCursors[0] = 0;
                        setState(85);
                        menuDirty2 = true;
                        break;
                    }
                }
                break;
            }
            case 81: {
                // Column 6 of the model's carTable row is the price, column 4 the amount added and
                // column 5 the cap. A reserve of 80 plus 30 with a cap of 100 becomes 110 and is
                // clamped to 100. Buying is refused once the reserve is at the cap.
                final int[] prices = {carTable[player.model][6]};
                showOptionMenu(56, new int[]{57, 50}, prices);
                if (handleMenuInput(0, 2, 1, 8, 2, 14, true)) {
                    needsRedraw = true;
                    if (menuCursors[0] == 0) {
                        if (prices[menuCursors[0]] <= cash && carReserve < carTable[player.model][5]) {
                            cash -= prices[menuCursors[0]];
                            carReserve += carTable[player.model][4];
                            if (carReserve > carTable[player.model][5]) {
                                carReserve = carTable[player.model][5];
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    else {
                        menuDone = true;
                        menuCursors[0] = 0;
                        setState(85);
                        break;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Paints a priced option box only when dirtyFlags[0] is set, so calls on other frames draw
     * nothing. Rows are 21 px apart. The cursor row gets a highlight behind it, and every row but
     * the last shows a price at x 210. Below the rows, the cash balance is drawn with sprite 0
     * highlighted.
     */
    private static void showOptionMenu(final int titleId, final int[] itemIds, final int[] prices) {
        menuDirty2 = false;
        if (dirtyFlags[0]) {
            setClipOffset(0, 0, 240, 320);

            int y = drawMenuBox(itemIds.length + 2, -1, 25);
            y += 10;
            drawText(titleId, 0, 120, y, 3);
            y += 21;
            for (int i = 0; i < itemIds.length; ++i) {
                if (i == menuCursors[0]) {
                    drawMenuRow(y - 10, i, 16235587);
                }
                drawText(itemIds[i], 0, 10, y + 21 * i, 6);
                if (i < itemIds.length - 1) {
                    String label;
                    // -1 prints "-" and 0 prints text 241. The continue skips the generic
                    // drawString for that zero-price row only.
                    if (prices[i] == -1) {
                        label = "-";
                    } else {
                        if (prices[i] == 0) {
                            drawText(241, 0, 210, y + 21 * i, 10);
                            continue;
                        }
                        label = "$" + formatTime2(prices[i]);
                    }
                    drawString(label, 0, 210, y + 21 * i, 10);
                }
            }
            sprites[0].highlight = 1;
            drawString("$" + formatTime2(cash), 0, 120, y + 21 * itemIds.length - 2, 20);
            sprites[0].highlight = 0;
            dirtyFlags[0] = false;
        }
    }

    /**
     * Works like showOptionMenu but takes literal strings, and every row except the last shows its
     * value as "$" plus the number, with no special case for -1 or 0.
     */
    private static void showTextMenu(final String title, final String[] items, final int[] values) {
        menuDirty2 = false;
        if (dirtyFlags[0]) {
            setClipOffset(0, 0, 240, 320);

            int y = drawMenuBox(items.length + 2, -1, 25);
            y += 10;
            drawString(title, 0, 120, y, 3);
            y += 21;
            for (int i = 0; i < items.length; ++i) {
                if (i == menuCursors[0]) {
                    drawMenuRow(y - 10, i, 16235587);
                }
                drawString(items[i], 0, 10, y + 21 * i, 6);
                if (i < items.length - 1) {
                    drawString("$" + formatTime2(values[i]), 0, 210, y + 21 * i, 10);
                }
            }
            sprites[0].highlight = 1;
            drawString("$" + formatTime2(cash), 0, 120, y + 21 * items.length - 2, 20);
            sprites[0].highlight = 0;
            dirtyFlags[0] = false;
        }
    }

    /**
     * Turns whole seconds into h:mm:ss, with hours left unpadded. For example, 3725 gives 62 total
     * minutes, so 1 hour, 2 minutes and 5 seconds, which prints as "1:02:05". Negative input
     * yields negative parts.
     */
    private static String formatTime(final int seconds) {
        final int minutesTotal = seconds / 60;
        final int hours = minutesTotal / 60;
        final int minutes = minutesTotal % 60;
        final int secs = seconds % 60;
        String s = new StringBuffer().append(hours).append(":").toString();
        if (minutes < 10) {
            s = new StringBuffer().append(s).append("0").toString();
        }
        final String string = new StringBuffer().append(s).append(minutes).toString();
        return (secs < 10) ? new StringBuffer().append(string).append(":0").append(secs).toString() : new StringBuffer().append(string).append(":").append(secs).toString();
    }

    /**
     * Mirrors an index within a row using that row's length: with length 8, index 2 maps to 5 and
     * index 7 maps to 0.
     */
    static int reverseIndex(final int row, final int index) {
        return rowLengths[row] - 1 - index;
    }

    /**
     * Reverses a value in the range 0 to 1023: 0 maps to 1023, 1023 to 0 and 300 to 723. Applying
     * it twice returns the input.
     */
    static int flipIndex(final int value) {
        return 1023 - value;
    }

}
