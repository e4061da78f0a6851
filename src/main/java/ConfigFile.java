import java.util.Hashtable;

/**
 * This class parses the data from the ID1 configuration file and exposes methods that retrieve data from configuration file
 * <br>The data in the configuration file should be in a format <i>NAME=VALUE</i>
 * <br>This class supports types <i>byte (8 bit), short (16 bit), int (32 bit), long (64 bit)</i>, <i>String</i> and arrays
 * <br>Despite the fact that entries in the configuration file are case-sensitive, the keys used to retrieve the data are <b>NOT</b>
 */
public class ConfigFile
{
	private Hashtable table;
	private int pos = 0;
	private byte[] data;



	/**
	 * Default constructor
	 */
	private ConfigFile()
	{
	}



	/**
	 * Requires byte stream to be in ID1 format
	 */
	public ConfigFile( byte[] bytes )
	{
		data = bytes;
		// Hashtable sizing is only a hint; the division gives 0 when the input is shorter than 150
		// bytes.
		table = new Hashtable( data.length / 150 ); // initial capacity of roughly one key per 150 bytes
		parse();
	}



	/**
	 * Requires file specified at the path to be in ID1 format
	 * Supported types: short, int, string and arrays
	 */
	public ConfigFile( String filePath )
	{
		data = RecordStoreUtil.getResource( filePath );
		table = new Hashtable( data.length / 150 ); // initial capacity of roughly one key per 150 bytes
		parse();
	}



	/**
	 * Parse the input data and entries to <i>table</i>
	 */
	private void parse()
	{
		// skip header
		skip( 7 );

		// skip file size bytes
		skip( 4 );

		// get segments
		String[] segment = new String[ readInt() ];

		// get dictionary size
		byte dictionarySize = readByte();

		// get all segments
		for ( int i = 0; i < segment.length; i++ )
		{
			// Segment names are read with a signed length byte, so a name is limited to 127 bytes.
			segment[ i ] = readString( readByte() );
		}

		// get all pairs; an entry of unknown type keeps the previous value
		String key = null;
		Object value = null;
		// Every remaining byte belongs to key/value pairs; a truncated entry at the end throws
		// ArrayIndexOutOfBoundsException.
		while ( pos < data.length )
		{
			// get how deep we have to split the key
			int size = readByte();

			// build key name
			StringBuffer buffer = new StringBuffer();
			// Segment indexes are one or two bytes wide; any other dictionary size builds an empty
			// key.
			switch ( dictionarySize )
			{
				// byte dictionary
				case 1:
				{
					for ( int i = 0; i < size; i++ )
					{
						buffer.append( segment[ readUnsignedByte() ] );
						if ( i < size - 1 )
						{
							buffer.append( '.' );
						}
					}
					break;
				}

				// short dictionary
				case 2:
				{
					for ( int i = 0; i < size; i++ )
					{
						buffer.append( segment[ readUnsignedShort() ] );
						if ( i < size - 1 )
						{
							buffer.append( '.' );
						}
					}
					break;
				}
			}
			// Keys are stored in lower case so lookups ignore case; a repeated key overwrites the
			// earlier value.
			key = buffer.toString().toLowerCase();

			// build value
			switch ( data[ pos++ ] )
			{
				// byte
				case 1:
				{
					value = new Integer( readByte() );
					break;
				}

				// short
				case 2:
				{
					value = new Integer( readShort() );
					break;
				}

				// integer
				case 3:
				{
					value = new Integer( readInt() );
					break;
				}

				// long
				case 12:
				{
					value = new Long( readLong() );
					break;
				}

				// string
				case 6:
				{
					value = readString( readUnsignedShort() );
					break;
				}

				// byte array
				case 7:
				{
					byte[] buff = new byte[ readUnsignedShort() ];
					for ( int i = 0; i < buff.length; i++ )
					{
						buff[ i ] = readByte();
					}
					value = buff;
					break;
				}

				// short array
				case 8:
				{
					short[] buff = new short[ readUnsignedShort() ];
					for ( int i = 0; i < buff.length; i++ )
					{
						buff[ i ] = readShort();
					}
					value = buff;
					break;
				}

				// segment as string
				case 11:
				{
					// For this type the value is a segment name taken from the dictionary instead
					// of inline text.
					value = ( dictionarySize == 1 ? new String( segment[ readUnsignedByte() ] ) : new String( segment[ readUnsignedShort() ] ) );
					break;
				}

				// long array
				case 13:
				{
					long[] buff = new long[ readUnsignedShort() ];
					for ( int i = 0; i < buff.length; i++ )
					{
						buff[ i ] = readLong();
					}
					value = buff;
					break;
				}
			}

			// add to lookup dictionary
			table.put( key, value );
		}

		// free up byte array and simple structures
		segment = null;
		// Releasing the source bytes means the parse cannot run a second time on this object.
		data = null;
	}



