import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

   public static Player musicPlayer;
   public static int frameCounter;
   public static int[] colorTable2;
   public static int limitLevel;
   public static Random random;
   public static short[] sinTable;
   public static int currentLevel;
   public static boolean running;
   public static int turnLevel;
   public static boolean paused;
   public static Graphics graphics;
   public static int endTag;
   public static int state;
   public static int maxLevel;
   public static boolean blinkOn;
   public static int shapeId;
   public static int menuIndex;
   public static int menuOffset;
   public static int levelIndex;
   public static int barColor;
   public static int comboTimer;
   public static byte[] pathDirsA;
   public static byte[] pathDirsB;
   public static byte[] tileFlags;
   public static byte[] tileHeights;
   public static boolean[] spriteVisible;
   public static boolean prepareFlag;
   public static short[][] animBounds;
   public static int firstY;
   public static int currentTile;
   public static int buttonFlags;
   public static short[][] mapCells;
   public static int[] offsetTable;
   public static int[] cellLimits;
   public static byte[] cellCounts;
   public static byte[][] frameIndexB;
   public static int hoverId;
   public static int hoverIndex;
   public static int markerCount;
   public static int[][] markers;
   public static int cursorId;
   public static int cursorIndex;
   public static int cursorRow;
   public static int cursorCol;
   public static int gameMode;
   public static int carType;
   public static long deadline;
   public static long displayedMs;
   public static int[] pathBuffer;
   public static int fxFrame;
   public static int fxDuration;
   public static int fxX;
   public static int fxY;
   public static int fxRadius;
   public static int[] altPathBuffer;
   public static int altPathLen;
   public static boolean muteSfx;
   public static int cursorDrawX;
   public static int cursorDrawY;
   public static byte[] mapData;
   public static int[] colorTable;
   public static int bufferWidth;
   public static int mapHeight;
   public static byte[] baseX;
   public static byte[] baseY;
   public static byte[][] cacheE;
   public static byte[][] cacheF;
   public static byte[] maxTurnLevel;
   public static byte[] facingDirs;
   public static int nodeCount;
   public static byte[] nodeVisited;
   public static byte[] tileVisited;
   public static int mapCols;
   public static int mapRows;
   public static CarAgent player;
   public static CarAgent[] actors;
   public static CarAgent track;
   public static boolean targetSet;
   public static Animation font;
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

      if (gameMode != 2 && gameMode != 1 && gameMode != 8 && cursorId != 255 && cursorId >= 0 && state != 35 && state != 34) {
         drawPath(pathBuffer, fxFrame, x, y);
      }

      if (hoverId != -1) {
         computeTileOffset(hoverId, hoverIndex);
         drawCursor(x + cursorDrawX, y + cursorDrawY, 18, -1, clamp);
      }

      for (int i = 0; i < markerCount; ++i) {
         computeTileOffset(markers[i][0], markers[i][1]);
         drawCursor(x + cursorDrawX, y + cursorDrawY, 17, -1, clamp);
      }

      if (prepareFlag) {
         drawUnitIcon(track, x, y, offsetX, offsetY);
      }

      if (gameMode != 4) {
         for (int i = 0; i < cellCounts[mapCells[cursorRow][cursorCol]]; ++i) {
            drawUnitIcon(actors[i], x, y, offsetX, offsetY);
         }
      }

      if (cursorId != -1 && cursorId != 255) {
         if (gameMode == 5) {
            drawMarker(cursorId, cursorIndex, player.hitCount, x, y, clamp);
         } else if (gameMode == 2) {
            if (actors[0].state != 3 && actors[0].state != 9 && actors[0].active) {
               drawCursor(x + actors[0].posX - 17 + offsetX, y + actors[0].posY - 20 + offsetY, 2, 2, clamp);
            }

            if (actors[1].state != 3 && actors[1].state != 9 && actors[1].active) {
               drawCursor(x + actors[1].posX - 17 + offsetX, y + actors[1].posY - 20 + offsetY, 2, 2, clamp);
            }
         } else if (gameMode != 1 && (gameMode != 4 || tileFlags[player.trackId] != cellLimits[carType])) {
            computeTileOffset(cursorId, cursorIndex);
            drawCursor(x + cursorDrawX, y + cursorDrawY, 2, 2, clamp);
         }
      }

      footerBox.drawFrame(computeHeading(), x + offsetX, y + offsetY, 0);
   }

   private static void updateSpriteFrame() {
      int frame = computeValue(player.trackId, currentTile, player.segment);
      if (player.direction != facingDirs[player.trackId]) {
         frame = maxTurnLevel[player.trackId] - frame + 1;
      }

      if (frame >= 0) {
         if (frame >= maxTurnLevel[player.trackId]) {
            mapCols = baseX[currentTile];
            mapRows = baseY[currentTile];
            return;
         }
         mapCols = cacheE[player.trackId][frame];
         mapRows = cacheF[player.trackId][frame];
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
      if (unit.direction != facingDirs[unit.trackId]) {
         frame = maxTurnLevel[unit.trackId] - frame + 1;
      }

      byte pointX;
      byte pointY;
      if (frame >= 0 && frame <= maxTurnLevel[unit.trackId] - 1) {
         pointX = cacheE[unit.trackId][frame];
         pointY = cacheF[unit.trackId][frame];
      } else {
         pointX = baseX[unit.lookupRow];
         pointY = baseY[unit.lookupRow];
      }

      unit.posX = 17 - mapCols + pointX;
      unit.posY = 20 - mapRows + pointY;
   }

   private static void computeTileOffset(int road, int position) {
      if (road >= 0 && road < comboTimer) {
         int frame = computeValue(road, currentTile, position);
         if (facingDirs[road] == 3 || facingDirs[road] == 0) {
            frame = maxTurnLevel[road] - frame;
         }

         if (frame >= 0 && frame <= maxTurnLevel[road] - 1) {
            cursorDrawX = cacheE[road][frame];
            cursorDrawY = cacheF[road][frame];
            return;
         }
         cursorDrawX = baseX[currentTile];
         cursorDrawY = baseY[currentTile];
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

         if (number < frameIndexB[mapCells[cursorRow][cursorCol]].length - 1) {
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

      if (number < frameIndexB[mapCells[cursorRow][cursorCol]].length - 1) {
         drawPacked((new StringBuffer()).append(number + 1).append("").toString().getBytes(), markerX, markerY - 3, 0);
         return;
      }
      drawPacked("X".getBytes(), markerX, markerY - 3, 0);
   }

   private static void fillTileRegion(int tile, int x, int y) {
      if (tileVisited[tile] == 1) {
         return;
      }
      tileVisited[tile] = 1;
      baseX[tile] = (byte) x;
      baseY[tile] = (byte) y;
      ++nodeCount;

      for (int side = 0; side < 4; ++side) {
         short road;
         if ((road = animBounds[tile][side]) != 255) {
            tracePath(road, x + 0, y + 0, side);
         }
      }
   }

   // Follows a road on the map bitmap from (x, y), recording its points until it reaches a junction.
   private static void tracePath(int road, int x, int y, int dir) {
      if (nodeVisited[road] == 1) {
         return;
      }
      nodeVisited[road] = 1;
      facingDirs[road] = (byte) dir;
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
               byte nextTile = dir != 0 && dir != 3 ? pathDirsA[road] : pathDirsB[road];
               cacheE[road] = new byte[maxTurnLevel[road]];
               cacheF[road] = new byte[maxTurnLevel[road]];

               for (int i = 0; i < maxTurnLevel[road]; ++i) {
                  cacheE[road][i] = pointsX[i];
                  cacheF[road][i] = pointsY[i];
               }

               fillTileRegion(nextTile, x + moveX, y + moveY);
               return;
            }

            heading = found;
            pointsX[step] = (byte) (x + moveX);
            pointsY[step] = (byte) (y + moveY);
            maxTurnLevel[road]++;
            x += moveX;
            y += moveY;
         }
      }
   }

   public static final void chooseMove() {
      if (cursorId != 255 && cursorId >= 0) {
         int[] reversePath = new int[40];
         buttonFlags = 0;
         boolean forwardFound = searchPath(player.lastTrack, player.segment, player.direction, cursorId, cursorIndex, -1, pathBuffer);
         fxFrame = fxDuration;
         int forwardLength = fxX;
         fxRadius = fxY;

         int side = 0;
         short neighbor;
         do {
            neighbor = animBounds[player.reversed ? pathDirsB[player.trackId] : pathDirsA[player.trackId]][side];
         } while (++side < 4 && neighbor != player.trackId);

         int reverseDir;
         if (neighbor == player.trackId) {
            reverseDir = side - 1;
         } else {
            reverseDir = (player.direction + 2) % 4;
         }

         boolean reverseFound = searchPath(neighbor, player.segment, reverseDir, cursorId, cursorIndex, -1, reversePath);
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

         if (levelIndex == 0 && cursorRow == 0 && cursorCol == 2) {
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
         if (animBounds[currentTile][left] == pathBuffer[2]) {
            buttonFlags = 1;
            if (muteSfx) {
               startEffect(34, 3);
               muteSfx = false;
            }
            return;
         }

         if (animBounds[currentTile][ahead] == pathBuffer[2]) {
            buttonFlags = 2;
            if (muteSfx) {
               startEffect(36, 3);
               muteSfx = false;
            }
            return;
         }

         if (animBounds[currentTile][right] == pathBuffer[2]) {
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
         nextTile = pathDirsA[road];
      } else {
         nextTile = pathDirsB[road];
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

         int position = segment < 0 ? 0 : segment >= tileHeights[road] ? (int) tileHeights[road] : segment;
         if (spriteVisible[road]) {
            position = tileHeights[road] - position;
         }

         if (dir != 0 && dir != 3) {
            length = maxTurnLevel[road] - ((maxTurnLevel[road] << 12) / tileHeights[road] * position >> 12);
         } else {
            length = (maxTurnLevel[road] << 12) / tileHeights[road] * position >> 12;
         }

         fxX = length;
      } else {
         limit = budget;
         path[fxDuration++] = road;
         length = maxTurnLevel[road];
         extraLength = tileHeights[road] + 20;
         fxX += length;
         fxY += extraLength;
      }

      int[] candidates = new int[4];
      int[] entryPoints = new int[4];
      int[] costs = new int[4];
      int[] exits = new int[4];

      for (int side = 0; side < 4; ++side) {
         short neighbor = animBounds[nextTile][side];
         if (neighbor != 255) {
            if (neighbor == targetRoad) {
               path[fxDuration++] = neighbor;
               path[fxDuration++] = side;
               if (facingDirs[neighbor] != 3 && facingDirs[neighbor] != 0) {
                  fxX += (maxTurnLevel[neighbor] << 12) / tileHeights[neighbor] * targetIndex >> 12;
               } else {
                  fxX += maxTurnLevel[neighbor] - ((maxTurnLevel[neighbor] << 12) / tileHeights[neighbor] * targetIndex >> 12);
               }

               if (side != 0 && side != 3) {
                  fxY += targetIndex + 10;
               } else {
                  fxY += tileHeights[targetRoad] - targetIndex + 10;
               }

               return true;
            }

            if (neighbor != road) {
               int entry = maxTurnLevel[neighbor] - 1;
               if (side != facingDirs[neighbor]) {
                  entry = 0;
               }

               byte entryX = cacheE[neighbor][entry];
               byte entryY = cacheF[neighbor][entry];
               int cost;
               if ((cost = approxDistance(Math.abs(entryX - targetX), Math.abs(entryY - targetY), 15) + maxTurnLevel[neighbor]) < limit) {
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
      if (cursorId != unit.trackId) {
         int distance;
         if (!targetSet) {
            distance = (fxRadius + (tileHeights[unit.trackId] - unit.segment + firstY)) * 1024 - unit.segPos;
         } else {
            distance = (fxRadius + unit.segment + firstY) * 1024 + unit.segPos;
         }

         result = distance * 5 / 1024;
      } else {
         boolean passed = false;
         if (unit.reversed && unit.progress < cursorIndex || !unit.reversed && unit.progress > cursorIndex) {
            passed = true;
         }

         int distance;
         if (!passed) {
            distance = Math.abs(cursorIndex - unit.progress) * 1024 - unit.segPos;
         } else {
            distance = Math.abs(cursorIndex - unit.progress) * 1024 + unit.segPos;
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
         graphics.setClip(101, 13, 27, font.height);
         graphics.setColor(barColor);
         if (offsetTable[carType] != 0) {
            graphics.fillRect(101, 13, 27, font.height);
            font.paletteIndex = 0;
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
      font.paletteIndex = 3;
      drawPacked(getBlockBytes(90), 38, 2, 0);
      graphics.setColor(barColor);
      graphics.fillRect(37, 11, 91, 32);
      footerBox.drawFrame(21, 103, 4, 0);
      graphics.setColor(0);
      graphics.fillRect(109, 2, 16, 7);
   }
}
