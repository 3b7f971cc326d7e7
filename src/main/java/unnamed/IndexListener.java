/*
 * A callback that receives a short index whenever that index changes.
 */
package unnamed;

public interface IndexListener {
	void onIndexChanged(short idx);
}
