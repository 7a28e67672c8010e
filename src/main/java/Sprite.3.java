import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    static final int[] ORIENT_TABLE_A;
    static final int[] ORIENT_TABLE_B;
    static final int[] ORIENT_TABLE_C;
    static final int[] ORIENT_TABLE_D;

    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;

    static int stateA;
    static int bitFlags;
    static int globalCounter;
    static int globalIndex;
    protected static final byte[] PNG_SIGNATURE = {-119, 80, 78, 71, 13, 10, 26, 10};
    protected static final byte[] PLTE_TYPE = {80, 76, 84, 69};
    protected static final byte[] TRNS_CHUNK = {116, 82, 78, 83};
    protected static final byte[] IDAT_TYPE = {73, 68, 65, 84};
    protected static final byte[] CHUNK_IHDR;
    protected static final byte[] CHUNK_TRNS;
    public static boolean fastMode;
    public static boolean alphaEnabled;
    public short[] indexOffsets;
    public short[] frameOffsets;
    public static int frameCount;
    int flags;
    byte[] bytesRun;
    short[] charIndexShorts;
    private int currentIndex;
    boolean hasTransparency;
    boolean hasAlphaPixels;
    public static int regionX;
    private boolean wideIndex;
    byte[] frameFlags;
    short[][] moduleRemap;
    byte[] frameBytes;
    byte[] extraBytes;
    byte[] pixelIndexLow;
    short[] pixelIndexHigh;
    byte[] endBytes;
    private int colorIndex;
    private int extraState = -1;
    public static int backColor;
    int[][][] pixelBuffers;
    private static int moduleCounter;
    public static int letterSpacing;
    byte[] fontTable;
    int mode;
    int formatFlags;

    public final void drawAnimFrame(Graphics g, int anim, int frame, int x, int y, int transform, int anchorX, int anchorY) {
        if (Config.useTransformTables) {
            int entry = this.frameOffsets[anim] + frame;
            int frameId;
            if (!Config.frameModuleShortIndex && (!Config.frameModuleShortIndexOptional || (this.flags & 2097152) == 0)) {
                frameId = this.pixelIndexLow[entry] & 255;
            } else {
                frameId = this.pixelIndexHigh[entry];
            }

            if (Config.frameModuleHighBits && !Config.frameModuleShortIndex && (!Config.frameModuleShortIndexOptional || (this.flags & 2097152) == 0)) {
                // Bits 6 and 7 of the end byte become bits 8 and 9 of the frame id, giving ids up
                // to 1023. Example: low byte 5 with end byte 0xC0 gives 0x300 | 5 = 773.
                frameId |= (this.endBytes[entry] & 192) << 2;
            }

            int offsetX = this.getModuleX(entry);
            int offsetY = this.getModuleY(entry);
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

            if (Config.scaledOffsets && GameCanvasBase.isBitSet(11)) {
                int scale = GameCanvasBase.getOptionValue(11, 1);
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
                frameId = this.pixelIndexLow[entry] & 255;
            } else {
                frameId = this.pixelIndexHigh[entry];
            }

            if (Config.frameModuleHighBits && !Config.frameModuleShortIndex && (!Config.frameModuleShortIndexOptional || (this.flags & 2097152) == 0)) {
                frameId |= (this.endBytes[entry] & 192) << 2;
            }

            if (!Config.ignoreFlipOffsets && Config.flipOffsets) {
                if ((transform & 1) != 0) {
                    anchorX += this.getModuleX(entry);
                } else {
                    anchorX -= this.getModuleX(entry);
                }

                if ((transform & 2) != 0) {
                    anchorY += this.getModuleY(entry);
                } else {
                    anchorY -= this.getModuleY(entry);
                }
            } else {
                anchorX -= this.getModuleX(entry);
                anchorY -= this.getModuleY(entry);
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
        int moduleCount = this.getModuleKind(frameId);
        // The cache is used only while moduleCounter is zero, and never for layered frames, whose
        // modules depend on the current layer mask.
        if (Config.cachedFrames && moduleCounter == 0 && this.isFrameCached(frameId, this.colorIndex) && (!Config.layeredFrames || (this.formatFlags & 2) == 0)) {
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

            if (Config.layeredFrames && (this.formatFlags & 2) != 0) {
                // A module of kind 5 starts a layer; the following modules are drawn only if that layer is enabled.
                int layerMask = 0;

                for (int i = 0; i < moduleCount; ++i) {
                    int moduleId = this.getFrameModuleId(frameId, i);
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
            width = this.getModuleType(moduleId);
            height = this.getModuleSubtype(moduleId);
        }

        int offsetX;
        int offsetY;
        if (Config.useTransformTables) {
            if (Config.packedData) {
                offsetX = this.fontTable[entry + 1];
                offsetY = this.fontTable[entry + 2];
            } else {
                offsetX = this.getModuleWidth(entry);
                offsetY = this.getModuleHeight(entry);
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
                        offsetY = -(this.getModuleWidth(entry) + height);
                    } else {
                        offsetY = this.getModuleWidth(entry);
                    }

                    if ((transform & 2) != 0) {
                        offsetX = this.getModuleHeight(entry) + width;
                    } else {
                        offsetX = -(this.getModuleHeight(entry) + width);
                    }
                } else {
                    offsetY = this.getModuleWidth(entry);
                    offsetX = -(this.getModuleHeight(entry) + width);
                }
            } else if (!Config.ignoreFlipOffsets && Config.flipOffsets) {
                if ((transform & 1) != 0) {
                    offsetX = -(this.getModuleWidth(entry) + width);
                } else {
                    offsetX = this.getModuleWidth(entry);
                }

                if ((transform & 2) != 0) {
                    offsetY = -(this.getModuleHeight(entry) + height);
                } else {
                    offsetY = this.getModuleHeight(entry);
                }
            } else {
                offsetX = this.getModuleWidth(entry);
                offsetY = this.getModuleHeight(entry);
            }
        }

        if (Config.scaledOffsets && GameCanvasBase.isBitSet(11)) {
            int scale = GameCanvasBase.getOptionValue(11, 1);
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
            this.drawModule(g, originalId, x, y, moduleFlags & 15);
        }

    }

    /**
     * Does nothing unless pixel effects are enabled. The shared buffer must hold width * height
     * pixels.
     */
    final void drawTintedImage(Graphics g, int paletteIndex, Image image, int mode, int x, int y, int width, int height, int tint) {
        if (Config.pixelEffects) {
            int[] pixels = this.getSharedBuffer((int[])null);
            GameCanvasBase.getImageRgb(image, pixels, 0, width, x, y, width, height);
            this.drawTintedPixels(g, paletteIndex, pixels, mode, x, y, width, height, tint);
        }

    }

    private void drawTintedPixels(Graphics g, int paletteIndex, int[] pixels, int mode, int x, int y, int width, int height, int tint) {
        if (Config.pixelEffects) {
            // Modes 2 and 3 are passed on as two separate flags.
            pixels = GameCanvasBase.applyPalette(g, this.pixelBuffers[0][paletteIndex], pixels, x, y, width, height, tint, mode == 2, mode == 3, false);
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
        if ((transform & 4) != 0) {
            int swap = left;
            left = top;
            top = swap;
        }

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
        // The pixel cache is tried before the image cache only when the low bit of formatFlags is
        // set.
        if (Config.preferRgbCache && (this.formatFlags & 1) != 0) {
            if ((pixels = this.getCachedFrameRgb(frameId, this.colorIndex)) != null) {
                // takeBits is called only when effects are enabled. If the effect declines, the
                // frame is drawn normally.
                if (!GameCanvasBase.effectsEnabled || GameCanvasBase.takeBits() == 0 || !this.drawWithEffect(g, pixels, (Image)null, x, y, width, height, transform)) {
                    GameCanvasBase.drawRgbExtended(g, pixels, 0, width, x, y, width, height, !this.wideIndex, true, transform, this.extraState);
                }

                drawn = true;
            } else if ((image = this.getCachedFrameImage(frameId, this.colorIndex)) != null) {
                // Values from ORIENT_TABLE_A go straight into drawRegion and Image.createImage, so
                // each must be a valid transform for those calls. A value of 0 draws without
                // transforming.
                int imageTransform = ORIENT_TABLE_A[transform & 7];
                if (GameCanvasBase.effectsEnabled && GameCanvasBase.takeBits() != 0 && this.drawWithEffect(g, (int[])null, image, x, y, width, height, imageTransform)) {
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
        } else if ((image = this.getCachedFrameImage(frameId, this.colorIndex)) != null) {
            int imageTransform = ORIENT_TABLE_A[transform & 7];
            if (!GameCanvasBase.effectsEnabled || GameCanvasBase.takeBits() == 0 || !this.drawWithEffect(g, (int[])null, image, x, y, width, height, imageTransform)) {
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
            if ((pixels = this.getCachedFrameRgb(frameId, this.colorIndex)) == null) {
                return drawn;
            }

            if (!GameCanvasBase.effectsEnabled || GameCanvasBase.takeBits() == 0 || !this.drawWithEffect(g, pixels, (Image)null, x, y, width, height, transform)) {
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
            result = GameCanvasBase.applyEffectRgb(g, pixels, x, y, width, height, transform, this.hasTransparency, this.hasAlphaPixels);
        } else {
            if (image == null || pixels != null) {
                return false;
            }

            result = GameCanvasBase.applyEffectImage(g, image, x, y, width, height, transform, this.hasTransparency, this.hasAlphaPixels);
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
                } else if (alphaMode == 0) {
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

}
