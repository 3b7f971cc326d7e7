/*
 * Stand-in for javax.microedition.pim.PIM of JSR-75 (PIM Optional Package), which no Maven repository
 * serves: the entry point to the phone's address books. Only the members the application calls, with the
 * real JSR-75 values. The address books live in a plain text file (see ContactFile): system property
 * "pim.contacts.file", default <user.home>/contacts.txt.
 */
package javax.microedition.pim;

public abstract class PIM {

	public static final int CONTACT_LIST = 1;

	public static final int READ_ONLY = 1;

	public static final int READ_WRITE = 3;

	private static PIM instance;

	protected PIM() {
	}

	/**
	 * In this stub the instance is always a ContactFile over the plain contacts file, made on the
	 * first call. On a phone, PIM.getInstance gives the platform's own implementation.
	 */
	public static synchronized PIM getInstance() {
		if (instance == null) {
			instance = new ContactFile();
		}
		return instance;
	}

	/** The names of the lists of the given type; the first one is the default list. */
	public abstract String[] listPIMLists(int pimListType);

	public abstract PIMList openPIMList(int pimListType, int mode, String name) throws PIMException;
}
