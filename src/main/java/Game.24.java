/*
 * Draws the HUD pieces of a racing game: a title band with tutorial highlight boxes, level badges,
 * speed and progress bars, and hint icons. It also classifies the player's heading and projects
 * the track ahead of the camera into screen space. All drawing goes through the shared
 * screenGraphics, and font changes are set back to font 1 after use. The race values all live in
 * static fields: player, segment tables, timers and the per-slice actor and intTable arrays.
 * projectTrack writes those per-slice arrays for the code that draws the road.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    static final int[] stageIds = {25, 26, 27, 28, 29};
    static final int[] altKeyCodes = {26, 27, 28, 29};
    static final int[] colIndexTable;

    /**
     * Every drawing routine below paints onto this context, so it must be set before any of them
     * runs.
     */
    static Graphics screenGraphics;
    static byte[] saveBuffer;
    static int cursorTick;
    static long startTime;
    static int screenState;
    /**
     * Animation counter for the result header. Below 24 the header shows a sprite frame, from 24
     * to 47 a white band, and from 48 a black area whose height equals this value. From 145 the
     * body text appears as well.
     */
    static int subStep;
    static boolean dirty3;
    static boolean soundOn;
    static boolean actionReady;
    static int scrollSpeed;
    static int pendingStage;
    static int frameDelayMin;
    static boolean flashOn;
    static int currentLevel;
    static int elapsed;
    static Image logoImage;
    static Image iconImage;
    static boolean demoMode;
    static int cashIndex;
    static boolean musicOn;
    static int focalLength;
    static int cameraTilt;
    static int angleIdx;
    static int playerPos;
    static int camYFrac;
    static int camCol;
    static int heightOffset;
    static int horizonY;
    static int halfSpan;
    static byte[] trackLengths;
    static short[] segmentOffsets;
    static byte[] heightMap;
    static byte[] depthTable;
    static int direction;
    static short[] rowCounts;
    static short[][] cellIndex;
    static int[] intTableD;
    static short[] timeLimits;
    static int worldIndex;
    static int levelIndex;
    static int carIndex;
    static int animFrame3;
    static long elapsedMillis;
    static int medalTier;
    static int itemCount2;
    static int tileX;
    static int tileY;
    /**
     * projectTrack fills index i of actorHp through actorTarget with slice i's track index, its
     * start coordinates and its three direction components.
     */
    static int[] actorHp;
    static int[] actorX;
    static int[] actorY;
    static int[] actorDir;
    static int[] actorState;
    static int[] actorTimer;
    static int[] actorTarget;
    static int[] actorFlags;
    static short[] actorSpawn;
    static short[] inputIndex;
    /**
     * For each projected slice, intTableAB holds the screen x of the left edge, intTableAC the
     * screen y and intTableAD the width. A width of 0 marks a slice that was not projected.
     */
    static int[] intTableAB;
    static int[] intTableAC;
    static int[] intTableAD;
    static Car player;
    static short[] ammo;
    static short[] bestTimes;
    static int attackTick;
    static int effectFrame;
    static int objectiveTimer;
    static boolean reverseView;
    static int fontColor;
    /**
     * Keeps its previous value when the sampled tiles coincide, so classifyMotion then repeats the
     * last sprite id.
     */
    static int lastSlope;

    // Picks the direction sprite from the track direction two tiles ahead of the player.
    private static int classifyMotion() {
        // In reverse view the index is mirrored along the segment. With length 10 and progress 3,
        // tile 6 is sampled.
        int var0 = reverseView ? trackLengths[player.segment] - player.progress - 1
                : player.progress;
        // Reads the tile position that loadTilePos leaves in tileX and tileY, and copies it before
        // the second call overwrites it.
        loadTilePos(player.segment, var0);
        int var1 = tileX;
        int var2 = tileY;
        // The second sample lies two tiles further in the travel direction, which in reverse view
        // means a lower index.
        loadTilePos(player.segment, var0 + (reverseView ? -2 : 2));
        int var3 = tileX - var1;
        int var4 = tileY - var2;
        // The sign pairs of (dx, dy) map to ids 18 to 25 clockwise, starting with dy<0, dx=0. For
        // example, dx>0 with dy=0 gives 20.
        if (var4 < 0 && var3 == 0) {
            lastSlope = 18;
        } else if (var4 < 0 && var3 > 0) {
            lastSlope = 19;
        } else if (var4 == 0 && var3 > 0) {
            lastSlope = 20;
        } else if (var4 > 0 && var3 > 0) {
            lastSlope = 21;
        } else if (var4 > 0 && var3 == 0) {
            lastSlope = 22;
        } else if (var4 > 0 && var3 < 0) {
            lastSlope = 23;
        } else if (var4 == 0 && var3 < 0) {
            lastSlope = 24;
        } else if (var4 < 0 && var3 < 0) {
            lastSlope = 25;
        }

        return lastSlope;
    }


    // Formats a number with a space between each group of three digits.
    private static String formatTime2(int var0) {
        // Input of 1234567 gives "1 234 567" and 5007 gives "5 007". Input below 1000 is printed
        // as it is, with no padding.
        String timeStr = "";
        int totalSeconds;

        if (var0 >= 1000000) {
            timeStr = timeStr + var0 / 1000000 + " ";
        }

        if (var0 >= 1000) {
            // Despite its name, this holds the thousands group, e.g. 234 for 1234567. It is
            // zero-padded only when a millions group precedes it.
            totalSeconds = var0 % 1000000 / 1000;
            if (var0 >= 1000000) {
                if (totalSeconds < 10) {
                    timeStr = timeStr + "00";
                } else if (totalSeconds < 100 && totalSeconds >= 10) {
                    timeStr = timeStr + "0";
                }
            }

            timeStr = timeStr + totalSeconds + " ";
        }

        // The last three digits are padded to width three only when a higher group was printed, so
        // 42 stays "42".
        int hundredthsStr = var0 % 1000;
        if (var0 >= 1000) {
            if (hundredthsStr < 10) {
                timeStr = timeStr + "00";
            } else if (hundredthsStr < 100 && hundredthsStr >= 10) {
                timeStr = timeStr + "0";
            }
        }

        timeStr = timeStr + hundredthsStr;
        return timeStr;
    }

    /**
     * Draws the animated band, then the title, whose text id is var0 and font var1, skipped when
     * var0 is negative. After that come the wrapped body text (id var2, font var3, width 234) and,
     * if var6 is set, a blinking tutorial frame.
     */
    private static void drawResultHeader(int var0, int var1, int var2, int var3, boolean var4, boolean var5, boolean var6) {

        drawHudBar(var4, var5);
        if (subStep >= 48) {
            if (var0 >= 0) {
                MathUtil.setFont(var1);
                drawText(var0, 0, 5, 92, 20);
                MathUtil.setFont(1);
            }

            if (subStep >= 145) {
                MathUtil.setFont(var3);
                drawBytesShadow(wrapTextBytes(MathUtil.getText(var2), 1, 234), 1, 6, 114, 20);
                MathUtil.setFont(1);
                if (var6) {
                    // Blinking highlight frame around the tutorial target.
                    int var7 = 0;
                    int var8 = 0;
                    int var9;
                    int var10;
                    int var11;
                    int var12;
                    int var13;
                    // The blink runs in four phases of 200 time units each. Phases 0 and 2 use one
                    // colour pair and phase 1 another. Phase 3 draws no box, which gives the
                    // blink.
                    if ((var9 = (int)startTime % 800 / 200) == 1) {
                        var7 = 16257048;
                        // Only var8 matters here, because var10 is reassigned before the final
                        // drawBeveledBox.
                        var8 = var10 = 9963552;
                    } else if (var9 == 0 || var9 == 2) {
                        var7 = 16316440;
                        var8 = var10 = 14730019;
                    }

                    // The box position depends on progression. Levels 0 to 2 of world 0 on
                    // cashIndex 0 have their own boxes, as do level 2 of world 0 and level 1 of
                    // world 1 (frames 2 and 3) on cashIndex 1. Every other case returns without a
                    // box.
                    if (cashIndex == 0 && worldIndex == 0 && levelIndex < 3 && !demoMode) {
                        if (levelIndex == 0 && animFrame3 == 0 && var9 != 3) {
                            drawBeveledBox(4, 3, 67, 67, var7, var8);
                        }

                        if (levelIndex == 0 && animFrame3 == 1) {
                            drawBottomBar();
                            if (var9 != 3) {
                                drawBeveledBox(227, 303, 11, 15, var7, var8);
                            }
                        }

                        // Level 0 cases have already drawn their box, so they leave here. Only
                        // level 1, frame 1 goes on to the shared box.
                        if (levelIndex != 1 || animFrame3 != 1 || var9 == 3) {
                            return;
                        }

                        var10 = 181;
                        var11 = 23;
                        var12 = 43;
                        var13 = 7;
                    } else if (!demoMode && cashIndex == 1 && worldIndex == 0 && levelIndex == 2) {
                        if (var9 == 3) {
                            return;
                        }

                        var10 = 72;
                        var11 = 9;
                        var12 = 103;
                        var13 = 11;
                    } else {
                        if (demoMode || cashIndex != 1 || worldIndex != 1 || levelIndex != 1 || animFrame3 != 2 && animFrame3 != 3 || var9 == 3) {
                            return;
                        }

                        var10 = 72;
                        var11 = 42;
                        var12 = 70;
                        var13 = 16;
                    }

                    drawBeveledBox(var10, var11, var12, var13, var7, var8);
                }
            }
        }
    }

    private static void drawHudBar(boolean var0, boolean var1) {
        // The band's top edge is at y 87 and it is 21 pixels tall, so its bottom line is at 108.
        int y=87;
        if (subStep < 24) {
            Car.font.drawFrame(screenGraphics, 53, 120, y, 0);
            return;
        }

        if (subStep < 48) {
            screenGraphics.setColor(0xffffff);
            screenGraphics.fillRect(0, y, 240, 21);
            return;
        }

        screenGraphics.setColor(0x000000);
        // The black area grows with subStep, and an orange line tracks its lower edge.
        screenGraphics.fillRect(0, y, 240, subStep);
        screenGraphics.setColor(0xfcb244);
        screenGraphics.drawLine(0, y + subStep, 240, y + subStep);
        fillGradient(screenGraphics, 0, y, 240, 21, 0xff9861, 0xffef61, true);
        screenGraphics.setColor(0x202020);
        screenGraphics.drawLine(0, 108, 240, 108);

        if (var0) {
            // One badge per level of the world, right-aligned 10 pixels apart. With 5 levels the x
            // positions are 190, 200, 210, 220 and 230. Levels before levelIndex use ids from 58,
            // the rest ids from 54.
            for (int var5 = 0; var5 < rowCounts[worldIndex]; ++var5) {
                int var6 = 54 + var5;
                if (var5 < levelIndex) {
                    var6 = 58 + var5;
                }
                int var7 = 240 - (rowCounts[worldIndex] - var5) * 10;

                drawNumberBadge(var6, var7, 92);
            }
        }
    }

    // Small numbered square: red for the first four numbers, grey after that.
    private static void drawNumberBadge(int var0, int var1, int var2) {
        boolean var3 = false;
        // The square's top-left corner is one pixel below the y that was passed in.
        var2 += 1;
        int var4;

        // Ids 54 to 57 draw red squares numbered 1 to 4. Ids above 57 draw grey squares numbered
        // var0-57, so 58 shows a grey 1 and 60 a grey 3.
        if (var0 - 54 > 3) {
            var3 = true;
            var4 = var0 - 54 - 3;
        } else {
            var4 = var0 - 54 + 1;
        }

        int var5 = var4;
        screenGraphics.setColor(0);
        screenGraphics.drawRect(var1, var2, 9, 9);
        if (var3) {
            screenGraphics.setColor(100, 100, 100);
        } else {
            screenGraphics.setColor(255, 0, 0);
        }

        screenGraphics.fillRect(var1 + 1, var2 + 1, 8, 8);
        if (var5 == 1) {
            // The digit 1 is moved one pixel right to centre the narrow glyph.
            ++var1;
        }
        String var6 = "" + var5;
        drawBytes(var6.getBytes(), 1, var1 + 2, var2 + 2, 0);
    }

    private static boolean canShowTutorial() {
        // The second clause alone makes level 0 of world 0 qualify, regardless of cashIndex or
        // demo mode.
        return cashIndex == 0 && worldIndex == 0 && levelIndex < 3 && !demoMode || worldIndex == 0 && levelIndex == 0;
    }

    private static void drawSpeedMeter(int var0) {
        int var2 = 0;
        // A positive label value is drawn in front of the bar and shifts it right by the label
        // width plus 10.
        if (intTableD[carIndex] > 0) {
            MathUtil.setFont(fontColor);
            byte[] var1;
            var2 = 10 + getLineWidth(var1 = MathUtil.getText(intTableD[carIndex]), 1, 0);
            setClipOffset(76, 44, 49 + var2 + 12, 14);
            drawBytes(var1, 1, 76, 49, 20);
            MathUtil.setFont(1);
        } else {
            setClipOffset(74, 47, 61, 11);
        }

        screenGraphics.setColor(0);
        screenGraphics.fillRect(77 + var2, 49, 49, 7);
        screenGraphics.setColor(255, 255, 255);
        screenGraphics.drawRect(76 + var2, 49, 50, 7);
        int var3;
        int var4;
        int var5;
        // The 49-pixel interior holds up to 12 red pixels, then up to 12 yellow, with green after
        // that. At 100 this is 12 red, 12 yellow and 25 green. At 50 it is 12 red and 12 yellow.
        if (var0 > 75) {
            var3 = 0 + 12;
            var4 = var3 + 12;
            var5 = var0 * 49 / 100 - var4 - var3;
        } else if (var0 > 25) {
            var3 = 0 + 12;
            var4 = var0 * 49 / 100 - var3;
            var5 = 0;
        } else {
            // Red is at least 2 pixels wide, so a value of 0 still shows a sliver.
            var3 = Math.max(2, var0 * 49 / 100);
            var4 = 0;
            var5 = 0;
        }

        // Segments are painted from right to left. Each one starts with a 2-pixel edge in a blend
        // colour, which the segment to its left then partly covers.
        if (var5 > 0) {
            screenGraphics.setColor(0xdd00);
            screenGraphics.fillRect(76 + var3 + var4 + 1 + var2, 50, var5, 6);
            screenGraphics.setColor(0xaaee00);
            screenGraphics.fillRect(76 + var3 + var4 + var2, 50, 2, 6);
        }

        if (var4 > 0) {
            screenGraphics.setColor(0xeeee00);
            screenGraphics.fillRect(76 + var3 + 1 + var2, 50, var4 - 1, 6);
            screenGraphics.setColor(0xee9900);
            screenGraphics.fillRect(76 + var3 + var2, 50, 2, 6);
        }

        if (var3 > 0) {
            screenGraphics.setColor(0xee0000);
            screenGraphics.fillRect(76 + 1 + var2, 50, var3, 6);
        }
    }

    /**
     * Draws a 1-pixel border in var4 around the rectangle from (var0,var1) to
     * (var0+var2,var1+var3). It runs between an outer and an inner ring in var5, and the corner
     * pixels are painted var5 for a rounded look.
     */
    private static void drawBeveledBox(int var0, int var1, int var2, int var3, int var4, int var5) {
        screenGraphics.setColor(var4);
        screenGraphics.drawLine(var0 + 1, var1 + 1, var0 + 1, var1 + 1);
        screenGraphics.drawLine(var0 + var2 - 1, var1 + 1, var0 + var2 - 1, var1 + 1);
        screenGraphics.drawLine(var0 + 1, var1 + var3 - 1, var0 + 1, var1 + var3 - 1);
        screenGraphics.drawLine(var0 + var2 - 1, var1 + var3 - 1, var0 + var2 - 1, var1 + var3 - 1);
        screenGraphics.drawLine(var0 + 1, var1, var0 + var2 - 1, var1);
        screenGraphics.drawLine(var0 + 1, var1 + var3, var0 + var2 - 1, var1 + var3);
        screenGraphics.drawLine(var0, var1 + 1, var0, var1 + var3 - 1);
        screenGraphics.drawLine(var0 + var2, var1 + 1, var0 + var2, var1 + var3 - 1);
        screenGraphics.setColor(var5);
        screenGraphics.drawLine(var0 + 1, var1 - 1, var0 + var2 - 1, var1 - 1);
        screenGraphics.drawLine(var0 + 1, var1 + var3 + 1, var0 + var2 - 1, var1 + var3 + 1);
        screenGraphics.drawLine(var0 - 1, var1 + 1, var0 - 1, var1 + var3 - 1);
        screenGraphics.drawLine(var0 + var2 + 1, var1 + 1, var0 + var2 + 1, var1 + var3 - 1);
        screenGraphics.drawLine(var0 + 2, var1 + 1, var0 + var2 - 2, var1 + 1);
        screenGraphics.drawLine(var0 + 2, var1 + var3 - 1, var0 + var2 - 2, var1 + var3 - 1);
        screenGraphics.drawLine(var0 + 1, var1 + 2, var0 + 1, var1 + var3 - 2);
        screenGraphics.drawLine(var0 + var2 - 1, var1 + 2, var0 + var2 - 1, var1 + var3 - 2);
        screenGraphics.drawLine(var0, var1, var0, var1);
        screenGraphics.drawLine(var0 + var2, var1, var0 + var2, var1);
        screenGraphics.drawLine(var0, var1 + var3, var0, var1 + var3);
        screenGraphics.drawLine(var0 + var2, var1 + var3, var0 + var2, var1 + var3);
    }

    private static void drawStageBarPlain() {
        // Percentage of the cell's best value already used up, with 0 when the best is zero. With
        // best 80 and ammo 20 this gives 75, and 36 pixels are filled.
        int var0 = bestTimes[cellIndex[worldIndex][levelIndex]] == 0 ? 0 : (bestTimes[cellIndex[worldIndex][levelIndex]] - ammo[cellIndex[worldIndex][levelIndex]]) * 100 / bestTimes[cellIndex[worldIndex][levelIndex]];
        if (var0 > 100) {
            var0 = 100;
        }

        setClipOffset(95, 54, 147, 63);
        screenGraphics.setColor(0);
        screenGraphics.drawLine(96, 54, 144, 54);
        screenGraphics.drawLine(96, 61, 144, 61);
        screenGraphics.drawLine(95, 55, 95, 60);
        screenGraphics.drawLine(145, 55, 145, 60);
        screenGraphics.setColor(0x3c3c3c);
        screenGraphics.fillRect(96, 55, 49, 6);
        screenGraphics.setColor(0x00c968);
        screenGraphics.fillRect(96, 55, 49 * var0 / 100, 6);
    }

    // Gauge centred on 50 percent, filled towards the side the value lies on.
    private static void drawStageGauge() {
        // Uses the same percentage as the plain bar, but the fill starts at the centre x 120.
        int var0 = bestTimes[cellIndex[worldIndex][levelIndex]] == 0 ? 0 : (bestTimes[cellIndex[worldIndex][levelIndex]] - ammo[cellIndex[worldIndex][levelIndex]]) * 100 / bestTimes[cellIndex[worldIndex][levelIndex]];
        if (var0 > 100) {
            var0 = 100;
        }

        setClipOffset(95, 53, 95 + 54, 53 + 12);
        screenGraphics.setColor(0x3c3c3c);
        screenGraphics.fillRect(96, 55, 49, 6);
        screenGraphics.setColor(0);
        screenGraphics.drawLine(96, 54, 144, 54);
        screenGraphics.drawLine(96, 61, 144, 61);
        screenGraphics.drawLine(95, 55, 95, 60);
        screenGraphics.drawLine(145, 55, 145, 60);
        // At exactly 50 no fill is drawn, so a black tick marks the centre instead.
        if (var0 == 50) {
            screenGraphics.drawLine(120, 54, 120, 60);
        }

        // Between 10 and 90 (but outside 40 to 60), the green channel of 0xffcc00 drops by 0x22
        // (8704) for every 10 points away from 50. For 75 that gives 0xffcc00 - 2*8704 = 0xff8800.
        if (var0 > 40 && var0 < 60) {
            screenGraphics.setColor(0xeeee00);
        } else if (var0 > 10 && var0 < 90) {
            int var1;
            int var2;
            if (var0 > 50) {
                var1 = var0;
                var2 = 50;
            } else {
                var1 = 50;
                var2 = var0;
            }

            int var3 = 0xffcc00 - (var1 - var2) / 10 * 8704;
            screenGraphics.setColor(var3);
        } else {
            screenGraphics.setColor(0xee0000);
        }

        if (var0 > 50) {
            screenGraphics.fillRect(96 + 24, 55, 49 * (var0 - 50) / 100, 6);
        } else if (var0 < 50) {
            // Values below 50 fill leftwards from the centre. For 30 the fill is 9 pixels wide,
            // starting at x 111.
            screenGraphics.fillRect(96 + 24 - 49 * (50 - var0) / 100, 55, 49 * (50 - var0) / 100, 6);
        }

        Car.font.drawFrame(screenGraphics, 63, 149, 58, 0);
    }

    private static void drawTimeBar() {
        // Share of the time allowance left, where bestTimes is in whole units and objectiveTimer
        // in thousandths. With 60 and 15000 this gives 100*45000/60000 = 75.
        int var0 = bestTimes[carIndex] == 0 ? 0 : 100 * (bestTimes[carIndex] * 1000 - objectiveTimer) / (bestTimes[carIndex] * 1000);
        if (var0 > 100) {
            var0 = 100;
        }

        setClipOffset(0, 53, 149, 65);
        screenGraphics.setColor(0x3c3c3c);
        screenGraphics.fillRect(96, 55, 49, 6);
        screenGraphics.setColor(0);
        screenGraphics.drawLine(96, 54, 144, 54);
        screenGraphics.drawLine(96, 61, 144, 61);
        screenGraphics.drawLine(95, 55, 95, 60);
        screenGraphics.drawLine(145, 55, 145, 60);
        screenGraphics.setColor(0x1440ff);
        screenGraphics.fillRect(96, 55, 49 * var0 / 100, 6);
        Car.font.drawFrame(screenGraphics, 64, 86, 57, 0);
    }

    private static void drawEnergyBar() {
        // Distance covered as a percentage of ammo for the current car, capped at 100.
        int var0 = 100 * distanceTo(player) / ammo[carIndex];
        if (var0 > 100) {
            var0 = 100;
        }

        setClipOffset(0, 53, 149, 65);
        screenGraphics.setColor(0x3c3c3c);
        screenGraphics.fillRect(96, 55, 49, 6);
        screenGraphics.setColor(0);
        screenGraphics.drawLine(96, 54, 144, 54);
        screenGraphics.drawLine(96, 61, 144, 61);
        screenGraphics.drawLine(95, 55, 95, 60);
        screenGraphics.drawLine(145, 55, 145, 60);
        screenGraphics.setColor(0xffd11a);
        screenGraphics.fillRect(96, 55, 49 * var0 / 100, 6);
    }

    private static void drawTopPanel() {
        drawCenteredText(81, 0, 120, 95, 17, screenGraphics, Car.font, 72, 100);
    }

    private static void drawBottomPanel() {
        // The text y defaults to 132. It moves to 77 in state 85, and in state 72 while attackTick
        // is below 500. It moves to 74 once progression passes world 1 level 3, or when cashIndex
        // is positive, outside demo mode.
        int var0 = 132;
        if (screenState == 85) {
            var0 = 77;
        } else if (screenState == 72) {
            if (attackTick < 500) {
                var0 = 77;
            } else if ((cashIndex == 0 && (worldIndex > 1 || worldIndex == 1 && levelIndex >= 3) || cashIndex > 0) && !demoMode) {
                var0 = 74;
            }
        } else if ((cashIndex == 0 && (worldIndex > 1 || worldIndex == 1 && levelIndex >= 3) || cashIndex > 0) && !demoMode) {
            var0 = 74;
        }

        drawCenteredText(242, 0, 120, var0, 17, screenGraphics, Car.font, 72, var0 + 5);
    }

    private static void drawHints() {
        drawHintIcons(false);
    }

    /**
     * Frames 1 and 4 are always drawn. Unless var0 is set, frame 2 is drawn too, and frame 65 is
     * added while effectFrame is 0.
     */
    private static void drawHintIcons(boolean var0) {
        Car.font.drawFrame(screenGraphics, 1, 118, 0, 0);
        Car.font.drawFrame(screenGraphics, 4, 118, 0, 0);
        if (!var0) {
            if (effectFrame == 0) {
                Car.font.drawFrame(screenGraphics, 2, 118, 0, 0);
                Car.font.drawFrame(screenGraphics, 65, 118, 0, 0);
            } else {
                Car.font.drawFrame(screenGraphics, 2, 118, 0, 0);
            }
        }
    }

    static void updateRank() {
        int var0 = distanceTo(player);
        if (!musicOn) {
            // Rescales the distance by 3937/1200 when musicOn is false, so 100 becomes 328, before
            // the thresholds are applied.
            var0 = var0 * 3937 / 1200;
        }

        // 500 and above gives tier 4, 200 gives 3, 100 gives 2, and anything lower gives -1.
        itemCount2 = var0 >= 500 ? 4 : (var0 >= 200 ? 3 : (var0 >= 100 ? 2 : -1));
    }

    static void updateMedal() {
        // Only cars with a positive time limit earn a tier: 2 from 60000 ms and 1 from 30000 ms,
        // otherwise -1.
        medalTier = timeLimits[carIndex] > 0 && elapsedMillis >= 60000L ? 2 : (timeLimits[carIndex] > 0 && elapsedMillis >= 30000L ? 1 : -1);
    }

    // Projects the track segments ahead of the camera to screen coordinates.
    private static void projectTrack() throws Exception {
        int var0 = 0;
        int var1 = 0;
        int var2 = 0;
        int var5 = 7;
        int var6;
        int var9;
        // When moving forward, projection starts two slices behind the player and covers 9 slices
        // instead of 7.
        if (direction >= 0) {
            var6 = playerPos - 2;
            var9 = player.progress - 2;
            var5 += 2;
        } else {
            var6 = playerPos;
            var9 = player.progress;
        }

        int var7 = angleIdx;
        int var8 = 0;
        if (var6 >= 0 && var6 < trackLengths[player.segment]) {
            var8 = depthTable[segmentOffsets[player.segment] + var6];
        }

        // Coordinates are relative to the camera, so they start at the negated camera offsets.
        int var10 = -camCol;
        int var11 = -camYFrac;
        int var12 = -cameraTilt;
        int var13 = 0;
        if (var9 >= 0 && var9 < trackLengths[player.segment]) {
            // Here - binds tighter than &, so the index is (512 - angle) & 2047. That is the
            // quarter-turn-shifted lookup that wraps around the 2048-entry table. The player's
            // fraction along its slice adds its vertical share.
            var13 = player.alongFrac * MathUtil.sinTable[512 - depthTable[segmentOffsets[player.segment] + var9] & 2047] >> 12;
        }

        if (var9 != var6 && var6 >= 0 && var6 < trackLengths[player.segment]) {
            // When the walk starts behind the player, the slice between them adds a full step.
            // Shifting left 10 and right 12 equals the >>2 step used in the loop.
            var13 += MathUtil.sinTable[512 - depthTable[segmentOffsets[player.segment] + var6] & 2047] << 10 >> 12;
        }

        var12 -= var13 + heightOffset;
        int var14 = halfSpan << 1;
        int var17 = 0;

        int var16;
        for (var16 = 0; var16 < var5; ++var16) {
            actorSpawn[var16] = 0;
            inputIndex[var16] = 0;
            // The heading comes from var7 and the pitch from var8. The per-slice step is each
            // component >>2.
            int var15 = -MathUtil.sinTable[512 - var7 & 2047];
            var17 = MathUtil.sinTable[var8 & 2047];
            int var18 = MathUtil.sinTable[512 - var8 & 2047];
            actorHp[var16] = var6;
            actorX[var16] = var10;
            actorY[var16] = var11;
            actorDir[var16] = var12;
            actorState[var16] = var15;
            actorTimer[var16] = var17;
            actorTarget[var16] = var18;
            int var19 = var10 - halfSpan;
            int var20 = var11;
            int var21 = var12;
            var10 += var15 >> 2;
            var11 += var17 >> 2;
            var12 += var18 >> 2;
            var0 = var10 - halfSpan;
            var1 = var11;
            var2 = var12;
            intTableAD[var16] = 0;
            actorFlags[var16] = 0;
            // The second coordinate serves as depth. Slices that end before depth 500 stay
            // unprojected, with width and scale 0.
            if (var1 >= 500) {
                // A slice that crosses depth 500 has its start moved onto that plane by linear
                // interpolation, so the division below never uses a depth under 500.
                if (var20 < 500) {
                    var19 = var19 + (var0 - var19) * (500 - var20) / (var1 - var20);
                    var21 = var21 + (var2 - var21) * (500 - var20) / (var1 - var20);
                    var20 = 500;
                }

                // The scale factor carries 12 fractional bits and is divided out after each
                // multiplication. Screen x is measured from the centre column 120.
                int var26 = (focalLength << 12) / var20;
                int var27 = horizonY - (var21 * var26 >> 12);
                int var28 = 120 + (var19 * var26 >> 12);
                int var29 = var14 * var26 >> 12;
                // Widths below 22 are widened to 22, and x moves left by half the difference so
                // the slice stays centred.
                if (var29 < 22) {
                    var28 += (var29 - 22) >> 1;
                    var29 = 22;
                } else if (var29 > 518) {
                    int var30 = var29 - 518;
                    // Widths above 518 are capped. x then shifts by half the excess plus a share
                    // set by camCol. With an excess of 100 and camCol equal to halfSpan/2, that is
                    // 50+25 = 75.
                    var28 += (var30 >> 1) + var30 * camCol / (halfSpan << 1);
                    var29 = 518;
                }

                intTableAB[var16] = var28;
                intTableAC[var16] = var27;
                intTableAD[var16] = var29;
                actorFlags[var16] = var26;
            }

            // Past the segment end the pitch is 0 and the heading stops changing, so the road
            // continues straight.
            var8 = 0;
            if (++var6 >= 0 && var6 < trackLengths[player.segment]) {
                var7 += heightMap[segmentOffsets[player.segment] + var6];
                var8 = depthTable[segmentOffsets[player.segment] + var6];
            }
        }

        // One extra entry, at index var5, closes the last slice. The per-slice arrays must
        // therefore hold var5+1 entries, which is 10 when moving forward.
        intTableAD[var16] = 0;
        actorFlags[var16] = 0;
        // The closing entry is projected only when the last endpoint lies beyond depth 500 and the
        // last slice still moved forward in depth. Here only the minimum width applies.
        if (var1 >= 500 && var17 > 0) {
            int var32 = (focalLength << 12) / var1;
            int var33 = horizonY - (var2 * var32 >> 12);
            int var34 = 120 + (var0 * var32 >> 12);
            int var35 = var14 * var32 >> 12;
            actorX[var16] = var10;
            actorY[var16] = var11;
            actorDir[var16] = var12;
            if (var35 < 22) {
                var34 += (var35 - 22) >> 1;
                var35 = 22;
            }

            intTableAB[var16] = var34;
            intTableAC[var16] = var33;
            intTableAD[var16] = var35;
            actorFlags[var16] = var32;
        }

    }
}
