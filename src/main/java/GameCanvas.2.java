import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    public static Player player;
    public static ByteArrayInputStream[] soundStreams;
    public static int soundIndex;
    public static int stateValue;
    public static int stateTimer;
    public static int keyFlags;
    public static final String[] labels;
    public static int animCounter2;
    public static boolean gameOver;
    public static boolean isLoading;
    public static boolean flagD3;
    public static int fadeTimer;
    public static int difficulty2;
    public static int ammo;
    public static int combo;
    public static int coins;
    public static int imageIndex;
    public static int paletteIndex;
    public static int[] paletteColors;
    public static Image[] iconImages;
    public static Image[] iconImages2;
    public static Image[][] animFrames;
    public static String[][] itemValues;
    public static int[][] itemIndices;
    public static int[][] collisionGrid;
    public static int[] itemsPerGroup;
    public static int cursorIndex2;
    public static int groupSize;
    public static int bulletCount2;
    public static int tickCount;
    public static int groupCursor;
    public static String[] menuLabels;
    public static int ammo2;
    public static boolean hasText;
    public static byte drawFlags;
    public static boolean flagF2;
    public static String formatMoney;
    public static String allowAdvance;
    public static boolean fadeFlag;
    public static int bonusCount;
    public static int cameraX;
    public static int cameraY;
    public static int heroY;
    public static int heroSpeed;
    public static Image giftImage;
    public static boolean isPlaying;
    public static long frameElapsed;
    public static long lastFrameTime;
    public static String errorMessage;
    public static boolean firstRun;
    public static String[] highScoreNames;
    public static int cashTotal;
    public static int cursorX;
    public static int cursorY;
    public static int eventCount;
    public static Graphics graphics;
    public static int state;
    public static Image frameImageA;
    public static boolean autoScroll;
    public static Animation font;

    private static void initLevel() {
        boolean advWork = false;
        String[] activationKey = new String[]{"ASP3", "GANG", "RF07", "OPERATOR", "URL-RECOMMEND", "ORANGE"};
        String[][] activationKey2 = new String[][]{new String[]{"LOST", "MMN", "DOGZ", ""}, new String[]{"BBRK", "MDPL", "BRBO", ""}, new String[]{"OPERATOR", "ACTION"}};
        int advUrl = 0;
        try {
            advUrl = Integer.parseInt(((MIDlet) GloftDRVR.midlet).getAppProperty(new StringBuffer().append("URL-").append(activationKey[activationKey.length - 1]).toString()));
        } catch (Exception e2) {
        }
        isPlaying = advUrl == 1;
        if (!isPlaying) {
            try {
                formatMoney = ((MIDlet) GloftDRVR.midlet).getAppProperty("URL-RECOMMEND");
                int idx2 = formatMoney.toLowerCase().indexOf("http");
                if (idx2 == -1 && formatMoney.length() > 1 && formatMoney.toLowerCase().indexOf("no") != 0) {
                    idx2 = 0;
                }
                formatMoney = formatMoney.substring(idx2);
                advWork = isEnabledSetting(formatMoney, true);
            } catch (Exception e3) {
                advWork = false;
            }
        }
        paletteIndex = 0;
        paletteColors = new int[9];
        menuLabels = new String[9];
        itemValues = new String[3][];
        itemIndices = new int[3][];
        collisionGrid = new int[3][];
        itemsPerGroup = new int[3];
        itemValues[0] = new String[4];
        itemIndices[0] = new int[4];
        collisionGrid[0] = new int[4];
        itemValues[1] = new String[4];
        itemIndices[1] = new int[4];
        collisionGrid[1] = new int[4];
        itemValues[2] = new String[2];
        itemIndices[2] = new int[2];
        collisionGrid[2] = new int[2];
        int i2 = 0;
        for (int k = 0; k < 9; k++) {
            if (isPlaying) {
                if (k == -1 || k == 3 || k == 4 || k == 5) {
                    continue;
                }
            } else if (k == 6) {
                i2++;
                continue;
            }
            int grp = 0;
            if (k != -1 && k != 3 && k != 4 && k != 5) {
                if (k == 7) {
                    // entry 7 takes the recommend link and brings entry 8 along with it
                    if (advWork) {
                        menuLabels[k] = formatMoney;
                        paletteColors[paletteIndex++] = k;
                        paletteColors[paletteIndex++] = 8;
                        k++;
                    }
                } else {
                    menuLabels[k] = ((MIDlet) GloftDRVR.midlet).getAppProperty(new StringBuffer().append("URL-").append(activationKey[i2++]).toString());
                    if (menuLabels[k] != null && menuLabels[k].length() != 0) {
                        if (isEnabledSetting(menuLabels[k], true)) {
                            paletteColors[paletteIndex++] = k;
                            if (menuLabels[k].toUpperCase().compareTo("NO") == 0) {
                                menuLabels[k] = null;
                            }
                        }
                    } else {
                        menuLabels[k] = null;
                        if (k < 7 || k > 9) {
                            paletteColors[paletteIndex++] = k;
                        }
                    }
                }
            } else {
                int icon = 12;
                if (k == 4) {
                    grp = 1;
                    icon = 16;
                }
                if (k == 5) {
                    grp = 2;
                    icon = 20;
                }
                int j2 = 0;
                for (int item = 0; item < activationKey2[grp].length; item++) {
                    String ilen = activationKey2[grp][item];
                    String value;
                    if (item >= activationKey2[grp].length - 1 && grp != 2) {
                        value = labels[grp];
                    } else {
                        value = new StringBuffer().append(labels[grp]).append("-").append(ilen).toString();
                    }
                    String property = ((MIDlet) GloftDRVR.midlet).getAppProperty(value);
                    if (isEnabledSetting(property, false)) {
                        itemValues[grp][j2] = property;
                        itemIndices[grp][j2++] = item;
                        collisionGrid[grp][item] = icon + item;
                    }
                }
                if (j2 > 0) {
                    paletteColors[paletteIndex++] = k;
                    itemsPerGroup[grp] = j2;
                }
            }
        }
        flagD3 = paletteIndex > 0;
    }

    private static void resetSelection() {
        combo = -1;
        fadeTimer = 0;
        ammo = 0;
        difficulty2 = paletteColors[0];
        tickCount = 0;
        groupCursor = 0;
    }

    private static boolean hasPaletteEntry(int palette) {
        int i = 0;
        boolean found = false;
        while (i < paletteIndex) {
            if (paletteColors[i] == palette) {
                found = true;
                break;
            }
            i++;
        }
        return found;
    }

    private static void loadStage(int stage) {
        int i = 0;
        int i2 = stage - 3;
        if (stage == 10) {
            i2 = 7;
        }
        int idx = 0;
        int len = 0;
        if (i2 > 0 && stage < 11) {
            if (!hasPaletteEntry(i2)) {
                return;
            }
            iconImages2[i2] = frameImageA;
        }
        switch (stage) {
            case 0:
                return;
            case 1:
                openResource("/3");
                frameImageA = loadImage(22);
                closeResource();
                openResource("/2");
                loadBlockSet(7);
                closeResource();
                iconImages = new Image[8];
                iconImages2 = new Image[9];
                animFrames = new Image[3][];
                animFrames[0] = new Image[4];
                animFrames[1] = new Image[4];
                animFrames[2] = new Image[2];
                openResource("/3");
                return;
            case 2:
                imageIndex = 0;
                for (int i3 = 0; i3 < 8; i3++) {
                    iconImages[i3] = loadImage(i3);
                }
                return;
            case 3:
            case 4:
            case 5:
                iconImages2[i2] = loadImage(i2 + 8);
                return;
            case 6:
            case 7:
            case 8:
                if (stage == 6) {
                    imageIndex = 11;
                    i = 0;
                    len = 3;
                }
                if (stage == 7) {
                    imageIndex = 14;
                    i = 1;
                    len = 3;
                }
                if (stage == 8) {
                    imageIndex = 17;
                    i = 2;
                    len = 2;
                }
                for (idx = 0; idx < len; idx++) {
                    animFrames[i][idx] = loadImage(imageIndex);
                    imageIndex++;
                }
                if (stage != 8) {
                    animFrames[i][idx] = iconImages[7];
                    return;
                }
                return;
            case 9:
                if (isPlaying) {
                    imageIndex = 19;
                    iconImages2[6] = loadImage(imageIndex);
                    imageIndex++;
                    giftImage = loadImage(imageIndex);
                    imageIndex++;
                    return;
                }
                return;
            case 11:
                closeResource();
                return;
            default:
                return;
        }
    }

    private static void unloadImages(boolean all) {
        int i = 0;
        int j;
        if (all) {
            closeResource();
            for (int i2 = 0; i2 < 8; i2++) {
                iconImages[i2] = null;
            }
            iconImages = null;
        }
        for (int i3 = 0; i3 < 9; i3++) {
            iconImages2[i3] = null;
        }
        if (all) {
            iconImages2 = null;
        }
        if (all) {
            giftImage = null;
        }
        for (j = 0; j < animFrames.length; j++) {
            if (animFrames[j] != null) {
                for (int i4 = 0; i4 < animFrames[j].length; i4++) {
                    animFrames[j][i4] = null;
                }
            }
        }
        if (all) {
            animFrames = (Image[][]) null;
        }
        if (all) {
            clearBlockSet(7);
            frameImageA = null;
        }
        System.gc();
    }

    private static boolean handleKey(int key) {
        if (!flagD3) {
            return true;
        }
        if (fadeTimer == 0) {
            int i = combo;
            combo = i + 1;
            if (i >= coins) {
                selectItem();
                fadeTimer = 1;
            } else {
                loadStage(combo);
            }
        } else if (fadeTimer == 1) {
            if (difficulty2 == 8 && key >= 1 && key <= 10) {
                hasText = false;
                if (allowAdvance.length() < 19) {
                    allowAdvance = new StringBuffer().append(allowAdvance).append(key - 1).toString();
                }
            } else {
                switch (key) {
                    case 3:
                    case 21:
                        if (fadeFlag && groupCursor > 0) {
                            groupCursor--;
                            if (groupCursor - tickCount < 0) {
                                tickCount--;
                            }
                            hasText = difficulty2 == 5 && itemValues[cursorIndex2][groupCursor] != null && itemValues[cursorIndex2][groupCursor].length() > 0;
                        }
                        return false;
                    case 5:
                    case 23:
                        if (paletteIndex <= 1) {
                            return false;
                        }
                        if (difficulty2 == 8) {
                            if (allowAdvance.length() > 0) {
                                allowAdvance = allowAdvance.substring(0, allowAdvance.length() - 1);
                            }
                        } else if (flagF2) {
                            return false;
                        } else {
                            int i2 = ammo;
                            ammo = i2 - 1;
                            if (i2 == 0) {
                                ammo = paletteIndex - 1;
                                if (paletteColors[ammo] == 8) {
                                    ammo = paletteIndex - 2;
                                }
                            }
                        }
                        gameOver = true;
                        break;
                    case 6:
                    case 25: {
                        String impl = menuLabels[difficulty2];
                        if (fadeFlag) {
                            impl = itemValues[cursorIndex2][groupCursor];
                        }
                        if (difficulty2 == 7 || flagF2) {
                            int send = 0;
                            if (difficulty2 == 8) {
                                String value = allowAdvance.trim();
                                if (value.length() == 0) {
                                    allowAdvance = "";
                                    bonusCount = 22;
                                    layoutPanel();
                                    hasText = true;
                                    return false;
                                }
                                if (flagF2) {
                                    send = 1;
                                    impl = new StringBuffer().append(menuLabels[7]).append("&GIFT=yes&SMSF=").append(encodeSmsDigits(allowAdvance)).toString();
                                }
                            }
                            if (send == 0) {
                                ammo++;
                                if (difficulty2 == 7) {
                                    flagF2 = true;
                                }
                                selectItem();
                                return false;
                            }
                        }
                        if (impl != null && impl.length() > 0) {
                            errorMessage = impl;
                        }
                        return false;
                    }
                    case 7:
                    case 24:
                        break;
                    case 9:
                    case 32:
                        if (fadeFlag && groupCursor < groupSize - 1) {
                            groupCursor++;
                            if (groupCursor - tickCount >= bulletCount2) {
                                tickCount++;
                            }
                            hasText = difficulty2 == 5 && itemValues[cursorIndex2][groupCursor] != null && itemValues[cursorIndex2][groupCursor].length() > 0;
                        }
                        return false;
                    case 26:
                        if (flagF2) {
                            ammo--;
                            selectItem();
                            return false;
                        }
                        fadeTimer = 3;
                        return false;
                    default:
                        return false;
                }
                if (paletteIndex > 1) {
                    if (!gameOver) {
                        if (flagF2) {
                            return false;
                        }
                        if (difficulty2 == 7) {
                            ammo++;
                        }
                        if (ammo++ == paletteIndex - 1) {
                            ammo = 0;
                        }
                        isLoading = true;
                    }
                    tickCount = 0;
                    groupCursor = 0;
                    selectItem();
                }
            }
        } else if (fadeTimer == 3) {
            unloadImages(true);
            return true;
        }
        return false;
    }

    private static void selectItem() {
        difficulty2 = paletteColors[ammo];
        drawFlags = (byte) 0;
        ammo2 = difficulty2;
        groupCursor = 0;
        groupSize = 0;
        tickCount = 0;
        fadeFlag = false;
        hasText = menuLabels[difficulty2] != null && menuLabels[difficulty2].length() > 0;
        if (difficulty2 == 3) {
            cursorIndex2 = 0;
            fadeFlag = true;
        }
        if (difficulty2 == 4) {
            cursorIndex2 = 1;
            fadeFlag = true;
        }
        if (difficulty2 == 5) {
            cursorIndex2 = 2;
            fadeFlag = true;
            hasText = itemValues[cursorIndex2][0] != null && itemValues[cursorIndex2][0].length() > 0;
        }
        if (fadeFlag) {
            groupSize = itemsPerGroup[cursorIndex2];
        }
        if (difficulty2 == 7) {
            allowAdvance = "";
            flagF2 = false;
        }
        if (hasText || fadeFlag || flagF2) {
            drawFlags |= (byte) 1;
        }
        drawFlags = (byte) (drawFlags | 2);
        bonusCount = 10;
        if (difficulty2 < 3) {
            bonusCount = 11;
        } else if (difficulty2 == 7) {
            bonusCount = 24;
        }
        layoutPanel();
        if (difficulty2 == 6 && isPlaying) {
            heroSpeed = 160 - cameraY - 112;
        }
    }

    // Maps each digit '0'..'9' to a letter 'A'..'J'
    private static String encodeSmsDigits(String input) {
        int len = input.length();
        char[] res = new char[len];
        int i = 0;
        while (i < len) {
            res[i] = (char) (65 + (input.charAt(i) - 48));
            i++;
        }
        return new String(res);
    }

    private static void layoutPanel() {
        cameraY++;
        cameraX = 84;
        heroY = 64 - (cameraX / 2);
        heroSpeed = 80 - (cameraY / 2);
        if (difficulty2 >= 3) {
            heroSpeed = 160 - cameraY - 15;
        }
    }

    private static void paintScreen(Graphics g) {
        g.setClip(0, 0, 128, 160);
        if (!flagD3) {
            return;
        }
        if (fadeTimer == 0) {
            drawProgressBar(150, coins, combo);
            return;
        }
        if (fadeTimer == 1) {
            g.setClip(0, 0, 128, 160);
            int textWidth = 0;
            int topColor = 0;
            int bottomColor = 250;
            int frameColor = 16711680;
            if (difficulty2 >= 7) {
                topColor = 8388736;
                bottomColor = 16711808;
            }
            if (difficulty2 == 6 && isPlaying) {
                topColor = 0;
                bottomColor = 0;
            }
            int r1 = topColor >> 16;
            int g1 = (topColor >> 8) & 255;
            int b1 = topColor & 255;
            int r2 = bottomColor >> 16;
            int g2 = (bottomColor >> 8) & 255;
            int b2 = bottomColor & 255;
            int dr = r2 - r1;
            int dg = g2 - g1;
            int db = b2 - b1;
            // Background gradient, one line per row, turning back at the middle row
            for (int row = 0; row < 160; row++) {
                int t;
                if (row < 80) {
                    t = row;
                } else if (row == 80) {
                    r1 = r2;
                    g1 = g2;
                    b1 = b2;
                    t = 0;
                } else {
                    t = 80 - row;
                }
                g.setColor(r1 + dr * t / 80, g1 + dg * t / 80, b1 + db * t / 80);
                g.drawLine(0, row, 128, row);
            }
            if ((drawFlags & 1) != 0) {
                g.drawImage(iconImages[5], 2, 158, 36);
            }
            if ((drawFlags & 2) != 0) {
                g.drawImage(iconImages[4], 126, 158, 40);
            }
            int y = 2;
            int y2 = 32;
            int labelAnchor = 17;
            int hasIcon = iconImages2[difficulty2] != null ? 1 : 0;
            int showLabel = 1;
            if (difficulty2 < 3) {
                y = 5;
                y2 = 80 + (5 + iconImages2[difficulty2].getHeight()) / 2 + 3 - 2;
                labelAnchor = 3;
            } else if (!fadeFlag && !flagF2) {
                labelAnchor = 3;
                y2 = 80;
            }
            if (difficulty2 == 6) {
                if (isPlaying) {
                    y = 10;
                    g.drawImage(giftImage, 113, 145, 40);
                    drawLabel(9, 20, 45, 128, 20);
                    showLabel = 0;
                } else {
                    y2 = 32;
                    drawLabel(20, 64, 80, 128, 3);
                }
            }
            if (difficulty2 == 7) {
                drawLabel(23, 64, 32, 128, 17);
            }
            if (difficulty2 == 8) {
                g.setColor(16777200);
                g.drawRect(10, 80, 108, 20);
                drawCursor(g);
                drawText(allowAdvance, 64, 91, 128, 3);
                textWidth = font.getTextWidth(allowAdvance);
            }
            if (fadeFlag) {
                int rowHeight = Math.max(2 * font.lineHeight, animFrames[cursorIndex2][itemIndices[cursorIndex2][0]].getHeight()) + 4;
                if (cursorIndex2 == 2) {
                    rowHeight += 5;
                }
                bulletCount2 = Math.min(groupSize, 4);
                int listTop = (160 - bulletCount2 * rowHeight) / 2;
                if (bulletCount2 > 2) {
                    listTop += (y2 + 0) / 2;
                }
                // Scroll arrows above and below the visible rows
                if (bulletCount2 < groupSize) {
                    if (groupCursor > 0) {
                        drawArrow(g, 64, listTop - 8 - 2, 16, 65535, true, false);
                    }
                    if (groupCursor < groupSize - 1) {
                        drawArrow(g, 64, listTop + bulletCount2 * rowHeight + 8 + 2, 16, 65535, true, true);
                    }
                }
                int rowY = listTop;
                for (int i10 = tickCount; i10 < tickCount + bulletCount2; i10++) {
                    int item = itemIndices[cursorIndex2][i10];
                    int centerY = rowY + rowHeight / 2;
                    g.drawImage(animFrames[cursorIndex2][item], 22, centerY, 6);
                    drawLabel(collisionGrid[cursorIndex2][item], 22 + animFrames[cursorIndex2][item].getWidth() + 2, centerY + 0 + 2, 128, 6);
                    rowY = centerY + rowHeight / 2;
                }
                int visibleIndex = groupCursor - tickCount;
                int frameHeight = rowHeight - 2 + 3;
                int frameY = listTop + rowHeight * visibleIndex + 1 - 2;
                g.setColor(frameColor);
                g.drawRect(21, frameY, 86, frameHeight);
            }
            if (hasIcon != 0) {
                g.drawImage(iconImages2[difficulty2], 64, y, 17);
            }
            if ((difficulty2 != 6 || !isPlaying) && showLabel != 0) {
                drawLabel(ammo2, 64, y2, 128, labelAnchor);
            }
            // Blinking caret or hint box
            if (System.currentTimeMillis() % 1000L > 500L) {
                if (difficulty2 == 8) {
                    g.setColor(16777200);
                    int caretX = 64 + textWidth / 2 + 2;
                    g.drawLine(caretX, 83, caretX, 97);
                } else {
                    drawCursor(g);
                }
            }
            if (paletteIndex <= 1) {
                return;
            }
            if (!flagF2) {
                int offset = Math.abs(Math.abs((int) System.currentTimeMillis()) / 50 % 10 - 5) - 2;
                int leftImage = 1;
                int rightImage = 3;
                if (gameOver) {
                    leftImage = 0;
                    animCounter2++;
                }
                g.drawImage(iconImages[leftImage], 2 + offset, 80, 6);
                if (isLoading) {
                    rightImage = 2;
                    animCounter2++;
                }
                g.drawImage(iconImages[rightImage], 126 - offset, 80, 10);
                if (animCounter2 > 4) {
                    gameOver = false;
                    isLoading = false;
                    animCounter2 = 0;
                }
            }
        }
    }

    private static void drawArrow(Graphics g, int x, int y, int size, int color, boolean horizontal, boolean inverse) {
        int i = inverse ? -1 : 1;
        if (size % 2 == 0) {
            size--;
        }
        g.setColor(16777215);
        if (horizontal) {
            g.fillTriangle(x, y, x - (size >> 1), y + i * (size >> 1), x + (size >> 1), y + i * (size >> 1));
        } else {
            g.fillTriangle(x, y, x - i * (size >> 1), y - (size >> 1), x - i * (size >> 1), y + (size >> 1));
        }
        g.setColor(color);
        if (horizontal) {
            g.fillTriangle(x, y + i, (x - (size >> 1)) + 2, (y + i * (size >> 1)) - i, ((size >> 1) + x) - 2, (y + i * (size >> 1)) - i);
            return;
        }
        g.fillTriangle(x - i, y, (x - i * (size >> 1)) + i, (y - (size >> 1)) + 2, (x - i * (size >> 1)) + i, (y + (size >> 1)) - 2);
    }

    private static void drawCursor(Graphics g) {
        if (hasText) {
            cameraY = font.measureHeight(getBlockBytes(bonusCount), 78) + 3;
            layoutPanel();
            g.setColor(16711680);
            g.fillRect(heroY, heroSpeed - 3, cameraX, cameraY);
            drawLabel(bonusCount, 64, heroSpeed + 1, 78, 17);
        }
    }

    private static void drawLabel(int i1, int i2, int i3, int i4, int i5) {
        font.clipFlag = 0;
        int i6 = Animation.getOffset();
        if (fadeFlag && cursorIndex2 != 2) {
            Animation.setOffset(i6 - 3);
        }
        font.drawPackedText(getBlockBytes(i1), i2, i3, i4, i5);
        if (fadeFlag && cursorIndex2 != 2) {
            Animation.setOffset(i6);
        }
    }

    private static void drawText(String textString, int i1, int i2, int i3, int i4) {
        int i5 = Animation.getOffset();
        if (fadeFlag && cursorIndex2 != 2) {
            Animation.setOffset(i5 - 3);
        }
        font.clipFlag = 0;
        font.drawText(textString, i1, i2, i3, i4);
        if (fadeFlag && cursorIndex2 != 2) {
            Animation.setOffset(i5);
        }
    }

    public final void run() {
        Thread.yield();
        while (state != -1) {
            repaint();
            serviceRepaints();
            if (errorMessage != null) {
                state = -1;
            }
            do {
                frameElapsed = System.currentTimeMillis() - lastFrameTime;
                Thread.yield();
                if (frameElapsed < 0) {
                    break;
                }
            } while (frameElapsed < 142);
            lastFrameTime = System.currentTimeMillis();
        }
        GloftDRVR.midlet.destroyApp(true);
        System.gc();
        try {
            Thread.sleep(6);
        } catch (Exception e) {
        }
    }

    private static void setSoftKeyIds(int left, int right) {
        if (left != -1) {
            cursorY = left;
        }
        if (right != -1) {
            eventCount = right;
        }
    }

    private static void updateSoftKeys() {
        if (font == null) {
            return;
        }
        if (cashTotal != cursorY || cursorX != eventCount || firstRun) {
            if (state != 17 || autoScroll) {
                firstRun = false;
                cashTotal = cursorY;
                cursorX = eventCount;
                font.clipFlag = 0;
                graphics.setClip(0, 0, 128, 160);
                if (cursorX > 1) {
                    if (cursorX == 4) {
                        if (state == 17) {
                            fillWedge(124, 158, 3, 16777215, 1);
                        }
                    } else if (state != 17) {
                        font.drawText(highScoreNames[cursorX], 127, 160, 40);
                    }
                }
                if (cashTotal > 1) {
                    font.drawText(highScoreNames[cashTotal], 1, 160, 36);
                }
            }
        }
    }

    private static void initSoftKeyLabels() {
        highScoreNames = new String[7];
        highScoreNames[0] = "";
        highScoreNames[1] = "";
        for (int i = 2; i < 7; i++) {
            highScoreNames[i] = getBlockString(0 + (i - 2));
        }
    }
}
