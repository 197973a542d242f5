/*
 * Draws the contents of one track layer and projects track-relative points to screen coordinates,
 * using 12-bit fixed-point math throughout. All state lives in static fields that both methods
 * read and that other code must fill first: the per-layer arrays, camera values, current layer and
 * segment, face mask and the Graphics in g. drawTrack2 reads a command word per face and sends it
 * to one of three renderers: sliced polygons, a projected box, or a scaled item sprite.
 * projectPoint maps a point to screen x, top y, scale and base y, either by interpolating along a
 * layer or by rotating it around the camera.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every field is static, so rendering works on shared class state rather than per-instance data,
 * and the draw methods reuse many of these fields as scratch slots between calls.
 */
public final class Game extends Canvas implements Runnable {
    static final int[] SEQUENCE_FIVE = {25, 26, 27, 28, 29};
    static final int[] SEQUENCE_FOUR = {26, 27, 28, 29};
    /**
     * Declared without an initializer here, so it stays null until something assigns it.
     */
    static final int[] SEQUENCE_TABLE;
    static Graphics g;
    static boolean stateFlag;
    static int focalLength;
    static int spriteScaleBias;
    static int viewAngle;
    static int horizonY;
    static int colorQuinary;
    static int trackHalfWidth;
    /**
     * Indexed by car.segment; projectPoint compares car.progress against the entry to decide when
     * the rotated projection path applies.
     */
    static byte[] segmentStart;
    static int turnRate;
    static int cameraX;
    static int cameraY;
    static int cameraZ;
    static int cachedCos;
    static int cachedSin;
    static int trackOffset;
    /**
     * Together with worldIndex and levelIndex this picks a row of frameTable, and that row's
     * length bounds the difficulty check in drawTrack2.
     */
    static short[][] cellIndex;
    static short[][] frameTable;
    static int worldIndex;
    static int levelIndex;
    static int curKind;
    static byte[] byteTableE;
    static short[][] frameData2;
    static byte[] stripeA;
    static byte[][] byteGridG;
    static byte[] stripeB;
    static int[] itemHeights;
    static byte[] itemTypes;
    static short[] itemOffsets;
    static short[][] frameTable2;
    static int[] laneOffsets;
    /**
     * The layer arrays are indexed by layer number, and the draw code reads both currentLayer and
     * currentLayer + 1, so each needs an entry past the last layer drawn.
     */
    static int[] layerX;
    static int[] layerDepth;
    static int[] layerZ;
    static int[] layerSlopeX;
    static int[] layerDepthSlope;
    static int[] layerSlopeZ;
    static int[] layerScale;
    static int roadsideMargin;
    static int frontShade;
    static int leftShade;
    static int rightShade;
    static int edgeShade;
    static int[] objectColors;
    static short[] objectWidths;
    static short[] objectHeights;
    static Car car;
    static int[][] entryTable;
    static int gameMode;
    static int markerX;
    static int markerY;
    static int defaultFlags;
    static int altFlags;
    static int currentLayer;
    static int currentSegment;
    static boolean flipped;
    static int spriteIndex2;
    static int sliceIndex;
    static int activeShade;
    static int fogAmount;
    static int objectWidth;
    /**
     * Scratch buffer for one 11-short slice record copied out of frameData2; slice code overwrites
     * its vertex fields in place, so it must hold at least 11 entries and must be refilled for
     * every slice.
     */
    static short[] gridCells;
    static int cameraOffsetX;
    static int viewDistance;
    static int cameraOffsetY;
    static int nextLayerZ;
    static int projectionScale;
    static int nextLayerScale;
    static int sliceW0;
    static int sliceW1;
    static int sliceW2;
    static int slicePrevW;
    static int sliceH0;
    static int sliceH1;
    static int sliceH2;
    static int slicePrevH;
    static int sliceD0;
    static int sliceD1;
    static int sliceD2;
    static int slicePrevD;
    static int layerCount;
    static int faceCount;
    static int commandWord;
    /**
     * Bit set of faces still to draw for the current layer; drawTrack2 clears one bit per face it
     * handles.
     */
    static int faceMask;
    static int spriteIndex;
    static int rawFlags;
    static int sliceBase;

