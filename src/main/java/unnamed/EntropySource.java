package unnamed;

// source producing a pseudo-random byte stream

public interface EntropySource {
    
	// fills the array with random bytes
	public void fillBytes(byte []b);

	// feeds a seed value to this generator
	public void seed(long seed);

}
