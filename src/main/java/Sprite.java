import javax.microedition.lcdui.Image;

/**
 * Parses one sprite's binary tables. Every reader takes the current offset and returns the offset
 * just past what it consumed, so the readers can be chained. Each field is sized by Config
 * switches and bits of flags, so a reader run under different settings from the ones the data was
 * written with misreads every field that follows.
 */
public final class Sprite {

    protected static final byte[] PNG_SIGNATURE = { -119, 80, 78, 71, 13, 10, 26, 10 };
    protected static final byte[] IHDR_TYPE = { 73, 72, 68, 82 };
    protected static final byte[] PLTE_TYPE = { 80, 76, 84, 69 };
    protected static final byte[] TRNS_CHUNK = { 116, 82, 78, 83 };
    protected static final byte[] IDAT_TYPE = { 73, 68, 65, 84 };
    protected static final byte[] CHUNK_IHDR;
    protected static final byte[] IEND_CHUNK;
    static final byte[] ZLIB_HEADER;
    /**
     * Static scratch state is shared by all instances, so parsing or drawing from two threads at
     * once would overwrite it.
     */
    static byte[] scratchBuffer;
    static int bufferOffset;
    static int pixelCount2;
    static int bitPos;
    public static int[] crcTable;
    static int crcValue;
    int mode;
    public static boolean fastMode;
    public static boolean alphaEnabled;
    public static int frameRows;
    public static int regionX;
    public static int backColor;
    public static int frameCount;
    public static int letterSpacing;
    public static int alphaLevel;
    public static int[] cellX;
    public static int[] cellY;
    int activeIndex = -1;
    static short[][] moduleImageTable;
    static int[] moduleImageWidths;
    static int[] moduleImageHeights;
    static Sprite[][] spriteGrid;
    private int lastFrame = -1;
    private int lastY = -1;
    private int cachedLayer = -1;
    private int cachedToken = -1;
    private boolean dirty = false;
    private byte[] cachedTokens;
    private static final boolean hasCompressedFlag;
    private static int[] tempInts;
    private GlyphSet glyphs;
    private int clipTop;
    private int animIndex;
    private boolean compactMode = false;
    static int savedColor;
    public static int originX;
    public static int originY;
    public static int offsetX;
    public static int lastWidth;
    private boolean columnMode = false;
    private int blockWidth;
    private int blockHeight;
    private int blockX;
    private int blockY;
    private int fixedAdvance = 0;
    private int baseAdvance;
    private boolean underline = false;
    private boolean italic = false;
    static byte[] inflateBuffer;
    /**
     * Takes whatever inflateBuffer holds when this instance is built. Assigning inflateBuffer
     * later does not change this field.
     */
    private byte[] charMap = inflateBuffer;
    private short[][] cellIndices;
    private short cellCount;
    private int[][] cellOffsets;
    private int cellStride;
    private int cellCursor = -1;
    private int[] boundsBuffer = new int[4];
    static short[] charIndexTable;
    static int lastOpcode;
    static int lastColor;
    static int anchorPos;
    int[] palettes;
    Object[][] items;
    short[][] itemX;
    short[][] itemY;
    short[][] itemWidth;
    short[][] itemHeight;
    short[][] itemOffsetX;
    short[][] itemOffsetY;
    int[][] itemFlags;
    static int itemCount;
    static int itemSet;
    private static int moduleCounter;
    static int[] bufferA;
    static short[] moduleRefs;
    static byte[] bytePixels;
    static int[] bufferB;
    public int slotCount;
    byte[] anchorXBytes;
    byte[] anchorYBytes;
    short[] anchorX;
    short[] anchorY;
    short[] moduleTypeWords;
    short[] glyphWidths;
    byte[] dstXByte;
    byte[] dstYByte;
    short[] pointsAll;
    short[] pointIndex;
    byte[] indexBytes;
    short[] indexShorts;
    public short[] indexOffsets;
    byte[] compactBounds;
    short[] horizontalRunsShort;
    byte[] quadBytes;
    short[] verticalRunsShort;
    byte[] extraBytes2;
    short[] extraShorts;
    short[] extraSums;
    byte[] fontTable;
    byte[] bytesRun;
    short[] charIndexShorts;
    byte[] frameFlags;
    short[] hiShorts;
    short[] loShorts;
    byte[] hiBytes;
    byte[] loBytes;
    byte[] extraBytes;
    byte[] frameSizesByte;
    short[] frameSizesWide;
    public short[] frameOffsets;
    byte[] frameBytes;
    byte[] pixelIndexLow;
    short[] pixelIndexHigh;
    byte[] mainBytes;
    short[] moduleXs;
    short[] moduleYs;
    byte[] moduleWidths;
    byte[] moduleHeights;
    byte[] endBytes;
    short[][] moduleRemap;
    private int currentIndex;
    byte[] frameBytes2;
    short[] frameOffsetsShort;
    int[] frameIntsArray;
    byte[][] frameByteTables;
    int flags;
    short[][] frameWordTables;
    int[][] frameIntTables;
    byte[] frameCache;
    public int layerCount;
    int layerSize;
    private int colorIndex;
    boolean alphaDirty;
    boolean colorDirty;
    int pixelCount;
    short chunkType;
    int bitMask;
    int bitShift;
    public static int[] palette;
    static int frameOffsetA;
    static int frameOffsetB;
    static int frameOffsetC;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    short[][][] imageTiles;
    Image[][][] frameImages;
    int[][][] pixelBuffers;
    Image[][] frameImages2;
    int[][][] frameOffsets2;
    Image[][] frameImagesB;
    byte[][][] frameBytesGrid;
    Image[] imageList;
    int[] intArrayA;
    int[] intArrayB;
    int[] frameXOffsets;
    int[] frameYOffsets;
    int[] frameFlags2;
    static int decodeStateA;
    static int decodeStateB;
    static final int[] ORIENT_TABLE_A;
    static final int[] ORIENT_TABLE_B;
    static final int[] ORIENT_TABLE_C;
    static final int[] ORIENT_TABLE_D;
    byte[] alphaRow;
    byte[] alphaBytes;
    byte[] altColors;
    int[] colorInts;
    byte[] alphaBytes2;
    byte fillByte;
    byte[][] extraRows;
    int[] extraInts;
    static int boundsMinX;
    static int boundsMinY;
    static int boundsMaxX;
    static int boundsMaxY;
    static int[] boundsScratch;
    static boolean debugEnabled;
    static boolean hidden;
    static int stateA;
    static int bitFlags;
    private boolean wideIndex;
    static char spaceChar;
    private static boolean altSkipEnabled;
    private static char altSkipChar;
    private int extraState = -1;

