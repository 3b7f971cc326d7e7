package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.StartTest.current;
import static unnamed.StartTest.currentAlert;
import static unnamed.StartTest.field;
import static unnamed.StartTest.press;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main menu's message jobs as a person goes through them, against the server stand-in: a text message, an
 * invitation, the registration, sending the Zamblos (points).
 */
public class MessagesJobsTest {

	/**
	 * Created fresh in each setUp and never written by the test, so every line read back comes
	 * from the test that is running.
	 */
	private File outbox;

	@BeforeClass
	public static void startServer() throws Exception {
		ServerTest.start();
	}

	@Before
	public void setUp() throws Exception {
		// Runs before the server URL and the file properties are set, so the new phone picks them
		// up when it is started inside each test.
		StartTest.newPhone();
		AppContext2.setServerUrl(ServerTest.server.getUrl());
		File contacts = File.createTempFile("contacts", ".txt");
		outbox = new File(contacts.getPath() + ".outbox");
		System.setProperty("sms.outbox.file", outbox.getPath());
		System.setProperty("pim.contacts.file", contacts.getPath());
		// Bob has a home and a mobile number written with spaces, dashes and dots. Ann has only a
		// NAME line, so her label is built from it. The invitation test depends on all three.
		Files.write(contacts.toPath(), Arrays.asList("BEGIN:CONTACT", "FORMATTED_NAME:Bob", "TEL;HOME:0140000000",
				"TEL;MOBILE:06 55 55-55.55", "END:CONTACT", "BEGIN:CONTACT", "NAME:Adams;Ann;;;", "TEL:0644444444",
				"END:CONTACT", "BEGIN:CONTACT", "FORMATTED_NAME:Carl", "TEL:0633333333", "END:CONTACT"));
	}

	@After
	public void tearDown() throws Exception {
		StartTest.endPhone();
	}

