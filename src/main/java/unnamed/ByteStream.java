/*
 * Abstracts a byte channel that reports how many bytes are pending and supports writing and
 * reading byte arrays.
 */
package unnamed;

public interface ByteStream {

	int available();

	void writeByte(byte b);

	void write(byte[] data, int offset, int length);

	int read(byte[] data, int offset);

}
