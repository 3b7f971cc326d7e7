package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Listener of one server exchange: the request is written with send()
 * (and flush() for an attachment), the reply read with receive().
 */
public interface Connection
{
	/** The session was granted: the request can be sent. */
	void start();

	/** The exchange failed before the session was granted. */
	void handleError(Throwable t);

	void send(OutputStream os) throws IOException;

	void receive(InputStream is) throws IOException;

	/** The reply has been read. */
	void stop();

	/** The exchange failed after the session was granted. */
	void handleFailure(Throwable t);

	/** True when an attachment follows the request (written by flush). */
	boolean isConnected();

	void flush(OutputStream os) throws IOException;
}
