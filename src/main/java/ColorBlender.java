/**
 * ColorBlender is a utility class used to blend and manipulate colors
 */
public class ColorBlender
{
    /**
     * Blends two colors using passed coefficient
     * @param rgb1 starting color
     * @param rgb2 ending color
     * @param coeff blend coefficient
     * @return the resulting color
     */
	public static int blendColor( int rgb1, int rgb2, int coeff )
	{
		int r1 = ( ( rgb1 >> 16 ) & 0x0FF );
		int g1 = ( ( rgb1 >> 8 ) & 0xFF );
		int b1 = ( rgb1 & 0xFF );

		// These hold the per-channel difference from rgb1 to rgb2, not a color.
		int redDiff = ( ( rgb2 >> 16 ) & 0x0FF ) - r1;
		int greenDiff = ( ( rgb2 >> 8 ) & 0xFF ) - g1;
		int blueDiff = ( rgb2 & 0xFF ) - b1;

		// coeff runs 0..100; for 50, red going from 0 to 200 gives 100. Values outside 0..100 can
		// push a channel out of its 8-bit range.
		r1 += ( redDiff * coeff / 100 );
		g1 += ( greenDiff * coeff / 100 );
		b1 += ( blueDiff * coeff / 100 );

		// The alpha byte is always zero in the result.
		return ( r1 << 16 ) | ( g1 << 8 ) | b1;
	}
}
