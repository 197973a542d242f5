/*
 * Holds nearly all level state in static fields of a Canvas that also runs as a Runnable, and
 * covers five jobs. It tears level data down, stores level progress through MathUtil records, and
 * runs a screen shake that moves the Graphics origin. Its clip helpers keep clips fixed on screen
 * during that shake, and it traces and draws the minimap. offsetX and offsetY always mirror the
 * total translation applied to screenGraphics, so every clip call subtracts them. The minimap
 * needs loadMinimap to fill pathX2, pathY2, cellLimits, cellKinds, originX and originY before
 * drawMinimap, drawPath or computeBarLength read them, and all drawing goes through
 * screenGraphics, which must be set first.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so all code shares one copy of each table and there is never more than
 * one live game state at a time.
 */
public final class Game extends Canvas implements Runnable {
    static final int[] stageIds = {25, 26, 27, 28, 29};
    static final int[] arg0ff;
    static final int[] arg1ff;
    static final int[] arg3ff;
    static final int[][] stageData;
    static final int[][] mapImageIds;
    static final int[] checkpointIds;
    static Graphics screenGraphics;
    static long frameTime;
    static long elapsedTicks;
    static int screenState;
    static int frameCounter;
    static int lastResult;
    static int camY;
    static int subStep;
    static boolean dirty3;
    static boolean soundOn;
    static int scrollSpeed;
    static int animTick;
    static boolean autoPlay;
    static boolean demoMode;
    static boolean mapLoaded;
    static int cashIndex;
    static boolean soundOn2;
    static boolean helpOn;
    static int animCount;
    /**
     * Countdown for the minimap blink animation; drawMinimap lowers it by scrollSpeed per call and
     * refills it to 819 once it goes negative.
     */
    static int animTimerB;
    static int animFrame;
    static int[] animFrameList;
    static int animFrameCount;
    static byte[][] frameData;
    static Image[][] imageCache;
    static int[][] pageDataB;
    static byte[][] pageDataC;
    static byte[][] pageDataD;
    static byte[][] pageDataE;
    static int[][] pageDataF;
    static Sprite backgroundSprite;
    static Sprite altRenderer;
    static boolean bufferReady;
    static byte[][] bitmapData;
    static int[] headerValues;
    static Image baseImage;
    static Image[][] frameImages;
    static short[] spriteIndexTable;
    static int entryCount;
    static int[] carColorIndex;
    static byte[] trackLengths;
    static byte[] heightMap;
    static byte[] depthTable;
    static byte[] partFlips;
    static boolean doAction;
    static int animCount2;
    static byte[] animFrameCounts;
    static short[][] animBounds;
    static short[][] animSeqA;
    static short[][] animSeqB;
    static int trackIndex;
    static short[] objType;
    static short[][] objParams;
    static short[] objParamCount;
    static short[] objGroup;
    static short[] objX;
    static short[] objY;
    static short[] objW;
    static short[] objH;
    static short[] objSpeed;
    static short[] objDelay;
    static short[] objRange;
    static short[] objLayer;
    static short[] rowCounts;
    static short[][] cellIndex;
    static int[] intTableA;
    static short[][] objEvents;
    static short[] objHp;
    static short[] objScore;
    static int[] intTableB;
    static int[] intTableC;
    static short[] labelIds;
    static short[] pathLen;
    static short[][] pathNodes;
    static short[] eventIds;
    static int[] intTableD;
    static short[] timeLimits;
    static short[] pathDir;
    static short[] pathGroup;
    static int[] carTypeIds;
    static int[] bonusList;
    static short[] pathX;
    static short[] pathY;
    static short[] pathW;
    static short[] pathH;
    static short[] pathLinkA;
    static short[] pathLinkB;
    static short[] pathLinkC;
    static short[] pathPoints;
    static short[][] pathPointList;
    static short[][] pathStepsA;
    static short[][] frameTable;
    static byte[][] byteGridA;
    static byte[][] byteGridB;
    static byte[][] byteGridC;
    static byte[][] byteGridD;
    static byte[][] byteGridE;
    static byte[][] byteGridF;
    static int[] intTableG;
    static int[] flagTable;
    static int[][] intGridA;
    static short[] frameKeyA;
    static short[] frameKeyB;
    static short[] frameKeyC;
    static short[] frameKeyD;
    static short[] frameKeyE;
    static short[] frameKeyF;
    static short[] frameKeyG;
    static short[] frameLinkA;
    static short[] frameLinkB;
    static short[] frameLinkC;
    static short[] frameLinkD;
    static int[] frameIntA;
    static int[] frameIntB;
    static boolean[] boolTable;
    static short[] frameExtraA;
    static short[] frameExtraB;
    static short[] frameExtraC;
    static short[][] groupListA;
    static short[][] groupListB;
    static short[][] groupListC;
    static short[][] groupListD;
    static byte[] byteTableA;
    static byte[] byteTableB;
    static int[] byteExtra;
    static int currentLevel2;
    static int hoverCol;
    static int worldIndex;
    static int levelIndex;
    static int curKind;
    static int carIndex;
    static int[] iconIndexes;
    static int iconCount;
    static int[] altIconIndexes;
    static int altIconCount;
    static boolean minimapDirty;
    static boolean routeHidden;
    static Image hudImage;
    static Image cursorImage;
    /**
     * Fog flags for the minimap, 36 per map (a 6 by 6 grid) at offset cashIndex * 36; a tile stays
     * revealed once set to 1.
     */
    static byte[] cellVisited;
    static int clipWidth;
    static int clipHeight;
    static int[] intPixels;
    static short[] originX;
    static short[] originY;
    /**
     * Traced minimap points per cell: pathX2[cell][k] and pathY2[cell][k] for k below
     * cellLimits[cell].
     */
    static short[][] pathX2;
    static short[][] pathY2;
    static byte[] cellLimits;
    static byte[] cellKinds;
    static int cellCountCursor;
    static byte[] byteTableC;
    static byte[] byteTableD;
    static int scrollX;
    static int scrollY;
    /**
     * Last marker point drawn on the minimap; a change in either value is what marks the minimap
     * dirty.
     */
    static int lastRoundX;
    static int lastRoundY;
    static byte[] byteTableE;
    static short[][] frameData2;
    static short[][] shortGridR;
    static int[] cornerWidths;
    static int[] cornerHeights;
    static int[][] colorTableA;
    static int[][] colorTableB;
    static int[][] colorTableC;
    static int[][] colorTableD;
    static byte[][] byteGridG;
    static short[][] portalPairs;
    static short[][] portalTargets;
    static int[] intTableN;
    static int[] depthTable2;
    static int[] intTableP;
    static byte[] byteTableF;
    static short[] cacheValue;
    static short[][] frameTable2;
    static byte[][] byteGridH;
    static byte[][] byteGridI;
    static int[] actorHp;
    static int[] actorX;
    static int[] actorY;
    static int[] actorDir;
    static int[] actorState;
    static int[] actorTimer;
    static int[] actorTarget;
    static int[] actorFlags;
    static int[] actorAnim;
    static int[] clipLeft;
    static int[] clipWidth2;
    static short[] actorSpawn;
    static Car[][] actorBoxes;
    static short[] inputIndex;
    static Car[][] actorShapes;
    static int[] intTableAB;
    static int[] intTableAC;
    static int[] intTableAD;
    static int[] intTableAE;
    static short[] itemXs;
    static short[] itemYs;
    static Car player;
    static Car[] enemies;
    static Car[] actorList;
    static Car bonusCar;
    static Car[] bulletSprites;
    static Car[] extraPieces;
    static short[][] shortGridV;
    static short[][] shortGridW;
    static int[][] attackTable;
    static int armorLevel;
    static int levelId;
    /**
     * Shake state: shakeTicks counts down from shakeAmplitude, shakeSign flips each frame, and
     * shakeDx/shakeDy give the direction scaled by shakeDuration.
     */
    static int shakeAmplitude;
    static int shakeTicks;
    static int shakeDx;
    static int shakeDy;
    static int shakeSign;
    static int shakeDuration;
    /**
     * Current translation applied to screenGraphics; setViewOffset is the only shown code that
     * changes it, keeping it equal to the real translation.
     */
    static int offsetX;
    static int offsetY;

