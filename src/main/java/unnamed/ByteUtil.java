/*
 * Converts between big-endian byte sequences and Java integers, and between hexadecimal text and
 * bytes. Each reader takes the most significant byte at the given offset, shifts it left, and adds
 * each following byte below it. Each writer does the reverse with right shifts and an 8-bit mask.
 * The fixed-size readers, writeInt and writeLong check the buffer end before touching it, while
 * writeLongWidth and the unsigned writers check only their arguments. The hex decoder relies on
 * hexDigitValue for each digit.
 */
package unnamed;

public class ByteUtil {

	/**
	 * Reads eight bytes as a signed long; the check offset + 7 < buf.length makes sure the last
	 * byte, at offset + 7, exists before any byte is read.
	 */
	public static long readLong(byte[] buf, int offset) {
		if (buf != null && offset + 7 < buf.length) {
			return ((((long)buf[offset++]) & 255L) << 56) +
			((((long)buf[offset++]) & 255L) << 48) +
			((((long)buf[offset++]) & 255L) << 40) +
			((((long)buf[offset++]) & 255L) << 32) +
			((((long)buf[offset++]) & 255L) << 24) +
			((((long)buf[offset++]) & 255L) << 16) +
			((((long)buf[offset++]) & 255L) << 8) +
			((long)buf[offset] & 255);
		} else
			throw new ArrayIndexOutOfBoundsException(buf.length + offset);
	}

	/**
	 * The result is signed: a first byte of 0x80 or more sets the sign bit, so bytes FF FF FF FE
	 * give -2.
	 */
	public static int readInt(byte[] buf, int offset) {
		if (buf != null && offset + 3 < buf.length)
			return ((buf[offset++] & 255) << 24) +
			((buf[offset++] & 255) << 16) + 
			((buf[offset++] & 255) << 8) + 
			(buf[offset] & 255);
		else
			throw new ArrayIndexOutOfBoundsException(buf.length + offset);
	}

	/**
	 * The two bytes FF FE add up to 65534, which the short cast turns into -2; readUnsignedShort
	 * keeps 65534 instead.
	 */
	public static short readShort(byte[] buf, int offset) {
		if (buf != null && offset + 1 < buf.length)
			return (short)(((buf[offset++] & 255) << 8) + (buf[offset] & 255));
		else
			throw new ArrayIndexOutOfBoundsException(buf.length + offset);
	}

	/**
	 * Reads width bytes big-endian with no explicit bounds check, so a read past the end throws
	 * from the array access itself; bytes 01 02 03 with width 3 give 0x010203, which is 66051.
	 */
	public static long readLongWidth(byte[] buf, int offset, int width) {
		long v = 0L;

		if (width <= 0)
			throw new IllegalArgumentException(String.valueOf(width));

		for (int n = width - 1; n >= 0; n--)
			v += ((long)(buf[offset++]) & 255L) << (8 * n);

		return v;
	}

	/**
	 * Builds the value in long arithmetic so the top bit stays positive: bytes FF FF FF FF give
	 * 4294967295 instead of the -1 that readInt returns.
	 */
	public static long readUnsignedInt(byte[] buf, int offset) {
		if (buf != null && offset + 3 < buf.length)
			return ((((long)buf[offset++]) & 255L) << 24) +
			((((long)buf[offset++]) & 255L) << 16) + 
			((((long)buf[offset++]) & 255L) << 8) + 
			(((long)buf[offset]) & 255L);
		else
			throw new ArrayIndexOutOfBoundsException(buf.length);
	}

	public static int readUnsignedShort(byte[] buf, int offset) {
		if (buf != null && offset + 1 < buf.length)
			return ((buf[offset++] & 255) << 8) + (buf[offset] & 255);
		else
			throw new ArrayIndexOutOfBoundsException(buf.length);
	}

	/**
	 * Because width is limited to 1 through 7 bytes, the bound 1L << width * 8 never reaches the
	 * sign bit; width 2 accepts values up to 65535 and rejects 65536.
	 */
	public static void writeLongWidth(long value, byte[] buf, int offset, int width) {
		if (width <= 0 || width > 7)
			throw new IllegalArgumentException();
		// value must fit into the given number of bytes
		if (value >= 1L << width * 8)
			throw new IllegalArgumentException();
		for (int n = width - 1; n >= 0; n--)
			buf[offset++] = (byte)(int)(value >> 8 * n & 255L);
	}

