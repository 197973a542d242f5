import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int screenState;
    public static int[] keyStates;
    public static int keyPressed;
    public static int tickCount;
    public static int menuIndex;
    public static int menuOffset;
    public static int scrollX;
    public static int scrollY;
    public static int scoreValue;
    public static int timerValue;
    public static int lapCount;
    public static final int[][] directionOffsets;
    public static Graphics graphics;
    public static int cursorX;
    public static int cursorY;
    public static String message;
    public static int currentLevel;
    public static Animation[] sprites;
    public static Image backgroundImage;
    public static int nodeCount;
    public static byte[] tileTypes;
    public static byte[] tileRotations;
    public static byte[] tileColumns;
    public static byte[] tileRows;
    public static byte[] tileFlags;
    public static byte[] tileHeights;
    public static short[] tileIds;
    public static byte[] animFrames;
    public static boolean[] animVisible;
    public static byte[] animX;
    public static byte[] animY;
    public static int animCount;
    public static byte[] animLength;
    public static short[][] animSequences;
    public static int currentTile;
    public static int missionCount;
    public static int[] missionIds;
    public static int[] heightTable;
    public static int[] stageWidths;
    public static int[] stageHeights;
    public static int[] dxTable;
    public static int[] dyTable;
    public static int[] angleTable;
    public static short[][] mapCells;
    public static int[] costTable;
    public static byte[] doorState2;
    public static byte[] inputBufB;
    public static int outputLen;
    public static byte[] mapSteps;
    public static byte[][] chunkTable;
    public static byte[] chunkA;
    public static byte[] chunkB;
    public static byte[] cellTypes;
    public static int[] offsetTable;
    public static byte[] chunkD;
    public static byte[] chunkE;
    public static int[] cellLimits;
    public static byte[] chunkF;
    public static byte[] chunkG;
    public static byte[] chunkH;
    public static byte[] chunkI;
    public static byte[] chunkJ;
    public static int[] indexA;
    public static int[] indexB;
    public static byte[] nameLens;
    public static byte[] frameCounts;
    public static byte[][] hitPoints;
    public static byte[][] frameIndexA;
    public static byte[][] frameIndexB;
    public static byte[] spriteSizes;
    public static boolean[] hitFlagsArr;
    public static short[] spriteDelays;
    public static int pathCount;
    public static int[] bodyFlags;
    public static int[] neighborColumns;
    public static int[] neighborRows;
    public static int[] pathEndY;
    public static int[] pathSpeeds;
    public static int[] neighborSpeed;
    public static int[] neighborAngle;
    public static int[] neighborKind;
    public static byte[] neighborMode;
    public static boolean[] enabledFlags;
    public static int[] lookupTable;
    public static int sectionCount;
    public static byte[] bufE;
    public static byte[] bufF;
    public static byte[] bufG;
    public static byte[] bufH;
    public static byte[][] cacheA;
    public static byte[][] cacheB;
    public static byte[][] cacheC;
    public static byte[][] cacheD;
    public static int[][] levelGrid;
    public static int cursorId;
    public static int cursorIndex;
    public static int cursorRow;
    public static int cursorCol;
    public static int gameMode;
    public static int bitRate;
    public static int[] pathBuffer;
    public static byte[] mapData;
    public static int[] colorTable;
    public static int bufferWidth;
    public static int mapHeight;
    public static byte[] mapBytes;
    public static byte[] baseX;
    public static byte[] baseY;
    public static byte[][] cacheE;
    public static byte[][] cacheF;
    public static byte[] pathLengths;
    public static byte[] facingDirs;
    public static int regionCount;
    public static byte[] tagO;
    public static byte[] settledFlags;
    public static byte[] trackFlags;
    public static short[][][] trackPoints;
    public static int[] markerIds;
    public static int[][] markerTable;
    public static byte[] markerX;
    public static byte[] markerY;
    public static byte[] markerTypes;
    public static byte[][] markerData;
    public static byte[] itemX;
    public static byte[] itemY;
    public static byte[] itemTypes;
    public static short[][] routeX;
    public static short[][] routeY;
    public static int[] routeLengths;
    public static int[] routeStarts;
    public static int[] routeEnds;
    public static byte[] routeFlags;
    public static short[] routeCosts;
    public static short[][] routeLinks;
    public static byte[][] routeData;
    public static byte[][] animData;
    public static int[] raceTimes;
    public static int[] raceScores;
    public static int[] raceRanks;
    public static int[] lapTimes;
    public static int[] bestTimes;
    public static int[] checkpointX;
    public static int[] checkpointY;
    public static int[] checkpointTypes;
    public static int[] bonusX;
    public static int[] bonusY;
    public static int[] bonusTypes;
    public static short[] eventCodes;
    public static Entity[][] entityGroups;
    public static int[] spawnX;
    public static int[] spawnY;
    public static int[] spawnTypes;
    public static int[] spawnTimers;
    public static short[] waypointX;
    public static short[] waypointY;
    public static Entity player;
    public static Entity[] rivals;
    public static Entity[] helpers;
    public static Entity target;
    public static Entity[] traffic;
    public static int[] screenX;
    public static int[] hitTableB;
    public static int[] hitTableC;
    public static int[] hitTableD;
    public static int[][] directionsA;
    public static int[][] directionsB;
    public static int[][] actionTable;
    public static Entity selectedEntity;
    public static Animation font;
    public static int bonusItem;

    private static void releaseResources() {
        mapBytes = null;
        animData = null;
        animLength = null;
        animSequences = null;
        baseX = null;
        baseY = null;
        cacheE = null;
        cacheF = null;
        pathLengths = null;
        facingDirs = null;
        clearScene();
        clearSlots(3, 5);
        missionIds = null;
        heightTable = null;
        stageWidths = null;
        stageHeights = null;
        dxTable = null;
        dyTable = null;
        angleTable = null;
        mapCells = null;
        costTable = null;
        doorState2 = null;
        inputBufB = null;
        chunkTable = null;
        mapSteps = null;
        chunkA = null;
        chunkB = null;
        spriteDelays = null;
        cellTypes = null;
        offsetTable = null;
        chunkD = null;
        chunkF = null;
        cellLimits = null;
        chunkE = null;
        chunkG = null;
        chunkH = null;
        chunkI = null;
        chunkJ = null;
        indexA = null;
        indexB = null;
        frameCounts = null;
        hitPoints = null;
        hitFlagsArr = null;
        spriteSizes = null;
        bodyFlags = null;
        neighborColumns = null;
        neighborRows = null;
        pathEndY = null;
        pathSpeeds = null;
        neighborKind = null;
        neighborMode = null;
        enabledFlags = null;
        neighborSpeed = null;
        neighborAngle = null;
        lookupTable = null;
        raceTimes = null;
        raceScores = null;
        raceRanks = null;
        lapTimes = null;
        bestTimes = null;
        checkpointX = null;
        checkpointY = null;
        checkpointTypes = null;
        bonusX = null;
        bonusY = null;
        bonusTypes = null;
        eventCodes = null;
        if (entityGroups != null) {
            for (int i = 0; i < entityGroups.length; i++) {
                entityGroups[i] = null;
            }
            entityGroups = null;
        }
        spawnX = null;
        spawnY = null;
        spawnTypes = null;
        backgroundImage = null;
        animFrames = null;
        animX = null;
        animY = null;
        spawnTimers = null;
        waypointX = null;
        waypointY = null;
        routeStarts = null;
        routeEnds = null;
        if (routeX != null) {
            for (int i = 0; i < routeX.length; i++) {
                routeX[i] = null;
            }
            routeX = null;
        }
        if (routeY != null) {
            for (int i = 0; i < routeY.length; i++) {
                routeY[i] = null;
            }
            routeY = null;
        }
        routeLengths = null;
        routeFlags = null;
        routeCosts = null;
        routeLinks = null;
        routeData = null;
        trackFlags = null;
        if (trackPoints != null) {
            for (int i = 0; i < trackPoints.length; i++) {
                if (trackPoints[i] != null) {
                    for (int j = 0; j < trackPoints[i].length; j++) {
                        trackPoints[i][j] = null;
                    }
                    trackPoints[i] = null;
                }
            }
            trackPoints = null;
        }
        Entity.sharedFrames = null;
        if (player != null) {
            player.release();
            player = null;
        }
        if (target != null) {
            target.release();
            target = null;
        }
        if (rivals != null) {
            for (int i = 0; i < 2; i++) {
                if (rivals[i] != null) {
                    rivals[i].release();
                    rivals[i] = null;
                }
            }
            rivals = null;
        }
        if (helpers != null) {
            for (int i = 0; i < 2; i++) {
                if (helpers[i] != null) {
                    helpers[i].release();
                    helpers[i] = null;
                }
            }
            helpers = null;
        }
        if (traffic != null) {
            for (int i = 0; i < traffic.length; i++) {
                if (traffic[i] != null) {
                    traffic[i].release();
                    traffic[i] = null;
                }
            }
            traffic = null;
        }
        if (Entity.frameOffsets != null) {
            for (int i = 0; i < Entity.frameOffsets.length; i++) {
                Entity.frameOffsets[i] = null;
            }
            Entity.frameOffsets = null;
        }
        clearEffects();
        markerIds = null;
        markerX = null;
        markerTable = null;
        markerY = null;
        markerTypes = null;
        markerData = null;
        itemX = null;
        itemY = null;
        itemTypes = null;
        bufE = null;
        bufF = null;
        bufG = null;
        bufH = null;
        cacheA = null;
        cacheB = null;
        cacheC = null;
        cacheD = null;
        tileTypes = null;
        tileRotations = null;
        tileColumns = null;
        tileRows = null;
        tileFlags = null;
        tileHeights = null;
        tileIds = null;
        animVisible = null;
        nameLens = null;
        frameIndexA = null;
        frameIndexB = null;
        levelGrid = null;
        screenX = null;
        hitTableB = null;
        hitTableC = null;
        hitTableD = null;
        directionsA = null;
        directionsB = null;
        actionTable = null;
        colorTable = null;
        selectedEntity = null;
        Entity.frameData = null;
    }

    private static void drawLoadingBar(int y, int total, int done) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        graphics.setColor(4737096);
        graphics.fillRect(39, y, 50, 2);
        graphics.setColor(16711680);
        graphics.fillRect(39, y, done * 50 / total, 2);
        font.palette = 0;
        drawString(message, 64, y - 1 - 2, Graphics.HCENTER | Graphics.BOTTOM);
    }

    private static void loadSprite(int index, boolean prepareFrames) {
        Animation animation;
        (animation = new Animation()).load(containsItem(index), 0);
        if (prepareFrames) {
            for (int frame = 0; frame < animation.frameCount; frame++) {
                animation.prepareFrame(frame, 0, -1, -1);
            }
            animation.finishLoading();
        }

        sprites[index] = animation;
    }

    private static void loadLevelData() {
        openResource("/0");
        if (currentLevel == 0) {
            seekToEntry(1);
            bonusItem = 4;
        } else {
            seekToEntry(2);
            bonusItem = 5;
        }

        missionCount = readUnsignedByte();
        missionIds = new int[missionCount];
        heightTable = new int[missionCount];
        stageWidths = new int[missionCount];
        stageHeights = new int[missionCount];
        dxTable = new int[missionCount];
        dyTable = new int[missionCount];
        angleTable = new int[missionCount];
        mapCells = new short[missionCount][];
        costTable = new int[missionCount];
        doorState2 = new byte[missionCount];
        inputBufB = new byte[missionCount];

        int i;
        int j;
        for (i = 0; i < missionCount; i++) {
            missionIds[i] = readUnsignedByte();
            heightTable[i] = readUnsignedByte();
            stageWidths[i] = readUnsignedByte();
            stageHeights[i] = readUnsignedByte();
            dxTable[i] = readUnsignedByte();
            dyTable[i] = readUnsignedByte();
            angleTable[i] = readUnsignedByte();
            mapCells[i] = new short[angleTable[i]];

            for (j = 0; j < angleTable[i]; j++) {
                mapCells[i][j] = (short) readUnsignedByte();
            }

            costTable[i] = readUnsignedByte();
            doorState2[i] = (byte) readUnsignedByte();
            inputBufB[i] = (byte) readUnsignedByte();
        }

        bitRate = mapCells[cursorRow][cursorCol];
        outputLen = readUnsignedByte();
        mapSteps = new byte[outputLen];
        chunkTable = new byte[outputLen][];
        chunkA = new byte[outputLen];
        chunkB = new byte[outputLen];
        offsetTable = new int[outputLen];
        chunkD = new byte[outputLen];
        cellLimits = new int[outputLen];
        chunkE = new byte[outputLen];
        chunkF = new byte[outputLen];
        chunkG = new byte[outputLen];
        chunkH = new byte[outputLen];
        chunkI = new byte[outputLen];
        chunkJ = new byte[outputLen];
        indexA = new int[outputLen];
        indexB = new int[outputLen];
        frameCounts = new byte[outputLen];
        hitPoints = new byte[outputLen][];
        hitFlagsArr = new boolean[outputLen];
        spriteDelays = new short[outputLen];
        screenX = new int[outputLen];
        hitTableB = new int[outputLen];
        nameLens = new byte[outputLen];
        frameIndexA = new byte[outputLen][];
        frameIndexB = new byte[outputLen][];
        spriteSizes = new byte[outputLen];
        cellTypes = new byte[outputLen];

        int k;
        for (i = 0; i < outputLen; i++) {
            mapSteps[i] = (byte) readUnsignedByte();
            chunkTable[i] = new byte[mapSteps[i]];
            readBytesRange(chunkTable[i], 0, mapSteps[i]);
            chunkA[i] = (byte) readUnsignedByte();
            chunkB[i] = (byte) readUnsignedByte();
            cellTypes[i] = (byte) readUnsignedByte();
            offsetTable[i] = readShortValue();
            chunkD[i] = (byte) readUnsignedByte();
            cellLimits[i] = readShortValue();
            hitTableB[i] = readShortValue();
            nameLens[i] = (byte) readUnsignedByte();
            frameIndexA[i] = new byte[nameLens[i] + 1];
            readBytesRange(frameIndexA[i], 0, nameLens[i]);
            nameLens[i] = (byte) readUnsignedByte();
            frameIndexB[i] = new byte[nameLens[i] + 1];
            readBytesRange(frameIndexB[i], 0, nameLens[i]);
            chunkF[i] = (byte) readUnsignedByte();
            spriteSizes[i] = (byte) readUnsignedByte();
            chunkE[i] = (byte) readUnsignedByte();
            chunkG[i] = (byte) readUnsignedByte();
            chunkH[i] = (byte) readUnsignedByte();
            chunkI[i] = (byte) readUnsignedByte();
            chunkJ[i] = (byte) readUnsignedByte();
            indexA[i] = readUnsignedByte();
            frameIndexA[i][frameIndexA[i].length - 1] = (byte) indexA[i];
            indexB[i] = readUnsignedByte();
            frameIndexB[i][frameIndexB[i].length - 1] = (byte) indexB[i];
            if ((readUnsignedByte() & 1) == 1) {
                hitFlagsArr[i] = true;
            } else {
                hitFlagsArr[i] = false;
            }

            spriteDelays[i] = (short) readShortValue();
            frameCounts[i] = (byte) readUnsignedByte();
            hitPoints[i] = new byte[frameCounts[i]];

            for (k = 0; k < frameCounts[i]; k++) {
                hitPoints[i][k] = (byte) readUnsignedByte();
            }
        }

        pathCount = readUnsignedByte();
        bodyFlags = new int[pathCount];
        neighborColumns = new int[pathCount];
        neighborRows = new int[pathCount];
        hitTableC = new int[pathCount];
        hitTableD = new int[pathCount];
        pathEndY = new int[pathCount];
        pathSpeeds = new int[pathCount];
        directionsA = new int[outputLen][];
        directionsB = new int[outputLen][];
        neighborSpeed = new int[pathCount];
        neighborAngle = new int[pathCount];
        neighborKind = new int[pathCount];
        neighborMode = new byte[pathCount];
        enabledFlags = new boolean[pathCount];
        lookupTable = new int[pathCount];

        int value;
        for (i = 0; i < pathCount; i++) {
            bodyFlags[i] = readUnsignedByte();
            neighborColumns[i] = readUnsignedByte();
            neighborRows[i] = readUnsignedByte();
            pathEndY[i] = readUnsignedByte();
            pathSpeeds[i] = readUnsignedByte();
            hitTableC[i] = readUnsignedByte();
            directionsA[i] = new int[hitTableC[i]];

            for (j = 0; j < hitTableC[i]; j++) {
                directionsA[i][j] = readUnsignedByte();
            }

            hitTableD[i] = readUnsignedByte();
            directionsB[i] = new int[hitTableD[i]];

            for (j = 0; j < hitTableD[i]; j++) {
                directionsB[i][j] = readUnsignedByte();
            }

            neighborSpeed[i] = readUnsignedByte();
            neighborAngle[i] = readShortValue();
            neighborKind[i] = readUnsignedByte();
            value = readUnsignedByte();
            neighborMode[i] = (byte) value;
            value = readUnsignedByte();
            if (value == 1) {
                enabledFlags[i] = true;
            } else {
                enabledFlags[i] = false;
            }

            lookupTable[i] = readUnsignedByte();
        }

        sectionCount = readUnsignedByte();
        bufE = new byte[sectionCount];
        bufF = new byte[sectionCount];
        bufG = new byte[sectionCount];
        bufH = new byte[sectionCount];
        cacheA = new byte[sectionCount][];
        cacheB = new byte[sectionCount][];
        cacheC = new byte[sectionCount][];
        cacheD = new byte[sectionCount][];

        for (i = 0; i < sectionCount; i++) {
            bufE[i] = (byte) readUnsignedByte();
            cacheA[i] = new byte[bufE[i]];

            for (j = 0; j < bufE[i]; j++) {
                cacheA[i][j] = (byte) readUnsignedByte();
            }

            bufF[i] = (byte) readUnsignedByte();
            cacheB[i] = new byte[bufF[i]];

            for (j = 0; j < bufF[i]; j++) {
                cacheB[i][j] = (byte) readUnsignedByte();
            }

            bufG[i] = (byte) readUnsignedByte();
            cacheC[i] = new byte[bufG[i]];

            for (j = 0; j < bufG[i]; j++) {
                cacheC[i][j] = (byte) readUnsignedByte();
            }

            bufH[i] = (byte) readUnsignedByte();
            cacheD[i] = new byte[bufH[i]];

            for (j = 0; j < bufH[i]; j++) {
                cacheD[i][j] = (byte) readUnsignedByte();
            }
        }

        closeResource();
    }

    private static void initActionTable() {
        actionTable = new int[3][2];
        actionTable[0][0] = 4;
        actionTable[0][1] = 4;
        actionTable[2][0] = 8;
        actionTable[2][1] = 3;
    }

    private static void setPlayfieldClip() {
        graphics.setClip(0, 42, 128, 108);
    }

    private static void loadMap() {
        try {
            byte[] data = containsItem(directionOffsets[currentLevel][1]);
            bufferWidth = data[0] & 0xFF;
            mapHeight = data[1] & 0xFF;
            mapData = new byte[bufferWidth * mapHeight];
            mapBytes = new byte[data.length - 2];
            System.arraycopy(data, 2, mapBytes, 0, mapBytes.length);
            int offset = 0;
            byte[] bytes = mapBytes;
            offset++;
            int colorCount = bytes[0] & 255;
            colorTable = new int[colorCount + 1];
            colorTable[0] = 16777215;

            for (int color = 0; color < colorCount; color++) {
                // Two bytes hold four 4-bit channels, each widened to 8 bits
                int high1 = mapBytes[offset] & 240;
                int low1 = mapBytes[offset++] & 15;
                int high2 = mapBytes[offset] & 240;
                int low2 = mapBytes[offset++] & 15;
                int rgb = ((high1 + (high1 >> 4)) << 24) + ((low1 + (low1 << 4)) << 16)
                        + ((high2 + (high2 >> 4)) << 8) + (low2 + (low2 << 4));
                colorTable[color + 1] = rgb;
                int horizontalRuns = mapBytes[offset++] & 0xFF;
                int verticalRuns = mapBytes[offset++] & 0xFF;

                for (int run = 0; run < horizontalRuns; run++) {
                    fillTiles((byte) (color + 1), mapBytes[offset] & 0xFF, mapBytes[offset + 1] & 0xFF, mapBytes[offset + 2] & 0xFF, 1);
                    offset += 3;
                }

                for (int run = 0; run < verticalRuns; run++) {
                    fillTiles((byte) (color + 1), mapBytes[offset] & 0xFF, mapBytes[offset + 1] & 0xFF, 1, mapBytes[offset + 2] & 0xFF);
                    offset += 3;
                }
            }

            baseX = new byte[animCount];
            baseY = new byte[animCount];
            cacheE = new byte[nodeCount][];
            cacheF = new byte[nodeCount][];
            pathLengths = new byte[nodeCount];
            tagO = new byte[nodeCount];
            settledFlags = new byte[nodeCount];
            facingDirs = new byte[nodeCount];
            regionCount = 0;

            for (int cell = 0; cell < mapData.length; cell++) {
                if ((colorTable[mapData[cell]] & 16776960) == 0) {
                    fillTileRegion(0, cell % bufferWidth, cell / bufferWidth);
                    break;
                }
            }

            mapData = null;
            tagO = null;
            settledFlags = null;
            return;
        } catch (Exception e) {
            return;
        }
    }

    public static final int computeValue(int node, int tile, int position) {
        int offset;
        if ((offset = position + (animLength[tile] >> 1) - 1) < 0) {
            return 0;
        } else {
            int result = (pathLengths[node] + 1 << 12) / (tileHeights[node] + animLength[tile]) * offset >> 12;
            if (result > pathLengths[node]) {
                result = pathLengths[node];
            }

            return result;
        }
    }

    private static void drawPath(int[] path, int length, int x, int y) {
        if (gameMode == 4 && path == pathBuffer && tileFlags[player.trackId] == cellLimits[bitRate]) {
            return;
        }

        int startTrim;
        int endTrim;
        int index;
        int start;
        if (length > 0) {
            if (path == pathBuffer) {
                graphics.setColor(16722014);
            } else {
                graphics.setColor(889856);
            }

            startTrim = 0;
            endTrim = 0;
            if (path == pathBuffer) {
                startTrim = computeValue(player.trackId, currentTile, player.segment);
                if (player.direction != facingDirs[path[1]]) {
                    startTrim = pathLengths[path[1]] - startTrim;
                }

                if (startTrim < 0) {
                    startTrim = 0;
                }

                endTrim = computeValue(cursorId, currentTile, cursorIndex);
                endTrim = pathLengths[path[length - 2]] - endTrim;
                if (facingDirs[cursorId] == 3 || facingDirs[cursorId] == 0) {
                    endTrim = pathLengths[cursorId] - endTrim;
                }
            }

            for (index = 1; index < length - 1; index++) {
                start = 0;
                int end = pathLengths[path[index]];
                if (path == pathBuffer) {
                    if (index == 1) {
                        start = 0 + startTrim;
                        if (path[0] != facingDirs[path[1]] && length - 2 != 1) {
                            end = 0;
                        }
                    }

                    if (index == length - 2) {
                        end -= endTrim;
                        if (path[length - 1] != facingDirs[path[length - 2]] && length - 2 != 1) {
                            start = pathLengths[path[index]];
                        }
                    }
                }

                if (start > end) {
                    int swap = start;
                    start = end;
                    end = swap;
                }

                // Every second point along the segment is drawn as a small dot
                for (start += 0; start < end; start += 2) {
                    if (start >= pathLengths[path[index]]) {
                        if (animCount > path[index]) {
                            graphics.fillRect(x + baseX[path[index]] - 1, y + baseY[path[index]] - 1, 3, 3);
                        }
                    } else {
                        graphics.fillRect(x + cacheE[path[index]][start] - 1, y + cacheF[path[index]][start] - 1, 3, 3);
                    }
                }
            }
        }
    }
}
