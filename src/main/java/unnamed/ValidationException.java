package unnamed;

public class ValidationException extends Exception {

	/**
	 * Creates a new exception
	 */
	public ValidationException() {
		super();
	}
	
	/**
	 * Creates a new exception
	 * 
	 * @param message special failure message
	 */
	public ValidationException(String message){
		super(message);
	}

}
