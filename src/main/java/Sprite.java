import javax.microedition.lcdui.Graphics;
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
    public static boolean alphaEnabled;
    public static int frameRows;
    public static int regionX;
    public static int backColor;
    public int frameCount;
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
    private BitmapFont glyphs;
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
    short[] moduleWidthsWide;
    short[] moduleHeightsWide;
    byte[] moduleWidthBytes;
    byte[] moduleHeightBytes;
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
    byte[] animFrameIdBytes;
    short[] animFrameIds;
    byte[] animFrameTimes;
    short[] animFrameXs;
    short[] animFrameYs;
    byte[] animFrameXBytes;
    byte[] animFrameYBytes;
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
    // GameCanvasBase's software render target; renderScan goes to the alphaMode of the buffer primitives.
    public static int[] renderTarget;
    public static int renderWidth;
    public static int renderHeight;
    public static int renderScan;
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
    byte[] moduleKinds;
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
        initCrcTable();
        scaled = false;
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

    private int readModules(int pos, byte[] data) {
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
                this.moduleWidthsWide = new short[this.slotCount];
                this.moduleHeightsWide = new short[this.slotCount];
            } else {
                this.moduleWidthBytes = new byte[this.slotCount];
                this.moduleHeightBytes = new byte[this.slotCount];
            }

            int extraCount = 0;
            int extraTotal = 0;
            // Per-slot extra point lists, created only when the first slot needs one. They are
            // flattened into pointsAll after the loop.
            short[][] extras = (short[][]) null;
            if (Config.hasRunCodes) {
                this.moduleKinds = new byte[this.slotCount];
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
                    // kind in moduleKinds and decides which of the colour, anchor and main fields
                    // follow.
                    if ((data[pos] & 255) == 0) {
                        ++pos;
                        this.moduleKinds[index] = 0;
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
                        this.moduleKinds[index] = 1;
                        hasPacked = 1;
                        hasAnchor = 0;
                        hasMain = 1;
                    } else if ((data[pos] & 255) == 254) {
                        ++pos;
                        this.moduleKinds[index] = 2;
                        hasPacked = 1;
                        hasAnchor = 0;
                        hasMain = 1;
                    } else if ((data[pos] & 255) == 253) {
                        ++pos;
                        this.moduleKinds[index] = 5;
                        hasPacked = 0;
                        hasAnchor = 0;
                        hasMain = 1;
                    } else if ((data[pos] & 255) == 252) {
                        ++pos;
                        this.moduleKinds[index] = 3;
                        hasPacked = 1;
                        hasAnchor = 0;
                        hasMain = 1;
                        pairFlag = true;
                    } else if ((data[pos] & 255) == 251) {
                        ++pos;
                        this.moduleKinds[index] = 4;
                        hasPacked = 1;
                        hasAnchor = 0;
                        hasMain = 1;
                        pairFlag = true;
                    } else if ((data[pos] & 255) == 250) {
                        ++pos;
                        this.moduleKinds[index] = 6;
                        hasPacked = 1;
                        hasAnchor = 0;
                        hasMain = 0;
                        quadFlag = true;
                    } else if ((data[pos] & 255) == 249) {
                        ++pos;
                        this.moduleKinds[index] = 7;
                        hasPacked = 1;
                        hasAnchor = 0;
                        hasMain = 0;
                        quadFlag = true;
                    } else if ((data[pos] & 255) == 248) {
                        ++pos;
                        this.moduleKinds[index] = 8;
                        hasPacked = 1;
                        hasAnchor = 0;
                        hasMain = 1;
                        quadFlag = false;
                    } else if ((data[pos] & 255) == 247) {
                        ++pos;
                        this.moduleKinds[index] = 9;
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
                    clearFlag = false;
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
                            this.moduleWidthsWide[index] = (short) (data[pos++] & 255);
                            this.moduleHeightsWide[index] = (short) (data[pos++] & 255);
                        } else {
                            this.moduleWidthsWide[index] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                            this.moduleHeightsWide[index] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                        }
                    } else {
                        this.moduleWidthBytes[index] = data[pos++];
                        this.moduleHeightBytes[index] = data[pos++];
                    }

                    // The bytes are still read above so pos stays aligned; only the stored values
                    // are zeroed.
                    if (Config.altSkipMode && !Config.hasRunCodes && clearFlag) {
                        if (Config.wideColorB) {
                            this.moduleWidthsWide[index] = 0;
                            this.moduleHeightsWide[index] = 0;
                        } else {
                            this.moduleWidthBytes[index] = 0;
                            this.moduleHeightBytes[index] = 0;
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
                    if (this.moduleKinds[srcIndex] != 3 && this.moduleKinds[srcIndex] != 4) {
                        if (this.moduleKinds[srcIndex] != 6 && this.moduleKinds[srcIndex] != 7) {
                            if (this.moduleKinds[srcIndex] == 9) {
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

    private int readFrameModules(int pos, byte[] data) {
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

    private int readFrames(int pos, byte[] data) {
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
                pos = this.readShorts(data, pos, this.extraShorts, 0, count << 2, false);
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

                // Offsets are running sums taken before adding the current entry: counts 3, 5, 2
                // give offsets 0, 3, 8. The index entry for idx is stored before
                // getModuleCount(idx) is called.
                if (Config.offsetsFromWidths) {
                    this.indexOffsets[idx] = offsetSum;
                    offsetSum = (short) (offsetSum + this.getModuleCount(idx));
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

    private int readAnimFrames(int pos, byte[] data) {
        short count;
        if ((count = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8))) > 0) {
            if (Config.packedFrames) {
                // Packed form keeps 5 raw bytes per entry.
                this.frameBytes = new byte[count * 5];
                System.arraycopy(data, pos, this.frameBytes, 0, this.frameBytes.length);
                pos += this.frameBytes.length;
            } else {
                if (Config.wideAdvances || Config.advanceFlagged && (this.flags & 2097152) != 0) {
                    this.animFrameIds = new short[count];
                } else {
                    this.animFrameIdBytes = new byte[count];
                }

                this.animFrameTimes = new byte[count];
                if (Config.wideAnchors) {
                    this.animFrameXs = new short[count];
                    this.animFrameYs = new short[count];
                } else {
                    this.animFrameXBytes = new byte[count];
                    this.animFrameYBytes = new byte[count];
                }

                this.endBytes = new byte[count];

                for (int idx = 0; idx < count; ++idx) {
                    // Same width rule as the frame index: 2 bytes only when bit 2097152 is set and
                    // a wide mode is on.
                    if (!Config.wideAdvances && !Config.advanceFlagged || (this.flags & 2097152) == 0) {
                        if (Config.wideAdvances) {
                            this.animFrameIds[idx] = (short) (data[pos++] & 255);
                        } else {
                            this.animFrameIdBytes[idx] = data[pos++];
                        }
                    } else {
                        this.animFrameIds[idx] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                    }

                    this.animFrameTimes[idx] = data[pos++];
                    if (Config.wideAnchors) {
                        if (Config.useFlagMask && (this.flags & 262144) == 0) {
                            // Narrow coordinates are sign-extended, so stored bytes cover
                            // -128..127.
                            this.animFrameXs[idx] = (short) data[pos++];
                            this.animFrameYs[idx] = (short) data[pos++];
                        } else {
                            this.animFrameXs[idx] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                            this.animFrameYs[idx] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                        }
                    } else {
                        this.animFrameXBytes[idx] = data[pos++];
                        this.animFrameYBytes[idx] = data[pos++];
                    }

                    // The end byte closes each entry. The fields must stay in this order: index,
                    // main byte, x, y, end byte.
                    this.endBytes[idx] = data[pos++];
                }
            }
        }
        return pos;
    }

	protected static final byte TRNS_TYPE[] = {
        116, 82, 78, 83
    };

    public static boolean inverted;

    public static int regionY;

    public static int frameW;

    public static int frameH;

    int currentFrame = -1;
    private int animIndex_Temp;
    int[] moduleCacheIds;
    int[] moduleCacheWidths;
    int[] moduleCacheHeights;
    int[] moduleCacheOffsets;

    static int loadedSpriteCount;
    static int loadedDataSize;
    static int cachedFlags;

 	private int readAnims(int offset, byte[] data)
	{
        short count;
		// The count is a 16-bit little-endian value cast to short. Bytes 0x00 0x80 give -32768
		// and, like zero, skip the whole table.
		if((count = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8))) > 0)
		{
			if(Config.wideFrameSizes || Config.wideSizesGate && (flags & 0x80000) != 0)
				frameSizesWide = new short[count];
			else
				frameSizesByte = new byte[count];
			frameOffsets = new short[count];
			short runningOffset = 0;
			for(int i = 0; i < count; i++)
			{
				// One byte per size unless flag 0x80000 is set with either wide option enabled.
				// With wideFrameSizes alone and the flag clear, the byte is widened unsigned into
				// the short array.
				if(!Config.wideFrameSizes && !Config.wideSizesGate || (flags & 0x80000) == 0)
				{
					if(Config.wideFrameSizes)
						frameSizesWide[i] = (short) (data[offset++] & 0xff);
					else
						frameSizesByte[i] = data[offset++];
				} else
				{
					frameSizesWide[i] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
				}
				if(Config.inlineFrameOffsets)
				{
					// Offsets are the running sum of sizes: sizes 3, 5, 2 give offsets 0, 3, 8.
					// The sum is kept in a short and wraps past 32767.
					frameOffsets[i] = runningOffset;
					runningOffset += getAnimFrameCount(i);
				} else
				{
					// Otherwise each offset is stored right after its size as a 16-bit
					// little-endian value.
					frameOffsets[i] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
				}
			}

		}
		return offset;
	}
    
	private void load(byte[] data, int offset, int x, int y, Image image)
    {
        try
        {
            if(data == null)
                return;
            int kind = 0;
            if(!Config.skipGcHint && debugEnabled)
                System.gc();
            // The first two bytes are skipped unread. The 32-bit flags word follows, least
            // significant byte first.
            offset++;
            offset++;
            flags = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8) + ((data[offset++] & 0xff) << 16) + ((data[offset++] & 0xff) << 24);
            // Each reader takes the offset where the previous one stopped and returns the offset
            // after its own table. The call order is therefore the file layout and cannot be
            // rearranged. The final offset is handed on to the optional decoders below.
            kind = Config.useAltFormat ? readAnimsByColumn(readAnimFramesByColumn(readFramesByColumn(readFrameModulesByColumn(readModulesByColumn(offset, data), data), data), data), data) : readAnims(readAnimFrames(readFrames(readFrameModules(readModules(offset, data), data), data), data), data);
            // With no modules the sprite keeps only the tables read so far. No decoder runs and
            // the image is not kept.
            if(slotCount <= 0)
            {
                if(Config.logWarnings)
                    (new StringBuffer()).append("WARNING: sprite with num modules = ").append(slotCount).toString();
                if(!Config.skipGcHint && debugEnabled)
                    System.gc();
                return;
            }
            // Each optional decoder needs its Config switch and, when flagGated, its own bit in
            // flags. decodeFrame and decodeFrameSimple return the offset where the next step
            // reads.
            if(Config.enableTransformA && (!Config.flagGated || (flags & 0x1000000) != 0))
                kind = decodeFrame(kind, data, x, y);
            if(Config.enableTransformB && (!Config.flagGated || (flags & 0x20000000) != 0))
            {
                kind = readFrameChunks(kind, data, x);
            }
            if(Config.enableTransformC && (!Config.flagGated || (flags & 8) != 0))
                readPaletteData(kind, data);
            if(Config.keepImageList)
            {
                imageList = new Image[Config.imageListSize];
                imageList[0] = image;
            }
            if(Config.useRemap)
            {
                moduleRemap = new short[Config.remapSize][];
                currentIndex = -1;
            }
            if(Config.usesWordTables && !Config.usesByteTables)
                if(Config.useShortOffsets)
					frameWordTables = (short [][]) null;
				else
					frameIntTables = (int[][]) null;
            // Bounds are measured once per frame here and stored as left, top, width, height. Flag
            // 0x400 or bit 4 of pixelCount selects shorts. Otherwise bytes are kept, so left and
            // top must fit -128..127 and width and height 0..255, or the cast truncates them.
            if(Config.hasBounds && (Config.forceBounds || (flags & 0x1000) != 0))
            {
                int count;
                if((count = getDataLength()) > 0)
                {
                    int k = 0;
                    if(!((flags & 0x400) == 0 && (pixelCount & 4) == 0))
                    {
                        horizontalRunsShort = new short[count << 2];
                        for(int ii = 0; ii < count; ii++)
                        {
                            if(Config.boundsUseFlag)
                                computeBounds(boundsScratch, ii, 0, 0, 0, false);
                            else
                                computeBoundsDefault(boundsScratch, ii, 0, 0, 0);
                            horizontalRunsShort[k++] = (short) boundsScratch[0];
                            horizontalRunsShort[k++] = (short) boundsScratch[1];
                            // Width is max minus min: min 3 and max 40 store 37.
                            horizontalRunsShort[k++] = (short) (boundsScratch[2] - boundsScratch[0]);
                            horizontalRunsShort[k++] = (short) (boundsScratch[3] - boundsScratch[1]);
                        }

                    } else
                    {
                        compactBounds = new byte[count << 2];
                        for(int ii = 0; ii < count; ii++)
                        {
                            if(Config.boundsUseFlag)
                                computeBounds(boundsScratch, ii, 0, 0, 0, false);
                            else
                                computeBoundsDefault(boundsScratch, ii, 0, 0, 0);
                            compactBounds[k++] = (byte) boundsScratch[0];
                            compactBounds[k++] = (byte) boundsScratch[1];
                            compactBounds[k++] = (byte) (boundsScratch[2] - boundsScratch[0]);
                            compactBounds[k++] = (byte) (boundsScratch[3] - boundsScratch[1]);
                        }

                    }
                }
            } else
            if((pixelCount & 4) != 0)
                setPaletteMode(false);
            if(!Config.skipGcHint && debugEnabled)
                System.gc();
        }
        catch(Exception e)
        {
            if(Config.logWarnings)
                (new StringBuffer()).append("ASprite.Load().").append(e).toString();
        }
    }

    /**
     * Full release: with the compact cache, every byte table is dropped.
     */
    final void releaseCaches()
    {
        clearCaches(true);
    }
    private void clearCaches(boolean flag)
    {
		// Nothing is released when word tables are in use.
		if(Config.usesWordTables)
            return;
        if(Config.enableTransformB)
        {
            if(Config.debugCounters)
            {
                loadedSpriteCount--;
                loadedDataSize -= getModuleData(0).length;
            }
            if(!Config.flagGated || (flags & 0x20000000) != 0)
                cachedTokens = null;
        }
        cachedTokens = null;
		frameWordTables = (short [][]) null;
        frameIntTables = (int[][]) null;
        if(Config.useCompactCache)
        {
            // true drops every cached byte table; false leaves the choice to releaseUnusedRows.
            if(flag)
            {
                if(frameByteTables != null)
                {
                    for(int ii = 0; ii < frameByteTables.length; ii++)
                        frameByteTables[ii] = null;

                    frameByteTables = (byte [][]) null;
                }
            } else
            {
                flushTemporaryBuffer(true);
            }
        } else
        {
            frameBytes2 = null;
            if (Config.shortOffsetsFlag)
            	frameOffsetsShort = null;
            else
            	frameIntsArray = null;
        }
        if(Config.clearAlphaBytes || Config.clearAlphaBytes2)
            alphaBytes2 = null;
        // Pixel buffers are freed only for sprites with flag 8 when keepPixelBuffers is off. Under
        // alphaFlagGate they are freed only while bit 0 of pixelCount, set by setFlipped, is
        // clear.
        if(Config.enableTransformC && (flags & 8) != 0 && !Config.keepPixelBuffers && (!Config.alphaFlagGate || (pixelCount & 1) == 0) && pixelBuffers != null)
        {
            for(int ii = 0; ii < pixelBuffers.length; ii++)
            {
                if(pixelBuffers[ii] != null)
                {
                    for(int jj = 0; jj < pixelBuffers[ii].length; jj++)
                        pixelBuffers[ii][jj] = null;

                }
                pixelBuffers[ii] = (int [][]) null;
            }

            pixelBuffers = (int [][][]) null;
        }
        if(!Config.skipGcHint && debugEnabled)
            System.gc();
    }

    final void loadRemap(int index, byte[] data)
    {
        if(Config.useRemap)
        {
            // The table starts as the identity, so modules without an entry keep their own index.
            // moduleRemap exists only after load with useRemap, so index must be below remapSize.
            if(moduleRemap[index] == null)
            {
                moduleRemap[index] = new short[slotCount];
                for(int ii = 0; ii < slotCount; ii++)
                    moduleRemap[index][ii] = (short)ii;

            }
            if(data == null)
                return;
            // data holds 4-byte pairs of 16-bit little-endian values, module then replacement: 02
            // 00 05 00 maps module 2 to 5. A length not divisible by 4, or a module at or past
            // slotCount, throws.
            for(int i = 0; i < data.length;)
            {
                int k = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8);
                int l = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8);
                moduleRemap[index][k] = (short)l;
            }

        }
    }

    final void setCurrentIndex(int index)
    {
        if(Config.useRemap)
            currentIndex = index;
    }

    final int getCurrentIndex()
    {
        if(Config.useRemap)
            return currentIndex;
        else
            return -1;
    }

    // Loads the module images that the current palette and remap need.
    final void applyFrame()
    {
        refreshLayerSpan(colorIndex, 0, -1, currentIndex);
    }

    // Tile layers use tile ids as module ids (0) when the sprite has no frames, else as frame ids.
    final int getDrawMode()
    {
        return getDataLength() > 0 ? 1 : 0;
    }

    public final int getAnimFrameTime(int index, int offset)
    {
        if(Config.useFrameTableBytes)
            return frameBytes[(frameOffsets[index] + offset) * 5 + 1] & 0xff;
        else
            return animFrameTimes[frameOffsets[index] + offset] & 0xff;
    }

    public final int getAnimFrameCount(int index)
    {
        if(Config.wideFrameSizes || Config.wideSizesGate && (flags & 0x80000) != 0)
            return frameSizesWide[index];
        else
            return frameSizesByte[index] & 0xff;
    }

    final int getModuleCount(int i)
    {
        if(Config.usesLongIndexes || Config.longIndexGate && (flags & 0x800) != 0)
            return indexShorts[i];
        else
            return indexBytes[i] & 0xff;
    }

    private int getModuleFlag(int index)
    {
        if(Config.hasColorIndex)
            return moduleKinds[index];
        else
            return 0;
    }

    private int getModuleWidth(int j)
    {
        if(Config.useShortChannels)
            return moduleWidthsWide[j] & 0xffff;
        else
            return moduleWidthBytes[j] & 0xff;
    }

    public final int getModuleHeight(int i)
    {
        if(Config.useShortChannels)
            return moduleHeightsWide[i] & 0xffff;
        else
            return moduleHeightBytes[i] & 0xff;
    }

    private int getAnimFrameX(int i)
    {
        if(Config.useBlockCoords)
            return animFrameXs[i];
        else
            return animFrameXBytes[i];
    }

    private int getAnimFrameY(int i)
    {
        if(Config.useBlockCoords)
            return animFrameYs[i];
        else
            return animFrameYBytes[i];
    }

    private int getFrameModuleX(int i)
    {
        if(Config.useShortFlags)
            return hiShorts[i];
        else
            return hiBytes[i];
    }

    private int getFrameModuleY(int i)
    {
        if(Config.useShortFlags)
            return loShorts[i];
        else
            return loBytes[i];
    }

    final int getFrameWidth(int index)
    {
        if(Config.hasBounds)
        {
            if(!((flags & 0x400) == 0 && (pixelCount & 4) == 0))
                return horizontalRunsShort[(index << 2) + 2] & 0xffff;
            else
                return compactBounds[(index << 2) + 2] & 0xff;
        }
        // Without stored bounds the frame is painted in bounds mode on every call.
        if(Config.boundsUseFlag)
            computeBounds(boundsScratch, index, 0, 0, 0, false);
        else
            computeBoundsDefault(boundsScratch, index, 0, 0, 0);
        return boundsScratch[2] - boundsScratch[0];
    }

    final int getFrameHeight(int index)
    {
        if(Config.hasBounds)
        {
            if(!((flags & 0x400) == 0 && (pixelCount & 4) == 0))
                return horizontalRunsShort[(index << 2) + 3] & 0xffff;
            else
                return compactBounds[(index << 2) + 3] & 0xff;
        }
        if(Config.boundsUseFlag)
            computeBounds(boundsScratch, index, 0, 0, 0, false);
        else
            computeBoundsDefault(boundsScratch, index, 0, 0, 0);
        return boundsScratch[3] - boundsScratch[1];
    }

    final int getFrameLeft(int index)
    {
        if(Config.hasBounds)
        {
            if(!((flags & 0x400) == 0 && (pixelCount & 4) == 0))
                return horizontalRunsShort[(index << 2) + 0];
            else
                return compactBounds[(index << 2) + 0];
        }
        if(Config.boundsUseFlag)
            computeBounds(boundsScratch, index, 0, 0, 0, false);
        else
            computeBoundsDefault(boundsScratch, index, 0, 0, 0);
        return boundsScratch[0];
    }

    final int getFrameTop(int index)
    {
        if(Config.hasBounds)
        {
            if(!((flags & 0x400) == 0 && (pixelCount & 4) == 0))
                return horizontalRunsShort[(index << 2) + 1];
            else
                return compactBounds[(index << 2) + 1];
        }
        if(Config.boundsUseFlag)
            computeBounds(boundsScratch, index, 0, 0, 0, false);
        else
            computeBoundsDefault(boundsScratch, index, 0, 0, 0);
        return boundsScratch[1];
    }

    final int getModuleImageIndex(int index, int index2)
    {
        int moduleFlags;
        int imageIndex;
        if(Config.useFrameTableBytes)
        {
            // Plus binds tighter than the shift, so the entry starts at (indexOffsets[index] +
            // index2) * 4. Each entry is four bytes and the flags are in the last one.
            int i3 = indexOffsets[index] + index2 << 2;
            moduleFlags = fontTable[i3 + 3] & 0xff;
            imageIndex = fontTable[i3] & 0xff;
        } else
        {
            int j = indexOffsets[index] + index2;
            moduleFlags = frameFlags[j] & 0xff;
            if(Config.useCompressedIndexes || Config.compressedGate && (flags & 0x100000) != 0)
                imageIndex = charIndexShorts[j];
            else
                imageIndex = bytesRun[j] & 0xff;
        }
        if(Config.useBitFlags && !Config.useCompressedIndexes && (!Config.compressedGate || (flags & 0x100000) == 0))
            imageIndex |= (moduleFlags & 0xc0) << 2;
        return imageIndex;
    }

    private int getModuleFlags(int index, int moduleIndex)
    {
        if(Config.useFrameTableBytes)
        {
            int j = indexOffsets[index] + moduleIndex << 2;
            return fontTable[j + 3] & 0xff;
        } else
        {
            return frameFlags[indexOffsets[index] + moduleIndex] & 0xff;
        }
    }

    private int getModuleAnchor(int index, int moduleIndex)
    {
        if (Config.useAnimIndex && (!Config.flagGated || (flags & 0x4000) != 0))
        {
            if(Config.useFrameTableBytes)
            {
                int i3 = indexOffsets[index] + moduleIndex << 2;
                return extraBytes[i3];
            } else
            {
                return extraBytes[indexOffsets[index] + moduleIndex];
            }
        } else
        {
            // Without per-module anchors every module uses the sprite-wide getPalette() value.
            return getPalette();
        }
    }

    private int getModuleOffsetX(int index, int moduleIndex)
    {
        if(Config.useFrameTableBytes)
        {
            int i3 = indexOffsets[index] + moduleIndex << 2;
            return fontTable[i3 + 1];
        } else
        {
            return getFrameModuleX(indexOffsets[index] + moduleIndex);
        }
    }

    private int getModuleOffsetY(int index, int moduleIndex)
    {
        if(Config.useFrameTableBytes)
        {
            int i3 = indexOffsets[index] + moduleIndex << 2;
            return fontTable[i3 + 2];
        } else
        {
            return getFrameModuleY(indexOffsets[index] + moduleIndex);
        }
    }

    final int getAnimFrameId(int index, int frame)
    {
        int index2;
        if(Config.useFrameTableBytes)
        {
            // Five bytes per entry. Byte 0 is the low index, and with useLongCells the top two
            // bits of byte 4 add bits 8 and 9.
            int j = (frameOffsets[index] + frame) * 5;
            index2 = frameBytes[j] & 0xff;
            if(Config.useLongCells)
                index2 |= (frameBytes[j + 4] & 0xc0) << 2;
        } else
        {
            int i3 = frameOffsets[index] + frame;
            if(Config.wideCellIndexes || Config.longCellGate && (flags & 0x200000) != 0)
                index2 = animFrameIds[i3];
            else
                index2 = animFrameIdBytes[i3] & 0xff;
            if(Config.useLongCells && !Config.wideCellIndexes && (!Config.longCellGate || (flags & 0x200000) == 0))
                index2 |= (endBytes[i3] & 0xc0) << 2;
        }
        return index2;
    }

    private void computeBoundsDefault(int a[], int index, int b, int c, int id)
    {
        computeBounds(a, index, b, c, id, true);
    }
    
    private void computeBounds(int[] a, int index, int x, int y, int id, boolean flag)
    {
        boundsMinX = 0x7fffffff;
        boundsMinY = 0x7fffffff;
        // Start from inverted extremes so the first point painted sets both min and max. If
        // paintFrame paints nothing they stay as set, and max minus min wraps around to 1.
        boundsMaxX = 0x80000000;
        boundsMaxY = 0x80000000;
        // paintFrame runs with a null Graphics while moduleCounter is 1, and the mode is reset to 0
        // right after.
        moduleCounter = 1;
        drawFrame((Graphics) null, index, x, y, id);
        moduleCounter = 0;
        if(Config.boundsUseFlag)
        {
            // With boundsUseFlag the box is turned a quarter. Its x comes from the painted y
            // range, and its y from getHeight2() minus the painted x range. When flag is false the
            // array is not written.
            if(flag)
            {
                a[0] = boundsMinY;
                a[1] = GameCanvasBase.getFrameY() - boundsMaxX;
                a[2] = boundsMaxY;
                a[3] = GameCanvasBase.getFrameY() - boundsMinX;
            }
        } else
        {
            a[0] = boundsMinX;
            a[1] = boundsMinY;
            a[2] = boundsMaxX;
            a[3] = boundsMaxY;
        }
    }

    private Image getFrameImage(int moduleIndex, int index)
    {
        // frameImages2 takes precedence, and only the first entry of frameImages is used.
        // Out-of-range or missing entries give null rather than throwing.
        if(frameImages2 != null && index >= 0 && index < frameImages2.length && frameImages2[index] != null && moduleIndex >= 0 && moduleIndex < frameImages2[index].length)
            return frameImages2[index][moduleIndex];
        if(frameImages != null && index >= 0 && index < frameImages.length && frameImages[index] != null && moduleIndex >= 0 && moduleIndex < frameImages[index].length)
            return frameImages[index][moduleIndex][0];
        else
            return null;
    }

    final Object getFrameData(int index)
    {
        // Indexes outside 0..layerCount-1, and tables not yet built, give null.
        if(index < 0 || index >= layerCount)
            return null;
        if(Config.useShortOffsets)
        {

            if(frameWordTables != null && index < frameWordTables.length)
        		return frameWordTables[index];
        } else
        {
        	if(frameIntTables != null && index < frameIntTables.length)
            return frameIntTables[index];
        }
        return null;
    }

    final int getDataLength()
    {
        if(Config.usesLongIndexes || Config.longIndexGate && (flags & 0x800) != 0)
            return indexShorts != null ? indexShorts.length : 0;
        else
            return indexBytes != null ? indexBytes.length : 0;
    }

    private int getFrameCount()
    {
        return getDataLength();
    }

    private boolean hasModuleData(int index)
    {
        if(Config.useCompactCache)
        {
            if(frameByteTables == null)
                return false;
            if(frameByteTables[index] == null)
                return false;
        } else
        {
            if (Config.shortOffsetsFlag)
            {
            	if(frameOffsetsShort == null)
            		return false;
            } else
            {
	            if(frameIntsArray == null)
	                return false;
            }
            if(frameBytes2 == null)
                return false;
        }
        return true;
    }

    private byte[] getModuleData(int index)
    {
        if(Config.useCompactCache)
        {
            if(frameByteTables == null)
                return null;
            return frameByteTables[index];
        } else
        {
            return frameBytes2;
        }
    }

    private int getModuleDataOffset(int index)
    {
        // The compact cache keeps no per-frame values, so 0 is returned.
        if(Config.useCompactCache)
            return 0;
        if(Config.shortOffsetsFlag)
            return frameOffsetsShort[index] & 0xffff;
        else
            return frameIntsArray[index];
    }

    private int countMatchingModules(int index, int moduleIndex)
    {
        if(Config.hasColorIndex)
        {
            int count;
            count = getModuleCount(index);
            int matchCount = 0;
            for(int ii = 0; ii < count; ii++)
            {
                int imageIndex;
                int moduleFlags;
                if(Config.useFrameTableBytes)
                {
                    int k = indexOffsets[index] + ii << 2;
                    moduleFlags = fontTable[k + 3] & 0xff;
                    imageIndex = fontTable[k] & 0xff;
                } else
                {
                    int l = indexOffsets[index] + ii;
                    moduleFlags = frameFlags[l] & 0xff;
                    if(Config.useCompressedIndexes || Config.compressedGate && (flags & 0x100000) != 0)
                        imageIndex = charIndexShorts[l];
                    else
                        imageIndex = bytesRun[l] & 0xff;
                }
                if(Config.useBitFlags && !Config.useCompressedIndexes && (!Config.compressedGate || (flags & 0x100000) == 0))
                    imageIndex |= (moduleFlags & 0xc0) << 2;
                // This must stay the same test as in collectModules, which sizes its array from
                // this count. A module counts when flag 0x10 is clear and its moduleKinds entry is 5.
                // moduleIndex -1 matches any module.
                if((moduleFlags & 0x10) == 0 && moduleKinds[imageIndex] == 5 && (moduleIndex == -1 || moduleIndex == mapIndex(imageIndex)))
                    matchCount++;
            }

            return matchCount;
        } else
        {
            return 0;
        }
    }

    public final int[] collectModules(int index, int buffer[], int pendingActions, int moduleIndex)
    {
        if(Config.hasColorIndex)
        {
            int matchCount;
            
            if((matchCount = countMatchingModules(index, moduleIndex)) > 0)
            {
                int o = 0;
                int points[];
				int needed;
				
				points = buffer;
                // Two ints per match, or four when bit 0 of pendingActions is set.
                needed = (matchCount << 1 + (pendingActions & 1)) + (pendingActions > 1 ? 1 : 0);
                
                // The caller's array is reused when it is big enough. Entries past those written
                // keep their old values.
                if(points == null || points.length < needed)
                {
                    points = new int[needed];
                }
                int cnt = getModuleCount(index);
                // With pendingActions above 1, slot 0 holds the match count and the remaining
                // value selects two or four ints per match.
                if(pendingActions > 1)
                {
                    pendingActions -= 2;
                    points[o++] = matchCount;
                }
                for(int ii = 0; ii < cnt; ii++)
                {
                    int moduleFlags;
                    int imageIndex;
                    if(Config.useFrameTableBytes)
                    {
                        int k = indexOffsets[index] + ii << 2;
                        moduleFlags = fontTable[k + 3] & 0xff;
                        imageIndex = fontTable[k] & 0xff;
                    } else
                    {
                        int l = indexOffsets[index] + ii;
                        moduleFlags = frameFlags[l] & 0xff;
                        if(Config.useCompressedIndexes || Config.compressedGate && (flags & 0x100000) != 0)
                            imageIndex = charIndexShorts[l];
                        else
                            imageIndex = bytesRun[l] & 0xff;
                    }
                    if(Config.useBitFlags && !Config.useCompressedIndexes && (!Config.compressedGate || (flags & 0x100000) == 0))
                        imageIndex |= (moduleFlags & 0xc0) << 2;
                    if((moduleFlags & 0x10) == 0 && moduleKinds[imageIndex] == 5 && (moduleIndex == -1 || moduleIndex == mapIndex(imageIndex)))
                    {
                        points[o] = getModuleOffsetX(index, ii);
                        points[o + 1] = getModuleOffsetY(index, ii);
                        if(pendingActions == 0)
                        {
                            o += 2;
                        } else
                        {
                            points[o + 2] = mapIndex(imageIndex);
                            points[o + 3] = ii;
                            o += 4;
                        }
                    }
                }

                return points;
            } else
            {
                return null;
            }
        }
        // Without hasColorIndex the caller's array is filled in place with x, y pairs until it is
        // full. The result is null when the array is null or nothing matched, and the number of
        // pairs is not returned.
        int o;
        if(buffer == null)
            return null;
        int result[] = buffer;
        o = 0;
        int itemCount = getModuleCount(index);
        int maxArrayLimit = buffer.length;
        int iterationCount = 0;
        for(int i = 0; i < itemCount && o < maxArrayLimit; i++)
        {
            if(moduleIndex == getModuleImageIndex(index, i))
            {
                result[o++] = getModuleOffsetX(index, i);
                result[o++] = getModuleOffsetY(index, i);
                iterationCount++;
            }
        }

        if(iterationCount == 0)
            return null;
        else
            return result;
    }

    private static int mapIndex(int index)
    {
        if(Config.hasColorIndex)
            return index;
        else
            return -1;
    }

    public static int[] getSharedBuffer(int a[])
    {
        // Shared by all sprites and allocated on first use. Passing the buffer already held
        // returns the other one, so a caller can work with two distinct buffers.
        if(a == null || a != bufferA)
        {
            if(bufferA == null)
                bufferA = new int[Config.bufferSizeSmall];
            return bufferA;
        }
        if(a == null || a != bufferB)
        {
            if(bufferB == null)
                if(Config.bufferSizeLarge > 0)
                    bufferB = new int[Config.bufferSizeLarge];
                else
                    bufferB = new int[Config.bufferSizeSmall];
            return bufferB;
        } else
        {
            return null;
        }
    }

    private static boolean isFastPath()
    {
        // True only with hasCacheGuard and bit 31 of cachedFlags clear.
        if(Config.hasCacheGuard && (cachedFlags & 0x80000000) == 0)
            return true;
        else
            return false;
    }
    final void setFlipped(boolean flag)
    {
        if(Config.alphaFlagGate)
        {
            if(flag)
                pixelCount |= 1;
            else
                pixelCount &= -2;
        }
    }

    private void setPaletteMode(boolean flag)
    {
        if(Config.hasBounds)
        {
            if(flag)
            {
                pixelCount |= 4;
                return;
            } else
            {
                // -5 clears only bit 2, value 4.
                pixelCount &= -5;
                return;
            }
        }
    }

    public final void paint(Graphics g, int x, int y, int index, int rotationDegrees, int animIndex)
    {
        // The last two arguments are always 0 here.
        drawAnimFrame(g, x, y, index, rotationDegrees, animIndex, 0, 0);
    }

    static int globalCounter;
    static int globalIndex;

    public final void drawAnimFrame(Graphics g, int anim, int frame, int x, int y, int transform, int anchorX, int anchorY) {
        if (Config.useTransformTables) {
            int entry = this.frameOffsets[anim] + frame;
            int frameId;
            if (!Config.frameModuleShortIndex && (!Config.frameModuleShortIndexOptional || (this.flags & 2097152) == 0)) {
                frameId = this.animFrameIdBytes[entry] & 255;
            } else {
                frameId = this.animFrameIds[entry];
            }

            if (Config.frameModuleHighBits && !Config.frameModuleShortIndex && (!Config.frameModuleShortIndexOptional || (this.flags & 2097152) == 0)) {
                // Bits 6 and 7 of the end byte become bits 8 and 9 of the frame id, giving ids up
                // to 1023. Example: low byte 5 with end byte 0xC0 gives 0x300 | 5 = 773.
                frameId |= (this.endBytes[entry] & 192) << 2;
            }

            int offsetX = this.getAnimFrameX(entry);
            int offsetY = this.getAnimFrameY(entry);
            int frameTransform = this.endBytes[entry] & 15;
            if ((transform & 1) != 0) {
                // Transform value 1 flips horizontally, 2 flips vertically and 4 rotates. Each
                // step remaps the low three bits of the stored transform through a table and keeps
                // the higher bits.
                frameTransform = frameTransform & -8 | ORIENT_TABLE_B[frameTransform & 7];
                offsetX = -offsetX;
            }

            if ((transform & 2) != 0) {
                frameTransform = frameTransform & -8 | ORIENT_TABLE_C[frameTransform & 7];
                offsetY = -offsetY;
            }

            if ((transform & 4) != 0) {
                frameTransform = frameTransform & -8 | ORIENT_TABLE_D[frameTransform & 7];
                // Rotation turns offset (x, y) into (-y, x), so (3, 5) becomes (-5, 3).
                int oldX = offsetX;
                offsetX = -offsetY;
                offsetY = oldX;
            }

            if (Config.scaledOffsets && GameCanvasBase.isLayerActive(11)) {
                int scale = GameCanvasBase.getLayerValue(11, 1);
                // The option value is a percentage, and the division truncates toward zero. At
                // 150, an offset of 10 becomes 15 and -7 becomes -10.
                offsetX = scale * offsetX / 100;
                offsetY = scale * offsetY / 100;
            }

            this.drawFrameAnchored(g, frameId, x + offsetX, y + offsetY, frameTransform, anchorX, anchorY);
        } else if (Config.packedData) {
            // Packed entries are five bytes. Byte 0 is the frame id low byte, bytes 2 and 3 are
            // the x and y offsets, and byte 4 holds the transform in its low four bits and two
            // high id bits in bits 6 and 7.
            int entry = (this.frameOffsets[anim] + frame) * 5;
            int frameId = this.frameBytes[entry] & 255;
            if (Config.frameModuleHighBits) {
                frameId |= (this.frameBytes[entry + 4] & 192) << 2;
            }

            // With flip offsets, a flipped axis adds the stored offset instead of subtracting it.
            // The adjusted anchor is also passed down for nested frames.
            if (!Config.ignoreFlipOffsets && Config.flipOffsets) {
                if ((transform & 1) != 0) {
                    anchorX += this.frameBytes[entry + 2];
                } else {
                    anchorX -= this.frameBytes[entry + 2];
                }

                if ((transform & 2) != 0) {
                    anchorY += this.frameBytes[entry + 3];
                } else {
                    anchorY -= this.frameBytes[entry + 3];
                }
            } else {
                anchorX -= this.frameBytes[entry + 2];
                anchorY -= this.frameBytes[entry + 3];
            }

            // & binds tighter than ^, so only the low four bits of the stored byte are combined
            // with the caller's transform.
            this.drawFrameAnchored(g, frameId, x - anchorX, y - anchorY, transform ^ this.frameBytes[entry + 4] & 15, anchorX, anchorY);
        } else {
            int entry = this.frameOffsets[anim] + frame;
            int frameId;
            if (!Config.frameModuleShortIndex && (!Config.frameModuleShortIndexOptional || (this.flags & 2097152) == 0)) {
                frameId = this.animFrameIdBytes[entry] & 255;
            } else {
                frameId = this.animFrameIds[entry];
            }

            if (Config.frameModuleHighBits && !Config.frameModuleShortIndex && (!Config.frameModuleShortIndexOptional || (this.flags & 2097152) == 0)) {
                frameId |= (this.endBytes[entry] & 192) << 2;
            }

            if (!Config.ignoreFlipOffsets && Config.flipOffsets) {
                if ((transform & 1) != 0) {
                    anchorX += this.getAnimFrameX(entry);
                } else {
                    anchorX -= this.getAnimFrameX(entry);
                }

                if ((transform & 2) != 0) {
                    anchorY += this.getAnimFrameY(entry);
                } else {
                    anchorY -= this.getAnimFrameY(entry);
                }
            } else {
                anchorX -= this.getAnimFrameX(entry);
                anchorY -= this.getAnimFrameY(entry);
            }

            this.drawFrameAnchored(g, frameId, x - anchorX, y - anchorY, transform ^ this.endBytes[entry] & 15, anchorX, anchorY);
        }
    }

    public final void drawFrame(Graphics g, int frameId, int x, int y, int transform) {
        this.drawFrameAnchored(g, frameId, x, y, transform, 0, 0);
    }

    /**
     * Draws one frame either from a cached bitmap or module by module. A successful cached draw
     * sets moduleCount to -1 so the module loop is skipped.
     */
    final void drawFrameAnchored(Graphics g, int frameId, int x, int y, int transform, int anchorX, int anchorY) {
        int moduleCount = this.getModuleCount(frameId);
        // The cache is used only while moduleCounter is zero, and never for layered frames, whose
        // modules depend on the current layer mask.
        if (Config.cachedFrames && moduleCounter == 0 && this.hasLayer(frameId, this.colorIndex) && (!Config.layeredFrames || (this.pixelCount & 2) == 0)) {
            boolean drawn = this.drawCachedFrame(g, frameId, x, y, transform);
            if (drawn) {
                moduleCount = -1;
            }
        }

        // A count of zero or less draws nothing.
        if (moduleCount > 0) {
            if (isFastPath()) {
                // bitFlags is set to its low 28 bits both before and after the modules, so module
                // drawing starts and ends with the same value.
                bitFlags = 268435455;
            }

            if (Config.layeredFrames && (this.pixelCount & 2) != 0) {
                // A module of kind 5 starts a layer; the following modules are drawn only if that layer is enabled.
                int layerMask = 0;

                for (int i = 0; i < moduleCount; ++i) {
                    int moduleId = this.getModuleImageIndex(frameId, i);
                    // A marker replaces the mask rather than adding to it, so each module follows
                    // only the most recent marker. Modules before the first marker are never
                    // drawn. Flag-5 ids from 32 up cannot fit the int mask and are handled as
                    // ordinary modules under the current mask.
                    if (this.getModuleFlag(moduleId) == 5 && moduleId < 32) {
                        layerMask = 1 << moduleId;
                    } else if ((layerMask & stateA) != 0) {
                        this.drawFrameModule(g, frameId, i, x, y, transform, anchorX, anchorY);
                    }
                }
            } else {
                for (int i = 0; i < moduleCount; ++i) {
                    this.drawFrameModule(g, frameId, i, x, y, transform, anchorX, anchorY);
                }
            }

            if (isFastPath()) {
                bitFlags = 268435455;
            }

        }
    }

    /**
     * Draws the index-th module of a frame, or a whole nested frame when flag 16 is set.
     */
    private void drawFrameModule(Graphics g, int frameId, int index, int x, int y, int transform, int anchorX, int anchorY) {
        int moduleFlags;
        int entry;
        int moduleId;
        if (Config.packedData) {
            // Packed module entries are four bytes: module id, x offset, y offset and flags.
            entry = (this.indexOffsets[frameId] + index) * 4;
            moduleFlags = this.fontTable[entry + 3] & 255;
            moduleId = this.fontTable[entry] & 255;
        } else {
            entry = this.indexOffsets[frameId] + index;
            moduleFlags = this.frameFlags[entry] & 255;
            if (!Config.moduleShortIndex && (!Config.moduleShortIndexOptional || (this.flags & 1048576) == 0)) {
                moduleId = this.bytesRun[entry] & 255;
            } else {
                moduleId = this.charIndexShorts[entry];
            }
        }

        if (Config.moduleHighBits && !Config.moduleShortIndex && (!Config.moduleShortIndexOptional || (this.flags & 1048576) == 0)) {
            moduleId |= (moduleFlags & 192) << 2;
        }

        if (Config.modulePalettes && (!Config.modulePalettesOptional || (this.flags & 16384) != 0)) {
            // The palette index stays in colorIndex after this call, so nested frames drawn from
            // here and later cached frames use it.
            this.colorIndex = this.extraBytes[entry] & 255;
        }

        int originalId = moduleId;
        // The remapped id only sizes the module; drawModule below still receives the id from
        // before remapping.
        if (Config.remapModules && (!Config.nestedFrames || (moduleFlags & 16) == 0) && this.currentIndex >= 0) {
            moduleId = this.moduleRemap[this.currentIndex][moduleId];
        }

        int width = 0;
        int height = 0;
        // Nested frames keep width and height at zero, so flips do not shift them by a module
        // size.
        if (!Config.nestedFrames || (moduleFlags & 16) == 0) {
            width = this.getModuleWidth(moduleId);
            height = this.getModuleHeight(moduleId);
        }

        int offsetX;
        int offsetY;
        if (Config.useTransformTables) {
            if (Config.packedData) {
                offsetX = this.fontTable[entry + 1];
                offsetY = this.fontTable[entry + 2];
            } else {
                offsetX = this.getFrameModuleX(entry);
                offsetY = this.getFrameModuleY(entry);
            }

            int swap;
            // Flag 4 marks a rotated module, whose on-screen width and height are swapped before
            // the parent's transform is applied.
            if ((moduleFlags & 4) != 0) {
                swap = width;
                width = height;
                height = swap;
            }

            if ((transform & 1) != 0) {
                moduleFlags = moduleFlags & -8 | ORIENT_TABLE_B[moduleFlags & 7];
                // Mirroring keeps the module's extent. Offset 2 with width 8 becomes -10, so the
                // span 2..10 maps to -10..-2.
                offsetX = -offsetX - width;
            }

            if ((transform & 2) != 0) {
                moduleFlags = moduleFlags & -8 | ORIENT_TABLE_C[moduleFlags & 7];
                offsetY = -offsetY - height;
            }

            if ((transform & 4) != 0) {
                moduleFlags = moduleFlags & -8 | ORIENT_TABLE_D[moduleFlags & 7];
                swap = offsetX;
                // Rotation sends (x, y) to (-y - height, x), with height already the swapped
                // on-screen size.
                offsetX = -offsetY - height;
                offsetY = swap;
            }
        } else {
            int swap;
            // In this path the parent transform and the module flags combine by XOR, assigned
            // inside the test. The swap then follows the combined rotation bit.
            if (((moduleFlags = transform ^ moduleFlags) & 4) != 0) {
                swap = width;
                width = height;
                height = swap;
            }

            if (Config.packedData) {
                // When the caller rotates, the stored x offset feeds y and the stored y offset
                // feeds x.
                if (!Config.ignoreFlipOffsets && Config.rotateOffsets && (transform & 4) != 0) {
                    if (!Config.ignoreFlipOffsets && Config.flipOffsets) {
                        if ((transform & 1) != 0) {
                            offsetY = -(this.fontTable[entry + 1] + height);
                        } else {
                            offsetY = this.fontTable[entry + 1];
                        }

                        if ((transform & 2) != 0) {
                            offsetX = this.fontTable[entry + 2] + width;
                        } else {
                            offsetX = -(this.fontTable[entry + 2] + width);
                        }
                    } else {
                        offsetY = this.fontTable[entry + 1];
                        offsetX = -(this.fontTable[entry + 2] + width);
                    }
                } else if (!Config.ignoreFlipOffsets && Config.flipOffsets) {
                    if ((transform & 1) != 0) {
                        offsetX = -(this.fontTable[entry + 1] + width);
                    } else {
                        offsetX = this.fontTable[entry + 1];
                    }

                    if ((transform & 2) != 0) {
                        offsetY = -(this.fontTable[entry + 2] + height);
                    } else {
                        offsetY = this.fontTable[entry + 2];
                    }
                } else {
                    offsetX = this.fontTable[entry + 1];
                    offsetY = this.fontTable[entry + 2];
                }
            } else if (!Config.ignoreFlipOffsets && Config.rotateOffsets && (transform & 4) != 0) {
                if (!Config.ignoreFlipOffsets && Config.flipOffsets) {
                    if ((transform & 1) != 0) {
                        offsetY = -(this.getFrameModuleX(entry) + height);
                    } else {
                        offsetY = this.getFrameModuleX(entry);
                    }

                    if ((transform & 2) != 0) {
                        offsetX = this.getFrameModuleY(entry) + width;
                    } else {
                        offsetX = -(this.getFrameModuleY(entry) + width);
                    }
                } else {
                    offsetY = this.getFrameModuleX(entry);
                    offsetX = -(this.getFrameModuleY(entry) + width);
                }
            } else if (!Config.ignoreFlipOffsets && Config.flipOffsets) {
                if ((transform & 1) != 0) {
                    offsetX = -(this.getFrameModuleX(entry) + width);
                } else {
                    offsetX = this.getFrameModuleX(entry);
                }

                if ((transform & 2) != 0) {
                    offsetY = -(this.getFrameModuleY(entry) + height);
                } else {
                    offsetY = this.getFrameModuleY(entry);
                }
            } else {
                offsetX = this.getFrameModuleX(entry);
                offsetY = this.getFrameModuleY(entry);
            }
        }

        if (Config.scaledOffsets && GameCanvasBase.isLayerActive(11)) {
            int scale = GameCanvasBase.getLayerValue(11, 1);
            offsetX = scale * offsetX / 100;
            offsetY = scale * offsetY / 100;
        }

        x += offsetX;
        y += offsetY;
        if (Config.nestedFrames && (moduleFlags & 16) != 0) {
            // The module id is read as a frame id and drawn recursively, using the low four flag
            // bits as its transform.
            this.drawFrameAnchored(g, moduleId, x, y, moduleFlags & 15, anchorX, anchorY);
        } else {
            this.draw(g, originalId, x, y, moduleFlags & 15);
        }

    }

    /**
     * Does nothing unless pixel effects are enabled. The shared buffer must hold width * height
     * pixels.
     */
    final void drawTintedImage(Graphics g, int paletteIndex, Image image, int mode, int x, int y, int width, int height, int tint) {
        if (Config.pixelEffects) {
            int[] pixels = this.getSharedBuffer((int[])null);
            GameCanvasBase.readImageRgb(image, pixels, 0, width, x, y, width, height);
            this.drawTintedPixels(g, paletteIndex, pixels, mode, x, y, width, height, tint);
        }

    }

    private void drawTintedPixels(Graphics g, int paletteIndex, int[] pixels, int mode, int x, int y, int width, int height, int tint) {
        if (Config.pixelEffects) {
            // Modes 2 and 3 are passed on as two separate flags.
            pixels = GameCanvasBase.blendAddMultiply(g, this.pixelBuffers[0][paletteIndex], pixels, x, y, width, height, tint, mode == 2, mode == 3, false);
            GameCanvasBase.drawRgb(g, pixels, 0, width, x, y, width, height, false, false, 0);
        }

    }

    /**
     * Returns true whenever a cached bitmap or pixel array was found, whether it was drawn plainly
     * or through an effect.
     */
    private boolean drawCachedFrame(Graphics g, int frameId, int x, int y, int transform) {
        boolean drawn = false;
        int width = this.getFrameWidth(frameId);
        int height = this.getFrameHeight(frameId);
        int left = this.getFrameLeft(frameId);
        int top = this.getFrameTop(frameId);
        // The bounding box is moved by the same flip and rotate rules the modules follow, so the
        // cached bitmap lands where its modules would.
        if ((transform & 1) != 0) {
            left = -left - width;
        }

        if ((transform & 2) != 0) {
            top = -top - height;
        }

        if ((transform & 4) != 0) {
            int oldLeft = left;
            left = -top - height;
            top = oldLeft;
        }

        x += left;
        y += top;
        int[] pixels;
        Image image;
        // The pixel cache is tried before the image cache only when the low bit of pixelCount is
        // set.
        if (Config.preferRgbCache && (this.pixelCount & 1) != 0) {
            if ((pixels = this.getRgbLayer(frameId, this.colorIndex)) != null) {
                // takeBits is called only when effects are enabled. If the effect declines, the
                // frame is drawn normally.
                if (!Config.effectsEnabled || GameCanvasBase.layerBits() == 0 || !this.drawWithEffect(g, pixels, (Image)null, x, y, width, height, transform)) {
                    GameCanvasBase.drawRgb(g, pixels, 0, width, x, y, width, height, !this.wideIndex, true, transform, this.extraState);
                }

                drawn = true;
            } else if ((image = this.getImageLayer(frameId, this.colorIndex)) != null) {
                // Values from ORIENT_TABLE_A go straight into drawRegion and Image.createImage, so
                // each must be a valid transform for those calls. A value of 0 draws without
                // transforming.
                int imageTransform = ORIENT_TABLE_A[transform & 7];
                if (Config.effectsEnabled && GameCanvasBase.layerBits() != 0 && this.drawWithEffect(g, (int[])null, image, x, y, width, height, imageTransform)) {
                    drawn = true;
                } else if (imageTransform == 0) {
                    g.drawImage(image, x, y, 0);
                    drawn = true;
                } else if (Config.noDrawRegion) {
                    // Without drawRegion, a new transformed Image is created on every draw.
                    g.drawImage(Image.createImage(image, 0, 0, width, height, imageTransform), x, y, 0);
                    drawn = true;
                } else {
                    g.drawRegion(image, 0, 0, width, height, imageTransform, x, y, 0);
                    drawn = true;
                }
            }
        } else if ((image = this.getImageLayer(frameId, this.colorIndex)) != null) {
            int imageTransform = ORIENT_TABLE_A[transform & 7];
            if (!Config.effectsEnabled || GameCanvasBase.layerBits() == 0 || !this.drawWithEffect(g, (int[])null, image, x, y, width, height, imageTransform)) {
                if (imageTransform == 0) {
                    g.drawImage(image, x, y, 0);
                } else if (Config.noDrawRegion) {
                    g.drawImage(Image.createImage(image, 0, 0, width, height, imageTransform), x, y, 0);
                } else {
                    g.drawRegion(image, 0, 0, width, height, imageTransform, x, y, 0);
                }
            }

            drawn = true;
        } else {
            if ((pixels = this.getRgbLayer(frameId, this.colorIndex)) == null) {
                return drawn;
            }

            if (!Config.effectsEnabled || GameCanvasBase.layerBits() == 0 || !this.drawWithEffect(g, pixels, (Image)null, x, y, width, height, transform)) {
                GameCanvasBase.drawRgb(g, pixels, 0, width, x, y, width, height, !this.wideIndex, true, transform);
            }

            drawn = true;
        }

        return drawn;
    }

    /**
     * Exactly one of pixels and image must be non-null; otherwise false is returned. True means
     * the helper returned null, and callers then treat the frame as drawn.
     */
    private boolean drawWithEffect(Graphics g, int[] pixels, Image image, int x, int y, int width, int height, int transform) {
        int[] result;
        if (pixels != null && image == null) {
            result = GameCanvasBase.applyLayersRgb(g, pixels, x, y, width, height, transform, this.alphaDirty, this.colorDirty);
        } else {
            if (image == null || pixels != null) {
                return false;
            }

            result = GameCanvasBase.applyLayers(g, image, x, y, width, height, transform, this.alphaDirty, this.colorDirty);
        }

        return result == null;
    }

    // Copies src into dest at (destX, destY), clipped to the target and the clip rectangle.
    // Mode 0 copies, mode 1 skips fully transparent pixels, mode 3 skips the key colour,
    // the other modes blend by alpha.
    static void blitPixels(int[] dest, int destWidth, int destHeight, int alphaMode, int destX, int destY, int[] src, int srcWidth, int srcHeight, int mode, int transform, int keyColor) {
        if (srcWidth > 0 && srcHeight > 0) {
            // With value 4 set the source is drawn rotated, so its width and height are swapped
            // before clipping against the target.
            if ((transform & 4) != 0) {
                int swap = srcWidth;
                srcWidth = srcHeight;
                srcHeight = swap;
            }

            int left = destX > 0 ? destX : 0;
            int right = destX + srcWidth < destWidth ? destX + srcWidth : destWidth;
            int top = destY > 0 ? destY : 0;
            int bottom = destY + srcHeight < destHeight ? destY + srcHeight : destHeight;
            int clipLeft = left > clipX ? left : clipX;
            int clipRight = right < clipX + clipWidth ? right : clipX + clipWidth;
            int clipTop = top > clipY ? top : clipY;
            int clipBottom = bottom < clipY + clipHeight ? bottom : clipY + clipHeight;
            // The spans are the overlap of the source rectangle, the target bounds and the static
            // clip rectangle. A zero-sized overlap passes this test and the loops then run zero
            // times; a negative one is rejected.
            if (clipLeft <= clipRight && clipTop <= clipBottom) {
                int spanWidth = clipRight - clipLeft;
                int spanHeight = clipBottom - clipTop;
                int destStep = 0;
                int destRowStep = 0;
                int destPos = 0;
                int srcPos = 0;
                int srcRowSkip = srcWidth - spanWidth;
                // The transform is cut to its low three bits here. With value 4 set, the spans and
                // source sizes are swapped back to source orientation, so srcRowSkip is measured
                // along a source row.
                if (((transform &= 7) & 4) != 0) {
                    int swap = spanWidth;
                    spanWidth = spanHeight;
                    spanHeight = swap;
                    swap = srcWidth;
                    srcWidth = srcHeight;
                    srcHeight = swap;
                    srcRowSkip = srcWidth - spanWidth;
                }

                if (transform == 0) {
                    destStep = 1;
                    destRowStep = destWidth - spanWidth;
                    // Positions start one step before the first pixel because the loops advance
                    // before each write. destRowStep then moves from a row's last written pixel to
                    // one step before the next row's first. Example: with destWidth 100, spanWidth
                    // 10 and transform 0, ten +1 steps followed by +90 land just before the next
                    // row.
                    destPos = clipTop * destWidth + clipLeft - 1;
                    srcPos = (clipTop - destY) * srcWidth + (clipLeft - destX) - 1;
                } else if (transform == 1) {
                    destStep = -1;
                    destRowStep = destWidth + spanWidth;
                    destPos = clipTop * destWidth + clipRight;
                    srcPos = (clipTop - destY) * srcWidth + (srcWidth - (clipRight - destX)) - 1;
                } else if (transform == 2) {
                    destStep = 1;
                    destRowStep = -(destWidth + spanWidth);
                    destPos = (clipBottom - 1) * destWidth + clipLeft - 1;
                    srcPos = (srcHeight - (clipBottom - destY)) * srcWidth + (clipLeft - destX) - 1;
                } else if (transform == 3) {
                    destStep = -1;
                    destRowStep = -(destWidth - spanWidth);
                    destPos = (clipBottom - 1) * destWidth + clipRight;
                    srcPos = (srcHeight - (clipBottom - destY)) * srcWidth + (srcWidth - (clipRight - destX)) - 1;
                } else if (transform == 4) {
                    destStep = destWidth;
                    destRowStep = -(destWidth * spanWidth) - 1;
                    destPos = (clipTop - 1) * destWidth + clipRight - 1;
                    srcPos = (srcHeight - (clipRight - destX)) * srcWidth + (clipTop - destY) - 1;
                } else if (transform == 5) {
                    destStep = -destWidth;
                    destRowStep = destWidth * spanWidth - 1;
                    destPos = clipBottom * destWidth + clipRight - 1;
                    srcPos = (srcHeight - (clipRight - destX)) * srcWidth + (srcWidth - (clipBottom - destY)) - 1;
                } else if (transform == 6) {
                    destStep = destWidth;
                    destRowStep = -(destWidth * spanWidth) + 1;
                    destPos = (clipTop - 1) * destWidth + clipLeft;
                    srcPos = (clipLeft - destX) * srcWidth + (clipTop - destY) - 1;
                } else if (transform == 7) {
                    destStep = -destWidth;
                    destRowStep = destWidth * spanWidth + 1;
                    destPos = clipBottom * destWidth + clipLeft;
                    srcPos = (clipLeft - destX) * srcWidth + (srcWidth - (clipBottom - destY)) - 1;
                }

                int rows = spanHeight;
                if (mode == 0) {
                    while (--rows >= 0) {
                        int cols = spanWidth;

                        while (--cols >= 0) {
                            destPos += destStep;
                            ++srcPos;
                            dest[destPos] = src[srcPos];
                        }

                        destPos += destRowStep;
                        srcPos += srcRowSkip;
                    }
                } else if (mode == 1) {
                    while (--rows >= 0) {
                        int cols = spanWidth;

                        while (--cols >= 0) {
                            destPos += destStep;
                            ++srcPos;
                            // Only source pixels with a non-zero alpha byte are written.
                            if ((src[srcPos] & -16777216) != 0) {
                                dest[destPos] = src[srcPos];
                            }
                        }

                        destPos += destRowStep;
                        srcPos += srcRowSkip;
                    }
                } else if (alphaMode == 0 && mode != 3) {
                    while (--rows >= 0) {
                        int cols = spanWidth;

                        while (--cols >= 0) {
                            destPos += destStep;
                            ++srcPos;
                            int srcAlpha;
                            if ((srcAlpha = (src[srcPos] >> 24) & 255) == 255) {
                                dest[destPos] = src[srcPos];
                            } else if (srcAlpha != 0) {
                                // Red and blue blend together in one multiply through the
                                // 0x00FF00FF mask, and green blends through 0xFF00. The result is
                                // forced opaque. Example: target red 0, source red 200 and alpha
                                // 128 give 0 + (200 * 128 >> 8) = 100. Because of the >> 8, alpha
                                // 255 would fall one step short, which is why that case copies
                                // instead.
                                int blended = -16777216 | (((dest[destPos] & 16711935) + ((((src[srcPos] & 16711935) - (dest[destPos] & 16711935)) * srcAlpha) >> 8)) & 16711935 | ((dest[destPos] & '\uff00') + ((((src[srcPos] & '\uff00') - (dest[destPos] & '\uff00')) * srcAlpha) >> 8)) & '\uff00');
                                dest[destPos] = blended;
                            }
                        }

                        destPos += destRowStep;
                        srcPos += srcRowSkip;
                    }
                } else if (mode == 3) {
                    while (--rows >= 0) {
                        int cols = spanWidth;

                        while (--cols >= 0) {
                            destPos += destStep;
                            ++srcPos;
                            if (src[srcPos] != keyColor) {
                                dest[destPos] = src[srcPos];
                            }
                        }

                        destPos += destRowStep;
                        srcPos += srcRowSkip;
                    }

                } else {
                    while (--rows >= 0) {
                        int cols = spanWidth;

                        while (--cols >= 0) {
                            destPos += destStep;
                            ++srcPos;
                            int destAlpha = (dest[destPos] >> 24) & 255;
                            int srcAlpha = (src[srcPos] >> 24) & 255;
                            // A fully transparent target takes the source pixel as is, partial
                            // alpha included.
                            if (destAlpha == 0 || srcAlpha == 255) {
                                dest[destPos] = src[srcPos];
                            } else if (srcAlpha != 0) {
                                if (destAlpha == 255) {
                                    int blended = -16777216 | (((dest[destPos] & 16711935) + ((((src[srcPos] & 16711935) - (dest[destPos] & 16711935)) * srcAlpha) >> 8)) & 16711935 | ((dest[destPos] & '\uff00') + ((((src[srcPos] & '\uff00') - (dest[destPos] & '\uff00')) * srcAlpha) >> 8)) & '\uff00');
                                    dest[destPos] = blended;
                                } else {
                                    // Shift binds looser than minus, so this is (65025 - (255 -
                                    // destAlpha) * (255 - srcAlpha)) >> 8, where 65025 = 255 *
                                    // 255. Example: both alphas 128 give (65025 - 16129) >> 8 =
                                    // 191.
                                    int outAlpha = 65025 - (255 - destAlpha) * (255 - srcAlpha) >> 8;
                                    if (outAlpha == 0) {
                                        dest[destPos] = 0;
                                    } else {
                                        int destWeight = (255 - srcAlpha) * destAlpha;
                                        // Each channel is the alpha-weighted sum divided by the
                                        // combined alpha. The truncating shifts and division can
                                        // push it just past 255, hence the clamps below.
                                        int red = (((src[srcPos] >> 16) & 255) * srcAlpha + (destWeight * ((dest[destPos] >> 16) & 255) >> 8)) / outAlpha;
                                        int green = (((src[srcPos] >> 8) & 255) * srcAlpha + (destWeight * ((dest[destPos] >> 8) & 255) >> 8)) / outAlpha;
                                        int blue = ((src[srcPos] & 255) * srcAlpha + (destWeight * (dest[destPos] & 255) >> 8)) / outAlpha;
                                        if (red > 255) {
                                            red = 255;
                                        }

                                        if (green > 255) {
                                            green = 255;
                                        }

                                        if (blue > 255) {
                                            blue = 255;
                                        }

                                        dest[destPos] = outAlpha << 24 | red << 16 | green << 8 | blue;
                                    }
                                }
                            }
                        }

                        destPos += destRowStep;
                        srcPos += srcRowSkip;
                    }
                }

            }
        }
    }

    /**
     * Sprite tables decoded from a packed little-endian byte stream, plus static drawing routines that
     * work on ARGB int pixel buffers.
     */

    // Fills a clipped rectangle with an ARGB color; alphaMode 0 blends over opaque pixels,
    // any other value also composites the destination alpha.
    static void blendRect(int[] pixels, int width, int height, int alphaMode, int x, int y, int w, int h, int color) {
        if (w > 0 && h > 0) {
            int left = x > 0 ? x : 0;
            int right = x + w < width ? x + w : width;
            int top = y > 0 ? y : 0;
            int bottom = y + h < height ? y + h : height;
            // The second clip step applies the static clip rectangle on top of the buffer bounds.
            int clipLeft = left > clipX ? left : clipX;
            int clipRight = right < clipX + clipWidth ? right : clipX + clipWidth;
            int clipTop = top > clipY ? top : clipY;
            int clipBottom = bottom < clipY + clipHeight ? bottom : clipY + clipHeight;
            if (clipLeft <= clipRight && clipTop <= clipBottom) {
                int alpha;
                // A fully transparent colour changes nothing, so it returns before any pixel is
                // touched.
                if ((alpha = color >> 24 & 0xff) == 0) {
                    return;
                }
                int spanW = clipRight - clipLeft;
                int spanH = clipBottom - clipTop;
                // Distance from the end of one clipped row to the start of the next.
                int rowSkip = width - spanW;
                // The index starts one before the first pixel because the inner loops increment
                // before writing.
                int index = clipTop * width + clipLeft - 1;
                int rows = spanH;
                if (alpha == 255) {
                    while (--rows >= 0) {
                        int cols = spanW;
                        while (--cols >= 0) {
                            index++;
                            pixels[index] = color;
                        }
                        index += rowSkip;
                    }
                } else {
                    int colorRb = color & 0xff00ff;
                    int colorG = color & 0xff00;
                    if (alphaMode == 0) {
                        int inverse = 255 - alpha;
                        while (--rows >= 0) {
                            int cols = spanW;
                            while (--cols >= 0) {
                                index++;
                                // Red and blue share one multiply and green takes a second one.
                                // The masks drop whatever spills out of each channel. The result
                                // is color + (dest - color) * (255 - alpha) / 256 with alpha
                                // forced to 255. For example, colour red 200 over red 100 at alpha
                                // 128 gives 200 + (-12700 >> 8) = 150.
                                pixels[index] = (0xff000000 | colorRb + (((pixels[index] & 0xff00ff) - colorRb) * inverse >> 8) & 0xff00ff)
                                        | colorG + (((pixels[index] & 0xff00) - colorG) * inverse >> 8) & 0xff00;
                            }
                            index += rowSkip;
                        }
                    } else {
                        while (--rows >= 0) {
                            int cols = spanW;
                            while (--cols >= 0) {
                                index++;
                                int destAlpha;
                                // A fully transparent destination takes the colour unchanged,
                                // including its own alpha.
                                if ((destAlpha = pixels[index] >> 24 & 0xff) == 0) {
                                    pixels[index] = color;
                                    continue;
                                }
                                // An opaque destination stays opaque, so the cheaper opaque blend
                                // is enough.
                                if (destAlpha == 255) {
                                    int inverse = 255 - alpha;
                                    pixels[index] = (0xff000000
                                            | colorRb + (((pixels[index] & 0xff00ff) - colorRb) * inverse >> 8) & 0xff00ff)
                                            | colorG + (((pixels[index] & 0xff00) - colorG) * inverse >> 8) & 0xff00;
                                    continue;
                                }
                                int outAlpha;
                                // Over-compositing alpha: 255 - (255-d)(255-a)/255, with the
                                // divide done as >>8 on 65025 (255*255). For example, a = d = 128
                                // gives (65025 - 16129) >> 8 = 191.
                                if ((outAlpha = 65025 - (255 - destAlpha) * (255 - alpha) >> 8) == 0) {
                                    pixels[index] = 0;
                                    continue;
                                }
                                // The destination colour gets weight (255-a)*d/256. Dividing the
                                // sum by outAlpha gives a non-premultiplied channel. Because >>8
                                // and the division do not round the same way, the result can pass
                                // 255: a = d = 200 with both reds 255 gives 61957 / 242 = 256,
                                // hence the clamps below.
                                int destWeight = (255 - alpha) * destAlpha;
                                int red = ((color >> 16 & 0xff) * alpha + (destWeight * (pixels[index] >> 16 & 0xff) >> 8)) / outAlpha;
                                int green = ((color >> 8 & 0xff) * alpha + (destWeight * (pixels[index] >> 8 & 0xff) >> 8)) / outAlpha;
                                int blue = ((color & 0xff) * alpha + (destWeight * (pixels[index] & 0xff) >> 8)) / outAlpha;
                                if (red > 255) {
                                    red = 255;
                                }
                                if (green > 255) {
                                    green = 255;
                                }
                                if (blue > 255) {
                                    blue = 255;
                                }
                                pixels[index] = outAlpha << 24 | red << 16 | green << 8 | blue;
                            }
                            index += rowSkip;
                        }
                    }
                }
            }
        }
    }

    /**
     * The edges run from x to x+w and y to y+h inclusive, so the outline is w+1 by h+1 pixels.
     * Each corner is drawn by two lines, so a translucent colour is blended twice there.
     */
    static void drawRectOutline(int[] pixels, int width, int height, int alphaMode, int x, int y, int w, int h, int color) {
        drawLine(pixels, width, height, alphaMode, x, y, x + w, y, color);
        drawLine(pixels, width, height, alphaMode, x, y, x, y + h, color);
        drawLine(pixels, width, height, alphaMode, x + w, y, x + w, y + h, color);
        drawLine(pixels, width, height, alphaMode, x, y + h, x + w, y + h, color);
    }

    /**
     * Only the source bounds limit this copy; the static clip rectangle is not consulted.
     */
    static void copyRect(int[] src, int srcWidth, int srcHeight, int[] dst, int dstOffset, int dstStride, int x, int y, int w, int h) {
        int left = x > 0 ? x : 0;
        int right = x + w < srcWidth ? x + w : srcWidth;
        int top = y > 0 ? y : 0;
        int bottom = y + h < srcHeight ? y + h : srcHeight;
        if (left <= right && top <= bottom) {
            int dstIndex = left - x + (top - y) * dstStride - 1 + dstOffset;
            int srcIndex = left + top * srcWidth - 1;
            int spanW = right - left;
            int rows = bottom - top;
            while (--rows >= 0) {
                int cols = spanW;
                while (--cols >= 0) {
                    // Both indices start one element early because they are incremented before
                    // each copy.
                    dstIndex++;
                    srcIndex++;
                    dst[dstIndex] = src[srcIndex];
                }
                // Each buffer steps to its next row using its own stride.
                dstIndex += dstStride - spanW;
                srcIndex += srcWidth - spanW;
            }
        }
    }

    // Bresenham line clipped to the current clip rectangle; alphaMode as in blendRect.
    static void drawLine(int[] pixels, int width, int height, int alphaMode, int x0, int y0, int x1, int y1, int color) {
        int alpha;
        if ((alpha = color >> 24 & 0xff) == 0) {
            return;
        }
        // Clip bounds are the overlap of the buffer and the clip rectangle. The decrements below
        // make the maxima inclusive.
        int minX = clipX > 0 ? clipX : 0;
        int maxX = clipX + clipWidth < width ? clipX + clipWidth : width;
        int minY = clipY > 0 ? clipY : 0;
        int maxY = clipY + clipHeight < height ? clipY + clipHeight : height;
        maxX--;
        maxY--;
        // Bounding-box rejection: the line is skipped when its box misses the clip area entirely.
        if ((x0 > x1 ? x0 : x1) >= minX && (x0 < x1 ? x0 : x1) <= maxX && (y0 > y1 ? y0 : y1) >= minY
                && (y0 < y1 ? y0 : y1) <= maxY) {
            int dx = x1 - x0;
            int dy = y1 - y0;
            int steep = 0;
            // The clip bounds are swapped with the axes, so the clipping below always applies to
            // the walked axis.
            if ((dy < 0 ? -dy : dy) > (dx < 0 ? -dx : dx)) {
                // steep line: walk along y by swapping the axes
                steep = 1;
                int swap = x0;
                x0 = y0;
                y0 = swap;
                swap = x1;
                x1 = y1;
                y1 = swap;
                swap = minX;
                minX = minY;
                minY = swap;
                swap = maxX;
                maxX = maxY;
                maxY = swap;
            }
            // Always walk toward increasing major coordinate, so clipping only trims the start and
            // the end.
            if (x0 > x1) {
                int swap = x0;
                x0 = x1;
                x1 = swap;
                swap = y0;
                y0 = y1;
                y1 = swap;
            }
            int deltaX = x1 - x0;
            int deltaY = y1 - y0 < 0 ? -(y1 - y0) : y1 - y0;
            // Starting the error at half the major span rounds the minor coordinate to the nearest
            // pixel.
            int error = deltaX / 2;
            int stepY = y0 < y1 ? 1 : -1;
            // Run the error term through the clipped-off columns. This puts the first visible
            // pixel exactly where the unclipped line would have put it.
            if (x0 < minX) {
                for (int skip = x0; skip < minX; skip++) {
                    if ((error -= deltaY) < 0) {
                        y0 += stepY;
                        error += deltaX;
                    }
                }
                x0 = minX;
            }
            // Advance along the major axis until the minor coordinate enters the clip band. The
            // bounding test above means y moves toward the band here.
            while (y0 < minY || y0 > maxY) {
                x0++;
                if ((error -= deltaY) < 0) {
                    y0 += stepY;
                    error += deltaX;
                }
            }
            // Pixels left to draw, inclusive of both ends. For example, x0 = 3, x1 = 10, maxX = 7
            // gives 7 - 2 = 5 pixels (columns 3 to 7). Zero or less draws nothing.
            int count = (x1 < maxX ? x1 : maxX) - (x0 - 1);
            int index;
            int majorStep;
            int minorStep;
            // After the steep swap, x0 is the row and y0 the column. A major step is therefore one
            // row and a minor step one column.
            if (steep != 0) {
                index = x0 * width + y0;
                majorStep = width;
                minorStep = stepY;
            } else {
                index = y0 * width + x0;
                majorStep = 1;
                minorStep = stepY > 0 ? width : -width;
            }
            if (alpha == 255) {
                while (--count >= 0) {
                    pixels[index] = color;
                    index += majorStep;
                    if ((error -= deltaY) < 0) {
                        y0 += stepY;
                        index += minorStep;
                        error += deltaX;
                        // y only moves in one direction, so once it leaves the clip band no later
                        // pixel can be visible.
                        if (y0 < minY || y0 > maxY) {
                            return;
                        }
                    }
                }
                return;
            }
            // Same opaque-result blend as in blendRect, written as dest + (color - dest) * alpha /
            // 256.
            if (alphaMode == 0) {
                while (--count >= 0) {
                    int destRb = pixels[index] & 0xff00ff;
                    int blendedRb = 0xff000000 | destRb + (((color & 0xff00ff) - destRb) * alpha >> 8) & 0xff00ff;
                    int destG = pixels[index] & 0xff00;
                    pixels[index] = blendedRb | destG + (((color & 0xff00) - destG) * alpha >> 8) & 0xff00;
                    index += majorStep;
                    if ((error -= deltaY) >= 0) {
                        continue;
                    }
                    y0 += stepY;
                    index += minorStep;
                    error += deltaX;
                    if (y0 < minY || y0 > maxY) {
                        break;
                    }
                }
                return;
            }
            while (--count >= 0) {
                int destAlpha;
                // A transparent destination takes the colour as is; the other two cases match
                // blendRect.
                if ((destAlpha = pixels[index] >> 24 & 0xff) == 0) {
                    pixels[index] = color;
                } else if (destAlpha == 255) {
                    int destRb = pixels[index] & 0xff00ff;
                    int blendedRb = 0xff000000 | destRb + (((color & 0xff00ff) - destRb) * alpha >> 8) & 0xff00ff;
                    int destG = pixels[index] & 0xff00;
                    pixels[index] = blendedRb | destG + (((color & 0xff00) - destG) * alpha >> 8) & 0xff00;
                } else {
                    int outAlpha;
                    if ((outAlpha = 65025 - (255 - destAlpha) * (255 - alpha) >> 8) == 0) {
                        pixels[index] = 0;
                    } else {
                        int destWeight = (255 - alpha) * destAlpha;
                        int red = ((color >> 16 & 0xff) * alpha + (destWeight * (pixels[index] >> 16 & 0xff) >> 8)) / outAlpha;
                        int green = ((color >> 8 & 0xff) * alpha + (destWeight * (pixels[index] >> 8 & 0xff) >> 8)) / outAlpha;
                        int blue = ((color & 0xff) * alpha + (destWeight * (pixels[index] & 0xff) >> 8)) / outAlpha;
                        if (red > 255) {
                            red = 255;
                        }
                        if (green > 255) {
                            green = 255;
                        }
                        if (blue > 255) {
                            blue = 255;
                        }
                        pixels[index] = outAlpha << 24 | red << 16 | green << 8 | blue;
                    }
                }
                index += majorStep;
                if ((error -= deltaY) < 0) {
                    y0 += stepY;
                    index += minorStep;
                    error += deltaX;
                    if (y0 < minY || y0 > maxY) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Reads the per-slot tables at pos and returns the position just past them. The count is
     * 16-bit little-endian (bytes 0x34, 0x12 give 4660). The cast to short makes counts of 0x8000
     * or more negative, which skips the slot block.
     */
    private int readModulesByColumn(int pos, byte[] data) {
        this.slotCount = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
        if (this.slotCount > 0) {
            // These allocation tests must choose the same arrays as the read tests further down.
            // Otherwise arraycopy or readShorts gets a null target.
            if (!Config.useShortAnchors || Config.useSpriteFlags && (this.flags & 32) == 0) {
                if (Config.useByteAnchors && (!Config.useSpriteFlags || (this.flags & 2) != 0)) {
                    this.anchorXBytes = new byte[this.slotCount];
                    this.anchorYBytes = new byte[this.slotCount];
                }
            } else {
                this.anchorX = new short[this.slotCount];
                this.anchorY = new short[this.slotCount];
            }

            // The stored tables come one column at a time: every X value first, then every Y
            // value.
            if (Config.useShortSlotValues) {
                this.moduleWidthsWide = new short[this.slotCount];
                this.moduleHeightsWide = new short[this.slotCount];
            } else {
                this.moduleWidthBytes = new byte[this.slotCount];
                this.moduleHeightBytes = new byte[this.slotCount];
            }

            // moduleKinds is allocated whenever slot alpha is configured, but it is only filled when
            // sprite flag 4 allows it; otherwise it stays all zero.
            if (Config.useSlotAlpha) {
                this.moduleKinds = new byte[this.slotCount];
                if (Config.useByteSlotColors) {
                    this.altColors = new byte[this.slotCount];
                } else {
                    this.colorInts = new int[this.slotCount];
                }
            }

            if (Config.useSlotAlpha && (!Config.useSpriteFlags || (this.flags & 4) != 0)) {
                System.arraycopy(data, pos, this.moduleKinds, 0, this.slotCount);
                pos += this.slotCount;
            }

            if (Config.useShortAnchors && (!Config.useSpriteFlags || (this.flags & 32) != 0)) {
                pos = this.readShorts(data, this.readShorts(data, pos, this.anchorX, 0, this.slotCount, false), this.anchorY, 0, this.slotCount, false);
            } else if (Config.useByteAnchors && (!Config.useSpriteFlags || (this.flags & 2) != 0)) {
                System.arraycopy(data, pos, this.anchorXBytes, 0, this.slotCount);
                pos += this.slotCount;
                System.arraycopy(data, pos, this.anchorYBytes, 0, this.slotCount);
                pos += this.slotCount;
            }

            if (Config.useShortSlotValues) {
                if (Config.useSpriteFlags && (this.flags & 16) == 0) {
                    pos = this.readShorts(data, this.readShorts(data, pos, this.moduleWidthsWide, 0, this.slotCount, true), this.moduleHeightsWide, 0, this.slotCount, true);
                } else {
                    pos = this.readShorts(data, this.readShorts(data, pos, this.moduleWidthsWide, 0, this.slotCount, false), this.moduleHeightsWide, 0, this.slotCount, false);
                }
            } else {
                System.arraycopy(data, pos, this.moduleWidthBytes, 0, this.slotCount);
                pos += this.slotCount;
                System.arraycopy(data, pos, this.moduleHeightBytes, 0, this.slotCount);
                pos += this.slotCount;
            }
        }

        // This sits outside the count check, so a zero count gives an empty array and consumes no
        // bytes.
        if (Config.useSlotAlpha2 && (!Config.useSpriteFlags || (this.flags & 64) != 0)) {
            this.alphaBytes2 = new byte[this.slotCount];
            System.arraycopy(data, pos, this.alphaBytes2, 0, this.slotCount);
            pos += this.slotCount;
        }

        return pos;
    }

    /**
     * Same count rule as readModulesByColumn. Each table is stored as a whole column, in the order read
     * here.
     */
    private int readFrameModulesByColumn(int pos, byte[] data) {
        short count = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
        if (count > 0) {
            if (Config.usePackedTables) {
                // Four bytes per entry, filled by four passes, one per lane 0 to 3.
                this.fontTable = new byte[count << 2];
                pos = this.readBytes(data, pos, this.fontTable, count, 0, 4);
                pos = this.readBytes(data, pos, this.fontTable, count, 1, 4);
                pos = this.readBytes(data, pos, this.fontTable, count, 2, 4);
                pos = this.readBytes(data, pos, this.fontTable, count, 3, 4);
            } else {
                if (!Config.useShortTileIndices && (!Config.allowShortTileIndices || (this.flags & 0x100000) == 0)) {
                    this.bytesRun = new byte[count];
                } else {
                    this.charIndexShorts = new short[count];
                }

                if (Config.useShortTileOffsets) {
                    this.hiShorts = new short[count];
                    this.loShorts = new short[count];
                } else {
                    this.hiBytes = new byte[count];
                    this.loBytes = new byte[count];
                }

                this.frameFlags = new byte[count];
                // This picks the same array the allocation above chose. Flag 0x100000 selects the
                // second expansion form only when short tile indices are allowed.
                if (!Config.useShortTileIndices && !Config.allowShortTileIndices || (this.flags & 0x100000) == 0) {
                    if (Config.useShortTileIndices) {
                        pos = this.readShorts(data, pos, this.charIndexShorts, 0, count, true);
                    } else {
                        System.arraycopy(data, pos, this.bytesRun, 0, count);
                        pos += count;
                    }
                } else {
                    pos = this.readShorts(data, pos, this.charIndexShorts, 0, count, false);
                }

                if (Config.useShortTileOffsets) {
                    if (Config.useSpriteFlags && (this.flags & 1024) == 0) {
                        pos = this.readShorts(data, this.readShorts(data, pos, this.hiShorts, 0, count, true), this.loShorts, 0, count, true);
                    } else {
                        pos = this.readShorts(data, this.readShorts(data, pos, this.hiShorts, 0, count, false), this.loShorts, 0, count, false);
                    }
                } else {
                    System.arraycopy(data, pos, this.hiBytes, 0, count);
                    pos += count;
                    System.arraycopy(data, pos, this.loBytes, 0, count);
                    pos += count;
                }

                if (Config.useTileExtraBytes && (!Config.useSpriteFlags || (this.flags & 16384) != 0)) {
                    this.extraBytes = new byte[count];
                    System.arraycopy(data, pos, this.extraBytes, 0, count);
                    pos += count;
                }

                // frameFlags is allocated early but its bytes come last in the stream.
                System.arraycopy(data, pos, this.frameFlags, 0, count);
                pos += count;
            }
        }

        return pos;
    }

    private int readFramesByColumn(int pos, byte[] data) {
        short count;
        // The optional extra-rect block comes before the index count and holds four values per
        // entry. Flag 1024 stores them as shorts instead of bytes.
        if (Config.useExtraRects && (this.flags & 0x8000) != 0) {
            count = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            if ((this.flags & 1024) == 0) {
                this.extraBytes2 = new byte[count << 2];
                System.arraycopy(data, pos, this.extraBytes2, 0, count << 2);
                pos += count << 2;
            } else {
                this.extraShorts = new short[count << 2];
                pos = this.readShorts(data, pos, this.extraShorts, 0, count << 2, false);
            }
        }

        count = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
        if (count > 0) {
            if (!Config.useShortIndices && (!Config.allowShortIndices || (this.flags & 2048) == 0)) {
                this.indexBytes = new byte[count];
            } else {
                this.indexShorts = new short[count];
            }

            this.indexOffsets = new short[count];
            short offset = 0;
            if (!Config.useShortIndices && !Config.allowShortIndices || (this.flags & 2048) == 0) {
                if (Config.useShortIndices) {
                    pos = this.readShorts(data, pos, this.indexShorts, 0, count, true);
                } else {
                    System.arraycopy(data, pos, this.indexBytes, 0, count);
                    pos += count;
                }
            } else {
                pos = this.readShorts(data, pos, this.indexShorts, 0, count, false);
            }

            int i;
            if (Config.computeIndexOffsets) {
                for (i = 0; i < count; ++i) {
                    this.indexOffsets[i] = offset;
                    // Offsets are prefix sums of getModuleCount: counts 2, 1, 3 give offsets 0, 2,
                    // 3.
                    offset = (short) (offset + this.getModuleCount(i));
                }
            } else {
                pos = this.readShorts(data, pos, this.indexOffsets, 0, count, false);
            }

            if (Config.useExtraRects && (this.flags & 0x8000) != 0) {
                // count+1 prefix sums, so entry i spans extraSums[i] to extraSums[i+1] and the
                // last slot holds the total. For example, bytes 2, 3 give 0, 2, 5.
                this.extraSums = new short[count + 1];
                short sum = 0;

                for (i = 0; i < count; ++i) {
                    this.extraSums[i] = sum;
                    // Stream bytes are added as signed values, so a stored 0xFF subtracts one.
                    sum += data[pos++];
                }

                this.extraSums[this.extraSums.length - 1] = sum;
            }

            // The bounds block is in the stream unless skipIndexBounds is set. It takes 4 bytes
            // per entry, or 8 when flag 1024 is set.
            if (!Config.skipIndexBounds) {
                if (Config.keepIndexBounds) {
                    i = count << 2;
                    if ((this.flags & 1024) == 0) {
                        this.compactBounds = new byte[i];
                        pos = this.readBytes(data, pos, this.compactBounds, count, 0, 4);
                        pos = this.readBytes(data, pos, this.compactBounds, count, 1, 4);
                        pos = this.readBytes(data, pos, this.compactBounds, count, 2, 4);
                        pos = this.readBytes(data, pos, this.compactBounds, count, 3, 4);
                    }
                } else if ((this.flags & 1024) == 0) {
                    pos += count << 2;
                } else {
                    pos += count << 3;
                }
            }

            if (Config.useQuadBytes && (!Config.useSpriteFlags || (this.flags & 8192) != 0)) {
                i = count << 2;
                if ((this.flags & 1024) == 0) {
                    this.quadBytes = new byte[i];
                    pos = this.readBytes(data, pos, this.quadBytes, count, 0, 4);
                    pos = this.readBytes(data, pos, this.quadBytes, count, 1, 4);
                    pos = this.readBytes(data, pos, this.quadBytes, count, 2, 4);
                    pos = this.readBytes(data, pos, this.quadBytes, count, 3, 4);
                }
            }
        }

        return pos;
    }

    /**
     * Same layout rules as readFrameModulesByColumn. The packed form keeps five bytes per entry, one pass per
     * lane.
     */
    private int readAnimFramesByColumn(int pos, byte[] data) {
        short count = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
        if (count > 0) {
            if (Config.usePackedTables) {
                this.frameBytes = new byte[count * 5];
                pos = this.readBytes(data, pos, this.frameBytes, count, 0, 5);
                pos = this.readBytes(data, pos, this.frameBytes, count, 1, 5);
                pos = this.readBytes(data, pos, this.frameBytes, count, 2, 5);
                pos = this.readBytes(data, pos, this.frameBytes, count, 3, 5);
                pos = this.readBytes(data, pos, this.frameBytes, count, 4, 5);
            } else {
                if (!Config.useShortSequenceIndices && (!Config.allowShortSequenceIndices || (this.flags & 2097152) == 0)) {
                    this.animFrameIdBytes = new byte[count];
                } else {
                    this.animFrameIds = new short[count];
                }

                this.animFrameTimes = new byte[count];
                if (Config.useShortSequenceOffsets) {
                    this.animFrameXs = new short[count];
                    this.animFrameYs = new short[count];
                } else {
                    this.animFrameXBytes = new byte[count];
                    this.animFrameYBytes = new byte[count];
                }

                this.endBytes = new byte[count];
                if (!Config.useShortSequenceIndices && !Config.allowShortSequenceIndices || (this.flags & 2097152) == 0) {
                    if (Config.useShortSequenceIndices) {
                        pos = this.readShorts(data, pos, this.animFrameIds, 0, count, true);
                    } else {
                        System.arraycopy(data, pos, this.animFrameIdBytes, 0, count);
                        pos += count;
                    }
                } else {
                    pos = this.readShorts(data, pos, this.animFrameIds, 0, count, false);
                }

                // animFrameTimes follows the index column, and endBytes is read last even though it is
                // allocated earlier.
                System.arraycopy(data, pos, this.animFrameTimes, 0, count);
                pos += count;
                if (Config.useShortSequenceOffsets) {
                    if (Config.useSpriteFlags && (this.flags & 262144) == 0) {
                        pos = this.readShorts(data, this.readShorts(data, pos, this.animFrameXs, 0, count, true), this.animFrameYs, 0, count, true);
                    } else {
                        pos = this.readShorts(data, this.readShorts(data, pos, this.animFrameXs, 0, count, false), this.animFrameYs, 0, count, false);
                    }
                } else {
                    System.arraycopy(data, pos, this.animFrameXBytes, 0, count);
                    pos += count;
                    System.arraycopy(data, pos, this.animFrameYBytes, 0, count);
                    pos += count;
                }

                System.arraycopy(data, pos, this.endBytes, 0, count);
                pos += count;
            }
        }

        return pos;
    }

    /**
     * Holds palettes, per-slot module data and optionally cached images, all decoded from a
     * little-endian byte stream that the readers here walk with a running offset.
     */

    short[][][] shortTables;
    public static int[] sharedBuffer;
    public static int[] pixelBuffer;

    /**
     * Reads a 16-bit little-endian count, then that many sizes, then offsets (or derives them),
     * and returns the offset just past what it consumed. A count of zero, or one of 32768 or more
     * (negative as a short), allocates nothing and consumes only the two count bytes.
     */
    private int readAnimsByColumn(int offset, byte[] buffer) {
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
                    offset = readShorts(buffer, offset, this.frameSizesWide, 0, itemCount, true);
                } else {
                    System.arraycopy(buffer, offset, this.frameSizesByte, 0, itemCount);
                    offset += itemCount;
                }
            } else {
                offset = readShorts(buffer, offset, this.frameSizesWide, 0, itemCount, false);
            }
            // Example: sizes 3, 5, 2 give offsets 0, 3, 8. The sum is a short, so it wraps past
            // 32767.
            if (Config.deriveFrameOffsets) {
                // offsets are the running sum of the sizes
                for (int i = 0; i < itemCount; i++) {
                    this.frameOffsets[i] = cumulative;
                    cumulative = (short) (cumulative + getAnimFrameCount(i));
                }
            } else {
                offset = readShorts(buffer, offset, this.frameOffsets, 0, itemCount, false);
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
                // A skipped palette advances 4 bytes per entry for the 8888 tag, 3 for 888, 1 for
                // 332 and 2 bytes for every other tag.
                offset += w == -30584 ? this.layerSize * 4 : w == -30712 ? this.layerSize * 3 : w == 12803 ? this.layerSize : this.layerSize * 2;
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
                    paintSprite(true, height);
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
                        System.arraycopy(data, offset, getModuleData(f3), getModuleDataOffset(f3), row);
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
                                int w1 = getModuleWidth(f7);
                                int h = getModuleHeight(f7);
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
                                                pixels = getCachedBytes(data, offset, w1, h);
                                            }
                                            if (Config.padToEven) {
                                                // Padding repeats for each variant, but once the
                                                // size is even, adding w1 % 2 changes nothing.
                                                w1 += w1 % 2;
                                                h += h % 2;
                                            }
                                            this.frameImages[l6][f7][f8] = encodePng(l6, paintGraphics, pixels, w1, h, f8);
                                            // Only the first image built for a palette is created
                                            // with paintGraphics false.
                                            paintGraphics = true;
                                        }
                                    }
                                } else if (this.frameImages2[l6][f7] == null) {
                                    pixels = getCachedBytes(data, offset, w1, h);
                                    if (Config.padToEven) {
                                        w1 += w1 % 2;
                                        h += h % 2;
                                    }
                                    this.frameImages2[l6][f7] = encodePng(l6, paintGraphics, pixels, w1, h, 0);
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
                    System.arraycopy(data, offset, getModuleData(f10), getModuleDataOffset(f10), row3);
                    offset += row3;
                }
            }
        }
        return offset;
    }

    /**
     * Holds a sprite's module images for each palette color (the "layer"), indexed as [color][slot].
     * They are kept either as Image objects or as raw int pixel buffers, depending on the Config
     * switches and bit 0 of pixelCount. Image data comes from an embedded PNG whose palette chunks are
     * swapped per color, or from stored pixel arrays.
     */

    static short[][] frameSlots;
    static int[] scratchInts;
    static Sprite[][] frameGrid;

    /**
     * Parses the palette block that follows the module data and returns the offset just past it.
     * When decodeOnLoad is set, the caller's data array is patched in place and kept by reference,
     * so its contents change.
     */
    private int readFrameChunks(int padBytes, byte[] data, int layerMask)
    {
        if (!Config.perSpriteFlags || (flags & 0x20000000) != 0)
        {
            if ((flags & 0x40000000) != 0)
            {
                // A count of tables is read only when flag 0x40000000 is set; otherwise a single
                // table is assumed.
                fillByte = data[padBytes++];
                frameByteTables = new byte[fillByte][];
                extraRows = new byte[fillByte][];
                extraInts = new int[fillByte];
            } else
            {
                fillByte = 1;
            }
            for (int table = 0; table < fillByte; table++)
            {
                if ((flags & 0x40000000) != 0)
                {
                    // These four bytes per table are skipped without being read.
                    padBytes++;
                    padBytes++;
                    padBytes++;
                    padBytes++;
                }
                int pngLength;
                // Flag 0x80 selects a 4-byte little-endian length. The 2-byte form is cast to
                // short, so a length of 32768 or more only reads correctly with the 4-byte form.
                if ((flags & 0x80) != 0)
                    pngLength = (data[padBytes++] & 255) + ((data[padBytes++] & 255) << 8) + ((data[padBytes++] & 255) << 16) + ((data[padBytes++] & 255) << 24);
                else
                    pngLength = (short) ((data[padBytes++] & 255) + ((data[padBytes++] & 255) << 8));
                // In the copying branches the PNG starts at index 0 of its own array, so pngStart
                // stays 0 there.
                int pngStart = 0;
                if (Config.decodeOnLoad)
                {
                    if (Config.sharedByteTable)
                    {
                        frameByteTables = new byte[1][];
                        frameByteTables[0] = data;
                    } else
                    {
                        frameBytes2 = data;
                    }
                    // The PNG is decoded directly out of data, so every palette offset below is
                    // shifted by pngStart.
                    pngStart = padBytes;
                    padBytes += pngLength;
                } else if (Config.sharedByteTable)
                {
                    frameByteTables = new byte[1][];
                    frameByteTables[0] = new byte[pngLength];
                    System.arraycopy(data, padBytes, frameByteTables[0], 0, pngLength);
                    padBytes += pngLength;
                } else if ((flags & 0x40000000) != 0)
                {
                    frameByteTables[table] = new byte[pngLength];
                    System.arraycopy(data, padBytes, frameByteTables[table], 0, pngLength);
                    padBytes += pngLength;
                } else
                {
                    frameBytes2 = new byte[pngLength];
                    System.arraycopy(data, padBytes, frameBytes2, 0, pngLength);
                    padBytes += pngLength;
                }
                // layerCount must be at least 1: the stream stores layerCount - 1 entries, and a
                // count of 0 gives a negative copy length.
                layerCount = data[padBytes++] & 255;
                // sizes of the PLTE and tRNS chunk data, each with its CRC
                int paletteSize;
                int transSize;
                if ((flags & 0x40000000) != 0)
                {
                    extraInts[table] = data[padBytes++] & 255;
                    if (extraInts[table] == 0)
                        extraInts[table] = 256;
                    paletteSize = extraInts[table] * 3 + 4;
                    transSize = extraInts[table] + 4;
                    int entrySize = paletteSize + transSize;
                    extraRows[table] = new byte[layerCount * entrySize];
                    // palette data of the embedded PNG starts at offset 41
                    System.arraycopy(frameByteTables[table], 41 + pngStart, extraRows[table], 0, paletteSize);
                    System.arraycopy(frameByteTables[table], 41 + paletteSize + 8 + pngStart, extraRows[table], paletteSize, transSize);
                    // Entry 0 is the palette already inside the PNG. Only entries 1 to layerCount
                    // - 1 follow in the stream, each entrySize bytes long. With 16 colors,
                    // entrySize is 72 and layer 2 starts at 144.
                    System.arraycopy(data, padBytes, extraRows[table], entrySize, (layerCount - 1) * entrySize);
                    padBytes += (layerCount - 1) * entrySize;
                } else
                {
                    layerSize = data[padBytes++] & 255;
                    if (layerSize == 0)
                        layerSize = 256;
                    paletteSize = layerSize * 3 + 4;
                    transSize = layerSize + 4;
                    int entrySize = paletteSize + transSize;
                    frameCache = new byte[layerCount * entrySize];
                    if (Config.sharedByteTable)
                    {
                        System.arraycopy(frameByteTables[0], 41 + pngStart, frameCache, 0, paletteSize);
                        System.arraycopy(frameByteTables[0], 41 + paletteSize + 8 + pngStart, frameCache, paletteSize, transSize);
                    } else
                    {
                        System.arraycopy(frameBytes2, 41 + pngStart, frameCache, 0, paletteSize);
                        System.arraycopy(frameBytes2, 41 + paletteSize + 8 + pngStart, frameCache, paletteSize, transSize);
                    }
                    System.arraycopy(data, padBytes, frameCache, entrySize, (layerCount - 1) * entrySize);
                    padBytes += (layerCount - 1) * entrySize;
                }
                if (Config.decodeOnLoad)
                {
                    if (!Config.singleImageLayout && (Config.layeredImages || Config.layeredImagesForced))
                        frameImages = new Image[layerCount][][];
                    else
                        frameImages2 = new Image[layerCount][];
                    // Only layers whose bit is set in layerMask are decoded; the other rows stay
                    // null.
                    for (int layer = 0; layer < layerCount; layer++)
                        if ((layerMask & 1 << layer) != 0)
                        {
                            // put this layer's palette chunks into the embedded PNG before decoding it
                            if (Config.sharedByteTable)
                            {
                                // The embedded PNG is overwritten with each layer's palette in
                                // turn, so each decode must finish before the next copy.
                                System.arraycopy(frameCache, layer * (paletteSize + transSize), frameByteTables[0], 41 + pngStart, paletteSize);
                                System.arraycopy(frameCache, layer * (paletteSize + transSize) + paletteSize, frameByteTables[0], 41 + paletteSize + 8 + pngStart, transSize);
                            } else
                            {
                                System.arraycopy(frameCache, layer * (paletteSize + transSize), frameBytes2, 41 + pngStart, paletteSize);
                                System.arraycopy(frameCache, layer * (paletteSize + transSize) + paletteSize, frameBytes2, 41 + paletteSize + 8 + pngStart, transSize);
                            }
                            if (!Config.singleImageLayout && (Config.layeredImages || Config.layeredImagesForced))
                            {
                                frameImages[layer] = new Image[1][1];
                                if (Config.sharedByteTable)
                                    frameImages[layer][0][0] = Image.createImage(frameByteTables[0], pngStart, pngLength);
                                else
                                    frameImages[layer][0][0] = Image.createImage(frameBytes2, pngStart, pngLength);

                                if (Config.trackImageStats)
                                {
                                    decodeStateA++;
                                    decodeStateB += frameImages[layer][0][0].getWidth() * frameImages[layer][0][0].getHeight();
                                }
                            } else
                            {
                                frameImages2[layer] = new Image[1];
                                if (Config.sharedByteTable)
                                    frameImages2[layer][0] = Image.createImage(frameByteTables[0], pngStart, pngLength);
                                else
                                    frameImages2[layer][0] = Image.createImage(frameBytes2, pngStart, pngLength);

                                if (Config.trackImageStats)
                                {
                                    decodeStateA++;
                                    decodeStateB += frameImages2[layer][0].getWidth() * frameImages2[layer][0].getHeight();
                                }
                            }
                        }

                    // After decoding, the palette cache and PNG bytes are released, leaving only
                    // the decoded images.
                    frameCache = null;
                    if (Config.sharedByteTable)
                    {
                        frameByteTables[0] = null;
                        frameByteTables = null;
                    } else
                    {
                        frameBytes2 = null;
                    }
                }
            }
        }
        return padBytes;
    }

    /**
     * Reads per-layer, per-slot pixel arrays and returns the offset after them. The 16-bit format
     * code selects 4, 3 or 2 bytes per pixel. It is read as a signed short, which is why two of
     * the codes are negative.
     */
    private int readPaletteData(int offset, byte[] data)
    {
        short format = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
        // Two bytes after the format code are skipped unread.
        offset++;
        offset++;
        if ((flags & 0x40000000) != 0)
        {
            layerCount = data[offset++];
            if (Config.tracePalettes)
            {
            }
        } else
        {
            layerCount = 1;
        }
        // Existing pixel buffers are kept; only missing rows are allocated below.
        if (pixelBuffers == null)
            pixelBuffers = new int[layerCount][][];
        if (format == -30584)
        {
            // This format carries full alpha, so both flags are set up front. The other formats
            // set them only when a pixel needs it.
            alphaDirty = true;
            colorDirty = true;
            if (Config.tracePalettes)
            {
            }
        } else if (format == -30712)
        {
            alphaDirty = false;
            colorDirty = false;
            if (Config.tracePalettes)
            {
            }
        } else if (format == 17476)
        {
            alphaDirty = false;
            colorDirty = false;
        }
        for (int layer = 0; layer < layerCount; layer++)
        {
            if (pixelBuffers[layer] == null)
                pixelBuffers[layer] = new int[slotCount][];
            for (int slot = 0; slot < slotCount; slot++)
            {
                int byteLength;
                // The byte length is little-endian, while the pixel bytes below are read high byte
                // first.
                int[] pixels = new int[byteLength = (data[offset++] & 255) + ((data[offset++] & 255) << 8) + ((data[offset++] & 255) << 16) + ((data[offset++] & 255) << 24)];
                int count;
                if (format == -30584)
                {
                    // 4 bytes per pixel, ARGB
                    count = byteLength >> 2;
                    for (int index = 0; index < count; index++)
                    {
                        pixels[index] = ((data[offset++] & 255) << 24) + ((data[offset++] & 255) << 16) + ((data[offset++] & 255) << 8) + (data[offset++] & 255);
                        // Any pixel whose RGB is 16711935 is stored with alpha 0, so it draws
                        // fully transparent whatever alpha the data gave.
                        if ((pixels[index] & 16777215) == 16711935)
                            pixels[index] = 16711935;
                    }
                } else if (format == -30712)
                {
                    // 3 bytes per pixel, opaque RGB
                    count = byteLength / 3;
                    for (int index = 0; index < count; index++)
                    {
                        pixels[index] = ((data[offset++] & 255) << 16) + ((data[offset++] & 255) << 8) + (data[offset++] & 255) | 0xff000000;
                        if ((pixels[index] & 16777215) == 16711935)
                        {
                            pixels[index] = 16711935;
                            alphaDirty = true;
                        }
                    }
                } else if (format == 17476)
                {
                    // 2 bytes per pixel, 4 bits per ARGB channel
                    count = byteLength >> 1;
                    for (int index = 0; index < count; index++)
                    {
                        // Each 4-bit channel is copied into both nibbles, so 0xF becomes 0xFF and
                        // 0x0 stays 0x00. Example: bytes 0xF8 0x3C give ARGB 0xFF8833CC.
                        int alpha = data[offset] & 240 | data[offset] >> 4 & 15;
                        int red = (data[offset] & 15) << 4 | data[offset] & 15;
                        int green = data[offset + 1] & 240 | data[offset + 1] >> 4 & 15;
                        int blue = (data[offset + 1] & 15) << 4 | data[offset + 1] & 15;
                        offset += 2;
                        pixels[index] = alpha << 24 | red << 16 | green << 8 | blue;
                        if ((pixels[index] & 16777215) == 16711935)
                        {
                            pixels[index] = 16711935;
                            alphaDirty = true;
                        }
                        // alphaDirty marks any non-opaque pixel. colorDirty marks only partial
                        // alpha, values strictly between 0 and 255.
                        if (alpha != 255)
                        {
                            alphaDirty = true;
                            if (alpha != 0)
                                colorDirty = true;
                        }
                    }
                }
                pixelBuffers[layer][slot] = pixels;
            }
        }
        return offset;
    }

    /**
     * Builds or copies the images of slots first..last inclusive for one color; last of -1 means
     * through the final slot. A non-negative source shares the other color's entries by reference
     * instead of decoding.
     */
    public final void loadFrameRange(int color, int first, int last, int source)
    {
        ensureFrameArrays(color);
        if (hasCompressedFlag && tempInts != null)
        {
            // Any cached frame for this color is cleared before it is rebuilt.
            clearCachedFrame(color);
        }
        if (Config.decodeOnLoad)
        {
            if (Config.buildImagesOnDemand)
            {
                if (slotCount == 0)
                    return;
                if (last == -1)
                    last = slotCount - 1;
                if (!Config.singleImageLayout && (Config.layeredImages || Config.layeredImagesForced))
                {
                    if (frameImages == null)
                        frameImages = new Image[layerCount][][];
                    if (frameImages[color] == null)
                        frameImages[color] = new Image[slotCount][1];
                } else
                {
                    if (frameImages2 == null)
                        frameImages2 = new Image[layerCount][];
                    if (frameImages2[color] == null)
                        frameImages2[color] = new Image[slotCount];
                }
                if (source >= 0)
                {
                    int module;
                    if (!Config.singleImageLayout && (Config.layeredImages || Config.layeredImagesForced))
                        for (module = first; module <= last; module++)
                        {
                            frameImages[color][module] = frameImages[source][module];
                        }
                    else
                    {
                        for (module = first; module <= last; module++)
                        {
                            frameImages2[color][module] = frameImages2[source][module];
                        }
                    }
                } else
                {
                    // colorIndex is switched to the target color while images are built. It is
                    // restored only on normal completion, not if an exception escapes.
                    int savedColor = colorIndex;
                    colorIndex = color;
                    if (!Config.skipGc && debugEnabled)
                        System.gc();

                    if (!Config.singleImageLayout && (Config.layeredImages || Config.layeredImagesForced))
                    {
                        for (int module = first; module <= last; module++)
                            if ((!Config.skipFlaggedModules || moduleKinds[module] == 0) && getModuleWidth(module) > 0 && getModuleHeight(module) > 0)
                                frameImages[color][module][0] = createFrameImage(colorIndex, false, module, getModuleWidth(module), getModuleHeight(module), 0);
                    } else
                    {
                        for (int module = first; module <= last; module++)
                            if ((!Config.skipFlaggedModules || moduleKinds[module] == 0) && getModuleWidth(module) > 0 && getModuleHeight(module) > 0)
                                frameImages2[color][module] = createFrameImage(colorIndex, false, module, getModuleWidth(module), getModuleHeight(module), 0);
                    }

                    if (!Config.skipGc && debugEnabled)
                        System.gc();

                    colorIndex = savedColor;
                }
                if (!Config.skipGc && debugEnabled)
                    System.gc();
            }
        } else
        {
            if (slotCount == 0)
                return;
            if (last == -1)
                last = slotCount - 1;
            if (Config.loadModulePixels && (!Config.perSpriteFlags || (flags & 0x1000008) != 0))
                if (source >= 0)
                    for (int module = first; module <= last; module++)
                    {
                        // Bit 0 of pixelCount chooses raw int buffers over Image objects when
                        // rawPixelsOptional is on. The same test recurs throughout this class and
                        // must stay consistent with ensureFrameArrays.
                        if (!Config.rawPixelsOnly && (!Config.rawPixelsOptional || (pixelCount & 1) == 0))
                            frameImages2[color][module] = frameImages2[source][module];
                        else
                            pixelBuffers[color][module] = pixelBuffers[source][module];
                    }
                else
                {
                    int savedColor = colorIndex;
                    colorIndex = color;
                    if (!Config.skipGc && debugEnabled)
                        System.gc();

                    for (int module = first; module <= last; module++)
                    {
                        if ((!Config.moduleUseMask || alphaBytes2 == null || alphaBytes2[module] != 0) && (!Config.skipFlaggedModules || moduleKinds[module] == 0))
                        {
                            int width = getModuleWidth(module);
                            int height = getModuleHeight(module);
                            int area = width * height;
                            if (width > 0 && height > 0)
                            {
                                int[] pixels;
                                if (Config.preloadedPixels && (flags & 8) != 0)
                                    pixels = pixelBuffers[color][module];
                                else if (Config.gridPixels && scaled)
                                {
                                    pixels = scaledFramePixels(module);
                                    // Grid pixels come padded to tile-aligned dimensions, so
                                    // width, height and area are recomputed to match the returned
                                    // buffer.
                                    width = scaleX(getModuleWidth(module));
                                    height = scaleY(getModuleHeight(module));
                                    area = width * height;
                                } else
                                {
                                    pixels = fetchCachedInts(module);
                                }
                                if (pixels != null)
                                {
                                    // With the compressed cache active, pixels go to the cache
                                    // instead of becoming an Image.
                                    if (hasCompressedFlag && tempInts != null)
                                    {
                                        storeCachedFrame(pixels, width, height, color, module);
                                    } else
                                    {
                                        storeFrameImage(pixels, width, height, color, module);
                                    }
                                    if (Config.trackImageStats)
                                    {
                                        decodeStateA++;
                                        decodeStateB += area;
                                    }
                                }
                            }
                        }
                    }
                    if (!Config.skipGc && debugEnabled)
                        System.gc();

                    colorIndex = savedColor;
                }
            if (Config.paletteFrames && (!Config.perSpriteFlags || (flags & 0x20000000) != 0))
                try
                {
                    // Palette-swapped frames use a single entry per color, or one per table when
                    // flag 0x40000000 is set.
                    if (!Config.rawPixelsOnly && (!Config.rawPixelsOptional || (pixelCount & 1) == 0))
                    {
                        if (frameImages2[color] == null)
                            if ((flags & 0x40000000) != 0)
                                frameImages2[color] = new Image[fillByte];
                            else
                                frameImages2[color] = new Image[1];
                    } else if (pixelBuffers[color] == null)
                        pixelBuffers[color] = new int[1][];
                    byte[] pngBytes = getModuleData(0);
                    int paletteSize;
                    // put the palette chunks of this color into the embedded PNG
                    if ((flags & 0x40000000) != 0)
                        for (int table = 0; table < fillByte; table++)
                        {
                            paletteSize = extraInts[table] * 3 + 4;
                            int transSize = extraInts[table] + 4;
                            // Palettes are written at offset 41 with no pngStart, so this path
                            // requires the PNG bytes to start at index 0 of their own arrays.
                            System.arraycopy(extraRows[table], color * (paletteSize + transSize), frameByteTables[table], 41, paletteSize);
                            System.arraycopy(extraRows[table], color * (paletteSize + transSize) + paletteSize, frameByteTables[table], 41 + paletteSize + 8, transSize);
                        }
                    else
                    {
                        paletteSize = layerSize * 3 + 4;
                        int transSize = layerSize + 4;
                        System.arraycopy(frameCache, color * (paletteSize + transSize), pngBytes, 41, paletteSize);
                        System.arraycopy(frameCache, color * (paletteSize + transSize) + paletteSize, pngBytes, 41 + paletteSize + 8, transSize);
                    }
                    if (!Config.rawPixelsOnly && (!Config.rawPixelsOptional || (pixelCount & 1) == 0))
                    {
                        if ((flags & 0x40000000) != 0)
                        {
                            for (int table = 0; table < fillByte; table++)
                            {
                                frameImages2[color][table] = Image.createImage(frameByteTables[table], 0, frameByteTables[table].length);
                            }
                        } else
                        {
                            frameImages2[color][0] = Image.createImage(frameBytes2, 0, pngBytes.length);
                        }
                        if (Config.trackImageStats)
                        {
                            decodeStateA++;
                            // The statistics count only the first table's image.
                            decodeStateB += frameImages2[color][0].getWidth() * frameImages2[color][0].getHeight();
                        }
                    } else
                    {
                        // In raw mode the PNG bytes themselves are stored, each byte widened to an
                        // int with its sign.
                        pixelBuffers[color][0] = new int[pngBytes.length];
                        for (int i = 0; i < pngBytes.length; i++)
                            pixelBuffers[color][0][i] = pngBytes[i];
                        if (Config.trackImageStats)
                        {
                            decodeStateA++;
                            decodeStateB += pngBytes.length;
                        }
                    }
                }
                catch (Exception exception)
                {
                    new StringBuffer().append("exception ").append(exception).toString();
                }
            if (!Config.skipGc && debugEnabled)
                System.gc();

        }

    }

    // Drops the frames of one color from the frame cache.
    private void clearCachedFrame(int color)
    {
        if (rgbFrameCache != null && rgbFrameCache[color] != null)
            for (int i = 0; i < rgbFrameCache[color].length; i++)
                rgbFrameCache[color][i] = null;
        if (imageFrameCache != null && imageFrameCache[color] != null)
            for (int i = 0; i < imageFrameCache[color].length; i++)
                imageFrameCache[color][i] = null;
    }

    // Puts a decoded module into the frame cache of the color being loaded.
    private void storeCachedFrame(int[] pixels, int width, int height, int color, int module)
    {
        cacheFrame(module, width * height, pixels);
    }

    /**
     * Stores one module as an Image, or copies it into a raw buffer. When rotatedModules is on,
     * width and height are swapped before orientPixels. A raw buffer is reused when its length
     * already equals width * height.
     */
    private void storeFrameImage(int[] pixels, int width, int height, int color, int module)
    {
        int count = width * height;
        if (!Config.rawPixelsOnly && (!Config.rawPixelsOptional || (pixelCount & 1) == 0))
        {
            boolean hasAlpha = false;
            for (int index = 0; index < count; index++)
                if (((pixels[index] & -16777216) != -16777216))
                {
                    hasAlpha = true;
                    break;
                }

            if (Config.rotatedModules)
                frameImages2[color][module] = Image.createRGBImage(transformPixels(pixels, height, width, 4), height, width, hasAlpha);
            else
                frameImages2[color][module] = Image.createRGBImage(pixels, width, height, hasAlpha);
        } else if (!Config.preloadedPixels || (flags & 8) == 0)
        {
            if (pixelBuffers[color][module] == null || pixelBuffers[color][module].length != count)
            {
                pixelBuffers[color][module] = new int[count];
            }
            if (Config.rotatedModules)
                System.arraycopy(transformPixels(pixels, height, width, 4), 0, pixelBuffers[color][module], 0, count);
            else
                System.arraycopy(pixels, 0, pixelBuffers[color][module], 0, count);
        }
    }

    final void refreshModule(int color, int frame)
    {
        refreshModuleFrom(color, frame, -1);
    }

    /**
     * Makes sure every module image used by a frame is loaded, recursing into nested frames.
     * Frames must not contain themselves, directly or indirectly, or the recursion never ends.
     */
    private void refreshModuleFrom(int color, int frame, int remap)
    {
        boolean savedGc = debugEnabled;
        if (!Config.skipGc && debugEnabled)
        {
            System.gc();
            // debugEnabled is cleared for the duration so that nested calls and loadFrameRange
            // skip their own System.gc. Only one collection runs before and one after.
            debugEnabled = false;
        }
        int count = getModuleCount(frame);
        for (int index = 0; index < count; index++)
        {
            int module = getModuleImageIndex(frame, index);
            int moduleFlags = getModuleFlags(frame, index);
            if (Config.nestedFrames && (moduleFlags & 16) != 0)
            {
                // For a nested entry, the module index is a frame index, and the remap is applied
                // only at the leaf modules.
                refreshModuleFrom(color, module, remap);
            } else
            {
                if (Config.moduleRemapping && remap >= 0)
                {
                    module = moduleRemap[remap][module];
                }
                int moduleColor = color;
                if (Config.perModuleColor && (!Config.perSpriteFlags || (flags & 16384) != 0))
                {
                    // Per-module color overrides the requested color with the value from the
                    // module's anchor.
                    moduleColor = getModuleAnchor(frame, index);
                }
                // Only images that are still missing are loaded; existing ones are left alone.
                if (getFrameImage(module, moduleColor) == null)
                {
                    loadFrameRange(moduleColor, module, module, -1);
                }
            }
        }
        if (!Config.skipGc)
        {
            debugEnabled = savedGc;
            if (debugEnabled)
            {
                System.gc();
            }
        }
    }

    /**
     * Refreshes frames first up to but not including end; end of -1 means through the last frame.
     */
    final void refreshLayerSpan(int color, int first, int end, int remap)
    {
        if (end == -1)
        {
            end = getFrameCount();
        }

        boolean savedGc = debugEnabled;
        if (!Config.skipGc && debugEnabled)
        {
            System.gc();
            debugEnabled = false;
        }
        for (int frame = first; frame < end; frame++)
        {
            refreshModuleFrom(color, frame, remap);
        }
        if (!Config.skipGc)
        {
            debugEnabled = savedGc;
            if (debugEnabled)
            {
                System.gc();
            }
        }
    }

    final void refreshGroup(int color, int group)
    {
        refreshGroupFrom(color, group, -1);
    }

    private void refreshGroupFrom(int color, int group, int remap)
    {
        boolean savedGc = debugEnabled;
        if (!Config.skipGc && debugEnabled)
        {
            System.gc();
            debugEnabled = false;
        }
        int count = getAnimFrameCount(group);
        for (int index = 0; index < count; index++)
        {
            refreshModuleFrom(color, getAnimFrameId(group, index), remap);
        }
        if (!Config.skipGc)
        {
            debugEnabled = savedGc;
            if (debugEnabled)
            {
                System.gc();
            }
        }
    }

    /**
     * Allocates the outer array with layerCount rows and this color's row with slotCount entries.
     * color must be less than the outer array's length.
     */
    private void ensureFrameArrays(int color)
    {
        if (Config.tileIndices)
        {
            if (Config.rawPixelsOptional && (pixelCount & 1) != 0)
            {
                if (imageTiles == null)
                {
                    imageTiles = new short[layerCount][][];
                }
                if (imageTiles[color] == null)
                {
                    imageTiles[color] = new short[slotCount][];
                }
            } else
            {
                if (frameImages2 == null)
                {
                    frameImages2 = new Image[layerCount][];
                }
                if (frameImages2[color] == null)
                {
                    frameImages2[color] = new Image[slotCount];
                }
            }
        } else if (!Config.rawPixelsOnly && (!Config.rawPixelsOptional || (pixelCount & 1) == 0))
        {
            if (frameImages2 == null)
            {
                frameImages2 = new Image[layerCount][];
            }
            if (frameImages2[color] == null)
            {
                frameImages2[color] = new Image[slotCount];
            }
        } else
        {
            if (pixelBuffers == null)
            {
                pixelBuffers = new int[layerCount][][];
            }
            if (pixelBuffers[color] == null)
            {
                pixelBuffers[color] = new int[slotCount][];
            }
        }
    }

    /**
     * Appends one empty color row to whichever storage is in use and returns its index. Returns -1
     * when that storage has not been allocated yet. Existing rows are carried over by reference.
     */
    private int growFrameArrays()
    {
        int added = -1;
        int newLength;
        if (Config.tileIndices)
        {
            if (Config.rawPixelsOptional && (pixelCount & 1) != 0)
            {
                if (imageTiles != null)
                {
                    newLength = imageTiles.length + 1;
                    short[][][] oldTiles = imageTiles;
                    imageTiles = new short[newLength][][];
                    for (int index = 0; index < newLength - 1; index++)
                    {
                        imageTiles[index] = oldTiles[index];
                    }
                    added = newLength - 1;
                }
            } else if (frameImages2 != null)
            {
                newLength = frameImages2.length + 1;
                Image[][] oldImages = frameImages2;
                frameImages2 = new Image[newLength][];
                for (int index = 0; index < newLength - 1; index++)
                {
                    frameImages2[index] = oldImages[index];
                }
                added = newLength - 1;
            }
        } else if (!Config.rawPixelsOnly && (!Config.rawPixelsOptional || (pixelCount & 1) == 0))
        {
            if (frameImages2 != null)
            {
                newLength = frameImages2.length + 1;
                Image[][] oldImages = frameImages2;
                frameImages2 = new Image[newLength][];
                for (int index = 0; index < newLength - 1; index++)
                {
                    frameImages2[index] = oldImages[index];
                }
                added = newLength - 1;
            }
        } else if (pixelBuffers != null)
        {
            newLength = pixelBuffers.length + 1;
            int[][][] oldBuffers = pixelBuffers;
            pixelBuffers = new int[newLength][][];
            for (int index = 0; index < newLength - 1; index++)
            {
                pixelBuffers[index] = oldBuffers[index];
            }
            added = newLength - 1;
        }
        if (added > -1)
        {
            // layerCount is reset to the new array length, even if it held a different value
            // before.
            layerCount = added + 1;
            ensureFrameArrays(added);
        }
        return added;
    }

    /**
     * pointIndex holds key/value pairs. The first matching key wins, and -1 is returned when the
     * key is absent or the table is null.
     */
    private int lookupPointIndex(int key)
    {
        int index;
        if (pointIndex != null)
        {
            // pairs of key and value
            for (index = 0; index < pointIndex.length; index += 2)
            {
                if (pointIndex[index] == key)
                {
                    return pointIndex[index + 1];
                }
            }
        }
        return -1;
    }

    /**
     * Returns 0 unless rotatedModules is on. Otherwise the value comes from the Y table, or from
     * the X table when the low three bits of transform are 4 to 7.
     */
    private int resolveAlpha(int module, int transform)
    {
        if (Config.rotatedModules)
        {
            int value = 0;
            if (Config.wideDstY)
            {
                value = moduleHeightsWide[module];
            } else
            {
                value = moduleHeightBytes[module];
            }

            if (Config.wideDstX)
            {
                if ((transform & 7) > 3)
                {
                    value = moduleWidthsWide[module];
                }

            } else if ((transform & 7) > 3)
            {
                value = moduleWidthBytes[module];
            }

            if (value < 0)
            {
                // A negative value has 256 added; for example, -56 becomes 200.
                value += 256;
            }

            return value;
        } else
        {
            return 0;
        }
    }

	public static int allocatedFrames;

	// Size of module index along the screen's y axis under transform (bit 4 swaps the axes).
	private int getModuleExtent(int index, int transform) {
		return (transform & 4) != 0 ? getModuleWidth(index) : getModuleHeight(index);
	}

	// Bits 1 and 2 of transform mirror the module, bit 4 swaps its axes.
	public final void draw(Graphics graphics, int index, int x, int y,
			int transform) {
		// Draws module index at (x, y) under the given transform. The untouched arguments are kept
		// because several branches go back to unrotated coordinates.
		int origX = x;
		int origY = y;
		int origTransform = transform;
		// The remap has to happen before any per-module table is read below.
		if (Config.useIndexTable && currentIndex >= 0)
			index = moduleRemap[currentIndex][index];
		if (Config.flipVertical) {
			// Under flipVertical the screen is turned a quarter turn, so a single mirror bit moves
			// to the other axis; with both bits set the transform is left as it is.
			if ((transform & 1) == 0 || (transform & 2) == 0)
				if ((transform & 1) != 0)
					transform = transform & ~1 | 2;
				else if ((transform & 2) != 0)
					transform = transform & ~2 | 1;
			int savedX = x;
			// Example: height 320, y 10 and extent 16 give x 294, while the old x becomes y.
			x = GameCanvasBase.getFrameY() - y - getModuleExtent(index, transform);
			y = savedX;
		}
		if (Config.skipHidden && hidden)
			return;
		// In this mode nothing is drawn; each module only collects a bit for every transform it is
		// used with, so transform 6 sets bit 64.
		if (Config.alphaBitmap && moduleCounter == 3) {
			alphaBytes2[index] |= 1 << (transform & 7);
			return;
		}
		int drawW = getModuleWidth(index);
		int drawH = getModuleHeight(index);
		if (Config.flipVertical) {
			drawW = getModuleHeight(index);
			drawH = getModuleWidth(index);
		}
		// baseW and baseH keep the untransformed size, because blitPixels applies the transform
		// itself and needs the source dimensions.
		int baseW = drawW;
		int baseH = drawH;
		if ((transform & 4) != 0) {
			int tmp = drawW;
			drawW = drawH;
			drawH = tmp;
		}
		// A non-zero moduleKinds entry marks a shape module: 1 is a filled rect, 2 a rect, 3 and 4 arcs, 6
		// and 7 triangles, 8 a line and 9 a pattern. Any other kind returns without drawing.
		if (Config.drawShapes && moduleKinds[index] != 0 && graphics != null) {
			if (Config.useAltColor)
				graphics.setColor(altColors[index]);
			else if (Config.useGrayscale && GameCanvasBase.isLayerActive(7))
				graphics.setColor(GameCanvasBase.grayFromRed(colorInts[index]));
			else if (Config.useColorOverride && GameCanvasBase.isLayerActive(12))
				graphics.setColor(GameCanvasBase.getLayerValue(12, 0));
			else
				graphics.setColor(colorInts[index]);
			// The scale is a percentage that truncates, so a scale of 150 turns 20 into 30 and a
			// scale of 33 turns 10 into 3.
			if (Config.useScale && GameCanvasBase.isLayerActive(11)) {
				int scale = GameCanvasBase.getLayerValue(11, 1);
				drawW = drawW * scale / 100;
				drawH = drawH * scale / 100;
			}
			switch (moduleKinds[index]) {
			case 1:
				// Shapes under flipVertical go back to the unrotated position and size.
				if (Config.flipVertical) {
					x = origX;
					y = origY;
					int tmp = drawW;
					drawW = drawH;
					drawH = tmp;
				}
				// Unless altSkip is set, the fill is one pixel smaller on each axis, so a 10 by 10
				// module fills 9 by 9.
				if (!Config.altSkip) {
					drawW--;
					drawH--;
				}
				if (Config.useAlphaOverride && GameCanvasBase.isLayerActive(10)) {
					int alphaLevel = GameCanvasBase.getLayerValue(10, 1);
					// The setting replaces the alpha byte, so 0x80112233 with level 0x40 becomes
					// 0x40112233.
					GameCanvasBase.fillRectAlpha(graphics, x, y, drawW, drawH,
							colorInts[index] & 0xffffff | alphaLevel << 24);
					return;
				} else {
					GameCanvasBase.fillRectCurrent(x, y, drawW, drawH);
					return;
				}

			case 2:
				if (Config.flipVertical) {
					x = origX;
					y = origY;
					int tmp = drawW;
					drawW = drawH;
					drawH = tmp;
				}
				if (Config.useAltColor) {
					GameCanvasBase.drawRect(graphics, x, y, drawW, drawH);
					return;
				}
				// Partially transparent colours go through the colour buffer.
				if ((colorInts[index] & 0xff000000) != 0xff000000
						&& (colorInts[index] & 0xff000000) != 0)
					if (Config.useGrayscale && GameCanvasBase.isLayerActive(7)) {
						GameCanvasBase.setFillColor(GameCanvasBase
								.grayFromRed(colorInts[index]));
						GameCanvasBase.fillTiled(graphics, x, y, drawW, drawH);
						return;
					} else {
						GameCanvasBase.setFillColor(colorInts[index]);
						GameCanvasBase.fillTiled(graphics, x, y, drawW, drawH);
						return;
					}
				if (Config.useAlphaOverride && GameCanvasBase.isLayerActive(10)) {
					int alphaLevel = GameCanvasBase.getLayerValue(10, 1);
					GameCanvasBase.setFillColor(colorInts[index] & 0xffffff
							| alphaLevel << 24);
					GameCanvasBase.fillTiled(graphics, x, y, drawW, drawH);
					return;
				} else {
					GameCanvasBase.drawRect(graphics, x, y, drawW, drawH);
					return;
				}

			case 3:
			case 4:
				int tmp;
				// A missing points entry (-1) draws nothing. The angles are in degrees, as
				// Graphics.drawArc takes them; kind 3 draws an outline and kind 4 fills.
				if ((tmp = lookupPointIndex(index)) != -1) {
					int startAngle = pointsAll[tmp + 0];
					int arcAngle = pointsAll[tmp + 1];
					if ((transform & 1) != 0)
						startAngle = 90 - startAngle;
					if ((transform & 2) != 0) {
						startAngle = -startAngle;
						arcAngle = -arcAngle;
					}
					if ((transform & 4) != 0)
						startAngle -= 90;
					if (moduleKinds[index] == 3)
						graphics.drawArc(x, y, drawW, drawH, startAngle,
								arcAngle);
					else
						graphics.fillArc(x, y, drawW, drawH, startAngle,
								arcAngle);
				}
				return;

			case 6:
			case 7:
				// Each triangle stores two vertex offsets from (x, y). Mirroring negates them and
				// moves the origin by the larger extent, so offsets 6 and 10 become -6 and -10
				// with x moved right by 10.
				if ((tmp = lookupPointIndex(index)) != -1) {
					int dx1 = pointsAll[tmp + 0];
					int dy1 = pointsAll[tmp + 1];
					int dx2 = pointsAll[tmp + 2];
					int dy2 = pointsAll[tmp + 3];
					int startX = x;
					int startY = y;
					if ((transform & 1) != 0) {
						dx1 = -dx1;
						dx2 = -dx2;
						x += GameCanvasBase.absInt(dx1) <= GameCanvasBase.absInt(dx2) ? GameCanvasBase
								.absInt(dx2) : GameCanvasBase.absInt(dx1);
					}
					if ((transform & 2) != 0) {
						dy1 = -dy1;
						dy2 = -dy2;
						y += GameCanvasBase.absInt(dy1) <= GameCanvasBase.absInt(dy2) ? GameCanvasBase
								.absInt(dy2) : GameCanvasBase.absInt(dy1);
					}
					// A quarter turn maps each offset (dx, dy) to (-dy, dx) and moves the origin
					// so that the shape stays in its box.
					if ((transform & 4) != 0) {
						int half = GameCanvasBase.absInt(dy1) <= GameCanvasBase.absInt(dy2) ? GameCanvasBase
								.absInt(dy2) : GameCanvasBase.absInt(dy1);
						int diff = y - startY;
						y = startY + (x - startX);
						x = startX - diff + half;
						int swapA = dx1;
						dx1 = -dy1;
						dy1 = swapA;
						int swapB = dx2;
						dx2 = -dy2;
						dy2 = swapB;
					}
					if (moduleKinds[index] == 6) {
						graphics.drawLine(x, y, x + dx1, y + dy1);
						graphics.drawLine(x + dx1, y + dy1, x + dx2, y + dy2);
						graphics.drawLine(x, y, x + dx2, y + dy2);
					} else if (Config.flipVertical) {
						int cx2 = origX;
						int cy2 = origY;
						GameCanvasBase.fillTriangleCurrent(cx2, cy2, cx2 + dx1, cy2 + dy1,
								cx2 + dx2, cy2 + dy2);
					} else
						graphics.fillTriangle(x, y, x + dx1, y + dy1, x + dx2,
								y + dy2);
				}
				return;

			// The line runs corner to corner across the box, and each transform bit swaps one pair
			// of ends.
			case 8:
				int x1 = x;
				int x2 = x + drawW;
				int y1 = y;
				int y2 = y + drawH;
				if ((transform & 1) != 0) {
					int swap = x1;
					x1 = x2;
					x2 = swap;
				}
				if ((transform & 2) != 0) {
					int swap = y1;
					y1 = y2;
					y2 = swap;
				}
				if ((transform & 4) != 0) {
					int swap = x1;
					x1 = x2;
					x2 = swap;
				}
				GameCanvasBase.drawLine(graphics, x1, y1, x2, y2);
				return;

			case 9:
				if ((tmp = lookupPointIndex(index)) != -1) {
					int colorA = colorInts[index];
					int lo = pointsAll[tmp + 0];
					lo &= 0xffff;
					// The low word is masked to 0xffff so a negative short does not sign-extend
					// over the high word; shorts 0x8000 and 0x1234 give colorB 0x12348000.
					int colorB = lo
							| pointsAll[tmp + 1] << 16
							& 0xffff0000;
					short shape = pointsAll[tmp + 2];
					int px = 0 + 0;
					int py = 0 + 0;
					int w = drawW;
					int h = drawH;
					if ((transform & 1) != 0 && shape < 2) {
						int swapTmp = colorA;
						colorA = colorB;
						colorB = swapTmp;
					}
					if ((transform & 2) != 0 && shape > 1) {
						int swapTmp = colorA;
						colorA = colorB;
						colorB = swapTmp;
					}
					int mode;
					if (shape == 0)
						mode = 4;
					else if (shape == 1)
						mode = 8;
					else if (shape == 2)
						mode = 16;
					else
						mode = 32;
					// Swapping axes remaps the modes as 4 to 16, 8 to 32, 16 to 8 and 32 to 4, and
					// mirror bit 1 swaps the two colours only for shapes 0 and 1 while bit 2 swaps
					// them only for shapes 2 and 3.
					if ((transform & 4) != 0)
						if (mode == 4)
							mode = 16;
						else if (mode == 8)
							mode = 32;
						else if (mode == 16)
							mode = 8;
						else if (mode == 32)
							mode = 4;
					GameCanvasBase.fillGradient(x + px, y + py, w, h, colorA, colorB,
							mode);
				}
				return;
			}
			return;
		}
		// Bounds collection draws nothing and only widens the static bounds, which are shared by
		// all Sprite instances and never reset here. Kind 5 shapes are centred on (x, y).
		if (Config.collectBounds && moduleCounter == 1) {
			if (Config.drawShapes && moduleKinds[index] == 5) {
				x -= drawW >> 1;
				y -= drawH >> 1;
			}
			if (x < boundsMinX)
				boundsMinX = x;
			if (y < boundsMinY)
				boundsMinY = y;
			if (x + drawW > boundsMaxX)
				boundsMaxX = x + drawW;
			if (y + drawH > boundsMaxY)
				boundsMaxY = y + drawH;
			return;
		}
		if (Config.skipShapes && Config.drawShapes && moduleKinds[index] != 0)
			return;
		// A stale token rebuilds just this module with debug output suppressed. The token is
		// stored only after loadFrameRange returns, so if it throws, the rebuild is tried again on
		// the next draw, but debugEnabled then stays false.
		if (Config.cacheRows && colorIndex == cachedLayer
				&& cachedTokens != null
				&& cachedTokens[index] != (byte) cachedToken) {
			boolean wasDebug = debugEnabled;
			debugEnabled = false;
			loadFrameRange(colorIndex, index, index, -1);
			debugEnabled = wasDebug;
			cachedTokens[index] = (byte) cachedToken;
		}
		// This swap undoes the one above, so drawW and drawH are the source size again on this
		// path.
		if (Config.useRenderPath) {
			if ((transform & 4) != 0) {
				int tmp = drawW;
				drawW = drawH;
				drawH = tmp;
			}
			// An empty module returns before the clip is touched. The clip is narrowed to the
			// module and restored further down.
			if (Config.useClipPath && (flags & 0x20000000) != 0) {
				if (drawW <= 0 || drawH <= 0)
					return;
				int clipX = graphics.getClipX();
				int clipY = graphics.getClipY();
				int clipWidth = graphics.getClipWidth();
				int clipHeight = graphics.getClipHeight();
				int x0 = x;
				int y0 = y;
				int x1 = x + drawW;
				int y1 = y + drawH;
				if (x < clipX)
					x0 = clipX;
				if (y < clipY)
					y0 = clipY;
				if (x1 > clipX + clipWidth)
					x1 = clipX + clipWidth;
				if (y1 > clipY + clipHeight)
					y1 = clipY + clipHeight;
				if (!Config.skipClipSet)
					graphics.setClip(x0, y0, x1 - x0, y1 - y0);
				if (!Config.useTiledImages
						&& (Config.useFrameImages || Config.useSplitImages)) {
					// The whole sheet is drawn shifted back by the module's anchor, so only the
					// clip shows the module. Byte anchors are masked to 0 to 255.
					if (Config.useByteAnchors) {
						if (recordCommand(frameImages[colorIndex][0][0], x, y,
								drawW, drawH, 0, anchorXBytes[index] & 0xff,
								anchorYBytes[index] & 0xff))
							graphics.drawImage(frameImages[colorIndex][0][0],
									x - (anchorXBytes[index] & 0xff), y
											- (anchorYBytes[index] & 0xff), 0);
					} else if (Config.useShortAnchors
							&& recordCommand(frameImages[colorIndex][0][0], x, y,
									drawW, drawH, 0, anchorX[index],
									anchorY[index]))
						graphics.drawImage(frameImages[colorIndex][0][0], x
								- anchorX[index], y - anchorY[index], 0);
				} else if (!Config.skipClipSet) {
					if (Config.useByteAnchors) {
						if (recordCommand(frameImages2[colorIndex][0], x, y,
								drawW, drawH, 0, anchorXBytes[index] & 0xff,
								anchorYBytes[index] & 0xff))
							graphics.drawImage(frameImages2[colorIndex][0],
									x - (anchorXBytes[index] & 0xff), y
											- (anchorYBytes[index] & 0xff), 0);
					} else if (Config.useShortAnchors
							&& recordCommand(frameImages2[colorIndex][0], x, y,
									drawW, drawH, 0, anchorX[index],
									anchorY[index]))
						graphics.drawImage(frameImages2[colorIndex][0], x
								- anchorX[index], y - anchorY[index], 0);
				} else if (Config.useByteAnchors) {
					if (recordCommand(frameImages2[colorIndex][0], x, y, drawW,
							drawH, 0, anchorXBytes[index] & 0xff,
							anchorYBytes[index] & 0xff)) {
						if (Config.useCreateImage)
							graphics.drawImage(
									Image.createImage(
											frameImages2[colorIndex][0],
											anchorXBytes[index] & 0xff,
											anchorYBytes[index] & 0xff,
											drawW, drawH, 0), x, y, 0);
						else
							graphics.drawRegion(frameImages2[colorIndex][0],
									anchorXBytes[index] & 0xff,
									anchorYBytes[index] & 0xff, drawW,
									drawH, 0, x, y, 0);
					}
				} else if (Config.useShortAnchors
						&& recordCommand(frameImages2[colorIndex][0], x, y,
								drawW, drawH, 0, anchorX[index],
								anchorY[index])) {
					if (Config.useCreateImage)
						graphics.drawImage(
								Image.createImage(
										frameImages2[colorIndex][0],
										anchorX[index], anchorY[index],
										drawW, drawH, 0), x, y, 0);
					else
						graphics.drawRegion(frameImages2[colorIndex][0],
								anchorX[index], anchorY[index], drawW,
								drawH, 0, x, y, 0);
				}
				if (!Config.skipClipSet)
					graphics.setClip(clipX, clipY, clipWidth, clipHeight);
				return;
			}
			if (!Config.useTiledImages
					&& (Config.useFrameImages || Config.useSplitImages)) {
				int tmp;
				// Flag 0x2000000 shares slot 0 for every transform. A missing slot, or one past
				// the array, is built on demand.
				if (Config.useSharedFrame && Config.useFlags
						&& (flags & 0x2000000) != 0)
					tmp = 0;
				else
					tmp = transform;
				Image image = null;
				if (tmp < frameImages[colorIndex][index].length)
					image = frameImages[colorIndex][index][tmp];
				if (image == null)
					image = createFrameImage(colorIndex, false, index,
							drawW, drawH, tmp);
				if (recordCommand(image, x, y, drawW, drawH, 0, 0, 0))
					graphics.drawImage(image, x, y, 0);
				return;
			}
			if (Config.useSharedFrame && Config.useFlags
					&& (flags & 0x2000000) != 0) {
				Image image;
				if ((image = frameImages2[colorIndex][index]) == null)
					image = createFrameImage(colorIndex, false, index,
							drawW, drawH, 0);
				if (recordCommand(image, x, y, drawW, drawH, 0, 0, 0))
					graphics.drawImage(image, x, y, 0);
				return;
			}
			// ORIENT_TABLE_A maps transform & 7 to the drawRegion orientation, and 0 means a plain
			// drawImage.
			if (Config.useTiledImages) {
				if (recordCommand(frameImages2[colorIndex][index], x, y,
						drawW, drawH, ORIENT_TABLE_A[transform & 7], 0, 0))
					if (ORIENT_TABLE_A[transform & 7] == 0)
						graphics.drawImage(frameImages2[colorIndex][index],
								x, y, 0);
					else if (Config.useCreateImage)
						graphics.drawImage(
								Image.createImage(
										frameImages2[colorIndex][index],
										0, 0, drawW, drawH,
										ORIENT_TABLE_A[transform & 7]), x, y, 0);
					else
						graphics.drawRegion(
								frameImages2[colorIndex][index], 0, 0,
								drawW, drawH, ORIENT_TABLE_A[transform & 7], x, y, 0);
			} else if (recordCommand(frameImages2[colorIndex][index], x, y,
					drawW, drawH, 0, 0, 0))
				graphics.drawImage(frameImages2[colorIndex][index], x, y, 0);
			return;
		}
		if (drawW <= 0 || drawH <= 0)
			return;
		// Culling uses the scaled size when scaling is on.
		if (!Config.skipClipCheck && GameCanvasBase.hasClip(graphics)) {
			int clipLeft = GameCanvasBase.clipX(graphics);
			int clipTop = GameCanvasBase.clipY(graphics);
			int clipW = GameCanvasBase.clipWidth(graphics);
			int clipH = GameCanvasBase.clipHeight(graphics);
			if (Config.useScale && GameCanvasBase.isLayerActive(11)) {
				int scale = GameCanvasBase.getLayerValue(11, 1);
				int sw = drawW * scale / 100;
				int sh = drawH * scale / 100;
				if (x + sw < clipLeft || y + sh < clipTop
						|| x >= clipLeft + clipW || y >= clipTop + clipH)
					return;
			} else if (x + drawW < clipLeft || y + drawH < clipTop
					|| x >= clipLeft + clipW || y >= clipTop + clipH)
				return;
		}
		if (Config.mapCoords && scaled) {
			x = scaleX(x);
			y = scaleY(y);
		}
		int[] modPixels = null;
		Image image = null;
		if (Config.useClipPath && (!Config.useFlags || (flags & 0x20000000) != 0)) {
			if ((transform & 4) != 0) {
				int tmp = drawW;
				drawW = drawH;
				drawH = tmp;
			}
			if (Config.useFlags && (flags & 0x20000000) == 0)
				return;
			if (Config.directImage || Config.formatCheck && (pixelCount & 1) != 0) {
				if (pixelBuffers == null || pixelBuffers[colorIndex] == null)
					loadFrameRange(colorIndex, 0, 0, 0);
				if (recordCommand(pixelBuffers[colorIndex][0], x, y, drawW, drawH,
						0, 0, 0))
					GameCanvasBase.drawRgb(graphics, pixelBuffers[colorIndex][0], 0, drawW, x, y,
							drawW, drawH, alphaDirty, colorDirty, 0);
			} else {
				if (frameImages2 == null || frameImages2[colorIndex] == null)
					loadFrameRange(colorIndex, 0, 0, 0);
				int ax = 0;
				int ay = 0;
				if (Config.useShortAnchors && (!Config.useFlags || (flags & 0x20) != 0)) {
					ax = anchorX[index];
					ay = anchorY[index];
				} else if (Config.useByteAnchors && (!Config.useFlags || (flags & 2) != 0)) {
					ax = anchorXBytes[index] & 0xff;
					ay = anchorYBytes[index] & 0xff;
				}
				// Orientations above 2 use sheet 0. Orientations 1 and 2 mirror the anchor inside
				// the sheet: width 64, ax 8 and drawW 16 give ax 40.
				if (Config.useOrientTable) {
					int orient;
					if ((orient = ORIENT_TABLE_A[transform & 7]) > 2)
						orient = 0;
					image = frameImages2[colorIndex][orient];
					if (ORIENT_TABLE_A[transform & 7] == 2)
						ax = image.getWidth() - (ax + drawW);
					else if (ORIENT_TABLE_A[transform & 7] == 1)
						ay = image.getHeight() - (ay + drawH);
				} else if ((flags & 0x40000000) != 0)
					image = frameImages2[colorIndex][alphaBytes[index]];
				else
					image = frameImages2[colorIndex][0];
				// The sheet is drawn offset by the anchor inside a clip narrowed to the module,
				// and the old clip is restored afterwards.
				if (Config.useClipRect) {
					int clipX = graphics.getClipX();
					int clipY = graphics.getClipY();
					int clipWidth = graphics.getClipWidth();
					int clipHeight = graphics.getClipHeight();
					int x0 = x;
					int y0 = y;
					int x1 = x + drawW;
					int y1 = y + drawH;
					if (x < clipX)
						x0 = clipX;
					if (y < clipY)
						y0 = clipY;
					if (x1 > clipX + clipWidth)
						x1 = clipX + clipWidth;
					if (y1 > clipY + clipHeight)
						y1 = clipY + clipHeight;
					graphics.setClip(x0, y0, x1 - x0, y1 - y0);
					if (recordCommand(image, x, y, drawW, drawH, 0, ax, ay))
						graphics.drawImage(image, x - ax, y - ay, 0);
					graphics.setClip(clipX, clipY, clipWidth, clipHeight);
				} else if (recordCommand(image, x, y, drawW, drawH,
						ORIENT_TABLE_A[transform & 7], ax, ay))
					if (Config.useCreateImage)
						graphics.drawImage(
								Image.createImage(image, ax, ay, drawW, drawH,
										ORIENT_TABLE_A[transform & 7]), x, y, 0);
					else
						graphics.drawRegion(image, ax, ay, drawW, drawH,
								ORIENT_TABLE_A[transform & 7], x, y, 0);
			}
		}
		// imageList takes priority over the image chosen above, and if neither exists nothing is
		// drawn. Byte anchors win here, while short anchors are tried first above.
		if (Config.drawExtraImage) {
			if (imageList != null && imageList[colorIndex] != null)
				image = imageList[colorIndex];
			if (image != null) {
				int ax = 0;
				int ay = 0;
				if (Config.useByteAnchors) {
					ax = anchorXBytes[index] & 0xff;
					ay = anchorYBytes[index] & 0xff;
				} else if (Config.useShortAnchors) {
					ax = anchorX[index];
					ay = anchorY[index];
				}
				if (recordCommand(image, x, y, drawW, drawH,
						ORIENT_TABLE_A[transform & 7], ax, ay))
					if (Config.useCreateImage)
						graphics.drawImage(
								Image.createImage(image, ax, ay, drawW, drawH,
										ORIENT_TABLE_A[transform & 7]), x, y, 0);
					else
						graphics.drawRegion(image, ax, ay, drawW, drawH,
								ORIENT_TABLE_A[transform & 7], x, y, 0);
			}
		}
		if (Config.drawLayers
				&& (!Config.useFlags || (flags & 0x1000008) != 0)) {
			if (Config.skipDraw)
				return;
			if (frameImages2 != null && frameImages2[colorIndex] != null)
				image = frameImages2[colorIndex][index];
			if (pixelBuffers != null && pixelBuffers[colorIndex] != null)
				modPixels = pixelBuffers[colorIndex][index];
			// Reuse the decode buffer when it still holds this module's pixels.
			if (Config.autoPixels
					&& modPixels == null
					&& image == null
					&& isFastPath()
					&& index == (bitFlags & 0xffff)
					&& colorIndex == (bitFlags & 0xfff0000) >> 16)
				modPixels = intPixels;
			boolean dirtyAlpha = alphaDirty;
			if (!Config.directImage
					&& (!Config.formatCheck || (pixelCount & 1) == 0)) {
				if (image == null) {
					int[] resolved = modPixels;
					if (modPixels == null)
						resolved = fetchCachedInts(index);
					if (resolved == null)
						return;
					// Records which pixels the shared buffer now holds, with colorIndex in bits 16
					// to 27 and index in the low 16; layer 3, module 5 gives 0x30005.
					if (isFastPath())
						bitFlags = colorIndex << 16 | index;
					if (Config.useAltPath || Config.effectsEnabled
							&& GameCanvasBase.layerBits() != 0) {
						if (Config.effectsEnabled && GameCanvasBase.layerBits() != 0) {
							if ((resolved = GameCanvasBase.applyLayersRgb(graphics,
									resolved, x, y, baseW, baseH, transform,
									dirtyAlpha, colorDirty)) == null)
								return;
							// The filter output is already transformed, so the transform is reset
							// to 0 and the sizes come from the filter.
							dirtyAlpha = GameCanvasBase.fxOutputAlpha;
							drawW = GameCanvasBase.fxWidth;
							drawH = GameCanvasBase.fxHeight;
							transform = 0;
							baseW = drawW;
							baseH = drawH;
							if (Config.drawDirectImage) {
								graphics.drawImage(GameCanvasBase.createRgbImage(resolved,
										drawW, drawH, dirtyAlpha), x, y, 0);
								return;
							}
						}
						// The per-layer image table is created on first use, sized layerCount by
						// slotCount.
						if (Config.useLayerImages && currentFrame >= 0) {
							if (frameImages2 == null) {
								frameImages2 = new Image[layerCount][];
								for (int row = 0; row < layerCount; row++)
									frameImages2[row] = new Image[slotCount];
							}
							Image layerImage;
							// The pixels are untransformed, so with bit 4 set the image is built
							// as drawH by drawW, which undoes the earlier swap.
							if ((transform & 4) != 0)
								layerImage = GameCanvasBase.createRgbImage(resolved, drawH, drawW, alphaDirty);
							else
								layerImage = GameCanvasBase.createRgbImage(resolved, drawW, drawH, alphaDirty);
							cacheImage(index, layerImage);
							if (recordCommand(layerImage, x, y, drawW, drawH,
									ORIENT_TABLE_A[transform & 7], 0, 0))
								if (ORIENT_TABLE_A[transform & 7] == 0)
									graphics.drawImage(layerImage, x, y, 0);
								else if ((transform & 4) != 0)
									graphics.drawRegion(layerImage, 0, 0, drawH, drawW,
											ORIENT_TABLE_A[transform & 7], x, y, 0);
								else
									graphics.drawRegion(layerImage, 0, 0, drawW, drawH,
											ORIENT_TABLE_A[transform & 7], x, y, 0);
							return;
						}
						// Undoes the flipVertical rotation, so the blit gets the caller's
						// transform and position.
						if (Config.flipVertical) {
							transform = origTransform;
							x = origX;
							y = origY;
							int tmp = baseW;
							baseW = baseH;
							baseH = tmp;
						}
						GameCanvasBase.drawRgb(graphics, resolved, 0, baseW, x, y, baseW,
								baseH, dirtyAlpha, dirtyAlpha, transform);
						return;
					}
					if (Config.skipShapes && palette != null) {
						GameCanvasBase.drawRgb(graphics, resolved, 0, baseW, x, y, baseW,
								baseH, dirtyAlpha, dirtyAlpha, transform);
						return;
					}
					if ((transform & 4) != 0)
						image = GameCanvasBase.createRgbImage(resolved, drawH, drawW, alphaDirty);
					else
						image = GameCanvasBase.createRgbImage(resolved, drawW, drawH, alphaDirty);
				}
				if (Config.effectsEnabled && GameCanvasBase.layerBits() != 0) {
					int[] resolved;
					if ((resolved = GameCanvasBase.applyLayers(graphics, image, x, y, baseW, baseH,
							transform, dirtyAlpha, colorDirty)) == null)
						return;
					boolean filteredAlpha = GameCanvasBase.fxOutputAlpha;
					int filteredW = GameCanvasBase.fxWidth;
					int filteredH = GameCanvasBase.fxHeight;
					int tmpW = filteredW;
					int tmpH = filteredH;
					if (Config.drawDirectImage)
						graphics.drawImage(GameCanvasBase.createRgbImage(resolved, filteredW,
								filteredH, filteredAlpha), x, y, 0);
					else if (Config.flipVertical)
						GameCanvasBase.drawRgb(graphics, resolved, 0, tmpW, x, y, tmpW,
								tmpH, filteredAlpha, true, 0, -1, false);
					else
						GameCanvasBase.drawRgb(graphics, resolved, 0, tmpW, x, y, tmpW,
								tmpH, filteredAlpha);
				} else {
					int width = image.getWidth();
					int height = image.getHeight();
					if (Config.skipShapes && palette != null) {
						int[] resolved = getSharedBuffer((int[]) null);
						GameCanvasBase.readImageRgb(image, resolved, 0, width, 0, 0,
								width, height);
						GameCanvasBase.drawRgb(graphics, resolved, 0, width, x, y, width, height,
								dirtyAlpha, dirtyAlpha, transform);
						return;
					}
					cacheImage(index, image);
					if (recordCommand(image, x, y, width, height,
							ORIENT_TABLE_A[transform & 7], 0, 0)) {
						// The check parses as x < 0, or y < 0 with a mirror bit set. In those
						// cases the pixels are copied and blitted instead of drawn as an image.
						if (Config.fixNegativeOffset
								&& (x < 0 || y < 0 && (transform & 3) != 0)) {
							int width1 = image.getWidth();
							int height1 = image.getHeight();
							int[] resolved = getSharedBuffer((int[]) null);
							GameCanvasBase.readImageRgb(image, resolved, 0, width1, 0,
									0, width1, height1);
							GameCanvasBase.drawRgb(graphics, resolved, 0, baseW, x, y, baseW,
									baseH, dirtyAlpha, dirtyAlpha, transform);
							return;
						}
						if (ORIENT_TABLE_A[transform & 7] == 0)
							graphics.drawImage(image, x, y, 0);
						else if (Config.useCreateImage)
							graphics.drawImage(
									Image.createImage(image, 0, 0,
											width, height, ORIENT_TABLE_A[transform & 7]),
									x, y, 0);
						else
							graphics.drawRegion(image, 0, 0, width,
									height, ORIENT_TABLE_A[transform & 7], x, y, 0);
					}
				}
			} else {
				// Cached pixels are stored with a count of drawW * drawH.
				if (modPixels == null) {
					modPixels = fetchCachedInts(index);
					if (isFastPath())
						bitFlags = colorIndex << 16 | index;
					if (Config.cacheLayerPixels
							&& currentFrame >= 0)
						cacheFrame(index, drawW * drawH, modPixels);
				}
				if (Config.effectsEnabled && GameCanvasBase.layerBits() != 0) {
					if ((modPixels = GameCanvasBase.applyLayersRgb(graphics, modPixels, x, y, baseW,
							baseH, transform, dirtyAlpha, colorDirty)) == null)
						return;
					dirtyAlpha = GameCanvasBase.fxOutputAlpha;
					drawW = GameCanvasBase.fxWidth;
					drawH = GameCanvasBase.fxHeight;
					transform = 0;
					baseW = drawW;
					baseH = drawH;
					if (Config.drawDirectImage) {
						graphics.drawImage(GameCanvasBase.createRgbImage(modPixels, drawW, drawH, dirtyAlpha), x, y, 0);
						return;
					}
				}
				if (recordCommand(modPixels, x, y, drawW, drawH, transform, 0, 0)) {
					boolean useClip = true;
					// Under flipVertical the clip is used only when pixelCount is even.
					if (Config.flipVertical)
						useClip = (pixelCount & 1) == 0;
					GameCanvasBase.drawRgb(graphics, modPixels, 0, baseW, x, y, baseW, baseH,
							dirtyAlpha, dirtyAlpha, transform, extraState, useClip);
				}
			}
		}
	}

    // Sprite frames: PNG encoding of palette frames with CRC and Adler checksums,
    // scaling of frame pixels and of the screen, the shared frame cache, palette
    // blending and the frame overlay.

    static byte[] pngBuffer;
    static int pngLength;
    static int chunkStart;
    static int pngFrame;
    static int chunkIndex;
    int pngPalette;
    public static boolean scaled;
    public static boolean shiftScaling;
    public static int scaleShiftX;
    public static int scaleShiftY;
    public static int sourceWidth;
    public static int sourceHeight;
    public static int scaledWidth;
    public static int scaledHeight;
    public static int[] sourcePixels;
    public static int[] scaledPixels;
    int cacheGroup = -1;
    static short[][] cacheSlots;
    static int[] cacheCursor;
    static int[] cacheSizes;
    static Sprite[][] cacheOwners;
    private int blendFrom = -1;
    private int blendTo = -1;
    private int blendResult = -1;
    private int blendLevel = -1;
    private boolean blendWithColor = false;
    private byte[] frameBlend;
    private static int[] overlay;
    static int spriteCounter;
    public static int screenLayer;
    static int[] scaledBuffer;
    short[] aOffsets;
    int[] aAux;
    byte[][] aPalIdx;
    short[][][] shortFrameCache;
    int[][][] rgbFrameCache;
    Image[][] imageFrameCache;
    int[][][] rgbLayerCache;
    Image[][] imageLayerCache;
    byte[][][] byteLayerCache;
    int[] plteCrc;
    int[] trnsCrc;
    int[] ihdrCrc;
    int[] idatAdler;
    int[] idatCrc;
    static int cacheTotal;

    private static void initCrcTable() {
        if (Config.buildPng) {
            // The buffer has a fixed size, so the largest encoded image must fit in
            // Config.pngBufferSize. crcTable must already hold 256 entries.
            pngBuffer = new byte[Config.pngBufferSize];
            for (int value = 0; value < 256; value++) {
                int crc = value;
                for (int bit = 8; bit > 0; bit--) {
                    if ((crc & 1) == 1) {
                        // This is the reflected form of the standard CRC-32 polynomial that PNG
                        // uses.
                        crc = crc >>> 1 ^ 0xedb88320;
                    } else {
                        crc >>>= 1;
                    }
                }
                crcTable[value] = crc;
            }
        }
    }

    private static void appendToBackup(byte[] bytes) {
        if (Config.buildPng) {
            System.arraycopy(bytes, 0, pngBuffer, pngLength, bytes.length);
            pngLength += bytes.length;
        }
    }

    private static void appendInt(int value) {
        if (Config.buildPng) {
            // PNG stores integers big-endian.
            pngBuffer[pngLength++] = (byte) (value >> 24 & 0xff);
            pngBuffer[pngLength++] = (byte) (value >> 16 & 0xff);
            pngBuffer[pngLength++] = (byte) (value >> 8 & 0xff);
            pngBuffer[pngLength++] = (byte) (value & 0xff);
        }
    }

    // Writes the chunk length and type; the CRC covers everything from the type on.
    private static void beginChunk(byte[] type, int length) {
        if (Config.buildPng) {
            appendInt(length);
            chunkStart = pngLength;
            appendToBackup(type);
        }
    }

    // Closes a chunk with its CRC, either computed or taken from the precomputed tables.
    private void endChunk() {
        if (Config.buildPng) {
            if (Config.precomputedCrc) {
                // Sprites with flag 0x2000000 always take their CRCs from the tables; the others
                // compute them when crcPerSprite is set.
                if (Config.crcPerSprite && (flags & 0x2000000) == 0) {
                    appendInt(crc32(pngBuffer, chunkStart, pngLength - chunkStart, 0));
                } else {
                    // The index counts chunks closed since encodePng reset it: 0 picks the IHDR
                    // table, 1 PLTE, 2 tRNS and 3 IDAT.
                    switch (chunkIndex) {
                        case 0:
                            appendInt(ihdrCrc[pngFrame]);
                            break;
                        case 1:
                            appendInt(plteCrc[pngPalette]);
                            break;
                        case 2:
                            appendInt(trnsCrc[pngPalette]);
                            break;
                        case 3:
                            appendInt(idatCrc[pngFrame]);
                            break;
                        default:
                            break;
                    }
                }
                chunkIndex++;
                return;
            }
            appendInt(crc32(pngBuffer, chunkStart, pngLength - chunkStart, 0));
        }
    }

    private Image createFrameImage(int palette, boolean keepPalette, int frame, int width, int height, int transform) {
        if (Config.buildPng) {
            // Recorded for the IHDR, IDAT and Adler tables.
            pngFrame = frame;
            return encodePng(palette, keepPalette, fetchCachedBytes(frame), width, height, transform);
        }
        return null;
    }

    private Image encodePng(int palette, boolean keepPalette, byte[] pixels, int width, int height, int transform) {
        if (Config.buildPng) {
            if (Config.precomputedCrc) {
                this.pngPalette = palette;
                chunkIndex = 0;
            }
            // A zero side returns null with nothing written.
            if (width != 0 && height != 0) {
                // a quarter turn swaps the image's sides
                if (Config.rotateFrames && (transform & 4) != 0) {
                    int swap = width;
                    width = height;
                    height = swap;
                }
                pngLength = 0;
                appendToBackup(PNG_SIGNATURE);
                beginChunk(IHDR_TYPE, 13);
                appendInt(width);
                appendInt(height);
                appendToBackup(CHUNK_IHDR);
                endChunk();
                if (keepPalette) {
                    // palette chunks already in the buffer are skipped over
                    if (Config.shortColors) {
                        // Each chunk adds 12 bytes of length, type and CRC, so a 16-color palette
                        // skips 12 + 48 for PLTE and 12 + 16 for tRNS. This relies on the buffer
                        // still holding that palette's chunks from an earlier call. They sit at a
                        // fixed offset because IHDR always has 13 data bytes.
                        pngLength += 12 + frameWordTables[palette].length * 3;
                        if (alphaDirty) {
                            pngLength += 12 + frameWordTables[palette].length;
                        }
                    } else {
                        pngLength += 12 + frameIntTables[palette].length * 3;
                        if (alphaDirty) {
                            pngLength += 12 + frameIntTables[palette].length;
                        }
                    }
                    // Keeps the table index in step, as if both palette chunks had been written.
                    if (Config.precomputedCrc) {
                        chunkIndex++;
                        chunkIndex++;
                    }
                } else {
                    int length;
                    if (Config.shortColors) {
                        length = frameWordTables[palette].length;
                    } else {
                        length = frameIntTables[palette].length;
                    }
                    beginChunk(PLTE_TYPE, length * 3);
                    for (int index = 0; index < length; index++) {
                        int color;
                        if (Config.shortColors) {
                            color = frameWordTables[palette][index];
                        } else {
                            color = frameIntTables[palette][index];
                        }
                        pngBuffer[pngLength++] = (byte) ((color & 0xff0000) >>> 16);
                        pngBuffer[pngLength++] = (byte) ((color & 0xff00) >>> 8);
                        pngBuffer[pngLength++] = (byte) (color & 0xff);
                    }
                    endChunk();
                    // tRNS carries one alpha byte per palette entry, taken from the top byte of
                    // each color.
                    if (alphaDirty) {
                        beginChunk(TRNS_CHUNK, length);
                        for (int index = 0; index < length; index++) {
                            if (Config.shortColors) {
                                pngBuffer[pngLength++] = (byte) ((frameWordTables[palette][index] & ~0xffffff) >>> 24);
                            } else {
                                pngBuffer[pngLength++] = (byte) ((frameIntTables[palette][index] & ~0xffffff) >>> 24);
                            }
                        }
                        endChunk();
                    } else if (Config.precomputedCrc) {
                        // keeps the table index in step, as if tRNS had been written
                        chunkIndex++;
                    }
                }
                // one filter byte before each row
                int dataLength = width * height + height;
                // The eleven extra bytes are the 3 header bytes copied below, 4 for the stored
                // block lengths and 4 for the Adler-32. The whole image goes in one stored block,
                // whose 16-bit length limits width * height + height to 65535.
                beginChunk(IDAT_TYPE, dataLength + 11);
                System.arraycopy(ZLIB_HEADER, 0, pngBuffer, pngLength, 3);
                pngLength += 3;
                // stored block length and its complement
                pngBuffer[pngLength++] = (byte) (dataLength & 0xff);
                pngBuffer[pngLength++] = (byte) ((dataLength & 0xff00) >> 8);
                pngBuffer[pngLength++] = (byte) (~dataLength & 0xff);
                pngBuffer[pngLength++] = (byte) ((~dataLength & 0xff00) >> 8);
                // The Adler-32 covers only the filter bytes and pixels written from here, not the
                // zlib header or the block lengths.
                int dataStart = pngLength;
                // Bit 0 mirrors each row, bit 1 writes rows bottom-up, and bit 2 reads columns as
                // rows for a quarter turn. The source keeps its original layout, in which a row is
                // `height` long after the swap.
                switch (transform & 7) {
                    case 0:
                        for (int row = 0; row < height; row++) {
                            // Filter type 0, so each row goes in unchanged.
                            pngBuffer[pngLength++] = 0;
                            System.arraycopy(pixels, row * width, pngBuffer, pngLength, width);
                            pngLength += width;
                        }
                        break;
                    case 1:
                        if (Config.flipFrames) {
                            for (int row = 0; row < height; row++) {
                                int source = (row + 1) * width;
                                pngBuffer[pngLength++] = 0;
                                for (int column = 0; column < width; column++) {
                                    pngBuffer[pngLength++] = pixels[--source];
                                }
                            }
                        }
                        break;
                    case 2:
                        if (Config.flipFrames) {
                            for (int row = 0; row < height; row++) {
                                pngBuffer[pngLength++] = 0;
                                System.arraycopy(pixels, (height - row - 1) * width, pngBuffer, pngLength, width);
                                pngLength += width;
                            }
                        }
                        break;
                    case 3:
                        if (Config.flipFrames) {
                            for (int row = 0; row < height; row++) {
                                int source = (height - row) * width;
                                pngBuffer[pngLength++] = 0;
                                for (int column = 0; column < width; column++) {
                                    pngBuffer[pngLength++] = pixels[--source];
                                }
                            }
                        }
                        break;
                    case 4:
                        if (Config.rotateFrames) {
                            for (int row = 0; row < height; row++) {
                                pngBuffer[pngLength++] = 0;
                                for (int column = 0; column < width; column++) {
                                    // Output row r takes source column r, read from the last
                                    // source row upward.
                                    pngBuffer[pngLength++] = pixels[(width - 1 - column) * height + row];
                                }
                            }
                        }
                        break;
                    case 5:
                        if (Config.rotateFrames && Config.flipFrames) {
                            for (int row = 0; row < height; row++) {
                                pngBuffer[pngLength++] = 0;
                                for (int column = 0; column < width; column++) {
                                    pngBuffer[pngLength++] = pixels[(width - 1 - column) * height + (height - 1 - row)];
                                }
                            }
                        }
                        break;
                    case 6:
                        if (Config.rotateFrames && Config.flipFrames) {
                            for (int row = 0; row < height; row++) {
                                pngBuffer[pngLength++] = 0;
                                for (int column = 0; column < width; column++) {
                                    pngBuffer[pngLength++] = pixels[column * height + row];
                                }
                            }
                        }
                        break;
                    case 7:
                        if (Config.rotateFrames && Config.flipFrames) {
                            for (int row = 0; row < height; row++) {
                                pngBuffer[pngLength++] = 0;
                                for (int column = 0; column < width; column++) {
                                    pngBuffer[pngLength++] = pixels[column * height + (height - 1 - row)];
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                // This is the same test endChunk uses for table CRCs, so the Adler sum and the
                // IDAT CRC come from the same source.
                if (Config.precomputedCrc && (!Config.crcPerSprite || (flags & 0x2000000) != 0)) {
                    appendInt(idatAdler[pngFrame]);
                } else {
                    appendInt((int) adler32(1L, pngBuffer, dataStart, dataLength));
                }
                endChunk();
                appendToBackup(IEND_CHUNK);
                return GameCanvasBase.createImageMasked(pngBuffer, 0, pngLength);
            }
            return null;
        }
        return null;
    }

    private static int crc32(byte[] data, int offset, int length, int crc) {
        if (Config.buildPng) {
            // Inverting before and after gives the standard CRC-32; a start value of 0 begins a
            // fresh checksum.
            int value = ~crc;
            while (length-- != 0) {
                // Masking after the xor drops the sign extension of negative bytes.
                value = crcTable[(value ^ data[offset++]) & 0xff] ^ value >>> 8;
            }
            return ~value;
        }
        return 0;
    }

    private static long adler32(long adler, byte[] data, int offset, int length) {
        if (Config.buildPng) {
            // A start value of 1 gives low 1 and high 0.
            long low = adler & 0xffffL;
            long high = adler >> 16 & 0xffffL;
            while (length > 0) {
                // largest run that cannot overflow before the modulo
                int run = length < 5552 ? length : 5552;
                length -= run;
                while (run-- > 0) {
                    low += (long) (data[offset++] & 0xff);
                    high += low;
                }
                // 65521 is the largest prime below 65536, as Adler-32 requires.
                low %= 65521L;
                high %= 65521L;
            }
            return high << 16 | low;
        }
        return 0L;
    }

    private int[] scaledFramePixels(int frame) {
        if (Config.scaling) {
            int[] pixels = fetchCachedInts(frame);
            int width = getModuleWidth(frame);
            int height = getModuleHeight(frame);
            if (Config.allocScaledPixels) {
                int[] scaledFrame = new int[scaleX(width) * scaleY(height)];
                scalePixels(pixels, scaledFrame, width, height, scaleX(width), scaleY(height));
                return scaledFrame;
            }
            // The shared buffer is overwritten by the next call, so callers must use or copy it
            // first.
            scalePixels(pixels, scaledBuffer, width, height, scaleX(width), scaleY(height));
            return scaledBuffer;
        }
        return null;
    }

    public static final int scaleX(int value) {
        if (Config.scaling) {
            if (shiftScaling) {
                // In shift mode each axis scales by a power of two, so 10 << 1 = 20.
                return value << scaleShiftX;
            }
            // Multiplies before dividing so truncation happens only once; with 176 scaled to 240,
            // 100 becomes 100 * 240 / 176 = 136. The product must fit in an int.
            return value * scaledWidth / sourceWidth;
        }
        return value;
    }

    public static final int scaleY(int value) {
        if (Config.scaling) {
            if (shiftScaling) {
                return value << scaleShiftY;
            }
            return value * scaledHeight / sourceHeight;
        }
        return value;
    }

    // Nearest-neighbour scaling, filled from the last pixel backwards.
    private static void scalePixels(int[] source, int[] target, int width, int height, int targetWidth, int targetHeight) {
        // Writing backwards keeps an in-place enlargement correct, because every source index read
        // is at or below the index being written.
        if (Config.scaling) {
            if (shiftScaling) {
                for (int row = targetHeight - 1; row >= 0; row--) {
                    int sourceRow = (row >> scaleShiftY) * width;
                    int targetIndex = (row + 1) * targetWidth - 1;
                    for (int column = targetWidth - 1; column >= 0; column--) {
                        target[targetIndex--] = source[sourceRow + (column >> scaleShiftX)];
                    }
                }
                return;
            }
            for (int row = targetHeight - 1; row >= 0; row--) {
                int sourceRow = row * height / targetHeight * width;
                int targetIndex = (row + 1) * targetWidth - 1;
                for (int column = targetWidth - 1; column >= 0; column--) {
                    // Truncation picks the nearest pixel: a 10-pixel row stretched to 15 maps
                    // target column 14 to source column 14 * 10 / 15 = 9.
                    target[targetIndex--] = source[sourceRow + column * width / targetWidth];
                }
            }
        }
    }

    public static void drawScaled(Graphics graphics, Image image) {
        if (Config.screenScaling && Config.screenRgb) {
            // Drawing is skipped only when both sizes are zero.
            if (scaledWidth == 0 && scaledHeight == 0) {
                return;
            }
            if (image == null) {
                return;
            }
            GameCanvasBase.readImageRgb(image, sourcePixels, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
            if (shiftScaling) {
                if (scaleShiftX == 1 && scaleShiftY == 1) {
                    // doubling: each source pixel fills a 2x2 block
                    int source = 0;
                    int total = sourceWidth * sourceHeight;
                    int rowStride = sourceWidth << 1;
                    int top = 0;
                    int bottom = rowStride;
                    int left = sourceWidth;
                    while (source < total) {
                        int pixel = sourcePixels[source++];
                        scaledPixels[top++] = pixel;
                        scaledPixels[top++] = pixel;
                        scaledPixels[bottom++] = pixel;
                        scaledPixels[bottom++] = pixel;
                        if (--left == 0) {
                            top += rowStride;
                            bottom += rowStride;
                            left = sourceWidth;
                        }
                    }
                } else {
                    for (int row = scaledHeight - 1; row >= 0; row--) {
                        int sourceRow = (row >> scaleShiftY) * sourceWidth;
                        int targetIndex = (row + 1) * scaledWidth - 1;
                        for (int column = scaledWidth - 1; column >= 0; column--) {
                            scaledPixels[targetIndex--] = sourcePixels[sourceRow + (column >> scaleShiftX)];
                        }
                    }
                }
            } else {
                for (int row = scaledHeight - 1; row >= 0; row--) {
                    int sourceRow = row * sourceHeight / scaledHeight * sourceWidth;
                    int targetIndex = (row + 1) * scaledWidth - 1;
                    for (int column = scaledWidth - 1; column >= 0; column--) {
                        scaledPixels[targetIndex--] = sourcePixels[sourceRow + column * sourceWidth / scaledWidth];
                    }
                }
            }
            // Drawn without alpha processing, so alpha in the screen copy is ignored.
            graphics.drawRGB(scaledPixels, 0, scaledWidth, 0, 0, scaledWidth, scaledHeight, false);
        }
    }

    private final void cacheImage(int frame, Object data) {
        cacheFrame(frame, 0, data);
    }

    private void cacheFrame(int frame, int length, Object data) {
        // A negative cache group means this sprite keeps no frame cache.
        if (Config.frameCache && cacheGroup >= 0) {
            if (Config.shortColors) {
                // A frame that is already cached returns before any eviction, so the cursor only
                // advances on a real insert.
                if (shortFrameCache[colorIndex][frame] != null) {
                    return;
                }
            } else if (imageFrameCache[colorIndex][frame] != null) {
                return;
            }
            // evict the entry at the cursor of this cache group
            int slot = cacheCursor[cacheGroup];
            short entry = cacheSlots[cacheGroup][slot];
            int entryPalette = entry >> 10;
            int entryFrame = entry & 0x3ff;
            Sprite owner;
            // A negative entry marks a slot that was never filled, so nothing is evicted there.
            if (entry >= 0 && (owner = cacheOwners[cacheGroup][slot]) != null) {
                if (Config.shortColors) {
                    owner.shortFrameCache[entryPalette][entryFrame] = null;
                } else {
                    owner.imageFrameCache[entryPalette][entryFrame] = null;
                }
            }
            // Packs the frame into the low 10 bits and the palette above them, so frames must stay
            // below 1024 and palettes below 32 to keep the short non-negative. Palette 3 and frame
            // 5 give 3 * 1024 + 5 = 3077.
            short newEntry = (short) ((frame & 0x3ff) + (colorIndex << 10));
            cacheSlots[cacheGroup][slot] = newEntry;
            cacheOwners[cacheGroup][slot] = this;
            // The cursor walks the group as a ring, so the slot reused next is always the one
            // filled longest ago, whether or not it was used since.
            cacheCursor[cacheGroup] = (cacheCursor[cacheGroup] + 1) % cacheSizes[cacheGroup];
            if (Config.shortColors) {
                // The data is copied rather than kept, so a later decode into a shared buffer
                // cannot change the cached frame.
                if (shortFrameCache[colorIndex][frame] == null || shortFrameCache[colorIndex][frame].length != length) {
                    shortFrameCache[colorIndex][frame] = new short[length];
                }
                short[] source = (short[]) data;
                short[] target = shortFrameCache[colorIndex][frame];
                for (int index = 0; index < length; index++) {
                    target[index] = source[index];
                }
                return;
            }
            if (Config.rgbFrames || Config.rgbFramesPerSprite && (pixelCount & 1) != 0) {
                if (rgbFrameCache[colorIndex][frame] == null || rgbFrameCache[colorIndex][frame].length != length) {
                    rgbFrameCache[colorIndex][frame] = new int[length];
                }
                System.arraycopy((int[]) data, 0, rgbFrameCache[colorIndex][frame], 0, length);
                return;
            }
            imageFrameCache[colorIndex][frame] = (Image) data;
        }
    }

    final int setupBlend(int blendFrom, int blendTo, int level, boolean refresh, boolean blendWithColor) {
        this.blendWithColor = blendWithColor;
        this.blendFrom = blendFrom;
        this.blendTo = blendTo;
        blendResult = addPalette();
        // the new result palette is blended even at the level of the last blend
        blendLevel = -1;
        setBlendLevel(level);
        if (refresh) {
            loadFrameRange(blendResult, 0, -1, -1);
        }
        return blendResult;
    }

    final int setupFrameBlend(int from, int to, int level, boolean refresh, boolean withColor) {
        setupBlend(from, to, level, refresh, withColor);
        if (Config.frameBlendBytes) {
            // Holds one blend level per frame; when refresh is set, all start at the current
            // level.
            frameBlend = new byte[frameCount];
            if (refresh) {
                for (int index = 0; index < frameCount; index++) {
                    frameBlend[index] = (byte) blendLevel;
                }
            }
        }
        return blendResult;
    }

    final void setBlendLevel(int level) {
        int clamped;
        // The level is clamped to 0..255, and the palette is recomputed only when the clamped
        // level changes.
        if ((clamped = level < 0 ? 0 : level > 255 ? 255 : level) != blendLevel) {
            applyBlend(clamped);
            blendLevel = clamped;
        }
    }

    private boolean applyBlend(int level) {
        return blendPalettes(level, blendFrom, blendTo, blendResult, blendWithColor);
    }

    // Blends palette "from" towards palette "to" (or towards the color "to") into palette "target";
    // 0xff00ff stays as the transparent key. Returns whether the result has transparency.
    final boolean blendPalettes(int level, int from, int to, int target, boolean withColor) {
        if (!Config.shortColors) {
            boolean hasTransparency = false;
            int[] source = frameIntTables[from];
            int[] result = frameIntTables[target];
            int index = this.layerSize;
            if (!withColor) {
                int[] destination = frameIntTables[to];
                while (--index >= 0) {
                    // The 0xff00ff key is copied unblended so that it stays an exact match.
                    if ((source[index] & 0xffffff) == 16711935) {
                        hasTransparency = true;
                        result[index] = 16711935;
                        continue;
                    }
                    int redBlue = source[index] & 0xff00ff;
                    // Red and blue are blended together in one int. The 8-bit gap between them
                    // lets each product by a level of up to 255 stay in its own field. Level 128
                    // takes red 0x20 toward 0xA0 to 0x20 + (0x80 * 128 >> 8) = 0x60.
                    result[index] = redBlue + (((destination[index] & 0xff00ff) - redBlue) * level >> 8) & 0xff00ff;
                    // Alpha and green are shifted down into the same two fields, blended, and
                    // masked back into the upper bytes.
                    int alphaGreen = source[index] >> 8 & 0xff00ff;
                    int targetAlphaGreen = destination[index] >> 8 & 0xff00ff;
                    result[index] |= (alphaGreen << 8) + (targetAlphaGreen - alphaGreen) * level & ~0xff00ff;
                    // Any alpha other than 0xff counts as transparency.
                    if ((result[index] & ~0xffffff) != -16777216) {
                        hasTransparency = true;
                    }
                }
            } else {
                int redBlue = (to & 0xff00ff) * level;
                int alphaGreen = (to >> 8 & 0xff00ff) * level;
                int inverse = 256 - level;
                while (--index >= 0) {
                    if ((source[index] & 0xffffff) == 16711935) {
                        hasTransparency = true;
                        result[index] = 16711935;
                        continue;
                    }
                    // Weights the source by 256 - level and the color by level; level 64 takes red
                    // 0x80 toward 0 to 0x80 * 192 >> 8 = 0x60.
                    result[index] = (source[index] & 0xff00ff) * inverse + redBlue >> 8 & 0xff00ff;
                    result[index] |= (source[index] >> 8 & 0xff00ff) * inverse + alphaGreen & ~0xff00ff;
                    if ((result[index] & ~0xffffff) != -16777216) {
                        hasTransparency = true;
                    }
                }
            }
            // A palette flagged alphaDirty reports transparency even when every entry blends opaque.
            if (!hasTransparency && !alphaDirty) {
                return false;
            }
            return true;
        }
        return false;
    }

    private void prepareOverlay(int palette) {
        // Overlay slots: 0 enables, 1 set to zero means the palette being drawn, 2..5 go to
        // fillRect, 6 is the first frame, 7 the last frame or -1, 8 the resolved last frame and 9
        // the palette.
        if (Config.frameOverlay && overlay[0] == 1) {
            if (overlay[7] == -1) {
                // -1 extends the range to the last frame.
                overlay[8] = frameCount - 1;
            } else {
                overlay[8] = overlay[7];
            }
            if (overlay[1] == 0) {
                overlay[9] = palette;
                return;
            }
            // A palette outside 0..paletteCount-1 falls back to defaultOverlayPalette.
            if (overlay[9] < 0) {
                overlay[9] = defaultOverlayPalette();
                return;
            }
            if (overlay[9] >= layerCount) {
                overlay[9] = defaultOverlayPalette();
            }
        }
    }

    private int defaultOverlayPalette() {
        return 0;
    }

    // Draws module frame, decoded in the given palette, into an ARGB buffer at its origin.
    private void drawFrame(int[] pixels, int bufferWidth, int bufferHeight, int palette, int frame) {
        int saved = colorIndex;
        colorIndex = palette;
        int[] src = fetchCachedInts(frame);
        colorIndex = saved;
        if (src != null)
            blitPixels(pixels, bufferWidth, bufferHeight, 0, 0, 0, src, getModuleWidth(frame), getModuleHeight(frame), 1, 0, -1);
    }

    private void drawWithOverlay(int[] pixels, int bufferWidth, int bufferHeight, int palette, int frame) {
        if (Config.frameOverlay && overlay[0] == 1) {
            boolean inRange = frame >= overlay[6] && frame <= overlay[8];
            // When the overlay palette is the one being drawn, the fill goes under the frame once.
            // Otherwise the frame is drawn, filled over, and drawn again on top in the overlay
            // palette.
            if (palette == overlay[9]) {
                if (inRange) {
                    blendRect(pixels, bufferWidth, bufferHeight, 0, overlay[2], overlay[3], overlay[4], overlay[5], 0);
                }
                drawFrame(pixels, bufferWidth, bufferHeight, palette, frame);
                return;
            }
            drawFrame(pixels, bufferWidth, bufferHeight, palette, frame);
            if (inRange) {
                blendRect(pixels, bufferWidth, bufferHeight, 0, overlay[2], overlay[3], overlay[4], overlay[5], 0);
                drawFrame(pixels, bufferWidth, bufferHeight, overlay[9], frame);
            }
        }
    }

    private int[] getRgbLayer(int frame, int layer) {
        if (rgbLayerCache != null && rgbLayerCache[layer] != null) {
            return rgbLayerCache[layer][frame];
        }
        return null;
    }

    private Image getImageLayer(int frame, int layer) {
        if (imageLayerCache != null && imageLayerCache[layer] != null) {
            return imageLayerCache[layer][frame];
        }
        return null;
    }

    /**
     * True if any of the three layer caches holds this frame.
     */
    private boolean hasLayer(int frame, int layer) {
        if (imageLayerCache != null && imageLayerCache[layer] != null && imageLayerCache[layer][frame] != null
                || rgbLayerCache != null && rgbLayerCache[layer] != null && rgbLayerCache[layer][frame] != null
                || byteLayerCache != null && byteLayerCache[layer] != null && byteLayerCache[layer][frame] != null) {
            return true;
        }
        return false;
    }

    final void clearLayers() {
        // Which cache is emptied follows the same rgb test as cacheFrame. Only each layer's array
        // is dropped; the outer arrays stay.
        if (!Config.rgbFrames && (!Config.rgbFramesPerSprite || (pixelCount & 1) == 0)) {
            if (imageLayerCache != null) {
                for (int index = 0; index < imageLayerCache.length; index++) {
                    imageLayerCache[index] = null;
                }
            }
        } else {
            if (rgbLayerCache != null) {
                for (int index = 0; index < rgbLayerCache.length; index++) {
                    rgbLayerCache[index] = null;
                }
            }
            if (byteLayerCache != null) {
                for (int index = 0; index < byteLayerCache.length; index++) {
                    byteLayerCache[index] = null;
                }
            }
        }
    }

    private int[] fetchCachedInts(int frame) {
        // Returns the shared intPixels, which stays valid only until the next decode.
        if (Config.decodeRgb && hasModuleData(frame) && unpackPixels(getModuleData(frame), getModuleDataOffset(frame), getModuleWidth(frame), getModuleHeight(frame))) {
            return intPixels;
        }
        return null;
    }

    private byte[] fetchCachedBytes(int frame) {
        // Returns the shared bytePixels, which encodePng copies straight into the PNG buffer.
        if (hasModuleData(frame) && unpackPixels(getModuleData(frame), getModuleDataOffset(frame), getModuleWidth(frame), getModuleHeight(frame))) {
            return bytePixels;
        }
        return null;
    }

    private byte[] getCachedBytes(byte[] data, int offset, int width, int height) {
        if (unpackPixels(data, offset, width, height)) {
            return bytePixels;
        }
        return null;
    }

	protected static final byte[] CHUNK_PLTE = new byte[] { 80, 76, 84, 69 };

	protected static final byte[] CHUNK_IDAT = new byte[] { 73, 68, 65, 84 };

	static int sharedState;

	public static int primaryValue;

	public static int secondaryValue;

	static int[] intPixels;

	static short[] shortPixels;

	short[][][] shortPaletteSets;

	static char debugChar;

	// Decodes packed pixel data into the shared pixel buffer through the current palette.
	private boolean unpackPixels(byte[] src, int srcPos, int width, int height) {
		int destPos = 0;
		int pixelCount = width * height;

		if (Config.intPalette) {
			if (intPixels == null)
				intPixels = new int[Config.bufferSize];
		} else if (Config.shortPalette) {
			if (shortPixels == null)
				shortPixels = new short[Config.bufferSize];
		} else {
			if (bytePixels == null)
				bytePixels = new byte[Config.bufferSize];
		}
		short[] shortColors = null;
		int[] intColors = null;
		if (Config.shortPalette) {
			if (frameWordTables == null)
				return false;
			if ((shortColors = frameWordTables[colorIndex]) == null)
				return false;
		}
		if (Config.intPalette) {
			if (frameIntTables == null)
				return false;
			if ((intColors = frameIntTables[colorIndex]) == null)
				return false;
		}
		int capacity = Config.intPalette ? intPixels.length : Config.shortPalette ? shortPixels.length : bytePixels.length;
		if (width < 0 || height < 0 || (long) width * height > capacity)
			return false;
		int fillInt = 0;
		short fillShort = 0;
		byte fillByte = 0;
		if (Config.rleRunFormat && chunkType == 25840) {
			while (destPos < pixelCount) {
				if (srcPos >= src.length)
					return false;
				int value = src[srcPos++] & 0xff;
				if (Config.intPalette)
					fillInt = intColors[value & bitMask];
				else if (Config.shortPalette)
					fillShort = shortColors[value & bitMask];
				else
					fillByte = (byte) (value & bitMask);

				for (value >>= bitShift; value-- >= 0 && destPos < capacity;) {
					if (Config.intPalette)
						intPixels[destPos++] = fillInt;
					else if (Config.shortPalette)
						shortPixels[destPos++] = fillShort;
					else
						bytePixels[destPos++] = fillByte;

				}
			}

		} else if (Config.rleLiteralFormat && chunkType == 10225) {
			while (destPos < pixelCount) {
				if (srcPos >= src.length)
					return false;
				int value;
				if ((value = src[srcPos++] & 0xff) > 127) {
					if (srcPos >= src.length)
						return false;
					int index = src[srcPos++] & 0xff;
					if (Config.intPalette)
						fillInt = intColors[index];
					else if (Config.shortPalette)
						fillShort = shortColors[index];
					else
						fillByte = (byte) index;

					for (value -= 128; value-- > 0 && destPos < capacity;) {
						if (Config.intPalette)
							intPixels[destPos++] = fillInt;
						else if (Config.shortPalette)
							shortPixels[destPos++] = fillShort;
						else
							bytePixels[destPos++] = fillByte;

					}
				} else if (Config.intPalette)
					intPixels[destPos++] = intColors[value];
				else if (Config.shortPalette)
					shortPixels[destPos++] = shortColors[value];
				else
					bytePixels[destPos++] = (byte) value;

			}
		} else if (Config.rleBackrefFormat && chunkType == 22258) {
			srcPos--;
			destPos--;
			pixelCount--;

			while (destPos < pixelCount) {
				srcPos++;
				if (srcPos >= src.length)
					return false;
				int count;
				// A negative header byte starts literal indices, otherwise one index is repeated.
				if ((count = src[srcPos]) < 0) {
					count += 128;
					if (srcPos + Math.max(count, 1) >= src.length)
						return false;

					do {
						if (Config.intPalette) {
							destPos++;
							srcPos++;
							intPixels[destPos] = intColors[src[srcPos] & 0xff];
						} else if (Config.shortPalette) {
							destPos++;
							srcPos++;
							shortPixels[destPos] = shortColors[src[srcPos] & 0xff];
						} else {
							destPos++;
							srcPos++;
							bytePixels[destPos] = (byte) (src[srcPos] & 0xff);
						}
					} while (--count > 0 && destPos + 1 < capacity);
				} else {
					if (srcPos + 1 >= src.length)
						return false;
					if (Config.intPalette) {
						srcPos++;
						fillInt = intColors[src[srcPos] & 0xff];
					} else if (Config.shortPalette) {
						srcPos++;
						fillShort = shortColors[src[srcPos] & 0xff];
					} else {
						srcPos++;
						fillByte = (byte) (src[srcPos] & 0xff);
					}

					do {
						if (Config.intPalette)
							intPixels[++destPos] = fillInt;
						else if (Config.shortPalette)
							shortPixels[++destPos] = fillShort;
						else
							bytePixels[++destPos] = fillByte;

					} while (--count > 0 && destPos + 1 < capacity);
				}
			}
		} else if (Config.nibbleFormat && chunkType == 5632) {
			int paddedCount = pixelCount + (((pixelCount & 1) == 0) ? 0 : 2);

			for (int bytesLeft = paddedCount >> 1; --bytesLeft >= 0;) {
				byte b = src[srcPos++];
				if (Config.intPalette) {
					intPixels[destPos++] = intColors[b >> 4 & 0xf];
					intPixels[destPos++] = intColors[b & 0xf];
				} else if (Config.shortPalette) {
					shortPixels[destPos++] = shortColors[b >> 4 & 0xf];
					shortPixels[destPos++] = shortColors[b & 0xf];
				} else {
					bytePixels[destPos++] = (byte) (b >> 4 & 0xf);
					bytePixels[destPos++] = (byte) (b & 0xf);
				}
			}
		} else if (Config.twoBitFormat && chunkType == 1024) {
			int paddedCount = pixelCount + (((pixelCount & 3) == 0) ? 0 : 4);

			for (int bytesLeft = paddedCount >> 2; --bytesLeft >= 0;) {
				byte b = src[srcPos++];
				if (Config.intPalette) {
					intPixels[destPos++] = intColors[b >> 6 & 3];
					intPixels[destPos++] = intColors[b >> 4 & 3];
					intPixels[destPos++] = intColors[b >> 2 & 3];
					intPixels[destPos++] = intColors[b & 0x3];
				} else if (Config.shortPalette) {
					shortPixels[destPos++] = shortColors[b >> 6 & 3];
					shortPixels[destPos++] = shortColors[b >> 4 & 3];
					shortPixels[destPos++] = shortColors[b >> 2 & 3];
					shortPixels[destPos++] = shortColors[b & 0x3];
				} else {
					bytePixels[destPos++] = (byte) (b >> 6 & 3);
					bytePixels[destPos++] = (byte) (b >> 4 & 3);
					bytePixels[destPos++] = (byte) (b >> 2 & 3);
					bytePixels[destPos++] = (byte) (b & 0x3);
				}
			}
		} else if (Config.oneBitFormat && chunkType == 512) {
			int paddedCount = pixelCount + (((pixelCount & 7) == 0) ? 0 : 8);

			for (int bytesLeft = paddedCount >> 3; --bytesLeft >= 0;) {
				byte b = src[srcPos++];
				if (Config.intPalette) {
					intPixels[destPos++] = intColors[b >> 7 & 1];
					intPixels[destPos++] = intColors[b >> 6 & 1];
					intPixels[destPos++] = intColors[b >> 5 & 1];
					intPixels[destPos++] = intColors[b >> 4 & 1];
					intPixels[destPos++] = intColors[b >> 3 & 1];
					intPixels[destPos++] = intColors[b >> 2 & 1];
					intPixels[destPos++] = intColors[b >> 1 & 1];
					intPixels[destPos++] = intColors[b & 1];
				} else if (Config.shortPalette) {
					shortPixels[destPos++] = shortColors[b >> 7 & 1];
					shortPixels[destPos++] = shortColors[b >> 6 & 1];
					shortPixels[destPos++] = shortColors[b >> 5 & 1];
					shortPixels[destPos++] = shortColors[b >> 4 & 1];
					shortPixels[destPos++] = shortColors[b >> 3 & 1];
					shortPixels[destPos++] = shortColors[b >> 2 & 1];
					shortPixels[destPos++] = shortColors[b >> 1 & 1];
					shortPixels[destPos++] = shortColors[b & 1];
				} else {
					bytePixels[destPos++] = (byte) (b >> 7 & 1);
					bytePixels[destPos++] = (byte) (b >> 6 & 1);
					bytePixels[destPos++] = (byte) (b >> 5 & 1);
					bytePixels[destPos++] = (byte) (b >> 4 & 1);
					bytePixels[destPos++] = (byte) (b >> 3 & 1);
					bytePixels[destPos++] = (byte) (b >> 2 & 1);
					bytePixels[destPos++] = (byte) (b >> 1 & 1);
					bytePixels[destPos++] = (byte) (b & 1);
				}
			}
		} else if (Config.byteFormat && chunkType == 22018) {
			while (--pixelCount >= 0) {
				if (Config.intPalette)
					intPixels[destPos++] = intColors[src[srcPos++] & 0xff];
				else if (Config.shortPalette)
					shortPixels[destPos++] = shortColors[src[srcPos++] & 0xff];
				else
					bytePixels[destPos++] = (byte) (src[srcPos++] & 0xff);
			}
		} else if (Config.argb4444Format && chunkType == -23198) {
			while (--pixelCount >= 0) {
				if (Config.intPalette)
					intPixels[destPos++] = (src[srcPos++] & 0xff) << 24 | ((intColors[src[srcPos++] & 0xff]) & 0xffffff);
				else if (Config.shortPalette)
					shortPixels[destPos++] = (short) ((src[srcPos++] & 0xf0) << 8 | ((shortColors[src[srcPos++] & 0xff]) & 0xfff));
				else
					bytePixels[destPos++] = (byte) (src[srcPos++] & 0xff);
			}
		} else if (Config.highBitsFormat && chunkType == 933) {
			while (--pixelCount >= 0) {
				if (Config.intPalette)
					intPixels[destPos++] = (src[srcPos] & 0xe0) << 24 | ((intColors[src[srcPos] & 0x1f]) & 0xffffff);
				else if (Config.shortPalette)
					shortPixels[destPos++] = (short) ((src[srcPos] & 0xe0) << 8 | ((shortColors[src[srcPos] & 0x1f]) & 0xfff));
				else
					bytePixels[destPos++] = (byte) (src[srcPos] & 0xff);
				srcPos++;
			}
		} else if (Config.lowBitsFormat && chunkType == 1443) {
			while (--pixelCount >= 0) {
				if (Config.intPalette)
					intPixels[destPos++] = (src[srcPos] & 0xf8) << 24 | ((intColors[src[srcPos] & 0x7]) & 0xffffff);
				else if (Config.shortPalette)
					shortPixels[destPos++] = (short) ((src[srcPos] & 0xf0) << 8 | ((shortColors[src[srcPos] & 0x7]) & 0xfff));
				else
					bytePixels[destPos++] = src[srcPos];
				srcPos++;
			}
		} else if (Config.base64Format && chunkType == -24476) {
			// Unpack 6-bit indices, four from every three bytes, into intPixels in every palette mode.
			if (intPixels == null)
				intPixels = new int[Config.bufferSize];
			for (int phase = 0, pos = 0; pos < pixelCount; phase++) {
				switch (phase) {
				case 0:
					intPixels[pos] = (src[srcPos] & 0xfc) >> 2;
					pos++;
					break;

				case 1:
					intPixels[pos] = (src[srcPos] & 0x3) << 4;
					srcPos++;
					intPixels[pos] |= (src[srcPos] & 0xf0) >> 4;
					pos++;
					break;

				case 2:
					intPixels[pos] = (src[srcPos] & 0xf) << 2;
					srcPos++;
					intPixels[pos] |= (src[srcPos] & 0xc0) >> 6;
					pos++;
					break;

				case 3:
					intPixels[pos] = src[srcPos] & 0x3f;
					pos++;
					srcPos++;
					phase = -1;
					break;
				}
			}
			// the alpha bytes start after a partly used last byte
			if ((pixelCount & 3) != 0)
				srcPos++;

			for (int pos = 0; --pixelCount >= 0;)
				if (Config.intPalette) {
					intPixels[pos] = (src[srcPos++] & 0xff) << 24 | ((intColors[intPixels[pos] & 0xff]) & 0xffffff);
					pos++;
				} else if (Config.shortPalette) {
					shortPixels[pos] = (short) ((src[srcPos++] & 0xf0) << 8 | ((shortColors[intPixels[pos] & 0xff]) & 0xfff));
					pos++;
				} else
					bytePixels[pos] = (byte) intPixels[pos++];
		} else if (Config.sevenBitFormat && chunkType == -24280) {
			// Unpack 7-bit indices, eight from every seven bytes, into intPixels in every palette mode.
			if (intPixels == null)
				intPixels = new int[Config.bufferSize];
			for (int phase = 0, pos = 0; pos < pixelCount; phase++) {
				switch (phase) {
				case 0:
					intPixels[pos] = (src[srcPos] & 0xfe) >> 1;
					pos++;
					break;

				case 1:
					intPixels[pos] = (src[srcPos] & 0x1) << 6;
					srcPos++;
					intPixels[pos] |= (src[srcPos] & 0xfc) >> 2;
					pos++;
					break;

				case 2:
					intPixels[pos] = (src[srcPos] & 0x3) << 5;
					srcPos++;
					intPixels[pos] |= (src[srcPos] & 0xf8) >> 3;
					pos++;
					break;

				case 3:
					intPixels[pos] = (src[srcPos] & 0x7) << 4;
					srcPos++;
					intPixels[pos] |= (src[srcPos] & 0xf0) >> 4;
					pos++;
					break;

				case 4:
					intPixels[pos] = (src[srcPos] & 0xf) << 3;
					srcPos++;
					intPixels[pos] |= (src[srcPos] & 0xe0) >> 5;
					pos++;
					break;

				case 5:
					intPixels[pos] = (src[srcPos] & 0x1f) << 2;
					srcPos++;
					intPixels[pos] |= (src[srcPos] & 0xc0) >> 6;
					pos++;
					break;

				case 6:
					intPixels[pos] = (src[srcPos] & 0x3f) << 1;
					srcPos++;
					intPixels[pos] |= (src[srcPos] & 0x80) >> 7;
					pos++;
					break;

				case 7:
					intPixels[pos] = src[srcPos] & 0x7f;
					srcPos++;
					pos++;
					phase = -1;
					break;
				}
			}
			// the alpha bytes start after a partly used last byte
			if ((pixelCount & 7) != 0)
				srcPos++;

			for (int pos = 0; --pixelCount >= 0;)
				if (Config.intPalette) {
					intPixels[pos] = (src[srcPos++] & 0xff) << 24 | ((intColors[intPixels[pos] & 0xff]) & 0xffffff);
					pos++;
				} else if (Config.shortPalette) {
					shortPixels[pos] = (short) ((src[srcPos++] & 0xf0) << 8 | ((shortColors[intPixels[pos] & 0xff]) & 0xfff));
					pos++;
				} else
					bytePixels[pos] = (byte) intPixels[pos++];
		} else if (Config.rleTaggedFormat && chunkType == -22976) {
			while (destPos < pixelCount) {
				if (srcPos >= src.length)
					return false;
				int value = src[srcPos++] & 0xff;
				if (Config.intPalette)
					fillInt = intColors[value & bitMask];
				else if (Config.shortPalette)
					fillShort = shortColors[value & bitMask];
				else
					fillByte = (byte) (value & bitMask);

				for (value >>= bitShift; value-- >= 0 && destPos < capacity;) {
					if (Config.intPalette)
						intPixels[destPos++] = fillInt;
					else if (Config.shortPalette)
						shortPixels[destPos++] = fillShort;
					else
						bytePixels[destPos++] = fillByte;

				}
			}

			// Alpha values follow; 254 introduces a run of one alpha value.
			for (int pos = 0; pos < pixelCount;) {
				if (srcPos >= src.length)
					return false;
				int alpha;
				if ((alpha = src[srcPos++] & 0xff) == 254) {
					if (srcPos + 2 > src.length)
						return false;

					for (int runLength = src[srcPos++] & 0xff, runAlpha = src[srcPos++] & 0xff; runLength-- > 0 && pos < capacity;)
						if (Config.intPalette) {
							intPixels[pos] = runAlpha << 24 | intPixels[pos] & 0xffffff;
							pos++;
						} else if (Config.shortPalette) {
							shortPixels[pos] = (short) ((runAlpha & 0xf0) << 8 | shortPixels[pos] & 0xfff);
							pos++;
						} else
							pos++;

				} else if (Config.intPalette) {
					intPixels[pos] = alpha << 24 | intPixels[pos] & 0xffffff;
					pos++;
				} else if (Config.shortPalette) {
					shortPixels[pos] = (short) ((alpha & 0xf0) << 8 | shortPixels[pos] & 0xfff);
					pos++;
				} else
					pos++;
			}
		} else if (Config.rleTaggedFormat2 && chunkType == -24281) {
			while (destPos < pixelCount) {
				if (srcPos >= src.length)
					return false;
				int value;
				if ((value = src[srcPos++] & 0xff) > 127) {
					if (srcPos >= src.length)
						return false;
					int index = src[srcPos++] & 0xff;
					if (Config.intPalette)
						fillInt = intColors[index];
					else if (Config.shortPalette)
						fillShort = shortColors[index];
					else
						fillByte = (byte) index;

					for (value -= 128; value-- > 0 && destPos < capacity;) {
						if (Config.intPalette)
							intPixels[destPos++] = fillInt;
						else if (Config.shortPalette)
							shortPixels[destPos++] = fillShort;
						else
							bytePixels[destPos++] = fillByte;

					}
				} else if (Config.intPalette)
					intPixels[destPos++] = intColors[value];
				else if (Config.shortPalette)
					shortPixels[destPos++] = shortColors[value];
				else
					bytePixels[destPos++] = (byte) value;

			}
			for (int pos = 0; pos < pixelCount;) {
				if (srcPos >= src.length)
					return false;
				int alpha;
				if ((alpha = src[srcPos++] & 0xff) == 254) {
					if (srcPos + 2 > src.length)
						return false;

					for (int runLength = src[srcPos++] & 0xff, runAlpha = src[srcPos++] & 0xff; runLength-- > 0 && pos < capacity;)
						if (Config.intPalette) {
							intPixels[pos] = runAlpha << 24 | intPixels[pos] & 0xffffff;
							pos++;
						} else if (Config.shortPalette) {
							shortPixels[pos] = (short) ((runAlpha & 0xf0) << 8 | shortPixels[pos] & 0xfff);
							pos++;
						} else
							pos++;

				} else if (Config.intPalette) {
					intPixels[pos] = alpha << 24 | intPixels[pos] & 0xffffff;
					pos++;
				} else if (Config.shortPalette) {
					shortPixels[pos] = (short) ((alpha & 0xf0) << 8 | shortPixels[pos] & 0xfff);
					pos++;
				} else
					pos++;
			}

		} else if (Config.rleMixedFormat && chunkType == -23978) {
			while (destPos < pixelCount) {
				if (srcPos >= src.length)
					return false;
				int count;
				if ((count = src[srcPos++] & 0xff) > 127) {
					if (srcPos + (count - 128) > src.length)
						return false;
					for (count -= 128; count-- > 0 && destPos < capacity;) {
						if (Config.intPalette)
							intPixels[destPos++] = intColors[src[srcPos++] & 0xff];
						else if (Config.shortPalette)
							shortPixels[destPos++] = shortColors[src[srcPos++] & 0xff];
						else
							bytePixels[destPos++] = (byte) (src[srcPos++] & 0xff);

					}
				} else {
					if (srcPos >= src.length)
						return false;
					if (Config.intPalette)
						fillInt = intColors[src[srcPos++] & 0xff];
					else if (Config.shortPalette)
						fillShort = shortColors[src[srcPos++] & 0xff];
					else
						fillByte = (byte) (src[srcPos++] & 0xff);

					for (; count-- > 0 && destPos < capacity;) {
						if (Config.intPalette)
							intPixels[destPos++] = fillInt;
						else if (Config.shortPalette)
							shortPixels[destPos++] = fillShort;
						else
							bytePixels[destPos++] = fillByte;

					}
				}
			}

			for (int pos = 0; pos < pixelCount;) {
				if (srcPos >= src.length)
					return false;
				int alpha;
				if ((alpha = src[srcPos++] & 0xff) == 254) {
					if (srcPos + 2 > src.length)
						return false;
					int runLength = src[srcPos++] & 0xff;
					int runAlpha = src[srcPos++] & 0xff;

					while (runLength-- > 0 && pos < capacity) {
						if (Config.intPalette) {
							intPixels[pos] = runAlpha << 24 | intPixels[pos] & 0xffffff;
							pos++;
						} else if (Config.shortPalette) {
							shortPixels[pos] = (short) ((runAlpha & 0xf0) << 8 | shortPixels[pos] & 0xfff);
							pos++;
						} else
							pos++;
					}
				} else if (Config.intPalette) {
					intPixels[pos] = alpha << 24 | intPixels[pos] & 0xffffff;
					pos++;
				} else if (Config.shortPalette) {
					shortPixels[pos] = (short) ((alpha & 0xf0) << 8 | shortPixels[pos] & 0xfff);
					pos++;
				} else
					pos++;
			}
		}

		if (Config.padRows) {
			// The fill value is the index of the first palette entry whose top byte is zero.
			if (Config.intPalette) {
				fillInt = 0;
				for (int i = 0; i < frameIntTables[0].length; i++)
					if (frameIntTables[0][i] >> 24 == 0) {
						fillInt = i;
						break;
					}
			} else if (Config.shortPalette) {
				fillShort = 0;
				for (int i = 0; i < frameWordTables[0].length; i++)
					if (frameWordTables[0][i] >> 24 == 0) {
						fillShort = (short) i;
						break;
					}
			} else {
				fillByte = 0;
				for (int i = 0; i < frameIntTables[0].length; i++)
					if (frameIntTables[0][i] >> 24 == 0) {
						fillByte = (byte) i;
						break;
					}
			}
			// Pad width and height up to even sizes, moving rows from the last one up.
			int paddedWidth = width + width % 2;
			int paddedHeight = height + height % 2;
			if ((long) paddedWidth * paddedHeight > capacity)
				return false;
			if (paddedHeight != height)
				for (int x = 0; x < paddedWidth; x++) {
					if (Config.intPalette)
						intPixels[height * paddedWidth + x] = fillInt;
					else if (Config.shortPalette)
						shortPixels[height * paddedWidth + x] = fillShort;
					else
						bytePixels[height * paddedWidth + x] = fillByte;
				}
			for (int row = height - 1; row >= 0; row--)
				if (Config.intPalette) {
					System.arraycopy(intPixels, width * row, intPixels, paddedWidth * row, width);
					if (paddedWidth != width)
						intPixels[row * paddedWidth + width] = fillInt;
				} else if (Config.shortPalette) {
					System.arraycopy(shortPixels, width * row, shortPixels, paddedWidth * row, width);
					if (paddedWidth != width)
						shortPixels[row * paddedWidth + width] = fillShort;
				} else {
					System.arraycopy(bytePixels, width * row, bytePixels, paddedWidth * row, width);
					if (paddedWidth != width)
						bytePixels[row * paddedWidth + width] = fillByte;
				}
		}
		return true;
	}

	public static void setDebugChar(char c) {
		if (!Config.debugA && !Config.debugB && !Config.debugC)
			return;
		debugChar = c;
	}

	static final int getPrimaryValue() {
		return primaryValue;
	}

	static final int getSecondaryValue() {
		return secondaryValue;
	}

  /** Palette chunk specifier. */
  protected static final byte[] PNG_PALETTE = new byte[] {
    80, 76, 84, 69
  };

  static byte[] data;

  static int size2;

  static int rows;

  static int width;

  public static boolean trans;

  public static int topx;

  public static int topy;

  public static int transparency;

  public static int slot;

  public static int slot2;

  // ---------------------------------------------------------------------------
  // == Rendering ==============================================================
  // ---------------------------------------------------------------------------
  /** Rendering surface for the current font. */

  /** Colour index saved while a block of lines is drawn. */

  public static int counter;
  private int lineHeight;
  private int charSpacing;

    /**
     * Sets the character lookup map.
     *
     * @param map Character map.
     */
    public final void setCharTable(
        short[] map)
    {
        short index;

        if (Config.compactLayoutEnabled && this.compactMode)
        {
            return;
        }

        if (Config.indexedCharTable)
        {
            this.cellCount = map[0];
            this.cellIndices = new short[
            this.cellCount][];

            index = 1;

            for (int i=0; i<this.cellCount; i+=1)
            {
                this.cellIndices[i] = new short[2];

                this.cellIndices[i][0] = map[index++]; // Character code index
                this.cellIndices[i][1] = map[index++]; // Character code mapping
            }

            while (index < map.length)
            {
                short i = 0,
                    j = 0;

                i = map[index++];        // Character code key
                j = map[index++];        // Number of extra pairs

                short[] group = new short[j * 2 + 2];

                group[0] = this.cellIndices[i][0];
                group[1] = this.cellIndices[i][1];

                for (int k=0; k<j; k++)
                {
                    group[k * 2 + 2] = map[index++];
                    group[k * 2 + 3] = map[index++];
                }

                this.cellIndices[i] = group;
            }

            computeMetrics();
        }
    }

  /**
   * Returns a per-character frame index for a character code.
   *
   * @param key Character code.
   *
   * @return Character index.
   */
    private int getCharIndex(int key) {
        int i = 0;
        int j = 0;

        if (Config.compactLayoutEnabled && this.compactMode) {
            return key;
        }

        if (Config.offsetTableMode) {
            if (this.cellOffsets == null) return 0;
        } else {
            if (this.cellIndices == null) return 0;
        }

        if (Config.offsetTableMode) {
            int hash = key % this.cellStride;

            if (this.cellOffsets[hash][0] == key) {
                return this.cellOffsets[hash][1];
            } else {
                for (i = 2, j = this.cellOffsets[hash].length; i < j; i += 2) {
                    if (this.cellOffsets[hash][i] == key) {
                        break;
                    }
                }
                if (i >= j) {
                    return 1;
                }
                return this.cellOffsets[hash][i + 1];
            }
        } else {
            int hash = key % this.cellCount;

            if (this.cellIndices[hash][0] == key) {
                return this.cellIndices[hash][1];
            } else {
                for (i = 2, j = this.cellIndices[hash].length; i < j; i += 2) {
                    if (this.cellIndices[hash][i] == key) {
                        break;
                    }
                }
                if (i >= j) {
                    return 1;
                }
                return this.cellIndices[hash][i + 1];
            }
        }
    }

  /**
   * Calculates size information based on the active glyphs.
   */
  final void computeMetrics()
  {
      if (Config.compactLayoutEnabled && this.compactMode)
    {
            this.blockX = 0;
        computeLineHeight();
            computeTabWidth();
            computeSpaceWidth();
        return;
    }

        this.blockX = -getModuleOffsetY(0, 0);

        this.blockWidth = this.blockX +
            getModuleOffsetY(0, 1);

    computeLineHeight();
        computeTabWidth();
    }

  final int getLineHeight()
  {
      if (Config.scaleEnabled)
    {
        if (this.cellCursor >= 0)
        {
            // Return the scaled line height.
                return (this.lineHeight *
                this.cellCursor >> 8);
        }

      }

        return this.lineHeight;
  }

  public final void setLineHeight(
    int lineHeight)
  {
        this.lineHeight = lineHeight;
  }

  private void computeLineHeight() {
      if (Config.compactLayoutEnabled && this.compactMode) {
            this.lineHeight = this.blockWidth >> 2;
        return;
    }

        if (Config.indexedCharTable) {
            this.lineHeight =
        getModuleOffsetY(0, 2) -
                getModuleOffsetY(0, 1);
    } else {
            this.lineHeight = getFrameHeight(0) >> 1;
    }
  }

    final int getFirstCharWidth() {
        if (Config.scaleEnabled) {
            if (this.cellCursor >= 0) {
                // Return the scaled value.
                return Config.indexedCharTable
                    ? (this.blockWidth * this.cellCursor) >> 8
                    : (
                Config.useAltWidth
                ? (((this.moduleHeightsWide[0] & 0xff) * this.cellCursor) >> 8)
                        : (((int)(this.moduleHeightBytes[0] & 0xff) * this.cellCursor) >> 8));
            }
        }

        if (Config.indexedCharTable) {
            return this.blockWidth;
        } else if (Config.useAltWidth) {
            return (this.moduleHeightsWide[0] & 0xff);
        } else {
            return (this.moduleHeightBytes[0] & 0xff);
        }
    }

  /**
   * @return Width added for a blank.
   */
  private int getTabWidth()
  {
      if (Config.scaleEnabled)
    {
        if (this.cellCursor >= 0)
        {
            // Return the scaled width.
                return (this.blockY *
                this.cellCursor >> 8);
        }
      }

        return this.blockY;
  }

  private void computeTabWidth()
  {
      if (Config.compactLayoutEnabled && this.compactMode)
    {
      // Use a fixed width.
            this.blockY = 6;

      // Store width for glyphs lookups.
            this.glyphs.spaceWidth = this.blockY;

        if (Config.useAltSpaceWidth)
        {
                this.blockY = this.glyphs.altSpaceWidth;
                this.glyphs.spaceWidth = this.glyphs.altSpaceWidth;

          return;
        }
    }
    else if (Config.indexedCharTable)
    {
          this.blockY = getModuleOffsetX(getCharIndex(' '), 0);
    }
    else
    {
            this.blockY = getModuleWidth(0);
    }
  }

  // ---------------------------------------------------------------------------
  // == Generic utility methods ================================================
  // ---------------------------------------------------------------------------
  /**
   * @return Spacing added after each glyph.
   */
  private int getSpaceWidth()
  {
      if (Config.scaleEnabled)
    {
        if (this.cellCursor >= 0)
        {
            // Return the scaled spacing.
                return (this.charSpacing *
                this.cellCursor >> 8);
        }
      }

        return this.charSpacing;
  }

  private void computeSpaceWidth()
  {
      if (Config.compactLayoutEnabled && this.compactMode)
    {
      // Use fixed spacing.
        this.charSpacing = 1;

      return;
    }

        if (Config.indexedCharTable) {
            this.charSpacing = 0;
    } else if (Config.useFrameYTable) {
            this.charSpacing = this.fontTable[1];
    } else {
            this.charSpacing = getFrameModuleX(0);
    }
  }

  final int getMaxWidth()
  {
      if (Config.scaleEnabled)
    {
        if (this.cellCursor >= 0)
        {
            // Return the scaled value.
                return (this.blockWidth *
                this.cellCursor >> 8);
        }
      }

        return this.blockWidth;
  }

  final boolean isItalic()
  {
        return this.italic;
  }

  /**
   * @param style
   */
  final void setItalic(
    boolean style)
  {
        this.italic = style;
  }

  // ---------------------------------------------------------------------------
  // == Text wrapping and splitting ============================================
  // ---------------------------------------------------------------------------
  /**
   * @param source
   * @param width
   */
  public final short[] layoutLines(
    String source,
    int width,
    int offset)
  {
        return layoutLinesInternal(source, width, false);
  }

  /**
   * Splits a string into lines no wider than the given width.
   * The result holds the line count at index 0, followed by the end index
   * and pixel width of each line (and its packed style with extended metrics).
   *
   * @param source Text to split.
   * @param maxWidth Maximum line width in pixels.
   * @param breakAnywhere Break inside words instead of at blanks.
   *
   * @return Line table.
   */
    private short[] layoutLinesInternal(String source, int maxWidth, boolean breakAnywhere) {
        if (charIndexTable == null) {
            charIndexTable = new short[Config.charTableSize];
        }

        int length = source.length();
        short end = 0;
        short lineCount = 1;

        if (Config.compactLayoutEnabled && Config.wrapEnabled && this.compactMode) {
            for (int j = 0; j < length; j += 1) {
                char index;

                if ((index = source.charAt(j)) == '\n') {
                    charIndexTable[lineCount++] = (short)j;
                    charIndexTable[lineCount++] = end;
                    if (Config.extendedMetrics) {
                        charIndexTable[lineCount++] = (short)0;
                    }
                    end = (short)0;
                } else if (Config.escapeEnabled && index == '\\') {
                    j += 1;
                } else if ((end += glyphWidth(index) + getSpaceWidth()) > maxWidth) {
                    charIndexTable[lineCount++] = (short)j;
                    charIndexTable[lineCount++] =
                        (short)(end - glyphWidth(index) - getSpaceWidth());
                    if (Config.extendedMetrics) {
                        charIndexTable[lineCount++] = (short)0;
                    }
                    end = (short)0;
                    j -= 1;
                }
            }

            charIndexTable[lineCount++] = (short)length;
            charIndexTable[lineCount++] = end;

            if (Config.extendedMetrics) {
                charIndexTable[lineCount++] = (short)0;
                charIndexTable[0] = (short)(lineCount / 3);
            } else {
                charIndexTable[0] = (short)(lineCount >> 1);
            }

            return charIndexTable;
        }

        // Styles in effect at the last break position.
        short buffer = 0;
        boolean italic = this.italic;
        boolean underline = this.underline;
        int colorIndex = this.colorIndex;
        boolean hasBreak = false;
        short wordWidth = 0;
        // Styles in effect at the current position.
        boolean _italic = this.italic;
        boolean _underline = this.underline;
        int _colorIndex = this.colorIndex;
        int lineFlags = 0;

        if (Config.extendedMetrics) {
            lineFlags = (_colorIndex & 0xfff) | (_italic ? 4096 : 0) | (_underline ? 8192 : 0);
        }

        for (int j = 0; j < length; j += 1) {
            char a;

            if ((a = source.charAt(j)) != ' '
                    && (!Config.compactLayoutEnabled || !this.compactMode || a != spaceChar)
                    && (!altSkipEnabled || a != altSkipChar)
                    && (!Config.trimSpaces || a != spaceChar)) {
                if (Config.escapeEnabled && a == '\\') {
                    j += 1;
                    if (!Config.escapeStyles) {
                        char c;

                        if ((c = source.charAt(j)) == '^') {
                            if (!Config.ignoreStyleToggle) {
                                _italic = !_italic;
                            }
                        } else if (Config.extendedMetrics) {
                            if (c == '_') {
                                if (!Config.ignoreStyleToggle) {
                                    _underline = !_underline;
                                }
                            } else {
                                int layer = c & 0xff;
                                layer -= 48;

                                if (layer >= 0 && layer < this.layerCount) {
                                    _colorIndex = layer;
                                }
                            }
                        }
                    }
                } else if (a == '\n') {
                    charIndexTable[lineCount++] = (short) j;
                    charIndexTable[lineCount++] = end;
                    end = (short) 0;
                    wordWidth = (short) 0;
                    if (Config.extendedMetrics) {
                        charIndexTable[lineCount++] = (short) lineFlags;
                        lineFlags = (_colorIndex & 0xfff) | (_italic ? 4096 : 0) | (_underline ? 8192 : 0);
                    }
                } else {
                    int e;

                    if (a < ' ') {
                        if (a == '\u0001') {
                            j += 1;
                            continue;
                        }
                        if (a != '\u0002') {
                            continue;
                        }
                        j += 1;
                        e = source.charAt(j);
                    } else if (Config.indexedCharTable) {
                        e = getCharIndex(a);
                    } else {
                        e = this.charMap[a] & 0xff;
                    }

                    int s;

                    if (Config.indexedCharTable) {
                        if (Config.compactLayoutEnabled && this.compactMode) {
                            s = glyphWidth(source.charAt(j)) + getSpaceWidth();
                        } else {
                            if (e > getDataLength()) {
                                e = 0;
                            }
                            s = glyphWidth(e) + getSpaceWidth();
                        }
                    } else if (Config.fixedAdvance) {
                        s = glyphWidth(e) + getSpaceWidth();
                    } else if (Config.compactLayoutEnabled && this.compactMode) {
                        s = glyphWidth(source.charAt(j)) + getSpaceWidth();
                    } else {
                        if (e >= getModuleCount(0)) {
                            e = 0;
                        }
                        s = glyphWidth(e) + getSpaceWidth();
                    }

                    if (_italic) {
                        s += 1;
                    }
                    wordWidth += (short) s;

                    if ((end += (short) s) > maxWidth && (hasBreak || breakAnywhere)) {
                        if (breakAnywhere) {
                            end -= (short) s;
                            buffer = (short) (j - 1);
                        }
                        hasBreak = false;
                        for (int k = buffer;
                             k >= 0 && (source.charAt(k) == ' '
                                     || Config.compactLayoutEnabled && this.compactMode && e == spaceChar
                                     || Config.trimSpaces && e == spaceChar
                                     || altSkipEnabled && e == altSkipChar);
                             k -= 1) {
                            if (!Config.trimSpaces && !Config.keepSpacesOnWrap && !Config.compactLayoutEnabled
                                    || source.charAt(k) == ' ') {
                                end -= (short) getTabWidth();
                            }
                        }
                        if (breakAnywhere) {
                            italic = _italic;
                            underline = _underline;
                            colorIndex = _colorIndex;
                            wordWidth = (short) 0;
                        }

                        charIndexTable[lineCount++] = (short) (buffer + 1);
                        charIndexTable[lineCount++] = (short) (end - wordWidth);
                        if (Config.extendedMetrics) {
                            charIndexTable[lineCount++] = (short) lineFlags;
                            _underline = underline;
                            _colorIndex = colorIndex;
                            lineFlags = (colorIndex & 0xfff) | (italic ? 4096 : 0) | (underline ? 8192 : 0);
                        }
                        end = (short) 0;
                        j = buffer;
                        _italic = italic;
                    }
                }
            } else {
                if (!Config.trimSpaces && !Config.keepSpacesOnWrap && !Config.compactLayoutEnabled
                        || a == ' ') {
                    end += (short) getTabWidth();
                }

                buffer = (short) j;
                italic = _italic;
                hasBreak = true;
                wordWidth = (short) 0;
                if (Config.extendedMetrics) {
                    underline = _underline;
                    colorIndex = _colorIndex;
                }

                if (end > maxWidth && !breakAnywhere) {
                    hasBreak = false;
                    for (int k = buffer;
                         k >= 0 && (source.charAt(k) == ' '
                                 || Config.compactLayoutEnabled && this.compactMode && source.charAt(k) == spaceChar
                                 || altSkipEnabled && a == altSkipChar
                                 || Config.trimSpaces && source.charAt(k) == spaceChar);
                         k -= 1) {
                        if (!Config.trimSpaces && !Config.keepSpacesOnWrap && !Config.compactLayoutEnabled
                                || source.charAt(k) == ' ') {
                            end -= (short) getTabWidth();
                        }
                    }
                    // Skip the run of blanks that follows the break.
                    for (; buffer < length
                            && (source.charAt(buffer) == ' '
                                || Config.compactLayoutEnabled && this.compactMode && source.charAt(buffer) == spaceChar
                                || Config.trimSpaces && source.charAt(buffer) == spaceChar
                                || altSkipEnabled && a == altSkipChar);
                         buffer++) {
                    }
                    j = --buffer;

                    _italic = italic;
                    charIndexTable[lineCount++] = (short) (buffer + 1);
                    charIndexTable[lineCount++] = (short) (end - 0);
                    if (Config.extendedMetrics) {
                        charIndexTable[lineCount++] = (short) lineFlags;
                        _underline = underline;
                        _colorIndex = colorIndex;
                        lineFlags = (colorIndex & 0xfff) | (italic ? 4096 : 0) | (underline ? 8192 : 0);
                    }

                    end = (short) 0;
                }
            }
        }

        charIndexTable[lineCount++] = (short) length;
        charIndexTable[lineCount++] = end;

        if (Config.extendedMetrics) {
            charIndexTable[lineCount++] = (short) lineFlags;
        }

        if (Config.extendedMetrics) {
            charIndexTable[0] = (short) (lineCount / 3);
        } else {
            charIndexTable[0] = (short) (lineCount / 2);
        }

        return charIndexTable;
    }

  /**
   * @param input
   * @param width
   *
   * @return
   */
    final String wrapToString(String input, int width) {
        int j = 0;
        short start = 0;

        String target = "";

        short lines[] = layoutLines(input, width, 0);

        for (j = 0; j < lines[0]; j += 1) {
            if (start != 0 && ((start >= input.length()) || (input.charAt(start) != '\n'))) {
                target = (target + "\n");
            }

            if (Config.extendedMetrics) {
                target = target + input.substring(start, lines[3 * j + 1]);
                start = lines[3 * j + 1];
            } else {
                target = target + input.substring(start, lines[(j << 1) + 1]);
                start = lines[(j << 1) + 1];
            }
        }

        return target;
    }

    /**
     * @param g
     * @param data
     * @param lines
     * @param x
     * @param y
     * @param firstLine
     * @param lineCount
     * @param anchor
     */
    public final void drawLines(
            Graphics g,
            String data,
            short[] lines,
            int x,
            int y,
            int firstLine,
            int lineCount,
            int anchor) {
        drawLinesClipped(g, data, lines, x, y, firstLine, lineCount, anchor, -1);
    }

    /**
     * @param g
     * @param data
     * @param lines
     * @param x
     * @param y
     * @param firstLine
     * @param lineCount
     * @param anchor
     * @param offset
     */
    public final void drawLinesClipped(Graphics g,
            String data,
            short[] lines,
            int x,
            int y,
            int firstLine,
            int lineCount,
            int anchor,
            int offset) {
        short k = lines[0];
        int maxWidth = getMaxWidth();

        if (lineCount == -1) {
            lineCount = k;
        }
        if (firstLine + lineCount > k) {
            lineCount = k - firstLine;
        }

        int h = getLineHeight() + maxWidth;

        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h * (lineCount - 1);
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= (h * (lineCount - 1)) >> 1;
        }

        savedColor = this.colorIndex;
        boolean italic = this.italic;
        boolean underline = this.underline;

        if (offset >= 0) {
            if (Config.extendedMetrics) {
                anchorPos = ((firstLine > 0) ? lines[(firstLine - 1) * 3 + 1] : 0);
            } else {
                anchorPos = ((firstLine > 0) ? lines[(firstLine - 1) * 2 + 1] : 0);
            }
            anchorPos += offset;
        }

        int i = 0;

        for (int a = firstLine; a < k && i <= lineCount - 1; a += 1, i += 1) {
            if (Config.extendedMetrics) {
                lastOpcode = ((a > 0) ? lines[(a - 1) * 3 + 1] : 0);
                lastColor = lines[a * 3 + 1];
            } else {
                lastOpcode = ((a > 0) ? lines[(a - 1) * 2 + 1] : 0);
                lastColor = lines[a * 2 + 1];
            }
            if (lastOpcode < data.length() && (data.charAt(lastOpcode) == '\n')) {
                lastOpcode += 1;
            }
            int b = x;
            int c = y + i * h;
            if (Config.compactLayoutEnabled && this.compactMode) {
                if (c < clipTop) {
                    continue;
                }
                if (c > animIndex) {
                    break;
                }
            }
            if ((anchor & (0x000000002 | 0x000000020 | 0x000000008 | 0x000000001)) != 0) {
                if (Config.scaleEnabled && this.cellCursor >= 0) {
                    if (Config.extendedMetrics) {
                        if ((anchor & 0x000000008) != 0) {
                            b -= ((lines[(a + 1) * 3 - 1] * this.cellCursor) >> 8);
                        } else if ((anchor & 0x000000001) != 0) {
                            b -= ((lines[(a + 1) * 3 - 1] * this.cellCursor) >> 9);
                        }
                    } else {
                        if ((anchor & 0x000000008) != 0) {
                            b -= ((lines[(a + 1) * 2] * this.cellCursor) >> 8);
                        } else if ((anchor & 0x000000001) != 0) {
                            b -= ((lines[(a + 1) * 2] * this.cellCursor) >> 9);
                        }
                    }
                } else {
                    if (Config.extendedMetrics) {
                        if ((anchor & 0x000000008) != 0) {
                            b -= lines[(a + 1) * 3 - 1];
                        } else if ((anchor & 0x000000001) != 0) {
                            b -= lines[(a + 1) * 3 - 1] >> 1;
                        }
                    } else {
                        if ((anchor & 0x000000008) != 0) {
                            b -= lines[(a + 1) * 2];
                        } else if ((anchor & 0x000000001) != 0) {
                            b -= lines[(a + 1) * 2] >> 1;
                        }
                    }
                }

                if ((anchor & 0x000000020) != 0) {
                    if (Config.indexedCharTable) {
                        c -= getMaxWidth();
                    } else {
                        if (Config.compactLayoutEnabled && this.compactMode) {
                            c -= getMaxWidth();
                        } else {
                            c -= getFrameHeight(1);
                        }
                    }
                } else if ((anchor & 0x000000002) != 0) {
                    if (Config.indexedCharTable) {
                        c -= getMaxWidth() >> 1;
                    } else {
                        if (Config.compactLayoutEnabled && this.compactMode) {
                            c -= getMaxWidth() >> 1;
                        } else {
                            c -= getFrameHeight(1) >> 1;
                        }
                    }
                }
            }

            if (Config.extendedMetrics) {
                short style = lines[(a + 1) * 3];
                this.italic = (style & 4096) != 0;
                this.underline = (style & 8192) != 0;
                setPalette(style & 0xfff);
            }
            drawTextLine(g, data, b, c, 0, false);
        }
        lastOpcode = -1;
        lastColor = -1;
        anchorPos = -1;
        this.colorIndex = savedColor;

        if (Config.extendedMetrics) {
            this.italic = italic;
            this.underline = underline;
        }

        if (Config.sleepEnabled) {
            try {
                Thread.sleep(Config.sleepDelay);
                return;
            } catch (Exception d) {
                return;
            }
        }
    }

  /**
   * @param source
   */
  public final void layoutText(String source)
  {
        measureText(source, null);
  }

    static int bufferLength;
    public static int drawX;
    public static int drawY;
    public static int[] scratchPixels;
    private int charStep;
    static byte[] defaultCharMap;

    private void measureText(String str, char[] cArr) {
        if (str == null && cArr == null) {
            return;
        }
        originX = 0;
        if (Config.useColumns && Config.useCharIndex && this.columnMode || Config.useFixedAdvance && Config.useCharIndex && this.fixedAdvance != 0) {
            originY = 0;
        } else {
            originY = getMaxWidth();
        }
        int i = 0;
        int i2 = 0;
        int i3 = 0;
        int i4 = 0;
        if (Config.useColumns && this.columnMode) {
            offsetX = 0;
            lastWidth = 0;
        }
        boolean z = str != null;
        int i5 = lastOpcode >= 0 ? lastOpcode : 0;
        int length;
        if (z) {
            length = lastColor >= 0 ? lastColor : str.length();
        } else {
            length = lastColor >= 0 ? lastColor : cArr.length;
        }
        boolean z2 = this.italic;
        for (int i6 = i5; i6 < length; i6++) {
            char charAt = z ? str.charAt(i6) : cArr[i6];
            if (Config.useEscapes && charAt == '\\') {
                i6++;
                if (!Config.escapeDisabled && (z ? str.charAt(i6) : cArr[i6]) == '^' && !Config.styleToggleDisabled) {
                    z2 = !z2;
                }
            } else {
                int i7;
                if (charAt > ' ') {
                    if (!Config.compactEnabled && altSkipEnabled && charAt == altSkipChar) {
                        continue;
                    }
                    i7 = Config.useCharIndex ? getCharIndex(charAt) : this.charMap[charAt] & 255;
                } else {
                    if (Config.compactEnabled && this.compactMode && charAt == spaceChar || Config.trimSpaces && charAt == spaceChar) {
                        if (!Config.trimSpaces && !Config.compactEnabled || charAt == ' ') {
                            i += getTabWidth();
                        }
                        continue;
                    }
                    if (charAt == ' ') {
                        i += getTabWidth();
                        if (Config.useCharIndex) {
                            if (Config.useColumns && this.columnMode) {
                                i2 += Math.abs(columnAdvance(getCharIndex(charAt)));
                                continue;
                            }
                            if (Config.useFixedAdvance && this.fixedAdvance != 0) {
                                i2 += Math.abs(this.fixedAdvance);
                            }
                        }
                        continue;
                    }
                    if (charAt == '\n') {
                        if (Config.useColumns && Config.useCharIndex && this.columnMode || Config.useFixedAdvance && Config.useCharIndex && this.fixedAdvance != 0) {
                            if (i > originX) {
                                originX = i;
                                if (Config.useColumns && this.columnMode) {
                                    i4 = i3;
                                }
                            }
                            if (i2 > originY) {
                                originY = i2;
                            }
                            i3++;
                            if (Config.useColumns && this.columnMode) {
                                i = i3 * lineSpacing();
                            } else {
                                i = 0;
                            }
                            i2 = 0;
                            continue;
                        }
                        if (i > originX) {
                            originX = i;
                        }
                        i = 0;
                        originY += getLineHeight() + getMaxWidth();
                        continue;
                    }
                    // \u0001 is followed by a palette index
                    if (charAt == 1) {
                        i6++;
                        continue;
                    }
                    if (charAt != 2) {
                        continue;
                    }
                    // \u0002 is followed by a raw glyph index
                    i6++;
                    i7 = z ? str.charAt(i6) : cArr[i6];
                }
                int i8 = i7;
                if (Config.useCharIndex) {
                    if (Config.compactEnabled && this.compactMode) {
                        i += glyphWidth(z ? str.charAt(i6) : cArr[i6]) + getSpaceWidth();
                    } else {
                        if (Config.clampGlyphs && i8 > getDataLength()) {
                            i8 = 0;
                        }
                        if (Config.useColumns && this.columnMode || Config.useFixedAdvance && this.fixedAdvance != 0) {
                            i += glyphWidth(i8) + getSpaceWidth();
                            if (Config.useColumns && this.columnMode) {
                                i2 += Math.abs(columnAdvance(i8));
                            } else {
                                i2 += Math.abs(this.fixedAdvance);
                            }
                        } else {
                            i += glyphWidth(i8);
                        }
                    }
                } else if (Config.useBoundsTable) {
                    i += glyphWidth(i8) + getSpaceWidth();
                } else if (Config.compactEnabled && this.compactMode) {
                    i += glyphWidth(z ? str.charAt(i6) : cArr[i6]) + getSpaceWidth();
                } else {
                    if (Config.clampGlyphs && i8 >= getModuleCount(0)) {
                        i8 = 0;
                    }
                    i += glyphWidth(i8) + getSpaceWidth();
                }
                if (z2) {
                    i++;
                }
            }
        }
        if (Config.useColumns && Config.useCharIndex && this.columnMode || Config.useFixedAdvance && Config.useCharIndex && this.fixedAdvance != 0) {
            if (i > originX) {
                originX = i;
                if (Config.useColumns && this.columnMode) {
                    i4 = i3;
                }
            }
            if (i2 > originY) {
                originY = i2;
            }
            i3++;
        } else if (i > originX) {
            originX = i;
        }
        if (Config.useCharIndex) {
            if (originX > 0) {
                originX -= getSpaceWidth();
            }
            if (Config.useColumns && this.columnMode) {
                int lineHeights = i3 * (getLineHeight() + getMaxWidth());
                int lineShift = i3 * lineSpacing();
                originY += lineHeights;
                originX += (i3 - i4) * lineSpacing();
                offsetX = originX - lineShift;
                lastWidth = originY - lineHeights;
                if (getModuleOffsetY(0, 0) >= 0) {
                    lastWidth = -lastWidth;
                }
                return;
            }
            if (Config.useFixedAdvance && this.fixedAdvance != 0) {
                int lineHeights = i3 * (getLineHeight() + getMaxWidth());
                originY += lineHeights - Math.abs(this.fixedAdvance);
                offsetX = originX;
                lastWidth = originY - lineHeights;
                if (this.fixedAdvance > 0) {
                    lastWidth = -lastWidth;
                }
                return;
            }
        } else {
            if (Config.useFontTable && originX > 0) {
                originX -= this.fontTable[1];
                return;
            }
            if (originX > 0) {
                originX -= getSpaceWidth();
            }
        }
    }

    public final void drawText(Graphics graphics, String str, int i, int i2, int i3) {
        drawTextLine(graphics, str, i, i2, i3, true);
    }

    private void drawTextLine(Graphics graphics, String str, int i, int i2, int i3, boolean z) {
        renderChars(graphics, str, null, i, i2, i3, z, true);
    }

    private void renderChars(Graphics graphics, String str, char[] cArr, int i, int i2, int i3, boolean z, boolean z2) {
        if (str == null && cArr == null) {
            return;
        }
        int i4;
        if (Config.useCharIndex) {
            if (Config.scaleEnabled && this.cellCursor >= 0) {
                i4 = i2 + (this.baseAdvance * this.cellCursor >> 8);
            } else {
                i4 = i2 + this.baseAdvance;
                if (Config.useColumns && this.columnMode) {
                    i -= getModuleOffsetX(0, 0);
                }
            }
        } else if (Config.useFontTable) {
            i4 = i2 - this.fontTable[2];
        } else {
            i4 = i2 - getFrameModuleY(0);
        }
        boolean z3 = str != null;
        if (z2) {
            measureText(str, cArr);
        }
        // 0x2b covers the horizontal-center, vertical-center, right and bottom anchors
        if ((i3 & 43) != 0) {
            if (!z2) {
                measureText(str, cArr);
            }
            if (Config.useColumns && Config.useCharIndex && this.columnMode || Config.useFixedAdvance && Config.useCharIndex && this.fixedAdvance != 0) {
                if ((i3 & 8) != 0) {
                    i -= offsetX;
                    i4 += lastWidth;
                } else if ((i3 & 1) != 0) {
                    i -= offsetX >> 1;
                    i4 += lastWidth >> 1;
                }
                if ((i3 & 32) != 0) {
                    i -= originX - offsetX;
                    i4 -= originY - Math.abs(lastWidth);
                } else if ((i3 & 2) != 0) {
                    i -= (originX - offsetX) >> 1;
                    i4 -= (originY - Math.abs(lastWidth)) >> 1;
                }
            } else {
                if ((i3 & 8) != 0) {
                    i -= originX;
                } else if ((i3 & 1) != 0) {
                    i -= originX >> 1;
                }
                if ((i3 & 32) != 0) {
                    i4 -= originY;
                } else if ((i3 & 2) != 0) {
                    i4 -= originY >> 1;
                }
            }
        }
        int i5 = i;
        int i6 = i4;
        int i7 = i4;
        if (z) {
            savedColor = this.colorIndex;
        }
        int i8 = lastOpcode >= 0 ? lastOpcode : 0;
        int length;
        if (z3) {
            length = lastColor >= 0 ? lastColor : str.length();
        } else {
            length = lastColor >= 0 ? lastColor : cArr.length;
        }
        if (anchorPos >= 0 && length > anchorPos) {
            length = anchorPos;
        }
        for (int i9 = i8; i9 < length; i9++) {
            char charAt = z3 ? str.charAt(i9) : cArr[i9];
            if (Config.useEscapes && charAt == '\\') {
                i9++;
                if (!Config.escapeDisabled) {
                    char charAt2 = z3 ? str.charAt(i9) : cArr[i9];
                    if (charAt2 == '_') {
                        if (!Config.styleToggleDisabled) {
                            this.underline = !this.underline;
                        }
                    } else if (charAt2 == '^') {
                        if (!Config.styleToggleDisabled) {
                            this.italic = !this.italic;
                        }
                    } else {
                        setPalette((charAt2 & 255) - 48);
                    }
                }
            } else {
                int i10;
                if (charAt > ' ') {
                    if (!Config.compactEnabled && altSkipEnabled && charAt == altSkipChar) {
                        continue;
                    }
                    i10 = Config.useCharIndex ? getCharIndex(charAt) : this.charMap[charAt] & 255;
                } else {
                    if (Config.compactEnabled && this.compactMode && charAt == spaceChar || Config.trimSpaces && charAt == spaceChar) {
                        continue;
                    }
                    if (charAt == ' ') {
                        if (this.underline) {
                            if (Config.useCharIndex) {
                                if (Config.compactEnabled && this.compactMode) {
                                    int underlineX = i5 + ((getTabWidth() - glyphWidth(95)) >> 1);
                                    this.glyphs.drawChar(graphics, '_', underlineX, i6);
                                } else {
                                    int charIndex = getCharIndex(95);
                                    drawFrame(graphics, charIndex, i5 + ((getTabWidth() - glyphWidth(charIndex)) >> 1), i6, 0);
                                }
                            } else if (Config.useBoundsTable) {
                                int underlineGlyph = this.charMap[95] & 255;
                                int underlineX = i5 + ((getTabWidth() - glyphWidth(underlineGlyph)) >> 1);
                                if (Config.compactEnabled && this.compactMode) {
                                    this.glyphs.drawChar(graphics, '_', underlineX, i6);
                                } else {
                                    drawFrameAnchored(graphics, underlineGlyph, underlineX, i6, 0, 0, 0);
                                }
                            } else {
                                int underlineGlyph = this.charMap[95] & 255;
                                if (Config.compactEnabled && this.compactMode) {
                                    int underlineX = i5 + ((getTabWidth() - glyphWidth(95)) >> 1);
                                    this.glyphs.drawChar(graphics, '_', underlineX, i6);
                                } else {
                                    drawFrameModule(graphics, 0, underlineGlyph, i5 + ((getTabWidth() - glyphWidth(underlineGlyph)) >> 1), i6, 0, 0, 0);
                                }
                            }
                        }
                        i5 += getTabWidth();
                        if (Config.useColumns && this.columnMode) {
                            i6 += columnAdvance(getCharIndex(charAt));
                            continue;
                        }
                        if (Config.useFixedAdvance && this.fixedAdvance != 0) {
                            i6 += this.fixedAdvance;
                        }
                        continue;
                    }
                    if (charAt == '\n') {
                        if (Config.useColumns && this.columnMode || Config.useFixedAdvance && this.fixedAdvance != 0) {
                            if (Config.useColumns && this.columnMode) {
                                i += lineSpacing();
                            }
                            i5 = i;
                            i7 = i6 = i7 + getLineHeight() + getMaxWidth();
                            continue;
                        }
                        i5 = i;
                        i6 += getLineHeight() + getMaxWidth();
                        continue;
                    }
                    // \u0001 switches the palette; \u00ff afterwards restores the saved one
                    if (charAt == 1) {
                        i9++;
                        char charAt3 = z3 ? str.charAt(i9) : cArr[i9];
                        if (charAt3 < this.layerCount) {
                            setPalette(charAt3);
                        }
                        if (charAt3 == 255) {
                            this.colorIndex = savedColor;
                        }
                        continue;
                    }
                    if (charAt != 2) {
                        continue;
                    }
                    // \u0002 is followed by a raw glyph index
                    i9++;
                    i10 = z3 ? str.charAt(i9) : cArr[i9];
                }
                int i11 = i10;
                if ((!Config.compactEnabled || !this.compactMode) && Config.clampGlyphs) {
                    if (Config.useCharIndex) {
                        if (i11 > getDataLength()) {
                            i11 = 0;
                        }
                    } else if (i11 >= getModuleCount(0)) {
                        i11 = 0;
                    }
                }
                if (Config.useCharIndex) {
                    if (Config.compactEnabled && this.compactMode) {
                        this.glyphs.drawChar(graphics, z3 ? str.charAt(i9) : cArr[i9], i5, i6);
                    } else {
                        drawFrame(graphics, i11, i5, i6, 0);
                    }
                    if (this.underline) {
                        if (Config.compactEnabled && this.compactMode) {
                            int underlineX = i5 + ((glyphWidth(z3 ? str.charAt(i9) : cArr[i9]) - glyphWidth(95)) >> 1);
                            this.glyphs.drawChar(graphics, '_', underlineX, i6);
                        } else {
                            int charIndex2 = getCharIndex(95);
                            drawFrame(graphics, charIndex2, i5 + ((glyphWidth(i11) - glyphWidth(charIndex2)) >> 1), i6, 0);
                        }
                    }
                    if (this.italic) {
                        i5++;
                        if (Config.compactEnabled && this.compactMode) {
                            this.glyphs.drawChar(graphics, z3 ? str.charAt(i9) : cArr[i9], i5, i6);
                        } else {
                            drawFrame(graphics, i11, i5, i6, 0);
                        }
                    }
                    if (Config.compactEnabled && this.compactMode) {
                        i5 += glyphWidth(z3 ? str.charAt(i9) : cArr[i9]) + getSpaceWidth();
                    } else {
                        i5 += glyphWidth(i11) + getSpaceWidth();
                        if (Config.useColumns && this.columnMode) {
                            i6 += columnAdvance(i11);
                        } else if (Config.useFixedAdvance && this.fixedAdvance != 0) {
                            i6 += this.fixedAdvance;
                        }
                    }
                } else if (Config.useBoundsTable) {
                    if (this.underline && Config.useBoundsTable) {
                        if (Config.compactEnabled && this.compactMode) {
                            int underlineX = i5 + ((glyphWidth(z3 ? str.charAt(i9) : cArr[i9]) - glyphWidth(95)) >> 1);
                            this.glyphs.drawChar(graphics, '_', underlineX, i6);
                        } else {
                            int underlineGlyph = this.charMap[95] & 255;
                            drawFrameAnchored(graphics, underlineGlyph, i5 + ((glyphWidth(i11) - glyphWidth(underlineGlyph)) >> 1), i6, 0, 0, 0);
                        }
                    }
                    if (Config.compactEnabled && this.compactMode) {
                        this.glyphs.drawChar(graphics, z3 ? str.charAt(i9) : cArr[i9], i5, i6);
                        i5 += glyphWidth(z3 ? str.charAt(i9) : cArr[i9]) + getSpaceWidth();
                    } else {
                        drawFrameAnchored(graphics, i11, i5, i6, 0, 0, 0);
                        i5 += glyphWidth(i11) + getSpaceWidth();
                    }
                } else {
                    if (this.underline) {
                        int underlineGlyph = this.charMap[95] & 255;
                        if (Config.compactEnabled && this.compactMode) {
                            int underlineX = i5 + ((glyphWidth(z3 ? str.charAt(i9) : cArr[i9]) - glyphWidth(95)) >> 1);
                            this.glyphs.drawChar(graphics, '_', underlineX, i6);
                        } else {
                            drawFrameModule(graphics, 0, underlineGlyph, i5 + ((glyphWidth(i11) - glyphWidth(underlineGlyph)) >> 1), i6, 0, 0, 0);
                        }
                    }
                    if (Config.compactEnabled && this.compactMode) {
                        this.glyphs.drawChar(graphics, z3 ? str.charAt(i9) : cArr[i9], i5, i6);
                    } else {
                        drawFrameModule(graphics, 0, i11, i5, i6, 0, 0, 0);
                    }
                    if (Config.compactEnabled && this.compactMode) {
                        i5 += glyphWidth(z3 ? str.charAt(i9) : cArr[i9]) + getSpaceWidth();
                    } else {
                        i5 += glyphWidth(i11) + getSpaceWidth();
                    }
                }
            }
        }
        if (z) {
            this.colorIndex = savedColor;
        }
    }

    private static int splitIndices(String str, int i, int i2, char c, int[] iArr) {
        int i3 = 0;
        iArr[0] = i - 1;
        for (int i4 = i; i4 < i2; i4++) {
            if (str.charAt(i4) == c) {
                i3++;
                iArr[i3] = i4;
            }
        }
        int i5 = i3 + 1;
        iArr[i5] = i2;
        return i5;
    }

    final void drawMultilineText(Graphics graphics, String str, int i, int i2, int i3) {
        drawTextRange(graphics, str, i, i2, i3, 0, str.length());
    }

    private void drawTextRange(Graphics graphics, String str, int i, int i2, int i3, int i4, int i5) {
        int length = 2;
        for (int i6 = i4; i6 < i5; i6++) {
            if (str.charAt(i6) == '\n') {
                length++;
            }
        }
        int[] iArr = new int[length];
        int splitIndices = splitIndices(str, i4, i5, '\n', iArr);
        int lineHeight = getLineHeight() + getMaxWidth();
        if ((i3 & 32) != 0) {
            i2 -= (splitIndices - 1) * lineHeight;
        } else if ((i3 & 2) != 0) {
            i2 -= (splitIndices - 1) * lineHeight >> 1;
        }
        for (int i7 = 0; i7 < splitIndices; i7++) {
            lastOpcode = iArr[i7] + 1;
            lastColor = iArr[i7 + 1];
            drawTextLine(graphics, str, i, (lineHeight * i7) + i2, i3, false);
        }
        lastOpcode = -1;
        lastColor = -1;
    }

    final int charAdvance(char c) {
        if (c == ' ') {
            return getTabWidth();
        }
        if (Config.compactEnabled && this.compactMode) {
            return this.glyphs.charAdvance(c);
        }
        if (Config.useCharIndex) {
            return getModuleOffsetX(getCharIndex(c), 0);
        }
        if (this.charMap != null && c > ' ' && c < this.charMap.length) {
            return ((getModuleWidth(this.fontTable[(this.charMap[c] & 255) << 2] & 255) & 255) + this.fontTable[((this.charMap[c] & 255) << 2) + 1]) + this.fontTable[1];
        }
        return 0;
    }

    private final int lineSpacing() {
        if (Config.useCharIndex && Config.useColumns && this.columnMode) {
            return getModuleOffsetX(0, 2) - getModuleOffsetX(0, 0);
        }
        return 0;
    }

    private final int columnAdvance(int i) {
        if (Config.useCharIndex && Config.useColumns && this.columnMode) {
            return getModuleOffsetY(i, 0) - getModuleOffsetY(0, 1);
        }
        return getMaxWidth();
    }

    private final int glyphWidth(int i) {
        if (Config.compactEnabled && this.compactMode) {
            if (!Config.scaleEnabled || this.cellCursor < 0) {
                return this.glyphs.charAdvance((char) i);
            }
            return (this.glyphs.charAdvance((char) i) * this.cellCursor) >> 8;
        } else if (!Config.useCharIndex) {
            if (Config.useBoundsTable) {
                if (Config.useBoundsFlag) {
                    computeBounds(this.boundsBuffer, i, 0, 0, 0, false);
                } else {
                    computeBoundsDefault(this.boundsBuffer, i, 0, 0, 0);
                }
                if (!Config.scaleEnabled || this.cellCursor < 0) {
                    return this.boundsBuffer[2] - this.boundsBuffer[0];
                }
                return ((this.boundsBuffer[2] - this.boundsBuffer[0]) * this.cellCursor) >> 8;
            }
            int tokenToIndex = Config.useFontTable ? this.fontTable[i << 2] & 255 : (Config.useCompressedFlag || (Config.useTokenCache && (this.flags & 1048576) != 0)) ? this.charIndexShorts[i] : this.bytesRun[i] & 255;
            if (tokenToIndex >= this.slotCount) {
                return 0;
            }
            if (Config.useFontTable) {
                if (!Config.scaleEnabled || this.cellCursor < 0) {
                    return getModuleWidth(tokenToIndex) - this.fontTable[(i << 2) + 1];
                }
                return ((getModuleWidth(tokenToIndex) - this.fontTable[(i << 2) + 1]) * this.cellCursor) >> 8;
            } else if (!Config.scaleEnabled || this.cellCursor < 0) {
                return getModuleWidth(tokenToIndex) - getFrameModuleX(i);
            } else {
                return ((getModuleWidth(tokenToIndex) - getFrameModuleX(i)) * this.cellCursor) >> 8;
            }
        } else if (!Config.useColumns || !this.columnMode) {
            if (!Config.scaleEnabled || this.cellCursor < 0) {
                return getModuleOffsetX(i, 0);
            }
            return (getModuleOffsetX(i, 0) * this.cellCursor) >> 8;
        } else {
            return getModuleOffsetX(i, 0) - getModuleOffsetX(0, 1);
        }
    }

    public final void setPalette(int i) {
        if (i >= this.layerCount || i < 0) {
            return;
        }
        this.colorIndex = i;
        if (Config.compactEnabled && this.compactMode && this.glyphs != null && this.palettes != null) {
            if ((i * 2) + 1 >= this.palettes.length) {
                if (Config.clampGlyphs) {
                    new StringBuffer().append("ERROR: SetCurrentPalette() set the ").append(i).append(" palette but you only have ").append(this.palettes.length >> 1).append("palette. Please modify your palette array by SetBitmapFontPalette()").toString();
                    return;
                }
                return;
            }
            this.glyphs.setStyleKey(this.colorIndex);
            this.glyphs.setFillColor(this.palettes[i * 2]);
            this.glyphs.setOutlineColor(this.palettes[(i * 2) + 1]);
        }
    }

    final int getPalette() {
        return this.colorIndex;
    }

    final int[] applyFilter(int i, int[] iArr, int i2) {
        return applyFilterTo(i, iArr, (int[]) getFrameData(i2));
    }

    private static int[] applyFilterTo(int i, int[] iArr, int[] iArr2) {
        if (i < 0) {
            return iArr;
        }
        if (i == 0) {
            return null;
        }
        if ((Config.paletteMask & 2) != 0 && i == 1) {
            for (int i2 = 0; i2 < iArr.length; i2++) {
                iArr2[i2] = (iArr[i2] | 16724736) & -256;
            }
        }
        if ((Config.paletteMask & 4) != 0 && i == 2) {
            for (int i3 = 0; i3 < iArr.length; i3++) {
                iArr2[i3] = (iArr[i3] | 13311) & -16711681;
            }
        }
        if ((Config.paletteMask & 8) != 0 && i == 3) {
            for (int i4 = 0; i4 < iArr.length; i4++) {
                iArr2[i4] = (iArr[i4] | 0) & -16711936;
            }
        }
        if ((Config.paletteMask & 16) != 0 && i == 4) {
            for (int i5 = 0; i5 < iArr.length; i5++) {
                int i6 = (((iArr[i5] & 16711680) >> 16) + ((iArr[i5] & 65280) >> 8) + (iArr[i5] & 255)) / 3 & 255;
                iArr2[i5] = (i6 | (i6 << 16) | (i6 << 8)) | (iArr[i5] & -16777216);
            }
        }
        if ((Config.paletteMask & 32) != 0 && i == 5) {
            for (int i7 = 0; i7 < iArr.length; i7++) {
                iArr2[i7] = ((((iArr[i7] & 16515072) >> 2) | ((iArr[i7] & 64512) >> 2)) | ((iArr[i7] & 252) >> 2)) | (iArr[i7] & -16777216);
            }
        }
        return iArr2;
    }

    final short[] applyShortFilter(int i, short[] sArr, int i2) {
        return findBestWeighted(i, sArr, (short[]) getFrameData(i2));
    }

    private static final int F_WIDE_ANIM_INDICES = 0x00080000;
    private static final int F_WIDE_INDICES = 0x00100000;

    // 4444 palette entry (without alpha) that marks a transparent colour
    private static final int FULLY_TRANSPARENT = 0x0f0f;

    private static final int PALMAP_R = 0xf00;
    private static final int PALMAP_G = 0xf0;
    private static final int PALMAP_B = 0xf;

    static int tempIndex;
    static int tempCount;
    static int tempValue;

    int state;

    // 0: normal painting, 2: record draw commands, 3: cache building
    boolean preserveTransparent;
    boolean scaleAlpha;
    byte[] cacheFlags;

    /**
     * A negative mode returns srcPixels itself and mode 0 returns null. Other modes write into
     * output, which must be at least srcPixels.length long. If the matching filterMask bit is
     * clear, output is returned unchanged.
     */
    private static short[] findBestWeighted(int mode, short[] srcPixels, short[] output) {
        if (mode < 0)
            return srcPixels;
        if (mode == 0)
            return null;
        if ((Config.filterMask & 2) != 0 && mode == 1) {
            for (int i = 0; i < srcPixels.length; ++i)
                output[i] = (short) ((srcPixels[i] | 0xf30) & 0xfff0);
        }
        if ((Config.filterMask & 4) != 0 && mode == 2) {
            for (int i = 0; i < srcPixels.length; ++i)
                output[i] = (short) ((srcPixels[i] | 0x3f) & 0xf0ff);
        }
        if ((Config.filterMask & 8) != 0 && mode == 3) {
            for (int i = 0; i < srcPixels.length; ++i)
                output[i] = (short) (srcPixels[i] & 0xf0f0);
        }
        if ((Config.filterMask & 16) != 0 && mode == 4) {
            int avg;
            for (int i = 0; i < srcPixels.length; ++i) {
                // Grey level is the mean of the three nibbles, keeping alpha. For example, 0xF963
                // gives (9+6+3)/3 = 6, so the result is 0xF666.
                avg = (((srcPixels[i] & PALMAP_R) >> 8) + ((srcPixels[i] & PALMAP_G) >> 4) + (srcPixels[i] & PALMAP_B))
                        / 3 & 0x0f;
                output[i] = (short) (srcPixels[i] & 0xf000 | avg << 8 | avg << 4 | avg);
            }
        }
        if ((Config.filterMask & 32) != 0 && mode == 5) {
            for (int i = 0; i < srcPixels.length; ++i)
                output[i] = (short) (srcPixels[i] & 0xf000 | (srcPixels[i] & PALMAP_R) >> 2
                        | (srcPixels[i] & PALMAP_G) >> 2 | (srcPixels[i] & PALMAP_B) >> 2);
        }
        return output;
    }

    final void scalePixelsHorizontal(int palette, int alpha) {
        scalePixelsHorizontal(palette, alpha, preserveTransparent, scaleAlpha);
    }

    private void scalePixelsHorizontal(int palette, int alpha, boolean masked, boolean scaled) {
        if (Config.useShortPalettes) {
            // Entries are 4444 shorts: alpha in the top nibble, then red, green and blue. The
            // loops write in place, so the palette is changed for every later draw.
            int n = frameWordTables[palette].length;
            if (scaled) {
                // multiply the existing alpha by the given one
                for (int i = n - 1; i >= 0; --i) {
                    // Scales the 4-bit alpha by an 8-bit factor. For example, 15 * 128 >> 8 = 7,
                    // so the entry gets alpha 0x7000.
                    int a = ((frameWordTables[palette][i] >> 12 & 0x0f) * alpha >> 8 & 0x0f) << 12;
                    frameWordTables[palette][i] = (short) (a | frameWordTables[palette][i] & 0x0fff);
                }
            } else {
                if (!masked) {
                    // Only the high nibble of the 8-bit alpha survives. For example, 0xC8 gives
                    // 0xC000.
                    int a = (alpha >> 4 & 0x0f) << 12;
                    for (int i = n - 1; i >= 0; --i) {
                        frameWordTables[palette][i] = (short) (a | frameWordTables[palette][i] & 0x0fff);
                    }
                    return;
                }
                int a = (alpha >> 4 & 0x0f) << 12;
                for (int i = n - 1; i >= 0; --i) {
                    // Entries equal to the colour key, or with zero alpha, keep their alpha so
                    // transparent pixels stay transparent.
                    if ((frameWordTables[palette][i] & 0x0fff) != FULLY_TRANSPARENT
                            && frameWordTables[palette][i] >> 12 != 0) {
                        frameWordTables[palette][i] = (short) (a | frameWordTables[palette][i] & 0x0fff);
                    }
                }
            }
        } else {
            int n = frameIntTables[palette].length;
            if (scaled) {
                // multiply the existing alpha by the given one
                for (int i = n - 1; i >= 0; --i) {
                    // Same scaling on 8 bits. For example, 0xff * 128 >> 8 = 0x7f.
                    int a = ((frameIntTables[palette][i] >> 24 & 0xff) * alpha >> 8 & 0xff) << 24;
                    frameIntTables[palette][i] = a | frameIntTables[palette][i] & 0xffffff;
                }
                return;
            }
            if (masked) {
                int a = (alpha & 0xff) << 24;
                for (int i = n - 1; i >= 0; --i) {
                    // 0xff00ff is the 24-bit colour key matching FULLY_TRANSPARENT in the short
                    // palettes.
                    if ((frameIntTables[palette][i] & 0xffffff) != 0xff00ff && frameIntTables[palette][i] >> 24 != 0) {
                        frameIntTables[palette][i] = a | frameIntTables[palette][i] & 0xffffff;
                    }
                }
                return;
            }
            int a = (alpha & 0xff) << 24;
            for (int i = n - 1; i >= 0; --i) {
                frameIntTables[palette][i] = a | frameIntTables[palette][i] & 0xffffff;
            }
        }
    }

    // Uses the red channel of the source palette as alpha of the target palette
    private void copyAlphaMask(int target, int source) {
        // Setting both flags makes later scalePixelsHorizontal(palette, alpha) calls multiply the
        // copied alpha instead of overwriting it.
        preserveTransparent = true;
        scaleAlpha = true;
        if (Config.useShortPalettes) {
            for (int i = 0; i < frameWordTables[target].length; ++i) {
                if ((frameWordTables[target][i] & 0x0fff) != FULLY_TRANSPARENT && frameWordTables[target][i] >> 12 != 0) {
                    frameWordTables[target][i] &= 0x0fff;
                    // Moves the source red nibble into the alpha nibble. A source entry 0x0A00
                    // gives alpha 0xA000.
                    frameWordTables[target][i] |= (short) ((frameWordTables[source][i] & 0xf00) << 4);
                }
            }
            return;
        }
        for (int i = 0; i < frameIntTables[target].length; ++i) {
            if ((frameIntTables[target][i] & 0xffffff) != 0xff00ff && frameIntTables[target][i] >> 24 != 0) {
                frameIntTables[target][i] &= 0xffffff;
                // Moves the source red byte into the alpha byte, the 32-bit counterpart of the
                // short case.
                frameIntTables[target][i] |= (frameIntTables[source][i] & 0xff0000) << 8;
            }
        }
    }

    final void copyAlphaFromLastPalette(int palette) {
        // The last palette serves as the alpha mask source.
        copyAlphaMask(palette, layerCount - 1);
    }

    // Index of an unused palette row below layerCount, or -1 when every row is taken
    private int findFreePaletteSlot() {
        for (int i = 0; i < layerCount; i++)
            if (Config.useShortPalettes ? frameWordTables[i] == null : frameIntTables[i] == null)
                return i;
        return -1;
    }

    final int addPalette() {
        if (Config.useShortPalettes) {
            // Writes at index layerCount whether or not the count grows, so the palette arrays
            // need room at that index.
            frameWordTables[layerCount] = new short[layerSize];
        } else {
            frameIntTables[layerCount] = new int[layerSize];
        }
        if (findFreePaletteSlot() < 0) {
            layerCount++;
        }
        return layerCount - 1;
    }

    public final void copyPalette(int from, int to) {
        if (Config.useShortPalettes) {
            // Copies the length of the source palette, so the target must be at least as long.
            System.arraycopy(frameWordTables[from], 0, frameWordTables[to], 0, frameWordTables[from].length);
            return;
        }
        System.arraycopy(frameIntTables[from], 0, frameIntTables[to], 0, frameIntTables[from].length);
    }

    /**
     * Pre-renders every frame and animation frame with a null Graphics while moduleCounter is 3, so
     * nothing is drawn. A nonzero cacheFlag first marks every slot with it.
     */
    private void paintSprite(boolean paintFrames, int cacheFlag) {
        if (!Config.cacheEnabled || !Config.cacheFlagsEnabled)
            return;
        if (cacheFlag != 0) {
            cacheFlags = new byte[slotCount];
            for (int i = 0; i < slotCount; ++i)
                cacheFlags[i] = (byte) cacheFlag;
        }
        int limit;
        if ((limit = getFrameCount()) == 0)
            return;
        moduleCounter = 3;
        int animCount;
        if (!Config.alwaysWideAnimFrames
                && (!Config.allowWideAnimFrames || (flags & F_WIDE_ANIM_INDICES) == 0))
            animCount = frameSizesByte == null ? 0 : frameSizesByte.length;
        else
            animCount = frameSizesWide == null ? 0 : frameSizesWide.length;
        if (Config.remapEnabled) {
            int previous = getPalette();
            // Index -1 covers the default palette before the remaps. Remaps without a blend table
            // are skipped, and the caller's palette is restored afterwards.
            for (int palette = -1; palette < Config.remapCount; ++palette) {
                if (palette >= 0 && moduleRemap[palette] == null)
                    continue;
                setPalette(palette);
                if (paintFrames) {
                    for (int j = 0; j < limit; ++j)
                        drawFrame((Graphics) null, j, 0, 0, 0);
                }
                for (int i = 0; i < animCount; ++i) {
                    int frames = getAnimFrameCount(i);
                    for (int j = 0; j < frames; ++j)
                        paint(null, i, j, 0, 0, 0);
                }
            }
            setPalette(previous);
        } else {
            if (paintFrames) {
                for (int j = 0; j < limit; ++j)
                    drawFrame((Graphics) null, j, 0, 0, 0);
            }
            for (int i = 0; i < animCount; ++i) {
                int frames = getAnimFrameCount(i);
                for (int j = 0; j < frames; ++j)
                    paint(null, i, j, 0, 0, 0);
            }
        }
        moduleCounter = 0;
    }

    /**
     * Returns true only when the caller should draw directly. Mode 2 stores the command instead,
     * and mode 3 neither draws nor stores.
     */
    private boolean recordCommand(Object image, int x, int y, int width, int height, int flags, int offsetX,
            int offsetY) {
        if (image == null)
            return false;
        if (Config.recordEnabled) {
            if (moduleCounter == 0) {
                return true;
            } else if (moduleCounter == 2) {
                // The slot arrays must have room at itemCount. Coordinates and sizes are cut
                // to 16 bits.
                items[itemSet][itemCount] = image;
                itemX[itemSet][itemCount] = (short) x;
                itemY[itemSet][itemCount] = (short) y;
                itemWidth[itemSet][itemCount] = (short) width;
                itemHeight[itemSet][itemCount] = (short) height;
                itemFlags[itemSet][itemCount] = flags;

                if (!Config.skipOffsets) {
                    itemOffsetX[itemSet][itemCount] = (short) offsetX;
                    itemOffsetY[itemSet][itemCount] = (short) offsetY;
                }
                ++itemCount;
                return false;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Requires cacheFlags to be set. Frame tables of slots whose flag is 0 are dropped.
     */
    private void flushTemporaryBuffer(boolean releaseFlags) {
        if (!Config.cacheFlagsEnabled || !Config.releaseEnabled)
            return;
        for (int i = 0; i < slotCount; ++i) {
            if (cacheFlags[i] == 0)
                frameByteTables[i] = null;
        }
        if (releaseFlags)
            cacheFlags = null;
    }

    // Copies count bytes into every stride-th slot of dst, starting at offset
    private static int readBytes(byte[] src, int pos, byte[] dst, int count, int offset, int stride) {
        // Returns the position after the last byte read. With stride 2 and offset 1, bytes land at
        // dst[1], dst[3] and so on.
        for (int j = 0; j < count; ++j)
            dst[j * stride + offset] = src[pos++];
        return pos;
    }

    // Reads count values as single signed bytes or as little-endian 16-bit words
    private static int readShorts(byte[] src, int pos, short[] dst, int offset, int count, boolean singleBytes) {
        for (int j = 0; j < count; ++j) {
            // Java evaluates the operands left to right, so the first byte is the low one: 0x34,
            // 0x12 gives 0x1234. The single-byte path sign-extends, so 0xff gives -1.
            dst[j + offset] = singleBytes ? (short) src[pos++]
                    : (short) ((src[pos++] & 0x00ff) + ((src[pos++] & 0x00ff) << 8));
        }
        return pos;
    }

    // Applies the flip/rotation given by the low three bits of transform
    static final int[] transformPixels(int[] src, int srcWidth, int srcHeight, int transform) {
        // Returns src itself, not a copy, when no transform bits are set.
        if ((transform & 7) == 0)
            return src;
        int[] buffers = obtainPixelBuffer(src, srcWidth, srcHeight);
        int t = 0;
        int px = 0;
        // Case 1 mirrors each row, case 2 reverses the row order and case 3 reverses the whole
        // array. Cases 4 to 7 step through src with a stride of srcHeight, so they swap the two
        // axes.
        switch (transform & 7) {
        case 1: {
            int dst = srcWidth * srcHeight;
            int py = srcWidth * (srcHeight - 1);
            int y = srcHeight;
            while (--y >= 0) {
                int x = srcWidth;
                while (--x >= 0) {
                    dst--;
                    buffers[dst] = src[py++];
                }
                // py has just advanced one row, so stepping back two rows reaches the start of the
                // row above.
                py -= srcWidth << 1;
            }
            break;
        }
        case 2: {
            int dst = (srcHeight - 1) * srcWidth;
            int y = srcHeight;
            while (--y >= 0) {
                System.arraycopy(src, px, buffers, dst, srcWidth);
                dst -= srcWidth;
                px += srcWidth;
            }
            break;
        }
        case 3: {
            int py = srcWidth * srcHeight - 1;
            while (py >= 0) {
                buffers[t++] = src[py--];
            }
            break;
        }
        case 4: {
            int dst = srcWidth * srcHeight;
            int y = srcHeight;
            while (--y >= 0) {
                int py = y;
                int x = srcWidth;
                while (--x >= 0) {
                    dst--;
                    buffers[dst] = src[py];
                    py += srcHeight;
                }
            }
            break;
        }
        case 5: {
            int dst = srcWidth * srcHeight;
            int y = srcHeight;
            while (--y >= 0) {
                int py = srcHeight - 1 - y;
                int x = srcWidth;
                while (--x >= 0) {
                    dst--;
                    buffers[dst] = src[py];
                    py += srcHeight;
                }
            }
            break;
        }
        case 6: {
            int dst;
            int start = (dst = srcWidth * srcHeight) - 1;
            int y = srcHeight;
            while (--y >= 0) {
                int py = start--;
                int x = srcWidth;
                while (--x >= 0) {
                    dst--;
                    buffers[dst] = src[py];
                    py -= srcHeight;
                }
            }
            break;
        }
        case 7: {
            int dst;
            int start = (dst = srcWidth * srcHeight) - srcHeight;
            int y = srcHeight;
            while (--y >= 0) {
                int py = start++;
                int x = srcWidth;
                while (--x >= 0) {
                    dst--;
                    buffers[dst] = src[py];
                    py -= srcHeight;
                }
            }
            break;
        }
        default:
            break;
        }
        return buffers;
    }

    static final int[] obtainPixelBuffer(int[] src, int srcWidth, int srcHeight) {
        int[] buffers;
        if (Config.reuseBuffers) {
            // the shared buffer cannot be both source and destination
            if ((buffers = getSharedBuffer((int[]) null)) == src)
                buffers = new int[srcWidth * srcHeight];
        } else {
            buffers = getSharedBuffer(src);
        }
        return buffers;
    }

    public final int getFrameModuleCount(int frame) {
        // The wide table is used when forced by Config or when allowed and the sprite sets
        // F_WIDE_INDICES.
        if (!Config.alwaysWideFrameModules
                && (!Config.allowWideFrameModules || (flags & F_WIDE_INDICES) == 0))
            return indexBytes[frame];
        return indexShorts[frame];
    }
}
