/*
 * Runs one step of the game's simulation and the helpers it leans on. updateFrame advances the
 * player, two or four enemies, the current level's actors and the bonus car. It re-picks lanes and
 * turns hits into eventFlags. It then derives camera, parallax and road values from the player's
 * position and calls pickTarget. pickTarget walks attackSeq for something in range and either
 * fires handleAttack or stores the attackMode, aim point and target that drawAim renders. Track
 * cells are read and cleared by tileAt and clearTile, which wrap indices past a segment into the
 * per-surface animSeqA rows.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    static final int[] stageIds = { 25, 26, 27, 28, 29 };
    static final int[] SONG_IDS;
    static final int[] BOOST_SOUNDS;
    static final int[] BOMB_SOUNDS;
    /**
     * Bit flags ORed into eventFlags during a frame; they are distinct powers of two so several
     * can be raised at once, e.g. damage plus reload gives 66.
     */
    private static final int EVT_DAMAGE = 2;
    private static final int EVT_BOMB = 4;
    private static final int EVT_RELOAD = 64;
    private static final int EVT_CLEAR = 32;
    /**
     * attackMode values for which drawAim draws no reticle and handleAttack does nothing;
     * pickTarget stores ATK_NONE when unarmed or when nothing is found.
     */
    static final int ATK_NAV = 5;
    private static final int ATK_NONE = 7;
    private static final int AMMO_MULT = 1;
    static Graphics screenGraphics;
    static long frameClock;
    static boolean paused;
    static int screenState;
    static boolean dirty;
    static int scrollSpeed;
    static Image bgImage;
    static Image backImage;
    static boolean demoMode;
    static int playMode;
    static int camOffsetX;
    static int angleBase;
    static int angleDelta;
    static int heading;
    static int relAngle;
    static int depthBias;
    static int angleIdx;
    static int playerPos;
    static int camYFrac;
    static int camCol;
    static int extraOffset;
    static int baseDepth;
    static int horizonY;
    static int lastSegment;
    static int bgColor;
    static int roadStart;
    static int parallaxY;
    static int parallaxBase;
    static int headerCount;
    static int roadEnd;
    static int heightCells;
    static int halfWidth;
    static byte lanes;
    static int activeLayers;
    static int layerMask;
    static int carColorIndex[];
    static byte trackLengths[];
    static short segmentOffsets[];
    static byte heightMap[];
    static int headingAnim;
    static byte depthTable[];
    static int direction;
    static short animSeqA[][];
    /**
     * Flat queue of 11-int records written by queueEvent; record n starts at n * 11.
     */
    static int eventQueue[];
    static int eventSlot[];
    /**
     * Scratch for the side tests: entries 0-5 hold two difference vectors and 6-7 the x and y of
     * their cross product, as longs so the products don't overflow int.
     */
    static long crossBuf[];
    static int eventCount;
    static int cameraX2;
    static int cameraY3;
    static int probeX;
    static int probeY;
    static int centerX;
    /**
     * cellIndex[worldIndex][levelIndex] picks the current level's entry in pathPoints, pathFlagsB,
     * the byte grids and one ammo slot.
     */
    static short cellIndex[][];
    static int carTypeIds[];
    static short pathPoints[];
    static byte pathFlagsB[];
    static byte byteGridA[][];
    static byte byteGridB[][];
    static byte byteGridF[][];
    static int worldIndex;
    static int levelIndex;
    static int curKind;
    static int carIndex;
    static short portalTargets[][];
    static int intTableN[];
    static int cacheHead;
    static byte byteTableF[];
    static short cacheValue[];
    /**
     * Per-segment tile rows; cells outside 0..trackLengths[segment]-1 are read from animSeqA
     * instead.
     */
    static short frameTable2[][];
    static Car player;
    static Car enemies[];
    static Car actorList[];
    static Car bonusCar;
    static Car bulletSprites[];
    static short ammo[];
    static int frameCount2;
    static int attackTable[][];
    static int ammoCount;
    static int eventFlags;
    static int armorLevel;
    static int cooldown;
    static int targetX[];
    static int targetY[];
    static int targetCount;
    static int animTick2;
    static int bombTimerB;
    static int cash;
    static int flashTimer2;
    static int flashPhase;
    static int effectTimerB;
    static Car target;
    static boolean aiming;
    static boolean armed;
    static int attackMode;
    static int attackFrame;
    static int fxCounter;
    static int aimX;
    static int aimY;
    static int[] attackSeq;
    static int difficulty2;

    /**
     * Advances everything by dt, then derives camera values. The order matters: collisions read
     * positions already updated this frame, and the camera and targeting read the player's final
     * position. aiming is cleared at the start of every frame.
     */
    private static void updateFrame(int dt) throws Exception {
        frameCount2++;
        aiming = false;
        player.setHeading(dt);
        player.update3(dt);

        // Only two enemies take part when screenState is 85 and four otherwise; the hit loop below
        // uses the same bound.
        for (int i = 0; i < (screenState == 85 ? 2 : 4); i++) {
            enemies[i].update4(dt);
            // Collision runs only for an enemy inside the segment's length on the player's segment
            // and fewer than six cells ahead or behind. The bounds are strict, so a gap of 5
            // counts and a gap of 6 does not.
            if (enemies[i].progress >= 0 &&
                    enemies[i].progress <= (int) trackLengths[enemies[i].segment] &&
                    enemies[i].segment == player.segment &&
                    enemies[i].cellIndex < player.cellIndex + 6 && enemies[i].cellIndex > player.cellIndex - 6) {
                enemies[i].handleCollision();
            }
            enemies[i].update3(dt);

            // One-shot latch: at cell 0, or while direction is 3, a processed car picks a new pace
            // once and clears processed. It is re-armed only at cell 1 or once direction leaves 3,
            // so the pick doesn't repeat every frame. Direction 3 also negates an enemy's lateral.
            if ((enemies[i].progress == 0 || direction == 3) && enemies[i].processed) {
                if (direction == 3) enemies[i].lateral = -enemies[i].lateral;
                // These locals shadow the static layerMask, which is why the static is reached as
                // Game.layerMask. A car on the other mirror side from the player draws from the
                // complementary lanes, e.g. 6 lanes with 2 active gives 4 choices and the inverted
                // mask.
                int maxLanes, layerMask;
                if (enemies[i].mirrored != player.mirrored) {
                    maxLanes = lanes - activeLayers;
                    layerMask = ~Game.layerMask;
                } else {
                    maxLanes = activeLayers;
                    layerMask = Game.layerMask;
                }
                // The random count from randomRange(1, maxLanes + 1) goes to findFreeSlot together
                // with the mask and the current cell.
                int heading = MathUtil.randomRange(1, maxLanes + 1);
                enemies[i].pace = enemies[i].findFreeSlot(layerMask, heading, enemies[i].progress);
                enemies[i].processed = false;
            } else if (!enemies[i].processed && (enemies[i].progress == 1 || direction != 3)) {
                enemies[i].processed = true;
            }
        }

        // For kind 4, with no actor 0 on the player's segment and the player at progress -7 on a
        // segment matching the car type, this picks two random cells in 7..length-1. It clears
        // both and places actor 0 there, recording the spawn in the level's grids. Requiring a
        // length above 7 keeps the modulo divisor positive.
        if (curKind == 4) {
            if (actorList[0] != null && actorList[0].segment != player.segment &&
                    player.progress == -7 &&
                    carColorIndex[player.segment] == carTypeIds[carIndex] &&
                    trackLengths[player.segment] > 7) {
                int enemyLane = Math.abs(MathUtil.nextRandom()) % (trackLengths[player.segment] - 7) + 7;
                int enemyPos = Math.abs(MathUtil.nextRandom()) % (trackLengths[player.segment] - 7) + 7;
                // Keeps the two picks apart by moving the second one cell further.
                if (enemyLane == enemyPos) enemyPos++;
                clearTile(player.segment, player.surface, enemyLane);
                clearTile(player.segment, player.surface, enemyPos);
                // behind is 1 or 0 with even odds. At 0 the speed is negated and facing turns to
                // the opposite of four headings, e.g. heading 3 gives (3 + 2) % 4 = 1.
                int behind = Math.abs(MathUtil.nextRandom()) % 2 == 0 ? 1 : 0;
                pathFlagsB[cellIndex[worldIndex][levelIndex]] = 1;
                byteGridF[cellIndex[worldIndex][levelIndex]][0] = 1;
                byteGridB[cellIndex[worldIndex][levelIndex]][0] = (byte) enemyPos;
                byteGridA[cellIndex[worldIndex][levelIndex]][0] = (byte) player.segment;
                int half = 760;
                int facing = player.heading;
                if (behind == 0) {
                    half = -760;
                    facing = (player.heading + 2) % 4;
                }
                int rocketX = 1023;
                int speedY = half;
                int rocketFacing = facing;
                // reset and spawn take the speed and the 1023 value in swapped argument positions;
                // the fields set afterwards give actor 0 three health, group 0 and state 4.
                actorList[0].reset(player.segment, enemyLane, rocketX, speedY, rocketFacing);
                actorList[0].spawn(player.segment, enemyLane, speedY, rocketX, 0);
                actorList[0].setHealth(3);
                actorList[0].fallbackSpeed = 0;
                actorList[0].kind2 = 0;
                actorList[0].isBoss = false;
                actorList[0].blocked = false;
                actorList[0].flags = 3;
                actorList[0].group = 0;
                actorList[0].state = 4;
            }
        }

        // pathPoints gives how many actorList slots the level uses, and null slots are skipped.
        // The collision window and lane latch match the enemies', without the lateral flip.
        for (int i = 0; i < pathPoints[cellIndex[worldIndex][levelIndex]]; i++) {
            if (actorList[i] != null) {
                actorList[i].update3(dt);
                actorList[i].update2(dt);
                if (actorList[i].progress >= 0 &&
                        actorList[i].progress <= (int) trackLengths[actorList[i].segment] &&
                        actorList[i].segment == player.segment &&
                        actorList[i].cellIndex < player.cellIndex + 6 && actorList[i].cellIndex > player.cellIndex - 6) {
                    actorList[i].handleCollision();
                }
                if ((actorList[i].progress == 0 || direction == 3) && actorList[i].processed) {
                    int maxLanes, layerMask;
                    if (actorList[i].mirrored != player.mirrored) {
                        maxLanes = lanes - activeLayers;
                        layerMask = ~Game.layerMask;
                    } else {
                        maxLanes = activeLayers;
                        layerMask = Game.layerMask;
                    }
                    int heading = MathUtil.randomRange(1, maxLanes + 1);
                    actorList[i].pace = actorList[i].findFreeSlot(layerMask, heading, actorList[i].progress);
                    actorList[i].processed = false;
                } else if (!actorList[i].processed && (actorList[i].progress == 1 || direction != 3)) {
                    actorList[i].processed = true;
                }
            }
        }

        // Kind 5 sets difficulty2 to 1 every frame and ranks every live actor.
        if (curKind == 5) {
            difficulty2 = 1;
            for (int i = 0; i < pathPoints[cellIndex[worldIndex][levelIndex]]; i++) {
                if (actorList[i] != null) actorList[i].updateRank();
            }
        }

        // The bonus car always runs update but runs update3 only while active. It collides when it
        // is on the other mirror side, or level with or ahead of the player on the same segment.
        if (bonusCar.active) bonusCar.update3(dt);
        bonusCar.update(dt);
        if (bonusCar.mirrored != player.mirrored || (bonusCar.segment == player.segment && bonusCar.progress >= player.progress)) {
            bonusCar.handleCollision();
        }
        // Flags are cleared here, part way through the frame, so the frame ends with only what the
        // hit checks below and pickTarget raise.
        eventFlags = 0;
        if ((bonusCar.progress == 0 || direction == 3) && bonusCar.processed) {
            int maxLanes, layerMask;
            if (bonusCar.mirrored != player.mirrored) {
                maxLanes = lanes - activeLayers;
                layerMask = ~Game.layerMask;
            } else {
                maxLanes = activeLayers;
                layerMask = Game.layerMask;
            }
            int heading = MathUtil.randomRange(1, maxLanes + 1);
            bonusCar.pace = bonusCar.findFreeSlot(layerMask, heading, bonusCar.progress);
            bonusCar.processed = false;
        } else if (!bonusCar.processed && (bonusCar.progress == 1 || direction != 3)) {
            bonusCar.processed = true;
        }

        // Player collision and the hit tests are skipped in screenState 76 and 77.
        if (screenState != 76 && screenState != 77) {
            player.handleCollision();
        }

        if (!player.airborne && screenState != 76 && screenState != 77) {
            for (int i = 0; i < pathPoints[cellIndex[worldIndex][levelIndex]]; i++) {
                // In kind 1, a hit from any live actor empties the current car's ammo slot.
                if (actorList[i] != null && actorList[i].active && actorList[i].checkHit(player, false) && curKind == 1) {
                    ammo[carIndex] = 0;
                }
            }
            for (int i = 0; i < (screenState == 85 ? 2 : 4); i++) {
                // Enemy hits add EVT_DAMAGE, and are also skipped in screenState 74.
                if (enemies[i] != null && enemies[i].active && screenState != 76 && screenState != 77 &&
                        screenState != 74 && enemies[i].checkHit(player, false)) {
                    eventFlags |= EVT_DAMAGE;
                }
            }
        }

        for (int i = 0; i < 2; i++) bulletSprites[i].update();

        // A grounded player gets a second collision pass and a hit test against an active bonus
        // car.
        if (!player.airborne && bonusCar.active) {
            bonusCar.handleCollision();
            bonusCar.checkHit(player, false);
        }

        // Example: halfWidth 40 and lastSegment 9 give 240 + 20 - 10 = 250.
        horizonY = 240 + (halfWidth >> 1) - (lastSegment + 1);

        playerPos = player.progress;
        // Positions are fixed point with 1024 units per cell, and the camera trails the player by
        // 720 + camOffsetX. A negative remainder borrows a cell, e.g. alongFrac 300 with
        // camOffsetX 0 gives -420, then 604 in cell progress - 1.
        camYFrac = player.alongFrac - (720 + camOffsetX);

        int depthArg;
        // On the track the slope comes from heightMap at segmentOffsets[segment] + progress, the
        // segment's start in the flat table. Outside the segment an angle input of 0 is used and
        // depth stays at baseDepth.
        if (playerPos >= 0 && playerPos < (int) trackLengths[player.segment]) {
            if (camYFrac < 0) {
                camYFrac += 1024;
                playerPos--;
                angleIdx = (-heightMap[segmentOffsets[player.segment] + player.progress] >> 10) - angleBase;
                camCol = player.lateral;
                // Subtraction binds tighter than &, so the index is (512 - angle) & 0x7FF,
                // wrapping into a 2048-entry table. << 10 >> 12 scales the entry by 1024/4096, one
                // full cell; the next term scales it by alongFrac/4096.
                camCol -= MathUtil.sinTable[512 - angleIdx & 0x7FF] << 10 >> 12;
                camCol -= MathUtil.sinTable[512 - (angleIdx + heightMap[segmentOffsets[player.segment] + player.progress]) & 0x7FF] * player.alongFrac >> 12;
            } else {
                angleIdx = (heightMap[segmentOffsets[player.segment] + player.progress] * 1024 >> 10) - angleBase;
                camCol = player.lateral - (MathUtil.sinTable[512 - angleIdx & 0x7FF] * player.alongFrac >> 12);
            }
            camCol += extraOffset;
            // The & 0x7FF keeps the angle term within 0..2047, so 240 times it over 2048 stays
            // below 240, and % 240 wraps the sum with parallaxBase.
            parallaxY = (parallaxBase + (240 * (((heading + headingAnim) << 7) / heightCells & 0x7FF) >> 11)) % 240;
            depthArg = baseDepth + (depthTable[segmentOffsets[player.segment] + player.progress] * player.alongFrac >> 10);
        } else {
            if (camYFrac < 0) {
                camYFrac += 1024;
                playerPos--;
                angleIdx = 0 - angleBase;
                camCol = player.lateral;
                camCol -= MathUtil.sinTable[512 - angleIdx & 0x7FF] << 10 >> 12;
                camCol -= MathUtil.sinTable[512 - (angleIdx + 0) & 0x7FF] * player.alongFrac >> 12;
            } else {
                angleIdx = 0 - angleBase;
                camCol = player.lateral - (MathUtil.sinTable[512 - angleIdx & 0x7FF] * player.alongFrac >> 12);
            }
            parallaxY = (parallaxBase + (240 * ((angleDelta << 7) / heightCells & 0x7FF) >> 11)) % 240;
            depthArg = baseDepth;
        }
        // Uses the same wrapped lookup and 1024/4096 scaling as camCol.
        depthBias = MathUtil.sinTable[512 - depthArg & 0x7FF] << 10 >> 12;

        // Multiplying before dividing keeps precision in integer math, e.g. bgColor 110 gives 160
        // - lastSegment.
        roadStart = bgColor * 320 / 220 - lastSegment;
        roadEnd = headerCount * 320 / 220 - lastSegment;
        updateShake(dt);
        updateSprites(dt);

        // Targeting runs only while Car is not paused and either AI is enabled or armorLevel is 0.
        if (!Car.paused && (!Car.aiDisabled || armorLevel == 0)) {
            pickTarget();
        }

        // cooldown is not clamped at zero, e.g. 5 - 16 leaves -11.
        if (cooldown > 0) cooldown -= dt;
    }

    /**
     * Applies the attack that pickTarget passes as its attackMode. Modes 0, 2 and 100 need a
     * target and return without one. Any other mode does nothing.
     */
    private static void handleAttack(int type) {
        switch (type) {
            case 0:
                if (target == null) return;
                // In kind 1 the shot costs the car 100 ammo instead of doing damage; otherwise
                // damage comes from column 2 of the player's attackTable row.
                if (curKind == 1) {
                    ammo[carIndex] -= 100;
                } else {
                    target.takeDamage(attackTable[player.soundId2][2]);
                }
                eventFlags |= EVT_RELOAD;
                return;
            case 2:
                if (target == null) return;
                target.aggressive = true;
                eventFlags |= EVT_RELOAD;
                return;
            case 3:
                // Clears attackFrame, the cell that the mode 3 scan in pickTarget found, and
                // counts a strike.
                clearTile(player.segment, player.surface, attackFrame);
                addStrike();
                return;
            case 4:
                targetCount = 0;
                eventFlags |= EVT_RELOAD;
                return;
            case 100:
                if (target == null) return;
                target.takeDamage(attackTable[player.soundId2][2]);
                eventFlags |= EVT_CLEAR;
                return;
            default:
                return;
        }
    }

    /**
     * Does nothing useful unless armed with ammo. While boostTimer3 runs and aiming is set, it
     * fires the current attackMode without searching. Otherwise it walks attackSeq in order and
     * stops at the first entry that finds something, so earlier entries win.
     */
    private static void pickTarget() {
        if (!armed || ammoCount <= 0) {
            attackMode = ATK_NONE;
            return;
        }
        if (player.boostTimer3 > 0 && aiming) {
            handleAttack(attackMode);
            if (curKind == 4 && carColorIndex[player.segment] == carTypeIds[carIndex]) {
                // In kind 4 on a matching segment, firing drains 2 from the level's ammo slot on
                // each frame this branch runs.
                ammo[cellIndex[worldIndex][levelIndex]] -= AMMO_MULT * 2;
            }
            return;
        }
        boolean found = false;
        int i = 0;
        Car car = null;
        // Range is in cells, from column 3 of the player's attackTable row; 1024 * range converts
        // it to the fixed-point distance units.
        int range = attackTable[player.soundId2][3];
        // the attack mode becomes the value of the first entry that finds something
        for (; !found && i < attackSeq.length; i++) {
            switch (attackSeq[i]) {
                case 0:
                    car = player.findNearest(actorList, 3, 0, 1024 * range);
                    found = car != null;
                    break;
                case 2:
                    car = player.findNearest(enemies, screenState == 85 ? 2 : 4, 0, 1024 * range);
                    // An enemy with y at or below zero is not taken.
                    if (car != null && car.y <= 0) {
                        car = null;
                    }
                    found = car != null;
                    break;
                case 3: {
                    // Scans forward one cell at a time from tileProgress + 1 and stops after
                    // progress + range, e.g. tileProgress 10, progress 10 and range 3 check 11, 12
                    // and 13. Only cache tiles tagged 4096 whose slot has a portal target and type
                    // 0 qualify.
                    int tilePos = player.tileProgress;
                    do {
                        if (tilePos == player.progress + range) {
                            break;
                        }
                        tilePos++;
                        int tile = tileAt(player.segment, player.surface, tilePos);
                        if ((tile & 0xF000) == 4096) {
                            // The low 11 bits select the cache slot, so the 2048 bit that tileAt
                            // may flip doesn't change the lookup.
                            int cellIdx = byteTableF[tile & 0x7FF] & 255;
                            int cellType = intTableN[cellIdx];
                            if (portalTargets[cellIdx] != null && cellType == 0) {
                                found = true;
                                attackFrame = tilePos;
                                Car.shadowFrame = portalTargets[cellIdx][0];
                                Car.shadowX = portalTargets[cellIdx][1];
                            }
                        }
                    } while (!found);
                    break;
                }
                case 4: {
                    // Distance is whole cells times 1024 plus the fraction difference. minDist
                    // starts one past the range, and a target behind the player gives a negative
                    // value, which also qualifies. car stays null here, so this mode returns
                    // before the aim is set.
                    int minIdx = -1;
                    int minDist = 1024 * range + 1;
                    for (int j = 0; j < targetCount; j++) {
                        int targetDist = 1024 * (targetX[j] - player.progress) + targetY[j] - player.alongFrac;
                        if (targetDist < minDist) {
                            minDist = targetDist;
                            minIdx = j;
                        }
                    }
                    found = minIdx > -1;
                    break;
                }
                case 100:
                    if (bonusCar != null && bonusCar.active) {
                        int dist = bonusCar.distanceToCar(player);
                        if (dist >= 0 && dist < 1024 * range && dist < Integer.MAX_VALUE) {
                            car = bonusCar;
                            found = true;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        if (found) {
            // The loop has already stepped i past the hit, e.g. a hit at attackSeq[2] leaves i at
            // 3 and the mode is attackSeq[2].
            attackMode = attackSeq[i - 1];
            // Modes that find no car leave the aim and target as they were.
            if (car == null && attackMode != 1) {
                return;
            }
            aimX = car.drawX;
            aimY = car.drawY;
            if (attackMode != 1) {
                target = car;
            }
        } else {
            attackMode = ATK_NONE;
        }
    }

    /**
     * Draws reticle frame 5 while aiming and frame 4 otherwise, 3 pixels above the aim point;
     * nothing is drawn in ATK_NONE or ATK_NAV.
     */
    private static void drawAim() {
        if (attackMode != ATK_NONE && attackMode != ATK_NAV) {
            if (aiming) {
                Car.skidSprite.draw(screenGraphics, 5, aimX, aimY - 3, 0);
            } else {
                Car.skidSprite.draw(screenGraphics, 4, aimX, aimY - 3, 0);
            }
        }
        // The sign animation plays while fxCounter is at most 819 and advances by scrollSpeed per
        // draw. Starting from 0 at 100 per draw, that is nine draws.
        if (fxCounter <= 819) {
            Car.drawAnimated(Car.signSprite, 6, aimX + 0, aimY, fxCounter, 819);
            fxCounter += scrollSpeed;
        }
    }

    /**
     * Has effect only in ATK_NAV, where it moves the aim point and sets player.crashed from hit.
     */
    private static void setAim(int mode, int x, int y, boolean hit) {
        if (attackMode == ATK_NAV) {
            aimX = x;
            aimY = y;
            player.crashed = hit;
        }
    }

    /**
     * Counts a strike. It is skipped in playMode 0 for world 0 levels below 3 unless in demo;
     * otherwise it raises EVT_BOMB and adds 20 to effectTimerB.
     */
    static void addStrike() {
        if (playMode == 0 && worldIndex == 0 && levelIndex < 3 && !demoMode) {
            return;
        }
        eventFlags |= EVT_BOMB;
        effectTimerB += 20;
        // Past that opening range, or in any other play mode, and outside demo, time left on
        // flashTimer2 is paid into cash before the flash restarts at 50. For example, 12 remaining
        // adds 12.
        if ((playMode == 0 && (worldIndex > 1 || (worldIndex == 1 && levelIndex >= 3))) || playMode > 0) {
            if (!demoMode) {
                if (flashTimer2 != 0) {
                    cash += flashTimer2;
                }
                flashTimer2 = 50;
                flashPhase = 0;
                animTick2 = 0;
                bombTimerB = 3;
            }
        }
    }

    /**
     * Inside 0..length-1 this reads frameTable2. Outside, it wraps into the surface's animSeqA
     * row: past the end subtracts the length, and negative adds centerX. A mirrored player
     * reverses the index as centerX - idx - 1, and relAngle picks the row half and the 2048 flip.
     * Example: length 20, cellIdx 22, centerX 8, mirrored, relAngle 512 gives 2, then 5, then 13,
     * flipped.
     */
    static int tileAt(int segment, int surface, int cellIdx) {
        if (cellIdx >= (int) trackLengths[segment] || cellIdx < 0) {
            int idx = cellIdx;
            if (cellIdx >= (int) trackLengths[segment]) {
                idx = cellIdx - (int) trackLengths[segment];
            } else if (cellIdx < 0) {
                idx = cellIdx + centerX;
            }
            if (player.mirrored) {
                idx = centerX - idx - 1;
            }
            // The second half of the row is used unless relAngle lies in (-256, 256], (-1280,
            // -768] or (768, 1280].
            if ((relAngle <= -256 || relAngle > 256) &&
                    (relAngle <= -1280 || relAngle > -768) &&
                    (relAngle <= 768 || relAngle > 1280)) {
                idx += centerX;
            }
            try {
                // An index outside the row yields 0.
                if (idx < 0 || idx >= animSeqA[surface].length) {
                    return 0;
                }
                int cell = animSeqA[surface][idx];
                // A relAngle in (256, 1280) or (-1792, -768) flips bit 2048 of the cell.
                if ((relAngle > 256 && relAngle < 1280) ||
                        (relAngle < -768 && relAngle > -1792)) {
                    cell ^= 2048;
                }
                return cell;
            } catch (Exception e) {
                return 0;
            }
        }
        return frameTable2[segment][cellIdx];
    }

    /**
     * Zeroes the tile that tileAt would return, using the same wrapping, mirroring and half
     * selection.
     */
    static void clearTile(int segment, int surface, int cellIdx) {
        if (cellIdx >= (int) trackLengths[segment] || cellIdx < 0) {
            int idx = cellIdx;
            if (cellIdx >= (int) trackLengths[segment]) {
                idx = cellIdx - (int) trackLengths[segment];
            } else if (cellIdx < 0) {
                idx = cellIdx + centerX;
            }
            if (player.mirrored) {
                idx = centerX - idx - 1;
            }
            if ((relAngle <= -256 || relAngle > 256) &&
                    (relAngle <= -1280 || relAngle > -768) &&
                    (relAngle <= 768 || relAngle > 1280)) {
                idx += centerX;
            }
            animSeqA[surface][idx] = 0;
            return;
        }
        frameTable2[segment][cellIdx] = 0;
    }

    /**
     * | binds looser than &, so the stored value is 4096 | (cacheHead & 255), and slots above 255
     * alias, e.g. 260 gives 4. cacheHead is not advanced here, so calls that don't change it reuse
     * one slot.
     */
    static void cacheTile(int segment, int cellIdx, short glyph, byte flag) {
        byteTableF[cacheHead] = flag;
        cacheValue[cacheHead] = glyph;
        frameTable2[segment][cellIdx] = (short) (4096 | cacheHead & 255);
    }

    /**
     * Old records stay in eventQueue and are overwritten as the count grows again.
     */
    static void resetEvents() {
        eventCount = 0;
        int i = 0;
        while (i < 150) {
            eventSlot[i] = -1;
            i++;
        }
    }

    /**
     * Appends one 11-int record at eventCount * 11 and bumps the count. The last field always has
     * bit 65536 set, so it is never zero once stored.
     */
    private static void queueEvent(
            int prev, int next, int entityA,
            int fromKind, int toKind, int handle, int count,
            int targetKind, int targetX, int targetY,
            int targetZ) {
        int base = eventCount * 11;
        eventQueue[base + 0] = prev;
        eventQueue[base + 1] = next;
        eventQueue[base + 2] = entityA;
        eventQueue[base + 3] = fromKind;
        eventQueue[base + 4] = toKind;
        eventQueue[base + 5] = handle;
        eventQueue[base + 6] = count;
        eventQueue[base + 7] = targetKind;
        eventQueue[base + 8] = targetX;
        eventQueue[base + 9] = targetY;
        eventQueue[base + 10] = targetZ | 65536;
        eventCount++;
    }

    /**
     * Copies count elements front to back from arr1[from1] to arr2[from2]; a count of 0 or less
     * copies nothing.
     */
    private static void copyInts(int[] arr1, int[] arr2, int from1, int from2, int count) {
        int i = 0;
        while (i < count) {
            arr2[from2 + i] = arr1[from1 + i];
            i++;
        }
    }

    private static void copyShorts(short[] arr1, short[] arr2, int from1, int from2, int count) {
        int i = 0;
        while (i < count) {
            arr2[from2 + i] = arr1[from1 + i];
            i++;
        }
    }

    /**
     * Tests the probe point against the plane through a, b and c in x and y only. It dots the x
     * and y of (c - a) × (c - b) with probe - a and returns true when the result is negative.
     * Example: a (0,0,0), b (0,1,0), c (0,0,1) give normal x 1 and y 0, so a probe at x -5 is
     * true.
     */
    private static boolean segmentSide(
            int ax,
            int ay,
            int az,
            int bx,
            int by,
            int bz,
            int cx,
            int cy,
            int cz) {
        crossBuf[0] = cx - ax;
        crossBuf[1] = cy - ay;
        crossBuf[2] = cz - az;
        crossBuf[3] = cx - bx;
        crossBuf[4] = cy - by;
        crossBuf[5] = cz - bz;
        crossBuf[6] = crossBuf[1] * crossBuf[5] - crossBuf[2] * crossBuf[4];
        crossBuf[7] = crossBuf[2] * crossBuf[3] - crossBuf[0] * crossBuf[5];
        long px = -(ax - probeX);
        long py = -(ay - probeY);
        return crossBuf[6] * px + crossBuf[7] * py < 0L;
    }

    /**
     * Same test with three xyz vertices packed in v[0..8] against the point cameraX2, cameraY3; it
     * overwrites the shared crossBuf as well.
     */
    private static boolean triangleSide(int[] v) {
        crossBuf[0] = v[6] - v[0];
        crossBuf[1] = v[7] - v[1];
        crossBuf[2] = v[8] - v[2];
        crossBuf[3] = v[6] - v[3];
        crossBuf[4] = v[7] - v[4];
        crossBuf[5] = v[8] - v[5];
        crossBuf[6] = crossBuf[1] * crossBuf[5] - crossBuf[2] * crossBuf[4];
        crossBuf[7] = crossBuf[2] * crossBuf[3] - crossBuf[0] * crossBuf[5];
        long px = -(v[0] - cameraX2);
        long py = -(v[1] - cameraY3);
        return crossBuf[6] * px + crossBuf[7] * py < 0L;
    }

}
