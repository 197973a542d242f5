/*
 * Draws the game's screens and overlays on a 240x298 area: the region map with fog, route markers
 * and player icon, dialog and info panels, soft keys, floating money and bonus text, and progress
 * bars. It also keeps a zoom value that follows the player's experience and a mood value that
 * drives the companion's level. Nearly all state is shared through static fields, and every
 * drawing method paints through the static Graphics in face, so face must be set before any of
 * them runs. The translucent pixel buffer in overlayBuffer is shared by the dialog and panel
 * backgrounds, and each rebuilds it when it does not match what it needs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static final int[] textIds = {31, 32, 33, 34};
    static final int[] rewardValues;
    static final int[] costValues;
    static final int[] limitValues;
    static final int[] speedValues;
    static final int[] colorValues;
    static final int[] offsetValues;
    /**
     * Graphics target for every draw call in this class.
     */
    static Graphics face;
    static int selection;
    /**
     * Read as a time counter by drawInfoPanel, where clock % 800 / 200 gives a blink phase from 0
     * to 3.
     */
    static long clock;
    static int state;
    static int panelHeight;
    static boolean soundEnabled;
    static boolean redrawPending;
    /**
     * Set to true by drawMapScreen each time the map is painted, while redrawPending is cleared at
     * the same moment.
     */
    static boolean mapDrawn;
    static int frameDelta;
    static boolean mapRevealed;
    static int level;
    static byte language;
    static int cursorX;
    static int cursorY;
    static int scrollX;
    static int eventFlags;
    static int scrollY;
    /**
     * Rebuilt from scratch by updateCamera: 1024 plus up to 1280 of progress, eased from baseZoom
     * and then given a small per-tick wobble.
     */
    static int zoom;
    static int baseZoom;
    static Sprite[] sprites;
    static Sprite[] uiSprites;
    static Sprite menu;
    static Sprite animSprite;
    static byte[] pathNodeCounts;
    static int currentNode;
    static int[] stepCounts;
    static int[][] stepIds;
    static int[] titleIds;
    static int[] bonuses;
    static int[][] routePaths;
    static int[][] routePositions;
    /**
     * drawMapScreen treats -1 and 255 as no selection and skips the selection marker for them.
     */
    static int selectedPath;
    static int selectedPosition;
    static int chapter;
    static int step;
    static int markerMode;
    static int itemIndex;
    static int subStep;
    static int[] markerPath;
    static int markerCount;
    static int[] highlightPath;
    static int highlightCount;
    static int posX;
    static int posY;
    static Image mapImage;
    static Image fogImage;
    /**
     * Holds 36 bytes per level, a 6x6 grid stored row by row at level * 36 + row * 6 + col; a zero
     * cell is drawn covered by fog.
     */
    static byte[] fogGrid;
    static int mapWidth;
    static int mapHeight;
    static short[] nodeX;
    static short[] nodeY;
    static short[][] pathX;
    static short[][] pathY;
    static byte[] pathPointCounts;
    static byte[] pathDirections;
    static Actor player;
    static Actor companion;
    static int[] remainingAmounts;
    static int[] targetAmounts;
    static int animCounter;
    /**
     * Kept within 0..100 by setMood and mapped to moodLevel 0..4.
     */
    static int mood;
    static int moodLevel;
    static int alertType;
    /**
     * showAlert sets this to 6144 and sets bit 0x1000 in eventFlags.
     */
    static int alertTimer;
    static int animTick;
    static int animCount;
    static int money;
    static int moneyTimer;
    static int moneyX;
    static int moneyY;
    static int bonusX;
    static int bonusY;
    static int bonusTimer;
    static boolean markerHidden;
    static int subState;
    static boolean fullRepaint;
    static int lastDirection;
    /**
     * ARGB pixels for drawRGB, shared by drawDialogBackground and drawPanelBackground.
     */
    static int[] overlayBuffer;

    /**
     * Computes the target as 1024 plus the player's progress between two experience thresholds,
     * scaled to 0..1024, or a fixed 1280 once stage reaches 3. Example: lower 100, upper 300 and
     * experience 200 give (100 * 1024) / 200 = 512, so the target is 1536. The rank is clamped to
     * at least 1 so that thresholds[rank - 1] stays a valid index.
     */
    private static void updateCamera(int elapsed) {
        zoom = 1024;
        int rank;
        if ((rank = Actor.rank) < 1) {
            rank = 1;
        }
        int lower = player.thresholds[rank - 1];
        int upper = player.thresholds[rank];
        int progress;
        if (player.stage >= 3) {
            progress = 1280;
        } else if ((progress = (player.experience - lower) * 1024 / (upper - lower)) > 1024) {
            progress = 1024;
        }
        if (progress < 0) {
            progress = 0;
        }
        zoom += progress;
        // ease from the previous zoom towards the target over time
        zoom = baseZoom + (Math.min(Math.max(elapsed * 5, 0), 4096) * (zoom - baseZoom) >> 12);
        // The wobble adds 0, 32, 64 or 96 at stage 3 or above, and otherwise subtracts a multiple
        // of 8 from 0 to 56, as animCounter advances.
        zoom = player.stage >= 3 ? zoom + (animCounter << 5) % 128 : zoom - (animCounter << 3) % 64;
    }

    /**
     * Each of the first animCount animations picks its frame as animTick modulo its own frame
     * count, so animations of different lengths loop on their own.
     */
    static void drawAnimations(int x, int y) {
        for (int i = 0; i < animCount; i++) {
            animSprite.drawAnimated(face, i, animTick % animSprite.frameCounts[i], x, y, 0);
        }
    }

    /**
     * Each call raises the text by 2 pixels and adds frameDelta to moneyTimer. Palette 1 is
     * switched on only for this string and then reset to 0, so later text keeps the default
     * palette.
     */
    static void drawMoneyText() {
        moneyY -= 2;
        uiSprites[0].palette = 1;
        drawString(new StringBuffer().append("$").append(formatNumber(money)).toString(), 0, moneyX, moneyY, 20);
        uiSprites[0].palette = 0;
        moneyTimer += frameDelta;
    }

    static void drawBonusText() {
        // Draws nothing when the current item's bonus is zero or less, so bonusY and bonusTimer do
        // not advance in that case.
        if (bonuses[itemIndex] > 0) {
            bonusY -= 2;
            uiSprites[0].palette = 1;
            try {
                // Builds "+N " as bytes and joins it with the bytes of text 85. Example: a bonus
                // of 50 gives "+50 " followed by that text.
                drawBytes(concat(new StringBuffer().append("+").append(bonuses[itemIndex]).append(" ").toString().getBytes(), Texts.get(85)), 0,
                        bonusX, bonusY, 20);
            } catch (Exception e) {
                // the floating text is skipped when it cannot be drawn
            }
            uiSprites[0].palette = 0;
            bonusTimer += frameDelta;
        }
    }

    /**
     * Text ids 27 and 11 always reset region 999 first, even on the right side. Id 10 then draws
     * nothing at all.
     */
    private static void drawSoftKey(int textId, boolean right) {
        if (textId == 27 || textId == 11) {
            resetRegion(999);
        }
        if (textId == 10) {
            return;
        }
        int x;
        int anchor;
        // The anchors match the Graphics constants RIGHT|BOTTOM (40) and LEFT|BOTTOM (36), so both
        // labels sit on the baseline at y 296 and hug the screen edges.
        if (right) {
            x = 238;
            anchor = 40;
        } else {
            x = 1;
            anchor = 36;
            // The full 240x298 area is pushed to region 999 for left-hand ids 27 and 11, except in
            // state 65 with subState 2, and also whenever fullRepaint is set.
            if ((textId == 27 || textId == 11) && (state != 65 || subState != 2)) {
                updateRegion(0, 0, 240, 298, 999);
            }
            if (fullRepaint) {
                updateRegion(0, 0, 240, 298, 999);
            }
        }
        uiSprites[0].palette = 0;
        drawText(textId, 0, x, 296, anchor);
    }

    /**
     * Each row takes 21 pixels, plus 2. The box is centred in 298 pixels and moved down 7.
     * Example: 3 rows give a height of 65 and a top of 116 + 7 = 123. The returned top is what
     * drawRowHighlight expects.
     */
    private static int drawDialogBackground(int rows, int color, int rightTextId, int leftTextId) {
        int height = 21 * rows + 2;
        int top = (298 - height) / 2 + 7;
        // The translucent fill (alpha 0xc4) is built once per size and colour and reused across
        // frames, so each frame only pays for one drawRGB. drawPanelBackground shares this buffer.
        if (overlayBuffer == null || overlayBuffer.length != 240 * height
                || overlayBuffer[0] != (0xc4000000 | color & 0xffffff)) {
            overlayBuffer = new int[240 * height];
            // semi-transparent fill in the given color
            for (int i = 0; i < 240 * height; i++) {
                overlayBuffer[i] = 0xc4000000 | color & 0xffffff;
            }
        }
        face.drawRGB(overlayBuffer, 0, 240, 0, top, 240, height, true);
        face.setColor(16777215);
        face.drawLine(0, top + 1, 240, top + 1);
        face.setColor(16777215);
        face.drawLine(0, top + height - 2, 240, top + height - 2);
        if (rightTextId >= 0) {
            // The soft-key labels use anchors 10 (RIGHT|VCENTER) and 6 (LEFT|VCENTER) at y 289. A
            // negative id leaves that side empty.
            drawText(rightTextId, 0, 238, 289, 10);
        }
        if (leftTextId >= 0) {
            drawText(leftTextId, 0, 2, 289, 6);
        }
        return top;
    }

    /**
     * Row r fills 18 pixels starting at top + 21r + 2, and a dark separator is drawn at top + 21(r
     * + 1) - 1. Example: row 0 covers offsets 2..19, with its line at offset 20.
     */
    private static void drawRowHighlight(int top, int row, int color) {
        face.setColor(color);
        face.fillRect(0, top + 21 * row + 2, 240, 18);
        face.setColor(3156528);
        face.drawLine(0, top + 21 * (row + 1) - 1, 240, top + 21 * (row + 1) - 1);
    }

    private static void drawSoftKeyIcons() {
        menu.draw(face, 4, 1, 296, 0);
        drawRightSoftKeyIcon();
    }

    private static void drawRightSoftKeyIcon() {
        menu.draw(face, 18, 240, 296, 0);
    }

    /**
     * Paints the whole map screen: the background, the legend box at y 243 and the bar at y 282,
     * then the map, fog, route markers, selection, player icon and soft key. posX and posY are
     * shared scratch fields that this method overwrites several times.
     */
    private static void drawMapScreen() {
        redrawPending = false;
        mapDrawn = true;
        face.setColor(4868682);
        face.fillRect(0, 0, 240, 298);
        face.setColor(2500134);
        face.fillRect(5, 243, 230, 37);
        face.setColor(16752128);
        face.fillRect(0, 282, 240, 16);
        int mapX = (240 - mapImage.getWidth()) / 2;
        int mapY;
        // The map is centred in the 243 pixels above the legend, with 4 pixels allowed for its two
        // border rectangles. The result is at least 15 so the title drawn at mapY - 4 stays on
        // screen. Example: a height of 200 gives 19, while 220 gives 9, which is raised to 15.
        if ((mapY = (243 - (mapImage.getHeight() + 4)) / 2) < 15) {
            mapY = 15;
        }
        drawText(level + 574, 0, 120, mapY - 4, 33);
        // All three legend labels are offset by the width of icon frame 9, so they line up in
        // columns after the icons.
        int iconWidth = Actor.icons.getWidth(9, 0);
        Actor.icons.draw(face, 9, 14, 252, 0);
        drawText(13, 0, 13 + iconWidth, 247, 20);
        Actor.icons.draw(face, 30, 14, 270, 0);
        drawText(14, 0, 13 + iconWidth, 264, 20);
        Actor.icons.draw(face, 29, 124, 253, 0);
        drawText(15, 0, 123 + iconWidth, 247, 20);
        face.drawImage(mapImage, mapX, mapY, 0);
        face.setColor(2105376);
        face.drawRect(mapX - 1, mapY - 1, mapImage.getWidth() + 1, mapImage.getHeight() + 1);
        face.setColor(16777215);
        face.drawRect(mapX - 2, mapY - 2, mapImage.getWidth() + 3, mapImage.getHeight() + 3);
        if (!mapRevealed) {
            // cover the unexplored cells of the 6x6 grid with fog
            face.setClip(mapX, mapY, mapWidth, mapHeight);
            for (int col = 0; col < 6; col++) {
                for (int row = 0; row < 6; row++) {
                    if (fogGrid[level * 36 + row * 6 + col] == 0) {
                        face.drawImage(fogImage, mapX - 25 + col * 30, mapY - 25 + row * 30, 0);
                    }
                }
            }
            face.setClip(0, 0, 240, 298);
        }
        if (markerMode == 4) {
            drawPathMarkers(highlightPath, highlightCount, mapX, mapY);
        }
        // Markers along markerPath are hidden for modes 7, for modes 1 and 2 while markerHidden is
        // set, in states 72 and 73, and when there is no valid selection.
        if ((markerMode != 2 && markerMode != 1 || !markerHidden) && markerMode != 7 && selectedPath != 255 && selectedPath >= 0
                && state != 73 && state != 72) {
            drawPathMarkers(markerPath, markerCount, mapX, mapY);
        }
        if (markerMode != 4 && selectedPath != -1 && selectedPath != 255 && selectedPath >= 0) {
            // In mode 5, each route position of the current step gets its own icon. Positions
            // below player.unlockedCount use frames shifted by 6, and the last position always
            // uses frame 82.
            if (markerMode == 5) {
                for (int i = 0; i < routePositions[stepIds[chapter][step]].length; i++) {
                    int index = findPathIndex(selectedPath, currentNode, routePositions[stepIds[chapter][step]][i]);
                    // For paths stored with direction 3 or 0, the index is counted from the other
                    // end. An index outside 0..count-1 falls back to the current node's
                    // coordinates.
                    if (pathDirections[routePaths[stepIds[chapter][step]][i]] == 3
                            || pathDirections[routePaths[stepIds[chapter][step]][i]] == 0) {
                        index = pathPointCounts[routePaths[stepIds[chapter][step]][i]] - index;
                    }
                    if (index >= 0 && index <= pathPointCounts[routePaths[stepIds[chapter][step]][i]] - 1) {
                        posX = pathX[routePaths[stepIds[chapter][step]][i]][index];
                        posY = pathY[routePaths[stepIds[chapter][step]][i]][index];
                    } else {
                        posX = nodeX[currentNode];
                        posY = nodeY[currentNode];
                    }
                    int iconOffset = i;
                    if (i < player.unlockedCount) {
                        iconOffset += 6;
                    }
                    int icon;
                    if (i < routePositions[stepIds[chapter][step]].length - 1) {
                        icon = 77 + iconOffset;
                    } else {
                        icon = 82;
                    }
                    Actor.icons.draw(face, icon, posX + mapX, posY + mapY, 0);
                }
            } else {
                int index = findPathIndex(selectedPath, currentNode, selectedPosition);
                if (pathDirections[selectedPath] == 3 || pathDirections[selectedPath] == 0) {
                    index = pathPointCounts[selectedPath] - index;
                }
                if (index >= 0 && index <= pathPointCounts[selectedPath] - 1) {
                    posX = pathX[selectedPath][index];
                    posY = pathY[selectedPath][index];
                } else {
                    posX = nodeX[currentNode];
                    posY = nodeY[currentNode];
                }
                Actor.icons.draw(face, 9, posX + mapX, posY + mapY, 0);
            }
        }
        int index = findPathIndex(player.pathIndex, currentNode, player.pathPosition);
        // The point index is mirrored whenever the player is travelling against the path's stored
        // direction.
        if (player.direction != pathDirections[player.pathIndex]) {
            index = pathPointCounts[player.pathIndex] - index;
        }
        if (index >= 0 && index <= pathPointCounts[player.pathIndex] - 1) {
            posX = pathX[player.pathIndex][index];
            posY = pathY[player.pathIndex][index];
        } else {
            posX = nodeX[currentNode];
            posY = nodeY[currentNode];
        }
        Actor.icons.draw(face, getPlayerDirection(), posX + mapX, posY + mapY, 0);
        mapImage.getHeight();
        menu.draw(face, 4, 1, 296, 0);
        drawText(12, 0, 238, 295, 40);
    }

    /**
     * Maps mood to a level: below 1 gives 0, 1..33 gives 1, 34..65 gives 2, 66..89 gives 3, and 90
     * or more gives 4. Example: 50 gives 2. The level is then passed to the companion.
     */
    private static void updateMoodLevel(int value) {
        moodLevel = 4;
        if (value < 1) {
            moodLevel = 0;
        } else if (value < 34) {
            moodLevel = 1;
        } else if (value < 66) {
            moodLevel = 2;
        } else if (value < 90) {
            moodLevel = 3;
        }
        companion.setLevel(moodLevel);
    }

    /**
     * The sum is clamped to 0..100 by setMood, so repeated large deltas cannot push mood out of
     * range.
     */
    static void addMood(int delta) {
        mood += delta;
        setMood(mood);
    }

    private static void setMood(int value) {
        mood = value;
        if (mood > 100) {
            mood = 100;
        } else if (mood < 0) {
            mood = 0;
        }
        updateMoodLevel(mood);
    }

    static void showAlert(int type) {
        eventFlags |= 0x1000;
        alertType = type;
        alertTimer = 6144;
    }

    // picks the player's sprite frame from the direction of travel along the current path
    private static int getPlayerDirection() {
        // On a reversed path the position is mirrored as count - position - 1 before sampling.
        // computePoint leaves its result in posX and posY, which this method overwrites as a side
        // effect.
        int position = player.reversed ? pathNodeCounts[player.pathIndex] - player.pathPosition - 1 : player.pathPosition;
        computePoint(player.pathIndex, position);
        int startX = posX;
        int startY = posY;
        // Sampling 2 points ahead, or 2 behind when reversed, gives the heading as the signs of dx
        // and dy.
        computePoint(player.pathIndex, position + (player.reversed ? -2 : 2));
        int dx = posX - startX;
        int dy = posY - startY;
        int direction;
        // Frames 19 to 26 run clockwise from straight up, since negative dy is up on screen. When
        // both deltas are zero, the previous frame is kept.
        lastDirection = direction = dy < 0 && dx == 0 ? 19
                : dy < 0 && dx > 0 ? 20
                : dy == 0 && dx > 0 ? 21
                : dy > 0 && dx > 0 ? 22
                : dy > 0 && dx == 0 ? 23
                : dy > 0 && dx < 0 ? 24
                : dy == 0 && dx < 0 ? 25
                : dy < 0 && dx < 0 ? 26 : lastDirection;
        return direction;
    }

    // formats a number with spaces between groups of three digits
    private static String formatNumber(int value) {
        String text = "";
        if (value >= 1000000) {
            text = new StringBuffer().append(text).append(value / 1000000).append(" ").toString();
        }
        if (value >= 1000) {
            int thousands = value % 1000000 / 1000;
            StringBuffer buffer;
            String prefix;
            if (value >= 1000000) {
                if (thousands < 10) {
                    buffer = new StringBuffer().append(text);
                    prefix = "00";
                } else if (thousands < 100 && thousands >= 10) {
                    buffer = new StringBuffer().append(text);
                    prefix = "0";
                } else {
                    buffer = new StringBuffer();
                    prefix = text;
                }
            } else {
                buffer = new StringBuffer();
                prefix = text;
            }
            text = buffer.append(prefix).append(thousands).append(" ").toString();
        }
        int units = value % 1000;
        StringBuffer buffer;
        String prefix;
        if (value >= 1000) {
            if (units < 10) {
                buffer = new StringBuffer().append(text);
                prefix = "00";
            } else if (units < 100 && units >= 10) {
                buffer = new StringBuffer().append(text);
                prefix = "0";
            } else {
                buffer = new StringBuffer();
                prefix = text;
            }
        } else {
            buffer = new StringBuffer();
            prefix = text;
        }
        return buffer.append(prefix).append(units).toString();
    }

    /**
     * What is shown depends on how far the panel has opened. Below 45 pixels only the background
     * is drawn, from 45 the title is added, and from 135 the wrapped body text and the blinking
     * hint frame are added too.
     */
    private static void drawInfoPanel(int titleId, int textId, boolean showSteps, boolean extra, boolean showHints) {
        drawPanelBackground(showSteps, extra);
        if (panelHeight >= 45) {
            if (titleId >= 0) {
                drawText(titleId, 0, 5, 86, 20);
            }
            if (panelHeight >= 135) {
                drawWrappedText(wrapText(Texts.get(textId), 1, 234), 1, 6, 108, 20);
                if (showHints) {
                    int fillColor = 0;
                    int glowColor = 0;
                    // blink phase of the hint frame
                    int phase;
                    // Phase 1 uses one colour pair and phases 0 and 2 use another. In phase 3
                    // every hint branch returns or skips its frame, which makes the frame blink.
                    if ((phase = (int) clock % 800 / 200) == 1) {
                        fillColor = 16257048;
                        glowColor = 9963552;
                    } else if (phase == 0 || phase == 2) {
                        fillColor = 16316440;
                        glowColor = 14730019;
                    }
                    int x;
                    int y;
                    int width;
                    int height;
                    // The hint frame appears only in the specific level, chapter, step and subStep
                    // combinations tested below, and nothing is drawn for any other combination.
                    if (level > 0) {
                        if (!mapRevealed && level == 1 && chapter == 0 && step == 2) {
                            if (phase == 3) {
                                return;
                            }
                            x = 72;
                            y = 9;
                            width = 103;
                            height = 11;
                        } else {
                            if (mapRevealed || level != 1 || chapter != 1 || step != 1 || subStep != 2 && subStep != 3 || phase == 3) {
                                return;
                            }
                            x = 72;
                            y = 42;
                            width = 70;
                            height = 16;
                        }
                    } else {
                        // In level 0, the first step highlights the top-left area and then the
                        // right soft key, and step 1 with subStep 1 highlights a small area at the
                        // top right.
                        if (step == 0 && subStep == 0 && phase != 3) {
                            drawHighlightFrame(4, 3, 67, 67, fillColor, glowColor);
                        }
                        if (step == 0 && subStep == 1) {
                            drawRightSoftKeyIcon();
                            if (phase != 3) {
                                drawHighlightFrame(220, 275, 18, 20, fillColor, glowColor);
                            }
                        }
                        if (step != 1 || subStep != 1 || phase == 3) {
                            return;
                        }
                        x = 181;
                        y = 23;
                        width = 43;
                        height = 7;
                    }
                    drawHighlightFrame(x, y, width, height, fillColor, glowColor);
                }
            }
        }
    }

    private static void drawPanelBackground(boolean showSteps, boolean extra) {
        // Below 22 pixels only a single icon is drawn, and below 45 only a plain white strip.
        if (panelHeight < 22) {
            Actor.icons.draw(face, 54, 120, 81, 0);
            return;
        }
        if (panelHeight < 45) {
            face.setColor(16777215);
            face.fillRect(0, 81, 240, 20);
            return;
        }
        // This check looks only at the length, 32400, which is 240 x 135 pixels, so panelHeight
        // must stay at or below 135 for drawRGB to stay inside the buffer.
        if (overlayBuffer == null || overlayBuffer.length != 32400) {
            overlayBuffer = new int[32400];
            for (int i = 0; i < 32400; i++) {
                overlayBuffer[i] = -1002423225;
            }
        }
        face.drawRGB(overlayBuffer, 0, 240, 0, 81, 240, panelHeight, true);
        face.setColor(16560708);
        face.drawLine(0, 81 + panelHeight, 240, 81 + panelHeight);
        fillGradient(face, 0, 81, 240, 20, 16750689, 16772961, true);
        face.setColor(2105376);
        face.drawLine(0, 101, 240, 101);
        // Step icons are right-aligned 15 pixels apart. Completed steps use frames 59 + i and the
        // rest use 55 + i. Example: 3 steps are placed at x 194, 209 and 224.
        if (showSteps) {
            // one icon per step, completed steps use the other icon set
            for (int i = 0; i < stepCounts[chapter]; i++) {
                int icon;
                if (i < step) {
                    icon = 59;
                } else {
                    icon = 55;
                }
                Actor.icons.draw(face, icon + i, 239 - (stepCounts[chapter] - i) * 15, 85, 0);
            }
        }
    }

    /**
     * Returns true for every chapter and step in level 0, and in later levels only on chapter 0,
     * step 0.
     */
    private static boolean isAtStart() {
        if (level > 0 && (chapter != 0 || step != 0)) {
            return false;
        }
        return true;
    }

    /**
     * A title, when present, shifts the 49-pixel bar right by its width plus 10.
     */
    private static void drawProgressBar(int percent) {
        int offset = 0;
        if (titleIds[itemIndex] > 0) {
            byte[] title;
            offset = textWidth(title = Texts.get(titleIds[itemIndex]), 1, 0) + 10;
            drawBox(76, 44, 49 + offset + 12, 14);
            drawBytes(title, 1, 76, 49, 20);
        } else {
            drawBox(74, 47, 61, 11);
        }
        face.setColor(0);
        face.fillRect(77 + offset, 49, 49, 7);
        face.setColor(16777215);
        face.drawRect(76 + offset, 49, 50, 7);
        int redWidth;
        int yellowWidth;
        int greenWidth;
        // The bar is split into red (12 pixels), yellow (24 pixels) and green (the rest). Example:
        // 100 gives 49 - 36 = 13 pixels of green, 50 gives 12 pixels of yellow, and 10 gives
        // max(2, 4) = 4 pixels of red. Each segment starts with a darker 2-pixel edge.
        if (percent > 75) {
            redWidth = 12;
            yellowWidth = 24;
            greenWidth = percent * 49 / 100 - 24 - 12;
        } else if (percent > 25) {
            redWidth = 12;
            yellowWidth = percent * 49 / 100 - 12;
            greenWidth = 0;
        } else {
            redWidth = Math.max(2, percent * 49 / 100);
            greenWidth = 0;
            yellowWidth = 0;
        }
        if (greenWidth > 0) {
            face.setColor(56576);
            face.fillRect(76 + redWidth + yellowWidth + 1 + offset, 50, greenWidth, 6);
            face.setColor(11202048);
            face.fillRect(76 + redWidth + yellowWidth + offset, 50, 2, 6);
        }
        if (yellowWidth > 0) {
            face.setColor(15658496);
            face.fillRect(76 + redWidth + 1 + offset, 50, yellowWidth - 1, 6);
            face.setColor(15636736);
            face.fillRect(76 + redWidth + offset, 50, 2, 6);
        }
        if (redWidth > 0) {
            face.setColor(15597568);
            face.fillRect(77 + offset, 50, redWidth, 6);
        }
    }

    /**
     * Draws a rectangle with cut corners in fillColor, then a ring in glowColor both outside and
     * inside it, plus the four corner pixels. A drawLine whose two endpoints are the same plots a
     * single pixel.
     */
    private static void drawHighlightFrame(int x, int y, int width, int height, int fillColor, int glowColor) {
        face.setColor(fillColor);
        face.drawLine(x + 1, y + 1, x + 1, y + 1);
        face.drawLine(x + width - 1, y + 1, x + width - 1, y + 1);
        face.drawLine(x + 1, y + height - 1, x + 1, y + height - 1);
        face.drawLine(x + width - 1, y + height - 1, x + width - 1, y + height - 1);
        face.drawLine(x + 1, y, x + width - 1, y);
        face.drawLine(x + 1, y + height, x + width - 1, y + height);
        face.drawLine(x, y + 1, x, y + height - 1);
        face.drawLine(x + width, y + 1, x + width, y + height - 1);
        face.setColor(glowColor);
        face.drawLine(x + 1, y - 1, x + width - 1, y - 1);
        face.drawLine(x + 1, y + height + 1, x + width - 1, y + height + 1);
        face.drawLine(x - 1, y + 1, x - 1, y + height - 1);
        face.drawLine(x + width + 1, y + 1, x + width + 1, y + height - 1);
        face.drawLine(x + 2, y + 1, x + width - 2, y + 1);
        face.drawLine(x + 2, y + height - 1, x + width - 2, y + height - 1);
        face.drawLine(x + 1, y + 2, x + 1, y + height - 2);
        face.drawLine(x + width - 1, y + 2, x + width - 1, y + height - 2);
        face.drawLine(x, y, x, y);
        face.drawLine(x + width, y, x + width, y);
        face.drawLine(x, y + height, x, y + height);
        face.drawLine(x + width, y + height, x + width, y + height);
    }

    private static void drawStepProgress() {
        int percent;
        // The percentage of the current step's target already covered is taken as (target -
        // remaining) * 100 / target, is 0 when the target is 0, and is capped at 100. Example: a
        // target of 40 with 10 remaining gives 75, which fills 49 * 75 / 100 = 36 pixels.
        if ((percent = targetAmounts[stepIds[chapter][step]] == 0 ? 0
                : (targetAmounts[stepIds[chapter][step]] - remainingAmounts[stepIds[chapter][step]]) * 100
                        / targetAmounts[stepIds[chapter][step]]) > 100) {
            percent = 100;
        }
        drawBox(95, 54, 147, 63);
        face.setColor(0);
        face.drawLine(96, 54, 144, 54);
        face.drawLine(96, 61, 144, 61);
        face.drawLine(95, 55, 95, 60);
        face.drawLine(145, 55, 145, 60);
        face.setColor(3947580);
        face.fillRect(96, 55, 49, 6);
        face.setColor(51560);
        face.fillRect(96, 55, 49 * percent / 100, 6);
    }
}
