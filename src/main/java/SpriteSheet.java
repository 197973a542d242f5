import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each instance holds one sheet's tables. The static fields are shared by every sheet, so text
 * layout and the decode buffer belong to whichever sheet used them last.
 */
final class SpriteSheet {
    /**
     * Maps the two low flip bits (1 and 2) to the transform index passed to GameState.drawRegionClipped,
     * with the two single-bit cases swapped: 1 gives 2 and 2 gives 1. It has only four entries, so
     * flags reaching the cached draw path must stay within 0..3.
     */
    static int[] flipOrder = {0, 2, 1, 3};
    /**
     * decodePixels writes w*h entries from its offset into this array and returns the array
     * itself, so each decode overwrites the last one. drawPixels also uses the w entries after the
     * frame as a row buffer for vertical flips, so the array needs room for at least w*h + w ints
     * of the largest frame drawn uncached.
     */
    static int[] scratchPixels;
    /**
     * Read as a 16-bit little-endian count, so it ranges from 0 to 65535.
     */
    int frameCount;
    /**
     * Allocated only when header flag bit 2 is set, and null otherwise. No method shown here reads
     * these offsets.
     */
    byte[] frameOffsetX;
    byte[] frameOffsetY;
    /**
     * Stored as signed bytes and read with & 255, so sizes run from 0 to 255. A width byte of -1
     * (255 unsigned) marks a frame with no image: its height stays 0, and drawing and image
     * building skip it.
     */
    byte[] frameWidth;
    byte[] frameHeight;
    /**
     * Number of 4-byte sub-entries in each part, read unsigned, so a part has at most 255
     * sub-entries.
     */
    byte[] partCount;
    /**
     * Index of each part's first sub-entry in partData. The byte offset is (partStart + sub) << 2.
     */
    short[] partStart;
    /**
     * Four bytes per sub-entry: the frame index (unsigned), signed x and y offsets, and flip flags
     * in the low 4 bits of the last byte.
     */
    byte[] partData;
    /**
     * One byte per anchor kind, read unsigned through getAnchorKind. drawUpgradeScreen uses entry
     * 0 of one sheet as an animation cycle length.
     */
    byte[] anchorKind;
    /**
     * Index of each kind's first 5-byte record in anchorData, so a record sits at
     * (anchorStart[kind] + sub) * 5.
     */
    short[] anchorStart;
    /**
     * Five bytes per record: part index (unsigned), one byte not read here, signed x and y
     * offsets, and flip flags in the low 4 bits of the fifth byte.
     */
    byte[] anchorData;
    /**
     * Always 16 slots. load fills only the first paletteCount of them, and decodePixels returns
     * null for an empty slot.
     */
    int[][] palettes;
    int paletteCount;
    /**
     * Index of the active palette. decodePixels and the cache lookup in drawFrameImage both read
     * it, and drawText changes it on a form feed code, so it can stay changed after a text draw.
     */
    int palette;
    /**
     * Set when any palette entry lacks the opaque top bit. The uncached draw path passes it on as
     * the alpha switch for every frame, opaque or not.
     */
    boolean hasAlphaPalette;
    /**
     * Selects the decoder in decodePixels. A value that matches no branch leaves the buffer
     * holding whatever it held before.
     */
    short pixelFormat;
    /**
     * The size-prefixed data of only the frames between startFrame and endFrame, packed back to
     * back without their prefixes.
     */
    byte[] pixelData;
    /**
     * Offset of each frame's data in pixelData, or -1 for frames that load did not keep. Readers
     * mask with 0xffff so offsets above 32767, stored as negative shorts, come back positive.
     */
    short[] frameDataOffset;
    /**
     * Indexed [palette][frame]. The outer array is sized paletteCount, and a null row or entry
     * makes drawFrameImage decode the frame instead.
     */
    Image[][] imageCache;
    /**
     * Results of the last measureText call. They are static, so they are shared across all sheets
     * used as fonts.
     */
    static int textMaxWidth;
    static int textTotalHeight;
    /**
     * Position and glyph index of each visible character from the last measureText call, in text
     * order. There are 120 slots, so a measured range with more than 120 bytes above space throws
     * an index exception.
     */
    static int[] glyphX = new int[120];
    static int[] glyphY = new int[120];
    static byte[] glyphChar = new byte[120];
    /**
     * Indexed by character code, giving the sub index of that character's record within anchor
     * kind 0. Every byte value above 32 that appears in text needs an entry.
     */
    byte[] charWidths;
    /**
     * Entry 0 is added after each glyph, entry 1 is the extra gap added at a newline, entry 2 is
     * the line height, and entry 3 is the advance of a space.
     */
    short[] textMetrics;
    /**
     * Byte range that drawText covers. -1 means from the start or to the end of the array.
     * drawTextLines sets them per line and puts them back to -1.
     */
    static int clipStart = -1;
    static int clipEnd = -1;

