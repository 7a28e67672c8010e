import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	protected static final byte[] PNG_SIGNATURE = { -119, 80, 78, 71, 13, 10,
			26, 10 };
	protected static final byte[] PLTE_TYPE = { 80, 76, 84, 69 };
	static byte[] scratchBuffer;
	static int bufferOffset;
	static int pixelCount2;
	static int crcValue;
	public static boolean fastMode;
	int currentFrame = -1;
	static int[] scratchInts;
	private int cachedLayer = -1;
	private int cachedToken = -1;
	private byte[] cachedTokens;
	public static int allocatedFrames;
	private static int moduleCounter;
	public int slotCount;
	byte[] anchorXBytes;
	byte[] anchorYBytes;
	short[] anchorX;
	short[] anchorY;
	short[] pointsAll;
	short[][] moduleRemap;
	private int currentIndex;
	int flags;
	public int layerCount;
	private int colorIndex;
	boolean alphaDirty;
	boolean colorDirty;
	int pixelCount;
	public static int[] palette;
	Image[][][] frameImages;
	int[][][] pixelBuffers;
	Image[][] frameImages2;
	Image[] imageList;
	static final int[] ORIENT_TABLE_A;
	byte[] alphaRow;
	byte[] alphaBytes;
	byte[] altColors;
	int[] colorInts;
	byte[] alphaBytes2;
	static int boundsMinX;
	static int boundsMinY;
	static int boundsMaxX;
	static int boundsMaxY;
	static boolean debugEnabled;
	static boolean hidden;
	static int bitFlags;
	private int extraState = -1;

	// Bits 1 and 2 of transform mirror the module, bit 4 swaps its axes.
	public final void draw(Graphics graphics, int index, int x, int y,
			int transform) {
		// Draws module index at (x, y) under the given transform. The untouched arguments are kept
		// because several branches go back to unrotated coordinates.
		int origX = x;
		int origY = y;
		int origTransform = transform;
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
			x = Renderer.getHeight2() - y - getModuleExtent(index, transform);
			y = savedX;
		}
		if (Config.skipHidden && hidden)
			return;
		// The remap has to happen before any per-module table is read below.
		if (Config.useIndexTable && currentIndex >= 0)
			index = moduleRemap[currentIndex][index];
		// In this mode nothing is drawn; each module only collects a bit for every transform it is
		// used with, so transform 6 sets bit 64.
		if (Config.alphaBitmap && moduleCounter == 3) {
			alphaBytes2[index] |= 1 << (transform & 7);
			return;
		}
		int drawW = getModuleType(index);
		int drawH = getModuleSubtype(index);
		if (Config.flipVertical) {
			drawW = getModuleSubtype(index);
			drawH = getModuleType(index);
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
		// A non-zero alphaRow marks a shape module: 1 is a filled rect, 2 a rect, 3 and 4 arcs, 6
		// and 7 triangles, 8 a line and 9 a pattern. Any other kind returns without drawing.
		if (Config.drawShapes && alphaRow[index] != 0 && graphics != null) {
			if (Config.useAltColor)
				graphics.setColor(altColors[index]);
			else if (Config.useGrayscale && Renderer.isBitSet(7))
				graphics.setColor(Renderer.grayscalePixel(colorInts[index]));
			else if (Config.useColorOverride && Renderer.isBitSet(12))
				graphics.setColor(Renderer.readSetting(12, 0));
			else
				graphics.setColor(colorInts[index]);
			// The scale is a percentage that truncates, so a scale of 150 turns 20 into 30 and a
			// scale of 33 turns 10 into 3.
			if (Config.useScale && Renderer.isBitSet(11)) {
				int scale = Renderer.readSetting(11, 1);
				drawW = drawW * scale / 100;
				drawH = drawH * scale / 100;
			}
			switch (alphaRow[index]) {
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
				if (Config.useAlphaOverride && Renderer.isBitSet(10)) {
					int alphaLevel = Renderer.readSetting(10, 1);
					// The setting replaces the alpha byte, so 0x80112233 with level 0x40 becomes
					// 0x40112233.
					Renderer.fillRectAlpha(graphics, x, y, drawW, drawH,
							colorInts[index] & 0xffffff | alphaLevel << 24);
					return;
				} else {
					Renderer.fillRect(x, y, drawW, drawH);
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
					Renderer.drawRect(graphics, x, y, drawW, drawH);
					return;
				}
				// Partially transparent colours go through the colour buffer.
				if ((colorInts[index] & 0xff000000) != 0xff000000
						&& (colorInts[index] & 0xff000000) != 0)
					if (Config.useGrayscale && Renderer.isBitSet(7)) {
						Renderer.fillColorBuffer(Renderer
								.grayscalePixel(colorInts[index]));
						Renderer.fillRect(graphics, x, y, drawW, drawH);
						return;
					} else {
						Renderer.fillColorBuffer(colorInts[index]);
						Renderer.fillRect(graphics, x, y, drawW, drawH);
						return;
					}
				if (Config.useAlphaOverride && Renderer.isBitSet(10)) {
					int alphaLevel = Renderer.readSetting(10, 1);
					Renderer.fillColorBuffer(colorInts[index] & 0xffffff
							| alphaLevel << 24);
					Renderer.fillRect(graphics, x, y, drawW, drawH);
					return;
				} else {
					Renderer.drawRect(graphics, x, y, drawW, drawH);
					return;
				}

			case 3:
			case 4:
				int tmp;
				// A missing points entry (-1) draws nothing. The angles are in degrees, as
				// Graphics.drawArc takes them; kind 3 draws an outline and kind 4 fills.
				if ((tmp = findPointsOffset(index)) != -1) {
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
					if (alphaRow[index] == 3)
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
				if ((tmp = findPointsOffset(index)) != -1) {
					int dx1 = pointsAll[tmp + 0];
					int dy1 = pointsAll[tmp + 1];
					int dx2 = pointsAll[tmp + 2];
					int dy2 = pointsAll[tmp + 3];
					int startX = x;
					int startY = y;
					if ((transform & 1) != 0) {
						dx1 = -dx1;
						dx2 = -dx2;
						x += Renderer.absInt(dx1) <= Renderer.absInt(dx2) ? Renderer
								.absInt(dx2) : Renderer.absInt(dx1);
					}
					if ((transform & 2) != 0) {
						dy1 = -dy1;
						dy2 = -dy2;
						y += Renderer.absInt(dy1) <= Renderer.absInt(dy2) ? Renderer
								.absInt(dy2) : Renderer.absInt(dy1);
					}
					// A quarter turn maps each offset (dx, dy) to (-dy, dx) and moves the origin
					// so that the shape stays in its box.
					if ((transform & 4) != 0) {
						int half = Renderer.absInt(dy1) <= Renderer.absInt(dy2) ? Renderer
								.absInt(dy2) : Renderer.absInt(dy1);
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
					if (alphaRow[index] == 6) {
						graphics.drawLine(x, y, x + dx1, y + dy1);
						graphics.drawLine(x + dx1, y + dy1, x + dx2, y + dy2);
						graphics.drawLine(x, y, x + dx2, y + dy2);
					} else if (Config.flipVertical) {
						int cx2 = origX;
						int cy2 = origY;
						Renderer.fillTriangle(cx2, cy2, cx2 + dx1, cy2 + dy1,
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
				Renderer.drawLine(graphics, x1, y1, x2, y2);
				return;

			case 9:
				if ((tmp = findPointsOffset(index)) != -1) {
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
					Renderer.drawPattern(x + px, y + py, w, h, colorA, colorB,
							mode);
				}
				return;
			}
			return;
		}
		// Bounds collection draws nothing and only widens the static bounds, which are shared by
		// all Sprite instances and never reset here. Kind 5 shapes are centred on (x, y).
		if (Config.collectBounds && moduleCounter == 1) {
			if (Config.drawShapes && alphaRow[index] == 5) {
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
		if (Config.skipShapes && Config.drawShapes && alphaRow[index] != 0)
			return;
		// A stale token rebuilds just this module with debug output suppressed. The token is
		// stored only after updateLayer returns, so if it throws, the rebuild is tried again on
		// the next draw, but debugEnabled then stays false.
		if (Config.cacheRows && colorIndex == cachedLayer
				&& cachedTokens != null
				&& cachedTokens[index] != (byte) cachedToken) {
			boolean wasDebug = debugEnabled;
			debugEnabled = false;
			updateLayer(colorIndex, index, index, -1);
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
						if (recordItem(frameImages[colorIndex][0][0], x, y,
								drawW, drawH, 0, anchorXBytes[index] & 0xff,
								anchorYBytes[index] & 0xff))
							graphics.drawImage(frameImages[colorIndex][0][0],
									x - (anchorXBytes[index] & 0xff), y
											- (anchorYBytes[index] & 0xff), 0);
					} else if (Config.useShortAnchors
							&& recordItem(frameImages[colorIndex][0][0], x, y,
									drawW, drawH, 0, anchorX[index],
									anchorY[index]))
						graphics.drawImage(frameImages[colorIndex][0][0], x
								- anchorX[index], y - anchorY[index], 0);
				} else if (!Config.skipClipSet) {
					if (Config.useByteAnchors) {
						if (recordItem(frameImages2[colorIndex][0], x, y,
								drawW, drawH, 0, anchorXBytes[index] & 0xff,
								anchorYBytes[index] & 0xff))
							graphics.drawImage(frameImages2[colorIndex][0],
									x - (anchorXBytes[index] & 0xff), y
											- (anchorYBytes[index] & 0xff), 0);
					} else if (Config.useShortAnchors
							&& recordItem(frameImages2[colorIndex][0], x, y,
									drawW, drawH, 0, anchorX[index],
									anchorY[index]))
						graphics.drawImage(frameImages2[colorIndex][0], x
								- anchorX[index], y - anchorY[index], 0);
				} else if (Config.useByteAnchors) {
					if (recordItem(frameImages2[colorIndex][0], x, y, drawW,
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
						&& recordItem(frameImages2[colorIndex][0], x, y,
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
				if (recordItem(image, x, y, drawW, drawH, 0, 0, 0))
					graphics.drawImage(image, x, y, 0);
				return;
			}
			if (Config.useSharedFrame && Config.useFlags
					&& (flags & 0x2000000) != 0) {
				Image image;
				if ((image = frameImages2[colorIndex][index]) == null)
					image = createFrameImage(colorIndex, false, index,
							drawW, drawH, 0);
				if (recordItem(image, x, y, drawW, drawH, 0, 0, 0))
					graphics.drawImage(image, x, y, 0);
				return;
			}
			// ORIENT_TABLE_A maps transform & 7 to the drawRegion orientation, and 0 means a plain
			// drawImage.
			if (Config.useTiledImages) {
				if (recordItem(frameImages2[colorIndex][index], x, y,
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
			} else if (recordItem(frameImages2[colorIndex][index], x, y,
					drawW, drawH, 0, 0, 0))
				graphics.drawImage(frameImages2[colorIndex][index], x, y, 0);
			return;
		}
		if (drawW <= 0 || drawH <= 0)
			return;
		// Culling uses the scaled size when scaling is on.
		if (!Config.skipClipCheck && Renderer.isClipVisible(graphics)) {
			int clipLeft = Renderer.clipX(graphics);
			int clipTop = Renderer.clipY(graphics);
			int clipW = Renderer.clipWidth(graphics);
			int clipH = Renderer.clipHeight(graphics);
			if (Config.useScale && Renderer.isBitSet(11)) {
				int scale = Renderer.readSetting(11, 1);
				int sw = drawW * scale / 100;
				int sh = drawH * scale / 100;
				if (x + sw < clipLeft || y + sh < clipTop
						|| x >= clipLeft + clipW || y >= clipTop + clipH)
					return;
			} else if (x + drawW < clipLeft || y + drawH < clipTop
					|| x >= clipLeft + clipW || y >= clipTop + clipH)
				return;
		}
		if (Config.mapCoords && fastMode) {
			x = mapX(x);
			y = mapY(y);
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
					updateLayer(colorIndex, 0, 0, 0);
				if (recordItem(pixelBuffers[colorIndex][0], x, y, drawW, drawH,
						0, 0, 0))
					Renderer.blitPixels(graphics, pixelBuffers[colorIndex][0], 0, drawW, x, y,
							drawW, drawH, alphaDirty, colorDirty, 0);
			} else {
				if (frameImages2 == null || frameImages2[colorIndex] == null)
					updateLayer(colorIndex, 0, 0, 0);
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
					if (recordItem(image, x, y, drawW, drawH, 0, ax, ay))
						graphics.drawImage(image, x - ax, y - ay, 0);
					graphics.setClip(clipX, clipY, clipWidth, clipHeight);
				} else if (recordItem(image, x, y, drawW, drawH,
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
				if (recordItem(image, x, y, drawW, drawH,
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
			// Reuse the shared buffer when it still holds this module's pixels.
			if (Config.autoPixels
					&& modPixels == null
					&& image == null
					&& isFastPath()
					&& index == (bitFlags & 0xffff)
					&& colorIndex == (bitFlags & 0xfff0000) >> 16)
				modPixels = getSharedBuffer((int[]) null);
			boolean dirtyAlpha = alphaDirty;
			if (!Config.directImage
					&& (!Config.formatCheck || (pixelCount & 1) == 0)) {
				if (image == null) {
					int[] resolved = modPixels;
					if (modPixels == null)
						resolved = getModulePixels(index);
					if (resolved == null)
						return;
					// Records which pixels the shared buffer now holds, with colorIndex in bits 16
					// to 27 and index in the low 16; layer 3, module 5 gives 0x30005.
					if (isFastPath())
						bitFlags = colorIndex << 16 | index;
					if (Config.useAltPath || Renderer.pixelFilterOn
							&& Renderer.takeBits() != 0) {
						if (Renderer.pixelFilterOn && Renderer.takeBits() != 0) {
							if ((resolved = Renderer.transformPixels(graphics,
									resolved, x, y, baseW, baseH, transform,
									dirtyAlpha, colorDirty)) == null)
								return;
							// The filter output is already transformed, so the transform is reset
							// to 0 and the sizes come from the filter.
							dirtyAlpha = Renderer.filterAlpha;
							drawW = Renderer.filterW;
							drawH = Renderer.filterH;
							transform = 0;
							baseW = drawW;
							baseH = drawH;
							if (Config.drawDirectImage) {
								graphics.drawImage(Renderer.toImage(resolved,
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
								layerImage = Renderer.toImage(resolved, drawH, drawW, alphaDirty);
							else
								layerImage = Renderer.toImage(resolved, drawW, drawH, alphaDirty);
							storeImage(index, layerImage);
							if (recordItem(layerImage, x, y, drawW, drawH,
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
						Renderer.blitPixels(graphics, resolved, 0, baseW, x, y, baseW,
								baseH, dirtyAlpha, dirtyAlpha, transform);
						return;
					}
					if (Config.skipShapes && palette != null) {
						Renderer.blitPixels(graphics, resolved, 0, baseW, x, y, baseW,
								baseH, dirtyAlpha, dirtyAlpha, transform);
						return;
					}
					if ((transform & 4) != 0)
						image = Renderer.toImage(resolved, drawH, drawW, alphaDirty);
					else
						image = Renderer.toImage(resolved, drawW, drawH, alphaDirty);
				}
				if (Renderer.pixelFilterOn && Renderer.takeBits() != 0) {
					int[] resolved;
					if ((resolved = Renderer.transformPixels(graphics, image, x, y, baseW, baseH,
							transform, dirtyAlpha, colorDirty)) == null)
						return;
					boolean filteredAlpha = Renderer.filterAlpha;
					int filteredW = Renderer.filterW;
					int filteredH = Renderer.filterH;
					int tmpW = filteredW;
					int tmpH = filteredH;
					if (Config.drawDirectImage)
						graphics.drawImage(Renderer.toImage(resolved, filteredW,
								filteredH, filteredAlpha), x, y, 0);
					else if (Config.flipVertical)
						Renderer.blitPixels(graphics, resolved, 0, tmpW, x, y, tmpW,
								tmpH, filteredAlpha, true, 0, -1, false);
					else
						Renderer.blitPixels(graphics, resolved, 0, tmpW, x, y, tmpW,
								tmpH, filteredAlpha);
				} else {
					int width = image.getWidth();
					int height = image.getHeight();
					if (Config.skipShapes && palette != null) {
						int[] resolved = getSharedBuffer((int[]) null);
						Renderer.copyImagePixels(image, resolved, 0, width, 0, 0,
								width, height);
						Renderer.blitPixels(graphics, resolved, 0, width, x, y, width, height,
								dirtyAlpha, dirtyAlpha, transform);
						return;
					}
					storeImage(index, image);
					if (recordItem(image, x, y, width, height,
							ORIENT_TABLE_A[transform & 7], 0, 0)) {
						// The check parses as x < 0, or y < 0 with a mirror bit set. In those
						// cases the pixels are copied and blitted instead of drawn as an image.
						if (Config.fixNegativeOffset
								&& (x < 0 || y < 0 && (transform & 3) != 0)) {
							int width1 = image.getWidth();
							int height1 = image.getHeight();
							int[] resolved = getSharedBuffer((int[]) null);
							Renderer.copyImagePixels(image, resolved, 0, width1, 0,
									0, width1, height1);
							Renderer.blitPixels(graphics, resolved, 0, baseW, x, y, baseW,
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
					modPixels = getModulePixels(index);
					if (isFastPath())
						bitFlags = colorIndex << 16 | index;
					if (Config.cacheLayerPixels
							&& currentFrame >= 0)
						cacheFrame(index, drawW * drawH, modPixels);
				}
				if (Renderer.pixelFilterOn && Renderer.takeBits() != 0) {
					if ((modPixels = Renderer.transformPixels(graphics, modPixels, x, y, baseW,
							baseH, transform, dirtyAlpha, colorDirty)) == null)
						return;
					dirtyAlpha = Renderer.filterAlpha;
					drawW = Renderer.filterW;
					drawH = Renderer.filterH;
					transform = 0;
					baseW = drawW;
					baseH = drawH;
					if (Config.drawDirectImage) {
						graphics.drawImage(Renderer.toImage(modPixels, drawW, drawH, dirtyAlpha), x, y, 0);
						return;
					}
				}
				if (recordItem(modPixels, x, y, drawW, drawH, transform, 0, 0)) {
					boolean useClip = true;
					// Under flipVertical the clip is used only when pixelCount is even.
					if (Config.flipVertical)
						useClip = (pixelCount & 1) == 0;
					Renderer.blitPixels(graphics, modPixels, 0, baseW, x, y, baseW, baseH,
							dirtyAlpha, dirtyAlpha, transform, extraState, useClip);
				}
			}
		}
	}
}
