import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Sprite frames: PNG encoding of palette frames with CRC and Adler checksums,
// scaling of frame pixels and of the screen, the shared frame cache, palette
// blending and the frame overlay.
public final class Sprite {
    protected static final byte[] PNG_SIGNATURE = {-119, 80, 78, 71, 13, 10, 26, 10};
    protected static final byte[] IHDR_TYPE = {73, 72, 68, 82};
    protected static final byte[] PLTE_TYPE = {80, 76, 84, 69};
    protected static final byte[] TRNS_CHUNK = {116, 82, 78, 83};
    protected static final byte[] IDAT_TYPE = {73, 68, 65, 84};
    protected static final byte[] CHUNK_IHDR;
    protected static final byte[] IEND_CHUNK;
    static final byte[] ZLIB_HEADER;
    static byte[] pngBuffer;
    static int pngLength;
    static int chunkStart;
    static int pngFrame;
    public static int[] crcTable;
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
    public static int originX;
    public static int originY;
    public static int screenLayer;
    static int[] rgbBuffer;
    static byte[] indexBuffer;
    static int[] scaledBuffer;
    public int frameCount;
    short[] aOffsets;
    int[] aAux;
    byte[][] aPalIdx;
    int flags;
    short[][] shortPalettes;
    int[][] palettes;
    public int paletteCount;
    int paletteSize;
    private int currentPalette;
    boolean isAlpha;
    int renderFlags;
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
                        pngLength += 12 + shortPalettes[palette].length * 3;
                        if (isAlpha) {
                            pngLength += 12 + shortPalettes[palette].length;
                        }
                    } else {
                        pngLength += 12 + palettes[palette].length * 3;
                        if (isAlpha) {
                            pngLength += 12 + palettes[palette].length;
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
                        length = shortPalettes[palette].length;
                    } else {
                        length = palettes[palette].length;
                    }
                    beginChunk(PLTE_TYPE, length * 3);
                    for (int index = 0; index < length; index++) {
                        int color;
                        if (Config.shortColors) {
                            color = shortPalettes[palette][index];
                        } else {
                            color = palettes[palette][index];
                        }
                        pngBuffer[pngLength++] = (byte) ((color & 0xff0000) >>> 16);
                        pngBuffer[pngLength++] = (byte) ((color & 0xff00) >>> 8);
                        pngBuffer[pngLength++] = (byte) (color & 0xff);
                    }
                    endChunk();
                    // tRNS carries one alpha byte per palette entry, taken from the top byte of
                    // each color.
                    if (isAlpha) {
                        beginChunk(TRNS_CHUNK, length);
                        for (int index = 0; index < length; index++) {
                            if (Config.shortColors) {
                                pngBuffer[pngLength++] = (byte) ((shortPalettes[palette][index] & ~0xffffff) >>> 24);
                            } else {
                                pngBuffer[pngLength++] = (byte) ((palettes[palette][index] & ~0xffffff) >>> 24);
                            }
                        }
                        endChunk();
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
                return GameCanvasBase.createImage(pngBuffer, 0, pngLength);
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
            int width = frameWidth(frame);
            int height = frameHeight(frame);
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
            GameCanvasBase.getRgb(image, sourcePixels, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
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
                if (shortFrameCache[currentPalette][frame] != null) {
                    return;
                }
            } else if (imageFrameCache[currentPalette][frame] != null) {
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
            short newEntry = (short) ((frame & 0x3ff) + (currentPalette << 10));
            cacheSlots[cacheGroup][slot] = newEntry;
            cacheOwners[cacheGroup][slot] = this;
            // The cursor walks the group as a ring, so the slot reused next is always the one
            // filled longest ago, whether or not it was used since.
            cacheCursor[cacheGroup] = (cacheCursor[cacheGroup] + 1) % cacheSizes[cacheGroup];
            if (Config.shortColors) {
                // The data is copied rather than kept, so a later decode into a shared buffer
                // cannot change the cached frame.
                if (shortFrameCache[currentPalette][frame] == null || shortFrameCache[currentPalette][frame].length != length) {
                    shortFrameCache[currentPalette][frame] = new short[length];
                }
                short[] source = (short[]) data;
                short[] target = shortFrameCache[currentPalette][frame];
                for (int index = 0; index < length; index++) {
                    target[index] = source[index];
                }
                return;
            }
            if (Config.rgbFrames || Config.rgbFramesPerSprite && (renderFlags & 1) != 0) {
                if (rgbFrameCache[currentPalette][frame] == null || rgbFrameCache[currentPalette][frame].length != length) {
                    rgbFrameCache[currentPalette][frame] = new int[length];
                }
                System.arraycopy((int[]) data, 0, rgbFrameCache[currentPalette][frame], 0, length);
                return;
            }
            imageFrameCache[currentPalette][frame] = (Image) data;
        }
    }

    final int setupBlend(int blendFrom, int blendTo, int level, boolean refresh, boolean blendWithColor) {
        this.blendWithColor = blendWithColor;
        this.blendFrom = blendFrom;
        this.blendTo = blendTo;
        blendResult = allocatePalette();
        setBlendLevel(level);
        if (refresh) {
            applyPalette(blendResult, 0, -1, -1);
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
            int[] source = palettes[from];
            int[] result = palettes[target];
            int index = this.paletteSize;
            if (!withColor) {
                int[] destination = palettes[to];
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
            // A palette flagged isAlpha reports transparency even when every entry blends opaque.
            if (!hasTransparency && !isAlpha) {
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
            if (overlay[9] >= paletteCount) {
                overlay[9] = defaultOverlayPalette();
            }
        }
    }

    private void drawWithOverlay(int[] pixels, int bufferWidth, int bufferHeight, int palette, int frame) {
        if (Config.frameOverlay && overlay[0] == 1) {
            boolean inRange = frame >= overlay[6] && frame <= overlay[8];
            // When the overlay palette is the one being drawn, the fill goes under the frame once.
            // Otherwise the frame is drawn, filled over, and drawn again on top in the overlay
            // palette.
            if (palette == overlay[9]) {
                if (inRange) {
                    GameCanvasBase.fillRect(pixels, bufferWidth, bufferHeight, overlay[2], overlay[3], overlay[4], overlay[5], 0);
                }
                drawFrame(pixels, bufferWidth, bufferHeight, palette, frame);
                return;
            }
            drawFrame(pixels, bufferWidth, bufferHeight, palette, frame);
            if (inRange) {
                GameCanvasBase.fillRect(pixels, bufferWidth, bufferHeight, overlay[2], overlay[3], overlay[4], overlay[5], 0);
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
        if (!Config.rgbFrames && (!Config.rgbFramesPerSprite || (renderFlags & 1) == 0)) {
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
        // Returns the shared rgbBuffer, which stays valid only until the next decode.
        if (Config.decodeRgb && isFrameValid(frame) && decodeFrame(frameData(frame), frameDataOffset(frame), frameWidth(frame), frameHeight(frame))) {
            return rgbBuffer;
        }
        return null;
    }

    private byte[] fetchCachedBytes(int frame) {
        // Returns the shared indexBuffer, which encodePng copies straight into the PNG buffer.
        if (isFrameValid(frame) && decodeFrame(frameData(frame), frameDataOffset(frame), frameWidth(frame), frameHeight(frame))) {
            return indexBuffer;
        }
        return null;
    }

    private byte[] getCachedBytes(byte[] data, int offset, int width, int height) {
        if (decodeFrame(data, offset, width, height)) {
            return indexBuffer;
        }
        return null;
    }
}
