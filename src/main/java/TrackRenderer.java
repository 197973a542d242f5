import javax.microedition.lcdui.Image;

final class TrackRenderer {

    /**
     * Draw track strips (road lines, markers)
     */
    private static void drawTrackStrips() {
        // Paints the road surface two rows at a time for each segment. It picks a strip image by
        // projected width, or a flat grey fill for positions within two of the middle lane, and
        // clips each slice to the window that drawGroundStrips stored in stripX and stripWidth. It
        // also picks one marker sprite and draws it after the loop. skipDraw suppresses all
        // segment drawing while the position counters still advance. It is set when the player is
        // beyond trackLength plus trackExtra and the laneOpen slot chosen by steering holds 255.
        boolean skipDraw = false;

        // Steering picks which of the four laneOpen slots is tested. Above 256 up to 768 tests
        // slot 0, above -256 up to 256 tests slot 1, and above -768 up to -256 tests slot 2. Above
        // -1280 up to -768, or above 768 up to 1280, tests slot 3, because && binds tighter than
        // || in the last term. For example steer 500 tests laneOpen[viewIndex][0], and steer 1400
        // matches no range, so nothing is skipped.
        if (GameCanvas.player.lane >= 0 && GameCanvas.player.position > GameCanvas.trackLength[GameCanvas.player.trackIndex] + GameCanvas.trackExtra
                && ((GameCanvas.steer > 256 && GameCanvas.steer <= 768 && GameCanvas.laneOpen[GameCanvas.viewIndex][0] == 255)
                || (GameCanvas.steer > -256 && GameCanvas.steer <= 256 && GameCanvas.laneOpen[GameCanvas.viewIndex][1] == 255)
                || (GameCanvas.steer > -768 && GameCanvas.steer <= -256 && GameCanvas.laneOpen[GameCanvas.viewIndex][2] == 255)
                || ((GameCanvas.steer > -1280 && GameCanvas.steer <= -768) || (GameCanvas.steer > 768 && GameCanvas.steer <= 1280))
                && GameCanvas.laneOpen[GameCanvas.viewIndex][3] == 255)) {
            skipDraw = true;
        }

        // Marker bookkeeping, filled in when a segment reaches the marker lanes: lastStripDrawn is
        // the marker's centre x, lastIconIndex its column in markerImages (-1 means no marker),
        // and lastStripIndex its row.
        int lastStripDrawn = 0;
        int lastIconIndex = -1;
        int lastStripIndex = 0;

        // Middle lane of the current view; a laneCount of 5 gives 2, so positions 2 and 1 past the
        // track end count as marker lanes below.
        int laneIndex = GameCanvas.laneCount[GameCanvas.viewIndex] / 2;

        int rightY = 0;
        // Finds the slot k whose laneOpen entry equals the player's trackIndex and takes the
        // opposite slot (k + 2) % 4. A later match overwrites an earlier one, and with no match
        // rightY stays 0; a match at k = 1 gives rightY = 3.
        for (int k = 0; k < 4; ++k) {
            if (GameCanvas.laneOpen[GameCanvas.viewIndex][k] == GameCanvas.player.trackIndex) {
                rightY = (k + 2) % 4;
            }
        }

        // rightLane is the slot just before rightY and adjoinedLane the slot just after it, both
        // wrapping around four: rightY 0 gives 3 and 1, and rightY 2 gives 1 and 3.
        int rightLane;
        if (rightY == 0) {
            rightLane = 3;
        } else {
            rightLane = rightY - 1;
        }
        int adjoinedLane = (rightY + 1) % 4;

        Image laneSprite = null;

        // laneX walks the track positions of successive segments and is made non-negative below,
        // while sign keeps the signed scroll position and feeds iconLane.
        int laneX = GameCanvas.scrollPos;

        // groundLimit is the lowest screen row still free. Each drawn segment moves it up to its
        // last painted row, so farther segments, handled later, start above rows already painted.
        // prevLimit keeps the smallest start row among segments whose end row lies below their
        // start row, and becomes their clipTop.
        GameCanvas.groundLimit = 144;

        int prevLimit = 144;

        // Left edge of the full 128-pixel window; after the loop it is stored for the slot one
        // past the last segment.
        int drawX = -GameCanvas.cameraX;
        GameCanvas.resetClip();

        // Ends as the topmost minY of all drawn segments and becomes the bottom edge of the marker
        // sprite.
        int firstStripThreshold = 999999;

        GameCanvas.graphics.setColor(0xFF0000);

        int sign = laneX;
        if (sign < 0) {
            laneX = -sign;
        }

        // Six segments are drawn, or eight when raceMode is non-negative, the same count used by
        // drawGroundStrips and drawSceneObjects. Since index segmentIndex + 1 is read, segX, segY
        // and segZ need one more entry than the count.
        int drawnSegments = 6;
        if (GameCanvas.raceMode >= 0) {
            drawnSegments += 2;
        }

        for (int segmentIndex = 0; segmentIndex < drawnSegments; ++segmentIndex) {
            // Wraps the position onto the track: with trackLength 40, laneX 41 gives 1, and the
            // next segment continues from 2.
            int laneStart = laneX % GameCanvas.trackLength[GameCanvas.player.trackIndex];

            // Outside race mode, the segment whose stripType is 0 or trackLength sets horizonShift
            // to minus its stripY, and projectPoint subtracts horizonShift from a point's height.
            // When several segments match, the last one wins.
            if (GameCanvas.raceMode < 0) {
                if (GameCanvas.stripType[segmentIndex] == GameCanvas.trackLength[GameCanvas.player.trackIndex]
                        || GameCanvas.stripType[segmentIndex] == 0) {
                    GameCanvas.horizonShift = -GameCanvas.stripY[segmentIndex];
                }
            }

            // Both ends need non-zero depth. A skipped segment still advances laneX and also
            // advances sign, so iconLane for every later segment grows by one per skipped segment.
            if (GameCanvas.segZ[segmentIndex] != 0 && GameCanvas.segZ[segmentIndex + 1] != 0 && !skipDraw) {
                int startX = GameCanvas.segX[segmentIndex];
                int startY = GameCanvas.segY[segmentIndex];
                int startZ = GameCanvas.segZ[segmentIndex];
                int endX = GameCanvas.segX[segmentIndex + 1];
                int endY = GameCanvas.segY[segmentIndex + 1];
                int endZ = GameCanvas.segZ[segmentIndex + 1];
                // When the end row lies lower on screen than the start row, nothing is painted.
                // The segment only records clipTop as the smallest such start row so far, which
                // drawSceneObjects uses as the bottom of its clip area.
                if (startY < endY) {
                    prevLimit = Math.min(startY, prevLimit);
                    GameCanvas.clipTop[segmentIndex] = prevLimit;
                } else if (startY >= endY) {
                    // Picks the first row pair to paint. At or below groundLimit the segment
                    // starts two rows above it, so nearer rows stay intact; otherwise it is capped
                    // at 142, so the two-row slice ends by row 144. For example groundLimit 120
                    // and startY 130 give drawY 118.
                    int drawY = startY;
                    if (startY >= GameCanvas.groundLimit) {
                        drawY = GameCanvas.groundLimit - 2;
                    } else if (drawY >= 144) {
                        drawY = 142;
                    }
                    // Row 48 is the top of the painted area, so minY never goes above it.
                    int minY = Math.max(endY, 48);
                    // A segment with no rows left, or with an empty or negative window, is
                    // skipped, and groundLimit stays as it was.
                    if (drawY >= minY && GameCanvas.stripWidth[segmentIndex] > 0) {
                        if (firstStripThreshold > minY) {
                            firstStripThreshold = minY;
                        }
                        // Slopes are 16.16 fixed point per scan line, over the unclamped rows.
                        // endY - startY - 1 is negative and never zero here, because endY <=
                        // startY. For example, endX - startX = 40 over rows 100 to 60 gives
                        // (40 << 16) / -41 per row, stepped upward.
                        int dXPerY = ((endX - startX) << 16) / (endY - startY - 1);
                        int dZPerY = ((endZ - startZ) << 16) / (endY - startY - 1);
                        // The clamp above may have moved drawY away from startY, so the 16.16 x
                        // and width are advanced by (drawY - startY) rows. With drawY 118, startY
                        // 130 and a slope of -65536 per row, x grows by 12 pixels.
                        int startXF = (startX << 16) + (drawY - startY) * dXPerY;
                        int startZF = (startZ << 16) + (drawY - startY) * dZPerY;
                        // The loop moves up two rows per step, so each step subtracts twice the
                        // per-row slope from x and width.
                        int laneLimit = dXPerY << 1;
                        int laneSeg = dZPerY << 1;
                        int newLimit;
                        // With stripDivisions at zero or below nothing is painted, and groundLimit
                        // simply moves up to minY.
                        if (0 < GameCanvas.stripDivisions) {
                            Image[] stripRow = GameCanvas.imageRows[0];
                            // Position of this segment counted from the track end. Equal to
                            // laneIndex or laneIndex - 1, with rightY's laneOpen slot at 255, it
                            // marks the marker segment; within laneIndex - 2 to laneIndex + 2 it
                            // selects the flat fill below.
                            int iconLane = sign + segmentIndex - GameCanvas.trackLength[GameCanvas.player.trackIndex];
                            if ((iconLane == laneIndex || iconLane == laneIndex - 1) && GameCanvas.laneOpen[GameCanvas.viewIndex][rightY] == 255) {
                                int roadWidth = startZF >> 16;
                                // Rounds the projected width down to the image step of 22 plus a
                                // multiple of 8 and centres that width on the road. roadWidth 45
                                // gives 22 + 2 * 8 = 38 and moves x right by 4, since -7 >> 1 is
                                // -4. Arithmetic shifts round toward negative infinity, so
                                // roadWidth 10 gives 6.
                                int iconWidth = 22 + ((roadWidth - 22) >> 3) * 8;
                                int iconX = (startXF >> 16) - ((iconWidth - roadWidth) >> 1);
                                if (iconWidth > 0) {
                                    // Row 17 is used when neither neighbouring slot is 255, row 16
                                    // when only rightLane is 255, and row 15 whenever adjoinedLane
                                    // is 255.
                                    lastStripIndex = 15;
                                    if (GameCanvas.laneOpen[GameCanvas.viewIndex][rightLane] != 255 && GameCanvas.laneOpen[GameCanvas.viewIndex][adjoinedLane] != 255) {
                                        lastStripIndex = 17;
                                    } else if (GameCanvas.laneOpen[GameCanvas.viewIndex][adjoinedLane] != 255) {
                                        lastStripIndex = 16;
                                    }
                                    int depth = GameCanvas.stripDepth[segmentIndex];
                                    // Scale in 12-bit fixed point is (520 + speedFactor) << 12
                                    // divided by the strip depth, capped at 4096; the shift
                                    // applies after the addition. The marker column is (3 * scale
                                    // - 1) >> 12, from -1 to 2. speedFactor 0 and depth 1040 give
                                    // scale 2048 and column 1, a capped 4096 gives column 2, and
                                    // scale 0 leaves -1, so no marker is drawn.
                                    int scale = Math.min(4096, (520 + GameCanvas.speedFactor << 12) / depth);
                                    if (scale > 4096) {
                                        scale = 4096;
                                    }
                                    lastIconIndex = 3 * scale - 1 >> 12;
                                    // The marker is later drawn at this centre x with anchor 33,
                                    // which is HCENTER | BOTTOM in MIDP Graphics, so its bottom
                                    // edge sits on firstStripThreshold.
                                    lastStripDrawn = iconX + iconWidth / 2;
                                }
                            }
                            int highlightColor = 0;
                            boolean isHighlight = false;
                            // Positions within two of the middle lane, five in all, get a flat
                            // colour instead of the image. highlightColor keeps that colour so it
                            // can be restored after each dash.
                            if (laneIndex - 2 <= iconLane && iconLane <= laneIndex + 2) {
                                GameCanvas.graphics.setColor(0x8BA1A6);
                                highlightColor = 0x8BA1A6;
                                isHighlight = true;
                            }
                            while (drawY >= minY) {
                                int roadIconX = startZF >> 16;
                                // Same width-to-image mapping as the marker: widths 22 to 29
                                // select image 0, 30 to 37 image 1, and anything past the last
                                // image uses the last one.
                                int stripIndex = (roadIconX - 22) >> 3;
                                if (stripIndex >= stripRow.length - 1) {
                                    stripIndex = stripRow.length - 1;
                                }
                                int imgW = stripRow[stripIndex].getWidth();
                                // Centres the chosen image on the road, since its width can differ
                                // from the projected road width.
                                int drawXStrip = (startXF >> 16) - ((imgW - roadIconX) >> 1);
                                int xLeftF = GameCanvas.imageOffsets[stripIndex] * 0;
                                int drawX1 = drawXStrip + xLeftF;
                                int drawX2 = imgW - (xLeftF + GameCanvas.imageOffsets[stripIndex] * 0);
                                // Trims the slice to the segment's window, stripX to stripX +
                                // stripWidth. On the left, the source offset moves right by the
                                // overhang: stripX 10 and drawX1 4 give a width 6 shorter, a
                                // source offset of 6 and drawX1 10. On the right, the width is cut
                                // by however far the slice passes the window's right edge.
                                int clampLeft = drawX1 - GameCanvas.stripX[segmentIndex];
                                if (clampLeft < 0) {
                                    drawX2 += clampLeft;
                                    xLeftF -= clampLeft;
                                    drawX1 = GameCanvas.stripX[segmentIndex];
                                }
                                int clampRight = GameCanvas.stripX[segmentIndex] + GameCanvas.stripWidth[segmentIndex] - (drawX1 + drawX2);
                                if (clampRight < 0) {
                                    drawX2 += clampRight;
                                }
                                if (drawX2 > 0) {
                                    // For the marker lanes, a laneOpen value other than 255 in
                                    // rightLane stretches the slice to start at x 0. In
                                    // adjoinedLane it sets the width to 128. Both override the
                                    // window clipping above.
                                    if (iconLane == laneIndex || iconLane == laneIndex - 1) {
                                        if (GameCanvas.laneOpen[GameCanvas.viewIndex][rightLane] != 255) {
                                            drawX2 += drawX1;
                                            drawX1 = 0;
                                        }
                                        if (GameCanvas.laneOpen[GameCanvas.viewIndex][adjoinedLane] != 255) {
                                            drawX2 = 128;
                                        }
                                    }
                                    if (!isHighlight) {
                                        // Copies a two-row band from the top of the image, at
                                        // source offset xLeftF and width drawX2, to (drawX1,
                                        // drawY); anchor 20 is TOP | LEFT in MIDP Graphics.
                                        GameCanvas.drawImageRegion(GameCanvas.graphics, stripRow[stripIndex], xLeftF, 0, drawX2, 2, 0, drawX1, drawY, 20);
                                    } else {
                                        GameCanvas.graphics.fillRect(drawX1, drawY, drawX2, 2);
                                        // On odd track positions a 6-pixel yellow dash is added,
                                        // centred on the middle of the unclipped image width.
                                        // Image 1 is 30 wide, so the dash covers its columns 12 to
                                        // 17, shifted by the left trim. The fill colour is then
                                        // restored.
                                        if (isHighlight && (laneStart & 1) == 1) {
                                            GameCanvas.graphics.setColor(0xE4BC28);
                                            GameCanvas.graphics.fillRect((22 + stripIndex * 8) / 2 - xLeftF + drawX1 - 3, drawY, 6, 2);
                                            GameCanvas.graphics.setColor(highlightColor);
                                        }
                                    }
                                }
                                // After the loop drawY is two rows above the last pair drawn,
                                // which is why newLimit below adds 2 back.
                                drawY -= 2;
                                startXF -= laneLimit;
                                startZF -= laneSeg;
                            }
                            // Once the marker segment has been painted the loop stops: later
                            // segments are not drawn, and groundLimit keeps the value it had
                            // before this segment.
                            if ((iconLane == laneIndex || iconLane == laneIndex - 1) && GameCanvas.laneOpen[GameCanvas.viewIndex][rightY] == 255) {
                                break;
                            }
                            newLimit = drawY + 2;
                        } else {
                            newLimit = minY;
                        }
                        GameCanvas.groundLimit = newLimit;
                    }
                }
                // Both branches advance the wrapped position by one, so each segment covers one
                // track position.
                laneX = laneStart + 1;
            } else {
                laneX = laneStart + 1;
                ++sign;
            }
        }
        // Drawn after all strips so it stays on top, using column lastIconIndex of row
        // lastStripIndex.
        if (lastIconIndex >= 0) {
            GameCanvas.graphics.drawImage(GameCanvas.markerImages[lastStripIndex][lastIconIndex], lastStripDrawn, firstStripThreshold, 33);
        }
        // The slot one past the last segment (index 6, or 8 in race mode) gets the full 128-pixel
        // window at -cameraX; renderFrame clips the backdrop to slot 6's window.
        GameCanvas.stripX[drawnSegments] = drawX;
        GameCanvas.stripWidth[drawnSegments] = 128;
    }

