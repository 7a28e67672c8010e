import javax.microedition.lcdui.Graphics;

public final class Sprite {
    protected static final byte[] PNG_SIGNATURE = {-119, 80, 78, 71, 13, 10, 26, 10};
    protected static final byte[] PLTE_TYPE = {80, 76, 84, 69};
    protected static final byte[] CHUNK_TRNS;
    static final byte[] CHUNK_TAG;
    static byte[] inflateBuffer;
    static int bufferOffset;
    static int bufferLength;
    public static int[] pixelBuffer;
    public static boolean fastMode;
    public static int drawX;
    public static int drawY;
    public static int backColor;
    public static int[] scratchPixels;
    private BitmapFont glyphs;
    private boolean compactMode = false;
    static int savedColor;
    public static int originX;
    public static int originY;
    public static int offsetX;
    public static int lastWidth;
    private boolean columnMode = false;
    private int charStep;
    private int fixedAdvance = 0;
    private int baseAdvance;
    private boolean underline = false;
    private boolean italic = false;
    static byte[] defaultCharMap;
    private byte[] charMap = defaultCharMap;
    private int[][] cellOffsets;
    private int cellStride;
    private int cellCursor = -1;
    private int[] boundsBuffer = new int[4];
    static short[] charIndexTable;
    static int lastOpcode;
    static int lastColor;
    static int anchorPos;
    int[] palettes;
    public int slotCount;
    byte[] fontTable;
    byte[] bytesRun;
    short[] charIndexShorts;
    int flags;
    public int layerCount;
    private int colorIndex;
    int[] frameOffsets;
    static char spaceChar;
    private static boolean altSkipEnabled;
    private static char altSkipChar;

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
                    if (charAt == ' ' || Config.compactEnabled && this.compactMode && charAt == spaceChar || Config.trimSpaces && charAt == spaceChar) {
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
                    if (Config.clampGlyphs && i8 >= getModuleKind(0)) {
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
            i4 = i2 - getModuleHeight(0);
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
                                    paint(graphics, charIndex, i5 + ((getTabWidth() - glyphWidth(charIndex)) >> 1), i6, 0);
                                }
                            } else if (Config.useBoundsTable) {
                                int underlineGlyph = this.charMap[95] & 255;
                                int underlineX = i5 + ((getTabWidth() - glyphWidth(underlineGlyph)) >> 1);
                                if (Config.compactEnabled && this.compactMode) {
                                    this.glyphs.drawChar(graphics, '_', underlineX, i6);
                                } else {
                                    paintBounded(graphics, underlineGlyph, underlineX, i6, 0, 0, 0);
                                }
                            } else {
                                int underlineGlyph = this.charMap[95] & 255;
                                if (Config.compactEnabled && this.compactMode) {
                                    int underlineX = i5 + ((getTabWidth() - glyphWidth(95)) >> 1);
                                    this.glyphs.drawChar(graphics, '_', underlineX, i6);
                                } else {
                                    draw(graphics, 0, underlineGlyph, i5 + ((getTabWidth() - glyphWidth(underlineGlyph)) >> 1), i6, 0, 0, 0);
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
                    } else if (i11 >= getModuleKind(0)) {
                        i11 = 0;
                    }
                }
                if (Config.useCharIndex) {
                    if (Config.compactEnabled && this.compactMode) {
                        this.glyphs.drawChar(graphics, z3 ? str.charAt(i9) : cArr[i9], i5, i6);
                    } else {
                        paint(graphics, i11, i5, i6, 0);
                    }
                    if (this.underline) {
                        if (Config.compactEnabled && this.compactMode) {
                            int underlineX = i5 + ((glyphWidth(z3 ? str.charAt(i9) : cArr[i9]) - glyphWidth(95)) >> 1);
                            this.glyphs.drawChar(graphics, '_', underlineX, i6);
                        } else {
                            int charIndex2 = getCharIndex(95);
                            paint(graphics, charIndex2, i5 + ((glyphWidth(i11) - glyphWidth(charIndex2)) >> 1), i6, 0);
                        }
                    }
                    if (this.italic) {
                        i5++;
                        if (Config.compactEnabled && this.compactMode) {
                            this.glyphs.drawChar(graphics, z3 ? str.charAt(i9) : cArr[i9], i5, i6);
                        } else {
                            paint(graphics, i11, i5, i6, 0);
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
                            int underlineX = i5 + ((getTabWidth() - glyphWidth(95)) >> 1);
                            this.glyphs.drawChar(graphics, '_', underlineX, i6);
                        } else {
                            int underlineGlyph = this.charMap[95] & 255;
                            paintBounded(graphics, underlineGlyph, i5 + ((getTabWidth() - glyphWidth(underlineGlyph)) >> 1), i6, 0, 0, 0);
                        }
                    }
                    if (Config.compactEnabled && this.compactMode) {
                        this.glyphs.drawChar(graphics, z3 ? str.charAt(i9) : cArr[i9], i5, i6);
                        i5 += glyphWidth(z3 ? str.charAt(i9) : cArr[i9]) + getSpaceWidth();
                    } else {
                        paintBounded(graphics, i11, i5, i6, 0, 0, 0);
                        i5 += glyphWidth(i11) + getSpaceWidth();
                    }
                } else {
                    if (this.underline) {
                        int underlineGlyph = this.charMap[95] & 255;
                        if (Config.compactEnabled && this.compactMode) {
                            int underlineX = i5 + ((glyphWidth(i11) - glyphWidth(z3 ? str.charAt(i9) : cArr[i9])) >> 1);
                            this.glyphs.drawChar(graphics, '_', underlineX, i6);
                        } else {
                            draw(graphics, 0, underlineGlyph, i5 + ((glyphWidth(i11) - glyphWidth(underlineGlyph)) >> 1), i6, 0, 0, 0);
                        }
                    }
                    if (Config.compactEnabled && this.compactMode) {
                        this.glyphs.drawChar(graphics, z3 ? str.charAt(i9) : cArr[i9], i5, i6);
                    } else {
                        draw(graphics, 0, i11, i5, i6, 0, 0, 0);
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
            return ((getModuleType(this.fontTable[(this.charMap[c] & 255) << 2] & 255) & 255) + this.fontTable[((this.charMap[c] & 255) << 2) + 1]) + this.fontTable[1];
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
                    measureBoundsFlagged(this.boundsBuffer, i, 0, 0, 0, false);
                } else {
                    measureBounds(this.boundsBuffer, i, 0, 0, 0);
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
                    return getModuleType(tokenToIndex) - this.fontTable[(i << 2) + 1];
                }
                return ((getModuleType(tokenToIndex) - this.fontTable[(i << 2) + 1]) * this.cellCursor) >> 8;
            } else if (!Config.scaleEnabled || this.cellCursor < 0) {
                return getModuleType(tokenToIndex) - getModuleWidth(i);
            } else {
                return ((getModuleType(tokenToIndex) - getModuleWidth(i)) * this.cellCursor) >> 8;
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
        return maskShortRow(i, sArr, (short[]) getFrameData(i2));
    }
}
