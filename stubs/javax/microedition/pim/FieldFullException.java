/*
 * Stand-in for javax.microedition.pim.FieldFullException of JSR-75 (PIM Optional Package): a value was added
 * to a field that holds no more values. Only the members the application and this stand-in use.
 */
package javax.microedition.pim;

public class FieldFullException extends RuntimeException {

	public FieldFullException(String message) {
		super(message);
	}
}
