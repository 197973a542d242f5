/*
 * Draws track geometry on a Canvas using integer fixed-point math and shared static buffers.
 * drawSegment finds a run of packed faces in eventQueue through eventSlot and copies each 11-int
 * face into faceData: nine x/y/z coordinates, then a colour, then a flag word. projectTriangles
 * rotates and translates that face into camera space, where y is depth, and hands it to
 * drawClippedFace. drawClippedFace clips it at depth 256, applies fog and flag colours, and draws
 * a filled triangle or a line with screen x = 120 + x*focalLength/y and screen y = horizonY -
 * z*focalLength/y. restVerts and restPose keep the previous face so that unchanged vertices,
 * colours and screen points are reused, which only holds while faces are drawn strictly one after
 * another.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
   
    static final int 
    menuItems[] = { 25, 26, 27, 28, 29 }, 
    speeds[] = { 26, 27, 28, 29 };
    
    //LCD UI START
    
    static Graphics screenGraphics;
    
    static Image backImage2;

    /**
     * drawClippedFace takes this modulo 10000 and compares it with 4000 and 5000 to choose the
     * flashing colours.
     */
    static long frameTime;
    
    //LCD UI END
    
    //PROJECTION BEGAN
    
    static int 
    focalLength, 
    angleBase, 
    angleDelta, 
    rotationMode, 
    horizonY, 
    colorQuaternary;
    
    /**
     * colorQuinary is the usual fog colour and colorQuaternary the one for faces with flag 512 or
     * 128; fog grows from fogStart to farDepth; the sign of direction picks the rotation path in
     * projectTriangles.
     */
    static int 
    colorQuinary, 
    fogStart, 
    farDepth, 
    direction;
    
    /**
     * Indexed by player.segment, this gives the slot count used for eventSlot bounds and the limit
     * compared with player.progress.
     */
    static byte[] trackLengths;
    
    /**
     * cameraX, cameraY2 and cameraShift are subtracted from the rotated x, the rotated y and the
     * unrotated z.
     */
    static int cameraX;
    
    static int cameraY2;
    static int cameraShift;
    
    /**
     * Holds faces back to back, 11 ints each, so face k starts at k * 11.
     */
    static int[] 
    eventQueue;
   
    /**
     * Two entries per slot, left lane then right lane, each the index of its first face in
     * eventQueue, or -1 when there is none.
     */
    static int[] eventSlot;
    
    /**
     * The current face: [0..8] are three x,y,z vertices, [9] the colour, [10] the flag word (4 =
     * line, 8 = tinted with an edge line, 1024 = checked with triangleSide, 4096/8192/16384 =
     * flashing).
     */
    static int faceData[];
    
    //projection use
    static int[] projectedVerts;
    
    /**
     * Camera-space vertices handed to drawClippedFace; index 9 is copied into clipBuffer[9] when a
     * face is split.
     */
    static int[] transformedVerts;
    
    /**
     * Holds the extra triangle made when one vertex lies in front of depth 256; entries 0 to 9 are
     * written.
     */
    static int[] clipBuffer;
    
    static int[] rotatedVerts;
    
    
    //vertex indices used by projectTriangles
    static int 
    triIdxA, 
    triIdxB, 
    triIdxC, 
    faceColor, 
    fogFactor, 
    vertexCount;
    
    
    //drawClippedFace use
    static int
    deltaX1, 
    deltaX2, 
    deltaY1, 
    deltaY2, 
    deltaZ1, 
    deltaZ2, 
    clipScale, 
    screenX1, 
    screenX2, 
    screenX3, 
    screenY1, 
    screenY2, 
    screenY3;
    
   /**
    * Coordinates of the previously projected face; a vertex equal to its entry here keeps its old
    * value in projectedVerts.
    */
   static int restVerts[];
   
   /**
    * The ten values last passed to drawClippedFace, used to skip fog, colour and screen-point work
    * when inputs repeat.
    */
   static int[] restPose; 
   
    static int 
    eventCount,
    sinAngle, cosAngle,
    centerX, 
    extraSegments, 
    itemKindA,
    itemKindB,
    itemKindC,
    itemKindD;
    
    //CAR field
    static Car player;
    /**
     * Together with a non-negative direction, selects rotation by angleBase instead of angleDelta.
     */
    static boolean gameRunning;
    
       //PROJECTION END
    
    // Rotates the current face around the camera, translates it and hands it to the clipper.
    private static void projectTriangles() {
        
        // A line face has two real vertices, so only six coordinates are transformed.
        vertexCount = (faceData[10] & 4) != 0 ? 6 : 9;
        for (int i = 0; i < vertexCount; i += 3) {
            triIdxA = i;
            triIdxB = i + 1;
            triIdxC = i + 2;
            // Only vertices that differ from the previous face are transformed; otherwise their
            // earlier projectedVerts entries stand.
            if (faceData[triIdxA] != restVerts[triIdxA] || faceData[triIdxB] != restVerts[triIdxB] || faceData[triIdxC] != restVerts[triIdxC]) {
                if (direction >= 0 && gameRunning) {
                    // Products are shifted right by 12, so table values act as fixed point with
                    // 4096 as one; the index (512 - angle) & 2047 pairs each entry with the one a
                    // quarter of the 2048-entry range away, giving a 2D rotation of x and y about
                    // the vertical axis.
                    rotatedVerts[triIdxA] = (faceData[triIdxB] * MathUtil.trigTable[512 - angleBase & 2047] + faceData[triIdxA] * MathUtil.trigTable[angleBase & 2047]) >> 12;
                    rotatedVerts[triIdxB] = (faceData[triIdxB] * MathUtil.trigTable[angleBase & 2047] - faceData[triIdxA] * MathUtil.trigTable[512 - angleBase & 2047]) >> 12;
                } else if (direction < 0 && player.progress < trackLengths[player.segment]) {                   
                    // These four modes mix one axis with cosAngle or sinAngle and swap or negate
                    // the other; any other rotationMode leaves rotatedVerts for this vertex as it
                    // was.
                    if (rotationMode == 0) {
                        rotatedVerts[triIdxA] = -(faceData[triIdxA] * -cosAngle >> 12) + faceData[triIdxB];
                        rotatedVerts[triIdxB] = -faceData[triIdxA];
                    } else if (rotationMode == 1) {
                        rotatedVerts[triIdxA] = (faceData[triIdxB] * sinAngle >> 12) + faceData[triIdxA];
                        rotatedVerts[triIdxB] = faceData[triIdxB];
                    } else if (rotationMode == 2) {
                        rotatedVerts[triIdxA] = (faceData[triIdxA] * cosAngle >> 12) - faceData[triIdxB];
                        rotatedVerts[triIdxB] = faceData[triIdxA];
                    } else if (rotationMode == 3) {
                        rotatedVerts[triIdxA] = -(faceData[triIdxB] * -sinAngle >> 12) - faceData[triIdxA];
                        rotatedVerts[triIdxB] = -faceData[triIdxB];
                    }
                } else {
                    if (direction >= 0) {
                        rotatedVerts[triIdxA] = (faceData[triIdxB] * MathUtil.trigTable[512 - angleDelta & 2047] + faceData[triIdxA] * MathUtil.trigTable[angleDelta & 2047]) >> 12;
                        rotatedVerts[triIdxB] = (faceData[triIdxB] * MathUtil.trigTable[angleDelta & 2047] - faceData[triIdxA] * MathUtil.trigTable[512 - angleDelta & 2047]) >> 12;
                    } else {
                        // Past the end of the segment's length with a negative direction, the full
                        // rotation by sinAngle and cosAngle is used.
                        rotatedVerts[triIdxA] = (faceData[triIdxB] * sinAngle + faceData[triIdxA] * cosAngle) >> 12;
                        rotatedVerts[triIdxB] = (faceData[triIdxB] * cosAngle - faceData[triIdxA] * sinAngle) >> 12;
                    }
                }
                projectedVerts[triIdxA] = rotatedVerts[triIdxA] - cameraX;
                projectedVerts[triIdxB] = rotatedVerts[triIdxB] - cameraY2;
                // z is never rotated, only shifted by cameraShift.
                projectedVerts[triIdxC] = faceData[triIdxC] - cameraShift;
            }
        }
        copyInts(faceData, restVerts, 0, 0, 9);
        // For a line the second vertex is copied into the third slot, so the clipper always
        // receives three vertices.
        if (vertexCount == 6) {
            projectedVerts[6] = projectedVerts[3];
            projectedVerts[7] = projectedVerts[4];
            projectedVerts[8] = projectedVerts[5];
        }
        copyInts(projectedVerts, transformedVerts, 0, 0, 9);
        transformedVerts[9] = faceData[9];
        drawClippedFace(transformedVerts, true);
    }

    private static void setFaceData(
            int v0, int v1, int v2,
            int v3, int v4, int v5,
            int v6, int v7, int v8,
            int color, int flags, boolean clip
    ) {
        transformedVerts[0] = v0;
        transformedVerts[1] = v1;
        transformedVerts[2] = v2;
        transformedVerts[3] = v3;
        transformedVerts[4] = v4;
        transformedVerts[5] = v5;
        transformedVerts[6] = v6;
        transformedVerts[7] = v7;
        transformedVerts[8] = v8;
        transformedVerts[9] = color;
        faceData[9] = color;
        faceData[10] = flags;
        drawClippedFace(transformedVerts, clip);
    }

    // Clips the face against the near plane (depth 256), then projects and draws it.
    private static void drawClippedFace(int[] verts, boolean clip) {
        int x0 = verts[0];
        int x1 = verts[3];
        int x2 = verts[6];
        int y0 = verts[1];
        int y1 = verts[4];
        int y2 = verts[7];
        int z0 = verts[2];
        int z1 = verts[5];
        int z2 = verts[8];
        if (clip) {
            // Faces are dropped when all three vertices are beyond 7168, all at or nearer than
            // 256, or beyond the shorter limits 3584 (flag 128) or 5376 (flag 256).
            if (y0 > 7168 && y1 > 7168 && y2 > 7168 || y0 <= 256 && y1 <= 256 && y2 <= 256 || (faceData[10] & 128) != 0 && y0 > 3584 && y1 > 3584 && y2 > 3584 || (faceData[10] & 256) != 0 && y0 > 5376 && y1 > 5376 && y2 > 5376) {
                return;
            }
            // With two vertices nearer than 256, both slide along their edges toward the third
            // until y is 256, so the triangle only shrinks.
            if (y0 < 256 && y1 < 256) {
                deltaX1 = x0 - x2;
                deltaX2 = x1 - x2;
                deltaY1 = y0 - y2;
                deltaY2 = y1 - y2;
                deltaZ1 = z0 - z2;
                deltaZ2 = z1 - z2;
                clipScale = 256 - y2;
                // Slopes are scaled by 4096 before dividing to keep precision; for
                // x0=100,y0=0,x2=300,y2=1000, (-200<<12)/-1000 = 819, 819 * -744 >> 12 = -149,
                // giving x0 = 151, close to the exact 151.2.
                x0 = x2 + ((deltaX1 << 12) / deltaY1 * clipScale >> 12);
                x1 = x2 + ((deltaX2 << 12) / deltaY2 * clipScale >> 12);
                z0 = z2 + ((deltaZ1 << 12) / deltaY1 * clipScale >> 12);
                z1 = z2 + ((deltaZ2 << 12) / deltaY2 * clipScale >> 12);
                y0 = y1 = 256;
            } else if (y1 < 256 && y2 < 256) {
                deltaX1 = x1 - x0;
                deltaX2 = x2 - x0;
                deltaY1 = y1 - y0;
                deltaY2 = y2 - y0;
                deltaZ1 = z1 - z0;
                deltaZ2 = z2 - z0;
                clipScale = 256 - y0;
                x1 = x0 + ((deltaX1 << 12) / deltaY1 * clipScale >> 12);
                x2 = x0 + ((deltaX2 << 12) / deltaY2 * clipScale >> 12);
                z1 = z0 + ((deltaZ1 << 12) / deltaY1 * clipScale >> 12);
                z2 = z0 + ((deltaZ2 << 12) / deltaY2 * clipScale >> 12);
                y1 = y2 = 256;
            } else if (y0 < 256 && y2 < 256) {
                deltaX1 = x0 - x1;
                deltaX2 = x2 - x1;
                deltaY1 = y0 - y1;
                deltaY2 = y2 - y1;
                deltaZ1 = z0 - z1;
                deltaZ2 = z2 - z1;
                clipScale = 256 - y1;
                x0 = x1 + ((deltaX1 << 12) / deltaY1 * clipScale >> 12);
                x2 = x1 + ((deltaX2 << 12) / deltaY2 * clipScale >> 12);
                z0 = z1 + ((deltaZ1 << 12) / deltaY1 * clipScale >> 12);
                z2 = z1 + ((deltaZ2 << 12) / deltaY2 * clipScale >> 12);
                y0 = y2 = 256;
            } else if (y0 < 256) {
                deltaX1 = x1 - x0;
                deltaX2 = x2 - x0;
                deltaY1 = y1 - y0;
                deltaY2 = y2 - y0;
                deltaZ1 = z1 - z0;
                deltaZ2 = z2 - z0;
                clipScale = 256 - y0;
                clipBuffer[0] = x0 + ((deltaX1 << 12) / deltaY1 * clipScale >> 12);
                clipBuffer[3] = x0 + ((deltaX2 << 12) / deltaY2 * clipScale >> 12);
                clipBuffer[6] = x2;
                clipBuffer[2] = z0 + ((deltaZ1 << 12) / deltaY1 * clipScale >> 12);
                clipBuffer[5] = z0 + ((deltaZ2 << 12) / deltaY2 * clipScale >> 12);
                clipBuffer[8] = z2;
                clipBuffer[1] = clipBuffer[4] = 256;
                clipBuffer[7] = y2;
                clipBuffer[9] = verts[9];
                // The locals copy the clipped point from clipBuffer, which the recursive call
                // leaves in restPose, so its screen point can be reused instead of recomputed.
                x0 = clipBuffer[0];
                y0 = clipBuffer[1];
                z0 = clipBuffer[2];
                drawClippedFace(clipBuffer, false);
            } else if (y1 < 256) {
                deltaX1 = x0 - x1;
                deltaX2 = x2 - x1;
                deltaY1 = y0 - y1;
                deltaY2 = y2 - y1;
                deltaZ1 = z0 - z1;
                deltaZ2 = z2 - z1;
                clipScale = 256 - y1;
                clipBuffer[0] = x1 + ((deltaX1 << 12) / deltaY1 * clipScale >> 12);
                clipBuffer[3] = x1 + ((deltaX2 << 12) / deltaY2 * clipScale >> 12);
                clipBuffer[6] = x2;
                clipBuffer[2] = z1 + ((deltaZ1 << 12) / deltaY1 * clipScale >> 12);
                clipBuffer[5] = z1 + ((deltaZ2 << 12) / deltaY2 * clipScale >> 12);
                clipBuffer[8] = z2;
                clipBuffer[1] = clipBuffer[4] = 256;
                clipBuffer[7] = y2;
                clipBuffer[9] = verts[9];
                x1 = clipBuffer[0];
                y1 = clipBuffer[1];
                z1 = clipBuffer[2];
                drawClippedFace(clipBuffer, false);
            } else if (y2 < 256) {
                deltaX1 = x0 - x2;
                deltaX2 = x1 - x2;
                deltaY1 = y0 - y2;
                deltaY2 = y1 - y2;
                deltaZ1 = z0 - z2;
                deltaZ2 = z1 - z2;
                clipScale = 256 - y2;
                clipBuffer[0] = x2 + ((deltaX1 << 12) / deltaY1 * clipScale >> 12);
                clipBuffer[3] = x2 + ((deltaX2 << 12) / deltaY2 * clipScale >> 12);
                clipBuffer[6] = x1;
                clipBuffer[2] = z2 + ((deltaZ1 << 12) / deltaY1 * clipScale >> 12);
                clipBuffer[5] = z2 + ((deltaZ2 << 12) / deltaY2 * clipScale >> 12);
                clipBuffer[8] = z1;
                clipBuffer[1] = clipBuffer[4] = 256;
                clipBuffer[7] = y1;
                clipBuffer[9] = verts[9];
                x2 = clipBuffer[0];
                y2 = clipBuffer[1];
                z2 = clipBuffer[2];
                drawClippedFace(clipBuffer, false);
            }
        }
        if (y0 != restPose[1]) {
            // fogFactor runs 0 to 256 with depth of the first vertex; for fogStart 2000, farDepth
            // 6000, y0 4000 it is (2000 << 8) / 4000 = 128.
            fogFactor = y0 > fogStart ? (y0 - fogStart << 8) / (farDepth - fogStart) : 0;
        }
        // The colour is only set again when it differs from the last face, fog applies, or flag 8
        // tints it; with flag 8 but none of 64, 32, 16, faceColor keeps its previous value.
        if (faceData[9] != restPose[9] || fogFactor != 0 || (faceData[10] & 8) != 0) {
            if ((faceData[10] & 8) != 0) {
                if ((faceData[10] & 64) != 0) {
                    faceColor = blendColor(faceData[9], 0, itemKindA);
                } else if ((faceData[10] & 32) != 0) {
                    faceColor = blendColor(faceData[9], 16777215, itemKindC);
                } else if ((faceData[10] & 16) != 0) {
                    faceColor = blendColor(faceData[9], 0, itemKindB);
                }
            } else {
                faceColor = faceData[9];
            }
            if (fogFactor != 0) {
                // Fog blends toward colorQuaternary for faces with flag 512 or 128 and toward
                // colorQuinary otherwise.
                faceColor = blendColor((faceData[10] & 512) == 0 && (faceData[10] & 128) == 0 ? colorQuinary : colorQuaternary, faceColor, fogFactor);
            }
            screenGraphics.setColor(faceColor);
        }
        // Each screen coordinate is recomputed only when its inputs differ from restPose; after
        // clipping every depth is at least 256, so the division by y is positive.
        if (x0 != restPose[0] || y0 != restPose[1]) {
            screenX1 = 120 + x0 * focalLength / y0;
        }
        if (z0 != restPose[2] || y0 != restPose[1]) {
            screenY1 = horizonY - z0 * focalLength / y0;
        }
        if (x1 != restPose[3] || y1 != restPose[4]) {
            screenX2 = 120 + x1 * focalLength / y1;
        }
        if (z1 != restPose[5] || y1 != restPose[4]) {
            screenY2 = horizonY - z1 * focalLength / y1;
        }
        // A line face never uses its third screen point.
        if ((faceData[10] & 4) == 0) {
            if (x2 != restPose[6] || y2 != restPose[7]) {
                screenX3 = 120 + x2 * focalLength / y2;
            }
            if (z2 != restPose[8] || y2 != restPose[7]) {
                screenY3 = horizonY - z2 * focalLength / y2;
            }
        }
        // Flashing faces switch colour depending on the time within a 10 second cycle.
        if ((faceData[10] & 4096) != 0) {
            // Over each 10000-unit cycle the three flash flags light in turn without overlap:
            // bright green up to 4000, bright yellow from 4000 to 5000, bright red after 5000;
            // these colours replace any fog colour.
            if (frameTime % 10000L <= 4000L) {
                screenGraphics.setColor(0x05FF26);
            } else {
                screenGraphics.setColor(0x02540D);
            }
        } else if ((faceData[10] & 8192) != 0) {
            if (frameTime % 10000L > 4000L && frameTime % 10000L <= 5000L) {
                screenGraphics.setColor(0xFFE900);
            } else {
                screenGraphics.setColor(0x5E5600);
            }
        } else if ((faceData[10] & 16384) != 0) {
            if (frameTime % 10000L > 5000L) {
                screenGraphics.setColor(0xFF0000);
            } else {
                screenGraphics.setColor(0x5E0000);
            }
        }
        if ((faceData[10] & 4) != 0) {
            screenGraphics.drawLine(screenX1, screenY1, screenX2, screenY2);
        } else {
            fillTriangleSorted(screenX1, screenY1, screenX2, screenY2, screenX3, screenY3);
        }
        // The unclipped input values, with verts[9], become restPose for the next call's
        // comparisons.
        copyInts(verts, restPose, 0, 0, 10);
        // Flag 8 faces get one vertical edge redrawn in a colour blended toward white by itemKindD
        // and fogged, on the first screen edge whose two ends share an x.
        if ((faceData[10] & 8) != 0) {
            faceColor = blendColor(16777215, faceData[9], itemKindD);
            if (fogFactor != 0) {
                faceColor = blendColor(colorQuinary, faceColor, fogFactor);
            }
            screenGraphics.setColor(faceColor);
            if (screenX1 == screenX2) {
                screenGraphics.drawLine(screenX1, screenY1, screenX1, screenY2);
            } else if (screenX2 == screenX3) {
                screenGraphics.drawLine(screenX2, screenY2, screenX2, screenY3);
            } else if (screenX1 == screenX3) {
                screenGraphics.drawLine(screenX1, screenY1, screenX1, screenY3);
            }
        }
    }

    private static void drawSegment(int index, boolean isLeftLane, boolean dir, boolean test) {
        if (index < 0) {
            // Negative indexes count back from the end, so -1 becomes centerX + length - 1.
            index = centerX + trackLengths[player.segment] + index;
        }
        int slot = index + ( dir ? 0 : centerX);
        int idx;
        // eventSlot holds (2 * centerX + length) slots of two entries each; shift binds looser
        // than plus, so the limit is ((centerX << 1) + length) << 1.
        if ((idx = isLeftLane ? slot << 1 : (slot << 1) + 1) < 0 || idx >= (centerX << 1) + trackLengths[player.segment] << 1) {
            return;
        }
        int start = eventSlot[idx];
        // The right lane of the last slot has no next entry, so its run ends at eventCount.
        int end = slot == (centerX << 1) + trackLengths[player.segment] - 1 && !isLeftLane ? eventCount : eventSlot[idx + 1];
        if (start == -1 || end == -1) {
            return;
        }
        // swap start and end without a temporary copy of either
        if (end < start) {
            int tmp;
            // For start 7 and end 3, tmp is 4, end becomes 4 ^ 3 = 7 and start becomes 4 ^ 7 = 3.
            end = (tmp = start ^ end) ^ end;
            start = tmp ^ end;
        }
        int k = start;

        while (k < end) {
            copyInts(eventQueue, faceData, k * 11 + 0, 0, 11);
            // Faces with flag 1024 are skipped when triangleSide reports true for them.
            if ((faceData[10] & 1024) == 0 || !triangleSide(faceData)) {
                projectTriangles();
            }
            k++;
        }
        // These bits are cleared on the last face loaded; the next copy into faceData overwrites
        // them.
        faceData[10] &= ~32768;
        faceData[10] &= ~65536;
        faceData[10] &= ~131072;
        // span is how many neighbours on each side of the boundary at length + extraSegments are
        // drawn.
        int span = direction >= 0 ? extraSegments : 4;
        if (dir) {
            // Only at the boundary index, and never from one of these nested calls, are
            // neighbouring slots drawn from the opposite dir table with test set, so the recursion
            // goes one level deep.
            if (!test && index == extraSegments + trackLengths[player.segment] - (player.mirrored ? 1 : 0)) {
                int seg = trackLengths[player.segment] + extraSegments - span;

                while (seg < trackLengths[player.segment] + extraSegments) {
                    drawSegment(seg, isLeftLane, false, true);
                    seg++;
                }
                // The second loop counts down from the far side; with length 10, extraSegments 3
                // and span 3 the order is 10, 11, 12, then 15, 14, 13, so both sides close in on
                // index 13.
                seg = trackLengths[player.segment] + extraSegments + span - 1;

                while (seg >= trackLengths[player.segment] + extraSegments) {
                    drawSegment(seg, isLeftLane, false, true);
                    seg--;
                }
            }
        } else if (!test && index == extraSegments + trackLengths[player.segment] - (player.mirrored ? 1 : 0)) {
            // Same neighbour pass as above, reading from the dir-true slots instead.
            int seg = trackLengths[player.segment] + extraSegments - span;

            while (seg < trackLengths[player.segment] + extraSegments) {
                drawSegment(seg, isLeftLane, true, true);
                seg++;
            }
            seg = trackLengths[player.segment] + extraSegments + span - 1;

            while (seg >= trackLengths[player.segment] + extraSegments) {
                drawSegment(seg, isLeftLane, true, true);
                seg--;
            }
        }
    }

}
