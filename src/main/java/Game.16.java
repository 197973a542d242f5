/*
 * Runs a J2ME canvas game one frame at a time through a screen state machine. updateState first
 * turns the frame delta into fixed-point time steps, then switches on screenState to do that
 * frame's work: boot, spreading asset loading across the frames of a logo screen, two timed intro
 * pages, a loading bar, a two-choice prompt, the title screen, the main menu, sub-menus and an
 * equipment selection screen. The states share static fields. subStep and focusIndex order work
 * that spans several frames, needsRedraw and dirtyFlags choose what gets repainted, and elapsed
 * times each screen. All drawing goes through screenGraphics over a 240x320 area.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so the values a screen leaves behind, such as subStep, menuCursors and
 * elapsed, are still there for the next state that reads them.
 */
public final class Game extends Canvas implements Runnable {
    /**
     * Menu text ids the main menu shows instead of cellFlags while flashOn is set.
     */
    static final int[] altMenuItems = {2, 11, 7, 8, 9, 10};
    /**
     * Rows of the stage menu in state 35 when any of cashIndex, worldIndex or levelIndex is
     * non-zero; the row index goes to selectOption unchanged.
     */
    static final int[] stageIds = {25, 26, 27, 28, 29};
    /**
     * Rows of the stage menu in state 35 when those three indices are all zero; they match
     * stageIds without its first entry.
     */
    static final int[] altKeyCodes = {26, 27, 28, 29};
    /**
     * Main menu text ids used in state 16 while flashOn is false; an entry of 2 gets a percentage
     * suffix and an entry of 6 is drawn in font mode 1.
     */
    static final int[] cellFlags;
    /**
     * Rows of the sub-menu in state 32.
     */
    static final int[] cellTypes;
    /**
     * Rows of the sub-menu in state 33, whose chosen index is turned into choice3.
     */
    static final int[] cellRotations;
    static final int[] carIds;
    static final int[] colIndexTable;
    static final int[] bandTable;
    static final int[][] frameTables;
    static final int[][] frameIndexTables;
    /**
     * Indices into saveData that state 16 tests in order, one per frame, to step checkpointIndex
     * through a sequence.
     */
    static final int[] checkpointIds;
    /**
     * Target of every draw call in this class; it must be set before the first call to
     * updateState.
     */
    static Graphics screenGraphics;
    static long startTime2;
    static byte[] saveData;
    static int cursorTick;
    static boolean busy;
    static boolean paused;
    static int animFrame4;
    /**
     * Raw frame duration; updateState scales it by 4096/1000 into tickStep.
     */
    static int frameDelta;
    static long startTime;
    static long frameTime;
    /**
     * Selects the case that updateState runs; values of 85 and above also go through the check at
     * the top of updateState.
     */
    static int screenState;
    static int lastResult;
    /**
     * Holds the screenState that was active when updateState diverted to state 54 or 55.
     */
    static int camY;
    /**
     * Phase counter inside the current state; several states do one phase per frame and then
     * advance it.
     */
    static int subStep;
    /**
     * Set when a screen must be fully repainted; most states clear it once they have handled it.
     */
    static boolean needsRedraw;
    static boolean dirty;
    static boolean gameOver;
    static boolean soundOn;
    /**
     * Frame time in 4096ths per 1000 units of frameDelta, or a fixed 204 while gameOver is set.
     */
    static int tickStep;
    /**
     * Sixteen times tickStep.
     */
    static int scaledStep;
    /**
     * Same as scaledStep but never below 4096.
     */
    static int clampedStep;
    static boolean flashOn;
    static int currentLevel;
    /**
     * add up frame delta per frame
     */
    static int elapsed;
    static Image logoImage;
    static Image iconImage;
    static int lapCounter;
    static int logoH;
    static Image backImage;
    static Image backImage2;
    static byte[] introData;
    static byte[] introData2;
    static boolean assetsLoaded;
    static int animTick;
    static int cameraY;
    static int blinkTick;
    /**
     * Cursor row for each menu, indexed by menuIndex; 0 is the main menu and 1 and 2 are the
     * confirm menus of states 17 and 18.
     */
    static int[] menuCursors;
    static int currentCursor;
    static boolean dirtyB;
    /**
     * Per-menu flags asking for the row under the previous cursor to be repainted; the menu code
     * clears them at the end of each frame.
     */
    static boolean[] dirtyFlags;
    static int menuIndex;
    static byte[] optionBytes;
    static boolean autoPlay;
    static boolean bonusUnlocked;
    static boolean demoMode;
    static int cashIndex;
    static int altIndex;
    static int choice3;
    static int choice4;
    static int difficulty;
    static int savedChoice1;
    static int savedChoice2;
    static byte[] cellWidths;
    static int highlightX;
    static int highlightY;
    static boolean soundOn2;
    static Sprite[] fonts;
    static int focusIndex;
    static int animFrame2;
    static boolean introDone;
    static boolean pendingTransition;
    static short[] groupB;
    static boolean flagGr;
    static int worldIndex;
    static int levelIndex;
    static int checkpointIndex;
    static boolean hardMode;
    static byte difficulty3;
    static byte armorBits;
    static byte accessoryBits;
    static byte ammoLevel;
    static boolean errorFlag;
    static boolean quitRequested;
    static int actorIndex;
    static int drawX;
    static int drawY;
    static int[] pixelBuffer;

