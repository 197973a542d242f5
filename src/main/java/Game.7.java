/*
 * Draws the in-game HUD and the full-screen city map on a 240x320 canvas, and keeps the player's
 * damage value and a timed HUD bar. Each drawHud call reads shared static state set elsewhere.
 * hudDirtyFlags bits pick which HUD parts repaint, redrawHud forces a full repaint, and
 * flushScreen records that the screen was redrawn. Popup and banner timers advance by frameDelta
 * on each call. showBar and addDamage only set state, and later drawHud calls turn it into pixels.
 * drawMap places the player, targets and checkpoints on the map by looking up points along stored
 * road polylines.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {

    static final int[] barIds = {25, 26, 27, 28, 29};
    static final int[] altFontIds = {26, 27, 28, 29};
    static final int[] leadTimes;
    static final int[] vehicleTiles;
    static final int[] rewardReq;
    static final int[] questRewards;
    static final int[] levelBlocks;
    static Graphics screenGraphics;
    static long frameStartTime;
    static byte[] recordData;
    static byte[] scratchData;
    static int pendingCommand;
    static boolean suspended;
    static int altFrameCount;
    static int scrollOffset;
    static long currentTime;
    static long animTime;
    static int gameState;
    static int nextState;
    static boolean redrawHud;
    static boolean redrawMap;
    static boolean flushScreen;
    static boolean soundEnabled;
    static boolean vibrationEnabled;
    static boolean resourcesLoaded;
    static boolean started;
    static int frameDelta;
    static int viewX;
    static int viewY;
    static boolean inputLocked;
    static int offsetX;
    static int offsetY;
    static Image backBuffer;
    static boolean mapRevealed;
    static int cityIndex;
    static int menuSelection;
    static int menuIndex;
    static boolean metricUnits;
    static int boostFrame;
    /**
     * Dirty bits read by drawHud: 0x1000 repaints the bar, 0x4000 repaints the wanted icon, 0x800
     * gates the direction arrows, and 0x10000 is cleared after the speed number is drawn. A full
     * repaint ORs in 0x1f0f8, which holds 0x1000, 0x4000 and 0x10000 but not 0x800.
     */
    static int hudDirtyFlags;
    static int carAngle3D;
    static int prevAngle;
    static Sprite[] fonts;
    static Sprite hudSprite;
    static Sprite effectSprite;
    static int bonusValue;
    static boolean showSpeedMessage;
    static byte[][] textData;
    static short[][] layoutData;
    static int blinkTimer;
    static int letterboxHeight;
    static boolean speedTrapHit;
    static int recordedSpeed;
    static int hudColor;
    static int[] roadTargets;
    static int mapLayer;
    static int arrowFlags;
    static short[] chapterMissionCounts;
    static short[][] missionIds;
    static short[] missionHintTexts;
    static short[] missionTimeLimits;
    static int[] missionTargetRoads;
    static int[] missionRewards;
    static short[] missionRaceModes;
    static short[][] checkpointRoads;
    static short[][] checkpointOffsets;
    static boolean timerVisible;
    static int targetRoad;
    static int targetOffset;
    static long lastHintTime;
    static int chapter;
    static int missionInChapter;
    static int missionType;
    static int missionId;
    static long timeLeft;
    static int timeWarningStage;
    static int[] markers;
    static int markerCount;
    static int[] pickupMarkers;
    static int pickupMarkerCount;
    static boolean altArrows;
    static int markerX;
    static int markerY;
    static Image mapImage;
    static Image fogImage;
    /**
     * Holds 36 bytes per city, a 6x6 grid stored row by row starting at cityIndex * 36. A zero
     * cell is drawn covered by fogImage.
     */
    static byte[] fogCells;
    static int mapClipWidth;
    static int mapClipHeight;
    static short[] layerMarkerX;
    static short[] layerMarkerY;
    static short[][] roadPointsX;
    static short[][] roadPointsY;
    static byte[] roadPointCounts;
    static byte[] roadDirections;
    static Car player;
    static Car[] rivals;
    static Car statusCar;
    static short[] missionProgress;
    static short[] missionTargets;
    static int frameCount2;
    static int wantedLevel;
    /**
     * Always kept within 0..100 by setDamage.
     */
    static int damage;
    /**
     * Holds 0..4, derived from damage by updateDamageStage.
     */
    static int damageStage;
    static int barPercent;
    /**
     * Set to 6144 by showBar. While it is above zero the bar blinks, and once it is zero or below
     * the bar's dirty bit is dropped. drawHud only reads this value.
     */
    static int barTimer;
    static int effectTick;
    static int effectCount;
    static int money;
    static int pendingMoney;
    static int moneyTimer;
    static int moneyPopupX;
    static int moneyPopupY;
    static int rewardPopupX;
    static int rewardPopupY;
    static int rewardTimer;
    static boolean speedRecordShown;
    /**
     * Counts up by frameDelta until it passes 3000, then counts down while a chase banner shows.
     * Falling below zero resets it and both banner flags.
     */
    static int bannerTimer;
    static boolean lowBanner;
    static boolean highBanner;
    static boolean targetHidden;
    static boolean hudVisible;
    static boolean hudLoaded;
    static boolean urgentHint;

    private static void drawHud() throws Exception {
        translateTo(0, 0);
        // In letterbox mode only the top strip, the black bars of letterboxHeight at top and
        // bottom, and the softkeys are drawn. Both flags are cleared and the rest of the HUD is
        // skipped.
        if (letterboxHeight > 0) {
            setClipRect(0, 0, 240, 320);
            screenGraphics.setColor(hudColor);
            fillArea(0, 0, 240, 32);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, letterboxHeight);
            screenGraphics.fillRect(0, 320 - letterboxHeight, 240, letterboxHeight);
            if (hudVisible && hudLoaded) {
                drawSoftkeys();
                drawRightSoftkey();
            }
            flushScreen = false;
            redrawHud = false;
        } else {
            setClipRect(0, 0, 240, 320);
            // A full repaint refills the top strip and marks most HUD parts dirty, so each part
            // below redraws this frame. redrawHud itself is not cleared in this branch.
            if (redrawHud) {
                flushScreen = true;
                screenGraphics.setColor(hudColor);
                fillArea(0, 0, 240, 32);
                hudDirtyFlags |= 0x1f0f8;
                drawHudBackground();
            }
            // The bar bit stays set while barTimer runs, so blinking continues. The bar is empty
            // in the first half of each 512-unit animTime period. For example, animTime 700 gives
            // 700 & 511 = 188, which draws empty, while 1000 gives 488, which draws full.
            if ((hudDirtyFlags & 0x1000) != 0) {
                // the bar blinks empty while its timer runs
                drawBar(118, 0, 5, (animTime & 0x1ffL) <= 255L && barTimer > 0 ? 0 : barPercent);
                if (barTimer <= 0) {
                    hudDirtyFlags &= ~0x1000;
                }
            }
            // Clips to the bounds of frame 37 so the repaint touches only the wanted icon area.
            // Levels 1..5 map to frames 33..37, so level 3 draws frame 35. Level 0 leaves just the
            // background.
            if ((hudDirtyFlags & 0x4000) != 0) {
                int[] bounds = new int[4];
                Car.font.getBounds(bounds, 37, 118, 0, 0);
                setClipRect(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
                drawHudBackground();
                if (wantedLevel > 0 && wantedLevel <= 5) {
                    Car.font.draw(screenGraphics, 33 + wantedLevel - 1, 118, 0, 0);
                }
                hudDirtyFlags &= ~0x4000;
            }
            // A positive wantedFlash animates frame wantedLevel + 1 through six phases, one per
            // 100 units of animTime. A negative value is reset to zero and marks the icon dirty,
            // so the static icon returns on the next pass.
            if (Car.wantedFlash > 0) {
                Car.drawAnimated(Car.font, wantedLevel + 1, 118, 0, (int) animTime / 100 % 6, 6);
            } else if (Car.wantedFlash < 0) {
                Car.wantedFlash = 0;
                hudDirtyFlags |= 0x4000;
            }
            setClipRect(0, 0, 240, 320);
            if (hudVisible && hudLoaded) {
                // At gear 3 or above, boostFrame steps through frames 0..10 of sprite row 0. After
                // that it alternates between two frames of row 1 using boostFrame % 2. Nothing in
                // this method resets boostFrame.
                if (player.gear >= 3) {
                    if (boostFrame > 10) {
                        hudSprite.drawFrame(screenGraphics, 1, boostFrame % 2, 0, 318, 0);
                    } else {
                        hudSprite.drawFrame(screenGraphics, 0, boostFrame, 0, 318, 0);
                    }
                    boostFrame++;
                } else {
                    hudSprite.draw(screenGraphics, 0, 0, 318, 0);
                }
                hudSprite.draw(screenGraphics, metricUnits ? 5 : 4, 0, 318, 0);
                drawSoftkeys();
            }
            // Chase banners depend on progress against target, using integer tenths. With a target
            // of 50, 2 * 50 / 10 = 10 and 8 * 50 / 10 = 40, so a progress of 45 takes the
            // high-banner path (text 30) and a progress below 10 takes the low one (text 29). A
            // banner appears only after bannerTimer has built past 3000. It then stays latched and
            // counts back down.
            if (missionType == 1 && rivals[0] != null) {
                if (missionProgress[missionId] >= 2 * missionTargets[missionId] / 10 && !lowBanner) {
                    if (missionProgress[missionId] > 8 * missionTargets[missionId] / 10 || highBanner) {
                        if (bannerTimer > 3000 || highBanner) {
                            bannerTimer -= frameDelta;
                            highBanner = true;
                            setClipRect(0, 0, 240, 320);
                            Car.font.draw(screenGraphics, 31, 15, 198, 0);
                            drawText(30, 0, 120, 198, 3);
                            Car.font.draw(screenGraphics, 31, 225, 198, 0);
                        } else {
                            bannerTimer += frameDelta;
                        }
                    }
                } else if (bannerTimer > 3000 || lowBanner) {
                    bannerTimer -= frameDelta;
                    lowBanner = true;
                    setClipRect(0, 0, 240, 320);
                    Car.font.draw(screenGraphics, 31, 10, 198, 0);
                    drawText(29, 0, 120, 198, 3);
                    Car.font.draw(screenGraphics, 31, 230, 198, 0);
                } else {
                    bannerTimer += frameDelta;
                }
                // When the countdown drops below zero, both banners clear together. A new banner
                // must build the timer past 3000 again before it shows.
                if (bannerTimer < 0) {
                    bannerTimer = 0;
                    highBanner = false;
                    lowBanner = false;
                }
            }
            // The alert frame is hidden in state 65. The exit variant shows for the chapter's last
            // mission in state 85, or in state 70 for any mission, because the && binds tighter
            // than ||.
            if (player.alertTimer > 0 && gameState != 65) {
                setClipRect(0, 0, 240, 320);
                drawAlertFrame();
                if (missionInChapter == chapterMissionCounts[chapter] - 1 && gameState == 85 || gameState == 70) {
                    drawAlertExit();
                } else {
                    drawAlertStatus();
                }
            }
            if (hudDirtyFlags != 0) {
                // Arrows draw only in state 85 with a target road in 0..254 and bit 0x800 set.
                // Types 1 and 2 also need the target shown, and type 7 never draws them. Type 4
                // draws them only while the road's target differs from the mission's target road.
                if (gameState == 85 && (missionType != 1 || !targetHidden) && (missionType != 2 || !targetHidden)
                        && missionType != 7
                        && (missionType != 4 || roadTargets[player.roadIndex] != missionTargetRoads[missionId])
                        && targetRoad != 255 && targetRoad >= 0 && (hudDirtyFlags & 0x800) != 0) {
                    // Bits 1 and 4 of arrowFlags each draw an arrow at (120, 290) and queue a
                    // popup when none is active. altArrows switches to frames 0 and 2 and popup
                    // texts 48 and 49, instead of frames 3 and 5 and texts 46 and 47. Bit 2 draws
                    // frame 1 at y 265 with no popup.
                    if ((arrowFlags & 1) != 0) {
                        int arrowFrame;
                        if (altArrows) {
                            arrowFrame = 0;
                            if (popupIdle()) {
                                showPopup(48, 16384, 16267312, 2, null, false);
                            }
                        } else {
                            arrowFrame = 3;
                            if (popupIdle()) {
                                showPopup(46, 16384, 16560708, 3, null, false);
                            }
                        }
                        Car.faceFont.drawFrame(screenGraphics, arrowFrame, frameCount2 % 7, 120, 290, 0);
                    }
                    if ((arrowFlags & 4) != 0) {
                        int arrowFrame;
                        if (altArrows) {
                            arrowFrame = 2;
                            if (popupIdle()) {
                                showPopup(49, 16384, 16267312, 2, null, false);
                            }
                        } else {
                            arrowFrame = 5;
                            if (popupIdle()) {
                                showPopup(47, 16384, 16560708, 3, null, false);
                            }
                        }
                        Car.faceFont.drawFrame(screenGraphics, arrowFrame, altFrameCount % 7, 120, 290, 0);
                    }
                    if ((arrowFlags & 2) != 0) {
                        Car.faceFont.drawFrame(screenGraphics, 1, frameCount2 % 7, 120, 265, 0);
                    }
                }
                // During a wanted flash the speed digits use palette 1 for the first half of each
                // 1024-step cycle of the flash value. The saved palette is restored afterwards so
                // later text is unaffected.
                int savedPalette = fonts[0].palette;
                if (Car.wantedFlash > 0 && (Car.wantedFlash & 0x3ff) <= 511) {
                    fonts[0].palette = 1;
                }
                if (hudVisible && hudLoaded) {
                    // The absolute value is shown, so a negative offset displays as a positive
                    // speed.
                    drawNumber(Math.abs(toDisplaySpeed(player.offset)), -1, 0, 0, 55, 293, 24);
                }
                fonts[0].palette = savedPalette;
                // Only 0x10000 is cleared here. Other bits, such as 0x800, persist until their own
                // handlers clear them, so this block keeps running while any bit remains set.
                hudDirtyFlags &= ~0x10000;
            }
            // The timer shows only in state 85, with a nonzero time limit and timeLeft not equal
            // to 65535. It is also hidden while timerVisible is false and menuSelection is 11.
            // When hidden, the cleared strip widens from 106 to 170 pixels.
            boolean showTimer = !(!timerVisible && menuSelection == 11 || gameState != 85 || timeLeft == 65535L
                    || missionTimeLimits[missionId] == 0);
            setClipRect(70, 32, showTimer ? 106 : 170, 23);
            drawHudBackground();
            if (showTimer && !showSpeedMessage) {
                drawTimer();
            }
            setClipRect(0, 0, 240, 320);
            drawRadar();
            if ((cityIndex == 0 && (chapter > 1 || chapter == 1 && missionInChapter >= 3) || cityIndex > 0) && !mapRevealed
                    || player.alertTimer > 0 && missionType == 5) {
                // Inside the 4000..5999 window of moneyTimer, pendingMoney is added to money once
                // and then zeroed, so later frames in the window do not credit it again.
                if (moneyTimer >= 4000 && moneyTimer < 6000) {
                    if (pendingMoney != 0) {
                        money += pendingMoney;
                        pendingMoney = 0;
                    }
                    moneyTimer += frameDelta;
                } else {
                    fonts[0].palette = 1;
                }
                fonts[0].palette = 0;
            }
            drawMessages(true);
            // The mission hint repeats at most every 15000 time units, and only if the mission has
            // a hint text.
            if (targetRoad != -1) {
                if (currentTime - lastHintTime >= 15000L && missionHintTexts[missionIds[chapter][missionInChapter]] != 0) {
                    showHint(missionHintTexts[missionIds[chapter][missionInChapter]], true);
                    lastHintTime = currentTime;
                }
                // The time warning is a one-way sequence. Stage 2 becomes 1 once 30000..60000
                // remains, and stage 1 shows hint 42 at 30000 or less, then becomes -1 so it never
                // repeats. A stage still at 2 once timeLeft is below 30000 skips both steps.
                if (missionTimeLimits[missionId] > 0 && timeLeft <= 60000L && timeLeft >= 30000L && timeWarningStage == 2) {
                    timeWarningStage = 1;
                }
                if (timeLeft <= 30000L && timeWarningStage == 1) {
                    urgentHint = false;
                    showHint(42, false);
                    timeWarningStage = -1;
                }
            }
            // Each mission type draws its own status panel in state 85.
            if (gameState == 85) {
                if (missionType == 4) {
                    drawPickupStatus();
                } else if (missionType == 1) {
                    drawChaseStatus();
                } else if (missionType == 7) {
                    drawEscortStatus();
                } else if (missionType == 3) {
                    if (missionRaceModes[missionId] == 0) {
                        drawRaceStatus();
                    } else if (!rivals[0].finished && rivals[0].racePosition >= 0) {
                        // The race label uses text 238 for first place and 237 otherwise, followed
                        // by a space and the position. The clip is the text width plus 20. A
                        // failure while loading or drawing the text skips the label for this
                        // frame.
                        try {
                            byte[] label = MathUtil.readText(rivals[0].racePosition == 1 ? 238 : 237);
                            byte[] text = concat(label,
                                    new StringBuffer().append(" ").append(rivals[0].racePosition).toString().getBytes());
                            setClipRect(86, 35, textWidth(text, 1, 0) + 20, 15);
                            drawBytes(text, 1, 86, 35, 20);
                        } catch (Exception ex) {
                        }
                    }
                } else if (missionType == 6) {
                    // The percentage is 0 when the target is 0, which avoids dividing by zero.
                    // Otherwise it is at least 1. For example, 3 of 400 gives 300 / 400 = 0, which
                    // is shown as 1.
                    drawProgress(missionTargets[missionIds[chapter][missionInChapter]] == 0 ? 0
                            : Math.max(1, missionProgress[missionIds[chapter][missionInChapter]] * 100
                                    / missionTargets[missionIds[chapter][missionInChapter]]));
                }
                flushScreen = false;
            }
            setClipRect(0, 0, 240, 320);
            // speedometer needle end point
            int needleX = 16 + (MathUtil.sinTable[carAngle3D & 0x7ff] * 13 >> 12);
            int needleY = 301 + (MathUtil.sinTable[512 - carAngle3D & 0x7ff] * 13 >> 12);
            if (hudVisible && hudLoaded) {
                screenGraphics.setColor(16777215);
                // Four lines from adjacent start pixels draw a two-pixel-thick needle.
                screenGraphics.drawLine(16, 301, needleX, needleY);
                screenGraphics.drawLine(16, 302, needleX, needleY);
                screenGraphics.drawLine(17, 301, needleX, needleY);
                screenGraphics.drawLine(17, 302, needleX, needleY);
            }
            // Saved so the next updateCamera call blends from this frame's angle.
            prevAngle = carAngle3D;
        }
        // Runs in both branches above. The early return leaves speedRecordShown set while the
        // message shows, and the last line clears it once the message is gone.
        if (showSpeedMessage) {
            setClipRect(0, 0, 240, 320);
            if (speedTrapHit) {
                // Speed is recordedSpeed times 5 (metric) or 16, divided by 1024 for the whole
                // part, with the remainder in tenths of 1024 as the decimal digit. For example, 3000
                // metric gives 15000 / 1024 = 14 and 664 * 10 / 1024 = 6, which shows as "14.6". The
                // unit text is 245 for metric, 247 otherwise.
                byte[] message = concat(concat("\f0".getBytes(), MathUtil.readText(28)),
                        concat(new StringBuffer().append(": \f1").append(recordedSpeed * (metricUnits ? 5 : 16) / 1024).append(".")
                        .append(recordedSpeed * (metricUnits ? 5 : 16) % 1024 * 10 / 1024).append("\f0 ").toString().getBytes(),
                        MathUtil.readText(metricUnits ? 245 : 247)));
                drawBytes(message, 0, 160, 56, 17);
            } else if (speedRecordShown) {
                fonts[0].palette = 0;
                drawText(27, 0, 160, 36, 17);
                byte[] message = concat(concat("\f0".getBytes(), MathUtil.readText(28)),
                        concat(new StringBuffer().append(": \f1").append(recordedSpeed * (metricUnits ? 5 : 16) / 1024).append(".")
                        .append(recordedSpeed * (metricUnits ? 5 : 16) % 1024 * 10 / 1024).append("\f0 ").toString().getBytes(),
                        MathUtil.readText(metricUnits ? 245 : 247)));
                drawBytes(message, 0, 160, 59, 17);
            }
            fonts[0].palette = 0;
            return;
        }
        speedRecordShown = false;
    }

    /**
     * Draws a horizontal fill bar inside the bounds of the given font frame. Frames 1 and 4, drawn
     * at the fixed point (118, 0), fill the whole area first. The frame is then drawn clipped to
     * the filled width. The clip is left changed, and drawHud resets it afterwards.
     */
    private static void drawBar(int x, int y, int frame, int percent) {
        int[] bounds = new int[4];
        Car.font.getBounds(bounds, frame, x, y, 0);
        // A fill of at least one pixel shows for any positive percent. With a width of 50 and 1%,
        // 50 * 1 / 100 = 0, which is raised to 1.
        int fillWidth = (bounds[2] - bounds[0]) * percent / 100;
        if (percent > 0 && fillWidth == 0) {
            fillWidth = 1;
        }
        screenGraphics.setClip(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
        Car.font.draw(screenGraphics, 1, 118, 0, 0);
        Car.font.draw(screenGraphics, 4, 118, 0, 0);
        screenGraphics.setClip(bounds[0], bounds[1], fillWidth, bounds[3] - bounds[1]);
        Car.font.draw(screenGraphics, frame, x, y, 0);
    }

    /**
     * Computes carAngle3D as 1024 plus a ratio in 0..1024 giving the player's offset between
     * curveData[step - 1] and curveData[step], or 1280 at gear 3 and above. It then moves
     * prevAngle toward that value by f * 5 / 4096, with the weight clamped to 0..4096. For
     * example, prevAngle 1024, target 1536 and f 400 give a weight of 2000, and 1024 + (2000 * 512
     * >> 12) = 1274. A jitter is added at the end: plus 0, 32, 64 or 96 at gear 3 and above,
     * otherwise minus a multiple of 8 up to 56.
     */
    private static void updateCamera(int f) {
        carAngle3D = 1024;
        // Step is at least 1, so step - 1 stays a valid index. curveData must hold at least step +
        // 1 entries.
        int step = Car.startState;
        if (step < 1) {
            step = 1;
        }
        short p0 = player.curveData[step - 1];
        short p1 = player.curveData[step];
        int ratio;
        if (player.gear >= 3) {
            ratio = 1280;
        } else if ((ratio = (player.offset - p0) * 1024 / (p1 - p0)) > 1024) {
            ratio = 1024;
        }

        if (ratio < 0) {
            ratio = 0;
        }

        carAngle3D += ratio;
        int dcom = Math.min(Math.max(f * 5, 0), 4096);
        carAngle3D = prevAngle + (dcom * (carAngle3D - prevAngle) >> 12);
        if (player.gear >= 3) {
            carAngle3D += (frameCount2 << 5) % 128;
        } else {
            carAngle3D -= (frameCount2 << 3) % 64;
        }
    }

    /**
     * Effect i draws sprite frame row i, with the phase effectTick wrapped by that row's own frame
     * count. effectCount must not exceed the number of rows.
     */
    static void drawEffects(int x, int y) {
        for (int i = 0; i < effectCount; i++) {
            effectSprite.drawFrame(screenGraphics, i, effectTick % effectSprite.frameCounts[i], x, y, 0);
        }
    }

    /**
     * The popup rises 2 pixels per call. Advancing moneyTimer here feeds the 4000..6000 window in
     * which drawHud credits pendingMoney.
     */
    static void drawMoneyPopup() {
        moneyPopupY -= 2;
        fonts[0].palette = 1;
        drawString(new StringBuffer().append("$").append(formatMoney(pendingMoney)).toString(), 0, moneyPopupX, moneyPopupY, 20);
        fonts[0].palette = 0;
        moneyTimer += frameDelta;
    }

    /**
     * Shows nothing for missions with no positive reward. A text failure skips drawing, but the
     * popup still moves and rewardTimer still advances.
     */
    static void drawRewardPopup() {
        if (missionRewards[missionId] > 0) {
            rewardPopupY -= 2;
            fonts[0].palette = 1;
            try {
                drawBytes(concat(new StringBuffer().append("+").append(missionRewards[missionId]).append(" ").toString().getBytes(),
                        MathUtil.readText(72)), 0, rewardPopupX, rewardPopupY, 20);
            } catch (Exception ex) {
            }
            fonts[0].palette = 0;
            rewardTimer += frameDelta;
        }
    }

    /**
     * Text id 10 means no label. A right label is drawn at x 238 and a left one at x 1, both on
     * the bottom line at y 318.
     */
    private static void drawSoftkey(int textId, boolean right) {
        int left = 0;
        int top = 0;
        if (textId == 10) {
            return;
        }
        int x;
        int anchor;
        if (right) {
            x = 238;
            anchor = 40;
        } else {
            x = 1;
            anchor = 36;
        }
        fonts[0].palette = 0;
        drawText(textId, 0, x, 318, anchor);
    }

    /**
     * Centers a black box of 21 pixels per row plus 2, shifted 7 pixels down, and returns its top
     * for drawMenuRow. For example, 4 rows give a height of 86 and a top of (320 - 86) / 2 + 7 =
     * 124. A negative text id omits that softkey label.
     */
    private static int drawMenuBox(int rows, int rightTextId, int leftTextId) {
        int height = 21 * rows + 2;
        int top = (320 - height) / 2 + 7;
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, top, 240, height);
        screenGraphics.setColor(16777215);
        screenGraphics.drawLine(0, top + 1, 240, top + 1);
        screenGraphics.setColor(16777215);
        screenGraphics.drawLine(0, top + height - 2, 240, top + height - 2);
        if (rightTextId >= 0) {
            drawText(rightTextId, 0, 238, 311, 10);
        }
        if (leftTextId >= 0) {
            drawText(leftTextId, 0, 2, 311, 6);
        }
        return top;
    }

    /**
     * Fills an 18-pixel row starting at top + 21 * row + 2 and draws its separator on the row's
     * last pixel line. With top 124 and row 0, the fill covers 126..143 and the line sits at 144.
     */
    private static void drawMenuRow(int top, int row, int color) {
        screenGraphics.setColor(color);
        screenGraphics.fillRect(0, top + 21 * row + 2, 240, 18);
        screenGraphics.setColor(3156528);
        screenGraphics.drawLine(0, top + 21 * (row + 1) - 1, 240, top + 21 * (row + 1) - 1);
    }

    private static void drawSoftkeys() {
        hudSprite.draw(screenGraphics, 6, 1, 318, 0);
        drawRightSoftkey();
    }

    private static void drawRightSoftkey() {
        hudSprite.draw(screenGraphics, 20, 240, 318, 0);
    }

    private static void drawMap() {
        redrawMap = false;
        flushScreen = true;
        screenGraphics.setColor(4868682);
        screenGraphics.fillRect(0, 0, 240, 320);
        screenGraphics.setColor(2500134);
        screenGraphics.fillRect(5, 265, 230, 37);
        screenGraphics.setColor(16752128);
        screenGraphics.fillRect(0, 304, 240, 16);
        // The map is centered horizontally and vertically in the area above y 265, leaving 4
        // pixels for the title, but never above y 15. A 180-pixel-high map gets (265 - 184) / 2 =
        // 40.
        int mapX = (240 - mapImage.getWidth()) / 2;
        int mapY = (265 - (mapImage.getHeight() + 4)) / 2;
        if (mapY < 15) {
            mapY = 15;
        }
        drawText(cityIndex + 243, 0, 120, mapY - 4, 33);
        int iconWidth = Car.font.frameWidth(8, 0);
        // legend
        Car.font.draw(screenGraphics, 8, 14, 274, 0);
        drawText(12, 0, 13 + iconWidth, 269, 20);
        Car.font.draw(screenGraphics, 29, 14, 292, 0);
        drawText(13, 0, 13 + iconWidth, 286, 20);
        Car.font.draw(screenGraphics, 28, 124, 275, 0);
        drawText(14, 0, 123 + iconWidth, 269, 20);
        screenGraphics.drawImage(mapImage, mapX, mapY, 0);
        screenGraphics.setColor(2105376);
        screenGraphics.drawRect(mapX - 1, mapY - 1, mapImage.getWidth() + 1, mapImage.getHeight() + 1);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(mapX - 2, mapY - 2, mapImage.getWidth() + 3, mapImage.getHeight() + 3);
        if (!mapRevealed) {
            // cover the cells not yet visited
            screenGraphics.setClip(mapX, mapY, mapClipWidth, mapClipHeight);
            for (int col = 0; col < 6; col++) {
                for (int row = 0; row < 6; row++) {
                    if (fogCells[cityIndex * 36 + row * 6 + col] == 0) {
                        screenGraphics.drawImage(fogImage, mapX - 25 + col * 30, mapY - 25 + row * 30, 0);
                    }
                }
            }
            screenGraphics.setClip(0, 0, 240, 320);
        }
        if (missionType == 4) {
            drawMarkers(pickupMarkers, pickupMarkerCount, mapX, mapY);
        }
        // Mission markers are hidden for type 7, for hidden targets in types 1 and 2, for an
        // invalid target road, and in states 72 and 73.
        if ((missionType != 2 && missionType != 1 || !targetHidden) && missionType != 7 && targetRoad != 255
                && targetRoad >= 0 && gameState != 73 && gameState != 72) {
            drawMarkers(markers, markerCount, mapX, mapY);
        }
        if (missionType != 4 && targetRoad != -1 && targetRoad != 255 && targetRoad >= 0) {
            if (missionType == 5) {
                for (int i = 0; i < checkpointOffsets[missionIds[chapter][missionInChapter]].length; i++) {
                    // The point, its direction, count and coordinates all come from the
                    // checkpoint's own road. Directions 3 and 0 count
                    // from the end, so a count of 20 and a point of 5 become 15. Out-of-range
                    // points fall back to the layer's default marker.
                    int point = roadPointIndex(checkpointRoads[missionIds[chapter][missionInChapter]][i], mapLayer,
                            checkpointOffsets[missionIds[chapter][missionInChapter]][i]);
                    if (roadDirections[checkpointRoads[missionIds[chapter][missionInChapter]][i]] == 3
                            || roadDirections[checkpointRoads[missionIds[chapter][missionInChapter]][i]] == 0) {
                        point = roadPointCounts[checkpointRoads[missionIds[chapter][missionInChapter]][i]] - point;
                    }
                    if (point >= 0 && point <= roadPointCounts[checkpointRoads[missionIds[chapter][missionInChapter]][i]] - 1) {
                        markerX = roadPointsX[checkpointRoads[missionIds[chapter][missionInChapter]][i]][point];
                        markerY = roadPointsY[checkpointRoads[missionIds[chapter][missionInChapter]][i]][point];
                    } else {
                        markerX = layerMarkerX[mapLayer];
                        markerY = layerMarkerY[mapLayer];
                    }
                    // passed checkpoints are green, the rest red
                    if (i < player.checkpointIndex) {
                        screenGraphics.setColor(2420057);
                    } else {
                        screenGraphics.setColor(16727373);
                    }
                    screenGraphics.fillRect(markerX + mapX - 1, markerY + mapY - 4, i == 0 ? 7 : 9, 10);
                    drawString(i < checkpointOffsets[missionIds[chapter][missionInChapter]].length - 1
                            ? new StringBuffer().append(i + 1).append("").toString() : "X", 1,
                            markerX + mapX, markerY + mapY - 3, 0);
                }
            } else {
                int point = roadPointIndex(targetRoad, mapLayer, targetOffset);
                if (roadDirections[targetRoad] == 3 || roadDirections[targetRoad] == 0) {
                    point = roadPointCounts[targetRoad] - point;
                }
                if (point >= 0 && point <= roadPointCounts[targetRoad] - 1) {
                    markerX = roadPointsX[targetRoad][point];
                    markerY = roadPointsY[targetRoad][point];
                } else {
                    markerX = layerMarkerX[mapLayer];
                    markerY = layerMarkerY[mapLayer];
                }
                Car.font.draw(screenGraphics, 8, markerX + mapX, markerY + mapY, 0);
            }
        }
        int point = roadPointIndex(player.roadIndex, mapLayer, player.roadOffset);
        // The point is reversed when the player travels against the road's stored direction, using
        // the same count-minus-point rule as the targets.
        if (player.roadDirection != roadDirections[player.roadIndex]) {
            point = roadPointCounts[player.roadIndex] - point;
        }
        if (point >= 0 && point <= roadPointCounts[player.roadIndex] - 1) {
            markerX = roadPointsX[player.roadIndex][point];
            markerY = roadPointsY[player.roadIndex][point];
        } else {
            markerX = layerMarkerX[mapLayer];
            markerY = layerMarkerY[mapLayer];
        }
        Car.font.draw(screenGraphics, playerIconFrame(), markerX + mapX, markerY + mapY, 0);
        mapImage.getHeight();
        hudSprite.draw(screenGraphics, 6, 1, 318, 0);
        drawText(11, 0, 238, 317, 40);
    }

    /**
     * Damage maps to stages as follows: below 1 is 0, 1..33 is 1, 34..65 is 2, 66..89 is 3, and 90
     * or more is 4. A damage of 50 gives stage 2, which is passed on to statusCar.
     */
    private static void updateDamageStage(int value) {
        damageStage = 4;
        if (value < 1) {
            damageStage = 0;
        } else if (value < 34) {
            damageStage = 1;
        } else if (value < 66) {
            damageStage = 2;
        } else if (value < 90) {
            damageStage = 3;
        }
        statusCar.setDamageStage(damageStage);
    }

    /**
     * A negative amount lowers damage, and setDamage keeps the result within 0..100.
     */
    static void addDamage(int amount) {
        damage += amount;
        setDamage(damage);
    }

    /**
     * Clamping happens before the stage update, so an input of 130 stores 100 and stage 4.
     */
    private static void setDamage(int value) {
        damage = value;
        if (damage > 100) {
            damage = 100;
        } else if (damage < 0) {
            damage = 0;
        }
        updateDamageStage(damage);
    }

    /**
     * Marks the bar dirty and starts a 6144-unit blink period. The percent is stored as given,
     * with no clamping.
     */
    static void showBar(int percent) {
        hudDirtyFlags |= 0x1000;
        barPercent = percent;
        barTimer = 6144;
    }
}
