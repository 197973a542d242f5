/*
 * Turns one track cell into triangle records passed to queueEvent, using the player's state and a
 * set of static lookup tables. drawTile first decides which layers the cell needs and keeps them
 * as bits in a mask. A tile whose two top bits of the low byte are set also gets a box made of six
 * triangles, plus an optional accent ramp. A loop then takes one layer per pass. Codes in the
 * 0x2000 range become a box sized from itemXs and itemYs, and codes in the 0x3000 range are built
 * from 11-short records in frameData2.
 */
import javax.microedition.lcdui.Canvas;

public final class Game extends Canvas implements Runnable {
    static final int[] stageIds = {25, 26, 27, 28, 29};
    static int screenState;
    /**
     * Half of the cell's width: walls sit at centerX ± halfSpan and items start at halfSpan +
     * bobOffset + centerX.
     */
    static int halfSpan;
    /**
     * Number of cells in each segment, read through player.segment to mirror the hover column.
     */
    static byte[] trackLengths;
    static int direction;
    static short[][] cellIndex;
    static short[][] frameTable;
    static int currentLevel2;
    static int hoverCol;
    static int worldIndex;
    static int levelIndex;
    static int curKind;
    static byte[] symbolTable;
    static short[][] frameData2;
    static byte[] spriteFlags;
    static byte[] stripeA;
    static byte[][] byteGridG;
    static byte[] stripeB;
    static int bobOffset;
    static int[] intTableAE;
    static short[] itemXs;
    static short[] itemYs;
    static int colorHeaderA;
    static int colorHeaderB;
    static int colorHeaderC;
    static int colorHeaderD;
    static int accentColor;
    static int slopeScale;
    static int depthNum;
    static int depthDen;
    static Car player;
    static int defaultFlags;
    static int altFlags;

