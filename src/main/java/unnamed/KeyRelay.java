/*
 * Holds one static IndexListener and forwards each reported error code to it, dropping codes while
 * none is set.
 */
package unnamed;

public final class KeyRelay {
    private static IndexListener errorHandler;

    public static final void setErrorHandler(IndexListener handler) {
        errorHandler = handler;
    }

    public static final void reportError(short errorCode) {
        if (errorHandler != null) {
            errorHandler.onIndexChanged(errorCode);
        }
    }
}
