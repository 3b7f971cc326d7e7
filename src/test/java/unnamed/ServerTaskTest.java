package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The server jobs (ServerTask subclasses) against the stand-in: abuse report (registration and points:
 * MessagesJobsTest; address book backup and restore: BackupJobsTest).
 */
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
		// The app's MIDlet uses the test MIDlet's display, so the screens it shows land on the
		// test phone.
		MIDletBridge.getMIDletAccess(media).setDisplayAccess(MIDletBridge.getMIDletAccess(Midp.midlet).getDisplayAccess());
	}

	/** The app's context on the test phone, the upload layer on the stand-in for the test account. */
	@Before
	public void setUp() throws Exception {
		new ServerTest().useAccount();
		final AppContext2 context = AppContext2.getInstance();
		// Done on the event thread, where screens and the connection are set up.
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
		// The task has ended once step is back to 0; polled every 100 ms for up to 30 s.
		while (task.step != 0 && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertEquals("the task has ended", 0, task.step);
	}

	@Test
	public void abuseReportReachesTheServer() throws Exception {
		AbuseReport task = new AbuseReport(4);
		run(task);
		assertEquals(0, task.resultCode);
		List<Integer> reports = ServerTest.server.getAbuseReports(ServerTest.account);
		// The newest report on the account is the one for 4.
		assertEquals(Integer.valueOf(4), reports.get(reports.size() - 1));
	}
}
