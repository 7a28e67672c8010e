import javax.microedition.lcdui.Graphics;

public final class Sprite {
    private static final int F_WIDE_ANIM_INDICES = 0x00080000;
    private static final int F_WIDE_INDICES = 0x00100000;

    // 4444 palette entry (without alpha) that marks a transparent colour
    private static final int FULLY_TRANSPARENT = 0x0f0f;

    private static final int PALMAP_R = 0xf00;
    private static final int PALMAP_G = 0xf0;
    private static final int PALMAP_B = 0xf;

    protected static final byte[] PNG_SIGNATURE = { (byte) 0x89, 0x50, 0x4e, 0x47, 13, 10, 26, 10 };
    protected static final byte[] PLTE_TYPE = { 'P', 'L', 'T', 'E' };
    protected static final byte[] IDAT_TYPE = { 'I', 'D', 'A', 'T' };
    protected static final byte[] PNG_CHUNK_EXTRA;
    protected static final byte[] PNG_TRAILER;

    static int tempIndex;
    static int tempCount;
    static int tempValue;

    int state;

    Object[][] items;
    short[][] itemX;
    short[][] itemY;
    short[][] itemWidth;
    short[][] itemHeight;
    short[][] itemOffsetX;
    short[][] itemOffsetY;
    int[][] itemFlags;

    static int attributeCount;
    static int slotIndex;

    // 0: normal painting, 2: record draw commands, 3: cache building
    private static int recordMode;

