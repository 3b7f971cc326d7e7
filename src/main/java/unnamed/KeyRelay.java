package unnamed;

public final class KeyRelay {
    private static IndexListener keyHandler;

    public static final void setKeyHandler(IndexListener indexListener) {
        keyHandler = indexListener;
    }

    public static final void dispatchKey(short keyCode) {
        if (keyHandler != null) {
            keyHandler.onIndexChanged(keyCode);
        }
    }
}
