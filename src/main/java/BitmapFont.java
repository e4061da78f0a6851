import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *	Represents all the color bitmap text in the game.
 *	The format of the image is one long strip that contains each character.
 */
public final class BitmapFont
{
	/**
	 * Font images already built, keyed by palette page.
	 */
	private LruCache pageCache;

	/**
	 * A string that contains all the characters in the bitmap font.
	 */
	private String charset;

	/**
	 * Whether the text keeps its case; if not, it gets converted to lower case.
	 */
	private boolean caseSensitive;

	/**
	 * Widths for each character in the bitmap.
	 * The index of each width maps directly to a character in the charset.
	 */
	private byte[] charAdvances;

	/**
	 * x-offsets for each character in the bitmap.
	 * The index of each offset maps directly to a character in the charset.
	 */
	private short[] charOffsets;

	/**
	 * image of characters.
	 */
	public Image image;

	/**
	 * Height of the font image, used as the line height.
	 */
	private int lineHeight;

	/**
	 * Common index of the space character, for wrapping purposes.
	 */
	private int spaceIndex;

	/**
	 * The value is declared but never read here.
	 */
	private final int gap = 8;

	/** String arrays for the text used in the cache system */
	private String[] cachedText = new String[3];

	/** Used for the cache system. */
	private Object[] cacheData = new Object[18];

	/** Current index in the cache. */
	private byte cacheIndex;

	/**
	 * Palette page the current image was built with; 0 keeps the image's
	 * own palette.
	 */
	private int currentPage = 0;

	private int fontNumber = -1;

	/** Charset index of each character of the current text. */
	private int[] glyphIndices;

	/**
	 * Pixel width of each line of the current text.
	 */
	private short[] lineWidths;

	/**
	 * Glyph index at which each line starts, followed by the end of the text.
	 */
	private short[] lineBreaks;

	/**
	 * Width of each glyph of the current text; negative values mark line
	 * breaks.
	 */
	private byte[] glyphAdvances;

	/**
	 * glyph starts along x-axis.
	 */
	private short[] glyphStarts;

	/** first visible line */
	private short cursor;

	/** how many lines are visible at once */
	private short visibleCount;

	/** number of entries in lineBreaks */
	private short lineCount;

	/** Used with cache system. */
	private short currentIndex;

	/**
	 * used for tracking progressive rendering of the current page.
	 */
	private int clipCount;

	private boolean clipEnabled;
	private String resourcePath;

	private static LruCache instanceCache = new LruCache(10, -1);

	/**
	 * Default constructor.
	 */
	private BitmapFont()
	{
		pageCache = new LruCache(8, -1);
	}

	/**
	 * Loads the data for the font, reusing an already loaded instance
	 * from the instance cache.
	 *
	 * @param file The location of the bitmap file to load
	 * @param id The id specified in the file's filename
	 * @return A newly parsed bitmap font
	 */
	public static BitmapFont load(String file, int id)
	{
		// The cache is dropped by clearCache, so recreate it
		if (instanceCache == null)
		{
			instanceCache = new LruCache(10, -1);
		}
		// Instances are keyed by id only, so a later call with the same id returns the cached font
		// whatever file is passed.
		Integer key = new Integer(id);
		BitmapFont res = (BitmapFont) instanceCache.get(key);
		if (res == null)
		{
			byte[] data = null;
			if (file == null)
			{
				file = "/" + id + ".bmf";
			}
			data = RecordStoreUtil.loadResource(file, true);
			res = new BitmapFont();
			res.fontNumber = id;
			res.resourcePath = file;
			// A newly loaded font is parsed with page 0, which keeps the palette stored in the
			// image.
			res.parse(data, res.currentPage);
			instanceCache.put(key, res);
		}
		return res;
	}

	/**
	 * Drops the shared font cache and requests a garbage collection.
	 */
	public static synchronized void clearCache()
	{
		if (instanceCache != null) instanceCache.clear();
		// load recreates the cache after this.
		instanceCache = null;
		System.gc();
	}

