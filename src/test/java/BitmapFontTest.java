import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class BitmapFontTest {

    @Test
    public void readsCharsetAdvancesAndGlyphStrip() throws Exception {
        EmulatorSupport.start();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBoolean(false);
        out.writeUTF("ab ");
        out.write(new byte[] {3, 5, 2});
        ImageIO.write(new BufferedImage(10, 7, BufferedImage.TYPE_INT_ARGB), "png", out);
        RecordStoreUtil.cacheResource("/99.bmf", bytes.toByteArray());

        BitmapFont font = BitmapFont.load(null, 99);
        assertEquals(7, font.getLineHeight());
        assertEquals(3 + 5 + 2 + 3, font.getTextWidth("aB a", false));
        assertEquals(5, font.getTextWidth("b?", false));
    }
}
