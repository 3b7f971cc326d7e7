/*
 * Stand-in for javax.microedition.pim.PIMList of JSR-75 (PIM Optional Package), which no Maven repository
 * serves: a named list of PIM items. Only the members the application calls.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {

	String getName();

	void close() throws PIMException;

	Enumeration items() throws PIMException;

	/** The items whose values contain every value of the given item (strings compared ignoring case). */
	Enumeration items(PIMItem matchingItem) throws PIMException;

	boolean isSupportedField(int field);

	boolean isSupportedAttribute(int field, int attribute);

	boolean isSupportedArrayElement(int stringArrayField, int arrayElement);

	int getFieldDataType(int field);

	String getFieldLabel(int field);

	String[] getCategories() throws PIMException;

	boolean isCategory(String category) throws PIMException;

	void addCategory(String category) throws PIMException;
}
