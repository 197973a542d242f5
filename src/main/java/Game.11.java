/*
 * Builds the queued draw geometry for one track piece around the player. selectTrack reads the
 * piece's row count, neighbour bounds and per-part tables through segmentOffsets. It adjusts the
 * edge offsets, then walks every row and emits road-surface quads and edge strips through
 * queueEvent, plus sprites through drawTile. When the call is initial, it also resets per-segment
 * sums and shifts every car on the player's segment by the same entry delta. eventSlot records the
 * eventCount before and after each row, so each row's queued events can later be found as a range.
 */
import javax.microedition.lcdui.Canvas;

public final class Game extends Canvas implements Runnable {
    static final int[] stageIds = {
            25, 26, 27, 28, 29
    };
    static int screenState;
    static int baseDepth;
    static int colorA;
    static int colorAccentB;
    static int halfSpan;
    static int cellSize;

    /**
     * Per-segment entry side, read when the player is not mirrored; -1 means no side shift on
     * entry, otherwise 0, 1 or 2 picks the delta in selectTrack.
     */
    static byte[] entryFlags;

    /**
     * Mirrored-direction counterpart of entryFlags, indexed by player.segment in the same way.
     */
    static byte[] entryGroups;

    static byte[] trackLengths;

    /**
     * Start index of each segment's parts inside heightMap, depthTable and partFlips; a segment's
     * parts run from segmentOffsets[seg] for trackLengths[seg] entries.
     */
    static short[] segmentOffsets;
    static byte[] heightMap;
    static int headingOffset;
    static int headingAnim;
    static byte[] depthTable;
    static byte[] partFlips;
    static byte[] animFrameCounts;
    /**
     * Four neighbour values per track piece; 255 means the side has no neighbour, and values above
     * 128 are folded back with 254 - v to get a segment index.
     */
    static short[][] animBounds;
    static short[][] animSeqA;
    static short[][] animSeqB;
    static boolean drawBehind;
    /**
     * Holds pairs of eventCount values: slot 2*(row+len) is taken before a row's geometry is
     * queued, and slot 2*(row+len)+1 after it.
     */
    static int[] eventSlot;
    static int fillColor;
    static int eventCount;
    static int centerX;

    static int extraSegments;

    static int cameraHeight;
    static int segmentTotal;
    static int trackIndex;

    static int branchChoice;
    static int currentLevel2;
    static boolean dirty4;
    static int[] cornerWidths;
    static int[] cornerHeights;
    static int[][] colorTableB;
    static int[][] colorTableD;
    static byte[][] byteGridI;
    static Car player;
    static Car[] enemies;
    static Car[] actorList;
    static Car bonusCar;

