package unnamed;

/** Marker of what a SignatureVerifier is initialised with: a key, or a key with its random source. */
public interface RandomSource
{
}