	// Returns INT value for <i>key</i>. If <i>key</i> is not found in configuration file, <i>defValue</i> is returned as default value
	private int getIntOr( String key, int defValue )
	{
		Object obj = lookup( key );
		if ( obj != null )
		{
			if ( obj instanceof Integer )
			{
				// 8, 16 and 32 bit
				return ( ( Integer ) obj ).intValue();
			}
			else if ( obj instanceof Long )
			{
				// Long values are divided by 1024*1024, so they hold numbers in a fixed-point form
				// with 20 fraction bits; 3145728 reads as 3.
				return ( ( int ) ( ( ( ( Long ) obj ).longValue() ) / ( 1024 * 1024 ) ) );
			}
			else
			{
				return StringUtils.parseIntOrDefault( obj.toString(), defValue );
			}
		}
		return defValue;
	}


	// Returns LONG value for <i>key</i>. If <i>key</i> is not found in configuration file, <i>defValue</i> is returned as default value
	private long getLongOr( String key, long defValue )
	{
		Object obj = lookup( key );
		if ( obj != null )
		{
			if ( obj instanceof Long )
			{
				return ( ( ( Long ) obj ).longValue() );
			}
			else
			{
				// A non-Long value is scaled up by 2^20 into the same fixed-point form; text that
				// is not a number throws NumberFormatException.
				return (Long.parseLong( obj.toString() ) * ( 1024 * 1024 ) );
			}
		}
		return defValue;
	}


	/**
	 * Retrieve INT value for <i>key</i>
	 * If <i>key</i> is not found in configuration file, -911 is returned
	 */
	public int getInt( String key )
	{
		return getIntOr( key, -911 );
	}


	/**
	 * Retrieve LONG value for <i>key</i>
	 * If <i>key</i> is not found in configuration file, -911 is returned
	 */
	public long getLong( String key )
	{
		return getLongOr( key, -911 );
	}



	/**
	 * Gets string representation of value stored for <i>key</i>
	 * If <i>key</i> is not found in configuration file, <i>defValue</i> is returned
	 */
	private String getStringOr( String key, String defValue )
	{
		String res = getRawString( key );

		if ( res == null )
		{
			return defValue;
		}
		else if ( res.charAt( 0 ) == '"' )
		{
			// A quoted value gives only the text up to the next quote, so "Name" 20 yields Name;
			// an empty string throws at charAt.
			return res.substring( 1, res.indexOf( "\"", 1 ) );
		}
		else
		{
			return res;
		}
	}


	/**
	 * Return string parsed as special string
	 * i.e. "Name" 20
	 */
	public String getString( String key )
	{
		return getStringOr( key, null );
	}



	/**
	 * Return SHORT value for <i>key</i>
	 * If <i>key</i> is not found in configuration file, <i>defValue</i> is returned
	 */
	private short getShortOr( String key, short defValue )
	{
		Object obj = lookup( key );
		if ( obj != null )
		{
			if ( obj instanceof Integer )
			{
				return ( ( short ) ( ( Integer ) obj ).intValue() );
			}
			else if ( obj instanceof Long )
			{
				return ( ( short ) ( ( ( ( Long )obj ).longValue() ) / ( 1024 * 1024 ) ) );
			}
			else
			{
				return ( ( short ) Integer.parseInt( obj.toString() ) );
			}
		}
		return defValue;
	}


	/**
	 * Return SHORT value for <i>key</i>
	 * If <i>key</i> is not found in configuration file, SHORT with value -911 is returned
	 */
	public short getShort( String key )
	{
		return getShortOr( key, ( short ) - 911 );
	}



	private String getRawString( String key )
	{
		Object obj = lookup( key );
		if ( obj == null )
		{
			return null;
		}
		return obj.toString();
	}



	/**
	 * Return integer array for <i>key</i> value
	 * If <i>key</i> is not found in configuration file, <i>null</i> is returned
	 */
	public int[] getIntArray( String key )
	{
		Object obj = lookup( key );
		int[] value = null;
		if ( obj instanceof int[] )
		{
			return ( ( int[] ) obj );
		}
		else if ( obj instanceof short[] )
		{
			short[] shortArray = ( ( short[] )obj );
			value = new int[ shortArray.length ];
			for ( int i = 0; i < shortArray.length; i++ )
			{
				value[ i ] = shortArray[ i ];
			}
		}
		else if ( obj instanceof byte[] )
		{
			byte[] byteArray = ( ( byte[] ) obj );
			value = new int[ byteArray.length ];
			for ( int i = 0; i < byteArray.length; i++ )
			{
				value[ i ] = byteArray[ i ];
			}
		}
		return value;
	}