    /**
     * Each of faceCount passes takes the lowest remaining faceMask bit and turns it into a 16-bit
     * command word. The top nibble picks the renderer (0x3000 polygon slices, 0x2000 projected
     * box, 0x1000 item sprite), bit 0x800 is the flip flag and the low 11 bits are an index. A
     * command word of zero draws nothing. The work happens through g and the helper draw calls, so
     * currentLayer, car, the layer arrays and projectionScale must already be set.
     */
    private static void drawTrack2() throws Exception {

        //draw track

        for (int face = 0; face < faceCount; face++) {
            // Bits are tested in a fixed priority order, so when several are set the lower bit is
            // handled on this pass and the others on later passes.
            if ((faceMask & 1) != 0) {
                commandWord = frameTable2[car.segment][currentSegment];
                faceMask &= -2;
            } else if ((faceMask & 2) != 0) {
                // Kind 5 takes altFlags while car.difficulty is below the last index of the
                // selected frameTable row; every other case takes defaultFlags. Either way the
                // result is tagged as a polygon command.
                if (curKind == 5 && car.difficulty < frameTable[cellIndex[worldIndex][levelIndex]].length - 1) {
                    commandWord = 0x3000 | altFlags;
                } else {
                    commandWord = 0x3000 | defaultFlags;
                }
                faceMask &= -3;
            } else if ((faceMask & 4) != 0 || (faceMask & 8) != 0) {
                // Flag 0x10 in rawFlags takes precedence over 0x20. With neither set, the entry
                // comes from byteGridG by segment parity, and mirroring swaps the parity: segment
                // 3 mirrored gives (3 + 1) & 1 = 0.
                if ((rawFlags & 0x10) != 0) {
                    commandWord = 0x3000 | stripeA[spriteIndex];
                } else if ((rawFlags & 0x20) != 0) {
                    commandWord = 0x3000 | stripeB[spriteIndex];
                } else {
                    commandWord = 0x3000 | byteGridG[spriteIndex][car.mirrored ? (currentSegment + 1) & 1 : currentSegment & 1];
                }
                // Bit 4 and bit 8 share one lookup; bit 4 also sets the flip flag, so the two
                // faces draw the same shape on opposite sides.
                if ((faceMask & 4) != 0) {
                    commandWord |= 0x800;
                    faceMask &= -5;
                } else {
                    faceMask &= -9;
                }
            } else if ((faceMask & 0x10) != 0) {
                commandWord = frameTable2[car.segment][currentSegment];
                faceMask &= -17;
            } else {
                // No handled bit remains, so this pass draws nothing and the loop moves on until
                // faceCount passes are used.
                continue;
            }

            if (commandWord != 0) {

                //draw track fixed object

                if ((commandWord & 0xf000) == 0x3000 && currentLayer < 15) {
                    flipped = (commandWord & 0x800) != 0;
                    spriteIndex2 = commandWord & 0x7ff;
                    // The colour resets to 0 for each object, so slices that come before any
                    // colour record draw with 0.
                    activeShade = 0;

                    for (sliceIndex = 0; sliceIndex < byteTableE[spriteIndex2]; sliceIndex++) {

                        // Each slice is 11 shorts starting at sliceIndex * 11. gridCells[0] is the
                        // record type: 0 sets a colour, 1 a quad drawn as two triangles, 2 one
                        // triangle, 3 a two-point shape.
                        copyShorts(frameData2[spriteIndex2], gridCells, sliceIndex * 11, 0, 11);

                        if (gridCells[0] == 0) {
                            // The colour is packed from three components as (a << 16) + (b << 8) +
                            // c and applies to every later slice of the same object.
                            activeShade = (gridCells[2] << 16) + (gridCells[3] << 8) + gridCells[4];
                        } else if (gridCells[0] == 1) {
                            // Fields 5 to 7 arrive as width, height and depth steps, but are
                            // overwritten with vertex data below, so the steps and the start
                            // vertex are saved first. Example: start (10, 100, 0) with steps (20,
                            // 200, 5) gives triangle (10,100,0), (10,300,5), (30,300,5), and then
                            // (10,100,0), (30,100,0), (30,300,5).
                            int widthStep = gridCells[5];
                            int heightStep = gridCells[6];
                            int depthStep = gridCells[7];
                            slicePrevW = gridCells[2];
                            slicePrevH = gridCells[3];
                            slicePrevD = gridCells[4];
                            gridCells[5] = gridCells[2];
                            gridCells[6] = (short) (gridCells[3] + heightStep);
                            gridCells[7] = (short) (gridCells[4] + depthStep);
                            gridCells[8] = (short) (gridCells[2] + widthStep);
                            gridCells[9] = (short) (gridCells[3] + heightStep);
                            gridCells[10] = (short) (gridCells[4] + depthStep);
                            // The middle value of each vertex is a 0..1024 position between this
                            // layer and the next. Mirroring reflects it as 1024 - t, and the
                            // visibility test uses the reflected values.
                            int t0 = car.mirrored ? 1024 - gridCells[3] : gridCells[3];
                            int t1 = car.mirrored ? 1024 - gridCells[6] : gridCells[6];
                            int t2 = car.mirrored ? 1024 - gridCells[9] : gridCells[9];
                            // When flag 0x400 is clear the slice always draws. When it is set, the
                            // slice draws only if segmentSide returns false for the first
                            // triangle's vertices; that same result also gates the second
                            // triangle.
                            if ((gridCells[1] & 0x400) == 0
                                    || !segmentSide(gridCells[2] + layerX[currentLayer], t0 + sliceBase, gridCells[4] + layerZ[currentLayer],
                                    gridCells[5] + layerX[currentLayer], t1 + sliceBase, gridCells[7] + layerZ[currentLayer],
                                    gridCells[8] + layerX[currentLayer], t2 + sliceBase, gridCells[10] + layerZ[currentLayer])) {
                                // Reflected in place because the interpolation below reads
                                // gridCells directly; the saved slicePrev values undo this before
                                // the second triangle.
                                if (car.mirrored) {
                                    gridCells[3] = (short) (1024 - gridCells[3]);
                                    gridCells[6] = (short) (1024 - gridCells[6]);
                                    gridCells[9] = (short) (1024 - gridCells[9]);
                                }
                                if (flipped) {
                                    // Each coordinate is a 1024-weighted mix of two layers plus
                                    // the slice's own offset. Example: layerX 400 and 800 with
                                    // weight 256 gives 800*256/1024 + 400*768/1024 = 200 + 300 =
                                    // 500. When flipped, the offset is negated but the layer mix
                                    // is not.
                                    sliceW0 = -gridCells[2] + (layerX[currentLayer + 1] * gridCells[3] / 1024 + layerX[currentLayer] * (1024 - gridCells[3]) / 1024);
                                    sliceW1 = -gridCells[5] + (layerX[currentLayer + 1] * gridCells[6] / 1024 + layerX[currentLayer] * (1024 - gridCells[6]) / 1024);
                                    sliceW2 = -gridCells[8] + (layerX[currentLayer + 1] * gridCells[9] / 1024 + layerX[currentLayer] * (1024 - gridCells[9]) / 1024);
                                } else {
                                    sliceW0 = gridCells[2] + (layerX[currentLayer + 1] * gridCells[3] / 1024 + layerX[currentLayer] * (1024 - gridCells[3]) / 1024);
                                    sliceW1 = gridCells[5] + (layerX[currentLayer + 1] * gridCells[6] / 1024 + layerX[currentLayer] * (1024 - gridCells[6]) / 1024);
                                    sliceW2 = gridCells[8] + (layerX[currentLayer + 1] * gridCells[9] / 1024 + layerX[currentLayer] * (1024 - gridCells[9]) / 1024);
                                }
                                // Height comes only from layer interpolation; the slice has no
                                // height offset of its own.
                                sliceH0 = layerDepth[currentLayer + 1] * gridCells[3] / 1024 + layerDepth[currentLayer] * (1024 - gridCells[3]) / 1024;
                                sliceH1 = layerDepth[currentLayer + 1] * gridCells[6] / 1024 + layerDepth[currentLayer] * (1024 - gridCells[6]) / 1024;
                                sliceH2 = layerDepth[currentLayer + 1] * gridCells[9] / 1024 + layerDepth[currentLayer] * (1024 - gridCells[9]) / 1024;
                                sliceD0 = gridCells[4] + (layerZ[currentLayer + 1] * gridCells[3] / 1024 + layerZ[currentLayer] * (1024 - gridCells[3]) / 1024);
                                sliceD1 = gridCells[7] + (layerZ[currentLayer + 1] * gridCells[6] / 1024 + layerZ[currentLayer] * (1024 - gridCells[6]) / 1024);
                                sliceD2 = gridCells[10] + (layerZ[currentLayer + 1] * gridCells[9] / 1024 + layerZ[currentLayer] * (1024 - gridCells[9]) / 1024);
                                setFaceData(sliceW0, sliceH0, sliceD0, sliceW1, sliceH1, sliceD1, sliceW2, sliceH2, sliceD2, activeShade, 0, true);
                                // Restores the unreflected start vertex so the second triangle is
                                // built from the original data and then reflected once.
                                gridCells[2] = (short) slicePrevW;
                                gridCells[3] = (short) slicePrevH;
                                gridCells[4] = (short) slicePrevD;
                                gridCells[5] = (short) (gridCells[2] + widthStep);
                                gridCells[6] = gridCells[3];
                                gridCells[7] = gridCells[4];
                                gridCells[8] = (short) (gridCells[2] + widthStep);
                                gridCells[9] = (short) (gridCells[3] + heightStep);
                                gridCells[10] = (short) (gridCells[4] + depthStep);
                                if (car.mirrored) {
                                    gridCells[3] = (short) (1024 - gridCells[3]);
                                    gridCells[6] = (short) (1024 - gridCells[6]);
                                    gridCells[9] = (short) (1024 - gridCells[9]);
                                }
                                if (flipped) {
                                    sliceW0 = -gridCells[2] + (layerX[currentLayer + 1] * gridCells[3] / 1024 + layerX[currentLayer] * (1024 - gridCells[3]) / 1024);
                                    sliceW1 = -gridCells[5] + (layerX[currentLayer + 1] * gridCells[6] / 1024 + layerX[currentLayer] * (1024 - gridCells[6]) / 1024);
                                    sliceW2 = -gridCells[8] + (layerX[currentLayer + 1] * gridCells[9] / 1024 + layerX[currentLayer] * (1024 - gridCells[9]) / 1024);
                                } else {
                                    sliceW0 = gridCells[2] + (layerX[currentLayer + 1] * gridCells[3] / 1024 + layerX[currentLayer] * (1024 - gridCells[3]) / 1024);
                                    sliceW1 = gridCells[5] + (layerX[currentLayer + 1] * gridCells[6] / 1024 + layerX[currentLayer] * (1024 - gridCells[6]) / 1024);
                                    sliceW2 = gridCells[8] + (layerX[currentLayer + 1] * gridCells[9] / 1024 + layerX[currentLayer] * (1024 - gridCells[9]) / 1024);
                                }
                                sliceH0 = layerDepth[currentLayer + 1] * gridCells[3] / 1024 + layerDepth[currentLayer] * (1024 - gridCells[3]) / 1024;
                                sliceH1 = layerDepth[currentLayer + 1] * gridCells[6] / 1024 + layerDepth[currentLayer] * (1024 - gridCells[6]) / 1024;
                                sliceH2 = layerDepth[currentLayer + 1] * gridCells[9] / 1024 + layerDepth[currentLayer] * (1024 - gridCells[9]) / 1024;
                                sliceD0 = gridCells[4] + (layerZ[currentLayer + 1] * gridCells[3] / 1024 + layerZ[currentLayer] * (1024 - gridCells[3]) / 1024);
                                sliceD1 = gridCells[7] + (layerZ[currentLayer + 1] * gridCells[6] / 1024 + layerZ[currentLayer] * (1024 - gridCells[6]) / 1024);
                                sliceD2 = gridCells[10] + (layerZ[currentLayer + 1] * gridCells[9] / 1024 + layerZ[currentLayer] * (1024 - gridCells[9]) / 1024);
                                setFaceData(sliceW0, sliceH0, sliceD0, sliceW1, sliceH1, sliceD1, sliceW2, sliceH2, sliceD2, activeShade, 0, true);
                            }
                        } else if (gridCells[0] == 2) {
                            // A type 2 slice already holds three full vertices in fields 2 to 10,
                            // so it is used as stored, apart from mirroring.
                            int t0 = car.mirrored ? 1024 - gridCells[3] : gridCells[3];
                            int t1 = car.mirrored ? 1024 - gridCells[6] : gridCells[6];
                            int t2 = car.mirrored ? 1024 - gridCells[9] : gridCells[9];
                            if ((gridCells[1] & 0x400) == 0
                                    || !segmentSide(gridCells[2] + layerX[currentLayer], t0 + sliceBase, gridCells[4] + layerZ[currentLayer],
                                    gridCells[5] + layerX[currentLayer], t1 + sliceBase, gridCells[7] + layerZ[currentLayer],
                                    gridCells[8] + layerX[currentLayer], t2 + sliceBase, gridCells[10] + layerZ[currentLayer])) {
                                if (car.mirrored) {
                                    gridCells[3] = (short) (1024 - gridCells[3]);
                                    gridCells[6] = (short) (1024 - gridCells[6]);
                                    gridCells[9] = (short) (1024 - gridCells[9]);
                                }
                                if (flipped) {
                                    sliceW0 = -gridCells[2] + (layerX[currentLayer + 1] * gridCells[3] / 1024 + layerX[currentLayer] * (1024 - gridCells[3]) / 1024);
                                    sliceW1 = -gridCells[5] + (layerX[currentLayer + 1] * gridCells[6] / 1024 + layerX[currentLayer] * (1024 - gridCells[6]) / 1024);
                                    sliceW2 = -gridCells[8] + (layerX[currentLayer + 1] * gridCells[9] / 1024 + layerX[currentLayer] * (1024 - gridCells[9]) / 1024);
                                } else {
                                    sliceW0 = gridCells[2] + (layerX[currentLayer + 1] * gridCells[3] / 1024 + layerX[currentLayer] * (1024 - gridCells[3]) / 1024);
                                    sliceW1 = gridCells[5] + (layerX[currentLayer + 1] * gridCells[6] / 1024 + layerX[currentLayer] * (1024 - gridCells[6]) / 1024);
                                    sliceW2 = gridCells[8] + (layerX[currentLayer + 1] * gridCells[9] / 1024 + layerX[currentLayer] * (1024 - gridCells[9]) / 1024);
                                }
                                sliceH0 = layerDepth[currentLayer + 1] * gridCells[3] / 1024 + layerDepth[currentLayer] * (1024 - gridCells[3]) / 1024;
                                sliceH1 = layerDepth[currentLayer + 1] * gridCells[6] / 1024 + layerDepth[currentLayer] * (1024 - gridCells[6]) / 1024;
                                sliceH2 = layerDepth[currentLayer + 1] * gridCells[9] / 1024 + layerDepth[currentLayer] * (1024 - gridCells[9]) / 1024;
                                sliceD0 = gridCells[4] + (layerZ[currentLayer + 1] * gridCells[3] / 1024 + layerZ[currentLayer] * (1024 - gridCells[3]) / 1024);
                                sliceD1 = gridCells[7] + (layerZ[currentLayer + 1] * gridCells[6] / 1024 + layerZ[currentLayer] * (1024 - gridCells[6]) / 1024);
                                sliceD2 = gridCells[10] + (layerZ[currentLayer + 1] * gridCells[9] / 1024 + layerZ[currentLayer] * (1024 - gridCells[9]) / 1024);
                                setFaceData(sliceW0, sliceH0, sliceD0, sliceW1, sliceH1, sliceD1, sliceW2, sliceH2, sliceD2, activeShade, 0, true);
                            }
                        } else if (gridCells[0] == 3) {
                            // A type 3 slice has two vertices. The second is passed twice, mode 4
                            // goes to setFaceData, and the visibility test also repeats the second
                            // vertex.
                            int t0 = car.mirrored ? 1024 - gridCells[3] : gridCells[3];
                            int t1 = car.mirrored ? 1024 - gridCells[6] : gridCells[6];
                            if ((gridCells[1] & 0x400) == 0
                                    || !segmentSide(gridCells[2] + layerX[currentLayer], sliceBase + t0, gridCells[4] + layerZ[currentLayer],
                                    gridCells[5] + layerX[currentLayer], sliceBase + t1, gridCells[7] + layerZ[currentLayer],
                                    gridCells[5] + layerX[currentLayer], sliceBase + t1, gridCells[7] + layerZ[currentLayer])) {
                                if (car.mirrored) {
                                    gridCells[3] = (short) (1024 - gridCells[3]);
                                    gridCells[6] = (short) (1024 - gridCells[6]);
                                }
                                int edgeW;
                                if (flipped) {
                                    sliceW0 = -gridCells[2] + (layerX[currentLayer + 1] * gridCells[3] / 1024 + layerX[currentLayer] * (1024 - gridCells[3]) / 1024);
                                    // Only the slice offset is negated; the shared layer mix is
                                    // added afterward on the next line.
                                    edgeW = -gridCells[5];
                                } else {
                                    sliceW0 = gridCells[2] + (layerX[currentLayer + 1] * gridCells[3] / 1024 + layerX[currentLayer] * (1024 - gridCells[3]) / 1024);
                                    edgeW = gridCells[5];
                                }
                                sliceW1 = edgeW + (layerX[currentLayer + 1] * gridCells[6] / 1024 + layerX[currentLayer] * (1024 - gridCells[6]) / 1024);
                                sliceH0 = layerDepth[currentLayer + 1] * gridCells[3] / 1024 + layerDepth[currentLayer] * (1024 - gridCells[3]) / 1024;
                                sliceH1 = layerDepth[currentLayer + 1] * gridCells[6] / 1024 + layerDepth[currentLayer] * (1024 - gridCells[6]) / 1024;
                                sliceD0 = gridCells[4] + (layerZ[currentLayer + 1] * gridCells[3] / 1024 + layerZ[currentLayer] * (1024 - gridCells[3]) / 1024);
                                sliceD1 = gridCells[7] + (layerZ[currentLayer + 1] * gridCells[6] / 1024 + layerZ[currentLayer] * (1024 - gridCells[6]) / 1024);
                                setFaceData(sliceW0, sliceH0, sliceD0, sliceW1, sliceH1, sliceD1, sliceW1, sliceH1, sliceD1, activeShade, 4, true);
                            }
                        }
                    }

                }

                // The box reads layer currentLayer + 1 as its far end, so it is skipped at layer 0
                // and at the last layer.
                if (currentLayer != 0 && (commandWord & 0xf000) == 0x2000) { //draw track fixed sprite

                    if (currentLayer >= layerCount - 1) {
                        continue;
                    }

                    flipped = (commandWord & 0x800) != 0;
                    // slicePrevD is reused here as the object id.
                    slicePrevD = commandWord & 0x7ff; //object id

                    // The box begins roadsideMargin past the track half width. Flipping moves it
                    // to the other side as -d0 - width. Example: half width 500, margin 100, width
                    // 200 spans 600..800, or -800..-600 when flipped.
                    sliceD0 = trackHalfWidth + roadsideMargin;
                    objectWidth = objectWidths[slicePrevD];

                    if (flipped) {
                        sliceD0 = -sliceD0 - objectWidth;
                    }

                    sliceD1 = sliceD0 + objectWidth;
                    // Screen x is 120 plus the offset times a 4096-based scale. Example: an offset
                    // of 100 at scale 2048 gives 120 + 50 = 170. Screen y works the same way,
                    // subtracted from horizonY.
                    sliceW0 = 120 + ((cameraOffsetX + sliceD0) * projectionScale >> 12);
                    sliceW1 = 120 + ((cameraOffsetX + sliceD1) * projectionScale >> 12);
                    sliceH0 = horizonY - ((cameraOffsetY + objectHeights[slicePrevD]) * projectionScale >> 12);
                    sliceH1 = horizonY - (cameraOffsetY * projectionScale >> 12);
                    nextLayerScale = layerScale[currentLayer + 1];
                    nextLayerZ = layerZ[currentLayer + 1];
                    // The far face uses the next layer's z and scale, and gives the top and bottom
                    // y of the box's back edge.
                    sliceH2 = horizonY - ((nextLayerZ + objectHeights[slicePrevD]) * nextLayerScale >> 12);
                    slicePrevH = horizonY - (nextLayerZ * nextLayerScale >> 12);
                    // The front face colour mixes the object colour with 0 by frontShade, then
                    // with colorQuinary by fogAmount when that is nonzero. The side faces and edge
                    // line below follow the same two steps.
                    activeShade = blendColor(objectColors[slicePrevD], 0, frontShade);
                    if (fogAmount != 0) {
                        activeShade = blendColor(colorQuinary, activeShade, fogAmount);
                    }

                    g.setColor(activeShade);
                    fillRectClipped(sliceW0, sliceH0, sliceW1 - sliceW0, sliceH1 - sliceH0);

                    sliceW2 = 120 + ((layerX[currentLayer + 1] + sliceD1) * nextLayerScale >> 12);
                    slicePrevW = 120 + ((layerX[currentLayer + 1] + sliceD0) * nextLayerScale >> 12);

                    // Only one side face is drawn. If the far right edge projects further right
                    // than the near right edge, the right side shows; otherwise the left side
                    // shows, built from the near left edge and the far left edge.
                    if (sliceW2 > sliceW1) {
                        activeShade = blendColor(objectColors[slicePrevD], 0xFFFFFF, rightShade);
                        if (fogAmount != 0) {
                            activeShade = blendColor(colorQuinary, activeShade, fogAmount);
                        }
                        g.setColor(activeShade);
                        fillTriangleSorted(sliceW1, sliceH0, sliceW2, sliceH2, sliceW1, sliceH1);
                        fillTriangleSorted(sliceW2, sliceH2, sliceW1, sliceH1, sliceW2, slicePrevH);
                        // The marker is placed at the vertical midpoint of the front face, on the
                        // side chosen above.
                        drawSideMarker(nextLayerScale, sliceW2, sliceH0 + sliceH1 >> 1, true);
                        activeShade = blendColor(0xFFFFFF, objectColors[slicePrevD], edgeShade);
                        if (fogAmount != 0) {
                            activeShade = blendColor(colorQuinary, activeShade, fogAmount);
                        }
                        g.setColor(activeShade);
                        g.drawLine(sliceW2, sliceH2, sliceW2, slicePrevH);
                    } else {
                        activeShade = blendColor(objectColors[slicePrevD], 0, leftShade);
                        if (fogAmount != 0) {
                            activeShade = blendColor(colorQuinary, activeShade, fogAmount);
                        }
                        g.setColor(activeShade);
                        fillTriangleSorted(slicePrevW, sliceH2, sliceW0, sliceH0, slicePrevW, slicePrevH);
                        fillTriangleSorted(sliceW0, sliceH0, slicePrevW, slicePrevH, sliceW0, sliceH1);
                        drawSideMarker(nextLayerScale, sliceW0, sliceH0 + sliceH1 >> 1, false);
                        activeShade = blendColor(0xFFFFFF, objectColors[slicePrevD], edgeShade);
                        if (fogAmount != 0) {
                            activeShade = blendColor(colorQuinary, activeShade, fogAmount);
                        }
                        g.setColor(activeShade);
                        g.drawLine(slicePrevW, sliceH2, slicePrevW, slicePrevH);
                    }

                    // The near vertical edges are drawn last, in whatever colour the chosen side
                    // branch set.
                    g.drawLine(sliceW0, sliceH0, sliceW0, sliceH1);
                    g.drawLine(sliceW1, sliceH0, sliceW1, sliceH1);
                }

                // Items draw only when viewDistance exceeds 256. This also keeps the divisor below
                // positive.
                if (viewDistance > 256 && (commandWord & 0xf000) == 0x1000) { //draw item

                    flipped = (commandWord & 0x800) != 0;
                    // slicePrevW is reused here as the item index and then as the item type.
                    slicePrevW = commandWord & 0x7ff;
                    sliceW0 = itemOffsets[slicePrevW];

                    if (flipped) {
                        sliceW0 = -sliceW0;
                    }

                    slicePrevW = itemTypes[slicePrevW] & 0xff;
                    sliceW0 += cameraOffsetX;
                    sliceD0 = itemHeights[slicePrevW] + cameraOffsetY;
                    // The scale is ((720 + spriteScaleBias) << 12) / viewDistance, capped at 4096.
                    // Example: bias 0 and distance 1440 give 2949120 / 1440 = 2048. Any distance
                    // up to 720 + bias hits the cap.
                    nextLayerScale = Math.min(0x1000, (720 + spriteScaleBias << 12) / viewDistance);
                    sliceW0 = 120 + (sliceW0 * projectionScale >> 12);
                    sliceH0 = horizonY - (sliceD0 * projectionScale >> 12);

                    // In mode 3, every item within entryTable[car.entryIndex][3] segments past
                    // car.progress overwrites the marker, so the marker ends at the last
                    // qualifying item drawn.
                    if (gameMode == 3 && currentSegment <= car.progress + entryTable[car.entryIndex][3]) {
                        // remember where this item is drawn
                        markerX = sliceW0;
                        markerY = sliceH0;
                    }

                    drawSpriteFrame(22 + slicePrevW, nextLayerScale, sliceW0, sliceH0, 0);
                }
            }
        }
    }

