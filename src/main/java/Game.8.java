/*
 * Renders the road of a pseudo-3D track slot by slot, from the nearest projected slot outward,
 * into the shared screenGraphics. Each slot spans two adjacent entries of intTableAB, intTableAC
 * and intTableAD (screen x, scanline and width), so those tables must be filled for slotCount+1
 * entries before drawing. drawRoadBands paints the coloured side bands, fogged toward
 * colorQuinary, with fillSpanLeft and fillSpanRight drawing the sloped edges. drawRoadLines draws
 * one-pixel image rows from frameImages[0], or hands a slot to drawSlotSegment. All of them share
 * clipRight as the topmost scanline painted so far, so nearer slots hide farther ones, and they
 * record per-slot limits in actorAnim, clipLeft and clipWidth2.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so the drawing methods read and write it in place and the class holds a
 * single view.
 */
public final class Game extends Canvas implements Runnable {
    /*
     * Constants
     */
    static final int[] stageIds = { 25, 26, 27, 28, 29 };
    static final int[] altKeyCodes = { 26, 27, 28, 29 };
    /*
     * Static fields
     */
    static Graphics screenGraphics;
    static boolean busy;
    static int camY, lapCounter, logoH, relAngle, playerPos, colorQuinary;
    static int fogStart, farDepth;
    static Image[][] frameImages;
    static byte lanes;
    static short[] spriteIndexTable;
    static byte[] trackLengths;
    static short[] segmentOffsets;
    static byte[] partFlips;
    static int direction;
    static byte[] animFrameCounts;
    static int cameraShift;
    static boolean drawBehind;
    static int centerX, extraSegments, trackIndex;
    static int[] cornerWidths;
    /**
     * Colour tables indexed [style][parity]. drawRoadBands uses A and B for the left outer and
     * inner colours and C and D for the right, and swaps the pairs when the player is mirrored.
     */
    static int[][] colorTableA, colorTableB, colorTableC, colorTableD;
    static byte[][] byteGridH, byteGridI;
    /**
     * Per-slot arrays. actorHp holds the segment number drawn in the slot, actorY its depth for
     * fog, and actorFlags a scale in units of 1/4096 that spreads band edges. actorAnim, clipLeft
     * and clipWidth2 receive the scanline and horizontal limits each slot was drawn with.
     */
    static int[] actorHp, actorY, actorDir, actorFlags, actorAnim, clipLeft, clipWidth2;
    /**
     * clipRight is the topmost scanline already covered; farther slots only paint rows above it.
     */
    static int clipRight, maxX, minY, maxYClamped;
    /**
     * Projected screen x, scanline and width of each slot boundary; slot i uses entries i and i+1,
     * so nine slots read ten entries.
     */
    static int[] intTableAB, intTableAC, intTableAD;
    static Car player;
    static boolean gameRunning, reverseView;
    static int offsetX;
    /*
     * Static scratch variables
     */
    static int x1, y1, w1, x2, y2, w2, imgIdx, xAcc, curX, yAcc, dxStep, dyStep, overlap, leftTrim, rightTrim;

