package unnamed;

/**
 * Saving a profile was stopped, because a field is missing or wrong.
 */
public class SaveAbortedException extends ScreenException {

	public SaveAbortedException() {
		super("Saving aborted");
	}
}
