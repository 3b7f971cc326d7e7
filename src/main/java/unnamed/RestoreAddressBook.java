/*
 * Restores contacts from a server's XML reply into the device's contact lists, one page per
 * request. send writes a PLRR request carrying an id, a page size of 100 and, when resuming, the
 * list name and index the previous reply gave in cpl and cpi. receive checks the result code, then
 * walks the XML: PL opens a matching or user-chosen local list, CL registers categories, PI starts
 * a contact, F picks a field, V and S carry values, and the end tags commit contacts, finish
 * arrays and close lists. The fields persist across replies, so a list split between replies stays
 * open and continueWithNextList asks for the next page; otherwise the task completes or finishes
 * with a message.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.FieldFullException;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.UnsupportedFieldException;

public class RestoreAddressBook extends ServerTask
{

	/**
	 * Set by errors that break out of the parse loop; the code after the loop then closes the open
	 * list and finishes.
	 */
	private boolean failed = false;

	private ContactList contactList;

	/**
	 * Read once at construction; PL names are matched against these case-insensitively.
	 */
	private String[] addressBookNames = null;

	/**
	 * Set by any PL element and decides at the end between success and the not-found message.
	 */
	private boolean hasRestoredList = false;

	/**
	 * True when the current list ends in this reply, so its end tag closes it and the next PL
	 * opens a list; false keeps contactList open for the next reply.
	 */
	private boolean listComplete = true;
	/**
	 * Resume point sent back in the next request; cleared at the start of each receive and set
	 * again from cpl and cpi.
	 */
	private String currentListName = null;

	private String listName = null;

	private int restoredCount = 0;

	private int currentIndex = 0;

	/**
	 * Read from the first reply's tpi and kept for progress and failure messages.
	 */
	private String transactionId = null;

	/**
	 * Cached per open list, reset to -1 whenever a list is opened and lowered by addStringArray
	 * when the list rejects longer arrays.
	 */
	private int nameArraySize = -1;
	private int addressArraySize = -1;

	/**
	 * Counts lists closed successfully; passed along with the contact count to award.
	 */
	private int listsRestored = 0;

	final String charsetName;
	/**
	 * The device's lists are listed once here, so a list created after construction is not
	 * matched.
	 */
	public RestoreAddressBook()
	{
		super("abdl", null, "Failed to restore.", null, "Restore completed.");
		charsetName = UtfEncoding.getEncoding();
		progressText="Restoring your address book...";
		PIM pim = PIM.getInstance();
		
		addressBookNames = pim.listPIMLists(PIM.CONTACT_LIST);

	}

	public void send(OutputStream out) throws IOException
	{
		// The id store's notes are sent as pid, together with the resume point left by the last
		// reply.
		writeHeader(ProfileStore.getInstance().getPleexIdStore().getNotes(), out, currentListName, currentIndex);
	}
	
	public void handleError(Throwable t)
	{
		super.handleError(t);
	}

	public void receive(InputStream in) throws IOException
	{
		super.receive(in);
		
		// Codes 3, 1 and 2 get their own message; any other nonzero code keeps whatever message is
		// already set. All of them finish without parsing.
		if (resultCode != 0)
		{
			if (resultCode == 3) message = BackupMessages.format(1, new String[] {Integer.toString(restoredCount), transactionId});
			if (resultCode == 1) message = "No address book was found on keepsy.example for this account.\nOperation aborted.";
			if (resultCode == 2) message = "Please renew your subscription in " + 
			"order to perform this operation.";
			
			super.finish();
			return;
		}
		AppContext2.collectGarbage();
		
		PIM pim = PIM.getInstance();
		int eventType;
		
		Contact contact = null;
		boolean hasFormattedName = false;
		Hashtable clCategories = new Hashtable();
		int cpiType = 0;
		int cpiDataType = 0;
		int cpiAttributes = 0;
		String[] cpiSArray = null;
		StringBuffer cpiSStr = null;
		int cpiI = 0;
		
		boolean cpiSImplied = false;
		
		currentListName = null;

		String listValue = null;

		try
		{
			// Only the first reply has to carry tpi; without it the restore stops as if no address
			// book existed.
			if (transactionId == null)
			{
				transactionId = parser.getAttribute("tpi");
				if (transactionId == null)
				{
					message = "No address book was found on keepsy.example for this account.\nOperation aborted.";
					failureTitle = "Failed to restore.";
					super.finish();
					return;
				}
			}

			listValue = parser.getAttribute("cpl");
			String indexValue = parser.getAttribute("cpi");
			// parseInt throws on a missing cpi, and the outer catch then fails the restore with
			// the partial-count message.
			if (listValue != null)
			{
				currentListName = new String(listValue.getBytes());
				currentIndex = Integer.parseInt(indexValue);
			}
			String nextListName = null;
			// npl names the list that follows, used when the user skips the list being resumed.
			listValue = parser.getAttribute("npl");
			if (listValue != null)
			{
				nextListName = new String(listValue.getBytes());
			}


			
			// With no local contact list there is nowhere to write, so the restore stops before
			// reading any items.
			if (addressBookNames == null || addressBookNames.length == 0)
			{
				message = "Could not find an address book into which to restore your contacts.";
				failureTitle = "Failed to restore.";
				super.finish();
				return;
			}
			
			do
			{
				eventType = parser.next();
				// 2: start tag
				if (eventType == 2)
				{
					String tagName = parser.getName();
					if (tagName.equals("PL"))
					{
						// When the previous list was split across replies, contactList is still
						// open and this PL just continues writing into it.
						if (listComplete)
						{
							listName = new String(parser.getAttribute("nm").getBytes());
							String newListName = listName;
							hasRestoredList = true;
							boolean found = false;
							// A case-insensitive match keeps the device's own spelling for opening
							// the list.
							for (int idx=0;idx<addressBookNames.length;idx++)
							{
								if (listName.equalsIgnoreCase(addressBookNames[idx]))
								{
									newListName = addressBookNames[idx];
									found = true;
									break;
								}
							}
							contactList = null;
							// With no match, this thread shows the chooser and blocks on the
							// chooser's monitor until it is notified; an interrupt fails the
							// restore.
							if (!found)
							{
								display.setCurrent(MainCanvas2.getCurrent(app.getDisplay()));
								// 30: address book chooser screen
								AddressBookChooser abc = (AddressBookChooser)app.screens.getScreen((byte) 30);
								abc.setBooks(addressBookNames);
								abc.setBookName(listName);

								abc.buildForm();
								synchronized(abc)
								{
									MainCanvas2.show(app.getDisplay(), abc);
									try
									{
										abc.wait();
									}
									catch (InterruptedException ex)
									{
										message = "Failed to open the address book \"" + listName + "\".";
										failureTitle = "Failed to restore.";
										failed = true;
										break;
									}
								}
								newListName = abc.getSelectedBook();
								// A null choice skips the list. If it is the list being resumed,
								// the resume point moves to npl at index 0, or is cleared when
								// there is none, and parsing ends so the next request or
								// completion follows.
								if (newListName == null)
								{
									if (currentListName != null && currentListName.equals(listName))
									{
										if (nextListName == null) {currentListName = null;break;}
										currentListName = nextListName;
										currentIndex = 0;
										break;
									}
								}

							}
							if (newListName != null)
							{
								try
								{
									contactList = (ContactList)pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE, newListName);
									nameArraySize = -1;
									addressArraySize = -1;
								}
								catch (PIMException ex)
								{
									message = "Failed to open the address book \"" + listName + "\".";
									failureTitle = "Failed to restore.";
									failed = true;
									break;
								}
								catch (SecurityException ex) 
								{
									message = "Access to your contacts has been denied.\nPlease grant read/write access rights to your address book for Keepsy.";
									failureTitle = "Failed to restore.";
									super.finish();
									return;
								}
							}
							// With no list open, the whole PL subtree is skipped, including its
							// contacts.
							if (contactList == null) {skipElement();}
						}
						// Example: cpl="Phone" and PL nm="Phone" give listComplete false, so this
						// reply's end tag leaves Phone open for the next page.
						if (contactList != null)
						{
							if (currentListName != null)
							{
								if (listName.equals(currentListName))
									listComplete = false;
								else
									listComplete = true;
							}
							else listComplete = true;
						}
					}
					else if (tagName.equals("CL"))
					{
						// Maps category ids to names for this list and creates missing categories;
						// a PIMException here is ignored.
						String id = parser.getAttribute("id");
						parser.next();
						String categoryName = new String(parser.getValue().getBytes());
						clCategories.put(id, categoryName);
						try
						{
							if (!contactList.isCategory(categoryName))
								contactList.addCategory(categoryName);
						}
						catch (PIMException ex) {}
					}
					else if (tagName.equals("PI"))
					{
						String id = parser.getAttribute("id");
						contact = null;
						hasFormattedName = false;
						cpiSImplied = false;

						// With an id and UID support, the list is searched by UID and only an
						// exact match is kept. That contact is emptied except for REVISION and
						// UID, so restored values replace the old ones instead of adding to them.
						if (id != null && contactList.isSupportedField(Contact.UID))
						{
							Enumeration e = null;
							Contact search = contactList.createContact();
							search.addString(Contact.UID, Contact.ATTR_NONE, id);
							try {e = contactList.items(search);} catch (Throwable t){}
							if (e != null)
							{
								String currentId;
								while (e.hasMoreElements())
								{
									contact = (Contact)e.nextElement();
									currentId = contact.getString(Contact.UID, Contact.ATTR_NONE);
									if (currentId.equals(id))
									{
										break;
									}
									contact = null;
								}
							}
							if (contact != null)
							{
								int[] fields = contact.getFields();
								for (int idx=0;idx<fields.length;idx++)
								{
									int field = fields[idx];
									if (field == Contact.REVISION || field == Contact.UID) continue;
									// Values are removed from the last index down so the remaining
									// indices stay valid.
									for (int vidx=contact.countValues(field)-1;vidx>=0;vidx--)
									{
										contact.removeValue(field, vidx);
									}
								}
							}
						}
						if (contact == null)
						{
							contact = contactList.createContact();
						}
					}
					else if (tagName.equals("C"))
					{
						String Ci = parser.getAttribute("id");
						// Category ids not declared by a CL in this list are ignored.
						String category = (String)clCategories.get(Ci);
						if (category != null)
						{
							try{contact.addToCategory(category);}catch (PIMException ex){}
						}
					}
					else if (tagName.equals("F"))
					{
						cpiType = Integer.parseInt(parser.getAttribute("id"));

						// An unsupported field is skipped, except NAME when no formatted name is
						// set yet: its parts are then collected and stored as FORMATTED_NAME.
						if (!contactList.isSupportedField(cpiType))
						{
							// an unsupported NAME is stored as the formatted name instead
							if (cpiType == Contact.NAME && !hasFormattedName)
							{
								cpiDataType = Contact.STRING_ARRAY;
								cpiSImplied = true;
								continue;
							}
							skipElement();
						}
						else
						cpiDataType = contactList.getFieldDataType(cpiType);
					}
					else if (tagName.equals("V"))
					{
						cpiAttributes = Contact.ATTR_NONE;
						
						// The at value is a bitmask. The first loop finds its highest set bit; the
						// second walks down keeping bits the field supports and stops once every
						// requested bit is kept. Example: at=6 gives last=2, bit 4 is kept, then
						// bit 2 makes 6, which stops the loop.
						if (parser.getAttributeCount() > 0)
						{
							int v = Integer.parseInt(parser.getAttribute("at"));
							if (v > 0)
							{
								int last = 0;
								while (true)
								{
									if ((v >> last) <= 0) break;
									last++;
								}
								if (last > 0) last--;
								// keep only the requested attribute bits the list supports
								for (int idx=last;idx>=0;idx--)
								{
									int bit = 1 << idx;
									if ((v & bit) != 0 && contactList.isSupportedAttribute(cpiType, bit))
									{
										cpiAttributes |= bit;
										if (v == cpiAttributes) break;
									}
								}
							}
						}

						// Array values arrive in S children, so V reads no text for them.
						if (cpiDataType == Contact.STRING_ARRAY)
						{
							continue;
						}
						else
						{
							parser.next();
							String V = parser.getValue();
							// Empty values are skipped. DATE text is in seconds and is multiplied
							// by 1000, BOOLEAN is true only for "T", and BINARY takes the text's
							// bytes as they are.
							if (V == null || V.length() == 0) skipElement();
							else try
							{
								switch (cpiDataType)
								{
									case Contact.BINARY:
										byte[] valueBuff = V.getBytes();
										contact.addBinary(cpiType, cpiAttributes, valueBuff, 0, valueBuff.length);
									break;
									case Contact.BOOLEAN:
										boolean value = V.equals("T");
										contact.addBoolean(cpiType, cpiAttributes, value);
									break;
									case Contact.DATE:
										contact.addDate(cpiType, cpiAttributes, Long.parseLong(V) * 1000);
									break;
									case Contact.INT:
										contact.addInt(cpiType, cpiAttributes, Integer.parseInt(V));
									break;
									case Contact.STRING:
										contact.addString(cpiType, cpiAttributes, new String(V.getBytes()));
										if (cpiType == Contact.FORMATTED_NAME) hasFormattedName = true;
									break;
								}
							}
							catch (FieldFullException ex)
							{
								// ignore
							}
						}
					}
					else if (tagName.equals("S"))
					{
						// The array is allocated on the first S of a value: NAME at least 5 and
						// ADDR at least 7 slots, widened by findArraySize and cached for the list.
						cpiI = Integer.parseInt(parser.getAttribute("i"));
						if (cpiSArray == null)
						{
							if (cpiType == Contact.NAME && !cpiSImplied)
							{
								if (nameArraySize == -1) nameArraySize = findArraySize(Contact.NAME, cpiI);
								cpiSArray = new String[nameArraySize];
							}
							else if (cpiType == Contact.ADDR)
							{
								if (addressArraySize == -1) addressArraySize = findArraySize(Contact.ADDR, cpiI);
								cpiSArray = new String[addressArraySize];
							}
						}
						parser.next();
						// Only parts 0 and 1 are joined with a space; example: "Doe" then "Jane"
						// gives "Doe Jane".
						if (cpiSImplied)
						{
							// only the family and given name parts are joined
							if (cpiI == 0 || cpiI == 1)
							{
								if (cpiSStr == null)
								{
									cpiSStr = new StringBuffer(new String(parser.getValue().getBytes()));
								}
								else
								{
									cpiSStr.append(" ");
									cpiSStr.append(new String(parser.getValue().getBytes()));
								}
							}
							continue;
						}
						// Parts whose index the list does not support or that fall past the array
						// are dropped.
						if (!contactList.isSupportedArrayElement(cpiType, cpiI) || cpiI >= cpiSArray.length)
						{
							continue;
						}
						cpiSArray[cpiI] = new String(parser.getValue().getBytes());
					}
					else skipElement();
				}
				// 3: end tag
				else if (eventType == 3)
				{
					String tagName = parser.getName();
					if (tagName.equals("PI"))
					{
						// Each committed contact raises the count and adds a progress label; a
						// failed commit stops the parse and a denied access finishes immediately.
						if (contact != null)
						{
							try
							{
								contact.commit();
								restoredCount++;
								String cpCountStr = Integer.toString(restoredCount);
								String[] textParams = new String[] {cpCountStr, transactionId};
								progressDisplay.addLabelCommand(BackupMessages.format(0, textParams));
							}
							catch (PIMException ex)
							{
								String contactName = contact.countValues(Contact.FORMATTED_NAME) > 0 ? contact.getString(Contact.FORMATTED_NAME, 0) : "";
								message = "Error while saving contact : " + contactName + ".";
								failureTitle = "Failed to restore.";
								failed = true;
								break; // stop everything
							}
							catch (SecurityException ex) 
							{
								message = "Access to your contacts has been denied.\nPlease grant read/write access rights to your address book for Keepsy.";
								failureTitle = "Failed to restore.";
								super.finish();
								return;
							}
						}
						contact = null;
					}
					else if (tagName.equals("V"))
					{
						// finish off string array
						if (cpiSArray != null)
						{
							// The array is added through addStringArray's shrinking retry; an
							// exception there reaches the outer catch and fails the restore.
							addStringArray(cpiType, contact, cpiAttributes, cpiSArray);
							cpiSArray = null;
						}
						if (cpiSImplied)
						{
							// Any failure here, including a missing joined name, drops the implied
							// name and clears its state.
							try
							{
								contact.addString(Contact.FORMATTED_NAME, Contact.ATTR_NONE, cpiSStr.toString());
								cpiSImplied = false;
								cpiSStr = null;
							}
							catch (Throwable t)
							{
								cpiSImplied = false;
								cpiSStr = null;
							}
						}
					}
					else if (tagName.equals("PL"))
					{
						// Only a list that ends in this reply is closed and counted; a split list
						// stays open for the next page.
						if (listComplete)
						{
							clCategories.clear();
							try
							{
								contactList.close();
								listsRestored++;
							}
							catch (PIMException ex)
							{
								message = "Error while writing to the address book \"" + listName + "\".";
								failureTitle = "Failed to restore.";
								failed = true;
								break; // stop everything
							}
							catch (SecurityException ex) 
							{
								message = "Access to your contacts has been denied.\nPlease grant read/write access rights to your address book for Keepsy.";
								failureTitle = "Failed to restore.";
								super.finish();
								return;
							}
						}
					}
				}
				// 1: end of document
				else if (eventType == 1) break;
			}
			while (true);
			
		}
		catch (Throwable t)
		{
			String cpCountStr = Integer.toString(restoredCount);
			message = BackupMessages.format(1, new String[] {cpCountStr, transactionId});
			failureTitle = "Failed to restore.";
			failed = true;
		}
		if (failed)
		{
			if (contactList != null) try {contactList.close();} catch (PIMException ex) {}
			super.finish();
			AppContext2.collectGarbage();
			return;
		}
		// A remaining resume point means more pages exist, so the next request is started instead
		// of reporting.
		if (currentListName != null)
		{
			AppContext2.collectGarbage();
			continueWithNextList();
			return;
		}
		
		if (hasRestoredList)
		{
			String cpCountStr = Integer.toString(restoredCount);
			successMessage = "Your address book has been restored.\nYou have restored " +
			cpCountStr + " contacts.";
			
			// The award value is mentioned only when positive.
			int awardValue = ProfileStore.getInstance().getPleexos().award(restoredCount, listsRestored);
			
			if (awardValue > 0)
			{
				String cpAwardStr = Integer.toString(awardValue);
				successMessage += "\nYou have earned " + cpAwardStr + " Keepsy points.";
			}
			super.complete();
		}
		else
		{
			// Reached when no PL appeared at all.
			message = "No address book was found on keepsy.example for this account.\nOperation aborted.";
			failureTitle = "Failed to restore.";
			super.finish();
		}
		
	}
	/**
	 * Starts at the larger of the default minimum and the index, then grows while the list
	 * supports that element. Example: NAME with index 1, supported up to 6, goes 5, 6, stops at 7
	 * and returns 7. Other types start at 0.
	 */
	private int findArraySize(int type, int cpiI)
	{
		int min = 0;
		if (type == Contact.NAME)
		{
			min = cpiI <= 5 ? 5 : cpiI;
		}
		else if (type == Contact.ADDR)
		{
			min = cpiI <= 7 ? 7 : cpiI;
		}
		while (contactList.isSupportedArrayElement(type, min)) 
		{
			min++;
		}
		return min;
	}
	/**
	 * Tries lengths n down to 1, dropping the last element after each failure, and stores the
	 * accepted length in the cache so later contacts start there. Example: 7 rejected, then 6
	 * accepted leaves the cache at 6. If length 1 also fails, it throws IllegalArgumentException.
	 */
	private void addStringArray(int type, Contact contact, int attributes, String[] cpiSArray)
	{
		// retry with ever shorter arrays until the list accepts one
		int countSupported = cpiSArray.length;
		while (countSupported >= 1)
		{
			try
			{
				contact.addStringArray(type, attributes, cpiSArray);
				return;
			}
			catch (FieldFullException ex)
			{
			}
			catch (IllegalArgumentException ex)
			{
			}
			catch (UnsupportedFieldException ex)
			{
			}
			catch (Throwable t)
			{
			}
			
			countSupported--;

			if (countSupported > 0)
			{
				String[] newArray = new String[countSupported];
				System.arraycopy(cpiSArray, 0, newArray, 0, countSupported);
				cpiSArray = newArray;
				if (type == Contact.NAME) nameArraySize = cpiSArray.length;
				else if (type == Contact.ADDR) addressArraySize = cpiSArray.length;
			}
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Writes one empty element: PLRR v="2", pid, mpi="100" and, only when resuming, cpl and cpi.
	 * Only cpl is escaped for XML.
	 */
	private void writeHeader(String pid, OutputStream out, String cpl, int cpi) throws IOException
	{
		byte[] header = "<PLRR v=\"2\" pid=\"".getBytes(charsetName);
		byte[] footer = "</PLRR>".getBytes(charsetName);
		byte[] bracketEnd = "\">".getBytes(charsetName);
		byte[] maxItems = "\" mpi=\"".getBytes(charsetName);
		byte[] curPlName = "\" cpl=\"".getBytes(charsetName);

		byte[] curPlIndex = "\" cpi=\"".getBytes(charsetName);

		out.write(header);
		out.write(pid.getBytes(charsetName));
		out.write(maxItems);
		String mpiStr = Integer.toString(100);
		out.write(mpiStr.getBytes(charsetName));
		if (cpl != null)
		{
			out.write(curPlName);
			out.write(StringUtil.escapeXml(cpl).getBytes(charsetName));
			out.write(curPlIndex);
			out.write(Integer.toString(cpi).getBytes(charsetName));
		}
		out.write(bracketEnd);
		out.write(footer);
	}


}
