package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The start of the application (PleexMedia.startApp) in MicroEmulator's phone: the registration gate for a new
 * phone, the main menu for a registered one, and the main menu's Help, About and Quit (exit dialog, 15-day reminder).
 */
public class StartTest {

	/** The MIDlet, except that ending the application is only recorded: the emulator keeps running the tests. */
	static class StartedMedia extends PleexMedia {
		/**
		 * Set once exitApp has run, so endPhone does not destroy the MIDlet a second time.
		 */
		boolean exited;

		protected void exitApp(boolean unconditional) {
			destroyApp(unconditional);
			exited = true;
		}
	}

	static StartedMedia media;

	@Before
	public void setUp() throws Exception {
		newPhone();
	}

	/** A phone without stores, account or transfers. */
	static void newPhone() throws Exception {
		Midp.init();
		media = null;
		UploadManager.destroy();
		ProfileStore.deleteAllStores();
		ProfileStore.reset();
		// no transfers left from another test: the queue is read again from the (now empty) store
		forgetTransfers();
	}

	/** Makes the transfer queue be read again from its store, as in a new run of the application. */
	private static void forgetTransfers() throws Exception {
		Field transfers = TransferManager.class.getDeclaredField("instance");
		transfers.setAccessible(true);
		// The old manager is paused before its reference is dropped; after that it can no longer
		// be reached to pause it.
		if (transfers.get(null) != null)
			((TransferManager) transfers.get(null)).pause();
		transfers.set(null, null);
	}

	@After
	public void tearDown() throws Exception {
		endPhone();
	}

	static void endPhone() throws Exception {
		// A MIDlet already ended through exitApp is not destroyed again.
		if (media != null && !media.exited)
			media.destroyApp(true);
		UploadManager.destroy();
		// no queue left for the other tests
		forgetTransfers();
		ProfileStore.deleteAllStores();
	}

	/** Starts the MIDlet as the phone does, on the test phone's display. */
	static void start() throws Exception {
		final StartedMedia[] made = new StartedMedia[1];
		// a MIDlet made on a thread of its own gets a MIDlet context of its own (the test MIDlet's stays as it is)
		Thread t = new Thread() {
			public void run() {
				made[0] = new StartedMedia();
			}
		};
		t.start();
		t.join();
		media = made[0];
		// The new MIDlet shows its screens on the test MIDlet's display, which is where current()
		// looks.
		MIDletBridge.getMIDletAccess(media).setDisplayAccess(MIDletBridge.getMIDletAccess(Midp.midlet).getDisplayAccess());
		// Cleared together with ProfileStore.reset, so startApp builds its context and reads the
		// store afresh rather than reusing an earlier start's.
		AppContext2.instance = null;
		ProfileStore.reset();
		media.startApp();
	}

	/** Saves an account for the phone, its last back-up made the given number of days ago. */
	static void register(int daysSinceBackup) throws Exception {
		register(42, "secret", daysSinceBackup);
	}

	static void register(int account, String secret, int daysSinceBackup) throws Exception {
		ProfileStore store = ProfileStore.getInstance();
		store.open();
		ContactInfo id = store.getPleexIdStore();
		id.setRecordId(account);
		id.setPinCode(secret);
		id.setNickname("Tester");
		Calendar when = Calendar.getInstance();
		// The L keeps the product in long. As an int, 25 days × 86400000 = 2160000000 passes
		// 2147483647 and wraps negative.
		when.setTime(new Date(System.currentTimeMillis() - daysSinceBackup * 86400000L));
		field(id, "lastModified").set(id, when);
		store.save();
		ProfileStore.reset();
	}

