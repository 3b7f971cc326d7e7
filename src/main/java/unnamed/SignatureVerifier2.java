/*
 * Verifies strings that carry their own signature, where the last two characters are a hex offset
 * splitting the payload from a hex-encoded signature. verifySignedString extracts these parts and
 * calls verifySignature, which splits the signature bytes into r and s, hashes the payload with
 * SHA-1 and checks the pair against the key. The payload is returned, or VerificationException is
 * thrown.
 */
package unnamed;

public final class SignatureVerifier2 {
	
	public static String verifySignedString(ProfileTask pub, String signed)throws VerificationException{
		if(signed == null || signed.length() < (1 + 2))throw new VerificationException("Corrupted buffer, cannot process signature");
		
		int index = 0;
		try {
			// For "hi" + signature hex + "02", index is 2, so the payload is "hi"; two hex digits
			// cap the payload at 255 characters.
			index = Integer.parseInt(signed.substring(signed.length() - 2, signed.length()), 16);
		} catch (NumberFormatException nfe) {
			throw new VerificationException("Corrupted buffer, cannot process signature");
		}
		if( index >= signed.length() - 2)throw new VerificationException("Corrupted buffer, cannot process signature");
		
		final String request = signed.substring(0, index);
		
		if(!verifySignature(pub, request.getBytes(), ByteUtil.hexToBytes(signed.substring(index, signed.length() - 2))))
			throw new VerificationException();	
		
		return request;
		
	}
	
	public static boolean verifySignature(ProfileTask pub, byte[] aDataToVerify,
			byte[] signatureSegment)throws VerificationException
	{
		if (signatureSegment == null || signatureSegment.length == 0
				|| aDataToVerify == null || aDataToVerify.length == 0)
			throw new VerificationException("Corrupted buffer, cannot process signature");

		int offset = 0;
		int signOffset = 0;
		// The first byte gives r's length, 0 to 255 after masking.
		int aRLength = (signatureSegment[offset++] & 0xff);
		signOffset += aRLength;
		// At least one byte must remain for s: with 10 bytes, an r length of 8 leaves one s byte,
		// while 9 is rejected.
		if (signOffset + 1 >= signatureSegment.length)
			throw new VerificationException("Corrupted buffer, cannot process signature");
		byte[] rArray = new byte[aRLength];
		System.arraycopy(signatureSegment, offset, rArray, 0, rArray.length);
		offset = offset + aRLength;

		int aSLength = signatureSegment.length - offset;
		if (aSLength <= 0)
			throw new VerificationException("Corrupted buffer, cannot process signature");
		byte[] sArray = new byte[aSLength];
		System.arraycopy(signatureSegment, offset, sArray, 0, sArray.length);

		Sha1Digest dig = new Sha1Digest();
		dig.updateBytes(aDataToVerify, 0, aDataToVerify.length);
		byte[] digest = new byte[dig.getDigestLength()];
		dig.finish(digest, 0);
		SignatureVerifier ver = new SignatureVerifier();

		ver.init(false, pub);
		if (!ver.verify(digest, new DataBlock(rArray), new DataBlock(sArray))) {
			return false;
		}
		return true;
	}
	
	
}
