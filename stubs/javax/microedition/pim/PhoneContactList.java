/*
 * Stand-in for the phone's implementation of javax.microedition.pim.ContactList (JSR-75): one opened address
 * book of the contacts file kept by ContactFile. It knows the list by name and reads the file's current
 * state on each call; READ_ONLY lists refuse changes with a SecurityException, closed lists with a
 * PIMException, as on a phone.
 */
package javax.microedition.pim;

import java.util.Enumeration;

class PhoneContactList implements ContactList {

	private final ContactFile file;

	private final String name;

	private final int mode;

	private boolean closed;

	PhoneContactList(ContactFile file, String name, int mode) {
		this.file = file;
		this.name = name;
		this.mode = mode;
	}

	public String getName() {
		return name;
	}

	public void close() throws PIMException {
		checkOpen();
		closed = true;
	}

	public Enumeration items() throws PIMException {
		checkOpen();
		return file.items(this, null).elements();
	}

	public Enumeration items(PIMItem matchingItem) throws PIMException {
		checkOpen();
		if (!(matchingItem instanceof PhoneContact)) {
			throw new IllegalArgumentException("Not a contact of this phone");
		}
		return file.items(this, (PhoneContact) matchingItem).elements();
	}

	public Contact createContact() {
		return new PhoneContact(def(), this);
	}

	public boolean isSupportedField(int field) {
		return ContactFile.field(def(), field) != null;
	}

	public boolean isSupportedAttribute(int field, int attribute) {
		ContactFile.FieldDef def = ContactFile.field(def(), field);
		return def != null && (attribute == PIMItem.ATTR_NONE || (def.attributes & attribute) == attribute);
	}

	public boolean isSupportedArrayElement(int stringArrayField, int arrayElement) {
		ContactFile.FieldDef def = ContactFile.field(def(), stringArrayField);
		return def != null && def.type == PIMItem.STRING_ARRAY && arrayElement >= 0 && arrayElement < def.arraySize;
	}

	public int getFieldDataType(int field) {
		return supported(field).type;
	}

	public String getFieldLabel(int field) {
		return supported(field).label;
	}

	public String[] getCategories() throws PIMException {
		checkOpen();
		ContactFile.ListDef def = file.list(name);
		String[] categories = new String[def.categories.size()];
		def.categories.copyInto(categories);
		return categories;
	}

	public boolean isCategory(String category) throws PIMException {
		checkOpen();
		return file.list(name).categories.contains(category);
	}

	public void addCategory(String category) throws PIMException {
		checkWritable();
		if (category == null) {
			throw new NullPointerException();
		}
		file.addCategory(name, category);
	}

	/** Called by PhoneContact.commit(). */
	void commit(PhoneContact item) throws PIMException {
		checkWritable();
		file.commit(name, item);
	}

	private void checkOpen() throws PIMException {
		if (closed) {
			throw new PIMException("The list \"" + name + "\" is closed");
		}
	}

	private void checkWritable() throws PIMException {
		checkOpen();
		if (mode == PIM.READ_ONLY) {
			throw new SecurityException("The list \"" + name + "\" is opened read-only");
		}
	}

	private ContactFile.FieldDef supported(int field) {
		ContactFile.FieldDef def = ContactFile.field(def(), field);
		if (def == null) {
			throw new UnsupportedFieldException("Field " + field + " is not supported");
		}
		return def;
	}

	/** The list's current definition (fields); the extended fields may change with the file. */
	private ContactFile.ListDef def() {
		try {
			return file.list(name);
		} catch (PIMException e) {
			return null;
		}
	}
}
