/*
 * Runs the per-tick screen logic of a Canvas game as a state machine. updateScene and updateMenus
 * each switch on the shared static screenState, load resources in stages, and redraw only when
 * needsRedraw or a dirtyFlags entry is set. They then read input and pick the next state through
 * setState. Progress within a screen is kept in static fields such as subStep, animFrame2,
 * menuCursors and layoutY, so a screen resumes where it stopped on the next tick. Loading always
 * runs in the same order: open a bank file, load from it, release the stream, then call
 * System.gc(). A negative saveData[19] makes most screens leave for an earlier state.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
  static final int[] frameSet = {25, 26, 27, 28, 29};
  static final int[] frameSubset = {26, 27, 28, 29};
  static final int[] lookupTable;
  static final int[] offsetTable;
  static final int[] valueTable;
  static final int[] carIds;
  static final int[] colIndexTable;
  static final int[] sizeTable;
  static final int[][] gridTable;
  static final int[][] pathTable;
  static final int[] paramTable;
  static Graphics screenGraphics;
  /**
   * Read by byte index; a negative value at index 18 or 19 triggers the exits below, and indices
   * 5, 11 and 18 gate the prompt in state 50.
   */
  static byte[] saveData;
  static byte[] tempBytes;
  static int cursorTick;
  static long startTime;
  static long frameTime;
  static int screenState;
  static int stateArg;
  static int camY;
  /**
   * Per-screen progress. In states 47, 48 and 50, zero means resources are not loaded yet; in
   * state 47 it is also the page number, 1 or 2.
   */
  static int subStep;
  static boolean needsRedraw;
  static boolean autoPlay;
  static boolean dirty2;
  static boolean gameOver;
  static int currentLevel;
  static Image backImage;
  static Image bgImage;
  static Image backImage2;
  static int tickCount;
  /**
   * One cursor per menu level. Index 0 is the main list of state 55, and index 1 is shared by
   * states 56 and 57; state 52 zeroes them all.
   */
  static int[] menuCursors;
  static boolean dirtyB;
  /**
   * Redraw requests indexed like menuCursors; the menu body is drawn only while the matching flag
   * is true, and the flag is cleared afterwards.
   */
  static boolean[] dirtyFlags;
  static int comboCounter;
  static int menuNode;
  static boolean optionFlag;
  static boolean demoMode;
  static int modeIndex;
  static boolean allCleared;
  static boolean musicOn;
  static boolean soundOn2;
  static boolean helpOn;
  static Sprite[] fonts;
  static Sprite[] bannerSprites;
  static int focusIndex;
  /**
   * Loading-stage counter for state 50, stepping 0 to 3 with one stage per tick.
   */
  static int animFrame2;
  static int[] renderBuffer;
  static int[] rowBuffer;
  static int nextScreen;
  static short[] itemFlags;
  static short[] stageRecords;
  static boolean freshStart;
  static int worldIndex;
  static int levelIndex;
  static int carIndex;
  static boolean retryFlag;
  static int cash;
  static int distance;
  static int gameCoins;
  static int bestTime2;
  static long gameTime;
  static int bestTime3;
  static int retryPenalty;
  static int retryCount;
  static boolean retried;
  /**
   * Bit 0 unlocks page 1 and bit 1 unlocks page 2 of the two-page screen in state 47.
   */
  static byte armorBits;
  static boolean unhandledState;
  static int fontColor;
  static boolean playing;
  static boolean hasSave;
  static int menuRow;
  /**
   * Running y coordinate; each drawn text row adds its height so the next row lands below it.
   */
  static int layoutY;
  static int suffixTextId;
  static int[] pixelBuffer;

  /**
   * Advances whichever scene state is current by one tick; states not handled here only set
   * unhandledState.
   */
  private static void updateScene() throws Exception {
    switch (screenState) {
      case 45:
        modeIndex = 0;
        worldIndex = 0;
        levelIndex = 0;
        // Slot 0 is reset and a sound is played only when its stat is zero or it reports not
        // ready, so a slot that is already prepared keeps its state.
        if (MathUtil.stats[0] == 0 || !MathUtil.isReady(0)) {
          MathUtil.resetSlot(0);
          MathUtil.playSfx(4, 0, 1);
        }
        setMenuFlags(true);
        allCleared = true;
        demoMode = false;
        freshStart = true;
        animFrame2 = 0;
        setStateWithArg(13, 50);
        return;

      case 47: {
        // First tick only: loads the images and banks 3 and 5, then sets subStep to 1 so the
        // loading is skipped on later ticks.
        if (subStep == 0) {
          MathUtil.loadBankFile("/5");
          backImage = MathUtil.loadImage(4);
          int i = 0;
          // The buffer is reallocated only when it is missing or has the wrong length, so
          // re-entering the screen reuses it.
          if (pixelBuffer == null || pixelBuffer.length != 50) {
            pixelBuffer = new int[50];
            int j = 0;
            while (j < (pixelBuffer.length - 1) + 1) {
              pixelBuffer[j] = 591412295;
              j++;
            }
          }
          MathUtil.releaseStream();
          MathUtil.loadBankFile("/6");
          loadBank(3, false);
          loadBank(5, false);
          MathUtil.releaseStream();
          System.gc();
          subStep = 1;
          needsRedraw = true;
        }
        if (needsRedraw) {
          needsRedraw = false;
          // page shown on this screen (1 or 2)
          int page = subStep;
          setClipOffset(0, 0, 240, 320);
          setClipMode(false);
          drawBattleFrame(screenGraphics);
          // Tests bit (page - 1) of armorBits. For example, armorBits = 2 gives false on page 1
          // and true on page 2.
          boolean result = (armorBits >> page - 1 & 1) == 1;
          switch (page) {
            default:
              break;

            case 1:
              if ((armorBits & 1) == 1) {
                fonts[5].draw(screenGraphics, 0, 176, 72, 0);
              }
              break;

            case 2:
              if ((armorBits >> 1 & 1) == 1) {
                fonts[3].draw(screenGraphics, 0, 176, 72, 0);
              }
              break;
          }
          drawText(3, 0, 2, 50, 20);
          layoutY = 72;
          int column = 0;
          drawText(215, 1, 2, layoutY, 20);
          layoutY += 13;
          // An unlocked page uses text 220 or 221, chosen by page; a locked page shows text 219
          // instead. The same pattern applies to 222/223 and 224/225 below.
          drawText(result ? 220 + (page - 1) : 219, 1, 6, layoutY, 20);
          layoutY += 13;
          drawText(216, 1, 2, layoutY, 20);
          layoutY += 13;
          drawText(result ? 222 + (page - 1) : 219, 1, 6, layoutY, 20);
          layoutY += 13;
          drawText(217, 1, 2, layoutY, 20);
          layoutY += 13;
          drawText(result ? 224 + (page - 1) : 219, 1, 6, layoutY, 20);
          layoutY += 13;
          screenGraphics.setColor(-85727);
          screenGraphics.drawLine(0, layoutY, 240, layoutY);
          layoutY += 4;
          drawText(218, 1, 2, layoutY, 20);
          layoutY += 15;
          if (result) {
            // Each page has four description texts: ids 226 to 229 on page 1 and 230 to 233 on
            // page 2. Each text is wrapped to width 234, and layoutY grows by 15 per wrapped line
            // so the next block starts below it.
            byte[] lines = wrapTextBytes(MathUtil.readBytes(226 + (page - 1) * 4), 1, 234);
            int lineCount = countLines(lines);
            drawBytes(lines, 1, 6, layoutY, 20);
            layoutY += 15 * lineCount;
            lines = wrapTextBytes(MathUtil.readBytes(227 + (page - 1) * 4), 1, 234);
            lineCount = countLines(lines);
            drawBytes(lines, 1, 6, layoutY, 20);
            layoutY += 15 * lineCount;
            lines = wrapTextBytes(MathUtil.readBytes(228 + (page - 1) * 4), 1, 234);
            lineCount = countLines(lines);
            drawBytes(lines, 1, 6, layoutY, 20);
            layoutY += 15 * lineCount;
            lines = wrapTextBytes(MathUtil.readBytes(229 + (page - 1) * 4), 1, 234);
            lineCount = countLines(lines);
            drawBytes(lines, 1, 6, layoutY, 20);
            layoutY += 15 * lineCount;
          } else {
            drawText(219, 1, 6, layoutY, 20);
          }
          drawString((new StringBuffer()).append(page).append(" / 2").toString(), 0, 229, 50, 24);
          int arrow = 0;
          fonts[25].draw(screenGraphics, 13, 239, 56, 0);
          fonts[25].draw(screenGraphics, 17, 178, 56, 0);
          bannerSprites[1].frame = 0;
          drawText(118, 1, 238, 318, 40);
        }
        // Leaving frees the two banks loaded on entry, drops the image, decrements comboCounter
        // and returns to state 20.
        if (saveData[19] < 0) {
          backImage = null;
          freeBank(3);
          freeBank(5);
          comboCounter--;
          menuNode = 20;
          setState(20);
          return;
        }
        if (isKeyHeld(3) || isKeyHeld(10)) {
          // Java's % keeps the sign, so moving left from page 1 gives 0, which is remapped to 2;
          // from page 2 it gives 1. The page wraps between 1 and 2.
          subStep = (subStep - 1) % 3;
          cursorTick = 0;
          if (subStep == 0) {
            subStep = 2;
          }
          needsRedraw = true;
          return;
        }
        if (isKeyHeld(4) || isKeyHeld(12)) {
          // Moving right from page 2 gives 0, which becomes 1, so the pages wrap in this direction
          // as well.
          subStep = (subStep + 1) % 3;
          cursorTick = 0;
          if (subStep == 0) {
            subStep = 1;
          }
          needsRedraw = true;
          return;
        }
        break;
      }

      case 48: {
        if (subStep == 0) {
          MathUtil.loadBankFile("/5");
          backImage = MathUtil.loadImage(4);
          int i = 0;
          if (pixelBuffer == null || pixelBuffer.length != 50) {
            pixelBuffer = new int[50];
            int j = 0;
            while (j < (pixelBuffer.length - 1) + 1) {
              pixelBuffer[j] = 591412295;
              j++;
            }
          }
          MathUtil.releaseStream();
          MathUtil.loadBankFile("/6");
          loadBank(6, false);
          MathUtil.releaseStream();
          System.gc();
          subStep = 1;
          needsRedraw = true;
        }
        if (needsRedraw) {
          needsRedraw = false;
          setClipOffset(0, 0, 240, 320);
          setClipMode(false);
          drawBattleFrame(screenGraphics);
          fonts[6].draw(screenGraphics, 0, 189, 237, 0);
          drawText(12, 0, 2, 50, 20);
          layoutY = 72;
          int column = 0;
          int slot = 0;
          drawText(234, 1, 2, layoutY, 20);
          layoutY += 10;
          // Cash is formatted through formatTime2 and prefixed with a dollar sign.
          drawString((new StringBuffer("$")).append(formatTime2(cash)).toString(), 1, 35, layoutY, 20);
          layoutY += 16;
          drawText(235, 1, 2, layoutY, 20);
          layoutY += 10;

          byte[] tmp = null;

          // Any exception while building the line is swallowed, and tmp keeps whatever value it
          // had before.
          try {
            // Scales gameTime by 5/1024; for example, gameTime 2048 gives 10.
            int tenth = (int)((gameTime * 5L) / 1024L);
            // musicOn chooses the unit system for this row. With tenth = 2500, the musicOn branch
            // gives "2.5 " followed by text 75. The other branch gives 2500 / 1600 = 1 and then
            // 900 / 160 = 5, so "1.5 " followed by text 74.
            if (musicOn) {
              tmp = concatBytes((new StringBuffer((new StringBuffer()).append(tenth / 1000).append(".").append((tenth % 1000) / 100).append(" ").toString())).toString().getBytes(), MathUtil.readBytes(75));
            } else {
              tmp = concatBytes((new StringBuffer((new StringBuffer()).append(tenth / 1600).append(".").append((tenth % 1600) / 160).append(" ").toString())).toString().getBytes(), MathUtil.readBytes(74));
            }
          }
          catch (Exception e)
          {
          }
          
          drawBytes(tmp, 1, 35, layoutY, 20);

          layoutY += 16;
          drawText(236, 1, 2, layoutY, 20);
          layoutY += 10;
          drawString(formatTime(bestTime3), 1, 35, layoutY, 20);
          layoutY += 16;

          try {
            if (musicOn) {
              tmp = concatBytes((new StringBuffer((new StringBuffer()).append(distance).append(" ").toString())).toString().getBytes(), MathUtil.readBytes(70));
            } else {
              // The same musicOn choice applies to distance. Without it, distance is scaled by
              // 3937/1200, so 1200 becomes 3937, and text 78 replaces text 70.
              tmp = concatBytes((new StringBuffer((new StringBuffer()).append(distance * 3937 / 1200).append(" ").toString())).toString().getBytes(), MathUtil.readBytes(78));
            }
          }
          catch (Exception e)
          {
          }
          
          drawText(238, 1, 2, layoutY, 20);
          layoutY += 10;
          drawBytes(tmp, 1, 35, layoutY, 20);

          layoutY += 16;

          try {
            tmp = concatBytes((new StringBuffer((new StringBuffer()).append(gameCoins).append(" ").toString())).toString().getBytes(), MathUtil.readBytes(73));
          }
          catch (Exception e) {
          }

          drawText(239, 1, 2, layoutY, 20);
          layoutY += 10;
          drawBytes(tmp, 1, 35, layoutY, 20);

          layoutY += 16;
          drawText(240, 1, 2, layoutY, 20);
          layoutY += 10;
          drawString((new StringBuffer((new StringBuffer()).append("").append(bestTime2).toString())).toString(), 1, 35, layoutY, 20);

          layoutY += 16;

          bannerSprites[1].frame = 0;
          drawText(118, 1, 238, 318, 40);
        }
        // Left and right only change subStep modulo 4 and request a redraw. A negative
        // saveData[19] frees bank 6 and returns to state 20.
        if (saveData[19] >= 0) {
          if (isKeyHeld(3) || isKeyHeld(10)) {
            subStep = (subStep - 1) % 4;
            cursorTick = 0;
            needsRedraw = true;
          } else if (isKeyHeld(4) || isKeyHeld(12)) {
            subStep = (subStep + 1) % 4;
            cursorTick = 0;
            needsRedraw = true;
          }
        } else {
          backImage = null;
          freeBank(6);
          comboCounter--;
          menuNode = 20;
          setState(20);
        }
        // A move that lands on 0 is bumped back to 1, so after the first tick subStep stays within
        // 1 to 3.
        if (subStep == 0) {
          subStep++;
          return;
        }
        break;
      }

      case 50: {
        // When the game is over at subStep 2, all three load stages run in a single call, after
        // which the loaded images are dropped again.
        boolean needsPreload = gameOver && subStep == 2;
        // Game over at any other step restarts loading from stage 0 and first drops every image
        // and the pixel buffer.
        if (gameOver && subStep != 2) {
          subStep = 0;
          animFrame2 = 0;
          MathUtil.releaseStream();
          clearResources();
          System.gc();
          bgImage = null;
          backImage = null;
          backImage2 = null;
          pixelBuffer = null;
        }
        // Without preloading, one stage runs per tick. Stage 0 draws the bar, stage 1 loads bank
        // /5, stage 2 loads bank /4 and sets the palettes, and stage 3 moves on to subStep 1.
        if (subStep == 0 || needsPreload) {
          if (animFrame2 == 0 || needsPreload) {
            drawProgressBar(120, 288, 0, 87);
          }
          if (animFrame2 == 1 || needsPreload) {
            MathUtil.loadBankFile("/5");
            backImage = MathUtil.loadImage(4);
            int i = 0;
            if (pixelBuffer == null || pixelBuffer.length != 50) {
              pixelBuffer = new int[50];
              for (int j = 0; j < (pixelBuffer.length - 1) + 1; j++) {
                pixelBuffer[j] = 591412295;
              }
            }
            MathUtil.releaseStream();
            System.gc();
            drawProgressBar(120, 288, 1, 87);
          }
          if (animFrame2 == 2 || needsPreload) {
            MathUtil.loadBankFile("/4");
            // fontColor is 3 in mode 0 and 4 in any other mode; it is also the first palette set
            // for currentLevel.
            fontColor = modeIndex != 0 ? 4 : 3;
            MathUtil.setLevelPalette(fontColor, currentLevel);
            MathUtil.setLevelPalette(1, currentLevel);
            MathUtil.releaseStream();
            drawProgressBar(120, 288, 2, 85);
            System.gc();
          }
          if (needsPreload) {
            setMenuFlags(false);
            bgImage = null;
            backImage2 = null;
            backImage = null;
            pixelBuffer = null;
            System.gc();
            return;
          }
          if (animFrame2 == 3) {
            setMenuFlags(false);
            subStep = 1;
            animFrame2 = 0;
            return;
          }
          animFrame2++;
          return;
        }
        // On entering subStep 1 with a pending redraw, the images are released and focusIndex is
        // reset, so the progress bar restarts at stage 2.
        if (needsRedraw && subStep != 2) {
          bgImage = null;
          backImage2 = null;
          backImage = null;
          pixelBuffer = null;
          System.gc();
          animFrame2 = 0;
          focusIndex = 0;
          needsRedraw = false;
        }
        if (subStep != 2) {
          drawProgressBar(120, 288, focusIndex + 2, 87);
        }
        // runStep is called on every tick until it returns true. Only then are the two work
        // buffers allocated fresh and subStep set to 2.
        if (!runStep()) break;
        renderBuffer = null;
        renderBuffer = new int[13860];
        rowBuffer = null;
        rowBuffer = new int[150];
        subStep = 2;
        // With a save present and the three listed saveData bytes non-negative, the screen stays
        // here and shows a wrapped message with a prompt. Otherwise it continues to nextScreen.
        if (hasSave && saveData[5] >= 0 && saveData[11] >= 0 && saveData[18] >= 0) {
          setClipOffset(0, 0, 240, 320);
          screenGraphics.setClip(0, 228, 240, 96);
          screenGraphics.setColor(0);
          screenGraphics.fillRect(0, 228, 240, 96);
          drawBytesShadow(wrapTextBytes(MathUtil.readBytes(95), 1, 212), 1, 13, 244, 20);

          // blinking prompt
          if ((startTime & 511L) > 255L) {
            // Bit 8 of startTime hides the prompt, so it alternates every 256 units; for example,
            // 300 hides it and 100 shows it.
            break;
          }
          drawText(79, 1, 120, 316, 33);
          break;
        }
        focusIndex = 0;
        cursorTick = 0;
        setState(nextScreen);
        break;
      }

      case 51:
        // The first tick on which slot 0 is not ready raises subStep to 1, and the next tick frees
        // resources and goes to state 12 with argument 16. While slot 0 is ready, the screen
        // waits.
        if (subStep == 1) {
          clearResources();
          setStateWithArg(12, 16);
          return;
        }
        if (!MathUtil.isReady(0)) {
          subStep++;
          return;
        }
        break;

      case 52: {
        // All menu cursors are zeroed so that menus open at their first row.
        for (menuRow = 0; menuRow < menuCursors.length; menuRow++) {
          menuCursors[menuRow] = 0;
        }
        playing = true;
        // After game over, control goes to menu 55. Otherwise it returns to the state stored in
        // camY. Key states are cleared after the switch, so the next state starts with no keys
        // held.
        if (gameOver) {
          setState(55);
          clearKeyStates();
          return;
        }
        dirty2 = true;
        int slot = 0;
        MathUtil.isReady(0);
        setState(camY);
        clearKeyStates();
        return;
      }

      case 54:
        if (autoPlay) {
          drawStatusPanel();
        }
        // A negative saveData[18] resets slot 0 and opens menu 55; this check comes before the
        // saveData[19] check, so it wins when both are negative.
        if (saveData[18] < 0) {
          MathUtil.resetSlot(0);
          setState(55);
          return;
        }
        if (saveData[19] < 0) {
          setState(52);
          return;
        }
        break;

      default:
        unhandledState = true;
        break;
    }
  }

  /**
   * Advances whichever menu state is current by one tick: main list 55, two-row dialog 56, and
   * options 57.
   */
  private static void updateMenus() throws Exception {
    switch (screenState) {
      case 55:
        playing = false;
        if (needsRedraw) {
          dirtyFlags[0] = true;
          needsRedraw = false;
        }
        // The full menu is rebuilt: assets, the frame beneath it, the box, and a highlight behind
        // the row at menuCursors[0]. Rows are spaced 21 pixels apart.
        if (dirtyFlags[0]) {
          loadAssets();
          needsRedraw = true;
          dirty2 = true;
          renderFrame();
          needsRedraw = false;
          setClipOffset(0, 0, 240, 320);
          layoutY = drawMenuBox(6, 24, 25);
          layoutY += 10;
          for (menuRow = 0; menuRow < 6; menuRow++) {
            if (menuRow == menuCursors[0]) {
              drawMenuRow(layoutY - 10, menuRow, 16235587);
            }
            suffixTextId = -1;
            if (suffixTextId == -1) {
              drawText(carIds[menuRow], 0, 120, layoutY + (menuRow * 21 + 1), 3);
            } else {
              drawBytes(concatBytes(MathUtil.readBytes(carIds[menuRow]), MathUtil.readBytes(suffixTextId)), 0, 120, layoutY + (menuRow * 21 + 1), 3);
            }
          }

          dirtyFlags[0] = false;
        }
        dirtyB = menuCursors[0] != 0;
        // On a selection, cursor 0 goes to state 52, and 1 sets autoPlay and goes to 53. Cursors
        // 2, 4 and 5 open dialog 56, which reads menuCursors[0] to decide what to do; 3 opens
        // options 57 and 7 opens 60.
        if (handleMenuInput(0, carIds.length, 1, 8, 2, 14, true)) {
          switch (menuCursors[0]) {
            case 0:
              dirtyB = true;
              setState(52);
              break;
            case 1:
              autoPlay = true;
              setState(53);
              break;
            case 2:
              setState(56);
              break;
            case 3:
              setState(57);
              break;
            case 4:
              setState(56);
              break;
            case 5:
              setState(56);
              break;
            case 6:
            default:
              break;
            case 7:
              setState(60);
              break;
          }
        }
        if (saveData[19] < 0) {
          setState(52);
          return;
        }
        break;

      case 56:
        if (needsRedraw) {
          loadAssets();
          renderFrame();
          menuCursors[1] = 0;
          dirtyFlags[1] = true;
          needsRedraw = false;
        }
        if (dirtyFlags[1]) {
          loadAssets();
          renderFrame();
          setClipOffset(0, 0, 240, 320);
          layoutY = drawMenuBox(3, 24, 25);
          layoutY += 10;
          drawText(20, 0, 120, layoutY + 3, 3);
          layoutY += 21;
          for (menuRow = 0; menuRow < 2; menuRow++) {
            if (menuRow == menuCursors[1]) {
              drawMenuRow(layoutY - 10, menuRow, 16235587);
            }
            drawText(menuRow == 0 ? 21 : 22, 0, 120, layoutY + menuRow * 21, 3);
          }

          dirtyFlags[1] = false;
        }
        if (saveData[19] < 0) {
          MathUtil.playSfx(5, 0, 1);
          setState(55);
          return;
        }
        // dirtyB stays false only when row 2 of the main menu is the one being confirmed and the
        // dialog cursor is not on row 0.
        dirtyB = menuCursors[0] != 2 || menuCursors[1] == 0;
        if (handleMenuInput(1, 2, 1, 8, 2, 14, true)) {
          dirtyB = true;
          // Dialog row 0 returns to menu 55. Row 1 acts on menuCursors[0]: 4 calls
          // saveOrLoadState(false), frees resources and goes to state 12 with argument 16; 5 calls
          // saveOrLoadState(false) and goes to state 0; 2 restarts the stage.
          if (menuCursors[1] == 0) {
            setState(55);
            return;
          }
          if (menuCursors[0] == 4) {
            saveOrLoadState(false);
            clearResources();
            playing = true;
            setStateWithArg(12, 16);
            return;
          }
          if (menuCursors[0] == 5) {
            saveOrLoadState(false);
            setState(0);
            return;
          }
          if (menuCursors[0] == 2) {
            menuCursors[0] = 0;
            playing = true;
            // Each restart adds 200 to retryPenalty and counts one retry. The next state is 85 in
            // demo mode, 76 when itemFlags holds a value for carIndex, and 73 otherwise; retryFlag
            // is set only after setState.
            retryPenalty += 200;
            retryCount++;
            retried = true;
            runStage(worldIndex);
            menuCursors[0] = 0;
            int next;
            if (demoMode) {
              next = 85;
            } else if (itemFlags[carIndex] != 0) {
              next = 76;
            } else {
              next = 73;
            }
            setState(next);
            retryFlag = true;
            return;
          }
        }
        break;

      case 57:
        playing = false;
        if (needsRedraw) {
          dirtyFlags[1] = true;
          needsRedraw = false;
        }
        if (dirtyFlags[1]) {
          loadAssets();
          needsRedraw = true;
          dirty2 = true;
          renderFrame();
          needsRedraw = false;
          setClipOffset(0, 0, 240, 320);
          layoutY = drawMenuBox(3, 24, 25);
          layoutY += 10;
          for (menuRow = 0; menuRow < 3; menuRow++) {
            if (menuRow == menuCursors[1]) {
              drawMenuRow(layoutY - 10, menuRow, 16235587);
            }
            suffixTextId = -1;
            if (menuRow == 0) {
              // Each option label joins its text from colIndexTable with a suffix: 19 or 18 for
              // the two toggles, and 76 or 77 for musicOn.
              suffixTextId = soundOn2 ? 19 : 18;
            } else if (menuRow == 1) {
              suffixTextId = helpOn ? 19 : 18;
            } else if (menuRow == 2) {
              suffixTextId = musicOn ? 76 : 77;
            }
            if (suffixTextId == -1) {
              drawText(colIndexTable[menuRow], 0, 120, layoutY + menuRow * 21, 3);
            } else {
              drawBytes(concatBytes(MathUtil.readBytes(colIndexTable[menuRow]), MathUtil.readBytes(suffixTextId)), 0, 120, layoutY + menuRow * 21, 3);
            }
          }

          dirtyFlags[1] = false;
        }
        dirtyB = menuCursors[1] != 0;
        if (handleMenuInput(1, colIndexTable.length, 1, 8, 2, 14, true)) {
          // Row 0 toggles soundOn2, calls setBacklightLevel and plays a sound. Row 1 toggles
          // helpOn and vibrates for 200 only when it is switched on. Row 2 toggles musicOn, which
          // also sets the units on the stats screen of state 48.
          switch (menuCursors[1]) {
            case 0:
              soundOn2 = !soundOn2;
              setBacklightLevel();
              MathUtil.playSfx(4, 0, 1);
              dirtyB = true;
              break;
            case 1:
              helpOn = !helpOn;
              if (helpOn) vibrate2(200);
              break;
            case 2:
              musicOn = !musicOn;
              break;
            default:
              break;
          }
          dirtyFlags[1] = true;
          // Every toggle requests a redraw and calls saveOrLoadState(true) straight away.
          saveOrLoadState(true);
        }
        if (saveData[19] < 0) {
          setState(55);
          return;
        }
        break;

      default:
        unhandledState = true;
        break;
    }
  }

}
