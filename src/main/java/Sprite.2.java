import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
	protected static final byte PNG_SIGNATURE[] = {
        -119, 80, 78, 71, 13, 10, 26, 10
    };

	protected static final byte PLTE_TYPE[] = {
        80, 76, 84, 69
    };

	protected static final byte TRNS_TYPE[] = {
        116, 82, 78, 83
    };

	protected static final byte IDAT_TYPE[] = {
        73, 68, 65, 84
    };

	protected static final byte IHDR_CHUNK[];
	protected static final byte TRNS_CHUNK[];
	static final byte IEND_CHUNK[];

    static byte scratchBuffer[];
    static int bufferOffset;
    static int pixelCount2;
    static int bitPos;
    public static int crcTable[];
    static int crcValue;

    public static boolean alphaEnabled;

    public static boolean inverted;

    public static int regionX;

    public static int regionY;

    public static int frameW;

    public static int frameH;

    public static int clipY;

    public static int[] cellX;

    public static int[] cellY;

    int currentFrame = -1;

	private int lastFrame = -1;
    private boolean dirty = false;
    private byte frameCache[];
    private static final boolean hasCompressedFlag;
    private int animIndex_Temp;
    // Nonzero while a frame is only measured for its bounds instead of drawn.
    private static int boundsMode;

    static int bufferA[];
    static int bufferB[];

	public int slotCount;
	
    short[] moduleTypeWords;
    short[] glyphWidths;
    byte[] dstXByte;
    byte[] dstYByte;
    byte[] indexBytes;
    short[] indexShorts;
    public short[] indexOffsets;
	
    byte[] compactBounds;
    short[] horizontalRunsShort;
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

    short moduleRemap[][];
	private int currentIndex;
	
    byte[] frameBytes2;
    short[] frameOffsetsShort;
    int[] frameIntsArray;
    byte[][] frameByteTables;
    int flags;
    short[][] frameWordTables;
    int[][] frameIntTables;
    byte cachedTokens[];
    public int layerCount;
    private int colorIndex;
    boolean alphaDirty;
    int pixelCount;

    public static int backColor;

    short[][][] imageTiles;
    Image[][][] frameImages;
    int[][][] pixelBuffers;
    Image[][] frameImages2;
    Image[] imageList;
    int[] moduleCacheIds;
    int[] moduleCacheWidths;
    int[] moduleCacheHeights;
    int[] moduleCacheOffsets;

    static int loadedSpriteCount;
    static int loadedDataSize;

    byte alphaRow[];
    byte alphaBytes2[];

    static int boundsMinX;
    static int boundsMinY;
    static int boundsMaxX;
    static int boundsMaxY;
    static int boundsScratch[];
    static boolean debugEnabled;
    static int cachedFlags;

 	private int readFrameTable2(int offset, byte[] data)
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
					runningOffset += getFrameSize(i);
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
            kind = Config.useAltFormat ? readRowData2(readSequenceData(readIndexData(readTileData(readRowData(offset, data), data), data), data), data) : readFrameTable2(readModuleTable(readCellTable(readSpriteChunk(readFrameTable(offset, data), data), data), data), data);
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
                kind = decodeFrameSimple(kind, data, x);
            }
            if(Config.enableTransformC && (!Config.flagGated || (flags & 8) != 0))
                applyLayerData(kind, data);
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
                loadedDataSize -= getFrameBytes(0).length;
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
                releaseUnusedRows(true);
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

    public final int getPaletteIndex(int index, int offset)
    {
        if(Config.useFrameTableBytes)
            return frameBytes[(frameOffsets[index] + offset) * 5 + 1] & 0xff;
        else
            return mainBytes[frameOffsets[index] + offset] & 0xff;
    }

    public final int getFrameSize(int index)
    {
        if(Config.wideFrameSizes || Config.wideSizesGate && (flags & 0x80000) != 0)
            return frameSizesWide[index];
        else
            return frameSizesByte[index] & 0xff;
    }

    private int getModuleKind(int i)
    {
        if(Config.usesLongIndexes || Config.longIndexGate && (flags & 0x800) != 0)
            return indexShorts[i];
        else
            return indexBytes[i] & 0xff;
    }

    private int getModuleFlag(int index)
    {
        if(Config.hasColorIndex)
            return alphaRow[index];
        else
            return 0;
    }

    private int getModuleType(int j)
    {
        if(Config.useShortChannels)
            return moduleTypeWords[j] & 0xffff;
        else
            return dstXByte[j] & 0xff;
    }

    public final int getModuleSubtype(int i)
    {
        if(Config.useShortChannels)
            return glyphWidths[i] & 0xffff;
        else
            return dstYByte[i] & 0xff;
    }

    private int getModuleX(int i)
    {
        if(Config.useBlockCoords)
            return moduleXs[i];
        else
            return moduleWidths[i];
    }

    private int getModuleY(int i)
    {
        if(Config.useBlockCoords)
            return moduleYs[i];
        else
            return moduleHeights[i];
    }

    private int getModuleWidth(int i)
    {
        if(Config.useShortFlags)
            return hiShorts[i];
        else
            return hiBytes[i];
    }

    private int getModuleHeight(int i)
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
            return getModuleWidth(indexOffsets[index] + moduleIndex);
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
            return getModuleHeight(indexOffsets[index] + moduleIndex);
        }
    }

    final int getPixelIndex(int index, int moduleIndex)
    {
        int index2;
        if(Config.useFrameTableBytes)
        {
            // Five bytes per entry. Byte 0 is the low index, and with useLongCells the top two
            // bits of byte 4 add bits 8 and 9.
            int j = (frameOffsets[index] + moduleIndex) * 5;
            index2 = frameBytes[j] & 0xff;
            if(Config.useLongCells)
                index2 |= (frameBytes[j + 4] & 0xc0) << 2;
        } else
        {
            int i3 = frameOffsets[index] + moduleIndex;
            if(Config.wideCellIndexes || Config.longCellGate && (flags & 0x200000) != 0)
                index2 = pixelIndexHigh[i3];
            else
                index2 = pixelIndexLow[i3] & 0xff;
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
        // paintFrame runs with a null Graphics while boundsMode is 1, and the mode is reset to 0
        // right after.
        boundsMode = 1;
        paintFrame(null, index, x, y, id);
        boundsMode = 0;
        if(Config.boundsUseFlag)
        {
            // With boundsUseFlag the box is turned a quarter. Its x comes from the painted y
            // range, and its y from getHeight2() minus the painted x range. When flag is false the
            // array is not written.
            if(flag)
            {
                a[0] = boundsMinY;
                a[1] = Render.getHeight2() - boundsMaxX;
                a[2] = boundsMaxY;
                a[3] = Render.getHeight2() - boundsMinX;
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

    private boolean hasFrameData(int index)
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

    private byte[] getFrameBytes(int index)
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

    private int getFrameDelay(int index)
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
            count = getModuleKind(index);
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
                // this count. A module counts when flag 0x10 is clear and its alphaRow entry is 5.
                // moduleIndex -1 matches any module.
                if((moduleFlags & 0x10) == 0 && alphaRow[imageIndex] == 5 && (moduleIndex == -1 || moduleIndex == mapIndex(imageIndex)))
                    matchCount++;
            }

            return matchCount;
        } else
        {
            return 0;
        }
    }

    public final int[] collectModules(int index, int pendingAnimation[], int pendingActions, int moduleIndex)
    {
        if(Config.hasColorIndex)
        {
            int matchCount;
            
            if((matchCount = countMatchingModules(index, moduleIndex)) > 0)
            {
                int o = 0;
                int temp_moduleCount[];
				int moduleCount;
				
				temp_moduleCount = pendingAnimation;
                // Two ints per match, or four when bit 0 of pendingActions is set.
                moduleCount = (matchCount << 1 + (pendingActions & 1)) + (pendingActions > 1 ? 1 : 0);
                
                // The caller's array is reused when it is big enough. Entries past those written
                // keep their old values.
                if(temp_moduleCount == null || temp_moduleCount.length < moduleCount)
                {
                    temp_moduleCount = new int[moduleCount];
                }
                int cnt = getModuleKind(index);
                // With pendingActions above 1, slot 0 holds the match count and the remaining
                // value selects two or four ints per match.
                if(pendingActions > 1)
                {
                    pendingActions -= 2;
                    temp_moduleCount[o++] = matchCount;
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
                    if((moduleFlags & 0x10) == 0 && alphaRow[imageIndex] == 5 && (moduleIndex == -1 || moduleIndex == mapIndex(imageIndex)))
                    {
                        temp_moduleCount[o] = getModuleOffsetX(index, ii);
                        temp_moduleCount[o + 1] = getModuleOffsetY(index, ii);
                        if(pendingActions == 0)
                        {
                            o += 2;
                        } else
                        {
                            temp_moduleCount[o + 2] = mapIndex(imageIndex);
                            temp_moduleCount[o + 3] = ii;
                            o += 4;
                        }
                    }
                }

                return temp_moduleCount;
            } else
            {
                return null;
            }
        }
        // Without hasColorIndex the caller's array is filled in place with x, y pairs until it is
        // full. The result is null when the array is null or nothing matched, and the number of
        // pairs is not returned.
        int o;
        if(pendingAnimation == null)
            return null;
        int result[] = pendingAnimation;
        o = 0;
        int itemCount = getModuleKind(index);
        int maxArrayLimit = pendingAnimation.length;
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
        paintFrame(g, x, y, index, rotationDegrees, animIndex, 0, 0);
    }
}
