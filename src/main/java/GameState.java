/*
 * Runs the game from one full-screen Canvas: run() repaints about every 100 ms, and each paint
 * goes through renderFrame, which measures the frame time, latches keys and dispatches on the
 * static state number. Dispatch is a chain in which each handler sets needsRefresh for states it
 * does not own, so the frame passes to the next handler here or in ActorAi, Car, GameScene and
 * SceneRenderer. Almost all data is static and shared with those classes, including graphics, the
 * key arrays and the state fields. The other methods are drawing helpers: text wrapping, number
 * formatting, clipped drawing, screen shake, gradients and a fixed-point triangle projector.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameState extends Canvas implements Runnable {
    /**
     * Text ids of the main-menu rows drawn by state 16. Row i is entered through menuTable[0][i +
     * 3], so reordering this list also means reordering that menuTable row.
     */
    static final int[] mainMenuItems = new int[]{2, 11, 7, 8, 9, 10};
    /**
     * Mode menu shown while progressPct is below 4. State 20 remaps cursor 1 and 2 to menuTable
     * slots 3 and 4, so texts 13 and 12 reach the same targets as in modeMenuComplete, where they
     * sit at indexes 3 and 4.
     */
    static final int[] modeMenuStart = new int[]{5, 13, 12};
    /**
     * Mode menu for progress from 4 to 99. State 20 adds one to cursor values above 1, so indexes
     * 2 and 3 become slots 3 and 4, and slot 2 (text 27 in the full list) is the only one left
     * out.
     */
    static final int[] modeMenuProgress = new int[]{5, 4, 13, 12};
    /**
     * Full mode menu once progressPct is 100. Its cursor index is used unchanged as the menuTable
     * slot.
     */
    static final int[] modeMenuComplete = new int[]{5, 4, 27, 13, 12};
    /**
     * Race menu used by state 35 when selectedCar, stageGroup or stageIndex is non-zero. Its
     * indexes map one to one onto the slots of menuTable row 9.
     */
    static final int[] raceMenuFull = new int[]{25, 26, 27, 28, 29};
    /**
     * Shorter race menu for a fresh start. State 35 adds one to the cursor, so its first entry
     * reaches slot 1 of row 9 and slot 0 cannot be entered from it.
     */
    static final int[] raceMenuShort = new int[]{26, 27, 28, 29};
    static final int[] regionMenuItems = new int[]{19, 20, 21};
    static final int[] carTypeMenuItems = new int[]{22, 23, 24};
    /**
     * Rows of the options screen in state 19. The first three get on or off labels from musicOn,
     * vibrateOn and useKmh, and selecting the fourth opens the reset confirmation, state 38.
     */
    static final int[] optionIds = new int[]{37, 38, 39, 41};
    static final int[] pageIds = new int[]{0, 12, 6, 2, 7, 17};
    static final int[] extraPageIds = new int[]{3, 4, 5};
    /**
     * Text pages browsed with left and right in state 21. menuCursor[1] is the page index, and the
     * side arrows are hidden at index 0 and at the last index.
     */
    static final int[] levelIds = new int[]{79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89};
    /**
     * Menu graph used by enterSubmenu and leaveMenu. Entry 0 is the state to run for the row,
     * entries 1 and 2 are the left and right soft-key text ids (10 draws nothing), and entries
     * from 3 on give the row to open for each cursor position, with -1 meaning go back. Example:
     * in row 0, cursor 1 reads entry 4, which is 18, so row 18 is pushed and its state 20 is set.
     */
    static final int[][] menuTable = {
            new int[]{16, 10, 116, 1, 18, 4, 5, 6, 7},
            new int[]{44},
            new int[]{42},
            new int[]{0},
            new int[]{19, 118, 116},
            new int[]{21, 118, 10},
            new int[]{22, 118, 10},
            new int[]{17, 10, 116, -1, 3},
            new int[]{18, 10, 116, 9, 14},
            new int[]{35, 118, 116, 2, 13, 11, 12, 8},
            new int[]{36, 118, 116, 15, 15, 15, 15, 15, 15, 15},
            new int[]{49, 118, 116},
            new int[]{45},
            new int[]{47},
            new int[]{46},
            new int[]{32, 118, 116, 16, 16, 16, 16},
            new int[]{33, 118, 116, 17, 17, 17, 17, 17},
            new int[]{34},
            new int[]{20, 118, 116, 10, 12, 11, 13, 19},
            new int[]{48},
    };
    static final int[][] carTable = new int[][]{new int[]{6, 4, 5, 123, 48, 124, -80, 41}};
    // Key sequence that toggles the cheat mode in the main menu.
    static final int[] cheatSequence = new int[]{12, 10, 12, 9, 12};
    /**
     * Set to the paint Graphics at the start of each renderFrame. Every static draw helper here
     * draws through it, so these helpers only work inside a paint call.
     */
    static Graphics graphics = null;
    /**
     * Time the current frame began. run yields until 100 ms have passed since this time, which
     * holds the loop to about ten frames per second.
     */
    static long frameStart;
    /**
     * Per-frame copy of keyState made by latchKeys, indexed by button id 0 to 19. A positive value
     * counts the frames the button has been down, a negative one means it was let go or pre-empted
     * this frame, and 0 means idle. Menu code acts on negative values, so most selections fire on
     * release.
     */
    static byte[] keyHeldTicks;
    /**
     * Live button state written by the key callbacks. It is 1 on press, grows by one per latched
     * frame up to 126 so the byte cannot overflow, and is negated on release so that the next
     * latch reports the release once.
     */
    static byte[] keyState;
    /**
     * One bit per button id, set on press and cleared on release. isKeyHeld reads it for
     * continuous holds, and state 36 clears it so that each press counts only once.
     */
    static int keyBits;
    static boolean paused = false;
    static long frameNow;
    static boolean running = false;
    /**
     * Counts rendered frames. drawArrow and drawCursor take it modulo the animation length to pick
     * a frame.
     */
    static int frameCount;
    /**
     * Milliseconds since the previous frame, clamped to 204 so that a long stall does not make
     * timers jump.
     */
    static int frameMillis;
    static long lastFrameTime;
    /**
     * Sum of the clamped frame times since start. Blink effects test its low bits, and the
     * briefing copies it into raceStartTime.
     */
    static long totalTime;
    static long clockTime;
    static long spareTime;
    /**
     * Current state number. A negative value ends the loop in run, which then exits the
     * application.
     */
    static int state;
    /**
     * State that was active before the last setState call; revertState returns to it.
     */
    static int prevState;
    /**
     * State to enter after a loading or waiting state (12 or 13) finishes. setStateWithArg sets it
     * and restoreState uses it.
     */
    static int nextState;
    static int savedState;
    /**
     * Reset to 0 by setState. Handlers use it as a sub-step counter, for example for loading
     * stages or two-level lists, and in dialogs as the current panel height.
     */
    static int stateFrame;
    static int loopIndex;
    /**
     * True on the first frame after setState or after a resume. Handlers clear it once they have
     * drawn their static background.
     */
    static boolean firstEntry;
    static boolean forceRedraw;
    static boolean sceneDirty;
    static boolean resumePending;
    static boolean justResumed;
    /**
     * True during the first full frame after a setState call. It is copied from stateChangePending
     * at the end of each renderFrame, so a handler can tell a new entry apart from a redraw after
     * a resume.
     */
    static boolean stateWasChanged;
    /**
     * Set by setState and moved into stateWasChanged when the frame ends.
     */
    static boolean stateChangePending;
    /**
     * Frame time in seconds as a 4.12 fixed-point value. For example, 100 ms gives (100 << 12) /
     * 1000 = 409, and the scene timers compare against 12288, which is three seconds.
     */
    static int frameDelta;
    /**
     * Set to frameDelta times 16. minFrameStep holds the same value but is never below 4096.
     */
    static int frameStep;
    static int minFrameStep;
    static int trackSlot;
    static int sceneTimer;
    static Image splashImage;
    static int splashWidth;
    static int splashHeight;
    static boolean titleShown;
    static Image coverImage;
    static Image menuBackground;
    static Image footerImage;
    static byte[] introText;
    static byte[] introTextExtra;
    static int menuAnimStep;
    /**
     * Cursor for each menu level. Most states index it by menuDepth, but some screens use the
     * fixed indexes 0 to 3.
     */
    static int[] menuCursor;
    /**
     * Cursor value before the latest updateMenuCursor call, used to redraw the row that has just
     * lost the highlight.
     */
    static int menuPrevCursor;
    /**
     * While this is false, updateMenuCursor ignores the select keys. State 21 clears it so that
     * its pager cannot be selected, and openMenu and leaveMenu set it again.
     */
    static boolean inputReady;
    /**
     * When set, a selection in updateMenuCursor stops sound channel 0.
     */
    static boolean stopSoundOnSelect;
    static boolean[] menuChanged;
    /**
     * Parent menuTable rows pushed by enterSubmenu and popped by leaveMenu, holding menuDepth
     * entries.
     */
    static int[] menuStack;
    static int menuDepth;
    static int menuIndex;
    /**
     * Byte 0 holds the latest region or car-type cursor, written in states 32 and 33.
     */
    static byte[] selectionBytes;
    static boolean retryFlag = false;
    static byte[] versionBytes;
    static int textY;
    static boolean forceScreen;
    static boolean inRaceMenu = false;
    static boolean returnToMenu = true;
    static boolean spareFlag;
    static int selectedCar;
    static int selectedSlot;
    static int selectedOption;
    static int selectedTier;
    static int progressPct;
    static boolean progressFlag;
    static int[] itemWidths;
    static byte optionCount;
    static int pendingSlot;
    static int pendingValue;
    /**
     * Per-slot list sizes read by state 49 and by the skip test in state 18. While index 1 is 0,
     * state 18 goes straight to state 46.
     */
    static byte[] defaultOptions = new byte[]{1, 0, 0};
    static int cursorX;
    static int cursorY;
    static boolean useKmh;
    static boolean musicOn;
    static int scrollOffset;
    static boolean vibrateOn;
    static int panelX;
    static int panelY;
    static int panelWidth;
    static int panelHeight;
    static int[] arrowKeys = new int[]{-1, 15, 16, 15, -1, 17, 18, 17};
    static int arrowCount = 8;
    static int fadeStep;
    static int fadeTarget;
    static int fadeLimit;
    static SpriteSheet[] spriteSlots;
    static int[] scufferPairs;
    static int scratchCount;
    static byte[][] textBlocks;
    static Image[][] imageCache;
    static int[][] imageSizes;
    static byte[][] levelData;
    static byte[][] levelLayers;
    static byte[][] levelObjects;
    static int[][] levelCosts;
    static SpriteSheet[] fonts;
    static SpriteSheet smallFont;
    static SpriteSheet bigFont;
    static int raceIndex;
    static boolean loading;
    static int messageId;
    static int messageTimer;
    static int messageDuration = 999;
    /**
     * Priority of the message on show. postMessage only accepts a lower number, and clearMessage
     * sets 32767 so that the next message is taken.
     */
    static int messagePriority;
    static int messageOffset;
    static boolean trackReady;
    static boolean menuLoaded = false;
    static byte[][] fontCharMaps;
    static short[][] fontMetrics;
    static int loadStep;
    static int fadeFrames;
    static boolean introActive;
    static boolean loadDone;
    static int focalLength;
    static int cameraX;
    static int cameraY;
    static int cameraZ;
    static int cameraPitch;
    static int cameraYaw;
    static int cameraRoll;

    static int steerAngle;
    static int roadOffset;
    static int roadCurve;
    static int roadSlope;
    static int viewDistance;
    static int segmentIndex;
    static int segmentOffset;
    static int segmentCount;
    static int laneOffset;
    static int lateralSpeed;
    static int verticalSpeed;
    static int horizonY;
    static int horizonShift;
    static int cameraShake;
    static boolean cameraLocked;
    static boolean cameraReset;
    static int bumpX;
    static int bumpY;
    static int bumpTime;
    static int bumpForce;
    static int[] skyColors;
    static int[] groundColors;
    static Image[] skyImages;
    static Image horizonImage;
    static int skyOffset;
    static int skyScroll;
    static int skyWidth;
    static int skyHeight;
    static int groundColor;
    static int roadColor;
    static int lineColor;
    static int curbColor;
    static int curbColorAlt;
    static int grassColor;
    static int grassColorAlt;
    static int altFogColor;
    static int fogColor;
    static int fogStart;
    static int fogEnd;
    static Image[][] sceneryImages;
    static int sceneryCount;
    static int sceneryIndex;
    static int sceneryFrame;
    static short[] billboardX;
    static int billboardY;
    static int billboardScale;
    static int backdropColor;
    static byte weatherType;
    static short[] weatherParams;
    static int rainCount;
    static int rainSpeed;
    static int rainAngle;
    static int rainLength;
    static int rainColor;
    static byte[] dropX;
    static byte[] dropY;
    static byte[] dropSpeed;
    static byte[] dropLength;
    static int[] dropColors;
    static byte[] paletteSizes;
    static short[] paletteOffsets;
    static byte[] paletteData;
    static int paletteIndex;
    static int paletteShift;
    static boolean[] lightsOn;
    static byte[] lightX;
    static byte[] lightY;
    static int lightCount;
    static boolean tunnelActive;
    static boolean bridgeActive;
    static boolean nightMode;
    static int lastTunnel = -1;
    static int tunnelDepth;
    static boolean inTunnel = false;
    static boolean underBridge = false;
    static boolean fogActive = false;
    static int fogLevel;
    static byte[] roadTypes;
    static short[][] edgeLinks;
    static short[][] edgeStarts;
    static short[][] edgeEnds;
    static int edgeCount;
    static int vertexCount;
    static int faceCount;
    static boolean meshDirty;
    static int[] vertexBuffer = new int[150];
    /**
     * Shared triangle: entries 0 to 8 are the x, z and y of three vertices, entry 9 is the colour
     * and entry 10 the flag bits. drawTriangle always reads the colour and flags from here, even
     * when it is called with another array.
     */
    static int[] triangle = new int[11];
    static int[] prevTriangle = new int[11];
    /**
     * Scratch triangle built when one vertex lies before the near plane; drawTriangle draws it as
     * the second half of the clipped shape.
     */
    static int[] splitTriangle = new int[11];
    static int drawColor;
    static int fogAmount;
    static int deltaX1;
    static int deltaX2;
    static int deltaZ1;
    static int deltaZ2;
    static int deltaY1;
    static int deltaY2;
    static int clipDepth;
    static int screenX1;
    static int screenX2;
    static int screenX3;
    static int screenY1;
    static int screenY2;
    static int screenY3;
    /**
     * Vertices and colour of the triangle drawn last. drawTriangle reuses the cached screen
     * coordinates for any vertex slot that matches the one stored here.
     */
    static int[] lastTriangle = new int[11];
    static long[] triangleTimes = new long[11];
    static int polyCount;
    static int polyIndex;
    static int polyFlags;
    static int polyColor;
    static int polyDepth;
    static int sortStart;
    static int sortEnd;
    static int sortCount;
    static int[] clipLeft;
    static int clipRight;
    static int clipTop;
    static int clipBottom;
    static int viewX;
    static int viewY;
    static int viewZ;
    static short[] cupNames;
    static short[][] cupRewards;
    static short[] cupPrices;
    static short[] cupLaps;
    static short[] cupOpponents;
    static short[] cupMusic;
    static short[] cupSkyTone;
    static short[] cupFogTone;
    static short[] cupGroundTone;
    static short[] cupWeather;
    static short[] cupTimes;
    static short[] cupBonuses;
    static short[] stageCounts;
    static short[][] missionIds;
    static int[] cupUnlockCosts;
    static short[][] cupRaceRewards;
    static int[] cupRecords;
    static int[][] raceRecords;
    static short[] trackLengths;
    static short[] trackWidths;
    static int[] trackStartPositions;
    static int[] trackFinishPositions;
    static int trackCount;
    static short[] missionTitles;
    static short[] missionTextCounts;
    static short[][] missionTexts;
    static short[] trackThemes;
    static int[] trackTimeLimits;
    static short[] trackCarClasses;
    static short[] trackMedalTimes;
    static short[] trackLaps;
    static short[] trackOpponents;
    static int[] trackRewards;
    static int[] trackBonuses;
    static short[] trackSkyIds;
    static short[] trackGroundIds;
    static short[] trackSceneryIds;
    static short[] trackMusicIds;
    static short[] trackTrafficIds;
    static short[] trackPoliceIds;
    static short[] trackObjectiveIds;
    static short[] trackTargetIds;
    static short[] trackHintIds;
    static short[][] routePoints;
    static short[][] routeBranches;
    static short[][] routeTurns;
    static byte[] mapTiles;
    static byte[] mapFlags;
    static byte[][] mapLayers;
    static byte[][] mapOverlays;
    static int[][] mapPositions;
    static byte[][] blockTypes;
    static byte[][] blockHeights;
    static byte[][] blockColors;
    static boolean[][] blockSolid;
    static int[][] blockX;
    static int[][] blockY;
    static byte[][] blockShapes;
    static boolean[] blockVisible;
    static int[] blockOrder;
    static int[] blockDistances;
    static int[][] blockBounds;
    static int blockCount;
    static short[] objectX;
    static short[] objectY;
    static short[] objectZ;
    static short[] objectTypes;
    static short[] objectAngles;
    static short[] objectSpeeds;
    static short[] objectTargets;
    static short[] objectStates;
    static short[] objectTimers;
    static short[] objectLanes;
    static short[] objectFlags;
    static int[] objectDistances;
    static int[] objectOrder;
    static boolean[] objectActive;
    static short[] pickupX;
    static short[] pickupY;
    static short[] pickupTypes;
    static int pickupCount;
    static byte[][] pathX;
    static byte[][] pathY;
    static short[] pathZ;
    static short[] pathAngles;
    static short[] pathSpeeds;
    static int[] pathLengths;
    static int[] pathStarts;
    static short[][] waypointsX;
    static short[][] waypointsY;
    static short[][] waypointsZ;
    static short[][] waypointSpeeds;
    static int[][] waypointTimes;
    static int[][] waypointFlags;
    static byte mapMode;
    static byte[] mapIcons;
    static byte[] mapMarkers;
    static int[] mapColors;
    static boolean raceConfigured;
    static int lastCup = -1;
    static int lastRace = -1;
    static int raceTimer;
    static long raceStartTime;
    static int stageGroup;
    static int stageIndex;
    static int raceResult;
    static int currentTrack;
    /**
     * Page of the current track's briefing shown in state 73. It is reset to 0 when the briefing
     * closes.
     */
    static int dialogPage;
    /**
     * Counts select releases in state 78. The second release sets retryFlag and starts closing
     * that dialog.
     */
    static int confirmCount;
    static boolean dialogClosing = false;
    static long timerValue = -1L;
    static int medal = -1;
    static long bestTime = Long.MAX_VALUE;
    static boolean newRecord = true;
    static long bestLapTime = Long.MAX_VALUE;
    static int[] lapTimes = new int[40];
    static int lapCount;
    static int lapIndex;
    static int checkpointIndex;
    static int checkpointCount;
    static int racePlace;
    static boolean finished;
    static int[] splitTimes = new int[40];
    static int playerScore;
    static int groundTone;
    static int fogTone;
    static int skyTone;
    static boolean timeUp = false;
    static boolean wrongWay = false;
    static boolean overtaken = false;
    static int bonusTime;
    static int bonusPoints;
    static int bonusTimer;
    static boolean bonusShown = false;
    /**
     * Set when the credits are entered from the ending page. It changes the credits' soft key and
     * makes them continue to state 24 instead of going back to the menu.
     */
    static boolean creditsFromEnding = false;
    static Image mapImage;
    static byte[] nameBuffer = new byte[36];
    static int nameLength;
    static int nameCursor;
    static int[] highScores;
    static short[] scoreTimes;
    static short[] scoreCups;
    static byte[][] scoreNames;
    static byte[][] scoreCars;
    static byte[] carColors;
    static byte[] carOwned;
    static int carCount;
    static byte[] carPrices;
    static byte[] upgradeFlags;
    static int upgradeEngine;
    static int upgradeTires;
    static int upgradeBrakes;
    static int upgradeNitro;
    static boolean upgradeBought = false;
    static int upgradeCost;
    static byte[] upgradeLevels;
    static short[][] trafficPaths;
    static short[][] trafficSpeeds;
    static int[] trafficCounts;
    static int trafficTotal;
    static int[][] trafficSpawns;
    static byte[] trafficTypes;
    static byte[] trafficLanes;
    static byte[][] trafficPatterns;
    static byte[] trafficFlags;
    static int trafficTimer;
    static short[][] copPaths;
    static short[][] copSpeeds;
    static int[] copTargets;
    static int[] copStates;
    static int[] copTimers;
    static int copCount;
    static byte[] copFlags;
    static short[] copIds;
    static boolean[][] cellBlocked;
    static short[][] cellHeights;
    static byte[][] cellTypes;
    static byte[][] cellObjects;
    static int[] shadowX;
    static int[] shadowY;
    static int[] shadowWidths;
    static int[] shadowHeights;
    static int[] particleX;
    static int[] particleY;
    static int[] particleZ;
    static int[] particleSpeedX;
    static int[] particleSpeedY;
    static int[] particleLife;
    static int[] particleTypes;
    static short[] carModelIds;
    static Car[][] carGrid;
    static short[] carSlotIds;
    static Car[][] carLanes;
    static int carGridSize;
    static int[] carOrder;
    static int[] carDistances;
    static int[] carLapCounts;
    static int carsActive;
    static int darkBlend;
    static int shadeBlend;
    static int lightBlend;
    static int edgeBlend;
    static int lightLevel;
    static int[] lightColors;
    static short[] lightStarts;
    static short[] lightEnds;
    static int raceCountdown;
    static int raceLap;
    static int racePosition;
    static int raceOpponents;
    static int raceSpeed;
    static int raceGear;
    static int raceRpm;
    static int raceDistance;
    static int raceProgress;
    static int raceLimit;
    static int raceMode;
    static Car player;
    static int carIndex;
    static Car[] opponents;
    static boolean opponentsReady;
    static int opponentCount;
    static Car[] trafficCars;
    static Car targetCar;
    static Car[] policeCars;
    static Car[] parkedCars;
    static short[] hudX;
    static short[] hudY;
    static short[] hudWidths;
    static short[] hudFrames;
    static short[][] hudLayouts;
    static short[][] hudAnims;
    static int hudFade = 12288;
    static boolean hudVisible;
    static boolean hudBlink;
    static int hudTimer;
    static int hudMode;
    static boolean showSpeed = true;
    /**
     * Five star positions, as x and y, filled by scatterStars.
     */
    static int[][] skyStars = new int[5][2];
    static int starCount;
    static int cheatStep;
    static boolean cheatEnabled;
    static boolean cheatMoney = false;
    static boolean cheatCars = false;
    static boolean cheatTracks = false;
    static boolean cheatTime = false;
    static int cheatTimer;
    static int[][] cheatCodes;
    static int cheatValue;
    static int speedLimit = 50;
    static boolean limitActive = true;
    static int speedometer;
    static int tachometer;
    static int nitroLevel;
    static int nitroTimer;
    static int boostTimer;
    static int damage;
    static int damageTimer;
    static boolean boosting;
    static short[] gaugeValues;
    static int[] gaugeMin = new int[1];
    static short[] gaugeMax;
    static int gaugeIndex;
    static int lastGauge = -1;
    static int gaugeTimer;
    static int money;
    static int racesWon;
    static int racesLost;
    static int totalDistance;
    static long totalPlayTime;
    static int cupsWon;
    static int moneyEarned;
    static int moneyTarget = 4001;
    static int prizeBase;
    static int prizeBonus;
    static int prizeTime;
    static int prizeDamage;
    static int prizeTotal;
    static int prizeStep;
    static int prizeTimer;
    static int prizeIndex;
    static int prizeCount;
    static int prizeDelay;
    static int prizeRate;
    static boolean autoGear = false;
    static boolean showHints = true;
    static boolean firstRace = true;
    static int hintId;
    static int hintTimer;
    static int hintDuration = 4000;
    static boolean hintShown;
    static Car followCar;
    static boolean replayMode;
    static boolean replayPaused;
    static int replayFrame;
    static int replayLength;
    static int replaySpeed;
    static int replayCamera;
    static int replayTimer;
    static int[] cameraModes = new int[]{0, 1, 2};
    static int[] cameraDistances = new int[]{-1, 8192, 8192, 4096, 0};
    static int cameraMode;
    static int cameraTarget;
    static int cameraHeight;
    static int cameraDistance;
    static int cameraAngle;
    static boolean cameraMoving;
    static int cameraZoom;
    static int cameraStep = 1;
    static boolean cameraFixed = false;
    static int introDuration = 3000;
    static boolean introSkipped = false;
    static boolean introDone = false;
    static int introFrame;
    static int introTimer;
    static boolean introPlaying = false;
    static int soundVolume;
    static int musicVolume;
    static int currentMusic;
    static int musicTimer;
    static boolean musicPending = false;
    static long lastSoundTime;
    static long lastMusicTime;
    static int soundPriority;
    static boolean soundQueued;
    /**
     * Unlock bit masks, tested in state 36 as mask & 1 << n. The start value 2 has only bit 1 set,
     * and the cheat in state 16 sets every bit these screens use.
     */
    static byte unlockedCarClasses = 2;
    static byte unlockedCups;
    static byte unlockedCities;
    static byte unlockedModes = 1;
    static byte unlockedRegions = 1;
    static byte[] carPaints = new byte[3];
    static boolean paintChanged;
    static boolean needsRefresh = true;
    static boolean settingsLoaded;
    static boolean settingsSaved;
    static int settingsVersion;
    static boolean fastMode;
    /**
     * Frames left until Canvas3D.releaseSounds runs. The value -1 disables the countdown, and
     * updateMenuState releases the sounds once when it reaches 0.
     */
    static int soundReleaseDelay = -1;
    static int flashTimer;
    static int flashColor;
    static int flashAlpha;
    static boolean flashActive;
    /**
     * Output buffer of formatNumber. Text is written right-aligned, and numberStart to numberEnd
     * marks the part in use.
     */
    static final byte[] numberBuffer = new byte[30];
    static int numberStart;
    static int numberEnd;
    static boolean resourcesReady = false;
    static boolean[] achievements = null;
    static int dialogStyle;
    static int achievementCount;
    static int shakeDuration;
    static int shakeRemaining;
    static int shakeAmplitudeX;
    static int shakeAmplitudeY;
    static int shakeSign;
    static int shakeStrength;
    static int translateX;
    static int translateY;
    static boolean inputEnabled = true;
    static boolean hudEnabled = true;
    static int hudState;
    static boolean messageBlink = false;
    static int messageX;
    static int messageY;
    static int messageWidth;
    static boolean messageVisible = false;
    static int[] lightOffsets = new int[]{-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2,
            0, -24, 2, -13, -20, 5, 14, -20, 15};
    static int[][] digitSegments = new int[][]{{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8},
            {0, 1, 2, 3, 6}};
    static boolean digitsVisible = false;
    static int menuLoop;
    static int menuItem;
    static int layoutX;
    static int layoutY;
    static int labelId;
    static int labelX;
    /**
     * Sound id and loop count saved by pauseGame, so that renderFrame can restart the sound on
     * channel 0 after a resume.
     */
    static boolean resumeSoundPending = false;
    static int resumeSoundId = -1;
    static int resumeSoundLoops = -1;

    // Members shared with the scene, car, actor and sprite classes, which set and read them.
    static boolean menuDirty;
    static int screenTimer;
    static int areaIndex;
    static int missionIndex;
    static boolean isBonus;
    static boolean quickRace;
    static int gameMode;
    static short[] missionModes;
    static Car[] enemies;
    static Car[] extraCars;
    static int cameraHeading;
    static int targetRoute;
    static int targetLane;
    static short[] targetXs;
    static short[] targetYs;
    static int targetScreenX;
    static int targetScreenY;
    static int[] mapRouteNodes;
    static short[][] routeNodeIds;
    static short[][] routeNodes;
    static int[] groupRewardCounts;
    static short[][] groupRewards;
    static short[] endCutscenes;
    static short[] bonusSpec;
    static int[] unlockCounts;
    static int[][] unlockLists;
    static short[] timerVisible;
    static short[] missionStartDirs;
    static short[] enemyCounts;
    static short[][] enemyIds;
    static short[] objectRoutes;
    static short[] objectPositions;
    static short[] objectDirs;
    static int[] objectHealth;
    static int popupX;
    static int popupY;
    static int lapPopupX;
    static int lapPopupY;
    static int lapPopupTimer;
    static int menuBits;
    static byte[] trackLength;
    static byte[] pathDir;
    static byte[] pathLen;
    static int originX;
    static int originY;
    static byte[][] neighbors;
    static byte[] sideTableA;
    static byte[] sideTableB;
    static byte[] laneWidths;
    static int curRouteIdx;
    static boolean[][] eventFlags;
    static short[] roadFlags;
    static int currentCar;
    static Car ghostCar;
    static int totalScore;
    static int[] missionDistrict;
    static int[] routeDistricts;
    static int sectionPadding;
    static boolean abortLoading;
    static Car[] aides;
    static boolean airborne;
    static boolean alertActive;
    static int alertLevel;
    static boolean allUnlocked;
    static byte[][] anchorTables;
    static int areaCount;
    static int[] attackDelays;
    static int[][] attackTable;
    static boolean autoSave;
    static boolean axisSwapped;
    static boolean backEnabled;
    static Image[] backdropImages;
    static Image background;
    static short[][] backgroundIds;
    static boolean barAnimating;
    static int baseReward;
    static boolean bestChecked;
    static boolean bestPending;
    static boolean bestShown;
    static int bestStart;
    static long[] bestTimes;
    static int bestValue;
    static boolean bigBonus;
    static Image[] billboardImages;
    static boolean blinkOn;
    static int bonusCount;
    static int bonusHold;
    static int bonusIndex;
    static int bonusLane;
    static int bonusObjectType;
    static int bonusPosition;
    static int bonusValue;
    static boolean boostActive;
    static int boostCharges;
    static int boostElapsed;
    static boolean boostIdle;
    static boolean boostReady;
    static int boostUses;
    static boolean bossMode;
    static int[] branchEndRow;
    static int[] branchStartRow;
    static Image cachedImage;
    static int cameraBack;
    static int cameraBaseAngle;
    static int cameraBob;
    static int cameraLift;
    static int cameraOffset;
    static int cameraPos;
    static int cameraQuadrant;
    static int cameraSegment;
    static int cameraSide;
    static int cameraSpeed;
    static int cameraTurn;
    static Car[] carGroupA;
    static Car[] carGroupB;
    static Car[] carGroupC;
    static int carModelSlot;
    static short[][] carSpecs;
    static int careerBusts;
    static int careerCrashes;
    static int careerEscapes;
    static int careerMissions;
    static long careerTime;
    static int cashDelta;
    static int cashLost;
    static int cashShown;
    static boolean caught;
    static Car centralCar;
    static int chaseCounter;
    static int chaseMarker;
    static boolean chaseReversed;
    static boolean chaseRouted;
    static int chaseRow;
    static boolean chaseRunning;
    static boolean chaseStarted;
    static long chaseTimer;
    static int cheatCount;
    static boolean cheatsUnlocked;
    static int[] checkpointBonus;
    static boolean checkpointReached;
    static int[] clipWidths;
    static int[] clipYs;
    static SpriteSheet coinSprite;
    static boolean confirmPressed;
    static int controlMode;
    static int countdownTimer;
    static boolean counterActive;
    static int curX;
    static int curY;
    static int curveSum;
    static int damageCost;
    static int damagePenalty;
    static int damageTaken;
    static boolean dataOpen;
    static int[] decalPoints;
    static short[] decalPositions;
    static int[][] decalSets;
    static byte[] decalTypes;
    static int defaultAttack;
    static boolean demoMode;
    static boolean dialogOpen;
    static int difficulty;
    static Car[] dotMarkers;
    static boolean drawDialogBoxFlag;
    static int drawY;
    static boolean drivingBackward;
    static short[] enemyAccel;
    static short[] enemyBoost;
    static boolean[] enemyBraking;
    static int[] enemyMaxSpeeds;
    static int[] enemyMinSpeeds;
    static short[] enemySkill;
    static int equipmentAmmo;
    static boolean equipmentEnabled;
    static int[][] equipmentTable;
    static int eventBonus;
    static int eventCount;
    static byte[] eventCounts;
    static int[][] eventDelays;
    static byte[][] eventDirs;
    static byte[][] eventLanes;
    static byte[] eventMode;
    static byte[][] eventParams;
    static int[][] eventPositions;
    static byte[][] eventRoutes;
    static int eventScore;
    static byte[][] eventTargets;
    static byte[][] eventTypes;
    static int[][] eventValues;
    static boolean exitRequested;
    static int extraFrameCount;
    static int extraReward;
    static int eyeX;
    static int eyeZ;
    static int fadeTime;
    static int fadedScore;
    static boolean fading;
    static int felonyLevel;
    static int fineCount;
    static short[] finishPositions;
    static short[] finishRoutes;
    static byte[] finishSignIds;
    static int finishState;
    static int flashCount;
    static int flashTime;
    static boolean flipSide;
    static short[][] forwardRoutes;
    static byte[][] frameData;
    static Image[][] frameImages;
    static byte[][] frameMasks;
    static int[][] framePalettes;
    static byte[][] framePixels;
    static boolean freeCamera;
    static int gateColor;
    static int gateHeight;
    static int gateWidthRatio;
    static boolean gaugeBonusGiven;
    static boolean gaugeFlagA;
    static boolean gaugeFlagB;
    static int gaugeLevel;
    static int gaugeThreshold;
    static int gaugeValue;
    static boolean ghostFlag;
    static boolean ghostSkip;
    static int grassColor1;
    static int grassColor2;
    static int groundColor1;
    static int groundColor2;
    static short[] groupAreas;
    static short[] groupCarModels;
    static int groupCount;
    static int[][] groupExtras;
    static int[] groupMoneyGoals;
    static short[] groupMusic;
    static short[] groupProgress;
    static int[] groupRespectGoals;
    static short[] groupStartDirs;
    static short[] groupStartLanes;
    static short[] groupStartRoutes;
    static short[] groupTextCounts;
    static short[][] groupTexts;
    static short[] groupTimes;
    static short[] groupTitles;
    static short[] groupTraffic;
    static int[] groupsPerArea;
    static boolean hasLoadedBg;
    static int headerColor;
    static Car healthTarget;
    static Car[] helpers;
    static boolean hideBars;
    static boolean hideHud;
    static int hillSum;
    static boolean hintFlag;
    static int hintMask;
    static boolean hintPending;
    static boolean hintsSkipped;
    static int[] hitDamage;
    static int horizonA;
    static int horizonB;
    static int horizonC;
    static int[] horizonColors;
    static int horizonD;
    static short[][] imageIds;
    static int[] imageOffsets;
    static short[] imageTable;
    static int impactScale;
    static boolean inputCleared;
    static boolean introShown;
    static boolean invalidScreen;
    static boolean keepPenalty;
    static int keyDelay;
    static int lagScore;
    static int laneBias;
    static short[] laneCarCounts;
    static Car[][] laneCars;
    static byte laneCount;
    static byte[] laneData;
    static int[] laneDataOffset;
    static int[] laneDepth;
    static int[] laneFlags;
    static int[] laneLeft;
    static byte[] laneMarks;
    static int laneMask;
    static int[] laneOffsets;
    static int laneOriginX;
    static int[] laneRight;
    static int[] laneSpawnTimes;
    static int[] laneSpeeds;
    static int[] laneTargets;
    static int laneWidth;
    static int lanesPerRoad;
    static long lastHintTime;
    static int lateralView;
    static int leaderRank;
    static short[] levelEnergy;
    static short[] levelEnergyMax;
    static boolean levelWarpOpen;
    static int lineCount;
    static int listCount;
    static int loadIndex;
    static int loadProgress;
    static boolean loadRequested;
    static byte[] loadedBytes;
    static Image loadedImage;
    static int loadedSegments;
    static boolean mapActive;
    static int mapHeight;
    static int mapNodeCount;
    static short[] mapNodeTypes;
    static int[] mapPixels;
    static int mapWidth;
    static Image[][] markerImages;
    static int markerObjectFinal;
    static int markerObjectNext;
    static int maxNodes;
    static boolean menuClosed;
    static int[] menuPositions;
    static SpriteSheet menuSprites;
    static int menuSuffix;
    static int menuTick;
    static int messageColor;
    static int messageParam;
    static boolean messagePending;
    static boolean mirrorLocked;
    static boolean mirrorView;
    static short[] missionAmmo;
    static int[] missionBonus;
    static short[] missionCarModels;
    static short[] missionCars;
    static int missionCount;
    static short[] missionEquipment;
    static short[] missionFelony;
    static boolean[] missionFlags;
    static short[] missionHealth;
    static int[] missionLabels;
    static short[] missionNitro;
    static short[] missionNodeTypes;
    static int[] missionRewards;
    static short[] missionRivalCounts;
    static short[] missionStartPositions;
    static short[] missionStartRoutes;
    static short[] missionTraffic;
    static short[] missionWeather;
    static long nextEventTime;
    static int nitroCount;
    static int nodeCount;
    static short[] nodeCounts;
    static byte[] nodeTurnsLeft;
    static byte[] nodeTurnsRight;
    static short[][] objData;
    static int[] objFlags;
    static int[] objSize;
    static byte[] objType;
    static int[] objX;
    static short[] objectBehaviors;
    static int objectCount;
    static short[] objectEndTimes;
    static short[] objectGroups;
    static boolean[] objectHostile;
    static short[] objectModels;
    static short[] objectPathCounts;
    static short[][] objectPaths;
    static short[] objectRewards;
    static short[] objectSprites;
    static short[] objectStartTimes;
    static short[] objectTriggerCounts;
    static short[][] objectTriggers;
    static int[] objectValues;
    static boolean objectiveMode;
    static int objectiveProgress;
    static boolean objectiveShown;
    static int objectiveStep;
    static int objectsPassed;
    static int obstaclesHit;
    static boolean offRoute;
    static short[] oncomingCarCounts;
    static Car[][] oncomingCars;
    static int openLanes;
    static int[] optionItems;
    static boolean overlayVisible;
    static byte[][] pageCache;
    static short[] pageCounts;
    static int pageStep;
    static short[][] pageTexts;
    static int[][] paletteIdx;
    static int panelColor;
    static Car[] panels;
    static int pathBase;
    static int[] pauseItems;
    static int penaltyCarried;
    static int penaltyFine;
    static boolean pendingA;
    static boolean pendingB;
    static int pendingCash;
    static boolean[] pendingFlags;
    static int pendingGauge;
    static byte[] pendingKeys;
    static boolean pendingOutro;
    static boolean pendingPlay;
    static boolean pendingPlayPrev;
    static boolean pendingTurn;
    static int perfectReward;
    static int[] pixelBuffer;
    static int playMode;
    static int playerRank;
    static int playerRoute;
    static int popupFrame;
    static int popupTimer;
    static int popupValue;
    static int previousScreen;
    static int[][] priceIds;
    static boolean priceOnly;
    static int[] prices;
    static boolean promptShown;
    static byte[] propData;
    static short[] propIds;
    static int pulseCount;
    static short[] pulseTable;
    static boolean purchased;
    static boolean raceWon;
    static int radialColorA;
    static int radialColorB;
    static int[][] radialLines;
    static int radialOffsetY;
    static int radialShiftX;
    static boolean randomRoutes;
    static int rankLevel;
    static int[] recordTable;
    static boolean reloadBackground;
    static int repairCost;
    static int requestedSpriteCount;
    static boolean resetSelection;
    static boolean restartPending;
    static boolean restartRequested;
    static boolean restarting;
    static boolean resumeMusic;
    static boolean resumeRequested;
    static boolean resumed;
    static boolean retried;
    static int retryCost;
    static int retryCount;
    static int retryLevelType;
    static int retryMode;
    static boolean retrying;
    static int returnTarget;
    static short[][] reverseRoutes;
    static boolean[] reversedRoute;
    static int rewardBase;
    static int rewardBonus;
    static int rewardCount;
    static int rewardDistance;
    static int rewardExtra;
    static int rewardIndex;
    static byte[] rewardLevels;
    static int[] rewardPrices;
    static int rewardSlot;
    static int rewardStyle;
    static int rewardTime;
    static byte[] rewardTypes;
    static int[] rewardValues;
    static boolean rewardsDone;
    static boolean rivalFinished;
    static int rivalIndex;
    static boolean rivalSignal;
    static int roadAngle;
    static int[] roadColors;
    static int roadHalfWidth;
    static Image[][] roadImages;
    static short[][] roadShapes;
    static short[][] roadsideObjects;
    static byte[] roadsideTypes;
    static short[] roadsideX;
    static short[] roadsideY;
    static int[] route;
    static int[] routeBuf;
    static int routeBufSize;
    static int routeCostAcc;
    static int routeDist;
    static boolean routeFlag;
    static boolean[] routeFlags;
    static int routeNodeCount;
    static int routeOffset;
    static int routePos;
    static boolean routeReversed;
    static int routeSize;
    static short[][] routesFwd;
    static short[][] routesRev;
    static int rowOffset;
    static byte[] saveData;
    static int scaledFrameCount;
    static Image[][] scaledFrames;
    static int[][] scaledPalettes;
    static byte[][] scaledPixels;
    static Image[][] sceneryLeft;
    static Image[][] sceneryRight;
    static byte[] sceneryTypes;
    static int scorePenalty;
    static int scorePoints;
    static long scoreTimer;
    static int screenCenterX;
    static short[] scriptActionCounts;
    static short[][] scriptActions;
    static short[] scriptConditionCounts;
    static short[][] scriptConditions;
    static int scriptCount;
    static int[] scriptDisableCounts;
    static int[][] scriptDisables;
    static int[] scriptEnableCounts;
    static int[][] scriptEnables;
    static short[] scriptSpawnCounts;
    static short[][] scriptSpawns;
    static short[] scriptTextCounts;
    static short[][] scriptTexts;
    static short[] scriptTriggers;
    static int scrollState;
    static int sectionEntry;
    static boolean sectionPending;
    static int[] segDeltaDepth;
    static int[] segDeltaHeight;
    static int[] segDeltaX;
    static int[] segDepth;
    static int[] segHeight;
    static int[] segRow;
    static int[] segScale;
    static int[] segScreenWidth;
    static int[] segScreenX;
    static int[] segScreenY;
    static int[] segX;
    static short[][] segmentAngle;
    static short[] segmentCarCounts;
    static Car[][] segmentCars;
    static byte[] segmentCurve;
    static byte[] segmentCurves;
    static byte[] segmentFlags;
    static byte[] segmentHills;
    static boolean[][] segmentMarked;
    static byte[][] segmentSides;
    static byte[] segmentSlope;
    static int[] segmentStart;
    static byte[] segmentWidths;
    static int sequenceStep;
    static int settingsInfo;
    static boolean shakeActive;
    static boolean shakeLocked;
    static int shakePhase;
    static int shakeTime;
    static boolean shaking;
    static short[][] shapeData;
    static byte[] shapeFaceCounts;
    static int shopColumn;
    static boolean shopShift;
    static boolean showMenu;
    static int shownScore;
    static int[] sideObjectColor;
    static int[] sideObjectHeight;
    static int sideObjectOffset;
    static short[] sideObjectWidth;
    static byte[][] sideSignIds;
    static boolean signalActive;
    static boolean skipMission;
    static boolean skipObjective;
    static int skyColorA;
    static int skyColorB;
    static Image skyImage;
    static int skyLift;
    static int skyShift;
    static short[] skylineX;
    static short[] skylineY;
    static int slopeSum;
    static SpriteSheet softKeySprite;
    static boolean spawnBehind;
    static int spawnCount;
    static int spawnDelay;
    static boolean spawnEnabled;
    static int spawnLimit;
    static int spawnTimer;
    static int specialCount;
    static int speed;
    static int speedReward;
    static int splashId;
    static int[] spriteHeights;
    static int[] spriteOffsets;
    static boolean[] spriteRequested;
    static byte[] spriteTypes;
    static int stackDepth;
    static int stageCount2;
    static int[] stageCount3;
    static int stageScore;
    static short[] stageSounds;
    static long stageTime;
    static byte[] startSignIds;
    static short[] startTracks;
    static int[][] statTable;
    static int steerBias;
    static int[] stockLimits;
    static int[] stripColors;
    static int[] stripScaleX;
    static int[] stripScaleY;
    static int[] stripWidth;
    static int[] stripX;
    static int[] stripY;
    static int styleReward;
    static int targetFlag;
    static int targetMode;
    static boolean targetReached;
    static int targetState;
    static byte[] terrainFlags;
    static int textureSet;
    static int textureTarget;
    static int tileBankId;
    static byte[][] tileGrid;
    static Image tileImage;
    static Image[][] tileImages;
    static int tileUnit;
    static short[] tileWidths;
    static short[] tileX;
    static short[] tileY;
    static int timeLeft;
    static long timeMs;
    static int timeReward;
    static boolean timerBlink;
    static long timerLast;
    static int timerMode;
    static long timerNow;
    static boolean timerOn;
    static long timerPhase;
    static int titleColorIndex;
    static int titleFont;
    static Image titleImage;
    static long totalEarned;
    static long totalReward;
    static byte[] trackFlags;
    static boolean[] trackMirrored;
    static short[] trackMusic;
    static short[][] trackObjects;
    static int[] trackOffset;
    static byte[][] trackTiles;
    static byte[][] trackTilesMirror;
    static int trackTotal;
    static Car[] traffic;
    static int[] trafficCount;
    static boolean trafficEnabled;
    static int transitionHeight;
    static int travelled;
    static int turnDirection;
    static byte[] turnFwd;
    static byte[] turnRev;
    static boolean unhandledScene;
    static int[] unlockLevels;
    static int unlockMask;
    static boolean unlocked;
    static int unlockedBonuses;
    static int unlockedPaints;
    static int unlockedParts;
    static int unlockedTracks;
    static boolean upgradeMenuOpen;
    static int viewAngle;
    static int viewCos;
    static boolean viewShifted;
    static int viewSin;
    static int viewTarget;
    static byte[] visitedNodes;
    static byte[] visitedRoutes;
    static int wallColorA;
    static int wallColorB;
    static int wallHeight;
    static int wallTopColorA;
    static int wallTopColorB;
    static int wipeSpeed;
    static int wipeX;
    static int wrecks;

    static {
        int[] slotLabelIds = {30, 31, 32, 33};
        int[][] carTableExtras = {{7, 0, 0, 0, 0, 0}, {8, 0, 0, 0, 0, 0}};
        String[] compassLabels = {"N", "E", "S", "W"};
        int[] columnWidths = {7, 6, 6, 12, 9};
        int[] rowHeights = {9, 10, 9, 9, 9, 4, 4, 4};
    }

    /**
     * Draws part of an image after clipping it against the 176 by 206 screen in absolute
     * coordinates: the Graphics translation is added first and taken out again before the call. A
     * part cut off on the left or top moves srcX or srcY forward by the same amount. For example,
     * x = -10 with width 50 becomes srcX + 10 and width 40, drawn at screen x 0. Exceptions from
     * drawRegion are dropped.
     */
    public static void drawRegionClipped(Graphics graphics, Image image, int srcX, int srcY, int width,
            int height, int transform, int x, int y, int anchor) {
        int displayW = 176;
        int displayH = 206;
        int screenX = x + graphics.getTranslateX();
        int screenY = y + graphics.getTranslateY();
        // Only the right and bottom edges are tested here. A region lying entirely to the left or
        // above ends with a width or height of zero or less and is dropped further down.
        if (screenX >= displayW || screenY >= displayH) {
            return;
        }
        if (screenX < 0) {
            srcX -= screenX;
            width += screenX;
            screenX = 0;
        }
        if (screenY < 0) {
            srcY -= screenY;
            height += screenY;
            screenY = 0;
        }
        if (screenY + height > displayH) {
            height = displayH - screenY;
        }
        if (screenX + width > displayW) {
            width = displayW - screenX;
        }
        if (width <= 0 || height <= 0) {
            return;
        }
        int drawX = screenX - graphics.getTranslateX();
        int drawY = screenY - graphics.getTranslateY();
        try {
            graphics.drawRegion(image, srcX, srcY, width, height, transform, drawX, drawY, anchor);
        } catch (Exception ex) {
        }
    }

    /**
     * Same screen clipping as drawRegionClipped, but for a pixel array. A left cut adds the
     * skipped columns to offset, and a top cut adds whole rows. For example, y = -3 with
     * scanLength 40 adds 120 to offset and removes 3 rows.
     */
    public static void drawRgbClipped(Graphics graphics, int[] rgb, int offset, int scanLength, int x,
            int y, int width, int height, boolean processAlpha) {
        int displayW = 176;
        int displayH = 206;
        int screenX = x + graphics.getTranslateX();
        int screenY = y + graphics.getTranslateY();
        if (screenX >= displayW || screenY >= displayH) {
            return;
        }
        if (screenX < 0) {
            offset += -screenX;
            width += screenX;
            screenX = 0;
        }
        if (screenX + width > displayW) {
            width = displayW - screenX;
        }
        if (screenY < 0) {
            offset += -screenY * scanLength;
            height += screenY;
            screenY = 0;
        }
        if (screenY + height > displayH) {
            height = displayH - screenY;
        }
        if (width <= 0 || height <= 0) {
            return;
        }
        int drawX = screenX - graphics.getTranslateX();
        int drawY = screenY - graphics.getTranslateY();
        try {
            graphics.drawRGB(rgb, offset, scanLength, drawX, drawY, width, height, processAlpha);
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Vibrates for duration milliseconds, but only while the vibration option is on. Errors from
     * the display are ignored.
     */
    static void vibrate(int duration) {
        if (vibrateOn) {
            try {
                Display.getDisplay(GloftDRVR.instance).vibrate(duration);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Sets up 20 key slots, one per button id from keyToButton, and starts in state 1. prevState
     * is forced to -1 after setState because setState copies the old state into it.
     */
    GameState() {
        keyHeldTicks = new byte[20];
        keyState = new byte[20];
        setState(1);
        prevState = -1;
        nextState = -1;
        savedState = -1;
        stateFrame = 0;
        firstEntry = true;
    }

    /**
     * Called by the platform when the canvas leaves the screen; it pauses the frame logic and the
     * sound.
     */
    @Override
    public final void hideNotify() {
        pauseGame();
    }

    /**
     * Called by the platform when the canvas returns; it resets the frame timing and the key
     * state.
     */
    @Override
    public final void showNotify() {
        resumeGame();
    }

    /**
     * Stops frames from updating, forgets all keys and stops sound channel 0. It first records the
     * channel's sound id and loop count so that renderFrame can replay the sound later. If
     * stopping fails, the record is cleared so that no replay is tried.
     */
    private static void pauseGame() {
        paused = true;
        clearKeys();
        try {
            if (!Canvas3D.isSoundPlaying(0)) {
                return;
            }
            try {
                // Remember the playing sound so it can be restarted after the pause.
                if (Canvas3D.isSoundPlaying(0)) {
                    resumeSoundPending = true;
                    resumeSoundId = Canvas3D.currentSound[0];
                    resumeSoundLoops = Canvas3D.currentLoops[0];
                    Canvas3D.stopSound(0);
                }
            } catch (Exception ex) {
                resumeSoundPending = false;
                resumeSoundId = -1;
                resumeSoundLoops = -1;
                return;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Marks the next frame as a resume. firstEntry and forceRedraw make the current state redraw
     * fully, resumePending becomes justResumed in renderFrame, and lastFrameTime is reset so that
     * the pause does not count as frame time.
     */
    private static void resumeGame() {
        firstEntry = true;
        forceRedraw = true;
        resumePending = true;
        clearKeys();
        lastFrameTime = System.currentTimeMillis();
        frameStart = lastFrameTime;
        try {
            // Below state 55 the sound channel is resumed. From state 85 on it is halted, because
            // updateMenuState will move those states to the pause screen. States 55 to 84 leave
            // the channel as it is.
            if (state < 55) {
                Canvas3D.resumeSound(0);
            } else if (state >= 85) {
                if (Canvas3D.isSoundPlaying(0)) {
                    Canvas3D.haltSound(0);
                }
            }
        } catch (Exception ex) {
        }
        paused = false;
    }

    /**
     * A negative state ends the loop in run, which then calls destroyApp.
     */
    static void exitState() {
        state = -1;
    }

    /**
     * Frame loop: each pass paints synchronously through repaint and serviceRepaints, then yields
     * until 100 ms have passed since the frame began. While paused, nothing is painted and the
     * loop only rechecks the state.
     */
    @Override
    public final void run() {
        try {
            setCommandListener(null);
            setFullScreenMode(true);
            running = true;

            while (state >= 0) {
                long startFrame = System.currentTimeMillis();
                if (!paused) {
                    frameStart = System.currentTimeMillis();
                    repaint();
                    serviceRepaints();
                    while (System.currentTimeMillis() - frameStart < 100L) {
                        Thread.yield();
                    }
                    long stopFrame = System.currentTimeMillis();
                    long frameDuration = stopFrame - startFrame;
                    // A frame longer than two seconds outside states 12 and 50 is handled like a
                    // hide and show pair, so timers, keys and sound are reset the same way as
                    // after a real interruption.
                    if (frameDuration > 2000L && state != 12 && state != 50) {
                        System.out.println("lg interrupt frame");
                        hideNotify();
                        showNotify();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any exception ends the loop by making the state negative.
            state = -1;
        }
        GloftDRVR.instance.destroyApp(true);
    }

    /**
     * Each paint request runs exactly one game frame.
     */
    public final void paint(Graphics graphics) {
        renderFrame(graphics);
    }

    /**
     * Runs one frame: restores any sound saved by pauseGame, latches keys, computes frameMillis,
     * then offers the frame to each state handler in turn. needsRefresh is cleared before each
     * call, and a handler sets it only for states it does not know. As a result one handler runs
     * for each known state, and an unknown state passes through all of them.
     */
    private static void renderFrame(Graphics graphics) {
        if (!running) {
            return;
        }
        if (resumeSoundPending) {
            // The saved sound is replayed only outside states 55 to 58; inside them it is dropped.
            // It stays pending, and is tried again next frame, until Canvas3D reports it playing.
            if (!paused && (state < 55 || state > 58)) {
                try {
                    Canvas3D.playSound(resumeSoundId, 0, resumeSoundLoops);
                    if (Canvas3D.isSoundPlaying(0)) {
                        resumeSoundPending = false;
                        resumeSoundId = -1;
                        resumeSoundLoops = -1;
                    }
                } catch (Exception ex) {
                }
            } else {
                resumeSoundPending = false;
                resumeSoundId = -1;
                resumeSoundLoops = -1;
            }
        }
        // Keys are latched even while paused, so releases made during the pause are used up rather
        // than acted on later.
        latchKeys();
        if (paused) {
            return;
        }
        // The resume flag lasts exactly one frame: it is read into justResumed here and cleared.
        justResumed = resumePending;
        resumePending = false;
        frameNow = System.currentTimeMillis();
        frameMillis = (int) (frameNow - lastFrameTime);
        lastFrameTime = frameNow;
        // Clamp example: a 500 ms hitch counts as 204 ms, so frameDelta is at most (204 << 12) /
        // 1000 = 835.
        if (frameMillis > 204) {
            frameMillis = 204;
        }
        totalTime += (long) frameMillis;
        frameCount++;
        try {
            GameState.graphics = graphics;
            needsRefresh = false;
            // Each handler sets needsRefresh when it does not own the current state.
            updateMenuState();
            if (needsRefresh) {
                needsRefresh = false;
                updateSubState();
            }
            if (needsRefresh) {
                needsRefresh = false;
                ActorAi.updateState();
            }
            if (needsRefresh) {
                needsRefresh = false;
                Car.runMenu();
            }
            if (needsRefresh) {
                needsRefresh = false;
                Car.runRaceMenu();
            }
            if (needsRefresh) {
                needsRefresh = false;
                GameScene.drawMenu2();
            }
            if (needsRefresh) {
                needsRefresh = false;
                updateDialogState();
            }
            if (needsRefresh) {
                needsRefresh = false;
                SceneRenderer.tick();
            }
        } catch (Exception ex) {
            // Any exception in a handler ends the game.
            state = -1;
        }
        System.currentTimeMillis();
        // Collects garbage when less than 20000 bytes are free.
        if (Runtime.getRuntime().freeMemory() < 20000L) {
            System.gc();
        }
        // Records whether setState ran during this frame, for the handlers of the next frame.
        stateWasChanged = stateChangePending;
        stateChangePending = false;
    }

    /**
     * True while the button is physically down, from keyPressed until keyReleased, whatever the
     * per-frame latching shows.
     */
    static boolean isKeyHeld(int k1) {
        if ((1 << k1 & keyBits) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Records a press of the mapped button. A repeated press of a button already down is ignored.
     * Otherwise every other button still down is negated, so the next latch reports it as
     * released; only one button is treated as held at a time.
     */
    protected final void keyPressed(int k1) {
        byte playerId = keyToButton(k1);
        keyBits |= 1 << playerId;
        if (keyState[playerId] > 0) {
            return;
        }
        for (int l1 = 0; l1 < 20; l1++) {
            if (keyState[l1] > 0 && playerId != l1) {
                keyState[l1] *= -1;
            }
        }
        keyState[playerId] = 1;
    }

    /**
     * Repeat events are ignored; held time comes from latchKeys counting frames.
     */
    protected final void keyRepeated(int k1) {
    }

    /**
     * Clears the held bit and negates a positive count, so that latchKeys reports one release
     * event. A button that is already released, or was pre-empted by another press, is left alone.
     */
    protected final void keyReleased(int k1) {
        byte b1 = keyToButton(k1);
        keyBits &= ~(1 << b1);
        if (keyState[b1] > 0) {
            keyState[b1] *= -1;
        }
    }

    /**
     * Maps a key code to a button id from 0 to 19. It checks the direction and fire constants
     * first, then the number, star and pound keys, then the device game actions through the main
     * canvas, and finally two negative soft-key codes. Unknown keys return 0, which hasNewKeyPress
     * skips.
     */
    private static byte keyToButton(int k1) {
        if (k1 == Canvas.UP)
            return 1;
        if (k1 == Canvas.DOWN)
            return 2;
        if (k1 == Canvas.LEFT)
            return 3;
        if (k1 == Canvas.RIGHT)
            return 4;
        if (k1 == Canvas.FIRE)
            return 5;
        if (k1 == Canvas.KEY_POUND)
            return 17;
        if (k1 == Canvas.KEY_STAR)
            return 16;
        if (k1 == Canvas.KEY_NUM0)
            return 6;
        if (k1 == Canvas.KEY_NUM1)
            return 7;
        if (k1 == Canvas.KEY_NUM2)
            return 8;
        if (k1 == Canvas.KEY_NUM3)
            return 9;
        if (k1 == Canvas.KEY_NUM4)
            return 10;
        if (k1 == Canvas.KEY_NUM5)
            return 11;
        if (k1 == Canvas.KEY_NUM6)
            return 12;
        if (k1 == Canvas.KEY_NUM7)
            return 13;
        if (k1 == Canvas.KEY_NUM8)
            return 14;
        if (k1 == Canvas.KEY_NUM9)
            return 15;
        try {
            int gameAction = ((Canvas) GloftDRVR.canvas).getGameAction(k1);
            if (gameAction == 1)
                return 1;
            if (gameAction == 2)
                return 3;
            if (gameAction == 5)
                return 4;
            if (gameAction == 6)
                return 2;
            if (gameAction == 8)
                return 5;
        } catch (Exception ignored) {
        }

        // Soft keys
        if (k1 == -202)
            return 18;
        if (k1 == -203)
            return 19;
        return 0;
    }

    // Copies the key states for this frame; negative values mark a release.
    private static void latchKeys() {
        // Each button moves one step per frame: a negative slot is shown once and then cleared to
        // 0, and a held slot counts up to 126. Soft keys 18 and 19 are negated right after their
        // first latch, so they report an event on the frame after the press without waiting for
        // release. Example for fire: a press stores 1; the next latch shows 1 and stores 2; the
        // release stores -2; the following latch shows -2 and stores 0.
        for (int k1 = 0; k1 < 20; k1++) {
            keyHeldTicks[k1] = keyState[k1];
            if (keyState[k1] == 0) {
                continue;
            }
            if (keyState[k1] < 0) {
                keyState[k1] = 0;
            } else if (keyState[k1] < 126) {
                keyState[k1]++;
                if (k1 >= 18) {
                    keyState[k1] *= -1;
                }
            }
        }
    }

    /**
     * Forgets every button, including the held bits, so that no stale release fires after a state
     * change or a pause.
     */
    static void clearKeys() {
        for (int i1 = 0; i1 < 20; i1++) {
            keyHeldTicks[i1] = 0;
            keyState[i1] = 0;
        }
        keyBits = 0;
    }

    /**
     * True when any button other than id 0 reported a release this frame. Id 0 collects unmapped
     * keys and is ignored.
     */
    private static boolean hasNewKeyPress() {
        for (int k1 = 1; k1 < 20; k1++) {
            if (keyHeldTicks[k1] < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Switches the state and resets the per-state counters; stateChangePending announces the
     * change. Entering state 85 with music on first reloads the default music track and starts it.
     */
    static void setState(int newState) {
        if (newState == 85 && musicOn) {
            resetMusic();
            playMusic();
        }
        prevState = state;
        state = newState;
        stateFrame = 0;
        firstEntry = true;
        stateChangePending = true;
    }

    /**
     * Enters state k1 and stores i2 as the state to continue to. setState does not touch
     * nextState, so setting it afterwards keeps it.
     */
    static void setStateWithArg(int k1, int i2) {
        setState(k1);
        nextState = i2;
    }

    private static void restoreState() {
        setState(nextState);
    }

    static void revertState() {
        setState(prevState);
    }

    /**
     * One-time setup run from state 1. It allocates the sprite and font slots, shares a 2500-int
     * scratch buffer with SpriteSheet, sets up the menu arrays and sound channels, and sets the default
     * options of music off and vibration on.
     */
    private static void initGame() throws Exception {
        Car.trackTable = null;
        trackReady = false;
        clearMessage();
        raceIndex = 0;
        loading = false;
        spriteSlots = new SpriteSheet[21];
        fonts = new SpriteSheet[2];
        scufferPairs = new int[2500];
        SpriteSheet.scratchPixels = scufferPairs;
        selectionBytes = new byte[6];
        initMenus();
        trackSlot = -1;
        Canvas3D.initSounds(4, 100);
        stopSoundOnSelect = false;
        musicOn = false;
        vibrateOn = true;
        SpriteSheet.resetProgress();
    }

    // Writes the digits of value (with optional suffix text) right-aligned into numberBuffer.
    private static void formatNumber(int value, int suffixId, int decimals) {
        int digits = 0;
        boolean negative = false;
        if (value < 0) {
            value = -value;
            negative = true;
        }
        int pos = numberBuffer.length - 1;
        // A suffix text is copied to the end of the buffer with a space in front of it, and the
        // digits are then written leftwards from just before that space.
        if (suffixId >= 0) {
            byte[] suffix = Canvas3D.getText(suffixId);
            int length = suffix.length;
            int start = pos - length;
            System.arraycopy(suffix, 0, numberBuffer, start + 1, length);
            pos = start - 1;
            numberBuffer[start] = 32;
        }
        // Digits are written from the least significant one leftwards. A point is inserted once
        // decimals digits have been written, and for suffix ids 65 and 83 a space separates each
        // group of three. Example: 12345 with no suffix and decimals 2 gives 5, 4, point, 3, 2, 1,
        // which reads as 123.45. The point is only written when the value has at least decimals
        // digits, so 5 with decimals 2 gives just 5.
        do {
            digits++;
            numberBuffer[pos--] = (byte) (value % 10 + 48);
            value /= 10;
            if (decimals == digits) {
                numberBuffer[pos--] = 46;
            }
            if (value > 0 && (suffixId == 65 || suffixId == 83) && digits % 3 == 0) {
                numberBuffer[pos--] = 32;
            }
        } while (pos >= 0 && value > 0);
        // The minus sign is only written if room is left in the 30-byte buffer.
        if (negative && pos >= 0) {
            numberBuffer[pos--] = 45;
        }
        // numberStart to numberEnd is the slice to draw. The buffer is shared, so the result is
        // only valid until the next call.
        numberStart = pos + 1;
        numberEnd = numberBuffer.length;
    }

    /**
     * Formats value with formatNumber and draws only the used slice of numberBuffer by setting
     * SpriteSheet's text range around the call. The range is then reset to -1 so that later text draws
     * use whole arrays. Returns the drawn width from SpriteSheet.textMaxWidth.
     */
    static final int drawNumber(int value, int suffixId, int decimals, int font, int x, int y, int anchor) {
        formatNumber(value, suffixId, decimals);
        SpriteSheet.clipStart = numberStart;
        SpriteSheet.clipEnd = numberEnd;
        drawText(numberBuffer, font, x, y, anchor);
        SpriteSheet.clipStart = -1;
        SpriteSheet.clipEnd = -1;
        return SpriteSheet.textMaxWidth;
    }

    // Returns the position where the line starting at start has to break to fit maxWidth.
    private static int findLineBreak(byte[] text, int font, int start, int maxWidth) {
        // Scans word by word from start. Each word is measured when the space after it is reached
        // and added to width, and each space between words adds the font's space width from
        // metrics[3]. breakPos holds the last space that still fit, and the scan returns it once
        // width reaches maxWidth. A first word that is wider than maxWidth on its own returns the
        // space after it, so that word overflows its line. A newline or the end of the text stops
        // the scan and is returned when everything fits.
        int pos = start;
        int length = text.length;
        boolean inWord = true;
        boolean hasBreak = false;
        int width = 0;
        int breakPos = pos;
        int wordStart = pos;
        while (true) {
            if (width >= maxWidth && !hasBreak) {
                return breakPos;
            }
            if (pos == length || text[pos] == 10) {
                break;
            }
            if (inWord) {
                if (text[pos] == 32) {
                    fonts[font].measureText(text, wordStart, pos);
                    if ((width += SpriteSheet.textMaxWidth) >= maxWidth) {
                        if (hasBreak) {
                            return breakPos;
                        }
                        return pos;
                    }
                    breakPos = pos;
                    inWord = false;
                    hasBreak = true;
                    continue;
                }
                pos++;
                continue;
            }
            if (text[pos] == 32) {
                width += fonts[font].textMetrics[3];
                pos++;
                continue;
            }
            wordStart = pos;
            inWord = true;
        }
        if (inWord) {
            fonts[font].measureText(text, wordStart, pos);
            width += SpriteSheet.textMaxWidth;
        }
        if (width < maxWidth || !hasBreak) {
            return pos;
        }
        return breakPos;
    }

    /**
     * Counts lines as the newline bytes plus one, so an empty array counts as one line.
     */
    static int countLines(byte[] text) {
        int lines = 1;
        for (int k = 0; k < text.length; k++) {
            if (text[k] == 10) {
                lines++;
            }
        }
        return lines;
    }

    /**
     * Returns the width of line number line, counting from 0, by measuring from the line's start
     * through each following byte. The last measurement, through the byte before the next newline
     * or the end, is left in SpriteSheet.textMaxWidth. If line is past the last newline, nothing is measured, and
     * whatever width the previous measurement left is returned.
     */
    static int lineWidth(byte[] text, int font, int line) {
        int start = text.length;
        int count = 0;
        if (line > 0) {
            for (int k = 0; k < text.length; k++) {
                if (text[k] == 10 && ++count == line && k < text.length - 1) {
                    start = k + 1;
                    break;
                }
            }
        } else {
            start = 0;
        }
        for (int k = start; k < text.length && text[k] != 10; k++) {
            fonts[font].measureText(text, start, k + 1);
        }
        return SpriteSheet.textMaxWidth;
    }

    /**
     * Returns a copy of text in which each chosen break space is replaced by a newline; text
     * itself is not changed, and break positions are always found in the original. Example: with a
     * 40 px limit and words 30 px wide, the space after the first word becomes a newline and the
     * scan resumes just after it.
     */
    static final byte[] wrapText(byte[] text, int font, int maxWidth) {
        int pos = 0;
        int length = text.length;
        byte[] wrapped = new byte[length];
        System.arraycopy(text, 0, wrapped, 0, length);
        int breakPos;
        for (; pos < length; pos = breakPos + 1) {
            if ((breakPos = findLineBreak(text, font, pos, maxWidth)) < length) {
                wrapped[breakPos] = 10;
            }
        }
        return wrapped;
    }

    /**
     * Draws a text centred on x, with one arrow frame 15 px beyond each end of its first line, so
     * the arrows follow the measured width.
     */
    static final void drawTextWithArrows(int textId, int font, int x, int y, int anchor, Graphics graphics,
            SpriteSheet arrows, int frame, int arrowY) {
        int halfWidth = lineWidth(Canvas3D.getText(textId), font, 0) >> 1;
        arrows.drawFrame(graphics, frame, x - halfWidth - 15, arrowY, 0);
        arrows.drawFrame(graphics, frame, x + halfWidth + 15, arrowY, 0);
        drawText(Canvas3D.getText(textId), font, x, y, anchor);
    }

    static final void drawTextId(int textId, int font, int x, int y, int anchor) {
        drawText(Canvas3D.getText(textId), font, x, y, anchor);
    }

    static final void drawLabel(String text, int font, int x, int y, int anchor) {
        drawText(text.getBytes(), font, x, y, anchor);
    }

    /**
     * All text drawing goes through the font sprites and the shared graphics field; font indexes 0
     * and 1 are the two loaded fonts.
     */
    static final void drawText(byte[] text, int font, int x, int y, int anchor) {
        fonts[font].drawText(graphics, text, x, y, anchor);
    }

    static final void drawTextBlock(byte[] text, int font, int x, int y, int anchor) {
        fonts[font].drawTextLines(graphics, text, x, y, anchor);
    }

    /**
     * Returns a new array holding first followed by second.
     */
    static byte[] concat(byte[] first, byte[] second) {
        byte[] joined = new byte[first.length + second.length];
        System.arraycopy(first, 0, joined, 0, first.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }

    /**
     * Reads six bytes from the first record of the game's record store, creating the store if it
     * does not exist. If the record starts with the byte value 33, bytes 8 to 13 are returned;
     * otherwise the six bytes stay zero. Any failure, including an empty store, returns null.
     */
    static byte[] readSaveHeader() {
        byte[] header = new byte[6];
        RecordEnumeration enumeration = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("Driver", true);
            enumeration = store.enumerateRecords(null, null, false);
            int nextRecordId = enumeration.nextRecordId();
            byte[] record = store.getRecord(nextRecordId);
            if (record[0] == 33) {
                header[0] = record[8];
                header[1] = record[9];
                header[2] = record[10];
                header[3] = record[11];
                header[4] = record[12];
                header[5] = record[13];
            }
        } catch (Exception ex) {
            if (enumeration != null) {
                enumeration.destroy();
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException closeEx) {
                }
            }
            return null;
        }
        if (enumeration != null) {
            enumeration.destroy();
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException ex) {
            }
        }
        System.gc();
        return header;
    }

    // Reads a car description from the "/1" resource pack; speeds are converted from km/h to m/s.
    static final int assignModel(int id, Car car) {
        // Returns the first byte of the entry, or -1 if reading fails. On a failure part way
        // through, the car keeps whatever fields were already set.
        int result = -1;
        try {
            // Only the low seven bits select the entry, so ids 5 and 133 read the same data.
            int index = id & 0x7f;
            Canvas3D.openPack("/1");
            Canvas3D.openEntry(index);
            // A car in a slot other than 0 is reset before its fields are reloaded.
            if (car.kind != 0) {
                ActorAi.spawnActorAt(car, 0, 0, 0, 0, 0);
            }
            result = Canvas3D.readByte();
            Canvas3D.readByte();
            // Mass is stored as a 4.12 fixed-point value, so a stored 1200 becomes 1200 << 12.
            car.mass = Canvas3D.readShort() << 12;
            car.power = Canvas3D.convert(Canvas3D.readShort(), 8);
            for (int gear = 0; gear < 5; gear++) {
                int speed = Canvas3D.readShort();
                // Gear 0 is stored positive and negated here, which gives it a negative top speed.
                // Example: a stored 36 becomes (36 << 12) * 10 / 36 = 40960, which is 10.0 in
                // 4.12.
                if (gear == 0) {
                    speed = -speed;
                }
                car.gearSpeeds[gear] = (speed << 12) * 10 / 36;
            }
            int shiftCount = Canvas3D.readByte();
            // Entry 0 is a fixed 0. It is followed by the stored shift points, converted the same
            // way as the gear speeds.
            car.shiftSpeeds = new short[shiftCount + 1];
            car.shiftSpeeds[0] = 0;
            for (int k = 0; k < shiftCount; k++) {
                int speed = Canvas3D.readShort();
                car.shiftSpeeds[k + 1] = (short) ((speed << 12) * 10 / 36);
            }
            car.stats = new short[31];
            int value = Canvas3D.readByte();
            // Stored in hundredths: a byte of 50 becomes (500 << 12) / 1000 = 2048, which is 0.5
            // in 4.12.
            car.stats[0] = (short) ((value * 10 << 12) / 1000);
            value = Canvas3D.readByte();
            car.stats[1] = (short) ((value * 10 << 12) / 1000);
            car.stats[2] = (short) (Canvas3D.readByte() * 100);
            car.stats[3] = (short) Canvas3D.readByte();
            car.stats[14] = (short) Canvas3D.readByte();
            car.stats[30] = (short) Canvas3D.readByte();
            car.stats[4] = (short) Canvas3D.readByte();
            car.stats[5] = (short) Canvas3D.readByte();
            car.stats[6] = (short) Canvas3D.readByte();
            car.stats[7] = (short) Canvas3D.readByte();
            car.stats[8] = (short) Canvas3D.readByte();
            car.stats[9] = (short) Canvas3D.readByte();
            car.stats[10] = (short) Canvas3D.readByte();
            value = Canvas3D.readByte();
            car.stats[11] = (short) (value * 10);
            // Only slot 0 keeps the eleven gear tables, three bytes per entry, in the shared
            // Car.gearTables. Other slots skip the same bytes, so the fields that follow are read
            // from the right place.
            if (car.kind == 0) {
                Car.gearTables = new byte[11][];
                for (int k = 0; k < 11; k++) {
                    int count = Canvas3D.readByte();
                    Car.gearTables[k] = new byte[count * 3];
                    if (count > 0) {
                        Canvas3D.readBytes(Car.gearTables[k], 0, count * 3);
                    }
                }
            } else {
                for (int k = 0; k < 11; k++) {
                    Canvas3D.skip(Canvas3D.readByte() * 3);
                }
            }
            // Extra entries are counted, but their bytes are read and discarded.
            car.extraCount = (byte) Canvas3D.readByte();
            for (int k = 0; k < car.extraCount; k++) {
                Canvas3D.readByte();
            }
            car.stats[16] = (short) Canvas3D.readShort();
            car.stats[17] = (short) Canvas3D.readShort();
            car.stats[18] = (short) Canvas3D.readShort();
            car.stats[19] = (short) Canvas3D.readShort();
            car.stats[20] = (short) Canvas3D.readShort();
            car.stats[21] = (short) Canvas3D.readShort();
            car.stats[22] = (short) Canvas3D.readShort();
            car.stats[23] = (short) Canvas3D.readShort();
            car.stats[24] = (short) Canvas3D.readShort();
            car.stats[25] = (short) Canvas3D.readShort();
            car.stats[26] = (short) Canvas3D.readShort();
            car.stats[27] = (short) Canvas3D.readShort();
            car.stats[28] = (short) Canvas3D.readShort();
            car.stats[29] = (short) Canvas3D.readShort();
            // Slot 0 also takes its paint from carPaints at the entry index.
            if (car.kind == 0) {
                car.setPaint(carPaints[index]);
            }
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Builds per-font metrics and a reverse character map from entries 4 and 5 of the open pack,
     * which state 2 has opened as /1 at this step. fontCharMaps[font][b] stores the position of
     * byte b in the font's character list from Canvas3D.getText(0), and bytes missing from the
     * list map to 0. Errors end the load quietly and leave any later font unset.
     */
    private static void loadFontTables() {
        fontCharMaps = new byte[2][];
        byte[][] charLists = new byte[2][];
        fontMetrics = new short[2][4];
        try {
            for (int font = 0; font < 2; font++) {
                Canvas3D.openEntry(4 + font);
                Canvas3D.readShort();
                Canvas3D.readShort();
                for (int k = 0; k < 4; k++) {
                    fontMetrics[font][k] = (short) Canvas3D.readShort();
                }
                charLists[font] = Canvas3D.getText(0);
                fontCharMaps[font] = new byte[256];
                for (int k = 0; k < charLists[font].length; k++) {
                    fontCharMaps[font][charLists[font][k] & 0xff] = (byte) k;
                }
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Loads a font image and attaches the tables built by loadFontTables, which must have run
     * first. The font refers to the same arrays, not copies.
     */
    static void loadFont(int resource, int font) throws Exception {
        fonts[font] = new SpriteSheet();
        fonts[font].load(Canvas3D.getData(resource), 0, 0, -1);
        fonts[font].charWidths = fontCharMaps[font];
        fonts[font].textMetrics = fontMetrics[font];
    }

    /**
     * Marks achievement id and increases the count. achievements must have been allocated before
     * this is called.
     */
    static void unlockAchievement(int id) {
        achievementCount++;
        achievements[id] = true;
    }

    /**
     * Loads sprite sheet id through GameScene into the shared spriteSlots table.
     */
    static void loadSprite(int id, boolean flag) throws Exception {
        spriteSlots[id] = GameScene.loadSprite(id, flag, 0, -1);
    }

    /**
     * Replaces the loaded music, but only while music is on. An id of -1 selects track 1; the
     * previous track is unloaded, and the new one is loaded from pack /5, which is then closed
     * again. Loading errors are ignored, and currentMusic keeps the new id.
     */
    static void prepareOverlay(int music) {
        if (!musicOn) {
            return;
        }
        int previous = currentMusic;
        try {
            currentMusic = music == -1 ? 1 : music;
            Canvas3D.unloadSound(previous);
            Canvas3D.openPack("/5");
            Canvas3D.loadSound(currentMusic);
            Canvas3D.closePack();
            SpriteSheet.showProgress();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private static void resetMusic() {
        prepareOverlay(-1);
    }

    /**
     * Starts currentMusic on channel 0 with a loop argument of 1 while music is on. Errors are
     * ignored.
     */
    static void playMusic() {
        if (!musicOn) {
            return;
        }
        try {
            if (state == 85) {
                Canvas3D.playSound(currentMusic, 0, 1);
                return;
            }
            Canvas3D.playSound(currentMusic, 0, 1);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Starts a screen shake and a vibration if vibration is on. A running shake is only replaced
     * by one of equal or greater strength.
     */
    static void startShake(int duration, int amplitudeX, int amplitudeY, int strength) {
        if (vibrateOn && (shakeRemaining <= 0 || shakeStrength <= strength)) {
            shakeDuration = duration;
            shakeAmplitudeX = amplitudeX;
            shakeAmplitudeY = amplitudeY;
            shakeStrength = strength;
            shakeSign = 1;
            shakeRemaining = duration;
            vibrate(duration);
        }
    }

    static void stopShake() {
        shakeRemaining = 0;
        translate(0, 0);
    }

    /**
     * Moves the view by a decaying, alternating offset each frame. scale is the fraction of the
     * duration still left, times strength, in 4.12, and the sign flips on every call. Example:
     * duration 400 with 200 left and strength 2 gives (200 * 2 << 12) / 400 = 4096, the full
     * amplitude, first positive and then negative. The view returns to 0, 0 when the time runs
     * out, and nothing moves while loading.
     */
    static void updateShake(int elapsed) throws Exception {
        if (loading) {
            return;
        }
        if (shakeRemaining > 0) {
            int scale = (shakeRemaining * shakeStrength << 12) / shakeDuration;
            translate((shakeAmplitudeX * scale >> 12) * shakeSign, (shakeAmplitudeY * scale >> 12) * shakeSign);
            shakeSign = -shakeSign;
            shakeRemaining -= elapsed;
            if (shakeRemaining <= 0) {
                translate(0, 0);
                return;
            }
        }
    }

    /**
     * Keeps the absolute shake offset in translateX and translateY and applies only the difference
     * to graphics, so repeated calls do not add up.
     */
    static void translate(int x, int y) {
        graphics.translate(x - translateX, y - translateY);
        translateX = x;
        translateY = y;
    }

    /**
     * Limits drawing to the 176 by 132 band that starts at y 54.
     */
    static void clipGameView() {
        setClip(0, 54, 176, 132);
    }

    /**
     * Sets a clip in screen coordinates by taking out the current shake offset.
     */
    static void setClip(int x, int y, int width, int height) {
        graphics.setClip(x - translateX, y - translateY, width, height);
    }

    static void clipRect(int x, int y, int width, int height) {
        graphics.clipRect(x - translateX, y - translateY, width, height);
    }

    /**
     * Draws a 9 by 10 numbered badge around x, y. Slots below 6 use the first colour and the
     * others the second, and the label is slot % 6 + 1, or X for -1. Example: slot 7 shows 2 in
     * the second colour.
     */
    static final void drawMarker(int x, int y, int slot) {
        graphics.setColor(slot < 6 ? -246196 : -16474584);
        graphics.fillRect(x - 5, y - 5, 9, 10);
        graphics.setColor(-1);
        graphics.drawRect(x - 5, y - 5, 9, 10);
        String label = slot == -1 ? "X" : "" + (slot % 6 + 1);
        drawText(label.getBytes(), 1, x, y, 3);
    }

    // Formats value with a space between groups of three digits.
    static String formatMoney(int value) {
        String text = "";
        // Lower groups are padded with zeros to three digits only when a higher group exists.
        // Example: 1005007 gives 1, then 005, then 007, which reads as 1 005 007, while 7 gives
        // just 7.
        if (value >= 1000000) {
            text = text + value / 1000000 + " ";
        }
        if (value >= 1000) {
            int thousands = value % 1000000 / 1000;
            if (value >= 1000000) {
                if (thousands < 10) {
                    text = text + "00";
                } else if (thousands < 100 && thousands >= 10) {
                    text = text + "0";
                }
            }
            text = text + thousands + " ";
        }
        int units = value % 1000;
        if (value >= 1000) {
            if (units < 10) {
                text = text + "00";
            } else if (units < 100 && units >= 10) {
                text = text + "0";
            }
        }
        return text + units;
    }

    /**
     * Draws the briefing panel for the opening height in stateFrame. Below 15 it draws one HUD
     * frame, from 15 to 30 a bare title band, and from 31 on a panel stateFrame pixels tall. With
     * showProgress, one icon per race of the cup is drawn right-aligned 10 px apart: icon 59 + k
     * for races before stageIndex and 55 + k for the rest. The prompt (frame 6, or 7 for
     * showBack) appears only at height 93, with showBack or while more pages of the track follow.
     */
    static void drawDialogFrame(boolean showProgress, boolean showBack) {
        SpriteSheet sprite;
        int frame;
        int x;
        int y;
        if (stateFrame < 15) {
            sprite = Car.hudSprite;
            frame = 54;
            x = 88;
            y = 56;
        } else {
            if (stateFrame < 31) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 56, 176, 14);
                return;
            }
            graphics.setColor(4209735);
            graphics.fillRect(0, 56, 176, stateFrame);
            graphics.setColor(16560708);
            graphics.drawLine(0, 56 + stateFrame, 176, 56 + stateFrame);
            graphics.setColor(16750689);
            graphics.fillRect(0, 56, 176, 14);
            graphics.setColor(2105376);
            graphics.fillRect(0, 70, 176, 4);
            graphics.setColor(16560708);
            graphics.drawLine(0, 56, 176, 56);
            graphics.drawLine(0, 70, 176, 70);
            if (showProgress) {
                for (int k = 0; k < stageCounts[stageGroup]; k++) {
                    GameScene.drawNumberBox((k < stageIndex ? 59 : 55) + k, 176 - (stageCounts[stageGroup] - k) * 10, 57);
                }
            }
            if (stateFrame < 93 || (!showProgress
                    || dialogPage >= missionTextCounts[missionIds[stageGroup][stageIndex]] - 1) && !showBack) {
                return;
            }
            sprite = smallFont;
            frame = showBack ? 7 : 6;
            x = 161;
            y = 139;
        }
        sprite.drawFrame(graphics, frame, x, y, 0);
    }

    /**
     * Draws frames 1, 4 and 2 of Car.hudSprite at x 88, in that order.
     */
    static void drawHudFrame() {
        drawHudParts();
    }

    private static void drawHudParts() {
        Car.hudSprite.drawFrame(graphics, 1, 88, 0, 0);
        Car.hudSprite.drawFrame(graphics, 4, 88, 0, 0);
        Car.hudSprite.drawFrame(graphics, 2, 88, 0, 0);
    }

    static void drawPlayerCar() {
        GameScene.drawSprite(player);
    }

    /**
     * For a track with a medal time above 0, sets medal from timerValue: under 30000 gives -1, under
     * 60000 gives 1, and anything longer gives 2. A track without one gives -1.
     */
    static void updateDifficulty() {
        medal = trackMedalTimes[currentTrack] > 0 ? (timerValue < 30000L ? -1 : (timerValue < 60000L ? 1 : 2)) : -1;
    }

    private static void copyInts(int[] source, int[] target, int sourceOffset, int targetOffset, int count) {
        for (int k = 0; k < count; k++) {
            target[targetOffset + k] = source[sourceOffset + k];
        }
    }

    static void copyShorts(short[] source, short[] target, int sourceOffset, int targetOffset, int count) {
        for (int k = 0; k < count; k++) {
            target[targetOffset + k] = source[sourceOffset + k];
        }
    }

    // Clips a triangle against the near plane (depth 256), projects it and fills it.
    // Values are fixed-point with 12 fractional bits; triangle[9] is the colour, triangle[10] the flags.
    static void drawTriangle(int[] tri, boolean clip) {
        // Vertex k is read as x = tri[3k], z = tri[3k + 1] and y = tri[3k + 2], so the depth z is
        // the middle value of each vertex.
        int x1 = tri[0];
        int x2 = tri[3];
        int x3 = tri[6];
        int z1 = tri[1];
        int z2 = tri[4];
        int z3 = tri[7];
        int y1 = tri[2];
        int y2 = tri[5];
        int y3 = tri[8];
        // When clip is set, the triangle is dropped if all its vertices are beyond 6144, all are
        // at or before the plane at 256, or all are beyond the nearer limit set by flag 0x80
        // (3072) or flag 0x100 (4608). The flags come from the shared triangle array, not from
        // tri.
        if (clip) {
            if (z1 > 6144 && z2 > 6144 && z3 > 6144 || z1 <= 256 && z2 <= 256 && z3 <= 256
                    || (triangle[10] & 0x80) != 0 && z1 > 3072 && z2 > 3072 && z3 > 3072
                    || (triangle[10] & 0x100) != 0 && z1 > 4608 && z2 > 4608 && z3 > 4608) {
                return;
            }
            // Two vertices before the plane: both slide along their edges towards the third vertex
            // until z is 256, so the result is still one triangle. Each new coordinate is the
            // third vertex plus the slope times (256 - z3), with the slope in 4.12. Example: from
            // x 0, z 0 towards x 4096, z 8192 the slope is 2048 and clipDepth is -7936, so x
            // becomes 4096 + (2048 * -7936 >> 12) = 128.
            if (z1 < 256 && z2 < 256) {
                deltaX1 = x1 - x3;
                deltaX2 = x2 - x3;
                deltaZ1 = z1 - z3;
                deltaZ2 = z2 - z3;
                deltaY1 = y1 - y3;
                deltaY2 = y2 - y3;
                clipDepth = 256 - z3;
                x1 = x3 + ((deltaX1 << 12) / deltaZ1 * clipDepth >> 12);
                x2 = x3 + ((deltaX2 << 12) / deltaZ2 * clipDepth >> 12);
                y1 = y3 + ((deltaY1 << 12) / deltaZ1 * clipDepth >> 12);
                y2 = y3 + ((deltaY2 << 12) / deltaZ2 * clipDepth >> 12);
                z1 = 256;
                z2 = 256;
            } else if (z2 < 256 && z3 < 256) {
                deltaX1 = x2 - x1;
                deltaX2 = x3 - x1;
                deltaZ1 = z2 - z1;
                deltaZ2 = z3 - z1;
                deltaY1 = y2 - y1;
                deltaY2 = y3 - y1;
                clipDepth = 256 - z1;
                x2 = x1 + ((deltaX1 << 12) / deltaZ1 * clipDepth >> 12);
                x3 = x1 + ((deltaX2 << 12) / deltaZ2 * clipDepth >> 12);
                y2 = y1 + ((deltaY1 << 12) / deltaZ1 * clipDepth >> 12);
                y3 = y1 + ((deltaY2 << 12) / deltaZ2 * clipDepth >> 12);
                z2 = 256;
                z3 = 256;
            } else if (z1 < 256 && z3 < 256) {
                deltaX1 = x1 - x2;
                deltaX2 = x3 - x2;
                deltaZ1 = z1 - z2;
                deltaZ2 = z3 - z2;
                deltaY1 = y1 - y2;
                deltaY2 = y3 - y2;
                clipDepth = 256 - z2;
                x1 = x2 + ((deltaX1 << 12) / deltaZ1 * clipDepth >> 12);
                x3 = x2 + ((deltaX2 << 12) / deltaZ2 * clipDepth >> 12);
                y1 = y2 + ((deltaY1 << 12) / deltaZ1 * clipDepth >> 12);
                y3 = y2 + ((deltaY2 << 12) / deltaZ2 * clipDepth >> 12);
                z1 = 256;
                z3 = 256;
            } else if (z1 < 256) {
                deltaX1 = x2 - x1;
                deltaX2 = x3 - x1;
                deltaZ1 = z2 - z1;
                deltaZ2 = z3 - z1;
                deltaY1 = y2 - y1;
                deltaY2 = y3 - y1;
                clipDepth = 256 - z1;
                splitTriangle[0] = x1 + ((deltaX1 << 12) / deltaZ1 * clipDepth >> 12);
                splitTriangle[3] = x1 + ((deltaX2 << 12) / deltaZ2 * clipDepth >> 12);
                splitTriangle[6] = x3;
                splitTriangle[2] = y1 + ((deltaY1 << 12) / deltaZ1 * clipDepth >> 12);
                splitTriangle[5] = y1 + ((deltaY2 << 12) / deltaZ2 * clipDepth >> 12);
                splitTriangle[8] = y3;
                splitTriangle[1] = 256;
                splitTriangle[4] = 256;
                splitTriangle[7] = z3;
                // Only the colour is copied; the split half still reads its flags from
                // triangle[10].
                splitTriangle[9] = tri[9];
                x1 = splitTriangle[0];
                z1 = splitTriangle[1];
                y1 = splitTriangle[2];
                drawTriangle(splitTriangle, false);
            } else if (z2 < 256) {
                deltaX1 = x1 - x2;
                deltaX2 = x3 - x2;
                deltaZ1 = z1 - z2;
                deltaZ2 = z3 - z2;
                deltaY1 = y1 - y2;
                deltaY2 = y3 - y2;
                clipDepth = 256 - z2;
                splitTriangle[0] = x2 + ((deltaX1 << 12) / deltaZ1 * clipDepth >> 12);
                splitTriangle[3] = x2 + ((deltaX2 << 12) / deltaZ2 * clipDepth >> 12);
                splitTriangle[6] = x3;
                splitTriangle[2] = y2 + ((deltaY1 << 12) / deltaZ1 * clipDepth >> 12);
                splitTriangle[5] = y2 + ((deltaY2 << 12) / deltaZ2 * clipDepth >> 12);
                splitTriangle[8] = y3;
                splitTriangle[1] = 256;
                splitTriangle[4] = 256;
                splitTriangle[7] = z3;
                splitTriangle[9] = tri[9];
                x2 = splitTriangle[0];
                z2 = splitTriangle[1];
                y2 = splitTriangle[2];
                drawTriangle(splitTriangle, false);
            } else if (z3 < 256) {
                deltaX1 = x1 - x3;
                deltaX2 = x2 - x3;
                deltaZ1 = z1 - z3;
                deltaZ2 = z2 - z3;
                deltaY1 = y1 - y3;
                deltaY2 = y2 - y3;
                clipDepth = 256 - z3;
                splitTriangle[0] = x3 + ((deltaX1 << 12) / deltaZ1 * clipDepth >> 12);
                splitTriangle[3] = x3 + ((deltaX2 << 12) / deltaZ2 * clipDepth >> 12);
                splitTriangle[6] = x2;
                splitTriangle[2] = y3 + ((deltaY1 << 12) / deltaZ1 * clipDepth >> 12);
                splitTriangle[5] = y3 + ((deltaY2 << 12) / deltaZ2 * clipDepth >> 12);
                splitTriangle[8] = y2;
                splitTriangle[1] = 256;
                splitTriangle[4] = 256;
                splitTriangle[7] = z2;
                splitTriangle[9] = tri[9];
                x3 = splitTriangle[0];
                z3 = splitTriangle[1];
                y3 = splitTriangle[2];
                drawTriangle(splitTriangle, false);
            }
        }
        // Fog is computed from the first vertex only, and only when its depth changed. It is 0 up
        // to fogStart and then rises by 256 over the range to fogEnd. Example: fogStart 2048,
        // fogEnd 6144 and z 4096 give (2048 << 8) / 4096 = 128, a half blend.
        if (z1 != lastTriangle[1]) {
            fogAmount = z1 > fogStart ? (z1 - fogStart << 8) / (fogEnd - fogStart) : 0;
        }
        // The colour is recomputed only when it differs from the previous triangle's, when fog
        // applies, or when shading flag 8 is set; otherwise graphics keeps the last colour. With
        // flag 8, flag 0x40, 0x20 or 0x10 chooses the darkBlend, lightBlend or shadeBlend mix, and
        // with none of them drawColor keeps its previous value.
        if (triangle[9] != lastTriangle[9] || fogAmount != 0 || (triangle[10] & 8) != 0) {
            if ((triangle[10] & 8) != 0) {
                if ((triangle[10] & 0x40) != 0) {
                    drawColor = Canvas3D.blendColor(triangle[9], 0, darkBlend);
                } else if ((triangle[10] & 0x20) != 0) {
                    drawColor = Canvas3D.blendColor(triangle[9], 16777215, lightBlend);
                } else if ((triangle[10] & 0x10) != 0) {
                    drawColor = Canvas3D.blendColor(triangle[9], 0, shadeBlend);
                }
            } else {
                drawColor = triangle[9];
            }
            // Fog blends towards fogColor, or towards altFogColor when flag 0x200 or 0x80 is set.
            if (fogAmount != 0) {
                drawColor = Canvas3D.blendColor((triangle[10] & 0x200) == 0 && (triangle[10] & 0x80) == 0
                        ? fogColor : altFogColor, drawColor, fogAmount);
            }
            graphics.setColor(drawColor);
        }
        // Projection uses column 88 and horizonY: screen x = 88 + x * focalLength / z, and screen
        // y = horizonY - y * focalLength / z. A coordinate is only recomputed when its vertex
        // differs from the same slot in lastTriangle. Otherwise the value left in screenX1 to
        // screenY3 by the previous call is reused.
        if (x1 != lastTriangle[0] || z1 != lastTriangle[1]) {
            screenX1 = 88 + x1 * focalLength / z1;
        }
        if (y1 != lastTriangle[2] || z1 != lastTriangle[1]) {
            screenY1 = horizonY - y1 * focalLength / z1;
        }
        if (x2 != lastTriangle[3] || z2 != lastTriangle[4]) {
            screenX2 = 88 + x2 * focalLength / z2;
        }
        if (y2 != lastTriangle[5] || z2 != lastTriangle[4]) {
            screenY2 = horizonY - y2 * focalLength / z2;
        }
        // Flag 4 marks a line between the first two vertices, so the third vertex is not
        // projected.
        if ((triangle[10] & 4) == 0) {
            if (x3 != lastTriangle[6] || z3 != lastTriangle[7]) {
                screenX3 = 88 + x3 * focalLength / z3;
            }
            if (y3 != lastTriangle[8] || z3 != lastTriangle[7]) {
                screenY3 = horizonY - y3 * focalLength / z3;
            }
        }
        // Blinking light colours driven by the clock.
        if ((triangle[10] & 0x1000) != 0) {
            // Each flag lights in its own part of a 10000-unit clockTime cycle: 0x1000 up to 4000,
            // 0x2000 from 4000 to 5000, and 0x4000 after 5000. Outside that part the second colour
            // is used, and either colour replaces the fogged one.
            graphics.setColor(clockTime % 10000L <= 4000L ? 392998 : 152589);
        } else if ((triangle[10] & 0x2000) != 0) {
            graphics.setColor(clockTime % 10000L > 4000L && clockTime % 10000L <= 5000L ? 16771328 : 6182400);
        } else if ((triangle[10] & 0x4000) != 0) {
            graphics.setColor(clockTime % 10000L > 5000L ? 16711680 : 6160384);
        }
        if ((triangle[10] & 4) != 0) {
            graphics.drawLine(screenX1, screenY1, screenX2, screenY2);
        } else {
            graphics.fillTriangle(screenX1, screenY1, screenX2, screenY2, screenX3, screenY3);
        }
        // The first ten entries of tri become the reference for the caching in the next call.
        copyInts(tri, lastTriangle, 0, 0, 10);
        // Flag 8 also draws a highlight line along the first pair of vertices that share a screen
        // x. Its colour is a fixed colour blended with the triangle colour by edgeBlend, then
        // fogged.
        if ((triangle[10] & 8) != 0) {
            drawColor = Canvas3D.blendColor(16777215, triangle[9], edgeBlend);
            if (fogAmount != 0) {
                drawColor = Canvas3D.blendColor(fogColor, drawColor, fogAmount);
            }
            graphics.setColor(drawColor);
            if (screenX1 == screenX2) {
                graphics.drawLine(screenX1, screenY1, screenX1, screenY2);
            } else if (screenX2 == screenX3) {
                graphics.drawLine(screenX2, screenY2, screenX2, screenY3);
            } else if (screenX1 == screenX3) {
                graphics.drawLine(screenX1, screenY1, screenX1, screenY3);
            }
        }
    }

    // Edge links use 255 for "none"; values above 128 are mirrored.
    static int previousEdge(int face, int edge) {
        // Edges wrap around among four, so edge 0 looks at index 3. A mirrored link is stored as
        // 254 minus its value, so 200 reads as 54, and 255 is returned unchanged.
        int index = edge == 0 ? 3 : edge - 1;
        int link = edgeLinks[face][index];
        if (link != 255 && link > 128) {
            link = 254 - link;
        }
        return link;
    }

    /**
     * Same lookup for the following edge, wrapping 3 back to 0.
     */
    static int nextEdge(int face, int edge) {
        int index = (edge + 1) % 4;
        int link = edgeLinks[face][index];
        if (link != 255 && link > 128) {
            link = 254 - link;
        }
        return link;
    }

    /**
     * Same lookup for the edge itself.
     */
    static int edgeAt(int face, int edge) {
        int link = edgeLinks[face][edge];
        if (link != 255 && link > 128) {
            link = 254 - link;
        }
        return link;
    }

    /**
     * Allocates the cursors, change flags and parent stack for ten menu levels.
     */
    private static void initMenus() {
        menuCursor = new int[10];
        menuChanged = new boolean[10];
        menuStack = new int[10];
        inputReady = true;
    }

    /**
     * Starts a fresh menu at the given row with depth 0. The cursors are kept; only the change
     * flags are reset.
     */
    private static void openMenu(int menu) {
        for (int k = 0; k < 10; k++) {
            menuChanged[k] = false;
        }
        menuDepth = 0;
        menuIndex = menu;
        inputReady = true;
    }

    /**
     * Opens the row listed for item in the current menuTable row: it pushes the current row, sets
     * the new row's state and starts its cursor at 0. An entry of -1 goes back instead. Example:
     * at row 9, item 0 reads 2, so state 42 is set and menuDepth grows by one.
     */
    private static void enterSubmenu(int item) {
        int target = menuTable[menuIndex][item + 3];
        if (target == -1) {
            leaveMenu();
            return;
        }
        int newState = menuTable[target][0];
        menuStack[menuDepth] = menuIndex;
        // setState runs before menuIndex changes; menuIndex holds the new row from the next line
        // on.
        setState(newState);
        menuIndex = target;
        menuDepth++;
        menuCursor[menuDepth] = 0;
    }

    /**
     * Pops one level, clears the cursor of the level being left and sets the parent row's state.
     * At depth 0 nothing happens.
     */
    static void leaveMenu() {
        if (menuDepth > 0) {
            menuCursor[menuDepth] = 0;
            menuDepth--;
            menuIndex = menuStack[menuDepth];
            inputReady = true;
            setState(menuTable[menuIndex][0]);
        }
    }

    // Moves the cursor of a menu with the given keys; returns true when an item was selected.
    static boolean updateMenuCursor(int menu, int count, int upKey, int upKeyAlt, int downKey, int downKeyAlt,
            boolean wrap) {
        // A selection is a release of fire, key 5 or the right soft key (ids 5, 11 and 19), and it
        // counts only while inputReady is set. The method then returns at once without moving the
        // cursor.
        if (inputReady && (keyHeldTicks[5] < 0 || keyHeldTicks[11] < 0 || keyHeldTicks[19] < 0)) {
            if (stopSoundOnSelect) {
                try {
                    Canvas3D.stopSound(0);
                } catch (Exception ex) {
                }
            }
            return true;
        }
        menuPrevCursor = menuCursor[menu];
        // Both the arrow and its number-key twin move the cursor. With wrap, -1 becomes count - 1
        // and count becomes 0; without it the cursor stops at the ends. Example: with count 6 and
        // wrap, up from cursor 0 gives 5.
        if (keyHeldTicks[upKey] < 0 || keyHeldTicks[upKeyAlt] < 0) {
            menuCursor[menu] = menuCursor[menu] - 1;
            menuChanged[menu] = true;
        }
        if (keyHeldTicks[downKey] < 0 || keyHeldTicks[downKeyAlt] < 0) {
            menuCursor[menu] = menuCursor[menu] + 1;
            menuChanged[menu] = true;
        }
        if (menuCursor[menu] < 0) {
            menuCursor[menu] = wrap ? count - 1 : 0;
        }
        if (menuCursor[menu] > count - 1) {
            menuCursor[menu] = wrap ? 0 : count - 1;
        }
        return false;
    }

    /**
     * Draws the soft-key labels of the current menuTable row: entry 1 on the left and entry 2 on
     * the right.
     */
    static void drawSoftKeys(boolean left, boolean right) {
        if (left) {
            drawSoftKey(menuTable[menuIndex][1], false);
        }
        if (right) {
            drawSoftKey(menuTable[menuIndex][2], true);
        }
    }

    private static void drawSoftKey(int textId, boolean right) {
        // Text id 10 means no label. Labels sit on the bottom screen edge, at x 1 on the left or x
        // 174 on the right, in font 1 with palette 0.
        if (textId == 10) {
            return;
        }
        int x;
        int anchor;
        if (right) {
            x = 174;
            anchor = 40;
        } else {
            x = 1;
            anchor = 36;
        }
        fonts[1].palette = 0;
        drawTextId(textId, 1, x, 206, anchor);
    }

    /**
     * Clears the whole screen, then either fills it again (plain) or draws the menu backdrop and
     * the footer image, anchored bottom-centre at 88, 199.
     */
    static void drawBackground(boolean plain) {
        graphics.setColor(0);
        ActorAi.fillClipRect(0, 0, 176, 206);
        if (plain) {
            if (coverImage != null) {
                graphics.setColor(0);
            }
            graphics.fillRect(0, 0, 176, 206);
            return;
        }
        if (menuBackground != null) {
            drawBackdrop(graphics, menuBackground);
        }
        if (footerImage != null) {
            graphics.drawImage(footerImage, 88, 199, 33);
        }
    }

    /**
     * Draws the backdrop at the top-left, with two lines across the screen at y 81 and y 187.
     */
    private static void drawBackdrop(Graphics graphics, Image image) {
        graphics.drawImage(image, 0, 0, 0);
        graphics.setColor(-85727);
        graphics.drawLine(0, 81, 176, 81);
        graphics.drawLine(0, 187, 176, 187);
    }

    static void setCursor(int x, int y) {
        cursorX = x;
        cursorY = y;
    }

    static void moveCursor(int x, int y) {
        cursorX = x;
        cursorY = y;
    }

    /**
     * Flips option 0 (music), 1 (vibration) or 2 (useKmh, which scaleValue uses to choose its
     * factor) when fire, key 5 or the right soft key was released this frame. Returns whether it
     * flipped. Turning vibration on gives a 200 ms buzz, and other option indexes never change.
     */
    private static boolean toggleOption(int option) throws Exception {
        boolean changed = false;
        if (option == 0) {
            if (keyHeldTicks[5] >= 0 && keyHeldTicks[11] >= 0 && keyHeldTicks[19] >= 0) {
                return changed;
            }
            musicOn = !musicOn;
            SpriteSheet.showProgress();
            changed = true;
        } else if (option == 1) {
            if (keyHeldTicks[5] >= 0 && keyHeldTicks[11] >= 0 && keyHeldTicks[19] >= 0) {
                return changed;
            }
            vibrateOn = !vibrateOn;
            if (vibrateOn) {
                vibrate(200);
            }
            changed = true;
        } else {
            if (option != 2 || keyHeldTicks[5] >= 0 && keyHeldTicks[11] >= 0 && keyHeldTicks[19] >= 0) {
                return changed;
            }
            useKmh = !useKmh;
            changed = true;
        }
        return changed;
    }

    /**
     * Draws the current frame of animation 0 (animated) or animation 1 from sprite sheet 17,
     * stepping with frameCount.
     */
    private static void drawArrow(int x, int y, boolean animated, int flags) {
        int animation = animated ? 0 : 1;
        int frames = spriteSlots[17].getAnchorKind(animation);
        spriteSlots[17].drawAnchor(graphics, animation, frameCount % frames, x, y, flags);
    }

    /**
     * Erases the 13-pixel row around y by redrawing the backdrop inside a clip. The clip stays set
     * after the call.
     */
    static void clearRow(int y) {
        graphics.setClip(0, y - 6, 176, 13);
        drawBackground(false);
    }

    /**
     * Draws the selection bar for the row around y: a line at y - 6, an 11-pixel gradient from y -
     * 5, a line at y + 6, and the cursor sprite from sheet 18, animated by frameCount.
     */
    static void drawCursor(int x, int y, boolean animated, int flags) {
        int animation = animated ? 0 : 1;
        int frames = spriteSlots[18].getAnchorKind(animation);
        graphics.setColor(0);
        graphics.drawLine(0, y - 6, 176, y - 6);
        drawGradient(graphics, 0, y - 5, 176, 11, 16691750, 16677961, true);
        graphics.setColor(0);
        graphics.drawLine(0, y + 11 - 5, 176, y + 11 - 5);
        spriteSlots[18].drawAnchor(graphics, animation, frameCount % frames, x, y + 0, flags);
    }

    /**
     * Yes/no screen with text titleId and items 110 and 111 at y 130 and y 142. The whole screen
     * is drawn on entry, with the cursor reset to 0, and again whenever menuChanged[menu] is set.
     * Returns true when an item is chosen, or on a left soft-key release, which also forces the
     * cursor to 0 so that callers treat it as the first item.
     */
    private static boolean runConfirmMenu(int menu, int titleId) {
        if (firstEntry) {
            menuCursor[menu] = 0;
            firstEntry = false;
            setClip(0, 0, 176, 206);
            setCursor(50, 130 + menuCursor[menu] * 12);
            drawBackground(false);
            drawTextId(titleId, 0, 12, 92, 6);
            drawSoftKey(116, true);
            drawSoftKey(118, false);
            setClip(0, 0, 176, 206);
        } else if (menuChanged[menu]) {
            drawBackground(false);
            drawTextId(titleId, 0, 12, 92, 6);
            drawSoftKey(116, true);
            drawSoftKey(118, false);
        }
        moveCursor(50, 130 + menuCursor[menu] * 12);
        drawCursor(cursorX, cursorY, true, 0);
        drawTextId(110, 0, 50, 130, 6);
        drawTextId(111, 0, 50, 142, 6);
        if (keyHeldTicks[18] < 0) {
            menuCursor[menu] = 0;
            return true;
        }
        return updateMenuCursor(menu, 2, 1, 8, 2, 14, true);
    }

    /**
     * Handles the boot, loading, intro, title and main-menu states, plus the pause trigger for
     * play states; any other state sets needsRefresh. It first turns frameMillis into frameDelta,
     * using a fixed 409 (100 ms) right after a resume so that time spent paused is not counted.
     */
    private static void updateMenuState() throws Exception {
        frameDelta = justResumed ? 409 : (frameMillis << 12) / 1000;
        minFrameStep = frameStep = frameDelta * 16;
        if (minFrameStep < 4096) {
            minFrameStep = 4096;
        }
        // In states 85 and above, a left soft-key release opens state 54. A right soft-key
        // release, or any resume, halts sound and opens state 55. Both paths keep the state to
        // return to in savedState.
        if (state >= 85) {
            if (!justResumed && keyHeldTicks[19] >= 0) {
                if (keyHeldTicks[18] < 0) {
                    savedState = state;
                    clearKeys();
                    forceRedraw = true;
                    setState(54);
                }
            } else {
                Canvas3D.haltSound(0);
                savedState = state;
                setState(55);
                clearKeys();
            }
        }
        // A positive soundReleaseDelay counts down one per frame. When it reaches 0 the sounds are
        // released and the countdown disables itself with -1.
        if (soundReleaseDelay > 0) {
            soundReleaseDelay--;
        }
        if (soundReleaseDelay == 0) {
            soundReleaseDelay = -1;
            Canvas3D.releaseSounds();
        }
        switch (state) {
            // Boot runs one step per frame: resources, then settings, then waiting for channel 0
            // to stop. After that the game ends with state -1 if resourcesReady is still false.
            case 0:
                if (stateFrame == 0) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 206);
                    Canvas3D.initResources();
                    stateFrame++;
                    return;
                }
                if (stateFrame == 1) {
                    Canvas3D.applySettings(true);
                    stateFrame++;
                    return;
                }
                if (stateFrame == 2) {
                    if (!Canvas3D.isSoundPlaying(0)) {
                        stateFrame++;
                        return;
                    }
                    break;
                }
                if (!resourcesReady) {
                    setState(-1);
                    return;
                }
                break;
            // Draws one black frame first, runs initGame on the second frame and moves on to the
            // splash.
            case 1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 206);
                if (stateFrame == 1) {
                    initGame();
                    loadStep = 0;
                    sceneTimer = 0;
                    setState(2);
                }
                stateFrame++;
                return;
            case 2:
                // Splash screen; resources are loaded one step per frame.
                if (loadStep == 0) {
                    // The splash image is loaded on the first step only and dropped when the
                    // splash ends.
                    Canvas3D.openPack("/3");
                    splashImage = Canvas3D.getImage(0);
                }
                sceneTimer += frameDelta;
                // Centres the image within a splashWidth by splashHeight area that is itself
                // centred on the screen. For example, with splashWidth 176 and a 120-pixel image,
                // layoutX = 28 + 0 = 28.
                layoutX = splashWidth - splashImage.getWidth() >> 1;
                layoutX += 176 - splashWidth >> 1;
                layoutY = splashHeight - splashImage.getHeight() >> 1;
                layoutY += 206 - splashHeight >> 1;
                setClip(0, 0, 176, 206);
                graphics.setColor(0);
                ActorAi.fillClipRect(0, 0, 176, 206);
                graphics.drawImage(splashImage, layoutX, layoutY, 20);
                // The steps run in this order: close /3 and apply settings, load sounds from /2,
                // preload and build the font tables from /1, then load both fonts and sprite sheet
                // 18 from /4. Steps 7, 11 and 13 do nothing but pass a frame.
                switch (loadStep) {
                    case 1:
                        Canvas3D.closePack();
                        Canvas3D.applySettings(false);
                        break;
                    case 2:
                        Canvas3D.openPack("/2");
                        break;
                    case 3:
                        Canvas3D.loadSounds(2);
                        Canvas3D.closePack();
                        break;
                    case 4:
                        Canvas3D.openPack("/1");
                        break;
                    case 5:
                        Canvas3D.preload(0, -1, -1);
                        break;
                    case 6:
                        loadFontTables();
                        Canvas3D.closePack();
                        break;
                    case 8:
                        Canvas3D.openPack("/4");
                        break;
                    case 9:
                        loadFont(0, 1);
                        fonts[1].buildImages(0, 0, -1, -1);
                        fonts[1].releaseBuffers();
                        break;
                    case 10:
                        loadFont(1, 0);
                        fonts[0].buildImages(0, 0, -1, -1);
                        fonts[0].releaseBuffers();
                        break;
                    case 12:
                        loadSprite(18, true);
                        Canvas3D.closePack();
                        break;
                    default:
                        break;
                }
                // loadStep rises to 14. After that the splash stays until sceneTimer passes 12288,
                // three seconds counted from the first splash frame.
                if (loadStep <= 13) {
                    loadStep++;
                    return;
                }
                if (sceneTimer > 12288) {
                    // trackSlot always ends as 0 here: 1 or more becomes -1, and -1 becomes 0. The
                    // intro uses text 6 + trackSlot and the joined texts 7 + trackSlot and 8 +
                    // trackSlot.
                    if (trackSlot >= 1) {
                        trackSlot = -1;
                    }
                    if (trackSlot == -1) {
                        trackSlot = 0;
                    }
                    sceneTimer = 0;
                    introActive = false;
                    introText = Canvas3D.getText(6 + trackSlot);
                    byte[] firstPart = Canvas3D.getText(7 + trackSlot);
                    byte[] secondPart = Canvas3D.getText(8 + trackSlot);
                    introTextExtra = new byte[firstPart.length + secondPart.length];
                    System.arraycopy(firstPart, 0, introTextExtra, 0, firstPart.length);
                    System.arraycopy(secondPart, 0, introTextExtra, firstPart.length, secondPart.length);
                    setState(3);
                    splashImage = null;
                    return;
                }
                break;
            // First intro page, shown for three seconds while GameScene.loadStepAt advances loading
            // by one step per frame. loadDone records that loadStepAt reported completion.
            case 3:
                if (sceneTimer < 12288) {
                    if (stateFrame == 0) {
                        loadDone = false;
                        introActive = true;
                        loadStep = 0;
                        fadeFrames = 0;
                        // stateFrame is set to 1 so that this setup runs only once.
                        stateFrame = 1;
                        System.gc();
                    }
                    if (firstEntry) {
                        setClip(0, 0, 176, 206);
                        graphics.setColor(0);
                        ActorAi.fillClipRect(0, 0, 176, 206);
                        drawTextBlock(wrapText(introText, 1, 156), 1, 88, 50, 17);
                        firstEntry = false;
                    }
                    if (!loadDone && GameScene.loadStepAt()) {
                        loadDone = true;
                    }
                    sceneTimer += frameDelta;
                    return;
                }
                setState(4);
                sceneTimer = 0;
                return;
            // Second intro page. When its three seconds end, a finished load goes straight to
            // state 14; otherwise the loading screen, state 12, completes the work and then
            // continues to 14.
            case 4:
                if (sceneTimer < 12288) {
                    if (firstEntry) {
                        setClip(0, 0, 176, 206);
                        graphics.setColor(0);
                        ActorAi.fillClipRect(0, 0, 176, 206);
                        drawTextBlock(wrapText(introTextExtra, 1, 176), 1, 88, 103, 3);
                        firstEntry = false;
                    }
                    if (!loadDone && GameScene.loadStepAt()) {
                        loadDone = true;
                    }
                    sceneTimer += frameDelta;
                    return;
                }
                if (loadDone) {
                    loadDone = false;
                    setState(14);
                } else {
                    setStateWithArg(12, 14);
                }
                sceneTimer = 0;
                return;
            // Loading screen: calls GameScene.loadStepAt once per frame and shows a progress bar
            // over 29 steps, then goes to nextState.
            case 12:
                // After a resume the load starts over: menu data is unloaded, and loadStep and
                // stateFrame are reset.
                if (justResumed) {
                    fadeFrames = 0;
                    Canvas3D.closePack();
                    GameScene.releaseAllSprites();
                    coverImage = null;
                    menuBackground = null;
                    System.gc();
                    stateFrame = 0;
                    loadStep = 0;
                }
                if (stateFrame == 0) {
                    setClip(0, 0, 176, 206);
                    graphics.setColor(0);
                    ActorAi.fillClipRect(0, 0, 176, 206);
                    // stateFrame jumps straight to 2, so the branch for 1 is never reached from
                    // here.
                    stateFrame = 1;
                    stateFrame = 2;
                    return;
                }
                if (stateFrame == 1) {
                    fadeFrames = 0;
                    stateFrame++;
                    return;
                }
                if (stateFrame == 2) {
                    if (firstEntry) {
                        // Progress made during the intro is kept while introActive is set;
                        // otherwise loading starts again from step 0.
                        if (!introActive) {
                            System.gc();
                            loadStep = 0;
                            fadeFrames = 0;
                        }
                        firstEntry = false;
                    }
                    GameScene.drawRowHighlightBar(88, 184, loadStep, 29);
                    if (GameScene.loadStepAt()) {
                        // On completion, sound 0 is played unless the next state is 14 or 19, and
                        // stopSoundOnSelect is set unless the next state is 14.
                        if (nextState != 14 && nextState != 19) {
                            Canvas3D.playSound(0, 0, 1);
                        }
                        if (nextState != 14) {
                            stopSoundOnSelect = true;
                        }
                        clearKeys();
                        restoreState();
                        raceConfigured = true;
                        introActive = false;
                        return;
                    }
                }
                break;
            // Waits for channel 0 to go quiet, unloads the menu data on the following frame and
            // continues to nextState. When nextState is 50, GameScene.drawMenu(true) is called
            // on every frame spent here.
            case 13:
                if (nextState == 50) {
                    GameScene.drawMenu(true);
                }
                if (stateFrame == 1) {
                    GameScene.releaseAllSprites();
                    restoreState();
                    return;
                }
                if (!Canvas3D.isSoundPlaying(0)) {
                    stateFrame++;
                    return;
                }
                break;
            case 14:
                {
                    // Music question: the cursor restarts at item 0, and choosing item 1 turns
                    // music on.
                    if (firstEntry) {
                        menuCursor[0] = 0;
                        setCursor(48, 103 + menuCursor[0] * 15);
                    }
                    setClip(0, 0, 176, 206);
                    graphics.setColor(0);
                    ActorAi.fillClipRect(0, 0, 176, 206);
                    fonts[0].palette = 0;
                    drawTextBlock(wrapText(Canvas3D.getText(114), 0, 88), 0, 88, 73, 3);
                    drawCursor(cursorX, cursorY, true, 0);
                    for (menuLoop = 0; menuLoop < 2; menuLoop++) {
                        layoutY = 103 + menuLoop * 15;
                        drawTextId(110 + menuLoop, 0, 78, layoutY, 6);
                        if (menuLoop == menuCursor[0]) {
                            moveCursor(78, layoutY);
                        }
                    }
                    drawSoftKey(116, true);
                    firstEntry = false;
                    menuChanged[0] = false;
                    // Either choice saves the setting, plays sound 0 and moves to the title
                    // screen.
                    if (updateMenuCursor(0, 2, 1, 8, 2, 14, true)) {
                        musicOn = menuCursor[0] == 1;
                        SpriteSheet.showProgress();
                        Canvas3D.applySettings(true);
                        Canvas3D.playSound(0, 0, 1);
                        stopSoundOnSelect = true;
                        setState(15);
                        return;
                    }
                    break;
                }
            // Title screen: text 0 blinks, visible while totalTime modulo 512 is below 256. A
            // release of fire, key 5 or the right soft key opens the main menu.
            case 15:
                if (firstEntry) {
                    firstEntry = false;
                }
                if (stateFrame == 0) {
                    setClip(0, 0, 176, 206);
                    drawBackground(true);
                    graphics.drawImage(footerImage, 88, 199, 33);
                    if ((totalTime & 0x1ffL) <= 255L) {
                        drawTextId(0, 0, 88, 181, 33);
                    }
                    if (keyHeldTicks[5] >= 0 && keyHeldTicks[11] >= 0 && keyHeldTicks[19] >= 0) {
                        break;
                    }
                    menuCursor[0] = 0;
                    setState(16);
                    return;
                }
                break;
            case 16:
                {
                    // Cheat input: a release of the expected button advances cheatStep, and any
                    // other release resets it. A completed sequence toggles cheatEnabled, unlocks
                    // everything through Sprite and redraws the menu showing 100 percent.
                    if (keyHeldTicks[cheatSequence[cheatStep]] < 0) {
                        cheatStep = cheatStep + 1;
                    } else if (hasNewKeyPress()) {
                        cheatStep = 0;
                    }
                    if (cheatStep == cheatSequence.length) {
                        cheatStep = 0;
                        cheatEnabled = !cheatEnabled;
                        firstEntry = true;
                        menuChanged[0] = true;
                        SpriteSheet.setDefaultLevels();
                        progressPct = 100;
                    }
                    // With the cheat on, a star-key release sets every unlock bit these screens
                    // use and clears the keys.
                    if (cheatEnabled && keyHeldTicks[16] < 0) {
                        unlockedCups = 7;
                        unlockedCarClasses = 31;
                        unlockedCities = 15;
                        clearKeys();
                        return;
                    }
                    int[] items = mainMenuItems;
                    // openMenu(0) runs only on a real entry and not on a redraw after a resume, so
                    // menuDepth and the stack survive a pause.
                    if (firstEntry) {
                        if (stateWasChanged) {
                            openMenu(0);
                        }
                        setCursor(layoutX, layoutY + menuCursor[0] * 12);
                        firstEntry = false;
                        stateFrame = 0;
                        setClip(0, 0, 176, 206);
                        drawBackground(false);
                    }
                    layoutX = 12;
                    layoutY = 92;
                    setClip(0, 0, 176, 206);
                    // stateFrame 0 draws all the rows. It advances to 1, drawing the soft keys,
                    // only on a frame shorter than one second, so a slow first frame repeats the
                    // full draw.
                    if (stateFrame == 0) {
                        if (frameDelta < 4096) {
                            setClip(0, 0, 176, 206);
                            drawSoftKeys(true, true);
                            stateFrame++;
                        }
                        fonts[0].palette = 0;
                        menuLoop = 0;
                        while (menuLoop < items.length) {
                            fonts[0].palette = 0;
                            drawTextId(items[menuLoop], 0, layoutX, layoutY + menuLoop * 12, 6);
                            // Next to text 2 the progress is shown as "NN% " followed by text 249,
                            // placed after an estimated width of 7 pixels per character of text 2.
                            if (items[menuLoop] == 2 && progressPct != 0) {
                                String label = "";
                                try {
                                    label = Canvas3D.getString(2);
                                } catch (Exception ex) {
                                }
                                int length = label.length();
                                try {
                                    drawText(concat((progressPct + "% ").getBytes(), Canvas3D.getText(249)), 0,
                                            layoutX + length * 7 + 6 + 0, layoutY + menuLoop * 12, 6);
                                } catch (Exception ex) {
                                }
                                fonts[0].palette = 0;
                            }
                            menuLoop++;
                        }
                        menuChanged[0] = true;
                    }
                    if (stateFrame == 1) {
                        moveCursor(layoutX, layoutY + menuCursor[0] * 12);
                        if (menuAnimStep == 0) {
                            drawCursor(cursorX, cursorY, true, 0);
                        }
                        int selected = menuCursor[0];
                        drawTextId(items[selected], 0, layoutX, layoutY + selected * 12, 6);
                        fonts[0].palette = 0;
                        if (items[selected] == 2 && progressPct != 0) {
                            int length = Canvas3D.getText(2).length;
                            fonts[0].palette = 0;
                            try {
                                drawText(concat((progressPct + "% ").getBytes(), Canvas3D.getText(249)), 0,
                                        layoutX + length * 7 + 6 + 0, layoutY + selected * 12, 6);
                            } catch (Exception ex) {
                            }
                            fonts[0].palette = 0;
                        }
                        if (menuAnimStep > 0) {
                            // Blink the selected item before entering it.
                            menuAnimStep++;
                            // menuAnimStep counts frames from 1, and the item is redrawn in
                            // palette 1 on even steps. The frame on which the step reaches 6
                            // enters the submenu for the cursor row.
                            if (menuAnimStep % 2 == 0) {
                                fonts[0].palette = 1;
                            }
                            drawTextId(items[selected], 0, layoutX, layoutY + selected * 12, 6);
                            fonts[0].palette = 0;
                            if (menuAnimStep > 5) {
                                menuAnimStep = 0;
                                enterSubmenu(menuCursor[0]);
                            }
                        } else if (updateMenuCursor(0, items.length, 1, 8, 2, 14, true)) {
                            menuAnimStep = 1;
                            menuChanged[0] = true;
                        }
                    }
                    // cursorY still holds the row set before updateMenuCursor moved the cursor.
                    // clearRow therefore erases the old bar, and the previous item is redrawn
                    // plain.
                    if (menuChanged[0]) {
                        clearRow(cursorY);
                        fonts[0].palette = 0;
                        drawTextId(items[menuPrevCursor], 0, layoutX, layoutY + menuPrevCursor * 12, 6);
                        fonts[0].palette = 0;
                        if (items[menuPrevCursor] == 2 && progressPct != 0) {
                            int length = Canvas3D.getText(2).length;
                            try {
                                drawText((progressPct + "% " + Canvas3D.getString(249)).getBytes(), 0,
                                        layoutX + length * 7 + 6 + 0, layoutY + menuPrevCursor * 12, 6);
                            } catch (Exception ex) {
                            }
                            fonts[0].palette = 0;
                        }
                    }
                    menuChanged[0] = false;
                    return;
                }
            default:
                // Any other state goes on to the next handler in renderFrame.
                needsRefresh = true;
                break;
        }
    }

    /**
     * Handles the screens below the main menu: options, help pages, credits, ending pages, race
     * setup and car selection. Any other state sets needsRefresh.
     */
    private static void updateSubState() throws Exception {
        switch (state) {
            // Confirmation for menu row 7: the second item enters row 3 (state 0), and the first
            // goes back and plays sound 0.
            case 17:
                if (runConfirmMenu(1, 113)) {
                    if (menuCursor[1] == 1) {
                        enterSubmenu(menuCursor[1]);
                        return;
                    }
                    if (menuCursor[1] == 0) {
                        leaveMenu();
                        Canvas3D.playSound(0, 0, 1);
                        return;
                    }
                }
                break;
            case 18:
                // While defaultOptions[1] is 0 the confirmation is skipped, and the race setup in
                // state 46 starts with slot 0 and value 0.
                if (defaultOptions[1] == 0) {
                    pendingValue = 0;
                    pendingSlot = 0;
                    setState(46);
                    return;
                }
                // Otherwise the second item clears the pending choice and enters row 14 (state
                // 46), and the first goes back.
                if (runConfirmMenu(2, 112)) {
                    if (menuCursor[2] == 1) {
                        pendingValue = 0;
                        pendingSlot = 0;
                        enterSubmenu(menuCursor[2]);
                        return;
                    }
                    if (menuCursor[2] == 0) {
                        leaveMenu();
                        return;
                    }
                }
                break;
            // Options screen. The full screen is drawn only on a real entry or after a resume.
            // Every frame then redraws the highlighted row and the on or off labels after the
            // first three items.
            case 19:
                {
                    layoutX = 12;
                    layoutY = 107;
                    if (firstEntry) {
                        if (stateWasChanged || justResumed) {
                            setCursor(layoutX, layoutY + menuCursor[1] * 14);
                            if (Canvas3D.currentSound[0] == 0) {
                                Canvas3D.haltSound(0);
                            }
                            optionCount = (byte) optionIds.length;
                            setClip(0, 0, 176, 206);
                            drawBackground(false);
                            fonts[0].palette = 1;
                            drawTextId(7, 0, 2, 71, 20);
                            fonts[0].palette = 0;
                            for (menuLoop = 0; menuLoop < optionCount; menuLoop++) {
                                drawTextId(optionIds[menuLoop], 0, layoutX, layoutY + menuLoop * 14, 6);
                                itemWidths[menuLoop] = SpriteSheet.textMaxWidth;
                            }
                            drawSoftKeys(true, true);
                        }
                        firstEntry = false;
                        menuChanged[1] = true;
                    }
                    if (menuChanged[1]) {
                        clearRow(cursorY);
                        drawTextId(optionIds[menuPrevCursor], 0, layoutX, layoutY + menuPrevCursor * 14, 6);
                    }
                    moveCursor(12, 107 + menuCursor[1] * 14);
                    drawCursor(cursorX, cursorY, true, 0);
                    drawTextId(optionIds[menuCursor[1]], 0, layoutX, layoutY + menuCursor[1] * 14, 6);
                    for (menuLoop = 0; menuLoop < optionCount; menuLoop++) {
                        labelId = -1;
                        if (menuLoop == 0) {
                            labelId = musicOn ? 46 : 47;
                        } else if (menuLoop == 1) {
                            labelId = vibrateOn ? 46 : 47;
                        } else if (menuLoop == 2) {
                            labelId = useKmh ? 61 : 62;
                        }
                        if (labelId != -1) {
                            drawText(Canvas3D.getText(labelId), 0, layoutX + itemWidths[menuLoop],
                                    layoutY + menuLoop * 14, 6);
                        }
                    }
                    // A flip applies the settings at once and marks the row to be redrawn on the
                    // next frame.
                    menuChanged[1] = toggleOption(menuCursor[1]);
                    if (menuChanged[1]) {
                        Canvas3D.applySettings(true);
                    }
                    // Selecting the fourth row opens the reset confirmation.
                    if (updateMenuCursor(1, optionCount, 1, 8, 2, 14, true)) {
                        if (menuCursor[1] == 3) {
                            setState(38);
                        } else {
                            Canvas3D.applySettings(true);
                        }
                    }
                    if (keyHeldTicks[18] < 0) {
                        Canvas3D.playSound(0, 0, 1);
                        leaveMenu();
                        return;
                    }
                    break;
                }
            // Mode menu: the list depends on progressPct, and the cursor is remapped to menuTable
            // slots as the list fields describe.
            case 20:
                {
                    if (progressPct < 4) {
                        GameScene.drawListItems(modeMenuStart);
                        if (updateMenuCursor(menuDepth, modeMenuStart.length, 1, 8, 2, 14, true)) {
                            int choice = menuCursor[menuDepth];
                            if (choice > 0) {
                                choice += 2;
                            }
                            enterSubmenu(choice);
                        }
                    } else if (progressPct == 100) {
                        GameScene.drawListItems(modeMenuComplete);
                        if (updateMenuCursor(menuDepth, modeMenuComplete.length, 1, 8, 2, 14, true)) {
                            enterSubmenu(menuCursor[menuDepth]);
                        }
                    } else {
                        GameScene.drawListItems(modeMenuProgress);
                        if (updateMenuCursor(menuDepth, modeMenuProgress.length, 1, 8, 2, 14, true)) {
                            int choice = menuCursor[menuDepth];
                            if (choice > 1) {
                                choice++;
                            }
                            enterSubmenu(choice);
                        }
                    }
                    if (keyHeldTicks[18] < 0) {
                        Canvas3D.playSound(0, 0, 1);
                        leaveMenu();
                        return;
                    }
                    break;
                }
            // Pager over levelIds. The text is redrawn only when the page changes, and the arrows
            // are redrawn every frame on any side with more pages. Left and right move without
            // wrapping. inputReady is cleared so that select does nothing here, and it is set again
            // on leaving.
            case 21:
                {
                    if (firstEntry) {
                        if (stateWasChanged && Canvas3D.currentSound[0] == 0) {
                            Canvas3D.haltSound(0);
                        }
                        menuChanged[1] = true;
                        firstEntry = false;
                        setClip(0, 0, 176, 206);
                        inputReady = false;
                    }
                    if (menuChanged[1]) {
                        setClip(0, 0, 176, 206);
                        drawBackground(false);
                        fonts[0].palette = 1;
                        drawTextId(8, 0, 2, 71, 20);
                        fonts[0].palette = 0;
                        drawSoftKeys(true, true);
                        drawTextBlock(wrapText(Canvas3D.getText(levelIds[menuCursor[1]]), 0, 146), 0, 88, 134, 3);
                        menuChanged[1] = false;
                    }
                    if (menuCursor[1] != 0) {
                        setClip(-5, 124, 20, 20);
                        drawBackground(false);
                        drawArrow(5, 129, true, 1);
                    }
                    if (menuCursor[1] != levelIds.length - 1) {
                        setClip(160, 124, 20, 20);
                        drawBackground(false);
                        drawArrow(170, 129, true, 0);
                    }
                    updateMenuCursor(1, levelIds.length, 3, 10, 4, 12, false);
                    if (keyHeldTicks[18] < 0) {
                        inputReady = true;
                        leaveMenu();
                        Canvas3D.playSound(0, 0, 1);
                        return;
                    }
                    break;
                }
            case 22:
                {
                    // Scrolling credits.
                    if (firstEntry) {
                        setClip(0, 0, 176, 206);
                        graphics.setColor(0);
                        ActorAi.fillClipRect(0, 0, 176, 206);
                        fonts[0].palette = 1;
                        drawTextId(9, 0, 88, 2, 17);
                        fonts[0].palette = 0;
                        firstEntry = false;
                        // On a real entry the scroll restarts at y 205, and the version string is
                        // read from the MIDlet-Version property, with 0.0.0 when the property is
                        // absent.
                        if (stateWasChanged) {
                            setClip(0, 0, 176, 206);
                            graphics.setColor(0);
                            ActorAi.fillClipRect(0, 0, 176, 206);
                            fonts[0].palette = 1;
                            drawTextId(9, 0, 88, 2, 17);
                            fonts[0].palette = 0;
                            textY = 205;
                            if (Canvas3D.currentSound[0] == 0) {
                                Canvas3D.haltSound(0);
                            }
                            String appProperty = ((MIDlet) GloftDRVR.instance).getAppProperty("MIDlet-Version");
                            if (appProperty == null || appProperty.length() == 0) {
                                appProperty = "0.0.0";
                            }
                            versionBytes = appProperty.getBytes();
                        }
                    }
                    // Every frame redraws the band below y 93 and walks texts 125 to 213, each
                    // wrapped to 176 pixels and counted in lines. Only texts overlapping y 93 to
                    // 206 are drawn, and the walk stops once the next text would start at or below
                    // the bottom. Line height is metrics[1] + metrics[2] of font 1. finished stays
                    // true only when no text overlapped, that is after the last one has scrolled
                    // past.
                    graphics.setColor(0);
                    setClip(0, 93, 176, 206);
                    ActorAi.fillClipRect(0, 93, 176, 191);
                    int lineY = textY;
                    boolean finished = true;
                    for (menuLoop = 125; menuLoop < 214; menuLoop++) {
                        byte[] lines = wrapText(Canvas3D.getText(menuLoop), 1, 176);
                        int lineCount = countLines(lines);
                        if (lineY + (fonts[1].textMetrics[1] + fonts[1].textMetrics[2]) * lineCount > 93 && lineY < 206) {
                            finished = false;
                            // The version string is appended to text 126.
                            if (menuLoop == 126) {
                                lines = concat(lines, versionBytes);
                            }
                            drawTextBlock(wrapText(lines, 1, 176), 1, 88, lineY, 17);
                        }
                        if ((lineY += (fonts[1].textMetrics[1] + fonts[1].textMetrics[2]) * lineCount) >= 206) {
                            break;
                        }
                    }
                    // The text scrolls up 3 pixels per frame.
                    textY -= 3;
                    ActorAi.fillClipRect(0, 191, 176, 206);
                    if (creditsFromEnding) {
                        drawTextId(121, 1, 174, 206, 40);
                    } else {
                        drawTextId(118, 1, 1, 206, 36);
                    }
                    // Reached from the ending, the credits continue to state 24 when finished or
                    // on select. Reached from the menu, they return to the parent menu when
                    // finished or on the left soft key.
                    if (creditsFromEnding && (finished || keyHeldTicks[5] < 0 || keyHeldTicks[11] < 0
                            || keyHeldTicks[19] < 0)) {
                        creditsFromEnding = false;
                        setState(24);
                        return;
                    }
                    if (!creditsFromEnding && (finished || keyHeldTicks[18] < 0)) {
                        versionBytes = null;
                        leaveMenu();
                        Canvas3D.playSound(0, 0, 1);
                        return;
                    }
                    break;
                }
            // First ending page: text 276 stays until a select release raises stateFrame to 1, and
            // on the next frame the credits start in ending mode.
            case 23:
                if (firstEntry) {
                    setClip(0, 0, 176, 206);
                    graphics.setColor(0);
                    ActorAi.fillClipRect(0, 0, 176, 206);
                    firstEntry = false;
                    if (stateWasChanged) {
                        setClip(0, 0, 176, 206);
                        graphics.setColor(0);
                        ActorAi.fillClipRect(0, 0, 176, 206);
                        textY = 205;
                        if (Canvas3D.currentSound[0] == 0) {
                            Canvas3D.haltSound(0);
                        }
                    }
                }
                drawTextBlock(wrapText(Canvas3D.getText(276), 1, 176), 1, 88, 140, 17);
                drawSoftKey(117, true);
                if (stateFrame == 1) {
                    creditsFromEnding = true;
                    setState(22);
                }
                if (keyHeldTicks[5] >= 0 && keyHeldTicks[11] >= 0 && keyHeldTicks[19] >= 0) {
                    break;
                }
                stateFrame++;
                return;
            // Second ending page: on select the game data is reset and the main menu is reached
            // through the loading state.
            case 24:
                if (firstEntry) {
                    setClip(0, 0, 176, 206);
                    graphics.setColor(0);
                    ActorAi.fillClipRect(0, 0, 176, 206);
                    firstEntry = false;
                    if (stateWasChanged) {
                        setClip(0, 0, 176, 206);
                        graphics.setColor(0);
                        ActorAi.fillClipRect(0, 0, 176, 206);
                        textY = 205;
                        if (Canvas3D.currentSound[0] == 0) {
                            Canvas3D.haltSound(0);
                        }
                    }
                }
                drawTextBlock(wrapText(Canvas3D.getText(277), 1, 176), 1, 88, 140, 17);
                drawSoftKey(117, true);
                if (keyHeldTicks[5] >= 0 && keyHeldTicks[11] >= 0 && keyHeldTicks[19] >= 0) {
                    break;
                }
                GameScene.unloadLevel();
                setStateWithArg(12, 16);
                sceneDirty = true;
                return;
            // Region list: input is read only while stateFrame is 1. The choice goes to
            // selectionBytes[0], selectedCar becomes cursor + 1, and the matching row is entered.
            case 32:
                GameScene.drawListItems(regionMenuItems);
                if (stateFrame == 1) {
                    if (updateMenuCursor(menuDepth, regionMenuItems.length, 1, 8, 2, 14, true)) {
                        selectionBytes[0] = (byte) menuCursor[menuDepth];
                        selectedCar = menuCursor[menuDepth] + 1;
                        enterSubmenu(menuCursor[menuDepth]);
                        return;
                    }
                    if (keyHeldTicks[18] < 0) {
                        leaveMenu();
                        return;
                    }
                }
                break;
            // Car-type list: cursor values 0 and 1 are swapped into selectedOption (0 gives 1, 1
            // gives 0, 2 stays 2) before the matching row is entered.
            case 33:
                GameScene.drawListItems(carTypeMenuItems);
                if (stateFrame == 1) {
                    if (updateMenuCursor(menuDepth, carTypeMenuItems.length, 1, 8, 2, 14, true)) {
                        selectionBytes[0] = (byte) menuCursor[menuDepth];
                        byte option = (byte) menuCursor[menuDepth];
                        switch (option) {
                            case 0:
                                option = 1;
                                break;
                            case 1:
                                option = 0;
                                break;
                            default:
                                break;
                        }
                        selectedOption = option;
                        forceScreen = true;
                        enterSubmenu(menuCursor[menuDepth]);
                        return;
                    }
                    if (keyHeldTicks[18] < 0) {
                        leaveMenu();
                        return;
                    }
                }
                break;
            // Starts loading from the race menu. Sound is halted when channel 0 holds sound 0 or
            // is idle, inRaceMenu is set, and the waiting state 13 then moves on to 50.
            case 34:
                if (Canvas3D.currentSound[0] == 0 || !Canvas3D.isSoundPlaying(0)) {
                    Canvas3D.haltSound(0);
                }
                GameScene.drawMenu(true);
                fadeFrames = 0;
                inRaceMenu = true;
                returnToMenu = false;
                setStateWithArg(13, 50);
                return;
            // canResume is false only when selectedCar, stageGroup and stageIndex are all 0. The
            // short list is then shown, and its cursor is shifted by one slot to match row 9.
            case 35:
                {
                    boolean canResume = (selectedCar | stageGroup | stageIndex) != 0;
                    GameScene.drawListItems(canResume ? raceMenuFull : raceMenuShort);
                    if (stateFrame == 1) {
                        if (updateMenuCursor(menuDepth, (canResume ? raceMenuFull : raceMenuShort).length, 1, 8, 2,
                                14, true)) {
                            inRaceMenu = false;
                            raceConfigured = true;
                            if (canResume) {
                                enterSubmenu(menuCursor[menuDepth]);
                                return;
                            }
                            enterSubmenu(menuCursor[menuDepth] + 1);
                            return;
                        }
                        if (keyHeldTicks[18] < 0) {
                            leaveMenu();
                            return;
                        }
                    }
                    break;
                }
            // Car selection, staged over frames: stateFrame 0 clears the screen, 1 reloads font 0
            // with three palettes, 2 loads sprite sheet 19 and sets the defaults, and 3 onward
            // runs the screen. Leaving always passes through stateFrame 9, which reloads font 0
            // with two palettes before going back.
            case 36:
                if (stateFrame == 9) {
                    Canvas3D.openPack("/4");
                    loadFont(1, 0);
                    fonts[0].buildImages(0, 0, -1, -1);
                    fonts[0].buildImages(1, 0, -1, -1);
                    fonts[0].releaseBuffers();
                    Canvas3D.closePack();
                    System.gc();
                    Canvas3D.applySettings(false);
                    leaveMenu();
                    return;
                }
                // With no city unlocked, only text 248 and a back key are shown.
                if (unlockedCities == 0) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 206);
                    drawTextBlock(wrapText(Canvas3D.getText(248), 0, 156), 0, 88, 103, 3);
                    drawSoftKey(118, false);
                    if (keyHeldTicks[18] < 0) {
                        Canvas3D.applySettings(false);
                        leaveMenu();
                        return;
                    }
                    break;
                }
                if (stateFrame == 0) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 206);
                    stateFrame++;
                } else if (stateFrame == 1) {
                    GameScene.drawRowHighlightBar(88, 200, 1, 2);
                    Canvas3D.openPack("/4");
                    fonts[0] = null;
                    System.gc();
                    loadFont(1, 0);
                    fonts[0].buildImages(0, 0, -1, -1);
                    fonts[0].buildImages(1, 0, -1, -1);
                    fonts[0].buildImages(2, 0, -1, -1);
                    fonts[0].releaseBuffers();
                    stateFrame++;
                } else if (stateFrame == 2) {
                    GameScene.drawRowHighlightBar(88, 200, 2, 2);
                    loadSprite(19, false);
                    Canvas3D.closePack();
                    selectedSlot = 0;
                    selectedTier = 1;
                    selectedCar = 0;
                    firstEntry = true;
                    stateFrame++;
                } else {
                    // Tier 1 uses option 0 and tier 2 uses option 2. Each unlock test reads one
                    // bit; for example, selectedSlot 2 needs bit 1 << 2 of unlockedCities.
                    switch (selectedTier) {
                        case 1:
                            selectedOption = 0;
                            break;
                        case 2:
                            selectedOption = 2;
                            break;
                        default:
                            break;
                    }
                    boolean slotUnlocked = (unlockedCities & 1 << selectedSlot) != 0;
                    boolean optionUnlocked = (unlockedCarClasses & 1 << selectedOption) != 0;
                    boolean carUnlocked = (unlockedRegions & 1 << selectedCar) != 0;
                    if (firstEntry) {
                        firstEntry = false;
                        drawCarSelection(30 + selectedSlot, slotUnlocked, 22 + selectedTier, optionUnlocked,
                                19 + selectedCar, carUnlocked);
                    }
                    // Input uses the held bits rather than releases, so keyBits is cleared after
                    // each move to make one press count as one step. Down (2, 14) and up (1, 8)
                    // move between the four rows. Right (4, 12) and left (3, 10) cycle the slot
                    // from 0 to 3 on row 0 and the tier between 1 and 2 on row 1. Select moves
                    // down a row, and on row 3 starts the race only when all three choices are
                    // unlocked.
                    if (!isKeyHeld(2) && !isKeyHeld(14)) {
                        if (!isKeyHeld(1) && !isKeyHeld(8)) {
                            if (!isKeyHeld(3) && !isKeyHeld(10)) {
                                if (!isKeyHeld(4) && !isKeyHeld(12)) {
                                    if (keyHeldTicks[5] < 0 || keyHeldTicks[11] < 0 || keyHeldTicks[19] < 0) {
                                        firstEntry = true;
                                        if (menuCursor[menuDepth] < 3) {
                                            menuCursor[menuDepth]++;
                                        } else if (slotUnlocked && optionUnlocked && carUnlocked) {
                                            forceScreen = true;
                                            // The slot index is turned into the value the rest of
                                            // the game uses: 0 becomes 11, 1 becomes 2, 2 becomes
                                            // 3 and 3 becomes 5.
                                            switch (selectedSlot) {
                                                case 0:
                                                    selectedSlot = 11;
                                                    break;
                                                case 1:
                                                    selectedSlot = 2;
                                                    break;
                                                case 2:
                                                    selectedSlot = 3;
                                                    break;
                                                case 3:
                                                    selectedSlot = 5;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            Canvas3D.openPack("/4");
                                            loadFont(1, 0);
                                            fonts[0].buildImages(0, 0, -1, -1);
                                            fonts[0].buildImages(1, 0, -1, -1);
                                            fonts[0].releaseBuffers();
                                            Canvas3D.closePack();
                                            GameScene.releaseSprite(19);
                                            System.gc();
                                            setState(34);
                                        }
                                    }
                                } else {
                                    if (menuCursor[menuDepth] == 0) {
                                        selectedSlot = (selectedSlot + 1) % 4;
                                    } else if (menuCursor[menuDepth] == 1) {
                                        // Tier cycles 1, 2, 1: (2 + 1) % 3 gives 0, which is
                                        // pushed back to 1.
                                        selectedTier = (selectedTier + 1) % 3;
                                        if (selectedTier == 0) {
                                            selectedTier = 1;
                                        }
                                    }
                                    keyBits = 0;
                                    firstEntry = true;
                                }
                            } else {
                                if (menuCursor[menuDepth] == 0) {
                                    selectedSlot--;
                                    if (selectedSlot < 0) {
                                        selectedSlot = 3;
                                    }
                                } else if (menuCursor[menuDepth] == 1) {
                                    selectedTier--;
                                    if (selectedTier < 1) {
                                        selectedTier = 2;
                                    }
                                }
                                keyBits = 0;
                                firstEntry = true;
                            }
                        } else {
                            if (menuCursor[menuDepth] > 0) {
                                menuCursor[menuDepth]--;
                            }
                            keyBits = 0;
                            firstEntry = true;
                        }
                    } else {
                        if (menuCursor[menuDepth] < 3) {
                            menuCursor[menuDepth]++;
                        }
                        keyBits = 0;
                        firstEntry = true;
                    }
                }
                // Back clears the screen and jumps to stateFrame 9, which leaves on the next
                // frame.
                if (keyHeldTicks[18] < 0) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 206);
                    stateFrame = 9;
                    return;
                }
                break;
            // Reset confirmation: the second item clears the records and statistics and applies
            // the settings again. Either choice returns to the options screen.
            case 38:
                if (runConfirmMenu(2, 113)) {
                    if (menuCursor[2] == 1) {
                        SpriteSheet.resetProgress();
                        money = 0;
                        racesWon = 0;
                        racesLost = 0;
                        totalDistance = 0;
                        totalPlayTime = 0L;
                        cupsWon = 0;
                        Canvas3D.applySettings(true);
                        SpriteSheet.showProgress();
                    }
                    setState(19);
                    return;
                }
                break;
            // Resets optionCount and starts loading through state 43.
            case 42:
                forceScreen = true;
                optionCount = 0;
                setState(43);
                return;
            // Halts sound when channel 0 holds sound 0 or is idle, starts loading and waits in
            // state 13 before state 50.
            case 43:
                if (Canvas3D.currentSound[0] == 0 || !Canvas3D.isSoundPlaying(0)) {
                    Canvas3D.haltSound(0);
                }
                GameScene.drawMenu(true);
                fadeFrames = 0;
                setStateWithArg(13, 50);
                return;
            // Same as state 43, but it also marks the race as configured, outside the race menu,
            // and returns to the menu afterwards.
            case 44:
                returnToMenu = true;
                if (Canvas3D.currentSound[0] == 0 || !Canvas3D.isSoundPlaying(0)) {
                    Canvas3D.haltSound(0);
                }
                GameScene.drawMenu(true);
                inRaceMenu = false;
                raceConfigured = true;
                fadeFrames = 0;
                setStateWithArg(13, 50);
                return;
            // Copies the pending choice into selectedCar and stageGroup, starts from race 0 and
            // begins loading.
            case 46:
                selectedCar = pendingSlot;
                stageGroup = pendingValue;
                stageIndex = 0;
                if (Canvas3D.currentSound[0] == 0 || !Canvas3D.isSoundPlaying(0)) {
                    Canvas3D.haltSound(0);
                }
                GameScene.drawMenu(true);
                fadeFrames = 0;
                setStateWithArg(13, 50);
                return;
            // Two-step list within one state. stateFrame 0 shows the entries from text 19;
            // stateFrame 1 shows the entries for the chosen slot from text 251 + textOffset, where
            // textOffset is the previous cursor times 7 plus 1. For example, slot 1 gives texts
            // from 259.
            case 49:
                {
                    if (stateFrame == 0) {
                        menuIndex = 11;
                    }
                    int textOffset = 0;
                    if (stateFrame == 1) {
                        textOffset = menuCursor[menuDepth - 1] * 7 + 1;
                    }
                    layoutX = 12;
                    layoutY = 107;
                    if (firstEntry) {
                        setCursor(layoutX, layoutY + menuCursor[stateFrame == 0 ? 2 : 3] * 14);
                        if (Canvas3D.currentSound[0] == 0) {
                            Canvas3D.haltSound(0);
                        }
                        if (stateFrame == 0) {
                            optionCount = 1;
                        } else {
                            // Slot 0 lists one entry fewer, and its chosen value is raised by one,
                            // so value 0 is never chosen for slot 0.
                            optionCount = defaultOptions[pendingSlot];
                            if (pendingSlot == 0) {
                                optionCount = (byte) (optionCount - 1);
                            }
                        }
                        setClip(0, 0, 176, 206);
                        drawBackground(false);
                        fonts[0].palette = 0;
                        drawTextId(stateFrame == 0 ? 273 : 274, 0, 12, 89, 6);
                        fonts[0].palette = 0;
                        for (menuLoop = 0; menuLoop < optionCount; menuLoop++) {
                            if (stateFrame == 0) {
                                drawTextId(19 + menuLoop, 0, layoutX, layoutY + menuLoop * 14, 6);
                            } else {
                                drawTextId(251 + textOffset + menuLoop, 0, layoutX, layoutY + menuLoop * 11, 6);
                            }
                            itemWidths[menuLoop] = SpriteSheet.textMaxWidth;
                        }
                        drawSoftKeys(true, true);
                        firstEntry = false;
                        menuChanged[menuDepth] = true;
                    }
                    if (menuChanged[menuDepth]) {
                        clearRow(cursorY);
                        if (stateFrame == 0) {
                            drawTextId(19 + menuPrevCursor, 0, layoutX, layoutY + menuPrevCursor * 14, 6);
                            moveCursor(12, 107 + menuCursor[menuDepth] * 14);
                        } else {
                            drawTextId(251 + textOffset + menuPrevCursor, 0, layoutX, layoutY + menuPrevCursor * 11, 6);
                            moveCursor(12, 107 + menuCursor[menuDepth] * 11);
                        }
                    }
                    drawCursor(cursorX, cursorY, true, 0);
                    if (stateFrame == 0) {
                        drawTextId(19 + menuCursor[menuDepth], 0, layoutX, layoutY + menuCursor[2] * 14, 6);
                    } else {
                        drawTextId(251 + textOffset + menuCursor[menuDepth], 0, layoutX, layoutY + menuCursor[3] * 11, 6);
                    }
                    // A choice in the first list goes one level deeper. A choice in the second
                    // stores pendingValue, starts state 46 and resets the menu stack to row 8.
                    if (updateMenuCursor(menuDepth, optionCount, 1, 8, 2, 14, true)) {
                        if (stateFrame == 0) {
                            pendingSlot = menuCursor[menuDepth];
                            stateFrame++;
                            firstEntry = true;
                            menuDepth++;
                        } else {
                            pendingValue = menuCursor[menuDepth];
                            if (pendingSlot == 0) {
                                pendingValue++;
                            }
                            raceConfigured = true;
                            returnToMenu = false;
                            setState(46);
                            openMenu(8);
                        }
                    }
                    // Back from the second list returns to the first without leaving the state.
                    // Back from the first leaves the menu and clears the pending choice.
                    if (keyHeldTicks[18] < 0) {
                        if (stateFrame == 0) {
                            Canvas3D.playSound(0, 0, 1);
                            leaveMenu();
                            pendingSlot = 0;
                            pendingValue = 0;
                            return;
                        }
                        firstEntry = true;
                        stateFrame = 0;
                        menuCursor[menuDepth] = 0;
                        menuDepth--;
                        return;
                    }
                    break;
                }
            default:
                needsRefresh = true;
                break;
        }
    }

    /**
     * Handles the race briefing (state 73) and a second dialog (state 78), both animated through
     * stateFrame. Any other state sets needsRefresh.
     */
    private static void updateDialogState() throws Exception {
        switch (state) {
            case 73:
                {
                    // Race briefing dialog; stateFrame animates the panel open and closed in steps of 15.
                    hudEnabled = false;
                    // The world is redrawn only on the first frame or when sceneDirty is set, and
                    // never while closing. Otherwise the previous picture stays, and the bottom
                    // strip is filled with the current colour.
                    if (stateFrame != 0 && !sceneDirty || dialogClosing) {
                        if (stateFrame < 30) {
                            graphics.setColor(backdropColor);
                        }
                    } else {
                        SceneRenderer.drawFrame();
                        GameScene.drawFrame();
                    }
                    ActorAi.fillClipRect(0, 186, 176, 20);
                    short titleId;
                    int style;
                    short pageId;
                    // Past the last page the title is kept and a page id of -1 is passed.
                    if (dialogPage < missionTextCounts[missionIds[stageGroup][stageIndex]]) {
                        titleId = missionTitles[missionIds[stageGroup][stageIndex]];
                        style = dialogStyle;
                        pageId = missionTexts[missionIds[stageGroup][stageIndex]][dialogPage];
                    } else {
                        titleId = missionTitles[missionIds[stageGroup][stageIndex]];
                        style = dialogStyle;
                        pageId = -1;
                    }
                    GameScene.drawHud(titleId, style, pageId, dialogStyle, true, dialogClosing, true);
                    // A dialogClosing set by turning to a page that is not past the end is cleared
                    // on the next frame at full height.
                    if (stateFrame >= 93 && (dialogPage < missionTextCounts[missionIds[stageGroup][stageIndex]] - 1
                            || dialogClosing) && dialogClosing) {
                        dialogClosing = false;
                    }
                    // At full height the prompt is shown, and a select release turns the page.
                    // Turning past the last page takes 15 off stateFrame twice in that frame, from
                    // 93 to 63, which starts the closing.
                    if (stateFrame == 93) {
                        GameScene.drawBottomBar(26, true);
                        if (keyHeldTicks[5] < 0 || keyHeldTicks[11] < 0 || keyHeldTicks[19] < 0) {
                            dialogClosing = true;
                            if (++dialogPage >= missionTextCounts[missionIds[stageGroup][stageIndex]]) {
                                stateFrame -= 15;
                            }
                        }
                        if (dialogClosing && dialogPage >= missionTextCounts[missionIds[stageGroup][stageIndex]]) {
                            stateFrame -= 15;
                            return;
                        }
                        break;
                    }
                    // Opening adds 15 per frame, or 30 once the value is 31 or more, and clamps at
                    // 93: 0, 15, 30, 45, 75, 93.
                    if (!dialogClosing) {
                        if (stateFrame >= 31) {
                            stateFrame += 15;
                        }
                        stateFrame += 15;
                        if (stateFrame > 93) {
                            stateFrame = 93;
                            return;
                        }
                        break;
                    }
                    // Closing removes the same steps, 63, 33, 3, -12. Once stateFrame is 0 or
                    // less, the briefing resets and race state 85 starts, with raceStartTime taken
                    // from totalTime.
                    if (stateFrame <= 0) {
                        dialogClosing = false;
                        dialogPage = 0;
                        hudEnabled = true;
                        raceStartTime = totalTime;
                        setState(85);
                        player.status = 0;
                        sceneDirty = true;
                        return;
                    }
                    if (stateFrame >= 31) {
                        stateFrame -= 15;
                    }
                    stateFrame -= 15;
                    return;
                }
            // Second dialog, with the same opening and closing animation. While inputReady is set,
            // each select release at full height turns hints off. The second release sets
            // retryFlag, which closes the dialog and returns to state 85.
            case 78:
                hudEnabled = false;
                if (stateFrame != 0 && !sceneDirty || dialogClosing) {
                    if (stateFrame < 30) {
                        graphics.setColor(backdropColor);
                    }
                } else {
                    SceneRenderer.drawFrame();
                    GameScene.drawFrame();
                }
                ActorAi.fillClipRect(0, 186, 176, 20);
                GameScene.drawHud(9, 1, 10, 1, false, false, false);
                if (stateFrame == 93) {
                    // Text 87 blinks, shown during the first 256 of every 512 totalTime units.
                    if ((totalTime & 0x1ffL) <= 255L) {
                        drawTextId(87, 0, 95, 191, 17);
                    }
                    if (inputReady && (keyHeldTicks[5] < 0 || keyHeldTicks[11] < 0 || keyHeldTicks[19] < 0)) {
                        showHints = false;
                        if (confirmCount++ > 0) {
                            confirmCount = 0;
                            retryFlag = true;
                        }
                    }
                    if (retryFlag) {
                        stateFrame -= 15;
                        return;
                    }
                    break;
                }
                if (!retryFlag) {
                    if (stateFrame >= 31) {
                        stateFrame += 15;
                    }
                    stateFrame += 15;
                    if (stateFrame > 93) {
                        stateFrame = 93;
                        return;
                    }
                    break;
                }
                if (stateFrame <= 0) {
                    retryFlag = false;
                    hudEnabled = true;
                    setState(85);
                    sceneDirty = true;
                    return;
                }
                if (stateFrame >= 31) {
                    stateFrame -= 15;
                }
                stateFrame -= 15;
                return;
            default:
                needsRefresh = true;
                break;
        }
    }

    /**
     * Draws a price panel only when menuChanged[0] is set: the title, the items 17 pixels apart
     * with the cursor row highlighted, a price for every item except the last, and the current
     * money at the bottom. Amounts are grouped by formatMoney.
     */
    static void drawMenu(String title, String[] items, int[] prices) {
        if (menuChanged[0]) {
            setClip(0, 0, 176, 206);
            int y = GameScene.drawBottomBarHeight(items.length + 2, 4209735, -1, 28);
            y += 8;
            drawLabel(title, 0, 88, y, 3);
            y += 17;
            for (int k = 0; k < items.length; k++) {
                if (k == menuCursor[0]) {
                    GameScene.drawTileStripRow(y - 8, k, 16235587);
                }
                drawLabel(items[k], 0, 22, y + 17 * k, 6);
                if (k < items.length - 1) {
                    drawLabel("$" + formatMoney(prices[k]), 0, 154, y + 17 * k, 10);
                }
            }
            drawLabel("$" + formatMoney(money), 0, 88, y + 17 * items.length - 2, 20);
            menuChanged[0] = false;
        }
    }

    /**
     * Formats a number of seconds as h:mm:ss; for example, 3725 gives 1:02:05. Hours are not
     * padded.
     */
    static String formatTime(int seconds) {
        int totalMinutes = seconds / 60;
        int hours = totalMinutes / 60;
        int minutes = totalMinutes % 60;
        int secs = seconds % 60;
        String text = hours + ":";
        if (minutes < 10) {
            text = text + "0";
        }
        text = text + minutes;
        if (secs < 10) {
            text = text + ":0";
        } else {
            text = text + ":";
        }
        return text + secs;
    }

    /**
     * Counts offset back from the end of the palette: a size of 8 with offset 0 gives 7.
     */
    static int getPaletteIndex(int palette, int offset) {
        return paletteSizes[palette] - 1 - offset;
    }

    /**
     * Mirrors an index within 0 to 1023, so 0 becomes 1023.
     */
    static int mirrorSub(int index) {
        return 1023 - index;
    }

    /**
     * Posts a message with time 8192 and priority 10, so it only replaces messages whose priority
     * value is above 10.
     */
    static void showMessage(int textId, boolean blink) {
        postMessage(textId, 8192, 16560708, 10, blink);
    }

    // Shows a message unless one with a lower priority value is already shown.
    static void postMessage(int textId, int time, int color, int priority, boolean blink) {
        // Messages are only taken while player.status is 0. messageTimer and messageDuration
        // both start at time.
        if (priority < messagePriority && player.status == 0) {
            messageId = textId;
            messageTimer = time;
            messageDuration = time;
            messagePriority = priority;
            messageColor = color;
            messageBlink = blink;
        }
    }

    /**
     * Hides the message and sets the priority to 32767 so that any later message is accepted.
     * sceneDirty requests a full redraw.
     */
    static void clearMessage() {
        messageTimer = 0;
        messagePriority = 32767;
        sceneDirty = true;
        messageBlink = false;
    }

    /**
     * The cup colour tones are copied only when stageIndex is 0, so later races keep the tones
     * set at the start of the cup.
     */
    static void selectCup(int cup) {
        stageGroup = cup;
        if (stageIndex == 0) {
            groundTone = cupGroundTone[cup];
            fogTone = cupFogTone[cup];
            skyTone = cupSkyTone[cup];
        }
        applyCupLighting(stageGroup);
    }

    /**
     * Outside race setup a fixed lighting is used. Otherwise the cup tones are applied, and
     * SpriteSheet.initMission runs four times while the shared loopIndex goes from 0 to 3; loopIndex
     * is reset to 0 at the end.
     */
    static void applyCupLighting(int cup) {
        if (!raceConfigured && !inRaceMenu) {
            Canvas3D.setLighting(0, 10, 1);
            return;
        }
        Canvas3D.setLighting(skyTone, fogTone, groundTone);
        for (loopIndex = 0; loopIndex <= 3; loopIndex++) {
            SpriteSheet.initMission(cup, stageIndex);
        }
        loopIndex = 0;
    }

    /**
     * Picks stageGroup and currentTrack from selectedCar's block of 12 using the clock. Slot 5
     * takes one of the block's last two, and any other slot one of its first ten. Example:
     * selectedCar 1 gives 22 or 23 with slot 5, and 12 to 21 otherwise.
     */
    static void prepareBonus() {
        stageGroup = currentTrack = selectedSlot == 5
                ? 12 * (selectedCar + 1) - (Math.abs((int) System.currentTimeMillis() % 2) + 1)
                : 12 * selectedCar + Math.abs((int) System.currentTimeMillis()) % 10;
        stageIndex = 0;
    }

    /**
     * Fills the band from y 9 to y 192 when fill is set. It then draws a line at y 9, an 11-pixel
     * gradient band from y 15 and a line at y 192, and leaves the clip at the full screen.
     */
    static void drawScreenFrame(Graphics graphics, boolean fill) {
        graphics.setClip(0, 9, 176, 184);
        if (fill) {
            graphics.fillRect(0, 9, 176, 184);
        }
        graphics.setClip(0, 0, 176, 206);
        graphics.setColor(-85727);
        graphics.drawLine(0, 9, 176, 9);
        drawGradient(graphics, 0, 15, 176, 11, 16750689, 16772961, true);
        graphics.setColor(-85727);
        graphics.drawLine(0, 192, 176, 192);
    }

    // Draws a gradient in 32 bands; channels are kept in 16.16 fixed point.
    static void drawGradient(Graphics graphics, int x, int y, int width, int height, int fromColor, int toColor,
            boolean horizontal) {
        // Each channel is split into 32 equal steps. Band edges come from (step + 1) * width / 32,
        // so the bands cover the full size without gaps. Example with x 0 and width 176: band 0 is
        // 5 pixels wide and band 1 is 6.
        int currentX = x;
        int currentY = y;
        int red = (fromColor >> 16 & 0xff) << 16;
        int green = (fromColor >> 8 & 0xff) << 16;
        int blue = (fromColor & 0xff) << 16;
        int endRed = (toColor >> 16 & 0xff) << 16;
        int endGreen = (toColor >> 8 & 0xff) << 16;
        int endBlue = (toColor & 0xff) << 16;
        int stepRed = (endRed - red) / 32;
        int stepGreen = (endGreen - green) / 32;
        int stepBlue = (endBlue - blue) / 32;
        for (int step = 0; step < 32; step++) {
            graphics.setColor(0xff000000 | red + stepRed * step >> 16 << 16 | green + stepGreen * step >> 16 << 8
                    | blue + stepBlue * step >> 16 << 0);
            if (horizontal) {
                graphics.fillRect(currentX, currentY, (step + 1) * width / 32 - currentX, height);
                currentX = x + (step + 1) * width / 32;
            } else {
                graphics.fillRect(currentX, currentY, width, (step + 1) * height / 32 - currentY);
                currentY = y + (step + 1) * height / 32;
            }
        }
    }

    /**
     * Returns the path in reverse order, with each of the four directions turned to its opposite,
     * (d + 2) % 4. For example, 0, 1 becomes 3, 2.
     */
    static short[] convertPath(short[] directions) {
        short[] reversed = new short[directions.length];
        for (int k = 0; k < directions.length; k++) {
            reversed[directions.length - 1 - k] = (short) ((directions[k] + 2) % 4);
        }
        return reversed;
    }

    /**
     * In the race menu this is the chosen option. Otherwise it is the class of the current cup
     * race's track: its low 7 bits minus 7.
     */
    static int carIndex() {
        if (inRaceMenu) {
            return selectedOption;
        }
        return (trackCarClasses[missionIds[stageGroup][stageIndex]] & 127) - 7;
    }

    /**
     * Draws the car picture frame and four labelled bars scaled to percent: gearSpeeds[2] against
     * 250000, power against 3000, params[17] against 16 and params[14] against 257. Example: a
     * gearSpeeds[2] of 125000 fills half a bar.
     */
    static void drawCarStats(int frame) {
        spriteSlots[19].drawFrame(graphics, frame, 88, 78, 0);
        fonts[1].palette = 0;
        drawTextId(208, 1, 6, 109, 20);
        SpriteSheet.drawBarGauge(121, 109, 50, 6, player.gearSpeeds[2] * 100 / 250000);
        drawTextId(209, 1, 6, 119, 20);
        SpriteSheet.drawBarGauge(121, 119, 50, 6, player.power * 100 / 3000);
        drawTextId(210, 1, 6, 129, 20);
        SpriteSheet.drawBarGauge(121, 129, 50, 6, player.stats[17] * 100 / 16);
        drawTextId(211, 1, 6, 139, 20);
        SpriteSheet.drawBarGauge(121, 139, 50, 6, player.stats[14] * 100 / 257);
    }

    /**
     * Redraws the whole car selection screen. The highlight bar sits at 88 + 13 * row - 2, six
     * pixels lower for the confirm row, so row 3 gives 131. Each choice uses palette 1 when
     * unlocked and 2 when locked, and the confirm text uses palette 1 only when all three are
     * unlocked. Sheet 19 shows the picture for selectedOption, in palette 1 when its class is
     * locked.
     */
    private static void drawCarSelection(int slotText, boolean slotUnlocked, int optionText, boolean optionUnlocked,
            int carText, boolean carUnlocked) {
        graphics.setColor(0);
        ActorAi.fillClipRect(0, 0, 176, 206);
        int row = menuCursor[menuDepth];
        fonts[0].palette = 1;
        drawTextId(5, 0, 1, 77, 36);
        fonts[0].palette = 0;
        int barY = 88 + 13 * row - 2;
        if (row > 2) {
            barY += 6;
        }
        graphics.setColor(0);
        graphics.drawLine(0, barY - 1, 176, barY - 1);
        drawGradient(graphics, 0, barY, 176, 13, 16691750, 16677961, true);
        graphics.setColor(0);
        graphics.drawLine(0, barY + 13, 176, barY + 13);
        drawTextId(14, 0, 2, 88, 20);
        fonts[0].palette = slotUnlocked ? 1 : 2;
        drawTextId(slotText, 0, 60, 88, 20);
        fonts[0].palette = 0;
        spriteSlots[18].drawAnchor(graphics, 3, 0, 47, 92, 0);
        spriteSlots[18].drawAnchor(graphics, 0, 0, 177, 92, 0);
        drawTextId(15, 0, 2, 101, 20);
        fonts[0].palette = optionUnlocked ? 1 : 2;
        drawTextId(optionText, 0, 60, 101, 20);
        fonts[0].palette = 0;
        spriteSlots[18].drawAnchor(graphics, 3, 0, 47, 105, 0);
        spriteSlots[18].drawAnchor(graphics, 0, 0, 177, 105, 0);
        drawTextId(16, 0, 2, 114, 20);
        fonts[0].palette = carUnlocked ? 1 : 2;
        drawTextId(carText, 0, 60, 114, 20);
        fonts[0].palette = 0;
        spriteSlots[18].drawAnchor(graphics, 3, 0, 47, 118, 0);
        spriteSlots[18].drawAnchor(graphics, 0, 0, 177, 118, 0);
        fonts[0].palette = slotUnlocked && optionUnlocked && carUnlocked ? 1 : 2;
        drawTextId(17, 0, 88, 133, 17);
        fonts[0].palette = 0;
        spriteSlots[19].palette = !optionUnlocked ? 1 : 0;
        spriteSlots[19].drawFrame(graphics, selectedOption, 88, 169, 0);
        drawSoftKey(116, true);
        drawSoftKey(118, false);
    }

    /**
     * Places five stars at random, with x from Canvas3D.randomRange(0, 2048) and y from
     * Canvas3D.randomRange(0, 50).
     */
    static final void scatterStars() {
        for (int k = 0; k < 5; k++) {
            skyStars[k][0] = Canvas3D.randomRange(0, 2048);
            skyStars[k][1] = Canvas3D.randomRange(0, 50);
        }
    }

    // Converts a fixed-point speed for display, using the unit selected by useKmh.
    static final int scaleValue(int value) {
        // Zero returns at once. With useKmh the factor is 36 / 10, the inverse of the 10 / 36 used
        // when cars are loaded; otherwise it is 2237 / 1000. The 4.12 fraction is then dropped.
        // Example: 40960 (10.0) gives 36, or 22 with the second factor. The product fits in an int
        // only while value is below about 960000.
        if (value == 0) {
            return 0;
        }
        int factor;
        int divisor;
        if (useKmh) {
            factor = 36;
            divisor = 10;
        } else {
            factor = 2237;
            divisor = 1000;
        }
        return (value * factor / divisor) >> 12;
    }

    /**
     * Sorts cameraAngle into 512-wide sectors: (256, 768] gives 0, (-256, 256] gives 1, (-768,
     * -256] gives 2, and both (768, 1280] and (-1280, -768] give 3. Anything at or below -1280, or
     * above 1280, gives -1.
     */
    static final int getLaneIndex() {
        int lane = -1;
        if (cameraAngle > 256 && cameraAngle <= 768) {
            lane = 0;
        } else if (cameraAngle > -256 && cameraAngle <= 256) {
            lane = 1;
        } else if (cameraAngle > -768 && cameraAngle <= -256) {
            lane = 2;
        } else if ((cameraAngle <= -1280 || cameraAngle > -768) && (cameraAngle <= 768 || cameraAngle > 1280)) {
            lane = -1;
        } else {
            lane = 3;
        }
        return lane;
    }

    /**
     * Position on a track counted from its other end, as cars driving the track reversed see it.
     */
    static int mirrorPos(int track, int pos) {
        return trackLength[track] - 1 - pos;
    }

    /**
     * One of the four directions, 0 to 3, chosen at random.
     */
    static int randomDirection() {
        return Canvas3D.randomRange(0, 4);
    }

    /**
     * Marks sprite sheet id for loading; the default steps of GameScene.runLoadStep load one
     * requested sheet per call.
     */
    static void requestSprite(int id) {
        if (!spriteRequested[id]) {
            spriteRequested[id] = true;
            requestedSpriteCount++;
        }
    }
}
