/*
 * Parses a packed little-endian sprite resource into size tables, part and sequence tables,
 * palettes and encoded pixel data. It then draws composed frames either from per-palette Image
 * caches or by decoding pixels into a shared buffer and flipping them in software. The same class
 * renders bitmap text by mapping character codes to steps of sequence 0: measureText fills static
 * per-glyph arrays that drawText consumes straight after, and drawMultiLineText drives both
 * through the static clip bounds. load must run before cacheImages, and cacheImages before
 * clearCache, because clearing drops the pixels and palettes that decoding needs. The static half
 * of the class drives game flow on GameCanvas state: sliding briefing and intro panels, the
 * per-tick gameplay update, result screens revealed by screenTimer thresholds, shop and cheat
 * menus, staged mission setup, the dialog intro and the upgrade panel.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each instance holds one sprite resource with two index spaces: image entries (frameWidth,
 * frameHeight, pixelOffsets, imageCache columns) and composed frames (partCounts, partStart). Part
 * records link composed frames to image entries, and sequence steps link sequences to composed
 * frames.
 */
final class Sprite {

	
	/**
	 * Number of image entries read from the header; it sizes the size tables, pixelOffsets and
	 * each imageCache row, so every image-entry index must stay below it.
	 */
	int frameCount;
	/**
	 * Signed per-entry anchor bytes, allocated and filled only when header flag bit 0x2 is set;
	 * otherwise both arrays stay null.
	 */
	byte[] anchorX;
	byte[] anchorY;
	/**
	 * Width of each image entry as an unsigned byte. A stored -1 (255 unsigned) marks an entry
	 * without a bitmap: load leaves its height at 0, and drawSubFrame and cacheImages skip it.
	 */
	byte[] frameWidth;
	byte[] frameHeight;
	/**
	 * Part count per composed frame, read unsigned, so a composed frame has at most 255 parts.
	 */
	byte[] partCounts;
	/**
	 * Index of each composed frame's first 4-byte record in partData; the records of one frame are
	 * consecutive.
	 */
	short[] partStart;
	/**
	 * Four bytes per part: the referenced image entry (unsigned), signed x and y offsets from the
	 * frame origin, and a flags byte whose low four bits are XORed into the flip flags.
	 */
	byte[] partData;
	/**
	 * Step count of each sequence, read unsigned by getSeqLength.
	 */
	byte[] seqFrameCounts;
	/**
	 * Index of each sequence's first 5-byte step record in seqPartData.
	 */
	short[] seqStart;
	/**
	 * Five bytes per sequence step: byte 0 is the composed frame, bytes 2 and 3 are signed x and y
	 * offsets, and the low four bits of byte 4 are XORed into the flip flags.
	 */
	byte[] seqPartData;
	/**
	 * ARGB palettes indexed by palette number; load allocates 16 slots and fills the first
	 * paletteCount of them.
	 */
	int[][] palettes;
	int paletteCount;
	/**
	 * Palette used both by decodePixels and to pick the imageCache row in drawSubFrame. drawText
	 * changes it on each \f escape and leaves it there; cacheImages swaps it only for the duration
	 * of its loop and then restores it.
	 */
	int currentPalette;
	/**
	 * Set by load as soon as any palette entry decodes as transparent. drawSubFrame passes it to
	 * drawPixels on every uncached draw, whatever the individual frame contains.
	 */
	boolean hasAlpha; 
	/**
	 * Encoding tag read after the palettes; decodePixels compares it against five known values.
	 */
	short pixelFormat;
	/**
	 * Encoded pixels of the kept image entries only, packed back to back without their size
	 * prefixes.
	 */
	byte[] pixelData;
	/**
	 * Start of each image entry within pixelData, read back as unsigned 16-bit; -1 marks entries
	 * outside the range load was asked to keep.
	 */
	short[] pixelOffsets;
	/**
	 * Images indexed by palette and image entry, filled by cacheImages; a null row or slot makes
	 * drawSubFrame decode instead.
	 */
	Image[][] imageCache;

	/**
	 * Translates the two flip bits (bit 0 horizontal, bit 1 vertical) into the transform code
	 * handed to GameCanvas.drawImageRegion, so on the cached path flags must be in the range 0 to
	 * 3.
	 */
	static int[] transformMap = new int[] { 0, 2, 1, 3 };
	/**
	 * Shared decode target returned by decodePixels, so each decode overwrites the previous
	 * result. It needs room for w*h pixels, plus the slots that packed formats write past the end
	 * and one extra row that drawPixels uses as swap space during a vertical flip.
	 */
	static int[] scratchPixels;

	/**
	 * Glyph layout of the last measured span: pen position and glyph index for each visible
	 * character. measureText writes them and drawText reads them in the same order, so one span
	 * holds at most 120 visible characters.
	 */
	static int[] charX;
	static int[] charY;
	static byte[] charCode;
	static {
		charX = new int[120];
		charY = new int[120];
		charCode = new byte[120];
	}
	/**
	 * Indexed by a character code above 32, gives the step of sequence 0 drawn for that character.
	 */
	byte[] charAdvance;
	/**
	 * Text spacing values: [0] is the gap after each glyph, [1] the extra gap between lines, [2]
	 * the line height and [3] the width of a space.
	 */
	short[] textMetrics;

	/**
	 * When non-negative, these bound the byte range drawText uses, end exclusive; -1 means the
	 * whole array. drawMultiLineText sets them for each line and then puts them back to -1.
	 */
	static int clipStart = -1;
	static int clipEnd;

	static {
		clipStart = -1;
		clipEnd = -1;
	}

	/**
	 * Size of the text block last measured, read by drawText to apply its anchor.
	 */
	static int maxLineWidth; 
	static int totalLineHeight;

	/**
	 * Reads one sprite resource starting at offset and keeps pixel data only for image entries
	 * startFrame through endFrame, where endFrame -1 means the last. Sections follow in a fixed
	 * order: header, per-entry sizes, part records, composed frame table, sequence steps, sequence
	 * table, then optional palettes and pixel blocks. Each read advances offset, so skipping or
	 * reordering a read misaligns everything after it. Any exception ends parsing silently and
	 * leaves the fields filled so far.
	 */
	final void load(byte[] data, int offset, int startFrame, int endFrame) {
		try {
			System.gc();
			// The two leading bytes are not interpreted here.
			offset++;
			offset++;

			int value = 0;
			// 32-bit flags: bit 0x2 adds anchor bytes per entry, and bit 0x01000000 adds the
			// palette and pixel sections.
			int flags = 0 + (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8) + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24);
			frameCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);

			if (endFrame == -1) {
				endFrame = frameCount - 1;
			}

			if (frameCount > 0) {

				if ((flags & 0x00000002) != 0) {
					anchorX = new byte[frameCount];
					anchorY = new byte[frameCount];
				}

				frameWidth = new byte[frameCount];
				frameHeight = new byte[frameCount];

				for (int i = 0; i < frameCount; i++) {
					if ((flags & 0x00000002) != 0) {
						anchorX[i] = data[offset++];
						anchorY[i] = data[offset++];
					}

					frameWidth[i] = data[offset++];

					// An entry whose width byte is -1 carries six other bytes in place of a
					// height; they are skipped and frameHeight stays 0.
					if (frameWidth[i] == -1) {
						offset += 6;
					} else {
						frameHeight[i] = data[offset++];
					}
				}
			}

