/*
 * Runs a MIDP canvas game. run() drives a repaint loop of roughly 50 ms per frame. Each paint goes
 * through drawFrame, which restarts any sound saved while hidden, snapshots the keys, clamps the
 * frame time and then passes control down a chain of update handlers. Key events keep a held-key
 * bitmask plus per-key press counters, and updateKeyStates turns these into one stable snapshot
 * per frame. setState switches screens, remembers the previous one and latches one-frame flags.
 * The remaining helpers draw through the fonts array and screenGraphics: pre-scaled sprite frames,
 * clipped shapes, and byte-string text that is formatted, measured, wrapped and drawn.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game extends Canvas implements Runnable {

    static final int[] stageIds    = {25, 26, 27, 28, 29};
    static final int[] altKeyCodes = {26, 27, 28, 29};
    static final int[] cellRotations;
    static final int[] colIds;
    static final int[][] frameTables;
    static final int[][] frameIndexTables;
    static final int[] checkpointIds;

    // --- core loop / frame timing ----------------------------------------
    static final int MAX_FRAME_DELTA = 204;

    /**
     * Set at the start of every drawFrame, and every draw helper paints through it, so those
     * helpers are only meaningful during a paint.
     */
    static Graphics screenGraphics;
    private static long lastTick;
    static long startTime2;
    /**
     * Per-key state the game reads this frame, copied from saveBuffer by updateKeyStates. Indices
     * come from keyToIndex, with slot 0 shared by all unmapped keys.
     */
    static byte[] saveData;
    /**
     * Live per-key counter written by key events. Positive means frames held (capped at 126),
     * negative marks a release still to be reported once, and zero is idle.
     */
    static byte[] saveBuffer;
    /**
     * Bitmask of keys currently down, one bit per keyToIndex value.
     */
    static int cursorTick;
    /**
     * True between hideNotify and showNotify. While it is set, run stops repainting and drawFrame
     * skips the update.
     */
    static boolean busy;

    /**
     * Set once run starts. drawFrame does nothing before that.
     */
    static boolean paused;
    static long startTime;
    static int animFrame4;
    /**
     * State that restoreState returns to, stored by setStateWithArg. It is -1 until then.
     */
    static int lastResult;
    static int camY;
    /**
     * Running sum of the clamped frame deltas, in milliseconds.
     */
    static long elapsedTicks;
    static int subStep;
    static boolean needsRedraw;
    /**
     * Holds the state that was active before the last setState, for restorePrevState.
     */
    static int frameCounter;
    static int frameDelta;
    static long frameClock;

    // --- state machine + flags -------------------------------------------
    static int  screenState;
    /**
     * Copy of dirty3 for the current frame, so it is true only on the first frame after resume.
     */
    static boolean gameOver;
    static boolean soundOn;
    /**
     * Set by setState and moved into soundOn at the end of the frame. As a result, soundOn is true
     * for exactly the frame after a state change.
     */
    static boolean actionReady;
    static boolean flashOn;

    // --- menu/scroll/text state ------------------------------------------
    static int currentLevel;
    static int  lineIndex;
    static int  lineStart;
    static boolean menuDirty;
    static boolean assetsLoaded;
    static boolean dirtyB;
    static boolean[] dirtyFlags;
    static int[] valueTable;
    static int  comboCounter;
    static int  menuNode;
    static boolean dirty;
    static boolean dirty3;

    static byte[] optionBytes;
    static byte[] cellWidths;
    static int    difficulty;
    static int    cashIndex;
    static int    worldIndex;
    static int    levelIndex;
    static int    levelId;
    static int    menuIndex;
    static boolean hardMode;
    static boolean soundOn2;
    static boolean helpOn;

    // --- pre-rendered / cached resources ---------------------------------
    static Sprite[] bannerSprites;
    static int[] imageBuffer;
    static int extraCount;
    static byte[][] frameData;
    static Image[][] imageCache;
    static byte[] paletteA;
    static byte[] paletteB;
    static Sprite[] fonts;
    static int bufferIndex;
    static boolean bufferReady;
    static boolean bannerShown;
    static int[] keyWeights;

    // --- configuration / extra data --------------------------------------
    static byte difficulty3;
    static byte armorBits;
    static byte accessoryBits;
    static byte keyBits;
    static byte ammoLevel;
    static byte[] carFlags;
    static boolean errorFlag;
    /**
     * Scratch space for formatNumber, filled from the end backwards. After a call, only
     * numberStart up to numberEnd is valid.
     */
    static final byte[] numberBuffer;
    static int numberStart;
    static int numberEnd;

    /**
     * Sound saved by pause so drawFrame can restart it later: pendingState is the sound id and
     * pendingArg its loop count.
     */
    static boolean hasPendingState;
    static int pendingState;
    static int pendingArg;

    /**
     * Vibrates only while helpOn is set, and ignores any failure from the display.
     */
    private static void vibrate2(int ms) { if (helpOn) { try           { Display.getDisplay(GloftDRVR.instance).vibrate(ms); } catch (Exception e) {} } }

    /**
     * Starts in state 1. frameCounter is reset to -1 afterwards because setState has just copied
     * the default previous state into it, and -1 means there is no state to go back to.
     */
    Game() {
        saveData = new byte[20];
        saveBuffer = new byte[20];
        setState(1);
        frameCounter = -1;
        lastResult = -1;
        camY = -1;
        subStep = 0;
        needsRedraw = true;
    }

    public final void hideNotify() { pause(); }
    public final void showNotify() { resume(); }

    /**
     * Blocks updates and forgets all key input, then either saves the sound on channel 0 for later
     * replay or stops it.
     */
    private static void pause() {
        busy = true;
        clearKeyStates();
        try {
            if (!MathUtil.isPlaying(0)) return;
            // Sounds with ids 4 and above are stopped rather than saved, so they are never
            // resumed.
            if (MathUtil.currentSound[0] >= 4) {
                MathUtil.stop(0);
                return;
            }
            try {
                if (MathUtil.isPlaying(0)) {
                    hasPendingState = true;
                    pendingState = MathUtil.currentSound[0];
                    pendingArg = MathUtil.currentLoops[0];
                    MathUtil.pause(0);
                }
            } catch (Exception e2) {
                hasPendingState = false;
                pendingState = -1;
                pendingArg = -1;
            }
        } catch (Exception e) {}
    }

    private static void resume() {
        needsRedraw = true;
        dirty = true;
        dirty3 = true;
        clearKeyStates();
        // Resetting lastTick keeps the time spent hidden from being counted as one long frame.
        lastTick = System.currentTimeMillis();
        startTime2 = lastTick;
        try {
            // States below 55 resume the paused channel, states 85 and above stop it, and states
            // 55 to 84 leave it as it is.
            if (screenState < 55) MathUtil.resume(0);
            else if (screenState >= 85 && MathUtil.isPlaying(0)) MathUtil.stop(0);
        } catch (Exception e) {}
        busy = false;
    }
    static void stopGame()  { screenState = -1; }
    public final void run() {
        try {
            setCommandListener(null);
            setFullScreenMode(true);
            paused = true;
            while (screenState >= 0) {
                if (!busy) {
                    startTime2 = System.currentTimeMillis();
                    repaint();
                    serviceRepaints();
                    while (System.currentTimeMillis() - startTime2 < 50L) Thread.yield();
                    // A non-null quit request from Scene ends the loop by driving the state
                    // negative.
                    if (Scene.quitRequest != null) setState(-1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            screenState = -1;
        }
        // Reached once screenState goes negative, whether through stopGame, setState(-1), a quit
        // request or an exception.
        GloftDRVR.instance.destroyApp(true);
    }
    public final void paint(Graphics g) { drawFrame(g); }

    private static void drawFrame(Graphics g) {
        if (!paused) return;
        // The saved sound is replayed only when the game is not busy and outside states 55 to 58.
        // The fields are cleared once playback has actually started, or dropped outright when
        // replay is not allowed.
        if (hasPendingState) {
            if (!busy && (screenState < 55 || screenState > 58)) {
                try {
                    MathUtil.play(pendingState, 0, pendingArg);
                    if (MathUtil.isPlaying(0)) {
                        hasPendingState = false;
                        pendingState = -1;
                        pendingArg = -1;
                    }
                } catch (Exception e) {}
            } else {
                hasPendingState = false;
                pendingState = -1;
                pendingArg = -1;
            }
        }
        updateKeyStates();
        if (busy) return;
        // One-frame latches: dirty3, set by resume, is exposed as gameOver for this frame only.
        gameOver = dirty3;
        dirty3 = false;
        frameClock = System.currentTimeMillis();
        frameDelta = (int) (frameClock - lastTick);
        lastTick = frameClock;
        // Example: after a 350 ms stall, frameDelta becomes 204, so timed logic never advances
        // more than 204 ms in a single frame.
        if (frameDelta > MAX_FRAME_DELTA) frameDelta = MAX_FRAME_DELTA;
        elapsedTicks += (long) frameDelta;
        animFrame4++;
        try {
            screenGraphics = g;
            // Each handler runs only if the one before it set errorFlag, so a handler passes
            // control down the chain by setting the flag. Any exception ends the game loop.
            errorFlag = false;
            updateState();
            if (errorFlag) { errorFlag = false; updateState2(); }
            if (errorFlag) { errorFlag = false; updateScene(); }
            if (errorFlag) { errorFlag = false; updateMenus(); }
            if (errorFlag) { errorFlag = false; updateCurrentScreen(); }
            if (errorFlag) { errorFlag = false; updateGameplay(); }
            if (errorFlag) { errorFlag = false; updateTransition(); }
            if (errorFlag) { errorFlag = false; updateMenu(); }
        } catch (Exception e) {
            screenState = -1;
        }
        System.currentTimeMillis();
        if (Runtime.getRuntime().freeMemory() < 1L) System.gc();
        // Moves this frame's state-change latch into soundOn for the next frame and clears it.
        soundOn = actionReady;
        actionReady = false;
    }

    static boolean isKeyHeld(int key) {
        // Tests the live bitmask, so the result reflects the key right now rather than this
        // frame's snapshot.
        return (1 << key & cursorTick) != 0;
    }

    /**
     * A fresh press marks every other counting key in slots 0 to 17 as released, so only the
     * newest key keeps a positive count, although the bitmask still holds all of them down. A key
     * that is already counting is left alone, so repeated press events do not restart its count.
     */
    protected final void keyPressed(int keyCode) {
        byte key = Game.keyToIndex(keyCode);
        cursorTick |= 1 << key;
        if (saveBuffer[key] > 0) return;
        for (int i = 0; i < 18; ++i) {
            if (saveBuffer[i] <= 0 || key == i) continue;
            saveBuffer[i] = (byte)(-saveBuffer[i]);
        }
        saveBuffer[key] = 1;
    }

    protected final void keyRepeated(int keyCode) {
        // intentionally empty - key repeat is ignored
    }

    protected final void keyReleased(int keyCode) {
        byte key = Game.keyToIndex(keyCode);
        // Negating the positive count turns it into a release that updateKeyStates reports for one
        // frame.
        cursorTick &= ~(1 << key);
        if (saveBuffer[key] > 0) saveBuffer[key] = (byte)(-saveBuffer[key]);
    }

    /**
     * 48 to 57 are the digit keys and 42 and 35 are star and pound, as in Canvas. The other codes
     * map as listed, and anything unknown returns 0.
     */
    private static byte keyToIndex(int keyCode) {
        if (keyCode == -1) return 1;
        if (keyCode == -3) return 3;
        if (keyCode == -4) return 4;
        if (keyCode == -2) return 2;
        if (keyCode == -5) return 5;
        if (keyCode == 35) return 17;
        if (keyCode == 42) return 16;
        if (keyCode == 48) return 6;
        if (keyCode == 49) return 7;
        if (keyCode == 50) return 8;
        if (keyCode == 51) return 9;
        if (keyCode == 52) return 10;
        if (keyCode == 53) return 11;
        if (keyCode == 54) return 12;
        if (keyCode == 55) return 13;
        if (keyCode == 56) return 14;
        if (keyCode == 57) return 15;
        if (keyCode == -6) return 18;
        if (keyCode == -7) return 19;
        return 0;
    }

    /**
     * Slots 0 to 17 are copied into saveData and then advanced. For example, a press gives counts
     * of 1, 2, 3 on successive frames, and a release at count 3 shows -3 for one frame before
     * going back to 0.
     */
    private static void updateKeyStates() {
        // Slots 18 and 19 skip counting: a press shows as -1 in saveData on the next frame and is
        // cleared on the frame after that, giving a single-frame event.
        if (saveData[18] < 0) { saveData[18] = 0; saveBuffer[18] = 0; }
        if (saveData[19] < 0) { saveData[19] = 0; saveBuffer[19] = 0; }
        if (saveBuffer[18] != 0) saveData[18] = -1;
        if (saveBuffer[19] != 0) saveData[19] = -1;
        for (int i = 0; i < 18; ++i) {
            saveData[i] = saveBuffer[i];
            if (saveBuffer[i] == 0) continue;
            if (saveBuffer[i] < 0) { saveBuffer[i] = 0; continue; }
            if (saveBuffer[i] >= 126) continue;
            saveBuffer[i] = (byte) (saveBuffer[i] + 1);
        }
    }

    /**
     * Forgets all pressed and held keys so no stale input survives hiding or showing.
     */
    private static void clearKeyStates() {
        for (int i = 0; i < 20; ++i) {
            saveData[i] = 0;
            saveBuffer[i] = 0;
        }
        cursorTick = 0;
    }
    /**
     * Slot 0 is skipped, so releasing an unmapped key never counts. Slots 18 and 19 count here on
     * the frame after they are pressed.
     */
    private static boolean hasReleasedKey() {
        for (int i = 1; i < 20; ++i) {
            if (saveData[i] < 0) return true;
        }
        return false;
    }

    static void setState(int newState) {
        try {
            // Entering state 85 plays a sound, calling resetLevel first when soundOn2 is set and
            // channel 0 has a player that is idle. Failures are swallowed so the state change
            // always happens.
            if (newState == 85) {
                if (soundOn2 && MathUtil.players[0] != null && !MathUtil.isPlaying(0)) {
                    resetLevel();
                    playSound();
                } else {
                    playSound();
                }
            }
        } catch (Exception e) {}
        // The outgoing state is kept in frameCounter, and subStep restarts at 0 so the new state
        // begins from its first step.
        frameCounter = screenState;
        screenState = newState;
        subStep = 0;
        needsRedraw = true;
        actionReady = true;
    }

    private static void setStateWithArg(int newState, int arg) {
        setState(newState);
        // lastResult is assigned after setState, so restoreState will return to arg.
        lastResult = arg;
    }

    private static void restoreState()       { setState(lastResult); }

    private static void restorePrevState()   { setState(frameCounter); }

    private static void initGame() throws Exception {
        Car.lapTimes = (int[][]) null;
        bannerShown = false;
        clearBanner();
        bufferIndex = 0;
        bufferReady = false;
        // The order matters here: imageBuffer also becomes Sprite.pixelBuffer, so sprite code and
        // buildScaledSprite share this scratch space.
        bannerSprites = new Sprite[28];
        fonts = new Sprite[2];
        imageBuffer = new int[15200];
        Sprite.pixelBuffer = imageBuffer;
        optionBytes = new byte[6];
        initCaches();
        currentLevel = -1;
        MathUtil.init(6, 100);
        dirtyB = false;
        soundOn2 = false;
        helpOn = true;
        resetGameVars();
        assetsLoaded = true;
        Scene.init();
        // flashOn ends up true only when none of the three application properties passes
        // Scene.checkUrl.
        flashOn = !Scene.checkUrl(((MIDlet)GloftDRVR.instance).getAppProperty("URL-ASP3"), true) && !Scene.checkUrl(((MIDlet)GloftDRVR.instance).getAppProperty("URL-GANG"), true) && !Scene.checkUrl(((MIDlet)GloftDRVR.instance).getAppProperty("URL-RF07"), true);
    }

    /**
     * Writes into cellWidths and keyWeights, which must already be allocated. carFlags is replaced
     * with a new zeroed array.
     */
    private static void resetGameVars() {
        optionBytes[1] = 0;
        optionBytes[0] = 0;
        levelId = 0;
        for (int i = 0; i < cellWidths.length; ++i) {
            Game.cellWidths[i] = 0;
        }
        difficulty = 0;
        worldIndex = 0;
        cashIndex = 0;
        levelIndex = 0;
        difficulty3 = 2;
        armorBits = 0;
        accessoryBits = 0;
        keyBits = 1;
        ammoLevel = 1;
        carFlags = new byte[3];
        menuIndex = 0;
        hardMode = false;
        Game.keyWeights[0] = 16;
        Game.keyWeights[7] = 16;
        Game.keyWeights[1] = 4;
        Game.keyWeights[2] = 4;
        Game.keyWeights[3] = 8;
        Game.keyWeights[6] = 12;
        Game.keyWeights[4] = 12;
        Game.keyWeights[5] = 12;
        Game.keyWeights[8] = 12;
    }

    /**
     * Builds frameCount copies of a sprite frame, optionally drawn over an overlay frame, at
     * growing scales. The copies are stored in imageCache[index], with their draw offsets in
     * frameData[index].
     */
    private static void buildScaledSprite(int index, int baseSprite, int baseFrame, int overlaySprite, int overlayFrame, int frameCount) {
        int dx = 0;
        int dy = 0;
        int[] box = new int[4];
        Game.bannerSprites[baseSprite].getFrameBounds(box, baseFrame, 0, 0, 0);
        int srcX = box[0];
        int srcY = box[1];
        int srcW = box[2] - srcX;
        int srcH = box[3] - srcY;
        // The overlay bounds are shifted by the base frame's top-left corner, and the source box
        // grows to the union of both frames.
        if (overlaySprite >= 0) {
            Game.bannerSprites[overlaySprite].getFrameBounds(box, overlayFrame, 0, 0, 0);
            dx = srcX;
            dy = srcY;
            box[0] += dx;
            box[2] += dx;
            box[1] += dy;
            box[3] += dy;
            if (box[0] < srcX) {
                srcW += srcX - box[0];
                srcX = box[0];
            }
            if (box[1] < srcY) {
                srcH += srcY - box[1];
                srcY = box[1];
            }
            if (box[2] > srcX + srcW) {
                srcW = box[2] - srcX;
            }
            if (box[3] > srcY + srcH) {
                srcH = box[3] - srcY;
            }
        }
        Image base = Image.createImage((int)srcW, (int)srcH);
        Graphics pg = base.getGraphics();
        // The canvas is filled with a key color, and mask is that color as the device actually
        // stores it, so comparisons still match on displays with fewer colors.
        int mask = pg.getDisplayColor(16711935) & 0xFFFFFF;
        pg.setColor(16711935);
        pg.fillRect(0, 0, srcW, srcH);
        if (overlaySprite >= 0) {
            Game.bannerSprites[overlaySprite].paintFrame(pg, overlayFrame, -srcX + dx, -srcY + dy, 0);
        }
        Game.bannerSprites[baseSprite].paintFrame(pg, baseFrame, -srcX, -srcY, 0);
        // imageBuffer is read as rows srcW wide, so srcW * srcH must fit its 15200 entries.
        Game.shiftImageRows(base, imageBuffer, 0, srcW, 0, 0, srcW, srcH);
        System.gc();
        int[] workRGB = new int[srcW * srcH];
        byte[] offsets = new byte[frameCount << 1];
        Image[] frames = new Image[frameCount];
        for (int f = 0; f < frameCount; ++f) {
            // The scale is 12-bit fixed point. For frameCount 4 it gives 1024, 2048, 3072 and
            // 4096, that is 25%, 50%, 75% and 100%.
            int scale12 = (f + 1 << 12) / frameCount;
            int dstW = srcW * scale12 >> 12;
            int dstH = srcH * scale12 >> 12;
            if (dstW < 1) dstW = 1;
            if (dstH < 1) dstH = 1;
            // Offsets are the scaled top-left of the box, stored as bytes, so scaled coordinates
            // must lie within -128 to 127.
            offsets[f << 1] = (byte)(srcX * scale12 >> 12);
            offsets[(f << 1) + 1] = (byte)(srcY * scale12 >> 12);
            for (int yy = 0; yy < dstH; ++yy) {
                for (int xx = 0; xx < dstW; ++xx) {
                    // Nearest-neighbour sampling scales about the image centre, and clamping keeps
                    // edge samples inside the source.
                    int sx = ((xx - (dstW >> 1) << 12) / scale12) + (srcW >> 1);
                    int sy = ((yy - (dstH >> 1) << 12) / scale12) + (srcH >> 1);
                    if (sx < 0) sx = 0;
                    if (sx >= srcW) sx = srcW - 1;
                    if (sy < 0) sy = 0;
                    if (sy >= srcH) sy = srcH - 1;
                    int rgb = imageBuffer[sx + sy * srcW];
                    // Key-colored pixels get the exact key value, whose alpha byte is zero, so
                    // createRGBImage with alpha processing makes them transparent.
                    if ((rgb & 0xFFFFFF) == mask) rgb = 16711935;
                    workRGB[xx + yy * dstW] = rgb;
                }
            }
            frames[f] = Image.createRGBImage((int[])workRGB, (int)dstW, (int)dstH, (boolean)true);
        }
        frameData[index] = offsets;
        imageCache[index] = frames;
        System.gc();
    }

    /**
     * Picks the smallest prebuilt frame whose scale reaches scale12, draws it at its stored offset
     * using Sprite.transforms[flip], and returns the frame index.
     */
    static int drawSpriteFrame(int imageIndex, int scale12, int x, int y, int flip) {
        if (imageIndex < 0 || imageIndex > imageCache.length) return 0;
        Image[] frames = imageCache[imageIndex];
        int total = frames.length;
        if (scale12 > 4096) scale12 = 4096;
        // Example: with 4 frames, scale12 2048 gives (8191 >> 12) = 1, the 50% frame, and 4096
        // gives 3. A scale of 0 gives -1, and nothing is drawn.
        int frame = total * scale12 - 1 >> 12;
        int di = frame << 1;
        if (frame < 0 || frame > frames.length) return 0;
        if (frame < 0 || frame > frames.length) return 0;
        byte[] offsets = Game.frameData[imageIndex];
        int px = x + offsets[di];
        int py = y + offsets[di + 1];
        Image img = frames[frame];
        Game.screenGraphics.drawRegion((Image)img, (int)0, (int)0, (int)img.getWidth(), (int)img.getHeight(), (int)Sprite.transforms[flip], (int)px, (int)py, (int)0);
        return frame;
    }

    private static void addTextWidth(Sprite s, int extra) {
        extraCount += s.measure(extra);
    }

    /**
     * paletteB holds the frame count of each sequence and paletteA its first image index. current
     * / max selects a frame proportionally, and the method returns true when it had to clamp to
     * the last frame; for example, 5 frames with current 100 and max 100 gives 5, which is clamped
     * to 4.
     */
    private static boolean drawClippedSprite(int sequence, int scale12, int x, int y, int flip, int current, int max) {
        boolean clipped = false;
        byte total = Game.paletteB[sequence];
        int frame = current * total / max;
        if (frame > total - 1) {
            frame = total - 1;
            clipped = true;
        }
        int src = Game.paletteA[sequence] + frame;
        Game.drawSpriteFrame(src, scale12, x, y, flip);
        return clipped;
    }

    /**
     * Trims the rectangle to the current clip before filling it, and returns early when the two do
     * not overlap.
     */
    private static void fillRectClipped(int x, int y, int w, int h) {
        int clipX = Game.screenGraphics.getClipX();
        int clipR = clipX + Game.screenGraphics.getClipWidth();
        int clipY = Game.screenGraphics.getClipY();
        int clipB = clipY + Game.screenGraphics.getClipHeight();
        if (x >= clipR || x + w < clipX) return;
        if (y >= clipB || y + h < clipY) return;
        if (x < clipX) {
            int clip = clipX - x;
            x += clip;
            w -= clip;
        }
        if (x + w >= clipR) {
            int clip = x + w - clipR;
            w -= clip;
        }
        if (y < clipY) {
            int clip = clipY - y;
            y += clip;
            h -= clip;
        }
        if (y + h >= clipB) {
            int clip = y + h - clipB;
            h -= clip;
        }
        Game.screenGraphics.fillRect(x, y, w, h);
    }

    /**
     * Passes the vertex with the smallest y first and fills the triangle in both vertex orders.
     */
    private static void fillTriangleSorted(int x1, int y1, int x2, int y2, int x3, int y3) {
        if (y1 <= y2 && y1 <= y3) {
            Game.screenGraphics.fillTriangle(x1, y1, x2, y2, x3, y3);
            Game.screenGraphics.fillTriangle(x1, y1, x3, y3, x2, y2);
        } else if (y2 <= y1 && y2 <= y3) {
            Game.screenGraphics.fillTriangle(x2, y2, x1, y1, x3, y3);
            Game.screenGraphics.fillTriangle(x2, y2, x3, y3, x1, y1);
        } else {
            if (y3 > y1 || y3 > y2) return;
            Game.screenGraphics.fillTriangle(x3, y3, x1, y1, x2, y2);
            Game.screenGraphics.fillTriangle(x3, y3, x2, y2, x1, y1);
        }
    }

    /**
     * Writes the number right-aligned at the end of numberBuffer, followed by a space and the
     * optional text prefix. decimalAt puts a '.' after that many digits from the right, and a
     * leading '-' marks negatives.
     */
    private static void formatNumber(int number, int prefix, int decimalAt) {
        int count = 0;
        boolean neg = false;
        if (number < 0) {
            neg = true;
            number = -number;
        }
        int pos = Game.numberBuffer.length - 1;
        if (prefix >= 0) {
            byte[] s = MathUtil.getText(prefix);
            int n = s.length;
            pos -= n;
            System.arraycopy(s, 0, Game.numberBuffer, pos + 1, n);
            Game.numberBuffer[pos--] = 32;
        }
        // Example: 12345 with decimalAt 2 writes 5, 4, '.', 3, 2, 1, giving "123.45". A do-while
        // is used so that 0 still produces one digit.
        do {
            ++count;
            Game.numberBuffer[pos--] = (byte)(number % 10 + 48);
            number /= 10;
            if (decimalAt == count) {
                Game.numberBuffer[pos--] = 46;
            }
            // Only for text ids 65 and 75 is a space inserted after every third digit, and only
            // while more digits remain.
            if (number <= 0 || (prefix != 65 && prefix != 75) || count % 3 != 0) continue;
            Game.numberBuffer[pos--] = 32;
        } while (pos >= 0 && number > 0);
        if (neg && pos >= 0) {
            Game.numberBuffer[pos--] = 45;
        }
        Game.numberStart = pos + 1;
        Game.numberEnd = Game.numberBuffer.length;
    }

    /**
     * Limits drawing to the formatted slice through Sprite's range fields, then resets them to -1
     * so later draws use whole strings. Returns the drawn width.
     */
    private static int drawNumber(int number, int prefix, int decimalAt, int font, int x, int y, int anchor) {
        Game.formatNumber(number, prefix, decimalAt);
        Sprite.rangeStart = Game.numberStart;
        Sprite.rangeEnd = Game.numberEnd;
        Game.drawBytes(Game.numberBuffer, font, x, y, anchor);
        Sprite.rangeStart = -1;
        Sprite.rangeEnd = -1;
        return Sprite.lastWidth;
    }

    /**
     * Returns the index where the line starting at start should break: the last space that still
     * fits, or the end of the text or the newline when everything fits. If even the first word
     * overflows, its ending position is returned.
     */
    private static int findWrapPoint(byte[] text, int font, int start, int maxWidth) {
        int pos = start;
        int end = text.length;
        boolean needStart = true;
        boolean atSpace = false;
        int width = 0;
        int spacePos = start;
        int wordStart = start;
        do {
            if (width >= maxWidth && (width < maxWidth || !atSpace)) {
                return spacePos;
            }
            if (pos == end) break;
            if (text[pos] == 10) break;
            if (needStart) {
                if (text[pos] == 32) {
                    Game.fonts[font].measureText(text, wordStart, pos);
                    if ((width += Sprite.lastWidth) >= maxWidth) {
                        return atSpace ? spacePos : pos;
                    }
                    spacePos = pos;
                    atSpace = true;
                    needStart = false;
                    continue;
                }
                ++pos;
                continue;
            }
            if (text[pos] != 32) {
                needStart = true;
                wordStart = pos;
                continue;
            }
            // Each space between words adds the font's metrics[3] to the running width.
            width += Game.fonts[font].metrics[3];
            ++pos;
        } while (true);
        // The final word before the end of the text or the newline is measured here, because no
        // trailing space triggered its measurement.
        if (needStart) {
            Game.fonts[font].measureText(text, wordStart, pos);
            width += Sprite.lastWidth;
        }
        if (width >= maxWidth && atSpace) return spacePos;
        return pos;
    }

    /**
     * Counts newline bytes plus one, so empty text still counts as one line.
     */
    private static int countLines(byte[] text) {
        int lines = 1;
        for (int i = 0; i < text.length; ++i) {
            if (text[i] != 10) continue;
            ++lines;
        }
        return lines;
    }

    /**
     * Finds the start of line lineIndex by counting newlines, then measures from there up to the
     * next newline. The result is Sprite.lastWidth left by the last measurement.
     */
    private static int getLineWidth(byte[] text, int font, int lineIndex) {
        int start = text.length;
        int line = 0;
        if (lineIndex > 0) {
            for (int i = 0; i < text.length; ++i) {
                if (text[i] != 10 || ++line != lineIndex || i >= text.length - 1) continue;
                start = i + 1;
                break;
            }
        } else {
            start = 0;
        }
        for (int i = start; i < text.length && text[i] != 10; ++i) {
            Game.fonts[font].measureText(text, start, i + 1);
        }
        return Sprite.lastWidth;
    }

    /**
     * Works on a copy with the same length, turning each chosen break position into a newline.
     * Wrap points are always computed from the original text, and each line restarts one byte
     * after the previous break.
     */
    private static byte[] wrapTextBytes(byte[] text, int font, int maxWidth) {
        int line = 0;
        int end = text.length;
        byte[] out = new byte[end];
        System.arraycopy(text, 0, out, 0, end);
        while (line < end) {
            int wrap = Game.findWrapPoint(text, font, line, maxWidth);
            if (wrap < end) {
                out[wrap] = 10;
            }
            line = wrap + 1;
        }
        return out;
    }

    /**
     * Draws the sprite frame on both sides of the text, 22 pixels beyond half the width of its
     * first line.
     */
    private static void drawCenteredText(int textId, int font, int x, int y, int anchor, Graphics g, Sprite sprite, int spriteIndex, int spriteFrame) {
        int half = Game.getLineWidth(MathUtil.getText(textId), font, 0) >> 1;
        sprite.paintFrame(g, spriteIndex, x - half - 22, spriteFrame, 0);
        sprite.paintFrame(g, spriteIndex, x + half + 22, spriteFrame, 0);
        Game.drawBytes(MathUtil.getText(textId), font, x, y, anchor);
    }

    private static void drawText(int textId, int font, int x, int y, int anchor) {
        Game.drawBytes(MathUtil.getText(textId), font, x, y, anchor);
    }

    private static void drawString(String text, int font, int x, int y, int anchor) {
        Game.drawBytes(text.getBytes(), font, x, y, anchor);
    }

    static final void drawBytes(byte[] text, int font, int x, int y, int anchor) {
        Game.fonts[font].drawText(Game.screenGraphics, text, x, y, anchor);
    }

    private static void drawBytesShadow(byte[] text, int font, int x, int y, int anchor) {
        Game.fonts[font].drawTextShadow(Game.screenGraphics, text, x, y, anchor);
    }

    /**
     * Returns a new array holding a followed by b.
     */
    private static byte[] concatBytes(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

}
