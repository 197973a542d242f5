/*
 * Builds a road graph from a map image, finds routes over it and draws the minimap, the in-race
 * HUD and the screens between races, with all of its state kept in GameState statics. loadTileMap
 * scans the image and lets floodFillTile and traceRoadTile call each other to record node pixels
 * (tileX/tileY) and per-road point lists (pathX/pathY, pathLen, pathDir). getLaneIndex and
 * loadLanePoint then turn a road position into one of those points, writing it to the shared pair
 * curX/curY that callers read right after. computeRoute runs the depth-first findRoute twice and
 * keeps one result in GameState.route, which drawRoute, drawFrame's hint strip and getRouteCost
 * read. drawFrame and drawMenu2 paint one frame each, driven by flag bits, timers and the state
 * number, while loadStepAt and runLoadStep advance GameState.loadStep by one numbered step per
 * call until they return true, and unloadLevel drops the level data again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScene {

  /**
   * Reads two images for the current area from pack "/3": imageIds entry [2] is only scanned as
   * pixels, and entry [1] is kept as mapImage for drawMapScreen. Any exception, including one
   * thrown during the trace, makes the method return without rethrowing.
   */
  private static void loadTileMap() {
    try {
      Canvas3D.openPack("/3");
      Image image = Canvas3D.getImage(GameState.imageIds[GameState.areaIndex][2]);
      GameState.mapImage = Canvas3D.getImage(GameState.imageIds[GameState.areaIndex][1]);
      Canvas3D.closePack();
      GameState.mapWidth = image.getWidth();
      GameState.mapHeight = image.getHeight();
      GameState.mapPixels = new int[GameState.mapWidth * GameState.mapHeight];
      // getRGB fills the array row by row, so pixel (x, y) sits at y * mapWidth + x. traceRoadTile
      // relies on this layout when it looks at neighbouring pixels.
      image.getRGB(GameState.mapPixels, 0, GameState.mapWidth, 0, 0, GameState.mapWidth, GameState.mapHeight);
      // Fresh per-node and per-road arrays. tileX/tileY are indexed by node number up to maxNodes,
      // and the path arrays by road number up to trackCount. pathLen starts at zero because
      // traceRoadTile uses it as its write index.
      GameState.tileX = new short[GameState.maxNodes];
      GameState.tileY = new short[GameState.maxNodes];
      GameState.pathX = new byte[GameState.trackCount][];
      GameState.pathY = new byte[GameState.trackCount][];
      GameState.pathLen = new byte[GameState.trackCount];
      // The two visited arrays stop floodFillTile and traceRoadTile from entering a node or road
      // twice. They matter only during this trace.
      GameState.visitedRoutes = new byte[GameState.trackCount];
      GameState.visitedNodes = new byte[GameState.maxNodes];
      GameState.pathDir = new byte[GameState.trackCount];
      GameState.nodeCount = 0;
      // the first pixel with no green and no blue marks the start node
      for (int i = 0; i < GameState.mapPixels.length; i++) {
        // Mask 0xffff00 keeps the red and green bytes of the ARGB pixel, so the first pixel in
        // row-major order with both bytes zero becomes node 0. The break means only the part of
        // the map reachable from that node is traced.
        if ((GameState.mapPixels[i] & 0xffff00) == 0) {
          // The row-major index splits into a column and a row: with mapWidth 64 and i 130 that is
          // x 2, y 2.
          int i2 = i % GameState.mapWidth;
          int i3 = i / GameState.mapWidth;
          floodFillTile(0, i2, i3);
          break;
        }
      }
      // Only tileX/tileY, the path arrays, pathLen and pathDir survive the trace. No other code in
      // this class reads the pixel array or the visited flags, so dropping the references lets the
      // collector reclaim them.
      GameState.mapPixels = null;
      GameState.visitedRoutes = null;
      GameState.visitedNodes = null;
    } catch (Exception e1) {
      return;
    }
  }

  /**
   * Rotates a triangle by angle around (x, y) with sin values of 12 fractional bits; distance moves
   * it along the heading and size sets its size.
   */
  private static void drawHeadingTriangle(int x, int y, int distance, int angle, int size, int color) {
    // Because - binds tighter than &, the index is (512 + angle) & 0x7ff, a quarter-table shift
    // that gives cos(-angle). It is paired with sin(-angle) on the next line, so the shape is
    // turned by -angle, and the tip lies distance units from (x, y) along that heading.
    int tipX = distance * Canvas3D.sin[512 - -angle & 0x7ff] >> 12;
    int tipY = distance * Canvas3D.sin[-angle & 0x7ff] >> 12;
    // The two base corners sit size units behind the tip along the heading and size - 3 to either
    // side of it. With size 6 that is 6 back and 3 to each side, and size 3 gives a triangle of
    // zero width.
    int firstCornerX = (-size * Canvas3D.sin[512 - -angle & 0x7ff] + -(size - 3) * Canvas3D.sin[-angle & 0x7ff]) >> 12;
    int firstCornerY = (-size * Canvas3D.sin[-angle & 0x7ff] - -(size - 3) * Canvas3D.sin[512 - -angle & 0x7ff]) >> 12;
    int secondCornerX = (-size * Canvas3D.sin[512 - -angle & 0x7ff] + (size - 3) * Canvas3D.sin[-angle & 0x7ff]) >> 12;
    int secondCornerY = (-size * Canvas3D.sin[-angle & 0x7ff] - (size - 3) * Canvas3D.sin[512 - -angle & 0x7ff]) >> 12;

    GameState.graphics.setColor(color);
    GameState.graphics.fillTriangle(x + tipX, y + tipY, x + tipX + firstCornerX, y + tipY + firstCornerY,
        x + tipX + secondCornerX, y + tipY + secondCornerY);
  }

  /**
   * Converts a position along a road into an index into pathX/pathY. The scale
   * (pathLen+1)/(trackLength+lane width) carries 12 fractional bits. With pathLen 30, trackLength
   * 60, lane width 8 and pos 20: centeredPos = 20+4-1 = 23, (31<<12)/68 = 1867, ×23 >> 12 = 10.
   * Negative positions give 0. The result is capped at pathLen, one past the last point, and
   * callers then fall back to the node's tileX/tileY.
   */
  static final int getLaneIndex(int route_index, int lane_index, int pos) {
    int centeredPos =
        (pos + (GameState.laneWidths[lane_index] >> 1)) - 1;
    if (centeredPos < 0) {
      return 0;
    }
    // The numerator is (pathLen + 1) << 12, since + binds tighter than <<.
    int result = (((GameState.pathLen[route_index] + 1 << 12) / (GameState.trackLength[route_index] +
        GameState.laneWidths[lane_index])) * centeredPos) >> 12;
    if (result > GameState.pathLen[route_index]) {
      result = GameState.pathLen[route_index];
    }
    return result;
  }

  /**
   * Places a car on the minimap. Its road position becomes a path point of its road, or the node
   * tile of trackRoute when the index falls outside the stored points, and the point is shifted by
   * 22 - origin so the view origin lands at 22. Example: originX 50 and a point at x 55 give gridX
   * 27.
   */
  static final void updateSpritePosition(Car sprite) {
    short pointX = 0;
    short pointY = 0;
    int result = getLaneIndex(sprite.trackId, sprite.trackRoute, sprite.trackPos);
    // Points are stored in the direction the road was traced (pathDir), so a car facing the other
    // way counts from the far end: with pathLen 30, an index of 10 becomes 20.
    if (sprite.facing != GameState.pathDir[sprite.trackId]) {
      result = GameState.pathLen[sprite.trackId] - result;
    }
    // An index equal to pathLen has no stored point and falls back to the node tile. getLaneIndex
    // returns pathLen for positions at the end, and the mirror turns index 0 into pathLen.
    if (result >= 0 && result <= GameState.pathLen[sprite.trackId] - 1) {
      pointX = GameState.pathX[sprite.trackId][result];
      pointY = GameState.pathY[sprite.trackId][result];
    } else {
      pointX = GameState.tileX[sprite.trackRoute];
      pointY = GameState.tileY[sprite.trackRoute];
    }
    sprite.gridX = (22 - GameState.originX) + pointX;
    sprite.gridY = (22 - GameState.originY) + pointY;
  }

  /**
   * Same lookup as updateSpritePosition, but for any road, with GameState.curRouteIdx as both the
   * lane and the fallback node. The result goes to curX/curY, which each caller reads right away.
   * An out-of-range road index writes nothing and leaves the previous curX/curY in place.
   */
  private static void loadLanePoint(int route_index, int d) {
    if (route_index >= 0 && route_index < GameState.trackCount) {
      short pointY = 0;
      int i1 = getLaneIndex(route_index, GameState.curRouteIdx, d);
      // The mirror here depends only on the road's traced direction. Roads traced in directions 0
      // or 3 count from the far end, the same split traceRoadTile and findRoute use to pick
      // sideTableB.
      if (GameState.pathDir[route_index] == 3 || GameState.pathDir[route_index] == 0) {
        i1 = GameState.pathLen[route_index] - i1;
      }
      if (i1 >= 0 && i1 <= GameState.pathLen[route_index] - 1) {
        GameState.curX = GameState.pathX[route_index][i1];
        pointY = GameState.pathY[route_index][i1];
      } else {
        GameState.curX = GameState.tileX[GameState.curRouteIdx];
        pointY = GameState.tileY[GameState.curRouteIdx];
      }
      GameState.curY = pointY;
    }
  }

  /**
   * Draws frame at the point's minimap position (centre 27, 26) when the point lies inside the box
   * 12..43 by 11..42. Otherwise, if edgeFrame is above 0, it draws edgeFrame on a circle of radius
   * 22 around the centre in the point's direction; with edgeFrame 0 nothing is drawn.
   */
  static final void drawWaypointIcon(int route_index, int d, int frame, int edgeFrame) {
    loadLanePoint(route_index, d);
    int i1 = (27 - GameState.originX) + GameState.curX;
    int i2 = (26 - GameState.originY) + GameState.curY;
    if (i1 < 12 || i2 < 11 || i1 > 43 || i2 > 42) {
      if (edgeFrame > 0) {
        // angleOf's result is shifted left by 3 to the sin-table scale and turned back a quarter
        // (512). Results above 1024 are moved down by a full 2048 turn: 1200 becomes -848, which
        // the & 0x7ff masks below map back to the same table entry.
        int i3 =
            Canvas3D.angleOf(GameState.curX - GameState.originX, GameState.curY - GameState.originY)
                << 3;
        if ((i3 = i3 - 512) > 1024) {
          i3 = -1024 + (i3 - 1024);
        }
        // At angle 0, with sin[512] at 4096 (12 fractional bits), offsetX is -22 and offsetY is 0,
        // so the icon sits at (5, 26) on the left rim.
        int offsetX =
            -((22 * Canvas3D.sin[512 - i3 & 0x7ff]) >> 12);
        int offsetY = (22 * Canvas3D.sin[i3 & 0x7ff]) >> 12;
        Car.sprites.drawFrame(GameState.graphics, edgeFrame, (27 + offsetX), (26 + offsetY), 0);
      }
    } else {
      Car.sprites.drawFrame(GameState.graphics, frame, i1, i2, 0);
    }
  }

  /**
   * Works like drawWaypointIcon but with a wider box (8..47 by 7..46) and no edge-frame option, so
   * an off-box target always gets a marker on the radius-22 rim.
   */
  static final void drawTargetMarker(int route_index, int d, int index) {
    loadLanePoint(route_index, d);
    int i2 = (27 - GameState.originX) + GameState.curX;
    int i3 = (26 - GameState.originY) + GameState.curY;
    GameState.graphics.setColor(16727373);
    if (i2 < 8 || i3 < 7 || i2 > 47 || i3 > 46) {
      int i4 = Canvas3D.angleOf(GameState.curX - GameState.originX, GameState.curY - GameState.originY) << 3;
      if ((i4 = i4 - 512) > 1024) {
        i4 = -1024 + (i4 - 1024);
      }
      int offsetX = -((22 * Canvas3D.sin[512 - i4 & 0x7ff]) >> 12);
      int offsetY = (22 * Canvas3D.sin[i4 & 0x7ff]) >> 12;
      // The last entry of the mission's routeNodes is the finish position appended when the
      // mission data is read. Only that entry is drawn with marker -1; every earlier checkpoint
      // uses its own index.
      if (index < GameState.routeNodes[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]].length - 1) {
        GameState.drawMarker((27 + offsetX), (26 + offsetY), index);
      } else {
        GameState.drawMarker((27 + offsetX), (26 + offsetY), -1);
      }
    } else if (index < GameState.routeNodes[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]].length - 1) {
      GameState.drawMarker(i2, i3, index);
    } else {
      GameState.drawMarker(i2, i3, -1);
    }
  }

  /**
   * Records node index at pixel (x, y) once and counts it in nodeCount. It then starts a road
   * trace from the node in each of the four directions that has a neighbour.
   */
  private static void floodFillTile(int index, int x, int y) {
    if (GameState.visitedNodes[index] == 1) {
      return;
    }
    GameState.visitedNodes[index] = 1;
    GameState.tileX[index] = (short)x;
    GameState.tileY[index] = (short)y;
    GameState.nodeCount++;
    for (int d = 0; d < 4; d++) {
      int routeIndex = GameState.neighbors[index][d];
      // 255 marks a missing neighbour. Values above 128 encode a road as 254 - value, so 250 is
      // road 4; findRoute and computeRoute apply the same rule.
      if (routeIndex != 255) {
        if (routeIndex > 128) {
          routeIndex = 254 - routeIndex;
        }
        // traceRoadTile turns direction d into the eight-way index d * 2 and may call back into
        // floodFillTile. Node and road tracing therefore recurse into each other until every
        // reachable road is visited.
        traceRoadTile(routeIndex, (x + 0), (y + 0), d);
      }
    }
  }

  /**
   * Walks road pixels from the node at (x, y), one pixel per step for at most 60 steps, collecting
   * them in xs/ys. When a node pixel is adjacent, it stores the collected points as this road's
   * pathX/pathY and continues into the node at the other end. If no node pixel is met within 60
   * steps, this road's pathX/pathY are left unset.
   */
  private static void traceRoadTile(int route_index, int x, int y, int d) {
    if (GameState.visitedRoutes[route_index] == 1) {
      return;
    }
    GameState.visitedRoutes[route_index] = 1;
    // pathDir keeps the direction the road was first entered from. It later decides whether
    // positions count from the start or the end of the point list.
    GameState.pathDir[route_index] = (byte)d;
    int cx = x;
    int cy = y;
    int dx = 0;
    int dy = 0;
    int stepX = 0;
    int stepY = 0;
    // The eight directions run 0 left, 1 up-left, 2 up, 3 up-right, 4 right, 5 down-right, 6 down,
    // 7 down-left, per the switch below. d * 2 maps the four node directions to 0, 2, 4 and 6.
    int lastDir = d * 2;
    short[] xs = new short[60];
    short[] ys = new short[60];
    for (int step = 0; step < 60; step++) {
      // Each step looks at five directions centred on the last heading, lastDir - 2 to lastDir +
      // 2, so the walk turns at most 90 degrees per pixel. The first step looks only at the three
      // around the start direction. Example: heading 4 tries 2, 3, 4, 5, 6.
      int firstDir = lastDir - 2;
      int tries = 5;
      if (step == 0) {
        firstDir = lastDir - 1;
        tries = 3;
      }
      int dir = firstDir;
      int found = -2;
      for (int t = 0; t < tries; t++) {
        // Wraps the direction into 0..7: -1 becomes 7 and 8 becomes 0.
        if (dir < 0) {
          dir = 8 + dir;
        } else if (dir > 7) {
          dir = dir - 8;
        }
        switch (dir) {
          case 0:
            dx = -1;
            dy = 0;
            break;
          case 1:
            dx = -1;
            dy = -1;
            break;
          case 2:
            dx = 0;
            dy = -1;
            break;
          case 3:
            dx = 1;
            dy = -1;
            break;
          case 4:
            dx = 1;
            dy = 0;
            break;
          case 5:
            dx = 1;
            dy = 1;
            break;
          case 6:
            dx = 0;
            dy = 1;
            break;
          case 7:
            dx = -1;
            dy = 1;
            break;
          default:
            break;
        }
        int pixel = (cy + dy) * GameState.mapWidth + (cx + dx);
        // A pixel whose green and blue bytes are zero is road. The scan does not stop on road, so
        // when several road pixels lie in the window, the one tried last (highest in scan order)
        // is taken.
        if ((GameState.mapPixels[pixel] & 0xffff) == 0) {
          found = dir;
          stepX = dx;
          stepY = dy;
        } else if ((GameState.mapPixels[pixel] & 0xff00ff) == 0 ||
            (GameState.mapPixels[pixel] & 0xffff00) == 0) {
          found = -1;
          stepX = dx;
          stepY = dy;
          break;
        }
        dir++;
      }
      // found stays -2 when the window holds neither road nor node. The walker then does not move,
      // so later iterations repeat the same search and the road ends unfinished after 60 steps.
      if (found != -2) {
        if (found == -1) {
          // reached the node at the other end of the road
          byte nextNode;
          // The node at the far end comes from sideTableA for roads traced in directions 1 and 2,
          // and from sideTableB for 0 and 3.
          if (d != 0 && d != 3) {
            nextNode = GameState.sideTableA[route_index];
          } else {
            nextNode = GameState.sideTableB[route_index];
          }
          // The stored arrays are trimmed to the points actually found, and the coordinates are
          // narrowed to byte here.
          GameState.pathX[route_index] = new byte[GameState.pathLen[route_index]];
          GameState.pathY[route_index] = new byte[GameState.pathLen[route_index]];
          for (int k = 0; k < GameState.pathLen[route_index]; k++) {
            GameState.pathX[route_index][k] = (byte)xs[k];
            GameState.pathY[route_index][k] = (byte)ys[k];
          }
          // The node pixel found in the last scan becomes the position of nextNode, unless that
          // node was already recorded.
          floodFillTile(nextNode, cx + stepX, cy + stepY);
          return;
        }
        lastDir = found;
        // pathLen is both the write index and the point count, so after n steps it is n and the
        // points fill xs[0..n-1].
        xs[GameState.pathLen[route_index]] = (short)(cx + stepX);
        ys[GameState.pathLen[route_index]] = (short)(cy + stepY);
        GameState.pathLen[route_index]++;
        cx += stepX;
        cy += stepY;
      }
    }
  }

  /**
   * Depth-first search from a road toward targetRoute that writes the route into out as [start
   * direction, start road, roads passed..., targetRoute, direction entering it]. A call with
   * costLimit -1 is the top call and resets routePos, routeDist and routeCostAcc. Each deeper call
   * pushes its road and adds its length to the running sums, and undoes both when no branch below
   * it succeeds.
   */
  private static boolean findRoute(int toNode, int pos, int dir, int targetRoute, int targetLane,
      int costLimit, int[] out) {
    int startNode = toNode;
    int startPos = pos;
    int currentDir = dir;
    // An encoded road above 128 becomes 254 - value and its direction is turned by two: 250 with
    // direction 1 becomes road 4 with direction 3.
    if (startNode > 128) {
      startNode = 254 - startNode;
      currentDir = (currentDir + 2) % 4;
    }
    // Picks the node at the far end of the start road, using the same direction split as
    // traceRoadTile. Its neighbour list gives the next roads to try.
    byte sideTable = (currentDir != 0 && currentDir != 3 ? GameState.sideTableA : GameState.sideTableB)[startNode];
    // Every level of the search loads the same target point. Candidate roads are measured against
    // this map position.
    loadLanePoint(targetRoute, targetLane);
    int targetX = GameState.curX;
    int targetY = GameState.curY;
    int lengthCost = 0;
    int arriveCost;
    int baseCost;
    if (costLimit == -1) {
      // 268435455 (2^28 - 1) acts as no limit, so every neighbour of the start node qualifies in
      // the top call.
      arriveCost = 268435455;
      GameState.routePos = 0;
      GameState.routeDist = 0;
      GameState.routeCostAcc = 0;
      // out[0] keeps the caller's direction from before the turn applied above, and out[1] holds
      // the start road after the 254 - value mapping.
      out[GameState.routePos++] = dir;
      out[GameState.routePos++] = startNode;
      // Already on the target road: the route is [dir, road, dir] and routePos is 3, with
      // routeDist and routeCostAcc left at zero.
      if (startNode == targetRoute) {
        out[GameState.routePos++] = dir;
        return true;
      }
      // Clamps pos into 0..trackLength and mirrors it on reversed roads, so baseCost counts only
      // the part of the start road still ahead.
      int clampedPos = startPos < 0 ? 0
          : startPos >= GameState.trackLength[startNode] ? GameState.trackLength[startNode] : startPos;
      if (GameState.reversedRoute[startNode]) {
        clampedPos = GameState.trackLength[startNode] - clampedPos;
      }
      if (currentDir != 0 && currentDir != 3) {
        // Path points left in the direction of travel, scaled with 12 fractional bits. With
        // pathLen 30, trackLength 60 and clampedPos 20: (30<<12)/60 = 2048, ×20 >> 12 = 10, so 30
        // - 10 = 20 points remain.
        baseCost = GameState.pathLen[startNode] -
            ((GameState.pathLen[startNode] << 12) / GameState.trackLength[startNode] * clampedPos >> 12);
      } else {
        // Directions 0 and 3 count the points up to clampedPos instead; with the same numbers that
        // is 10.
        baseCost = (GameState.pathLen[startNode] << 12) / GameState.trackLength[startNode] * clampedPos >> 12;
      }
      GameState.routeDist = baseCost;
    } else {
      arriveCost = costLimit;
      out[GameState.routePos++] = startNode;
      // A deeper call passes over its whole road. All pathLen points go to routeDist and
      // trackLength + 20 to routeCostAcc, the same charge getRouteCost later subtracts for roads a
      // rival has already passed.
      baseCost = GameState.pathLen[startNode];
      lengthCost = GameState.trackLength[startNode] + 20;
      GameState.routeDist += baseCost;
      GameState.routeCostAcc += lengthCost;
    }
    int[] nextNodes = new int[4];
    int[] startIndices = new int[4];
    int[] costs = new int[4];
    int[] dirs = new int[4];
    // Scores each neighbour of the far node; slots left unfilled keep cost 0.
    for (int d = 0; d < 4; d++) {
      int nextNode = GameState.neighbors[sideTable][d];
      short rawNode = (short)nextNode;
      if (nextNode != 255) {
        if (nextNode > 128) {
          nextNode = 254 - nextNode;
        }
        // The target is a neighbour, so the search ends here, appending the target and the
        // direction it is entered from. It also adds the part of the target road up to targetLane.
        // With pathLen 30, trackLength 60 and targetLane 40 the scaled index is 20: roads traced
        // in direction 1 or 2 add 20 points, those traced in 0 or 3 add 30 - 20 = 10.
        if (nextNode == targetRoute) {
          out[GameState.routePos++] = nextNode;
          out[GameState.routePos++] = d;
          if (GameState.pathDir[nextNode] != 3 && GameState.pathDir[nextNode] != 0) {
            GameState.routeDist += (GameState.pathLen[nextNode] << 12) /
                GameState.trackLength[nextNode] * targetLane >> 12;
          } else {
            GameState.routeDist += GameState.pathLen[nextNode] -
                ((GameState.pathLen[nextNode] << 12) / GameState.trackLength[nextNode] * targetLane >> 12);
          }
          // routeCostAcc gets the distance into the target road, in trackLength units plus 9,
          // measured from the end entered. flipSide records that end for getRouteCost.
          if (d != 0 && d != 3) {
            GameState.routeCostAcc += targetLane + 9;
            GameState.flipSide = false;
          } else {
            GameState.routeCostAcc += GameState.trackLength[targetRoute] - targetLane + 9;
            GameState.flipSide = true;
          }
          return true;
        }
        // Skips the road just driven, so the search does not turn straight back.
        if (nextNode != startNode) {
          // The neighbour's end next to the shared node is its last point when the road leaves in
          // its traced direction, and its first point otherwise.
          int start = GameState.pathLen[nextNode] - 1;
          if (d != GameState.pathDir[nextNode]) {
            start = 0;
          }
          byte obstacleX = GameState.pathX[nextNode][start];
          byte obstacleY = GameState.pathY[nextNode][start];
          // A branch's estimate is the straight-line map distance from that end to the target
          // point, plus the neighbour's point count.
          int obstacleCost =
              Canvas3D.distance(Math.abs(obstacleX - targetX), Math.abs(obstacleY - targetY), 15)
                  + GameState.pathLen[nextNode];
          // Only neighbours cheaper than the estimate that led here are kept, and that estimate
          // becomes the limit of the deeper call. Since the recursion follows only positive
          // estimates, they strictly fall along any search path, which bounds its depth.
          if (obstacleCost < arriveCost) {
            nextNodes[d] = rawNode;
            startIndices[d] = start;
            costs[d] = obstacleCost;
            dirs[d] = d;
          }
        }
      }
    }
    // Exchange sort over all ordered pairs. Swapping whenever costs[i] < costs[j] leaves the costs
    // ascending, so 3, 1 becomes 1, 3. Unused slots with cost 0 end up first and are skipped
    // below.
    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 4; j++) {
        if (i != j && costs[i] < costs[j]) {
          int temp = costs[i];
          costs[i] = costs[j];
          costs[j] = temp;
          int temp2 = nextNodes[i];
          nextNodes[i] = nextNodes[j];
          nextNodes[j] = temp2;
          int temp3 = startIndices[i];
          startIndices[i] = startIndices[j];
          startIndices[j] = temp3;
          int temp4 = dirs[i];
          dirs[i] = dirs[j];
          dirs[j] = temp4;
        }
      }
    }

    // Tries the cheapest branch first and stops at the first one that reaches the target, leaving
    // that branch's entries in out.
    for (int i = 0; i < 4; i++) {
      if (costs[i] > 0 && findRoute(nextNodes[i], startIndices[i], dirs[i], targetRoute,
          targetLane, costs[i], out)) {
        return true;
      }
    }
    // No branch succeeded, so this call's road entry and its additions to routeDist and
    // routeCostAcc are taken back. The caller can then try its next branch.
    GameState.routePos -= 1;
    GameState.routeDist -= baseCost;
    GameState.routeCostAcc -= lengthCost;
    return false;
  }

  /**
   * Distance left to the target in 1024ths of a road unit, then ×5/1024 and made non-negative. On
   * the target road it is the lane difference plus fractional offsets. Elsewhere it starts from
   * routeOffset and adds the rest of the current road. Example: 100 units and partialDistance of
   * 512 give ((100<<10)+512)×5/1024 = 502.
   */
  static int getRouteCost(Car sprite) {
    int cost = 0;
    if (GameState.targetRoute == sprite.trackId) {
      // On the target road the cost is the lane difference times 1024 plus the fractional parts.
      // Lane 12, targetLane 10, baseAngle 300 and steerBias 100 give 2048 + 200 = 2248, and 2248 ×
      // 5 / 1024 = 10.
      cost = ((sprite.lane - GameState.targetLane) << 10) + sprite.baseAngle -
          GameState.steerBias;
    } else {
      int total_cost = GameState.routeOffset;
      int partialDistance;
      // A rival on a road other than the player's gets a real cost only when its road is one of
      // the route's inner roads (entries 1 to routeSize - 2). Otherwise the result is 268435455.
      if (sprite.kind == 1 && sprite.trackId != GameState.player.trackId) {
        int find_cost = 0;
        for (int i = 1; i < GameState.routeSize - 1; i++) {
          if (GameState.route[i] == sprite.trackId) {
            find_cost = 1;
            break;
          }
        }
        if (find_cost == 0) {
          return 268435455;
        }
        // Removes from routeOffset the trackLength + 20 of each route road up to and including the
        // rival's road, the same charge findRoute added per road. Example: roads of length 40 and
        // 60 take off 60 + 80 = 140.
        for (int i = 1; i < GameState.routeSize - 1; i++) {
          total_cost -= GameState.trackLength[GameState.route[i]] + 20;
          if (GameState.route[i] == sprite.trackId) {
            break;
          }
        }
      }
      // partialDistance adds the partial distances inside the current and the target road, each
      // measured from the side being driven toward.
      if (sprite.reversed) {
        partialDistance = 0 + sprite.baseAngle;
      } else {
        partialDistance = 0 + (1024 - sprite.baseAngle);
      }
      if (GameState.flipSide) {
        partialDistance = partialDistance + (1024 - GameState.steerBias);
      } else {
        partialDistance = partialDistance + GameState.steerBias;
      }
      // The remaining part of the current road runs to its end when the route is not reversed, and
      // back to its start when it is, plus pathBase.
      if (!GameState.routeReversed) {
        total_cost += GameState.trackLength[sprite.trackId] - sprite.trackPos + GameState.pathBase;
      } else {
        total_cost += sprite.trackPos + GameState.pathBase;
      }
      // Whole units shift left by 10 to join the 1024ths of partialDistance.
      cost = (total_cost << 10) + partialDistance;
    }
    cost *= 5;
    cost = cost / 1024;
    // The sign is dropped after the division, which truncates toward zero: -2248 gives -10 and
    // then 10.
    if (cost < 0) {
      cost = Math.abs(cost);
    }
    return cost;
  }

  /**
   * Draws the mission timer as m:ss in the box at x 129. While timerOn, a low time makes one call
   * hide the digits by drawing frame 27 over them and clearing timerOn; the next call sets timerOn
   * again and forces a full redraw. Below 30000 this happens once timerValue has moved 1000 from
   * its value at the last hide, and below 10000 after 500, so the digits flicker at those rates.
   */
  private static void drawTimer() {
    boolean redraw = false;
    if (GameState.timerOn) {
      long diff1 = GameState.timerNow - GameState.timerValue;
      if ((GameState.timerValue < 30000L && diff1 >= 1000L)
          || (GameState.timerValue < 10000L && diff1 >= 500L)) {
        GameState.timerNow = GameState.timerValue;
        GameState.setClip(129, 24, 46, 20);
        Car.sprites.drawFrame(GameState.graphics, 27, 88, 0, 0);
        GameState.timerOn = false;
        return;
      }
    } else {
      GameState.timerOn = true;
      redraw = true;
    }
    if (redraw || GameState.timerBlink) {
      redraw = true;
    }
    // Without a forced redraw, the digits are repainted only once timerValue is 900 or more away
    // from the value last drawn (timerLast), so they change about once per 1000 units.
    long diff2 = Math.abs(GameState.timerLast - GameState.timerValue);
    if (diff2 < 900L && redraw == false) {
      return;
    }
    // A forced redraw from timerBlink does not move timerLast, so the regular update schedule is
    // kept.
    if (!GameState.timerBlink) {
      GameState.timerLast = GameState.timerValue;
    }
    GameState.setClip(129, 24, 46, 20);
    GameState.graphics.setColor(GameState.headerColor);
    ActorAi.fillClipRect(129, 0, 176, 54);
    if (redraw) {
      GameState.drawHudFrame();
    }
    // 65535 in timerValue, or a zero timerVisible entry for the mission, suppresses both the icon
    // and the digits.
    if (GameState.timerValue != 65535L && GameState.timerVisible[GameState.missionIndex] != 0) {
      Car.sprites.drawFrame(GameState.graphics, 60, 88, 0, 0);
    }
    if (GameState.timerValue != 65535L && GameState.timerVisible[GameState.missionIndex] != 0) {
      // 75000 gives minutes 1 and seconds 15, shown as 1:15; 5000 gives 0:05 through the
      // leading-zero test.
      int seconds = (int)(GameState.timerValue % 60000L / 1000L);
      int minutes = (int)(GameState.timerValue / 60000L);
      GameState.drawText(("" + minutes + ":" + ((seconds < 10) ? "0" : "") + seconds).getBytes(),
          0, 164, 25, 24);
    }
  }


  /**
   * Paints the in-race HUD overlay for one frame. A section is repainted only when its menuBits
   * flag is set, its value changed or timerBlink forces a full refresh. Several sections clear
   * their bit after drawing, so setting a bit (as triggerFlash does) requests one repaint.
   */
  static final void drawFrame() throws Exception {
    GameState.translate(0, 0);
    // During a transition only black bands are drawn: transitionHeight rows at the top and
    // transitionHeight + 20 at the bottom. For example, 30 gives rows 0-29 and 156-205.
    if (GameState.transitionHeight > 0) {
      GameState.setClip(0, 0, 176, 206);
      GameState.graphics.setColor(GameState.headerColor);
      ActorAi.fillClipRect(0, 0, 176, 54);
      GameState.graphics.setColor(0);
      GameState.graphics.fillRect(0, 0, 176, GameState.transitionHeight);
      GameState.graphics.fillRect(0, 206 - GameState.transitionHeight - 20, 176, GameState.transitionHeight + 20);
      if (GameState.pendingA && GameState.pendingB) {
        drawRightSoftKey();
        drawBottomButton();
      }
      GameState.timerBlink = false;
      GameState.firstEntry = false;
    } else {
      GameState.setClip(0, 0, 176, 206);
      // On the first in-race frame the header is repainted and menuBits gets 0x1f0f8, so every
      // flagged section below is drawn. timerBlink is also set, which the timer, cash and
      // bottom-strip code treat as a forced redraw.
      if (GameState.firstEntry) {
        GameState.timerBlink = true;
        GameState.graphics.setColor(GameState.headerColor);
        ActorAi.fillClipRect(0, 0, 176, 54);
        GameState.menuBits |= 0x1f0f8;
        GameState.drawHudFrame();
      }
      // Bit 0x1000, set by triggerFlash, shows bar frame 5 filled to flashCount percent. While
      // flashTimer is positive, the fill drops to 0 for the first 256 of every 512 units of
      // totalTime, so the bar blinks. The bit clears once flashTimer is no longer positive.
      if ((GameState.menuBits & 0x1000) != 0) {
        drawClippedBar(88, 0, 5,
            (GameState.totalTime & 0x1ffL) <= 255L && GameState.flashTimer > 0 ? 0 : GameState.flashCount);
        if (GameState.flashTimer <= 0) {
          GameState.menuBits &= ~0x1000;
        }
      }
      // Bit 0x4000 repaints the area under frame 38 and, for pulseCount 1 to 5, draws frame 33 +
      // pulseCount. The bit clears after one repaint.
      if ((GameState.menuBits & 0x4000) != 0) {
        int[] bounds = new int[4];
        Car.sprites.computeBounds(bounds, 38, 88, 0, 0);
        GameState.setClip(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
        GameState.drawHudFrame();
        if (GameState.pulseCount > 0 && GameState.pulseCount <= 5) {
          Car.sprites.drawFrame(GameState.graphics, 34 + GameState.pulseCount - 1, 88, 0, 0);
        }
        GameState.menuBits &= ~0x4000;
      }
      // While boostTimer is positive, drawFraction animates through 6 phases, one per 100 units of
      // totalTime. A negative boostTimer is reset to 0 and bit 0x4000 is set, so the next frame
      // repaints the pulse area.
      if (Car.boostTimer > 0) {
        ActorAi.drawFraction(Car.sprites, GameState.pulseCount + 1, 88, 0, (int) GameState.totalTime / 100 % 6, 6);
      } else if (Car.boostTimer < 0) {
        Car.boostTimer = 0;
        GameState.menuBits |= 0x4000;
      }
      GameState.setClip(0, 0, 176, 206);
      GameState.graphics.setColor(GameState.panelColor);
      // A forced refresh clears the whole bottom strip. Otherwise only the small box at 13,191 is
      // cleared, and not while a hint or popup occupies the strip.
      if (GameState.timerBlink) {
        ActorAi.fillClipRect(0, 186, 176, 20);
      } else if (!GameState.hintShown && GameState.popupTimer <= 0) {
        GameState.graphics.fillRect(13, 191, 27, 12);
      }
      if (GameState.gameMode == 1 && GameState.enemies[0] != null) {
        // Gauge warning for gameMode 1 with a first enemy: above 70% of gaugeMax leads to text 38,
        // below 30% to text 37, and 30-70% does nothing. Out of range, gaugeTimer grows by
        // frameDelta until it passes 3000. The message then appears, its flag is set and the timer
        // counts down each frame, so the message stays until the timer drops below 0. With
        // gaugeMax 100, value 80 gives text 38 and value 20 gives text 37.
        if (GameState.gaugeValues[GameState.missionIndex] >= 3 * GameState.gaugeMax[GameState.missionIndex] / 10 &&
            !GameState.gaugeFlagB) {
          if (GameState.gaugeValues[GameState.missionIndex] > 7 * GameState.gaugeMax[GameState.missionIndex] / 10 ||
              GameState.gaugeFlagA) {
            if (GameState.gaugeTimer > 3000 || GameState.gaugeFlagA) {
              GameState.gaugeTimer -= GameState.frameDelta;
              if (!GameState.gaugeFlagA) {
                GameState.graphics.setColor(GameState.panelColor);
                ActorAi.fillClipRect(0, 186, 176, 20);
              }
              GameState.gaugeFlagA = true;
              Car.sprites.drawFrame(GameState.graphics, 32, 23, 196, 0);
              GameState.drawTextId(38, 0, 88, 196, 3);
              Car.sprites.drawFrame(GameState.graphics, 32, 153, 196, 0);
            } else {
              GameState.gaugeTimer += GameState.frameDelta;
            }
          }
        } else if (GameState.gaugeTimer > 3000 || GameState.gaugeFlagB) {
          GameState.gaugeTimer -= GameState.frameDelta;
          if (!GameState.gaugeFlagB) {
            GameState.graphics.setColor(GameState.panelColor);
            ActorAi.fillClipRect(0, 186, 176, 20);
          }
          GameState.gaugeFlagB = true;
          Car.sprites.drawFrame(GameState.graphics, 32, 23, 196, 0);
          GameState.drawTextId(37, 0, 88, 196, 3);
          Car.sprites.drawFrame(GameState.graphics, 32, 153, 196, 0);
        } else {
          GameState.gaugeTimer += GameState.frameDelta;
        }
        // When the countdown ends, both flags reset, the strip is cleared and the right soft key
        // is redrawn. The next warning again needs 3000 of accumulated out-of-range time.
        if (GameState.gaugeTimer < 0) {
          GameState.gaugeTimer = 0;
          GameState.gaugeFlagA = false;
          GameState.gaugeFlagB = false;
          GameState.graphics.setColor(GameState.panelColor);
          ActorAi.fillClipRect(0, 186, 176, 20);
          drawRightSoftKey();
        }
      }
      // The right soft key is redrawn on forced refreshes, except in the state handled by
      // drawMenu2's case 72.
      if (GameState.timerBlink && GameState.state != 72) {
        drawRightSoftKey();
      }
      // After the player's race ends, the HUD frame is redrawn. Text 89 (drawTitleBar) is used on
      // the group's last stage in state 85 or in state 70, and text 250 (drawBottomPanel)
      // otherwise.
      if (GameState.player.endState > 0 && GameState.state != 65) {
        GameState.setClip(0, 0, 176, 206);
        GameState.drawHudFrame();
        if ((GameState.stageIndex == GameState.stageCounts[GameState.stageGroup] - 1 && GameState.state == 85)
            || GameState.state == 70) {
          drawTitleBar();
        } else {
          drawBottomPanel();
        }
      }
      if (GameState.menuBits != 0) {
        // Turn hint for the next junction, drawn only while hintShown is false. It needs state 85,
        // a valid targetRoute, bit 0x800 and a mode that shows the route: not mode 7, not modes 1
        // or 2 with hideHud, and in mode 4 not inside the mission district. hintMask from
        // computeRoute picks the icons: bit 1 left, 2 ahead, 4 right.
        if (GameState.state == 85 &&
            (GameState.gameMode != 1 || !GameState.hideHud) &&
            (GameState.gameMode != 2 || !GameState.hideHud) &&
            GameState.gameMode != 7 &&
            (GameState.gameMode != 4 || GameState.routeDistricts[GameState.player.trackId] !=
                GameState.missionDistrict[GameState.missionIndex]) &&
            GameState.targetRoute != 255 &&
            GameState.targetRoute >= 0 &&
            (GameState.menuBits & 0x800) != 0 &&
            !GameState.hintShown) {
          GameState.graphics.setColor(GameState.panelColor);
          ActorAi.fillClipRect(0, 186, 176, 20);
          int color = 0;
          int textId = 0;
          int rightIcon = 0;
          int leftIcon = 0;
          // A coloured banner with text appears only in isFirstArea stages, and hintFlag picks
          // between two icon and text sets. If bits 1 and 4 were both set, the right-hand text and
          // colour would win because they are assigned later.
          if ((GameState.hintMask & 1) != 0) {
            if (GameState.hintFlag) {
              leftIcon = 0;
              if (isFirstArea()) {
                textId = 56;
                color = 16711680;
              }
            } else {
              leftIcon = 3;
              if (isFirstArea()) {
                textId = 54;
                color = 65280;
              }
            }
          }
          if ((GameState.hintMask & 4) != 0) {
            if (GameState.hintFlag) {
              rightIcon = 2;
              if (isFirstArea()) {
                textId = 57;
                color = 16711680;
              }
            } else {
              rightIcon = 5;
              if (isFirstArea()) {
                textId = 55;
                color = 65280;
              }
            }
          }
          // color stays 0 outside the first stages, so later stages show only the icons.
          if (color != 0) {
            GameState.graphics.setColor(color);
            GameState.graphics.fillRect(0, 190, 176, 12);
            GameState.graphics.setColor(16777215);
            GameState.graphics.drawLine(0, 190, 176, 190);
            GameState.graphics.drawLine(0, 190 + 12, 176, 190 + 12);
            GameState.drawTextId(textId, 0, 88, 196, 3);
          }
          if ((GameState.hintMask & 1) != 0) {
            Car.hudSprite.drawAnchor(GameState.graphics, leftIcon, 0, 12, 196, 0);
          }
          if ((GameState.hintMask & 4) != 0) {
            Car.hudSprite.drawAnchor(GameState.graphics, rightIcon, 0, 166, 196, 0);
          }
          if ((GameState.hintMask & 2) != 0) {
            Car.hudSprite.drawAnchor(GameState.graphics, 1, 0, 88, 196, 0);
          }
          // Marks the hint as drawn, which also keeps the speed box below and the small-box clear
          // above from painting over it.
          GameState.hintShown = true;
        } else if (!GameState.gaugeFlagB &&
            !GameState.gaugeFlagA &&
            !GameState.hintShown &&
            GameState.popupTimer <= 0 &&
            GameState.state != 72) {
          // Speed box: its fill colour changes while boostTimer is positive. The value is the
          // player's smoothedSpeed through scaleValue, labelled KMH or MPH from useKmh, and bit
          // 0x10000 is cleared afterwards.
          GameState.graphics.setColor(15963228);
          if (Car.boostTimer > 0) {
            GameState.graphics.setColor(13775938);
          }
          GameState.graphics.fillRect(19, 190, 50, 13);
          GameState.graphics.setColor(0);
          GameState.graphics.drawRect(19, 190, 50, 13);
          GameState.drawNumber(GameState.scaleValue(GameState.player.smoothedSpeed), -1, 0, 0, 40, 192, 24);
          GameState.drawLabel(GameState.useKmh ? "KMH" : "MPH", 0, 41, 192, 20);
          GameState.menuBits &= ~0x10000;
        }
      }
      // The conditional applies to the whole || chain, so showTimer is 0 when any part holds. A
      // visible timer narrows the header box to 79 so it ends at x 129, where drawTimer's box
      // starts (50 + 79 = 129). Without the timer the box reaches x 175.
      int showTimer = !GameState.hasLoadedBg && GameState.playMode == 11 ||
          GameState.state != 85 ||
          GameState.timerValue == 65535L ||
          GameState.timerVisible[GameState.missionIndex] == 0 ? 0 : 1;
      int boxWidth;
      if (showTimer != 0) {
        boxWidth = 79;
      } else {
        boxWidth = 125;
      }
      GameState.setClip(50, 32, boxWidth, 14);
      Car.sprites.drawFrame(GameState.graphics, 1, 88, 0, 0);
      Car.sprites.drawFrame(GameState.graphics, 4, 88, 0, 0);
      Car.sprites.drawFrame(GameState.graphics, 2, 88, 0, 0);
      // On the frame pendingPlay turns off (set last frame, clear now), the overlay area is
      // cleared and timerBlink forces the header to repaint.
      if (!GameState.pendingPlay && GameState.pendingPlayPrev) {
        GameState.graphics.setClip(54, 22, 122, 25);
        GameState.graphics.setColor(GameState.headerColor);
        GameState.graphics.fillRect(54, 22, 122, 25);
        GameState.timerBlink = true;
      }
      if (showTimer != 0 && !GameState.pendingPlay) {
        drawTimer();
      }
      // Saved after the edge test so the next frame can compare.
      GameState.pendingPlayPrev = GameState.pendingPlay;
      GameState.setClip(0, 0, 176, 206);
      // Cash display for later stages (area 0 from group 1 stage 3 on, or any later area, not
      // bonus), or after a mode-5 race ends. The same later-stage test recurs in drawMenu2 and
      // drawBottomPanel.
      if ((GameState.areaIndex == 0 && (GameState.stageGroup > 1 ||
          (GameState.stageGroup == 1 && GameState.stageIndex >= 3))
          || GameState.areaIndex > 0) && !GameState.isBonus ||
          (GameState.player.endState > 0 && GameState.gameMode == 5)) {
        // Inside the 4000-5999 window of bonusTimer, the pending cashDelta is added to money once
        // and zeroed, and the timer keeps running here. Below 4000 only drawCashPopup advances it.
        if (GameState.bonusTimer >= 4000 && GameState.bonusTimer < 6000) {
          if (GameState.cashDelta != 0) {
            GameState.money += GameState.cashDelta;
            GameState.cashDelta = 0;
          }
          GameState.bonusTimer += GameState.frameDelta;
        }
        // Cash is repainted only when money differs from the last drawn value, or on a forced
        // refresh.
        if (GameState.cashShown != GameState.money || GameState.timerBlink) {
          GameState.cashShown = GameState.money;
          GameState.setClip(50, 32, 79, 14);
          Car.sprites.drawFrame(GameState.graphics, 1, 88, 0, 0);
        }
      }
      // Audio.play runs on every 12th frame or a forced refresh in state 85, and on every frame in
      // other states. The full-screen clip is set again right after.
      if (GameState.state == 85) {
        if (GameState.frameCount % 12 == 0 || GameState.timerBlink) {
          Audio.play(true);
          GameState.graphics.setClip(0, 0, 176, 206);
        }
      } else {
        Audio.play(true);
        GameState.graphics.setClip(0, 0, 176, 206);
      }
      if (GameState.targetRoute != -1) {
        // The stage hint sound replays when 15000 of totalTime have passed since lastHintTime and
        // the mission has a stageSounds entry, or every 2500 in area 0, group 0, stage 2.
        // lastHintTime is also moved by endHints and by drawMenu2's result screens.
        if (GameState.totalTime - GameState.lastHintTime >= 15000L &&
            GameState.stageSounds[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]] != 0 ||
            GameState.totalTime - GameState.lastHintTime >= 2500L &&
                GameState.areaIndex == 0 &&
                GameState.stageGroup == 0 &&
                GameState.stageIndex == 2) {
          GameState.showMessage(GameState.stageSounds[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]], true);
          GameState.lastHintTime = GameState.totalTime;
        }
        // timerPhase steps from 2 to 1 while the visible timer is between 30000 and 60000, then
        // from 1 to -1 once the timer reaches 30000 or less, showing message 50 exactly once. A
        // timer that never passes through the 30000-60000 band stays at phase 2 and gets no
        // message.
        if (GameState.timerVisible[GameState.missionIndex] > 0 &&
            GameState.timerValue <= 60000L &&
            GameState.timerValue >= 30000L &&
            GameState.timerPhase == 2) {
          GameState.timerPhase = 1;
        }
        if (GameState.timerValue <= 30000L && GameState.timerPhase == 1) {
          GameState.showMessage(50, false);
          GameState.timerPhase = -1;
        }
      }
      // Mode-specific gauge in state 85: damage bar for mode 4, balance bar for 1, pay bar for 7,
      // progress meter or rival text for 3, health bar for 6.
      if (GameState.state == 85) {
        if (GameState.gameMode == 4) {
          drawDamageBar();
        } else if (GameState.gameMode == 1) {
          drawBalanceBar();
        } else if (GameState.gameMode == 7) {
          drawPayBar();
        } else if (GameState.gameMode == 3) {
          if (GameState.enemyCounts[GameState.missionIndex] == 0) {
            drawProgressMeter();
          } else if (!GameState.enemies[0].arrived && GameState.enemies[0].accelRate >= 0) {
            try {
              byte[] text = (GameState.enemies[0].accelRate == 1) ?
                  Canvas3D.getText(246) : Canvas3D.getText(245);
              String sl = " " + GameState.enemies[0].accelRate;
              text = GameState.concat(text, sl.getBytes());
              GameState.setClip(56, 25, GameState.lineWidth(text, 1, 0) + 20, 15);
              GameState.drawText(text, 1, 56, 25, 20);
            } catch (Exception e2) {
            }
          }
        } else if (GameState.gameMode == 6) {
          int mission = GameState.missionIds[GameState.stageGroup][GameState.stageIndex];
          // For a nonzero gaugeMax the health percentage is at least 1: 0 out of 50 still passes
          // 1, while 25 out of 50 passes 50.
          drawHealthBar(GameState.gaugeMax[mission] == 0 ? 0
              : Math.max(1, GameState.gaugeValues[mission] * 100 / GameState.gaugeMax[mission]));
        }
        // The forced refresh is used up at the end of each in-race frame.
        GameState.timerBlink = false;
      }
    }
    // pendingPlay overlay: the best value is shown as a speed with one decimal, scaled ×5/1024 for
    // KMH and ×16/1024 for MPH. Example with KMH and bestValue 1000: 5000 / 1024 = 4, 5000 % 1024
    // = 904, 904 × 10 / 1024 = 8, shown as 4.8.
    if (GameState.pendingPlay) {
      GameState.setClip(0, 0, 176, 206);
      if (GameState.bestShown) {
        GameState.drawText(GameState.concat(GameState.concat("".getBytes(), Canvas3D.getText(36)),
                GameState.concat((": " +
                (GameState.bestValue * (GameState.useKmh ? 5 : 16)) /
                    1024 +
            "." + (GameState.bestValue * (GameState.useKmh ? 5 : 16)) %
                1024 * 10 / 1024 + " ").getBytes(),
            Canvas3D.getText(GameState.useKmh ? 31 : 33))), 0, 118, 35, 17);
        return;
      }
      // bestPending adds header text 30 and moves the value to y 38. Both variants return early;
      // bestPending is cleared only when pendingPlay is off.
      if (GameState.bestPending) {
        GameState.fonts[0].palette = 0;
        GameState.drawTextId(30, 0, 118, 25, 17);
        GameState.drawText(GameState.concat(GameState.concat("".getBytes(), Canvas3D.getText(36)),
                GameState.concat((": " +
                (GameState.bestValue * (GameState.useKmh ? 5 : 16)) /
                    1024 +
            "." + (GameState.bestValue * (GameState.useKmh ? 5 : 16)) %
                1024 * 10 / 1024 + " ").getBytes(),
            Canvas3D.getText(GameState.useKmh ? 31 : 33))), 0, 118, 38, 17);
        return;
      }
    } else {
      GameState.bestPending = false;
    }
  }

  /**
   * Fills bar frame frame to pct percent of its width. Frames 1 and 4 are first repainted under
   * the whole bar, then the frame is drawn clipped to the fill width. Any positive pct shows at
   * least 1 pixel: width 40 and pct 2 give 80 / 100 = 0, raised to 1.
   */
  private static void drawClippedBar(int x, int y, int frame, int pct) {
    int[] bounds = new int[4];
    Car.sprites.computeBounds(bounds, frame, x, y, 0);
    int fill = (bounds[2] - bounds[0]) * pct / 100;
    if (pct > 0 && fill == 0) {
      fill = 1;
    }
    GameState.graphics.setClip(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
    Car.sprites.drawFrame(GameState.graphics, 1, 88, 0, 0);
    Car.sprites.drawFrame(GameState.graphics, 4, 88, 0, 0);
    GameState.graphics.setClip(bounds[0], bounds[1], fill, bounds[3] - bounds[1]);
    Car.sprites.drawFrame(GameState.graphics, frame, x, y, 0);
  }

  /**
   * Draws every list anchor with an animation frame chosen by frameCount modulo that anchor's
   * getAnchorKind count, so each anchor loops through its own frames.
   */
  static void drawRowHighlight0(int x, int y) {
    for (int i = 0; i < GameState.listCount; i++) {
      GameState.menuSprites.drawAnchor(GameState.graphics, i, GameState.frameCount %
          GameState.menuSprites.getAnchorKind(i), x, y, 0);
    }
  }

  /**
   * Moves the cash popup up 2 pixels per call and advances bonusTimer, the timer whose 4000-5999
   * window in drawFrame credits cashDelta to money.
   */
  static void drawCashPopup() {
    GameState.popupY -= 2;
    GameState.drawLabel("$" + GameState.formatMoney(GameState.cashDelta), 0,
        GameState.popupX, GameState.popupY, 20);
    GameState.bonusTimer += GameState.frameDelta;
  }

  /**
   * Text id 10 draws no label. The right label sits at x 174 and the left at x 1, each over
   * soft-key frame 5.
   */
  static void drawBottomBar(int textId, boolean rightSide) {
    if (textId == 10) {
      return;
    }
    int x;
    int anchor;
    if (rightSide) {
      x = 174;
      anchor = 40;
      GameState.softKeySprite.drawFrame(GameState.graphics, 5, 174, 201, 0);
    } else {
      x = 1;
      anchor = 36;
      GameState.softKeySprite.drawFrame(GameState.graphics, 5, 2, 201, 0);
    }
    GameState.fonts[1].palette = 0;
    GameState.drawTextId(textId, 1, x, 201, anchor);
  }

  /**
   * Centres a band of rows × 17 + 2 pixels in the 206-pixel screen and returns its top; 3 rows
   * give 53 pixels starting at 76. Soft keys and their texts are drawn only for ids of 0 or more,
   * so -1 leaves a side empty.
   */
  static int drawBottomBarHeight(int rows, int color, int p5, int p6) {
    int i1 = 17 * rows + 2;
    int top = (206 - i1) / 2;
    GameState.graphics.setColor(color);
    ActorAi.fillClipRect(0, top, 176, i1);
    GameState.graphics.setColor(16777215);
    GameState.graphics.drawLine(0, top + 1, 176, top + 1);
    GameState.graphics.setColor(16777215);
    GameState.graphics.drawLine(0, (top + i1) - 2, 176, (top + i1) - 2);
    GameState.graphics.setColor(GameState.panelColor);
    GameState.graphics.fillRect(0, 186, 176, 20);
    int softKeyWidth = GameState.softKeySprite.getFrameWidth(4, 0);
    if (p6 >= 0) {
      GameState.softKeySprite.drawFrame(GameState.graphics, 4, (176 - (softKeyWidth + 1)), 206, 0);
      GameState.drawTextId(p6, 0, ((176 - softKeyWidth) - 2), 201, 10);
    }
    if (p5 >= 0) {
      GameState.softKeySprite.drawFrame(GameState.graphics, 4, 1, 206, 0);
      GameState.drawTextId(p5, 0, (softKeyWidth + 2), 201, 6);
    }
    return top;
  }

  /**
   * Row band inside a box from drawBottomBarHeight. Row r is filled 14 pixels high from top + 2 +
   * 17r, with a separator on the row's last pixel line; for top 76 and row 1 the fill covers
   * 95-108 and the line is at 109.
   */
  static void drawTileStripRow(int top, int row, int color) {
    GameState.graphics.setColor(color);
    GameState.graphics.fillRect(0, top + 2 + 17 * row, 176, 14);
    GameState.graphics.setColor(3156528);
    GameState.graphics.drawLine(0, top + 17 * (row + 1) - 1, 176, top + 17 * (row + 1) - 1);
  }

  /**
   * Soft-key frame 4 is right-aligned with a 1-pixel margin, so a 30-pixel frame lands at x 145.
   */
  private static void drawRightSoftKey() {
    int softKeyWidth = GameState.softKeySprite.getFrameWidth(4, 0);
    GameState.softKeySprite.drawFrame(GameState.graphics, 4, (176 - (softKeyWidth + 1)), 206, 0);
    drawBottomButton();
  }

  /**
   * Full-screen map: the area map image with a legend, route dots, targets and the player arrow.
   * Path and tile coordinates are map-image pixels, so each point is drawn at its coordinate plus
   * the image's screen offset (mx, my).
   */
  static void drawMapScreen() {
    GameState.drawDialogBoxFlag = false;
    GameState.timerBlink = true;
    GameState.graphics.setColor(4868682);
    GameState.graphics.fillRect(0, 0, 176, 206);
    GameState.graphics.setColor(2500134);
    GameState.graphics.fillRect(4, 165, 168, 27);
    GameState.graphics.setColor(16752128);
    GameState.graphics.fillRect(0, 194, 176, 12);
    // The map is centred horizontally, and vertically in the 165 rows above the legend, but never
    // above y 15. A 120 × 100 image gives mx 28 and my (165 - 104) / 2 = 30.
    int mx = (176 - GameState.mapImage.getWidth()) / 2;
    int my = 165;
    my = (my - (GameState.mapImage.getHeight() + 4)) / 2;
    if (my < 15) {
      my = 15;
    }
    GameState.drawTextId(GameState.areaIndex + 251, 0, 88, 2, 17);
    int iconWidth = Car.sprites.getFrameWidth(9, 0);
    Car.sprites.drawFrame(GameState.graphics, 9, 13, (165 + 7), 0);
    GameState.drawTextId(12, 0, (12 + iconWidth), (165 + 3), 20);
    Car.sprites.drawFrame(GameState.graphics, 30, 13, (165 + 20), 0);
    GameState.drawTextId(13, 0, (12 + iconWidth), (165 + 16), 20);
    Car.sprites.drawFrame(GameState.graphics, 29, 93, (165 + 7), 0);
    GameState.drawTextId(14, 0, (92 + iconWidth), (165 + 3), 20);
    GameState.graphics.drawImage(GameState.mapImage, mx, my, 0);
    GameState.graphics.setColor(2105376);
    GameState.graphics.drawRect(mx - 1, my - 1, GameState.mapImage.getWidth() + 1,
        GameState.mapImage.getHeight() + 1);
    GameState.graphics.setColor(16777215);
    GameState.graphics
        .drawRect(mx - 2, my - 2, GameState.mapImage.getWidth() + 3, GameState.mapImage.getHeight() + 3);
    // Mode 4 also draws routeBuf in drawRoute's other colour. GameState.route is drawn unless the
    // mode hides the route or the state is 72 or 73.
    if (GameState.gameMode == 4) {
      drawRoute(GameState.routeBuf, GameState.routeBufSize, mx, my);
    }
    if ((GameState.gameMode != 2 && GameState.gameMode != 1 || !GameState.hideHud) &&
        GameState.gameMode != 7 &&
        GameState.targetRoute != 255 &&
        GameState.targetRoute >= 0 &&
        GameState.state != 73 && GameState.state != 72) {
      drawRoute(GameState.route, GameState.routeSize, mx, my);
    }
    if (GameState.gameMode != 4 && GameState.targetRoute != -1 &&
        GameState.targetRoute != 255 && GameState.targetRoute >= 0) {
      // Mode 5 marks every checkpoint of the mission: routeNodeIds gives each one's road and
      // routeNodes its position, resolved as in loadLanePoint. Checkpoints the player has passed
      // (index below lapCounter) use marker index + 6, and the last entry, the finish, uses -1.
      if (GameState.gameMode == 5) {
        for (int i2 = 0; i2 <
            GameState.routeNodes[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]].length; i2++) {
          int i3 = getLaneIndex(GameState.routeNodeIds[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]][i2], GameState.curRouteIdx,
              GameState.routeNodes[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]][i2]);
          if (GameState.pathDir[GameState.routeNodeIds[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]][i2]] == 3 ||
              GameState.pathDir[GameState.routeNodeIds[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]][i2]] == 0) {
            i3 = GameState.pathLen[GameState.routeNodeIds[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]][i2]] - i3;
          }
          short pointY;
          if (i3 >= 0 && i3 <= GameState.pathLen[GameState.routeNodeIds[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]][i2]] - 1) {
            GameState.curX = GameState.pathX[GameState.routeNodeIds[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]][i2]][i3];
            pointY = GameState.pathY[GameState.routeNodeIds[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]][i2]][i3];
          } else {
            GameState.curX = GameState.tileX[GameState.curRouteIdx];
            pointY = GameState.tileY[GameState.curRouteIdx];
          }
          GameState.curY = pointY;
          int i4 = i2;
          if (i2 < GameState.player.lapCounter) {
            i4 += 6;
          }
          if (i2 < GameState.routeNodes[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]].length -
              1) {
            GameState.drawMarker(GameState.curX + mx, GameState.curY + my, i4);
          } else {
            GameState.drawMarker(GameState.curX + mx, GameState.curY + my, -1);
          }
        }
      } else {
        // Other modes show only the target point, resolved like loadLanePoint and drawn with icon
        // frame 9.
        int i2 = getLaneIndex(GameState.targetRoute, GameState.curRouteIdx, GameState.targetLane);
        if (GameState.pathDir[GameState.targetRoute] == 3 || GameState.pathDir[GameState.targetRoute] == 0) {
          i2 = GameState.pathLen[GameState.targetRoute] - i2;
        }
        short pointY;
        if (i2 >= 0 && i2 <= GameState.pathLen[GameState.targetRoute] - 1) {
          GameState.curX = GameState.pathX[GameState.targetRoute][i2];
          pointY = GameState.pathY[GameState.targetRoute][i2];
        } else {
          GameState.curX = GameState.tileX[GameState.curRouteIdx];
          pointY = GameState.tileY[GameState.curRouteIdx];
        }
        GameState.curY = pointY;
        Car.sprites.drawFrame(GameState.graphics, 9, GameState.curX + mx, GameState.curY + my, 0);
      }
    }
    // The player's point is resolved like updateSpritePosition, mirroring by facing against
    // pathDir, and drawn with the arrow frame from computeTurnDirection.
    int playerIndex = getLaneIndex(GameState.player.trackId, GameState.curRouteIdx,
        GameState.player.trackPos);
    if (GameState.player.facing != GameState.pathDir[GameState.player.trackId]) {
      playerIndex = GameState.pathLen[GameState.player.trackId] - playerIndex;
    }

    short pointY;

    if (playerIndex >= 0 && playerIndex <= GameState.pathLen[GameState.player.trackId] - 1) {
      GameState.curX = GameState.pathX[GameState.player.trackId][playerIndex];
      pointY = GameState.pathY[GameState.player.trackId][playerIndex];
    } else {
      GameState.curX = GameState.tileX[GameState.curRouteIdx];
      pointY = GameState.tileY[GameState.curRouteIdx];
    }

    GameState.curY = pointY;
    Car.sprites.drawFrame(GameState.graphics, computeTurnDirection(), GameState.curX + mx, GameState.curY + my, 0);
    GameState.mapImage.getHeight();
    GameState.drawTextId(11, 0, 2, 205, 36);
    int softKeyWidth = GameState.softKeySprite.getFrameWidth(4, 0);
    GameState.softKeySprite.drawFrame(GameState.graphics, 4, (176 - (softKeyWidth + 1)), 206, 0);
  }

  /**
   * Maps a 0-100 gauge value to five levels: below 1 → 0, 1-33 → 1, 34-65 → 2, 66-89 → 3, 90 and
   * up → 4 (so 50 → 2). The level is passed to ActorAi.setFacing for the ghost car.
   */
  private static void updateGaugeLevel(int i) {
    int i1 = 0;
    GameState.gaugeLevel = 4;
    if (i < 1) {
      i1 = 0;
      GameState.gaugeLevel = i1;
    } else if (i < 34) {
      i1 = 1;
      GameState.gaugeLevel = i1;
    } else if (i < 66) {
      i1 = 2;
      GameState.gaugeLevel = i1;
    } else if (i < 90) {
      i1 = 3;
      GameState.gaugeLevel = i1;
    }
    ActorAi.setFacing(GameState.ghostCar, GameState.gaugeLevel);
  }

  /**
   * Adds delta, then clamps through setGaugeValue: 95 plus 10 ends at 100, level 4.
   */
  static void addGaugeValue(int delta) {
    int value = 0;
    value = GameState.gaugeValue;
    value += delta;
    GameState.gaugeValue = value;
    setGaugeValue(GameState.gaugeValue);
  }

  /**
   * Clamps to 0..100 before the level update, so out-of-range inputs never reach updateGaugeLevel.
   */
  static void setGaugeValue(int i) {
    int i1 = 0;
    GameState.gaugeValue = i;
    if (GameState.gaugeValue > 100) {
      i1 = 100;
      GameState.gaugeValue = i1;
    } else if (GameState.gaugeValue < 0) {
      i1 = 0;
      GameState.gaugeValue = i1;
    }
    updateGaugeLevel(GameState.gaugeValue);
  }

  /**
   * Requests the blinking bar drawn by drawFrame: flashCount becomes its fill percentage and
   * flashTimer its blink duration. drawMenu2 later charges 4 × flashCount as damagePenalty.
   */
  static void triggerFlash(int flashCount) {
    GameState.menuBits |= 0x1000;
    GameState.flashCount = flashCount;
    GameState.flashTimer = 6144;
  }

  /**
   * Finds the player's arrow frame from the map direction of travel. Two path points 2 road units
   * apart are sampled (from the mirrored position and backwards when drivingBackward), and the
   * step between them picks a frame clockwise from up, with screen y growing downward: up 19,
   * up-right 20, right 21, down-right 22, down 23, down-left 24, left 25, up-left 26.
   */
  static int computeTurnDirection() {
    int pos = GameState.drivingBackward
        ? GameState.trackLength[GameState.player.trackId] - GameState.player.trackPos - 1
        : GameState.player.trackPos;
    loadLanePoint(GameState.player.trackId, pos);
    int bx1 = GameState.curX;
    int by1 = GameState.curY;
    loadLanePoint(GameState.player.trackId, pos + (GameState.drivingBackward ? -2 : 2));
    int dx = GameState.curX - bx1;
    int dy = GameState.curY - by1;
    // When both samples hit the same point (dx and dy zero), no branch matches and the previous
    // turnDirection is returned.
    if (dy < 0 && dx == 0) {
      GameState.turnDirection = 19;
    } else if (dy < 0 && dx > 0) {
      GameState.turnDirection = 20;
    } else if (dy == 0 && dx > 0) {
      GameState.turnDirection = 21;
    } else if (dy > 0 && dx > 0) {
      GameState.turnDirection = 22;
    } else if (dy > 0 && dx == 0) {
      GameState.turnDirection = 23;
    } else if (dy > 0 && dx < 0) {
      GameState.turnDirection = 24;
    } else if (dy == 0 && dx < 0) {
      GameState.turnDirection = 25;
    } else if (dy < 0 && dx < 0) {
      GameState.turnDirection = 26;
    }

    return GameState.turnDirection;
  }

  /**
   * Draws a tutorial or info panel that fills in over time: nothing below stateFrame 31, the title
   * from 31, the wrapped body text and highlights from 93.
   */
  static void drawHud(int titleId, int titleColor, int textId, int textColor, boolean leftKey, boolean rightKey,
      boolean highlight) {
    GameState.drawSoftKeys(leftKey, rightKey);
    if (GameState.stateFrame >= 31) {
      if (titleId >= 0) {
        Canvas3D.setFont(titleColor);
        GameState.drawTextId(titleId, 0, 4, 57, 20);
        Canvas3D.setFont(1);
      }
      if (GameState.stateFrame >= 93) {
        if (textId >= 0) {
          Canvas3D.setFont(textColor);
          GameState.drawTextBlock(GameState.wrapText(Canvas3D.getText(textId), 1, 170), 1, 5, 79, 20);
          Canvas3D.setFont(1);
        }
        if (highlight) {
          int color1 = 0;
          int color2 = 0;
          // (int) applies to totalTime before the modulo. The 800-unit cycle splits into four
          // 200-unit phases: phase 1 uses one colour pair, phases 0 and 2 the other, and phase 3
          // skips the outline, so it blinks.
          int blink = (int) GameState.totalTime % 800 / 200;
          if (blink == 1) {
            color1 = 16257048;
            color2 = 9963552;
          } else if ((blink == 0) || (blink == 2)) {
            color1 = 16316440;
            color2 = 14730019;
          }
          // tutorial outlines around the parts of the screen being explained
          if (!GameState.isBonus &&
              (GameState.areaIndex == 0) &&
              (GameState.stageGroup == 0) &&
              GameState.stageIndex < 2) {
            // Stage 0 outlines the box at 3,2 (48 × 48) and draws the bottom button while
            // stageCount2 is below 2. Stage 1 outlines 129,16 only while stageCount2 is 1.
            if (GameState.stageIndex == 0 && GameState.stageCount2 < 2) {
              drawBottomButton();
              if (blink != 3) {
                drawOutlinedRect(3, 2, 48, 48, color1, color2);
              }
            }
            if (GameState.stageIndex != 1 || GameState.stageCount2 != 1 || blink == 3) {
              return;
            }
            drawOutlinedRect(129, 16, 35, 4, color1, color2);
          } else if (!GameState.isBonus &&
              GameState.areaIndex == 1 &&
              GameState.stageGroup == 0 &&
              GameState.stageIndex == 2) {
            if (blink == 3) {
              return;
            }
            drawOutlinedRect(52, 8, 75, 7, color1, color2);
          } else {
            // Area 1, group 1, stage 1 outlines 52,30 only while stageCount2 is 2 or 3. Every
            // other case returns without an outline.
            if (GameState.isBonus ||
                GameState.areaIndex != 1 ||
                GameState.stageGroup != 1 ||
                GameState.stageIndex != 1 ||
                GameState.stageCount2 != 2 && GameState.stageCount2 != 3 ||
                blink == 3) {
              return;
            }
            drawOutlinedRect(52, 30, 70, 16, color1, color2);
          }
        }
      }
    }
  }

  /**
   * Depends only on stageGroup and stageIndex, so it is true for stages 0-2 of group 0 in any area
   * and also in bonus play.
   */
  static boolean isFirstArea() {
    return (GameState.stageGroup == 0 && GameState.stageIndex < 3);
  }

  /**
   * Runs one frame of the between-race screens selected by GameState.state. stateFrame marks the
   * sub-phase within a state, and setState moves to the next screen. A state not listed sets
   * unhandledScene.
   */
  static void drawMenu2() throws Exception {
    switch (GameState.state) {
      case 61: {
        // Reloads the map image when the background was loaded but the map was dropped, then
        // chooses the next state. The first stage of a group with stageCount3 entries goes to 77
        // with gaugeIndex 0; otherwise bonus play goes to 85 and other play to 73.
        if (GameState.hasLoadedBg && GameState.mapImage == null) {
          Canvas3D.openPack("/3");
          GameState.mapImage =
              Canvas3D.getImage(GameState.imageIds[GameState.areaIndex][1]);
          Canvas3D.closePack();
        }
        System.gc();
        GameState.selectCup(GameState.stageGroup);
        int next;
        if (GameState.stageCount3[GameState.stageGroup] > 0 && GameState.stageIndex == 0) {
          GameState.gaugeIndex = 0;
          next = 77;
        } else {
          next = GameState.isBonus ? 85 : 73;
        }
        GameState.setState(next);
        GameState.timerBlink = true;
        return;
      }
      case 66:
        // When the pages are done, the first stage of a group goes through state 64 with nextState
        // 61, and other stages go straight to 61.
        if (SpriteSheet.showPages(GameState.bonusSpec[GameState.stageGroup])) {
          if (GameState.stageIndex == 0) {
            GameState.nextState = 61;
            GameState.setState(64);
            return;
          }
          GameState.setState(61);
          return;
        }
        break;
      case 67: {
        short[] cutscenes;
        int index;
        // All three branches read endCutscenes. The index is the current stageGroup in the first
        // tutorial stages and while pendingOutro is set, and stageGroup - 1 otherwise, because
        // case 70 has already advanced stageGroup past the finished group. Example: after group 1
        // ends, stageGroup is 2 and cutscene index 1 plays.
        if (!GameState.isBonus && GameState.areaIndex == 0 &&
            GameState.stageGroup == 0 && GameState.stageIndex < 2) {
          cutscenes = GameState.endCutscenes;
          index = GameState.stageGroup;
        } else if (GameState.pendingOutro) {
          cutscenes = GameState.endCutscenes;
          index = GameState.stageGroup;
        } else {
          cutscenes = GameState.endCutscenes;
          index = GameState.stageGroup - 1;
        }
        // showPages returns true when done; until then the scene repeats.
        if (SpriteSheet.showPages(cutscenes[index])) {
          // Afterwards, area 0 group 1 goes through 64 to 65. An outro resets area, group, stage
          // and mission to 0, unloads the level and switches with setStateWithArg(12, 23); the
          // indices are set again after unloadLevel.
          if (GameState.stageGroup == 1 && GameState.areaIndex == 0) {
            GameState.nextState = 65;
            GameState.setState(64);
            return;
          }
          if (!GameState.pendingOutro) {
            GameState.setState(65);
            return;
          }
          GameState.pendingOutro = false;
          GameState.scrollOffset = 100;
          GameState.stageIndex = 0;
          GameState.missionIndex = 0;
          GameState.areaIndex = 0;
          GameState.stageGroup = 0;
          unloadLevel();
          GameState.setStateWithArg(12, 23);
          GameState.stageGroup = 0;
          GameState.missionIndex = 0;
          GameState.stageIndex = 0;
          return;
        }
        break;
      }
      case 69: {
        // The first frame prepares overlay 3 and starts music; stateFrame 1 then keeps this from
        // repeating.
        if (GameState.stateFrame == 0) {
          GameState.prepareOverlay(3);
          GameState.playMusic();
          GameState.stateFrame++;
        }
        GameState.setClip(0, 0, 176, 206);
        GameState.graphics.setColor(GameState.headerColor);
        ActorAi.fillClipRect(0, 0, 176, 206);
        SceneRenderer.drawFrame();
        GameState.setClip(0, 0, 176, 206);
        GameState.graphics.setColor(0);
        GameState.graphics.fillRect(0, 0, 176, 206);
        GameState.drawGradient(GameState.graphics, 0, 0, 176, 14, 16750689, 16772961, true);
        GameState.graphics.setColor(2105376);
        GameState.graphics.fillRect(0, 14, 176, 4);
        GameState.graphics.setColor(16560708);
        GameState.graphics.drawLine(0, 0, 176, 0);
        GameState.graphics.drawLine(0, 14, 176, 14);
        GameState.graphics.drawLine(0, 206, 176, 206);
        // Draws one numbered box per stage, right-aligned. With 4 stages, box i sits at 175 - (4 -
        // i) × 11, i.e. 131, 142, 153, 164. Stages already played get label 59 + i, which
        // drawNumberBox shows dimmed with the same number i + 1.
        for (int i = 0; i < GameState.stageCounts[GameState.stageGroup]; i++) {
          drawNumberBox((i < GameState.stageIndex ? 59 : 55) + i,
              175 - (GameState.stageCounts[GameState.stageGroup] - i) * 11, 1);
        }
        Canvas3D.setFont(GameState.titleColorIndex);
        GameState.drawTextId(GameState.missionTitles[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]], 0, 4, 2, 20);
        Canvas3D.setFont(1);
        if (GameState.isBonus || GameState.areaIndex != 0 || GameState.stageGroup != 0 ||
            GameState.stageIndex >= 2 || GameState.stageIndex != 3) {
          GameState.fonts[0].palette = 0;
          GameState.drawTextBlock(GameState.wrapText(Canvas3D.getText(150), 0, 176), 0, 88, 29, 3);
        }
        // The message is picked by mode and result, and a player speed of 0 or less overrides it
        // with 152.
        int msg = 153;
        switch (GameState.gameMode) {
          case 1:
            msg = GameState.gaugeValues[GameState.missionIndex] == GameState.gaugeMax[GameState.missionIndex] ? 160 : 159;
            break;
          case 3:
            msg = GameState.targetReached ? 157 : 158;
            break;
          case 5:
            if (GameState.raceWon) {
              msg = 155;
            }
            break;
          case 6:
            msg = GameState.gaugeValues[GameState.missionIndex] <= 0 ? 161 : 162;
            break;
          default:
            if (!GameState.isBonus && GameState.areaIndex == 0 &&
                GameState.stageGroup == 0 && GameState.stageIndex < 2 &&
                GameState.stageIndex == 2) {
              msg = 165;
              break;
            }
            if (!GameState.isBonus &&
                GameState.timerVisible[GameState.missionIndex] > 0 &&
                GameState.timerValue <= 0L) {
              msg = 153;
            }
            break;
        }
        if (ActorAi.getSpeed(GameState.player) <= 0) {
          msg = 152;
        }
        GameState.drawTextBlock(GameState.wrapText(Canvas3D.getText(msg), 1, 166), 1, 10, 103, 6);
        if ((GameState.totalTime & 0x1ffL) <= 255L) {
          GameState.drawTextBlock(GameState.wrapText(Canvas3D.getText(151), 0, 176), 0, 88, 186, 3);
        }
        GameState.firstEntry = false;
        // A negative keyHeldTicks entry for key 5, 11 or 19 counts as a press; without one the
        // screen stays. A press retries the stage with 200 added to scorePenalty.
        if (GameState.keyHeldTicks[5] >= 0 && GameState.keyHeldTicks[11] >= 0 && GameState.keyHeldTicks[19] >= 0) {
          break;
        }
        GameState.scorePenalty += 200;
        GameState.retried = true;
        System.gc();
        GameState.selectCup(GameState.stageGroup);
        if (GameState.isBonus) {
          GameState.setState(85);
          return;
        }
        GameState.setState(73);
        return;
      }
      case 70: {
        // An open data pack is closed first, so its memory can be collected.
        if (GameState.dataOpen) {
          Canvas3D.closePack();
          System.gc();
        }
        if (GameState.stateFrame == 0) {
          GameState.prepareOverlay(2);
          GameState.playMusic();
          // Rewards are booked once, on the first frame. The test holds in area 0 for group 0 and
          // for group 1 below stage 3, and in bonus play; those cases add timerValue to
          // stageScore. Later stages add the reward sum to stageScore and totalScore, and add
          // base, speed and extra reward minus scorePenalty to money, clamped at 0. Example:
          // rewards 500, 200 and 100 with penalty 200 give money +600.
          if (!GameState.isBonus && GameState.areaIndex == 0 && GameState.stageGroup == 0 && GameState.stageIndex < 2
              || (GameState.areaIndex != 0 || GameState.stageGroup <= 1 &&
                  (GameState.stageGroup != 1 || GameState.stageIndex < 3)) && GameState.areaIndex <= 0
              || GameState.isBonus) {
            GameState.stageScore += GameState.timerValue;
          } else {
            GameState.stageScore += (long) (GameState.baseReward + GameState.speedReward + GameState.timeReward +
                GameState.extraReward + GameState.styleReward + GameState.perfectReward -
                GameState.damageCost - GameState.scorePenalty);
            GameState.totalScore += GameState.stageScore;
            GameState.money += GameState.baseReward + GameState.speedReward + GameState.extraReward -
                GameState.scorePenalty;
            if (GameState.money < 0) {
              GameState.money = 0;
            }
          }
          GameState.stateFrame++;
        }
        // screenTimer runs at 1× frameDelta for the tutorial stages and the later stages. It runs
        // at 6× for the rest: area 0 group 0 from stage 2, group 1 below stage 3, and bonus play.
        if (!GameState.isBonus && GameState.areaIndex == 0 && GameState.stageGroup == 0 && GameState.stageIndex < 2
            || (GameState.areaIndex == 0 && (GameState.stageGroup > 1 ||
                GameState.stageGroup == 1 && GameState.stageIndex >= 3) || GameState.areaIndex > 0)
                && !GameState.isBonus) {
          GameState.screenTimer += GameState.frameDelta;
        } else {
          GameState.screenTimer += 6 * GameState.frameDelta;
        }
        if (!GameState.isBonus && GameState.areaIndex == 0 && GameState.stageGroup == 0 && GameState.stageIndex < 2
            || (GameState.areaIndex != 0 || GameState.stageGroup <= 1 &&
                (GameState.stageGroup != 1 || GameState.stageIndex < 3)) && GameState.areaIndex <= 0
            || GameState.isBonus) {
          SpriteSheet.drawMissionIntro(0, 13);
        } else {
          SpriteSheet.drawRewardScreen(0, 13);
        }
        if ((GameState.totalTime & 0x1ffL) <= 255L) {
          GameState.drawTextId(87, 0, 88, 192, 17);
        }
        if (GameState.inputReady && (GameState.keyHeldTicks[5] < 0 || GameState.keyHeldTicks[11] < 0 || GameState.keyHeldTicks[19] < 0)) {
          GameState.graphics.setColor(0);
          GameState.graphics.fillRect(0, 187, 176, 217);
          // A press before 4000 ms (tutorial) or 4500 ms jumps screenTimer to 5000 to finish the
          // count; only a later press moves on.
          if (!GameState.isBonus && GameState.areaIndex == 0 && GameState.stageGroup == 0 &&
              GameState.stageIndex < 2 && GameState.screenTimer < 4000
              || (GameState.isBonus || GameState.areaIndex != 0 || GameState.stageGroup != 0 ||
                  GameState.stageIndex >= 2) && GameState.screenTimer < 4500) {
            GameState.screenTimer = 5000;
            return;
          }
          // For the last group, when the current mission unlocks something and this is not a quick
          // race, the outro plays first through state 65 with pendingOutro set.
          if (!GameState.pendingOutro && GameState.stageGroup + 1 == GameState.groupCount &&
              !GameState.quickRace && GameState.unlockCounts[GameState.missionIndex] > 0) {
            GameState.pendingOutro = true;
            GameState.setState(65);
            return;
          }
          // Leaving the group resets the target and hint state, sets the finished group's
          // groupProgress to -1 and advances stageGroup.
          GameState.screenTimer = 0;
          GameState.targetRoute = -1;
          GameState.targetLane = -1;
          GameState.steerBias = 0;
          GameState.stageIndex = 0;
          GameState.lastHintTime = 0L;
          GameState.groupProgress[GameState.stageGroup] = -1;
          GameState.stateFrame++;
          GameState.stageGroup++;
          // Another group follows unless a quick race has reached mission 2. missionIndex then
          // advances, and the finished group's cutscene plays through 63 and 67 when its
          // endCutscenes entry is below 255; otherwise the flow goes to 65.
          if (GameState.stageGroup < GameState.groupCount && (!GameState.quickRace || GameState.missionIndex != 2)) {
            GameState.stageIndex = 0;
            GameState.missionIndex++;
            if (GameState.endCutscenes[GameState.stageGroup - 1] < 255) {
              GameState.nextState = 67;
              GameState.setState(63);
            } else {
              GameState.setState(65);
            }
          } else if (GameState.quickRace) {
            GameState.stageGroup = 0;
            GameState.stageIndex = 0;
            unloadLevel();
            GameState.setStateWithArg(12, 16);
          } else if (GameState.endCutscenes[GameState.stageGroup - 1] < 255) {
            GameState.pendingOutro = true;
            GameState.stageGroup--;
            GameState.nextState = 67;
            GameState.setState(63);
          } else {
            // Without a cutscene the level is unloaded and play moves to the next area via state
            // 43 while areaIndex is below 2. After area 2, everything returns to zero and
            // setStateWithArg(12, 5) follows.
            unloadLevel();
            if (GameState.areaIndex < 2) {
              GameState.areaIndex++;
              GameState.setState(43);
            } else {
              GameState.scrollOffset = 100;
              GameState.stageIndex = 0;
              GameState.missionIndex = 0;
              GameState.areaIndex = 0;
              GameState.stageGroup = 0;
              unloadLevel();
              GameState.setStateWithArg(12, 5);
            }
            GameState.stageGroup = 0;
            GameState.missionIndex = 0;
            GameState.stageIndex = 0;
          }
          GameState.timerBlink = true;
          // Saves progress with the new area, group and stage, except in bonus play, in a quick
          // race or when autoSave is off.
          if (!GameState.isBonus && !GameState.quickRace && GameState.autoSave) {
            SpriteSheet.updateProgress(GameState.areaIndex, GameState.stageGroup, GameState.stageIndex);
            Canvas3D.setPaused(true);
            return;
          }
        }
        break;
      }
      case 71:
        if (GameState.dataOpen) {
          Canvas3D.closePack();
          System.gc();
        }
        GameState.screenTimer += GameState.frameDelta;
        GameState.graphics.setColor(0);
        ActorAi.fillClipRect(0, 0, 176, 206);
        SpriteSheet.drawTimeResult(75);
        GameState.stateFrame++;
        if ((GameState.totalTime & 0x1ffL) <= 255L) {
          GameState.drawTextId(87, 0, 88, 177, 17);
        }
        if (GameState.inputReady && (GameState.keyHeldTicks[5] < 0 || GameState.keyHeldTicks[11] < 0 || GameState.keyHeldTicks[19] < 0)) {
          // As in case 70, an early press only completes the count by setting screenTimer to 5000.
          // A press at 4500 or later unloads the level.
          if (GameState.screenTimer < 4500) {
            GameState.screenTimer = 5000;
            return;
          }
          unloadLevel();
          GameState.setStateWithArg(12, 16);
          GameState.timerBlink = true;
          return;
        }
        break;
      case 72:
        GameState.pendingB = false;
        if (GameState.stateFrame == 0) {
          GameState.prepareOverlay(2);
          GameState.playMusic();
          GameState.stateFrame++;
          // Same booking as case 70, except that damagePenalty, 4 × flashCount (5 flashes give
          // 20), is also taken from stageScore but not from money.
          if (!GameState.isBonus && GameState.areaIndex == 0 && GameState.stageGroup == 0 && GameState.stageIndex < 2
              || (GameState.areaIndex != 0 || GameState.stageGroup <= 1 &&
                  (GameState.stageGroup != 1 || GameState.stageIndex < 3)) && GameState.areaIndex <= 0
              || GameState.isBonus) {
            GameState.stageScore += GameState.timerValue;
          } else {
            GameState.damagePenalty = 4 * GameState.flashCount;
            GameState.stageScore += (long) (GameState.baseReward + GameState.speedReward + GameState.timeReward +
                GameState.extraReward + GameState.styleReward + -GameState.damageCost -
                GameState.scorePenalty - GameState.damagePenalty);
            GameState.totalScore += GameState.stageScore;
            GameState.money += GameState.baseReward + GameState.speedReward + GameState.extraReward -
                GameState.scorePenalty;
            if (GameState.money < 0) {
              GameState.money = 0;
            }
          }
        }
        if (GameState.stateFrame == 1) {
          if (GameState.timerBlink) {
            SceneRenderer.drawFrame();
            drawFrame();
          } else {
            GameState.graphics.setColor(GameState.panelColor);
            GameState.graphics.fillRect(50, 191, 90, 10);
          }
          // The 5× rate applies only when every clause fails, which means a bonus run with
          // areaIndex 1, stageGroup 1 and stageIndex 1. The same stage outside bonus play counts
          // as a later stage and runs at 1×.
          if ((GameState.areaIndex == 0 && (GameState.stageGroup > 1 ||
              GameState.stageGroup == 1 && GameState.stageIndex >= 3) || GameState.areaIndex > 0)
              && !GameState.isBonus
              || !GameState.isBonus && GameState.areaIndex == 0 && GameState.stageGroup == 0 &&
                  GameState.stageIndex < 2
              || GameState.areaIndex != 1 || GameState.stageGroup != 1 || GameState.stageIndex != 1) {
            GameState.screenTimer += GameState.frameDelta;
          } else {
            GameState.screenTimer += 5 * GameState.frameDelta;
          }
          if (!GameState.isBonus && GameState.areaIndex == 0 && GameState.stageGroup == 0 && GameState.stageIndex < 2
              || (GameState.areaIndex != 0 || GameState.stageGroup <= 1 &&
                  (GameState.stageGroup != 1 || GameState.stageIndex < 3)) && GameState.areaIndex <= 0
              || GameState.isBonus) {
            SpriteSheet.drawMissionPanel(75, 11);
          } else {
            SpriteSheet.drawResultScreen(39, 11);
          }
          // After 1000 ms all rivals stop. Music steps at 1000, 1500 and 2000 ms, taking loopIndex
          // to 3.
          if (GameState.loopIndex == 0 && GameState.screenTimer >= 1000) {
            // Deactivates every enemy. rivalIndex is kept equal to the loop index and ends at
            // enemies.length.
            int index = 0;
            while (index < GameState.enemies.length) {
              GameState.rivalIndex = index;
              if (GameState.enemies[GameState.rivalIndex] != null) {
                GameState.enemies[GameState.rivalIndex].active = false;
              }
              index = ++GameState.rivalIndex;
            }
            GameState.rivalIndex = index;
            SpriteSheet.initMission(GameState.stageGroup, GameState.stageIndex);
            GameState.loopIndex++;
          } else if ((GameState.loopIndex == 1 && GameState.screenTimer >= 1500) ||
              (GameState.loopIndex == 2 && GameState.screenTimer >= 2000)) {
            SpriteSheet.initMission(GameState.stageGroup, GameState.stageIndex);
            GameState.loopIndex++;
          }
          if (GameState.loopIndex == 3 && GameState.inputReady && (GameState.keyHeldTicks[5] < 0 ||
              GameState.keyHeldTicks[11] < 0 || GameState.keyHeldTicks[19] < 0)) {
            GameState.lastHintTime = GameState.totalTime;
            // A press counts after 1500 ms in tutorial stages and after 5500 ms otherwise. An
            // earlier press sets screenTimer to 7500 so the next one passes.
            if ((GameState.isBonus || GameState.areaIndex != 0 || GameState.stageGroup != 0 ||
                GameState.stageIndex >= 2 || GameState.screenTimer >= 1500)
                && (!GameState.isBonus && GameState.areaIndex == 0 && GameState.stageGroup == 0 &&
                    GameState.stageIndex < 2 || GameState.screenTimer >= 5500)) {
              // A pending restart reselects the cup; otherwise the mission is initialised again.
              // The state then moves on to stateFrame 2 with its counters reset.
              if (GameState.restartPending) {
                GameState.selectCup(GameState.stageGroup);
                GameState.restartPending = false;
              } else {
                SpriteSheet.initMission(GameState.stageGroup, GameState.stageIndex);
              }
              GameState.stateFrame++;
              GameState.loopIndex = 0;
              GameState.screenTimer = 0;
              return;
            }
            GameState.screenTimer = 7500;
          }
        }
        // stateFrame 2 pauses for one frame (except in quick races). stateFrame 3 goes to 65 when
        // the previous mission has unlocks, and to 73 otherwise.
        if (GameState.stateFrame == 2) {
          if (!GameState.quickRace) {
            Canvas3D.setPaused(true);
          }
          GameState.stateFrame++;
          return;
        }
        if (GameState.stateFrame == 3) {
          int next;
          if (GameState.missionIndex > 0 && GameState.unlockCounts[GameState.missionIndex - 1] > 0) {
            next = 65;
          } else {
            next = 73;
          }
          GameState.setState(next);
          GameState.timerBlink = true;
          return;
        }
        break;
      default:
        GameState.unhandledScene = true;
        break;
    }
  }

  /**
   * Loads sprite data id type with the given frame size. With isScaledFrame, images are built for
   * each palette and the raw buffers released; otherwise releaseBuffers is not called.
   */
  static SpriteSheet loadSprite(int type, boolean isScaledFrame, int frameWidth, int frameHeight) throws Exception {
    SpriteSheet sprite = new SpriteSheet();
    sprite.load(Canvas3D.getData(type), 0, frameWidth, frameHeight);
    if (isScaledFrame) {
      for (int i = 0; i < sprite.paletteCount; ++i) {
        sprite.buildImages(i, frameWidth, frameHeight, -1);
      }
      sprite.releaseBuffers();
    }
    return sprite;
  }

  static void releaseSprite(int index) {
    GameState.spriteSlots[index] = null;
  }

  /**
   * Front-end loader. Each call runs step loadStep, advances it and returns false, until step 18
   * returns true without advancing. Steps run in number order, so packs pair up: step 4 opens "/3"
   * and step 6 reads the title image and closes it, step 7 opens "/4" and step 14 closes it after
   * step 12 loads its sprite. Step 13 and other unlisted numbers only advance.
   */
  static final boolean loadStepAt() throws Exception {
    System.gc();
    switch (GameState.loadStep) {
      case 1:
        Canvas3D.openPack("/2");
        Canvas3D.drawStep(0, GameState.splashId);
        Canvas3D.closePack();
        break;
      case 2:
        for (int i = 0; i < GameState.menuCursor.length; i++) {
          GameState.menuCursor[i] = 0;
        }
        break;
      // A quick race ends here: the flag clears and setPaused(false) is called. The other paths
      // call setPaused(true), and non-autosave or bonus play follows it with setPaused(false). The
      // mode then resets to 10 with bonus play off.
      case 3:
        if (GameState.quickRace) {
          GameState.quickRace = false;
          Canvas3D.setPaused(false);
        } else if (!GameState.isBonus && GameState.autoSave) {
          Canvas3D.setPaused(true);
        } else {
          Canvas3D.setPaused(true);
          Canvas3D.setPaused(false);
        }
        GameState.isBonus = false;
        GameState.playMode = 10;
        GameState.bonusIndex = 0;
        break;
      case 6:
        GameState.titleImage = Canvas3D.getImage(3);
        Canvas3D.closePack();
        break;
      case 5:
        System.gc();
        break;
      case 17:
        SpriteSheet.resetProgress();
        break;
      case 15:
        GameState.recordTable = new int[8];
        break;
      case 7:
        Canvas3D.openPack("/4");
        break;
      case 8:
        // The font slot is set to null and the heap collected before loadFont runs. Step 9 also
        // builds font 0's images and releases its buffers.
        GameState.fonts[1] = null;
        System.gc();
        GameState.loadFont(0, 1);
        break;
      case 9:
        GameState.fonts[0] = null;
        System.gc();
        GameState.loadFont(1, 0);
        GameState.fonts[0].buildImages(0, 0, -1, -1);
        GameState.fonts[0].releaseBuffers();
        break;
      case 10:
        System.gc();
        break;
      case 16:
        Canvas3D.openPack("/5");
        Canvas3D.loadSound(0);
        Canvas3D.closePack();
        break;
      case 4:
        Canvas3D.openPack("/3");
        break;
      case 11:
        GameState.loadIndex = 0;
        break;
      case 14:
        Canvas3D.closePack();
        break;
      case 18:
        return true;
      case 12:
        GameState.loadSprite(17, true);
        break;
      default:
        break;
    }
    GameState.loadStep++;
    return false;
  }

  /**
   * Clears sprite slots 0-20 except 18, the menu cursors, image, sound and data banks 0, and the
   * two cached images.
   */
  static void releaseAllSprites() throws Exception {
    for (int i = 0; i < 21; i++) {
      if (i != 18) {
        releaseSprite(i);
      }
    }
    for (int i = 0; i < GameState.menuCursor.length; i++) {
      GameState.menuCursor[i] = 0;
    }
    Canvas3D.freeImageBank(0);
    Canvas3D.freeSoundBank(0);
    Canvas3D.freeDataBank(0);
    Canvas3D.clearCache();
    GameState.titleImage = null;
    GameState.cachedImage = null;
  }

  /**
   * Level loader: one step per call like loadStepAt, returning true at step 63. In order it runs
   * lane and strip arrays (1), the tile set and tile map (2-3), mission data from pack "/1" (6)
   * and cars (7). Then come sprite requests and opening "/4" (8-11), loading the requested sprites
   * (the default branch), assigning and building sprites (50-54), the stat table (56), and sky,
   * backdrop and tiles from "/3" (57-61).
   */
  static final boolean runLoadStep() throws Exception {
    System.gc();
    switch (GameState.loadStep) {
      case 1:
        GameState.spriteRequested = new boolean[21];
        GameState.laneOffsets = new int[8];
        GameState.laneLeft = new int[9];
        GameState.laneRight = new int[9];
        GameState.laneDepth = new int[9];
        GameState.laneSpeeds = new int[8];
        GameState.laneSpawnTimes = new int[8];
        GameState.laneTargets = new int[8];
        GameState.stripX = new int[9];
        GameState.laneFlags = new int[8];
        GameState.stripY = new int[9];
        GameState.stripWidth = new int[9];
        GameState.laneCarCounts = new short[8];
        GameState.laneCars = new Car[8][10];
        GameState.oncomingCarCounts = new short[8];
        GameState.oncomingCars = new Car[8][10];
        GameState.stripScaleX = new int[9];
        GameState.stripScaleY = new int[9];
        GameState.stripColors = new int[9];
        break;
      case 2:
        Canvas3D.loadTileSet(GameState.imageIds[GameState.areaIndex][0]);
        break;
      case 3:
        loadTileMap();
        break;
      case 4:
        if (!GameState.quickRace && GameState.resumeMusic) {
          Canvas3D.setPaused(true);
        }
        GameState.resumeMusic = false;
        break;
      case 7:
        // Cars are created by kind: player 0, two extras 6, two dot markers 2, three enemies 1
        // that copy the player, and the ghost 3 with stats[11] halved. drawSprite draws kinds 3, 2
        // and 1 on the map.
        GameState.player = new Car(0);
        // Bonus play uses car model bonusIndex + 7 and mode 11. Missions take mode and model from
        // the mission tables, which step 6 has read before this step runs.
        if (GameState.isBonus) {
          GameState.carModelSlot = GameState.assignModel(GameState.bonusIndex + 7, GameState.player);
          GameState.gameMode = 11;
          GameState.hasLoadedBg = false;
          GameState.pendingB = true;
        } else {
          GameState.gameMode = GameState.missionModes[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]];
          GameState.carModelSlot = GameState.assignModel(GameState.missionCarModels[GameState.missionIndex], GameState.player);
        }
        GameState.extraCars = new Car[2];
        for (int i = 0; i < 2; i++) {
          GameState.extraCars[i] = new Car(6);
          GameState.extraCars[i].stats = new short[31];
          GameState.extraCars[i].stats[7] = 250;
          GameState.extraCars[i].stats[11] = 200;
        }
        GameState.dotMarkers = new Car[2];
        for (int i = 0; i < 2; i++) {
          GameState.dotMarkers[i] = new Car(2);
          GameState.dotMarkers[i].stats = new short[31];
          GameState.dotMarkers[i].stats[7] = 120;
          GameState.dotMarkers[i].stats[11] = 200;
        }
        GameState.enemies = new Car[3];
        for (int i = 0; i < 3; i++) {
          GameState.enemies[i] = new Car(1);
          GameState.enemies[i].copyFrom(GameState.player);
          GameState.enemies[i].stats[7] = 120;
          GameState.enemies[i].stats[11] = 200;
        }
        GameState.ghostCar = new Car(3);
        GameState.assignModel(10, GameState.ghostCar);
        GameState.ghostCar.stats[11] /= 2;
        System.gc();
        break;
      case 5:
        Canvas3D.openPack("/5");
        Canvas3D.closePack();
        break;
      case 6: {
        Canvas3D.openPack("/1");
        int dataFile;
        // Mission data is entry 2 of pack "/1" in bonus play and entry 1 otherwise. The reads
        // below must follow the entry's field order exactly, and each list is preceded by its
        // count.
        if (GameState.isBonus) {
          GameState.prepareBonus();
          dataFile = 2;
        } else {
          System.out.println("load MISC_SANTAMONICA_MISSIONS");
          dataFile = 1;
        }
        Canvas3D.openEntry(dataFile);
        GameState.groupCount = Canvas3D.readByte();
        GameState.groupTitles = new short[GameState.groupCount];
        GameState.groupTextCounts = new short[GameState.groupCount];
        GameState.groupTexts = new short[GameState.groupCount][];
        GameState.groupAreas = new short[GameState.groupCount];
        GameState.groupProgress = new short[GameState.groupCount];
        GameState.groupStartRoutes = new short[GameState.groupCount];
        GameState.groupStartLanes = new short[GameState.groupCount];
        GameState.groupStartDirs = new short[GameState.groupCount];
        GameState.groupCarModels = new short[GameState.groupCount];
        GameState.groupTraffic = new short[GameState.groupCount];
        GameState.groupTimes = new short[GameState.groupCount];
        GameState.groupMusic = new short[GameState.groupCount];
        GameState.stageCounts = new short[GameState.groupCount];
        GameState.missionIds = new short[GameState.groupCount][];
        GameState.groupRewardCounts = new int[GameState.groupCount];
        GameState.groupRewards = new short[GameState.groupCount][];
        GameState.stageCount3 = new int[GameState.groupCount];
        GameState.groupExtras = new int[GameState.groupCount][];
        GameState.bonusSpec = new short[GameState.groupCount];
        GameState.endCutscenes = new short[GameState.groupCount];
        GameState.groupMoneyGoals = new int[GameState.groupCount];
        GameState.groupRespectGoals = new int[GameState.groupCount];
        for (int i1 = 0; i1 < GameState.groupCount; i1++) {
          GameState.groupTitles[i1] = (short) Canvas3D.readShort();
          GameState.groupTextCounts[i1] = (short) Canvas3D.readByte();
          GameState.groupTexts[i1] = new short[GameState.groupTextCounts[i1]];
          for (int i2 = 0; i2 < GameState.groupTextCounts[i1]; i2++) {
            GameState.groupTexts[i1][i2] = (short) Canvas3D.readShort();
          }
          GameState.groupAreas[i1] = (short) Canvas3D.readByte();
          GameState.groupProgress[i1] = (short) Canvas3D.readShort();
          GameState.groupStartRoutes[i1] = (short) Canvas3D.readByte();
          GameState.groupStartLanes[i1] = (short) Canvas3D.readByte();
          GameState.groupStartDirs[i1] = (short) Canvas3D.readByte();
          GameState.groupCarModels[i1] = (short) Canvas3D.readByte();
          GameState.groupMusic[i1] = (short) Canvas3D.readByte();
          GameState.groupTraffic[i1] = (short) Canvas3D.readByte();
          GameState.groupTimes[i1] = (short) Canvas3D.readByte();
          GameState.stageCounts[i1] = (short) Canvas3D.readByte();
          GameState.missionIds[i1] = new short[GameState.stageCounts[i1]];
          for (int i2 = 0; i2 < GameState.stageCounts[i1]; i2++) {
            GameState.missionIds[i1][i2] = (short) Canvas3D.readByte();
          }
          GameState.groupRewardCounts[i1] = Canvas3D.readByte();
          GameState.groupRewards[i1] = new short[GameState.groupRewardCounts[i1]];
          for (int i2 = 0; i2 < GameState.groupRewardCounts[i1]; i2++) {
            GameState.groupRewards[i1][i2] = (short) Canvas3D.readByte();
          }
          GameState.bonusSpec[i1] = (short) Canvas3D.readByte();
          GameState.endCutscenes[i1] = (short) Canvas3D.readByte();
          GameState.groupMoneyGoals[i1] = Canvas3D.readByte();
          GameState.groupRespectGoals[i1] = Canvas3D.readByte();
        }
        // missionIndex is derived from the current group and stage as soon as missionIds exists.
        if (!GameState.isBonus) {
          // missionIds entries are mission indices.
          GameState.missionIndex = GameState.missionIds[GameState.stageGroup][GameState.stageIndex];
        }
        GameState.missionCount = Canvas3D.readByte();
        GameState.missionTitles = new short[GameState.missionCount];
        GameState.missionTextCounts = new short[GameState.missionCount];
        GameState.missionTexts = new short[GameState.missionCount][];
        GameState.stageSounds = new short[GameState.missionCount];
        GameState.missionLabels = new int[GameState.missionCount];
        GameState.timerVisible = new short[GameState.missionCount];
        GameState.missionModes = new short[GameState.missionCount];
        GameState.missionDistrict = new int[GameState.missionCount];
        GameState.missionStartRoutes = new short[GameState.missionCount];
        GameState.missionBonus = new int[GameState.missionCount];
        GameState.missionStartPositions = new short[GameState.missionCount];
        GameState.missionStartDirs = new short[GameState.missionCount];
        GameState.missionRivalCounts = new short[GameState.missionCount];
        GameState.missionTraffic = new short[GameState.missionCount];
        GameState.missionWeather = new short[GameState.missionCount];
        GameState.finishRoutes = new short[GameState.missionCount];
        GameState.finishPositions = new short[GameState.missionCount];
        GameState.enemyCounts = new short[GameState.missionCount];
        GameState.enemyIds = new short[GameState.missionCount][];
        GameState.missionFlags = new boolean[GameState.missionCount];
        GameState.missionRewards = new int[GameState.missionCount];
        GameState.unlockCounts = new int[GameState.missionCount];
        GameState.unlockLists = new int[GameState.missionCount][];
        GameState.gaugeValues = new short[GameState.missionCount];
        GameState.gaugeMax = new short[GameState.missionCount];
        GameState.nodeCounts = new short[GameState.missionCount];
        GameState.routeNodeIds = new short[GameState.missionCount][];
        GameState.routeNodes = new short[GameState.missionCount][];
        GameState.eventMode = new byte[GameState.missionCount];
        GameState.eventCounts = new byte[GameState.missionCount];
        GameState.eventTypes = new byte[GameState.missionCount][];
        GameState.eventRoutes = new byte[GameState.missionCount][];
        GameState.eventPositions = new int[GameState.missionCount][];
        GameState.eventParams = new byte[GameState.missionCount][];
        GameState.eventLanes = new byte[GameState.missionCount][];
        GameState.eventDirs = new byte[GameState.missionCount][];
        GameState.eventFlags = new boolean[GameState.missionCount][];
        GameState.eventDelays = new int[GameState.missionCount][];
        GameState.eventValues = new int[GameState.missionCount][];
        GameState.eventTargets = new byte[GameState.missionCount][];
        GameState.missionCarModels = new short[GameState.missionCount];
        for (int i1 = 0; i1 < GameState.missionCount; i1++) {
          GameState.missionTitles[i1] = (short) Canvas3D.readShort();
          GameState.missionTextCounts[i1] = (short) Canvas3D.readByte();
          GameState.missionTexts[i1] = new short[GameState.missionTextCounts[i1]];
          for (int i2 = 0; i2 < GameState.missionTextCounts[i1]; i2++) {
            GameState.missionTexts[i1][i2] = (short) Canvas3D.readShort();
          }
          GameState.stageSounds[i1] = (short) Canvas3D.readShort();
          GameState.missionLabels[i1] = Canvas3D.readShort();
          GameState.missionCarModels[i1] = (short) Canvas3D.readByte();
          GameState.timerVisible[i1] = (short) Canvas3D.readShort();
          GameState.missionModes[i1] = (short) Canvas3D.readByte();
          GameState.missionDistrict[i1] = Canvas3D.readShort();
          GameState.gaugeMax[i1] = (short) Canvas3D.readShort();
          // nodeCounts is read twice per mission, first for routeNodeIds and then for routeNodes,
          // so it ends up holding the routeNodes count. Both arrays get one extra slot, filled
          // with the finish road and position further down, which makes the finish the last
          // checkpoint.
          GameState.nodeCounts[i1] = (short) Canvas3D.readByte();
          GameState.routeNodeIds[i1] = new short[GameState.nodeCounts[i1] + 1];
          for (int i2 = 0; i2 < GameState.nodeCounts[i1]; i2++) {
            GameState.routeNodeIds[i1][i2] = (short) Canvas3D.readByte();
          }
          GameState.nodeCounts[i1] = (short) Canvas3D.readByte();
          GameState.routeNodes[i1] = new short[GameState.nodeCounts[i1] + 1];
          for (int i2 = 0; i2 < GameState.nodeCounts[i1]; i2++) {
            GameState.routeNodes[i1][i2] = (short) Canvas3D.readByte();
          }
          GameState.missionBonus[i1] = Canvas3D.readByte();
          GameState.eventMode[i1] = (byte) Canvas3D.readByte();
          GameState.eventCounts[i1] = (byte) Canvas3D.readByte();
          // Each event array also gets one spare slot past eventCounts, left at its default.
          GameState.eventTypes[i1] = new byte[GameState.eventCounts[i1] + 1];
          GameState.eventRoutes[i1] = new byte[GameState.eventCounts[i1] + 1];
          GameState.eventPositions[i1] = new int[GameState.eventCounts[i1] + 1];
          GameState.eventParams[i1] = new byte[GameState.eventCounts[i1] + 1];
          GameState.eventLanes[i1] = new byte[GameState.eventCounts[i1] + 1];
          GameState.eventDirs[i1] = new byte[GameState.eventCounts[i1] + 1];
          GameState.eventFlags[i1] = new boolean[GameState.eventCounts[i1] + 1];
          GameState.eventDelays[i1] = new int[GameState.eventCounts[i1] + 1];
          GameState.eventValues[i1] = new int[GameState.eventCounts[i1] + 1];
          GameState.eventTargets[i1] = new byte[GameState.eventCounts[i1] + 1];
          for (int i2 = 0; i2 < GameState.eventCounts[i1]; i2++) {
            GameState.eventTypes[i1][i2] = (byte) Canvas3D.readByte();
          }
          for (int i2 = 0; i2 < GameState.eventCounts[i1]; i2++) {
            GameState.eventRoutes[i1][i2] = (byte) Canvas3D.readByte();
          }
          for (int i2 = 0; i2 < GameState.eventCounts[i1]; i2++) {
            GameState.eventPositions[i1][i2] = Canvas3D.readShort();
          }
          for (int i2 = 0; i2 < GameState.eventCounts[i1]; i2++) {
            GameState.eventParams[i1][i2] = (byte) Canvas3D.readByte();
          }
          for (int i2 = 0; i2 < GameState.eventCounts[i1]; i2++) {
            GameState.eventLanes[i1][i2] = (byte) Canvas3D.readByte();
          }
          for (int i2 = 0; i2 < GameState.eventCounts[i1]; i2++) {
            GameState.eventDirs[i1][i2] = (byte) Canvas3D.readByte();
          }
          for (int i2 = 0; i2 < GameState.eventCounts[i1]; i2++) {
            GameState.eventFlags[i1][i2] = Canvas3D.readByte() == 1;
          }
          for (int i2 = 0; i2 < GameState.eventCounts[i1]; i2++) {
            GameState.eventDelays[i1][i2] = Canvas3D.readShort();
          }
          for (int i2 = 0; i2 < GameState.eventCounts[i1]; i2++) {
            GameState.eventValues[i1][i2] = Canvas3D.readShort();
          }
          for (int i2 = 0; i2 < GameState.eventCounts[i1]; i2++) {
            GameState.eventTargets[i1][i2] = (byte) Canvas3D.readByte();
          }
          GameState.missionStartRoutes[i1] = (short) Canvas3D.readByte();
          GameState.missionStartPositions[i1] = (short) Canvas3D.readByte();
          GameState.missionStartDirs[i1] = (short) Canvas3D.readByte();
          GameState.missionRivalCounts[i1] = (short) Canvas3D.readByte();
          GameState.missionTraffic[i1] = (short) Canvas3D.readByte();
          GameState.missionWeather[i1] = (short) Canvas3D.readByte();
          GameState.finishRoutes[i1] = (short) Canvas3D.readByte();
          // The finish road and position go into the spare last slots, which drawTargetMarker and
          // drawMapScreen treat as the finish.
          GameState.routeNodeIds[i1][GameState.routeNodeIds[i1].length - 1] = GameState.finishRoutes[i1];
          GameState.finishPositions[i1] = (short) Canvas3D.readByte();
          GameState.routeNodes[i1][GameState.routeNodes[i1].length - 1] = GameState.finishPositions[i1];
          GameState.missionFlags[i1] = (Canvas3D.readByte() & 1) == 1;
          GameState.missionRewards[i1] = Canvas3D.readShort();
          GameState.unlockCounts[i1] = Canvas3D.readByte();
          GameState.unlockLists[i1] = new int[GameState.unlockCounts[i1]];
          for (int i3 = 0; i3 < GameState.unlockCounts[i1]; i3++) {
            GameState.unlockLists[i1][i3] = Canvas3D.readByte();
          }
          GameState.enemyCounts[i1] = (short) Canvas3D.readByte();
          GameState.enemyIds[i1] = new short[GameState.enemyCounts[i1]];
          for (int i3 = 0; i3 < GameState.enemyCounts[i1]; i3++) {
            GameState.enemyIds[i1][i3] = (short) Canvas3D.readByte();
          }
        }
        GameState.objectCount = Canvas3D.readByte();
        GameState.objectTypes = new short[GameState.objectCount];
        GameState.objectRoutes = new short[GameState.objectCount];
        GameState.objectPositions = new short[GameState.objectCount];
        GameState.objectLanes = new short[GameState.objectCount];
        GameState.objectDirs = new short[GameState.objectCount];
        GameState.objectPathCounts = new short[GameState.objectCount];
        GameState.objectTriggerCounts = new short[GameState.objectCount];
        GameState.objectModels = new short[GameState.objectCount];
        GameState.objectSpeeds = new short[GameState.objectCount];
        GameState.objectPaths = new short[GameState.objectCount][];
        GameState.objectTriggers = new short[GameState.objectCount][];
        GameState.objectBehaviors = new short[GameState.objectCount];
        GameState.objectStartTimes = new short[GameState.objectCount];
        GameState.objectEndTimes = new short[GameState.objectCount];
        GameState.objectGroups = new short[GameState.objectCount];
        GameState.objectHealth = new int[GameState.objectCount];
        GameState.objectValues = new int[GameState.objectCount];
        GameState.objectHostile = new boolean[GameState.objectCount];
        GameState.objectSprites = new short[GameState.objectCount];
        GameState.objectTargets = new short[GameState.objectCount];
        GameState.objectRewards = new short[GameState.objectCount];
        for (int i1 = 0; i1 < GameState.objectCount; i1++) {
          GameState.objectTypes[i1] = (short) Canvas3D.readByte();
          GameState.objectRoutes[i1] = (short) Canvas3D.readByte();
          GameState.objectPositions[i1] = (short) Canvas3D.readByte();
          GameState.objectLanes[i1] = (short) Canvas3D.readByte();
          GameState.objectDirs[i1] = (short) Canvas3D.readByte();
          GameState.objectModels[i1] = (short) Canvas3D.readByte();
          GameState.objectSpeeds[i1] = (short) Canvas3D.readByte();
          GameState.objectPathCounts[i1] = (short) Canvas3D.readByte();
          GameState.objectPaths[i1] = new short[GameState.objectPathCounts[i1]];
          for (int i2 = 0; i2 < GameState.objectPathCounts[i1]; i2++) {
            GameState.objectPaths[i1][i2] = (short) Canvas3D.readByte();
          }
          GameState.objectTriggerCounts[i1] = (short) Canvas3D.readByte();
          GameState.objectTriggers[i1] = new short[GameState.objectTriggerCounts[i1]];
          for (int i2 = 0; i2 < GameState.objectTriggerCounts[i1]; i2++) {
            GameState.objectTriggers[i1][i2] = (short) Canvas3D.readByte();
          }
          GameState.objectBehaviors[i1] = (short) Canvas3D.readByte();
          GameState.objectStartTimes[i1] = (short) Canvas3D.readShort();
          GameState.objectEndTimes[i1] = (short) Canvas3D.readShort();
          GameState.objectGroups[i1] = (short) Canvas3D.readByte();
          GameState.objectHealth[i1] = Canvas3D.readByte();
          GameState.objectValues[i1] = Canvas3D.readByte();
          GameState.objectHostile[i1] = Canvas3D.readByte() == 1;
          GameState.objectSprites[i1] = (short) Canvas3D.readByte();
          GameState.objectTargets[i1] = (short) Canvas3D.readByte();
          GameState.objectRewards[i1] = (short) Canvas3D.readByte();
        }
        GameState.scriptCount = Canvas3D.readByte();
        GameState.scriptTriggers = new short[GameState.scriptCount];
        GameState.scriptConditionCounts = new short[GameState.scriptCount];
        GameState.scriptActionCounts = new short[GameState.scriptCount];
        GameState.scriptSpawnCounts = new short[GameState.scriptCount];
        GameState.scriptTextCounts = new short[GameState.scriptCount];
        GameState.scriptEnableCounts = new int[GameState.scriptCount];
        GameState.scriptDisableCounts = new int[GameState.scriptCount];
        GameState.scriptConditions = new short[GameState.scriptCount][];
        GameState.scriptActions = new short[GameState.scriptCount][];
        GameState.scriptSpawns = new short[GameState.scriptCount][];
        GameState.scriptTexts = new short[GameState.scriptCount][];
        GameState.scriptEnables = new int[GameState.scriptCount][];
        GameState.scriptDisables = new int[GameState.scriptCount][];
        for (int i1 = 0; i1 < GameState.scriptCount; i1++) {
          GameState.scriptTriggers[i1] = (short) Canvas3D.readByte();
          // A trigger of 0 is stored as -1.
          if (GameState.scriptTriggers[i1] == 0) {
            GameState.scriptTriggers[i1] = -1;
          }
          GameState.scriptConditionCounts[i1] = (short) Canvas3D.readByte();
          GameState.scriptConditions[i1] = new short[GameState.scriptConditionCounts[i1]];
          for (int i2 = 0; i2 < GameState.scriptConditionCounts[i1]; i2++) {
            GameState.scriptConditions[i1][i2] = (short) Canvas3D.readByte();
          }
          GameState.scriptActionCounts[i1] = (short) Canvas3D.readByte();
          GameState.scriptActions[i1] = new short[GameState.scriptActionCounts[i1]];
          for (int i2 = 0; i2 < GameState.scriptActionCounts[i1]; i2++) {
            GameState.scriptActions[i1][i2] = (short) Canvas3D.readByte();
          }
          GameState.scriptSpawnCounts[i1] = (short) Canvas3D.readByte();
          GameState.scriptSpawns[i1] = new short[GameState.scriptSpawnCounts[i1]];
          for (int i2 = 0; i2 < GameState.scriptSpawnCounts[i1]; i2++) {
            GameState.scriptSpawns[i1][i2] = (short) Canvas3D.readByte();
          }
          GameState.scriptTextCounts[i1] = (short) Canvas3D.readByte();
          GameState.scriptTexts[i1] = new short[GameState.scriptTextCounts[i1]];
          for (int i2 = 0; i2 < GameState.scriptTextCounts[i1]; i2++) {
            GameState.scriptTexts[i1][i2] = (short) Canvas3D.readShort();
          }
          GameState.scriptEnableCounts[i1] = Canvas3D.readByte();
          GameState.scriptEnables[i1] = new int[GameState.scriptEnableCounts[i1]];
          for (int i2 = 0; i2 < GameState.scriptEnableCounts[i1]; i2++) {
            GameState.scriptEnables[i1][i2] = Canvas3D.readByte();
          }
          GameState.scriptDisableCounts[i1] = Canvas3D.readByte();
          GameState.scriptDisables[i1] = new int[GameState.scriptDisableCounts[i1]];
          for (int i2 = 0; i2 < GameState.scriptDisableCounts[i1]; i2++) {
            GameState.scriptDisables[i1][i2] = Canvas3D.readByte();
          }
        }
        GameState.rewardCount = (byte) Canvas3D.readByte();
        System.out.println("s_rewardCount = " + GameState.rewardCount);
        GameState.rewardTypes = new byte[GameState.rewardCount];
        GameState.rewardLevels = new byte[GameState.rewardCount];
        GameState.rewardValues = new int[GameState.rewardCount];
        for (int i1 = 0; i1 < GameState.rewardCount; i1++) {
          // low nibble is the type, high nibble the level
          byte packed = (byte) Canvas3D.readByte();
          // The byte is sign-extended before masking, but & 0xf0 and >> 4 still yield 0-15: 0x23
          // gives type 3, level 2.
          GameState.rewardTypes[i1] = (byte) (packed & 0xf);
          GameState.rewardLevels[i1] = (byte) ((packed & 0xf0) >> 4);
          GameState.rewardValues[i1] = Canvas3D.readShort();
        }
        Canvas3D.closePack();
        break;
      }
      case 8:
        GameState.requestedSpriteCount = 0;
        Canvas3D.refresh(false);
        break;
      case 9:
        GameState.requestSprite(3);
        GameState.requestSprite(4);
        break;
      case 10:
        GameState.requestSprite(13);
        GameState.requestSprite(14);
        GameState.requestSprite(15);
        break;
      case 11:
        GameState.requestSprite(GameState.carModelSlot);
        GameState.requestSprite(9);
        GameState.requestSprite(16);
        GameState.requestSprite(11);
        GameState.requestSprite(2);
        GameState.requestSprite(20);
        GameState.requestSprite(5);
        GameState.loadIndex = 0;
        Canvas3D.openPack("/4");
        break;
      case 54:
        GameState.spriteSlots[13].buildImages(0, 0, -1, -1);
        GameState.spriteSlots[13].releaseBuffers();
        break;
      // Shared sprite references come from slots 13, 14, 15, 16, the car model slot, 3 and 4. The
      // default-branch loads finish before step 50, so these slots are filled by now.
      case 50:
        GameState.softKeySprite = GameState.spriteSlots[13];
        Car.sprites = GameState.spriteSlots[14];
        Car.hudSprite = GameState.spriteSlots[15];
        Car.bodySprite = GameState.spriteSlots[GameState.carModelSlot];
        GameState.menuSprites = GameState.spriteSlots[16];
        Car.wheelSprite = GameState.spriteSlots[3];
        Car.shadowSprite = GameState.spriteSlots[4];
        break;
      // Builds images for the slots kept for the race and releases their raw buffers; slot 9 also
      // becomes the smoke sprite.
      case 53:
        GameState.scaledFrameCount = 0;
        GameState.spriteSlots[GameState.carModelSlot].buildImages(0, 0, -1, -1);
        GameState.spriteSlots[GameState.carModelSlot].releaseBuffers();
        GameState.spriteSlots[9].buildImages(0, 0, -1, -1);
        GameState.spriteSlots[9].releaseBuffers();
        GameState.spriteSlots[16].buildImages(0, 0, -1, -1);
        GameState.spriteSlots[16].releaseBuffers();
        GameState.spriteSlots[3].buildImages(0, 0, -1, -1);
        GameState.spriteSlots[3].releaseBuffers();
        GameState.spriteSlots[4].buildImages(0, 0, -1, -1);
        GameState.spriteSlots[4].releaseBuffers();
        GameState.spriteSlots[14].buildImages(0, 0, -1, -1);
        GameState.spriteSlots[14].releaseBuffers();
        GameState.spriteSlots[15].buildImages(0, 0, -1, -1);
        GameState.spriteSlots[15].releaseBuffers();
        Car.smokeSprite = GameState.spriteSlots[9];
        break;
      case 51:
        GameState.frameImages = new Image[19 + GameState.extraFrameCount + GameState.scaledFrameCount][];
        GameState.frameData = new byte[19 + GameState.extraFrameCount + GameState.scaledFrameCount][];
        break;
      // Scaled frame sets are built from slots 2, 5, 11 and 20, and those sprites are released
      // right after. Frame set 8 shares the arrays of set 9.
      case 52:
        ActorAi.buildScaledFrames(4, 2, 4, -1, -1, 3);
        ActorAi.buildScaledFrames(0, 2, 0, -1, -1, 3);
        ActorAi.buildScaledFrames(1, 2, 1, -1, -1, 3);
        ActorAi.buildScaledFrames(2, 2, 2, -1, -1, 3);
        ActorAi.buildScaledFrames(3, 2, 3, -1, -1, 3);
        ActorAi.buildScaledFrames(5, 5, 0, -1, -1, 3);
        ActorAi.buildScaledFrames(6, 5, 1, -1, -1, 3);
        ActorAi.buildScaledFrames(7, 5, 2, -1, -1, 3);
        ActorAi.buildScaledFrames(9, 5, 4, -1, -1, 3);
        GameState.frameData[8] = GameState.frameData[9];
        GameState.frameImages[8] = GameState.frameImages[9];
        ActorAi.buildScaledFrames(15, 11, 0, -1, -1, 3);
        ActorAi.buildScaledFrames(16, 11, 1, -1, -1, 3);
        ActorAi.buildScaledFrames(17, 11, 2, -1, -1, 3);
        ActorAi.buildScaledFrames(18, 20, 0, -1, -1, 3);
        releaseSprite(2);
        releaseSprite(20);
        releaseSprite(11);
        releaseSprite(5);
        System.gc();
        break;
      case 55:
        Canvas3D.refresh(true);
        break;
      case 56:
        GameState.spriteRequested = null;
        initTable();
        break;
      case 63:
        return true;
      // Steps 57 and 58 read imageTable, which step 60 sets to null, so they must run first.
      case 57:
        Canvas3D.openPack("/3");
        GameState.skyImage = Canvas3D.getImage(GameState.imageTable[1]);
        GameState.tileImages = new Image[1][49];
        GameState.loadIndex = 0;
        break;
      case 58:
        GameState.backdropImages = new Image[1];
        GameState.backdropImages[GameState.loadIndex] = Canvas3D.getImage(GameState.imageTable[2 + GameState.loadIndex]);
        GameState.loadIndex = 0;
        break;
      case 59:
        System.gc();
        Canvas3D.closePack();
        break;
      case 61:
        // Stores each built tile's width in tileUnit steps; missing tiles keep 0.
        GameState.tileWidths = new short[49];
        for (int i = 0; i < 49; i++) {
          if (GameState.tileImages[0][i] != null) {
            GameState.tileWidths[i] = (short) (GameState.tileImages[0][i].getWidth() / GameState.tileUnit);
          }
        }
        System.gc();
        break;
      case 62:
        break;
      case 60:
        // pixelBuffer exists only for the buildTiles call.
        GameState.pixelBuffer = new int[1024];
        Canvas3D.buildTiles(0);
        GameState.imageTable = null;
        GameState.pixelBuffer = null;
        break;
      case 0:
        break;
      // Runs for every unlisted step, 12 to 49, and each call loads the next requested slot from
      // pack "/4". These 38 steps cover all 21 slots. Once the scan passes slot 20, the pack is
      // closed and requestedSpriteCount reset, so the remaining steps do nothing.
      default:
        if (GameState.requestedSpriteCount > 0) {
          for (; GameState.loadIndex < 21 && !GameState.spriteRequested[GameState.loadIndex]; ) {
            GameState.loadIndex++;
          }
          if (GameState.loadIndex >= 21) {
            GameState.loadIndex = 0;
            GameState.requestedSpriteCount = 0;
            Canvas3D.closePack();
            break;
          }
          GameState.loadSprite(GameState.loadIndex, false);
          System.gc();
          GameState.loadIndex++;
          break;
        }
        break;
    }
    GameState.loadStep++;
    return false;
  }

  /**
   * Drops all level data, actors and sprites and ends with a collection. Nested arrays are emptied
   * only after a null check, so the loops also run when the level was only partly loaded. Sprite
   * slot 18 is kept, as in releaseAllSprites.
   */
  static final void unloadLevel() throws Exception {
    GameState.imageTable = null;
    Canvas3D.freeImageBank(0);
    Canvas3D.freeDataBank(GameState.tileBankId);
    GameState.groupTitles = null;
    GameState.groupTexts = null;
    GameState.groupTextCounts = null;
    GameState.groupAreas = null;
    GameState.groupProgress = null;
    GameState.groupStartRoutes = null;
    GameState.groupStartLanes = null;
    GameState.groupStartDirs = null;
    GameState.groupCarModels = null;
    GameState.groupTraffic = null;
    GameState.groupTimes = null;
    GameState.groupMusic = null;
    GameState.stageCounts = null;
    GameState.missionIds = null;
    GameState.groupRewardCounts = null;
    GameState.groupRewards = null;
    GameState.stageCount3 = null;
    GameState.groupExtras = null;
    GameState.bonusSpec = null;
    GameState.endCutscenes = null;
    GameState.groupMoneyGoals = null;
    GameState.groupRespectGoals = null;
    GameState.missionTitles = null;
    GameState.missionTexts = null;
    GameState.missionTextCounts = null;
    GameState.stageSounds = null;
    GameState.missionLabels = null;
    GameState.timerVisible = null;
    GameState.missionModes = null;
    GameState.missionBonus = null;
    GameState.missionDistrict = null;
    GameState.missionStartRoutes = null;
    GameState.missionStartPositions = null;
    GameState.missionStartDirs = null;
    GameState.missionRivalCounts = null;
    GameState.missionTraffic = null;
    GameState.missionWeather = null;
    GameState.finishRoutes = null;
    GameState.finishPositions = null;
    GameState.enemyCounts = null;
    GameState.enemyIds = null;
    GameState.missionRewards = null;
    GameState.unlockCounts = null;
    GameState.unlockLists = null;
    GameState.objectTypes = null;
    GameState.objectRoutes = null;
    GameState.objectPositions = null;
    GameState.objectLanes = null;
    GameState.objectDirs = null;
    GameState.objectModels = null;
    GameState.objectSpeeds = null;
    GameState.objectBehaviors = null;
    GameState.objectSprites = null;
    GameState.objectGroups = null;
    GameState.objectHealth = null;
    GameState.objectValues = null;
    GameState.objectHostile = null;
    GameState.objectStartTimes = null;
    GameState.objectEndTimes = null;
    GameState.objectTargets = null;
    GameState.objectRewards = null;
    GameState.rewardTypes = null;
    GameState.rewardLevels = null;
    GameState.rewardValues = null;
    GameState.laneOffsets = null;
    GameState.laneLeft = null;
    GameState.laneRight = null;
    GameState.laneDepth = null;
    GameState.laneSpeeds = null;
    GameState.laneSpawnTimes = null;
    GameState.laneTargets = null;
    GameState.stripX = null;
    GameState.laneFlags = null;
    GameState.stripY = null;
    GameState.stripWidth = null;
    GameState.laneCarCounts = null;
    GameState.oncomingCarCounts = null;
    if (GameState.laneCars != null) {
      for (int i = 0; i < GameState.laneCars.length; i++) {
        GameState.laneCars[i] = null;
      }
      GameState.laneCars = null;
    }
    if (GameState.oncomingCars != null) {
      for (int i = 0; i < GameState.oncomingCars.length; i++) {
        GameState.oncomingCars[i] = null;
      }
      GameState.oncomingCars = null;
    }
    GameState.stripScaleX = null;
    GameState.stripScaleY = null;
    GameState.stripColors = null;
    GameState.skyImage = null;
    GameState.segmentCurves = null;
    GameState.segmentHills = null;
    GameState.segmentWidths = null;
    GameState.roadsideX = null;
    GameState.roadsideY = null;
    GameState.roadsideTypes = null;
    GameState.propIds = null;
    GameState.propData = null;
    GameState.tileWidths = null;
    if (GameState.sceneryLeft != null) {
      for (int i = 0; i < GameState.sceneryLeft.length; i++) {
        GameState.sceneryLeft[i] = null;
      }
      GameState.sceneryLeft = null;
    }
    if (GameState.sceneryRight != null) {
      for (int i = 0; i < GameState.sceneryRight.length; i++) {
        GameState.sceneryRight[i] = null;
      }
      GameState.sceneryRight = null;
    }
    GameState.sceneryTypes = null;
    GameState.billboardX = null;
    GameState.billboardImages = null;
    GameState.decalPositions = null;
    GameState.decalTypes = null;
    if (GameState.tileImages != null) {
      for (int i = 0; i < GameState.tileImages.length; i++) {
        if (GameState.tileImages[i] != null) {
          for (int j = 0; j < GameState.tileImages[i].length; j++) {
            GameState.tileImages[i][j] = null;
          }
        }
        GameState.tileImages[i] = null;
      }
      GameState.tileImages = null;
    }
    GameState.horizonColors = null;
    GameState.skylineY = null;
    GameState.skylineX = null;
    Car.sprites = null;
    Car.hudSprite = null;
    Car.bodySprite = null;
    Car.wheelSprite = null;
    Car.shadowSprite = null;
    GameState.softKeySprite = null;
    GameState.menuSprites = null;
    // Each actor is handed to ActorAi.releaseActor before its reference is dropped.
    if (GameState.player != null) {
      ActorAi.releaseActor(GameState.player);
      GameState.player = null;
    }
    if (GameState.extraCars != null) {
      for (int i = 0; i < 2; i++) {
        if (GameState.extraCars[i] != null) {
          ActorAi.releaseActor(GameState.extraCars[i]);
          GameState.extraCars[i] = null;
        }
      }
    }
    GameState.extraCars = null;
    if (GameState.ghostCar != null) {
      ActorAi.releaseActor(GameState.ghostCar);
      GameState.ghostCar = null;
    }
    if (GameState.dotMarkers != null) {
      for (int i = 0; i < GameState.dotMarkers.length; i++) {
        if (GameState.dotMarkers[i] != null) {
          ActorAi.releaseActor(GameState.dotMarkers[i]);
          GameState.dotMarkers[i] = null;
        }
      }
      GameState.dotMarkers = null;
    }
    if (GameState.enemies != null) {
      for (int i = 0; i < 3; i++) {
        if (GameState.enemies[i] != null) {
          ActorAi.releaseActor(GameState.enemies[i]);
          GameState.enemies[i] = null;
        }
      }
      GameState.enemies = null;
    }
    if (GameState.trafficCars != null) {
      for (int i = 0; i < GameState.trafficCars.length; i++) {
        if (GameState.trafficCars[i] != null) {
          ActorAi.releaseActor(GameState.trafficCars[i]);
          GameState.trafficCars[i] = null;
        }
      }
      GameState.trafficCars = null;
    }
    if (Car.trackTable != null) {
      for (int i = 0; i < Car.trackTable.length; i++) {
        Car.trackTable[i] = null;
      }
      Car.trackTable = null;
    }
    if (GameState.frameData != null) {
      for (int i = 0; i < GameState.frameData.length; i++) {
        GameState.frameData[i] = null;
      }
      GameState.frameData = null;
    }
    if (GameState.frameImages != null) {
      for (int i = 0; i < GameState.frameImages.length; i++) {
        GameState.frameImages[i] = null;
      }
      GameState.frameImages = null;
    }
    if (GameState.framePalettes != null) {
      for (int i = 0; i < GameState.framePalettes.length; i++) {
        GameState.framePalettes[i] = null;
      }
      GameState.framePalettes = null;
    }
    if (GameState.framePixels != null) {
      for (int i = 0; i < GameState.framePixels.length; i++) {
        GameState.framePixels[i] = null;
      }
      GameState.framePixels = null;
    }
    if (GameState.scaledPalettes != null) {
      for (int i = 0; i < GameState.scaledPalettes.length; i++) {
        GameState.scaledPalettes[i] = null;
      }
      GameState.scaledPalettes = null;
    }
    if (GameState.scaledPixels != null) {
      for (int i = 0; i < GameState.scaledPixels.length; i++) {
        GameState.scaledPixels[i] = null;
      }
      GameState.scaledPixels = null;
    }
    if (GameState.frameMasks != null) {
      for (int i = 0; i < GameState.frameMasks.length; i++) {
        GameState.frameMasks[i] = null;
      }
      GameState.frameMasks = null;
    }
    Canvas3D.clearCache();
    for (int i = 0; i < 21; i++) {
      if (i != 18) {
        releaseSprite(i);
      }
    }
    GameState.roadColors = null;
    Car.laneTable = null;
    GameState.mapImage = null;
    Car.smokeSprite = null;
    GameState.laneWidths = null;
    GameState.neighbors = null;
    GameState.nodeTurnsLeft = null;
    GameState.nodeTurnsRight = null;
    GameState.laneMarks = null;
    GameState.routeNodes = null;
    GameState.routeNodeIds = null;
    System.gc();
  }

  /**
   * Fills rows 0 and 2 of the 3 × 7 stat table; row 1 keeps Java's default zeros.
   */
  private static void initTable() {
    GameState.statTable = new int[3][7];

    GameState.statTable[0][0] = 0;
    GameState.statTable[0][1] = 0;
    GameState.statTable[0][2] = 2;
    GameState.statTable[0][3] = 4;
    GameState.statTable[0][4] = 20;
    GameState.statTable[0][5] = 99;
    GameState.statTable[0][6] = 59;
    GameState.statTable[2][0] = 0;
    GameState.statTable[2][1] = 0;
    GameState.statTable[2][2] = 8;
    GameState.statTable[2][3] = 3;
    GameState.statTable[2][4] = 0;
    GameState.statTable[2][5] = 0;
    GameState.statTable[2][6] = 0;
  }

  /**
   * Draws a route as 3 × 3 dots on every second path point of entries 1 to len - 2, the roads;
   * entries 0 and len - 1 hold directions. For GameState.route, the first road is cut to start at
   * the player and the last to end at the target. routeBuf is drawn in full in another colour.
   */
  static final void drawRoute(int[] path, int len, int x, int y) {
    // In mode 4 the main route is hidden while the player is inside the mission district.
    if (GameState.gameMode == 4 && path == GameState.route &&
        GameState.routeDistricts[GameState.player.trackId] == GameState.missionDistrict[GameState.missionIndex]) {
      return;
    }
    if (len > 0) {
      if (path == GameState.route) {
        GameState.graphics.setColor(16722014);
      } else {
        GameState.graphics.setColor(889856);
      }
      int startIdx = 0;
      int endTrim = 0;
      if (path == GameState.route) {
        // The player's index is mirrored by facing against the first road's pathDir, as in
        // updateSpritePosition.
        startIdx = getLaneIndex(GameState.player.trackId, GameState.curRouteIdx, GameState.player.trackPos);
        if (GameState.player.facing != GameState.pathDir[path[1]]) {
          startIdx = GameState.pathLen[path[1]] - startIdx;
        }
        if (startIdx < 0) {
          startIdx = 0;
        }
        int targetIdx = getLaneIndex(GameState.targetRoute, GameState.curRouteIdx, GameState.targetLane);
        // endTrim is the part of the target road beyond the target index, in the road's traced
        // order. With pathLen 30 and target index 10 it is 20, so the dots stop at point 10. For
        // roads traced in 0 or 3 it becomes 30 - 20 = 10, and the dots stop at 20.
        endTrim = GameState.pathLen[path[len - 2]] - targetIdx;
        if (GameState.pathDir[GameState.targetRoute] == 3 ||
            GameState.pathDir[GameState.targetRoute] == 0) {
          endTrim = GameState.pathLen[GameState.targetRoute] - endTrim;
        }
      }
      for (int v4c = 1; v4c < len - 1; v4c++) {
        int from = 0;
        int to = GameState.pathLen[path[v4c]];
        if (path == GameState.route) {
          if (v4c == 1) {
            from = 0 + startIdx;
            // When the route leaves the first road against its traced direction, the range becomes
            // startIdx down to 0 and is swapped below, so points 0 to startIdx are drawn. A
            // one-road route skips this.
            if (path[0] != GameState.pathDir[path[1]] && len - 2 != 1) {
              to = 0;
            }
          }
          if (v4c == len - 2) {
            to -= endTrim;
            // Likewise, a last road entered against its traced direction is drawn from pathLen -
            // endTrim to its end.
            if (path[len - 1] != GameState.pathDir[path[len - 2]] && len - 2 != 1) {
              from = GameState.pathLen[path[v4c]];
            }
          }
        }
        // Reversed ranges are swapped so the loop always counts up.
        if (from > to) {
          int swap = from;
          from = to;
          to = swap;
        }
        for (int i1a = 0 + from; i1a < to; i1a += 2) {
          // An index at or past the stored points draws the node tile whose number equals the road
          // entry. It is skipped when that number is not below maxNodes, the length of tileX.
          if (i1a >= GameState.pathLen[path[v4c]]) {
            if (GameState.maxNodes <= path[v4c]) {
              continue;
            }
            GameState.graphics.fillRect(x + GameState.tileX[path[v4c]] - 1,
                y + GameState.tileY[path[v4c]] - 1, 3, 3);
          } else {
            GameState.graphics.fillRect(x + GameState.pathX[path[v4c]][i1a] - 1,
                y + GameState.pathY[path[v4c]][i1a] - 1, 3, 3);
          }
        }
      }
    }
  }

  /**
   * Draws one map actor at its grid position plus (5, 4). Kind 3 is a heading triangle under frame
   * 8, kind 2 a 2 × 2 dot, and kind 1 an icon only when active in state 85 (frame 9 in mode 1,
   * else 10).
   */
  static final void drawSprite(Car spr) {
    int offsetY = 4;
    int offsetX = 5;
    if (spr.kind == 3) {
      // Facing turns into a sin-table angle a quarter turn apart: facing 0 gives 1536, wrapped to
      // -512; 1 gives 0, 2 gives 512 and 3 gives 1024.
      int angle = (spr.facing + 3) % 4 * 512;
      if (angle > 1024) {
        angle = -1024 + (angle - 1024);
      }
      int color;
      // The player arrow cycles three colours, one per frameCount step.
      if (GameState.frameCount % 3 == 1) {
        color = 16271440;
      } else if (GameState.frameCount % 3 == 2) {
        color = 4223224;
      } else {
        color = 16777215;
      }
      drawHeadingTriangle(offsetX + spr.gridX, offsetY + spr.gridY, -1, angle, Car.spriteFrame, color);
      Car.sprites
          .drawFrame(GameState.graphics, 8, (offsetX + spr.gridX), (offsetY + spr.gridY), 0);
    } else if (spr.kind == 2) {
      GameState.graphics.setColor(1048560);
      GameState.graphics.fillRect(offsetX + spr.gridX - 1, offsetY + spr.gridY
          - 1, 2, 2);
    } else {
      if (spr.kind != 1 || spr == null || !spr.active || GameState.state != 85) {
        return;
      }
      if (GameState.gameMode == 1) {
        Car.sprites
            .drawFrame(GameState.graphics, 9, (offsetX + spr.gridX), (offsetY + spr.gridY), 0);
      } else {
        Car.sprites
            .drawFrame(GameState.graphics, 10, (offsetX + spr.gridX), (offsetY + spr.gridY), 0);
      }
    }
  }

  /**
   * Routes the player to the target twice: forward from the current road into GameState.route, and
   * backward through the road's other end into a local array. It then keeps one result and sets
   * the turn hint. Nothing happens while targetRoute is 255 or negative.
   */
  static final void computeRoute() {
    if (GameState.targetRoute != 255 && GameState.targetRoute >= 0) {
      int[] route2 = new int[40];
      GameState.hintMask = 0;
      boolean forwardFound = findRoute(GameState.player.trackId,
          GameState.player.trackPos, GameState.player.facing, GameState.targetRoute,
          GameState.targetLane, -1, GameState.route);
      // The forward result is copied out of the shared counters before the second search
      // overwrites them.
      GameState.routeSize = GameState.routePos;
      int dist1 = GameState.routeDist;
      GameState.routeOffset = GameState.routeCostAcc;
      // find the neighbour at the other end of the current road to try the opposite direction
      int idx = 0;
      int neigh1;
      short rawNeighbor;
      // Scans the node at the end selected by player.reversed for the slot that points back to the
      // player's road. The loop stops one past that slot, so idx - 1 is its direction: a match in
      // slot 2 leaves idx 3 and dir1 2. Without a match, dir1 is the opposite of facing and the
      // last slot's raw value is used.
      do {
        rawNeighbor = (short) (neigh1 = GameState.neighbors[(GameState.player.reversed ?
            GameState.sideTableB : GameState.sideTableA)[GameState.player.trackId]][idx]);
        if (neigh1 > 128) {
          neigh1 = 254 - neigh1;
        }
      } while (++idx < 4 && neigh1 != GameState.player.trackId);
      int dir1 = (neigh1 == GameState.player.trackId ? idx - 1 : (GameState.player.facing + 2) % 4);
      // rawNeighbor is passed in its raw form, so findRoute maps values above 128 with 254 - value
      // and turns the direction by two itself.
      boolean reverseFound = findRoute(rawNeighbor, GameState.player.trackPos,
          dir1, GameState.targetRoute, GameState.targetLane, -1,
          route2);
      int size2 = GameState.routePos;
      int dist2;
      // Turning round costs 11 extra except in mode 7. With forward 40 and backward 35, 35 + 11 =
      // 46 keeps the forward route.
      if (GameState.gameMode == 7) {
        dist2 = GameState.routeDist;
      } else {
        dist2 = GameState.routeDist + 11;
      }
      if (!forwardFound || (reverseFound && dist2 < dist1)) {
        GameState.route = route2;
        GameState.routeSize = size2;
        GameState.routeOffset = GameState.routeCostAcc;
        GameState.routeReversed = true;
        GameState.pendingTurn = false;
        GameState.hintMask = 0;
      } else {
        GameState.routeReversed = false;
      }
      // With no route at all, routeSize is 0, which drawRoute treats as nothing to draw.
      if (!forwardFound && !reverseFound) {
        GameState.routeSize = 0;
        return;
      }
      // Directions relative to the player: centre is facing plus steerSpeed modulo 4, left is one
      // step back and right one step forward. The + 4 keeps a steerSpeed of -1 from going
      // negative. route[2], the first road after the current one, picks hintMask 1, 2 or 4; sound
      // 51, 53 or 52 plays only when pendingTurn is set, which is then cleared.
      int center = (GameState.player.facing + GameState.player.steerSpeed + 4) % 4;
      int left = center == 0 ? 3 : center - 1;
      int right = (center + 1) % 4;
      int sound;
      if (GameState.neighbors[GameState.curRouteIdx][left] == GameState.route[2]) {
        GameState.hintMask = 1;
        if (!GameState.pendingTurn) {
          return;
        }
        sound = 51;
      } else if (GameState.neighbors[GameState.curRouteIdx][center] == GameState.route[2]) {
        GameState.hintMask = 2;
        if (!GameState.pendingTurn) {
          return;
        }
        sound = 53;
      } else {
        if (GameState.neighbors[GameState.curRouteIdx][right] != GameState.route[2]) {
          return;
        }
        GameState.hintMask = 4;
        if (!GameState.pendingTurn) {
          return;
        }
        sound = 52;
      }
      GameState.showMessage(sound, false);
      GameState.pendingTurn = false;
    }
  }

  /**
   * Shows rising lap-bonus text "+N " followed by text 80, moving 2 pixels per call, while the
   * mission has a positive bonus. lapPopupTimer counts the time shown, and text lookup exceptions
   * are ignored.
   */
  static void drawLapBonus() {
    if (GameState.missionBonus[GameState.missionIndex] > 0) {
      GameState.lapPopupY -= 2;
      try {
        byte[] text = GameState.concat(("+" +
            GameState.missionBonus[GameState.missionIndex] +
            " ").getBytes(),
            Canvas3D.getText(80));
        GameState.drawText(text, 0, GameState.lapPopupX, GameState.lapPopupY, 20);
      } catch (Exception exception) {
      }
      GameState.lapPopupTimer += GameState.frameDelta;
    }
  }

  /**
   * Frame 8 is placed at an x equal to its own width.
   */
  private static void drawBottomButton() {
    int buttonWidth = GameState.softKeySprite.getFrameWidth(8, 0);
    GameState.softKeySprite.drawFrame(GameState.graphics, 8, buttonWidth, 206, 0);
  }

  /**
   * Labels 55-58 draw bright boxes numbered 1-4. Labels from 59 draw dimmed boxes numbered label -
   * 58, so 61 gives a dimmed 3. A single 1 is moved right by one pixel.
   */
  static void drawNumberBox(int label, int x, int y) {
    boolean dimmed = false;
    int number;
    if (label - 55 > 3) {
      dimmed = true;
      number = label - 55 - 3;
    } else {
      number = label - 55 + 1;
    }
    GameState.graphics.setColor(0);
    GameState.graphics.drawRect(x, y, 9, 9);
    if (dimmed) {
      GameState.graphics.setColor(100, 100, 100);
    } else {
      GameState.graphics.setColor(255, 0, 0);
    }
    GameState.graphics.fillRect(x + 1, y + 1, 8, 8);
    if (number == 1) {
      x++;
    }
    GameState.drawText((number + "").getBytes(), 1, x + 2, y + 2, 0);
  }

  /**
   * Draws a 49-pixel bar for hp 0-100 in up to three bands from the left: the redWidth band up to
   * 12, the yellowWidth band up to 24 more, and the greenWidth band for the rest. hp 100 gives 12,
   * 24 and 13; hp 50 gives 12 and 12; hp 10 gives max(2, 4) = 4.
   */
  private static void drawHealthBar(int hp) {
    int labelWidth = 0;
    // A mission label is drawn right-aligned at x 122 and the clip is widened left by its width +
    // 10. barX subtracts labelWidth and each fill adds it back, so the bar itself stays at x
    // 124-174.
    if (GameState.missionLabels[GameState.missionIndex] > 0) {
      Canvas3D.setFont(GameState.titleColorIndex);
      byte[] labelText = Canvas3D.getText(GameState.missionLabels[GameState.missionIndex]);
      labelWidth = GameState.lineWidth(labelText, 1, 0) + 10;
      GameState.setClip((122 - labelWidth), 43, 54 + labelWidth, 9);
      GameState.drawText(labelText, 1, 122, 45, 24);
      Canvas3D.setFont(1);
    } else {
      GameState.setClip(122, 43, 54, 9);
    }
    int barX = 122 - labelWidth + 2;
    GameState.graphics.setColor(0);
    GameState.graphics.fillRect(barX + 1 + labelWidth, 45, 49, 5);
    GameState.graphics.setColor(16777215);
    GameState.graphics.drawRect(barX + labelWidth, 45, 50, 5);
    int redWidth;
    int yellowWidth;
    int greenWidth;
    if (hp > 75) {
      redWidth = 12;
      yellowWidth = 24;
      greenWidth = hp * 49 / 100 - 24 - 12;
    } else if (hp > 25) {
      redWidth = 12;
      yellowWidth = hp * 49 / 100 - 12;
      greenWidth = 0;
    } else {
      redWidth = Math.max(2, hp * 49 / 100);
      greenWidth = 0;
      yellowWidth = 0;
    }
    if (greenWidth > 0) {
      GameState.graphics.setColor(56576);
      GameState.graphics.fillRect(barX + redWidth + yellowWidth + 1 + labelWidth, 46, greenWidth, 4);
      GameState.graphics.setColor(11202048);
      // A 2-pixel divider starts each upper band.
      GameState.graphics.fillRect(barX + redWidth + yellowWidth + labelWidth, 46, 2, 4);
    }
    if (yellowWidth > 0) {
      GameState.graphics.setColor(15658496);
      GameState.graphics.fillRect(barX + redWidth + 1 + labelWidth, 46, yellowWidth - 1, 4);
      GameState.graphics.setColor(15636736);
      GameState.graphics.fillRect(barX + redWidth + labelWidth, 46, 2, 4);
    }
    if (redWidth > 0) {
      GameState.graphics.setColor(15597568);
      GameState.graphics.fillRect(barX + 1 + labelWidth, 46, redWidth, 4);
    }
  }

  /**
   * Two-tone frame for the tutorial highlights. innerColor draws the four edges from x to x + w
   * and y to y + h without their corner pixels, plus one pixel inside each corner. outerColor
   * draws a ring one pixel outside, a ring one pixel inside and the four corner pixels. A drawLine
   * with equal endpoints plots a single pixel.
   */
  private static void drawOutlinedRect(int x, int y, int w, int h, int innerColor, int outerColor) {
    GameState.graphics.setColor(innerColor);
    GameState.graphics.drawLine(x + 1, y + 1, x + 1, y + 1);
    GameState.graphics.drawLine(x + w - 1, y + 1, (x + w) - 1, y + 1);
    GameState.graphics.drawLine(x + 1, y + h - 1, x + 1, (y + h) - 1);
    GameState.graphics.drawLine(x + w - 1,
        y + h - 1, (x + w) - 1, (y + h) - 1);
    GameState.graphics.drawLine(x + 1, y, (x + w) - 1, y);
    GameState.graphics.drawLine(x + 1, y + h, (x + w) - 1, y + h);
    GameState.graphics.drawLine(x, y + 1, x, (y + h) - 1);
    GameState.graphics.drawLine((x + w), y + 1, (x + w), (y + h) - 1);
    GameState.graphics.setColor(outerColor);
    GameState.graphics.drawLine(x + 1, y - 1, (x + w) - 1, y - 1);
    GameState.graphics.drawLine(x + 1, y + h + 1, (x + w) - 1, y + h + 1);
    GameState.graphics.drawLine(x - 1, y + 1, x - 1, (y + h) - 1);
    GameState.graphics.drawLine((x + w) + 1,
        y + 1, (x + w) + 1, (y + h) - 1);
    GameState.graphics.drawLine(x + 2, y + 1, (x + w) - 2, y + 1);
    GameState.graphics.drawLine(x + 2, (y + h) - 1, (x + w) - 2, (y + h) - 1);
    GameState.graphics.drawLine(x + 1, y + 2, x + 1, (y + h) - 2);
    GameState.graphics.drawLine((x + w) - 1, y + 2, (x + w) - 1, (y + h) - 2);
    GameState.graphics.drawLine(x, y, x, y);
    GameState.graphics.drawLine(x + w, y, x + w, y);
    GameState.graphics.drawLine(x, y + h, x, y + h);
    GameState.graphics.drawLine(x + w, y + h, x + w, y + h);
  }

  /**
   * Fills the 49-pixel bar with the used share of the gauge, (gaugeMax - value) × 100 / gaugeMax,
   * capped at 100. gaugeMax 200 and value 150 give 25 percent, 12 pixels.
   */
  private static void drawDamageBar() {
    int percent;
    if (GameState.gaugeMax[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]] == 0) {
      percent = 0;
    } else {
      percent = (GameState.gaugeMax[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]] -
          GameState.gaugeValues[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]]) * 100 /
          GameState.gaugeMax[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]];
    }
    percent = percent > 100 ? 100 : percent;
    GameState.setClip(74, 33, 126, 40);
    GameState.graphics.setColor(0);
    GameState.graphics.drawLine(75, 33, 123, 33);
    GameState.graphics.drawLine(75, 38, 123, 38);
    GameState.graphics.drawLine(74, 34, 74, 37);
    GameState.graphics.drawLine(124, 34, 124, 37);
    GameState.graphics.setColor(3947580);
    GameState.graphics.fillRect(75, 34, 49, 4);
    GameState.graphics.setColor(51560);
    GameState.graphics.fillRect(75, 34, 49 * percent / 100, 4);
  }

  /**
   * Bar centred on x 99: 50 percent draws a centre tick and no fill. Values above 50 fill to the
   * right by 49 × (p - 50) / 100 and values below 50 to the left, so 70 fills 9 pixels right and
   * 30 fills 9 left.
   */
  private static void drawBalanceBar() {
    int percent;
    if (GameState.gaugeMax[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]] == 0) {
      percent = 0;
    } else {
      percent = (GameState.gaugeMax[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]] -
          GameState.gaugeValues[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]]) * 100 /
          GameState.gaugeMax[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]];
    }
    percent = percent > 100 ? 100 : percent;

    GameState.setClip(74, 32, 128, 42);
    GameState.graphics.setColor(3947580);
    GameState.graphics.fillRect(75, 34, 49, 4);
    GameState.graphics.setColor(0);
    GameState.graphics.drawLine(75, 33, 123, 33);
    GameState.graphics.drawLine(75, 38, 123, 38);
    GameState.graphics.drawLine(74, 34, 74, 37);
    GameState.graphics.drawLine(124, 34, 124, 37);
    if (percent == 50) {
      GameState.graphics.drawLine(99, 33, 99, 37);
    }
    // 41-59 use one fixed colour. 11-40 and 60-89 subtract 8704 per full 10 points of distance
    // from 50 (75 subtracts 2 × 8704), and 10 or less or 90 or more use a third colour.
    if (percent > 40 && percent < 60) {
      GameState.graphics.setColor(15658496);
    } else if (percent > 10 && percent < 90) {
      int high;
      int low;
      if (percent <= 50) {
        high = 50;
        low = percent;
      } else {
        high = percent;
        low = 50;
      }
      // shifts from yellow toward red the further the bar is from the middle
      GameState.graphics.setColor(16763904 - (high - low) / 10 * 8704);
    } else {
      GameState.graphics.setColor(15597568);
    }
    if (percent > 50) {
      GameState.graphics.fillRect(99, 34, 49 * (percent - 50) / 100, 4);
    } else if (percent < 50) {
      GameState.graphics.fillRect(99 - 49 * (50 - percent) / 100, 34, 49 * (50 - percent) / 100, 4);
    }
    Car.sprites.drawFrame(GameState.graphics, 65, 128, 37, 0);
  }

  /**
   * Share of time left, gaugeMax in seconds against timerValue in ms: gaugeMax 60 and timerValue 15000
   * give 100×45000/60000 = 75. Capped at 100, and 0 when gaugeMax is 0.
   */
  private static void drawProgressMeter() {
    int percent = GameState.gaugeMax[GameState.missionIndex] == 0 ? 0 : 100 *
        (GameState.gaugeMax[GameState.missionIndex] * 1000 - (int) GameState.timerValue) /
        (GameState.gaugeMax[GameState.missionIndex] * 1000);
    if (percent > 100) percent = 100;
    GameState.setClip(0, 32, 128, 42);
    GameState.graphics.setColor(3947580);
    GameState.graphics.fillRect(75, 34, 49, 4);
    GameState.graphics.setColor(0);
    GameState.graphics.drawLine(75, 33, 123, 33);
    GameState.graphics.drawLine(75, 38, 123, 38);
    GameState.graphics.drawLine(74, 34, 74, 37);
    GameState.graphics.drawLine(124, 34, 124, 37);
    GameState.graphics.setColor(1327359);
    GameState.graphics.fillRect(75, 34, 49 * percent / 100, 4);
    Car.sprites.drawFrame(GameState.graphics, 70, 65, 36, 0);
  }

  private static void drawPayBar() {
    // Route cost as a share of the mission's gaugeValues entry, capped at 100: cost 60 against 240
    // gives 25 percent, 12 pixels.
    int percent = 100 * getRouteCost(GameState.player) / GameState.gaugeValues[GameState.missionIndex];
    if (percent > 100) percent = 100;
    GameState.setClip(0, 32, 128, 42);
    GameState.graphics.setColor(3947580);
    GameState.graphics.fillRect(75, 34, 49, 4);
    GameState.graphics.setColor(0);
    GameState.graphics.drawLine(75, 33, 123, 33);
    GameState.graphics.drawLine(75, 38, 123, 38);
    GameState.graphics.drawLine(74, 34, 74, 37);
    GameState.graphics.drawLine(124, 34, 124, 37);
    GameState.graphics.setColor(16765210);
    GameState.graphics.fillRect(75, 34, 49 * percent / 100, 4);
  }

  /**
   * Text 89 centred at 88,46, with arrow frame 77 drawn at y 51.
   */
  static void drawTitleBar() {
    GameState.drawTextWithArrows(89, 0, 88, 46, 17, GameState.graphics, Car.sprites, 77, 51);
  }

  static void drawBottomPanel() {
    // Uses the same later-stage test as drawFrame's cash display. State 85 uses y 56; state 72
    // uses 56 for the first 500 of screenTimer, then 42 for later stages and 80 otherwise, as
    // other states do.
    boolean laterStage = (GameState.areaIndex == 0 && (GameState.stageGroup > 1 ||
        GameState.stageGroup == 1 && GameState.stageIndex >= 3) || GameState.areaIndex > 0) && !GameState.isBonus;
    int y = GameState.state == 85 ? 56
        : GameState.state == 72
        ? GameState.screenTimer < 500 ? 56 : laterStage ? 42 : 80
        : laterStage ? 42 : 80;
    GameState.drawTextWithArrows(250, 0, 88, y, 17, GameState.graphics, Car.sprites, 77, y + 5);
  }

  /**
   * Intro screen: black bands at the top (0-69) and the bottom (from 144), each edged by a
   * two-line border, with title text 101 and texts 102 and 103 wrapped at 156 pixels.
   */
  private static void drawBackground(Graphics graphics) {
    graphics.setClip(0, 0, 176, 70);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 176, 70);
    graphics.setClip(0, 144, 176, 64);
    graphics.setColor(0);
    graphics.fillRect(0, 144, 176, 64);
    graphics.setClip(0, 0, 176, 206);
    graphics.setColor(-85727);
    graphics.fillRect(0, 66, 176, 2);
    graphics.setColor(-6656727);
    graphics.fillRect(0, 68, 176, 1);
    graphics.setColor(-85727);
    graphics.fillRect(0, 145, 176, 2);
    graphics.setColor(-6656727);
    graphics.fillRect(0, 147, 176, 1);
    graphics.setColor(-85727);
    GameState.drawTextId(101, 0, 88, 3, 17);
    GameState.drawTextBlock(GameState.wrapText(Canvas3D.getText(102), 1, 156), 1, 10, 18, 20);
    GameState.drawTextBlock(GameState.wrapText(Canvas3D.getText(103), 1, 156), 1, 10, 157, 20);
  }

  /**
   * Stage intro page. With flag set it only draws GameState's background. Otherwise itemIndex is
   * the global group number, the groups of earlier areas plus stageGroup: with groupsPerArea 3 and
   * 4, area 1 group 2 gives 5. Group 0 outside bonus play shows the intro screen instead.
   */
  static void drawMenu(boolean flag) {
    int itemIndex = 0;
    GameState.introShown = false;
    if (!flag) {
      for (int i11 = 0; i11 < GameState.areaIndex; i11++) {
        itemIndex += GameState.groupsPerArea[i11];
      }
      if ((itemIndex += GameState.stageGroup) == 0 && !GameState.isBonus) {
        GameState.introShown = true;
        drawBackground(GameState.graphics);
        return;
      }
    }
    GameState.setClip(0, 0, 176, 206);
    if (flag) {
      GameState.drawBackground(true);
      return;
    }
    GameState.drawScreenFrame(GameState.graphics, true);

    // One row per group: title text, body text, a -1 column, a picture frame of sprite slot 19 or
    // -1, and a last value this method does not read.
    short[][] entries = {
        {124, 125, -1, 1, -1}, {134, 135, -1, -1, -1}, {106, 107, -1, -1, -1}, {110, 111, -1, -1, -1},
        {126, 127, -1, 0, -1}, {142, 143, -1, -1, 3}, {140, 141, -1, -1, 1}, {114, 115, -1, -1, -1},
        {136, 137, -1, -1, -1}, {116, 117, -1, -1, -1}, {128, 129, -1, 2, -1}, {144, 145, -1, -1, 2},
        {108, 109, -1, -1, -1}, {112, 113, -1, -1, -1}, {130, 131, -1, -1, -1}, {138, 139, -1, -1, -1},
        {146, 147, -1, -1, 0}, {118, 119, -1, -1, -1}, {120, 121, -1, -1, -1}, {148, 149, -1, 2, -1},
        {122, 123, -1, -1, -1}, {132, 133, -1, 2, -1}
    };
    int textY = 15;
    if (GameState.isBonus) {
      // In bonus play the row whose column 3 matches getBonusType is used; setting row ends the
      // loop at the first match.
      for (int row = 0; row < entries.length; row++) {
        if (GameState.bonusIndex == entries[row][3]) {
          itemIndex = row;
          row = entries.length;
        }
      }
    }

    // The picture sprite is loaded from pack "/4" on demand, drawn at 88,75 and released at once,
    // moving the body text 70 pixels down. Load failures are ignored and only the text is drawn.
    // Quick races and indexes past the table use the generic texts 104 and 105.
    if (!GameState.quickRace && itemIndex < entries.length) {
      try {
        if (GameState.spriteSlots[19] == null && entries[itemIndex][3] != -1) {
          Canvas3D.openPack("/4");
          GameState.loadSprite(19, true);
          Canvas3D.closePack();
        }
        if (entries[itemIndex][3] != -1 && GameState.spriteSlots[19] != null) {
          GameState.spriteSlots[19].drawFrame(GameState.graphics, entries[itemIndex][3], 88, 75,
              0);
          textY = textY + 70;
          releaseSprite(19);
          System.gc();
        }
      } catch (Exception exception) {
      }
      GameState.drawTextId(entries[itemIndex][0], 0, 88, 16, 17);
      GameState.drawTextBlock(GameState.wrapText(Canvas3D.getText(entries[itemIndex][1]), 1, 168), 1, 4, textY + 30, 20);
      return;
    }
    GameState.drawTextId(104, 0, 10, 16, 20);
    GameState.drawTextBlock(GameState.wrapText(Canvas3D.getText(105), 1, 168), 1, 4, 103, 6);
  }

  /**
   * A full bar (1 of 1) centred at x 88, y 184.
   */
  static void drawHudDefault() {
    int centerX = 88;
    int centerY = (193 - 8) - 1;
    drawRowHighlightBar(centerX, centerY, 1, 1);
  }

  /**
   * Shows rem of tot as a bar of up to 50 pixels starting 25 left of cx: rem 1 of 4 gives 100 / 4
   * / 2 = 12 pixels. rem 0 or less draws nothing.
   */
  static final void drawRowHighlightBar(int cx, int cy, int rem, int tot) {
    int barX = cx - 25;
    int barY = cy - 1;
    if (rem > 0) {
      GameState.graphics.setColor(16736532);
      GameState.graphics.drawRect(barX - 2, barY - 2, 51 + 2, 5);
      GameState.graphics.setColor(0);
      ActorAi.fillClipRect(barX - 1, barY - 1, 51, 3);
      GameState.graphics.setColor(16736532);
      ActorAi.fillClipRect(barX, barY, rem * 100 / tot / 2, 2);
    }
  }

  /**
   * Vertical menu at x 12 with rows 12 pixels apart from y 92. The first call resets the cursor
   * and draws the background. stateFrame 0 paints every row and draws the dialog frame once
   * frameDelta is below 4096, then advances; stateFrame 1 repaints only the previous and current
   * rows.
   */
  static void drawListItems(int[] items) {
    if (GameState.firstEntry) {
      GameState.setCursor(0, (0 + GameState.menuCursor[GameState.menuDepth] * 12));
      GameState.firstEntry = false;
      GameState.stateFrame = 0;
      GameState.setClip(0, 0, 176, 206);
      GameState.drawBackground(false);
    }
    if (GameState.stateFrame == 0) {
      if (GameState.frameDelta < 4096) {
        GameState.setClip(0, 0, 176, 206);
        GameState.drawDialogFrame(true, true);
        GameState.stateFrame += 1;
      }
      GameState.fonts[0].palette = 0;
      for (int i = 0; i < items.length; ++i) {
        GameState.fonts[0].palette = 0;
        GameState.drawTextId(items[i], 0, 12, (92 + i * 12), 6);
      }
      GameState.menuChanged[GameState.menuDepth] = true;
    }
    if (GameState.stateFrame == 1) {
      // The row the cursor left is cleared and redrawn before the cursor moves, so no cursor
      // remains on it. The change flag is read at depth 1.
      if (GameState.menuChanged[1]) {
        GameState.clearRow(GameState.cursorY);
        GameState.drawTextId(items[GameState.menuPrevCursor], 0, 12, (92 + GameState.menuPrevCursor * 12), 6);
      }
      GameState.moveCursor(12, (92 + GameState.menuCursor[GameState.menuDepth] * 12));
      GameState.drawCursor(GameState.cursorX, GameState.cursorY, true, 0);
      GameState.drawTextId(items[GameState.menuCursor[GameState.menuDepth]], 0, 12,
          (92 + GameState.menuCursor[GameState.menuDepth] * 12), 6);
    }
    GameState.menuChanged[GameState.menuDepth] = false;
  }


  /**
   * Sets camera start values for a new run from the player's road position and speed.
   */
  static void initNavigation(int mapY) {
    GameState.cameraDistance = 95;
    GameState.cameraHeight = 380;
    GameState.cameraLift = mapY;
    GameState.cameraShake = 0;
    GameState.cameraSegment = GameState.player.trackPos;
    GameState.cameraOffset = GameState.player.steerBias - 520;
    GameState.cameraSpeed = GameState.player.speed;
    GameState.cameraSide = 0;
    GameState.cameraYaw = 0;
    GameState.cameraHeading = 0;
    GameState.cameraTurn = 0;
    // Facing 0 gives 512, 1 gives 0, 2 gives -512 and 3 gives -1024.
    GameState.cameraBaseAngle = 512 + GameState.player.facing * -512;
    GameState.curveSum = 0;
    GameState.hillSum = 0;
    // Curve and hill totals are summed over segments behind the player, at most trackLength - 1 of
    // them.
    int n = GameState.trackLength[GameState.player.trackId] - 1 < GameState.player.trackPos
        ? GameState.trackLength[GameState.player.trackId] - 1
        : GameState.player.trackPos;
    for (int i1 = 0; i1 < n; ++i1) {
      GameState.curveSum += GameState.segmentCurves[GameState.segmentStart[GameState.player.trackId] + i1];
      GameState.hillSum += GameState.segmentHills[GameState.segmentStart[GameState.player.trackId] + i1];
    }
    // cameraOffset is steerBias - 520, and a negative result borrows one segment: steerBias 300
    // gives -220, stored as 804 on segment trackPos - 1.
    if (GameState.cameraOffset < 0) {
      GameState.cameraOffset += 1024;
      --GameState.cameraSegment;
    }
    GameState.transitionHeight = -1;
    GameState.bestShown = false;
    GameState.bestChecked = false;
  }

  /**
   * Places camera and eye for one frame from the player's road position. cameraYaw is the turn
   * minus the summed curves, and cameraHeading adds the road angle to the base angle. The eye sits
   * 520 + cameraBack behind the player, rotated into the quadrant of the heading so that side and
   * depth map onto world axes.
   */
  static void updateCameraPosition() {
    GameState.cameraYaw = GameState.cameraTurn - GameState.curveSum;
    GameState.cameraHeading = GameState.cameraBaseAngle - GameState.curveSum + GameState.roadAngle;
    // bestStart records the player's position in 1024ths of a road unit once, on the first frame
    // where bestShown holds and airState is 1 or less.
    if (GameState.bestShown && GameState.player.airState <= 1 && GameState.bestStart == -1) {
      GameState.bestStart = (GameState.player.trackPos << 10) + GameState.player.steerBias;
    }
    GameState.viewCos = Canvas3D.sin[512 - (GameState.roadAngle + GameState.cameraBaseAngle - GameState.viewAngle) & 0x7ff];
    GameState.viewSin = Canvas3D.sin[GameState.roadAngle + GameState.cameraBaseAngle - GameState.viewAngle & 0x7ff];
    int side = GameState.player.speed + GameState.cameraSide;
    // Place along the road measured from its end plus half the lane width, so it is negative while
    // on the road. With trackPos 10, trackLength 60 and lane width 8: (10 - 60 - 4)×1024 +
    // steerBias.
    int depth = (GameState.player.trackPos - GameState.trackLength[GameState.player.trackId] -
        (GameState.laneWidths[GameState.curRouteIdx] >> 1)) * 1024 + GameState.player.steerBias;
    GameState.cameraAngle = Canvas3D.wrapAngle(GameState.cameraHeading);
    // When reversed with the automatic camera, side and depth are negated and the offset is added
    // the other way.
    if (GameState.player.reversed && GameState.cameraMode < 0) {
      GameState.cameraX = -side - ((520 + GameState.cameraBack) * Canvas3D.sin[512 - GameState.cameraYaw & 0x7ff] >> 12);
      GameState.cameraZ = -depth + ((520 + GameState.cameraBack) * Canvas3D.sin[GameState.cameraYaw & 0x7ff] >> 12);
    } else {
      GameState.cameraX = side + ((520 + GameState.cameraBack) * Canvas3D.sin[512 - GameState.cameraYaw & 0x7ff] >> 12);
      GameState.cameraZ = depth - ((520 + GameState.cameraBack) * Canvas3D.sin[GameState.cameraYaw & 0x7ff] >> 12);
    }
    if (GameState.cameraMode >= 0) {
      if (GameState.cameraQuadrant == 1) {
        GameState.eyeX = side + ((520 + GameState.cameraBack) * Canvas3D.sin[512 - GameState.cameraHeading & 0x7ff] >> 12);
        GameState.eyeZ = depth - ((520 + GameState.cameraBack) * Canvas3D.sin[GameState.cameraHeading & 0x7ff] >> 12);
      } else if (GameState.cameraQuadrant == 0) {
        if (GameState.freeCamera) {
          GameState.eyeX = side - ((520 + GameState.cameraBack) * Canvas3D.sin[512 - -GameState.cameraYaw & 0x7ff] >> 12);
          GameState.eyeZ = depth - ((520 + GameState.cameraBack) * Canvas3D.sin[-GameState.cameraYaw & 0x7ff] >> 12);
        } else {
          GameState.eyeX = -depth + ((520 + GameState.cameraBack) * Canvas3D.sin[512 - GameState.cameraHeading & 0x7ff] >> 12);
          GameState.eyeZ = side - ((520 + GameState.cameraBack) * Canvas3D.sin[GameState.cameraHeading & 0x7ff] >> 12);
        }
      } else if (GameState.cameraQuadrant == 2) {
        if (GameState.freeCamera) {
          GameState.eyeX = side + ((520 + GameState.cameraBack) * Canvas3D.sin[512 - GameState.cameraYaw & 0x7ff] >> 12);
          GameState.eyeZ = depth - ((520 + GameState.cameraBack) * Canvas3D.sin[GameState.cameraYaw & 0x7ff] >> 12);
        } else {
          GameState.eyeX = depth + ((520 + GameState.cameraBack) * Canvas3D.sin[512 - GameState.cameraHeading & 0x7ff] >> 12);
          GameState.eyeZ = -side - ((520 + GameState.cameraBack) * Canvas3D.sin[GameState.cameraHeading & 0x7ff] >> 12);
        }
      } else if (GameState.cameraQuadrant == 3) {
        if (GameState.freeCamera) {
          GameState.eyeX = side - ((520 + GameState.cameraBack) * Canvas3D.sin[512 - GameState.cameraHeading & 0x7ff] >> 12);
          GameState.eyeZ = depth + ((520 + GameState.cameraBack) * Canvas3D.sin[GameState.cameraHeading & 0x7ff] >> 12);
        } else {
          GameState.eyeX = -side + ((520 + GameState.cameraBack) * Canvas3D.sin[512 - GameState.cameraHeading & 0x7ff] >> 12);
          GameState.eyeZ = -depth - ((520 + GameState.cameraBack) * Canvas3D.sin[GameState.cameraHeading & 0x7ff] >> 12);
        }
      }
    } else {
      // pick the quadrant the camera heading falls into
      if (GameState.cameraAngle >= -256 && GameState.cameraAngle < 256) {
        GameState.cameraQuadrant = 1;
        GameState.eyeX = side + ((520 + GameState.cameraBack) * Canvas3D.sin[512 - GameState.cameraHeading & 0x7ff] >> 12);
        GameState.eyeZ = depth - ((520 + GameState.cameraBack) * Canvas3D.sin[GameState.cameraHeading & 0x7ff] >> 12);
      } else if (GameState.cameraAngle >= 256 && GameState.cameraAngle < 768) {
        GameState.cameraQuadrant = 0;
        GameState.eyeX = -depth + ((520 + GameState.cameraBack) * Canvas3D.sin[512 - GameState.cameraHeading & 0x7ff] >> 12);
        GameState.eyeZ = side - ((520 + GameState.cameraBack) * Canvas3D.sin[GameState.cameraHeading & 0x7ff] >> 12);
      } else if (GameState.cameraAngle >= -768 && GameState.cameraAngle < -256) {
        GameState.cameraQuadrant = 2;
        GameState.eyeX = depth + ((520 + GameState.cameraBack) * Canvas3D.sin[512 - GameState.cameraHeading & 0x7ff] >> 12);
        GameState.eyeZ = -side - ((520 + GameState.cameraBack) * Canvas3D.sin[GameState.cameraHeading & 0x7ff] >> 12);
      } else if ((GameState.cameraAngle > -1280 && GameState.cameraAngle <= -768) ||
          (GameState.cameraAngle > 768 && GameState.cameraAngle <= 1280)) {
        GameState.cameraQuadrant = 3;
        GameState.eyeX = -side + ((520 + GameState.cameraBack) * Canvas3D.sin[512 - GameState.cameraHeading & 0x7ff] >> 12);
        GameState.eyeZ = -depth - ((520 + GameState.cameraBack) * Canvas3D.sin[GameState.cameraHeading & 0x7ff] >> 12);
      }
    }
    // Only the automatic camera updates axisSwapped, which is true for quadrants 1 and 3.
    if (GameState.cameraMode < 0) {
      GameState.axisSwapped = GameState.cameraQuadrant == 1 || GameState.cameraQuadrant == 3;
    }
    // The free camera rotates depth and side by cameraYaw into view coordinates, sets viewY from
    // height, lift and bob, and returns.
    if (GameState.cameraMode >= 0 && GameState.freeCamera) {
      GameState.viewX = depth * Canvas3D.sin[512 - GameState.cameraYaw & 0x7ff] + side * Canvas3D.sin[GameState.cameraYaw & 0x7ff] >> 12;
      GameState.viewZ = (depth * Canvas3D.sin[GameState.cameraYaw & 0x7ff] - side * Canvas3D.sin[512 - GameState.cameraYaw & 0x7ff] >> 12)
          - (520 + GameState.cameraBack);
      GameState.viewY = GameState.cameraHeight + GameState.cameraLift + GameState.cameraBob;
      return;
    }
    int forward;
    // While the player is still on the road, the view uses depth projected with the road angle for
    // the current quadrant, plus side. Past the road end, or with a fixed camera mode, depth and
    // side are rotated by cameraYaw as for the free camera.
    if (GameState.player.trackPos < GameState.trackLength[GameState.player.trackId] && GameState.cameraMode < 0) {
      if (GameState.cameraQuadrant == 0) {
        GameState.viewX = (depth * -Canvas3D.sin[GameState.roadAngle + GameState.cameraBaseAngle - GameState.viewAngle & 0x7ff] >> 12) + side;
        forward = depth;
      } else if (GameState.cameraQuadrant == 1) {
        GameState.viewX = (depth * Canvas3D.sin[512 - (GameState.roadAngle + GameState.cameraBaseAngle - GameState.viewAngle) & 0x7ff] >> 12) + side;
        forward = depth;
      } else if (GameState.cameraQuadrant == 2) {
        GameState.viewX = (depth * Canvas3D.sin[GameState.roadAngle + GameState.cameraBaseAngle - GameState.viewAngle & 0x7ff] >> 12) + side;
        forward = depth;
      } else {
        if (GameState.cameraQuadrant != 3) {
          // A quadrant outside 0-3 leaves viewX and viewZ unchanged.
          return;
        }
        GameState.viewX = (depth * -Canvas3D.sin[512 - (GameState.roadAngle + GameState.cameraBaseAngle - GameState.viewAngle) & 0x7ff] >> 12) + side;
        forward = depth;
      }
    } else {
      GameState.viewX = depth * Canvas3D.sin[512 - GameState.cameraYaw & 0x7ff] + side * Canvas3D.sin[GameState.cameraYaw & 0x7ff] >> 12;
      forward = depth * Canvas3D.sin[GameState.cameraYaw & 0x7ff] - side * Canvas3D.sin[512 - GameState.cameraYaw & 0x7ff] >> 12;
    }
    GameState.viewZ = forward - (520 + GameState.cameraBack);
  }

  /**
   * Called by SpriteSheet.showPages after the last hint page. The stage hint timer restarts, so
   * the hint is not repeated as soon as play resumes.
   */
  static void endHints() {
    GameState.lastHintTime = GameState.totalTime;
  }
}
