import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean soundOn = false;
    public static Player player;
    public static ByteArrayInputStream[] soundStreams = new ByteArrayInputStream[8];
    public static int currentSound = -1;
    public static long soundStopTime = -1L;
    // per sound: {length, priority, unused}
    public static int[][] soundTable = new int[][]{{35000, 10, 0}, {100, 8, 0}, {5000, 9, 0}, {500, 5, 0},
            {500, 5, 0}, {2000, 7, 0}, {2000, 7, 0}, {2000, 7, 0}};
    public static InputStream resourceStream;
    public static String resourceName;
    public static int entryCount;
    public static int resourceState;
    public static int sectionCount;
    public static int[] entryOffsets;
    public static int headerPos;
    public static int[] entrySizes;
    public static int streamPos;
    public static Random random;
    public static short[] shortTable;
    public static int blockCount;
    public static int currentBlockSet;
    public static byte[][][] blockSets = new byte[8][][];
    public static final String[] urlKeys = new String[]{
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
    public static final int[][] pairTable = new int[][]{{0, 1}, {2, 3}};
    public static final int[] stepTable = new int[]{7, 5, 7, 4, 7};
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
    public static short[][] trackPoints;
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
    public static int markerX;
    public static int markerY;
    public static int markerSize;
    public static int markerColor;
    public static int markerBlink;
    public static int[] projectedX;
    public static int[] projectedY;
    public static int[] projectedW;
    public static int[] projectedScale;
    public static int[] clipY;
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
    public static byte[] tileFlags;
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
    public static byte[] pathSpeeds;
    public static byte[] pathFlags;
    public static byte[][] pathData;
    public static byte[][] pathTargets;
    public static byte[][] pathSegments;
    public static byte[][] pathEvents;
    public static int pathStart = -1;
    public static int pathEnd = -1;
    public static int pathLength;
    public static int[][] pathPoints;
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
    public static int[] historyX = new int[40];
    public static int historyIndex;
    public static int historyCount;
    public static int historyStep;
    public static int historyTimer;
    public static int historyMode;
    public static int[] historyY = new int[40];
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
    public static int[] statValues = new int[9];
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
    public static byte[][] particlePositions = new byte[15][2];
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

    private static void playSound(int index) {
        try {
            // a playing sound is not interrupted by one of equal or lower priority
            if (!soundOn || index < 0 || index >= 8 || soundStreams[index] == null || soundStopTime == -1L && isPlayerStarted()
                    && soundTable[index][1] <= soundTable[currentSound][1]) {
                return;
            }
            currentSound = index;
            SoundController.playRequested = true;
        } catch (Exception ex) {
        }

    }

    private static void requestStop() {
        SoundController.stopRequested = true;
    }

    private static void loadSounds(int first, int last) {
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
            requestStop();
        }

        if (soundStreams != null) {
            for(; first <= last; ++first) {
                soundStreams[first] = null;
            }

        }
    }

    private static boolean isPlayerStarted() {
        // 400 is Player.STARTED
        if (player != null && player.getState() == 400) {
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
            entryCount = readInt();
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

            entryOffsets = new int[entryCount];
            if (entrySizes != null) {
                entrySizes = null;
            }

            entrySizes = new int[entryCount];
            entryOffsets[0] = 0;

            int i;
            for(i = 1; i < entryCount; ++i) {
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

        if (index >= 0 && index < entryCount) {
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
            if (shortTable != null) {
                shortTable = null;
            }

            shortTable = new short[2048];
            for (int i = 0; i < 2048; i++) {
                shortTable[i] = (short) (readByte() & 255 | (readByte() & 255) << 8);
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
    private static int isqrtNewton(int a, int b, int nr) {
        int ar = a * a + b * b;
        int ir = 1;
        for (int i = 0; i < nr; i++) {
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

    private static void loadBlockSet(int blockIndex) {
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

    private static void clearBlockSets() {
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

}