	/**
	 * This loads a fresh instance of this bitmap font and returns it. This
	 * will cause the data to be read again.
	 *
	 * @return Refreshed bitmap font
	 */
	public BitmapFont reload()
	{
		// The returned copy has fontNumber -1 and is not put in the instance cache.
		byte[] data = RecordStoreUtil.loadResource(resourcePath, true);
		BitmapFont res = new BitmapFont();
		res.resourcePath = resourcePath;
		res.parse(data, res.currentPage);
		data = null;
		return res;
	}

	/**
	 * Sets some data in this bitmap font from the given data.
	 *
	 * @param data The data to read
	 * @param page The page to use, determines the palette shift
	 */
	private void parse(byte[] data, int page)
	{
		ByteArrayInputStream fontSource = null;
		try
		{
			fontSource = new ByteArrayInputStream(data);
			DataInputStream fontStream = new DataInputStream(fontSource);

			caseSensitive = fontStream.readBoolean();
			charset = fontStream.readUTF();
			// This is -1 when the charset has no space; '~' glyphs and wrapping then cannot find a
			// space.
			spaceIndex = charset.indexOf(' ');

			int length = charset.length();
			// At this point we start to read info from the custom font data
			// file
			charAdvances = new byte[length];
			charOffsets = new short[length];
			// Where in the font image each character starts
			short thisOffset = 0;
			// Read the width of each character
			for (int c = 0; c < length; c++)
			{
				charAdvances[c] = fontStream.readByte();
				charOffsets[c] = thisOffset;
				// Each glyph starts where the previous one ends, so the strip has no padding; for
				// example advances 3, 5 and 4 give offsets 0, 3 and 8.
				thisOffset += charAdvances[c];
			}

			// The rest of the stream is the image file itself.
			data = new byte[fontSource.available()];
			fontSource.read(data);

			if (page != 0)
			{
				// Page is packed as 0xRRGGBB and replaces palette entry 0; the palette chunk is
				// taken to start at byte 0x25 with its CRC ending 0x0e bytes later.
				image = createPaletteImage(data, 0x25,
					new byte[] { 0x00, (byte) (page >> 0x10 & 0xff), (byte) (page >> 0x8 & 0xff), (byte) (page & 0xff) }, 0x0e);
				// Not needed anymore
				releaseCrcTable();
			} else
			{
				image = Image.createImage(data, 0, data.length);
			}
			currentPage = page;
			lineHeight = image.getHeight();
			// Every built page is cached, so switching back to a page does not rebuild it.
			pageCache.put(new Integer(page), image);
		} catch (IOException e)
		{
		} finally
		{
			try
			{
				// If data is null the constructor throws first, fontSource stays null, and close
				// throws a NullPointerException.
				fontSource.close();
				fontSource = null;
			} catch (IOException e)
			{
			}
		}
	}

	/**
	 * Shifts the colors of this bitmap font to the given page.
	 *
	 * @param page The current page to shift to
	 */
	public void selectPage(int page)
	{
		if (currentPage == page) return;
		final Image cachedImage = (Image) pageCache.get(new Integer(page));
		// Not found in page cache so parse bmf again
		if (cachedImage == null)
		{
			// Missing pages are rebuilt from the resource, which also replaces the charset and
			// width tables.
			parse(RecordStoreUtil.loadResource(resourcePath, true), page);
		} else
		{
			image = cachedImage;
			currentPage = page;
		}
	}

	/**
	 * This prints straight text, no wrapping, and resets the cursor to the
	 * beginning of any existing text.
	 *
	 * @param x The starting x-position of the text
	 * @param y The starting y-position of the text
	 * @param text The text to show
	 * @param g Graphics reference
	 * @param align The align flag to use
	 */
	public void drawText(int x, int y, String text, Graphics g, int align)
	{
		int id = findCacheSlot(text);
		useCache(text);
		// A text wrapped by drawTextLine has its breaks in the cached arrays, so it is laid out
		// again on one line.
		if (id > -1 && lineCount != 1) computeLayout(text);

		cursor = 0;
		visibleCount = 1;

		drawGlyphs(x, y, g, align, 0);
	}