    public int slotCount;
    byte[] frameModuleCounts;
    short[] frameModuleCountsWide;
    byte[] animFrameCounts;
    short[] animFrameCountsWide;
    short[][] blendTable;
    byte[][] frameByteTables;
    int spriteFlags;
    short[][] shortPalettes;
    int[][] intPalettes;
    public int paletteCount;
    int paletteSize;
    boolean preserveTransparent;
    boolean scaleAlpha;
    short[][][] shortTables;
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
            int n = shortPalettes[palette].length;
            if (scaled) {
                // multiply the existing alpha by the given one
                for (int i = n - 1; i >= 0; --i) {
                    // Scales the 4-bit alpha by an 8-bit factor. For example, 15 * 128 >> 8 = 7,
                    // so the entry gets alpha 0x7000.
                    int a = ((shortPalettes[palette][i] >> 12 & 0x0f) * alpha >> 8 & 0x0f) << 12;
                    shortPalettes[palette][i] = (short) (a | shortPalettes[palette][i] & 0x0fff);
                }
            } else {
                if (!masked) {
                    // Only the high nibble of the 8-bit alpha survives. For example, 0xC8 gives
                    // 0xC000.
                    int a = (alpha >> 4 & 0x0f) << 12;
                    for (int i = n - 1; i >= 0; --i) {
                        shortPalettes[palette][i] = (short) (a | shortPalettes[palette][i] & 0x0fff);
                    }
                    return;
                }
                int a = (alpha >> 4 & 0x0f) << 12;
                for (int i = n - 1; i >= 0; --i) {
                    // Entries equal to the colour key, or with zero alpha, keep their alpha so
                    // transparent pixels stay transparent.
                    if ((shortPalettes[palette][i] & 0x0fff) != FULLY_TRANSPARENT
                            && shortPalettes[palette][i] >> 12 != 0) {
                        shortPalettes[palette][i] = (short) (a | shortPalettes[palette][i] & 0x0fff);
                    }
                }
            }
        } else {
            int n = intPalettes[palette].length;
            if (scaled) {
                // multiply the existing alpha by the given one
                for (int i = n - 1; i >= 0; --i) {
                    // Same scaling on 8 bits. For example, 0xff * 128 >> 8 = 0x7f.
                    int a = ((intPalettes[palette][i] >> 24 & 0xff) * alpha >> 8 & 0xff) << 24;
                    intPalettes[palette][i] = a | intPalettes[palette][i] & 0xffffff;
                }
                return;
            }
            if (masked) {
                int a = (alpha & 0xff) << 24;
                for (int i = n - 1; i >= 0; --i) {
                    // 0xff00ff is the 24-bit colour key matching FULLY_TRANSPARENT in the short
                    // palettes.
                    if ((intPalettes[palette][i] & 0xffffff) != 0xff00ff && intPalettes[palette][i] >> 24 != 0) {
                        intPalettes[palette][i] = a | intPalettes[palette][i] & 0xffffff;
                    }
                }
                return;
            }
            int a = (alpha & 0xff) << 24;
            for (int i = n - 1; i >= 0; --i) {
                intPalettes[palette][i] = a | intPalettes[palette][i] & 0xffffff;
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
            for (int i = 0; i < shortPalettes[target].length; ++i) {
                if ((shortPalettes[target][i] & 0x0fff) != FULLY_TRANSPARENT && shortPalettes[target][i] >> 12 != 0) {
                    shortPalettes[target][i] &= 0x0fff;
                    // Moves the source red nibble into the alpha nibble. A source entry 0x0A00
                    // gives alpha 0xA000.
                    shortPalettes[target][i] |= (short) ((shortPalettes[source][i] & 0xf00) << 4);
                }
            }
            return;
        }
        for (int i = 0; i < intPalettes[target].length; ++i) {
            if ((intPalettes[target][i] & 0xffffff) != 0xff00ff && intPalettes[target][i] >> 24 != 0) {
                intPalettes[target][i] &= 0xffffff;
                // Moves the source red byte into the alpha byte, the 32-bit counterpart of the
                // short case.
                intPalettes[target][i] |= (intPalettes[source][i] & 0xff0000) << 8;
            }
        }
    }

    final void copyAlphaFromLastPalette(int palette) {
        // The last palette serves as the alpha mask source.
        copyAlphaMask(palette, paletteCount - 1);
    }

    final int addPalette() {
        if (Config.useShortPalettes) {
            // Writes at index paletteCount whether or not the count grows, so the palette arrays
            // need room at that index.
            shortPalettes[paletteCount] = new short[paletteSize];
        } else {
            intPalettes[paletteCount] = new int[paletteSize];
        }
        if (findFreePaletteSlot() < 0) {
            paletteCount++;
        }
        return paletteCount - 1;
    }

    public final void copyPalette(int from, int to) {
        if (Config.useShortPalettes) {
            // Copies the length of the source palette, so the target must be at least as long.
            System.arraycopy(shortPalettes[from], 0, shortPalettes[to], 0, shortPalettes[from].length);
            return;
        }
        System.arraycopy(intPalettes[from], 0, intPalettes[to], 0, intPalettes[from].length);
    }

    /**
     * Pre-renders every frame and animation frame with a null Graphics while recordMode is 3, so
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
        recordMode = 3;
        int animCount;
        if (!Config.alwaysWideAnimFrames
                && (!Config.allowWideAnimFrames || (spriteFlags & F_WIDE_ANIM_INDICES) == 0))
            animCount = animFrameCounts == null ? 0 : animFrameCounts.length;
        else
            animCount = animFrameCountsWide == null ? 0 : animFrameCountsWide.length;
        if (Config.remapEnabled) {
            int previous = getPalette();
            // Index -1 covers the default palette before the remaps. Remaps without a blend table
            // are skipped, and the caller's palette is restored afterwards.
            for (int palette = -1; palette < Config.remapCount; ++palette) {
                if (palette >= 0 && blendTable[palette] == null)
                    continue;
                setPalette(palette);
                if (paintFrames) {
                    for (int j = 0; j < limit; ++j)
                        paintFrame((Graphics) null, j, 0, 0, 0);
                }
                for (int i = 0; i < animCount; ++i) {
                    int frames = getAnimFrameCount(i);
                    for (int j = 0; j < frames; ++j)
                        paintAnimFrame(null, i, j, 0, 0, 0);
                }
            }
            setPalette(previous);
        } else {
            if (paintFrames) {
                for (int j = 0; j < limit; ++j)
                    paintFrame((Graphics) null, j, 0, 0, 0);
            }
            for (int i = 0; i < animCount; ++i) {
                int frames = getAnimFrameCount(i);
                for (int j = 0; j < frames; ++j)
                    paintAnimFrame(null, i, j, 0, 0, 0);
            }
        }
        recordMode = 0;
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
            if (recordMode == 0) {
                return true;
            } else if (recordMode == 2) {
                // The slot arrays must have room at attributeCount. Coordinates and sizes are cut
                // to 16 bits.
                items[slotIndex][attributeCount] = image;
                itemX[slotIndex][attributeCount] = (short) x;
                itemY[slotIndex][attributeCount] = (short) y;
                itemWidth[slotIndex][attributeCount] = (short) width;
                itemHeight[slotIndex][attributeCount] = (short) height;
                itemFlags[slotIndex][attributeCount] = flags;

                if (!Config.skipOffsets) {
                    itemOffsetX[slotIndex][attributeCount] = (short) offsetX;
                    itemOffsetY[slotIndex][attributeCount] = (short) offsetY;
                }
                ++attributeCount;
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
                && (!Config.allowWideFrameModules || (spriteFlags & F_WIDE_INDICES) == 0))
            return frameModuleCounts[frame];
        return frameModuleCountsWide[frame];
    }

}
