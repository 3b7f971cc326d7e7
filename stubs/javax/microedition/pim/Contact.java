/*
 * Stand-in for javax.microedition.pim.Contact of JSR-75 (PIM Optional Package), which no Maven repository
 * serves: an address book entry. Only the members the application calls, with the real JSR-75 values
 * (field ids and attributes travel to the server).
 */
package javax.microedition.pim;

public interface Contact extends PIMItem {

	int ADDR = 100;

	int FORMATTED_NAME = 105;

	int NAME = 106;

	int REVISION = 114;

	int TEL = 115;

	int UID = 117;

	int NAME_FAMILY = 0;

	int NAME_GIVEN = 1;

	int ATTR_MOBILE = 16;

	int ATTR_PREFERRED = 128;

	/** The index of the value of the field that has ATTR_PREFERRED, or -1. */
	int getPreferredIndex(int field);
}