    /**
     * Parses the sheet starting at pos and keeps pixel data only for frames startFrame..endFrame,
     * where an endFrame of -1 means through the last frame. Any exception, such as a truncated
     * array, is caught and dropped, so the fields already set stay set and the rest stay null.
     */
    final void load(byte[] data, int pos, int startFrame, int endFrame) {
        try {
            System.gc();
            // Skips two header bytes that this parser does not keep.
            pos++;
            pos++;
            int counter = 0;
            // 32-bit little-endian flags. Bit 2 adds per-frame offset bytes, and bit 24 (16777216)
            // says a palette and pixel block follows the tables.
            int flags = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
            this.frameCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
            if (endFrame == -1) {
                endFrame = this.frameCount - 1;
            }
            if (this.frameCount > 0) {
                if ((flags & 2) != 0) {
                    this.frameOffsetX = new byte[this.frameCount];
                    this.frameOffsetY = new byte[this.frameCount];
                }
                this.frameWidth = new byte[this.frameCount];
                this.frameHeight = new byte[this.frameCount];
                for (int frame = 0; frame < this.frameCount; frame++) {
                    if ((flags & 2) != 0) {
                        this.frameOffsetX[frame] = data[pos++];
                        this.frameOffsetY[frame] = data[pos++];
                    }
                    this.frameWidth[frame] = data[pos++];
                    // A width of 0xFF has no height byte. Six further bytes follow it and are
                    // skipped, which leaves the height at 0.
                    if (this.frameWidth[frame] == -1) {
                        pos += 6;
                    } else {
                        this.frameHeight[frame] = data[pos++];
                    }
                }
            }
            // The count is in 4-byte entries, so it is shifted left by 2. For example, 10 entries
            // copy 40 bytes.
            int partDataSize = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
            if (partDataSize > 0) {
                this.partData = new byte[partDataSize << 2];
                System.arraycopy(data, pos, this.partData, 0, this.partData.length);
                pos += this.partData.length;
            }
            // Each part header is 4 bytes: the sub-entry count, one skipped byte, and a 16-bit
            // start index.
            int partTotal = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
            if (partTotal > 0) {
                this.partCount = new byte[partTotal];
                this.partStart = new short[partTotal];
                for (int partIndex = 0; partIndex < partTotal; partIndex++) {
                    this.partCount[partIndex] = data[pos++];
                    pos++;
                    this.partStart[partIndex] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                }
                // After the headers the parser skips another 4 bytes per part, a second table of
                // the same length that it does not keep.
                pos += partTotal << 2;
            }
            int anchorCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
            if (anchorCount > 0) {
                // Anchor records are 5 bytes each, so 12 records copy 60 bytes.
                this.anchorData = new byte[anchorCount * 5];
                System.arraycopy(data, pos, this.anchorData, 0, this.anchorData.length);
                pos += this.anchorData.length;
            }
            // The kind table uses the same 4-byte layout as the part table, but no extra table
            // follows it.
            int kindCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
            if (kindCount > 0) {
                this.anchorKind = new byte[kindCount];
                this.anchorStart = new short[kindCount];
                for (int kindIndex = 0; kindIndex < kindCount; kindIndex++) {
                    this.anchorKind[kindIndex] = data[pos++];
                    pos++;
                    this.anchorStart[kindIndex] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                }
            }
            // With no frames there are no palettes or pixel data to read. Otherwise both are read
            // only when flag bit 24 is set.
            if (this.frameCount <= 0) {
                System.gc();
            } else if ((flags & 16777216) != 0) {
                // Only the tag 21781 decodes colours. Under any other tag each palette stays an
                // all-zero array and no colour bytes are consumed.
                short paletteTag = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                this.paletteCount = data[pos++] & 0xff;
                int colorsPerPalette = data[pos++] & 0xff;
                // A stored count of 0 means 256 colours, since the byte cannot hold 256.
                if (colorsPerPalette == 0) {
                    colorsPerPalette = 256;
                }
                // Fixed at 16 slots, so a paletteCount above 16 throws, and load's catch then
                // drops the rest of the sheet.
                this.palettes = new int[16][];
                for (int pal = 0; pal < this.paletteCount; pal++) {
                    this.palettes[pal] = new int[colorsPerPalette];
                    if (paletteTag == 21781) {
                        for (int colorIndex = 0; colorIndex < colorsPerPalette; colorIndex++) {
                            // 15-bit colour, top bit marks an opaque entry
                            int color16 = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                            // Bit 15 set gives alpha 0xFF000000 (opaque). A clear bit gives alpha
                            // 0 and marks the sheet as having transparency.
                            int alpha = (color16 & 32768) == 32768 ? -16777216 : 0;
                            if (alpha == 0) {
                                this.hasAlphaPalette = true;
                            }
                            // Spreads 5-bit red, green and blue into the top of each 8-bit
                            // channel, leaving the low 3 bits zero. For example, 0xFFFF gives
                            // 0xFFF8F8F8 and 0x001F gives a transparent 0x000000F8.
                            this.palettes[pal][colorIndex] = alpha | (((color16 & 31744) << 9) | ((color16 & 992) << 6)) | ((color16 & 31) << 3);
                        }
                    }
                }
                this.pixelFormat = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                if (this.frameCount > 0) {
                    this.frameDataOffset = new short[this.frameCount];
                    int dataOffset = 0;
                    // The first pass only walks the size prefixes from a copy of pos. It works out
                    // each kept frame's offset and the total size, so pixelData can be allocated
                    // once at its exact length.
                    int scan = pos;
                    int frameIdx = 0;
                    while (frameIdx < startFrame) {
                        int size = (data[scan] & 0xff) + ((data[scan + 1] & 0xff) << 8);
                        scan += 2;
                        scan += size;
                        this.frameDataOffset[frameIdx++] = -1;
                    }
                    // For example, with startFrame 1, endFrame 2 and sizes 10, 20, 30, 40, the
                    // offsets become -1, 0, 20, -1 and pixelData gets 50 bytes. Every frame needs
                    // its own size prefix, even a 0xFF frame.
                    while (frameIdx <= endFrame) {
                        int size = (data[scan] & 0xff) + ((data[scan + 1] & 0xff) << 8);
                        scan += 2;
                        this.frameDataOffset[frameIdx++] = (short) dataOffset;
                        scan += size;
                        dataOffset += size;
                    }
                    // Frames after endFrame only need marking, because the copy pass below walks
                    // every prefix from the real pos anyway.
                    while (frameIdx < this.frameCount) {
                        this.frameDataOffset[frameIdx++] = -1;
                    }
                    this.pixelData = new byte[dataOffset];
                    // The second pass repeats the walk from pos, copying only the kept frames. It
                    // also advances past every skipped frame, so pos ends after the whole pixel
                    // block.
                    for (int frameSlot = 0; frameSlot < this.frameCount; frameSlot++) {
                        int frameSize = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
                        pos += 2;
                        if (this.frameDataOffset[frameSlot] != -1) {
                            // The mask turns an offset stored as a negative short back into its
                            // unsigned value before the copy.
                            System.arraycopy(data, pos, this.pixelData, this.frameDataOffset[frameSlot] & '\uffff', frameSize);
                        }
                        pos += frameSize;
                    }
                }
                System.gc();
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Builds Images for frames startIdx..endIdx (an endIdx of -1 means through the last) under
     * palette slot palette. With a sourcePalette of 0 or more it instead shares the Image objects
     * already built for that slot, which must exist. palette must be below paletteCount, the size
     * of the outer cache array, and the decoding path needs pixelData, so this must run before
     * releaseBuffers.
     */
    final void buildImages(int palette, int startIdx, int endIdx, int sourcePalette) {
        if (this.frameCount == 0) {
            return;
        }
        if (endIdx == -1) {
            endIdx = this.frameCount - 1;
        }
        if (this.imageCache == null) {
            // The outer array is created once and sized by paletteCount at that moment.
            this.imageCache = new Image[this.paletteCount][];
        }
        if (this.imageCache[palette] == null) {
            this.imageCache[palette] = new Image[this.frameCount];
        }
        if (sourcePalette >= 0) {
            for (int idx = startIdx; idx <= endIdx; idx++) {
                // Copies references, so both palette slots point at the same Image objects. This
                // is useful when two slots should look the same.
                this.imageCache[palette][idx] = this.imageCache[sourcePalette][idx];
            }
        } else {
            int savedPalette = this.palette;
            // decodePixels reads palette, so it is switched for the build and restored
            // afterwards. A caller's active palette survives the call.
            this.palette = palette;
            System.gc();
            for (int idx = startIdx; idx <= endIdx; idx++) {
                // Frames marked 0xFF, frames with a zero side, and frames that cannot be decoded
                // all stay null in the cache. drawFrameImage then tries to decode them on each
                // draw.
                if (this.frameWidth[idx] != -1) {
                    int w = this.frameWidth[idx] & 255;
                    int h = this.frameHeight[idx] & 255;
                    if (w != 0 && h != 0) {
                        int[] pixels = decodePixels(idx, 0);
                        if (pixels != null) {
                            boolean hasAlpha = false;
                            int count = w * h;
                            for (int k = 0; k < count; k++) {
                                // Stops at the first pixel whose alpha byte is not 0xFF. A fully
                                // opaque frame is created without alpha processing.
                                if ((pixels[k] & -16777216) != -16777216) {
                                    hasAlpha = true;
                                    break;
                                }
                            }
                            this.imageCache[palette][idx] = Image.createRGBImage(pixels, w, h, hasAlpha);
                        }
                    }
                }
            }
            System.gc();
            this.palette = savedPalette;
        }
        System.gc();
    }

    /**
     * Drops the palettes and pixel data, but keeps the tables and imageCache. After this call only
     * cached frames can be drawn, because decodePixels returns null and uncached frames are
     * silently skipped.
     */
    final void releaseBuffers() {
        this.palettes = (int[][]) null;
        this.pixelData = null;
        this.frameDataOffset = null;
        System.gc();
    }

    final int getAnchorKind(int index) {
        return this.anchorKind[index] & 255;
    }

    final int getPartX(int part, int frame) {
        // Since + binds tighter than <<, this is (partStart[part] + frame) << 2. For example, a
        // start of 3 and sub 1 give byte offset 16. Here frame is the sub-entry index within the
        // part.
        int entry = this.partStart[part] + frame << 2;
        // Returns the signed x offset of that sub-entry, relative to the part's origin.
        return this.partData[entry + 1];
    }

    final int getPartY(int part, int frame) {
        int entry = this.partStart[part] + frame << 2;
        return this.partData[entry + 2];
    }

    /**
     * Returns the width of the image frame that the sub-entry refers to, not a width of the part.
     * A 0xFF frame reports 255.
     */
    final int getFrameWidth(int part, int frame) {
        int entry = this.partStart[part] + frame << 2;
        int frameIdx = this.partData[entry] & 255;
        return this.frameWidth[frameIdx] & 255;
    }

    final int getPartHeight(int part, int frame) {
        int entry = this.partStart[part] + frame << 2;
        int frameIdx = this.partData[entry] & 255;
        return this.frameHeight[frameIdx] & 255;
    }

    /**
     * Fills bounds with the screen rectangle of anchor record sub of kind. The record's x and y
     * offsets are applied only when flags bit 32 is set, added when the matching flip bit is set
     * and subtracted otherwise. The record's flip bits are XOR-ed into flags. measureText calls
     * this with flags 0, so there only the width matters.
     */
    private void transformAnchor(int[] bounds, int kind, int sub, int x, int y, int flags) {
        int anchor = (this.anchorStart[kind] + sub) * 5;
        int frameNo = this.anchorData[anchor] & 255;
        if ((flags & 32) != 0) {
            x = (flags & 1) != 0 ? x + this.anchorData[anchor + 2] : x - this.anchorData[anchor + 2];
            y = (flags & 2) != 0 ? y + this.anchorData[anchor + 3] : y - this.anchorData[anchor + 3];
        }
        computeBounds(bounds, frameNo, x, y, flags ^ (this.anchorData[anchor + 4] & 15));
    }

    /**
     * Combines the rectangles of all sub-entries of part into one box in part space, then places
     * it at x,y. A set flip bit mirrors the box around that point. bounds serves as scratch during
     * the loop and holds left, top, right and bottom at the end.
     */
    final void computeBounds(int[] bounds, int part, int x, int y, int flags) {
        getPartBounds(bounds, part, 0);
        int partCnt = this.partCount[part] & 255;
        int minX = bounds[0];
        int minY = bounds[1];
        int width = bounds[2] - bounds[0];
        int height = bounds[3] - bounds[1];
        // For example, boxes (-4,-2)-(4,6) and (2,-5)-(10,1) grow the first box to minY -5, height
        // 11 and width 14. The left edge stays at -4.
        for (int sub = 1; sub < partCnt; sub++) {
            getPartBounds(bounds, part, sub);
            if (bounds[0] < minX) {
                width += minX - bounds[0];
                minX = bounds[0];
            }
            if (bounds[1] < minY) {
                height += minY - bounds[1];
                minY = bounds[1];
            }
            if (bounds[2] > minX + width) {
                width = bounds[2] - minX;
            }
            if (bounds[3] > minY + height) {
                height = bounds[3] - minY;
            }
        }
        // Continuing that example at x 100, an unflipped box starts at 96 (100 + -4), while a
        // horizontal flip (bit 1) places it from 90 to 104 (100 - (-4 + 14)).
        int originX = (flags & 1) != 0 ? x - (minX + width) : x + minX;
        int originY = (flags & 2) != 0 ? y - (minY + height) : y + minY;
        bounds[0] = originX;
        bounds[1] = originY;
        bounds[2] = bounds[0] + width;
        bounds[3] = bounds[1] + height;
    }

    private void getPartBounds(int[] bounds, int part, int sub) {
        bounds[0] = getPartX(part, sub);
        bounds[1] = getPartY(part, sub);
        bounds[2] = bounds[0] + getFrameWidth(part, sub);
        bounds[3] = bounds[1] + getPartHeight(part, sub);
    }

    /**
     * Draws the part's sub-entries in table order, so later entries paint over earlier ones.
     */
    final void drawFrame(Graphics graphics, int part, int x, int y, int flags) {
        int partCnt = this.partCount[part] & 255;
        for (int sub = 0; sub < partCnt; sub++) {
            drawPart(graphics, part, sub, x, y, flags);
        }
    }

    /**
     * Draws the part named by an anchor record. The record's offset is subtracted when the
     * matching flip bit is set, mirroring the position, and its flip bits are XOR-ed into flags.
     */
    final void drawAnchor(Graphics graphics, int kind, int sub, int x, int y, int flags) {
        int anchor = (this.anchorStart[kind] + sub) * 5;
        drawFrame(graphics, this.anchorData[anchor] & 255, (flags & 1) != 0 ? x - this.anchorData[anchor + 2] : x + this.anchorData[anchor + 2], (flags & 2) != 0 ? y - this.anchorData[anchor + 3] : y + this.anchorData[anchor + 3], flags ^ (this.anchorData[anchor + 4] & 15));
    }

    /**
     * Draws one sub-entry. With a horizontal flip the image rectangle is mirrored around x. For
     * example, dx 5 and width 10 at x 100 cover 105..115 unflipped and 85..95 flipped. XOR-ing the
     * entry's own flags means a flipped entry inside a flipped part draws unflipped.
     */
    private void drawPart(Graphics graphics, int part, int sub, int x, int y, int flags) {
        int entry = this.partStart[part] + sub << 2;
        int flagsHi = this.partData[entry + 3] & 255;
        int frameIdx = this.partData[entry] & 255;
        drawFrameImage(graphics, frameIdx, (flags & 1) != 0 ? x - ((this.frameWidth[frameIdx] & 255) + this.partData[entry + 1]) : x + this.partData[entry + 1], (flags & 2) != 0 ? y - ((this.frameHeight[frameIdx] & 255) + this.partData[entry + 2]) : y + this.partData[entry + 2], flags ^ (flagsHi & 15));
    }

    private void drawFrameImage(Graphics graphics, int frame, int x, int y, int flags) {
        int frameW = this.frameWidth[frame] & 255;
        int frameH = this.frameHeight[frame] & 255;
        // Skips the 0xFF marker frame, which has no image.
        if (frameW == 255) {
            return;
        }
        Image image = null;
        // The cached image is looked up under the active palette, so a palette change also changes
        // which cached row is used.
        if (this.imageCache != null && this.imageCache[this.palette] != null) {
            image = this.imageCache[this.palette][frame];
        }
        if (image == null) {
            int[] pixels = decodePixels(frame, 0);
            if (pixels == null) {
                return;
            }
            // Without a cached image the frame is decoded into the shared scratch buffer and
            // flipped there in software, so its contents are changed by the draw.
            drawPixels(graphics, pixels, x, y, frameW, frameH, flags, this.hasAlphaPalette);
        } else {
            GameState.drawRegionClipped(graphics, image, 0, 0, frameW, frameH, flipOrder[flags], x, y, 0);
        }
    }

    /**
     * Decodes one frame through the active palette into scratchPixels, starting at bufOffset. It
     * returns that shared array, or null when the pixel data has been released or the palette slot
     * is empty.
     */
    private int[] decodePixels(int frame, int bufOffset) {
        if (this.pixelData != null && this.frameDataOffset != null) {
            int w = this.frameWidth[frame] & 255;
            int h = this.frameHeight[frame] & 255;
            int[] scratch = scratchPixels;
            int[] palette = this.palettes[this.palette];
            if (palette == null) {
                return null;
            }
            byte[] src = this.pixelData;
            int srcPos = this.frameDataOffset[frame] & '\uffff';
            int dst = bufOffset;
            int end = bufOffset + w * h;
            if (this.pixelFormat == 10225) {
                // run-length coded: codes above 127 repeat the following palette index
                pixelLoop:
                while (dst < end) {
                    // Codes 0..127 are single palette indices. Higher codes give a run length of
                    // code - 128 for the palette index in the next byte. For example, 0x83 0x05
                    // writes three pixels of palette[5], and 0x07 writes one pixel of palette[7].
                    int code = src[srcPos++] & 255;
                    if (code > 127) {
                        int color = palette[src[srcPos++] & 255];
                        code -= 128;
                        while (true) {
                            int remaining = code;
                            code = remaining - 1;
                            // The inner loop writes pixels until the count runs out, then returns
                            // to the outer loop to read the next code. A run length of 0 writes
                            // nothing.
                            if (remaining <= 0) {
                                continue pixelLoop;
                            }
                            scratch[dst++] = color;
                        }
                    } else {
                        scratch[dst++] = palette[code];
                    }
                }
            } else if (this.pixelFormat == 5632) {
                while (dst < end) {
                    // Packs two 4-bit indices per byte, high nibble first. The mask removes the
                    // sign extension of >> on a byte: 0xA7 (-89) >> 4 is -6, and -6 & 15 is 10.
                    scratch[dst++] = palette[(src[srcPos] >> 4) & 15];
                    scratch[dst++] = palette[src[srcPos] & 15];
                    srcPos++;
                }
            } else if (this.pixelFormat == 1024) {
                while (dst < end) {
                    // Packs four 2-bit indices per byte, starting from the top bits.
                    scratch[dst++] = palette[(src[srcPos] >> 6) & 3];
                    scratch[dst++] = palette[(src[srcPos] >> 4) & 3];
                    scratch[dst++] = palette[(src[srcPos] >> 2) & 3];
                    scratch[dst++] = palette[src[srcPos] & 3];
                    srcPos++;
                }
            } else if (this.pixelFormat == 512) {
                while (dst < end) {
                    // Packs eight 1-bit indices per byte, most significant bit first, so only
                    // palette entries 0 and 1 are used.
                    scratch[dst++] = palette[(src[srcPos] >> 7) & 1];
                    scratch[dst++] = palette[(src[srcPos] >> 6) & 1];
                    scratch[dst++] = palette[(src[srcPos] >> 5) & 1];
                    scratch[dst++] = palette[(src[srcPos] >> 4) & 1];
                    scratch[dst++] = palette[(src[srcPos] >> 3) & 1];
                    scratch[dst++] = palette[(src[srcPos] >> 2) & 1];
                    scratch[dst++] = palette[(src[srcPos] >> 1) & 1];
                    scratch[dst++] = palette[src[srcPos] & 1];
                    srcPos++;
                }
            } else if (this.pixelFormat == 22018) {
                while (dst < end) {
                    // One palette index per byte, read unsigned so all 256 entries can be reached.
                    scratch[dst++] = palette[src[srcPos++] & 255];
                }
            }
            return scratch;
        }
        return null;
    }

    /**
     * Flips the pixel array in place, vertically for flag bit 2 and horizontally for flag bit 1,
     * then draws it with scan length w. Because the flips change the array, the same buffer cannot
     * be drawn again unflipped without decoding it again.
     */
    private static void drawPixels(Graphics graphics, int[] pixels, int x, int y, int w, int h, int flags, boolean hasAlpha) {
        if ((flags & 2) != 0) {
            int topOffset = 0;
            int row = 0;
            int bottomOffset = w * h;
            int halfRows = h / 2;
            while (row < halfRows) {
                // Swaps row r with row h-1-r through the w entries right after the frame, used as
                // a one-row buffer, so pixels must hold at least w*h + w ints. With an odd h the
                // middle row stays in place.
                System.arraycopy(pixels, topOffset, pixels, bottomOffset, w);
                System.arraycopy(pixels, bottomOffset - ((row + 1) * w), pixels, topOffset, w);
                System.arraycopy(pixels, bottomOffset, pixels, bottomOffset - ((row + 1) * w), w);
                row++;
                topOffset += w;
            }
        }
        if ((flags & 1) != 0) {
            int left = 0;
            int right = w - 1;
            int half = w / 2;
            for (int row2 = 0; row2 < h; row2++) {
                for (int k = 0; k < half; k++) {
                    int tmp = pixels[left];
                    pixels[left] = pixels[right];
                    pixels[right] = tmp;
                    left++;
                    right--;
                }
                // After half swaps, left sits half entries into the row. Adding w - half moves it
                // to the next row's start, and right goes to that row's last pixel. For example, w
                // 5 gives half 2: row 0 swaps 0↔4 and 1↔3, then left becomes 5 and right becomes
                // 9.
                left += w - half;
                right = (left + w) - 1;
            }
        }
        GameState.drawRgbClipped(graphics, pixels, 0, w, x, y, w, h, hasAlpha);
    }

    /**
     * Lays out bytes from..to-1 without drawing. It records each visible glyph's position and
     * index in the static glyph arrays, and leaves the widest line in textMaxWidth and the block
     * height in textTotalHeight. Bytes above 32 are glyphs, 32 is a space, 10 starts a new line,
     * 12 also consumes the following byte, and all other control bytes are ignored.
     */
    final void measureText(byte[] data, int from, int to) {
        textMaxWidth = 0;
        textTotalHeight = 0;
        int lineWidth = 0;
        int[] bounds = new int[4];
        int glyphCount = 0;
        for (int idx = from; idx < to; idx++) {
            int startX;
            int advance;
            int ch = data[idx] & 255;
            if (ch > 32) {
                int glyph = this.charWidths[ch] & 255;
                glyphX[glyphCount] = lineWidth;
                glyphY[glyphCount] = textTotalHeight;
                glyphChar[glyphCount] = (byte) glyph;
                glyphCount++;
                // Glyph width is the width of the bounds of its kind 0 anchor record, so a glyph's
                // advance is that width plus the spacing in textMetrics[0].
                transformAnchor(bounds, 0, glyph, 0, 0, 0);
                startX = lineWidth;
                advance = (bounds[2] - bounds[0]) + this.textMetrics[0];
            } else if (ch == 32) {
                startX = lineWidth;
                advance = this.textMetrics[3];
            } else {
                if (ch == 10) {
                    if (lineWidth > textMaxWidth) {
                        textMaxWidth = lineWidth;
                    }
                    lineWidth = 0;
                    // Each newline adds the line gap plus the line height, and the final line's
                    // height is added after the loop.
                    textTotalHeight += this.textMetrics[1] + this.textMetrics[2];
                    continue;
                }
                // form feed is followed by a palette digit
                if (ch == 12) {
                    idx++;
                }
                continue;
            }
            lineWidth = startX + advance;
        }
        if (lineWidth > textMaxWidth) {
            textMaxWidth = lineWidth;
        }
        if (textMaxWidth > 0) {
            // Every glyph adds spacing after itself, so one spacing is removed from the widest
            // line. For example, glyphs of width 5 and 6 with spacing 1 reach 13, which becomes
            // 12.
            textMaxWidth -= this.textMetrics[0];
        }
        // For example, a gap of 2 and a height of 10 give 10 for one line and 22 for two.
        textTotalHeight += this.textMetrics[2];
    }

    /**
     * Draws the bytes from clipStart to clipEnd, or the whole array, aligned by flags. Bit 8 makes
     * x the right edge and bit 1 centres on x; bit 32 makes y the bottom and bit 2 centres on y.
     * Otherwise x,y is the top left. These values match the MIDP Graphics constants RIGHT,
     * HCENTER, BOTTOM and VCENTER.
     */
    final void drawText(Graphics graphics, byte[] data, int x, int y, int flags) {
        int start = clipStart >= 0 ? clipStart : 0;
        int end = clipEnd >= 0 ? clipEnd : data.length;
        // Measuring first fills the glyph arrays that the loop below reads, and gives the sizes
        // that the alignment needs.
        measureText(data, start, end);
        int i = x;
        if ((flags & 8) != 0) {
            i -= textMaxWidth;
        } else if ((flags & 1) != 0) {
            i -= textMaxWidth >> 1;
        }
        x = i;
        int i2 = y;
        if ((flags & 32) != 0) {
            i2 -= textTotalHeight;
        } else if ((flags & 2) != 0) {
            i2 -= textTotalHeight >> 1;
        }
        y = i2;
        int glyphIdx = 0;
        // This walk must skip exactly the bytes that measureText skipped, with a form feed
        // consuming its digit, so that glyphIdx stays in step with the recorded glyphs.
        for (int idx = start; idx < end; idx++) {
            if ((data[idx] & 255) == 12) {
                // A form feed followed by an ASCII digit selects palette slot digit - '0' on this
                // font. The change persists after the call, so callers reset palette when
                // they are done.
                this.palette = data[idx + 1] - 48;
                idx++;
            } else if ((data[idx] & 255) > 32) {
                // Glyphs are drawn unflipped through anchor kind 0, at the block origin plus the
                // laid-out offset.
                drawAnchor(graphics, 0, glyphChar[glyphIdx] & 255, x + glyphX[glyphIdx], y + glyphY[glyphIdx], 0);
                glyphIdx++;
            }
        }
    }

    /**
     * Draws newline-separated lines, each one aligned on its own, and positions the whole block
     * vertically from flags. lineEnds has 100 slots, so the text may hold at most 99 newlines.
     */
    final void drawTextLines(Graphics graphics, byte[] data, int x, int y, int flags) {
        int lineCount = 0;
        int length = data.length;
        int[] lineEnds = new int[100];
        for (int idx = 0; idx < length; idx++) {
            if (data[idx] == 10) {
                lineEnds[lineCount] = idx;
                lineCount++;
            }
        }
        lineEnds[lineCount] = length;
        lineCount++;
        short lineHeight = this.textMetrics[2];
        short lineGap = this.textMetrics[1];
        // For example, 3 lines with height 10 and gap 2 give 34. Bottom alignment subtracts 34 and
        // vertical centring subtracts 17.
        int totalHeight = (lineHeight * lineCount) + (lineGap * (lineCount - 1));
        int i = y;
        if ((flags & 32) != 0) {
            i -= totalHeight;
        } else if ((flags & 2) != 0) {
            i -= totalHeight >> 1;
        }
        y = i;
        // 13 keeps the horizontal bits 1, 4 and 8 and forces TOP (16). The block has already been
        // placed vertically, so each line is drawn from its own top.
        int lineFlags = 16 | (flags & 13);
        for (int line = 0; line < lineCount; line++) {
            // Each line runs from just past the previous newline to its own newline, with the end
            // excluded, so drawText never sees the newline byte.
            clipStart = line > 0 ? lineEnds[line - 1] + 1 : 0;
            clipEnd = lineEnds[line];
            drawText(graphics, data, x, y + (line * (lineHeight + lineGap)), lineFlags);
        }
        // Restores the "whole array" meaning so that later drawText calls are not limited to the
        // last line.
        clipStart = -1;
        clipEnd = -1;
    }

    static void showProgress() throws Exception {
        // Passes 100 when musicOn is set and 0 when it is not.
        Canvas3D.applyLevel(0, GameState.musicOn ? 100 : 0);
    }

    /**
     * Reads a width×height block from the image packed at the start of pixels, then spreads the
     * rows to stride, starting at dstOffset. Gaps between rows are left as 0.
     */
    static void shiftRows(Image image, int[] pixels, int dstOffset, int stride, int srcX, int srcY, int width, int height) {
        image.getRGB(pixels, 0, width, srcX, srcY, width, height);
        int gap = stride - width;
        int shift = (gap * height) + dstOffset;
        // A shift of 0 means the rows already sit where they belong, with stride equal to width
        // and dstOffset 0.
        if (shift == 0) {
            return;
        }
        // Works from the last row and the last column backwards, because each row only moves
        // toward higher indices and would otherwise overwrite rows not yet moved. For example,
        // width 3, stride 5, height 2 moves row 1 from 3..5 to 5..7 and leaves row 0 in place.
        for (int row = height - 1; row >= 0; row--) {
            shift -= gap;
            int rowStart = row * width;
            for (int col = width - 1; col >= 0; col--) {
                int pixel = pixels[rowStart + col];
                pixels[rowStart + col] = 0;
                pixels[rowStart + shift + col] = pixel;
            }
        }
    }

    /**
     * Redraws the scene, then the framed header with the mission title and stage boxes. Its rows
     * appear as screenTimer passes 1500, 2000 and 2500, and a blinking prompt follows after 3000.
     * Failures while drawing the scene or the timed rows are caught and dropped, so the rest of
     * the screen still draws.
     */
    static void drawResultScreen(int baseY, int rowHeight) {
        try {
            SceneRenderer.drawFrame();
        } catch (Exception exception) {
        }
        GameState.setClip(0, 0, 176, 206);
        GameState.graphics.setColor(GameState.headerColor);
        GameState.graphics.fillRect(0, 0, 176, 48);
        int bottomY = baseY + rowHeight;
        GameState.graphics.setColor(0);
        GameState.graphics.fillRect(0, 0, 176, 206);
        GameState.drawGradient(GameState.graphics, 0, 0, 176, 14, 16750689, 16772961, true);
        GameState.graphics.setColor(2105376);
        GameState.graphics.fillRect(0, 14, 176, 4);
        GameState.graphics.setColor(16560708);
        GameState.graphics.drawLine(0, 0, 176, 0);
        GameState.graphics.drawLine(0, 14, 176, 14);
        GameState.graphics.drawLine(0, 206, 176, 206);
        Canvas3D.setFont(GameState.titleFont);
        // The title is indexed with stageIndex - 1, so stageIndex must be at least 1 on this
        // screen.
        GameState.drawTextId(GameState.missionTitles[GameState.missionIds[GameState.stageGroup][GameState.stageIndex - 1]], 0, 4, 2, 20);
        Canvas3D.setFont(1);
        // Boxes are right-aligned 11 pixels apart, so the last box always ends at the same x
        // however many stages the group has.
        for (int slot = 0; slot < GameState.stageCounts[GameState.stageGroup]; slot++) {
            GameScene.drawNumberBox(59 + slot, 176 - ((GameState.stageCounts[GameState.stageGroup] - slot) * 11), 2);
        }
        int infoY = bottomY + (2 * rowHeight);
        GameScene.drawTitleBar();
        int contentY = infoY + ((4 * rowHeight) + ((rowHeight * 3) / 4));
        try {
            if (GameState.screenTimer > 1500) {
                // rankLevel 0 maps to 0, 1 and 2 map to 1, and 3 or more map to 2. That index
                // picks both the sprite frame and the text id, counting down from 73 and 191.
                int carIdx = GameState.rankLevel == 0 ? 0 : GameState.rankLevel < 3 ? 1 : 2;
                Car.sprites.drawFrame(GameState.graphics, 73 - carIdx, 88, contentY + 5, 0);
                int nextY = contentY + ((2 * rowHeight) + ((rowHeight * 1) / 4));
                GameState.drawText(Canvas3D.getText(191 - carIdx), 0, 88, nextY, 17);
                contentY = nextY + (2 * rowHeight);
            }
            if (GameState.screenTimer > 2000) {
                // The \f0 and \f1 prefixes have the form-feed-plus-digit shape that drawText in
                // this class turns into a palette switch.
                GameState.drawText(GameState.concat("\f0".getBytes(), Canvas3D.getText(192)), 0, 5, contentY, 20);
                GameState.drawLabel("\f1$" + GameState.formatMoney((int) GameState.totalReward), 1, 171, contentY, 24);
                contentY += rowHeight;
            }
            if (GameState.screenTimer > 2500) {
                GameState.drawText(GameState.concat("\f0".getBytes(), Canvas3D.getText(193)), 0, 5, contentY, 20);
                GameState.drawLabel("\f1$" + GameState.formatMoney(GameState.money) + "\f0", 1, 171, contentY, 24);
            }
        } catch (Exception exception2) {
        }
        // totalTime & 511 <= 255 shows the prompt for the first 256 of every 512 ticks, which
        // makes it blink.
        if (GameState.screenTimer > 3000 && (GameState.totalTime & 511) <= 255 && GameState.loopIndex > 2) {
            GameState.drawTextId(87, 0, 95, 206 - (2 * rowHeight), 17);
        }
    }

    /**
     * For mission type 5 the shown time is what remains of the limit, plus one checkpoint bonus
     * for every checkpoint except one. For example, a limit of 60, 3 checkpoints, a bonus of 10
     * and 45000 ms used give 35000 ms, shown as 35 seconds. Other types show the elapsed
     * timerValue.
     */
    static void drawTimeResult(int unused) {
        Object placeholder = null;
        int timeMs;
        if (GameState.gameMode == 5) {
            int remaining = (GameState.timerVisible[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]] * 1000) - ((int) GameState.timerValue);
            for (int k = 0; k < GameState.routeNodeIds[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]].length - 1; k++) {
                remaining += GameState.checkpointBonus[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]] * 1000;
            }
            timeMs = remaining;
        } else {
            timeMs = (int) GameState.timerValue;
        }
        // Integer division truncates to whole seconds. A negative result, when the limit has run
        // out, truncates toward zero, so -1500 ms shows as -1.
        String text = GameState.formatTime(timeMs / 1000);
        GameState.drawScreenFrame(GameState.graphics, true);
        GameScene.drawBottomPanel();
        if (GameState.screenTimer > 500) {
            GameState.drawTextId(97, 1, 5, 151, 20);
            GameState.drawLabel(text, 1, 171, 151, 24);
        }
    }

