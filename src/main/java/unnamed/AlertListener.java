/*
 * Callback pair that implementers receive when something starts and when it stops.
 */
package unnamed;

public interface AlertListener {

	public abstract void onStart();

	public abstract void onStop();

}