    /**
     * Writes screen x, top y, scale and base y into out[0..3], so out needs at least 4 entries. It
     * returns false and leaves out untouched when the depth is not positive. Passing direct true
     * skips both the far-layer shift and the rotated path, which forces plain interpolation along
     * layer.
     */
    private static boolean projectPoint(int out[], int layer, int offsetX, int distance, int height, boolean direct) {
        int farLayer;
        int extraDistance;

        if (!direct && Math.abs(offsetX) > 2048) {
            // points far off the track are projected from a later layer
            farLayer = layer + Math.abs(offsetX) / 1024 - 2;
            if (farLayer > 6) {
                farLayer = 6;
            }
            extraDistance = Math.abs(offsetX) - (farLayer - layer + 2) * 1024;
        } else {
            farLayer = layer;
            extraDistance = 0;
        }

        // Depth is the layer's base depth plus its slope times the distance and the extra
        // distance, each in 4096-based fixed point.
        int depth = (layerDepthSlope[farLayer] * distance >> 12) + layerDepth[farLayer] + (layerDepthSlope[farLayer] * extraDistance >> 12);

        if (depth <= 0) {
            return false;
        }

        int screenX;
        int topY;
        int scale;
        int baseY;

        // The rotated path runs only after the car reaches its segment start while turnRate is
        // negative. Points are then placed in a turned frame instead of being interpolated along
        // the layer.
        if (!direct && car.progress >= segmentStart[car.segment] && turnRate < 0) {
            int lane = turnRate >= 0 ? 1 : 0;
            int layerOffset = layer + laneOffsets[lane] - segmentStart[car.segment];
            // The point is moved along the track by whole layers of 1024 relative to the segment
            // start, minus trackOffset.
            int shift = -trackOffset + layerOffset * 1024;
            int cosA = 0;
            int sinA = 0;
            int angle = viewAngle;

            // Each direction picks a quarter-turn offset of the view angle. The table index is
            // masked to 0..2047, and sine at 512 minus an angle serves as its cosine. Direction 1
            // uses the cached pair, and any other value leaves both at 0.
            switch (getDirection()) {
                case 0:
                    cosA = Trig.sine[512 - (angle - 512) & 0x7ff];
                    sinA = Trig.sine[(angle - 512) & 0x7ff];
                    break;

                case 1:
                    cosA = cachedCos;
                    sinA = cachedSin;
                    break;

                case 2:
                    cosA = Trig.sine[512 - (angle + 512) & 0x7ff];
                    sinA = Trig.sine[(angle + 512) & 0x7ff];
                    break;

                case 3:
                    cosA = Trig.sine[512 - (angle + 1024) & 0x7ff];
                    sinA = Trig.sine[(angle + 1024) & 0x7ff];
                    break;

                default:
                    break;
            }

            int pointX = offsetX;
            int pointY = distance + shift;
            int pointZ = height;
            // Standard 2D rotation in 12-bit fixed point, followed by translation into
            // camera-relative coordinates.
            int rotatedX = pointY * cosA + pointX * sinA >> 12;
            int rotatedY = pointY * sinA - pointX * cosA >> 12;
            int relX = rotatedX - cameraX;
            int relY = rotatedY - cameraY;
            int relZ = pointZ - cameraZ;

            // A zero forward distance is bumped to 1 so the perspective divide cannot fail. Points
            // behind the camera are not rejected here.
            if (relY == 0) {
                relY = 1;
            }

            // In this path topY and baseY are equal, because height enters only through relZ. The
            // scale still comes from the layer depth, not from relY.
            screenX = 120 + relX * focalLength / relY;
            topY = horizonY - relZ * focalLength / relY;
            // 2949120 is 720 << 12, the same constant the item sprite scale uses, so a depth of
            // 2880 gives a scale of 1024.
            scale = 2949120 / depth;
            baseY = topY;
        } else {
            // The interpolated path uses the original layer for position and slope even when depth
            // came from a later layer.
            int worldX = (layerSlopeX[layer] * distance >> 12) + offsetX + layerX[layer];
            int worldZ = (layerSlopeZ[layer] * distance >> 12) + layerZ[layer];
            screenX = 120 + worldX * focalLength / depth;
            baseY = horizonY - worldZ * focalLength / depth;
            // A height of zero reuses baseY and skips a second divide; otherwise the top is
            // projected from worldZ plus height.
            topY = height == 0 ? baseY : horizonY - (worldZ + height) * focalLength / depth;
            scale = 2949120 / depth;
        }

        out[0] = screenX;
        out[1] = topY;
        out[2] = scale;
        out[3] = baseY;

        return true;
    }
}
