import java.io.ByteArrayOutputStream;

/**
 * Bitmap encoder class
 */
public class BmpEncoder
{
	/**
	 * Every BMP file starts with these two signature bytes.
	 */
	private final byte 	magic[] = { 'B', 'M' };
	private int 		fileSize = 0;
	private final int	reserved1 = 0;
	private final int	reserved2 = 0;
	private final int	dataOffset = 54;
	private final int	headerSize = 40;
	private int     	width = 0;
	private int	    	height = 0;
	private final int	planes = 1;
	private final int	bitCount = 8;
	private final int	compression = 0;
	/**
	 * Replaced by setDimensions before any header is written, so this starting value never reaches
	 * the output.
	 */
	private int	    	imageSize = 0xC000 * 4;
	private final int	xPixelsPerMeter = 0;
	private final int   yPixelsPerMeter = 0;
	private final int	colorsUsed = 256;
	private final int   importantColors = 0;

	private ByteArrayOutputStream buffer;

	private int[] palette;

	/**
	 * Class constructor
	 */
	public BmpEncoder()
	{
		palette = new int[256];
	}

	/**
	 * Encodes the passed bitmap data
	 * @param width image width
	 * @param height image height
	 * @param rgb buffer with source RGB data
	 * @param indexed indexed pixel data
	 * @return byte array with encoded data
	 */
	public byte[] encode( int width, int height, byte[] rgb, byte[] indexed )
	{
		// A fresh stream per call, so encoding one image leaves nothing behind for the next.
		buffer = new ByteArrayOutputStream();

		// set image dimensions
		setDimensions( width, height );

		// encode the header
		try {

			// write file header
			writeFileHeader();

			// write info header
			writeInfoHeader();

			// write the RGB data
			writePalette( rgb );

			// write rows
			writeRows( indexed );

			// extract the encoded data
			buffer.close();
			return buffer.toByteArray();
		}
		catch ( Exception ex ) {
			// Any failure while writing yields null instead of a partial byte array.
			return null;
		}
	}

	/**
	 * Copies the palette into the bitmap
	 */
	public void copyPalette( byte[] source, byte[] dest )
	{
		// Source is read in 4-byte groups with red and blue swapped, writing past the 54-byte
		// header offset in dest; dest must be at least dataOffset + source.length long.
		for ( int i = 0; i < source.length; i+=4 ) {
			dest[ dataOffset + i + 0 ] = source[ i + 2 ];
			dest[ dataOffset + i + 1 ] = source[ i + 1 ];
			dest[ dataOffset + i + 2 ] = source[ i + 0 ];
			dest[ dataOffset + i + 3 ] = source[ i + 3 ];
		}
	}

	/**
	 * Writes palette data
	 * @param colors palette buffer
	 */
	private void writePalette( byte[] colors )
	{
		// Each 4-byte entry is written with its first and third bytes swapped; the length is
		// assumed to be a multiple of 4.
		for ( int i = 0; i < colors.length; i += 4 ) {
			buffer.write( colors[ i + 2 ] );
			buffer.write( colors[ i + 1 ] );
			buffer.write( colors[ i + 0 ] );
			buffer.write( colors[ i + 3 ] );
		}
	}
	/**
	 * Sets image dimensions
	 * @param w image width
	 * @param h image height
	 */
	private void setDimensions( int w, int h )
	{
		// Each row is padded to a multiple of 4 bytes; for w = 10, h = 4 that is 10*4 + 2*4 = 48 bytes of
		// pixel rows.
		imageSize = w * h + ((4 - (w & 0x03)) & 0x03) * h;
		// The 14-byte file header plus the 40-byte info header; the palette bytes written by
		// writePalette are counted too.
		fileSize = imageSize + 14 + 40 + colorsUsed * 4;
		width = w;
		height = h;
	}

	/**
	 * Writes pixel rows
	 * @param data encoded pixel data buffer
	 */
	private void writeRows( byte[] data )
	{
		int alignBytes = (4 - (width & 0x03)) & 0x03;
		// Rows go out from the last source row to the first, because BMP with a positive height
		// stores the bottom row first.
		for ( int row = height; row > 0; row--  ) {
			for ( int col = 0; col < width; col++ ) {
				buffer.write( data[ ( row - 1 ) *  width + col ] );
			}
			// Pads each row to a multiple of 4 bytes using the same count as setDimensions,
			// so imageSize and the bytes written agree.
			for ( int i = 1; i <= alignBytes; i++ ) {
				buffer.write( 0 );
			}
		}
	}

	/**
	 * Writes file header
	 */
	private void writeFileHeader() throws Exception
	{
		buffer.write( magic );
		buffer.write( toLittleEndian32( fileSize ) );
		buffer.write( toLittleEndian16( reserved1 ) );
		buffer.write( toLittleEndian16( reserved2 ) );
		// The pixel rows start after the headers and the palette.
		buffer.write( toLittleEndian32( dataOffset + colorsUsed * 4 ) );
	}
	/**
	 * Writes image information
	 */
	private void writeInfoHeader() throws Exception
	{
		buffer.write( toLittleEndian32( headerSize ) );
		buffer.write( toLittleEndian32( width ) );
		buffer.write( toLittleEndian32( height ) );
		buffer.write( toLittleEndian16( planes ) );
		buffer.write( toLittleEndian16( bitCount ) );
		buffer.write( toLittleEndian32( compression ) );
		buffer.write( toLittleEndian32( imageSize ) );
		buffer.write( toLittleEndian32( xPixelsPerMeter ) );
		buffer.write( toLittleEndian32( yPixelsPerMeter ) );
		buffer.write( toLittleEndian32( colorsUsed ) );
		buffer.write( toLittleEndian32( importantColors ) );
	}

	/*
	 * Helpers to store integer numbers in Little-Endian order (the least
	 *  significant byte is stored at the lowest address byte)
	 */
	private byte[] toLittleEndian16( int value )
	{
		byte[] b = new byte[ 2 ];

		// Lowest byte first, matching the little-endian order of BMP header fields.
		b[ 0 ] = (byte)((value) & 0xff);
		b[ 1 ] = (byte)((value >> 8) & 0xff);

		return b;
	}

	private byte[] toLittleEndian32( int value )
	{
		byte[] b = new byte[ 4 ];

		b[ 0 ] = (byte)((value) & 0xff);
		b[ 1 ] = (byte)((value >> 8) & 0xff);
		b[ 2 ] = (byte)((value >> 16) & 0xff);
		b[ 3 ] = (byte)((value >> 24) & 0xff);

		return b;
	}
}