    /**
     * Draws the progress bar full, at the spot the loading screens use.
     */
    private static void resetProgress() {
        drawProgressBar(120, 288, 1, 1);
    }

    /**
     * Draws a 50-pixel bar centred on x with an orange outline, a black well and an orange fill.
     * The fill is in proportion to progress/total, and nothing is drawn when progress is zero or
     * negative. total is a divisor, so it must not be zero.
     */
    private static void drawProgressBar(int x, int y, int progress, int total) {
        // Shifting left by half of 50 centres the bar on x, and y moves up one so the 2-pixel fill
        // sits around the given line.
        x -= 25;
        y--;
        if (progress > 0) {
            screenGraphics.setColor(0xff6114);
            screenGraphics.drawRect(x - 2, y - 2, 53, 5);
            screenGraphics.setColor(0x000000);
            fillRectClipped(x - 1, y - 1, 51, 3);
            screenGraphics.setColor(0xff6114);
            // The fill is scaled to 100 and then halved to fit 50 pixels: with progress 9 of 18,
            // 900 / 18 = 50, and 50 / 2 = 25 pixels. Integer division rounds each step down.
            fillRectClipped(x, y, progress * 100 / total / 2, 2);
        }
    }

    /**
     * Draws a vertical menu at x 18 from y 145 with a 19-pixel row pitch, in two phases kept in
     * subStep. Phase 0 draws every row. Phase 1 draws the cursor and highlight on the current row,
     * and it runs in the same call that finishes phase 0.
     */
    private static void drawMenu(int[] items) {
        // A full redraw moves the cursor to the current row, restarts at phase 0 and repaints the
        // backdrop before the rows are drawn on top.
        if (needsRedraw) {
            moveCursor(0, 0 + menuCursors[menuIndex] * 19);
            needsRedraw = false;
            subStep = 0;
            setClipOffset(0, 0, 240, 320);
            drawBackdrop(false);
        }
        if (subStep == 0) {
            // The panel is drawn and phase 1 reached only when tickStep is below 4096, meaning
            // frameDelta is under 1000. On slower frames the menu stays in phase 0 and redraws all
            // rows every frame.
            if (tickStep < 4096) {
                setClipOffset(0, 0, 240, 320);
                renderPanel(true, true);
                subStep++;
            }
            fonts[0].mode = 0;
            for (int i = 0; i < items.length; i++) {
                fonts[0].mode = 0;
                drawText(items[i], 0, 18, 145 + i * 19, 6);
            }
            // Set so the rest of this frame sees the menu as changed. The last line of the method
            // clears it again, so it never carries over to the next frame.
            dirtyFlags[menuIndex] = true;
        }
        if (subStep == 1) {
            // Tests the flag of the current menu. When it is set, the row at currentCursor is
            // restored over its old highlight.
            if (dirtyFlags[menuIndex]) {
                drawHighlightRow(highlightY);
                drawText(items[currentCursor], 0, 18, 145 + currentCursor * 19, 6);
            }
            //cursor
            drawCursor(18, 145 + menuCursors[menuIndex] * 19);
            //highlight
            drawHighlight(highlightX, highlightY, true, 0);
            // The selected row's text is drawn again last so it sits above the cursor and
            // highlight graphics.
            drawText(items[menuCursors[menuIndex]], 0, 18, 145 + menuCursors[menuIndex] * 19, 6);
        }
        dirtyFlags[menuIndex] = false;
    }

