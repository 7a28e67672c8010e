import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Tests of Sprite on the shipped /sprites pack (entries as GameState loads them), run inside the game. */
final class SpriteProbes {

    /** Entry i of /sprites, decoded with module images for every palette, as the game loads it. */
    static Sprite sprite(int entry) {
        GameCanvasBase.selectSourceSafe("/sprites");
        Sprite s = new Sprite();
        s.decode(GameCanvasBase.readEntryData(entry), 0);
        for (int p = 0; p < s.layerCount; p++) {
            s.loadFrameRange(p, 0, -1, -1);
        }
        return s;
    }

    static Image canvas(int w, int h) {
        Image img = Image.createImage(w, h);
        img.getGraphics().fillRect(0, 0, w, h); // black
        return img;
    }

    static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static int colour(Sprite s, int palette, int index) {
        return ((int[]) s.getFrameData(palette))[index] & 0xFFFFFF;
    }

    /** Body A: 7 modules, 6 frames, anims of 1, 1, 2, 2 frames (10, 10, 4, 4 ticks), 3 shirt palettes, idle frames x -7..7, y -23..0. */
    static void decodes() throws Throwable {
        EngineProbes.hold();
        try {
            Sprite body = sprite(2);
            assertEquals(7, body.slotCount);
            assertEquals(6, body.getDataLength());
            int[] frames = {1, 1, 2, 2};
            int[] ticks = {10, 10, 4, 4};
            assertEquals(frames.length, body.frameSizesByte.length);
            for (int a = 0; a < frames.length; a++) {
                assertEquals("anim " + a, frames[a], body.getFrameSize(a));
                assertEquals("anim " + a, ticks[a], body.getPaletteIndex(a, frames[a] - 1));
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
            byte[] data = new byte[64];
            System.arraycopy(new byte[] {2, 0, (byte) 253, 5, 6, 0, 7, 8}, 0, data, 6, 8);
            skip.decode(data, 0);
            assertTrue("skip mode", skip.getModuleSubtype(0) == 0 && skip.getModuleSubtype(1) == 8);
        } finally {
            Config.hasBounds = true;
            Config.altSkipMode = false;
            EngineProbes.free();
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
                assertEquals("anim frame " + f, colour(objects, 0, 4), pixel(img, 16, 18));
                assertEquals("anim frame " + f, f == 0 ? 0 : colour(objects, 0, 5), pixel(img, 15, 17));
                assertEquals("anim frame " + f, 0, pixel(img, 14, 17));
            }
            // decoded pixels drawn as they are, with reuse of the decode buffer: the gem's module drawn twice
            String[] modes = {"useRenderPath", "drawLayers", "decodeRgb", "intPalette", "autoPixels", "hasCacheGuard"};
            for (int i = 0; i < modes.length; i++) {
                EngineProbes.field(Config.class, modes[i]).setBoolean(null, i > 0);
            }
            try {
                Sprite raw = new Sprite();
                raw.decode(GameCanvasBase.readEntryData(8), 0);
                Image img = canvas(40, 40);
                Sprite.bitFlags = 268435455;
                raw.draw(img.getGraphics(), raw.getModuleImageIndex(0, 0), 4, 4, 0);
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
            Sprite.clipX = Sprite.clipY = 0;
            Sprite.clipWidth = Sprite.clipHeight = 2;
            int[] dest = {0xFF000000, 0xFF000000};
            Sprite.blitPixels(dest, 2, 1, 0, 0, 0, new int[] {0xFFFF00FF, 0xFF102030}, 2, 1, 3, 0, 0xFFFF00FF);
            EngineProbes.restore(Sprite.class, CLIP, clip);
            assertTrue("key colour", dest[0] == 0xFF000000 && dest[1] == 0xFF102030);
            dest = new int[4];
            Sprite.copyRect(new int[] {1, 2, 3, 4}, 2, 2, dest, 0, 2, 1, 1, 2, 2);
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
                int flip = k & 1;
                if (k < 2) {
                    gauge.drawFrame(img.getGraphics(), 0, 70, 30, flip);
                } else {
                    gauge.drawAnimFrame(img.getGraphics(), 0, 0, 70, 30, flip, 0, 0);
                }
                String what = (k < 2 ? "frame" : "anim") + " transform " + flip;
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
            int x0 = 70 - gauge.getFrameTop(0) - gauge.getFrameHeight(0);
            int y0 = 70 + gauge.getFrameLeft(0);
            assertTrue("cached, rotated", xs[0] == x0 && xs[1] == 69 - gauge.getFrameTop(0) && ys[0] == y0 && ys[1] == y0 + gauge.getFrameWidth(0) - 1);
            // under flipVertical a module's x is the screen height less y and the remapped module's height
            Sprite items = sprite(8);
            int k = 1;
            while (items.getModuleSubtype(k) == items.getModuleSubtype(0)) {
                k++;
            }
            items.moduleRemap = new short[][] {new short[items.slotCount]};
            items.moduleRemap[0][0] = (short) k;
            Config.flipVertical = Config.useIndexTable = true;
            EngineProbes.field(Sprite.class, "moduleCounter").setInt(null, 1);
            Sprite.boundsMinX = Integer.MAX_VALUE;
            items.draw(null, 0, 20, 30, 0);
            Config.flipVertical = Config.useIndexTable = false;
            EngineProbes.field(Sprite.class, "moduleCounter").setInt(null, 0);
            assertEquals(GameCanvasBase.getFrameY() - 30 - items.getModuleSubtype(k), Sprite.boundsMinX);
        } finally {
            EngineProbes.free();
        }
    }

    /** First and last column (or row) of the image that hold drawn pixels. */
    static int[] span(Image img, boolean rows) {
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
            assertTrue("centred: " + at[0] + ".." + at[1], Math.abs(at[0] + at[1] + 1 - 200) <= 1);
            assertEquals(4, width(font, "A B") - width(font, "AB"));
            int[] one = drawn(font, "A", 10, Graphics.TOP | Graphics.LEFT, true);
            int[] two = drawn(font, "A\nB", 10, Graphics.TOP | Graphics.LEFT, true);
            assertTrue("second line", two[0] == one[0] && two[1] == one[1] + 13);

            String text = GameCanvasBase.getString(5) + " " + GameCanvasBase.getString(11) + " " + GameCanvasBase.getString(12);
            String wrapped = font.wrapToString(text, 90);
            StringBuffer words = new StringBuffer();
            int lines = 0;
            for (int i = 0, end; i <= wrapped.length(); i = end + 1, lines++) {
                end = wrapped.indexOf('\n', i) < 0 ? wrapped.length() : wrapped.indexOf('\n', i);
                String line = wrapped.substring(i, end).trim();
                assertTrue("'" + line + "' is " + width(font, line), width(font, line) <= 90);
                words.append(' ').append(line);
            }
            assertTrue(wrapped, lines > 1);
            assertEquals(text, words.toString().trim());
        } finally {
            EngineProbes.free();
        }
    }
}