    /**
     * Walks the slots from near to far and skips any slot whose boundaries have zero width. When
     * direction is negative, on-track slots are rasterised here row by row; otherwise
     * drawSlotSegment draws them.
     */
    private static void drawRoadLines() {
        int segIndex = playerPos;
        clipRight = 320;
        maxX = 320;
        minY = 0 - offsetX;
        maxYClamped = 240;
        setFullClip();
        screenGraphics.setColor(16711680);
        // Seven slots when direction is negative, nine otherwise; slotCount is also the index of
        // the closing clip entries written after the loop.
        int slotCount = 7;
        if (direction >= 0)
            slotCount += 2;
        int i = 0;
        while (i < slotCount) {
            // cameraShift is taken from the slot whose segment sits at either end of the length
            // trackLengths gives for player.segment.
            if (direction < 0 && (actorHp[i] == trackLengths[player.segment] || actorHp[i] == 0))
                cameraShift = -actorDir[i];
            if (intTableAD[i] != 0 && intTableAD[i + 1] != 0) {
                actorAnim[i] = maxX;
                clipLeft[i] = minY;
                clipWidth2[i] = maxYClamped;
                x1 = intTableAB[i];
                y1 = intTableAC[i];
                w1 = intTableAD[i];
                x2 = intTableAB[i + 1];
                y2 = intTableAC[i + 1];
                w2 = intTableAD[i + 1];
                int offTrack = 1;
                // offTrack stays 1 unless the slot's segment lies inside the track and direction
                // is negative; such slots go to drawSlotSegment instead of being rasterised here.
                if (segIndex >= 0 && segIndex < trackLengths[player.segment] && direction < 0)
                    offTrack = 0;
                if (direction < 0) {
                    // A near edge above the far edge draws nothing; only the highest such scanline
                    // is kept in maxX.
                    if (y1 < y2) {
                        maxX = Math.min(y1, maxX);
                        actorAnim[i] = maxX;
                    } else if (y1 >= y2) {
                        curX = y1;
                        // Start at the near scanline but never at or below clipRight, so rows a
                        // nearer slot already painted are not overdrawn.
                        if (curX >= clipRight)
                            curX = clipRight - 1;
                        else if (curX >= 320)
                            curX = 319;
                        // Rows above 32 are never drawn.
                        y2 = Math.max(y2, 32);
                        if (curX >= y2 && clipWidth2[i] > 0) {
                            if (offTrack == 0) {
                                // These are 16.16 fixed-point steps per scanline, and the divisor
                                // is negative because y2 < y1. For x1=100, x2=110, y1=200, y2=150,
                                // dxStep = 655360/-51 = -12850. Since the loop subtracts it, x
                                // grows about 0.2 pixel per row going up, about 10 pixels over the
                                // 50 rows.
                                dxStep = (x2 - x1 << 16) / (intTableAC[i + 1] - y1 - 1);
                                dyStep = (w2 - w1 << 16) / (intTableAC[i + 1] - y1 - 1);
                                // The accumulators start at curX rather than y1, so a clamped
                                // start row still gets its matching interpolated x and width.
                                xAcc = (x1 << 16) + (curX - y1) * dxStep;
                                yAcc = (w1 << 16) + (curX - y1) * dyStep;
                                // When the trims cover all lanes, nothing is drawn, but clipRight
                                // still moves up to y2.
                                if (leftTrim + rightTrim < lanes) {
                                    Image[] images = frameImages[0];
                                    // one image row per scanline, picked and centred by the interpolated width
                                    for (; curX >= y2; curX--) {
                                        // A width of 46 gives image (46-22)>>2 = 6; any index past
                                        // the last image uses the last one.
                                        imgIdx = yAcc >> 16;
                                        int rowWidth = imgIdx;
                                        imgIdx -= 22;
                                        imgIdx >>= 2;
                                        if (imgIdx >= images.length - 1)
                                            imgIdx = images.length - 1;
                                        int imageWidth = images[imgIdx].getWidth();
                                        int margin = imageWidth - rowWidth;
                                        // Shifts the image left by half of the amount it exceeds
                                        // the interpolated row width, centring it on the row.
                                        int rowLeft = (xAcc >> 16) - (margin >> 1);
                                        // spriteIndexTable gives the pixels per lane in each
                                        // image, so srcX and width skip leftTrim lanes on the left
                                        // and rightTrim lanes on the right.
                                        int srcX = spriteIndexTable[imgIdx] * leftTrim;
                                        int destX = rowLeft + srcX;
                                        int width = imageWidth - (srcX + spriteIndexTable[imgIdx] * rightTrim);
                                        // Clips the one-pixel row to the slot's horizontal window,
                                        // moving srcX by the same amount so the image stays
                                        // aligned.
                                        overlap = destX - clipLeft[i];
                                        if (overlap < 0) {
                                            width += overlap;
                                            srcX -= overlap;
                                            destX = clipLeft[i];
                                        }
                                        overlap = clipLeft[i] + clipWidth2[i] - (destX + width);
                                        if (overlap < 0)
                                            width += overlap;
                                        if (width > 0)
                                            drawClippedImage(screenGraphics, images[imgIdx], srcX, 0, width, 1, 0, destX, curX, 20);
                                        xAcc -= dxStep;
                                        yAcc -= dyStep;
                                    }
                                    // The loop ends with curX at y2 - 1, so clipRight becomes y2,
                                    // the last row painted.
                                    clipRight = curX + 1;
                                } else
                                    clipRight = y2;
                            } else
                                drawSlotSegment(i);
                        }
                    }
                } else {
                    drawSlotSegment(i);
                }
            }
            segIndex++;
            i++;
        }
        // Entry slotCount gets the window that held after the last slot.
        clipLeft[slotCount] = minY;
        clipWidth2[slotCount] = maxYClamped;
    }

