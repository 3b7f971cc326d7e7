/*
 * Stand-in for the phone's address book behind JSR-75's PIM (javax.microedition.pim.PIM.getInstance()),
 * which no Maven repository serves. It keeps every contact list of the phone in one plain text file that a
 * person can fill in and read: system property "pim.contacts.file", default <user.home>/contacts.txt
 * (a missing file is one empty list named "Contacts"). The file is read again whenever it changes on disk,
 * and written again (in the form below, comments dropped) when the application changes it or when
 * contacts without a UID get one.
 *
 * File format (UTF-8, one entry per line; blank lines and lines starting with # are ignored):
 *
 *   LIST:Contacts                       starts a contact list (lines before the first LIST go to "Contacts")
 *   CATEGORIES:Family,Friends           the list's categories
 *   FIELD:16777216;STRING;Skype         an extended field: id (>= 16777216);BINARY|BOOLEAN|DATE|INT|STRING;label
 *   BEGIN:CONTACT
 *   UID:12                              given by the phone when missing
 *   FORMATTED_NAME:Ann Smith
 *   NAME:Smith;Ann;;;                   family;given;other;prefix;suffix
 *   TEL;MOBILE;PREFERRED:+33612345678   FIELD[;ATTRIBUTE...]:value
 *   TEL;HOME:+33140000000
 *   EMAIL;WORK:ann@example.com
 *   ADDR;HOME:;;1 Main Street;Paris;;75001;France   pobox;extra;street;locality;region;postalcode;country
 *   BIRTHDAY:1980-05-17                 dates: yyyy-MM-dd or yyyy-MM-ddTHH:mm:ssZ (UTC)
 *   16777216:ann.smith                  an extended field, by its id
 *   CATEGORIES:Friends                  the contact's categories (added to the list's categories if missing)
 *   REVISION:2026-12-10T20:00:00Z       set by the phone on each change
 *   END:CONTACT
 *
 * Fields: ADDR, BIRTHDAY, CLASS (int), EMAIL, FORMATTED_ADDR, FORMATTED_NAME, NAME, NICKNAME, NOTE, ORG,
 * PHOTO (base64; getBinary and addBinary carry the base64 text, as JSR-75 asks), PHOTO_URL, REVISION, TEL, TITLE,
 * UID, URL. Attributes (TEL: all; EMAIL and ADDR: HOME, WORK, OTHER, PREFERRED): ASST, AUTO, FAX, HOME, MOBILE,
 * OTHER, PAGER, PREFERRED, SMS, WORK. In values, \n is a line break, \\ a backslash, \; a semicolon (in NAME and
 * ADDR) and \, a comma (in CATEGORIES).
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

class ContactFile extends PIM {

	static final String DEFAULT_LIST = "Contacts";

	/** Standard contact fields this phone supports, with their real JSR-75 ids. */
	static final FieldDef[] FIELDS = {
		new FieldDef(100, "ADDR", "Address", PIMItem.STRING_ARRAY, 0, 8 | 32 | 128 | 512, 7),
		new FieldDef(101, "BIRTHDAY", "Birthday", PIMItem.DATE, 1, 0, 0),
		new FieldDef(102, "CLASS", "Class", PIMItem.INT, 1, 0, 0),
		new FieldDef(103, "EMAIL", "E-mail", PIMItem.STRING, 0, 8 | 32 | 128 | 512, 0),
		new FieldDef(104, "FORMATTED_ADDR", "Formatted address", PIMItem.STRING, 0, 0, 0),
		new FieldDef(105, "FORMATTED_NAME", "Formatted name", PIMItem.STRING, 1, 0, 0),
		new FieldDef(106, "NAME", "Name", PIMItem.STRING_ARRAY, 1, 0, 5),
		new FieldDef(107, "NICKNAME", "Nickname", PIMItem.STRING, 1, 0, 0),
		new FieldDef(108, "NOTE", "Note", PIMItem.STRING, 1, 0, 0),
		new FieldDef(109, "ORG", "Organisation", PIMItem.STRING, 1, 0, 0),
		new FieldDef(110, "PHOTO", "Photo", PIMItem.BINARY, 1, 0, 0),
		new FieldDef(111, "PHOTO_URL", "Photo URL", PIMItem.STRING, 1, 0, 0),
		new FieldDef(114, "REVISION", "Revision", PIMItem.DATE, 1, 0, 0),
		new FieldDef(115, "TEL", "Telephone", PIMItem.STRING, 0, 1023, 0),
		new FieldDef(116, "TITLE", "Title", PIMItem.STRING, 1, 0, 0),
		new FieldDef(117, "UID", "UID", PIMItem.STRING, 1, 0, 0),
		new FieldDef(118, "URL", "URL", PIMItem.STRING, 0, 0, 0),
	};

	/** Attribute names in bit order (ATTR_ASST = 1 ... ATTR_WORK = 512). */
	static final String[] ATTRIBUTES = { "ASST", "AUTO", "FAX", "HOME", "MOBILE", "OTHER", "PAGER", "PREFERRED",
			"SMS", "WORK" };

	static final String[] TYPES = { "BINARY", "BOOLEAN", "DATE", "INT", "STRING", "STRING_ARRAY" };

	private Vector lists = new Vector();

	private String loadedPath;

	private long loadedStamp;

	private long loadedLength;

	ContactFile() {
	}

	static File file() {
		String path = System.getProperty("pim.contacts.file");
		if (path == null || path.length() == 0) {
			path = new File(System.getProperty("user.home"), "contacts.txt").getPath();
		}
		return new File(path);
	}

	public synchronized String[] listPIMLists(int pimListType) {
		if (pimListType != CONTACT_LIST) {
			return new String[0];
		}
		try {
			refresh();
		} catch (PIMException e) {
			throw new IllegalStateException(e.getMessage());
		}
		String[] names = new String[lists.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = ((ListDef) lists.elementAt(i)).name;
		}
		return names;
	}

	public synchronized PIMList openPIMList(int pimListType, int mode, String name) throws PIMException {
		if (pimListType != CONTACT_LIST) {
			throw new PIMException("Only contact lists are supported");
		}
		if (mode < READ_ONLY || mode > READ_WRITE) {
			throw new IllegalArgumentException("Invalid mode " + mode);
		}
		list(name);
		return new PhoneContactList(this, name, mode);
	}

	/** The list of that name as the file holds it now. */
	synchronized ListDef list(String name) throws PIMException {
		refresh();
		for (int i = 0; i < lists.size(); i++) {
			ListDef def = (ListDef) lists.elementAt(i);
			if (def.name.equals(name)) {
				return def;
			}
		}
		throw new PIMException("No contact list named \"" + name + "\"");
	}

	/** Copies of the list's contacts that match the template (all of them if it is null), bound to view. */
	synchronized Vector items(PhoneContactList view, PhoneContact template) throws PIMException {
		ListDef def = list(view.getName());
		Vector result = new Vector();
		for (int i = 0; i < def.records.size(); i++) {
			PhoneContact record = (PhoneContact) def.records.elementAt(i);
			if (template == null || record.matches(template)) {
				result.addElement(record.copy(def, view));
			}
		}
		return result;
	}

	/** Writes the item into its list: gives it a UID if it has none, stamps REVISION, saves the file. */
	synchronized void commit(String listName, PhoneContact item) throws PIMException {
		ListDef def = list(listName);
		if (item.countValues(Contact.UID) == 0) {
			item.put(field(def, Contact.UID), PIMItem.ATTR_NONE, Long.toString(nextUid()));
		}
		while (item.countValues(Contact.REVISION) > 0) {
			item.removeValue(Contact.REVISION, 0);
		}
		item.put(field(def, Contact.REVISION), PIMItem.ATTR_NONE, new Long(System.currentTimeMillis() / 1000 * 1000));
		String uid = item.getString(Contact.UID, 0);
		PhoneContact stored = item.copy(def, null);
		int i;
		for (i = 0; i < def.records.size(); i++) {
			if (uid.equals(((PhoneContact) def.records.elementAt(i)).uid())) {
				def.records.setElementAt(stored, i);
				break;
			}
		}
		if (i == def.records.size()) {
			def.records.addElement(stored);
		}
		save();
	}

	synchronized void addCategory(String listName, String category) throws PIMException {
		ListDef def = list(listName);
		if (!def.categories.contains(category)) {
			def.categories.addElement(category);
			save();
		}
	}

	static FieldDef field(ListDef def, int id) {
		for (int i = 0; i < FIELDS.length; i++) {
			if (FIELDS[i].id == id) {
				return FIELDS[i];
			}
		}
		return def == null ? null : (FieldDef) def.extended.get(new Integer(id));
	}

	private long nextUid() {
		long max = 0;
		for (int i = 0; i < lists.size(); i++) {
			Vector records = ((ListDef) lists.elementAt(i)).records;
			for (int j = 0; j < records.size(); j++) {
				String uid = ((PhoneContact) records.elementAt(j)).uid();
				try {
					max = Math.max(max, Long.parseLong(uid));
				} catch (NumberFormatException e) {
					// a UID written by hand need not be a number
				}
			}
		}
		return max + 1;
	}

	/** Reads the file again if it is another file or it changed since it was last read or written. */
	private void refresh() throws PIMException {
		File f = file();
		if (f.getPath().equals(loadedPath) && f.lastModified() == loadedStamp && f.length() == loadedLength) {
			return;
		}
		Vector read = new Vector();
		if (f.exists()) {
			try {
				read = parse(f);
			} catch (IOException e) {
				throw new PIMException("Cannot read " + f + ": " + e.getMessage());
			}
		}
		if (read.isEmpty()) {
			read.addElement(new ListDef(DEFAULT_LIST));
		}
		lists = read;
		loadedPath = f.getPath();
		loadedStamp = f.lastModified();
		loadedLength = f.length();
		boolean missingUid = false;
		for (int i = 0; i < lists.size(); i++) {
			ListDef def = (ListDef) lists.elementAt(i);
			for (int j = 0; j < def.records.size(); j++) {
				PhoneContact record = (PhoneContact) def.records.elementAt(j);
				if (record.uid() == null) {
					record.put(field(def, Contact.UID), PIMItem.ATTR_NONE, Long.toString(nextUid()));
					missingUid = true;
				}
			}
		}
		if (missingUid) {
			save();
		}
	}

	private Vector parse(File f) throws IOException, PIMException {
		Vector result = new Vector();
		ListDef def = null;
		PhoneContact contact = null;
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
		try {
			String line;
			int number = 0;
			while ((line = in.readLine()) != null) {
				number++;
				String t = line.trim();
				if (t.length() == 0 || t.startsWith("#")) {
					continue;
				}
				try {
					if (contact == null && t.startsWith("LIST:")) {
						String name = unescape(t.substring(5)).trim();
						for (int i = 0; i < result.size(); i++) {
							if (((ListDef) result.elementAt(i)).name.equals(name)) {
								throw new IllegalArgumentException("list \"" + name + "\" appears twice");
							}
						}
						if (name.length() == 0) {
							throw new IllegalArgumentException("list without a name");
						}
						def = new ListDef(name);
						result.addElement(def);
						continue;
					}
					if (def == null) {
						def = new ListDef(DEFAULT_LIST);
						result.addElement(def);
					}
					if (t.startsWith("CATEGORIES:")) {
						Vector names = split(t.substring(11), ',');
						for (int i = 0; i < names.size(); i++) {
							String category = ((String) names.elementAt(i)).trim();
							if (category.length() == 0) {
								continue;
							}
							if (!def.categories.contains(category)) {
								def.categories.addElement(category);
							}
							if (contact != null && !contact.categories.contains(category)) {
								contact.categories.addElement(category);
							}
						}
					} else if (contact == null && t.startsWith("FIELD:")) {
						Vector parts = split(t.substring(6), ';');
						if (parts.size() != 3) {
							throw new IllegalArgumentException("FIELD needs id;type;label");
						}
						int id = Integer.parseInt(((String) parts.elementAt(0)).trim());
						int type = indexOf(TYPES, ((String) parts.elementAt(1)).trim());
						if (id < PIMItem.EXTENDED_FIELD_MIN_VALUE || type < 0 || type == PIMItem.STRING_ARRAY) {
							throw new IllegalArgumentException("extended field ids start at " + PIMItem.EXTENDED_FIELD_MIN_VALUE
									+ ", types are BINARY, BOOLEAN, DATE, INT, STRING");
						}
						def.extended.put(new Integer(id), new FieldDef(id, Integer.toString(id),
								(String) parts.elementAt(2), type, 0, 0, 0));
					} else if (contact == null && t.equals("BEGIN:CONTACT")) {
						contact = new PhoneContact(def, null);
					} else if (contact != null && t.equals("END:CONTACT")) {
						def.records.addElement(contact);
						contact = null;
					} else if (contact != null) {
						readValue(def, contact, line);
					} else {
						throw new IllegalArgumentException("expected LIST:, CATEGORIES:, FIELD: or BEGIN:CONTACT");
					}
				} catch (RuntimeException e) {
					throw new PIMException(f + " line " + number + ": " + e.getMessage() + " (" + t + ")");
				}
			}
			if (contact != null) {
				throw new PIMException(f + ": END:CONTACT missing at the end");
			}
		} finally {
			in.close();
		}
		return result;
	}

	/** Reads one "FIELD[;ATTRIBUTE...]:value" line into the contact. */
	private static void readValue(ListDef def, PhoneContact contact, String line) {
		String t = line.trim();
		int colon = t.indexOf(':');
		if (colon <= 0) {
			throw new IllegalArgumentException("expected FIELD:value");
		}
		Vector head = split(t.substring(0, colon), ';');
		String name = ((String) head.elementAt(0)).trim();
		FieldDef field = null;
		for (int i = 0; i < FIELDS.length; i++) {
			if (FIELDS[i].name.equalsIgnoreCase(name)) {
				field = FIELDS[i];
			}
		}
		if (field == null && name.length() > 0 && Character.isDigit(name.charAt(0))) {
			field = field(def, Integer.parseInt(name));
		}
		if (field == null) {
			throw new IllegalArgumentException("unknown field " + name);
		}
		int attributes = 0;
		for (int i = 1; i < head.size(); i++) {
			String attribute = ((String) head.elementAt(i)).trim();
			int bit = indexOf(ATTRIBUTES, attribute);
			if (bit < 0 || (field.attributes & (1 << bit)) == 0) {
				throw new IllegalArgumentException("attribute " + attribute + " is not one of " + field.name + "'s");
			}
			attributes |= 1 << bit;
		}
		if (field.maxValues > 0 && contact.countValues(field.id) >= field.maxValues) {
			throw new IllegalArgumentException(field.name + " holds only " + field.maxValues + " value");
		}
		String text = t.substring(colon + 1);
		Object value;
		switch (field.type) {
		case PIMItem.STRING_ARRAY:
			Vector parts = split(text, ';');
			if (parts.size() > field.arraySize) {
				throw new IllegalArgumentException(field.name + " has " + field.arraySize + " parts");
			}
			String[] array = new String[field.arraySize];
			for (int i = 0; i < parts.size(); i++) {
				String part = (String) parts.elementAt(i);
				array[i] = part.length() == 0 ? null : part;
			}
			value = array;
			break;
		case PIMItem.BINARY:
			// JSR-75 hands binary values (PHOTO) over base64-encoded: kept as the base64 text's bytes
			Base64.getDecoder().decode(text.trim());
			value = text.trim().getBytes(StandardCharsets.US_ASCII);
			break;
		case PIMItem.BOOLEAN:
			if (!text.trim().equalsIgnoreCase("true") && !text.trim().equalsIgnoreCase("false")) {
				throw new IllegalArgumentException("expected true or false");
			}
			value = Boolean.valueOf(text.trim().equalsIgnoreCase("true"));
			break;
		case PIMItem.DATE:
			value = new Long(parseDate(text.trim()));
			break;
		case PIMItem.INT:
			value = Integer.valueOf(text.trim());
			break;
		default:
			value = unescape(text);
		}
		contact.put(field, attributes, value);
	}

	/** Writes all lists back to the file (through a temporary file). */
	private void save() throws PIMException {
		File f = file();
		File tmp = new File(f.getPath() + ".tmp");
		try {
			if (f.getAbsoluteFile().getParentFile() != null) {
				f.getAbsoluteFile().getParentFile().mkdirs();
			}
			Writer out = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8");
			try {
				out.write("# The phone's address book (JSR-75 PIM stand-in). One LIST: per address book, one\n"
						+ "# BEGIN:CONTACT ... END:CONTACT block per contact, lines FIELD[;ATTRIBUTE...]:value.\n");
				for (int i = 0; i < lists.size(); i++) {
					write(out, (ListDef) lists.elementAt(i));
				}
			} finally {
				out.close();
			}
			if (!tmp.renameTo(f)) {
				f.delete();
				if (!tmp.renameTo(f)) {
					throw new IOException("cannot replace the file");
				}
			}
		} catch (IOException e) {
			throw new PIMException("Cannot write " + f + ": " + e.getMessage());
		}
		loadedPath = f.getPath();
		loadedStamp = f.lastModified();
		loadedLength = f.length();
	}

	private static void write(Writer out, ListDef def) throws IOException {
		out.write("\nLIST:" + def.name + "\n");
		if (!def.categories.isEmpty()) {
			out.write("CATEGORIES:" + joinCategories(def.categories) + "\n");
		}
		for (Enumeration e = def.extended.elements(); e.hasMoreElements();) {
			FieldDef field = (FieldDef) e.nextElement();
			out.write("FIELD:" + field.id + ";" + TYPES[field.type] + ";" + escape(field.label, ";") + "\n");
		}
		for (int i = 0; i < def.records.size(); i++) {
			PhoneContact contact = (PhoneContact) def.records.elementAt(i);
			out.write("\nBEGIN:CONTACT\n");
			for (int j = 0; j < contact.values.size(); j++) {
				PhoneContact.Value v = (PhoneContact.Value) contact.values.elementAt(j);
				out.write(v.field.name);
				for (int bit = 0; bit < ATTRIBUTES.length; bit++) {
					if ((v.attributes & (1 << bit)) != 0) {
						out.write(";" + ATTRIBUTES[bit]);
					}
				}
				out.write(":" + format(v.field.type, v.data) + "\n");
			}
			if (!contact.categories.isEmpty()) {
				out.write("CATEGORIES:" + joinCategories(contact.categories) + "\n");
			}
			out.write("END:CONTACT\n");
		}
	}

	private static String format(int type, Object data) {
		switch (type) {
		case PIMItem.STRING_ARRAY:
			String[] array = (String[]) data;
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < array.length; i++) {
				if (i > 0) {
					buf.append(';');
				}
				if (array[i] != null) {
					buf.append(escape(array[i], ";"));
				}
			}
			return buf.toString();
		case PIMItem.BINARY:
			return new String((byte[]) data, StandardCharsets.US_ASCII);
		case PIMItem.DATE:
			long time = ((Long) data).longValue();
			return (time % 86400000L == 0 ? dateFormat("yyyy-MM-dd") : dateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"))
					.format(new Date(time));
		case PIMItem.STRING:
			return escape((String) data, "");
		default:
			return data.toString();
		}
	}

	private static String joinCategories(Vector categories) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < categories.size(); i++) {
			if (i > 0) {
				buf.append(',');
			}
			buf.append(escape((String) categories.elementAt(i), ","));
		}
		return buf.toString();
	}

	private static SimpleDateFormat dateFormat(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		format.setLenient(false);
		return format;
	}

	private static long parseDate(String text) {
		try {
			if (text.length() == 10) {
				return dateFormat("yyyy-MM-dd").parse(text).getTime();
			}
			return dateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(text).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException("expected a date yyyy-MM-dd or yyyy-MM-ddTHH:mm:ssZ");
		}
	}

	private static int indexOf(String[] names, String name) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	private static String escape(String s, String special) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\') {
				buf.append("\\\\");
			} else if (c == '\n') {
				buf.append("\\n");
			} else if (c == '\r') {
				buf.append("\\r");
			} else {
				if (special.indexOf(c) >= 0) {
					buf.append('\\');
				}
				buf.append(c);
			}
		}
		return buf.toString();
	}

	private static String unescape(String s) {
		return (String) split(s, '\0').elementAt(0);
	}

	/** Splits at each unescaped separator and resolves the escapes. */
	private static Vector split(String s, char separator) {
		Vector parts = new Vector();
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				c = s.charAt(++i);
				buf.append(c == 'n' ? '\n' : c == 'r' ? '\r' : c);
			} else if (c == separator) {
				parts.addElement(buf.toString());
				buf.setLength(0);
			} else {
				buf.append(c);
			}
		}
		parts.addElement(buf.toString());
		return parts;
	}

	/** One contact list as the file holds it. */
	static class ListDef {

		final String name;

		final Vector categories = new Vector();

		/** Extended fields: Integer id -> FieldDef. */
		final Hashtable extended = new Hashtable();

		/** The committed contacts (PhoneContact, not bound to any opened list). */
		final Vector records = new Vector();

		ListDef(String name) {
			this.name = name;
		}
	}

	/** A field a list supports. */
	static class FieldDef {

		final int id;

		final String name;

		final String label;

		final int type;

		/** How many values a contact may hold (0: no limit). */
		final int maxValues;

		/** The attribute bits the field supports. */
		final int attributes;

		/** The number of elements of a STRING_ARRAY field. */
		final int arraySize;

		FieldDef(int id, String name, String label, int type, int maxValues, int attributes, int arraySize) {
			this.id = id;
			this.name = name;
			this.label = label;
			this.type = type;
			this.maxValues = maxValues;
			this.attributes = attributes;
			this.arraySize = arraySize;
		}
	}
}
