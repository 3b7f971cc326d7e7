package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The two backup jobs of the main menu against the server stand-in: the address book ("Synchronize your address
 * book": back up, restore, by pages of 100 contacts, and the server's refusals) and the phone's files ("Backup
 * your files": choose, upload by chunks, cancel).
 */
public class BackupJobsTest {

	@BeforeClass
	public static void startPhone() throws Exception {
		// Starts the phone and server once for the whole class, as ServerTaskTest does.
		ServerTaskTest.startAir();
	}

	/** The app's context on the test phone, requests signed for the test account. */
	@Before
	public void setUp() throws Exception {
		// Each test starts from ServerTaskTest's state: a fresh context on the test account.
		new ServerTaskTest().setUp();
	}

	/** Waits for the alert that ends a server task; returns its text. */
	private static String alertText(String title) throws Exception {
		// After 30 s without an alert, the cast below fails with a ClassCastException instead.
		long end = System.currentTimeMillis() + 30000;
		while (!(StartTest.current() instanceof Alert) && System.currentTimeMillis() < end)
			Thread.sleep(100);
		Alert alert = (Alert) StartTest.current();
		String text = (String) StartTest.field(alert, "message").get(alert);
		// The alert's text is the assertion message, so a wrong title shows what the alert said.
		assertEquals(text, title, alert.getTitle());
		return text;
	}

	/** Waits until the phone has painted what it was asked to (the focus of a list is set when it is laid out). */
	private static void settle() {
		// An empty task queued after the pending paint runs only once that paint is done.
		Midp.callSerially(new Runnable() {
			public void run() {
			}
		});
	}

	/** Opens an entry of the main menu. */
	private static Displayable open(final int entry) {
		final MainMenuScreen menu = (MainMenuScreen) AppContext2.getInstance().screens.getScreen((byte) 0);
		MainCanvas2.show(Midp.display, menu);
		// If the menu were selected before its layout, the focus set by the layout would undo the
		// selection.
		settle();
		Midp.callSerially(new Runnable() {
			public void run() {
				menu.setSelected(entry, true);
				menu.commandAction(BaseMenu.SELECT_COMMAND, menu);
			}
		});
		// Whatever screen the selected entry brought up.
		return StartTest.current();
	}

	private static File contacts() {
		return new File(System.getProperty("pim.contacts.file"));
	}

	/** The phone's address book: one list of n contacts (n = 0: an empty list). */
	static void writeContacts(int n) throws Exception {
		// The list always declares Family, so n = 0 still gives a list to restore into.
		StringBuffer s = new StringBuffer("LIST:Contacts\nCATEGORIES:Family\n");
		// Even-indexed contacts are in Family. The numbers differ: contact 5 has +33612341005.
		for (int i = 0; i < n; i++)
			s.append("BEGIN:CONTACT\nFORMATTED_NAME:Person " + i + "\nTEL;MOBILE:+3361234" + (1000 + i) + "\n"
					+ (i % 2 == 0 ? "CATEGORIES:Family\n" : "") + "END:CONTACT\n");
		writeAddressBook(s.toString());
	}

	private static void writeAddressBook(String text) throws Exception {
		Files.write(contacts().toPath(), text.getBytes(StandardCharsets.UTF_8));
		// Sleeping over a second ensures the file's date changes.
		Thread.sleep(1100); // the stand-in reads the file again when its date changes
	}

	static int countContacts() throws Exception {
		ContactList list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY, "Contacts");
		int n = 0;
		// Counting happens in the update part, so each element is taken once.
		for (Enumeration e = list.items(); e.hasMoreElements(); e.nextElement())
			n++;
		list.close();
		return n;
	}

	/** The address book file's values, without those the phone sets itself (UID, REVISION) */
	private static List<String> values() throws Exception {
		List<String> lines = new ArrayList<String>();
		// Blank lines and '#' lines are left out too.
		for (String line : Files.readAllLines(contacts().toPath(), StandardCharsets.UTF_8))
			if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("UID:") && !line.startsWith("REVISION:"))
				lines.add(line);
		return lines;
	}

	@Test
	public void addressBookIsBackedUpThenRestoredIntoTheEmptiedPhone() throws Exception {
		// One contact with the characters < > & a markup text reserves, an escaped newline, a
		// photo and a custom boolean field; one with a note; one with only a number.
		writeAddressBook("LIST:Contacts\nCATEGORIES:Family,Friends\nFIELD:16777216;BOOLEAN;VIP\n"
				+ "BEGIN:CONTACT\nNAME:Smith;Ann;;;\nFORMATTED_NAME:Ann <Smith> & co\nTEL;MOBILE;PREFERRED:+33612345678\n"
				+ "TEL;HOME:+33140000000\nEMAIL;WORK:ann@example.org\nADDR;HOME:;;1 Main Street;Paris;;75001;France\n"
				+ "BIRTHDAY:1980-05-17\nCLASS:1\nPHOTO:iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==\n"
				+ "16777216:true\nCATEGORIES:Friends,Family\nEND:CONTACT\n"
				+ "BEGIN:CONTACT\nNAME:Doe;John;;;\nNOTE:line one\\nline two\n16777216:false\nCATEGORIES:Family\nEND:CONTACT\n"
				+ "BEGIN:CONTACT\nTEL:0601020304\nEND:CONTACT\n");
		countContacts(); // the phone gives its contacts their UID
		// Taken after the UIDs are set, so the comparison below holds only values.
		List<String> before = values();

		SyncScreen sync = (SyncScreen) open(0);
		StartTest.press(sync, "backupCommand");
		String done = alertText("Successful Back-up ");
		assertTrue(done, done.endsWith("Processed 3 contacts."));
		StartTest.press(StartTest.current(), "positiveCommand");

		// The FIELD line is kept so the restored custom field has its declaration.
		writeAddressBook("LIST:Contacts\nFIELD:16777216;BOOLEAN;VIP\n");
		// Restore needs a paid account; an unpaid one gives result 2.
		ServerTest.server.setPaid(ServerTest.account, true);
		sync = (SyncScreen) open(0);
		StartTest.press(sync, "restoreCommand");
		done = alertText("Restore completed.");
		assertTrue(done, done.contains("You have restored 3 contacts."));
		assertEquals(before, values());
	}

	@Test
	public void backupAndRestoreGoPastAHundredContacts() throws Exception {
		// 130 = a full page of 100 plus 30.
		writeContacts(130); // two batches of at most 100
		BackupScreen backup = new BackupScreen();
		ServerTaskTest.run(backup);
		assertNull(backup.message);
		assertEquals(130, ServerTest.server.countContacts(ServerTest.account));
		assertTrue(backup.successMessage, backup.successMessage.endsWith("Processed 130 contacts."));

		ServerTest.server.setPaid(ServerTest.account, true);
		writeContacts(0); // the phone has lost its contacts
		RestoreAddressBook restore = new RestoreAddressBook();
		ServerTaskTest.run(restore);
		assertNull(restore.message);
		assertTrue(restore.successMessage, restore.successMessage.indexOf("restored 130 contacts") >= 0);
		assertEquals(130, countContacts());
	}

	@Test
	public void aListNamedWithAmpersandAndQuotesComesBackWhole() throws Exception {
		String list = "LIST:Work & \"Home\" <1>\n";
		StringBuffer s = new StringBuffer(list);
		// 101 = a full page plus one, so the list's name must travel with both pages.
		for (int i = 0; i < 101; i++) // two pages, the second names the list again
			s.append("BEGIN:CONTACT\nTEL:06" + (10000 + i) + "\nEND:CONTACT\n");
		writeAddressBook(s.toString());
		BackupScreen backup = new BackupScreen();
		ServerTaskTest.run(backup);
		assertNull(backup.message);
		assertEquals(101, ServerTest.server.countContacts(ServerTest.account));

		ServerTest.server.setPaid(ServerTest.account, true);
		writeAddressBook(list);
		RestoreAddressBook restore = new RestoreAddressBook();
		ServerTaskTest.run(restore);
		assertNull(restore.message);
		assertTrue(restore.successMessage, restore.successMessage.indexOf("restored 101 contacts") >= 0);
		// Each contact follows a newline, so splitting gives one part more than there are
		// contacts.
		assertEquals(101, new String(Files.readAllBytes(contacts().toPath()), StandardCharsets.UTF_8).split("\nBEGIN:CONTACT").length - 1);
	}

	/** A backup request sent as another phone of the account would: it replaces what the server holds. */
	private static void backupFromAnotherPhone(String lists) throws Exception {
		// "abul" replaces the account's address book; an empty body leaves none to restore.
		ServerTest.Exchange e = new ServerTest.Exchange("<PLSR v=\"3\" lg=\"en\" pid=\"p\">" + lists + "</PLSR>", false);
		assertEquals("<OK/>", e.run("abul").reply);
	}

	@Test
	public void restoreShowsTheServerRefusals() throws Exception {
		backupFromAnotherPhone("");
		ServerTest.server.setPaid(ServerTest.account, false);
		RestoreAddressBook task = new RestoreAddressBook();
		ServerTaskTest.run(task);
		// Result 2: unpaid. Below, 1 means nothing stored and 3 a partial restore.
		assertEquals(2, task.resultCode);
		assertTrue(task.message, task.message.startsWith("Please renew your subscription"));

		ServerTest.server.setPaid(ServerTest.account, true);
		task = new RestoreAddressBook();
		ServerTaskTest.run(task);
		assertEquals(1, task.resultCode);
		assertTrue(task.message, task.message.startsWith("No address book was found"));

		// the list being restored is replaced on the server between two pages
		writeContacts(101);
		ServerTaskTest.run(new BackupScreen());
		writeContacts(0);
		task = new RestoreAddressBook() {
			// Replaces the server's lists after the first page of 100, so the 101st never comes.
			public void continueWithNextList() {
				try {
					backupFromAnotherPhone("<PL nm=\"Work\"></PL>");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				super.continueWithNextList();
			}
		};
		ServerTaskTest.run(task);
		assertEquals(3, task.resultCode);
		assertTrue(task.message, task.message.contains("not be fully restored.\n100 contacts out of 101 have been"));
		assertEquals(100, countContacts());
	}

	/** the row of the list showing the given label */
	private static int row(BaseMenu list, String label) {
		for (int i = 0; i < list.commandGroup.size(); i++)
			if (label.equals(list.getLabel(i)))
				return i;
		throw new AssertionError("no row " + label);
	}

	private static File phoneFile(String path, int size) throws Exception {
		// Paths in the test are relative to the emulator's filesystem root, "e/" being its first
		// folder.
		File f = new File(Midp.home, ".microemulator/filesystem/" + path);
		f.getParentFile().mkdirs();
		byte[] content = new byte[size];
		// Seeded by the size, so each file's content is the same from run to run.
		new Random(size).nextBytes(content);
		FileOutputStream out = new FileOutputStream(f);
		out.write(content);
		out.close();
		return f;
	}

	/** Waits until the queue has no transfer left, not even a cancelled one still telling the server. */
	private static void waitForEmptyQueue() throws Exception {
		TransferManager manager = UploadManager.getBackupManager();
		long end = System.currentTimeMillis() + 20000;
		// Polls for up to 20 s before the assertion below fails.
		while (manager.transfers.size() > 0 && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertEquals(0, manager.transfers.size());
	}

	@Test
	public void filesChosenOnThePhoneArriveWholeOnTheServer() throws Exception {
		File notes = phoneFile("e/notes.txt", 5000);
		File beach = phoneFile("e/photos/beach.jpg", 200000);
		FileBackupScreen files = (FileBackupScreen) open(1);
		StartTest.press(files, "filesCommand");
		BackupFileSelectScreen browser = (BackupFileSelectScreen) StartTest.current();
		// Each row is looked up only after settle, since choosing a folder lists its contents
		// anew.
		String[] rows = { "e/", "notes.txt", "photos/", "beach.jpg" };
		for (int i = 0; i < rows.length; i++) {
			settle();
			browser.setSelected(row(browser, rows[i]), true);
			StartTest.press(browser, "chooseCommand");
		}
		StartTest.press(browser, "backupCommand");
		// Answers the confirmation, after which the file screen comes back.
		StartTest.press(StartTest.current(), "positiveCommand"); // "Do you want to backup the selected file(s) ?"
		assertSame(files, StartTest.current());

		waitForEmptyQueue();
		assertArrayEquals(Files.readAllBytes(notes.toPath()), ServerTest.server.getUpload(ServerTest.account, "e/notes.txt"));
		assertArrayEquals(Files.readAllBytes(beach.toPath()), ServerTest.server.getUpload(ServerTest.account, "e/photos/beach.jpg"));
		// nothing left: the soft keys offer Return and Help, no Suspend, Resume or Cancel
		long end = System.currentTimeMillis() + 5000;
		// The soft keys are updated after the queue empties, so they are polled for up to 5 s.
		while (!"Help".equals(files.rightCommand.getLabel()) && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertEquals("Help", files.rightCommand.getLabel());
		assertEquals(1, files.leftCommands.size());
		assertEquals("Return", ((Command) files.leftCommands.elementAt(0)).getLabel());
	}

	@Test
	public void aQueueSuspendedAndResumedWhileSendingGoesOnToTheNextFile() throws Exception {
		phoneFile("e/song.mp3", 200000); // three chunks
		phoneFile("e/memo.txt", 3000);
		final TransferManager manager = UploadManager.getBackupManager();
		final int[] chunks = new int[1];
		CommandHandler person = new CommandHandler() {
			public void onStateChanged(byte state) {
			}

			public void onTransferChanged(FileTransfer t, byte event) {
				// Event 10 comes once per chunk. Only the first chunk suspends and resumes.
				if (event == 10 && ++chunks[0] == 1) { // Suspend all, Resume all while the song is sent
					manager.pause();
					manager.resume();
				}
			}
		};
		// Paused first, so nothing is sent before the listener is in place.
		manager.pause();
		assertEquals(0, manager.addTransfer("e/song.mp3"));
		assertEquals(0, manager.addTransfer("e/memo.txt"));
		resumeUntilEmpty(manager, person);
		// The memo arriving shows the queue went on past the song once resumed.
		assertEquals(3000, ServerTest.server.getUpload(ServerTest.account, "e/memo.txt").length);
	}

	private static void resumeUntilEmpty(TransferManager manager, CommandHandler person) throws Exception {
		manager.addListener(person);
		try {
			manager.resume();
			waitForEmptyQueue();
		} finally {
			manager.removeListener(person);
		}
	}

	@Test
	public void aMissingFileDoesNotOpen() throws Exception {
		try {
			FileStore.open("e/missing.txt");
			fail("opened");
		} catch (IOException expected) {
		}
	}

	@Test
	public void aTransferCancelledWhileSendingLeavesTheQueueAndTheServer() throws Exception {
		phoneFile("e/film.3gp", 400000); // five chunks
		final TransferManager manager = UploadManager.getBackupManager();
		final FileBackupScreen files = (FileBackupScreen) open(1);
		final Command cancel = (Command) StartTest.field(files, "cancelCommand").get(files);
		manager.pause();
		assertEquals(0, manager.addTransfer("e/film.3gp"));
		Midp.callSerially(new Runnable() {
			public void run() {
				files.onFinished(); // the queued file's row below the "Files" button, which keeps the focus
			}
		});
		final int[] chunks = new int[1];
		CommandHandler person = new CommandHandler() {
			public void onStateChanged(byte state) {
			}

			public void onTransferChanged(FileTransfer t, byte event) {
				// First chunk: opens Options. Second chunk: from the first entry, as many DOWN
				// presses as Cancel's index (two for index 2), then select.
				if (event == 10 && ++chunks[0] == 1) {
					files.keyPressed(FormBase.KEY_LEFT_SOFT); // Options
				} else if (event == 10 && chunks[0] == 2) { // the menu is still open: down to Cancel, select
					for (int i = files.leftCommands.indexOf(cancel); i > 0; i--)
						files.keyPressed(files.getKeyCode(Canvas.DOWN));
					files.keyPressed(FormBase.KEY_LEFT_SOFT);
				}
			}
		};
		resumeUntilEmpty(manager, person);
		// The cancel took effect before the third of the five chunks.
		assertEquals(2, chunks[0]);
		// A cancelled upload leaves nothing on the server.
		assertNull(ServerTest.server.getUpload(ServerTest.account, "e/film.3gp"));
	}
}
