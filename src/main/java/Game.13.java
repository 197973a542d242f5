/*
 * Builds one frame of a pseudo-3D track view on a MIDP canvas. drawRoad turns the rows around the
 * player's progress into queued triangles and two tile draws per row, bending each row sideways by
 * a running curve offset. drawTrack walks the projected layers from far to near. For each layer it
 * draws either a raised box or an off-track segment, then calls renderFrame2 to draw that layer's
 * cars, so nearer layers paint over farther ones. All of these methods share static fields:
 * per-layer arrays filled before the calls, plus scratch polygon and mask fields that must be set
 * before drawTrack2 or drawSegment runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    /**
     * Values of screenState that suppress the hover highlight in drawTrack.
     */
    private static final int S_CELL_PREVIEW = 76;
    private static final int S_CELL_FADE = 77;
    static final int[] sequenceIds = {25, 26, 27, 28, 29};
    static final int[] primaryTable;
    static final int[] secondaryTable;
    static Graphics screenGraphics;
    static int screenState;
    static int camY;
    static boolean actionReady;
    static int lapCounter;
    static int logoH;
    static Image backImage;
    static byte[] introData;
    static byte[] introData2;
    static boolean assetsLoaded;
    /**
     * Bit 2048 is set when a layer reaches row trackLengths + 7 and cleared at row -6, unless the
     * curKind 4 colour match in drawTrack skips both.
     */
    static int damageFlags;
    static int relAngle;
    static int rotationMode;
    static int fogStart;
    static int farDepth;
    static int colorA;
    static int colorAccentB;
    static int halfSpan;
    static int cellSize;
    static byte[] entryKinds;
    static byte[] entryDirs;
    static int[] carColorIndex;
    static byte[] trackLengths;
    static short[] segmentOffsets;
    static byte[] heightMap;
    static byte[] depthTable;
    static int direction;
    static byte[] animFrameCounts;
    static short[][] animSeqA;
    static short[][] animSeqB;
    static boolean drawBehind;
    /**
     * Holds two entries per road row, indexed by roadRow << 1: the eventCount before the row's six
     * triangles, and the eventCount before its second tile draw.
     */
    static int[] eventSlot;
    static int eventCount;
    static int centerX;
    static int extraSegments;
    static int cameraHeight;
    static int trackIndex;
    static int[] carTypeIds;
    static int currentLevel2;
    static int hoverCol;
    static int curKind;
    static int carIndex;
    static int[] cornerWidths;
    static int[] cornerHeights;
    static int[][] colorTableB;
    static int[][] colorTableD;
    static byte[] spriteFlags;
    static short[][] frameTable2;
    static byte[][] byteGridH;
    static byte[][] byteGridI;
    /**
     * Per-layer arrays indexed by currentLayer: actorHp is the track row the layer shows, which
     * can be negative or past trackLengths; actorX, actorY, actorDir and actorFlags are copied
     * into cameraOffsetX, depth, cameraOffsetY and projectionScale.
     */
    static int[] actorHp;
    static int[] actorX;
    static int[] actorY;
    static int[] actorDir;
    static int[] actorFlags;
    static int[] actorAnim;
    /**
     * Per-layer clip column, used together with actorAnim as the clip bottom when direction is
     * negative.
     */
    static int[] clipLeft;
    static int[] clipWidth2;
    /**
     * actorSpawn[layer] is how many entries of actorBoxes[layer] renderFrame2 draws for that
     * layer.
     */
    static short[] actorSpawn;
    static Car[][] actorBoxes;
    static int colorHeaderA;
    static int colorHeaderB;
    static int colorHeaderC;
    static int colorHeaderD;
    static int accentColor;
    static int slopeScale;
    static int depthNum;
    static int depthDen;
    static Car player;
    static int horizonShift;
    static boolean gameRunning;
    static boolean reverseView;
    static int firstSeqValue;
    static boolean hasHorizon;
    static int currentLayer;
    static int currentSegment;
    static int activeShade;
    static int fogAmount;
    static short[] gridCells;
    static int cameraOffsetX;
    static int depth;
    static int cameraOffsetY;
    static int projectionScale;
    /**
     * Scratch corners for the box between a layer and the next one, overwritten for every layer
     * whose command word has both top bits set.
     */
    static int polyLeftX;
    static int polyRightX;
    static int polyLeftX2;
    static int polyRightX2;
    static int polyTopY;
    static int polyBaseY;
    static int polyTopY2;
    static int polyBaseY2;
    static int polyZ;
    static int polyZ2;
    static int polyShade;
    static int minLayer;
    static int segmentCount;
    static int faceCount;
    static int commandWord;
    /**
     * Bit 1 or 16 comes from the frame nibble, bit 2 marks the hovered row, and bits 4 and 8 come
     * from spriteFlags; faceCount counts the set bits.
     */
    static int faceMask;
    static int spriteIndex;
    static int rawFlags;
    static int maskMode;
    /**
     * Running sums of depthTable and heightMap over in-track layers; drawTrack adds ahead layers
     * first and subtracts each one as it draws it.
     */
    static int accumX;
    static int accumY;
    static boolean showHud;
    static int spriteWorldX;
    static int trackWidth;

    // Queues the road rows from two behind the player's progress to seven ahead of it.
    static void drawRoad() {
        int roadRow;
        // The first loop subtracts the curve of every in-range row before the player, and the main
        // loop adds it back. accumulatedX is therefore zero when the main loop reaches the
        // player's own row.
        int accumulatedX = 0;
        int rowStart = player.progress - 2;
        int rowEnd = player.progress + 7;

        for (int row = rowStart; row < player.progress; ++row) {
            if (row >= 0 && row < trackLengths[player.segment]) {
                // The & applies after the subtraction, so the index is (512 - depth) wrapped into
                // 0..2047. An entry of 4096 gives (4096 << 10) >> 12 = 1024, the same as one row's
                // z step of 1 << 10.
                accumulatedX -= (MathUtil.trigTable[512 - depthTable[segmentOffsets[player.segment] + row] & 2047] << 10) >> 12;
            }
        }

        // In rotation modes 1 and 3 sourceRow is used as computed. Otherwise it is shifted by
        // centerX.
        boolean wrapped = rotationMode == 1 || rotationMode == 3;

        for (int row = rowStart; row < rowEnd; ++row) {
            int sourceRow;
            // Rows before the track map their roadRow past the track end. For example, centerX 4,
            // length 10 and row -2 give roadRow 12, so their eventSlot entries do not collide with
            // in-track rows.
            if (row < 0) {
                sourceRow = player.mirrored ? -row - 1 : centerX + row;
                roadRow = centerX + row + trackLengths[player.segment];
            } else if (player.mirrored) {
                sourceRow = centerX - (row - trackLengths[player.segment]) - 1;
                roadRow = row;
            } else {
                sourceRow = row - trackLengths[player.segment];
                roadRow = row;
            }

            int idx = roadRow;
            if (!wrapped) {
                sourceRow += centerX;
            }

            // For negative rows Java's % can give -1. Row -2 gives (-1) % 2 = -1, which is not 0,
            // so it takes colorAccentB, while row -1 gives 0 and takes colorA.
            int rowParity = player.mirrored || row < 0 ? (row + 1) % 2 : row % 2;
            int baseColor = rowParity == 0 ? colorA : colorAccentB;
            int edgeRow = row;
            int mask;
            byte[] grid;
            int gridIdx;
            if (edgeRow >= 0 && edgeRow < trackLengths[player.segment]) {
                grid = byteGridH[player.segment];
                gridIdx = edgeRow;
            } else {
                grid = byteGridI[trackIndex];
                gridIdx = sourceRow;
            }

            // Only the low four bits choose the border colours and widths. Mirroring swaps the
            // left and right tables so the borders stay on the same world side.
            mask = grid[gridIdx] & 15;
            int diagParity = player.mirrored || row < 0 ? row & 1 : (row + 1) & 1;
            int diagColor1 = (player.mirrored ? colorTableD : colorTableB)[mask][diagParity];
            int diagColor2 = (player.mirrored ? colorTableB : colorTableD)[mask][diagParity];
            int width1 = (player.mirrored ? cornerHeights : cornerWidths)[mask];
            int width2 = (player.mirrored ? cornerWidths : cornerHeights)[mask];
            // Rows are 1 << 10 apart in z, counted back from the segment end. For example,
            // cameraHeight 0, length 10 and row 3 give -10240 + 3072 = -7168.
            int rowZ = -cameraHeight - (trackLengths[player.segment] << 10) + (row << 10);
            int rowZEnd = rowZ + cellSize;
            int rowCurve = 0;
            if (row >= 0 && row < trackLengths[player.segment]) {
                rowCurve = (MathUtil.trigTable[512 - depthTable[segmentOffsets[player.segment] + row] & 2047] << 10) >> 12;
            }

            eventSlot[idx << 1] = eventCount;
            // Each pair of triangles makes one quad whose near edge sits at accumulatedX and whose
            // far edge is shifted by rowCurve: first the road, then the left border of width1,
            // then the right border of width2.
            queueEvent(-halfSpan, rowZ, accumulatedX, halfSpan, rowZEnd, accumulatedX + rowCurve, -halfSpan, rowZEnd, accumulatedX + rowCurve, baseColor, 514);
            queueEvent(-halfSpan, rowZ, accumulatedX, halfSpan, rowZ, accumulatedX, halfSpan, rowZEnd, accumulatedX + rowCurve, baseColor, 514);
            queueEvent(-halfSpan - width1, rowZ, accumulatedX, -halfSpan, rowZEnd, accumulatedX + rowCurve, -halfSpan - width1, rowZEnd, accumulatedX + rowCurve, diagColor1, 514);
            queueEvent(-halfSpan - width1, rowZ, accumulatedX, -halfSpan, rowZ, accumulatedX, -halfSpan, rowZEnd, accumulatedX + rowCurve, diagColor1, 514);
            queueEvent(halfSpan + width2, rowZ, accumulatedX, halfSpan + width2, rowZEnd, accumulatedX + rowCurve, halfSpan, rowZEnd, accumulatedX + rowCurve, diagColor2, 514);
            queueEvent(halfSpan + width2, rowZ, accumulatedX, halfSpan, rowZEnd, accumulatedX + rowCurve, halfSpan, rowZ, accumulatedX, diagColor2, 514);
            if (row >= 0 && row < trackLengths[player.segment]) {
                drawTile(firstSeqValue, -1, row, true, 128, 0, -cameraHeight - (trackLengths[player.segment] << 10), accumulatedX, depthTable[segmentOffsets[player.segment] + row], true, player.mirrored);
                eventSlot[(idx << 1) + 1] = eventCount;
                drawTile(frameTable2[player.segment][row], byteGridH[player.segment][row], row, true, 256, 0, -cameraHeight - (trackLengths[player.segment] << 10), accumulatedX, depthTable[segmentOffsets[player.segment] + row], true, false);
                // Only in-track rows advance the offset, matching the rows the first loop
                // subtracted.
                accumulatedX += rowCurve;
            } else {
                // Off-track rows take their tiles from the track's animSeq tables by sourceRow,
                // with a zero angle instead of a depthTable entry.
                drawTile(animSeqB[trackIndex][sourceRow], -1, row, true, 128, 0, -cameraHeight - (trackLengths[player.segment] << 10), accumulatedX, 0, true, player.mirrored);
                eventSlot[(idx << 1) + 1] = eventCount;
                drawTile(animSeqA[trackIndex][sourceRow], -1, row, true, 256, 0, -cameraHeight - (trackLengths[player.segment] << 10), accumulatedX, 0, true, player.mirrored);
            }
        }

    }

    // Draws the track layers from the farthest to the nearest one.
    private static void drawTrack() throws Exception {
        // A fresh eleven-entry array is allocated on every call.
        gridCells = new short[11];
        horizonShift = (actorX[3] - actorX[0]) / 10;
        // Seven layers are drawn, or nine when direction is not negative; segmentCount keeps that
        // count for the main loop.
        int row = 7;
        if (direction >= 0) {
            row += 2;
        }

        segmentCount = row;
        // Sum the offsets of every layer that will be drawn, starting with the first one.
        for (currentLayer = row - 1; currentLayer >= minLayer; --currentLayer) {
            currentSegment = actorHp[currentLayer];
            if (currentSegment >= 0 && currentSegment < trackLengths[player.segment]) {
                accumX += depthTable[segmentOffsets[player.segment] + currentSegment];
                accumY += heightMap[segmentOffsets[player.segment] + currentSegment];
            }
        }

        // reverseView can be true only when the player is mirrored and neither hasDirection check
        // succeeds.
        reverseView = player.mirrored;
        if (reverseView) {
            if (Car.hasDirection(entryDirs[player.segment], player.segment)) {
                reverseView = !reverseView;
            } else if (Car.hasDirection(entryKinds[player.segment], player.segment)) {
                reverseView = !reverseView;
            }
        }

        // Only these curKind values allow the hover highlight below.
        showHud = curKind == 6 || curKind == 0 || curKind == 5 || curKind == 3 || curKind == 8;
        drawRoadBands();
        drawRoadLines();
        hasHorizon = false;
        // The pre-decrement runs from segmentCount - 1 down to minLayer, so far layers are drawn
        // before near ones.
        for (currentLayer = segmentCount; --currentLayer >= minLayer; ) {
            // The clip is reset for every layer. With a negative direction it is then narrowed to
            // the layer's column, from y 32 down to actorAnim.
            setFullClip();
            if (direction < 0) {
                screenGraphics.clipRect(clipLeft[currentLayer], 32, clipWidth2[currentLayer], actorAnim[currentLayer] - 32);
            }

            currentSegment = actorHp[currentLayer];
            cameraOffsetX = actorX[currentLayer];
            int layerDepth = actorY[currentLayer];
            depth = layerDepth;
            cameraOffsetY = actorDir[currentLayer];
            projectionScale = actorFlags[currentLayer];
            // Fog grows linearly from 0 at fogStart to 256 at farDepth. For example, fogStart
            // 1000, farDepth 3000 and depth 2000 give (1000 << 8) / 2000 = 128.
            fogAmount = layerDepth > fogStart ? ((layerDepth - fogStart) << 8) / (farDepth - fogStart) : 0x0;
            if (currentSegment >= 0 && currentSegment < trackLengths[player.segment] && direction < 0) {
                accumX -= depthTable[segmentOffsets[player.segment] + currentSegment];
                accumY -= heightMap[segmentOffsets[player.segment] + currentSegment];
                commandWord = byteGridH[player.segment][currentSegment];
                // Both top bits set marks a raised block. Its corners come from this layer and
                // currentLayer + 1, so the next layer's entries must already hold valid
                // projections.
                if (commandWord != 0 && (commandWord & 0xC0) == 0xC0) {
                    polyLeftX = actorX[currentLayer] - halfSpan;
                    polyRightX = actorX[currentLayer] + halfSpan;
                    polyLeftX2 = actorX[currentLayer + 1] - halfSpan;
                    polyRightX2 = actorX[currentLayer + 1] + halfSpan;
                    polyTopY = actorDir[currentLayer] + depthDen;
                    polyBaseY = actorDir[currentLayer];
                    polyTopY2 = actorDir[currentLayer + 1] + depthDen;
                    polyBaseY2 = actorDir[currentLayer + 1];
                    polyZ = actorY[currentLayer];
                    polyZ2 = actorY[currentLayer + 1];
                    // Shades alternate by row, and mirroring shifts the parity by one so the same
                    // world rows keep their colours.
                    if (player.mirrored ? (currentSegment + 1) % 2 == 0 : currentSegment % 2 == 0) {
                        activeShade = colorHeaderA;
                        polyShade = colorHeaderB;
                    } else {
                        activeShade = colorHeaderC;
                        polyShade = colorHeaderD;
                    }

                    // The six faces are the left wall, top and right wall, two triangles each. The
                    // top is depthDen above the base.
                    setFaceData(polyLeftX, polyZ, polyBaseY, polyLeftX, polyZ, polyTopY, polyLeftX2, polyZ2, polyTopY2, activeShade, 0x0, true);
                    setFaceData(polyLeftX, polyZ, polyBaseY, polyLeftX2, polyZ2, polyTopY2, polyLeftX2, polyZ2, polyBaseY2, activeShade, 0x0, true);
                    setFaceData(polyLeftX, polyZ, polyTopY, polyRightX, polyZ, polyTopY, polyLeftX2, polyZ2, polyTopY2, polyShade, 0x0, true);
                    setFaceData(polyLeftX2, polyZ2, polyTopY2, polyRightX, polyZ, polyTopY, polyRightX2, polyZ2, polyTopY2, polyShade, 0x0, true);
                    setFaceData(polyRightX, polyZ, polyBaseY, polyRightX2, polyZ2, polyBaseY2, polyRightX2, polyZ2, polyTopY2, activeShade, 0x0, true);
                    setFaceData(polyRightX, polyZ, polyBaseY, polyRightX2, polyZ2, polyTopY2, polyRightX, polyZ, polyTopY, activeShade, 0x0, true);
                    // The front face reuses polyLeftX2 as an overhang of (width * slopeScale) >>
                    // 10. For example, width 200 and slopeScale 512 give 100. It also reuses
                    // polyTopY2 as this layer's base line.
                    if ((commandWord & 255) == 208 && !player.mirrored || player.mirrored && (commandWord & 32) != 0) {
                        polyLeftX2 = ((polyRightX - polyLeftX) * slopeScale) >> 10;
                        polyTopY2 = actorDir[currentLayer];
                        polyBaseY = polyTopY - ((polyTopY2 - polyTopY) * depthNum) / depthDen;
                        activeShade = accentColor;
                        setFaceData(polyLeftX - polyLeftX2, polyZ, polyBaseY, polyLeftX, polyZ, polyTopY2, polyLeftX - polyLeftX2, polyZ, polyTopY2, activeShade, 0x0, true);
                        setFaceData(polyLeftX - polyLeftX2, polyZ, polyBaseY, polyLeftX, polyZ, polyBaseY, polyLeftX, polyZ, polyTopY2, activeShade, 0x0, true);
                        setFaceData(polyLeftX, polyZ, polyBaseY, polyRightX, polyZ, polyBaseY, polyRightX, polyZ, polyTopY, activeShade, 0x0, true);
                        setFaceData(polyLeftX, polyZ, polyBaseY, polyRightX, polyZ, polyTopY, polyLeftX, polyZ, polyTopY, activeShade, 0x0, true);
                        setFaceData(polyRightX, polyZ, polyBaseY, polyRightX + polyLeftX2, polyZ, polyTopY2, polyRightX, polyZ, polyTopY2, activeShade, 0x0, true);
                        setFaceData(polyRightX, polyZ, polyBaseY, polyRightX + polyLeftX2, polyZ, polyBaseY, polyRightX + polyLeftX2, polyZ, polyTopY2, activeShade, 0x0, true);
                    }
                }

                faceCount = 1;
                // When the top nibble of the frame entry, 0xF000, equals 1, bit 16 is used;
                // otherwise bit 1 is used.
                faceMask = (frameTable2[player.segment][currentSegment] & 61440) == 4096 ? 16 : 1;
                // When mirrored, the hovered column is counted from the other end. For example,
                // length 10 and hoverCol 2 match row 7.
                if (screenState != S_CELL_PREVIEW && screenState != S_CELL_FADE && showHud && commandWord != 12288 && currentLevel2 == player.segment && currentSegment == (player.mirrored ? trackLengths[player.segment] - 1 - hoverCol : hoverCol)) {
                    faceMask |= 2;
                    ++faceCount;
                }

                spriteIndex = 0;
                rawFlags = commandWord;
                // Top bits 01 mark a sprite whose index is the low nibble. A spriteFlags entry of
                // -1 adds no faces, and mirroring swaps which flag bit maps to mask bits 4 and 8.
                if ((commandWord & 192) == 64) {
                    spriteIndex = commandWord & 15;
                    if (spriteFlags[spriteIndex] != -1) {
                        if ((spriteFlags[spriteIndex] & (player.mirrored ? 2 : 1)) != 0) {
                            faceMask |= 4;
                            ++faceCount;
                        }

                        if ((spriteFlags[spriteIndex] & (player.mirrored ? 1 : 2)) != 0) {
                            faceMask |= 8;
                            ++faceCount;
                        }
                    }
                }

                maskMode = 0;
                // This is the signed row distance from the extended track end, scaled by 1 << 10.
                // For example, length 10, extraSegments 2 and row 3 give -8192, or 7168 when
                // mirrored.
                maskMode = ((player.mirrored ? trackLengths[player.segment] + extraSegments - (currentSegment + 2) : (-(trackLengths[player.segment] + extraSegments) + (currentSegment + 1))) << 10);
                // drawTrack2 runs only after every scratch field above has been set for this
                // layer.
                drawTrack2();
            } else {
                spriteWorldX = 0;
                // This branch handles off-track layers, and every layer when direction is not
                // negative.
                trackWidth = animFrameCounts[trackIndex];
                if (curKind != 4 || carColorIndex[player.segment] != carTypeIds[carIndex]) {
                    if (actorHp[currentLayer] == trackLengths[player.segment] + 7) {
                        damageFlags |= 2048;
                    } else if (actorHp[currentLayer] == -6) {
                        // -2049 clears only bit 2048.
                        damageFlags &= -2049;
                        if (canShowTutorial()) {
                            clearBanner();
                        }
                    }
                }

                spriteWorldX = actorHp[currentLayer];

                boolean segmentFlag;
                if (actorHp[currentLayer] >= 0 && actorHp[currentLayer] < trackLengths[player.segment]) {
                    segmentFlag = true;
                } else {
                    // Mirror the off-track row index when looking back along the track.
                    if (((relAngle > 256 && relAngle < 1280) || (relAngle < -768 && relAngle > -1792)) && direction < 0 || reverseView && direction >= 0 && !gameRunning) {
                        if (actorHp[currentLayer] >= trackLengths[player.segment]) {
                            // This reverses the order of rows within the off-track span. For
                            // example, length 10 and trackWidth 4 map row 11 to 13; before the
                            // start, row -1 maps to -4.
                            spriteWorldX = trackLengths[player.segment] + (trackWidth - (spriteWorldX - trackLengths[player.segment]));
                        } else if (actorHp[currentLayer] < 0) {
                            spriteWorldX = -trackWidth - spriteWorldX - 1;
                        }
                    }

                    // In-track rows always draw with the flag set; off-track rows follow
                    // drawBehind.
                    segmentFlag = drawBehind;
                }

                drawSegment(spriteWorldX, false, segmentFlag, false);
            }

            // Cars are drawn right after their own layer, so nearer layers drawn later cover them.
            renderFrame2();
        }

    }

    private static void renderFrame2() throws Exception {
        // Only layers 0 to 12 have car lists.
        if (currentLayer <= 12) {
            Car[] boxes = actorBoxes[currentLayer];
            int count = actorSpawn[currentLayer];

            for (int i = 0; i < count; ++i) {
                // The cars draw under the layer's clip, which is reset only afterwards.
                boxes[i].render();
            }
        }

        setFullClip();
        // drawAim runs only while the player's recoverTimer is positive.
        if (player.recoverTimer <= 0) {
            return;
        }

        drawAim();
    }
}
