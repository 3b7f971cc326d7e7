/*
 * Vector that records whether it was changed through its overridden add, insert, set and remove
 * methods; isDirty reports the flag and markClean resets it.
 */
package unnamed;

import java.util.Vector;

public class ProfileList extends Vector {

	/**
	 * Transient, so a deserialized list starts with the default false, that is clean.
	 */
	private transient boolean modified = false;

	public ProfileList() {
	}

	/**
	 * Copies through super.addElement so the new list starts clean rather than dirty.
	 */
	public ProfileList(Vector vector) {
		super(vector.size());
		for (int n = 0; n < vector.size(); n++) {
			super.addElement(vector.elementAt(n));
		}
	}

   	public void removeAllElements() {
		super.removeAllElements();
		modified = true;
	}

	public void addElement(Object o) {
		super.addElement(o);
		modified = true;
	}

	public boolean removeElement(Object o) {
		if (super.removeElement(o)) {
			modified = true;
			return true;
		}
		return false;
	}

	public void removeElementAt(int x) {
		super.removeElementAt(x);
		modified = true;
	}

	public void insertElementAt(Object o, int x) {
		super.insertElementAt(o, x);
		modified = true;
	}

	public void setElementAt(Object o, int x) {
		super.setElementAt(o, x);
		modified = true;
	}

	public boolean isDirty() {
		return modified;
	}

	public void markClean() {
		modified = false;
	}
}
