/*
 * Static utility and resource class of the 176x206 scene classes. It reads the game's packs,
 * which use the little-endian container that GameCanvas reads: an int entry count, a section
 * count byte with one int per section, then one int offset for every entry after the first.
 * Offsets count from the end of that header, every entry starts with one flag byte, and an
 * entry's size runs to the next entry's offset (the last one to the first section offset). Only
 * one pack is open at a time, and reads go forward through it, so each open, seek, read and
 * close must happen in order. The class also keeps the loaded texts, images and sounds, the sine
 * table, the random source, the record store, and the helpers the road renderer draws with.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final class Canvas3D {
    /**
     * Sine of 2048 steps per turn in 4.12 fixed point, so sin[512 - a] is the cosine of a. It is
     * read by initResources from entry SINE_ENTRY of pack "/1", as 2048 little-endian shorts.
     */
    static int[] sin;
    static final int SINE_ENTRY = 1;
    static Random rng = new Random(System.currentTimeMillis());

    static String packName;
    static InputStream packStream;
    static int packPos;
    static int entryCount;
    static int[] entryOffsets;
    static int[] entrySizes;

    /**
     * Texts of the block set read by preload. getText(id) returns block id.
     */
    static byte[][] texts;
    /**
     * Images kept by drawStep and setFrame, and the data entry kept by loadTileSet, each by slot.
     */
    static Image[] imageBank = new Image[8];
    static byte[][] dataBank = new byte[8][];

    /**
     * Sound data by sound id, loaded from the open pack, and one player per channel. currentSound
     * and currentLoops hold what each channel was last asked to play; -1 means nothing.
     */
    static byte[][] sounds = new byte[64][];
    static Player[] players;
    static int[] currentSound;
    static int[] currentLoops;
    static int soundVolume = 100;

    /**
     * The save block of the record store "Driver", 36 bytes with the marker 33 in byte 0.
     * slotState[s] is 1 once slot s has been read by load.
     */
    static byte[] record;
    static int[] slotState = new int[1];

    // ---- packs ----

    /**
     * Opens a pack from the jar and reads its header. Opening the pack that is already open does
     * nothing. Returns false when the pack cannot be read.
     */
    static boolean openPack(String name) {
        if (name.equals(packName) && packStream != null) {
            return true;
        }
        closePack();
        try {
            packStream = "a".getClass().getResourceAsStream(name);
            if (packStream == null) {
                return false;
            }
            packName = name;
            packPos = 0;
            entryCount = readInt();
            int sections = readByte() & 0xff;
            int[] sectionOffsets = new int[sections];
            for (int i = 0; i < sections; i++) {
                sectionOffsets[i] = readInt();
            }
            entryOffsets = new int[entryCount];
            entrySizes = new int[entryCount];
            for (int i = 1; i < entryCount; i++) {
                entryOffsets[i] = readInt();
                entrySizes[i - 1] = entryOffsets[i] - entryOffsets[i - 1] - 1;
            }
            if (entryCount > 0) {
                entrySizes[entryCount - 1] = (sections > 0 ? sectionOffsets[0] : entryOffsets[entryCount - 1] + 1)
                        - entryOffsets[entryCount - 1] - 1;
            }
            // Offsets count from the end of the header.
            packPos = 0;
            return true;
        } catch (Exception ex) {
            closePack();
            return false;
        }
    }

    static void closePack() {
        if (packStream != null) {
            try {
                packStream.close();
            } catch (Exception ex) {
            }
        }
        packStream = null;
        packName = null;
        packPos = 0;
        System.gc();
    }

    /**
     * Moves to the start of an entry's data, past its flag byte. The stream only goes forward,
     * so an entry behind the current position reopens the pack first.
     */
    static void openEntry(int index) {
        if (packStream == null || index < 0 || index >= entryCount) {
            return;
        }
        if (entryOffsets[index] < packPos) {
            String name = packName;
            closePack();
            openPack(name);
        }
        skip(entryOffsets[index] - packPos);
        readByte();
    }

    /**
     * Next byte of the open pack, 0 to 255, or -1 at its end.
     */
    static int readByte() {
        int value = -1;
        try {
            value = packStream.read();
        } catch (Exception ex) {
        }
        if (value >= 0) {
            packPos++;
        }
        return value;
    }

    /**
     * Next two bytes as an unsigned little-endian short.
     */
    static int readShort() {
        return readByte() & 0xff | (readByte() & 0xff) << 8;
    }

    static int readInt() {
        return readByte() & 0xff | (readByte() & 0xff) << 8 | (readByte() & 0xff) << 16 | (readByte() & 0xff) << 24;
    }

    static void readBytes(byte[] buffer, int offset, int length) {
        int done = 0;
        try {
            while (done < length) {
                int count = packStream.read(buffer, offset + done, length - done);
                if (count <= 0) {
                    break;
                }
                done += count;
            }
        } catch (Exception ex) {
        }
        packPos += done;
    }

    static void skip(int count) {
        if (count <= 0) {
            return;
        }
        try {
            long left = count;
            while (left > 0) {
                long skipped = packStream.skip(left);
                if (skipped <= 0) {
                    break;
                }
                left -= skipped;
            }
        } catch (Exception ex) {
        }
        packPos += count;
    }

    /**
     * Returns a copy of an entry of the open pack, or null for an index outside it.
     */
    static byte[] getData(int index) {
        if (packStream == null || index < 0 || index >= entryCount) {
            return null;
        }
        openEntry(index);
        byte[] data = new byte[entrySizes[index]];
        readBytes(data, 0, data.length);
        return data;
    }

    /**
     * Decodes an entry of the open pack as a PNG image.
     */
    static Image getImage(int index) {
        byte[] data = getData(index);
        if (data == null) {
            return null;
        }
        Image image = Image.createImage(data, 0, data.length);
        System.gc();
        return image;
    }

    // ---- texts ----

    /**
     * Reads the block set at entry of the open pack into texts: a short count, one short offset
     * per block, then each block as a length byte and its bytes, as GameCanvas.loadBlockSet reads
     * them. first and last limit the blocks kept, -1 meaning the first or the last block.
     */
    static void preload(int entry, int first, int last) {
        openEntry(entry);
        int count = readShort();
        int[] offsets = new int[count];
        for (int i = 0; i < count; i++) {
            offsets[i] = readShort();
        }
        if (first < 0) {
            first = 0;
        }
        if (last < 0 || last >= count) {
            last = count - 1;
        }
        texts = new byte[count][];
        int position = 0;
        for (int i = 0; i <= last; i++) {
            skip(offsets[i] - position);
            int size = readByte() & 0xff;
            byte[] block = new byte[size];
            readBytes(block, 0, size);
            if (i >= first) {
                texts[i] = block;
            }
            position = offsets[i] + size + 1;
        }
    }

    static byte[] getText(int id) {
        if (texts == null || id < 0 || id >= texts.length || texts[id] == null) {
            return new byte[0];
        }
        return texts[id];
    }

    static String getString(int id) {
        return new String(getText(id));
    }

    /**
     * Sets the palette both fonts draw with; callers set 1 again after a coloured text.
     */
    static void setFont(int palette) {
        if (GameState.fonts == null) {
            return;
        }
        for (int i = 0; i < GameState.fonts.length; i++) {
            if (GameState.fonts[i] != null) {
                GameState.fonts[i].palette = palette;
            }
        }
    }

    // ---- resources kept between packs ----

    /**
     * Loads the sine table from pack "/1" and marks the resources ready; the game stops at boot
     * when they are not.
     */
    static void initResources() {
        if (openPack("/1")) {
            openEntry(SINE_ENTRY);
            sin = new int[2048];
            for (int i = 0; i < 2048; i++) {
                sin[i] = (short) readShort();
            }
            closePack();
            GameState.resourcesReady = true;
        }
        rng = new Random(System.currentTimeMillis());
    }

    /**
     * Keeps the image of an entry of the open pack in an image slot.
     */
    static void drawStep(int slot, int entry) {
        imageBank[slot] = getImage(entry);
    }

    /**
     * Same as drawStep: the texture entry goes into the given slot.
     */
    static void setFrame(int entry, int slot) {
        imageBank[slot] = getImage(entry);
    }

    static void freeImageBank(int slot) {
        imageBank[slot] = null;
    }

    static void freeDataBank(int slot) {
        dataBank[slot] = null;
    }

    /**
     * Drops the sounds loaded so far, stopping any channel that plays one of them.
     */
    static void freeSoundBank(int first) {
        for (int id = first; id < sounds.length; id++) {
            if (sounds[id] != null) {
                unloadSound(id);
            }
        }
    }

    static void clearCache() {
        for (int i = 0; i < dataBank.length; i++) {
            dataBank[i] = null;
        }
        System.gc();
    }

    /**
     * Reads the tile set of an area from pack "/3" into data slot 1, which becomes
     * GameState.tileBankId. The entry starts with a short count and that many shorts of image
     * ids, kept in GameState.imageTable: the tile strip, the sky, then the backdrops.
     */
    static void loadTileSet(int entry) {
        openPack("/3");
        byte[] data = getData(entry);
        closePack();
        GameState.tileBankId = 1;
        dataBank[1] = data;
        if (data == null) {
            return;
        }
        int count = data[0] & 0xff | (data[1] & 0xff) << 8;
        GameState.imageTable = new short[count];
        for (int i = 0; i < count; i++) {
            GameState.imageTable[i] = (short) (data[2 + 2 * i] & 0xff | (data[3 + 2 * i] & 0xff) << 8);
        }
        openPack("/3");
        imageBank[1] = getImage(GameState.imageTable[0]);
        closePack();
    }

    /**
     * Cuts the tile strip kept by loadTileSet into the 49 tiles of GameState.tileImages[bank],
     * one column of pixels at a time through GameState.pixelBuffer.
     */
    static void buildTiles(int bank) {
        Image strip = imageBank[1];
        if (strip == null) {
            return;
        }
        int width = strip.getWidth() / 49;
        int height = strip.getHeight();
        int[] column = GameState.pixelBuffer;
        if (width <= 0 || column == null || column.length < height) {
            return;
        }
        int[] pixels = new int[width * height];
        for (int tile = 0; tile < 49; tile++) {
            for (int x = 0; x < width; x++) {
                strip.getRGB(column, 0, 1, tile * width + x, 0, 1, height);
                for (int y = 0; y < height; y++) {
                    pixels[y * width + x] = column[y];
                }
            }
            GameState.tileImages[bank][tile] = Image.createRGBImage(pixels, width, height, true);
        }
        imageBank[1] = null;
    }

    /**
     * false while the scene sheets load, true once they are in: GameState.loading holds the view
     * still in between.
     */
    static void refresh(boolean ready) {
        GameState.loading = !ready;
    }

    // ---- road tiles ----

    /**
     * Returns the tile entry at pos on a track, or in the junction the track runs into when pos
     * lies beyond either end. The top four bits give its type and the low twelve its payload.
     */
    static int tileAt(int track, int junction, int pos) {
        short[] row = tileRow(track, junction, pos);
        if (row == null) {
            return 0;
        }
        return row[tileIndex(track, pos)];
    }

    static void removeTile(int track, int junction, int pos) {
        short[] row = tileRow(track, junction, pos);
        if (row != null) {
            row[tileIndex(track, pos)] = 0;
        }
    }

    /**
     * Puts a tile entry at pos on a track; flag 1 keeps a tile already there.
     */
    static void spawn(int track, int pos, short tile, byte flag) {
        if (track < 0 || GameState.trackObjects == null || pos < 0 || pos >= GameState.trackObjects[track].length) {
            return;
        }
        if (flag == 1 && GameState.trackObjects[track][pos] != 0) {
            return;
        }
        GameState.trackObjects[track][pos] = tile;
    }

    /**
     * Counts the collectable tiles still on the tracks after one was removed; GameScene shows the
     * count while the mission has targets.
     */
    static void refreshTiles() {
        int count = 0;
        if (GameState.trackObjects != null) {
            for (int t = 0; t < GameState.trackObjects.length; t++) {
                for (int i = 0; i < GameState.trackObjects[t].length; i++) {
                    if ((GameState.trackObjects[t][i] & 0xf000) == 4096) {
                        count++;
                    }
                }
            }
        }
        GameState.pulseCount = count;
        GameState.menuBits |= 0x4000;
    }

    private static short[] tileRow(int track, int junction, int pos) {
        if (track < 0 || track >= GameState.trackLength.length) {
            return null;
        }
        if (pos >= 0 && pos < GameState.trackLength[track]) {
            return GameState.trackObjects == null ? null : GameState.trackObjects[track];
        }
        if (junction < 0 || junction == 255 || GameState.roadsideObjects == null) {
            return null;
        }
        short[] row = GameState.roadsideObjects[junction];
        return tileIndex(track, pos) < row.length ? row : null;
    }

    private static int tileIndex(int track, int pos) {
        if (pos < 0) {
            return -pos - 1;
        }
        if (pos >= GameState.trackLength[track]) {
            return pos - GameState.trackLength[track];
        }
        return pos;
    }

    /**
     * Empties the per-segment car lists the renderer filled for the junction being left.
     */
    static void clearSections() {
        if (GameState.segmentCarCounts == null) {
            return;
        }
        for (int i = 0; i < GameState.segmentCarCounts.length; i++) {
            GameState.segmentCarCounts[i] = 0;
        }
    }

    /**
     * Enters a junction: it becomes GameState.curRouteIdx, the node the map, the renderer and the
     * route hints work from. ahead is false when the player backs into it, which the map's turn
     * arrow follows through GameState.drivingBackward.
     */
    static void loadSection(int junction, boolean ahead) {
        GameState.curRouteIdx = junction;
        GameState.drivingBackward = !ahead;
    }

    // ---- sound ----

    static void initSounds(int channels, int volume) {
        players = new Player[channels];
        currentSound = new int[channels];
        currentLoops = new int[channels];
        for (int i = 0; i < channels; i++) {
            currentSound[i] = -1;
            currentLoops[i] = -1;
        }
        soundVolume = volume;
    }

    /**
     * Keeps the MIDI entries of the open pack from first on as the sounds of the same ids.
     */
    static void loadSounds(int first) {
        for (int id = first; id < entryCount && id < sounds.length; id++) {
            sounds[id] = getData(id);
        }
    }

    static void loadSound(int id) {
        if (id >= 0 && id < sounds.length) {
            sounds[id] = getData(id);
        }
    }

    static void unloadSound(int id) {
        if (id < 0 || id >= sounds.length) {
            return;
        }
        if (currentSound != null) {
            for (int ch = 0; ch < currentSound.length; ch++) {
                if (currentSound[ch] == id) {
                    haltSound(ch);
                }
            }
        }
        sounds[id] = null;
    }

    /**
     * Starts sound id on a channel, looping loops times (a negative count loops for ever). The
     * channel's previous player is closed first. Nothing plays while music is off.
     */
    static void playSound(int id, int channel, int loops) {
        if (players == null || channel < 0 || channel >= players.length || id < 0 || id >= sounds.length) {
            return;
        }
        haltSound(channel);
        currentSound[channel] = id;
        currentLoops[channel] = loops;
        if (!GameState.musicOn || sounds[id] == null) {
            return;
        }
        Player player = null;
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/midi");
            player.realize();
            player.prefetch();
            player.setLoopCount(loops == 0 ? 1 : loops);
            setLevel(player, soundVolume);
            player.start();
            players[channel] = player;
        } catch (Exception ex) {
            if (player != null) {
                player.close();
            }
            players[channel] = null;
        }
    }

    /**
     * Stops the channel but keeps currentSound and currentLoops, so resumeSound can start the
     * same sound again.
     */
    static void stopSound(int channel) {
        if (players == null || players[channel] == null) {
            return;
        }
        try {
            players[channel].stop();
        } catch (Exception ex) {
        }
    }

    static void resumeSound(int channel) {
        if (players == null || currentSound[channel] < 0) {
            return;
        }
        if (players[channel] != null && players[channel].getState() == Player.PREFETCHED) {
            try {
                players[channel].start();
                return;
            } catch (Exception ex) {
            }
        }
        playSound(currentSound[channel], channel, currentLoops[channel]);
    }

    /**
     * Stops the channel and closes its player.
     */
    static void haltSound(int channel) {
        if (players == null || channel < 0 || channel >= players.length || players[channel] == null) {
            return;
        }
        try {
            players[channel].stop();
        } catch (Exception ex) {
        }
        players[channel].close();
        players[channel] = null;
    }

    static boolean isSoundPlaying(int channel) {
        return players != null && players[channel] != null && players[channel].getState() == Player.STARTED;
    }

    static void releaseSounds() {
        if (players == null) {
            return;
        }
        for (int ch = 0; ch < players.length; ch++) {
            haltSound(ch);
            currentSound[ch] = -1;
            currentLoops[ch] = -1;
        }
    }

    /**
     * Sets a channel's volume, 0 to 100; a level of 0 also stops it.
     */
    static void applyLevel(int channel, int level) {
        if (players == null || players[channel] == null) {
            return;
        }
        if (level == 0) {
            stopSound(channel);
        }
        setLevel(players[channel], level);
    }

    private static void setLevel(Player player, int level) {
        Control control = player.getControl("VolumeControl");
        if (control != null) {
            ((VolumeControl) control).setLevel(level);
        }
    }

    // ---- record store ----

    /**
     * Reads the save block of slot s from the record store into record, creating an empty block
     * for a store that has none.
     */
    static void load(int slot) {
        record = readRecord();
        if (record == null) {
            record = new byte[36];
        }
        GameState.saveData = record;
        slotState[slot] = 1;
    }

    /**
     * True when slot s holds a saved game.
     */
    static boolean hasData(int slot) {
        return slotState[slot] != 0 && record != null && record[0] == 33;
    }

    /**
     * Writes (save) or reads the options: music in byte 3, units in byte 4, vibration in byte 5
     * and hints in byte 7.
     */
    static void applySettings(boolean save) {
        byte[] block = readRecord();
        if (save) {
            if (block == null) {
                block = new byte[36];
            }
            block[0] = 33;
            block[3] = (byte) (GameState.musicOn ? 1 : 0);
            block[4] = (byte) (GameState.useKmh ? 1 : 0);
            block[5] = (byte) (GameState.vibrateOn ? 1 : 0);
            block[7] = (byte) (GameState.showHints ? 1 : 0);
            writeRecord(block);
        } else if (block != null && block[0] == 33) {
            GameState.musicOn = block[3] != 0;
            GameState.useKmh = block[4] != 0;
            GameState.vibrateOn = block[5] != 0;
            GameState.showHints = block[7] != 0;
        }
    }

    /**
     * Writes (save) or reads the progress: area, group and stage in bytes 8 to 10, the percentage
     * in byte 11, the upgrade bits of the three cars in bytes 12 to 14 and the money in bytes 16
     * to 19.
     */
    static void setPaused(boolean save) {
        byte[] block = readRecord();
        if (save) {
            if (block == null) {
                block = new byte[36];
            }
            block[0] = 33;
            block[8] = (byte) GameState.areaIndex;
            block[9] = (byte) GameState.stageGroup;
            block[10] = (byte) GameState.stageIndex;
            block[11] = (byte) GameState.progressPct;
            for (int i = 0; i < 3 && GameState.upgradeFlags != null; i++) {
                block[12 + i] = GameState.upgradeFlags[i];
            }
            for (int i = 0; i < 4; i++) {
                block[16 + i] = (byte) (GameState.money >> 24 - 8 * i);
            }
            writeRecord(block);
        } else if (block != null && block[0] == 33) {
            GameState.areaIndex = block[8];
            GameState.stageGroup = block[9];
            GameState.stageIndex = block[10];
            GameState.progressPct = block[11];
            GameState.upgradeFlags = new byte[3];
            for (int i = 0; i < 3; i++) {
                GameState.upgradeFlags[i] = block[12 + i];
            }
            GameState.money = 0;
            for (int i = 0; i < 4; i++) {
                GameState.money = GameState.money << 8 | block[16 + i] & 0xff;
            }
        }
        record = block;
    }

    private static byte[] readRecord() {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            store = RecordStore.openRecordStore("Driver", true);
            enumeration = store.enumerateRecords(null, null, false);
            if (!enumeration.hasNextElement()) {
                return null;
            }
            return store.getRecord(enumeration.nextRecordId());
        } catch (Exception ex) {
            return null;
        } finally {
            closeStore(store, enumeration);
        }
    }

    private static void writeRecord(byte[] block) {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            store = RecordStore.openRecordStore("Driver", true);
            enumeration = store.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) {
                store.setRecord(enumeration.nextRecordId(), block, 0, block.length);
            } else {
                store.addRecord(block, 0, block.length);
            }
        } catch (Exception ex) {
        } finally {
            closeStore(store, enumeration);
        }
    }

    private static void closeStore(RecordStore store, RecordEnumeration enumeration) {
        if (enumeration != null) {
            enumeration.destroy();
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    // ---- numbers ----

    /**
     * A value from min up to but not including max.
     */
    static int randomRange(int min, int max) {
        if (max == min) {
            return max;
        }
        return min + Math.abs(rng.nextInt() % (max - min));
    }

    /**
     * A value within spread of base on either side.
     */
    static int randomInt(int base, int spread) {
        return base - spread + Math.abs(rng.nextInt() % (2 * spread + 1));
    }

    /**
     * Shifts a fixed-point value with fraction bits into 4.12.
     */
    static int convert(int value, int bits) {
        if (bits < 12) {
            return value << 12 - bits;
        }
        return value >> bits - 12;
    }

    /**
     * Folds an angle of 2048 steps per turn into -1024 to 1023.
     */
    static int wrapAngle(int angle) {
        angle &= 0x7ff;
        return angle >= 1024 ? angle - 2048 : angle;
    }

    /**
     * Angle of (x, y) with 256 steps for a full turn, by the curve GameCanvas uses.
     */
    static int angleOf(int x, int y) {
        if (x > 0) {
            if (y > 0) {
                return ease(0, 64, y * 256 / x);
            }
            return y == 0 ? 0 : 256 - ease(0, 64, -(y * 256) / x);
        }
        if (x == 0) {
            return y > 0 ? 64 : y == 0 ? 0 : 192;
        }
        if (y > 0) {
            return 128 - ease(0, 64, -(y * 256) / x);
        }
        return y == 0 ? 128 : ease(128, 192, y * 256 / x);
    }

    // Arctangent of ratio / 256, counted up from min or down from max.
    private static int ease(int min, int max, int ratio) {
        if (ratio <= 256) {
            return min + 256 * ratio / (1536 + 432 * ratio * ratio / 65536);
        }
        return max - ratio * 256 / (432 + ratio * ratio * 6 / 256);
    }

    /**
     * Square root of a * a + b * b after the given number of Newton steps.
     */
    static int distance(int a, int b, int steps) {
        int square = a * a + b * b;
        int root = 1;
        for (int i = 0; i < steps && root != 0; i++) {
            root = (root + square / root) / 2;
        }
        return root;
    }

    /**
     * Mixes from into to by amount out of 256, channel by channel: 0 gives to, 256 gives from.
     */
    static int blendColor(int from, int to, int amount) {
        int red = ((from >> 16 & 0xff) * amount + (to >> 16 & 0xff) * (256 - amount)) >> 8;
        int green = ((from >> 8 & 0xff) * amount + (to >> 8 & 0xff) * (256 - amount)) >> 8;
        int blue = ((from & 0xff) * amount + (to & 0xff) * (256 - amount)) >> 8;
        return red << 16 | green << 8 | blue;
    }

    // ---- drawing for the road renderer ----

    /**
     * Sets the shading GameState.drawTriangle and the renderer use from three tone steps of 0 to
     * 16: faces away from the sky darken by the ground tone, lit faces brighten by the sky tone,
     * and edges and fog follow the fog tone.
     */
    static void setLighting(int sky, int fog, int ground) {
        GameState.darkBlend = ground * 16;
        GameState.shadeBlend = ground * 8;
        GameState.lightBlend = sky * 16;
        GameState.edgeBlend = fog * 16;
        GameState.altFogColor = blendColor(0, GameState.fogColor, fog * 16);
    }

    /**
     * Starts a frame of the road view: the cached triangle of the last frame is forgotten, so no
     * vertex is taken over from it.
     */
    static void beginFrame() {
        for (int i = 0; i < GameState.lastTriangle.length; i++) {
            GameState.lastTriangle[i] = Integer.MIN_VALUE;
        }
        GameState.clipBottom = 186;
    }

    /**
     * Fills a triangle given as x, depth and height of three vertices through
     * GameState.drawTriangle, which clips it at the near plane and applies the fog.
     */
    static void fillTriangle3D(int ax, int ad, int az, int bx, int bd, int bz, int cx, int cd, int cz, int color,
            int flags, boolean clip) {
        int[] tri = GameState.triangle;
        tri[0] = ax;
        tri[1] = ad;
        tri[2] = az;
        tri[3] = bx;
        tri[4] = bd;
        tri[5] = bz;
        tri[6] = cx;
        tri[7] = cd;
        tri[8] = cz;
        tri[9] = color;
        tri[10] = flags;
        GameState.drawTriangle(tri, clip);
    }

    /**
     * Back-face test for a face given as x, depth and height of three vertices: true when a vertex
     * lies behind the near plane or the projected corners turn clockwise, so the face looks away.
     */
    static boolean isHidden(int ax, int ad, int az, int bx, int bd, int bz, int cx, int cd, int cz) {
        if (ad <= 256 || bd <= 256 || cd <= 256) {
            return true;
        }
        int x1 = 88 + ax * GameState.focalLength / ad;
        int y1 = GameState.horizonY - az * GameState.focalLength / ad;
        int x2 = 88 + bx * GameState.focalLength / bd;
        int y2 = GameState.horizonY - bz * GameState.focalLength / bd;
        int x3 = 88 + cx * GameState.focalLength / cd;
        int y3 = GameState.horizonY - cz * GameState.focalLength / cd;
        return (x2 - x1) * (y3 - y1) - (y2 - y1) * (x3 - x1) > 0;
    }

    /**
     * Draws the lit vertical edge of a wall at x, centred on y, as tall as scale allows; left
     * edges are drawn one pixel further in.
     */
    static void drawWallEdge(int scale, int x, int y, boolean right) {
        int half = (GameState.wallHeight * scale >> 12) >> 1;
        GameState.graphics.setColor(Canvas3D.blendColor(16777215, GameState.fogColor, 256 - GameState.fogAmount));
        int edgeX = right ? x : x + 1;
        GameState.graphics.drawLine(edgeX, y - half, edgeX, y + half);
    }

    /**
     * Draws a roadside object: its low byte picks the scaled frame slot, the scale gives the step
     * and the frame stands on the road at the segment's height. A faded object is left out.
     */
    static void drawRoadsideObject(int object, int seg, int x, int height, int scale, int fog) {
        if (fog >= 256) {
            return;
        }
        int screenX = 88 + (x * scale >> 12);
        int screenY = GameState.horizonY - (height * scale >> 12);
        ActorAi.drawScaledFrame(object & 0xff, scale, screenX, screenY, 0);
    }

    /**
     * Draws one car by its kind where the renderer placed it; empty slots and inactive cars are
     * skipped.
     */
    static void drawCar(Car car) throws Exception {
        if (car != null && car.active) {
            ActorAi.dispatchByType(car);
        }
    }

    /**
     * Draws the player's smoke, one puff per 2048 of smokeAmount, rising above the car.
     */
    static void drawSmoke() {
        Car player = GameState.player;
        if (Car.smokeSprite == null) {
            return;
        }
        int frames = Car.smokeSprite.getAnchorKind(0);
        for (int puff = 0; puff < player.smokeAmount >> 11; puff++) {
            Car.smokeSprite.drawAnchor(GameState.graphics, 0, (GameState.frameCount + puff) % (frames > 0 ? frames : 1),
                    player.drawX + (puff & 1) * 8 - 4, player.drawY - puff * 6, 0);
        }
    }

    /**
     * Advances the effect timers by dt milliseconds: the camera shake and the boost timer run
     * down to 0.
     */
    static void updateEffects(int dt) throws Exception {
        if (GameState.cameraShake > 0) {
            GameState.cameraShake -= dt << 12 >> 10;
            if (GameState.cameraShake < 0) {
                GameState.cameraShake = 0;
            }
        }
        if (Car.boostTimer > 0) {
            Car.boostTimer -= dt << 12 >> 10;
            if (Car.boostTimer <= 0) {
                Car.boostTimer = -1;
            }
        }
        GameState.updateShake(dt);
    }
}
