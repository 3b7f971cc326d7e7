package unnamed;

/** A signature that is corrupted or does not verify. */
public class VerificationException extends Exception
{
	public VerificationException()
	{
		// No message, so getMessage() returns null.
		super();
	}

	public VerificationException(String message)
	{
		super(message);
	}
}
