import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Track map tracing, route finding, HUD drawing and level load steps.

final class Track2 {

    // ── Loading ─────────────────────────────────────────────────

    private static void loadTrackData() {
        // Loads the stage's track and title images, copies the track image into Game.mapPixels and
        // traces every road line reachable from the first start pixel. The per-track arrays get
        // their final sizes here and are filled by the recursion. The pixel buffer and the visited
        // and seeded flags exist only while this method runs. Any exception thrown inside is
        // caught here, so the arrays may be left partly filled.
        try {
            // Both images come from the same resource, so it stays open across both loadImage
            // calls and is closed before the pixel work starts.
            Resources.openResource("/3");

            // Column 2 of the chapter's stageImageIds row is the image traced below. Column 1 is
            // kept in Game.titleImage, and drawHud plots the traced cell coordinates on top of it
            // at the image's own offset.
            Image trackImg = Resources.loadImage(Game.stageImageIds[Game.chapter][2]);
            Game.titleImage = Resources.loadImage(Game.stageImageIds[Game.chapter][1]);

            Resources.closeResource();

            // The width is the row stride of the pixel array: traceBoundary reads pixel (x, y) at
            // y * mapWidth + x.
            Game.mapWidth = trackImg.getWidth();
            Game.mapHeight = trackImg.getHeight();
            Game.mapPixels = new int[Game.mapWidth * Game.mapHeight];
            // getRGB fills the array row by row with one ARGB int per pixel. It uses mapWidth as
            // the scan length, so no padding is left between rows.
            trackImg.getRGB(Game.mapPixels, 0, Game.mapWidth, 0, 0, Game.mapWidth, Game.mapHeight);

            // Cell arrays (startX, startY, seeded) are sized by cellCount and indexed by cell
            // number. Track arrays (pathX, pathY, pathLength, visited, pathDir) are sized by
            // trackCount and indexed by track number. pathLength starts at zero for every track
            // because traceBoundary increments it as it walks.
            Game.startX = new short[Game.cellCount];
            Game.startY = new short[Game.cellCount];
            // The inner path arrays stay null until traceBoundary reaches an end pixel for that
            // track, so a track that is never traced keeps null entries here.
            Game.pathX = new byte[Game.trackCount][];
            Game.pathY = new byte[Game.trackCount][];
            Game.pathLength = new byte[Game.trackCount];
            Game.visited = new byte[Game.trackCount];
            Game.seeded = new byte[Game.cellCount];
            Game.pathDir = new byte[Game.trackCount];

            // floodFillTile adds one to mappedCount for each cell it seeds, so after the loop it
            // holds the number of distinct cells reached.
            Game.mappedCount = 0;
            // the first pixel without red or green marks the start cell
            for (int firstCell = 0; firstCell < Game.mapPixels.length; firstCell++) {
                // 16776960 is 0xFFFF00. The index splits into coordinates by the map width: index
                // 250 on a 100-pixel-wide map gives x = 50, y = 2.
                if ((Game.mapPixels[firstCell] & 16776960) == 0) {
                    // That pixel becomes the start point of cell 0, and every other cell is
                    // reached through the recursion. A cell with no traced link back to cell 0 is
                    // never seeded.
                    floodFillTile(0, firstCell % Game.mapWidth, firstCell / Game.mapWidth);
                    break;
                }
            }
            // The pixel buffer and the flags are released once tracing ends. floodFillTile and
            // traceBoundary can't run again until this method runs again.
            Game.mapPixels = null;
            Game.visited = null;
            Game.seeded = null;
        } catch (Exception e) {
            e.toString();
        }
    }

    // ── Drawing utilities ───────────────────────────────────────

    private static void fillRotatedTriangle(int cx, int cy, int length,
                                                 int angle, int width, int color) {
        // Builds a triangle from the sine table. Indices are masked with 2047, values are scaled
        // by 4096 (hence >> 12), and index 512 - a gives the cosine of a. The apex lies length
        // units from (cx, cy) along -angle, and the two base corners lie width units further back
        // with a sideways spread of width - 3 each way. At angle 0 with length -1 and width 6, the
        // apex is (cx - 1, cy) and the base corners are (cx - 7, cy + 3) and (cx - 7, cy - 3).
        int fwdX1 = length * Resources.sinTable[(512 - (-angle)) & 2047] >> 12;
        int fwdY1 = length * Resources.sinTable[(-angle) & 2047] >> 12;
        int perpX = -width * Resources.sinTable[(512 - (-angle)) & 2047]
                + -(width - 3) * Resources.sinTable[(-angle) & 2047] >> 12;
        int perpY = -width * Resources.sinTable[(-angle) & 2047]
                - -(width - 3) * Resources.sinTable[(512 - (-angle)) & 2047] >> 12;
        int perpX2 = -width * Resources.sinTable[(512 - (-angle)) & 2047]
                + (width - 3) * Resources.sinTable[(-angle) & 2047] >> 12;
        int perpY2 = -width * Resources.sinTable[(-angle) & 2047]
                - (width - 3) * Resources.sinTable[(512 - (-angle)) & 2047] >> 12;
        // Drawn with the current Graphics. drawCarMarker, the only caller in this class, draws a
        // sprite frame over the same point afterwards.
        Game.graphics.setColor(color);
        Game.graphics.fillTriangle(cx + fwdX1, cy + fwdY1, cx + fwdX1 + perpX,
                cy + fwdY1 + perpY, cx + fwdX1 + perpX2, cy + fwdY1 + perpY2);
    }

    // ── Physics / Position ──────────────────────────────────────

    static final int computeOffset(int trackIdx, int segmentIdx, int position) {
        // Maps a position along track trackIdx to an index into that track's cell list. The
        // position is first moved forward by half of segLength[segmentIdx] minus one. It is then
        // scaled by (pathLength + 1) / (trackLength + segLength) in 12-bit fixed point and clamped
        // to pathLength. With pathLength 20, trackLength 30, segLength 10 and position 10:
        // traveled = 14, scale = 86016 / 40 = 2150, and 2150 * 14 >> 12 = 7. The result can equal
        // pathLength, one past the last cell, which the callers treat as out of range.
        int traveled;
        // A position far enough before the track start gives a negative value, which maps to cell
        // 0 instead of a negative index.
        if ((traveled = position + (Game.segLength[segmentIdx] >> 1) - 1) < 0) {
            return 0;
        } else {
            int offset;
            // The ratio is formed first in 12-bit fixed point, then applied by a multiply and a
            // 12-bit shift, so integer division doesn't drop the fraction of a cell per position.
            if ((offset = (Game.pathLength[trackIdx] + 1 << 12)
                    / (Game.trackLength[trackIdx] + Game.segLength[segmentIdx])
                    * traveled >> 12) > Game.pathLength[trackIdx]) {
                return Game.pathLength[trackIdx];
            } else {
                return offset;
            }
        }
    }

    /**
     * Sets a car's minimap screen position from its track, node and position. The cell comes from
     * computeOffset and is mirrored when the car's direction differs from the track's tracing
     * direction. A cell outside the list falls back to the start point of the car's node.
     * drawCarMarker adds 5 and 4 to the result, so a car on path cell (x, y) lands at 21 - viewX +
     * x, 20 - viewY + y, the same spot drawRowMarker uses for a probe cell.
     */
    static final void updateSpritePosition(Car entity) {
        int cellOffset = Track2.computeOffset(entity.track,
                entity.node, entity.position);
        // A car driving against the direction in which the track was traced counts cells from the
        // other end. The mirror matches the one used for the player arrow.
        if (entity.direction != Game.pathDir[entity.track]) {
            // With pathLength 20, cell 7 counted from the other end becomes 13. Cell 0 becomes 20,
            // which the range check below sends to the node's start point.
            cellOffset = Game.pathLength[entity.track] - cellOffset;
        }
        short pathX = 0;
        short pathY = 0;
        // Catches the pathLength result of computeOffset, any mirrored index past the list, and a
        // negative index.
        if (cellOffset < 0 || cellOffset > Game.pathLength[entity.track] - 1) {
            pathX = Game.startX[entity.node];
            pathY = Game.startY[entity.node];
        } else {
            pathX = Game.pathX[entity.track][cellOffset];
            pathY = Game.pathY[entity.track][cellOffset];
        }
        // pathX and pathY are pixel coordinates of the track image, and subtracting the view
        // origin moves them into minimap space around the reference point 16.
        entity.screenX = 16 - Game.viewX + pathX;
        entity.screenY = 16 - Game.viewY + pathY;
    }

    /**
     * Looks up the minimap cell for a position on track trackIdx and stores its coordinates in
     * Game.probeX and Game.probeY. Callers read those fields right after calling, since the next
     * call overwrites them. segIdx is a track position that goes to computeOffset as its position
     * argument, with Game.currentTrack choosing the segLength entry. An out-of-range track index
     * returns without touching probeX and probeY, so the caller sees the previous call's cell.
     */
    private static void updateCellOffset(int trackIdx, int segIdx) {
        if (trackIdx < 0 || trackIdx >= Game.trackCount) {
            return;
        } else {
            int cellOffset = Track2.computeOffset(
                    trackIdx, Game.currentTrack, segIdx);
            // Tracks traced from direction 0 or 3 store their cells in the opposite order to the
            // other two, so the index is mirrored. As in updateSpritePosition, no +1 is added.
            if (Game.pathDir[trackIdx] == 3
                    || Game.pathDir[trackIdx] == 0) {
                cellOffset = Game.pathLength[trackIdx] - cellOffset;
            }
            short pathX = 0;
            short pathY = 0;
            // An out-of-list cell falls back to the start point stored for cell Game.currentTrack.
            if (cellOffset < 0 || cellOffset > Game.pathLength[trackIdx] - 1) {
                pathX = Game.startX[Game.currentTrack];
                pathY = Game.startY[Game.currentTrack];
            } else {
                pathX = Game.pathX[trackIdx][cellOffset];
                pathY = Game.pathY[trackIdx][cellOffset];
            }
            Game.probeX = pathX;
            Game.probeY = pathY;
        }
    }

    /**
     * Draws sprite frame spriteIdx at a track position on the round minimap, whose center is (21,
     * 20). Inside the square from (12, 11) to (30, 29) the frame is drawn on the cell itself.
     * Outside it, a positive edgeFrame is drawn on a 16-pixel circle around the center in the
     * cell's direction, and zero or less draws nothing.
     */
    static final void drawRowMarker(int trackIdx, int segIdx,
                                          int spriteIdx, int edgeFrame) {
        int xPos = 0;
        int yPos = 0;
        // Fills Game.probeX and Game.probeY, which the next two lines read.
        Track2.updateCellOffset(trackIdx, segIdx);
        xPos = 21 - Game.viewX + Game.probeX;
        yPos = 20 - Game.viewY + Game.probeY;
        if (xPos >= 12 && yPos >= 11 && xPos <= 30 && yPos <= 29) {
            Car.uiSprite.drawFrame(Game.graphics, spriteIdx, xPos, yPos, 0);
        } else {
            if (edgeFrame <= 0) {
                return;
            } else {
                // off the minimap: point at it from the edge of the circle
                int angle = Resources.getAngle(Game.probeX - Game.viewX,
                        Game.probeY - Game.viewY);
                // The angle from getAngle is scaled by 8 and turned back a quarter of the
                // 2048-step table. A value above 1024 is then moved down by a full turn, so 1100
                // becomes -948.
                if ((angle = (angle << 3) - 512) > 1024) {
                    angle = -1024 + (angle - 1024);
                }
                // dx is minus the cosine and dy the sine, both times 16, so the edge frame sits 16
                // pixels from (21, 20) in the probe's direction.
                int dx = -(16 * Resources.sinTable[(512 - angle) & 2047] >> 12);
                int dy = 16 * Resources.sinTable[angle & 2047] >> 12;
                Car.uiSprite.drawFrame(Game.graphics, edgeFrame, 21 + dx, 20 + dy, 0);
            }
        }
    }

    /**
     * Draws the mission target marker for a track position on the minimap. Inside the square from
     * (8, 7) to (34, 33) it goes on the cell itself. Otherwise it goes on the 16-pixel circle
     * around (21, 20) in the cell's direction, using the same angle steps as drawRowMarker. Unlike
     * drawRowMarker it draws a marker in both cases.
     */
    static final void drawTargetMarker(int trackIdx, int segIdx,
                                             int frameIdx) {
        int xPos = 0;
        int yPos = 0;
        Track2.updateCellOffset(trackIdx, segIdx);
        xPos = 21 - Game.viewX + Game.probeX;
        yPos = 20 - Game.viewY + Game.probeY;
        Game.graphics.setColor(16727373);
        if (xPos >= 8 && yPos >= 7 && xPos <= 34 && yPos <= 33) {
            int markerFrame = -1;
            // The last entry of each objectTargets row is the final target appended during
            // loading. Every earlier index keeps its own frame, and the final one is drawn with
            // -1.
            if (frameIdx < Game.objectTargets[Game.stageIds[Game.stage][Game.mission]].length - 1) {
                markerFrame = frameIdx;
            }
            Game.drawMissionTarget(xPos, yPos, markerFrame);
        } else {
            int angle = Resources.getAngle(Game.probeX - Game.viewX,
                    Game.probeY - Game.viewY);
            // Same angle conversion and edge placement as in drawRowMarker.
            if ((angle = (angle << 3) - 512) > 1024) {
                angle = -1024 + (angle - 1024);
            }
            int dx = -(16 * Resources.sinTable[(512 - angle) & 2047] >> 12);
            int dy = 16 * Resources.sinTable[angle & 2047] >> 12;
            int markerFrame = -1;
            if (frameIdx < Game.objectTargets[Game.stageIds[Game.stage][Game.mission]].length - 1) {
                markerFrame = frameIdx;
            }
            Game.drawMissionTarget(21 + dx, 20 + dy, markerFrame);
        }
    }

    // ── Map loading ─────────────────────────────────────────────

    private static void floodFillTile(int tileIdx, int startX, int startY) {
        // Seeds a cell once: it records the cell's start pixel, counts it and traces every linked
        // track that leaves it. traceBoundary calls back here for the cell at each track's far
        // end, so the two methods walk the whole connected map depth-first. Recursion depth grows
        // with the length of the chain of tracks being traced. The seeded flag stops a cell
        // reached from several tracks from being expanded twice.
        if (Game.seeded[tileIdx] == 1) {
            return;
        } else {
            Game.seeded[tileIdx] = 1;
            Game.startX[tileIdx] = (short) startX;
            Game.startY[tileIdx] = (short) startY;
            Game.mappedCount++;
            int neighborIdx = 0;
            while (neighborIdx < 4) {
                int neighbor;
                // 255 marks an empty link slot. A link above 128 is stored as 254 minus the track
                // number and is folded back here, so 250 gives track 4; findPath and computeRoute
                // read links the same way.
                if ((neighbor = Game.neighbors[tileIdx][neighborIdx]) != 255) {
                    if (neighbor > 128) {
                        neighbor = 254 - neighbor;
                    }
                    // The link slot number doubles as the start direction of the trace. Every
                    // track leaving this cell starts from the cell's own pixel.
                    Track2.traceBoundary(neighbor,
                            startX + 0, startY + 0, neighborIdx);
                }
                neighborIdx++;
            }
        }
    }

    /**
     * Walks one road line from (startX, startY), recording each pixel stepped on as a cell of
     * track tileIdx, until it meets an end pixel. It then stores the cells and seeds the cell at
     * that end. The visited flag makes each track traced once, and pathDir keeps the direction it
     * was traced from, which later code uses to mirror cell indices for cars travelling the other
     * way. If no end pixel is met within 60 steps, the method returns without storing pathX and
     * pathY for the track and without seeding a far cell.
     */
    private static void traceBoundary(int tileIdx, int startX,
                                            int startY, int startDir) {
        if (Game.visited[tileIdx] == 1) {
            return;
        } else {
            Game.visited[tileIdx] = 1;
            Game.pathDir[tileIdx] = (byte) startDir;
            int curX = startX;
            int curY = startY;
            int dx = 0;
            int dy = 0;
            int moveX = 0;
            int moveY = 0;
            // Directions use eight codes, read off the switch below: 0 left, 1 up-left, 2 up, 3
            // up-right, 4 right, 5 down-right, 6 down, 7 down-left. Doubling the four-way start
            // direction maps 0, 1, 2, 3 to left, up, right, down.
            int checkDir = startDir * 2;
            // Each step adds at most one cell and the loop stops after 60 steps, so these buffers
            // can't overflow and pathLength stays within a byte.
            short[] pathX = new short[60];
            short[] pathY = new short[60];
            int step = 0;
            while (step < 60) {
                // The first step checks the three codes around the start direction. Later steps
                // check five codes, from two before to two after the last move, so the walk bends
                // at most 90 degrees per pixel and never steps straight back. After moving right
                // (4), the scan covers 2, 3, 4, 5, 6.
                int nextDir = checkDir - 2;
                int numDirs = 5;
                if (step == 0) {
                    nextDir = checkDir - 1;
                    numDirs = 3;
                }
                int foundBase = -2;
                // scan the neighbouring pixels clockwise; a black pixel continues the
                // road, a pixel without red or without green ends it
                for (int innerDir = 0; innerDir < numDirs; innerDir++) {
                    // nextDir ranges from -2 to 9 here, so one add or subtract of 8 brings it into
                    // 0..7: -1 becomes 7 and 8 becomes 0.
                    if (nextDir < 0) {
                        nextDir = 8 + nextDir;
                    } else if (nextDir > 7) {
                        nextDir = nextDir - 8;
                    }
                    switch (nextDir) {
                        case 0 -> {
                            dx = -1;
                            dy = 0;
                        }
                        case 1 -> {
                            dx = -1;
                            dy = -1;
                        }
                        case 2 -> {
                            dx = 0;
                            dy = -1;
                        }
                        case 3 -> {
                            dx = 1;
                            dy = -1;
                        }
                        case 4 -> {
                            dx = 1;
                            dy = 0;
                        }
                        case 5 -> {
                            dx = 1;
                            dy = 1;
                        }
                        case 6 -> {
                            dx = 0;
                            dy = 1;
                        }
                        case 7 -> {
                            dx = -1;
                            dy = 1;
                        }
                        default -> {
                        }
                    }
                    int pixelIdx = (curY + dy) * Game.mapWidth + (curX + dx);
                    // A matching road pixel doesn't end the scan, so when several directions
                    // match, the last one in scan order is taken. An end pixel stops the scan at
                    // once and wins over any road pixel found before it in the same step.
                    if ((Game.mapPixels[pixelIdx] & 0xffff) == 0) {
                        foundBase = nextDir;
                        moveX = dx;
                        moveY = dy;
                    } else if ((Game.mapPixels[pixelIdx] & 16711935) == 0
                            || (Game.mapPixels[pixelIdx] & 16776960) == 0) {
                        foundBase = -1;
                        moveX = dx;
                        moveY = dy;
                        break;
                    }
                    nextDir++;
                }
                // -2 means no pixel in the window qualified. The step is still counted, so a gap
                // uses up steps until the 60-step limit.
                if (foundBase != -2) {
                    if (foundBase == -1) {
                        // The cell at the far end comes from sideTableA when the trace started in
                        // direction 0 or 3, and from sideTableB otherwise; findPath picks the
                        // table by the same rule.
                        int neighborIdx = (startDir == 0 || startDir == 3 ? Game.sideTableA : Game.sideTableB)[tileIdx];
                        // The collected coordinates are copied into arrays of exactly pathLength
                        // entries, narrowed to bytes by the cast.
                        Game.pathX[tileIdx] = new byte[Game.pathLength[tileIdx]];
                        Game.pathY[tileIdx] = new byte[Game.pathLength[tileIdx]];
                        int j = 0;
                        while (j < Game.pathLength[tileIdx]) {
                            Game.pathX[tileIdx][j] = (byte) pathX[j];
                            Game.pathY[tileIdx][j] = (byte) pathY[j];
                            j++;
                        }
                        // Seeds the far cell at the end pixel itself, one step beyond the last
                        // recorded road pixel; this is the recursive step that continues the map
                        // walk.
                        Track2.floodFillTile(neighborIdx, curX + moveX, curY + moveY);
                        return;
                    } else {
                        // The chosen direction becomes the center of the next scan window, so the
                        // walk follows the line's current heading.
                        checkDir = foundBase;
                        // The new cell is recorded before the position moves, so entry i holds the
                        // pixel reached by the (i + 1)-th move.
                        pathX[Game.pathLength[tileIdx]] = (short) (curX + moveX);
                        pathY[Game.pathLength[tileIdx]] = (short) (curY + moveY);
                        Game.pathLength[tileIdx]++;
                        curX = curX + moveX;
                        curY = curY + moveY;
                    }
                }
                step++;
            }
        }
    }

    // ── Pathfinding / Routing ───────────────────────────────────

