/*
 * Stand-in for the phone's implementation of javax.microedition.pim.Contact (JSR-75): one contact of the
 * contacts file kept by ContactFile. Values are checked as JSR-75 asks (UnsupportedFieldException,
 * FieldFullException, IllegalArgumentException for a wrong type or array length, IndexOutOfBoundsException);
 * attributes a field does not support are dropped, and only one value of a field keeps ATTR_PREFERRED.
 * commit() writes the contact into the file.
 */
package javax.microedition.pim;

import java.util.Vector;

class PhoneContact implements Contact {

	/** One value of a field. */
	static class Value {

		final ContactFile.FieldDef field;

		int attributes;

		final Object data;

		Value(ContactFile.FieldDef field, int attributes, Object data) {
			this.field = field;
			this.attributes = attributes;
			this.data = data;
		}
	}

	private final ContactFile.ListDef def;

	/** The opened list the contact belongs to; null for the copies the file keeps. */
	private final PhoneContactList view;

	/** Values in the order they were added. */
	final Vector values = new Vector();

	final Vector categories = new Vector();

	PhoneContact(ContactFile.ListDef def, PhoneContactList view) {
		this.def = def;
		this.view = view;
	}

	PhoneContact copy(ContactFile.ListDef def, PhoneContactList view) {
		PhoneContact copy = new PhoneContact(def, view);
		for (int i = 0; i < values.size(); i++) {
			Value v = (Value) values.elementAt(i);
			copy.values.addElement(new Value(v.field, v.attributes, v.data));
		}
		for (int i = 0; i < categories.size(); i++) {
			copy.categories.addElement(categories.elementAt(i));
		}
		return copy;
	}

	String uid() {
		return countValues(UID) == 0 ? null : getString(UID, 0);
	}

	/** Adds a value without the checks (the file's own values, already checked). */
	void put(ContactFile.FieldDef field, int attributes, Object data) {
		values.addElement(new Value(field, attributes, data));
	}