	/**
	 * Retrieve array of primitive LONG data types for <i>key</i>
	 * If <i>key</i> is is not found in configuration file, <i>null</i> is returned
	 */
	public long[] getLongArray( String key )
	{
		Object obj = lookup( key );
		if ( obj == null ) return null;
		long[] value = null;
		if ( obj instanceof long[] )
		{
			return ( long[] ) obj;
		}
		else if ( obj instanceof short[] )
		{
			short[] shortArray = ( ( short[] )obj );
			value = new long[ shortArray.length ];
			for ( int i = 0; i < shortArray.length; i++ )
			{
				// Whole numbers are scaled by 2^20 so they match the fixed-point form of stored
				// longs.
				value[ i ] = shortArray[ i ] * ( 1024L * 1024 );
			}
		}
		else if ( obj instanceof byte[] )
		{
			byte[] byteArray = ( ( byte[] ) obj );
			value = new long[ byteArray.length ];
			for ( int i = 0; i < byteArray.length; i++ )
			{
				value[ i ] = byteArray[ i ] * ( 1024L * 1024 );
			}
		}
		else if ( obj instanceof int[] )
		{
			int[] intArray = ( ( int[] )obj );
			value = new long[ intArray.length ];
			for ( int i = 0; i < intArray.length; i++ )
			{
				value[ i ] = intArray[ i ] * ( 1024L * 1024 );
			}
		}

		return value;
	}



	/**
	 * Return array of primitive SHORT data types for <i>key</i>
	 * If <i>key</i> is is not found in configuration file, <i>null</i> is returned
	 */
	public short[] getShortArray( String key )
	{
		Object obj = lookup( key );
		if ( obj instanceof short[] )
		{
			return ( short[] ) obj;
		}
		else
		{
			int[] value = getIntArray( key );
			if ( value != null )
			{
				short[] shortArray = new short[ value.length ];
				for ( int i = 0; i < value.length; i++ )
				{
					shortArray[ i ] = ( short ) value[ i ];
				}
				return shortArray;
			}
		}
		return null;
	}


	/**
	 * Return array of comma separated String values
	 * If <i>key</i> is is not found in configuration file, <i>null</i> is returned
	 */
	public String[] getStringArray( String key )
	{
		// The cast throws ClassCastException when the stored value is not a String.
		String obj = ( String ) lookup( key );
		if ( obj != null )
		{
			if ( obj.indexOf( '\"' ) != -1 )
			{
				return StringUtils.splitQuoted( obj );
			}
			return StringUtils.splitTrimmed( obj, ',' );
		}
		return null;
	}



	// Internal usage method
	private Object lookup( String key )
	{
		return table.get( key.toLowerCase() );
	}



	private short readShort()
	{
		// All multi-byte values in the file are big-endian.
		return ( short )( ( ( ( data[ pos++ ] & 0xff ) << 8 ) + ( data[ pos++ ] & 0xff ) ) );
	}



	private int readUnsignedShort()
	{
		return ( ( ( data[ pos++ ] & 0xff ) << 8 ) + ( data[ pos++ ] & 0xff ) );
	}



	private short readUnsignedByte()
	{
		return ( short )( data[ pos++ ] & 0xff );
	}



	private byte readByte()
	{
		return data[ pos++ ];
	}



	private int readInt()
	{
		return ( ( ( data[ pos++ ] & 0xff ) << 24 ) + ( ( data[ pos++ ] & 0xff ) << 16 ) +
			( ( data[ pos++ ] & 0xff ) << 8 ) + ( data[ pos++ ] & 0xff ) );
	}



	private long readLong()
	{
		return ( ( ( long )( data[ pos++ ] & 0xff ) << 56 ) + ( ( long )( data[ pos++ ] & 0xff ) << 48 ) +
			( ( long )( data[ pos++ ] & 0xff ) << 40 ) + ( ( long )( data[ pos++ ] & 0xff ) << 32 ) +
			( ( long )( data[ pos++ ] & 0xff ) << 24 ) + ( ( long )( data[ pos++ ] & 0xff ) << 16 ) +
			( ( long )( data[ pos++ ] & 0xff ) << 8 ) + ( long )( data[ pos++ ] & 0xff ) );
	}



	private void skip( int length )
	{
		pos += length;
	}



	private String readString( int length )
	{
		String s = new String( data, pos, length );
		pos += length;

		return s;
	}
}
