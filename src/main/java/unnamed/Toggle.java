package unnamed;

/** A key (public or private) given to a SignatureVerifier. */
public class Toggle implements RandomSource
{
	/** true for a private key */
	protected final boolean privateKey;

	public Toggle(boolean privateKey)
	{
		this.privateKey = privateKey;
	}
}