	/**
	 * This one is for use with multi-line strings.
	 *
	 * @param x The starting x-position of the text
	 * @param y The starting y-position of the text
	 * @param text The text to show
	 * @param g Graphics reference
	 * @param width The width of the text box to use
	 * @param height The height of the text box to use
	 * @param align The align flag to use
	 */
	public void drawTextLine(int x, int y, String text, Graphics g,
		int width, int height, int align)
	{
		// The slot is looked up before useCache, because useCache stores a new entry and the
		// lookup result tells whether wrapping is still needed. An entry stored by drawText or
		// getTextWidth keeps the stored count 1 and is wrapped here too.
		int id = findCacheSlot(text);
		useCache(text);
		visibleCount = (short) (height / lineHeight);
		if (id < 0 || lineCount == 1)
		{
			wrapLines(width);
			cursor = 0;
			// storeCache ran inside useCache, so the text now has a slot that receives the wrapped
			// arrays.
			id = findCacheSlot(text);
			cacheData[id * 0x6 + 0x1] = lineWidths;
			cacheData[id * 0x6 + 0x3] = glyphAdvances;
			cacheData[id * 0x6 + 0x4] = lineBreaks;
			cacheData[id * 0x6 + 0x5] = new Short(lineCount);
		} else if (currentIndex != id)
		{
			cursor = 0;
			currentIndex = (short) id;
		}
		if (lineCount <= visibleCount)
		{
			// When every line fits, visibleCount becomes the index of the last line so that
			// lineBreaks[cursor + visibleCount] stays in range.
			visibleCount = (short) (lineCount - 1);
		}
		drawGlyphs(x, y, g, align, 1);
	}

	public int getLineHeight()
	{
		return lineHeight;
	}

	/**
	 * @return The pixel width of the first line of the text. Doesn't include
	 *         escape characters
	 */
	public short getTextWidth(String text, boolean useCache)
	{
		final int id = findCacheSlot(text);
		if (id > -1)
		{
			// A cached entry may hold wrapped widths, so this is the width of the first wrapped
			// line, not of the whole text.
			return ((short[]) cacheData[id * 0x6 + 0x1])[0x0];
		}
		computeLayout(text);
		if (useCache) storeCache(text);
		return lineWidths[0x0];
	}

	/**
	 * Moves back by n lines.
	 *
	 * @param n The amount of lines to move back by
	 * @return True if the cursor was moved
	 */
	public boolean moveBack(int n)
	{
		if (cursor > 0x0)
		{
			// Moving back by more than the cursor stops at the first line.
			cursor -= n;
			if (cursor < 0x0) cursor = 0x0;
			clipCount = 0x0;
			return true;
		}
		return false;
	}

	/**
	 * Moves forward by n lines.
	 *
	 * @param n The amount of lines to move forward by
	 * @return True if the cursor was moved
	 */
	public boolean moveForward(int n)
	{
		if (cursor < lineCount - visibleCount - 0x1)
		{
			cursor += n;
			// A short scroll keeps the drawn glyphs of the lines still visible by lowering
			// clipCount by the glyphs scrolled off.
			if (n >= visibleCount) clipCount = 0x0;
			else clipCount -= lineBreaks[cursor] - lineBreaks[cursor - n];

			return true;
		}
		return false;
	}

	/**
	 * @return True if the cursor is not at the start of the string
	 */
	public boolean canMoveBack()
	{
		return cursor >= 0x1;
	}

	/**
	 * @return True if the cursor is not at the end of the string
	 */
	public boolean canMoveForward()
	{
		// Scrolling is allowed only while some line after cursor + visibleCount exists.
		if (lineCount == visibleCount + 0x1) return false;
		else if (lineCount > cursor + visibleCount + 0x1) return true;
		else return false;
	}

	// ////////////////////////////////////////////////////////////////////
	// Private Helpers
	// ////////////////////////////////////////////////////////////////////

	/** Anchor x-position of the text being drawn. */
	private int penX;

	private int lineStart;
	private int lineEnd;
	private int glyphIndex;
	private boolean centered;
	private short currentLine;
	private byte currentGlyph;

