/*
 * Callback interface that passes a FormBase to a registered listener.
 */
package unnamed;

public interface ResultListener {
	public void onResult(FormBase formBase);
}