    /**
     * Paints the coloured bands beside the road for each slot, near to far. It carries the sloped
     * left and right edge positions from one slot to the next so consecutive trapezoids join up.
     */
    private static void drawRoadBands() {
        int trimLeft = 0;
        int trimRight = 0;
        int prevTrimLeft = 0;
        int prevTrimRight = 0;
        int xLeftPrev = 0;
        int xRightPrev = 0;
        boolean edgesStarted = false;
        boolean leftActive = false;
        boolean rightActive = false;
        int segIndex = playerPos;
        clipRight = 320;
        int topY = 320;
        int viewLeft = 0 - offsetX;
        int outerIndex = 0;
        setFullClip();
        int slotCount = 7;
        if (direction >= 0)
            slotCount += 2;
        int i = 0;
        while (i < slotCount) {
            byte bandFlags;
            boolean offTrack;
            // Segments inside the track read their flags from byteGridH for player.segment. Those
            // outside read byteGridI for trackIndex, where negative indexes count back from
            // centerX and the index is capped at centerX - 1.
            if (segIndex >= 0 && segIndex < trackLengths[player.segment]) {
                bandFlags = byteGridH[player.segment][segIndex];
                offTrack = false;
            } else {
                offTrack = true;
                outerIndex = segIndex < 0 ? centerX + segIndex : segIndex - trackLengths[player.segment];
                if (outerIndex > centerX - 1)
                    outerIndex = centerX - 1;
                bandFlags = byteGridI[trackIndex][outerIndex];
            }
            if (intTableAD[i] != 0 && intTableAD[i + 1] != 0) {
                actorAnim[i] = topY;
                clipLeft[i] = viewLeft;
                clipWidth2[i] = 240;
                int nearX = intTableAB[i];
                int nearY = intTableAC[i];
                int nearW = intTableAD[i];
                int farX = intTableAB[i + 1];
                int farY = intTableAC[i + 1];
                int farW = intTableAD[i + 1];
                if (!offTrack) {
                    // Bits 2-3 of the partFlips entry give the lanes trimmed on the left, bits 4-5
                    // those on the right; off-track slots keep the last values read.
                    trimLeft = partFlips[segmentOffsets[player.segment] + segIndex] >> 2 & 3;
                    trimRight = partFlips[segmentOffsets[player.segment] + segIndex] >> 4 & 3;
                }
                int bandX;
                int farBandX;
                int bandW;
                int farBandW;
                if (trimLeft <= 0 && trimRight <= 0) {
                    bandX = nearX;
                    farBandX = farX;
                    bandW = nearW;
                    farBandW = farW;
                } else if (trimLeft + trimRight >= lanes) {
                    // every lane trimmed away: collapse the band to its centre
                    bandX = nearX + (nearW >> 1);
                    farBandX = farX + (farW >> 1);
                    bandW = 0;
                    farBandW = 0;
                } else {
                    // Example: width 80 with 4 lanes, trimLeft 1 and trimRight 2 gives x + 20 and
                    // width 80 - (20 + 40) = 20.
                    int laneW = nearW / lanes;
                    int farLaneW = farW / lanes;
                    int cutNear = laneW * trimLeft;
                    int cutFar = farLaneW * trimLeft;
                    bandX = nearX + cutNear;
                    bandW = nearW - (cutNear + laneW * trimRight);
                    farBandX = farX + cutFar;
                    farBandW = farW - (cutFar + farLaneW * trimRight);
                }
                // A change in trims breaks the edge chain, so the next drawn slot restarts its
                // edges from its own near position.
                if (trimLeft != prevTrimLeft || trimRight != prevTrimRight)
                    edgesStarted = false;
                prevTrimLeft = trimLeft;
                prevTrimRight = trimRight;
                if (nearY >= 32 && farY <= 320) {
                    int depth = actorY[i];
                    // Fog rises linearly from 0 at fogStart to 256 at farDepth; with fogStart 1000
                    // and farDepth 3000, a depth of 2000 gives 128, which blendColor uses to mix
                    // toward colorQuinary.
                    int fog = depth > fogStart ? (depth - fogStart << 8) / (farDepth - fogStart) : 0;
                    int viewRight = viewLeft + 240;
                    if (nearY < farY) {
                        topY = Math.min(nearY, topY);
                        actorAnim[i] = topY;
                    } else if (nearY >= farY) {
                        int y = nearY;
                        if (nearY >= clipRight)
                            y = clipRight - 1;
                        else if (y >= 320)
                            y = 319;
                        int top = Math.max(farY, 32);
                        if (y >= top && clipWidth2[i] > 0) {
                            // A band is drawn only when the top two flag bits are 01 or 11; 11
                            // forces style 0, otherwise the low four bits choose the style.
                            if ((bandFlags & 0xc0) == 64 || (bandFlags & 0xc0) == 192) {
                                int style = (bandFlags & 0xc0) == 192 ? 0 : bandFlags & 0xf;
                                // Parity alternates the colour pair from one segment to the next,
                                // with the phase flipped when the player is mirrored.
                                int parity = (player.mirrored ? segIndex : segIndex + 1) & 1;
                                int leftOuterColor = blendColor(colorQuinary, (player.mirrored ? colorTableC : colorTableA)[style][parity], fog);
                                int leftInnerColor = blendColor(colorQuinary, (player.mirrored ? colorTableD : colorTableB)[style][parity], fog);
                                int rightOuterColor = blendColor(colorQuinary, (player.mirrored ? colorTableA : colorTableC)[style][parity], fog);
                                int rightInnerColor = blendColor(colorQuinary, (player.mirrored ? colorTableB : colorTableD)[style][parity], fog);
                                int cornerW = cornerWidths[style];
                                int farScale = actorFlags[i + 1];
                                if (!offTrack && direction < 0) {
                                    if (!edgesStarted) {
                                        // Scales are in units of 1/4096, so a cornerW of 16 at
                                        // scale 2048 spreads the edge 8 pixels past the band.
                                        int nearSpread = cornerW * actorFlags[i] >> 12;
                                        xLeftPrev = bandX - nearSpread;
                                        leftActive = true;
                                        xRightPrev = bandX + bandW + nearSpread;
                                        rightActive = true;
                                        edgesStarted = true;
                                    }
                                    int spread = cornerW * farScale >> 12;
                                    int innerLimit = 0;
                                    // Each side continues from the far x stored by the previous
                                    // slot, so the edge polygons stay joined; the left pass's
                                    // inner limit becomes the right pass's left clip.
                                    if (leftActive) {
                                        int fromX = xLeftPrev;
                                        int toX;
                                        xLeftPrev = toX = farBandX - spread;
                                        fillSpanLeft(fromX, toX, bandX + 2, farBandX + 2, nearY, top, viewLeft, leftInnerColor, leftOuterColor);
                                        innerLimit = Math.max(bandX, farBandX);
                                    }
                                    if (rightActive) {
                                        int fromX = xRightPrev;
                                        int toX;
                                        xRightPrev = toX = farBandX + farBandW + spread;
                                        fillSpanRight(fromX, toX, bandX + bandW - 2, farBandX + farBandW - 2, nearY, top, innerLimit, viewRight, rightInnerColor, rightOuterColor);
                                    }
                                } else if (drawBehind) {
                                    // Splits the slot's rows at its centre, left colour to the
                                    // left and right colour to the right.
                                    int midX = intTableAB[i] + (intTableAD[i] >> 1);
                                    screenGraphics.setColor(leftOuterColor);
                                    screenGraphics.fillRect(viewLeft, top, midX, nearY - top);
                                    screenGraphics.setColor(rightOuterColor);
                                    screenGraphics.fillRect(viewLeft + midX, top, viewRight - (viewLeft + midX), nearY - top);
                                } else {
                                    // Away from the chained edges, the whole width takes one
                                    // colour: the left colour while outerIndex is below
                                    // extraSegments, the right one after.
                                    if (outerIndex < extraSegments) {
                                        screenGraphics.setColor(leftOuterColor);
                                    } else {
                                        screenGraphics.setColor(rightOuterColor);
                                    }
                                    screenGraphics.fillRect(viewLeft, top, viewRight - viewLeft, nearY - top);
                                }
                            }
                            // Even when the flags draw nothing, clipRight moves up to the far
                            // edge.
                            clipRight = top;
                        }
                    }
                }
                segIndex++;
                // Flag bit 0x20 ends the edge chain after this segment.
                if ((bandFlags & 0x20) != 0)
                    edgesStarted = false;
            } else
                segIndex++;
            i++;
        }
    }

