/*
 * Serializes each device contact list, read through the PIM API, as compact XML-like markup on an
 * OutputStream, writing at most 100 contacts per writeTo call. The position (list index, open
 * list, item enumeration, counters) persists between calls, so each call continues where the
 * previous batch stopped and tags its header with the list name and offset it resumes from.
 * writeTo returns null while more remains or a retry is pending, and a BackupStats with list and
 * contact totals once all lists are done. Each call first snapshots its starting position; after
 * an IOException, restoreProgress rewinds to that snapshot so the same batch can be rewritten.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

public class ContactBackupWriter {

    /**
     * Index into listNames of the list being written; the list loop starts from here on each call.
     */
    private int listIndex = 0;
    /**
     * Contacts written across all calls; passed to onProgress and returned in BackupStats.
     */
    private int contactCount = 0;
    /**
     * Number of lists fully written and closed.
     */
    private int completedLists = 0;
    /**
     * Offset within the current list where the next batch starts; written as cpi in the next
     * header.
     */
    private int contactOffset = 0;
    private ContactList contactList = null;
    /**
     * Contacts of the current list consumed so far, including those skipped after a rewind.
     */
    private int contactsInList = 0;
    /**
     * False while a list stays open between batches; the next call then reuses contactList and
     * contactItems instead of reopening.
     */
    private boolean needsListOpen = true;
    /**
     * Set when a call stops at the 100-contact limit. The next call writes cpl and cpi and then
     * clears it.
     */
    private boolean batchFull = false;
    private Enumeration contactItems;
    private BackupScreen progressListener = null;
    private String[] listNames = null;
    /**
     * Maps each category name to its position in categoryNames. It is rebuilt each time a list's
     * categories are written and gives the C id of every contact.
     */
    private final Hashtable categoryIndexes = new Hashtable();
    /**
     * Maps a field id to the type code and escaped label of an extended field met in the current
     * list. It is cleared only when a list is opened, so a later batch of the same list still
     * emits descriptors found earlier.
     */
    private final Hashtable fieldDescriptors = new Hashtable();
    private boolean supportsUid = false;
    private String[] categoryNames = null;
    /**
     * Encoding used for every string written, markup included.
     */
    private static final String charset = UtfEncoding.getEncoding();

    /**
     * Snapshot taken at the start of each writeTo and put back by restoreProgress.
     */
    private int resumeListIndex = 0;
    private int resumeContactOffset = 0;
    private int savedListCount;
    private int savedContactCount;
    private int savedContactOffset;
    private boolean savedBatchFull;

    /**
     * Consecutive writeTo calls ended by an IOException; reset to 0 by a successful call.
     */
    private int failureCount = 0;

    /**
     * List names are read once, which fixes the list order for this writer's lifetime.
     */
    public ContactBackupWriter() {
        this.listNames = PIM.getInstance().listPIMLists(PIM.CONTACT_LIST);
    }

    /**
     * identity goes into the pid attribute. progressListener must be set before any call that
     * writes a contact or retries, since it is used without a null check. Layout: <PLSR v lg pid
     * [cpl cpi]>; per list <PL nm> with <CL> categories, <PI id> contacts holding <C/> category
     * refs and <F id> fields of <V [at]> values, then <FL id ty> descriptors and </PL>; ending
     * </PLSR>.
     */
    public BackupStats writeTo(String identity, OutputStream outputStream) throws IOException {
        // Text constants
        final byte[] plsrOpen = "<PLSR v=\"3\" lg=\"".getBytes(ContactBackupWriter.charset);
        final byte[] plsrClose = "</PLSR>".getBytes(ContactBackupWriter.charset);
        final byte[] pidAttr = "\" pid=\"".getBytes(ContactBackupWriter.charset);
        final byte[] cplAttr = "\" cpl=\"".getBytes(ContactBackupWriter.charset);
        final byte[] cpiAttr = "\" cpi=\"".getBytes(ContactBackupWriter.charset);
        final byte[] plOpen = "<PL nm=\"".getBytes(ContactBackupWriter.charset);
        final byte[] plClose = "</PL>".getBytes(ContactBackupWriter.charset);
        final byte[] piOpen = "<PI id=\"".getBytes(ContactBackupWriter.charset);
        final byte[] piClose = "</PI>".getBytes(ContactBackupWriter.charset);
        final byte[] categoryOpen = "<C id=\"".getBytes(ContactBackupWriter.charset);
        final byte[] fieldOpen = "<F id=\"".getBytes(ContactBackupWriter.charset);
        final byte[] fieldClose = "</F>".getBytes(ContactBackupWriter.charset);
        final byte[] valueAttrOpen = "<V at=\"".getBytes(ContactBackupWriter.charset);
        final byte[] valueOpen = "<V>".getBytes(ContactBackupWriter.charset);
        final byte[] valueClose = "</V>".getBytes(ContactBackupWriter.charset);
        final byte[] stringOpen = "<S i=\"".getBytes(ContactBackupWriter.charset);
        final byte[] stringClose = "</S>".getBytes(ContactBackupWriter.charset);

        final byte[] categoryDefOpen = "<CL id=\"".getBytes(ContactBackupWriter.charset);
        final byte[] categoryDefClose = "</CL>".getBytes(ContactBackupWriter.charset);
        final byte[] fieldListOpen = "<FL id=\"".getBytes(ContactBackupWriter.charset);
        final byte[] fieldListType = "\" ty=\"".getBytes(ContactBackupWriter.charset);
        final byte[] fieldListClose = "</FL>".getBytes(ContactBackupWriter.charset);
        final byte[] attrEnd = "\">".getBytes(ContactBackupWriter.charset);
        final byte[] defaultLocale = "en-EN".getBytes(ContactBackupWriter.charset);
        final byte[] selfClose = "\"/>".getBytes(ContactBackupWriter.charset);

        final byte[] typeIn = "IN".getBytes(ContactBackupWriter.charset);
        final byte[] typeBo = "BO".getBytes(ContactBackupWriter.charset);
        final byte[] typeDa = "DA".getBytes(ContactBackupWriter.charset);
        final byte[] typeBi = "BI".getBytes(ContactBackupWriter.charset);
        final byte[] typeSt = "ST".getBytes(ContactBackupWriter.charset);
        final byte[] typeSa = "SA".getBytes(ContactBackupWriter.charset);
        final byte[] trueValue = "T".getBytes(ContactBackupWriter.charset);
        final byte[] falseValue = "F".getBytes(ContactBackupWriter.charset);


        // Temporary variables
        BytePair descriptor;
        int i, j, k, l;
        String str, str2;
        byte[] typeCode = null;
        int bo = 0;

        // Save upload progress
        resumeListIndex = listIndex;
        // A list that is still open means the batch starts mid-list, at contactsInList; a list
        // that has yet to be opened starts at 0.
        resumeContactOffset = needsListOpen ? 0 : contactsInList;
        savedListCount = completedLists;
        savedContactCount = contactCount;
        savedContactOffset = contactOffset;
        savedBatchFull = batchFull;
            
        // Write header
        try {
            outputStream.write(plsrOpen);

            // Try to get the device's actual locale
            str = System.getProperty("microedition.locale");
            // The lg attribute falls back to en-EN when the platform reports no locale.
            if (str != null) {
                outputStream.write(str.getBytes(ContactBackupWriter.charset));
            } else { // No locale available, write a default one
                outputStream.write(defaultLocale);
            }
            outputStream.write(pidAttr);
            outputStream.write(identity.getBytes(ContactBackupWriter.charset));

            // Resume an interrupted upload within the current list
            if (batchFull) {
                // contactList is still the list left open by the previous batch, and contactOffset
                // is where that batch stopped.
                outputStream.write(cplAttr);
                outputStream.write(StringUtil.escapeXml(contactList.getName()).getBytes(ContactBackupWriter.charset));
                outputStream.write(cpiAttr);
                outputStream.write(Integer.toString(contactOffset).getBytes(ContactBackupWriter.charset));
                batchFull = false;
            }
            outputStream.write(attrEnd);

            // l counts only the contacts written in this call, across lists.
            for (i = listIndex, l = 0; i < listNames.length; ++i) {
                // Opening a list resets its per-list state. When resuming, the open list and its
                // enumeration carry on after the last contact written.
                if (needsListOpen) {
                    contactsInList = 0;
                    listIndex = i;
                    contactList = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY, listNames[i]);
                    supportsUid = contactList.isSupportedField(Contact.UID);
                    contactItems = contactList.items();
                    fieldDescriptors.clear();
                    categoryNames = contactList.getCategories();
                }

                // Write list tag
                outputStream.write(plOpen);
                outputStream.write(StringUtil.escapeXml(listNames[i]).getBytes(ContactBackupWriter.charset));
                outputStream.write(attrEnd);

                // Write categories
                if (categoryNames != null && categoryNames.length > 0) {
                    // Categories are written again with every batch of a list; each id is the
                    // category's position in the array.
                    categoryIndexes.clear();
                    for (j = 0; j < categoryNames.length; ++j) {
                        outputStream.write(categoryDefOpen);
                        outputStream.write(Integer.toString(j).getBytes(ContactBackupWriter.charset));
                        outputStream.write(attrEnd);
                        // escape XML special characters
                        str2 = StringUtil.replace(categoryNames[j], "&", "&amp;");
                        str2 = StringUtil.replace(str2, "<", "&lt;");
                        outputStream.write(str2.getBytes(ContactBackupWriter.charset));
                        outputStream.write(categoryDefClose);
                        categoryIndexes.put(categoryNames[j], new Integer(j));
                    }
                }

                // Write contact items
                while (contactItems.hasMoreElements()) {
                    // With 250 contacts in one list, successive calls write contacts 0–99, then
                    // 100–199 (header cpi="100"), then 200–249 (cpi="200"); the third call then
                    // closes the list and goes on to the next one.
                    if (l == 100) {
                        listIndex = i;
                        contactOffset = contactsInList;
                        batchFull = true;
                        break;
                    }

                    Contact contact = (Contact) contactItems.nextElement();
                    if (contact == null) {
                        continue;
                    }

                    // Write contact item
                    outputStream.write(piOpen);
                    // Without UID support, every item id is -1.
                    if (supportsUid) {
                        outputStream.write(contact.getString(Contact.UID, 0).getBytes(ContactBackupWriter.charset));
                    } else {
                        outputStream.write("-1".getBytes(ContactBackupWriter.charset));
                    }
                    outputStream.write(attrEnd);
                    String[] cats = contact.getCategories();
                    for (int c = 0; c < cats.length; ++c) {
                        outputStream.write(categoryOpen);
                        // Each category of a contact is written as its index taken from
                        // categoryIndexes.
                        outputStream.write(((Integer) categoryIndexes.get(cats[c])).toString().getBytes(ContactBackupWriter.charset));
                        outputStream.write(selfClose);
                    }
                    int[] fields = contact.getFields();
                    for (j = 0; j < fields.length; ++j) {
                        k = fields[j];
                        if (k == Contact.UID) {  // Already written as the item id
                            continue;
                        }

                        // Check whether we need to write a field definition
                        if (k >= Contact.EXTENDED_FIELD_MIN_VALUE) {
                            Integer intg = new Integer(k);
                            if (fieldDescriptors.get(intg) == null) {
                                switch (contactList.getFieldDataType(k)) {
                                    case Contact.BINARY:
                                        typeCode = typeBi;
                                        break;
                                    case Contact.BOOLEAN:
                                        typeCode = typeBo;
                                        break;
                                    case Contact.DATE:
                                        typeCode = typeDa;
                                        break;
                                    case Contact.INT:
                                        typeCode = typeIn;
                                        break;
                                    case Contact.STRING:
                                        typeCode = typeSt;
                                        break;
                                    case Contact.STRING_ARRAY:
                                        typeCode = typeSa;
                                        break;
                                }
                                descriptor = new BytePair(typeCode, StringUtil.replace(StringUtil.replace(contactList.getFieldLabel(k), "&", "&amp;"), "<", "&lt;").getBytes(ContactBackupWriter.charset));
                                fieldDescriptors.put(intg, descriptor);
                            }
                        }

                        outputStream.write(fieldOpen);
                        outputStream.write(Integer.toString(k).getBytes(ContactBackupWriter.charset));
                        outputStream.write(attrEnd);
                        int valueCount = contact.countValues(k);
                        for (int valueIndex = 0; valueIndex < valueCount; ++valueIndex) {
                            bo = contact.getAttributes(k, valueIndex);
                            // Non-zero attribute bits go into the at attribute; otherwise a bare
                            // <V> is written.
                            if (bo != 0) {
                                outputStream.write(valueAttrOpen);
                                outputStream.write(Integer.toString(bo).getBytes(ContactBackupWriter.charset));
                                outputStream.write(attrEnd);
                            } else {
                                outputStream.write(valueOpen);
                            }

                            // Write value
                            switch (contactList.getFieldDataType(k)) {
                                case Contact.BINARY:
                                    // Binary values are written as raw bytes, without escaping.
                                    outputStream.write(contact.getBinary(k, valueIndex));
                                    break;
                                case Contact.BOOLEAN:
                                    outputStream.write(contact.getBoolean(k, valueIndex) ? trueValue : falseValue);
                                    break;
                                case Contact.DATE:
                                    // Dates are stored in seconds: 1700000000123 ms is written as
                                    // 1700000000.
                                    outputStream.write(Long.toString(contact.getDate(k, valueIndex) / 1000).getBytes(ContactBackupWriter.charset));
                                    break;
                                case Contact.INT:
                                    outputStream.write(Integer.toString(contact.getInt(k, valueIndex)).getBytes(ContactBackupWriter.charset));
                                    break;
                                case Contact.STRING:
                                    str = contact.getString(k, valueIndex);
                                    str = StringUtil.replace(StringUtil.replace(str, "&", "&amp;"), "<", "&lt;");
                                    outputStream.write(str.getBytes(ContactBackupWriter.charset));
                                    break;
                                case Contact.STRING_ARRAY:
                                    String[] strings = contact.getStringArray(k, valueIndex);
                                    // Each non-null element becomes <S i="index">. Null elements
                                    // are skipped but keep their index slots, so i can have gaps.
                                    for (int s = 0; s < strings.length; ++s) {
                                        if (strings[s] != null) {
                                            outputStream.write(stringOpen);
                                            outputStream.write(Integer.toString(s).getBytes(ContactBackupWriter.charset));
                                            outputStream.write(attrEnd);
                                            str = StringUtil.replace(StringUtil.replace(strings[s], "&", "&amp;"), "<", "&lt;");
                                            outputStream.write(str.getBytes(ContactBackupWriter.charset));
                                            outputStream.write(stringClose);
                                        }
                                    }
                                    break;
                            }
                            outputStream.write(valueClose);
                        }
                        outputStream.write(fieldClose);
                    }
                    outputStream.write(piClose);

                    ++l;
                    ++contactsInList;
                    ++contactCount;
                    // Progress is reported after every contact, with the running total.
                    progressListener.onProgress(contactCount);
                }

                // Write field list
                if (fieldDescriptors.size() > 0) {
                    // Entries come out in Hashtable order, so the FL elements have no fixed order.
                    Enumeration keys = fieldDescriptors.keys();
                    while (keys.hasMoreElements()) {
                        Integer icc = (Integer) keys.nextElement();
                        descriptor = (BytePair) fieldDescriptors.get(icc);
                        outputStream.write(fieldListOpen);
                        outputStream.write(icc.toString().getBytes(ContactBackupWriter.charset));
                        outputStream.write(fieldListType);
                        outputStream.write(descriptor.getFirst());
                        outputStream.write(attrEnd);
                        outputStream.write(descriptor.getSecond());
                        outputStream.write(fieldListClose);
                    }
                }


                outputStream.write(plClose);

                // Stop here if the batch is full
                if (batchFull) {
                    needsListOpen = false;
                    break;
                } else {
                    contactList.close();
                    contactList = null;
                    contactItems = null;
                    needsListOpen = true;
                    ++completedLists;
                }
            }

            // Write footer
            outputStream.write(plsrClose);
            outputStream.flush();
            AppContext2.collectGarbage();
            failureCount = 0;

            // Null means another call is needed; BackupStats is returned only once all lists are
            // written.
            if (batchFull) {
                return null;
            } else {
                return new BackupStats(completedLists, contactCount);
            }
        } catch (SecurityException se) {
            // Security errors pass through unchanged and are not counted as failures.
            throw se;
        } catch (IOException ioe) {
            // failureCount is compared before it is incremented: failures 1 to 3 rewind and return
            // null for a retry, and the fourth rethrows. A PIMException raised while rewinding
            // becomes a plain IOException.
            if (failureCount++ == 3) {
                throw ioe; // Give up.
            } else {
                try {
                    restoreProgress();
                } catch (PIMException pime) {
                    throw new IOException();
                }
                // The listener is told to carry on, and null marks the batch as incomplete.
                progressListener.continueWithNextList();
                return null;
            }
        } catch (Throwable t) {
            // Any other error becomes an IOException without rewinding.
            throw new IOException();
        }
    }

    /**
     * Puts back the counters and batch flag from the snapshot. It reopens the starting list when
     * the loop had moved past it or closed it, then restarts that list's enumeration and skips
     * resumeContactOffset items, so the next writeTo rewrites the same contacts.
     */
    private void restoreProgress() throws PIMException {
        completedLists = savedListCount;
        contactCount = savedContactCount;
        contactOffset = savedContactOffset;
        batchFull = savedBatchFull;

        // A batch that started in list 1 and failed after opening list 2 reopens list 1 here and
        // clears that list's descriptors.
        if (listIndex != resumeListIndex || contactList == null) {
            if (contactList != null) {
                contactList.close();
            }
            fieldDescriptors.clear();
            listIndex = resumeListIndex;
            contactList = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY, listNames[listIndex]);
            supportsUid = contactList.isSupportedField(Contact.UID);
            categoryNames = contactList.getCategories();
        }
        needsListOpen = false;
        // Skip over contacts already uploaded
        contactsInList = 0;
        contactItems = contactList.items();
        while (contactsInList < resumeContactOffset) {
            contactsInList++;
            contactItems.nextElement();
        }
    }

    /**
     * True between a call that stopped at the limit and the next call.
     */
    public boolean isBatchFull() {
        return batchFull;
    }

    public void setProgressListener(BackupScreen listener) {
        progressListener = listener;
    }

    /**
     * True when no failure is pending, and also once failureCount reaches 3, after the third
     * consecutive failure.
     */
    public boolean isIdle() {
        return failureCount == 0 || failureCount >= 3;
    }
}