    /**
     * Drops every level reference so the next level loads into free memory. Cars get release()
     * before their slot is nulled, and nested arrays are emptied slot by slot before the outer
     * array goes. bulletSprites must have at least 2 slots and actorList at least 3, because those
     * loops use fixed bounds.
     */
    private static void clearResources() throws Exception {
        animFrameCounts = null;
        animBounds = null;
        animSeqB = animSeqA = null;
        byteGridI = null;
        frameTable = pathStepsA = null;
        pathY2 = pathX2 = null;
        groupListB = groupListA = null;
        groupListC = null;
        groupListD = null;
        groupListB = null;
        groupListC = null;
        groupListD = null;
        shortGridW = shortGridV = null;
        byteGridB = byteGridA = null;
        byteGridD = byteGridC = null;
        byteGridF = byteGridE = null;
        byteGridG = null;
        headerValues = null;
        // The record and bank calls sit between the array clears; they run with levelId still
        // holding the level being left.
        MathUtil.setFlag(0);
        MathUtil.selectBank(levelId);
        MathUtil.selectBank(5);
        objType = null;
        objParams = null;
        objParamCount = null;
        objGroup = null;
        objX = null;
        objY = null;
        objW = null;
        objH = null;
        objSpeed = null;
        objDelay = null;
        objRange = null;
        objLayer = null;
        rowCounts = null;
        cellIndex = null;
        intTableA = null;
        objEvents = null;
        objHp = null;
        objScore = null;
        intTableB = null;
        intTableC = null;
        labelIds = null;
        pathNodes = null;
        pathLen = null;
        eventIds = null;
        intTableD = null;
        timeLimits = null;
        pathDir = null;
        bonusList = null;
        carTypeIds = null;
        pathGroup = null;
        pathX = null;
        pathY = null;
        pathW = null;
        pathH = null;
        pathLinkA = null;
        pathLinkB = null;
        pathLinkC = null;
        pathPoints = null;
        pathPointList = null;
        intTableG = null;
        flagTable = null;
        intGridA = null;
        frameKeyA = null;
        frameKeyB = null;
        frameKeyC = null;
        frameKeyD = null;
        frameKeyE = null;
        frameKeyF = null;
        frameKeyG = null;
        frameLinkA = null;
        frameExtraA = null;
        frameLinkD = null;
        frameIntA = null;
        frameIntB = null;
        boolTable = null;
        frameLinkB = null;
        frameLinkC = null;
        frameExtraB = null;
        frameExtraC = null;
        byteTableA = null;
        byteTableB = null;
        byteExtra = null;
        actorFlags = actorTimer = actorState = actorTarget = actorHp = actorX = actorY = actorDir = actorAnim = null;
        clipLeft = clipWidth2 = null;
        inputIndex = actorSpawn = null;
        if (actorBoxes != null) {
            for (int i = 0; i < actorBoxes.length; i++) {
                actorBoxes[i] = null;
            }
            actorBoxes = null;
        }
        if (actorShapes != null) {
            for (int i = 0; i < actorShapes.length; i++) {
                actorShapes[i] = null;
            }
            actorShapes = null;
        }
        intTableAC = intTableAB = intTableAE = intTableAD = null;
        baseImage = null;
        heightMap = null;
        depthTable = null;
        partFlips = null;
        itemYs = itemXs = null;
        depthTable2 = intTableP = null;
        spriteIndexTable = null;
        if (portalPairs != null) {
            for (int i = 0; i < portalPairs.length; i++) {
                portalPairs[i] = null;
            }
            portalPairs = null;
        }
        if (portalTargets != null) {
            for (int i = 0; i < portalTargets.length; i++) {
                portalTargets[i] = null;
            }
            portalTargets = null;
        }
        intTableN = null;
        byteTableF = null;
        cacheValue = null;
        frameTable2 = null;
        byteGridH = null;
        if (frameImages != null) {
            for (int i = 0; i < frameImages.length; i++) {
                if (frameImages[i] != null) {
                    for (int j = 0; j < frameImages[i].length; j++) {
                        frameImages[i][j] = null;
                    }
                }
                frameImages[i] = null;
            }
            frameImages = null;
        }
        shortGridR = frameData2 = null;
        byteTableE = null;
        Car.font = null;
        Car.carSprite = null;
        Car.wheelSprite = null;
        Car.signSprite = null;
        Car.flagSprite = null;
        backgroundSprite = null;
        altRenderer = null;
        if (player != null) {
            player.release();
            player = null;
        }
        if (bulletSprites != null) {
            for (int i = 0; i < 2; i++) {
                if (bulletSprites[i] != null) {
                    bulletSprites[i].release();
                    bulletSprites[i] = null;
                }
            }
        }
        bulletSprites = null;
        if (bonusCar != null) {
            bonusCar.release();
            bonusCar = null;
        }
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null) {
                    enemies[i].release();
                    enemies[i] = null;
                }
            }
            enemies = null;
        }
        if (actorList != null) {
            for (int i = 0; i < 3; i++) {
                if (actorList[i] != null) {
                    actorList[i].release();
                    actorList[i] = null;
                }
            }
            actorList = null;
        }
        if (extraPieces != null) {
            for (int i = 0; i < extraPieces.length; i++) {
                if (extraPieces[i] != null) {
                    extraPieces[i].release();
                    extraPieces[i] = null;
                }
            }
            extraPieces = null;
        }
        if (Car.lapTimes != null) {
            for (int i = 0; i < Car.lapTimes.length; i++) {
                Car.lapTimes[i] = null;
            }
            Car.lapTimes = null;
        }
        if (frameData != null) {
            for (int i = 0; i < frameData.length; i++) {
                frameData[i] = null;
            }
            frameData = null;
        }
        if (imageCache != null) {
            for (int i = 0; i < imageCache.length; i++) {
                imageCache[i] = null;
            }
            imageCache = null;
        }
        if (pageDataB != null) {
            for (int i = 0; i < pageDataB.length; i++) {
                pageDataB[i] = null;
            }
            pageDataB = null;
        }
        if (pageDataC != null) {
            for (int i = 0; i < pageDataC.length; i++) {
                pageDataC[i] = null;
            }
            pageDataC = null;
        }
        if (pageDataF != null) {
            for (int i = 0; i < pageDataF.length; i++) {
                pageDataF[i] = null;
            }
            pageDataF = null;
        }
        if (pageDataE != null) {
            for (int i = 0; i < pageDataE.length; i++) {
                pageDataE[i] = null;
            }
            pageDataE = null;
        }
        if (pageDataD != null) {
            for (int i = 0; i < pageDataD.length; i++) {
                pageDataD[i] = null;
            }
            pageDataD = null;
        }
        MathUtil.clearCache();
        // Frees banks 0 to 27 except bank 25, which stays loaded across the teardown.
        for (int bank = 0; bank < 28; bank++) {
            if (bank != 25) {
                freeBank(bank);
            }
        }
        cornerWidths = null;
        cornerHeights = null;
        colorTableA = null;
        colorTableB = null;
        colorTableC = null;
        colorTableD = null;
        Car.spriteData = null;
        hudImage = null;
        cursorImage = null;
        Car.skidSprite = null;
        clearSlots();
        // Runs only after every reference above is gone, so the collector can reclaim the level at
        // once.
        System.gc();
    }

    /**
     * Fills rows 0 and 2 of a 3 by 7 table; row 1 keeps Java's default zeros.
     */
    private static void initLevelTable() {
        attackTable = new int[3][7];
        attackTable[0][0] = 0;
        attackTable[0][1] = 0;
        attackTable[0][2] = 2;
        attackTable[0][3] = 4;
        attackTable[0][4] = 20;
        attackTable[0][5] = 99;
        attackTable[0][6] = 59;
        attackTable[2][0] = 0;
        attackTable[2][1] = 0;
        attackTable[2][2] = 8;
        attackTable[2][3] = 3;
        attackTable[2][4] = 0;
        attackTable[2][5] = 0;
        attackTable[2][6] = 0;
    }

    /**
     * Does nothing unless soundOn2 is set. The bank for the old levelId is selected before levelId
     * changes, and -1 maps to level 1. Any exception is swallowed, so a failure after the
     * assignment leaves levelId changed without the record being saved.
     */
    private static void loadLevel(int level) {
        if (!soundOn2) {
            return;
        }
        try {
            MathUtil.selectBank(levelId);
            MathUtil.openResource("/7");
            levelId = level == -1 ? 1 : level;
            MathUtil.setLevel(levelId);
            MathUtil.closeResource();
            MathUtil.saveRecord(levelId, 0);
            setBacklightLevel();
        } catch (Exception ignored) {
        }
    }

    private static void resetLevel() {
        loadLevel(-1);
    }

    /**
     * Writes 0 into the level's record while screenState is 85 and 1 otherwise; nothing happens
     * when soundOn2 is off, and errors are ignored.
     */
    private static void playSound() {
        if (!soundOn2) {
            return;
        }
        try {
            if (screenState == 85) {
                MathUtil.writeRecord(levelId, 0, 0);
            } else {
                MathUtil.writeRecord(levelId, 0, 1);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs only when helpOn is set. A new shake replaces a running one only if none is active or
     * the running one's duration is no larger, so a weaker shake cannot cut short a stronger one.
     * shakeTicks starts equal to the amplitude.
     */
    static void startShake(int amplitude, int dx, int dy, int duration) {
        if (helpOn && (shakeTicks <= 0 || shakeDuration <= duration)) {
            shakeAmplitude = amplitude;
            shakeDx = dx;
            shakeDy = dy;
            shakeDuration = duration;
            shakeSign = 1;
            shakeTicks = amplitude;
            vibrate2(amplitude);
        }
    }

    private static void stopShake() {
        shakeTicks = 0;
        setViewOffset(0, 0);
    }

    /**
     * Skipped while bufferReady is set. The offset shrinks linearly as shakeTicks runs out: with
     * amplitude 200, duration 4, ticks 100, scale is (400 << 12) / 200 = 8192, so dx 3 gives (3 *
     * 8192) >> 12 = 6 pixels. The sign alternates each call so the view jitters both ways.
     * shakeTicks * shakeDuration must stay below 2^19 or the shift overflows.
     */
    private static void updateShake(int elapsed) throws Exception {
        if (bufferReady) {
            return;
        }
        if (shakeTicks > 0) {
            // shakeAmplitude cannot be zero here, because a zero amplitude starts shakeTicks at
            // zero and this branch is never entered.
            int scale = ((shakeTicks * shakeDuration) << 12) / shakeAmplitude;
            setViewOffset(((shakeDx * scale) >> 12) * shakeSign, ((shakeDy * scale) >> 12) * shakeSign);
            shakeSign = -shakeSign;
            shakeTicks -= elapsed;
            if (shakeTicks <= 0) {
                setViewOffset(0, 0);
            }
        }
    }

    /**
     * Translates by the difference from the old offset, so the total translation equals (x, y);
     * going from (3, 0) to (-3, 0) translates by -6.
     */
    private static void setViewOffset(int x, int y) {
        screenGraphics.translate(x - offsetX, y - offsetY);
        offsetX = x;
        offsetY = y;
    }

    private static void setFullClip() {
        setClipOffset(0, 32, 240, 288);
    }

    /**
     * Coordinates are given in unshaken screen space; subtracting the offset keeps the clip fixed
     * on screen while drawn content moves. setClip replaces the clip, unlike addClipOffset's
     * clipRect, which intersects with the current one.
     */
    private static void setClipOffset(int x, int y, int width, int height) {
        screenGraphics.setClip(x - offsetX, y - offsetY, width, height);
    }

    private static void addClipOffset(int x, int y, int width, int height) {
        screenGraphics.clipRect(x - offsetX, y - offsetY, width, height);
    }

    /**
     * Loads the mask, HUD and fog images from resource "/3". It copies the mask's pixels and sizes
     * the per-cell tables by entryCount and the origin tables by animCount2, then starts the trace
     * from the first qualifying pixel through markRegion. Any exception is swallowed, which can
     * leave hudImage or the tables unset.
     */
    private static void loadMinimap() {
        try {
            MathUtil.openResource("/3");
            Image maskImage = MathUtil.loadImage(mapImageIds[cashIndex][2]);
            hudImage = MathUtil.loadImage(mapImageIds[cashIndex][1]);
            cursorImage = MathUtil.loadImage(4);
            MathUtil.closeResource();
            clipWidth = maskImage.getWidth();
            clipHeight = maskImage.getHeight();
            intPixels = new int[clipWidth * clipHeight];
            maskImage.getRGB(intPixels, 0, clipWidth, 0, 0, clipWidth, clipHeight);
            originX = new short[animCount2];
            originY = new short[animCount2];
            pathX2 = new short[entryCount][];
            pathY2 = new short[entryCount][];
            cellLimits = new byte[entryCount];
            byteTableC = new byte[entryCount];
            byteTableD = new byte[animCount2];
            cellKinds = new byte[entryCount];
            cellCountCursor = 0;
            // The first pixel without red and green marks where the track tracing starts.
            int i = 0;
            while (true) {
                if (i >= intPixels.length) {
                    break;
                } else if ((intPixels[i] & 0xffff00) == 0) {
                    // A flat pixel index splits into x = i % width and y = i / width; on a
                    // 10-pixel-wide mask, index 23 is (3, 2).
                    markRegion(0, i % clipWidth, i / clipWidth);
                    break;
                } else {
                    i++;
                }
            }
            // The pixel copy and byteTableC/byteTableD are only needed while tracing, so they are
            // dropped right after.
            intPixels = null;
            byteTableC = byteTableD = null;
        } catch (Exception ignored) {
        }
    }

    /**
     * sinTable has 2048 steps per turn: index (512 + angle) gives the cosine, a quarter turn
     * ahead, and (-angle) gives the negated sine, so y grows downward on screen. The >> 12 removes
     * the table's fixed-point scale. The tip lies length units along the heading, and the two
     * wings sit size units back and size - 3 units to either side.
     */
    private static void drawRotatedTriangle(int x, int y, int length, int angle, int size, int color) {
        int offX = (MathUtil.sinTable[(512 + angle) & 2047] * length) >> 12;
        int offY = (MathUtil.sinTable[(-angle) & 2047] * length) >> 12;
        int wingAX = (((-size) * MathUtil.sinTable[(512 + angle) & 2047]) + ((-(size - 3)) * MathUtil.sinTable[(-angle) & 2047])) >> 12;
        int wingAY = (((-size) * MathUtil.sinTable[(-angle) & 2047]) - ((-(size - 3)) * MathUtil.sinTable[(512 + angle) & 2047])) >> 12;
        int wingBX = (((-size) * MathUtil.sinTable[(512 + angle) & 2047]) + ((size - 3) * MathUtil.sinTable[(-angle) & 2047])) >> 12;
        int wingBY = (((-size) * MathUtil.sinTable[(-angle) & 2047]) - ((size - 3) * MathUtil.sinTable[(512 + angle) & 2047])) >> 12;
        screenGraphics.setColor(color);
        fillTriangleSorted(x + offX, y + offY, x + offX + wingAX, y + offY + wingAY, x + offX + wingBX, y + offY + wingBY);
    }

    // Scales a position along a cell to the number of traced minimap points, capped at the cell's point count.
    static final int computeBarLength(int cell, int track, int position) {
        // Shifting by half the track's frame count centres the position on the cell; if the result
        // is negative the bar is empty. Example: cellLimits 20, trackLengths 38, animFrameCounts
        // 4, position 10 gives pos 11. ratio is 21 * 4096 / 42 = 2048 and length is (2048 * 11) >>
        // 12 = 5. trackLengths[cell] + animFrameCounts[track] must not be zero.
        int pos = (position + (animFrameCounts[track] >> 1)) - 1;
        if (pos < 0) {
            return 0;
        }
        int ratio = ((cellLimits[cell] + 1) << 12) / (trackLengths[cell] + animFrameCounts[track]);
        int length = (ratio * pos) >> 12;
        if (length > cellLimits[cell]) {
            length = cellLimits[cell];
        }
        return length;
    }

    /**
     * path[0] and path[count - 1] are headings compared against cellKinds, and path[1..count - 2]
     * are the cells crossed. Each cell is drawn as 3 by 3 dots on every second traced point.
     * Nothing is drawn for count 2 or less, or for the player's own route in mode 4 when the
     * player's segment colour matches the chosen car type.
     */
    private static void drawPath(int[] path, int count, int x, int y) {
        if (curKind != 4 || path != iconIndexes || carColorIndex[player.segment] != carTypeIds[carIndex]) {
            if (count > 0) {
                Graphics graphics = screenGraphics;
                int color = 16722014;
                if (path != iconIndexes) {
                    color = 889856;
                }
                graphics.setColor(color);
                int startTrim = 0;
                int endTrim = 0;
                // The player's route is trimmed at both ends: the start by the player's progress
                // on its first cell, mirrored when the player's heading runs against the cell, and
                // the end by the hover position on currentLevel2.
                if (path == iconIndexes) {
                    startTrim = computeBarLength(player.segment, trackIndex, player.progress);
                    if (player.heading != cellKinds[path[1]]) {
                        startTrim = cellLimits[path[1]] - startTrim;
                    }
                    if (startTrim < 0) {
                        startTrim = 0;
                    }
                    endTrim = computeBarLength(currentLevel2, trackIndex, hoverCol);
                    endTrim = cellLimits[path[count - 2]] - endTrim;
                    if (cellKinds[currentLevel2] == 3 || cellKinds[currentLevel2] == 0) {
                        endTrim = cellLimits[currentLevel2] - endTrim;
                    }
                }
                for (int seg = 1; seg < count - 1; seg++) {
                    int from = 0;
                    int to = cellLimits[path[seg]];
                    if (path == iconIndexes) {
                        // Entering the first cell against its direction sets the end to 0, so
                        // after the swap the drawn span runs from the cell start to the trim
                        // point. With cellLimits 20 and startTrim 5, a matching heading draws
                        // points 5, 7 and so on up to 19, and a mismatch draws 0, 2 and 4.
                        if (seg == 1) {
                            from += startTrim;
                            if (path[0] != cellKinds[path[1]] && count - 2 != 1) {
                                to = 0;
                            }
                        }
                        if (seg == count - 2) {
                            to -= endTrim;
                            if (path[count - 1] != cellKinds[path[count - 2]] && count - 2 != 1) {
                                from = cellLimits[path[seg]];
                            }
                        }
                    }
                    // XOR swap that orders from and to so the dot loop always walks upward.
                    if (from > to) {
                        from ^= to;
                        to = from ^ to;
                        from = from ^ to;
                    }
                    int step = 0 + from;
                    while (step < to) {
                        // Steps at or past the traced points fall back to the cell's origin point,
                        // which only exists for cells below animCount2.
                        if (step < cellLimits[path[seg]]) {
                            screenGraphics.fillRect((x + pathX2[path[seg]][step]) - 1, (y + pathY2[path[seg]][step]) - 1, 3, 3);
                        } else if (animCount2 > path[seg]) {
                            screenGraphics.fillRect((x + originX[path[seg]]) - 1, (y + originY[path[seg]]) - 1, 3, 3);
                        }
                        step += 2;
                    }
                }
            }
        }
    }

    private static void drawMinimap(boolean redraw) {
        int markerY;
        // The clip is the 65-pixel map window whose corner (5, 4) is also the offset drawPiece
        // adds.
        screenGraphics.setClip(5, 4, 65, 65);
        // The blink frame advances only while Car.aiDisabled is set and armorLevel is positive;
        // otherwise it is pinned to frame 0 and the timer is left alone.
        if (Car.aiDisabled && armorLevel > 0) {
            animTimerB -= scrollSpeed;
            if (animTimerB < 0) {
                minimapDirty = true & redraw;
                animFrame++;
                animFrame %= animFrameCount;
            }
        } else {
            animFrame = 0;
        }
        int progress = computeBarLength(player.segment, trackIndex, player.progress);
        // Against the cell's direction the point index counts from the far end; with cellLimits 20
        // and progress 5 it becomes 15. An index at or past the end uses the origin point of
        // trackIndex.
        if (player.heading != cellKinds[player.segment]) {
            progress = cellLimits[player.segment] - progress;
        }
        if (progress >= 0) {
            if (progress >= cellLimits[player.segment]) {
                scrollX = originX[trackIndex];
                markerY = originY[trackIndex];
            } else {
                scrollX = pathX2[player.segment][progress];
                markerY = pathY2[player.segment][progress];
            }
            scrollY = markerY;
            if (scrollX != lastRoundX || scrollY != lastRoundY) {
                lastRoundX = scrollX;
                lastRoundY = scrollY;
                minimapDirty = true & redraw;
            }
        }
        // Redraws only when dirty and a redraw was asked for. In demoMode it always redraws; in
        // screenState 72, only on map 0 in world 0 or world 1 below level 3; in any other state,
        // only on map 0 or below. minimapDirty is not cleared in the shown code.
        if (minimapDirty && redraw && ((screenState != 72 || ((cashIndex != 0 || (worldIndex <= 1 && (worldIndex != 1 || levelIndex < 3))) && cashIndex <= 0)) || demoMode)) {
            // Drawing the map at (37 - scrollX, 36 - scrollY) puts the marker's point at (37, 36),
            // the centre of the window.
            screenGraphics.drawImage(hudImage, 37 - scrollX, 36 - scrollY, 0);
            if (!demoMode) {
                // Uncover the fog tiles that the marker has come near.
                for (int col = 0; col < 6; col++) {
                    for (int row = 0; row < 6; row++) {
                        // A tile opens when the marker's point, 32 + scroll, lies in that tile's
                        // 50-pixel span that starts at col * 30. Spans overlap, so scrollX 40
                        // gives 72, which lies in both columns 1 (30 to 79) and 2 (60 to 109).
                        if (cellVisited[(cashIndex * 36) + (row * 6) + col] == 0 && (32 + scrollX) >= col * 30 && 32 + scrollX < (col * 30) + 50 && 32 + scrollY >= row * 30 && 32 + scrollY < (row * 30) + 50) {
                            cellVisited[(cashIndex * 36) + (row * 6) + col] = 1;
                        }
                        if (cellVisited[(cashIndex * 36) + (row * 6) + col] == 0) {
                            // The fog image sits 25 pixels up and left of its 30-pixel grid step,
                            // so neighbouring fog tiles overlap.
                            screenGraphics.drawImage(cursorImage, ((37 - scrollX) + (col * 30)) - 25, ((36 - scrollY) + (row * 30)) - 25, 0);
                        }
                    }
                }
            }
            if (screenState == 85) {
                if (curKind == 4) {
                    drawPath(altIconIndexes, altIconCount, 37 - scrollX, 36 - scrollY);
                }
                // The route is drawn unless the kind is 7 or the kind is 1 or 2 while routeHidden
                // is set; it also needs a target in currentLevel2 that is not 255 or negative.
                if (curKind != 7 && ((curKind != 1 && curKind != 2) || !routeHidden)) {
                    if (!(currentLevel2 == 255 || currentLevel2 < 0 || screenState == 73 || screenState == 72)) {
                        drawPath(iconIndexes, iconCount, 37 - scrollX, 36 - scrollY);
                    }
                }
                if (doAction) {
                    drawPiece(bonusCar);
                }
                if (curKind != 4) {
                    // The number of markers comes from the current world and level entry, and each
                    // index must exist in actorList.
                    for (int i = 0; i < pathPoints[cellIndex[worldIndex][levelIndex]]; i++) {
                        drawPiece(actorList[i]);
                    }
                }
                // The clip widens to 72 by 72 so the frame (font frame 0), the blink frame and the
                // motion frame at (36, 36) can draw outside the map window.
                screenGraphics.setClip(0, 0, 72, 72);
                Car.font.draw(screenGraphics, 0, 0, 0, 0);
                if (animFrameList[animFrame] != -1) {
                    Car.font.draw(screenGraphics, animFrameList[animFrame], 0, 0, 0);
                }
                // The target label or sprite is drawn only for a target in 0..99; kind 5 draws a
                // label, and kinds 1 and 4 (when the colours match) draw nothing.
                if (!(currentLevel2 == -1 || currentLevel2 >= 100 || currentLevel2 < 0 || screenState != 85)) {
                    if (curKind == 5) {
                        drawTileLabel(currentLevel2, hoverCol, player.difficulty);
                    } else if (curKind != 1 && (curKind != 4 || carColorIndex[player.segment] != carTypeIds[carIndex])) {
                        drawTileSprite(currentLevel2, hoverCol, 8, 8);
                    }
                }
                Car.font.draw(screenGraphics, classifyMotion(), 36, 36, 0);
            }
        }
        // The refill sits after all drawing so a frame advance and its redraw both happen in the
        // same call.
        if (animTimerB < 0) {
            animTimerB = 819;
        }
    }

    /**
     * Draws one marker at its cell position plus the window corner (5, 4). Kind 3 draws a blinking
     * triangle with font frame 7, kind 2 a 2 by 2 dot, and kind 1 font frame 8 or 9, only when
     * active and in screenState 85. Other kinds draw nothing.
     */
    private static void drawPiece(Car piece) {
        int frame;
        Sprite sprite;
        Graphics graphics;
        if (piece.kind == 3) {
            // Heading maps to a quarter-turn angle, wrapped into -1024..1024: heading 0 gives 3 *
            // 512 = 1536, which wraps to -512, and heading 1 gives 0.
            int angle = ((piece.heading + 3) % 4) * 512;
            if (angle > 1024) {
                angle = -1024 + (angle - 1024);
            }
            int color = 16777215;
            // The colour cycles through three values as animFrame advances, so the triangle blinks
            // in step with the minimap animation.
            if (animFrame % 3 == 1) {
                color = 16271440;
            } else if (animFrame % 3 == 2) {
                color = 4223224;
            }
            drawRotatedTriangle(5 + piece.cellX, 4 + piece.cellY, -1, angle, Car.flagBits, color);
            sprite = Car.font;
            graphics = screenGraphics;
            frame = 7;
        } else if (piece.kind == 2) {
            screenGraphics.setColor(1048560);
            screenGraphics.fillRect((5 + piece.cellX) - 1, (4 + piece.cellY) - 1, 2, 2);
            return;
        } else if (piece.kind != 1 || piece == null || !piece.active || screenState != 85) {
            return;
        } else {
            if (curKind == 1) {
                sprite = Car.font;
                graphics = screenGraphics;
                frame = 8;
            } else {
                sprite = Car.font;
                graphics = screenGraphics;
                frame = 9;
            }
        }
        sprite.draw(graphics, frame, 5 + piece.cellX, 4 + piece.cellY, 0);
    }

}