    private static boolean findPath(int srcChapterStage, int srcPos,
                                     int srcDir, int dstChapterStage,
                                     int dstPos, int cost,
                                     int[] result) {
        // Depth-first search from track srcChapterStage for a chain of linked tracks ending on
        // track dstChapterStage. The route array is laid out as [start direction, first track,
        // further tracks..., destination track, link slot entering it], and Game.pathCount is its
        // write index. Game.pathCost (cells) and Game.pathBaseCost (track length plus 20 per
        // track) add up along the current branch. A failing branch removes its own track and costs
        // before returning false, so on success the totals describe only the found chain. cost ==
        // -1 marks the outer call; recursive calls receive the estimate of the track they enter as
        // their bound.
        int chaparatorStage = srcChapterStage;
        int startPos = srcPos;
        int startDir = srcDir;
        // A link value above 128 is folded as in floodFillTile, and the direction is reversed by
        // two of the four codes, so 1 becomes 3.
        if (chaparatorStage > 128) {
            chaparatorStage = 254 - chaparatorStage;
            startDir = (startDir + 2) % 4;
        }
        // The cell at the end of this track from which the search continues: sideTableA for
        // directions 0 and 3, sideTableB otherwise, matching traceBoundary's choice.
        int side = (startDir == 0 || startDir == 3
                ? Game.sideTableA : Game.sideTableB)[chaparatorStage];
        // The destination cell's coordinates, copied from probeX and probeY right after, are the
        // target for the distance estimates below.
        updateCellOffset(dstChapterStage, dstPos);
        int blockX = Game.probeX;
        int blockY = Game.probeY;
        int limit;
        int segLen;
        int segBase = 0;
        // Outer call: there is no bound on estimates, the totals are reset, and the route starts
        // with the direction and the track.
        if (cost == -1) {
            // 268435455 serves as an unreachable bound here and is also the value computeRouteCost
            // returns for a car off the route.
            limit = 268435455;
            Game.pathCount = 0;
            Game.pathCost = 0;
            Game.pathBaseCost = 0;
            result[Game.pathCount++] = srcDir;
            result[Game.pathCount++] = chaparatorStage;
            // Already on the destination track, the route is [direction, track, direction], three
            // entries, with no costs added.
            if (chaparatorStage == dstChapterStage) {
                result[Game.pathCount++] = srcDir;
                return true;
            }
            // The start position is clamped to 0..trackLength and mirrored when the track is
            // flagged reversed, before it is turned into a cell count.
            if (startPos < 0) {
                startPos = 0;
            } else if (startPos >= Game.trackLength[chaparatorStage]) {
                startPos = Game.trackLength[chaparatorStage];
            }
            if (Game.reversed[chaparatorStage]) {
                startPos = Game.trackLength[chaparatorStage] - startPos;
            }
            // pathCost starts with the cells left on the first track in the travel direction. With
            // pathLength 20, trackLength 40 and position 10, the scale is 81920 / 40 = 2048 and
            // 2048 * 10 >> 12 = 5. Directions 1 and 2 then count 20 - 5 = 15, and directions 0 and
            // 3 count 5.
            if (startDir != 0 && startDir != 3) {
                segLen = Game.pathLength[chaparatorStage] - ((Game.pathLength[chaparatorStage]
                        << 12) / Game.trackLength[chaparatorStage] * startPos >> 12);
            } else {
                segLen = (Game.pathLength[chaparatorStage] << 12)
                        / Game.trackLength[chaparatorStage] * startPos >> 12;
            }
            Game.pathCost = segLen;
        } else {
            // Recursive call: the bound is the caller's estimate for this track, and the whole
            // track goes into both totals, with 20 added to its length in pathBaseCost.
            // computeRouteCost later subtracts the same length plus 20 per track.
            limit = cost;
            result[Game.pathCount++] = chaparatorStage;
            segLen = Game.pathLength[chaparatorStage];
            segBase = Game.trackLength[chaparatorStage] + 20;
            Game.pathCost += segLen;
            Game.pathBaseCost += segBase;
        }
        // Per link slot, these hold the raw link value, the entry cell, the estimate and the slot
        // number. Unused slots keep estimate 0, which the recursion loop skips.
        int[] dirCost = new int[4];
        int[] candEntryDir = new int[4];
        int[] candLastRem = new int[4];
        int[] candPathTail = new int[4];

        int d = 0;
        while (d < 4) {
            int neighborStage = Game.neighbors[side][d];
            short neighbor = (short) neighborStage;
            if (neighborStage != 255) {
                if (neighborStage > 128) {
                    neighborStage = 254 - neighborStage;
                }
                // Reaching the destination appends it and the entering slot, then adds the cells
                // and length up to dstPos. The cell count runs from the start or the end of the
                // list depending on the destination's tracing direction. Slots 0 and 3 count the
                // length from the far end and set reverseFlag, which computeRouteCost reads.
                if (neighborStage == dstChapterStage) {
                    result[Game.pathCount++] = neighborStage;
                    result[Game.pathCount++] = d;
                    if (Game.pathDir[neighborStage] != 3 && Game.pathDir[neighborStage] != 0) {
                        Game.pathCost += (Game.pathLength[neighborStage] << 12)
                                / Game.trackLength[neighborStage] * dstPos >> 12;
                    } else {
                        Game.pathCost += Game.pathLength[neighborStage]
                                - ((Game.pathLength[neighborStage] << 12) / Game.trackLength[neighborStage] * dstPos >> 12);
                    }
                    if (d != 0 && d != 3) {
                        Game.pathBaseCost += dstPos + 9;
                        Game.reverseFlag = false;
                    } else {
                        Game.pathBaseCost += Game.trackLength[dstChapterStage] - dstPos + 9;
                        Game.reverseFlag = true;
                    }
                    return true;
                } else if (neighborStage != chaparatorStage) {
                    // The estimate uses the neighbour's last cell when it is entered through its
                    // own tracing direction, and its first cell otherwise.
                    int entryPos = Game.pathLength[neighborStage] - 1;
                    if (d != Game.pathDir[neighborStage]) {
                        entryPos = 0;
                    }
                    byte neighborX = Game.pathX[neighborStage][entryPos];
                    byte neighborY = Game.pathY[neighborStage][entryPos];
                    int distSq;
                    // The estimate is Resources.getDistance of the gap between that cell and the
                    // destination cell, plus the neighbour's cell count. A neighbour is kept only
                    // when its estimate is below the bound, and each recursion passes the estimate
                    // down as the next bound. Estimates therefore strictly fall along any branch,
                    // which keeps the search depth finite.
                    if ((distSq = Resources.getDistance(
                            Math.abs(neighborX - blockX),
                            Math.abs(neighborY - blockY),
                            15) + Game.pathLength[neighborStage]) < limit) {
                        // The raw link value is kept, not the folded track, so the recursive call
                        // folds it again and reverses its direction.
                        dirCost[d] = neighbor;
                        candEntryDir[d] = entryPos;
                        candLastRem[d] = distSq;
                        candPathTail[d] = d;
                    }
                }
            }
            d++;
        }

        // try the closest candidates first
        int k = 0;
        // For every pair with k != j, the entries swap when entry k is below entry j. This pass
        // leaves the four estimates in ascending order, with the other three arrays moved along
        // with them, so empty zero slots come first.
        while (k < 4) {
            int j = 0;
            while (j < 4) {
                if (k != j && candLastRem[k] < candLastRem[j]) {
                    int costTemp = candLastRem[k];
                    candLastRem[k] = candLastRem[j];
                    candLastRem[j] = costTemp;
                    int chaparatorStageTemp = dirCost[k];
                    dirCost[k] = dirCost[j];
                    dirCost[j] = chaparatorStageTemp;
                    int childDirTemp = candEntryDir[k];
                    candEntryDir[k] = candEntryDir[j];
                    candEntryDir[j] = childDirTemp;
                    int tailDirTemp = candPathTail[k];
                    candPathTail[k] = candPathTail[j];
                    candPathTail[j] = tailDirTemp;
                }
                j++;
            }
            k++;
        }

        int n = 0;
        while (n < 4) {
            // Candidates are tried nearest first, and the first success ends the search, so the
            // route is the first chain found under the falling bounds, not necessarily the
            // cheapest one.
            if (candLastRem[n] > 0
                    && Track2.findPath(dirCost[n], candEntryDir[n],
                    candPathTail[n], dstChapterStage, dstPos,
                    candLastRem[n], result)) {
                return true;
            }
            n++;
        }
        // Backtrack: this level's track leaves the route and its cell and length amounts leave the
        // totals. In the outer call segBase is 0 and pathCount falls back to 1, leaving only the
        // start direction.
        Game.pathCount--;
        Game.pathCost -= segLen;
        Game.pathBaseCost -= segBase;
        return false;
    }

    /**
     * Gives a non-negative distance between a car and the mission target along the current route,
     * scaled by 5/1024 from the fixed-point sum below. On the target's track it is the position
     * gap times 1024 plus the sub-position gap. Elsewhere it starts from the route's routeBaseCost
     * and adds what is left of the car's own track. On the same track, absPosition 12, targetPos
     * 10, subPosition 300 and angleOffset 100 give (2 * 1024 + 200) * 5 / 1024 = 10.
     */
    static int computeRouteCost(Car guard) {
        int baseCost = 0;
        int trackDiff;
        if (Game.targetTrack != guard.track) {
            baseCost = Game.routeBaseCost;
            // A kind-1 car away from the player's track is measured only when its track appears at
            // route indices 1 to routeCount - 2; otherwise it gets the large sentinel value.
            if (guard.kind == 1 && guard.track != Game.player.track) {
                int inRoute = 0;
                int k = 1;
                while (k < Game.routeCount - 1) {
                    if (Game.routeList[k] == guard.track) {
                        inRoute = 1;
                        break;
                    }
                    k++;
                }
                if (inRoute == 0) {
                    return 268435455;
                }
                k = 1;
                // routeBaseCost covers the route from the player's start. Subtracting length plus
                // 20 for each route track up to and including the car's own track leaves the part
                // ahead of the car, matching what findPath added per track.
                while (k < Game.routeCount - 1) {
                    baseCost -= Game.trackLength[Game.routeList[k]] + 20;
                    if (Game.routeList[k] == guard.track) {
                        break;
                    }
                    k++;
                }
            }
            // The fractional part combines two values. The car's subPosition is taken from the
            // start or the end of its 1024 range depending on its reversed flag. angleOffset is
            // taken from the end when findPath set reverseFlag.
            int angDiff = guard.reversed ? guard.subPosition : 1024 - guard.subPosition;
            if (Game.reverseFlag) {
                angDiff += 1024 - Game.angleOffset;
            } else {
                angDiff += Game.angleOffset;
            }
            // computeRoute sets useRoute when the turn-around route won, and the car's position
            // then counts from the start of its track instead of from its end.
            if (Game.useRoute) {
                trackDiff = baseCost + guard.position + Game.targetSlack;
            } else {
                trackDiff = baseCost + Game.trackLength[guard.track] - guard.position + Game.targetSlack;
            }
            // Whole steps become 1024ths before the fraction is added; the final * 5 / 1024 scales
            // the total back down.
            trackDiff = trackDiff * 1024 + angDiff;
        } else {
            trackDiff = (guard.absPosition - Game.targetPos) * 1024 + guard.subPosition - Game.angleOffset;
        }
        trackDiff = trackDiff * 5 / 1024;
        return Math.abs(trackDiff);
    }

    // ── UI / HUD ────────────────────────────────────────────────

    private static void updateTimer() {
        // Draws the mission timer in the top bar and makes it blink as time runs low. timerLast
        // keeps the timerMs value of the last blink. Once timerMs has fallen 1000 ms below it
        // (under 30 s) or 500 ms below it (under 10 s), one call blanks the timer and clears
        // timerOn, and the next call sets timerOn again and forces a redraw. Between blinks the
        // digits are redrawn only when the shown value is at least 900 ms from timerMs or
        // something forces it.
        boolean visible = false;
        if (Game.timerOn
                && (Game.timerMs < 30000L
                    && Game.timerLast - Game.timerMs >= 1000L
                    || Game.timerMs < 10000L
                    && Game.timerLast - Game.timerMs >= 500L)) {
            // blink off while time is running out
            Game.timerLast = Game.timerMs;
            Game.clipArea(87, 24, 40, 15);
            Car.uiSprite.drawFrame(Game.graphics, 27, 116, 25, 0);
            Game.timerOn = false;
            return;
        } else {
            if (!Game.timerOn) {
                Game.timerOn = true;
                visible = true;
            }
            boolean redraw = visible || Game.dirty;
            // Skips drawing while the shown value is within 900 ms and nothing forces a redraw.
            if (Math.abs(Game.timerShown - Game.timerMs) < 900L && !redraw) {
                return;
            } else {
                // While Game.dirty is set, the digits are drawn without moving timerShown, so the
                // next clean call still compares against the older value.
                if (!Game.dirty) {
                    Game.timerShown = Game.timerMs;
                }
                Game.clipArea(87, 24, 40, 15);
                Game.graphics.setColor(Game.bgColor);
                Painter.fillArea(87, 0, 128, 48);
                if (redraw) {
                    Game.showTimerMessage();
                }
                // 65535 in timerMs and a zero time limit both mean no timer, so the frame and
                // digits are skipped.
                if (Game.timerMs != 65535L
                        && Game.missionTimeLimit[Game.missionIdx] != 0) {
                    Car.uiSprite.drawFrame(Game.graphics, 60, 116, 25, 0);
                }
                if (Game.timerMs == 65535L
                        || Game.missionTimeLimit[Game.missionIdx] == 0) {
                    return;
                } else {
                    // Minutes and zero-padded seconds: 75300 ms gives 1:15 and 65000 ms gives
                    // 1:05.
                    int secs = (int) (Game.timerMs % 60000L / 1000L);
                    int mins = (int) (Game.timerMs / 60000L);
                    Game.drawBytes(
                            ("" + mins + ":"
                                    + (secs < 10 ? "0" : "")
                                    + secs).getBytes(), 0, 116, 25, 24);
                    return;
                }
            }
        }
    }

    // ── Main rendering ──────────────────────────────────────────