	/** True if each value of the template is contained in a value of the same field of this contact. */
	boolean matches(PhoneContact template) {
		for (int i = 0; i < template.values.size(); i++) {
			Value wanted = (Value) template.values.elementAt(i);
			boolean found = false;
			for (int j = 0; j < values.size() && !found; j++) {
				Value v = (Value) values.elementAt(j);
				found = v.field.id == wanted.field.id && contains(v.data, wanted.data);
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	private static boolean contains(Object value, Object wanted) {
		if (value instanceof String) {
			return ((String) value).toLowerCase().indexOf(((String) wanted).toLowerCase()) >= 0;
		}
		if (value instanceof String[]) {
			String[] have = (String[]) value;
			String[] want = (String[]) wanted;
			for (int i = 0; i < want.length; i++) {
				if (want[i] != null && (i >= have.length || have[i] == null || !contains(have[i], want[i]))) {
					return false;
				}
			}
			return true;
		}
		if (value instanceof byte[]) {
			return java.util.Arrays.equals((byte[]) value, (byte[]) wanted);
		}
		return value.equals(wanted);
	}

	public int[] getFields() {
		Vector ids = new Vector();
		for (int i = 0; i < values.size(); i++) {
			Integer id = new Integer(((Value) values.elementAt(i)).field.id);
			if (!ids.contains(id)) {
				ids.addElement(id);
			}
		}
		int[] fields = new int[ids.size()];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = ((Integer) ids.elementAt(i)).intValue();
		}
		return fields;
	}

	public int countValues(int field) {
		supported(field);
		int count = 0;
		for (int i = 0; i < values.size(); i++) {
			if (((Value) values.elementAt(i)).field.id == field) {
				count++;
			}
		}
		return count;
	}

	public int getAttributes(int field, int index) {
		return value(field, index, -1).attributes;
	}

	public int getPreferredIndex(int field) {
		int count = countValues(field);
		for (int i = 0; i < count; i++) {
			if ((getAttributes(field, i) & ATTR_PREFERRED) != 0) {
				return i;
			}
		}
		return -1;
	}

	public String getString(int field, int index) {
		return (String) value(field, index, STRING).data;
	}

	public String[] getStringArray(int field, int index) {
		return (String[]) ((String[]) value(field, index, STRING_ARRAY).data).clone();
	}

	public byte[] getBinary(int field, int index) {
		return (byte[]) ((byte[]) value(field, index, BINARY).data).clone();
	}

	public boolean getBoolean(int field, int index) {
		return ((Boolean) value(field, index, BOOLEAN).data).booleanValue();
	}

	public long getDate(int field, int index) {
		return ((Long) value(field, index, DATE).data).longValue();
	}

	public int getInt(int field, int index) {
		return ((Integer) value(field, index, INT).data).intValue();
	}

	public void addString(int field, int attributes, String value) {
		if (value == null) {
			throw new NullPointerException();
		}
		add(field, attributes, STRING, value);
	}

	public void addStringArray(int field, int attributes, String[] value) {
		ContactFile.FieldDef def = checked(field, STRING_ARRAY);
		if (value.length != def.arraySize) {
			throw new IllegalArgumentException(def.name + " takes " + def.arraySize + " elements, not " + value.length);
		}
		boolean empty = true;
		for (int i = 0; i < value.length; i++) {
			empty &= value[i] == null;
		}
		if (empty) {
			throw new IllegalArgumentException("All elements are null");
		}
		add(field, attributes, STRING_ARRAY, value.clone());
	}

	public void addBinary(int field, int attributes, byte[] value, int offset, int length) {
		if (offset < 0 || length <= 0 || offset + length > value.length) {
			throw new IllegalArgumentException("Bad offset or length");
		}
		byte[] data = new byte[length];
		System.arraycopy(value, offset, data, 0, length);
		add(field, attributes, BINARY, data);
	}

	public void addBoolean(int field, int attributes, boolean value) {
		add(field, attributes, BOOLEAN, Boolean.valueOf(value));
	}

	public void addDate(int field, int attributes, long value) {
		add(field, attributes, DATE, new Long(value));
	}

	public void addInt(int field, int attributes, int value) {
		add(field, attributes, INT, new Integer(value));
	}

	public void removeValue(int field, int index) {
		values.removeElement(value(field, index, -1));
	}

	public String[] getCategories() {
		String[] names = new String[categories.size()];
		categories.copyInto(names);
		return names;
	}

	public void addToCategory(String category) throws PIMException {
		if (category == null) {
			throw new NullPointerException();
		}
		if (view == null || !view.isCategory(category)) {
			throw new PIMException("\"" + category + "\" is not a category of the list");
		}
		if (!categories.contains(category)) {
			categories.addElement(category);
		}
	}

	public void commit() throws PIMException {
		if (view == null) {
			throw new PIMException("The contact belongs to no opened list");
		}
		view.commit(this);
	}

	private void add(int field, int attributes, int type, Object data) {
		ContactFile.FieldDef def = checked(field, type);
		if (def.maxValues > 0 && countValues(field) >= def.maxValues) {
			throw new FieldFullException(def.name + " holds only " + def.maxValues + " value");
		}
		attributes &= def.attributes;
		if ((attributes & ATTR_PREFERRED) != 0) {
			for (int i = 0; i < values.size(); i++) {
				Value v = (Value) values.elementAt(i);
				if (v.field.id == field) {
					v.attributes &= ~ATTR_PREFERRED;
				}
			}
		}
		put(def, attributes, data);
	}

	private ContactFile.FieldDef checked(int field, int type) {
		ContactFile.FieldDef def = supported(field);
		if (def.type != type) {
			throw new IllegalArgumentException("Field " + def.name + " is not of type " + ContactFile.TYPES[type]);
		}
		return def;
	}

	private ContactFile.FieldDef supported(int field) {
		ContactFile.FieldDef def = ContactFile.field(this.def, field);
		if (def == null) {
			throw new UnsupportedFieldException("Field " + field + " is not supported");
		}
		return def;
	}

	/** The index-th value of the field, checked against the expected type (-1: any). */
	private Value value(int field, int index, int type) {
		ContactFile.FieldDef def = type < 0 ? supported(field) : checked(field, type);
		int count = 0;
		for (int i = 0; i < values.size(); i++) {
			Value v = (Value) values.elementAt(i);
			if (v.field.id == field && count++ == index) {
				return v;
			}
		}
		throw new IndexOutOfBoundsException(def.name + " has no value " + index);
	}
}
