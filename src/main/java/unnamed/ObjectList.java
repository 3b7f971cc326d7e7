package unnamed;

import java.util.Vector;

/**
 * A growable list of objects, kept in a Vector.
 */
public class ObjectList {

	private final Vector elements;

	public ObjectList() {
		elements = new Vector();
	}

	public ObjectList(int capacity) {
		elements = new Vector(capacity);
	}

	public void add(Object element) {
		elements.addElement(element);
	}

	public Object get(int index) {
		return elements.elementAt(index);
	}

	/**
	 * Replaces the element at the given index and returns the one it held.
	 */
	public Object set(int index, Object element) {
		Object previous = elements.elementAt(index);
		elements.setElementAt(element, index);
		return previous;
	}

	public Object removeAt(int index) {
		Object removed = elements.elementAt(index);
		elements.removeElementAt(index);
		return removed;
	}

	public void clear() {
		elements.removeAllElements();
	}

	public int size() {
		return elements.size();
	}

	/**
	 * Fills the given array with the elements and returns it.
	 */
	public Object[] toArray(Object[] target) {
		elements.copyInto(target);
		return target;
	}
}
