import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Tests of Sprite on the shipped /sprites pack (entries as GameState loads them), run inside the game. */
final class SpriteProbes {

    /** Entry i of /sprites, decoded with module images for every palette, as the game loads it. */
    static Sprite sprite(int entry) {
        // Every probe reads from the /sprites pack, so the source is selected again before each
        // entry is read.
        GameCanvasBase.selectSourceSafe("/sprites");
        Sprite s = new Sprite();
        s.decode(GameCanvasBase.readEntryData(entry), 0);
        // Each layer is a palette. Module images are loaded for every one, so that colour(s, p, …)
        // and drawing in palette p work.
        for (int p = 0; p < s.layerCount; p++) {
            s.loadFrameRange(p, 0, -1, -1);
        }
        return s;
    }

    /**
     * A canvas starts all black, so any pixel the sprite did not draw reads 0 through pixel().
     */
    static Image canvas(int w, int h) {
        Image img = Image.createImage(w, h);
        // A new Graphics draws in black by default, which is why this fill needs no setColor.
        img.getGraphics().fillRect(0, 0, w, h); // black
        return img;
    }

    static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off, so pixels compare directly with 0xRRGGBB palette colours.
        return rgb[0] & 0xFFFFFF;
    }

    static int colour(Sprite s, int palette, int index) {
        return ((int[]) s.getFrameData(palette))[index] & 0xFFFFFF;
    }

    /** Body A: 7 modules, 6 frames, anims of 1, 1, 2, 2 frames (10, 10, 4, 4 ticks), 3 shirt palettes, idle frames x -7..7, y -23..0; then blends and switched formats. */
    static void decodes() throws Throwable {
        // Every hold() is paired with free() in a finally block, even when an assertion fails.
        EngineProbes.hold();
        try {
            Sprite body = sprite(2);
            assertEquals(7, body.slotCount);
            assertEquals(6, body.getDataLength());
            int[] frames = {1, 1, 2, 2};
            int[] ticks = {10, 10, 4, 4};
            assertEquals(frames.length, body.frameSizesByte.length);
            for (int a = 0; a < frames.length; a++) {
                assertEquals("anim " + a, frames[a], body.getAnimFrameCount(a));
                assertEquals("anim " + a, ticks[a], body.getAnimFrameTime(a, frames[a] - 1));
            }
            int[] shirts = {0x2050E0, 0xE03030, 0x30A030};
            assertEquals(shirts.length, body.layerCount);
            for (int p = 0; p < shirts.length; p++) {
                assertEquals(shirts[p], colour(body, p, 3));
            }
            for (int f = 0; f < 2; f++) {
                assertTrue("frame " + f, body.getFrameLeft(f) == -7 && body.getFrameTop(f) == -23);
                assertTrue("frame " + f, body.getFrameWidth(f) == 14 && body.getFrameHeight(f) == 23);
            }
            // without stored bounds a frame is measured by drawing it, to the same box
            Config.hasBounds = false;
            assertTrue("measured", body.getFrameLeft(0) == -7 && body.getFrameTop(0) == -23 && body.getFrameWidth(0) == 14 && body.getFrameHeight(0) == 23);
            Config.hasBounds = true;
            // skip mode: module 0 (marker 253) keeps no size, module 1 (marker 0) keeps its 7x8
            Config.altSkipMode = true;
            Sprite skip = new Sprite();
            // The record is copied to offset 6. The rest of the 64 bytes stay zero.
            byte[] data = new byte[64];
            System.arraycopy(new byte[] {2, 0, (byte) 253, 5, 6, 0, 7, 8}, 0, data, 6, 8);
            skip.decode(data, 0);
            assertTrue("skip mode", skip.getModuleHeight(0) == 0 && skip.getModuleHeight(1) == 8);
            // a second blend at the same level fills its own new palette: the shirt 204/256 towards black
            assertEquals(0x06102D, colour(body, body.setupBlend(0, 0xFF000000, 204, false, true), 3));
            assertEquals(0x06102D, colour(body, body.setupBlend(0, 0xFF000000, 204, false, true), 3));
            decodesWithSwitches();
        } finally {
            Config.hasBounds = true;
            Config.altSkipMode = false;
            EngineProbes.free();
        }
    }

    /**
     * The switch fields are saved and restored as a group, so every Config switch this probe
     * changes must be listed here.
     */
    static final String[] SWITCHES = {"cacheImages", "decodeOnLoad", "paletteFrames", "rawPixelsOnly", "precomputedCrc",
        "shortPalette", "base64Format", "sevenBitFormat", "rleTaggedFormat", "rleTaggedFormat2", "rleMixedFormat"};

    static void set(String[] names, boolean on) throws Throwable {
        for (int i = 0; i < names.length; i++) {
            // The fields are static, so the receiver is null.
            EngineProbes.field(Config.class, names[i]).setBoolean(null, on);
        }
    }

    static byte[] bytes(int[] data) {
        byte[] b = new byte[data.length];
        for (int i = 0; i < b.length; i++) {
            // Only the low 8 bits are kept, so 254 becomes the byte -2 and 0xC4 becomes -60.
            b[i] = (byte) data[i];
        }
        return b;
    }

    static boolean unpack(Sprite s, int type, int[] data, int width) throws Throwable {
        // unpackPixels takes its pixel format from chunkType, so it must be set before the call.
        s.chunkType = (short) type;
        Class[] types = {byte[].class, int.class, int.class, int.class};
        return ((Boolean) EngineProbes.call(Sprite.class, s, "unpackPixels", types, new Object[] {bytes(data), 0, width, 1})).booleanValue();
    }

    /** Loading and pixel formats that the shipped packs do not use, under their Config switches. */
    static void decodesWithSwitches() throws Throwable {
        Object[] saved = EngineProbes.save(Config.class, SWITCHES);
        try {
            // image caching, palette 0 of 2 selected: palette 1 (888, then 332) skipped by its size, the chunk type read
            set(new String[] {"cacheImages"}, true);
            // In the 888 block the first triple 0x30, 0x20, 0x10 gives 0x102030, so the low byte
            // comes first. In the 332 block 0xE0 gives 0xE00000. The trailing 0x02, 0x56 is read
            // as 0x5602.
            int[][] blocks = {{0x08, 0x88, 2, 1, 0x30, 0x20, 0x10, 0, 0, 0, 0x02, 0x56}, {0x03, 0x32, 2, 1, 0xE0, 0, 0x02, 0x56}};
            for (int k = 0; k < blocks.length; k++) {
                Sprite some = new Sprite();
                Class[] types = {int.class, byte[].class, int.class, int.class};
                EngineProbes.call(Sprite.class, some, "decodeFrame", types, new Object[] {0, bytes(blocks[k]), 1, 1});
                assertTrue("palette block " + k, some.chunkType == 0x5602 && colour(some, 0, 0) == (k == 0 ? 0x102030 : 0xE00000));
            }
            set(new String[] {"cacheImages"}, false);
            // a module PNG of an opaque palette with table CRCs equals the one with computed CRCs
            Sprite items = sprite(8);
            items.alphaDirty = false;
            items.loadFrameRange(0, 0, 0, -1);
            // pngBuffer is static and is overwritten by the next load, so the first PNG is copied
            // out before loading again.
            byte[] png = new byte[Sprite.pngLength];
            System.arraycopy(Sprite.pngBuffer, 0, png, 0, png.length);
            int[] crc = new int[4]; // IHDR, PLTE, IDAT, then the Adler sum that ends the IDAT data
            // Offset 8 skips the PNG signature. The chunks must come in the order IHDR, PLTE,
            // IDAT.
            java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(png, 8, png.length));
            for (int c = 0; c < 3; c++) {
                // Skipping `length` bytes covers the 4-byte type and all but the last 4 data
                // bytes. The next int is therefore the last 4 data bytes, and the one after it is
                // the chunk CRC.
                in.skipBytes(in.readInt());
                // This value is overwritten for each chunk and ends up holding the tail of IDAT.
                crc[3] = in.readInt();
                crc[c] = in.readInt();
            }
            items.ihdrCrc = new int[] {crc[0]};
            items.plteCrc = new int[] {crc[1]};
            // The palette is opaque, so no tRNS CRC was read above.
            items.trnsCrc = new int[] {0};
            items.idatCrc = new int[] {crc[2]};
            items.idatAdler = new int[] {crc[3]};
            set(new String[] {"precomputedCrc"}, true);
            items.loadFrameRange(0, 0, 0, -1);
            byte[] again = new byte[Sprite.pngLength];
            System.arraycopy(Sprite.pngBuffer, 0, again, 0, again.length);
            assertArrayEquals(png, again);
            // raw palette frames: the PNG bytes widened to ints
            set(new String[] {"paletteFrames", "rawPixelsOnly"}, true);
            set(new String[] {"decodeOnLoad"}, false);
            Sprite raw = new Sprite();
            raw.slotCount = raw.layerCount = raw.layerSize = 1;
            raw.frameCache = new byte[12];
            raw.frameBytes2 = new byte[64];
            // A negative byte checks that widening keeps the sign, so the result is -119 and not
            // 137.
            raw.frameBytes2[0] = -119;
            raw.loadFrameRange(0, 0, -1, -1);
            assertEquals(-119, raw.pixelBuffers[0][0][0]);
            // indices 1..5 in 6 bits (1..3 in 7 bits), then alpha bytes 0x10, 0x20..: 4444 pixels 0x1111, 0x2222.. in
            // short palette mode, the indices in byte mode
            set(new String[] {"base64Format", "sevenBitFormat", "rleTaggedFormat", "rleTaggedFormat2", "rleMixedFormat"}, true);
            Sprite s = new Sprite();
            short[] pal = new short[64];
            // Index i maps to 0x0iii. Combined with alpha byte i*0x10, index 2 becomes 0x2222,
            // which is (i)*0x1111.
            for (int i = 0; i < pal.length; i++) {
                pal[i] = (short) (i * 0x111);
            }
            s.frameWordTables = new short[][] {pal};
            int[][] packed = {{0x04, 0x20, 0xC4, 0x14, 0x10, 0x20, 0x30, 0x40, 0x50}, {0x02, 0x08, 0x18, 0x10, 0x20, 0x30}};
            int[] type = {-24476, -24280};
            // Runs k 0 and 1 use short palette mode and k 2 and 3 use byte mode. k % 2 picks the
            // format and its data: 5 pixels or 3.
            for (int k = 0; k < 4; k++) {
                set(new String[] {"shortPalette"}, k < 2);
                int n = k % 2 == 0 ? 5 : 3;
                assertTrue(unpack(s, type[k % 2], packed[k % 2], n));
                for (int i = 0; i < n; i++) {
                    assertEquals("format " + type[k % 2] + " pixel " + i, k < 2 ? (i + 1) * 0x1111 : i + 1, k < 2 ? Sprite.shortPixels[i] : Sprite.bytePixels[i]);
                }
            }
            // byte mode keeps the indices of tagged and mixed runs (3 of index 1) and skips their alpha (a run of 2, one more)
            s.bitMask = 15;
            s.bitShift = 4;
            int[][] runs = {{0x21, 254, 2, 0x80, 0xFF}, {0x83, 1, 254, 2, 0x80, 0xFF}, {3, 1, 254, 2, 0x80, 0xFF}};
            int[] tagged = {-22976, -24281, -23978};
            for (int k = 0; k < 3; k++) {
                assertTrue("format " + tagged[k], unpack(s, tagged[k], runs[k], 3));
                // Only pixels 0 and 2 are checked. These are the first and last of the three
                // pixels of index 1.
                assertTrue("format " + tagged[k], Sprite.bytePixels[0] == 1 && Sprite.bytePixels[2] == 1);
            }
        } finally {
            // Restores every switch in SWITCHES, including the ones this probe set to false.
            EngineProbes.restore(Config.class, SWITCHES, saved);
        }
    }

    /** A frame (in each palette) and an animation frame draw their modules at anchor-relative places, nothing around. */
    static void drawsFrames() throws Throwable {
        EngineProbes.hold();
        try {
            Sprite items = sprite(8);
            for (int p = 0; p < 2; p++) {
                // frame 0, the gem: an 8x8 block of colour 2 at (-4, -8), drawn at (20, 30): x 16..23, y 22..29
                Image img = canvas(40, 40);
                items.setPalette(p);
                items.drawFrame(img.getGraphics(), 0, 20, 30, 0);
                int c = colour(items, p, 2);
                // The four gem corners are inside. Then come one pixel left (15), right (24),
                // above (21) and below (30). Each is computed from anchor (20, 30) plus an offset
                // of (-4, -8) and size 8x8.
                int[][] at = {{16, 22, c}, {23, 29, c}, {16, 29, c}, {23, 22, c}, {15, 25, 0}, {24, 25, 0}, {20, 21, 0}, {20, 30, 0}};
                for (int i = 0; i < at.length; i++) {
                    assertEquals("gem, palette " + p + " at " + at[i][0] + "," + at[i][1], at[i][2], pixel(img, at[i][0], at[i][1]));
                }
            }
            // objects anim 2: frame 0 a crystal (8x12, colour 4, at (-4, -12)), frame 1 also a glow under it
            // (10x14, colour 5, at (-5, -13))
            Sprite objects = sprite(9);
            for (int f = 0; f < 2; f++) {
                Image img = canvas(40, 40);
                objects.drawAnimFrame(img.getGraphics(), 2, f, 20, 30, 0, 0, 0);
                // (16, 18) is the crystal's top-left corner, from (20-4, 30-12). (15, 17) is the
                // glow's, from (20-5, 30-13), so it is coloured only in frame 1. (14, 17) lies
                // left of both.
                assertEquals("anim frame " + f, colour(objects, 0, 4), pixel(img, 16, 18));
                assertEquals("anim frame " + f, f == 0 ? 0 : colour(objects, 0, 5), pixel(img, 15, 17));
                assertEquals("anim frame " + f, 0, pixel(img, 14, 17));
            }
            // decoded pixels drawn as they are, with reuse of the decode buffer: the gem's module drawn twice
            String[] modes = {"useRenderPath", "drawLayers", "decodeRgb", "intPalette", "autoPixels", "hasCacheGuard"};
            for (int i = 0; i < modes.length; i++) {
                // useRenderPath goes off and the other modes go on. The finally block always
                // leaves useRenderPath on and the rest off.
                EngineProbes.field(Config.class, modes[i]).setBoolean(null, i > 0);
            }
            try {
                Sprite raw = new Sprite();
                raw.decode(GameCanvasBase.readEntryData(8), 0);
                Image img = canvas(40, 40);
                // 268435455 is 0x0FFFFFFF, with all 28 low bits set.
                Sprite.bitFlags = 268435455;
                raw.draw(img.getGraphics(), raw.getModuleImageIndex(0, 0), 4, 4, 0);
                // The second draw of the same module must not be spoiled by the buffer left from
                // the first.
                raw.draw(img.getGraphics(), raw.getModuleImageIndex(0, 0), 20, 4, 0);
                assertEquals("first", colour(raw, 0, 2), pixel(img, 5, 5));
                assertEquals("again", colour(raw, 0, 2), pixel(img, 21, 5));
            } finally {
                for (int i = 0; i < modes.length; i++) {
                    EngineProbes.field(Config.class, modes[i]).setBoolean(null, i == 0);
                }
            }
            // blit mode 3 skips the key colour into an opaque target too; a copy clipped at the
            // source's right and bottom edges starts at the rectangle's corner
            Object[] clip = EngineProbes.save(Sprite.class, CLIP);
            // A 2x2 clip at the origin covers the whole 2x1 target.
            Sprite.clipX = Sprite.clipY = 0;
            Sprite.clipWidth = Sprite.clipHeight = 2;
            int[] dest = {0xFF000000, 0xFF000000};
            Sprite.blitPixels(dest, 2, 1, 0, 0, 0, new int[] {0xFFFF00FF, 0xFF102030}, 2, 1, 3, 0, 0xFFFF00FF);
            // The clip is restored before the assertion, so a failure cannot leave it changed.
            EngineProbes.restore(Sprite.class, CLIP, clip);
            assertTrue("key colour", dest[0] == 0xFF000000 && dest[1] == 0xFF102030);
            dest = new int[4];
            Sprite.copyRect(new int[] {1, 2, 3, 4}, 2, 2, dest, 0, 2, 1, 1, 2, 2);
            // Of the 2x2 source {1,2,3,4}, only the value 4 at (1,1) is copied, and it lands at
            // index 0.
            assertTrue("clipped copy", dest[0] == 4 && dest[1] + dest[2] + dest[3] == 0);
        } finally {
            EngineProbes.free();
        }
    }

    static final String[] CLIP = {"clipX", "clipY", "clipWidth", "clipHeight"};

    /** Transform 1 mirrors a frame about its anchor: the gauge (x 0..63) with its mark at x 30..33 goes to -64..-1, -34..-31. */
    static void flips() throws Throwable {
        EngineProbes.hold();
        try {
            Sprite gauge = sprite(7);
            int mark = colour(gauge, 0, 3);
            int back = colour(gauge, 0, 1);
            for (int k = 0; k < 4; k++) {
                Image img = canvas(140, 40);
                // k 0 and 1 test drawFrame and k 2 and 3 test drawAnimFrame, each without and with
                // transform 1.
                int flip = k & 1;
                if (k < 2) {
                    gauge.drawFrame(img.getGraphics(), 0, 70, 30, flip);
                } else {
                    gauge.drawAnimFrame(img.getGraphics(), 0, 0, 70, 30, flip, 0, 0);
                }
                String what = (k < 2 ? "frame" : "anim") + " transform " + flip;
                // With the anchor at 70, the mark spans 100..103 unflipped and 36..39 flipped. The
                // gauge's first column is 70 unflipped and 69 flipped.
                assertEquals(what, flip == 0 ? mark : 0, pixel(img, 101, 15));
                assertEquals(what, flip == 0 ? 0 : mark, pixel(img, 37, 15));
                assertEquals(what, flip == 0 ? back : 0, pixel(img, 70, 7));
                assertEquals(what, flip == 0 ? 0 : back, pixel(img, 69, 7));
            }
            // a cached frame turned a quarter (transform 4) spans x -top-height..-top-1, y left..left+width-1
            Config.cachedFrames = true;
            Image cached = Image.createImage(gauge.getFrameWidth(0), gauge.getFrameHeight(0));
            gauge.imageLayerCache = new Image[][] {{cached}};
            Image img = canvas(140, 140);
            gauge.drawFrame(img.getGraphics(), 0, 70, 70, 4);
            Config.cachedFrames = false;
            int[] xs = span(img, false);
            int[] ys = span(img, true);
            // Turned a quarter, the frame's rows become columns. Its x range starts at anchor -
            // top - height and its y range starts at anchor + left.
            int x0 = 70 - gauge.getFrameTop(0) - gauge.getFrameHeight(0);
            int y0 = 70 + gauge.getFrameLeft(0);
            assertTrue("cached, rotated", xs[0] == x0 && xs[1] == 69 - gauge.getFrameTop(0) && ys[0] == y0 && ys[1] == y0 + gauge.getFrameWidth(0) - 1);
            // under flipVertical a module's x is the screen height less y and the remapped module's height
            Sprite items = sprite(8);
            int k = 1;
            // A module whose height differs from module 0's is found, so the expected value shows
            // that the remapped height was used.
            while (items.getModuleHeight(k) == items.getModuleHeight(0)) {
                k++;
            }
            items.moduleRemap = new short[][] {new short[items.slotCount]};
            items.moduleRemap[0][0] = (short) k;
            Config.flipVertical = Config.useIndexTable = true;
            EngineProbes.field(Sprite.class, "moduleCounter").setInt(null, 1);
            // Starting at Integer.MAX_VALUE lets the draw's smaller x replace it.
            Sprite.boundsMinX = Integer.MAX_VALUE;
            items.draw(null, 0, 20, 30, 0);
            Config.flipVertical = Config.useIndexTable = false;
            EngineProbes.field(Sprite.class, "moduleCounter").setInt(null, 0);
            assertEquals(GameCanvasBase.getFrameY() - 30 - items.getModuleHeight(k), Sprite.boundsMinX);
        } finally {
            EngineProbes.free();
        }
    }

    /** First and last column (or row) of the image that hold drawn pixels. */
    static int[] span(Image img, boolean rows) {
        // The result stays {-1, -1} when nothing was drawn. s[0] is set at the first hit and s[1]
        // at every hit.
        int[] s = {-1, -1};
        int n = rows ? img.getHeight() : img.getWidth();
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < (rows ? img.getWidth() : img.getHeight()); j++) {
                if (pixel(img, rows ? j : i, rows ? i : j) != 0) {
                    s[0] = s[0] < 0 ? i : s[0];
                    s[1] = i;
                }
            }
        }
        return s;
    }

    static int[] drawn(Sprite font, String s, int x, int anchor, boolean rows) {
        Image img = canvas(200, 60);
        if (s.indexOf('\n') < 0) {
            font.drawText(img.getGraphics(), s, x, 10, anchor);
        } else {
            font.drawMultilineText(img.getGraphics(), s, x, 10, anchor);
        }
        return span(img, rows);
    }

    static int width(Sprite font, String s) {
        font.layoutText(s);
        // layoutText leaves the measured width in Sprite.originX.
        return Sprite.originX;
    }

    /**
     * The game's font: a string drawn left or centred spans its measured width; a space is the space glyph's
     * 4 px, a new line 13 px (frame 0 height / 2); wrapped lines fit the width, blanks at the break aside.
     */
    static void font() throws Throwable {
        EngineProbes.hold();
        try {
            Sprite font = (Sprite) EngineProbes.field(GameState.class, "font").get(null);
            int w = width(font, "Welcome!");
            int[] at = drawn(font, "Welcome!", 10, Graphics.TOP | Graphics.LEFT, false);
            assertTrue("left: " + at[0] + ".." + at[1] + ", width " + w, w > 0 && at[0] == 10 && at[1] == 10 + w - 1);
            at = drawn(font, "Welcome!", 100, Graphics.TOP | Graphics.HCENTER, false);
            // Centred at 100 on a 200-px canvas, first + last + 1 should be 200. The margin of 1
            // allows for odd widths.
            assertTrue("centred: " + at[0] + ".." + at[1], Math.abs(at[0] + at[1] + 1 - 200) <= 1);
            assertEquals(4, width(font, "A B") - width(font, "AB"));
            int[] one = drawn(font, "A", 10, Graphics.TOP | Graphics.LEFT, true);
            int[] two = drawn(font, "A\nB", 10, Graphics.TOP | Graphics.LEFT, true);
            // two[1] is the bottom row of the second line, 13 px below the one-line case.
            assertTrue("second line", two[0] == one[0] && two[1] == one[1] + 13);

            String text = GameCanvasBase.getString(5) + " " + GameCanvasBase.getString(11) + " " + GameCanvasBase.getString(12);
            String wrapped = font.wrapToString(text, 90);
            StringBuffer words = new StringBuffer();
            int lines = 0;
            // Going up to i == length counts the last line, which has no trailing newline.
            for (int i = 0, end; i <= wrapped.length(); i = end + 1, lines++) {
                end = wrapped.indexOf('\n', i) < 0 ? wrapped.length() : wrapped.indexOf('\n', i);
                String line = wrapped.substring(i, end).trim();
                assertTrue("'" + line + "' is " + width(font, line), width(font, line) <= 90);
                words.append(' ').append(line);
            }
            assertTrue(wrapped, lines > 1);
            // Joining the trimmed lines with single spaces must give back the text exactly. This
            // holds only if the breaks fall on single spaces.
            assertEquals(text, words.toString().trim());
        } finally {
            EngineProbes.free();
        }
    }
}