    /**
     * Same frame as drawResultScreen, but the car and label appear after 3260 and the prompt after
     * 3760. The stage box of the current stage blinks to mark it.
     */
    static void drawMissionIntro(int baseY, int rowHeight) {
        try {
            SceneRenderer.drawFrame();
        } catch (Exception exception) {
        }
        GameState.setClip(0, 0, 176, 206);
        GameState.graphics.setColor(GameState.headerColor);
        GameState.graphics.fillRect(0, 0, 176, 48);
        int bottomY = baseY + rowHeight;
        GameState.graphics.setColor(0);
        GameState.graphics.fillRect(0, 0, 176, 206);
        GameState.drawGradient(GameState.graphics, 0, 0, 176, 14, 16750689, 16772961, true);
        GameState.graphics.setColor(2105376);
        GameState.graphics.fillRect(0, 14, 176, 4);
        GameState.graphics.setColor(16560708);
        GameState.graphics.drawLine(0, 0, 176, 0);
        GameState.graphics.drawLine(0, 14, 176, 14);
        GameState.graphics.drawLine(0, 206, 176, 206);
        Canvas3D.setFont(GameState.titleFont);
        GameState.drawTextId(GameState.missionTitles[GameState.missionIds[GameState.stageGroup][GameState.stageIndex - 1]], 0, 4, 2, 20);
        Canvas3D.setFont(1);
        for (int slot = 0; slot < GameState.stageCounts[GameState.stageGroup]; slot++) {
            int icon;
            // Stages before stageIndex show as done (59) and later ones as not done (55). The
            // current slot appears only once its time window opens.
            if (slot < GameState.stageIndex) {
                icon = 59;
            } else if (slot == GameState.stageIndex && (!GameState.isBonus && GameState.areaIndex == 0 && GameState.stageGroup == 0 && GameState.stageIndex < 2 && GameState.screenTimer >= 1500
                    || (GameState.isBonus || GameState.areaIndex != 0 || GameState.stageGroup != 0 || GameState.stageIndex >= 2) && GameState.screenTimer >= 3500)) {
                // The first two stages of the first group (outside bonus play and area 0 only)
                // blink from 1500 to 8000 ms, and all other stages from 3500 to 16000 ms. blinkOn
                // flips on every draw, so the blink rate follows the frame rate, and after the
                // window the box stays lit.
                if (!GameState.isBonus && GameState.areaIndex == 0 && GameState.stageGroup == 0 && GameState.stageIndex < 2 && GameState.screenTimer >= 1500 && GameState.screenTimer < 8000
                        || (GameState.isBonus || GameState.areaIndex != 0 || GameState.stageGroup != 0 || GameState.stageIndex >= 2) && GameState.screenTimer >= 3500 && GameState.screenTimer < 16000) {
                    GameState.blinkOn = !GameState.blinkOn;
                } else {
                    GameState.blinkOn = true;
                }
                icon = GameState.blinkOn ? 59 : 55;
            } else {
                icon = 55;
            }
            GameScene.drawNumberBox(icon + slot, 175 - ((GameState.stageCounts[GameState.stageGroup] - slot) * 11), 2);
        }
        int infoY = bottomY + (2 * rowHeight);
        GameScene.drawTitleBar();
        int contentY = infoY + ((4 * rowHeight) + ((rowHeight * 3) / 4));
        if (GameState.screenTimer > 3260) {
            int carIdx = GameState.rankLevel == 0 ? 0 : GameState.rankLevel < 3 ? 1 : 2;
            Car.sprites.drawFrame(GameState.graphics, 73 - carIdx, 88, contentY + 5, 0);
            GameState.drawTextId(191 - carIdx, 0, 88, contentY + ((2 * rowHeight) + ((rowHeight * 1) / 4)), 17);
        }
        if (GameState.screenTimer > 3760 && (GameState.totalTime & 511) <= 255 && GameState.loopIndex > 2) {
            GameState.drawTextId(87, 0, 95, 206 - (2 * rowHeight), 17);
        }
    }