	/**
	 * Prepares a series of glyphs to be drawn, taking in account the alignment,
	 * offset, and wrapping.
	 *
	 * @param x Starting x-position
	 * @param y Starting y-position
	 * @param g Graphics reference
	 * @param align Align flag to use for the drawing
	 * @param spacing Vertical spacing to use
	 */
	private void drawGlyphs(int x, int y, Graphics g, int align, int spacing)
	{
		penX = x;
		final boolean rAlign = (align == Graphics.RIGHT);
		centered = (align == Graphics.HCENTER);

		// Figure out the starting point of this line based on the alignment
		if (centered)
		{
			// Middle aligned means lines starts left of the center
			x = penX - (lineWidths[cursor] >> 0x1);
		} else if (rAlign)
		{
			// Right aligned means the first visible line starts left of the position by its width
			x = penX - lineWidths[cursor];
		}

		// Now step through all of the glyphs we can show. In the index reads,
		// adjust the positions according to which index we're reading
		// from - we need to look at the index glyph that is the AFTER the last
		// visible one to know how wide the last line is
		currentLine = cursor;
		lineStart = lineBreaks[cursor];
		// Guards the end lookup against reading past lineBreaks.
		if (cursor + visibleCount >= lineBreaks.length)
		{
			lineEnd = lineBreaks[lineBreaks.length - 1];
		} else
		{
			lineEnd = lineBreaks[cursor + visibleCount];
		}
		for (glyphIndex = lineStart; glyphIndex < lineEnd; glyphIndex++)
		{
			currentGlyph = glyphAdvances[glyphIndex];
			if (currentGlyph == 0)
			{
				// No width, so empty glyph
			} else if (currentGlyph < 0)
			{
				// If we have a newline character, draw a line and adjust the
				// x and y accordingly
				currentLine++;
				// Realign after line break
				if (centered)
				{
					x = penX - (lineWidths[currentLine] >> 0x1);
				} else if (rAlign)
				{
					x = penX - lineWidths[currentLine];
				} else
				{
					x = penX;
				}
				y += lineHeight + spacing;
			} else
			{
				// Now we're processing letters, or possibly tilde spaces if
				// wrapping is off
				if (clipEnabled && glyphIndex - lineStart >= clipCount - 3)
				{
					clipCount += 3;
					return;
				}
				// The region comes from the strip at the glyph's offset, with the glyph's width
				// and the full image height.
				g.drawRegion(image, glyphStarts[glyphIndex], 0, currentGlyph,
					lineHeight, 0, x, y, Graphics.LEFT | Graphics.TOP);
				x += currentGlyph;
			}
		}
	}

	/**
	 * Use the cache and if no cache data just compute the layout.
	 *
	 * @param text The text to cache
	 */
	private void useCache(String text)
	{
		final int id = findCacheSlot(text);
		if (id > -1)
		{
			glyphIndices = (int[]) cacheData[id * 0x6 + 0x0];
			lineWidths = (short[]) cacheData[id * 0x6 + 0x1];
			glyphStarts = (short[]) cacheData[id * 0x6 + 0x2];
			glyphAdvances = (byte[]) cacheData[id * 0x6 + 0x3];
			lineBreaks = (short[]) cacheData[id * 0x6 + 0x4];
			lineCount = ((Short) cacheData[id * 0x6 + 0x5]).shortValue();
		} else
		{
			computeLayout(text);
			storeCache(text);
		}
	}

