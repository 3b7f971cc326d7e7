/*
 * Wraps an output stream so that every byte written goes into a digest and, until stopPassThrough
 * is called, is also forwarded to the target. close finishes the digest and keeps its bytes for
 * getCaptured. Writes after close, and getCaptured before close, both throw IllegalStateException.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public class CapturingOutputStream extends OutputStream {

	private final OutputStream target;
	private final Sha1Digest digest = new Sha1Digest();
	private boolean passThrough = true;
	/**
	 * -1 while the stream is open; close sets it to the length that finish reports, which also
	 * blocks any further writes.
	 */
	private int capturedLength = -1;
	private byte[] captured;

	private CapturingOutputStream() {
		super();
		this.target = null;
	}

	public CapturingOutputStream(OutputStream target) {
		super();
		this.target = target;
	}

	public void write(int b) throws IOException {

		if (capturedLength != -1) {
			throw new IllegalStateException();
		}

		// Only the low eight bits of b are digested, which are the bits OutputStream.write(int)
		// sends to the target.
		digest.updateByte((byte) (b & 0xFF));

		if (passThrough) {
			target.write(b);
		}
	}

	public void write(byte[] bytes) throws IOException {
		if (capturedLength != -1) {
			throw new IllegalStateException();
		}

		digest.updateBytes(bytes, 0, bytes.length);

		if (passThrough) {
			target.write(bytes);
		}
	}

	public void write(byte[] bytes, int off, int len) throws IOException {
		if (capturedLength != -1) {
			throw new IllegalStateException();
		}

		digest.updateBytes(bytes, off, len);

		if (passThrough) {
			target.write(bytes, off, len);
		}
	}

	/**
	 * Bytes written after this still reach the digest but no longer reach the target.
	 */
	public void stopPassThrough() {
		this.passThrough = false;
	}

	public void close() throws IOException {
		// OutputStream.close does nothing, so the target stays open here.
		super.close();

		final byte[] bytes = new byte[digest.getDigestLength()];
		this.capturedLength = digest.finish(bytes, 0);
		this.captured = new byte[capturedLength];
		// Copies only the length that finish reports, so captured holds exactly the digest bytes.
		System.arraycopy(bytes, 0, this.captured, 0, capturedLength);
	}

	public byte[] getCaptured() {
		if (capturedLength == -1) {
			throw new IllegalStateException();
		}
		return captured;
	}

}
