/**
 * Sprite tables decoded from a packed little-endian byte stream, plus static drawing routines that
 * work on ARGB int pixel buffers.
 */
public final class Sprite {
    protected static final byte[] PNG_SIGNATURE = {
            (byte) -119, 80, 78, 71, 13, 10, 26, 10
    };
    protected static final byte[] PLTE_TYPE = {
            80, 76, 84, 69
    };
    protected static final byte[] CHUNK_TRNS;
    static final byte[] IEND_CHUNK;
    static byte[] scratchBuffer;
    static int bufferOffset;
    static int pixelCount2;
    public static boolean fastMode;
    /**
     * Shared clip rectangle. Drawing covers columns clipX to clipX+clipWidth-1 and rows clipY to
     * clipY+clipHeight-1, intersected with the buffer.
     */
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public int slotCount;
    short[][][] imageTiles;
    byte[] anchorXBytes;
    byte[] anchorYBytes;
    short[] anchorX;
    short[] anchorY;
    short[] moduleTypeWords;
    short[] glyphWidths;
    byte[] dstXByte;
    byte[] dstYByte;
    byte[] indexBytes;
    short[] indexShorts;
    public short[] indexOffsets;
    byte[] compactBounds;
    byte[] quadBytes;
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
    byte[] frameBytes;
    byte[] pixelIndexLow;
    short[] pixelIndexHigh;
    byte[] mainBytes;
    short[] moduleXs;
    short[] moduleYs;
    byte[] moduleWidths;
    byte[] moduleHeights;
    byte[] endBytes;
    int flags;
    byte[] alphaRow;
    byte[] altColors;
    int[] colorInts;
    byte[] alphaBytes2;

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
            int dstIndex = w - (right - left) + (h - (bottom - top)) * dstStride - 1 + dstOffset;
            int srcIndex = x + w - (right - left) + (y + h - (bottom - top)) * srcWidth - 1;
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
    private int readRowData(int pos, byte[] data) {
        this.slotCount = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
        if (this.slotCount > 0) {
            // These allocation tests must choose the same arrays as the read tests further down.
            // Otherwise arraycopy or expandBytesToShorts gets a null target.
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
                this.moduleTypeWords = new short[this.slotCount];
                this.glyphWidths = new short[this.slotCount];
            } else {
                this.dstXByte = new byte[this.slotCount];
                this.dstYByte = new byte[this.slotCount];
            }

            // alphaRow is allocated whenever slot alpha is configured, but it is only filled when
            // sprite flag 4 allows it; otherwise it stays all zero.
            if (Config.useSlotAlpha) {
                this.alphaRow = new byte[this.slotCount];
                if (Config.useByteSlotColors) {
                    this.altColors = new byte[this.slotCount];
                } else {
                    this.colorInts = new int[this.slotCount];
                }
            }

            if (Config.useSlotAlpha && (!Config.useSpriteFlags || (this.flags & 4) != 0)) {
                System.arraycopy(data, pos, this.alphaRow, 0, this.slotCount);
                pos += this.slotCount;
            }

            if (Config.useShortAnchors && (!Config.useSpriteFlags || (this.flags & 32) != 0)) {
                pos = this.expandBytesToShorts(data, this.expandBytesToShorts(data, pos, this.anchorX, 0, this.slotCount, false), this.anchorY, 0, this.slotCount, false);
            } else if (Config.useByteAnchors && (!Config.useSpriteFlags || (this.flags & 2) != 0)) {
                System.arraycopy(data, pos, this.anchorXBytes, 0, this.slotCount);
                pos += this.slotCount;
                System.arraycopy(data, pos, this.anchorYBytes, 0, this.slotCount);
                pos += this.slotCount;
            }

            if (Config.useShortSlotValues) {
                if (Config.useSpriteFlags && (this.flags & 16) == 0) {
                    pos = this.expandBytesToShorts(data, this.expandBytesToShorts(data, pos, this.moduleTypeWords, 0, this.slotCount, true), this.glyphWidths, 0, this.slotCount, true);
                } else {
                    pos = this.expandBytesToShorts(data, this.expandBytesToShorts(data, pos, this.moduleTypeWords, 0, this.slotCount, false), this.glyphWidths, 0, this.slotCount, false);
                }
            } else {
                System.arraycopy(data, pos, this.dstXByte, 0, this.slotCount);
                pos += this.slotCount;
                System.arraycopy(data, pos, this.dstYByte, 0, this.slotCount);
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
     * Same count rule as readRowData. Each table is stored as a whole column, in the order read
     * here.
     */
    private int readTileData(int pos, byte[] data) {
        short count = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
        if (count > 0) {
            if (Config.usePackedTables) {
                // Four bytes per entry, filled by four passes, one per lane 0 to 3.
                this.fontTable = new byte[count << 2];
                pos = this.copyBytesInterleaved(data, pos, this.fontTable, count, 0, 4);
                pos = this.copyBytesInterleaved(data, pos, this.fontTable, count, 1, 4);
                pos = this.copyBytesInterleaved(data, pos, this.fontTable, count, 2, 4);
                pos = this.copyBytesInterleaved(data, pos, this.fontTable, count, 3, 4);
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
                        pos = this.expandBytesToShorts(data, pos, this.charIndexShorts, 0, count, true);
                    } else {
                        System.arraycopy(data, pos, this.bytesRun, 0, count);
                        pos += count;
                    }
                } else {
                    pos = this.expandBytesToShorts(data, pos, this.charIndexShorts, 0, count, false);
                }

                if (Config.useShortTileOffsets) {
                    if (Config.useSpriteFlags && (this.flags & 1024) == 0) {
                        pos = this.expandBytesToShorts(data, this.expandBytesToShorts(data, pos, this.hiShorts, 0, count, true), this.loShorts, 0, count, true);
                    } else {
                        pos = this.expandBytesToShorts(data, this.expandBytesToShorts(data, pos, this.hiShorts, 0, count, false), this.loShorts, 0, count, false);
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

    private int readIndexData(int pos, byte[] data) {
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
                pos = this.expandBytesToShorts(data, pos, this.extraShorts, 0, count << 2, false);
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
                    pos = this.expandBytesToShorts(data, pos, this.indexShorts, 0, count, true);
                } else {
                    System.arraycopy(data, pos, this.indexBytes, 0, count);
                    pos += count;
                }
            } else {
                pos = this.expandBytesToShorts(data, pos, this.indexShorts, 0, count, false);
            }

            int i;
            if (Config.computeIndexOffsets) {
                for (i = 0; i < count; ++i) {
                    this.indexOffsets[i] = offset;
                    // Offsets are prefix sums of getModuleKind: kinds 2, 1, 3 give offsets 0, 2,
                    // 3.
                    offset = (short) (offset + this.getModuleKind(i));
                }
            } else {
                pos = this.expandBytesToShorts(data, pos, this.indexOffsets, 0, count, false);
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
                        pos = this.copyBytesInterleaved(data, pos, this.compactBounds, count, 0, 4);
                        pos = this.copyBytesInterleaved(data, pos, this.compactBounds, count, 1, 4);
                        pos = this.copyBytesInterleaved(data, pos, this.compactBounds, count, 2, 4);
                        pos = this.copyBytesInterleaved(data, pos, this.compactBounds, count, 3, 4);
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
                    pos = this.copyBytesInterleaved(data, pos, this.quadBytes, count, 0, 4);
                    pos = this.copyBytesInterleaved(data, pos, this.quadBytes, count, 1, 4);
                    pos = this.copyBytesInterleaved(data, pos, this.quadBytes, count, 2, 4);
                    pos = this.copyBytesInterleaved(data, pos, this.quadBytes, count, 3, 4);
                }
            }
        }

        return pos;
    }

    /**
     * Same layout rules as readTileData. The packed form keeps five bytes per entry, one pass per
     * lane.
     */
    private int readSequenceData(int pos, byte[] data) {
        short count = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
        if (count > 0) {
            if (Config.usePackedTables) {
                this.frameBytes = new byte[count * 5];
                pos = this.copyBytesInterleaved(data, pos, this.frameBytes, count, 0, 5);
                pos = this.copyBytesInterleaved(data, pos, this.frameBytes, count, 1, 5);
                pos = this.copyBytesInterleaved(data, pos, this.frameBytes, count, 2, 5);
                pos = this.copyBytesInterleaved(data, pos, this.frameBytes, count, 3, 5);
                pos = this.copyBytesInterleaved(data, pos, this.frameBytes, count, 4, 5);
            } else {
                if (!Config.useShortSequenceIndices && (!Config.allowShortSequenceIndices || (this.flags & 2097152) == 0)) {
                    this.pixelIndexLow = new byte[count];
                } else {
                    this.pixelIndexHigh = new short[count];
                }

                this.mainBytes = new byte[count];
                if (Config.useShortSequenceOffsets) {
                    this.moduleXs = new short[count];
                    this.moduleYs = new short[count];
                } else {
                    this.moduleWidths = new byte[count];
                    this.moduleHeights = new byte[count];
                }

                this.endBytes = new byte[count];
                if (!Config.useShortSequenceIndices && !Config.allowShortSequenceIndices || (this.flags & 2097152) == 0) {
                    if (Config.useShortSequenceIndices) {
                        pos = this.expandBytesToShorts(data, pos, this.pixelIndexHigh, 0, count, true);
                    } else {
                        System.arraycopy(data, pos, this.pixelIndexLow, 0, count);
                        pos += count;
                    }
                } else {
                    pos = this.expandBytesToShorts(data, pos, this.pixelIndexHigh, 0, count, false);
                }

                // mainBytes follows the index column, and endBytes is read last even though it is
                // allocated earlier.
                System.arraycopy(data, pos, this.mainBytes, 0, count);
                pos += count;
                if (Config.useShortSequenceOffsets) {
                    if (Config.useSpriteFlags && (this.flags & 262144) == 0) {
                        pos = this.expandBytesToShorts(data, this.expandBytesToShorts(data, pos, this.moduleXs, 0, count, true), this.moduleYs, 0, count, true);
                    } else {
                        pos = this.expandBytesToShorts(data, this.expandBytesToShorts(data, pos, this.moduleXs, 0, count, false), this.moduleYs, 0, count, false);
                    }
                } else {
                    System.arraycopy(data, pos, this.moduleWidths, 0, count);
                    pos += count;
                    System.arraycopy(data, pos, this.moduleHeights, 0, count);
                    pos += count;
                }

                System.arraycopy(data, pos, this.endBytes, 0, count);
                pos += count;
            }
        }

        return pos;
    }
}
