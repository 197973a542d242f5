/*
 * Runs one frame of the menu and text screens selected by screenState. Each case redraws its
 * screen, reads the selection through selectItem or confirmChoice, and changes screen with
 * setState or setStateWithArg. All of the state lives in static fields that the cases share. When
 * needsRedraw is set, a case does a one-time full redraw and clears it. dirtyFlags[n] asks for a
 * repaint of only the previously highlighted row, and menuCursors[n] keeps the cursor of each menu
 * level. Negative entries in saveData are checked at the end of a case and make it leave the
 * screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * A Canvas that also implements Runnable; it keeps its game and menu state in static fields, so
 * every case of updateState2 reads and changes the same values.
 */
public final class Game extends Canvas implements Runnable {

    /**
     * In case 20, cursor 0 stays 0 and cursors 1 and 2 become choices 3 and 4 before applyChoice.
     */
    static final int[] startMenuItems = {5, 13, 12};
    /**
     * In case 20, cursors 0 and 1 stay as they are and cursors 2 and 3 become choices 3 and 4, so
     * choice 2 is never produced from this list.
     */
    static final int[] settingsMenuItems = {5, 4, 13, 12};
    /**
     * In case 20, the cursor over this list goes to applyChoice unchanged, giving choices 0 to 4.
     */
    static final int[] extendedMenuItems = {5, 4, 27, 13, 12};
    static final int[] stageIds = {25, 26, 27, 28, 29};
    static final int[] altKeyCodes = {26, 27, 28, 29};
    /**
     * Its length sets the row count in case 19, and each entry is the text id drawn on that row.
     */
    static final int[] colIds;
    static final int[] carIds;
    static final int[] colIndexTable;
    /**
     * Holds one text id per page in case 21; menuCursors[1] picks the page and must stay in
     * 0..length-1.
     */
    static final int[] bandTable;
    static final int[][] frameTables;
    static final int[][] frameIndexTables;
    static final int[] checkpointIds;
    static Graphics screenGraphics;
    /**
     * Entries 5, 11, 18 and 19 are read as signed bytes; a negative value there ends or advances
     * the current screen.
     */
    static byte[] saveData;
    static boolean busy;
    static int animFrame4;
    static int frameDelta;
    static long startTime;
    static long frameTime;
    static int screenState;
    static int subStep;
    /**
     * Set true to ask for a full redraw; the cases that check it clear it after one pass.
     */
    static boolean needsRedraw;
    static boolean dirty2;
    static boolean gameOver;
    static boolean soundOn;
    static boolean flashOn;
    static int currentLevel;
    static int blinkTick;
    /**
     * Holds one cursor per menu level: index 1 is used by cases 19 and 21 and index 2 by case 38,
     * while case 49 uses comboCounter.
     */
    static int[] menuCursors;
    static int currentCursor;
    static boolean menuDirty;
    /**
     * Indexed like menuCursors; a true flag makes the next pass repaint the previously highlighted
     * row.
     */
    static boolean[] dirtyFlags;
    /**
     * Index of the active menu level in menuCursors and dirtyFlags; case 49 raises it by one on
     * its second step and lowers it on going back.
     */
    static int comboCounter;
    static int menuNode;
    static boolean autoPlay;
    static byte[] playerRecords;
    /**
     * Cases 22 to 24 reuse it as the scroll position of the text, setting it to 319 and case 22
     * lowering it by one each frame.
     */
    static int carSlot;
    static boolean bonusUnlocked;
    static boolean demoMode;
    static boolean hasMenu;
    static int cashIndex;
    static int difficulty;
    /**
     * Holds the pixel width of each drawn label, so case 19 can place its icon just after the
     * label text.
     */
    static int[] itemCounts;
    static byte itemCount;
    static int savedChoice1;
    static int savedChoice2;
    /**
     * Row count of the second step in case 49, indexed by the first choice.
     */
    static byte[] cellWidths;
    static int highlightX;
    static int highlightY;
    static boolean musicOn;
    static boolean soundOn2;
    static boolean helpOn;
    static Sprite[] fonts;
    static int animFrame2;
    static boolean raceRequested;
    static int worldIndex;
    static int levelIndex;
    static boolean inEndingScreen;
    static int cash;
    static int distance;
    static int gameCoins;
    static int bestTime2;
    static long gameTime;
    static int bestTime3;
    static boolean errorFlag;
    /**
     * Serves as a shared loop counter; cases 34 and 43 then read it as a text id, whatever value
     * the last loop left.
     */
    static int actorIndex;
    static int drawX;
    static int drawY;
    static int iconId;

