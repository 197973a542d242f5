/*
 * Runs the per-frame screen logic of a canvas-based game as a state machine over shared static
 * fields. updateCurrentScreen switches on screenState, and each case redraws through refreshScreen
 * and renderFrame, reads key states from saveData, and moves on with setState or switchScreen.
 * Work that spans several frames, such as the screen wipe, resource loading and the reward
 * sequence, keeps its progress in subStep. The fields actorIndex, drawX and drawY serve as loop
 * counters and scratch coordinates across cases, so their values carry no meaning between frames.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so every case of the state machine reads and writes the same fields, and a
 * value left by one screen is still there when the next screen runs.
 */
public final class Game extends Canvas implements Runnable {

    static final int[] stageIds    = {25, 26, 27, 28, 29};
    static final int[] cellTypes;
    static final int[] colIds;
    static final int[][] frameTables;

    static Graphics screenGraphics;
    /**
     * Read as key state in the shown code: a negative entry at 5, 11 or 18 moves a menu forward,
     * and a negative entry at 19 steps back.
     */
    static byte[] saveData;
    static byte[] saveBuffer;
    static int cursorTick;
    static long frameTime;
    static int screenState;
    /**
     * Step counter within the current state: the wipe position in pixels for state 63, the loading
     * stage 0 to 3 for state 64, and the reward stage for state 65.
     */
    static int subStep;
    static int bonusPhase;
    static boolean needsRedraw;
    static boolean dirty;
    static boolean dirty2;
    static boolean gameOver;
    static boolean soundOn;
    /**
     * Used with frameDelayMin as 12-bit fixed-point factors, shifted right by 12, to set how far
     * the wipe moves each frame.
     */
    static int fadeStep;
    static int frameDelayMin;
    static Image bgImage;
    static Image backImage;
    static int animTick;
    /**
     * Index 1 is the cursor of the dialog in state 60, which only moves between 0 and 1.
     */
    static int[] menuCursors;
    static boolean menuDirty;
    /**
     * Index 1 requests a redraw of the state 60 dialog, and index 0 is set when state 80 starts.
     */
    static boolean[] dirtyFlags;
    static int[] menuOffsets;
    static int carSlot;
    static boolean demoMode;
    static int cashIndex;
    static int difficulty;
    static boolean allCleared;
    static Sprite[] bannerSprites;
    static Sprite[] fonts;
    static Sprite altRenderer;
    /**
     * Target state entered once the wipe in state 63 and the loading in state 64 have finished.
     */
    static int nextScreen;
    /**
     * Indexed by worldIndex to pick the sprite bank loaded in state 64 and released in state 65.
     */
    static short[] objGroup;
    static short[] objX;
    /**
     * Indexed by worldIndex and then levelIndex to give the index into itemFlags that is checked
     * before state 76.
     */
    static short[][] cellIndex;
    /**
     * Number of reward entries in objEvents for each world, read at worldIndex minus one.
     */
    static int[] intTableA;
    static short[][] objEvents;
    static short[] objHp;
    static short[] objScore;
    /**
     * Number of reward entries in intGridA for each slot, read at slot minus one. A positive count
     * takes priority over the world list.
     */
    static int[] flagTable;
    static int[][] intGridA;
    static short[] itemFlags;
    /**
     * Maps a reward entry id to its kind. byteTableB maps the same id to its sub value, and
     * byteExtra maps it to its price.
     */
    static byte[] byteTableA;
    static byte[] byteTableB;
    static int[] byteExtra;
    static int currentLevel2;
    static int hoverCol;
    static int comboBase;
    static long holdTime;
    static int worldIndex;
    static int levelIndex;
    static int curKind;
    static int carIndex;
    static int itemCount2;
    static int cursorIndex;
    static boolean chapterPending;
    static Car player;
    static Car bonusCar;
    static boolean exitFlag;
    static boolean attackFlag;
    static int camX;
    static int attackTick;
    static boolean hardMode;
    static int animTick2;
    static int cash;
    static int characterIndex;
    static byte difficulty3;
    static byte armorBits;
    static byte accessoryBits;
    static byte keyBits;
    static byte ammoLevel;
    /**
     * Bitmask of upgrades already applied to each tile id. A bit is tested before
     * player.addUpgrade so an upgrade is added only once.
     */
    static byte[] carFlags;
    static boolean errorFlag;
    static boolean menuDone;
    static int actorIndex;
    static int lineCount;                    // line count for text layout
    static int drawX;
    static int drawY;
    /**
     * Filled with one repeated colour value and drawn as a single row with drawRGB and alpha
     * processing. It is rebuilt whenever its length differs from the row width needed.
     */
    static int[] pixelBuffer;                // scratch ARGB pixel buffer

