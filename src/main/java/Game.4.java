/*
 * Holds the game's state in static fields and fills them in runStep, one step per call, so the
 * screen can be redrawn between steps. Each call runs the case for focusIndex and then advances
 * it. Steps without a case, such as 12 to 49 and 65 to 81, do nothing unless autoAdvanceCount is
 * positive; then each one loads the next bank flagged in doneFlags from the resource opened at
 * step 11. Step 6 reads the level, path, frame and group tables from resource "/1" in a fixed
 * order. Later steps build the cars, cache and release sprites, load images and pick nextScreen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
   static final int[] stageIds = { 25, 26, 27, 28, 29 };
   static final int[] carIds;
   static final int[] colIndexTable;
   static final int[] bandTable;
   static final int[][] frameTables;
   static final int[][] frameIndexTables;

   static long startTime;
   static long elapsedTicks;

   static int screenState;

   static int subStep;

   /**
    * Checked at step 83: once it is non-null, runStep returns true there without loading the image
    * again.
    */
   static Image bgImage;

   static byte[] playerRecords;

   /**
    * Changes several steps: step 6 reads source 3, step 7 takes the stage from choice3, step 82
    * always picks screen 61, and step 84 ends loading at once.
    */
   static boolean demoMode;

   static boolean hasMenu;

   /**
    * Step 4 calls saveOrLoadState(true) only while this is true and allCleared is false, and then
    * always clears it.
    */
   static boolean mapLoaded;

   /**
    * Used at step 2 as the row into frameIndexTables, and at step 6 to choose source 1 (when zero)
    * or source 2.
    */
   static int   cashIndex;
   static int   altIndex;

   static int   choice3;

   static boolean allCleared;

   static Sprite[] bannerSprites;

   static int extraCount;

   /**
    * Sized at step 53 as 22 plus extraImageCount plus extraCount, the same length as imageCache.
    */
   static byte[][] frameData;
   static Image[][] imageCache;

   static byte[] paletteA;
   static byte[] paletteB;
   static Sprite backgroundSprite;
   static Sprite altRenderer;

   /** Current step of the loading state machine. */
   static int focusIndex;

   /**
    * Shared cursor. Steps 11 and onward use it as the bank index scanned by the default step.
    * Steps 59 and 60 reset it and use it as an index into tileImages.
    */
   static int animFrame2;

   /**
    * Read only at step 60, where entry 2 plus animFrame2 gives the image to load. Dropped at step
    * 62.
    */
   static int[] headerValues;

   /**
    * A 1024-entry scratch buffer that exists only during step 62, around the call to
    * rebuildTileImages.
    */
   static int[] bufferInts;

   static Image[] tileImages;
   static Image baseImage;

   static Image[][] frameImages;

   /**
    * Divisor at step 63; a value of zero would throw ArithmeticException there.
    */
   static byte lanes;

   /**
    * One entry per frameImages[0] slot: the image width divided by lanes, or 0 where the slot is
    * null.
    */
   static short[] spriteIndexTable;

   /**
    * Set only at step 82, and read at step 83 where the value 70 makes the background image load.
    */
   static int nextScreen;

   static int levelCount;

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

   static int pathCount;

   static short[] labelIds;
   static short[] pathLen;

   static short[][] pathNodes;

   static short[] eventIds;

   static int[] intTableD;
   static short[] pathSpeed;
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

   /**
    * Holds the second count read for each path row, because the first count read into it is
    * overwritten. The first count survives only as pathStepsA[row].length - 1.
    */
   static short[] pathCountA;

   static short[] pathPoints;

   static short[][] pathPointList;

   /**
    * Each row has one slot beyond the values read; that extra last slot holds pathLinkB for the
    * row.
    */
   static short[][] pathStepsA;

   /**
    * Like pathStepsA, each row's extra last slot holds pathLinkC.
    */
   static short[][] frameTable;

   static byte[] pathFlagsA;
   /**
    * Per-row count that sizes the ten per-row arrays below at count + 1. It is stored as a byte,
    * so a read above 127 wraps negative.
    */
   static byte[] pathFlagsB;

   static byte[][] byteGridA;
   static byte[][] byteGridB;

   static int[][] pathDataC;
   static byte[][] byteGridC;
   static byte[][] byteGridD;
   static byte[][] byteGridE;

   static boolean[][] pathBoolA;

   static int[][] pathIntA;
   static int[][] pathIntB;

   static byte[][] byteGridF;

   static boolean[] pathActive;

   static int[] intTableG;

   static int[] flagTable;

   static int[][] intGridA;

   static short[] itemFlags;

   static int frameCount;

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

   static int groupCount;

   static short[] groupA;
   static short[] groupCountA;
   static short[] groupB;
   static short[] groupC;
   static short[] groupD;

   static int[] groupIntA;
   static int[] choiceCounts;

   static short[][] groupListA;
   static short[][] groupListB;
   static short[][] groupListC;
   static short[][] groupListD;

   static int[][] groupIntListA;
   static int[][] groupIntListB;

   static byte byteCount;

   /**
    * Low nibble of each packed value read at the end of step 6; byteTableB holds the high nibble.
    */
   static byte[] byteTableA;
   static byte[] byteTableB;

   static int[] byteExtra;

   static boolean flagGr;

   static int worldIndex;
   static int levelIndex;

   static int curKind;
   /**
    * Row into the path tables for the current world and level, set at step 6 from cellIndex and
    * read at step 7 for the stage choice.
    */
   static int carIndex;

   static int extraImageCount;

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

   /**
    * The bank returned by loadDataChunk for the player at step 7. Step 11 flags it for loading and
    * step 50 caches that banner as Car.carSprite.
    */
   static int activeBank;

   static Car player;
   /**
    * Always four slots, but step 7 fills only two of them when screenState is 85, so slots 2 and 3
    * stay null then.
    */
   static Car[] enemies;

   static Car[] actorList;
   static Car bonusCar;

   static Car[] bulletSprites;

   static short[] pathMarks;
   static short[] pathCodes;

   static short[] frameListCountA;
   static short[] frameListCountB;

   static short[][] frameListA;
   static short[][] frameListB;

   /**
    * One flag per bank index 0 to 27. The default step loads only the flagged banks, in that
    * range, and step 58 drops the array.
    */
   static boolean[] doneFlags;

   /**
    * While positive, steps without a case load banks; step 8 and the end of the bank scan set it
    * back to zero.
    */
   static int autoAdvanceCount;

   /**
    * Loading state machine. Each call advances the load by one step,
    * so a progress bar can be drawn between steps.
    *
    * @return true once loading is finished.
    */
   private static boolean runStep() throws Exception {
      // Runs a collection before every step so that memory released by the last step can be reused
      // before the next allocation.
      System.gc();

      // Case numbers leave gaps; those steps fall to default, and since default and most cases end
      // with break, focusIndex still moves on by one.
      switch (focusIndex) {
         case  0:
         case 64:
            break;

         case  1:
            // Allocate load flags and actor tables
            doneFlags = new boolean[28];

            // Some actor tables get 9 entries and others 10, so loops over them have to respect
            // each array's own length.
            actorHp     = new int[9];
            actorX      = new int[10];
            actorY      = new int[10];
            actorDir    = new int[10];
            actorState  = new int[9];
            actorTimer  = new int[9];
            actorTarget = new int[9];
            actorFlags  = new int[10];
            actorAnim   = new int[9];

            clipLeft    = new int[10];
            clipWidth2  = new int[10];
            actorSpawn  = new short[9];
            actorBoxes  = new Car[9][10];
            inputIndex = new short[9];
            actorShapes   = new Car[9][10];

            intTableAB    = new int[10];
            intTableAC     = new int[10];
            intTableAD     = new int[10];

            break;
         case  2:
            // Takes the first entry of the cashIndex row in frameIndexTables as the level to load.
            loadLevelData(frameIndexTables[cashIndex][0]);
            break;

         case  3:
            loadMinimap();
            break;

         case  4:
            // Saves only when a map was loaded and the game is not fully cleared; mapLoaded is
            // then reset either way, so a second pass through this step does nothing.
            if (!allCleared && mapLoaded) {
               saveOrLoadState(true);
            }
            mapLoaded    = false;
            break;

         case  5:
            // Reads sections 4 and 5 of resource "/7" and closes it before resetLevel runs.
            MathUtil.loadResource("/7");
            MathUtil.readSection(4);
            MathUtil.readSection(5);
            MathUtil.close();
            resetLevel();
            break;

         case  6: {
            // Load level tables
            MathUtil.loadResource("/1");

            // Picks the source inside "/1": demo mode gives 3 after resetCursor, cashIndex 0 gives
            // 1, and any other cashIndex gives 2. For example, cashIndex 2 outside demo mode
            // selects source 2.
            int mode;
            if (demoMode) {
               resetCursor();
               mode = 3;
            } else if (cashIndex == 0) {
               mode = 1;
            } else {
               mode = 2;
            }
            MathUtil.selectSource(mode);

            // Each read takes the next value from the selected source, so every read below must
            // stay in this exact order to line up with the data.
            levelCount       = MathUtil.readInt();

            objType      = new short[levelCount];
            objParamCount   = new short[levelCount];
            objParams     = new short[levelCount][];
            objGroup       = new short[levelCount];
            objX      = new short[levelCount];
            objY      = new short[levelCount];
            objW      = new short[levelCount];
            objH      = new short[levelCount];
            objSpeed = new short[levelCount];
            objDelay   = new short[levelCount];
            objRange       = new short[levelCount];
            objLayer     = new short[levelCount];
            rowCounts      = new short[levelCount];

            cellIndex      = new short[levelCount][];
            intTableA             = new int[levelCount];

            objEvents     = new short[levelCount][];
            objHp       = new short[levelCount];
            objScore    = new short[levelCount];

            intTableB        = new int[levelCount];
            intTableC      = new int[levelCount];

            int row;
            // Reads one object row per level. Variable-length lists (objParams, cellIndex,
            // objEvents) are each preceded by their count, and each count sizes its array before
            // the values are read.
            for (row = 0; row < levelCount; row++) {

               objType[row]      = (short) MathUtil.readWord();
               objParamCount[row]   = (short) MathUtil.readInt();
               objParams[row]     = new short[objParamCount[row]];

               for (int i = 0; i < objParamCount[row]; i++) {
                  objParams[row][i] = (short) MathUtil.readWord();
               }

               objGroup[row] = (short) MathUtil.readInt();

               // X is read with readWord but Y with readInt; keep the two reads as they are, since
               // either one determines where the following fields start.
               objX[row]     = (short)MathUtil.readWord();
               objY[row] = (short)MathUtil.readInt();

               objW[row] = (short) MathUtil.readInt();
               objH[row] = (short) MathUtil.readInt();
               objSpeed[row]  = (short) MathUtil.readInt();
               // objLayer is read before objDelay, the reverse of the order in which the arrays
               // are declared and allocated.
               objLayer[row]    = (short) MathUtil.readInt();
               objDelay[row]= (short) MathUtil.readInt();

               objRange[row]      = (short) MathUtil.readInt();
               rowCounts[row]     = (short) MathUtil.readInt();
               cellIndex[row]     = new short[rowCounts[row]];

               for (int i = 0; i < rowCounts[row]; i++) {
                  cellIndex[row][i] = (short) MathUtil.readInt();
               }

               intTableA[row]             = MathUtil.readInt();
               objEvents[row]     = new short[intTableA[row]];
               for (int i = 0; i < intTableA[row]; i++) {
                  objEvents[row][i] = (short) MathUtil.readInt();
               }

               objHp[row]   = (short) MathUtil.readInt();
               objScore[row] = (short) MathUtil.readInt();

               intTableB[row]      = MathUtil.readInt();
               intTableC[row]  = MathUtil.readInt();
            }

            // Needs worldIndex below levelCount and levelIndex below rowCounts[worldIndex], or
            // this lookup throws. Demo mode leaves carIndex unchanged.
            if (!demoMode) {
               carIndex = cellIndex[worldIndex][levelIndex];
            }

            // Path tables
            pathCount = MathUtil.readInt();

            labelIds     = new short[pathCount];
            pathLen     = new short[pathCount];
            pathNodes    = new short[pathCount][];
            eventIds  = new short[pathCount];
            intTableD   = new int[pathCount];
            timeLimits   = new short[pathCount];
            pathDir     = new short[pathCount];
            carTypeIds    = new int[pathCount];
            pathGroup      = new short[pathCount];
            bonusList = new int[pathCount];

            pathX        = new short[pathCount];
            pathY        = new short[pathCount];
            pathW        = new short[pathCount];
            pathH        = new short[pathCount];
            pathLinkA      = new short[pathCount];
            pathLinkB      = new short[pathCount];
            pathLinkC      = new short[pathCount];
            pathPoints      = new short[pathCount];
            pathPointList  = new short[pathCount][];
            pathActive     = new boolean[pathCount];
            intTableG       = new int[pathCount];
            flagTable   = new int[pathCount];
            intGridA    = new int[pathCount][];
            itemFlags      = new short[pathCount];

            pathSpeed     = new short[pathCount];
            pathCountA    = new short[pathCount];
            pathStepsA    = new short[pathCount][];
            frameTable     = new short[pathCount][];

            pathFlagsA   = new byte[pathCount];
            pathFlagsB   = new byte[pathCount];
            byteGridA    = new byte[pathCount][];
            byteGridB  = new byte[pathCount][];
            pathDataC    = new int[pathCount][];
            byteGridC    = new byte[pathCount][];
            byteGridD        = new byte[pathCount][];
            byteGridE      = new byte[pathCount][];
            pathBoolA     = new boolean[pathCount][];
            pathIntA    = new int[pathCount][];
            pathIntB    = new int[pathCount][];
            byteGridF = new byte[pathCount][];

            pathMarks      = new short[pathCount];
            pathCodes      = new short[pathCount];

            for (row = 0; row < pathCount; row++) {
               labelIds[row]         = (short) MathUtil.readWord();
               pathLen[row]        = (short) MathUtil.readInt();
               pathNodes[row]      = new short[pathLen[row]];
               for (int i = 0; i < pathLen[row]; i++) {
                  pathNodes[row][i] = (short) MathUtil.readWord();
               }

               eventIds[row]       = (short) MathUtil.readWord();
               intTableD[row]        = MathUtil.readWord();
               pathSpeed[row]       = (short) MathUtil.readInt();
               timeLimits[row]        = (short) MathUtil.readWord();
               pathDir[row]           = (short) MathUtil.readInt();
               carTypeIds[row]        = MathUtil.readWord();
               pathCodes[row]            = (short) MathUtil.readWord();
               pathCountA[row]       = (short) MathUtil.readInt();
               // Allocated one longer than the count so that the last slot can later take
               // pathLinkB. For example, a count of 3 gives length 4 and fills indexes 0 to 2
               // here.
               pathStepsA[row]     = new short[pathCountA[row] + 1];
               for (int i = 0; i < pathCountA[row]; i++) {
                  pathStepsA[row][i] = (short) MathUtil.readInt();
               }

               // Overwrites pathCountA with the count for frameTable. With counts 3 then 5,
               // pathStepsA has length 4, frameTable has length 6 and pathCountA ends as 5.
               pathCountA[row]      = (short) MathUtil.readInt();
               frameTable[row]        = new short[pathCountA[row] + 1];
               for (int i = 0; i < pathCountA[row]; i++) {
                  frameTable[row][i] = (short) MathUtil.readInt();
               }

               bonusList[row]= MathUtil.readInt();

               pathFlagsA[row]  = (byte) MathUtil.readInt();
               pathFlagsB[row]  = (byte) MathUtil.readInt();
               // All ten per-row arrays get pathFlagsB + 1 slots, but only the first pathFlagsB
               // slots are read. The last slot of each stays at its default: 0, or false for
               // pathBoolA.
               byteGridA[row]   = new byte[pathFlagsB[row] + 1];
               byteGridB[row]  = new byte[pathFlagsB[row] + 1];
               pathDataC[row]    = new int[pathFlagsB[row] + 1];
               byteGridC[row]      = new byte[pathFlagsB[row] + 1];
               byteGridD[row]        = new byte[pathFlagsB[row] + 1];
               byteGridE[row]   = new byte[pathFlagsB[row] + 1];
               pathBoolA[row]       = new boolean[pathFlagsB[row] + 1];
               pathIntA[row]    = new int[pathFlagsB[row] + 1];
               pathIntB[row]    = new int[pathFlagsB[row] + 1];
               byteGridF[row]    = new byte[pathFlagsB[row] + 1];
               for (int i = 0; i < pathFlagsB[row]; i++) {
                  byteGridA[row][i] = (byte) MathUtil.readInt();
               }

               for (int i = 0; i < pathFlagsB[row]; i++) {
                  byteGridB[row][i] = (byte) MathUtil.readInt();
               }

               for (int i = 0; i < pathFlagsB[row]; i++) {
                  pathDataC[row][i] = MathUtil.readWord();
               }

               for (int i = 0; i < pathFlagsB[row]; i++) {
                  byteGridC[row][i] = (byte) MathUtil.readInt();
               }

               for (int i = 0; i < pathFlagsB[row]; i++) {
                   byteGridD[row][i] = (byte) MathUtil.readInt();
               }

               for (int i = 0; i < pathFlagsB[row]; i++) {
                  byteGridE[row][i] = (byte) MathUtil.readInt();
               }

               for (int i = 0; i < pathFlagsB[row]; i++) {
                  // Only the value 1 counts as true here; 0, 2 and any other value give false.
                  pathBoolA[row][i] = MathUtil.readInt() == 1;
               }

               for (int i = 0; i < pathFlagsB[row]; i++) {
                  pathIntA[row][i] = MathUtil.readWord();
               }

               for (int i = 0; i < pathFlagsB[row]; i++) {
                  pathIntB[row][i] = MathUtil.readWord();
               }

               for (int i = 0; i < pathFlagsB[row]; i++) {
                  byteGridF[row][i] = (byte) MathUtil.readInt();
               }

               pathGroup[row]   = (short) MathUtil.readInt();
               pathX[row]     = (short) MathUtil.readInt();
               pathY[row]     = (short) MathUtil.readInt();
               pathW[row]     = (short) MathUtil.readInt();
               pathH[row]     = (short) MathUtil.readInt();

               pathLinkA[row]   = (short) MathUtil.readInt();
               pathLinkB[row]   = (short) MathUtil.readInt();
               // Fills the spare slot reserved at allocation, so the last entry of pathStepsA for
               // each row is always pathLinkB.
               pathStepsA[row][pathStepsA[row].length - 1] = pathLinkB[row];
               pathLinkC[row]   = (short) MathUtil.readInt();
               // In the same way, the last entry of frameTable for each row is always pathLinkC.
               frameTable[row][frameTable[row].length - 1] = pathLinkC[row];
               // Tests only the lowest bit, so 3 gives true and 2 gives false.
               pathActive[row] = (MathUtil.readInt() & 1) == 1 ? true: false;
               intTableG[row]    = MathUtil.readWord();
               flagTable[row]  = MathUtil.readInt();
               intGridA[row] = new int[flagTable[row]];

               for (int i4 = 0; i4 < flagTable[row]; ++i4) {
                  intGridA[row][i4] = MathUtil.readInt();
               }

               pathPoints[row]      = (short)    MathUtil.readInt();
               pathPointList[row] = new short[pathPoints[row]];
               for (int i4 = 0; i4 < pathPoints[row]; ++i4) {
                  pathPointList[row][i4] = (short) MathUtil.readInt();
               }
               itemFlags[row] = (short) MathUtil.readInt();
            }

            // Load frame data
            frameCount = MathUtil.readInt();

            frameKeyA        = new short[frameCount];
            frameKeyB       = new short[frameCount];
            frameKeyC       = new short[frameCount];
            frameKeyD       = new short[frameCount];
            frameKeyE       = new short[frameCount];
            frameListCountA = new short[frameCount];
            frameListCountB = new short[frameCount];
            frameKeyF       = new short[frameCount];
            frameKeyG       = new short[frameCount];
            // These two row arrays are sized by frameCount, as the loop below fills them by frame
            // row.
            frameListA      = new short[frameCount][];
            frameListB      = new short[frameCount][];
            frameIntA       = new int[frameCount];

            frameIntB   = new int[frameCount];
            frameLinkA      = new short[frameCount];
            frameLinkB        = new short[frameCount];
            frameLinkC       = new short[frameCount];
            boolTable        = new boolean[frameCount];

            frameLinkD       = new short[frameCount];
            frameExtraA         = new short[frameCount];
            frameExtraB   = new short[frameCount];
            frameExtraC       = new short[frameCount];
            for (row = 0; row < frameCount; row++) {
               frameKeyA[row]      = (short) MathUtil.readInt();
               frameKeyB[row]    = (short) MathUtil.readInt();
               frameKeyC[row]     = (short) MathUtil.readInt();
               frameKeyD[row]    = (short) MathUtil.readInt();
               frameKeyE[row]  = (short) MathUtil.readInt();
               frameKeyF[row]     = (short) MathUtil.readInt();
               frameKeyG[row]   = (short) MathUtil.readInt();

               // Each frame row carries two lists, each preceded by its own count, read back to
               // back.
               frameListCountA[row] = (short) MathUtil.readInt();
               frameListA[row] = new short[frameListCountA[row]];
               for (int i = 0; i < frameListCountA[row]; i++) {
                  frameListA[row][i] = (short) MathUtil.readInt();
               }

               frameListCountB[row] = (short) MathUtil.readInt();
               frameListB[row] = new short[frameListCountB[row]];
               for (int i = 0; i < frameListCountB[row]; i++) {
                  frameListB[row][i] = (short) MathUtil.readInt();
               }

               frameLinkA[row]     = (short) MathUtil.readInt();
               frameLinkB[row]   = (short) MathUtil.readInt();
               frameLinkC[row]   = (short) MathUtil.readWord();
               frameLinkD[row]     = (short) MathUtil.readInt();
               frameIntA[row] = MathUtil.readInt();
               frameIntB[row] = MathUtil.readInt();
               boolTable[row]     = MathUtil.readInt() == 1;

               frameExtraA[row]       = (short) MathUtil.readInt();
               frameExtraB[row] = (short) MathUtil.readInt();
               frameExtraC[row]     = (short) MathUtil.readInt();
            }

            // Load group data
            groupCount = MathUtil.readInt();

            groupA      = new short[groupCount];
            groupCountA    = new short[groupCount];
            groupB      = new short[groupCount];
            groupC      = new short[groupCount];
            groupD      = new short[groupCount];
            groupIntA    = new int[groupCount];
            choiceCounts = new int[groupCount];

            groupListA    = new short[groupCount][];
            groupListB = new short[groupCount][];
            groupListC  = new short[groupCount][];
            groupListD     = new short[groupCount][];

            groupIntListA    = new int[groupCount][];
            groupIntListB  = new int[groupCount][];

            for (row = 0; row < groupCount; row++) {
               groupA[row]        = (short) MathUtil.readInt();
               groupCountA[row]      = (short) MathUtil.readInt();
               groupListA[row]    = new short[groupCountA[row]];
               for (int i = 0; i < groupCountA[row]; i++) {
                  groupListA[row][i] = (short) MathUtil.readInt();
               }
               groupB[row]        = (short) MathUtil.readInt();
               groupListB[row]     = new short[groupB[row]];
               for (int i = 0; i < groupB[row]; i++) {
                  groupListB[row][i] = (short) MathUtil.readInt();
               }

               groupC[row]    = (short) MathUtil.readInt();
               groupListC[row]     = new short[groupC[row]];
               for (int i = 0; i < groupC[row]; i++) {
                  groupListC[row][i] = (short) MathUtil.readInt();
               }

               groupD[row]        = (short) MathUtil.readInt();
               groupListD[row]     = new short[groupD[row]];
               for (int i = 0; i < groupD[row]; i++) {
                  // groupListD values are read with readWord; the other group lists use readInt.
                  groupListD[row][i] = (short) MathUtil.readWord();
               }

               groupIntA[row]    = MathUtil.readInt();
               groupIntListA[row] = new int[groupIntA[row]];
               for (int i = 0; i < groupIntA[row]; i++) {
                  groupIntListA[row][i] = MathUtil.readInt();
               }
               choiceCounts[row] = MathUtil.readInt();
               groupIntListB[row]  = new int[choiceCounts[row]];
               for (int i = 0; i < choiceCounts[row]; i++) {
                  groupIntListB[row][i] = MathUtil.readInt();
               }
            }

            // Packed nibble pairs, each with a word value
            byteCount = (byte) MathUtil.readInt();
            byteTableA = new byte[byteCount];
            byteTableB = new byte[byteCount];
            byteExtra = new int[byteCount];
            for (row = 0; row < byteCount; row++) {
               // The byte cast sign-extends, but masking before the shift keeps both halves in 0
               // to 15. For example, 0xF3 gives byteTableA 3 and byteTableB 15.
               byte packed = (byte) MathUtil.readInt();
               byteTableA[row] = (byte) (packed & 0x0F);
               byteTableB[row] = (byte) ((packed & 0xF0) >> 4);
               byteExtra[row] = MathUtil.readWord();
            }

            // Closes "/1" before initSlots, which runs after all the tables above exist.
            MathUtil.close();
            initSlots();
            break;
         }

         case  7: {
            player = new Car(0);
            Car car;

            // Outside demo mode, curKind and stageChoice both come from the path row chosen at
            // step 6: curKind from pathDir and stageChoice from pathSpeed.
            final int stageChoice;
            if (demoMode) {
               stageChoice = choice3;
            } else {
               curKind = pathDir[cellIndex[worldIndex][levelIndex]];
               stageChoice = pathSpeed[carIndex];
            }

            // The return value is kept in activeBank, which steps 11 and 50 use as a bank and
            // banner index.
            activeBank = loadDataChunk(stageChoice, player);


            int i = 0;
            bulletSprites = new Car[2];
             // Each of the two bullet cars gets a fresh 31-entry dimensions array, and only
             // entries 7 and 11 are set.
             while (i < 2) {
               car = bulletSprites[i] = new Car(6);
               car.dimensions = new short[31];
               car.dimensions[7] = 250;
               car.dimensions[11] = 200;
               i++;
             }

            i = 0;
            enemies = new Car[4];
            // Builds two enemies when screenState is 85 and four otherwise, always into an array
            // of four.
            while (i < (screenState == 85?2:4)) {
               car = enemies[i] = new Car(2);
               car.dimensions = new short[31];
               car.dimensions[7] = 120;
               car.dimensions[11] = 200;
               i++;
            }

            actorList = new Car[3];
            for (i = 0; i < 3; i++) {
               // dimensions is not allocated here, so it must already exist after the Car(1)
               // constructor or linkTo, before entries 7 and 11 are written.
               car = actorList[i] = new Car(1);
               car.linkTo(player);
               car.dimensions[7] = 120;
               car.dimensions[11] = 200;
            }

            // Bonus car
            bonusCar = new Car(3);
            loadDataChunk(3, bonusCar);
            // Halves entry 11 after loadDataChunk has filled it, using integer division, so for
            // example 201 becomes 100.
            bonusCar.dimensions[11] /= 2;
            System.gc();
            break;
         }

         case  8:
            // Clears autoAdvanceCount before refreshPortals(false), so steps without a case do
            // nothing unless it is raised again.
            autoAdvanceCount = 0;
            refreshPortals(false);
            break;

         case 9:
            // Steps 9 to 11 flag the banks that the default step loads afterwards; flags only take
            // effect while autoAdvanceCount is positive.
            markDone(8);
            markDone(9);
            markDone(2);
            break;

         case 10:
            markDone(20);
            markDone(21);
            markDone(22);
            break;

         case 11:
            markDone(activeBank);
            markDone(17);
            markDone(16);
            markDone(23);
            markDone(7);
            markDone(27);
            markDone(12);

            animFrame2 = 0;
            // Leaves "/6" open and sets animFrame2 to 0, so the default steps that follow can load
            // flagged banks from it; the scan closes the resource when it passes index 27.
            MathUtil.loadResource("/6");
            break;

         // Case 50: Cache sprite fields from bannerSprites
         case 50:
            // These banner indexes match the banks flagged at steps 10 and 11, so this step relies
            // on those banks having been loaded first.
            backgroundSprite  = bannerSprites[20];
            Car.font  = bannerSprites[21];
            Car.iconSprite   = bannerSprites[22];
            Car.carSprite   = bannerSprites[activeBank];
            altRenderer   = bannerSprites[23];
            Car.signSprite     = bannerSprites[8];
            Car.flagSprite    = bannerSprites[9];
            break;

         case 51:
         case 52:
            // Steps 51 and 52 share this body, so the three calls run once in each step.
            addTextWidth(bannerSprites[16], 3);
            addTextWidth(bannerSprites[16], 4);
            addTextWidth(bannerSprites[16], 5);
            break;

         // Case 53: Init imageCache array
         case 53:
            // Sized from extraImageCount and extraCount as they stand at this step; step 55 sets
            // extraCount to 0 later, which does not resize these arrays.
            imageCache = new Image[22 + extraImageCount + extraCount][];

            paletteB = new byte[9];
            paletteA = new byte[9];
            frameData = new byte[22 + extraImageCount + extraCount][];
            break;

         case 54:
            // Banks 7, 12 and 27 are passed as the second argument here, so they must be loaded
            // before this step.
            buildScaledSprite(4, 7, 4, -1, -1, 5);
            buildScaledSprite(0, 7, 0, -1, -1, 5);
            buildScaledSprite(1, 7, 1, -1, -1, 5);
            buildScaledSprite(2, 7, 2, -1, -1, 5);
            buildScaledSprite(3, 7, 3, -1, -1, 5);
            buildScaledSprite(5, 12, 0, -1, -1, 4);
            buildScaledSprite(6, 12, 1, -1, -1, 4);
            buildScaledSprite(7, 12, 2, -1, -1, 4);
            buildScaledSprite(8, 12, 3, -1, -1, 4);
            buildScaledSprite(9, 12, 4, -1, -1, 4);
            buildScaledSprite(14, 8, 7, -1, -1, 4);
            buildScaledSprite(14, 27, 0, -1, -1, 4);
            // Frees banks 7, 16 and 27 only after all the scaled sprites above are built, so these
            // calls must stay after them.
            freeBank(7);
            freeBank(16);
            freeBank(27);
            System.gc();
            break;

         case 55:

            extraCount = 0;
            MathUtil.loadResource("/6");
            loadBank(3, false);
            MathUtil.close();

            System.gc();

            // Each banner is given the clip 0, 0, -1, -1 before release; the same pair of calls
            // repeats for each index below.
            bannerSprites[17].setClip(0,0,-1,-1);
            bannerSprites[17].release();

            bannerSprites[23].setClip(0,0,-1,-1);
            bannerSprites[23].release();

            bannerSprites[12].setClip(0,0,-1,-1);
            bannerSprites[12].release();

            bannerSprites[8].setClip(0,0,-1,-1);
            bannerSprites[8].release();

            bannerSprites[9].setClip(0,0,-1,-1);
            bannerSprites[9].release();

            bannerSprites[21].setClip(0,0,-1,-1);
            bannerSprites[21].release();

            bannerSprites[22].setClip(0,0,-1,-1);
            bannerSprites[22].release();

            // Keeps a reference to banner 17 in Car.skidSprite after its release call above.
            Car.skidSprite = bannerSprites[17];

            break;

         case 56:
            bannerSprites[20].setClip(0,0,-1,-1);
            bannerSprites[20].release();
            break;


         case 57:
            // The same call as step 8, but with true.
            refreshPortals(true);
            break;

         case 58:
            // From here on the default step must not run with autoAdvanceCount above zero, because
            // it reads doneFlags.
            doneFlags                     = null;
            initLevelTable();
            break;

         case 59:
            // Opens "/5" and leaves it open through step 60; step 61 closes it.
            MathUtil.loadResource("/5");
            baseImage = MathUtil.loadImage(3);
            frameImages = new Image[1][98];
            animFrame2  = 0;
            break;

         case 60:
            tileImages                 = new Image[1];
            // animFrame2 is 0 here, so this loads the image named by headerValues[2] into the
            // single slot of tileImages.
            tileImages[animFrame2]   = MathUtil.loadImage(headerValues[2 + animFrame2]);
            animFrame2                     = 0;
            break;

         case 61:
            System.gc();
            MathUtil.close();
            break;

         case 62:
            bufferInts   = new int[1024];
            // Uses the 1024-entry scratch buffer; it and headerValues are dropped right after, so
            // rebuildTileImages must not keep them for later steps.
            rebuildTileImages(0);
            headerValues      = null;
            bufferInts    = null;
            break;

         case 63:
            spriteIndexTable   = new short[98];
            for (int i = 0; i < 98; i++) {
               // Null slots leave their entry at 0. For example, a width of 96 with lanes 4 stores
               // 24.
               if (frameImages[0][i] != null) {
                  spriteIndexTable[i] = (short) (frameImages[0][i].getWidth() / lanes);
               }
            }
            System.gc();
            break;

         // Case 82: Choose the next screen
         case 82:
            // Demo mode always goes to 61 and copies altIndex into curKind. Otherwise, when flagGr
            // is set, screen 66 is chosen only at level 0 with objHp below 255 and the game not
            // fully cleared. When neither holds, nextScreen keeps its value.
            if (demoMode) {
               curKind = altIndex;
               nextScreen   = 61;
            } else if (flagGr) {
               if (levelIndex == 0 && objHp[worldIndex] < 255 && !allCleared) {
                  nextScreen = 66;
               } else {
                  nextScreen = 61;
               }
            }

            break;

         // Case 83: Load the background image
         case 83:
            System.gc();

            // Returns true with focusIndex still 83, so steps 84 and 85 do not run on this path.
            if (bgImage != null) return true;


            // Loads image 4 from "/5" only for screen 70 or demo mode, and closes the resource
            // straight away.
            if (nextScreen == 70 || demoMode) {
               MathUtil.loadResource("/5");
               bgImage   = MathUtil.loadImage(4);
               MathUtil.close();
            }
            break;

         case 84:
            // Demo mode ends loading here, before "/6" is opened.
            if (demoMode) return true;

            MathUtil.loadResource("/6");


            if (cashIndex == 0 && worldIndex == 0 && levelIndex < 3 && !demoMode) {
               worldIndex = 0;
            }


            // Loads the bank for the current world, read from objGroup at step 6, from "/6"; step
            // 85 closes it.
            loadBank(objGroup[worldIndex], false);
            break;

         // Case 85: Final cleanup
         case 85: {
            // The only case that both closes the source and ends loading; focusIndex is left at
            // 85.
            MathUtil.close();
            return true;
         }

         default:
            // Scans past unflagged banks; once the cursor reaches 28 it resets the cursor and the
            // counter and closes the open resource. Otherwise it loads one bank per call.
            if (autoAdvanceCount > 0) {
               // Skip banks not flagged for loading
               while (animFrame2 < 28 && !doneFlags[animFrame2]) {
                  animFrame2++;
               }
               if (animFrame2 >= 28) {
                  animFrame2 = 0;
                  autoAdvanceCount = 0;
                  MathUtil.close();
                  break; // continues to focusIndex++
               }
               loadBank(animFrame2, false);
               System.gc();
               // Moving the cursor past the bank just loaded means the next call starts its scan
               // at the following index.
               animFrame2++;
               break;
            }

            // With autoAdvanceCount at zero, this step only advances focusIndex.
            break;
      }

      focusIndex++;
      return false;
   }
}
