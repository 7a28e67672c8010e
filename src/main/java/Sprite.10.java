import javax.microedition.lcdui.Graphics;

public final class Sprite
{
  // ---------------------------------------------------------------------------
  // == PNG unpacking =========================================================
  // ---------------------------------------------------------------------------
  /** All valid PNG files start with these bytes. */
  protected static final byte[] PNG_SIGNATURE = new byte[] {
    -119, 80, 78, 71, 13, 10, 26, 10
  };

  /** Palette chunk specifier. */
  protected static final byte[] PNG_PALETTE = new byte[] {
    80, 76, 84, 69
  };

  protected static final byte[] PNG_ALPHA;

  static final byte[] endMarker;

  static byte[] data;

  static int size2;

  static int rows;

  static int width;

  public static int[] crcTable;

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
  private BitmapFont font;

  /** Lines above this y coordinate are skipped in compact layout. */
  private int clipTop;

  /** Drawing stops at lines below this y coordinate in compact layout. */
  private int animIndex;

  private boolean compactStyle = false;

  /** Colour index saved while a block of lines is drawn. */
  static int savedColorIndex;

  public static int counter;

  private int blockWidth;
  private int lineHeight;
  private int charSpacing;
  private int blockY;
  private int blockX;

  private boolean isUnderline = false;
  private boolean italic = false;

  /** Maps character codes to glyph indices. */
  private byte[] charMap = defaultCharTable;

  // ---------------------------------------------------------------------------
  // == String processing ======================================================
  // ---------------------------------------------------------------------------
  /** Character mapping tables. */
  private short[][] cellIndices;
  private short cellCount;
  private int[][] cellOffsets;
  private int cellStride;

  /** Scale factor in 1/256 units; negative when scaling is off. */
  private int cellCursor = -1;

  /** Work buffer for listing line breaks. */
  static short[] charIndexTable;
  static int lastOpcode;
  static int lastColor;
  static int anchorPos;

  /** Character pixel column widths. */
  short[] glyphWidths;
  byte[] dstYByte;

  byte[] fontTable;

  public int layerCount;

  /** Current color. */
  private int colorIndex;

  static char spaceChar;
  private static boolean altSkipEnabled;
  private static char altSkipChar;

    /**
     * Sets the character lookup map.
     *
     * @param map Character map.
     */
    public final void setCharTable(
        short[] map)
    {
        short index;

        if (Config.compactLayoutEnabled && this.compactStyle)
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

        if (Config.compactLayoutEnabled && this.compactStyle) {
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
   * Calculates size information based on the active font.
   */
  private void computeMetrics()
  {
      if (Config.compactLayoutEnabled && this.compactStyle)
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
      if (Config.compactLayoutEnabled && this.compactStyle) {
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
                ? (((int)(this.glyphWidths[0] & 0xff) * this.cellCursor) >> 8)
                        : (((int)(this.dstYByte[0] & 0xff) * this.cellCursor) >> 8));
            }
        }

        if (Config.indexedCharTable) {
            return this.blockWidth;
        } else if (Config.useAltWidth) {
            return (this.glyphWidths[0] & 0xff);
        } else {
            return (this.dstYByte[0] & 0xff);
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
      if (Config.compactLayoutEnabled && this.compactStyle)
    {
      // Use a fixed width.
            this.blockY = 6;

      // Store width for font lookups.
            this.font.spaceWidth = this.blockY;

        if (Config.useAltSpaceWidth)
        {
                this.blockY = this.font.altSpaceWidth;
                this.font.spaceWidth = this.font.altSpaceWidth;

          return;
        }
    }
    else if (Config.indexedCharTable)
    {
          this.blockY = getModuleOffsetX(getCharIndex(' '), 0);
    }
    else
    {
            this.blockY = getModuleType(0);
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
      if (Config.compactLayoutEnabled && this.compactStyle)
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
            this.charSpacing = getModuleWidth(0);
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

        if (Config.compactLayoutEnabled && Config.wrapEnabled && this.compactStyle) {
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
        boolean underline = this.isUnderline;
        int colorIndex = this.colorIndex;
        boolean hasBreak = false;
        short wordWidth = 0;
        // Styles in effect at the current position.
        boolean _italic = this.italic;
        boolean _underline = this.isUnderline;
        int _colorIndex = this.colorIndex;
        int lineFlags = 0;

        if (Config.extendedMetrics) {
            lineFlags = (_colorIndex & 0xfff) | (_italic ? 4096 : 0) | (_underline ? 8192 : 0);
        }

        for (int j = 0; j < length; j += 1) {
            char a;

            if ((a = source.charAt(j)) != ' '
                    && (!Config.compactLayoutEnabled || !this.compactStyle || a != spaceChar)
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

                                if (layer < this.layerCount) {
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
                        if (Config.compactLayoutEnabled && this.compactStyle) {
                            s = glyphWidth(source.charAt(j)) + getSpaceWidth();
                        } else {
                            if (e > getDataLength()) {
                                e = 0;
                            }
                            s = glyphWidth(e) + getSpaceWidth();
                        }
                    } else if (Config.fixedAdvance) {
                        s = glyphWidth(e) + getSpaceWidth();
                    } else if (Config.compactLayoutEnabled && this.compactStyle) {
                        s = glyphWidth(source.charAt(j)) + getSpaceWidth();
                    } else {
                        if (e >= getModuleKind(0)) {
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
                                     || Config.compactLayoutEnabled && this.compactStyle && e == spaceChar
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
                                 || Config.compactLayoutEnabled && this.compactStyle && source.charAt(k) == spaceChar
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
                                || Config.compactLayoutEnabled && this.compactStyle && source.charAt(buffer) == spaceChar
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

        savedColorIndex = this.colorIndex;
        boolean italic = this.italic;
        boolean underline = this.isUnderline;

        if (offset >= 0) {
            if (Config.extendedMetrics) {
                anchorPos = ((start(firstLine) > 0) ? lines[(firstLine - 1) * 3 + 1] : 0);
            } else {
                anchorPos = ((start(firstLine) > 0) ? lines[(firstLine - 1) * 2 + 1] : 0);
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
            if (Config.compactLayoutEnabled && this.compactStyle) {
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
                        if (Config.compactLayoutEnabled && this.compactStyle) {
                            c -= getMaxWidth();
                        } else {
                            c -= getFrameHeight(1);
                        }
                    }
                } else if ((anchor & 0x000000002) != 0) {
                    if (Config.indexedCharTable) {
                        c -= getMaxWidth() >> 1;
                    } else {
                        if (Config.compactLayoutEnabled && this.compactStyle) {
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
                this.isUnderline = (style & 8192) != 0;
                setPalette(style & 0xfff);
            }
            drawTextLine(g, data, b, c, 0, false);
        }
        lastOpcode = -1;
        lastColor = -1;
        anchorPos = -1;
        this.colorIndex = savedColorIndex;

        if (Config.extendedMetrics) {
            this.italic = italic;
            this.isUnderline = underline;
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
        layoutText(source, null);
  }
}