	/** Waits until the phone shows a screen of the given class. */
	private static Displayable await(Class screen) throws InterruptedException {
		// Polls every 50 ms for up to 20 s, then asserts so that a timeout fails with the screen
		// actually shown in the message.
		long end = System.currentTimeMillis() + 20000;
		while (!screen.isInstance(current()) && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertTrue("shown: " + current(), screen.isInstance(current()));
		return current();
	}

	/** Chooses the main menu's entry. */
	private static Displayable open(final int entry) throws InterruptedException {
		// Must be called while the main menu is current, otherwise the cast fails.
		final MainMenuScreen menu = (MainMenuScreen) current();
		// Selecting before the list has a focused entry could act on a list that has not been
		// painted yet.
		focused(menu.commandGroup);
		// The selection runs on the emulator's event thread and is waited for, so current()
		// already returns the screen the entry opened.
		Midp.callSerially(new Runnable() {
			public void run() {
				menu.setSelected(entry, true);
				menu.commandAction(BaseMenu.SELECT_COMMAND, menu);
			}
		});
		return current();
	}

	/** Waits until the shown list has been painted: one of its entries has the focus. */
	private static void focused(Container list) throws InterruptedException {
		// Does not fail after the 10 s wait. A list that never gets focus shows up later as a
		// wrong screen.
		long end = System.currentTimeMillis() + 10000;
		while (list.focusIndex == -1 && System.currentTimeMillis() < end)
			Thread.sleep(50);
	}

	/** Presses and releases the phone's keys. */
	private static void keys(final int... gameActions) {
		Midp.callSerially(new Runnable() {
			public void run() {
				for (int i = 0; i < gameActions.length; i++) {
					// Game actions are mapped to this device's key codes. Each key is pressed and
					// released before the next one, in the order given.
					int key = MainCanvas2.instance.getKeyCode(gameActions[i]);
					MainCanvas2.instance.keyPressed(key);
					MainCanvas2.instance.keyReleased(key);
				}
			}
		});
	}

	private static TextField text(Object screen, String name) throws Exception {
		return (TextField) field(screen, name).get(screen);
	}

	private List<String> outbox() throws Exception {
		return Files.readAllLines(outbox.toPath());
	}

	/** A registered phone (the stand-in's account) on its main menu. */
	private static void startRegistered() throws Exception {
		// Stores the account and secret that the server already knows, so requests are signed from
		// the start.
		StartTest.register(ServerTest.account, ServerTest.secret, 1);
		StartTest.start();
		assertTrue(current() instanceof MainMenuScreen);
	}

	@Test
	public void aTextGoesFromTheComposerToATypedNumber() throws Exception {
		startRegistered();
		MessageComposer composer = (MessageComposer) open(3);
		composer.textBox.setText("See you at 8");
		press(composer, "sendCommand");
		SendTextForm to = (SendTextForm) current();
		to.setSelected(0, true);
		to.commandAction(BaseMenu.SELECT_COMMAND, to);
		NumberEntryScreen number = (NumberEntryScreen) current();
		text(number, "numberField").setText("+33611111111");
		press(number, "sendCommand");

		assertEquals("Message sent", ((Alert) await(Alert.class)).getTitle());
		List<String> sent = outbox();
		assertEquals(1, sent.size());
		// the owner's name heads the text
		assertTrue(sent.get(0), sent.get(0).endsWith("\t+33611111111\tTester\\nSee you at 8"));
		press(current(), "positiveCommand");
		assertSame(to, current());
	}

	@Test
	public void anInvitationGoesToTheMobilesOfTwoContactsOfTheAddressBook() throws Exception {
		startRegistered();
		InviteFriendsForm invite = (InviteFriendsForm) open(4);
		focused((Container) field(invite, "inviteList").get(invite)); // "Enter number"
		// The list opens focused on "Enter number", so DOWN then FIRE picks the second entry.
		keys(Canvas.DOWN, Canvas.FIRE); // "Access the address book"
		AddressBookScreen book = (AddressBookScreen) await(AddressBookScreen.class);
		assertEquals(3, book.contactList.size());
		// Entries are sorted by label. "Adams Ann" comes before Bob and Carl, so indexes 0 and 1
		// are Ann and Bob, in that order in the outbox.
		assertEquals("Adams Ann", book.contactList.getItem(0).getText());
		book.contactList.setSelected(0, true);
		book.contactList.setSelected(1, true);
		press(book, "sendCommand");

		assertEquals("Message sent", ((Alert) await(Alert.class)).getTitle());
		List<String> sent = outbox();
		assertEquals(2, sent.size());
		String text = "\tDo like me and save your cell address book on the Web with Linkbook.";
		assertTrue(sent.get(0), sent.get(0).contains("\t0644444444" + text));
		// The separators of "06 55 55-55.55" are stripped from the number that is sent.
		assertTrue(sent.get(1), sent.get(1).contains("\t0655555555" + text)); // the mobile, not the home number
		press(current(), "positiveCommand");
		assertSame(invite, current());
	}

	@Test
	public void registrationCreatesTheAccountThatSignsTheNextRequests() throws Exception {
		StartTest.start();
		press(currentAlert(), "positiveCommand"); // "Activation": Next
		PasswordForm form = (PasswordForm) current();
		text(form, "nicknameField").setText("Dan");
		text(form, "phoneField").setText("+33612340001");
		press(form, "okCommand");

		Alert done = (Alert) await(Alert.class);
		assertEquals("Updating finished.", done.getTitle());
		ContactInfo me = ProfileStore.getInstance().getPleexIdStore();
		assertTrue(me.getRecordId() > 0);
		// The uploader identifies itself with the new account's record id.
		assertEquals(me.getRecordId(), UploadManager.getAppId());
		// Entry 6 of the main menu shows the points total: 50 for a newly created account.
		assertEquals("My Zamblos (50)", ((MainMenuScreen) AppContext2.getInstance().screens.getScreen((byte) 0)).getLabel(6));
		press(done, "positiveCommand");
		assertTrue(current() instanceof MainMenuScreen);

		// kept for the next run, whose requests the server accepts as signed by the account
		StartTest.media.destroyApp(true);
		StartTest.start();
		assertTrue(current() instanceof MainMenuScreen);
		assertEquals(me.getRecordId(), ProfileStore.getInstance().getPleexIdStore().getRecordId());
		AbuseReport signed = new AbuseReport(1);
		signed.execute();
		assertEquals("Abuse reported", ((Alert) await(Alert.class)).getTitle());
		// 0 is the code the request returns when the server accepted its signature.
		assertEquals(0, signed.resultCode);
	}

	/** the text of the alert shown */
	private static String answer() throws Exception {
		Alert alert = (Alert) await(Alert.class);
		return (String) field(alert, "message").get(alert);
	}

	@Test
	public void registrationShowsTheServersAnswers() throws Exception {
		StartTest.start();
		press(currentAlert(), "positiveCommand");
		PasswordForm form = (PasswordForm) current();
		text(form, "nicknameField").setText("Ann");
		text(form, "phoneField").setText("0600");
		press(form, "okCommand");
		assertTrue(answer().startsWith("Your telephone number must be in international format"));
		press(current(), "positiveCommand");
		// The same form stays shown after the alert, so its fields can be edited again.
		assertSame(form, current()); // the gate holds

		text(form, "phoneField").setText("33600000001"); // the stand-in's account
		press(form, "okCommand");
		assertTrue(answer().startsWith("An account already exists for this telephone number"));
		press(current(), "positiveCommand");
		assertSame(form, current());
		// -1 means that no account has been stored.
		assertEquals(-1, ProfileStore.getInstance().getPleexIdStore().getRecordId());

		// a number of its own, then the update to the other account's number
		text(form, "phoneField").setText("33600000077");
		text(form, "passwordField").setText("pw2"); // the password is asked now
		press(form, "okCommand");
		assertTrue(answer().startsWith("Your account has been created."));
		press(current(), "positiveCommand");
		int mine = ProfileStore.getInstance().getPleexIdStore().getRecordId();
		assertTrue(mine > 0 && mine != ServerTest.account);
		// Entry 5 shows the same PasswordForm instance, which is why `form` is reused below.
		open(5);
		text(form, "phoneField").setText("33600000001");
		press(form, "okCommand");
		assertEquals("This telephone number belongs to an existing account.", answer());
		press(current(), "positiveCommand");
		assertSame(form, current());
	}

	@Test
	public void sendingTheZamblosClearsThePendingOnes() throws Exception {
		startRegistered();
		int before = ServerTest.server.getPoints(ServerTest.account);
		PleexosStore points = ProfileStore.getInstance().getPleexos();
		// Adds 10 pending points.
		points.notifyAdded(); // a match: 10 points
		PleexosForm form = (PleexosForm) open(6);
		press(form, "sendCommand");

		assertEquals("Pleexos sent", ((Alert) await(Alert.class)).getTitle());
		assertEquals(before + 10, ServerTest.server.getPoints(ServerTest.account));
		assertEquals(0, points.getPendingPleexos());
		assertEquals(before + 10, points.getTotalPleexos());
		MainMenuScreen menu = (MainMenuScreen) AppContext2.getInstance().screens.getScreen((byte) 0);
		assertEquals("My Zamblos (" + (before + 10) + ")", menu.getLabel(6));
	}

	@Test
	public void zamblosAreNotSentWhenNoneArePendingOrTheServerCannotBeReached() throws Exception {
		startRegistered();
		PleexosForm form = (PleexosForm) open(6);
		press(form, "sendCommand");
		// With nothing pending, the alert is shown at once without any request, so no await is
		// needed.
		assertEquals("Pleexos", currentAlert().getTitle()); // nothing earned since the last sending
		press(currentAlert(), "positiveCommand");
		assertSame(form, current());

		ProfileStore.getInstance().getPleexos().notifyAdded();
		UploadManager.destroy();
		// Nothing listens on port 1, so sending fails to connect.
		UploadManager.init(ServerTest.account, ServerTest.secret, "http://127.0.0.1:1/mediadata/mediadata.php");
		press(form, "sendCommand");
		assertEquals("Pleexos transmission has failed", ((Alert) await(Alert.class)).getTitle());
		// A failed send keeps the points pending.
		assertEquals(10, ProfileStore.getInstance().getPleexos().getPendingPleexos());
	}
}
