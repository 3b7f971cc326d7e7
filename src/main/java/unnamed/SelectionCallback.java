/*
 * Callback pairing a boolean test on an Alert with a no-argument completion hook.
 */
package unnamed;

public interface SelectionCallback {
    boolean matches(Alert alert);

    void onFinished();
}