	static Field field(Object o, String name) throws Exception {
		// getDeclaredField sees only one class's own fields, so the search climbs through the
		// superclasses. When names repeat, the field nearest the object's class wins. If nothing
		// matches up to Object, NoSuchFieldException is thrown.
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** presses the screen's command kept in the given private field */
	static void press(Object screen, String commandField) throws Exception {
		((CommandListener) screen).commandAction((Command) field(screen, commandField).get(screen), (Displayable) screen);
	}

	static Displayable current() {
		return MainCanvas2.getCurrent(Midp.display);
	}

	static Alert currentAlert() {
		// A wrong screen fails with its name rather than with a ClassCastException.
		assertTrue("shown: " + current(), current() instanceof Alert);
		return (Alert) current();
	}

	@Test
	public void registeredPhoneStartsOnTheMainMenuWithHelpAndAbout() throws Exception {
		register(1);
		start();
		MainMenuScreen menu = (MainMenuScreen) AppContext2.getInstance().screens.getScreen((byte) 0);
		assertSame(menu, current());
		assertEquals(7, menu.commandGroup.size());
		assertEquals("Synchronize your address book", menu.getLabel(0));
		assertEquals("My Zamblos (0)", menu.getLabel(6));

		press(menu, "helpCommand");
		assertTrue(current() instanceof HelpScreen);
		press(current(), "backCommand");
		assertSame(menu, current());

		press(menu, "aboutCommand");
		assertTrue(current() instanceof AboutScreen);
		press(current(), "closeCommand");
		assertSame(menu, current());

		// the points count follows the store
		ProfileStore.getInstance().getPleexos().setBalance(12);
		assertEquals("My Zamblos (12)", menu.getLabel(6));
	}

	@Test
	public void newPhoneMustRegisterBeforeUsingTheApplication() throws Exception {
		start();
		Alert activation = currentAlert();
		assertTrue(activation.isConfirmation());
		assertEquals("Activation", activation.getTitle());

		// "No": the gate asks whether to quit
		press(activation, "negativeCommand");
		Alert quit = currentAlert();
		assertEquals("Registration not finished.", quit.getTitle());
		// "No" again: back to the registration form, not the main menu
		press(quit, "negativeCommand");
		PasswordForm form = (PasswordForm) current();
		assertSame(form, AppContext2.getInstance().screens.getScreen((byte) 4));

		// leaving the form asks again; "Yes" ends the application
		press(form, "returnCommand");
		Alert again = currentAlert();
		assertEquals("Registration not finished.", again.getTitle());
		assertFalse(media.exited);
		press(again, "positiveCommand");
		assertTrue(media.exited);
	}

	@Test
	public void registrationFormChecksTheFieldsBeforeSending() throws Exception {
		start();
		press(currentAlert(), "positiveCommand");
		PasswordForm form = (PasswordForm) current();
		assertFalse(form.isValid());
		press(form, "okCommand");
		Alert error = currentAlert();
		assertEquals("Please enter your nickname.", field(error, "message").get(error));
		press(error, "positiveCommand");
		assertSame(form, current());

		((TextField) field(form, "nicknameField").get(form)).setText("Tester");
		((TextField) field(form, "phoneField").get(form)).setText("0600");
		((TextField) field(form, "birthDateField").get(form)).setText("31/13/1990");
		assertFalse(form.isValid());
		((TextField) field(form, "birthDateField").get(form)).setText("31/12/1990");
		assertTrue(form.isValid());
	}

	@Test
	public void quitAsksToConfirmAndTheAnswerReachesTheMainMenu() throws Exception {
		register(1);
		start();
		MainMenuScreen menu = (MainMenuScreen) current();
		press(menu, "quitCommand");
		// registered: the points screen first, then the exit question
		assertTrue("shown: " + current(), current() instanceof PleexosForm);
		press(current(), "backCommand");
		Alert exit = currentAlert();
		assertEquals("Exit", exit.getTitle());
		press(exit, "negativeCommand");
		assertSame(menu, current());
		assertFalse(media.exited);

		press(menu, "quitCommand");
		press(current(), "backCommand");
		press(currentAlert(), "positiveCommand");
		assertTrue(media.exited);
	}

	@Test
	public void quitAfterFifteenDaysWithoutBackupShowsTheReminder() throws Exception {
		// 16 days is one more than the 15-day limit.
		register(16);
		start();
		// Taken after start, so only the quit can have set a stamp this late.
		long before = System.currentTimeMillis();
		press(current(), "quitCommand");
		assertTrue("shown: " + current(), current() instanceof SyncScreen);
		Calendar stamp = ProfileStore.getInstance().getPleexIdStore().getLastModified();
		assertNotNull(stamp);
		assertTrue(stamp.getTime().getTime() >= before);
		assertFalse(media.exited);
	}

	@Test
	public void filesQueuedForBackupAreOfferedAgainAtTheNextStart() throws Exception {
		File photos = new File(Midp.home, ".microemulator/filesystem/e/photos");
		photos.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(photos, "beach.jpg"));
		out.write(new byte[3000]);
		out.close();
		register(1);
		start();
		// a file queued for back-up, waiting (the choosing itself: BackupJobsTest)
		UploadManager.getBackupManager().pause();
		assertEquals(0, UploadManager.getBackupManager().addTransfer("e/photos/beach.jpg"));

		// next start: the waiting transfer is offered; "No" leaves it waiting
		media.destroyApp(true);
		forgetTransfers();
		start();
		Alert resume = currentAlert();
		assertEquals("Do you want to resume file backups ?", field(resume, "message").get(resume));
		press(resume, "negativeCommand");
		MainMenuScreen menu = (MainMenuScreen) current();
		assertEquals(1, UploadManager.getBackupManager().getState());
		// coming back to the menu later does not resume them either
		press(menu, "aboutCommand");
		press(current(), "closeCommand");
		assertSame(menu, current());
		assertEquals(1, UploadManager.getBackupManager().getState());
	}
}
