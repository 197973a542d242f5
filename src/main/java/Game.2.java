/*
 * Saves and restores game progress and settings as one 125-byte record in the "Driver" record
 * store, and loads car parameters and glyph decode tables from packed resources through MathUtil.
 * saveOrLoadState writes static fields to fixed offsets: a header byte, single-byte settings, six
 * progress bytes, big-endian ints capped at 99999999, then three arrays. Loading reads them back
 * the same way. When no live run is in progress, a save first calls readSaveSlot to carry the
 * stored progress bytes forward. loadDecodeTables must run before loadBank, which attaches the
 * tables it builds to a Sprite.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Game extends Canvas implements Runnable {
    
    static final int[] stageIds = new int[]{25, 26, 27, 28, 29};

    static long frameClock;

    static boolean paused;

    static long frameTime;
    static long elapsedTicks;

    static int currentLevel;

    static boolean assetsLoaded;

    static boolean demoMode;

    static boolean hasMenu;

    static int cashIndex;

    static int difficulty;

    static boolean allCleared;

    /**
     * Saved at offsets 41-44; on each save the entry at cashIndex is raised to at least worldIndex
     * + 1.
     */
    static byte[] cellWidths;

    static boolean musicOn;

    static boolean soundOn2;

    static int comboCount;

    static boolean helpOn;

    static Sprite[] fonts;
    static byte[][] bitmapData;
    static short[][] frameSizes;

    static boolean gameStarted;

    static int worldIndex;

    static int levelIndex;

    static int keys;

    static int coins;

    static int speedC;

    /**
     * Its 72 bytes fill the record from offset 53 to its end.
     */
    static byte[] cellVisited;

    static int effectFrame;

    static int cash;

    static int distance;
    static int gameCoins;
    static int bestTime2;

    /**
     * Stored as gameTime * 5 / 1024 and restored as value * 1024 / 5, so precision is lost: 1000
     * saves as 4 and loads as 819.
     */
    static long gameTime;

    static int bestTime3;
    static boolean introSeen;
    static boolean tutorialDone;

    static byte difficulty3;

    static byte armorBits;

    static byte accessoryBits;

    static byte keyBits;

    static byte ammoLevel;

    /**
     * Saved at offsets 50-52; loadDataChunk passes carFlags[mi] to applyFlags for kind-0 cars.
     */
    static byte[] carFlags;

    /**
     * Set for the whole of a store access and cleared in the finally block, even when that access
     * fails.
     */
    static boolean quitRequested;

    /**
     * Returns false for a save in demo mode, on store errors, or on a load from an empty store.
     * Returns true after any save, and after reading record 1 even when its header is not 33; in
     * that case no field changes.
     */
    private static boolean saveOrLoadState(boolean isSave) {
        if (demoMode && isSave) {
            return false;
        }
        byte[] saveSlotData = null;
        // Without a live run (not started, all cleared, or no menu), bytes 8-13 come from the
        // stored record instead of the fields. They are read before this method opens its own
        // handle.
        if (isSave && (!gameStarted || allCleared || !hasMenu)) {
            saveSlotData = readSaveSlot();
        }
        RecordStore rs = null;
        quitRequested = true;
        try {
            // 53 fixed bytes plus the 72 bytes of cellVisited.
            byte[] buf = new byte[125];
            rs = RecordStore.openRecordStore("Driver", true);
            if (isSave) {
                // 33 marks a valid save record
                buf[0] = 33;
                buf[1] = (byte) difficulty;
                buf[2] = (byte) currentLevel;
                buf[3] = (byte) (musicOn ? 1 : 0);
                buf[6] = (byte) comboCount;
                buf[4] = (byte) (soundOn2 ? 1 : 0);
                buf[5] = (byte) (helpOn ? 1 : 0);
                buf[7] = (byte) (assetsLoaded ? 1 : 0);
                // Adds whole seconds since the last save: frameTime 65400 and elapsedTicks 60900
                // give 65 - 60 = 5. The next line moves the baseline so those seconds are not
                // counted again.
                bestTime3 += (int) (frameTime / 1000L - elapsedTicks / 1000L);
                elapsedTicks = frameTime;
                // These caps change the fields themselves, not just the saved copy.
                if (cash > 99999999) {
                    cash = 99999999;
                }
                if (bestTime2 > 99999999) {
                    bestTime2 = 99999999;
                }
                if (distance > 99999999) {
                    distance = 99999999;
                }
                if (gameCoins > 99999999) {
                    gameCoins = 99999999;
                }
                int rescueTime = (int) (gameTime * 5L / 1024L);
                if (rescueTime > 99999999) {
                    rescueTime = 99999999;
                }
                if (bestTime3 > 99999999) {
                    bestTime3 = 99999999;
                }
                // Each int is written big-endian: 17-20 cash, 21-24 bestTime2, 25-28 distance,
                // 29-32 gameCoins, 33-36 scaled gameTime, 37-40 bestTime3.
                buf[17] = (byte) ((cash >> 24) & 255);
                buf[18] = (byte) ((cash >> 16) & 255);
                buf[19] = (byte) ((cash >> 8) & 255);
                buf[20] = (byte) ((cash >> 0) & 255);
                buf[21] = (byte) ((bestTime2 >> 24) & 255);
                buf[22] = (byte) ((bestTime2 >> 16) & 255);
                buf[23] = (byte) ((bestTime2 >> 8) & 255);
                buf[24] = (byte) ((bestTime2 >> 0) & 255);
                buf[25] = (byte) ((distance >> 24) & 255);
                buf[26] = (byte) ((distance >> 16) & 255);
                buf[27] = (byte) ((distance >> 8) & 255);
                buf[28] = (byte) ((distance >> 0) & 255);
                buf[29] = (byte) ((gameCoins >> 24) & 255);
                buf[30] = (byte) ((gameCoins >> 16) & 255);
                buf[31] = (byte) ((gameCoins >> 8) & 255);
                buf[32] = (byte) ((gameCoins >> 0) & 255);
                buf[33] = (byte) ((rescueTime >> 24) & 255);
                buf[34] = (byte) ((rescueTime >> 16) & 255);
                buf[35] = (byte) ((rescueTime >> 8) & 255);
                buf[36] = (byte) ((rescueTime >> 0) & 255);
                buf[37] = (byte) ((bestTime3 >> 24) & 255);
                buf[38] = (byte) ((bestTime3 >> 16) & 255);
                buf[39] = (byte) ((bestTime3 >> 8) & 255);
                buf[40] = (byte) ((bestTime3 >> 0) & 255);
                // If readSaveSlot returned null here, bytes 8-13 stay zero in the new record.
                if (gameStarted && !allCleared && hasMenu) {
                    buf[8] = (byte) cashIndex;
                    buf[9] = (byte) worldIndex;
                    buf[10] = (byte) levelIndex;
                    buf[11] = (byte) keys;
                    buf[12] = (byte) coins;
                    buf[13] = (byte) speedC;
                } else if (saveSlotData != null) {
                    buf[8] = saveSlotData[0];
                    buf[9] = saveSlotData[1];
                    buf[10] = saveSlotData[2];
                    buf[11] = saveSlotData[3];
                    buf[12] = saveSlotData[4];
                    buf[13] = saveSlotData[5];
                }
                buf[14] = (byte) effectFrame;
                buf[15] = (byte) (introSeen ? 1 : 0);
                buf[16] = (byte) (tutorialDone ? 1 : 0);
                // Raised before the copy so the record holds the updated maximum.
                if (cellWidths[cashIndex] < worldIndex + 1) {
                    cellWidths[cashIndex] = (byte) (worldIndex + 1);
                }
                System.arraycopy(cellWidths, 0, buf, 41, 4);
                buf[45] = difficulty3;
                buf[46] = armorBits;
                buf[47] = accessoryBits;
                buf[48] = keyBits;
                buf[49] = ammoLevel;
                System.arraycopy(carFlags, 0, buf, 50, 3);
                System.arraycopy(cellVisited, 0, buf, 53, 72);
                // Record IDs start at 1, so the first save adds record 1 and every later save
                // overwrites it.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(buf, 0, buf.length);
                } else {
                    rs.setRecord(1, buf, 0, buf.length);
                }
                return true;
            }
            try {
                // The store is closed here and rs set to null so the finally block does not close
                // it a second time.
                if (rs.getNumRecords() == 0) {
                    rs.closeRecordStore();
                    rs = null;
                    System.gc();
                    return false;
                } else {
                    byte[] buf2 = rs.getRecord(1);
                    // Single-byte fields come back as signed bytes, so only values 0-127 return
                    // unchanged.
                    if (buf2[0] == 33) {
                        difficulty = buf2[1];
                        currentLevel = buf2[2];
                        musicOn = buf2[3] != 0;
                        soundOn2 = buf2[4] != 0;
                        helpOn = buf2[5] != 0;
                        comboCount = buf2[6];
                        assetsLoaded = buf2[7] != 0;
                        cashIndex = buf2[8];
                        worldIndex = buf2[9];
                        levelIndex = buf2[10];
                        keys = buf2[11];
                        coins = buf2[12];
                        speedC = buf2[13];
                        effectFrame = buf2[14];
                        introSeen = buf2[15] == 1;
                        tutorialDone = buf2[16] == 1;
                        // Masking with 255 stops sign extension, so 0xFF becomes 255, not -1,
                        // before the shift.
                        cash = ((buf2[17] & 255) << 24) | ((buf2[18] & 255) << 16) | ((buf2[19] & 255) << 8) | ((buf2[20] & 255) << 0);
                        bestTime2 = ((buf2[21] & 255) << 24) | ((buf2[22] & 255) << 16) | ((buf2[23] & 255) << 8) | ((buf2[24] & 255) << 0);
                        distance = ((buf2[25] & 255) << 24) | ((buf2[26] & 255) << 16) | ((buf2[27] & 255) << 8) | ((buf2[28] & 255) << 0);
                        gameCoins = ((buf2[29] & 255) << 24) | ((buf2[30] & 255) << 16) | ((buf2[31] & 255) << 8) | ((buf2[32] & 255) << 0);
                        // Reverses the save scaling: a stored 10 becomes 10 * 1024 / 5 = 2048.
                        gameTime = (((buf2[33] & 255) << 24) | ((buf2[34] & 255) << 16) | ((buf2[35] & 255) << 8) | ((buf2[36] & 255) << 0)) * 1024L / 5L;
                        bestTime3 = ((buf2[37] & 255) << 24) | ((buf2[38] & 255) << 16) | ((buf2[39] & 255) << 8) | ((buf2[40] & 255) << 0);
                        System.arraycopy(buf2, 41, cellWidths, 0, 4);
                        difficulty3 = buf2[45];
                        armorBits = buf2[46];
                        accessoryBits = buf2[47];
                        keyBits = buf2[48];
                        ammoLevel = buf2[49];
                        System.arraycopy(buf2, 50, carFlags, 0, 3);
                        System.arraycopy(buf2, 53, cellVisited, 0, 72);
                    }
                    return true;
                }
            } catch (InvalidRecordIDException e2) {
                return false;
            }
        } catch (RecordStoreException ex) {
            return false;
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException e3) {
                }
            }
            // Runs on every path through the try, including early returns.
            System.gc();
            quitRequested = false;
        }
    }

    /**
     * Returns bytes 8-13 of the first enumerated record, six zeros if that record's header is not
     * 33, or null if any step throws, including on an empty store.
     */
    private static byte[] readSaveSlot() {
        byte[] buf = new byte[6];
        RecordStore rs = null;
        RecordEnumeration re = null;
        try {
            rs = RecordStore.openRecordStore("Driver", true);
            re = rs.enumerateRecords(null, null, false);
            // The enumeration has no filter or ordering, so this is simply the first record it
            // yields.
            int id = re.nextRecordId();
            byte[] data = rs.getRecord(id);
            if (data[0] == 33) {
                buf[0] = data[8];
                buf[1] = data[9];
                buf[2] = data[10];
                buf[3] = data[11];
                buf[4] = data[12];
                buf[5] = data[13];
            }
        } catch (Exception e) {
            if (re != null) {
                re.destroy();
            }
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException e2) {
                }
            }
            return null;
        }
        if (re != null) {
            re.destroy();
        }
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (RecordStoreException e2) {
            }
        }
        System.gc();
        return buf;
    }

    /**
     * Reads entry (mapIndex & 127) of resource "/8" into c and returns the entry's first byte, or
     * -1 if reading fails before that. Exceptions are swallowed, so c may be left partly filled.
     */
    private static int loadDataChunk(int mapIndex, Car c) {
        int dataOffset = -1;
        try {
            // Drops the high bit: 130 and 2 select the same entry.
            int mi = mapIndex & 127;

            MathUtil.openResource("/8");
            MathUtil.seekEntry(mi);
            // Cars of a non-zero kind are reset before being refilled; kind-0 cars are not.
            if (c.kind != 0) {
                c.reset(0, 0, 0, 0, 0);
            }
            dataOffset = MathUtil.readByte();
            MathUtil.readByte();
            // Shifted left by 12 into fixed point.
            c.delay = MathUtil.readShort() << 12;
            c.elapsed = MathUtil.scale(MathUtil.readShort(), 8);
            int j = 0;
            while (j < 5) {
                // Five gains follow; the first is negated.
                int accel = MathUtil.readShort();
                if (j == 0) {
                    accel = -accel;
                }
                // Shifted left by 12, then scaled by 10/36: a raw 36 gives 36 * 4096 * 10 / 36 =
                // 40960.
                c.gains[j] = (((accel << 12) * 10) / 36);
                j++;
            }
            int bgColor = MathUtil.readByte();
            // A count byte precedes that many shorts; slot 0 is fixed at 0, so the array length is
            // count + 1.
            c.curveData = new short[bgColor + 1];
            c.curveData[0] = 0;
            int i = 0;
            while (i < bgColor) {
                int wsp = MathUtil.readShort();
                c.curveData[i + 1] = (short) (((wsp << 12) * 10) / 36);
                i++;
            }
            c.dimensions = new short[31];
            // byte * 10 << 12 / 1000: a raw 50 gives 500 * 4096 / 1000 = 2048, half of 1 << 12.
            c.dimensions[0] = (short) (((MathUtil.readByte() * 10) << 12) / 1000);
            c.dimensions[1] = (short) (((MathUtil.readByte() * 10) << 12) / 1000);
            c.dimensions[2] = (short) (MathUtil.readByte() * 100);
            // accumulator starts from the same value as dimensions[2].
            c.accumulator = c.dimensions[2];
            // The file order here is 3, 14, 30, then 4-10; reordering these reads would shift
            // every later field.
            c.dimensions[3] = (short) MathUtil.readByte();
            c.dimensions[14] = (short) MathUtil.readByte();
            c.dimensions[30] = (short) MathUtil.readByte();
            c.dimensions[4] = (short) MathUtil.readByte();
            c.dimensions[5] = (short) MathUtil.readByte();
            c.dimensions[6] = (short) MathUtil.readByte();
            c.dimensions[7] = (short) MathUtil.readByte();
            c.dimensions[8] = (short) MathUtil.readByte();
            c.dimensions[9] = (short) MathUtil.readByte();
            c.dimensions[10] = (short) MathUtil.readByte();
            int i5 = MathUtil.readByte();
            c.dimensions[11] = (short) (i5 * 10);
            // Only kind 0 fills the shared static Car.spriteData with 11 blocks of size * 3 bytes.
            // Other kinds skip the same bytes so the stream stays aligned for the fields that
            // follow.
            if (c.kind == 0) {
                Car.spriteData = new byte[11][];
                int i2 = 0;
                while (i2 < 11) {
                    int size = MathUtil.readByte();
                    Car.spriteData[i2] = new byte[size * 3];
                    if (size > 0) {
                        MathUtil.readBytes(Car.spriteData[i2], 0, size * 3);
                    }
                    i2++;
                }
            } else {
                int i4 = 0;
                while (i4 < 11) {
                    MathUtil.skip(MathUtil.readByte() * 3);
                    i4++;
                }
            }
            // shade holds a count of trailing bytes, which are read and discarded.
            c.shade = (byte) MathUtil.readByte();
            int v = 0;
            while (v < c.shade) {
                MathUtil.readByte();
                v++;
            }
            // Fourteen shorts fill slots 16-29 in order.
            c.dimensions[16] = (short) MathUtil.readShort();
            c.dimensions[17] = (short) MathUtil.readShort();
            c.dimensions[18] = (short) MathUtil.readShort();
            c.dimensions[19] = (short) MathUtil.readShort();
            c.dimensions[20] = (short) MathUtil.readShort();
            c.dimensions[21] = (short) MathUtil.readShort();
            c.dimensions[22] = (short) MathUtil.readShort();
            c.dimensions[23] = (short) MathUtil.readShort();
            c.dimensions[24] = (short) MathUtil.readShort();
            c.dimensions[25] = (short) MathUtil.readShort();
            c.dimensions[26] = (short) MathUtil.readShort();
            c.dimensions[27] = (short) MathUtil.readShort();
            c.dimensions[28] = (short) MathUtil.readShort();
            c.dimensions[29] = (short) MathUtil.readShort();
            if (c.kind == 0) {
                c.applyFlags(carFlags[mi]);
            }
        } catch (Exception e) {
        }
        return dataOffset;
    }

    /**
     * For entries 5 and 6, skips two shorts, reads four frame sizes and a block, then builds a
     * 256-entry reverse table. Exceptions are swallowed, so an entry that fails is left null.
     */
    private static void loadDecodeTables() {
        bitmapData = new byte[2][];
        byte[][] tmpRle = new byte[2][];
        frameSizes = new short[2][4];
        try {
            int i = 0;
            while (i < 2) {
                MathUtil.seekEntry(5 + i);
                MathUtil.readShort();
                MathUtil.readShort();
                int j = 0;
                while (j < 4) {
                    frameSizes[i][j] = (short) MathUtil.readShort();
                    j++;
                }
                tmpRle[i] = MathUtil.readBlock(0);
                bitmapData[i] = new byte[256];
                // reverse lookup: byte value -> its index in the block
                int i2 = 0;
                // If a byte value appears more than once, its last index wins; values not in the
                // block map to 0.
                while (i2 < tmpRle[i].length) {
                    bitmapData[i][tmpRle[i][i2] & 255] = (byte) i2;
                    i2++;
                }
                i++;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Needs fonts allocated and loadDecodeTables run first; type must be 0 or 1, the only slots
     * those tables hold. Exceptions reach the caller.
     */
    private static void loadBank(int tileAssetId, int type) throws Exception {
        fonts[type] = new Sprite();
        fonts[type].load(MathUtil.readResource(tileAssetId), 0, 0, -1);
        fonts[type].charMap = bitmapData[type];
        fonts[type].metrics = frameSizes[type];
    }

}
