/**
 * Serial packet encoder and decoder.
 */
public class PacketCodec {
	
	// Buffer state.
	public int writePos = 0; // Position to write next byte to.
	private byte[] buffer; // Current output buffer.
	public String tag = "";
	private long bitBuffer = 0; 
	private int[] history = new int[8];
	public int dataFlags = 0;
	public int readPos = 0;
	public int lastValue = 0;
	
	
	public static final byte[] EMPTY_BYTES = null;
	
	
	/**
	 * Constructor.
	 */
	public PacketCodec() {
		 buffer = new byte[8640];
	}
	
	
	/**
	 * Write a serial integer to the queue.
	 */
	public void writeFrame(long dt, int keys) {
		
		byte b = (byte)dt;

		// Multi-byte value.
		if (keys != 0) {
			writeByte((byte)(b | 0xffffff80)); // | 10000000
			// Only the low 16 bits of keys are written.
			writeShort(keys);
		
		// Single-byte value.
		} else {
			writeByte((byte)(b & 0x7f)); // & 01111111
		}
	}
	
	
	/**
	 * Fetch the next integer.
	 */
	public int readFrame() {

		// Read the next byte.
		int v = 0;
		byte b = readByte();
		// The flag bit decides whether two more bytes are consumed, so reads must follow the same
		// order as the writes.
		if ((b & ~0x7f) != 0) // & ~01111111
			v = readShort();
		return (b & 0x7f) << 16 | v; // & 01111111
	}
	
	
	/**
	 * Write a single byte.
	 */
	private void writeByte(byte b) {
		
		// Make room.
		if (writePos >= buffer.length) {
			// Each time the buffer fills, it grows by a fixed 4320 bytes.
			byte newBuffer[] = new byte[buffer.length + 8640 / 2];
			System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
			buffer = newBuffer;
		}
		buffer[writePos ++] = b;
	}
	
	
	/**
	 * Write a 2-byte unsigned short.
	 */
	private void writeShort(int v) {
		writeByte((byte)(v >> 8 & 0xff));
		writeByte((byte)(v & 0xff));
	}
	
	
	/**
	 * Read a single byte from the packet.
	 */
	private byte readByte() {
		return buffer[readPos ++];
	}
	
	
	/**
	 * Read a 2-byte unsigned short.
	 */
	private int readShort() {
		return ((buffer[readPos ++] & 0xff) << 8 | buffer[readPos ++] & 0xff);
	}
}