    /**
     * Draw ground strips (tile colors)
     */
    private static void drawGroundStrips() {
        // For each segment, reads a tile byte (tileMap inside the track, tileRows past its end)
        // and may narrow the road by boundary counts from stripFlags. It then fills the areas
        // beside the road with flat colour and fills the band of rows the segment covers. The
        // running window virtualX to virtualX + clipWidth shrinks as side areas are filled. Each
        // segment records the window it started with in stripX, stripWidth and clipTop.
        // insideBoundary and isTileBoundary keep their last in-track values on segments past the
        // track end, and groundFlags and rightEdgeStart hold the previous segment's values.
        int insideBoundary = 0;
        int isTileBoundary = 0;
        int groundFlags = 0;
        int rightEdgeStart = 0;
        // prevBoundary says the previous segment filled side areas with the same boundary counts,
        // so this one continues from the road edges. showRight and showLeft are latched at the
        // start of such a run and kept while it lasts.
        boolean prevBoundary = false;
        boolean showRight = false;
        boolean showLeft = false;

        int laneStart = GameCanvas.scrollPos;

        GameCanvas.groundLimit = 144;

        int lastY = 144;

        int virtualX = -GameCanvas.cameraX;

        int clipWidth = 128;

        // Right edge of the running window; it starts at the right screen edge, 128 pixels right
        // of -cameraX.
        int rightBoundaryStart = virtualX + 128;

        GameCanvas.resetClip();

        if (laneStart < 0) {
            laneStart = -laneStart;
        }

        int f = 6;
        if (GameCanvas.raceMode >= 0) {
            f += 2;
        }

        for (int i = 0; i < f; ++i) {
            byte runWidth;
            boolean outsideTrack;

            // Positions inside the track read the per-track tile map. Past the end, the offset
            // beyond trackLength indexes tileRows, capped at its last row: trackLength 40,
            // laneStart 43 and tileRowCount 2 give offset 3, capped to 1.
            if (laneStart >= 0 && laneStart < GameCanvas.trackLength[GameCanvas.player.trackIndex]) {
                runWidth = GameCanvas.tileMap[GameCanvas.player.trackIndex][laneStart];
                outsideTrack = false;
            } else {
                outsideTrack = true;
                int resourceIndex = laneStart < 0 ? GameCanvas.tileRowCount + laneStart : laneStart - GameCanvas.trackLength[GameCanvas.player.trackIndex];

                if (resourceIndex > GameCanvas.tileRowCount - 1) {
                    resourceIndex = GameCanvas.tileRowCount - 1;
                }

                runWidth = GameCanvas.tileRows[GameCanvas.viewIndex][resourceIndex];
            }

            // Wrapped position: for a segment at laneStart equal to trackLength, runType is 0, and
            // the next segment reads position 1 inside the track again.
            int runType = laneStart % GameCanvas.trackLength[GameCanvas.player.trackIndex];

            boolean drewRight = false;
            boolean drewLeft = false;

            // Zero depth at either end skips the segment without writing its stripX, stripWidth or
            // clipTop, which keep whatever they held.
            if (GameCanvas.segZ[i] == 0 || GameCanvas.segZ[i + 1] == 0) {
                laneStart = runType + 1;
                continue;
            }

            // Records the window and clip row as left by the segments before this one, before this
            // segment's side fills narrow them.
            GameCanvas.clipTop[i] = lastY;
            GameCanvas.stripX[i] = virtualX;
            GameCanvas.stripWidth[i] = clipWidth;

            // segX is the road's left edge and segZ serves as its width here, since x plus width
            // is used as the right edge below; suffix 1 is this strip and suffix 2 the next.
            int segLeftX1 = GameCanvas.segX[i];
            int segRunY1 = GameCanvas.segY[i];
            int segDepth1 = GameCanvas.segZ[i];
            int segLeftX2 = GameCanvas.segX[i + 1];
            int segRunY2 = GameCanvas.segY[i + 1];
            int segDepth2 = GameCanvas.segZ[i + 1];

            int adjWidth;

            if (!outsideTrack) {
                // Bits 2-3 of the flag word count divisions trimmed from the road's left side and
                // bits 4-5 those trimmed from its right. The word is looked up at the current
                // track's trackFlagBase plus the position.
                insideBoundary = GameCanvas.stripFlags[GameCanvas.trackFlagBase[GameCanvas.player.trackIndex] + runType] >> 2 & 3;
                isTileBoundary = GameCanvas.stripFlags[GameCanvas.trackFlagBase[GameCanvas.player.trackIndex] + runType] >> 4 & 3;
            }

            if (insideBoundary > 0 || isTileBoundary > 0) {
                // When the trimmed divisions cover all stripDivisions, the road collapses to a
                // zero-width line at its centre; this branch also takes stripDivisions of zero, so
                // the division below never divides by zero. Otherwise the width splits into
                // stripDivisions parts: width 60, 4 divisions and one trimmed each side give part
                // 15, left edge +15 and width 60 - (15 + 15) = 30.
                if (insideBoundary + isTileBoundary >= GameCanvas.stripDivisions) {
                    segLeftX1 = segLeftX1 + (segDepth1 >> 1);
                    segLeftX2 = segLeftX2 + (segDepth2 >> 1);
                    adjWidth = 0;
                    segDepth2 = 0;
                } else {
                    int segLength1 = segDepth1 / GameCanvas.stripDivisions;
                    int segLength2 = segDepth2 / GameCanvas.stripDivisions;
                    int segOffset1 = segLength1 * insideBoundary;
                    int segOffset2 = segLength2 * insideBoundary;

                    segLeftX1 = segLeftX1 + segOffset1;
                    segLeftX2 = segLeftX2 + segOffset2;
                    adjWidth = segDepth1 - (segOffset1 + segLength1 * isTileBoundary);
                    segDepth2 = segDepth2 - (segOffset2 + segLength2 * isTileBoundary);
                }
            } else {
                adjWidth = segDepth1;
            }

            // A change in either count ends the run, so the next side fill starts again from the
            // screen edges.
            if (insideBoundary != groundFlags || isTileBoundary != rightEdgeStart) {
                prevBoundary = false;
            }

            groundFlags = insideBoundary;
            rightEdgeStart = isTileBoundary;

            // Only segments whose start row is not above row 48 and whose end row is not below row
            // 144 are painted.
            if (segRunY1 >= 48 && segRunY2 <= 144) {
                int fogShade = 0;
                // Fog weight rises linearly from 0 at depthNear to 256 at depthFar: depthNear
                // 1000, depthFar 3000 and depth 2000 give 128.
                if (GameCanvas.stripDepth[i] > GameCanvas.depthNear) {
                    fogShade = (GameCanvas.stripDepth[i] - GameCanvas.depthNear << 8) / (GameCanvas.depthFar - GameCanvas.depthNear);
                }

                // Tiles with top bits 10 (0x80) fill beside the road. Bit 0 enables the fill left
                // of the road (showRight) and bit 1 the fill right of it (showLeft), read only
                // when a run starts.
                if (!outsideTrack && (runWidth & 0xC0) == 128) {
                    if (!prevBoundary) {
                        showRight = (runWidth & 1) != 0;
                        showLeft = (runWidth & 2) != 0;
                    }

                    // Two colours alternate by position parity; the reversed flag shifts the
                    // parity by one.
                    int shadeColor = ((GameCanvas.player.reversed ? runType + 1 : runType) & 1) == 0 ? GameCanvas.colorEven : GameCanvas.colorOdd;

                    int groundColor = DataReader.blendColor(GameCanvas.colorBase, shadeColor, fogShade);

                    GameCanvas.graphics.setColor(groundColor);

                    int edgeLimit = GameCanvas.groundLimit;

                    // Fills rows 48 to groundLimit from the left screen edge, or from the road's
                    // nearer-left edge when continuing a run, up to the larger of the two
                    // left-edge x values, clipped to the window. The window then starts at that x,
                    // so later segments stay right of the fill. When the near edge lies right of
                    // the far edge, this segment's own window also starts at the near edge.
                    if (showRight) {
                        int rightEdgeLimit;
                        int rightEdgeLimitF;
                        if (segLeftX1 < segLeftX2) {
                            rightEdgeLimit = segLeftX1;
                            rightEdgeLimitF = segLeftX2;
                        } else {
                            rightEdgeLimit = segLeftX2;
                            rightEdgeLimitF = segLeftX1;
                            if (segLeftX1 > virtualX) {
                                GameCanvas.stripWidth[i] += GameCanvas.stripX[i] - rightEdgeLimitF;
                                GameCanvas.stripX[i] = rightEdgeLimitF;
                            }
                        }
                        int rightEdge2 = Math.min(rightEdgeLimitF, rightBoundaryStart);
                        if (rightEdge2 > virtualX) {
                            if (!prevBoundary || i == 0) {
                                rightEdgeLimit = -GameCanvas.cameraX;
                            }
                            int rightEdgeStart2 = Math.max(rightEdgeLimit, virtualX);
                            GameCanvas.graphics.fillRect(rightEdgeStart2, 48, rightEdge2 - rightEdgeStart2, edgeLimit - 48);
                            clipWidth += virtualX - rightEdge2;
                            virtualX = rightEdge2;
                        }
                        drewRight = true;
                    }

                    // Mirrors the fill above for the area right of the road. It runs from the
                    // smaller right-edge x, but not left of the window, to the screen's right edge
                    // (128 - cameraX), or to the larger right edge when continuing a run, clipped
                    // to the window. The window then ends where this fill begins. When the far
                    // edge lies right of the near edge, this segment's own window also ends at the
                    // near edge.
                    if (showLeft) {
                        int leftEdgeLimit = segLeftX1 + adjWidth;
                        int leftEdgeLimitF = segLeftX2 + segDepth2;
                        if (leftEdgeLimitF > leftEdgeLimit) {
                            int tempLimit = leftEdgeLimit;
                            leftEdgeLimit = leftEdgeLimitF;
                            leftEdgeLimitF = tempLimit;
                            if (tempLimit < rightBoundaryStart) {
                                GameCanvas.stripWidth[i] = leftEdgeLimitF - GameCanvas.stripX[i];
                            }
                        }
                        int leftEdgeStart = Math.max(leftEdgeLimitF, virtualX);
                        if (leftEdgeStart < rightBoundaryStart) {
                            if (!prevBoundary || i == 0) {
                                leftEdgeLimit = 128 - GameCanvas.cameraX;
                            }
                            int leftEdgeEnd2 = Math.min(leftEdgeLimit, rightBoundaryStart);
                            GameCanvas.graphics.fillRect(leftEdgeStart, 48, leftEdgeEnd2 - leftEdgeStart, edgeLimit - 48);
                            clipWidth = leftEdgeStart - virtualX;
                        }
                        drewLeft = true;
                    }
                    // Marks the run as continuing, so the next segment with the same counts fills
                    // from road edges rather than screen edges.
                    prevBoundary = true;
                }

                // The window's right edge follows any change the side fills made to virtualX or
                // clipWidth.
                rightBoundaryStart = virtualX + clipWidth;
                if (segRunY1 < segRunY2) {
                    lastY = Math.min(segRunY1, lastY);
                    GameCanvas.clipTop[i] = lastY;
                } else if (segRunY1 >= segRunY2) {
                    // Same row clamping as drawTrackStrips: start two rows above groundLimit or at
                    // 142, and stop at row 48.
                    int drawY = segRunY1;
                    if (segRunY1 >= GameCanvas.groundLimit) {
                        drawY = GameCanvas.groundLimit - 2;
                    } else if (drawY >= 144) {
                        drawY = 142;
                    }
                    int endY = Math.max(segRunY2, 48);
                    if (drawY >= endY && GameCanvas.stripWidth[i] > 0) {
                        // Ground colour alternates colorA and colorB by parity and is blended with
                        // paletteA by fog. Tiles with top bits 01 instead take colorIndexTable,
                        // indexed by the low four bits and the parity, blended with colorBase.
                        int runColor = ((GameCanvas.player.reversed ? runType + 1 : runType) & 1) == 0 ? GameCanvas.colorA : GameCanvas.colorB;

                        int color = DataReader.blendColor(GameCanvas.paletteA, runColor, fogShade);

                        if ((runWidth & 0xC0) == 64) {
                            runColor = GameCanvas.colorIndexTable[runWidth & 0xF][runType & 1];

                            color = DataReader.blendColor(GameCanvas.colorBase, runColor, fogShade);
                        }

                        // The band spans 128 pixels from x 0, from endY down to the lowest of
                        // segRunY1, groundLimit and 144. It is skipped only when both side fills
                        // were drawn, and groundLimit then moves up to endY.
                        if (!drewRight || !drewLeft) {
                            GameCanvas.graphics.setColor(color);
                            GameCanvas.graphics.fillRect(0, endY, 128, Math.min(segRunY1, Math.min(GameCanvas.groundLimit, 144)) - endY);
                        }

                        GameCanvas.groundLimit = endY;
                    }
                }
            }

            laneStart = runType + 1;
            // Bit 0x20 of the tile byte ends the side-fill run after this segment.
            if ((runWidth & 0x20) != 0) {
                prevBoundary = false;
            }
        }
    }

