/*
 * Stand-in for javax.microedition.pim.UnsupportedFieldException of JSR-75 (PIM Optional Package): the list
 * does not support the field. Only the members the application and this stand-in use.
 */
package javax.microedition.pim;

public class UnsupportedFieldException extends RuntimeException {

	public UnsupportedFieldException(String message) {
		super(message);
	}
}