	/**
	 * Prepares the bitmap font so it can query which sections of the bitmap
	 * need to be rendered in order to show the text.
	 *
	 * @param text The text to use
	 */
	private void computeLayout(String text)
	{
		if (!caseSensitive)
		{
			// The text is lowered before the charset lookup, so a case-insensitive charset must
			// hold lower-case letters.
			text = text.toLowerCase();
		}
		int length = text.length();
		glyphIndices = new int[length];
		for (int tempIndex = length - 1; tempIndex >= 0; tempIndex--)
		{
			char ch = text.charAt(tempIndex);
			if (ch == '\n')
			{
				// Newlines become -2 and '~' becomes -100; characters not in the charset get -1
				// from indexOf.
				glyphIndices[tempIndex] = -2;
			} else if (ch == '~')
			{
				glyphIndices[tempIndex] = -100;
			} else
			{
				final int ordinal = charset.indexOf(ch);
				glyphIndices[tempIndex] = ordinal;
			}
		}
		// There is room for at most 1000 lines of widths.
		lineWidths = new short[1000];
		glyphStarts = new short[glyphIndices.length];
		glyphAdvances = new byte[glyphIndices.length];
		short thisLength = 0;
		short lineIndex = 0;
		for (int index = 0; index < glyphIndices.length; index++)
		{
			int currentChar = glyphIndices[index];
			if (currentChar == -1)
			{
				// -1 marks a character which is not in the font; it is skipped
				continue;
			} else if (currentChar == -2)
			{
				lineWidths[lineIndex] = thisLength;
				thisLength = 0;
				glyphAdvances[index] = -2;
				lineIndex++;
				continue;
			} else if (currentChar == -100)
			{
				// -100 is used to represent a character which is to have the
				// width of a space char
				glyphStarts[index] = charOffsets[spaceIndex];
				glyphAdvances[index] = charAdvances[spaceIndex];
				thisLength += glyphAdvances[index];
			} else
			{
				glyphStarts[index] = charOffsets[currentChar];
				glyphAdvances[index] = charAdvances[currentChar];
				thisLength += glyphAdvances[index];
			}
		}
		lineWidths[lineIndex] = thisLength;
		// Without wrapping all text is one range, from 0 to the end.
		lineBreaks = new short[] { 0, (short) glyphIndices.length };
	}

	/**
	 * @param text The current text to find cached data for.
	 * @return The id of this cached data if it has been cached, or -1.
	 */
	private int findCacheSlot(String text)
	{
		for (glyphIndex = 0; glyphIndex < cachedText.length; glyphIndex++)
		{
			// Comparison is by reference, so an equal string in a different object is cached
			// again.
			if (cachedText[glyphIndex] == text) return glyphIndex;
		}
		return -1;
	}

	/** Stores the given cached data in the cache to be used later */
	private void storeCache(String text)
	{
		cacheIndex++;
		// Three slots are reused round robin, each using six entries of cacheData.
		cacheIndex = (byte) (cacheIndex % 3);
		cachedText[cacheIndex] = text;
		cacheData[cacheIndex * 0x6 + 0x0] = glyphIndices;
		cacheData[cacheIndex * 0x6 + 0x1] = lineWidths;
		cacheData[cacheIndex * 0x6 + 0x2] = glyphStarts;
		cacheData[cacheIndex * 0x6 + 0x3] = glyphAdvances;
		cacheData[cacheIndex * 0x6 + 0x4] = lineBreaks;
		// The stored count is 1; drawTextLine overwrites it after wrapping.
		cacheData[cacheIndex * 0x6 + 0x5] = new Short((short) 0x1);
	}

	/**
	 * Sets the breaks in the lines and sets the range of indexes in the
	 * character arrays that will be used for display for a given line.
	 *
	 * @param wrapWidth The width at which lines will be wrapped.
	 */
	private void wrapLines(int wrapWidth)
	{
		int lineIndex = 0;
		int lineStartIndex = 0;
		int spaceLoc = -1;
		short lineWidth = 0;
		// Line width up to the last space seen
		short widthBeforeSpace = 0;
		// Each glyph adds at most one break, plus the first and the last entry
		short[] tempLineBreaks = new short[glyphAdvances.length + 2];
		int breakCount = 1;

		int idx;
		for (idx = 0; idx < glyphAdvances.length; idx++)
		{
			byte advance = glyphAdvances[idx];
			if (advance < 0)
			{
				// -3 marks a space turned into a break by an earlier wrap; it gets its width back
				// so the text can be wrapped again at a new width.
				if (advance == -3)
				{
					// Restore a space that an earlier wrap turned into a break
					glyphAdvances[idx] = charAdvances[glyphIndices[idx]];
				} else if (advance == -2)
				{
					lineWidths[lineIndex] = lineWidth;
					tempLineBreaks[breakCount++] = (short) (idx + 1);
					lineStartIndex = idx + 1;
					lineIndex++;
					lineWidth = 0;
					continue;
				}
			}
			if (glyphIndices[idx] == spaceIndex)
			{
				spaceLoc = idx;
				widthBeforeSpace = lineWidth;
			}
			lineWidth += advance;
			// A break is only placed at a space after the line start, so a single word wider than
			// the box overflows rather than being split.
			if (lineWidth > wrapWidth && spaceLoc > lineStartIndex)
			{
				// The width before the space moves to the closed line, and the rest after the
				// space carries over to the next one.
				lineWidth -= widthBeforeSpace + glyphAdvances[spaceLoc];
				// it is a line break now
				glyphAdvances[spaceLoc] = -3;
				tempLineBreaks[breakCount++] = (short) (spaceLoc + 1);
				lineStartIndex = spaceLoc + 1;
				lineWidths[lineIndex] = widthBeforeSpace;
				lineIndex++;
			}
		}
		lineWidths[lineIndex] = lineWidth;
		tempLineBreaks[breakCount++] = (short) idx;
		lineBreaks = new short[breakCount];
		System.arraycopy(tempLineBreaks, 0, lineBreaks, 0, breakCount);
		lineCount = (short) breakCount;
	}