    /**
     * Main frame rendering
     */
    static void renderFrame() throws Exception {
        // Sky and backdrop go down first, then actors, then drawSceneObjects, then the star lines,
        // so each layer paints over the ones before it.
        DataReader.prepareFrame();
        GameCanvas.resetClip();
        GameCanvas.resetClip();
        // groundLimit and stripWidth[6] are read here before drawSceneObjects recomputes them, so
        // they hold values set before this call. nw is the backdrop's estimated bottom row: with
        // horizonBase and horizonTop 0, 96 * 160 / 220 is 69, so nw is backdropH - 27. When nw
        // passes groundLimit, backdropH drops to groundLimit - backdropOffset, and only its sign
        // matters below.
        int backdropH = GameCanvas.backdrop.getHeight();
        int nw = (96 + GameCanvas.horizonBase) * 160 / 220;
        nw += GameCanvas.horizonTop - GameCanvas.horizonBase;
        nw = nw + backdropH - 96;
        if (nw > GameCanvas.groundLimit) {
            backdropH = GameCanvas.groundLimit - GameCanvas.backdropOffset;
        }
        if (GameCanvas.stripWidth[6] > 0) {
            GameCanvas.resetClip();
            // A positive horizonShiftY fills that many sky rows above row 48; a negative one fills
            // ground rows below row 144.
            if (GameCanvas.horizonShiftY > 0) {
                GameCanvas.graphics.setColor(GameCanvas.skyColor);
                GameCanvas.graphics.fillRect(-GameCanvas.cameraX, 48 - GameCanvas.horizonShiftY, 128, GameCanvas.horizonShiftY);
            } else if (GameCanvas.horizonShiftY < 0) {
                GameCanvas.graphics.setColor(GameCanvas.groundColor);
                GameCanvas.graphics.fillRect(-GameCanvas.cameraX, 144, 128, -GameCanvas.horizonShiftY);
            }
            // clipRect intersects with the current clip, restricting sky and backdrop to slot 6's
            // window and rows 48 to 144.
            GameCanvas.graphics.clipRect(GameCanvas.stripX[6], 48, GameCanvas.stripWidth[6], 96);
            int nh2;
            // nh2 is 96 unless horizonBottom + 96 passes groundLimit, in which case it shrinks to
            // the gap between them.
            if (GameCanvas.horizonBottom + 96 > GameCanvas.groundLimit) {
                nh2 = GameCanvas.groundLimit - GameCanvas.horizonBottom;
            } else {
                nh2 = 96;
            }
            int skyBottom = GameCanvas.horizonBottom;
            if (skyBottom > 48) {
                GameCanvas.graphics.setColor(GameCanvas.skyColor);
                // Sky height is (horizonBase + nh2) * 160 / 220 - nh2 - 48: horizonBase 200 and
                // nh2 96 give 47360 / 220 = 215, so 71 rows.
                GameCanvas.graphics.fillRect(-GameCanvas.cameraX, 48, 128, (GameCanvas.horizonBase + nh2) * 160 / 220 - nh2 - 48);
            }
            if (backdropH > 0) {
                // Tiles start one width left of the wrapped offset, so the first begins at or left
                // of x 0; an exact multiple of the width starts at 0. Width 100 and offset 30 give
                // tiles at -70 and 30; offset -30 gives -130, -30 and 70.
                int bgx = (GameCanvas.backdropX - GameCanvas.cameraX) % GameCanvas.backdrop.getWidth() - GameCanvas.backdrop.getWidth();
                if (bgx == -GameCanvas.backdrop.getWidth()) {
                    bgx = 0;
                }
                int bx = bgx;
                while (bx < 128) {
                    // Each tile uses anchor 20 (TOP | LEFT) at row backdropOffset - bottomY - 1.
                    GameCanvas.graphics.drawImage(GameCanvas.backdrop, bx, GameCanvas.backdropOffset - GameCanvas.bottomY - 1, 20);
                    bx += GameCanvas.backdrop.getWidth();
                }
            }
        }
        // Two left cars, two right cars, each non-null obstacle of three and the marker are passed
        // to drawActor; the player is left out while state is 76, 77 or 74.
        for (int i = 0; i < 2; ++i) {
            DataReader.drawActor(GameCanvas.leftCars[i]);
        }
        for (int i = 0; i < 2; ++i) {
            DataReader.drawActor(GameCanvas.rightCars[i]);
        }
        for (int i = 0; i < 3; ++i) {
            if (GameCanvas.obstacles[i] != null) {
                DataReader.drawActor(GameCanvas.obstacles[i]);
            }
        }
        DataReader.drawActor(GameCanvas.marker);
        if (GameCanvas.state != 76 && GameCanvas.state != 77 && GameCanvas.state != 74) {
            DataReader.drawActor(GameCanvas.player);
        }
        drawSceneObjects();
        // Above level 2, a viewport clipped to 126 by 94 at (1, 49) holds five star lines; above
        // level 3 a group of spark lines is added.
        if (GameCanvas.player.level > 2) {
            GameCanvas.resetClip();
            GameCanvas.setViewport(1, 49, 126, 94);
            for (int i = 0; i < 5; ++i) {
                // The table has 2048 entries (mask 0x7FF); indices 512 - a and a give the two
                // components for angle a, each scaled by 16. A start point at radius 20 and an end
                // point at radius n3, shifted right by starStep, are placed around (64, 90 +
                // starBaseY).
                int i2 = DataReader.sinTable[512 - GameCanvas.starPos[i][0] & 0x7FF] << 4;
                int i3 = DataReader.sinTable[GameCanvas.starPos[i][0] & 0x7FF] << 4;
                // n3 grows with starPos[i][1]: starBaseY 0 and a value of 40 give (60 + 40) / 10 =
                // 10.
                int n3 = (60 - GameCanvas.starBaseY + GameCanvas.starPos[i][1]) / 10;
                // Angles from 624 to 1416 take starColorA; all others take starColorB.
                if (GameCanvas.starPos[i][0] >= 624 && GameCanvas.starPos[i][0] <= 1416) {
                    GameCanvas.graphics.setColor(GameCanvas.starColorA);
                } else {
                    GameCanvas.graphics.setColor(GameCanvas.starColorB);
                }
                GameCanvas.graphics.drawLine(64 + (i2 * 20 >> 12), 90 + GameCanvas.starBaseY + (i3 * 20 >> 12), 64 + GameCanvas.starStep + (i2 * n3 >> 12), 90 + GameCanvas.starBaseY + (i3 * n3 >> 12));
            }
            if (GameCanvas.player.level > 3) {
                // Bits 1 to 3 of starSel pick one of eight groups: starSel 13 gives 6.
                int groupIndex = GameCanvas.starSel >> 1 & 0x7;
                final int[] group = GameCanvas.sparkGroups[groupIndex];
                for (int j = 0; j < group.length; ++j) {
                    // Each spark point is three ints, x, y and a height. x follows player.offsetX
                    // less 15 per tier, and the end row is 144 minus the height.
                    int m = group[j] * 3;
                    int x1 = GameCanvas.sparkPoints[m] + GameCanvas.player.offsetX - GameCanvas.player.tier * 15;
                    int y1 = GameCanvas.sparkPoints[m + 1] + GameCanvas.player.offsetY;
                    int y2 = 144 - GameCanvas.sparkPoints[m + 2];
                    // project the end point towards the vanishing point at (64, 125)
                    int x2 = y1 == 125 ? x1 : 64 - ((64 - x1 << 12) / (125 - y1) * (125 - y2) >> 12);
                    GameCanvas.graphics.setColor(0xDECAA5);
                    GameCanvas.graphics.drawLine(x1, y1, x2, y2);
                }
            }
        }
    }

