public final class Sprite {

	protected static final byte[] PNG_SIGNATURE = { -119, 80, 78, 71, 13, 10, 26, 10 };

	protected static final byte[] CHUNK_PLTE = new byte[] { 80, 76, 84, 69 };

	protected static final byte[] CHUNK_IDAT = new byte[] { 73, 68, 65, 84 };

	protected static final byte[] CHUNK_IHDR = new byte[] { 73, 72, 68, 82 };

	static int sharedState;

	public static int primaryValue;

	public static int secondaryValue;

	static int[] intPixels;

	static short[] shortPixels;

	static byte[] bytePixels;

	short[][] shortPalettes;

	int[][] intPalettes;

	private int paletteIndex;

	short chunkType;

	int bitMask;

	int bitShift;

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
			if (shortPalettes == null)
				return false;
			if ((shortColors = shortPalettes[paletteIndex]) == null)
				return false;
		}
		if (Config.intPalette) {
			if (intPalettes == null)
				return false;
			if ((intColors = intPalettes[paletteIndex]) == null)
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
			// Unpack 6-bit indices, four from every three bytes.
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

			for (int pos = 0; --pixelCount >= 0;)
				if (Config.intPalette) {
					intPixels[pos] = (src[srcPos++] & 0xff) << 24 | ((intColors[intPixels[pos] & 0xff]) & 0xffffff);
					pos++;
				} else if (Config.shortPalette) {
					shortPixels[pos] = (short) ((src[srcPos++] & 0xf0) << 8 | ((shortColors[src[pos] & 0xff]) & 0xfff));
					pos++;
				} else
					bytePixels[pos++] = (byte) (src[srcPos++] & 0xff);
		} else if (Config.sevenBitFormat && chunkType == -24280) {
			// Unpack 7-bit indices, eight from every seven bytes.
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

			for (int pos = 0; --pixelCount >= 0;)
				if (Config.intPalette) {
					intPixels[pos] = (src[srcPos++] & 0xff) << 24 | ((intColors[intPixels[pos] & 0xff]) & 0xffffff);
					pos++;
				} else if (Config.shortPalette) {
					shortPixels[pos] = (short) ((src[srcPos++] & 0xf0) << 8 | ((shortColors[src[pos] & 0xff]) & 0xfff));
					pos++;
				} else
					bytePixels[pos++] = (byte) (src[srcPos++] & 0xff);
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
						}

				} else if (Config.intPalette) {
					intPixels[pos] = alpha << 24 | intPixels[pos] & 0xffffff;
					pos++;
				} else if (Config.shortPalette) {
					shortPixels[pos] = (short) ((alpha & 0xf0) << 8 | shortPixels[pos] & 0xfff);
					pos++;
				}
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
						}

				} else if (Config.intPalette) {
					intPixels[pos] = alpha << 24 | intPixels[pos] & 0xffffff;
					pos++;
				} else if (Config.shortPalette) {
					shortPixels[pos] = (short) ((alpha & 0xf0) << 8 | shortPixels[pos] & 0xfff);
					pos++;
				}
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
						}
					}
				} else if (Config.intPalette) {
					intPixels[pos] = alpha << 24 | intPixels[pos] & 0xffffff;
					pos++;
				} else if (Config.shortPalette) {
					shortPixels[pos] = (short) ((alpha & 0xf0) << 8 | shortPixels[pos] & 0xfff);
					pos++;
				}
			}
		}

		if (Config.padRows) {
			// The fill value is the index of the first palette entry whose top byte is zero.
			if (Config.intPalette) {
				fillInt = 0;
				for (int i = 0; i < intPalettes[0].length; i++)
					if (intPalettes[0][i] >> 24 == 0) {
						fillInt = i;
						break;
					}
			} else if (Config.shortPalette) {
				fillShort = 0;
				for (int i = 0; i < shortPalettes[0].length; i++)
					if (shortPalettes[0][i] >> 24 == 0) {
						fillShort = (short) i;
						break;
					}
			} else {
				fillByte = 0;
				for (int i = 0; i < intPalettes[0].length; i++)
					if (intPalettes[0][i] >> 24 == 0) {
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
}
