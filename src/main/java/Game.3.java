/*
 * Holds the whole state of a level in static fields and fills them from packed binary resources
 * read through MathUtil, which keeps one resource open at a time, so each open, seek, read and
 * close must happen in order. loadLevelData parses one level record into many parallel arrays:
 * header values, colors, items, portal tables, sprite frames, color caches, markers, track
 * segments with packed curve and slope entries, and paths. advanceLoading is called repeatedly and
 * runs one stage per call, opening resources, resetting the race, and loading sprite, player
 * animation and clip data until it reports completion; unloadLevel undoes the sprite and clip
 * loading. The texture helpers precompute one-row images of many widths by stretching, mirroring
 * and fading a 64 by 16 texture, and setupPortals either requests or places the sprites named by
 * the portal tables.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    static final int[] overlaySprites = {25, 26, 27, 28, 29};
    static final int[] overlayExtras = {26, 27, 28, 29};
    static final int[] offsetTable;
    static final int[] sizeTable;
    static final int[] stepTable;
    static final int[][] patternTable;
    static int posX;
    static int posY;
    static int selectedSlot;
    static Image backdrop;
    static Image activeBackdrop;
    static int[] counters;
    static boolean running;
    static byte[] levelData;
    static boolean restarting;
    static boolean continuing;
    static int countdown;
    static int countdownTicks;
    static boolean resumePending;
    static int[] slotResults;
    static Animation[] animations;
    static int[] lineBuffer;
    static Animation[] playerAnimations;
    /**
     * Stage counter for advanceLoading: each call runs the case for the current value and then
     * increments it, except stage 18, which returns true and leaves it at 18.
     */
    static int loadingStage;
    static int loadingProgress;
    static int[] headerValues;
    static int[] texturePixels;
    static Image[] textures;
    static int bgColor;
    static int headerCount;
    static int widthCells;
    static int heightCells;
    static int backgroundColor;
    static int colorDark;
    static int colorTertiary;
    static int colorQuaternary;
    static int colorQuinary;
    static int fogStart;
    static int farDepth;
    static Image[][] textureStrips;
    static int colorA;
    static int colorAccentB;
    static int halfSpan;
    static int cellSize;
    static int colorA2;
    static int colorB;
    static int colorC;
    static int colorShade;
    /**
     * Lane count taken from bits 4 to 6 of one header byte, so it ranges 0 to 7; loadLevelData
     * divides by it.
     */
    static byte lanes;
    static int layerStride;
    static int layerOffset;
    static int activeLayers;
    static int layerMask;
    static int segmentCount;
    static byte[] segmentKind;
    static byte[] segmentStyle;
    static byte[] segmentLayout;
    static byte[] segmentTheme;
    static int[] segmentValues;
    static byte[] segmentEntryCounts;
    /**
     * Running totals of segmentEntryCounts: the index of each segment's first entry in
     * entryCurves, entrySlopes and entryLengths.
     */
    static short[] segmentEntryStarts;
    static byte[] entryCurves;
    static boolean[] segmentFlags;
    static byte[] entrySlopes;
    static byte[] entryLengths;
    static int defaultAnim;
    static boolean levelLoaded;
    static int pathCount;
    static byte[] pathLengths;
    static short[][] pathBounds;
    static short[][] pathXs;
    static short[][] pathYs;
    /**
     * Both arrays are dropped at the start of every advanceLoading call.
     */
    static int[] dD;
    static int[] dE;
    static int currentPathLength;
    static int currentPathHalf;
    static int pathSpan;
    static int currentPath;
    static int spriteCount;
    static byte[] byteTableE;
    static short[][] frameData2;
    static short[][] shortGridR;
    static int[] spriteIds;
    static int cacheHead;
    static int[] cornerWidths;
    static int[] cornerHeights;
    static int[][] colorTableA;
    static int[][] colorTableB;
    static int[][] colorTableC;
    static int[][] colorTableD;
    static byte[] spriteFlags;
    static byte[] stripeA;
    static byte[][] byteGridG;
    static byte[] stripeB;
    static int extraImageCount;
    static short[][] portalPairs;
    static short[][] portalTargets;
    static int[] intTableN;
    static int[] depthTable2;
    static int[] intTableP;
    static int markerCount;
    static byte[] markerTypes;
    static short[] markerValues;
    static boolean[][] entryFlags;
    static short[][] entryValues;
    static byte[][] entryTypes;
    static byte[][] pathFlags;
    static int bobOffset;
    static int itemKindA;
    static int itemKindB;
    static int itemKindC;
    static int itemKindD;
    static int itemEntryCount;
    static int[] intTableAE;
    static short[] itemXs;
    static short[] itemYs;
    static int colorHeaderA;
    static int colorHeaderB;
    static int colorHeaderC;
    static int colorHeaderD;
    static int accentColor;
    static int slopeScale;
    static int depthNum;
    static int depthDen;
    static int defaultFlags;
    static int altFlags;
    static int pointW;
    static int pointH;
    static int pointZ;
    static int pointDepth;
    static int firstPathY;
    /**
     * Indexed by sprite id; requestSprite sets an entry and bumps requestCount, which counts
     * calls, so requesting the same id twice counts it twice.
     */
    static boolean[] spriteRequests;
    static int requestCount;
    static int[] shadeColors;

    // Colors are stored as three bytes (r, g, b) and expanded to opaque ARGB.
    private static void loadLevelData(int level) {
        // Reads the level record field by field in one fixed order, so every read, including the
        // discarded ones, keeps later fields in step. Any exception on the way is caught below and
        // ends the load early, clearing levelLoaded, closing the resource and leaving the fields
        // read so far in place.
        try {
            // Opens the shared reader and positions it at this level's record; all reads below
            // come from it until closeResource near the end.
            MathUtil.openResource("/2");
            MathUtil.seek(level);
            headerValues = new int[7];
            headerValues[0] = MathUtil.readByte();
            headerValues[0x1] = MathUtil.readByte();
            bgColor = MathUtil.readByte();
            headerCount = MathUtil.readByte();
            widthCells = MathUtil.readByte();
            heightCells = MathUtil.readByte();
            backgroundColor = 0xff000000 | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xff) << 8) | (MathUtil.readByte() & 0xff);
            colorDark = 0xff000000 | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xff) << 8) | (MathUtil.readByte() & 0xff);
            colorTertiary = 0xff000000 | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xff) << 8) | (MathUtil.readByte() & 0xff);
            colorQuaternary = 0xff000000 | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xff) << 8) | (MathUtil.readByte() & 0xff);
            colorQuinary = 0xff000000 | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xff) << 8) | (MathUtil.readByte() & 0xff);
            fogStart = MathUtil.readShort();
            farDepth = MathUtil.readShort();
            headerValues[2] = MathUtil.readByte();
            headerValues[0x3] = MathUtil.readByte();
            headerValues[0x4] = MathUtil.readShort();
            headerValues[0x5] = MathUtil.readShort();
            headerValues[0x6] = MathUtil.readShort();
            // Values above 32767 are folded to 65535 minus the value, so 65535 becomes 0 and 65530
            // becomes 5; buildTexture later uses entries 5 and 6 as fade start and fade end.
            headerValues[0x5] = headerValues[0x5] > 32767 ? 65535 - headerValues[0x5] : headerValues[0x5];
            headerValues[0x6] = headerValues[0x6] > 32767 ? 65535 - headerValues[0x6] : headerValues[0x6];
            defaultFlags = MathUtil.readShort();
            altFlags = MathUtil.readShort();
            pointW = MathUtil.readShort();
            pointH = MathUtil.readShort();
            pointZ = MathUtil.readShort();
            pointDepth = MathUtil.readShort();
            colorA = 0xff000000 | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xff) << 8) | (MathUtil.readByte() & 0xff);
            colorAccentB = 0xff000000 | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xff) << 8) | (MathUtil.readByte() & 0xff);
            // These three bytes are read and dropped only to keep the stream aligned.
            MathUtil.readByte();
            MathUtil.readByte();
            MathUtil.readByte();
            halfSpan = MathUtil.readShort();
            cellSize = MathUtil.readShort();
            MathUtil.readShort();
            colorA2 = 0xff000000 | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xff) << 8) | (MathUtil.readByte() & 0xff);
            colorB = 0xff000000 | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xff) << 8) | (MathUtil.readByte() & 0xff);
            // Upper nibble holds the lane count, lower nibble a bit mask of active layers.
            byte packedLanes;
            // The mask 0x70 keeps only bits 4 to 6, so with the byte 0x35 lanes is 3 and layerMask
            // is 5.
            lanes = (byte) ((((packedLanes = (byte) MathUtil.readByte()) & 0x70) >> 4));
            layerMask = (byte) (packedLanes & 0xf);
            // Splits the full width 2*halfSpan into equal lanes centred on zero: halfSpan 300 and
            // 3 lanes give stride 200 and offset -300 + 100 = -200, so lane centres fall at -200,
            // 0 and 200. A zero lane count throws here and, through the catch, ends the load.
            layerStride = (halfSpan * 2) / lanes;
            layerOffset = (-(layerStride * lanes) / 2 + (layerStride / 2));
            // Counts the set bits of layerMask among the lowest lanes bits only: mask 5 (binary
            // 101) with 3 lanes gives 2.
            activeLayers = 0;
            for (int i = 0; i < lanes; i++) {
                if (((layerMask >> i & 1) == 1)) {
                    activeLayers++;
                }
            }
            colorC = 0xff000000 | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xff) << 8) | (MathUtil.readByte() & 0xff);
            colorC = -12303292;
            colorShade = 0xff000000 | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xff) << 8) | (MathUtil.readByte() & 0xff);
            defaultAnim = MathUtil.readByte();
            // 255 marks no default animation and is stored as -1.
            if (defaultAnim == 255) {
                defaultAnim = -1;
            }
            colorHeaderA = 0xff000000 | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xff) << 8) | (MathUtil.readByte() & 0xff);
            colorHeaderB = 0xff000000 | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xff) << 8) | (MathUtil.readByte() & 0xff);
            colorHeaderC = 0xff000000 | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xff) << 8) | (MathUtil.readByte() & 0xff);
            colorHeaderD = 0xff000000 | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xff) << 8) | (MathUtil.readByte() & 0xff);
            accentColor = 0xff000000 | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xff) << 8) | (MathUtil.readByte() & 0xff);
            depthDen = MathUtil.readShort();
            depthNum = MathUtil.readShort();
            slopeScale = MathUtil.readShort();
            MathUtil.readByte();
            MathUtil.readByte();
            MathUtil.readByte();
            MathUtil.readByte();
            MathUtil.readByte();
            MathUtil.readByte();
            bobOffset = MathUtil.readShort();
            itemKindA = MathUtil.readByte();
            itemKindB = MathUtil.readByte();
            itemKindC = MathUtil.readByte();
            itemKindD = MathUtil.readByte();
            itemEntryCount = MathUtil.readShort();
            // Each item entry is a color followed by two coordinates; with a zero count the three
            // arrays become null rather than empty.
            if (itemEntryCount != 0) {
                intTableAE = new int[itemEntryCount];
                itemXs = new short[itemEntryCount];
                itemYs = new short[itemEntryCount];
                for (int i = 0; i < itemEntryCount; i++) {
                    intTableAE[i] = 0xff000000 | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xff) << 8) | (MathUtil.readByte() & 0xff);
                    itemXs[i] = (short) MathUtil.readShort();
                    itemYs[i] = (short) MathUtil.readShort();
                }
            } else {
                itemYs = null;
                itemXs = null;
                intTableAE = null;
            }
            extraImageCount = MathUtil.readShort();
            // When the count is zero the portal tables are cleared; the other per-entry arrays are
            // not reallocated and keep whatever an earlier call left.
            if (extraImageCount > 0) {
                depthTable2 = new int[extraImageCount];
                intTableP = new int[extraImageCount];
                portalPairs = new short[extraImageCount][];
                portalTargets = new short[extraImageCount][];
                intTableN = new int[extraImageCount];
                for (int i = 0; i < extraImageCount; i++) {
                    // A byte value of 255 stands for "none".
                    int a;
                    int imgA = (a = MathUtil.readByte()) == 255 ? -1 : a;
                    int b;
                    int imgB = (b = MathUtil.readByte()) == 255 ? -1 : b;
                    int cId;
                    int imgC = (cId = MathUtil.readByte()) == 255 ? -1 : cId;
                    // Combines a short id as id*10 plus the sub index imgC; a missing imgC of -1
                    // with id 4 gives 39.
                    intTableN[i] = imgC + 10 * MathUtil.readShort();
                    int pfa;
                    int imgPfa = (pfa = MathUtil.readByte()) == 255 ? -1 : pfa;
                    int pfb;
                    int imgPfb = (pfb = MathUtil.readByte()) == 255 ? -1 : pfb;
                    // A pair is stored only when both ids are present; otherwise the slot stays
                    // null, which setupPortals checks before use.
                    if (imgA >= 0 && imgB >= 0) {
                        portalPairs[i] = new short[2];
                        portalPairs[i][0] = (short) imgA;
                        portalPairs[i][1] = (short) imgB;
                    }
                    // Targets follow the same both-present rule, and their third slot starts at
                    // zero.
                    if (imgPfa >= 0 && imgPfb >= 0) {
                        portalTargets[i] = new short[3];
                        portalTargets[i][0] = (short) imgPfa;
                        portalTargets[i][1] = (short) imgPfb;
                        portalTargets[i][2] = 0;
                    }
                    depthTable2[i] = MathUtil.readShort();
                    intTableP[i] = MathUtil.readShort();
                }
            } else {
                portalTargets = null;
                portalPairs = null;
            }
            spriteCount = MathUtil.readShort();
            if (spriteCount > 0) {
                byteTableE = new byte[spriteCount];
                frameData2 = new short[spriteCount][];
                shortGridR = new short[spriteCount][];
                spriteIds = new int[spriteCount];
                for (int i = 0; i < spriteCount; i++) {
                    int lo = MathUtil.readByte();
                    // The byte read first is the low part: lo 3 and a short of 12 give 123.
                    spriteIds[i] = (MathUtil.readShort() * 10) + lo;
                    int aCount;
                    // A zero count leaves shortGridR[i] null; otherwise aCount pairs of shorts are
                    // read.
                    if ((aCount = MathUtil.readByte()) > 0) {
                        shortGridR[i] = new short[aCount * 2];
                        for (int j = 0; j < shortGridR[i].length; j++) {
                            shortGridR[i][j] = (short) MathUtil.readShort();
                        }
                    }
                    byteTableE[i] = (byte) MathUtil.readByte();
                    // Each frame element takes 11 shorts; unknown element types are skipped.
                    frameData2[i] = new short[byteTableE[i] * 11];
                    // Slot 0 holds the type. Type 0 reads three bytes into slots 2 to 4; types 1
                    // and 3 read seven shorts and type 2 ten, filling slots in file order
                    // 2,4,3,5,7,6, then 8,10,9 for type 2, and 1 last. An unrecognised type reads
                    // nothing more and leaves its eleven slots zero, so slot 0 then reads as type
                    // 0.
                    for (int j = 0; j < byteTableE[i]; j++) {
                        byte etype;
                        if ((etype = (byte) MathUtil.readByte()) == 0) {
                            frameData2[i][(j * 11) + 0] = etype;
                            frameData2[i][(j * 11) + 2] = (short) MathUtil.readByte();
                            frameData2[i][(j * 11) + 3] = (short) MathUtil.readByte();
                            frameData2[i][(j * 11) + 4] = (short) MathUtil.readByte();
                        } else if (etype == 1 || etype == 3) {
                            frameData2[i][(j * 11) + 0] = etype;
                            frameData2[i][(j * 11) + 2] = (short) MathUtil.readShort();
                            frameData2[i][(j * 11) + 4] = (short) MathUtil.readShort();
                            frameData2[i][(j * 11) + 3] = (short) MathUtil.readShort();
                            frameData2[i][(j * 11) + 5] = (short) MathUtil.readShort();
                            frameData2[i][(j * 11) + 7] = (short) MathUtil.readShort();
                            frameData2[i][(j * 11) + 6] = (short) MathUtil.readShort();
                            frameData2[i][(j * 11) + 1] = (short) MathUtil.readShort();
                        } else if (etype == 2) {
                            frameData2[i][(j * 11) + 0] = etype;
                            frameData2[i][(j * 11) + 2] = (short) MathUtil.readShort();
                            frameData2[i][(j * 11) + 4] = (short) MathUtil.readShort();
                            frameData2[i][(j * 11) + 3] = (short) MathUtil.readShort();
                            frameData2[i][(j * 11) + 5] = (short) MathUtil.readShort();
                            frameData2[i][(j * 11) + 7] = (short) MathUtil.readShort();
                            frameData2[i][(j * 11) + 6] = (short) MathUtil.readShort();
                            frameData2[i][(j * 11) + 8] = (short) MathUtil.readShort();
                            frameData2[i][(j * 11) + 10] = (short) MathUtil.readShort();
                            frameData2[i][(j * 11) + 9] = (short) MathUtil.readShort();
                            frameData2[i][(j * 11) + 1] = (short) MathUtil.readShort();
                        }
                    }
                }
            }
            cacheHead = MathUtil.readShort();
            // Each entry reads two shorts, four pairs of colors and five bytes; a zero count keeps
            // the previous arrays.
            if (cacheHead > 0) {
                cornerWidths = new int[cacheHead];
                cornerHeights = new int[cacheHead];
                colorTableA = new int[cacheHead][2];
                colorTableB = new int[cacheHead][2];
                colorTableC = new int[cacheHead][2];
                colorTableD = new int[cacheHead][2];
                spriteFlags = new byte[cacheHead];
                stripeA = new byte[cacheHead];
                byteGridG = new byte[cacheHead][2];
                stripeB = new byte[cacheHead];
                for (int i = 0; i < cacheHead; i++) {
                    cornerWidths[i] = MathUtil.readShort();
                    cornerHeights[i] = MathUtil.readShort();
                    for (int j = 0; j < 2; j++) {
                        colorTableA[i][j] = 0xff000000 | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xff) << 8) | (MathUtil.readByte() & 0xff);
                    }
                    for (int j = 0; j < 2; j++) {
                        colorTableB[i][j] = 0xff000000 | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xff) << 8) | (MathUtil.readByte() & 0xff);
                    }
                    for (int j = 0; j < 2; j++) {
                        colorTableC[i][j] = 0xff000000 | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xff) << 8) | (MathUtil.readByte() & 0xff);
                    }
                    for (int j = 0; j < 2; j++) {
                        colorTableD[i][j] = 0xff000000 | (MathUtil.readByte() << 16) | ((MathUtil.readByte() & 0xff) << 8) | (MathUtil.readByte() & 0xff);
                    }
                    spriteFlags[i] = (byte) MathUtil.readByte();
                    stripeA[i] = (byte) MathUtil.readByte();
                    byteGridG[i][0] = (byte) MathUtil.readByte();
                    byteGridG[i][1] = (byte) MathUtil.readByte();
                    stripeB[i] = (byte) MathUtil.readByte();
                }
            }
            markerCount = MathUtil.readShort();
            if (markerCount > 0) {
                // Two spare slots beyond markerCount are allocated and left zero.
                markerTypes = new byte[markerCount + 2];
                markerValues = new short[markerCount + 2];
                for (int i = 0; i < markerCount; i++) {
                    markerTypes[i] = (byte) MathUtil.readByte();
                    markerValues[i] = (short) MathUtil.readShort();
                }
            }
            // Four two-int points are allocated fresh on every load, before the segment data is
            // read.
            Car.cornerPoints = new int[4][];
            for (int i = 0; i < 4; i++) {
                Car.cornerPoints[i] = new int[2];
            }
            segmentCount = MathUtil.readShort();
            segmentValues = new int[segmentCount];
            segmentEntryCounts = new byte[segmentCount];
            segmentEntryStarts = new short[segmentCount];
            segmentFlags = new boolean[segmentCount];
            segmentKind = new byte[segmentCount];
            segmentStyle = new byte[segmentCount];
            segmentLayout = new byte[segmentCount];
            segmentTheme = new byte[segmentCount];
            entryValues = new short[segmentCount][];
            entryFlags = new boolean[segmentCount][];
            entryTypes = new byte[segmentCount][];
            int[][] segmentScratch = new int[segmentCount][];
            short entryTotal = 0;
            // All segment counts come first in the stream, and their running total gives each
            // start index: counts 3, 2 and 4 give starts 0, 3 and 5 and an entry total of 9.
            for (int i = 0; i < segmentCount; i++) {
                segmentEntryStarts[i] = entryTotal;
                entryTotal += segmentEntryCounts[i] = (byte) MathUtil.readByte();
                segmentScratch[i] = new int[segmentEntryCounts[i]];
            }
            entryCurves = new byte[entryTotal];
            entrySlopes = new byte[entryTotal];
            entryLengths = new byte[entryTotal];
            // Per-segment records then follow in the same segment order: value, four style bytes,
            // then the packed entries, entry values, entry flags and entry types, each block as
            // long as that segment's count.
            for (int i = 0; i < segmentCount; i++) {
                segmentValues[i] = MathUtil.readShort();
                segmentKind[i] = (byte) MathUtil.readByte();
                segmentStyle[i] = (byte) MathUtil.readByte();
                segmentLayout[i] = (byte) MathUtil.readByte();
                segmentTheme[i] = (byte) MathUtil.readByte();
                for (int j = 0; j < segmentEntryCounts[i]; j++) {
                    // Packed entry: 5-bit signed curve, 5-bit signed slope, 6-bit length.
                    int packed = MathUtil.readShort();
                    // Bits 11 to 15 hold the curve and bits 6 to 10 the slope, each folded to
                    // -16..15. Scaling by 2048/360 with truncation toward zero turns curve -3 into
                    // -6144/360 = -17 and curve 15 into 85, so the results fit a byte.
                    int curve = packed >> 11 & 0x1f;
                    if (curve > 15) {
                        curve -= 32;
                    }
                    entryCurves[segmentEntryStarts[i] + j] = (byte) ((curve << 11) / 360);
                    int slope = packed >> 6 & 0x1f;
                    if (slope > 15) {
                        slope -= 32;
                    }
                    entrySlopes[segmentEntryStarts[i] + j] = (byte) ((slope << 11) / 360);
                    // The low six bits give the length, 0 to 63.
                    entryLengths[segmentEntryStarts[i] + j] = (byte) (packed & 0x3f);
                }
                entryValues[i] = new short[segmentEntryCounts[i]];
                entryFlags[i] = new boolean[segmentEntryCounts[i]];
                for (int j = 0; j < segmentEntryCounts[i]; j++) {
                    entryValues[i][j] = (short) MathUtil.readShort();
                }
                for (int j = 0; j < segmentEntryCounts[i]; j++) {
                    // Only a byte of exactly 1 counts as set.
                    entryFlags[i][j] = MathUtil.readByte() == 1;
                }
                entryTypes[i] = new byte[segmentEntryCounts[i]];
                for (int j = 0; j < segmentEntryCounts[i]; j++) {
                    entryTypes[i][j] = (byte) MathUtil.readByte();
                }
            }
            pathCount = MathUtil.readShort();
            pathLengths = new byte[pathCount];
            pathBounds = new short[pathCount][4];
            pathXs = new short[pathCount][];
            pathYs = new short[pathCount][];
            pathFlags = new byte[pathCount][];
            firstPathY = 0;
            for (int i = 0; i < pathCount; i++) {
                // Each path holds 2*length points, read as all X values, then all Y values, then
                // one flag byte per point.
                pathLengths[i] = (byte) MathUtil.readShort();
                pathBounds[i][0] = (short) MathUtil.readByte();
                pathBounds[i][1] = (short) MathUtil.readByte();
                pathBounds[i][2] = (short) MathUtil.readByte();
                pathBounds[i][3] = (short) MathUtil.readByte();
                pathXs[i] = new short[pathLengths[i] * 2];
                pathYs[i] = new short[pathLengths[i] * 2];
                pathFlags[i] = new byte[pathLengths[i] * 2];
                for (int j = 0; j < pathLengths[i] * 2; j++) {
                    pathXs[i][j] = (short) MathUtil.readShort();
                }
                for (int j = 0; j < pathLengths[i] * 2; j++) {
                    pathYs[i][j] = (short) MathUtil.readShort();
                    // Records the first nonzero Y of path 0; if every Y there is zero, firstPathY
                    // stays 0.
                    if (i == 0 && firstPathY == 0 && pathYs[i][j] != 0) {
                        firstPathY = pathYs[i][j];
                    }
                }
                for (int j = 0; j < pathLengths[i] * 2; j++) {
                    pathFlags[i][j] = (byte) MathUtil.readByte();
                }
            }
            // Starts on path 0: a length of 10 gives a half of 5 and, with halfSpan 300, a
            // pathSpan of 1500. With pathCount 0 this index throws and the catch ends the load
            // before levelLoaded is set.
            currentPath = 0;
            currentPathLength = pathLengths[currentPath];
            currentPathHalf = currentPathLength >> 1;
            pathSpan = halfSpan * currentPathHalf;
            // levelLoaded is set only after the whole record has been read and the resource
            // closed.
            MathUtil.closeResource();
            levelLoaded = true;
        } catch (Exception e) {
            levelLoaded = false;
            try {
                MathUtil.closeResource();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * With load false, this only registers requests for each pair's first id and its target id.
     * With load true, it places sprite 22+i for each pair, then releases the pair's first sprite
     * and builds frame 0 of the target's animation when its source is present. Null pairs are
     * skipped in the first pass; the second pass reads portalTargets at every index, which matches
     * because both arrays are allocated with the same length.
     */
    private static void setupPortals(boolean load) {
        if (portalPairs != null) {
            for (int i = 0; i < portalPairs.length; i++) {
                if (portalPairs[i] != null) {
                    short first = portalPairs[i][0];
                    short second = portalPairs[i][1];
                    if (load) {
                        placeSprite(22 + i, first, second, -1, -1, 5);
                    } else {
                        requestSprite(first);
                    }
                    short target;
                    if (portalTargets[i] != null && (target = portalTargets[i][0]) >= 0 && !load) {
                        requestSprite(target);
                    }
                }
            }
        }
        if (load && portalPairs != null) {
            for (int i = 0; i < portalPairs.length; i++) {
                if (portalPairs[i] != null) {
                    releaseSprite(portalPairs[i][0]);
                }
                Animation anim;
                if (portalTargets[i] != null && (anim = animations[portalTargets[i][0]]).source != null) {
                    anim.buildFrame(0, 0, -1, -1);
                    anim.finish();
                }
            }
        }
        System.gc();
    }

    /**
     * Reads the texture as the 16 rows of 64 pixels that renderStrip expects, then clears the
     * image, so a second call for the same index has no image to read. Strips are built from the
     * pixel array alone, so the image is collected first. Fade color, fade range and depth scale
     * come from the level header.
     */
    private static void buildTexture(int index) throws Exception {
        readPixels(textures[index], texturePixels, 0, 64, 0, 0, 64, 16);
        textures[index] = null;
        System.gc();
        buildStrips(texturePixels, textureStrips[index], 22, 410, colorQuaternary, headerValues[5], headerValues[6], headerValues[4]);
    }

    // Builds one-pixel-high images of growing width, fading to fadeColor below fadeEnd.
    private static void buildStrips(int[] pixels, Image[] strips, int minWidth, int maxWidth, int fadeColor, int fadeStart, int fadeEnd, int scale) {
        // Makes one strip per width from minWidth to maxWidth in steps of 4; 22 to 410 gives
        // (410-22)/4+1 = 98 strips, so the array needs that many slots. Widths at or above fadeEnd
        // keep fade 0, which blendColor treats as no tint.
        int index = 0;
        for (int width = minWidth; width <= maxWidth; width += 4) {
            int fade = 0;
            int color = 0;
            if (width < fadeEnd) {
                // Shift binds looser than minus, so this is
                // (fadeEnd-width)*256/(fadeEnd-fadeStart): fadeStart 100, fadeEnd 200 and width
                // 150 give 128, a half tint. Widths below fadeStart give more than 256, which
                // blendColor turns into the plain fade color. fadeEnd equal to fadeStart would
                // divide by zero.
                fade = (fadeEnd - width << 8) / (fadeEnd - fadeStart);
                color = fadeColor;
            }
            // Picks the texture row from the width: width 100 gives 2560, and with scale 300 that
            // is 2560*15/300 = 128, so row 128 % 16 = 0. scale must be nonzero.
            int distance = 256000 / width;
            int scaled = distance * 15 / scale;
            int row = scaled % 16;
            renderStrip(pixels, lineBuffer, width, row, 1, color, fade);
            strips[index++] = Image.createRGBImage(lineBuffer, width, 1, false);
        }
    }

    // Stretches rows of a 64-pixel-wide texture to the given width, mirrored around the centre.
    private static void renderStrip(int[] source, int[] target, int width, int startRow, int rows, int fadeColor, int fade) {
        // Source position is fixed point with 8 fractional bits: step is 32768/width, so the
        // width/2 columns cover about 16384, that is 64 source pixels. Width 128 gives step 256,
        // exactly one pixel per column. Rows past 15 wrap back to the top.
        int step = 32768 / width;
        for (int row = 0; row < rows; row++) {
            int sourceRow = startRow + row;
            while (sourceRow >= 16) {
                sourceRow -= 16;
            }
            int position = 64 * sourceRow << 8;
            int base = row * width;
            // Only the left half is computed and mirrored to the right; with an odd width the
            // middle column is never written, but buildStrips always passes even widths.
            for (int x = 0; x < width >> 1; x++) {
                int color = source[position >> 8];
                // Blends toward the next pixel by the fraction in the low 8 bits, except at the
                // last pixel of a row, so a row never reads into the next one.
                if (((position >> 8) + 1) % 64 != 0) {
                    color = blendColor(source[(position >> 8) + 1], color, position & 0xff);
                }
                // With fade 0 the texel passes through unchanged.
                int shaded = blendColor(fadeColor, color, fade);
                target[base + x] = shaded;
                target[base + (width - x - 1)] = shaded;
                position += step;
            }
        }
    }

    // Mixes two colors by weight (0..256 toward the first); the result is opaque.
    private static int blendColor(int first, int second, int weight) {
        // Works per channel as the mask moves from red down to blue; both input alphas are ignored
        // and the result alpha is full. The red product can pass 2^31, but the sum stays under
        // 2^32 and masking after the shift removes the sign bits. Weight 128 between white and
        // black gives 255*128>>8 = 127 per channel.
        int mask = 16711680;
        int result = -16777216;
        if (weight <= 0) {
            return second;
        }
        if (weight >= 256) {
            return first;
        }
        for (; mask > 0; mask >>= 8) {
            result |= (first & mask) * weight + (second & mask) * (256 - weight) >> 8 & mask;
        }
        return result;
    }

    private static void requestSprite(int id) {
        requestCount++;
        spriteRequests[id] = true;
    }

    /**
     * Loads the data for id and, when build is set, builds every frame at the same position before
     * finish; with build false the animation is returned unbuilt.
     */
    private static Animation loadAnimation(int id, boolean build, int x, int y) throws Exception {
        Animation anim = new Animation();
        anim.load(MathUtil.loadData(id), 0, x, y);
        if (build) {
            for (int i = 0; i < anim.frameCount; i++) {
                anim.buildFrame(i, x, y, -1);
            }
            anim.finish();
        }
        return anim;
    }

    /**
     * Stores into animations[id], replacing any earlier entry, with x 0 and y -1.
     */
    private static void loadSprite(int id, boolean build) throws Exception {
        animations[id] = loadAnimation(id, build, 0, -1);
    }

    private static void releaseSprite(int id) {
        animations[id] = null;
    }

    // Runs one loading stage per call; returns true once all stages are done.
    private static boolean advanceLoading() throws Exception {
        // Stages 0, 10 and 13 have no case and only advance. Resources opened in one stage stay
        // open across later calls: /5 from stage 4 to 6 and /6 from stage 7 to 14, so the stages
        // in between read from them and must keep this order.
        dD = null;
        dE = null;
        System.gc();
        switch (loadingStage) {
            case 1:
                {
                    MathUtil.openResource("/4");
                    // Stage 1 loads a record for the selected slot from its own resource and
                    // closes it in the same call.
                    MathUtil.loadRecord(0, selectedSlot);
                    MathUtil.closeResource();
                    break;
                }
            case 2:
                for (int i = 0; i < counters.length; i++) {
                    counters[i] = 0;
                }
                break;
            case 3:
                // A pending resume calls resetRace(false) only and clears the flag; continuing
                // without a restart calls resetRace(true) only; every other case calls both, true
                // first.
                if (resumePending) {
                    resumePending = false;
                    resetRace(false);
                } else if (!restarting && continuing) {
                    resetRace(true);
                } else {
                    resetRace(true);
                    resetRace(false);
                }
                // The restart flag is cleared and the countdown starts from 10 with its tick
                // counter at zero.
                restarting = false;
                countdown = 10;
                countdownTicks = 0;
                break;
            case 4:
                {
                    MathUtil.openResource("/5");
                    break;
                }
            case 5:
                if (backdrop == null) {
                    backdrop = MathUtil.loadImage(4);
                }
                if (activeBackdrop == null) {
                    activeBackdrop = backdrop;
                    // Fills 50 shade entries with one constant when the array is missing or has
                    // another length; an existing 50-entry array is kept as is.
                    if (shadeColors == null || shadeColors.length != 50) {
                        shadeColors = new int[50];
                        for (int i = 0; i < 50; i++) {
                            shadeColors[i] = 587202560;
                        }
                    }
                }
                System.gc();
                break;
            case 6:
                MathUtil.closeResource();
                break;
            case 7:
                {
                    MathUtil.openResource("/6");
                    break;
                }
            case 8:
                // The old animation is dropped and collected before loadPlayerAnimation, and the
                // lines after it use playerAnimations[1], so that call must fill slot 1. Only
                // frames 0 and 1 are built.
                loadSprite(2, true);
                playerAnimations[1] = null;
                System.gc();
                loadPlayerAnimation(0, 1);
                playerAnimations[1].buildFrame(0, 0, -1, -1);
                playerAnimations[1].buildFrame(1, 0, -1, -1);
                playerAnimations[1].finish();
                break;
            case 9:
                // Same steps for slot 0, loaded with arguments 1 and 0.
                playerAnimations[0] = null;
                System.gc();
                loadPlayerAnimation(1, 0);
                playerAnimations[0].buildFrame(0, 0, -1, -1);
                playerAnimations[0].buildFrame(1, 0, -1, -1);
                playerAnimations[0].finish();
                break;
            case 11:
                loadingProgress = 0;
                break;
            case 12:
                loadSprite(24, true);
                break;
            case 14:
                MathUtil.closeResource();
                break;
            case 15:
                slotResults = new int[8];
                break;
            case 16:
                {
                    MathUtil.openResource("/7");
                    MathUtil.loadClip(0);
                    MathUtil.loadClip(4);
                    MathUtil.loadClip(5);
                    MathUtil.closeResource();
                    break;
                }
            case 17:
                // Clip 0 starts before finishLoading; unloadLevel later stops, closes and unloads
                // it.
                MathUtil.playClip(0, 0);
                finishLoading();
                break;
            case 18:
                // Returns without incrementing, so further calls keep returning true until
                // loadingStage is changed.
                return true;
            default:
                break;
        }
        loadingStage++;
        return false;
    }

    /**
     * Releases sprite slots 0 to 27 except 25, zeroes the counters, stops, closes and unloads clip
     * 0, and unloads clips 4 and 5, the three clips stage 16 loaded; levelData is cleared last.
     */
    private static void unloadLevel() throws Exception {
        for (int i = 0; i < 28; i++) {
            if (i != 25) {
                releaseSprite(i);
            }
        }
        for (int i = 0; i < counters.length; i++) {
            counters[i] = 0;
        }
        MathUtil.stopClip(0);
        MathUtil.closeClip(0);
        MathUtil.unloadClip(0);
        MathUtil.unloadClip(4);
        MathUtil.unloadClip(5);
        MathUtil.shutdown();
        levelData = null;
    }
}