    static {
        CHUNK_IHDR = new byte[] {
                8, 3, // bit depth = 8, color = indexed
                0, 0, 0 // compression, filter, interlace
        };
        IEND_CHUNK = new byte[] { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
        ZLIB_HEADER = new byte[] { 120, -100, 1 };
        crcTable = new int[256];
        // The CRC table is filled once here, during class initialisation, before any instance
        // exists.
        buildCrcTable();
        fastMode = false;
        alphaEnabled = false;
        letterSpacing = 0;
        alphaLevel = 0;
        // Read once at class load, because the field is static final. Changing Config.bufferedMode
        // later has no effect on it.
        hasCompressedFlag = Config.bufferedMode;
        tempInts = null;
        lastOpcode = -1;
        lastColor = -1;
        anchorPos = -1;
        itemCount = -1;
        itemSet = -1;
        moduleCounter = 0;
        // Each of these four tables is a permutation of 0..7.
        ORIENT_TABLE_A = new int[] { 0, 2, 1, 3, 5, 7, 4, 6 };
        ORIENT_TABLE_B = new int[] { 1, 0, 3, 2, 6, 7, 4, 5 };
        ORIENT_TABLE_C = new int[] { 2, 3, 0, 1, 5, 4, 7, 6 };
        ORIENT_TABLE_D = new int[] { 4, 5, 6, 7, 3, 2, 1, 0 };
        boundsScratch = new int[4];
        debugEnabled = true;
        hidden = false;
        spaceChar = '|';
    }

    public final void decode(byte[] data, int pos) {
        // Shorthand for load with fixed arguments and no Image.
        load(data, pos, 16777215, 1, (Image) null);
    }

    private int readFrameTable(int pos, byte[] data) {
        // Multi-byte fields are little-endian, low byte first: bytes 0x34, 0x12 give 0x1234. The
        // count is cast to short, so values above 32767 turn negative and, like 0, skip the whole
        // slot block.
        this.slotCount = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
        if (this.slotCount > 0) {
            if (Config.wideAlphaA && (!Config.useFlagMask || (this.flags & 32) != 0)) {
                this.anchorX = new short[this.slotCount];
                this.anchorY = new short[this.slotCount];
            } else if (Config.byteAlphaA && (!Config.useFlagMask || (this.flags & 2) != 0)) {
                this.anchorXBytes = new byte[this.slotCount];
                this.anchorYBytes = new byte[this.slotCount];
            }
            if (Config.wideColorB) {
                this.moduleTypeWords = new short[this.slotCount];
                this.glyphWidths = new short[this.slotCount];
            } else {
                this.dstXByte = new byte[this.slotCount];
                this.dstYByte = new byte[this.slotCount];
            }

            int extraCount = 0;
            int extraTotal = 0;
            // Per-slot extra point lists, created only when the first slot needs one. They are
            // flattened into pointsAll after the loop.
            short[][] extras = (short[][]) null;
            if (Config.hasRunCodes) {
                this.alphaRow = new byte[this.slotCount];
                if (Config.packedRuns) {
                    this.altColors = new byte[this.slotCount];
                } else {
                    this.colorInts = new int[this.slotCount];
                }

                if ((this.flags & 4) != 0) {
                    this.alphaBytes = new byte[this.slotCount];
                }
            }

            // These three flags are declared outside the loop. A slot whose first byte matches no
            // marker leaves pos where it is and reuses the previous slot's flags. Before any
            // marker has been seen, all three are 0, so nothing is read.
            int hasPacked = 0;
            int hasAnchor = 0;
            int hasMain = 0;
            boolean clearFlag = false;

            for (int index = 0; index < this.slotCount; ++index) {
                boolean pairFlag = false;
                boolean quadFlag = false;
                boolean tripleFlag = false;
                if (Config.hasRunCodes) {
                    // The marker byte is consumed only when it matches. Its value fixes the slot
                    // kind in alphaRow and decides which of the colour, anchor and main fields
                    // follow.
                    if ((data[pos] & 255) == 0) {
                        ++pos;
                        this.alphaRow[index] = 0;
                        hasPacked = 0;
                        hasAnchor = 1;
                        hasMain = 1;
                        if ((this.flags & 4) != 0) {
                            // Only marker 0 carries this extra byte, and only when flags bit 4 is
                            // set.
                            this.alphaBytes[index] = data[pos++];
                        }
                    } else if ((data[pos] & 255) == 255) {
                        ++pos;
                        this.alphaRow[index] = 1;
                        hasPacked = 1;
                        hasAnchor = 0;
                        hasMain = 1;
                    } else if ((data[pos] & 255) == 254) {
                        ++pos;
                        this.alphaRow[index] = 2;
                        hasPacked = 1;
                        hasAnchor = 0;
                        hasMain = 1;
                    } else if ((data[pos] & 255) == 253) {
                        ++pos;
                        this.alphaRow[index] = 5;
                        hasPacked = 0;
                        hasAnchor = 0;
                        hasMain = 1;
                    } else if ((data[pos] & 255) == 252) {
                        ++pos;
                        this.alphaRow[index] = 3;
                        hasPacked = 1;
                        hasAnchor = 0;
                        hasMain = 1;
                        pairFlag = true;
                    } else if ((data[pos] & 255) == 251) {
                        ++pos;
                        this.alphaRow[index] = 4;
                        hasPacked = 1;
                        hasAnchor = 0;
                        hasMain = 1;
                        pairFlag = true;
                    } else if ((data[pos] & 255) == 250) {
                        ++pos;
                        this.alphaRow[index] = 6;
                        hasPacked = 1;
                        hasAnchor = 0;
                        hasMain = 0;
                        quadFlag = true;
                    } else if ((data[pos] & 255) == 249) {
                        ++pos;
                        this.alphaRow[index] = 7;
                        hasPacked = 1;
                        hasAnchor = 0;
                        hasMain = 0;
                        quadFlag = true;
                    } else if ((data[pos] & 255) == 248) {
                        ++pos;
                        this.alphaRow[index] = 8;
                        hasPacked = 1;
                        hasAnchor = 0;
                        hasMain = 1;
                        quadFlag = false;
                    } else if ((data[pos] & 255) == 247) {
                        ++pos;
                        this.alphaRow[index] = 9;
                        hasPacked = 1;
                        tripleFlag = true;
                        hasAnchor = 0;
                        hasMain = 1;
                        quadFlag = false;
                    }
                } else if ((data[pos] & 255) == 0) {
                    ++pos;
                    hasPacked = 0;
                    hasAnchor = 1;
                    hasMain = 1;
                } else if (Config.altSkipMode && (data[pos] & 255) == 253) {
                    ++pos;
                    hasPacked = 0;
                    hasAnchor = 1;
                    hasMain = 1;
                    clearFlag = true;
                }

                int packed;
                if (Config.hasRunCodes) {
                    // The read order per slot is: marker, colour, triple extras, anchor, main
                    // values, then pair or quad extras. It must match the stream order exactly.
                    if (hasPacked != 0) {
                        if (Config.packedRuns) {
                            // In packed mode only the low byte of the 4-byte colour is kept, and
                            // the other three bytes are skipped.
                            this.altColors[index] = data[pos++];
                            pos += 3;
                        } else {
                            this.colorInts[index] = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
                        }
                    }

                    if (tripleFlag) {
                        if (extras == null) {
                            extras = new short[this.slotCount][];
                        }

                        short[] entry;
                        (entry = new short[3])[0] = (short) ((packed = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24)) & '\uffff');
                        entry[1] = (short) (packed >> 16 & '\uffff');
                        entry[2] = (short) data[pos++];
                        extras[index] = entry;
                        ++extraCount;
                        extraTotal += 3;
                    }
                }

                if (hasAnchor != 0) {
                    if (Config.wideAlphaA && (!Config.useFlagMask || (this.flags & 32) != 0)) {
                        this.anchorX[index] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                        this.anchorY[index] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                    } else if (Config.byteAlphaA && (!Config.useFlagMask || (this.flags & 2) != 0)) {
                        this.anchorXBytes[index] = data[pos++];
                        this.anchorYBytes[index] = data[pos++];
                    }
                }

                if (hasMain != 0) {
                    if (Config.wideColorB) {
                        if (Config.useFlagMask && (this.flags & 16) == 0) {
                            // When flags bit 16 is clear, each value is a single byte,
                            // zero-extended to 0..255.
                            this.moduleTypeWords[index] = (short) (data[pos++] & 255);
                            this.glyphWidths[index] = (short) (data[pos++] & 255);
                        } else {
                            this.moduleTypeWords[index] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                            this.glyphWidths[index] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                        }
                    } else {
                        this.dstXByte[index] = data[pos++];
                        this.dstYByte[index] = data[pos++];
                    }

                    // The bytes are still read above so pos stays aligned; only the stored values
                    // are zeroed.
                    if (Config.altSkipMode && !Config.hasRunCodes && clearFlag) {
                        if (Config.wideColorB) {
                            this.moduleTypeWords[index] = 0;
                            this.glyphWidths[index] = 0;
                        } else {
                            this.dstXByte[index] = 0;
                            this.dstYByte[index] = 0;
                        }
                    }
                }

                if (Config.hasRunCodes) {
                    if (pairFlag) {
                        if (extras == null) {
                            extras = new short[this.slotCount][];
                        }

                        short[] entry;
                        (entry = new short[2])[0] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                        entry[1] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                        extras[index] = entry;
                        ++extraCount;
                        extraTotal += 2;
                    }

                    if (quadFlag) {
                        if (extras == null) {
                            extras = new short[this.slotCount][];
                        }

                        short[] entry;
                        (entry = new short[4])[0] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                        entry[1] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                        entry[2] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                        entry[3] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                        extras[index] = entry;
                        ++extraCount;
                        extraTotal += 4;
                    }
                }
            }

            if (Config.hasRunCodes && extraCount > 0) {
                this.pointsAll = new short[extraTotal];
                // Holds one (slot index, start offset in pointsAll) pair per slot that has extras.
                // For example, a pair slot 2 and a quad slot 5 give pointIndex {2, 0, 5, 2} and
                // six shorts in pointsAll.
                this.pointIndex = new short[extraCount << 1];
                int outCount = 0;
                short writePos = 0;

                for (short srcIndex = 0; srcIndex < this.slotCount; ++srcIndex) {
                    int runLen;
                    // These lengths must equal the entry sizes allocated above: kinds 3 and 4 take
                    // 2, kinds 6 and 7 take 4, kind 9 takes 3. Kind 8 and the rest have no extras.
                    if (this.alphaRow[srcIndex] != 3 && this.alphaRow[srcIndex] != 4) {
                        if (this.alphaRow[srcIndex] != 6 && this.alphaRow[srcIndex] != 7) {
                            if (this.alphaRow[srcIndex] == 9) {
                                runLen = 3;
                            } else {
                                runLen = -1;
                            }
                        } else {
                            runLen = 4;
                        }
                    } else {
                        runLen = 2;
                    }

                    if (runLen > 0) {
                        this.pointIndex[(outCount << 1) + 0] = srcIndex;
                        this.pointIndex[(outCount << 1) + 1] = writePos;

                        for (int step = 0; step < runLen; ++step) {
                            this.pointsAll[writePos] = extras[srcIndex][step];
                            ++writePos;
                        }

                        // Drops the per-slot array once it has been copied into the flat table.
                        extras[srcIndex] = null;
                        ++outCount;
                    }
                }
            }
        }

        // One trailing byte per slot. This block sits outside the slot block, so it also runs when
        // there are no slots, and then copies nothing.
        if (Config.hasTrailer && (!Config.useFlagMask || (this.flags & 64) != 0)) {
            this.alphaBytes2 = new byte[this.slotCount];
            System.arraycopy(data, pos, this.alphaBytes2, 0, this.slotCount);
            pos += this.slotCount;
        }

        return pos;
    }

