/*
 * Checked exception with no message or cause, signalling failure by type alone.
 */
package unnamed;

public class HandshakeException extends Exception
{
	public HandshakeException ()
	{
	}
}