	/**
	 * Creates the crc table used with
	 * {@link BitmapFont#crc32(byte[], int, int)}.
	 */
	private static void buildCrcTable()
	{
		crcTable = new int[256];
		int c;
		for (int n = 0; n < 256; n++)
		{
			// Standard reflected CRC-32 table with polynomial 0xEDB88320.
			c = n;
			for (int k = 0; k < 8; k++)
			{
				if ((c & 1) == 1) c = 0xEDB88320 ^ (c >>> 1);
				else c >>>= 1;
				crcTable[n] = c;
			}
		}
	}

	/** Used to calculate a crc value. */
	private static int[] crcTable;
	private static boolean crcTableReady;

	/**
	 * Calculates and returns the crc32 for the given range.
	 *
	 * @param data The data to calculate
	 * @param start The starting offset
	 * @param len The length of data to read
	 * @return The crc32 code
	 */
	private static int crc32(byte[] data, int start, int len)
	{
		int crc = 0xFFFFFFFF;
		if (!crcTableReady)
		{
			buildCrcTable();
		}
		for (int n = 0; n < len; n++)
		{
			// The byte is sign extended, but the mask keeps the index between 0 and 255.
			crc = crcTable[(crc ^ data[start + n]) & 255] ^ (crc >>> 8);
		}
		return crc ^ 0xFFFFFFFF;
	}

	/**
	 * Creates the image page in the PNG image file by shifting the colors of
	 * the palette and replacing the correspondent bytes in the array.
	 *
	 * @param data The PNG file bytes
	 * @param paletteOffset The offset of the palette chunk
	 * @param palette The bytes of the palette colors, each entry is as follows:
	 *        {index, r, g, b}
	 * @param crcOffset The offset, relative to the palette chunk, just after
	 *        the crc32 code
	 * @return A new palette shifted image based on the given index data.
	 */
	public static Image createPaletteImage(byte[] data, int paletteOffset, byte[] palette, int crcOffset)
	{
		// Overwrite the listed palette entries

		int offset = paletteOffset;
		offset += 4;

		for (int index = 0; index < palette.length >> 2; index++)
		{
			// Each palette entry is 3 bytes of RGB after the 4-byte chunk type, so entry n starts
			// at offset + 3n.
			data[offset + palette[index * 4] * 3] = palette[index * 4 + 1];
			data[offset + palette[index * 4] * 3 + 1] = palette[index * 4 + 2];
			data[offset + palette[index * 4] * 3 + 2] = palette[index * 4 + 3];
		}

		// The CRC covers the chunk type and the data, ending just before the 4 CRC bytes; PNG
		// stores it big-endian.
		int crc = crc32(data, paletteOffset, crcOffset - 4);
		data[paletteOffset + crcOffset - 4] = (byte) (crc >> 0x18);
		data[paletteOffset + crcOffset - 3] = (byte) ((crc >> 0x10) & 0xff);
		data[paletteOffset + crcOffset - 2] = (byte) ((crc >> 0x8) & 0xff);
		data[paletteOffset + crcOffset - 1] = (byte) (crc & 0xff);

		return Image.createImage(data, 0, data.length);
	}

	public static void releaseCrcTable()
	{
		crcTable = null;
		crcTableReady = false;
	}
}