    /**  Draw scene objects (track walls, traffic, etc.)*/
    private static void drawSceneObjects() throws Exception {
        // starStep is the world-x drift across the first three segments divided by 10; renderFrame
        // uses it for the star lines drawn after this method returns.
        GameCanvas.starStep = (GameCanvas.stripWorldX[3] - GameCanvas.stripWorldX[0]) / 10;

        int numSegments = 6;
        if (GameCanvas.raceMode >= 0) {
            numSegments += 2;
        }

        int colorIndex = 0;

        // flipped starts as the player's reversed flag and is cleared again when the current track
        // is marked in either flag table; the off-track decor code below reads it.
        GameCanvas.flipped = GameCanvas.player.reversed;

        if (GameCanvas.flipped) {
            if (Car.isFlagged(GameCanvas.flagTableA[GameCanvas.player.trackIndex], GameCanvas.player.trackIndex)) {
                GameCanvas.flipped = !GameCanvas.flipped;
            } else if (Car.isFlagged(GameCanvas.flagTableB[GameCanvas.player.trackIndex], GameCanvas.player.trackIndex)) {
                GameCanvas.flipped = !GameCanvas.flipped;
            }
        }

        // Stage types that get the gate or finish model at the focus position.
        boolean drawSpotlight = (GameCanvas.stageType == 6 || GameCanvas.stageType == 0 || GameCanvas.stageType == 5 || GameCanvas.stageType == 3 || GameCanvas.stageType == 8);

        // Ground strips must run first: they write stripX, stripWidth and clipTop for each
        // segment, which drawTrackStrips clips against and partly overwrites.
        drawGroundStrips();
        drawTrackStrips();

        GameCanvas.wasFlagged = false;

        // Segments run from the last index down to 0, so lower-index segments are painted last and
        // cover those behind them; index si + 1 is read, so the strip arrays need numSegments + 1
        // entries.
        for (int si = numSegments; --si >= 0;) {
            GameCanvas.resetClip();

            if (GameCanvas.raceMode < 0) {
                // Outside race mode each segment's objects are clipped to its window and to rows
                // 48 down to its clipTop, as recorded by the strip passes.
                GameCanvas.graphics.clipRect(GameCanvas.stripX[si], 48, GameCanvas.stripWidth[si], GameCanvas.clipTop[si] - 48);
            }

            // Copies the segment's projection values into the shared obj* fields that the sprite
            // code below reads.
            int trackPos = GameCanvas.stripType[si];
            GameCanvas.objWorldX = GameCanvas.stripWorldX[si];
            GameCanvas.objDepth = GameCanvas.stripDepth[si];
            GameCanvas.objY = GameCanvas.stripY[si];
            GameCanvas.objScale = GameCanvas.stripScale[si];

            int fog = 0;
            // Same fog weight as the ground: 0 at depthNear, rising to 256 at depthFar.
            if (GameCanvas.objDepth > GameCanvas.depthNear) {
                fog = (GameCanvas.objDepth - GameCanvas.depthNear << 8) / (GameCanvas.depthFar - GameCanvas.depthNear);
            }

            // Positions inside the current track outside race mode get walls, models and props;
            // all others take the side-decor branch.
            if (trackPos >= 0 && trackPos < GameCanvas.trackLength[GameCanvas.player.trackIndex] && GameCanvas.raceMode < 0) {
                byte touchedElement = GameCanvas.tileMap[GameCanvas.player.trackIndex][trackPos];
                // Tiles with top bits 11 get a box of six triangles, two per face: the left face,
                // the top (in scratchZ3's colour) and the right face. The box spans halfWidth
                // either side of the strip centre and is wallHeight tall, reaching from this strip
                // to the next. Vertices are passed as x, depth, height.
                if (touchedElement != 0 && (touchedElement & 0xC0) == 192) {
                    GameCanvas.scratchX1 = GameCanvas.stripWorldX[si] - GameCanvas.halfWidth;
                    GameCanvas.scratchX2 = GameCanvas.stripWorldX[si] + GameCanvas.halfWidth;
                    GameCanvas.scratchX3 = GameCanvas.stripWorldX[si + 1] - GameCanvas.halfWidth;
                    GameCanvas.scratchX4 = GameCanvas.stripWorldX[si + 1] + GameCanvas.halfWidth;
                    GameCanvas.scratchY1 = GameCanvas.stripY[si] + GameCanvas.wallHeight;
                    GameCanvas.scratchY2 = GameCanvas.stripY[si];
                    GameCanvas.scratchY3 = GameCanvas.stripY[si + 1] + GameCanvas.wallHeight;
                    GameCanvas.scratchY4 = GameCanvas.stripY[si + 1];
                    GameCanvas.scratchZ1 = GameCanvas.stripDepth[si];
                    GameCanvas.scratchZ2 = GameCanvas.stripDepth[si + 1];
                    boolean evenStrip;
                    // Face colours alternate by position parity, shifted by one when reversed.
                    if (GameCanvas.player.reversed) {
                        evenStrip = (trackPos + 1 & 1) == 0;
                    } else {
                        evenStrip = (trackPos & 1) == 0;
                    }
                    int wallColor;
                    if (evenStrip) {
                        wallColor = GameCanvas.wallColorA;
                        GameCanvas.scratchZ3 = GameCanvas.wallColorB;
                    } else {
                        wallColor = GameCanvas.wallColorC;
                        GameCanvas.scratchZ3 = GameCanvas.wallColorD;
                    }
                    DataReader.drawTexturedTriangle(GameCanvas.scratchX1, GameCanvas.scratchZ1, GameCanvas.scratchY2, GameCanvas.scratchX1, GameCanvas.scratchZ1, GameCanvas.scratchY1, GameCanvas.scratchX3, GameCanvas.scratchZ2, GameCanvas.scratchY3, wallColor, colorIndex, true);
                    DataReader.drawTexturedTriangle(GameCanvas.scratchX1, GameCanvas.scratchZ1, GameCanvas.scratchY2, GameCanvas.scratchX3, GameCanvas.scratchZ2, GameCanvas.scratchY3, GameCanvas.scratchX3, GameCanvas.scratchZ2, GameCanvas.scratchY4, wallColor, colorIndex, true);
                    DataReader.drawTexturedTriangle(GameCanvas.scratchX1, GameCanvas.scratchZ1, GameCanvas.scratchY1, GameCanvas.scratchX2, GameCanvas.scratchZ1, GameCanvas.scratchY1, GameCanvas.scratchX3, GameCanvas.scratchZ2, GameCanvas.scratchY3, GameCanvas.scratchZ3, colorIndex, true);
                    DataReader.drawTexturedTriangle(GameCanvas.scratchX3, GameCanvas.scratchZ2, GameCanvas.scratchY3, GameCanvas.scratchX2, GameCanvas.scratchZ1, GameCanvas.scratchY1, GameCanvas.scratchX4, GameCanvas.scratchZ2, GameCanvas.scratchY3, GameCanvas.scratchZ3, colorIndex, true);
                    DataReader.drawTexturedTriangle(GameCanvas.scratchX2, GameCanvas.scratchZ1, GameCanvas.scratchY2, GameCanvas.scratchX4, GameCanvas.scratchZ2, GameCanvas.scratchY4, GameCanvas.scratchX4, GameCanvas.scratchZ2, GameCanvas.scratchY3, wallColor, colorIndex, true);
                    DataReader.drawTexturedTriangle(GameCanvas.scratchX2, GameCanvas.scratchZ1, GameCanvas.scratchY2, GameCanvas.scratchX4, GameCanvas.scratchZ2, GameCanvas.scratchY3, GameCanvas.scratchX2, GameCanvas.scratchZ1, GameCanvas.scratchY1, wallColor, colorIndex, true);
                    // Forward with the tile byte exactly 208, or reversed with bit 0x20 set, adds
                    // a flat frame at this strip's depth only.
                    if ((touchedElement & 0xFF) == 208 && !GameCanvas.player.reversed || GameCanvas.player.reversed && (touchedElement & 0x20) != 0) {
                        // scratchX3 becomes the overhang, the wall width times skewA / 1024, and
                        // scratchY2 a height skewB above the wall top: wallHeight 100 and skewB 40
                        // give -(-100 * 40 / 100) = 40. The six triangles form a left flange from
                        // the base up to scratchY2, a band between the wall top and scratchY2, and
                        // a right flange.
                        GameCanvas.scratchX3 = (GameCanvas.scratchX2 - GameCanvas.scratchX1) * GameCanvas.skewA >> 10;
                        GameCanvas.scratchY3 = GameCanvas.stripY[si];
                        GameCanvas.scratchY2 = GameCanvas.scratchY1 - (GameCanvas.scratchY3 - GameCanvas.scratchY1) * GameCanvas.skewB / GameCanvas.wallHeight;
                        int color = GameCanvas.wallColor;
                        DataReader.drawTexturedTriangle(GameCanvas.scratchX1 - GameCanvas.scratchX3, GameCanvas.scratchZ1, GameCanvas.scratchY2, GameCanvas.scratchX1, GameCanvas.scratchZ1, GameCanvas.scratchY3, GameCanvas.scratchX1 - GameCanvas.scratchX3, GameCanvas.scratchZ1, GameCanvas.scratchY3, color, colorIndex, true);
                        DataReader.drawTexturedTriangle(GameCanvas.scratchX1 - GameCanvas.scratchX3, GameCanvas.scratchZ1, GameCanvas.scratchY2, GameCanvas.scratchX1, GameCanvas.scratchZ1, GameCanvas.scratchY2, GameCanvas.scratchX1, GameCanvas.scratchZ1, GameCanvas.scratchY3, color, colorIndex, true);
                        DataReader.drawTexturedTriangle(GameCanvas.scratchX1, GameCanvas.scratchZ1, GameCanvas.scratchY2, GameCanvas.scratchX2, GameCanvas.scratchZ1, GameCanvas.scratchY2, GameCanvas.scratchX2, GameCanvas.scratchZ1, GameCanvas.scratchY1, color, colorIndex, true);
                        DataReader.drawTexturedTriangle(GameCanvas.scratchX1, GameCanvas.scratchZ1, GameCanvas.scratchY2, GameCanvas.scratchX2, GameCanvas.scratchZ1, GameCanvas.scratchY1, GameCanvas.scratchX1, GameCanvas.scratchZ1, GameCanvas.scratchY1, color, colorIndex, true);
                        DataReader.drawTexturedTriangle(GameCanvas.scratchX2, GameCanvas.scratchZ1, GameCanvas.scratchY2, GameCanvas.scratchX2 + GameCanvas.scratchX3, GameCanvas.scratchZ1, GameCanvas.scratchY3, GameCanvas.scratchX2, GameCanvas.scratchZ1, GameCanvas.scratchY3, color, colorIndex, true);
                        DataReader.drawTexturedTriangle(GameCanvas.scratchX2, GameCanvas.scratchZ1, GameCanvas.scratchY2, GameCanvas.scratchX2 + GameCanvas.scratchX3, GameCanvas.scratchZ1, GameCanvas.scratchY2, GameCanvas.scratchX2 + GameCanvas.scratchX3, GameCanvas.scratchZ1, GameCanvas.scratchY3, color, colorIndex, true);
                    }
                }
                // In drawFlags, bits 1 and 16 both mean the strip's own model from stripFlagsPer,
                // bit 2 the gate or finish model, and bits 4 and 8 a pattern model. A 0x1000-type
                // entry starts at 16, any other at 1, and a focus match adds bit 2 and a second
                // pass. Flags 1 draws the own model and then the gate. Flags 16 draws the gate
                // first, since bit 2 is tested before bit 16, then the own model.
                int passCount = 1;
                int drawFlags = (GameCanvas.stripFlagsPer[GameCanvas.player.trackIndex][trackPos] & 0xF000) == 0x1000 ? 16 : 1;
                // The focus position is mirrored when reversed: trackLength 40 and focusIndex 5
                // select position 34.
                if (GameCanvas.state != 76 && GameCanvas.state != 77 && drawSpotlight && touchedElement != 12288 && GameCanvas.focusTrack == GameCanvas.player.trackIndex && trackPos == (GameCanvas.player.reversed ? GameCanvas.trackLength[GameCanvas.player.trackIndex] - 1 - GameCanvas.focusIndex : GameCanvas.focusIndex)) {
                    drawFlags |= 2;
                    ++passCount;
                }
                byte patternTile = touchedElement;
                // World z of the strip in 1024 units, relative to trackLength + trackExtra.
                // Forward, length 40, extra 2 and position 10 give (-42 + 11) << 10 = -31744;
                // reversed gives (42 - 12) << 10 = 30720. isClipped receives it plus each vertex's
                // along value.
                int worldZ = (GameCanvas.player.reversed ? GameCanvas.trackLength[GameCanvas.player.trackIndex] + GameCanvas.trackExtra - (trackPos + 2) : -(GameCanvas.trackLength[GameCanvas.player.trackIndex] + GameCanvas.trackExtra) + (trackPos + 1)) << 10;
                for (int pass = 0; pass < passCount; ++pass) {
                    int modelId;
                    if ((drawFlags & 0x1) == 0) {
                        if ((drawFlags & 0x2) != 0) {
                            // With stageType 5 the gate model is used while player.segmentIndex is
                            // before the last entry of the stage's track list; otherwise the
                            // finish model is used.
                            if (GameCanvas.stageType == 5 && GameCanvas.player.segmentIndex < GameCanvas.stageTracks[GameCanvas.stageIndex[GameCanvas.stageX][GameCanvas.stageY]].length - 1) {
                                modelId = 0x3000 | GameCanvas.gateModel;
                            } else {
                                modelId = 0x3000 | GameCanvas.finishModel;
                            }
                            // -3 clears bit 2, -5 bit 4, -9 bit 8 and -2 bit 1, so each flag is
                            // used at most once.
                            drawFlags &= -3;
                        } else if ((drawFlags & 0x4) != 0 || (drawFlags & 0x8) != 0) {
                            byte[] pattern;
                            int patternIndex;
                            // Tile bit 0x10 picks patternA, otherwise 0x20 picks patternB,
                            // otherwise patternC[0] alternates by parity; bit 4 adds 0x800 to
                            // mirror the model.
                            if ((patternTile & 0x10) != 0) {
                                pattern = GameCanvas.patternA;
                                patternIndex = 0;
                            } else if ((patternTile & 0x20) != 0) {
                                pattern = GameCanvas.patternB;
                                patternIndex = 0;
                            } else {
                                pattern = GameCanvas.patternC[0];
                                patternIndex = (GameCanvas.player.reversed ? trackPos + 1 : trackPos) & 0x1;
                            }
                            modelId = 0x3000 | pattern[patternIndex];
                            if ((drawFlags & 0x4) != 0) {
                                modelId |= 0x800;
                                drawFlags &= -5;
                            } else if ((drawFlags & 0x8) != 0) {
                                drawFlags &= -9;
                            }
                        } else {
                            if ((drawFlags & 0x10) == 0) {
                                // A pass with no flag left draws nothing.
                                continue;
                            }
                            modelId = GameCanvas.stripFlagsPer[GameCanvas.player.trackIndex][trackPos];
                            drawFlags &= -2;
                        }
                    } else {
                        modelId = GameCanvas.stripFlagsPer[GameCanvas.player.trackIndex][trackPos];
                        drawFlags &= -2;
                    }
                    // The top nibble selects the kind: 0x3000 is a polygon model from spriteData
                    // (only below index 15), 0x2000 a projected box and 0x1000 a scaled sprite.
                    // The low 11 bits pick the model, and 0x800 mirrors it.
                    if (modelId != 0) {
                        if ((modelId & 0xF000) == 0x3000 && si < 15) {
                            boolean mirrored = (modelId & 0x800) != 0;
                            GameCanvas.modelIndex = modelId & 0x7FF;
                            int polyColor = 0;
                            int nextPoly = 0;
                            // Records are 11 shorts each. polyIndex counts them up to the model's
                            // spriteCounts entry, and a model index beyond spriteCounts draws
                            // nothing.
                            while (true) {
                                GameCanvas.polyIndex = nextPoly;
                                if (GameCanvas.modelIndex >= GameCanvas.spriteCounts.length || GameCanvas.polyIndex >= GameCanvas.spriteCounts[GameCanvas.modelIndex]) {
                                    break;
                                }
                                GameCanvas.readPolyRecord(GameCanvas.spriteData[GameCanvas.modelIndex], GameCanvas.polyBuf, GameCanvas.polyIndex * 11 + 0, 0, 11);
                                // Type 0 sets the colour for the following records from entries 2,
                                // 3 and 4 as red, green and blue.
                                if (GameCanvas.polyBuf[0] == 0) {
                                    polyColor = GameCanvas.polyBuf[4] + (GameCanvas.polyBuf[3] << 8) + (GameCanvas.polyBuf[2] << 16);
                                } else if (GameCanvas.polyBuf[0] == 1) {
                                    // Type 1 is a box given by a corner in entries 2 to 4 and a
                                    // size in entries 5 to 7, drawn as two triangles that share
                                    // the corner. Entries 3, 6 and 9 are along-strip fractions out
                                    // of 1024, and entries 4, 7 and 10 are heights. The corner is
                                    // saved in scratchX4 to scratchZ4 because polyBuf is
                                    // overwritten for the first triangle.
                                    short sizeX = GameCanvas.polyBuf[5];
                                    short sizeY = GameCanvas.polyBuf[6];
                                    short sizeZ = GameCanvas.polyBuf[7];
                                    GameCanvas.scratchX4 = GameCanvas.polyBuf[2];
                                    GameCanvas.scratchY4 = GameCanvas.polyBuf[3];
                                    GameCanvas.scratchZ4 = GameCanvas.polyBuf[4];
                                    GameCanvas.polyBuf[5] = GameCanvas.polyBuf[2];
                                    GameCanvas.polyBuf[6] = (short) (GameCanvas.polyBuf[3] + sizeY);
                                    GameCanvas.polyBuf[7] = (short) (GameCanvas.polyBuf[4] + sizeZ);
                                    GameCanvas.polyBuf[8] = (short) (GameCanvas.polyBuf[2] + sizeX);
                                    GameCanvas.polyBuf[9] = (short) (GameCanvas.polyBuf[3] + sizeY);
                                    GameCanvas.polyBuf[10] = (short) (GameCanvas.polyBuf[4] + sizeZ);
                                    // When reversed, the along fractions are reflected to 1024 - v
                                    // for the visibility test. Records with bit 0x400 in entry 1
                                    // are drawn only when isClipped returns false for the three
                                    // world points.
                                    int along1 = GameCanvas.player.reversed ? 1024 - GameCanvas.polyBuf[3] : (int) GameCanvas.polyBuf[3];
                                    int along2 = GameCanvas.player.reversed ? 1024 - GameCanvas.polyBuf[6] : (int) GameCanvas.polyBuf[6];
                                    int along3 = GameCanvas.player.reversed ? 1024 - GameCanvas.polyBuf[9] : (int) GameCanvas.polyBuf[9];
                                    if ((GameCanvas.polyBuf[1] & 0x400) == 0 || !DataReader.isClipped(GameCanvas.polyBuf[2] + GameCanvas.stripWorldX[si], along1 + worldZ, GameCanvas.polyBuf[4] + GameCanvas.stripY[si], GameCanvas.polyBuf[5] + GameCanvas.stripWorldX[si], along2 + worldZ, GameCanvas.polyBuf[7] + GameCanvas.stripY[si], GameCanvas.polyBuf[8] + GameCanvas.stripWorldX[si], along3 + worldZ, GameCanvas.polyBuf[10] + GameCanvas.stripY[si])) {
                                        if (GameCanvas.player.reversed) {
                                            // The buffer itself is reflected only after the test,
                                            // since the interpolation below reads polyBuf
                                            // directly.
                                            GameCanvas.polyBuf[3] = (short) (1024 - GameCanvas.polyBuf[3]);
                                            GameCanvas.polyBuf[6] = (short) (1024 - GameCanvas.polyBuf[6]);
                                            GameCanvas.polyBuf[9] = (short) (1024 - GameCanvas.polyBuf[9]);
                                        }
                                        if (mirrored) {
                                            // Each vertex is interpolated between strips si and si
                                            // + 1 at fraction t / 1024, plus the record's lateral
                                            // offset, negated when mirrored. stripWorldX 100 and
                                            // 200, t 256 and offset 10 give 10 + 50 + 75 = 135, or
                                            // 115 mirrored. Depth and height are interpolated the
                                            // same way from stripDepth and stripY.
                                            GameCanvas.scratchX1 = -GameCanvas.polyBuf[2] + (GameCanvas.stripWorldX[si + 1] * GameCanvas.polyBuf[3] / 1024 + GameCanvas.stripWorldX[si] * (1024 - GameCanvas.polyBuf[3]) / 1024);
                                            GameCanvas.scratchX2 = -GameCanvas.polyBuf[5] + (GameCanvas.stripWorldX[si + 1] * GameCanvas.polyBuf[6] / 1024 + GameCanvas.stripWorldX[si] * (1024 - GameCanvas.polyBuf[6]) / 1024);
                                            GameCanvas.scratchX3 = -GameCanvas.polyBuf[8] + (GameCanvas.stripWorldX[si + 1] * GameCanvas.polyBuf[9] / 1024 + GameCanvas.stripWorldX[si] * (1024 - GameCanvas.polyBuf[9]) / 1024);
                                        } else {
                                            GameCanvas.scratchX1 = GameCanvas.polyBuf[2] + (GameCanvas.stripWorldX[si + 1] * GameCanvas.polyBuf[3] / 1024 + GameCanvas.stripWorldX[si] * (1024 - GameCanvas.polyBuf[3]) / 1024);
                                            GameCanvas.scratchX2 = GameCanvas.polyBuf[5] + (GameCanvas.stripWorldX[si + 1] * GameCanvas.polyBuf[6] / 1024 + GameCanvas.stripWorldX[si] * (1024 - GameCanvas.polyBuf[6]) / 1024);
                                            GameCanvas.scratchX3 = GameCanvas.polyBuf[8] + (GameCanvas.stripWorldX[si + 1] * GameCanvas.polyBuf[9] / 1024 + GameCanvas.stripWorldX[si] * (1024 - GameCanvas.polyBuf[9]) / 1024);
                                        }
                                        GameCanvas.scratchY1 = GameCanvas.stripDepth[si + 1] * GameCanvas.polyBuf[3] / 1024 + GameCanvas.stripDepth[si] * (1024 - GameCanvas.polyBuf[3]) / 1024;
                                        GameCanvas.scratchY2 = GameCanvas.stripDepth[si + 1] * GameCanvas.polyBuf[6] / 1024 + GameCanvas.stripDepth[si] * (1024 - GameCanvas.polyBuf[6]) / 1024;
                                        GameCanvas.scratchY3 = GameCanvas.stripDepth[si + 1] * GameCanvas.polyBuf[9] / 1024 + GameCanvas.stripDepth[si] * (1024 - GameCanvas.polyBuf[9]) / 1024;
                                        GameCanvas.scratchZ1 = GameCanvas.polyBuf[4] + (GameCanvas.stripY[si + 1] * GameCanvas.polyBuf[3] / 1024 + GameCanvas.stripY[si] * (1024 - GameCanvas.polyBuf[3]) / 1024);
                                        GameCanvas.scratchZ2 = GameCanvas.polyBuf[7] + (GameCanvas.stripY[si + 1] * GameCanvas.polyBuf[6] / 1024 + GameCanvas.stripY[si] * (1024 - GameCanvas.polyBuf[6]) / 1024);
                                        GameCanvas.scratchZ3 = GameCanvas.polyBuf[10] + (GameCanvas.stripY[si + 1] * GameCanvas.polyBuf[9] / 1024 + GameCanvas.stripY[si] * (1024 - GameCanvas.polyBuf[9]) / 1024);
                                        DataReader.drawTexturedTriangle(GameCanvas.scratchX1, GameCanvas.scratchY1, GameCanvas.scratchZ1, GameCanvas.scratchX2, GameCanvas.scratchY2, GameCanvas.scratchZ2, GameCanvas.scratchX3, GameCanvas.scratchY3, GameCanvas.scratchZ3, polyColor, 0, true);
                                        // Rebuilds the second triangle from the saved corner,
                                        // reflects it again when reversed and projects it the same
                                        // way.
                                        GameCanvas.polyBuf[2] = (short) GameCanvas.scratchX4;
                                        GameCanvas.polyBuf[3] = (short) GameCanvas.scratchY4;
                                        GameCanvas.polyBuf[4] = (short) GameCanvas.scratchZ4;
                                        GameCanvas.polyBuf[5] = (short) (GameCanvas.polyBuf[2] + sizeX);
                                        GameCanvas.polyBuf[6] = GameCanvas.polyBuf[3];
                                        GameCanvas.polyBuf[7] = GameCanvas.polyBuf[4];
                                        GameCanvas.polyBuf[8] = (short) (GameCanvas.polyBuf[2] + sizeX);
                                        GameCanvas.polyBuf[9] = (short) (GameCanvas.polyBuf[3] + sizeY);
                                        GameCanvas.polyBuf[10] = (short) (GameCanvas.polyBuf[4] + sizeZ);
                                        if (GameCanvas.player.reversed) {
                                            GameCanvas.polyBuf[3] = (short) (1024 - GameCanvas.polyBuf[3]);
                                            GameCanvas.polyBuf[6] = (short) (1024 - GameCanvas.polyBuf[6]);
                                            GameCanvas.polyBuf[9] = (short) (1024 - GameCanvas.polyBuf[9]);
                                        }
                                        if (mirrored) {
                                            GameCanvas.scratchX1 = -GameCanvas.polyBuf[2] + (GameCanvas.stripWorldX[si + 1] * GameCanvas.polyBuf[3] / 1024 + GameCanvas.stripWorldX[si] * (1024 - GameCanvas.polyBuf[3]) / 1024);
                                            GameCanvas.scratchX2 = -GameCanvas.polyBuf[5] + (GameCanvas.stripWorldX[si + 1] * GameCanvas.polyBuf[6] / 1024 + GameCanvas.stripWorldX[si] * (1024 - GameCanvas.polyBuf[6]) / 1024);
                                            GameCanvas.scratchX3 = -GameCanvas.polyBuf[8] + (GameCanvas.stripWorldX[si + 1] * GameCanvas.polyBuf[9] / 1024 + GameCanvas.stripWorldX[si] * (1024 - GameCanvas.polyBuf[9]) / 1024);
                                        } else {
                                            GameCanvas.scratchX1 = GameCanvas.polyBuf[2] + (GameCanvas.stripWorldX[si + 1] * GameCanvas.polyBuf[3] / 1024 + GameCanvas.stripWorldX[si] * (1024 - GameCanvas.polyBuf[3]) / 1024);
                                            GameCanvas.scratchX2 = GameCanvas.polyBuf[5] + (GameCanvas.stripWorldX[si + 1] * GameCanvas.polyBuf[6] / 1024 + GameCanvas.stripWorldX[si] * (1024 - GameCanvas.polyBuf[6]) / 1024);
                                            GameCanvas.scratchX3 = GameCanvas.polyBuf[8] + (GameCanvas.stripWorldX[si + 1] * GameCanvas.polyBuf[9] / 1024 + GameCanvas.stripWorldX[si] * (1024 - GameCanvas.polyBuf[9]) / 1024);
                                        }
                                        GameCanvas.scratchY1 = GameCanvas.stripDepth[si + 1] * GameCanvas.polyBuf[3] / 1024 + GameCanvas.stripDepth[si] * (1024 - GameCanvas.polyBuf[3]) / 1024;
                                        GameCanvas.scratchY2 = GameCanvas.stripDepth[si + 1] * GameCanvas.polyBuf[6] / 1024 + GameCanvas.stripDepth[si] * (1024 - GameCanvas.polyBuf[6]) / 1024;
                                        GameCanvas.scratchY3 = GameCanvas.stripDepth[si + 1] * GameCanvas.polyBuf[9] / 1024 + GameCanvas.stripDepth[si] * (1024 - GameCanvas.polyBuf[9]) / 1024;
                                        GameCanvas.scratchZ1 = GameCanvas.polyBuf[4] + (GameCanvas.stripY[si + 1] * GameCanvas.polyBuf[3] / 1024 + GameCanvas.stripY[si] * (1024 - GameCanvas.polyBuf[3]) / 1024);
                                        GameCanvas.scratchZ2 = GameCanvas.polyBuf[7] + (GameCanvas.stripY[si + 1] * GameCanvas.polyBuf[6] / 1024 + GameCanvas.stripY[si] * (1024 - GameCanvas.polyBuf[6]) / 1024);
                                        GameCanvas.scratchZ3 = GameCanvas.polyBuf[10] + (GameCanvas.stripY[si + 1] * GameCanvas.polyBuf[9] / 1024 + GameCanvas.stripY[si] * (1024 - GameCanvas.polyBuf[9]) / 1024);
                                        DataReader.drawTexturedTriangle(GameCanvas.scratchX1, GameCanvas.scratchY1, GameCanvas.scratchZ1, GameCanvas.scratchX2, GameCanvas.scratchY2, GameCanvas.scratchZ2, GameCanvas.scratchX3, GameCanvas.scratchY3, GameCanvas.scratchZ3, polyColor, 0, true);
                                    }
                                } else if (GameCanvas.polyBuf[0] == 2) {
                                    // Type 2 is a single triangle whose three vertices are given
                                    // directly.
                                    int along1 = GameCanvas.player.reversed ? 1024 - GameCanvas.polyBuf[3] : (int) GameCanvas.polyBuf[3];
                                    int along2 = GameCanvas.player.reversed ? 1024 - GameCanvas.polyBuf[6] : (int) GameCanvas.polyBuf[6];
                                    int along3 = GameCanvas.player.reversed ? 1024 - GameCanvas.polyBuf[9] : (int) GameCanvas.polyBuf[9];
                                    if ((GameCanvas.polyBuf[1] & 0x400) == 0 || !DataReader.isClipped(GameCanvas.polyBuf[2] + GameCanvas.stripWorldX[si], along1 + worldZ, GameCanvas.polyBuf[4] + GameCanvas.stripY[si], GameCanvas.polyBuf[5] + GameCanvas.stripWorldX[si], along2 + worldZ, GameCanvas.polyBuf[7] + GameCanvas.stripY[si], GameCanvas.polyBuf[8] + GameCanvas.stripWorldX[si], along3 + worldZ, GameCanvas.polyBuf[10] + GameCanvas.stripY[si])) {
                                        if (GameCanvas.player.reversed) {
                                            GameCanvas.polyBuf[3] = (short) (1024 - GameCanvas.polyBuf[3]);
                                            GameCanvas.polyBuf[6] = (short) (1024 - GameCanvas.polyBuf[6]);
                                            GameCanvas.polyBuf[9] = (short) (1024 - GameCanvas.polyBuf[9]);
                                        }
                                        if (mirrored) {
                                            GameCanvas.scratchX1 = -GameCanvas.polyBuf[2] + (GameCanvas.stripWorldX[si + 1] * GameCanvas.polyBuf[3] / 1024 + GameCanvas.stripWorldX[si] * (1024 - GameCanvas.polyBuf[3]) / 1024);
                                            GameCanvas.scratchX2 = -GameCanvas.polyBuf[5] + (GameCanvas.stripWorldX[si + 1] * GameCanvas.polyBuf[6] / 1024 + GameCanvas.stripWorldX[si] * (1024 - GameCanvas.polyBuf[6]) / 1024);
                                            GameCanvas.scratchX3 = -GameCanvas.polyBuf[8] + (GameCanvas.stripWorldX[si + 1] * GameCanvas.polyBuf[9] / 1024 + GameCanvas.stripWorldX[si] * (1024 - GameCanvas.polyBuf[9]) / 1024);
                                        } else {
                                            GameCanvas.scratchX1 = GameCanvas.polyBuf[2] + (GameCanvas.stripWorldX[si + 1] * GameCanvas.polyBuf[3] / 1024 + GameCanvas.stripWorldX[si] * (1024 - GameCanvas.polyBuf[3]) / 1024);
                                            GameCanvas.scratchX2 = GameCanvas.polyBuf[5] + (GameCanvas.stripWorldX[si + 1] * GameCanvas.polyBuf[6] / 1024 + GameCanvas.stripWorldX[si] * (1024 - GameCanvas.polyBuf[6]) / 1024);
                                            GameCanvas.scratchX3 = GameCanvas.polyBuf[8] + (GameCanvas.stripWorldX[si + 1] * GameCanvas.polyBuf[9] / 1024 + GameCanvas.stripWorldX[si] * (1024 - GameCanvas.polyBuf[9]) / 1024);
                                        }
                                        GameCanvas.scratchY1 = GameCanvas.stripDepth[si + 1] * GameCanvas.polyBuf[3] / 1024 + GameCanvas.stripDepth[si] * (1024 - GameCanvas.polyBuf[3]) / 1024;
                                        GameCanvas.scratchY2 = GameCanvas.stripDepth[si + 1] * GameCanvas.polyBuf[6] / 1024 + GameCanvas.stripDepth[si] * (1024 - GameCanvas.polyBuf[6]) / 1024;
                                        GameCanvas.scratchY3 = GameCanvas.stripDepth[si + 1] * GameCanvas.polyBuf[9] / 1024 + GameCanvas.stripDepth[si] * (1024 - GameCanvas.polyBuf[9]) / 1024;
                                        GameCanvas.scratchZ1 = GameCanvas.polyBuf[4] + (GameCanvas.stripY[si + 1] * GameCanvas.polyBuf[3] / 1024 + GameCanvas.stripY[si] * (1024 - GameCanvas.polyBuf[3]) / 1024);
                                        GameCanvas.scratchZ2 = GameCanvas.polyBuf[7] + (GameCanvas.stripY[si + 1] * GameCanvas.polyBuf[6] / 1024 + GameCanvas.stripY[si] * (1024 - GameCanvas.polyBuf[6]) / 1024);
                                        GameCanvas.scratchZ3 = GameCanvas.polyBuf[10] + (GameCanvas.stripY[si + 1] * GameCanvas.polyBuf[9] / 1024 + GameCanvas.stripY[si] * (1024 - GameCanvas.polyBuf[9]) / 1024);
                                        DataReader.drawTexturedTriangle(GameCanvas.scratchX1, GameCanvas.scratchY1, GameCanvas.scratchZ1, GameCanvas.scratchX2, GameCanvas.scratchY2, GameCanvas.scratchZ2, GameCanvas.scratchX3, GameCanvas.scratchY3, GameCanvas.scratchZ3, polyColor, 0, true);
                                    }
                                } else if (GameCanvas.polyBuf[0] == 3) {
                                    // Type 3 has two points. The second point is passed twice,
                                    // both to isClipped and as the triangle's third vertex, and 4
                                    // is passed where the other types pass 0.
                                    int along1 = GameCanvas.player.reversed ? 1024 - GameCanvas.polyBuf[3] : (int) GameCanvas.polyBuf[3];
                                    int along2 = GameCanvas.player.reversed ? 1024 - GameCanvas.polyBuf[6] : (int) GameCanvas.polyBuf[6];
                                    if ((GameCanvas.polyBuf[1] & 0x400) == 0 || !DataReader.isClipped(GameCanvas.polyBuf[2] + GameCanvas.stripWorldX[si], worldZ + along1, GameCanvas.polyBuf[4] + GameCanvas.stripY[si], GameCanvas.polyBuf[5] + GameCanvas.stripWorldX[si], worldZ + along2, GameCanvas.polyBuf[7] + GameCanvas.stripY[si], GameCanvas.polyBuf[5] + GameCanvas.stripWorldX[si], worldZ + along2, GameCanvas.polyBuf[7] + GameCanvas.stripY[si])) {
                                        if (GameCanvas.player.reversed) {
                                            GameCanvas.polyBuf[3] = (short) (1024 - GameCanvas.polyBuf[3]);
                                            GameCanvas.polyBuf[6] = (short) (1024 - GameCanvas.polyBuf[6]);
                                        }
                                        if (mirrored) {
                                            GameCanvas.scratchX1 = -GameCanvas.polyBuf[2] + (GameCanvas.stripWorldX[si + 1] * GameCanvas.polyBuf[3] / 1024 + GameCanvas.stripWorldX[si] * (1024 - GameCanvas.polyBuf[3]) / 1024);
                                            GameCanvas.scratchX2 = -GameCanvas.polyBuf[5] + (GameCanvas.stripWorldX[si + 1] * GameCanvas.polyBuf[6] / 1024 + GameCanvas.stripWorldX[si] * (1024 - GameCanvas.polyBuf[6]) / 1024);
                                        } else {
                                            GameCanvas.scratchX1 = GameCanvas.polyBuf[2] + (GameCanvas.stripWorldX[si + 1] * GameCanvas.polyBuf[3] / 1024 + GameCanvas.stripWorldX[si] * (1024 - GameCanvas.polyBuf[3]) / 1024);
                                            GameCanvas.scratchX2 = GameCanvas.polyBuf[5] + (GameCanvas.stripWorldX[si + 1] * GameCanvas.polyBuf[6] / 1024 + GameCanvas.stripWorldX[si] * (1024 - GameCanvas.polyBuf[6]) / 1024);
                                        }
                                        GameCanvas.scratchY1 = GameCanvas.stripDepth[si + 1] * GameCanvas.polyBuf[3] / 1024 + GameCanvas.stripDepth[si] * (1024 - GameCanvas.polyBuf[3]) / 1024;
                                        GameCanvas.scratchY2 = GameCanvas.stripDepth[si + 1] * GameCanvas.polyBuf[6] / 1024 + GameCanvas.stripDepth[si] * (1024 - GameCanvas.polyBuf[6]) / 1024;
                                        GameCanvas.scratchZ1 = GameCanvas.polyBuf[4] + (GameCanvas.stripY[si + 1] * GameCanvas.polyBuf[3] / 1024 + GameCanvas.stripY[si] * (1024 - GameCanvas.polyBuf[3]) / 1024);
                                        GameCanvas.scratchZ2 = GameCanvas.polyBuf[7] + (GameCanvas.stripY[si + 1] * GameCanvas.polyBuf[6] / 1024 + GameCanvas.stripY[si] * (1024 - GameCanvas.polyBuf[6]) / 1024);
                                        DataReader.drawTexturedTriangle(GameCanvas.scratchX1, GameCanvas.scratchY1, GameCanvas.scratchZ1, GameCanvas.scratchX2, GameCanvas.scratchY2, GameCanvas.scratchZ2, GameCanvas.scratchX2, GameCanvas.scratchY2, GameCanvas.scratchZ2, polyColor, 4, true);
                                    }
                                }
                                nextPoly = GameCanvas.polyIndex + 1;
                            }
                        }
                        // Box sprites are skipped at index 0 and at the last index. The front face
                        // spans halfWidth + sparkOffset to that plus spriteW, moved to the
                        // opposite side when mirrored: halfWidth 500, sparkOffset 0 and width 100
                        // give 500 to 600, or -600 to -500.
                        if (si != 0 && (modelId & 0xF000) == 0x2000) {
                            if (si >= numSegments - 1) {
                                continue;
                            }
                            boolean mirrored = (modelId & 0x800) != 0;
                            GameCanvas.scratchZ4 = modelId & 0x7FF;
                            GameCanvas.scratchZ1 = GameCanvas.halfWidth + GameCanvas.sparkOffset;
                            short spriteWidth = GameCanvas.spriteW[GameCanvas.scratchZ4];
                            if (mirrored) {
                                GameCanvas.scratchZ1 = -GameCanvas.scratchZ1 - spriteWidth;
                            }
                            GameCanvas.scratchZ2 = GameCanvas.scratchZ1 + spriteWidth;
                            // Screen points are world values times objScale shifted by 12, around
                            // column 64 and row horizonY; scratchY3 and scratchY4 project the top
                            // and base at the next strip's scale.
                            GameCanvas.scratchX1 = 64 + ((GameCanvas.objWorldX + GameCanvas.scratchZ1) * GameCanvas.objScale >> 12);
                            GameCanvas.scratchX2 = 64 + ((GameCanvas.objWorldX + GameCanvas.scratchZ2) * GameCanvas.objScale >> 12);
                            GameCanvas.scratchY1 = GameCanvas.horizonY - ((GameCanvas.objY + GameCanvas.spriteH[GameCanvas.scratchZ4]) * GameCanvas.objScale >> 12);
                            GameCanvas.scratchY2 = GameCanvas.horizonY - (GameCanvas.objY * GameCanvas.objScale >> 12);
                            GameCanvas.spriteScale = GameCanvas.stripScale[si + 1];
                            GameCanvas.nextStripY = GameCanvas.stripY[si + 1];
                            GameCanvas.scratchY3 = GameCanvas.horizonY - ((GameCanvas.nextStripY + GameCanvas.spriteH[GameCanvas.scratchZ4]) * GameCanvas.spriteScale >> 12);
                            GameCanvas.scratchY4 = GameCanvas.horizonY - (GameCanvas.nextStripY * GameCanvas.spriteScale >> 12);
                            // The front colour is darkened toward black by fogLevelT, then blended
                            // toward colorBase when fog is non-zero.
                            int v4 = DataReader.blendColor(GameCanvas.spriteColors[GameCanvas.scratchZ4], 0, GameCanvas.fogLevelT);
                            if (fog != 0) {
                                v4 = DataReader.blendColor(GameCanvas.colorBase, v4, fog);
                            }
                            GameCanvas.graphics.setColor(v4);
                            Painter.fillRectangle(GameCanvas.scratchX1, GameCanvas.scratchY1, GameCanvas.scratchX2 - GameCanvas.scratchX1, GameCanvas.scratchY2 - GameCanvas.scratchY1);
                            GameCanvas.scratchX3 = 64 + ((GameCanvas.stripWorldX[si + 1] + GameCanvas.scratchZ2) * GameCanvas.spriteScale >> 12);
                            GameCanvas.scratchX4 = 64 + ((GameCanvas.stripWorldX[si + 1] + GameCanvas.scratchZ1) * GameCanvas.spriteScale >> 12);
                            int v5;
                            // If the far right edge projects right of the near one, the right side
                            // face shows, lightened toward white by fogLevelV; otherwise the left
                            // face shows, darkened by fogLevelU. Either way DataReader.drawFlare
                            // is called, and a line in a white-and-sprite mix by fogLevelW marks
                            // the face's far edge.
                            if (GameCanvas.scratchX3 > GameCanvas.scratchX2) {
                                v5 = DataReader.blendColor(GameCanvas.spriteColors[GameCanvas.scratchZ4], 0xFFFFFF, GameCanvas.fogLevelV);
                                if (fog != 0) {
                                    v5 = DataReader.blendColor(GameCanvas.colorBase, v5, fog);
                                }
                                GameCanvas.graphics.setColor(v5);
                                GameCanvas.graphics.fillTriangle(GameCanvas.scratchX2, GameCanvas.scratchY1, GameCanvas.scratchX3, GameCanvas.scratchY3, GameCanvas.scratchX2, GameCanvas.scratchY2);
                                GameCanvas.graphics.fillTriangle(GameCanvas.scratchX3, GameCanvas.scratchY3, GameCanvas.scratchX2, GameCanvas.scratchY2, GameCanvas.scratchX3, GameCanvas.scratchY4);
                                DataReader.drawFlare(GameCanvas.spriteScale, GameCanvas.scratchX3, GameCanvas.scratchY1 + GameCanvas.scratchY2 >> 1, true);
                                v5 = DataReader.blendColor(0xFFFFFF, GameCanvas.spriteColors[GameCanvas.scratchZ4], GameCanvas.fogLevelW);
                                if (fog != 0) {
                                    v5 = DataReader.blendColor(GameCanvas.colorBase, v5, fog);
                                }
                                GameCanvas.graphics.setColor(v5);
                                GameCanvas.graphics.drawLine(GameCanvas.scratchX3, GameCanvas.scratchY3, GameCanvas.scratchX3, GameCanvas.scratchY4);
                            } else {
                                v5 = DataReader.blendColor(GameCanvas.spriteColors[GameCanvas.scratchZ4], 0, GameCanvas.fogLevelU);
                                if (fog != 0) {
                                    v5 = DataReader.blendColor(GameCanvas.colorBase, v5, fog);
                                }
                                GameCanvas.graphics.setColor(v5);
                                GameCanvas.graphics.fillTriangle(GameCanvas.scratchX4, GameCanvas.scratchY3, GameCanvas.scratchX1, GameCanvas.scratchY1, GameCanvas.scratchX4, GameCanvas.scratchY4);
                                GameCanvas.graphics.fillTriangle(GameCanvas.scratchX1, GameCanvas.scratchY1, GameCanvas.scratchX4, GameCanvas.scratchY4, GameCanvas.scratchX1, GameCanvas.scratchY2);
                                DataReader.drawFlare(GameCanvas.spriteScale, GameCanvas.scratchX1, GameCanvas.scratchY1 + GameCanvas.scratchY2 >> 1, false);
                                v5 = DataReader.blendColor(0xFFFFFF, GameCanvas.spriteColors[GameCanvas.scratchZ4], GameCanvas.fogLevelW);
                                if (fog != 0) {
                                    v5 = DataReader.blendColor(GameCanvas.colorBase, v5, fog);
                                }
                                GameCanvas.graphics.setColor(v5);
                                GameCanvas.graphics.drawLine(GameCanvas.scratchX4, GameCanvas.scratchY3, GameCanvas.scratchX4, GameCanvas.scratchY4);
                            }
                            // Outlines the front face's two vertical edges in the last colour set,
                            // that fogLevelW mix.
                            GameCanvas.graphics.drawLine(GameCanvas.scratchX1, GameCanvas.scratchY1, GameCanvas.scratchX1, GameCanvas.scratchY2);
                            GameCanvas.graphics.drawLine(GameCanvas.scratchX2, GameCanvas.scratchY1, GameCanvas.scratchX2, GameCanvas.scratchY2);
                        }
                        // Sprite props are drawn only beyond depth 256. propOffsetX gives the
                        // lateral offset, negated when mirrored, and propTypes maps the model to
                        // the sprite type used for propHeights and for sprite 19 + type.
                        if (GameCanvas.objDepth > 256 && (modelId & 0xF000) == 0x1000) {
                            boolean mirrored = (modelId & 0x800) != 0;
                            GameCanvas.scratchX4 = modelId & 0x7FF;
                            GameCanvas.scratchX1 = GameCanvas.propOffsetX[GameCanvas.scratchX4];
                            if (mirrored) {
                                GameCanvas.scratchX1 = -GameCanvas.scratchX1;
                            }
                            GameCanvas.scratchX4 = GameCanvas.propTypes[GameCanvas.scratchX4] & 0xFF;
                            GameCanvas.scratchX1 += GameCanvas.objWorldX;
                            GameCanvas.scratchZ1 = GameCanvas.propHeights[GameCanvas.scratchX4] + GameCanvas.objY;
                            // Same scale formula as the marker in drawTrackStrips, capped at 4096.
                            GameCanvas.spriteScale = Math.min(4096, (520 + GameCanvas.speedFactor << 12) / GameCanvas.objDepth);
                            GameCanvas.scratchX1 = 64 + (GameCanvas.scratchX1 * GameCanvas.objScale >> 12);
                            GameCanvas.scratchY1 = GameCanvas.horizonY - (GameCanvas.scratchZ1 * GameCanvas.objScale >> 12);
                            // In targetMode 2, a prop up to cameraSlotParams[cameraSlot][3]
                            // positions past the player records its screen point; since segments
                            // run from the highest index down, the lowest-index match is recorded
                            // last.
                            if (GameCanvas.targetMode == 2 && trackPos <= GameCanvas.player.position + GameCanvas.cameraSlotParams[GameCanvas.player.cameraSlot][3]) {
                                GameCanvas.targetX = GameCanvas.scratchX1;
                                GameCanvas.targetY = GameCanvas.scratchY1;
                            }
                            Painter.drawSpriteAt(19 + GameCanvas.scratchX4, GameCanvas.spriteScale, GameCanvas.scratchX1, GameCanvas.scratchY1, 0);
                        }
                    }
                }
            } else {
                // Positions outside the track, and every position in race mode, take this branch.
                byte laneTotal = GameCanvas.laneCount[GameCanvas.viewIndex];
                // Unless stageType is 4 and the current track matches the stage track, the strip
                // at trackLength + 8 sets bit 0x800 of statusFlags. The strip at -2 clears it,
                // -2049 being its complement, and calls initStatistics when Track2.isTutorialStage
                // returns true.
                if (GameCanvas.stageType != 4 || GameCanvas.trackIds[GameCanvas.player.trackIndex] != GameCanvas.stageTrackIds[GameCanvas.stageTrackIndex]) {
                    if (GameCanvas.stripType[si] == GameCanvas.trackLength[GameCanvas.player.trackIndex] + 8) {
                        GameCanvas.statusFlags |= 0x800;
                    } else if (GameCanvas.stripType[si] == -2) {
                        GameCanvas.statusFlags &= -2049;
                        if (Track2.isTutorialStage()) {
                            GameCanvas.initStatistics();
                        }
                    }
                }
                // Positions beyond either end take side decoration from stripFlagsB. Under the
                // steering ranges outside race mode, or when flipped in race mode with flag false,
                // they are mirrored across the lane count: trackLength 40, laneTotal 6 and
                // stripType 42 give 44, and stripType -3 gives -4. Only positive indices inside
                // the table whose entry has top nibble 2 are drawn.
                int sidePos = GameCanvas.stripType[si];
                if (GameCanvas.stripType[si] < 0 || GameCanvas.stripType[si] >= GameCanvas.trackLength[GameCanvas.player.trackIndex]) {
                    if ((GameCanvas.steer > 256 && GameCanvas.steer < 1280 || GameCanvas.steer < -768 && GameCanvas.steer > -1792) && GameCanvas.raceMode < 0 || GameCanvas.flipped && GameCanvas.raceMode >= 0 && !GameCanvas.flag) {
                        if (GameCanvas.stripType[si] >= GameCanvas.trackLength[GameCanvas.player.trackIndex]) {
                            sidePos = GameCanvas.trackLength[GameCanvas.player.trackIndex] + (laneTotal - (sidePos - GameCanvas.trackLength[GameCanvas.player.trackIndex]));
                        } else if (GameCanvas.stripType[si] < 0) {
                            sidePos = -laneTotal - sidePos - 1;
                        }
                    }
                    short decor;
                    if (sidePos > 0 && sidePos < GameCanvas.stripFlagsB[GameCanvas.viewIndex].length && ((decor = GameCanvas.stripFlagsB[GameCanvas.viewIndex][sidePos]) & 0xF000) == 0x2000) {
                        GameCanvas.objWorldX = GameCanvas.stripWorldX[si];
                        GameCanvas.objDepth = GameCanvas.stripDepth[si];
                        GameCanvas.objY = GameCanvas.stripY[si];
                        GameCanvas.objScale = GameCanvas.stripScale[si];
                        int decorFog = 0;
                        if (GameCanvas.objDepth > GameCanvas.depthNear) {
                            decorFog = (GameCanvas.objDepth - GameCanvas.depthNear << 8) / (GameCanvas.depthFar - GameCanvas.depthNear);
                        }
                        DataReader.drawDecor(decor, si, GameCanvas.objWorldX, GameCanvas.objY, GameCanvas.objScale, decorFog);
                    }
                }
            }
            // Cars listed in segmentObjects are drawn for indices up to 12, after the segment's
            // scenery, so they cover it.
            if (si <= 12) {
                Car[] group2 = GameCanvas.segmentObjects[si];
                short count = GameCanvas.segmentCounts[si];
                for (int k = 0; k < count; ++k) {
                    Painter.drawCarSprite(group2[k]);
                }
            }
        }
        GameCanvas.resetClip();
        // The clip is reset either way; DataReader.finishFrame runs only while crashTimer is
        // positive.
        if (GameCanvas.player.crashTimer <= 0) {
            return;
        }
        DataReader.finishFrame();
    }

