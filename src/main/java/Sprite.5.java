import javax.microedition.lcdui.Image;

/**
 * Holds palettes, per-slot module data and optionally cached images, all decoded from a
 * little-endian byte stream that the readers here walk with a running offset.
 */
public final class Sprite {
    protected static final byte[] PNG_SIGNATURE = {-119, 80, 78, 71, 13, 10, 26, 10};
    protected static final byte[] PLTE_TYPE = {80, 76, 84, 69};
    int[] frameXOffsets;
    int[] frameYOffsets;
    int[] frameFlags2;
    int[] intArrayA;
    int[] intArrayB;
    short chunkType;
    int layerCount;
    int layerSize;
    int flags;
    public short[] frameOffsets;
    short[] frameSizesWide;
    short[] frameOffsetsShort;
    short[][] frameWordTables;
    byte[] frameSizesByte;
    byte[] frameBytes2;
    byte[] alphaBytes2;
    byte[][] frameByteTables;
    int[][] frameIntTables;
    int[] frameIntsArray;
    Image[][] frameImages2;
    Image[][][] frameImages;
    short[][][] shortTables;
    int bitMask;
    int bitShift;
    private int blockHeight;
    private int baseAdvance;
    private boolean underline = false;
    int currentFrame = -1;
    public int slotCount;
    boolean alphaDirty;
    boolean colorDirty;
    public static int[] sharedBuffer;
    static int pixelCount2;
    public static int[] pixelBuffer;

    /**
     * Reads a 16-bit little-endian count, then that many sizes, then offsets (or derives them),
     * and returns the offset just past what it consumed. A count of zero, or one of 32768 or more
     * (negative as a short), allocates nothing and consumes only the two count bytes.
     */
    private int readRowData2(int offset, byte[] buffer) {
        short itemCount = (short) ((buffer[offset++] & 255) + ((buffer[offset++] & 255) << 8));
        if (itemCount > 0) {
            // Sizes are kept as bytes unless wide sizes are forced by Config or enabled by Config
            // together with header flag bit 524288. The branch below must choose the same array
            // that this one allocates.
            if (!Config.wideFrameSizes && (!Config.wideFrameSizesByFlag || (this.flags & 524288) == 0)) {
                this.frameSizesByte = new byte[itemCount];
            } else {
                this.frameSizesWide = new short[itemCount];
            }
            this.frameOffsets = new short[itemCount];
            short cumulative = 0;
            if (!Config.wideFrameSizes && !Config.wideFrameSizesByFlag || (this.flags & 524288) == 0) {
                if (Config.wideFrameSizes) {
                    offset = expandBytesToShorts(buffer, offset, this.frameSizesWide, 0, itemCount, true);
                } else {
                    System.arraycopy(buffer, offset, this.frameSizesByte, 0, itemCount);
                    offset += itemCount;
                }
            } else {
                offset = expandBytesToShorts(buffer, offset, this.frameSizesWide, 0, itemCount, false);
            }
            // Example: sizes 3, 5, 2 give offsets 0, 3, 8. The sum is a short, so it wraps past
            // 32767.
            if (Config.deriveFrameOffsets) {
                // offsets are the running sum of the sizes
                for (int i = 0; i < itemCount; i++) {
                    this.frameOffsets[i] = cumulative;
                    cumulative = (short) (cumulative + ((short) getFrameSize(i)));
                }
            } else {
                offset = expandBytesToShorts(buffer, offset, this.frameOffsets, 0, itemCount, false);
            }
        }
        return offset;
    }

