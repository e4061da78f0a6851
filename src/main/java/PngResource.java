/*
 * Keeps a palette-based PNG resource as one byte array and fades its palette in place before
 * decoding. The constructor reads the resource, and extractPalette records where the PLTE chunk
 * data lies and copies the original colours. Each fadePaletteTo call moves every palette byte a
 * few steps toward a target and keeps the dirty flag set while anything still changes. toImage
 * then rewrites the PLTE CRC through buildImage and decodes the whole array. The CRC table is
 * static, built on first use and dropped by releaseCrcTable.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class PngResource
{
  private byte[] originalPalette = null;

  private byte[] data = null;
  private int colorKey;
  private int targetRed;
  private int targetGreen;
  private int targetBlue;
  private boolean dirty;
  private static int[] crcTable;
  private int paletteOffset = 0;
  private int paletteLength = 0;

  public PngResource(String resourceName)
  {
    this.colorKey = -1;
    DataInputStream stream = null;
    try {
      stream = new DataInputStream(getClass().getResourceAsStream(resourceName));
      // The buffer is sized by available(). Any read error is printed, and data and the palette
      // fields stay null or 0.
      byte[] bytes = new byte[stream.available()];
      stream.readFully(bytes);
      System.gc();
      setData(bytes);
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      if (stream != null)
        try {
          stream.close();
        }
        catch (Exception closeEx) {
        }
    }
  }
  public void fadePaletteTo(int mode, int color, int step) {
    // Mode and colour are packed into one key. A changed key resets the targets, so repeated calls
    // with the same key continue the same fade.
    if (this.colorKey != (mode << 24) + color) {
      this.colorKey = ((mode << 24) + color);
      this.targetRed = (color >> 16 & 0xFF);
      this.targetGreen = (color >> 8 & 0xFF);
      this.targetBlue = (color & 0xFF);
      this.dirty = true;
      // mode 0 starts from the flat color and fades back to the original palette
      if (mode == 0)
        for (int entry = 0; entry < this.paletteLength / 3; entry++) {
          this.data[(this.paletteOffset + 3 * entry)] = ((byte)this.targetRed);
          this.data[(this.paletteOffset + 3 * entry + 1)] = ((byte)this.targetGreen);
          this.data[(this.paletteOffset + 3 * entry + 2)] = ((byte)this.targetBlue);
        }
    }
    if (!this.dirty) {
      return;
    }
    this.dirty = false;
    // Each channel moves at most step units toward its target and stops exactly on it. With red
    // 10, target 13 and step 2, one call gives 12 and the next 13, both leaving dirty true; only a
    // third call that finds nothing to change clears it. A step of 0 or less moves nothing and
    // keeps dirty true.
    for (int entry = 0; entry < this.paletteLength / 3; entry++) {
      // In mode 0 the target is the original entry; other modes keep the flat colour taken from
      // the key.
      if (mode == 0) {
        this.targetRed = (this.originalPalette[(3 * entry)] & 0xFF);
        this.targetGreen = (this.originalPalette[(3 * entry + 1)] & 0xFF);
        this.targetBlue = (this.originalPalette[(3 * entry + 2)] & 0xFF);
      }
      int red = this.data[(this.paletteOffset + 3 * entry)] & 0xFF;
      if (red != this.targetRed) {
        this.dirty = true;
        int direction = red > this.targetRed ? -1 : 1;
        for (int stepIndex = 0; stepIndex < step; stepIndex++) {
          red += direction;
          if (red == this.targetRed)
            break;
        }
        this.data[(this.paletteOffset + 3 * entry)] = ((byte)(red & 0xFF));
      }

      int green = this.data[(this.paletteOffset + 3 * entry + 1)] & 0xFF;
      if (green != this.targetGreen) {
        this.dirty = true;
        int direction = green > this.targetGreen ? -1 : 1;
        for (int stepIndex = 0; stepIndex < step; stepIndex++) {
          green += direction;
          if (green == this.targetGreen)
            break;
        }
        this.data[(this.paletteOffset + 3 * entry + 1)] = ((byte)(green & 0xFF));
      }

      int blue = this.data[(this.paletteOffset + 3 * entry + 2)] & 0xFF;
      if (blue != this.targetBlue) {
        this.dirty = true;
        int direction = blue > this.targetBlue ? -1 : 1;
        for (int stepIndex = 0; stepIndex < step; stepIndex++) {
          blue += direction;
          if (blue == this.targetBlue)
            break;
        }
        this.data[(this.paletteOffset + 3 * entry + 2)] = ((byte)(blue & 0xFF));
      }
    }
  }

  /**
   * The array is changed in place, and the whole array, not only the chunk, is decoded. The CRC is
   * written big-endian into the four bytes starting at end.
   */
  public Image buildImage(byte[] png, int offset, int length)
  {
    if (crcTable == null) {
      buildCrcTable();
    }
    // rewrite the chunk CRC, which covers the chunk type and the data
    int end = length + offset;
    int crc = computeCrc(png, offset - 4, end);
    png[(end + 0)] = ((byte)(crc >> 24));
    png[(end + 1)] = ((byte)(crc >> 16 & 0xFF));
    png[(end + 2)] = ((byte)(crc >> 8 & 0xFF));
    png[(end + 3)] = ((byte)(crc & 0xFF));

    return Image.createImage(png, 0, png.length);
  }

  /**
   * The four bytes before the PLTE type hold the big-endian data length, and the data starts four
   * bytes after the type. If the type begins at index 37, the length is read from 33 to 36 and
   * paletteOffset becomes 41. Null or one-byte input returns null and leaves both fields at 0.
   */
  public byte[] extractPalette(byte[] png)
  {
    if ((png != null) && (png.length > 1)) {
      char[] marker = { 'P', 'L', 'T', 'E' };
      int offset = 0;
      for (int pos = 0; pos < png.length; pos++) {
        if ((png[pos] == marker[0]) && (png[(pos + 1)] == marker[1]) && (png[(pos + 2)] == marker[2]) && (png[(pos + 3)] == marker[3])) {
          offset = pos;
          break;
        }

      }

      offset -= 4;
      int length = png[offset] << 24 & 0xFF000000 | png[(offset + 1)] << 16 & 0xFF0000 | png[(offset + 2)] << 8 & 0xFF00 | png[(offset + 3)] & 0xFF;

      offset += 8;
      this.paletteOffset = offset;
      this.paletteLength = length;
      byte[] palette = new byte[this.paletteLength];

      for (int index = 0; index < this.paletteLength; index++) {
        palette[index] = png[(index + this.paletteOffset)];
      }

      return palette;
    }

    return null;
  }

  private static void buildCrcTable()
  {
    // Builds the CRC-32 table for the reflected polynomial 0xEDB88320 used by PNG. The entry is
    // stored after every bit step, so the value it keeps is the one after the eighth step.
    crcTable = new int[256];
    for (int entry = 0; entry < 256; entry++) {
      int value = entry;
      for (int bit = 0; bit < 8; bit++) {
        if ((value & 0x1) == 1)
          value = 0xEDB88320 ^ value >>> 1;
        else {
          value >>>= 1;
        }
        crcTable[entry] = value;
      }
    }
  }

  private static int computeCrc(byte[] bytes, int start, int end) {
    // Starts from all ones and inverts at the end, as CRC-32 requires.
    int crc = -1;
    for (int pos = start; pos < end; pos++) {
      crc = crcTable[((crc ^ bytes[pos]) & 0xFF)] ^ crc >>> 8;
    }

    return crc ^ 0xFFFFFFFF;
  }

  private void setData(byte[] bytes) {
    // The array is kept rather than copied, so fading edits the buffer that toImage decodes.
    this.data = bytes;
    this.originalPalette = extractPalette(this.data);
  }

  /**
   * buildImage rebuilds the table on its next call.
   */
  public static void releaseCrcTable() {
    crcTable = null;
    System.gc();
  }

  /**
   * True after a fadePaletteTo pass in which some channel still differed from its target.
   */
  public boolean isDirty() {
    return this.dirty;
  }

  public Image toImage() {
    return buildImage(this.data, this.paletteOffset, this.paletteLength);
  }
}
