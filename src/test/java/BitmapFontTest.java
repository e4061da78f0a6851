/*
 * Builds a font resource in memory (a flag, the UTF charset, one advance byte per character and a
 * PNG glyph strip 7 px high), caches it as /99.bmf and loads it as font 99. A Graphics subclass
 * logs where each glyph lands. From that the tests check widths, wrapping inside a box with
 * scrolling, that one-line and wrapped drawing of the same text don't disturb each other, and
 * right alignment.
 */
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BitmapFontTest {

    /** Keeps the x,y of each glyph drawn. */
    private static final class Glyphs extends Graphics {
        /**
         * Positions as "x,y", in drawing order.
         */
        final List<String> at = new ArrayList<String>();

        public void drawRegion(Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
            at.add(x + "," + y);
        }
    }

    /** A fresh copy of font 99: charset "ab " with advances 3, 5 and 2, lines 7 px high. */
    private static BitmapFont font() throws Exception {
        EmulatorSupport.start();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBoolean(false);
        out.writeUTF("ab ");
        out.write(new byte[] {3, 5, 2});
        ImageIO.write(new BufferedImage(10, 7, BufferedImage.TYPE_INT_ARGB), "png", out);
        RecordStoreUtil.cacheResource("/99.bmf", bytes.toByteArray());
        return BitmapFont.load(null, 99).reload();
    }

    @Test
    public void readsCharsetAdvancesAndGlyphStrip() throws Exception {
        BitmapFont font = font();
        assertEquals(7, font.getLineHeight());
        // The uppercase B is measured with b's advance of 5 and the space with 2, giving 3 + 5 + 2
        // + 3 = 13.
        assertEquals(3 + 5 + 2 + 3, font.getTextWidth("aB a", false));
        // A character outside the charset adds nothing, so only b's 5 counts.
        assertEquals(5, font.getTextWidth("b?", false));
        // clearing twice without a load in between, then loading again
        BitmapFont.clearCache();
        // A second clear with nothing loaded must not fail, and the next load builds the font
        // again.
        BitmapFont.clearCache();
        assertEquals(7, BitmapFont.load(null, 99).getLineHeight());
    }

    @Test
    public void wrappedTextScrollsWithinItsLines() throws Exception {
        BitmapFont font = font();
        Glyphs g = new Glyphs();
        // one "a" a line in a 4 px box: five lines, three of them seen in 21 px
        String text = new String("a a a a a");
        font.drawTextLine(0, 0, text, g, 4, 21, Graphics.LEFT | Graphics.TOP);
        font.drawTextLine(0, 0, text, g, 4, 21, Graphics.LEFT | Graphics.TOP);
        // Scrolled by three lines in all, only the last two of the five lines show, at y 0 and 8,
        // one line step of 8 apart.
        font.moveForward(1);
        font.moveForward(2);
        g.at.clear();
        font.drawTextLine(0, 0, text, g, 4, 21, Graphics.LEFT | Graphics.TOP);
        assertEquals(Arrays.asList("0,0", "0,8"), g.at);
        // Moving back further than the offset stops at the first line, so three lines show again.
        font.moveBack(5);
        g.at.clear();
        font.drawTextLine(0, 0, text, g, 4, 21, Graphics.LEFT | Graphics.TOP);
        assertEquals(Arrays.asList("0,0", "0,8", "0,16"), g.at);
    }

    @Test
    public void theSameTextDrawsOnOneLineAndWrapped() throws Exception {
        BitmapFont font = font();
        Glyphs g = new Glyphs();
        String text = new String("a a a");
        font.drawText(0, 0, text, g, Graphics.LEFT | Graphics.TOP);
        g.at.clear();
        font.drawTextLine(0, 0, text, g, 4, 21, Graphics.LEFT | Graphics.TOP);
        // Wrapped, each a starts a row 8 px below the last, and the spaces at the breaks draw
        // nothing.
        assertEquals(Arrays.asList("0,0", "0,8", "0,16"), g.at);
        g.at.clear();
        font.drawText(0, 0, text, g, Graphics.LEFT | Graphics.TOP);
        // On one line the spaces are drawn too: a at 0, space at 3, a at 5, space at 8, a at 10.
        assertEquals(Arrays.asList("0,0", "3,0", "5,0", "8,0", "10,0"), g.at);
    }

    @Test
    public void rightAlignedLinesEndAtTheAnchor() throws Exception {
        Glyphs g = new Glyphs();
        font().drawText(20, 0, "ab\na", g, Graphics.RIGHT);
        // With the anchor at x 20, ab (8 px wide) starts at 12 and a (3 px) at 17; drawText steps
        // lines by the 7 px line height.
        assertEquals(Arrays.asList("12,0", "15,0", "17,7"), g.at);
    }
}
