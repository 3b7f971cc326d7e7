package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.List;

import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The server jobs (ServerTask subclasses) against the stand-in: abuse report, backup, restore, points. */
public class ServerTaskTest {

	static PleexMedia media;

	@BeforeClass
	public static void startAir() throws Exception {
		ServerTest.start();
		// the app's MIDlet (not started): registration calls AppContext2.initialize(), which uses it
		Thread t = new Thread() {
			public void run() {
				media = new PleexMedia(); // a MIDlet made on a thread of its own gets a MIDlet context of its own
			}
		};
		t.start();
		t.join();
		MIDletBridge.getMIDletAccess(media).setDisplayAccess(MIDletBridge.getMIDletAccess(Midp.midlet).getDisplayAccess());
	}

	/** The app's context on the test phone, the upload layer on the stand-in for the test account. */
	@Before
	public void setUp() throws Exception {
		new ServerTest().useAccount();
		final AppContext2 context = AppContext2.getInstance();
		Midp.callSerially(new Runnable() {
			public void run() {
				StyleRegistry.display = Midp.display;
				StyleRegistry.midlet = Midp.midlet;
				context.setDisplay(Midp.display);
				context.setMedia(media);
				context.screens = new DisplayStack(Midp.display);
				context.initConnection();
				context.getConnection().open();
				context.getConnection().getPleexIdStore().setNotes("pid-test");
			}
		});
	}

	static void run(ServerTask task) throws Exception {
		task.execute();
		long end = System.currentTimeMillis() + 30000;
		while (task.step != 0 && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertEquals("the task has ended", 0, task.step);
	}

	/** The phone's address book: one list of n contacts (n = 0: an empty list). */
	static void writeContacts(int n) throws Exception {
		Writer out = new OutputStreamWriter(new FileOutputStream(System.getProperty("pim.contacts.file")), "UTF-8");
		out.write("LIST:Contacts\nCATEGORIES:Family\n");
		for (int i = 0; i < n; i++) {
			out.write("BEGIN:CONTACT\nFORMATTED_NAME:Person " + i + " & Co\nTEL;MOBILE:+3361234" + (1000 + i) + "\n");
			out.write((i % 2 == 0 ? "CATEGORIES:Family\n" : "") + "END:CONTACT\n");
		}
		out.close();
		Thread.sleep(1100); // the stand-in reads the file again when its date changes
	}

	static int countContacts() throws Exception {
		ContactList list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY, "Contacts");
		int n = 0;
		for (Enumeration e = list.items(); e.hasMoreElements(); e.nextElement())
			n++;
		list.close();
		return n;
	}

	@Test
	public void registrationGivesTheAccountThatSignsRequests() throws Exception {
		UploadManager.setAppId(-1);
		UploadManager.setSecret("");
		ContactInfo me = ProfileStore.getInstance().getPleexIdStore();
		me.setRecordId(-1);
		me.setNickname("Bob");
		me.setPhone("33611112222");
		me.setPassword("secret1");
		PhoneUpdateForm task = new PhoneUpdateForm();
		run(task);
		assertNull(task.message);
		assertTrue(me.getRecordId() > 0);
		assertEquals(me.getRecordId(), UploadManager.getAppId());
		AbuseReport signed = new AbuseReport(1); // signed with the secret the server gave
		run(signed);
		assertEquals(0, signed.resultCode);

		me.setRecordId(-1); // another phone with the same number, without the password
		me.setPassword("");
		UploadManager.setAppId(-1);
		UploadManager.setSecret("");
		PhoneUpdateForm again = new PhoneUpdateForm();
		run(again);
		assertEquals(2, again.resultCode);
		assertEquals(-1, me.getRecordId());
	}

	@Test
	public void abuseReportReachesTheServer() throws Exception {
		AbuseReport task = new AbuseReport(4);
		run(task);
		assertEquals(0, task.resultCode);
		List<Integer> reports = ServerTest.server.getAbuseReports(ServerTest.account);
		assertEquals(Integer.valueOf(4), reports.get(reports.size() - 1));
	}

	@Test
	public void backupSendsEveryBatch() throws Exception {
		writeContacts(130); // two batches of at most 100
		BackupScreen task = new BackupScreen();
		run(task);
		assertNull(task.message);
		assertEquals(130, ServerTest.server.countContacts(ServerTest.account));
		assertTrue(task.successMessage, task.successMessage.indexOf("130 contacts") >= 0);
	}

	@Test
	public void restoreNeedsTheSubscriptionThenReadsEveryPage() throws Exception {
		writeContacts(130);
		run(new BackupScreen());
		ServerTest.server.setPaid(ServerTest.account, false);
		RestoreAddressBook refused = new RestoreAddressBook();
		run(refused);
		assertEquals(2, refused.resultCode);
		assertTrue(refused.message, refused.message.indexOf("renew your subscription") >= 0);

		ServerTest.server.setPaid(ServerTest.account, true);
		writeContacts(0); // the phone has lost its contacts
		RestoreAddressBook restore = new RestoreAddressBook();
		run(restore);
		assertNull(restore.message);
		assertTrue(restore.successMessage, restore.successMessage.indexOf("restored 130 contacts") >= 0);
		assertEquals(130, countContacts());
	}

	@Test
	public void transmitterSendsThePendingPoints() throws Exception {
		PleexosStore points = ProfileStore.getInstance().getPleexos();
		int before = ServerTest.server.getPoints(ServerTest.account);
		points.notifyAdded();
		int pending = points.getPendingPleexos();
		Transmitter task = new Transmitter();
		task.send();
		long end = System.currentTimeMillis() + 30000;
		while (task.step != 0 && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertEquals(before + pending, ServerTest.server.getPoints(ServerTest.account));
		assertEquals(0, points.getPendingPleexos());
		assertEquals(before + pending, points.getTotalPleexos());
	}
}
