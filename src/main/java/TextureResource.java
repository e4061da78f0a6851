/*
 * Loads a micro3d Texture by trying the names in TEXTURE_EXTENSIONS in order. A .bmp resource goes
 * straight to Texture, while the .pix path combines .pal, .pix and .inf resources through
 * BmpEncoder. Byte 8 of the .inf data lands in flags[0], which isBlended reads, so a texture found
 * as .bmp keeps the default flag of 1.
 */
import com.mascotcapsule.micro3d.v3.Texture;

public class TextureResource
  implements MenuModel
{
  public Texture texture;
  /**
   * A one-element array, so the static loader can write the flag back into this instance.
   */
  private int[] flags = { 1 };

  private static final String[] TEXTURE_EXTENSIONS = { ".bmp", ".pix" };

  /**
   * Returns null when neither format loads. flagsRef is written only on the .pix path.
   */
  private static Texture loadTexture(String resourceName, int[] flagsRef)
  {
    for (int i = 0; i < TEXTURE_EXTENSIONS.length; i++) {
      Texture loaded;
      if (TEXTURE_EXTENSIONS[i].endsWith(".pix"))
      {
        loaded = loadPaletteTexture(resourceName, null, flagsRef);

        if (loaded != null)
          return loaded;
      }
      else
      {
        loaded = loadTextureFile(resourceName, TEXTURE_EXTENSIONS[i]);

        if (loaded != null)
          return loaded;
      }
    }

    return null;
  }

  public String[] getExtensions()
  {
    return TEXTURE_EXTENSIONS;
  }

  /**
   * Every call shown passes a null paletteName, so the palette comes from the same base name. A
   * missing resource, or an .inf shorter than 9 bytes, throws and the method returns null.
   */
  private static Texture loadPaletteTexture(String resourceName, String paletteName, int[] flagsRef)
  {
    try
    {
      if (paletteName == null) {
        paletteName = resourceName;
      }

      byte[] paletteData = RecordStoreUtil.getResource(new StringBuffer().append(paletteName).append(".pal").toString());
      byte[] pixelData = RecordStoreUtil.getResource(new StringBuffer().append(resourceName).append(".pix").toString());
      byte[] infoData = RecordStoreUtil.getResource(new StringBuffer().append(resourceName).append(".inf").toString());

      // Width and height are little-endian 32-bit values in bytes 0 to 7 of the .inf data. Byte 8
      // is the flag that isBlended reads.
      int width = (infoData[0] & 0xFF) << 0 | (infoData[1] & 0xFF) << 8 | (infoData[2] & 0xFF) << 16 | (infoData[3] & 0xFF) << 24;
      int height = (infoData[4] & 0xFF) << 0 | (infoData[5] & 0xFF) << 8 | (infoData[6] & 0xFF) << 16 | (infoData[7] & 0xFF) << 24;

      if ((flagsRef != null) && (flagsRef.length > 0)) {
        flagsRef[0] = infoData[8];
      }

      BmpEncoder encoder = new BmpEncoder();

      // Only pixel data no longer than width * height goes through encode. For a 64 by 64 texture,
      // a .pix of 4096 bytes or fewer is encoded and a longer one is used as read; copyPalette
      // runs in both cases.
      if (pixelData.length <= width * height) {
        pixelData = encoder.encode(width, height, paletteData, pixelData);
      }
      encoder.copyPalette(paletteData, pixelData);

      return new Texture(pixelData, true);
    }
    catch (Exception ex) {
    }
    return null;
  }

  /**
   * Any exception while reading or building the texture yields null.
   */
  private static Texture loadTextureFile(String resourceName, String extension)
  {
    try
    {
      return new Texture(RecordStoreUtil.getResource(new StringBuffer().append(resourceName).append(extension).toString()), true);
    }
    catch (Exception ex) {
    }
    return null;
  }

  public void load(String resourceName)
  {
    // Replaces the texture reference with the result, which may be null.
    this.texture = loadTexture(resourceName, this.flags);
  }

  public void dispose()
  {
    // texture is null if load found nothing.
    if (this.texture != null) this.texture.dispose();
  }

  public boolean isBlended()
  {
    return this.flags[0] != 0;
  }
}
