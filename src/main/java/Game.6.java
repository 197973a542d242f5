/*
 * Builds and uses a track graph for an in-game map view. markRegion and traceBorder walk marker
 * pixels in intPixels to record each cell's map points, entry direction and origin, and they
 * follow links to neighbouring cells recursively. findPath runs a depth-first, nearest-first
 * search over those links towards the target cell, building a route in a caller array and keeping
 * cost and step totals in shared statics; updateRoute compares a forward search with a turn-back
 * search and keeps one. The drawing methods turn cell positions into viewport points through
 * loadTilePos, which leaves its result in tileX/tileY, and then draw distance, route hints and a
 * countdown timer. All state is static and unsynchronized, and later lines read fields that
 * loadTilePos and findPath have just overwritten.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    static final int[] stageIds = {25, 26, 27, 28, 29};
    static final int[] altKeyCodes = {26, 27, 28, 29};
    static final int[] cellFlags;
    static Graphics screenGraphics;
    static int screenState;
    static int bonusPhase;
    static boolean needsRedraw;
    static boolean dirty2;
    static boolean dirty3;
    static boolean gameOver;
    static boolean soundOn;
    static int scrollSpeed;
    static int currentLevel;
    static Image logoImage;
    static int animTick;
    static boolean[] dirtyFlags;
    static boolean demoMode;
    static int cashIndex;
    static boolean musicOn;
    static int cashLeft;
    static boolean bannerShown;
    static byte[][] bitmapData;
    static short[][] frameSizes;
    static int entryCount;
    static byte[] entryKinds;
    static byte[] entryDirs;
    static byte[] trackLengths;
    static boolean[] partVisible;
    /**
     * Four link slots per cell, indexed by direction. 255 means no link, and values above 128 mark
     * a link entered in reverse, encoded as 254 minus the cell number, so 130 means cell 124.
     */
    static short[][] animBounds;
    static int extraSegments;
    static int trackIndex;
    static int branchChoice;
    static short[][] cellIndex;
    static short[] timeLimits;
    static short[] pathPoints;
    static short[][] pathStepsA;
    static short[][] frameTable;
    static int currentLevel2;
    static int hoverCol;
    static int comboBase;
    static int worldIndex;
    static int levelIndex;
    static int curKind;
    static int carIndex;
    static long elapsedMillis;
    static int itemCount2;
    static long startMillis;
    static boolean timerActive;
    static long lastTick;
    /**
     * Route built by findPath: start direction, start cell, intermediate cells, target cell, then
     * the arriving slot index. iconCount holds its used length.
     */
    static int[] iconIndexes;
    static int iconCount;
    /**
     * Search totals: reset by a top-level findPath call and rolled back when the search
     * backtracks.
     */
    static int pathCount2;
    static int pathCost;
    static int pathSteps;
    static int pathTime;
    /**
     * Set by findPath when the target is reached through slot 0 or 3. distanceTo then counts
     * comboBase from the opposite end.
     */
    static boolean reversePath;
    static boolean moveReady;
    /**
     * Output of loadTilePos. It is left unchanged when the segment is out of range.
     */
    static int tileX;
    static int tileY;
    static int clipWidth;
    /**
     * Marker bitmap read by traceBorder, stored row-major with clipWidth pixels per row.
     */
    static int[] intPixels;
    /**
     * Start point markRegion records for a cell. It is also the fallback position when an index
     * falls outside a cell's traced points.
     */
    static short[] originX;
    static short[] originY;
    /**
     * Traced points of each cell, allocated by traceBorder with exactly cellLimits[cell] entries.
     */
    static short[][] pathX2;
    static short[][] pathY2;
    /**
     * Count of points traced per cell. traceBorder increments it on every step, so it must start
     * at zero before tracing.
     */
    static byte[] cellLimits;
    /**
     * Direction in which traceBorder entered each cell. loadTilePos and findPath use it to tell
     * which end of the point list is the far end.
     */
    static byte[] cellKinds;
    static int cellCountCursor;
    /**
     * Visited flags for traceBorder (C) and markRegion (D). A value of 1 blocks re-entry, which
     * ends the mutual recursion on a cyclic graph.
     */
    static byte[] byteTableC;
    static byte[] byteTableD;
    static int scrollX;
    static int scrollY;
    static Car player;
    static int frameCount2;
    static int difficulty2;
    /**
     * True when updateRoute chose the turn-back route.
     */
    static boolean pathMode;
    static final int[] cellTypes;
    static final int[] cellRotations;

    /**
     * Places a car on screen. Its progress becomes a point index along its segment, mirrored when
     * its heading differs from the segment's traced direction: with cellLimits 20, index 5 becomes
     * 16. An out-of-range index falls back to the origin of the car's surface. The constant 32
     * minus the scroll then gives the screen position.
     */
    static final void projectUnit(Car car) {
        int i = computeBarLength(car.segment, car.surface, car.progress);
        if (car.heading != cellKinds[car.segment]) {
            i = cellLimits[car.segment] - i;
        }
        int x = 0;
        int y = 0;
        if (i < 0 || i > cellLimits[car.segment] - 1) {
            x = originX[car.surface];
            y = originY[car.surface];
        } else {
            x = pathX2[car.segment][i];
            y = pathY2[car.segment][i];
        }

        car.cellX = (32 - scrollX) + x;
        car.cellY = (32 - scrollY) + y;
    }

    /**
     * Same mapping as projectUnit for any segment and lane, with two differences. It flips when
     * the segment was traced in direction 3 or 0, and it mirrors without the +1, so 5 on a
     * 20-point cell gives 15. The result goes to tileX/tileY.
     */
    private static void loadTilePos(int segment, int lane) {
        if (segment < 0 || segment >= entryCount) {
            return;
        }

        int i = computeBarLength(segment, trackIndex, lane);
        if (cellKinds[segment] == 3 || cellKinds[segment] == 0) {
            i = cellLimits[segment] - i;
        }

        if (i < 0 || i > cellLimits[segment] - 1) {
            tileX = originX[trackIndex];
            tileY = originY[trackIndex];
        } else {
            tileX = pathX2[segment][i];
            tileY = pathY2[segment][i];
        }
    }

    /**
     * Draws sprite when the position lands in the 12..63 by 11..62 box around the view centre (37,
     * 36). Otherwise, and only when frame is positive, it draws frame on a radius-32 circle around
     * that centre.
     */
    private static void drawTileSprite(int segment, int lane, int sprite, int frame) {
        loadTilePos(segment, lane);
        int x = (37 - scrollX) + tileX;
        int y = (36 - scrollY) + tileY;
        if (x >= 12 && y >= 11 && x <= 63 && y <= 62) {
            Car.font.drawFrame(screenGraphics, sprite, x, y, 0);
        } else if (frame > 0) {
            // off the map: place the marker on the rim in the direction of the tile
            int ic = (MathUtil.angle(tileX - scrollX, tileY - scrollY) << 3) - 512;
            // Keeps the angle within -1024..1024; for example 1200 becomes -848.
            if (ic > 1024) {
                ic = -1024 + (ic - 1024);
            }

            // The 0x7ff mask wraps indexes into a 2048-entry table, and >> 12 drops the
            // fixed-point fraction after scaling by the 32-pixel radius. The 512 offset gives the
            // other axis.
            int sx = -(32 * MathUtil.sinTable[512 - ic & 0x7ff] >> 12) + 37;
            int sy = (32 * MathUtil.sinTable[ic & 0x7ff] >> 12) + 36;
            Car.font.drawFrame(screenGraphics, frame, sx, sy, 0);
        }
    }

    /**
     * Draws a numbered tag for a route point: a filled box, 7 wide for label 0 and 9 otherwise,
     * holding label+1. Unlike drawTileSprite, a tag outside the 8..67 by 7..66 box is always drawn
     * on the radius-32 rim.
     */
    private static void drawTileLabel(int segment, int lane, int label) {
        loadTilePos(segment, lane);
        int x = (37 - scrollX) + tileX;
        int y = (36 - scrollY) + tileY;
        screenGraphics.setColor(16727373);
        if (x >= 8 && y >= 7 && x <= 67 && y <= 66) {
            if (label == 0) {
                screenGraphics.fillRect(x - 1, y - 4, 7, 10);
            } else {
                screenGraphics.fillRect(x - 1, y - 4, 9, 10);
            }

            // With a frameTable row of 4 entries, labels 0 to 2 print 1 to 3 and label 3 prints X.
            String qs = label < frameTable[cellIndex[worldIndex][levelIndex]].length - 1 ? (label + 1) + "" : "X";
            drawString(qs, 1, x, y - 3, 0);
        } else {
            int ic = (MathUtil.angle(tileX - scrollX, tileY - scrollY) << 3) - 512;
            if (ic > 1024) {
                ic = -1024 + (ic - 1024);
            }

            int dx = -(32 * MathUtil.sinTable[512 - ic & 0x7ff] >> 12);
            int dy = 32 * MathUtil.sinTable[ic & 0x7ff] >> 12;
            if (label == 0) {
                screenGraphics.fillRect(37 + dx - 1, 36 + dy - 4, 7, 10);
            } else {
                screenGraphics.fillRect(37 + dx - 1, 36 + dy - 4, 9, 10);
            }

            String qs1 = label < frameTable[cellIndex[worldIndex][levelIndex]].length - 1 ? (label + 1) + "" : "X";
            drawString(qs1, 1, 37 + dx, 36 + dy - 3, 0);
        }
    }

    /**
     * Starts tracing from one cell. It marks the cell, records (ox, oy) as its origin and counts
     * it in cellCountCursor. It then traces each linked neighbour from that point, passing the
     * slot index as the entry direction. An already marked cell returns at once.
     */
    private static void markRegion(int cell, int ox, int oy) {
        if (byteTableD[cell] == 1) {
            return;
        }

        byteTableD[cell] = 1;
        originX[cell] = (short) ox;
        originY[cell] = (short) oy;
        cellCountCursor++;
        int i = 0;
        for (i = 0; i < 4; i++) {
            if (animBounds[cell][i] == 255) {
                continue;
            }

            int j = animBounds[cell][i];
            // Decodes a reversed link; for example 200 means cell 54.
            if (j > 128) {
                j = 254 - j;
            }

            traceBorder(j, (int) ox + 0, (int) (oy + 0), i);
        }
    }

    /**
     * Walks up to 60 marker pixels from (x0, y0) in direction dir, storing each step in xse/yse
     * and counting it in cellLimits[cell]. A pixel whose low 16 bits are zero continues the line.
     * A pixel matching either other mask ends the cell: the points are copied to pathX2/pathY2 and
     * the far cell is traced from that pixel through markRegion.
     */
    private static void traceBorder(int cell, int x0, int y0, int dir) {
        if (byteTableC[cell] == 1) {
            return;
        }
        byteTableC[cell] = 1;
        cellKinds[cell] = (byte) dir;
        int n = 0;
        int k = 0;
        int t = 0;
        int t2 = 0;
        int xn = 0;
        int yn = 0;
        // The 8-neighbour codes run 0 = left, 2 = up, 4 = right, 6 = down, with diagonals between.
        // Doubling a 4-way direction gives its 8-way code.
        int dir2 = dir * 2;
        int nx0 = x0;
        int ny0 = y0;
        short[] xse = new short[60];
        short[] yse = new short[60];
        // follow the outline pixel by pixel, testing the neighbours around the last heading
        for (int s = 0; s < 60; s++) {
            // Each step scans five neighbours, from two codes below the heading to two above. The
            // first step scans only three.
            int m = 5;
            k = dir2 - 2;
            if (s == 0) {
                k = dir2 - 1;
                m = 3;
            }
            n = k;

            int tdir = -2;
            for (int i = 0; i < m; i++) {
                // Wraps the code into 0..7; for example -1 becomes 7 and 9 becomes 1.
                if (n < 0) {
                    n = 8 + n;
                } else if (n > 7) {
                    n = n - 8;
                }
                switch (n) {
                    case 0:
                        t = -1;
                        t2 = 0;
                        break;
                    case 1:
                        t = -1;
                        t2 = -1;
                        break;
                    case 2:
                        t = 0;
                        t2 = -1;
                        break;
                    case 3:
                        t = 1;
                        t2 = -1;
                        break;
                    case 4:
                        t = 1;
                        t2 = 0;
                        break;
                    case 5:
                        t = 1;
                        t2 = 1;
                        break;
                    case 6:
                        t = 0;
                        t2 = 1;
                        break;
                    case 7:
                        t = -1;
                        t2 = 1;
                        break;
                }
                int cpix = intPixels[(ny0 + t2) * clipWidth + nx0 + t];
                // A continuation pixel does not stop the scan, so the last matching neighbour in
                // scan order becomes the new heading.
                if ((cpix & 0xffff) == 0) {
                    dir2 = n;
                    tdir = dir2;
                    xn = t;
                    yn = t2;
                } else if ((cpix & 0xff00ff) == 0 || (cpix & 0xffff00) == 0) {
                    tdir = -1;
                    xn = t;
                    yn = t2;
                    break;
                }
                n++;
            }
            // When nothing matched, the position stays put but the step still counts toward the
            // 60-step cap.
            if (tdir == -2) {
                continue;
            }

            if (tdir == -1) {
                int otherCell = entryKinds[cell];
                // The far cell comes from entryDirs for directions 0 and 3 and from entryKinds
                // otherwise, the same choice findPath makes.
                if (dir == 0 || dir == 3) {
                    otherCell = entryDirs[cell];
                }
                // The stored points stop before the end pixel, which becomes the next cell's
                // origin.
                pathX2[cell] = new short[cellLimits[cell]];
                pathY2[cell] = new short[cellLimits[cell]];
                for (int i = 0; i < cellLimits[cell]; i++) {
                    pathX2[cell][i] = xse[i];
                    pathY2[cell][i] = yse[i];
                }
                markRegion(otherCell, nx0 + xn, ny0 + yn);
                break;
            }
            dir2  = tdir;
            xse[cellLimits[cell]] = (short) (nx0 + xn);
            yse[cellLimits[cell]] = (short) (ny0 + yn);
            cellLimits[cell]++;
            nx0 += xn;
            ny0 += yn;
        }
    }

    /**
     * Recomputes the route to target cell currentLevel2 at lane hoverCol; a target of 255 or below
     * zero does nothing. It searches forward and from the reverse link, then keeps the forward
     * route unless only the reverse one exists or is cheaper after an 11-point penalty, which
     * curKind 7 waives. It then sets branchChoice and, if moveReady is set, queues one turn banner
     * and clears moveReady.
     */
    static final void updateRoute() {
        if (currentLevel2 == 255 || currentLevel2 < 0) {
            return;
        }

        int[] altPath = new int[40];
        branchChoice = 0;
        boolean found = findPath(player.segmentLink, player.progress, player.heading, currentLevel2, hoverCol, -1,
                iconIndexes);
        iconCount = pathCount2;
        int cost = pathCost;
        boolean forwardReverse = reversePath;
        pathTime = pathSteps;

        // also try the route that starts by turning back
        int i = 0;
        // Finds which slot of the cell at the player's end links back to player.segment. back
        // keeps the raw encoded value of the last slot examined, so findPath can decode its
        // reverse flag.
        int nb;
        short back;
        do {
            nb = animBounds[(player.mirrored ? entryDirs : entryKinds)[player.segment]][i];
            back = (short) nb;
            if (nb > 128) {
                nb = 254 - nb;
            }
        } while (++i < 4 && nb != player.segment);
        // A match at slot 2 exits with i = 3, so backDir is 2. With no match it falls back to the
        // opposite of the heading; heading 1 gives 3.
        int backDir = nb == player.segment ? i - 1 : (player.heading + 2) % 4;
        boolean foundBack = back != 255 && findPath(back, player.progress, backDir, currentLevel2, hoverCol, -1, altPath);
        int altCount = pathCount2;
        int altCost = curKind == 7 ? pathCost : pathCost + 11;
        // Forward cost 40 and reverse pathCost 35 give altCost 46, which is at least 40, so the
        // forward route stays. Under curKind 7 the 35 would win.
        if (found && (!foundBack || altCost >= cost)) {
            pathMode = false;
            reversePath = forwardReverse;
        } else {
            iconIndexes = altPath;
            iconCount = altCount;
            // pathSteps still holds the second search's total here, matching the chosen route.
            pathTime = pathSteps;
            pathMode = true;
            moveReady = false;
            branchChoice = 0;
        }

        if (!found && !foundBack) {
            iconCount = 0;
            return;
        }

        // Adding 4 keeps the sum non-negative before the modulo; heading 0 with turnOffset -1
        // gives facing 3, before 2 and after 0.
        int facing = (player.heading + player.turnOffset + 4) % 4;
        int before = facing == 0 ? 3 : facing - 1;
        int after = (facing + 1) % 4;
        int banner;
        // iconIndexes[2] is the first route cell after the start. It is compared with the track
        // cell's slots before, at and after facing.
        if (animBounds[trackIndex][before] == iconIndexes[2]) {
            branchChoice = 1;
            if (!moveReady) {
                return;
            }
            banner = 43;
        } else if (animBounds[trackIndex][facing] == iconIndexes[2]) {
            branchChoice = 2;
            if (!moveReady) {
                return;
            }
            banner = 45;
        } else {
            if (animBounds[trackIndex][after] != iconIndexes[2]) {
                return;
            }
            branchChoice = 4;
            if (!moveReady) {
                return;
            }
            banner = 44;
        }
        queueBanner(banner, false);
        moveReady = false;
    }

    /**
     * At the top level (limit -1) it resets the totals, writes direction and start cell, and
     * charges the part of the start cell still ahead. Deeper levels push their cell and charge its
     * full point count and trackLengths+20 steps. Each neighbour of the exit cell is scored by
     * approximate distance from its entry point to the target plus its point count. Only scores
     * below limit are kept, and a score becomes its child's limit, so bounds shrink strictly and
     * recursion ends. On failure the pushed cell and charges are undone.
     */
    private static boolean findPath(int cell, int offset, int dir, int target, int lane, int limit, int[] path) {
        int cellN = cell;
        int offsetN = offset;
        int dirN = dir;

        // Decodes a reversed link: the cell is 254 minus the value and the direction flips, so 1
        // becomes 3.
        if (cellN > 128) {
            cellN = 254 - cellN;
            dirN = (dirN + 2) % 4;
        }

        int next = (dirN == 0 || dirN == 3) ? entryDirs[cellN] : entryKinds[cellN];
        loadTilePos(target, lane);
        int startX = tileX;
        int startY = tileY;
        int i = 0;
        int k = 0;
        int j = 0;
        if (limit == -1) {
            // A large bound, so every first-level neighbour passes the limit test.
            limit = 268435455;
            pathCount2 = 0;
            pathCost = 0;
            pathSteps = 0;
            path[pathCount2++] = dir;
            path[pathCount2++] = cellN;
            if (cellN == target) {
                path[pathCount2++] = dir;
                return true;
            }

            // Clamps the offset into 0..trackLengths of the cell, then mirrors it for cells
            // flagged in partVisible.
            int offN = offsetN < 0 ? 0 : (offsetN >= trackLengths[cellN] ? trackLengths[cellN] : offsetN);
            if (partVisible[cellN]) {
                offN = trackLengths[cellN] - offN;
            }

            if (dirN == 0 || dirN == 3) {
                // Scales the offset into traced points with 12 fractional bits. For cellLimits 30,
                // trackLengths 60 and offset 20: 122880 / 60 = 2048, times 20 is 40960, >> 12
                // gives 10 points, or 30 - 10 = 20 for the other directions.
                pathCost += (cellLimits[cellN] << 12) / trackLengths[cellN] * offN >> 12;
                i = (cellLimits[cellN] << 12) / trackLengths[cellN] * offN >> 12;
            } else {
                pathCost += cellLimits[cellN] - ((cellLimits[cellN] << 12) / trackLengths[cellN] * offN >> 12);
                i = cellLimits[cellN] - ((cellLimits[cellN] << 12) / trackLengths[cellN] * offN >> 12);
            }
        } else {
            path[pathCount2++] = cellN;
            i = cellLimits[cellN];
            k = trackLengths[cellN] +  20;
            pathCost += i;
            pathSteps += k;
        }

        int[] aint = new int[4];
        int[] aint1 = new int[4];
        int[] aint2 = new int[4];
        int[] aint3 = new int[4];
        for (j = 0; j < 4; j++) {
            int nb = (animBounds[next][j]);
            if (nb == 255) {
                continue;
            }

            int link = nb;
            if (nb > 128) {
                nb = 254 - nb;
            }

            // Reaching the target appends it and the arriving slot, charges the points up to lane,
            // and adds lane plus 9 steps. When arriving via slot 0 or 3 the lane is counted from
            // the far end.
            if (nb == target) {
                path[pathCount2++] = nb;
                path[pathCount2++] = j;
                if (cellKinds[nb]  == 3 || cellKinds[nb]  == 0) {
                    pathCost += cellLimits[nb] - ((cellLimits[nb] << 12) / trackLengths[nb] * lane >> 12);
                } else {
                    pathCost += (cellLimits[nb] << 12) / trackLengths[nb] * lane >> 12;
                }

                boolean revRev = false;
                if (j == 0 || j == 3) {
                    pathSteps += trackLengths[target] - lane + 9;
                    revRev = true;
                } else {
                    pathSteps += lane + 9;
                }
                reversePath = revRev;
                return true;
            }
            if (nb == cellN) {
                continue;
            }

            // The neighbour's entry point is its last traced point when the arriving slot equals
            // its traced direction, and its first point otherwise.
            int offNew = cellLimits[nb] - 1;
            if (j != cellKinds[nb]) {
                offNew = 0;
            }
            short px2 = pathX2[nb][offNew];
            short py2 = pathY2[nb][offNew];
            int dist = Math.abs(px2 - startX);
            int dy = Math.abs(py2 - startY);
            int score = MathUtil.approxDistance(dist, dy, 15);
            // Unfilled slots keep score 0 and are skipped later by the <= 0 test.
            if ((score += cellLimits[nb]) < limit) {
                aint1[j] = link;
                aint2[j] = offNew;
                aint[j] = score;
                aint3[j] = j;
            }
        }

        // try the most promising neighbours first
        for (j = 0; j < 4; j++) {
            // This exchange over all index pairs leaves scores ascending; [3,1,2,0] becomes
            // [0,1,2,3]. Empty zero slots lead, and the nearest real candidate is tried first.
            for (int l = 0; l < 4; l++) {
                if (j != l && aint[j] < aint[l]) {
                    int tmp = aint[j];
                    aint[j] = aint[l];
                    aint[l] = tmp;

                    tmp = aint1[j];
                    aint1[j] = aint1[l];
                    aint1[l] = tmp;

                    tmp = aint2[j];
                    aint2[j] = aint2[l];
                    aint2[l] = tmp;

                    tmp = aint3[j];
                    aint3[j] = aint3[l];
                    aint3[l] = tmp;
                }
            }
        }

        for (j = 0; j < 4; j++) {
            if (aint[j] <= 0) {
                continue;
            }

            if (findPath(aint1[j], aint2[j], aint3[j], target, lane, aint[j], path)) {
                return true;
            }
        }

        // Backtracks: drops this level's cell and undoes its charges, so the caller's totals match
        // the cells still in the array.
        pathCount2--;
        pathCost -= i;
        pathSteps -= k;
        return false;
    }

    /**
     * Draws frame c at the fixed point (81, 40) and returns 81. The loadTilePos call refreshes
     * tileX/tileY as a side effect.
     */
    private static int drawPanelAtLocal(int a, int b, int c) {
        loadTilePos(a, b);
        int i = 40;

        Car.font.drawFrame(screenGraphics, c, 81, i, 0);
        return 81;
    }

    /**
     * Draws overlays by mode. These are a text when the player's action is active in curKind 5, a
     * hint text with animation, the target panel and status for listed kinds, and the difficulty2
     * count with its text in curKind 5.
     */
    private static void drawHud() {
        if (player.actionState > 0 && curKind == 5 && pathPoints[carIndex] > 0) {
            drawText(92, 0, 120, 198, 3);
        }
        if (!demoMode && cashIndex == 0 && cellIndex[worldIndex][levelIndex] == 2 && screenState == 85) {
            drawText(236, 0, 120, 160, 3);
            Car.animSprites.drawSequenceFrame(screenGraphics, 6, frameCount2 % 7, 120, 290, 0);
        }
        if ((curKind == 0 || curKind == 6 || curKind == 2 || curKind == 1
                || curKind == 5 || curKind == 4 || curKind == 7) && screenState == 85 && !bannerShown) {
            drawPanelAtLocal(currentLevel2, hoverCol, 27);
            if (currentLevel2 != -1 && curKind != 4 && curKind != 1 && curKind != 7) {
                drawStatus(96, 35);
            }
        }

        if (curKind == 5 && screenState == 85 && pathPoints[carIndex] > 0) {
            byte[] blank = null;
            try {
                // A load failure is swallowed, so blank is still null when it reaches concatBytes.
                if (difficulty2 == 1) {
                    blank = MathUtil.loadText(250);
                } else if (difficulty2 == 2) {
                    blank = MathUtil.loadText(251);
                } else if (difficulty2 == 3) {
                    blank = MathUtil.loadText(252);
                } else {
                    blank = MathUtil.loadText(253);
                }
            } catch (Exception e) {
            }

            drawBytes(concatBytes(("" + difficulty2).getBytes(), blank), 0, 236, 72, 24);
        }
    }

    /**
     * Draws the distance readout to the target and fires each approach banner once as the distance
     * falls. itemCount2 counts down 4, 3, 2, then -1. Nothing is drawn without a target or outside
     * screenState 85.
     */
    private static void drawStatus(int x, int y) {
        if (currentLevel2 == -1 || screenState != 85) {
            return;
        }

        int dist = distanceTo(player);
        // The whole condition holds exactly when curKind is 5 and cashLeft is positive. cashLeft
        // then drops by scrollSpeed on each call.
        if ((currentLevel2 == player.segment || curKind == 5 && cashLeft > 0) && curKind == 5 && cashLeft > 0) {
            cashLeft -= scrollSpeed;
            // Counts the level's pathStepsA entries still beyond player.difficulty. More than one
            // shows the count with text 39; exactly one shows text 40.
            int remainingCorners = pathStepsA[cellIndex[worldIndex][levelIndex]].length - player.difficulty;
            if (remainingCorners > 0) {
                if (remainingCorners > 1) {
                    try {
                        drawBytes(concatBytes((remainingCorners + " ").getBytes(),
                                MathUtil.loadText(39)), 0, 120, 190, 3);
                    } catch (Exception e) {
                    }
                } else {
                    drawText(40, 0, 120, 175, 3);
                }
            }
        }

        // By operator precedence, pathMode alone shows the hint. Otherwise the player must be on
        // the target segment, short of the last pathStepsA entry in curKind 5, and before the lane
        // in the direction of travel.
        if (currentLevel2 == player.segment && (curKind != 5 || player.difficulty < pathStepsA[cellIndex[worldIndex][levelIndex]].length)
                && (player.mirrored && hoverCol > player.cellIndex || !player.mirrored && hoverCol < player.cellIndex)
                || pathMode) {

            // Shows during the first 5 frames of every 10, which makes it blink.
            if (frameCount2 % 10 < 5 && curKind != 7) {
                drawText(236, 0, 120, 160, 3);
                Car.animSprites.drawSequenceFrame(screenGraphics, 6, frameCount2 % 7, 120, 290, 0);
            }
        }

        if (musicOn) {
            try {
                // From 500 up the value is divided by 1000 with one decimal, so 1234 prints "1.2
                // ". Below that the raw value is shown.
                if (dist >= 500) {
                    drawBytes(concatBytes((dist / 1000 + "." + (dist % 1000) / 100 + " ").getBytes(),
                            MathUtil.loadText(246)), 1, x, y, 20);
                } else {
                    drawBytes(concatBytes((dist + " ").getBytes(),
                            MathUtil.loadText(245)), 1, x, y, 20);
                }
            } catch (Exception e) {
            
            }

            // The early returns allow at most one banner per call.
            if (dist <= 500 && dist > 200 && itemCount2 == 4) {
                queueBanner(31, false);
                itemCount2 = 3;
                return;
            }
            if (dist <= 200 && dist > 100 && itemCount2 == 3) {
                queueBanner(32, false);
                itemCount2 = 2;
                return;
            }
            if (dist <= 100 && dist > 15 && itemCount2 == 2) {
                queueBanner(33, false);
                itemCount2 = -1;
            }

        } else {
            // dist 300 gives 300 * 3937 / 1200 = 984. From mil 1000 up, the readout uses dist /
            // 1600 with one decimal, so dist 3200 prints "2.0 ".
            int mil = dist * 3937 / 1200;
            try {
                if (mil >= 1000) {

                    drawBytes(concatBytes((dist / 1600 + "." + (dist % 1600) / 160 + " ").getBytes(),
                            MathUtil.loadText(248)), 1, x, y, 20);
                } else {
                    drawBytes(concatBytes((mil + " ").getBytes(),
                            MathUtil.loadText(247)), 1, x, y, 20);
                }
            } catch (Exception e) {
            
            
            }

            if (mil <= 500 && mil > 200 && itemCount2 == 4) {
                queueBanner(34, false);
                itemCount2 = 3;
            } else if (mil <= 200 && mil > 100 && itemCount2 == 3) {
                queueBanner(35, false);
                itemCount2 = 2;
            } else if (mil <= 100 && mil > 49 && itemCount2 == 2) {
                queueBanner(36, false);
                itemCount2 = -1;
            }
        }
    }

    /**
     * Distance from other to the target, at 5 display units per 1024 subunits, never negative. On
     * the target segment it uses the gap from hoverCol plus the baseElevation/comboBase fraction.
     * Elsewhere it adds the fraction left in other's segment, the fraction into the target,
     * pathTime and the rest of other's segment.
     */
    static int distanceTo(Car other) {
        int dist = 0;
        if (currentLevel2 == other.segment) {
            // cellIndex 3, hoverCol 1, baseElevation 512 and comboBase 256 give (2048 + 256) * 5 /
            // 1024 = 11.
            dist = ((other.cellIndex - hoverCol) * 1024 + other.baseElevation - comboBase) * 5 / 1024;
        } else {
            int pth = pathTime;
            // A kind 1 car elsewhere must sit on an inner route cell, or the large value is
            // returned. pathTime drops by trackLengths+20 for each route cell up to and including
            // its segment.
            if (other.kind == 1 && other.segment != player.segment) {
                boolean found = false;
                for (int i = 1; i < iconCount - 1; i++) {
                    if (iconIndexes[i] == other.segment) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return 268435455;
                }
                for (int i = 1; i < iconCount - 1; i++) {
                    pth -= trackLengths[iconIndexes[i]] + 20;
                    if (iconIndexes[i] == other.segment) {
                        break;
                    }
                }
            }

            int x1 = 1024;
            int x2 = 0;
            if (other.mirrored) {
                x1 = 0;
                x2 = other.baseElevation;
            } else {
                x1 = 0;
                x2 = 1024 - other.baseElevation;
            }

            int x = x1 + x2;
            if (reversePath) {
                x = x + (1024 - comboBase);
            } else {
                x = x + comboBase;
            }

            if (!pathMode) {
                // Outside pathMode the rest of other's segment is counted; in pathMode its
                // progress is counted. pth 100, track 60, progress 20 and extraSegments 0 add 140
                // * 1024, worth 700 after the final scale.
                x += (pth + (trackLengths[other.segment] - other.progress + extraSegments)) * 1024;
            } else {
                x += (pth + other.progress + extraSegments) * 1024;
            }
            dist = ((x *  5)) / 1024;
        }
        return Math.abs(dist);
    }

    /**
     * While timerActive, elapsedMillis may fall 1000 ms below lastTick under 30 s, or 500 ms under
     * 10 s. Then frame 26 covers the area once and timerActive turns off, so the blink quickens
     * near zero. Otherwise hints are redrawn, plus frame 62 and an m:ss time, unless elapsedMillis
     * is 65535 or timeLimits[carIndex] is 0.
     */
    private static void drawTimer() {
        if (timerActive && (elapsedMillis < 30000L && lastTick - elapsedMillis >= 1000L || elapsedMillis < 10000L && lastTick - elapsedMillis >= 500L)) {
            lastTick = elapsedMillis;
            setClipOffset(176, 32, 64, 18);
            Car.font.drawFrame(screenGraphics, 26, 118, 0, 0);
            timerActive = false;
            return;
        }
        if (!timerActive) {
            timerActive = true;
        }
        // startMillis follows elapsedMillis while dirty2 is false.
        if (!dirty2) {
            startMillis = elapsedMillis;
        }
        setClipOffset(176, 32, 64, 18);
        drawHints();
        if (elapsedMillis != 65535L && timeLimits[carIndex] != 0) {
            Car.font.drawFrame(screenGraphics, 62, 118, 0, 0);
        }
        if (elapsedMillis != 65535L && timeLimits[carIndex] != 0) {
            // 65000 ms gives 1 minute and 5 seconds, printed as "1:05".
            int sec = (int) (elapsedMillis % 60000L / 1000L);
            int minus = (int) (elapsedMillis / 60000L);
            drawString(minus + ":" + (sec < 10 ? "0" : "") + sec, 0, 219, 36, 24);
        }
    }

}