    /**
     * Fills the area left of a sloped edge between scanlines yHigh and yLow, clipped at clipLeft;
     * the edge runs from xLeft at yLow to xRight at yHigh. An inner strip in color1 reaches to the
     * larger inner x, then color2 fills a triangle and a rectangle out to clipLeft. color1 goes
     * first so the triangle covers it.
     */
    private static void fillSpanLeft(int xLeft, int xRight, int xLeftHighW, int xRightHighW, int yLow, int yHigh, int clipLeft, int color1, int color2) {
        int lowRightY = yLow;
        int highLeftY;
        int lowRightX;
        int highLeftX;
        if (xRight > xLeft) {
            if (xLeft < clipLeft) {
                // When the near end lies left of clipLeft, this finds the row where the edge
                // crosses clipLeft. Example: xLeft -20, xRight 20, clipLeft 0, yLow 200 and yHigh
                // 100 give 100 + 100*(-20)/(-40) + 1 = 151.
                lowRightY = yHigh + (yLow - yHigh) * (clipLeft - xRight) / (xLeft - xRight) + 1;
                xLeft = clipLeft;
            }
            highLeftX = xLeft;
            highLeftY = yHigh;
            lowRightX = xRight;
        } else {
            // For an edge leaning left going up, the far end is only clamped to clipLeft, and the
            // triangle's third corner sits on the near row.
            if (xRight < clipLeft)
                xRight = clipLeft;
            highLeftX = xRight;
            highLeftY = yLow;
            lowRightX = xLeft;
        }
        int innerX = Math.max(xLeftHighW, xRightHighW);
        // Nothing is drawn when the inner edge lies at or left of clipLeft.
        if (innerX > clipLeft) {
            if (innerX > lowRightX) {
                screenGraphics.setColor(color1);
                screenGraphics.fillRect(highLeftX, yHigh, innerX - highLeftX, yLow - yHigh);
            }
            screenGraphics.setColor(color2);
            if (lowRightX > clipLeft)
                fillTriangleSorted(xLeft, lowRightY, xRight, yHigh, highLeftX, highLeftY);
            if (highLeftX > clipLeft)
                screenGraphics.fillRect(clipLeft, yHigh, highLeftX - clipLeft, yLow - yHigh);
        }
    }