    private static void updateState2() throws Exception {
        switch (screenState) {

            case 19: {
                drawX = 18;
                drawY = 157;
                if (needsRedraw) {
                    // The full redraw happens only when soundOn or gameOver is set, yet
                    // needsRedraw is cleared either way.
                    if (soundOn || gameOver) {
                        // Rows are 20 pixels apart from y 157, so cursor 2 puts the box at y 197.
                        drawCursorBox(drawX, drawY + menuCursors[1] * 20);
                        if (MathUtil.soundFlags[0] == 0) {
                            MathUtil.initMusic(0);
                        }
                        itemCount = (byte) colIds.length;
                        setClipOffset(0, 0, 240, 320);
                        clearBackdrop(false);
                        fonts[0].backdrop = 1;
                        drawText(7, 0, 2, 113, 20);
                        fonts[0].backdrop = 0;
                        for (actorIndex = 0; actorIndex < itemCount; actorIndex++) {
                            drawText(colIds[actorIndex], 0, drawX, drawY + actorIndex * 20, 6);
                            // Sprite.width is read right after each label is drawn and kept as
                            // that row's width for the icon x offset.
                            itemCounts[actorIndex] = Sprite.width;
                        }
                        drawHeader(true, true);
                    }
                    needsRedraw = false;
                    // Setting the flag makes the row-repaint step below run in this same frame.
                    dirtyFlags[1] = true;
                }
                if (dirtyFlags[1]) {
                    // Repaints the row that was highlighted before (currentCursor) in plain form,
                    // so that only the new row shows the highlight.
                    drawSlot(highlightY);
                    drawText(colIds[currentCursor], 0, drawX, drawY + currentCursor * 20, 6);
                }
                drawHighlight(18, 157 + menuCursors[1] * 20);
                drawSelectionFrame(highlightX, highlightY, true, 0);
                drawText(colIds[menuCursors[1]], 0, drawX, drawY + menuCursors[1] * 20, 6);
                // on/off icon next to each of the first three options
                for (actorIndex = 0; actorIndex < itemCount; actorIndex++) {
                    iconId = -1;
                    if (actorIndex == 0) {
                        iconId = soundOn2 ? 46 : 47;
                    } else if (actorIndex == 1) {
                        iconId = helpOn ? 46 : 47;
                    } else if (actorIndex == 2) {
                        iconId = musicOn ? 61 : 62;
                    }
                    if (iconId != -1) {
                        drawBytes(MathUtil.loadText(iconId), 0, drawX + itemCounts[actorIndex], drawY + actorIndex * 20, 6);
                    }
                }
                // The result is kept as the repaint flag for the next frame, and a true result
                // also saves the state at once.
                dirtyFlags[1] = checkItem(menuCursors[1]);
                if (dirtyFlags[1])
                    saveOrLoadState(true);
                // Confirming row 3 opens the confirmation screen (state 38); any other row only
                // saves.
                if (selectItem(1, itemCount, 1, 8, 2, 14, true)) {
                    if (menuCursors[1] == 3) {
                        setState(38);
                    } else {
                        saveOrLoadState(true);
                    }
                }
                // A negative saveData[19] plays a sound and leaves through resetSelection; return
                // ends the pass right here.
                if (saveData[19] < 0) {
                    MathUtil.playSound(0, 0, 1);
                    resetSelection();
                    return;
                }
                break;
            }

            case 20: {
                int choice;
                // map the cursor position of the shown menu to an action id
                if (difficulty < 2) {
                    drawMenuItems(startMenuItems);
                    if (selectItem(comboCounter, startMenuItems.length, 1, 8, 2, 14, true)) {
                        int cursor = menuCursors[comboCounter];
                        // Shifts cursors 1 and 2 past choices 1 and 2, which this list never
                        // offers.
                        if (cursor > 0)
                            cursor += 2;
                        choice = cursor;
                        applyChoice(choice);
                    }
                } else if (difficulty == 100) {
                    drawMenuItems(extendedMenuItems);
                    if (selectItem(comboCounter, extendedMenuItems.length, 1, 8, 2, 14, true)) {
                        choice = menuCursors[comboCounter];
                        applyChoice(choice);
                    }
                } else {
                    drawMenuItems(settingsMenuItems);
                    if (selectItem(comboCounter, settingsMenuItems.length, 1, 8, 2, 14, true)) {
                        int cursor = menuCursors[comboCounter];
                        // Only cursors above 1 move up, so 2 becomes 3 and 3 becomes 4.
                        if (cursor > 1)
                            cursor++;
                        choice = cursor;
                        applyChoice(choice);
                    }
                }
                if (saveData[19] < 0) {
                    MathUtil.playSound(0, 0, 1);
                    resetSelection();
                    return;
                }
                break;
            }

            case 21: {
                // The setup runs once; it sets dirtyFlags[1] so that the first page is drawn in
                // this same frame.
                if (needsRedraw) {
                    if (soundOn && MathUtil.soundFlags[0] == 0) {
                        MathUtil.initMusic(0);
                    }
                    dirtyFlags[1] = true;
                    needsRedraw = false;
                    setClipOffset(0, 0, 240, 320);
                    // Cleared on entry and set again on exit, so it is true only after this screen
                    // has been left.
                    menuDirty = false;
                }
                if (dirtyFlags[1]) {
                    setClipOffset(0, 0, 240, 320);
                    clearBackdrop(false);
                    fonts[0].backdrop = 1;
                    drawText(8, 0, 2, 113, 20);
                    fonts[0].backdrop = 0;
                    drawHeader(true, true);
                    drawTextBlock(wrapTextBytes(MathUtil.loadText(bandTable[menuCursors[1]]), 0, 210), 0, 120, 209, 3);
                    dirtyFlags[1] = false;
                }
                // A side arrow shows only when a page exists on that side; with three pages,
                // cursor 0 shows only the right arrow and cursor 2 only the left.
                if (menuCursors[1] != 0)
                    drawNavButton(10, 202, true, 1);
                if (menuCursors[1] != bandTable.length - 1)
                    drawNavButton(230, 202, true, 0);
                // The return value is not used, because this screen has no confirm action; only
                // the cursor position matters.
                selectItem(1, bandTable.length, 3, 10, 4, 12, false);
                if (saveData[19] < 0) {
                    menuDirty = true;
                    resetSelection();
                    MathUtil.playSound(0, 0, 1);
                    return;
                }
                break;
            }

            case 22: {
                // The header draw repeats inside the soundOn branch; only that branch resets the
                // scroll to 319 and loads the version bytes.
                if (needsRedraw) {
                    setClipOffset(0, 0, 240, 320);
                    screenGraphics.setColor(0);
                    fillRectClipped(0, 0, 240, 320);
                    fonts[0].backdrop = 1;
                    drawText(9, 0, 120, 4, 17);
                    fonts[0].backdrop = 0;
                    needsRedraw = false;
                    if (soundOn) {
                        setClipOffset(0, 0, 240, 320);
                        screenGraphics.setColor(0);
                        fillRectClipped(0, 0, 240, 320);
                        fonts[0].backdrop = 1;
                        drawText(9, 0, 120, 4, 17);
                        fonts[0].backdrop = 0;
                        carSlot = 319;
                        if (MathUtil.soundFlags[0] == 0) {
                            MathUtil.initMusic(0);
                        }
                        String s = ((MIDlet) GloftDRVR.midlet).getAppProperty("MIDlet-Version");
                        if (s == null || s.length() == 0)
                            s = "0.0.0";
                        playerRecords = s.getBytes();
                    }
                }
                screenGraphics.setColor(0);
                // Clears only the scrolling band between y 106 and 305 each frame, leaving the
                // header above it untouched.
                setClipOffset(0, 106, 240, 320);
                fillRectClipped(0, 106, 240, 305);
                // text lines 125..213 scroll up by one pixel each frame
                int yOffset = carSlot;
                boolean endOfText = true;
                for (actorIndex = 125; actorIndex < 214; actorIndex++) {
                    byte[] helpText = wrapTextBytes(MathUtil.loadText(actorIndex), 1, 240);
                    int lineCount = countLines(helpText);
                    // A block is drawn only if its bottom is below y 106 and its top is above 320;
                    // endOfText stays true only when every block has scrolled above the band.
                    if (yOffset + (fonts[1].bounds[1] + fonts[1].bounds[2]) * lineCount > 106 && yOffset < 320) {
                        endOfText = false;
                        // Text 126 gets the version bytes appended and is then wrapped again so
                        // that the longer line still fits 240 pixels.
                        if (actorIndex == 126)
                            helpText = concatBytes(helpText, playerRecords);
                        drawTextBlock(wrapTextBytes(helpText, 1, 240), 1, 120, yOffset, 17);
                    }
                    yOffset += (fonts[1].bounds[1] + fonts[1].bounds[2]) * lineCount;
                    // Blocks that start below the screen are not measured, which stops the loop as
                    // soon as the rest cannot be seen.
                    if (yOffset >= 320)
                        break;
                }

                // Moves all the text up one pixel for the next frame.
                carSlot--;
                fillRectClipped(0, 305, 240, 320);
                if (inEndingScreen) {
                    drawText(121, 1, 1, 320, 36);
                } else {
                    drawText(118, 1, 238, 320, 40);
                }
                // In ending mode the screen ends when the text runs out or any of saveData 5, 11
                // or 18 is negative, and goes to state 24; otherwise it ends on text end or a
                // negative saveData[19], and playerRecords is released.
                if (inEndingScreen && (endOfText || saveData[5] < 0 || saveData[11] < 0 || saveData[18] < 0)) {
                    inEndingScreen = false;
                    setState(24);
                    return;
                }
                if (!inEndingScreen && (endOfText || saveData[19] < 0)) {
                    playerRecords = null;
                    resetSelection();
                    MathUtil.playSound(0, 0, 1);
                    return;
                }
                break;
            }

            case 23: {
                if (needsRedraw) {
                    setClipOffset(0, 0, 240, 320);
                    screenGraphics.setColor(0);
                    fillRectClipped(0, 0, 240, 320);
                    needsRedraw = false;
                    if (soundOn) {
                        setClipOffset(0, 0, 240, 320);
                        screenGraphics.setColor(0);
                        fillRectClipped(0, 0, 240, 320);
                        carSlot = 319;
                        if (MathUtil.soundFlags[0] == 0) {
                            MathUtil.initMusic(0);
                        }
                    }
                }
                drawTextBlock(wrapTextBytes(MathUtil.loadText(263), 1, 240), 1, 120, 140, 17);
                drawInfo(117, false);
                // subStep reaches 1 only after one frame with a negative key entry; the next frame
                // then switches to the scrolling text in ending mode.
                switch (subStep) {
                    case 1:
                        inEndingScreen = true;
                        setState(22);
                        break;
                    default:
                        break;
                }
                // While saveData 5, 11 and 18 are all non-negative the screen just waits; any
                // negative one advances subStep.
                if (saveData[5] >= 0 && saveData[11] >= 0 && saveData[18] >= 0)
                    break;
                subStep++;
                return;
            }

            case 24: {
                if (needsRedraw) {
                    setClipOffset(0, 0, 240, 320);
                    screenGraphics.setColor(0);
                    fillRectClipped(0, 0, 240, 320);
                    needsRedraw = false;
                    if (soundOn) {
                        setClipOffset(0, 0, 240, 320);
                        screenGraphics.setColor(0);
                        fillRectClipped(0, 0, 240, 320);
                        carSlot = 319;
                        if (MathUtil.soundFlags[0] == 0) {
                            MathUtil.initMusic(0);
                        }
                    }
                }
                drawTextBlock(wrapTextBytes(MathUtil.loadText(262), 1, 240), 1, 120, 140, 17);
                drawInfo(117, false);
                // Waits until one of saveData 5, 11 or 18 is negative, then goes to state 5 if
                // flashOn is false, and otherwise to state 12 with argument 16 after
                // clearResources.
                if (saveData[5] >= 0 && saveData[11] >= 0 && saveData[18] >= 0)
                    break;
                if (!flashOn) {
                    setState(5);
                    return;
                }
                clearResources();
                setStateWithArg(12, 16);
                dirty2 = true;
                return;
            }

            case 34: {
                // Music restarts only when it is not set up or slot 0 is not ready, so an ongoing
                // track is not cut off.
                if (MathUtil.soundFlags[0] == 0 || !MathUtil.isReady(0)) {
                    MathUtil.initMusic(0);
                    MathUtil.playSound(4, 0, 1);
                }
                MathUtil.openPack("/4");
                MathUtil.setSlot(0, currentLevel);
                MathUtil.flush();
                // The wrapped result is discarded, and the text id comes from whatever actorIndex
                // holds at this point.
                wrapTextBytes(MathUtil.loadText(actorIndex), 0, 180);
                prepareMenu(true);
                animFrame2 = 0;
                demoMode = true;
                hasMenu = false;
                // Cases 34, 43, 44 and 46 all end in state 13 with argument 50 after prepareMenu;
                // they differ only in the demoMode, hasMenu, raceRequested and selection fields
                // they set first.
                setStateWithArg(13, 50);
                return;
            }

            case 38: {
                // Only answer 1 on level 2 wipes the counters and saves; either answer returns to
                // state 19.
                if (confirmChoice(2, 113)) {
                    if (menuCursors[2] == 1) {
                        resetGameVars();
                        cash = distance = gameCoins = bestTime2 = 0;
                        gameTime = 0L;
                        bestTime3 = 0;
                        saveOrLoadState(true);
                        setBacklightLevel();
                    }
                    setState(19);
                    return;
                }
                break;
            }

            case 42: {
                // Passes straight to state 43 in the same pass, with the item count reset to zero.
                bonusUnlocked = true;
                itemCount = 0;
                setState(43);
                return;
            }

            case 43: {
                if (MathUtil.soundFlags[0] == 0 || !MathUtil.isReady(0)) {
                    MathUtil.initMusic(0);
                    MathUtil.playSound(4, 0, 1);
                }
                MathUtil.openPack("/4");
                MathUtil.setSlot(0, currentLevel);
                MathUtil.flush();
                wrapTextBytes(MathUtil.loadText(actorIndex), 0, 180);
                prepareMenu(true);
                animFrame2 = 0;
                setStateWithArg(13, 50);
                return;
            }

            case 44: {
                hasMenu = true;
                if (MathUtil.soundFlags[0] == 0 || !MathUtil.isReady(0)) {
                    MathUtil.initMusic(0);
                    MathUtil.playSound(4, 0, 1);
                }
                prepareMenu(true);
                demoMode = false;
                raceRequested = true;
                animFrame2 = 0;
                setStateWithArg(13, 50);
                return;
            }

            case 46: {
                // Commits the two choices from case 49 and starts at the first level.
                cashIndex = savedChoice1;
                worldIndex = savedChoice2;
                levelIndex = 0;
                if (MathUtil.soundFlags[0] == 0 || !MathUtil.isReady(0)) {
                    MathUtil.initMusic(0);
                    MathUtil.playSound(4, 0, 1);
                }
                prepareMenu(true);
                animFrame2 = 0;
                setStateWithArg(13, 50);
                return;
            }

            // Two-step picker: step 0 offers two rows with labels from text 20, and step 1 offers
            // rows from cellWidths for the first choice.
            case 49: {
                if (subStep == 0)
                    menuNode = 11;
                int textOffset = 0;
                if (subStep == 1)
                    textOffset = menuCursors[comboCounter - 1] * 7 + 1;
                drawX = 18;
                drawY = 157;
                if (needsRedraw) {
                    // Draws on rows from menuCursors[2] on step 0 and menuCursors[3] on step 1,
                    // while selection uses comboCounter, so the two must refer to the same level.
                    drawCursorBox(drawX, drawY + menuCursors[subStep == 0 ? 2 : 3] * 20);
                    if (MathUtil.soundFlags[0] == 0) {
                        MathUtil.initMusic(0);
                    }
                    if (subStep == 0) {
                        itemCount = 2;
                    } else {
                        itemCount = cellWidths[savedChoice1];
                        // When the first choice is 0, one row fewer is shown, and the picked index
                        // is raised by one below, so row 0 yields savedChoice2 1.
                        if (savedChoice1 == 0) {
                            itemCount = (byte) (itemCount - 1);
                        }
                    }
                    setClipOffset(0, 0, 240, 320);
                    clearBackdrop(false);
                    fonts[0].backdrop = 1;
                    drawText(subStep == 0 ? 259 : 260, 0, 18, 121, 6);
                    fonts[0].backdrop = 0;
                    for (actorIndex = 0; actorIndex < itemCount; actorIndex++) {
                        drawText((subStep == 0 ? 20 : 244 + textOffset) + actorIndex, 0, drawX, drawY + actorIndex * 20, 6);
                        itemCounts[actorIndex] = Sprite.width;
                    }
                    drawHeader(true, true);
                    needsRedraw = false;
                    dirtyFlags[comboCounter] = true;
                }
                if (dirtyFlags[comboCounter]) {
                    drawSlot(highlightY);
                    drawText((subStep == 0 ? 20 : 244 + textOffset) + currentCursor, 0, drawX, drawY + currentCursor * 20, 6);
                }
                drawHighlight(18, 157 + menuCursors[comboCounter] * 20);
                drawSelectionFrame(highlightX, highlightY, true, 0);
                drawText((subStep == 0 ? 20 : 244 + textOffset) + menuCursors[comboCounter], 0, drawX,
                        drawY + menuCursors[subStep == 0 ? 2 : 3] * 20, 6);
                if (selectItem(comboCounter, itemCount, 1, 8, 2, 14, true)) {
                    // Step 0 keeps the choice and moves to the next level, with a full redraw on
                    // the next pass.
                    if (subStep == 0) {
                        savedChoice1 = menuCursors[comboCounter];
                        subStep++;
                        needsRedraw = true;
                        comboCounter++;
                    } else {
                        savedChoice2 = menuCursors[comboCounter];
                        if (savedChoice1 == 0)
                            savedChoice2++;
                        raceRequested = true;
                        hasMenu = false;
                        setState(46);
                        setMenuDelay(8);
                    }
                }
                // Going back on step 1 resets that level's cursor and returns to step 0; on step 0
                // it leaves the picker and clears both saved choices.
                if (saveData[19] < 0) {
                    if (subStep == 0) {
                        MathUtil.playSound(0, 0, 1);
                        resetSelection();
                        savedChoice1 = 0;
                        savedChoice2 = 0;
                        return;
                    }
                    needsRedraw = true;
                    subStep = 0;
                    menuCursors[comboCounter] = 0;
                    comboCounter--;
                    return;
                }
                break;
            }

            default:
                // Any state this method does not handle only sets errorFlag and draws nothing.
                errorFlag = true;
                break;
        }
    }

}
