/*
 * Runs the racing game on a canvas whose whole state lives in static fields. drawBackdrop projects
 * the track, paints the sky, a horizontally tiled ground image and the filler bands, then passes
 * every active car through placeCar. placeCar turns a car's track position into a screen point and
 * files the car into per-row lists ordered by depth. resetPlayerState rebuilds player, opponents,
 * camera, score and countdown before a race. The menu helpers walk a node tree in frameTables with
 * a depth stack and read input from saveData, where a negative byte counts as a press. The result
 * and loading screens load sprite banks on demand and free them straight after drawing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {

    static final int[] stageIds = {25, 26, 27, 28, 29};

    static final int[] altKeyCodes = {26, 27, 28, 29};

    static final int[] cellTypes;

    static final int[] cellRotations;

    static final int[] colIds;

    static final int[] carIds;

    static final int[] colIndexTable;

    static final int[] checkpointIds;

    /**
     * One row per menu node: column 0 is the state entered with the node, columns 1 and 2 are the
     * soft-key label entries, and column offset+3 is the child node for entry offset, or -1 to go
     * back.
     */
    static final int[][] frameTables;

    static final int[] lineTriggers;

    static Graphics screenGraphics;

    /**
     * Indexed by key number; a negative byte is treated as that key being pressed.
     */
    static byte[] saveData;

    static int animFrame4;

    static int bgOffsetX;

    static long startTime;

    static long frameTime;

    static int screenState;

    static int lastResult;

    static int camY;

    static boolean needsRedraw;

    static Image iconImage;

    static Image bgImage;

    static Image backImage;

    static Image backImage2;

    static byte[] introData;

    static int animTick;

    static int cameraY;

    static int blinkTick;

    /**
     * Cursor position per menu depth; enterMenuChild and goBackMenu zero the slot of the level
     * entered or left.
     */
    static int[] menuCursors;

    static int currentCursor;

    static boolean menuDirty;

    static boolean dirtyB;

    static boolean[] dirtyFlags;

    /**
     * Stack of parent node ids, indexed by depth, that goBackMenu pops.
     */
    static int[] menuOffsets;

    /**
     * Current menu depth; 0 is the root, and goBackMenu does nothing there.
     */
    static int comboCounter;

    static int menuNode;

    static boolean autoPlay;

    static int carSlot;

    static boolean demoMode;

    static int cashIndex;

    static boolean allCleared;

    static byte[] cellWidths;

    static int highlightX;

    static int highlightY;

    static boolean musicOn;

    static boolean soundOn2;

    static boolean helpOn;

    static int scoreTarget;

    static int damageFlags;

    static int animTimerB;

    static int displayScore;

    static int bonusTime;

    static int lerpScore;

    static int prevAngle;

    static Sprite[] bannerSprites;

    static Sprite[] fonts;

    static int bufferIndex;

    static boolean bufferReady;

    static int turnOffset;

    static int baseHeight;

    static int flashTimer;

    static int horizonY;

    static boolean raining;

    static Image baseImage;

    static int bgColor;

    static int roadStart;

    static int parallaxY;

    static int headerCount;

    static int roadEnd;

    static int camOffsetX;

    static int backgroundColor;

    static int colorDark;

    static int colorA2;

    static int colorB;

    static int colorC;

    static byte[] trackLengths;

    static int headingAnim;

    static boolean[] partVisible;

    static boolean introDone2;

    static int direction;

    static boolean crashed2;

    static byte[] animFrameCounts;

    /**
     * Per surface, four neighbouring segment ids by heading; 255 means none, and values above 128
     * are folded by the side helpers.
     */
    static short[][] animBounds;

    static int trackIndex;

    static short[] groupB;

    static int currentLevel2;

    static int hoverCol;

    static int worldIndex;

    static int levelIndex;

    static int[] actorHp;

    static int[] clipLeft;

    static int[] clipWidth2;

    /**
     * Number of cars currently held in each of the six depth rows of actorBoxes.
     */
    static short[] actorSpawn;

    static Car[][] actorBoxes;

    /**
     * Number of kind 0 and kind 4 cars held in each row of actorShapes.
     */
    static short[] inputIndex;

    static Car[][] actorShapes;

    static int clipRight;

    static Car player;

    static Car[] enemies;

    static boolean hudVisible;

    static int hudStep;

    static Car[] actorList;

    static Car bonusCar;

    static Car[] bulletSprites;

    /**
     * Five pairs of angle (a 2048-step circle) and length offset, used for the speed lines.
     */
    static int[][] cornerAngles;

    static int horizonShift;

    static int frameCount2;

    static int countdown;

    static int cooldown;

    static int countdownMax;

    static boolean countdownDone;

    static boolean tutorialDone;

    static int attackMode;

    static boolean pauseMenuOpen;

    static int offsetX;

    static int offsetY;

    static int[] pathPoints2;

    /**
     * Eight frames of indices, each pointing at a triplet in pathPoints2.
     */
    static int[][] pathTable;

    static Image wideImage;

    static boolean hasSave;

    static int[] pixelBuffer;

    private static void drawBackdrop() throws Exception {
        int pad1 = 0;
        int pad2 = 0;
        int pad3 = 0;
        int pad4 = 0;
        int pad5 = 0;
        int pad6 = 0;
        projectTrack();
        setFullClip();
        setFullClip();
        int height = baseImage.getHeight();
        // The terms reduce to roadEnd + height, the foot of the ground image; for example roadEnd
        // 150 and height 60 give 210, which is then capped at clipRight.
        int bottom = (roadStart + 120 + (roadEnd - roadStart) + height) - 120;
        if (bottom > clipRight) {
            Math.min(height, clipRight - roadEnd);
            bottom = clipRight;
        }
        // The road backdrop is painted only while slot 7 has a positive clip width.
        if (clipWidth2[7] > 0) {
            setFullClip();
            // A vertical shake exposes a strip above the play area, which starts at y 32, or below
            // its foot at 320; each is filled with its own colour before clipping.
            if (offsetY > 0) {
                screenGraphics.setColor(backgroundColor);
                screenGraphics.fillRect(0 - offsetX, 32 - offsetY, 240, offsetY);
            } else if (offsetY < 0) {
                screenGraphics.setColor(colorC);
                screenGraphics.fillRect(0 - offsetX, 320, 240, -offsetY);
            }
            screenGraphics.clipRect(clipLeft[7], 32, clipWidth2[7], 288);
            int skyHeight = 120;
            // The sky height is capped so the fill never runs past clipRight.
            if (roadStart + skyHeight > clipRight) {
                skyHeight = clipRight - roadStart;
            }
            if (roadStart > 32) {
                screenGraphics.setColor(backgroundColor);
                screenGraphics.fillRect(0 - offsetX, 32, 240, ((roadStart + skyHeight) * 220) / 220 - skyHeight - 32 + 25);
            }
            // tile the base image horizontally, scrolled by the parallax offset
            int tileX = (parallaxY - offsetX) % baseImage.getWidth() - baseImage.getWidth();
            // Java's remainder keeps the sign of the dividend, so tileX lies between -2w and 0. A
            // zero remainder would place a wholly hidden first tile, so the run starts at 0
            // instead. For example, width 64 and a scroll of 10 give -54, and tiles follow at 10,
            // 74 and so on.
            if (tileX == -baseImage.getWidth()) {
                tileX = 0;
            }
            while (tileX < 240) {
                screenGraphics.drawImage(baseImage, tileX, roadEnd, 20);
                tileX = tileX + baseImage.getWidth();
            }
            // Anything between the foot of the ground image and clipRight gets the dark fill.
            if (bottom < clipRight) {
                screenGraphics.setColor(colorDark);
                screenGraphics.fillRect(0 - offsetX, bottom, 240, clipRight - bottom);
            }
        }
        // Cars are placed in a fixed order. Within a row a later car with equal depth lands after
        // the earlier ones, so this order breaks ties.
        for (int slot = 0; slot < 2; slot++) {
            placeCar(bulletSprites[slot]);
        }
        // Screen state 85 uses only the first two opponents.
        for (int slot = 0; slot < (screenState == 85 ? 2 : 4); slot++) {
            placeCar(enemies[slot]);
        }
        for (int slot = 0; slot < 3; slot++) {
            if (actorList[slot] != null) {
                placeCar(actorList[slot]);
            }
        }
        placeCar(bonusCar);
        if (screenState != 76 && screenState != 77 && screenState != 74) {
            placeCar(player);
        }
        // Track drawing runs only after every car has been placed for this frame.
        drawTrack();
        // Above gear 2 radial speed lines are drawn; above gear 3 moving streaks are added.
        if (player.gear > 2) {
            setFullClip();
            addClipOffset(1, 33, 238, 286);
            for (int corner = 0; corner < 5; corner++) {
                // The sine table wraps at 2048 steps, so reading it at 512 minus the angle gives
                // the cosine. The <<4 here and >>12 below keep the products in fixed point.
                int cosV = MathUtil.sinTable[(512 - cornerAngles[corner][0]) & 0x7ff] << 4;
                int sinV = MathUtil.sinTable[cornerAngles[corner][0] & 0x7ff] << 4;
                int scale = (60 - camOffsetX + cornerAngles[corner][1]) / 10;
                // Angles outside 624..1416 take colorB; the rest take colorA2.
                if (cornerAngles[corner][0] < 624 || cornerAngles[corner][0] > 1416) {
                    screenGraphics.setColor(colorB);
                } else {
                    screenGraphics.setColor(colorA2);
                }
                // Each line runs from radius 20 around (120, 170 + camOffsetX) out to radius
                // scale, with the outer end shifted sideways by horizonShift.
                screenGraphics.drawLine(120 + ((cosV * 20) >> 12), 170 + camOffsetX + ((sinV * 20) >> 12), 120 + horizonShift + ((cosV * scale) >> 12), 170 + camOffsetX + ((sinV * scale) >> 12));
            }
            if (player.gear > 3) {
                // The streak pattern moves on every second frame and cycles through eight frames
                // of pathTable.
                int frame = (frameCount2 >> 1) & 7;
                int[] points = pathTable[frame];
                for (int p = 0; p < points.length; p++) {
                    int base = points[p] * 3;
                    int x1 = (pathPoints2[base] + player.drawX) - (player.direction * 15);
                    int y1 = pathPoints2[base + 1] + player.drawY;
                    // y2 is counted up from the bottom edge. Example: x1 100, y1 200 and y2 300
                    // give (20<<12)/-75 = -1092; times -175, shifted right by 12, that is 46, so
                    // x2 is 74. This keeps the streak on the line through the vanishing point.
                    int y2 = 320 - pathPoints2[base + 2];
                    // project the streak towards the vanishing point at (120, 125)
                    int x2 = y1 == 125 ? x1 : 120 - ((((120 - x1) << 12) / (125 - y1)) * (125 - y2) >> 12);
                    screenGraphics.setColor(14600869);
                    screenGraphics.drawLine(x1, y1, x2, y2);
                }
            }
        }

    }

    /**
     * Reads the neighbour one heading anticlockwise of the given one, so heading 0 wraps to 3. 255
     * passes through unchanged, and a value above 128 becomes 254 minus it, so 200 yields 54.
     */
    private static int sideBefore(int surface, int heading) {
        if (heading == 0) {
            heading = 3;
        } else {
            heading--;
        }
        int side = animBounds[surface][heading];
        if (animBounds[surface][heading] != 255 && side > 128) {
            return 254 - side;
        }
        return side;
    }

    /**
     * Reads the neighbour one heading on, so 3 wraps to 0, with the same 255 and fold-above-128
     * rules as sideBefore.
     */
    private static int sideAfter(int surface, int heading) {
        int side = animBounds[surface][(heading + 1) % 4];
        if (side != 255 && side > 128) {
            return 254 - side;
        }
        return side;
    }

    /**
     * Reads the neighbour at the given heading itself, folded like the other two.
     */
    private static int sideAt(int surface, int heading) {
        int side = animBounds[surface][heading];
        if (side != 255 && side > 128) {
            return 254 - side;
        }
        return side;
    }

    /**
     * Computes the car's row (alongI), depth fraction and lateral offset relative to the player's
     * view. It projects that point and, if it lands in rows 0..5, stores the screen coordinates on
     * the car and files it into the row lists.
     */
    private static void placeCar(Car car) {
        if (!car.active) {
            return;
        }
        // The row offset taken from actorHp depends only on the sign of direction: slot 2 when it
        // is non-negative, slot 0 otherwise.
        int carIndex = direction >= 0 ? 2 : 0;
        int direction4 = getDirection();
        int alongI;
        int alongFrac;
        // On the player's segment but mirrored the other way, progress is counted from the far
        // end. Length 10, progress 2 and offset 0 give row 7, and the fraction becomes 1024 minus
        // it.
        if (car.mirrored != player.mirrored && player.segment == car.segment) {
            alongI = (trackLengths[car.segment] - 1) - car.progress - actorHp[carIndex];
            alongFrac = 1024 - car.alongFrac;
        } else {
            alongI = car.progress - actorHp[carIndex];
            alongFrac = car.alongFrac;
        }
        int lateralFrac = car.lateral;
        // Kinds 1, 2 and 3 may still be shown from a neighbouring segment when they are within
        // 7168 of the player; other kinds are shown only on the player's own segment.
        if (2 == car.kind || 3 == car.kind || 1 == car.kind) {
            int diff = car.distanceToCar(player);
            if (player.segment != car.segment && diff >= 0 && diff <= 7168) {
                // Adding 4 before the modulo keeps the result non-negative for lanePrev down to
                // -4.
                int playerDir = (player.heading + player.lanePrev + 4) % 4;
                boolean playerBefore = false;
                boolean playerAfter = false;
                boolean playerAt = false;
                // Finds which neighbour of the player's surface, relative to playerDir, is the
                // car's segment.
                if (sideBefore(player.surface, playerDir) == car.segment) {
                    playerBefore = true;
                } else if (sideAfter(player.surface, playerDir) == car.segment) {
                    playerAfter = true;
                } else if (sideAt(player.surface, playerDir) == car.segment) {
                    playerAt = true;
                }
                // The car travels across the camera direction, so it sits on a crossing road. Its
                // row comes from the player's segment length plus half the junction length, and
                // its own progress becomes a sideways offset.
                if (direction4 != car.heading && direction4 != (car.heading + 2) % 4) {
                    byte len = animFrameCounts[player.surface];
                    int playerLen = trackLengths[player.segment] + (len / 2);
                    int carLen = trackLengths[car.segment] + (len / 2);
                    int at = -(len / 2);
                    if (playerBefore) {
                        if (car.lateral > 0) {
                            alongI = playerLen - actorHp[carIndex];
                            alongFrac = car.lateral;
                        } else {
                            alongI = (playerLen - 1) - actorHp[carIndex];
                            alongFrac = car.lateral + 1024;
                        }
                    } else if (playerAfter) {
                        if (car.lateral > 0) {
                            alongI = (playerLen - 1) - actorHp[carIndex];
                            alongFrac = 1024 - car.lateral;
                        } else {
                            alongI = playerLen - actorHp[carIndex];
                            alongFrac = -car.lateral;
                        }
                    }
                    // Before the crossing (negative progress) the offset is measured from minus
                    // half the junction length. For example, length 4 and progress -1 give an
                    // offset of 1024 plus alongFrac.
                    if (car.progress >= 0) {
                        at = carLen;
                    }
                    lateralFrac = ((car.progress - at) * 1024) + car.alongFrac;
                    if (Car.isNextDirection(direction4, car.heading)) {
                        lateralFrac = -lateralFrac;
                    }
                } else if ((Car.isNextDirection(playerDir, direction4) && playerBefore) || ((Car.isPrevDirection(playerDir, direction4) && playerAfter) || (playerDir == direction4 && playerAt))) {
                    alongI += trackLengths[player.segment] + animFrameCounts[trackIndex];
                } else {
                    return;
                }
            } else if (player.segment != car.segment) {
                return;
            }
        }
        int outArr[] = new int[4];
        // Only rows 0..5 are drawn, and only when projectPoint accepts the point; outArr returns
        // x, y and a third value stored in combo.
        if (alongI < 6 && alongI >= 0 && projectPoint(outArr, alongI, lateralFrac, alongFrac, car.airTime, car.kind == 0)) {
            car.drawX = outArr[0];
            car.drawY = outArr[1];
            car.combo = outArr[2];
            short count = actorSpawn[alongI];
            Car[] arr = actorBoxes[alongI];
            // A full row drops the car without an error.
            int insertAt = 0;
            // keep the row sorted by depth, farthest first
            if (count < arr.length) {
                while (insertAt < count && arr[insertAt].alongFrac >= alongFrac) {
                    insertAt++;
                }
                // Example: row depths [900, 500] and a new depth 700 give insertAt 1; 500 moves to
                // index 2 and the new car goes in at 1.
                for (int k = count; k > insertAt; k--) {
                    arr[k] = arr[k - 1];
                }
                arr[insertAt] = car;
                actorSpawn[alongI] = (short) (actorSpawn[alongI] + 1);
            }
            // Kinds 0 and 4 are also listed in actorShapes, in placement order rather than by
            // depth.
            if (car.kind == 0 || car.kind == 4) {
                actorShapes[alongI][inputIndex[alongI]] = car;
                inputIndex[alongI] = (short) (inputIndex[alongI] + 1);
            }
        }
    }

    /**
     * Clears every other car, then resets the player at the given position and lane, followed by
     * track, events, camera, score, lap and countdown state. The resets that follow the track
     * selection run after initTrack, selectTrack and updateCamera.
     */
    private static void resetPlayerState(int startX, int startY, int startLane) {
        camOffsetX = 0;
        for (int k = 0; k < enemies.length; k++) {
            enemies[k].active = false;
        }
        bonusCar.active = false;
        for (int k = 0; k < 2; k++) {
            bulletSprites[k].active = false;
        }
        player.reset(startX, startY, 0, 768, startLane);
        player.setHealth(200);
        player.direction = 3;
        // Mirrors the player when its mirror flag disagrees with the segment's partVisible flag.
        if (partVisible[player.segment] != player.mirrored) {
            player.mirrorTrack();
        }
        Car.lastEventTime = 0;
        Car.trackIndex = -1;
        // Outside demo mode, the first three levels of world 0 with cashIndex 0 set tutorialDone;
        // the same case leaves hudVisible and introDone2 false below.
        if (cashIndex == 0 && worldIndex == 0 && levelIndex < 3 && !demoMode) {
            tutorialDone = true;
        }
        for (int k = 0; k < actorList.length; k++) {
            if (actorList[k] != null) {
                actorList[k].active = false;
            }
        }
        crashed2 = false;
        currentLevel2 = -1;
        hoverCol = -1;
        headingAnim = 0;
        // The first level outside demo mode starts the track with 290; all others start with 0.
        initTrack(levelIndex == 0 && !demoMode ? 290 : 0);
        // baseHeight is read after initTrack, so it is the value current once the track is set up.
        player.heading2 += baseHeight;
        player.bumpCount = baseHeight;
        player.driftY = baseHeight;
        resetEvents();
        selectTrack(trackIndex, true);
        direction = -1;
        updateCamera();
        parallaxY = 0;
        horizonY = 240;
        raining = false;
        scoreTarget = 1024;
        for (int k = 0; k < 3; k++) {
            Car.lapTimes[k][1] = 30;
            Car.lapTimes[k][0] = Car.lapTimes[k][1];
        }
        resetRanges();
        // Rescales from a 220 range to the 320-pixel screen; for example 110 becomes 160.
        roadStart = (bgColor * 320) / 220;
        roadEnd = (headerCount * 320) / 220;
        parallaxY = 0;
        bufferIndex = 0;
        bufferReady = false;
        damageFlags = 0;
        // All score displays start equal to scoreTarget, so nothing is eased at the start.
        displayScore = scoreTarget;
        lerpScore = scoreTarget;
        bonusTime = scoreTarget;
        prevAngle = 1024;
        turnOffset = 0;
        stopShake();
        frameCount2 = 0;
        flashTimer = 0;
        Car.speedBonus = 0;
        Car.sceneFlag = 0;
        clampProgress(0);
        countdown = 0;
        cooldown = 0;
        countdownMax = 60;
        countdownDone = false;
        hudStep = 0;
        hudVisible = cashIndex != 0 || worldIndex != 0 || levelIndex >= 3 || demoMode;
        introDone2 = cashIndex != 0 || worldIndex != 0 || levelIndex >= 3 || demoMode;
        animTimerB = 819;
        attackMode = 7;
        pauseMenuOpen = false;
    }

    /**
     * Subtracts or adds 2048 until the angle lies within -1280..1280. 1500 becomes -548 and 3000
     * becomes 952, while 1200 stays as it is because the band is wider than half a turn.
     */
    static int normalizeAngle(int angle) {
        int temp = angle;
        while (temp > 1280 || temp < -1280) {
            if (temp > 1280) {
                temp -= 2048;
            } else if (temp < -1280) {
                temp += 2048;
            }
        }
        return temp;
    }

    /**
     * Allows ten menu levels; this must run before any other menu helper touches these arrays.
     */
    private static void initMenuArrays() {
        menuCursors = new int[10];
        dirtyFlags = new boolean[10];
        menuOffsets = new int[10];
        menuDirty = true;
    }

    /**
     * Returns to depth 0 at the given node and clears the redraw flags of all ten levels.
     */
    private static void resetMenuNode(int node) {
        for (int k = 0; k < 10; k++) {
            dirtyFlags[k] = false;
        }
        comboCounter = 0;
        menuNode = node;
        menuDirty = true;
    }

    /**
     * Pushes the current node and enters the child stored for the selected entry, or goes back
     * when that child is -1. setState runs while menuNode still holds the parent.
     */
    private static void enterMenuChild(int offset) {
        int nextNode = frameTables[menuNode][offset + 3];
        if (nextNode == -1) {
            goBackMenu();
            return;
        }
        int newState = frameTables[nextNode][0];
        menuOffsets[comboCounter] = menuNode;
        setState(newState);
        menuNode = nextNode;
        comboCounter++;
        menuCursors[comboCounter] = 0;
    }

    /**
     * At the root this returns without changes; otherwise it zeroes the cursor of the level being
     * left and pops the parent node and its state.
     */
    private static void goBackMenu() {
        if (comboCounter <= 0) {
            return;
        }
        menuCursors[comboCounter] = 0;
        comboCounter--;
        menuNode = menuOffsets[comboCounter];
        menuDirty = true;
        int backState = frameTables[menuNode][0];
        setState(backState);
    }

    /**
     * Returns true when a confirm key (5, 11 or 18) is pressed while menuDirty is set, playing
     * sound 4 if dirtyB is set. Otherwise key1 or key2 moves up and key3 or key4 moves down, and
     * pressing both cancels out. currentCursor keeps the position from before the move.
     */
    private static boolean moveMenuCursor(int entry, int entryCount, int key1, int key2, int key3, int key4, boolean wrap) {
        if (menuDirty && (saveData[5] < 0 || saveData[11] < 0 || saveData[18] < 0)) {
            if (dirtyB) {
                try {
                    MathUtil.stopSound(0);
                    MathUtil.playSound(4, 0, 1);
                } catch (Exception e) {
                }
            }
            return true;
        }
        currentCursor = menuCursors[entry];
        if (saveData[key1] < 0 || saveData[key2] < 0) {
            menuCursors[entry] = menuCursors[entry] - 1;
            dirtyFlags[entry] = true;
        }
        if (saveData[key3] < 0 || saveData[key4] < 0) {
            menuCursors[entry] = menuCursors[entry] + 1;
            dirtyFlags[entry] = true;
        }
        // Out-of-range positions wrap or clamp. With two entries, moving down from 1 gives 2,
        // which becomes 0 when wrapping and 1 when clamping.
        if (menuCursors[entry] < 0) {
            menuCursors[entry] = wrap ? entryCount - 1 : 0;
        }
        if (menuCursors[entry] > entryCount - 1) {
            menuCursors[entry] = wrap ? 0 : entryCount - 1;
        }
        return false;
    }

    /**
     * Draws the labels from columns 1 and 2 of the current node.
     */
    private static void drawMenuEntries(boolean left, boolean right) {
        if (left) {
            drawMenuItem(frameTables[menuNode][1], true);
        }
        if (!right) {
            return;
        }
        drawMenuItem(frameTables[menuNode][2], false);
    }

    private static void drawMenuItem(int entry, boolean left) {
        int pad1 = 0;
        int pad2 = 0;
        // Entry 10 draws nothing.
        if (entry == 10) {
            return;
        }
        int x = 238;
        int y = 40;
        if (!left) {
            x = 1;
            y = 36;
        }
        fonts[1].palette = 0;
        drawText(entry, 1, x, 318, y);
    }

    /**
     * With clear set, only the first backdrop image is drawn.
     */
    private static void drawBackground(boolean clear) {
        if (backImage != null) {
            screenGraphics.drawImage(backImage, 0, 0, 0);
        }
        if (clear) {
            return;
        }
        if (backImage2 != null) {
            drawHorizonBand(screenGraphics, backImage2);
        }
    }

    /**
     * Fills rows 128..291 black between two coloured rules, then copies 16-pixel strips of
     * pixelBuffer into the rows from 293 down, repeating 16 times across the width.
     */
    private static void drawHorizonBand(Graphics graphics, Image image) {
        graphics.drawImage(image, 0, 0, 0);
        graphics.setColor(0);
        graphics.fillRect(0, 128, 240, 164);
        graphics.setColor(-85727);
        graphics.drawLine(0, 127, 240, 127);
        graphics.drawLine(0, 292, 240, 292);
        for (int row = 0; row < 16; row++) {
            for (int band = 0; band < 4; band++) {
                for (int step = 4; step > band; step--) {
                    graphics.drawRGB(pixelBuffer, 0, 16, row * 16, (293 + band), 16, 1, true);
                }
            }
        }
    }

    private static void setHighlight(int x, int y) {
        highlightX = x;
        highlightY = y;
    }

    private static void setHighlightAlt(int x, int y) {
        highlightX = x;
        highlightY = y;
    }

    /**
     * Acts only while a confirm key (5, 11 or 18) is pressed. Key 0 toggles sound and updates the
     * backlight, key 1 toggles help and vibrates for 200 when it turns on, key 2 toggles music. It
     * returns whether anything changed, and false for other key values.
     */
    private static boolean toggleOption(int key) throws Exception {
        boolean handled = false;
        if (key == 0) {
            if (saveData[5] >= 0 && saveData[11] >= 0 && saveData[18] >= 0) {
                return handled;
            }
            handled = true;
            soundOn2 = !soundOn2;
            setBacklightLevel();
        } else if (key == 1) {
            if (saveData[5] >= 0 && saveData[11] >= 0 && saveData[18] >= 0) {
                return handled;
            }
            handled = true;
            helpOn = !helpOn;
            if (helpOn) {
                vibrate2(200);
            }
        } else if (key == 2) {
            if (saveData[5] >= 0 && saveData[11] >= 0 && saveData[18] >= 0) {
                return handled;
            }
            handled = true;
            musicOn = !musicOn;
        }
        return handled;
    }

    private static void drawSpriteAt(int x, int y) {
        // The animation phase is startTime modulo 512, over a period of 512.
        Car.drawAnimated(bannerSprites[24], 2, x, y, (int) (startTime & 511), 512);
    }

    private static void drawPulseAt(int x, int y, boolean light, int anchor) {
        int variant = light ? 0 : 1;
        int frameCount = bannerSprites[24].frameCount(variant);
        // The frame cycles with animFrame4, taken modulo the chosen variant's frame count.
        bannerSprites[24].drawFrame(screenGraphics, variant, animFrame4 % frameCount, x, y, anchor);
    }

    private static void clipRow(int row) {
        // Limits drawing to an 18-pixel band centred on row, then repaints the backdrop inside it.
        screenGraphics.setClip(0, row - 9, 240, 18);
        drawBackground(false);
    }

    private static void drawHeaderRow(int x, int y, boolean light, int anchor) {
        int variant = light ? 0 : 1;
        int frameCount = bannerSprites[25].frameCount(variant);
        screenGraphics.setColor(0);
        screenGraphics.drawLine(0, y - 9, 240, y - 9);
        // A 16-pixel gradient bar with dark rules 9 pixels above and 8 pixels below y.
        fillGradient(screenGraphics, 0, (y - 5) - 3, 240, 16, 16691750, 16677961, true);
        screenGraphics.setColor(0);
        screenGraphics.drawLine(0, (y + 15) - 7, 240, (y + 15) - 7);
        bannerSprites[25].drawFrame(screenGraphics, variant, animFrame4 % frameCount, x, y - 1, anchor);
    }

    private static boolean updateOptionRow(int row, int labelTex) {
        // The first call after needsRedraw resets the cursor and repaints everything; after that,
        // the page is repainted only when this row's dirty flag is set.
        if (needsRedraw) {
            menuCursors[row] = 0;
            needsRedraw = false;
            setClipOffset(0, 0, 240, 320);
            setHighlight(68, 204 + (menuCursors[row] * 19));
            drawBackground(false);
            drawText(labelTex, 0, 18, 145, 6);
            drawMenuItem(116, false);
            drawMenuItem(118, true);
            setClipOffset(0, 0, 240, 320);
        } else if (dirtyFlags[row]) {
            drawBackground(false);
            drawText(labelTex, 0, 18, 145, 6);
            drawMenuItem(116, false);
            drawMenuItem(118, true);
        }
        // The highlight follows the cursor over two rows, 19 pixels apart, at y 204 and 223.
        setHighlightAlt(68, 204 + (menuCursors[row] * 19));
        drawHeaderRow(highlightX, highlightY, true, 0);
        drawText(110, 0, 68, 204, 6);
        drawText(111, 0, 68, 223, 6);
        // Key 19 resets the cursor and reports true without reading any other input.
        if (saveData[19] < 0) {
            menuCursors[row] = 0;
            return true;
        }
        // Two wrapping entries, moved up by keys 1 and 8 and down by keys 2 and 14.
        return moveMenuCursor(row, 2, 1, 8, 2, 14, true);
    }

    private static void drawLoadingScreen(Graphics graphics) {
        // Bank 6 is loaded only when missing; a load failure is ignored, and the text still draws.
        if (bannerSprites[6] == null) {
            try {
                MathUtil.openPack("/6");
                loadBank(6, false);
                MathUtil.closePack();
            } catch (Exception ignored) {
            }
        }
        if (bgImage != null) {
            graphics.drawImage(bgImage, 0, 0, 0);
        }
        graphics.setClip(0, 0, 240, 109);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 109);
        graphics.setClip(0, 224, 240, 96);
        graphics.setColor(0);
        graphics.fillRect(0, 224, 240, 96);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(-85727);
        graphics.fillRect(0, 107, 240, 1);
        graphics.setColor(-85727);
        graphics.fillRect(0, 225, 240, 1);
        graphics.setColor(-85727);
        drawText(93, 0, 120, 3, 17);
        drawBytesShadow(wrapTextBytes(MathUtil.getText(94), 1, 212), 1, 13, 29, 20);
        drawBytesShadow(wrapTextBytes(MathUtil.getText(95), 1, 212), 1, 13, 244, 20);
    }

    private static void drawResultScreen(boolean full) {
        // Shows the loading screen, a plain background, or a level card chosen by a global level
        // index.
        int index = 0;
        int total = 0;
        int textY = 103;
        hasSave = false;
        if (!full) {
            // The index sums cellWidths over the earlier cashIndex groups and then adds
            // worldIndex; widths {5, 5} with cashIndex 1 and worldIndex 2 give 7.
            for (int k = 0; k < cashIndex; k++) {
                total += cellWidths[k];
            }
            index = total + worldIndex;
            // Index 0 outside demo mode shows the loading screen instead and sets hasSave.
            if (index == 0 && !demoMode) {
                hasSave = true;
                drawLoadingScreen(screenGraphics);
                return;
            }
        }
        setClipOffset(0, 0, 240, 320);
        if (full) {
            drawBackground(true);
            return;
        }
        drawBattleFrame(screenGraphics);
        // title text, body text, image id, banner frame, extra bank offset
        short[][] entries = {new short[]{116, 117, -1, 1, -1}, new short[]{128, 129, -1, -1, -1}, new short[]{98, 99, -1, -1, -1}, new short[]{102, 103, -1, -1, -1}, new short[]{118, 119, -1, 0, -1}, new short[]{134, 135, -1, -1, 2}, new short[]{132, 133, -1, -1, 1}, new short[]{106, 107, -1, -1, -1}, new short[]{130, 131, -1, -1, -1}, new short[]{138, 139, -1, -1, 0}, new short[]{110, 111, -1, -1, -1}, new short[]{112, 113, -1, -1, -1}, new short[]{140, 141, -1, 4, -1}, new short[]{114, 115, -1, -1, -1}, new short[]{124, 125, -1, 3, -1}};
        // In demo mode the card whose banner frame matches the current tile id is chosen instead.
        if (demoMode) {
            for (int k = 0; k < entries.length; k++) {
                if (getCurrentTileId() == entries[k][3]) {
                    index = k;
                    k = entries.length;
                }
            }
        }
        // After all levels are cleared, or past the end of the table, a generic message is shown.
        if (allCleared || index >= entries.length) {
            drawText(96, 0, 13, 52, 20);
            drawBytesShadow(wrapTextBytes(MathUtil.getText(97), 1, 220), 1, 13, 160, 6);
            return;
        }
        // Each bank is loaded, drawn once and freed straight away. Any failure skips the remaining
        // art, but the title and body text below still draw.
        try {
            if (bannerSprites[26] == null && entries[index][3] != -1) {
                MathUtil.openPack("/6");
                loadBank(26, true);
                MathUtil.closePack();
            }
            if (entries[index][3] != -1 && bannerSprites[26] != null) {
                bannerSprites[26].drawFrame(screenGraphics, entries[index][3], 120, textY + 12, 0);
                // The body text is pushed below the banner by its height plus 10.
                textY += 10 + bannerSprites[26].frameHeight(entries[index][3]);
                freeBank(26);
                System.gc();
            }
            if (wideImage == null && entries[index][2] != -1) {
                MathUtil.openPack("/5");
                wideImage = MathUtil.loadImage(entries[index][2]);
                MathUtil.closePack();
            }
            if (wideImage != null) {
                for (int x = 0; x < 240; x += 176) {
                    screenGraphics.drawImage(wideImage, x, 293, 36);
                }
                wideImage = null;
                System.gc();
            }
            if (entries[index][4] != -1 && bannerSprites[3 + entries[index][4]] == null) {
                MathUtil.openPack("/6");
                loadBank(3 + entries[index][4], false);
                // Extra banks are indexed from 3 and drawn with palette 2.
                bannerSprites[3 + entries[index][4]].palette = 2;
                MathUtil.closePack();
            }
            if (entries[index][4] != -1 && bannerSprites[3 + entries[index][4]] != null) {
                bannerSprites[3 + entries[index][4]].drawFrame(screenGraphics, 1, 0, 220, 0);
                freeBank(3 + entries[index][4]);
                System.gc();
            }
        } catch (Exception ignored) {
        }
        drawText(entries[index][0], 0, 13, 50, 20);
        drawBytesShadow(wrapTextBytes(MathUtil.getText(entries[index][1]), 1, 220), 1, 13, textY, 20);
    }

}