    /**
     * Draws the money breakdown as a timeline. A new row appears every 500 ms of screenTimer from
     * 1000 to 4500, then a divider, the total after 6000, the blinking prompt and the stage boxes.
     * lineY moves down only for the rows already shown, so each row keeps its place as later ones
     * appear.
     */
    static void drawRewardScreen(int top, int rowHeight) {
        GameState.graphics.setColor(GameState.headerColor);
        GameState.graphics.fillRect(0, 0, 176, 48);
        int listHeight = rowHeight * 16;
        GameState.graphics.setColor(0);
        GameState.graphics.fillRect(0, 18, 176, listHeight);
        GameState.drawGradient(GameState.graphics, 0, 18, 176, 14, 16750689, 16772961, true);
        GameState.graphics.setColor(2105376);
        GameState.graphics.fillRect(0, 32, 176, 4);
        GameState.graphics.setColor(16560708);
        GameState.graphics.drawLine(0, 18, 176, 18);
        GameState.graphics.drawLine(0, 32, 176, 32);
        GameState.graphics.drawLine(0, 18 + listHeight, 176, 18 + listHeight);
        Canvas3D.setFont(GameState.titleFont);
        GameState.drawTextId(GameState.missionTitles[GameState.missionIds[GameState.stageGroup][GameState.stageIndex - 1]], 0, 4, 25, 6);
        Canvas3D.setFont(1);
        int startY = top;
        // For the first 960 ms (screenTimer/20 < 48) the bar slides in from the left. One extra
        // frame then paints it at its final place and clears barAnimating, and only after that is
        // drawBottomPanel drawn.
        if (GameState.screenTimer / 20 < 48) {
            GameState.graphics.setColor(16777215);
            GameState.graphics.fillRect(GameState.screenTimer / 20, startY + 2, 80, 3);
            GameState.barAnimating = true;
        } else if (GameState.barAnimating) {
            GameState.graphics.setColor(16777215);
            GameState.graphics.fillRect(48, startY + 1, 80, 5);
            GameState.barAnimating = false;
        } else {
            GameScene.drawBottomPanel();
        }
        int lineY = startY + (2 * rowHeight);
        try {
            if (GameState.screenTimer > 1000) {
                GameState.drawText(GameState.concat("\f0".getBytes(), Canvas3D.getText(182)), 1, 5, lineY, 20);
                GameState.drawLabel("\f1$" + GameState.formatMoney(GameState.rewardBase), 1, 171, lineY, 24);
                lineY += rowHeight;
            }
            if (GameState.screenTimer > 1500) {
                GameState.drawText(GameState.concat("\f0".getBytes(), Canvas3D.getText(183)), 1, 5, lineY, 20);
                GameState.drawLabel("\f1$" + GameState.formatMoney(GameState.rewardBonus), 1, 171, lineY, 24);
                lineY += rowHeight;
            }
            // The feet figure is rewardDistance * 3937 / 1200, so 1200 becomes 3937 and 300
            // becomes 984. The amount on the right shows rewardDistance as money in either case.
            if (GameState.screenTimer > 2000) {
                // distance is shown in feet unless metric units are selected
                GameState.drawText(GameState.concat(GameState.concat("\f0".getBytes(), Canvas3D.getText(184)), GameState.concat((" \f1" + (GameState.useKmh ? GameState.rewardDistance : ((GameState.rewardDistance * 3937) / 1200)) + " ").getBytes(), Canvas3D.getText(GameState.useKmh ? 31 : 33))), 1, 5, lineY, 20);
                GameState.drawLabel("$" + GameState.formatMoney(GameState.rewardDistance), 1, 171, lineY, 24);
                lineY += rowHeight;
            }
            if (GameState.screenTimer > 2500) {
                // Unlike the other rows this one indexes timerVisible with missionIndex - 1.
                if (GameState.timerVisible[GameState.missionIndex - 1] > 0) {
                    GameState.drawText(GameState.concat(GameState.concat("\f0".getBytes(), Canvas3D.getText(185)), " \f1".getBytes()), 1, 5, lineY, 20);
                    GameState.drawLabel("$" + GameState.formatMoney(GameState.rewardTime), 1, 171, lineY, 24);
                    lineY += rowHeight;
                } else {
                    // Each call past 2500 on a mission with no time limit adds 500 ms, so the rows
                    // below, and the total, appear sooner.
                    GameState.screenTimer += 500;
                }
            }
            if (GameState.screenTimer > 3000) {
                GameState.drawText(GameState.concat(GameState.concat("\f0".getBytes(), Canvas3D.getText(186)), " \f1".getBytes()), 1, 5, lineY, 20);
                GameState.drawLabel("$" + GameState.formatMoney(GameState.rewardStyle), 1, 171, lineY, 24);
                // The style row is followed by a double gap before the deduction rows.
                lineY += 2 * rowHeight;
            }
            if (GameState.screenTimer > 3500) {
                // Deductions above zero show with a leading minus, and zero shows as "$0".
                String label = GameState.penaltyFine > 0 ? "-$" + GameState.formatMoney(GameState.penaltyFine) : "$0";
                GameState.drawText(GameState.concat(GameState.concat("\f0".getBytes(), Canvas3D.getText(187)), " \f1".getBytes()), 1, 5, lineY, 20);
                GameState.drawLabel(label, 1, 171, lineY, 24);
                lineY += rowHeight;
            }
            if (GameState.screenTimer > 4000) {
                String label = GameState.repairCost > 0 ? "-$" + GameState.formatMoney(GameState.repairCost) : "$0";
                GameState.drawText(GameState.concat(GameState.concat("\f0".getBytes(), Canvas3D.getText(188)), " \f1".getBytes()), 1, 5, lineY, 20);
                GameState.drawLabel(label, 1, 171, lineY, 24);
                lineY += rowHeight;
            }
            if (GameState.screenTimer > 4500) {
                String label = GameState.penaltyCarried > 0 ? "- $" + GameState.formatMoney(GameState.penaltyCarried) : "$0";
                GameState.drawText(GameState.concat(GameState.concat("\f0".getBytes(), Canvas3D.getText(99)), " \f1".getBytes()), 1, 5, lineY, 20);
                GameState.drawLabel(label, 1, 171, lineY, 24);
                lineY += rowHeight;
            }
        } catch (Exception exception) {
        }
        if (GameState.screenTimer > 4500) {
            GameState.graphics.setColor(16777215);
            // Underlines the amount column from x 116 to 171 and leaves half a row before the
            // total line.
            GameState.graphics.drawLine(116, lineY, 171, lineY);
            lineY += rowHeight >> 1;
        }
        if (GameState.screenTimer > 6000) {
            GameState.drawTextId(96, 1, 5, lineY, 20);
            GameState.drawLabel("\f1$" + GameState.formatMoney((int) GameState.totalEarned) + "\f0", 1, 171, lineY, 24);
        }
        if ((GameState.totalTime & 511) <= 255 && GameState.loopIndex > 2) {
            GameState.drawTextId(87, 0, 95, startY + (12 * rowHeight) + (rowHeight >> 1), 17);
        }
        // Here the current stage is stageIndex - 1, so the stage just played blinks until 8000 ms
        // and then stays lit.
        for (int slot = 0; slot < GameState.stageCounts[GameState.stageGroup]; slot++) {
            int icon;
            if (slot < GameState.stageIndex - 1) {
                icon = 59;
            } else if (slot == GameState.stageIndex - 1) {
                if (GameState.screenTimer < 8000) {
                    GameState.blinkOn = !GameState.blinkOn;
                } else {
                    GameState.blinkOn = true;
                }
                icon = GameState.blinkOn ? 59 : 55;
            } else {
                icon = 55;
            }
            GameScene.drawNumberBox(icon + slot, 175 - ((GameState.stageCounts[GameState.stageGroup] - slot) * 11), 19);
        }
        // Resets both fonts to palette 0, because the \f codes drawn above leave their last
        // palette active on the font.
        GameState.fonts[1].palette = 0;
        GameState.fonts[0].palette = 0;
    }

