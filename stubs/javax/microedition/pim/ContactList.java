/*
 * Stand-in for javax.microedition.pim.ContactList of JSR-75 (PIM Optional Package), which no Maven
 * repository serves: one address book of the phone. Only the members the application calls.
 */
package javax.microedition.pim;

public interface ContactList extends PIMList {

	/** A new, empty contact of this list; it joins the list when committed. */
	Contact createContact();
}