    /**
     * tile is the cell's layout code, or -1 for no layout layers, and baseX is always drawn first
     * as a tile code. flipped picks the axis order sent to queueEvent: (x, z, y) when true and (z,
     * x, y) when false. mirrorSprite toggles the 0x800 flip bit of every drawn code.
     */
    private static void drawTile(int baseX, int tile, int cell, boolean flipped, int shade, int centerX, int baseY,
            int depthY, int angle, boolean inverted, boolean mirrorSprite) {
        int flag2 = 1;
        int spriteIdx = 0;
        boolean isTerrain = curKind == 6 || curKind == 0 || curKind == 5 || curKind == 3 || curKind == 8;
        int origTile = tile;

        // When v is true, depth inside the cell runs backwards: offsets become 1024 minus the
        // value, and the slope moves to the other end of the box.
        boolean v = player.mirrored && direction >= 0 && inverted;

        // Each record holds 11 shorts; field 0 is the record type.
        short[] eventData = new short[11];
        // The minus binds before the &, so the index is (512 - angle) wrapped to 0..2047. Every
        // later use shifts right by 12, which treats sinVal as fixed point where 4096 is one.
        short sinVal = MathUtil.sinTable[512 - angle & 0x7FF];
        // A cell is 1024 depth units long. For example, baseY 0 and cell 3 give z0 = 3072 and z1 =
        // 4096.
        int z0 = baseY + cell * 1024;
        int z1 = z0 + 1024;
        // passes counts the bits set in flag2, and the loop below clears one bit per pass in the
        // order 1, 2, 4, 8.
        int passes = 1;

        if (tile != -1) {
            // The hover check uses the mirrored index when the player is mirrored. With
            // trackLengths[segment] = 10 and hoverCol = 2, the marked cell is 7 instead of 2. Code
            // 12288 and screen states 76 and 77 never get this layer.
            if (screenState != 76 && screenState != 77 && isTerrain && tile != 12288 && currentLevel2 == player.segment && cell == (player.mirrored ? trackLengths[player.segment] - 1 - hoverCol : hoverCol)) {
                flag2 |= 2;
                passes++;
            }

            if ((tile & 192) == 64) {
                spriteIdx = tile & 15;
                // A value of -1 is tested first because it has every bit set and would otherwise
                // switch on both side layers.
                if (spriteFlags[spriteIdx] != -1) {
                    // Mirroring swaps which flag bit feeds layer 4 and which feeds layer 8.
                    if ((spriteFlags[spriteIdx] & (player.mirrored ? 2 : 1)) != 0) {
                        flag2 |= 4;
                        passes++;
                    }
                    if ((spriteFlags[spriteIdx] & (player.mirrored ? 1 : 2)) != 0) {
                        flag2 |= 8;
                        passes++;
                    }
                }
            }

            if ((tile & 192) == 192) {
                int shadeAdj = shade;
                int xLeft = -halfSpan + centerX;
                int xRight = halfSpan + centerX;
                // This is the rise over a full 1024-unit cell, sinVal * 1024 / 4096. For example,
                // sinVal 2048 gives 512.
                int slopeOffset = (sinVal << 10) >> 12;
                int leftBotY = depthY + depthDen + (v ? slopeOffset : 0);
                int leftTopY = depthY + (v ? slopeOffset : 0);
                int rightBotY = depthY + depthDen + (v ? 0 : slopeOffset);
                int rightTopY = depthY + (v ? 0 : slopeOffset);
                // v swaps which depth edge is the front, so the sloped y values stay on the same
                // physical end.
                int frontZ = v ? z0 + 1024 : z0;
                int backZ = v ? frontZ - 1024 : frontZ + 1024;
                int color1, color2;
                // Mirroring shifts the parity by one. Cell 4 uses colours A/B when unmirrored and
                // C/D when mirrored.
                if (player.mirrored ? (cell + 1 & 1) == 0 : (cell & 1) == 0) {
                    color1 = colorHeaderA;
                    color2 = colorHeaderB;
                } else {
                    color1 = colorHeaderC;
                    color2 = colorHeaderD;
                }
                // The box is six triangles: two at xLeft and two at xRight in color1, and two
                // spanning xLeft..xRight along the bottom edge in color2.
                queueEvent(xLeft, frontZ, leftTopY, xLeft, frontZ, leftBotY, xLeft, backZ, rightBotY, color1, shadeAdj);
                queueEvent(xLeft, frontZ, leftTopY, xLeft, backZ, rightBotY, xLeft, backZ, rightTopY, color1, shadeAdj);
                queueEvent(xLeft, frontZ, leftBotY, xRight, frontZ, leftBotY, xLeft, backZ, rightBotY, color2, shadeAdj);
                queueEvent(xLeft, backZ, rightBotY, xRight, frontZ, leftBotY, xRight, backZ, rightBotY, color2, shadeAdj);
                queueEvent(xRight, frontZ, leftTopY, xRight, backZ, rightTopY, xRight, backZ, rightBotY, color1, shadeAdj);
                queueEvent(xRight, frontZ, leftTopY, xRight, backZ, rightBotY, xRight, frontZ, leftBotY, color1, shadeAdj);
                // The accent applies to low byte 208 when unmirrored, or to bit 32 when mirrored.
                if ((tile & 255) == 208 && !player.mirrored || player.mirrored && (tile & 32) != 0) {
                    // sw widens the accent on each side by slopeScale/1024 of the box width.
                    int sw = (xRight - xLeft) * slopeScale >> 10;
                    int xl = xLeft;
                    int edgeY = v ? rightBotY : leftBotY;
                    // With no slope, edgeY = depthY + depthDen, so yOff = depthY + depthDen +
                    // depthNum.
                    int yOff = edgeY - (depthY - edgeY) * depthNum / depthDen;
                    int zOff = v ? backZ : frontZ;
                    queueEvent(xl - sw, zOff, yOff, xl, zOff, depthY, xl - sw, zOff, depthY, accentColor, shadeAdj);
                    queueEvent(xl - sw, zOff, yOff, xl, zOff, yOff, xl, zOff, depthY, accentColor, shadeAdj);
                    queueEvent(xl, zOff, yOff, xRight, zOff, yOff, xRight, zOff, edgeY, accentColor, shadeAdj);
                    queueEvent(xl, zOff, yOff, xRight, zOff, edgeY, xl, zOff, edgeY, accentColor, shadeAdj);
                    queueEvent(xRight, zOff, yOff, xRight + sw, zOff, depthY, xRight, zOff, depthY, accentColor, shadeAdj);
                    queueEvent(xRight, zOff, yOff, xRight + sw, zOff, yOff, xRight + sw, zOff, depthY, accentColor, shadeAdj);
                }
            }
        }

        // Each pass draws one layer. Pass 0 always takes bit 1, so with tile == -1 only baseX is
        // drawn.
        for (int pass = 0; pass < passes; pass++) {
            int drawTile;

            if ((flag2 & 1) != 0) {
                drawTile = baseX;
                // Clearing the bit makes the next pass fall through to the next layer.
                flag2 &= -2;
            } else if ((flag2 & 2) != 0) {
                // For curKind 5, altFlags is used while player.difficulty is below the last index
                // of the selected frameTable row. Otherwise defaultFlags is used.
                if (curKind == 5 && player.difficulty < frameTable[cellIndex[worldIndex][levelIndex]].length - 1) {
                    drawTile = 12288 | altFlags;
                } else {
                    drawTile = 12288 | defaultFlags;
                }
                flag2 &= -3;
            } else {
                // This skips a pass once no side bit is left.
                if ((flag2 & 4) == 0 && (flag2 & 8) == 0) {
                    continue;
                }
                byte[] table;
                int tableIdx;
                // Bit 16 of the tile selects stripeA and bit 32 selects stripeB, both indexed by
                // sprite number. Otherwise the sprite's byteGridG row is indexed by cell parity,
                // shifted by one when mirrored.
                if ((origTile & 16) != 0) {
                    table = stripeA;
                    tableIdx = spriteIdx;
                } else if ((origTile & 32) != 0) {
                    table = stripeB;
                    tableIdx = spriteIdx;
                } else {
                    table = byteGridG[spriteIdx];
                    tableIdx = (player.mirrored ? cell + 1 : cell) & 1;
                }
                drawTile = 0x3000 | table[tableIdx];
                // Layer 4 sets the flip bit 0x800 and layer 8 leaves it clear, so the two sides
                // are mirror images of the same code.
                if ((flag2 & 4) != 0) {
                    drawTile |= 0x800;
                    flag2 &= -5;
                } else if ((flag2 & 8) != 0) {
                    flag2 &= -9;
                }
            }

            if (drawTile != 0) {
                // The top nibble selects the geometry kind, bit 0x800 is the flip, and the low 11
                // bits index itemXs, itemYs and intTableAE.
                if ((drawTile & 61440) == 8192) {
                    boolean flip = (drawTile & 2048) != 0;
                    flip ^= mirrorSprite;
                    drawTile &= 2047;

                    int x1 = halfSpan + bobOffset + centerX;
                    short itemWidth = itemXs[drawTile];
                    // The item is mirrored about centerX when exactly one of flip and !flipped
                    // holds. With centerX = 0, x1 = 100 and width 30, the span 100..130 becomes
                    // -130..-100.
                    if (flip ^ !flipped) {
                        x1 = 2 * centerX - x1 - itemWidth;
                    }
                    int x2 = x1 + itemWidth;

                    // Only the far edge at z1 is raised by the slope, as yBase and yHighSloped.
                    // The near edge at z0 stays at depthY.
                    int slopeComp = sinVal << 10 >> 12;
                    int yHigh = depthY + itemYs[drawTile];
                    int yLow = depthY;
                    int yHighSloped = depthY + itemYs[drawTile] + slopeComp;
                    int yBase = depthY + slopeComp;
                    int color = intTableAE[drawTile];
                    // Bit 8 and 1024 are set on every item face. 0x40 marks front and back faces,
                    // and 0x10 and 0x20 mark the two sides.
                    int renderFlags2 = shade | 8;

                    // The flip branches change which side is emitted first and the vertex order of
                    // the side faces.
                    if (flipped) {
                        queueEvent(x2, z1, yHigh, x2, z1, yLow, x1, z1, yHigh, color, renderFlags2 | 0x40 | 1024);
                        queueEvent(x2, z1, yLow, x1, z1, yLow, x1, z1, yHigh, color, renderFlags2 | 0x40 | 1024);
                        if (flip) {
                            queueEvent(x2, z0, yHigh, x2, z0, yLow, x2, z1, yBase, color, renderFlags2 | 0x20 | 1024);
                            queueEvent(x2, z1, yBase, x2, z1, yHighSloped, x2, z0, yHigh, color, renderFlags2 | 0x20 | 1024);
                            queueEvent(x1, z0, yHigh, x1, z1, yBase, x1, z0, yLow, color, renderFlags2 | 0x10 | 1024);
                            queueEvent(x1, z1, yBase, x1, z0, yHigh, x1, z1, yHighSloped, color, renderFlags2 | 0x10 | 1024);
                        } else {
                            queueEvent(x1, z0, yHigh, x1, z1, yBase, x1, z0, yLow, color, renderFlags2 | 0x10 | 1024);
                            queueEvent(x1, z0, yHigh, x1, z1, yHighSloped, x1, z1, yBase, color, renderFlags2 | 0x10 | 1024);
                            queueEvent(x2, z0, yHigh, x2, z0, yLow, x2, z1, yBase, color, renderFlags2 | 0x20 | 1024);
                            queueEvent(x2, z1, yBase, x2, z1, yHighSloped, x2, z0, yHigh, color, renderFlags2 | 0x20 | 1024);
                        }
                        queueEvent(x1, z0, yHigh, x2, z0, yLow, x2, z0, yHigh, color, renderFlags2 | 0x40 | 1024);
                        queueEvent(x1, z0, yHigh, x1, z0, yLow, x2, z0, yLow, color, renderFlags2 | 0x40 | 1024);
                    } else {
                        queueEvent(z1, x2, yHigh, z1, x2, yLow, z0, x2, yHigh, color, renderFlags2 | 0x40 | 1024);
                        queueEvent(z1, x2, yLow, z0, x2, yLow, z0, x2, yHigh, color, renderFlags2 | 0x40 | 1024);
                        if (flip) {
                            queueEvent(z1, x1, yHigh, z1, x1, yLow, z1, x2, yBase, color, renderFlags2 | 0x20 | 1024);
                            queueEvent(z1, x2, yBase, z1, x2, yHighSloped, z1, x1, yHigh, color, renderFlags2 | 0x20 | 1024);
                            queueEvent(z0, x2, yBase, z0, x1, yLow, z0, x1, yHigh, color, renderFlags2 | 0x10 | 1024);
                            queueEvent(z0, x2, yHighSloped, z0, x2, yBase, z0, x1, yHigh, color, renderFlags2 | 0x10 | 1024);
                        } else {
                            queueEvent(z0, x1, yHigh, z0, x2, yBase, z0, x1, yLow, color, renderFlags2 | 0x10 | 1024);
                            queueEvent(z0, x1, yHigh, z0, x2, yHighSloped, z0, x2, yBase, color, renderFlags2 | 0x10 | 1024);
                            queueEvent(z1, x1, yHigh, z1, x1, yLow, z1, x2, yBase, color, renderFlags2 | 0x20 | 1024);
                            queueEvent(z1, x2, yBase, z1, x2, yHighSloped, z1, x1, yHigh, color, renderFlags2 | 0x20 | 1024);
                        }
                        queueEvent(z0, x1, yHigh, z1, x1, yLow, z1, x1, yHigh, color, renderFlags2 | 0x40 | 1024);
                        queueEvent(z0, x1, yHigh, z0, x1, yLow, z1, x1, yLow, color, renderFlags2 | 0x40 | 1024);
                    }
                }
                // For a 0x3000 code, symbolTable gives the record count and frameData2 holds the
                // records, 11 shorts each.
                if ((drawTile & 61440) == 12288) {
                    boolean flipY = (drawTile & 2048) != 0;
                    flipY ^= mirrorSprite;
                    drawTile &= 2047;
                    // w carries the colour from the last type-0 record to the records after it. It
                    // is 0 until a type-0 record appears.
                    int w = 0;
                    for (int fr = 0; fr < symbolTable[drawTile]; fr++) {
                        // eventData is reused, and the fr-th record is copied into it. Field 1
                        // adds render flags on top of shade.
                        copyShorts(frameData2[drawTile], eventData, fr * 11 + 0, 0, 11);
                        int renderFlags3 = shade | eventData[1];
                        if (eventData[0] == 0) {
                            // The colour packs three bytes, with field 2 highest and field 4
                            // lowest.
                            w = eventData[4] + (eventData[3] << 8) + (eventData[2] << 16);
                        } else if (eventData[0] == 1) {
                            // Under v the span [e3, e3+e6] is reflected inside the cell. For
                            // example, e3 100 and e6 200 give yT 724, so zv1 = z0+724 and zv2 =
                            // z0+924.
                            int yT = v ? 1024 - (eventData[3] + eventData[6]) : (int) eventData[3];
                            short yOffset = eventData[4];
                            short height = eventData[7];
                            int x1a, x2a;
                            // Both branches extend the quad's width e5 away from centerX, so
                            // mirroring keeps its footprint.
                            if (flipY ^ !flipped) {
                                x1a = -eventData[2] + centerX;
                                x2a = x1a - eventData[5];
                            } else {
                                x2a = eventData[2] + centerX;
                                x1a = x2a + eventData[5];
                            }
                            int zv1 = z0 + yT;
                            int zv2 = zv1 + eventData[6];
                            int yTop = yOffset + depthY + (sinVal * eventData[6] >> 12);
                            // The slope term cancels here, so yBottom is always e4 + depthY + e7,
                            // and only yTop tilts with depth.
                            int yBottom = yTop + height - (sinVal * eventData[6] >> 12);
                            if (flipped) {
                                if (!v) {
                                    // A quad is two triangles, flagged 2 and 1, with vertex order
                                    // chosen by flipped and v.
                                    queueEvent(x2a, zv1, yBottom, x1a, zv1, yBottom, x1a, zv2, yTop, w, renderFlags3 | 2);
                                    queueEvent(x1a, zv2, yTop, x2a, zv2, yTop, x2a, zv1, yBottom, w, renderFlags3 | 1);
                                } else {
                                    queueEvent(x1a, zv2, yTop, x1a, zv1, yBottom, x2a, zv1, yBottom, w, renderFlags3 | 2);
                                    queueEvent(x2a, zv1, yBottom, x2a, zv2, yTop, x1a, zv2, yTop, w, renderFlags3 | 1);
                                }
                            } else if (v) {
                                queueEvent(zv1, x2a, yBottom, zv1, x1a, yBottom, zv2, x1a, yTop, w, renderFlags3 | 2);
                                queueEvent(zv2, x1a, yTop, zv2, x2a, yTop, zv1, x2a, yBottom, w, renderFlags3 | 1);
                            } else {
                                queueEvent(zv2, x1a, yTop, zv1, x1a, yBottom, zv1, x2a, yBottom, w, renderFlags3 | 2);
                                queueEvent(zv1, x2a, yBottom, zv2, x2a, yTop, zv2, x1a, yTop, w, renderFlags3 | 1);
                            }
                        } else if (eventData[0] == 2) {
                            // Each vertex is reflected on its own under v, then raised by the
                            // slope at its own depth.
                            int yT1 = v ? 1024 - eventData[3] : (int) eventData[3];
                            int yT2 = v ? 1024 - eventData[6] : (int) eventData[6];
                            int yT3 = v ? 1024 - eventData[9] : (int) eventData[9];
                            int yL1 = eventData[4] + depthY + (sinVal * yT1 >> 12);
                            int yL2 = eventData[7] + depthY + (sinVal * yT2 >> 12);
                            int yL3 = eventData[10] + depthY + (sinVal * yT3 >> 12);
                            int x1a, x2a, x3a;
                            if (flipY ^ !flipped) {
                                x1a = -eventData[2] + centerX;
                                x2a = -eventData[5] + centerX;
                                x3a = -eventData[8] + centerX;
                            } else {
                                x1a = eventData[2] + centerX;
                                x2a = eventData[5] + centerX;
                                x3a = eventData[8] + centerX;
                            }
                            int zT1 = z0 + yT1;
                            int zT2 = z0 + yT2;
                            int zT3 = z0 + yT3;
                            if (v) {
                                // Swap the first and third vertex to keep the winding order.
                                int x = x1a, zt = zT1, y = yL1;
                                x1a = x3a;
                                zT1 = zT3;
                                yL1 = yL3;
                                x3a = x;
                                zT3 = zt;
                                yL3 = y;
                            }
                            if (flipped) {
                                // flipY reverses the vertex order to match the mirrored x values.
                                if (flipY) {
                                    queueEvent(x3a, zT3, yL3, x2a, zT2, yL2, x1a, zT1, yL1, w, renderFlags3 | 1);
                                } else {
                                    queueEvent(x1a, zT1, yL1, x2a, zT2, yL2, x3a, zT3, yL3, w, renderFlags3 | 1);
                                }
                            } else if (flipY) {
                                queueEvent(zT3, x3a, yL3, zT2, x2a, yL2, zT1, x1a, yL1, w, renderFlags3 | 1);
                            } else {
                                queueEvent(zT1, x1a, yL1, zT2, x2a, yL2, zT3, x3a, yL3, w, renderFlags3 | 1);
                            }
                        } else if (eventData[0] == 3) {
                            int yT1 = v ? 1024 - eventData[3] : (int) eventData[3];
                            int yT2 = v ? 1024 - eventData[6] : (int) eventData[6];
                            int yL1 = eventData[4] + depthY + (sinVal * yT1 >> 12);
                            int yL2 = eventData[7] + depthY + (sinVal * yT2 >> 12);
                            int xn, xm;
                            if (flipY ^ !flipped) {
                                xn = -eventData[2] + centerX;
                                xm = -eventData[5] + centerX;
                            } else {
                                xn = eventData[2] + centerX;
                                xm = eventData[5] + centerX;
                            }
                            int zT1 = z0 + yT1;
                            int zT2 = z0 + yT2;
                            // The two ends are swapped under v for the same winding reason as in
                            // the triangle case.
                            if (v) {
                                int x = xn, zt = zT1, y = yL1;
                                xn = xm;
                                zT1 = zT2;
                                yL1 = yL2;
                                xm = x;
                                zT2 = zt;
                                yL2 = y;
                            }
                            if (flipped) {
                                // A segment is sent as a triangle that repeats its second point,
                                // flagged 4.
                                queueEvent(xn, zT1, yL1, xm, zT2, yL2, xm, zT2, yL2, w, renderFlags3 | 4);
                            } else {
                                queueEvent(zT1, xn, yL1, zT2, xm, yL2, zT2, xm, yL2, w, renderFlags3 | 4);
                            }
                        }
                    }
                }
            }
        }
    }
}