    /**
     * Reads the palettes, the chunk type and then the module data for every slot, and returns the
     * offset after the last byte read. It returns the offset unchanged when the stream is already
     * at its end, or when header flags are in use and bit 16777216 is clear.
     */
    private int decodeFrame(int offset, byte[] data, int loadFlags, int height) {
        if ((Config.useHeaderFlags && (this.flags & 16777216) == 0) || offset >= data.length) {
            return offset;
        }
        // pixel format of the palette entries
        short w = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
        this.layerCount = data[offset++] & 255;
        this.layerSize = data[offset++] & 255;
        // A size byte of 0 stands for 256 entries under these encodings.
        if ((Config.paletteSizeWrapsAlt || Config.paletteSizeWraps || Config.encodingA256) && this.layerSize == 0) {
            this.layerSize = 256;
        }
        if (Config.useShortPalettes) {
            // The tables have Config.maxPalettes rows and are reused across calls, so layerCount
            // must not exceed that value.
            if (this.frameWordTables == null) {
                this.frameWordTables = new short[Config.maxPalettes][];
            }
        } else if (this.frameIntTables == null) {
            this.frameIntTables = new int[Config.maxPalettes][];
        }
        for (int l = 0; l < this.layerCount; l++) {
            // With image caching, only palettes whose bit is set in loadFlags are decoded; the
            // others are skipped further down. Bit l selects palette l.
            if (!Config.cacheImages || (loadFlags & (1 << l)) != 0) {
                if (Config.useShortPalettes) {
                    this.frameWordTables[l] = new short[this.layerSize];
                } else {
                    this.frameIntTables[l] = new int[this.layerSize];
                }
                if (Config.formatArgb8888 && w == -30584) {
                    for (int p = 0; p < this.layerSize; p++) {
                        if (Config.useShortPalettes) {
                            // This keeps the top nibble of each of the four bytes: byte 0 goes to
                            // bits 0-3 and byte 3, the alpha, goes to bits 12-15. alphaDirty means
                            // some entry is not fully opaque, and colorDirty means some alpha is
                            // neither 0 nor full.
                            int s = ((data[offset] & 240) >> 4) + (data[offset + 1] & 240) + ((data[offset + 2] & 240) << 4) + ((data[offset + 3] & 240) << 8);
                            offset += 4;
                            if ((s & 61440) != 61440) {
                                this.alphaDirty = true;
                                if ((s & 61440) != 0) {
                                    this.colorDirty = true;
                                }
                            }
                            this.frameWordTables[l][p] = (short) (s & 65535);
                        } else {
                            int w2 = (data[offset] & 255) + ((data[offset + 1] & 255) << 8) + ((data[offset + 2] & 255) << 16) + ((data[offset + 3] & 255) << 24);
                            offset += 4;
                            if ((w2 & -16777216) != -16777216) {
                                this.alphaDirty = true;
                                if ((w2 & -16777216) != 0) {
                                    this.colorDirty = true;
                                }
                            }
                            this.frameIntTables[l][p] = w2;
                        }
                    }
                } else if (Config.formatArgb4444 && w == 17476) {
                    for (int p2 = 0; p2 < this.layerSize; p2++) {
                        short s2 = (short) ((data[offset] & 255) + ((data[offset + 1] & 255) << 8));
                        offset += 2;
                        if ((s2 & 61440) != 61440) {
                            this.alphaDirty = true;
                            if ((s2 & 61440) != 0) {
                                this.colorDirty = true;
                            }
                        }
                        if (Config.useShortPalettes) {
                            this.frameWordTables[l][p2] = (short) (s2 & 65535);
                        } else {
                            // Each nibble is doubled to widen it to 8 bits; for example, 0xF84C
                            // becomes 0xFF8844CC.
                            this.frameIntTables[l][p2] = ((s2 & 61440) << 16) | ((s2 & 61440) << 12) | ((s2 & 3840) << 12) | ((s2 & 3840) << 8) | ((s2 & 240) << 8) | ((s2 & 240) << 4) | ((s2 & 15) << 4) | (s2 & 15);
                        }
                    }
                } else if (Config.formatArgb1555 && w == 21781) {
                    for (int p3 = 0; p3 < this.layerSize; p3++) {
                        int a3 = -16777216;
                        short w3 = (short) ((data[offset] & 255) + ((data[offset + 1] & 255) << 8));
                        offset += 2;
                        // The top bit is the opacity bit, and a clear bit makes the entry fully
                        // transparent. This format never sets colorDirty.
                        if ((w3 & 32768) != 32768) {
                            a3 = 0;
                            this.alphaDirty = true;
                        }
                        if (Config.useShortPalettes) {
                            // 5-bit channels are shifted up to 8 bits, then reduced to 4444 by
                            // keeping the top nibble of each channel.
                            int a4 = a3 | ((w3 & 31744) << 9) | ((w3 & 992) << 6) | ((w3 & 31) << 3);
                            this.frameWordTables[l][p3] = (short) ((((a4 >> 24) & 240) << 8) | ((((a4 >> 16) & 240) << 4) | (((a4 >> 8) & 240) | ((a4 & 240) >> 4))));
                        } else {
                            int a5 = a3 | ((w3 & 31744) << 9) | ((w3 & 992) << 6) | ((w3 & 31) << 3);
                            // A transparent 0xF800F8 (red and blue at 31 << 3) is rewritten to
                            // 0xFF00FF, so it equals the key used by the 888 format.
                            this.frameIntTables[l][p3] = a5 == 16253176 ? 16711935 : a5;
                        }
                    }
                } else if (Config.formatRgb565 && w == 25861) {
                    for (int p4 = 0; p4 < this.layerSize; p4++) {
                        int a6 = -16777216;
                        short w4 = (short) ((data[offset] & 255) + ((data[offset + 1] & 255) << 8));
                        offset += 2;
                        // 0xF81F is the transparent key; it widens to 0xF800F8, which the next
                        // branch rewrites as above.
                        if ((w4 & 65535) == 63519) {
                            a6 = 0;
                            this.alphaDirty = true;
                        }
                        if (Config.useShortPalettes) {
                            int a7 = a6 | ((w4 & 63488) << 8) | ((w4 & 2016) << 5) | ((w4 & 31) << 3);
                            this.frameWordTables[l][p4] = (short) ((((a7 >> 24) & 240) << 8) | ((((a7 >> 16) & 240) << 4) | (((a7 >> 8) & 240) | ((a7 & 240) >> 4))));
                        } else {
                            int a8 = a6 | ((w4 & 63488) << 8) | ((w4 & 2016) << 5) | ((w4 & 31) << 3);
                            this.frameIntTables[l][p4] = a8 == 16253176 ? 16711935 : a8;
                        }
                    }
                } else if (!Config.formatRgb332 || w != 12803) {
                    if (Config.formatRgb888 && w == -30712) {
                        // 888 entries carry no partial alpha, so colorDirty is cleared here,
                        // including any value left by an earlier palette.
                        this.colorDirty = false;
                        for (int p5 = 0; p5 < this.layerSize; p5++) {
                            if (Config.useShortPalettes) {
                                int g4 = ((data[offset] & 240) >> 4) + (data[offset + 1] & 240) + ((data[offset + 2] & 240) << 4);
                                offset += 3;
                                // 0x0F0F is the 0xFF00FF key reduced to nibbles. The key stays at
                                // alpha 0, and every other entry is made opaque.
                                if (g4 == 3855) {
                                    this.alphaDirty = true;
                                } else {
                                    g4 |= 61440;
                                }
                                this.frameWordTables[l][p5] = (short) (g4 & 65535);
                            } else {
                                int c7 = (data[offset] & 255) + ((data[offset + 1] & 255) << 8) + ((data[offset + 2] & 255) << 16);
                                offset += 3;
                                if (c7 == 16711935) {
                                    this.alphaDirty = true;
                                } else {
                                    c7 |= -16777216;
                                }
                                this.frameIntTables[l][p5] = c7;
                            }
                        }
                    }
                } else {
                    for (int p6 = 0; p6 < this.layerSize; p6++) {
                        int a9 = -16777216;
                        int w5 = data[offset] & 255;
                        offset++;
                        // The byte 192 is the transparent key for this format.
                        if (w5 == 192) {
                            a9 = 0;
                            this.alphaDirty = true;
                        }
                        if (Config.useShortPalettes) {
                            int a10 = a9 | ((w5 & 224) << 16) | ((w5 & 28) << 11) | ((w5 & 3) << 6);
                            this.frameWordTables[l][p6] = (short) ((((a10 >> 24) & 240) << 8) | ((((a10 >> 16) & 240) << 4) | (((a10 >> 8) & 240) | ((a10 & 240) >> 4))));
                        } else {
                            this.frameIntTables[l][p6] = a9 | ((w5 & 224) << 16) | ((w5 & 28) << 11) | ((w5 & 3) << 6);
                        }
                    }
                }
            } else {
                // A skipped palette advances 4 bytes per entry for the 8888 tag and 2 bytes for
                // every other tag.
                offset += w == -30584 ? this.layerSize * 4 : this.layerSize * 2;
            }
        }
        this.chunkType = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
        if (Config.encodingA640 && this.chunkType == -22976 || Config.encodingA127 && this.chunkType == -24281
                || Config.encodingA256 && this.chunkType == -23978 || Config.encodingA064 && this.chunkType == -24476
                || Config.encodingA128 && this.chunkType == -24280 || Config.encodingA562 && this.chunkType == -23198
                || Config.encoding03A5 && this.chunkType == 933 || Config.encoding05A3 && this.chunkType == 1443) {
            // These chunk types force both dirty flags whatever the palette held.
            this.alphaDirty = true;
            this.colorDirty = true;
        }
        if ((Config.encoding64F0 || Config.encodingA640) && (this.chunkType == 25840 || this.chunkType == -22976)) {
            // mask and bit count wide enough for a palette index
            int l2 = this.layerSize - 1;
            this.bitMask = 1;
            this.bitShift = 0;
            while (l2 != 0) {
                l2 >>= 1;
                this.bitMask <<= 1;
                this.bitShift++;
            }
            this.bitMask--;
        }
        // With no slots, nothing after the chunk type is read.
        if (this.slotCount > 0) {
            if (Config.cacheImages) {
                if (!Config.disableVariants && (Config.enableVariants || Config.enableVariantsAlt)) {
                    paintLayers(true, height);
                    if (this.frameImages == null) {
                        this.frameImages = new Image[this.layerCount][][];
                    }
                } else if (this.frameImages2 == null) {
                    this.frameImages2 = new Image[this.layerCount][];
                }
                for (int l3 = 0; l3 < this.layerCount; l3++) {
                    if (!Config.disableVariants && (Config.enableVariants || Config.enableVariantsAlt)) {
                        // A slot's variant count is one more than the highest bit set in its
                        // alphaBytes2 mask below Config.maxVariants, and at least 1. For example,
                        // mask 0b101 gives 3.
                        if ((loadFlags & (1 << l3)) != 0 && this.frameImages[l3] == null) {
                            this.frameImages[l3] = new Image[this.slotCount][];
                            for (int f = 0; f < this.slotCount; f++) {
                                int segs = 1;
                                for (int j2 = 0; j2 < Config.maxVariants; j2++) {
                                    if (Config.useVariantMasks && (this.alphaBytes2[f] & (1 << j2)) != 0) {
                                        segs = j2 + 1;
                                    }
                                }
                                this.frameImages[l3][f] = new Image[segs];
                            }
                        }
                    } else if ((loadFlags & (1 << l3)) != 0 && this.frameImages2[l3] == null) {
                        this.frameImages2[l3] = new Image[this.slotCount];
                    }
                }
                if (Config.keepModuleData) {
                    if (Config.separateModuleArrays) {
                        this.frameByteTables = new byte[this.slotCount][];
                    } else {
                        if (Config.useShortOffsets) {
                            this.frameOffsetsShort = new short[this.slotCount];
                        } else {
                            this.frameIntsArray = new int[this.slotCount];
                        }
                        // first pass only sums the sizes to lay out one shared buffer
                        int frameArrayLength = 0;
                        int tablePos = offset;
                        for (int f2 = 0; f2 < this.slotCount; f2++) {
                            int size;
                            // Header flag bit 128 selects 4-byte size fields; otherwise they are 2
                            // bytes, read as signed.
                            if ((this.flags & 128) != 0) {
                                size = (data[offset] & 255) + ((data[offset + 1] & 255) << 8) + ((data[offset + 2] & 255) << 16) + ((data[offset + 3] & 255) << 24);
                                offset += 4;
                            } else {
                                size = (short) ((data[offset] & 255) + ((data[offset + 1] & 255) << 8));
                                offset += 2;
                            }
                            if (Config.useShortOffsets) {
                                // Starts are stored as shorts, so they hold only while the running
                                // total stays below 32768.
                                this.frameOffsetsShort[f2] = (short) frameArrayLength;
                            } else {
                                this.frameIntsArray[f2] = frameArrayLength;
                            }
                            // Example: sizes 10, 4, 7 give starts 0, 10, 14 and a 21-byte buffer.
                            frameArrayLength += size;
                            offset += size;
                        }
                        // Rewinds so that the copy loop reads the same size fields a second time.
                        offset = tablePos;
                        this.frameBytes2 = new byte[frameArrayLength];
                    }
                    for (int f3 = 0; f3 < this.slotCount; f3++) {
                        int row;
                        if ((this.flags & 128) != 0) {
                            row = (data[offset] & 255) + ((data[offset + 1] & 255) << 8) + ((data[offset + 2] & 255) << 16) + ((data[offset + 3] & 255) << 24);
                            offset += 4;
                        } else {
                            row = (short) ((data[offset] & 255) + ((data[offset + 1] & 255) << 8));
                            offset += 2;
                        }
                        if (Config.separateModuleArrays) {
                            this.frameByteTables[f3] = new byte[row];
                        }
                        System.arraycopy(data, offset, getFrameBytes(f3), getFrameDelay(f3), row);
                        offset += row;
                    }
                    // The extra tables are present unless header flags are in use and bit 33554432
                    // is clear. They are five runs of 4-byte ints: two of layerCount, then three
                    // of slotCount.
                    if (!Config.useHeaderFlags || (this.flags & 33554432) != 0) {
                        this.intArrayA = new int[this.layerCount];
                        this.intArrayB = new int[this.layerCount];
                        this.frameXOffsets = new int[this.slotCount];
                        this.frameYOffsets = new int[this.slotCount];
                        this.frameFlags2 = new int[this.slotCount];
                        for (int l4 = 0; l4 < this.layerCount; l4++) {
                            this.intArrayA[l4] = (data[offset] & 255) + ((data[offset + 1] & 255) << 8) + ((data[offset + 2] & 255) << 16) + ((data[offset + 3] & 255) << 24);
                            offset += 4;
                        }
                        for (int l5 = 0; l5 < this.layerCount; l5++) {
                            this.intArrayB[l5] = (data[offset] & 255) + ((data[offset + 1] & 255) << 8) + ((data[offset + 2] & 255) << 16) + ((data[offset + 3] & 255) << 24);
                            offset += 4;
                        }
                        for (int f4 = 0; f4 < this.slotCount; f4++) {
                            this.frameXOffsets[f4] = (data[offset] & 255) + ((data[offset + 1] & 255) << 8) + ((data[offset + 2] & 255) << 16) + ((data[offset + 3] & 255) << 24);
                            offset += 4;
                        }
                        for (int f5 = 0; f5 < this.slotCount; f5++) {
                            this.frameYOffsets[f5] = (data[offset] & 255) + ((data[offset + 1] & 255) << 8) + ((data[offset + 2] & 255) << 16) + ((data[offset + 3] & 255) << 24);
                            offset += 4;
                        }
                        for (int f6 = 0; f6 < this.slotCount; f6++) {
                            this.frameFlags2[f6] = (data[offset] & 255) + ((data[offset + 1] & 255) << 8) + ((data[offset + 2] & 255) << 16) + ((data[offset + 3] & 255) << 24);
                            offset += 4;
                        }
                    }
                } else {
                    // module data is read again for every selected palette
                    int tablePos2 = offset;
                    for (int l6 = 0; l6 < this.layerCount; l6++) {
                        if ((loadFlags & (1 << l6)) != 0) {
                            boolean paintGraphics = false;
                            // Every selected palette starts again from the first slot's data.
                            offset = tablePos2;
                            for (int f7 = 0; f7 < this.slotCount; f7++) {
                                // pos is the byte length of this slot's data; the jump after the
                                // slot skips exactly that many bytes, whatever the unpacking
                                // consumed.
                                short pos = (short) ((data[offset] & 255) + ((data[offset + 1] & 255) << 8));
                                offset += 2;
                                int subOffset = offset;
                                int w1 = getModuleType(f7);
                                int h = getModuleSubtype(f7);
                                byte[] pixels = null;
                                if (!Config.disableVariants && (Config.enableVariants || Config.enableVariantsAlt)) {
                                    for (int f8 = 0; f8 < Config.maxVariants && f8 < this.frameImages[l6][f7].length; f8++) {
                                        // Only empty entries are built, so a repeat call whose
                                        // loadFlags overlap an earlier one keeps the images
                                        // already made.
                                        if ((!Config.useVariantMasks || ((1 << f8) & this.alphaBytes2[f7]) != 0) && this.frameImages[l6][f7][f8] == null) {
                                            // The pixels are unpacked once per slot and shared by
                                            // all of its variants.
                                            if (pixels == null) {
                                                pixels = unpackPixels(data, offset, w1, h);
                                            }
                                            if (Config.padToEven) {
                                                // Padding repeats for each variant, but once the
                                                // size is even, adding w1 % 2 changes nothing.
                                                w1 += w1 % 2;
                                                h += h % 2;
                                            }
                                            this.frameImages[l6][f7][f8] = createTileImage(l6, paintGraphics, pixels, w1, h, f8);
                                            // Only the first image built for a palette is created
                                            // with paintGraphics false.
                                            paintGraphics = true;
                                        }
                                    }
                                } else if (this.frameImages2[l6][f7] == null) {
                                    pixels = unpackPixels(data, offset, w1, h);
                                    if (Config.padToEven) {
                                        w1 += w1 % 2;
                                        h += h % 2;
                                    }
                                    this.frameImages2[l6][f7] = createTileImage(l6, paintGraphics, pixels, w1, h, 0);
                                    paintGraphics = true;
                                }
                                offset = subOffset + pos;
                            }
                        }
                    }
                }
            } else {
                // Without image caching, module data is always kept, in the same layout as above
                // but without the extra tables.
                if (Config.separateModuleArrays) {
                    this.frameByteTables = new byte[this.slotCount][];
                } else {
                    if (Config.useShortOffsets) {
                        this.frameOffsetsShort = new short[this.slotCount];
                    } else {
                        this.frameIntsArray = new int[this.slotCount];
                    }
                    int frameArrayLength2 = 0;
                    int tablePos3 = offset;
                    for (int f9 = 0; f9 < this.slotCount; f9++) {
                        int size2;
                        if ((this.flags & 128) != 0) {
                            size2 = (data[offset] & 255) + ((data[offset + 1] & 255) << 8) + ((data[offset + 2] & 255) << 16) + ((data[offset + 3] & 255) << 24);
                            offset += 4;
                        } else {
                            size2 = (short) ((data[offset] & 255) + ((data[offset + 1] & 255) << 8));
                            offset += 2;
                        }
                        if (Config.useShortOffsets) {
                            this.frameOffsetsShort[f9] = (short) frameArrayLength2;
                        } else {
                            this.frameIntsArray[f9] = frameArrayLength2;
                        }
                        frameArrayLength2 += size2;
                        offset += size2;
                    }
                    offset = tablePos3;
                    this.frameBytes2 = new byte[frameArrayLength2];
                }
                for (int f10 = 0; f10 < this.slotCount; f10++) {
                    int row3;
                    if ((this.flags & 128) != 0) {
                        row3 = (data[offset] & 255) + ((data[offset + 1] & 255) << 8) + ((data[offset + 2] & 255) << 16) + ((data[offset + 3] & 255) << 24);
                        offset += 4;
                    } else {
                        row3 = (short) ((data[offset] & 255) + ((data[offset + 1] & 255) << 8));
                        offset += 2;
                    }
                    if (Config.separateModuleArrays) {
                        this.frameByteTables[f10] = new byte[row3];
                    }
                    System.arraycopy(data, offset, getFrameBytes(f10), getFrameDelay(f10), row3);
                    offset += row3;
                }
            }
        }
        return offset;
    }

}
