/*
 * Stand-in for javax.microedition.pim.PIMItem of JSR-75 (PIM Optional Package), which no Maven repository
 * serves: one entry of a PIM list. Only the members the application calls, with the real JSR-75 values
 * (field ids and types travel to the server).
 */
package javax.microedition.pim;

public interface PIMItem {

	int ATTR_NONE = 0;

	int BINARY = 0;

	int BOOLEAN = 1;

	int DATE = 2;

	int INT = 3;

	int STRING = 4;

	int STRING_ARRAY = 5;

	int EXTENDED_FIELD_MIN_VALUE = 0x1000000;

	/** The fields that hold at least one value. */
	int[] getFields();

	int countValues(int field);

	int getAttributes(int field, int index);

	String getString(int field, int index);

	String[] getStringArray(int field, int index);

	byte[] getBinary(int field, int index);

	boolean getBoolean(int field, int index);

	long getDate(int field, int index);

	int getInt(int field, int index);

	void addString(int field, int attributes, String value);

	void addStringArray(int field, int attributes, String[] value);

	void addBinary(int field, int attributes, byte[] value, int offset, int length);

	void addBoolean(int field, int attributes, boolean value);

	void addDate(int field, int attributes, long value);

	void addInt(int field, int attributes, int value);

	void removeValue(int field, int index);

	String[] getCategories();

	void addToCategory(String category) throws PIMException;

	/** Writes the item into its list. */
	void commit() throws PIMException;
}
