package unnamed;

public class SignatureVerifier {
	
	BaseTask keys;
	CryptoRandom random;
	
	public SignatureVerifier() {}

	/*
	 * Initialises the SignatureVerifier. If sign is true, key is either a
	 * PairedRandomSource holding a random source and a PrivateKey, or a
	 * PrivateKey itself; otherwise key must be a ProfileTask, which is used
	 * for verification.
	 */
	public void init(boolean sign, RandomSource key) {
		// A key of the wrong type fails the cast here with a ClassCastException.
		if (sign) {
			if (key instanceof PairedRandomSource) {
				PairedRandomSource prs = (PairedRandomSource)key;
				random = prs.getPrimary();
				keys = (PrivateKey)prs.getSecondary();
			} else {
				random = new CryptoRandom();
				keys = (PrivateKey)key;
			}
		} else {
			keys = (ProfileTask) key;
		}
	}
	
	/* Verifier */
	public boolean verify(byte hash[], DataBlock alpha, DataBlock beta) {
		// Requires init(false, ...) first, because keys is later cast to ProfileTask.
		Callback2 parameters = keys.getParams();
		DataBlock z = toFieldElement(parameters.getOrder(), hash); // hash truncated to the order's bit length
		DataBlock zero = DataBlock.fromLong(0L);
		// Both values must lie in 1..order-1. Zero is rejected before modInverse, since zero has
		// no inverse.
		if (zero.compareTo(alpha) >= 0 || parameters.getOrder().compareTo(alpha) <= 0)
			return false;
		if (zero.compareTo(beta) >= 0 || parameters.getOrder().compareTo(beta) <= 0)
			return false;
		DataBlock w = beta.modInverse(parameters.getOrder());
		DataBlock zw = z.multiply(w).mod(parameters.getOrder());
		DataBlock aw = alpha.multiply(w).mod(parameters.getOrder());
		return parameters.getGenerator().pow(zw, parameters.getModulus()).multiply(
				((ProfileTask) keys).getY().pow(aw, parameters.getModulus()))
				.mod(parameters.getModulus()).mod(parameters.getOrder()).equals(alpha);
		}
	
	/**
	 * Keeps only the leading whole bytes of the hash. With a 160-bit order and a 32-byte hash, the
	 * first 20 bytes are used, read as a non-negative number.
	 */
	private DataBlock toFieldElement(DataBlock prime, byte[] h) {
		if (prime.bitLength() >= h.length*8) {
			return new DataBlock(1, h);
		}
		byte data[] = new byte[prime.bitLength()/8];
		System.arraycopy(h, 0, data, 0, data.length);
		return new DataBlock(1, data);
	}
}
