import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
  public static ByteArrayInputStream[] soundStreams;
  public static int[][] gridValues;
  public static InputStream resourceStream;
  public static String pendingText;
  public static int keyState;
  public static int keyPressed;
  public static int keyReleased;
  public static int tick;
  public static int frameTime;
  public static int lastTime;
  public static int menuIndex;
  public static int menuCount;
  public static int scrollPos;
  public static int messageTimer;
  public static int score;
  public static int bestScore;
  public static int lapCount;
  public static int textWidth;
  public static int raceTime;
  public static int bestTime;
  public static int position;
  public static int countdown;
  public static final int[][] directionOffsets;
  public static int gameState;
  public static int loadStep;
  public static Graphics backBuffer;
  public static Image backImage;
  public static int loadProgress;
  public static Image logoImage;
  public static Image titleImage;
  public static Image panelImage;
  public static Image hudImage;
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
  public static byte hitFlags;
  public static int idleTimer;
  public static int deathTimer;
  public static int paletteCount;
  public static int paletteMask;
  public static int comboTimer;
  public static byte[] pathDirsA;
  public static byte[] colData;
  public static byte[] enemyKinds;
  public static byte[] enemyXs;
  public static byte[] tileFlags;
  public static byte[] tileHeights;
  public static short[] segmentOffsets;
  public static byte[] blobData;
  public static boolean[] spriteVisible;
  public static byte[] frameDeltaY;
  public static byte[] frameClip;
  public static int sampleRate;
  public static int animCount;
  public static byte[] animLength;
  public static short[][] animBounds2;
  public static int clipY;
  public static int cameraOffset;
  public static int clipH;
  public static int currentTile;
  public static int returnState;
  public static short[][] mapCells;
  public static byte[] unlockState;
  public static byte[] carTypes;
  public static int hoverId;
  public static int hoverIndex;
  public static int doorCount;
  public static int[][] doorCells;
  public static int cursorX;
  public static int cursorY;
  public static int mapTiles;
  public static byte[] pathLength3;
  public static short[][][] pathPoints;
  public static int entryCount;
  public static int[] entryId;
  public static int[][] colorTable3;
  public static byte[] edgeA;
  public static byte[] edgeB;
  public static byte[] edgeC;
  public static byte[][] cacheG;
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
  public static short[][] cellValueRows3;
  public static byte[][] cacheH;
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
  public static int[] screenX;
  public static int[] screenWidth;
  public static int[] clipLeft;
  public static int objectScale;
  public static int fogLevel;
  public static int charCount;
  public static int[] charColors;
  public static short[] charSpriteIds;
  public static short[] charFrames;
  public static int playerModel;
  public static CarAgent player;
  public static CarAgent[] opponents;
  public static CarAgent[] followers;
  public static CarAgent carAgent;
  public static int colorA;
  public static int colorB;
  public static int goalTileCode;
  public static int bulletSpeedX;
  public static Animation font;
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

      colorA = readShortValue();

      colorB = readShortValue();

      readShortValue();

      goalTileCode = readShortValue();

      bulletSpeedX = readShortValue();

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
        hitFlags = (byte)((packed & 0x70) >> 4);
        paletteMask = (byte)(packed & 0x0F);

        idleTimer = (ceilY * 2) / hitFlags;
        deathTimer = (-(idleTimer * hitFlags) / 2) + (idleTimer / 2);

        paletteCount = 0;
        for (int i = 0; i < hitFlags; ++i) {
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

      entryCount = readShortValue();
      if (entryCount > 0) {
        entryId = new int[entryCount];
        edgeA = new byte[entryCount];
        colorTable3 = new int[entryCount][2];
        edgeB = new byte[entryCount];
        edgeC = new byte[entryCount];
        cacheG = new byte[entryCount][2];
        edgeD = new byte[entryCount];
        edgeE = new byte[entryCount];
        edgeF = new byte[entryCount];

        for (int idx = 0; idx < entryCount; ++idx) {
          entryId[idx] = readShortValue();

          edgeA[idx] = (byte)readUnsignedByte();

          for (int j = 0; j < 2; ++j) {
            colorTable3[idx][j] = 
              0xFF000000   |
              (readUnsignedByte() << 16)     |
              ((readUnsignedByte() & 0xFF) << 8)  |
              (readUnsignedByte() & 0xFF);
          }

          edgeB[idx] = (byte)readUnsignedByte();
          edgeC[idx] = (byte)readUnsignedByte();
          cacheG[idx][0] = (byte)readUnsignedByte();
          cacheG[idx][1] = (byte)readUnsignedByte();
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

      comboTimer = readShortValue();
      tileFlags = new byte[comboTimer];
      tileHeights = new byte[comboTimer];
      segmentOffsets = new short[comboTimer];
      spriteVisible = new boolean[comboTimer];
      pathDirsA = new byte[comboTimer];
      colData = new byte[comboTimer];
      enemyKinds = new byte[comboTimer];
      enemyXs = new byte[comboTimer];
      cellValueRows3 = new short[comboTimer][];
      cacheH = new byte[comboTimer][];

      short offset = 0;
      
      for (int idx = 0; idx < comboTimer; ++idx) {
        segmentOffsets[idx] = offset;
        tileHeights[idx] = (byte) readUnsignedByte();
        offset += tileHeights[idx];
      }
      
      // Allocation des structures segmentées
      blobData = new byte[offset];
      frameDeltaY = new byte[offset];
      frameClip= new byte[offset];

      for (int idx = 0; idx < comboTimer; ++idx) {
        tileFlags[idx] = (byte) readShortValue();
        pathDirsA[idx] = (byte) readShortValue();
        colData[idx] = (byte) readUnsignedByte();
        enemyKinds[idx] = (byte) readShortValue();
        enemyXs[idx] = (byte) readUnsignedByte();

        for (int j = 0; j < tileHeights[idx]; ++j) {
          int word = readShortValue();
          int yaw = (word >> 11) & 0x1F;
          if (yaw > 15) yaw -= 32;
          blobData[segmentOffsets[idx] + j] = (byte)((yaw << 11) / 360);
        
          int pitch = (word >> 6) & 0x1F;
          if (pitch > 15) pitch -= 32;
          frameDeltaY[segmentOffsets[idx] + j] = (byte)((pitch << 11) / 360);

          frameClip[segmentOffsets[idx] + j] = (byte)(word & 0x3F);
        }

        cellValueRows3[idx] = new short[tileHeights[idx]];
      
        for (int j = 0; j < tileHeights[idx]; ++j) {
          short value = (short) readShortValue();
          cellValueRows3[idx][j] = value;
        }

        cacheH[idx] = new byte[tileHeights[idx]];

        for (int j = 0; j < tileHeights[idx]; ++j) {
          cacheH[idx][j] = (byte) readUnsignedByte();
        }
      }

      animCount = readShortValue();
      animLength = new byte[animCount];
      animBounds2 = new short[animCount][4];
      cacheI = new byte[animCount][];
      
      for (int idx = 0; idx < animCount; ++idx) {
        animLength[idx]  = (byte) readShortValue();
        animBounds2[idx][0] = (short) readUnsignedByte();
        animBounds2[idx][1] = (short) readUnsignedByte();
        animBounds2[idx][2] = (short) readUnsignedByte();
        animBounds2[idx][3] = (short) readUnsignedByte();

        cacheI[idx] = new byte[animLength[idx] * 2];
      
        for (int j = 0; j < animLength[idx] * 2; ++j) {
          cacheI[idx][j] = (byte) readUnsignedByte();
        }
      }

      doorCells = new int[5][2];
      doorCount = 0;

      for (int idx = 0; idx < comboTimer; ++idx) {
        for (int j = 0; j < tileHeights[idx]; ++j) {
          short value = cellValueRows3[idx][j];

          if ((value & 0xF000) == 0x3000) {
            int kind = value & 0x7FF;

            if (kind == goalTileCode) {
              doorCells[doorCount][0] = idx;
              doorCells[doorCount][1] = j;
              doorCount++;
            } else if (kind == bulletSpeedX) {
              hoverId = idx;
              hoverIndex = j;
            }
          }
        }
      }

      currentTile = 0;
      clipY = animLength[currentTile];
      cameraOffset = clipY >> 1;
      clipH = ceilY * cameraOffset;

      decodeMap();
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
    switch (loadStep) {
      case 1:
        openResource("/3");
        logoImage = loadImage(22);
        break;
      case 2:
        titleImage = loadImage(25);
        closeResource();
        initTitle();
        break;
      case 3:
        loadBlock(false);
        break;
      case 4:
        openResource("/0");
        break;
      case 5:
        loadGroup(0, -1);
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
        loadProgress = 4096;
        break;
      case 9:
        textWidth = font.measure(3);
        initMenu();
        titleText = getText(5);
        closeResource();
        break;
      case 10:
      case 11:
      case 12:
        break;
      default:
        if (loadStep > 1 && loadProgress > 28672) {
          showPrompt(7, 8, 8, 6, 89, 1);
          enterState(1);
        }
        break;
    }
    System.gc();
  }

  private static void loadMenuStep() {
    switch (loadStep) {
      case 0:
        logoImage = null;
        titleImage = null;
        clearCache();
        openResource("/6");
        break;
      case 1:
        loadAnimation(0, true);
        loadAnimation(1, true);
        break;
      case 2:
        loadAnimation(2, false);
        sprites[2].addSequence(0, 0, -1, 0, 3);
        sprites[2].prepare();
        loadAnimation(3, true);
        break;
      case 3:
        loadAnimation(4, true);
        loadAnimation(5, true);
        break;
      case 4:
        loadAnimation(6, true);
        break;
      case 5:
        loadAnimation(7, false);
        sprites[7].addSequence(1, 0, -1, 0, 3);
        sprites[7].addSequence(2, 0, 6, 0, 3);
        sprites[7].prepare();
        loadAnimation(8, false);
        sprites[8].addSequence(1, 0, -1, 0, 3);
        sprites[8].prepare();
        closeResource();
        break;
      case 6:
        loadImages(0, 2);
        openResource("/3");
        break;
      case 7:
        hudImage = loadImage(21);
        panelImage = loadImage(23);
        break;
      case 8:
        loadImage(24);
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
        if (loadStep >= 10) {
          enterState(5);
        }
        break;
    }
    System.gc();
  }

  private static void loadReturnStep() {
    switch (loadStep) {
      case 0:
        initPlay();
        loadImages(0, 0);
        break;
      case 1:
        loadBlock(true);
        break;
      case 2:
        openResource("/3");
        break;
      case 3:
        backImage = Image.createImage(128, 160);
        backBuffer = backImage.getGraphics();
        break;
      case 4:
        hudImage = loadImage(21);
        panelImage = loadImage(23);
        break;
      case 5:
        loadImage(24);
        closeResource();
        break;
      case 6:
        openResource("/2");
        loadEntry(2);
        closeResource();
        break;
      default:
        if (loadStep >= 10) {
          setMode(0);
          startGame();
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
    switch (loadStep) {
      case 0:
        clearCache();
        panelImage = null;
        hudImage = null;
        backImage = null;
        backBuffer = null;
        releaseSounds();
        loadClips(0, 0);
        loadBlock(true);
        break;
      case 1:
        loadClips(6, 7);
        loadImages(3, 5);
        nodeX = new int[8];
        nodeY = new int[9];
        nodeDepth = new int[9];
        nodeState = new int[9];
        nodeX2 = new int[8];
        nodeY2 = new int[8];
        nodeNext = new int[8];
        nodeParent = new int[9];
        nodeCost = new int[8];
        nodeCost2 = new int[9];
        nodeHeuristic = new int[9];
        actorFlags = new short[8];
        actorGrid = new CarAgent[8][10];
        screenX = new int[9];
        screenWidth = new int[9];
        clipLeft = new int[9];
        break;
      case 2:
        loadLevelHeader(directionOffsets[levelIndex][0]);
        break;
      case 3:
        initTrack();
        player = new CarAgent(0);
        playerModel = loadLevelRecord(carTypes[mapCells[cursorX][cursorY]], player);
        carAgent = new CarAgent(3);
        loadLevelRecord(3, carAgent);
        carAgent.stats[11] /= 2;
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
          skyImage = Image.createImage(128, 50);
          backBuffer = skyImage.getGraphics();
          fillGradient(backBuffer, 0, 3, 50, barColor, fillColorB);
          Animation backdrop = new Animation();
          backdrop.load(readBlock(0), 0);
          backdrop.setFrames(1 << playerColorIndex, 0, -1, -1);
          backdrop.prepare();
          Graphics savedTarget = Animation.drawTarget;
          Animation.drawTarget = backBuffer;
          backdrop.frame = playerColorIndex;
          backdrop.render(playerColorIndex, 64, 50, 0);
          Animation.drawTarget = savedTarget;
          backBuffer = null;
          break;
        }
      case 9:
        opponents = new CarAgent[2];
        for (int i = 0; i < 2; i++) {
          opponents[i] = new CarAgent(2);
          opponents[i].stats = new short[31];
          opponents[i].stats[7] = 120;
          opponents[i].stats[11] = 200;
        }
        followers = new CarAgent[2];
        for (int i = 0; i < 2; i++) {
          followers[i] = new CarAgent(1);
          followers[i].copyFrom(player);
          followers[i].stats[7] = 120;
          followers[i].stats[11] = 200;
        }
        break;
      case 11:
        closeResource();
        break;
      case 12:
        openResource("/2");
        loadEntry(3);
        if (extraEntry != -1) {
          loadEntry(extraEntry);
        }
        loadExtra(3);
        closeResource();
        break;
      case 13:
        hudSprite = sprites[4];
        arrowSprite = sprites[5];
        CarAgent.bodySprite = sprites[7];
        CarAgent.wheelSprite = sprites[0];
        CarAgent.shadowSprite = sprites[1];
        CarAgent.effectSprite = sprites[6];
        break;
      case 14:
        startRace();
        break;
      default:
        if (loadStep >= 20) {
          if (unlockState[cursorX] != -1) {
            returnState = 29;
          } else {
            returnState = 26;
          }
          enterState(28);
        }
        break;
    }
    System.gc();
  }
}
