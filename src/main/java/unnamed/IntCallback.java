package unnamed;

/**
 * Common interface for all the objects that can handle callbacks containing an int value.
 */

public interface IntCallback {
    public void onValue(int value);
}