			// Part count, then four bytes per part copied verbatim, so getPartX and drawPart can
			// index a record as (start + part) * 4.
			if ((value = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)) > 0) {
				partData = new byte[value << 2];
				System.arraycopy(data, offset, partData, 0, partData.length);
				offset += partData.length;
			}

			// Composed frame table: each 4-byte record holds the part count, one skipped byte and
			// a 16-bit start index into partData.
			if ((value = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)) > 0) {
				partCounts = new byte[value];
				partStart = new short[value];

				for (int i = 0; i < value; i++) {
					partCounts[i] = data[offset++];
					offset++;
					partStart[i] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
				}
				// A further four bytes per composed frame follow the table and are skipped.
				offset += (value << 2);
			}

			// Sequence step count, then five bytes per step copied verbatim.
			if ((value = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)) > 0) {
				seqPartData = new byte[value * 5];
				System.arraycopy(data, offset, seqPartData, 0, seqPartData.length);
				offset += seqPartData.length;
			}

			// Sequence table, laid out like the composed frame table but with no trailing block to
			// skip.
			if ((value = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)) > 0) {
				seqFrameCounts = new byte[value];
				seqStart = new short[value];

				for (int i = 0; i < value; i++) {
					seqFrameCounts[i] = data[offset++];
					offset++;
					seqStart[i] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
				}
			}

			// Without image entries there is nothing to decode, so palettes and pixels are not
			// read.
			if (frameCount <= 0) {
				System.gc();
				return;
			}

			// Without this flag, palettes and pixelData stay null; decodePixels then returns null
			// and only cached images could be drawn.
			if ((flags & 0x01000000) == 0) {
				return;
			}

			// Palette format, palette count and entries per palette come before the palette data.
			short paletteFormat = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));

			paletteCount = data[offset++] & 0xFF;
			int size = data[offset++] & 0xFF;

			// A size byte cannot hold 256, so 0 stands for it.
			if (size == 0) {
				size = 256;
			}

			palettes = new int[16][];

			for (int i = 0; i < paletteCount; i++) {
				palettes[i] = new int[size];

				// 16-bit entries: 1 bit opacity, 5 bits per colour channel
				if (paletteFormat == 0x5515) { 
					for (int j = 0; j < size; j++) {
						int color = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
						value = -16777216; 

						// Bit 15 set means opaque; a clear bit gives alpha 0 and marks the sprite
						// as having transparency.
						if ((color & 0x00008000) != 32768) {
							value = 0;
							hasAlpha = true;
						}
						// Each 5-bit channel moves to the top of its 8-bit byte. For 0xFFFF: alpha
						// 0xFF000000, red 0x7C00<<9 = 0xF80000, green 0x3E0<<6 = 0xF800, blue
						// 0x1F<<3 = 0xF8, giving 0xFFF8F8F8.
						palettes[i][j] = value | ((color & 0x00007C00) << 9) | ((color & 0x000003E0) << 6) | ((color & 0x0000001F) << 3);
					}
				}
			}

			// Pixel encoding tag, followed by one block per image entry: a 16-bit size and then
			// that many bytes.
			pixelFormat = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));

			if (frameCount > 0) { 
				pixelOffsets = new short[frameCount];

				// First pass: off scans a copy of the position, so the second pass can walk the
				// same blocks again from offset.
				int length = 0; 
				int off = offset;

				int i = 0;

				// only frames in [startFrame, endFrame] keep their pixel data
				for (; i < startFrame; i++) {
					size = (data[off] & 0xFF) + ((data[off + 1] & 0xFF) << 8);
					off += (2 + size);
					pixelOffsets[i] = -1;
				}

				for (; i <= endFrame; i++) {
					size = (data[off] & 0xFF) + ((data[off + 1] & 0xFF) << 8);
					off += 2;

					// The offset is stored as a short and read back with & 0xFFFF, so kept data
					// can start anywhere in the first 64 KB.
					pixelOffsets[i] = (short) length;

					off += size;
					length += size;
				}

				for (; i < frameCount; i++) {
					pixelOffsets[i] = -1;
				}

				// The second pass copies only kept blocks. For block sizes 10, 20 and 30 with
				// startFrame = endFrame = 1, pixelOffsets ends as {-1, 0, -1} and pixelData holds
				// the 20 bytes of entry 1.
				this.pixelData = new byte[length];
				for (int idx = 0; idx < frameCount; idx++) {
					size = (data[offset] & 0xFF) + ((data[offset + 1] & 0xFF) << 8);
					offset += 2;

					if (pixelOffsets[idx] != -1) {
						System.arraycopy(data, offset, this.pixelData, pixelOffsets[idx] & 0xFFFF, size);
					}
					offset += size;
				}
			}
			System.gc();
		} catch (Exception e) {
		}
	}
	/**
	 * Builds Images for image entries startFrame to endFrame (-1 meaning the last) under one
	 * palette and stores them in imageCache[paletteIndex]. With sameAsPal >= 0 it shares the
	 * references of that palette's row instead, so that row must already be built for the range.
	 * Otherwise currentPalette is switched to paletteIndex, because decodePixels reads
	 * palettes[currentPalette], and restored after the loop. It must run while pixelData and
	 * palettes are still loaded, that is before clearCache.
	 */
	final void cacheImages(int paletteIndex, int startFrame, int endFrame, int sameAsPal) {
		if (frameCount == 0) {
			return;
		}

		if (endFrame == -1) {
			endFrame = frameCount - 1;
		}

		// The cache is sized from paletteCount on first use, so paletteIndex must stay below that
		// count.
		if (imageCache == null) {
			imageCache = new Image[paletteCount][];
		}

		if (imageCache[paletteIndex] == null) {
			imageCache[paletteIndex] = new Image[frameCount];
		}

		if (sameAsPal >= 0) {
			for (int i = startFrame; i <= endFrame; i++) {
				imageCache[paletteIndex][i] = imageCache[sameAsPal][i];
			}
		} else {
			int paletteTemp = currentPalette;
			currentPalette = paletteIndex;

			Image img = null;
			// This local shadows the field; the per-entry transparency test below leaves the field
			// unchanged.
			boolean hasAlpha = false;
			System.gc();
			for (int i = startFrame; i <= endFrame; i++) {
				if (frameWidth[i] != -1) {
					int w = frameWidth[i] & 0xFF;
					int h = frameHeight[i] & 0xFF;

					// Entries with a zero dimension get no image, and their slot stays null.
					if (w == 0 || h == 0) {
						continue;
					}

					int[] argb = decodePixels(i, 0);

					if (argb == null) {
						continue;
					}

					// Reset for each entry, so processAlpha is requested only when some pixel of
					// this entry has alpha below 0xFF; fully opaque entries produce opaque images.
					hasAlpha = false;
					int length = w * h;
					for (int j = 0; j < length; j++) {
						if ((argb[j] & 0xFF000000) != 0xFF000000) {
							hasAlpha = true;
							break;
						}
					}
					img = Image.createRGBImage(argb, w, h, hasAlpha);
					imageCache[paletteIndex][i] = img;
				}
			}
			System.gc();
			currentPalette = paletteTemp;
		}
		System.gc();
	}
	/**
	 * Drops the palettes and encoded pixels once images have been cached. Afterwards, drawing an
	 * entry without a cached Image returns early in decodePixels and draws nothing; startMission
	 * calls this straight after cacheImages for the player car.
	 */
	final void clearCache() { 
		palettes = null;
		pixelData = null;
		pixelOffsets = null;
		System.gc();
	}
	/**
	 * Number of steps in sequence i, read unsigned.
	 */
	final int getSeqLength(int i) {
		return seqFrameCounts[i] & 0xFF;
	}
	/**
	 * Signed x offset of a part: the record index is partStart[frame] + part, times four bytes.
	 * With partStart 3 and part 2 the record starts at byte 20, and x is byte 21.
	 */
	final int getPartX(int frame, int part) {
		int index = (partStart[frame] + part) << 2;
		return partData[index + 1];
	}
	/**
	 * Signed y offset, byte 2 of the same record.
	 */
	final int getPartY(int frame, int part) {
		int index = (partStart[frame] + part) << 2;
		return partData[index + 2];
	}
	/**
	 * Width of the image entry the part points to, found through byte 0 of its record.
	 */
	final int getPartWidth(int frame, int part) {
		int index = (partStart[frame] + part) << 2;
		index = partData[index] & 0xFF;
		return frameWidth[index] & 0xFF;
	}
	/**
	 * Height of the referenced image entry, looked up the same way as getPartWidth.
	 */
	final int getPartHeight(int frame, int part) {
		int index = (partStart[frame] + part) << 2;
		index = partData[index] & 0xFF;
		return frameHeight[index] & 0xFF;
	}
	/**
	 * Finds the composed frame used by one step of sequence seq and writes its screen box into
	 * outBounds through computeBounds, combining the step's flip bits with flags by XOR.
	 */
	private void transformSeqPart(int[] outBounds, int seq, int frame, int x, int y, int flags) {
		// frame becomes the record offset, seq the referenced frame
		frame = (seqStart[seq] + frame) * 5;
		seq = seqPartData[frame] & 0xFF;

		// The step's offsets are applied only when bit 0x20 is set. measureText passes flags 0, so
		// glyph boxes ignore these offsets and start at the frame's own part origin.
		if ((flags & 0x00000020) != 0) {
			x = ((flags & 0x00000001) != 0) ? (x + seqPartData[frame + 2]) : (x - seqPartData[frame + 2]);
			y = ((flags & 0x00000002) != 0) ? (y + seqPartData[frame + 3]) : (y - seqPartData[frame + 3]);
		}
		computeBounds(outBounds, seq, x, y, flags ^ (seqPartData[frame + 4] & 0x0F));
	}
	/**
	 * Writes into outBounds the box [left, top, right, bottom] enclosing every part of a composed
	 * frame, placed at x, y and mirrored by the flip bits. The first part seeds the box, so the
	 * frame must have at least one part. Example: parts (0,0)-(10,8) and (-4,2)-(6,12) give a box
	 * from x -4 to 10 and y 0 to 12; at x = 50 unflipped it spans 46 to 60, and with bit 0 set the
	 * left edge becomes 50 - 10 = 40, so it spans 40 to 54.
	 */
	final void computeBounds(int[] outBounds, int frame, int x, int y, int flags) {
		getPartBounds(outBounds, frame, 0);
		int count = partCounts[frame] & 0xFF;
		int totalX = outBounds[0]; 
		int totalY = outBounds[1];
		int totalWidth = outBounds[2] - outBounds[0]; 
		int totalHeight = outBounds[3] - outBounds[1];

		for (int i = 1; i < count; i++) {
			getPartBounds(outBounds, frame, i);

			// Growing to the left or upward keeps the far edge fixed by adding the shift to the
			// size.
			if (outBounds[0] < totalX) {
				totalWidth += totalX - outBounds[0];
				totalX = outBounds[0];
			}

			if (outBounds[1] < totalY) {
				totalHeight += totalY - outBounds[1];
				totalY = outBounds[1];
			}

			if (outBounds[2] > totalX + totalWidth) {
				totalWidth = outBounds[2] - totalX;
			}

			if (outBounds[3] > totalY + totalHeight) {
				totalHeight = outBounds[3] - totalY;
			}
		}
		// A set flip bit mirrors the box about x (or y): an edge at offset d from the origin lands
		// at x - d, so the new left edge is x minus the old right edge.
		x = ((flags & 0x00000001) != 0) ? (x - (totalX + totalWidth)) : (x + totalX);
		y = ((flags & 0x00000002) != 0) ? (y - (totalY + totalHeight)) : (y + totalY);

		outBounds[0] = x;
		outBounds[1] = y;
		outBounds[2] = outBounds[0] + totalWidth;
		outBounds[3] = outBounds[1] + totalHeight;
	}
	/**
	 * Rectangle of one part relative to the frame origin, before any flip.
	 */
	private void getPartBounds(int[] outBounds, int i, int part) {
		outBounds[0] = getPartX(i, part);
		outBounds[1] = getPartY(i, part);
		outBounds[2] = outBounds[0] + getPartWidth(i, part);
		outBounds[3] = outBounds[1] + getPartHeight(i, part);
	}
	/**
	 * Draws one step of a sequence: the step's composed frame at x, y shifted by the step offsets,
	 * which are subtracted instead of added on a flipped axis, with the step's flip bits XORed
	 * into flags.
	 */
	final void drawSeqFrame(Graphics g, int seq, int frame, int x, int y, int flags) {
		frame = (seqStart[seq] + frame) * 5;
		drawFrame(g, seqPartData[frame] & 0xFF, 
				((flags & 0x00000001) != 0) ? (x - seqPartData[frame + 2]) : (x + seqPartData[frame + 2]), 
				((flags & 0x00000002) != 0) ? (y - seqPartData[frame + 3]) : (y + seqPartData[frame + 3]), 
				flags ^ (seqPartData[frame + 4] & 0x0F));
	}
	/**
	 * Draws every part of composed frame i in record order, so later parts cover earlier ones.
	 */
	final void drawFrame(Graphics g, int i, int x, int y, int flags) {
		int count = partCounts[i] & 0xFF;

		for (int partIdx = 0; partIdx < count; partIdx++) {
			drawPart(g, i, partIdx, x, y, flags);
		}
	}
	/**
	 * Draws one part of a composed frame, mirrored about the origin on a flipped axis. With width
	 * 10 and x offset 3 the part covers x+3 to x+13 unflipped and x-13 to x-3 flipped. The part's
	 * own flip bits toggle the incoming ones.
	 */
	private void drawPart(Graphics g, int frame, int part, int x, int y, int flags) {
		int partIdx = (partStart[frame] + part) << 2;
		// part now holds the part's flags, frame the referenced sub-frame
		part = partData[partIdx + 3] & 0xFF;
		frame = partData[partIdx] & 0xFF;

		drawSubFrame(g, frame, 
				((flags & 0x00000001) != 0) ? (x - ((frameWidth[frame] & 0xFF) + partData[partIdx + 1])) : (x + partData[partIdx + 1]), 
				((flags & 0x00000002) != 0) ? (y - ((frameHeight[frame] & 0xFF) + partData[partIdx + 2])) : (y + partData[partIdx + 2]), 
				flags ^ (part & 0x0F));
	}
	/**
	 * Draws image entry subFrameIdx with its top-left corner at x, y. It prefers the Image cached
	 * for the current palette and otherwise decodes the pixels and flips them in software.
	 */
	private void drawSubFrame(Graphics g, int subFrameIdx, int x, int y, int flags) {

		int w = frameWidth[subFrameIdx] & 0xFF;
		int h = frameHeight[subFrameIdx] & 0xFF;

		// Width 255 is the unsigned form of the -1 marker for entries without a bitmap.
		if (w == 255) {
			return;
		}

		Image img = null;
		// A missing cache or a missing row for this palette leaves img null and takes the decode
		// path.
		if (imageCache == null || imageCache[currentPalette] == null) {
		} else {
			img = imageCache[currentPalette][subFrameIdx];
		}

		int[] rgb = null;

		if (img == null) {
			// Uncached entries are decoded and flipped again on every draw, using the sprite-wide
			// hasAlpha.
			if ((rgb = decodePixels(subFrameIdx, 0)) == null) {
				return;
			}
			drawPixels(g, rgb, x, y, w, h, flags, hasAlpha);
		} else {
			// Cached images are flipped by the drawing call through transformMap, so their pixels
			// are never altered.
			GameCanvas.drawImageRegion(g, img, 
					0, 0, w, h, transformMap[flags], 
					x, y, 0);
		}
	}
	/**
	 * Expands the encoded pixels of one image entry into ARGB values through
	 * palettes[currentPalette], writing w*h values into scratchPixels from index offset and
	 * returning that shared buffer. It returns null when the pixel data, the offsets or the
	 * palette is absent, as after clearCache. A pixelFormat other than the five handled leaves the
	 * buffer unchanged and still returns it.
	 */
	private int[] decodePixels(int subFrameIdx, int offset) {

		if (pixelData == null || pixelOffsets == null) {
			return null;
		}

		final int w = frameWidth[subFrameIdx] & 0xFF;
		final int h = frameHeight[subFrameIdx] & 0xFF;
		final byte[] pixels = pixelData;

		int[] outPixels = Sprite.scratchPixels;
		int[] palette = palettes[currentPalette];

		if (palette == null) {
			return null;
		}

		// ip walks the entry's encoded bytes, while i1 and i2 bound the output slots.
		int ip = pixelOffsets[subFrameIdx] & 0xFFFF; 
		int i1 = offset; 
		int i2 = offset + w * h; 

		int c;

FORMAT:	{
			// run-length encoded, 8-bit indices
			if (pixelFormat == 0x27F1) {
				// A byte above 127 starts a run of (byte - 128) copies of the colour indexed by
				// the next byte; a lower byte is a single palette index. Bytes 0x83 0x05 0x02 give
				// palette[5] three times and then palette[2].
				while (i1 < i2) { 
					if ((c = pixels[ip++] & 0xFF) > 127) { 
						int lastColor = palette[pixels[ip++] & 0xFF];
						for (c -= 128; c-- > 0; ) {
							outPixels[i1++] = lastColor;
						}
					} else {
						outPixels[i1++] = palette[c];
					}
				}
				break FORMAT;
			}

			// 4 bits per pixel
			if (pixelFormat == 0x1600) {
				// Each byte holds two pixels, high nibble first: 0x3A gives palette[3] then
				// palette[10]. Two slots are written per step, so an odd w*h writes one slot past
				// i2.
				while (i1 < i2) {
					outPixels[i1++] = palette[(pixels[ip] >> 4) & 0x0F]; 
					outPixels[i1++] = palette[pixels[ip] & 0x0F]; 
					ip++;
				}
				break FORMAT;
			}

			// 2 bits per pixel
			if (pixelFormat == 0x0400) {
				while (i1 < i2) {

					// Four pixels per byte, from the top bits down: 0xE4 gives indices 3, 2, 1, 0.
					// When w*h is not a multiple of four, up to three slots past i2 are written.
					outPixels[i1++] = palette[(pixels[ip] >> 6) & 0x03]; 
					outPixels[i1++] = palette[(pixels[ip] >> 4) & 0x03]; 
					outPixels[i1++] = palette[(pixels[ip] >> 2) & 0x03]; 
					outPixels[i1++] = palette[pixels[ip] & 0x03]; 
					ip++;
				}
				break FORMAT;
			}

			// 1 bit per pixel
			if (pixelFormat == 0x0200) {
				while (i1 < i2) {
					// Eight pixels per byte, most significant bit first; up to seven slots past i2
					// can be written.
					outPixels[i1++] = palette[(pixels[ip] >> 7) & 0x01];
					outPixels[i1++] = palette[(pixels[ip] >> 6) & 0x01];
					outPixels[i1++] = palette[(pixels[ip] >> 5) & 0x01];
					outPixels[i1++] = palette[(pixels[ip] >> 4) & 0x01];
					outPixels[i1++] = palette[(pixels[ip] >> 3) & 0x01];
					outPixels[i1++] = palette[(pixels[ip] >> 2) & 0x01]; 
					outPixels[i1++] = palette[(pixels[ip] >> 1) & 0x01]; 
					outPixels[i1++] = palette[pixels[ip] & 0x01]; 
					ip++;
				}
				break FORMAT;
			}

			// 8 bits per pixel
			if (pixelFormat == 0x5602) {
				while (i1 < i2) {
					// One byte per pixel, used directly as an unsigned palette index.
					outPixels[i1++] = palette[pixels[ip++] & 0xFF];
				}
				break FORMAT;
			}
		}
		return outPixels;
	}

	/**
	 * Applies the flip bits to a decoded w by h pixel array in place and hands it to
	 * GameCanvas.drawRgbRegion. The vertical flip runs before the horizontal one; both are mirror
	 * operations, so the order does not change the result.
	 */
	private static void drawPixels(Graphics g, int[] pixels, int x, int y, int w, int h, int flags, boolean hasAlpha) {
		int i;
		int temp;

		// The vertical flip swaps row i with row h-1-i, which starts at temp - (i+1)*w, and uses
		// the w slots just past w*h as a temporary row, so the buffer must hold w*h + w values.
		// With an odd h the middle row stays put.
		if ((flags & 0x00000002) != 0) {
			int idx = 0;

			i = 0;

			temp = w * h;
			int ch = h / 2;
			while (i < ch) {
				System.arraycopy(pixels, idx, pixels, temp, w); 
				System.arraycopy(pixels, temp - (i + 1) * w, pixels, idx, w); 
				System.arraycopy(pixels, temp, pixels, temp - (i + 1) * w, w); 
				i++;
				idx += w;
			}
		}
		// The horizontal flip reverses each row by swapping from both ends inward; the middle
		// pixel of an odd width stays put.
		if ((flags & 0x00000001) != 0) {
			int idx = 0;
			int idx2 = w - 1;

			int color;
			temp = w / 2;
			for (i = 0; i < h; i++) {
				for (int j = 0; j < temp; j++) {
					color = pixels[idx];
					pixels[idx] = pixels[idx2];
					pixels[idx2] = color;
					idx++;
					idx2--;
				}
				// After temp swaps, idx sits temp slots into the row, and adding w - temp reaches
				// the next row start. With w = 5, idx goes 0, 1, 2, then 2 + 3 = 5, and idx2
				// restarts at 5 + 4 = 9.
				idx += w - temp;
				idx2 = idx + w - 1;
			}
		}
		GameCanvas.drawRgbRegion(g, pixels, 
				0, w, 
				x, y, 
				w, h, 
				hasAlpha);
	}

	/**
	 * Lays out raw[begin, end) without drawing. It stores the pen position and glyph index of each
	 * visible character in charX, charY and charCode, and leaves the block size in maxLineWidth
	 * and totalLineHeight. Control bytes other than space, newline and \f are ignored. Example
	 * with textMetrics {1, 2, 8, 4} and glyph widths 5 and 6 for A and B and 5 for C in "AB\nC":
	 * the first line ends at 5+1+6+1 = 13, so the width becomes 13 - 1 = 12, and the height is (2
	 * + 8) + 8 = 18.
	 */
	final void measureText(byte[] raw, int begin, int end) {
		final int delta = textMetrics[3]; 
		maxLineWidth = 0; 
		totalLineHeight = 0;
		int x = 0;

		int[] bounds = new int[4];
		int ci = 0;

		for (int i = begin; i < end; i++) {
			int c = raw[i] & 0xFF;

			// Each visible character advances the pen by the width of its step's box in sequence 0
			// plus the inter-glyph gap.
			if (c > 32) { 
				c = charAdvance[c] & 0xFF;

				charX[ci] = x;
				charY[ci] = totalLineHeight;
				charCode[ci] = (byte) c;
				ci++;

				transformSeqPart(bounds, 0, c, 0, 0, 0);

				x += (bounds[2] - bounds[0]) + textMetrics[0];
			} else if (c == 32) { 
				x += delta;
			} else if (c == 10) { 
				if (x > maxLineWidth) {
					maxLineWidth = x;
				}

				x = 0;
				// A line break adds the extra line gap and one line height; the last line's height
				// is added after the loop.
				totalLineHeight += textMetrics[1] + textMetrics[2];
			} else if (c == 12) { 
				// palette switch: skip the following digit
				i++;
			}
		}

		if (x > maxLineWidth) {
			maxLineWidth = x;
		}

		// The gap counted after every glyph is subtracted once from the widest line; an empty
		// block keeps width 0.
		if (maxLineWidth > 0) {
			maxLineWidth -= textMetrics[0];
		}
		totalLineHeight += textMetrics[2];
	}
	/**
	 * Draws the bytes between clipStart and clipEnd, or the whole array, at x, y. It first
	 * measures them and shifts the origin by the anchor bits: 8 aligns the right edge, 1 centres
	 * horizontally, 32 aligns the bottom and 2 centres vertically, as in the MIDP Graphics anchor
	 * constants. The drawing loop must skip exactly the bytes measureText skipped, so charIndex
	 * stays in step with the stored glyph entries.
	 */
	final void drawText(Graphics g, byte[] raw, int x, int y, int anchor) {
		int i = ((clipStart >= 0) ? clipStart : 0);
		int i2 = ((clipEnd >= 0) ? clipEnd : raw.length);
		measureText(raw, i, i2);

		if ((anchor & 0x00000008) != 0) {
			x -= maxLineWidth;
		} else if ((anchor & 0x00000001) != 0) {
			x -= maxLineWidth >> 1;
		}

		if ((anchor & 0x00000020) != 0) {
			y -= totalLineHeight;
		} else if ((anchor & 0x00000002) != 0) {
			y -= totalLineHeight >> 1;
		}

		int c;

		int charIndex = 0;
		for (; i < i2; i++) {
			// A \f byte followed by a digit selects that palette for the glyphs that follow;
			// currentPalette is not restored when the call ends.
			if ((raw[i] & 0xFF) == 12) { 
				currentPalette = (raw[i + 1] - '0');
				i++;
			} else if ((raw[i] & 0xFF) > 32) { 
				c = charCode[charIndex] & 0xFF;
				drawSeqFrame(g, 0, c, x + charX[charIndex], y + charY[charIndex], 0);
				charIndex++;
			}
		}
	}
	/**
	 * Draws text split at newline bytes, with one drawText call per line and the vertical anchor
	 * applied to the block as a whole; lineEnds holds up to 100 lines. Example: three lines with
	 * textMetrics[1] = 2 and [2] = 8 give a height of 3*8 + 2*2 = 28, so vertical centring moves y
	 * up by 14 and the lines start at y, y+10 and y+20.
	 */
	final void drawMultiLineText(Graphics g, byte[] raw, int x, int y, int anchor) {
		int lineCount = 0;
		int length = raw.length;
		int[] lineEnds = new int[100];

		for (int i = 0; i < length; i++) {
			if (raw[i] == 10) { 
				lineEnds[lineCount++] = i;
			}
		}
		lineEnds[lineCount++] = length;

		// This matches the total measureText produces for n lines: n line heights and n-1 extra
		// gaps.
		int totalHeight = textMetrics[2] * lineCount + textMetrics[1] * (lineCount - 1);

		if ((anchor & 0x00000020) != 0) {
			y -= totalHeight;
		} else if ((anchor & 0x00000002) != 0) {
			y -= totalHeight >> 1;
		}

		// Keeps only the horizontal anchor bits (1, 4, 8) and adds 0x10, so each line is placed
		// from its top.
		anchor = (anchor & 0x0D) | 0x10;

		for (int i = 0; i < lineCount; i++) {
			clipStart = (i > 0) ? (lineEnds[i - 1] + 1) : 0;
			clipEnd = lineEnds[i];

			drawText(g, raw, x, y + i * (textMetrics[2] + textMetrics[1]), anchor);
		}
		// Reset so later drawText calls use their whole array again.
		clipStart = -1;
		clipEnd = -1;
	}

	/**
	 * Advances the sliding briefing panel (state 73) and intro panel (state 78) by one frame.
	 * gameSubState is the slide position: it grows by 13 per frame, or by 26 once it is 27 or
	 * more, up to 82, where the panel waits for a confirm key. It then shrinks the same way, and
	 * at 0 or below the panel closes into state 85. Opening from 0 it runs 0, 13, 26, 39, 65, 82.
	 * Any other state only sets updatesEnabled.
	 */
	static void updateTransition()
		throws Exception
	{
		if(!GameCanvas.updatesEnabled) return;
		switch(GameCanvas.state) {

		case 73: 
			GameCanvas.hudEnabled = false;
			// The scene behind is re-rendered only when gameSubState is 0 or forceRedraw is set,
			// and never while briefingDone is set.
			if(GameCanvas.gameSubState != 0 && !GameCanvas.forceRedraw || GameCanvas.briefingDone) {
				if(GameCanvas.gameSubState < 30)
					GameCanvas.graphics.setColor(GameCanvas.backgroundColor);
			} else {
				TrackRenderer.renderFrame();
				Track2.renderFrame();
			}

			// Repaints the 16-pixel strip at the bottom of the 128 by 160 screen.
			Painter.repaintArea(0, 144, 128, 16);
			// The text argument is the current briefing page's text id while pages remain, and -1
			// after that.
			Track2.drawDialog(GameCanvas.objectiveTitles[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]], GameCanvas.highlightPalette, GameCanvas.briefingPage < GameCanvas.briefingPageCounts[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]] ? GameCanvas.briefingTexts[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]][GameCanvas.briefingPage] : -1, GameCanvas.highlightPalette, true, GameCanvas.briefingDone, true);
			// A press on a page that is not the last sets briefingDone and advances briefingPage.
			// This check clears briefingDone at the top of the next frame, so the panel stays at
			// 82 and shows the next page.
			if(GameCanvas.gameSubState >= 82 && (GameCanvas.briefingPage < GameCanvas.briefingPageCounts[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]] - 1 || GameCanvas.briefingDone) && GameCanvas.briefingDone)
				GameCanvas.briefingDone = false;
			if(GameCanvas.gameSubState == 82) {
				Track2.drawSoftKey(26, false);
				// Keys 5, 11 and 18 confirm. On the last page both this decrement and the check
				// below run in the same frame, so the panel leaves 82 straight to 56.
				if(GameCanvas.keyStates[5] < 0 || GameCanvas.keyStates[11] < 0 || GameCanvas.keyStates[18] < 0) {
					GameCanvas.briefingDone = true;
					if(++GameCanvas.briefingPage >= GameCanvas.briefingPageCounts[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]])
						GameCanvas.gameSubState -= 13;
				}
				if(GameCanvas.briefingDone && GameCanvas.briefingPage >= GameCanvas.briefingPageCounts[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]])
					GameCanvas.gameSubState -= 13;
				break;
			}
			if(!GameCanvas.briefingDone) {
				if(GameCanvas.gameSubState >= 27)
					GameCanvas.gameSubState += 13;
				if((GameCanvas.gameSubState += 13) > 82)
					GameCanvas.gameSubState = 82;
			} else
			if(GameCanvas.gameSubState <= 0) {
				GameCanvas.briefingDone = false;
				GameCanvas.briefingPage = 0;
				GameCanvas.hudEnabled = true;
				GameCanvas.briefingEndTime = GameCanvas.currentTime;
				GameCanvas.setState(85);
				GameCanvas.player.throttle = 0;
				GameCanvas.forceRedraw = true;
			} else {
				if(GameCanvas.gameSubState >= 27)
					GameCanvas.gameSubState -= 13;
				GameCanvas.gameSubState -= 13;
			}
			break;

		case 78: 
			GameCanvas.hudEnabled = false;
			if(GameCanvas.gameSubState != 0 && !GameCanvas.forceRedraw || GameCanvas.briefingDone) {
				if(GameCanvas.gameSubState < 30)
					GameCanvas.graphics.setColor(GameCanvas.backgroundColor);
			} else {
				TrackRenderer.renderFrame();
				Track2.renderFrame();
			}

			Painter.repaintArea(0, 144, 128, 16);
			Track2.drawDialog(9, 1, 10, 1, false, false, false);
			if(GameCanvas.gameSubState == 82) {
				// The prompt is shown during the first half of each 512-unit period of
				// currentTime, which makes it blink.
				if((GameCanvas.currentTime & 511L) <= 255L)
					GameCanvas.drawTextId(87, 0, 64, 145, 17);
				if(GameCanvas.keysEnabled && (GameCanvas.keyStates[5] < 0 || GameCanvas.keyStates[11] < 0 || GameCanvas.keyStates[18] < 0)) {
					GameCanvas.showPrompt = false;
					// The first confirming frame only counts; the second one sets introDone.
					if(GameCanvas.keyPressCount++ > 0) {
						GameCanvas.keyPressCount = 0;
						GameCanvas.introDone = true;
					}
				}
				if(GameCanvas.introDone)
					GameCanvas.gameSubState -= 13;
				break;
			}
			if(!GameCanvas.introDone) {
				if(GameCanvas.gameSubState >= 27)
					GameCanvas.gameSubState += 13;
				if((GameCanvas.gameSubState += 13) > 82)
					GameCanvas.gameSubState = 82;
			} else
			if(GameCanvas.gameSubState <= 0) {
				GameCanvas.introDone = false;
				GameCanvas.hudEnabled = true;
				GameCanvas.setState(85);
				GameCanvas.forceRedraw = true;
			} else {
				if(GameCanvas.gameSubState >= 27)
					GameCanvas.gameSubState -= 13;
				GameCanvas.gameSubState -= 13;
			}
			break;

		default:
			GameCanvas.updatesEnabled = true;
			break;
		}
	}
	/**
	 * Runs one frame of the objective panel (state 53), live gameplay (state 85) or one of the
	 * shop and cheat menus (states 81 to 84); other states are ignored.
	 */
	static void updateGame()
		throws Exception
	{
		if(!GameCanvas.updatesEnabled) return;
		switch(GameCanvas.state) {

		case 53: 
			GameCanvas.hudEnabled = false;
			if(GameCanvas.gameSubState < 82) GameCanvas.gameSubState = 82;

			TrackRenderer.renderFrame();
			Track2.renderFrame();
			// In free roam the panel title comes from a fixed text id per freeRoamType; other
			// types leave it at -1.
			short objId = -1;
			if(!GameCanvas.freeRoam)
				objId = GameCanvas.objectiveTitles[GameCanvas.missionId];
			else
				switch(GameCanvas.freeRoamType) {

				case 2: 
					objId = 255;
					break;

				case 3: 
					objId = 256;
					break;

				case 5: 
					objId = 257;
					break;

				case 11: 
					objId = 254;
					break;
				}
			// Text id of the objective type description: 166 plus the type, one less for type 11,
			// so type 3 gives 169 and type 11 gives 176.
			int position = 166;
			if(GameCanvas.objectiveType == 11)
				position += GameCanvas.objectiveType - 1;
			else
				position += GameCanvas.objectiveType;
			Track2.drawDialog(objId, GameCanvas.freeRoam ? 1 : GameCanvas.highlightPalette, position, 1, false, false, false);
			// Key 19 moves to state 54 and key 18 to state 52; both turn the HUD back on.
			if(GameCanvas.keyStates[19] < 0) {
				GameCanvas.hudEnabled = true;
				GameCanvas.setState(54);
			} else
			if(GameCanvas.keyStates[18] < 0) {
				GameCanvas.hudEnabled = true;
				GameCanvas.setState(52);
			}
			break;

		case 85: 
			long tickValue = GameCanvas.frameDelta;
			GameCanvas.totalTime += tickValue;
			// With cheats enabled, key 16 opens the cheat station (state 84) and skips the rest of
			// the frame.
			if(GameCanvas.cheatsEnabled && GameCanvas.keyStates[16] < 0) {
				GameCanvas.repaintFlags[0] = true;
				GameCanvas.setState(84);
				GameCanvas.clearInput();
				return;
			}
			// Music restarts when sound is on and either no player exists, or the player is in a
			// state other than 5 with a track different from currentMusic.
			if(GameCanvas.soundEnabled && (DataReader.musicPlayer == null || DataReader.musicPlayer != null && DataReader.musicState != 5 && DataReader.musicTrack != GameCanvas.currentMusic)) {
				GameCanvas.stopMusic();
				GameCanvas.playMusic();
			}
			boolean flag = false;
			// While slow motion lasts, the frame's deltaTime is cut to a third, which slows every
			// update below. When the timer runs out, a full repaint is requested.
			if(GameCanvas.slowMotionTime > 0) {
				GameCanvas.slowMotionTime -= GameCanvas.deltaTime;
				if(GameCanvas.slowMotionTime <= 0) {
					GameCanvas.slowMotionTime = 0;
					GameCanvas.fullRepaint = true;
				} else {
					flag = true;
					GameCanvas.deltaTime /= 3;
				}
				GameCanvas.slowMotion = flag;
			}
			if(GameCanvas.fadeTimer > 0) {
				GameCanvas.fadeTimer -= 0 * GameCanvas.deltaTime >> 12;
				if(GameCanvas.fadeTimer < 0)
					GameCanvas.fadeTimer = 0;
			}
			// The world is updated before rendering, so the drawn frame shows this tick's
			// positions.
			DataReader.updateSound(GameCanvas.deltaTime);
			Track2.update(GameCanvas.deltaTime);
			GameCanvas.updateWorld();
			// During slow motion or a camera delay, the camera values ease toward cameraGoal
			// instead of jumping.
			if(GameCanvas.slowMotion || Car.cameraDelay > 0) {
				GameCanvas.cameraTarget = GameCanvas.cameraGoal;
				if(GameCanvas.slowMotion) {
					int i;
					// cameraSmoothed rises by deltaTime/slowMotionTime of the remaining gap.
					// slowMotion is only set true above while slowMotionTime stays positive, so
					// the divisor is positive.
					if((i = GameCanvas.cameraTarget - GameCanvas.cameraSmoothed) > 0)
						GameCanvas.cameraSmoothed += GameCanvas.deltaTime * i / GameCanvas.slowMotionTime;
					if(GameCanvas.cameraSmoothed > GameCanvas.cameraTarget)
						GameCanvas.cameraSmoothed = GameCanvas.cameraTarget;
				} else {
					GameCanvas.cameraSmoothed = GameCanvas.cameraTarget;
				}
				if(Car.cameraDelay <= 0) {
					GameCanvas.cameraLagged = GameCanvas.cameraTarget;
				} else {
					int j;
					// Eases down in 12-bit fixed point: a gap of 100, cameraDelay 400 and
					// deltaTime 40 give (100<<12)/400 = 1024, times 40 is 40960, which shifts back
					// to 10.
					if((j = GameCanvas.cameraLagged - GameCanvas.cameraTarget) > 0) {
						int k = ((j << 12) / Car.cameraDelay) * GameCanvas.deltaTime >> 12;
						GameCanvas.cameraLagged -= k;
					}
					if(GameCanvas.cameraLagged < GameCanvas.cameraTarget)
						GameCanvas.cameraLagged = GameCanvas.cameraTarget;
				}
			} else {
				// Without easing, cameraTarget jumps to the goal, and cameraSmoothed follows on
				// the next frame, once target and goal match.
				if(GameCanvas.cameraTarget != GameCanvas.cameraGoal)
					GameCanvas.cameraTarget = GameCanvas.cameraGoal;
				else
					GameCanvas.cameraSmoothed = GameCanvas.cameraTarget;
				GameCanvas.cameraLagged = GameCanvas.cameraTarget;
			}
			TrackRenderer.renderFrame();
			Track2.renderFrame();
			if(GameCanvas.flashTimer > 0) {
				GameCanvas.flashTimer -= GameCanvas.deltaTime;
				if(GameCanvas.flashTimer < 0)
					GameCanvas.flashTimer = 0;
			}
			GameCanvas.fullRepaint = false;
			// Drawn after the scene render, so the message bar overlays it.
			updateCountdown(GameCanvas.deltaTime);
			break;

		case 81: 
		case 82: 
		case 83: 
		case 84: 
			// On first entry a full repaint is requested once, and the sub-state moves to 1 so the
			// request is not repeated.
			if(GameCanvas.gameSubState == 0) {
				GameCanvas.fullRepaint = true;
				GameCanvas.gameSubState = 1;
			}
			handleMenu(GameCanvas.state);
			break;
		}
	}
	static void tick()
		throws Exception
	{
		DataReader.processEvents();
	}
	/**
	 * Reads a lastX by lastY block of img at firstX, firstY into rawData at stride lastX, then
	 * spreads it in place to stride rowLength from index firstRow. Pixel (x, y) ends at firstRow +
	 * y*rowLength + x, and the slots it leaves are zeroed. Rows move from last to first and right
	 * to left, so with rowLength at least lastX no pixel is overwritten before it moves. Example:
	 * lastX 2, lastY 2, rowLength 4 and firstRow 0 move row 1 from slots 2-3 to slots 4-5.
	 */
	static void shiftImageRows(Image img, int[] rawData, int firstRow, int rowLength, int firstX, int firstY, int lastX, int lastY) {
		img.getRGB(rawData, 0, lastX, firstX, firstY, lastX, lastY);

		int length;

		int i = (length = rowLength - lastX) * lastY + firstRow;
		// A zero shift means the layout already matches.
		if (i == 0) {
			return;
		}
		for (int y = lastY - 1; y >= 0; y--) {
			i -= length;
			int rowOffset = y * lastX;
			for (int x = lastX - 1; x >= 0; x--) {
				int pixel = rawData[rowOffset + x];
				rawData[rowOffset + x] = 0;
				rawData[rowOffset + i + x] = pixel;
			}
		}
	}
	/**
	 * Draws the mission-complete screen, with lines appearing as screenTimer passes 1500 (rating
	 * icon and text), 2000 (mission cash), 2500 (total cash) and 3000 (blinking prompt).
	 * missionCompleteY is a running y cursor moved in multiples of dx. Starting from 0 with dx =
	 * 10 it reaches 10, then 30, then 30 + 40 + 7 - 60 = 17, so the rating icon is drawn at 22.
	 */
	static void showMissionComplete(int missionCompleteY, int dx) {
		try {
			TrackRenderer.renderFrame();
		} catch (Exception e) {
		}

		GameCanvas.setClipRect(0, 0, 128, 160);
		GameCanvas.graphics.setColor(GameCanvas.headerColor);
		GameCanvas.graphics.fillRect(0, 0, 128, 36);

		missionCompleteY += dx;

		GameCanvas.graphics.setColor(0);
		GameCanvas.graphics.fillRect(0, 0, 128, 160);
		GameCanvas.fillGradient(GameCanvas.graphics, 0, 0, 128, 11, 16750689, 16772961, true);
		GameCanvas.graphics.setColor(2105376); 
		GameCanvas.graphics.fillRect(0, 11, 128, 4);
		GameCanvas.graphics.setColor(16560708);
		GameCanvas.graphics.drawLine(0, 0, 128, 0);
		GameCanvas.graphics.drawLine(0, 11, 128, 11);
		GameCanvas.graphics.drawLine(0, 160, 128, 160);
		DataReader.setFontPalette(GameCanvas.highlightPalette);
		GameCanvas.drawTextId(GameCanvas.objectiveTitles[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective - 1]], 0, 2, 7, 6);

		DataReader.setFontPalette(1);

		missionCompleteY += 2 * dx;

		System.out.println("mission - completed 2");
		Track2.drawMissionBanner();

		missionCompleteY += 4 * dx + (dx * 3) / 4 - 60;
		try {
			if(GameCanvas.screenTimer > 1500) {

				// Rating index: 0 without a penalty, 1 for a penalty of 1 or 2, and 2 from 3 up;
				// icon 73 - i and text 191 - i are chosen from it.
				int i = (GameCanvas.ratingPenalty == 0 ? 0 : ((GameCanvas.ratingPenalty < 3) ? 1 : 2));
				Car.iconSprite.drawFrame(GameCanvas.graphics, 73 - i, 64, missionCompleteY + 5, 0);

				missionCompleteY += 2 * dx + (dx * 1) / 4;
				GameCanvas.drawTextBytes(DataReader.getText(191 - i), 0, 64, missionCompleteY, 17);
				missionCompleteY += 2 * dx;
			}

			if(GameCanvas.screenTimer > 2000) {

				// \f0 and \f1 are the byte-12 palette escapes that drawText interprets, switching
				// between font palettes 0 and 1 within one string.
				GameCanvas.drawTextBytes(GameCanvas.concatBytes("\f0".getBytes(), DataReader.getText(192)), 0, 5, missionCompleteY, 20);
				GameCanvas.drawString((new StringBuffer()).append("\f1$").append(GameCanvas.formatMoney((int)GameCanvas.missionCash)).toString(), 1, 123, missionCompleteY, 24);
				missionCompleteY += dx;
			}

			if(GameCanvas.screenTimer > 2500) {
				GameCanvas.drawTextBytes(GameCanvas.concatBytes("\f0".getBytes(), DataReader.getText(193)), 0, 5, missionCompleteY, 20);
				GameCanvas.drawString((new StringBuffer()).append("\f1$").append(GameCanvas.formatMoney(GameCanvas.cash)).append("\f0").toString(), 1, 123, missionCompleteY, 24);
			}
		} catch (Exception e) {
		}

		// The prompt (text 87) blinks only after 3000, and only once loadingStep is past 2.
		if(GameCanvas.screenTimer > 3000 && (GameCanvas.currentTime & 511L) <= 255L && GameCanvas.loadingStep > 2)
			GameCanvas.drawTextId(87, 0, 64, 160 - 2 * dx, 17);
	}

	/**
	 * Draws the objective-complete result and, after screenTimer passes 500, a time line. For
	 * checkpoint objectives (type 5) the time shown is what remained: limit*1000 minus timer, plus
	 * the bonus for every checkpoint after the first. With limit 60, timer 45000, four checkpoints
	 * and bonus 10 that is 15000 + 30000 = 45000, shown as 45 seconds. Other types show timer /
	 * 1000.
	 */
	static void showObjectiveComplete(int objId) {

		String time;
		if(GameCanvas.objectiveType == 5) {
			int diff = GameCanvas.timeLimits[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]] * 1000 - (int)GameCanvas.timer;
			for (int i = 0; i < GameCanvas.checkpointX[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]].length - 1; i++)
				diff += GameCanvas.checkpointBonusTime[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]] * 1000;
			time = GameCanvas.formatTime(diff / 1000);
		} else {
			time = GameCanvas.formatTime((int)GameCanvas.timer / 1000);
		}

		GameCanvas.drawResultBackground(GameCanvas.graphics, true);

		System.out.println("obj - completed 4");

		Track2.drawObjectiveBanner();

		if(GameCanvas.screenTimer > 500) {
			GameCanvas.drawTextId(97, 1, 5, 125, 20);
			GameCanvas.drawString(time, 1, 123, 125, 24);
		}
	}
	/**
	 * Draws the mission summary header and a row of objective icons, then the rating after
	 * screenTimer 2780 and the blinking prompt after 3280.
	 */
	static void showMissionResult(int missionCompleteY, int dx) {
		try {
			TrackRenderer.renderFrame();
		} catch (Exception e) {
		}

		GameCanvas.setClipRect(0, 0, 128, 160);
		GameCanvas.graphics.setColor(GameCanvas.headerColor);
		GameCanvas.graphics.fillRect(0, 0, 128, 36);

		missionCompleteY += dx;

		GameCanvas.graphics.setColor(0);
		GameCanvas.graphics.fillRect(0, 0, 128, 160);
		GameCanvas.fillGradient(GameCanvas.graphics, 0, 0, 128, 11, 16750689, 16772961, true);
		GameCanvas.graphics.setColor(2105376); 
		GameCanvas.graphics.fillRect(0, 11, 128, 4);
		GameCanvas.graphics.setColor(16560708);
		GameCanvas.graphics.drawLine(0, 0, 128, 0);
		GameCanvas.graphics.drawLine(0, 11, 128, 11);
		GameCanvas.graphics.drawLine(0, 160, 128, 160);
		DataReader.setFontPalette(GameCanvas.highlightPalette);
		GameCanvas.drawTextId(GameCanvas.objectiveTitles[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective - 1]], 0, 2, 7, 6);

		DataReader.setFontPalette(1);
		int x, iconId;

		for (int i = 0; i < GameCanvas.objectiveCounts[GameCanvas.currentMission]; i++) {

			// Centres the icon row on x 64 in 10-pixel steps; with four objectives the icons sit
			// at 44, 54, 64 and 74.
			x = 64 + (GameCanvas.objectiveCounts[GameCanvas.currentMission] * 10) / 2 - (GameCanvas.objectiveCounts[GameCanvas.currentMission] - i) * 10;

			// Completed objectives use icon 59 + i and later ones 55 + i; the current one
			// alternates between the two once its reveal time has come.
			if(i < GameCanvas.currentObjective) {
				iconId = 59;
			} else if(i == GameCanvas.currentObjective && (((!GameCanvas.freeRoam && GameCanvas.gameMode == 0 && GameCanvas.currentMission == 0 && GameCanvas.currentObjective < 2 && GameCanvas.screenTimer >= 1500) || ((GameCanvas.freeRoam || GameCanvas.gameMode != 0 || GameCanvas.currentMission != 0 || GameCanvas.currentObjective >= 2) && GameCanvas.screenTimer >= 3500)))) {

				// blinkState toggles every frame until 8000 or 16000 respectively, then stays set,
				// so the icon rests on its completed look.
				if(((!GameCanvas.freeRoam && GameCanvas.gameMode == 0 && GameCanvas.currentMission == 0 && GameCanvas.currentObjective < 2 && GameCanvas.screenTimer >= 1500 && GameCanvas.screenTimer < 8000) || ((GameCanvas.freeRoam || GameCanvas.gameMode != 0 || GameCanvas.currentMission != 0 || GameCanvas.currentObjective >= 2) && GameCanvas.screenTimer >= 3500 && GameCanvas.screenTimer < 16000))) {
					GameCanvas.blinkState = !GameCanvas.blinkState;
				} else {
					GameCanvas.blinkState = true;
				}

				iconId = GameCanvas.blinkState ? 59 : 55;
			} else {
				iconId = 55;
			}
			Track2.drawIcon(iconId + i, x, 21); 
		}

		missionCompleteY += 2 * dx;

		System.out.println("mission - completed 3");
		missionCompleteY -= 30;
		GameCanvas.drawTextWithIcon(250, 0, 64, 36, 17, GameCanvas.graphics, Car.iconSprite, 77, 41);
		missionCompleteY += 4 * dx + (dx * 3) / 4;

		if(GameCanvas.screenTimer > 2780) {

			// Same rating index as in showMissionComplete; the icon sits 17 pixels higher here.
			int i = (GameCanvas.ratingPenalty == 0 ? 0 : ((GameCanvas.ratingPenalty < 3) ? 1 : 2));
			Car.iconSprite.drawFrame(GameCanvas.graphics, 73 - i, 64, missionCompleteY + 5 - 17, 0);
			missionCompleteY += 2 * dx + (dx * 1) / 4;
			GameCanvas.drawTextId(191 - i, 0, 64, missionCompleteY, 17);
		}

		if(GameCanvas.screenTimer > 3280 && (GameCanvas.currentTime & 511L) <= 255L && GameCanvas.loadingStep > 2)
			GameCanvas.drawTextId(87, 0, 64, 160 - 2 * dx - 15, 17);
	}

	/**
	 * Draws the objective result panel: an animated underline, earnings and costs revealed one row
	 * per 500 units of screenTimer from 1000 to 4500, a separator, and the total after 6000. i is
	 * the running y cursor, starting 10 below top, and dx is the row height; the black panel is 16
	 * rows tall.
	 */
	static void showObjectiveResult(int i, int dx) {
		GameCanvas.graphics.setColor(GameCanvas.headerColor);
		GameCanvas.graphics.fillRect(0, 0, 128, 36);

		int dy = 16 * dx;

		GameCanvas.graphics.setColor(0);
		GameCanvas.graphics.fillRect(0, 0, 128, dy);
		GameCanvas.fillGradient(GameCanvas.graphics, 0, 0, 128, 11, 16750689, 16772961, true);
		GameCanvas.graphics.setColor(2105376); 
		GameCanvas.graphics.fillRect(0, 11, 128, 4); 
		GameCanvas.graphics.setColor(16560708);
		GameCanvas.graphics.drawLine(0, 0, 128, 0);
		GameCanvas.graphics.drawLine(0, 11, 128, 11);
		GameCanvas.graphics.drawLine(0, 0 + dy, 128, 0 + dy);
		DataReader.setFontPalette(GameCanvas.highlightPalette);
		GameCanvas.drawTextId(GameCanvas.objectiveTitles[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective - 1]], 0, 2, 7, 6);

		DataReader.setFontPalette(1);
		int top = i;
		i += 5 + 5;

		// screenTimer / 20 is the bar's x position, so the 80-pixel bar slides right for the first
		// 480 units. The next frame draws it once at its final x of 24 and clears lineAnimActive,
		// and later frames draw the banner instead.
		if(GameCanvas.screenTimer / 20 < 24) {
			GameCanvas.graphics.setColor(16777215);
			GameCanvas.graphics.fillRect(GameCanvas.screenTimer / 20, i + 2, 80, 3);
			GameCanvas.lineAnimActive = true;
		} else if(GameCanvas.lineAnimActive) {
			GameCanvas.graphics.setColor(16777215);
			GameCanvas.graphics.fillRect(24, i + 1, 80, 5);
			GameCanvas.lineAnimActive = false;
		} else {
			System.out.println("obj - completed 2");
			Track2.drawObjectiveBanner();
		}

		i += 2 * dx;

		try {
			if(GameCanvas.screenTimer > 1000) {
				GameCanvas.drawTextBytes(GameCanvas.concatBytes("\f0".getBytes(), DataReader.getText(182)), 1, 5, i, 20);
				GameCanvas.drawString((new StringBuffer()).append("\f1$").append(GameCanvas.formatMoney(GameCanvas.earnedBase)).toString(), 1, 123, i, 24);
				i += dx;
			}
			if(GameCanvas.screenTimer > 1500) {
				GameCanvas.drawTextBytes(GameCanvas.concatBytes("\f0".getBytes(), DataReader.getText(183)), 1, 5, i, 20);
				GameCanvas.drawString((new StringBuffer()).append("\f1$").append(GameCanvas.formatMoney(GameCanvas.earnedBonus)).toString(), 1, 123, i, 24);
				i += dx;
			}
			if(GameCanvas.screenTimer > 2000) {
				// distance in metres, or converted to feet
				GameCanvas.drawTextBytes(GameCanvas.concatBytes(GameCanvas.concatBytes("\f0".getBytes(), DataReader.getText(184)), GameCanvas.concatBytes((new StringBuffer()).append(" \f1").append(GameCanvas.metricUnits ? GameCanvas.earnedDistance : GameCanvas.earnedDistance * 3937 / 1200).append(" ").toString().getBytes(), DataReader.getText(GameCanvas.metricUnits ? 31 : 33))), 1, 5, i, 20);
				GameCanvas.drawString((new StringBuffer()).append("$").append(GameCanvas.formatMoney(GameCanvas.earnedDistance)).toString(), 1, 123, i, 24);
				i += dx;
			}
			// Without a time limit this row is left out, and screenTimer is pushed ahead by 500 on
			// each such call, so the rows after it appear sooner.
			if(GameCanvas.screenTimer > 2500)
				if(GameCanvas.timeLimits[GameCanvas.missionId - 1] > 0) {
					GameCanvas.drawTextBytes(GameCanvas.concatBytes(GameCanvas.concatBytes("\f0".getBytes(), DataReader.getText(185)), " \f1".getBytes()), 1, 5, i, 20);
					GameCanvas.drawString((new StringBuffer()).append("$").append(GameCanvas.formatMoney(GameCanvas.earnedTime)).toString(), 1, 123, i, 24);
					i += dx;
				} else {
					GameCanvas.screenTimer += 500;
				}
			if(GameCanvas.screenTimer > 3000) {
				GameCanvas.drawTextBytes(GameCanvas.concatBytes(GameCanvas.concatBytes("\f0".getBytes(), DataReader.getText(186)), " \f1".getBytes()), 1, 5, i, 20);
				GameCanvas.drawString((new StringBuffer()).append("$").append(GameCanvas.formatMoney(GameCanvas.earnedStunt)).toString(), 1, 123, i, 24);
				i += 2 * dx;
			}
			if(GameCanvas.screenTimer > 3500) {
				// Costs show as negative amounts, or as $0 when nothing was charged.
				String s = GameCanvas.costDamage > 0 ? (new StringBuffer()).append("-$").append(GameCanvas.formatMoney(GameCanvas.costDamage)).toString() : "$0";
				GameCanvas.drawTextBytes(GameCanvas.concatBytes(GameCanvas.concatBytes("\f0".getBytes(), DataReader.getText(187)), " \f1".getBytes()), 1, 5, i, 20);
				GameCanvas.drawString(s, 1, 123, i, 24);
				i += dx;
			}
			if(GameCanvas.screenTimer > 4000) {
				String s = GameCanvas.costPolice > 0 ? (new StringBuffer()).append("-$").append(GameCanvas.formatMoney(GameCanvas.costPolice)).toString() : "$0";
				GameCanvas.drawTextBytes(GameCanvas.concatBytes(GameCanvas.concatBytes("\f0".getBytes(), DataReader.getText(188)), " \f1".getBytes()), 1, 5, i, 20);
				GameCanvas.drawString(s, 1, 123, i, 24);
				i += dx;
			}
			if(GameCanvas.screenTimer > 4500) {
				String s = GameCanvas.costRepair > 0 ? (new StringBuffer()).append("- $").append(GameCanvas.formatMoney(GameCanvas.costRepair)).toString() : "$0";
				GameCanvas.drawTextBytes(GameCanvas.concatBytes(GameCanvas.concatBytes("\f0".getBytes(), DataReader.getText(99)), " \f1".getBytes()), 1, 5, i, 20);
				GameCanvas.drawString(s, 1, 123, i, 24);
				i += dx;
			}
		} catch (Exception e) {
		}

		if(GameCanvas.screenTimer > 4500) {
			GameCanvas.graphics.setColor(16777215);
			GameCanvas.graphics.drawLine(68, i, 123, i);
			i += dx >> 1;
		}

		if(GameCanvas.screenTimer > 6000) {
			GameCanvas.drawTextId(96, 1, 5, i, 20);
			GameCanvas.drawString((new StringBuffer()).append("\f1$").append(GameCanvas.formatMoney((int)GameCanvas.totalEarned)).append("\f0").toString(), 1, 123, i, 24);
		}

		if((GameCanvas.currentTime & 511L) <= 255L && GameCanvas.loadingStep > 2)
			GameCanvas.drawTextId(87, 0, 64, top + 12 * dx + (dx >> 1) - 5 + 15, 17);

		int x, iconId;

		for (int j = 0; j < GameCanvas.objectiveCounts[GameCanvas.currentMission]; j++) {

			x = 64 + (GameCanvas.objectiveCounts[GameCanvas.currentMission] * 10) / 2 - (GameCanvas.objectiveCounts[GameCanvas.currentMission] - j) * 10;

			// Here the blinking icon belongs to the objective just finished, currentObjective - 1,
			// and it toggles until 8000.
			if(j < GameCanvas.currentObjective - 1)
				iconId = 59;
			else if(j == GameCanvas.currentObjective - 1) {
				if(GameCanvas.screenTimer < 8000) {
					GameCanvas.blinkState = !GameCanvas.blinkState;
				} else {
					GameCanvas.blinkState = true;
				}

				iconId = GameCanvas.blinkState ? 59 : 55;
			} else {
				iconId = 55;
			}
			Track2.drawIcon(iconId + j, x, 26); 
		}

		// drawText leaves currentPalette at the last escape's digit, so both fonts are put back on
		// palette 0.
		GameCanvas.fonts[1].currentPalette = 0;
		GameCanvas.fonts[0].currentPalette = 0;
	}
	/**
	 * Draws a shorter completion panel starting at y 43 and seven rows of dx tall, with the
	 * objective icons at y 61 and a blinking prompt 4*dx below i. The icon of the objective just
	 * finished blinks from screenTimer 1000 until 6000 and then stays completed.
	 */
	static void showCompletedHeader(int i, int dx) {
		i += dx;

		int dy = 7 * dx;

		GameCanvas.graphics.setColor(0); 
		GameCanvas.graphics.fillRect(0, 43, 128, dy);
		GameCanvas.fillGradient(GameCanvas.graphics, 0, 43, 128, 11, 16750689, 16772961, true);
		GameCanvas.graphics.setColor(2105376); 
		GameCanvas.graphics.fillRect(0, 54, 128, 4); 
		GameCanvas.graphics.setColor(16560708); 
		GameCanvas.graphics.drawLine(0, 43, 128, 43);
		GameCanvas.graphics.drawLine(0, 54, 128, 54);
		GameCanvas.graphics.drawLine(0, 43 + dy, 128, 43 + dy);
		DataReader.setFontPalette(GameCanvas.highlightPalette);
		GameCanvas.drawTextId(GameCanvas.objectiveTitles[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective - 1]], 0, 2, 45, 20);
		DataReader.setFontPalette(1);

		int x, iconId;

		for (int j = 0; j < GameCanvas.objectiveCounts[GameCanvas.currentMission]; j++) {

			x = 64 + (GameCanvas.objectiveCounts[GameCanvas.currentMission] * 10) / 2 - (GameCanvas.objectiveCounts[GameCanvas.currentMission] - j) * 10;

			if(j < GameCanvas.currentObjective - 1)
				iconId = 59;
			else
			if(j == GameCanvas.currentObjective - 1 && GameCanvas.screenTimer >= 1000) {

				if((GameCanvas.screenTimer >= 1000 && GameCanvas.screenTimer < 6000)) {
					GameCanvas.blinkState = !GameCanvas.blinkState;
				} else {
					GameCanvas.blinkState = true;
				}

				iconId = GameCanvas.blinkState ? 59 : 55;
			} else {
				iconId = 55;
			}
			Track2.drawIcon(iconId + j, x, 61); 
		}
		System.out.println("obj - completed 1");

		Track2.drawObjectiveBanner();

		i += 3 * dx;

		if((GameCanvas.currentTime & 511L) <= 255L && GameCanvas.loadingStep > 2)
			GameCanvas.drawTextId(87, 0, 64, i, 17);
	}
	/**
	 * Draws and updates one in-game menu chosen by state: 80 bribe, 81 ammo, 82 repair and nitro,
	 * 83 felony clearing, 84 cheat station. A purchase is paid only when affordable, while the
	 * bribe is capped at cash instead; leave entries return to gameplay state 85. After a purchase
	 * in states 81 to 83 the menu stays open with fullRepaint set, so it is redrawn.
	 */
	static void handleMenu(int state) {
		int title = 0;

		GameCanvas.hudEnabled = false;
		// A pending full repaint clears the keys, renders the scene once and marks the menu for
		// drawMenu to redraw.
		if(GameCanvas.fullRepaint) {
			DataReader.clearKeys();
			try {
				TrackRenderer.renderFrame();
				Track2.renderFrame();
			} catch (Exception e) {
			}

			GameCanvas.repaintFlags[0] = true;
			GameCanvas.fullRepaint = false;
		}
		int price;
		switch(state) {

		case 80: 
			// The bribe is 8 per felony level, capped at current cash: felony 5 with 30 cash costs
			// 30.
			price = Math.min(GameCanvas.cash, (4 * GameCanvas.felonyLevel * 2));
			int labels[] = {
					35, -1
			};
			int bribe[] = { price };
			try {
				drawMenu(188, labels, bribe);
			} catch (Exception e) {
			}

			// Selecting the only priced entry pays, clears felony, resets the rival car,
			// deactivates both police units and cancels nitro before returning to gameplay.
			if(GameCanvas.updateMenu(0, bribe.length, 1, 8, 2, 14, true)) {
				GameCanvas.fullRepaint = true;
				if(GameCanvas.menuSelection[0] == 0) {
					GameCanvas.cash -= bribe[GameCanvas.menuSelection[0]];
					GameCanvas.costPolice += bribe[GameCanvas.menuSelection[0]];
					if(GameCanvas.cash < 0)
						GameCanvas.cash = 0;
					Track2.setFelony(0);
					Track.resetCar(GameCanvas.rivalCar, 0);
					GameCanvas.rivalCar.resetAi();
					GameCanvas.rivalCar.aiMode = 4;
					for (int i2 = 0; i2 < 2; i2++)
						GameCanvas.policeUnits[i2].active = false;

					GameCanvas.player.nitroActive = false;
					GameCanvas.player.nitroPressed = false;
					GameCanvas.player.nitroTime = 0;
					GameCanvas.menuSelection[0] = 0;
					GameCanvas.setState(85);
					GameCanvas.inShop = false;
					GameCanvas.hudEnabled = true;
				}
			}
			break;

		case 81: 
			// weaponStats row for the current weapon: [6] is the price, [4] the ammo bought and
			// [5] the ammo cap.
			price = GameCanvas.weaponStats[GameCanvas.player.weaponType][6];
			title = 64;
			drawMenu(title, new int[] { 65, 58 }, new int[] { price });
			if(GameCanvas.updateMenu(0, 2, 1, 8, 2, 14, true)) {
				GameCanvas.fullRepaint = true;
				if(GameCanvas.menuSelection[0] == 0) {
					if(price <= GameCanvas.cash && GameCanvas.ammo < GameCanvas.weaponStats[GameCanvas.player.weaponType][5]) {
						GameCanvas.cash -= price;
						GameCanvas.ammo += GameCanvas.weaponStats[GameCanvas.player.weaponType][4];
						// Purchases are clamped to the cap: ammo 18 plus 5 with a cap of 20 ends
						// at 20.
						if(GameCanvas.ammo > GameCanvas.weaponStats[GameCanvas.player.weaponType][5])
							GameCanvas.ammo = GameCanvas.weaponStats[GameCanvas.player.weaponType][5];
					}
				} else {
					GameCanvas.hudEnabled = true;
					GameCanvas.menuSelection[0] = 0;
					GameCanvas.setState(85);
				}
			}
			break;

		case 82: 
			int prices[];
			// -1 marks an item as unavailable, and drawMenu shows it as "-"; a price of 0, as in
			// free roam, is shown as text 249.
			if(GameCanvas.freeRoam) {
				prices = (new int[] { 0, 0 });
				if(GameCanvas.damageAmount <= 0)
					prices[0] = -1;
				if(GameCanvas.nitroCount >= 5)
					prices[1] = -1;
			} else {
				// Repair costs 4 per point of damage and one nitro costs 100; nitro is capped at
				// 5.
				prices = (new int[] { 4 * GameCanvas.damageAmount, 100 });
				if(GameCanvas.damageAmount <= 0)
					prices[0] = -1;
				if(GameCanvas.nitroCount >= 5)
					prices[1] = -1;
			}
			title = 59;
			drawMenu(title, new int[] { 60, 61, 58 }, prices);

			if(GameCanvas.updateMenu(0, 3, 1, 8, 2, 14, true)) {
				GameCanvas.fullRepaint = true;
				if(GameCanvas.menuSelection[0] == 0) {
					// Unavailable or unaffordable picks do nothing; a paid repair calls
					// restoreHealth with 200.
					if(prices[GameCanvas.menuSelection[0]] == -1 || prices[GameCanvas.menuSelection[0]] > GameCanvas.cash)
						break;
					GameCanvas.cash -= prices[GameCanvas.menuSelection[0]];
					Painter.restoreHealth(GameCanvas.player, 200);
					break;
				}
				if(GameCanvas.menuSelection[0] == 1) {
					if(prices[GameCanvas.menuSelection[0]] == -1 || prices[GameCanvas.menuSelection[0]] > GameCanvas.cash || GameCanvas.nitroCount >= 5)
						break;
					GameCanvas.cash -= prices[GameCanvas.menuSelection[0]];
					GameCanvas.nitroCount++;
					break;
				}
				GameCanvas.hudEnabled = true;
				GameCanvas.menuSelection[0] = 0;
				GameCanvas.setState(85);
			}
			break;

		case 83: 
			int costs[];
			if(GameCanvas.freeRoam)
				costs = (new int[] { -1 });
			else
				costs = (new int[] { 4 * GameCanvas.felonyLevel });
			// Clearing costs 4 per felony level, and it is unavailable in free roam or with no
			// felony.
			if(GameCanvas.felonyLevel <= 0)
				costs[0] = -1;
			title = 62;
			drawMenu(title, new int[] { 63, 58 }, costs);
			if(GameCanvas.updateMenu(0, 2, 1, 8, 2, 14, true)) {
				GameCanvas.fullRepaint = true;
				if(GameCanvas.menuSelection[0] == 0) {
					if(costs[0] == -1 || costs[GameCanvas.menuSelection[0]] > GameCanvas.cash)
						break;
					GameCanvas.cash -= costs[GameCanvas.menuSelection[0]];
					Track2.setFelony(0);
					// Paying also sets objectiveTime to the objective's duration times 1000 plus
					// 1.
					GameCanvas.objectiveTime = GameCanvas.objectiveDurations[GameCanvas.missionId] * 1000 + 1;
					break;
				}
				GameCanvas.hudEnabled = true;
				GameCanvas.menuSelection[0] = 0;
				GameCanvas.setState(85);
			}
			break;

		case 84: 
			GameCanvas.hudEnabled = true;
			// The cheat station has three views: level warp, car upgrades and the main list.
			if(GameCanvas.levelWarpMenu) {
				String s = "SELECT MISSION";
				String items[] = new String[GameCanvas.missionCount + 1];
				int i3;
				for (i3 = 0; i3 < GameCanvas.missionCount; i3++)
					items[i3] = (new StringBuffer()).append("").append(i3 + 1).toString();

				items[items.length - 1] = "BACK";
				GameCanvas.drawList(s, items, new int[items.length - 1]);
				if(GameCanvas.updateMenu(0, items.length, 1, 8, 2, 14, true)) {
					GameCanvas.fullRepaint = true;
					// Mission entries start that mission from objective 0 through state 61; the
					// last entry only returns to the main list.
					if(GameCanvas.menuSelection[0] < items.length - 1) {
						GameCanvas.currentObjective = 0;
						GameCanvas.currentMission = GameCanvas.menuSelection[0];
						GameCanvas.setState(61); 
						GameCanvas.menuSelection[0] = 0;
					} else {
						GameCanvas.levelWarpMenu = false;
					}
				}
			} else if(GameCanvas.upgradeMenu) {
				String caption = null;
				String s1 = (new StringBuffer()).append("CAR UPGRADES, ID:").append(GameCanvas.getCarId()).toString();
				String items[] = new String[8];
				int markers[] = new int[items.length - 1];
				for (int k = 0; k < 7; k++) {
					try {
						items[k] = DataReader.getString(202 + k);
					} catch (Exception e) {
					}
					// Marker 13 flags each upgrade whose bit in this car's carUpgrades mask is
					// clear.
					if((GameCanvas.carUpgrades[GameCanvas.getCarId()] & 1 << k) == 0)
						markers[k] = 13;
				}
				items[items.length - 1] = "APPLY";
				GameCanvas.drawList(s1, items, markers);
				if(GameCanvas.updateMenu(0, items.length, 1, 8, 2, 14, true)) {
					GameCanvas.fullRepaint = true;
					if(GameCanvas.menuSelection[0] < items.length - 1) {
						int bit = GameCanvas.menuSelection[0];
						// Selecting an upgrade toggles its bit and moves the cursor to the next
						// entry; APPLY reloads the selected car model and returns to gameplay.
						if((GameCanvas.carUpgrades[GameCanvas.getCarId()] & 1 << bit) != 0)
							GameCanvas.carUpgrades[GameCanvas.getCarId()] = (byte)(GameCanvas.carUpgrades[GameCanvas.getCarId()] & ~(1 << bit));
						else
							GameCanvas.carUpgrades[GameCanvas.getCarId()] = (byte)(GameCanvas.carUpgrades[GameCanvas.getCarId()] | (1 << bit));
						GameCanvas.menuSelection[0]++;
					} else {
						GameCanvas.upgradeMenu = false;
						GameCanvas.carIndex = GameCanvas.loadCarModel(GameCanvas.selectedCar, GameCanvas.player);
						GameCanvas.setState(85);
					}
				}
			} else {
				int markers[] = { 0, 0, 0, 0, 0, 0, 0 };
				GameCanvas.drawList("CHEAT STATION", new String[] { "MAX HEALTH+NITRO", "-50% HEALTH", "MIN FELONY", "SKIP OBJECTIVE", "SKIP MISSION", "LEVEL WARP", "CAR UPGRADES", "BACK" }, markers);
				if(GameCanvas.updateMenu(0, 8, 1, 8, 2, 14, true)) {
					GameCanvas.fullRepaint = true;
					// Entry indices follow the list order: 0 calls restoreHealth with 200 and sets
					// nitro to 5, 1 halves health, 2 clears felony, 3 and 4 set the skip flags, 5
					// and 6 open the sub-views, and 7 returns.
					if(GameCanvas.menuSelection[0] == 0) {
						Painter.restoreHealth(GameCanvas.player, 200);
						GameCanvas.nitroCount = 5;
					} else if(GameCanvas.menuSelection[0] == 1)
						Painter.setHealth(GameCanvas.player, Painter.getHealth(GameCanvas.player) / 2);
					else if(GameCanvas.menuSelection[0] == 2)
						Track2.setFelony(0);
					else if(GameCanvas.menuSelection[0] == 3) {
						GameCanvas.skipObjective = true;
						GameCanvas.setState(85);
					} else if(GameCanvas.menuSelection[0] == 4) {
						GameCanvas.skipObjective = true;
						GameCanvas.skipMission = true;
						GameCanvas.setState(85);
					} else if(GameCanvas.menuSelection[0] == 5) {
						GameCanvas.menuSelection[0] = 0;
						GameCanvas.levelWarpMenu = true;
					} else if(GameCanvas.menuSelection[0] == 6) {
						GameCanvas.menuSelection[0] = 0;
						GameCanvas.upgradeMenu = true;
					} else {
						GameCanvas.menuSelection[0] = 0;
						GameCanvas.setState(85);
					}
				}
			}
			// Key 16 closes the cheat station from any view.
			if(GameCanvas.keyStates[16] < 0) { 
				GameCanvas.menuSelection[0] = 0;
				GameCanvas.setState(85);
			}
			break;
		}
	}
	/**
	 * Draws a priced menu when repaintFlags[0] is set: title text i, the items ai in 17-pixel rows
	 * with the selected row highlighted, and a price column at x 112. The price column covers
	 * every item except the last, which is the leave option, so ai1 needs ai.length - 1 entries:
	 * -1 prints "-", 0 prints text 249, and anything else prints a dollar amount. Current cash
	 * goes under the list.
	 */
	private static void drawMenu(int i, int ai[], int ai1[]) {
		if(GameCanvas.repaintFlags[0]) {
			GameCanvas.setClipRect(0, 0, 128, 160);
			int top = Track2.drawMenuFrame(ai.length + 2, 4209735, -1, 28); 
			top += 8;
			GameCanvas.drawTextId(i, 0, 64, top, 3);
			top += 17;

			for (int j = 0; j < ai.length; j++) {
				if(j == GameCanvas.menuSelection[0])
					Track2.drawSelection((top) - 8, j, 16235587);

				GameCanvas.drawTextId(ai[j], 0, 16, top + j * 17, 6);
				if(j < ai.length - 1) {
					String s;
					if(ai1[j] == -1)
						s = "-";
					else {
						if(ai1[j] == 0) {
							GameCanvas.drawTextId(249, 0, 112, top + j * 17, 10);
							continue;
						}
						s = (new StringBuffer()).append("$").append(GameCanvas.formatMoney(ai1[j])).toString();
					}
					GameCanvas.drawString(s, 0, 112, top + j * 17, 10);
				}
			}
			GameCanvas.drawString((new StringBuffer()).append("$").append(GameCanvas.formatMoney(GameCanvas.cash)).toString(), 0, 64, top + ai.length * 17 - 2, 20);
			GameCanvas.repaintFlags[1] = false;
		}
	}

	/**
	 * Draws the bottom message bar and counts its time down by delta. The bar is redrawn while
	 * messageTime equals messageDuration or is one or two deltas below it, which covers the first
	 * three frames when delta does not change: with duration 3000 and delta 50, that is at 3000,
	 * 2950 and 2900.
	 */
	private static void updateCountdown(int delta) {
		if(GameCanvas.messageTime == GameCanvas.messageDuration || GameCanvas.messageTime == GameCanvas.messageDuration - delta || GameCanvas.messageTime == GameCanvas.messageDuration - 2 * delta) {
			GameCanvas.invalidateArea(0, 144, 128, 16);
			GameCanvas.graphics.setColor(GameCanvas.backgroundColor);
			Painter.repaintArea(0, 144, 128, 16);
			GameCanvas.graphics.setColor(16561482);
			GameCanvas.graphics.fillRect(0, 145, 128, 13);
			GameCanvas.graphics.setColor(16777215);
			GameCanvas.graphics.drawLine(0, 145, 128, 145);
			GameCanvas.graphics.drawLine(0, 158, 128, 158);
			DataReader.setFontPalette(GameCanvas.messageHighlight ? GameCanvas.highlightPalette : 1);

			// left-align messages too wide to center
			if(GameCanvas.textWidth(DataReader.getText(GameCanvas.messageId), 1, 0) > 126)
				GameCanvas.drawTextId(GameCanvas.messageId, 1, 2, 152, 6);
			else
				GameCanvas.drawTextId(GameCanvas.messageId, 1, 64, 152, 3);
			DataReader.setFontPalette(1);
		} else
		if(GameCanvas.messageTime < 0)
			GameCanvas.clearMessage();
		// Reaching exactly 0 is turned into -1 with a forced redraw, and the next call sees the
		// negative time and clears the message. Overshooting below 0 leads to the same clear on
		// the next call.
		if(GameCanvas.messageTime > 0) {
			GameCanvas.messageTime -= delta;
			if(GameCanvas.messageTime == 0) {
				GameCanvas.messageTime--;
				GameCanvas.forceRedraw = true;
			}
		}
	}
	/**
	 * Prepares a mission objective in four stages chosen by GameCanvas.loadingStep, one stage per
	 * call. Stage 0 resets player and message state and picks the target; 1 sets felony, health,
	 * objective progress and chase routes; 2 sets checkpoints, traffic and nitro; 3 resets
	 * earnings, reloads the car and weapon, starts the timer and places opponents. Stages read
	 * values written by earlier ones, so they must run in order from 0 to 3.
	 */
	static void startMission(int missionIndex, int objectiveIndex) {
		switch(GameCanvas.loadingStep) {

		case 0: 
			GameCanvas.player.crashed = false;
			GameCanvas.player.throttle = 0;
			GameCanvas.player.steering = 0;
			GameCanvas.forceRedraw = true;
			GameCanvas.messageQueued = false;
			GameCanvas.messageQueueSize = 0;
			GameCanvas.messageTime = 0;
			// These two flags read currentMission and currentObjective before the assignments just
			// below replace them. Police and traffic are off only for objectives 0 and 1 of
			// mission 0 in game mode 0 outside free roam.
			GameCanvas.policeEnabled = GameCanvas.freeRoam || GameCanvas.gameMode != 0 || GameCanvas.currentMission != 0 || GameCanvas.currentObjective >= 2;
			GameCanvas.bestTime = 0x7fffffffffffffffL;
			GameCanvas.trafficEnabled = GameCanvas.freeRoam || GameCanvas.gameMode != 0 || GameCanvas.currentMission != 0 || GameCanvas.currentObjective >= 2;
			GameCanvas.currentMission = missionIndex;
			GameCanvas.currentObjective = objectiveIndex;
			GameCanvas.missionId = GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective];
			if(!GameCanvas.freeRoam)
				GameCanvas.objectiveType = GameCanvas.objectiveTypes[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]];
			GameCanvas.objectiveCounter = 0;
			// Free-roam chases (type 3) show the target and start with no opponents; in free roam
			// both target coordinates are set to 255.
			if(GameCanvas.freeRoam) {
				if(GameCanvas.objectiveType == 3) {
					GameCanvas.targetVisible = true;
					GameCanvas.opponentCounts[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]] = 0;
				} else {
					GameCanvas.targetVisible = false;
				}
				GameCanvas.targetX = 255;
				GameCanvas.targetY = 255;
			} else {
				// Objective types 1 and 2 with opponents aim at the first opponent's start
				// position; the others aim at the objective point.
				if(GameCanvas.opponentCounts[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]] > 0 && (GameCanvas.objectiveType == 2 || GameCanvas.objectiveType == 1)) {
					GameCanvas.targetX = GameCanvas.opponentX[GameCanvas.opponentIds[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]][0]];
					GameCanvas.targetY = GameCanvas.opponentY[GameCanvas.opponentIds[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]][0]];
				} else {
					GameCanvas.targetX = GameCanvas.objectiveX[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]];
					GameCanvas.targetY = GameCanvas.objectiveY[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]];
				}
				GameCanvas.targetIndex = 0;
				GameCanvas.targetVisible = GameCanvas.objectiveShowsTarget[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]];
			}
			GameCanvas.hitCount = 0;
			GameCanvas.missionFailed = false;
			GameCanvas.inShop = false;
			GameCanvas.routeLength = -1;
			Car.frozen = false;
			break;

		case 1: 
			short value = GameCanvas.initialFelony[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]];
			// Free-roam chases start at felony 75; otherwise the stored value applies, and 255
			// gives 0.
			Track2.setFelony(GameCanvas.freeRoam && GameCanvas.objectiveType == 3 && GameCanvas.targetVisible ? 75 : value < 255 ? value : 0);
			// Health is stored as a percentage of 200, so 50 restores 100; 255 leaves health as it
			// is.
			if((value = GameCanvas.initialHealth[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]]) < 255) {
				Painter.restoreHealth(GameCanvas.player, value * 200 / 100);
			}
			// Types 4, 6 and 7 start from the full duration, type 1 at half of it, and the others
			// at 0.
			if(GameCanvas.objectiveType == 4 || GameCanvas.objectiveType == 6 || GameCanvas.objectiveType == 7)
				GameCanvas.objectiveProgress[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]] = GameCanvas.objectiveDurations[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]];
			else
			if(GameCanvas.objectiveType == 1) {
				GameCanvas.timerExpired = false;
				GameCanvas.objectiveProgress[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]] = (short)(GameCanvas.objectiveDurations[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]] / 2);
			} else {
				if(GameCanvas.objectiveType == 2)
					GameCanvas.timerExpired = false;
				GameCanvas.objectiveProgress[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]] = 0;
			}
			// Chase objectives place the rival on the player's road. In story mode it gets the
			// reversed findPath route with code 5 appended, so a 3-node path becomes 4 entries.
			if(GameCanvas.objectiveType == 3) {
				Input.setEnabled(false);
				Track.placeOnRoad(GameCanvas.rivalCar, GameCanvas.player.tileX, GameCanvas.player.tileY, GameCanvas.player.direction);
				if(!GameCanvas.freeRoam) {
					// route away from the player, ending with a stop marker
					short path[] = GameCanvas.reversePath(Track.findPath(GameCanvas.rivalCar, GameCanvas.player.tileX, GameCanvas.player.tileY, (GameCanvas.player.direction + 2) % 4));
					GameCanvas.rivalCar.path = new short[path.length + 1];
					System.arraycopy(path, 0, GameCanvas.rivalCar.path, 0, path.length);
					GameCanvas.rivalCar.path[path.length] = 5;
					GameCanvas.rivalCar.pathIndex = 0;
					GameCanvas.rivalCar.aiMode = 9;
					GameCanvas.chaseStarted = false;
				} else {
					GameCanvas.chaseStarted = true;
					GameCanvas.rivalCar.aiMode = 0;
				}
				GameCanvas.objectiveTime = 0;
				GameCanvas.chaseTime = 0;
				GameCanvas.chaseLost = false;
			}
			break;

		case 2: 
			// Checkpoint races target the first checkpoint and copy it into objectiveX and
			// objectiveY.
			if(GameCanvas.objectiveType == 5) {
				GameCanvas.player.checkpointIndex = 0;
				GameCanvas.checkpointReached = false;
				GameCanvas.targetX = GameCanvas.checkpointX[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]][GameCanvas.player.checkpointIndex];
				GameCanvas.targetY = GameCanvas.checkpointY[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]][GameCanvas.player.checkpointIndex];
				GameCanvas.objectiveX[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]] = (short) GameCanvas.targetX;
				GameCanvas.objectiveY[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]] = (short) GameCanvas.targetY;
				GameCanvas.targetIndex = 0;
			}
			Track2.resetTraffic();
			short nitro;
			// A stored nitro value below 255 raises nitroCount to it, or forces 0 when the value
			// is 0: with value 3, a count of 1 becomes 3 and a count of 4 stays 4. The result is
			// capped at 5 and written back.
			if((nitro = GameCanvas.initialNitro[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]]) < 255)
				if(GameCanvas.nitroCount < nitro || nitro == 0)
					GameCanvas.nitroCount = nitro;
			if(GameCanvas.nitroCount > 5)
				GameCanvas.nitroCount = 5;
			GameCanvas.initialNitro[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]] = (short) GameCanvas.nitroCount;
			GameCanvas.player.setSpeed(0);
			break;

		case 3: 
			GameCanvas.player.nitroActive = false;
			GameCanvas.player.nitroPressed = false;
			GameCanvas.player.nitroTime = 0;
			GameCanvas.costPolice = 0;
			GameCanvas.earnedExtra = 0;
			GameCanvas.earnedStunt = 0;
			GameCanvas.earnedTime = 0;
			GameCanvas.earnedDistance = 0;
			GameCanvas.earnedBonus = 0;
			GameCanvas.earnedBase = 0;
			// keepRepairCost carries the repair cost over once and is then cleared.
			if(!GameCanvas.keepRepairCost)
				GameCanvas.costRepair = 0;
			else
				GameCanvas.keepRepairCost = false;
			GameCanvas.totalEarned = 0L;
			// Mission cash accumulates across objectives and restarts only at objective 0.
			if(GameCanvas.currentObjective == 0)
				GameCanvas.missionCash = 0L;
			// reload the car model when the mission needs a different one
			if(Car.playerSprite == null || GameCanvas.sprites[GameCanvas.carIndex] == null || GameCanvas.freeRoam || GameCanvas.carIndex != GameCanvas.missionCars[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]]) {
				try {
					Car.playerSprite = null;
					GameCanvas.sprites[GameCanvas.carIndex] = null;
					GameCanvas.carIndex = GameCanvas.loadCarModel(GameCanvas.freeRoam ? GameCanvas.selectedCar : GameCanvas.missionCars[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]], GameCanvas.player);
					DataReader.openArchive("/6");
					GameCanvas.loadSprite(GameCanvas.carIndex, false);

					Car.playerSprite = GameCanvas.sprites[GameCanvas.carIndex];
					// Images are built for every entry under palette 0, then the encoded data is
					// dropped, so later drawing relies on the cache.
					Car.playerSprite.cacheImages(0, 0, -1, -1);

					Car.playerSprite.clearCache();
					DataReader.closeArchive();
				} catch (Exception e) {
					System.out.println("A dat eroare la incarcarea noii masini");
				}
			}
			GameCanvas.ammo = 99;
			// A weapon id of 255, or car index 15, means no weapon. Otherwise ammo starts at 99,
			// or at the stored value when it is below 255, and is capped at the weapon's maximum.
			if((value = GameCanvas.missionWeapons[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]]) < 255 && GameCanvas.carIndex != 15) {
				GameCanvas.player.weaponType = value;
				GameCanvas.hasWeapon = true;
				if((value = GameCanvas.missionAmmo[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]]) < 255)
					GameCanvas.ammo = value;
				if(GameCanvas.ammo > GameCanvas.weaponStats[GameCanvas.player.weaponType][5])
					GameCanvas.ammo = GameCanvas.weaponStats[GameCanvas.player.weaponType][5];
			} else {
				GameCanvas.hasWeapon = false;
			}
			GameCanvas.stuntCount = 0;
			GameCanvas.stuntScore = 0;
			GameCanvas.screenTimer = 0;
			// A time limit of 65535, or free roam outside checkpoint races, leaves the timer at 0;
			// otherwise the timer starts at limit*1000 with timerMode 2.
			if((!GameCanvas.freeRoam || GameCanvas.objectiveType == 5) && GameCanvas.timeLimits[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]] != 65535) {
				GameCanvas.timer = GameCanvas.timeLimits[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]] * 1000;
				GameCanvas.timerMode = 2;
			} else {
				GameCanvas.timer = 0L;
			}

			// Opponents are placed for objective types 1, 2, 3 and 5, one for each count in
			// opponentCounts; chase opponents start on the player's tile.
			if(GameCanvas.objectiveType == 2 || GameCanvas.objectiveType == 1 || GameCanvas.objectiveType == 5 || GameCanvas.objectiveType == 3)
				for (int i = 0; i < GameCanvas.opponentCounts[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]]; i++) {
					int tileY, tileX; 
					if(GameCanvas.objectiveType == 3) {
						tileX = GameCanvas.player.tileX;
						tileY = GameCanvas.player.tileY;
					} else {
						tileX = GameCanvas.opponentX[GameCanvas.opponentIds[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]][i]];
						tileY = GameCanvas.opponentY[GameCanvas.opponentIds[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]][i]];
					}

					int startX = tileX;
					// keep opponents on the same road from overlapping the player
					if(GameCanvas.objectiveType != 5 && GameCanvas.player.tileX == startX) {
						// An opponent behind the player in the same column is mirrored to the
						// other side: with the player at y 10, an opponent at y 6 moves to 14. On
						// the same tile it shifts by one tile, in a direction that depends on
						// reversal and on chase mode.
						if((!GameCanvas.player.reversed && GameCanvas.player.tileY > tileY) || (GameCanvas.player.reversed && GameCanvas.player.tileY < tileY))
							tileY = GameCanvas.player.tileY + GameCanvas.player.tileY - tileY;
						else if(GameCanvas.player.tileY == tileY) {
							if(GameCanvas.objectiveType == 3) {
								if(!GameCanvas.player.reversed)
									tileY--;
								else
									tileY++;
							} else if(GameCanvas.player.reversed)
								tileY--;
							else
								tileY++;
						}
					}
					if(startX == GameCanvas.player.tileX) {
						Painter.placeCar(GameCanvas.opponents[i], startX, tileY, GameCanvas.player.tileZ, 0, GameCanvas.player.direction);
						Painter.setupAi(GameCanvas.opponents[i], startX, tileY, 0, GameCanvas.player.tileZ, GameCanvas.opponentIds[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]][i]);
					} else {
						Painter.placeCar(GameCanvas.opponents[i], startX, tileY, GameCanvas.player.tileZ, 0, GameCanvas.opponentDirections[GameCanvas.opponentIds[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]][i]]);
						Painter.setupAi(GameCanvas.opponents[i], startX, tileY, 0, tileY, GameCanvas.opponentIds[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]][i]);
					}
					GameCanvas.opponents[i].slot = (short)i;
					Painter.restoreHealth(GameCanvas.opponents[i], GameCanvas.opponentHealth[GameCanvas.opponentIds[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]][i]]);
					// Speed becomes 12-bit fixed point scaled by 10/36: 36 gives 40960, which is
					// 10.0.
					Painter.setMaxSpeed(GameCanvas.opponents[i], (GameCanvas.opponentSpeeds[GameCanvas.opponentIds[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]][i]] << 12) * 10 / 36);
					GameCanvas.opponents[i].behavior = GameCanvas.opponentBehaviors[GameCanvas.opponentIds[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]][i]];
					GameCanvas.opponents[i].aggression = GameCanvas.opponentAggression[GameCanvas.opponentIds[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]][i]];
					GameCanvas.opponents[i].targetId = GameCanvas.opponentTargets[GameCanvas.opponentIds[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]][i]];
					// targetId 99 marks an opponent that chases the player.
					GameCanvas.opponents[i].chasesPlayer = GameCanvas.opponents[i].targetId == 99;
					GameCanvas.opponents[i].aiFlags = GameCanvas.opponentFlags[GameCanvas.opponentIds[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]][i]];
					GameCanvas.opponents[i].path = GameCanvas.player.reversed ? GameCanvas.reversePaths[GameCanvas.opponentIds[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]][i]] : GameCanvas.forwardPaths[GameCanvas.opponentIds[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]][i]];
					// The first opponent gets priority 3 and the rest 2.
					GameCanvas.opponents[i].priority = i != 0 ? 2 : 3;
					if(GameCanvas.objectiveType == 3)
						GameCanvas.opponents[i].aiMode = 10;
				}

			GameCanvas.player.throttle = 0;
			// Type 4 builds a route from every path node whose type matches the objective's route
			// type, stored from routeNodes[1] on. routeLength starts at 1 and gains one more after
			// the loop, so two matches give 4.
			if(GameCanvas.objectiveType == 4) {
				GameCanvas.opponentCounts[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]] = 1;
				GameCanvas.routeLength = 1;
				for (int j = 0; j < GameCanvas.pathNodeCount; j++) {
					if(GameCanvas.pathNodeTypes[j] == GameCanvas.routeTypes[GameCanvas.missionIds[GameCanvas.currentMission][GameCanvas.currentObjective]]) {
						GameCanvas.routeNodes[GameCanvas.routeLength] = j;
						GameCanvas.routeLength++;
					}
				}
				GameCanvas.routeLength++;
			}
			break;
		}
	}
	/**
	 * Runs the dialog scene before a mission, one step per call, and returns true only once the
	 * scene has ended and its sprites are unloaded. gameSubState 0 frees the car sprite and the
	 * dialog cache, 1 loads the speaker sprites from archive "/6", 2 onward shows dialog line
	 * gameSubState - 2, and -1 unloads everything. Speaker ids run from 2 to 6 and are stored in
	 * usedSprites at id - 2.
	 */
	static boolean updateMissionIntro(int dialog)
		throws Exception
	{
		if(GameCanvas.lowMemory && GameCanvas.gameSubState >= 0 && GameCanvas.gameSubState < 2) {
			DataReader.closeArchive();
			System.gc();
			GameCanvas.gameSubState = 0;
		}
		// -1 is set after the last line; unloading the speaker and extra sprites here ends the
		// scene.
		if(GameCanvas.gameSubState == -1) {
			boolean usedSprites[] = new boolean[5];
			for (int i = 0; i < GameCanvas.dialogLineCounts[dialog]; i++) {
				usedSprites[GameCanvas.dialogLeftSpeakers[dialog][i] - 2] = true;
				usedSprites[GameCanvas.dialogRightSpeakers[dialog][i] - 2] = true;
			}

			for (int i = 0; i < usedSprites.length; i++)
				if(usedSprites[i])
					Track2.unloadSprite(i + 2);

			for (int i = 0; i < GameCanvas.dialogSpriteCounts[dialog]; i++)
				if(GameCanvas.dialogSprites[dialog][i] < 255)
					Track2.unloadSprite(GameCanvas.dialogSprites[dialog][i]);

			GameCanvas.dialogCache = null;
			System.gc();
			return true;
		}
		// The car sprite is dropped in a separate call before the speaker sprites are loaded.
		if(GameCanvas.gameSubState == 0) {
			GameCanvas.dialogCache = null;
			Car.playerSprite = null;
			GameCanvas.sprites[GameCanvas.carIndex] = null;
			System.gc();
			GameCanvas.gameSubState++;
			return false;
		}
		if(GameCanvas.gameSubState == 1) {
			boolean usedSprites[] = new boolean[5];
			for (int j = 0; j < GameCanvas.dialogLineCounts[dialog]; j++) {
				usedSprites[GameCanvas.dialogLeftSpeakers[dialog][j] - 2] = true;
				usedSprites[GameCanvas.dialogRightSpeakers[dialog][j] - 2] = true;
			}
			DataReader.openArchive("/6");
			for (int i = 0; i < usedSprites.length; i++)
				if(usedSprites[i])
					GameCanvas.loadSprite(i + 2, false);

			DataReader.closeArchive();
			GameCanvas.gameSubState++;
			return false;
		}
		GameCanvas.graphics.setColor(0);
		GameCanvas.graphics.fillRect(0, 0, 128, 50);
		GameCanvas.graphics.setColor(8161443);
		GameCanvas.graphics.drawLine(0, 48, 128, 48);
		GameCanvas.graphics.setColor(0);
		GameCanvas.graphics.drawLine(0, 49, 128, 49);

		// The floor image is tiled across the 128-pixel width from y 50.
		for (int j = 0; j < 128; j += GameCanvas.floorImage.getWidth())
			GameCanvas.graphics.drawImage(GameCanvas.floorImage, j, 50, 20);

		GameCanvas.leftSpeakerX = 0;
		// The left speaker uses frame 1 at x 0, and the right speaker frame 0 at x 77.
		GameCanvas.sprites[GameCanvas.dialogLeftSpeakers[dialog][GameCanvas.gameSubState - 2]].drawFrame(GameCanvas.graphics, 1, GameCanvas.leftSpeakerX, 68, 0);
		GameCanvas.rightSpeakerX = 77;
		GameCanvas.sprites[GameCanvas.dialogRightSpeakers[dialog][GameCanvas.gameSubState - 2]].drawFrame(GameCanvas.graphics, 0, GameCanvas.rightSpeakerX, 68, 0);
		GameCanvas.graphics.setColor(0);
		GameCanvas.graphics.fillRect(0, 120, 128, 40);
		GameCanvas.graphics.setColor(0);
		GameCanvas.graphics.drawLine(0, 120, 128, 120);
		GameCanvas.graphics.setColor(8161443);
		GameCanvas.graphics.drawLine(0, 121, 128, 121);
		if(GameCanvas.leftSpeakerX >= 0 && GameCanvas.leftSpeakerX <= 77) {
			DataReader.setFontPalette(GameCanvas.highlightPalette);
			// Dialog text is wrapped to 123 pixels and drawn in the highlight palette, and the
			// palette is then reset to 1.
			GameCanvas.drawWrappedText(GameCanvas.wrapText(DataReader.getText(GameCanvas.dialogTexts[dialog][GameCanvas.gameSubState - 2]), 1, 123), 1, 5, 6, 20);
			DataReader.setFontPalette(1);
			// dialogSides picks which speaker the bubble points to, with 0 meaning the left one.
			if(GameCanvas.dialogSides[dialog][GameCanvas.gameSubState - 2] == 0)
				GameCanvas.drawSpeechBubble(GameCanvas.graphics, true, 35, 48, 35, 60, 47, 48, 0, 8161443, 0);
			else
				GameCanvas.drawSpeechBubble(GameCanvas.graphics, false, 85, 48, 85, 60, 73, 48, 0, 8161443, 0);
		}
		GameCanvas.drawTextId(26, 0, 0, 159, 36);
		if(GameCanvas.keysEnabled && (GameCanvas.keyStates[5] < 0 || GameCanvas.keyStates[11] < 0 || GameCanvas.keyStates[18] < 0)) {
			// A confirm key moves to the next line; after the last line it ends the dialog and
			// sets -1, so the next call unloads the sprites.
			if(GameCanvas.gameSubState - 2 < GameCanvas.dialogLineCounts[dialog] - 1) {
				GameCanvas.gameSubState++;
				return false;
			}
			GameCanvas.leftSpeakerX = 0;
			GameCanvas.rightSpeakerX = 77;
			Track2.endDialog();
			GameCanvas.gameSubState = -1;
			return false;
		}
		return false;
	}
	/**
	 * Draws the car upgrade screen: the car picture, four stat bars, a preview of the selected
	 * upgrade's gain, and then either the description or the highlighted menu row with price
	 * information. The description appears from anim 8 on, and the method then returns true.
	 * subState is the upgrade index and selects bit 1 << subState.
	 */
	static boolean drawCarUpgradePanel(int subState, int anim, int carSlot) {
		boolean flag = false;

		GameCanvas.sprites[28].drawFrame(GameCanvas.graphics, GameCanvas.missionCars[carSlot - (GameCanvas.extraCarSlot ? 2 : 1)] & 127, 64, 50, 0);

		GameCanvas.fonts[1].currentPalette = 0;

		GameCanvas.drawTextId(208, 1, 68, 75, 24);
		// Stats are scaled to percentages of fixed maxima: engine 250000, top speed 3000, and
		// handling entries 16 and 257. A top speed of 1500 gives 50, which is a 14-pixel fill in a
		// 30-pixel bar.
		drawProgressBar(73, 75, 30, 6, GameCanvas.player.engineStats[2] * 100 / 250000);
		GameCanvas.drawTextId(209, 1, 68, 83, 24);
		drawProgressBar(73, 83, 30, 6, GameCanvas.player.topSpeed * 100 / 3000);
		GameCanvas.drawTextId(210, 1, 68, 91, 24);
		drawProgressBar(73, 91, 30, 6, GameCanvas.player.handlingStats[17] * 100 / 16);
		GameCanvas.drawTextId(211, 1, 68, 99, 24);
		drawProgressBar(73, 99, 30, 6, GameCanvas.player.handlingStats[14] * 100 / 257);

		int barY = -1;
		int barY2 = -1; 
		int max1 = 100;
		int max2 = 100;
		int x1 = 73;
		int x2 = 73;
		int w1 = 1;
		int w2 = 1;

		// preview of the selected upgrade's gain on the affected bars
		switch(1 << subState) {
		default:
			break;
		case 1: 
		case 2: 
		case 64:
			int w3 = 0, w4 = 0;

			// Gains are percentages of the current stat: bit 1 adds 16 to both top bars, bit 2
			// adds 11, and bit 64 adds 8 to the speed bar only.
			if((1 << subState) == 1) {
				w4 = w3 = 16;
			} else if((1 << subState) == 2) {
				w3 = 11;
				w4 = 11;
			} else if((1 << subState) == 64) {
				w4 = 8;
				w3 = 0;
			}

			barY = 76;

			// The gain segment starts where the existing fill ends: the percentage times 28 (the
			// bar's inner width) over 100, plus 1 for the border. Its width is the gain converted
			// back with 28 / max; a top speed of 1500 with gain 16 gives 240 * 28 / 3000 = 2, plus
			// 1, so 3 pixels.
			x1 += (((GameCanvas.player.engineStats[2] * 100 / 250000) * 28) / 100) + 1;
			max1 = 250000;
			w1 = (GameCanvas.player.engineStats[2] * w3) / 100;

			barY2 = 84;
			x2 += (((GameCanvas.player.topSpeed * 100 / 3000) * 28) / 100) + 1;
			max2 = 3000;
			w2 = (GameCanvas.player.topSpeed * w4) / 100;
			break;
		case 4: 
		case 8: 
			int l;

			l = 0;

			if((1 << subState) == 4) {
				l = 16;
			} else if((1 << subState) == 8) l = 11;
			barY = 100;

			x1 += (((GameCanvas.player.handlingStats[14] * 100 / 257) * 28) / 100) + 1;
			max1 = 257;
			w1 = (GameCanvas.player.handlingStats[14] * l) / 100;
			break;
		case 16: 
		case 32: 
			int i1;

			i1 = 0;

			if((1 << subState) == 16) {
				i1 = 20;
			} else if((1 << subState) == 32) i1 = 14;
			barY = 92;

			x1 += (((GameCanvas.player.handlingStats[17] * 100 / 16) * 28) / 100) + 1;
			max1 = 16;
			w1 = (GameCanvas.player.handlingStats[17] * i1) / 100;
			break;
		}

		if(anim < 1)
			GameCanvas.graphics.setColor(3335235);

		// Unless anim is below 1, the segment uses whatever colour is current; barY2 stays -1 for
		// upgrades that affect one bar.
		GameCanvas.graphics.fillRect(x1, barY, ((w1 * 28) / max1) + 1, 5);
		if(barY2 >= 0)
			GameCanvas.graphics.fillRect(x2, barY2, ((w2 * 28) / max2) + 1, 5);
		GameCanvas.drawTextId(202 + subState, 0, 64, 24, 17);
		GameCanvas.fonts[1].currentPalette = 0;
		// From anim 8 on, the description replaces the menu row and the method returns true.
		if(anim >= 8)
			flag = true;

		if(flag) {
			GameCanvas.drawWrappedText(GameCanvas.wrapText(DataReader.getText(236 + subState), 1, 128), 1, 64, 124, 17);
		} else {
			System.out.println((new StringBuffer()).append("s_game_subState = ").append(GameCanvas.gameSubState).toString());
			int i = anim < 4 ? GameCanvas.gameSubState : 2;
			System.out.println((new StringBuffer()).append("index = ").append(i).toString());
			// The highlight row shows on every frame below anim 5 and only on even values after
			// that, so it flashes. Below anim 4 it follows gameSubState; later it stays on row 2.
			if(anim < 5 || anim % 2 == 0) {
				GameCanvas.graphics.setColor(16777215);
				GameCanvas.graphics.drawLine(0, 113 + 17 * (i - 2), 128, 113 + 17 * (i - 2));
				GameCanvas.graphics.setColor(16235587);
				GameCanvas.graphics.fillRect(0, 114 + 17 * (i - 2), 128, 14);
				GameCanvas.graphics.setColor(16777215);
				GameCanvas.graphics.drawLine(0, 111 + 17 * (i - 1), 128, 111 + 17 * (i - 1));
				if(anim < 4) {
					int seqLength = GameCanvas.sprites[27].getSeqLength(0);
					GameCanvas.sprites[27].drawSeqFrame(GameCanvas.graphics, 0, (GameCanvas.frameCounter % seqLength), 12, 113 + 17 * (i - 2) + 8, 0);
				}
			}
			if(GameCanvas.carUpgradeBought) {
				System.out.println("s_carUpgradeBought");
				GameCanvas.drawTextId(248, 0, 10, 134, 20);

				GameCanvas.drawString((new StringBuffer()).append("$").append(GameCanvas.formatMoney(GameCanvas.upgradePrices[GameCanvas.upgradeIds[carSlot - 1][GameCanvas.upgradeIndex]])).toString(), 0, 123, 117, 24);
			} else if(((GameCanvas.gameMode != 0 || (GameCanvas.currentMission <= 1 && (GameCanvas.currentMission != 1 || GameCanvas.currentObjective < 3))) && GameCanvas.gameMode <= 0 || GameCanvas.freeRoam || GameCanvas.cash < 500) || GameCanvas.cash <= 0 || GameCanvas.upgradePrices[GameCanvas.upgradeIds[carSlot - 1][GameCanvas.upgradeIndex]] <= 0) {
				GameCanvas.drawTextId(249, 0, 123, 117, 24);
			} else if(anim < 4) {
				System.out.println("anim < 4");
				GameCanvas.drawTextId(248, 0, 10, 134, 20);

				GameCanvas.drawString((new StringBuffer()).append("$").append(GameCanvas.formatMoney(GameCanvas.upgradePrices[GameCanvas.upgradeIds[carSlot - 1][GameCanvas.upgradeIndex]])).toString(), 0, 123, 117, 24);
			}
			GameCanvas.drawTextId(247, 0, 10, 117, 20);
		}

		return flag;
	}
	/**
	 * Draws a w by h bar outline with open corners and a dark shadow on the right and bottom,
	 * filled to value percent of the inner width w - 2: with w 30 and value 50 the fill is 14
	 * pixels.
	 */
	static void drawProgressBar(int x, int y, int w, int h, int value) {
		GameCanvas.graphics.setColor(16777215);
		GameCanvas.graphics.drawLine(x, y + 1, x, (y + h) - 1);
		GameCanvas.graphics.drawLine(x + w, y + 1, x + w, (y + h) - 1);
		GameCanvas.graphics.drawLine(x + 1, y, (x + w) - 1, y);
		GameCanvas.graphics.drawLine(x + 1, y + h, (x + w) - 1, y + h);
		GameCanvas.graphics.setColor(262660);
		GameCanvas.graphics.drawLine(x + 2, (y + h) + 1, (x + w) - 1, (y + h) + 1);
		GameCanvas.graphics.drawLine(x + w + 1, y + 2, x + w + 1, (y + h) - 1);
		GameCanvas.graphics.drawLine((x + w) - 1, y + h + 1, x + w + 1, (y + h) - 1);
		GameCanvas.graphics.setColor(16524591);
		GameCanvas.graphics.fillRect(x + 1, y + 1, ((value * (w - 2)) / 100), h - 1);
	}
	/**
	 * Sets the unlocked level counts of the first three entries to 8, 7 and 7.
	 */
	static void initStats() {
		GameCanvas.unlockedLevels[0] = 8;
		GameCanvas.unlockedLevels[1] = 7;
		GameCanvas.unlockedLevels[2] = 7;
	}
	/**
	 * Raises completionPercent to the share of 87 positions reached and never lowers it. The first
	 * three objectives of chapter 0 are positions 0 to 2; otherwise the position is (chapter*7 +
	 * mission)*4 + objective + 3. Chapter 1, mission 2, objective 1 gives 40, and 4000 / 87 = 45
	 * percent.
	 */
	static void recordStat(int chapter, int mission, int objective) {
		int pos = (chapter == 0 && objective <= 2) ? objective : (chapter * 7 + mission) * 4 + objective + 3;

		int percent;
		if((percent = (pos * 100) / 87) > GameCanvas.completionPercent) GameCanvas.completionPercent = percent;
	}
	/**
	 * Restores new-game defaults: progress, money, statistics, options, three lives, three empty
	 * upgrade masks, per-car durability values and a fresh 108-byte save buffer.
	 */
	static void resetGame() {
		GameCanvas.highScores[1] = 0;
		GameCanvas.highScores[0] = 0;
		GameCanvas.currentMusic = 0;

		for (int i = 0; i < GameCanvas.unlockedLevels.length; i++)
			GameCanvas.unlockedLevels[i] = 0;

		GameCanvas.completionPercent = 0;
		GameCanvas.currentMission = 0;
		GameCanvas.gameMode = 0;
		GameCanvas.currentObjective = 0;
		GameCanvas.cash = 0; 
		GameCanvas.totalCash = 0;
		GameCanvas.totalDistance = 0;
		GameCanvas.totalJumps = 0;
		GameCanvas.totalCrashes = 0; 
		GameCanvas.totalPlayTime = 0L;
		GameCanvas.volumeLevel = 2;
		GameCanvas.vibrationLevel = 0;
		GameCanvas.controlScheme = 0;
		GameCanvas.detailLevel = 1;
		GameCanvas.livesLeft = 3;
		GameCanvas.carUpgrades = new byte[3];
		GameCanvas.cheatInput = 0;
		GameCanvas.cheatsEnabled = false;
		GameCanvas.carDurability[0] = 10;
		GameCanvas.carDurability[7] = 10;
		GameCanvas.carDurability[1] = 4;
		GameCanvas.carDurability[2] = 4;
		GameCanvas.carDurability[3] = 6;
		GameCanvas.carDurability[6] = 8;
		GameCanvas.carDurability[4] = 8;
		GameCanvas.carDurability[5] = 8;
		GameCanvas.carDurability[8] = 8;
		GameCanvas.saveData = new byte[36 * 3];
	}
}