    /**
     * Advances the game by one frame. It derives the time steps, applies the global interrupt
     * check for high states, then runs exactly one case of the state switch. Several cases move to
     * another state through setState, which takes effect on later frames.
     */
    private static void updateState() throws Exception {
        // frame delta scaled by 4096 / 1000
        tickStep = gameOver ? 204 : (frameDelta << 12) / 1000;
        // Example: frameDelta 50 gives (50 << 12) / 1000 = 204, so scaledStep is 3264 and
        // clampedStep is raised to 4096. Note that the gameOver value 204 equals a delta of 50.
        clampedStep = scaledStep = tickStep * 16;
        if (clampedStep < 4096) {
            clampedStep = 4096;
        }
        // States 85 and above can be interrupted. A game-over or a negative saveData[18] resets
        // the loader and goes to 55, and otherwise a negative saveData[19] goes to 54. Both save
        // the current state in camY and clear key states first, and the first test wins when both
        // entries are negative.
        if (screenState >= 84 + 1) {
            if (gameOver || saveData[18] < 0) {
                MathUtil.resetLoader(0);
                camY = screenState;
                setState(55);
                clearKeyStates();
            } else if (saveData[19] < 0) {
                camY = screenState;
                clearKeyStates();
                dirty = true;
                setState(54);
            }
        }

        switch (screenState) {
            // Boot runs over four frames: clear the screen and prepare MathUtil, call
            // saveOrLoadState(true), wait until channel 0 stops playing, then leave for state -1
            // unless a quit was requested.
            case 0: {
                if (subStep == 0) {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    // prepare is only called while loadStep[0] is below 4.
                    if (MathUtil.loadStep[0] < 4) {
                        MathUtil.prepare();
                    }
                    subStep++;
                } else if (subStep == 1) {
                    saveOrLoadState(true);
                    subStep++;
                } else if (subStep == 2) {
                    if (!MathUtil.isPlaying(0)) {
                        subStep++;
                    }
                } else if (!quitRequested) {
                    setState(-1);
                }
            }
            break;
            // On the first frame subStep is 0, so only the black fill happens. initGame runs on
            // the second frame, after the screen has already been cleared once.
            case 1: {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 320);
                if (subStep == 1) {
                    initGame();
                    focusIndex = 0;
                    elapsed = 0;
                    setState(2);
                }
                subStep++;
            }
            break;
            // Logo screen that also loads assets. focusIndex counts frames from 0 to 14 and each
            // count does at most one loading job, so the work is spread out while the logo stays
            // on screen. Counts 7, 11 and 13 hit the default case and do no work, but they still
            // use up a frame.
            case 2: {
                // The logo must be loaded on frame 0, because every frame below reads its size and
                // draws it.
                if (focusIndex == 0) {
                    MathUtil.loadResource("/5");
                    logoImage = MathUtil.loadImage(0);
                }
                elapsed += tickStep;
                // Shift binds looser than subtraction, so this is (lapCounter - w) / 2 + (240 -
                // lapCounter) / 2. For w 100 it gives 70 both for lapCounter 240 (70 + 0) and for
                // lapCounter 200 (50 + 20), which centres the logo on the 240-pixel screen. drawY
                // is found the same way with logoH and 320.
                drawX = lapCounter - logoImage.getWidth() >> 1;
                drawX += 240 - lapCounter >> 1;
                drawY = logoH - logoImage.getHeight() >> 1;
                drawY += 320 - logoH >> 1;
                setClipOffset(0, 0, 240, 320);
                screenGraphics.setColor(0);
                fillRectClipped(0, 0, 240, 320);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so drawX and drawY are the image's
                // top-left corner.
                screenGraphics.drawImage(logoImage, drawX, drawY, 20);
                switch (focusIndex) {
                    case 1:
                        iconImage = MathUtil.loadImage(1);
                        MathUtil.flush();
                        saveOrLoadState(false);
                        break;
                    case 2:
                        MathUtil.loadResource("/4");
                        break;
                    case 3:
                        MathUtil.playClip(2);
                        MathUtil.flush();
                        break;
                    case 4:
                        MathUtil.loadResource("/1");
                        break;
                    case 5:
                        MathUtil.playSound(0, -1, -1);
                        break;
                    case 6:
                        loadDecodeTables();
                        MathUtil.flush();
                        break;
                    case 8:
                        MathUtil.loadResource("/6");
                        break;
                    case 9:
                        loadBank(0, 1);
                        fonts[1].setFrame(0, 0, -1, -1);
                        fonts[1].render();
                        break;
                    case 10:
                        loadBank(1, 0);
                        fonts[0].setFrame(0, 0, -1, -1);
                        fonts[0].render();
                        break;
                    case 12:
                        loadImageBank(25, true);
                        MathUtil.flush();
                        break;
                    default:
                        break;
                }
                // Once focusIndex passes 13 it stays at 14, and the state then only waits for
                // elapsed to go over 12288, that is three times 4096.
                if (focusIndex <= 13) {
                    focusIndex++;
                } else {
                    if (elapsed > 12288) {
                        // A currentLevel of 1 or more, or of -1, becomes 0 here before the chunk
                        // indices are formed; currentLevel is set to 0 again after the reads.
                        if (currentLevel >= 1) {
                            currentLevel = -1;
                        }
                        if (currentLevel == -1) {
                            currentLevel = 0;
                        }
                        elapsed = 0;
                        introDone = false;
                        // The first intro page uses chunk 6 + currentLevel. The second page is
                        // chunks 7 and 8 joined end to end into introData2, with chunk 7 first.
                        introData = MathUtil.readChunk(6 + currentLevel);
                        byte[] part1 = MathUtil.readChunk(7 + currentLevel);
                        byte[] part2 = MathUtil.readChunk(8 + currentLevel);
                        introData2 = new byte[part1.length + part2.length];
                        System.arraycopy(part1, 0, introData2, 0, part1.length);
                        System.arraycopy(part2, 0, introData2, part1.length, part2.length);
                        currentLevel = 0;
                        setState(3);
                        // The logo is released after the switch to state 3 because the intro pages
                        // do not use it.
                        logoImage = null;
                    }
                }
            }
            break;
            // First intro page, shown until elapsed reaches 12288.
            case 3: {
                if (elapsed < 12288) {
                    // Phase 0 runs once on entry: it clears the transition latch, marks the intro
                    // as shown and asks for a garbage collection before any drawing.
                    if (subStep == 0) {
                        pendingTransition = false;
                        introDone = true;
                        focusIndex = 0;
                        animFrame2 = 0;
                        subStep = 1;
                        System.gc();
                    }
                    // The icon and wrapped text are drawn only when a redraw is requested, so
                    // during the timed wait the page is left as it is.
                    if (needsRedraw) {
                        setClipOffset(0, 0, 240, 320);
                        screenGraphics.setColor(0);
                        fillRectClipped(0, 0, 240, 320);
                        // (240 - width) >> 1 centres the icon horizontally; its top is at y 40.
                        screenGraphics.drawImage(iconImage, 240 - iconImage.getWidth() >> 1, 40, 20);
                        byte[] text1 = wrapTextBytes(introData, 1, 220);
                        drawBytesShadow(text1, 1, 120, 40 + iconImage.getHeight() + 40, 17);
                        needsRedraw = false;
                    }
                    // pendingTransition latches the first true result from runStep2, and runStep2
                    // is not called again once it is set. State 4 reads the latch to choose the
                    // next screen.
                    if (!pendingTransition && runStep2()) {
                        pendingTransition = true;
                    }
                    elapsed += tickStep;
                } else {
                    setState(4);
                    elapsed = 0;
                    iconImage = null;
                }
            }
            break;
            // Second intro page, timed the same way as state 3 from elapsed 0.
            case 4: {
                if (elapsed < 12288) {
                    if (needsRedraw) {
                        setClipOffset(0, 0, 240, 320);
                        screenGraphics.setColor(0);
                        fillRectClipped(0, 0, 240, 320);
                        byte[] text2 = wrapTextBytes(introData2, 1, 240);
                        drawBytesShadow(text2, 1, 120, 120 + 40, 3);
                        needsRedraw = false;
                    }
                    if (!pendingTransition && runStep2()) {
                        pendingTransition = true;
                    }
                    elapsed += tickStep;
                } else {
                    // If runStep2 returned true during the intro, the game goes straight to state
                    // 14. Otherwise it goes through setStateWithArg with 12 and 14.
                    if (pendingTransition) {
                        pendingTransition = false;
                        setState(14);
                    } else {
                        setStateWithArg(12, 14);
                    }
                    elapsed = 0;
                }
            }
            break;
            // Loading screen. It shows a progress bar of focusIndex out of 18 and finishes when
            // runStep2 returns true.
            case 12: {
                // After a game-over this frees the loaded resources and the back images and pixel
                // buffer, collects garbage, and restarts the loading phases from zero.
                if (gameOver) {
                    animFrame2 = 0;
                    MathUtil.flush();
                    resetAll();
                    backImage = null;
                    backImage2 = null;
                    pixelBuffer = null;
                    System.gc();
                    subStep = 0;
                    focusIndex = 0;
                }
                // Phase 0 clears the screen and goes directly to phase 2, since the second
                // assignment replaces the first.
                if (subStep == 0) {
                    setClipOffset(0, 0, 240, 320);
                    screenGraphics.setColor(0);
                    fillRectClipped(0, 0, 240, 320);
                    subStep = 1;
                    subStep = 2;
                } else if (subStep == 1) {
                    animFrame2 = 0;
                    subStep++;
                } else {
                    // The first redraw of phase 2 resets the load counters and collects garbage
                    // unless the intro has just been shown.
                    if (subStep == 2) {
                        if (needsRedraw) {
                            if (!introDone) {
                                System.gc();
                                focusIndex = 0;
                                animFrame2 = 0;
                            }
                            needsRedraw = false;
                        }
                        drawProgressBar(120, 286, focusIndex, 18);
                        if (runStep2()) {
                            // When loading finishes, a tone plays unless lastResult is 14 or 19,
                            // and dirtyB is set unless lastResult is 14. Key states are then
                            // cleared and restoreState is called.
                            if (lastResult != 14 && lastResult != 19) {
                                MathUtil.playTone(0, 0, 1);
                            }
                            if (lastResult != 14) {
                                dirtyB = true;
                            }
                            clearKeyStates();
                            restoreState();
                            flagGr = true;
                            introDone = false;
                        }
                    }
                }
            }
            break;
            // When lastResult is 50 the credits are shown. The state then waits for channel 0 to
            // stop playing, moves to phase 1, and on the next frame resets and restores.
            case 13: {
                if (lastResult == 50) {
                    showCredits(true);
                }
                if (subStep == 1) {
                    resetAll();
                    restoreState();
                } else {
                    if (!MathUtil.isPlaying(0)) {
                        subStep++;
                    }
                }
            }
            break;
            // Two-choice prompt: a wrapped question from chunk 114 and options 110 and 111 at x
            // 110, on rows y 165 and 185.
            case 14: {
                // On a redraw the cursor always goes back to the first option.
                if (needsRedraw) {
                    menuCursors[0] = 0;
                    moveCursor(0 + 80, 165 + menuCursors[0] * 20);
                }
                setClipOffset(0, 0, 240, 320);
                screenGraphics.setColor(0);
                fillRectClipped(0, 0, 240, 320);
                fonts[0].mode = 0;
                byte[] text1 = MathUtil.readChunk(114);
                text1 = wrapTextBytes(text1, 0, 120);
                drawBytesShadow(text1, 0, 120, 125, 3);
                drawHighlight(highlightX, highlightY, true, 0);
                for (actorIndex = 0; actorIndex < 2; actorIndex++) {
                    drawY = 165 + actorIndex * 20;
                    drawText(110 + actorIndex, 0, 110, drawY, 6);
                    if (actorIndex == menuCursors[0]) {
                        drawCursor(110, drawY);
                    }
                }
                drawSubtitle(116, false);
                needsRedraw = false;
                dirtyFlags[0] = false;
                // When a choice is made, soundOn2 is true only for the second option. Then the
                // backlight level is applied, the state saved, a tone played and the title screen
                // (state 15) entered.
                if (selectMenuItem(0, 2, 1, 8, 2, 14, true)) {
                    soundOn2 = menuCursors[0] == 1;
                    setBacklightLevel();
                    saveOrLoadState(true);
                    MathUtil.playTone(0, 0, 1);
                    dirtyB = true;
                    setState(15);
                }
            }
            break;
            // Title screen. In phase 0 it redraws the backdrop each frame and waits for one of
            // three trigger entries in saveData.
            case 15: {
                if (needsRedraw) {
                    needsRedraw = false;
                }
                if (subStep == 0) {
                    setClipOffset(0, 0, 240, 320);
                    drawBackdrop(true);
                    // Masking with 0x1ff gives a 512-unit cycle and the text shows for the first
                    // 256 units of it. For example, a startTime of 700 gives 188 and the text is
                    // drawn, while 800 gives 288 and it is hidden.
                    if ((startTime & 0x1ffL) <= 255L) {
                        drawText(0, 0, 120, 295, 0 | 1 | 0x20);
                    }
                    // Any of saveData[5], [11] or [18] being negative opens the main menu with the
                    // cursor on the first row.
                    if (saveData[5] < 0 || saveData[11] < 0 || saveData[18] < 0) {
                        menuCursors[0] = 0;
                        setState(16);
                    }
                }
            }
            break;
            // Main menu. A checkpoint sequence check runs first, then either a forced equipment
            // grant or the two-phase menu drawing and selection.
            case 16: {
                // Each frame whose checkpoint entry is negative moves the sequence one step. When
                // that entry is not negative and hasReleasedKey returns true, the sequence starts
                // over.
                if (saveData[checkpointIds[checkpointIndex]] < 0) {
                    checkpointIndex++;
                } else if (hasReleasedKey()) {
                    checkpointIndex = 0;
                }
                // Completing the whole sequence toggles hardMode, forces a full redraw, rebuilds
                // the cell widths and sets difficulty to 100.
                if (checkpointIndex == checkpointIds.length) {
                    checkpointIndex = 0;
                    hardMode = !hardMode;
                    needsRedraw = true;
                    dirtyFlags[0] = true;
                    initCellWidths();
                    difficulty = 100;
                }
                // In hard mode a negative saveData[16] sets all the bits that state 36 tests in
                // armorBits, difficulty3, ammoLevel and accessoryBits. No menu is drawn on that
                // frame.
                if (hardMode && saveData[16] < 0) {
                    armorBits = 7;
                    difficulty3 = 31;
                    ammoLevel = 15;
                    accessoryBits = 15;
                    clearKeyStates();
                } else {
                    // flashOn chooses which of the two item lists the menu shows.
                    int[] items = flashOn ? altMenuItems : cellFlags;
                    /*
                     * menu
                     */
                    if (needsRedraw) {
                        // On a redraw, menu sound 0 or 18 plays, depending on flashOn, when
                        // soundOn is set.
                        if (soundOn) {
                            playMenuSound(flashOn ? 0 : 18);
                        }
                        moveCursor(18, 145 + menuCursors[0] * 19);
                        needsRedraw = false;
                        subStep = 0;
                        setClipOffset(0, 0, 240, 320);
                        drawBackdrop(false);
                    }
                    drawX = 18;
                    drawY = 145;
                    setClipOffset(0, 0, 240, 320);
                    if (subStep == 0) {
                        if (tickStep < 4096) {
                            setClipOffset(0, 0, 240, 320);
                            renderPanel(true, true);
                            subStep++;
                        }
                        fonts[0].mode = 0;
                        for (actorIndex = 0; actorIndex < items.length; actorIndex++) {
                            // Item 6 is always drawn in font mode 1 and the other items in mode 0.
                            fonts[0].mode = items[actorIndex] == 6 ? 1 : 0;
                            drawText(items[actorIndex], 0, drawX, drawY + actorIndex * 19, 6);
                            // Item 2 gets a suffix of the difficulty percentage followed by chunk
                            // 242. It starts after the item name at name length * 7 + 6 + 30. For
                            // an 8-byte chunk 2 that is 18 + 56 + 36 = 110 pixels from the left.
                            if (items[actorIndex] == 2 && difficulty != 0) {
                                byte[] nameBytes = MathUtil.readChunk(2);
                                int duration = nameBytes.length;
                                fonts[0].mode = 1;
                                try {
                                    byte[] suffixBytes = (difficulty + "% ").getBytes();
                                    byte[] hintBytes = MathUtil.readChunk(242);
                                    byte[] combined = concatBytes(suffixBytes, hintBytes);
                                    drawBytes(combined, 0, drawX + duration * 7 + 6 + 30, drawY + actorIndex * 19, 6);
                                } catch (Exception e) {
                                }
                                fonts[0].mode = 0;
                            }
                            // The position just to the right of item 6 is saved in animTick and
                            // cameraY so that showPointer can be drawn there in phase 1.
                            if (items[actorIndex] == 6) {
                                animTick = drawX + Sprite.width + 5;
                                cameraY = drawY + actorIndex * 19;
                            }
                        }
                        dirtyFlags[0] = true;
                    }
                    if (subStep == 1) {
                        /*
                         * cursor
                         */
                        drawCursor(drawX, drawY + menuCursors[0] * 19);
                        // The highlight is drawn only when no selection is blinking.
                        if (blinkTick == 0) {
                            drawHighlight(highlightX, highlightY, true, 0);
                        }
                        int sel = menuCursors[0];
                        fonts[0].mode = items[sel] == 6 ? 1 : 0;
                        drawText(items[sel], 0, drawX, drawY + sel * 19, 6);
                        fonts[0].mode = 0;
                        if (items[sel] == 2 && difficulty != 0) {
                            byte[] nameBytes = MathUtil.readChunk(2);
                            int duration = nameBytes.length;
                            fonts[0].mode = 1;
                            try {
                                byte[] suffixBytes = (difficulty + "% ").getBytes();
                                byte[] hintBytes = MathUtil.readChunk(242);
                                byte[] combined = concatBytes(suffixBytes, hintBytes);
                                drawBytes(combined, 0, drawX + duration * 7 + 6 + 30, drawY + sel * 19, 6);
                            } catch (Exception e) {
                            }
                            fonts[0].mode = 0;
                        }
                        if (items[sel] == 6) {
                            animTick = drawX + Sprite.width + 5;
                            cameraY = drawY + sel * 19;
                        }
                        if (assetsLoaded && !flashOn) {
                            showPointer(animTick, cameraY);
                        }
                        // After a selection, blinkTick counts frames from 1. Even ticks draw the
                        // row in mode 1, so ticks 2, 4 and 6 flash. At tick 6 the count passes 5,
                        // resets, and the chosen option is opened.
                        if (blinkTick > 0) {
                            blinkTick++;
                            if (blinkTick % 2 == 0) {
                                fonts[0].mode = 1;
                            }
                            drawText(items[sel], 0, drawX, drawY + sel * 19, 6);
                            fonts[0].mode = 0;
                            if (blinkTick > 5) {
                                blinkTick = 0;
                                selectOption(menuCursors[0]);
                            }
                        } else if (selectMenuItem(0, items.length, 1, 8, 2, 14, true)) {
                            blinkTick = 1;
                            dirtyFlags[0] = true;
                        }
                    }
                    // Repaints the row at currentCursor, including its percentage suffix, so the
                    // old highlight is cleared.
                    if (dirtyFlags[0]) {
                        drawHighlightRow(highlightY);
                        fonts[0].mode = items[currentCursor] == 6 ? 1 : 0;
                        drawText(items[currentCursor], 0, drawX, drawY + currentCursor * 19, 6);
                        fonts[0].mode = 0;
                        if (items[currentCursor] == 2 && difficulty != 0) {
                            byte[] nameBytes = MathUtil.readChunk(2);
                            int duration = nameBytes.length;
                            fonts[0].mode = 1;
                            try {
                                byte[] suffixBytes = (difficulty + "% ").getBytes();
                                byte[] hintBytes = MathUtil.readChunk(242);
                                byte[] combined = concatBytes(suffixBytes, hintBytes);
                                drawBytes(combined, 0, drawX + duration * 7 + 6 + 30, drawY + currentCursor * 19, 6);
                            } catch (Exception e) {
                            }
                            fonts[0].mode = 0;
                        }
                    }
                    dirtyFlags[0] = false;
                }
            }
            break;
            // Confirm menu 1 with prompt 113: the second option opens option 1 and the first
            // returns to the menu with a tone.
            case 17: {
                if (confirmOption(1, 113)) {
                    if (menuCursors[1] == 1) {
                        selectOption(menuCursors[1]);
                    } else {
                        if (menuCursors[1] == 0) {
                            returnToMenu();
                            MathUtil.playTone(0, 0, 1);
                        }
                    }
                }
            }
            break;
            // When cellWidths[1] is 0 the confirmation is skipped, both saved choices are zeroed
            // and state 46 opens directly.
            case 18: {
                if (cellWidths[1] == 0) {
                    savedChoice2 = savedChoice1 = 0;
                    setState(46);
                } else {
                    if (confirmOption(2, 112)) {
                        if (menuCursors[2] == 1) {
                            savedChoice2 = savedChoice1 = 0;
                            selectOption(menuCursors[2]);
                        } else {
                            if (menuCursors[2] == 0) {
                                returnToMenu();
                            }
                        }
                    }
                }
            }
            break;
            // Sub-menu over cellTypes: the chosen row is stored in optionBytes[0] and, plus one,
            // in cashIndex.
            case 32: {
                drawMenu(cellTypes);
                if (subStep == 1) {
                    if (selectMenuItem(menuIndex, cellTypes.length, 1, 8, 2, 14, true)) {
                        // Narrowing to byte is exact here because row indices are small.
                        optionBytes[0] = (byte) menuCursors[menuIndex];
                        cashIndex = menuCursors[menuIndex] + 1;
                        selectOption(menuCursors[menuIndex]);
                    } else {
                        // A negative saveData[19] backs out to the menu, playing tone 5 only if
                        // channel 0 is idle.
                        if (saveData[19] < 0) {
                            if (!MathUtil.isPlaying(0)) {
                                MathUtil.playTone(5, 0, 1);
                            }
                            returnToMenu();
                        }
                    }
                }
            }
            break;
            // Sub-menu over cellRotations: the row is stored, converted into choice3 and
            // bonusUnlocked is set.
            case 33: {
                drawMenu(cellRotations);
                if (subStep == 1) {
                    if (selectMenuItem(menuIndex, cellRotations.length, 1, 8, 2, 14, true)) {
                        optionBytes[0] = (byte) menuCursors[menuIndex];
                        // Rows 0 and 1 are swapped when turned into choice3 (0 gives 1, 1 gives 0)
                        // and later rows pass through unchanged.
                        switch (menuCursors[menuIndex]) {
                            case 0:
                                choice3 = 1;
                                break;
                            case 1:
                                choice3 = 0;
                                break;
                            default:
                                choice3 = (byte) menuCursors[menuIndex];
                                break;
                        }
                        bonusUnlocked = true;
                        selectOption(menuCursors[menuIndex]);
                    } else {
                        if (saveData[19] < 0) {
                            if (!MathUtil.isPlaying(0)) {
                                MathUtil.playTone(5, 0, 1);
                            }
                            returnToMenu();
                        }
                    }
                }
            }
            break;
            case 35: {
                // OR-ing the three indices gives a non-zero result exactly when at least one of
                // them is non-zero.
                boolean extra = (cashIndex | worldIndex | levelIndex) != 0;
                drawMenu(extra ? stageIds : altKeyCodes);
                if (subStep == 1) {
                    if (selectMenuItem(menuIndex, extra ? stageIds.length : altKeyCodes.length, 1, 8, 2, 14, true)) {
                        demoMode = false;
                        flagGr = true;
                        // Adding 1 for the shorter list makes its first row open option 1, the
                        // same option as the matching row of stageIds.
                        if (extra) {
                            selectOption(menuCursors[menuIndex]);
                        } else {
                            selectOption(menuCursors[menuIndex] + 1);
                        }
                    } else {
                        if (saveData[19] < 0) {
                            if (!MathUtil.isPlaying(0)) {
                                MathUtil.playTone(5, 0, 1);
                            }
                            returnToMenu();
                        }
                    }
                }
            }
            break;
            // Equipment screen. Phases 0 to 2 load assets, then an interactive phase lets the
            // player change three choices on cursor rows 0 to 2, with row 3 as confirm. Phase 9 is
            // the exit path.
            case 36: {
                if (subStep == 9) {
                    MathUtil.loadResource("/6");
                    loadBank(1, 0);
                    fonts[0].setFrame(0, 0, -1, -1);
                    fonts[0].setFrame(1, 0, -1, -1);
                    fonts[0].render();
                    MathUtil.flush();
                    System.gc();
                    if (!MathUtil.isPlaying(0)) {
                        MathUtil.playTone(5, 0, 1);
                    }
                    saveOrLoadState(false);
                    returnToMenu();
                } else {
                    // With no accessory bits set, only a wrapped message from chunk 241 is shown,
                    // and a negative saveData[19] leaves from there.
                    if (accessoryBits == 0) {
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        byte[] mission = MathUtil.readChunk(241);
                        byte[] wrapped = wrapTextBytes(mission, 0, 220);
                        drawBytesShadow(wrapped, 0, 120, 160, 3);
                        drawSubtitle(118, true);
                        if (saveData[19] < 0) {
                            if (!MathUtil.isPlaying(0)) {
                                MathUtil.playTone(5, 0, 1);
                            }
                            saveOrLoadState(false);
                            returnToMenu();
                        }
                    } else {
                        // Phases 0 to 2 split the work over frames: a black clear, then fonts with
                        // the bar at 1/2, then image bank 26 with the bar at 2/2 and default
                        // choices.
                        if (subStep == 0) {
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(0, 0, 240, 320);
                            subStep++;
                        } else {
                            // fonts[0] is dropped and garbage collected before the bank is
                            // reloaded, so the old sprite is not held while the new one loads.
                            if (subStep == 1) {
                                drawProgressBar(120, 288, 1, 2);
                                MathUtil.loadResource("/6");
                                fonts[0] = null;
                                System.gc();
                                loadBank(1, 0);
                                fonts[0].setFrame(0, 0, -1, -1);
                                fonts[0].setFrame(1, 0, -1, -1);
                                fonts[0].setFrame(2, 0, -1, -1);
                                fonts[0].render();
                                subStep++;
                            } else {
                                if (subStep == 2) {
                                    drawProgressBar(120, 288, 2, 2);
                                    loadImageBank(26, false);
                                    MathUtil.flush();
                                    altIndex = 2;
                                    choice4 = 1;
                                    cashIndex = 0;
                                    needsRedraw = true;
                                    subStep++;
                                } else {
                                    // choice4 1 and 2 give armor bits 0 and 2. Any other value
                                    // keeps the previous choice3.
                                    switch (choice4) {
                                        case 1:
                                            choice3 = 0;
                                            break;
                                        case 2:
                                            choice3 = 2;
                                            break;
                                    }
                                    // Each choice is shown as available when its bit is set. For
                                    // example, with accessoryBits 15 and altIndex 2, 15 & 4 is
                                    // non-zero.
                                    boolean hasAccessory = (accessoryBits & 1 << (altIndex)) != 0;
                                    boolean hasArmor = (difficulty3 & 1 << choice3) != 0;
                                    boolean hasAmmo = (ammoLevel & 1 << (cashIndex)) != 0;
                                    // The option panel is redrawn only after a key changes a
                                    // choice or the cursor; it shows text ids offset by each
                                    // choice.
                                    if (needsRedraw) {
                                        needsRedraw = false;
                                        drawOptionsMenu(30 + altIndex, hasAccessory, 22 + choice4, hasArmor, 20 + cashIndex, hasAmmo);
                                    }
                                    // Keys 2 and 14 move the cursor down to at most row 3 and keys
                                    // 1 and 8 move it up to at least row 0.
                                    if (isKeyPressed(2) || isKeyPressed(14)) {
                                        if (menuCursors[menuIndex] < 3) {
                                            menuCursors[menuIndex]++;
                                        }
                                        cursorTick = 0;
                                        needsRedraw = true;
                                    } else {
                                        if (isKeyPressed(1) || isKeyPressed(8)) {
                                            if (menuCursors[menuIndex] > 0) {
                                                menuCursors[menuIndex]--;
                                            }
                                            cursorTick = 0;
                                            needsRedraw = true;
                                        } else {
                                            // Keys 3 and 10 step the choice on the current row
                                            // backwards and wrap around: altIndex runs 0 to 3,
                                            // choice4 1 to 2, cashIndex 0 to 1.
                                            if (isKeyPressed(3) || isKeyPressed(10)) {
                                                if (menuCursors[menuIndex] == 0) {
                                                    altIndex--;
                                                    if (altIndex < 0) {
                                                        altIndex = 3;
                                                    }
                                                } else {
                                                    if (menuCursors[menuIndex] == 1) {
                                                        choice4--;
                                                        if (choice4 < 1) {
                                                            choice4 = 2;
                                                        }
                                                    } else {
                                                        if (menuCursors[menuIndex] == 2) {
                                                            cashIndex--;
                                                            if (cashIndex < 0) {
                                                                cashIndex = 1;
                                                            }
                                                        }
                                                    }
                                                }
                                                cursorTick = 0;
                                                needsRedraw = true;
                                            } else {
                                                if (isKeyPressed(4) || isKeyPressed(12)) {
                                                    if (menuCursors[menuIndex] == 0) {
                                                        // Keys 4 and 12 step forwards with the same ranges.
                                                        // choice4 goes 2 to 0 and then 1, and 1 to 2, so it
                                                        // stays within 1 and 2.
                                                        altIndex = (altIndex + 1) % 4;
                                                    } else {
                                                        if (menuCursors[menuIndex] == 1) {
                                                            choice4 = (choice4 + 1) % 3;
                                                            if (choice4 == 0) {
                                                                choice4 = 1;
                                                            }
                                                        } else {
                                                            if (menuCursors[menuIndex] == 2) {
                                                                cashIndex++;
                                                                if (cashIndex > 1) {
                                                                    cashIndex = 0;
                                                                }
                                                            }
                                                        }
                                                    }
                                                    cursorTick = 0;
                                                    needsRedraw = true;
                                                } else {
                                                    // The confirm trigger moves the cursor down a row.
                                                    // On row 3 it accepts only when all three choices
                                                    // are available.
                                                    if (saveData[5] < 0 || saveData[11] < 0 || saveData[18] < 0) {
                                                        needsRedraw = true;
                                                        if (menuCursors[menuIndex] < 3) {
                                                            menuCursors[menuIndex]++;
                                                        } else {
                                                            if (hasAccessory && hasArmor && hasAmmo) {
                                                                bonusUnlocked = true;
                                                                // Before leaving, altIndex is remapped from 0, 1, 2,
                                                                // 3 to 11, 2, 3, 5.
                                                                switch (altIndex) {
                                                                    case 0:
                                                                        altIndex = 11;
                                                                        break;
                                                                    case 1:
                                                                        altIndex = 2;
                                                                        break;
                                                                    case 2:
                                                                        altIndex = 3;
                                                                        break;
                                                                    case 3:
                                                                        altIndex = 5;
                                                                        break;
                                                                }
                                                                MathUtil.loadResource("/6");
                                                                loadBank(1, 0);
                                                                fonts[0].setFrame(0, 0, -1, -1);
                                                                fonts[0].setFrame(1, 0, -1, -1);
                                                                fonts[0].render();
                                                                MathUtil.flush();
                                                                // Image bank 26 is freed only after the fonts are
                                                                // reloaded, and then state 34 is entered.
                                                                freeBank(26);
                                                                System.gc();
                                                                setState(34);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Checked after the interactive handling on every frame of this branch: a
                        // negative saveData[19] blanks the screen and selects the exit phase.
                        if (saveData[19] < 0) {
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(0, 0, 240, 320);
                            subStep = 9;
                        }
                    }
                }
            }
            break;
            // A screenState with no case sets errorFlag and does nothing else that frame.
            default:
                errorFlag = true;
                break;
        }
    }
}
