import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    // ---- Fields ----

    public static boolean soundOn = false;
    public static ByteArrayInputStream[] soundStreams;
    public static InputStream resourceStream;
    public static String pendingText;
    public static int anchorX;
    public static int anchorY;
    public static short[] shortTable;
    public static int heading;
    public static int animPhase;
    public static boolean hasSavedGame;
    public static int animFrame;
    public static int tickCount;
    public static boolean colorCycle;
    public static String messageText;
    public static int cameraX;
    public static int cursorX;
    public static boolean firstRun;
    public static int inputMode;
    public static Graphics graphics;
    public static byte[] keyStates;
    public static int state;
    public static int animStep;
    public static Graphics backBuffer;
    public static Image backImage;
    public static Image frameImageC;
    public static Image cursorImage;
    public static boolean active;
    public static int currentLevel;
    public static boolean dirty;
    public static int level;
    public static int camDistance;
    public static int bonusCount;
    public static int fadeTimer;
    public static int frameCounter;
    public static int pickupCount;
    public static int animCounter2;
    public static int anchorZ;
    public static int cameraOffsetA;
    public static int cursorRow;
    public static boolean levelSelectUnlocked;
    public static Animation font;
    public static int cursorRow2;
    public static int nextMenu;
    public static int headerId;
    public static int headerY;
    public static int layoutMode;
    public static byte[][] packedPairs;
    public static int[] historyBuffer;
    public static byte frameMask;
    public static int firstRow;
    public static int endRow;
    public static int lerpA;
    public static int lerpB;
    public static int lerpC;
    public static boolean exitRequested;
    // y position of the blinking cursor image, or -1 when none is shown
    public static int dirX;
    public static int dirY;
    public static int animCounter;
    public static int itemsPerPage;
    public static int pageCount;
    public static int menuBase;
    public static int colIndex;
    public static int cellIndex;

    private static void handleAction() {
        selectTrack(1);
        switch (state) {
            case 1:
                soundOn = (cursorRow2 == 8);
                setState(2);
                return;
            case 8:
                if (cursorRow2 == 10) setState(-1);
                else {
                    nextMenu = 6;
                    showTitle();
                }
                return;
            case 9:
                if (cursorRow2 == 10) {
                    initCounters();
                    saveGame(true);
                }
                cellIndex = 10;
                nextMenu = 2;
                setRangeBounds(0, 2, 8, -1, 58, 0);
                showMainMenu();
                return;
            case 10:
                switch (cursorRow2) {
                    case 1:
                        if (levelSelectUnlocked) {
                            cursorRow2 = 0;
                            setRangeBounds(7, 8, 8, -1, 58, 0);
                            setState(11);
                            return;
                        }
                        setState(3);
                        return;
                    case 2:
                        setState(19);
                        return;
                    case 3:
                        cellIndex = state;
                        setRangeBounds(0, 2, 8, -1, 58, 0);
                        showMainMenu();
                        return;
                    case 4:
                        setCurrentBlock(0);
                        setMenu(7, 8, 9, 10);
                        setState(7);
                        return;
                    case 5:
                        openResource("/2");
                        loadBlockSet(6);
                        closeResource();
                        setMenu(0, 8, 15, 10);
                        setState(6);
                        return;
                    case 6:
                        setRangeBounds(9, 10, 8, 12, 89, 1);
                        setState(8);
                        return;
                    default:
                        return;
                }
            case 11:
                currentLevel = cursorRow2 - firstRow;
                setState(3);
                return;
            case 12:
                switch (cursorRow2) {
                    case 0:
                        resetInputState();
                        setState(17);
                        return;
                    case 1:
                        setCurrentBlock(0);
                        setMenu(7, 8, 9, 12);
                        setState(7);
                        return;
                    case 2:
                        setRangeBounds(13, 14, 8, 12, 89, 1);
                        setState(15);
                        return;
                    case 3:
                        cellIndex = state;
                        setRangeBounds(0, 1, 8, -2, 63, 0);
                        showMainMenu();
                        return;
                    case 4:
                        setRangeBounds(13, 14, 8, 12, 89, 1);
                        setState(13);
                        return;
                    case 5:
                        setRangeBounds(13, 14, 8, 12, 89, 1);
                        setState(16);
                        return;
                    default:
                        return;
                }
            case 13:
                if (cursorRow2 == 14) setState(4);
                else {
                    nextMenu = 4;
                    showOptions();
                }
                return;
            case 14:
                if (cursorRow2 == 2) {
                    setCurrentBlock(2);
                    setRangeBounds(9, 10, 8, 12, 89, 1);
                    setState(9);
                }
                return;
            case 15:
                if (cursorRow2 == 14) reloadLevel(cursorRow);
                else {
                    nextMenu = 2;
                    showOptions();
                }
                return;
            case 16:
                if (cursorRow2 == 14) setState(-1);
                else {
                    nextMenu = 5;
                    showOptions();
                }
                return;
            case 31:
                if (cursorRow2 == 14) reloadLevel(cursorRow);
                else setState(4);
                return;
            default:
                return;
        }
    }

    private static void handleInput() {
        boolean changed;
        if (lerpB > 1) {
            if (isKeyMaskSet(4)) {
                do {
                    cursorRow2--;
                    if (cursorRow2 < firstRow) break;
                } while (packedPairs[cursorRow2 - firstRow][0] == 1 || packedPairs[cursorRow2 - firstRow][0] == 2);
                updateScroll();
            }
            if (isKeyMaskSet(8)) {
                do {
                    cursorRow2++;
                    if (cursorRow2 >= endRow) break;
                } while (packedPairs[cursorRow2 - firstRow][0] == 1 || packedPairs[cursorRow2 - firstRow][0] == 2);
                updateScroll();
            }
        }
        if (packedPairs[cursorRow2 - firstRow][0] == 3) {
            changed = false;
            int n = 4 * packedPairs[cursorRow2 - firstRow][1];
            int id1 = historyBuffer[n];
            int id2 = historyBuffer[n + 1];
            int id3 = historyBuffer[n + 2];

            if (isKeyMaskSet(1)) {
                id3--;
                if (id3 < id1) id3 = id2;
                changed = true;
                animStep = -1;
            }
            if (isKeyMaskSet(50)) {
                id3++;
                if (id3 > id2) id3 = id1;
                changed = true;
                animStep = -1;
            }
            if (changed) {
                historyBuffer[4 * packedPairs[cursorRow2 - firstRow][1] + 2] = id3;
                if (state == 14) {
                    if (cursorRow2 == 0) {
                        soundOn = id3 - id1 != 0;
                        if (soundOn) {
                            if (cellIndex == 10) selectTrack(0);
                            else selectTrack(1);
                        } else
                            requestPlayback();
                    } else if (cursorRow2 == 1) {
                        dirty = id3 - id1 == 0;
                    }
                }
            }
        } else if (isKeyMaskSet(48)) handleAction();
        if (isKeyMaskSet(64) && inputMode != 1) handleSelect();
    }

    private static void handleList() {
        String s2;
        if (animStep < 1) {
            int offsetY = 0;
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 128, 160);

            // one-character strings at the end of a page count as empty lines for vertical centering
            for (int i = itemsPerPage - 1;
                 i > 0 && getBlockString(menuBase + colIndex * itemsPerPage + i).length() == 1;
                 i--) {
                offsetY++;
            }
            offsetY = (offsetY * 9) >> 1;
            int startY = (160 - 9 * itemsPerPage) >> 1;
            for (int row = 0; row < itemsPerPage; row++) {
                font.palette = 0;
                s2 = getBlockString(menuBase + colIndex * itemsPerPage + row);
                if (state == 6 && colIndex == 0 && row == 1) {
                    s2 = s2 + " " + ((MIDlet) GloftDRVR.instance).getAppProperty("MIDlet-Version");
                }
                drawText(s2, 64, startY + 9 * row + offsetY, 1);
            }

            int arrowColor = 0xFFFFFF;
            if (colIndex > 0) {
                fillWedge(64, startY - 10, 4, arrowColor, 0);
            }
            if (colIndex < pageCount - 1) {
                fillWedge(64, startY + itemsPerPage * 9 + 7, 4, arrowColor, 1);
            }
            firstRun = true;
        }
        setSoftKeyIds(0, 3);
        if (isKeyMaskSet(4)) {
            if (--colIndex < 0) colIndex = 0;
            animStep = -1;
        }
        if (isKeyMaskSet(8)) {
            if (++colIndex >= pageCount) colIndex = pageCount - 1;
            animStep = -1;
        }
        if (isKeyMaskSet(64)) {
            if (cellIndex == 10) {
                if (state == 6) nextMenu = 5;
                else if (state == 7) nextMenu = 4;
                showTitle();
            } else if (cellIndex == 12) {
                nextMenu = 1;
                showOptions();
            }
        }
    }

    // Turns a row into a value selector: min, max, current value and a bit mask of greyed-out values
    private static void addItem(int index, int a2, int b2, int v, int f) {
        packedPairs[index - firstRow][0] = 3;
        packedPairs[index - firstRow][1] = frameMask;
        historyBuffer[4 * frameMask] = a2;
        historyBuffer[4 * frameMask + 1] = b2;
        historyBuffer[4 * frameMask + 2] = v;
        historyBuffer[4 * frameMask + 3] = f;
        frameMask++;
    }

    private static void updateScroll() {
        dirX = -1;
        animStep = -1;

        lerpB = 0;
        for (int i = firstRow; i < endRow; i++) {
            if (packedPairs[i - firstRow][0] != 1) {
                lerpB++;
            }
        }
        if (lerpB > lerpC) {
            lerpB = lerpC;
            exitRequested = true;
        } else {
            exitRequested = false;
            lerpA = firstRow;
        }

        if (cursorRow2 < firstRow) cursorRow2 = endRow - 1;

        if (cursorRow2 >= endRow) cursorRow2 = firstRow;

        while (cursorRow2 < endRow && packedPairs[cursorRow2 - firstRow][0] == 1) {
            cursorRow2++;
        }
        if (cursorRow2 < lerpA) {
            lerpA = cursorRow2;
        }
        while (countVisible() >= lerpB || packedPairs[lerpA - firstRow][0] == 1) {
            lerpA++;
        }
        countVisible();
    }

    private static void showOptions() {
        requestPlayback();
        setCurrentBlock(3);
        setRangeBounds(0, 5, 8, -2, 55, 0);
        updateScroll();
        setState(12);
    }

    private static int countVisible() {
        dirY = 0;
        int vCount = 0;
        for (int i = lerpA; i < cursorRow2; i++) {
            if (packedPairs[i - firstRow][0] != 1) {
                vCount++;
            } else {
                dirY++;
            }
        }
        return vCount;
    }

    private static boolean hasNegativeSaveByte() {
        for (int i = 0; i < keyStates.length; i++) {
            if (keyStates[i] < 0) {
                return true;
            }
        }
        return false;
    }

    private static void handleSelect() {
        selectTrack(2);
        if (state == 11) showTitle();
        else if (state == 12) {
            resetInputState();
            setState(17);
        } else if (state == 14) {
            if (cellIndex == 10) {
                nextMenu = 3;
                showTitle();
                return;
            }
            nextMenu = 3;
            showOptions();
        }
    }

    private static void setMenu(int base, int itemsPerPage2, int pageCount2, int cellIndex2) {
        itemsPerPage = itemsPerPage2;
        pageCount = pageCount2;
        menuBase = base;
        colIndex = 0;
        cellIndex = cellIndex2;
    }

    private static void paintSplash() {
        if (animStep < 1) {
            Graphics g = Animation.target;
            Animation.target = backBuffer;
            backBuffer.setColor(0xFDB425);
            backBuffer.fillRect(0, 0, 128, 160);
            backBuffer.drawImage(frameImageC, 0, 0, 0);
            Animation.target = g;
        }
        graphics.drawImage(backImage, 0, 0, 0);
        animCounter++;
        if ((animCounter % 7) < 5) {
            drawTextById(0, 64, 145, 33);
        }
        if (hasNegativeSaveByte()) {
            selectTrack(0);
            showTitle();
        }
    }

    private static void drawBorder(Graphics g, int l, int t, int r, int b2) {
        g.fillRect(l, t, r - l, 2);
        g.fillRect(l, b2, r - l, 2);
        g.fillRect(l, t, 2, b2 - t);
        g.fillRect(r, t, 2, (b2 - t) + 2);
    }

    private static void showTitle() {
        setRangeBounds(1, 6, 8, -1, 58, 0);
        if (!hasSavedGame) packedPairs[1][0] = 1;
        lerpA = 1;
        updateScroll();
        setState(10);
    }

    private static void showMainMenu() {
        setCurrentBlock(0);
        addItem(0, 3, 4, 3 + (soundOn ? 1 : 0), 0);
        addItem(1, 5, 6, 5 + (dirty ? 0 : 1), 0);
        setState(14);
    }

    private static void paintMenu(boolean restore) {
        int scrX;
        int srcH;
        int endX;

        if (state == 10 || state == 1 || state == 9 || state == 8 || state == 15
                || state == 31 || state == 13 || state == 16) {
            setSoftKeyIds(2, 1);
        } else {
            setSoftKeyIds(2, 3);
        }

        if (animStep < 1) {
            firstRun = true;
            Graphics canvas = graphics;
            Graphics oldTarget = Animation.target;
            if (restore) {
                Animation.target = backBuffer;
                canvas = backBuffer;
            }
            canvas.setColor(0x000000);
            canvas.fillRect(0, 0, 128, 160);

            if (headerId == -1) {
                canvas.drawImage(frameImageC, 0, 0, 0);
            } else if (headerId == -2) {
                canvas.setColor(0xFDB425);
                drawBorder(canvas, 2, 2, 124, 148);
                canvas.fillRect(4, 6, 120, 5);
                canvas.fillRect(4, 141, 120, 5);
            } else {
                font.palette = 0;
                drawScaledTextById(headerId, 64, headerY >> 1, 123, 3);
            }

            int y = headerY;

            canvas.setColor(0xFDB425);
            int barX = state == 12 ? 5 : state == 14 ? 5 : 1;
            canvas.fillRect(barX, y + countVisible() * 11 - 4,
                    128 - (state == 12 ? 10 : state == 14 ? 10 : 2), 12);

            int skippedRows = 0;
            for (int row = lerpA; row < lerpA + lerpB + skippedRows; row++) {
                int itmY = y;
                if (packedPairs[row - firstRow][0] != 1) {
                    if (state == 10 && row == 2) {
                        if (active) dirX = itmY;
                        font.palette = 3;
                    } else if (packedPairs[row - firstRow][0] == 2) {
                        font.palette = 1;
                    } else {
                        font.palette = 0;
                    }

                    if (layoutMode == 1) {
                        drawTextById(row, 64, itmY, 1);
                    } else {
                        drawTextById(row, 22, itmY, 0);
                    }

                    if (packedPairs[row - firstRow][0] == 3) {
                        int base4 = 4 * packedPairs[row - firstRow][1];
                        int a2 = historyBuffer[base4];
                        int bitVal = (1 << (historyBuffer[base4 + 2] - a2)) & historyBuffer[base4 + 3];
                        if (bitVal != 0) {
                            font.palette = 1;
                        } else {
                            font.palette = 0;
                        }

                        String txt = getBlockString(historyBuffer[4 * packedPairs[row - firstRow][1] + 2]);
                        drawText(txt, 102, itmY, 1);
                        fillWedge(83, (itmY + 4) - 1, 4, 0xFFFFFF, 2);
                        fillWedge(121, (itmY + 4) - 1, 4, 0xFFFFFF, 3);
                    }

                    y += 11;
                } else {
                    skippedRows++;
                }
            }

            if (restore) {
                Animation.target = oldTarget;
            }
        }

        if (restore) {
            firstRun = true;
            graphics.drawImage(backImage, 0, 0, 0);
        }

        if (dirX > 0 && (animStep % 7) < 5) {
            graphics.drawImage(cursorImage, 1, dirX, 0);
        }

        if (exitRequested) {
            int which;
            if (lerpA > firstRow) {
                scrX = 42;
                which = headerY - 4 - 2;
                srcH = 4;
                endX = 0xFFFFFF;
                int which2 = 0;
                fillWedge(scrX, which, srcH, endX, which2);
            }
            if (lerpA < endRow - lerpB - dirY) {
                scrX = 42;
                which = headerY + lerpB * 9 + 4;
                srcH = 4;
                endX = 0xFFFFFF;
                int which2 = 1;
                fillWedge(scrX, which, srcH, endX, which2);
            }
        }
        handleInput();
    }

}