    /**
     * Draws the mission panel from y 56, 7 rows tall, with the title, stage boxes, bottom panel
     * and blinking prompt. The current stage box stays empty for the first 1000 ms, blinks until
     * 6000 ms, then stays lit.
     */
    static void drawMissionPanel(int top, int rowHeight) {
        int bottomY = top + rowHeight;
        int barH = 7 * rowHeight;
        GameState.graphics.setColor(0);
        GameState.graphics.fillRect(0, 56, 176, barH);
        GameState.drawGradient(GameState.graphics, 0, 56, 176, 14, 16750689, 16772961, true);
        GameState.graphics.setColor(2105376);
        GameState.graphics.fillRect(0, 70, 176, 4);
        GameState.graphics.setColor(16560708);
        GameState.graphics.drawLine(0, 56, 176, 56);
        GameState.graphics.drawLine(0, 70, 176, 70);
        GameState.graphics.drawLine(0, 56 + barH, 176, 56 + barH);
        Canvas3D.setFont(GameState.titleFont);
        GameState.drawTextId(GameState.missionTitles[GameState.missionIds[GameState.stageGroup][GameState.stageIndex - 1]], 0, 4, 58, 20);
        Canvas3D.setFont(1);
        for (int slot = 0; slot < GameState.stageCounts[GameState.stageGroup]; slot++) {
            int icon;
            if (slot < GameState.stageIndex - 1) {
                icon = 59;
            } else if (slot != GameState.stageIndex - 1 || GameState.screenTimer < 1000) {
                icon = 55;
            } else {
                if (GameState.screenTimer < 1000 || GameState.screenTimer >= 6000) {
                    GameState.blinkOn = true;
                } else {
                    GameState.blinkOn = !GameState.blinkOn;
                }
                icon = GameState.blinkOn ? 59 : 55;
            }
            GameScene.drawNumberBox(icon + slot, 175 - ((GameState.stageCounts[GameState.stageGroup] - slot) * 11), 57);
        }
        GameScene.drawBottomPanel();
        int textY = bottomY + (3 * rowHeight);
        if ((GameState.totalTime & 511) <= 255 && GameState.loopIndex > 2) {
            GameState.drawTextId(87, 0, 95, textY, 17);
        }
    }

