package unnamed;

import java.util.Random;

/**
 * A Random whose values all come from the EntropySource rather than from the seed state of Random.
 * This is why next and nextInt read bytes from fillBytes.
 */
public class CryptoRandom extends Random {

	protected EntropySource generator;
	
	// shared instance
	private static CryptoRandom shared=new CryptoRandom(new CounterModeStream(new Sha1Digest()));
	
	public CryptoRandom() {
        super(0l);
        generator = new CounterModeStream(new Sha1Digest());
        // seed the numbers from system time
        setSeed(System.currentTimeMillis());		
	}
	
	protected CryptoRandom(EntropySource source) {
		 super(0l);
	     generator = source;
	}
	
	public void fillBytes(byte[] b) {
		generator.fillBytes(b);
	}
	
	public void setSeed(long seed) {
		// the Random constructor calls setSeed(0) before the
		// generator is set
		if (seed != 0) {
		    generator.seed( seed);
		}
    }
	
	
	 /**
     * This method returns the next 32 bits from the stream.
     */
    public int nextInt() {
        byte[] b = new byte[4];
        fillBytes(b);
        int rc = 0;
        for (int i=0; i < 4; ++i) {
            // Big-endian: bytes 01 02 03 04 give 0x01020304.
            rc = (rc << 8) + (b[i] & 255);
        }
        return rc;
    }
    
    protected final int next(int bits) {
    	  // how many bytes are needed
          int cnt = (bits + 7) / 8;
          byte[] b = new byte[cnt];
          fillBytes(b);
          int result = 0;
          // turn the bytes into a bit stream;
          for (int i=0; i < cnt; ++i) {
              result = (result << 8) + (b[i] & 255);
          }
          // For bits = 20, three bytes are read and the low 20 bits are kept. For bits = 32, the
          // mask is -1 and every bit is kept.
          int mask = (int) ((1L << bits) - 1);
          return result & mask;
    }
}
