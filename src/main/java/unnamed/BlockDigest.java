/*
 * Buffers bytes into fixed blocks, handing each full block to the subclass's processBlock and
 * counting bytes. finish appends 0x80, zero-pads to a block boundary, passes the unpadded bit
 * length to processLength, then calls computeDigest.
 */
package unnamed;

public abstract class BlockDigest implements Digest {

	private byte[] buffer   = new byte[4];
    private int bufferPos   = 0;
    private long byteCount;

    protected BlockDigest() { }

    public void updateByte(byte b) {
        buffer[bufferPos++] = b;
        if(bufferPos == buffer.length) {
            processBlock(buffer, 0);
            bufferPos = 0;
        }
        byteCount++;
    }

    public void updateBytes(byte[] b, int offset, int length) {
        // Empties a partly filled buffer byte by byte, so whole blocks below read straight from b.
        while(bufferPos != 0 && length > 0) {
            updateByte(b[offset]);
            offset++;
            length--;
        }
        // Strict > leaves the last full block to updateByte, e.g. 8 bytes process one block here,
        // four via the loop below.
        while(length > buffer.length) {
            processBlock(b, offset);
            offset += buffer.length;
            length -= buffer.length;
            byteCount += buffer.length;
        }
        while(length > 0) {
            updateByte(b[offset]);
            offset++;
            length--;
        }
    }

    public void finish() {
        // Taken before padding: 5 bytes give 40 bits, then 0x80 and two zeros fill the block.
        long bits = byteCount << 3;

        /* Add the pad bytes. */
        updateByte((byte)128);
        while(bufferPos != 0) {
            updateByte((byte)0);
        }
        processLength(bits);

        computeDigest();
    }

    public void reset() {
        byteCount = 0;
        bufferPos = 0;
        for(int i = 0; i < buffer.length; i++) {
            buffer[i] = 0;
        }
    }

    public int getBlockSize() {
        return 64;
    }

    protected abstract void processBlock(byte[] b, int offset);

    protected abstract void processLength(long bitLength);

    protected abstract void computeDigest();

}
