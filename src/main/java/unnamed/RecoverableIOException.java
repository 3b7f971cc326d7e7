/*
 * An IOException subtype whose only state is the given message.
 */
package unnamed;

import java.io.IOException;

public class RecoverableIOException extends IOException{
    public RecoverableIOException(String message) {
        super(message);
    }
}