    /**
     * Mirror of fillSpanLeft for the right side. The inner strip runs right from the smaller inner
     * x, clamped to clipLeft, and color2 fills out to clipRight.
     */
    private static void fillSpanRight(int xLeft, int xRight, int xLeftLowW, int xRightLowW, int yLow, int yHigh, int clipLeft, int clipRight, int color1, int color2) {
        int lowRightY = yLow;
        int lowRightX;
        int highLeftX;
        int highLeftY;
        if (xRight < xLeft) {
            if (xLeft > clipRight) {
                // Same crossing row as fillSpanLeft, against clipRight. Example: xLeft 260, xRight
                // 220, clipRight 240, yLow 200 and yHigh 100 give 100 + 100*20/40 + 1 = 151.
                lowRightY = yHigh + (yLow - yHigh) * (clipRight - xRight) / (xLeft - xRight) + 1;
                xLeft = clipRight;
            }
            highLeftX = xLeft;
            lowRightX = xRight;
            highLeftY = yHigh;
        } else {
            if (xRight > clipRight)
                xRight = clipRight;
            highLeftX = xRight;
            lowRightX = xLeft;
            highLeftY = yLow;
        }
        int innerX = Math.min(xLeftLowW, xRightLowW);
        if (innerX < clipRight) {
            if (innerX < lowRightX) {
                screenGraphics.setColor(color1);
                if (innerX < clipLeft)
                    innerX = clipLeft;
                screenGraphics.fillRect(innerX, yHigh, highLeftX - innerX, yLow - yHigh);
            }
            screenGraphics.setColor(color2);
            if (lowRightX < clipRight)
                fillTriangleSorted(xLeft, lowRightY, xRight, yHigh, highLeftX, highLeftY);
            if (highLeftX < clipRight)
                screenGraphics.fillRect(highLeftX, yHigh, clipRight - highLeftX, yLow - yHigh);
        }
    }

