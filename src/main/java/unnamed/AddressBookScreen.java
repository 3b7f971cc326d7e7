/*
 * Builds a choice list of contacts that have a phone number, then sends a message to the numbers
 * the user selects. refresh reads every contact list the PIM API reports and picks one display
 * name and one phone number per contact. It drops entries whose lowercased name lacks the filter
 * text, sorts the results and calls show to lay out the form. Positions in contactList and
 * contactValues stay index-aligned, and commandAction relies on that when it copies every selected
 * number into a SendTask. If reading contacts throws, an alert is prepared, getDisplayable returns
 * it, and refresh throws a ContactAccessException.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

public class AddressBookScreen extends ItemForm implements ScreenHost, CommandListener {
    private Command backCommand;
    private Command sendCommand;
    private AppContext2 appContext;
    /**
     * Scratch values for the contact being read in refresh; they are reset for each contact and
     * keep whatever the last one left.
     */
    private String contactName;
    private String contactAddress;
    ChoiceGroup contactList;
    /**
     * Phone numbers in the same order as the entries of contactList; refresh rebuilds both, and
     * any command empties both.
     */
    Vector contactValues;
    /**
     * Passed to the SendTask as its message; it stays null if setResultHandler was never called.
     */
    Labeled resultHandler;
    /**
     * Empty means no filtering; otherwise refresh keeps only names that contain this lowercased
     * text.
     */
    String filterText;
    /**
     * Holds the alert built by a failed refresh, or null after a successful one.
     */
    private Displayable errorScreen;

    protected Displayable getContent() {
        return this;
    }

    protected void setResultHandler(Labeled handler) {
        resultHandler = handler;
    }

    protected void setFilter(String filter) {
        // Lowercasing here pairs with the lowercased name in refresh, so matching ignores case.
        // refresh reads this field, so it must be set first; null becomes the empty string, which
        // turns filtering off.
        filterText = (filter == null) ? "" : filter.toLowerCase();
    }

    public AddressBookScreen() {
        super("My address book", StyleRegistry.otherScreenStyle);
        appContext = AppContext2.getInstance();
        backCommand = AppContext2.createReturnCommand();
        sendCommand = new Command("Send", Command.OK, 1);
    }

    protected void show() {
        // Clearing first keeps repeated show calls from stacking duplicate items; contactList must
        // already have been built by refresh.
        clearItems();
        appendLabel("Select a contact");
        addItemWithStyle(contactList, StyleRegistry.formListStyle);
        addCommand(backCommand);
        addCommand(sendCommand);
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == backCommand) {
            appContext.screens.showPrevious();
        } else if (command == sendCommand) {
            int count;
            int i;
            Vector selectedContacts = new Vector();
            count = contactList.size();

            // Position i in contactList matches position i in contactValues, so each selected
            // entry maps to its own phone number.
            for (i = 0; i < count; i++) {
                if (contactList.isSelected(i)) {
                    selectedContacts.addElement(contactValues.elementAt(i));
                }
            }

            SendTask sendTask = new SendTask(false);
            sendTask.setMessage(resultHandler);
            sendTask.setAddresses(selectedContacts);
            // The send runs on its own thread, so the command callback returns at once.
            new Thread(sendTask).start();
        }

        // Runs after either command, so the next refresh must rebuild the list; the send thread
        // keeps its own Vector of the selected numbers.
        contactList.deleteAll();
        contactValues.removeAllElements();
    }

    public Displayable getDisplayable() {
        // Non-null only after refresh failed, so callers can show this alert in place of the form.
        return errorScreen;
    }

    public void refresh(int mode) {
        String lists[];
        // Cleared first so that a successful refresh leaves no old alert behind.
        errorScreen = null;
        ContactList list = null;

        try {
            Vector names = new Vector();
            contactValues = new Vector();
            boolean filter = (filterText.length() > 0);
            boolean hasName;
            boolean hasFamilyName;
            boolean hasGivenName;
            boolean preferredSupported;
            int j;
            int value;
            int attrib;
            int count2;

            contactList = new ChoiceGroup("", 2, StyleRegistry.formListStyle);
            lists = PIM.getInstance().listPIMLists(PIM.CONTACT_LIST);

            // Each list is opened read-only. A list without a TEL field adds nothing but is still
            // closed.
            for (int i = 0; i < lists.length; i++) {
                hasFamilyName = false;
                hasGivenName = false;
                list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY, lists[i]);
                if (list.isSupportedField(Contact.TEL)) {
                    hasName = list.isSupportedField(Contact.FORMATTED_NAME);

                    if (list.isSupportedField(Contact.NAME)) {
                        // The given name is checked only when the NAME array has a family name
                        // slot, because the fallback below starts from the family name.
                        hasFamilyName = list.isSupportedArrayElement(Contact.NAME, Contact.NAME_FAMILY);

                        if (hasFamilyName) {
                            hasGivenName = list.isSupportedArrayElement(Contact.NAME, Contact.NAME_GIVEN);
                        }
                    }

                    // j is the attribute mask the chosen number must carry: ATTR_MOBILE when the
                    // list supports it, otherwise 0. A mask of 0 makes the test below pass for
                    // every number, so the preferred number is used.
                    j = 0;
                    preferredSupported = list.isSupportedAttribute(Contact.TEL, Contact.ATTR_PREFERRED);

                    if (list.isSupportedAttribute(Contact.TEL, Contact.ATTR_MOBILE)) {
                        j = Contact.ATTR_MOBILE;
                    }

                    for (Enumeration contacts = list.items(); contacts.hasMoreElements();) {
                        Contact c = (Contact) contacts.nextElement();
                        contactName = null;

                        // Names are tried in this order: the formatted name, then the family name
                        // followed by the given name, then the phone number itself.
                        if (hasName && c.countValues(Contact.FORMATTED_NAME) > 0) {
                            contactName = c.getString(Contact.FORMATTED_NAME, 0);

                            if (contactName != null) {
                                contactName = contactName.trim();
                            }
                        }

                        if ((contactName == null || contactName.length() == 0) && hasFamilyName && c.countValues(Contact.NAME) > 0) {
                            String[] names2 = c.getStringArray(Contact.NAME, 0);
                            // In the PIM API, NAME_FAMILY is index 0 and NAME_GIVEN is index 1 of
                            // the NAME array.
                            contactName = names2[0];

                            if (contactName != null) {
                                contactName = contactName.trim();
                            }

                            if (hasGivenName) {
                                // A null family name leaves just the given name. For example,
                                // family "Doe" and given "Ann" give "Doe Ann".
                                StringBuffer buf = new StringBuffer(contactName == null ? "" : contactName);
                                if (names2[1] != null) {
                                    buf.append(' ');
                                    buf.append(names2[1]);
                                }
                                contactName = buf.toString().trim();
                            }
                        }

                        value = 0;

                        if (preferredSupported) {
                            // -1 means no number is marked preferred, so the first number is used.
                            value = c.getPreferredIndex(Contact.TEL);

                            if (value == -1) {
                                value = 0;
                            }
                        }

                        contactAddress = null;
                        count2 = c.countValues(Contact.TEL);

                        if (count2 == 0) {
                            continue;
                        } else if ((c.getAttributes(Contact.TEL, value) & j) != j) {
                            for (attrib = 0; attrib < count2; attrib++) {
                                if ((c.getAttributes(Contact.TEL, attrib) & Contact.ATTR_MOBILE) == Contact.ATTR_MOBILE) {
                                    contactAddress = c.getString(Contact.TEL, attrib);
                                    break;
                                }
                            }

                            if (contactAddress == null) {
                                contactAddress = c.getString(Contact.TEL, 0);
                            }
                        } else {
                            contactAddress = c.getString(Contact.TEL, value);
                        }

                        // Only complete name and number pairs are added, which keeps the two
                        // Vectors aligned.
                        if (contactAddress == null) {
                            continue;
                        }

                        if (contactName == null || contactName.length() == 0) {
                            contactName = contactAddress;
                        }

                        if (filter) {
                            // A case-insensitive substring test; for example, the filter "an"
                            // keeps "Joanna".
                            if (contactName.toLowerCase().indexOf(filterText) == -1) {
                                continue;
                            }
                        }

                        names.addElement(contactName);
                        contactValues.addElement(contactAddress);
                    }
                }
                list.close();
            }

            // Names and numbers are passed together because commandAction needs them still paired
            // by index.
            appContext.sortStrings(names, contactValues);

            count2 = names.size();

            for (attrib = 0; attrib < count2; attrib++) {
                contactList.append((String) names.elementAt(attrib),
                        (Image) null);
            }

            // Only the names are dropped; the numbers stay in contactValues for commandAction.
            names.removeAllElements();
        } catch (Exception e) {
            // list still points at the last list opened, which may be open when the exception hit.
            // A failure while closing it is ignored so that the alert is still shown.
            if (list != null) {
                try {
                    list.close();
                } catch (Exception closed) {
                }
            }
            errorScreen = appContext.screens.getScreen((byte) 23);
            ((Alert)errorScreen).setTitle("Access impossible");
            ((Alert)errorScreen).setMessage("You do not have the permissions necessary for reading information about your contacts!");
            ((Alert)errorScreen).show();
            // show is skipped on this path. rethrow never returns; its RuntimeException return
            // type lets this line read as a throw, so the compiler sees the branch end here.
            throw rethrow(new ContactAccessException());
        }

        show();
    }

    public Displayable getScreen(byte screenId) {
        // Ignores the id and always returns this screen.
        return this;
    }

    // throws the given exception without it being declared
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
