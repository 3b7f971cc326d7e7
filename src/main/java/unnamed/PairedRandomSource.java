package unnamed;

// a RandomSource pairing a CryptoRandom with another RandomSource

public class PairedRandomSource implements RandomSource {

	private CryptoRandom primary;
	private RandomSource secondary;

	public CryptoRandom getPrimary() {
		return primary;
	}

	public RandomSource getSecondary() {
		return secondary;
	}
	
}
