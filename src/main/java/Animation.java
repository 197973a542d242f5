/*
 * Loads a packed sprite resource or a packed rectangle font, turns palette-indexed pixels into
 * cached RGB images, and draws through the shared static graphics. load parses frame sizes, frame
 * entries, sequences, animations, palettes and pixels. cacheImages must then build images per
 * palette layer before drawAnimation or drawSequence run, since drawFrame reads only imageCache
 * and scaledImageCache. An animation entry picks a sequence plus an offset and flip, and a
 * sequence draws each of its frame entries, which name an image frame with its own offset and
 * flip. Fonts use loadFont instead and draw glyphs as filled rectangles, with charMap translating
 * bytes to glyphs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation {
   /**
    * Loop counters are static and shared by every instance and method. drawSequenceFrames,
    * drawTextRange and measureLineWidth each reuse one, so calls must not overlap across threads.
    */
   public static int idx;
   public static int layerIdx;
   public static int frameCount;
   /**
    * Maps a text byte (0-255) to a glyph index into frameDataOffsets. It must be assigned before
    * any text is measured or drawn, as no method here fills it.
    */
   public static byte[] charMap;
   /**
    * True when the resource stores one atlas image per layer; frames are then regions of it at
    * offsetX and offsetY rather than separate images.
    */
   public boolean hasOffsets;
   public int frameTotal;
   public byte[] offsetX;
   public byte[] offsetY;
   public short baseWidth;
   public short baseHeight;
   public byte[] frameWidths;
   public byte[] frameHeights;
   /**
    * Start index of each sequence in the frameEntries rows, plus a sentinel equal to the entry
    * count so seqFrameCount works for the last sequence.
    */
   public short[] seqStarts;
   /**
    * Four rows of rowStride bytes: image frame index, x offset, y offset, then flags whose low
    * bits are XORed with the caller's transform.
    */
   public byte[] frameEntries;
   public short[] animStarts;
   /**
    * Rows of animEntryCount bytes. drawAnimationFrame reads the sequence low byte from row 0, x
    * and y offsets at gStride1 and gStride2. At gStride3 it reads flags whose low three bits are a
    * transform and whose bits 6-7 extend the sequence index.
    */
   public byte[] animData;
   public int[][] palettes;
   public int layerCount;
   public int currentPalette;
   /**
    * Set for a layer when any of its colours has an alpha nibble below 0xF, so createRGBImage
    * keeps an alpha channel only where needed.
    */
   public boolean[] layerHasAlpha;
   public byte[] pixelData;
   /**
    * Byte offset of each frame's or glyph's data inside pixelData. It is stored as a short and
    * read with a 16-bit mask, so offsets up to 65535 work.
    */
   public short[] frameDataOffsets;
   /**
    * Full-size images indexed by palette layer, then frame; in atlas mode each layer holds one
    * image.
    */
   public Image[][] imageCache;
   /**
    * Reduced images indexed by layer, scale step and frame for steps 0 to scaleSteps-2. The last
    * step is full size and comes from imageCache.
    */
   public Image[][][] scaledImageCache;
   public short rowStride;
   public short rowStride2;
   public short rowStride3;
   public short gStride1;
   public short gStride2;
   public short gStride3;
   /**
    * Maps the 3-bit flip flags to drawRegion transform codes. Bit 0, the horizontal flip, gives 2,
    * the mirror transform; bits 0 and 1 together give 3, a half turn.
    */
   public static final int[] flipTransform = new int[]{0, 2, 1, 3, 5, 7, 4, 6};
   public static byte[] data;
   public static int readPos;
   public int scaleSteps;
   public static Graphics graphics;
   public int colorsPerRow;
   public int lineHeight;
   /**
    * -35 clears anchor bits 2 and 32, so wrapped lines get no per-line vertical adjustment after
    * drawWrappedText has placed the whole block.
    */
   public static int styleMask = -35;
   /**
    * One-shot request: the next drawTextRange paints a box behind the measured text and then
    * clears this flag.
    */
   public static boolean highlight = false;
   /**
    * Holds one glyph's rectangle count per colour; 16 entries cover the up to 15 colours a 4-bit
    * header can declare.
    */
   public static byte[] scratch = new byte[16];
   public static int spacing;
   /**
    * Pixels added after every glyph; measureLineWidth removes one trailing gap.
    */
   public int letterGap = 1;
   public static int lineCount;

   private static short readShort() {
      // Reads a little-endian 16-bit value and advances readPos by two, so bytes 0x34, 0x12 give
      // 0x1234. Values above 32767 come back negative.
      return (short)((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
   }

   private int animFrameCount(int anim) {
      // Relies on the sentinel stored after the last start, so any anim below the animation count
      // has a valid end.
      return animStarts[anim + 1] - animStarts[anim];
   }

   private int seqFrameCount(int seq) {
      return seqStarts[seq + 1] - seqStarts[seq];
   }

   /**
    * Reads sections strictly in this order: atlas flag, frame sizes, frame entries, sequence
    * starts, animation entries, animation starts, atlas size, palettes, pixel data. Each count is
    * a 16-bit value, and a zero count leaves that section's arrays unallocated.
    */
   public final void load(byte[] source, int offset) {
      byte firstByte;
      data = source;
      readPos = offset;
      // A first byte of 1 selects atlas mode, which puts an x/y source offset before each frame's
      // width and height.
      hasOffsets = (data[readPos] & 255) == 1;
      ++readPos;
      frameTotal = Animation.readShort();
      if (frameTotal > 0) {
         if (hasOffsets) {
            offsetX = new byte[frameTotal];
            offsetY = new byte[frameTotal];
         }
         frameWidths = new byte[frameTotal];
         frameHeights = new byte[frameTotal];
         layerIdx = 0;
         idx = 0;
         while (idx < frameTotal) {
            firstByte = data[readPos++];
            if (hasOffsets) {
               offsetX[idx] = firstByte;
               offsetY[idx] = data[readPos++];
               frameWidths[idx] = data[readPos++];
               frameHeights[idx] = data[readPos++];
            } else {
               frameWidths[idx] = firstByte;
               frameHeights[idx] = data[readPos++];
            }
            ++idx;
         }
      }
      short frameLayerCount = Animation.readShort();
      if (frameLayerCount > 0) {
         // The strides locate the x, y and flags rows inside frameEntries; with 10 entries they
         // start at 10, 20 and 30.
         rowStride = frameLayerCount;
         rowStride2 = (short)(frameLayerCount << 1);
         rowStride3 = (short)(frameLayerCount * 3);
         frameEntries = new byte[frameLayerCount << 2];
         System.arraycopy(data, readPos, frameEntries, 0, frameEntries.length);
         readPos += frameEntries.length;
      }
      short seqCount = Animation.readShort();
      if (seqCount > 0) {
         seqStarts = new short[seqCount + 1];
         idx = 0;
         while (idx < seqCount) {
            seqStarts[idx] = Animation.readShort();
            ++idx;
         }
         seqStarts[seqCount] = frameLayerCount;
      }
      short animEntryCount = Animation.readShort();
      if (animEntryCount > 0) {
         // Row offsets into animData; with 6 entries the x, y and flags rows start at 12, 18 and
         // 24.
         gStride1 = (short)(animEntryCount << 1);
         gStride2 = (short)(animEntryCount * 3);
         gStride3 = (short)(animEntryCount << 2);
         animData = new byte[animEntryCount * 5];
         System.arraycopy(data, readPos, animData, 0, animData.length);
         readPos += animData.length;
      }
      short animCount = Animation.readShort();
      if (animCount > 0) {
         animStarts = new short[animCount + 1];
         idx = 0;
         while (idx < animCount) {
            animStarts[idx] = Animation.readShort();
            ++idx;
         }
         animStarts[animCount] = animEntryCount;
      }
      if (hasOffsets) {
         // Atlas mode stores the atlas width and height once; cacheImages builds one image of that
         // size per layer.
         baseWidth = (short)(data[readPos++] & 255);
         baseHeight = (short)(data[readPos++] & 255);
      }
      // Each palette is one drawable layer, so bit n of the cacheImages bitmask selects
      // palettes[n].
      layerCount = data[readPos++] & 255;
      int colorCount = data[readPos++] & 255;
      layerHasAlpha = new boolean[layerCount];
      if (layerCount != 0) {
         palettes = new int[layerCount][];
      }
      idx = 0;
      while (idx < layerCount) {
         palettes[idx] = new int[colorCount];
         int colorIter = 0;
         while (colorIter < colorCount) {
            short paletteColor = Animation.readShort();
            // Any alpha nibble below 0xF marks the layer as having alpha. Each nibble is then
            // repeated, so 0xF80F becomes 0xFF8800FF.
            if ((paletteColor & 61440) != 61440) {
               layerHasAlpha[idx] = true;
            }
            // expand 4-bit ARGB to 8-bit ARGB
            palettes[idx][colorIter] = (paletteColor & 61440) << 16 | (paletteColor & 61440) << 12 | (paletteColor & 3840) << 12 | (paletteColor & 3840) << 8 | (paletteColor & 240) << 8 | (paletteColor & 240) << 4 | (paletteColor & 15) << 4 | paletteColor & 15;
            ++colorIter;
         }
         ++idx;
      }
      if (frameTotal > 0) {
         if (hasOffsets) {
            // Atlas mode has one pixel block, preceded by its 16-bit length, at offset 0 and
            // shared by every frame.
            frameDataOffsets = new short[1];
            frameDataOffsets[0] = 0;
            int frameOffset = (data[readPos++] & 255) + ((data[readPos++] & 255) << 8);
            pixelData = new byte[frameOffset];
            System.arraycopy(data, readPos, pixelData, 0, frameOffset);
         } else {
            // The first pass walks the size prefixes from a copy of readPos to lay out offsets and
            // the total, so pixelData is allocated once; the second pass copies each block. Sizes
            // 40 and 25 give offsets 0 and 40 and a 65-byte array.
            frameDataOffsets = new short[frameTotal];
            int frameOffset = 0;
            int scanPos = readPos;
            idx = 0;
            while (idx < frameTotal) {
               int frameDataSize = (data[scanPos++] & 255) + ((data[scanPos++] & 255) << 8);
               frameDataOffsets[idx] = (short)frameOffset;
               scanPos += frameDataSize;
               frameOffset += frameDataSize;
               ++idx;
            }
            pixelData = new byte[frameOffset];
            idx = 0;
            while (idx < frameTotal) {
               short frameDataLen = Animation.readShort();
               System.arraycopy(data, readPos, pixelData, frameDataOffsets[idx] & 65535, frameDataLen);
               readPos += frameDataLen;
               ++idx;
            }
         }
      }
      // Drops the static reference so the source array is not kept alive by this class.
      data = null;
   }

   /**
    * Frees pixel and palette data. Images already cached stay drawable, but cacheImages and
    * createScaledImage must not run afterwards, since they read pixelData and palettes.
    */
   public final void prepare() {
      pixelData = null;
      frameDataOffsets = null;
      if (palettes != null) {
         idx = 0;
         while (idx < palettes.length) {
            palettes[idx] = null;
            ++idx;
         }
      }
      palettes = null;
      layerHasAlpha = null;
   }

   public final void cacheImages(int bitmask, int firstFrame, int lastFrame, int sharedBelow) {
      // Caches full-size images only; 0 steps leaves scaledImageCache unallocated.
      this.addSequence(bitmask, firstFrame, lastFrame, sharedBelow, 0);
   }

   /**
    * A bitmask below 1 selects all layers. The frame range is inclusive, with -1 meaning the last
    * frame. On layers above 0, frames below sharedBelow reuse layer 0's images. A layer whose
    * imageCache slot already exists is skipped entirely, so a later call with another frame range
    * fills nothing on it.
    */
   public final void addSequence(int bitmask, int firstFrame, int lastFrame, int sharedBelow, int scaleSteps) {
      int sc;
      int height;
      int width;
      if (frameTotal == 0) {
         return;
      }
      if (lastFrame == -1) {
         lastFrame = frameTotal - 1;
      }
      if (bitmask < 1) {
         bitmask = 65535;
      }
      if (imageCache == null) {
         imageCache = new Image[layerCount][];
      }
      // scaleSteps is recorded only when the scaled cache is first made; the draw methods compare
      // against this stored count.
      if (scaleSteps > 1 && scaledImageCache == null) {
         this.scaleSteps = scaleSteps;
         scaledImageCache = new Image[layerCount][scaleSteps][];
      }
      if (hasOffsets) {
         layerIdx = 0;
         while (layerIdx < layerCount) {
            if ((1 << layerIdx & bitmask) != 0 && imageCache[layerIdx] == null) {
               if (imageCache[layerIdx] == null) {
                  imageCache[layerIdx] = new Image[1];
               }
               imageCache[layerIdx][0] = this.createScaledImage(layerIdx, 0, baseWidth, baseHeight, 256);
               // Intermediate steps use scale (sc+1)*256/scaleSteps; with 4 steps that is 64, 128
               // and 192, a quarter, half and three quarters of full size.
               if (scaleSteps > 1) {
                  sc = 0;
                  while (sc < scaleSteps - 1) {
                     if (scaledImageCache[layerIdx][sc] == null) {
                        scaledImageCache[layerIdx][sc] = new Image[1];
                     }
                     scaledImageCache[layerIdx][sc][0] = this.createScaledImage(layerIdx, 0, baseWidth, baseHeight, (sc + 1 << 8) / scaleSteps);
                     ++sc;
                  }
               }
            }
            ++layerIdx;
         }
      } else {
         layerIdx = 0;
         while (layerIdx < layerCount) {
            if ((1 << layerIdx & bitmask) != 0 && imageCache[layerIdx] == null) {
               if (imageCache[layerIdx] == null) {
                  imageCache[layerIdx] = new Image[frameTotal];
               }
               idx = firstFrame;
               while (idx <= lastFrame) {
                  int scale;
                  int scaleIter;
                  width = frameWidths[idx] & 255;
                  height = frameHeights[idx] & 255;
                  // Zero-sized frames get no image and their slots stay null.
                  if (width <= 0 || height <= 0) {
                     ++idx;
                     continue;
                  }
                  // Layer 0 is processed first in this loop, so its image for the frame must exist
                  // by now or null is shared; shared frames get no scaled copies on this layer.
                  if (layerIdx > 0 && idx < sharedBelow) {
                     imageCache[layerIdx][idx] = imageCache[0][idx];
                  } else {
                     imageCache[layerIdx][idx] = this.createScaledImage(layerIdx, idx, width, height, 256);
                     if (scaleSteps > 1) {
                        scaleIter = 0;
                        while (scaleIter < scaleSteps - 1) {
                           if (scaledImageCache[layerIdx][scaleIter] == null) {
                              scaledImageCache[layerIdx][scaleIter] = new Image[frameTotal];
                           }
                           scale = (scaleIter + 1 << 8) / scaleSteps;
                           scaledImageCache[layerIdx][scaleIter][idx] = this.createScaledImage(layerIdx, idx, width, height, scale);
                           ++scaleIter;
                        }
                     }
                  }
                  ++idx;
               }
            }
            ++layerIdx;
         }
      }
   }

   /**
    * Converts one palette-indexed frame to an RGB image at scale/256 of its size. Returns null
    * when either side scales to zero or the layer has no palette.
    */
   private Image createScaledImage(int layer, int frame, int width, int height, int scale) {
      int src;
      int srcIdx;
      int dstHeight;
      int dstWidth;
      int numPixels;
      int xAccum;
      int origWidth;
      int origHeight;
      int yAccum;
      int dstIdx;
      int finalWidth;
      int finalHeight;
      byte[] pixels;
      int[] rgbPixels;
      int[] palette;
      int y;
      int x;
      origWidth = width;
      origHeight = height;
      dstWidth = width * scale;
      // round the scaled width to the nearest pixel
      if ((dstWidth & 255) > 127) {
         dstWidth += 256;
      }
      // Width 5 at scale 128 is 640, whose low byte 128 rounds up to 3 pixels. Height is truncated
      // instead, so height 5 gives 2.
      finalWidth = dstWidth >> 8;
      finalHeight = height * scale >> 8;
      if (finalWidth == 0 || finalHeight == 0) {
         return null;
      }
      pixels = this.pixelData;
      srcIdx = 0;
      dstIdx = 0;
      numPixels = width * height;
      // Pixels are one byte each, row-major, from the frame's offset; in atlas mode frame 0 is the
      // whole atlas.
      src = frameDataOffsets[frame] & '\uffff';
      palette = palettes[layer];
      if (palette == null) {
         return null;
      }
      // Sized for the full frame, which covers any smaller result, since createRGBImage reads only
      // finalWidth*finalHeight values.
      rgbPixels = new int[width * height];
      if (finalWidth != origWidth) {
         // nearest-neighbour scaling in 4-bit fixed point
         dstHeight = 0;
         // Source step per output pixel in 1/16 units. Shrinking 10 columns to 5 gives 32, so
         // columns 0, 2, 4, 6 and 8 are sampled.
         xAccum = (origWidth << 4) / finalWidth;
         yAccum = (origHeight << 4) / finalHeight;
         y = 0;
         while (y < finalHeight) {
            dstWidth = 0;
            x = 0;
            while (x < finalWidth) {
               rgbPixels[y * finalWidth + x] = palette[pixels[src + (dstHeight >> 4) * width + (dstWidth >> 4)] & 255];
               dstWidth += xAccum;
               ++x;
            }
            dstHeight += yAccum;
            ++y;
         }
      } else {
         // An unchanged width means scale 256 here, so indices are copied one for one.
         while (srcIdx < numPixels) {
            rgbPixels[dstIdx++] = palette[pixels[src++] & 255];
            ++srcIdx;
         }
      }
      return Image.createRGBImage(rgbPixels, finalWidth, finalHeight, layerHasAlpha[layer]);
   }

   public final void drawAnimation(int anim, int frame, int screenX, int screenY) {
      this.drawAnimationFrame(anim, frame, screenX, screenY, -1);
   }

   /**
    * Looks up entry frame of animation anim and draws its sequence at the entry's offset. The
    * flags' bits 6-7 become bits 8-9 of the sequence, so low byte 5 with flags 0x40 selects
    * sequence 261.
    */
   private void drawAnimationFrame(int anim, int frame, int screenX, int screenY, int scaleStep) {
      int entry;
      int seq;
      int x;
      int y;
      int n;
      entry = animStarts[anim] + frame;
      seq = animData[entry] & 255 | (animData[entry + this.gStride3] & 192) << 2;
      // Offsets shrink only for intermediate steps; -1 or the last step means full size. With 4
      // steps, step 1 gives n = 128, so an x offset of -10 becomes -5.
      if (this.scaleSteps > 1 && scaleStep != this.scaleSteps - 1 && scaleStep != -1) {
         n = (scaleStep + 1 << 8) / this.scaleSteps;
         x = screenX + (animData[entry + this.gStride1] * n >> 8);
         y = screenY + (animData[entry + this.gStride2] * n >> 8);
      } else {
         x = screenX + animData[entry + this.gStride1];
         y = screenY + animData[entry + this.gStride2];
      }
      this.drawSequenceFrames(seq, x, y, animData[entry + this.gStride3] & 7, scaleStep);
   }

   public final void drawFrame(int seq, int x, int y, int flags) {
      this.drawSequenceFrames(seq, x, y, flags, -1);
   }

   /**
    * Draws every frame entry of the sequence in stored order, so later entries cover earlier ones;
    * only the low three flag bits are used.
    */
   public final void drawSequenceFrames(int seq, int x, int y, int flags, int scaleStep) {
      int transform;
      transform = flags & 7;
      frameCount = this.seqFrameCount(seq);
      idx = 0;
      while (idx < frameCount) {
         this.drawFrame(seq, idx, x, y, transform, scaleStep);
         ++idx;
      }
   }

   private void drawFrame(int seqId, int frameIdx, int baseX, int baseY, int transformFlags, int scaleStep) {
      int entryFlags;
      int transform;
      int dstX;
      int scale;
      int imageIdx;
      int dstY;
      int idx0;
      int scaledWidth;
      int scaledHeight;
      // Index into each frameEntries row; the row-0 byte names the image frame, so at most 256
      // frames are reachable.
      idx0 = seqStarts[seqId] + frameIdx;
      entryFlags = frameEntries[idx0 + this.rowStride3] & 255;
      imageIdx = frameEntries[idx0] & 255;
      // Scale is in 1/256 units and is full size unless an intermediate step is requested, the
      // same rule drawAnimationFrame uses.
      scale = 256;
      if (this.scaleSteps > 1 && scaleStep != this.scaleSteps - 1 && scaleStep != -1) {
         scale = (scaleStep + 1 << 8) / this.scaleSteps;
      }
      // A horizontal flip mirrors the offset and subtracts the unscaled frame width, so the image
      // lands on the other side of the anchor. Offset 3 and width 10 at x = 100 give 87, spanning
      // 87 to 97 as the mirror of 103 to 113.
      if ((transformFlags & 1) != 0) {
         dstX = baseX - ((frameEntries[idx0 + this.rowStride] * scale >> 8) + (frameWidths[imageIdx] & 255));
      } else {
         dstX = baseX + (frameEntries[idx0 + this.rowStride] * scale >> 8);
      }
      if ((transformFlags & 2) != 0) {
         dstY = baseY - ((frameEntries[idx0 + this.rowStride2] * scale >> 8) + (frameHeights[imageIdx] & 255));
      } else {
         dstY = baseY + (frameEntries[idx0 + this.rowStride2] * scale >> 8);
      }
      // XOR lets an entry's own flip cancel the caller's, so both flipping horizontally draws
      // unflipped.
      transform = transformFlags ^ entryFlags & 15;
      // Atlas mode cuts the frame out of the layer's single image by its source offset and size.
      if (this.hasOffsets) {
         graphics.drawRegion(this.imageCache[this.currentPalette][0], offsetX[imageIdx] & 255, offsetY[imageIdx] & 255, frameWidths[imageIdx] & 255, frameHeights[imageIdx] & 255, flipTransform[transform & 7], dstX, dstY, 0);
      } else if (this.scaleSteps > 1 && scaleStep != this.scaleSteps - 1 && scaleStep != -1) {
         // Frames too small at this step have no image and are skipped. The width is rounded and
         // the height truncated as when the image was built, so the region matches its size.
         if (this.scaledImageCache[this.currentPalette][scaleStep][imageIdx] != null) {
            scaledWidth = (frameWidths[imageIdx] & 255) * scale;
            if ((scaledWidth & 255) > 127) {
               scaledWidth += 256;
            }
            scaledHeight = (frameHeights[imageIdx] & 255) * scale;
            graphics.drawRegion(this.scaledImageCache[this.currentPalette][scaleStep][imageIdx], 0, 0, scaledWidth >> 8, scaledHeight >> 8, flipTransform[transform & 7], dstX, dstY, 0);
         }
      } else {
         graphics.drawRegion(this.imageCache[this.currentPalette][imageIdx], 0, 0, frameWidths[imageIdx] & 255, frameHeights[imageIdx] & 255, flipTransform[transform & 7], dstX, dstY, 0);
      }
   }

   /**
    * Maps progress out of total onto the animation's frames and clamps at the last. With 8 frames,
    * 3 of 4 picks frame 6, and 4 of 4 would give 8, clamped to 7. total must not be zero.
    */
   public final void drawAnimationProgress(int anim, int x, int y, int flags, int progress, int total, int scaleStep) {
      int count;
      int frame;
      count = animFrameCount(anim);
      if ((frame = progress * count / total) > count - 1) {
         frame = count - 1;
      }
      this.drawAnimationFrame(anim, frame, x, y, scaleStep);
   }

   public static void setOffset(int value) {
      spacing = value;
   }

   public static int getOffset() {
      return spacing;
   }

   /**
    * The first byte holds the palette count in its high nibble and colours per palette in its low
    * nibble. Two bytes per colour follow, then the glyph count and a signed line height; the rest
    * is kept as glyph data.
    */
   public final void loadFont(byte[] fontData) {
      int pos;
      int alpha;
      int red;
      int green;
      int blue;
      short offset;
      short rectStart;
      int rectCount;
      layerCount = (fontData[0] & 240) >> 4;
      colorsPerRow = fontData[0] & 15;
      palettes = new int[layerCount][this.colorsPerRow];
      idx = 0;
      while (idx < layerCount) {
         layerIdx = 0;
         while (layerIdx < colorsPerRow) {
            pos = (idx * colorsPerRow + layerIdx << 1) + 1;
            // Each nibble moves to the top of its channel without repeating, so bytes 0xF8, 0x0F
            // give 0xF08000F0, unlike load, which repeats nibbles.
            alpha = fontData[pos] & 240;
            red = (fontData[pos] & 15) << 4;
            green = fontData[pos + 1] & 240;
            blue = (fontData[pos + 1] & 15) << 4;
            palettes[idx][layerIdx] = (alpha << 24) + (red << 16) + (green << 8) + blue;
            ++layerIdx;
         }
         ++idx;
      }
      idx = 1 + (layerCount * colorsPerRow << 1);
      frameTotal = fontData[idx++] & 255;
      lineHeight = fontData[idx++];
      pixelData = new byte[fontData.length - idx];
      System.arraycopy(fontData, idx, pixelData, 0, pixelData.length);
      frameDataOffsets = new short[frameTotal];
      offset = 0;
      idx = 0;
      while (idx < frameTotal) {
         frameDataOffsets[idx] = offset;
         rectStart = (short)(offset + 1);
         rectCount = 0;
         // With two colours and a count byte of 0x21 a glyph has 3 rectangles, so the next glyph
         // starts 1 + 1 + 6 = 8 bytes later.
         for (int color = 0; color < colorsPerRow; color += 2) {
            rectCount = rectCount + ((pixelData[rectStart + (color >> 1)] & 240) >> 4) + (pixelData[rectStart + (color >> 1)] & 15);
         }
         // header byte, one nibble per color and two bytes per rectangle
         offset = (short)(rectStart + ((rectCount << 1) + (colorsPerRow >> 1) + colorsPerRow % 2));
         ++idx;
      }
   }

   /**
    * Returns the widest newline-separated line in pixels and stores the line total in lineCount.
    * Byte 92 or 12 skips itself and the palette digit after it. Each glyph adds its width nibble
    * plus letterGap, minus one trailing gap: widths 5 and 4 with gap 1 give 10. An empty range
    * returns -letterGap.
    */
   private int measureLineWidth(byte[] text, int offset, int end) {
      int lineWidth;
      int charCode;
      int maxWidth;
      lineWidth = 0;
      maxWidth = 0;
      lineCount = 1;
      idx = offset;
      while (idx < end) {
         if ((charCode = text[idx] & 255) == 92 || charCode == 12) {
            ++idx;
         } else if (charCode == 10) {
            if (lineWidth > maxWidth) {
               maxWidth = lineWidth;
            }
            lineWidth = 0;
            ++lineCount;
         } else {
            lineWidth += ((pixelData[frameDataOffsets[charMap[charCode]]] & 240) >> 4) + letterGap;
         }
         ++idx;
      }
      if (lineWidth > maxWidth) {
         maxWidth = lineWidth;
      }
      return maxWidth - letterGap;
   }

   /**
    * Draws text from start up to end on one line. Anchor bit 1 centres and bit 8 right-aligns
    * using the measured width; bit 32 raises the text by lineHeight and bit 2 by half of it.
    */
   private void drawTextRange(byte[] text, int startX, int startY, int start, int end, int anchor) {
      int rectW;
      int rectH;
      int rectX;
      int rectY;
      int charCode;
      int y;
      int charWidth;
      int cy;
      int cx;
      int iterator;
      int x;
      int lineWidth;
      x = startX;
      y = startY;
      lineWidth = 0;
      // Width is measured only when alignment or the highlight box needs it.
      if ((anchor & 9) != 0 || Animation.highlight) {
         lineWidth = this.measureLineWidth(text, start, end);
         if ((anchor & 1) != 0) {
            x -= lineWidth >> 1;
         }
         if ((anchor & 8) != 0) {
            x -= lineWidth;
         }
      }
      if ((anchor & 32) != 0) {
         y -= lineHeight;
      }
      if ((anchor & 2) != 0) {
         y -= lineHeight >> 1;
      }
      if (Animation.highlight) {
         // -16776961 is 0xFF0000FF, opaque blue; the box starts one pixel above and left of the
         // text.
         graphics.setColor(-16776961);
         graphics.fillRect(x - 1, y - 1, lineWidth + 1, lineHeight);
         Animation.highlight = false;
      }
      frameCount = start;
      while (frameCount < end) {
         // The palette chosen by an escape stays in currentPalette after this call and applies to
         // later text until another escape.
         if ((charCode = text[frameCount] & 255) == 92 || charCode == 12) {
            // escape character followed by a digit selects the palette
            currentPalette = (text[++frameCount] & 255) - 48;
         } else {
            int dataIdx;
            int yShift;
            byte charIdx;
            dataIdx = frameDataOffsets[charIdx = charMap[charCode]];
            charWidth = (pixelData[dataIdx] & 240) >> 4;
            // Bits 0-2 of the header shift the glyph down, or up when bit 3 is set, so header 0x5B
            // gives width 5 and shift -3.
            yShift = pixelData[dataIdx] & 7;
            if ((pixelData[dataIdx] & 8) != 0) {
               yShift = -yShift;
            }
            cy = y + yShift;
            ++dataIdx;
            iterator = 0;
            // Unpacks two rectangle counts per byte, leaving dataIdx at the first rectangle.
            while (iterator < colorsPerRow) {
               scratch[iterator] = (byte)((pixelData[dataIdx] & 240) >> 4);
               scratch[iterator + 1] = (byte)(pixelData[dataIdx++] & 15);
               iterator += 2;
            }
            iterator = 0;
            // Rectangles follow colour by colour, each as an x,y nibble byte then a width,height
            // nibble byte relative to the glyph's top-left.
            while (iterator < colorsPerRow) {
               cx = x;
               graphics.setColor(palettes[currentPalette][iterator]);
               layerIdx = 0;
               while (layerIdx < scratch[iterator]) {
                  rectX = (pixelData[dataIdx] & 240) >> 4;
                  rectY = pixelData[dataIdx++] & 15;
                  rectW = (pixelData[dataIdx] & 240) >> 4;
                  rectH = pixelData[dataIdx++] & 15;
                  graphics.fillRect(cx + rectX, cy + rectY, rectW, rectH);
                  ++layerIdx;
               }
               ++iterator;
            }
            x += charWidth + letterGap;
         }
         ++frameCount;
      }
   }

   /**
    * Runs the same wrapping as drawWrappedText without drawing; the two must stay in step so
    * vertical centring matches what is drawn.
    */
   public final int measureTextHeight(byte[] text, int maxWidth) {
      int charCode;
      int breakOffset;
      int lineWidth;
      int lineCount;
      int pos;
      lineWidth = 0;
      breakOffset = -1;
      lineCount = 0;
      pos = 0;
      while (pos < text.length) {
         // Only the backslash byte is skipped here; the byte after it is measured like any other.
         if ((charCode = text[pos] & 255) == 92) {
            ++pos;
            continue;
         }
         // Remembers the last space or newline reached while the line still fits.
         if (lineWidth < maxWidth && (charCode == 32 || charCode == 10)) {
            breakOffset = pos;
         }
         // On overflow or newline the scan returns to that break, or breaks at the current byte if
         // none was seen; the break byte's width then starts the next line.
         if (lineWidth >= maxWidth || charCode == 10) {
            lineWidth = 0;
            ++lineCount;
            if (breakOffset == -1) {
               breakOffset = pos;
            }
            pos = breakOffset;
            breakOffset = -1;
         }
         lineWidth += ((pixelData[frameDataOffsets[charMap[charCode]]] & 240) >> 4) + letterGap;
         ++pos;
      }
      // Three lines of height 10 with spacing 2 give 3 * 12 - 2 = 34.
      return (lineCount + 1) * (lineHeight + spacing) - spacing;
   }

   public final void drawText(byte[] text, int x, int y, int anchor) {
      this.drawTextRange(text, x, y, 0, text.length, anchor);
   }

   /**
    * Draws text wrapped at maxWidth with one drawTextRange call per line and returns the block
    * height. Anchor bit 2 centres the whole block vertically using measureTextHeight.
    */
   public final int drawWrappedText(byte[] text, int x, int y, int maxWidth, int anchor) {
      int textHeight;
      int pos;
      int lineWidth;
      int lineStart;
      int breakOffset;
      int charCode;
      lineStart = 0;
      lineWidth = 0;
      breakOffset = -1;
      textHeight = this.measureTextHeight(text, maxWidth);
      if ((anchor & 2) != 0) {
         y -= textHeight >> 1;
      }
      pos = 0;
      while (pos < text.length) {
         if ((charCode = text[pos] & 255) == 92) {
            ++pos;
            continue;
         }
         if (lineWidth < maxWidth && (charCode == 32 || charCode == 10)) {
            breakOffset = pos;
         }
         if (lineWidth >= maxWidth || charCode == 10) {
            lineWidth = 0;
            if (breakOffset == -1) {
               breakOffset = pos;
            }
            // Draws up to the break but not the break itself, with the vertical anchor bits
            // removed since the block is already placed; the next line starts just after the
            // break.
            this.drawTextRange(text, x, y, lineStart, breakOffset, anchor & styleMask);
            pos = breakOffset;
            breakOffset = -1;
            lineStart = pos + 1;
            y += lineHeight + spacing;
         }
         lineWidth += ((pixelData[frameDataOffsets[charMap[charCode]]] & 240) >> 4) + letterGap;
         ++pos;
      }
      // The last stretch, from the final break to the end, is always drawn, even when empty.
      this.drawTextRange(text, x, y, lineStart, text.length, anchor & styleMask);
      return textHeight;
   }

   /**
    * Width of the widest line in the byte block that GameCanvas.getBlockBytes returns for
    * resourceId.
    */
   public final int measureResource(int resourceId) {
      int byteLen;
      byte[] textBytes;
      textBytes = GameCanvas.getBlockBytes(resourceId);
      byteLen = textBytes.length;
      return this.measureLineWidth(textBytes, 0, byteLen);
   }

   /**
    * Converts with getBytes in the default encoding; each resulting byte is looked up in charMap
    * as one glyph.
    */
   public final void drawText(String text, int x, int y, int anchor) {
      this.drawText(text.getBytes(), x, y, anchor);
   }

   public final int drawWrappedText(String text, int x, int y, int maxWidth, int anchor) {
      return this.drawWrappedText(text.getBytes(), x, y, maxWidth, anchor);
   }

   public final int measureText(String text) {
      byte[] bytes;
      bytes = text.getBytes();
      return this.measureLineWidth(bytes, 0, bytes.length);
   }
}