    /**
     * The four locals are the road's two edge pairs, both starting at plus or minus halfSpan; they
     * can only be halved below, never widened.
     */
    static void selectTrack(int trackArg, boolean initial) {
        int xLeft = -halfSpan;
        int xRight = halfSpan;
        int bottomInset = halfSpan;
        int yBottom = -halfSpan;
        trackIndex = trackArg;
        player.surface = trackArg;
        // The row count comes from animFrameCounts; half of it is the junction row, and
        // cameraHeight is halfSpan times that, e.g. 6 rows and halfSpan 32 give extraSegments 3
        // and cameraHeight 96.
        centerX = animFrameCounts[trackIndex];
        extraSegments = centerX >> 1;
        cameraHeight = halfSpan * extraSegments;
        branchChoice = 0;
        dirty4 = false;
        // On an initial call, headingOffset restarts as the sum of heightMap over all parts of the
        // player's segment.
        if (initial) {
            headingOffset = 0;
            for (int k = 0; k < trackLengths[player.segment]; k++) {
                headingOffset += heightMap[segmentOffsets[player.segment] + k];
            }
        }
        if (initial) {
            byte side;
            // Side 0, 1 or 2 yields delta -512, 0 or +512, and lanePrev becomes 1, 0 or -1. The
            // shown code runs this only when side is not -1.
            if ((side = (player.mirrored ? entryGroups : entryFlags)[player.segment]) !=  -1) {
                int delta =  -512 + side * 512;
                headingAnim += delta;
                player.lanePrev = 1 - side;
                // shift every other car on the player's segment by the same delta
                for (int j = 0; j < (screenState == 85 ? 2 : 4); j++) {
                    if (enemies[j] != null && enemies[j].segment == player.segment) {
                        enemies[j].heading2 += delta;
                        enemies[j].drift -= delta;
                    }
                }
                for (int j = 0; j < 3; j++) {
                    if (actorList[j] != null && actorList[j].segment == player.segment) {
                        actorList[j].heading2 += delta;
                        actorList[j].drift -= delta;
                    }
                }
                // The bonus car gets the same shift as the other cars, so all cars on this segment
                // keep the same offset from each other.
                if (bonusCar != null && bonusCar.segment == player.segment) {
                    bonusCar.heading2 += delta;
                    bonusCar.drift -= delta;
                }
            } else {
                player.lanePrev = 0;
            }
        }
        // halve the edges when the neighbouring segment's end part is flagged
        if (animBounds[trackArg][3] != 255 || animBounds[trackArg][1] != 255) {
            int seg;
            int tailIdx;
            if (animBounds[trackArg][3] != 255) {
                if ((seg = animBounds[trackArg][3]) > 128) {
                    seg = 254 - seg;
                }
                tailIdx = trackLengths[seg] - 1;
            } else {
                if ((seg = animBounds[trackArg][1]) > 128) {
                    seg = 254 - seg;
                }
                tailIdx = 0;
            }
            int off = tailIdx;
            if ((partFlips[segmentOffsets[seg] + off] >> 2 & 3) > 0) {
                xLeft >>= 1;
            }
            if ((partFlips[segmentOffsets[seg] + off] >> 4 & 3) > 0) {
                xRight >>= 1;
            }
        }
        // same for the other axis
        if (animBounds[trackArg][0] != 255 || animBounds[trackArg][2] != 255) {
            int seg;
            int tailIdx;
            if (animBounds[trackArg][0] != 255) {
                if ((seg = animBounds[trackArg][0]) > 128) {
                    seg = 254 - seg;
                }
                tailIdx = trackLengths[seg] - 1;
            } else {
                if ((seg = animBounds[trackArg][2]) > 128) {
                    seg = 254 - seg;
                }
                tailIdx = 0;
            }
            int off = tailIdx;
            if ((partFlips[segmentOffsets[seg] + off] >> 2 & 3) > 0) {
                bottomInset >>= 1;
            }
            if ((partFlips[segmentOffsets[seg] + off] >> 4 & 3) > 0) {
                yBottom >>= 1;
            }
        }
        if (currentLevel2 !=  -1) {
            chooseMove();
        }
        // segmentTotal is always rebuilt from depthTable over the player's segment, but baseDepth
        // is zeroed only on an initial call.
        segmentTotal = 0;
        if (initial) {
            baseDepth = 0;
        }
        for (int k = 0; k < trackLengths[player.segment]; k++) {
            segmentTotal += depthTable[segmentOffsets[player.segment] + k];
        }
        int travel;
        // offset along the track when the player's progress is negative
        travel = player.progress < 0 ? -(centerX + trackLengths[player.segment] << 10) : 0;
        int dirIndex;
        // Adding 4 before the modulo maps a result of -1 to 3 and keeps 0..3 unchanged, so the
        // index into animBounds stays in range for inputs from -4 upward.
        int dir = ((dirIndex = Car.indexOfDirection(trackIndex, player.segment)) + 4) % 4;
        short bound = animBounds[trackArg][dir];
        // The offset's sign flips when mirrored or when the bound in the player's direction is a
        // folded (above 128) neighbour; 255 is excluded because it means no neighbour.
        if (player.mirrored || (bound > 128 && bound != 255)) {
            travel = -travel;
        }
        // the offset goes on one axis, chosen by drawBehind
        int sideShift = drawBehind ? travel : 0;
        int crossShift = drawBehind ? 0 : travel;
        int spare = 0;
        // Rows 0..centerX-1 are the front run laid along one axis; rows centerX..2*centerX-1 are
        // the cross run laid along the other, using idx = i - centerX.
        for (int i = 0; i < centerX << 1; i++) {
            boolean front = i < centerX;
            eventSlot[i + trackLengths[player.segment] << 1] = eventCount;
            // alternate the surface colour per row
            int shade = (player.mirrored ? i + 1 : i) % 2 == 0 ? colorA : colorAccentB;
            int cell = byteGridI[trackIndex][i] & 0xf;
            // The edge colours use the opposite parity to shade; the low four bits of byteGridI
            // pick the colour pair and corner sizes.
            int parity = (player.mirrored ? i : i + 1) & 1;
            int tone = colorTableB[cell][parity];
            int tint = colorTableD[cell][parity];
            int cornerW = cornerWidths[cell];
            int cornerH = cornerHeights[cell];
            short frame;
            int layer;
            int row;
            boolean isFront;
            int scale;
            int xOff;
            int zBase;
            int zExtra;
            if (front) {
                int idx = i;
                int x0;
                // Each row is cellSize long and starts at -cameraHeight; with cellSize 32 and
                // cameraHeight 96, row 0 spans -96..-64 and row 5 spans 64..96.
                int x1 = (x0 = -cameraHeight + idx * cellSize + sideShift) + cellSize;
                int abs;
                Math.abs((abs = Math.abs( -cameraHeight + idx * cellSize)) + cellSize);
                // A side with bound 255 has no road past the junction, so rows before
                // extraSegments-1 (side 3) or after extraSegments (side 1) are skipped.
                if ((animBounds[trackIndex][3] != 255 || idx >= extraSegments - 1) && (animBounds[trackIndex][1] != 255 || idx <= extraSegments)) {
                    // draw the main road surface (two polygon halves forming a filled quad)
                    queueEvent(xLeft + crossShift, x0 + 0, fillColor, xRight + crossShift, x1 + 0, fillColor, xLeft + crossShift, x1 + 0, fillColor, shade, 0x202);
                    queueEvent(xLeft + crossShift, x0 + 0, fillColor, xRight + crossShift, x0 + 0, fillColor, xRight + crossShift, x1 + 0, fillColor, shade, 0x201);
                    // draw road edge bevel / kerb strips (left and right edges)
                    int x2;
                    int y2;
                    int fillA;
                    int x3;
                    int y3;
                    int fillB;
                    int x4;
                    int y4;
                    // At the two junction rows, each strip is stretched by its corner size toward
                    // an open (255) neighbour, so the kerb turns the corner instead of ending
                    // flat.
                    if (idx == extraSegments - 1 || idx == extraSegments) {
                        // rows at the junction: strips only on sides with no bound (255)
                        if (animBounds[trackIndex][0] == 255) {
                            queueEvent(xLeft - cornerW + crossShift, x0 - (animBounds[trackIndex][3] == 255 && idx == extraSegments - 1 ? cornerW : 0), fillColor, xLeft + crossShift, x1 + (animBounds[trackIndex][1] == 255 && idx == extraSegments ? cornerW : 0), fillColor, xLeft - cornerW + crossShift, x1 + (animBounds[trackIndex][1] == 255 && idx == extraSegments ? cornerW : 0), fillColor, tone, 0x202);
                            queueEvent(xLeft - cornerW + crossShift, x0 - (animBounds[trackIndex][3] == 255 && idx == extraSegments - 1 ? cornerW : 0), fillColor, xLeft + crossShift, x0 - (animBounds[trackIndex][3] == 255 && idx == extraSegments - 1 ? cornerW : 0), fillColor, xLeft + crossShift, x1 + (animBounds[trackIndex][1] == 255 && idx == extraSegments ? cornerW : 0), fillColor, tone, 0x202);
                        }
                        if (animBounds[trackIndex][2] == 255) {
                            queueEvent(xRight + cornerH + crossShift, x0 - (animBounds[trackIndex][3] == 255 && idx == extraSegments - 1 ? cornerH : 0), fillColor, xRight + cornerH + crossShift, x1 + (animBounds[trackIndex][1] == 255 && idx == extraSegments ? cornerH : 0), fillColor, xRight + crossShift, x1 + (animBounds[trackIndex][1] == 255 && idx == extraSegments ? cornerH : 0), fillColor, tint, 0x202);
                             x2 = xRight + cornerH + crossShift;
                             y2 = x0 - (animBounds[trackIndex][3] == 255 && idx == extraSegments - 1 ? cornerH : 0);
                             fillA = fillColor;
                             x3 = xRight + crossShift;
                             y3 = x1 + (animBounds[trackIndex][1] == 255 && idx == extraSegments ? cornerH : 0);
                             fillB = fillColor;
                             x4 = xRight + crossShift;
                             y4 = x0 - (animBounds[trackIndex][3] == 255 && idx == extraSegments - 1 ? cornerH : 0);
                            queueEvent(x2, y2, fillA, x3, y3, fillB, x4, y4, fillColor, tint, 0x202);
                        }
                    } else {
                        // full bevel strips both sides
                        queueEvent(xLeft - cornerW + crossShift, x0, fillColor, xLeft + crossShift, x1, fillColor, xLeft - cornerW + crossShift, x1, fillColor, tone, 0x202);
                        queueEvent(xLeft - cornerW + crossShift, x0, fillColor, xLeft + crossShift, x0, fillColor, xLeft + crossShift, x1, fillColor, tone, 0x202);
                        queueEvent(xRight + cornerH + crossShift, x0, fillColor, xRight + cornerH + crossShift, x1, fillColor, xRight + crossShift, x1, fillColor, tint, 0x202);
                         x2 = xRight + cornerH + crossShift;
                         y2 = x0;
                         fillA = fillColor;
                         x3 = xRight + crossShift;
                         y3 = x1;
                         fillB = fillColor;
                         x4 = xRight + crossShift;
                         y4 = x0;
                        queueEvent(x2, y2, fillA, x3, y3, fillB, x4, y4, fillColor, tint, 0x202);
                    }
                    // The overlay sprite for the row is drawn at half scale (128) after its
                    // geometry, so it lands inside this row's eventSlot range.
                    drawTile(animSeqB[trackIndex][i], -1, idx, front, 128, crossShift, -cameraHeight + sideShift, fillColor, 0, false, false);
                }
                // event count at the end of this row
                eventSlot[(i + trackLengths[player.segment] << 1) + 1] = eventCount;
                // These values feed the full-scale sprite drawn after the row range is closed. For
                // the front run, they are the row geometry's: crossShift on x and sideShift on z.
                frame = animSeqA[trackIndex][i];
                layer =  -1;
                row = idx;
                isFront = front;
                scale = 256;
                xOff = crossShift;
                zBase =  -cameraHeight;
                zExtra = sideShift;
            } else {
                int idx;
                idx = i - centerX;
                int x0;
                int x1;
                // rows beside the junction are stretched to meet it
                if (idx == extraSegments - 2) {
                    x1 = (x0 = -cameraHeight + idx * cellSize + crossShift) + cellSize + (cellSize + xLeft);
                    int abs;
                    Math.abs((abs = Math.abs( -cameraHeight + idx * cellSize)) + cellSize + (cellSize + xLeft));
                } else if (idx == extraSegments + 1) {
                    // The row just after the junction starts earlier by cellSize - xRight and is
                    // lengthened by the same amount; with xRight 32 and cellSize 32 the change is
                    // 0.
                    x1 = (x0 = -cameraHeight + idx * cellSize - (cellSize - xRight) + crossShift) + cellSize + (cellSize - xRight);
                    int abs;
                    Math.abs((abs = Math.abs( -cameraHeight + idx * cellSize - (cellSize - xRight))) + cellSize + (cellSize - xRight));
                } else {
                    x1 = (x0 = -cameraHeight + idx * cellSize + crossShift) + cellSize;
                    int abs;
                    Math.abs((abs = Math.abs( -cameraHeight + idx * cellSize)) + cellSize);
                }
                if ((animBounds[trackIndex][0] != 255 || idx >= extraSegments - 1) && (animBounds[trackIndex][2] != 255 || idx <= extraSegments)) {
                    // In the cross run the junction rows get only the strips toward open sides
                    // (bound 1 along bottomInset, bound 3 along yBottom) and no surface quad,
                    // because the front run already covered the junction area.
                    if (idx == extraSegments - 1 || idx == extraSegments) {
                        // rows at the junction: strips only on sides with no bound (255)
                        if (animBounds[trackIndex][1] == 255) {
                            queueEvent(x0, bottomInset + cornerW + sideShift, fillColor, x0, bottomInset + sideShift, fillColor, x1, bottomInset + sideShift, fillColor, tone, 0x202);
                            queueEvent(x0, bottomInset + cornerW + sideShift, fillColor, x1, bottomInset + sideShift, fillColor, x1, bottomInset + cornerW + sideShift, fillColor, tone, 0x202);
                        }
                        if (animBounds[trackIndex][3] == 255) {
                            queueEvent(x0, yBottom - cornerH + sideShift, fillColor, x1, yBottom + sideShift, fillColor, x0, yBottom + sideShift, fillColor, tint, 0x202);
                            queueEvent(x0, yBottom - cornerH + sideShift, fillColor, x1, yBottom - cornerH + sideShift, fillColor, x1, yBottom + sideShift, fillColor, tint, 0x202);
                        }
                    } else {
                        // road surface quad, then both edge strips
                        queueEvent(x0, bottomInset + sideShift, fillColor, x0, yBottom + sideShift, fillColor, x1, yBottom + sideShift, fillColor, shade, 0x202);
                        queueEvent(x0, bottomInset + sideShift, fillColor, x1, yBottom + sideShift, fillColor, x1, bottomInset + sideShift, fillColor, shade, 0x202);
                        queueEvent(x0, bottomInset + cornerW + sideShift, fillColor, x0, bottomInset + sideShift, fillColor, x1, bottomInset + sideShift, fillColor, tone, 0x202);
                        queueEvent(x0, bottomInset + cornerW + sideShift, fillColor, x1, bottomInset + sideShift, fillColor, x1, bottomInset + cornerW + sideShift, fillColor, tone, 0x202);
                        queueEvent(x0, yBottom - cornerH + sideShift, fillColor, x1, yBottom + sideShift, fillColor, x0, yBottom + sideShift, fillColor, tint, 0x202);
                        queueEvent(x0, yBottom - cornerH + sideShift, fillColor, x1, yBottom - cornerH + sideShift, fillColor, x1, yBottom + sideShift, fillColor, tint, 0x202);
                        drawTile(animSeqB[trackIndex][i], -1, idx, front, 128, sideShift, -cameraHeight + crossShift, fillColor, 0, false, false);
                    }
                }
                // event count at the end of this row
                eventSlot[(i + trackLengths[player.segment] << 1) + 1] = eventCount;
                frame = animSeqA[trackIndex][i];
                layer =  -1;
                row = idx;
                isFront = front;
                scale = 256;
                // The cross run swaps the shift axes: sideShift moves the sprite along x and
                // crossShift is added to the z term.
                xOff = sideShift;
                zBase =  -cameraHeight;
                zExtra = crossShift;
            }
            // The final sprite is queued after the end-of-row eventSlot entry, so it falls outside
            // the row's recorded range.
            drawTile(frame, layer, row, isFront, scale, xOff, zBase + zExtra, fillColor, spare, false, false);
        }
    }
}