    /**
     * Runs one frame of the shop picked by key, from 80 to 84, with any other key doing nothing.
     * When menuDirty is set, the scene is redrawn and menuChanged[0] is raised so that the menu
     * list repaints. A choice is handled when updateMenuCursor returns true, and leaving the shop
     * goes to state 85 with menuClosed set.
     */
    static void handleShopMenu(int key) {
        GameState.menuClosed = false;
        if (GameState.menuDirty) {
            GameState.clearKeys();
            try {
                SceneRenderer.drawFrame();
                GameScene.drawFrame();
            } catch (Exception exception) {
            }
            GameState.menuChanged[0] = true;
            GameState.menuDirty = false;
        }
        switch (key) {
            case 80:
                // The fee is 8 per felony level, capped at the money held, so this choice can
                // always be paid. For example, felonyLevel 3 costs 24, but only 10 with 10 money.
                int[] cost = {Math.min(GameState.money, (4 * GameState.felonyLevel) * 2)};
                try {
                    drawMenuList(188, new int[]{35, -1}, cost);
                } catch (Exception exception2) {
                }
                // Only one entry can be selected here. Picking it pays the fee, adds it to
                // repairCost, clears the gauge, resets the chasing cars and the player's state,
                // and leaves the shop.
                if (GameState.updateMenuCursor(0, 1, 1, 8, 2, 14, true)) {
                    GameState.menuDirty = true;
                    if (GameState.menuCursor[0] == 0) {
                        GameState.money -= cost[GameState.menuCursor[0]];
                        GameState.repairCost += cost[GameState.menuCursor[0]];
                        if (GameState.money < 0) {
                            GameState.money = 0;
                        }
                        GameScene.setGaugeValue(0);
                        ActorAi.setAttackType(GameState.ghostCar, 0);
                        GameState.ghostCar.updateCamera();
                        GameState.ghostCar.state = 4;
                        for (int car = 0; car < 2; car++) {
                            GameState.extraCars[car].active = false;
                        }
                        GameState.player.crashed = false;
                        GameState.player.started = false;
                        GameState.player.steerTarget = 0;
                        GameState.menuCursor[0] = 0;
                        GameState.setState(85);
                        GameState.alertActive = false;
                        GameState.menuClosed = true;
                        return;
                    }
                    return;
                }
                return;
            case 81:
                // Price, amount added and cap come from columns 6, 4 and 5 of the equipment row
                // picked by player.pulseTimer.
                int[] cost2 = {GameState.equipmentTable[GameState.player.pulseTimer][6]};
                drawMenuList(64, new int[]{65, 58}, cost2);
                if (GameState.updateMenuCursor(0, 2, 1, 8, 2, 14, true)) {
                    GameState.menuDirty = true;
                    if (GameState.menuCursor[0] == 0) {
                        // A refill is bought only when it is affordable and ammo is below the cap,
                        // and the result is clamped to the cap. For example, 8 plus 5 with a cap
                        // of 10 gives 10.
                        if (cost2[GameState.menuCursor[0]] <= GameState.money && GameState.equipmentAmmo < GameState.equipmentTable[GameState.player.pulseTimer][5]) {
                            GameState.money -= cost2[GameState.menuCursor[0]];
                            GameState.equipmentAmmo += GameState.equipmentTable[GameState.player.pulseTimer][4];
                            if (GameState.equipmentAmmo > GameState.equipmentTable[GameState.player.pulseTimer][5]) {
                                GameState.equipmentAmmo = GameState.equipmentTable[GameState.player.pulseTimer][5];
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    GameState.menuClosed = true;
                    GameState.menuCursor[0] = 0;
                    GameState.setState(85);
                    return;
                }
                return;
            case 82:
                // Repair costs 4 per damage point and nitro costs 100, and both are free in bonus
                // play. A cost of -1 marks an entry as unavailable, which drawMenuList shows as
                // "-".
                int[] costs = GameState.isBonus ? new int[]{0, 0} : new int[]{4 * GameState.damageTaken, 100};
                if (GameState.damageTaken <= 0) {
                    costs[0] = -1;
                }
                if (GameState.nitroCount >= 5) {
                    costs[1] = -1;
                }
                drawMenuList(59, new int[]{60, 61, 58}, costs);
                if (GameState.updateMenuCursor(0, 3, 1, 8, 2, 14, true)) {
                    GameState.menuDirty = true;
                    if (GameState.menuCursor[0] == 0) {
                        if (costs[GameState.menuCursor[0]] != -1 && costs[GameState.menuCursor[0]] <= GameState.money) {
                            GameState.money -= costs[GameState.menuCursor[0]];
                            // Repair makes the same moveActor call with 200 as the cheat menu's
                            // first entry.
                            ActorAi.moveActor(GameState.player, 200);
                            return;
                        }
                        return;
                    }
                    if (GameState.menuCursor[0] == 1) {
                        // Nitro is bought one at a time and never goes above 5.
                        if (costs[GameState.menuCursor[0]] != -1 && costs[GameState.menuCursor[0]] <= GameState.money && GameState.nitroCount < 5) {
                            GameState.money -= costs[GameState.menuCursor[0]];
                            GameState.nitroCount++;
                            return;
                        }
                        return;
                    }
                    GameState.menuClosed = true;
                    GameState.menuCursor[0] = 0;
                    GameState.setState(85);
                    return;
                }
                return;
            case 83:
                // Costs 4 per felony level, and is unavailable in bonus play or with no felony.
                int[] costs2 = GameState.isBonus ? new int[]{-1} : new int[]{4 * GameState.felonyLevel};
                if (GameState.felonyLevel <= 0) {
                    costs2[0] = -1;
                }
                drawMenuList(62, new int[]{63, 58}, costs2);
                if (GameState.updateMenuCursor(0, 2, 1, 8, 2, 14, true)) {
                    GameState.menuDirty = true;
                    if (GameState.menuCursor[0] == 0) {
                        if (costs2[0] != -1 && costs2[GameState.menuCursor[0]] <= GameState.money) {
                            GameState.money -= costs2[GameState.menuCursor[0]];
                            GameScene.setGaugeValue(0);
                            // For example, a gaugeMax of 30 for the mission sets chaseTimer to
                            // 30001.
                            GameState.chaseTimer = (GameState.gaugeMax[GameState.missionIndex] * 1000) + 1;
                            return;
                        }
                        return;
                    }
                    GameState.menuClosed = true;
                    GameState.menuCursor[0] = 0;
                    GameState.setState(85);
                    return;
                }
                return;
            case 84:
                GameState.menuClosed = true;
                // The cheat branch has three screens: level warp, upgrade toggles and the main
                // list. levelWarpOpen and upgradeMenuOpen pick which one runs, and each returns to
                // the main list or leaves the shop.
                if (GameState.levelWarpOpen) {
                    String label = "SELECT MISSION";
                    String[] names = new String[GameState.areaCount + 1];
                    for (int k = 0; k < GameState.areaCount; k++) {
                        // The entries are shown 1-based, while menuCursor stays 0-based and is
                        // used directly as the area index.
                        names[k] = "" + (k + 1);
                    }
                    names[names.length - 1] = "BACK";
                    GameState.drawMenu(label, names, new int[names.length - 1]);
                    if (GameState.updateMenuCursor(0, names.length, 1, 8, 2, 14, true)) {
                        GameState.menuDirty = true;
                        // Any entry except BACK restarts at stage 0 of the chosen group and
                        // switches to state 61.
                        if (GameState.menuCursor[0] < names.length - 1) {
                            GameState.stageIndex = 0;
                            GameState.stageGroup = GameState.menuCursor[0];
                            GameState.setState(61);
                            GameState.menuCursor[0] = 0;
                        } else {
                            GameState.levelWarpOpen = false;
                        }
                    }
                } else if (GameState.upgradeMenuOpen) {
                    Object placeholder = null;
                    // Entries reuse text ids 202 to 208, the same ids drawUpgradeScreen shows as
                    // upgrade titles. Each entry whose bit is clear in this car's upgradeFlags
                    // gets the value 13 in costs3, and set bits keep 0.
                    String label = "CAR UPGRADES, ID:" + GameState.carIndex();
                    String[] names = new String[8];
                    int[] costs3 = new int[names.length - 1];
                    for (int k2 = 0; k2 < 7; k2++) {
                        try {
                            names[k2] = Canvas3D.getString(202 + k2);
                        } catch (Exception exception3) {
                        }
                        if ((GameState.upgradeFlags[GameState.carIndex()] & (1 << k2)) == 0) {
                            costs3[k2] = 13;
                        }
                    }
                    names[names.length - 1] = "APPLY";
                    GameState.drawMenu(label, names, costs3);
                    if (GameState.updateMenuCursor(0, names.length, 1, 8, 2, 14, true)) {
                        GameState.menuDirty = true;
                        if (GameState.menuCursor[0] < names.length - 1) {
                            int upgrade = GameState.menuCursor[0];
                            byte[] flagBytes;
                            int bits;
                            int i;
                            // Choosing an upgrade flips its bit for the current car, and the
                            // cursor then moves to the next entry.
                            if ((GameState.upgradeFlags[GameState.carIndex()] & (1 << upgrade)) != 0) {
                                flagBytes = GameState.upgradeFlags;
                                i = GameState.carIndex();
                                bits = flagBytes[i] & (~(1 << upgrade));
                            } else {
                                flagBytes = GameState.upgradeFlags;
                                i = GameState.carIndex();
                                bits = flagBytes[i] | (1 << upgrade);
                            }
                            flagBytes[i] = (byte) bits;
                            GameState.menuCursor[0]++;
                        } else {
                            GameState.upgradeMenuOpen = false;
                            // APPLY rebuilds the player's car model from selectedCar, so the
                            // toggled flags take effect, and leaves the shop.
                            GameState.currentCar = GameState.assignModel(GameState.selectedCar, GameState.player);
                            GameState.setState(85);
                        }
                    }
                } else {
                    int[] costs4 = {0, 0, 0, 0, 0, 0, 0};
                    GameState.drawMenu("CHEAT STATION", new String[]{"MAX HEALTH+NITRO", "-50% HEALTH", "MIN FELONY", "SKIP OBJECTIVE", "SKIP MISSION", "LEVEL WARP", "CAR UPGRADES", "BACK"}, costs4);
                    if (GameState.updateMenuCursor(0, 8, 1, 8, 2, 14, true)) {
                        GameState.menuDirty = true;
                        if (GameState.menuCursor[0] == 0) {
                            ActorAi.moveActor(GameState.player, 200);
                            GameState.nitroCount = 5;
                        } else if (GameState.menuCursor[0] == 1) {
                            // Sets the value that moveActor receives to half of what getSpeed
                            // returns for the player.
                            ActorAi.moveActor(GameState.player, ActorAi.getSpeed(GameState.player) / 2);
                        } else if (GameState.menuCursor[0] == 2) {
                            GameScene.setGaugeValue(0);
                        } else if (GameState.menuCursor[0] == 3) {
                            GameState.skipObjective = true;
                            GameState.setState(85);
                        } else if (GameState.menuCursor[0] == 4) {
                            GameState.skipObjective = true;
                            GameState.skipMission = true;
                            GameState.setState(85);
                        } else if (GameState.menuCursor[0] == 5) {
                            // Both submenu entries reset the cursor, so the submenu opens at its
                            // first item.
                            GameState.menuCursor[0] = 0;
                            GameState.levelWarpOpen = true;
                        } else if (GameState.menuCursor[0] == 6) {
                            GameState.menuCursor[0] = 0;
                            GameState.upgradeMenuOpen = true;
                        } else {
                            GameState.menuCursor[0] = 0;
                            GameState.setState(85);
                        }
                    }
                }
                // A negative keyHeldTicks[16] leaves the shop from any submenu in this branch.
                if (GameState.keyHeldTicks[16] < 0) {
                    GameState.menuCursor[0] = 0;
                    GameState.setState(85);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Draws the menu only while menuChanged[0] is set. items holds text ids, and the last item has
     * no price column, so costs needs items.length - 1 entries. Rows are 17 pixels apart.
     */
    private static void drawMenuList(int title, int[] items, int[] costs) {
        if (GameState.menuChanged[0]) {
            GameState.setClip(0, 0, 176, 206);
            // Rows are placed from the y that drawBottomBarHeight returns. The title sits 8 below
            // it and the first item 17 below the title.
            int rowY = GameScene.drawBottomBarHeight(2 + items.length, 4209735, -1, 28);
            int rowY2 = rowY + 8;
            GameState.drawTextId(title, 0, 88, rowY2, 3);
            int rowY3 = rowY2 + 17;
            for (int k = 0; k < items.length; k++) {
                if (k == GameState.menuCursor[0]) {
                    // The cursor highlight is drawn before the item text so the text stays on top.
                    GameScene.drawTileStripRow(rowY3 - 8, k, 16235587);
                }
                GameState.drawTextId(items[k], 0, 22, rowY3 + (17 * k), 6);
                if (k < items.length - 1) {
                    String s;
                    // A cost of -1 shows "-" and 0 shows text 249 instead of a price. Any other
                    // value shows as "$" plus the formatted amount.
                    if (costs[k] == -1) {
                        s = "-";
                    } else {
                        if (costs[k] == 0) {
                            GameState.drawTextId(249, 0, 154, rowY3 + (17 * k), 10);
                            continue;
                        }
                        s = "$" + GameState.formatMoney(costs[k]);
                    }
                    GameState.drawLabel(s, 0, 154, rowY3 + (17 * k), 10);
                }
            }
            // The player's money is centred under the last row.
            GameState.drawLabel("$" + GameState.formatMoney(GameState.money), 0, 88, (rowY3 + (17 * items.length)) - 2, 20);
            GameState.menuChanged[1] = false;
        }
    }

    /**
     * The message bar is painted only when messageTimer equals messageDuration, or is one or two
     * delta steps below it, which are the first three frames of a countdown that starts at
     * messageDuration. For example, a duration of 3000 and a delta of 50 paint at 3000, 2950 and
     * 2900.
     */
    static void updateMessage(int delta) {
        if (GameState.messageTimer == GameState.messageDuration || GameState.messageTimer == GameState.messageDuration - delta || GameState.messageTimer == GameState.messageDuration - (2 * delta)) {
            GameState.setClip(0, 186, 176, 20);
            GameState.graphics.setColor(GameState.messageColor);
            ActorAi.fillClipRect(0, 186, 176, 20);
            GameState.graphics.setColor(16561482);
            GameState.graphics.fillRect(0, 190, 176, 12);
            GameState.graphics.setColor(16777215);
            GameState.graphics.drawLine(0, 190, 176, 190);
            GameState.graphics.drawLine(0, 202, 176, 202);
            Canvas3D.setFont(GameState.messageBlink ? GameState.titleFont : 1);
            GameState.drawText(Canvas3D.getText(GameState.messageId), 0, 88, 196, 3);
            Canvas3D.setFont(1);
        } else if (GameState.messageTimer < 0) {
            GameState.clearMessage();
        }
        // Landing exactly on 0 turns the timer to -1 and forces a redraw, and the next call clears
        // the message. A timer that steps past 0 stops counting at its negative value and is
        // cleared on the next call without the forced redraw.
        if (GameState.messageTimer > 0) {
            GameState.messageTimer -= delta;
            if (GameState.messageTimer == 0) {
                GameState.messageTimer--;
                GameState.forceRedraw = true;
            }
        }
    }

    /**
     * Runs one step of mission setup for the current loopIndex, from 0 to 3. The caller is expected
     * to advance loopIndex between calls.
     */
    static void initMission(int area, int stage) {
        switch (GameState.loopIndex) {
            case 0:
                // Step 0 resets movement and messages, stores the new group and stage, and chooses
                // the first target. In bonus play the 255 route and lane values mark that there is
                // no fixed target.
                GameState.player.moving = false;
                GameState.player.trackSide = 0;
                GameState.player.speed = 0;
                GameState.forceRedraw = true;
                GameState.messagePending = false;
                GameState.messageOffset = 0;
                GameState.messageTimer = 0;
                // These flags are computed before stageGroup and stageIndex are overwritten
                // below, so they reflect the area and stage already in GameState.
                GameState.introSkipped = GameState.isBonus || GameState.areaIndex != 0 || GameState.stageGroup != 0 || GameState.stageIndex >= 2;
                GameState.nextEventTime = Long.MAX_VALUE;
                GameState.hintsSkipped = GameState.isBonus || GameState.areaIndex != 0 || GameState.stageGroup != 0 || GameState.stageIndex >= 2;
                GameState.stageGroup = area;
                GameState.stageIndex = stage;
                GameState.missionIndex = GameState.missionIds[GameState.stageGroup][GameState.stageIndex];
                if (!GameState.isBonus) {
                    GameState.gameMode = GameState.missionModes[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]];
                }
                GameState.objectiveStep = 0;
                if (GameState.isBonus) {
                    if (GameState.gameMode == 3) {
                        GameState.routeFlag = true;
                        GameState.enemyCounts[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]] = 0;
                    } else {
                        GameState.routeFlag = false;
                    }
                    GameState.targetRoute = 255;
                    GameState.targetLane = 255;
                } else {
                    // In modes 1 and 2, when enemies exist, the target is the first enemy's start.
                    // Otherwise it is the mission's own target point.
                    if (GameState.enemyCounts[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]] > 0 && (GameState.gameMode == 2 || GameState.gameMode == 1)) {
                        GameState.targetRoute = GameState.objectRoutes[GameState.enemyIds[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]][0]];
                        GameState.targetLane = GameState.objectPositions[GameState.enemyIds[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]][0]];
                    } else {
                        GameState.targetRoute = GameState.targetXs[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]];
                        GameState.targetLane = GameState.targetYs[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]];
                    }
                    GameState.targetState = 0;
                    GameState.routeFlag = GameState.routeFlags[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]];
                }
                GameState.eventCount = 0;
                GameState.dialogOpen = false;
                GameState.alertActive = false;
                GameState.routeNodeCount = -1;
                Car.spawnDone = false;
                return;
            case 1:
                // Throughout setup, 255 in a per-mission table means "not set". A bonus mode 3 run
                // with routeFlag starts the gauge at 75, a set felony value is used as given, and
                // an unset one gives 0.
                GameScene.setGaugeValue(GameState.isBonus && GameState.gameMode == 3 && GameState.routeFlag ? 75 : GameState.missionFelony[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]] < 255 ? GameState.missionFelony[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]] : 0);
                short extraCost = GameState.missionHealth[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]];
                if (extraCost < 255) {
                    // Scales a percentage to 200. For example, 50 gives 100.
                    ActorAi.moveActor(GameState.player, (200 * extraCost) / 100);
                }
                // Modes 4, 6 and 7 start their gauge full, mode 1 starts at half, and every other
                // mode starts at 0.
                if (GameState.gameMode != 4 && GameState.gameMode != 6 && GameState.gameMode != 7) {
                    if (GameState.gameMode == 1) {
                        GameState.counterActive = false;
                        GameState.gaugeValues[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]] = (short) (GameState.gaugeMax[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]] / 2);
                    } else {
                        if (GameState.gameMode == 2) {
                            GameState.counterActive = false;
                        }
                        GameState.gaugeValues[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]] = 0;
                    }
                } else {
                    GameState.gaugeValues[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]] = GameState.gaugeMax[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]];
                }
                if (GameState.gameMode == 3) {
                    Audio.setEnabled(false);
                    ActorAi.placeActor(GameState.ghostCar, GameState.player.trackId, GameState.player.lane, GameState.player.facing);
                    if (!GameState.isBonus) {
                        // Outside bonus play, the chase car gets a path that starts from the
                        // player's spot facing the opposite way: (facing + 2) % 4 turns 3 into 1.
                        // The converted path is copied with a final step of 5 appended.
                        short[] route = ActorAi.computePath(GameState.ghostCar, GameState.player.trackId, GameState.player.lane, (GameState.player.facing + 2) % 4);
                        short[] routeCopy = GameState.convertPath(route);
                        GameState.ghostCar.routePlan = new short[routeCopy.length + 1];
                        System.arraycopy(routeCopy, 0, GameState.ghostCar.routePlan, 0, routeCopy.length);
                        GameState.ghostCar.routePlan[routeCopy.length] = 5;
                        GameState.ghostCar.routeStep = 0;
                        GameState.ghostCar.state = 9;
                        GameState.chaseRouted = false;
                    } else {
                        GameState.chaseRouted = true;
                        GameState.ghostCar.state = 0;
                    }
                    GameState.chaseTimer = 0;
                    GameState.chaseCounter = 0;
                    GameState.objectiveShown = false;
                    return;
                }
                return;
            case 2:
                // Mode 5 starts at checkpoint 0 and also writes that point into the mission's
                // target tables.
                if (GameState.gameMode == 5) {
                    GameState.player.checkpointIndex = 0;
                    GameState.checkpointReached = false;
                    GameState.targetRoute = GameState.routeNodeIds[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]][GameState.player.checkpointIndex];
                    GameState.targetLane = GameState.routeNodes[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]][GameState.player.checkpointIndex];
                    GameState.targetXs[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]] = (short) GameState.targetRoute;
                    GameState.targetYs[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]] = (short) GameState.targetLane;
                    GameState.targetState = 0;
                }
                GameScene.computeRoute();
                short cap = GameState.missionNitro[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]];
                // A set cap raises nitro up to the cap, and a cap of 0 forces it to 0. For
                // example, with cap 3, a count of 1 becomes 3 while 4 stays 4, and the result is
                // then clamped to 5 and stored back.
                if (cap < 255 && (GameState.nitroCount < cap || cap == 0)) {
                    GameState.nitroCount = cap;
                }
                if (GameState.nitroCount > 5) {
                    GameState.nitroCount = 5;
                }
                GameState.missionNitro[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]] = (short) GameState.nitroCount;
                GameState.player.setX(0);
                if (!GameState.isBonus && GameState.currentCar != GameState.missionCars[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]]) {
                    return;
                }
                return;
            case 3:
                GameState.player.crashed = false;
                GameState.player.started = false;
                GameState.player.steerTarget = 0;
                GameState.repairCost = 0;
                GameState.rewardExtra = 0;
                GameState.rewardStyle = 0;
                GameState.rewardTime = 0;
                GameState.rewardDistance = 0;
                GameState.rewardBonus = 0;
                GameState.rewardBase = 0;
                // keepPenalty preserves the carried penalty for exactly one setup and is cleared
                // here.
                if (!GameState.keepPenalty) {
                    GameState.penaltyCarried = 0;
                } else {
                    GameState.keepPenalty = false;
                }
                GameState.totalEarned = 0L;
                // totalReward is cleared only at stage 0, so it builds up across the stages of a
                // group.
                if (GameState.stageIndex == 0) {
                    GameState.totalReward = 0L;
                }
                // The car sprite is reloaded when it is missing, in bonus play, or when the
                // mission needs a different car. Bonus play uses selectedCar + 7 as the car id.
                if (Car.bodySprite == null || GameState.spriteSlots[GameState.currentCar] == null || GameState.isBonus || GameState.currentCar != GameState.missionCars[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]]) {
                    try {
                        Car.bodySprite = null;
                        GameState.spriteSlots[GameState.currentCar] = null;
                        int carId = !GameState.isBonus ? GameState.missionCars[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]] : GameState.selectedCar + 7;
                        GameState.currentCar = GameState.assignModel(carId, GameState.player);
                        Canvas3D.openPack("/4");
                        GameState.loadSprite(GameState.currentCar, false);
                        Car.bodySprite = GameState.spriteSlots[GameState.currentCar];
                        // All frames are built into palette 0 before releaseBuffers drops the
                        // pixel data. Reversing the two calls would leave the car with no images.
                        Car.bodySprite.buildImages(0, 0, -1, -1);
                        Car.bodySprite.releaseBuffers();
                        Canvas3D.closePack();
                    } catch (Exception e) {
                        System.out.println("A dat eroare la incarcarea noii masini");
                    }
                }
                short pulse = GameState.missionEquipment[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]];
                // Ammo defaults to 99. When the mission sets equipment and the car is not 8, the
                // mission's ammo, if set, replaces it, capped by column 5 of the equipment table.
                GameState.equipmentAmmo = 99;
                if (pulse < 255 && GameState.currentCar != 8) {
                    GameState.player.pulseTimer = pulse;
                    GameState.equipmentEnabled = true;
                    short level = GameState.missionAmmo[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]];
                    if (level < 255) {
                        GameState.equipmentAmmo = level;
                    }
                    if (GameState.equipmentAmmo > GameState.equipmentTable[GameState.player.pulseTimer][5]) {
                        GameState.equipmentAmmo = GameState.equipmentTable[GameState.player.pulseTimer][5];
                    }
                } else {
                    GameState.equipmentEnabled = false;
                }
                GameState.eventBonus = 0;
                GameState.eventScore = 0;
                GameState.screenTimer = 0;
                // A countdown runs only when the mission's time value is not 0xFFFF, and outside
                // bonus play or in mode 5. It starts at that many seconds in milliseconds, and
                // otherwise the timer starts at 0.
                if ((!GameState.isBonus || GameState.gameMode == 5) && (GameState.timerVisible[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]] & 0xFFFF) != 0xFFFF) {
                    GameState.timerValue = GameState.timerVisible[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]] * 1000;
                    GameState.timerMode = 2;
                } else {
                    GameState.timerValue = 0L;
                }
                if (GameState.gameMode == 2 || GameState.gameMode == 1 || GameState.gameMode == 5 || GameState.gameMode == 3) {
                    for (int slot = 0; slot < GameState.enemyCounts[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]]; slot++) {
                        int lane;
                        int trackId;
                        if (GameState.gameMode == 3) {
                            lane = GameState.player.lane;
                            trackId = GameState.player.trackId;
                        } else {
                            lane = GameState.objectPositions[GameState.enemyIds[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]][slot]];
                            trackId = GameState.objectRoutes[GameState.enemyIds[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]][slot]];
                        }
                        int slotTrack = trackId;
                        // keep opponents from spawning on top of the player
                        if (GameState.gameMode != 5 && GameState.player.trackId == slotTrack) {
                            if ((!GameState.player.reversed && GameState.player.lane > lane) || (GameState.player.reversed && GameState.player.lane < lane)) {
                                lane = (GameState.player.lane + GameState.player.lane) - lane;
                            } else if (GameState.player.lane == lane) {
                                if (GameState.gameMode == 3) {
                                    if (!GameState.player.reversed) {
                                        lane--;
                                    } else {
                                        lane++;
                                    }
                                } else if (GameState.player.reversed) {
                                    lane--;
                                } else {
                                    lane++;
                                }
                            }
                        }
                        int spawnRow;
                        // On the player's track the enemy takes the player's row and facing.
                        // Elsewhere it takes its own direction, and its lane is passed on as the
                        // row.
                        if (slotTrack == GameState.player.trackId) {
                            ActorAi.spawnActorAt(GameState.enemies[slot], slotTrack, lane, GameState.player.trackRow, 0, GameState.player.facing);
                            spawnRow = GameState.player.trackRow;
                        } else {
                            ActorAi.spawnActorAt(GameState.enemies[slot], slotTrack, lane, GameState.player.trackRow, 0, GameState.objectDirs[GameState.enemyIds[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]][slot]]);
                            spawnRow = lane;
                        }
                        ActorAi.spawnActor(GameState.enemies[slot], slotTrack, lane, 0, spawnRow, GameState.enemyIds[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]][slot]);
                        GameState.enemies[slot].slotIndex = (short) slot;
                        ActorAi.moveActor(GameState.enemies[slot], GameState.objectHealth[GameState.enemyIds[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]][slot]]);
                        // Scales the table speed by 4096 * 10 / 36. For example, 36 gives 40960.
                        ActorAi.setMaxSpeed(GameState.enemies[slot], ((GameState.objectSpeeds[GameState.enemyIds[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]][slot]] << 12) * 10) / 36);
                        GameState.enemies[slot].maxSpeed = GameState.enemyMaxSpeeds[GameState.enemyIds[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]][slot]];
                        GameState.enemies[slot].minSpeed = GameState.enemyMinSpeeds[GameState.enemyIds[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]][slot]];
                        GameState.enemies[slot].accelRate = GameState.enemyAccel[GameState.enemyIds[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]][slot]];
                        GameState.enemies[slot].turning = GameState.enemies[slot].accelRate == 99;
                        GameState.enemies[slot].braking = GameState.enemyBraking[GameState.enemyIds[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]][slot]];
                        GameState.enemies[slot].routePlan = GameState.player.reversed ? GameState.reverseRoutes[GameState.enemyIds[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]][slot]] : GameState.forwardRoutes[GameState.enemyIds[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]][slot]];
                        // The first enemy gets ai mode 3 and the rest get 2. An accel value of 99
                        // marks an enemy as turning.
                        GameState.enemies[slot].aiMode = slot == 0 ? 3 : 2;
                        if (GameState.gameMode == 3) {
                            GameState.enemies[slot].state = 10;
                        }
                    }
                }
                GameState.player.trackSide = 0;
                if (GameState.gameMode == 4) {
                    GameState.enemyCounts[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]] = 1;
                    GameState.routeNodeCount = 1;
                    // Mode 4 collects map nodes whose type matches the mission, storing them from
                    // index 1. The count ends one past the last index written: two matches fill
                    // [1] and [2] and leave routeNodeCount at 4.
                    for (int slot = 0; slot < GameState.mapNodeCount; slot++) {
                        if (GameState.mapNodeTypes[slot] == GameState.missionNodeTypes[GameState.missionIds[GameState.stageGroup][GameState.stageIndex]]) {
                            GameState.mapRouteNodes[GameState.routeNodeCount] = slot;
                            GameState.routeNodeCount++;
                        }
                    }
                    GameState.routeNodeCount++;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Steps a page sequence through pageStep and returns true only once it reaches -1. Step 0
     * frees the cached car sprite and step 1 only advances. From step 2 onward each call draws
     * page pageStep - 2 of entry index, and moves on only when hints are shown and one of key
     * slots 5, 11 or 19 reads negative. After the last page endHints runs and the step becomes -1.
     */
    static boolean showPages(int index) throws Exception {
        // Aborting during the first two steps closes the open pack and restarts the sequence at
        // step 0.
        if (GameState.abortLoading && GameState.pageStep < 2) {
            Canvas3D.closePack();
            System.gc();
            GameState.pageStep = 0;
        }
        if (GameState.pageStep == -1) {
            GameState.pageCache = null;
            System.gc();
            return true;
        }
        int nextStep;
        if (GameState.pageStep == 0) {
            GameState.pageCache = null;
            Car.bodySprite = null;
            GameState.spriteSlots[GameState.currentCar] = null;
            System.gc();
            nextStep = GameState.pageStep + 1;
        } else if (GameState.pageStep == 1) {
            Object placeholder = null;
            nextStep = GameState.pageStep + 1;
        } else {
            GameState.graphics.setColor(0);
            GameState.graphics.fillRect(0, 0, 176, 64);
            GameState.graphics.setColor(8161443);
            GameState.graphics.drawLine(0, 62, 176, 62);
            GameState.graphics.setColor(0);
            GameState.graphics.drawLine(0, 63, 176, 63);
            // Tiles the image across the full 176-pixel width at y 64. 20 is the MIDP anchor
            // TOP|LEFT.
            for (int x = 0; x < 176; x += GameState.tileImage.getWidth()) {
                GameState.graphics.drawImage(GameState.tileImage, x, 64, 20);
            }
            GameState.graphics.setColor(0);
            GameState.graphics.fillRect(0, 156, 176, 50);
            GameState.graphics.setColor(0);
            GameState.graphics.drawLine(0, 156, 176, 156);
            GameState.graphics.setColor(8161443);
            GameState.graphics.drawLine(0, 157, 176, 157);
            Canvas3D.setFont(GameState.titleFont);
            GameState.drawTextBlock(GameState.wrapText(Canvas3D.getText(GameState.pageTexts[index][GameState.pageStep - 2]), 1, 171), 1, 5, 6, 20);
            Canvas3D.setFont(1);
            GameState.drawTextId(26, 0, 175, 205, 40);
            if (GameState.showHints && (GameState.keyHeldTicks[5] < 0 || GameState.keyHeldTicks[11] < 0 || GameState.keyHeldTicks[19] < 0)) {
                // For example, with 3 pages, steps 2, 3 and 4 show pages 0, 1 and 2, and a key
                // press at step 4 ends the sequence.
                if (GameState.pageStep - 2 >= GameState.pageCounts[index] - 1) {
                    GameScene.endHints();
                    nextStep = -1;
                } else {
                    nextStep = GameState.pageStep + 1;
                }
            } else {
                return false;
            }
        }
        GameState.pageStep = nextStep;
        return false;
    }

    /**
     * Draws one upgrade's preview: the car, four stat gauges, an overlay on the gauges this
     * upgrade affects, and either a description (returning true once anim reaches 8) or the
     * highlighted row with prices. row is 1-based, since both the car and price lookups use row -
     * 1 or row - back.
     */
    static boolean drawUpgradeScreen(int mode, int anim, int row) {
        boolean full = false;
        int idx;
        int back;
        if (GameState.shopShift) {
            idx = row;
            back = 2;
        } else {
            idx = row;
            back = 1;
        }
        GameState.spriteSlots[19].drawFrame(GameState.graphics, (GameState.missionCars[idx - back] & 0x7f) - 7, 88, 73, 0);
        GameState.fonts[1].palette = 0;
        GameState.drawTextId(208, 1, 88, 98, 24);
        // Each gauge shows its stat as a percentage of a fixed maximum: 250000, 3000, 16 and 257.
        drawBarGauge(93, 98, 50, 6, ((GameState.player.upgradeLevels[2] * 100) / 250000));
        GameState.drawTextId(209, 1, 88, 108, 24);
        drawBarGauge(93, 108, 50, 6, ((GameState.player.gripA * 100) / 3000));
        GameState.drawTextId(210, 1, 88, 118, 24);
        drawBarGauge(93, 118, 50, 6, ((GameState.player.stats[17] * 100) / 16));
        GameState.drawTextId(211, 1, 88, 128, 24);
        drawBarGauge(93, 128, 50, 6, ((GameState.player.stats[14] * 100) / 257));
        int barY1 = -1;
        int barY2 = -1;
        int barMax1 = 100;
        int barMax2 = 100;
        int barX1 = 93;
        int barX2 = 93;
        int fillPct;
        int fill1 = 1;
        int fill2 = 1;
        // Each upgrade picks the gauges it affects and how much it adds. The overlay starts where
        // the current fill ends, at 93 + pct * 48 / 100 + 1. For example, 125000 of 250000 gives x
        // 118, and a 16% gain adds 20000, drawn 20000*48/250000 + 1 = 4 pixels wide.
        switch (1 << mode) {
            case 1:
                fillPct = 0;
                int pct = 0;
                if (1 << mode == 1) {
                    fillPct = 16;
                    pct = 16;
                } else if (1 << mode == 2) {
                    fillPct = 11;
                    pct = 11;
                } else if (1 << mode == 64) {
                    fillPct = 0;
                    pct = 8;
                }
                barY1 = 99;
                barX1 = 93 + ((((GameState.player.upgradeLevels[2] * 100) / 250000) * 48) / 100) + 1;
                barMax1 = 250000;
                fill1 = (GameState.player.upgradeLevels[2] * fillPct) / 100;
                barY2 = 109;
                barX2 = 93 + ((((GameState.player.gripA * 100) / 3000) * 48) / 100) + 1;
                barMax2 = 3000;
                fill2 = (GameState.player.gripA * pct) / 100;
                break;
            case 2:
                fillPct = 0;
                int pct2 = 0;
                if (1 << mode == 1) {
                    fillPct = 16;
                    pct2 = 16;
                } else if (1 << mode == 2) {
                    fillPct = 11;
                    pct2 = 11;
                } else if (1 << mode == 64) {
                    fillPct = 0;
                    pct2 = 8;
                }
                barY1 = 99;
                barX1 = 93 + ((((GameState.player.upgradeLevels[2] * 100) / 250000) * 48) / 100) + 1;
                barMax1 = 250000;
                fill1 = (GameState.player.upgradeLevels[2] * fillPct) / 100;
                barY2 = 109;
                barX2 = 93 + ((((GameState.player.gripA * 100) / 3000) * 48) / 100) + 1;
                barMax2 = 3000;
                fill2 = (GameState.player.gripA * pct2) / 100;
                break;
            case 4:
            case 8:
                fillPct = 0;
                int pct3 = 0;
                if (1 << mode == 4) {
                    fillPct = 16;
                    pct3 = 16;
                } else if (1 << mode == 8) {
                    fillPct = 11;
                    pct3 = 11;
                }
                barY1 = 129;
                barX1 = 93 + ((((GameState.player.stats[14] * 100) / 257) * 48) / 100) + 1;
                barMax1 = 257;
                fill1 = (GameState.player.stats[14] * pct3) / 100;
                break;
            case 16:
            case 32:
                fillPct = 0;
                int pct4 = 0;
                if (1 << mode == 16) {
                    fillPct = 20;
                    pct4 = 20;
                } else if (1 << mode == 32) {
                    fillPct = 14;
                    pct4 = 14;
                }
                barY1 = 119;
                barX1 = 93 + ((((GameState.player.stats[17] * 100) / 16) * 48) / 100) + 1;
                barMax1 = 16;
                fill1 = (GameState.player.stats[17] * pct4) / 100;
                break;
            case 64:
                fillPct = 0;
                int pct5 = 0;
                if (1 << mode == 1) {
                    fillPct = 16;
                    pct5 = 16;
                } else if (1 << mode == 2) {
                    fillPct = 11;
                    pct5 = 11;
                } else if (1 << mode == 64) {
                    fillPct = 0;
                    pct5 = 8;
                }
                barY1 = 99;
                barX1 = 93 + ((((GameState.player.upgradeLevels[2] * 100) / 250000) * 48) / 100) + 1;
                barMax1 = 250000;
                fill1 = (GameState.player.upgradeLevels[2] * fillPct) / 100;
                barY2 = 109;
                barX2 = 93 + ((((GameState.player.gripA * 100) / 3000) * 48) / 100) + 1;
                barMax2 = 3000;
                fill2 = (GameState.player.gripA * pct5) / 100;
                break;
        }
        if (anim < 1) {
            GameState.graphics.setColor(3335235);
        }
        int barLen = ((fill1 * 48) / barMax1) + 1;
        GameState.graphics.fillRect(barX1, barY1, barLen, 5);
        if (barY2 >= 0) {
            int barLen2 = ((fill2 * 48) / barMax2) + 1;
            GameState.graphics.fillRect(barX2, barY2, barLen2, 5);
        }
        GameState.drawTextId(202 + mode, 0, 88, 33, 17);
        GameState.fonts[1].palette = 0;
        if (anim >= 8) {
            full = true;
        }
        if (full) {
            GameState.drawTextBlock(GameState.wrapText(Canvas3D.getText(236 + mode), 1, 176), 1, 88, 160, 17);
        } else {
            int rowIdx = anim < 4 ? GameState.pageStep : 2;
            // The row highlight is steady while anim is below 5. After that it shows only on even
            // anim values, so it blinks. The anchor animation of sheet 18 runs only while anim is
            // below 4.
            if (anim < 5 || anim % 2 == 0) {
                GameState.graphics.setColor(16777215);
                GameState.graphics.drawLine(0, 146 + (17 * (rowIdx - 2)), 176, 146 + (17 * (rowIdx - 2)));
                GameState.graphics.setColor(16235587);
                GameState.graphics.fillRect(0, 147 + (17 * (rowIdx - 2)), 176, 14);
                GameState.graphics.setColor(16777215);
                GameState.graphics.drawLine(0, 144 + (17 * (rowIdx - 1)), 176, 144 + (17 * (rowIdx - 1)));
                if (anim < 4) {
                    int frameW = GameState.spriteSlots[18].getAnchorKind(0);
                    // anchorKind[0] of sheet 18 is used as the cycle length for frameCount.
                    GameState.spriteSlots[18].drawAnchor(GameState.graphics, 0, GameState.frameCount % frameW, 12, 146 + (17 * (rowIdx - 2)) + 8, 0);
                }
            }
            if (GameState.priceOnly) {
                GameState.drawTextId(248, 0, 20, 166, 20);
                GameState.drawLabel("$" + GameState.formatMoney(GameState.prices[GameState.priceIds[row - 1][GameState.shopColumn]]), 0, 116, 149, 20);
            } else if (((GameState.areaIndex != 0 || (GameState.stageGroup <= 1 && (GameState.stageGroup != 1 || GameState.stageIndex < 3))) && GameState.areaIndex <= 0) || GameState.isBonus || GameState.money < GameState.prices[GameState.priceIds[row - 1][GameState.shopColumn]] || GameState.prices[GameState.priceIds[row - 1][GameState.shopColumn]] <= 0) {
                GameState.drawTextId(249, 0, 116, 149, 20);
            } else if (anim < 4) {
                GameState.drawTextId(248, 0, 20, 166, 20);
                GameState.drawLabel("$" + GameState.formatMoney(GameState.prices[GameState.priceIds[row - 1][GameState.shopColumn]]), 0, 116, 149, 20);
            }
            GameState.drawTextId(247, 0, 20, 149, 20);
            if (GameState.money >= GameState.prices[GameState.priceIds[row - 1][GameState.shopColumn]]) {
                GameState.drawLabel("$" + GameState.formatMoney(GameState.money), 0, 116, 183, 20);
            }
        }
        return full;
    }

    /**
     * Draws a box with clipped corners, a darker shadow on the right and bottom, and a fill of (w
     * - 2) * pct / 100 pixels. For example, w 50 and pct 50 fill 24. pct is not clamped, so values
     * above 100 run past the frame.
     */
    static void drawBarGauge(int x, int y, int w, int h, int pct) {
        GameState.graphics.setColor(16777215);
        GameState.graphics.drawLine(x, y + 1, x, (y + h) - 1);
        GameState.graphics.drawLine(x + w, y + 1, x + w, (y + h) - 1);
        GameState.graphics.drawLine(x + 1, y, (x + w) - 1, y);
        GameState.graphics.drawLine(x + 1, y + h, (x + w) - 1, y + h);
        GameState.graphics.setColor(262660);
        GameState.graphics.drawLine(x + 2, y + h + 1, (x + w) - 1, y + h + 1);
        GameState.graphics.drawLine(x + w + 1, y + 2, x + w + 1, (y + h) - 1);
        GameState.graphics.drawLine((x + w) - 1, y + h + 1, x + w + 1, (y + h) - 1);
        GameState.graphics.setColor(16524591);
        GameState.graphics.fillRect(x + 1, y + 1, (((w - 2) * pct) / 100), h - 1);
    }

    static void setDefaultLevels() {
        // Sets the three entries to 8, 7 and 7, the values that resetProgress would otherwise
        // leave at 0.
        GameState.unlockLevels[0] = 8;
        GameState.unlockLevels[1] = 7;
        GameState.unlockLevels[2] = 7;
    }

    /**
     * Turns a mode, stage and lap into a score out of 87 and raises progressPct only when the new
     * percentage is higher. Mode 0 with a lap of 2 or less scores the lap itself. Otherwise the
     * score is ((mode*7 + stage)*4) + lap + 3: mode 1, stage 2, lap 1 gives 40, which is 45%.
     */
    static void updateProgress(int mode, int stage, int lap) {
        int unusedCount = 0;
        int score;
        int percent;
        if (mode == 0 && lap <= 2) {
            score = lap;
        } else {
            score = (((mode * 7) + stage) * 4) + lap + 3;
        }
        percent = (score * 100) / 87;
        if (percent > GameState.progressPct) {
            GameState.progressPct = percent;
        }
    }

    /**
     * Returns career state, options and stock limits to new-game values, with difficulty 2 and
     * music and vibration on. It replaces upgradeFlags and saveData with fresh zeroed arrays
     * rather than clearing the old ones.
     */
    static void resetProgress() {
        GameState.menuPositions[1] = 0;
        GameState.menuPositions[0] = 0;
        GameState.bonusCount = 0;
        for (int idx = 0; idx < GameState.unlockLevels.length; idx++) {
            GameState.unlockLevels[idx] = 0;
        }
        GameState.progressPct = 0;
        GameState.stageGroup = 0;
        GameState.areaIndex = 0;
        GameState.stageIndex = 0;
        GameState.money = 0;
        GameState.careerBusts = 0;
        GameState.careerMissions = 0;
        GameState.careerCrashes = 0;
        GameState.careerEscapes = 0;
        GameState.careerTime = 0L;
        GameState.difficulty = 2;
        GameState.controlMode = 0;
        GameState.cameraMode = 0;
        GameState.musicOn = true;
        GameState.vibrateOn = true;
        GameState.upgradeFlags = new byte[3];
        GameState.cheatCount = 0;
        GameState.cheatsUnlocked = false;
        // Only indices 0 to 8 are set here, and any later entries keep their current values.
        GameState.stockLimits[0] = 10;
        GameState.stockLimits[7] = 10;
        GameState.stockLimits[1] = 4;
        GameState.stockLimits[2] = 4;
        GameState.stockLimits[3] = 6;
        GameState.stockLimits[6] = 8;
        GameState.stockLimits[4] = 8;
        GameState.stockLimits[5] = 8;
        GameState.stockLimits[8] = 8;
        GameState.saveData = new byte[36];
    }
}