    private int readSpriteChunk(int pos, byte[] data) {
        short count;
        // A count above 32767 turns negative through the short cast, and then nothing is read.
        if ((count = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8))) > 0) {
            if (Config.packedFrames) {
                // Packed form keeps 4 raw bytes per entry for later decoding.
                this.fontTable = new byte[count << 2];
                System.arraycopy(data, pos, this.fontTable, 0, this.fontTable.length);
                pos += this.fontTable.length;
            } else {
                if (Config.wideFrameCounts || Config.compressedFlags && (this.flags & 1048576) != 0) {
                    this.charIndexShorts = new short[count];
                } else {
                    this.bytesRun = new byte[count];
                }

                if (Config.wideOffsets) {
                    this.hiShorts = new short[count];
                    this.loShorts = new short[count];
                } else {
                    this.hiBytes = new byte[count];
                    this.loBytes = new byte[count];
                }

                this.frameFlags = new byte[count];
                if (Config.hasExtraBytes && (!Config.useFlagMask || (this.flags & 16384) != 0)) {
                    this.extraBytes = new byte[count];
                }

                for (int idx = 0; idx < count; ++idx) {
                    // The index takes 2 bytes only when bit 1048576 is set and one of the wide or
                    // compressed modes is on. The allocation above uses the same test, so the
                    // right array exists. In wide mode without that bit, one byte is
                    // zero-extended.
                    if (!Config.wideFrameCounts && !Config.compressedFlags || (this.flags & 1048576) == 0) {
                        if (Config.wideFrameCounts) {
                            this.charIndexShorts[idx] = (short) (data[pos++] & 255);
                        } else {
                            this.bytesRun[idx] = data[pos++];
                        }
                    } else {
                        this.charIndexShorts[idx] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                    }

                    if (Config.wideOffsets) {
                        if (Config.useFlagMask && (this.flags & 1024) == 0) {
                            // Narrow offsets here are sign-extended (no & 255), unlike the
                            // zero-extended index above.
                            this.hiShorts[idx] = data[pos++];
                            this.loShorts[idx] = data[pos++];
                        } else {
                            this.hiShorts[idx] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                            this.loShorts[idx] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                        }
                    } else {
                        this.hiBytes[idx] = data[pos++];
                        this.loBytes[idx] = data[pos++];
                    }

                    if (Config.hasExtraBytes && (!Config.useFlagMask || (this.flags & 16384) != 0)) {
                        this.extraBytes[idx] = data[pos++];
                    }

                    // The flag byte always comes last in each entry.
                    this.frameFlags[idx] = data[pos++];
                }
            }
        }
        return pos;
    }

    private int readCellTable(int pos, byte[] data) {
        short count;
        // Optional span block of count * 4 values: raw bytes when flags bit 1024 is clear, shorts
        // when it is set.
        if (Config.hasSpanBytes && (this.flags & 32768) != 0) {
            count = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            if ((this.flags & 1024) == 0) {
                this.extraBytes2 = new byte[count << 2];
                System.arraycopy(data, pos, this.extraBytes2, 0, count << 2);
                pos += count << 2;
            } else {
                this.extraShorts = new short[count << 2];
                pos = this.expandBytesToShorts(data, pos, this.extraShorts, 0, count << 2, false);
            }
        }


        if ((count = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8))) > 0) {
            if (!Config.wideIndexes && (!Config.indexFlagged || (this.flags & 2048) == 0)) {
                this.indexBytes = new byte[count];
            } else {
                this.indexShorts = new short[count];
            }

            this.indexOffsets = new short[count];
            short offsetSum = 0;
            // The char literal is the same bit as 32768 used above.
            if (Config.hasSpanBytes && (this.flags & '耀') != 0) {
                this.extraSums = new short[count + 1];
            }

            short extraSum = 0;

            for (int idx = 0; idx < count; ++idx) {
                // Mirrors the allocation test above, so each entry is written into whichever of
                // indexBytes or indexShorts was created.
                if (!Config.wideIndexes && !Config.indexFlagged || (this.flags & 2048) == 0) {
                    if (Config.wideIndexes) {
                        this.indexShorts[idx] = (short) (data[pos++] & 255);
                    } else {
                        this.indexBytes[idx] = data[pos++];
                    }
                } else {
                    this.indexShorts[idx] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                }

                // Offsets are running sums taken before adding the current entry: kinds 3, 5, 2
                // give offsets 0, 3, 8. The index entry for idx is stored before
                // getModuleKind(idx) is called.
                if (Config.offsetsFromWidths) {
                    this.indexOffsets[idx] = offsetSum;
                    offsetSum = (short) (offsetSum + (short) this.getModuleKind(idx));
                } else {
                    this.indexOffsets[idx] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                }

                if (Config.hasSpanBytes && (this.flags & '耀') != 0 && (this.flags & '耀') != 0) {
                    this.extraSums[idx] = extraSum;
                    // The span bytes are signed, so a sum can go down: 4, -1, 2 give starts 0, 4,
                    // 3 and a final total of 5.
                    extraSum = (short) (extraSum + data[pos++]);
                }
            }

            if (Config.hasSpanBytes && (this.flags & '耀') != 0) {
                // The extra last slot holds the grand total, so entry i spans extraSums[i] to
                // extraSums[i + 1].
                this.extraSums[this.extraSums.length - 1] = extraSum;
            }

            // Four values per entry.
            int sub = count << 2;
            // With skipPlanes set or flags bit 4096 set, this block is absent from the stream and
            // nothing is read or skipped.
            if (!Config.skipPlanes && (this.flags & 4096) == 0) {
                if (Config.hasTransparency) {
                    if ((this.flags & 1024) == 0) {
                        this.compactBounds = new byte[sub];

                        for (int k2 = 0; k2 < sub; ++k2) {
                            this.compactBounds[k2] = data[pos++];
                        }
                    } else {
                        this.horizontalRunsShort = new short[sub];

                        for (int k2 = 0; k2 < sub; ++k2) {
                            this.horizontalRunsShort[k2] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                        }
                    }
                } else if ((this.flags & 1024) == 0) {
                    // Without transparency support the values are skipped, 4 or 8 bytes per entry,
                    // only to keep pos aligned.
                    pos += count << 2;
                } else {
                    pos += count << 3;
                }
            }

            // Same layout and width rule as the bounds block above: 4 values per entry, bytes or
            // shorts by flags bit 1024.
            if (Config.hasExtraIndex && (!Config.useFlagMask || (this.flags & 8192) != 0)) {
                if ((this.flags & 1024) == 0) {
                    this.quadBytes = new byte[sub];

                    for (int k2 = 0; k2 < sub; ++k2) {
                        this.quadBytes[k2] = data[pos++];
                    }
                } else {
                    this.verticalRunsShort = new short[sub];

                    for (int k2 = 0; k2 < sub; ++k2) {
                        this.verticalRunsShort[k2] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                    }
                }
            }
        }

        return pos;
    }

    private int readModuleTable(int pos, byte[] data) {
        short count;
        if ((count = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8))) > 0) {
            if (Config.packedFrames) {
                // Packed form keeps 5 raw bytes per entry.
                this.frameBytes = new byte[count * 5];
                System.arraycopy(data, pos, this.frameBytes, 0, this.frameBytes.length);
                pos += this.frameBytes.length;
            } else {
                if (Config.wideAdvances || Config.advanceFlagged && (this.flags & 2097152) != 0) {
                    this.pixelIndexHigh = new short[count];
                } else {
                    this.pixelIndexLow = new byte[count];
                }

                this.mainBytes = new byte[count];
                if (Config.wideAnchors) {
                    this.moduleXs = new short[count];
                    this.moduleYs = new short[count];
                } else {
                    this.moduleWidths = new byte[count];
                    this.moduleHeights = new byte[count];
                }

                this.endBytes = new byte[count];

                for (int idx = 0; idx < count; ++idx) {
                    // Same width rule as the frame index: 2 bytes only when bit 2097152 is set and
                    // a wide mode is on.
                    if (!Config.wideAdvances && !Config.advanceFlagged || (this.flags & 2097152) == 0) {
                        if (Config.wideAdvances) {
                            this.pixelIndexHigh[idx] = (short) (data[pos++] & 255);
                        } else {
                            this.pixelIndexLow[idx] = data[pos++];
                        }
                    } else {
                        this.pixelIndexHigh[idx] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                    }

                    this.mainBytes[idx] = data[pos++];
                    if (Config.wideAnchors) {
                        if (Config.useFlagMask && (this.flags & 262144) == 0) {
                            // Narrow coordinates are sign-extended, so stored bytes cover
                            // -128..127.
                            this.moduleXs[idx] = (short) data[pos++];
                            this.moduleYs[idx] = (short) data[pos++];
                        } else {
                            this.moduleXs[idx] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                            this.moduleYs[idx] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                        }
                    } else {
                        this.moduleWidths[idx] = data[pos++];
                        this.moduleHeights[idx] = data[pos++];
                    }

                    // The end byte closes each entry. The fields must stay in this order: index,
                    // main byte, x, y, end byte.
                    this.endBytes[idx] = data[pos++];
                }
            }
        }
        return pos;
    }
}
