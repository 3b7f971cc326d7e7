package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMList;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The address book and text message rules: contacts of the phone (the PIM stand-in's file) going into a
 * backup request, the error paths of sending texts as SMS (the outbox file of the "sms" connection stand-in),
 * the number and address book screens. The text and invitation jobs themselves: MessagesJobsTest.
 */
public class PimSmsTest {

	private File contacts;

	private File outbox;

	@BeforeClass
	public static void startPhone() {
		Midp.init();
		AppContext2 app = AppContext2.getInstance();
		app.setDisplay(Midp.display);
		// The emulator is shared by every test class in the JVM, so an existing screen stack is
		// kept.
		if (app.screens == null) {
			app.screens = new DisplayStack(Midp.display);
		}
	}

	@Before
	public void newPhoneFiles() throws IOException {
		// A fresh folder per test. The outbox is not created, so outbox.exists() tells whether
		// anything was sent.
		File dir = Files.createTempDirectory("pimsms").toFile();
		contacts = new File(dir, "contacts.txt");
		outbox = new File(dir, "outbox.txt");
		System.setProperty("pim.contacts.file", contacts.getPath());
		System.setProperty("sms.outbox.file", outbox.getPath());
	}

	/** Records what ContactBackupWriter reports to its BackupScreen. */
	static class Progress extends BackupScreen {
		int retries;

		public void onProgress(int count) {
		}

		public void continueWithNextList() {
			// Counts how many times the writer restarted the list.
			retries++;
		}
	}

	private void contacts(String... lines) throws IOException {
		Files.write(contacts.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
	}

	private List<String> outbox() throws IOException {
		return outbox.exists() ? Files.readAllLines(outbox.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
	}

	private static String alertTitle() {
		return ((Alert) MainCanvas2.getCurrent(Midp.display)).getTitle();
	}

	@Test
	public void backupWritesTheContactsOfTheAddressBook() throws Exception {
		contacts("CATEGORIES:Friends", "FIELD:16777216;STRING;Skype & co", "BEGIN:CONTACT", "UID:5",
				"FORMATTED_NAME:Ann <Smith>", "NAME:Smith;Ann;;;", "TEL;MOBILE;PREFERRED:+33612345678",
				"BIRTHDAY:1980-05-17", "16777216:ann.s", "CATEGORIES:Friends", "END:CONTACT");
		ContactBackupWriter writer = new ContactBackupWriter();
		writer.setProgressListener(new Progress());
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		BackupStats stats = writer.writeTo("pid7", out);

		String xml = out.toString("UTF-8");
		assertEquals(1, stats.getContactCount());
		assertTrue(xml, xml.startsWith("<PLSR v=\"3\" lg=\""));
		assertTrue(xml, xml.contains(" pid=\"pid7\"><PL nm=\"Contacts\"><CL id=\"0\">Friends</CL><PI id=\"5\"><C id=\"0\"/>"));
		// Only < is escaped in element text. > is written as is.
		assertTrue(xml, xml.contains("<F id=\"105\"><V>Ann &lt;Smith></V></F>"));
		assertTrue(xml, xml.contains("<F id=\"106\"><V><S i=\"0\">Smith</S><S i=\"1\">Ann</S></V></F>"));
		assertTrue(xml, xml.contains("<F id=\"115\"><V at=\"144\">+33612345678</V></F>"));
		assertTrue(xml, xml.contains("<F id=\"101\"><V>327369600</V></F>"));
		assertTrue(xml, xml.contains("<F id=\"16777216\"><V>ann.s</V></F>"));
		assertTrue(xml, xml.endsWith("<FL id=\"16777216\" ty=\"ST\">Skype &amp; co</FL></PL></PLSR>"));
	}

	@Test
	public void backupSendsAHundredContactsPerRequest() throws Exception {
		List<String> lines = new ArrayList<String>();
		for (int i = 1; i <= 101; i++) {
			lines.addAll(Arrays.asList("BEGIN:CONTACT", "UID:" + i, "TEL:06" + i, "END:CONTACT"));
		}
		contacts(lines.toArray(new String[0]));
		ContactBackupWriter writer = new ContactBackupWriter();
		writer.setProgressListener(new Progress());
		ByteArrayOutputStream first = new ByteArrayOutputStream();
		ByteArrayOutputStream second = new ByteArrayOutputStream();

		// A full batch of 100 returns null instead of stats and leaves the writer ready for the
		// next page.
		assertNull(writer.writeTo("p", first));
		assertTrue(writer.isBatchFull());
		BackupStats stats = writer.writeTo("p", second);

		assertEquals(100, first.toString("UTF-8").split("<PI ").length - 1);
		String xml = second.toString("UTF-8");
		// The second request names the list and the 100 contacts already sent as its resume point.
		// It then holds only contact 101.
		assertTrue(xml, xml.contains(" pid=\"p\" cpl=\"Contacts\" cpi=\"100\"><PL nm=\"Contacts\"><PI id=\"101\">"));
		assertEquals(1, xml.split("<PI ").length - 1);
		assertEquals(101, stats.getContactCount());
	}

	@Test
	public void backupStartsAgainAfterAWriteFailure() throws Exception {
		contacts("BEGIN:CONTACT", "UID:1", "TEL:0601", "END:CONTACT", "BEGIN:CONTACT", "UID:2", "TEL:0602",
				"END:CONTACT");
		ContactBackupWriter writer = new ContactBackupWriter();
		Progress progress = new Progress();
		writer.setProgressListener(progress);
		OutputStream broken = new OutputStream() {
			public void write(int b) throws IOException {
				throw new IOException("connection lost");
			}
		};
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// A failed write returns null. The next call reports a restart and begins again at the
		// first contact.
		assertNull(writer.writeTo("p", broken));
		BackupStats stats = writer.writeTo("p", out);

		assertEquals(1, progress.retries);
		assertEquals(2, stats.getContactCount());
		assertTrue(out.toString("UTF-8").contains("\"><PL nm=\"Contacts\"><PI id=\"1\">"));
	}

	@Test
	public void aListNameIsWrittenAsAnXmlAttribute() throws Exception {
		List<String> lines = new ArrayList<String>(Arrays.asList("LIST:Work & \"Home\" <1>"));
		for (int i = 1; i <= 101; i++) {
			lines.addAll(Arrays.asList("BEGIN:CONTACT", "UID:" + i, "TEL:06" + i, "END:CONTACT"));
		}
		contacts(lines.toArray(new String[0]));
		ContactBackupWriter writer = new ContactBackupWriter();
		writer.setProgressListener(new Progress());
		// 101 contacts give two pages. cpl is empty on the first page and names the list on the
		// second.
		for (int page = 0; page < 2; page++) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			writer.writeTo("p", out);
			org.w3c.dom.Element plsr = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(out.toByteArray())).getDocumentElement();
			// Parsing with DOM proves the list name was escaped correctly inside the attribute.
			assertEquals("Work & \"Home\" <1>", ((org.w3c.dom.Element) plsr.getFirstChild()).getAttribute("nm"));
			assertEquals(page == 0 ? "" : "Work & \"Home\" <1>", plsr.getAttribute("cpl"));
		}
	}

	@Test
	public void theAddressBookScreenClosesTheListsItOpens() throws Exception {
		contacts("LIST:Family", "BEGIN:CONTACT", "FORMATTED_NAME:Ann", "TEL:0601", "END:CONTACT", "LIST:Work");
		final PIM phone = PIM.getInstance();
		final List<PIMList> opened = new ArrayList<PIMList>();
		// Swaps the PIM singleton for a wrapper that records every list opened. finally puts the
		// real one back for other tests.
		Field instance = PIM.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, new PIM() {
			public String[] listPIMLists(int type) {
				return phone.listPIMLists(type);
			}

			public PIMList openPIMList(int type, int mode, String name) throws PIMException {
				opened.add(phone.openPIMList(type, mode, name));
				return opened.get(opened.size() - 1);
			}
		});
		try {
			AddressBookScreen screen = (AddressBookScreen) AppContext2.getInstance().screens.getScreen((byte) 18);
			screen.setFilter("");
			screen.refresh(1);
		} finally {
			instance.set(null, phone);
		}
		assertEquals(2, opened.size());
		for (PIMList list : opened) {
			try {
				// items() on a closed list throws PIMException, so reaching fail means the list
				// was left open.
				list.items();
				fail(list.getName() + " left open");
			} catch (PIMException closed) {
			}
		}
	}

	@Test
	public void aNumberThePhoneRefusesIsReported() throws Exception {
		SendTask task = new SendTask(false);
		task.setMessage(new LabeledItem("Hello"));
		Vector numbers = new Vector();
		numbers.addElement("06x12");
		// The refused number does not stop this one from being sent: one outbox line, then a
		// failure alert.
		numbers.addElement("0633333333");
		task.setAddresses(numbers);

		task.run();

		assertEquals(1, outbox().size());
		assertEquals("Sending failed", alertTitle());
	}

	@Test
	public void sendingWithNoContactChosenShowsNoRecipient() throws Exception {
		SendTask task = new SendTask(false);
		task.setMessage(new LabeledItem("Hello"));
		task.setAddresses(new Vector());

		task.run();

		assertEquals("No recipient", alertTitle());
		// No recipients means nothing is written, not even an empty outbox.
		assertFalse(outbox.exists());
	}

	@Test
	public void anEmptyNumberShowsNumberInvalid() throws Exception {
		NumberEntryScreen screen = (NumberEntryScreen) AppContext2.getInstance().screens.getScreen((byte) 12);
		screen.setResultListener(new LabeledItem("Hello"));
		screen.init();

		StartTest.press(screen, "sendCommand");

		assertEquals("Number invalid", alertTitle());
		assertFalse(outbox.exists());
	}

	@Test
	public void anUnreadableAddressBookShowsAccessImpossible() throws Exception {
		// A PHONE line makes the address book unreadable. refresh throws instead of showing an
		// empty list.
		contacts("BEGIN:CONTACT", "PHONE:0600000000", "END:CONTACT");
		AddressBookScreen screen = (AddressBookScreen) AppContext2.getInstance().screens.getScreen((byte) 18);
		screen.setFilter("");

		try {
			screen.refresh(1);
			fail("refresh went on without the address book");
		} catch (ScreenException e) {
			assertEquals("Access impossible", ((Alert) screen.getDisplayable()).getTitle());
		}
	}
}
