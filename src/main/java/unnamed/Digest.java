package unnamed;

/** A message digest (SHA-1 here). */
public interface Digest
{
	int getDigestLength();

	void updateByte(byte b);

	void updateBytes(byte[] b, int offset, int length);

	/** Pads, writes the digest at out[offset] and resets; returns its length. */
	int finish(byte[] out, int offset);

	void reset();
}
