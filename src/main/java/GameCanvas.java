import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean soundOn = false;
    public static ByteArrayInputStream[] soundStreams = new ByteArrayInputStream[8];
    public static int currentSound = -1;
    public static long pausedSound = -1L;
    // per sound: {length, priority, unused}
    public static int[][] soundTable = new int[][]{{35000, 10, 0}, {100, 8, 0}, {5000, 9, 0}, {500, 5, 0},
            {500, 5, 0}, {2000, 7, 0}, {2000, 7, 0}, {2000, 7, 0}};
    public static InputStream resourceStream;
    public static String resourceName;
    public static int entryTotal;
    public static int resourceState;
    public static int sectionCount;
    public static int[] entryOffsets;
    public static int headerPos;
    public static int[] entrySizes;
    public static int streamPos;
    public static Random random;
    public static short[] sinTable;
    public static int blockCount;
    public static int currentBlockSet;
    public static byte[][][] blockSets = new byte[8][][];
    public static final String[] labels = new String[]{
        "URL-WH",
        "URL-BS",
        "URL"
    };
    public static int frameCounter;
    public static boolean paused;
    public static boolean redrawNeeded;
    public static boolean sessionStarted;
    public static int menuIndex;
    public static int menuCount;
    public static int menuTop;
    public static int previousState;
    public static int gameState;
    public static int nextState;
    public static int stateTimer;
    public static int[] menuItems;
    public static Image[] images;
    public static Image[] icons;
    public static Image[][] imageSets;
    public static String[][] textTables;
    public static int[][] layoutTable;
    public static int[][] frameTable;
    public static int[] keyCodes;
    public static int keyState;
    public static int keyPressed;
    public static int keyReleased;
    public static int lastKey;
    public static int keyRepeat;
    public static String[] messages;
    public static int messageIndex;
    public static boolean messageVisible;
    public static byte language;
    public static boolean dialogOpen;
    public static String title;
    public static String subtitle;
    public static boolean loading;
    public static int loadStep;
    public static int loadTotal;
    public static int scrollX;
    public static int scrollY;
    public static int scrollSpeed;
    public static Image background;
    public static boolean backgroundReady;
    public static long startTime;
    public static long lastTime;
    public static String urlValue = null;
    public static int textWidth;
    public static boolean firstRun = true;
    public static String[] helpLines;
    public static int selectedItem = -1;
    public static int highlightedItem = -1;
    public static int pendingItem = -1;
    public static int confirmedItem = -1;
    public static final int[][] directionOffsets = new int[][]{{0, 1}, {2, 3}};
    public static final int[] cheatKeys = new int[]{7, 5, 7, 4, 7};
    public static Graphics graphics = null;
    public static byte[] saveData;
    public static byte[] settingsData;
    public static int saveSize;
    public static boolean saveDirty = false;
    public static long frameTime;
    public static int fps;
    public static int frameDelay;
    public static long pauseTime;
    public static long resumeTime;
    public static String inputText = "";
    public static String inputLabel = "";
    public static int inputCursor;
    public static int inputLength;
    public static boolean softLeft;
    public static boolean softRight;
    public static boolean fireHeld;
    public static boolean backHeld;
    public static int popupState = -1;
    public static int popupTimer;
    public static int popupIndex;
    public static Graphics bufferGraphics;
    public static Image bufferImage;
    public static int bufferOffset;
    public static Image arrowImage;
    public static Image frameImage;
    public static Image logoImage;
    public static Image splashImage;
    public static String versionText;
    public static boolean showSplash = true;
    public static int splashTimer;
    public static byte[] defaultSettings = new byte[]{1, 0, 0, 0};
    public static boolean settingsLoaded;
    public static int volume;
    public static int vibration;
    public static int difficulty;
    public static int controlMode;
    public static int unitMode;
    public static Animation[] animations;
    public static int animationCount;
    public static boolean animating;
    public static int cameraX;
    public static int cameraY;
    public static int cameraZ;
    public static boolean cameraFollow = true;
    public static int viewWidth;
    public static int viewHeight;
    public static boolean viewChanged;
    public static int horizonY;
    public static int roadTop;
    public static int roadBottom;
    public static int roadLeft;
    public static int roadRight;
    public static int roadCenter;
    public static int roadWidth;
    public static int laneWidth;
    public static int curveOffset;
    public static int curveTarget;
    public static int hillOffset;
    public static int hillTarget;
    public static int skyOffset;
    public static int groundColor;
    public static int skyColor;
    public static int roadColor;
    public static int lineColor;
    public static int edgeColor;
    public static int stripeLength;
    public static int stripePhase;
    public static int segmentIndex;
    public static int segmentOffset;
    public static boolean trackLoaded;
    public static boolean trackLooping;
    public static boolean trackReversed;
    public static int hudX;
    public static int hudY;
    public static int hudWidth;
    public static int hudHeight;
    public static Image hudImage;
    public static int speed;
    public static int maxSpeed;
    public static int acceleration;
    public static int brake;
    public static int steering;
    public static int gear;
    public static int rpm;
    public static int distance;
    public static int lapCount;
    public static int lapTime;
    public static int bestLap;
    public static int raceTime;
    public static byte raceMode;
    public static int position;
    public static int playerCount;
    public static int countdown;
    public static int finishTimer;
    public static int score;
    public static byte[] segmentCurves;
    public static byte[] segmentHills;
    public static byte[] segmentTypes;
    public static byte[] segmentFlags;
    public static byte[] segmentObjects;
    public static byte[] segmentSides;
    public static short[] segmentLengths;
    public static byte[] segmentLanes;
    public static int segmentCount;
    public static int trackLength;
    public static boolean[] segmentVisible;
    public static byte[] sceneryTypes;
    public static byte[] sceneryPositions;
    public static int sceneryCount;
    public static boolean tunnelActive;
    public static boolean bridgeActive;
    public static int checkpointIndex = -1;
    public static int checkpointTimer;
    public static int checkpointBonus;
    public static boolean checkpointReached = false;
    public static int timeLeft;
    public static byte[] trackData;
    public static int mapX;
    public static int mapY;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapScale;
    public static int mapOffsetX;
    public static int mapOffsetY;
    public static int minimapX;
    public static int minimapY;
    public static int minimapWidth;
    public static int minimapHeight;
    public static int markerSize;
    public static int markerColor;
    public static int markerBlink;
    public static int[] projectedX;
    public static int[] projectedY;
    public static int[] projectedW;
    public static int[] projectedScale;
    public static int[] screenX;
    public static int[] screenY;
    public static short[][] spriteFrames;
    public static int[] spriteOffsets;
    public static byte[] spriteWidths;
    public static byte[] spriteHeights;
    public static int spriteCount;
    public static byte[] spriteFlags;
    public static byte[][] spriteData;
    public static byte[] tileTypes;
    public static byte[] tileColors;
    public static byte[] roadGroups;
    public static int[] tileOffsets;
    public static byte[] fontWidths;
    public static byte[] fontHeights;
    public static int[] fontOffsets;
    public static byte[] fontMap;
    public static byte[] smallFontMap;
    public static byte[] charWidths;
    public static byte[] charOffsets;
    public static byte[] charFlags;
    public static int[] paletteColors;
    public static int[] paletteShades;
    public static byte[] colorIndexes;
    public static byte[] shadeIndexes;
    public static byte[][] frameData;
    public static byte[][] frameOffsets;
    public static byte[][] frameSizes;
    public static byte[] frameFlags;
    public static boolean[] frameLoaded;
    public static short[] frameTimes;
    public static int frameIndex;
    public static int[] objectX;
    public static int[] objectY;
    public static int[] objectZ;
    public static int[] objectSpeed;
    public static int[] objectLane;
    public static int[] objectType;
    public static int[] objectState;
    public static int[] objectTimer;
    public static byte[] objectFlags;
    public static boolean[] objectActive;
    public static int[] objectOrder;
    public static int objectCount;
    public static byte[] pathTypes;
    public static byte[] pathLanes;
    public static byte[] pathFlags;
    public static byte[][] pathData;
    public static byte[][] pathTargets;
    public static byte[][] pathSegments;
    public static byte[][] pathEvents;
    public static int pathStart = -1;
    public static int pathEnd = -1;
    public static int pathLength;
    public static int targetIndex = -1;
    public static int targetSegment = -1;
    public static long targetTime;
    public static int cursorX;
    public static int cursorY;
    public static int cursorWidth;
    public static int cursorHeight;
    public static int cursorFrame;
    public static boolean cursorVisible = false;
    public static long blinkTime = -1L;
    public static int blinkIndex = -1;
    public static int blinkCount = -1;
    public static long timeoutAt = Long.MAX_VALUE;
    public static int[] pathBuffer = new int[40];
    public static int historyIndex;
    public static int historyCount;
    public static int historyStep;
    public static int historyTimer;
    public static int historyMode;
    public static int[] altPathBuffer = new int[40];
    public static int replayIndex;
    public static int replayCount;
    public static int replayStep;
    public static int replayTimer;
    public static boolean replayActive = false;
    public static boolean replayPaused = false;
    public static int ghostIndex;
    public static int ghostCount;
    public static byte[] ghostData;
    public static int[] ghostTimes;
    public static int ghostX;
    public static int ghostY;
    public static byte[] carColors;
    public static byte[] carTypes;
    public static byte[] carStats;
    public static byte[][] carSprites;
    public static byte[][] carFrames;
    public static byte[] carWidths;
    public static byte[] carHeights;
    public static int carCount;
    public static byte[] upgradeLevels;
    public static byte[] upgradeCosts;
    public static int money;
    public static int upgradeIndex;
    public static int upgradeCount;
    public static byte[] unlockFlags;
    public static short[][][] carModels;
    public static int modelCount;
    public static int[] modelOffsets;
    public static int[][] modelVertices;
    public static byte[] shopItems;
    public static byte[] shopPrices;
    public static byte[] shopFlags;
    public static byte[][] shopTexts;
    public static byte[] trackUnlocks;
    public static byte[] trackRecords;
    public static byte[] trackMedals;
    public static short[][] recordTimes;
    public static short[][] recordScores;
    public static int[] rankScores;
    public static int[] rankTimes;
    public static int[] rankPositions;
    public static int rankCount;
    public static byte[] rankFlags;
    public static short[] bonusValues;
    public static short[][] bonusTables;
    public static byte[][] eventData;
    public static byte[][] eventTexts;
    public static int[] opponentX;
    public static int[] opponentY;
    public static int[] opponentZ;
    public static int[] opponentSpeed;
    public static int[] opponentLane;
    public static int[] opponentTarget;
    public static int[] opponentState;
    public static int[] opponentTimer;
    public static int[] opponentSegment;
    public static int[] opponentLap;
    public static int[] opponentRank;
    public static short[] opponentSkills;
    public static CarAgent[][] agentGrid;
    public static int agentGridSize;
    public static int[] agentOrder;
    public static int[] agentDistances;
    public static int[] agentLanes;
    public static int agentCount;
    public static int agentIndex;
    public static int leaderIndex;
    public static int[] agentScores;
    public static short[] agentSpeeds;
    public static short[] agentDelays;
    public static int agentTimer;
    public static CarAgent playerCar;
    public static CarAgent[] opponents;
    public static boolean opponentsReady;
    public static int opponentCount;
    public static CarAgent[] traffic;
    public static CarAgent focusCar;
    public static CarAgent[] drawOrder;
    public static int[] collisionX;
    public static int[] collisionY;
    public static int[] collisionWidth;
    public static int[] collisionDepth;
    public static int[][] collisionBoxes;
    public static int[][] collisionPairs;
    public static boolean collided;
    public static boolean crashed;
    public static int crashTimer;
    public static int crashCount;
    public static boolean boosting;
    public static boolean drifting = false;
    public static boolean skidding = false;
    public static boolean offRoad = false;
    public static int boostTimer;
    public static int[][] effectTable;
    public static int effectIndex;
    public static int effectDuration = 50;
    public static boolean effectsEnabled = true;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTimer;
    public static int flashTimer;
    public static int flashColor;
    public static int fadeLevel;
    public static boolean fading;
    public static int[] historyBuffer = new int[9];
    public static int resultIndex = -1;
    public static int resultTime;
    public static int resultScore;
    public static int resultBonus;
    public static int resultLimit = 4001;
    public static int resultRank;
    public static int resultMoney;
    public static int resultStep;
    public static int resultTimer;
    public static int tallyValue;
    public static int tallyTarget;
    public static int tallySpeed;
    public static int tallyIndex;
    public static int tallyCount;
    public static int tallyTimer;
    public static boolean tallyDone = false;
    public static int messageTimer;
    public static int messageColor;
    public static int messageDuration = 4000;
    public static CarAgent selectedCar;
    public static boolean carLocked;
    public static boolean carOwned;
    public static int previewAngle;
    public static int previewSpeed;
    public static int previewX;
    public static int previewY;
    public static int previewFrame;
    public static int previewTimer;
    public static int[] rewardTable = new int[]{0, 100, 1, 2, 3, 4};
    public static int[] scaleTable = new int[]{-1, 8192, 8192, 4096, 0};
    public static int tutorialStep;
    public static int tutorialTimer;
    public static int tutorialX;
    public static int tutorialY;
    public static boolean tutorialActive;
    public static int cupIndex = 1;
    public static boolean cupFinished = false;
    public static int cupRace;
    public static int cupPoints;
    public static boolean championUnlocked = false;
    public static int championRank;
    public static int championPoints;
    public static boolean timeTrial = false;
    public static long trialStart;
    public static long trialBest;
    public static int trialLaps;
    public static boolean newRecord;
    public static boolean recordSaved;
    public static Animation mainAnimation;
    public static int animationFrame;
    public static Animation introAnimation;
    public static Animation outroAnimation;
    public static int animationX;
    public static int animationY;
    public static int animationTimer;
    public static boolean animationDone = false;
    public static int smokeIndex;
    public static int smokeX = -1;
    public static int smokeY = -1;
    public static int smokeTimer;
    public static int smokeCount;
    public static byte[][] packedPairs = new byte[15][2];
    public static int[] particleTimers = new int[16];
    public static byte weather;
    public static int rainX;
    public static int rainY;
    public static int rainSpeed;
    public static int rainCount;
    public static int rainTimer;
    public static boolean raining = false;
    public static int fogLevel;
    public static int nightLevel;
    public static int lightX;
    public static int lightY;
    public static int lightWidth;
    public static int lightHeight;
    public static int lightColor;
    public static int lightTimer;
    public static boolean lightsOn = true;
    public static String[] creditsLines;
    public static int[] creditsOffsets;
    public static int creditsScroll;
    public static boolean creditsLoop = true;
    public static int speedScale = 1;
    public static int zoomScale = 1;
    public static boolean exitRequested = false;

    private static void selectTrack(int index) {
        try {
            // a playing sound is not interrupted by one of equal or lower priority
            if (!soundOn || index < 0 || index >= 8 || soundStreams[index] == null || pausedSound == -1L && isPlayerStarted()
                    && currentSound >= 0 && soundTable[index][1] <= soundTable[currentSound][1]) {
                return;
            }
            currentSound = index;
            MusicController.playRequested = true;
        } catch (Exception ex) {
        }

    }

    private static void requestPlayback() {
        MusicController.stopRequested = true;
    }

    private static void preloadTracks(int first, int last) {
        currentSound = -1;
        openResource("/7");

        try {
            for(; first <= last; ++first) {
                if (soundStreams[first] == null) {
                    byte[] data = readEntry(first);
                    soundStreams[first] = new ByteArrayInputStream(data);
                }
            }
        } catch (Exception ex) {
        }

    }

    private static void releaseTracks(int first, int last) {
        if (currentSound >= first && currentSound <= last) {
            requestPlayback();
        }

        if (soundStreams != null) {
            for(; first <= last; ++first) {
                soundStreams[first] = null;
            }

        }
    }

    private static boolean isPlayerStarted() {
        // 400 is Player.STARTED
        if (musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean openResource(String path) {
        if (path == resourceName && resourceState == 0) {
            return true;
        } else {
            if (resourceStream != null) {
                try {
                    resourceStream.close();
                } catch (Exception ex) {
                }

                resourceStream = null;
                System.gc();
            }

            resourceName = path;
            resourceStream = "a".getClass().getResourceAsStream(path);
            streamPos = 0;
            entryTotal = readInt();
            headerPos = 4;
            sectionCount = readUnsignedByte();
            headerPos++;
            int[] offsets = new int[sectionCount];

            for(int i = 0; i < sectionCount; ++i) {
                offsets[i] = readInt();
                headerPos += 4;
            }

            if (entryOffsets != null) {
                entryOffsets = null;
            }

            entryOffsets = new int[entryTotal];
            if (entrySizes != null) {
                entrySizes = null;
            }

            entrySizes = new int[entryTotal];
            entryOffsets[0] = 0;

            int i;
            for(i = 1; i < entryTotal; ++i) {
                entryOffsets[i] = readInt();
                headerPos += 4;
                entrySizes[i - 1] = entryOffsets[i] - entryOffsets[i - 1] - 1;
            }

            entrySizes[i - 1] = offsets[0] - entryOffsets[i - 1] - 1;
            resourceState = 0;
            streamPos = 0;
            System.gc();
            return true;
        }
    }

    private static void seekToEntry(int index) {
        try {
            int offset = entryOffsets[index];
            if (offset < streamPos) {
                // the stream cannot skip backwards: open the resource again
                resourceState = 1;
                openResource(resourceName);
            }
            int delta = offset - streamPos;
            skipBytes(delta);
            readByte();
        } catch (Exception ex) {
        }

    }

    private static void skipBytes(int count) {
        if (count != 0) {
            try {
                resourceStream.skip(count);
            } catch (Exception ex) {
            }

            streamPos = streamPos + count;
        }
    }

    private static void closeResource() {
        if (resourceName != null) {
            if (resourceStream != null) {
                try {
                    resourceStream.close();
                } catch (Exception ex) {
                }

                resourceStream = null;
            }

            streamPos = -1;
            resourceName = null;
            System.gc();
        }
    }

    private static int readByte() {
        int value = 0;

        try {
            value = resourceStream.read();
        } catch (Exception ex) {
        }

        if (value >= 0) {
            ++streamPos;
        }

        return value;
    }

    private static int readBytes(byte[] buffer) {
        int bytesRead=0;
        try {
             /*
             * Store the number of bytes read from the read method
             */
            bytesRead = resourceStream.read(buffer);
            /*
             * Append the size of bytes read to the current position
             */
        }
        catch (Exception ex) {
        }
        streamPos += bytesRead;
        return bytesRead;
    }

    private static int readBytesRange(byte[] buffer, int offset, int length) {

        /*
         * Handle the special case when no bytes are to be read.
         */
        if (length == 0) {
            return 0;
        }
        int bytesRead = 0;
        try {
            /*
             * Store the number of bytes read from the read method
             */
            bytesRead = resourceStream.read(buffer, offset, length);
            /*
             * Append the size of bytes read to the current position
             */
        }
        catch (Exception ex) {
        }
        streamPos += bytesRead;
        return bytesRead;
    }

    private static byte[] readEntry(int index) {
        byte[] temp = null;

        if (index >= 0 && index < entryTotal) {
            seekToEntry(index);
            temp = new byte[entrySizes[index]];
            readBytes(temp);
        }
        return temp;
    }

    private static int readUnsignedByte() {
        return readByte() & 255;
    }

    private static int readShortValue() {
        return readLittleEndianShort();
    }

    private static int readLittleEndianShort() {
        return readByte() & 255 | (readByte() & 255) << 8;
    }

    private static int readInt() {
        return readLittleEndianInt();
    }

    private static int readLittleEndianInt() {
        return readByte() & 255 | (readByte() & 255) << 8 | ((readByte() & 255) << 16 | (readByte() & 255) << 24);
    }

    private static Image loadImage(int index) {
        byte[] temp = readEntry(index);
        Image img = Image.createImage(temp, 0, temp.length);
        System.gc();
        return img;
    }

    private static void initSeedTable(int index, int seed) {
        if (index >= 0) {
            seekToEntry(index);
            if (sinTable != null) {
                sinTable = null;
            }

            sinTable = new short[2048];
            for (int i = 0; i < 2048; i++) {
                sinTable[i] = (short) (readByte() & 255 | (readByte() & 255) << 8);
            }
        }

        random = new Random(System.currentTimeMillis());
    }

    public static int scaleFixed(int n, int s) {
        if (12 > s) {
            return n << 12 - s;
        }
        if (12 < s) {
            return n >> s - 12;
        }
        return n;
    }

    // Newton iterations towards sqrt(a * a + b * b)
    private static int approxDistance(int a, int b, int nr) {
        int ar = a * a + b * b;
        int ir = 1;
        for (int i = 0; i < nr && ir > 0; i++) {
            ir = (ir + ar / ir) / 2;
        }
        return ir;
    }

    public static int randomRange(int a, int b) {
        if (b == a) {
            return b;
        }
        int i = random.nextInt();
        if (i < 0) {
            i *= -1;
        }
        return a + i % (b - a);
    }

    // approximates the arctangent of ratio / 256, counted up from min or down from max
    private static int curveEase(int min, int max, int xx) {
        if (xx <= 256) {
            return min + (256 * xx / (1536 + (432 * xx * xx / 65536)));
        }
        return max - (xx * 256 / (432 + (xx * xx * 6 / 256)));
    }

    // angle of (x, y) with 256 steps for a full turn
    private static int atan2Fixed(int x, int y) {
        int angle = 0;
        if (x > 0) {
            if (y > 0) {
                angle = curveEase(0, 64, y * 256 / x);
            } else if (y == 0) {
                angle = 0;
            } else {
                angle = 256 - curveEase(0, 64, -(y * 256) / x);
            }
        } else if (x == 0) {
            if (y > 0) {
                angle = 64;
            } else if (y == 0) {
                angle = 0;
            } else {
                angle = 192;
            }
        } else if (y > 0) {
            angle = 128 - curveEase(0, 64, -(y * 256) / x);
        } else if (y == 0) {
            angle = 128;
        } else {
            angle = curveEase(128, 192, y * 256 / x);
        }
        return angle;
    }

    private static void loadEntry(int blockIndex) {
        int[] offsets = null;
        currentBlockSet = blockIndex;
        seekToEntry(blockIndex);
        blockCount = 0;
        blockSets[blockIndex] = (byte[][]) null;
        blockCount = readShortValue();
        offsets = new int[blockCount + 1];
        for (int i = 0; i < blockCount; i++) {
            offsets[i] = readShortValue();
        }
        if (blockSets[blockIndex] != null) {
            blockSets[blockIndex] = (byte[][]) null;
        }
        blockSets[blockIndex] = new byte[blockCount][];
        int off = 0;
        for (int i = 0; i < blockCount; i++) {
            int temp = offsets[i] - off;
            skipBytes(temp);
            int size = readUnsignedByte();
            if (blockSets[blockIndex][i] != null) {
                blockSets[blockIndex][i] = null;
            }
            blockSets[blockIndex][i] = new byte[size];
            readBytes(blockSets[blockIndex][i]);
            off = offsets[i] + size + 1;
        }
    }

    private static void clearCache() {
        blockCount = 0;
        for (int i = 1; i < 8; i++) {
            blockSets[i] = (byte[][]) null;
        }
    }

    private static void clearBlockSet(int idx) {
        blockSets[idx] = (byte[][]) null;
    }

    public static byte[] getBlockBytes(int idx) {
        return blockSets[currentBlockSet][idx];
    }

    private static void setCurrentBlock(int value) {
        currentBlockSet = value;
    }

    private static String getBlockString(int idx) {
        return new String(blockSets[currentBlockSet][idx]);
    }

    private static void beginSession() {
        sessionStarted = true;
        if (sessionStarted) {
            initLevel();
        }
        gameState = 13;
    }

    private static boolean isEnabledSetting(String s, boolean flag) {
        boolean isEnabled = false;
        if (s != null) {
            String valString = s.trim();
            if (valString.length() != 0 && valString.toUpperCase().compareTo("DEL") != 0 && (flag || valString.toUpperCase().compareTo("NO") != 0)) {
                isEnabled = true;
            }
        }
        return isEnabled;
    }

    public static int soundIndex;
    public static int stateValue;
    public static int keyFlags;
    public static int animCounter2;
    public static boolean gameOver;
    public static boolean isLoading;
    public static boolean flagD3;
    public static int fadeTimer;
    public static int difficulty2;
    public static int ammo;
    public static int combo;
    public static int coins = 11;
    public static int imageIndex;
    public static int paletteIndex;
    public static Image[] iconImages;
    public static Image[] iconImages2;
    public static Image[][] animFrames;
    public static String[][] itemValues;
    public static int[][] itemIndices;
    public static int[][] collisionGrid;
    public static int[] itemsPerGroup;
    public static int cursorIndex2;
    public static int groupSize;
    public static int bulletCount2;
    public static int tickCount;
    public static int groupCursor;
    public static String[] menuLabels;
    public static int ammo2;
    public static boolean hasText;
    public static byte drawFlags;
    public static boolean flagF2;
    public static String formatMoney;
    public static String allowAdvance;
    public static boolean fadeFlag;
    public static int bonusCount;
    public static int heroY;
    public static int heroSpeed;
    public static Image giftImage;
    public static boolean isPlaying;
    public static long frameElapsed;
    public static long lastFrameTime;
    public static String errorMessage;
    public static String[] highScoreNames;
    public static int cashTotal;
    public static int eventCount;
    public static int state;
    public static Image frameImageA;
    public static boolean autoScroll;
    public static Animation font;

    private static void initLevel() {
        boolean advWork = false;
        String[] activationKey = new String[]{"ASP3", "GANG", "RF07", "OPERATOR", "URL-RECOMMEND", "ORANGE"};
        String[][] activationKey2 = new String[][]{new String[]{"LOST", "MMN", "DOGZ", ""}, new String[]{"BBRK", "MDPL", "BRBO", ""}, new String[]{"OPERATOR", "ACTION"}};
        int advUrl = 0;
        try {
            advUrl = Integer.parseInt(GloftDRVR.instance.getAppProperty(new StringBuffer().append("URL-").append(activationKey[activationKey.length - 1]).toString()));
        } catch (Exception e2) {
        }
        isPlaying = advUrl == 1;
        if (!isPlaying) {
            try {
                formatMoney = GloftDRVR.instance.getAppProperty("URL-RECOMMEND");
                int idx2 = formatMoney.toLowerCase().indexOf("http");
                if (idx2 == -1 && formatMoney.length() > 1 && formatMoney.toLowerCase().indexOf("no") != 0) {
                    idx2 = 0;
                }
                formatMoney = formatMoney.substring(idx2);
                advWork = isEnabledSetting(formatMoney, true);
            } catch (Exception e3) {
                advWork = false;
            }
        }
        paletteIndex = 0;
        paletteColors = new int[9];
        menuLabels = new String[9];
        itemValues = new String[3][];
        itemIndices = new int[3][];
        collisionGrid = new int[3][];
        itemsPerGroup = new int[3];
        itemValues[0] = new String[4];
        itemIndices[0] = new int[4];
        collisionGrid[0] = new int[4];
        itemValues[1] = new String[4];
        itemIndices[1] = new int[4];
        collisionGrid[1] = new int[4];
        itemValues[2] = new String[2];
        itemIndices[2] = new int[2];
        collisionGrid[2] = new int[2];
        int i2 = 0;
        for (int k = 0; k < 9; k++) {
            if (isPlaying) {
                if (k == -1 || k == 3 || k == 4 || k == 5) {
                    continue;
                }
            } else if (k == 6) {
                i2++;
                continue;
            }
            int grp = 0;
            if (k != -1 && k != 3 && k != 4 && k != 5) {
                if (k == 7) {
                    // entry 7 takes the recommend link and brings entry 8 along with it
                    if (advWork) {
                        menuLabels[k] = formatMoney;
                        paletteColors[paletteIndex++] = k;
                        paletteColors[paletteIndex++] = 8;
                        k++;
                    }
                } else {
                    menuLabels[k] = GloftDRVR.instance.getAppProperty(new StringBuffer().append("URL-").append(activationKey[i2++]).toString());
                    if (menuLabels[k] != null && menuLabels[k].length() != 0) {
                        if (isEnabledSetting(menuLabels[k], true)) {
                            paletteColors[paletteIndex++] = k;
                            if (menuLabels[k].toUpperCase().compareTo("NO") == 0) {
                                menuLabels[k] = null;
                            }
                        }
                    } else {
                        menuLabels[k] = null;
                        if (k < 7 || k > 9) {
                            paletteColors[paletteIndex++] = k;
                        }
                    }
                }
            } else {
                int icon = 12;
                if (k == 4) {
                    grp = 1;
                    icon = 16;
                }
                if (k == 5) {
                    grp = 2;
                    icon = 20;
                }
                int j2 = 0;
                for (int item = 0; item < activationKey2[grp].length; item++) {
                    String ilen = activationKey2[grp][item];
                    String value;
                    if (item >= activationKey2[grp].length - 1 && grp != 2) {
                        value = labels[grp];
                    } else {
                        value = new StringBuffer().append(labels[grp]).append("-").append(ilen).toString();
                    }
                    String property = GloftDRVR.instance.getAppProperty(value);
                    if (isEnabledSetting(property, false)) {
                        itemValues[grp][j2] = property;
                        itemIndices[grp][j2++] = item;
                        collisionGrid[grp][item] = icon + item;
                    }
                }
                if (j2 > 0) {
                    paletteColors[paletteIndex++] = k;
                    itemsPerGroup[grp] = j2;
                }
            }
        }
        flagD3 = paletteIndex > 0;
    }

    private static void resetSelection() {
        combo = -1;
        fadeTimer = 0;
        ammo = 0;
        difficulty2 = paletteColors[0];
        tickCount = 0;
        groupCursor = 0;
    }

    private static boolean hasPaletteEntry(int palette) {
        int i = 0;
        boolean found = false;
        while (i < paletteIndex) {
            if (paletteColors[i] == palette) {
                found = true;
                break;
            }
            i++;
        }
        return found;
    }

    private static void loadStage(int stage) {
        int i = 0;
        int i2 = stage - 3;
        if (stage == 10) {
            i2 = 7;
        }
        int idx = 0;
        int len = 0;
        if (i2 > 0 && stage < 11) {
            if (!hasPaletteEntry(i2)) {
                return;
            }
            iconImages2[i2] = frameImageA;
        }
        switch (stage) {
            case 0:
                return;
            case 1:
                openResource("/3");
                frameImageA = loadImage(22);
                closeResource();
                openResource("/2");
                loadEntry(7);
                closeResource();
                iconImages = new Image[8];
                iconImages2 = new Image[9];
                animFrames = new Image[3][];
                animFrames[0] = new Image[4];
                animFrames[1] = new Image[4];
                animFrames[2] = new Image[2];
                openResource("/3");
                return;
            case 2:
                imageIndex = 0;
                for (int i3 = 0; i3 < 8; i3++) {
                    iconImages[i3] = loadImage(i3);
                }
                return;
            case 3:
            case 4:
            case 5:
                iconImages2[i2] = loadImage(i2 + 8);
                return;
            case 6:
            case 7:
            case 8:
                if (stage == 6) {
                    imageIndex = 11;
                    i = 0;
                    len = 3;
                }
                if (stage == 7) {
                    imageIndex = 14;
                    i = 1;
                    len = 3;
                }
                if (stage == 8) {
                    imageIndex = 17;
                    i = 2;
                    len = 2;
                }
                for (idx = 0; idx < len; idx++) {
                    animFrames[i][idx] = loadImage(imageIndex);
                    imageIndex++;
                }
                if (stage != 8) {
                    animFrames[i][idx] = iconImages[7];
                    return;
                }
                return;
            case 9:
                if (isPlaying) {
                    imageIndex = 19;
                    iconImages2[6] = loadImage(imageIndex);
                    imageIndex++;
                    giftImage = loadImage(imageIndex);
                    imageIndex++;
                    return;
                }
                return;
            case 11:
                closeResource();
                return;
            default:
                return;
        }
    }

    private static void unloadImages(boolean all) {
        int i = 0;
        int j;
        if (all) {
            closeResource();
            for (int i2 = 0; i2 < 8; i2++) {
                iconImages[i2] = null;
            }
            iconImages = null;
        }
        for (int i3 = 0; i3 < 9; i3++) {
            iconImages2[i3] = null;
        }
        if (all) {
            iconImages2 = null;
        }
        if (all) {
            giftImage = null;
        }
        for (j = 0; j < animFrames.length; j++) {
            if (animFrames[j] != null) {
                for (int i4 = 0; i4 < animFrames[j].length; i4++) {
                    animFrames[j][i4] = null;
                }
            }
        }
        if (all) {
            animFrames = (Image[][]) null;
        }
        if (all) {
            clearBlockSet(7);
            frameImageA = null;
        }
        System.gc();
    }

    private static boolean handleMenuKey(int key) {
        if (!flagD3) {
            return true;
        }
        if (fadeTimer == 0) {
            int i = combo;
            combo = i + 1;
            if (i >= coins) {
                selectItem();
                fadeTimer = 1;
            } else {
                loadStage(combo);
            }
        } else if (fadeTimer == 1) {
            if (difficulty2 == 8 && key >= 1 && key <= 10) {
                hasText = false;
                if (allowAdvance.length() < 19) {
                    allowAdvance = new StringBuffer().append(allowAdvance).append(key - 1).toString();
                }
            } else {
                switch (key) {
                    case 3:
                    case 21:
                        if (fadeFlag && groupCursor > 0) {
                            groupCursor--;
                            if (groupCursor - tickCount < 0) {
                                tickCount--;
                            }
                            hasText = difficulty2 == 5 && itemValues[cursorIndex2][groupCursor] != null && itemValues[cursorIndex2][groupCursor].length() > 0;
                        }
                        return false;
                    case 5:
                    case 23:
                        if (paletteIndex <= 1) {
                            return false;
                        }
                        if (difficulty2 == 8) {
                            if (allowAdvance.length() > 0) {
                                allowAdvance = allowAdvance.substring(0, allowAdvance.length() - 1);
                            }
                        } else if (flagF2) {
                            return false;
                        } else {
                            int i2 = ammo;
                            ammo = i2 - 1;
                            if (i2 == 0) {
                                ammo = paletteIndex - 1;
                                if (paletteColors[ammo] == 8) {
                                    ammo = paletteIndex - 2;
                                }
                            }
                        }
                        gameOver = true;
                        break;
                    case 6:
                    case 25: {
                        String impl = menuLabels[difficulty2];
                        if (fadeFlag) {
                            impl = itemValues[cursorIndex2][groupCursor];
                        }
                        if (difficulty2 == 7 || flagF2) {
                            int send = 0;
                            if (difficulty2 == 8) {
                                String value = allowAdvance.trim();
                                if (value.length() == 0) {
                                    allowAdvance = "";
                                    bonusCount = 22;
                                    layoutPanel();
                                    hasText = true;
                                    return false;
                                }
                                if (flagF2) {
                                    send = 1;
                                    impl = new StringBuffer().append(menuLabels[7]).append("&GIFT=yes&SMSF=").append(encodeSmsDigits(allowAdvance)).toString();
                                }
                            }
                            if (send == 0) {
                                ammo++;
                                if (difficulty2 == 7) {
                                    flagF2 = true;
                                }
                                selectItem();
                                return false;
                            }
                        }
                        if (impl != null && impl.length() > 0) {
                            errorMessage = impl;
                        }
                        return false;
                    }
                    case 7:
                    case 24:
                        break;
                    case 9:
                    case 32:
                        if (fadeFlag && groupCursor < groupSize - 1) {
                            groupCursor++;
                            if (groupCursor - tickCount >= bulletCount2) {
                                tickCount++;
                            }
                            hasText = difficulty2 == 5 && itemValues[cursorIndex2][groupCursor] != null && itemValues[cursorIndex2][groupCursor].length() > 0;
                        }
                        return false;
                    case 26:
                        if (flagF2) {
                            ammo--;
                            selectItem();
                            return false;
                        }
                        fadeTimer = 3;
                        return false;
                    default:
                        return false;
                }
                if (paletteIndex > 1) {
                    if (!gameOver) {
                        if (flagF2) {
                            return false;
                        }
                        if (difficulty2 == 7) {
                            ammo++;
                        }
                        if (ammo++ == paletteIndex - 1) {
                            ammo = 0;
                        }
                        isLoading = true;
                    }
                    tickCount = 0;
                    groupCursor = 0;
                    selectItem();
                }
            }
        } else if (fadeTimer == 3) {
            unloadImages(true);
            return true;
        }
        return false;
    }

    private static void selectItem() {
        difficulty2 = paletteColors[ammo];
        drawFlags = (byte) 0;
        ammo2 = difficulty2;
        groupCursor = 0;
        groupSize = 0;
        tickCount = 0;
        fadeFlag = false;
        hasText = menuLabels[difficulty2] != null && menuLabels[difficulty2].length() > 0;
        if (difficulty2 == 3) {
            cursorIndex2 = 0;
            fadeFlag = true;
        }
        if (difficulty2 == 4) {
            cursorIndex2 = 1;
            fadeFlag = true;
        }
        if (difficulty2 == 5) {
            cursorIndex2 = 2;
            fadeFlag = true;
            hasText = itemValues[cursorIndex2][0] != null && itemValues[cursorIndex2][0].length() > 0;
        }
        if (fadeFlag) {
            groupSize = itemsPerGroup[cursorIndex2];
        }
        if (difficulty2 == 7) {
            allowAdvance = "";
            flagF2 = false;
        }
        if (hasText || fadeFlag || flagF2) {
            drawFlags |= (byte) 1;
        }
        drawFlags = (byte) (drawFlags | 2);
        bonusCount = 10;
        if (difficulty2 < 3) {
            bonusCount = 11;
        } else if (difficulty2 == 7) {
            bonusCount = 24;
        }
        layoutPanel();
        if (difficulty2 == 6 && isPlaying) {
            heroSpeed = 160 - cameraY - 112;
        }
    }

    // Maps each digit '0'..'9' to a letter 'A'..'J'
    private static String encodeSmsDigits(String input) {
        int len = input.length();
        char[] res = new char[len];
        int i = 0;
        while (i < len) {
            res[i] = (char) (65 + (input.charAt(i) - 48));
            i++;
        }
        return new String(res);
    }

    private static void layoutPanel() {
        cameraY++;
        cameraX = 84;
        heroY = 64 - (cameraX / 2);
        heroSpeed = 80 - (cameraY / 2);
        if (difficulty2 >= 3) {
            heroSpeed = 160 - cameraY - 15;
        }
    }

    private static void paintScreen(Graphics g) {
        g.setClip(0, 0, 128, 160);
        if (!flagD3) {
            return;
        }
        if (fadeTimer == 0) {
            drawProgressBar(150, coins, combo);
            return;
        }
        if (fadeTimer == 1) {
            g.setClip(0, 0, 128, 160);
            int textWidth = 0;
            int topColor = 0;
            int bottomColor = 250;
            int frameColor = 16711680;
            if (difficulty2 >= 7) {
                topColor = 8388736;
                bottomColor = 16711808;
            }
            if (difficulty2 == 6 && isPlaying) {
                topColor = 0;
                bottomColor = 0;
            }
            int r1 = topColor >> 16;
            int g1 = (topColor >> 8) & 255;
            int b1 = topColor & 255;
            int r2 = bottomColor >> 16;
            int g2 = (bottomColor >> 8) & 255;
            int b2 = bottomColor & 255;
            int dr = r2 - r1;
            int dg = g2 - g1;
            int db = b2 - b1;
            // Background gradient, one line per row, turning back at the middle row
            for (int row = 0; row < 160; row++) {
                int t;
                if (row < 80) {
                    t = row;
                } else if (row == 80) {
                    r1 = r2;
                    g1 = g2;
                    b1 = b2;
                    t = 0;
                } else {
                    t = 80 - row;
                }
                g.setColor(r1 + dr * t / 80, g1 + dg * t / 80, b1 + db * t / 80);
                g.drawLine(0, row, 128, row);
            }
            if ((drawFlags & 1) != 0) {
                g.drawImage(iconImages[5], 2, 158, 36);
            }
            if ((drawFlags & 2) != 0) {
                g.drawImage(iconImages[4], 126, 158, 40);
            }
            int y = 2;
            int y2 = 32;
            int labelAnchor = 17;
            int hasIcon = iconImages2[difficulty2] != null ? 1 : 0;
            int showLabel = 1;
            if (difficulty2 < 3) {
                y = 5;
                y2 = 80 + (5 + iconImages2[difficulty2].getHeight()) / 2 + 3 - 2;
                labelAnchor = 3;
            } else if (!fadeFlag && !flagF2) {
                labelAnchor = 3;
                y2 = 80;
            }
            if (difficulty2 == 6) {
                if (isPlaying) {
                    y = 10;
                    g.drawImage(giftImage, 113, 145, 40);
                    drawLabel(9, 20, 45, 128, 20);
                    showLabel = 0;
                } else {
                    y2 = 32;
                    drawLabel(20, 64, 80, 128, 3);
                }
            }
            if (difficulty2 == 7) {
                drawLabel(23, 64, 32, 128, 17);
            }
            if (difficulty2 == 8) {
                g.setColor(16777200);
                g.drawRect(10, 80, 108, 20);
                drawCursor(g);
                drawText(allowAdvance, 64, 91, 128, 3);
                textWidth = font.measureText(allowAdvance);
            }
            if (fadeFlag) {
                int rowHeight = Math.max(2 * font.lineHeight, animFrames[cursorIndex2][itemIndices[cursorIndex2][0]].getHeight()) + 4;
                if (cursorIndex2 == 2) {
                    rowHeight += 5;
                }
                bulletCount2 = Math.min(groupSize, 4);
                int listTop = (160 - bulletCount2 * rowHeight) / 2;
                if (bulletCount2 > 2) {
                    listTop += (y2 + 0) / 2;
                }
                // Scroll arrows above and below the visible rows
                if (bulletCount2 < groupSize) {
                    if (groupCursor > 0) {
                        drawArrow(g, 64, listTop - 8 - 2, 16, 65535, true, false);
                    }
                    if (groupCursor < groupSize - 1) {
                        drawArrow(g, 64, listTop + bulletCount2 * rowHeight + 8 + 2, 16, 65535, true, true);
                    }
                }
                int rowY = listTop;
                for (int i10 = tickCount; i10 < tickCount + bulletCount2; i10++) {
                    int item = itemIndices[cursorIndex2][i10];
                    int centerY = rowY + rowHeight / 2;
                    g.drawImage(animFrames[cursorIndex2][item], 22, centerY, 6);
                    drawLabel(collisionGrid[cursorIndex2][item], 22 + animFrames[cursorIndex2][item].getWidth() + 2, centerY + 0 + 2, 128, 6);
                    rowY = centerY + rowHeight / 2;
                }
                int visibleIndex = groupCursor - tickCount;
                int frameHeight = rowHeight - 2 + 3;
                int frameY = listTop + rowHeight * visibleIndex + 1 - 2;
                g.setColor(frameColor);
                g.drawRect(21, frameY, 86, frameHeight);
            }
            if (hasIcon != 0) {
                g.drawImage(iconImages2[difficulty2], 64, y, 17);
            }
            if ((difficulty2 != 6 || !isPlaying) && showLabel != 0) {
                drawLabel(ammo2, 64, y2, 128, labelAnchor);
            }
            // Blinking caret or hint box
            if (System.currentTimeMillis() % 1000L > 500L) {
                if (difficulty2 == 8) {
                    g.setColor(16777200);
                    int caretX = 64 + textWidth / 2 + 2;
                    g.drawLine(caretX, 83, caretX, 97);
                } else {
                    drawCursor(g);
                }
            }
            if (paletteIndex <= 1) {
                return;
            }
            if (!flagF2) {
                int offset = Math.abs(Math.abs((int) System.currentTimeMillis()) / 50 % 10 - 5) - 2;
                int leftImage = 1;
                int rightImage = 3;
                if (gameOver) {
                    leftImage = 0;
                    animCounter2++;
                }
                g.drawImage(iconImages[leftImage], 2 + offset, 80, 6);
                if (isLoading) {
                    rightImage = 2;
                    animCounter2++;
                }
                g.drawImage(iconImages[rightImage], 126 - offset, 80, 10);
                if (animCounter2 > 4) {
                    gameOver = false;
                    isLoading = false;
                    animCounter2 = 0;
                }
            }
        }
    }

    private static void drawArrow(Graphics g, int x, int y, int size, int color, boolean horizontal, boolean inverse) {
        int i = inverse ? -1 : 1;
        if (size % 2 == 0) {
            size--;
        }
        g.setColor(16777215);
        if (horizontal) {
            g.fillTriangle(x, y, x - (size >> 1), y + i * (size >> 1), x + (size >> 1), y + i * (size >> 1));
        } else {
            g.fillTriangle(x, y, x - i * (size >> 1), y - (size >> 1), x - i * (size >> 1), y + (size >> 1));
        }
        g.setColor(color);
        if (horizontal) {
            g.fillTriangle(x, y + i, (x - (size >> 1)) + 2, (y + i * (size >> 1)) - i, ((size >> 1) + x) - 2, (y + i * (size >> 1)) - i);
            return;
        }
        g.fillTriangle(x - i, y, (x - i * (size >> 1)) + i, (y - (size >> 1)) + 2, (x - i * (size >> 1)) + i, (y + (size >> 1)) - 2);
    }

    private static void drawCursor(Graphics g) {
        if (hasText) {
            cameraY = font.measureTextHeight(getBlockBytes(bonusCount), 78) + 3;
            layoutPanel();
            g.setColor(16711680);
            g.fillRect(heroY, heroSpeed - 3, cameraX, cameraY);
            drawLabel(bonusCount, 64, heroSpeed + 1, 78, 17);
        }
    }

    private static void drawLabel(int textId, int x, int y, int maxWidth, int anchor) {
        font.currentPalette = 0;
        int savedSpacing = Animation.getOffset();
        if (fadeFlag && cursorIndex2 != 2) {
            Animation.setOffset(savedSpacing - 3);
        }
        font.drawWrappedText(getBlockBytes(textId), x, y, maxWidth, anchor);
        if (fadeFlag && cursorIndex2 != 2) {
            Animation.setOffset(savedSpacing);
        }
    }

    private static void drawText(String textString, int x, int y, int maxWidth, int anchor) {
        int savedSpacing = Animation.getOffset();
        if (fadeFlag && cursorIndex2 != 2) {
            Animation.setOffset(savedSpacing - 3);
        }
        font.currentPalette = 0;
        font.drawWrappedText(textString, x, y, maxWidth, anchor);
        if (fadeFlag && cursorIndex2 != 2) {
            Animation.setOffset(savedSpacing);
        }
    }

    public final void run() {
        Thread.yield();
        while (state != -1) {
            repaint();
            serviceRepaints();
            if (errorMessage != null) {
                state = -1;
            }
            do {
                frameElapsed = System.currentTimeMillis() - frameTime;
                Thread.yield();
                if (frameElapsed < 0) {
                    break;
                }
            } while (frameElapsed < 142);
            frameTime = System.currentTimeMillis();
        }
        GloftDRVR.instance.destroyApp(true);
        System.gc();
        try {
            Thread.sleep(6);
        } catch (Exception e) {
        }
    }

    private static void setSoftKeyIds(int left, int right) {
        if (left != -1) {
            cursorY = left;
        }
        if (right != -1) {
            eventCount = right;
        }
    }

    private static void drawState() {
        if (font == null) {
            return;
        }
        if (cashTotal != cursorY || cursorX != eventCount || firstRun) {
            if (state != 17 || autoScroll) {
                firstRun = false;
                cashTotal = cursorY;
                cursorX = eventCount;
                font.currentPalette = 0;
                graphics.setClip(0, 0, 128, 160);
                if (cursorX > 1) {
                    if (cursorX == 4) {
                        if (state == 17) {
                            fillWedge(124, 158, 3, 16777215, 1);
                        }
                    } else if (state != 17) {
                        font.drawText(highScoreNames[cursorX], 127, 160, 40);
                    }
                }
                if (cashTotal > 1) {
                    font.drawText(highScoreNames[cashTotal], 1, 160, 36);
                }
            }
        }
    }

    private static void initSoftKeyLabels() {
        highScoreNames = new String[7];
        highScoreNames[0] = "";
        highScoreNames[1] = "";
        for (int i = 2; i < 7; i++) {
            highScoreNames[i] = getBlockString(0 + (i - 2));
        }
    }
	public static int[][] tables;
	public static int originX;
	public static int originY;
	public static int canvasWidth;
	public static int canvasHeight;
	public static int tickCounter;
	public static int blinkCounter;
	public static boolean musicLoaded;
	public static int menuOffset;
	public static int menuSize;
	public static int scrollPos;
	public static int lap;
	public static int laps;
	public static boolean repaintAll;
	public static byte[] frameKeys;
	public static byte[] keyStates;
	public static int keyMask;
	public static long currentTime;
	public static int frameCount;
	public static int frameDelta;
	public static long elapsedTime;
	public static String errorText;
	public static String errorState;
	public static int subState;
	public static boolean stateChanged;
	public static boolean firstFrame;
	public static int stateCounter;
	public static boolean vibrationOn;
	public static int mode;
	public static byte[] bestStage = new byte[4];
	public static boolean gameInProgress;
	public static int raceCounter;
	public static boolean raceFinished;
	public static boolean levelLoaded;
	public static int stage;
	public static int points;
	public static int carModel;
	public static int carColor;
	public static int raceIndex;
	public static boolean cupActive;
	public static int[] slotLimits = new int[9];
	public static int totalScore;
	public static int currentTimer;
	public static int storedTimer;

	// Fills a triangle row by row; direction selects which way it points.
	private static void fillWedge(int x, int y, int size, int color, int direction) {
		Animation.graphics.setColor(color);
		for (int row = 0; row < size; row++) {
			if (direction == 0) {
				Animation.graphics.fillRect(x - row, y + row, 2 * row + 1, 1);
			} else if (direction == 1) {
				Animation.graphics.fillRect(x - row, y - row, 2 * row + 1, 1);
			} else if (direction == 2) {
				Animation.graphics.fillRect(x + row, y - row, 1, 2 * row + 1);
			} else if (direction == 3) {
				Animation.graphics.fillRect(x - row, y - row, 1, 2 * row + 1);
			}
		}
	}

	public final void hideNotify() {
		suspend();
		if (currentSound == 0) {
			pausedSound = currentSound;
		}
		requestPlayback();
	}

	public final void showNotify() {
		resume();
		if (pausedSound != -1L) {
			selectTrack((int) pausedSound);
			pausedSound = -1L;
		}
	}

	private static void suspend() {
		paused = true;
	}

	private static void resetStateCounter() {
		if (state != 2 && state != 3 && state != 4 && state != 25 && state != 0) {
			animStep = -1;
			if (state != 29 && state != 30) {
				subState = 0;
			}
		}
	}

	private static void resume() {
		stateChanged = true;
		resetStateCounter();
		resetInputState();
		lastFrameTime = System.currentTimeMillis();
		paused = false;
		switch (state) {
		case 1:
		case 8:
		case 9:
		case 12:
		case 13:
		case 15:
		case 16:
		case 28:
		case 31:
			currentTimer = storedTimer;
			break;
		case 17:
			showOptions();
			return;
		default:
			break;
		}
	}

	public final void paint(Graphics graphics) {
		render(graphics);
	}

	private static void render(Graphics target) {
		Animation.graphics = target;
		if (paused) {
			return;
		}
		currentTime = System.currentTimeMillis();
		frameDelta = (int) (currentTime - lastFrameTime);
		lastFrameTime = currentTime;
		if (frameDelta > 819) {
			frameDelta = 819;
		}
		bestTime += (long) frameDelta;
		frameCount++;
		try {
			graphics = target;
			updateState();
			if (animStep < 1) {
				firstRun = true;
			}
			drawState();
		} catch (Exception e) {
			errorText = new StringBuffer().append(errorText).append(e.toString()).toString();
			errorState = new StringBuffer().append(errorState).append("state ").append(state).append(" sub=").append(subState).append(" cnt=")
					.append(animStep).toString();
			state = 42;
		}
		updateKeys();
		firstFrame = false;
		if (state == 42) {
			graphics.setClip(0, 0, 128, 160);
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, 128, 160);
			graphics.setColor(255, 255, 255);
			graphics.drawString(errorText, 0, 20, 20);
			graphics.drawString(errorState, 0, 40, 20);
		}
	}

	public static boolean isKeyDown(int key) {
		if ((1 << key & keyMask) != 0) {
			return true;
		}
		return false;
	}

	public final void keyPressed(int keyCode) {
		byte key = mapKey(keyCode);
		keyMask |= 1 << key;
		if (keyStates[key] > 0) {
			return;
		}
		for (int other = 0; other < 20; other++) {
			if (keyStates[other] > 0 && key != other) {
				keyStates[other] *= -1;
			}
		}
		keyStates[key] = 1;
	}

	public final void keyRepeated(int keyCode) {}

	public final void keyReleased(int keyCode) {
		byte key = mapKey(keyCode);
		keyMask &= ~(1 << key);
		if (keyStates[key] > 0) {
			keyStates[key] *= -1;
		}
	}

	// Maps device key codes to internal key indices 0..19.
	private static byte mapKey(int keyCode) {
		switch (keyCode) {
		case -7:
			return 19;
		case -6:
			return 18;
		case -5:
			return 17;
		case -4:
			return 16;
		case -3:
			return 15;
		case -2:
			return 14;
		case -1:
			return 13;
		case KEY_POUND:
			return 12;
		case KEY_STAR:
			return 11;
		case KEY_NUM0:
			return 1;
		case KEY_NUM1:
			return 2;
		case KEY_NUM2:
			return 3;
		case KEY_NUM3:
			return 4;
		case KEY_NUM4:
			return 5;
		case KEY_NUM5:
			return 6;
		case KEY_NUM6:
			return 7;
		case KEY_NUM7:
			return 8;
		case KEY_NUM8:
			return 9;
		case KEY_NUM9:
			return 10;
		default:
			return 0;
		}
	}

	// Positive values count frames held, negative values mark a release.
	private static void updateKeys() {
		for (int key = 0; key < 20; key++) {
			frameKeys[key] = keyStates[key];
			if (keyStates[key] != 0) {
				if (keyStates[key] < 0) {
					keyStates[key] = 0;
				} else if (keyStates[key] < 126) {
					keyStates[key]++;
					if (key >= 18) {
						keyStates[key] *= -1;
					}
				}
			}
		}
	}

	private static void resetInputState() {
		for (int key = 0; key < 20; key++) {
			frameKeys[key] = 0;
			keyStates[key] = 0;
		}
		keyMask = 0;
	}

	private static boolean anyActionKeyReleased() {
		for (int key = 13; key < 20; key++) {
			if (frameKeys[key] < 0) {
				return true;
			}
		}
		return false;
	}

	public static void setState(int newState) {
		if (state == 17) {
			requestPlayback();
		}
		state = newState;
		subState = 0;
		stateChanged = true;
		firstFrame = true;
		firstRun = true;
		animStep = -1;
	}

	private static void newGame() {
		CarAgent.levelGrid = (int[][]) null;
		levelLoaded = false;
		clearScene();
		raceCounter = 0;
		raceFinished = false;
		sprites = new Animation[9];
		resetProgress();
		clearData();
	}

	// Boot: a fresh game and sprite table, then the portal entries from the suite's attributes.
	private static void initTitle() {
		newGame();
		beginSession();
	}

	private static void resetProgress() {
		currentMission = 0;
		currentLevel = 0;
		charIndex = 0;
		accumulatedBonus = 0;
		levelSelectUnlocked = false;
		currentObjectiveIndex = 0;
		cupActive = false;
		slotLimits[0] = 16;
		slotLimits[7] = 16;
		slotLimits[1] = 8;
		slotLimits[2] = 8;
		slotLimits[3] = 8;
		slotLimits[6] = 12;
		slotLimits[4] = 12;
		slotLimits[5] = 12;
		slotLimits[8] = 12;
	}

	private static void drawTextById(int textId, int x, int y, int anchor) {
		drawText(getBlockString(textId), x, y, anchor);
	}

	private static void drawText(String text, int x, int y, int anchor) {
		font.drawText(text, x, y, anchor);
	}

	private static void drawPacked(byte[] text, int x, int y, int anchor) {
		font.drawText(text, x, y, anchor);
	}

	private static void drawPackedScaled(byte[] text, int x, int y, int limit, int anchor) {
		font.drawWrappedText(text, x, y, limit, anchor);
	}

	private static void drawTextByIdLimited(int textId, int x, int y, int anchor, int limit) {
		font.drawWrappedText(getBlockBytes(textId), x, y, limit, anchor);
	}

	// Writes (save == true) or reads the progress record; marker byte 33 identifies a valid record.
	private static boolean saveGame(boolean save) {
		RecordStore store = null;
		RecordEnumeration enumeration = null;
		try {
			byte[] data = new byte[22];
			enumeration = (store = RecordStore.openRecordStore("Driver", true)).enumerateRecords(null, null, false);
			if (save) {
				data[0] = 33;
				data[2] = (byte) (levelSelectUnlocked ? 1 : 0);
				data[3] = (byte) (soundOn ? 1 : 0);
				data[5] = (byte) (dirty ? 1 : 0);
				data[14] = (byte) (accumulatedBonus >> 24 & 0xff);
				data[15] = (byte) (accumulatedBonus >> 16 & 0xff);
				data[16] = (byte) (accumulatedBonus >> 8 & 0xff);
				data[17] = (byte) (accumulatedBonus >> 0 & 0xff);
				data[6] = (byte) currentLevel;
				data[7] = (byte) currentMission;
				data[8] = (byte) charIndex;
				data[9] = (byte) carModel;
				data[10] = (byte) carColor;
				data[11] = (byte) difficulty;
				data[12] = (byte) (active ? 1 : 0);
				if (bestStage[currentLevel] < currentMission + 1) {
					bestStage[currentLevel] = (byte) (currentMission + 1);
				}
				System.arraycopy(bestStage, 0, data, 18, 4);
				if (enumeration.hasNextElement()) {
					store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
					return true;
				}
				store.addRecord(data, 0, data.length);
				return true;
			}
			try {
				byte[] record;
				byte marker;
				if ((marker = (record = store.getRecord(enumeration.nextRecordId()))[0]) == 33) {
					levelSelectUnlocked = record[2] != 0;
					soundOn = record[3] != 0;
					dirty = record[5] != 0;
					currentLevel = record[6];
					currentMission = record[7];
					charIndex = record[8];
					carModel = record[9];
					carColor = record[10];
					difficulty = record[11];
					active = record[12] != 0;
					accumulatedBonus = (record[14] & 0xff) << 24 | (record[15] & 0xff) << 16 | (record[16] & 0xff) << 8
							| (record[17] & 0xff) << 0;
					System.arraycopy(record, 18, bestStage, 0, 4);
				}
				return true;
			} catch (InvalidRecordIDException e) {
				enumeration.reset();
			}
		} catch (RecordStoreException e) {
			return false;
		} finally {
			if (enumeration != null) {
				enumeration.destroy();
			}
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException e) {}
			}
			System.gc();
		}
		return false;
	}

	// Reads a car definition from resource "/8"; speeds are converted from km/h to m/s in fixed point.
	private static int loadLevelRecord(int entry, CarAgent car) {
		int result = -1;
		try {
			openResource("/8");
			seekToEntry(entry);
			if (car.id != 0) {
				car.place(0, 0, 0, 0, 0);
			}
			result = readByte();
			car.mass = readShortValue() << 12;
			car.grip = scaleFixed(readShortValue(), 8);
			for (int gear = 0; gear < 5; gear++) {
				int value = readShortValue();
				if (gear == 0) {
					value = -value;
				}
				car.gearSpeeds[gear] = (value << 12) * 10 / 36;
			}
			int stepCount = readByte();
			car.speedTable = new int[stepCount + 1];
			car.speedTable[0] = 0;
			for (int step = 0; step < stepCount; step++) {
				int value = readShortValue();
				car.speedTable[step + 1] = (value << 12) * 10 / 36;
			}
			car.stats = new short[31];
			int first;
			int firstScaled = ((first = readByte()) * 10 << 12) / 1000;
			car.stats[0] = (short) firstScaled;
			int second;
			int secondScaled = ((second = readByte()) * 10 << 12) / 1000;
			car.stats[1] = (short) secondScaled;
			car.stats[2] = (short) (readByte() * 100);
			car.durability = car.stats[2];
			car.stats[3] = (short) readByte();
			car.stats[14] = (short) readByte();
			car.stats[30] = (short) readByte();
			car.stats[4] = (short) readByte();
			car.stats[5] = (short) readByte();
			car.stats[6] = (short) readByte();
			car.stats[7] = (short) readByte();
			car.stats[8] = (short) readByte();
			car.stats[9] = (short) readByte();
			car.stats[10] = (short) readByte();
			int tenths = readByte();
			car.stats[11] = (short) (tenths * 10);
			if (car.id == 0) {
				CarAgent.tripleData = new byte[11][];
				for (int block = 0; block < 11; block++) {
					int count = readByte();
					CarAgent.tripleData[block] = new byte[count * 3];
					if (count > 0) {
						readBytesRange(CarAgent.tripleData[block], 0, count * 3);
					}
				}
			} else {
				for (int block = 0; block < 11; block++) {
					int count;
					skipBytes((count = readByte()) * 3);
				}
			}
			car.partCount = (byte) readByte();
			for (int part = 0; part < car.partCount; part++) {
				readByte();
			}
			car.stats[16] = (short) readShortValue();
			car.stats[17] = (short) readShortValue();
			car.stats[18] = (short) readShortValue();
			car.stats[19] = (short) readShortValue();
			car.stats[20] = (short) readShortValue();
			car.stats[21] = (short) readShortValue();
			car.stats[22] = (short) readShortValue();
			car.stats[23] = (short) readShortValue();
			car.stats[24] = (short) readShortValue();
			car.stats[25] = (short) readShortValue();
			car.stats[26] = (short) readShortValue();
			car.stats[27] = (short) readShortValue();
			car.stats[28] = (short) readShortValue();
			car.stats[29] = (short) readShortValue();
		} catch (Exception e) {}
		return result;
	}

	private static void resetGame() {
		openResource("/0");
		Animation.charMap = readEntry(3);
		font = new Animation();
		font.loadFont(readEntry(4));
		Animation.setOffset(3);
		font.currentPalette = -1;
		closeResource();
	}
  public static int[][] gridValues;
  public static String pendingText;
  public static int tick;
  public static int bestScore;
  public static Graphics backBuffer;
  public static Image backImage;
  public static int loadProgress;
  public static Image titleImage;
  public static Image panelImage;
  public static String titleText;
  public static int levelIndex;
  public static Animation[] sprites;
  public static int pauseTimer;
  public static Image skyImage;
  public static int playerColorIndex;
  public static int paletteSeed;
  public static int bossPhase;
  public static int barColor;
  public static int fillColorB;
  public static int gravity;
  public static int groundY;
  public static int ceilY;
  public static byte laneCount;
  public static int idleTimer;
  public static int deathTimer;
  public static int paletteCount;
  public static int paletteMask;
  public static int roadCount;
  public static byte[] roadEndJunctions;
  public static byte[] roadEndTurns;
  public static byte[] roadStartJunctions;
  public static byte[] roadStartTurns;
  public static byte[] roadLengths;
  public static short[] roadFirstSegments;
  public static byte[] segmentTurns;
  public static boolean[] spriteVisible;
  public static byte[] segmentSlopes;
  public static byte[] segmentEdgeClips;
  public static int sampleRate;
  public static int junctionCount;
  public static byte[] junctionLengths;
  public static short[][] junctionRoads;
  public static int clipY;
  public static int cameraOffset;
  public static int clipH;
  public static int currentJunction;
  public static int returnState;
  public static short[][] missionObjectives;
  public static byte[] unlockState;
  public static int hoverCellRoad;
  public static int hoverCellSegment;
  public static int garageCount;
  public static int[][] garageCells;
  public static int mapTiles;
  public static byte[] pathLength3;
  public static short[][][] pathPoints;
  public static int sideStyleCount;
  public static int[] entryId;
  public static int[][] sideStyleColors;
  public static byte[] sideStyleColorMasks;
  public static byte[] sideStyleShapeSides;
  public static byte[] edgeC;
  public static byte[][] sideStyleShapes;
  public static byte[] edgeD;
  public static byte[] edgeE;
  public static byte[] edgeF;
  public static short[][] gridCellsA;
  public static short[][] attackBoxes;
  public static int[] itemCounts;
  public static int[] cellOffsets1;
  public static int[] cellOffsets2;
  public static int dropCount;
  public static byte[] cellFlags;
  public static short[] cellValues;
  public static short[][] roadTileCodes;
  public static byte[][] roadSegmentStyles;
  public static byte[][] cacheI;
  public static int[] nodeX;
  public static int[] nodeY;
  public static int[] nodeDepth;
  public static int[] nodeState;
  public static int[] nodeX2;
  public static int[] nodeY2;
  public static int[] nodeNext;
  public static int[] nodeParent;
  public static int[] nodeCost;
  public static int[] nodeCost2;
  public static int[] nodeHeuristic;
  public static short[] actorFlags;
  public static CarAgent[][] actorGrid;
  public static int[] screenWidth;
  public static int[] clipLeft;
  public static int objectScale;
  public static int charCount;
  public static int[] charColors;
  public static short[] charSpriteIds;
  public static short[] charFrames;
  public static int playerModel;
  public static CarAgent player;
  public static CarAgent[] followers;
  public static CarAgent carAgent;
  public static int targetShape;
  public static int checkpointShape;
  public static int garageShape;
  public static int hoverShape;
  public static int extraEntry;
  public static Animation hudSprite;
  public static Animation arrowSprite;

  private static void loadLevelHeader(int header) {
    try {
      openResource("/1");
      seekToEntry(header);

      playerColorIndex = readUnsignedByte();

      skipBytes(1);
      paletteSeed = readUnsignedByte();
      paletteSeed = 42;

      skipBytes(1);
      bossPhase = readUnsignedByte();

      skipBytes(1);

      barColor = 
        0xFF000000   |
        (readUnsignedByte() << 16)     |
        ((readUnsignedByte() & 0xFF) << 8)  |
        (readUnsignedByte() & 0xFF);

      fillColorB = 
        0xFF000000   |
        (readUnsignedByte() << 16)     |
        ((readUnsignedByte() & 0xFF) << 8)  |
        (readUnsignedByte() & 0xFF);

      // champs non utilisés
      readUnsignedByte(); readUnsignedByte(); readUnsignedByte();
      readUnsignedByte(); readUnsignedByte(); readUnsignedByte();
      readUnsignedByte(); readUnsignedByte(); readUnsignedByte();

      readShortValue();

      skipBytes(2);
      skipBytes(6);

      targetShape = readShortValue();

      checkpointShape = readShortValue();

      readShortValue();

      garageShape = readShortValue();

      hoverShape = readShortValue();

      gravity = 
        0xFF000000   |
        (readUnsignedByte() << 16)     |
        ((readUnsignedByte() & 0xFF) << 8)  |
        (readUnsignedByte() & 0xFF);

      groundY = 
        0xFF000000   |
        (readUnsignedByte() << 16)     |
        ((readUnsignedByte() & 0xFF) << 8)  |
        (readUnsignedByte() & 0xFF);

      readUnsignedByte(); readUnsignedByte(); readUnsignedByte();

      ceilY = readShortValue();

      readShortValue(); readShortValue();

      readUnsignedByte(); readUnsignedByte(); readUnsignedByte(); readUnsignedByte(); readUnsignedByte(); readUnsignedByte();

      // octet combiné : compteur (bits 4-6) et masque (bits 0-3)
      {
        byte packed = (byte)readUnsignedByte();
        laneCount = (byte)((packed & 0x70) >> 4);
        paletteMask = (byte)(packed & 0x0F);

        idleTimer = (ceilY * 2) / laneCount;
        deathTimer = (-(idleTimer * laneCount) / 2) + (idleTimer / 2);

        paletteCount = 0;
        for (int i = 0; i < laneCount; ++i) {
          if (((paletteMask >> i) & 0x1) == 1)
            paletteCount++;
        }
      }

      readUnsignedByte(); readUnsignedByte(); readUnsignedByte(); readUnsignedByte(); readUnsignedByte(); readUnsignedByte();

      sampleRate = readUnsignedByte();
      if (sampleRate == 0xFF) sampleRate = -1;

      readUnsignedByte(); readUnsignedByte(); readUnsignedByte(); readUnsignedByte(); readUnsignedByte();
      readUnsignedByte(); readUnsignedByte(); readUnsignedByte(); readUnsignedByte(); readUnsignedByte();
      readUnsignedByte(); readUnsignedByte(); readUnsignedByte(); readUnsignedByte(); readUnsignedByte();

      readShortValue(); readShortValue(); readShortValue();

      readUnsignedByte(); readUnsignedByte(); readUnsignedByte(); readUnsignedByte(); readUnsignedByte(); readUnsignedByte();

      objectScale = readShortValue();
      fogLevel = readUnsignedByte();

      readUnsignedByte(); readUnsignedByte(); readUnsignedByte();
      charCount = readShortValue();

      if (charCount != 0) {
        charColors = new int[charCount];
        charSpriteIds = new short[charCount];
        charFrames = new short[charCount];

        for (int idx = 0; idx < charCount; ++idx) {
          charColors[idx] = 
            0xFF000000   |
            (readUnsignedByte() << 16)     |
            ((readUnsignedByte() & 0xFF) << 8)  |
            (readUnsignedByte() & 0xFF);

          charSpriteIds[idx] = (short) readShortValue();
          charFrames[idx] = (short) readShortValue();
        }
      } else {
        charColors = null;
        charSpriteIds = null;
        charFrames = null;
      }

      int groupCount = readShortValue();

      if (groupCount > 0) {
        cellOffsets1 = new int[groupCount];
        cellOffsets2 = new int[groupCount];
        gridCellsA = new short[groupCount][];
        attackBoxes = new short[groupCount][];
        itemCounts = new int[groupCount];

        for (int idx = 0; idx < groupCount; ++idx) {
          int raw0 = readUnsignedByte(); int val0 = raw0 == 0xFF ? -1 : raw0;
          int raw1 = readUnsignedByte(); int val1 = raw1 == 0xFF ? -1 : raw1;
          int raw2 = readUnsignedByte(); int val2 = raw2 == 0xFF ? -1 : raw2;
          int count = readShortValue();

          int raw3 = readUnsignedByte(); int val3 = raw3 == 0xFF ? -1 : raw3;
          int raw4 = readUnsignedByte(); int val4 = raw4 == 0xFF ? -1 : raw4;

          itemCounts[idx] = val2 + (10 * count);
          
          if (val0 >= 0 && val1 >= 0) {
            gridCellsA[idx] = new short[2];
            gridCellsA[idx][0] = (short)val0;
            gridCellsA[idx][1] = (short)val1;
          }

          if (val3 >= 0 && val4 >= 0) {
            attackBoxes[idx] = new short[3];
            attackBoxes[idx][0] = (short)val3;
            attackBoxes[idx][1] = (short)val4;
            attackBoxes[idx][2] = 0;
          }

          cellOffsets1[idx] = readShortValue();
          cellOffsets2[idx] = readShortValue();
        }
      }

      mapTiles = readShortValue();
      if (mapTiles > 0) {
        pathLength3 = new byte[mapTiles];
        pathPoints = new short[mapTiles][][];

        for (int idx = 0; idx < mapTiles; ++idx) {
          pathLength3[idx] = (byte)readUnsignedByte();
          pathPoints[idx] = new short[pathLength3[idx]][];

          for (int j = 0; j < pathLength3[idx]; ++j) {
            short[] shape = null;
            byte kind = (byte)readUnsignedByte();
            
            if (kind == 0) {
              shape = new short[5];
              shape[0] = (short)kind;
              shape[2] = (short)readUnsignedByte();
              shape[3] = (short)readUnsignedByte();
              shape[4] = (short)readUnsignedByte();
            } else if (kind == 1) {
              shape = new short[8];
              shape[0] = (short)kind;
              shape[2] = (short)readShortValue();
              shape[4] = (short)readShortValue();
              shape[3] = (short)readShortValue();
              shape[5] = (short)readShortValue();
              shape[7] = (short)readShortValue();
              shape[6] = (short)readShortValue();
              shape[1] = (short)readShortValue();
            } else if (kind == 2) {
              shape = new short[11];
              shape[0] = (short)kind;
              shape[2] = (short)readShortValue();
              shape[4] = (short)readShortValue();
              shape[3] = (short)readShortValue();
              shape[5] = (short)readShortValue();
              shape[7] = (short)readShortValue();
              shape[6] = (short)readShortValue();
              shape[8] = (short)readShortValue();
              shape[10] = (short)readShortValue();
              shape[9] = (short)readShortValue();
              shape[1] = (short)readShortValue();
            }

            pathPoints[idx][j] = shape;
          }
        }
      }

      sideStyleCount = readShortValue();
      if (sideStyleCount > 0) {
        entryId = new int[sideStyleCount];
        sideStyleColorMasks = new byte[sideStyleCount];
        sideStyleColors = new int[sideStyleCount][2];
        sideStyleShapeSides = new byte[sideStyleCount];
        edgeC = new byte[sideStyleCount];
        sideStyleShapes = new byte[sideStyleCount][2];
        edgeD = new byte[sideStyleCount];
        edgeE = new byte[sideStyleCount];
        edgeF = new byte[sideStyleCount];

        for (int idx = 0; idx < sideStyleCount; ++idx) {
          entryId[idx] = readShortValue();

          sideStyleColorMasks[idx] = (byte)readUnsignedByte();

          for (int j = 0; j < 2; ++j) {
            sideStyleColors[idx][j] = 
              0xFF000000   |
              (readUnsignedByte() << 16)     |
              ((readUnsignedByte() & 0xFF) << 8)  |
              (readUnsignedByte() & 0xFF);
          }

          sideStyleShapeSides[idx] = (byte)readUnsignedByte();
          edgeC[idx] = (byte)readUnsignedByte();
          sideStyleShapes[idx][0] = (byte)readUnsignedByte();
          sideStyleShapes[idx][1] = (byte)readUnsignedByte();
          edgeD[idx] = (byte)readUnsignedByte();
          edgeE[idx] = (byte)readUnsignedByte();
          edgeF[idx] = (byte)readUnsignedByte();
        }
      }

      dropCount = readShortValue();
      if (dropCount > 0) {
        cellFlags = new byte[dropCount + 2];
        cellValues = new short[dropCount + 2];

        for (int idx = 0; idx < dropCount; ++idx) {
          cellFlags[idx] = (byte)readUnsignedByte();
          cellValues[idx] = (short)readShortValue();
        }
      }

      CarAgent.levelGrid = new int[3][];

      for (int idx = 0; idx < 3; ++idx) {
        CarAgent.levelGrid[idx] = new int[2];
      }

      roadCount = readShortValue();
      roadGroups = new byte[roadCount];
      roadLengths = new byte[roadCount];
      roadFirstSegments = new short[roadCount];
      spriteVisible = new boolean[roadCount];
      roadEndJunctions = new byte[roadCount];
      roadEndTurns = new byte[roadCount];
      roadStartJunctions = new byte[roadCount];
      roadStartTurns = new byte[roadCount];
      roadTileCodes = new short[roadCount][];
      roadSegmentStyles = new byte[roadCount][];

      short offset = 0;
      
      for (int idx = 0; idx < roadCount; ++idx) {
        roadFirstSegments[idx] = offset;
        roadLengths[idx] = (byte) readUnsignedByte();
        offset += roadLengths[idx];
      }
      
      // Allocation des structures segmentées
      segmentTurns = new byte[offset];
      segmentSlopes = new byte[offset];
      segmentEdgeClips= new byte[offset];

      for (int idx = 0; idx < roadCount; ++idx) {
        roadGroups[idx] = (byte) readShortValue();
        roadEndJunctions[idx] = (byte) readShortValue();
        roadEndTurns[idx] = (byte) readUnsignedByte();
        roadStartJunctions[idx] = (byte) readShortValue();
        roadStartTurns[idx] = (byte) readUnsignedByte();

        for (int j = 0; j < roadLengths[idx]; ++j) {
          int word = readShortValue();
          int yaw = (word >> 11) & 0x1F;
          if (yaw > 15) yaw -= 32;
          segmentTurns[roadFirstSegments[idx] + j] = (byte)((yaw << 11) / 360);
        
          int pitch = (word >> 6) & 0x1F;
          if (pitch > 15) pitch -= 32;
          segmentSlopes[roadFirstSegments[idx] + j] = (byte)((pitch << 11) / 360);

          segmentEdgeClips[roadFirstSegments[idx] + j] = (byte)(word & 0x3F);
        }

        roadTileCodes[idx] = new short[roadLengths[idx]];
      
        for (int j = 0; j < roadLengths[idx]; ++j) {
          short value = (short) readShortValue();
          roadTileCodes[idx][j] = value;
        }

        roadSegmentStyles[idx] = new byte[roadLengths[idx]];

        for (int j = 0; j < roadLengths[idx]; ++j) {
          roadSegmentStyles[idx][j] = (byte) readUnsignedByte();
        }
      }

      junctionCount = readShortValue();
      junctionLengths = new byte[junctionCount];
      junctionRoads = new short[junctionCount][4];
      cacheI = new byte[junctionCount][];
      
      for (int idx = 0; idx < junctionCount; ++idx) {
        junctionLengths[idx]  = (byte) readShortValue();
        junctionRoads[idx][0] = (short) readUnsignedByte();
        junctionRoads[idx][1] = (short) readUnsignedByte();
        junctionRoads[idx][2] = (short) readUnsignedByte();
        junctionRoads[idx][3] = (short) readUnsignedByte();

        cacheI[idx] = new byte[junctionLengths[idx] * 2];
      
        for (int j = 0; j < junctionLengths[idx] * 2; ++j) {
          cacheI[idx][j] = (byte) readUnsignedByte();
        }
      }

      garageCells = new int[5][2];
      garageCount = 0;

      for (int idx = 0; idx < roadCount; ++idx) {
        for (int j = 0; j < roadLengths[idx]; ++j) {
          short value = roadTileCodes[idx][j];

          if ((value & 0xF000) == 0x3000) {
            int kind = value & 0x7FF;

            if (kind == garageShape) {
              garageCells[garageCount][0] = idx;
              garageCells[garageCount][1] = j;
              garageCount++;
            } else if (kind == hoverShape) {
              hoverCellRoad = idx;
              hoverCellSegment = j;
            }
          }
        }
      }

      currentJunction = 0;
      clipY = junctionLengths[currentJunction];
      cameraOffset = clipY >> 1;
      clipH = ceilY * cameraOffset;

      loadMap();
    } catch (Exception e) {
    }
  }

  private static int blendColor(int from, int to, int alpha) {
    int mask = 0xFF0000;
    int result = 0xFF000000;

    if (alpha <= 0)   return to;
    if (alpha >= 256) return from;

    while (mask > 0) {
      int r = ((to   & mask) * (256 - alpha) + (from & mask) * alpha) >> 8;
      result |= r & mask;
      mask >>= 8;
    }
    return result;
  }

  // chargement par étapes : une étape de loadStep par appel
  private static void loadTitleStep() {
    switch (animStep) {
      case 1:
        openResource("/3");
        frameImageA = loadImage(22);
        break;
      case 2:
        frameImageB = loadImage(25);
        closeResource();
        initTitle();
        break;
      case 3:
        saveGame(false);
        break;
      case 4:
        openResource("/0");
        break;
      case 5:
        initSeedTable(0, -1);
        break;
      case 6:
        resetGame();
        break;
      case 7:
        openResource("/2");
        break;
      case 8:
        loadEntry(0);
        loadEntry(1);
        lives = 4096;
        break;
      case 9:
        bestScore = font.measureResource(3);
        initSoftKeyLabels();
        titleText = getBlockString(5);
        closeResource();
        break;
      case 10:
      case 11:
      case 12:
        break;
      default:
        if (animStep > 1 && lives > 28672) {
          setRangeBounds(7, 8, 8, 6, 89, 1);
          setState(1);
        }
        break;
    }
    System.gc();
  }

  private static void loadMenuStep() {
    switch (animStep) {
      case 0:
        frameImageA = null;
        frameImageB = null;
        clearCache();
        openResource("/6");
        break;
      case 1:
        loadSprite(0, true);
        loadSprite(1, true);
        break;
      case 2:
        loadSprite(2, false);
        sprites[2].addSequence(0, 0, -1, 0, 3);
        sprites[2].prepare();
        loadSprite(3, true);
        break;
      case 3:
        loadSprite(4, true);
        loadSprite(5, true);
        break;
      case 4:
        loadSprite(6, true);
        break;
      case 5:
        loadSprite(7, false);
        sprites[7].addSequence(1, 0, -1, 0, 3);
        sprites[7].addSequence(2, 0, 6, 0, 3);
        sprites[7].prepare();
        loadSprite(8, false);
        sprites[8].addSequence(1, 0, -1, 0, 3);
        sprites[8].prepare();
        closeResource();
        break;
      case 6:
        preloadTracks(0, 2);
        openResource("/3");
        break;
      case 7:
        cursorImage = loadImage(21);
        panelImage = loadImage(23);
        break;
      case 8:
        frameImageC = loadImage(24);
        backImage = Image.createImage(128, 160);
        backBuffer = backImage.getGraphics();
        closeResource();
        break;
      case 9:
        openResource("/2");
        loadEntry(2);
        closeResource();
        break;
      default:
        if (animStep >= 10) {
          setState(5);
        }
        break;
    }
    System.gc();
  }

  private static void loadReturnStep() {
    switch (animStep) {
      case 0:
        clearData();
        preloadTracks(0, 0);
        break;
      case 1:
        saveGame(true);
        break;
      case 2:
        openResource("/3");
        break;
      case 3:
        backImage = Image.createImage(128, 160);
        backBuffer = backImage.getGraphics();
        break;
      case 4:
        cursorImage = loadImage(21);
        panelImage = loadImage(23);
        break;
      case 5:
        frameImageC = loadImage(24);
        closeResource();
        break;
      case 6:
        openResource("/2");
        loadEntry(2);
        closeResource();
        break;
      default:
        if (animStep >= 10) {
          selectTrack(0);
          showTitle();
        }
        break;
    }
    System.gc();
  }

  // dégradé vertical par bandes de hauteur step, de fromColor à toColor
  private static void fillGradient(Graphics graphics, int top, int step, int height, int fromColor, int toColor) {
    int bands = height / step;
    int fromBlue = fromColor & 0xff;
    int fromGreen = (fromColor & 0xff00) >> 8;
    int fromRed = (fromColor & 0xff0000) >> 16;
    int toBlue = toColor & 0xff;
    int toGreen = (toColor & 0xff00) >> 8;
    int toRed = (toColor & 0xff0000) >> 16;
    for (int band = 0; band <= bands; band++) {
      graphics.setColor(fromBlue + band * (toBlue - fromBlue) / bands
          + (fromGreen + band * (toGreen - fromGreen) / bands << 8)
          + (fromRed + band * (toRed - fromRed) / bands << 16));
      graphics.fillRect(0, top + step * band, 128, step);
    }
  }

  private static void loadRaceStep() {
    switch (animStep) {
      case 0:
        clearCache();
        panelImage = null;
        cursorImage = null;
        backImage = null;
        backBuffer = null;
        releaseTracks(0, 7);
        preloadTracks(0, 0);
        saveGame(true);
        break;
      case 1:
        preloadTracks(6, 7);
        preloadTracks(3, 5);
        nodeX = new int[8];
        nodeY = new int[9];
        nodeDepth = new int[9];
        nodeState = new int[9];
        roadEdges = new int[9];
        clipBottom = new int[9];
        nodeNext = new int[9];
        nodeParent = new int[9];
        nodeCost = new int[8];
        clipWidth = new int[9];
        nodeHeuristic = new int[9];
        actorFlags = new short[8];
        actorGrid = new CarAgent[8][10];
        screenX = new int[9];
        screenWidth = new int[9];
        clipLeft = new int[9];
        break;
      case 2:
        loadLevelHeader(directionOffsets[currentLevel][0]);
        break;
      case 3:
        loadLevelData();
        player = new CarAgent(0);
        playerModel = loadLevelRecord(objectiveCars[missionObjectives[currentMission][currentObjectiveIndex]], player);
        currentTrack2 = new CarAgent(3);
        loadLevelRecord(3, currentTrack2);
        currentTrack2.stats[11] /= 2;
        break;
      case 4:
        openResource("/4");
        break;
      case 5:
      case 7:
      case 8:
      case 10:
        break;
      case 6:
        {
          backImage2 = Image.createImage(128, 50);
          backBuffer = backImage2.getGraphics();
          fillGradient(backBuffer, 0, 3, 50, barColor, fillColorB);
          Animation backdrop = new Animation();
          backdrop.load(readEntry(0), 0);
          backdrop.cacheImages(1 << playerColorIndex, 0, -1, -1);
          backdrop.prepare();
          Graphics savedTarget = Animation.graphics;
          Animation.graphics = backBuffer;
          backdrop.currentPalette = playerColorIndex;
          backdrop.drawFrame(playerColorIndex, 64, 50, 0);
          Animation.graphics = savedTarget;
          backBuffer = null;
          break;
        }
      case 9:
        enemySprites = new CarAgent[2];
        for (int i = 0; i < 2; i++) {
          enemySprites[i] = new CarAgent(2);
          enemySprites[i].stats = new short[31];
          enemySprites[i].stats[7] = 120;
          enemySprites[i].stats[11] = 200;
        }
        actors = new CarAgent[2];
        for (int i = 0; i < 2; i++) {
          actors[i] = new CarAgent(1);
          actors[i].copyFrom(player);
          actors[i].stats[7] = 120;
          actors[i].stats[11] = 200;
        }
        break;
      case 11:
        closeResource();
        break;
      case 12:
        openResource("/2");
        loadEntry(3);
        if (bonusItem != -1) {
          loadEntry(bonusItem);
        }
        setCurrentBlock(3);
        closeResource();
        break;
      case 13:
        footerBox = sprites[4];
        cursorSprite = sprites[5];
        CarAgent.bodySprite = sprites[7];
        CarAgent.wheelSprite = sprites[0];
        CarAgent.shadowSprite = sprites[1];
        CarAgent.effectSprite = sprites[6];
        break;
      case 14:
        initActionTable();
        break;
      default:
        if (animStep >= 20) {
          if (missionPreDialogs[currentMission] != -1) {
            drawZ = 29;
          } else {
            drawZ = 26;
          }
          setState(28);
        }
        break;
    }
    System.gc();
  }
    public static int screenState;
    public static int scoreValue;
    public static int timerValue;
    public static String message;
    public static int currentLevel;
    public static Image backgroundImage;
    public static int nodeCount;
    public static byte[] tileRotations;
    public static byte[] tileColumns;
    public static byte[] tileRows;
    public static short[] tileIds;
    public static boolean[] animVisible;
    public static byte[] animX;
    public static byte[] animY;
    public static short[][] animSequences;
    public static int missionCount;
    public static int[] missionTitles;
    public static int[] missionStartRoads;
    public static int[] missionStartSegments;
    public static int[] missionStartDirections;
    public static int[] dxTable;
    public static int[] dyTable;
    public static int[] missionObjectiveCounts;
    public static int[] costTable;
    public static byte[] missionPreDialogs;
    public static byte[] missionPostDialogs;
    public static int objectiveCount;
    public static byte[] objectiveBriefCounts;
    public static byte[][] objectiveBriefTexts;
    public static byte[] objectiveHintTexts;
    public static byte[] objectiveMeterHidden;
    public static byte[] objectiveCars;
    public static int[] objectiveTimeLimits;
    public static byte[] objectiveModes;
    public static byte[] objectiveStartFelony;
    public static int[] objectiveRoadGroups;
    public static byte[] chunkF;
    public static byte[] objectiveStartHealth;
    public static byte[] objectiveLevels;
    public static byte[] objectiveAmmo;
    public static byte[] objectiveWeapons;
    public static int[] objectiveTargetRoads;
    public static int[] objectiveTargetSegments;
    public static byte[] nameLens;
    public static byte[] objectiveActorCounts;
    public static byte[][] objectiveActors;
    public static byte[][] objectiveCheckpointRoads;
    public static byte[][] objectiveCheckpointSegments;
    public static byte[] objectiveNextStartDirections;
    public static boolean[] hitFlagsArr;
    public static short[] spriteDelays;
    public static int actorCount;
    public static int[] actorStartDirections;
    public static int[] actorStartRoads;
    public static int[] actorStartSegments;
    public static int[] pathEndY;
    public static int[] pathSpeeds;
    public static int[] actorHealth;
    public static int[] actorTopSpeeds;
    public static int[] neighborKind;
    public static byte[] neighborMode;
    public static boolean[] enabledFlags;
    public static int[] lookupTable;
    public static byte[] bufE;
    public static byte[] bufF;
    public static byte[] bufG;
    public static byte[] bufH;
    public static byte[][] cacheA;
    public static byte[][] cacheB;
    public static byte[][] cacheC;
    public static byte[][] cacheD;
    public static int[][] levelGrid;
    public static int currentTargetRoad;
    public static int currentTargetSegment;
    public static int currentMission;
    public static int currentObjectiveIndex;
    public static int gameMode;
    public static int loadedObjective;
    public static byte[] mapData;
    public static int[] colorTable;
    public static int bufferWidth;
    public static byte[] mapBytes;
    public static byte[] junctionMapX;
    public static byte[] junctionMapY;
    public static byte[][] roadPointsX;
    public static byte[][] roadPointsY;
    public static byte[] roadPointCounts;
    public static byte[] roadTraceDirections;
    public static int tracedJunctionCount;
    public static byte[] junctionTraced;
    public static byte[] roadTraced;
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
    public static CarAgent[][] entityGroups;
    public static int[] spawnY;
    public static int[] spawnTypes;
    public static int[] spawnTimers;
    public static short[] waypointX;
    public static short[] waypointY;
    public static CarAgent[] enemySprites;
    public static CarAgent[] actors;
    public static CarAgent target;
    public static int[] objectiveValues;
    public static int[] actorRouteLengths;
    public static int[] actorReverseRouteLengths;
    public static int[][] actorRoutes;
    public static int[][] actorReverseRoutes;
    public static int[][] actionTable;
    public static CarAgent selectedEntity;
    public static int bonusItem;

    // Drops the projected road rows and the sky picture built for the race.
    private static void clearScene() {
        nodeX = null;
        nodeY = null;
        nodeDepth = null;
        nodeState = null;
        nodeNext = null;
        nodeParent = null;
        nodeCost = null;
        nodeHeuristic = null;
        roadEdges = null;
        clipBottom = null;
        clipWidth = null;
        clipLeft = null;
        screenWidth = null;
        actorFlags = null;
        actorGrid = null;
        backImage2 = null;
    }

    private static void clearData() {
        mapBytes = null;
        animData = null;
        junctionLengths = null;
        animSequences = null;
        junctionMapX = null;
        junctionMapY = null;
        roadPointsX = null;
        roadPointsY = null;
        roadPointCounts = null;
        roadTraceDirections = null;
        clearScene();
        releaseTracks(3, 5);
        missionTitles = null;
        missionStartRoads = null;
        missionStartSegments = null;
        missionStartDirections = null;
        dxTable = null;
        dyTable = null;
        missionObjectiveCounts = null;
        missionObjectives = null;
        costTable = null;
        missionPreDialogs = null;
        missionPostDialogs = null;
        objectiveBriefTexts = null;
        objectiveBriefCounts = null;
        objectiveHintTexts = null;
        objectiveMeterHidden = null;
        spriteDelays = null;
        objectiveCars = null;
        objectiveTimeLimits = null;
        objectiveModes = null;
        chunkF = null;
        objectiveRoadGroups = null;
        objectiveStartFelony = null;
        objectiveStartHealth = null;
        objectiveLevels = null;
        objectiveAmmo = null;
        objectiveWeapons = null;
        objectiveTargetRoads = null;
        objectiveTargetSegments = null;
        objectiveActorCounts = null;
        objectiveActors = null;
        hitFlagsArr = null;
        objectiveNextStartDirections = null;
        actorStartDirections = null;
        actorStartRoads = null;
        actorStartSegments = null;
        pathEndY = null;
        pathSpeeds = null;
        neighborKind = null;
        neighborMode = null;
        enabledFlags = null;
        actorHealth = null;
        actorTopSpeeds = null;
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
        spawnX = 0;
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
        CarAgent.sharedSprites = null;
        if (player != null) {
            player.release();
            player = null;
        }
        if (currentTrack2 != null) {
            currentTrack2.release();
            currentTrack2 = null;
        }
        if (enemySprites != null) {
            for (int i = 0; i < 2; i++) {
                if (enemySprites[i] != null) {
                    enemySprites[i].release();
                    enemySprites[i] = null;
                }
            }
            enemySprites = null;
        }
        if (actors != null) {
            for (int i = 0; i < 2; i++) {
                if (actors[i] != null) {
                    actors[i].release();
                    actors[i] = null;
                }
            }
            actors = null;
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
        if (CarAgent.tripleData != null) {
            for (int i = 0; i < CarAgent.tripleData.length; i++) {
                CarAgent.tripleData[i] = null;
            }
            CarAgent.tripleData = null;
        }
        clearMessage();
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
        roadGroups = null;
        roadLengths = null;
        tileIds = null;
        animVisible = null;
        nameLens = null;
        objectiveCheckpointRoads = null;
        objectiveCheckpointSegments = null;
        levelGrid = null;
        screenX = null;
        objectiveValues = null;
        actorRouteLengths = null;
        actorReverseRouteLengths = null;
        actorRoutes = null;
        actorReverseRoutes = null;
        actionTable = null;
        colorTable = null;
        selectedEntity = null;
        CarAgent.bodySprite = null;
    }

    private static void drawProgressBar(int y, int total, int done) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        graphics.setColor(4737096);
        graphics.fillRect(39, y, 50, 2);
        graphics.setColor(16711680);
        graphics.fillRect(39, y, done * 50 / total, 2);
        font.currentPalette = 0;
        drawText(titleText, 64, y - 1 - 2, Graphics.HCENTER | Graphics.BOTTOM);
    }

    private static void loadSprite(int index, boolean prepareFrames) {
        Animation animation;
        (animation = new Animation()).load(readEntry(index), 0);
        if (prepareFrames) {
            for (int frame = 0; frame < animation.layerCount; frame++) {
                animation.cacheImages(frame, 0, -1, -1);
            }
            animation.prepare();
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
        missionTitles = new int[missionCount];
        missionStartRoads = new int[missionCount];
        missionStartSegments = new int[missionCount];
        missionStartDirections = new int[missionCount];
        dxTable = new int[missionCount];
        dyTable = new int[missionCount];
        missionObjectiveCounts = new int[missionCount];
        missionObjectives = new short[missionCount][];
        costTable = new int[missionCount];
        missionPreDialogs = new byte[missionCount];
        missionPostDialogs = new byte[missionCount];

        int i;
        int j;
        for (i = 0; i < missionCount; i++) {
            missionTitles[i] = readUnsignedByte();
            missionStartRoads[i] = readUnsignedByte();
            missionStartSegments[i] = readUnsignedByte();
            missionStartDirections[i] = readUnsignedByte();
            dxTable[i] = readUnsignedByte();
            dyTable[i] = readUnsignedByte();
            missionObjectiveCounts[i] = readUnsignedByte();
            missionObjectives[i] = new short[missionObjectiveCounts[i]];

            for (j = 0; j < missionObjectiveCounts[i]; j++) {
                missionObjectives[i][j] = (short) readUnsignedByte();
            }

            costTable[i] = readUnsignedByte();
            missionPreDialogs[i] = (byte) readUnsignedByte();
            missionPostDialogs[i] = (byte) readUnsignedByte();
        }

        loadedObjective = missionObjectives[currentMission][currentObjectiveIndex];
        objectiveCount = readUnsignedByte();
        objectiveBriefCounts = new byte[objectiveCount];
        objectiveBriefTexts = new byte[objectiveCount][];
        objectiveHintTexts = new byte[objectiveCount];
        objectiveMeterHidden = new byte[objectiveCount];
        objectiveTimeLimits = new int[objectiveCount];
        objectiveModes = new byte[objectiveCount];
        objectiveRoadGroups = new int[objectiveCount];
        objectiveStartFelony = new byte[objectiveCount];
        chunkF = new byte[objectiveCount];
        objectiveStartHealth = new byte[objectiveCount];
        objectiveLevels = new byte[objectiveCount];
        objectiveAmmo = new byte[objectiveCount];
        objectiveWeapons = new byte[objectiveCount];
        objectiveTargetRoads = new int[objectiveCount];
        objectiveTargetSegments = new int[objectiveCount];
        objectiveActorCounts = new byte[objectiveCount];
        objectiveActors = new byte[objectiveCount][];
        hitFlagsArr = new boolean[objectiveCount];
        spriteDelays = new short[objectiveCount];
        heatValues = new int[objectiveCount];
        objectiveValues = new int[objectiveCount];
        nameLens = new byte[objectiveCount];
        objectiveCheckpointRoads = new byte[objectiveCount][];
        objectiveCheckpointSegments = new byte[objectiveCount][];
        objectiveNextStartDirections = new byte[objectiveCount];
        objectiveCars = new byte[objectiveCount];

        int k;
        for (i = 0; i < objectiveCount; i++) {
            objectiveBriefCounts[i] = (byte) readUnsignedByte();
            objectiveBriefTexts[i] = new byte[objectiveBriefCounts[i]];
            readBytesRange(objectiveBriefTexts[i], 0, objectiveBriefCounts[i]);
            objectiveHintTexts[i] = (byte) readUnsignedByte();
            objectiveMeterHidden[i] = (byte) readUnsignedByte();
            objectiveCars[i] = (byte) readUnsignedByte();
            objectiveTimeLimits[i] = readShortValue();
            objectiveModes[i] = (byte) readUnsignedByte();
            objectiveRoadGroups[i] = readShortValue();
            objectiveValues[i] = readShortValue();
            nameLens[i] = (byte) readUnsignedByte();
            objectiveCheckpointRoads[i] = new byte[nameLens[i] + 1];
            readBytesRange(objectiveCheckpointRoads[i], 0, nameLens[i]);
            nameLens[i] = (byte) readUnsignedByte();
            objectiveCheckpointSegments[i] = new byte[nameLens[i] + 1];
            readBytesRange(objectiveCheckpointSegments[i], 0, nameLens[i]);
            chunkF[i] = (byte) readUnsignedByte();
            objectiveNextStartDirections[i] = (byte) readUnsignedByte();
            objectiveStartFelony[i] = (byte) readUnsignedByte();
            objectiveStartHealth[i] = (byte) readUnsignedByte();
            objectiveLevels[i] = (byte) readUnsignedByte();
            objectiveAmmo[i] = (byte) readUnsignedByte();
            objectiveWeapons[i] = (byte) readUnsignedByte();
            objectiveTargetRoads[i] = readUnsignedByte();
            objectiveCheckpointRoads[i][objectiveCheckpointRoads[i].length - 1] = (byte) objectiveTargetRoads[i];
            objectiveTargetSegments[i] = readUnsignedByte();
            objectiveCheckpointSegments[i][objectiveCheckpointSegments[i].length - 1] = (byte) objectiveTargetSegments[i];
            if ((readUnsignedByte() & 1) == 1) {
                hitFlagsArr[i] = true;
            } else {
                hitFlagsArr[i] = false;
            }

            spriteDelays[i] = (short) readShortValue();
            objectiveActorCounts[i] = (byte) readUnsignedByte();
            objectiveActors[i] = new byte[objectiveActorCounts[i]];

            for (k = 0; k < objectiveActorCounts[i]; k++) {
                objectiveActors[i][k] = (byte) readUnsignedByte();
            }
        }

        actorCount = readUnsignedByte();
        actorStartDirections = new int[actorCount];
        actorStartRoads = new int[actorCount];
        actorStartSegments = new int[actorCount];
        actorRouteLengths = new int[actorCount];
        actorReverseRouteLengths = new int[actorCount];
        pathEndY = new int[actorCount];
        pathSpeeds = new int[actorCount];
        actorRoutes = new int[actorCount][];
        actorReverseRoutes = new int[actorCount][];
        actorHealth = new int[actorCount];
        actorTopSpeeds = new int[actorCount];
        neighborKind = new int[actorCount];
        neighborMode = new byte[actorCount];
        enabledFlags = new boolean[actorCount];
        lookupTable = new int[actorCount];

        int value;
        for (i = 0; i < actorCount; i++) {
            actorStartDirections[i] = readUnsignedByte();
            actorStartRoads[i] = readUnsignedByte();
            actorStartSegments[i] = readUnsignedByte();
            pathEndY[i] = readUnsignedByte();
            pathSpeeds[i] = readUnsignedByte();
            actorRouteLengths[i] = readUnsignedByte();
            actorRoutes[i] = new int[actorRouteLengths[i]];

            for (j = 0; j < actorRouteLengths[i]; j++) {
                actorRoutes[i][j] = readUnsignedByte();
            }

            actorReverseRouteLengths[i] = readUnsignedByte();
            actorReverseRoutes[i] = new int[actorReverseRouteLengths[i]];

            for (j = 0; j < actorReverseRouteLengths[i]; j++) {
                actorReverseRoutes[i][j] = readUnsignedByte();
            }

            actorHealth[i] = readUnsignedByte();
            actorTopSpeeds[i] = readShortValue();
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
        // the kinds of target in the order they are tried, each at the index of its action
        actionSequence = new int[]{0, 1, 2};
    }

    private static void setPlayfieldClip() {
        graphics.setClip(0, 42, 128, 108);
    }

    private static void loadMap() {
        try {
            byte[] data = readEntry(directionOffsets[currentLevel][1]);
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

            junctionMapX = new byte[junctionCount];
            junctionMapY = new byte[junctionCount];
            roadPointsX = new byte[roadCount][];
            roadPointsY = new byte[roadCount][];
            roadPointCounts = new byte[roadCount];
            junctionTraced = new byte[junctionCount];
            roadTraced = new byte[roadCount];
            roadTraceDirections = new byte[roadCount];
            tracedJunctionCount = 0;

            for (int cell = 0; cell < mapData.length; cell++) {
                if ((colorTable[mapData[cell]] & 16776960) == 0) {
                    fillTileRegion(0, cell % bufferWidth, cell / bufferWidth);
                    break;
                }
            }

            mapData = null;
            junctionTraced = null;
            roadTraced = null;
            return;
        } catch (Exception e) {
            return;
        }
    }

    public static final int computeValue(int node, int tile, int position) {
        int offset;
        if ((offset = position + (junctionLengths[tile] >> 1) - 1) < 0) {
            return 0;
        } else {
            int result = (roadPointCounts[node] + 1 << 12) / (roadLengths[node] + junctionLengths[tile]) * offset >> 12;
            if (result > roadPointCounts[node]) {
                result = roadPointCounts[node];
            }

            return result;
        }
    }

    private static void drawPath(int[] path, int length, int x, int y) {
        if (gameMode == 4 && path == pathBuffer && roadGroups[player.trackId] == objectiveRoadGroups[loadedObjective]) {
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
                startTrim = computeValue(player.trackId, currentJunction, player.segment);
                if (player.direction != roadTraceDirections[path[1]]) {
                    startTrim = roadPointCounts[path[1]] - startTrim;
                }

                if (startTrim < 0) {
                    startTrim = 0;
                }

                endTrim = computeValue(currentTargetRoad, currentJunction, currentTargetSegment);
                endTrim = roadPointCounts[path[length - 2]] - endTrim;
                if (roadTraceDirections[currentTargetRoad] == 3 || roadTraceDirections[currentTargetRoad] == 0) {
                    endTrim = roadPointCounts[currentTargetRoad] - endTrim;
                }
            }

            for (index = 1; index < length - 1; index++) {
                start = 0;
                int end = roadPointCounts[path[index]];
                if (path == pathBuffer) {
                    if (index == 1) {
                        start = 0 + startTrim;
                        if (path[0] != roadTraceDirections[path[1]] && length - 2 != 1) {
                            end = 0;
                        }
                    }

                    if (index == length - 2) {
                        end -= endTrim;
                        if (path[length - 1] != roadTraceDirections[path[length - 2]] && length - 2 != 1) {
                            start = roadPointCounts[path[index]];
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
                    if (start >= roadPointCounts[path[index]]) {
                        if (junctionCount > path[index]) {
                            graphics.fillRect(x + junctionMapX[path[index]] - 1, y + junctionMapY[path[index]] - 1, 3, 3);
                        }
                    } else {
                        graphics.fillRect(x + roadPointsX[path[index]][start] - 1, y + roadPointsY[path[index]][start] - 1, 3, 3);
                    }
                }
            }
        }
    }

   public static Player musicPlayer;
   public static int[] colorTable2;
   public static int limitLevel;
   public static boolean running;
   public static int turnLevel;
   public static int endTag;
   public static int maxLevel;
   public static boolean blinkOn;
   public static int shapeId;
   public static boolean prepareFlag;
   public static int buttonFlags;
   public static byte[] cellCounts;
   public static int markerCount;
   public static int[][] markers;
   public static int currentObjective;
   public static long deadline;
   public static long displayedMs;
   public static int fxFrame;
   public static int fxDuration;
   public static int fxX;
   public static int fxY;
   public static int fxRadius;
   public static int altPathLen;
   public static boolean muteSfx;
   public static int cursorDrawX;
   public static int cursorDrawY;
   public static int mapCols;
   public static int mapRows;
   public static CarAgent track;
   public static boolean targetSet;
   public static Animation footerBox;

   private static void drawSummaryScreen() {
      blinkOn = true;
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 160);
      int x = (128 - bufferWidth) / 2;
      int y = (160 - mapHeight) / 2 - 10;
      updateSpriteFrame();
      drawBoard(x, y, mapCols, mapRows, false);
      footerBox.drawFrame(2, 10, 120, 0);
      drawTextById(7, 18, 118, 20);
      footerBox.drawFrame(18, 10, 130, 0);
      drawTextById(8, 18, 128, 20);
      footerBox.drawFrame(17, 60, 130, 0);
      drawTextById(9, 68, 128, 20);
   }

   private static void drawBoard(int x, int y, int offsetX, int offsetY, boolean clamp) {
      drawPackedSprite(x, y);

      // Draws the alternate path.
      if (gameMode == 4) {
         drawPath(altPathBuffer, altPathLen, x, y);
      }

      if (gameMode != 2 && gameMode != 1 && gameMode != 8 && currentTargetRoad != 255 && currentTargetRoad >= 0 && state != 35 && state != 34) {
         drawPath(pathBuffer, fxFrame, x, y);
      }

      if (hoverCellRoad != -1) {
         computeTileOffset(hoverCellRoad, hoverCellSegment);
         drawCursor(x + cursorDrawX, y + cursorDrawY, 18, -1, clamp);
      }

      for (int i = 0; i < garageCount; ++i) {
         computeTileOffset(garageCells[i][0], garageCells[i][1]);
         drawCursor(x + cursorDrawX, y + cursorDrawY, 17, -1, clamp);
      }

      if (prepareFlag) {
         drawUnitIcon(currentTrack2, x, y, offsetX, offsetY);
      }

      if (gameMode != 4) {
         for (int i = 0; i < objectiveActorCounts[missionObjectives[currentMission][currentObjectiveIndex]]; ++i) {
            drawUnitIcon(actors[i], x, y, offsetX, offsetY);
         }
      }

      if (currentTargetRoad != -1 && currentTargetRoad != 255) {
         if (gameMode == 5) {
            drawMarker(currentTargetRoad, currentTargetSegment, player.hitCount, x, y, clamp);
         } else if (gameMode == 2) {
            if (actors[0].state != 3 && actors[0].state != 9 && actors[0].active) {
               drawCursor(x + actors[0].posX - 17 + offsetX, y + actors[0].posY - 20 + offsetY, 2, 2, clamp);
            }

            if (actors[1].state != 3 && actors[1].state != 9 && actors[1].active) {
               drawCursor(x + actors[1].posX - 17 + offsetX, y + actors[1].posY - 20 + offsetY, 2, 2, clamp);
            }
         } else if (gameMode != 1 && (gameMode != 4 || roadGroups[player.trackId] != objectiveRoadGroups[currentObjective])) {
            computeTileOffset(currentTargetRoad, currentTargetSegment);
            drawCursor(x + cursorDrawX, y + cursorDrawY, 2, 2, clamp);
         }
      }

      footerBox.drawFrame(computeHeading(), x + offsetX, y + offsetY, 0);
   }

   private static void updateSpriteFrame() {
      int frame = computeValue(player.trackId, currentJunction, player.segment);
      if (player.direction != roadTraceDirections[player.trackId]) {
         frame = roadPointCounts[player.trackId] - frame;
      }

      if (frame >= 0) {
         if (frame >= roadPointCounts[player.trackId]) {
            mapCols = junctionMapX[currentJunction];
            mapRows = junctionMapY[currentJunction];
            return;
         }
         mapCols = roadPointsX[player.trackId][frame];
         mapRows = roadPointsY[player.trackId][frame];
      }
   }

   private static void drawPreview() {
      graphics.setClip(1, 1, 35, 40);
      updateSpriteFrame();
      graphics.setColor(16777215);
      graphics.fillRect(1, 1, 35, 40);
      drawBoard(18 - mapCols, 21 - mapRows, mapCols, mapRows, true);
   }

   private static void drawUnitIcon(CarAgent unit, int x, int y, int offsetX, int offsetY) {
      if (unit.kind == 3) {
         footerBox.drawFrame(1, x + unit.posX - 17 + offsetX, y + unit.posY - 20 + offsetY, 0);
      } else if (unit.kind == 1 && unit != null && unit.active) {
         if (gameMode == 1) {
            footerBox.drawFrame(2, x + unit.posX - 17 + offsetX, y + unit.posY - 20 + offsetY, 0);
         } else {
            footerBox.drawFrame(3, x + unit.posX - 17 + offsetX, y + unit.posY - 20 + offsetY, 0);
         }
      }

   }

   public static final void updateUnitOffset(CarAgent unit) {
      int frame = computeValue(unit.trackId, unit.lookupRow, unit.segment);
      if (unit.direction != roadTraceDirections[unit.trackId]) {
         frame = roadPointCounts[unit.trackId] - frame;
      }

      byte pointX;
      byte pointY;
      if (frame >= 0 && frame <= roadPointCounts[unit.trackId] - 1) {
         pointX = roadPointsX[unit.trackId][frame];
         pointY = roadPointsY[unit.trackId][frame];
      } else {
         pointX = junctionMapX[unit.lookupRow];
         pointY = junctionMapY[unit.lookupRow];
      }

      unit.posX = 17 - mapCols + pointX;
      unit.posY = 20 - mapRows + pointY;
   }

   private static void computeTileOffset(int road, int position) {
      if (road >= 0 && road < roadCount) {
         int frame = computeValue(road, currentJunction, position);
         if (roadTraceDirections[road] == 3 || roadTraceDirections[road] == 0) {
            frame = roadPointCounts[road] - frame;
         }

         if (frame >= 0 && frame <= roadPointCounts[road] - 1) {
            cursorDrawX = roadPointsX[road][frame];
            cursorDrawY = roadPointsY[road][frame];
            return;
         }
         cursorDrawX = junctionMapX[currentJunction];
         cursorDrawY = junctionMapY[currentJunction];
      }
   }

   private static void drawCursor(int x, int y, int frame, int edgeFrame, boolean clamp) {
      if (clamp && (x < 5 || y < 5 || x > 32 || y > 37)) {
         if (edgeFrame > 0) {
            if (x < 5) {
               x = 5;
            }

            if (x > 32) {
               x = 32;
            }

            if (y < 5) {
               y = 5;
            }

            if (y > 37) {
               y = 37;
            }

            footerBox.drawFrame(edgeFrame, x, y, 0);
         }
      } else {
         footerBox.drawFrame(frame, x, y, 0);
      }

   }

   private static void drawMarker(int road, int position, int number, int x, int y, boolean clamp) {
      computeTileOffset(road, position);
      int markerX = x + cursorDrawX;
      int markerY = y + cursorDrawY;
      graphics.setColor(16711680);
      if (clamp && (markerX < 8 || markerY < 8 || markerX > 29 || markerY > 34)) {
         // Off-screen target: pin the marker to a circle around the preview center.
         int angle = (atan2Fixed(cursorDrawX - mapCols, cursorDrawY - mapRows) << 3) - 512;
         if (angle > 1024) {
            angle = -1024 + (angle - 1024);
         }

         int edgeX = -(17 * sinTable[512 - angle & 0x7ff] >> 12);
         int edgeY = 17 * sinTable[angle & 0x7ff] >> 12;
         if (number == 0) {
            graphics.fillRect(18 + edgeX - 1, 21 + edgeY - 4, 7, 10);
         } else {
            graphics.fillRect(18 + edgeX - 1, 21 + edgeY - 4, 9, 10);
         }

         if (number < objectiveCheckpointSegments[missionObjectives[currentMission][currentObjectiveIndex]].length - 1) {
            drawPacked((new StringBuffer()).append(number + 1).append("").toString().getBytes(), 18 + edgeX, 21 + edgeY - 3, 0);
            return;
         }
         drawPacked("X".getBytes(), 18 + edgeX, 21 + edgeY - 3, 0);
         return;
      }

      if (number == 0) {
         graphics.fillRect(markerX - 1, markerY - 4, 7, 10);
      } else {
         graphics.fillRect(markerX - 1, markerY - 4, 9, 10);
      }

      if (number < objectiveCheckpointSegments[missionObjectives[currentMission][currentObjectiveIndex]].length - 1) {
         drawPacked((new StringBuffer()).append(number + 1).append("").toString().getBytes(), markerX, markerY - 3, 0);
         return;
      }
      drawPacked("X".getBytes(), markerX, markerY - 3, 0);
   }

   private static void fillTileRegion(int tile, int x, int y) {
      if (junctionTraced[tile] == 1) {
         return;
      }
      junctionTraced[tile] = 1;
      junctionMapX[tile] = (byte) x;
      junctionMapY[tile] = (byte) y;
      ++tracedJunctionCount;

      for (int side = 0; side < 4; ++side) {
         short road;
         if ((road = junctionRoads[tile][side]) != 255) {
            tracePath(road, x + 0, y + 0, side);
         }
      }
   }

   // Follows a road on the map bitmap from (x, y), recording its points until it reaches a junction.
   private static void tracePath(int road, int x, int y, int dir) {
      if (roadTraced[road] == 1) {
         return;
      }
      roadTraced[road] = 1;
      roadTraceDirections[road] = (byte) dir;
      int stepX = 0;
      int stepY = 0;
      int moveX = 0;
      int moveY = 0;
      int heading = dir * 2;
      byte[] pointsX = new byte[60];
      byte[] pointsY = new byte[60];
      for (int step = 0; step < 60; ++step) {
         int start = heading - 2;
         int tries = 5;
         if (step == 0) {
            start = heading - 1;
            tries = 3;
         }

         int probe = start;
         int found = -2;
         for (int attempt = 0; attempt < tries; ++attempt) {
            if (probe < 0) {
               probe = 8 + probe;
            } else if (probe > 7) {
               probe -= 8;
            }

            switch (probe) {
               case 0:
                  stepX = -1;
                  stepY = 0;
                  break;
               case 1:
                  stepX = -1;
                  stepY = -1;
                  break;
               case 2:
                  stepX = 0;
                  stepY = -1;
                  break;
               case 3:
                  stepX = 1;
                  stepY = -1;
                  break;
               case 4:
                  stepX = 1;
                  stepY = 0;
                  break;
               case 5:
                  stepX = 1;
                  stepY = 1;
                  break;
               case 6:
                  stepX = 0;
                  stepY = 1;
                  break;
               case 7:
                  stepX = -1;
                  stepY = 1;
                  break;
               default:
                  break;
            }

            int cell = (y + stepY) * bufferWidth + (x + stepX);
            if ((colorTable[mapData[cell]] & 0xffff) == 0) {
               found = probe;
               moveX = stepX;
               moveY = stepY;
            } else if ((colorTable[mapData[cell]] & 0xff00ff) == 0 || (colorTable[mapData[cell]] & 0xffff00) == 0) {
               found = -1;
               moveX = stepX;
               moveY = stepY;
               break;
            }

            ++probe;
         }

         if (found != -2) {
            if (found == -1) {
               byte nextTile = dir != 0 && dir != 3 ? roadEndJunctions[road] : roadStartJunctions[road];
               roadPointsX[road] = new byte[roadPointCounts[road]];
               roadPointsY[road] = new byte[roadPointCounts[road]];

               for (int i = 0; i < roadPointCounts[road]; ++i) {
                  roadPointsX[road][i] = pointsX[i];
                  roadPointsY[road][i] = pointsY[i];
               }

               fillTileRegion(nextTile, x + moveX, y + moveY);
               return;
            }

            heading = found;
            pointsX[roadPointCounts[road]] = (byte) (x + moveX);
            pointsY[roadPointCounts[road]] = (byte) (y + moveY);
            roadPointCounts[road]++;
            x += moveX;
            y += moveY;
         }
      }
   }

   public static final void chooseMove() {
      if (currentTargetRoad != 255 && currentTargetRoad >= 0) {
         int[] reversePath = new int[40];
         buttonFlags = 0;
         boolean forwardFound = searchPath(player.lastTrack, player.segment, player.direction, currentTargetRoad, currentTargetSegment, -1, pathBuffer);
         fxFrame = fxDuration;
         int forwardLength = fxX;
         fxRadius = fxY;

         int side = 0;
         short neighbor;
         do {
            neighbor = junctionRoads[player.reversed ? roadStartJunctions[player.trackId] : roadEndJunctions[player.trackId]][side];
         } while (++side < 4 && neighbor != player.trackId);

         int reverseDir;
         if (neighbor == player.trackId) {
            reverseDir = side - 1;
         } else {
            reverseDir = (player.direction + 2) % 4;
         }

         boolean reverseFound = searchPath(neighbor, player.segment, reverseDir, currentTargetRoad, currentTargetSegment, -1, reversePath);
         int reverseSteps = fxDuration;
         int reverseLength;
         if (gameMode == 8) {
            reverseLength = fxX;
         } else {
            reverseLength = fxX + 10;
         }

         if (forwardFound && (!reverseFound || reverseLength >= forwardLength)) {
            targetSet = false;
         } else {
            pathBuffer = reversePath;
            fxFrame = reverseSteps;
            fxRadius = fxY;
            targetSet = true;
            muteSfx = false;
            buttonFlags = 0;
         }

         if (currentLevel == 0 && currentMission == 0 && currentObjectiveIndex == 2) {
            return;
         }

         if (!forwardFound && !reverseFound) {
            fxFrame = 0;
            return;
         }

         int facing = (player.direction + player.turnY + 4) % 4;
         int left = facing == 0 ? 3 : facing - 1;
         int ahead = facing;
         int right = (facing + 1) % 4;
         if (junctionRoads[currentJunction][left] == pathBuffer[2]) {
            buttonFlags = 1;
            if (muteSfx) {
               startEffect(34, 3);
               muteSfx = false;
            }
            return;
         }

         if (junctionRoads[currentJunction][ahead] == pathBuffer[2]) {
            buttonFlags = 2;
            if (muteSfx) {
               startEffect(36, 3);
               muteSfx = false;
            }
            return;
         }

         if (junctionRoads[currentJunction][right] == pathBuffer[2]) {
            buttonFlags = 4;
            if (muteSfx) {
               startEffect(35, 3);
               muteSfx = false;
            }
         }
      }
   }

   // Depth-first search for a route to the target road, nearest candidates first.
   private static boolean searchPath(int road, int segment, int dir, int targetRoad, int targetIndex, int budget, int[] path) {
      byte nextTile;
      if (dir != 0 && dir != 3) {
         nextTile = roadEndJunctions[road];
      } else {
         nextTile = roadStartJunctions[road];
      }

      computeTileOffset(targetRoad, targetIndex);
      int targetX = cursorDrawX;
      int targetY = cursorDrawY;
      int extraLength = 0;
      int limit;
      int length;
      if (budget == -1) {
         limit = 268435455;
         fxDuration = 0;
         fxX = 0;
         fxY = 0;
         path[fxDuration++] = dir;
         path[fxDuration++] = road;
         if (road == targetRoad) {
            path[fxDuration++] = dir;
            return true;
         }

         int position = segment < 0 ? 0 : segment >= roadLengths[road] ? (int) roadLengths[road] : segment;
         if (spriteVisible[road]) {
            position = roadLengths[road] - position;
         }

         if (dir != 0 && dir != 3) {
            length = roadPointCounts[road] - ((roadPointCounts[road] << 12) / roadLengths[road] * position >> 12);
         } else {
            length = (roadPointCounts[road] << 12) / roadLengths[road] * position >> 12;
         }

         fxX = length;
      } else {
         limit = budget;
         path[fxDuration++] = road;
         length = roadPointCounts[road];
         extraLength = roadLengths[road] + 20;
         fxX += length;
         fxY += extraLength;
      }

      int[] candidates = new int[4];
      int[] entryPoints = new int[4];
      int[] costs = new int[4];
      int[] exits = new int[4];

      for (int side = 0; side < 4; ++side) {
         short neighbor = junctionRoads[nextTile][side];
         if (neighbor != 255) {
            if (neighbor == targetRoad) {
               path[fxDuration++] = neighbor;
               path[fxDuration++] = side;
               if (roadTraceDirections[neighbor] != 3 && roadTraceDirections[neighbor] != 0) {
                  fxX += (roadPointCounts[neighbor] << 12) / roadLengths[neighbor] * targetIndex >> 12;
               } else {
                  fxX += roadPointCounts[neighbor] - ((roadPointCounts[neighbor] << 12) / roadLengths[neighbor] * targetIndex >> 12);
               }

               if (side != 0 && side != 3) {
                  fxY += targetIndex + 10;
               } else {
                  fxY += roadLengths[targetRoad] - targetIndex + 10;
               }

               return true;
            }

            if (neighbor != road) {
               int entry = roadPointCounts[neighbor] - 1;
               if (side != roadTraceDirections[neighbor]) {
                  entry = 0;
               }

               byte entryX = roadPointsX[neighbor][entry];
               byte entryY = roadPointsY[neighbor][entry];
               int cost;
               if ((cost = approxDistance(Math.abs(entryX - targetX), Math.abs(entryY - targetY), 15) + roadPointCounts[neighbor]) < limit) {
                  candidates[side] = neighbor;
                  entryPoints[side] = entry;
                  costs[side] = cost;
                  exits[side] = side;
               }
            }
         }
      }

      for (int i = 0; i < 4; ++i) {
         for (int j = 0; j < 4; ++j) {
            if (i != j && costs[i] < costs[j]) {
               int swap = costs[i];
               costs[i] = costs[j];
               costs[j] = swap;
               swap = candidates[i];
               candidates[i] = candidates[j];
               candidates[j] = swap;
               swap = entryPoints[i];
               entryPoints[i] = entryPoints[j];
               entryPoints[j] = swap;
               swap = exits[i];
               exits[i] = exits[j];
               exits[j] = swap;
            }
         }
      }

      for (int i = 0; i < 4; ++i) {
         if (costs[i] > 0 && searchPath(candidates[i], entryPoints[i], exits[i], targetRoad, targetIndex, costs[i], path)) {
            return true;
         }
      }

      --fxDuration;
      fxX -= length;
      fxY -= extraLength;
      return false;
   }

   public static int computeProgress(CarAgent unit) {
      int result;
      if (currentTargetRoad != unit.trackId) {
         int distance;
         if (!targetSet) {
            distance = (fxRadius + (roadLengths[unit.trackId] - unit.segment + cameraOffset)) * 1024 - unit.segPos;
         } else {
            distance = (fxRadius + unit.segment + cameraOffset) * 1024 + unit.segPos;
         }

         result = distance * 5 / 1024;
      } else {
         boolean passed = false;
         if (unit.reversed && unit.progress < currentTargetSegment || !unit.reversed && unit.progress > currentTargetSegment) {
            passed = true;
         }

         int distance;
         if (!passed) {
            distance = Math.abs(currentTargetSegment - unit.progress) * 1024 - unit.segPos;
         } else {
            distance = Math.abs(currentTargetSegment - unit.progress) * 1024 + unit.segPos;
         }

         result = distance * 5 / 1024;
      }

      return result;
   }

   private static void drawTimer() {
      if (deadline > displayedMs) {
         displayedMs = deadline + 1000L;
      }

      if (displayedMs - deadline >= 1000L || blinkOn) {
         graphics.setClip(101, 13, 27, font.lineHeight);
         graphics.setColor(barColor);
         if (objectiveTimeLimits[currentObjective] != 0) {
            graphics.fillRect(101, 13, 27, font.lineHeight);
            font.currentPalette = 0;
            int seconds = (int) (deadline % 60000L / 1000L);
            int minutes = (int) (deadline / 60000L);
            drawPacked((new StringBuffer()).append("").append(minutes).append(":").append(seconds < 10 ? "0" : "").append(seconds).toString()
                  .getBytes(), 101, 13, 4);
         }

         displayedMs = deadline;
      }
   }

   private static void drawBottomBar() {
      graphics.setColor(6050396);
      graphics.setClip(0, 150, 128, 10);
      graphics.fillRect(0, 150, 128, 10);
      fillWedge(124, 158, 3, 16777215, 1);
   }

   private static void drawHud() {
      graphics.setClip(0, 0, 128, 160);
      graphics.setColor(6050396);
      graphics.fillRect(37, 0, 91, 10);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 1);
      graphics.fillRect(1, 41, 35, 1);
      graphics.fillRect(0, 0, 1, 42);
      graphics.fillRect(127, 1, 1, 10);
      graphics.fillRect(36, 0, 1, 42);
      graphics.fillRect(36, 10, 91, 1);
      graphics.fillRect(38, 2, 33, 7);
      font.currentPalette = 3;
      drawPacked(getBlockBytes(90), 38, 2, 0);
      graphics.setColor(barColor);
      graphics.fillRect(37, 11, 91, 32);
      footerBox.drawFrame(21, 103, 4, 0);
      graphics.setColor(0);
      graphics.fillRect(109, 2, 16, 7);
   }
    private static final int NONE = 255;
    private static final int NOT_READY_COLOR = 15218744;
    public static int currentState;
    public static int keyCode;
    public static int menuCursor;
    public static int[] scoreTable;
    public static int[][] recordTable;
    public static String messageText;
    public static long bestTime;
    public static boolean flashOn;
    public static boolean gameOverFlag;
    public static int animStep;
    public static int animDelay;
    public static int stageIndex;
    public static boolean dirty;
    public static int soundCommand;
    public static int redrawFlags;
    public static int anchorY;
    public static int cameraOffsetA;
    public static int camDistance;
    public static int heading;
    public static int airborneFlagAccum;
    public static int frameOffset;
    public static int doorState;
    public static int camYOffset;
    public static int camHeight;
    public static int gemCount;
    public static int cameraLock;
    public static int segmentOffsetsBase;
    public static byte[] meterHidden;
    public static byte[][] checkpointTable;
    public static long clockTicks;
    public static int retryLimit;
    public static int alertLevel;
    public static int[] roadEdges;
    public static CarAgent rivalCar;
    public static int[] heatValues;
    public static int frameTick;
    public static int charIndex;
    public static int fadeOutTicks;
    public static int rankLevel;
    public static int accumulatedBonus;
    public static int eventCounter;
    public static int animTimer2;
    public static int cameraZoom;
    public static int cameraPan;
    public static int bonusTextX;
    public static int bonusTextY;
    public static int bonusTextTimer;
    public static int energyLevel;
    public static boolean bonusStageFlag;
    public static Animation cursorSprite;
    public static int lastDisplayedValue;
    public static int panelY;
    public static int highlightIndex;

    private static void renderFrame() {
        graphics.setClip(0, 0, 128, 160);
        if (cameraLock > 0) {
            graphics.setColor(barColor);
            graphics.fillRect(0, 0, 128, (42 - cameraLock) - 1);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, cameraLock);
            graphics.fillRect(0, 160 - cameraLock, 128, cameraLock);
        }
        else {
            graphics.setClip(0, 0, 128, 160);
            font.currentPalette = 0;
            int n;
            int n2;
            if (flashOn) {
                blinkOn = true;
                gameOverFlag = true;
                graphics.setColor(barColor);
                graphics.fillRect(0, 0, 128, 42);
                redrawFlags |= 0x21f0f8;
                GameCanvas.drawTimer();
                flashOn = false;
            }
            if (gameOverFlag) {
                GameCanvas.drawBottomBar();
                String string = null;
                GameCanvas.setCurrentBlock(0);
                if (dirty) {
                    string = GameCanvas.getBlockString(5);
                } else {
                    string = GameCanvas.getBlockString(6);
                }
                GameCanvas.setCurrentBlock(3);
                graphics.setColor(0x5c525c);
                graphics.setClip(85, 150, 35, 10);
                graphics.fillRect(85, 150, 35, 10);
                font.currentPalette = 0;
                GameCanvas.drawText(string, 120, 152, 8);
                gameOverFlag = false;
            }
            if (animTimer2 >= 4000 && animTimer2 < 6000) {
                if (eventCounter != 0) {
                    accumulatedBonus += eventCounter;
                    eventCounter = 0;
                }
                animTimer2 += animDelay;
            }
            if (gameMode != 1 && gameMode != 2 && gameMode != 8 && currentTargetRoad != NONE && currentTargetRoad >= 0 && (redrawFlags & 0x800) != 0) {
                n2 = 3;
                n = 5;
                if (crashed) {
                    n2 = 0;
                    n = 2;
                }
                if ((buttonFlags & 1) != 0) {
                    cursorSprite.drawAnimation(n2, frameCount % 7, 64, 122);
                }
                if ((buttonFlags & 4) != 0) {
                    cursorSprite.drawAnimation(n, frameCount % 7, 64, 122);
                }
                if ((buttonFlags & 2) != 0) {
                    cursorSprite.drawAnimation(1, frameCount % 7, 64, 122);
                }
            }
            panelY = -1;
            if ((gameMode == 0 || gameMode == 6 || gameMode == 2 || gameMode == 1 || gameMode == 5 || gameMode == 4) && currentTargetRoad != -1 && gameMode != 4 && gameMode != 1) {
                GameCanvas.checkProximityAlerts();
            }
            if ((redrawFlags & 0x200000) != 0 && !blinkOn) {
                GameCanvas.drawBottomBar();
            }
            if (anchorY <= 0) {
                if (CarAgent.inView && fadeOutTicks > 0) {
                    CarAgent.effectSprite.drawAnimation(5, frameTick % 4, 59, 155);
                    CarAgent.effectSprite.drawAnimation(6, frameTick % 4, 69, 155);
                    redrawFlags |= 0x200000;
                }
                n2 = GameCanvas.scaleSpeed(player.speed);
                if ((redrawFlags & 0x200000) != 0 || blinkOn || animStep % 4 == 0 && lastDisplayedValue != n2 || CarAgent.turboTimer > 0) {
                    graphics.setColor(0x5c525c);
                    graphics.setClip(85, 150, 15, 10);
                    graphics.fillRect(85, 150, 15, 10);
                    font.currentPalette = 0;
                    if (CarAgent.turboTimer > 0 && animStep % 3 == 0) {
                        font.currentPalette = 3;
                    } else {
                        lastDisplayedValue = n2;
                    }
                    GameCanvas.drawText(new StringBuffer().append("").append(n2).append(" ").toString(), 100, 152, 8);
                    font.currentPalette = 0;
                }
                if (panelY > 0 && (animStep % 7 == 0 || blinkOn || (redrawFlags & 0x200000) != 0)) {
                    graphics.setColor(0x5c525c);
                    graphics.setClip(bestScore + 8, 150, 35, 10);
                    graphics.fillRect(bestScore + 8, 150, 35, 10);
                    firstRun = true;
                    String string;
                    if (dirty) {
                        if (panelY >= 500) {
                            string = new StringBuffer().append(panelY / 1000).append(".").append(panelY % 1000 / 100).append(" KM").toString();
                        } else {
                            string = new StringBuffer().append(panelY).append(" M").toString();
                        }
                    } else if ((n = panelY * 3937 / 1200) >= 2000) {
                        string = new StringBuffer().append(panelY / 1600).append(".").append(panelY % 1600 / 160).append(" ").append(GameCanvas.getBlockString(64)).toString();
                    } else {
                        string = new StringBuffer().append(n).append(" ").append(GameCanvas.getBlockString(63)).toString();
                    }
                    GameCanvas.drawText(string, bestScore + 8, 152, 0);
                }
            }
            if (blinkOn || animStep % 10 == 0) {
                GameCanvas.drawPreview();
            }
            if (currentTargetRoad != -1) {
                if (bestTime - clockTicks >= 15000L && objectiveHintTexts[missionObjectives[currentMission][currentObjectiveIndex]] != 0) {
                    GameCanvas.startEffect(objectiveHintTexts[missionObjectives[currentMission][currentObjectiveIndex]], bonusItem);
                    clockTicks = bestTime;
                }
                if (objectiveTimeLimits[currentObjective] > 0 && deadline <= 60000L && deadline >= 30000L && retryLimit == 2) {
                    retryLimit = 1;
                }
                if (deadline <= 30000L && retryLimit == 1) {
                    GameCanvas.startEffect(33, 3);
                    retryLimit = -1;
                }
            }
            if (blinkOn) {
                firstRun = true;
            }
            GameCanvas.drawTimer();
            graphics.setClip(0, 0, 128, 160);
            if (gameMode == 4 || gameMode == 1 || gameMode == 6 || gameMode == 3 || gameMode == 8) {
                n = 1;
                n2 = 0;
                if (gameMode == 8) {
                    if ((n2 = 100 * GameCanvas.computeProgress(player) / heatValues[currentObjective]) > 100) {
                        n2 = 100;
                    }
                } else if (gameMode == 6) {
                    n2 = objectiveValues[missionObjectives[currentMission][currentObjectiveIndex]] == 0 ? 0 : heatValues[missionObjectives[currentMission][currentObjectiveIndex]] * 100 / objectiveValues[missionObjectives[currentMission][currentObjectiveIndex]];
                } else if (gameMode == 3) {
                    if (objectiveMeterHidden[currentObjective] != 0) {
                        n = 0;
                    }
                    n2 = objectiveValues[missionObjectives[currentMission][currentObjectiveIndex]] == 0 ? 0 : 100 * (objectiveValues[missionObjectives[currentMission][currentObjectiveIndex]] * 1000 - energyLevel) / (objectiveValues[missionObjectives[currentMission][currentObjectiveIndex]] * 1000);
                } else {
                    n2 = objectiveValues[missionObjectives[currentMission][currentObjectiveIndex]] == 0 ? 0 : (objectiveValues[missionObjectives[currentMission][currentObjectiveIndex]] - heatValues[missionObjectives[currentMission][currentObjectiveIndex]]) * 100 / objectiveValues[missionObjectives[currentMission][currentObjectiveIndex]];
                }
                if (n2 > 100) {
                    n2 = 100;
                }
                if (n != 0) {
                    graphics.setColor(0x3C3C3C);
                    graphics.fillRect(38, 32, 34, 4);
                }
                if (gameMode == 6) {
                    n = 0;
                    if (n2 >= 25) {
                        graphics.setColor(16711680);
                        graphics.fillRect(39, 33, 8, 2);
                        if (n2 >= 75) {
                            graphics.setColor(16776960);
                            graphics.fillRect(47, 33, 16, 2);
                            graphics.setColor(65280);
                            graphics.fillRect(63, 33, 32 * n2 / 100 - 24, 2);
                        } else {
                            graphics.setColor(16776960);
                            graphics.fillRect(47, 33, 32 * n2 / 100 - 8, 2);
                        }
                    } else {
                        graphics.setColor(16711680);
                        graphics.fillRect(39, 33, 32 * n2 / 100, 2);
                    }
                } else if (gameMode == 1) {
                    graphics.setColor(15597568);
                    if (n2 > 50) {
                        if (n2 >= 75) {
                            GameCanvas.startEffect(20, 3);
                        }
                        graphics.fillRect(55, 33, 32 * (n2 - 50) / 100, 2);
                    } else if (n2 < 50) {
                        if (n2 <= 25) {
                            GameCanvas.startEffect(21, 3);
                        }
                        graphics.fillRect(55 - 32 * (50 - n2) / 100, 33, 32 * (50 - n2) / 100, 2);
                    }
                } else {
                    if (gameMode == 8) {
                        graphics.setColor(16765210);
                    } else if (gameMode == 4) {
                        graphics.setColor(46601);
                    } else if (gameMode == 3) {
                        graphics.setColor(238);
                    }
                    if (n != 0) {
                        graphics.fillRect(39, 33, 32 * n2 / 100, 2);
                    }
                }
            }
            if ((redrawFlags & 0x1000) != 0 || flashOn) {
                GameCanvas.drawMeter(2, countdown);
                redrawFlags &= 0xffffefff;
            }
            if ((redrawFlags & 0x4000) != 0 || flashOn) {
                n2 = charIndex;
                if (n2 < 0) {
                    n2 = 0;
                }
                graphics.setColor(65280);
                for (n = 0; n < n2; ++n) {
                    graphics.fillRect(109 + 3 * n + 1, 3, 2, 5);
                }
                graphics.setColor(15218744);
                n2 = n;
                n = n2;
                while (n < 5) {
                    graphics.fillRect(109 + 3 * n + 1, 3, 2, 5);
                    n = n + 1;
                }
                redrawFlags &= 0xffffbfff;
            }
            blinkOn = false;
        }
        redrawFlags = 0;
    }

    private static void drawMeter(int y, int percent) {
        graphics.setColor(0x333333);
        graphics.fillRect(71, y, 29, 7);
        int fillWidth = 29 * percent / 100;
        graphics.setColor(NOT_READY_COLOR);
        graphics.fillRect(71, y, fillWidth, 7);
    }

    public static void drawDamageText() {
            cameraPan -= 2;
            font.currentPalette = 1;
            GameCanvas.drawPacked((new StringBuffer().append(GameCanvas.formatNumber(eventCounter)).append("$").toString()).getBytes(), cameraZoom, cameraPan, 20);
            font.currentPalette = 0;
            animTimer2 += animDelay;
        }
    public static void drawBonusText() {
        
            bonusTextY -= 2;
            font.currentPalette = 1;
            try {
                GameCanvas.drawPacked((new StringBuffer().append("+").append(objectiveActorCounts[currentObjective]).append(" ").append(GameCanvas.getBlockString(62)).toString()).getBytes(), bonusTextX, bonusTextY, 20);
            }
            catch (Exception exception) {
            }
            font.currentPalette = 0;
          bonusTextTimer += animDelay;
        }

    private static void setRankLevel(int n) {
        rankLevel = 4;
        if (n < 1) {
            rankLevel = 0;
        } else if (n < 34) {
            rankLevel = 1;
        } else if (n < 66) {
            rankLevel = 2;
        } else if (n < 90) {
            rankLevel = 3;
        }
        rivalCar.setSpeedClass(rankLevel);
    }

    public static void addScore(int n) {
        fadeOutTicks += n;
        GameCanvas.setScore(fadeOutTicks);
    }
    private static void setScore(int n) {
        fadeOutTicks = n;
        if (fadeOutTicks > 100) {
            fadeOutTicks = 100;
        } else if (fadeOutTicks < 0) {
            fadeOutTicks = 0;
        }
        GameCanvas.setRankLevel(fadeOutTicks);
    }

    public static void setHealthPercent(int n) {
        redrawFlags |= 0x1000;
        countdown = n;
    }

    private static int computeHeading() {
        int n = heading;
        while (n > 0) {
            n -= 0x800;
        }
        return 8 + (-n + 0x80) / 256 % 8;
    }

    // Formats a number with comma-separated thousands groups
    private static String formatNumber(int value) {
        String string = "";
        if (value >= 1000000) {
            string = value / 1000000 + ",";
        }
        if (value >= 1000) {
            int thousandsGroup = value % 1000000 / 1000;
            if (value >= 1000000) {
                if (thousandsGroup < 10) {
                    string = string + "00" + thousandsGroup + ",";
                } else {
                    string = thousandsGroup < 100 && thousandsGroup >= 10 ? string + "0" + thousandsGroup + "," : string + thousandsGroup + ",";
                }
            } else {
                string = string + thousandsGroup + ",";
            }
        }
        int lastGroup = value % 1000;
        String string2 = value < 1000 ? string + lastGroup : (lastGroup < 10 ? string + "00" + lastGroup : (lastGroup < 100 && lastGroup >= 10 ? string + "0" + lastGroup : string + lastGroup));
        return string2;
    }

    private static void fillTiles(byte colorIndex, int x, int y, int width, int height) {
        for (int i = y; i < y + height; ++i) {
            for (int j = x; j < x + width; ++j) {
                mapData[i * bufferWidth + j] = colorIndex;
            }
        }
    }

    // Draws run-length encoded horizontal and vertical spans, one group per packed color
    private static void drawPackedSprite(int x, int y) {
        int i;
        int j;
        int k;
        graphics.setColor(255);
        int offset = 0;
        int colorCount = mapBytes[offset++] & 255;
        colorTable = new int[colorCount + 1];
        GameCanvas.colorTable[0] = 0xffffff;
        for (int i2 = 0; i2 < colorCount; ++i2) {
            k = mapBytes[offset] & 240;
            i = mapBytes[offset++] & 15;
            j = mapBytes[offset] & 240;
            int n5 = mapBytes[offset++] & 15;
            k = (k + (k >> 4) << 24) + (i + (i << 4) << 16) + (j + (j >> 4) << 8) + (n5 + (n5 << 4));
            GameCanvas.colorTable[i2 + 1] = k;
            k = mapBytes[offset++] & 255;
            i = mapBytes[offset++] & 255;
            for (int i3 = 0; i3 < k; ++i3) {
                graphics.fillRect((mapBytes[offset] & 255) + x, (mapBytes[offset + 1] & 255) + y, mapBytes[offset + 2] & 255, 1);
                offset += 3;
            }
            for (int i4 = 0; i4 < i; ++i4) {
                graphics.fillRect((mapBytes[offset] & 255) + x, (mapBytes[offset + 1] & 255) + y, 1, mapBytes[offset + 2] & 255);
                offset += 3;
            }
        }
    }
    private static void checkProximityAlerts() {
            if (currentTargetRoad == -1) {
                return;
            }
            panelY = GameCanvas.computeProgress(player);
            if (currentTargetRoad == player.trackId && gameMode == 5 && panelY <= 60) {
                highlightIndex = objectiveCheckpointSegments[missionObjectives[currentMission][currentObjectiveIndex]].length - player.hitCount - 1;
                if (highlightIndex > 0) {
                if (highlightIndex > 1) {
                    GameCanvas.startEffect(30, 3);
                } else {
                    GameCanvas.startEffect(31, 3);
                }
                }
            }
            if (bonusStageFlag && frameTick % 10 < 5 && gameMode != 8) {
                GameCanvas.drawLabel(96, 64, 80, 128, 3);
                cursorSprite.drawAnimation(6, frameTick % 7, 64, 122);
            }
            int unitOffset = 0;
            int distanceLeft = panelY;
            if (!dirty) {
                unitOffset = 3;
                distanceLeft = panelY * 3937 / 1200;
            }
            if (distanceLeft <= 500 && distanceLeft > 200 && alertLevel == 4) {
                GameCanvas.startEffect(22 + unitOffset, 3);
                alertLevel = 2;
            } else if (distanceLeft <= 200 && distanceLeft > 100 && alertLevel == 3) {
                GameCanvas.startEffect(23 + unitOffset, 3);
                alertLevel = 1;
            } else if (distanceLeft <= 100 && distanceLeft > 15 && alertLevel == 2) {
                GameCanvas.startEffect(24 + unitOffset, 3);
                alertLevel = -1;
            }
        }

    private static void drawHeader() {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, 128, 15);
            graphics.setColor(0x5C525C);
            graphics.fillRect(0, 0, 128, 160);
            graphics.setColor(0xFDB425);
            graphics.fillRect(0, 0, 128, 15);
            graphics.setColor(0x474047);
            graphics.fillRect(0, 15, 128, 4);
            graphics.setColor(0x462509);
            graphics.drawLine(0, 0, 128, 0);
            graphics.drawLine(0, 15, 128, 15);
        }
    private static void drawNotice(int textId) {
        if (subState == 0) {
            GameCanvas.drawHeader();
        }
        if (textId != -1) {
            GameCanvas.setCurrentBlock(bonusItem);
            GameCanvas.drawPacked(GameCanvas.getBlockBytes(textId), 4, 6, 20);
            GameCanvas.setCurrentBlock(3);
        }
        if (subState > 10) {
            graphics.setColor(0x5C525C);
            graphics.fillRect(0, 148, 120, 12);
            if ((bestTime & 511) <= 255) {
                GameCanvas.drawTextById(66, 64, 154, 3);
            }
        }
    }

    // Projects the upcoming road segments onto the screen
    private static void projectRoad() {
        int lastX = 0;
        int lastDepth = 0;
        int lastHeight = 0;
        int count = 7;
        int index;
        if (airborneFlag >= 0) {
            index = doorState - 1;
            ++count;
        } else {
            index = doorState;
        }
        int accum = itemCount;
        int angle;
        if (index >= 0 && index < roadLengths[player.trackId]) {
            angle = segmentSlopes[roadFirstSegments[player.trackId] + index] - frameOffset;
        } else {
            angle = -frameOffset;
        }
        int x = -camHeight;
        int depth = -camYOffset;
        int baseHeight = -cameraOffsetB;
        int drop;
        if (player.segment >= 0 && player.segment < roadLengths[player.trackId]) {
            drop = player.segPos * sinTable[512 - (segmentSlopes[roadFirstSegments[player.trackId] + player.segment] - frameOffset) & 0x7ff] >> 12;
            if (player.segment != doorState && doorState >= 0) {
                drop += sinTable[512 - (segmentSlopes[roadFirstSegments[player.trackId] + doorState] - frameOffset) & 0x7ff] << 10 >> 12;
            }
        } else {
            drop = player.segPos * sinTable[512 - -frameOffset & 0x7ff] >> 12;
            if (player.segment != doorState && doorState >= 0) {
                drop += sinTable[512 - -frameOffset & 0x7ff] << 10 >> 12;
            }
        }
        int height = baseHeight - (drop + gemIndex);
        int roadWidth = ceilY << 1;
        short dDepth = 0;
        int i;
        for (i = 0; i < count; ++i) {
            actorFlags[i] = 0;
            int dx = -sinTable[512 - accum & 0x7ff];
            dDepth = sinTable[angle & 0x7ff];
            short dHeight = sinTable[512 - angle & 0x7ff];
            nodeX[i] = index;
            nodeY[i] = x;
            nodeParent[i] = depth;
            nodeDepth[i] = height;
            nodeCost[i] = dx;
            nodeHeuristic[i] = dDepth;
            nodeState[i] = dHeight;
            int startX = x - ceilY;
            int startDepth = depth;
            int startHeight = height;
            x += dx >> 2;
            depth += dDepth >> 2;
            height += dHeight >> 2;
            lastX = x - ceilY;
            lastDepth = depth;
            lastHeight = height;
            screenWidth[i] = 0;
            nodeNext[i] = 0;
            if (lastDepth >= 500) {
                // clip the segment start to the near plane
                if (startDepth < 500) {
                    startX = (lastX - startX) * (500 - startDepth) / (lastDepth - startDepth) + startX;
                    startHeight = (lastHeight - startHeight) * (500 - startDepth) / (lastDepth - startDepth) + startHeight;
                    startDepth = 500;
                }
                int scale = (cameraOffsetA << 12) / startDepth;
                int sy = exitY - (startHeight * scale >> 12);
                int sx = 64 + (startX * scale >> 12);
                int width = roadWidth * scale >> 12;
                int edge = sy + 1 & ~1;
                if (width < 22) {
                    sx += width - 22 >> 1;
                    width = 22;
                } else if (width > 518) {
                    int excess = width - 518;
                    sx += (excess >> 1) + excess * camHeight / (ceilY << 1);
                    width = 518;
                }
                screenX[i] = sx;
                roadEdges[i] = edge;
                screenWidth[i] = width;
                nodeNext[i] = scale;
            }
            if (++index >= 0 && index < roadLengths[player.trackId]) {
                accum += segmentTurns[roadFirstSegments[player.trackId] + index];
                angle = segmentSlopes[roadFirstSegments[player.trackId] + index] - frameOffset;
            } else {
                angle = -frameOffset;
            }
        }
        screenWidth[i] = 0;
        nodeNext[i] = 0;
        if (lastDepth >= 500 && dDepth > 0) {
            int scale = (cameraOffsetA << 12) / lastDepth;
            int sy = exitY - (lastHeight * scale >> 12);
            int sx = 64 + (lastX * scale >> 12);
            int width = roadWidth * scale >> 12;
            int edge = sy + 1 & ~1;
            nodeY[i] = x;
            nodeParent[i] = depth;
            nodeDepth[i] = height;
            if (width < 22) {
                sx += width - 22 >> 1;
                width = 22;
            }
            screenX[i] = sx;
            roadEdges[i] = edge;
            screenWidth[i] = width;
            nodeNext[i] = scale;
        }
    }


   /** Handle to the graphics object */
 	public static int bulletSpeed;
 	public static int bulletCount;
   public static int bulletMax;
   public static int animPhase;
   public static int 		animFrame;
   public static int 		headingOffset;
	public static int expCur;
   public static int actorRadius;
	public static int itemCount;
	public static int	cameraDrift;
	public static int horizonPhase;
	public static int 	exitY;
	public static int 	panX;
	public static int 	swayBase;
	public static int 	hudPosition;
   public static int mixEnd;
	public static int 	airborneFlag;
	public static int 	camZ;
	public static short[][] cellValueRows;
	public static int[] clipBottom;
	public static int[] clipWidth;
	public static int horizonLimit;
	public static CarAgent currentTrack2;
	public static int actionReady;
	public static int fadeInTicks;
	public static int effectTimer;
	public static int effectPhase;
   public static int alertLevel2;
	public static CarAgent activeTarget;
	public static boolean playerAlive;
	public static boolean autoAimEnabled;
	public static int actionType;
	public static int actionSegment;
	public static int dialogW;
	public static int camCurZ;
	public static int camCurX;
	public static int camCurY;
	public static int[] actionSequence;

	 // Orders the cars of each road row by their projected scale, the farthest first, so that
	 // nearer cars are drawn over them.
	 private static void sortSprites() {
		 for(int row = 0; row < actorFlags.length; row++) {
			 CarAgent[] onScreen = actorGrid[row];
			 for(int i = 1; i < actorFlags[row]; i++) {
				 CarAgent car = onScreen[i];
				 int j = i - 1;
				 for(; j >= 0 && onScreen[j].camAngle > car.camAngle; j--) {
					 onScreen[j + 1] = onScreen[j];
				 }
				 onScreen[j + 1] = car;
			 }
		 }
	 }

	 private static void drawTrack() {
		 // cleared once the exit has been placed or when the road is hidden
		 int drawRoad = 1;
		 if (player.speed >= 0 && player.segment > roadLengths[player.trackId] + cameraOffset && (expCur > 256 && expCur <= 768 && junctionRoads[currentJunction][0] == 255
				 || expCur > -256 && expCur <= 256 && junctionRoads[currentJunction][1] == 255 || expCur > -768 && expCur <= -256 && junctionRoads[currentJunction][2] == 255
				 || (expCur > -1280 && expCur <= -768 || expCur > 768 && expCur <= 1280) && junctionRoads[currentJunction][3] == 255)) {
			 drawRoad = 0;
		 }
		 int exitX = 0;
		 int exitTop = 0;
		 int exitFrame = -1;
		 int exitType = 0;
		 int clipLeftSteps = 0;
		 int clipRightSteps = 0;
		 int highlightCursor = gameMode != 6 && gameMode != 0 && gameMode != 5 && gameMode != 3 && gameMode != 7 || currentTargetRoad != player.trackId ? 0 : 1;
		 int cursorSegment = currentTargetSegment;
		 int hasDoor = 0;
		 int doorIndex = 0;
		 for (int i = 0; i < garageCount; i++) {
			 if (garageCells[i][0] == player.trackId) {
				 hasDoor = 1;
				 doorIndex = i;
				 break;
			 }
		 }
		 int doorSegment = garageCells[doorIndex][1];
		 int hoverSegment = hoverCellSegment;
		 if (player.reversed) {
			 cursorSegment = mirrorSegment(player.trackId, cursorSegment);
			 doorSegment = mirrorSegment(player.trackId, doorSegment);
			 hoverSegment = mirrorSegment(player.trackId, hoverSegment);
		 }
		 int highlightHover = hoverCellRoad == player.trackId ? 1 : 0;
		 byte trackLength = roadLengths[player.trackId];
		 int exitSegment = junctionLengths[currentJunction] / 2;
		 int exitSide = 0;
		 for (int side = 0; side < 4; side++) {
			 if (junctionRoads[currentJunction][side] == player.trackId) {
				 exitSide = (side + 2) % 4;
			 }
		 }
		 int leftSide = exitSide == 0 ? 3 : exitSide - 1;
		 int rightSide = (exitSide + 1) % 4;
		 int segment = doorState;
		 int horizonY = 151;
		 sortSprites();
		 graphics.setColor(16711680);
		 int rowSegment = segment;
		 if (segment < 0) {
			 segment = -segment;
		 }
		 int rowCount = 7;
		 if (airborneFlag >= 0) {
			 rowCount++;
		 }
		 horizonLimit = roadEdges[0];
		 if (horizonLimit + 10 < 160) {
			 horizonLimit = 150;
		 }
		 for (int row = 0; row < rowCount; row++) {
			 int seg = segment % roadLengths[player.trackId];
			 if (airborneFlag < 0 && (nodeX[row] == roadLengths[player.trackId] || nodeX[row] == 0)) {
				 camZ = -nodeDepth[row];
			 }
			 if (screenWidth[row] != 0 && screenWidth[row + 1] != 0) {
				 clipBottom[row] = horizonY;
				 clipLeft[row] = 0;
				 clipWidth[row] = 128;
				 int x0 = screenX[row];
				 int y0 = roadEdges[row];
				 int w0 = screenWidth[row];
				 int x1 = screenX[row + 1];
				 int y1 = roadEdges[row + 1];
				 int w1 = screenWidth[row + 1];
				 int offTrack;
				 if (seg >= 0 && seg < roadLengths[player.trackId] && airborneFlag < 0) {
					 offTrack = 0;
				 } else {
					 offTrack = 1;
				 }
				 if (offTrack == 0) {
					 clipLeftSteps = segmentEdgeClips[roadFirstSegments[player.trackId] + seg] >> 2 & 3;
					 clipRightSteps = segmentEdgeClips[roadFirstSegments[player.trackId] + seg] >> 4 & 3;
				 }
				 int roadX0;
				 int roadX1;
				 int roadW0;
				 int roadW1;
				 if (clipLeftSteps <= 0 && clipRightSteps <= 0) {
					 roadX0 = x0;
					 roadX1 = x1;
					 roadW0 = w0;
					 roadW1 = w1;
				 } else if (clipLeftSteps + clipRightSteps >= laneCount) {
					 roadX0 = x0 + (w0 >> 1);
					 roadX1 = x1 + (w1 >> 1);
					 roadW0 = 0;
					 roadW1 = 0;
				 } else {
					 int stepW0 = w0 / laneCount;
					 int stepW1 = w1 / laneCount;
					 int cutW0 = stepW0 * clipLeftSteps;
					 int cutW1 = stepW1 * clipLeftSteps;
					 roadX0 = x0 + cutW0;
					 roadW0 = w0 - (cutW0 + stepW0 * clipRightSteps);
					 roadX1 = x1 + cutW1;
					 roadW1 = w1 - (cutW1 + stepW1 * clipRightSteps);
				 }
				 if (y0 < y1) {
					 horizonY = y0 < horizonY ? y0 : horizonY;
					 clipBottom[row] = horizonY;
				 } else {
					 if (row == 0 && y0 + 10 < 160) {
						 y0 = 150;
					 }
					 int top = y1 > 42 ? y1 : 42;
					 int scanY = top;
					 if (y0 > horizonLimit) {
						 y0 = horizonLimit;
					 }
					 if (scanY < horizonLimit) {
						 horizonLimit = scanY;
					 }
					 if (scanY <= y0 && clipWidth[row] > 0) {
						 int groundColor = (seg & 1) == 0 ? gravity : groundY;
						 byte tileInfo = roadSegmentStyles[player.trackId][seg];
						 if (drawRoad != 0 && (tileInfo & 0xc0) == 64) {
							 int sideIndex = tileInfo & 0xf;
							 int sideColor = sideStyleColors[sideIndex][seg & 1];
							 if (offTrack == 0 && airborneFlag <= 0) {
								 byte sideMask = sideStyleColorMasks[sideIndex];
								 graphics.setColor(sideColor);
								 if ((sideMask & (player.reversed ? 2 : 1)) != 0) {
									 graphics.setColor(sideColor);
								 } else {
									 graphics.setColor(groundColor);
								 }
								 int leftEdge = (roadX0 > roadX1 ? roadX0 : roadX1) + 4;
								 leftEdge = leftEdge < 128 ? leftEdge : 128;
								 if (0 < leftEdge) {
									 graphics.fillRect(0, top, leftEdge - 0, y0 - top);
								 }
								 if ((sideMask & (player.reversed ? 1 : 2)) != 0) {
									 graphics.setColor(sideColor);
								 } else {
									 graphics.setColor(groundColor);
								 }
								 int rightEdge = (roadX0 + roadW0 < roadX1 + roadW1 ? roadX0 + roadW0 : roadX1 + roadW1) - 4;
								 rightEdge = rightEdge > 0 ? rightEdge : 0;
								 if (128 > rightEdge) {
									 graphics.fillRect(rightEdge, top, 128 - rightEdge, y0 - top);
								 }
							 } else {
								 graphics.setColor(sideColor);
								 graphics.fillRect(0, top, 128, y0 - top);
							 }
						 } else {
							 graphics.setColor(groundColor);
							 graphics.fillRect(0, top, 128, y0 - top);
						 }
						 if (drawRoad != 0) {
							 // 16.16 fixed point interpolation between the two road rows
							 int xStep = (x1 - x0 << 16) / (top - y0 - 1);
							 int wStep = (w1 - w0 << 16) / (top - y0 - 1);
							 int xFixed = (x0 << 16) + (scanY - y0) * xStep;
							 int wFixed = (w0 << 16) + (scanY - y0) * wStep;
							 int xStep2 = xStep << 1;
							 int wStep2 = wStep << 1;
							 int relRow = rowSegment + row - trackLength;
							 if (relRow == exitSegment && junctionRoads[currentJunction][exitSide] == 255) {
								 int roadWidth = wFixed >> 16;
								 int exitWidth = 22 + (roadWidth - 22 >> 3) * 8;
								 int exitLeft = (xFixed >> 16) - (exitWidth - roadWidth >> 1);
								 if (exitWidth > 0) {
									 exitType = 3;
									 if (junctionRoads[currentJunction][leftSide] != 255 && junctionRoads[currentJunction][rightSide] != 255) {
										 exitType = 5;
									 } else if (junctionRoads[currentJunction][rightSide] != 255) {
										 exitType = 4;
									 }
									 int depth = nodeParent[row];
									 int scale;
									 if ((scale = 4096 < (720 + camDistance << 12) / depth ? 4096 : (720 + camDistance << 12) / depth) > 4096) {
										 scale = 4096;
									 }
									 exitFrame = sprites[2].scaleSteps * scale - 1 >> 12;
									 exitX = exitLeft + exitWidth / 2;
									 exitTop = scanY;
								 }
								 drawRoad = 0;
							 }
							 int roadColor;
							 if ((seg & 1) == 1) {
								 graphics.setColor(8091760);
								 roadColor = 8091760;
							 } else {
								 graphics.setColor(9408651);
								 roadColor = 9408651;
							 }
							 if (highlightCursor != 0 && nodeX[row] == cursorSegment) {
								 graphics.setColor(39936);
								 roadColor = 39936;
							 }
							 if (highlightHover != 0 && nodeX[row] == hoverSegment) {
								 graphics.setColor(255);
								 roadColor = 255;
							 }
							 if (hasDoor != 0 && nodeX[row] == doorSegment) {
								 graphics.setColor(16776960);
								 roadColor = 16776960;
							 }
							 int noStripe = 0;
							 if (exitSegment - 2 <= relRow && relRow <= exitSegment + 2) {
								 graphics.setColor(8091760);
								 roadColor = 8091760;
								 noStripe = 1;
							 }
							 while (scanY < y0) {
								 int rowWidth = wFixed >> 16;
								 int tiles = rowWidth - 22 >> 3;
								 int spanWidth = 22 + tiles * 8;
								 int spanX = (xFixed >> 16) - (spanWidth - rowWidth >> 1);
								 int cut = 0;
								 int overLeft = spanX - clipLeft[row];
								 if (overLeft < 0) {
									 spanWidth += overLeft;
									 cut = 0 - overLeft;
									 spanX = clipLeft[row];
								 }
								 int overRight = clipLeft[row] + clipWidth[row] - (spanX + spanWidth);
								 if (overRight < 0) {
									 spanWidth += overRight;
								 }
								 if (spanWidth > 0) {
									 if (relRow == exitSegment || relRow == exitSegment - 1) {
										 if (junctionRoads[currentJunction][leftSide] != 255) {
											 spanWidth += spanX;
											 spanX = 0;
										 }
										 if (junctionRoads[currentJunction][rightSide] != 255) {
											 spanWidth = 128;
										 }
									 }
									 if (spanX <= 0 && spanWidth + spanX >= 128) {
										 // the road covers the whole width: fill the rest of the row at once
										 graphics.fillRect(spanX, scanY, 128, y0 - scanY);
										 if ((seg & 1) == 1 && noStripe == 0) {
											 graphics.setColor(14924584);
											 int stripeTop = (22 + tiles * 8) / 2 - cut + spanX - 3;
											 int midWidth = wFixed + (y0 - scanY >> 1) * wStep2 >> 16;
											 int midTiles = midWidth - 22 >> 3;
											 int midX = (xFixed + (y0 - scanY >> 1) * xStep2 >> 16)
													 - (22 + midTiles * 8 - midWidth >> 1);
											 int midCut = 0;
											 int midOverLeft = midX - clipLeft[row];
											 if (midOverLeft < 0) {
												 midCut = 0 - midOverLeft;
												 midX = clipLeft[row];
											 }
											 int stripeBottom = (22 + midTiles * 8) / 2 - midCut + midX - 3;
											 graphics.drawLine(stripeTop, scanY, stripeBottom, y0);
											 graphics.drawLine(stripeTop + 1, scanY, stripeBottom + 1, y0);
											 graphics.drawLine(stripeTop + 2, scanY, stripeBottom + 2, y0);
											 graphics.setColor(roadColor);
										 }
										 scanY = y0;
									 } else {
										 graphics.fillRect(spanX, scanY, spanWidth, 2);
										 if ((seg & 1) == 1 && noStripe == 0) {
											 graphics.setColor(14924584);
											 graphics.fillRect((22 + tiles * 8) / 2 - cut + spanX - 3, scanY, 2, 2);
											 graphics.setColor(roadColor);
										 }
									 }
								 }
								 scanY += 2;
								 xFixed += xStep2;
								 wFixed += wStep2;
							 }
						 }
					 }
				 }
				 segment = seg + 1;
			 } else {
				 segment = seg + 1;
				 rowSegment++;
			 }
		 }
		 if (exitFrame >= 0) {
			 sprites[2].drawSequenceFrames(exitType, exitX, exitTop, 0, exitFrame);
		 }
		 clipLeft[rowCount] = 0;
		 clipWidth[rowCount] = 128;
	}
	 
	 private static void updatePlayer(int delta){
		 frameTick++;
		 playerAlive 	=false;
		 player.tick(delta);
		 player.decayTimers(delta);
	 
		 for(int i = 0; i < 2; ++i) {
			 enemySprites[i].thinkTick(delta);
			 enemySprites[i].decayTimers(delta);
		 }
	 
		 for(int i = 0; i < objectiveActorCounts[missionObjectives[currentMission][currentObjectiveIndex]]; ++i) {
			 if(actors[i] != null){
				 actors[i].think(delta);
				 actors[i].decayTimers(delta);
			 }
		 }
	 
		 currentTrack2.update(delta);
		 fadeInTicks = 0;
		 currentTrack2.decayTimers(delta);
		 try {
			 player.scanAhead();
		 }catch(Exception ex){
		 }
	 
		 if(!player.crashed) {
			 for(int i = 0; i < objectiveActorCounts[missionObjectives[currentMission][currentObjectiveIndex]]; ++i) {
				 if(actors[i] != null && actors[i].active && actors[i].checkCollision(player, false) && gameMode == 1) {
					 heatValues[currentObjective] = 0;
				 }
			 }
	 
			 for(int i = 0; i < 2; ++i) {
				 if(enemySprites[i] != null && enemySprites[i].active && enemySprites[i].checkCollision(player, false)) {
					 fadeInTicks |= 2;
				 }
			 }
		 }
	 
		 if(!player.crashed && currentTrack2.active) {
			 currentTrack2.scanAhead();
			 currentTrack2.checkCollision(player, false);
		 }
	 
		 exitY = 83 + (hudPosition >> 1) - (cameraLock + 1);
	 
		 doorState = player.segment;		 
		 camYOffset = player.segPos - (720 + camDistance);
	 
		 if(doorState >= 0 && doorState < roadLengths[player.trackId]) {	 
			 if(camYOffset < 0) {
				 camYOffset += 1024;
				 doorState--;
				 itemCount = (-segmentTurns[roadFirstSegments[player.trackId] + player.segment] >> 10) - animFrame; 
				 camHeight = player.laneOffset;
				 camHeight -= sinTable[512 - itemCount & 0x7ff] << 10 >> 12;
				 camHeight -= sinTable[512 - (itemCount + segmentTurns[roadFirstSegments[player.trackId] + player.segment]) & 0x7ff] * player.segPos >> 12;
			 } else {
				 itemCount = (segmentTurns[roadFirstSegments[player.trackId] + player.segment] * 1024 >> 10) - animFrame;	 
				 camHeight = player.laneOffset - (sinTable[512 - itemCount & 0x7ff] * player.segPos >> 12);	 				 
			 }
	 
			 camHeight += cameraDrift;
			 int phase = headingOffset + trackAngle;
			 panX = (swayBase + (128 * ((phase << 7) / bossPhase & 0x7ff) >> 11)) % 128;	 
			 int angle = horizonPhase + (segmentSlopes[roadFirstSegments[player.trackId] + player.segment] * player.segPos >> 10);
			 actorRadius = sinTable[512 - angle & 0x7ff] << 10 >> 12;
		 } else {
			 itemCount = -animFrame;
			 camHeight = player.laneOffset - (sinTable[512 - itemCount & 0x7ff] * player.segPos >> 12);
			 int phase = heading;
			 panX = (swayBase + (128 * ((phase << 7) / bossPhase & 0x7ff) >> 11)) % 128;
			 int angle = horizonPhase;
			 actorRadius = sinTable[512 - angle & 0x7ff] << 10 >> 12;
		 }

		 chooseTarget();
	 }

	 private static void applyAction(int action) {
		 if(action == 0) {
			 if(activeTarget != null) {
				 if(gameMode == 1) {
					 heatValues[currentObjective] -= 100;
				 } else {
					 activeTarget.damage(actionTable[player.shapeIdx][0]);
				 }
	 
				 fadeInTicks |= 64;
			 }
		 } else if(action == 100) {
			 if(activeTarget != null) {
				 activeTarget.damage(actionTable[player.shapeIdx][0]);
				 fadeInTicks |= 32;
			 }
		 } else if(action == 1) {
			 if(activeTarget != null) {
				 activeTarget.stunned = true;
				 fadeInTicks |= 64;
			 }
		 } else if(action == 2) {
			 clearTile(player.trackId, actionSegment);
			 triggerAlert();
		 }
	 }

	 private static void chooseTarget() {
		 if(autoAimEnabled && actionReady > 0) {
			 if(player.stepTimer > 0 && playerAlive) {
				 applyAction(actionType);
	 
				 if(gameMode == 4 && roadGroups[player.trackId] == objectiveRoadGroups[currentObjective]) {
					 if(actionType == 4 || actionType == 6) {
						 heatValues[missionObjectives[currentMission][currentObjectiveIndex]]--;
						 return;
					 }
	 
					 heatValues[missionObjectives[currentMission][currentObjectiveIndex]] -= 2;
				 }
				 return;
			 } 
	 
			 int found = 0;
			 int step = 0;
			 CarAgent target = null;
			 int range = actionTable[player.shapeIdx][1];
			 // try each action kind in order until one finds something in range
			 for(; found == 0 && step < actionSequence.length; ++step) {
				 if(actionSequence[step] == 0) {
					 if((target = player.findClosest(actors, 2, 0, range * 1024)) != null) {
						 found = 1;
					 }
				 } else if(actionSequence[step] == 100) {
					 int distance;
					 if(currentTrack2 != null && currentTrack2.active && (distance = currentTrack2.distanceTo(player)) >= 0 && distance < range * 1024
							 && distance < Integer.MAX_VALUE){						
						 target = currentTrack2;	 
						 found = 1;
					 }
				 } else if(actionSequence[step] == 1) {
					 if((target = player.findClosest(enemySprites, 2, 0, range * 1024)) != null && target.speed <= 0) {
						 target = null;
					 }
					 if(target != null) {
						 found = 1;
					 }
				 } else if(actionSequence[step] == 2) {
					 int segment = player.prevSegment;
					 do {
						 if(segment == player.segment + range) {
							 break;
						 }
						 segment++;
						 int tile = getTileAt(player.trackId, player.lookupRow, segment);
						 if((tile & 0xf000) == 4096) {
							 int kind = cellFlags[tile & 0x7ff] & 0xff;
							 int count = itemCounts[kind];
							 if(attackBoxes[kind] != null && count == 0) {
								 found = 1;
								 actionSegment = segment;
								 CarAgent.nitroTarget	= attackBoxes[kind][0];
								 CarAgent.nitroCount = attackBoxes[kind][1];
							 }
						 }
					 } while(found == 0);
				 }
			 }
	 
			 if(found == 0) {
				 actionType = 6;
				 return;
			 }
	 
			 actionType = step - 1;
	 
			 if(target != null) {
				 camCurX = target.camX;
				 camCurY = target.camY;
				 camCurZ = target.camZ;
				 activeTarget = target;
			 }
		 } else {
			 actionType = 6;
		 }
	 }
	 
	 private static void drawTargetMarker() {
		 if(actionType != 6 && actionType != 4) {
			 if(playerAlive) {
				 footerBox.drawFrame(5, camCurX, camCurY - 3, 0);
			 } else {
				 footerBox.drawFrame(4, camCurX, camCurY - 3, 0);
			 }
		 } 
	 
		 if(dialogW <= 819) {
			 int offset 	= 0;
			 if(camCurZ < 4096) {
				 offset = (4096 - camCurZ) / 200;
			 }
	 
			 int flip;
			 if(player.facingLeft) {
				 flip = 1;
				 offset = -offset;
			 } else {
				 flip = 0;
			 }
	 
			 CarAgent.effectSprite.drawAnimationProgress(flip, camCurX + offset, camCurY, 0, dialogW, 819, -1);
			 dialogW += animDelay;
		 }
	 }
	 
	 public static void triggerAlert() {
		 fadeInTicks |= 4;
		 alertLevel2 += 20;
	 
		 if(currentLevel == 0 && (currentMission > 1 || currentMission == 1 && currentObjectiveIndex >= 1) || currentLevel > 0) {
			 if( eventCounter != 0) {
				 accumulatedBonus =  accumulatedBonus +  eventCounter;
			 }
	 
			 eventCounter = 50;
			 animTimer2 = 0;	 
			 effectTimer = 0;	 		 
			 effectPhase = 3;
		 }  
	 }
	 
	 public static int getTileAt(int track, int row, int segment) {
		 short tile	= 0;
	 
		 if(segment < roadLengths[track] && segment >= 0) {
			 tile = roadTileCodes[track][segment];
		 }
	 
		 return tile;
	 }
	 
	 public static void clearTile(int track, int segment) {
		 if(segment < roadLengths[track] && segment >= 0) {
			 roadTileCodes[track][segment] = 0;
		 }
	 } 
    public static int dataOffset;
    public static int bulletX;
    public static int hudFlags;
    public static int entityCount;
    public static boolean finished;
    public static int menuStart;
    public static int anchorX;
    public static int animTimer;
    public static int headingOffset2;
    public static int spawnX;
    public static int exitX;
    public static boolean debugOn;
    public static Image backImage2;
    public static int baseY2;
    public static int mixStart;
    public static int trackAngle;
    public static boolean hitFlag;
    public static int camX;
    public static int camY;
    public static int cosValue;
    public static int cosCam;
    public static boolean bossAlive;
    public static int enemyKills;
    public static int countdownMax;
    public static boolean showResult;
    public static boolean hudVisible;
    public static boolean debugLines;
    public static int cursorRow2;
    public static int nextMenu;
    public static int headerId;
    public static int headerY;
    public static int layoutMode;
    public static byte frameMask;
    public static int firstRow;
    public static int endRow;
    public static int lerpA;
    public static int lerpC;
    public static int dirX;

    public static void setTrackPosition(int node, boolean flag) {
        currentJunction = node;
        player.lookupRow = node;
        clipY = junctionLengths[currentJunction];
        cameraOffset = clipY >> 1;
        clipH = ceilY * cameraOffset;
        buttonFlags = 0;
        crashed = false;
        if (flag) {
            mixStart = 0;
            int n = 0;
            while (n < roadLengths[player.trackId]) {
                mixStart += segmentTurns[roadFirstSegments[player.trackId] + n];
                ++n;
            }
        }
        if (flag) {
            byte side = player.reversed ? roadStartTurns[player.trackId] : roadEndTurns[player.trackId];
            if (side != -1) {
                int amount = side * 512 - 512;
                trackAngle += amount;
                player.turnY = 1 - side;
                for (int i = 0; i < 2; ++i) {
                    if (enemySprites[i] == null) continue;
                    enemySprites[i].pathOffsetB += amount;
                    enemySprites[i].turnX -= amount;
                }
                for (int i = 0; i < 2; ++i) {
                    if (actors[i] == null) continue;
                    actors[i].pathOffsetB += amount;
                    actors[i].turnX -= amount;
                }
                if (currentTrack2 != null) {
                    currentTrack2.pathOffsetB += amount;
                    currentTrack2.turnX -= amount;
                }
            } else {
                player.turnY = 0;
            }
        }
        if (currentTargetRoad != -1) {
            chooseMove();
        }
        if (flag) {
            horizonPhase = 0;
        }
    }

    private static void drawScene() {
        int lastA = 0;
        int lastB = 0;
        int lastC = 0;
        int lastD = 0;
        int lastE = 0;
        int count = 0;
        int maxNodes = 7;
        if (airborneFlag >= 0) {
            ++maxNodes;
        }
        for (int n = maxNodes - 1; n >= 0; --n) {
            int tile;
            if ((tile = nodeX[n]) >= 0 && tile < roadLengths[player.trackId]) {
                count += segmentTurns[roadFirstSegments[player.trackId] + tile];
            }
        }
        boolean isEditMode = gameMode == 6 || gameMode == 0 || gameMode == 5 || gameMode == 3 || gameMode == 7;
        boolean dashboard = isEditMode;
        GameCanvas.drawTrack();
        int i = maxNodes;
        while (--i >= 0) {
            GameCanvas.setPlayfieldClip();
            graphics.clipRect(clipLeft[i], 42, clipWidth[i], clipBottom[i] - 42);
            int tile = nodeX[i];
            int offsetX = nodeY[i];
            int depth = nodeParent[i];
            int cy = nodeDepth[i];
            int cz = nodeNext[i];
            if (tile >= 0 && tile < roadLengths[player.trackId] && airborneFlag < 0) {
                count -= segmentTurns[roadFirstSegments[player.trackId] + tile];
                byte c = roadSegmentStyles[player.trackId][tile];
                int passes = 1;
                int drawMask = 1;
                if (dashboard && c != 12288 && currentTargetRoad == player.trackId && tile == (player.reversed ? roadLengths[player.trackId] - 1 - currentTargetSegment : currentTargetSegment)) {
                    drawMask |= 2;
                    ++passes;
                }
                int kind = 0;
                byte b = c;
                if ((c & 0xC0) == 64) {
                    kind = c & 0xF;
                    if (sideStyleShapeSides[kind] != -1) {
                        if ((sideStyleShapeSides[kind] & (player.reversed ? 2 : 1)) != 0) {
                            drawMask |= 4;
                            ++passes;
                        }
                        if ((sideStyleShapeSides[kind] & (player.reversed ? 1 : 2)) != 0) {
                            drawMask |= 8;
                            ++passes;
                        }
                    }
                }
                for (int j = 0; j < passes; ++j) {
                    int finalColor;
                    if ((drawMask & 1) != 0) {
                        finalColor = roadTileCodes[player.trackId][tile];
                        drawMask &= ~1;
                    } else if ((drawMask & 2) != 0) {
                        if (gameMode == 5 && player.hitCount < objectiveCheckpointSegments[missionObjectives[currentMission][currentObjectiveIndex]].length - 1) {
                            finalColor = 0x3000 | checkpointShape;
                        } else {
                            finalColor = 0x3000 | targetShape;
                        }
                        drawMask &= ~2;
                    } else {
                        byte[] bytes;
                        int index;
                        if ((b & 0x10) != 0) {
                            bytes = edgeC;
                            index = kind;
                        } else if ((b & 0x20) != 0) {
                            bytes = edgeD;
                            index = kind;
                        } else {
                            bytes = sideStyleShapes[kind];
                            index = player.reversed ? tile + 1 & 1 : tile & 1;
                        }
                        finalColor = 0x3000 | bytes[index];
                        if ((drawMask & 4) != 0) {
                            finalColor |= 0x800;
                            drawMask &= ~4;
                        } else if ((drawMask & 8) != 0) {
                            drawMask &= ~8;
                        }
                    }
                    if (finalColor != 0 && depth > 500) {
                        // Shapes made of coloured rectangles, only for the nearer nodes
                        if ((finalColor & 0xF000) == 12288 && i < 15) {
                            boolean mirrored = (finalColor & 0x800) != 0;
                            int shape = finalColor & 0x7FF;
                            int color = 0;
                            int slopeX = -sinTable[512 - (animTimer - spawnX - count) & 0x7FF];
                            int slopeY = -sinTable[512 - (frameOffset - segmentSlopes[roadFirstSegments[player.trackId] + tile]) & 0x7FF];
                            for (int p = 0; p < pathLength3[shape]; ++p) {
                                short[] array;
                                if ((array = pathPoints[shape][p])[0] == 0) {
                                    color = array[4] + (array[3] << 8) + (array[2] << 16);
                                } else if (array[0] == 1) {
                                    int col = player.reversed ? 1024 - (array[3] + array[6]) : (int) array[3];
                                    int row = player.reversed ? array[4] + array[7] : (int) array[4];
                                    int height = player.reversed ? -array[7] : (int) array[7];
                                    int x0;
                                    int x1;
                                    if (mirrored) {
                                        x1 = -array[2] + nodeY[i] - (col * slopeX >> 12);
                                        x0 = x1 - array[5];
                                    } else {
                                        x0 = array[2] + nodeY[i] - (col * slopeX >> 12);
                                        x1 = x0 + array[5];
                                    }
                                    int y0 = row + nodeDepth[i] + (col * slopeY >> 12);
                                    int y1 = y0 + height;
                                    if (player.reversed) {
                                    }
                                    int dist;
                                    if ((dist = col + (i << 10) - camYOffset) > 0) {
                                        int left = 64 + x0 * cameraOffsetA / dist;
                                        int right = 64 + x1 * cameraOffsetA / dist;
                                        int top = exitY - y1 * cameraOffsetA / dist;
                                        int bottom = exitY - y0 * cameraOffsetA / dist;
                                        graphics.setColor(color);
                                        if (left > right) {
                                            int swap = left;
                                            left = right;
                                            right = swap;
                                        }
                                        if (top > bottom) {
                                            int swap = top;
                                            top = bottom;
                                            bottom = swap;
                                        }
                                        graphics.fillRect(left, top, right - left, bottom - top);
                                    }
                                }
                            }
                        }
                        if (i != 0 && (finalColor & 0xF000) == 8192) {
                            if (i >= maxNodes - 1) continue;
                            boolean mirrored = (finalColor & 0x800) != 0;
                            int index = finalColor & 0x7FF;
                            int left = ceilY + objectScale;
                            short width = charSpriteIds[index];
                            if (mirrored) {
                                left = -left - width;
                            }
                            int right = left + width;
                            int x0 = 64 + ((offsetX + left) * cz >> 12);
                            int x1 = 64 + ((offsetX + right) * cz >> 12);
                            int top = exitY - ((cy + charFrames[index]) * cz >> 12);
                            int bottom = exitY - (cy * cz >> 12);
                            int shade = GameCanvas.blendColor(charColors[index], 0, fogLevel);
                            graphics.setColor(shade);
                            graphics.fillRect(x0, top, x1 - x0, bottom - top);
                            if (debugLines) {
                                graphics.drawLine(x0, top, x0, bottom);
                                graphics.drawLine(x1, top, x1, bottom);
                            }
                        }
                        if (depth > 500 && (finalColor & 0xF000) == 4096) {
                            boolean mirrored = (finalColor & 0x800) != 0;
                            int index = finalColor & 0x7FF;
                            int px = cellValues[index];
                            if (mirrored) {
                                px = -px;
                            }
                            int shape = cellFlags[index] & 0xFF;
                            int worldX = px + offsetX;
                            int worldY = cellOffsets1[shape] + cy;
                            int scale = 4096 < (720 + camDistance << 12) / depth ? 4096 : (720 + camDistance << 12) / depth;
                            int screenX = 64 + (worldX * cz >> 12);
                            int screenY = exitY - (worldY * cz >> 12);
                            if (actionType == 2 && tile <= player.segment + actionTable[player.shapeIdx][1]) {
                                camCurX = screenX;
                                camCurY = screenY;
                                camCurZ = scale;
                            }
                            if (scale > 4096) {
                                scale = 4096;
                            }
                            int h = sprites[2].scaleSteps * scale - 1 >> 12;
                            try {
                                sprites[2].drawSequenceFrames(gridCellsA[shape][1], screenX, screenY, 0, h);
                            }
                            catch (Exception exception) {
                            }
                        }
                    }
                }
            } else if (gameMode != 4 || roadGroups[player.trackId] != objectiveRoadGroups[currentObjective]) {
                if (nodeX[i] == roadLengths[player.trackId] + 8) {
                    hudFlags |= 0x800;
                } else if (nodeX[i] == -2) {
                    hudFlags &= ~0x800;
                }
            }
            CarAgent[] onScreen = actorGrid[i];
            short onScreenCount = actorFlags[i];
            for (int k = 0; k < onScreenCount; ++k) {
                onScreen[k].draw();
            }
        }
        if (player.spinTimer > 0) {
            GameCanvas.drawTargetMarker();
        }
        GameCanvas.setPlayfieldClip();
    }

    /**
     * Projects a point given relative to a road node to the screen.
     * The result holds the screen x, the top y, the scale and the base y.
     */
    private static boolean projectSlot(int[] result, int node, int lateral, int forward, int height, boolean flag) {
        int spare = 0;
        int slot;
        int extra;
        if (!flag && Math.abs(lateral) > 1024) {
            if ((slot = node + Math.abs(lateral) / 1024 - 1) > 6) {
                slot = 6;
            }
            extra = Math.abs(lateral) - (slot - node + 1) * 1024;
        } else {
            slot = node;
            extra = 0;
        }
        int dist;
        if ((dist = (nodeHeuristic[slot] * forward >> 12) + nodeParent[slot] + (nodeHeuristic[slot] * extra >> 12)) <= 0) {
            return false;
        }
        int screenX;
        int topY;
        int scale;
        int baseY;
        if (!flag && player.segment >= roadLengths[player.trackId]) {
            int seg;
            if (player.segment + node < 0) {
                seg = junctionLengths[currentJunction] + player.segment + node;
            } else {
                seg = player.segment + node - roadLengths[player.trackId];
            }
            int along = -clipH + seg * 1024;
            int cos = 0;
            int sin = 0;
            int angle = heading;
            if (player.direction == 0) {
                cos = sinTable[512 - (angle - 512) & 0x7FF];
                sin = sinTable[angle - 512 & 0x7FF];
            } else if (player.direction == 1) {
                cos = cosValue;
                sin = cosCam;
            } else if (player.direction == 2) {
                cos = sinTable[512 - (angle + 512) & 0x7FF];
                sin = sinTable[angle + 512 & 0x7FF];
            } else if (player.direction == 3) {
                cos = sinTable[512 - (angle + 1024) & 0x7FF];
                sin = sinTable[angle + 1024 & 0x7FF];
            }
            int x = lateral;
            int z = forward + along;
            int h = height;
            int rotX = z * cos + x * sin >> 12;
            int rotZ = z * sin - x * cos >> 12;
            int dx = rotX - camX;
            int dz = rotZ - camY;
            int dh = h - camZ;
            if (dz == 0) {
                dz = 1;
            }
            screenX = 64 + dx * cameraOffsetA / dz;
            topY = exitY - dh * cameraOffsetA / dz;
            scale = 2949120 / dist;
            baseY = topY;
        } else {
            int x = (nodeCost[node] * forward >> 12) + lateral + nodeY[node];
            int y = (nodeState[node] * forward >> 12) + nodeDepth[node];
            screenX = 64 + x * cameraOffsetA / dist;
            baseY = exitY - y * cameraOffsetA / dist;
            if (height == 0) {
                topY = baseY;
            } else {
                topY = exitY - (y + height) * cameraOffsetA / dist;
            }
            scale = 2949120 / dist;
        }
        result[0] = screenX;
        result[1] = topY;
        result[2] = scale;
        result[3] = baseY;
        return true;
    }

    private static void drawRoad() {
        GameCanvas.projectRoad();
        GameCanvas.setPlayfieldClip();
        int imageH = backImage2.getHeight();
        int oldX = graphics.getClipX();
        int oldY = graphics.getClipY();
        int oldW = graphics.getClipWidth();
        int oldH = graphics.getClipHeight();
        // The background image wraps around horizontally at panX
        graphics.setClip(panX, baseY2 - cameraLock - 1, 128 - panX, imageH);
        graphics.drawImage(backImage2, panX, baseY2 - cameraLock - 1, 0);
        graphics.setClip(0, baseY2 - cameraLock - 1, panX, imageH);
        graphics.drawImage(backImage2, -(128 - panX), baseY2 - cameraLock - 1, 0);
        graphics.setClip(oldX, oldY, oldW, oldH);
        graphics.setColor(0x55AC1A);
        if (roadEdges[7] - (baseY2 - cameraLock - 1 + imageH) > 0) {
            graphics.fillRect(0, baseY2 - cameraLock - 1 + imageH, 128, roadEdges[7] - (baseY2 - cameraLock - 1 + imageH));
        }
        for (int i = 0; i < 2; ++i) {
            GameCanvas.drawRival(enemySprites[i]);
        }
        for (int i = 0; i < 2; ++i) {
            if (actors[i] == null) continue;
            GameCanvas.drawRival(actors[i]);
        }
        GameCanvas.drawRival(currentTrack2);
        GameCanvas.drawRival(player);
        GameCanvas.drawScene();
    }

    private static void drawRival(CarAgent a) {
        if (!a.active) {
            return;
        }
        int node = airborneFlag >= 0 ? 1 : 0;
        int direction = GameCanvas.getFacingDirection();
        int row;
        int forward;
        int lateral;
        if (a.reversed != player.reversed && player.trackId == a.trackId) {
            row = roadLengths[a.trackId] - 1 - a.segment - nodeX[node];
            forward = 1024 - a.segPos;
            lateral = a.laneOffset;
        } else {
            row = a.segment - nodeX[node];
            forward = a.segPos;
            lateral = a.laneOffset;
        }
        if (2 == a.status || 3 == a.status || 1 == a.status) {
            int distance = a.distanceTo(player);
            if (player.trackId != a.trackId && distance >= 0 && distance <= 7168) {
                if (direction != a.direction && direction != (a.direction + 2) % 4) {
                    // Rival on a crossing road: place it sideways across the view
                    byte length = junctionLengths[player.lookupRow];
                    int near = roadLengths[player.trackId] + length / 2 - 1;
                    int far = roadLengths[a.trackId] + length / 2;
                    int back = -(length / 2);
                    if (a.laneOffset > 0) {
                        row = near - nodeX[node];
                        forward = 1024 - a.laneOffset;
                    } else {
                        row = near - 1 - nodeX[node];
                        forward = -a.laneOffset;
                    }
                    lateral = (a.segment - (a.segment < 0 ? back : far)) * 1024 + a.segPos;
                    if (CarAgent.flag(direction, a.direction)) {
                        lateral = -lateral;
                    }
                } else {
                    row += roadLengths[player.trackId] + junctionLengths[currentJunction];
                }
            } else if (player.trackId != a.trackId) {
                return;
            }
        }
        if (row < 6 && row >= 0) {
            int[] cams = new int[4];
            if (GameCanvas.projectSlot(cams, row, lateral, forward, a.airborne, true)) {
                a.camX = cams[0];
                a.camY = cams[1];
                a.camAngle = cams[2];
                int count = actorFlags[row];
                CarAgent[] onScreen = actorGrid[row];
                int l = 0;
                if (count >= onScreen.length) {
                    return;
                }
                while (l < count && onScreen[l].segPos >= forward) {
                    ++l;
                }
                while (count > l) {
                    onScreen[count] = onScreen[count - 1];
                    --count;
                }
                onScreen[l] = a;
                actorFlags[row]++;
            }
        }
    }

    private static void resetRace(int road, int segment, int direction) {
        hudPosition = 0;
        for (int i = 0; i < enemySprites.length; ++i) {
            enemySprites[i].active = false;
        }
        currentTrack2.active = false;
        player.respawnAt(road, segment, 0, 768, direction);
        player.setHealth(200);
        player.steerIndex = 3;
        if (spriteVisible[player.trackId] != player.reversed) {
            player.mirrorTrack();
        }
        CarAgent.trailStyle = -1;
        int i = 0;
        while (i < actors.length) {
            if (actors[i] != null) {
                actors[i].active = false;
            }
            ++i;
        }
        hitFlag = false;
        currentTargetRoad = -1;
        currentTargetSegment = -1;
        trackAngle = 0;
        GameCanvas.resetPlayerState(0);
        player.pathOffsetB += spawnX;
        player.pathOffsetA = spawnX;
        player.startOffset = spawnX;
        setTrackPosition(currentJunction, true);
        airborneFlag = -1;
        GameCanvas.updateCamera();
        panX = 0;
        exitY = 83;
        debugOn = false;
        bulletX = 1024;
        for (int i2 = 0; i2 < 2; ++i2) {
            CarAgent.speedCurves[i2][1] = 30;
            CarAgent.speedCurves[i2][0] = CarAgent.speedCurves[i2][1];
        }
        baseY2 = paletteSeed;
        panX = 0;
        entityCount = 0;
        finished = false;
        hudFlags = 0;
        bulletSpeed = bulletX;
        bulletMax = bulletX;
        bulletCount = bulletX;
        camDistance = 0;
        frameTick = 0;
        exitX = 0;
        CarAgent.nitroTimer = 0;
        CarAgent.turboTimer = 0;
        GameCanvas.setScore(0);
        countdown = 0;
        countdownMax = 60;
        showResult = false;
        enemyKills = 0;
        bossAlive = currentMission != 0 || currentLevel != 0 || currentObjectiveIndex >= 2;
        actionType = 6;
        hudVisible = false;
    }

    public static int wrapAngle(int a) {
        while (a > 1280 || a < -1280) {
            a = a > 1280 ? a - 2048 : (a < -1280 ? a + 2048 : a);
        }
        return a;
    }

    private static boolean isKeyMaskSet(int i) {
        int pressed = 0;
        if (keyStates[5] < 0 || keyStates[15] < 0) {
            pressed |= 1;
        }
        if (keyStates[7] < 0 || keyStates[16] < 0) {
            pressed |= 2;
        }
        if (keyStates[3] < 0 || keyStates[13] < 0) {
            pressed |= 4;
        }
        if (keyStates[9] < 0 || keyStates[14] < 0) {
            pressed |= 8;
        }
        if (keyStates[6] < 0 || keyStates[17] < 0) {
            pressed |= 0x10;
        }
        if (keyStates[18] < 0) {
            pressed |= 0x20;
        }
        if (keyStates[19] < 0) {
            pressed |= 0x40;
        }
        return (i & pressed) != 0;
    }

    public static void setRangeBounds(int first, int last, int extra, int header, int headerOffset, int layout) {
        dirX = -1;
        firstRow = first;
        endRow = last + 1;
        headerId = header;
        headerY = headerOffset;
        layoutMode = layout;
        lerpC = extra;
        int row = firstRow;
        while (row < endRow) {
            packedPairs[row - first][0] = 0;
            packedPairs[row - first][1] = -1;
            ++row;
        }
        cursorRow2 = first;
        if (nextMenu != -1) {
            cursorRow2 = nextMenu;
        }
        lerpA = firstRow;
        GameCanvas.updateScroll();
        nextMenu = -1;
        frameMask = 0;
    }


    // ---- Fields ----

    public static short[] shortTable;
    public static boolean colorCycle;
    public static int inputMode;
    public static Image frameImageC;
    public static Image cursorImage;
    public static boolean active = true;
    public static int level;
    public static int pickupCount;
    public static int anchorZ;
    public static boolean levelSelectUnlocked;
    public static int lerpB;
    // y position of the blinking cursor image, or -1 when none is shown
    public static int dirY;
    public static int animCounter;
    public static int itemsPerPage;
    public static int pageCount;
    public static int menuBase;
    public static int colIndex;
    public static int cellIndex;

    private static void handleAction() {
        selectTrack(1);
        switch (state) {
            case 1:
                soundOn = (cursorRow2 == 8);
                setState(2);
                return;
            case 8:
                if (cursorRow2 == 10) setState(-1);
                else {
                    nextMenu = 6;
                    showTitle();
                }
                return;
            case 9:
                if (cursorRow2 == 10) {
                    resetProgress();
                    saveGame(true);
                }
                cellIndex = 10;
                nextMenu = 2;
                setRangeBounds(0, 2, 8, -1, 58, 0);
                showMainMenu();
                return;
            case 10:
                switch (cursorRow2) {
                    case 1:
                        if (levelSelectUnlocked) {
                            cursorRow2 = 0;
                            setRangeBounds(7, 8, 8, -1, 58, 0);
                            setState(11);
                            return;
                        }
                        setState(3);
                        return;
                    case 2:
                        setState(19);
                        return;
                    case 3:
                        cellIndex = state;
                        setRangeBounds(0, 2, 8, -1, 58, 0);
                        showMainMenu();
                        return;
                    case 4:
                        setCurrentBlock(0);
                        setMenu(7, 8, 9, 10);
                        setState(7);
                        return;
                    case 5:
                        openResource("/2");
                        loadEntry(6);
                        closeResource();
                        setMenu(0, 8, 15, 10);
                        setState(6);
                        return;
                    case 6:
                        setRangeBounds(9, 10, 8, 12, 89, 1);
                        setState(8);
                        return;
                    default:
                        return;
                }
            case 11:
                currentLevel = cursorRow2 - firstRow;
                setState(3);
                return;
            case 12:
                switch (cursorRow2) {
                    case 0:
                        resetInputState();
                        setState(17);
                        return;
                    case 1:
                        setCurrentBlock(0);
                        setMenu(7, 8, 9, 12);
                        setState(7);
                        return;
                    case 2:
                        setRangeBounds(13, 14, 8, 12, 89, 1);
                        setState(15);
                        return;
                    case 3:
                        cellIndex = state;
                        setRangeBounds(0, 1, 8, -2, 63, 0);
                        showMainMenu();
                        return;
                    case 4:
                        setRangeBounds(13, 14, 8, 12, 89, 1);
                        setState(13);
                        return;
                    case 5:
                        setRangeBounds(13, 14, 8, 12, 89, 1);
                        setState(16);
                        return;
                    default:
                        return;
                }
            case 13:
                if (cursorRow2 == 14) setState(4);
                else {
                    nextMenu = 4;
                    showOptions();
                }
                return;
            case 14:
                if (cursorRow2 == 2) {
                    setCurrentBlock(2);
                    setRangeBounds(9, 10, 8, 12, 89, 1);
                    setState(9);
                }
                return;
            case 15:
                if (cursorRow2 == 14) reloadLevel(currentMission);
                else {
                    nextMenu = 2;
                    showOptions();
                }
                return;
            case 16:
                if (cursorRow2 == 14) setState(-1);
                else {
                    nextMenu = 5;
                    showOptions();
                }
                return;
            case 31:
                if (cursorRow2 == 14) reloadLevel(currentMission);
                else setState(4);
                return;
            default:
                return;
        }
    }

    private static void handleInput() {
        boolean changed;
        if (lerpB > 1) {
            if (isKeyMaskSet(4)) {
                do {
                    cursorRow2--;
                    if (cursorRow2 < firstRow) break;
                } while (packedPairs[cursorRow2 - firstRow][0] == 1 || packedPairs[cursorRow2 - firstRow][0] == 2);
                updateScroll();
            }
            if (isKeyMaskSet(8)) {
                do {
                    cursorRow2++;
                    if (cursorRow2 >= endRow) break;
                } while (packedPairs[cursorRow2 - firstRow][0] == 1 || packedPairs[cursorRow2 - firstRow][0] == 2);
                updateScroll();
            }
        }
        if (packedPairs[cursorRow2 - firstRow][0] == 3) {
            changed = false;
            int itemOffset = 4 * packedPairs[cursorRow2 - firstRow][1];
            int minValue = historyBuffer[itemOffset];
            int maxValue = historyBuffer[itemOffset + 1];
            int currentValue = historyBuffer[itemOffset + 2];

            if (isKeyMaskSet(1)) {
                currentValue--;
                if (currentValue < minValue) currentValue = maxValue;
                changed = true;
                animStep = -1;
            }
            if (isKeyMaskSet(50)) {
                currentValue++;
                if (currentValue > maxValue) currentValue = minValue;
                changed = true;
                animStep = -1;
            }
            if (changed) {
                historyBuffer[4 * packedPairs[cursorRow2 - firstRow][1] + 2] = currentValue;
                if (state == 14) {
                    if (cursorRow2 == 0) {
                        soundOn = currentValue - minValue != 0;
                        if (soundOn) {
                            if (cellIndex == 10) selectTrack(0);
                            else selectTrack(1);
                        } else
                            requestPlayback();
                    } else if (cursorRow2 == 1) {
                        dirty = currentValue - minValue == 0;
                    }
                }
            }
        } else if (isKeyMaskSet(48)) handleAction();
        if (isKeyMaskSet(64) && inputMode != 1) handleSelect();
    }

    private static void handleList() {
        String s2;
        if (animStep < 1) {
            int offsetY = 0;
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 128, 160);

            // one-character strings at the end of a page count as empty lines for vertical centering
            for (int i = itemsPerPage - 1;
                 i > 0 && getBlockString(menuBase + colIndex * itemsPerPage + i).length() == 1;
                 i--) {
                offsetY++;
            }
            offsetY = (offsetY * 9) >> 1;
            int startY = (160 - 9 * itemsPerPage) >> 1;
            for (int row = 0; row < itemsPerPage; row++) {
                font.currentPalette = 0;
                s2 = getBlockString(menuBase + colIndex * itemsPerPage + row);
                if (state == 6 && colIndex == 0 && row == 1) {
                    s2 = s2 + " " + GloftDRVR.instance.getAppProperty("MIDlet-Version");
                }
                drawText(s2, 64, startY + 9 * row + offsetY, 1);
            }

            int arrowColor = 0xFFFFFF;
            if (colIndex > 0) {
                fillWedge(64, startY - 10, 4, arrowColor, 0);
            }
            if (colIndex < pageCount - 1) {
                fillWedge(64, startY + itemsPerPage * 9 + 7, 4, arrowColor, 1);
            }
            firstRun = true;
        }
        setSoftKeyIds(0, 3);
        if (isKeyMaskSet(4)) {
            if (--colIndex < 0) colIndex = 0;
            animStep = -1;
        }
        if (isKeyMaskSet(8)) {
            if (++colIndex >= pageCount) colIndex = pageCount - 1;
            animStep = -1;
        }
        if (isKeyMaskSet(64)) {
            if (cellIndex == 10) {
                if (state == 6) nextMenu = 5;
                else if (state == 7) nextMenu = 4;
                showTitle();
            } else if (cellIndex == 12) {
                nextMenu = 1;
                showOptions();
            }
        }
    }

    // Turns a row into a value selector: min, max, current value and a bit mask of greyed-out values
    private static void addItem(int index, int minValue, int maxValue, int currentValue, int greyedMask) {
        packedPairs[index - firstRow][0] = 3;
        packedPairs[index - firstRow][1] = frameMask;
        historyBuffer[4 * frameMask] = minValue;
        historyBuffer[4 * frameMask + 1] = maxValue;
        historyBuffer[4 * frameMask + 2] = currentValue;
        historyBuffer[4 * frameMask + 3] = greyedMask;
        frameMask++;
    }

    private static void updateScroll() {
        dirX = -1;
        animStep = -1;

        lerpB = 0;
        for (int i = firstRow; i < endRow; i++) {
            if (packedPairs[i - firstRow][0] != 1) {
                lerpB++;
            }
        }
        if (lerpB > lerpC) {
            lerpB = lerpC;
            exitRequested = true;
        } else {
            exitRequested = false;
            lerpA = firstRow;
        }

        if (cursorRow2 < firstRow) cursorRow2 = endRow - 1;

        if (cursorRow2 >= endRow) cursorRow2 = firstRow;

        while (cursorRow2 < endRow && packedPairs[cursorRow2 - firstRow][0] == 1) {
            cursorRow2++;
        }
        if (cursorRow2 < lerpA) {
            lerpA = cursorRow2;
        }
        while (countVisible() >= lerpB || packedPairs[lerpA - firstRow][0] == 1) {
            lerpA++;
        }
        countVisible();
    }

    private static void showOptions() {
        requestPlayback();
        setCurrentBlock(3);
        setRangeBounds(0, 5, 8, -2, 55, 0);
        updateScroll();
        setState(12);
    }

    private static int countVisible() {
        dirY = 0;
        int vCount = 0;
        for (int i = lerpA; i < cursorRow2; i++) {
            if (packedPairs[i - firstRow][0] != 1) {
                vCount++;
            } else {
                dirY++;
            }
        }
        return vCount;
    }

    private static boolean hasNegativeSaveByte() {
        for (int i = 0; i < keyStates.length; i++) {
            if (keyStates[i] < 0) {
                return true;
            }
        }
        return false;
    }

    private static void handleSelect() {
        selectTrack(2);
        if (state == 11) showTitle();
        else if (state == 12) {
            resetInputState();
            setState(17);
        } else if (state == 14) {
            if (cellIndex == 10) {
                nextMenu = 3;
                showTitle();
                return;
            }
            nextMenu = 3;
            showOptions();
        }
    }

    private static void setMenu(int base, int itemsPerPage2, int pageCount2, int cellIndex2) {
        itemsPerPage = itemsPerPage2;
        pageCount = pageCount2;
        menuBase = base;
        colIndex = 0;
        cellIndex = cellIndex2;
    }

    private static void paintSplash() {
        if (animStep < 1) {
            Graphics g = Animation.graphics;
            Animation.graphics = backBuffer;
            backBuffer.setColor(0xFDB425);
            backBuffer.fillRect(0, 0, 128, 160);
            backBuffer.drawImage(frameImageC, 0, 0, 0);
            Animation.graphics = g;
        }
        graphics.drawImage(backImage, 0, 0, 0);
        animCounter++;
        if ((animCounter % 7) < 5) {
            drawTextById(0, 64, 145, 33);
        }
        if (hasNegativeSaveByte()) {
            selectTrack(0);
            showTitle();
        }
    }

    private static void drawBorder(Graphics g, int left, int top, int right, int bottom) {
        g.fillRect(left, top, right - left, 2);
        g.fillRect(left, bottom, right - left, 2);
        g.fillRect(left, top, 2, bottom - top);
        g.fillRect(right, top, 2, (bottom - top) + 2);
    }

    private static void showTitle() {
        setRangeBounds(1, 6, 8, -1, 58, 0);
        if (!flagD3) packedPairs[1][0] = 1;
        lerpA = 1;
        updateScroll();
        setState(10);
    }

    private static void showMainMenu() {
        setCurrentBlock(0);
        addItem(0, 3, 4, 3 + (soundOn ? 1 : 0), 0);
        addItem(1, 5, 6, 5 + (dirty ? 0 : 1), 0);
        setState(14);
    }

    private static void paintMenu(boolean restore) {
        int scrX;
        int srcH;
        int endX;

        if (state == 10 || state == 1 || state == 9 || state == 8 || state == 15
                || state == 31 || state == 13 || state == 16) {
            setSoftKeyIds(2, 1);
        } else {
            setSoftKeyIds(2, 3);
        }

        if (animStep < 1) {
            firstRun = true;
            Graphics canvas = graphics;
            Graphics oldTarget = Animation.graphics;
            if (restore) {
                Animation.graphics = backBuffer;
                canvas = backBuffer;
            }
            canvas.setColor(0x000000);
            canvas.fillRect(0, 0, 128, 160);

            if (headerId == -1) {
                canvas.drawImage(frameImageC, 0, 0, 0);
            } else if (headerId == -2) {
                canvas.setColor(0xFDB425);
                drawBorder(canvas, 2, 2, 124, 148);
                canvas.fillRect(4, 6, 120, 5);
                canvas.fillRect(4, 141, 120, 5);
            } else {
                font.currentPalette = 0;
                drawLabel(headerId, 64, headerY >> 1, 123, 3);
            }

            int y = headerY;

            canvas.setColor(0xFDB425);
            int barX = state == 12 ? 5 : state == 14 ? 5 : 1;
            canvas.fillRect(barX, y + countVisible() * 11 - 4,
                    128 - (state == 12 ? 10 : state == 14 ? 10 : 2), 12);

            int skippedRows = 0;
            for (int row = lerpA; row < lerpA + lerpB + skippedRows; row++) {
                int itmY = y;
                if (packedPairs[row - firstRow][0] != 1) {
                    if (state == 10 && row == 2) {
                        if (active) dirX = itmY;
                        font.currentPalette = 3;
                    } else if (packedPairs[row - firstRow][0] == 2) {
                        font.currentPalette = 1;
                    } else {
                        font.currentPalette = 0;
                    }

                    if (layoutMode == 1) {
                        drawTextById(row, 64, itmY, 1);
                    } else {
                        drawTextById(row, 22, itmY, 0);
                    }

                    if (packedPairs[row - firstRow][0] == 3) {
                        int base4 = 4 * packedPairs[row - firstRow][1];
                        int a2 = historyBuffer[base4];
                        int bitVal = (1 << (historyBuffer[base4 + 2] - a2)) & historyBuffer[base4 + 3];
                        if (bitVal != 0) {
                            font.currentPalette = 1;
                        } else {
                            font.currentPalette = 0;
                        }

                        String txt = getBlockString(historyBuffer[4 * packedPairs[row - firstRow][1] + 2]);
                        drawText(txt, 102, itmY, 1);
                        fillWedge(83, (itmY + 4) - 1, 4, 0xFFFFFF, 2);
                        fillWedge(121, (itmY + 4) - 1, 4, 0xFFFFFF, 3);
                    }

                    y += 11;
                } else {
                    skippedRows++;
                }
            }

            if (restore) {
                Animation.graphics = oldTarget;
            }
        }

        if (restore) {
            firstRun = true;
            graphics.drawImage(backImage, 0, 0, 0);
        }

        if (dirX > 0 && (animStep % 7) < 5) {
            graphics.drawImage(cursorImage, 1, dirX, 0);
        }

        if (exitRequested) {
            int which;
            if (lerpA > firstRow) {
                scrX = 42;
                which = headerY - 4 - 2;
                srcH = 4;
                endX = 0xFFFFFF;
                int which2 = 0;
                fillWedge(scrX, which, srcH, endX, which2);
            }
            if (lerpA < endRow - lerpB - dirY) {
                scrX = 42;
                which = headerY + lerpB * 9 + 4;
                srcH = 4;
                endX = 0xFFFFFF;
                int which2 = 1;
                fillWedge(scrX, which, srcH, endX, which2);
            }
        }
        handleInput();
    }


    public static int levelNumber;
    public static boolean savePending;
    public static int phaseCounter;
    public static int keyLayout;
    public static int textLength;
    public static int textOffset;
    public static int textLine;
    public static String statusText;
    public static int scrollOffset;
    public static int selectionIndex;
    public static int optionCount;
    // key codes that have to be entered in order to unlock the cheat menu
    // raw key states, a negative entry means the key is pressed
    public static int elapsed;
    public static int animLimit;
    public static int lives;
    public static Image frameImageB;
    public static int slowTimer;
    public static int roadOffset;
    public static int hudTimer;
    public static int noticeTimer;
    public static int overlayTimer;
    public static int boostTime;
    public static int drawZ;
    public static int cellStep;
    public static boolean hasMoreSteps;
    public static int startDirection;
    public static int currentTrigger;
    public static int cooldown2;
    public static boolean cheatsUnlocked;
    public static boolean cheatStation;
    public static boolean cheatHealth;
    public static boolean inMissionMenu;
    public static int cameraTilt;
    public static int distanceCm;
    public static int burstCount;
    public static int gridOffsetX;
    public static int expenseA;
    public static int cooldown;
    public static int expenseC;
    public static long scoreAccumulator;
    public static long bestScore2;
    public static int repairCost;
    public static boolean menuDirty;
    public static String[] labelTable;
    public static int[] menuValues;
    public static boolean configured;

    // -----------------------------------------------------------------------
    // tick — synchronous state tick (called to advance one frame)
    // -----------------------------------------------------------------------
    private static void updateState() {
        setSoftKeyIds(0, 1);
        if (font != null) {
            font.currentPalette = 0;
        }
        int spare1 = 0;
        int spare2 = 0;
        // frame time as 12-bit fixed point seconds
        animDelay = (frameDelta << 12) / 1000;
        animLimit = 6544;
        switch (state) {
        case 0: // splash screens, chosen by the time already shown
            loadTitleStep();
            lives += animDelay;
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 128, 160);
            if (lives > 20480 && animStep > 7) {
                drawLabel(11, 64, 80, 128, 3);
            } else if (lives > 12288 && animStep > 7) {
                drawLabel(10, 64, 80, 128, 3);
            } else if (lives > 4096 && animStep > 7) {
                // image B centred, text below
                graphics.drawImage(frameImageB,
                        128 - frameImageB.getWidth() >> 1,    // (128-w)/2
                        160 - frameImageB.getHeight() >> 1,   // (160-h)/2
                        0);
                drawLabel(9, 64,
                        (160 + frameImageB.getHeight() + 20) >> 1,
                        128, 1);
            } else if (animStep > 0) {
                // image A centred
                graphics.drawImage(frameImageA,
                        128 - frameImageA.getWidth() >> 1,
                        160 - frameImageA.getHeight() >> 1,
                        0);
            }
            break;

        case 1:
        case 8:
        case 9:
        case 13:
        case 15:
        case 16:
            paintMenu(false);
            break;

        case 2:
            drawProgressBar(150, 10, animStep);
            loadMenuStep();
            break;

        case 3:
            drawProgressBar(150, 20, animStep);
            loadRaceStep();
            break;

        case 4:
            drawProgressBar(150, 10, animStep);
            loadReturnStep();
            break;

        case 5:
            paintSplash();
            break;

        case 6:
        case 7:
            handleList();
            break;

        case 10:
            // cheat key sequence: restart it when the expected key is not held
            if (keyStates[cheatKeys[cooldown2]] >= 0 && anyActionKeyReleased()) {
                cooldown2 = 0;
            }
            if (keyStates[cheatKeys[cooldown2]] < 0) {
                cooldown2++;
            }
            if (cooldown2 == cheatKeys.length) {
                cooldown2 = 0;
                cheatsUnlocked = !cheatsUnlocked;
            }
            setCurrentBlock(2);
            // fall through
        case 11:
            paintMenu(true);
            break;

        case 12:
        case 14:
            paintMenu(false);
            break;

        case 17: // gameplay
            // Select track based on game mode
            int trackIdx = 4;
            if (gameMode != 3) {
                if (gameMode == 1) {
                    trackIdx = 4;
                } else if (gameMode == 5 || gameMode == 8) {
                    trackIdx = 5;
                } else {
                    trackIdx = 3;
                }
            }
            selectTrack(trackIdx);
            // back from a menu drawn over the race, the whole HUD is drawn again
            if (animStep < 1) {
                flashOn = true;
            }
            if (autoScroll) {
                setSoftKeyIds(5, 4);
            }
            if (cheatsUnlocked && keyStates[11] < 0) {
                menuDirty = true;
                menuIndex = 1;
                inMissionMenu = false;
                setState(41);
                break;
            }
            if (keyStates[19] < 0) {
                requestPlayback();
                showOptions();
            }
            if (keyStates[18] < 0) {
                requestPlayback();
                setState(18);
            }

            // while the slow-down timer runs, time passes at a third
            if (slowTimer > 0) {
                slowTimer -= animDelay;
                if (slowTimer <= 0) {
                    slowTimer = 0;
                    flashOn = true;
                    finished = false;
                } else {
                    animDelay /= 3;
                    finished = true;
                }
            }
            if (camDistance > 0) {
                camDistance -= 0 * animDelay >> 12;
                if (camDistance < 0) {
                    camDistance = 0;
                }
            }

            updatePlayer(animDelay);
            if (state == 17) {
                updateObjective();
            }

            if (finished || CarAgent.turboTimer > 0) {
                bulletSpeed = bulletX;
                if (finished) {
                    int delta;
                    if ((delta = bulletSpeed - bulletCount) > 0) {
                        bulletCount += animDelay * delta / slowTimer;
                    }
                    if (bulletCount > bulletSpeed) { bulletCount = bulletSpeed; }
                } else {
                    bulletCount = bulletSpeed;
                }
                if (CarAgent.turboTimer <= 0) {
                    bulletMax = bulletSpeed;
                } else {
                    int delta;
                    if ((delta = bulletMax - bulletSpeed) > 0) {
                        int tt = (delta << 12) / CarAgent.turboTimer;
                        bulletMax -= tt * animDelay >> 12;
                    }
                    if (bulletMax < bulletSpeed) {
                        bulletMax = bulletSpeed;
                    }
                }
            } else {
                if (bulletSpeed != bulletX) {
                    bulletSpeed = bulletX;
                } else {
                    bulletCount = bulletSpeed;
                }
                bulletMax = bulletSpeed;
            }

            // Draw
            if (state == 17) { drawRoad(); }
            if (state == 17) { renderFrame(); }

            // Misc timers
            if (exitX > 0) {
                exitX -= animDelay;
                if (exitX < 0) { exitX = 0; }
            }
            updateMessage(animDelay);
            break;

        case 18:
            setSoftKeyIds(0, 3);
            if (animStep < 1) {
                firstRun = true;
                drawSummaryScreen();
            }
            if (keyStates[19] < 0) {
                resetInputState();
                setState(17);
            }
            break;

        case 19:
            {
                requestPlayback();
                System.gc();
                resetSelection();
                active = false;
                saveGame(true);
                setState(22);
                break;
            }

        case 22:
            {
                paintScreen(graphics);
                // map the pressed key to the menu action, partly depending on the key layout
                int action = 0;
                if (keyStates[6] < 0) {
                    if (keyLayout == 8) {
                        action = 6;
                    } else {
                        action = 25;
                    }
                } else if (keyStates[15] < 0) {
                    action = 23;
                } else if (keyStates[16] < 0) {
                    action = 24;
                } else if (keyStates[13] < 0) {
                    action = 21;
                } else if (keyStates[14] < 0) {
                    action = 32;
                } else if (keyStates[19] < 0) {
                    action = 26;
                } else if (isKeyMaskSet(48)) {
                    action = 25;
                } else if (keyStates[1] < 0) {
                    action = 1;
                } else if (keyStates[2] < 0) {
                    action = 2;
                } else if (keyStates[3] < 0) {
                    if (keyLayout == 8) {
                        action = 3;
                    } else {
                        action = 21;
                    }
                } else if (keyStates[4] < 0) {
                    action = 4;
                } else if (keyStates[5] < 0) {
                    if (keyLayout == 8) {
                        action = 5;
                    } else {
                        action = 23;
                    }
                } else if (keyStates[7] < 0) {
                    if (keyLayout == 8) {
                        action = 7;
                    } else {
                        action = 24;
                    }
                } else if (keyStates[8] < 0) {
                    action = 8;
                } else if (keyStates[9] < 0) {
                    if (keyLayout == 8) {
                        action = 9;
                    } else {
                        action = 32;
                    }
                } else if (keyStates[10] < 0) {
                    action = 10;
                }
                lastKey = 0;
                if (handleMenuKey(action)) {
                    System.gc();
                    setState(4);
                }
                break;
            }

        case 24:
            if (animStep < 1) {
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 128, 160);
                setCurrentBlock(3);
                drawLabel(97, 64, 80, 128, 3);
                firstRun = true;
            }
            setSoftKeyIds(6, 1);
            if (isKeyMaskSet(48)) {
                if (savePending) {
                    clearData();
                    setState(19);
                    break;
                }
                setState(4);
            }
            break;

        case 25: // staged loading of the level data
            drawProgressBar(150, 5, animStep);
            if (animStep == 1) {
                CarAgent.sharedSprites = null;
                currentTrigger = loadLevelRecord(objectiveCars[missionObjectives[currentMission][currentObjectiveIndex]], player);
            } else if (animStep == 2) {
                openResource("/5");
                CarAgent.sharedSprites = new Animation();
            } else if (animStep == 3) {
                CarAgent.sharedSprites.load(readEntry(0), 0);
                closeResource();
            } else if (animStep == 4) {
                CarAgent.sharedSprites.addSequence(1 << currentTrigger, 0, -1, 0, -1);
                CarAgent.sharedSprites.currentPalette = currentTrigger;
                CarAgent.sharedSprites.prepare();
            } else if (animStep > 4) {
                setState(35);
            }
            System.gc();
            break;

        case 26:
            System.gc();
            selectStage(currentMission);
            blinkOn = true;
            break;

        case 28: // transition, then continue with the state stored in drawZ
            System.gc();
            if (subState == 0) {
                setState(drawZ);
                break;
            }
            if (subState == 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160);
                subState++;
                break;
            }
            if (subState == 1) {
                subState++;
            } else if (subState == 2) {
                subState++;
            } else if (subState == 3) {
                setState(drawZ);
            }
            break;

        case 29:
            if (drawSelectionMenu(missionPreDialogs[currentMission])) {
                setState(26);
            } else {
                firstRun = true;
            }
            break;

        case 30:
            if (drawSelectionMenu(missionPostDialogs[currentMission])) {
                drawZ = 32;
                setState(28);
            } else {
                firstRun = true;
            }
            break;

        case 31:
            if (subState == 0) {
                preloadTracks(7, 7);
                selectTrack(7);
                subState++;
            }
            paintMenu(false);
            break;

        case 32: // mission end: totals, then the next mission or level
            if (subState == 0) {
                preloadTracks(6, 6);
                selectTrack(6);
                scoreAccumulator += cameraTilt + alertLevel2 + distanceCm + burstCount +
                        gridOffsetX + expenseA - cooldown - expenseC;
                if (scoreAccumulator < 0L) {
                    scoreAccumulator = 0L;
                }
                bestScore2 += scoreAccumulator;
                accumulatedBonus += cameraTilt + alertLevel2 + burstCount - expenseC;
                drawFinalStats(22, 11);
                subState++;
            } else if (subState == 1) {
                currentTargetRoad = -1;
                currentTargetSegment = -1;
                currentObjectiveIndex = 0;
                clockTicks = 0;
                alertLevel = 0;
                subState++;
            }
            if ((bestTime & 511) <= 255) {
                drawTextById(66, 64, 145, 17);
            } else {
                graphics.setColor(6050396);
                graphics.fillRect(0, 143, 128, 17);
            }
            if (hasNegativeSaveByte()) {
                currentMission++;
                if (currentMission < missionCount) {
                    saveGame(true);
                    currentObjectiveIndex = 0;
                    currentObjective++;
                    if (missionPreDialogs[currentMission] != -1) {
                        drawZ = 29;
                    } else {
                        drawZ = 26;
                    }
                    setState(28);
                } else {
                    if (currentLevel < 1) {
                        currentLevel++;
                        levelSelectUnlocked = true;
                        setState(3);
                        clearData();
                    } else {
                        currentLevel = 0;
                        setState(24);
                    }
                    currentMission = 0;
                    currentObjective = 0;
                    currentObjectiveIndex = 0;
                }
                blinkOn = true;
            }
            break;

        case 34: // mission summary
            drawNotice(-1);
            if (subState == 0) {
                preloadTracks(6, 6);
                selectTrack(6);
                repairCost = 4 * countdown;
                scoreAccumulator += cameraTilt + alertLevel2 + distanceCm + burstCount +
                        gridOffsetX + -cooldown - expenseC - repairCost;
                if (scoreAccumulator < 0L) {
                    scoreAccumulator = 0L;
                }
                bestScore2 += scoreAccumulator;
                accumulatedBonus += cameraTilt + alertLevel2 + burstCount - expenseC;
                drawMissionSummary(22, 9);
            }
            subState++;
            if (subState > 10 && hasNegativeSaveByte()) {
                for (int idx = 0; idx < actors.length; idx++) {
                    if (actors[idx] != null) {
                        actors[idx].active = false;
                    }
                }
                if (objectiveNextStartDirections[missionObjectives[currentMission][currentObjectiveIndex]] != -1) {
                    startDirection = objectiveNextStartDirections[missionObjectives[currentMission][currentObjectiveIndex]];
                }
                reloadLevel(currentMission);
                saveGame(true);
                blinkOn = true;
            }
            break;

        case 35: // mission dialogue, one text page per step
            hasMoreSteps = cellStep < objectiveBriefCounts[missionObjectives[currentMission][currentObjectiveIndex]] - 1;
            drawNotice(missionTitles[currentMission]);
            if (subState == 0) {
                setCurrentBlock(bonusItem);
                drawPackedScaled(getBlockBytes(objectiveBriefTexts[missionObjectives[currentMission][currentObjectiveIndex]][cellStep] & 255), 5, 80, 118, 6);
                setCurrentBlock(3);
            }
            subState++;
            if (subState > 10 && hasNegativeSaveByte()) {
                if (++cellStep >= objectiveBriefCounts[missionObjectives[currentMission][currentObjectiveIndex]]) {
                    cellStep = 0;
                    setState(17);
                    blinkOn = true;
                    break;
                }
                hasMoreSteps = true;
                subState = 0;
            }
            break;

        case 39:
        case 40:
        case 41: // CHEAT_MENU
            updateMenu(state);
            break;

        default:
            break;
        }
        animStep++;
    }

    private static void drawFinalStats(int y, int rowHeight) {
        drawNotice(missionTitles[currentMission]);
        drawTextById(68, 64, y, 1);

        y += 4 * rowHeight;
        drawPacked(new StringBuffer().append("\\0").append(getBlockString(83)).toString().getBytes(), 5, y, 4 | 16);
        drawPacked(new StringBuffer().append("\\1").append(formatNumber((int) bestScore2)).append("$").toString().getBytes(), 123, y, 8 | 16);

        y += rowHeight;
        drawPacked(new StringBuffer().append("\\0").append(getBlockString(84)).toString().getBytes(), 5, y, 4 | 16);
        drawPacked(new StringBuffer().append("\\1").append(formatNumber(accumulatedBonus)).append("$").toString().getBytes(), 123, y, 8 | 16);
    }

    private static void drawMissionSummary(int y, int rowHeight) {
        drawNotice(missionTitles[currentMission]);
        System.out.println("DrawMissionSummaryInformation, first page");
        drawTextById(69, 64, y, 1);

        y += 3 * rowHeight / 2;
        drawPacked(new StringBuffer().append("\\0").append(getBlockString(85)).toString().getBytes(), 5, y, 4 | 16);
        drawPacked(new StringBuffer().append("\\1").append(cameraTilt).append("$").toString().getBytes(), 123, y, 8 | 16);

        y += rowHeight;
        drawPacked(new StringBuffer().append("\\0").append(getBlockString(86)).toString().getBytes(), 5, y, 4 | 16);
        drawPacked(new StringBuffer().append("\\1").append(alertLevel2).append("$").toString().getBytes(), 123, y, 8 | 16);

        y += rowHeight;
        if (dirty) {
            drawPacked(new StringBuffer().append("\\0").append(getBlockString(87)).append(" \\1 ").append(distanceCm / 10).append(".").append(distanceCm % 10).append("M").toString().getBytes(), 5, y, 4 | 16);
        } else {
            drawPacked(new StringBuffer().append("\\0").append(getBlockString(87)).append(" \\1 ").append(distanceCm / 10 * 3937 / 1200).append(".").append(distanceCm % 10).append(getBlockString(63)).toString().getBytes(), 5, y, 4 | 16);
        }
        drawPacked(new StringBuffer().append(distanceCm).append("$").toString().getBytes(), 123, y, 8 | 16);

        y += rowHeight;
        drawPacked(new StringBuffer().append("\\0").append(getBlockString(88)).append(" \\1").toString().getBytes(), 5, y, 4 | 16);
        drawPacked(new StringBuffer().append(burstCount).append("$").toString().getBytes(), 123, y, 8 | 16);

        y += rowHeight;
        drawPacked(new StringBuffer().append("\\0").append(getBlockString(89)).append(" \\1").toString().getBytes(), 5, y, 4 | 16);
        drawPacked(new StringBuffer().append(gridOffsetX).append("$").toString().getBytes(), 123, y, 8 | 16);

        y += 3 * rowHeight / 2;
        String dudStr = "0$";
        if (repairCost > 0) {
            dudStr = new StringBuffer().append("-").append(repairCost).append("$").toString();
        }
        drawPacked(new StringBuffer().append("\\0").append(getBlockString(90)).append(" \\1").toString().getBytes(), 5, y, 4 | 16);
        drawPacked(dudStr.getBytes(), 123, y, 8 | 16);

        y += rowHeight;
        dudStr = "0$";
        if (expenseA > 0) {
            dudStr = new StringBuffer().append("-").append(cooldown).append("$").toString();
        }
        drawPacked(new StringBuffer().append("\\0").append(getBlockString(91)).append(" \\1").toString().getBytes(), 5, y, 4 | 16);
        drawPacked(dudStr.getBytes(), 123, y, 8 | 16);

        y += rowHeight;
        dudStr = "0$";
        if (expenseC > 0) {
            dudStr = new StringBuffer().append("-").append(expenseC).append("$").toString();
        }
        drawPacked(new StringBuffer().append("\\0").append(getBlockString(79)).append(" \\1").toString().getBytes(), 5, y, 4 | 16);
        drawPacked(dudStr.getBytes(), 123, y, 8 | 16);

        y += rowHeight;
        graphics.setColor(16626725);
        graphics.drawLine(68, y, 123, y);

        y += rowHeight >> 1;
        drawTextById(76, 5, y, 4 | 16);
        drawPacked(new StringBuffer().append("\\1").append(scoreAccumulator).append("$").toString().getBytes(), 123, y, 8 | 16);

        // one numbered box per objective, the ones already reached in grey
        font.currentPalette = 0;
        for (int idx = 0; idx < missionObjectiveCounts[currentMission]; idx++) {
            if (idx <= currentObjectiveIndex - 1) {
                graphics.setColor(6050396);
            } else {
                graphics.setColor(0xFF0000);
            }
            graphics.fillRect(127 - (missionObjectiveCounts[currentMission] - idx) * 9, 4, 8, 9);
            drawText(new StringBuffer().append(idx + 1).append("").toString(), 127 - (missionObjectiveCounts[currentMission] - idx) * 9 + 4, 5, 16 | 1);
        }
    }

    public static void switchState(int state) {
        menuDirty = true;
        menuIndex = 1;
        setState(state);
    }

    // Whether the player's car reached or passed a segment of a road during this frame.
    private static boolean reached(int road, int position) {
        int segment = player.reversed ? mirrorSegment(road, position) : position;
        return player.trackId == road && player.prevSegment <= segment && segment <= player.segment;
    }

    // Counts the objective's time down and decides, by its type, whether it is won or lost.
    private static void updateObjective() {
        int objective = missionObjectives[currentMission][currentObjectiveIndex];
        int ms = animDelay * 1000 >> 12;
        int target = objectiveValues[objective];
        if (objectiveTimeLimits[objective] > 0) {
            deadline -= ms;
        }
        boolean done = reached(currentTargetRoad, currentTargetSegment);
        boolean lost = player.crashed || objectiveTimeLimits[objective] > 0 && deadline <= 0;
        switch (gameMode) {
        case 1: // tail: too close or too far for too long and the car is lost
            int gap = actors[0].distanceTo(player);
            int drift = Math.max(1, target * ms / 20000);
            if (gap < 0 || gap > 8 << 10) {
                heatValues[objective] += drift;
            } else if (gap < 2 << 10) {
                heatValues[objective] -= drift;
            }
            done = actors[0].state == 5;
            lost |= heatValues[objective] <= 0 || heatValues[objective] >= target;
            break;
        case 2: // destroy every car of the objective
            done = true;
            for (int i = 0; i < objectiveActorCounts[objective]; i++) {
                done &= actors[i].state == 3;
            }
            break;
        case 3: // escape: the chasers fill the meter while they are close
            for (int i = 0; i < objectiveActorCounts[objective]; i++) {
                int near = actors[i].distanceTo(player);
                if (actors[i].active && near >= 0 && near < 2 << 10) {
                    energyLevel += ms;
                }
            }
            lost |= energyLevel >= target * 1000;
            break;
        case 4: // destroy the objects on the roads of a group
            done = heatValues[objective] <= 0;
            break;
        case 5: // checkpoints, the last one being the target
            if (done && player.hitCount < objectiveCheckpointSegments[objective].length - 1) {
                player.hitCount++;
                currentTargetRoad = objectiveCheckpointRoads[objective][player.hitCount] & 0xFF;
                currentTargetSegment = objectiveCheckpointSegments[objective][player.hitCount] & 0xFF;
                burstCount += 100;
                chooseMove();
                done = false;
            }
            break;
        case 6: // the load suffers with the car
            heatValues[objective] = target * (100 - countdown) / 100;
            lost |= heatValues[objective] <= 0;
            break;
        case 7: // reach the target and stop there
            done &= player.speed == 0;
            break;
        case 8: // get far enough from the target
            done = computeProgress(player) >= target;
            break;
        default:
            break;
        }
        if (cheatHealth) {
            cheatHealth = false;
            currentObjectiveIndex = missionObjectiveCounts[currentMission] - 1;
            done = true;
        }
        if (done || cheatStation) {
            cheatStation = false;
            if (objectiveTimeLimits[objective] > 0) {
                cameraTilt = (int) (deadline / 1000) * 5;
            }
            gridOffsetX = 2 * (100 - fadeOutTicks);
            currentObjectiveIndex++;
            if (currentObjectiveIndex < missionObjectiveCounts[currentMission]) {
                setState(34);
            } else if (missionPostDialogs[currentMission] != -1) {
                setState(30);
            } else {
                drawZ = 32;
                setState(28);
            }
        } else if (lost) {
            setRangeBounds(13, 14, 8, 12, 89, 1);
            setState(31);
        }
    }

    private static void updateMenu(int mode) {
        if (menuDirty) {
            if (mode == 40) {
                labelTable = new String[]{getBlockString(45), getBlockString(46), getBlockString(41)};
                menuValues = new int[]{4 * fadeOutTicks};
            } else if (mode == 39) {
                labelTable = new String[]{getBlockString(42), getBlockString(43), getBlockString(44), getBlockString(41)};
                menuValues = new int[]{4 * countdown, 100};
            } else if (mode == 41) {
                if (inMissionMenu) {
                    labelTable = new String[missionCount + 2];
                    labelTable[0] = "SELECT MISSION";
                    setCurrentBlock(bonusItem);
                    for (int idx = 0; idx < missionCount; idx++) {
                        labelTable[idx + 1] = new String(getBlockBytes(missionTitles[idx]));
                    }
                    setCurrentBlock(3);
                    labelTable[labelTable.length - 1] = "BACK";
                    menuValues = new int[missionCount];
                } else {
                    labelTable = new String[]{"CHEAT STATION", "MAX HEALTH", "MIN FELONY", "+$123,456", "SKIP OBJECTIVE", "SKIP MISSION", "LEVEL WARP", "BACK"};
                    menuValues = new int[]{0, 0, 0, 0, 0, 0};
                }
            }
            menuDirty = false;
            configured = true;
        }

        if (isKeyMaskSet(4)) {
            menuIndex--;
            if (menuIndex < 1) {
                menuIndex = labelTable.length - 1;
            }
            configured = true;
        }
        if (isKeyMaskSet(8)) {
            menuIndex++;
            if (menuIndex >= labelTable.length) {
                menuIndex = 1;
            }
            configured = true;
        }

        drawMenu(mode);

        if (isKeyMaskSet(48)) {
            applyMenuChoice(mode);
            flashOn = true;
        }
    }

    private static void applyMenuChoice(int mode) {
        if (mode == 40) {
            if (menuIndex != 1) {
                setState(17);
                return;
            }
            if (menuValues[menuIndex - 1] <= accumulatedBonus) {
                accumulatedBonus -= menuValues[menuIndex - 1];
                setScore(0);
                menuValues = new int[]{4 * fadeOutTicks};
            }
        } else if (mode == 39) {
            if (menuIndex == 1) {
                if (menuValues[menuIndex - 1] <= accumulatedBonus) {
                    accumulatedBonus -= menuValues[menuIndex - 1];
                    player.setHealth(200);
                    menuValues = new int[]{4 * countdown, 100};
                }
            } else if (menuIndex == 2) {
                if (menuValues[menuIndex - 1] <= accumulatedBonus && charIndex < 5) {
                    accumulatedBonus -= menuValues[menuIndex - 1];
                    charIndex++;
                }
            } else {
                setState(17);
            }
        } else if (mode == 41) {
            if (inMissionMenu) {
                if (menuIndex - 1 < labelTable.length - 2) {
                    currentTargetRoad = -1;
                    currentTargetSegment = -1;
                    currentObjectiveIndex = 0;
                    clockTicks = 0;
                    alertLevel = 0;
                    currentMission = menuIndex - 1;
                    currentObjective = missionObjectives[currentMission][currentObjectiveIndex];
                    selectStage(menuIndex - 1);
                }
                menuIndex = 1;
                inMissionMenu = false;
                menuDirty = true;
                return;
            }
            if (menuIndex == 1) {
                player.setHealth(200);
                return;
            }
            if (menuIndex == 2) {
                setScore(0);
                return;
            }
            if (menuIndex == 3) {
                accumulatedBonus += 123456;
                return;
            }
            if (menuIndex == 4) {
                cheatStation = true;
            } else if (menuIndex == 5) {
                cheatHealth = true;
            } else if (menuIndex == 6) {
                menuIndex = 1;
                menuDirty = true;
                inMissionMenu = true;
                return;
            }
            setState(17);
        }
    }

    private static void drawMenu(int mode) {
        setSoftKeyIds(2, 1);

        if (flashOn) {
            configured = true;
        }
        if (configured) {
            graphics.setClip(0, 0, 128, 160);
            requestPlayback();
            try {
                drawRoad();
                renderFrame();
                graphics.setColor(6050396);
                graphics.fillRect(0, 151, 128, 9);
                fillWedge(64, 152, 3, 16777215, 0);
                fillWedge(64, 158, 3, 16777215, 1);
            } catch (Exception e) {
            }
            graphics.setColor(15773760);
            graphics.fillRect(8, 47 + (menuIndex + 1) * 9 - 1, 112, 9);
            font.currentPalette = 3;
            drawText(labelTable[0], 64, 47, 1);
            font.currentPalette = 1;
            for (int i = 1; i < labelTable.length; i++) {
                drawText(labelTable[i], 10, 47 + (i + 1) * 9, 0);
            }
            int temp;
            for (temp = 0; temp < menuValues.length; temp++) {
                drawText(new StringBuffer().append(menuValues[temp]).append("$").toString(), 118, 47 + (temp + 2) * 9, 8);
            }
            drawTextById(84, 10, 47 + (temp + 3) * 9, 0);
            drawText(new StringBuffer().append(accumulatedBonus).append("$").toString(), 118, 47 + (temp + 3) * 9, 8);
            configured = false;
        }
        flashOn = false;
    }
    public static int halfWidth;
    public static int halfHeight;
    public static int currentKey;
    public static int selectedMenu;
    public static int menuScroll;
    public static boolean hasSpecialStage;
    public static boolean specialUnlocked;
    public static boolean optionsMuted;
    public static int highScoreValue;
    public static int highScoreValue2;
    public static byte[] keyStates2;
    public static boolean loaded;
    public static int cameraOffsetB;
    public static int expNext;
    public static int gemIndex;
    public static boolean climbFlag;
    public static boolean confirmBox;
    public static int exitMarker;
    public static int stageCount;
    public static boolean sfxLoop;
    public static int cameraWorldX;
    public static int cameraWorldY;
    public static int lookX;
    public static int clipX;
    public static int curCellType;
    public static int[] altPath;
    public static int startSegment;
    public static int startRoad;
    public static boolean camFlagA;
    public static boolean camFlagB;
    public static int cacheHold;
    public static int chaseCounter;
    public static int pathState;
    public static boolean pauseShown;
    public static boolean hasSave;
    public static boolean autoSave;
    public static int chargeTimer;
    public static int chargeLevel;
    public static boolean doorFlag;
    public static int dialogBlock;
    public static int speedMultA;
    public static int speedMultB;
    public static boolean gameFinished;

    private static void startEffect(int msgId, int slot) {
        queueMessage(msgId, 8192, 16560708, 10, slot);
    }

    // A queued message is replaced only by one with a lower priority value.
    public static void queueMessage(int msgId, int time, int color, int priority, int duration) {
        if (priority < anchorZ) {
            menuStart = msgId;
            anchorX = duration;
            anchorY = time + 5000;
            anchorZ = priority;
        }
    }

    private static void updateMessage(int dt) {
        int textX;
        if (anchorY > 0) {
            if (autoScroll || gameFinished) {
                drawBottomBar();
                font.currentPalette = 1;
                setCurrentBlock(anchorX);
                int messageLength = getBlockString(menuStart).length();
                if (messageLength >= 29) {
                    if (speedMultB < -7 || speedMultB > 7) {
                        speedMultA *= -1;
                    }
                    gameFinished = true;
                    speedMultB += speedMultA;
                } else {
                    speedMultA = 1;
                    speedMultB = 1;
                    gameFinished = false;
                }
                if (menuStart == 30 && anchorX == 3) {
                    System.out.println(new StringBuffer().append("1: ").append(speedMultB).append(", ").append(messageLength).toString());
                    textX = 64 + speedMultB;
                    drawText(new StringBuffer().append(highlightIndex).append(" ").append(getBlockString(menuStart)).toString(), textX, 153, 1);
                } else {
                    System.out.println(new StringBuffer().append("2: ").append(speedMultB).append(", ").append(messageLength).append(", ").append(anchorY).toString());
                    textX = 64 + speedMultB;
                    drawTextById(menuStart, textX, 153, 1);
                }
                setCurrentBlock(3);
                autoScroll = false;
            }
            anchorY -= dt;
            if (anchorY <= 0) {
                drawBottomBar();
                gameOverFlag = true;
            }
        } else {
            clearMessage();
        }
    }

    public static void clearMessage() {
        anchorY = 0;
        anchorZ = 32767;
        autoScroll = true;
    }

    private static void selectStage(int row) {
        currentMission = row;
        if (currentObjectiveIndex == 0) {
            startDirection = missionStartDirections[currentMission];
            startSegment = missionStartSegments[currentMission];
            startRoad = missionStartRoads[currentMission];
        }
        reloadLevel(currentMission);
    }

    private static void loadLevel(int row, int col) {
        pathState = 4001;
        eventCounter = 0;
        climbFlag = false;
        cameraLock = -1;
        effectTimer = -1;
        player.crashKind = 0;
        firstRun = true;
        loaded = false;
        pickupCount = 0;
        anchorY = 0;
        currentMission = row;
        currentObjectiveIndex = col;
        currentObjective = missionObjectives[currentMission][currentObjectiveIndex];
        gameMode = objectiveModes[missionObjectives[currentMission][currentObjectiveIndex]];
        if (objectiveActorCounts[missionObjectives[currentMission][currentObjectiveIndex]] > 0 && (gameMode == 2 || gameMode == 1)) {
            currentTargetRoad = actorStartRoads[objectiveActors[missionObjectives[currentMission][currentObjectiveIndex]][0]];
            currentTargetSegment = actorStartSegments[objectiveActors[missionObjectives[currentMission][currentObjectiveIndex]][0]];
        } else {
            currentTargetRoad = objectiveTargetRoads[missionObjectives[currentMission][currentObjectiveIndex]];
            currentTargetSegment = objectiveTargetSegments[missionObjectives[currentMission][currentObjectiveIndex]];
        }
        prepareFlag = hitFlagsArr[missionObjectives[currentMission][currentObjectiveIndex]];
        clockTicks = bestTime;
        if (currentLevel == 0 && currentMission == 0 && currentObjectiveIndex == 2) {
            clockTicks -= 6000L;
        }
        alertLevel = 4;
        cooldown = 0;
        hitFlag = false;
        camFlagA = false;
        altPathLen = -1;
        int scoreValue;
        if ((scoreValue = objectiveStartFelony[missionObjectives[currentMission][currentObjectiveIndex]] & 0xFF) < 255) {
            setScore(scoreValue);
        } else {
            setScore(0);
        }
        int health;
        if ((health = objectiveStartHealth[missionObjectives[currentMission][currentObjectiveIndex]] & 0xFF) < 255) {
            player.setHealth(health * 200 / 100);
        }
        updateSpriteFrame();
        if (gameMode == 4 || gameMode == 6 || gameMode == 8) {
            heatValues[currentObjective] = objectiveValues[currentObjective];
        }
        else if (gameMode == 1) {
            doorFlag = false;
            heatValues[currentObjective] = objectiveValues[currentObjective] / 2;
        } else {
            if (gameMode == 2) {
                doorFlag = false;
            }
            heatValues[currentObjective] = 0;
        }
        if (gameMode == 3) {
            currentTrack2.spawn(player.trackId, player.progress, player.direction);
            int[] route = rotateDirections(currentTrack2.planRoute(player.trackId, player.progress, (player.direction + 2) % 4));
            currentTrack2.routeCodes = new int[route.length + 1];
            System.arraycopy(route, 0, currentTrack2.routeCodes, 0, route.length);
            currentTrack2.routeCodes[route.length] = 5;
            currentTrack2.distOffset = 0;
            currentTrack2.state = 9;
            energyLevel = 0;
            autoSave = false;
            chaseCounter = 0;
            camFlagB = false;
        }
        if (gameMode == 5) {
            player.hitCount = 0;
            hasSave = false;
            currentTargetRoad = objectiveCheckpointRoads[missionObjectives[currentMission][currentObjectiveIndex]][player.hitCount] & 0xFF;
            currentTargetSegment = objectiveCheckpointSegments[missionObjectives[currentMission][currentObjectiveIndex]][player.hitCount] & 0xFF;
            objectiveTargetRoads[missionObjectives[currentMission][currentObjectiveIndex]] = currentTargetRoad;
            objectiveTargetSegments[missionObjectives[currentMission][currentObjectiveIndex]] = currentTargetSegment;
        }
        chooseMove();
        int shape;
        actionReady = 99;
        if ((shape = objectiveWeapons[missionObjectives[currentMission][currentObjectiveIndex]] & 0xFF) < 255) {
            player.shapeIdx = shape;
            autoAimEnabled = true;
            int hold;
            if ((hold = objectiveAmmo[missionObjectives[currentMission][currentObjectiveIndex]] & 0xFF) < 255) {
                actionReady = hold;
            }
        } else {
            autoAimEnabled = false;
        }
        int level;
        if ((level = objectiveLevels[currentObjective] & 0xFF) < 255) {
            charIndex = level;
        }
        if (charIndex > 5) {
            charIndex = 5;
        }
        objectiveLevels[currentObjective] = (byte) charIndex;
        player.setPos(0);
        player.crashed = false;
        player.stunned = false;
        player.crashed = false;
        player.stunTimer = 0;
        bonusStageFlag = false;
        if (currentLevel == 0 && currentMission == 0 && currentObjectiveIndex == 2) {
            bonusStageFlag = true;
        }
        expenseA = 0;
        gridOffsetX = 0;
        burstCount = 0;
        distanceCm = 0;
        alertLevel2 = 0;
        cameraTilt = 0;
        animTimer2 = 0;
        if (!pauseShown) {
            expenseC = 0;
        } else {
            pauseShown = false;
        }
        scoreAccumulator = 0L;
        if (currentObjectiveIndex == 0) {
            bestScore2 = 0L;
        }
        chargeLevel = 0;
        chargeTimer = 0;
        deadline = objectiveTimeLimits[currentObjective] * 1000;
        retryLimit = 2;
        if (gameMode == 2 || gameMode == 1 || gameMode == 5 || gameMode == 3) {
            for (int actorIndex = 0; actorIndex < objectiveActorCounts[currentObjective]; ++actorIndex) {
                int targetProgress;
                int targetTrack;
                if (gameMode == 3) {
                    targetProgress = player.progress;
                    targetTrack = player.trackId;
                } else {
                    targetProgress = actorStartSegments[objectiveActors[missionObjectives[currentMission][currentObjectiveIndex]][actorIndex]];
                    targetTrack = actorStartRoads[objectiveActors[missionObjectives[currentMission][currentObjectiveIndex]][actorIndex]];
                }
                if (gameMode != 5 && player.trackId == targetTrack) {
                    if (!player.reversed && player.progress > targetProgress || player.reversed && player.progress < targetProgress) {
                        targetProgress = player.progress + player.progress - targetProgress;
                    } else if (player.progress == targetProgress) {
                        if (gameMode == 3) {
                            if (!player.reversed) {
                                --targetProgress;
                            } else {
                                ++targetProgress;
                            }
                        } else {
                            if (player.reversed) {
                                --targetProgress;
                            }
                            else {
                                ++targetProgress;
                            }
                        }
                    }
                }
                (actors[actorIndex]).lane = actorIndex;
                if (targetTrack == player.trackId) {
                    (actors[actorIndex]).respawnAt(targetTrack, targetProgress, player.worldX, 0, player.direction);
                    (actors[actorIndex]).setup(targetTrack, targetProgress, 0, player.worldX, objectiveActors[missionObjectives[currentMission][currentObjectiveIndex]][actorIndex]);
                }
                else {
                    (actors[actorIndex]).respawnAt(targetTrack, targetProgress, player.worldX, 0, actorStartDirections[objectiveActors[missionObjectives[currentMission][currentObjectiveIndex]][actorIndex]]);
                    (actors[actorIndex]).setup(targetTrack, targetProgress, 0, targetProgress, objectiveActors[missionObjectives[currentMission][currentObjectiveIndex]][actorIndex]);
                }
                (actors[actorIndex]).setHealth(actorHealth[objectiveActors[missionObjectives[currentMission][currentObjectiveIndex]][actorIndex]]);
                (actors[actorIndex]).topSpeed = (actorTopSpeeds[objectiveActors[missionObjectives[currentMission][currentObjectiveIndex]][actorIndex]] << 12) * 10 / 36;
                (actors[actorIndex]).boostBonus = neighborKind[objectiveActors[missionObjectives[currentMission][currentObjectiveIndex]][actorIndex]];
                (actors[actorIndex]).rumbleLevel = neighborMode[objectiveActors[missionObjectives[currentMission][currentObjectiveIndex]][actorIndex]];
                (actors[actorIndex]).enabled = enabledFlags[objectiveActors[missionObjectives[currentMission][currentObjectiveIndex]][actorIndex]];
                if (player.reversed) {
                    (actors[actorIndex]).routeCodes = actorReverseRoutes[objectiveActors[missionObjectives[currentMission][currentObjectiveIndex]][actorIndex]];
                }
                else {
                    (actors[actorIndex]).routeCodes = actorRoutes[objectiveActors[missionObjectives[currentMission][currentObjectiveIndex]][actorIndex]];
                }
                if (gameMode == 3) {
                    (actors[actorIndex]).state = 10;
                }
            }
        }
        player.crashKind = 0;
        if (gameMode == 4) {
            objectiveActorCounts[currentObjective] = 1;
            altPathLen = 1;
            for (int roadIndex = 0; roadIndex < roadCount; ++roadIndex) {
                if (roadGroups[roadIndex] == objectiveRoadGroups[currentObjective]) {
                    altPathBuffer[altPathLen] = roadIndex;
                    altPathLen++;
                }
            }
            ++altPathLen;
        }
        if (currentTrigger == objectiveCars[missionObjectives[currentMission][currentObjectiveIndex]] && CarAgent.sharedSprites != null) {
            setState(35);
            return;
        }
        setState(25);
    }

    private static void reloadLevel(int n) {
        resetRace(startRoad, startSegment, startDirection);
        loadLevel(n, currentObjectiveIndex);
    }

    private static boolean drawSelectionMenu(final int dialog) {
        if (subState == -1) {
            return true;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        graphics.setColor(0xFDB425);
        graphics.fillRect(2, 20, 124, 120);
        graphics.setColor(0x5C525C);
        graphics.fillRect(3, 21, 122, 118);
        setCurrentBlock(bonusItem);
        drawPackedScaled(getBlockBytes(cacheD[dialog][subState] & 0xFF), 5, 32, 120, 20);
        setCurrentBlock(3);
        if (cacheA[dialog][subState] == 0) {
            String s = new String(getBlockBytes(cacheB[dialog][subState] & 0xFF));
            drawText(new StringBuffer().append("\\1").append(s).append(":\\0").toString(), 5, 22, 20);
        } else {
            String s = new String(getBlockBytes(cacheC[dialog][subState] & 0xFF));
            drawText(new StringBuffer().append("\\1").append(s).append(":\\0").toString(), 123, 130, 24);
        }
        setSoftKeyIds(6, 1);
        if (isKeyMaskSet(48)) {
            if (subState >= bufH[dialog] - 1) {
                subState = -1;
            } else {
                ++subState;
            }
        }
        return false;
    }

    public static int mirrorSegment(final int road, final int segment) {
        return roadLengths[road] - 1 - segment;
    }

    public static int mirrorOffset(final int n) {
        return 1023 - n;
    }

    private static int[] rotateDirections(final int[] array) {
        final int[] array2 = new int[array.length];
        for (int i = 0; i < array.length; ++i) {
            array2[array.length - 1 - i] = (array[i] + 2) % 4;
        }
        return array2;
    }

    private static void resetPlayerState(final int segPos) {
        cameraOffsetA = 128;
        cameraOffsetB = 300;
        gemIndex = segPos;
        itemCount = 0;
        frameOffset = 0;
        doorState = player.segment;
        cameraDrift = player.segPos - 720;
        camHeight = player.laneOffset;
        camYOffset = 0;
        animFrame = 0;
        heading = 0;
        animTimer = 0;
        headingOffset = 512 + player.direction * -512;
        spawnX = 0;
        horizonPhase = 0;
        for (int n = (roadLengths[player.trackId] - 1 < player.segment) ? (roadLengths[player.trackId] - 1) : player.segment, i = 0; i < n; ++i) {
            spawnX += segmentTurns[roadFirstSegments[player.trackId] + i];
            horizonPhase += segmentSlopes[roadFirstSegments[player.trackId] + i];
        }
        if (cameraDrift < 0) {
            cameraDrift += 1024;
            --doorState;
        }
        cameraLock = -1;
        climbFlag = false;
        confirmBox = false;
    }

    // Derives the camera and look-at positions from the player's place on the track.
    public static void updateCamera() {
        animFrame = animTimer - spawnX;
        heading = headingOffset - spawnX + trackAngle;
        if (climbFlag && (player).airborne <= 1 && exitMarker == -1) {
            exitMarker = (player.segment << 10) + player.segPos;
        }
        cosValue = sinTable[((512 - (trackAngle + headingOffset - mixStart)) & 0x7FF)];
        cosCam = sinTable[((trackAngle + headingOffset - mixStart) & 0x7FF)];
        int yOffset2 = player.laneOffset + camYOffset;
        int yOffset = (player.segment - roadLengths[(player).trackId] - (junctionLengths[currentJunction] >> 1)) * 1024 + player.segPos;
        expCur = wrapAngle(heading);
        if (player.reversed && airborneFlag < 0) {
            cameraWorldX = -yOffset2 - (((camDistance + 720) * sinTable[((512 - animFrame) & 0x7FF)]) >> 12);
            cameraWorldY = -yOffset + (((camDistance + 720) * sinTable[(animFrame & 0x7FF)]) >> 12);
        }
        else {
            cameraWorldX = yOffset2 + (((camDistance + 720) * sinTable[((512 - animFrame) & 0x7FF)]) >> 12);
            cameraWorldY = yOffset - (((camDistance + 720) * sinTable[(animFrame & 0x7FF)]) >> 12);
        }
        if (airborneFlag >= 0) {
            if (expNext == 1) {
                lookX = yOffset2 + (((camDistance + 720) * sinTable[((512 - heading) & 0x7FF)]) >> 12);
                clipX = yOffset - (((camDistance + 720) * sinTable[(heading & 0x7FF)]) >> 12);
            }
            else if (expNext == 0) {
                if (player.segment >= -8 && player.segment < roadLengths[(player).trackId]) {
                    lookX = yOffset2 - (((camDistance + 720) * sinTable[((512 - -animFrame) & 0x7FF)]) >> 12);
                    clipX = yOffset - (((camDistance + 720) * sinTable[(-animFrame & 0x7FF)]) >> 12);
                }
                else {
                    lookX = -yOffset + (((camDistance + 720) * sinTable[((512 - heading) & 0x7FF)]) >> 12);
                    clipX = yOffset2 - (((camDistance + 720) * sinTable[(heading & 0x7FF)]) >> 12);
                }
            } else if (expNext == 2) {
                if (player.segment >= -8 && player.segment < roadLengths[(player).trackId]) {
                    lookX = yOffset2 + (((camDistance + 720) * sinTable[((512 - animFrame) & 0x7FF)]) >> 12);
                    clipX = yOffset - (((camDistance + 720) * sinTable[(animFrame & 0x7FF)]) >> 12);
                }
                else {
                    lookX = yOffset + (((camDistance + 720) * sinTable[((512 - heading) & 0x7FF)]) >> 12);
                    clipX = -yOffset2 - (((camDistance + 720) * sinTable[(heading & 0x7FF)]) >> 12);
                }
            } else if (expNext == 3) {
                if (player.segment >= -8 && player.segment < roadLengths[(player).trackId]) {
                    lookX = yOffset2 - (((camDistance + 720) * sinTable[((512 - heading) & 0x7FF)]) >> 12);
                    clipX = yOffset + (((camDistance + 720) * sinTable[(heading & 0x7FF)]) >> 12);
                }
                else {
                    lookX = -yOffset2 + (((camDistance + 720) * sinTable[((512 - heading) & 0x7FF)]) >> 12);
                    clipX = -yOffset - (((camDistance + 720) * sinTable[(heading & 0x7FF)]) >> 12);
                }
            }
        }
        else if (expCur >= -256 && expCur < 256) {
            expNext = 1;
            lookX = yOffset2 + (((camDistance + 720) * sinTable[((512 - heading) & 0x7FF)]) >> 12);
            clipX = yOffset - (((camDistance + 720) * sinTable[(heading & 0x7FF)]) >> 12);
        }
        else if (expCur >= 256 && expCur < 768) {
            expNext = 0;
            lookX = -yOffset + (((camDistance + 720) * sinTable[((512 - heading) & 0x7FF)]) >> 12);
            clipX = yOffset2 - (((camDistance + 720) * sinTable[(heading & 0x7FF)]) >> 12);
        }
        else if (expCur >= -768 && expCur < -256) {
            expNext = 2;
            lookX = yOffset + (((camDistance + 720) * sinTable[((512 - heading) & 0x7FF)]) >> 12);
            clipX = -yOffset2 - (((camDistance + 720) * sinTable[(heading & 0x7FF)]) >> 12);
        }
        else if ((expCur > -1280 && expCur <= -768) || (expCur > 768 && expCur <= 1280)) {
            expNext = 3;
            lookX = -yOffset2 + (((camDistance + 720) * sinTable[((512 - heading) & 0x7FF)]) >> 12);
            clipX = -yOffset - (((camDistance + 720) * sinTable[(heading & 0x7FF)]) >> 12);
        }
        if (airborneFlag >= 0 && player.segment >= -8 && player.segment < roadLengths[(player).trackId]) {
            camX = ((yOffset * sinTable[((512 - animFrame) & 0x7FF)]) + (yOffset2 * sinTable[(animFrame & 0x7FF)])) >> 12;
            camY = ((yOffset * sinTable[(animFrame & 0x7FF)]) - (yOffset2 * sinTable[((512 - animFrame) & 0x7FF)])) >> 12;
            camY -= (camDistance + 720);
            camZ = cameraOffsetB + gemIndex + actorRadius;
        }
        else if (roadLengths[(player.trackId)] > player.segment && airborneFlag < 0) {
            if (expNext == 0) {
                camX = yOffset2 + ((yOffset * -sinTable[((trackAngle + headingOffset - mixStart) & 0x7FF)]) >> 12);
                camY = yOffset - (camDistance + 720);
            }
            else if (expNext == 1) {
                camX = yOffset2 + ((yOffset * sinTable[((512 - (trackAngle + headingOffset - mixStart)) & 0x7FF)]) >> 12);
                camY = yOffset - (camDistance + 720);
            }
            else if (expNext == 2) {
                camX = yOffset2 + ((yOffset * sinTable[((trackAngle + headingOffset - mixStart) & 0x7FF)]) >> 12);
                camY = yOffset - (camDistance + 720);
            }
            else if (expNext == 3) {
                camX = yOffset2 + ((yOffset * -sinTable[((512 - (trackAngle + headingOffset - mixStart)) & 0x7FF)]) >> 12);
                camY = yOffset - (camDistance + 720);
            }
        }
        else {
            camX = ((yOffset * sinTable[((512 - animFrame) & 0x7FF)]) + (yOffset2 * sinTable[(animFrame & 0x7FF)])) >> 12;
            camY = ((yOffset * sinTable[(animFrame & 0x7FF)]) - (yOffset2 * sinTable[((512 - animFrame) & 0x7FF)])) >> 12;
            camY -= (camDistance + 720);
        }
    }

    public GameCanvas() {
        this.setFullScreenMode(true);
        keyStates = new byte[20];
        frameKeys = new byte[20];
        lives = 0;
        setState(0);
        bonusItem = 0;
        firstRun = true;
        Display.getDisplay(GloftDRVR.getInstance()).setCurrent(this);
    }

    public final void restoreDisplay() {
        Display.getDisplay(GloftDRVR.getInstance()).setCurrent(this);
    }

    public static final int scaleSpeed(final int rawSpeed) {
        if (rawSpeed == 0) {
            return 0;
        }
        int displaySpeed;
        if (dirty) {
            displaySpeed = rawSpeed * 36 / 10 >> 12;
        }
        else {
            displaySpeed = rawSpeed * 2237 / 1000 >> 12;
        }
        return displaySpeed;
    }

    public static final int getFacingDirection() {
        int n = -1;
        if (GameCanvas.expCur > 256 && GameCanvas.expCur <= 768) {
            n = 0;
        }
        else if (GameCanvas.expCur > -256 && GameCanvas.expCur <= 256) {
            n = 1;
        }
        else if (GameCanvas.expCur > -768 && GameCanvas.expCur <= -256) {
            n = 2;
        }
        else if ((GameCanvas.expCur > -1280 && GameCanvas.expCur <= -768) || (GameCanvas.expCur > 768 && GameCanvas.expCur <= 1280)) {
            n = 3;
        }
        return n;
    }
}