    /**
     * Project a 3D point to screen coordinates
     * @param out  receives screen x, top y, size and base y
     */
    static boolean projectPoint(int[] out, int segment, int x,
                                int z, int height, boolean direct) {
        // Returns false and leaves out untouched when the depth is zero or negative; otherwise
        // fills out[0] to out[3] and returns true, so out needs four slots. Unless direct, a
        // lateral x beyond 2048 moves the depth reference to a farther segment. Segment 1 and x
        // 3500 give base 2 and extraZ 3500 - 3 * 1024 = 428; segment 4 and x 5000 are capped at
        // base 5, with extraZ 1928.
        int baseSegment;
        int extraZ;
        if (!direct && Math.abs(x) > 2048) {
            baseSegment = segment + Math.abs(x) / 1024 - 2;
            if (baseSegment > 5) {
                baseSegment = 5;
            }
            extraZ = Math.abs(x) - (baseSegment - segment + 2) * 1024;
        } else {
            baseSegment = segment;
            extraZ = 0;
        }
        // Depth is the base strip's depth plus z and extraZ scaled by its scaleStep in 12-bit
        // fixed point.
        int depth = (GameCanvas.scaleStep[baseSegment] * z >> 12) + GameCanvas.stripDepth[baseSegment]
                + (GameCanvas.scaleStep[baseSegment] * extraZ >> 12);
        if (depth <= 0) {
            return false;
        }
        int screenX;
        int screenTop;
        int size;
        int screenY;
        // Past the track end outside race mode, the point is rotated into camera space instead of
        // using the strip projection; its lane offset is the segment's distance from the track end
        // times 1024, less cameraOffset.
        if (!direct && GameCanvas.player.position >= GameCanvas.trackLength[GameCanvas.player.trackIndex]
                && GameCanvas.raceMode < 0) {
            int firstStrip = GameCanvas.raceMode >= 0 ? 1 : 0;
            int lane = segment + GameCanvas.stripType[firstStrip] - GameCanvas.trackLength[GameCanvas.player.trackIndex];
            int offset = -GameCanvas.cameraOffset + lane * 1024;
            int cos = 0;
            int sin = 0;
            int angle = GameCanvas.angleBase;
            // getDirectionIndex picks the rotation: angleBase shifted by -512, +512 or +1024 table
            // steps, or the stored angleX and angleY for index 1; any other index leaves both
            // components at 0.
            switch (GameCanvas.getDirectionIndex()) {
            case 0:
                cos = DataReader.sinTable[512 - (angle - 512) & 0x7FF];
                sin = DataReader.sinTable[angle - 512 & 0x7FF];
                break;
            case 1:
                cos = GameCanvas.angleX;
                sin = GameCanvas.angleY;
                break;
            case 2:
                cos = DataReader.sinTable[512 - (angle + 512) & 0x7FF];
                sin = DataReader.sinTable[angle + 512 & 0x7FF];
                break;
            case 3:
                cos = DataReader.sinTable[512 - (angle + 1024) & 0x7FF];
                sin = DataReader.sinTable[angle + 1024 & 0x7FF];
                break;
            default:
                break;
            }

            int along = z + offset;
            // Rotates (x, along) by the 12-bit components and takes the result relative to camX
            // and camY; a zero dz becomes 1 so the divide below never divides by zero.
            int rotatedX = along * cos + x * sin >> 12;
            int rotatedZ = along * sin - x * cos >> 12;
            int dx = rotatedX - GameCanvas.camX;
            int dz = rotatedZ - GameCanvas.camY;
            int dy = height - GameCanvas.horizonShift;
            if (dz == 0) {
                dz = 1;
            }
            // Perspective divide about column 64 and row horizonY; in this mode the top and base
            // rows are the same.
            screenX = 64 + dx * GameCanvas.focal / dz;
            screenTop = GameCanvas.horizonY - dy * GameCanvas.focal / dz;
            size = 2129920 / depth;
            screenY = screenTop;
        } else {
            // World x and y follow the strip's slope over z, and the top row adds height to y, so
            // height 0 makes top and base the same row. In both modes size is 2129920 divided by
            // depth.
            int worldX = (GameCanvas.scaleFactorX[segment] * z >> 12) + x + GameCanvas.stripWorldX[segment];
            int worldY = (GameCanvas.scaleFactorY[segment] * z >> 12) + GameCanvas.stripY[segment];
            screenX = 64 + worldX * GameCanvas.focal / depth;
            screenY = GameCanvas.horizonY - worldY * GameCanvas.focal / depth;
            screenTop = height == 0 ? screenY : GameCanvas.horizonY - (worldY + height) * GameCanvas.focal / depth;
            size = 2129920 / depth;
        }
        out[0] = screenX;
        out[1] = screenTop;
        out[2] = size;
        out[3] = screenY;
        return true;
    }
}
