import javax.microedition.lcdui.Image;

/**
 * Holds a sprite's module images for each palette color (the "layer"), indexed as [color][slot].
 * They are kept either as Image objects or as raw int pixel buffers, depending on the Config
 * switches and bit 0 of pixelCount. Image data comes from an embedded PNG whose palette chunks are
 * swapped per color, or from stored pixel arrays.
 */
public final class Sprite
{
    protected static final byte[] PNG_SIGNATURE = new byte[]{(byte) 0x89,(byte) 80,(byte) 78,(byte) 71,(byte) 13,(byte) 10,(byte) 26,(byte) 10};
    protected static final byte[] PLTE_TYPE = new byte[]{(byte) 80,(byte) 76,(byte) 84,(byte) 69};
    protected static final byte[] TRNS_CHUNK = new byte[]{(byte) 116,(byte) 82,(byte) 78,(byte) 83};
    protected static final byte[] IDAT_TYPE = new byte[]{(byte) 73,(byte) 68,(byte) 65,(byte) 84};
    static final byte[] IEND_CHUNK;
    static byte[] scratchBuffer;
    static int bufferOffset;
    static int pixelCount2;
    static int bitPos;
    public static int[] crcTable;
    static int crcValue;


    int mode;
    public static boolean fastMode;

    int currentFrame = -1;

    public static int[] cellX;
    static short[][] frameSlots;
    static int[] scratchInts;
    static Sprite[][] frameGrid;

    private static final boolean hasCompressedFlag;
    private static int[] tempInts;

    public static int originX;
    public static int originY;

    public int slotCount;
    short[] moduleTypeWords;
    short[] glyphWidths;
    byte[] dstXByte;
    byte[] dstYByte;
    short[] pointIndex;
    short[][] moduleRemap;

    byte[] frameBytes2;


    byte[][] frameByteTables;

    int flags;
    byte[] frameCache;
    public int layerCount;
    int layerSize;
    private int colorIndex;
    boolean alphaDirty;
    boolean colorDirty;

    int pixelCount;
    short[][][] imageTiles;
    Image[][][] frameImages;
    int[][][] pixelBuffers;
    Image[][] frameImages2;
    static int decodeStateA;
    static int decodeStateB;
    byte[] alphaRow;
    byte[] alphaBytes2;
    byte fillByte;
    byte[][] extraRows;
    int[] extraInts;
    static boolean debugEnabled;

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
                                    frameImages[layer][0][0] = ImageLoader.createImage(frameByteTables[0], pngStart, pngLength);
                                else
                                    frameImages[layer][0][0] = ImageLoader.createImage(frameBytes2, pngStart, pngLength);

                                if (Config.trackImageStats)
                                {
                                    decodeStateA++;
                                    decodeStateB += frameImages[layer][0][0].getWidth() * frameImages[layer][0][0].getHeight();
                                }
                            } else
                            {
                                frameImages2[layer] = new Image[1];
                                if (Config.sharedByteTable)
                                    frameImages2[layer][0] = ImageLoader.createImage(frameByteTables[0], pngStart, pngLength);
                                else
                                    frameImages2[layer][0] = ImageLoader.createImage(frameBytes2, pngStart, pngLength);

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
                            if ((!Config.skipFlaggedModules || alphaRow[module] == 0) && getModuleType(module) > 0 && getModuleSubtype(module) > 0)
                                frameImages[color][module][0] = buildFrameImage(colorIndex, false, module, getModuleType(module), getModuleSubtype(module), 0);
                    } else
                    {
                        for (int module = first; module <= last; module++)
                            if ((!Config.skipFlaggedModules || alphaRow[module] == 0) && getModuleType(module) > 0 && getModuleSubtype(module) > 0)
                                frameImages2[color][module] = buildFrameImage(colorIndex, false, module, getModuleType(module), getModuleSubtype(module), 0);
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
                        if ((!Config.moduleUseMask || alphaBytes2 == null || alphaBytes2[module] != 0) && (!Config.skipFlaggedModules || alphaRow[module] == 0))
                        {
                            int width = getModuleType(module);
                            int height = getModuleSubtype(module);
                            int area = width * height;
                            if (width > 0 && height > 0)
                            {
                                int[] pixels;
                                if (Config.preloadedPixels && (flags & 8) != 0)
                                    pixels = pixelBuffers[color][module];
                                else if (Config.gridPixels && fastMode)
                                {
                                    pixels = loadGridPixels(module);
                                    // Grid pixels come padded to tile-aligned dimensions, so
                                    // width, height and area are recomputed to match the returned
                                    // buffer.
                                    width = alignToTile(getModuleType(module));
                                    height = alignToTileHeight(getModuleSubtype(module));
                                    area = width * height;
                                } else
                                {
                                    pixels = loadPixels(module);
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
                    byte[] pngBytes = getFrameBytes(0);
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
                                frameImages2[color][table] = ImageLoader.createImage(frameByteTables[table], 0, frameByteTables[table].length);
                            }
                        } else
                        {
                            frameImages2[color][0] = ImageLoader.createImage(frameBytes2, 0, pngBytes.length);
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
                        System.arraycopy(pngBytes, 0, pixelBuffers[color][0], 0, pngBytes.length);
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
                frameImages2[color][module] = ImageLoader.createRGBImage(orientPixels(pixels, height, width, 4), height, width, hasAlpha);
            else
                frameImages2[color][module] = ImageLoader.createRGBImage(pixels, width, height, hasAlpha);
        } else if (!Config.preloadedPixels || (flags & 8) == 0)
        {
            if (pixelBuffers[color][module] == null || pixelBuffers[color][module].length != count)
            {
                pixelBuffers[color][module] = new int[count];
            }
            if (Config.rotatedModules)
                System.arraycopy(orientPixels(pixels, height, width, 4), 0, pixelBuffers[color][module], 0, count);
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
        int count = getModuleKind(frame);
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
        int count = getFrameSize(group);
        for (int index = 0; index < count; index++)
        {
            refreshModuleFrom(color, getPixelIndex(group, index), remap);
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
                value = glyphWidths[module];
            } else
            {
                value = dstYByte[module];
            }

            if (Config.wideDstX)
            {
                if ((transform & 7) > 3)
                {
                    value = moduleTypeWords[module];
                }

            } else if ((transform & 7) > 3)
            {
                value = dstXByte[module];
            }

            if (value < 0)
            {
                // A negative value has 255 added; for example, -56 becomes 199.
                value += '\u00ff';
            }

            return value;
        } else
        {
            return 0;
        }
    }
}