    static final void renderFrame() throws Exception {
        // Draws the HUD for one frame. During a fade it draws only the bars and soft keys.
        // Otherwise each HUD part is drawn when its bit in Game.pendingFlags is set or when
        // Game.dirty asks for a full repaint, and several parts clear their own bit once drawn.
        // Game.redraw turns a frame into a full repaint, Game.dirty is cleared at the end of a
        // state-85 frame, and the overlay part at the end runs in both branches.
        Game.beginFrame(0, 0);
        // While fadeHeight is positive, black bands cover fadeHeight rows at the top and
        // fadeHeight + 20 rows at the bottom. The fade frame also ends any pending repaint by
        // clearing dirty and redraw.
        if (Game.fadeHeight > 0) {
            Game.clipArea(0, 0, 128, 160);
            Game.graphics.setColor(Game.bgColor);
            Painter.fillArea(0, 0, 128, 48);
            Game.graphics.setColor(0);
            Game.graphics.fillRect(0, 0, 128, Game.fadeHeight);
            Game.graphics.fillRect(0, 160 - Game.fadeHeight - 20, 128,
                    Game.fadeHeight + 20);
            // Soft keys are drawn during the fade only when both flags are set.
            if (Game.showSoftKeys && Game.softKeysReady) {
                Track2.drawBottomBar();
                Track2.drawIcon();
            }
            Game.dirty = false;
            Game.redraw = false;
        } else {
            Game.clipArea(0, 0, 128, 160);
            if (Game.redraw) {
                Game.dirty = true;
                Game.graphics.setColor(Game.bgColor);
                Painter.fillArea(0, 0, 128, 48);
                // 0x1f0f8 sets bits 3-7 and 12-16. That includes 4096 (effect bar), 16384 (level
                // icon) and 65536 (speed box), but not 2048 (turn hint).
                Game.pendingFlags |= 0x1f0f8;
                Game.showTimerMessage();
            }
            if ((Game.pendingFlags & 4096) != 0) {
                // While shakeTimer is positive, the bar shows 0 in the first half of each 512-unit
                // clock period (clock & 511 up to 255) and shakeAmount in the other half, which
                // makes it flash. The bit is cleared once the timer has run out.
                Track2.drawProgressBar(66, 0, 5,
                        (Game.clock & 511L) <= 255L && Game.shakeTimer > 0 ? 0 : Game.shakeAmount);
                if (Game.shakeTimer <= 0) {
                    Game.pendingFlags &= ~4096;
                }
            }
            if ((Game.pendingFlags & 16384) != 0) {
                int clip[] = new int[4];
                Car.uiSprite.computeBounds(clip, 38, 66, 0, 0);
                Game.clipArea(clip[0], clip[1],
                        clip[2] - clip[0],
                        clip[3] - clip[1]);
                Game.showTimerMessage();
                // levelIcon 1 to 5 picks frames 34 to 38; other values draw only the background.
                if (Game.levelIcon > 0 && Game.levelIcon <= 5) {
                    Car.uiSprite.drawFrame(Game.graphics, 34 + Game.levelIcon - 1,
                            66, 0, 0);
                }
                Game.pendingFlags &= ~16384;
            }
            // A positive flashTimer animates the icon through six slices that step every 100 clock
            // units. A negative one is reset to 0, and bit 16384 is set so the plain icon is drawn
            // next frame.
            if (Car.flashTimer > 0) {
                Painter.drawSpriteSlice(Car.uiSprite, Game.levelIcon + 1, 66, 0,
                        (int) Game.clock / 100 % 6, 6);
            } else if (Car.flashTimer < 0) {
                Car.flashTimer = 0;
                Game.pendingFlags |= 16384;
            }
            Game.clipArea(0, 0, 128, 160);
            Game.graphics.setColor(Game.barColor);
            if (Game.dirty) {
                Painter.fillArea(0, 144, 128, 16);
            }
            // Mode 1 shows a warning banner from the mission health ratio. Below 30 % of the
            // maximum, or while the low warning is up, it shows the low message; above 70 %, or
            // while the high one is up, the high message. With maximum 200, low is under 60 and
            // high over 140. warningTimer collects frame time while a condition holds; past 3000
            // the banner appears and the timer counts back down. Below 0 both warnings end and the
            // bottom bar is repainted.
            if (Game.gameMode == 1
                    && Game.rivals[0] != null) {
                if (Game.stageHealth[Game.missionIdx] >= 3
                        * Game.stageHealthMax[Game.missionIdx] / 10
                        && !Game.lowWarning) {
                    if (Game.stageHealth[Game.missionIdx] > 7
                            * Game.stageHealthMax[Game.missionIdx] / 10
                            || Game.highWarning) {
                        if (Game.warningTimer > 3000 || Game.highWarning) {
                            Game.warningTimer -= Game.frameDelta;
                            if (!Game.highWarning) {
                                Game.graphics.setColor(Game.barColor);
                                Painter.fillArea(0, 144, 128, 16);
                            }
                            Game.highWarning = true;
                            Car.uiSprite.drawFrame(Game.graphics, 32, 9,
                                    152, 0);
                            Game.drawText(38, 1, 64, 152, 3);
                            Car.uiSprite.drawFrame(Game.graphics, 32, 119,
                                    152, 0);
                        } else {
                            Game.warningTimer += Game.frameDelta;
                        }
                    }
                } else if (Game.warningTimer > 3000 || Game.lowWarning) {
                    Game.warningTimer -= Game.frameDelta;
                    if (!Game.lowWarning) {
                        Game.graphics.setColor(Game.barColor);
                        Painter.fillArea(0, 144, 128, 16);
                    }
                    Game.lowWarning = true;
                    Car.uiSprite.drawFrame(Game.graphics, 32, 9,
                            152, 0);
                    Game.drawText(37, 1, 64, 152, 3);
                    Car.uiSprite.drawFrame(Game.graphics, 32, 119,
                            152, 0);
                } else {
                    Game.warningTimer += Game.frameDelta;
                }
                if (Game.warningTimer < 0) {
                    Game.warningTimer = 0;
                    Game.highWarning = false;
                    Game.lowWarning = false;
                    Game.graphics.setColor(Game.barColor);
                    Painter.fillArea(0, 144, 128, 16);
                    Track2.drawBottomBar();
                }
            }
            // A full repaint redraws the bottom bar except in state 72.
            if (Game.dirty && Game.state != 72) {
                Track2.drawBottomBar();
            }
            // While the player's completion timer runs, outside state 65, a banner is drawn over
            // the HUD.
            if (Game.player.completeTimer > 0 && Game.state != 65) {
                Game.clipArea(0, 0, 128, 160);
                Game.showMissionStatus();
                // The mission banner is used on the stage's last mission in state 85, or in state
                // 70; any other case gets the objective banner.
                if (Game.mission == Game.stageMissionCount[Game.stage] - 1
                        && Game.state == 85 || Game.state == 70) {
                    System.out.println("mission - completed 1");
                    Track2.showMissionCompleteBanner();
                } else {
                    System.out.println("obj - completed 5");
                    Track2.showObjectiveBanner();
                }
            }
            if (Game.pendingFlags != 0) {
                // The turn hint is drawn once per 2048 request. It needs state 85, a target track,
                // the route not hidden in modes 1 and 2, a mode other than 7, and in mode 4 a
                // player not yet in the mission area. hintShown blocks repeats until something
                // clears it.
                if (Game.state == 85
                        && (Game.gameMode != 1 || !Game.routeHidden)
                        && (Game.gameMode != 2 || !Game.routeHidden)
                        && Game.gameMode != 7
                        && (Game.gameMode != 4 || Game.stageRoute[Game.player.track] != Game.missionArea[Game.missionIdx])
                        && Game.targetTrack != 255
                        && Game.targetTrack >= 0
                        && (Game.pendingFlags & 2048) != 0
                        && !Game.hintShown) {
                    Game.graphics.setColor(Game.barColor);
                    Painter.fillArea(0, 144, 128, 16);
                    int bgColor = 0;
                    int textId = 0;
                    int rightFrame = 0;
                    int leftFrame = 0;
                    // turnHint bits come from computeRoute: 1 for the link slot before the driving
                    // direction, 2 for the slot straight on, 4 for the slot after. wrongWay picks
                    // frames 0 and 2 instead of 3 and 5, and only tutorial stages add the coloured
                    // text strip.
                    if ((Game.turnHint & 1) != 0) {
                        if (Game.wrongWay) {
                            leftFrame = 0;
                            if (Track2.isTutorialStage()) {
                                textId = 56;
                                bgColor = 16711680;
                            }
                        } else {
                            leftFrame = 3;
                            if (Track2.isTutorialStage()) {
                                textId = 54;
                                bgColor = 65280;
                            }
                        }
                    }
                    if ((Game.turnHint & 4) != 0) {
                        if (Game.wrongWay) {
                            rightFrame = 2;
                            if (Track2.isTutorialStage()) {
                                textId = 57;
                                bgColor = 16711680;
                            }
                        } else {
                            rightFrame = 5;
                            if (Track2.isTutorialStage()) {
                                textId = 55;
                                bgColor = 65280;
                            }
                        }
                    }
                    // With both side bits set, the later bit's text and colour win because they
                    // are assigned last.
                    if (bgColor != 0) {
                        Game.graphics.setColor(bgColor);
                        Game.graphics.fillRect(0, 145, 128, 13);
                        Game.graphics.setColor(16777215);
                        Game.graphics.drawLine(0, 145, 128, 145);
                        Game.graphics.drawLine(0, 158, 128, 158);
                        Game.drawText(textId, 1, 64, 152, 3);
                    }
                    if ((Game.turnHint & 1) != 0) {
                        Car.iconSprite.drawPart(Game.graphics,
                                leftFrame, 0, 64, 148, 0);
                    }
                    if ((Game.turnHint & 4) != 0) {
                        Car.iconSprite.drawPart(Game.graphics,
                                rightFrame, 0, 64, 148, 0);
                    }
                    if ((Game.turnHint & 2) != 0) {
                        Car.iconSprite.drawPart(Game.graphics, 1, 0,
                                64, 148, 0);
                    }
                    Game.hintShown = true;
                } else if (!Game.lowWarning && !Game.highWarning && !Game.hintShown
                           && Game.popupTimer <= 0 && Game.state != 72) {
                    Game.graphics.setColor(15963228);
                    if (Car.flashTimer > 0) {
                        Game.graphics.setColor(13775938);
                    }
                    Game.graphics.fillRect(66, 146, 50, 12);
                    Game.graphics.setColor(0);
                    Game.graphics.drawRect(66, 146, 50, 12);
                    Game.drawNumberText(Game.formatSpeed(Game.player.speed),
                            -1, 0, 0, 87, 149, 24);
                    Game.drawString(Game.metricUnits ? "KMH" : "MPH",
                            0, 88, 149, 20);
                    // The speed box bit is cleared once the box is drawn.
                    Game.pendingFlags &= ~65536;
                }
            }
            // The timer is shown only in state 85 with a time limit and a real time (not 65535),
            // and not on screen 11 outside mission mode. The clip is narrower when it is shown.
            boolean showTimer = !(!Game.missionMode && Game.screenId == 11
                    || Game.state != 85 || Game.timerMs == 65535L
                    || Game.missionTimeLimit[Game.missionIdx] == 0);
            if (showTimer) {
                Game.clipArea(37, 32, 50, 14);
            } else {
                Game.clipArea(37, 32, 90, 14);
            }
            Car.uiSprite.drawFrame(Game.graphics, 1, 66, 0, 0);
            Car.uiSprite.drawFrame(Game.graphics, 4, 66, 0, 0);
            Car.uiSprite.drawFrame(Game.graphics, 2, 66, 0, 0);
            // When the overlay has just gone away, its area is cleared and dirty is set, so the
            // parts after this repaint fully.
            if (!Game.overlayShown && Game.overlayWasShown) {
                Game.graphics.setClip(54, 22, 122, 25);
                Game.graphics.setColor(Game.bgColor);
                Game.graphics.fillRect(54, 22, 122, 25);
                Game.dirty = true;
            }
            if (showTimer && !Game.overlayShown) {
                Track2.updateTimer();
            }
            Game.overlayWasShown = Game.overlayShown;
            Game.clipArea(0, 0, 128, 160);
            // Money is shown outside free ride from chapter 0 stage 1 mission 3 onwards and in
            // later chapters, and also while mode 5 completes. A pending moneyDelta is added to
            // the total once, while moneyTimer is inside 4000..6000.
            if ((Game.chapter == 0
                    && (Game.stage > 1 || Game.stage == 1 && Game.mission >= 3)
                    || Game.chapter > 0)
                    && !Game.freeRide
                    || Game.player.completeTimer > 0 && Game.gameMode == 5) {
                if (Game.moneyTimer >= 4000 && Game.moneyTimer < 6000) {
                    if (Game.moneyDelta != 0) {
                        Game.money += Game.moneyDelta;
                        Game.moneyDelta = 0;
                    }
                    Game.moneyTimer += Game.frameDelta;
                }
                if (Game.shownMoney != Game.money || Game.dirty) {
                    Game.shownMoney = Game.money;
                    Game.clipArea(37, 32, 50, 14);
                    Car.uiSprite.drawFrame(Game.graphics, 1, 66, 0, 0);
                }
            }
            // In state 85 the side panel refreshes every 12th frame or on a full repaint; in other
            // states it refreshes on every call.
            if (Game.state == 85) {
                if (Game.frame % 12 == 0 || Game.dirty) {
                    HudPanel.refresh(true);
                    Game.graphics.setClip(0, 0, 128, 160);
                }
            } else {
                HudPanel.refresh(true);
                Game.graphics.setClip(0, 0, 128, 160);
            }
            if (Game.targetTrack != -1) {
                // The mission's hint sound repeats every 15 s when the mission has one. Chapter 0,
                // stage 0, mission 2 repeats it every 2.5 s.
                if (Game.timeMs - Game.lastHintTime >= 15000L
                    && Game.missionHintSound[Game.stageIds[Game.stage][Game.mission]] != 0
                    || Game.timeMs - Game.lastHintTime >= 2500L
                    && Game.chapter == 0 && Game.stage == 0
                    && Game.mission == 2) {
                    Game.playSound(
                            Game.missionHintSound[Game.stageIds[Game.stage][Game.mission]], true);
                    Game.lastHintTime = Game.timeMs;
                }
                // One-shot low-time sound: state 2 arms at 30-60 s left, state 1 plays sound 50 at
                // 30 s or less, and -1 stops further plays.
                if (Game.missionTimeLimit[Game.missionIdx] > 0
                    && Game.timerMs <= 60000L && Game.timerMs >= 30000L
                    && Game.timerWarnState == 2) {
                    Game.timerWarnState = 1;
                }
                if (Game.timerMs <= 30000L && Game.timerWarnState == 1) {
                    Game.playSound(50, false);
                    Game.timerWarnState = -1;
                }
            }
            // Mode-specific gauge: mode 4 the speed bar, 1 the gauge, 7 the damage bar, 3 the race
            // place or the fuel bar, 6 the health bar graph.
            if (Game.state == 85) {
                if (Game.gameMode == 4) {
                    Track2.drawSpeedBar();
                } else if (Game.gameMode == 1) {
                    Track2.drawGaugeBar();
                } else if (Game.gameMode == 7) {
                    Track2.drawDamageBar();
                } else if (Game.gameMode == 3) {
                    // Mode 3 missions with racers show the first rival's place while it hasn't
                    // finished and has a place of 0 or more. Text 246 is used for place 1 and 245
                    // otherwise. Missions without racers show the fuel bar.
                    if (Game.missionRacerCount[Game.missionIdx] != 0) {
                        if (!Game.rivals[0].finished
                            && Game.rivals[0].racePlace >= 0) {
                            try {
                                byte[] textData;
                                if (Game.rivals[0].racePlace == 1) {
                                    textData = Resources.loadString(246);
                                } else {
                                    textData = Resources.loadString(245);
                                }
                                textData = Game.concat(textData,
                                        (" " + Game.rivals[0].racePlace).getBytes());
                                int fillWidth = Game.measureText(textData, 1, 0) + 20;
                                Game.clipArea(56, 25, fillWidth, 15);
                                Game.drawBytes(textData, 1, 56, 25, 20);
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        Track2.drawFuelBar();
                    }
                } else if (Game.gameMode == 6) {
                    int missionIdx = Game.stageIds[Game.stage][Game.mission];
                    // Health as a percentage, at least 1 whenever a maximum is set, and 0 when the
                    // maximum is 0.
                    int healthPct = Game.stageHealthMax[missionIdx] == 0 ? 0
                            : Math.max(1, Game.stageHealth[missionIdx]
                                      * 100
                            / Game.stageHealthMax[missionIdx]);
                    Track2.drawBarGraph(healthPct);
                }
                Game.dirty = false;
            }
        }
        // Without the overlay the result flag is cleared. With it, either the distance line alone
        // or the result title plus the distance line is drawn.
        if (!Game.overlayShown) {
            Game.showResult = false;
        } else {
            Game.clipArea(0, 0, 128, 160);
            byte[] unitLabel;
            if (Game.showDistance) {
                // Distance is shown with 5/1024 or 16/1024 units per step. The decimal digit is
                // the remainder in tenths of 1024.
                unitLabel = Game.concat(Game.concat("".getBytes(), Resources.loadString(36)),
                        Game.concat((": " + Game.distance * (Game.metricUnits ? 5 : 16) / 1024
                                + "." + Game.distance * (Game.metricUnits ? 5 : 16) % 1024 * 10 / 1024
                                + " ").getBytes(),
                                Resources.loadString(Game.metricUnits ? 31 : 33)));
                Game.drawBytes(unitLabel, 0, 74, 45, 17);
            } else if (Game.showResult) {
                Game.textSprites[0].currentPalette = 0;
                Game.drawText(30, 0, 74, 35, 17);
                unitLabel = Game.concat(Game.concat("".getBytes(), Resources.loadString(36)),
                        Game.concat((": " + Game.distance * (Game.metricUnits ? 5 : 16) / 1024
                                + "." + Game.distance * (Game.metricUnits ? 5 : 16) % 1024 * 10 / 1024
                                + " ").getBytes(),
                                Resources.loadString(Game.metricUnits ? 31 : 33)));
                Game.drawBytes(unitLabel, 0, 74, 48, 17);
            }
        }
    }

    /**
     * Draws a bar sprite frame clipped to a fraction of its own bounds. Background frames 1 and 4
     * repaint the whole bounds first, then the frame is drawn through a clip progress percent
     * wide. Any progress above 0 shows at least one pixel: bounds 40 wide at 2 % give 0.8, which
     * is raised to 1.
     */
    private static void drawProgressBar(int markerX, int markerY,
                                               int frame, int progress) {
        int[] clip = new int[4];
        Car.uiSprite.computeBounds(clip, frame, markerX,
                markerY, 0);
        int filledWidth = (clip[2] - clip[0]) * progress / 100;
        if (progress > 0 && filledWidth == 0) {
            filledWidth = 1;
        }
        Game.graphics.setClip(clip[0], clip[1], clip[2] - clip[0],
                clip[3] - clip[1]);
        Car.uiSprite.drawFrame(Game.graphics, 1, 66, 0, 0);
        Car.uiSprite.drawFrame(Game.graphics, 4, 66, 0, 0);
        Game.graphics.setClip(clip[0], clip[1], filledWidth,
                clip[3] - clip[1]);
        Car.uiSprite.drawFrame(Game.graphics, frame, markerX,
                markerY, 0);
    }

    /**
     * Sets Game.cameraAngle from the engine speed within the gear band picked by Car.carClass (at
     * least 1), eased from cameraBase by the frame time, plus a sway term. The target is 1024 plus
     * 0..1024 scaled by engine speed between gearLimits[band - 1] and gearLimits[band], or a flat
     * 1280 extra from gear 3 up. A band of 2000..4000 at 3000 gives 512, so the target is 1536.
     * rate is deltaMs * 5 in 4096ths; about 820 ms reaches the full target, while 40 ms moves
     * 200/4096, about 5 %, of the way.
     */
    static void updateCamera(int deltaMs) {
        Game.cameraAngle = 1024;
        int segment = Car.carClass;
        if (segment < 1) {
            segment = 1;
        }
        int segStart = Game.player.gearLimits[segment - 1];
        int segEnd = Game.player.gearLimits[segment];
        int angleDelta = 0;
        if (Game.player.gear >= 3) {
            angleDelta = 1280;
        } else {
            angleDelta = (Game.player.engineSpeed - segStart) * 1024 / (segEnd - segStart);
            if (angleDelta > 1024) {
                angleDelta = 1024;
            }
        }
        if (angleDelta < 0) {
            angleDelta = 0;
        }
        Game.cameraAngle += angleDelta;
        int rate = Math.min(Math.max(deltaMs * 5, 0), 4096);
        Game.cameraAngle = Game.cameraBase + (rate * (Game.cameraAngle - Game.cameraBase) >> 12);
        // For non-negative swayPhase, sway adds a multiple of 32 up to 96 from gear 3, or
        // subtracts a multiple of 8 up to 56 below that.
        if (Game.player.gear >= 3) {
            Game.cameraAngle += (Game.swayPhase << 5) % 128;
        } else {
            Game.cameraAngle -= (Game.swayPhase << 3) % 64;
        }
    }

    /**
     * Draws every row of rowSprite at one position. Each row takes rowFrame modulo its own frame
     * count, so rows cycle independently: rowFrame 7 shows frame 1 of a 3-frame row and frame 3 of
     * a 4-frame row.
     */
    static void drawRowSprites(int xPos, int yPos) {
        int row = 0;
        while (row < Game.rowCount) {
            int frame = Game.rowFrame % Game.rowSprite.frameCounts[row];
            Game.rowSprite.drawPart(Game.graphics, row, frame, xPos, yPos, 0);
            row++;
        }
    }

    /**
     * Moves the money popup up 2 pixels per call and advances moneyTimer by the frame time.
     * renderFrame adds moneyDelta to the total once that timer is inside 4000..6000.
     */
    static void drawMoneyPopup() {
        Game.moneyY -= 2;
        Game.drawString("$" + Game.formatNumber(Game.moneyDelta), 0,
                Game.moneyX, Game.moneyY, 20);
        Game.moneyTimer += Game.frameDelta;
    }

    /**
     * Draws a text message on the bottom bar beside a button frame, right-aligned at x 126 or from
     * x 1. Text id 10 draws nothing.
     */
    static void showMessage(int textId, boolean alignRight) {
        if (textId == 10) {
            return;
        } else {
            int textStartX;
            int anchor;
            if (alignRight) {
                textStartX = 126;
                anchor = 40;
                Game.hudBar.drawFrame(Game.graphics, 5, 126, 155, 0);
            } else {
                textStartX = 1;
                anchor = 36;
                Game.hudBar.drawFrame(Game.graphics, 5, 7, 155, 0);
            }
            Game.textSprites[1].currentPalette = 0;
            Game.drawText(textId, 1, textStartX, 155, anchor);
            return;
        }
    }

    /**
     * Fills a box 17 pixels per line plus 2, centered on the 160-pixel screen, with a line just
     * inside its top and bottom edges. It then repaints the bottom bar and adds the right and left
     * soft-key labels; a negative id skips a label. It returns the box top so drawListItemBar rows
     * line up on the same 17-pixel pitch. Three lines give a 53-pixel box at y = (160 - 53) / 2 =
     * 53.
     */
    static int drawDialogBox(int lineCount, int bgColor,
                                   int rightText, int leftText) {
        int boxHeight = 17 * lineCount + 2;
        int boxY = (160 - boxHeight) / 2;
        Game.graphics.setColor(bgColor);
        Painter.fillArea(0, boxY, 128, boxHeight);
        Game.graphics.setColor(16777215);
        Game.graphics.drawLine(0, boxY + 1, 128, boxY + 1);
        Game.graphics.setColor(16777215);
        Game.graphics.drawLine(0, boxY + boxHeight - 2, 128,
                boxY + boxHeight - 2);
        Game.graphics.setColor(Game.barColor);
        Game.graphics.fillRect(0, 144, 128, 16);
        // Both buttons use frame 4, so its width places each label just inside its button.
        int btnWidth = Game.hudBar.getPartWidth(4, 0);
        if (rightText >= 0) {
            Game.hudBar.drawFrame(Game.graphics, 4, 128 - (btnWidth + 2), 160, 0);
            Game.drawText(rightText, 0, 128 - btnWidth - 2, 155, 10);
        }
        if (leftText >= 0) {
            Game.hudBar.drawFrame(Game.graphics, 4, 1, 160, 0);
            Game.drawText(leftText, 0, 2 + btnWidth, 155, 6);
        }
        return boxY;
    }

    /**
     * Fills row number row of a 17-pixel list starting at yOffset, leaving 2 pixels above a
     * 14-pixel fill, and draws a separator on the row's last pixel line. Row 0 at yOffset 53 fills
     * 55..68 and draws the line at 69.
     */
    static void drawListItemBar(int yOffset, int row, int bgColor) {
        Game.graphics.setColor(bgColor);
        Game.graphics.fillRect(0, yOffset + 17 * row + 2, 128, 14);
        Game.graphics.setColor(3156528);
        Game.graphics.drawLine(0, yOffset + 17 * (row + 1) - 1, 128,
                yOffset + 17 * (row + 1) - 1);
    }

    // ── Bottom HUD ──────────────────────────────────────────────

    private static void drawBottomBar() {
        // Button frame at the left and icon at the right, drawn over whatever the bar already
        // holds.
        Game.hudBar.drawFrame(Game.graphics, 4, 1, 160, 0);
        Track2.drawIcon();
    }

    /**
     * Draws the fullscreen map: background, title text, a three-row legend, and the stage image
     * framed by two rectangles, then route dots, target markers and the player arrow on top. Map
     * content is placed at (imgOffsetX, 21 + titleOffset), the image's top-left corner, so path
     * cell (x, y) lands on image pixel (x, y). titleOffset moves everything vertically. An image
     * 100 pixels wide is centered at x = 14.
     */
    static void drawHud() {
        // Setting dirty makes the next renderFrame repaint every HUD part.
        Game.hudFlag = false;
        Game.dirty = true;
        Game.graphics.setColor(4868682);
        Game.graphics.fillRect(0, 0, 128, 160);
        Game.graphics.setColor(2500134);
        Game.graphics.fillRect(4, 141 + Game.titleOffset, 120, 40);
        int imgOffsetX = (128 - Game.titleImage.getWidth()) / 2;
        Game.hudBar.drawFrame(Game.graphics,
                Game.titleLeft ? 4 : 9, 64, 8, 0);
        Game.graphics.setClip(0, 10, 128, 150);
        Game.drawText(Game.chapter + 251, 0, 64, 10 + Game.titleOffset,
                17);
        // Legend rows sit 13 pixels apart, and each text starts at 12 plus the width of frame 9.
        int lineX = Car.uiSprite.getPartWidth(9, 0);
        Car.uiSprite.drawFrame(Game.graphics, 9, 13,
                148 + Game.titleOffset, 0);
        Game.drawText(12, 0, 12 + lineX, 145 + Game.titleOffset, 20);
        Car.uiSprite.drawFrame(Game.graphics, 30, 13,
                161 + Game.titleOffset, 0);
        Game.drawText(13, 0, 12 + lineX, 158 + Game.titleOffset, 20);
        Car.uiSprite.drawFrame(Game.graphics, 29, 13,
                174 + Game.titleOffset, 0);
        Game.drawText(14, 0, 12 + lineX, 171 + Game.titleOffset, 20);
        Game.graphics.drawImage(Game.titleImage, imgOffsetX,
                21 + Game.titleOffset, 0);
        Game.graphics.setColor(2105376);
        Game.graphics.drawRect(imgOffsetX - 1, 20 + Game.titleOffset,
                Game.titleImage.getWidth() + 1, Game.titleImage.getHeight() + 1);
        Game.graphics.setColor(16777215);
        Game.graphics.drawRect(imgOffsetX - 2, 19 + Game.titleOffset,
                Game.titleImage.getWidth() + 3, Game.titleImage.getHeight() + 3);
        // Mode 4 draws its checkpoint route in the second route colour, before the main route.
        if (Game.gameMode == 4) {
            Track2.drawPathHighlight(Game.checkpointRoute,
                Game.checkpointRouteLength, imgOffsetX, 21 + Game.titleOffset);
        }
        // The main route is hidden in modes 1 and 2 while routeHidden is set, in mode 7, without a
        // target track, and in states 72 and 73.
        if ((Game.gameMode != 2 && Game.gameMode != 1 || !Game.routeHidden)
                && Game.gameMode != 7
                && Game.targetTrack != 255
                && Game.targetTrack >= 0 && Game.state != 73
                && Game.state != 72) {
            Track2.drawPathHighlight(Game.routeList,
                Game.routeCount, imgOffsetX, 21 + Game.titleOffset);
        }
        if (Game.gameMode != 4
            && Game.targetTrack != -1 && Game.targetTrack != 255
            && Game.targetTrack >= 0) {
            if (Game.gameMode == 5) {
                // Mode 5 marks every objective point of the mission, including the final one
                // appended at load. Each point is mapped to a cell the same way updateCellOffset
                // does it.
                int segIdx = 0;
                while (segIdx < Game.objectTargets[Game.stageIds[Game.stage][Game.mission]].length) {
                    // The position, the mirror and the cell lookup all use the object's own
                    // track, so the marker lands on that track's path.
                    int cellOffset = Track2.computeOffset(Game.objectIds[Game.stageIds[Game.stage][Game.mission]][segIdx],
                            Game.currentTrack, Game.objectTargets[Game.stageIds[Game.stage][Game.mission]][segIdx]);
                    if (Game.pathDir[Game.objectIds[Game.stageIds[Game.stage][Game.mission]][segIdx]] == 3
                        || Game.pathDir[Game.objectIds[Game.stageIds[Game.stage][Game.mission]][segIdx]] == 0) {
                        cellOffset = Game.pathLength[Game.objectIds[Game.stageIds[Game.stage][Game.mission]][segIdx]]
                                  - cellOffset;
                    }
                    short pathX = 0;
                    short pathY = 0;
                    if (cellOffset < 0 || cellOffset > Game.pathLength[Game.objectIds[Game.stageIds[Game.stage][Game.mission]][segIdx]] - 1) {
                        pathX = Game.startX[Game.currentTrack];
                        pathY = Game.startY[Game.currentTrack];
                    } else {
                        pathX = Game.pathX[Game.objectIds[Game.stageIds[Game.stage][Game.mission]][segIdx]][cellOffset];
                        pathY = Game.pathY[Game.objectIds[Game.stageIds[Game.stage][Game.mission]][segIdx]][cellOffset];
                    }
                    Game.probeX = pathX;
                    Game.probeY = pathY;
                    int markerIdx = segIdx;
                    // Points the player has already passed use the marker index plus 6.
                    if (segIdx < Game.player.checkpointsPassed) {
                        markerIdx += 6;
                    }
                    // The final point is drawn with -1, as in drawTargetMarker.
                    if (segIdx < Game.objectTargets[Game.stageIds[Game.stage][Game.mission]].length - 1) {
                        Game.drawMissionTarget(Game.probeX + imgOffsetX,
                                Game.probeY + 21 + Game.titleOffset, markerIdx);
                    } else {
                        Game.drawMissionTarget(Game.probeX + imgOffsetX,
                                Game.probeY + 21 + Game.titleOffset, -1);
                    }
                    segIdx++;
                }
            } else {
                // Other modes mark the single target cell with frame 9, with the same cell lookup
                // and fallback.
                int cellOffset = Track2.computeOffset(Game.targetTrack,
                        Game.currentTrack, Game.targetPos);
                if (Game.pathDir[Game.targetTrack] == 3
                    || Game.pathDir[Game.targetTrack] == 0) {
                    cellOffset = Game.pathLength[Game.targetTrack] - cellOffset;
                }
                short pathX = 0;
                short pathY = 0;
                if (cellOffset < 0 || cellOffset > Game.pathLength[Game.targetTrack] - 1) {
                    pathX = Game.startX[Game.currentTrack];
                    pathY = Game.startY[Game.currentTrack];
                } else {
                    pathX = Game.pathX[Game.targetTrack][cellOffset];
                    pathY = Game.pathY[Game.targetTrack][cellOffset];
                }
                Game.probeX = pathX;
                Game.probeY = pathY;
                Car.uiSprite.drawFrame(Game.graphics, 9, Game.probeX + imgOffsetX,
                        Game.probeY + 21 + Game.titleOffset, 0);
            }
        }
        // Player arrow: the cell is found and mirrored as in updateSpritePosition, and
        // computeFacingIndex picks the frame from the path direction around the player.
        int cellOffset = Track2.computeOffset(
                Game.player.track, Game.currentTrack, Game.player.position);
        if (Game.player.direction != Game.pathDir[Game.player.track]) {
            cellOffset = Game.pathLength[Game.player.track] - cellOffset;
        }
        short pathX = 0;
        short pathY = 0;
        if (cellOffset < 0 || cellOffset > Game.pathLength[Game.player.track] - 1) {
            pathX = Game.startX[Game.currentTrack];
            pathY = Game.startY[Game.currentTrack];
        } else {
            pathX = Game.pathX[Game.player.track][cellOffset];
            pathY = Game.pathY[Game.player.track][cellOffset];
        }
        Game.probeX = pathX;
        Game.probeY = pathY;
        Car.uiSprite.drawFrame(Game.graphics, Track2.computeFacingIndex(), Game.probeX + imgOffsetX,
                Game.probeY + 21 + Game.titleOffset, 0);
        Game.titleImage.getHeight();
        // Bottom strip with the button frame and its label.
        Game.graphics.setColor(16752128);
        Game.graphics.fillRect(0, 148, 128, 12);
        Game.hudBar.drawFrame(Game.graphics, 4, 1, 160, 0);
        Game.drawText(11, 0, 126, 159, 40);
    }

    /**
     * Turns a 0..100 percentage into a level and applies it to the target car: 0 gives 0, 1-33
     * gives 1, 34-65 gives 2, 66-89 gives 3, and 90 or more gives 4.
     */
    private static void updateSpeedLevel(int percent) {
        int level = 4;
        if (percent < 1) {
            level = 0;
        } else if (percent < 34) {
            level = 1;
        } else if (percent < 66) {
            level = 2;
        } else if (percent < 90) {
            level = 3;
        }
        Game.speedLevel = level;
        CarSetup.applyDifficulty(Game.targetCar, Game.speedLevel);
    }

    /**
     * Adds delta, then clamps and recomputes the level: from 95, +15 clamps to 100, which is level
     * 4.
     */
    static void adjustPercent(int delta) {
        Game.percent += delta;
        Track2.setPercent(Game.percent);
    }

    /**
     * Clamps to 0..100 before the level is derived, so updateSpeedLevel never sees values outside
     * that range.
     */
    static void setPercent(int value) {
        Game.percent = value;
        if (Game.percent > 100) {
            Game.percent = 100;
        } else if (Game.percent < 0) {
            Game.percent = 0;
        }
        Track2.updateSpeedLevel(Game.percent);
    }

    /**
     * Sets the effect-bar bit read by renderFrame, the value the bar shows outside its flashing
     * half-periods, and a 6144-unit timer. renderFrame keeps the bit until shakeTimer is at or
     * below 0.
     */
    static void startEffect(int type) {
        Game.pendingFlags |= 4096;
        Game.shakeAmount = type;
        Game.shakeTimer = 6144;
    }

    /**
     * Chooses the player arrow frame on the fullscreen map from two path cells two positions apart
     * on the player's track. The sign pattern of their difference maps to frames 19 to 26,
     * clockwise from straight up (19) through right (21) and down (23) to up-left (26). When both
     * samples give the same cell, or the track index is out of range so the probe doesn't change,
     * the previous facingIndex is kept.
     */
    static int computeFacingIndex() {
        // With flipView the position is mirrored (trackLength - position - 1), and the second
        // sample is taken 2 before it instead of 2 after.
        int cellOffset = Game.flipView
            ? Game.trackLength[Game.player.track] - Game.player.position - 1
            : Game.player.position;
        Track2.updateCellOffset(Game.player.track, cellOffset);
        // probeX and probeY are copied before the second call overwrites them.
        int prevX = Game.probeX;
        int prevY = Game.probeY;
        Track2.updateCellOffset(Game.player.track, cellOffset + (Game.flipView ? -2 : 2));
        int dx = Game.probeX - prevX;
        int dy = Game.probeY - prevY;
        int facing = dy < 0 && dx == 0 ? 19
              : dy < 0 && dx > 0 ? 20
              : dy == 0 && dx > 0 ? 21
              : dy > 0 && dx > 0 ? 22
              : dy > 0 && dx == 0 ? 23
              : dy > 0 && dx < 0 ? 24
              : dy == 0 && dx < 0 ? 25
              : dy < 0 && dx < 0 ? 26
              : Game.facingIndex;
        Game.facingIndex = facing;
        return facing;
    }

    /**
     * Draws a status screen in stages driven by Game.animStep: the title from step 27, and the
     * wrapped body text and tutorial highlights from step 82. Each text is drawn at its own scale,
     * which is reset to 1 afterwards.
     */
    static void drawStatusPanel(int titleText, int titleScale,
                                      int bodyText, int bodyScale,
                                      boolean useInfoImg,
                                      boolean useTrackImg,
                                      boolean showProgress) {
        Game.setLabels(useInfoImg, useTrackImg);
        if (Game.animStep >= 27) {
            if (titleText >= 0) {
                Resources.setTextScale(titleScale);
                Game.drawText(titleText, 0, 2, 45, 20);
                Resources.setTextScale(1);
            }
            if (Game.animStep >= 82) {
                if (bodyText >= 0) {
                    Resources.setTextScale(bodyScale);
                    byte[] lines = Game.wrapText(
                            Resources.loadString(bodyText), 1, 122);
                    Game.drawMultiLine(lines, 1, 5, 76, 20);
                    Resources.setTextScale(1);
                }
                if (showProgress) {
                    int borderColor = 0;
                    int barColor = 0;
                    // timeMs % 800 / 200 gives four 200 ms phases. Phase 1 uses the first colour
                    // pair, phases 0 and 2 the second, and phase 3 draws no highlight, so the
                    // outlines blink.
                    int blink = (int) Game.timeMs % 800 / 200;
                    if (blink == 1) {
                        borderColor = 16257048;
                        barColor = 9963552;
                    } else if (blink == 0 || blink == 2) {
                        borderColor = 16316440;
                        barColor = 14730019;
                    }
                    // tutorial highlights around the controls being explained
                    if (Game.freeRide
                        || !(Game.chapter == 0 && Game.stage == 0
                             && Game.mission < 2)) {
                        // Chapter 1 stage 0 mission 2 highlights the strip at (52, 6). Chapter 1
                        // stage 1 mission 1 highlights (52, 30) during tutorial steps 2 and 3.
                        // Free ride gets none of them.
                        if (Game.freeRide
                            || !(Game.chapter == 1 && Game.stage == 0
                                 && Game.mission == 2)) {
                            if (!Game.freeRide && Game.chapter == 1
                                && Game.stage == 1 && Game.mission == 1
                                && (Game.tutorialStep == 2 || Game.tutorialStep == 3)
                                && blink != 3) {
                                Track2.drawOutlinedRect(52, 30, 70, 16,
                                    borderColor, barColor);
                            }
                        } else if (blink != 3) {
                            Track2.drawOutlinedRect(52, 6, 40, 4,
                                borderColor, barColor);
                        }
                    } else {
                        // Chapter 0 stage 0: mission 0 highlights the icon corner during the first
                        // two tutorial steps, and mission 1 highlights the strip at (96, 13)
                        // during step 1. The icon itself is drawn even in the blank phase.
                        if (Game.mission == 0 && Game.tutorialStep < 2) {
                            Track2.drawIcon();
                            if (blink != 3) {
                                Track2.drawOutlinedRect(
                                    1, 0, 39, 39, borderColor, barColor);
                            }
                        }
                        if (Game.mission == 1 && Game.tutorialStep == 1) {
                            if (blink != 3) {
                                Track2.drawOutlinedRect(96, 13, 22, 4,
                                    borderColor, barColor);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True for missions 0-2 of stage 0; the chapter isn't checked.
     */
    static boolean isTutorialStage() {
        if (Game.stage == 0 && Game.mission < 3) {
            return true;
        } else {
            return false;
        }
    }

    // ── Resource loading ────────────────────────────────────────

    static Sprite loadSprite(int idx, boolean predecode,
                                    int width, int height) throws Exception {
        // Loads a sprite from resource block idx. With predecode, cacheImages runs for each
        // palette in turn before clearCache is called.
        Sprite sprite = new Sprite();
        sprite.load(Resources.readBlock(idx), 0, width, height);
        if (predecode) {
            int p = 0;
            while (p < sprite.paletteCount) {
                sprite.cacheImages(p, width, height, -1);
                p++;
            }
            sprite.clearCache();
        }
        return sprite;
    }

    /**
     * Drops the sprite in cache slot idx. drawMenu and drawTitleScreen reload a slot when they
     * find it null.
     */
    static void clearCache(int idx) {
        Game.imageCache[idx] = null;
    }

    // ── State machine ───────────────────────────────────────────

    static final boolean runLoadStep() throws Exception {
        // Runs one step of the menu load per call, chosen by Game.loadStep, then advances the step
        // and returns false. Step 18 returns true without advancing, so further calls keep
        // returning true. Steps without a case (0 and 13) only advance. A resource opened in one
        // step stays open for the following ones: /5 from step 4 to step 6, and /6 from step 7 to
        // step 14.
        System.gc();
        switch (Game.loadStep) {
            case 1 -> {
                Resources.openResource("/4");
                Resources.loadImageAt(0, Game.splashId);
                Resources.closeResource();
            }
            case 2 -> {
                int k = 0;
                while (k < Game.menuSelection.length) {
                    Game.menuSelection[k] = 0;
                    k++;
                }
            }
            case 3 -> {
                // A paused flag is consumed and switches music off. Otherwise music is switched on
                // outside free ride when enabled; in the remaining case it is switched on and
                // straight off again.
                if (Game.musicPaused) {
                    Game.musicPaused = false;
                    Resources.setMusic(false);
                } else if (!Game.freeRide && Game.musicEnabled) {
                    Resources.setMusic(true);
                } else {
                    Resources.setMusic(true);
                    Resources.setMusic(false);
                }
                Game.freeRide = false;
                Game.screenId = 10;
                Game.selectedCar = 0;
            }
            case 4 -> Resources.openResource("/5");
            case 5 -> {
                // The background is loaded once and reused as the menu image. The banner is built
                // from it only when none exists yet.
                if (Game.backgroundImage == null) {
                    Game.backgroundImage = Resources.loadImage(4);
                }
                if (Game.menuImage == null) {
                    Game.menuImage = Game.backgroundImage;
                    if (Game.bannerImage == null) {
                        Game.bannerImage = Game.makeBanner(Game.menuImage,
                            50, 128, 160);
                    }
                }
                System.gc();
            }
            case 6 -> {
                Game.logoImage = Resources.loadImage(5);
                Resources.closeResource();
            }
            case 7 -> {
                Resources.openResource("/6");
            }
            case 8 -> {
                // The old sprite set is released and collected before the replacement is read, so
                // the two sets aren't held at the same time.
                Game.textSprites[1] = null;
                System.gc();
                Game.loadSpriteSet(0, 1);
            }
            case 9 -> {
                Game.textSprites[0] = null;
                System.gc();
                Game.loadSpriteSet(1, 0);
                Game.textSprites[0].cacheImages(0, 0, -1, -1);
                Game.textSprites[0].clearCache();
            }
            case 10 -> System.gc();
            // Resets the slot index used by the sprite load that follows.
            case 11 -> Game.loadIndex = 0;
            case 12 -> Game.loadSpriteSlot(26, true);
            case 14 -> Resources.closeResource();
            case 15 -> Game.scoreSlots = new int[8];
            case 16 -> {
                Resources.openResource("/7");
                Resources.loadStatic(0);
                Resources.closeResource();
            }
            case 17 -> Sprite.tick();
            case 18 -> {
                return true;
            }
            default -> {
            }
        }
        Game.loadStep++;
        return false;
    }

    /**
     * Releases cached sprite slots 0-29 except slot 27, resets the menu selections, and frees the
     * shared resource data, images, and the logo and extra images.
     */
    static void unloadTrackData() throws Exception {
        int k = 0;
        while (k < 30) {
            if (k != 27) {
                Track2.clearCache(k);
            }
            k++;
        }
        k = 0;
        while (k < Game.menuSelection.length) {
            Game.menuSelection[k] = 0;
            k++;
        }
        System.out.println("TEST STOP 1");
        Resources.releaseData();
        Resources.releaseSlot(0);
        Resources.releaseBank(0);
        Resources.freeImages();
        Game.logoImage = null;
        Game.extraImage = null;
    }

    /**
     * Builds a level one step per call, like runLoadStep: Game.loadStep picks the step, the
     * counter advances afterwards, and step 63 returns true without advancing. Steps 12 to 49 fall
     * to the default branch, which loads one requested sprite slot per call; those 38 steps cover
     * all 30 slots plus the call that closes the resource. The map is read (step 2) before it is
     * traced (step 3). Cars are created in step 7 before step 11 requests the player's car slot,
     * and step 50 binds the loaded slots only after that loading.
     */
    static final boolean runInitStep() throws Exception {
        System.gc();
        switch (Game.loadStep) {
            case 0, 62 -> {
            }
            case 1 -> {
                // Fixed-size tables: 9 grid entries and 8 racer entries, with up to 10 cars per
                // racer and traffic group.
                Game.spriteNeeded = new boolean[30];
                Game.racerIds = new int[8];
                Game.gridX = new int[9];
                Game.gridY = new int[9];
                Game.gridSpeed = new int[9];
                Game.racerX = new int[8];
                Game.racerY = new int[8];
                Game.racerSpeed = new int[8];
                Game.gridState = new int[9];
                Game.racerState = new int[8];
                Game.gridTimer = new int[9];
                Game.gridScore = new int[9];
                Game.racerCount = new short[8];
                Game.racerGrid = new Car[8][10];
                Game.trafficCount = new short[8];
                Game.trafficGrid = new Car[8][10];
                Game.laneX = new int[9];
                Game.laneY = new int[9];
                Game.laneSpeed = new int[9];
            }
            // The chapter's map data, read before the next step traces the track image.
            case 2 -> Resources.loadMap(Game.stageImageIds[Game.chapter][0]);
            case 3 -> Track2.loadTrackData();
            case 4 -> {
                // Music restarts here only when a restart was requested and music isn't paused;
                // the request is consumed either way.
                if (!Game.musicPaused && Game.musicRestart) {
                    Resources.setMusic(true);
                }
                Game.musicRestart = false;
            }
            case 5 -> {
                Resources.openResource("/7");
                Resources.closeResource();
            }
            case 6 -> {
                // Reads the stage script: groups, then missions, zones, route definitions and
                // lights, in one fixed byte order that has to match the resource. Free ride uses
                // group 4, chapters 0 and 1 use groups 1 and 2, and any later chapter uses group
                // 3. Every list is preceded by its count.
                Resources.openResource("/1");
                int group = 0;
                if (Game.freeRide) {
                    Game.prepareFreeRide();
                    group = 4;
                } else if (Game.chapter == 0) {
                    group = 1;
                } else if (Game.chapter == 1) {
                    group = 2;
                } else {
                    group = 3;
                }
                Resources.loadGroup(group);
                Game.groupCount = Resources.readByte();
                Game.groupNameIds = new short[Game.groupCount];
                Game.groupTextCounts = new short[Game.groupCount];
                Game.groupTextIds = new short[Game.groupCount][];
                Game.groupKinds = new short[Game.groupCount];
                Game.groupTitleIds = new short[Game.groupCount];
                Game.groupCarIds = new short[Game.groupCount];
                Game.groupColors = new short[Game.groupCount];
                Game.groupMusic = new short[Game.groupCount];
                Game.groupAreas = new short[Game.groupCount];
                Game.groupRewards = new short[Game.groupCount];
                Game.groupRanks = new short[Game.groupCount];
                Game.groupUnlocks = new short[Game.groupCount];
                Game.stageMissionCount = new short[Game.groupCount];
                Game.stageIds = new short[Game.groupCount][];
                Game.groupBonusCounts = new int[Game.groupCount];
                Game.groupBonusIds = new short[Game.groupCount][];
                Game.groupExtraCounts = new int[Game.groupCount];
                Game.groupExtraIds = new int[Game.groupCount][];
                Game.groupMapX = new short[Game.groupCount];
                Game.groupMapY = new short[Game.groupCount];
                Game.groupMinTimes = new int[Game.groupCount];
                Game.groupMaxTimes = new int[Game.groupCount];
                int n = 0;
                while (n < Game.groupCount) {
                    Game.groupNameIds[n] = (short) Resources.readShort();
                    Game.groupTextCounts[n] = (short) Resources.readByte();
                    Game.groupTextIds[n] = new short[Game.groupTextCounts[n]];
                    int k = 0;
                    while (k < Game.groupTextCounts[n]) {
                        Game.groupTextIds[n][k] = (short) Resources.readShort();
                        k++;
                    }
                    Game.groupKinds[n] = (short) Resources.readByte();
                    Game.groupTitleIds[n] = (short) Resources.readShort();
                    Game.groupCarIds[n] = (short) Resources.readByte();
                    Game.groupColors[n] = (short) Resources.readByte();
                    Game.groupMusic[n] = (short) Resources.readByte();
                    Game.groupAreas[n] = (short) Resources.readByte();
                    Game.groupUnlocks[n] = (short) Resources.readByte();
                    Game.groupRewards[n] = (short) Resources.readByte();
                    Game.groupRanks[n] = (short) Resources.readByte();
                    Game.stageMissionCount[n] = (short) Resources.readByte();
                    Game.stageIds[n] = new short[Game.stageMissionCount[n]];
                    k = 0;
                    while (k < Game.stageMissionCount[n]) {
                        Game.stageIds[n][k] = (short) Resources.readByte();
                        k++;
                    }
                    Game.groupBonusCounts[n] = Resources.readByte();
                    Game.groupBonusIds[n] = new short[Game.groupBonusCounts[n]];
                    k = 0;
                    while (k < Game.groupBonusCounts[n]) {
                        Game.groupBonusIds[n][k] = (short) Resources.readByte();
                        k++;
                    }
                    Game.groupMapX[n] = (short) Resources.readByte();
                    Game.groupMapY[n] = (short) Resources.readByte();
                    Game.groupMinTimes[n] = Resources.readByte();
                    Game.groupMaxTimes[n] = Resources.readByte();
                    n++;
                }
                if (!Game.freeRide) {
                    // missionIdx comes from the group table just read, so it is set after the
                    // group loop.
                    Game.missionIdx = Game.stageIds[Game.stage][Game.mission];
                }
                Game.missionCount = Resources.readByte();
                Game.missionNameIds = new short[Game.missionCount];
                Game.missionTextCounts = new short[Game.missionCount];
                Game.missionTextIds = new short[Game.missionCount][];
                Game.missionHintSound = new short[Game.missionCount];
                Game.missionLabelIds = new int[Game.missionCount];
                Game.missionTimeLimit = new short[Game.missionCount];
                Game.missionModes = new short[Game.missionCount];
                Game.missionArea = new int[Game.missionCount];
                Game.missionIcons = new short[Game.missionCount];
                Game.missionBonus = new int[Game.missionCount];
                Game.missionStartTracks = new short[Game.missionCount];
                Game.missionStartDirs = new short[Game.missionCount];
                Game.missionStartNodes = new short[Game.missionCount];
                Game.missionEndTracks = new short[Game.missionCount];
                Game.missionEndDirs = new short[Game.missionCount];
                Game.finalObjectIds = new short[Game.missionCount];
                Game.finalObjectTargets = new short[Game.missionCount];
                Game.missionRacerCount = new short[Game.missionCount];
                Game.missionRacers = new short[Game.missionCount][];
                Game.missionNight = new boolean[Game.missionCount];
                Game.missionTimeBonus = new int[Game.missionCount];
                Game.missionItemCounts = new int[Game.missionCount];
                Game.missionItems = new int[Game.missionCount][];
                Game.stageHealth = new short[Game.missionCount];
                Game.stageHealthMax = new short[Game.missionCount];
                Game.missionPointCount = new short[Game.missionCount];
                Game.objectIds = new short[Game.missionCount][];
                Game.objectTargets = new short[Game.missionCount][];
                Game.missionSpawnMode = new byte[Game.missionCount];
                Game.missionSpawnCount = new byte[Game.missionCount];
                Game.spawnTracks = new byte[Game.missionCount][];
                Game.spawnDirs = new byte[Game.missionCount][];
                Game.spawnPositions = new int[Game.missionCount][];
                Game.spawnKinds = new byte[Game.missionCount][];
                Game.spawnColors = new byte[Game.missionCount][];
                Game.spawnModes = new byte[Game.missionCount][];
                Game.spawnActive = new boolean[Game.missionCount][];
                Game.spawnDelays = new int[Game.missionCount][];
                Game.spawnSpeeds = new int[Game.missionCount][];
                Game.spawnFlags = new byte[Game.missionCount][];
                Game.missionCarIds = new short[Game.missionCount];
                n = 0;
                while (n < Game.missionCount) {
                    Game.missionNameIds[n] = (short) Resources.readShort();
                    Game.missionTextCounts[n] = (short) Resources.readByte();
                    Game.missionTextIds[n] = new short[Game.missionTextCounts[n]];
                    int k = 0;
                    while (k < Game.missionTextCounts[n]) {
                        Game.missionTextIds[n][k] = (short) Resources.readShort();
                        k++;
                    }
                    Game.missionHintSound[n] = (short) Resources.readShort();
                    Game.missionLabelIds[n] = Resources.readShort();
                    Game.missionCarIds[n] = (short) Resources.readByte();
                    Game.missionTimeLimit[n] = (short) Resources.readShort();
                    Game.missionModes[n] = (short) Resources.readByte();
                    Game.missionArea[n] = Resources.readShort();
                    Game.stageHealthMax[n] = (short) Resources.readShort();
                    Game.missionPointCount[n] = (short) Resources.readByte();
                    // Object id and target rows get one more slot than the count read, for the
                    // final object and target appended after the spawn data.
                    Game.objectIds[n] = new short[Game.missionPointCount[n] + 1];
                    k = 0;
                    while (k < Game.missionPointCount[n]) {
                        Game.objectIds[n][k] = (short) Resources.readByte();
                        k++;
                    }
                    // The target list carries its own count, which replaces the id count in
                    // missionPointCount.
                    Game.missionPointCount[n] = (short) Resources.readByte();
                    Game.objectTargets[n] = new short[Game.missionPointCount[n] + 1];
                    k = 0;
                    while (k < Game.missionPointCount[n]) {
                        Game.objectTargets[n][k] = (short) Resources.readByte();
                        k++;
                    }
                    Game.missionBonus[n] = Resources.readByte();
                    Game.missionSpawnMode[n] = (byte) Resources.readByte();
                    Game.missionSpawnCount[n] = (byte) Resources.readByte();
                    // Spawn arrays are also one longer than the count; the extra slot isn't read
                    // from the resource and keeps its default value.
                    Game.spawnTracks[n] = new byte[Game.missionSpawnCount[n] + 1];
                    Game.spawnDirs[n] = new byte[Game.missionSpawnCount[n] + 1];
                    Game.spawnPositions[n] = new int[Game.missionSpawnCount[n] + 1];
                    Game.spawnKinds[n] = new byte[Game.missionSpawnCount[n] + 1];
                    Game.spawnColors[n] = new byte[Game.missionSpawnCount[n] + 1];
                    Game.spawnModes[n] = new byte[Game.missionSpawnCount[n] + 1];
                    Game.spawnActive[n] = new boolean[Game.missionSpawnCount[n] + 1];
                    Game.spawnDelays[n] = new int[Game.missionSpawnCount[n] + 1];
                    Game.spawnSpeeds[n] = new int[Game.missionSpawnCount[n] + 1];
                    Game.spawnFlags[n] = new byte[Game.missionSpawnCount[n] + 1];
                    k = 0;
                    while (k < Game.missionSpawnCount[n]) {
                        Game.spawnTracks[n][k] = (byte) Resources.readByte();
                        k++;
                    }
                    k = 0;
                    while (k < Game.missionSpawnCount[n]) {
                        Game.spawnDirs[n][k] = (byte) Resources.readByte();
                        k++;
                    }
                    k = 0;
                    while (k < Game.missionSpawnCount[n]) {
                        Game.spawnPositions[n][k] = Resources.readShort();
                        k++;
                    }
                    k = 0;
                    while (k < Game.missionSpawnCount[n]) {
                        Game.spawnKinds[n][k] = (byte) Resources.readByte();
                        k++;
                    }
                    k = 0;
                    while (k < Game.missionSpawnCount[n]) {
                        Game.spawnColors[n][k] = (byte) Resources.readByte();
                        k++;
                    }
                    k = 0;
                    while (k < Game.missionSpawnCount[n]) {
                        Game.spawnModes[n][k] = (byte) Resources.readByte();
                        k++;
                    }
                    k = 0;
                    while (k < Game.missionSpawnCount[n]) {
                        Game.spawnActive[n][k] = Resources.readByte() == 1;
                        k++;
                    }
                    k = 0;
                    while (k < Game.missionSpawnCount[n]) {
                        Game.spawnDelays[n][k] = Resources.readShort();
                        k++;
                    }
                    k = 0;
                    while (k < Game.missionSpawnCount[n]) {
                        Game.spawnSpeeds[n][k] = Resources.readShort();
                        k++;
                    }
                    k = 0;
                    while (k < Game.missionSpawnCount[n]) {
                        Game.spawnFlags[n][k] = (byte) Resources.readByte();
                        k++;
                    }
                    Game.missionIcons[n] = (short) Resources.readByte();
                    Game.missionStartTracks[n] = (short) Resources.readByte();
                    Game.missionStartDirs[n] = (short) Resources.readByte();
                    Game.missionStartNodes[n] = (short) Resources.readByte();
                    Game.missionEndTracks[n] = (short) Resources.readByte();
                    Game.missionEndDirs[n] = (short) Resources.readByte();
                    Game.finalObjectIds[n] = (short) Resources.readByte();
                    // The final object and target go into the last slot of their rows, which
                    // drawTargetMarker and drawHud treat as the final objective.
                    Game.objectIds[n][Game.objectIds[n].length - 1] = Game.finalObjectIds[n];
                    Game.finalObjectTargets[n] = (short) Resources.readByte();
                    Game.objectTargets[n][Game.objectTargets[n].length - 1] = Game.finalObjectTargets[n];
                    // Only bit 0 of this byte is used.
                    if ((Resources.readByte() & 1) == 1) {
                        Game.missionNight[n] = true;
                    } else {
                        Game.missionNight[n] = false;
                    }
                    Game.missionTimeBonus[n] = Resources.readShort();
                    Game.missionItemCounts[n] = Resources.readByte();
                    Game.missionItems[n] = new int[Game.missionItemCounts[n]];
                    k = 0;
                    while (k < Game.missionItemCounts[n]) {
                        Game.missionItems[n][k] = Resources.readByte();
                        k++;
                    }
                    Game.missionRacerCount[n] = (short) Resources.readByte();
                    Game.missionRacers[n] = new short[Game.missionRacerCount[n]];
                    k = 0;
                    while (k < Game.missionRacerCount[n]) {
                        Game.missionRacers[n][k] = (short) Resources.readByte();
                        k++;
                    }
                    n++;
                }
                // Zone records follow the missions, with length-prefixed link and exit lists read
                // in the same way.
                Game.zoneCount = Resources.readByte();
                Game.zoneTracks = new short[Game.zoneCount];
                Game.zoneStarts = new short[Game.zoneCount];
                Game.zoneEnds = new short[Game.zoneCount];
                Game.zoneKinds = new short[Game.zoneCount];
                Game.zoneColors = new short[Game.zoneCount];
                Game.zoneLinkCounts = new short[Game.zoneCount];
                Game.zoneExitCounts = new short[Game.zoneCount];
                Game.zoneLefts = new short[Game.zoneCount];
                Game.zoneRights = new short[Game.zoneCount];
                // These two are sized by zoneCount and filled per zone.
                Game.zoneLinks = new short[Game.zoneCount][];
                Game.zoneExits = new short[Game.zoneCount][];
                Game.zoneSpeeds = new short[Game.zoneCount];
                Game.zoneX = new short[Game.zoneCount];
                Game.zoneY = new short[Game.zoneCount];
                Game.zoneDirs = new short[Game.zoneCount];
                Game.zoneMins = new int[Game.zoneCount];
                Game.zoneMaxes = new int[Game.zoneCount];
                Game.zoneEnabled = new boolean[Game.zoneCount];
                Game.zoneSounds = new short[Game.zoneCount];
                Game.zoneIcons = new short[Game.zoneCount];
                Game.zoneRadii = new short[Game.zoneCount];
                n = 0;
                while (n < Game.zoneCount) {
                    Game.zoneTracks[n] = (short) Resources.readByte();
                    Game.zoneStarts[n] = (short) Resources.readByte();
                    Game.zoneEnds[n] = (short) Resources.readByte();
                    Game.zoneKinds[n] = (short) Resources.readByte();
                    Game.zoneColors[n] = (short) Resources.readByte();
                    Game.zoneLefts[n] = (short) Resources.readByte();
                    Game.zoneRights[n] = (short) Resources.readByte();
                    Game.zoneLinkCounts[n] = (short) Resources.readByte();
                    Game.zoneLinks[n] = new short[Game.zoneLinkCounts[n]];
                    int k = 0;
                    while (k < Game.zoneLinkCounts[n]) {
                        Game.zoneLinks[n][k] = (short) Resources.readByte();
                        k++;
                    }
                    Game.zoneExitCounts[n] = (short) Resources.readByte();
                    Game.zoneExits[n] = new short[Game.zoneExitCounts[n]];
                    k = 0;
                    while (k < Game.zoneExitCounts[n]) {
                        Game.zoneExits[n][k] = (short) Resources.readByte();
                        k++;
                    }
                    Game.zoneSpeeds[n] = (short) Resources.readByte();
                    Game.zoneX[n] = (short) Resources.readShort();
                    Game.zoneY[n] = (short) Resources.readShort();
                    Game.zoneDirs[n] = (short) Resources.readByte();
                    Game.zoneMins[n] = Resources.readByte();
                    Game.zoneMaxes[n] = Resources.readByte();
                    if (Resources.readByte() == 1) {
                        Game.zoneEnabled[n] = true;
                    } else {
                        Game.zoneEnabled[n] = false;
                    }
                    Game.zoneSounds[n] = (short) Resources.readByte();
                    Game.zoneIcons[n] = (short) Resources.readByte();
                    Game.zoneRadii[n] = (short) Resources.readByte();
                    n++;
                }
                Game.routeDefCount = Resources.readByte();
                Game.routeStartTracks = new short[Game.routeDefCount];
                Game.routeNodeCounts = new short[Game.routeDefCount];
                Game.routeTurnCounts = new short[Game.routeDefCount];
                Game.routeStopCounts = new short[Game.routeDefCount];
                Game.routeTimeCounts = new short[Game.routeDefCount];
                Game.routeCarCounts = new int[Game.routeDefCount];
                Game.routeEventCounts = new int[Game.routeDefCount];
                Game.routeNodes = new short[Game.routeDefCount][];
                Game.routeTurns = new short[Game.routeDefCount][];
                Game.routeStops = new short[Game.routeDefCount][];
                Game.routeTimes = new short[Game.routeDefCount][];
                Game.routeCars = new int[Game.routeDefCount][];
                Game.routeEvents = new int[Game.routeDefCount][];
                n = 0;
                while (n < Game.routeDefCount) {
                    Game.routeStartTracks[n] = (short) Resources.readByte();
                    // A stored start track of 0 is read as -1.
                    if (Game.routeStartTracks[n] == 0) {
                        Game.routeStartTracks[n] = -1;
                    }
                    Game.routeNodeCounts[n] = (short) Resources.readByte();
                    Game.routeNodes[n] = new short[Game.routeNodeCounts[n]];
                    int k = 0;
                    while (k < Game.routeNodeCounts[n]) {
                        Game.routeNodes[n][k] = (short) Resources.readByte();
                        k++;
                    }
                    Game.routeTurnCounts[n] = (short) Resources.readByte();
                    Game.routeTurns[n] = new short[Game.routeTurnCounts[n]];
                    k = 0;
                    while (k < Game.routeTurnCounts[n]) {
                        Game.routeTurns[n][k] = (short) Resources.readByte();
                        k++;
                    }
                    Game.routeStopCounts[n] = (short) Resources.readByte();
                    Game.routeStops[n] = new short[Game.routeStopCounts[n]];
                    k = 0;
                    while (k < Game.routeStopCounts[n]) {
                        Game.routeStops[n][k] = (short) Resources.readByte();
                        k++;
                    }
                    Game.routeTimeCounts[n] = (short) Resources.readByte();
                    Game.routeTimes[n] = new short[Game.routeTimeCounts[n]];
                    k = 0;
                    while (k < Game.routeTimeCounts[n]) {
                        Game.routeTimes[n][k] = (short) Resources.readShort();
                        k++;
                    }
                    Game.routeCarCounts[n] = Resources.readByte();
                    Game.routeCars[n] = new int[Game.routeCarCounts[n]];
                    k = 0;
                    while (k < Game.routeCarCounts[n]) {
                        Game.routeCars[n][k] = Resources.readByte();
                        k++;
                    }
                    Game.routeEventCounts[n] = Resources.readByte();
                    Game.routeEvents[n] = new int[Game.routeEventCounts[n]];
                    k = 0;
                    while (k < Game.routeEventCounts[n]) {
                        Game.routeEvents[n][k] = Resources.readByte();
                        k++;
                    }
                    n++;
                }
                Game.lightCount = (byte) Resources.readByte();
                Game.lightTracks = new byte[Game.lightCount];
                Game.lightDirs = new byte[Game.lightCount];
                Game.lightPositions = new int[Game.lightCount];
                n = 0;
                while (n < Game.lightCount) {
                    // low nibble is the track, high nibble the direction
                    byte tempByte = (byte) Resources.readByte();
                    // A byte 0x23 gives track 3 and direction 2.
                    Game.lightTracks[n] = (byte) (tempByte & 15);
                    Game.lightDirs[n] = (byte) ((tempByte & 240) >> 4);
                    Game.lightPositions[n] = Resources.readShort();
                    n++;
                }
                Resources.closeResource();
            }
            case 7 -> {
                // The player is created first because the rivals copy it below and the slot chosen
                // here is requested in step 11. Free ride uses the selected car and mode 11, while
                // missions take the mode and car from the mission tables.
                Game.player = new Car(0);
                if (Game.freeRide) {
                    Game.carSpriteSlot = Game.loadCar(Game.selectedCar, Game.player);
                    Game.gameMode = 11;
                    Game.missionMode = false;
                    Game.softKeysReady = true;
                } else {
                    Game.gameMode = Game.missionModes[Game.stageIds[Game.stage][Game.mission]];
                    Game.carSpriteSlot = Game.loadCar(Game.missionCarIds[Game.missionIdx], Game.player);
                }
                Game.specialCars = new Car[2];
                int k = 0;
                while (k < 2) {
                    Game.specialCars[k] = new Car(6);
                    Game.specialCars[k].stats = new short[31];
                    Game.specialCars[k].stats[7] = 250;
                    Game.specialCars[k].stats[11] = 200;
                    k++;
                }
                Game.blips = new Car[2];
                k = 0;
                while (k < 2) {
                    Game.blips[k] = new Car(2);
                    Game.blips[k].stats = new short[31];
                    Game.blips[k].stats[7] = 120;
                    Game.blips[k].stats[11] = 200;
                    k++;
                }
                // Each rival starts as a copy of the player before its own stat values are set.
                Game.rivals = new Car[3];
                k = 0;
                while (k < 3) {
                    Game.rivals[k] = new Car(1);
                    Game.rivals[k].copyFrom(Game.player);
                    Game.rivals[k].stats[7] = 120;
                    Game.rivals[k].stats[11] = 200;
                    k++;
                }
                Game.targetCar = new Car(3);
                Game.loadCar(3, Game.targetCar);
                // The target car's stat 11 is halved after loading.
                Game.targetCar.stats[11] /= 2;
                System.gc();
            }
            case 8 -> {
                // Resets the count of requested sprite slots before steps 9 to 11 request them.
                Game.spriteLoadCount = 0;
                Resources.loadFlag(false);
            }
            case 9 -> {
                Game.requestSprite(8);
                Game.requestSprite(9);
            }
            case 10 -> {
                Game.requestSprite(21);
                Game.requestSprite(22);
                Game.requestSprite(25);
                Game.requestSprite(23);
            }
            case 11 -> {
                Game.requestSprite(Game.carSpriteSlot);
                Game.requestSprite(17);
                Game.requestSprite(24);
                Game.requestSprite(19);
                Game.requestSprite(7);
                Game.requestSprite(29);
                Game.requestSprite(12);
                Game.loadIndex = 0;
                // /6 stays open for the default-branch loading that follows, and is closed when
                // that scan runs past slot 29.
                Resources.openResource("/6");
            }
            case 50 -> {
                // Binds the loaded slots to the sprite fields used for drawing, which depends on
                // the default-branch loading having finished.
                Game.hudBar = Game.imageCache[21];
                Game.hudNum = Game.imageCache[25];
                Car.uiSprite = Game.imageCache[22];
                Car.iconSprite = Game.imageCache[23];
                Car.carSprite = Game.imageCache[Game.carSpriteSlot];
                Game.rowSprite = Game.imageCache[24];
                Car.gaugeSprite = Game.imageCache[8];
                Car.markerSprite = Game.imageCache[9];
            }
            case 51 -> {
                int size;
                // frameImages and frameData are sized with the current dynamicFrameCount, which
                // step 53 then resets to 0.
                Game.frameImages = new Image[size = 19 + Game.extraFrameCount
                                 + Game.dynamicFrameCount][];
                Game.frameData = new byte[size][];
            }
            case 52 -> {
                // Copies frames from sprite slots 7, 12, 19 and 29 into fixed frame entries. Entry
                // 8 shares entry 9's data and images, and the source slots are released
                // afterwards.
                Painter.extractFrames(4, 7, 4, -1, -1, 3);
                Painter.extractFrames(0, 7, 0, -1, -1, 3);
                Painter.extractFrames(1, 7, 1, -1, -1, 3);
                Painter.extractFrames(2, 7, 2, -1, -1, 3);
                Painter.extractFrames(3, 7, 3, -1, -1, 3);
                Painter.extractFrames(5, 12, 0, -1, -1, 3);
                Painter.extractFrames(6, 12, 1, -1, -1, 3);
                Painter.extractFrames(7, 12, 2, -1, -1, 3);
                Painter.extractFrames(9, 12, 4, -1, -1, 3);
                Game.frameData[8] = Game.frameData[9];
                Game.frameImages[8] = Game.frameImages[9];
                Painter.extractFrames(15, 19, 0, -1, -1, 3);
                Painter.extractFrames(16, 19, 1, -1, -1, 3);
                Painter.extractFrames(17, 19, 2, -1, -1, 3);
                Painter.extractFrames(18, 29, 0, -1, -1, 3);
                Track2.clearCache(7);
                Track2.clearCache(29);
                Track2.clearCache(19);
                Track2.clearCache(12);
                System.gc();
            }
            case 53 -> {
                Game.dynamicFrameCount = 0;
                // Each of these slots builds its palette-0 images and then clears its sprite
                // cache.
                Game.imageCache[Game.carSpriteSlot].cacheImages(0, 0, -1, -1);
                Game.imageCache[Game.carSpriteSlot].clearCache();
                Game.imageCache[17].cacheImages(0, 0, -1, -1);
                Game.imageCache[17].clearCache();
                Game.imageCache[24].cacheImages(0, 0, -1, -1);
                Game.imageCache[24].clearCache();
                Game.imageCache[8].cacheImages(0, 0, -1, -1);
                Game.imageCache[8].clearCache();
                Game.imageCache[9].cacheImages(0, 0, -1, -1);
                Game.imageCache[9].clearCache();
                Game.imageCache[22].cacheImages(0, 0, -1, -1);
                Game.imageCache[22].clearCache();
                Game.imageCache[23].cacheImages(0, 0, -1, -1);
                Game.imageCache[23].clearCache();
                Car.trackSprite = Game.imageCache[17];
            }
            case 54 -> {
                Game.imageCache[21].cacheImages(0, 0, -1, -1);
                Game.imageCache[21].clearCache();
                Game.imageCache[25].cacheImages(0, 0, -1, -1);
                Game.imageCache[25].clearCache();
            }
            case 55 -> Resources.loadFlag(true);
            case 56 -> {
                // The default branch that reads spriteNeeded only runs for steps 12 to 49, so the
                // array can go.
                Game.spriteNeeded = null;
                Track2.initLoadTables();
            }
            case 57 -> {
                Resources.openResource("/5");
                Game.skyImage = Resources.loadImage(Game.imageIds[1]);
                // Room for 49 tile images; step 61 reads their widths.
                Game.tileImages = new Image[1][49];
                Game.loadIndex = 0;
            }
            case 58 -> {
                Game.horizonImages = new Image[1];
                Game.horizonImages[Game.loadIndex] = Resources.loadImage(
                    Game.imageIds[2 + Game.loadIndex]);
                Game.loadIndex = 0;
            }
            case 59 -> {
                System.gc();
                Resources.closeResource();
            }
            case 60 -> {
                // The palette buffer exists only while loadPalette runs, and imageIds is dropped
                // after it.
                Game.paletteBuffer = new int[1024];
                Resources.loadPalette(0);
                Game.imageIds = null;
                Game.paletteBuffer = null;
            }
            case 61 -> {
                Game.tileColumns = new short[49];
                int k = 0;
                while (k < 49) {
                    // Each loaded tile's width divided by tileWidth gives its column count; tiles
                    // that weren't loaded keep 0.
                    if (Game.tileImages[0][k] != null) {
                        Game.tileColumns[k] = (short) (Game.tileImages[0][k].getWidth() / Game.tileWidth);
                    }
                    k++;
                }
                System.gc();
            }
            case 63 -> {
                return true;
            }
            default -> {
                // load the requested sprite slots one per step
                if (Game.spriteLoadCount > 0) {
                    // Skips slots nobody requested. Once past slot 29, the scan resets and closes
                    // the resource opened in step 11, and later default steps do nothing because
                    // spriteLoadCount is 0.
                    while (Game.loadIndex < 30
                            && !Game.spriteNeeded[Game.loadIndex]) {
                        Game.loadIndex++;
                    }
                    if (Game.loadIndex >= 30) {
                        Game.loadIndex = 0;
                        Game.spriteLoadCount = 0;
                        Resources.closeResource();
                    } else {
                        Game.loadSpriteSlot(Game.loadIndex, false);
                        System.gc();
                        Game.loadIndex++;
                    }
                }
            }
        }
        Game.loadStep++;
        return false;
    }

    /**
     * Drops the tables and objects built by runInitStep and loadTrackData so the level's memory
     * can be collected. Inner arrays of two-level tables are cleared before the outer reference,
     * and cars go through Painter.releaseCar. Sprite slots 0-29 except 27 are released, as in
     * unloadTrackData, and arrays that may be absent are checked for null first.
     */
    static final void releaseAllResources() throws Exception {
        Game.imageIds = null;
        Resources.releaseData();
        Resources.releaseBank(Game.soundBank);
        Game.groupNameIds = null;
        Game.groupTextIds = (short[][]) null;
        Game.groupTextCounts = null;
        Game.groupKinds = null;
        Game.groupTitleIds = null;
        Game.groupCarIds = null;
        Game.groupColors = null;
        Game.groupMusic = null;
        Game.groupAreas = null;
        Game.groupRewards = null;
        Game.groupRanks = null;
        Game.groupUnlocks = null;
        Game.stageMissionCount = null;
        Game.stageIds = (short[][]) null;
        Game.groupBonusCounts = null;
        Game.groupBonusIds = (short[][]) null;
        Game.groupExtraCounts = null;
        Game.groupExtraIds = (int[][]) null;
        Game.groupMapX = null;
        Game.groupMapY = null;
        Game.groupMinTimes = null;
        Game.groupMaxTimes = null;
        Game.missionNameIds = null;
        Game.missionTextIds = (short[][]) null;
        Game.missionTextCounts = null;
        Game.missionHintSound = null;
        Game.missionLabelIds = null;
        Game.missionTimeLimit = null;
        Game.missionModes = null;
        Game.missionBonus = null;
        Game.missionArea = null;
        Game.missionIcons = null;
        Game.missionStartTracks = null;
        Game.missionStartDirs = null;
        Game.missionStartNodes = null;
        Game.missionEndTracks = null;
        Game.missionEndDirs = null;
        Game.finalObjectIds = null;
        Game.finalObjectTargets = null;
        Game.missionRacerCount = null;
        Game.missionRacers = (short[][]) null;
        Game.missionTimeBonus = null;
        Game.missionItemCounts = null;
        Game.missionItems = (int[][]) null;
        Game.zoneTracks = null;
        Game.zoneStarts = null;
        Game.zoneEnds = null;
        Game.zoneKinds = null;
        Game.zoneColors = null;
        Game.zoneLefts = null;
        Game.zoneRights = null;
        Game.zoneSpeeds = null;
        Game.zoneSounds = null;
        Game.zoneDirs = null;
        Game.zoneMins = null;
        Game.zoneMaxes = null;
        Game.zoneEnabled = null;
        Game.zoneX = null;
        Game.zoneY = null;
        Game.zoneIcons = null;
        Game.zoneRadii = null;
        Game.lightTracks = null;
        Game.lightDirs = null;
        Game.lightPositions = null;
        Game.racerIds = null;
        Game.gridX = null;
        Game.gridY = null;
        Game.gridSpeed = null;
        Game.racerX = null;
        Game.racerY = null;
        Game.racerSpeed = null;
        Game.gridState = null;
        Game.racerState = null;
        Game.gridTimer = null;
        Game.gridScore = null;
        Game.racerCount = null;
        Game.trafficCount = null;
        int k;
        if (Game.racerGrid != null) {
            k = 0;
            while (k < Game.racerGrid.length) {
                Game.racerGrid[k] = null;
                k++;
            }
            Game.racerGrid = (Car[][]) null;
        }
        if (Game.trafficGrid != null) {
            k = 0;
            while (k < Game.trafficGrid.length) {
                Game.trafficGrid[k] = null;
                k++;
            }
            Game.trafficGrid = (Car[][]) null;
        }
        Game.laneX = null;
        Game.laneY = null;
        Game.laneSpeed = null;
        Game.skyImage = null;
        Game.segmentCurve = null;
        Game.segmentHill = null;
        Game.segmentWidth = null;
        Game.sceneryX = null;
        Game.sceneryY = null;
        Game.sceneryKind = null;
        Game.billboardX = null;
        Game.billboardY = null;
        Game.tileColumns = null;
        if (Game.roadsideLeft != null) {
            k = 0;
            while (k < Game.roadsideLeft.length) {
                Game.roadsideLeft[k] = null;
                k++;
            }
            Game.roadsideLeft = (short[][]) null;
        }
        if (Game.roadsideRight != null) {
            k = 0;
            while (k < Game.roadsideRight.length) {
                Game.roadsideRight[k] = null;
                k++;
            }
            Game.roadsideRight = (short[][]) null;
        }
        Game.roadsideCount = null;
        Game.tunnelStart = null;
        Game.tunnelEnd = null;
        Game.bridgeSpans = (short[][]) null;
        Game.bridgeKinds = (byte[][]) null;
        if (Game.tileImages != null) {
            k = 0;
            while (k < Game.tileImages.length) {
                if (Game.tileImages[k] != null) {
                    int m = 0;
                    while (m < Game.tileImages[k].length) {
                        Game.tileImages[k][m] = null;
                        m++;
                    }
                }
                Game.tileImages[k] = null;
                k++;
            }
            Game.tileImages = (Image[][]) null;
        }
        Game.buildingIds = null;
        Game.buildingHeights = (short[][]) null;
        Game.buildingWidths = (short[][]) null;
        Car.uiSprite = null;
        Car.iconSprite = null;
        Car.carSprite = null;
        Car.gaugeSprite = null;
        Car.markerSprite = null;
        Game.hudBar = null;
        Game.hudNum = null;
        Game.rowSprite = null;
        if (Game.player != null) {
            Painter.releaseCar(Game.player);
            Game.player = null;
        }
        if (Game.specialCars != null) {
            k = 0;
            while (k < 2) {
                if (Game.specialCars[k] != null) {
                    Painter.releaseCar(Game.specialCars[k]);
                    Game.specialCars[k] = null;
                }
                k++;
            }
        }
        Game.specialCars = null;
        if (Game.targetCar != null) {
            Painter.releaseCar(Game.targetCar);
            Game.targetCar = null;
        }
        if (Game.blips != null) {
            k = 0;
            while (k < Game.blips.length) {
                if (Game.blips[k] != null) {
                    Painter.releaseCar(Game.blips[k]);
                    Game.blips[k] = null;
                }
                k++;
            }
            Game.blips = null;
        }
        if (Game.rivals != null) {
            k = 0;
            while (k < 3) {
                if (Game.rivals[k] != null) {
                    Painter.releaseCar(Game.rivals[k]);
                    Game.rivals[k] = null;
                }
                k++;
            }
            Game.rivals = null;
        }
        if (Game.traffic != null) {
            k = 0;
            while (k < Game.traffic.length) {
                if (Game.traffic[k] != null) {
                    Painter.releaseCar(Game.traffic[k]);
                    Game.traffic[k] = null;
                }
                k++;
            }
            Game.traffic = null;
        }
        if (Car.frameTable != null) {
            k = 0;
            while (k < Car.frameTable.length) {
                Car.frameTable[k] = null;
                k++;
            }
            Car.frameTable = (int[][]) null;
        }
        if (Game.frameData != null) {
            k = 0;
            while (k < Game.frameData.length) {
                Game.frameData[k] = null;
                k++;
            }
            Game.frameData = (byte[][]) null;
        }
        if (Game.frameImages != null) {
            k = 0;
            while (k < Game.frameImages.length) {
                Game.frameImages[k] = null;
                k++;
            }
            Game.frameImages = (Image[][]) null;
        }
        if (Game.framePalettes != null) {
            k = 0;
            while (k < Game.framePalettes.length) {
                Game.framePalettes[k] = null;
                k++;
            }
            Game.framePalettes = (int[][]) null;
        }
        if (Game.frameMasks != null) {
            k = 0;
            while (k < Game.frameMasks.length) {
                Game.frameMasks[k] = null;
                k++;
            }
            Game.frameMasks = (byte[][]) null;
        }
        if (Game.framePixels != null) {
            k = 0;
            while (k < Game.framePixels.length) {
                Game.framePixels[k] = null;
                k++;
            }
            Game.framePixels = (int[][]) null;
        }
        if (Game.frameOffsets != null) {
            k = 0;
            while (k < Game.frameOffsets.length) {
                Game.frameOffsets[k] = null;
                k++;
            }
            Game.frameOffsets = (byte[][]) null;
        }
        if (Game.frameSizes != null) {
            k = 0;
            while (k < Game.frameSizes.length) {
                Game.frameSizes[k] = null;
                k++;
            }
            Game.frameSizes = (byte[][]) null;
        }
        Resources.freeImages();
        k = 0;
        while (k < 30) {
            if (k != 27) {
                Track2.clearCache(k);
            }
            k++;
        }
        Game.lightTable = (int[][]) null;
        Car.shapeData = (byte[][]) null;
        Game.titleImage = null;
        Car.trackSprite = null;
        Game.segLength = null;
        Game.neighbors = (short[][]) null;
        Game.junctionLinks = (short[][]) null;
        Game.junctionTurns = (short[][]) null;
        Game.laneMarks = (byte[][]) null;
        Game.objectTargets = (short[][]) null;
        Game.objectIds = (short[][]) null;
        System.gc();
    }

    /**
     * Fills rows 0 and 2 of setupTable with fixed values; row 1 keeps Java's default zeros.
     */
    private static void initLoadTables() {
        Game.setupTable = new int[3][7];
        Game.setupTable[0][0] = 0;
        Game.setupTable[0][1] = 0;
        Game.setupTable[0][2] = 2;
        Game.setupTable[0][3] = 4;
        Game.setupTable[0][4] = 20;
        Game.setupTable[0][5] = 99;
        Game.setupTable[0][6] = 59;
        Game.setupTable[2][0] = 0;
        Game.setupTable[2][1] = 0;
        Game.setupTable[2][2] = 8;
        Game.setupTable[2][3] = 3;
        Game.setupTable[2][4] = 0;
        Game.setupTable[2][5] = 0;
        Game.setupTable[2][6] = 0;
    }

    // ── Path / route drawing ────────────────────────────────────

    static final void drawPathHighlight(int[] route, int routelen,
                                              int xofs, int yofs) {
        // Draws a route as 3-by-3 dots on every second cell of each route track, offset by (xofs,
        // yofs). Route arrays follow findPath's layout, so entries 1 to routelen - 2 are tracks
        // and the first and last entries are directions. For Game.routeList, dots start at the
        // player's cell on the first track and stop at the target's cell on the last. In mode 4
        // the main route is left out once the player's track belongs to the mission area.
        if (Game.gameMode == 4
            && route == Game.routeList
            && Game.stageRoute[Game.player.track]
            == Game.missionArea[Game.missionIdx]) {
            return;
        } else {
            if (routelen > 0) {
                // The main route and the checkpoint route get different colours.
                if (route == Game.routeList) {
                    Game.graphics.setColor(16722014);
                } else {
                    Game.graphics.setColor(889856);
                }
                int playerOffset = 0;
                int targetOffset = 0;
                if (route == Game.routeList) {
                    // playerOffset is the player's cell counted from the start of the first route
                    // track. It is mirrored when the player drives against that track's tracing
                    // direction, and it never goes below 0.
                    playerOffset = Track2.computeOffset(
                            Game.player.track, Game.currentTrack, Game.player.position);
                    if (Game.player.direction != Game.pathDir[route[1]]) {
                        playerOffset = Game.pathLength[route[1]] - playerOffset;
                    }
                    if (playerOffset < 0) {
                        playerOffset = 0;
                    }
                    // targetOffset is the number of cells from the target to the end of the last
                    // route track. It is measured from the start instead when the target track was
                    // traced in direction 0 or 3.
                    int targetCell = Track2.computeOffset(Game.targetTrack,
                            Game.currentTrack, Game.targetPos);
                    targetOffset = Game.pathLength[route[routelen - 2]] - targetCell;
                    if (Game.pathDir[Game.targetTrack] == 3
                        || Game.pathDir[Game.targetTrack] == 0) {
                        targetOffset = Game.pathLength[Game.targetTrack] - targetOffset;
                    }
                }
                int seg = 1;
                while (seg < routelen - 1) {
                    int entryPos = 0;
                    int segLen = Game.pathLength[route[seg]];
                    if (route == Game.routeList) {
                        // trim the first and last track to the part actually driven
                        if (seg == 1) {
                            entryPos += playerOffset;
                            // Driving against the first track, with more than one track in the
                            // route, the range becomes 0 to playerOffset after the swap below.
                            // With playerOffset 6 that draws cells 0, 2 and 4.
                            if (route[0] != Game.pathDir[route[1]]
                               && routelen - 2 != 1) {
                                segLen = 0;
                            }
                        }
                        // The last track stops targetOffset cells short of its end. When it is
                        // entered against its tracing direction, the range becomes pathLength -
                        // targetOffset to pathLength after the swap.
                        if (seg == routelen - 2) {
                            segLen -= targetOffset;
                            if (route[routelen - 1] != Game.pathDir[route[routelen - 2]]
                               && routelen - 2 != 1) {
                                entryPos = Game.pathLength[route[seg]];
                            }
                        }
                    }
                    int rangeBase;
                    // Keeps the range ascending whichever end was set larger.
                    if (entryPos > segLen) {
                        rangeBase = entryPos;
                        entryPos = segLen;
                        segLen = rangeBase;
                    }
                    rangeBase = entryPos + 0;
                    for (; rangeBase < segLen; rangeBase += 2) {
                        int markerX;
                        int markerY;
                        // An index past the cell list uses the cell start point numbered like the
                        // track when that number is below cellCount, and is skipped otherwise.
                        if (rangeBase >= Game.pathLength[route[seg]]) {
                            if (Game.cellCount <= route[seg]) {
                                continue;
                            } else {
                                markerX = xofs + Game.startX[route[seg]];
                                markerY = yofs + Game.startY[route[seg]];
                            }
                        } else {
                            markerX = xofs + Game.pathX[route[seg]][rangeBase];
                            markerY = yofs + Game.pathY[route[seg]][rangeBase];
                        }
                        Game.graphics.fillRect(markerX - 1, markerY - 1, 3, 3);
                    }
                    seg++;
                }
            }
            return;
        }
    }

    // ── Car drawing ─────────────────────────────────────────────

    static final void drawCarMarker(Car body) {
        // Draws a car on the minimap at screenX + 5, screenY + 4. Kind 3 gets a triangle along its
        // direction, in a colour cycling with blinkCounter over three values, topped by frame 8.
        // Kind 2 gets a 2-by-2 dot. Kind 1 gets frame 9 in mode 1 and frame 10 otherwise, only
        // while visible and in state 85. Other kinds draw nothing.
        if (body.kind == 3) {
            // Direction codes 0 to 3 become angles -512, 0, 512 and 1024; code 0 gives 1536, which
            // the wrap turns into -512.
            int angle = (body.direction + 3) % 4 * 512;
            if (angle > 1024) {
                angle = -1024 + (angle - 1024);
            }
            int color = 16777215;
            if (Game.blinkCounter % 3 == 1) {
                color = 16271440;
            } else if (Game.blinkCounter % 3 == 2) {
                color = 4223224;
            }
            // The triangle uses length -1 and Car.carFrame as its width.
            Track2.fillRotatedTriangle(5 + body.screenX,
                        4 + body.screenY, -1, angle,
                        Car.carFrame, color);
            Car.uiSprite.drawFrame(Game.graphics, 8, 5 + body.screenX, 4 + body.screenY, 0);
        } else if (body.kind == 2) {
            Game.graphics.setColor(1048560);
            Game.graphics.fillRect(5 + body.screenX - 1, 4 + body.screenY - 1, 2, 2);
        } else {
            if (body.kind != 1 || body == null || !body.visible || Game.state != 85) {
                return;
            } else {
                if (Game.gameMode == 1) {
                    Car.uiSprite.drawFrame(Game.graphics, 9, 5 + body.screenX, 4 + body.screenY, 0);
                } else {
                    Car.uiSprite.drawFrame(Game.graphics, 10, 5 + body.screenX, 4 + body.screenY, 0);
                }
                return;
            }
        }
    }

    // ── Route computation ───────────────────────────────────────

    static final void computeRoute() {
        // Routes the player to the target twice, once onward from the current track and direction
        // and once after turning around. It keeps the cheaper route in Game.routeList and sets the
        // turn hint and its sound for the next junction. Nothing happens without a target (255 or
        // negative). Outside mode 7 the turn-around route costs 11 extra, so it wins only when it
        // is clearly shorter or the onward search fails.
        if (Game.targetTrack == 255 || Game.targetTrack < 0) {
            return;
        } else {
            int[] tempRoute = new int[40];
            Game.turnHint = 0;
            // The onward search writes straight into Game.routeList; the turn-around search uses
            // tempRoute so both results exist at once.
            boolean canPath = Track2.findPath(Game.player.rawTrack,
                    Game.player.position, Game.player.direction, Game.targetTrack,
                    Game.targetPos, -1, Game.routeList);
            Game.routeCount = Game.pathCount;
            int savedCost = Game.pathCost;
            Game.routeBaseCost = Game.pathBaseCost;
            // also try the route that starts by turning around
            int neighborIdx = 0;
            int nb;
            short nextStage;
            do {
                // Scans the link slots of the cell that sideTableA (when reversed) or sideTableB
                // gives for the player's track, looking for the slot that leads back to that
                // track. On a match the loop has already moved one past it, hence neighborIdx - 1.
                // Without a match, the direction is reversed by two.
                nextStage = (short) (nb = Game.neighbors[
                        (Game.player.reversed
                                ? Game.sideTableA
                                : Game.sideTableB)[Game.player.track]][neighborIdx]);
                if (nb > 128) {
                    nb = 254 - nb;
                }
            } while (++neighborIdx < 4 && nb != Game.player.track);
            int tempResult = nb == Game.player.track
                    ? neighborIdx - 1
                    : (Game.player.direction + 2) % 4;
            // nextStage keeps the raw link value from the last slot read, so findPath folds it
            // itself.
            boolean bCanPath = Track2.findPath(nextStage,
                    Game.player.position, tempResult,
                    Game.targetTrack, Game.targetPos, -1, tempRoute);
            int tempCount = Game.pathCount;
            int adjust = Game.gameMode == 7
                    ? Game.pathCost : Game.pathCost + 11;
            // Outside mode 7, an onward cost of 30 against a turn-around cost of 20 gives 31 >=
            // 30, so the onward route stays; a turn-around cost of 18 gives 29 and replaces it.
            // Choosing the turn-around clears the hint and the pending sound.
            if (canPath && (!bCanPath || adjust >= savedCost)) {
                Game.useRoute = false;
            } else {
                Game.routeList = tempRoute;
                Game.routeCount = tempCount;
                Game.routeBaseCost = Game.pathBaseCost;
                Game.useRoute = true;
                Game.turnSoundPending = false;
                Game.turnHint = 0;
            }
            if (canPath || bCanPath) {
                // The hint compares routeList[2] with the links at the current cell. The slot one
                // before the steered direction sets bit 1, the same slot bit 2, and the slot one
                // after bit 4. The sound plays only when a request is pending, and the request is
                // then consumed.
                int chosenDir = (Game.player.direction + Game.player.steer + 4) % 4;
                int neighbal = chosenDir == 0 ? 3 : chosenDir - 1;
                int neighret = chosenDir;
                int neighard = (chosenDir + 1) % 4;
                int thisChoice;
                if (Game.neighbors[Game.currentTrack][neighbal] == Game.routeList[2]) {
                    Game.turnHint = 1;
                    if (!Game.turnSoundPending) {
                        return;
                    } else {
                        thisChoice = 51;
                    }
                } else if (Game.neighbors[Game.currentTrack][neighret] == Game.routeList[2]) {
                    Game.turnHint = 2;
                    if (!Game.turnSoundPending) {
                        return;
                    } else {
                        thisChoice = 53;
                    }
                } else if (Game.neighbors[Game.currentTrack][neighard] == Game.routeList[2]) {
                    Game.turnHint = 4;
                    if (!Game.turnSoundPending) {
                        return;
                    } else {
                        thisChoice = 52;
                    }
                } else {
                    return;
                }
                Game.playSound(thisChoice, false);
                Game.turnSoundPending = false;
                return;
            } else {
                // With no route either way, routeCount 0 makes drawPathHighlight draw nothing for
                // the main route.
                Game.routeCount = 0;
                return;
            }
        }
    }

    /**
     * Floats the mission bonus text up 2 pixels per call and advances bonusTimer. Missions without
     * a positive bonus draw nothing and leave the timer alone. A failing string load skips the
     * text but still advances the timer.
     */
    static void drawBonusText() {
        if (Game.missionBonus[Game.missionIdx] > 0) {
            Game.bonusY -= 2;
            try {
                byte[] bonusStr = ("+" + Game.missionBonus[Game.missionIdx] + " ").getBytes();
                byte[] nameLabel = Resources.loadString(80);
                bonusStr = Game.concat(bonusStr, nameLabel);
                Game.drawBytes(bonusStr, 0, Game.bonusX, Game.bonusY, 20);
            } catch (Exception e) {
            }
            Game.bonusTimer += Game.frameDelta;
        }
    }

    private static void drawIcon() {
        Game.hudBar.drawFrame(Game.graphics, 8, 125, 160, 0);
    }

    /**
     * Draws a digit in a 9-by-9 outlined box whose top is one pixel above y. Values 55 to 58 show
     * 1 to 4 on the (255, 0, 0) fill. Values above 58 show the value minus 58 on the (100, 100,
     * 100) fill, so 60 shows 2. A 1 is moved one pixel right.
     */
    static void drawNumberBox(int displayNum, int x, int y) {
        y--;
        boolean highSalience = false;
        if (displayNum - 55 > 3) {
            highSalience = true;
            displayNum = displayNum - 55 - 3;
        } else {
            displayNum = displayNum - 55 + 1;
        }
        Game.graphics.setColor(0);
        Game.graphics.drawRect(x, y, 9, 9);
        if (highSalience) {
            Game.graphics.setColor(100, 100, 100);
        } else {
            Game.graphics.setColor(255, 0, 0);
        }
        Game.graphics.fillRect(x + 1, y + 1, 8, 8);
        if (displayNum == 1) {
            x++;
        }
        Game.drawBytes((displayNum + "").getBytes(), 1,
                x + 2, y + 2, 0);
    }

    /**
     * Draws an optional label and a 49-pixel bar split into up to three parts. Up to 25 % there is
     * one part of at least 2 pixels; up to 75 % a 12-pixel part plus the rest; above that 12 + 24
     * + the rest. 60 % is 29 pixels, 12 + 17, and 90 % is 44 pixels, 12 + 24 + 8. Parts are drawn
     * from the far end back, so each nearer part overlaps the 2-pixel edge strip at the start of
     * the next.
     */
    private static void drawBarGraph(int percent) {
        int labelWidth = 0;
        if (Game.missionLabelIds[Game.missionIdx] > 0) {
            Resources.setTextScale(Game.labelScale);
            byte[] labelStr = Resources.loadString(Game.missionLabelIds[Game.missionIdx]);
            labelWidth = Game.measureText(labelStr, 1, 0) + 10;
            Game.clipArea(74 - labelWidth, 43,
                    54 + labelWidth, 9);
            Game.drawBytes(labelStr, 1, 74, 45, 24);
            Resources.setTextScale(1);
        } else {
            Game.clipArea(74, 43, 54, 9);
        }
        // drawX + labelWidth is 76 whatever the label, so the bar stays in place and only the clip
        // grows to the left for the label.
        int drawX = 74 - labelWidth + 2;
        Game.graphics.setColor(0);
        Game.graphics.fillRect(drawX + 1 + labelWidth,
                45, 49, 5);
        Game.graphics.setColor(16777215);
        Game.graphics.drawRect(drawX + labelWidth, 45, 50, 5);
        int greenWidth;
        int yellowWidth;
        int orangeWidth;
        if (percent > 75) {
            greenWidth = 12;
            yellowWidth = 24;
            orangeWidth = percent * 49 / 100 - 24 - 12;
        } else if (percent > 25) {
            greenWidth = 12;
            yellowWidth = percent * 49 / 100 - 12;
            orangeWidth = 0;
        } else {
            greenWidth = Math.max(2, percent * 49 / 100);
            orangeWidth = 0;
            yellowWidth = 0;
        }
        if (orangeWidth > 0) {
            Game.graphics.setColor(56576);
            Game.graphics.fillRect(drawX + greenWidth + yellowWidth + 1 + labelWidth,
                    46, orangeWidth, 4);
            Game.graphics.setColor(11202048);
            Game.graphics.fillRect(drawX + greenWidth + yellowWidth + labelWidth,
                    46, 2, 4);
        }
        if (yellowWidth > 0) {
            Game.graphics.setColor(15658496);
            Game.graphics.fillRect(drawX + greenWidth + 1 + labelWidth,
                    46, yellowWidth - 1, 4);
            Game.graphics.setColor(15636736);
            Game.graphics.fillRect(drawX + greenWidth + labelWidth, 46, 2, 4);
        }
        if (greenWidth > 0) {
            Game.graphics.setColor(15597568);
            Game.graphics.fillRect(drawX + 1 + labelWidth, 46, greenWidth, 4);
        }
    }

    /**
     * Draws a three-pixel-wide frame around (x, y, w, h). color1 goes on the rectangle's own
     * edges, with single-pixel corners one step inside. color2 goes on the rings one pixel outside
     * and one pixel inside, plus the four exact corner pixels. Single points are drawn as
     * zero-length lines.
     */
    private static void drawOutlinedRect(int x, int y, int w, int h,
                                               int color1, int color2) {
        Game.graphics.setColor(color1);
        Game.graphics.drawLine(x + 1, y + 1, x + 1, y + 1);
        Game.graphics.drawLine(x + w - 1, y + 1,
                x + w - 1, y + 1);
        Game.graphics.drawLine(x + 1, y + h - 1,
                x + 1, y + h - 1);
        Game.graphics.drawLine(x + w - 1, y + h - 1,
                x + w - 1, y + h - 1);
        Game.graphics.drawLine(x + 1, y, x + w - 1, y);
        Game.graphics.drawLine(x + 1, y + h, x + w - 1, y + h);
        Game.graphics.drawLine(x, y + 1, x, y + h - 1);
        Game.graphics.drawLine(x + w, y + 1, x + w, y + h - 1);
        Game.graphics.setColor(color2);
        Game.graphics.drawLine(x + 1, y - 1, x + w - 1, y - 1);
        Game.graphics.drawLine(x + 1, y + h + 1, x + w - 1, y + h + 1);
        Game.graphics.drawLine(x - 1, y + 1, x - 1, y + h - 1);
        Game.graphics.drawLine(x + w + 1, y + 1, x + w + 1, y + h - 1);
        Game.graphics.drawLine(x + 2, y + 1, x + w - 2, y + 1);
        Game.graphics.drawLine(x + 2, y + h - 1, x + w - 2, y + h - 1);
        Game.graphics.drawLine(x + 1, y + 2, x + 1, y + h - 2);
        Game.graphics.drawLine(x + w - 1, y + 2, x + w - 1, y + h - 2);
        Game.graphics.drawLine(x, y, x, y);
        Game.graphics.drawLine(x + w, y, x + w, y);
        Game.graphics.drawLine(x, y + h, x, y + h);
        Game.graphics.drawLine(x + w, y + h, x + w, y + h);
    }

    /**
     * Shows the share of stageHealthMax no longer left in stageHealth, in a 49-pixel bar capped at
     * 100 %. A maximum of 200 with 50 left gives 75 %, 36 pixels. A maximum of 0 shows an empty
     * bar.
     */
    private static void drawSpeedBar() {
        int missionIdx = Game.stageIds[Game.stage][Game.mission];
        int progressPercent = 0;
        if (Game.stageHealthMax[missionIdx] == 0) {
            progressPercent = 0;
        } else {
            progressPercent = (Game.stageHealthMax[missionIdx]
                               - Game.stageHealth[missionIdx]) * 100
                              / Game.stageHealthMax[missionIdx];
        }
        if (progressPercent > 100) {
            progressPercent = 100;
        }
        Game.clipArea(74, 33, 126, 40);
        Game.graphics.setColor(0);
        Game.graphics.drawLine(75, 33, 123, 33);
        Game.graphics.drawLine(75, 38, 123, 38);
        Game.graphics.drawLine(74, 34, 74, 37);
        Game.graphics.drawLine(124, 34, 124, 37);
        Game.graphics.setColor(3947580);
        Game.graphics.fillRect(75, 34, 49, 4);
        Game.graphics.setColor(51560);
        Game.graphics.fillRect(75, 34, 49 * progressPercent / 100, 4);
    }

    /**
     * Uses the same percentage as drawSpeedBar, drawn from the center x 99 to the right above 50 %
     * and to the left below it, with a tick at exactly 50 %. 70 % fills 9 pixels right of 99.
     */
    private static void drawGaugeBar() {
        int missionIdx = Game.stageIds[Game.stage][Game.mission];
        int progressPercent = 0;
        if (Game.stageHealthMax[missionIdx] == 0) {
            progressPercent = 0;
        } else {
            progressPercent = (Game.stageHealthMax[missionIdx]
                               - Game.stageHealth[missionIdx]) * 100
                              / Game.stageHealthMax[missionIdx];
        }
        if (progressPercent > 100) {
            progressPercent = 100;
        }
        Game.clipArea(74, 27, 126, 42);
        Game.graphics.setColor(3947580);
        Game.graphics.fillRect(75, 34, 49, 4);
        Game.graphics.setColor(0);
        Game.graphics.drawLine(75, 33, 123, 33);
        Game.graphics.drawLine(75, 38, 123, 38);
        Game.graphics.drawLine(74, 34, 74, 37);
        Game.graphics.drawLine(124, 34, 124, 37);
        if (progressPercent == 50) {
            Game.graphics.drawLine(99, 33, 99, 37);
        }
        // yellow near the middle, shading to red towards either end
        if (progressPercent <= 40 || progressPercent >= 60) {
            // At 10 % or less, or 90 % or more, the solid end colour is used. In between, the
            // shade steps by 8704 for every full 10 points away from the middle, so 70 % is 20
            // points away, two steps.
            if (progressPercent <= 10 || progressPercent >= 90) {
                Game.graphics.setColor(15597568);
            } else {
                int rawDist;
                int absDist;
                if (progressPercent > 50) {
                    rawDist = progressPercent;
                    absDist = 50;
                } else {
                    rawDist = 50;
                    absDist = progressPercent;
                }
                int shade = 16763904 - (rawDist - absDist) / 10
                            * 8704;
                Game.graphics.setColor(shade);
            }
        } else {
            Game.graphics.setColor(15658496);
        }
        if (progressPercent > 50) {
            Game.graphics.fillRect(99, 34, 49
                    * (progressPercent - 50) / 100, 4);
        } else if (progressPercent < 50) {
            Game.graphics.fillRect(99 - 49 * (50 - progressPercent)
                     / 100, 34, 49
                     * (50 - progressPercent) / 100, 4);
        }
        Car.uiSprite.drawFrame(Game.graphics, 65, 118, 29, 0);
    }

    /**
     * Shows remaining fuel as 100 * (max * 1000 - fuelUsed) / (max * 1000), capped at 100. A
     * maximum of 5 with fuelUsed 1250 gives 75 %, 36 pixels.
     */
    private static void drawFuelBar() {
        int progressPercent = 0;
        if (Game.stageHealthMax[Game.missionIdx] == 0) {
            progressPercent = 0;
        } else {
            progressPercent = 100 * (Game.stageHealthMax[Game.missionIdx] * 1000 - Game.fuelUsed)
                    / (Game.stageHealthMax[Game.missionIdx] * 1000);
        }
        if (progressPercent > 100) {
            progressPercent = 100;
        }
        Game.clipArea(0, 32, 128, 42);
        Game.graphics.setColor(3947580);
        Game.graphics.fillRect(75, 34, 49, 4);
        Game.graphics.setColor(0);
        Game.graphics.drawLine(75, 33, 123, 33);
        Game.graphics.drawLine(75, 38, 123, 38);
        Game.graphics.drawLine(74, 34, 74, 37);
        Game.graphics.drawLine(124, 34, 124, 37);
        Game.graphics.setColor(1327359);
        Game.graphics.fillRect(75, 34, 49 * progressPercent / 100, 4);
        Car.uiSprite.drawFrame(Game.graphics, 70, 65, 36, 0);
    }

    /**
     * Shows computeRouteCost for the player as a percentage of the mission's stageHealth, capped
     * at 100, in the same 49-pixel bar.
     */
    private static void drawDamageBar() {
        int progressPercent = 100 * computeRouteCost(Game.player)
                      / Game.stageHealth[Game.missionIdx];
        if (progressPercent > 100) {
            progressPercent = 100;
        }
        Game.clipArea(0, 32, 128, 42);
        Game.graphics.setColor(3947580);
        Game.graphics.fillRect(75, 34, 49, 4);
        Game.graphics.setColor(0);
        Game.graphics.drawLine(75, 33, 123, 33);
        Game.graphics.drawLine(75, 38, 123, 38);
        Game.graphics.drawLine(74, 34, 74, 37);
        Game.graphics.drawLine(124, 34, 124, 37);
        Game.graphics.setColor(16765210);
        Game.graphics.fillRect(75, 34, 49 * progressPercent / 100, 4);
    }

    /**
     * Banner with text 89 at the top of the screen, using frame 77.
     */
    static void showMissionCompleteBanner() {
        Game.drawBanner(89, 0, 64, 20, 17,
                Game.graphics, Car.uiSprite, 77, 25);
    }

    /**
     * Picks the objective banner's row: 53 in state 85, and 74 in state 72 for the first 500 of
     * progressTimer. After that, and in other states, free ride and early chapter 0 missions
     * (stage 0, or stage 1 before mission 3) use 74, and later missions use 16. That early-mission
     * test is the exact negation of the first part of renderFrame's money condition.
     */
    static void showObjectiveBanner() {
        int bannerY = 0;
        if (Game.state == 85) {
            System.out.println("STATE_GAME");
            bannerY = 53;
        } else if (Game.state == 72) {
            if (Game.progressTimer < 500) {
                System.out.println(
                        "STATE_GAME_MISSION_PROGRESS_SHOW  < ");
                bannerY = 74;
            } else if ((Game.chapter != 0
                        || Game.stage <= 1
                           && (Game.stage != 1 || Game.mission < 3))
                       && Game.chapter <= 0
                       || Game.freeRide) {
                System.out.println(
                        "STATE_GAME_MISSION_PROGRESS_SHOW > undercover");
                bannerY = 74;
            } else {
                System.out.println(
                        "STATE_GAME_MISSION_PROGRESS_SHOW > not undercover");
                bannerY = 16;
            }
        } else if ((Game.chapter != 0
                    || Game.stage <= 1
                       && (Game.stage != 1 || Game.mission < 3))
                   && Game.chapter <= 0
                   || Game.freeRide) {
            System.out.println("ELSE > undercover");
            bannerY = 74;
        } else {
            System.out.println("ELSE > not undercover");
            bannerY = 16;
        }
        Game.drawBanner(250, 0, 64, bannerY, 17,
                Game.graphics, Car.uiSprite, 77, bannerY + 5);
    }

    /**
     * Draws the first-stage intro: black bands top and bottom with two-tone rules, sprite slot 6
     * in the middle, and a title with two wrapped texts. Slot 6 is loaded on demand and released
     * right after drawing, so each call reads it again. A load or draw failure just leaves the
     * picture out.
     */
    private static void drawTitleScreen(Graphics g) {
        if (Game.imageCache[6] == null) {
            try {
                Resources.openResource("/6");
                Game.loadSpriteSlot(6, false);
                Resources.closeResource();
            } catch (Exception e) {
            }
        }
        g.setClip(0, 0, 128, 160);
        g.setColor(0);
        g.fillRect(0, 0, 128, 56);
        g.setColor(0);
        g.fillRect(0, 105, 128, 55);
        g.setColor(-85727);
        g.fillRect(0, 52, 128, 2);
        g.setColor(-6656727);
        g.fillRect(0, 54, 128, 1);
        g.setColor(-85727);
        g.fillRect(0, 105, 128, 2);
        g.setColor(-6656727);
        g.fillRect(0, 107, 128, 1);
        g.setColor(-85727);
        if (Game.imageCache[6] != null) {
            try {
                Game.imageCache[6].drawFrame(g, 0, 66, 53, 0);
                Track2.clearCache(6);
                System.gc();
            } catch (Exception e) {
            }
        }
        Game.drawText(101, 0, 64, 2, 17);
        byte[] bodyLines = Game.wrapText(Resources.loadString(102), 1, 114);
        Game.drawMultiLine(bodyLines, 1, 7, 13, 20);
        byte[] footerLines = Game.wrapText(Resources.loadString(103), 1, 114);
        Game.drawMultiLine(footerLines, 1, 7, 112, 20);
    }

    /**
     * Draws the stage intro screen. stageIndex is the global stage number, the stage plus the
     * stage counts of all earlier chapters: with 5 stages in chapter 0, chapter 1 stage 2 is 7.
     * The very first stage outside free ride gets drawTitleScreen instead.
     */
    static void drawMenu(boolean showTitle) {
        int stageIndex = 0;
        if (!showTitle) {
            for (int idx = 0; idx < Game.chapter; idx++) {
                stageIndex += Game.stagesPerChapter[idx];
            }
            stageIndex += Game.stage;
            if (stageIndex == 0 && !Game.freeRide) {
                Track2.drawTitleScreen(Game.graphics);
                return;
            }
        }
        Game.clipArea(0, 0, 128, 160);
        if (showTitle) {
            Game.drawMenuTitle(true);
        } else {
            Game.drawMenuBackground(Game.graphics, true);
            // Per stage: title text, body text, a column not read here, a frame in sprite slot 28
            // (-1 for none), and an offset to sprite slot 2 + value (-1 for none).
            short[][] stageNames = new short[][]{
                    {124, 125, -1, 1, -1},
                    {134, 135, -1, -1, -1},
                    {106, 107, -1, -1, -1}, {110, 111, -1, -1, -1},
                    {126, 127, -1, 0, -1}, {142, 143, -1, -1, 3},
                    {140, 141, -1, -1, 1}, {114, 115, -1, -1, -1},
                    {136, 137, -1, -1, -1}, {116, 117, -1, -1, -1},
                    {128, 129, -1, 2, -1}, {144, 145, -1, -1, 2},
                    {108, 109, -1, -1, -1}, {112, 113, -1, -1, -1},
                    {130, 131, -1, -1, -1},{138, 139, -1, -1, -1},
                    {146, 147, -1, -1, 0},{118, 119, -1, -1, -1},
                    {120, 121, -1, -1, -1},{148, 149, -1, 2, -1},
                    {122, 123, -1, -1, -1},{132, 133, -1, 2, -1}};
            int textY = 12;
            if (Game.freeRide) {
                // Free ride finds its stage by matching Game.getCurrentValue against the slot-28
                // frame column. The first match wins because idx is pushed to the end, and without
                // a match the computed index stays.
                for (int idx = 0; idx < stageNames.length; idx++) {
                    if (Game.getCurrentValue() == stageNames[idx][3]) {
                        stageIndex = idx;
                        idx = stageNames.length;
                    }
                }
            }
            if (!Game.musicPaused && stageIndex < stageNames.length) {
                try {
                    // Each picture is loaded on demand and released right after drawing. A picture
                    // from slot 28 pushes the body text down 56 pixels.
                    if (Game.imageCache[28] == null && stageNames[stageIndex][3] != -1) {
                        Resources.openResource("/6");
                        Game.loadSpriteSlot(28, true);
                        Resources.closeResource();
                    }
                    if (stageNames[stageIndex][3] != -1 && Game.imageCache[28] != null) {
                        Game.imageCache[28].drawFrame(Game.graphics, stageNames[stageIndex][3],
                                64, 72, 0);
                        textY += 56;
                        Track2.clearCache(28);
                        System.gc();
                    }
                    if (stageNames[stageIndex][4] != -1 && Game.imageCache[2 + stageNames[stageIndex][4]]
                            == null) {
                        Resources.openResource("/6");
                        Game.loadSpriteSlot(
                                2 + stageNames[stageIndex][4], false);
                        Resources.closeResource();
                    }
                    if (stageNames[stageIndex][4] != -1 && Game.imageCache[2 + stageNames[stageIndex][4]]
                            != null) {
                        Game.imageCache[2 + stageNames[stageIndex][4]].drawFrame(Game.graphics,
                                1, 0, 97, 0);
                        Track2.clearCache(2 + stageNames[stageIndex][4]);
                        System.gc();
                    }
                } catch (Exception e) {
                }
                Game.drawText(stageNames[stageIndex][0],
                        0, 7, 13, 20);
                byte[] tlines = Game.wrapText(Resources.loadString(stageNames[stageIndex][1]), 1, 120);
                Game.drawMultiLine(tlines, 1, 2, textY + 30 - 10,
                        20);
            } else {
                // Paused music, or a stage index past the table, shows a generic text pair
                // instead.
                Game.drawText(104, 0, 7, 13, 20);
                byte[] tlines = Game.wrapText(Resources.loadString(105), 1, 120);
                Game.drawMultiLine(tlines, 1, 2, 80, 6);
            }
        }
    }

    /**
     * Draws the progress track full, as 1 of 1.
     */
    static void redrawMenuHint() {
        Track2.drawProgressTrack(64, 145, 1, 1);
    }

    /**
     * Draws a 53-by-5 outlined bar around (centerX, centerY) and fills current * 100 / total / 2
     * pixels, from 0 to 50; 1 of 2 fills 25. Nothing is drawn when current is 0 or less.
     */
    static final void drawProgressTrack(int centerX, int centerY,
                                                int current, int total) {
        int startX = centerX - 25;
        int startY = centerY - 1;
        if (current > 0) {
            Game.graphics.setColor(16736532);
            Game.graphics.drawRect(startX - 2, startY - 2,
                    53, 5);
            Game.graphics.setColor(0);
            Painter.fillArea(startX - 1, startY - 1, 52, 4);
            Game.graphics.setColor(16736532);
            Painter.fillArea(startX, startY, current * 100
                              / total / 2, 2);
        }
    }

    /**
     * Draws a vertical text menu at 11-pixel spacing from y 69. A redraw request scrolls to the
     * current selection and restarts at animStep 0, which draws the frame and every item. animStep
     * 1 redraws the previous item plainly, then the cursor, arrows and highlighted item. When
     * frameDelta is 4096 or more, animStep doesn't advance, so the full draw repeats on the next
     * call.
     */
    static void drawTextList(int[] itemTextIds) {
        if (Game.redraw) {
            Game.scrollMenu(0, 0 + Game.menuSelection[Game.menuDepth] * 11);
            Game.redraw = false;
            Game.animStep = 0;
            Game.clipArea(0, 0, 128, 160);
            Game.drawMenuTitle(false);
        }
        if (Game.animStep == 0) {
            if (Game.frameDelta < 4096) {
                Game.clipArea(0, 0, 128, 160);
                Game.drawMenuFrame(true, true);
                Game.animStep++;
            }
            Game.textSprites[0].currentPalette = 0;
            for (int k = 0; k < itemTextIds.length; k++) {
                Game.textSprites[0].currentPalette = 0;
                Game.drawText(itemTextIds[k], 0, 12, 69 + k * 11,
                        6);
            }
            Game.menuChanged[Game.menuDepth] = true;
        }
        if (Game.animStep == 1) {
            if (Game.menuChanged[1]) {
                Game.clearMenuRow(Game.menuY);
                Game.drawText(itemTextIds[Game.lastSelection], 0,
                        12, 69 + Game.lastSelection * 11, 6);
            }
            Game.drawMenuCursor(12,
                    69 + Game.menuSelection[Game.menuDepth] * 11);
            Game.drawMenuArrows(Game.menuX, Game.menuY, true, 0);
            Game.drawText(itemTextIds[Game.menuSelection[Game.menuDepth]], 0,
                    12, 69 + Game.menuSelection[Game.menuDepth] * 11, 6);
        }
        // menuChanged for the current depth is set by the full draw and cleared at the end of
        // every call.
        Game.menuChanged[Game.menuDepth] = false;
    }

    /**
     * Resets the chase camera to the player's spot. It sums the curve and hill of every segment
     * before the player's position on its track, capped at trackLength - 1, so the sums match the
     * segments already behind. cameraOffset sits 520 units behind the player within its 1024-unit
     * segment and borrows a segment when negative: offset 200 gives -320, then 704 one segment
     * back. Direction codes 0 to 3 give base angles 512, 0, -512 and -1024.
     */
    static void initRace(int height) {
        Game.cameraFov = 95;
        Game.cameraHeight = 380;
        Game.cameraRaise = height;
        Game.cameraRoll = 0;
        Game.cameraSegment = Game.player.position;
        Game.cameraOffset = Game.player.offset - 520;
        Game.cameraLateral = Game.player.lateral;
        Game.cameraShift = 0;
        Game.cameraYaw = 0;
        Game.cameraHeading = 0;
        Game.cameraTurn = 0;
        Game.cameraBaseAngle = 512 + Game.player.direction * -512;
        Game.curveSum = 0;
        Game.hillSum = 0;
        int segsToSum = Game.trackLength[Game.player.track] - 1 < Game.player.position
                ? Game.trackLength[Game.player.track] - 1 : Game.player.position;
        for (int j = 0; j < segsToSum; j++) {
            Game.curveSum += Game.segmentCurve[Game.segmentStart[Game.player.track] + j];
            Game.hillSum += Game.segmentHill[Game.segmentStart[Game.player.track] + j];
        }
        if (Game.cameraOffset < 0) {
            Game.cameraOffset += 1024;
            Game.cameraSegment--;
        }
        Game.fadeHeight = -1;
        Game.showDistance = false;
        Game.cameraLocked = false;
    }

    /**
     * Computes the camera for the current frame from the player's lateral position (carPosA) and
     * distance along the track (carPosB, in 1024ths of a segment). The eye sits 520 + cameraBack
     * units behind along cameraYaw. The wrapped heading picks one of four quadrants in 512-unit
     * bands, each with its own mapping of the two coordinates to lookX and lookZ, and a fixed
     * camera keeps the quadrant it had. camX and camZ come from a rotation by cameraYaw, or from a
     * quadrant projection while the player is still on the track.
     */
    static void updateCameraPosition() {
        Game.cameraYaw = Game.cameraTurn - Game.curveSum;
        Game.cameraHeading = Game.cameraBaseAngle - Game.curveSum + Game.trackAngle;
        // The brake mark is recorded once, as position times 1024 plus offset, on the first frame
        // where the distance display is on and groundState is 1 or less. brakeMark -1 means not
        // yet recorded.
        if (Game.showDistance && Game.player.groundState <= 1 && Game.brakeMark == -1) {
            Game.brakeMark = (Game.player.position << 10) + Game.player.offset;
        }
        Game.viewCos = Resources.sinTable[
            (512 - (Game.trackAngle + Game.cameraBaseAngle - Game.viewAngle))
            & 2047];
        Game.viewSin = Resources.sinTable[
            (Game.trackAngle + Game.cameraBaseAngle - Game.viewAngle)
            & 2047];
        int carPosA = Game.player.lateral + Game.cameraShift;
        // carPosB is measured from trackLength plus half the current segment length: position 10
        // on a 30-long track with segLength 8 and offset 0 gives (10 - 30 - 4) * 1024 = -24576.
        int carPosB = (Game.player.position - Game.trackLength[Game.player.track]
                       - (Game.segLength[Game.currentTrack] >> 1)) * 1024
                      + Game.player.offset;
        Game.headingWrapped = Resources.wrapAngle(Game.cameraHeading);
        // Reversed driving without a fixed camera mirrors both coordinates before placing the eye.
        if (Game.player.reversed && Game.fixedCamera < 0) {
            Game.eyeX = -carPosA - ((520 + Game.cameraBack)
                               * Resources.sinTable[(512 - Game.cameraYaw)
                                             & 2047] >> 12);
            Game.eyeZ = -carPosB + ((520 + Game.cameraBack)
                               * Resources.sinTable[Game.cameraYaw
                                             & 2047] >> 12);
        } else {
            Game.eyeX = carPosA + ((520 + Game.cameraBack)
                              * Resources.sinTable[(512 - Game.cameraYaw)
                                            & 2047] >> 12);
            Game.eyeZ = carPosB - ((520 + Game.cameraBack)
                              * Resources.sinTable[Game.cameraYaw
                                            & 2047] >> 12);
        }
        // look-at point for the current quadrant; a fixed camera keeps its quadrant
        if (Game.fixedCamera >= 0) {
            if (Game.quadrant == 1) {
                Game.lookX = carPosA + ((520 + Game.cameraBack)
                        * Resources.sinTable[(512 - Game.cameraHeading) & 2047] >> 12);
                Game.lookZ = carPosB - ((520 + Game.cameraBack)
                        * Resources.sinTable[Game.cameraHeading & 2047] >> 12);
            } else if (Game.quadrant == 0) {
                if (Game.chaseCamera) {
                    Game.lookX = carPosA - ((520 + Game.cameraBack)
                            * Resources.sinTable[(512 - (-Game.cameraYaw)) & 2047] >> 12);
                    Game.lookZ = carPosB - ((520 + Game.cameraBack)
                            * Resources.sinTable[(-Game.cameraYaw) & 2047] >> 12);
                } else {
                    Game.lookX = -carPosB + ((520 + Game.cameraBack)
                            * Resources.sinTable[(512 - Game.cameraHeading) & 2047] >> 12);
                    Game.lookZ = carPosA - ((520 + Game.cameraBack)
                            * Resources.sinTable[Game.cameraHeading & 2047] >> 12);
                }
            } else if (Game.quadrant == 2) {
                if (Game.chaseCamera) {
                    Game.lookX = carPosA + ((520 + Game.cameraBack)
                            * Resources.sinTable[(512 - Game.cameraYaw) & 2047] >> 12);
                    Game.lookZ = carPosB - ((520 + Game.cameraBack)
                            * Resources.sinTable[Game.cameraYaw & 2047] >> 12);
                } else {
                    Game.lookX = carPosB + ((520 + Game.cameraBack)
                            * Resources.sinTable[(512 - Game.cameraHeading) & 2047] >> 12);
                    Game.lookZ = -carPosA - ((520 + Game.cameraBack)
                            * Resources.sinTable[Game.cameraHeading & 2047] >> 12);
                }
            } else if (Game.quadrant == 3) {
                if (Game.chaseCamera) {
                    Game.lookX = carPosA - ((520 + Game.cameraBack)
                            * Resources.sinTable[(512 - Game.cameraHeading) & 2047] >> 12);
                    Game.lookZ = carPosB + ((520 + Game.cameraBack)
                            * Resources.sinTable[Game.cameraHeading & 2047] >> 12);
                } else {
                    Game.lookX = -carPosA + ((520 + Game.cameraBack)
                            * Resources.sinTable[(512 - Game.cameraHeading) & 2047] >> 12);
                    Game.lookZ = -carPosB - ((520 + Game.cameraBack)
                            * Resources.sinTable[Game.cameraHeading & 2047] >> 12);
                }
            }
        } else {
            // Bands: [-256, 256) is quadrant 1, [256, 768) quadrant 0, [-768, -256) quadrant 2,
            // and (-1280, -768] or (768, 1280] quadrant 3. Any other value leaves the quadrant and
            // the look point as they were.
            if (Game.headingWrapped >= -256 && Game.headingWrapped < 256) {
                Game.quadrant = 1;
                Game.lookX = carPosA + ((520 + Game.cameraBack)
                        * Resources.sinTable[(512 - Game.cameraHeading) & 2047] >> 12);
                Game.lookZ = carPosB - ((520 + Game.cameraBack)
                        * Resources.sinTable[Game.cameraHeading & 2047] >> 12);
            } else if (Game.headingWrapped >= 256 && Game.headingWrapped < 768) {
                Game.quadrant = 0;
                Game.lookX = -carPosB + ((520 + Game.cameraBack)
                        * Resources.sinTable[(512 - Game.cameraHeading) & 2047] >> 12);
                Game.lookZ = carPosA - ((520 + Game.cameraBack)
                        * Resources.sinTable[Game.cameraHeading & 2047] >> 12);
            } else if (Game.headingWrapped >= -768 && Game.headingWrapped < -256) {
                Game.quadrant = 2;
                Game.lookX = carPosB + ((520 + Game.cameraBack)
                        * Resources.sinTable[(512 - Game.cameraHeading) & 2047] >> 12);
                Game.lookZ = -carPosA - ((520 + Game.cameraBack)
                        * Resources.sinTable[Game.cameraHeading & 2047] >> 12);
            } else if ((Game.headingWrapped > -1280 && Game.headingWrapped <= -768)
                       || (Game.headingWrapped > 768 && Game.headingWrapped <= 1280)) {
                Game.quadrant = 3;
                Game.lookX = -carPosA + ((520 + Game.cameraBack)
                        * Resources.sinTable[(512 - Game.cameraHeading) & 2047] >> 12);
                Game.lookZ = -carPosB - ((520 + Game.cameraBack)
                        * Resources.sinTable[Game.cameraHeading & 2047] >> 12);
            }
        }
        // sideView follows the quadrant only for the free camera: true for quadrants 1 and 3.
        if (Game.fixedCamera < 0) {
            if (Game.quadrant == 1 || Game.quadrant == 3) {
                Game.sideView = true;
            } else {
                Game.sideView = false;
            }
        }
        // A fixed chase camera rotates the car's coordinates by cameraYaw; this is the only case
        // that sets camY.
        if (Game.fixedCamera >= 0 && Game.chaseCamera) {
            Game.camX = carPosB
                   * Resources.sinTable[(512 - Game.cameraYaw)
                                & 2047]
                   + carPosA
                   * Resources.sinTable[Game.cameraYaw & 2047] >> 12;
            Game.camZ = (carPosB * Resources.sinTable[Game.cameraYaw
                                         & 2047]
                    - carPosA
                    * Resources.sinTable[(512 - Game.cameraYaw)
                                  & 2047] >> 12)
                   - (520 + Game.cameraBack);
            Game.camY = Game.cameraHeight + Game.cameraRaise + Game.cameraBob;
        } else if (Game.player.position < Game.trackLength[Game.player.track]
                   && Game.fixedCamera < 0) {
            // On the track with a free camera, camX projects carPosB with the view angle's sine or
            // cosine chosen by quadrant. An unknown quadrant returns before camZ is set.
            if (Game.quadrant == 0) {
                Game.camX = (carPosB
                                  * -Resources.sinTable[(Game.trackAngle
                                                  + Game.cameraBaseAngle
                                                  - Game.viewAngle)
                                                 & 2047] >> 12) + carPosA;
            } else if (Game.quadrant == 1) {
                Game.camX = (carPosB
                                  * Resources.sinTable[(512 - (Game.trackAngle
                                                    + Game.cameraBaseAngle
                                                    - Game.viewAngle))
                                                & 2047] >> 12) + carPosA;
            } else if (Game.quadrant == 2) {
                Game.camX = (carPosB
                          * Resources.sinTable[(Game.trackAngle
                                         + Game.cameraBaseAngle
                                         - Game.viewAngle)
                                        & 2047]
                          >> 12) + carPosA;
            } else if (Game.quadrant == 3) {
                Game.camX = (carPosB
                                  * -Resources.sinTable[(512 - (Game.trackAngle
                                                    + Game.cameraBaseAngle
                                                    - Game.viewAngle))
                                                & 2047] >> 12) + carPosA;
            } else {
                return;
            }
            Game.camZ = carPosB - (520 + Game.cameraBack);
        } else {
            // Past the track end, or with a fixed camera that isn't a chase camera, the same
            // cameraYaw rotation is used, leaving camY unchanged.
            Game.camX = carPosB * Resources.sinTable[(512 - Game.cameraYaw)
                                          & 2047]
                   + carPosA
                   * Resources.sinTable[Game.cameraYaw & 2047] >> 12;
            Game.camZ = (carPosB
                             * Resources.sinTable[Game.cameraYaw & 2047]
                    - carPosA
                    * Resources.sinTable[(512 - Game.cameraYaw)
                                  & 2047] >> 12)
                   - (520 + Game.cameraBack);
        }
    }
}
