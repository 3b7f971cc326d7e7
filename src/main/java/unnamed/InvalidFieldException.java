package unnamed;

/** A field whose value has not the expected form; the message is the field's name. */
public class InvalidFieldException extends ValidationException
{
	public InvalidFieldException(String fieldName)
	{
		super(fieldName);
	}
}
