/*
 * Draws a Canvas game's racing HUD each frame and builds the geometry records for one track
 * segment, all through static state that the methods share. drawFrame is the per-frame entry
 * point. It either paints a letterbox with black bars or redraws only the parts whose bits are set
 * in dirtyFlags, then calls drawTimer, drawOverlays and drawClippedBar. drawOverlays calls
 * drawScore, and drawScore turns the result of computeDistance into a distance readout and
 * one-shot cues. loadSegment is separate from drawing: it reads the adjacency, frame and colour
 * tables for a segment, shifts actors onto the new lane layout and emits records through addRecord
 * and drawSegment. Every drawing call uses the static graphics field, so that field must be set
 * before drawFrame runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Holds all HUD and track state in static fields, so every method here reads and writes the same
 * values without passing them as arguments.
 */
public final class MainCanvas
  extends Canvas
  implements Runnable {
  static final int[] textIds = {30, 31, 32, 33, 34};
  static final int[] shortTextIds = {31, 32, 33, 34};
  static final int[] levelTable;
  static final int[] scoreTable;
  static final int[] speedTable;
  static final int[] offsetTable;
  static Graphics graphics;
  static byte[] textBuffer;
  static int animFrame;
  static long elapsedTime;
  static long animTime;
  static int gameState;
  static boolean needsRedraw2;
  static boolean drawPending;
  static int scrollStep;
  static boolean[] keyStates;
  static boolean demoMode;
  static int difficulty2;
  static int cursorY3;
  static int menuIndex;
  static int menuCount;
  static boolean hardMode3;
  static int scrollOffset;
  static int screenMode;
  static int animTick;
  /**
   * Bit set of HUD parts to repaint; drawFrame tests bits 0x800, 0x1000, 0x4000 and 0x10000 and
   * clears a bit once its part no longer needs redrawing.
   */
  static int dirtyFlags;
  static int keyCode;
  static int keyRepeat;
  static int pointerX;
  static int pointerY;
  static int dragX;
  static int dragY;
  static int angle;
  static int lastAngle;
  /**
   * Counts down by scrollStep in drawScore while the segment-count prompt shows for curKind 5.
   */
  static int bonusTimer;
  static Sprite[] uiSprites;
  static Sprite currentPlayer;
  static boolean paused2;
  static int bannerHeight;
  static boolean loseShown;
  static int finalScore;
  static int backgroundColor;
  static int[] unitTypes;
  static byte[] frameCounts;
  static int cameraThreshold;
  static int abilityFlags;
  static int[] sectionLengths;
  static int[][] cellIndex;
  static int[] spriteParamA;
  static int[] bestTimes;
  static int[] carTypeSlots;
  static int[] actorCounts;
  static int[][] cameraSteps;
  static boolean canAdvance;
  static int currentSection;
  static int currentPosition;
  static int cameraOffset;
  static long bonusTime;
  static int coinCount;
  static int col;
  static int curKind;
  static int carIndex;
  static long elapsedMillis;
  static int phaseTicks;
  static int bonusTier;
  static long nextSpawnTime;
  static boolean spawnReady;
  static long lastFrameTime2;
  static int[] overlayIds;
  static int overlayIndex;
  static int pathDist;
  static boolean facingLeft;
  static boolean bossActive;
  static Actor player;
  static Actor[] actorList;
  static int[] blinkTimers;
  static int[] blinkBase;
  static int animFrame2;
  static int dropState;
  static int boost;
  static int boostDuration;
  static int comboCount2;
  static int bonusTotal;
  static int bonusPending;
  static int bonusCount;
  static boolean roundOver;
  static int bonusLevel;
  static int bestScore3;
  static boolean lowEnergy;
  static boolean energyEmpty;
  static boolean altRoute;
  static boolean overlayHidden;
  static boolean pathReady;
  static boolean hudVisible;
  static boolean hudReady;

  /**
   * Draws the per-state overlays on top of the HUD. The calls run in order: a fade caption, a tap
   * prompt with its touch zone, the distance readout through drawCount and drawScore, then a
   * bonus-level label. Each part is gated on curKind and gameState.
   */
  private static void drawOverlays() {
    if ((player.fadeTicks > 0) && (curKind == 5) && (actorCounts[carIndex] > 0)) {
      drawTextAt(108, 0, 120, 183, 3);
    }
    // The prompt shows only outside demo mode at difficulty 0, and only when the current cell's
    // table value is 3; its touch zone is a 30x30 square at 110,260.
    if ((!demoMode) && (difficulty2 == 0) && (cellIndex[coinCount][col] == 3) && (gameState == 85)) {
      drawTextAt(567, 0, 120, 149, 3);
      Actor.renderer.drawAnim(graphics, 6, animFrame2 % 7, 120, 270, 0);
      if (gameState == 85) {
        setTouchZone(110, 260, 30, 30, 0);
      }
    } else if ((gameState == 85) && (!overlayHidden)) {
      setTouchZone(0, 0, 0, 0, 0);
    }
    if (((curKind == 0) || (curKind == 6) || (curKind == 2) || (curKind == 1) || (curKind == 5) || (curKind == 4) || (curKind == 7) || ((curKind == 10) && (comboCount2 == 0))) && (gameState == 85) && (!paused2)) {
      drawCount(currentSection, currentPosition, 28);
      // drawScore is skipped for kinds 4, 1 and 7, which show their own gauges in drawFrame, and
      // also when currentSection is -1.
      if ((currentSection != -1) && (curKind != 4) && (curKind != 1) && (curKind != 7)) {
        drawScore(96, 35);
      }
    }
    if ((curKind == 5) && (gameState == 85) && (actorCounts[carIndex] > 0)) {
      byte[] label = null;
      try {
        // Picks text 37, 38 or 39 for bonus levels 1 to 3 and text 40 for any other level; if the
        // read throws, label stays null.
        if (bonusLevel == 1) {
          label = ResourceLoader.readBytes(37);
        } else if (bonusLevel == 2) {
          label = ResourceLoader.readBytes(38);
        } else if (bonusLevel == 3) {
          label = ResourceLoader.readBytes(39);
        } else {
          label = ResourceLoader.readBytes(40);
        }
      } catch (Exception ignored) {
      }
      // The level number is drawn before the label, so level 2 draws the digits "2" followed by
      // text 38.
      byte[] digits = (new StringBuffer()).append("").append(bonusLevel).toString().getBytes();
      drawBytes(concatBytes(digits, label), 0, 236, 72, 24);
    }
  }

  /**
   * Shows the distance to the player's target at x,y and fires up to three approach cues.
   * bonusTier steps down from 4 to 3 to 2 to -1, so each cue plays once per countdown; returning
   * right after a cue defers the next threshold check to a later frame.
   */
  private static void drawScore(int x, int y) {
    if ((currentSection != -1) && (gameState == 85)) {
      int i = computeDistance(player);
      if ((currentSection == player.actorId) || ((curKind == 5) && (bonusTimer > 0))) {
        if ((curKind == 5) && (bonusTimer > 0)) {
          bonusTimer -= scrollStep;
          // Segments left is the length of the current cell's step list minus the player's
          // segment; 5 steps at segment 3 gives 2, which shows "2 " plus text 52, and a single
          // remaining step shows text 53 instead.
          int j = cameraSteps[cellIndex[coinCount][col]].length - player.segment;
          if (j > 0) {
            if (j > 1) {
              try {
                byte[] text = concatBytes((new StringBuffer()).append(j).append(" ").toString().getBytes(), ResourceLoader.readBytes(52));
                drawBytes(text, 0, 120, 179, 3);
              } catch (Exception ignored) {
              }
            } else {
              drawTextAt(53, 0, 120, 164, 3);
            }
          }
        }
      }
      // The arrival prompt blinks on five frames out of every ten of animFrame2. It shows when the
      // player is in the current section and has passed targetPos in its travel direction, or
      // whenever pathReady is set. For curKind 5 the player must also still have segments left,
      // and the prompt never shows for curKind 7.
      if (((currentSection == player.actorId) && ((curKind != 5) || (player.segment < cameraSteps[cellIndex[coinCount][col]].length)) && (((player.forward) && (currentPosition > player.targetPos)) || ((!player.forward) && (currentPosition < player.targetPos))) || (pathReady)) && (animFrame2 % 10 < 5) && (curKind != 7)) {
        // The text inside the prompt shows only during the first 2047 of every 8192 animTime
        // units.
        if ((animTime & 0x1FFF) < 2047L) {
          drawTextAt(567, 0, 115, 149, 3);
        }
        Actor.renderer.drawAnim(graphics, 6, animFrame2 % 7, 120, 270, 0);
        if (gameState == 85) {
          setTouchZone(110, 260, 30, 30, 0);
        }
      } else if ((gameState == 85) && (!overlayHidden)) {
        setTouchZone(0, 0, 0, 0, 0);
      }
      if (hardMode3) {
        try {
          byte[] text;
          // At 500 or more, one decimal is shown: i = 1234 gives "1.2 " followed by text 33, while
          // i = 480 gives "480 " followed by text 32.
          if (i >= 500) {
            text = concatBytes((new StringBuffer()).append(i / 1000).append(".").append(i % 1000 / 100).append(" ").toString().getBytes(), ResourceLoader.readBytes(33));
          } else {
            text = concatBytes((new StringBuffer()).append(i).append(" ").toString().getBytes(), ResourceLoader.readBytes(32));
          }
          drawBytes(text, 1, x, y, 20);
        } catch (Exception ignored) {
        }
        // Each band fires its cue only if the tier still matches, so a player who jumps straight
        // below 200 skips the first cue; the last band ends at 15.
        if ((i <= 500) && (i > 200) && (bonusTier == 4)) {
          playCue(44);
          bonusTier = 3;
          return;
        }
        if ((i <= 200) && (i > 100) && (bonusTier == 3)) {
          playCue(45);
          bonusTier = 2;
          return;
        }
        if ((i <= 100) && (i > 15) && (bonusTier == 2)) {
          playCue(46);
          bonusTier = -1;
          return;
        }
      } else {
        // distance converted to feet; longer distances are shown in miles
        int k = i * 3937 / 1200;
        try {
          byte[] text;
          // The unit switch tests k but the value shown is derived from i: i = 400 gives k = 1312,
          // so the text is 400/1600 = 0 and 400%1600/160 = 2, shown as "0.2 " followed by text 35.
          if (k >= 1000) {
            text = concatBytes((new StringBuffer()).append(i / 1600).append(".").append(i % 1600 / 160).append(" ").toString().getBytes(), ResourceLoader.readBytes(35));
          } else {
            text = concatBytes((new StringBuffer()).append(k).append(" ").toString().getBytes(), ResourceLoader.readBytes(34));
          }
          drawBytes(text, 1, x, y, 20);
        } catch (Exception ignored) {
        }
        // Same three-cue sequence as the other branch, measured on k, with the last band ending at
        // 49.
        if ((k <= 500) && (k > 200) && (bonusTier == 4)) {
          playCue(47);
          bonusTier = 3;
          return;
        }
        if ((k <= 200) && (k > 100) && (bonusTier == 3)) {
          playCue(48);
          bonusTier = 2;
          return;
        }
        if ((k <= 100) && (k > 49) && (bonusTier == 2)) {
          playCue(49);
          bonusTier = -1;
          return;
        }
      }
    }
  }

  /**
   * Returns the distance from the camera to an actor in display units. It works in 1/1024
   * fractions of a cell and then scales by 5/1024. Actors in the current section use only the cell
   * difference and offsets; others add the path length through the intervening sections. For
   * example, targetPos - currentPosition = 3 with offset 512 and cameraOffset 0 gives 3584, then
   * 3584*5/1024 = 17.
   */
  static int computeDistance(Actor actor) {
    int i;
    if (currentSection != actor.actorId) {
      int j = pathDist;
      // A kind-1 actor other than the player counts only if its id is among
      // overlayIds[1..overlayIndex-2]; if it is not there, the method returns the fixed value
      // 268435455 at once.
      if ((actor.kind == 1) && (actor.actorId != player.actorId)) {
        int k = 0;
        for (int m = 1; m < overlayIndex - 1; m++) {
          if (overlayIds[m] == actor.actorId) {
            k = 1;
            break;
          }
        }
        if (k == 0) {
          return 268435455;
        }
        // Subtracts each listed section's frame count plus 20 from pathDist, up to and including
        // the actor's own section, to leave the length still ahead of it.
        for (int m = 1; m < overlayIndex - 1; m++) {
          j -= frameCounts[overlayIds[m]] + 20;
          if (overlayIds[m] == actor.actorId) {
            break;
          }
        }
      }
      // The sub-cell part mirrors offsets that run the other way as 1024 minus the offset. The
      // cell count uses the trail measured from the section's far end when pathReady is false, and
      // the plain trail when it is true.
      int i1 = 0 + (actor.forward ? actor.offset : 1024 - actor.offset) + (facingLeft ? 1024 - cameraOffset : cameraOffset) + (
        (!pathReady ? j + (frameCounts[actor.actorId] - actor.trail + cameraThreshold) : j + actor.trail + cameraThreshold) * 1024);
      i = i1;
    } else {
      i = 0 + (actor.targetPos - currentPosition) * 1024 + actor.offset - cameraOffset;
    }
    // The absolute value is taken after dividing, so the division truncates toward zero on either
    // side of the camera.
    int j = i * 5 / 1024;
    return Math.abs(j);
  }

  /**
   * Draws the race clock as minutes and seconds. When spawnReady is set, with under 30000 ms left
   * and 1000 ms since the last blink, or under 10000 ms and 500 ms, it covers the clock with
   * sprite 27 and returns. The next call then redraws it, so the clock flashes faster as time runs
   * out.
   */
  private static void drawTimer() {
    if ((spawnReady) && (((elapsedMillis < 30000L) && (lastFrameTime2 - elapsedMillis >= 1000L)) || ((elapsedMillis < 10000L) && (lastFrameTime2 - elapsedMillis >= 500L)))) {
      lastFrameTime2 = elapsedMillis;
      clipTo(176, 32, 64, 18);
      Actor.sprite.draw(graphics, 27, 118, 0, 0);
      spawnReady = false;
      return;
    }
    if (!spawnReady) {
      spawnReady = true;
    }
    if (!drawPending) {
      // Records the clock value only while no full redraw is pending.
      nextSpawnTime = elapsedMillis;
    }
    clipTo(176, 32, 64, 18);
    drawButtons();
    // A value of 65535 in elapsedMillis, or a zero best time for the car, suppresses both the icon
    // and the digits.
    if ((elapsedMillis != 65535L) && (bestTimes[carIndex] != 0)) {
      Actor.sprite.draw(graphics, 63, 118, 0, 0);
    }
    if ((elapsedMillis != 65535L) && (bestTimes[carIndex] != 0)) {
      // 75000 ms gives 1 minute and 15 seconds, shown as "1:15"; 65000 ms pads the seconds and
      // shows "1:05".
      int i = (int) (elapsedMillis % 60000L / 1000L);
      int j = (int) (elapsedMillis / 60000L);
      drawString((new StringBuffer()).append("").append(j).append(":").append(i < 10 ? "0" : "").append(i).toString(), 2, 222, 36, 24);
    }
  }

  /**
   * Paints one HUD frame. While bannerHeight is positive it draws only a letterbox and then the
   * header and footer. Otherwise it repaints the flagged parts, gauges, warnings, timer, overlays
   * and the speed needle. Finally, while paused, it adds the result line.
   */
  private static void drawFrame()
    throws Exception {
    setOrigin(0, 0);
    if (bannerHeight > 0) {
      clipTo(0, 0, 240, 298);
      graphics.setColor(backgroundColor);
      fillArea(0, 0, 240, 29);
      graphics.setColor(0);
      // The two black bars grow from the top and bottom of the 298-pixel-tall area by bannerHeight
      // each.
      graphics.fillRect(0, 0, 240, bannerHeight);
      graphics.fillRect(0, 298 - bannerHeight, 240, bannerHeight);
      if ((hudVisible) && (hudReady)) {
        drawHeader();
        drawFooter();
      }
      drawPending = false;
      needsRedraw2 = false;
    } else {
      clipTo(0, 0, 240, 298);
      if (needsRedraw2) {
        drawPending = true;
        graphics.setColor(backgroundColor);
        fillArea(0, 0, 240, 29);
        // A full redraw sets bits 3 to 7 and 12 to 16; 0x800 is not among them, so the ability
        // animations still depend on that bit being set elsewhere.
        dirtyFlags |= 0x1F0F8;
        drawButtons();
      }
      // The flag stays set while boostDuration is positive, so the bar is repainted every frame
      // until the boost ends.
      if ((dirtyFlags & 0x1000) != 0) {
        // boost bar blinks while the boost is running
        drawClippedBar(118, 0, 6, ((animTime & 0x1FF) <= 255L) && (boostDuration > 0) ? 0 : boost);
        if (boostDuration <= 0) {
          dirtyFlags &= ~0x1000;
        }
      }
      if ((dirtyFlags & 0x4000) != 0) {
        drawSprite(Actor.sprite, 3, 118, 0, 0);
        drawButtons();
        // Drop states 1 to 5 map to sprite frames 34 to 38 on top of the base icon; kinds 9 and 10
        // never show it.
        if ((dropState > 0) && (dropState <= 5) && (curKind != 9) && (curKind != 10)) {
          Actor.sprite.draw(graphics, 34 + dropState - 1, 118, 0, 0);
        }
        dirtyFlags &= ~0x4000;
      }
      if ((Actor.crashTimer > 0) && (curKind != 9) && (curKind != 10)) {
        drawSprite(Actor.sprite, 38, 118, 0, 0);
        Actor.drawSpriteFrame(Actor.sprite, dropState + 1, 118, 0, (int) animTime / 100 % 6, 6);
      } else if (Actor.crashTimer < 0) {
        Actor.crashTimer = 0;
        dirtyFlags |= 0x4000;
      }
      clipTo(0, 0, 240, 298);
      if ((hudVisible) && (hudReady)) {
        if ((curKind != 9) && (curKind != 10)) {
          if (player.stage >= 3) {
            // For the first eleven ticks, animTick itself is the frame of animation 0; after that,
            // animation 1 alternates between frames 0 and 1.
            if (animTick > 10) {
              currentPlayer.drawAnim(graphics, 1, animTick % 2, 0, 296, 0);
            } else {
              currentPlayer.drawAnim(graphics, 0, animTick, 0, 296, 0);
            }
            animTick += 1;
          } else {
            currentPlayer.draw(graphics, 0, 0, 296, 0);
          }
          currentPlayer.draw(graphics, hardMode3 ? 3 : 2, 0, 296, 0);
        }
        drawHeader();
      }
      // The bestScore3 field works as a message timer. It rises by scrollStep until it passes
      // 3000, then the warning shows while it falls back below zero, which clears both flags. With
      // blinkBase 100, a timer of 85 (over 80%) leads to text 43, and a timer of 10 (under 20%)
      // leads to text 42.
      if ((curKind == 1) && (actorList[0] != null)) {
        if ((blinkTimers[carIndex] >= 2 * blinkBase[carIndex] / 10) && (!lowEnergy)) {
          if ((blinkTimers[carIndex] > 8 * blinkBase[carIndex] / 10) || (energyEmpty)) {
            if ((bestScore3 > 3000) || (energyEmpty)) {
              bestScore3 -= scrollStep;
              energyEmpty = true;
              clipTo(0, 0, 240, 298);
              Actor.sprite.draw(graphics, 32, 25, 183, 0);
              drawTextAt(43, 0, 120, 183, 3);
              Actor.sprite.draw(graphics, 32, 215, 183, 0);
            } else {
              bestScore3 += scrollStep;
            }
          }
        } else if ((bestScore3 > 3000) || (lowEnergy)) {
          bestScore3 -= scrollStep;
          lowEnergy = true;
          clipTo(0, 0, 240, 298);
          Actor.sprite.draw(graphics, 32, 25, 183, 0);
          drawTextAt(42, 0, 120, 183, 3);
          Actor.sprite.draw(graphics, 32, 215, 183, 0);
        } else {
          bestScore3 += scrollStep;
        }
        if (bestScore3 < 0) {
          bestScore3 = 0;
          energyEmpty = false;
          lowEnergy = false;
        }
      }
      if ((player.fadeTicks > 0) && (gameState != 65)) {
        clipTo(0, 0, 240, 298);
        drawFade();
        // On the last cell of the section in state 85, or in state 70, the fade shows the HUD
        // screen; in all other cases it shows the message panel.
        if (((col == sectionLengths[coinCount] - 1) && (gameState == 85)) || (gameState == 70)) {
          drawHud();
        } else {
          drawMessagePanel();
        }
      }
      if (dirtyFlags != 0) {
        // The ability animations need state 85, the 0x800 bit, a valid section below 255, curKind
        // other than 7, no alternate route for kinds 1 and 2, and for kind 4 a player unit type
        // that differs from the car's slot.
        if ((gameState == 85) && ((curKind != 1) || (!altRoute)) && ((curKind != 2) || (!altRoute))
          && (curKind != 7) && ((curKind != 4) || (unitTypes[player.actorId] != carTypeSlots[carIndex])) && (currentSection != 255) && (currentSection >= 0) && ((dirtyFlags & 0x800) != 0)) {
          if ((abilityFlags & 0x1) != 0) {
            int j;
            if (bossActive) {
              j = 0;
              // The effect is spawned only when isAtStart holds, while the animation is drawn on
              // every frame that passes the checks.
              if (isAtStart()) {
                spawnEffect(61, 16384, 16267312, 2, null);
              }
            } else {
              j = 3;
              if (isAtStart()) {
                spawnEffect(59, 16384, 16560708, 3, null);
              }
            }
            Actor.renderer.drawAnim(graphics, j, animFrame2 % 7, 120, 270, 0);
          }
          if ((abilityFlags & 0x4) != 0) {
            int j;
            if (bossActive) {
              j = 2;
              if (isAtStart()) {
                spawnEffect(62, 16384, 16267312, 2, null);
              }
            } else {
              j = 5;
              if (isAtStart()) {
                spawnEffect(60, 16384, 16560708, 3, null);
              }
            }
            Actor.renderer.drawAnim(graphics, j, animFrame % 7, 120, 270, 0);
          }
          if ((abilityFlags & 0x2) != 0) {
            Actor.renderer.drawAnim(graphics, 1, animFrame2 % 7, 120, 251, 0);
          }
        }
        if ((curKind != 9) && (curKind != 10)) {
          // The draw mode is changed only for this number: it uses mode 1 during the first half of
          // every 1024 crash-timer units, which makes the speed blink, and is then restored.
          int j = uiSprites[0].drawMode;
          if ((Actor.crashTimer > 0) && ((Actor.crashTimer & 0x3FF) <= 511)) {
            uiSprites[0].drawMode = 1;
          }
          if ((hudVisible) && (hudReady)) {
            drawNumber(Math.abs(scaleValue(player.speed)), -1, 0, 0, 55, 271, 24);
          }
          uiSprites[0].drawMode = j;
          dirtyFlags &= ~0x10000;
        }
      }
      // k is 1 when the clock should be visible; it picks a 106x25 clip at y 30 for the clock or a
      // 170x23 clip at y 32 otherwise, both at x 70.
      int k = ((!canAdvance) && (cursorY3 == 11)) || (gameState != 85) || (elapsedMillis == 65535L) || (bestTimes[carIndex] == 0) ? 0 : 1;
      clipTo(k != 0 ? 70 : 70, k != 0 ? 30 : 32, k != 0 ? 106 : 170, k != 0 ? 25 : 23);
      drawButtons();
      if ((k != 0) && (!paused2)) {
        drawTimer();
      }
      clipTo(0, 0, 240, 298);
      drawOverlays();
      if (((((difficulty2 == 1) && ((coinCount > 1) || ((coinCount == 1) && (col >= 1)))) || (difficulty2 > 1)) && (!demoMode)) || ((player.fadeTicks > 0) && (curKind == 5))) {
        // While bonusCount is in [4000, 6000), pending bonus points move into bonusTotal and the
        // count advances by scrollStep each frame.
        if ((bonusCount >= 4000) && (bonusCount < 6000)) {
          if (bonusPending != 0) {
            bonusTotal += bonusPending;
            bonusPending = 0;
          }
          bonusCount += scrollStep;
        } else {
          uiSprites[0].drawMode = 1;
        }
        uiSprites[0].drawMode = 0;
      }
      drawRadar(true);
      if (currentSection != -1) {
        // Repeats the current cell's cue at most once every 15000 units of elapsedTime, and only
        // when the cell has a nonzero cue.
        if ((elapsedTime - bonusTime >= 15000L) && (spriteParamA[cellIndex[coinCount][col]] != 0)) {
          playCue(spriteParamA[cellIndex[coinCount][col]]);
          bonusTime = elapsedTime;
        }
        // phaseTicks goes from 2 to 1 once the clock is between 30 and 60 seconds, then from 1 to
        // -1 when cue 55 plays at or below 30 seconds, so that cue sounds once per race.
        if ((bestTimes[carIndex] > 0) && ((elapsedMillis <= 60000L) && (elapsedMillis >= 30000L)) && (phaseTicks == 2)) {
          phaseTicks = 1;
        }
        if ((elapsedMillis <= 30000L) && (phaseTicks == 1)) {
          playCue(55);
          phaseTicks = -1;
        }
      }
      if (gameState == 85) {
        if (curKind == 4) {
          drawLevelBar();
        } else if (curKind == 1) {
          drawTrackGauge();
        } else if (curKind == 7) {
          drawDamageGauge();
        } else if (curKind == 3) {
          if (actorCounts[carIndex] == 0) {
            drawTimeGauge();
          } else if ((!actorList[0].pendingRoute) && (actorList[0].pendingAward >= 0)) {
            try {
              byte[] label;
              // Uses text 570 when the award is exactly 1 and text 569 otherwise, followed by " "
              // and the count.
              if (actorList[0].pendingAward == 1) {
                label = ResourceLoader.readBytes(570);
              } else {
                label = ResourceLoader.readBytes(569);
              }
              byte[] text = (new StringBuffer()).append(" ").append(actorList[0].pendingAward).toString().getBytes();
              text = concatBytes(label, text);
              // The clip is sized from the measured line width plus 20 pixels, so old text is
              // overwritten only as far as the new line reaches.
              clipTo(86, 35, measureLine(text, 1, 0) + 20, 15);
              drawBytes(text, 1, 86, 35, 20);
              clipTo(0, 0, 240, 298);
            } catch (Exception ignored) {
            }
          }
        } else if (curKind == 6) {
          if (blinkBase[cellIndex[coinCount][col]] == 0) {
            drawProgressBar(0);
          } else {
            // The percentage is clamped to at least 1: a timer of 3 against a base of 400 gives 0,
            // which is then shown as 1; a zero base draws an empty bar.
            drawProgressBar(Math.max(1, blinkTimers[cellIndex[coinCount][col]] * 100 / blinkBase[cellIndex[coinCount][col]]));
          }
        } else if (((curKind == 9) || (curKind == 10)) && (comboCount2 > 0)) {
          try {
            byte[] label;
            if (comboCount2 == 1) {
              label = ResourceLoader.readBytes(570);
            } else {
              label = ResourceLoader.readBytes(569);
            }
            byte[] text = (new StringBuffer()).append(" ").append(comboCount2).toString().getBytes();
            text = concatBytes(label, text);
            clipTo(86, 35, measureLine(text, 1, 0) + 20, 15);
            drawBytes(text, 1, 86, 35, 20);
          } catch (Exception ignored) {
          }
        }
        drawPending = false;
      }
      clipTo(0, 0, 240, 298);
      // speedometer needle
      int m = 16 + (ResourceLoader.sinTable[angle & 0x7FF] * 13 >> 12);
      int n = 279 + (ResourceLoader.sinTable[(512 - angle) & 0x7FF] * 13 >> 12);
      if ((hudVisible) && (hudReady) && (curKind != 9) && (curKind != 10)) {
        // Four lines from a 2x2 block of pivot points give a needle about two pixels thick.
        graphics.setColor(16777215);
        graphics.drawLine(16, 279, m, n);
        graphics.drawLine(16, 280, m, n);
        graphics.drawLine(17, 279, m, n);
        graphics.drawLine(17, 280, m, n);
      }
      lastAngle = angle;
    }
    if (paused2) {
      clipTo(0, 0, 240, 298);
      if (loseShown) {
        // The result uses the same 5/1024 factor as computeDistance in hard mode and 16/1024
        // otherwise, with one decimal. finalScore 1000 gives "15.6" in normal mode (16000/1024 =
        // 15, remainder 640*10/1024 = 6) and "4.8" in hard mode.
        byte[] text = concatBytes(concatBytes("\f0".getBytes(), ResourceLoader.readBytes(41)),
          concatBytes((new StringBuffer()).append(": \f1").append(finalScore * (hardMode3 ? 5 : 16) / 1024).append(".").append(finalScore * (hardMode3 ? 5 : 16) % 1024 * 10 / 1024).append("\f0 ").toString().getBytes(),
            ResourceLoader.readBytes(hardMode3 ? 32 : 34)));
        drawBytes(text, 0, 160, 53, 17);
      } else if (roundOver) {
        uiSprites[0].drawMode = 0;
        drawTextAt(31, 0, 160, 33, 17);
        byte[] text = concatBytes(concatBytes("\f0".getBytes(), ResourceLoader.readBytes(41)),
          concatBytes((new StringBuffer()).append(": \f1").append(finalScore * (hardMode3 ? 5 : 16) / 1024).append(".").append(finalScore * (hardMode3 ? 5 : 16) % 1024 * 10 / 1024).append("\f0 ").toString().getBytes(),
            ResourceLoader.readBytes(hardMode3 ? 32 : 34)));
        drawBytes(text, 0, 160, 56, 17);
      }
      uiSprites[0].drawMode = 0;
      return;
    }
    // roundOver survives only while paused; the first unpaused frame clears it, so the result line
    // appears again only if the flag is set anew.
    roundOver = false;
  }

  /**
   * Draws sprite frame `frame` at x,y filled from the left to `percent` of its width. It first
   * repaints the panel inside the frame's full bounds, then narrows the clip to the filled width
   * and draws the sprite. The clip stays narrowed afterwards, so later drawing must set its own
   * clip.
   */
  private static void drawClippedBar(int x, int y, int frame, int percent) {
    int[] bounds = new int[4];
    Actor.sprite.computeBounds(bounds, frame, x, y, 0);
    // bounds holds left, top, right and bottom; a 50-pixel bar at 1% computes 0 pixels and is
    // raised to 1, so any nonzero value stays visible.
    int i = (bounds[2] - bounds[0]) * percent / 100;
    if ((percent > 0) && (i == 0)) {
      i = 1;
    }
    graphics.setClip(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
    drawPanelButtons(true);
    graphics.setClip(bounds[0], bounds[1], i, bounds[3] - bounds[1]);
    Actor.sprite.draw(graphics, frame, x, y, 0);
  }

	static final int[]   colorTable;

	static final int[][] directionTable;

	static int     gameState,
	               animationIndex,
	               colorEven,
	               colorG,
	               roadHalfWidth,
	               cellHeight,
	               offsetA,
	               cameraAngle2,
	               renderDepth,
	               currentLayer,
	               cellLimit,
	               cameraHeight,
	               depthSum,
	               trackIndex,
	               animationState;

	static byte[]    linksForward,
	                 linksReverse;
	static short[]   frameOffsets;
	static byte[]    frameX,
	                 curveData,
	                 frameFlags;
	static int[]     animationLength;
	static int[][]   adjacency;
	static short[][] overlayYs,
	                 animationYs;
	static boolean   flipped;
	static int[]     depthBuffer;
	static boolean   bossActive;
	static int[]     horizonRows,
	                 laneSpanY;
	static int[][]   leftColors,
	                 regionColorsD;
	static byte[][]  surfaceCodesAlt;
	static Actor     player;
	static Actor[]   rivals;
	static Actor     boss;

	/**
	 * Switches to track segment segIdx and emits its road geometry for the player's segment: two
	 * records per quad plus side borders, with drawSegment layers for each cell. With resetTimer
	 * set, it also recomputes offsetA, resets animationIndex and shifts nearby actors to the new
	 * lane layout. Edge widths, colours and rise heights come from the shared tables, so those
	 * tables must match trackIndex before the call.
	 */
	static void loadSegment(int segIdx, boolean resetTimer) {
		int leftEdge      = -roadHalfWidth;
        int rightEdge     = roadHalfWidth;
        int topEdge       = roadHalfWidth;
        int bottomEdge    = -roadHalfWidth;
		trackIndex        = segIdx;
		player.trackIndex = trackIndex;
		cellLimit         = animationLength[trackIndex];
		// cellLimit 8 gives a crossing at rows 3 and 4 (threshold 4) and places row 0 at
		// -roadHalfWidth*4.
		cameraThreshold   = cellLimit >> 1;
		cameraHeight      = roadHalfWidth * cameraThreshold;
		abilityFlags      = 0;
		bossActive        = false;
		if(resetTimer) {
			offsetA = 0;
            for(int idx = 0; idx < frameCounts[player.segment]; idx++) offsetA += frameX[frameOffsets[player.segment] + idx];
		}
		if(resetTimer) {
            // The link byte is -1 for no shift. Otherwise 0, 1 or 2 gives a shift of -512, 0 or
            // +512, and player.side becomes 1, 0 or -1.
            byte shiftDir = (player.reversed ? linksReverse : linksForward)[player.segment];
			if(shiftDir != -1) {
				int shift = -512 + shiftDir * 512;
				cameraAngle2 += shift;
				player.side = 1 - shiftDir;
				// Only two rivals are checked in state 85 and four otherwise; each shifted actor
				// gains the shift in offset and loses it in position.
				for(int idx = 0; idx < (gameState == 85 ? 2 : 4); idx++)
					if(rivals[idx] != null && rivals[idx].segment == player.segment) {
						rivals[idx].offset   += shift;
						rivals[idx].position -= shift;
					}
				for(int idx = 0; idx < 3; idx++)
					if(actorList[idx] != null && actorList[idx].segment == player.segment) {
						actorList[idx].offset   += shift;
						actorList[idx].position -= shift;
					}
				if(boss != null && boss.segment == player.segment) {
					boss.offset   += shift;
					boss.position -= shift;
				}
			} else player.side = 0;
		}

		// narrow the edges where the joining segment's frame is flagged
		if(adjacency[segIdx][3] != 255 || adjacency[segIdx][1] != 255) {
			// An adjacency value of 255 means no neighbour, and values above 128 fold back with
			// 254 - next, so 200 refers to segment 54. A neighbour on slot 3 or 0 contributes its
			// last frame, and one on slot 1 or 2 its first frame.
			int next = 0;
			int last = 0;
			if(adjacency[segIdx][3] != 255) {
				next = adjacency[segIdx][3];
				if(next > 128) next = 254 - next;
				last = frameCounts[next] - 1;
			} else {
				next = adjacency[segIdx][1];
				if(next > 128) next = 254 - next;
				last = 0;
			}
            // Bits 2-3 and 4-5 of that frame's flags each halve one edge; the arithmetic shift
            // keeps the sign, so -64 becomes -32.
            if((frameFlags[frameOffsets[next] + last] >> 2 & 3) > 0) leftEdge >>= 1;
            if((frameFlags[frameOffsets[next] + last] >> 4 & 3) > 0) rightEdge >>= 1;
		}
		if(adjacency[segIdx][0] != 255 || adjacency[segIdx][2] != 255) {
			int next = 0;
			int last = 0;
			if(adjacency[segIdx][0] != 255) {
				next = adjacency[segIdx][0];
				if(next > 128) next = 254 - next;
				last = frameCounts[next] - 1;
			} else {
				next = adjacency[segIdx][2];
				if(next > 128) next = 254 - next;
				last = 0;
			}
            if((frameFlags[frameOffsets[next] + last] >> 2 & 3) > 0) topEdge >>= 1;
            if((frameFlags[frameOffsets[next] + last] >> 4 & 3) > 0) bottomEdge >>= 1;
		}
		// planPath runs before depthSum is reset and recomputed, so it sees the new trackIndex,
		// cellLimit and edges but the old depthSum.
		if(animationState != -1) planPath();
		depthSum = 0;
		if(resetTimer) {
			animationIndex = 0;
		}
        for(int idx = 0; idx < frameCounts[player.segment]; idx++) depthSum += curveData[frameOffsets[player.segment] + idx];

		// A negative progress moves the segment back by cellLimit plus the segment's frame count,
		// in 1/1024 units; the sign flips when reversed or when the neighbour in the resolved
		// direction is a folded link.
		int progressOffset = player.progress < 0 ? -((cellLimit + frameCounts[player.segment]) << 10) : 0;
		int direction = Actor.resolveDirection(trackIndex, player.segment);
		// Adding 4 before the modulo keeps a direction of -1 inside 0 to 3 (for example -1 becomes
		// 3).
		int neighbour = adjacency[segIdx][((direction + 4) % 4)];
		if(player.reversed || neighbour > 128 && neighbour != 255) progressOffset = -progressOffset;
		int angle1 = 0;
		// flipped decides which axis carries the offset: angle1 shifts row positions and angle2
		// shifts the across-axis positions.
		if(flipped) angle1 = progressOffset;
		int angle2 = 0;
		if(!flipped) angle2 = progressOffset;
		int spare = 0;
		// first half of the cells runs along one axis, the second half across it
		for(int iter = 0; iter < cellLimit << 1; iter++) {
			boolean drawingFirstHalf = iter < cellLimit;
			// The shift binds after the addition, so cell iter owns slots 2*(iter + frameCount)
			// and the one after it, holding the layer before and after its records.
			depthBuffer[(iter + frameCounts[player.segment] << 1) + 0] = currentLayer;
			// Road colour alternates by cell parity, and reversing shifts it by one so the stripes
			// stay in place when driving the other way.
			int color = (((player.reversed ? iter + 1 : iter) % 2) == 0 ? colorEven : colorG);
            // The low four bits of the surface code select the side colours and the rise heights
            // of the left and right borders.
            int index   = surfaceCodesAlt[trackIndex][iter] & 15;
            int group   = (player.reversed ? iter : iter + 1) & 1;
            int color_L = leftColors[index][group];
            int color_R = regionColorsD[index][group];
			int rise_L  = horizonRows[index];
			int rise_R  = laneSpanY[index];
			int row;
			int overlayX;
			int overlayY;
			if(drawingFirstHalf) {
				row = iter;
				int rowStart = -cameraHeight + row * cellHeight + angle1;
				int rowEnd   = rowStart + cellHeight;
				Math.abs(Math.abs(-cameraHeight + row * cellHeight) + cellHeight);
				// Cells before the crossing are emitted only if slot 3 has a neighbour, and cells
				// after it only if slot 1 does, so a dead end stops at the crossing.
				if((adjacency[trackIndex][3] != 255 || row >= cameraThreshold - 1) && (adjacency[trackIndex][1] != 255 || row <= cameraThreshold)) {
					addRecord(leftEdge + angle2, rowStart + 0, renderDepth, rightEdge + angle2, rowEnd + 0, renderDepth,
							leftEdge + angle2, rowEnd + 0, renderDepth, color, 514);
					addRecord(leftEdge + angle2, rowStart + 0, renderDepth, rightEdge + angle2, rowStart + 0, renderDepth,
							rightEdge + angle2, rowEnd + 0, renderDepth, color, 513);
					// Outside the two crossing rows, both borders are drawn as plain slanted
					// strips on each side of the road.
					if(row != cameraThreshold - 1 && row != cameraThreshold) {
						addRecord(leftEdge - rise_L + angle2, rowStart, renderDepth, leftEdge + angle2, rowEnd, renderDepth,
								leftEdge - rise_L + angle2, rowEnd, renderDepth, color_L, 514);
						addRecord(leftEdge - rise_L + angle2, rowStart, renderDepth, leftEdge + angle2, rowStart, renderDepth,
								leftEdge + angle2, rowEnd, renderDepth, color_L, 514);
						addRecord(rightEdge + rise_R + angle2, rowStart, renderDepth, rightEdge + rise_R + angle2, rowEnd, renderDepth,
								rightEdge + angle2, rowEnd, renderDepth, color_R, 514);
						addRecord(rightEdge + rise_R + angle2, rowStart, renderDepth, rightEdge + angle2, rowEnd, renderDepth,
								rightEdge + angle2, rowStart, renderDepth, color_R, 514);
					} else {
						// the borders reach into the crossing where no neighbour joins
						boolean extendStart = adjacency[trackIndex][3] == 255 && row == cameraThreshold - 1;
						boolean extendEnd   = adjacency[trackIndex][1] == 255 && row == cameraThreshold;
						if(adjacency[trackIndex][0] == 255) {
							addRecord(leftEdge - rise_L + angle2, rowStart - (extendStart ? rise_L : 0), renderDepth,
									leftEdge + angle2, rowEnd + (extendEnd ? rise_L : 0), renderDepth,
									leftEdge - rise_L + angle2, rowEnd + (extendEnd ? rise_L : 0), renderDepth, color_L, 514);
							addRecord(leftEdge - rise_L + angle2, rowStart - (extendStart ? rise_L : 0), renderDepth,
									leftEdge + angle2, rowStart - (extendStart ? rise_L : 0), renderDepth,
									leftEdge + angle2, rowEnd + (extendEnd ? rise_L : 0), renderDepth, color_L, 514);
						}
						if(adjacency[trackIndex][2] == 255) {
							addRecord(rightEdge + rise_R + angle2, rowStart - (extendStart ? rise_R : 0), renderDepth,
									rightEdge + rise_R + angle2, rowEnd + (extendEnd ? rise_R : 0), renderDepth,
									rightEdge + angle2, rowEnd + (extendEnd ? rise_R : 0), renderDepth, color_R, 514);
							addRecord(rightEdge + rise_R + angle2, rowStart - (extendStart ? rise_R : 0), renderDepth,
									rightEdge + angle2, rowEnd + (extendEnd ? rise_R : 0), renderDepth,
									rightEdge + angle2, rowStart - (extendStart ? rise_R : 0), renderDepth, color_R, 514);
						}
					}
	                drawSegment(animationYs[trackIndex][iter], -1, row, drawingFirstHalf, 128, angle2,
							-cameraHeight + angle1, renderDepth, 0, false, false);
				}
				overlayX = angle2;
				overlayY = angle1;
			} else {
				// The second half lays the same rows across the other axis. The row just before
				// and just after the crossing is stretched by cellHeight plus the left edge, or
				// minus the right edge, so it meets the narrowed edges.
				row = iter - cellLimit;
				int rowStart;
				int rowEnd;
				if(row == cameraThreshold - 2) {
					rowStart = -cameraHeight + row * cellHeight + angle2;
					rowEnd   = rowStart + cellHeight + (cellHeight + leftEdge);
					Math.abs(Math.abs(-cameraHeight + row * cellHeight) + cellHeight + (cellHeight + leftEdge));
				} else if(row == cameraThreshold + 1) {
					rowStart = -cameraHeight + row * cellHeight - (cellHeight - rightEdge) + angle2;
					rowEnd   = rowStart + cellHeight + (cellHeight - rightEdge);
					Math.abs(Math.abs(-cameraHeight + row * cellHeight - (cellHeight - rightEdge)) + cellHeight + (cellHeight - rightEdge));
				} else {
					rowStart = -cameraHeight + row * cellHeight + angle2;
					rowEnd   = rowStart + cellHeight;
					Math.abs(Math.abs(-cameraHeight + row * cellHeight) + cellHeight);
				}
				// The gate mirrors the first half but uses slots 0 and 2; inside the crossing only
				// the sides that lack a neighbour on slot 1 or 3 get a border.
				if((adjacency[trackIndex][0] != 255 || row >= cameraThreshold - 1) && (adjacency[trackIndex][2] != 255 || row <= cameraThreshold)) {
					if(row != cameraThreshold - 1 && row != cameraThreshold) {
						addRecord(rowStart + 0, topEdge + angle1, renderDepth, rowStart + 0, bottomEdge + angle1, renderDepth,
								rowEnd + 0, bottomEdge + angle1, renderDepth, color, 514);
						addRecord(rowStart + 0, topEdge + angle1, renderDepth, rowEnd + 0, bottomEdge + angle1, renderDepth,
								rowEnd + 0, topEdge + angle1, renderDepth, color, 514);
						addRecord(rowStart, topEdge + rise_L + angle1, renderDepth, rowStart, topEdge + angle1, renderDepth,
								rowEnd, topEdge + angle1, renderDepth, color_L, 514);
						addRecord(rowStart, topEdge + rise_L + angle1, renderDepth, rowEnd, topEdge + angle1, renderDepth,
								rowEnd, topEdge + rise_L + angle1, renderDepth, color_L, 514);
						addRecord(rowStart, bottomEdge - rise_R + angle1, renderDepth, rowEnd, bottomEdge + angle1, renderDepth,
								rowStart, bottomEdge + angle1, renderDepth, color_R, 514);
						addRecord(rowStart, bottomEdge - rise_R + angle1, renderDepth, rowEnd, bottomEdge - rise_R + angle1, renderDepth,
								rowEnd, bottomEdge + angle1, renderDepth, color_R, 514);
		                drawSegment(animationYs[trackIndex][iter], -1, row, drawingFirstHalf, 128, angle1,
								-cameraHeight + angle2, renderDepth, 0, false, false);
					} else {
						if(adjacency[trackIndex][1] == 255) {
							addRecord(rowStart, topEdge + rise_L + angle1, renderDepth, rowStart, topEdge + angle1, renderDepth,
									rowEnd, topEdge + angle1, renderDepth, color_L, 514);
							addRecord(rowStart, topEdge + rise_L + angle1, renderDepth, rowEnd, topEdge + angle1, renderDepth,
									rowEnd, topEdge + rise_L + angle1, renderDepth, color_L, 514);
						}
						if(adjacency[trackIndex][3] == 255) {
							addRecord(rowStart, bottomEdge - rise_R + angle1, renderDepth, rowEnd, bottomEdge + angle1, renderDepth,
									rowStart, bottomEdge + angle1, renderDepth, color_R, 514);
							addRecord(rowStart, bottomEdge - rise_R + angle1, renderDepth, rowEnd, bottomEdge - rise_R + angle1, renderDepth,
									rowEnd, bottomEdge + angle1, renderDepth, color_R, 514);
						}
					}
				}
				// The overlay layer swaps its axis offsets to match the half being drawn, and it
				// is emitted for every cell, including cells the gates skipped.
				overlayX = angle1;
				overlayY = angle2;
			}
			depthBuffer[(iter + frameCounts[player.segment] << 1) + 1] = currentLayer;
            drawSegment(overlayYs[trackIndex][iter], -1, row, drawingFirstHalf, 256, overlayX,
					-cameraHeight + overlayY, renderDepth, 0, false, false);
		}
	}
}
