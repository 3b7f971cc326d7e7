package unnamed;

/**
 * Checked exception for signaling errors.
 */
public class ServiceException extends Exception {

    /** Default Constructor */
    public ServiceException() {
        super();
    }

    /** Constructor with a detail message */
    public ServiceException(String message) {
        super(message);
    }
}