    /**
     * Draws one slot through drawSegment. The clip rectangle is built from the previous clipRight,
     * so it must be set before clipRight is replaced by this slot's near scanline.
     */
    private static void drawSlotSegment(int i) {
        if (player.progress >= 0 && player.progress < trackLengths[player.segment] && direction < 0)
            screenGraphics.clipRect(0, 32, 240, clipRight - 32);
        clipRight = intTableAC[i];
        actorAnim[i] = 320;
        int frameCount = animFrameCounts[trackIndex];
        int segment = actorHp[i];
        // Inside the track, the segment number is drawn as it is.
        if (actorHp[i] >= 0 && actorHp[i] < trackLengths[player.segment])
            drawSegment(segment, true, true, false);
        else {
            // segments past either end of the track are mirrored back when looking sideways or backwards
            if ((relAngle > 256 && relAngle < 1280 || relAngle < -768 && relAngle > -1792) && direction < 0 || reverseView && direction >= 0 && !gameRunning) {
                // Example with a track length of 40 and frameCount 10: segment 42 maps to 40 + (10
                // - 2) = 48, and segment -3 maps to -10 + 3 - 1 = -8.
                if (actorHp[i] >= trackLengths[player.segment])
                    segment = trackLengths[player.segment] + (frameCount - (segment - trackLengths[player.segment]));
                else if (actorHp[i] < 0)
                    segment = -frameCount - segment - 1;
            }
            drawSegment(segment, true, drawBehind, false);
        }
    }
}