	/**
	 * Checks the whole eight-byte range first, so a buffer that is too short is left unchanged.
	 */
	public static void writeLong(long value, byte[] buf, int offset) {
		if (offset + 7 >= buf.length)
			throw new ArrayIndexOutOfBoundsException(buf.length);
		buf[offset++] = (byte)(int)(value >> 56 & 255L);
		buf[offset++] = (byte)(int)(value >> 48 & 255L);
		buf[offset++] = (byte)(int)(value >> 40 & 255L);
		buf[offset++] = (byte)(int)(value >> 32 & 255L);
		buf[offset++] = (byte)(int)(value >> 24 & 255L);
		buf[offset++] = (byte)(int)(value >> 16 & 255L);
		buf[offset++] = (byte)(int)(value >> 8 & 255L);
		buf[offset] = (byte)(int)(value & 255L);
	}

	public static void writeInt(int value, byte[] buf, int offset) {
		if (offset + 3 >= buf.length)
			throw new ArrayIndexOutOfBoundsException(buf.length);
		buf[offset++] = (byte)(value >> 24 & 255);
		buf[offset++] = (byte)(value >> 16 & 255);
		buf[offset++] = (byte)(value >> 8 & 255);
		buf[offset] = (byte)(value & 255);
	}

	/**
	 * Only the upper bound of the value is checked; the four bytes are written with no buffer
	 * check, so a short buffer throws from the array access.
	 */
	public static void writeUnsignedInt(long value, byte[] buf, int offset) {
		if (value > 4294967295L) {
			throw new IllegalArgumentException(String.valueOf(value));
		} else {
			buf[offset++] = (byte)(int)(value >> 24 & 255L);
			buf[offset++] = (byte)(int)(value >> 16 & 255L);
			buf[offset++] = (byte)(int)(value >> 8 & 255L);
			buf[offset++] = (byte)(int)(value & 255L);
			return;
		}
	}

	/**
	 * Same layout as writeUnsignedInt with two bytes: 65535 is the largest accepted value.
	 */
	public static void writeUnsignedShort(int value, byte[] buf, int offset) {
		if (value > 65535) {
			throw new IllegalArgumentException(String.valueOf(value));
		} else {
			buf[offset++] = (byte)(value >> 8 & 255);
			buf[offset] = (byte)(value & 255);
			return;
		}
	}

	public static final byte[] hexToBytes(String hexString) {
		return hexToBytes(hexString, 0);
	}

	/**
	 * Copies the first offset characters unchanged, one byte each, then decodes the rest two
	 * characters per byte, so the rest must have even length. For "AB1F" with offset 2 the result
	 * is three bytes: 'A', 'B', then 0x1F, which is 1 << 4 | 15 = 31.
	 */
	public static final byte[] hexToBytes(String hexString, int offset) {
		if (hexString == null || hexString.length() == 0 || offset < 0 || offset > hexString.length()) {
			throw new IllegalArgumentException();
		} else {
			int len = hexString.length();
			int dataLen = (len - offset) / 2;
			if (dataLen * 2 != len - offset)
				throw new IllegalArgumentException();
			byte data[] = new byte[dataLen + offset];
			int n;

			// the first offset characters are copied as raw bytes
			for (n = 0; n < offset; n++) { 
				data[n] = (byte)hexString.charAt(n);
			}
			// Each pass consumes two characters: the body moves pos on to the low digit, and the
			// loop header then steps past it.
			for (int pos = n; pos < len; pos++)
			{
				byte hi = (byte)(hexDigitValue(hexString.charAt(pos++)) << 4);
				byte lo = hexDigitValue(hexString.charAt(pos));
				data[n++] = (byte)(hi | lo);
			}

			return data;
		}
	}

	/**
	 * Accepts both letter cases: 'A' - 55 and 'a' - 87 both give 10, and '0' - 48 gives 0; any
	 * other character throws.
	 */
	public static final byte hexDigitValue(char digit) {
		if (digit >= 'A' && digit <= 'F')
			return (byte)(digit - 55);
		if (digit >= 'a' && digit <= 'f')
			return (byte)(digit - 87);
		if (digit >= '0' && digit <= '9')
			return (byte)(digit - 48);
		else
			throw new IllegalArgumentException(String.valueOf(digit));
	}
}
