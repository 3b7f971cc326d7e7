package unnamed;

/** Told when a count (the Pleexos points) changes. */
public interface Listener
{
	void onChanged(int oldValue, int newValue);
}
