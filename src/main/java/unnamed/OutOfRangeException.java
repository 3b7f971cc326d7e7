package unnamed;

/** A value (such as a protocol version) outside the range the code handles. */
public class OutOfRangeException extends Exception
{
	public OutOfRangeException()
	{
		super();
	}

	public OutOfRangeException(String message)
	{
		super(message);
	}
}