    // Per-frame update of the current screen
    private static void updateCurrentScreen() throws Exception {
        switch (screenState) {
            case 60: {
                // First frame of the dialog: the cursor is reset to 0 when sound is on and a full
                // redraw is requested.
                if (needsRedraw) {
                    if (soundOn) { menuCursors[1] = 0; }
                    dirtyFlags[1] = true;
                    needsRedraw = false;
                }
                if (dirtyFlags[1]) {
                    byte[] lines = wrapTextBytes(Resources.getText(26), 0, 235);
                    // Counts newline bytes (10) in the wrapped text, starting from 1, so text
                    // without a break still counts as one line.
                    for (lineCount = 1, actorIndex = 0; actorIndex < lines.length; actorIndex++)
                        if (lines[actorIndex] == 10) lineCount++;
                    refreshScreen();
                    // needsRedraw is raised only for renderFrame and then cleared, so the entry
                    // block above does not run again on the next frame.
                    needsRedraw = true;
                    renderFrame();
                    needsRedraw = false;
                    setClipOffset(0, 0, 240, 320);
                    // The highlight argument is 23 while the cursor is at 0 and -1 once it has
                    // moved. The box height follows lineCount.
                    drawY = drawMenuBox(lineCount, 24, menuCursors[1] < 1 ? 23 : -1);
                    // Moves drawY down by half the text block at 21 pixels per line; with 3 lines,
                    // 21*3/2 adds 31.
                    drawY += 21 * lineCount / 2;
                    drawBytesShadow(lines, 0, 120, drawY, 3);
                    dirtyFlags[1] = false;
                }
                // A forward key only takes the cursor from 0 to 1, and each move forces a redraw.
                if ((saveData[5] < 0 || saveData[11] < 0 || saveData[18] < 0) && menuCursors[1] < 1) {
                    menuCursors[1]++;
                    dirtyFlags[1] = true;
                }
                // Back first returns the cursor from 1 to 0. Only at 0 does it play sound 5 and
                // leave the screen.
                if (saveData[19] < 0) {
                    if (menuCursors[1] > 0) {
                        dirtyFlags[1] = true;
                        menuCursors[1]--;
                    } else {
                        Resources.playSound(5, 0, 1);
                        restorePrevState();
                    }
                }
                break;
            }
            case 63: {
                // Black wipe across the screen
                refreshScreen();
                renderFrame();
                // The wipe moves by two fixed-point steps per frame, one from frameDelayMin and
                // one from fadeStep scaled by 25.
                subStep = subStep + (frameDelayMin >> 12);
                screenGraphics.setClip(0, 0, 240, 320);
                screenGraphics.setColor(0);
                // The black edge trails subStep by 240: at subStep 240 the edge is at x 0, and at
                // 480 it has crossed the whole 240-pixel width.
                drawX = subStep - 240;
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, drawX, 320);
                // Ten strips after the solid edge, at offsets i*i with width 10-i (for i=3, x is
                // drawX+9 and the width is 7), give the edge a ragged border that thins to the
                // right.
                for (actorIndex = 0; actorIndex < 10; actorIndex++)
                    screenGraphics.fillRect(drawX + actorIndex * actorIndex, 0, 10 - actorIndex, 320);
                subStep += fadeStep * 25 >> 12;
                if (subStep >= 480) {
                    setState(64);
                    break;
                }
                break;
            }
            case 64: {
                System.gc();
                // A background image that is already loaded lets the screen skip reloading and go
                // straight to nextScreen.
                if (subStep == 0 && bgImage != null) {
                    setState(nextScreen);
                    break;
                }
                // While gameOver is set, the open pack is closed and loading starts again from
                // step 0.
                if (gameOver) {
                    Resources.closePack();
                    System.gc();
                    subStep = 0;
                }
                if (subStep == 0) {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    subStep++;
                } else if (subStep == 1) {
                    // Step 1 loads image 4 from pack "/5" and a 50-entry row buffer, but only for
                    // target 70 or demo mode.
                    if (nextScreen == 70 || demoMode) {
                        Resources.openPack("/5");
                        bgImage = Resources.loadImage(4);
                        if (pixelBuffer == null || pixelBuffer.length != 50) {
                            pixelBuffer = new int[50];
                            for (int p = 0; p < 50; p++)
                                pixelBuffer[p] = 591412295;
                        }
                        Resources.closePack();
                    }
                    subStep++;
                } else if (subStep == 2) {
                    // Step 2 loads the world's sprite bank from pack "/6"; demo mode skips it and
                    // leaves at once.
                    if (!demoMode) {
                        Resources.openPack("/6");
                        if (cashIndex == 0 && worldIndex == 0 && levelIndex < 3 && !demoMode)
                            worldIndex = 0;
                        loadBank(objGroup[worldIndex], false);
                        subStep++;
                    } else {
                        setState(nextScreen);
                    }
                } else if (subStep == 3) {
                    Resources.closePack();
                    setState(nextScreen);
                }
                // The bar shows subStep out of 4 loading steps.
                drawProgressBar(120, 288, subStep, 4);
                break;
            }
            case 65: {
                int kind = 0, sub = 0, flagCount = 0, itemCount = 0;
                // With chapterPending set, the reward list of the next slot is read instead of the
                // current one.
                int slot = chapterPending ? carIndex + 1 : carIndex;
                if (slot > 0) flagCount = flagTable[slot - 1];
                if (worldIndex > 0) itemCount = intTableA[worldIndex - 1];
                // The slot list takes precedence. The world list is read only when the slot has no
                // entries, and once cursorIndex passes the end, kind stays 0.
                if (flagCount > 0) {
                    if (cursorIndex < flagCount) {
                        kind = byteTableA[intGridA[slot - 1][cursorIndex]];
                        sub = byteTableB[intGridA[slot - 1][cursorIndex]];
                    }
                } else if (itemCount > 0 && cursorIndex < itemCount) {
                    kind = byteTableA[objEvents[worldIndex - 1][cursorIndex]];
                    sub = byteTableB[objEvents[worldIndex - 1][cursorIndex]];
                }
                // Difficulty 100 without hardMode forces kind 0, so every reward is skipped and
                // the sequence ends.
                if (difficulty == 100 && !hardMode) kind = 0;
                // Kind 2 needs a wider panel row of 180 pixels; all other kinds use 160.
                int rowWidth = (kind == 2) ? 180 : 160;
                if (subStep == 0) {
                    menuDone = false;
                    drawProgressBar(120, 286, 5, 5);
                    if (pixelBuffer == null || pixelBuffer.length != rowWidth * 1) {
                        pixelBuffer = new int[rowWidth * 1];
                        for (int p = 0; p < rowWidth * 1; p++)
                            pixelBuffer[p] = 591412295;
                    }
                }
                if (kind != 0) {
                    if (subStep == 0 || dirty2) {
                        refreshScreen();
                        renderFrame();
                    }
                    // The panel height scales the row width to the 320-pixel screen: for 160,
                    // (150*320)/220 gives 218, so the panel runs from y 43 to 261.
                    screenGraphics.setClip(0, 43, 240, (rowWidth - 10) * 320 / 220);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 43, 240, (rowWidth - 10) * 320 / 220);
                    screenGraphics.setClip(0, 0, 240, 320);
                    screenGraphics.setColor(-85727);
                    screenGraphics.drawLine(0, 42, 240, 42);
                    // For width 160, 180*320/220 is 261, so lineY is 260 and the lower border
                    // falls at 261, the bottom of the panel.
                    int lineY = (30 + rowWidth - 10) * 320 / 220 - 1;
                    screenGraphics.drawLine(0, lineY + 1, 240, lineY + 1);
                    // The buffer row is tiled 240/rowWidth+1 times across (twice for both widths)
                    // in 4 rows under the border. Row 0 is blended four times and row 3 once.
                    for (drawX = 0; drawX < 240 / rowWidth + 1; drawX++)
                        for (drawY = 0; drawY < 4; drawY++)
                            for (int k = 4; k > drawY; k--)
                                screenGraphics.drawRGB(pixelBuffer, 0, rowWidth, drawX * rowWidth, lineY + 2 + drawY, rowWidth, 1, true);
                    fillGradient(screenGraphics, 0, 48, 240, 21, 16750689, 16772961, true);
                    // The title text id follows the reward kind, starting at 186 for kind 1.
                    drawText(186 + kind - 1, 0, 7, 51, 20);
                    drawMessage(23, false);
                }
                switch (kind) {
                    case 0:
                        // Kind 0 means no rewards remain, so this branch clears the reward
                        // resources and chooses the next state.
                        backImage = null;
                        cursorIndex = 0;
                        freeBank(26);
                        menuDone = true;
                        if (flagCount > 0) {
                            // A pending chapter moves to the next world and resets level progress,
                            // timers and per-world graphics.
                            if (chapterPending) {
                                attackTick = 0;
                                currentLevel2 = -1;
                                hoverCol = -1;
                                comboBase = 0;
                                levelIndex = 0;
                                holdTime = 0L;
                                itemCount2 = 0;
                                objX[worldIndex] = -1;
                                subStep++;
                                bgImage = null;
                                pixelBuffer = null;
                                bannerSprites[objGroup[worldIndex]] = null;
                                worldIndex++;
                                // With all worlds cleared, progress is saved and the screen
                                // switches with arguments 12 and 16.
                                if (allCleared) {
                                    worldIndex = 0;
                                    levelIndex = 0;
                                    saveProgress();
                                    switchScreen(12, 16);
                                    break;
                                }
                                // A finished world whose objScore is below 255 returns to that
                                // world, keeps the chapter pending and wipes into state 67.
                                if (objScore[worldIndex - 1] < 255) {
                                    chapterPending = true;
                                    worldIndex--;
                                    nextScreen = 67;
                                    setState(63);
                                    break;
                                }
                                saveProgress();
                                // The first three cash indexes each lead to state 43. After that,
                                // difficulty is set to 100 and all indexes are reset before the
                                // screen switch.
                                if (cashIndex < 3) {
                                    cashIndex++;
                                    setState(43);
                                } else {
                                    difficulty = 100;
                                    levelIndex = 0;
                                    carIndex = 0;
                                    cashIndex = 0;
                                    worldIndex = 0;
                                    saveProgress();
                                    switchScreen(12, 5);
                                }
                                // World, car and level are reset on every branch that reaches
                                // here.
                                worldIndex = 0;
                                carIndex = 0;
                                levelIndex = 0;
                            } else if (itemFlags[cellIndex[worldIndex][levelIndex]] != 0) {
                                setState(76);
                            } else if (levelIndex == 0 && objHp[worldIndex] < 255 && !allCleared) {
                                setState(66);
                            } else if (levelIndex == 0) {
                                nextScreen = 61;
                                setState(64);
                            } else {
                                setState(73);
                            }
                        } else if (objHp[worldIndex] < 255 && !allCleared) {
                            setState(66);
                        } else if (levelIndex == 0) {
                            nextScreen = 61;
                            setState(64);
                        } else {
                            setState(61);
                        }
                        break;
                    case 1:
                        // Bank 26 is loaded only on the first frame; afterwards subStep 1 keeps
                        // the loaded bank.
                        if (subStep == 0) {
                            Resources.openPack("/6");
                            loadBank(26, false);
                            Resources.closePack();
                            subStep++;
                        }
                        drawStatsPanel(sub);
                        // Palette 1 applies only to the title, and both fonts are set back to
                        // palette 0 before the body text.
                        fonts[0].palette = 1;
                        drawText(218 + sub, 0, 120, 95, 17);
                        fonts[0].palette = 0;
                        fonts[1].palette = 0;
                        byte[] text;
                        // Text 204 is wrapped to 232 pixels at x 4 when it fits in two lines;
                        // otherwise it is rewrapped to the full 240 pixels at x 0.
                        if (countLines(text = wrapTextBytes(Resources.getText(204), 1, 232)) <= 2)
                            drawBytesShadow(text, 1, 4, 232, 20);
                        else
                            drawBytesShadow(wrapTextBytes(Resources.getText(204), 1, 240), 1, 0, 232, 20);
                        break;
                    case 2:
                        // The purchase flow skips to subStep 2. Steps 2 and 3 toggle the choice,
                        // and step 5 onward is an animation driven by drawStageInfo.
                        if (subStep == 0) {
                            Resources.openPack("/6");
                            loadBank(26, false);
                            Resources.closePack();
                            subStep = 2;
                        } else if (subStep >= 5) {
                            dirty2 = true;
                            drawStageInfo(sub, subStep++ - 5, slot);
                        } else if ((cashIndex == 0 && (worldIndex > 1 || worldIndex == 1 && levelIndex >= 3) || cashIndex > 0)
                                && !demoMode && cash >= 500
                                && (isKeyHeld(3) || isKeyHeld(1) || isKeyHeld(2) || isKeyHeld(4) || isKeyHeld(8)
                                   || isKeyHeld(14) || isKeyHeld(10) || isKeyHeld(12))
                                && cash > 0 && byteExtra[intGridA[slot - 1][cursorIndex]] > 0) {
                            subStep++;
                            // Toggles between 2 and 3: a step from 3 reaches 4 and wraps back to
                            // 2.
                            if (subStep == 4) subStep = 2;
                            cursorTick = 0;
                        }
                        if (subStep < 5) drawStageInfo(sub, 0, slot);
                        break;
                    case 3:
                        if (subStep == 0) {
                            // Sub values 0 and 1 both select character 2, so they share one sprite
                            // bank.
                            switch (sub) {
                                case 0: characterIndex = 2; break;
                                case 1: characterIndex = 2; break;
                                case 2: characterIndex = 0; break;
                                case 3: characterIndex = 1; break;
                            }
                            Resources.openPack("/6");
                            loadBank(3 + characterIndex, false);
                            Resources.closePack();
                            subStep++;
                        }
                        bannerSprites[3 + characterIndex].drawFrame(screenGraphics, 1, 1, 163, 0);
                        fonts[0].palette = 1;
                        drawText(214 + sub, 0, 80, 140, 20);
                        fonts[0].palette = 0;
                        fonts[1].palette = 0;
                        byte[] caption = wrapTextBytes(Resources.getText(217), 1, 159);
                        drawBytesShadow(caption, 1, 81, 158, 20);
                        break;
                    case 4: {
                        if (subStep == 0) {
                            // Sub values other than 2, 3, 5 and 11 leave characterIndex as it was.
                            switch (sub) {
                                case 2: characterIndex = 1; break;
                                case 3: characterIndex = 2; break;
                                case 5: characterIndex = 3; break;
                                case 11: characterIndex = 0; break;
                            }
                            Resources.openPack("/6");
                            loadBank(18, false);
                            Resources.closePack();
                            subStep++;
                        }
                        fonts[0].palette = 1;
                        drawBytesShadow(text = wrapTextBytes(Resources.getText(205 + characterIndex), 0, 240), 0, 120, 80, 17);
                        // Shifts the lower text and sprite down by one line height (metrics 2 plus
                        // 1) for each extra title line; a 3-line title moves them by two line
                        // heights.
                        int offset = (countLines(text) - 1) * (fonts[0].metrics[2] + fonts[0].metrics[1]);
                        fonts[0].palette = 0;
                        fonts[1].palette = 0;
                        drawBytesShadow(wrapTextBytes(Resources.getText(209 + characterIndex), 1, 232), 1, 4, 99 + offset, 20);
                        bannerSprites[18].drawFrame(screenGraphics, 0, 120, 203 + offset, 0);
                        if (countLines(caption = wrapTextBytes(Resources.getText(204), 1, 232)) <= 2)
                            drawBytesShadow(caption, 1, 4, 232, 20);
                        else
                            drawBytesShadow(wrapTextBytes(Resources.getText(204), 1, 240), 1, 0, 232, 20);
                        break;
                    }
                    case 6:
                        fonts[0].palette = 1;
                        drawText(222 + sub - 1, 0, 120, 105, 17);
                        fonts[0].palette = 0;
                        fonts[1].palette = 0;
                        drawBytesShadow(wrapTextBytes(Resources.getText(204), 1, 232), 1, 4, 129, 20);
                        break;
                    case 7:
                        if (subStep == 0) {
                            Resources.openPack("/6");
                            loadBank(21, false);
                            Resources.closePack();
                            subStep++;
                        }
                        fonts[0].palette = 1;
                        drawText(234, 0, 120, 80, 17);
                        fonts[0].palette = 0;
                        fonts[1].palette = 0;
                        drawBytesShadow(wrapTextBytes(Resources.getText(235), 1, 232), 1, 4, 104, 20);
                        bannerSprites[21].drawFrame(screenGraphics, 68, 120, 203, 0);
                        if (countLines(text = wrapTextBytes(Resources.getText(204), 1, 232)) <= 2)
                            drawBytesShadow(text, 1, 4, 232, 20);
                        else
                            drawBytesShadow(wrapTextBytes(Resources.getText(204), 1, 240), 1, 0, 232, 20);
                        break;
                    case 8: {
                        if (subStep == 0) {
                            animTick2 = 0;
                            // Cash is added once, on the first frame. Sub values not listed add
                            // nothing and show no amount.
                            switch (sub) {
                                case 0: cash += 1000; break;
                                case 1: cash += 1500; break;
                                case 3: cash += 2000; break;
                                case 4: cash += 2500; break;
                            }
                            subStep++;
                        }
                        screenGraphics.setClip(0, 0, 240, 320);
                        for (int i = 0; i < 4; i++)
                            altRenderer.drawAnimation(screenGraphics, i, animTick2 % altRenderer.frameCounts[i], 120, 160, 0);
                        animTick2++;
                        String moneyText;
                        switch (sub) {
                            case 0: moneyText = "1000 $"; break;
                            case 1: moneyText = "1500 $"; break;
                            case 3: moneyText = "2000 $"; break;
                            case 4: moneyText = "2500 $"; break;
                            default: moneyText = null; break;
                        }
                        if (moneyText != null)
                            drawBytes(moneyText.getBytes(), 0, 120, 95, 3);
                        break;
                    }
                }
                // A forward key applies the shown reward, then moves to the next entry and saves
                // the state.
                if (menuDirty && (saveData[5] < 0 || saveData[11] < 0 || saveData[18] < 0)) {
                    switch (kind) {
                        case 1: difficulty3 |= (byte) (1 << sub); freeBank(26); break;
                        case 2:
                            // The purchase is applied only while the choice is at step 2. The
                            // price is taken only when the same world, demo and cash conditions
                            // hold.
                            if (subStep == 2) {
                                if ((cashIndex == 0 && (worldIndex > 1 || worldIndex == 1 && levelIndex >= 3) || cashIndex > 0)
                                        && !demoMode && cash >= byteExtra[intGridA[slot - 1][cursorIndex]])
                                    cash -= byteExtra[intGridA[slot - 1][cursorIndex]];
                                // The upgrade is added only when its bit is still clear for the
                                // current tile. The bit is then set, so a second purchase adds
                                // nothing again.
                                if ((carFlags[getCurrentTileId()] & 1 << sub) == 0)
                                    player.addUpgrade(1 << sub);
                                carFlags[getCurrentTileId()] |= (byte) (1 << sub);
                                subStep = 5;
                            }
                            break;
                        case 3: {
                            // Sub values 1 and 2 set the same armor bit.
                            if (sub == 2) sub = 1;
                            armorBits |= (byte) (1 << sub);
                            freeBank(3 + characterIndex);
                            break;
                        }
                        case 4: accessoryBits |= (byte) (1 << characterIndex); freeBank(18); break;
                        case 5: keyBits |= (byte) (1 << sub); break;
                        case 6: ammoLevel = 3; break;
                        case 7: freeBank(21); break;
                    }
                    // Non-purchase rewards advance at once. A purchase advances when declined at
                    // step 3, or when drawStageInfo reports done; after a purchase, step 5 calls
                    // it with 0 and moves subStep to 6.
                    if (kind != 2 || subStep == 3 || kind == 2 && drawStageInfo(sub, subStep++ - 5, slot)) {
                        subStep = 0;
                        cursorIndex++;
                    }
                    saveOrLoadState(true);
                }
                // falls through
            }
            default:
                errorFlag = true;
                break;
            case 80:
                // Kind 3 skips the bonus drive and goes to state 85 with the attack flag set.
                if (curKind == 3) {
                    setState(85);
                    attackFlag = true;
                    exitFlag = false;
                    break;
                }
                refreshScreen();
                renderFrame();
                // On the first frame the bonus car is placed two progress units behind the player.
                if (subStep == 0) {
                    bonusCar.heading2 = 0;
                    bonusCar.progress = player.progress - 2;
                    dirtyFlags[0] = true;
                    subStep = 1;
                }
                // The bonus car is steered toward two points offset from the player's screen
                // position, each with its own combo offset and last argument, 5 and then 7.
                bonusCar.applySteering(player.drawX - 48, player.drawY - 10, player.combo - 400, 5, true);
                bonusCar.applySteering(player.drawX + 5, player.drawY - 35, player.combo - 1500, 7, true);
                player.render();
                camX = 0;
                handleMenuKey(screenState);
                break;
        }
    }

}
