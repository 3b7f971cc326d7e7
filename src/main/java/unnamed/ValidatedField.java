package unnamed;

/** Base of the checked inputs: the texts their errors carry. */
public class ValidatedField
{
	/**
	 * All three stay null until a subclass sets them.
	 */
	protected String errorMessage;
	protected String rangeMessage;
	protected String fieldName;

	public ValidatedField()
	{
	}
}
