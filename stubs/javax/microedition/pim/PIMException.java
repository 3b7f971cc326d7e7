/*
 * Stand-in for javax.microedition.pim.PIMException of JSR-75 (PIM Optional Package), which no Maven
 * repository serves. Only the members the application and this stand-in use.
 */
package javax.microedition.pim;

public class PIMException extends Exception {

	public PIMException() {
		super();
	}

	public PIMException(String message) {
		super(message);
	}
}
